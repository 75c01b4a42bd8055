// Stand-in for a CAL transaction (com.ebay.kernel.calwrapper.CalTransaction): collects name, status and
// data, and is logged on the CAL logger with its duration when completed.
package com.ebay.kernel.calwrapper;

public class CalTransaction {
    private final String type;
    private final long startNanos = System.nanoTime();
    private final StringBuilder data = new StringBuilder();
    private String name;
    private String status = "0";

    CalTransaction(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void addData(String text) {
        if (data.length() > 0) data.append('&');
        data.append(text);
    }

    public void addData(String key, String value) {
        addData(key + "=" + value);
    }

    public void completed() {
        completedWithOverride((float) ((System.nanoTime() - startNanos) / 1e6));
    }

    public void completedWithOverride(float durationMillis) {
        CalLog.write("TRANSACTION", type, name, status, data.toString(), durationMillis + "ms");
    }
}
