package app.game;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import app.board.TimerState;
import app.imagecache.LevelList;
import app.motion.Simulator;
import app.runtime.TaskHolder;
import app.util3.Helpers;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solderio.MainActivity;
import com.solderio.global.AppData;
import com.solderio.global.IconResource;
import com.solderio.global.LevelHolder;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import kotlin.LazyKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The game's central helper. MainActivity creates it and hands it its lifecycle. It owns the
 * settings, the analytics, the sounds, the sensors, the simulation loop, the level list, the level
 * session and the view, installs the crash reporter, starts the consent flow and runs the render
 * loop (StartupTask kind 3, reposted every 5 ms while the activity is in front).
 */
public final class MainGameActivityHelper implements LevelHolder {
    /** Request code of the Google sign-in activity (GoogleSignInAction starts it). */
    public static final int SIGN_IN_REQUEST = 9001;

    /** Shared with the error handlers, which report through it at most once every 10 s. */
    public static Analytics eventLogger;
    /** Poked by the error handlers after every logged error (playTapSound(true)). */
    public static SoundManager sharedHelper;
    /** The activity's resources, for the static string helpers. */
    public static Resources resources;

    public final MainActivity activity;
    public final Handler mainHandler;
    public final Logger logger;
    private final AppData appData;
    public final SoundManager activityHelper;
    public final TaskHolder textResolver;
    public final Typeface typeface;
    /** Font scale of the device settings. */
    public final float scale;
    /** Downloaded levels, encrypted. */
    private final File loadedLevelsDir;
    /** Where the test levels are synced to (DebugActionTask 10): the downloaded levels' folder. */
    public final File configFile;

    public LevelSession gameStore;
    public LevelList worldList;
    /** The names callers use for gameStore, worldList and timerState: set once, with them. */
    public LevelSession levelView, screen, levelSession, session;
    public LevelList levelList;
    public TimerState timer;
    public Simulator gameLoop;
    public GameView gameView;
    public TimerState timerState;
    public SensorController shakeSensorReader;
    public app.board.Player worldManager;
    /** The render loop; null while the activity is paused. */
    public StartupTask pendingStartup;
    /** The once-a-second play-time tick (PollingLoop), while the activity is in front. */
    private Job pollingJob;

    public boolean initialized;
    /** True while the level list is shown (GameView draws the list instead of the level). */
    public boolean isTestBuild;
    public boolean isDestroyed;
    public boolean testMode;
    public boolean ready;
    public boolean levelPending;
    public boolean simulationAllowed = true;
    public boolean debugUnlocked;
    public boolean showReplayButton;
    public boolean autoAdvance;
    public boolean replayMode;
    public boolean tapFeedback = true;
    /** The level list renders missing thumbnails while nothing else happens. */
    public boolean isAutoThumbnail = true;
    public long deadline;
    public long consumStartTm;

