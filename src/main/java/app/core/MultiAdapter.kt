/*
 * Converts a JSON scene into a `LevelData` of bodies, world settings and forces, and converts a
 * `LevelData` back into JSON. `parseScene` decodes the `Scene` and creates each body through a
 * `NodeFactory`. It records which created body belongs to each scene object id, then uses that
 * record to fill groups, connect joints and rewrite force keys. `toJson` runs the other way,
 * rebuilding scene objects, joint objects, force objects and groups from the bodies. The
 * `delegate` is cast on each call, to a kotlinx `Json` for encoding and decoding or to a `LogSink`
 * for logging. The private extensions at the end give readable names to the model members that
 * both directions read.
 */
package app.core

import com.solderio.PhysplayUserInfo

import geom.CartesianVector
import geom.Circle
import geom.CompositeShape
import geom.Point2
import geom.Rectangle
import geom.RigidPolygon
import geom.Line
import geom.Shape
import geom.Vector

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.Json as JsonCodec
import kotlinx.serialization.json.Json as JsonCodecBase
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
import physics.Particle as Body

import app.scene.NodeFactory
import app.util2.CoreUtils

/**
 * Holds one untyped delegate and casts it on every use, so each method fails at the cast when the
 * delegate is null or of the wrong type for that call: a `Json` for parsing and encoding, a
 * `LogSink` for `logError` and `warn`.
 */
class MultiAdapter {

    /**
     * Exposed to Java as a plain mutable field; it may be swapped between calls, and each call
     * uses whatever delegate is set at that moment.
     */
    @JvmField
    var delegate: Any? = null

    /**
     * Leaves the delegate null, so it must be assigned before any parse, encode or log call.
     */
    constructor() {
        delegate = null
    }

    constructor(delegate: Any?) {
        this.delegate = delegate
    }
    
    // Miscellaneous

