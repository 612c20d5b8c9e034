/*
 * Holds two callbacks behind one (Any) -> Any type, and the constructor used to build it decides
 * which one runs. Case 0 steps through other players' saved solutions: each tap shows the entry at
 * the shared counter on the board along with its attempts and time labels, and the tapped button
 * is removed once no entry is left. Case 1 writes averages and other values kept in shared
 * FloatRefs into a Bundle. showSolution reloads the level and places one solution's decoded pieces
 * in its world.
 */
package app.game

import android.os.Bundle
import app.game.SavedSolution as UserSolution
import com.solderio.global.LevelSession
import kotlin.jvm.internal.Ref
import app.core.MultiAdapter
import app.scene.NodeFactory
import app.hint.OvalButton as Button
import app.hint.MenuUtils.createSpacing as relHeight
import app.hint.MenuUtils.createSize as relX
import app.hint.MenuUtils.createSizeWithDefault as relY
import app.hint.TextEffects.createLabelPair as textLabel
import java.io.Serializable

/**
 * The fields are loosely typed so that both constructors can fill them, and each case casts them
 * back to the types its own constructor stored.
 */
class ResultAction : (Any) -> Any {
    val caseIndex: Int
    val owner: Any
    val items: Serializable
    val counter: Ref.IntRef
    val solution: Any
    val label: Serializable

    /**
     * In case 0, items is the solution list, counter the next index, solution the anchor button
     * passed on to showSolution, and label the level name.
     */
    constructor(owner: LevelSession, items: ArrayList<*>, counter: Ref.IntRef, solution: Button, label: String) : super() {
        this.caseIndex = 0
        this.owner = owner
        this.items = items
        this.counter = counter
        this.solution = solution
        this.label = label
    }

    /**
     * In case 1, owner holds the sum for avgH, items the sum for avgV, solution the value for max,
     * label the value for p1, and counter the divisor.
     */
    constructor(
        owner: Ref.FloatRef,
        items: Ref.FloatRef,
        solution: Ref.FloatRef,
        label: Ref.FloatRef,
        counter: Ref.IntRef
    ) : super() {
        this.caseIndex = 1
        this.owner = owner
        this.counter = counter
        this.items = items
        this.solution = solution
        this.label = label
    }

    override operator fun invoke(input: Any): Any {
        when (caseIndex) {
            0 -> {
                val button = input as Button
                val session = owner as LevelSession
                MainGameActivityHelper.eventLogger.logEvent("clicked_other_user_solution")

                val counter = this.counter
                val entries = this.items as ArrayList<*>
                // Past the end of the list, getOrNull gives null: nothing is displayed, but the
                // button updates below still run.
                val entry = entries.getOrNull(counter.element) as UserSolution?

                if (entry != null) {
                    val anchor = this.solution as Button
                    val steps = buildSteps(anchor, entry)
                    showSolution(session, this.label as String, anchor, steps)

                    // All labels are replaced by the two stat lines at x 0.04 and y 0.5 and 0.55.
                    session.labels = listOf(
                        textLabel(
                            session,
                            "Attempts: " + entry.attempts,
                            relX(0.04),
                            relY(0.5),
                            relHeight(0.03),
                        ),
                        textLabel(
                            session,
                            "Time: " + entry.timeSec + "s",
                            relX(0.04),
                            relY(0.55),
                            relHeight(0.03),
                        )
                    )
                }

                // When the tapped button holds its own items, they become the HUD buttons.
                val nextButtons = button.nextButtons
                if (nextButtons != null) {
                    session.buttons = nextButtons
                }
                // The counter advances on every tap. With 2 entries and counter 1, it becomes 2,
                // getOrNull(2) is null, and the tapped button is removed.
                if (entries.getOrNull(++counter.element) == null) {
                    session.buttons = session.buttons - button
                }
                return Unit
            }

            else -> {
                val bundle = input as Bundle
                // These are Float divisions, so a count of 0 yields NaN or Infinity in the strings
                // rather than an exception.
                val sumH = (this.owner as Ref.FloatRef).element
                val count = this.counter
                bundle.putString("avgH", (sumH / count.element).toString())
                bundle.putString("avgV", ((this.items as Ref.FloatRef).element / count.element).toString())
                bundle.putString("max", (this.solution as Ref.FloatRef).element.toString())
                bundle.putString("p1", (this.label as Ref.FloatRef).element.toString())
                return Unit
            }
        }
    }
}

private var LevelSession.labels
    get() = uiControls
    set(value) { uiControls = value }
private var LevelSession.buttons
    get() = hudItems
    set(value) { hudItems = value }
private val UserSolution.timeSec get() = time
private val Button.nextButtons get() = items as List<app.hint.AnimatedItem>?

// Another player's solution (SavedSolution) holds its pieces as the level codec wrote them
// (LevelSession.exportUserObjects): one scene per placed library object, then the joints' library
// entries. applySolution (TutorialAction 1) keeps the solutions whose pieces all decode;
// showSolution shows one on the board: the level is loaded afresh and the solution's objects are
// placed in its world, with ids after the level's own.
internal fun applySolution(@Suppress("UNUSED_PARAMETER") control: Button, solution: UserSolution) =
    solution.objects.map { com.solderio.LevelLoader.json.parseToJsonElement(it as String) }

/**
 * The pieces are passed on as raw strings, and showSolution skips any that do not parse as a
 * scene.
 */
private fun buildSteps(@Suppress("UNUSED_PARAMETER") anchor: Button, solution: UserSolution) = solution.objects.map { it as String }

// With no pieces (the author's solution button, SolutionUploader 0) the level shows as its own
// file holds it.
internal fun showSolution(session: LevelSession, levelName: String, @Suppress("UNUSED_PARAMETER") anchor: Button, pieces: List<String>?) {
    session.loadLevel(session.host.loadLevel(levelName, true).json, true)
    val converter: MultiAdapter = com.solderio.LevelLoader.jsonConverter
    // Numbering starts at simulatedSteps + 1 so the new ids come after the level's own.
    // factory.counter - 1 is then stored back, so if the counter holds the next free id,
    // simulatedSteps 10 plus three ids leaves it at 13.
    val factory = NodeFactory(session.simulatedSteps + 1)
    val world = session.getSimulation().scheduler.container
    for (piece in pieces.orEmpty()) {
        // The joints' library entries are not scenes: they have no bodies to place.
        val scene = runCatching { MultiAdapter.parseSceneString(converter, piece, factory) }.getOrNull() ?: continue
        scene.bodies.forEach { world.addObject(it) }
    }
    session.simulatedSteps = factory.counter - 1
    // The selection is refreshed only after all pieces have been added.
    session.updateSelection()
}
