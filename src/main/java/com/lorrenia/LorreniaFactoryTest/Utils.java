/*
 * Helpers shared by the factory test screens: they format elapsed times and byte counts, decode
 * and rotate JPEG data, write a global camera setting and classify stored test records.
 * getSingleTag and getAutoTag read a record through NvramOperate.readValue and return 0, 1 or 2.
 * getAutoTag splits a history into entries and passes each one to getAutoItem, together with the
 * id list from isNoNeedCalibrate, which isInOutOfWholeTest searches. Both parsers expect
 * comma-separated id:status pairs plus a time entry, which they skip.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class Utils {
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int SECONDS_PER_HOUR = 60 * 60;
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    public static String formatElapsedTime(Context context, long millisecond) {
        int minutes = 0;
        int hours = 0;
        int days = 0;

        // Integer division of the long already drops the fraction. For example, 90061000 ms gives
        // 90061 s, which splits into 1 day, 1 hour, 1 minute and 1 second, and the folding step
        // below turns that into 1501 minutes and 1 second.
        int seconds = (int) Math.floor(millisecond / 1000);
        if (seconds > SECONDS_PER_DAY) {
            days = seconds / SECONDS_PER_DAY;
            seconds -= days * SECONDS_PER_DAY;
        }
        if (seconds > SECONDS_PER_HOUR) {
            hours = seconds / SECONDS_PER_HOUR;
            seconds -= hours * SECONDS_PER_HOUR;
        }
        if (seconds > SECONDS_PER_MINUTE) {
            minutes = seconds / SECONDS_PER_MINUTE;
            seconds -= minutes * SECONDS_PER_MINUTE;
        }
        StringBuilder sb = new StringBuilder();
        // Days and hours are shown as minutes, so the output holds the whole time in minutes and
        // seconds; the seconds-only string is used when minutes is zero.
        minutes += (days * 24 + hours) * 60;
        if (minutes > 0) {
            sb.append(context.getString(R.string.str_gps_costtime, minutes, seconds));
         } else{
        	 sb.append(context.getString(R.string.str_gps_costtime_seconds, seconds));
        }
        return sb.toString();
    }
    
    public static String formatBytes(Context context, double count) {
        // Megabytes are decimal and truncated to whole kilobytes before dividing, so 1,500,000
        // gives 1.50 MB. Between 1024 and one million the count is divided by 1000 and truncated
        // to hundredths, so 2048 gives 2.04 KB.
        if (count / (1000.0 * 1000) > 1.0) {
        	return String.format("%.2f MB", (int)(count / 1000.0) / 1000.0f);
        } else if (count > 1024) {
        	return String.format("%.2f KB", (int)(count / 10.0) / 100.0f);
        } else {
        	return String.format("%d bytes", (int)count);
        }
    }
       
    /** The recording that the microphone and headset screens write, play back and delete. */
    public static String getRecordingPath() {
        return Environment.getExternalStorageDirectory().getPath() + "/test.mp3";
    }

    public static void setCameraNumCtl(Context context, String value) {
        // Writing to Settings.Global needs the platform's secure-settings write permission.
        Settings.Global.putString(context.getContentResolver(), "camera_num_ctrl_key", value);
    }

    public static Bitmap generateBitmapFromJpeg(byte[] jpegData, int viewWidth,
            int picWidth) {
        Bitmap rgbBitmap = null;
        if (jpegData != null) {
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            // The width ratio is rounded up, then highestOneBit rounds it down to a power of two:
            // a 3000-pixel picture in a 1080-pixel view gives ceil(2.78) = 3, then 2, so the image
            // decodes at about half width. Null data or an out-of-memory decode yields null.
            int inSampleSize = (int)Math.ceil((double)picWidth / viewWidth);
            decodeOptions.inSampleSize = Integer.highestOneBit(inSampleSize);
            Log.d("Lorrenia", "LorreniaFactoryTest inSampleSize = "+ decodeOptions.inSampleSize + " viewWidth="
                    + viewWidth + "  picWidth = " + picWidth);
            try {
                rgbBitmap = BitmapFactory.decodeByteArray(
                        jpegData, 0, jpegData.length, decodeOptions);
            } catch (java.lang.OutOfMemoryError e) {
                rgbBitmap = null;
            }
        }
        return rgbBitmap;
    }
  
    public static Bitmap rotateBitmap(Bitmap source, int rotation) {
        Bitmap bitmap = source;
        if (rotation != 0) {
            Matrix m = new Matrix();
            // Rotates about the centre, with filtering, into a new bitmap; a rotation of 0, or a
            // createBitmap call that rejects its arguments, returns the source object itself.
            m.setRotate(rotation, source.getWidth() / 2,
                    source.getHeight() / 2);
            try {
            	bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
            } catch (IllegalArgumentException e) {
            }
        }
        return bitmap;  
    }

    private static ExifInterface getExif(byte[] jpegData) {
        // Returns null both for null data and when the EXIF parser throws IOException on the
        // bytes.
        ExifInterface exif = null;
        if (jpegData != null) {
            try {
                exif = new ExifInterface(new ByteArrayInputStream(jpegData));
            } catch (IOException e) {
            }
            return exif;
        }
        return null;
    }

    private static int getJpegOrientation(ExifInterface exif) {
        if (exif != null) {
            // Defaults to 0 when the tag is absent or no EXIF was parsed.
            return exif.getAttributeInt("Orientation", 0);
        }
        return 0;
    }
  
 	/*
 	 * @return:0   no need test anywere.
 	 * 		    1   has test failed.
 	 * 		    2   has not test.
 	 */
 	public static int getSingleTag(String mTestItemAction){
 	    boolean hasTested = false;
 	    boolean hasUntested = false;
 		String results = NvramOperate.readValue(mTestItemAction);
 		// A record without a time entry counts as never tested, before any parsing.
 		if (!results.contains("time:")) {
 	            return 2;
 	         }
 		
 		Log.i("taoqiong_record", "result = " + results);
 		 // A record containing a semicolon is not parsed, which leaves both flags false, so the
 		 // method returns 1.
 		 if (results != null && !results.contains(";")) {
 	            String[] items = results.split(",");
 	            for (int j = 0; j < items.length; j++) {
 	                String[] item = items[j].split(":");
 	                if (item.length == 2 && !"time".equals(item[0])) {
						// Status 0 or 3 on any item ends the scan with 0, except item 157 while
						// ROM-test filtering is on; under filtering the id must be numeric or
						// parseInt throws.
						if("0".equals(item[1]) || "3".equals(item[1]))
						{
							if(!LorreniaFactoryTestItem.mFilterRomTest){//will not be filter.
								return 0;
							}else{//will be filtered.
								if (Integer.parseInt(item[0]) != 157) {
								    return 0;
								}
							}
						}
						if("2".equals(item[1]))
						{
							hasUntested = true;
						}
		           		if("1".equals(item[1])||"4".equals(item[1]))
		           		{
		           			hasTested = true;
		           		}		           		
		           		
		           }                	        	
	         }
        }
 		// With no status-2 item the result is 1. Status-2 items together with any status 1 or 4
 		// give 0, or 1 for the mmi4 action when mDflConfig is set. Status-2 items alone give 2.
 		// For example, id 5 at status 1 and id 6 at status 2 give 0.
 		if(!hasUntested){
 		    return 1;
 		}else if(hasUntested&&hasTested){
 		    if("new.test.from.mmi4".equals(mTestItemAction)&&LorreniaFactoryTest.mDflConfig){
 			return 1;
 		    }
 		    return 0;
 		}
 		return 2;
         }
 	/*
         @return: special id, which no need test whole device.
         */
        public static  int[] isNoNeedCalibrate(String mAction) {
            // Each call builds a new array; any other action, null included, gets an empty one, so
            // no ids are excluded.
            if ("new.test.from.mmi2".equals(mAction) || "new.test.from.mmi3".equals(mAction)
                    || "new.test.from.mmi4".equals(mAction)) {
                return new int[]{125, 133, 144, 154};
            } else {
                return new int[] {};
            }
        }
	
	/*
	@return:0   no need test anywere.
			1   has test failed.
			2  has not test.	
	*/
	public static int getAutoTag(String mTestItemAction){

		String histories = NvramOperate.readValue(mTestItemAction +".history");
		// The -1 limit keeps trailing empty segments, and the loop checks every segment except the
		// last: A!B! checks A and B, while A!B checks only A. A history with no ! returns 2, and
		// any checked entry that getAutoItem rates 1 makes the whole result 1.
		String[] historyData = histories.split("!", -1);

		if(historyData.length == 1) return 2;
		for (int i = 1;i <= historyData.length -1;i++){
			String historyString = historyData[i-1];
            if(getAutoItem(historyString, isNoNeedCalibrate(mTestItemAction))==1){
                return 1;
            }
		}
		return 0;
	}

	public static  boolean isInOutOfWholeTest(int id,int[] mOutOfWholeTest){
	    // Linear search; an empty array never matches.
	    for (int i= 0;i<mOutOfWholeTest.length;i++) {
	        if (id==mOutOfWholeTest[i]) {
	            return true;
	        }
	    }
	    return false;
	}
	public static int getAutoItem(String results,int[] outOfWholeTest) {

		boolean hasTested = false;
		boolean hasUntested = false;

         Log.i("taoqiong_record", "result = " + results);
         // The scan matches getSingleTag's but has no time-entry precheck and no mmi4 case. A
         // status 0 or 3 item returns 0 only if it is neither item 157 under ROM filtering nor an
         // excluded id; excluded items fall through. A null or semicolon-containing entry leaves
         // both flags false and yields 1.
         if (results != null && !results.contains(";")) {
                String[] items = results.split(",");
                for (int j = 0; j < items.length; j++) {
                    String[] item = items[j].split(":");
                    if (item.length == 2 && !"time".equals(item[0])) {
                        if("0".equals(item[1]) || "3".equals(item[1]))
                        {
                            if ((!LorreniaFactoryTestItem.mFilterRomTest || Integer.parseInt(item[0]) != 157)
                                    && !isInOutOfWholeTest(Integer.parseInt(item[0]),outOfWholeTest)) {
                                return 0;
                            }
                        }
                        if("2".equals(item[1]))
                        {
                            hasUntested = true;//no test
                        }
                        if("1".equals(item[1])||"4".equals(item[1]))
                        {
                            hasTested = true;//already test
                        }                                 
                    }
                }
        }
         if(!hasUntested){
             return 1;
         }else if(hasUntested&&hasTested){//already test
                 return 0;
         }
         return 2;
     }
}
