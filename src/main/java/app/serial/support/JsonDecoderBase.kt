// Gives access to the stdlib internals used below (mapCapacity).
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package app.serial.support

import app.profile.ProfileInstallCallback
import app.serial.support.CloseUtils.scaleByUnits
import buffers.ImpulseBuffers
import complex.BodyState
import energy.EnergySolver
import events.RecentBodies
import events.StepEvents
import geom.Circle
import geom.Vector
import geom.Vectors
import physics.ContactPoint
import physics.JointConstraint
import physics.JointParams
import physics.ObjectGroup
import physics.SegmentBase
import physics.SegmentDynamics
import physics.TouchTracker
import solver.Contacts
import solver.Solver
import vibration.VibrationHistory
import world.AxisLimit
import world.Jacobian
import world.LoggerHolder
import world.Medium
import world.PinAxis
import world.StepContext
import world.WorldHolder
import aim.AimHelper
import app.core.MultiAdapter
import physics.event.MotionCounters
import physics.event.MotionStats
// The step's own names for the model classes (notes A 2.3, B 3c).
import geom.CartesianVector as Vec2
import geom.Rectangle as Box
import physics.ObjectContainer as World
import physics.Particle as Body
import physics.ItemPair as Joint
import physics.Strand as ContactPair
import physics.ThreadSegment as ContactConstraint
import physics.event.CollisionEvent as Collision
import physics.event.MotionStats as Solvers
import world.PhysParam as Setting
import kotlin.coroutines.CoroutineContext

open class JsonDecoderBase {

