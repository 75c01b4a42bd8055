// Stand-in for a CAL transaction (com.ebay.kernel.calwrapper.CalTransaction): collects name, status and
// data, and is logged on the CAL logger with the duration it is completed with.
package com.ebay.kernel.calwrapper;

public class CalTransaction {
    private final String type;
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

    public void completedWithOverride(float durationMillis) {
        CalLog.write("TRANSACTION", type, name, status, data.toString(), durationMillis + "ms");
    }
}
