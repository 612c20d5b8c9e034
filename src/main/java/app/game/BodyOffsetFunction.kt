/*
 * Two-float callback whose mode picks the job: mode 0 returns a VPos beside a ScaledSample, with
 * its y shifted by the sample's angle; other modes add both floats into shared refs and count the
 * call.
 */
package app.game

import com.solderio.global.LevelSession
import com.solderio.global.VPos
import kotlin.jvm.internal.Ref

class BodyOffsetFunction(val state: Any, val target: Any, val params: Any, val mode: Int) : Function2<Float, Float, Any?> {

    override fun invoke(a: Float, b: Float): Any? = when (mode) {
        0 -> {
            val s = state as ScaledSample
            val angle = s.value
            val y = when {
                angle == null -> -b
                // Example: b = 10 with angle 3.0 lands in the upper band, so y = -5; a null angle
                // gives -10.
                angle in -3.7699111843077517..-2.827433388230814 || angle in 2.827433388230814..3.7699111843077517 || angle == 0.0 -> -b / 2.0f
                angle in -3.141592653589793..0.0 -> (target as LevelSession).baseHeight / 80
                else -> -b
            }
            VPos(s.position.x + (params as LabelLayout).dx * 2f, s.position.y + y + params.dy * 1.5f)
        }
        else -> {
            (state as Ref.FloatRef).element += a
            (target as Ref.FloatRef).element += b
            (params as Ref.IntRef).element++
            Unit
        }
    }
}
