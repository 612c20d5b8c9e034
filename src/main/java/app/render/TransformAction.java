/*
 * Overwrites the Matrix it receives with a transform built from an origin, an offset and an angle,
 * then returns Unit.
 */
package app.render;

import com.solderio.global.VPos;

import android.graphics.Matrix;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class TransformAction implements Function1 {

    public final float offsetX;

    public final float offsetY;

    public final double angle;

    public final VPos origin;

    public TransformAction(VPos vPos, float offsetX, float offsetY, double angle) {
        this.origin = vPos;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.angle = angle;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        Matrix matrix = (Matrix) obj;
        VPos vPos = this.origin;
        // setTranslate discards earlier contents; each pre call then acts on points before the
        // ones above it, so the 90-degree rotation applies first and the translation last.
        matrix.setTranslate(vPos.x + this.offsetX, vPos.y + this.offsetY);
        double angle = this.angle;
        matrix.preRotate((float) (-Math.toDegrees(angle)));
        // The skew uses the angle minus π/4; at angle π/4 the skew is tan 0 = 0 and the y scale is
        // cos 0 = 1, leaving only the rotations and the translation.
        double skewAngle = angle - 0.7853981633974483d;
        double noSkew = 0;
        matrix.preSkew((float) (-Math.tan(skewAngle)), (float) noSkew, (float) noSkew, (float) noSkew);
        matrix.preScale(1.0f, (float) Math.cos(skewAngle));
        matrix.preRotate(90.0f);
        return Unit.INSTANCE;
    }
}
