package com.lorrenia.LorreniaFactoryTest.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Size;
import android.view.WindowManager;

import java.util.List;

/**
 * Helpers for the back logical multi-camera test (camera2).
 *
 * A back camera counts as logical when it lists the standard LOGICAL_MULTI_CAMERA capability, or
 * when it offers MediaTek's VSDOF multi-cam feature mode (the same vendor test CameraUtils uses
 * to leave such cameras out of its id mapping).
 */
public class LogicalMultiCameraUtils {
    private static final String TAG = "LogicalMultiCameraUtils";

    private static final String MTK_MULTI_CAM_FEATURE_AVAILABLE_MODE =
            "com.mediatek.multicamfeature.availableMultiCamFeatureMode";
    private static final String MTK_MULTI_CAM_FEATURE_MODE =
            "com.mediatek.multicamfeature.multiCamFeatureMode";
    private static final String MTK_VSDOF_FEATURE_PREVIEW_SIZE =
            "com.mediatek.vsdoffeature.vsdofFeaturePreviewSize";
    private static final int MTK_MULTI_CAM_FEATURE_MODE_VSDOF = 1;

    private static final double PREVIEW_RATIO_TOLERANCE = 0.02;
    private static final double PICTURE_RATIO_TOLERANCE = 0.03;
    // VGA: offered by every camera2 device, used when the stream map gives nothing that fits
    private static final int FALLBACK_HEIGHT = 480;

