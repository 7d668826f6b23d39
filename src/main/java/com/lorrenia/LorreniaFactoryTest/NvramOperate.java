/*
 * Stores factory test results in two fixed-size NVRAM files through the vendor NVRAM HAL service,
 * reached through one lazily fetched, shared handle. The main image holds ten '$'-terminated text
 * slots: a current result and a '!'-separated history for the PCBA stage and for each of four MMI
 * stages. readValue picks one slot, getNewData rebuilds the whole text with one slot swapped, and
 * writeValue pads that text to the image size and writes it back. The record file keeps a
 * seven-character flag string at its start and a board serial number further in. Every public
 * method is static synchronized on the class, so the cached handle and each read-modify-write
 * sequence run one at a time within the process.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.HexDump;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import vendor.mediatek.hardware.nvram.V1_0.INvram;

/**
 * Slot order in the main image, by index: 0 mmi1, 1 pcba, 2 mmi1 history, 3 pcba history, 4 mmi2,
 * 5 mmi2 history, 6 mmi3, 7 mmi3 history, 8 mmi4, 9 mmi4 history; readValue, getNewData, clearData
 * and writeNewAllData all use this order.
 */
public class NvramOperate {
    private static final String TAG = "NvramOperate";
    private static final String PCBA_NVRAM_FILEPATH = "/data/nvram/APCFG/APRDCL/LORRENIA_NEW_FACTORYTEST_HISTORY";
    private static final String RECORD_NVRAM_FILEPATH ="/mnt/vendor/nvdata/APCFG/APRDCL/AGUI_TEST_RECORD_NVRAM";
    /**
     * Size in bytes of each NVRAM file (128 KiB) as passed to the HAL on every read and write;
     * writes are zero-padded to this length.
     */
    private static final int BYTEVALUECOUNT = 131072;
    /**
     * Shared HAL handle; the read paths reset it to null after a RemoteException so that the next
     * getAgent call fetches a new one.
     */
    private static INvram mAgent;

    /**
     * Fetches the service only while no handle is cached. A failure is logged and leaves the field
     * null, which callers treat as service unavailable and use to bail out; every caller in this
     * class is synchronized.
     */
    private static INvram getAgent() {
        try {
            if(mAgent == null){
                mAgent = INvram.getService();
            }
        } catch (Exception e) {
            Log.i(TAG, "[getAgent] error ! E=" + e.toString());
        }
        Log.i(TAG, "[getAgent] mAgent = " + mAgent);
        return mAgent;
    }

    /**
     * Returns the slot text for one source key. Gives "" when the slot is empty, the key is
     * unknown or the data cannot be split, and null only when the service is unavailable. A
     * RemoteException on a cached handle is retried once on a fresh one.
     */
    public static synchronized String readValue(String from) {
        Log.i("taoqiong_from","readValue from:"+from);
        // Records whether the handle came from the cache, because only then is a RemoteException
        // worth one retry; the retry runs with cached false and returns null if it fails too.
        boolean cached = mAgent != null;
        if (getAgent() == null) {
            return null;
        }

        byte[] value = new byte[BYTEVALUECOUNT];
        try {
            String result = mAgent.readFileByName(PCBA_NVRAM_FILEPATH, BYTEVALUECOUNT);
            // The HAL returns the file as hex text; its final character is dropped before
            // decoding, and the bytes become a String in the platform default charset.
            value = HexDump.hexStringToByteArray(result.substring(0, result.length() - 1));
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "[readValue] error: " + e.getMessage());
            mAgent = null;
            return cached ? readValue(from) : null;
        }
        String getValue = new String(value);
        // Cuts off the zero padding after the last '$'. A '$' only at index 0, or no '$' at all,
        // leaves null, so the split below throws and the method ends with "".
        int index = getValue.lastIndexOf("$");
        if (index > 0){
            getValue = getValue.substring(0, getValue.lastIndexOf("$")+"$".length());
        }else {
            getValue = null;
        }
        int selectItem = -1;
        try {
            // The -1 limit keeps empty slots, so "a$$b$" splits into ["a", "", "b", ""]; a slot
            // index beyond the pieces present throws, is caught, and gives "".
            String[] array = getValue.split("[$]", -1);

            switch (from){
                case "new.test.from.pcba":
                    selectItem = 0;
                    break;
                case "new.test.from.mmi1":
                    selectItem = 1;
                    break;
                case "new.test.from.mmi1.history":
                    selectItem = 2;
                    break;
                case "new.test.from.pcba.history":
                    selectItem = 3;
                    break;
                case "new.test.from.mmi2":
                    selectItem = 4;
                    break;
                case "new.test.from.mmi2.history":
                    selectItem = 5;
                    break;
                case "new.test.from.mmi3":
                    selectItem = 6;
                    break;
                case "new.test.from.mmi3.history":
                    selectItem = 7;
                    break;
                case "new.test.from.mmi4":
                    selectItem = 8;
                    break;
                case "new.test.from.mmi4.history":
                    selectItem = 9;
                    break;
                default:
                    break;
            }

            // Only cases 0 and 1 cross over: pcba reads slot 1 and mmi1 reads slot 0; every other
            // case reads the slot with its own number.
            switch (selectItem){
                case 0:
                    getValue = array[1];
                    break;
                case 1:
                    getValue = array[0];
                    break;
                case 2:
                    getValue = array[2];
                    break;
                case 3:
                    getValue = array[3];
                    break;
                case 4:
                    getValue =array[4];
                    break;
                case 5:
                    getValue = array[5];
                    break;
                case 6:
                    getValue = array[6];
                    break;
                case 7:
                    getValue = array[7];
                    break;
                case 8:
                    getValue = array[8];
                    break;
                case 9:
                    getValue = array[9];
                    break;
                default:
                    getValue  = "";
                    break;
            }
            Log.i("taoqiong_from","item data result"+getValue);
        } catch (Exception e){
            Log.i("taoqiong_from","get data error:"+e.getMessage());
            getValue = null;
        }

