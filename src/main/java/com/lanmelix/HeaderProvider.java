/*
 * Holds one shared map of header names to values; both methods lock the single instance, so puts
 * and reads from different threads don't interleave.
 */
package com.lanmelix;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers sent with every request.
 */
final class HeaderProvider {

    private static final HeaderProvider instance = new HeaderProvider();

    private final Map<String, String> headers = new HashMap<>();

    static HeaderProvider getInstance() {
        return instance;
    }

    synchronized void putHeader(String name, String value) {
        headers.put(name, value);
    }

    synchronized Map<String, String> getHeaders() {
        // Returns a copy, so puts made later never change a map already handed out.
        return new HashMap<>(headers);
    }
}
