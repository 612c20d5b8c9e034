package solver

import app.profile.ProfileInstallCallback
import geom.CartesianVector
import geom.Point2
import geom.Vector
import geom.Vectors
import physics.Body
import physics.BodyJoint
import physics.Bounded
import physics.ContactPoint
import physics.GravityForce
import physics.ItemPair
import physics.JointConstraint
import physics.JointForce
import physics.ObjectContainer
import physics.Particle
import physics.SegmentBase
import physics.ThreadSegment
import physics.Vector3Offset
import buffers.DoubleMap
import world.AxisLimit
import world.StepContext
import world.WorldHolder
import java.util.WeakHashMap

/**
 * The step's sequential-impulse solver over the model's force representation: a contact's unknown
 * is its segment's normalForce, a joint's its scalar force along the joint line (signedValue) or,
 * in auto-vector mode, its free force vector (vectorForce). A body's acceleration (Particle.offset)
 * is the sum of its forces over its mass (ProfileInstallCallback.updateProfileWeight); each
 * correction is the force change that makes the predicted velocity at the end of the step agree
 * with the constraint.
 */
object Solver {
    /** World lengths are in units of 1e-4 m (JointConstraint.setup, Body.computeForce, NoValue). */
    const val UNITS_PER_METRE = 10000.0

    /** Share of a joint's position error corrected per step. */
    private const val POSITION_CORRECTION = 0.2

    /** The joint's drive state the step switches on: [age] counts its switches to auto-vector mode. */
    class JointDrive(@JvmField val joint: ItemPair) {
        @JvmField
        var age = 0

        /** The free force vector of its auto-vector mode (zero while it has none). */
        val force: CartesianVector get() = joint.vectorForce?.force ?: Vectors.ZERO
    }

    /** The unit direction of the joint line taken when the joint last switched to auto-vector
     * mode; Vectors.ZERO right after the switch, until its first vector is set. */
    class JointPose {
        @JvmField
        var direction: Vector = Vectors.ZERO
    }

    /** What the step keeps of a contact between steps: [last] is its scaled normal force of the
     * last step, [total] the energy its collisions absorbed since the last reset. */
    class ContactRecord {
        @JvmField
        var last = 0.0

        @JvmField
        var total = 0.0

        fun reset(value: Double) {
            total = value
        }
    }

    private val drives = WeakHashMap<ItemPair, JointDrive>()
    private val poses = WeakHashMap<ItemPair, JointPose>()
    private val records = WeakHashMap<SegmentBase, ContactRecord>()

    /** The force a lineless joint's drive turns toward when its computed change is applied. */
    private val pendingTurns = WeakHashMap<ItemPair, CartesianVector>()

    /** The time step of the island being stepped (set when its bodies are integrated). */
    private var stepDt = 0.001

    @JvmStatic
    fun driveOf(joint: ItemPair): JointDrive = drives.getOrPut(joint) { JointDrive(joint) }

    @JvmStatic
    fun poseOf(joint: ItemPair): JointPose = poses.getOrPut(joint) { JointPose() }

    @JvmStatic
    fun recordOf(segment: SegmentBase): ContactRecord = records.getOrPut(segment) { ContactRecord() }

    /** The scale the contact and joint rows are set up with (StepContext.impulseScale). */
    @JvmStatic
    fun rowScale(): Double = if (WorldHolder.state.timeScale > 0.0) WorldHolder.state.timeScale else 1.0

    /** The end of [joint] on [body], or null. */
    @JvmStatic
    fun endOn(joint: ItemPair, body: Particle): Body? = when {
        joint.first.shape == body -> joint.first
        joint.second?.shape == body -> joint.second
        else -> null
    }

