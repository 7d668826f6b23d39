/*
 * Reads and writes the first byte of a fixed 512-byte vendor NVRAM record through the INvram
 * service, used as a flag where 1 means calibration passed. Both methods share one cached service
 * handle from getAgent. They retry up to eight times while the handle is missing or a remote call
 * fails, and decode the service's hex string reply into bytes. writeValue then writes the whole
 * record back.
 */
package com.teltato;

import android.os.RemoteException;
import android.util.Log;

import com.android.internal.util.HexDump;

import java.util.ArrayList;

import vendor.mediatek.hardware.nvram.V1_0.INvram;

public class AutoSmartpaNvramData {
    private static final String TAG = "AutoSmartpaNvramData";
    private static final String RECORD_NVRAM_FILEPATH = "/mnt/vendor/nvdata/APCFG/APRDCL/LORRENIA_COMMON";
    private static INvram mAgent = null;
    private static final int BYTEVALUECOUNT = 512;

    /**
     * Fetches the service once and caches it in a static field; an exception leaves the cache null
     * so the next call tries again.
     */
    public static INvram getAgent() {
        try {
            if (mAgent == null) {
                mAgent = INvram.getService();
            }
        } catch (Exception e) {
            Log.i(TAG, "[getAgent] error ! E="+e.toString());
            mAgent = null;
        }

        Log.i(TAG, "[getAgent] mAgent = " + mAgent);
        return mAgent;
    }

    /**
     * Returns the first record byte as a signed int. If all eight attempts fail, the buffer stays
     * zero-filled and 0 is returned, which the calibration screen treats as not calibrated.
     */
    public static int readValue() {
        String ret;
        byte[] value = new byte[BYTEVALUECOUNT];
        int retry = 0;
        do {
            getAgent();
            if (mAgent == null) {
                retry++;
                // In a do-while, continue jumps to the loop condition, so a missing service still
                // counts toward the eight attempts.
                continue;
            }
            try {
                ret = mAgent.readFileByName(RECORD_NVRAM_FILEPATH, BYTEVALUECOUNT);
                // The reply's last character is dropped before hex decoding.
                value = HexDump.hexStringToByteArray(ret.substring(0, ret.length() - 1));
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "[readValue] error: " + e.getMessage());
                // Clearing the handle keeps the loop condition true, so the next pass fetches the
                // service again.
                mAgent = null;
            }

            retry++;
        } while (mAgent == null && retry < 8);

        int data = value[0];
        Log.i(TAG, "[readValue] nvram value =  " + data);
        return data;
    }

    public static void writeValue(int data) {
        String ret;
        byte[] value = new byte[BYTEVALUECOUNT];
        int retry = 0;
        do {
            getAgent();
            if (mAgent == null) {
                retry++;
                continue;
            }
            try {
                ret = mAgent.readFileByName(RECORD_NVRAM_FILEPATH, BYTEVALUECOUNT);
                value = HexDump.hexStringToByteArray(ret.substring(0, ret.length() - 1));
                Log.i(TAG, "[writeValue] data =  " + data + "  value[0]=" + value[0]);
                // A record already set to 1 is left untouched, and nothing is written.
                if(value[0] != 1) {
                    value[0] = (byte) data;
                    Log.i(TAG, "[writeValue] data =  " + data + "  value[0]=" + value[0]);
                }else{
                    return;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "[writeValue] error: " + e.getMessage());
                mAgent = null;
            }

            retry++;
        } while (mAgent == null && retry < 8);

        // Never write the zero-filled buffer when the record could not be read
        if (mAgent == null) {
            return;
        }

        try {
            // This is a read-modify-write, so every other byte read above is written back
            // unchanged. The list holds one element per decoded byte, while the write call is
            // given the fixed count of 512.
            ArrayList<Byte> dataArrayList = new ArrayList<>(BYTEVALUECOUNT);
            //add byte array to arraylist
            for (int i = 0; i < value.length; i++) {
                dataArrayList.add(i, new Byte(value[i]));
            }

            mAgent.writeFileByNamevec(RECORD_NVRAM_FILEPATH, BYTEVALUECOUNT, dataArrayList);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.i(TAG, "[writeValue] e = " + e.toString());
        }
    }
}
