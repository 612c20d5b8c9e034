package com.solderio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import app.game.MainGameActivityHelper;
import com.solderio.global.AppData;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import physics.Particle;
import physics.event.CollisionEvent;
import server.ContentServer;
import util.AppUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = AppStart.Screen.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
    /** The item sounds the mixer hands out in turn, and its paired and edge sounds. */
    private static final int[] IMPACT_SOUNDS = {R.raw.sound_hit_1, R.raw.sound_hit_2, R.raw.sound_hit_3,
        R.raw.sound_hit_4, R.raw.sound_hit_5, R.raw.sound_hit_6, R.raw.sound_fall, R.raw.sound_rotate};

    private static void tap(MainGameActivityHelper host, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        host.gameView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppStart.idle(300);
    }

    private static ShadowSoundPool pool(MainGameActivityHelper host) {
        return shadowOf((SoundPool) host.activityHelper.pool.primary);
    }

    /**
     * The volumes the sound pool was asked to play the raw sound at, once the sounds thread is done:
     * a mixed impact's task on that thread queues the play there again, so it takes two rounds.
     */
    private static List<ShadowSoundPool.Playback> played(MainGameActivityHelper host, int raw) throws Exception {
        host.activityHelper.executor.submit(() -> { }).get();
        host.activityHelper.executor.submit(() -> { }).get();
        return pool(host).getResourcePlaybacks(raw);
    }

    /** The mixer (SimulationState.rangeDetected, as the run loop posts it) gets the ball hitting the end wall. */
    private static void ballHitsWall(MainGameActivityHelper host, double impulse) {
        List<?> bodies = host.gameLoop.scheduler.container.objects;
        Particle ball = (Particle) bodies.stream().filter(b -> !((Particle) b).isFixed).findFirst().get();
        Particle wall = (Particle) bodies.stream().filter(b -> ((Particle) b).isFixed).reduce((x, y) -> y).get();
        host.gameLoop.state.rangeDetected(List.of(new CollisionEvent(ball, wall, impulse)));
    }

    private static List<ShadowSoundPool.Playback> impacts(MainGameActivityHelper host) throws Exception {
        List<ShadowSoundPool.Playback> all = new ArrayList<>();
        for (int raw : IMPACT_SOUNDS) {
            all.addAll(played(host, raw));
        }
        return all;
    }

    @Test
    public void aHudPressPlaysTheClick() throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        played(host, R.raw.sound_click);
        pool(host).clearPlayed();
        // the top bar's next-level button
        tap(host, 1105, 63);
        List<ShadowSoundPool.Playback> clicks = played(host, R.raw.sound_click);
        assertEquals(1, clicks.size());
        assertEquals(0.1f, clicks.get(0).leftVolume, 0f);
    }

    @Test
    public void collisionsOfARunAskForImpactSoundsAtTheMixersVolume() throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        // a run: the ball rolls down and falls into the pit
        host.gameStore.playButton.update();
        for (int i = 0; i < 300 && !host.gameStore.levelEnded; i++) {
            AppStart.idle(100);
        }
        List<ShadowSoundPool.Playback> run = impacts(host);
        assertFalse(run.isEmpty());
        for (ShadowSoundPool.Playback hit : run) {
            assertTrue(hit.leftVolume > 0.01f && hit.leftVolume <= 1f);
        }

        // The ball is the level's only moving body, so its size is the reference and the volume of
        // a first hit of a pair is the impulse; within 100 ms of it a second impact plays nothing.
        AppStart.idle(200);
        pool(host).clearPlayed();
        ballHitsWall(host, 0.5);
        ballHitsWall(host, 0.9);
        List<ShadowSoundPool.Playback> hits = impacts(host);
        assertEquals(1, hits.size());
        assertEquals(0.5f, hits.get(0).leftVolume, 1e-6f);
    }

    @Test
    public void soundSwitchedOffIsKeptAndNothingPlays() throws Exception {
        MainGameActivityHelper host = AppStart.openTutorial();
        // the top bar's sound button
        tap(host, 681, 70);
        played(host, R.raw.sound_click);
        pool(host).clearPlayed();
        tap(host, 1105, 63);
        assertTrue(played(host, R.raw.sound_click).isEmpty());
        // stored: the settings the next start reads have it off
        assertTrue(new AppData(host.activity.getPreferences(0), host).isDisabledSound());
    }

    @Test
    public void theAcceptedMusicOfferDownloadsTheTracksAndPlaysTheFirst() throws Exception {
        File folder = Files.createTempDirectory("content").toFile();
        new File(folder, "solderio/music").mkdirs();
        for (int track = 1; track <= 3; track++) {
            Files.write(new File(folder, "solderio/music/track" + track + ".mp3").toPath(), new byte[] {'t', (byte) track});
        }
        try (ContentServer server = new ContentServer(folder)) {
            MainGameActivityHelper host = AppStart.openTutorial();
            host.getAppData().setOnlineConfig(Map.of("storageHost", server.url()));
            // the offer's Music button, shown with the tutorial's first help
            tap(host, 1536, 293);
            for (int i = 0; i < 100 && !AppUtils.trackFile(host.activity, 3).exists(); i++) {
                AppStart.idle(100);
            }
            for (int track = 1; track <= 3; track++) {
                assertArrayEquals(new byte[] {'t', (byte) track}, Files.readAllBytes(AppUtils.trackFile(host.activity, track).toPath()));
            }
            assertTrue(host.getAppData().isMusicEnabled());
            // Android runs the service the game started
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
            AppStart.runServices();
            MusicService service = (MusicService) AppStart.services.get(MusicService.class.getName()).get();
            assertTrue(service.player.isPlaying());
            assertEquals(DataSource.toDataSource(host.activity, Uri.fromFile(AppUtils.trackFile(host.activity, 1))),
                shadowOf(service.player).getDataSource());
        }
    }
}