    /**
     * Id of the back logical multi-camera, or null when there is none. Called from every test
     * item screen, so it only reads the characteristics.
     */
    public static String findLogicalId(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                // Only back cameras count, and the first match in id-list order is the one
                // returned.
                if (cc.get(CameraCharacteristics.LENS_FACING) != CameraMetadata.LENS_FACING_BACK) {
                    continue;
                }
                // Either the standard capability or the MediaTek VSDOF test is enough.
                if (hasCapability(cc, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
                        || isMtkVsdofCamera(cc)) {
                    Log.i(TAG, "findLogicalId: " + id);
                    return id;
                }
            }
        } catch (CameraAccessException e) {
            Log.w(TAG, "findLogicalId: " + e);
        }
        return null;
    }

    /**
     * SurfaceTexture output size of the given width/height ratio whose height is nearest the
     * screen's short side (the preview fills the screen width in portrait).
     */
    public static Size findBestPreviewSize(Context context, CameraCharacteristics cc, float ratio) {
        Size[] sizes = getOutputSizes(cc, true);
        Point screen = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(screen);
        // The real size includes system bars. The short side is the portrait width that the
        // preview height is matched against.
        int target = Math.min(screen.x, screen.y);

        Size best = null;
        for (Size size : sizes) {
            // Example for 4:3: 1280x960 is 1.333 and matches, while 1280x720 is 1.778 and is
            // skipped.
            if (!matchesRatio(size, ratio, PREVIEW_RATIO_TOLERANCE)) continue;
            // When two heights are equally near the target, the wider size wins.
            if (best == null
                    || Math.abs(size.getHeight() - target) < Math.abs(best.getHeight() - target)
                    || (Math.abs(size.getHeight() - target) == Math.abs(best.getHeight() - target)
                            && size.getWidth() > best.getWidth())) {
                best = size;
            }
        }
        if (best == null) {
            // Reached when no SurfaceTexture size has the ratio, or the stream map lists none.
            best = fallbackSize(ratio);
        }
        Log.i(TAG, "findBestPreviewSize: " + best);
        return best;
    }

    /**
     * Largest JPEG output size of the given width/height ratio, else the largest JPEG size.
     */
    public static Size findBestPictureSize(Context context, CameraCharacteristics cc, float ratio) {
        Size[] sizes = getOutputSizes(cc, false);
        Size best = null;
        Size largest = null;
        for (Size size : sizes) {
            // The largest size of any ratio is kept, for when no size has the ratio.
            if (largest == null || area(size) > area(largest)) {
                largest = size;
            }
            // The tolerance is 0.03 here against 0.02 for preview, so slightly off-ratio sensor
            // sizes still count.
            if (matchesRatio(size, ratio, PICTURE_RATIO_TOLERANCE)
                    && (best == null || area(size) > area(best))) {
                best = size;
            }
        }
        if (best == null) {
            // fallbackSize is used only when the camera lists no JPEG size at all.
            best = largest != null ? largest : fallbackSize(ratio);
        }
        Log.i(TAG, "findBestPictureSize: " + best);
        return best;
    }

    /**
     * Puts the MediaTek VSDOF request keys into the builder: the multi-cam feature mode and the
     * preview size. Each key is set only when the camera lists it, so this does nothing on other
     * platforms.
     */
    public static void updateLogicalMultiCameraVendorTags(CameraCharacteristics cc,
            CaptureRequest.Builder builder, Size previewSize) {
        // Without VSDOF in the available modes, the builder is left untouched.
        if (!hasAvailableMode(cc, MTK_MULTI_CAM_FEATURE_AVAILABLE_MODE, MTK_MULTI_CAM_FEATURE_MODE_VSDOF)) {
            return;
        }
        CaptureRequest.Key<int[]> modeKey = findRequestKey(cc, MTK_MULTI_CAM_FEATURE_MODE);
        if (modeKey != null) {
            builder.set(modeKey, new int[] {MTK_MULTI_CAM_FEATURE_MODE_VSDOF});
        }
        CaptureRequest.Key<int[]> sizeKey = findRequestKey(cc, MTK_VSDOF_FEATURE_PREVIEW_SIZE);
        if (sizeKey != null && previewSize != null) {
            // The size is sent as [width, height].
            builder.set(sizeKey, new int[] {previewSize.getWidth(), previewSize.getHeight()});
        }
    }

    private static boolean hasCapability(CameraCharacteristics cc, int capability) {
        int[] capabilities = cc.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
        if (capabilities == null) {
            return false;
        }
        for (int c : capabilities) {
            if (c == capability) {
                return true;
            }
        }
        return false;
    }

    private static boolean isMtkVsdofCamera(CameraCharacteristics cc) {
        // The mode has to be listed as available and the mode key offered as a session key; either
        // alone is not enough.
        return hasAvailableMode(cc, MTK_MULTI_CAM_FEATURE_AVAILABLE_MODE, MTK_MULTI_CAM_FEATURE_MODE_VSDOF)
                && findSessionKey(cc, MTK_MULTI_CAM_FEATURE_MODE) != null;
    }

    /**
     * Vendor characteristics have no public constant, so they are looked up by name.
     */
    @SuppressWarnings("unchecked")
    private static boolean hasAvailableMode(CameraCharacteristics cc, String name, int mode) {
        List<CameraCharacteristics.Key<?>> keys = cc.getKeys();
        if (keys == null) {
            return false;
        }
        for (CameraCharacteristics.Key<?> key : keys) {
            if (key.getName().equals(name)) {
                int[] modes = cc.get((CameraCharacteristics.Key<int[]>) key);
                // A matching key with no value counts as the mode not being offered.
                if (modes == null) {
                    return false;
                }
                for (int m : modes) {
                    if (m == mode) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static CaptureRequest.Key<int[]> findSessionKey(CameraCharacteristics cc, String name) {
        return findKey(cc.getAvailableSessionKeys(), name);
    }

    private static CaptureRequest.Key<int[]> findRequestKey(CameraCharacteristics cc, String name) {
        // Session keys are searched first, then capture request keys, so a key from either list is
        // found.
        CaptureRequest.Key<int[]> key = findKey(cc.getAvailableSessionKeys(), name);
        if (key == null) {
            key = findKey(cc.getAvailableCaptureRequestKeys(), name);
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    private static CaptureRequest.Key<int[]> findKey(List<CaptureRequest.Key<?>> keys, String name) {
        if (keys == null) {
            return null;
        }
        for (CaptureRequest.Key<?> key : keys) {
            if (key.getName().equals(name)) {
                return (CaptureRequest.Key<int[]>) key;
            }
        }
        return null;
    }

    private static Size[] getOutputSizes(CameraCharacteristics cc, boolean preview) {
        Size[] sizes = null;
        StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map != null) {
            sizes = preview ? map.getOutputSizes(SurfaceTexture.class)
                    : map.getOutputSizes(ImageFormat.JPEG);
        }
        // This never returns null. With no map or no sizes the array is empty and callers end up
        // at fallbackSize.
        return sizes != null ? sizes : new Size[0];
    }

    private static boolean matchesRatio(Size size, float ratio, double tolerance) {
        // Example: 1920x1440 is 1.333, within 0.02 of 4/3.
        return Math.abs((double) size.getWidth() / size.getHeight() - ratio) <= tolerance;
    }

    private static long area(Size size) {
        // The product is computed as a long so that large dimensions cannot overflow int.
        return (long) size.getWidth() * size.getHeight();
    }

    private static Size fallbackSize(float ratio) {
        // Example: ratio 4/3 gives 640x480, and 16/9 gives 853.33, rounded to 853x480.
        return new Size(Math.round(FALLBACK_HEIGHT * ratio), FALLBACK_HEIGHT);
    }
}
