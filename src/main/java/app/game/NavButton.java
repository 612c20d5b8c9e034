package app.game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import app.hint.CircleNode;
import app.hint.MenuUtils;

import com.solderio.global.LevelSession;

import kotlin.jvm.functions.Function0;

/**
 * A vote button of the level-complete screen (PuzzleAction 7): a small round button with an arrow
 * pointing up (like) or down (dislike), centred at x × zoom, y × baseHeight. A tap runs the action
 * (LikeAction / ActionTask 5), which takes both vote buttons off the HUD itself, so the tap leaves
 * the other HUD items in place.
 */
public final class NavButton extends CircleNode {
    public final LevelSession game;
    public final boolean up;
    public final float x;
    public final float y;
    public final Function0 action;

    public NavButton(LevelSession game, boolean up, float x, float y, Function0 action) {
        this.game = game;
        this.up = up;
        this.x = x;
        this.y = y;
        this.action = action;
    }

    @Override
    public final LevelSession getGame() {
        return this.game;
    }

    @Override
    public final float getWidthRatio() {
        return this.x;
    }

    @Override
    public final float getHeightRatio() {
        return this.y;
    }

    @Override
    public final float getRadiusScale() {
        return 0.03f;
    }

    @Override
    public final boolean isInteractive() {
        return false;
    }

    @Override
    public final void draw(Canvas canvas) {
        CircleNode.drawDefault(this, canvas, MenuUtils.isFlagSet(), 6);
        drawOutline(canvas, true);
        // The arrow: a filled triangle over the middle half of the circle, tip up for a like and
        // down for a dislike.
        float half = getRadius() * 0.5f;
        float tip = this.up ? -half : half;
        Path path = new Path();
        path.moveTo(getCenterX(), getCenterY() + tip);
        path.lineTo(getCenterX() - half, getCenterY() - tip);
        path.lineTo(getCenterX() + half, getCenterY() - tip);
        path.close();
        Paint paint = getStrokePaint();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    @Override
    public final void update() {
        this.action.invoke();
    }
}