    /**
     * Brings [body]'s rows up to date for its pose and velocities at the start of its island's
     * step (or after its velocities changed): the snapshot of each of its joint ends (BodyJoint,
     * through which its joints' forces reach it) and the rows of its contacts.
     */
    @JvmStatic
    fun integrate(body: Particle, dt: Double) {
        stepDt = dt
        val scale = rowScale()
        for (joint in body.pairs) {
            val end = endOn(joint, body) ?: continue
            end.joint = BodyJoint(end, joint, scale, end.joint?.link)
            // The force vector the joint carries on its first end, in either mode.
            val force = forceVector(joint)
            val vectorForce = joint.vectorForce
            if (vectorForce == null) {
                joint.vectorForce = JointForce(force, joint.first.position, joint)
            } else {
                vectorForce.force = force
            }
        }
        for (strand in body.ordered) {
            for (segment in strand.segments) {
                segment.propagate(scale)
            }
        }
    }

    /**
     * Moves the island's bodies by their new velocities over [dt] (after friction has set them),
     * turning their joint ends with them.
     */
    @JvmStatic
    fun advance(bodies: List<Particle>, dt: Double) {
        for (body in bodies) {
            if (body.isFixed) {
                continue
            }
            val turn = body.angularVelocity * dt
            body.shape.moveBy(body.velocity.x * dt * UNITS_PER_METRE, body.velocity.y * dt * UNITS_PER_METRE)
            if (turn != 0.0) {
                body.shape.rotate(turn)
                for (joint in body.pairs) {
                    // Shapes turn clockwise for a positive turn; an end's angle counts anticlockwise.
                    endOn(joint, body)?.let { it.angle -= turn }
                }
            }
            body.dirty = true
        }
    }

    // --- contacts ---

    private fun rowSpeed(row: JointConstraint): Double = row.velocityTerm + row.linearTerm

    /** How fast the row's closing speed changes under the acceleration [acceleration] of its body. */
    private fun rowAcceleration(row: JointConstraint, acceleration: Vector3Offset): Double =
        (-(acceleration.offsetX * row.cos + acceleration.offsetY * row.sin) +
            row.radius * acceleration.mass * row.cosineFactor) / rowScale()

    /**
     * The rate at which the closing speed of a contact changes under the current accelerations of
     * its two bodies ([first] row on the first body, [second] on the other).
     */
    @JvmStatic
    fun relativeVelocity(
        first: JointConstraint,
        second: JointConstraint,
        body: Particle,
        firstAcceleration: Vector3Offset,
        secondAcceleration: Vector3Offset
    ): Double {
        // The rows belong to the two ends; the stepped body is one of them.
        require(first.owner == body || second.owner == body || first.owner == second.owner)
        return rowAcceleration(first, firstAcceleration) + rowAcceleration(second, secondAcceleration)
    }

    /** Closing speed at the end of the step per unit of normal force added to the segment. */
    private fun contactCompliance(segment: SegmentBase, context: StepContext): Double =
        context.cache.getOrPut(segment) {
            val first = segment.dynamics.items
            val second = segment.dynamics.value
            context.dt / context.impulseScale *
                (first.inverseMass + first.crossTerm + second.inverseMass + second.crossTerm)
        }

    /**
     * The normal force change of the contact at [point] that stops its closing at the end of the
     * step, given the rate [closingAcceleration] from relativeVelocity. A contact only pushes, and
     * while its bodies overlap it pushes with at least the segment's depth force.
     */
    @JvmStatic
    fun pointImpulse(point: ContactPoint, closingAcceleration: Double, context: StepContext): Double {
        val segment = point.body
        val compliance = contactCompliance(segment, context)
        if (!(compliance > 0.0)) {
            return 0.0
        }
        val closing = rowSpeed(segment.dynamics.items) + rowSpeed(segment.dynamics.value) +
            closingAcceleration * context.dt
        var change = closing / compliance
        val floor = (segment as? ThreadSegment)?.force ?: 0.0
        if (segment.normalForce + change < floor) {
            change = floor - segment.normalForce
        }
        return change
    }

    /** Adds [change] to the normal force of the contact at [point] and to its bodies' accelerations. */
    @JvmStatic
    fun applyPointImpulse(point: ContactPoint, change: Double) {
        val segment = point.body
        segment.addNormalForce(Math.max(segment.normalForce + change, 0.0), true)
    }

