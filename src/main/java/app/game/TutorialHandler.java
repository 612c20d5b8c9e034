/*
 * Single-argument callback bound to a LevelSession; kind selects the action. Most kinds take a
 * tapped AnimatedItem or ColoredItem and start, advance or close help, reset the level, start a
 * level or sign out. Kinds 7 and 8 store per-level stat maps, kinds 12 and 13 step a Long counter
 * and return it, and kind 14 rebuilds joint shapes and starts the game loop. Kinds 18 and 19 take
 * a level path string. Any other kind, including the 20 that kind 14 registers, falls past the
 * switch: it loads the given path, records it in history and saves it encrypted.
 */
package app.game;

import android.graphics.Paint;
import android.util.Base64;

import app.events.EventFilter;
import app.hint.AnimatedItem;
import app.hint.ButtonFactory;
import app.hint.ColoredItem;
import app.imagecache.LevelList;
import app.motion.Simulator;
import app.render.JointShape;
import app.render.ShapeDrawer;
import com.solderio.JointLibObj;
import com.solderio.global.AppData;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import physics.Solid;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

public final class TutorialHandler implements Function1 {
    public final int kind;
    public final LevelSession context;

    public TutorialHandler(LevelSession levelSession, int n) {
        this.kind = n;
        this.context = levelSession;
    }

    /**
     * This overload always builds kind 9. The DebugActionTask argument only selects the overload
     * and is not stored.
     */
    public TutorialHandler(LevelSession levelSession, DebugActionTask debugActionTask) {
        this.kind = 9;
        this.context = levelSession;
    }

