package com.lorrenia.LorreniaFactoryTest;

import android.hardware.camera2.CameraCharacteristics;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * The phone's camera2 characteristics: Robolectric's CameraCharacteristics shadow is no
 * CameraMetadata shadow, so getKeys() throws ClassCastException; the phone's cameras list no
 * vendor keys.
 */
@Implements(CameraCharacteristics.class)
public class ShadowCameraCharacteristicsKeys extends ShadowCameraCharacteristics {
    /**
     * An empty list means callers walking the keys find none, instead of reaching the inherited
     * path that throws.
     */
    @Implementation
    protected List<CameraCharacteristics.Key<?>> getKeys() {
        return new ArrayList<CameraCharacteristics.Key<?>>();
    }
}
