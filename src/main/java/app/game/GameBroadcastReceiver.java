/*
 * Passes a received broadcast into the current level's physics world. From the target game helper
 * it reaches the level screen's world, and the world's engine runs a WorldTask together with an
 * IntentTask that carries the intent. If an exception occurs, it is logged and a tap sound plays
 * through the shared helper when one is set. The error logger also gets the exception once the
 * analytics session time has aged past 10000 ms.
 */
package app.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelScreen;

import sim.World;

/**
 * Kind 0 hands the intent to the game's engine. (Kind 1, appcompat's night-mode receiver, is in
 * leftout/.)
 */
public final class GameBroadcastReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object target;

    public GameBroadcastReceiver(MainGameActivityHelper target) {
        super();
        this.kind = 0;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The only constructor sets kind to 0, so this switch has just the one handled branch.
        switch (this.kind) {
            case 0:
                try {
                    MainGameActivityHelper game = (MainGameActivityHelper) this.target;
                    LevelScreen level = game.screen;
                    World world = level.world();

                    WorldTask getter = new WorldTask(world, 3);
                    IntentTask supplier = new IntentTask(world, intent, this, 0);
                    world.engine.run(getter, supplier);
                } catch (Exception exception) {
                    String msg = exception.getMessage();
                    Log.e("SOLDERIO", msg, exception);

                    SoundManager tracker = MainGameActivityHelper.sharedHelper;
                    if (tracker != null) {
                        tracker.playTapSound(true);
                    }

                    Analytics analytics = MainGameActivityHelper.eventLogger;
                    // sessionTime is reset before reporting, so the next failure is reported only
                    // after isExpired again accepts it against the 10000 ms span.
                    if (analytics != null && GraphicsUtils.isExpired(analytics.sessionTime, 10000L)) {
                        analytics.sessionTime = System.currentTimeMillis();
                        app.util2.ErrorLogger.report(msg, exception, analytics, "phys_error");
                    }
                }
                return;
        }
    }
}
