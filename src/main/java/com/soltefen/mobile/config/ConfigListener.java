package com.soltefen.mobile.config;

import java.util.Collection;

/**
 * Receives the recorder's configuration whenever it is fetched.
 */
public interface ConfigListener {

    /**
     * Called with the root of the configuration.
     */
    void applyConfig(ConfigNode configNode);

    /**
     * The configuration type ids (ConfigNode.TYPE_*) this listener reads.
     */
    Collection<Integer> getSupportedTypeIds();
}
