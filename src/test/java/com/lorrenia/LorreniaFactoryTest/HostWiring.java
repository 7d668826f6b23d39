package com.lorrenia.LorreniaFactoryTest;

import android.app.Application;
import android.app.SystemServiceRegistry;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.fmradio.FmRadioStandIn;
import com.android.internal.agui.ANvRAMAgent;
import com.android.internal.agui.ANvRAMAgentStandIn;
import com.bhpme.AgingTest.AgingRecordStandIn;
import com.lorrenia.server.AServiceManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import vendor.mediatek.hardware.nvram.V1_0.INvram;

/**
 * Installs the stand-ins for the phone's vendor parts into Robolectric: call install in @Before
 * and uninstall in @After. Tests set the stand-ins' inputs and read their state through the
 * fields below (EmSensor is set through its own static fields).
 */
public final class HostWiring {
    /** The name AServiceManager is registered under in SystemServiceRegistry. */
    public static final String ASERVICE = "aservice";
    public static final String FM_ACTION = "com.android.fmradio.IFmRadioService";
    public static final String FM_PACKAGE = "com.android.fmradio";
    /** The media length MediaPlayer reports for every data source. */
    public static final int MEDIA_DURATION_MS = 1000;

    /** The fresh folder that holds this run's NVRAM files (see INvram). */
    public static File nvramDir;
    /**
     * Fresh for each install and null after uninstall, so a test must read them between the two.
     */
    public static AServiceManager aservice;
    public static FmRadioStandIn fmRadio;
    public static ANvRAMAgentStandIn nvramAgent;

    /** Undo steps that the area install methods below add; uninstall runs them. */
    private static final java.util.List<Runnable> CLEANUPS = new java.util.ArrayList<Runnable>();

    private HostWiring() {
    }

