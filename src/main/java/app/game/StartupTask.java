/*
 * Performs one action on the MainGameActivityHelper chosen by kind, which is fixed at
 * construction, and returns Unit, except kind 1, which returns a new AppData built from the
 * activity's preferences. The actions include logging and opening the rating link, Drive sync,
 * drawing a frame and reposting the pending startup task, updating level states, simulator
 * scheduling, resetting preference flags and clearing stored images. Kind values outside 0 to 11
 * fall through to the image-clearing branch.
 */
package app.game;

import android.content.SharedPreferences;
import android.os.Handler;

import app.imagecache.LevelList;
import app.motion.Simulator;
import app.util3.Helpers;
import com.solderio.DriveSyncKt;
import com.solderio.global.AppData;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.LevelSession;

import java.io.File;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartupTask implements Function0 {
    public final int kind;
    public final MainGameActivityHelper helper;

    public StartupTask(MainGameActivityHelper mainGameActivityHelper, int i) {
        this.kind = i;
        this.helper = mainGameActivityHelper;
    }

    @Override
    public final Object invoke() {
        LevelSession session = null;
        Simulator simulator = null;
        LevelSession store = null;
        LevelList levelList = null;
        Handler handler = null;
        Unit unit = Unit.INSTANCE;
        // Starts true and is cleared only in kind 2, when no Drive write is due.
        boolean syncNeeded = true;
        MainGameActivityHelper mainGameActivityHelper = this.helper;
        switch (this.kind) {
            case 0:
                mainGameActivityHelper.getClass();
                MainGameActivityHelper.eventLogger.logEvent("rated_open_link_nd");
                Helpers.openRateLink(mainGameActivityHelper);
                return unit;
            case 1:
                // Mode 0 is Context.MODE_PRIVATE, so these preferences belong to this activity
                // alone.
                SharedPreferences preferences = mainGameActivityHelper.activity.getPreferences(0);
                return new AppData(preferences, mainGameActivityHelper);
            case 2:
                AppData appData = mainGameActivityHelper.getAppData();
                long drivePoints = appData.getLastWriteDrivePoints();
                long points = appData.getPoints();
                // sync only when points changed and the last drive write is at least 15 minutes old
                if (drivePoints == points || !GraphicsUtils.isExpired(appData.getLastWriteDriveTs(), 900000L)) {
                    syncNeeded = false;
                }
                // The Drive sync runs in either case and receives whether a write is due.
                DriveSyncKt.syncConfigWithDrive(mainGameActivityHelper, syncNeeded);
                return unit;
            case 3:
                // Kind 3 draws one frame, then posts helper.pendingStartup to the main handler
                // after 5 ms; a failed draw is logged and the repost still happens, so a drawing
                // error does not stop the repost.
                try {
                    GameView gameView = mainGameActivityHelper.gameView;
                    if (gameView == null) {
                        gameView = null;
                    }
                    gameView.drawFrame(false);
                } catch (Throwable th) {
                    try {
                        Logger logger = mainGameActivityHelper.logger;
                        String message = th.getMessage();
                        String str;
                        // A throwable without a message is logged with an empty string.
                        if (message != null) {
                            str = message;
                        } else {
                            str = "";
                        }
                        logger.logError(str, th);
                    } catch (Throwable th2) {
                        // If logging itself fails, the pending task is still posted before that
                        // logging error is rethrown.
                        StartupTask pending = mainGameActivityHelper.pendingStartup;
                        if (pending != null) {
                            Handler mainHandler = mainGameActivityHelper.mainHandler;
                            if (mainHandler != null) {
                                handler = mainHandler;
                            }
                            handler.postDelayed(new WrappedRunnable(pending, 0), 5L);
                        }
                        throw th2;
                    }
                }
                // Reached after a successful draw or a logged failure.
                StartupTask next = mainGameActivityHelper.pendingStartup;
                if (next != null) {
                    Handler nextHandler = mainGameActivityHelper.mainHandler;
                    if (nextHandler != null) {
                        handler = nextHandler;
                    }
                    handler.postDelayed(new WrappedRunnable(next, 0), 5L);
                }
                return unit;
            case 4:
                LevelList bundleHolder = mainGameActivityHelper.worldList;
                if (bundleHolder != null) {
                    levelList = bundleHolder;
                }
                levelList.updateLevelStates();
                return unit;
            case 5:
                MainGameActivityHelper.eventLogger.logEvent("sensor_tuning_cancel");
                LevelSession activeStore = mainGameActivityHelper.gameStore;
                if (activeStore != null) {
                    store = activeStore;
                }
                // The LevelComplete action goes to the session's simulation scheduler through
                // runOrInline, together with a kind 3 TaskDispatcher on the same simulation.
                Simulator storeSimulation = store.getSimulation();
                TaskDispatcher taskDispatcher = new TaskDispatcher(storeSimulation, 3);
                LevelComplete levelComplete = new LevelComplete(storeSimulation, store, mainGameActivityHelper, 1);
                storeSimulation.scheduler.runOrInline(taskDispatcher, levelComplete);
                return unit;
            case 6:
                mainGameActivityHelper.getAppData().setDisabledAds(false);
                mainGameActivityHelper.getAppData().setDisabledImages(false);
                return unit;
            case 7:
                mainGameActivityHelper.testMode = false;
                return unit;
            case 8:
                Simulator gameLoop = mainGameActivityHelper.gameLoop;
                if (gameLoop != null) {
                    simulator = gameLoop;
                }
                // Both dispatchers target the same game loop and differ only in kind, 3 and 2.
                TaskDispatcher taskDispatcher3 = new TaskDispatcher(simulator, 3);
                TaskDispatcher taskDispatcher2 = new TaskDispatcher(simulator, 2);
                simulator.scheduler.runOrInline(taskDispatcher3, taskDispatcher2);
                return unit;
            case 9:
                mainGameActivityHelper.getAppData().setPromptHelp(Boolean.TRUE);
                return unit;
            case 10:
                // Kinds 10 and 11 do the same thing: refresh the current game session.
                LevelSession currentStore = mainGameActivityHelper.gameStore;
                if (currentStore != null) {
                    session = currentStore;
                }
                session.refresh();
                return unit;
            case 11:
                LevelSession currentStore2 = mainGameActivityHelper.gameStore;
                if (currentStore2 != null) {
                    session = currentStore2;
                }
                session.refresh();
                return unit;
            default:
                // listFiles returns null when the images directory is missing, and then nothing is
                // deleted; File.delete removes only plain files and empty directories, so
                // non-empty subdirectories remain.
                File[] files = new File(mainGameActivityHelper.activity.getFilesDir(), "images").listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
                // After the images are cleared, three AppData flags are reset to false.
                mainGameActivityHelper.getAppData().setDisabledFailureMsg(false);
                mainGameActivityHelper.getAppData().setDisabledSimulInHelp(false);
                mainGameActivityHelper.getAppData().setDisabledImages(false);
                return unit;
        }
    }
}
