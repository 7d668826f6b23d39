/*
 * Static entry point that prepares palettes and camera calibration files, asks for the camera
 * permission, and drives open and close of the native connection through a two-slot request queue.
 * open and close write their request into nextOperation under operationFlagLock, raising
 * mIsCancelled when it contradicts the operation in progress, then call performNextOperation. That
 * starts a thread whose loop, guarded so only one runs at a time, moves nextOperation into
 * currentOperation and runs performOpen or performClose until nothing is pending. DeviceCallback
 * listeners sit in a copy-on-write list and receive the connect and disconnect events relayed from
 * DeviceConnection.
 */
package com.zentetor.flirone.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Device initialization and disconnection.
 * Also provides device connection events to the caller via the device event listener.
 */
public final class DeviceIntegration {

    private final static String TAG = DeviceIntegration.class.getSimpleName();

    /**
     * Set by init, cleared by close and performClose; performOpen and deviceDidConnect do nothing
     * while it is false.
     */
    private static boolean mIsInitialized = false;
    /**
     * Raised when a request contradicts the running operation; the loop clears it after each
     * operation finishes.
     */
    private static boolean mIsCancelled = false;
    private static DeviceConnection mDeviceConnection;
    /**
     * Copy-on-write so that callbacks iterating on the main thread see a stable list while other
     * threads register or unregister.
     */
    private static List<DeviceCallback> mDeviceCallbacks = new CopyOnWriteArrayList<>();

    private static Lock operationFlagLock = new ReentrantLock();
    private static int NONE = 0;
    private static int OPEN = 1;
    private static int CLOSE = 2;
    /**
     * currentOperation is the request being run; nextOperation holds only the latest pending one,
     * so open then close before the loop picks them up leaves just CLOSE, and two opens collapse
     * into one.
     */
    private static int currentOperation = NONE;
    private static int nextOperation = NONE;
    /**
     * True while a loop thread is running; read and written only under currentlyOperatingLock.
     */
    private static boolean currentlyOperating;
    private static Lock currentlyOperatingLock = new ReentrantLock();

    private static Context openContext;
    private static String openCameraFilesPath;

    static native void start(DeviceConnection deviceConnection, String cameraFilesPath, String rootPath);
    static native void startMonarch(DeviceConnection deviceConnection);
    static native void pause();
    static native void resume();
    static native void cleanup();
    static native void copyCalibrationZip(String path);

    static {
        // Loaded when the class is first initialized, before any of the native methods above can
        // be called.
        System.loadLibrary("systemimage");
    }
    /**
     * Private Constructor
     */
    private DeviceIntegration() {
    }

    private static void open(String cameraFilesPath, Context context) {

        openCameraFilesPath = cameraFilesPath;
        openContext = context;

        operationFlagLock.lock();
        nextOperation = OPEN;
        // An open arriving during a close raises mIsCancelled, which deviceDidConnect honours
        // until the loop clears it after the close.
        if (currentOperation == CLOSE) {
            mIsCancelled = true;
        }
        operationFlagLock.unlock();

        performNextOperation();
    }
    private static void close() {
        operationFlagLock.lock();
        nextOperation = CLOSE;
        // Cleared at once, not when the close runs, so a pending performOpen task and any late
        // connect event are ignored.
        mIsInitialized = false;
        if (currentOperation == OPEN) {
            mIsCancelled = true;
            if (mDeviceConnection != null) {
                // A close arriving during an open also asks the native startup to stop.
                mDeviceConnection.preDisconnect();
            }
        }
        operationFlagLock.unlock();

        performNextOperation();
    }
    /**
     * The native start is handed to a new single-thread executor and this method returns at once,
     * so the loop counts the open as done before the connection exists.
     */
    private static void performOpen(){
        // runs on a background thread

        Executors.newSingleThreadExecutor().execute(new Runnable() {

            @Override
            public void run() {
                // Synchronizing on the class serializes the native start with performClose's
                // disconnect, and the flags are rechecked inside the lock because a close may have
                // come in after the task was queued.
                synchronized (DeviceIntegration.class) {
                    if (!mIsInitialized || mIsCancelled) {
                        // start has been cancelled or we shut down already
                        return;
                    }
                    // The native side is started with this connection before connectMonarch is
                    // asked to connect.
                    DeviceIntegration.startMonarch(mDeviceConnection);
                    mDeviceConnection.connectMonarch();
                }
            }
        });
    }
    /**
     * Runs synchronously on the loop thread: the disconnect happens inside the class lock shared
     * with performOpen, then native cleanup.
     */
    private static void performClose() {
        mIsInitialized = false;

        synchronized(DeviceIntegration.class) {
            if (mDeviceConnection != null) {
                mDeviceConnection.disconnect(true);
            }
        }

        cleanup();
    }

    private static void performNextOperation() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Check-and-set under the lock lets only one thread enter the loop; a later thread
                // exits here and its request is picked up by the running loop's pending check.
                currentlyOperatingLock.lock();
                if (currentlyOperating) {
                    // another thread is already in the loop
                    currentlyOperatingLock.unlock();
                    return;
                }
                currentlyOperating = true;
                currentlyOperatingLock.unlock();

