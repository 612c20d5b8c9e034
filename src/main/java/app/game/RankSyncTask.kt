package app.game

import com.solderio.uploadConfig
import com.solderio.PhysplayUserInfo
import com.solderio.global.GraphicsUtils
import com.solderio.global.LevelHolder
import com.solderio.global.LevelSession
import com.google.api.services.drive.Drive
import com.google.api.services.drive.model.File
import app.render.BoardRenderer
import app.render.DrawOrderSorter
import app.render.FunctionPredicate
import app.render.Identifiable
import app.render.JointShape
import app.render.Ordering
import app.render.ShapeDrawer
import app.render.ShapeGroup
import app.render.StickyOrdering
import app.render.TrailEffects
import physics.Solid
import app.util3.Helpers
import physics.ItemPair

/**
 * Runs one of two jobs chosen by the constructor: mode 0 syncs a Drive file, mode 1 updates layer
 * orderings. Fields belonging to the other mode stay null, and invoke asserts non-null only on the
 * fields of its own mode.
 */
class RankSyncTask : () -> Unit {
    val mode: Int
    val driveFile: File?
    val useCloudSave: Boolean
    val levelHolder: LevelHolder?
    val driveService: Drive?
    val onSyncComplete: ((Any?) -> Unit)?
    val session: LevelSession?
    val layerState: DrawOrderSorter?
    val groups: List<ShapeGroup>?
    val items: List<Identifiable>?
    val skipHistory: Boolean

