// Not compiled: GameFlowCallback's kinds 4, 5, 7, 8, 9 and its last branch (the placement check:
// overlapping pieces, loose nails, springs without both ends), first-commit text. They are the app's
// own lambdas, but nothing in the program builds these kinds (their creators are not in the first
// commit) and they are written against classes this program does not have anywhere (BallView,
// SliderTrack, geometry.Transform, commands.BodyBatch/IdSnapshot, editor.EditorItems/JointStyles,
// app.physics.Body/PhysicsWorld with isActive()/kind()/contacts(), the joints' libObj.position()/
// style), so they cannot be made to compile without inventing a model. Moved here verbatim with the
// imports only they used (lead's decision for such code, as for Helpers' captureForces).
import app.collision.Collisions
import app.commands.BodyBatch
import app.commands.IdSnapshot
import app.editor.EditorItems
import app.editor.JointStyles
import geom.Circle
import app.geometry.Transform
import app.geometry.VecMath
import app.hint.BallView
import app.hint.SliderTrack
import app.physics.Body
import app.physics.PhysicsWorld
import com.solderio.PhysplayUserInfo
import com.solderio.global.GraphicsUtils

            4 -> {
                val canvas = p1 as Canvas
                // The shared matrix and paint are reused across calls, so both are reset before
                // use.
                val matrix = GraphicsUtils.sharedMatrix
                matrix.reset()
                // Target size is 60% of the ball's diameter; radius 50 gives 60.
                GraphicsUtils.scaleUniform(matrix, (payload as BallView).radius() * (2 * 0.6f), BallView.texture.height.toFloat())
                val paint = GraphicsUtils.sharedPaint
                paint.reset()
                paint.textAlign = Paint.Align.LEFT
                paint.isAntiAlias = true
                canvas.drawBitmap(target as Bitmap, matrix, paint)
            }
            5 -> {
                val matrix = p1 as Matrix
                val rF = target as RectF
                matrix.setTranslate(rF.left, rF.top)
                val sliderImage = payload as Bitmap
                // Maps bitmap height onto rect height; a 40-high rect and an 80-high bitmap give
                // 0.5.
                val scale = rF.height() / sliderImage.height
                // picks the track width whose proportions are closest to the target rectangle
                val targetWidth = SliderTrack.widths.minByOrNull {
                    // Relative mismatch between rect width and scaled track width; width 300,
                    // scale 0.5 and track 500 give |1 - 300/250| = 0.2.
                    kotlin.math.abs(1 - rF.width() / (it * scale))
                }
                // The x scale reduces to rect width / chosen track width, e.g. 300 / 600 = 0.5;
                // with no widths it falls back to 1.
                matrix.preScale(rF.width() / scale / (targetWidth?.toFloat() ?: rF.width()) * scale, scale)
            }
            7 -> {
                val result = payload as IdSnapshot
                val session = target as LevelSession
                val activeWorld = result.lastId
                session.lastBodyId = activeWorld
                LevelSession.refreshState(session)
            }
            8 -> {
                val world = p1 as PhysicsWorld
                val map = target as ArrayList<Body>
                map.forEach { item: Body ->
                    world.addBody(item)
                    // userData is created when absent so the cast below cannot meet null.
                    item.setUserData(item.userData() ?: PhysplayUserInfo())
                    (item.userData() as PhysplayUserInfo).userPlaced = true
                    item.shape().applyTransform(payload as Transform)
                }
            }
            9 -> {
                val world = (target as BodyBatch).session
                val currentPhysics = world.lastBodyId
                val ids = (payload as ArrayList<Body>).map { it.getId() }
                // lastBodyId never decreases. The payload list must be non-empty, since max()
                // throws on an empty list.
                world.lastBodyId = kotlin.math.max(currentPhysics, ids.max())
            }
            else -> {
                val resolvedSet = target as LinkedHashSet<Any?>
                // Cleared first so the set holds only this pass's results.
                resolvedSet.clear()
                val session = payload as LevelSession

                val actorsToCheck = session.world().physics.bodies().filter {
                    (it.userData() as PhysplayUserInfo?)?.userPlaced == true
                }

                // bodies that touch only active bodies with a non-negative contact depth
                actorsToCheck.forEach { actor ->
                    val touching = actor.contacts().any { contact ->
                        contact.bodies().all { t -> t.isActive() } &&
                            contact.points().any { point -> point.depth >= 0.0 }
                    }
                    if (touching) {
                        resolvedSet.add(EditorItems.ofBody(actor))
                    }
                }

                // bodies overlapping another active body of a different kind
                actorsToCheck.forEach { a1 ->
                    session.world().physics.bodies().forEach { a2 ->
                        if (a1 != a2 && a2.isActive()) {
                            val kind = a1.kind()
                            // Bodies of the same non-null kind are skipped; a null kind matches
                            // nothing, so such a body is tested against every active body.
                            if (!(kind != null && kind == a2.kind()) && Collisions.intersects(a1.shape(), a2.shape())) {
                                resolvedSet.add(EditorItems.ofBody(a1))
                            }
                        }
                    }
                }

                session.joints.forEach { wj ->
                    wj.attachTo(session.world().physics)
                    val lib = wj.libObj
                    val nail = JointType.nail
                    // a nail is loose unless four probe points around it all lie inside the pinned body
                    val looseNail = if (lib.type == nail) {
                        val pinned = wj.first
                        val goodNail = if (pinned != null) {
                            val w2 = (pinned.value as Body).shape()
                            val circle = wj.anchorShape as? Circle
                            val inside: Boolean? = if (circle != null) {
                                // Probe distance is half the radius for wide styles and a tenth
                                // otherwise.
                                val reach = ((if (JointStyles.isWide(lib.style)) 0.5f else 0.1f) * circle.radius).toDouble()
                                val center = lib.position()
                                listOf(
                                    center.plus(VecMath.fromPolar(reach, 0.0)),
                                    center.plus(VecMath.fromPolar(reach, 3.141592653589793)),
                                    center.plus(VecMath.fromPolar(reach, 1.5707963267948966)),
                                    center.plus(VecMath.fromPolar(reach, -1.5707963267948966))
                                ).all { w2.contains(it) }
                            } else {
                                // A non-circular anchor yields null, which makes a nail count as
                                // loose.
                                null
                            }
                            inside == true
                        } else {
                            false
                        }
                        !goodNail
                    } else {
                        false
                    }

                    val first = wj.first
                    if (first != null && !looseNail) {
                        val second = wj.second
                        // A joint stays out of the set only when both ends exist, differ (or it is
                        // a nail), it is not a loose nail, and neither end is a spring.
                        if (second != null && ((first.value as Body?) != (second.value as Body?) || lib.type == nail)) {
                            val firstIsSpring = (wj.first?.value as Body?)?.kind()?.name == "spring"
                            if (!firstIsSpring) {
                                val secondIsSpring = (wj.second?.value as Body?)?.kind()?.name == "spring"
                                if (!secondIsSpring) {
                                    return@forEach
                                }
                            }
                        }
                    }
                    resolvedSet.add(wj)
                }
            }
