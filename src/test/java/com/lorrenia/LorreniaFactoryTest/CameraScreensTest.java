/*
 * Opens camera, flash, fingerprint and bar-code item screens through ItemRun and checks the result
 * each hands back: "ok", "faile" or "normal". Hardware calls go to Robolectric shadows.
 * ShadowSession and ShadowSensorNode apply to every test, while ShadowWideCamera, ShadowSlowCamera
 * and ShadowRejectingCamera are added per test. phoneCameras registers five cameras with
 * CameraManager and feeds the kernel camera list to CameraUtils. Since Robolectric creates no real
 * surface, tests call the screens' surface callbacks themselves before they click. Screens that
 * open their camera on a worker thread are joined or have their looper idled before the test
 * asserts.
 */
package com.lorrenia.LorreniaFactoryTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.TextView;
import java.util.Set;
import java.util.concurrent.Semaphore;

import com.lorrenia.LorreniaFactoryTest.camera.LogicalMultiCameraBackTest;
import com.lorrenia.LorreniaFactoryTest.camera.LogicalMultiCameraUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraScreensTest.ShadowSession.class, CameraScreensTest.ShadowSensorNode.class})
public class CameraScreensTest {
    /** What /proc/lorrenia_lcmcam_info says about the cameras that phoneCameras adds. */
    private static final String KERNEL_CAMERAS = "[{\"type\":\"camera\",\"value\":["
            + "{\"facing\":\"back\",\"name\":\"main\",\"description\":\"Main\"},"
            + "{\"facing\":\"front\",\"name\":\"sub\",\"description\":\"Sub\"},"
            + "{\"facing\":\"back\",\"name\":\"main2\",\"description\":\"Main2\"},"
            + "{\"facing\":\"back\",\"name\":\"main3\",\"description\":\"Main3\"},"
            + "{\"facing\":\"front\",\"name\":\"sub2\",\"description\":\"Sub2\"}]},"
            + "{\"type\":\"lcm\",\"value\":\"panel\"}]";