    /**
     * The friction rows of a contact: its front child (the tangent at the contact point) takes up
     * to frictionInTouchCoef times the contact's normal force against sliding, its rear child (the
     * tangent through a rolling circle's centre) up to frictionRollResistCoef times it against
     * rolling; each is set to the force that stops its motion at the end of the step, within those
     * bounds.
     */
    private fun rub(segment: ThreadSegment, context: StepContext) {
        val normal = segment.normalForce
        rub(segment.frontChild, world.PhysParam.frictionInTouchCoef.value * normal, context)
        segment.rearChild?.let { rub(it, world.PhysParam.frictionRollResistCoef.value * normal, context) }
    }

    private fun rub(row: SegmentBase, limit: Double, context: StepContext) {
        val compliance = contactCompliance(row, context)
        if (!(compliance > 0.0)) {
            return
        }
        val first = row.dynamics.items
        val second = row.dynamics.value
        val sliding = rowSpeed(first) + rowSpeed(second) +
            (rowAcceleration(first, first.owner.offset) + rowAcceleration(second, second.owner.offset)) * context.dt
        row.addNormalForce(Math.max(-limit, Math.min(limit, row.normalForce + sliding / compliance)), true)
    }

    // --- joints ---

    private fun isSpring(joint: ItemPair) = joint.params.springCoef != null

    /** A joint with a free length (a thread): it pulls but never pushes. */
    private fun isSlack(joint: ItemPair) =
        !isSpring(joint) && joint.params.glue == null && !joint.params.isFixedDistance && joint.params.distance > 0.0

    private fun anchorOf(end: Body?, joint: ItemPair): Point2 = end?.position ?: joint.point

    /**
     * The unit direction of the joint's scalar force on its first end (a positive force pulls the
     * first end this way): toward the other anchor (or the fixed point) while they are apart; for
     * a joint whose anchors coincide (a nail, a glue point), the direction its force vector had
     * when it left auto-vector mode (its pose), else the line it was made with, else straight up
     * (against the weight, Particle.updateGravity's gravity points down).
     */
    @JvmStatic
    fun lineDirection(joint: ItemPair): CartesianVector {
        val from = anchorOf(joint.first, joint)
        val to = anchorOf(joint.second, joint)
        val apart = Math.hypot(to.x - from.x, to.y - from.y)
        if (apart > 1.0) {
            return CartesianVector((to.x - from.x) / apart, (to.y - from.y) / apart)
        }
        for (direction in listOf(poseOf(joint).direction, joint.line.direction)) {
            val length = Math.hypot(direction.x, direction.y)
            if (length > 0.0) {
                return CartesianVector(direction.x / length, direction.y / length)
            }
        }
        return CartesianVector(0.0, 1.0)
    }

    /** True when the joint's anchors lie together (a nail, a glue point): it has no line of its own. */
    private fun isLineless(joint: ItemPair): Boolean {
        val from = anchorOf(joint.first, joint)
        val to = anchorOf(joint.second, joint)
        return Math.hypot(to.x - from.x, to.y - from.y) <= 1.0
    }

    /**
     * Points the scalar drive of a joint without a line along [force] (its pose follows the force
     * it must carry) and returns the force's size.
     */
    private fun turnDrive(joint: ItemPair, force: CartesianVector): Double {
        val size = Math.hypot(force.x, force.y)
        if (size > 0.0) {
            poseOf(joint).direction = CartesianVector(force.x / size, force.y / size)
        }
        return size
    }

    /** Velocity of the anchor [end] at the end of the step (zero for a fixed point). */
    private fun anchorVelocity(end: Body?, dt: Double): CartesianVector {
        val body = end?.shape ?: return Vectors.ZERO
        if (body.isFixed) {
            return Vectors.ZERO
        }
        val position = end.position
        val rx = (position.x - body.shape.x) / UNITS_PER_METRE
        val ry = (position.y - body.shape.y) / UNITS_PER_METRE
        // The model turns clockwise for a positive angular velocity (JointConstraint.setup,
        // Body.computeForce, Rectangle.rotate), so the anchor moves by -spin x r.
        val spin = body.angularVelocity + body.offset.mass * dt
        return CartesianVector(
            body.velocity.x + body.offset.offsetX * dt + spin * ry,
            body.velocity.y + body.offset.offsetY * dt - spin * rx
        )
    }

