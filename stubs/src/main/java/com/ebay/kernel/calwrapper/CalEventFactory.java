// Stand-in for the CAL event factory (com.ebay.kernel.calwrapper.CalEventFactory).
package com.ebay.kernel.calwrapper;

public final class CalEventFactory {
    private CalEventFactory() {
    }

    public static CalEvent create(String type, String name, String status, String data) {
        return new CalEvent(type, name, status, data);
    }
}
