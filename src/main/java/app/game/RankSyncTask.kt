/*
 * Runs one of two jobs, chosen by the constructor: a Google Drive configuration sync for a file's
 * id, or an update of the draw-order links between body groups. Each link has a bottom end, a top
 * end and a weight. While the simulation runs, a group is lifted above bodies it is jointed to or
 * touches. The dragged body's group is then put below groups in contact with it, stale links are
 * dropped and nails go above their anchor groups. While idle, links of tracked bodies are kept in
 * a shared history, and vanished ones are replayed at a low weight.
 */
package app.game

import com.solderio.uploadConfig
import com.solderio.PhysplayUserInfo
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelHolder
import com.solderio.global.LevelSession
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import app.render.BoardRenderer
import app.render.ShapeGroup as BodyGroup
import app.render.JointShape as ConstraintItem
import app.render.ShapeDrawer
import app.render.TrailEffects
import app.render.Identifiable as LayerItem
import app.render.Ordering as LayerLink
import app.render.StickyOrdering as LayerRecord
import app.render.DrawOrderSorter as LayerState
import app.render.SingleSource
import app.render.FunctionPredicate as PredicateAdapter
import physics.Solid as Body
import app.util3.Helpers
import app.game.SceneSelector as StaleFilter
import geom.Shape
import physics.ItemPair

class RankSyncTask : () -> Unit {
    /**
     * 0 runs the Drive sync and 1 the draw-order update. Each constructor fills only its own
     * mode's fields and nulls the rest, and invoke unwraps just those with !!.
     */
    val mode: Int
    val driveFile: File?
    val useCloudSave: Boolean
    val levelHolder: LevelHolder?
    val driveService: Drive?
    val onSyncComplete: ((Any?) -> Unit)?
    val session: LevelSession?
    val layerState: LayerState?
    val groups: ArrayList<BodyGroup>?
    val items: ArrayList<LayerItem>?
    val skipHistory: Boolean

    /**
     * Draw-order mode: groups feeds the dragged-body step, items feeds the nail step, and
     * skipHistory turns off the idle history step.
     */
    constructor(
        session: LevelSession,
        layerState: LayerState,
        groups: ArrayList<BodyGroup>,
        items: ArrayList<LayerItem>,
        skipHistory: Boolean
    ) {
        mode = 1
        this.session = session
        this.layerState = layerState
        this.groups = groups
        this.items = items
        this.skipHistory = skipHistory
        driveFile = null
        useCloudSave = false
        levelHolder = null
        driveService = null
        onSyncComplete = null
    }

    /** DrawOrderSorter hands its shape lists as read-only lists. */
    constructor(
        session: LevelSession,
        layerState: LayerState,
        groups: List<BodyGroup>,
        items: List<LayerItem>,
        skipHistory: Boolean
    ) : this(session, layerState, ArrayList(groups), ArrayList(items), skipHistory)

    /**
     * Drive mode; the file's id is read only when the task runs.
     */
    constructor(
        driveFile: File,
        useCloudSave: Boolean,
        levelHolder: LevelHolder,
        driveService: Drive,
        onSyncComplete: (Any?) -> Unit
    ) {
        mode = 0
        this.driveFile = driveFile
        this.useCloudSave = useCloudSave
        this.levelHolder = levelHolder
        this.driveService = driveService
        this.onSyncComplete = onSyncComplete
        session = null
        layerState = null
        groups = null
        items = null
        skipHistory = false
    }

