package app.core

import com.solderio.PhysplayUserInfo

import geom.CartesianVector
import geom.Circle
import geom.CompositeShape
import geom.Point2
import geom.Rectangle
import geom.RigidPolygon
import geom.Shape

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import app.game.BallType
import app.game.MaterialTypes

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

import app.scene.NodeFactory
import app.util2.CoreUtils

/**
 * Each override casts delegate to the type it needs. An instance must only receive the calls that
 * match the delegate it was built with; any other call throws ClassCastException.
 */
class MultiAdapter {

    @JvmField
    var delegate: Any? = null

    constructor() {
        delegate = null
    }

    constructor(delegate: Any?) {
        this.delegate = delegate
    }
    
    // Miscellaneous

    fun parseScene(dim: JsonElement, defWidth: NodeFactory): LevelData {

        // Maps each scene object id to the bodyId of the body created for it. Group members, joint
        // ends and force keys are all resolved through this map, so it must be filled before they
        // are read.
        val fixturesMap = mutableMapOf<Long, Long>()
        val codec = delegate as Json
        val scene: Scene = codec.decodeFromJsonElement(Scene.Companion.serializer(), dim) as Scene
        // Each group starts with an empty member list, which is filled after all bodies exist.
        val s: List<ShapeBinding> = scene.links.map {
            ShapeBinding(it, FixtureData(it.type, mutableListOf<Solid>(), it.configOverrides))
        }
        val b: List<Solid> = scene.objects.mapIndexed { _, desc ->
            val sh: Shape = parseShape(desc.properties)
            val point = CartesianVector(desc.position.x, desc.position.y)
            // A body takes the fixture of the first group that lists its id. The membership loop
            // below still adds it to every group that lists it.
            val fix = s.firstOrNull { el: ShapeBinding -> el.group.objsIds.contains(desc.time) }
            // Lookup order is a MaterialTypes entry by name, then a BallType material, then a new
            // FontSpec with the fallback properties under the requested name.
            val material: FontSpec = MaterialTypes.allMaterials.toList().firstOrNull { it.name == desc.name } ?:
            BallType.VALUES.toList().firstOrNull { it.spec.name == desc.name }?.spec ?:
            FontSpec(desc.name,
                MaterialTypes.pineWood.density, MaterialTypes.pineWood.elasticityModulus,
                MaterialTypes.pineWood.restitution, MaterialTypes.pineWood.damping)

            // Without an explicit mode only non-circular shapes keep their angle
            val orientation: CoreUtils = when (val kind = desc.material) {
                is ByWidth -> Rotation(kind.width)
                is Sphere -> NoValue.INSTANCE
                null -> if (sh !is Circle) Rotation(desc.radius!!) else NoValue.INSTANCE
            }
            defWidth.createBody(sh, point, desc.sleeping, orientation, desc.mass, material,
                desc.shape, fix?.fixture, desc.flag, desc.gravityEnabled ?: true).apply {
                fixturesMap[desc.time] = this.id
                this.userData = desc.extras?.let { Json.decodeFromJsonElement(PhysplayUserInfo.serializer(), it) }
                desc.density?.let { vx -> this.velocity = CartesianVector(vx, desc.friction!!) }
            }
        }
        val joins = scene.config.map { jc ->
            val obj = jc.jsonObject
            // "1Dxp" must hold an integer string, otherwise toInt throws NumberFormatException.
            val at: Int = obj["1Dxp"]!!.jsonPrimitive.content.toInt()
            val type = obj["type"]!!.jsonPrimitive.content
            when {
                // When "37Dxp" is present, the joint is read field by field. Otherwise the whole
                // "params" object is decoded as the joint. Any type other than "couple" or "fixed"
                // throws IllegalStateException carrying the type.
                obj.containsKey("37Dxp") -> when (type) {
                    "couple" -> {
                        val first: JointInfo = codec.decodeFromJsonElement(JointInfo.Companion.serializer(),
                            obj["37Dxp"]!!.jsonObject) as JointInfo
                        val second: JointInfo = codec.decodeFromJsonElement(JointInfo.Companion.serializer(),
                            obj["38Dxp"]!!.jsonObject) as JointInfo
                        val jp: JointParams = codec.decodeFromJsonElement(JointParams.serializer(),
                            obj["params"]!!.jsonObject)
                        at to CoupleJoint(first, second, jp)
                    }
                    "fixed" -> {
                        val first: JointInfo = codec.decodeFromJsonElement(JointInfo.Companion.serializer(),
                            obj["37Dxp"]!!.jsonObject) as JointInfo
                        val q = obj["q"]!!.jsonPrimitive.double
                        val z = obj["z"]!!.jsonPrimitive.double
                        val jp: JointParams = codec.decodeFromJsonElement(JointParams.serializer(),
                            obj["params"]!!.jsonObject)
                        at to FixedJoint(first, q, z, jp)
                    }
                    else -> {
                        throw IllegalStateException(type)
                    }
                }
                type == "couple" ->
                    at to codec.decodeFromJsonElement(CoupleJoint.Companion.serializer(), obj["params"]!!.jsonObject) as CoupleJoint
                type == "fixed" ->
                    at to codec.decodeFromJsonElement(FixedJoint.Companion.serializer(), obj["params"]!!.jsonObject) as FixedJoint
                else -> throw IllegalStateException(type)
            }
        }
        for (entry in s) {
            for (e in entry.group.objsIds) {
                // Ids without a created body are skipped rather than failing.
                val fixture = b.find { fixturesMap[e] == it.getId() }
                if (fixture != null)
                    entry.fixture.members.add(fixture)
            }
        }
        // Joints with the same id, bodies and kind are created only once
        val full = joins.distinctBy { e ->
            (e.first to when (val js = e.second) {
                is CoupleJoint -> setOf(js.endA.objId, js.endB.objId)
                is FixedJoint -> setOf(js.endA.objId)
                else -> throw UnsupportedOperationException()
            }) to (e.second is CoupleJoint)
        }

        for (o in full) {
            when (val js = o.second) {
                is CoupleJoint -> {
                    // find returns null when an id has no created body, and that null is passed on
                    // to connectCouple.
                    val fst = b.find { fixturesMap[js.endA.objId] == it.getId() }
                    val sec = b.find { fixturesMap[js.endB.objId] == it.getId() }
                    val jp = js.endA.fromCenterLen
                    val jp2 = js.endA.fromCenterAngle
                    val jpp = js.endB.fromCenterLen
                    val jpp2 = js.endB.fromCenterAngle
                    // Explicit params win. Otherwise they are built from the joint's own fields.
                    // The fixed variant below passes no length.
                    val gear = js.params ?: JointParams(js.fixture, js.bendingCoef, js.form, js.ratio)
                    NodeFactory.connectCouple(fst, jp, jp2, sec, jpp, jpp2, gear)
                }
                is FixedJoint -> {
                    val fix = b.find { fixturesMap[js.endA.objId] == it.getId() }
                    val fta = js.endA.fromCenterLen
                    val fta2 = js.endA.fromCenterAngle
                    val q = Point2(js.offsetX, js.offsetY)
                    val gear = js.params ?: JointParams(js.fixture, js.bendingCoef, springCoef = js.ratio)

                    NodeFactory.connectFixed(fix, fta, fta2, q, gear)
                }
            }
        }
        val pre = scene.properties?.mapValues {
            val dict = it.value.jsonObject
            // An entry with "forceVal" becomes a CollisionRestitution, with "restit" optional. Any
            // other entry must carry "q" and "z" and becomes a point.
            if (dict.containsKey("forceVal")) {
                val force = dict["forceVal"]!!.jsonPrimitive.double
                val restit: RestitVal? = if (dict.containsKey("restit"))
                    codec.decodeFromJsonElement(RestitVal.Companion.serializer(), dict["restit"]!!.jsonObject) as RestitVal else null
                CollisionRestitution(force, restit)
            } else {
                val q = dict["q"]!!.jsonPrimitive.double
                val z = dict["z"]!!.jsonPrimitive.double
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
        val ff = scene.header ?: WorldView.defaultView
        return LevelData(b, ff, ii)
    }

    fun parseShape(c: JsonObject): Shape {
        when (c["type"]!!.jsonPrimitive.content) {
            "circle" -> {
                val d1 = c["k"]!!.jsonPrimitive.double
                val d2 = c["m"]!!.jsonPrimitive.double
                val d3 = c["b"]!!.jsonPrimitive.double
                return Circle(d1, d2, d3)
            }
            "combined" -> {
                val b = c["shapes"]
                // A "shapes" value that is not an array is rejected by jsonArray. Each element must
                // be an object and is parsed recursively.
                val arr = b!!.jsonArray
                val list = arr.map { parseShape(it.jsonObject) }
                return CompositeShape(list.toList())
            }
            "polygon" -> {
                val polygon = (delegate as Json).decodeFromJsonElement(Polygon.Companion.serializer(), c) as Polygon
                return RigidPolygon(polygon.points, polygon.offset)
            }
            "rect" -> {
                // shapeToJson always writes "14Dxp" for a Rectangle, so shapes it produced take
                // this branch. Data with only k, m, r, v and o takes the short form below.
                if (c.containsKey("14Dxp")) {
                    val d1 = c["14Dxp"]!!.jsonPrimitive.double
                    val d2 = c["15Dxp"]!!.jsonPrimitive.double
                    val d3 = c["16Dxp"]!!.jsonPrimitive.double
                    val d4 = c["17Dxp"]!!.jsonPrimitive.double
                    val d5 = c["18Dxp"]!!.jsonPrimitive.double
                    val d6 = c["19Dxp"]!!.jsonPrimitive.double
                    val d7 = c["20Dxp"]!!.jsonPrimitive.double
                    val d8 = c["21Dxp"]!!.jsonPrimitive.double
                    val d9 = c["o"]!!.jsonPrimitive.double
                    val d10 = c["22Dxp"]!!.jsonPrimitive.double
                    val d11 = c["23Dxp"]!!.jsonPrimitive.double
                    val d12 = c["24Dxp"]!!.jsonPrimitive.double
                    val rect = Rectangle(d1, d2, d3, d4, d5, d6, d7, d8)
                    rect.rotation = d9
                    rect.thickness = d10
                    rect.offsetY = d12
                    rect.offsetX = d11
                    return rect
                }
                val d1 = c["k"]!!.jsonPrimitive.double
                val d2 = c["m"]!!.jsonPrimitive.double
                val d3 = c["r"]!!.jsonPrimitive.double
                val d4 = c["v"]!!.jsonPrimitive.double
                val d5 = c["o"]!!.jsonPrimitive.double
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
        val codec = delegate as Json
        val bodies: List<PhysObject> = w.bodies.map { solid ->
            val body = solid as Particle
            val trajectory = body.velocity.x
            val trajectory2 = body.velocity.y
            val v = Velocity(trajectory, trajectory2)
            val inertanse = body.angularVelocity
            val s: String = body.material.name
            val sphere = body.type
            val translation = when (sphere) {
                is Rotation -> ByWidth(sphere.width)
                is NoValue -> Sphere()
                else -> throw NoWhenBranchMatchedException()
            }
            val shapeJson = shapeToJson(this, body.shape)
            val bi = body.userData
            val bb = if (bi != null) codec.encodeToJsonElement(PhysplayUserInfo.serializer(), bi as PhysplayUserInfo) else null
            val vx: Double = body.velocity.x
            val vy: Double = body.velocity.y
            val enabled = body.isAnchored
            // Only a disabled body stores the flag
            val c = if (!enabled) enabled else null
            PhysObject(
                body.id, v, inertanse, s, translation, body.isFixed,
                shapeJson, bb, body.softDeform, vx, vy, body.isDynamic, c
            )
        }.toList()

        // toSet keeps one copy of joints that compare equal, so a joint collected through more
        // than one body is written once.
        val joints = w.bodies.flatMap { (it as Particle).pairs }.toSet()

        val joinsToJSON = joints.map { entry ->
            val second = entry.second
            // A joint with a second end is written as "couple", any other as "fixed". When keys
            // collide, the encoded fields win over "1Dxp" and "type".
            val jo = when {
                second != null -> {
                    JsonObject(
                        mapOf(
                            "1Dxp" to JsonPrimitive(entry.id),
                            "type" to JsonPrimitive("couple")
                        ) + (codec.encodeToJsonElement(CoupleJoint.Companion.serializer(),
                            CoupleJoint(
                                JointInfo(entry.first.shape.id, entry.first.offset, entry.first.angle),
                                JointInfo(second.shape.id, second.offset, second.angle), entry.params))).jsonObject
                    )
                }
                else -> {
                    JsonObject(
                        mapOf(
                            "1Dxp" to JsonPrimitive(entry.id),
                            "type" to JsonPrimitive("fixed")
                        ) + (codec.encodeToJsonElement(FixedJoint.Companion.serializer(),
                            FixedJoint(
                                JointInfo(entry.first.shape.id, entry.first.offset, entry.first.angle),
                                entry.point.x, entry.point.y, entry.params))).jsonObject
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
                    var forceMap: Map<String, JsonElement> = mapOf("forceVal" to JsonPrimitive(value.weight))
                    val restit = value.restitution
                    if (restit != null) {
                        forceMap = forceMap + ("restit" to codec.encodeToJsonElement(RestitVal.Companion.serializer(), restit))
                    }
                    JsonObject(forceMap)
                }
                is ShapeHolder -> {
                    JsonObject(mapOf(
                        "q" to JsonPrimitive(value.shape.x),
                        "z" to JsonPrimitive(value.shape.y)
                    ))
                }
            }
        }
        // Bodies without a fixture are left out of every group. Members are listed by body id,
        // which matches the ids written for the bodies.
        val groups = w.bodies.groupBy { it.fixture }.mapNotNull { (key, value) ->
            if (key != null) ObjGroup(key.name, value.map { it.getId() }, key.style) else null
        }
        return codec.encodeToJsonElement(Scene.Companion.serializer(), Scene(w.world, bodies, jointsJSON, groups, secOJSON))
    }
    
    // Companion object

    companion object {

        @JvmStatic
        fun parseSceneString(c: MultiAdapter, s: String, a: NodeFactory): LevelData =
            c.parseScene((c.delegate as Json).decodeFromString(JsonElement.serializer(), s), a)

        @JvmStatic
        fun shapeToJson(c: MultiAdapter, e: Shape): JsonObject {
            when (e) {
                is Rectangle -> {
                    val tm = e.edges().map { it.startPoint() }
                    // "o" is in both maps, so putAll replaces the angle() value with e.rotation.
                    // The stored "o" is therefore the rotation. The corner branch of parseShape
                    // reads it back as rotation, while its short branch reads "o" as the angle.
                    val js = mapOf("type" to JsonPrimitive("rect"),
                        "k" to JsonPrimitive(e.center.x),
                        "m" to JsonPrimitive(e.center.y),
                        "r" to JsonPrimitive(e.width()),
                        "v" to JsonPrimitive(e.height()),
                        "o" to JsonPrimitive(e.angle)
                    ).toMutableMap().apply {
                        putAll(
                            mapOf("14Dxp" to JsonPrimitive(tm[0].x),
                                "15Dxp" to JsonPrimitive(tm[0].y),
                                "16Dxp" to JsonPrimitive(tm[1].x),
                                "17Dxp" to JsonPrimitive(tm[1].y),
                                "18Dxp" to JsonPrimitive(tm[2].x),
                                "19Dxp" to JsonPrimitive(tm[2].y),
                                "20Dxp" to JsonPrimitive(tm[3].x),
                                "21Dxp" to JsonPrimitive(tm[3].y),
                                "22Dxp" to JsonPrimitive(e.thickness),
                                "o" to JsonPrimitive(e.rotation),
                                "23Dxp" to JsonPrimitive(e.offsetX),
                                "24Dxp" to JsonPrimitive(e.offsetY))
                        )
                    }
                   return JsonObject(js)
                }
                is Circle -> {
                    return JsonObject(mapOf("type" to JsonPrimitive("circle"),
                        "k" to JsonPrimitive(e.x),
                        "m" to JsonPrimitive(e.y),
                        "b" to JsonPrimitive(e.radius)))
                }
                is RigidPolygon -> {
                    // points() must return an ArrayList, or the cast throws ClassCastException.
                    @Suppress("UNCHECKED_CAST")
                    val j2 = (c.delegate as Json).encodeToJsonElement(Polygon.Companion.serializer(),
                        Polygon(e.vertices() as ArrayList<Point2>, e.angle)).jsonObject
                    return JsonObject(j2.toMutableMap().apply { put("type", JsonPrimitive("polygon")) })
                }
                is CompositeShape -> {
                    val l = e.parts_.map { shapeToJson(c, it) }
                    return JsonObject(mapOf("type" to JsonPrimitive("combined"),
                        "shapes" to JsonArray(l)))
                }
                else -> {
                    throw UnsupportedOperationException()
                }
            }
        }
    }
}