    /**
     * How the anchor [end]'s velocity answers a force on it, per second: the matrix
     * (xx, xy, yy) of 1/m plus the turn about the centre (r x F over the inertia).
     */
    private fun anchorCompliance(end: Body?): DoubleArray {
        val body = end?.shape
        if (body == null || body.isFixed) {
            return DoubleArray(3)
        }
        val position = end.position
        val rx = (position.x - body.shape.x) / UNITS_PER_METRE
        val ry = (position.y - body.shape.y) / UNITS_PER_METRE
        return doubleArrayOf(
            body.inverseMass + ry * ry * body.inverseInertia,
            -rx * ry * body.inverseInertia,
            body.inverseMass + rx * rx * body.inverseInertia
        )
    }

    private fun inverseMassOf(end: Body?): Double = end?.shape?.let { if (it.isFixed) 0.0 else it.inverseMass } ?: 0.0

    /** The effective mass of the joint: one over the sum of its bodies' inverse masses. */
    @JvmStatic
    fun jointMass(joint: ItemPair): Double = 1.0 / (inverseMassOf(joint.first) + inverseMassOf(joint.second))

    /** The elastic force of a spring: its stretch beyond the length it was made with. */
    private fun springForce(joint: ItemPair): Double {
        val direction = lineDirection(joint)
        val first = anchorOf(joint.first, joint)
        val second = anchorOf(joint.second, joint)
        val length = (second.x - first.x) * direction.x + (second.y - first.y) * direction.y
        val stretch = (length - joint.line.length) / UNITS_PER_METRE
        val mass = jointMass(joint)
        // stretch is measured along the current direction, so a spring that turned keeps its length.
        return (joint.params.springCoef ?: world.PhysParam.jointSpringCoef.value) * stretch * (if (mass.isFinite()) mass else 0.0)
    }

    /**
     * The scalar force [value] as the joint can carry it: a spring carries its elastic force when
     * the step starts ([fresh]), a thread only pulls.
     */
    @JvmStatic
    fun clampAxis(joint: ItemPair, value: Double, fresh: Boolean): Double {
        if (isSpring(joint)) {
            return if (fresh) springForce(joint) else value
        }
        if (isSlack(joint) && value < 0.0) {
            return 0.0
        }
        return value
    }

    /** The force vector [vector] as the joint can carry it on its first end: a thread only pulls. */
    @JvmStatic
    fun projectVector(joint: ItemPair, vector: Vector): CartesianVector {
        if (isSlack(joint)) {
            val direction = lineDirection(joint)
            val along = vector.x * direction.x + vector.y * direction.y
            if (along < 0.0) {
                return CartesianVector(vector.x - along * direction.x, vector.y - along * direction.y)
            }
        }
        return CartesianVector(vector.x, vector.y)
    }

    /** The force the joint carries as a vector on its first end (scalar force along its line, or its vector). */
    @JvmStatic
    fun forceVector(joint: ItemPair): CartesianVector {
        if (joint.autoVector) {
            return joint.vectorForce?.force ?: Vectors.ZERO
        }
        val direction = lineDirection(joint)
        return CartesianVector(direction.x * joint.signedValue, direction.y * joint.signedValue)
    }

    /**
     * Hands the change of the force the joint carries on its first end since [before] to its
     * bodies' accelerations through their ends (the second end takes it reversed).
     */
    private fun push(joint: ItemPair, before: CartesianVector) {
        val after = forceVector(joint)
        val change = CartesianVector(after.x - before.x, after.y - before.y)
        joint.first.applyImpulse(change, 1.0)
        joint.second?.applyImpulse(change, -1.0)
    }

