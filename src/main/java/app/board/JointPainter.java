/*
 * Paints one half of a joint into an offscreen bitmap for OverlayState's break animation.
 * OverlayState.createBitmap builds it with the segment's screen rectangle and length. invoke takes
 * the bitmap's canvas as its argument, clips it to the left or right half, levels and centres the
 * joint, and then draws either the thread entity's fixture or, when none is found, the joint
 * itself.
 */
package app.board;

import android.graphics.Canvas;
import android.graphics.RectF;

import app.render.BoardRenderer;
import app.render.JointRenderer;
import app.util2.CoreUtils;

import com.solderio.global.ImageCache;
import com.solderio.global.LevelProgress;

import java.util.Collections;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import physics.FixtureData;
import physics.Joint;
import physics.Solid;

public final class JointPainter implements Function1 {
    public final boolean isLeft;
    public final OverlayState overlay;
    public final RectF rect;
    /**
     * The segment's on-screen length and the bitmap's height; the bitmap is size + xShift wide.
     */
    public final float size;
    public final float xShift;

    public JointPainter(boolean isLeft, OverlayState overlay, RectF rect, float size, float xShift) {
        this.isLeft = isLeft;
        this.overlay = overlay;
        this.rect = rect;
        this.size = size;
        this.xShift = xShift;
    }

    @Override
    public final Object invoke(Object o) {
        Canvas bmpCanvas = (Canvas) o;
        // Each bitmap keeps only its own half of the joint.
        if (this.isLeft) {
            bmpCanvas.clipRect(0.0F, 0.0F, bmpCanvas.getWidth() / 2.0F, bmpCanvas.getHeight());
        } else {
            bmpCanvas.clipRect(bmpCanvas.getWidth() / 2.0F, 0.0F, bmpCanvas.getWidth(), bmpCanvas.getHeight());
        }

        // Rotates by the negated joint angle around the bitmap centre so the segment lies level;
        // OverlayState.drawBitmapAt turns it back by the same angle.
        bmpCanvas.rotate((float) (-CoreUtils.radiansToDegrees(this.overlay.angle)), bmpCanvas.getWidth() / 2.0F, bmpCanvas.getHeight() / 2.0F);
        // Moves the rectangle's centre to the bitmap centre ((size + xShift) / 2, size / 2); size
        // 100 and xShift 30 put it at (65, 50). Canvas applies this shift to the content before
        // the rotation above.
        bmpCanvas.translate(-this.rect.centerX() + this.size / (float) 2 + this.xShift / (float) 2, -this.rect.centerY() + this.size / (float) 2);
        Joint path = this.overlay.path;
        Solid thread = SceneUtils.findThreadEntity(path);
        if (thread != null) {
            FixtureData fixture = thread.getFixture();
            ImageCache imageCache = LevelProgress.currentLevelState().simulator;
            // Uses the overlay's view transform, so world coordinates land as they do in the scene
            // before the shift and rotation take effect.
            BoardRenderer.drawGroup(bmpCanvas, this.overlay.transform, fixture, 3, imageCache, null);
        } else {
            thread = null;
        }

        if (thread == null) {
            JointRenderer.drawLinkList(bmpCanvas, Collections.singletonList(path), false, this.overlay.transform);
        }

        // Function1 requires a return value, and Unit carries none.
        return Unit.INSTANCE;
    }
}