    @Override
    public final Object invoke(Object object) {
        Object object2;
        switch (this.kind) {
            case 19: {
                String levelPath = (String)object;
                this.context.setLevelData(levelPath);
                return Unit.INSTANCE;
            }
            case 18: {
                String suffix = (String)object;
                // levelKey becomes "path, lazyLayout value, H:M dD, suffix". The time part comes
                // from a fixed Date, so it is the same on every call. Date's getters use the
                // default time zone and no padding, giving for example "9:5 d3".
                String string = this.context.getCurrentLevelPath();
                Long l = (Long)this.context.lazyLayout.getValue();
                Date date = new Date(1750420507187L);
                String string2 = date.getHours() + ":" + date.getMinutes() + " d" + date.getDate();
                this.context.levelKey = new StringBuilder().append(string).append(", ").append(l).append(", ").append((Object)string2).append(", ").append(suffix).toString();
                return Unit.INSTANCE;
            }
            case 17: {
                object2 = (AnimatedItem)object;
                ButtonFactory.resetLevel(this.context);
                return Unit.INSTANCE;
            }
            case 16: {
                object2 = (AnimatedItem)object;
                ButtonFactory.resetLevel(this.context);
                return Unit.INSTANCE;
            }
            case 15: {
                object2 = (AnimatedItem)object;
                ButtonFactory.resetLevel(this.context);
                return Unit.INSTANCE;
            }
            case 14: {
                object2 = (Unit)object;
                BoardView worldObjectSet = this.context.worldObjects;
                ArrayList iterable = worldObjectSet.libObjects;
                ArrayList collection = new ArrayList();
                // Only JointLibObj entries among the board's library objects are kept. Each one is
                // wrapped in a JointShape, and the resulting list replaces levelObjects.
                for (Object e : iterable) {
                    if (!(e instanceof JointLibObj)) continue;
                    collection.add(e);
                }
                ArrayList collection2 = new ArrayList(collection.size());
                for (JointLibObj jointLibObj : (ArrayList<JointLibObj>)collection) {
                    Paint paint = ShapeDrawer.strokePaint;
                    collection2.add(new JointShape(jointLibObj));
                }
                this.context.levelObjects = collection2;
                // Endpoints are updated against the simulation scheduler after the new list is
                // stored. The board's items are then cleared.
                for (JointShape jointShape : (ArrayList<JointShape>)collection2) {
                    jointShape.updateEndpoints(this.context.getSimulation().scheduler);
                }
                worldObjectSet.setItems(CollectionsKt.emptyList());
                Iterable iterable3 = (Iterable)this.context.getSimulation().scheduler.getBodies();
                ArrayList collection3 = new ArrayList(10);
                // simulatedSteps becomes the largest body id. With no bodies, maxOrNull returns
                // null and longValue throws NullPointerException, so this step expects at least
                // one body.
                for (Solid solid : (Iterable<Solid>)iterable3) {
                    collection3.add(Long.valueOf(solid.getId()));
                }
                this.context.simulatedSteps = ((Number)CollectionsKt.maxOrNull((Iterable<Long>)collection3)).longValue();
                // The board is collapsed before relayout, so the layout is computed for the
                // collapsed state.
                if (worldObjectSet.expanded) {
                    worldObjectSet.toggleExpanded();
                }
                worldObjectSet.relayout();
                this.context.updateAimTargets();
                // A kind-20 handler, wrapped with an EventFilter of 3 in a ResultCallback, is
                // registered as a scheduler listener before the game loop starts. Kind 20 runs the
                // level-path code at the end of invoke.
                TutorialHandler needRedraw = new TutorialHandler(this.context, 20);
                this.context.getSimulation().scheduler.addListener(new EventFilter(3), new ResultCallback(needRedraw, this.context));
                Simulator simulator = this.context.host.gameLoop;
                simulator.start();
                return Unit.INSTANCE;
            }
            case 13: {
                // Clears the stored last-attempts count and returns the input minus one, clamped
                // at zero: 5 gives 4, and 0 gives 0.
                long l = (long)((Long)object);
                this.context.getLevelContext().setLastAttemptsNumInStat(null);
                return (l -= (long)1) < (long)0 ? (Object)Long.valueOf((long)0) : (Object)Long.valueOf(l);
            }
            case 12: {
                // Saves the current attempts count and rank as the values at last update, then
                // returns the input plus one, so 4 gives 5.
                long l = (long)((Long)object);
                AppData.LevelContext levelContext = this.context.getLevelContext();
                levelContext.setLastAttemptsNumInStat(Integer.valueOf(levelContext.getAttemptsNum()));
                levelContext.setNumCompleWhenLastUpdate(LevelHelper.currentRank());
                return (Object)Long.valueOf(l += (long)1);
            }
            case 11: {
                object2 = (AnimatedItem)object;
                // Signs out through the active game's activity with default sign-in options, then
                // removes the tapped item from hudItems. LevelProgress.activeGame must be set
                // first.
                MainGameActivityHelper activeGame = LevelProgress.activeGame;
                MainGameActivityHelper gameContext = activeGame;
                GoogleSignIn.getClient(gameContext.activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
                this.context.hudItems = CollectionsKt.minus((Iterable)this.context.hudItems, object2);
                return Unit.INSTANCE;
            }
            case 10: {
                object2 = (AnimatedItem)object;
                this.context.setUiControls(null);
                // UI controls are cleared first; the kind-15 DebugActionTask then waits until the
                // session is idle.
                this.context.runWhenIdle(new DebugActionTask(15));
                return Unit.INSTANCE;
            }
            case 9: {
                object2 = (AnimatedItem)object;
                LevelList levelList = this.context.host.levelList;
                // Starts a level through the level list and raises the stored rate-later press
                // count by one.
                levelList.startLevel(true);
                LevelSession levelSession = this.context;
                AppData appData = levelSession.host.getAppData();
                appData.setRateLaterPressCount(appData.getRateLaterPressCount() + 1);
                ArrayList recentTimestamps = RankingRateUtils.recentTimestamps;
                return Unit.INSTANCE;
            }
            case 8: {
                LevelSession levelSession = this.context;
                Map map = (Map)object;
                // Marks LevelHelper initialized and stores the time-stat map under the current
                // level path.
                LevelHelper.initialized = true;
                RankManager.timeStats.put(levelSession.getCurrentLevelPath(), map);
                return Unit.INSTANCE;
            }
            case 7: {
                LevelSession levelSession = this.context;
                Map map = (Map)object;
                // Same as kind 8, but the map goes to the completion stats.
                LevelHelper.initialized = true;
                RankManager.completeStats.put(levelSession.getCurrentLevelPath(), map);
                return Unit.INSTANCE;
            }
            case 6: {
                object2 = (ColoredItem)object;
                LevelSession levelSession = this.context;
                // The current time is recorded as lastStartMs before the controls are hidden.
                levelSession.lastStartMs = System.currentTimeMillis();
                levelSession.setUiControls(null);
                return Unit.INSTANCE;
            }
            case 5: {
                object2 = (AnimatedItem)object;
                LevelSession levelSession = this.context;
                Analytics analytics = MainGameActivityHelper.eventLogger;
                String eventName = "help_skipped";
                // Logs help_skipped with a kind-4 BundleFiller, then animates help from the
                // current time.
                BundleFiller bundleData = new BundleFiller(analytics, 4);
                analytics.logEvent(eventName, bundleData);
                long l = System.currentTimeMillis();
                HelpFlow.animateHelp(l, levelSession);
                return Unit.INSTANCE;
            }
            case 4: {
                object2 = (AnimatedItem)object;
                HelpFlow.startHelp(this.context);
                return Unit.INSTANCE;
            }
            case 3: {
                object2 = (ColoredItem)object;
                this.context.setUiControls(null);
                return Unit.INSTANCE;
            }
            case 2: {
                object2 = (ColoredItem)object;
                HelpFlow.advanceHelpPage(this.context);
                return Unit.INSTANCE;
            }
            case 1: {
                object2 = (AnimatedItem)object;
                LevelSession levelSession = this.context;
                // Clears progress, turns off the help prompt, logs help_shown and clears snapshot
                // history. The open-list setting then chooses between opening the level list and
                // re-entering the current level directly.
                levelSession.progressTracker.setValue(null);
                MainGameActivityHelper host = levelSession.host;
                AppData appData = host.getAppData();
                appData.setPromptHelp(Boolean.FALSE);
                MainGameActivityHelper.eventLogger.logEvent("help_shown");
                levelSession.snapshotHistory.clear();
                if (host.getAppData().isOpenListWhenStartGame()) {
                    LevelList levelList = host.levelList;
                    levelList.startLevel(true);
                } else {
                    LevelProgress.enterLevel(host, levelSession.getCurrentLevelPath(), true);
                }
                return Unit.INSTANCE;
            }
            case 0: {
                object2 = (ColoredItem)object;
                // Logs guide_later_clicked before starting help.
                Analytics analytics = MainGameActivityHelper.eventLogger;
                String string = "guide_later_clicked";
                analytics.logEvent(string);
                HelpFlow.startHelp(this.context);
                return Unit.INSTANCE;
            }
        }
        // Reached for kind 20 and for any kind outside 0 to 19. The argument must be a level path
        // String.
        String levelPath = (String)object;
        LevelSession levelSession = this.context;
        levelSession.setLevelData(levelPath);
        ArrayList arrayList = levelSession.levelHistory;
        arrayList.add(levelPath);
        // History keeps at most 60 paths. Adding a 61st removes the oldest at index 0, so the size
        // returns to 60.
        if (arrayList.size() > 60 && !arrayList.isEmpty()) {
            arrayList.remove(0);
        }
        AppData.LevelContext levelContext = levelSession.getLevelContext();
        // Each save draws a new 32-byte random salt and derives the key from it and the Crypto
        // passphrase, so the same path encrypts differently on every call.
        String passphrase = Crypto.scratchC.toString();
        byte[] salt = new byte[32];
        SecureRandom random = Crypto.random;
        random.nextBytes(salt);
        SecretKeySpec keySpec = Crypto.deriveKey(passphrase, salt);
        String encrypted;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is one cipher block long, 16 bytes for AES, and is random for each save.
            byte[] iv = new byte[cipher.getBlockSize()];
            random.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(levelPath.getBytes(Charset.forName("UTF-8")));
            // Flag 0 is Base64.DEFAULT, which wraps long output and ends each part with a newline,
            // so each "]" follows a newline.
            Charset charset = Charsets.UTF_8;
            // Stored as "salt]iv]ciphertext", each part Base64-encoded.
            encrypted = String.format("%s%s%s%s%s",
                    new String(Base64.encode(salt, 0), charset),
                    "]",
                    new String(Base64.encode(iv, 0), charset),
                    "]",
                    new String(Base64.encode(cipherText, 0), charset));
        } catch (GeneralSecurityException e) {
            // setLevelData and history are already updated at this point. On failure savedLevel
            // keeps its old value and the exception propagates unchecked.
            throw new RuntimeException(e);
        }
        levelContext.setSavedLevel(encrypted);
        return Unit.INSTANCE;
    }
}
