/*
 * Holds AdListenerAdapter instances in a static map keyed by request id, shared by the whole
 * process. register replaces any listener already stored for that id, and getListener returns null
 * for unknown ids.
 */
package ru.evrivia.sdk.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.evrivia.sdk.events.AdListenerAdapter;

public class CallbackRegistry {
    private static Set pendingIds = new HashSet();
    private static Map<Long, AdListenerAdapter> listeners = new HashMap<>();

    public static void register(Long id, AdListenerAdapter listener) {
        listeners.put(id, listener);
    }

    public static boolean hasListener(Long id) {
        return listeners.containsKey(id);
    }

    public static AdListenerAdapter getListener(Long id) {
        return listeners.get(id);
    }

    /**
     * An entry stays in the map until it is removed here.
     */
    public static void removeListener(Long id) {
        listeners.remove(id);
    }
}