    /**
     * Adds [change] to the joint's scalar force and to its bodies' accelerations: along the rows
     * its ends aim at each other (JointConstraint) while its anchors lie apart.
     */
    @JvmStatic
    fun applyJointImpulse(joint: ItemPair, change: Double) {
        val before = forceVector(joint)
        pendingTurns.remove(joint)?.let { turnDrive(joint, it) }
        joint.signedValue += change
        // The vector force follows the scalar one, so a switch to auto-vector mode starts from it.
        joint.vectorForce?.force = forceVector(joint)
        if (joint.autoVector || isLineless(joint)) {
            push(joint, before)
        } else {
            joint.first.joint?.link?.applyImpulse(change)
            joint.second?.joint?.link?.applyImpulse(change)
        }
    }

    /**
     * Takes each joint out of the world whose force has passed its limits (its JointBreakParams:
     * the force's size past breakForce, or its pull along the joint's line past pullOutForce), as
     * cutting a joint does (SnapHandler.removeJoint).
     */
    @JvmStatic
    fun breakJoints(world: ObjectContainer) {
        var broken = false
        for (body in world.objects.filterIsInstance<Particle>()) {
            for (joint in body.pairs.toList()) {
                val limits = joint.params.breakParams ?: continue
                val force = forceVector(joint)
                val line = lineDirection(joint)
                if (Math.hypot(force.x, force.y) > limits.breakForce || force.x * line.x + force.y * line.y > limits.pullOutForce) {
                    joint.items.forEach { it.pairs.remove(joint) }
                    broken = true
                }
            }
        }
        if (broken) {
            world.refreshGroups()
        }
    }

    /** Sets the joint's free force vector (auto-vector mode). */
    @JvmStatic
    fun setAxisVector(joint: ItemPair, vector: CartesianVector) {
        val pose = poseOf(joint)
        if (pose.direction === Vectors.ZERO) {
            // First vector since the switch to auto-vector mode.
            driveOf(joint).age++
        }
        // The pose follows the force's direction, so a switch back to the scalar drive keeps it.
        val length = Math.hypot(vector.x, vector.y)
        pose.direction = if (length > 0.0) CartesianVector(vector.x / length, vector.y / length) else lineDirection(joint)
        val force = joint.vectorForce
        if (force == null) {
            joint.vectorForce = JointForce(vector, joint.first.position, joint)
        } else {
            force.force = vector
        }
    }

    /** Adds [change] to the force the joint carries on its first end, and to its bodies' accelerations. */
    @JvmStatic
    fun applyVector(joint: ItemPair, change: CartesianVector) {
        val before = forceVector(joint)
        if (joint.autoVector) {
            setAxisVector(joint, joint.vectorForce?.force?.plus(change) ?: change)
        } else if (isLineless(joint)) {
            joint.signedValue = turnDrive(joint, forceVector(joint).plus(change))
            joint.vectorForce?.force = forceVector(joint)
        } else {
            val direction = lineDirection(joint)
            joint.signedValue += change.x * direction.x + change.y * direction.y
            joint.vectorForce?.force = forceVector(joint)
        }
        push(joint, before)
    }

    /**
     * The change of the force on the joint's first end that brings its anchor to rest against the
     * other anchor (or its fixed point) at the end of the step, and corrects a share of their
     * separation.
     */
    @JvmStatic
    fun pinError(joint: ItemPair, context: StepContext): CartesianVector = pinError(joint, context.dt)

    private fun pinError(joint: ItemPair, dt: Double): CartesianVector {
        val mass = jointMass(joint)
        if (!mass.isFinite()) {
            return Vectors.ZERO
        }
        val first = anchorVelocity(joint.first, dt)
        val second = anchorVelocity(joint.second, dt)
        val from = anchorOf(joint.first, joint)
        val to = anchorOf(joint.second, joint)
        // The anchors keep the offset they were joined at (the joint line).
        val gapX = (to.x - from.x - joint.line.direction.x) / UNITS_PER_METRE
        val gapY = (to.y - from.y - joint.line.direction.y) / UNITS_PER_METRE
        // The first end is pushed along the force, the second against it.
        val wantX = (POSITION_CORRECTION * gapX / dt - (first.x - second.x)) / dt
        val wantY = (POSITION_CORRECTION * gapY / dt - (first.y - second.y)) / dt
        // Solve (K1 + K2) F = want, with the anchors' compliances.
        val k1 = anchorCompliance(joint.first)
        val k2 = anchorCompliance(joint.second)
        val xx = k1[0] + k2[0]
        val xy = k1[1] + k2[1]
        val yy = k1[2] + k2[2]
        val determinant = xx * yy - xy * xy
        if (!(determinant > 0.0)) {
            return Vectors.ZERO
        }
        return CartesianVector((yy * wantX - xy * wantY) / determinant, (xx * wantY - xy * wantX) / determinant)
    }

