/*
 * Holds the client settings shared by config implementations: request and REST timeouts, SSL, auth
 * token factory, inbound response size limit, region and per-keyspace concurrency limits.
 * Subclasses supply host, port and failover host, and may override getProperty and the REST
 * timeouts. Only the keyspace map is guarded by a lock; every other field is a plain field set
 * through an unsynchronized setter.
 */
package org.rennotia.client.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Base RennoTiaConfig implementation.
 *
 */
public abstract class AbstractRennoTiaConfig implements RennoTiaConfig {

	/**
	 * Every read and write locks on this map, and the getter hands out a copy, so callers never
	 * see or change later updates.
	 */
	private final Map<String, Integer> m_concurrent = new HashMap<>();
	private boolean m_bResetTimeoutOnRetry = true;
	/**
	 * Starts at 0 and is only checked when set through setTimeout.
	 */
	private long m_lTimeout;
	private boolean m_bUseSSL;
    private AuthTokenFactory m_tokenFactory;

    //4MB
    private int m_nMaxInboundResponseSizeLimit = 4*1024*1024;

    private boolean publishMetricsToSherlock = true;

	private int restConnectTimeout = DEFAULT_CONNECT_TIMEOUT;

	private int restReadTimeout = DEFAULT_READ_TIMEOUT;

    /**
     * Defaults to "NA" when DATA_CENTER occurs in the comma-joined list, so "PHX" gives "NA" and
     * an unlisted value gives null until setRegion is called.
     */
    private String m_strRegion = "CORP,QA,DEV,PHX,SLC,LVS,RNO".contains(DATA_CENTER) ? "NA" : null;

	public long getTimeout() {
		return m_lTimeout;
	}

    @Override
    public String getRegion() {
        return m_strRegion;
    }

	public boolean isSSLEnabled()
	{
		return m_bUseSSL;
	}

	public void enableSSL()
	{
		m_bUseSSL = true;
	}

    @Override
    public AuthTokenFactory getAuthTokenFactory() {
        return m_tokenFactory;
    }

    public void setAuthTokenFactory(AuthTokenFactory factory)
    {
        m_tokenFactory = factory;
    }

    public void setMaxInboundResponseSizeLimit(int limit)
    {
        m_nMaxInboundResponseSizeLimit = limit;
    }

    @Override
    public int getMaxInboundResponseSize()
    {
        return m_nMaxInboundResponseSizeLimit;
    }

	/**
	 * Copies under the lock, so the returned map is a snapshot.
	 */
	public Map<String, Integer> getMaxConcurrentRequestMap() {
		synchronized (m_concurrent) {
			return new HashMap<>(m_concurrent);
		}
	}

	public boolean isResetTimeoutOnRetryEnabled() {
		return m_bResetTimeoutOnRetry;
	}

	/**
	 * Unboxing a null timeout throws before it is stored.
	 */
	public void setTimeout(Long timeout) {
		validateTimeout(timeout);
		m_lTimeout = timeout;
	}

	public void setMaxCurrentRequestsPerKeyspace(String strKeyspace, int nMaxConcurrent) {
		synchronized (m_concurrent) {
			m_concurrent.put(strKeyspace, nMaxConcurrent);
		}
	}

    public void setRegion(String strRegion) {
        m_strRegion = strRegion;
    }

	public void setResetTimeoutOnRetryEnabled(boolean bEnabled) {
		m_bResetTimeoutOnRetry = bEnabled;
	}

	/**
	 * Zero passes; only a negative value throws.
	 */
	private void validateTimeout(long lTimeout) {
		if (lTimeout < 0) {
			throw new IllegalStateException("Timeout values must be positive");
		}
	}

	@Override
	public String getProperty(PropertyName prop) {
		// Gives null for every property, so a subclass must override this for getProperty lookups
		// to return values.
		return null;  // to be overridden
	}

	public boolean isPublishMetricsToSherlock() {
		return publishMetricsToSherlock;
	}

	public void setPublishMetricsToSherlock(final boolean publishMetricsToSherlock) {
		this.publishMetricsToSherlock = publishMetricsToSherlock;
	}

	@Override
	public int getRestConnectTimeout() {
		return restConnectTimeout;
	}

	public void setRestConnectTimeout(final int restConnectTimeout) {
		this.restConnectTimeout = restConnectTimeout;
	}

	@Override
	public int getRestReadTimeout() {
		return restReadTimeout;
	}

	public void setRestReadTimeout(final int restReadTimeout) {
		this.restReadTimeout = restReadTimeout;
	}
}
