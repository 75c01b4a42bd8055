/*
 * Tracks one asynchronous request for CAL. The constructor records the calling CAL thread id, a
 * name prefixed "NUGRAPHCLIENT." and a start time; logRequestEvent sends an immediate event
 * carrying the parent and child ids and restarts the clock. When the response arrives,
 * startResponseTransaction must run before completeTransaction, which closes an "EXEC" transaction
 * holding the request details and then the outer async transaction holding the id links, each with
 * the elapsed milliseconds. The parent id doubles as the cache key.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.cal.CalServiceFactory;
import com.ebay.kernel.calwrapper.CalEventHelper;
import com.ebay.kernel.calwrapper.CalTransaction;
import com.ebay.kernel.calwrapper.CalTransactionFactory;
import com.ebay.kernel.util.uuid.UniqueIdUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.tinkerpop.gremlin.util.message.RequestMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CalTransactionContext {

    private static final Logger log = LoggerFactory.getLogger(CalTransactionContext.class);

    private static final String ASYNC_TRANSACTION = "AsyncCb";
    /**
     * Nanoseconds per millisecond; for example 2,500,000 ns elapsed becomes 2.5 ms.
     */
    private static final int NANO_TO_MS = 1000000;
    /**
     * One counter shared by all instances, so each instance's child id is greater than its parent
     * id, though not always by exactly one when threads interleave.
     */
    private static final AtomicLong idGenerator = new AtomicLong(Math.abs(UniqueIdUtil.createUniqueId()));

    private final String m_parentCalThreadIdInHex;
    private long parentId = idGenerator.incrementAndGet();
    private long childId = idGenerator.incrementAndGet();
    private long requestStartTime;
    private String transactionName;

    private CalTransaction m_transaction;
    private CalTransaction m_execTransaction;
    private RequestMessage m_request;

    CalTransactionContext(final String strName, RequestMessage request) {
        // Captured at construction so the completion data can name the thread that issued the
        // request.
        m_parentCalThreadIdInHex = toHexString(CalServiceFactory.getCalService().getCalThreadId());
        transactionName = "NUGRAPHCLIENT." + strName;
        requestStartTime = System.nanoTime();
        m_request = request;
    }

    void completeTransaction() {
        completeTransaction(null);
    }

    void completeTransaction(Throwable exception) {
        // m_execTransaction is set together with m_transaction, so this one check covers both.
        if(m_transaction == null) {
            log.warn("CAL transaction is null. You must call startResponseTransaction first");
            return;
        }
        m_execTransaction.setStatus(exception == null ? "0" : "1");
        addTransactionData(exception);
        // Elapsed time is measured from the last logRequestEvent, or from construction if it never
        // ran.
        m_execTransaction.completedWithOverride((float) ((System.nanoTime() - requestStartTime) / (double) NANO_TO_MS));


        // The outer transaction always reports "0" and gets null for the exception, so a stack
        // trace appears only on the EXEC transaction.
        m_transaction.setStatus("0");
        m_transaction.addData(getTransactionData(null));
        m_transaction.completedWithOverride((float) ((System.nanoTime() - requestStartTime) / (double) NANO_TO_MS));


    }

    void logRequestEvent() {
        StringBuilder sb = new StringBuilder();
        sb.append("id=").append(parentId).append("&ci=").append(childId);
        CalEventHelper.sendImmediate(ASYNC_TRANSACTION, transactionName, "0", sb.toString());
        // Restarting the clock here means the durations exclude time before the request event was
        // sent.
        requestStartTime = System.nanoTime();
    }

    CalTransaction startResponseTransaction() {
        m_transaction = CalTransactionFactory.create(ASYNC_TRANSACTION);
        m_transaction.setName(transactionName);
        m_execTransaction = CalTransactionFactory.create("EXEC");
        m_execTransaction.setName("traversal");
        return m_transaction;
    }

    private void addTransactionData(Throwable exception) {
        if (exception != null) {
            m_execTransaction.addData("Exception", exceptionAsString(exception));
        }
        m_execTransaction.addData("requestId", m_request.getRequestId().toString());
        m_execTransaction.addData("processor", m_request.getProcessor());
        Map<String, Object> args = m_request.getArgs();
        for (Map.Entry<String, Object> arg : args.entrySet()) {
            m_execTransaction.addData(arg.getKey(), arg.getValue().toString());
        }

    }

    private String getTransactionData(Throwable exception) {
        StringBuilder sb = new StringBuilder(40);
        // With child 11, parent 10 and thread id 255 this gives "id=11&pid=10&pThreadId=0XFF".
        sb.append("id=").append(childId).append("&pid=").append(parentId).append("&pThreadId=").append(m_parentCalThreadIdInHex);
        if (exception != null) {
            sb.append("&st=").append(exceptionAsString(exception));
        }
        return sb.toString();
    }

    /**
     * Prints the full stack trace into a string; StringWriter.close declares IOException, which is
     * why closing is wrapped in a catch.
     */
    private String exceptionAsString(Throwable t) {
        StringWriter sw = null;
        PrintWriter pw = null;
        String str = null;
        try {
            sw = new StringWriter(500);
            pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            str = sw.getBuffer().toString();
        }
        finally {
            try {
                if (sw != null) {
                    sw.close();
                }
                if (pw != null) {
                    pw.close();
                }
            }
            catch (IOException ioe) {
                log.error("IOException while closing sw and pw", ioe);
            }
        }
        return str;
    }

    long getUniqueId() {
        return parentId;
    }

    private static String toHexString(long value) {
        // For example 255 gives "0XFF", and a negative value prints in two's complement, so -1
        // gives "0XFFFFFFFFFFFFFFFF".
        return "0X" + Long.toHexString(value).toUpperCase();
    }
}
