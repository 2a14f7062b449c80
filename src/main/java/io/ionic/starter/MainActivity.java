/*
 * Registers the three app plugins before super.onCreate, which builds the Capacitor bridge that
 * must already know them.
 */
package io.ionic.starter;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeStoragePlugin.class);
        registerPlugin(TaskCheckerPlugin.class);
        registerPlugin(NativeSocketPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
