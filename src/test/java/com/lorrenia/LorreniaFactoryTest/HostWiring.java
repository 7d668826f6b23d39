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
        registerService(ASERVICE, AServiceManager.class, aservice);

        fmRadio = new FmRadioStandIn();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(FM_ACTION).setPackage(FM_PACKAGE),
                new ComponentName(FM_PACKAGE, FM_PACKAGE + ".FmService"), fmRadio);

        nvramAgent = new ANvRAMAgentStandIn();
        ShadowServiceManager.addBinderService("ANvRAMAgent", ANvRAMAgent.class, nvramAgent);

        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));

        app.registerReceiver(new AgingRecordStandIn(),
                new IntentFilter(AgingRecordStandIn.ACTION_UPDATE));
        // AsyncTask work runs at once; its onPostExecute waits for the main looper as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        EmSensor.gsensorCalibrationResult = -1;
        EmSensor.lastTolerance = -1;

        installCore(app);
        installTouch(app);
        installSensors(app);
        installAudio(app);
        installRadio(app);
        installCamera(app);
        installPower(app);
        installServices(app);
    }

    public static void uninstall() {
        for (Runnable cleanup : CLEANUPS) {
            cleanup.run();
        }
        CLEANUPS.clear();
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
                files.sorted(Comparator.reverseOrder()).map(Path::toFile)
                        .forEach(File::delete);
            } catch (IOException e) {
                // a leftover temp folder does no harm
            }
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
            register.setAccessible(true);
            register.invoke(null, name, cls, fetcher);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register " + name, e);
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
            ComponentName component = ComponentName.unflattenFromString(screen);
            pm.addActivityIfNotPresent(component);
            IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
            main.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(component, main);
        }
    }

    /** Host parts for the touch screens. */
    private static void installTouch(Application app) {
    }

    /** Host parts for the sensors screens. */
    private static void installSensors(Application app) {
    }

    /** Host parts for the audio screens. */
    private static void installAudio(Application app) {
    }

    /** Host parts for the radio screens. */
    private static void installRadio(Application app) {
    }

    /** Host parts for the camera screens. */
    private static void installCamera(Application app) {
    }

    /** Host parts for the power screens. */
    private static void installPower(Application app) {
    }

    /** Host parts for the services screens. */
    private static void installServices(Application app) {
    }
}
