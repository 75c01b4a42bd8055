/*
 * Static helpers that send CAL events and pair the start of a request with its end.
 * startTransaction creates a context, stores it in CalTransactionContextCache, logs its request
 * event and returns its id; endTransaction removes the context by that id and completes it,
 * marking failure when a throwable is given. A volatile flag turns off the starting of
 * transactions.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;

import io.grpc.CallOptions;
import io.grpc.MethodDescriptor;

import org.apache.tinkerpop.gremlin.util.message.RequestMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CALHelper {
    private static final Logger log = LoggerFactory.getLogger(CALHelper.class);

    private CALHelper() {
    }

    static void createBlacklistCalEvent(final String strBlacklistedHost, final String strMethodName, boolean bIsAdding) {
        // The type is "ADD" or "REMOVE_TO_BLACKLIST", with status "1" for adding and "0" for
        // removing.
        final CalEvent event = CalEventFactory.create(bIsAdding ? "ADD" : "REMOVE_TO_BLACKLIST", strMethodName, bIsAdding ? "1" : "0", "host=" + strBlacklistedHost);
        event.completed();
    }

    static void createGrpcOptionsCalEvent(final CallOptions callOptions, final MethodDescriptor<?, ?> methodDescriptor) {
        final CalEvent event = CalEventFactory.create("GRPC", methodDescriptor.getFullMethodName(), "0", callOptions.toString());
        event.completed();
    }

    static void endTransaction(long requestId) {
        endTransaction(requestId, null);
    }

    static void endTransaction(long lRequestId, final Throwable th) {
        // Removing rather than reading ensures a context completes once; a second call with the
        // same id finds nothing.
        final CalTransactionContext txContext = CalTransactionContextCache.getAndRemove(lRequestId);
        if (txContext != null) {
            txContext.startResponseTransaction();
            txContext.completeTransaction(th);
        } else {
            // When logging was off at start the id is 0, and the warning appears only if logging
            // is on at end time.
            if (m_bIsCalLoggingEnabled) {
                log.warn("CalTransactionContext is null! for requestId " + lRequestId);
            }
        }
    }

    private static volatile boolean m_bIsCalLoggingEnabled = true;

    static void setIsCalLoggingEnabled(boolean isCalLoggingEnabled) {
        m_bIsCalLoggingEnabled = isCalLoggingEnabled;
    }

    static long startTransaction(String methodName, RequestMessage requestMessage) {
        if (!m_bIsCalLoggingEnabled)
            return 0;
        final CalTransactionContext txContext = new CalTransactionContext(methodName, requestMessage);
        CalTransactionContextCache.put(txContext);
        txContext.logRequestEvent();
        return txContext.getUniqueId();
    }
}