    public static void install(Application app) {
        uninstall();
        try {
            nvramDir = Files.createTempDirectory("nvram").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(INvram.DIR_PROPERTY, nvramDir.getAbsolutePath());

        aservice = new AServiceManager();
        // The registry's registerService is private, so registerService below reaches it by
        // reflection.
        registerService(ASERVICE, AServiceManager.class, aservice);

        fmRadio = new FmRadioStandIn();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(FM_ACTION).setPackage(FM_PACKAGE),
                new ComponentName(FM_PACKAGE, FM_PACKAGE + ".FmService"), fmRadio);

        nvramAgent = new ANvRAMAgentStandIn();
        // This binder name must match the one uninstall removes.
        ShadowServiceManager.addBinderService("ANvRAMAgent", ANvRAMAgent.class, nvramAgent);

        // Every source reports 1000 ms, so playback completes after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));

        app.registerReceiver(new AgingRecordStandIn(),
                new IntentFilter(AgingRecordStandIn.ACTION_UPDATE));
        // AsyncTask work runs at once; its onPostExecute waits for the main looper as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Static, so they would otherwise carry a previous test's values. -1 marks "not set by
        // this test".
        EmSensor.gsensorCalibrationResult = -1;
        EmSensor.lastTolerance = -1;

        // Other apps' screens that this app hosts (hostScreens) would otherwise take the SDK
        // sandbox path of ActivityThread.performLaunchActivity, which Robolectric cannot serve.
        Object flags = ReflectionHelpers.getStaticField(
                com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS");
        // Wraps the original flags, so every flag not set here keeps its value.
        com.android.sdksandbox.flags.FakeFeatureFlagsImpl noSandbox =
                new com.android.sdksandbox.flags.FakeFeatureFlagsImpl(
                        (com.android.sdksandbox.flags.FeatureFlags) flags);
        noSandbox.setFlag(
                com.android.sdksandbox.flags.Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(
                com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", noSandbox);
        CLEANUPS.add(() -> ReflectionHelpers.setStaticField(
                com.android.sdksandbox.flags.Flags.class, "FEATURE_FLAGS", flags));

        installCore(app);
        installTouch(app);
        installSensors(app);
        installAudio(app);
        installRadio(app);
        installCamera(app);
        installPower(app);
        installServices(app);
    }

    /**
     * Also runs before any install: with no cleanups, no folder and nothing registered, every step
     * does nothing.
     */
    public static void uninstall() {
        // Cleanups run in the order they were added, not reversed.
        for (Runnable cleanup : CLEANUPS) {
            cleanup.run();
        }
        CLEANUPS.clear();
        // registerService fills all three maps, so all three drop the entry; the next install then
        // registers afresh.
        Map<Class<?>, String> names = ReflectionHelpers.getStaticField(
                SystemServiceRegistry.class, "SYSTEM_SERVICE_NAMES");
        Map<String, ?> fetchers = ReflectionHelpers.getStaticField(
                SystemServiceRegistry.class, "SYSTEM_SERVICE_FETCHERS");
        Map<String, String> classNames = ReflectionHelpers.getStaticField(
                SystemServiceRegistry.class, "SYSTEM_SERVICE_CLASS_NAMES");
        names.remove(AServiceManager.class);
        fetchers.remove(ASERVICE);
        classNames.remove(ASERVICE);

        Map<String, ?> binders = ReflectionHelpers.getStaticField(
                ShadowServiceManager.class, "binderServices");
        binders.remove("ANvRAMAgent");

        if (nvramDir != null) {
            try (Stream<Path> files = Files.walk(nvramDir.toPath())) {
                // Reverse order puts deeper paths first, for example nvram/a before nvram, so
                // files are deleted before their folder.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile)
                        .forEach(File::delete);
            } catch (IOException e) {
                // a leftover temp folder does no harm
            }
            // Cleared only when install set it.
            System.clearProperty(INvram.DIR_PROPERTY);
        }
        nvramDir = null;
        aservice = null;
        fmRadio = null;
        nvramAgent = null;
    }

    /** SystemServiceRegistry.registerService(name, cls, fetcher) with a fetcher answering service. */
    private static <T> void registerService(String name, Class<T> cls, T service) {
        try {
            Class<?> fetcherClass = Class.forName("android.app.SystemServiceRegistry$ServiceFetcher");
            // The fetcher is a dynamic proxy of the registry's hidden ServiceFetcher interface.
            // Identity equals and hashCode let it sit in the registry's maps, and any other
            // method, such as toString, gets a label.
            Object fetcher = Proxy.newProxyInstance(fetcherClass.getClassLoader(),
                    new Class<?>[] {fetcherClass}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getService": return service;
                            case "supportsFetchWithoutContext": return false;
                            case "equals": return proxy == args[0];
                            case "hashCode": return System.identityHashCode(proxy);
                            default: return "ServiceFetcher[" + name + "]";
                        }
                    });
            Method register = SystemServiceRegistry.class.getDeclaredMethod("registerService",
                    String.class, Class.class, fetcherClass);
            // The method is private.
            register.setAccessible(true);
            register.invoke(null, name, cls, fetcher);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register " + name, e);
        }
    }

    /**
     * Installs screens of another app on the phone that this app's screens host (through
     * LocalActivityManager): the stand-ins run in this process with the host's code, as a phone
     * loads that app's code into the host's process.
     */
    private static void hostScreens(Application app, String packageName, String... classNames) {
        org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        for (String className : classNames) {
            pm.addActivityIfNotPresent(new ComponentName(packageName, className));
        }
        // The entry that addActivityIfNotPresent created for the other package.
        android.content.pm.PackageInfo other = pm.getInternalMutablePackageInfo(packageName);
        // A copy of the host's ApplicationInfo, so the code and class loader are the host's. Only
        // the package name differs.
        other.applicationInfo = new android.content.pm.ApplicationInfo(app.getApplicationInfo());
        other.applicationInfo.packageName = packageName;
        // Each screen must point at the new info; otherwise it keeps the one it was added with.
        for (android.content.pm.ActivityInfo screen : other.activities) {
            screen.applicationInfo = other.applicationInfo;
        }
        // That app's own Application, given to its LoadedApk up front: Robolectric cannot make
        // one for a second package when a hosted screen starts.
        try {
            final Object apk = android.app.ActivityThread.currentActivityThread().getPackageInfo(
                    other.applicationInfo, null, android.content.Context.CONTEXT_INCLUDE_CODE);
            Application otherApp = new Application();
            ReflectionHelpers.callInstanceMethod(otherApp, "attach",
                    ReflectionHelpers.ClassParameter.from(android.content.Context.class,
                            app.createPackageContext(packageName,
                                    android.content.Context.CONTEXT_INCLUDE_CODE)));
            ReflectionHelpers.setField(apk, "mApplication", otherApp);
            // Dropped again, so a later install attaches a new Application of its own.
            CLEANUPS.add(() -> ReflectionHelpers.setField(apk, "mApplication", null));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Host parts for the core screens: the other apps' screens that the launcher, the aging menu,
     * the engineer menu and the history summary open are installed, so their intents resolve as
     * on the phone. (The aging app's record answer is wired in install above.)
     */
    private static void installCore(Application app) {
        org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        String[] screens = {
            "com.mediatek.mtklogger/.MainActivity",
            "com.mediatek.ygps/.YgpsActivity",
            "com.dortebex.calibration/.GSensorActivity",
            "com.dortebex.calibration/.AlspsActivity",
            "com.bhpme.AgingTest/.CheckItmesActivity",
            "com.bhpme.AgingTest/.SpeakerAgingTest",
            "com.bhpme.AgingTest/.ShowHistoryActivity",
            "com.dortebex.app.memtester/.ram.RamTestActivity",
            "com.lorrenia.autopoweronoff/.MainActivity",
        };
        for (String screen : screens) {
            // unflattenFromString expands the leading dot, so ".MainActivity" becomes the
            // package's class.
            ComponentName component = ComponentName.unflattenFromString(screen);
            pm.addActivityIfNotPresent(component);
            IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
            // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it
            // would not match.
            main.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(component, main);
        }
    }

    /**
     * Host parts for the touch screens: the touch panel vendor's ITO test app (TestTPito embeds
     * com.goodix.rawdata/.RawDataTest), and for TouchScreenAct the vendor platform's framework
     * resources that its track views read by number, and real surfaces for its SurfaceViews.
     */
    private static void installTouch(Application app) {
        // Static, so it is reset for every test.
        com.goodix.rawdata.RawDataTest.nextResult = 0;
        hostScreens(app, "com.goodix.rawdata", "com.goodix.rawdata.RawDataTest");

        // Weak keys let the views of finished screens be collected. The set also ensures each view
        // gets a surface only once, though layouts repeat.
        final java.util.Set<android.view.SurfaceView> given =
                java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
        // Gives every SurfaceView under root a surface as the phone does once it is laid out:
        // the holder's canvases draw into a bitmap of the display's size, surfaceCreated and
        // surfaceChanged are called, and surfaceDestroyed when the view leaves the window.
        final java.util.function.Consumer<android.view.View> giveSurfaces = new java.util.function.Consumer<android.view.View>() {
            @Override
            public void accept(android.view.View view) {
                // Children first, so SurfaceViews nested at any depth are found.
                if (view instanceof android.view.ViewGroup) {
                    android.view.ViewGroup group = (android.view.ViewGroup) view;
                    for (int i = 0; i < group.getChildCount(); i++) {
                        accept(group.getChildAt(i));
                    }
                }
                // A view with no display is not attached yet. It is tried again on a later layout.
                if (!(view instanceof android.view.SurfaceView) || view.getDisplay() == null
                        || !given.add((android.view.SurfaceView) view)) {
                    return;
                }
                android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
                view.getDisplay().getRealMetrics(dm);
                // One full-display bitmap per view. For example, 1080 × 2400 at 4 bytes per pixel
                // is 10,368,000 bytes.
                final android.graphics.Bitmap surface = android.graphics.Bitmap.createBitmap(
                        dm.widthPixels, dm.heightPixels, android.graphics.Bitmap.Config.ARGB_8888);
                org.robolectric.shadows.ShadowSurfaceView shadow =
                        org.robolectric.shadow.api.Shadow.extract(view);
                final org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                        new org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public android.graphics.Canvas lockCanvas() {
                        // A new canvas each time, so a clip from an earlier lockCanvas(dirty) does
                        // not carry over.
                        return new android.graphics.Canvas(surface);
                    }

                    @Override
                    public android.graphics.Canvas lockCanvas(android.graphics.Rect dirty) {
                        android.graphics.Canvas canvas = lockCanvas();
                        canvas.clipRect(dirty);
                        return canvas;
                    }

                    @Override
                    public android.graphics.Rect getSurfaceFrame() {
                        return new android.graphics.Rect(0, 0, surface.getWidth(), surface.getHeight());
                    }
                };
                // Callbacks the screen already registered on the replaced holder are moved over;
                // otherwise they would never hear of the surface.
                for (android.view.SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
                    holder.addCallback(callback);
                }
                ReflectionHelpers.setField(shadow, "fakeSurfaceHolder", holder);
                // Iterates a copy, so a callback that adds or removes callbacks does not break the
                // loop.
                for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, android.graphics.PixelFormat.TRANSPARENT,
                            surface.getWidth(), surface.getHeight());
                }
                view.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(android.view.View v) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(android.view.View v) {
                        for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                            callback.surfaceDestroyed(holder);
                        }
                    }
                });
            }
        };

        Application.ActivityLifecycleCallbacks screens = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(android.app.Activity activity, android.os.Bundle state) {
                // Only TouchScreenAct gets the vendor resources. Every other screen keeps its own.
                if (!(activity instanceof TouchScreenAct)) {
                    return;
                }
                // The vendor platform's framework has a bool "the display has a notch" at
                // 17956972 and the status bar height at 17105309; Android 15's has neither.
                // Answered here as on a phone without a notch.
                final android.content.res.Resources base = activity.getResources();
                android.content.res.Resources vendor = new android.content.res.Resources(base.getClassLoader()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == 17956972 ? false : super.getBoolean(id);
                    }

                    @Override
                    public float getDimension(int id) {
                        return id == 17105309
                                ? super.getDimension(getIdentifier("status_bar_height", "dimen", "android"))
                                : super.getDimension(id);
                    }
                };
                // Shares the base implementation, so every lookup not overridden answers as
                // before.
                vendor.setImpl(base.getImpl());
                // Set before the screen's onCreate, so its views read these resources from the
                // start.
                ReflectionHelpers.setField(android.view.ContextThemeWrapper.class, activity,
                        "mResources", vendor);
            }

            @Override
            public void onActivityCreated(android.app.Activity activity, android.os.Bundle state) {
                if (activity instanceof TouchScreenAct) {
                    final android.view.View decor = activity.getWindow().getDecorView();
                    // Runs on every layout, so SurfaceViews added later also get surfaces. The
                    // given set prevents repeats.
                    decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> giveSurfaces.accept(decor));
                }
            }

            @Override
            public void onActivityStarted(android.app.Activity activity) {
            }

            @Override
            public void onActivityResumed(android.app.Activity activity) {
            }

            @Override
            public void onActivityPaused(android.app.Activity activity) {
            }

            @Override
            public void onActivityStopped(android.app.Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(android.app.Activity activity, android.os.Bundle state) {
            }

            @Override
            public void onActivityDestroyed(android.app.Activity activity) {
            }
        };
        app.registerActivityLifecycleCallbacks(screens);
        // Unregistered, so a later test's screens do not get these resources and surfaces.
        CLEANUPS.add(() -> app.unregisterActivityLifecycleCallbacks(screens));
    }

    /** Host parts for the sensors screens. */
    private static void installSensors(Application app) {
        // The calibration app's screens that GravityCalibration, AlspsTest and
        // GyroscopeCalibrationActivity host (stand-ins in stubs/com/dortebex/calibration). They
        // are installed with the host's ApplicationInfo, so LocalActivityManager loads them into
        // this process as a phone loads that app's code; the run sends that app's broadcasts.
        String calibration = "com.dortebex.calibration.";
        hostScreens(app, "com.dortebex.calibration", calibration + "GSensorActivity",
                calibration + "AlspsActivity", calibration + "GyroscopeActivity");
    }

    /** Host parts for the audio screens. */
    private static void installAudio(Application app) {
        // The microphone is silent until a test sets ShadowMicRecorder.amplitude.
        ShadowMicRecorder.amplitude = 0;
        // Reset again afterwards, so a level a test set does not reach the next test.
        CLEANUPS.add(() -> ShadowMicRecorder.amplitude = 0);
    }

    /** The MAC addresses and Bluetooth name of the phone's radios. */
    public static final String WIFI_MAC = "00:08:22:5a:3c:71";
    public static final String BT_ADDRESS = "00:08:22:5A:3C:72";
    public static final String BT_NAME = "Lorrenia";
    /** The consumer IR service (the phone's IR emitter); tests read what it sent. */
    public static com.android.server.ConsumerIrServiceStandIn consumerIr;

    /** Host parts for the radio screens. */
    private static void installRadio(Application app) {
        // The factory app is privileged: it reads the real Wi-Fi and Bluetooth addresses.
        android.net.wifi.WifiInfo wifiInfo = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        Shadows.shadowOf(wifiInfo).setMacAddress(WIFI_MAC);
        Shadows.shadowOf((android.net.wifi.WifiManager) app.getSystemService(
                android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        android.bluetooth.BluetoothAdapter bt = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(bt).setAddress(BT_ADDRESS);
        bt.setName(BT_NAME);

        // The IR emitter behind ConsumerIrManager.
        consumerIr = new com.android.server.ConsumerIrServiceStandIn();
        ShadowServiceManager.addBinderService(android.content.Context.CONSUMER_IR_SERVICE,
                android.hardware.IConsumerIrService.class, consumerIr);
        CLEANUPS.add(() -> {
            Map<String, ?> binders = ReflectionHelpers.getStaticField(
                    ShadowServiceManager.class, "binderServices");
            binders.remove(android.content.Context.CONSUMER_IR_SERVICE);
            consumerIr = null;
        });

        // MediaTek's FM radio app, whose screen FMTestActivity loads from its package and embeds.
        hostScreens(app, "com.mediatek.FMRadio", com.mediatek.FMRadio.FMRadioActivity.class.getName());
    }

    /** Host parts for the camera screens. */
    private static void installCamera(Application app) {
        // The phone's front cameras (ids 1 and 4) have fixed focus. ShadowCamera keeps one
        // Parameters per id, which every later Camera.open(id) gets.
        for (int id : new int[] {1, 4}) {
            android.hardware.Camera camera = android.hardware.Camera.open(id);
            Shadows.shadowOf(camera.getParameters()).setSupportedFocusModes(
                    android.hardware.Camera.Parameters.FOCUS_MODE_FIXED);
            camera.release();
        }
        CLEANUPS.add(() -> {
            org.robolectric.shadows.ShadowCamera.clearCameraInfo();
            // CameraUtils keeps the kernel's camera list in static fields for the life of the
            // process; a test that hands it a list must not leave it to the next.
            for (String list : new String[] {"BACK_CAMERAS", "FRONT_CAMERAS", "BACK_CAMERA_IDS",
                    "FRONT_CAMERA_IDS"}) {
                // Clears the lists in place, because the static fields keep the same list objects.
                ReflectionHelpers.<java.util.List<?>>getStaticField(CameraUtils.class, list).clear();
            }
            ReflectionHelpers.setStaticField(CameraUtils.class, "mLcmInfo", null);
        });
    }

    /** The mount service behind StorageManager's hidden volume and disk calls (SD card, OTG). */
    public static com.android.server.MountServiceStandIn mountService;

    /** Host parts for the power screens. */
    private static void installPower(Application app) {
        // Robolectric's own "mount" binder knows no volumes or disks; the stand-in lists what the
        // test puts in it, and Robolectric's entry comes back afterwards.
        mountService = new com.android.server.MountServiceStandIn();
        final Map<String, Object> binders = ReflectionHelpers.getStaticField(
                ShadowServiceManager.class, "binderServices");
        // Robolectric's own entry, kept to be put back by the cleanup.
        final Object mount = binders.get("mount");
        ShadowServiceManager.addBinderService("mount",
                android.os.storage.IStorageManager.class, ReflectionHelpers.createDelegatingProxy(
                        android.os.storage.IStorageManager.class, mountService));
        CLEANUPS.add(() -> {
            binders.put("mount", mount);
            mountService = null;
        });
    }

    /** Host parts for the services screens. */
    private static void installServices(Application app) {
        // The thermal camera behind its native library (see SystemImageStandIn): plugged in.
        com.zentetor.flirone.sdk.SystemImageStandIn.reset();
    }
}
