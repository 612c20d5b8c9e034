package app.core

import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.widget.ActionMenuView
import androidx.emoji2.text.a_2
import androidx.emoji2.text.h_2
import androidx.emoji2.text.j_2
import androidx.lifecycle.N_2
import androidx.lifecycle.Q_2
import androidx.lifecycle.U
import androidx.profileinstaller.ProfileInstallReceiver

import callbacks.FilterDelegate

import changes.Change

import com.solderio.PhysplayUserInfo
import com.yandex.metrica.e
import com.yandex.metrica.impl.interact.CellularNetworkInfo
import com.yandex.metrica.impl.ob.Zj
import com.yandex.metrica.impl.ob.ak
import com.yandex.metrica.impl.ob.uj

import concurrent.AtomicRef

import database.ChildChangeAccumulator
import database.CompoundWrite
import database.DeferredTask
import database.Path

import filter.CompleteChildSource
import filter.NodeFilter

import geom.CartesianVector
import geom.Circle
import geom.CompositeShape
import geom.Point2
import geom.Rectangle
import geom.RigidPolygon
import geometry.Shape

import jsoncodec.JsonCodec
import jsoncodec.JsonCodecBase
import jsoncodec.JsonHelper

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import loader.LoaderCallback

import app.game.BallType
import app.game.MaterialTypes

import popup.ActivityHolder
import popup.DispatchCallback
import popup.MenuCallback
import popup.MenuHolder
import menu.MenuInfo
import menu.MenuItemEntry
import popup.ViewHolder

import world.ByWidth
import world.CoupleJoint
import world.FixedJoint
import world.JointInfo
import world.LevelData
import world.LogSink
import world.LoggerHolder
import world.ObjGroup
import world.PhysObject
import world.Polygon
import world.Scene
import world.ShapeBinding
import world.Sphere
import world.Velocity
import world.WorldView

import physics.Body
import physics.CollisionRestitution
import physics.FixtureData
import physics.FontSpec
import physics.JointParams
import physics.NoValue
import physics.RestitVal
import physics.Rotation
import physics.ShapeHolder
import physics.Solid

import physics.Particle

import snapshot.ChildKey
import snapshot.ChildTree
import snapshot.IndexedNode
import snapshot.QueryIndex

import storage.ProfileStore

import support.IndexProvider
import support.NodeFactory
import support.Preconditions2

import viewmodel.CreationExtras
import viewmodel.ViewModelInitializer

import widget.DispatchHolder
import widget.MenuBridge
import widget.ToolbarHolder

import java.io.Serializable
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Each override casts delegate to the type it needs. An instance must only receive the calls that
 * match the delegate it was built with; any other call throws ClassCastException.
 */
