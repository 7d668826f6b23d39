/*
 * Reads a JSON description of camera sensors and the display panel from a kernel proc file once,
 * when the class is loaded, and keeps it in static lists. The static initializer reads the file,
 * and parseCameraInfo sorts camera entries into back and front lists by facing and stores the lcm
 * entry. mapCameraId then pairs each listed sensor with a Camera2 ID, skipping IDs that the
 * multi-cam VSDOF checks mark as logical. The public lookups only read this state, so if the file
 * is absent they return -1 or empty text.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.app.ActivityThread;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraUtils {
    private static final String TAG = "CameraUtils";
    private static final String KERNEL_CAMERA_INFO_PATH = "/proc/lorrenia_lcmcam_info";

    private static final String FACING_BACK = "back";
    private static final String FACING_FRONT = "front";
    private static final String TYPE_CAMERA = "camera";
    private static final String TYPE_LCM = "lcm";
    private static final String TAG_TYPE = "type";
    private static final String TAG_VALUE = "value";
    private static final String TAG_CAMERA_FACING = "facing";
    private static final String TAG_CAMERA_NAME = "name";
    private static final String TAG_CAMERA_DESCRIPTION = "description";

    /**
     * Entries stay in file order, because a position in these lists is the same position in the
     * matching ID list.
     */
    private static final List<CameraSpecific> BACK_CAMERAS = new ArrayList<>();
    private static final List<CameraSpecific> FRONT_CAMERAS = new ArrayList<>();

    /**
     * Parallel to the lists above: BACK_CAMERA_IDS.get(i) is the Camera2 ID for
     * BACK_CAMERAS.get(i), or -1 for an auto_detect placeholder.
     */
    private static final List<Integer> BACK_CAMERA_IDS = new ArrayList<>();
    private static final List<Integer> FRONT_CAMERA_IDS = new ArrayList<>();

    private static final String MTK_MULTI_CAM_FEATURE_AVAILABLE_MODE =
            "com.mediatek.multicamfeature.availableMultiCamFeatureMode";
    private static final int MTK_MULTI_CAM_FEATURE_MODE_VSDOF = 1;
    private static final String VSDOF_KEY = "com.mediatek.multicamfeature.multiCamFeatureMode";

    /**
     * Set only by an "lcm" entry; a later lcm entry replaces an earlier one, and it stays null
     * when none appears.
     */
    private static LcmSpecific mLcmInfo = null;


    static {
        File file = new File(KERNEL_CAMERA_INFO_PATH);
        // Any exception from reading, parsing or ID mapping is dropped here, so the class still
        // loads with whatever the lists hold so far.
        if (file.exists()){
            try {
                String caminfo = readFile(file);
                parseCameraInfo(caminfo);
            } catch (Exception e){
            }
        }
    }

    /**
     * index counts entries of one facing in file order, placeholders included. Example: back
     * entries [A, auto_detect] mapped to [0, -1] give 0 for index 0, -1 for index 1 and -1 for
     * index 2. index must not be negative, since it reaches List.get unchecked.
     */
    public static int searchCameraId(int index , boolean back) {
        List<Integer> bucket = back ? BACK_CAMERA_IDS : FRONT_CAMERA_IDS;
        if (bucket == null || bucket.size() == 0){
            return -1;
        }
        if (bucket.size() <= index){
            return -1;
        }
        return bucket.get(index);
    }

    /**
     * Back sensors come first, then front, one " description : name" line each; placeholder
     * entries are left out.
     */
    public static final String getCameraDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        BACK_CAMERAS.stream().forEach(spec -> {
            if (spec.isValidSensor()){
                sb.append( String.format(" %s : %s" , spec.description , spec.name) + "\n");
            }
        });
        FRONT_CAMERAS.stream().forEach(spec -> {
            if (spec.isValidSensor()){
                sb.append( String.format(" %s : %s" , spec.description , spec.name) + "\n");
            }
        });
        return sb.toString();
    }

    /**
     * Returns the lcm value text as parsed, with no formatting.
     */
    public static final String getLcmDeviceInfo() {
        if (mLcmInfo == null){
            return "";
        }
        return mLcmInfo.name;
    }

    /**
     * Line breaks are dropped and the lines are joined directly, which suits JSON because newlines
     * there are only whitespace.
     */
    private static String readFile(File file) throws Exception{
        StringBuilder sb = new StringBuilder();
        String temp = null;
        BufferedReader br = new BufferedReader(new FileReader(file));
        while ((temp=br.readLine())!=null){
            sb.append(temp);
        }
        br.close();
        return sb.toString();
    }

    /**
     * Expects an array of objects with a "type": "camera" objects carry a "value" array of
     * facing/name/description objects, "lcm" objects carry a string "value", and other types are
     * ignored. A JSONException stops parsing at that item but keeps entries already bucketed.
     */
    private static void parseCameraInfo(String info) {
        try {
            JSONArray rootArray = new JSONArray(info);
            int count = rootArray.length();
            for (int i = 0 ; i < count ; i ++){

                JSONObject typeObj = rootArray.getJSONObject(i);
                String type = typeObj.getString(TAG_TYPE);
                if (type.equalsIgnoreCase(TYPE_CAMERA)){
                    JSONArray values = typeObj.getJSONArray(TAG_VALUE);
                    int valueCount = values.length();
                    for ( int j = 0 ; j < valueCount ; j ++){
                        JSONObject valueItem =  values.getJSONObject(j);

                        String facing = valueItem.getString(TAG_CAMERA_FACING);
                        String name = valueItem.getString(TAG_CAMERA_NAME);
                        String description = valueItem.getString(TAG_CAMERA_DESCRIPTION);
                        bucketCameraSpecific(facing,name,description);
                    }
                } else if (type.equalsIgnoreCase(TYPE_LCM)) {
                    String value = typeObj.getString(TAG_VALUE);
                    mLcmInfo = new LcmSpecific(value);
                }

            }
        } catch (JSONException e) {
            Log.d(TAG , "parseCameraInfo error:", e);
        }
        BACK_CAMERAS.stream().forEach(cameraSpecific -> Log.d(TAG , "Kernel Camera Back :" + cameraSpecific));
        FRONT_CAMERAS.stream().forEach(cameraSpecific -> Log.d(TAG , "Kernel Camera Front :" + cameraSpecific));

        // Runs even after a parse error, so IDs are mapped for whatever entries were collected.
        mapCameraId();

    }

    private static void mapCameraId(){
        // There is no Context in a static initializer, so the current application's context
        // supplies the CameraManager.
        CameraManager manager = (CameraManager) ActivityThread.currentApplication().getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
        List<Integer> backIds = new ArrayList<>();
        List<Integer> frontIds = new ArrayList<>();
        try {
            // IDs are taken in the order getCameraIdList returns them; Integer.valueOf throws on a
            // non-numeric ID, which ends up in the static initializer's catch.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics cc = manager.getCameraCharacteristics(id);
                if (isLogicalCamera(cc)) {
                    continue;
                }
                // Every non-back camera, front or any other facing, goes to frontIds.
                if (cc.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
                    backIds.add(Integer.valueOf(id));
                } else {
                    frontIds.add(Integer.valueOf(id));
                }
            }
        }catch (CameraAccessException e){
            e.printStackTrace();
        }
        // The nth valid sensor of a facing takes the nth physical ID of that facing. Example: back
        // entries [A, auto_detect, B] with backIds [0, 2] give BACK_CAMERA_IDS [0, -1, 2]. More
        // valid entries than IDs makes get throw, which the static initializer catches.
        int backPos = 0 , frontPos = 0;
        for (int i = 0 ; i < BACK_CAMERAS.size() ; i++){
            CameraSpecific cs = BACK_CAMERAS.get(i);
            if (cs.isValidSensor()){
                BACK_CAMERA_IDS.add(i,backIds.get(backPos));
                backPos += 1;
            } else {
                BACK_CAMERA_IDS.add(i,-1);
            }
        }
        for (int i = 0 ; i < FRONT_CAMERAS.size() ; i++){
            CameraSpecific cs = FRONT_CAMERAS.get(i);
            if (cs.isValidSensor()){
                FRONT_CAMERA_IDS.add(i,frontIds.get(frontPos));
                frontPos += 1;
            } else {
                FRONT_CAMERA_IDS.add(i,-1);
            }
        }

        BACK_CAMERA_IDS.stream().forEach(id -> Log.d(TAG , "mapCameraId  back camera id :" + id ));
        FRONT_CAMERA_IDS.stream().forEach(id -> Log.d(TAG , "mapCameraId  front camera id :" + id));
    }

    /**
     * The facing match is case-sensitive, unlike the type match in parseCameraInfo; any other
     * facing is logged and the entry dropped.
     */
    private static void bucketCameraSpecific(String facing , String name , String description ){
        CameraSpecific cs = new CameraSpecific(facing,name,description);
        List<CameraSpecific> bucket;
        switch (facing){
            case FACING_BACK:
                bucket = BACK_CAMERAS;
                break;
            case FACING_FRONT:
                bucket = FRONT_CAMERAS;
                break;
            default:
                bucket = null;
                break;
        }
        if (bucket == null){
            Log.w(TAG,String.format("The facing of %s(%s) is not valid" , name , description));
            return ;
        }
        bucket.add(cs);
    }


    /**
     * A camera counts as logical when it offers the MTK VSDOF multi-cam mode
     * and exposes the multi-cam feature mode as a session key.
     */
    private static boolean isLogicalCamera(CameraCharacteristics cc){
        // Both the available-mode list containing VSDOF (1) and the session key must be present;
        // either one alone keeps the camera in the mapping.
        return hasAvailableMode(cc,MTK_MULTI_CAM_FEATURE_AVAILABLE_MODE,MTK_MULTI_CAM_FEATURE_MODE_VSDOF)
                && findSessionKey(cc,VSDOF_KEY) != null;
    }

    /**
     * The vendor key is found by comparing names across all characteristic keys and cast to int[];
     * every key with that name is checked, and true returns on the first mode equal to
     * requestMode.
     */
    private static final boolean hasAvailableMode(CameraCharacteristics cc , String key , int requestMode) {
        if (cc == null){
            return false;
        }
        List<CameraCharacteristics.Key<?>> keys = cc.getKeys();
        if (keys == null || keys.size() == 0) {
            return false;
        }
        for(CameraCharacteristics.Key<?> tmpKey : keys){
            if (tmpKey.getName().equals(key)){
                CameraCharacteristics.Key<int[]> availableModes = (CameraCharacteristics.Key<int[]>)tmpKey;
                int[] allAvailableModes = cc.get(availableModes);
                for (int mode : allAvailableModes) {
                    if (mode == requestMode) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans every available session key and returns the last one whose name matches; null when
     * none match or the list is null.
     */
    private static final CaptureRequest.Key<int[]> findSessionKey(CameraCharacteristics cc ,String key ){
        if (cc == null){
            return null;
        }
        CaptureRequest.Key<int[]> sessionKey = null;
        List<CaptureRequest.Key<?>> requestKeyList = cc.getAvailableSessionKeys();
        if (requestKeyList == null) {
            return null;
        }
        for (CaptureRequest.Key<?> requestKey : requestKeyList) {
            if (requestKey.getName().equals(key)) {
                sessionKey = (CaptureRequest.Key<int[]>)requestKey;
            }
        }
        return sessionKey;
    }

    private static class CameraSpecific {
        String facing;
        String name;
        String description;

        /**
         * An "auto_detect" name marks a slot with no detected sensor: it takes ID -1 and is left
         * out of getCameraDeviceInfo.
         */
        public boolean isValidSensor(){
            return !"auto_detect".equals(this.name);
        }

        public CameraSpecific(String facing, String name, String description) {
            this.facing = facing;
            this.name = name;
            this.description = description;
        }

        @Override
        public String toString() {
            return "CameraSpecific{" +
                    "facing='" + facing + '\'' +
                    ", name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    /**
     * Holds the value string of the lcm entry, returned by getLcmDeviceInfo.
     */
    private static class LcmSpecific {
        String name;

        public LcmSpecific(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "LcmSpecific{" +
                    "name='" + name + '\'' +
                    '}';
        }
    }
}