    fun parseScene(sceneJson: JsonElement, nodeFactory: NodeFactory): LevelData {

        // Maps each scene object id to the `bodyId` of the body created for it. Group filling,
        // joint connection and force key rewriting all read it, so they must run after every body
        // has been created.
        val fixturesMap = mutableMapOf<Long, Long>()
        val codec = delegate as JsonCodec
        val scene: Scene = codec.decode(Scene.serializer(), sceneJson)
        // One binding per group, each starting with an empty member list; members are added only
        // once all bodies exist.
        val s: List<ShapeBinding> = scene.groups.map {
            ShapeBinding(it, FixtureData(it.name, mutableListOf<Solid>(), it.style))
        }
        // The index is ignored, so this behaves like `map`: `b` keeps the order of
        // `scene.objects`, one body per object.
        val b: List<Solid> = scene.objects.mapIndexed { _, desc ->
            val sh: Shape = parseShape(desc.properties)
            val point = CartesianVector(desc.position.x, desc.position.y)
            // Only the first group that lists this object becomes the fixture passed to
            // `createBody`, although the group loop below adds the body to every group that lists
            // it.
            val fix = s.firstOrNull { el: ShapeBinding -> el.group.objectIds.contains(desc.id) }
            // The material is looked up by name, first among the material types, then among the
            // ball type specs. An unknown name, for example "steel", gets a new `FontSpec("steel",
            // …)` carrying pine wood's density, elasticity modulus, restitution and damping.
            val material: FontSpec = MaterialTypes.allMaterials.toList().firstOrNull { it.name == desc.name } ?:
            BallType.VALUES.toList().firstOrNull { it.spec.name == desc.name }?.spec ?:
            FontSpec(desc.name,
                MaterialTypes.pineWood.density, MaterialTypes.pineWood.elasticityModulus,
                MaterialTypes.pineWood.restitution, MaterialTypes.pineWood.damping)

            // Without an explicit mode only non-circular shapes keep their angle
            val orientation: CoreUtils = when (val kind = desc.sizeMode) {
                is ByWidth -> Rotation(kind.value)
                is Sphere -> NoValue.INSTANCE
                // For a rectangle with no size mode, this gives `Rotation(desc.angle)`, and
                // `angle` asserts that `radius` is present. For a circle, `NoValue` is used and
                // the angle is never read.
                null -> if (sh !is Circle) Rotation(desc.angle) else NoValue.INSTANCE
            }
            // A missing `enabled` flag counts as enabled.
            nodeFactory.createBody(sh, point, desc.isStatic, orientation, desc.mass, material,
                desc.kind, fix?.fixture, desc.locked, desc.enabled ?: true).apply {
                // Recorded inside `apply` so that the mapping exists as soon as the body is made.
                fixturesMap[desc.id] = this.bodyId
                // User info is decoded with the default `Json` instance, not the delegate codec,
                // so the delegate's settings do not apply to it.
                this.userInfo = desc.userInfo?.let { JsonCodecBase.shared.decode(PhysplayUserInfo.serializer(), it) }
                // Velocity is set only when a horizontal value is stored, and the vertical value
                // must then be present as well.
                desc.velocityX?.let { vx -> this.velocity = CartesianVector(vx, desc.velocityY!!) }
            }
        }
        // Each joint becomes a pair of its `"1Dxp"` value and the joint; the pair's first value is
        // part of the dedupe key below.
        val joins = scene.joints.map { jc ->
            val obj = JsonHelper.asObject(jc)
            // The value must be an integer string; anything else throws `NumberFormatException`
            // and aborts the whole parse.
            val at: Int = JsonHelper.asPrimitive(obj["1Dxp"]).content.toInt()
            val type = JsonHelper.asPrimitive(obj["type"]).content
            when {
                // If `"37Dxp"` is present, the ends are separate sub-objects and only the
                // parameters sit under `"params"`; otherwise the whole joint is decoded from
                // `"params"`. An unknown type throws with the type as its message.
                obj.containsKey("37Dxp") -> when (type) {
                    "couple" -> {
                        // A couple joint needs both end objects, `"37Dxp"` and `"38Dxp"`, plus
                        // `"params"`; a missing key fails in `asObject`.
                        val first: JointInfo = codec.decode(JointInfo.serializer(),
                            JsonHelper.asObject(obj["37Dxp"]))
                        val second: JointInfo = codec.decode(JointInfo.serializer(),
                            JsonHelper.asObject(obj["38Dxp"]))
                        val jp: JointParams = codec.decode(JointParams.serializer(),
                            JsonHelper.asObject(obj["params"]))
                        at to CoupleJoint(first, second, jp)
                    }
                    "fixed" -> {
                        // A fixed joint has one end, plus `"q"` and `"z"` numbers that become its
                        // point.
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
                // In this layout the end ids, point and parameters all come from the serializer
                // reading the `"params"` object.
                type == "couple" ->
                    at to codec.decode(CoupleJoint.serializer(), JsonHelper.asObject(obj["params"]))
                type == "fixed" ->
                    at to codec.decode(FixedJoint.serializer(), JsonHelper.asObject(obj["params"]))
                else -> throw IllegalStateException(type)
            }
        }
        // Adds each listed object's body to its group. An id with no created body finds nothing,
        // and so adds nothing.
        for (entry in s) {
            for (e in entry.group.objectIds) {
                // Linear search through all bodies for each listed id; it matches on `getId()`
                // against the recorded `bodyId`.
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

        // Connects each remaining joint by looking up its end bodies through `fixturesMap`. A
        // lookup that fails passes null to `NodeFactory`.
        for (o in full) {
            when (val js = o.second) {
                is CoupleJoint -> {
                    val fst = b.find { fixturesMap[js.first.id] == it.getId() }
                    val sec = b.find { fixturesMap[js.second.id] == it.getId() }
                    // Each end's two stored values are passed in the same order to
                    // `connectCouple`, after the body they belong to.
                    val jp = js.first.x
                    val jp2 = js.first.y
                    val jpp = js.second.x
                    val jpp2 = js.second.y
                    // When a joint has no explicit parameters, they are built from the joint's own
                    // frequency, damping ratio, length and collide fields.
                    val gear = js.params ?: JointParams(js.frequency, js.dampingRatio, js.length, js.collideConnected)
                    NodeFactory.connectCouple(fst, jp, jp2, sec, jpp, jpp2, gear)
                }
                is FixedJoint -> {
                    val fix = b.find { fixturesMap[js.anchor.id] == it.getId() }
                    val fta = js.anchor.x
                    val fta2 = js.anchor.y
                    val q = Point2(js.pointX, js.pointY)
                    // The fixed joint's default parameters have no length, and its collide field
                    // is passed as `springCoef`.
                    val gear = js.params ?: JointParams(js.frequency, js.dampingRatio, springCoef = js.collideConnected)

                    NodeFactory.connectFixed(fix, fta, fta2, q, gear)
                }
            }
        }
        // A force object with `"forceVal"` becomes a `CollisionRestitution`, where `"restit"` is
        // optional. Any other object must have `"q"` and `"z"` and becomes a `ShapeHolder` at that
        // point. A scene with no forces gives an empty map.
        val pre = scene.forces?.mapValues {
            val dict = JsonHelper.asObject(it.value)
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
            // Rewrites keys of the form prefix, id, `&`, id, rest. Example: with ids 3→10 and
            // 7→11, `"ab3&7x"` becomes `"ab10&11x"`. Keys that do not match are kept. If either id
            // has no body, the thrown exception carries the key and ends `runCatching`, which
            // drops every force.
            pre.mapKeys { e ->
                val et: String = e.key
                // The prefix may be empty, so `"3&7"` matches too; its first group is then the
                // empty string.
                val mt: MatchResult? = Regex("^([a-z]*)(\\d+)&(\\d+)(.*)$").find(et, 0)
                val sec = if (mt != null) {
                    val sm = mt.groupValues
                    try {
                        val idA = sm[2].toLong()
                        val bodyIdA = fixturesMap[idA]!!
                        val idB = sm[3].toLong()
                        val bodyIdB = fixturesMap[idB]!!
                        "${sm[1]}$bodyIdA&$bodyIdB${sm[4]}"
                    } catch (ex: Exception) {
                        throw RuntimeException("id $et : ${ex.message}", ex)
                    }
                } else null
                // If two keys rewrite to the same key, `mapKeys` keeps the later entry.
                sec ?: et
            }.mapKeys {
                // Searches anywhere in the key for `"fap"` or `"gr"` followed by digits. The new
                // key is built from the match alone, so `"xgr4y"` with 4→20 becomes `"gr20"`.
                val name = it.key
                val mt: MatchResult? = Regex("(fap|gr)(\\d+)").find(name, 0)
                // Keys already rewritten by the first pass hold body ids and are kept as they are.
                if (mt != null && Regex("^([a-z]*)(\\d+)&(\\d+)(.*)$").find(name, 0) == null) {
                    val sm = mt.groupValues
                    val bodyIdA = fixturesMap[sm[2].toLong()]
                    "${sm[1]}$bodyIdA"
                } else name
            }
        }
        // Logs through `LoggerHolder`, not through this adapter's delegate, using the message that
        // names the failing key.
        bits.exceptionOrNull()?.let { LoggerHolder.logger.logError(it.message, it) }
        // After a rewrite failure the level still loads with its bodies and world, but with no
        // forces.
        val ii = bits.getOrDefault(emptyMap())
        // A scene without a world header gets the default view.
        val ff = scene.world ?: WorldView.defaultView
        return LevelData(b, ff, ii)
    }

    /**
     * Chooses the shape by its `"type"` string. A missing type fails in `asPrimitive`, and an
     * unlisted one reaches the throw at the end. `shapeToJson` writes the same keys, so its output
     * parses back here.
     */
    fun parseShape(c: JsonObject): Shape {
        when (JsonHelper.asPrimitive(c["type"]).content) {
            "circle" -> {
                // `shapeToJson` stores `x`, `y` and `radius` under `k`, `m` and `b`, in this
                // order.
                val d1 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["k"]))
                val d2 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["m"]))
                val d3 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["b"]))
                return Circle(d1, d2, d3)
            }
            "combined" -> {
                // The children are parsed recursively in array order. A `"shapes"` value that is
                // not an array throws `IllegalArgumentException` through `typeError`.
                val b = c["shapes"]
                val arr = b as? JsonArray ?: JsonHelper.typeError("JsonArray", b)
                val list = arr.map { parseShape(JsonHelper.asObject(it)) }
                return CompositeShape(list.toList())
            }
            "polygon" -> {
                // The whole object, including the `"type"` key, goes to the delegate codec.
                val polygon = (delegate as JsonCodec).decode(Polygon.serializer(), c)
                return RigidPolygon(polygon.points, polygon.angle)
            }
            "rect" -> {
                // If `"14Dxp"` is present, all twelve keys in this branch are required. The first
                // eight are the x and y of the start points of the four edges, in the order
                // `shapeToJson` writes them.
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
                    // Rotation, thickness and offsets are set after construction because this
                    // `Rectangle` constructor does not take them.
                    rect.rotation = d9
                    rect.thickness = d10
                    rect.offsetY = d12
                    rect.offsetX = d11
                    return rect
                }
                // Without corner data, the five values `k`, `m`, `r`, `v` and `o` are read;
                // `shapeToJson` writes these as centre x and y, width, height and angle.
                val d1 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["k"]))
                val d2 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["m"]))
                val d3 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["r"]))
                val d4 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["v"]))
                val d5 = JsonHelper.asDouble(JsonHelper.asPrimitive(c["o"]))
                return Rectangle(d1, d2, d3, d4, d5)
            }
        }
        // Reached for any type string not handled above.
        throw UnsupportedOperationException("unknown shape")
    }

    /**
     * A null message is logged as an empty string.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    fun logError(message: String?, throwable: Throwable?) =
        (delegate as LogSink).log(message ?: "", throwable)

    /** logError, as the model's warnings call it. */
    fun warn(message: String?, throwable: Throwable?) = logError(message, throwable)

    /**
     * Every body must be a `Particle` and its rotation spec must be `Rotation` or `NoValue`;
     * anything else throws.
     */
    fun toJson(w: LevelData): JsonElement {
        val codec = delegate as JsonCodec
        val bodies: List<PhysObject> = w.bodies.map { solid ->
            val body = solid as Body
            // `position` reads the body's velocity through the extension below, so `v` and
            // `vx`/`vy` carry the same two numbers.
            val trajectory = body.position.x
            val trajectory2 = body.position.y
            val v = Velocity(trajectory, trajectory2)
            val inertanse = body.angularVelocity
            val s: String = body.material.name
            val rotationSpec = body.rotationSpec
            // Reverses the parse mapping: `Rotation` is stored as `ByWidth` with the same value,
            // and `NoValue` as `Sphere`. A body loaded with no size mode is therefore saved with
            // an explicit one.
            val translation = when (rotationSpec) {
                is Rotation -> ByWidth(rotationSpec.value)
                is NoValue -> Sphere()
                else -> throw NoWhenBranchMatchedException()
            }
            // Passes this adapter because `shapeToJson` needs its codec for polygons.
            val shapeJson = shapeToJson(this, body.shape)
            val bi = body.userInfo
            // Encoded with the delegate codec, although `parseScene` decodes user info with the
            // default `Json`.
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

        // Joints are gathered from the joint lists of all bodies; `toSet` removes entries that are
        // equal under their `equals`.
        val joints = w.bodies.flatMap { (it as Body).joints }.toSet()

        // Each joint object starts with its `"1Dxp"` id and `"type"`, then merges in the encoded
        // joint's fields. On a key clash, the right-hand side of `+` wins.
        val joinsToJSON = joints.map { entry ->
            val second = entry.second
            val jo = when {
                // A joint with a second end is written as a couple joint, and one without as a
                // fixed joint anchored at `entry.point`.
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
        // `"restit"` is written only when it is non-null, matching the optional read in
        // `parseScene`. The point forces are written as `q` and `z`.
        val forcesJson = w.forces.mapValues { element ->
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
        // Bodies are grouped by fixture, in first-seen order. Bodies without a fixture belong to
        // no group, and each group lists its members' `getId()` values.
        val groups = w.bodies.groupBy { it.fixture() }.mapNotNull { (key, value) ->
            if (key != null) ObjGroup(key.name, value.map { it.getId() }, key.style) else null
        }
        return codec.encode(Scene.serializer(), Scene(w.world, bodies, jointsJSON, groups, forcesJson))
    }
    
    // Companion object

    companion object {

        /**
         * Parses the string into a `JsonElement` with the delegate codec, then hands it to
         * `parseScene`; malformed text fails before any body is created.
         */
        @JvmStatic
        fun parseSceneString(c: MultiAdapter, s: String, a: NodeFactory): LevelData =
            c.parseScene((c.delegate as JsonCodec).decodeString(s, JsonElement.serializer()), a)

        /**
         * A static function, so it takes the adapter explicitly; only the polygon case uses the
         * adapter's codec, and composites recurse through it.
         */
        @JvmStatic
        fun shapeToJson(c: MultiAdapter, e: Shape): JsonObject {
            when (e) {
                is Rectangle -> {
                    // Takes the start point of each edge; the indexing below needs at least four
                    // edges.
                    val tm = e.corners().map { it.start() }
                    val js = mapOf("type" to JsonHelper.string("rect"),
                        "k" to JsonHelper.number(e.center().x),
                        "m" to JsonHelper.number(e.center().y),
                        "r" to JsonHelper.number(e.width()),
                        "v" to JsonHelper.number(e.height()),
                        "o" to JsonHelper.number(e.angle())
                    ).toMutableMap().apply {
                        // Puts `"o"` a second time, replacing `angle()` with `rotation`.
                        // `parseShape` reads `"o"` as rotation in the corner form, so the two stay
                        // consistent.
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
                    // `points()` must return an actual `ArrayList`; any other list type fails at
                    // this cast.
                    @Suppress("UNCHECKED_CAST")
                    val j2 = JsonHelper.asObject((c.delegate as JsonCodec).encode(Polygon.serializer(),
                        Polygon(e.points() as ArrayList<Point2>, e.angle)))
                    // `"type"` is added after encoding, and `put` replaces any value the
                    // serializer wrote under that key.
                    return JsonObject(j2.toMutableMap().apply { put("type", JsonHelper.string("polygon")) })
                }
                is CompositeShape -> {
                    val l = e.shapes.map { shapeToJson(c, it) }
                    return JsonObject(mapOf("type" to JsonHelper.string("combined"),
                        "shapes" to JsonArray(l)))
                }
                else -> {
                    // Any shape type not listed above cannot be written.
                    throw UnsupportedOperationException()
                }
            }
        }
    }
}

// The codec's names for the model members and the kotlinx.serialization calls it uses.
private object JsonHelper {
    /**
     * A null element fails on `!!`, and a non-object element makes kotlinx throw
     * `IllegalArgumentException`.
     */
    fun asObject(element: JsonElement?): JsonObject = element!!.jsonObject
    fun asPrimitive(element: JsonElement?): JsonPrimitive = element!!.jsonPrimitive
    /**
     * Content that is not a number throws `NumberFormatException`.
     */
    fun asDouble(primitive: JsonPrimitive): Double = primitive.double
    /**
     * Produces a numeric JSON primitive; `string` below produces a quoted one.
     */
    fun number(value: Number): JsonPrimitive = JsonPrimitive(value)
    // Joint ids are numeric strings; they are written as they are.
    fun number(value: String): JsonPrimitive = JsonPrimitive(value)
    fun string(value: String): JsonPrimitive = JsonPrimitive(value)
    /**
     * Its `Nothing` return type lets it stand on the right of `?:`, as in `parseShape`.
     */
    fun typeError(expected: String, element: JsonElement?): Nothing =
        throw IllegalArgumentException("Element $element is not a $expected")
}
/**
 * Thin wrappers around kotlinx calls; `decodeString` takes the string before the deserializer, the
 * reverse of `decodeFromString`.
 */
private fun <T> JsonCodec.decode(deserializer: DeserializationStrategy<T>, element: JsonElement): T =
    decodeFromJsonElement(deserializer, element)
private fun <T> JsonCodec.encode(serializer: SerializationStrategy<T>, value: T): JsonElement =
    encodeToJsonElement(serializer, value)
private fun <T> JsonCodec.decodeString(string: String, deserializer: DeserializationStrategy<T>): T =
    decodeFromString(deserializer, string)
/**
 * On the `Json.Default` companion, this returns that default instance itself.
 */
private val JsonCodecBase.Default.shared: JsonCodec get() = this

/**
 * These getters are the only link between the names used above and the model's members; parsing
 * and saving both read through them, so changing one getter changes both directions.
 */
private val Scene.groups get() = links
private val Scene.joints get() = config
private val Scene.forces get() = properties
private val Scene.world get() = header
private val ObjGroup.name get() = type
private val ObjGroup.objectIds get() = objsIds
private val ObjGroup.style get() = configOverrides
// Scene object (PhysObject) fields: id 1Dxp, material name 4Dxp, size mode 5Dxp, legacy width r,
// static 7Dxp, user info 9Dxp, soft deform 10Dxp, velocity 11Dxp/12Dxp, locked 13Dxp, enabled.
private val PhysObject.id get() = time
private val PhysObject.materialName get() = name
private val PhysObject.sizeMode get() = material
/**
 * Asserts a stored value, so reading `angle` throws when `radius` is absent.
 */
private val PhysObject.angle get() = radius!!
private val PhysObject.isStatic get() = sleeping
private val PhysObject.kind get() = shape
private val PhysObject.locked get() = flag
private val PhysObject.enabled get() = gravityEnabled
private val PhysObject.userInfo get() = extras
private val PhysObject.velocityX get() = density
private val PhysObject.velocityY get() = friction
private val ByWidth.value get() = width
private val Rotation.value get() = width
private val CoupleJoint.first get() = endA
private val CoupleJoint.second get() = endB
private val CoupleJoint.frequency get() = fixture
private val CoupleJoint.dampingRatio get() = bendingCoef
private val CoupleJoint.length get() = form
private val CoupleJoint.collideConnected get() = ratio
private val FixedJoint.anchor get() = endA
private val FixedJoint.pointX get() = offsetX
private val FixedJoint.pointY get() = offsetY
private val FixedJoint.frequency get() = fixture
private val FixedJoint.dampingRatio get() = bendingCoef
private val FixedJoint.collideConnected get() = ratio
private val JointInfo.id get() = objId
private val JointInfo.x get() = fromCenterLen
private val JointInfo.y get() = fromCenterAngle
private val Polygon.angle get() = offset
private val CollisionRestitution.force get() = weight
private val CollisionRestitution.restit get() = restitution
private val ShapeHolder.point get() = shape
private fun Vector.horizontal() = x
private fun Vector.vertical() = y
// A body (Particle; its `position` record is the velocity it starts with) and a joint end
// (physics.Body: at offset and angle from its body's centre).
private val Body.bodyId get() = id
/**
 * The getter casts `userData`, so a value of another type throws `ClassCastException` on read.
 */
private var Body.userInfo: PhysplayUserInfo?
    get() = userData as PhysplayUserInfo?
    set(value) { userData = value }
/**
 * `toJson` reads `position`, and through this getter it receives the velocity.
 */
private val Body.position get() = velocity
private val Body.rotationSpec get() = type
private val Body.enabled get() = isAnchored
private val Body.isStatic get() = isFixed
private val Body.kind get() = softDeform
private val Body.locked get() = isDynamic
/**
 * In `toJson`, `entry.first.body` and `second.body` resolve through this getter to the end's
 * `shape`.
 */
private val physics.Body.body get() = shape
private val physics.Body.x get() = offset
private val physics.Body.y get() = angle
private fun Solid.fixture() = fixture
private fun Shape.center() = center
private fun Shape.angle() = angle
/**
 * `shapeToJson` reads the start point of each of these edges as a corner.
 */
private fun Rectangle.corners() = edges()
private fun Line.start() = startPoint()
private fun RigidPolygon.points() = vertices()
private val CompositeShape.shapes get() = parts_