                while (currentlyOperating) {

                    if (currentOperation == NONE) {

                        operationFlagLock.lock();
                        // The pending request is taken and its slot emptied in one locked step, so
                        // a request written meanwhile lands in nextOperation for the next pass.
                        currentOperation = nextOperation;
                        nextOperation = NONE;
                        operationFlagLock.unlock();

                        // send event
                        if (currentOperation == OPEN) {
                            performOpen();
                        }
                        else if (currentOperation == CLOSE) {
                            performClose();
                        }

                        // Cancellation applies only to the operation that was running when it was
                        // raised.
                        mIsCancelled = false;

                        operationFlagLock.lock();
                        currentOperation = NONE;
                        operationFlagLock.unlock();
                    }

                    // check for another operation
                    operationFlagLock.lock();
                    // currentlyOperating is cleared while operationFlagLock is still held, so a
                    // request written after this check is followed by a new thread that finds the
                    // flag false and starts its own loop.
                    if (nextOperation == NONE) {
                        // exit loop
                        currentlyOperatingLock.lock();
                        currentlyOperating = false;
                        currentlyOperatingLock.unlock();
                    }
                    operationFlagLock.unlock();
                }
            }
        });
        thread.start();
    }

    /**
     * Will perform initialization of a connection with the device.
     * @param context The context to use; must be an activity if the camera permission has not been granted yet
     * @param simulate Whether to simulate the device instead of connecting to it
     */
    public static void init(Context context, boolean simulate) {

        // Set before the connection is opened so that performOpen and deviceDidConnect accept the
        // open that follows.
        mIsInitialized = true;

        // Initialize available palettes
        PaletteManager.init(context);
        // A single connection is created on the first init and reused by later calls.
        if (mDeviceConnection == null) {
            mDeviceConnection = new DeviceConnection(context);
        }

        String cameraFilesPath = Constants.getCameraFilesDirectory(context);
        Log.i(TAG, "init cameraFilesPath:" + cameraFilesPath);
        // Calibration files are unpacked below only when the directory was missing before the
        // mkdirs here creates it.
        boolean hasCameraFiles = new File(cameraFilesPath).isDirectory();

        // A failure to create the directory is ignored here; the unzip below reports its own
        // errors.
        try {
            File dir = new File(cameraFilesPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {

        }

        // check whether the device has calibration files
        boolean cameraFilesOK = true;
        if (!hasCameraFiles) {
            // copy the camera files zip file out
            String sourcePath = Constants.getCameraFilesPath(context) + "cf.zip";
            // Native code writes the calibration zip to sourcePath, which is then unpacked under
            // getCameraFilesPath and deleted.
            copyCalibrationZip(sourcePath);

            try {
                // unzip the camera files to the storage location
                ZipInputStream zinstream = new ZipInputStream(new BufferedInputStream(new FileInputStream(sourcePath)));
                DeviceIntegration.updateCameraFiles(zinstream, Constants.getCameraFilesPath(context));

                // delete the zip file
                File zipFile = new File(sourcePath);
                zipFile.delete();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                cameraFilesOK = false;
            }
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request is asynchronous: init carries on to open without waiting, and a
            // non-Activity context here throws ClassCastException.
            ActivityCompat.requestPermissions((Activity) context, new String[] {android.Manifest.permission.CAMERA}, 1 );
        }

        // show a message if failed
        if (!cameraFilesOK) {
            Toast.makeText(context, "Unable to read camera files", Toast.LENGTH_LONG).show();
        }

        // With simulate set, open is never called, so no native connection is started.
        if (simulate) {
            mDeviceConnection.simulate();
        } else {

            open(cameraFilesPath, context);
        }
    }

    /**
     * Entry names are appended to storagePath with no separator, so storagePath must end with one;
     * for example "root/" plus "a/b.bin" writes root/a/b.bin, creating root/a first.
     */
    static void updateCameraFiles(ZipInputStream zis, String storagePath){

        // read out all the files and directories from the zip input stream
        // and write them under the output directory
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory() ) {
                    File f = new File(storagePath + ze.getName());
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                } else {
                    // if the parent folder is missing then make it
                    File parentDir = new File(storagePath + ze.getName()).getParentFile();
                    if (parentDir != null) {
                        if (!parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }
                    }

                    // read out to storage
                    int size;
                    byte[] buffer = new byte[4096];
                    String output = storagePath + ze.getName();
                    BufferedOutputStream bufferOut = new BufferedOutputStream(new FileOutputStream(output));
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each file gets only its own bytes.
                    while ((size = zis.read(buffer)) != -1) {
                        bufferOut.write(buffer,0, size);
                    }

                    // The entry is closed before getNextEntry moves to the next one.
                    zis.closeEntry();
                    bufferOut.flush();
                    bufferOut.close();
                }
            }
            // The stream is closed only when every entry was read without an IOException.
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shuts down the connection with the device.
     */
    public static void release() {
        // Goes through the same queued close as an internal shutdown.
        close();
    }

    public static void registerDeviceCallback(DeviceCallback listener){
        // The contains check keeps a listener from being added twice, so it gets each event once.
        if ( ! mDeviceCallbacks.contains(listener)){
            mDeviceCallbacks.add(listener);
        }

        // if device is already connected call onDeviceConnected
        if (mDeviceConnection != null && mDeviceConnection.getDevice() != null){
            listener.onDeviceConnected(mDeviceConnection.getDevice());
        }
    }

    public static void unregisterDeviceCallback(DeviceCallback listener){
        mDeviceCallbacks.remove(listener);
    }

    // ----- Callbacks from the device connection ------

    static void debug(String msg){
        System.out.println(msg);
    }

    static void deviceDidConnect(Device device){
        // Drops a connect event that reaches the main thread after release or a cancelling
        // request.
        if (!mIsInitialized || mIsCancelled) {
            return;
        }

        for (DeviceCallback c: mDeviceCallbacks){
            c.onDeviceConnected(device);
        }
    }

    static void deviceDidDisconnect(){
        // Disconnect events go to every listener whatever the initialized and cancelled flags say.
        for (DeviceCallback c: mDeviceCallbacks){
            c.onDeviceDisconnected();
        }
    }

}
