/*
 * Static helpers shared by the game screen: resource loading, and conversions between screen
 * positions (VPos) and world points through a ViewTransform. They also widen the world view for
 * wide screens and run the level lifecycle steps of loading, leaving and resetting a level. The
 * lifecycle helpers cast each LevelHolder to MainGameActivityHelper and work through its
 * LevelSession, sensor reader and simulator.
 */
package com.solderio.global;

import app.game.LevelJson;
import app.game.Logger;
import app.game.MainGameActivityHelper;
import app.game.MultiModeAction;
import app.game.SensorController;
import app.game.TaskDispatcher;
import app.motion.Simulator;

import com.solderio.PhysplayUserInfo;

import geom.Point2;

import physics.Solid;

import world.PhysParam;
import world.WorldView;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

import kotlin.Unit;

public abstract class GameUtils {
    public static final Logger logger = new Logger("SOLDERIO");

    public static final Bitmap decodeBitmapResource(Resources resources, int i) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off scaling keeps the decoded bitmap at its stored pixel size instead of scaling
        // it to the screen density.
        options.inScaled = false;
        options.inDensity = 0;
        return BitmapFactory.decodeResource(resources, i, options);
    }

    public static final long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static final ViewTransform fitViewport(ViewTransform viewTransform) {
        // Target width factor: the view's aspect ratio divided by 2.05, never below 1. For example
        // a 2460 by 1000 view gives 1.2.
        double d3 = viewTransform.viewWidth / viewTransform.viewHeight / 2.05d;
        if (d3 < 1.0d) {
            d3 = 1.0d;
        }
        WorldView worldView = viewTransform.worldView;
        // Factor still needed relative to the current world width. With an untouched world
        // (current width equal to the original) and a target of 1.2, d5 is 1.2, so width 10
        // becomes 12 and x0 moves left by 1 to keep the centre. A second call then gets d5 of 1
        // and changes nothing.
        double d5 = d3 / (worldView.width / viewTransform.origWorldView.width);
        double d6 = d5 - 1;
        // Changes under 1% are ignored and the same transform is returned.
        if (Math.abs(d6) > 0.01d) {
            double width = worldView.width;
            viewTransform = ViewTransform.withWorldView(viewTransform, new WorldView(d5 * width, worldView.x0 - d6 * width / 2, worldView.y0));
        }
        return viewTransform;
    }

    public static void loadLevelInto(LevelHolder levelHolder, String str, int i) {
        // Each flag is on when its bit is clear, so passing 0 turns all three on.
        boolean z = (i & 8) == 0;
        boolean z2 = (i & 4) == 0;
        boolean z4 = (i & 2) == 0;
        MainGameActivityHelper game = (MainGameActivityHelper) levelHolder;
        LevelSession levelView = game.levelView;
        // Set before loading, so it names the new level even if the load throws.
        levelView.currentLevelPath = str;
        boolean z3 = z2 || z;
        try {
            LevelJson levelJson = game.loadLevel(str, z3);
            // isInitial is passed on only when bit 4 is set, that is when z2 is false.
            game.levelView.loadLevelWithCallback(levelJson.json, levelJson.isInitial && !z2, z4, new MultiModeAction(z2, game, 0));
        } catch (Throwable th) {
            // The saved state could not be loaded: drop it and load the level again
            Throwable thA = th;
            if (thA != null) {
                game.logger.logError(thA.getMessage(), thA);
                // The retry runs without the saved level for this path. A failure in the retry is
                // not caught here and propagates to the caller.
                game.getAppData().forLevel(str).setSavedLevel(null);
                LevelJson levelJson2 = game.loadLevel(str, z2 || z);
                LevelSession levelView2 = game.levelView;
                levelView2.loadLevelWithCallback(levelJson2.json, levelJson2.isInitial && !z2, z4, new MultiModeAction(z2, game, 0));
            }
        }
    }

    public static final float toPixels(double d, ViewTransform viewTransform) {
        // Converts a world length to pixels by scaling with view width over world width. For
        // example, 2 units in a 10-wide world on a 1000-pixel view is 200 pixels.
        return (float) d * viewTransform.viewWidth / (float) viewTransform.worldView.width;
    }

    public static final Point2 vposToPoint(VPos vPos, ViewTransform viewTransform) {
        // Each screen coordinate is mapped through the transform into world space; toVPos goes the
        // other way through toScreenX and toScreenY.
        double worldX = viewTransform.toWorldX(vPos.x);
        double worldY = viewTransform.toWorldY(vPos.y);
        Point2 point2 = new Point2(worldX, worldY);
        return point2;
    }

    public static final String getString(int i) {
        Resources resources = MainGameActivityHelper.resources;
        return resources.getString(i);
    }

    public static final Point2 toPoint(VPos vPos) {
        // Copies the coordinates without any transform, widening float to double.
        return new Point2(vPos.x, vPos.y);
    }

    public static final PhysplayUserInfo userInfo(Solid userHolder) {
        return (PhysplayUserInfo) userHolder.getUserData();
    }

    /**
     * Loads the given level JSON with its own isInitial flag, the second flag false and a
     * MultiModeAction built with false.
     */
    public static void showLevel(MainGameActivityHelper game, LevelJson levelJson, int i) {
        LevelSession levelView = game.levelView;
        levelView.loadLevelWithCallback(levelJson.json, levelJson.isInitial, false, new MultiModeAction(false, game, 0));
    }

    public static final void leaveSimulation(LevelHolder levelHolder, boolean z) {
        if (z) {
            MainGameActivityHelper restarted = (MainGameActivityHelper) levelHolder;
            // A restart reloads the current level with flags 0, so every optional step of
            // loadLevelInto is on.
            loadLevelInto(restarted, restarted.gameStore.levelName(), 0);
            return;
        }
        MainGameActivityHelper game = (MainGameActivityHelper) levelHolder;
        SensorController sensors = game.shakeSensorReader;
        if (sensors != null) {
            sensors.setListener(null);
        }
        // The freeze parameter is set to 1.0 before the world is restored.
        PhysParam.isFreezeEnabled.value = 1.0;
        game.levelView.restoreWorld();
    }

    public static final VPos toVPos(Point2 point2, ViewTransform viewTransform) {
        return new VPos(viewTransform.toScreenX(point2.x), viewTransform.toScreenY(point2.y));
    }

    public static final String getString(int i, Object... objArr) {
        Resources resources = MainGameActivityHelper.resources;
        // A copy of the arguments is passed as the format arguments.
        return resources.getString(i, Arrays.copyOf(objArr, objArr.length));
    }

    /**
     * Resets the level's play: the sensor listener is let go, a run stops on the simulation
     * thread (as the pause does) and the scene is then reset, fully when full is set. Used when a
     * level is entered, left for the list, or its sensor mode changes.
     */
    public static final void resetGame(LevelHolder levelHolder, boolean full) {
        MainGameActivityHelper game = (MainGameActivityHelper) levelHolder;
        SensorController sensors = game.shakeSensorReader;
        if (sensors != null) {
            sensors.setListener(null);
        }
        Simulator simulator = game.gameLoop;
        simulator.scheduler.runOrInline(new TaskDispatcher(simulator, 3), stopped -> {
            game.levelView.resetScene(full);
            return Unit.INSTANCE;
        });
        game.levelView.setSimulating(false);
    }

    /** The name the callers use for toPoint. */
    public static final Point2 vposToPointRaw(VPos vPos) {
        return toPoint(vPos);
    }

    /** The names the callers use for getString. */
    public static final String getString2(int i) {
        return getString(i);
    }

    public static final String getFormattedString(int i, Object... objArr) {
        return getString(i, objArr);
    }

    public static final String resolveString(int i) {
        return getString(i);
    }
}