    /** The change of the joint's scalar force that keeps its length (its line) at the end of the step. */
    @JvmStatic
    fun jointImpulse(joint: ItemPair, dt: Double): Double {
        val mass = jointMass(joint)
        if (!mass.isFinite()) {
            return 0.0
        }
        if (isLineless(joint)) {
            // Without a line the drive turns toward the force that holds the anchors together.
            val held = forceVector(joint)
            val target = held.plus(pinError(joint, dt))
            pendingTurns[joint] = target
            return Math.hypot(target.x, target.y) - joint.signedValue
        }
        val direction = lineDirection(joint)
        val first = anchorVelocity(joint.first, dt)
        val second = anchorVelocity(joint.second, dt)
        val separating = (second.x - first.x) * direction.x + (second.y - first.y) * direction.y
        val from = anchorOf(joint.first, joint)
        val to = anchorOf(joint.second, joint)
        val length = (to.x - from.x) * direction.x + (to.y - from.y) * direction.y
        val stretch = (length - joint.line.length) / UNITS_PER_METRE
        // A positive force pulls the ends together: it lowers the separating speed by dt times the
        // anchors' compliance along the line per unit.
        val k1 = anchorCompliance(joint.first)
        val k2 = anchorCompliance(joint.second)
        val compliance = (k1[0] + k2[0]) * direction.x * direction.x + 2 * (k1[1] + k2[1]) * direction.x * direction.y +
            (k1[2] + k2[2]) * direction.y * direction.y
        if (!(compliance > 0.0)) {
            return 0.0
        }
        return (separating + POSITION_CORRECTION * stretch / dt) / dt / compliance
    }

    /**
     * The scalar force changes the joints of [body] need now (keyed by their AxisLimit), leaving
     * out springs, auto-vector joints, pinned joints (the step holds those by their PinAxis) and
     * joints to [except].
     */
    @JvmStatic
    fun axisImpulses(body: Particle, except: Particle?): DoubleMap {
        val result = DoubleMap(body.pairs.size)
        for (joint in body.pairs) {
            if (joint.autoVector || isSpring(joint) || joint.isFixed() || (except != null && joint.items.contains(except))) {
                continue
            }
            result.put(AxisLimit(joint), jointImpulse(joint, stepDt))
        }
        return result
    }

    /**
     * Brings the body's acceleration in line with its forces; a [factor] below 1 first takes its
     * contacts' normal forces back toward their values of the last step by that share; its contacts'
     * friction rows then take the friction those normal forces allow.
     */
    @JvmStatic
    fun relax(body: Particle, context: StepContext, factor: Double) {
        if (factor < 1.0) {
            for (strand in body.ordered) {
                for (segment in strand.segments) {
                    val last = recordOf(segment).last / context.impulseScale
                    segment.addNormalForce(Math.max(last + factor * (segment.normalForce - last), 0.0), false)
                }
            }
        }
        for (strand in body.ordered) {
            strand.segments.forEach { rub(it, context) }
        }
        ProfileInstallCallback.updateProfileWeight(body, 1)
    }

    /** The forces on [body] other than its weight and buoyancy: its contacts' and joints'. */
    @JvmStatic
    fun axesOf(body: Particle): List<Bounded> = body.getForces().filter { it !is GravityForce && it !is physics.BuoyancyForce }

    /** A soft body pressed by a contact (its deformation follows its contacts, K_2.k0). */
    @JvmStatic
    fun isOverloaded(body: Particle): Boolean =
        body.hasSoftDeform() && body.ordered.any { strand -> strand.segments.any { it.normalForce > 0.0 } }
}
