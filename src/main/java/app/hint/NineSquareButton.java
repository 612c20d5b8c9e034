/*
 * Draws a 3 by 3 grid of gold, outlined squares as a button near the top of the screen, sized from
 * the session zoom. offset and cellSize place the whole grid, and both draw and hitTest use them,
 * so the touch area matches the drawn grid. A tap queues a callback to run once the session is
 * idle.
 */
package app.hint;

import app.common.Callback;
import kotlin.jvm.functions.Function0;
import app.serial.support.JsonDecoderBase;
import app.util.SupportUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import kotlin.math.MathKt;

public final class NineSquareButton extends AnimatedItem implements Interactive {
    public final LevelSession host;
    public final float size;
    /**
     * Fraction of zoom used as the full grid width, which cellSize returns.
     */
    public final float margin=0.06f;
    /**
     * Vertical squash applied to the square positions and to the hit rectangle.
     */
    public final float heightRatio = 0.7f;


    public NineSquareButton(LevelSession host, float size) {
        this.host = host;
        this.size = size;
    }




    @Override
    public final void draw(Canvas canvas) {
        float padding = cellSize() / 10;
        for (int i = 0; i < 3; i++) {
            for (int i2 = 0; i2 < 3; i2++) {
                // squares grow while the button is pressed
                float squareSize = cellSize() / (pressed ? 3 : 4);
                float step = cellSize() / 3 * 1.0f;
                float inset = padding * 1.0f;
                float extent = squareSize * 1.0f;
                float left = offset().x;
                float top = offset().y;
                float dx = i * step;
                float dy = i2 * step;
                // With zoom 1000 the grid is 60, the step 20, the inset 6 and the square 15 (20
                // when pressed). Square (0,0) then spans x+6 to x+15 and y+4.2 to y+10.5.
                RectF rect = new RectF(left + dx + inset, (inset + dy) * heightRatio + top, left + extent + dx, (extent + dy) * heightRatio + top);

                Paint paint = GraphicsUtils.sharedPaint;
                paint.reset();
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(GraphicsUtils.withAlpha(Color.rgb(255, 215, 0), 255));
                canvas.drawRect(rect, paint);

                paint.reset();
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(GraphicsUtils.withAlpha(MenuUtils.fillColor, 255));
                paint.setStyle(Paint.Style.STROKE);
                // The stroke width is rounded to whole pixels: 2 for a 60 px grid. Below a 15 px
                // grid it rounds to 0, which Android draws as a hairline.
                paint.setStrokeWidth(MathKt.roundToInt(cellSize() / 30));
                canvas.drawRect(rect, paint);
            }
        }

    }

    @Override
    public final boolean isFinished() {
        return ((Integer) this.host.progressTracker.value) != null;
    }

    @Override
    public final boolean hitTest(VPos touchPos) {
        // The touch area is the grid width by 0.7 times that width from the offset, so it includes
        // the gaps between squares.
        RectF rect = new RectF(offset().x, offset().y, (offset().x + cellSize()), (offset().y + cellSize() * heightRatio));
        return rect.contains(touchPos.x, touchPos.y);
    }

    @Override
    public final boolean isHidden() {
        // Hidden whenever the session's loaded flag is true.
        return host.loaded;
    }

    @Override
    public final void runAction(Function0 runnable) {
        SupportUtils.checkAndRun(this, runnable);
    }


    @Override
    public final LevelSession getGame() {
        return this.host;
    }


    @Override
    public final void update() {
        this.host.runWhenIdle(new Callback(this, 6));
    }

    public final float cellSize(){
        return this.host.zoom * margin;
    }

    public final VPos offset() {
        float top = this.host.baseHeight * 0.03f;
        // x is size times zoom, and y is 3% of the base height.
        return new VPos(this.host.zoom * this.size, top);
        }

}
