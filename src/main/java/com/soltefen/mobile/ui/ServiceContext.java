package com.soltefen.mobile.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the recorder's services by numeric id (see the ids the processors read).
 */
public class ServiceContext {

    private final Map<Integer, Object> services = new ConcurrentHashMap<>();

    /**
     * The service registered under the id, or null.
     */
    public Object getService(int id) {
        return services.get(id);
    }

    /**
     * Registers the service under the id, replacing any earlier one; null removes it.
     */
    public void register(int id, Object service) {
        if (service == null) {
            services.remove(id);
        } else {
            services.put(id, service);
        }
    }
}