    /** The camera2 session records the still's callback; aborting captures does nothing. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class ShadowSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, so a test can reach the callback the screen passed to its last still capture and
         * complete that capture itself.
         */
        static CameraCaptureSession.CaptureCallback lastCapture;

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            // Returning 1 without calling the callback leaves the still pending until the test
            // calls lastCapture.onCaptureCompleted.
            lastCapture = callback;
            return 1;
        }

        @Implementation
        protected void abortCaptures() {
        }
    }

    /** A camera whose preview sizes are all 16:9. */
    @Implements(Camera.class)
    public static class ShadowWideCamera extends ShadowCamera {
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Replaces the preview size list so it has no 4:3 size. The tests expect width 1280,
            // meaning the screen chose 1280x720 from the two sizes offered.
            parameters.set("preview-size-values", "1280x720,1920x1080");
            return parameters;
        }
    }

    /** A camera that takes 300 ms to open, as a real one can. */
    @Implements(Camera.class)
    public static class ShadowSlowCamera extends ShadowCamera {
        static Camera opened;

        @Implementation
        protected static Camera open(int cameraId) {
            try {
                // When a screen opens the camera on its mCameraThread, this sleep gives
                // leaveWhileOpening time to pause the screen before open returns.
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            // Kept so the test can check afterwards whether the screen released the camera it got.
            opened = ShadowCamera.open(cameraId);
            return opened;
        }
    }

    /** A camera that rejects the parameters it is given. */
    @Implements(Camera.class)
    public static class ShadowRejectingCamera extends ShadowCamera {
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Every setParameters call throws, so a screen meets the failure at the point where it
            // applies its camera setup.
            throw new RuntimeException("setParameters failed");
        }
    }

    /** One of the fingerprint sensor's /dev nodes exists. */
    @Implements(PCBAFingerprintByEnroll.class)
    public static class ShadowSensorNode extends ShadowActivity {
        @Implementation
        protected boolean deviceExists() {
            // Reports the node as present so the fingerprint screen goes on to its enrolment and
            // authentication flow.
            return true;
        }
    }

    @Before
    public void setUp() {
        // Installed before every test and uninstalled after it, so each test gets a new install.
        HostWiring.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        HostWiring.uninstall();
    }

    /**
     * The phone's cameras, the same ids for camera2 and android.hardware.Camera: 0 back main (with
     * the flash), 1 front, 2 back main2, 3 back main3, 4 front sub2; and the kernel's list of them.
     */
    private static void phoneCameras() {
        // The array index is the camera id: ids 0, 2 and 3 face back, 1 and 4 face front, and
        // FLASH_INFO_AVAILABLE is true only for id 0.
        int[] facings = {CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_FRONT,
                CameraMetadata.LENS_FACING_BACK, CameraMetadata.LENS_FACING_BACK,
                CameraMetadata.LENS_FACING_FRONT};
        for (int id = 0; id < facings.length; id++) {
            addCamera(String.valueOf(id), facings[id], CameraCharacteristics.FLASH_INFO_AVAILABLE,
                    id == 0);
        }
        // parseCameraInfo is called by name through ReflectionHelpers with the JSON held in
        // KERNEL_CAMERAS, so CameraUtils learns the cameras without reading the kernel file.
        ReflectionHelpers.callStaticMethod(CameraUtils.class, "parseCameraInfo",
                ReflectionHelpers.ClassParameter.from(String.class, KERNEL_CAMERAS));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by ItemRun.idle before the caller asserts on the screen or its
        // result.
        ItemRun.idle();
    }

    // Presses the positive button of the latest AlertDialog. The failure and battery tests below
    // reach their result this way.
    private static void clickDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ItemRun.idle();
    }

    private static Camera camera(Activity activity) {
        // Reads the screen's mCamera field by reflection so the test can reach the ShadowCamera of
        // the camera the screen opened.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    private static void battery(int level) {
        // Sticky, so a screen that registers for ACTION_BATTERY_CHANGED after this call still gets
        // the level. With scale 100 the level is a percentage, so 15 means 15%.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(
                Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
    }

    private static void addCamera(String id, int facing, CameraCharacteristics.Key<?> key,
            Object value) {
        // New characteristics each call, holding the lens facing plus one extra key. The unchecked
        // cast lets a key of any value type be set from a plain Object.
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(cc).set((CameraCharacteristics.Key<Object>) key, value);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class))
                .addCamera(id, cc);
    }

    /** Preview, focus near, shot, next, focus far, shot, pass: on back camera cameraId. */
    private static void passMainCamera(int item, int cameraId) throws Exception {
        // item is the screen to run and cameraId the camera it must open. Each of the two rounds
        // checks that the shutter stays disabled until a successful autofocus is reported, then
        // shoots and confirms.
        phoneCameras();
        Activity activity = ItemRun.start(item).get();
        ((TextureView.SurfaceTextureListener) activity)
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        assertEquals(cameraId, ShadowCamera.getLastOpenedCameraId());
        for (int shot = 0; shot < 2; shot++) {
            assertFalse(activity.findViewById(R.id.camera_take).isEnabled());
            // invokeAutoFocusCallback(true, ...) reports a successful focus to the callback the
            // screen registered.
            shadowOf(camera(activity)).invokeAutoFocusCallback(true, camera(activity));
            click(activity, R.id.camera_take);
            click(activity, R.id.camera_btok);
        }
        assertEquals("ok", ItemRun.result(activity, item));
    }

    @Test
    public void mainCameraPassesAfterNearAndFarShots() throws Exception {
        passMainCamera(120, 0);
    }

    @Test
    public void main2CameraUsesTheSecondBackCamera() throws Exception {
        passMainCamera(147, 2);
    }

    @Test
    public void main3CameraUsesTheThirdBackCameraAndItsOwnLabel() throws Exception {
        passMainCamera(166, 3);
        // Item 166 also maps to a label of its own, not the one the other main-camera items use.
        assertEquals(R.string.dual_camera_main_bayer3, LorreniaFactoryTestItem.getItemStrId(166));
    }

    @Test
    public void mainCameraFailsFromItsDialogWithoutTheKernelList() throws Exception {
        // phoneCameras is not called here, and the screen shows a dialog whose positive button
        // ends the item as faile.
        Activity activity = ItemRun.start(120).get();
        ((TextureView.SurfaceTextureListener) activity)
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        clickDialog();
        assertEquals("faile", ItemRun.result(activity, 120));
    }

    /** The preview width that a camera item's screen sets on a camera with only 16:9 previews. */
    private static int widePreviewWidth(int item) throws Exception {
        phoneCameras();
        Activity activity = ItemRun.start(item).get();
        ((TextureView.SurfaceTextureListener) activity)
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // Reads back the preview size the screen set. With ShadowWideCamera only 1280x720 and
        // 1920x1080 are offered.
        return camera(activity).getParameters().getPreviewSize().width;
    }

    @Test
    @Config(shadows = ShadowWideCamera.class)
    public void mainCameraWithoutA43PreviewTakesTheNearestHeight() throws Exception {
        assertEquals(1280, widePreviewWidth(120));
    }

    @Test
    public void subCameraWithFixedFocusPassesAfterOneShot() throws Exception {
        phoneCameras();
        Activity activity = ItemRun.start(121).get();
        ((TextureView.SurfaceTextureListener) activity)
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        // Fixed focus: no focus callback is sent. The test lets 200 ms of looper time pass and
        // then shoots once.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ItemRun.idleFor(200);
        click(activity, R.id.camera_take);
        click(activity, R.id.camera_btok);
        assertEquals("ok", ItemRun.result(activity, 121));
    }

    @Test
    @Config(shadows = ShadowWideCamera.class)
    public void subCameraWithoutA43PreviewTakesTheNearestHeight() throws Exception {
        assertEquals(1280, widePreviewWidth(121));
    }

    // The fake-camera items open their camera on mCameraThread. Joining that thread and then
    // idling the main looper ensures the open has ended and anything it posted back has run.
    private static Activity startFakeCamera(int item) throws Exception {
        Activity activity = ItemRun.start(item).get();
        ReflectionHelpers.<Thread>getField(activity, "mCameraThread").join();
        ItemRun.idle();
        return activity;
    }

    @Test
    public void main2FakeCameraPassesWhenTheSecondBackCameraOpens() throws Exception {
        phoneCameras();
        Activity activity = startFakeCamera(148);
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());
        // The screen also stores camera_num_ctrl_key in Settings.Global as the string "true".
        assertEquals("true", Settings.Global.getString(activity.getContentResolver(),
                "camera_num_ctrl_key"));
        click(activity, R.id.camera_btok);
        assertEquals("ok", ItemRun.result(activity, 148));
    }

    @Test
    public void main2FakeCameraFailsWithoutTheKernelList() throws Exception {
        Activity activity = startFakeCamera(148);
        // Without phoneCameras the OK button stays disabled, so only the failed button ends the
        // item.
        assertFalse(activity.findViewById(R.id.camera_btok).isEnabled());
        click(activity, R.id.camera_btfailed);
        assertEquals("faile", ItemRun.result(activity, 148));
    }

    /** Leaves a fake camera item's screen while its camera is still opening. */
    private static void leaveWhileOpening(int item) throws Exception {
        phoneCameras();
        ActivityController<Activity> screen = ItemRun.start(item);
        // The thread is read before pause so it can be joined afterwards. Pausing while it sleeps
        // in ShadowSlowCamera.open, then joining, shows the camera is still released once open
        // returns late.
        Thread opening = ReflectionHelpers.getField(screen.get(), "mCameraThread");
        screen.pause();
        opening.join();
        assertTrue(shadowOf(ShadowSlowCamera.opened).isReleased());
    }

    @Test
    @Config(shadows = ShadowSlowCamera.class)
    public void main2FakeCameraLeftWhileOpeningReleasesTheCamera() throws Exception {
        leaveWhileOpening(148);
    }

    @Test
    public void sub2FakeCameraPassesWhenTheSecondFrontCameraOpens() throws Exception {
        phoneCameras();
        Activity activity = startFakeCamera(153);
        assertEquals(4, ShadowCamera.getLastOpenedCameraId());
        click(activity, R.id.camera_btok);
        assertEquals("ok", ItemRun.result(activity, 153));
    }

    @Test
    @Config(shadows = ShadowSlowCamera.class)
    public void sub2FakeCameraLeftWhileOpeningReleasesTheCamera() throws Exception {
        leaveWhileOpening(153);
    }

    @Test
    public void logicalMultiCameraPassesAfterAStill() throws Exception {
        // Camera 5 declares the logical multi-camera capability, and findLogicalId must return its
        // id.
        addCamera("5", CameraMetadata.LENS_FACING_BACK,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        assertEquals("5", LogicalMultiCameraUtils.findLogicalId(RuntimeEnvironment.getApplication()));
        LogicalMultiCameraBackTest activity = (LogicalMultiCameraBackTest) ItemRun.start(160).get();
        TextureView preview = activity.findViewById(R.id.preview_view);
        // The view is given a texture first, and that same texture is passed to the callback.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        activity.onSurfaceTextureAvailable(preview.getSurfaceTexture(), 480, 640);
        // Camera2 work runs on mCameraHandlerThread, whose looper is idled by hand after the open
        // and after the shutter click. The still only completes when the test fires the callback
        // ShadowSession recorded.
        HandlerThread thread = ReflectionHelpers.getField(activity, "mCameraHandlerThread");
        shadowOf(thread.getLooper()).idle();
        click(activity, R.id.camera_take);
        shadowOf(thread.getLooper()).idle();
        ShadowSession.lastCapture.onCaptureCompleted(null, null, null);
        ItemRun.idle();
        click(activity, R.id.camera_btok);
        assertEquals("ok", ItemRun.result(activity, 160));
    }

    @Test
    public void logicalMultiCameraLeftWhileOpeningClosesTheCamera() throws Exception {
        addCamera("5", CameraMetadata.LENS_FACING_BACK,
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        ActivityController<LogicalMultiCameraBackTest> screen = ItemRun.start(160);
        HandlerThread thread = ReflectionHelpers.getField(screen.get(), "mCameraHandlerThread");
        Semaphore busy = new Semaphore(0); // the camera thread is busy until the screen is gone
        // The blocking task is queued before onSurfaceTextureAvailable, so the camera open waits
        // behind it until release runs after destroy. join then waits up to 5 s for the thread to
        // finish.
        new Handler(thread.getLooper()).post(busy::acquireUninterruptibly);
        TextureView preview = screen.get().findViewById(R.id.preview_view);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        screen.get().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 480, 640);
        screen.pause().stop().destroy();
        busy.release();
        thread.join(5000);
        // ShadowCameraManager's createdCameras set holds the devices opened. Exactly one was
        // opened, and its shadow's closed field shows that the screen closed it although the open
        // finished after destroy.
        Set<?> opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        assertEquals(1, opened.size());
        Object device = Shadow.extract(opened.iterator().next());
        assertTrue(ReflectionHelpers.<Boolean>getField(device, "closed"));
    }

    @Test
    public void irisCameraPassesWhenTheInfraredCameraPreviews() throws Exception {
        // Camera 5 reports a NIR colour filter arrangement, and the iris screen is expected to
        // open that camera, id 5.
        addCamera("5", CameraMetadata.LENS_FACING_FRONT,
                CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR);
        Activity activity = ItemRun.start(146).get();
        ((TextureView.SurfaceTextureListener) activity)
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        assertEquals(5, ShadowCamera.getLastOpenedCameraId());
        click(activity, R.id.buttom_button_1);
        assertEquals("ok", ItemRun.result(activity, 146));
    }

    @Test
    public void irisCameraFailsFromItsDialogWithoutAnInfraredCamera() throws Exception {
        Activity activity = ItemRun.start(146).get();
        ((TextureView.SurfaceTextureListener) activity)
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 640);
        clickDialog();
        assertEquals("faile", ItemRun.result(activity, 146));
    }

    private static Activity startFlash(int item) throws Exception {
        Activity activity = ItemRun.start(item).get();
        // The flash screens preview on a SurfaceView, so every callback registered on its fake
        // holder is told by hand that the surface was created.
        SurfaceView view = activity.findViewById(R.id.mSurfaceView);
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    @Test
    public void flashLightPassesAfterTheFlashPicture() throws Exception {
        // At 80% the flash mode is ON and the pass button enables only after 2000 ms of looper
        // time. At 15% the battery dialog ends the item instead.
        battery(80);
        Activity activity = startFlash(136);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera(activity).getParameters().getFlashMode());
        assertFalse(activity.findViewById(R.id.buttom_button_1).isEnabled());
        ItemRun.idleFor(2000);
        click(activity, R.id.buttom_button_1);
        assertEquals("ok", ItemRun.result(activity, 136));
    }

    @Test
    public void flashLightAtFifteenPercentEndsFromTheBatteryDialog() throws Exception {
        battery(15);
        Activity activity = startFlash(136);
        ItemRun.idleFor(2000);
        assertFalse(activity.findViewById(R.id.buttom_button_1).isEnabled());
        clickDialog();
        // Ending from the battery dialog gives "normal", neither ok nor faile.
        assertEquals("normal", ItemRun.result(activity, 136));
    }

    @Test
    @Config(shadows = ShadowWideCamera.class)
    public void flashLightWithoutA43PreviewTakesTheNearestHeight() throws Exception {
        battery(80);
        Activity activity = startFlash(136);
        assertEquals(1280, camera(activity).getParameters().getPreviewSize().width);
    }

    @Test
    public void frontFlashPassesAfterTheFlashPicture() throws Exception {
        battery(80);
        Activity activity = startFlash(137);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front flash opens camera 1, and 300 ms of looper time is enough before its pass
        // button is clicked.
        ItemRun.idleFor(300);
        click(activity, R.id.buttom_button_1);
        assertEquals("ok", ItemRun.result(activity, 137));
    }

    @Test
    @Config(shadows = ShadowRejectingCamera.class)
    public void frontFlashWhoseCameraRejectsItsSetupOnlyFails() throws Exception {
        battery(80);
        Activity activity = startFlash(137);
        ItemRun.idleFor(300);
        // When setParameters throws, the test still completes and the pass button stays disabled.
        assertFalse(activity.findViewById(R.id.buttom_button_1).isEnabled());
    }

    @Test
    public void kwFlashLightTurnsTheTorchOnAndOff() throws Exception {
        // With ro.flash.test.for.kw set, item 136 uses the camera2 torch on camera 0: on once the
        // screen starts, off after it pauses.
        ShadowSystemProperties.override("ro.flash.test.for.kw", "yes");
        phoneCameras();
        battery(80);
        ActivityController<Activity> screen = ItemRun.start(136);
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        click(screen.get(), R.id.buttom_button_1);
        screen.pause();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals("ok", ItemRun.result(screen.get(), 136));
    }

    @Test
    public void fingerprintEnrolsToTheEndThenVerifiesAndPasses() throws Exception {
        ShadowSystemProperties.override("ro.agui.whole.enroll", "true");
        FingerprintManager fingerprints =
                RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setIsHardwareDetected(true);
        PCBAFingerprintByEnroll activity = (PCBAFingerprintByEnroll) ItemRun.start(130).get();
        // Enrolment progress is fed straight into the screen's callback field, with 2, 1 and 0
        // remaining. Reaching 0 still leaves the pass button disabled until an authentication
        // succeeds.
        for (int remaining = 2; remaining >= 0; remaining--) {
            activity.mEnrollmentCallback.onEnrollmentProgress(remaining);
        }
        assertFalse(activity.findViewById(R.id.buttom_button_1).isEnabled());
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).authenticationSucceeds();
        ItemRun.idle();
        click(activity, R.id.buttom_button_1);
        assertEquals("ok", ItemRun.result(activity, 130));
    }

    @Test
    public void fingerprintFailsFromItsFailButton() throws Exception {
        Activity activity = ItemRun.start(130).get();
        click(activity, R.id.buttom_button_2);
        assertEquals("faile", ItemRun.result(activity, 130));
    }

    @Test
    public void fingerprintKeyPassesTheKeyTest() throws Exception {
        ShadowSystemProperties.override("ro.fingerprint.test", "key");
        Activity activity = ItemRun.start(130).get();
        assertFalse(activity.findViewById(R.id.buttom_button_1).isEnabled());
        // In key mode the pass button enables only after a KEYCODE_F11 down event reaches the
        // screen.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F11));
        click(activity, R.id.buttom_button_1);
        assertEquals("ok", ItemRun.result(activity, 130));
    }

    @Test
    public void barCodeShowsTheLinesAndPassesWithAllStationsPassed() throws Exception {
        // With this station string the bar line starts with "2G: PASS" and the pass button is
        // enabled.
        ShadowSystemProperties.override("vendor.gsm.serial", "X_2G:P_3G:P_4G:P_C2K:P_TD:P");
        ShadowBuild.setSerial("SN0042");
        TelephonyManager telephony =
                RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setImei(0, "860000000000001");
        shadowOf(telephony).setImei(1, "860000000000002");
        shadowOf(telephony).setMeid("A0000000000001");
        Activity activity = ItemRun.start(134).get();
        // Two phone slots give two IMEI lines joined by a newline. The MEID line has no space
        // after its colon.
        assertEquals("IMEI1: 860000000000001\nIMEI2: 860000000000002", text(activity, R.id.imei));
        assertEquals("MEID:A0000000000001", text(activity, R.id.meid));
        assertTrue(text(activity, R.id.serial_name).contains("SN0042"));
        assertTrue(text(activity, R.id.bar_name).startsWith("BT/FT: 2G: PASS"));
        click(activity, R.id.buttom_button_1);
        assertEquals("ok", ItemRun.result(activity, 134));
    }

    @Test
    public void barCodeWithoutStationResultsOnlyFails() throws Exception {
        // With no station property set the pass button stays disabled, so the fail button is the
        // only way to end the item.
        Activity activity = ItemRun.start(134).get();
        assertFalse(activity.findViewById(R.id.buttom_button_1).isEnabled());
        click(activity, R.id.buttom_button_2);
        assertEquals("faile", ItemRun.result(activity, 134));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
