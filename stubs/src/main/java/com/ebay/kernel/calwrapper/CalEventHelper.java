// Stand-in for the CAL event helper (com.ebay.kernel.calwrapper.CalEventHelper).
package com.ebay.kernel.calwrapper;

public final class CalEventHelper {
    private CalEventHelper() {
    }

    public static void sendImmediate(String type, String name, String status, String data) {
        CalEventFactory.create(type, name, status, data).completed();
    }
}