  companion object {
    @JvmField
    var initialized = false

    @JvmField
    var pendingMessage: String? = null

    /**
     * Returns a read-only two-element list in argument order. mergeLists forwards to this under
     * its other name.
     */
    @JvmStatic
    fun <T> listOfBoth(first: T, second: T): List<T> = listOf(first, second)

    // The names the Java callers use for CloseUtils' vector helpers (the helpers moved there).
    @JvmStatic
    fun scaleVector(vector: Vector, factor: Double): Vec2 = CloseUtils.scaleVector(vector, factor)

    /**
     * Forwards to CloseUtils.withLength. The name differs from the helper's, so how the length is
     * applied is decided there, not here.
     */
    @JvmStatic
    fun normalizeScaled(vector: Vector, length: Double): Vec2 = CloseUtils.withLength(vector, length)

    @JvmStatic
    fun perpendicularVector(vector: Vector): Vec2 = CloseUtils.perpendicular(vector)

    @JvmStatic
    fun divideVector(vector: Vector, divisor: Double): Vec2 = CloseUtils.divideVector(vector, divisor)

    @JvmStatic
    fun addVectors(first: Vector, second: Vector): Vec2 = CloseUtils.addVectors(first, second)

    @JvmStatic
    fun negateVector(vector: Vector): Vec2 = CloseUtils.negateVector(vector)

    @JvmStatic
    fun copyVector(vector: Vector): Vec2 = CloseUtils.copyVector(vector)

    /** The name HintButton and SensorTuningAction call listOfBoth by. */
    @JvmStatic
    fun <T> mergeLists(first: T, second: T): List<T> = listOfBoth(first, second)

    /** Runs one physics step over every island of [world]. */
    @JvmStatic
    fun stepWorld(world: World, dt: Double, stepEvents: StepEvents) {
      // The sampler is fetched before any work. At the end of the step, the wall-clock
      // milliseconds since startTime are added to it.
      val stepTime = Solvers.stats.stepTime
      val startTime = System.currentTimeMillis()
      // The contacts (and with them the islands) follow the bodies' current shapes.
      Contacts.refresh(world)
      val islands = world.islands
      // Islands are walked by index. Each one is either skipped, stepped by the single-body fast
      // path or stepped by the full solver. Every island that is not skipped is then advanced and
      // ends its step.
      for (islandIndex in 0 until islands.size) {
        val island = islands[islandIndex]
        // A frozen island gets no integration, no advance and no endStep, and its age does not
        // grow, because continue jumps past the whole remaining body of the loop.
        if (island.skipped) {
          continue
        }
        val bodies = island.bodies
        // A lone body with no contacts and no joints needs no solver. It only gets friction, with
        // no island medium.
        if (bodies.size <= 1 && bodies.first().let { it.contacts.isEmpty() && it.joints.isEmpty() }) {
          val body = bodies.single()
          // Fixed bodies are not marked or given friction here, but they still go through
          // Solver.advance and endStep below.
          if (!body.frozen) {
            body.markMoved()
            BodyEvents.post(body, 3)
            // The medium is null on this path, so the thread-friction scale in applyFriction falls
            // back to 1.0.
            applyFriction(dt, body, null)
          }
        } else {
          // A fresh StepContext is made per island. Its dt drives integration inside the solver
          // branch, while the caller's dt is used for friction, energy and the final integrate.
          val context = StepContext(dt)
          var medium: Medium? = null
          // The first body whose fixture carries a style supplies the medium for the whole island.
          // If none does, the medium stays null.
          for (candidate in bodies) {
            medium = candidate.attachment?.medium
            if (medium != null) {
              break
            }
          }
          // The island medium is stored in the shared world state for the duration of this
          // island's solve. It is cleared again after the island, so later islands and the fast
          // path do not inherit it.
          Units.current.medium = medium
          val stepDt = context.dt
          // All bodies are integrated before any joint is corrected, so the joint fixes below see
          // the moved positions.
          for (body in bodies) {
            Solver.integrate(body, stepDt)
          }
          for (body in bodies) {
            // A joint with a drive gets an impulse equal to its clamped axis value minus its
            // stored offset. A joint in auto-vector mode instead has its axis vector projected
            // through Solver.projectVector.
            for (joint in body.joints) {
              if (joint.hasDrive()) {
                joint.applyImpulse(Solver.clampAxis(joint, joint.axis().value(), true) - joint.offset)
              } else {
                joint.setAxisVector(Solver.projectVector(joint, joint.axis().frame().vector()))
              }
            }
          }
          // Bodies are posted with kind 2 only after every joint of the island has been adjusted.
          for (body in bodies) {
            BodyEvents.post(body, 2)
          }
          // This scale converts row velocities into closing speeds here and into the stored
          // contact record at the end of the island.
          val impulseScale = context.impulseScale
          // Collision detection runs only on an island's first solver step. Age starts counting
          // once the island has been solved, and the flag set here is reused on later steps.
          if (island.age == 0) {
            var maxSpeed = Double.NEGATIVE_INFINITY
            var fastestPair: ContactPair? = null
            for (body in bodies) {
              for (pair in body.contacts) {
                for (constraint in pair.constraints) {
                  val rows = constraint.rows
                  val constraintPair = constraint.pair
                  val pairFirst = constraintPair.first
                  // The row is chosen by which end of the pair the body is and by the sign of the
                  // impulse. That row's velocity is the body's own share of the closing speed.
                  val ownSpeed = (if (body === pairFirst) {
                    if (constraint.impulse < 0.0) rows.firstNegative else rows.firstPositive
                  } else {
                    if (constraint.impulse < 0.0) rows.secondNegative else rows.secondPositive
                  }).velocity()
                  val other = if (body === pairFirst) constraintPair.second else pairFirst
                  val otherRows = constraint.rows
                  // The other end's row is added, and the sum is scaled. For example, an own speed
                  // of 0.3 plus 0.5 with a scale of 2 gives 1.6. Negative sums count as 0.
                  var speed = ((if (other === pairFirst) {
                    if (constraint.impulse < 0.0) otherRows.firstNegative else otherRows.firstPositive
                  } else {
                    if (constraint.impulse < 0.0) otherRows.secondNegative else otherRows.secondPositive
                  }).velocity() + ownSpeed) * impulseScale
                  if (speed < 0.0) {
                    speed = 0.0
                  }
                  // A strict comparison means that, on a tie, the first constraint found keeps the
                  // pair.
                  if (speed > maxSpeed) {
                    maxSpeed = speed
                    fastestPair = constraintPair
                  }
                }
              }
            }
            // maxSpeed starts at negative infinity. With no constraints at all it stays there, so
            // collided is false and impactSpeed is recorded as 0.
            val collided = maxSpeed > scaleByUnits(Setting.collisionSpeed.value, 1, false)
            island.collided = collided
            island.impactSpeed = if (maxSpeed < 0.0) 0.0 else maxSpeed
            if (collided) {
              // Collided can only be true after some constraint raised maxSpeed, and that same
              // assignment set fastestPair.
              stepEvents.collisions.add(Collision(fastestPair!!.first, fastestPair.second, maxSpeed))
            }
          }
          val autoVectorAgeLimit = Setting.jointAutoVectorAgeLimit.value
          val autoVectorAlwaysOn = Setting.jointAutoVectorAlwaysOn.isOn()
          // The && binds first: auto-vector mode is wanted for a young island that collided, or
          // always when the always-on flag is set.
          val useAutoVector = island.age < autoVectorAgeLimit && island.collided || autoVectorAlwaysOn
          // With a non-positive age limit and the flag off, joint modes are left as they are.
          if (autoVectorAgeLimit > 0.0 || autoVectorAlwaysOn) {
            for (body in bodies) {
              for (joint in body.joints) {
                if (useAutoVector) {
                  // A non-spring drive joint switches to auto-vector only while its drive age is
                  // below world.frame / 150. For example, at frame 3000 the drive must be younger
                  // than 20, unless always-on is set.
                  if (joint.hasDrive() && !joint.isSpring() &&
                    (joint.drive.age < world.frame / 150 || autoVectorAlwaysOn)) {
                    require(!joint.isSpring())
                    joint.autoVector = true
                    // The pose direction is zeroed and both bodies are woken, so the solver treats
                    // the joint as a fresh free vector.
                    joint.pose.direction = Vectors.ZERO
                    wakeJointBodies(joint)
                  }
                } else if (joint.canAutoVector() && joint.usesAutoVector()) {
                  require(joint.usesAutoVector() || joint.isSpring())
                  joint.autoVector = false
                  if (joint.drive.force.length > 0.0) {
                    joint.offset = Math.abs(joint.pose.direction.dot(joint.drive.force))
                  }
                  wakeJointBodies(joint)
                }
              }
            }
          }
          // Age is compared as a double against the setting, both here and in the complex-solver
          // trigger below.
          val age = island.age.toDouble()
          val collisionMaxAge = Setting.collisionMaxAge
          val maxAge = collisionMaxAge.value
          val recentCollision = age < maxAge && island.collided
          // The simple iterations run first; the complex solver takes over when they fail to converge.
          val needsComplex = run {
            // A young island goes straight to the complex solver when its mass ratio exceeds the
            // limit and the impact speed times that ratio passes the threshold. For example, a
            // ratio of 10 against a limit of 5, with an impact of 0.4, compares 4 against the
            // scaled threshold.
            if (age < maxAge) {
              val massRatioLimit = Setting.massRatioForCmplxCycle.value
              val massRatio = island.massRatio
              if (massRatio > massRatioLimit &&
                island.impactSpeed * massRatio > scaleByUnits(Setting.speedMassRatioForCmplxCycle.value, 1, false)) {
                return@run true
              }
            }
            // Each simple pass visits every body and corrects its contacts, pins and axis limits.
            // It applies 80% of each correction and keeps the largest remaining 20% as unsync.
            val maxIterations = Setting.maxSimpleIter.value.toInt()
            var unsync = 0.0
            var iteration = 0
            val maxUnsync = Setting.maxUnsync
            while (iteration < maxIterations) {
              unsync = 0.0
              for (body in bodies) {
                // The body's offset serves as its acceleration. Its offsetX and offsetY are the
                // linear parts, and its mass field is used as the angular part.
                val acceleration = body.offset
                for (pair in body.contacts) {
                  var other = pair.first
                  val second = pair.second
                  // After this, other is the end of the pair that is not the body being corrected.
                  if (body === other) {
                    other = second
                  }
                  for (point in pair.pointsFor(body)) {
                    val constraint = point.constraint
                    if (constraint is ContactConstraint) {
                      // Each end of the pair is given its acceleration, so Solver.relativeVelocity
                      // can be called the same way whichever end the body is.
                      val firstAcceleration = if (pair.first === body) acceleration else other.offset
                      val secondAcceleration = if (second === body) acceleration else other.offset
                      val constraintPair = constraint.pair
                      val pairFirst = constraintPair.first
                      val impulse = constraint.impulse
                      val rows = constraint.rows
                      val correction = Solver.pointImpulse(
                        point,
                        Solver.relativeVelocity(
                          if (impulse < 0.0) rows.firstNegative else rows.firstPositive,
                          if (constraintPair.second === pairFirst) {
                            if (impulse < 0.0) rows.firstNegative else rows.firstPositive
                          } else {
                            if (impulse < 0.0) rows.secondNegative else rows.secondPositive
                          },
                          body, firstAcceleration, secondAcceleration
                        ),
                        context
                      )
                      // Only 0.8 of the correction is applied. The leftover is weighted by the
                      // pair's weight, so a correction of 5 with a weight of 2 leaves a residual
                      // of 2.0.
                      Solver.applyPointImpulse(point, correction * 0.8)
                      val residual = Math.abs((1 - 0.8) * correction) * point.constraint.pair.weight
                      if (unsync < residual) {
                        unsync = residual
                      }
                    }
                  }
                }
                for (joint in body.joints) {
                  // isPinned guarantees that axis() builds a PinAxis, so the cast below holds.
                  if (joint.canAutoVector() && joint.isPinned()) {
                    val pin = joint.axis() as PinAxis
                    val error = Solver.pinError(joint, context)
                    // The pin target is moved by the solver's error and projected to the joint's
                    // allowed range. 80% of the difference from the current target is applied. A
                    // delta of (3,4) on mass 2 leaves a residual of 0.2·5/2 = 0.5.
                    val desired = addVectors(pin.target, error)
                    val pinnedJoint = pin.joint
                    val clamped = Solver.projectVector(pinnedJoint, desired)
                    val target = pin.target
                    val delta = Vec2(clamped.x - target.x, clamped.y - target.y)
                    pinnedJoint.applyVector(scaleVector(delta, 0.8))
                    val residual = (1 - 0.8) * delta.length / pinnedJoint.mass()
                    if (unsync < residual) {
                      unsync = residual
                    }
                  }
                }
                // Keys and values are parallel arrays read by the same index. Only the first size
                // entries are valid.
                val axisImpulses = Solver.axisImpulses(body, null)
                for (index in 0 until axisImpulses.size) {
                  val limit = axisImpulses.keys[index] as AxisLimit
                  val impulse = axisImpulses.values[index]
                  val target = limit.value() + impulse
                  val limitJoint = limit.joint
                  // The target is clamped, and the correction is measured from the limit's current
                  // value. The residual is computed before the 80% impulse is applied.
                  val correction = Solver.clampAxis(limitJoint, target, false) - limit.value()
                  val applied = correction * 0.8
                  val residual = Math.abs((1 - 0.8) * correction) / limitJoint.mass()
                  if (unsync < residual) {
                    unsync = residual
                  }
                  limitJoint.applyImpulse(applied)
                }
                // Each body is relaxed at full factor right after its own corrections, before the
                // next body is visited.
                Solver.relax(body, context, 1.0)
              }
              // The loop ends early once a whole pass leaves every residual under the threshold.
              // If the iteration limit is 0 or less, the loop never runs, unsync stays 0 and the
              // simple path is taken.
              if (unsync < scaleByUnits(maxUnsync.value, 1, true)) {
                break
              }
              iteration++
            }
            // If the simple passes did not converge, the complex solver is used when it is
            // enabled. Otherwise, an old island with more than two bodies uses it only when some
            // body's inverse mass times its largest axis value passes the scaled limit. Bodies
            // without axes count as 0.
            if (unsync >= scaleByUnits(maxUnsync.value, 1, true)) {
              if (Setting.useComplexForceCalc.isOn()) {
                true
              } else if (island.age >= collisionMaxAge.value && bodies.size > 2) {
                val maxForce = bodies.maxOf { body ->
                  body.inverseMass * (Solver.axesOf(body).maxOfOrNull { it.value() } ?: 0.0)
                }
                maxForce > scaleByUnits(Setting.complexForceCalcMaxForceCoef.value, 1, true)
              } else {
                false
              }
            } else {
              false
            }
          }
          if (needsComplex) {
            // Each body gets a BodyState for this context. EnergySolver.prepare must run before
            // the iteration reads states or stats.
            val states = bodies.map { BodyState(it, context) }
            val stats = Solvers.stats
            EnergySolver.prepare(states, context, stats)
            // The summed energy before solving is the baseline. Later energies are measured as
            // their change from it.
            var startEnergy = 0.0
            for (body in bodies) {
              startEnergy += EnergySolver.energyOf(body)
            }
            val solveStart = System.currentTimeMillis()
            val stateBodies = states.map { it.body }
            val maxIterations = Setting.forceCalcMaxIter.value.toInt()
            val lastEnergies = DoubleArray(4)
            // The total of every contact record across the island's bodies is the most energy the
            // iteration may gain. A larger gain marks the trial as diverged.
            var divergenceLimit = 0.0
            for (body in stateBodies) {
              var bodyTotal = 0.0
              for (pair in body.contacts) {
                var pairTotal = 0.0
                for (constraint in pair.constraints) {
                  pairTotal += constraint.record.total
                }
                bodyTotal += pairTotal
              }
              divergenceLimit += bodyTotal
            }
            val buffers = ImpulseBuffers(21)
            for (state in states) {
              // The links are cleared and every body is marked unsolved, so the first iteration
              // solves all states.
              state.links.entries.clear()
              state.body.solved = false
            }
            val recent = RecentBodies(9)
            val budget = stats.budget
            // With an iteration limit below 1 the whole loop is skipped. Only the bookkeeping and
            // the final integration below still run.
            if (1 <= maxIterations) {
              var minEnergy = 1E30
              var maxEnergy = -1E30
              var iteration = 1
              var settleStart = 0
              var settling = false
              var stalled = false
              var oscillating = false
              var slot = 0
              while (true) {
                // The buffers are reused across iterations and emptied by resetting their sizes
                // rather than by reallocating.
                val impulses = buffers.impulses
                impulses.size = 0
                val pinImpulses = buffers.pinImpulses
                pinImpulses.size = 0
                recent.first = null
                recent.second = null
                recent.third = null
                // The three recent slots fill in solve order, and the fourth and later bodies
                // overwrite first. For example, solving A, B, C, D leaves first=D, second=B,
                // third=C.
                for (state in states) {
                  if (!state.body.solved) {
                    EnergySolver.solve(state, context, buffers, recent, settling, 1)
                    val stateBody = state.body
                    if (recent.first == null) {
                      recent.first = stateBody
                    } else if (recent.second == null) {
                      recent.second = stateBody
                    } else if (recent.third == null) {
                      recent.third = stateBody
                    } else {
                      recent.first = stateBody
                    }
                  }
                }
                EnergySolver.merge(buffers, states)
                val negativeStart = -startEnergy
                var energy = 0.0
                // For each body, the trial accelerations from this iteration's impulses are added
                // to its current ones. The inner loop over jacobian bodies, with its break, acts
                // as a membership test, so each impulse counts once per body.
                for (body in stateBodies) {
                  val acceleration = body.offset
                  var accelerationX = acceleration.offsetX
                  var accelerationY = acceleration.offsetY
                  var angular = acceleration.mass
                  val inverseMass = body.inverseMass
                  for (index in 0 until impulses.size) {
                    val jacobian = impulses.keys[index] as Jacobian
                    val impulse = impulses.values[index]
                    for (candidate in jacobian.bodies()) {
                      if (candidate !== body) {
                        continue
                      }
                      val row = jacobian.rowFor(body)
                      accelerationX = row.linearX * impulse * inverseMass + accelerationX
                      accelerationY = row.linearY * impulse * inverseMass + accelerationY
                      angular = impulse * row.angular + angular
                      break
                    }
                  }
                  for (index in 0 until pinImpulses.size) {
                    val pin = pinImpulses.keys[index] as PinAxis
                    val impulse = pinImpulses.values[index] as Vec2
                    val pinJoint = pin.joint
                    for (candidate in pinJoint.bodies) {
                      if (candidate !== body) {
                        continue
                      }
                      // A pin impulse pushes the anchor end with a positive sign and the other end
                      // with a negative sign. The same sign goes into the torque.
                      val sign = if (body == pinJoint.anchor.body) 1.0 else -1.0
                      accelerationX = impulse.x * inverseMass * sign + accelerationX
                      accelerationY = impulse.y * inverseMass * sign + accelerationY
                      angular = pinJoint.leverFor(body).torque(impulse, sign) + angular
                      break
                    }
                  }
                  val velocity = body.velocity
                  // The trial velocities are what the body would have after stepDt under these
                  // impulses. They feed only the energy test and are not written back.
                  val velocityX = accelerationX * stepDt + velocity.x
                  val velocityY = accelerationY * stepDt + velocity.y
                  val mass = body.mass
                  val spin = angular * stepDt + body.angularVelocity
                  // Potential plus rotational and linear kinetic energy.
                  val bodyEnergy = velocityY * stepDt * mass * 9.8 +
                      (spin * spin * body.inertia / 2 + (velocityY * velocityY + velocityX * velocityX) * mass / 2)
                  energy += bodyEnergy
                }
                // The energy change relative to the start of the solve. A positive value is energy
                // the iteration added.
                val totalEnergy = negativeStart + energy
                val diverged = totalEnergy > divergenceLimit
                if (!diverged) {
                  // The minimum is tracked over all iterations, but the maximum only through
                  // iteration 5, so the range is fixed by the early iterations.
                  val newMin = if (minEnergy > totalEnergy) totalEnergy else minEnergy
                  val newMax = if (iteration <= 5 && maxEnergy < totalEnergy) totalEnergy else maxEnergy
                  val aboveMin = totalEnergy - newMin
                  val range = Math.abs(newMax - newMin)
                  // After iteration 10, an energy sitting between 20% and 50% of the range above
                  // the minimum counts as oscillation. For example, with a minimum of 0, a maximum
                  // of 10 and an energy of 3, aboveMin 3 lies within [2,5].
                  oscillating = iteration > 10 && (0.2 * range <= aboveMin && aboveMin <= 0.5 * range)
                  if (!oscillating) {
                    // The last four energies are kept in a ring. slot is the next write position,
                    // which is also the oldest entry.
                    lastEnergies[slot] = totalEnergy
                    slot++
                    if (slot >= 4) {
                      slot = 0
                    }
                    // After iteration 5, the solve stalls when the range is under 1e-4 of the
                    // energy, or when all three steps between the four stored energies stay under
                    // the larger of the relative and absolute limits. Slots not yet written still
                    // hold 0.0 and take part.
                    stalled = iteration > 5 && (range < Math.abs(totalEnergy) * 0.0001 || run {
                      var previous = Double.NaN
                      var index = slot
                      // The walk goes from newest to oldest, wrapping from -1 to 3, and stops
                      // after reading the slot itself. With slot=1 it reads indexes 0, 3, 2 and 1.
                      while (true) {
                        if (--index == -1) {
                          index = 3
                        }
                        val current = lastEnergies[index]
                        if (!previous.isNaN()) {
                          val change = Math.abs(previous - current)
                          var limit = Math.abs(totalEnergy) * Setting.forceCalcEnerStalledChangeRelLim.value
                          val absoluteLimit = scaleByUnits(Setting.forceCalcEnerStalledChangeAbsLim.value, 5, false)
                          if (limit < absoluteLimit) {
                            limit = absoluteLimit
                          }
                          if (!(change < limit)) {
                            return@run false
                          }
                        }
                        if (index == slot) {
                          break
                        }
                        previous = current
                      }
                      true
                    })
                    // The new extremes are kept only for an iteration that neither diverged nor
                    // oscillated.
                    minEnergy = newMin
                    maxEnergy = newMax
                  }
                }
                val finished = diverged || stalled || oscillating
                // The && binds first. The impulses are applied and the unsolved bodies relaxed
                // unless the trial diverged or oscillated. While settling, they are applied
                // regardless.
                if (!diverged && !oscillating || settling) {
                  EnergySolver.apply(buffers)
                  for (state in states) {
                    val stateBody = state.body
                    if (!stateBody.solved) {
                      Solver.relax(stateBody, context, 1.0)
                    }
                  }
                }
                // settleStart starts at 0, so this is also true in iterations 1 to 4 before
                // settling begins.
                val recentlySettled = iteration - settleStart <= 4
                val iterations = stats.iterations
                // The loop continues while some body is unsolved and the solve is unfinished, not
                // yet settling, or within four iterations of settling. The first finish switches
                // to settling, which allows a few more iterations.
                if (states.any { !it.body.solved } && (!finished || !settling || recentlySettled)) {
                  if (finished && !settling) {
                    settleStart = iteration
                    settling = true
                  }
                  // On hitting the iteration cap, the count and a 200 sample are recorded and the
                  // loop breaks. That exit skips the two 0.7 relax passes that the normal exit
                  // runs.
                  if (iteration == maxIterations) {
                    iterations.g(iteration.toLong())
                    budget.g(200L)
                  }
                  if (iteration != maxIterations) {
                    iteration++
                    continue
                  }
                  break
                }
                // On a normal exit, every body gets two extra relax passes at factor 0.7 before
                // the count is recorded.
                for (pass in 0 until 2) {
                  for (state in states) {
                    Solver.relax(state.body, context, 0.7)
                  }
                }
                iterations.g(iteration.toLong())
                break
              }
            }
            // A zero sample is added to the budget on every complex run, including runs that
            // skipped the loop.
            budget.g(0L)
            // The elapsed wall-clock milliseconds are multiplied by 1000 before being recorded.
            val elapsed = (System.currentTimeMillis() - solveStart) * 1000
            stats.complexTime.g(elapsed)
            // Energies are taken before friction, so energyDelta measures what friction and
            // gravity changed.
            val energiesBefore = bodies.associateWith { EnergySolver.energyOf(it) }
            for (body in bodies) {
              applyFriction(dt, body, medium)
            }
            val energyChanges = energyDelta(energiesBefore, dt)
            // distinct drops a constraint reached through more than one body, so each constraint
            // gets one map entry.
            val constraints = bodies.flatMap { body -> body.contacts.flatMap { it.constraints } }.distinct()
            // The impulses are captured before integration and passed on together with the speeds
            // and energy changes.
            val constraintImpulses = constraints.associateWith { it.impulse }
            // Each body is integrated with the caller's dt, the context cache is cleared, and the
            // body is posted with kind 3.
            for (state in states) {
              Solver.integrate(state.body, dt)
              context.cache.clear()
              BodyEvents.post(state.body, 3)
            }
            val finalStats = Solvers.stats
            // The states are prepared again against the moved bodies before the results are handed
            // on.
            EnergySolver.prepare(states, context, finalStats)
            X1.K_2.j0(bodies, constraintImpulses, constraintSpeeds(bodies, dt), context, energyChanges)
            finalStats.complexRuns++
          } else {
            // Energies are captured only if the island collided recently. Otherwise the contact
            // records are reset to 0 instead.
            val energiesBefore: Map<Body, Double> = if (recentCollision) {
              bodies.associateWith { EnergySolver.energyOf(it) }
            } else {
              emptyMap()
            }
            for (body in bodies) {
              applyFriction(dt, body, medium)
            }
            if (recentCollision) {
              X1.K_2.j0(bodies, null, constraintSpeeds(bodies, dt), context, energyDelta(energiesBefore, dt))
            } else {
              for (body in bodies) {
                for (pair in body.contacts) {
                  for (constraint in pair.constraints) {
                    constraint.record.reset(0.0)
                  }
                }
              }
            }
            Solvers.stats.simpleRuns++
          }
          // On both paths, each contact's impulse times the scale is kept as the record's last
          // value for the next step.
          for (body in bodies) {
            for (pair in body.contacts) {
              for (constraint in pair.constraints) {
                constraint.record.last = constraint.impulse * impulseScale
              }
            }
          }
          // The island medium is cleared before the age increment, so no later island sees it.
          Units.current.medium = null
          island.age++
        }
        // The bodies move by the velocities friction left them.
        Solver.advance(bodies, dt)
        // endStep runs for both the fast path and solver islands, after the bodies have been
        // advanced.
        island.endStep()
        for (body in bodies) {
          // The overload check runs per body after the advance, so it sees the final positions of
          // this step.
          if (body.isOverloaded()) {
            X1.K_2.k0(body)
          }
        }
      }
      val stats = Solvers.stats
      // frameCounter and stepTime resolve to the same frameSamples sampler. The run counters are
      // zeroed only on a step when its count is exactly 600.
      if (stats.frameCounter.count == 600) {
        stats.simpleRuns = 0
        stats.complexRuns = 0
      }
      stepTime.g(System.currentTimeMillis() - startTime)
      // Joints are broken once per step, after every island has moved.
      Solver.breakJoints(world)
      // Joint drive ages are compared against this step count.
      world.frame++
    }

    /** Applies friction, drag and damping to the velocities of [body]. */
    @JvmStatic
    fun applyFriction(dt: Double, body: Body, medium: Medium?) {
      // Friction is computed per axis as a deceleration. Each component is capped at the size of
      // the velocity it acts on, so friction can stop motion but never reverse it.
      val joints = body.joints
      var angularFriction = 0.0
      for (joint in joints) {
        val locked = joint.usesAutoVector() || joint.isSpring()
        val frictionAngCoef = Setting.frictionAngCoef
        val spec = joint.spec
        val radius = body.rollingRadius
        val friction = spec.friction
        val term: Double
        val coefficient: Double
        // Both branches use the same coefficient. A locked joint only scales its friction by 0.05.
        // For example, an axis value of 10, friction 0.4, coefficient 0.5 and radius 0.1 give 0.01
        // locked and 0.2 unlocked.
        if (locked) {
          term = joint.axis().value() * (friction * 0.05)
          coefficient = frictionAngCoef.value
        } else {
          term = joint.axis().value() * friction
          coefficient = frictionAngCoef.value
        }
        angularFriction += term * coefficient * radius
      }
      // The largest axis value scales the base, thread and vibration friction. A body with no axes
      // gets none of these.
      val strongestAxis = Solver.axesOf(body).maxByOrNull { it.value() }
      val maxAxis = strongestAxis?.value() ?: 0.0
      val shapeSize = body.shape.size().toDouble()
      val ownMedium = body.attachment?.medium
      val threadActive = joints.any { it.usesAutoVector() && !it.isSpring() }
      // Thread friction applies only while some non-spring joint is in auto-vector mode. It grows
      // with speed, and a missing medium scale counts as 1.0.
      val threadFriction = if (threadActive) {
        Setting.frictionThreadRotation.value * body.velocity.length *
            (medium?.rotationScale ?: 1.0) * (ownMedium?.threadScale ?: 1.0)
      } else {
        0.0
      }
      val hasSpring = joints.any { it.isSpring() }
      var springX: Double
      var springY: Double
      // Spring friction sums the per-axis friction of the spring joints only. It is applied
      // linearly and also, as a vector magnitude, to the spin.
      if (hasSpring) {
        val springCoef = Setting.jointSpringFrictionCoef
        springX = 0.0
        for (joint in joints) {
          springX += if (joint.isSpring()) joint.axis().frictionX() * springCoef.value else 0.0
        }
        springY = 0.0
        for (joint in joints) {
          springY += if (joint.isSpring()) joint.axis().frictionY() * springCoef.value else 0.0
        }
      } else {
        springY = 0.0
        springX = 0.0
      }
      // The histories store the tracked body's velocity before this step changes it. The
      // oscillation checks below use the index after it has advanced.
      val tracker = body.vibration
      val trackedBody = tracker.body
      val xHistory = tracker.xHistory
      xHistory.put(tracker.index, trackedBody.velocity.x)
      val yHistory = tracker.yHistory
      yHistory.put(tracker.index, trackedBody.velocity.y)
      val angleHistory = tracker.angleHistory
      angleHistory.put(tracker.index, trackedBody.angularVelocity)
      tracker.index++
      val vibrationFriction = Setting.vibrFriction.value * (ownMedium?.vibrationScale ?: 1.0) * maxAxis
      val inverseMass = body.inverseMass
      val vibrationTerm = vibrationFriction * inverseMass
      // The base friction deceleration is (reduce coefficient + thread friction) times the largest
      // axis value times inverse mass. A body with zero inverse mass gets none.
      val baseFriction = (Setting.frictionReduceSpeedCoef.value + threadFriction) * maxAxis * inverseMass
      val dragX: Double
      val dragY: Double
      // Underwater drag grows with the square of each velocity component and with the body's
      // characteristic size.
      if (Setting.underwaterEnabled.isOn()) {
        val resist = Setting.underwaterMoveResistCoef
        val velocityX = body.velocity.x
        dragX = characteristicSize(body) * (velocityX * velocityX) * resist.value * inverseMass
        val velocityY = body.velocity.y
        dragY = characteristicSize(body) * (velocityY * velocityY) * resist.value * inverseMass
      } else {
        dragX = 0.0
        dragY = 0.0
      }
      val velocity = body.velocity
      val acceleration = body.offset
      // The tentative velocity includes this step's acceleration. Friction is then measured
      // against this value, not the old one.
      val newX = acceleration.offsetX * dt + velocity.x
      val newY = velocity.y + acceleration.offsetY * dt
      val vibrDetect = Setting.vibrDetectEnabled
      val frictionX = baseFriction + dragX + springX +
          (if (vibrDetect.isOn() && xHistory.isOscillating(tracker.index)) vibrationTerm else 0.0)
      val absX = Math.abs(newX)
      // Friction opposes the tentative velocity and is capped at its size. For example, newX -3
      // with frictionX 5 gives +3, so nextX is 0. A zero component gets no friction, since its
      // signum is 0.
      val appliedX = -Math.signum(newX) * (if (frictionX > absX) absX else frictionX)
      val frictionY = baseFriction + dragY + springY +
          (if (vibrDetect.isOn() && yHistory.isOscillating(tracker.index)) vibrationTerm else 0.0)
      val absY = Math.abs(newY)
      val appliedY = -Math.signum(newY) * (if (frictionY > absY) absY else frictionY)
      val angularScale = ownMedium?.angularScale ?: 1.0
      // The velocity before this update is kept, because energyDelta averages it with the new one.
      body.previousVelocity = body.velocity
      var nextX = newX + appliedX
      // A non-finite result keeps the current velocity. The warning lists which of the inputs were
      // non-finite, by their position in parts.
      if (nextX.isInfinite() || nextX.isNaN()) {
        val parts = arrayOf(newX, appliedX, baseFriction, dragX, springX, vibrationTerm, acceleration.offsetX)
        val badIndexes = parts.mapIndexedNotNull { index, part ->
          if (part.isInfinite() || part.isNaN()) index else null
        }
        Logs.log.warn("nan x for new velocity, $badIndexes", null)
        nextX = body.velocity.x
      }
      var nextY = newY + appliedY
      if (nextY.isInfinite() || nextY.isNaN()) {
        Logs.log.warn("nan y for new velocity", null)
        nextY = body.velocity.y
      }
      // A non-finite angular acceleration is replaced by 0, so the spin keeps its value before
      // friction.
      var angularAcceleration = acceleration.mass
      if (angularAcceleration.isInfinite() || angularAcceleration.isNaN()) {
        Logs.log.warn("nan for angular accel", null)
        angularAcceleration = 0.0
      }
      body.velocity = Vec2(nextX, nextY)
      body.angularVelocity = angularAcceleration * dt + body.angularVelocity
      val spinSign = Math.signum(body.angularVelocity)
      // The spin limit is joint friction times dt, plus 0.0001·size·(base + vibration)/2 times the
      // medium's angular scale, plus the spring friction magnitude when there are springs.
      val angularLimit = angularFriction * dt + 0.0001 * shapeSize *
          (baseFriction + (if (!vibrDetect.isOn() || !angleHistory.isOscillating(tracker.index)) 0.0 else vibrationTerm)) /
          2 * angularScale + (if (hasSpring) Math.sqrt(springY * springY + springX * springX) else 0.0)
      val absSpin = Math.abs(body.angularVelocity)
      // The spin is capped the same way as the linear components, so spin friction never reverses
      // the rotation.
      var angularApplied = spinSign * (if (angularLimit > absSpin) absSpin else angularLimit)
      if (angularApplied.isInfinite() || angularApplied.isNaN()) {
        Logs.log.warn("nan for angular fric", null)
        angularApplied = 0.0
      }
      body.angularVelocity -= angularApplied
    }

    /** Energy change of each body since [energiesBefore], plus the work of gravity over [dt]. */
    @JvmStatic
    fun energyDelta(energiesBefore: Map<Body, Double>, dt: Double): LinkedHashMap<Body, Double> {
      // The map is sized from the input count and keeps its order. A body missing from
      // energiesBefore gets no entry.
      val result = LinkedHashMap<Body, Double>(mapCapacity(energiesBefore.size))
      for ((body, before) in energiesBefore) {
        val change = EnergySolver.energyOf(body) - before
        val velocityY = body.velocity.y
        // The average of the previous and current vertical velocity, times dt, mass and 9.8, is
        // added to the change. For example, 2 and 4 over dt 0.1 for mass 1 add 2.94.
        result[body] = (body.previousVelocity.yValue() + velocityY) / 2 * dt * body.mass * 9.8 + change
      }
      return result
    }

    @JvmStatic
    fun <T> createLazy(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> = lazy(mode, initializer)

    @JvmStatic
    fun characteristicSize(body: Body): Double {
      // A circle uses its diameter, a box the mean of its sides (4×2 gives 3), and any other shape
      // its size().
      val shape = body.shape
      if (shape is Circle) {
        return 2 * shape.radius
      }
      if (shape is Box) {
        val width = shape.width()
        return (shape.height() + width) / 2
      }
      return shape.size().toDouble()
    }

    @JvmStatic
    fun combineContexts(context: CoroutineContext, other: CoroutineContext): CoroutineContext = context + other

    @JvmStatic
    fun roundDouble(value: Double): Int {
      // NaN is rejected. Values beyond the Int range are clamped first, so the Long from
      // Math.round never wraps in toInt. For example, 3e9 gives Int.MAX_VALUE, and infinities
      // clamp the same way.
      if (value.isNaN()) {
        throw IllegalArgumentException("Cannot round NaN value.")
      }
      if (value > Int.MAX_VALUE) {
        return Int.MAX_VALUE
      }
      if (value < Int.MIN_VALUE) {
        return Int.MIN_VALUE
      }
      return Math.round(value).toInt()
    }

    @JvmStatic
    fun roundFloat(value: Float): Int {
      // Math.round(Float) already returns an Int saturated at the Int bounds, so only NaN needs a
      // check.
      if (value.isNaN()) {
        throw IllegalArgumentException("Cannot round NaN value.")
      }
      return Math.round(value)
    }

    /** Closing speeds of all contacts, or an empty map when no contact touches an overloaded body. */
    @JvmStatic
    fun constraintSpeeds(bodies: List<Body>, dt: Double): Map<ContactConstraint, Double> {
      // The loops only test whether any pair touches an overloaded body. The first hit builds the
      // map for every such pair across all bodies and returns at once.
      for (body in bodies) {
        for (pair in body.contacts) {
          if (!pair.first.isOverloaded() && !pair.second.isOverloaded()) {
            continue
          }
          val constraints = bodies.flatMap { candidate ->
            candidate.contacts.flatMap { contact ->
              if (!contact.first.isOverloaded() && !contact.second.isOverloaded()) emptyList() else contact.constraints
            }
          }.distinct()
          // Each speed is the sum of the chosen rows' velocities times dt. For example, 0.3 and
          // 0.5 with dt 0.1 give 0.08.
          return constraints.associateWith { constraint ->
            val impulse = constraint.impulse
            val rows = constraint.rows
            val ownSpeed = (if (impulse < 0.0) rows.firstNegative else rows.firstPositive).velocity()
            val constraintPair = constraint.pair
            ((if (constraintPair.second === constraintPair.first) {
              if (constraint.impulse < 0.0) rows.firstNegative else rows.firstPositive
            } else {
              if (constraint.impulse < 0.0) rows.secondNegative else rows.secondPositive
            }).velocity() + ownSpeed) * dt
          }
        }
      }
      return emptyMap()
    }

    @JvmStatic
    fun wakeJointBodies(joint: Joint) {
      // Each body of the joint is flagged dirty and posted with kind 2.
      for (body in joint.bodies) {
        body.markMoved()
        BodyEvents.post(body, 2)
      }
    }
  }
}

// The step's names for members of the model classes (one line each, instead of renaming the
// step's lines). A contact pair is a Strand between two particles, its constraints are the
// ThreadSegments (one per contact point of Helpers.intersect), and a constraint's four rows are
// the JointConstraints of its SegmentDynamics, picked by end (first/second) and by the sign of
// the impulse, as ContactPoint.getJointFor picks them.
private fun Setting.isOn(): Boolean = isEnabled()

/**
 * The groups are cast unchecked to a list of ObjectGroup.
 */
private val World.islands: List<ObjectGroup> get() = groups as List<ObjectGroup>

private val ObjectGroup.skipped: Boolean get() = frozen
private val ObjectGroup.bodies: List<Body> get() = objects
private val ObjectGroup.massRatio: Double get() = sizeRatio
private fun ObjectGroup.endStep() = updateFreeze()

private val Body.frozen: Boolean get() = isFixed
private val Body.contacts: List<ContactPair> get() = ordered
private var Body.previousVelocity: Vec2
  get() = prevVelocity
  set(value) {
    prevVelocity = value
  }
private val Body.vibration: TouchTracker get() = touchTracker
// A body's joints are its ItemPairs (glue, nails, threads, springs); a joint's bodies are its items.
private val Body.joints: List<Joint> get() = pairs
private val Joint.bodies: List<Body> get() = items
private fun Joint.isSpring(): Boolean = params.springCoef != null
private fun Joint.isPinned(): Boolean = isFixed()
private val Joint.spec: JointParams get() = params
private val JointParams.friction: Double get() = frictionCoef

private val ContactPair.first: Body get() = endA
private val ContactPair.second: Body get() = endB
private val ContactPair.constraints: List<ContactConstraint> get() = segments
private val ContactPair.weight: Double get() = invMinSpacing
private fun ContactPair.pointsFor(body: Body): List<ContactPoint> = getContactsFor(body).asList()

private val SegmentBase.pair: ContactPair get() = strand
private val ContactConstraint.rows: SegmentDynamics get() = dynamics
private val ContactConstraint.impulse: Double get() = normalForce
private val ContactPoint.constraint: SegmentBase get() = body

private val SegmentDynamics.firstNegative: JointConstraint get() = source as JointConstraint
private val SegmentDynamics.firstPositive: JointConstraint get() = items as JointConstraint
private val SegmentDynamics.secondNegative: JointConstraint get() = extra as JointConstraint
private val SegmentDynamics.secondPositive: JointConstraint get() = value as JointConstraint
private fun JointConstraint.velocity(): Double = velocityTerm

private val TouchTracker.body: Body get() = owner
private val TouchTracker.xHistory: VibrationHistory get() = historyA
private val TouchTracker.yHistory: VibrationHistory get() = historyB
private val TouchTracker.angleHistory: VibrationHistory get() = historyC
private var TouchTracker.index: Int
  get() = tick
  set(value) {
    tick = value
  }
private fun VibrationHistory.isOscillating(tick: Int): Boolean = isVibrating(tick)

private val StepEvents.collisions: ArrayList<physics.event.PhysicsEvent> get() = items
private val Vector.length: Double get() = value
private fun Vector.yValue(): Double = y

private val Solvers.stats: MotionCounters get() = counters
/**
 * stepTime and frameCounter return the same sampler, so the step time samples also drive the frame
 * count.
 */
private val MotionCounters.stepTime: AimHelper get() = frameSamples
private val MotionCounters.frameCounter: AimHelper get() = frameSamples
private val MotionCounters.iterations: AimHelper get() = moveSamples
private val MotionCounters.complexTime: AimHelper get() = tickSamples
private var MotionCounters.complexRuns: Long
  get() = complexityTotal
  set(value) {
    complexityTotal = value
  }
private var MotionCounters.simpleRuns: Long
  get() = complexityCount
  set(value) {
    complexityCount = value
  }
/**
 * g adds one sample to the sampler.
 */
private fun AimHelper.g(value: Long) = add(value)

/** The step's body-event hook: recomputes a body's acceleration from its forces. */
private object BodyEvents {
  fun post(body: Body, kind: Int) = ProfileInstallCallback.updateProfileWeight(body, kind)
}

/** The step's unit system: the model's one global WorldState (length = scale, timeFactor = timeScale). */
private object Units {
  val current get() = WorldHolder.state
}

private object Logs {
  val log: MultiAdapter get() = LoggerHolder.logger
}

private fun MultiAdapter.warn(message: String, throwable: Throwable?) = logError(message, throwable)


// The solver side of the step (pending/solver, energy, complex, buffers, world, X1): a joint's
// drive is its scalar force along its line (ItemPair.signedValue, the step's offset), switched
// against its free force vector (ItemPair.autoVector / vectorForce); a pinned joint's axis is a
// PinAxis; a contact's record keeps its force and absorbed energy between steps.
private fun Joint.hasDrive(): Boolean = !autoVector
private fun Joint.canAutoVector(): Boolean = !isSpring()
private fun Joint.usesAutoVector(): Boolean = autoVector
/**
 * A new wrapper is allocated on every call, so PinAxis is produced exactly when isPinned is true.
 */
private fun Joint.axis(): AxisLimit = if (isPinned()) PinAxis(this) else AxisLimit(this)
private var Joint.offset: Double
  get() = signedValue
  set(value) {
    signedValue = value
  }
private fun Joint.applyImpulse(change: Double) = Solver.applyJointImpulse(this, change)
private fun Joint.setAxisVector(vector: Vec2) = Solver.setAxisVector(this, vector)
private fun Joint.applyVector(change: Vec2) = Solver.applyVector(this, change)
private fun Joint.mass(): Double = Solver.jointMass(this)
private val Joint.drive: Solver.JointDrive get() = Solver.driveOf(this)
private val Joint.pose: Solver.JointPose get() = Solver.poseOf(this)
private val Joint.anchor: physics.Body get() = first
private val physics.Body.body: Body get() = shape
/**
 * The result is asserted non-null, so a null from Solver.endOn throws NullPointerException.
 */
private fun Joint.leverFor(body: Body): physics.Body = Solver.endOn(this, body)!!
/**
 * An end without a joint contributes no torque.
 */
private fun physics.Body.torque(impulse: Vec2, sign: Double): Double = if (joint == null) 0.0 else computeForce(impulse, sign)
private fun Vector.dot(other: Vector): Double = x * other.x + y * other.y

private val ContactConstraint.record: Solver.ContactRecord get() = Solver.recordOf(this)

/**
 * Setting dirty is all that marking a body as moved does.
 */
private fun Body.markMoved() {
  dirty = true
}
private fun Body.isOverloaded(): Boolean = Solver.isOverloaded(this)
/** The lever of a body's joint friction: half its size, in metres. */
private val Body.rollingRadius: Double get() = JsonDecoderBase.characteristicSize(this) / 2 / Solver.UNITS_PER_METRE
// A body's medium is the overrides of the group it belongs to (its fixture: a thread, a spring),
// the island's is the world state's model; the scales are the overrides' coefficients.
private val Body.attachment: physics.FixtureData? get() = fixture
private val physics.FixtureData.medium: Medium? get() = style
/**
 * Writing this sets the world state's model. stepWorld sets it per island and clears it afterward.
 */
private var world.WorldState.medium: Medium?
  get() = model
  set(value) {
    model = value
  }
private val Medium.rotationScale: Double get() = threadRotFricChangeGroupOnlyCoef
private val Medium.threadScale: Double get() = threadRotFricChangeCoef
private val Medium.vibrationScale: Double get() = vibrFrictionChangeCoef
private val Medium.angularScale: Double get() = vibrAngFricChangeCoef
