// Not compiled: GameFlowCallback's kinds 4 and 5, first-commit text. They are the app's own lambdas,
// but nothing in the program builds these kinds (their creators are not in the first commit) and
// they are written against classes this program does not have anywhere (BallView with its texture,
// SliderTrack with its widths), so they cannot be made to compile without inventing them. Moved here
// verbatim with the imports only they used (lead's decision for such code, as for Helpers'
// captureForces). Kinds 7, 8, 9 and the placement check stand in src/main/java/app/game/GameFlowCallback.kt.
// The imports kinds 7, 8, 9 and the placement check were written with; in src their names are
// pointed at this program's classes by import aliases and members at the file's end.
import app.collision.Collisions
import app.commands.BodyBatch
import app.commands.IdSnapshot
import app.editor.EditorItems
import app.editor.JointStyles
import app.geometry.Transform
import app.geometry.VecMath
import app.physics.Body
import app.physics.PhysicsWorld
import app.hint.BallView
import app.hint.SliderTrack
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
