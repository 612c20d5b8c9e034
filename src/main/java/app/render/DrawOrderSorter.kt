/*
 * Computes a draw order for the shapes visible in a level. Each update call culls simulation
 * bodies to the camera view and adds sprites, plus nail objects while the simulation is idle. It
 * then scores pairs of shapes into weighted Ordering edges, which are kept in pending across
 * calls. Edges that close a cycle are pruned, and the rest are sorted so that each edge's
 * bottomObj comes before its topObj in sorted. The dirty flag and the two timestamps decide
 * whether every pair is rescored or only changing pairs. BoardRenderer supplies the scores, the
 * edge hashing and the path searches.
 */
package app.render

import android.util.Log
import app.util3.Helpers
import app.game.GoogleSignInAction
import app.game.MainGameActivityHelper as GameSession
import app.game.PinType
import app.game.RankSyncTask
import app.game.TutorialAction
import app.util2.ErrorLogger
import app.sorting.EdgeComparator
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelProgress
import com.solderio.global.LevelSession

class DrawOrderSorter {
    /**
     * Set when the shape set has changed since the last sort. Within update it forces a full
     * rescore and clears TrailEffects.history, and update resets it after reading it.
     */
    @JvmField var dirty: Boolean = false
    /**
     * Start of the current 60 ms window. Within that window, changing pairs that already have a
     * stored edge are not rescored.
     */
    var lastRunTime: Long = 0L
    /**
     * Time of the last full rescore. Once it is over 2000 ms old, the next update rescores every
     * pair even if nothing is dirty.
     */
    var lastChangeTime: Long = 0L
    /**
     * Result of the last re-sort. It is rebuilt from this update's allShapes whenever the edges
     * change.
     */
    @JvmField val sorted: ArrayList<Identifiable> = ArrayList()
    /**
     * Ordering edges kept between updates and cleared on a full sort. The pair loop removes a
     * pair's stored edge before adding its rescored one.
     */
    val pending: MutableSet<Ordering> = linkedSetOf()

