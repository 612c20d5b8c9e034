/*
 * Robolectric tests of the game's online features, run against a local ContentServer that serves a
 * temporary folder, and against the FirebaseDatabase instance. serve() first starts the game
 * without a server, then publishes a level into the folder, starts the server and points the
 * content.url system property at it. Every later start() therefore syncs from that server. Each
 * start() destroys the previous activity first, so every call acts as a relaunch. The sync tests
 * poll in 100 ms idle steps until the expected state appears, while the medal and like tests seed
 * or read paths under levels/ in the database. tearDown restores the property, closes the server
 * and empties the database.
 */
package com.solderio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.FadeInBitmapDrawer;
import app.game.LikeAction;
import app.game.MainGameActivityHelper;
import app.game.RankManager;
import app.hint.ButtonWidget;
import app.imagecache.DiskImageCache;
import com.google.firebase.database.FirebaseDatabase;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import kotlin.jvm.internal.Ref;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import server.ContentServer;

/** The online parts against the stand-ins: the content server and the database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineTest {
    /**
     * Holds content.url as it was before the test so that tearDown can put it back; null means the
     * property was unset and is cleared instead.
     */
    private final String offline = System.getProperty("content.url");
    private ContentServer server;
    private ActivityController<MainActivity> running;

    @After
    public void tearDown() {
        if (offline == null) {
            System.clearProperty("content.url");
        } else {
            System.setProperty("content.url", offline);
        }
        if (server != null) {
            server.close();
        }
        // Setting the root to null removes every path a test wrote, so stats and likes from one
        // test don't add up in the next.
        FirebaseDatabase.getInstance().getReference("").setValue(null);
    }

    private static String asset(String name) throws Exception {
        // Reads a shipped level from the app's assets as UTF-8 text, which the tests then edit by
        // string replacement.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("world-files2/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The game started once (offline) puts the level on the content stand-in; the next start is online. */
    private File serve(String name, String level) throws Exception {
        // This launch happens before content.url is set, so it runs without a server; only starts
        // after serve returns see the URL.
        start();
        File content = Files.createTempDirectory("content").toFile();
        AppStart.publish(content, name, level);
        server = new ContentServer(content);
        System.setProperty("content.url", server.url());
        // Returns the served file so that a test can rewrite it, or move its modification time, to
        // offer a newer version.
        return new File(content, "solderio/levels2/" + name);
    }

    /** Starts the game again, as the player closing and reopening it. */
    private MainGameActivityHelper start() {
        if (running != null) {
            running.pause().stop().destroy();
        }
        running = Robolectric.buildActivity(MainActivity.class).setup();
        return LevelProgress.INSTANCE.getActiveGame();
    }

    private static boolean syncFailed() {
        // A sync failure is any SOLDERIO log entry whose throwable has a stack frame from a class
        // whose name contains LevelFileSync.
        return ShadowLog.getLogsForTag("SOLDERIO").stream().anyMatch(entry -> entry.throwable != null
                && Arrays.stream(entry.throwable.getStackTrace()).anyMatch(frame -> frame.getClassName().contains("LevelFileSync")));
    }

    private static DiskImageCache listed(MainGameActivityHelper host, String name) {
        // get() throws when the level is missing from the list, which fails the test.
        return host.worldList.getLevels().stream().filter(level -> level.key.equals(name)).findFirst().get();
    }

    @Test
    public void aChangedLevelIsDownloadedVerifiedSavedAndShownInTheList() throws Exception {
        // the update moves level 1 into the tutorial's group
        File served = serve("lev1.ps", asset("lev1.ps").replace("\"e7\":1}", "\"e7\":0}"));
        MainGameActivityHelper host = start();
        File saved = new File(host.getLoadedLevelsDir(), "lev1.ps");
        // Polls at most 100 times at 100 ms each, about 10 s, and stops as soon as the group index
        // reads 0; the assertion below turns a timeout into a failure.
        for (int i = 0; i < 100 && listed(host, "lev1.ps").source.getGroupIdx() != 0; i++) {
            AppStart.idle(100);
        }
        assertEquals(0, listed(host, "lev1.ps").source.getGroupIdx());
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(saved.toPath()));
        // The times are compared in whole seconds, so 1234567 ms and 1234000 ms both give 1234 and
        // sub-second differences don't matter.
        assertEquals(served.lastModified() / 1000, saved.lastModified() / 1000);
    }

    @Test
    public void anUpdateDroppedFromTheManifestIsRemovedAndTheShippedLevelComesBack() throws Exception {
        File served = serve("lev1.ps", asset("lev1.ps").replace("\"e7\":1}", "\"e7\":0}"));
        MainGameActivityHelper host = start();
        File saved = new File(host.getLoadedLevelsDir(), "lev1.ps");
        for (int i = 0; i < 100 && !saved.exists(); i++) {
            AppStart.idle(100);
        }
        assertTrue(saved.exists());
        // Writing an empty list file next to the level leaves the manifest without lev1.ps, so the
        // next start finds no update for it.
        Files.writeString(new File(served.getParentFile(), "list").toPath(), "");
        host = start();
        for (int i = 0; i < 100 && listed(host, "lev1.ps").source.getGroupIdx() != 1; i++) {
            AppStart.idle(100);
        }
        assertEquals(1, listed(host, "lev1.ps").source.getGroupIdx());
        assertTrue(!saved.exists());
    }

    @Test
    public void aCorruptFileIsRejectedAndTheLevelBeforeItKept() throws Exception {
        File served = serve("lev1.ps", asset("lev1.ps").replace("\"e7\":1}", "\"e7\":0}"));
        MainGameActivityHelper host = start();
        File saved = new File(host.getLoadedLevelsDir(), "lev1.ps");
        for (int i = 0; i < 100 && !saved.exists(); i++) {
            AppStart.idle(100);
        }
        byte[] good = Files.readAllBytes(saved.toPath());
        // a newer file that is no level: its verification fails, so the sync stops with an error
        Files.writeString(served.toPath(), good.length + " bytes lost");
        // Moving the time 5 s forward makes the served file newer than the saved copy, so the next
        // start tries to download it.
        served.setLastModified(served.lastModified() + 5000);
        host = start();
        for (int i = 0; i < 100 && !syncFailed(); i++) {
            AppStart.idle(100);
        }
        assertTrue(syncFailed());
        assertArrayEquals(good, Files.readAllBytes(saved.toPath()));
        assertEquals(0, listed(host, "lev1.ps").source.getGroupIdx());
    }

    @Test
    public void solvingALevelEarnsTheMedalItsPlayersStatsGive() throws Exception {
        // one of five players solved the tutorial in fewer attempts, one in less time
        FirebaseDatabase.getInstance().getReference("levels/lev37").setValue(Map.of(
                "complete", Map.of("0", 1L, "1000", 4L), "time", Map.of("0", 1L, "100000", 4L)));
        // These static maps outlive a test, so they are cleared to make the rank come from the
        // values just written.
        RankManager.completeStats.clear();
        RankManager.timeStats.clear();
        MainGameActivityHelper host = AppStart.openTutorial();
        LevelSession session = host.gameStore;
        // the player's plank from the library, lying across the pit
        String plank = "{\"1Dxp\":7,\"2Dxp\":{\"q\":0,\"z\":0},\"3Dxp\":0.0,\"4Dxp\":\"pine wood\",\"5Dxp\":{\"type\":\"byWidth\",\"zWidth\":0.02},"
                + "\"7Dxp\":false,\"8Dxp\":{\"type\":\"rect\",\"k\":3550,\"m\":3200,\"r\":2600,\"v\":200,\"o\":0.0},\"9Dxp\":{\"e11\":true,\"e13\":0}}";
        // Inserting text before the end of the objects array appends the plank as the level's last
        // object.
        session.loadLevel(asset("lev37.ps").replace("],\"joints\":[]},\"objectsLibrary", "," + plank + "],\"joints\":[]},\"objectsLibrary"), false);
        session.playButton.update();
        // Allows up to 300 × 100 ms = 30 s for the run to end; the extra 500 ms lets the result
        // screen build its items.
        for (int i = 0; i < 300 && !session.levelEnded; i++) {
            AppStart.idle(100);
        }
        AppStart.idle(500);
        // "only one player did better": the second medal, fading in over the result
        assertEquals(Integer.valueOf(2), session.getLevelContext().getAttemptsRank());
        assertTrue(session.uiControls.stream().anyMatch(item -> item instanceof FadeInBitmapDrawer));
        // and the run is counted into the stats
        Map<?, ?> complete = (Map<?, ?>) FirebaseDatabase.getInstance().getReference("levels/lev37/complete").get().getResult().getValue();
        // The seeded counts under complete sum to 1 + 4 = 5; a total of 6 means this run added
        // exactly one.
        assertEquals(6L, complete.values().stream().mapToLong(count -> (Long) count).sum());
    }

    @Test
    public void aLikeIsCountedForTheLevelAndForThePlayersRank() throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        LevelSession session = host.gameStore;
        // LikeAction takes the button list through a Kotlin ObjectRef, which here holds an empty
        // list.
        Ref.ObjectRef buttons = new Ref.ObjectRef();
        buttons.element = List.of();
        new LikeAction(session, buttons, false, new ButtonWidget(session, "like", 0.5f, 0.5f, 0.04f, 1f)).invoke();
        // Waits 3200 ms so that the like's database writes finish before they are read.
        AppStart.idle(3200);
        assertEquals(1L, FirebaseDatabase.getInstance().getReference("levels/lev37/like").get().getResult().getValue());
        // The single like is counted once under levels/lev37 and once under levels1/lev37.
        assertEquals(1L, FirebaseDatabase.getInstance().getReference("levels1/lev37/like").get().getResult().getValue());
    }
}
