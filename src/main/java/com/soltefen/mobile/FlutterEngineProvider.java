package com.soltefen.mobile;

import android.view.View;

import com.soltefen.mobile.external.plugins.ExternalFlutterEngine;

/**
 * Finds the Flutter engine bridge that renders a view. Glassbox keeps it as service 34.
 */
public interface FlutterEngineProvider {

    ExternalFlutterEngine getFlutterBridge(View view);
}