    constructor(
        session: LevelSession,
        layerState: DrawOrderSorter,
        groups: List<ShapeGroup>,
        items: List<Identifiable>,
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
                uploadConfig(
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

                // With the setting on, each body in a group is ordered against its joint partners
                // and against every world body whose bounds touch it.
                if (session.host.settings.enabled) {
                    val links = layerState.pending
                    val sceneItems = layerState.sorted
                    val worldBodies = session.getSimulation().scheduler.items as List<Solid>
                    val selectedGroup = session.selectedTarget as? ShapeGroup
                    val groupItems = sceneItems.filterIsInstance<ShapeGroup>()

                    val groupBodies = ArrayList<Solid>()
                    for (group in groupItems) {
                        groupBodies.addAll(group.shapes)
                    }

                    for (body in groupBodies) {
                        val jointBodies = ArrayList<Solid>()
                        for (joint in body.pairs) {
                            jointBodies.addAll((joint as ItemPair).items)
                        }
                        // A joint lists the body itself among its bodies, so that entry is dropped
                        // here.
                        val connected = jointBodies.filter { it != body }
                        val touching = worldBodies.filter { !Helpers.boundsDisjoint(it.shape, body.shape) }

                        // The body itself can be in touching, and the two lists can share bodies.
                        // Both are harmless because raiseAbove skips same-group pairs and replaces
                        // any earlier link for the pair.
                        for (other in connected + touching) {
                            // Bodies of the selected or focused group are raised over every
                            // neighbour, grouped or not.
                            if (selectedGroup != null && selectedGroup.shapes?.contains(body) == true) {
                                raiseAbove(links, body, other)
                                continue
                            }
                            // Bodies that already belong to a group are left alone
                            if (groupItems.none { it.shapes.contains(other) }) {
                                raiseAbove(links, body, other)
                            }
                        }
                    }
                }

                val dragged = session.activeBody
                val links = layerState.pending
                val tracker = session.cameraSettings
                if (dragged != null) {
                    for (group in groups) {
                        for (other in group.shapes) {
                            if (other != dragged) {
                                val draggedBounds = dragged.shape
                                val otherBounds = other.shape
                                // Only groups whose bounds overlap the dragged body and which are in contact with it
                                if (!(draggedBounds.maxX < otherBounds.minX)
                                    && !(otherBounds.maxX < draggedBounds.minX)
                                    && !(draggedBounds.maxY < otherBounds.minY)
                                    && !(otherBounds.maxY < draggedBounds.minY)
                                    && BoardRenderer.computeInteraction(other, dragged, tracker, 0, 16) != 0.0
                                ) {
                                    val draggedGroup = ShapeDrawer.wrapShape(dragged)
                                    val existing = links.firstOrNull {
                                        (it.bottomObj == draggedGroup || it.topObj == draggedGroup)
                                                && (it.bottomObj == group || it.topObj == group)
                                    }
                                    // Only the first contacting body of each group matters, giving
                                    // at most one drag link per group.
                                    if (existing == null) {
                                        links.add(Ordering(draggedGroup, group, 0.1))
                                        break
                                    }
                                    // A link with the dragged group second is replaced by one with
                                    // it first. A link that already has it first is kept
                                    // unchanged.
                                    if (existing.topObj == draggedGroup) {
                                        links.remove(existing)
                                        links.add(Ordering(draggedGroup, group, 0.1))
                                    }
                                    break
                                }
                            }
                        }
                    }
                }

                val allLinks: MutableCollection<Ordering> = layerState.pending
                // Connector links are added after this filter, so they are not removed by it in
                // this pass.
                allLinks.removeIf(FunctionPredicate(1, SceneSelector(26)))
                for (item in items) {
                    if (item is JointShape) {
                        val constraint = item.jointObj
                        if (constraint.type == PinType.nail) {
                            val anchor = item.startPoint?.primary as Solid?
                            // Connector constraints with no anchor get no link.
                            if (anchor != null) {
                                val anchorGroup = ShapeDrawer.wrapShape(anchor)
                                allLinks.add(Ordering(anchorGroup, item, 1.0))
                            }
                        }
                    }
                }

                if (!session.host.settings.enabled && !skipHistory) {
                    val orderings = layerState.pending
                    val trackedLinks = ArrayList<Ordering>()
                    for (link in orderings) {
                        // Only links with at least one tracked endpoint are remembered in history.
                        if (!isTracked(link.bottomObj) && !isTracked(link.topObj)) {
                            continue
                        }
                        trackedLinks.add(link)
                    }

                    val history = TrailEffects.history as ArrayList<StickyOrdering>
                    // Every record starts the pass inactive. Records matched below are
                    // reactivated, and the rest become weak links at the end.
                    for (record in history) {
                        record.isActual = false
                    }

                    for (link in trackedLinks) {
                        val record = history.firstOrNull {
                            it.ordering.topObj == link.topObj && it.ordering.bottomObj == link.bottomObj
                        }
                        if (record == null) {
                            val reversed = history.firstOrNull {
                                it.ordering.topObj == link.bottomObj && it.ordering.bottomObj == link.topObj
                            }
                            // A link that was just recorded the other way round is dropped for now
                            if (reversed != null && GraphicsUtils.isElapsedWithin(200, reversed.time)) {
                                orderings.remove(link)
                            } else {
                                if (reversed != null) {
                                    // An older opposite record is replaced, so history never holds
                                    // both directions after this branch.
                                    history.remove(reversed)
                                }
                                val currentTimeMillis = System.currentTimeMillis()
                                val newRecord = StickyOrdering(link, currentTimeMillis, true)
                                newRecord.ordering = link
                                newRecord.time = currentTimeMillis
                                newRecord.isActual = true
                                history.add(newRecord)
                            }
                        } else {
                            record.time = System.currentTimeMillis()
                            record.isActual = true
                            // The record takes the current link object, so a later weak link is
                            // built from current endpoints.
                            record.ordering = link
                        }
                    }

                    history.removeIf(FunctionPredicate(0, SceneSelector(25)))
                    // Remembered links that are no longer present are kept with a small weight
                    for (record in history) {
                        if (!record.isActual) {
                            val link = record.ordering
                            // Weights used here: 1.0 for contact and connector links, 0.1 for drag
                            // links, 0.001 for remembered ones.
                            orderings.add(Ordering(link.bottomObj, link.topObj, 0.001))
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes any link between the two groups in either direction, then orders otherGroup first
     * and bodyGroup second. A body never gets a link to its own group.
     */
    private fun raiseAbove(links: MutableSet<Ordering>, body: Solid, other: Solid) {
        val bodyGroup = ShapeDrawer.wrapShape(body)
        val otherGroup = ShapeDrawer.wrapShape(other)
        if (bodyGroup != otherGroup) {
            val existing = links.firstOrNull {
                (it.bottomObj == bodyGroup || it.topObj == bodyGroup)
                        && (it.bottomObj == otherGroup || it.topObj == otherGroup)
            }
            if (existing != null) {
                links.remove(existing)
            }
            links.add(Ordering(otherGroup, bodyGroup, 1.0))
        }
    }

    private fun isTracked(item: Identifiable): Boolean {
        // A missing entry, body or user data counts as untracked.
        val info = ShapeDrawer.asBody(item)?.node?.userData as PhysplayUserInfo?
        return info != null && info.controlObj
    }
}
