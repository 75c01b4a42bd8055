// Stand-in for a CAL event (com.ebay.kernel.calwrapper.CalEvent): logged on the CAL logger when completed.
package com.ebay.kernel.calwrapper;

public class CalEvent {
    private final String type;
    private final String name;
    private final String status;
    private final String data;

    CalEvent(String type, String name, String status, String data) {
        this.type = type;
        this.name = name;
        this.status = status;
        this.data = data;
    }

    public void completed() {
        CalLog.write("EVENT", type, name, status, data, null);
    }
}