    public MainGameActivityHelper(MainActivity activity) {
        this.activity = activity;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.logger = new Logger("SOLDERIO:" + MainGameActivityHelper.class.getSimpleName());
        resources = activity.getResources();
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler()));
        LevelProgress.activeGame = this;
        // Mode 0 is Context.MODE_PRIVATE, as StartupTask kind 1 builds it.
        this.appData = new AppData(activity.getPreferences(0), this);
        eventLogger = new Analytics(this, LazyKt.lazy(() -> FirebaseAnalytics.getInstance(activity)));
        this.activityHelper = new SoundManager(this, activity);
        // The sound and music switches as the player left them.
        this.activityHelper.enabled = !appData.isDisabledSound();
        this.activityHelper.musicEnabled = appData.isMusicEnabled();
        sharedHelper = this.activityHelper;
        this.textResolver = new TaskHolder(activity.getResources());
        this.typeface = Typeface.DEFAULT_BOLD;
        this.scale = activity.getResources().getConfiguration().fontScale;
        this.loadedLevelsDir = new File(activity.getFilesDir(), "levels");
        this.configFile = this.loadedLevelsDir;
    }

    /** Builds the game and shows the level list, or re-enters the level that was open. */
    public void onCreate() {
        // The parts built here add their pieces of the level key: a game made again in the same
        // process starts from none, or its key would hold every piece twice.
        Crypto.scratchC.setLength(0);
        worldManager = new app.board.Player();
        gameLoop = new Simulator(activityHelper, this);
        shakeSensorReader = createSensorReader();
        gameStore = new LevelSession(activityHelper, this);
        levelView = screen = levelSession = session = gameStore;
        // TimerState's gesture filter reads the session, so it comes after it.
        timerState = new TimerState(this, activity);
        timer = timerState;
        String[] assets;
        try {
            assets = activity.getAssets().list("world-files2");
        } catch (IOException e) {
            assets = new String[0];
        }
        worldList = new LevelList(Arrays.asList(assets != null ? assets : new String[0]), gameStore);
        levelList = worldList;
        gameView = new GameView(activity, gameStore, timerState, worldList);
        activity.setContentView(gameView);
        hideSystemUi();
        startConsentFlow();
        // With a network, the online config is read and the downloaded levels are brought up to
        // date with the content server's level set 2 (the one world-files2 ships).
        ConnectivityProbeKt.whenOnline(this, new TaskRunner2(this, 2, 0));
        // A signed-in player's progress is synced with Drive: a newer config there is merged.
        new StartupTask(this, 2).invoke();
        initialized = true;
        String current = appData.getCurLevel();
        if (current != null && !appData.isOpenListWhenStartGame()) {
            LevelProgress.enterLevel(this, current, false);
        } else {
            LevelList.resetLevelSession(worldList);
        }
    }

    /** Asks for consent when it is required; the ads start once the flow has ended either way. */
    private void startConsentFlow() {
        ConsentInformation info = UserMessagingPlatform.getConsentInformation(activity);
        Function1 onDone = shown -> {
            // Once the form was shown the menu offers to change the consent (SceneSelector 23).
            if (Boolean.TRUE.equals(shown)) {
                appData.setConsentGiven(true);
            }
            AdRegistry.initAds();
            return Unit.INSTANCE;
        };
        info.requestConsentInfoUpdate(activity, new ConsentRequestParameters.Builder().build(),
                new ConsentFormCallback(info, this, activity, onDone), new ConsentErrorCallback(this, onDone));
    }

    public void onResume() {
        hideSystemUi();
        // The play time of the open level counts from now, not from the pause.
        String level = LevelProgress.currentLevelId(this);
        if (level != null && !isTestBuild) {
            appData.forLevel(level).setTimeSpentLastUpdateTs(System.currentTimeMillis());
            // The sensor was let go at the pause.
            if (appData.isSensorUsed()) {
                Helpers.updateSensorListener(this, true, false);
            }
        }
        if (pendingStartup == null) {
            pendingStartup = new StartupTask(this, 3);
            mainHandler.post(new WrappedRunnable(pendingStartup, 0));
        }
        if (activityHelper.enabled && activityHelper.musicEnabled) {
            startMusic();
        }
        if (pollingJob == null) {
            pollingJob = BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                    (scope, continuation) -> PollingLoopKt.pollingLoop((Continuation) continuation));
        }
    }

    public void onPause() {
        // Dropping the task stops the reposting after the frame in flight.
        pendingStartup = null;
        if (pollingJob != null) {
            pollingJob.cancel(null);
            pollingJob = null;
        }
        if (shakeSensorReader != null) {
            shakeSensorReader.setListener(null);
        }
        // The music plays only while the game is in front.
        activity.stopService(new Intent(activity, com.solderio.MusicService.class));
        // Time on the list is no level's play time (the list's thumbnails load other levels).
        if (!isTestBuild) {
            AppInstallUtils.accumulateTimeSpent(this);
        }
        appData.saveState(true);
    }

    public void onDestroy() {
        isDestroyed = true;
        pendingStartup = null;
        gameLoop.executor.shutdownNow();
        sharedHelper = null;
    }

    /** Back leaves the open level for the list; on the list it finishes the activity. */
    public boolean onBackPressed() {
        if (isTestBuild) {
            return false;
        }
        worldList.startLevel(true);
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SIGN_IN_REQUEST) {
            return;
        }
        long startTime = System.currentTimeMillis();
        GameFlowCallback onAccount = new GameFlowCallback(0, this, data);
        SignInFailureHandler onFailure = new SignInFailureHandler(startTime, this);
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener((GoogleSignInAccount account) -> onAccount.invoke(account))
                .addOnFailureListener(e -> onFailure.invoke(Boolean.FALSE));
    }

    /** No level is open: the list is shown, or no level was loaded yet. */
    public boolean isLevelUnloaded() {
        return isTestBuild || gameStore == null || gameStore.getLoadedLevelName() == null;
    }

    public AppData getAppData() {
        return this.appData;
    }

    /** The name Java callers use for getAppData. */
    public AppData appData() {
        return this.appData;
    }

    /** A developer's install is a debuggable build. */
    public boolean isDeveloperDevice() {
        return (this.activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The debug rows and checks are shown in test mode. */
    public boolean isDebugMode() {
        return testMode;
    }

    /** The texts are written in English; other languages get the shorter wording. */
    public boolean isLocaleSupported() {
        return Locale.ENGLISH.getLanguage().equals(activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    public SensorController createSensorReader() {
        SensorManager sensorManager = (SensorManager) activity.getSystemService("sensor");
        if (sensorManager == null) {
            return null;
        }
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer == null) {
            return null;
        }
        return new SensorController(this, accelerometer, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), sensorManager);
    }

    /** Decodes a drawable; mutable gives a bitmap that may be drawn on. */
    public Bitmap loadBitmap(IconResource icon, boolean mutable) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = mutable;
        return BitmapFactory.decodeResource(activity.getResources(), icon.getResId(), options);
    }

    public File getImageFile(String name) {
        return new File(new File(activity.getFilesDir(), "images"), name);
    }

    /** A downloaded image, or null when it is not on disk. */
    public Bitmap readImage(String name) {
        File file = getImageFile(name);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public File getThumbFile(String levelName) {
        File dir = new File(activity.getCacheDir(), "thumbs");
        dir.mkdirs();
        return new File(dir, levelName + ".webp");
    }

    public File getLoadedLevelsDir() {
        loadedLevelsDir.mkdirs();
        return loadedLevelsDir;
    }

    public String readAsset(String name) {
        try (InputStream in = activity.getAssets().open("world-files2/" + name)) {
            return new String(ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("asset " + name, e);
        }
    }

    /**
     * The level's text. A level saved by the player comes first unless initial is set; then a
     * downloaded level, then the shipped asset. isInitial tells whether the text is the level as
     * shipped.
     */
    public LevelJson loadLevel(String name, boolean initial) {
        String saved = appData.forLevel(name).getSavedLevel();
        if (!initial && saved != null) {
            // TutorialHandler stores the player's level encrypted, as the downloaded levels are.
            return new LevelJson(Crypto.decrypt(saved, Crypto.scratchC.toString()), false);
        }
        File downloaded = new File(getLoadedLevelsDir(), name);
        if (downloaded.exists()) {
            return new LevelJson(Crypto.decrypt(FilesKt.readText(downloaded, StandardCharsets.UTF_8), Crypto.scratchC.toString()), true);
        }
        return new LevelJson(readAsset(name), true);
    }

    /** Downloads the image into getImageFile(name); onLoaded runs on the main thread after. */
    public void addImageTask(String name, Function0 onLoaded) {
        File file = getImageFile(name);
        file.getParentFile().mkdirs();
        HttpFetchKt.launchLoop((scope, continuation) -> LoadImageCoroutineKt.loadImage(file, onLoaded, (Continuation) continuation));
    }

    /**
     * An image pack a level names (GameTickAction): a level image, or a body material that is no
     * built-in one (a texture). Its image is loaded as addImageTask loads it, unless it is on disk.
     */
    public void loadPack(String name, Function0 onLoaded) {
        boolean builtIn = false;
        for (physics.FontSpec material : MaterialTypes.allMaterials) {
            builtIn |= material.name.equals(name);
        }
        for (BallType ball : BallType.VALUES) {
            builtIn |= ball.spec.name.equals(name);
        }
        if (!builtIn && !getImageFile(name).exists()) {
            addImageTask(name, onLoaded);
        }
    }

    /** The first-level help runs while its prompt is on (the tutorial level asks for it). */
    public boolean isTutorialEnabled() {
        return Boolean.TRUE.equals(appData.isPromptHelp());
    }

    public void postOnMain(Function0 task) {
        mainHandler.post(task::invoke);
    }

    public void runDelayed(long delayMs, Function0 task) {
        mainHandler.postDelayed(task::invoke, delayMs);
    }

    /** The names callers use for postOnMain and runDelayed. */
    public void post(Function0 task) {
        postOnMain(task);
    }

    public void schedule(long delayMs, Function0 task) {
        runDelayed(delayMs, task);
    }

    /** The open level's view is laid out and drawn again. */
    public void refresh() {
        gameStore.refresh();
    }

    /** A Google account is signed in on this device. */
    public boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(activity) != null;
    }

    public void keepScreenOn(boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** A run keeps the screen on (GameStep); when its outcome is shown the screen may sleep again. */
    public void setActive(boolean active) {
        keepScreenOn(active);
    }

    /** Full screen: the system bars hide until swiped in. */
    public void hideSystemUi() {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /** The in-app review; onDone runs when it was shown or could not be. */
    public void requestReview(Function0 onDone) {
        Helpers.showReviewDialog(this, false, onDone, onDone);
    }

    /** Starts the music service, which plays the downloaded tracks in turn. */
    public void startMusic() {
        activity.startService(new Intent(activity, com.solderio.MusicService.class));
    }
}