        // Null from the catch and an empty slot both come back as "", so callers cannot tell a
        // missing image from an unset slot.
        if (TextUtils.isEmpty(getValue)){
            getValue = "";
        }
        Log.i("taoqiong_getNewHistoryData", "[readValue]  last result = " + getValue);
        return getValue;
    }

    public static synchronized int writeValue(String value) {
        if (getAgent() == null) {
            return -1;
        }
            // Ending the text in '$' terminates the last slot like all the others.
            if (!value.endsWith("$")) {
                value += "$";
            }

        Log.i("taoqiong_write","---length = "+value.getBytes().length);

        int result = -1;

        // An oversized value drops history entries, oldest first from the first history slot
        // that has any, until the write fits in the fixed image. Every slot stays in place.
        while(value.getBytes().length >= BYTEVALUECOUNT && value.contains("!")){
            // Worked example: in "x$a!b!$" the first '!' is at 3 and the last '$' before it is at
            // 1, so one pass leaves "x$b!$". When the first '!' sits in slot 0, lastIndexOf gives
            // -1 and the slot text before that '!' goes too, so "a!b$" becomes "b$".
            value = value.substring(0, value.lastIndexOf("$", value.indexOf("!"))+1)
                    + value.substring(value.indexOf("!")+1);
        }

        byte[] buff = value.getBytes();
        byte[] newData = new byte[BYTEVALUECOUNT];
        // A value starting with "empty" leaves the buffer all zeros; otherwise the bytes are
        // copied and the rest stays zero. Bytes past the image size, possible when no '!' was left
        // to trim, are not copied.
        if (!value.startsWith("empty")) {
            for (int i = 0; i < newData.length; i++) {
                if (i < buff.length) {
                    newData[i] = buff[i];
                }
            }
        }

        try {
            // writeFileByNamevec takes a HIDL vec<int8_t>, which Java sees as ArrayList<Byte>, so
            // each byte is boxed and the full padded length is sent.
            ArrayList<Byte> dataArray = new ArrayList<Byte>(BYTEVALUECOUNT);
            for (int i = 0; i < newData.length; i++) {
                dataArray.add(i, new Byte(newData[i]));
            }
            // Returns the HAL status, or -1 after a RemoteException; unlike the reads there is no
            // retry here, and the cached handle is kept.
            result = mAgent.writeFileByNamevec(PCBA_NVRAM_FILEPATH,
                    BYTEVALUECOUNT, dataArray);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.i("taoqiong_write", "[writeValue] e = " + e.toString());
        }
        return result;
    }

    /**
     * Keeps only the PCBA result and the PCBA history, rewrites the other eight slots as empty,
     * resets the MMI record flags and then broadcasts the clear action for listeners.
     */
    public static synchronized void clearData(Context context) {
        Log.i("taoqiong_clearData","start clear data");

        String MMI1Value = "";
        String pcbaValue = NvramOperate.readValue("new.test.from.pcba");
        if (pcbaValue == null){
            pcbaValue = "";
        }

        String MMI1HValue = "";
        String pcbaHValue = NvramOperate.readValue("new.test.from.pcba.history");
        if (pcbaHValue == null){
            pcbaHValue = "";
        }
        String MMI2Value = "";
        String MMI2HValue = "";
        String MMI3Value = "";
        String MMI3HValue = "";
        String MMI4Value = "";
        String MMI4HValue = "";

        // Built in the canonical slot order, so the PCBA result lands in slot 1 and its history in
        // slot 3.
        String allData = MMI1Value+"$"+pcbaValue+"$"+MMI1HValue+"$"+pcbaHValue+"$"+MMI2Value+"$"+MMI2HValue+"$"+MMI3Value+"$"+MMI3HValue+"$"+MMI4Value+"$"+MMI4HValue+"$";

        NvramOperate.writeValue(allData);
        clearRecordData();
        Intent intent = new Intent("agui_clear_aging_data");
        context.sendBroadcast(intent);
    }
    public static synchronized void clearRecordData(){
        try{
            // readRecordValue returns null when the file can't be read; substring then throws and
            // the empty catch skips the write, so a read failure leaves the record unchanged.
            String result = NvramOperate.readRecordValue();
            Log.i("taoqiong_clearData","result:"+result);
            // keep the first two record flags, reset the rest to 2
            String newData = result.substring(0, 2)+"22222";
            Log.i("taoqiong_clearData","newData:"+newData);
            NvramOperate.writeRecordValue(newData);
        }catch (Exception e){

        }
    }

    /**
     * Reads all ten slots one by one and writes them back in the canonical order. This normalizes
     * the image to exactly ten '$'-terminated slots, turns missing slots into empty ones and lets
     * writeValue trim history when the text is too large. Each readValue call is a separate HAL
     * read of the whole file.
     */
    public static synchronized void writeNewAllData(){
        String MMI1Value = NvramOperate.readValue("new.test.from.mmi1");
        if (MMI1Value == null){
            MMI1Value = "";
        }

        String pcbaValue = NvramOperate.readValue("new.test.from.pcba");
        if (pcbaValue == null){
            pcbaValue = "";
        }
        String MMI1HValue = NvramOperate.readValue("new.test.from.mmi1.history");
        if (MMI1HValue == null){
            MMI1HValue = "";
        }

        String pcbaHValue = NvramOperate.readValue("new.test.from.pcba.history");
        if (pcbaHValue == null){
            pcbaHValue = "";
        }

        String MMI2Value = NvramOperate.readValue("new.test.from.mmi2");
        if (MMI2Value == null){
            MMI2Value = "";
        }
        String MMI2HValue = NvramOperate.readValue("new.test.from.mmi2.history");
        if (MMI2HValue == null){
            MMI2HValue = "";
        }

        String MMI3Value = NvramOperate.readValue("new.test.from.mmi3");
        if (MMI3Value == null){
            MMI3Value = "";
        }
        String MMI3HValue = NvramOperate.readValue("new.test.from.mmi3.history");
        if (MMI3HValue == null){
            MMI3HValue = "";
        }

        String MMI4Value = NvramOperate.readValue("new.test.from.mmi4");
        if (MMI4Value == null){
            MMI4Value = "";
        }
        String MMI4HValue = NvramOperate.readValue("new.test.from.mmi4.history");
        if (MMI4HValue == null){
            MMI4HValue = "";
        }

        String allData = MMI1Value+"$"+pcbaValue+"$"+MMI1HValue+"$"+pcbaHValue+"$"+MMI2Value+"$"+MMI2HValue+"$"+MMI3Value+"$"+MMI3HValue+"$"+MMI4Value+"$"+MMI4HValue+"$";

        NvramOperate.writeValue(allData);
    }

    /**
     * Builds a new PCBA image text with the slot for "from" replaced by newResult, and every other
     * slot copied unchanged. Like readValue, it retries a RemoteException once on a fresh handle.
     */
    public static synchronized String getNewData(String newResult, String from){
        boolean cached = mAgent != null;
        if (getAgent() == null) {
            return null;
        }

        int position = 0;
        byte[] value = new byte[BYTEVALUECOUNT];
        try {
            String result = mAgent.readFileByName(PCBA_NVRAM_FILEPATH, BYTEVALUECOUNT);
            // Same hex decoding as readValue: the final character is dropped and the bytes are
            // read in the default charset.
            value = HexDump.hexStringToByteArray(result.substring(0, result.length() - 1));
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "[readValue] error: " + e.getMessage());
            mAgent = null;
            return cached ? getNewData(newResult,from) : null;
        }
        String getValue = new String(value);
        int index = getValue.lastIndexOf("$");
        if (index > 0){
            getValue = getValue.substring(0, getValue.lastIndexOf("$")+"$".length());
        }else {
            getValue = null;
        }

        StringBuilder nvramValue = new StringBuilder();

        int selectItem = -1;
        try {
            // The first switch gives a case number and the second maps it to a slot index;
            // together they match readValue's layout, with pcba at 1 and pcba history at 3.
            String[] array = getValue.split("[$]", -1);

            switch (from){
                case "new.test.from.pcba":
                    selectItem = 0;
                    break;
                case "new.test.from.mmi1":
                    selectItem = 1;
                    break;
                case "new.test.from.mmi1.history":
                    selectItem = 3;
                    break;
                case "new.test.from.pcba.history":
                    selectItem = 2;
                    break;
                case "new.test.from.mmi2":
                    selectItem = 4;
                    break;
                case "new.test.from.mmi2.history":
                    selectItem = 5;
                    break;
                case "new.test.from.mmi3":
                    selectItem = 6;
                    break;
                case "new.test.from.mmi3.history":
                    selectItem = 7;
                    break;
                case "new.test.from.mmi4":
                    selectItem = 8;
                    break;
                case "new.test.from.mmi4.history":
                    selectItem = 9;
                    break;
                default:
                    break;
            }

            switch (selectItem){
                case 0:
                    position = 1;
                    break;
                case 1:
                    position = 0;
                    break;
                case 2:
                    position = 3;
                    break;
                case 3:
                    position = 2;
                    break;
                case 4:
                    position = 4;
                    break;
                case 5:
                    position =5;
                    break;
                case 6:
                    position = 6;
                    break;
                case 7:
                    position = 7;
                    break;
                case 8:
                    position = 8;
                    break;
                case 9:
                    position = 9;
                    break;
                default:
                    // An unknown key blanks getValue, which later clears the builder so that the
                    // method returns "".
                    getValue  = "";
                    break;
            }
            if (array!= null){
                // A full image of ten '$'-terminated slots splits into eleven pieces, the last one
                // empty; the break at 10 drops that piece, so the output again has ten slots.
                // Example: position 1 with newResult "r" turns "a$b$..." into "a$r$...".
                for (int i =0;i<array.length;i++){
                    if (i== 10){
                        break;
                    }
                    if (i == position){
                        nvramValue.append(newResult).append("$");
                    }else {
                        nvramValue.append(array[i]).append("$");
                    }
                }
            }
        } catch (Exception e){
            Log.i("taoqiong_write_item","get data error:"+e.getMessage());
            getValue = null;
        }

        // A null image (the caught split error) or an unknown key yields ""; null comes back only
        // when no handle is available or the retry fails.
        if (TextUtils.isEmpty(getValue)){
            nvramValue.delete(0,nvramValue.length());
        }
        Log.i("taoqiong_getNewData", "[readValue]  last sb = " + nvramValue.toString()+",from:"+from);
        return nvramValue.toString();
    }

    /**
     * Appends one entry to the stored history of from, stamped with the current epoch milliseconds
     * and ended by '!', and returns the text without writing it.
     */
    public static synchronized String getNewHistoryData(String latestData,String from){

        String latestSaveData = latestData + ",time:"+System.currentTimeMillis()+"!";

        String oldData = "";
        String oldNVRAMData = NvramOperate.readValue(from);
        String[] oldArray = oldNVRAMData.split("!",-1);
        // Ten '!'-terminated entries split into eleven pieces; pieces 1 to 9 are kept and the new
        // entry is added, so the oldest is dropped and ten remain. Example: "e0!...e9!" becomes
        // "e1!...e9!new,time:T!". Shorter histories just grow.
        if (oldArray != null && oldArray.length >= 11){
            for (int i = 1; i < 10; i++){
                oldData += oldArray[i];
                oldData += "!";
            }
            oldData = oldData + latestSaveData;
        }else {
            oldData = oldNVRAMData + latestSaveData;
        }

        return oldData;
    }

    public static synchronized void writeToNvram(String result, String from){

        if (result == null) {
            Log.i("taoqiong_write_item", "[writeToNvram] value is null");
            return;
        }
        String oldResult = NvramOperate.readValue(from);

        // Skips the HAL write when the slot already holds this exact text.
        if (TextUtils.isEmpty(result) || result.equals(oldResult)) {
            return;
        }

        String saveValue = result;
        // oldResult is null only when readValue could not reach the service or its retry failed;
        // otherwise the slot is simply replaced with result.
        if (oldResult != null){
            saveValue = getNewData(saveValue,from);
        }else {
            HashMap<String, String> pairs = new HashMap<String, String>();
            if (oldResult != null) {
                String[] wTempArg = null;
                String[] wArgs = oldResult.split(",");
                for (int i = 0; i < wArgs.length; i++) {
                    wTempArg = wArgs[i].split(":");
                    if (wTempArg.length == 2) {
                        pairs.put(wTempArg[0], wTempArg[1]);
                    }
                }
            }

            // Parses comma-separated "key:value" pairs; a piece that does not split into exactly
            // two parts is dropped, and a repeated key keeps its last value.
            String[] args = saveValue.split(",");
            String[] tempArg = null;
            for (int i = 0; i < args.length; i++) {
                tempArg = args[i].split(":");
                if (tempArg.length == 2) {
                    pairs.put(tempArg[0], tempArg[1]);
                }
            }

            // Sorting the keys gives a stable text: "b:1,a:2" is rebuilt as "a:2,b:1".
            Object[] sortedKeys = pairs.keySet().toArray();
            Arrays.sort(sortedKeys);

            StringBuilder wNvramValue = new StringBuilder();
            for (int i = 0; i < sortedKeys.length; i++) {
                wNvramValue
                        .append(String.valueOf(sortedKeys[i]))
                        .append(":")
                        .append(String.valueOf(pairs
                                .get(sortedKeys[i])));
                if (i != sortedKeys.length - 1) {
                    wNvramValue.append(",");
                }
            }

            String newData = wNvramValue.toString();
            saveValue = getNewData(newData,from);
        }
        // Writes the whole rebuilt image, not just the one slot.
        NvramOperate.writeValue(saveValue);
    }

    /**
     * Returns only the seven flag characters of the record file. A RemoteException is retried
     * once on a fresh handle, and gives null when that fails too.
     */
    public static synchronized String  readRecordValue(){
        boolean cached = mAgent != null;
        if (getAgent() == null) {
            return null;
        }

        byte[] value = new byte[BYTEVALUECOUNT];
        try {
            String result = mAgent.readFileByName(RECORD_NVRAM_FILEPATH, BYTEVALUECOUNT);
            value = HexDump.hexStringToByteArray(result.substring(0, result.length() - 1));
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "1[readValue] error: " + e.getMessage());
            mAgent = null;
            return cached ? readRecordValue() : null;
        }
        String getValue = new String(value);
        Log.i("taoqiong_get_record","result:"+getValue);
        // The flags are the first seven characters of the decoded file; the padding and the serial
        // area further in are not returned.
        getValue = getValue.substring(0, 7);

        Log.i("taoqiong_get_record","11result:"+getValue);

        return getValue;
    }

    /**
     * Replaces the seven flags while keeping file characters 7 to 511, so the SN area at 193 to
     * 256 survives. sValue is expected to be exactly seven characters, or the kept tail will
     * shift. If the file cannot be read, nothing is written.
     */
    public static synchronized void writeRecordValue(String sValue){

         // Compares against the stored flags first, which costs its own HAL read, and skips the
         // write when nothing changed.
         if (sValue.equals(readRecordValue())){
            return;
        }

         if (getAgent() == null) {
            return;
        }

        byte[] value = new byte[BYTEVALUECOUNT];
        try {
            String result = mAgent.readFileByName(RECORD_NVRAM_FILEPATH, BYTEVALUECOUNT);
            value = HexDump.hexStringToByteArray(result.substring(0, result.length() - 1));
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "[readValue] error: " + e.getMessage());
            // Unlike the other reads, a RemoteException here neither retries nor clears the
            // handle.
            return;
        }
        String getValue = new String(value);
        // Characters 7 to 511 are kept, so a seven-character sValue rebuilds a 512-character text;
        // anything past character 511 is replaced by zero padding when writeRecordNvRam fills the
        // image.
        getValue = getValue.substring(7, 512);
        sValue = sValue + getValue;
        NvramOperate.writeRecordNvRam(sValue);
    }

    /**
     * Writes value into the record file zero-padded to the image size, like writeValue but with no
     * '$' handling or history trimming; a leading "empty" writes all zeros, and -1 means no handle
     * or a RemoteException.
     */
    public static synchronized int writeRecordNvRam(String value){
        if (getAgent() == null) {
            return -1;
        }

        int result = -1;

        byte[] buff = value.getBytes();
        byte[] newData = new byte[BYTEVALUECOUNT];
        if (!value.startsWith("empty")) {
            for (int i = 0; i < newData.length; i++) {
                if (i < buff.length) {
                    newData[i] = buff[i];
                }
            }
        }

        try {
            ArrayList<Byte> dataArray = new ArrayList<Byte>(BYTEVALUECOUNT);
            for (int i = 0; i < newData.length; i++) {
                dataArray.add(i, new Byte(newData[i]));
            }
            result = mAgent.writeFileByNamevec(RECORD_NVRAM_FILEPATH,
                    BYTEVALUECOUNT, dataArray);
        } catch (RemoteException e) {
            Log.i("taoqiong_get_record","ee:"+e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the seven flags with the one for from replaced by the decimal text of value; it only
     * builds the string and does not write.
     */
    public static synchronized String readNewRecordValue(String from,int value){
        String newResult = NvramOperate.readRecordValue();
        Log.i("taoqiong_record","result:"+newResult+",from:"+from+",flag:"+value);
        int selectItem = -1;
        switch (from){
            case "new.test.from.pcba":
                selectItem = 0;
                break;
            case "new.test.from.mmi1":
                selectItem = 1;
                break;
            case "new.test.from.mmi2":
                selectItem = 2;
                break;
            case "new.test.from.mmi3":
                selectItem = 3;
                break;
            case "new.test.from.mmi4":
                selectItem = 4;
                break;
            default:
                break;
        }

        // Flag positions: pcba 0, mmi1 2, mmi2 3, mmi3 4, mmi4 6; indices 1 and 5 pass through
        // unchanged. A single-digit value keeps the length at seven, so "0000000" with mmi2 and 1
        // gives "0001000".
        switch (selectItem){
            case 0:
                newResult = value+newResult.substring(1,7);
                break;
            case 1:
                newResult = newResult.substring(0,2)+value+newResult.substring(3,7);
                break;
            case 2:
                newResult = newResult.substring(0,3)+value+newResult.substring(4,7);
                break;
            case 3:
                newResult = newResult.substring(0,4)+value+newResult.substring(5,7);
                break;
            case 4:
                newResult = newResult.substring(0,6)+value;
                break;
            default:
                // An unknown key gives "".
                newResult  = "";
                break;
        }
        Log.i("taoqiong_record","last result:"+newResult);
        return newResult;
    }

    /**
     * Refreshes the five stage flags in turn; each call reads the flags again, so later steps see
     * the earlier writes.
     */
    public static synchronized void updateRecordData(){
         writeToRecord("new.test.from.pcba");
         writeToRecord("new.test.from.mmi1");
         writeToRecord("new.test.from.mmi2");
         writeToRecord("new.test.from.mmi3");
         writeToRecord("new.test.from.mmi4");
    }

    public static synchronized void writeToRecord(String mTestItemAction){
        int tag;

        // The result of Utils.getSingleTag is narrowed to a flag digit: 2 and 1 pass through and
        // anything else becomes 0, so the flag string keeps one character per stage.
        int result = Utils.getSingleTag(mTestItemAction);
        Log.i("taoqiong_record","single:"+ result);
        if (result == 2){
            tag = 2;
            writeRecordValue(NvramOperate.readNewRecordValue(mTestItemAction,tag));
        }else if (result == 1){
            tag = 1;
            writeRecordValue(NvramOperate.readNewRecordValue(mTestItemAction,tag));
        }else {
            tag = 0;
            writeRecordValue(NvramOperate.readNewRecordValue(mTestItemAction,tag));
        }
    }

    public static synchronized String getBoardSN() {
        if (getAgent() == null) {
            return null;
        }

        // Returns null when no handle exists or the read fails; unlike readRecordValue there is no
        // retry here.
        String sn = null;
        try {
            String result = mAgent.readFileByName(RECORD_NVRAM_FILEPATH, BYTEVALUECOUNT);
            byte[] value = HexDump.hexStringToByteArray(result.substring(0, result.length() - 1));
            sn = new String(value);
            // The serial takes characters 193 to 256; trim strips leading and trailing whitespace
            // and the NUL padding, since String.trim removes every character up to U+0020.
            sn = sn.substring(193, 257).trim();
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "[getBoardSN] error: " + e.getMessage());
        }
        return sn;
    }

}
