/*
 * Holds a numeric return code, defaulting to -1, and a return string.
 */
package com.mediatek.engineermode.sensor;

public class FunctionReturn {
    public int mReturnCode;
    public String mReturnString;

    public FunctionReturn() {
        mReturnCode = -1;
        mReturnString = "";
    }
}
