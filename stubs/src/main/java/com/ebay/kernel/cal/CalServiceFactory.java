// Stand-in for the CAL service factory (com.ebay.kernel.cal.CalServiceFactory): the CAL thread id is the
// calling thread's id.
package com.ebay.kernel.cal;

public final class CalServiceFactory {
    private static final CalService SERVICE = new CalService();

    private CalServiceFactory() {
    }

    public static CalService getCalService() {
        return SERVICE;
    }

    public static final class CalService {
        public long getCalThreadId() {
            return Thread.currentThread().getId();
        }
    }
}