class MultiAdapter : h_2, NodeFilter, U, IndexProvider, e, ToolbarHolder,
    MenuCallback, DispatchCallback, FilterDelegate, ak {

    @JvmField
    var delegate: Any? = null

    constructor() {
        delegate = null
    }

    constructor(delegate: Any?) {
        this.delegate = delegate
    }
    
    /**
     * Type 13 gives a LinkedHashMap, type 1 a ProfileStore, and any other value a HashSet.
     */
    constructor(type: Int) {
        delegate = when (type) {
            13  -> LinkedHashMap<Any?, Any?>()
            1   -> ProfileStore()
            else -> HashSet<Any?>()
        }
    }

    /**
     * delegate must be an Array<ViewModelInitializer>. A fresh N_2 is returned if any
     * initializer's modelClass equals k, and an empty array always throws.
     */
    override fun n(k: Class<*>, l: CreationExtras): Q_2 {
        @Suppress("UNCHECKED_CAST")
        val delegateQ = delegate as Array<ViewModelInitializer>
        var model: N_2? = null
        for (initializer in delegateQ) {
            if (initializer.modelClass == k) {
                model = N_2()
            }
        }
        if (model == null) {
            throw IllegalArgumentException("No initializer set for given class " + k.name)
        }
        return model
    }

    override fun q(d: LoaderCallback) {
        val threadFactory = a_2("EmojiCompatInitializer")
        // With no core threads and an unbounded queue, the pool never grows beyond one worker, so
        // tasks run one at a time. The worker ends after 15 seconds idle.
        val threadPoolExecutor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), threadFactory)
        threadPoolExecutor.allowCoreThreadTimeOut(true)
        // The executor is handed to the task along with this adapter and the callback.
        threadPoolExecutor.execute(j_2(this, d, threadPoolExecutor, 0))
    }

    override fun onOpenSubMenu(m: ViewHolder): Boolean {
        val dh = delegate as DispatchHolder
        // The holder's own menu is reported as not handled. Any other menu must be a MenuHolder or
        // the cast throws before the callback runs.
        val res = if (m === dh.menu) false else {
            // Only a submenu is expected here
            (m as MenuHolder).item
            dh.callback?.onOpenSubMenu(m) ?: false
        }
        return res
    }

    override fun onItemHoverExit(m: ViewHolder, o: MenuItemEntry) {
        val ahCall = delegate as ActivityHolder
        // Cancels only what onItemHoverEnter posted with m as its token.
        ahCall.handler.removeCallbacksAndMessages(m)
    }

    override fun onMenuItemSelected(m: ViewHolder, item: MenuItem): Boolean {
        val amHandler = delegate as ActionMenuView
        // Returns false when z is null.
        return amHandler.z?.let { mb ->
            // Cannot smart-cast property outside its module; read once into val.
            val wrapper = mb as MenuBridge
            wrapper.owner.itemClickListener.onMenuItemClick(item)
        } ?: false
    }

    override fun onCloseMenu(m: ViewHolder, z: Boolean) {
        // Closing a submenu closes its whole root menu. The callback is still told about m
        // afterward.
        if (m is MenuHolder) {
            m.parentMenu.rootMenu().close(false)
        }
        val dispatchH = delegate as DispatchHolder
        val mI = dispatchH.callback
        mI?.onCloseMenu(m, z)
    }

    override fun onMenuModeChange(m: ViewHolder) {
        val aMv: ActionMenuView = delegate as ActionMenuView
        aMv.u?.onMenuModeChange(m)
    }

    override fun onItemHoverEnter(m: ViewHolder, item: MenuItemEntry) {
        val toast: ActivityHolder = delegate as ActivityHolder
        // Every pending hover task is dropped, whichever menu posted it.
        toast.handler.removeCallbacksAndMessages(null)
        val entries = toast.showingMenus
        val si = entries.size
        var next = -1
        var cur: MenuInfo? = null
        // next is the index after m among the showing menus. If m is at index 1 of 3, cur is entry
        // 2. If m is last, cur stays null. If m is not showing, nothing is posted.
        for (i in 0 until si) {
            val e = entries[i] as MenuInfo

            if (m === e.menu) {
                next = i + 1
                break
            }
        }
        if (next == -1) {
            return
        }
        if (next < entries.size)
            cur = entries[next] as MenuInfo

        val runnable = DeferredTask(this, cur, item, m, 1)
        val timeTask: Long = 200L + SystemClock.uptimeMillis()
        // Runs 200 ms later on the uptime clock, keyed by m so that a hover exit for m can cancel
        // it.
        toast.handler.postAtTime(runnable, m, timeTask)
    }

    override fun a(zj: Zj) {
        val uj: uj? = zj.b()
        // If zj.b() is null, ws.a is left unchanged.
        if (uj != null) {
            val networkType: String? = uj.m()
            val operator: String? = uj.n()
            val operatorId: Int? = uj.l()
            val countryId: Int? = uj.k()
            val cellId: Int? = uj.b()
            val lac: Int? = uj.e()
            val signalStrengh: Int? = uj.p()
            // HashMap order is not fixed, so the pairs in the result may come out in any order.
            val par: MutableMap<String?, String?> = HashMap<String?, String?>().apply {
                this.put("network_type", networkType)
                this.put("operator_name", operator)
                this.put("country_code", countryId?.toString())
                this.put("operator_id", operatorId?.toString())
                this.put("cell_id", cellId?.toString())
                this.put("lac", lac?.toString())
                this.put("signal_strength", signalStrengh?.toString())
            }

            val sb = StringBuilder()
            var pref = ""
            // Null and empty values are skipped, and pref keeps a leading "&" out. network_type
            // "LTE" with operator_id 25 gives "network_type=LTE&operator_id=25", in either order.
            par.forEach {
                if (!TextUtils.isEmpty(it.value)) {
                    sb.append(pref)
                    sb.append(it.key)
                    sb.append("=")
                    sb.append(it.value)
                    pref = "&"
                }
            }
            val res = sb.toString()
            val ws: CellularNetworkInfo = delegate as CellularNetworkInfo
            ws.a = res
         }
    }

    override fun updatePriority(n: IndexedNode, node: ChildTree): IndexedNode {
        // An empty node is returned as is. Otherwise the index and indexed children carry over.
        return if (n.node.isEmpty()) n else IndexedNode(n.node.updatePriority(node), n.index, n.indexedChildren)
    }

    override fun updateFullNode(oldIndexed: IndexedNode, n: IndexedNode, alReg: ChildChangeAccumulator?): IndexedNode {
        val indexUsed = delegate as QueryIndex
        // The index is compared by identity, not equality.
        Preconditions2.hardAssert("Can't use IndexedNode that doesn't have filter's index", n.index === indexUsed)
        return if (alReg != null) {

            // First, changes with code 1 are recorded for children that n no longer has. Then code
            // 2 for new children and code 4 for changed ones. A leaf n records only the first
            // kind.
            for (entry in oldIndexed.node) {
                if (!n.node.hasChild(entry.name))
                    alReg.trackChildChange(Change(1, IndexedNode.from(entry.node), entry.name, null))

            }

            if (!n.node.isLeafNode()) {
                for (entry in n.node) {
                    if (oldIndexed.node.hasChild(entry.name)) {
                        val oldChild = oldIndexed.node.getImmediateChild(entry.name)
                        if (oldChild != entry.node)
                            alReg.trackChildChange(Change(4, IndexedNode.from(entry.node), entry.name, IndexedNode.from(oldChild)))
                    } else
                        alReg.trackChildChange(Change(2, IndexedNode.from(entry.node), entry.name, null))

                }
            }
            n

        } else n
    }


    override fun updateChild(n: IndexedNode, c: ChildKey, t: ChildTree, f: Path, alReg: CompleteChildSource, a: ChildChangeAccumulator?): IndexedNode {
        val inIndex = delegate as QueryIndex
        Preconditions2.hardAssert("The index must match the filter", n.index === inIndex)
        // When the value at f and the child's emptiness both match, n is returned and no change is
        // recorded.
        return if (n.node.getImmediateChild(c).getChild(f).equals(t.getChild(f)) && n.node.getImmediateChild(c).isEmpty() == t.isEmpty())
            return n
        else {
            if (a != null) {
                if (t.isEmpty()) {
                    if (n.node.hasChild(c)) {
                        a.trackChildChange(Change(1, IndexedNode.from(n.node.getImmediateChild(c)), c, null))
                    } else {
                        // Removing a child that is absent is allowed only on a leaf node.
                        Preconditions2.hardAssert("A child remove without an old child only makes sense on a leaf node",
                            n.node.isLeafNode())
                    }
                } else if (n.node.getImmediateChild(c).isEmpty()) {
                    a.trackChildChange(Change(2, IndexedNode.from(t), c, null))
                } else
                    a.trackChildChange(Change(4, IndexedNode.from(t), c,
                        IndexedNode.from(n.node.getImmediateChild(c))))
            }
            // Removing from a leaf leaves it unchanged.
            if (n.node.isLeafNode() && t.isEmpty())
                return n
            else
                return n.updateChild(c, t)
        }
    }

    override fun visit(f: Path, branch: Any?, leaf: Any?): Any {
         val branchSettings = (branch as ChildTree)
        // The write is placed at delegate's path joined with f.
        return (leaf as CompoundWrite).addWrite((delegate as Path).child(f), branchSettings)
    }

    override fun onResult(i: Int, message: Serializable?) {
        val res = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            // Code 9 and unknown codes log an empty message.
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        val full = res
        // Codes 6, 7 and 8 are logged as errors. For these, message must be a Throwable or null,
        // or the cast throws.
        if (i == 7 || i == 8 || i == 6) {
            Log.e(TAG, full, message as Throwable?)
        } else {
            Log.d(TAG, full)
        }
        (delegate as ProfileInstallReceiver).setResultCode(i)
    }

    override fun onDiagnostic() {
        val message = "DIAGNOSTIC_PROFILE_IS_COMPRESSED"
        Log.d(TAG, message)
    }

    override fun getIndexedFilter(): MultiAdapter {
        return this
    }


    override fun filtersNodes(): Boolean {
        return false
    }

    override fun getIndex(): QueryIndex {
        return delegate as QueryIndex
    }
    
    // Miscellaneous

    fun parseScene(dim: JsonElement, defWidth: NodeFactory): LevelData {

        // Maps each scene object id to the bodyId of the body created for it. Group members, joint
        // ends and force keys are all resolved through this map, so it must be filled before they
        // are read.
        val fixturesMap = mutableMapOf<Long, Long>()
        val codec = delegate as JsonCodec
        val scene: Scene = codec.decode(Scene.serializer(), dim)
        // Each group starts with an empty member list, which is filled after all bodies exist.
        val s: List<ShapeBinding> = scene.groups.map {
            ShapeBinding(it, FixtureData(it.name, mutableListOf<Solid>(), it.style))
        }
        val b: List<Solid> = scene.objects.mapIndexed { _, desc ->
            val sh: Shape = parseShape(desc.shape)
            val point = CartesianVector(desc.position.x, desc.position.y)
            // A body takes the fixture of the first group that lists its id. The membership loop
            // below still adds it to every group that lists it.
            val fix = s.firstOrNull { el: ShapeBinding -> el.group.objectIds.contains(desc.id) }
            // Lookup order is a MaterialTypes entry by name, then a BallType material, then a new
            // FontSpec with the fallback properties under the requested name.
            val material: FontSpec = MaterialTypes.all.toList().firstOrNull { it.name == desc.materialName } ?:
            BallType.all.toList().firstOrNull { it.material.name == desc.materialName }?.material ?:
            FontSpec(desc.materialName,
                MaterialTypes.fallback.density, MaterialTypes.fallback.friction,
                MaterialTypes.fallback.restitution, MaterialTypes.fallback.damping)

            // Without an explicit mode only non-circular shapes keep their angle
            val orientation: Particle = when (val kind = desc.sizeMode) {
                is ByWidth -> Rotation(kind.value)
                is Sphere -> NoValue
                null -> if (sh !is Circle) Rotation(desc.angle) else NoValue
            }
            defWidth.createBody(sh, point, desc.isStatic, orientation, desc.mass, material,
                desc.kind, fix?.fixture, desc.locked, desc.enabled ?: true).apply {
                fixturesMap[desc.id] = this.bodyId
                this.userInfo = desc.userInfo?.let { JsonCodecBase.shared.decode(PhysplayUserInfo.serializer(), it) }
                desc.velocityX?.let { vx -> this.velocity = CartesianVector(vx, desc.velocityY!!) }
            }
        }
        val joins = scene.joints.map { jc ->
            val obj = JsonHelper.asObject(jc)
            // "1Dxp" must hold an integer string, otherwise toInt throws NumberFormatException.
            val at: Int = JsonHelper.asPrimitive(obj["1Dxp"]).content.toInt()
            val type = JsonHelper.asPrimitive(obj["type"]).content
            when {
                // When "37Dxp" is present, the joint is read field by field. Otherwise the whole
                // "params" object is decoded as the joint. Any type other than "couple" or "fixed"
                // throws IllegalStateException carrying the type.
                obj.containsKey("37Dxp") -> when (type) {
                    "couple" -> {
                        val first: JointInfo = codec.decode(JointInfo.serializer(),
                            JsonHelper.asObject(obj["37Dxp"]))
                        val second: JointInfo = codec.decode(JointInfo.serializer(),
                            JsonHelper.asObject(obj["38Dxp"]))
                        val jp: JointParams = codec.decode(JointParams.serializer(),
                            JsonHelper.asObject(obj["params"]))
                        at to CoupleJoint(first, second, jp)
                    }
                    "fixed" -> {
                        val first: JointInfo = codec.decode(JointInfo.serializer(),
                            JsonHelper.asObject(obj["37Dxp"]))
                        val q = JsonHelper.asDouble(JsonHelper.asPrimitive(obj["q"]))
                        val z = JsonHelper.asDouble(JsonHelper.asPrimitive(obj["z"]))
                        val jp: JointParams = codec.decode(JointParams.serializer(),
                            JsonHelper.asObject(obj["params"]))
                        at to FixedJoint(first, q, z, jp)
                    }
                    else -> {
                        throw IllegalStateException(type)
                    }
                }
                type == "couple" ->
                    at to codec.decode(CoupleJoint.serializer(), JsonHelper.asObject(obj["params"]))
                type == "fixed" ->
                    at to codec.decode(FixedJoint.serializer(), JsonHelper.asObject(obj["params"]))
                else -> throw IllegalStateException(type)
            }
        }
        for (entry in s) {
            for (e in entry.group.objectIds) {
                // Ids without a created body are skipped rather than failing.
                val fixture = b.find { fixturesMap[e] == it.getId() }
                if (fixture != null)
                    entry.fixture.members.add(fixture)
            }
        }
        // Joints with the same id, bodies and kind are created only once
        val full = joins.distinctBy { e ->
            (e.first to when (val js = e.second) {
                is CoupleJoint -> setOf(js.first.id, js.second.id)
                is FixedJoint -> setOf(js.anchor.id)
                else -> throw UnsupportedOperationException()
            }) to (e.second is CoupleJoint)
        }

        for (o in full) {
            when (val js = o.second) {
                is CoupleJoint -> {
                    // find returns null when an id has no created body, and that null is passed on
                    // to connectCouple.
                    val fst = b.find { fixturesMap[js.first.id] == it.getId() }
                    val sec = b.find { fixturesMap[js.second.id] == it.getId() }
                    val jp = js.first.x
                    val jp2 = js.first.y
                    val jpp = js.second.x
                    val jpp2 = js.second.y
                    // Explicit params win. Otherwise they are built from the joint's own fields.
                    // The fixed variant below passes no length.
                    val gear = js.params ?: JointParams(js.frequency, js.dampingRatio, js.length, js.collideConnected)
                    NodeFactory.connectCouple(fst, jp, jp2, sec, jpp, jpp2, gear)
                }
                is FixedJoint -> {
                    val fix = b.find { fixturesMap[js.anchor.id] == it.getId() }
                    val fta = js.anchor.x
                    val fta2 = js.anchor.y
                    val q = Point2(js.pointX, js.pointY)
                    val gear = js.params ?: JointParams(js.frequency, js.dampingRatio, collideConnected = js.collideConnected)

                    NodeFactory.connectFixed(fix, fta, fta2, q, gear)
                }
            }
        }
        val pre = scene.forces?.mapValues {
            val dict = JsonHelper.asObject(it.value)
            // An entry with "forceVal" becomes a CollisionRestitution, with "restit" optional. Any
            // other entry must carry "q" and "z" and becomes a point.
            if (dict.containsKey("forceVal")) {
                val force = JsonHelper.asDouble(JsonHelper.asPrimitive(dict["forceVal"]))
                val restit: RestitVal? = if (dict.containsKey("restit"))
                    codec.decode(RestitVal.serializer(), JsonHelper.asObject(dict["restit"])) else null
                CollisionRestitution(force, restit)
            } else {
                val q = JsonHelper.asDouble(JsonHelper.asPrimitive(dict["q"]))
                val z = JsonHelper.asDouble(JsonHelper.asPrimitive(dict["z"]))
                val point = CartesianVector(q, z)
                ShapeHolder(point)
            }

        } ?: emptyMap()
        // Object ids in the keys are replaced by the ids of the created bodies
        val bits = runCatching {
            // If two keys map to the same new key, mapKeys keeps the value of the later entry.
            pre.mapKeys { e ->
                val et: String = e.key
                // Keys of the form letters, id, '&', id, rest get body ids in place of object ids.
                // With fixturesMap {3 -> 10, 7 -> 11}, "c3&7x" becomes "c10&11x". Keys that don't
                // match keep their text.
                val mt: MatchResult? = Regex("^([a-z]*)(\\d+)&(\\d+)(.*)$").find(et, 0)
                val sec = if (mt != null) {
                    val sm = mt.groupValues
                    try {
                        val idA = sm[2].toLong()
                        // An id with no created body throws here. The wrapped error ends
                        // runCatching, so the level loads with an empty force map rather than a
                        // partial one.
                        val prePre = fixturesMap[idA]!!
                        val idB = sm[3].toLong()
                        val preAfter = fixturesMap[idB]!!
                        "${sm[1]}$prePre&$preAfter${sm[4]}"
                    } catch (ex: Exception) {
                        throw RuntimeException("id $et : ${ex.message}", ex)
                    }
                } else null
                sec ?: et
            }.mapKeys {
                val name = it.key
                // The whole key is replaced by the matched prefix plus the mapped body id, and any
                // text around the match is dropped. With fixturesMap {3 -> 10}, "xgr3y" becomes
                // "gr10". An id with no created body gives "grnull".
                val mt: MatchResult? = Regex("(fap|gr)(\\d+)").find(name, 0)
                if (mt != null) {
                    val sm = mt.groupValues
                    val prePre = fixturesMap[sm[2].toLong()]
                    "${sm[1]}$prePre"
                } else name
            }
        }
        // Failures while rewriting keys are logged, not rethrown.
        bits.exceptionOrNull()?.let { LoggerHolder.logger.logError(it.message, it) }
        val ii = bits.getOrDefault(emptyMap())
        // A scene without world settings uses WorldView.DEFAULT.
        val ff = scene.world ?: WorldView.DEFAULT
        return LevelData(b, ff, ii)
    }

    fun parseShape(c: JsonObject): Shape {
        when (JsonHelper.asPrimitive(c["type"]).content) {
            "circle" -> {
                val d1 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["k"]))
                val d2 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["m"]))
                val d3 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["b"]))
                return Circle(d1, d2, d3)
            }
            "combined" -> {
                val b = c["shapes"]
                // A "shapes" value that is not an array goes to typeError. Each element must be an
                // object and is parsed recursively.
                val arr = b as? JsonArray ?: JsonHelper.typeError("JsonArray", b)
                val list = arr.map { parseShape(JsonHelper.asObject(it)) }
                return CompositeShape(list.toList())
            }
            "polygon" -> {
                val polygon = (delegate as JsonCodec).decode(Polygon.serializer(), c)
                return RigidPolygon(polygon.points, polygon.angle)
            }
            "rect" -> {
                // shapeToJson always writes "14Dxp" for a Rectangle, so shapes it produced take
                // this branch. Data with only k, m, r, v and o takes the short form below.
                if (c.containsKey("14Dxp")) {
                    val d1 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["14Dxp"]))
                    val d2 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["15Dxp"]))
                    val d3 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["16Dxp"]))
                    val d4 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["17Dxp"]))
                    val d5 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["18Dxp"]))
                    val d6 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["19Dxp"]))
                    val d7 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["20Dxp"]))
                    val d8 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["21Dxp"]))
                    val d9 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["o"]))
                    val d10 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["22Dxp"]))
                    val d11 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["23Dxp"]))
                    val d12 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["24Dxp"]))
                    val rect = Rectangle(d1, d2, d3, d4, d5, d6, d7, d8)
                    rect.rotation = d9
                    rect.thickness = d10
                    rect.offsetY = d12
                    rect.offsetX = d11
                    return rect
                }
                val d1 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["k"]))
                val d2 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["m"]))
                val d3 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["r"]))
                val d4 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["v"]))
                val d5 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["o"]))
                return Rectangle(d1, d2, d3, d4, d5)
            }
        }
        // Reached for any shape type not handled above.
        throw UnsupportedOperationException("unknown shape")
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun logError(message: String?, throwable: Throwable?) =
        (delegate as LogSink).log(message ?: "", throwable)

    fun toJson(w: LevelData): JsonElement {
        val codec = delegate as JsonCodec
        val bodies: List<PhysObject> = w.bodies.map { solid ->
            val body = solid as Body
            val trajectory = body.position.x
            val trajectory2 = body.position.y
            val v = Velocity(trajectory, trajectory2)
            val inertanse = body.mass
            val s: String = body.material.name
            val sphere = body.rotationSpec
            val translation = when (sphere) {
                is Rotation -> ByWidth(sphere.value)
                is NoValue -> Sphere()
            }
            val shapeJson = shapeToJson(this, body.shape)
            val bi = body.userInfo
            val bb = if (bi != null) codec.encode(PhysplayUserInfo.serializer(), bi) else null
            val vx: Double = body.velocity.horizontal()
            val vy: Double = body.velocity.vertical()
            val enabled = body.enabled
            // Only a disabled body stores the flag
            val c = if (!enabled) enabled else null
            PhysObject(
                body.bodyId, v, inertanse, s, translation, body.isStatic,
                shapeJson, bb, body.kind, vx, vy, body.locked, c
            )
        }.toList()

        // toSet keeps one copy of joints that compare equal, so a joint collected through more
        // than one body is written once.
        val joints = w.bodies.flatMap { (it as Body).joints }.toSet()

        val joinsToJSON = joints.map { entry ->
            val second = entry.second
            // A joint with a second end is written as "couple", any other as "fixed". When keys
            // collide, the encoded fields win over "1Dxp" and "type".
            val jo = when {
                second != null -> {
                    JsonObject(
                        mapOf(
                            "1Dxp" to JsonHelper.number(entry.id),
                            "type" to JsonHelper.string("couple")
                        ) + JsonHelper.asObject(codec.encode(CoupleJoint.serializer(),
                            CoupleJoint(
                                JointInfo(entry.first.body.bodyId, entry.first.x, entry.first.y),
                                JointInfo(second.body.bodyId, second.x, second.y), entry.params)))
                    )
                }
                else -> {
                    JsonObject(
                        mapOf(
                            "1Dxp" to JsonHelper.number(entry.id),
                            "type" to JsonHelper.string("fixed")
                        ) + JsonHelper.asObject(codec.encode(FixedJoint.serializer(),
                            FixedJoint(
                                JointInfo(entry.first.body.bodyId, entry.first.x, entry.first.y),
                                entry.point.x, entry.point.y, entry.params)))
                    )
                }
            }
            jo
        }
        val jointsJSON = JsonArray(joinsToJSON)
        val secOJSON = w.forces.mapValues { element ->
            val value = element.value
            when (value) {
                is CollisionRestitution -> {
                    var forceMap: Map<String, JsonElement> = mapOf("forceVal" to JsonHelper.number(value.force))
                    val restit = value.restit
                    if (restit != null) {
                        forceMap = forceMap + ("restit" to codec.encode(RestitVal.serializer(), restit))
                    }
                    JsonObject(forceMap)
                }
                is ShapeHolder -> {
                    JsonObject(mapOf(
                        "q" to JsonHelper.number(value.point.horizontal()),
                        "z" to JsonHelper.number(value.point.vertical())
                    ))
                }
            }
        }
        // Bodies without a fixture are left out of every group. Members are listed by body id,
        // which matches the ids written for the bodies.
        val groups = w.bodies.groupBy { it.fixture() }.mapNotNull { (key, value) ->
            if (key != null) ObjGroup(key.name, value.map { it.getId() }, key.style) else null
        }
        return codec.encode(Scene.serializer(), Scene(w.world, bodies, jointsJSON, groups, secOJSON))
    }
    
    fun checkAndSet(expected: AtomicRef, next: AtomicRef) {
        // Compared by identity. If delegate is not expected, nothing is set.
        if (delegate as AtomicRef !== expected) {
            throw ConcurrentModificationException()
        }
        delegate = next
    }
    
    // Companion object

    companion object {

        private const val TAG = "ProfileInstaller"

        @JvmField
        @Volatile
        var instance: MultiAdapter? = null

        @JvmStatic
        fun parseSceneString(c: MultiAdapter, s: String, a: NodeFactory): LevelData =
            c.parseScene((c.delegate as JsonCodec).decodeString(s, JsonElement.serializer()), a)

        @JvmStatic
        fun shapeToJson(c: MultiAdapter, e: Shape): JsonObject {
            when (e) {
                is Rectangle -> {
                    val tm = e.corners().map { it.start() }
                    // "o" is in both maps, so putAll replaces the angle() value with e.rotation.
                    // The stored "o" is therefore the rotation. The corner branch of parseShape
                    // reads it back as rotation, while its short branch reads "o" as the angle.
                    val js = mapOf("type" to JsonHelper.string("rect"),
                        "k" to JsonHelper.number(e.center().x),
                        "m" to JsonHelper.number(e.center().y),
                        "r" to JsonHelper.number(e.width()),
                        "v" to JsonHelper.number(e.height()),
                        "o" to JsonHelper.number(e.angle())
                    ).toMutableMap().apply {
                        putAll(
                            mapOf("14Dxp" to JsonHelper.number(tm[0].x),
                                "15Dxp" to JsonHelper.number(tm[0].y),
                                "16Dxp" to JsonHelper.number(tm[1].x),
                                "17Dxp" to JsonHelper.number(tm[1].y),
                                "18Dxp" to JsonHelper.number(tm[2].x),
                                "19Dxp" to JsonHelper.number(tm[2].y),
                                "20Dxp" to JsonHelper.number(tm[3].x),
                                "21Dxp" to JsonHelper.number(tm[3].y),
                                "22Dxp" to JsonHelper.number(e.thickness),
                                "o" to JsonHelper.number(e.rotation),
                                "23Dxp" to JsonHelper.number(e.offsetX),
                                "24Dxp" to JsonHelper.number(e.offsetY))
                        )
                    }
                   return JsonObject(js)
                }
                is Circle -> {
                    return JsonObject(mapOf("type" to JsonHelper.string("circle"),
                        "k" to JsonHelper.number(e.x),
                        "m" to JsonHelper.number(e.y),
                        "b" to JsonHelper.number(e.radius)))
                }
                is RigidPolygon -> {
                    // points() must return an ArrayList, or the cast throws ClassCastException.
                    @Suppress("UNCHECKED_CAST")
                    val j2 = JsonHelper.asObject((c.delegate as JsonCodec).encode(Polygon.serializer(),
                        Polygon(e.points() as ArrayList<Point2>, e.angle)))
                    return JsonObject(j2.toMutableMap().apply { put("type", JsonHelper.string("polygon")) })
                }
                is CompositeShape -> {
                    val l = e.shapes.map { shapeToJson(c, it) }
                    return JsonObject(mapOf("type" to JsonHelper.string("combined"),
                        "shapes" to JsonArray(l)))
                }
                else -> {
                    throw UnsupportedOperationException()
                }
            }
        }
    }
}
