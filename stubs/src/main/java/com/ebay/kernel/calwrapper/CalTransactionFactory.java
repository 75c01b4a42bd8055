// Stand-in for the CAL transaction factory (com.ebay.kernel.calwrapper.CalTransactionFactory).
package com.ebay.kernel.calwrapper;

public final class CalTransactionFactory {
    private CalTransactionFactory() {
    }

    public static CalTransaction create(String type) {
        return new CalTransaction(type);
    }
}