    override fun invoke() {
        when (mode) {
            0 -> {
                val fileId = driveFile!!.id
                DriveConfigSync.syncConfigWithDrive(
                    useCloudSave,
                    levelHolder!!,
                    driveService!!,
                    onSyncComplete!!,
                    fileId
                )
            }

            else -> {
                val session = this.session!!
                val layerState = this.layerState!!
                val groups = this.groups!!
                val items = this.items!!

                // Contact lifting runs only while the simulation is not idle, and the history step
                // below only while it is.
                if (session.host.settings.enabled) {
                    val links = layerState.orderings
                    val sceneItems = session.items
                    // Every scheduler item must be a Body; the cast checks only that the
                    // collection is a List.
                    val worldBodies = session.getSimulation().scheduler.items as List<Body>
                    // The selected target wins over the pending one, and either counts only if it
                    // is a BodyGroup.
                    val selectedGroup = (session.selected ?: session.focused) as? BodyGroup
                    val groupItems = sceneItems.filterIsInstance<BodyGroup>()

                    val groupBodies = ArrayList<Body>()
                    for (group in groupItems) {
                        groupBodies.addAll(group.bodies())
                    }

                    for (body in groupBodies) {
                        val jointBodies = ArrayList<Body>()
                        for (joint in body.joints()) {
                            jointBodies.addAll(joint.bodies())
                        }
                        // Partners are the other bodies on this body's joints plus every world
                        // body whose bounds are not disjoint from it.
                        val connected = jointBodies.filter { it != body }
                        val touching = worldBodies.filter { BoundsMath.touches(it.bounds(), body.bounds()) }

                        for (other in connected + touching) {
                            // A body of the selected group is lifted over every partner, and other
                            // bodies only over partners in no group. With group A selected, A's
                            // body touching B's body puts A above B. From B's side the pair is
                            // skipped, because A's body belongs to a group.
                            if (selectedGroup != null && selectedGroup.bodies()?.contains(body) == true) {
                                raiseAbove(links, body, other)
                                continue
                            }
                            // Bodies that already belong to a group are left alone
                            if (groupItems.none { it.bodies().contains(other) }) {
                                raiseAbove(links, body, other)
                            }
                        }
                    }
                }

                // Same orderings set the contact step just changed.
                val dragged = session.draggedBody()
                val links = layerState.orderings
                val tracker = session.tracker
                if (dragged != null) {
                    for (group in groups) {
                        for (other in group.bodies()) {
                            // The dragged body and bodies of its own group are skipped.
                            if (other != dragged && Layers.groupOf(dragged) != group) {
                                val draggedBounds = dragged.bounds()
                                val otherBounds = other.bounds()
                                // Only groups whose bounds overlap the dragged body and which are in contact with it
                                if (!(draggedBounds.maxX() < otherBounds.minX())
                                    && !(otherBounds.maxX() < draggedBounds.minX())
                                    && !(draggedBounds.maxY() < otherBounds.minY())
                                    && !(otherBounds.maxY() < draggedBounds.minY())
                                    && Contacts.depth(other, dragged, tracker, 0, 16) != 0.0
                                ) {
                                    // Here the boxes overlap or share an edge, since only a strict
                                    // < separates them (maxX 5 against minX 5 passes), and the
                                    // contact depth is non-zero.
                                    val draggedGroup = Layers.groupOf(dragged)
                                    // A link between the two groups counts whichever end each is
                                    // on.
                                    val existing = links.firstOrNull {
                                        (it.first == draggedGroup || it.second == draggedGroup)
                                                && (it.first == group || it.second == group)
                                    }
                                    // A new link puts the dragged group at the bottom at weight
                                    // 0.1. break moves on to the next group, so each group is
                                    // linked at most once per run.
                                    if (existing == null) {
                                        links.add(LayerLink(draggedGroup, group, 0.1))
                                        break
                                    }
                                    // A link with the dragged group on top is flipped; one with it
                                    // already at the bottom keeps its weight.
                                    if (existing.second == draggedGroup) {
                                        links.remove(existing)
                                        links.add(LayerLink(draggedGroup, group, 0.1))
                                    }
                                    break
                                }
                            }
                        }
                    }
                }

                val allLinks: MutableCollection<LayerLink> = layerState.orderings
                // The stale filter runs before the nail links are added, so these links cannot be
                // removed by it in this run.
                allLinks.removeIf(PredicateAdapter(1, StaleFilter(26)))
                for (item in items) {
                    if (item is ConstraintItem) {
                        val constraint = item.constraint
                        // Only nails are linked, on top of their anchor body's group at weight
                        // 1.0. A nail with no body at its start end gets no link.
                        if (Layers.connectorKinds.contains(constraint.kind)) {
                            val anchor = Anchors.of(item.constraint)
                            if (anchor != null) {
                                val anchorGroup = Layers.groupOf(anchor.body())
                                allLinks.add(LayerLink(anchorGroup, item, 1.0))
                            }
                        }
                    }
                }

                if (!session.host.settings.enabled && !skipHistory) {
                    val orderings = layerState.orderings
                    val trackedLinks = ArrayList<LayerLink>()
                    for (link in orderings) {
                        // A link is kept when either end's body is tracked.
                        if (!isTracked(link.first) && !isTracked(link.second)) {
                            continue
                        }
                        trackedLinks.add(link)
                    }

                    // The history is shared and outlives this task. Every record is marked
                    // inactive here and reactivated only if its link is still present.
                    val history = LayerHistory.entries
                    for (record in history) {
                        record.active = false
                    }

                    for (link in trackedLinks) {
                        val record = history.firstOrNull {
                            it.link.second == link.second && it.link.first == link.first
                        }
                        if (record == null) {
                            val reversed = history.firstOrNull {
                                it.link.second == link.first && it.link.first == link.second
                            }
                            // A link that was just recorded the other way round is dropped for now
                            if (reversed != null && GraphicsUtils.isElapsedWithin(200, reversed.time)) {
                                // trackedLinks is a separate list, so removing from orderings here
                                // does not disturb the loop. The reversed record stays inactive
                                // and is replayed below unless the stale filter removes it.
                                orderings.remove(link)
                            } else {
                                // Otherwise a reversed record is replaced by an active one for the
                                // new direction, stamped now.
                                if (reversed != null) {
                                    history.remove(reversed)
                                }
                                val currentTimeMillis = System.currentTimeMillis()
                                val newRecord = LayerRecord(link, currentTimeMillis, true)
                                newRecord.link = link
                                newRecord.time = currentTimeMillis
                                newRecord.active = true
                                history.add(newRecord)
                            }
                        } else {
                            // Same direction: stamp it now, reactivate it and point it at the
                            // current link object.
                            record.time = System.currentTimeMillis()
                            record.active = true
                            record.link = link
                        }
                    }

                    history.removeIf(PredicateAdapter(0, StaleFilter(25)))
                    // Remembered links that are no longer present are kept with a small weight
                    for (record in history) {
                        if (!record.active) {
                            val link = record.link
                            // The replayed link keeps the remembered direction, at 0.001, far
                            // below the 0.1 and 1.0 used above.
                            orderings.add(LayerLink(link.first, link.second, 0.001))
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts body's group above other's group. Any link between the two, either way round and at any
     * weight, is replaced by one with other's group at the bottom at weight 1.0. Bodies of one
     * group get no link.
     */
    private fun raiseAbove(links: LinkedHashSet<LayerLink>, body: Body, other: Body) {
        val bodyGroup = Layers.groupOf(body)
        val otherGroup = Layers.groupOf(other)
        if (bodyGroup != otherGroup) {
            val existing = links.firstOrNull {
                (it.first == bodyGroup || it.second == bodyGroup)
                        && (it.first == otherGroup || it.second == otherGroup)
            }
            if (existing != null) {
                links.remove(existing)
            }
            links.add(LayerLink(otherGroup, bodyGroup, 1.0))
        }
    }

    private fun isTracked(item: LayerItem): Boolean {
        // Items with no body entry are untracked. Non-null user data that is not a
        // PhysplayUserInfo throws ClassCastException at the cast.
        val info = Layers.entryOf(item)?.body?.userData() as PhysplayUserInfo?
        return info != null && info.tracked
    }
}

// The draw-order names this task was written with, over the render classes that hold them.
private val DriveConfigSync = object {
    // The task's useCloudSave arrives here as isUpload.
    fun syncConfigWithDrive(isUpload: Boolean, game: LevelHolder, drive: Drive, callback: (Any?) -> Unit, fileId: String?) =
        uploadConfig(isUpload, game, drive, callback, fileId)
}

private val Layers = object {
    /** Nails are the only connectors drawn in the sorted list (DrawOrderSorter adds them). */
    val connectorKinds = setOf(PinType.nail)
    fun groupOf(body: Body): BodyGroup = ShapeDrawer.wrapShape(body)
    fun entryOf(item: LayerItem): SingleSource? = ShapeDrawer.asBody(item)
}

private val Anchors = object {
    /** The body a connector is fixed on: its start end. */
    fun of(item: ConstraintItem): Body? = item.startPoint?.primary as Body?
}

private val Contacts = object {
    fun depth(first: Body, second: Body, view: com.solderio.global.ViewTransform, mode: Int, flags: Int) =
        BoardRenderer.computeInteraction(first, second, view, mode, flags)
}

private val LayerHistory = object {
    @Suppress("UNCHECKED_CAST")
    val entries get() = TrailEffects.history as ArrayList<LayerRecord>
}

private val BoundsMath = object {
    fun touches(first: Shape, second: Shape) = !Helpers.boundsDisjoint(first, second)
}

/**
 * The sorter's pending set itself, so every step above edits it in place.
 */
@Suppress("UNCHECKED_CAST")
private val LayerState.orderings get() = pending as LinkedHashSet<LayerLink>
private val LevelSession.items get() = hudState.sorted
private val LevelSession.selected get() = selectedTarget
private val LevelSession.focused get() = pendingTarget
private val LevelSession.tracker get() = cameraSettings
private fun LevelSession.draggedBody() = activeBody
private fun BodyGroup.bodies(): List<Body> = shapes
@Suppress("UNCHECKED_CAST")
private fun Body.joints() = pairs as List<ItemPair>
private fun ItemPair.bodies(): List<Body> = items
private fun Body.bounds() = shape
private fun Body.body() = this
private fun Body.userData() = userData
private fun Shape.minX() = minX
private fun Shape.maxX() = maxX
private fun Shape.minY() = minY
private fun Shape.maxY() = maxY
/**
 * A link's first end is drawn below its second.
 */
private val LayerLink.first get() = bottomObj
private val LayerLink.second get() = topObj
private var LayerRecord.link: LayerLink
    get() = ordering
    set(value) { ordering = value }
private var LayerRecord.active: Boolean
    get() = isActual
    set(value) { isActual = value }
private val ConstraintItem.constraint get() = this
private val ConstraintItem.kind get() = jointObj.type
private val SingleSource.body: Body get() = node
private val PhysplayUserInfo.tracked get() = controlObj
/** The draw order follows contacts while the simulation runs. */
private val MainGameActivityHelper.settings get() = gameLoop
private val app.motion.Simulator.enabled get() = !idle
