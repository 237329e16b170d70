/*
 * Launches the web app and registers the LAN host plugin before the bridge starts.
 */
package com.tortelix.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		registerPlugin(LanHostPlugin.class);
		super.onCreate(savedInstanceState);
	}
}
