/*
 * Adds no behavior of its own; onCreate only defers to LorreniaFactoryTestItemActivity.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.os.Bundle;

public class NfcSimulation extends LorreniaFactoryTestItemActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
