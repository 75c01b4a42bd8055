/*
 * Records client transaction metrics in Prometheus through one shared instance: init registers
 * seven counters and two histograms into a given registry and fixes the pool and data center label
 * values, and after that each inc or observe method adds one sample. Every recording method first
 * calls isPrometheusEnabled(), which reloads the flag from the client config bean, and also needs
 * init to have finished; if either is false, the call does nothing. Label values are passed in the
 * order name_space, keyspace, client pool, data center, then any error labels, then read mode
 * where the metric has one.
 */
package org.rennotia.client.metrics;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

import org.rennotia.client.config.RennoTiaConfig;
import org.rennotia.client.gremlin.driver.remote.RennoTiaClientConfigBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrometheusMetricGroup {

    private static final Logger log = LoggerFactory.getLogger(PrometheusMetricGroup.class);

    /**
     * Metric handles stay null until init runs. The inited check in every recording method keeps
     * them from being used before then.
     */
    private Counter transactionRequests;
    private Counter transactionSuccess;
    private Counter transactionFail;
    private Counter transactionRetries;
    private Histogram transactionResponseTime;
    private Histogram failedTransactionResponseTime;
    private Counter transactionTimeouts;
    private Counter forcedFlushesByService;
    private Counter transactionError;

    /**
     * Label names shared by the metric definitions. Each labels() call must pass values in the
     * same order and count as that metric's labelNames list, or the Prometheus client throws.
     */
    private static final String KEYSPACE_DIM = "keyspace";
    private static final String NAMESPACE_DIM = "name_space";
    private static final String CLIENT_POOL_DIM = "client_pool";
    private static final String DATA_CENTER_DIM = "dc";
    private static final String ERROR_KIND = "error_kind";
    private static final String ERROR_STATUS = "error_status";
    private static final String SERVER_ERROR_CODE = "server_error_code";
    private static final String READ_MODE = "read_mode";
    /**
     * Set by init from RennoTiaConfig and then reused as label values on every sample. A null or
     * empty config value becomes "unknown" for the pool and "UNKNOWN" for the data center.
     */
    private String poolName;
    private String dataCenter;

    /**
     * Static and volatile, so a write on one thread is seen by others. isPrometheusEnabled()
     * overwrites it from the config bean on each check.
     */
    private static volatile boolean isPrometheusEnabled = false;

    /**
     * Set only as init's last step. If any register call throws, this stays false and recording
     * stays off.
     */
    private boolean inited = false;
    /**
     * Created when the class loads. getInstance returns this one object, so every caller shares
     * the same metric handles.
     */
    private static final PrometheusMetricGroup INSTANCE = new PrometheusMetricGroup();

    public static PrometheusMetricGroup getInstance(){
        return INSTANCE;
    }

    /**
     * A value set here is replaced at the next isPrometheusEnabled() check. It stays in use only
     * while the config bean lookup throws.
     */
    public static void setPrometheusEnabled(boolean v) {
        PrometheusMetricGroup.isPrometheusEnabled = v;
        log.info("Prometheus enabled: {}", isPrometheusEnabled);
    }

    /**
     * Reads the publish flag from the config bean on every recording call and stores it in the
     * static field. If the lookup throws, the error is logged and the last stored value is
     * returned, which starts as false.
     */
    private boolean isPrometheusEnabled(){
        try {
            isPrometheusEnabled = RennoTiaClientConfigBean.getInstance().isPublishToSherlock();
        } catch (Exception e) {
            log.error("Cannot get isPublishToSherlock from RennoTiaClientConfigBean");
        }
        return isPrometheusEnabled;
    }

    /**
     * Initialise metric registry
     * @param registry - registry info
     */
    public void init(CollectorRegistry registry) {
        // Throwing here leaves inited false, so recording calls stay no-ops.
        if(registry == null){
            throw new RuntimeException("metrics collection registry is null");
        }

        // The full name joins namespace, subsystem and name with underscores, e.g.
        // rennotia_client_txn_requests. The registry throws when a name it already holds is
        // registered again, so init must run only once per registry.
        transactionRequests = Counter.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("txn_requests")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM, READ_MODE)
                .help("Total number of transaction requests")
                .register(registry);

        transactionSuccess = Counter.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("txn_success")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM, READ_MODE)
                .help("Total number of successful transactions")
                .register(registry);

        transactionFail = Counter.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("txn_fail")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM, READ_MODE)
                .help("Total number of failed transactions")
                .register(registry);

        // Has three more labels than the other counters, eight in all, so incTransactionError must
        // pass eight values in this order.
        transactionError = Counter.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("txn_error")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM, ERROR_KIND, ERROR_STATUS, SERVER_ERROR_CODE, READ_MODE)
                .help("Total number of transaction errors")
                .register(registry);

        transactionRetries = Counter.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("txn_retries")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM, READ_MODE)
                .help("Total number of transaction retries")
                .register(registry);

        // Both histograms use RennoTiaClientMetricsDefs.buckets. Observations are in whatever unit
        // callers pass.
        transactionResponseTime = Histogram.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("txn_response_time")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM, READ_MODE)
                .help("Transaction response time")
                .buckets(RennoTiaClientMetricsDefs.buckets)
                .register(registry);

        failedTransactionResponseTime = Histogram.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("failed_txn_response_time")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM, READ_MODE)
                .help("Transaction response time")
                .buckets(RennoTiaClientMetricsDefs.buckets)
                .register(registry);

        transactionTimeouts = Counter.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("txn_timeouts")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM, READ_MODE)
                .help("Total number of transactions timeouts")
                .register(registry);

        // Unlike the other metrics, this counter has no read mode label, so its labels() call
        // takes four values.
        forcedFlushesByService = Counter.build()
                .namespace("rennotia")
                .subsystem("client")
                .name("forced_flushes_by_service")
                .labelNames(NAMESPACE_DIM, KEYSPACE_DIM, CLIENT_POOL_DIM, DATA_CENTER_DIM)
                .help("Number of flushes forced by the service")
                .register(registry);

        // Read once here, so changes to RennoTiaConfig after init do not reach the labels.
        poolName =  (RennoTiaConfig.POOL_NAME == null || RennoTiaConfig.POOL_NAME.length() == 0) ? "unknown" : RennoTiaConfig.POOL_NAME;
        dataCenter = (RennoTiaConfig.DATA_CENTER == null || RennoTiaConfig.DATA_CENTER.length() == 0) ? "UNKNOWN" : RennoTiaConfig.DATA_CENTER;

        inited = true;
    }

    /**
     * Increment metric depending on keyspace
     * @param keyspace - graph keyspace
     * @param readMode - read mode
     */
    public void incTransactionRequests(String keyspace, String readMode) {
        // labels() finds or creates the child series for this label combination. The Prometheus
        // client rejects a null label value with an exception, and nothing here replaces a null
        // keyspace or readMode.
        if(isPrometheusEnabled() && inited){
            // The first label value is always the constant "rennotia" for the name_space dimension.
            // Keyspace and read mode are passed through as given.
            transactionRequests.labels("rennotia", keyspace, poolName, dataCenter, readMode).inc();
        }
    }

    /**
     * Increment success metric depending on keyspace
     * @param keyspace - graph keyspace
     * @param readMode - read mode
     */
    public void incTransactionSuccess(String keyspace, String readMode) {
        if(isPrometheusEnabled() && inited){
            transactionSuccess.labels("rennotia", keyspace,  poolName, dataCenter, readMode).inc();
        }
    }

    /**
     * Increment fail metric depending on keyspace
     * @param keyspace - graph keyspace
     * @param readMode - read mode
     */
    public void incTransactionFail(String keyspace, String readMode) {
        if(isPrometheusEnabled() && inited){
            transactionFail.labels("rennotia", keyspace,  poolName, dataCenter, readMode).inc();
        }
    }

    /**
     * Increment error metric depending on keyspace
     * @param keyspace - graph keyspace
     * @param errorKind - error kind
     * @param errorStatus - error status propagated as text
     * @param serverErrorCode - error code propagated as text
     * @param readMode - read mode
     */
    public void incTransactionError(String keyspace, String errorKind, String errorStatus, String serverErrorCode, String readMode) {
        if(isPrometheusEnabled() && inited){
            // The error labels get defaults so labels() never sees null in them: a null kind or
            // status becomes "unknown", and a null server code becomes "9999". Keyspace and
            // readMode get no default.
            transactionError.labels("rennotia", keyspace,  poolName, dataCenter, errorKind == null ? "unknown": errorKind, errorStatus == null ? "unknown" : errorStatus, serverErrorCode != null ? serverErrorCode : "9999", readMode).inc();
        }
    }

    /**
     * Increment retries metric depending on keyspace
     * @param keyspace - graph keyspace
     * @param readMode - read mode
     */
    public void incTransactionRetries(String keyspace, String readMode) {
        if(isPrometheusEnabled() && inited){
            transactionRetries.labels("rennotia", keyspace, poolName, dataCenter, readMode).inc();
        }
    }
    
    /**
     * Observe response time
     * @param keyspace - graph keyspace
     * @param responseTime - response time
     * @param readMode - read mode
     */
    public void observeResponseTime(String keyspace, long responseTime, String readMode) {
        if(isPrometheusEnabled() && inited){
            // The long is widened to double. The histogram adds it to its sum, raises its count
            // and counts it in the bucket for its range.
            transactionResponseTime.labels("rennotia", keyspace, poolName, dataCenter, readMode).observe(responseTime);
        }
    }

    /**
     * Observe failed transaction response time
     * @param keyspace - graph keyspace
     * @param responseTime - response time
     * @param readMode - read mode
     */
    public void observeFailedResponseTime(String keyspace, long responseTime, String readMode) {
        if(isPrometheusEnabled() && inited){
            // Uses the same buckets and labels as the response time histogram, but keeps its own
            // series.
            failedTransactionResponseTime.labels("rennotia", keyspace, poolName, dataCenter, readMode).observe(responseTime);
        }
    }

    /**
     * Increment timeouts metric depending on keyspace
     * @param keyspace - graph keyspace
     * @param readMode - read mode
     */
    public void incTransactionTimeouts(String keyspace, String readMode) {
        if(isPrometheusEnabled() && inited){
            transactionTimeouts.labels("rennotia", keyspace, poolName, dataCenter, readMode).inc();
        }
    }

    /**
     * Increment force flush events depending on keyspace
     * @param keyspace - graph keyspace
     */
    public void incForcedFlushesByService(String keyspace) {
        if(isPrometheusEnabled() && inited){
            // Unlike the other methods, this one logs and drops a null, empty or blank keyspace
            // instead of passing it to labels(). For example, "  " trims to length 0 and is
            // skipped.
            if(keyspace == null || keyspace.trim().length() == 0){
                log.warn("Keyspace is null in incForcedFlushesByService()");
                return;
            }
            forcedFlushesByService.labels("rennotia", keyspace, poolName, dataCenter).inc();
        }
    }
}
