package com.soltefen.mobile.external.plugins;

import com.soltefen.mobile.Glassbox;

import java.util.Map;

/**
 * A plugin the recorder joins at start (the Compose plugin's GlassboxExternalPlugin): it hands over
 * its engine and the runtime names of the classes it works with (100: the activity class, 101: the
 * Compose owner class).
 */
public interface ExternalPlugin {

    Glassbox.ExternalPlatformEngine getExternalEngine();

    Map<Integer, String> getExternalParams();
}