    /**
     * Works in steps: gather the visible shapes, detect a membership change, choose a full or
     * partial rescore, score the pairs, run RankSyncTask, then re-sort only when the edge hash
     * changed or a full sort was due.
     */
    fun update(session: LevelSession) {
        // Keeps bodies whose fixture type is not in ShapeDrawer.doubleThreadNames; a missing
        // fixture passes. Bodies must also overlap the world view, with getBodySize widening the
        // minX and maxY tests. For example, minX 105 with size 10 against a view from 0 to 100
        // gives 95 ≤ 100, so the body is kept.
        val solids = session.getSimulation().scheduler.items
            .filter { body ->
                body.getFixture()?.type !in ShapeDrawer.doubleThreadNames
            }.filter { body ->
                val shape = body.getShape()
                val tx = session.cameraSettings.getBodySize(body).let { offset ->
                    shape.minX - offset
                }
                val view = session.cameraSettings.worldView
                val wv = view.x0 + view.width
                !(tx > wv)
            }.filter { body ->
                val shape = body.getShape()
                !(shape.maxX < session.cameraSettings.worldView.x0)
            }.filter { body ->
                val shape = body.getShape()
                val ty = session.cameraSettings.worldView.y0 + session.cameraSettings.visibleHeight
                !(shape.minY > ty)
            }.filter { body ->
                val shape = body.getShape()
                val ty = shape.maxY + session.cameraSettings.getBodySize(body)
                !(ty < session.cameraSettings.worldView.y0)
            }
        val activeBody = session.activeBody
        // The active body is included even when it lies outside the view.
        val allSolids = if (activeBody != null) solids + activeBody else solids
        val shapes = ShapeDrawer.toShapes(allSolids)

        // Sprites are left out when Helpers.isFreezeDisabled() is true. Nail level objects join
        // only while the simulation is idle.
        val ungrouped = (if (!Helpers.isFreezeDisabled()) session.imageSprites else listOf())
        val adjusted = if (session.getSimulation().idle) {
            ungrouped + session.levelObjects.filter { obj ->
                obj.jointObj.type == PinType.nail
            }
        } else {
            ungrouped
        }

        val allShapes = shapes + adjusted
        // With equal counts, compares the sum of sprite node ids, where a shape without a sprite
        // or node adds 0. Sorted ids 3 and 5 (sum 8) against current ids 3 and 6 (sum 9) mark the
        // set dirty, while a change of order alone never does.
        if (allShapes.size == sorted.size) {
            var old: Double = 0.0
            for (shape in allShapes) {
                var id: Long = 0L
                val sprite = ShapeDrawer.spriteOf(shape)
                if (sprite != null) {
                    val node = sprite.node
                    if (node != null) {
                        id = node.id
                    }
                }
                old = old + id.toDouble()
            }

            var new0: Double = 0.0
            for (shapeId in this.sorted) {
                var shapeIdLong: Long = 0L
                val shapeIdBody = ShapeDrawer.spriteOf(shapeId)
                if (shapeIdBody != null) {
                    val body2 = shapeIdBody.node
                    if (body2 != null) {
                        shapeIdLong = body2.id
                    }
                }

                new0 += shapeIdLong.toDouble()
            }
            if (old != new0) {
                this.dirty = true
            }
        } else {
            this.dirty = true
        }

        val currentTime = System.currentTimeMillis()
        val isDirty = this.dirty
        // Example: with lastChangeTime 1000 and now 3100, 2100 ms have passed, so every pair is
        // rescored. hasUpdatesRecently holds for 60 ms after lastRunTime.
        val needsFullSort = isDirty || currentTime - this.lastChangeTime > 2000L
        val hasUpdatesRecently = currentTime - this.lastRunTime < 60L

        if (this.dirty) {
            TrailEffects.history.clear()
        }

        // Cleared only after its value was captured in isDirty and used above.
        this.dirty = false
        if (needsFullSort) {
            this.lastChangeTime = currentTime
        }

        // Moves only once the window has expired, so the 60 ms window is fixed rather than sliding
        // with each call.
        if (!hasUpdatesRecently) {
            this.lastRunTime = currentTime
        }

        // True when the game loop is idle, the last touch is over 300 ms old and progressTracker
        // holds no value. It is passed with the session to build isStaticShape.
        val shouldSkipNext = session.host.gameLoop.idle && GraphicsUtils.isExpired(session.host.timerState.lastTouchTime, 300L) && session.progressTracker.value == null
        val viewTransform = session.cameraSettings
        val records = this.pending

        val isStaticShape = GoogleSignInAction(shouldSkipNext, session)
        // Built here but invoked only after the pair loop has rescored pending.
        val updateOrderings = RankSyncTask(session, this, shapes, allShapes, hasUpdatesRecently)

        // Hash of the edges taken before the full-sort clear and before rescoring. It lets the
        // re-sort be skipped when neither the pair loop nor updateOrderings changed anything.
        val snapHash = BoardRenderer.hashSet(records)
        if (needsFullSort) { records.clear() }

        // Visits each unordered pair once. records.find scans linearly, so the cost grows with the
        // number of pairs times the number of stored edges.
        for ((index1, shape1) in allShapes.withIndex()) {
            for (shape2 in allShapes.drop(index1 + 1)) {
                val currentOrder = records.find { ordering ->
                    (ordering.bottomObj == shape1 || ordering.topObj == shape1) &&
                        (ordering.bottomObj == shape2 || ordering.topObj == shape2)
                }
                val isNonStatic = !(isStaticShape(shape1) as Boolean) || !(isStaticShape(shape2) as Boolean)
                // The pair is rescored on a full sort, or when either shape fails isStaticShape and
                // there is either no stored ordering or the 60 ms window has passed.
                if (!(needsFullSort || isNonStatic && (currentOrder == null || !hasUpdatesRecently))) {
                    continue
                }

                // Cases are tried in order. Two chains sum computeInteraction over every pair of
                // their bodies. An image against a group uses computeScore only if the group's
                // first shape is movable, and otherwise a fixed ±0.1 whose sign depends only on
                // which side holds the image. first() throws on an empty group. Chain against
                // provider passes true when shape1 is the chain. A JointShape gets ±0.1, and
                // anything else gets 0.
                val ordering3: Double = if (shape1 is ChainSource && shape2 is ChainSource) {
                    var total = 0.0
                    for (body1 in shape1.chain.bodies) {
                        var partial = 0.0
                        for (body2 in shape2.chain.bodies) {
                            partial = BoardRenderer.computeInteraction(body1, body2, viewTransform, 0, 24) + partial
                        }
                        total += partial
                    }
                    total
                } else if (shape1 is ImageShape && shape2 is ShapeGroup) {
                    if (shape2.getShapes().first().isMovable()) BoardRenderer.computeScore(shape1, shape2, viewTransform) else -0.1
                } else if (shape2 is ImageShape && shape1 is ShapeGroup) {
                    if (shape1.getShapes().first().isMovable()) -BoardRenderer.computeScore(shape2, shape1, viewTransform) else 0.1
                } else if (shape2 is ChainSource && shape1 is ShapeProvider) {
                    BoardRenderer.computeTotalInteraction(shape2, shape1, viewTransform, currentOrder, false)
                } else if (shape1 is ChainSource && shape2 is ShapeProvider) {
                    BoardRenderer.computeTotalInteraction(shape1, shape2, viewTransform, currentOrder, true)
                } else if (shape1 is ShapeProvider && shape2 is ShapeProvider) {
                    BoardRenderer.computeInteraction(shape1, shape2, viewTransform, 0, 24)
                } else if (shape1 is JointShape) {
                    0.1
                } else if (shape2 is JointShape) {
                    -0.1
                } else {
                    0.0
                }

                // The old edge is dropped even when the new score is 0, so a zero score leaves the
                // pair unordered.
                if (currentOrder != null) {
                    records.remove(currentOrder)
                }

                // The sign picks the direction and the magnitude becomes the weight: 0.3 stores
                // Ordering(shape2, shape1, 0.3), while -0.3 stores Ordering(shape1, shape2, 0.3).
                if (ordering3 != 0.0) {
                    if (ordering3 >= 0.0) {
                        records.add(Ordering(shape2, shape1, ordering3))
                    } else {
                        records.add(Ordering(shape1, shape2, -ordering3))
                    }
                }
            }
        }

        // Invoked after every pair needing it has been scored and before the hash check below.
        updateOrderings()

        if (BoardRenderer.hashSet(records) != snapHash || needsFullSort) {
            var sortedRecords = ArrayList(records)
            val pathWeights = mutableMapOf<Identifiable, Double>()

            if (sortedRecords.size > 1) {
                sortedRecords.sortWith(EdgeComparator(2))
            }

            // Walks from the last index down to 2 in EdgeComparator(2) order, so the first two
            // edges skip this check. An edge is removed when hasPath(…, topObj, bottomObj, …)
            // holds, unless a weight it recorded in pathWeights is lower than the edge's own.
            for (i in (sortedRecords.size - 1) downTo 2) {
                val edge = sortedRecords[i]
                pathWeights.clear()
                if (BoardRenderer.hasPath(sortedRecords, edge.topObj, edge.bottomObj, pathWeights)) {
                    if (!pathWeights.isEmpty()) {
                        val hasLowerPath = pathWeights.values.any { it.toDouble() < edge.weight }
                        if (hasLowerPath) {
                            continue
                        }
                    }
                    sortedRecords.removeAt(i) // the edge closes a cycle
                }
            }
            this.sorted.clear()

            // Edges naming a shape outside allShapes are ignored for sorting but stay in pending.
            val edgesWithinKnownShapes = ArrayList<Ordering>()
            for (ordB in sortedRecords) {
                if (allShapes.contains(ordB.bottomObj) && allShapes.contains(ordB.topObj)) {
                    edgesWithinKnownShapes.add(ordB)
                }
            }

            // Seeds the sort with shapes that are no edge's topObj, since nothing must come before
            // them.
            val initialLowestObjs = ArrayList<Identifiable>()
            shapeLoop@ for (shapeB in allShapes) {
                if (edgesWithinKnownShapes.isNotEmpty()) {
                    for (ordering4 in edgesWithinKnownShapes) {
                        if (ordering4.topObj == shapeB) {
                            continue@shapeLoop // filter out objs that have a preceding obj
                        }
                    }
                }
                initialLowestObjs.add(shapeB)
            }
            val lowestObjs = initialLowestObjs.toMutableSet()


            // Each shape taken is appended to sorted and its outgoing edges are removed. A target
            // joins lowestObjs once no remaining edge names it as topObj. lowestObjs is a linked
            // set, so ties follow allShapes order.
            while (true) {
                while (!lowestObjs.isEmpty()) {
                    val sortedShape = lowestObjs.first()
                    lowestObjs.remove(sortedShape)
                    this.sorted.add(sortedShape)
                    for (shapeB in allShapes) {
                        val nextE = edgesWithinKnownShapes.indexOfFirst { ei -> ei.bottomObj == sortedShape && ei.topObj == shapeB }
                        if (nextE >= 0) {
                            edgesWithinKnownShapes.removeAt(nextE)
                            if (edgesWithinKnownShapes.isNotEmpty()) {
                                var hasFollowing = false
                                for (ord2 in edgesWithinKnownShapes) {
                                    if (ord2.topObj == shapeB) {
                                        hasFollowing = true
                                        break
                                    }
                                }
                                if (hasFollowing) {
                                    continue
                                }
                            }
                            lowestObjs.add(shapeB)
                        }
                    }
                }

                // No edges left means every shape was placed. This returns from update, skipping
                // the loop at the end.
                if (edgesWithinKnownShapes.isEmpty()) {
                    return
                }

                // Leftover edges mean a cycle. A developer device throws; other devices log, play
                // the tap sound and report phys_error at most once per 10 s through
                // eventLogger.sessionTime.
                val cycleObj = if (
                    LevelProgress.activeGame.isDeveloperDevice()
                ) {
                    throw IllegalStateException(
                        "draw order cycle, ordering ${sortedRecords}".toString()
                    )
                } else {
                    val msg = "draw order cycle, ordering ${sortedRecords}"
                    val cause = Exception()
                    Log.e("SOLDERIO", msg, cause)

                    GameSession.sharedHelper?.let { activity ->
                        activity.playTapSound(true)
                    }

                    GameSession.eventLogger?.let { logger ->
                        val loggerSummary = logger
                        val reportIntervalMs = 10000L
                        val canReport = GraphicsUtils.isExpired(loggerSummary.sessionTime, reportIntervalMs)
                        if (canReport) {
                            loggerSummary.sessionTime = System.currentTimeMillis()
                            val nestedMsg: String = "phys_error"
                            val nestedCause = cause
                            val nestedDataCount = logger
                            loggerSummary.logEvent(
                                nestedMsg, TutorialAction(
                                    msg,
                                    nestedCause,
                                    nestedDataCount,
                                    0
                                )
                            )
                        }
                    }

                    // Picks the first bottomObj of a remaining edge for which hasPath reaches from
                    // the object back to itself.
                    val lowestObjs2 = mutableListOf<Identifiable>()
                    edgesWithinKnownShapes.forEach { ord -> lowestObjs2.add(ord.bottomObj) }

                    var foundLowestObj: Identifiable? = null
                    for (id in lowestObjs2) {
                        if (BoardRenderer.hasPath(edgesWithinKnownShapes, id, id, mutableMapOf())) {
                            foundLowestObj = id
                            break
                        }
                    }

                    // With no such object, unplaced shapes are appended in allShapes order and
                    // update ends.
                    if (foundLowestObj == null) {
                        val errorMsg = "could not find cycle, remainingOrderingPairs $edgesWithinKnownShapes, all pairs $sortedRecords, initialLowestObjs $initialLowestObjs"
                        Log.e("SOLDERIO", errorMsg, null)

                        GameSession.sharedHelper?.let { activity ->
                            activity.playTapSound(true)
                        }

                        GameSession.eventLogger?.let { logger ->
                            val loggerDataSummary = logger
                            val eventName = "phys_error"
                            val canReport = GraphicsUtils.isExpired(loggerDataSummary.sessionTime, 10000L)
                            if (canReport) {
                                loggerDataSummary.sessionTime = System.currentTimeMillis()
                                ErrorLogger.report(errorMsg, null, logger, eventName)
                            }
                        }

                        for (shapeB in allShapes) {
                            if (!this.sorted.contains(shapeB)) {
                                this.sorted.add(shapeB)
                            }
                        }
                        return
                    }
                    foundLowestObj
                }

                // free the object on the cycle from its preceding edges
                edgesWithinKnownShapes.removeAll { ord -> ord.topObj == cycleObj }
                // Added back as a lowest object so the inner loop continues from it.
                lowestObjs.add(cycleObj)
            }
        }
        // Reached only when the re-sort block was skipped, since every exit from that block
        // returns or throws. Each sorted entry is swapped for the equal object in allShapes. An
        // entry with no match is logged and reported but left in place.
        for (i in 0..<this.sorted.size) {
            val sid = this.sorted[i]
            var fixedSid: Identifiable? = null
            for (shapeB in allShapes) {
                if (shapeB == sid) {
                    fixedSid = shapeB
                    break
                }
            }

            if (fixedSid != null) {
                this.sorted[i] = fixedSid
            } else {
                val bad = "dangling object $sid, unsorted $allShapes, sorted ${this.sorted}"
                Log.e("SOLDERIO", bad, null)

                GameSession.sharedHelper?.let { activity ->
                    activity.playTapSound(true)
                }
                GameSession.eventLogger?.let { logger ->
                    val loggerSummary = logger
                    val canReport = GraphicsUtils.isExpired(loggerSummary.sessionTime, 10000L)
                    if (canReport) {
                        loggerSummary.sessionTime = System.currentTimeMillis()
                        ErrorLogger.report(bad, null, logger, "phys_error")
                    }
                }
            }
        }

    }
}

// The names this file was written with, for the model classes it sorts.
private val physics.FixtureData.bodies: List<physics.Solid> get() = members
private val physics.FixtureData.type: String get() = name
/**
 * Group scoring tests this on a group's first shape.
 */
private fun physics.Solid.isMovable(): Boolean = isDynamic
private fun ShapeDrawer.spriteOf(item: Identifiable): SingleSource? = asBody(item)
