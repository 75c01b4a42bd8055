// Stand-in for the mcf report resolutions (org.ebaysf.mcf.core.Resolution).
package org.ebaysf.mcf.core;

public enum Resolution {
    ONE_MINUTE(60000);

    private final long millis;

    Resolution(long millis) {
        this.millis = millis;
    }

    public long getMillis() {
        return millis;
    }
}
