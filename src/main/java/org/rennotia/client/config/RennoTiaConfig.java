package org.rennotia.client.config;

import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.context.ServerContext;

import java.util.Map;

import org.rennotia.client.gremlin.driver.remote.RennoTiaClientConfigBean;

/**
 * Configuration items for the RennoTia client
 * 
 */
public interface RennoTiaConfig {
    /**
     * Each constant resolves in this order: system property, environment variable, then
     * AppBuildConfig or ServerContext. Each is evaluated once when the interface is initialized.
     */
    public static final String POOL_NAME = System.getProperty("POOL_NAME", System.getenv("POOL_NAME") != null ? System.getenv("POOL_NAME") : AppBuildConfig.getInstance().getCalPoolName());
    public static final String DATA_CENTER = System.getProperty("DATA_CENTER", System.getenv("DATA_CENTER") != null ? System.getenv("DATA_CENTER") : ServerContext.getDnsRegion());
    /**
     * IS_PROD is true when forced, or when AppBuildConfig says production but not preprod.
     * IS_PREPROD is computed separately, so both can be true when IS_PRODUCTION is forced.
     */
    public static final boolean IS_PROD = "true".equalsIgnoreCase(System.getProperty("IS_PRODUCTION", System.getenv("IS_PRODUCTION"))) || (AppBuildConfig.getInstance().isProduction() && !AppBuildConfig.getInstance().isPreProd());

    public static final boolean IS_PREPROD = "true".equalsIgnoreCase(System.getProperty("IS_PREPRODUCTION", System.getenv("IS_PREPRODUCTION"))) ||  AppBuildConfig.getInstance().isPreProd();
	/**
	 * The REST defaults are in milliseconds: 500 ms to connect and 1000 ms to read.
	 */
	public static final int DEFAULT_CONNECT_TIMEOUT = 500;
	public static final int DEFAULT_READ_TIMEOUT = 1000;
	public static final int DEFAULT_SERVICE_PORT = 8080;

    static final boolean DEFAULT_RESET_TIMEOUT_ON_RETRY = true;
    static final String DEFAULT_SERIALIZER = RennoTiaClientConfigBean.Serializer.GraphSONMessageSerializerV3.name();

    /**
     * FountConfig matches these names as lowercased URL query keys and as uppercased other-props
     * keys.
     */
    static enum PropertyName {
        AUTHORITY_OVERRIDE, UMP_URL, UMP_EVENTS_ENABLED, UMP_APPNAME, UMP_NAMESPACE, UMP_CONSUMERID
    }

	/**
	 * Get the failover service host
	 *
	 * @return the host component of the failover service URI
	 */
    public String getFailoverServiceHost();

	/**
	 * @return the max number of concurrent requests allowed per keyspace.
	 */
	public Map<String, Integer> getMaxConcurrentRequestMap();

    public String getRegion();

	/**
	 * Gets the REST library connect timeout.
	 * @return the timeout (in ms) the REST library should wait to establish a connection to the service
	 */
	int getRestConnectTimeout();

	/**
	 * Gets the REST library read timeout.
	 * @return the timeout (in ms) the REST library should wait to read data from the service.
	 */
	int getRestReadTimeout();

	/**
	 * @return the service host name
	 */
	public String getServiceHost();

	/**
	 * @return the service port
	 */
	public int getServicePort();

	/**
	 * @return the max amount of time to wait (in ms) for a client request.
	 */
	public long getTimeout();

	/**
	 * May return null when the property is not set.
	 */
	public String getProperty(PropertyName prop);

	boolean isPublishMetricsToSherlock();

	/**
	 * @return true if the timeout timer should be reset when the client request is retried. This is relevant only when a
	 *         timeout has been set - the more retries occur, the longer the request could take in the worst case.
	 *         Generally true (enabled) is more desirable (default).
	 */
	public boolean isResetTimeoutOnRetryEnabled();

	/**
	 * @return true if SSL should also be used. Default is false (unencrypted non-ssl).
	 */
	public boolean isSSLEnabled();

    /**
     * Get AuthTokenFactory
     *
     * @return
     */
    AuthTokenFactory getAuthTokenFactory();

    /**
     * Get max allowed inbound payload size limit
     * @return
     */
    public int getMaxInboundResponseSize();
}
