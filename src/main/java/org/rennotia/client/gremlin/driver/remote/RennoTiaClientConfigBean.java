/*
 * Holds the client's connection settings as a runtime-changeable config bean. The single instance
 * is built in the static initializer and copies region, hosts, port, timeouts, SSL, metrics
 * publishing and message size from RennoTiaConfigManager's client config before registering its
 * property category. Each change goes through changeProperty with a BeanPropertyInfo naming one of
 * the fields here. LISTENER reacts to Flush by flushing the service factory and to KeySpaceState
 * by updating the set of keyspaces marked down. isMarkedDown combines the client-wide up flag with
 * that set, and getServiceHost picks the failover host when failover is on.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.bean.configuration.BaseConfigBean;
import com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo;
import com.ebay.kernel.bean.configuration.BeanPropertyInfo;
import com.ebay.kernel.initialization.InitializationException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.Set;

import org.rennotia.client.config.RennoTiaConfig;
import org.rennotia.client.config.RennoTiaConfigManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton of runtime-changeable client settings, seeded from RennoTiaConfigManager's client
 * config and registered as a config bean category.
 */
public class RennoTiaClientConfigBean extends BaseConfigBean {

  private static final Logger log = LoggerFactory.getLogger(RennoTiaClientConfigBean.class);

  private static final String CATEGORY_ID = "com.ebay.integ.RennoTiaClient";
  private static final String CATEGORY_ALIAS = "com.ebay.integ.RennoTiaClient";
  private static final String CATEGORY_GROUP = "ebay.initialization.integration";
  private static final String CATEGORY_DESCRIPTION = "Config commands for the RennoTia client";

  @SuppressWarnings("unused")
  private static final long serialVersionUID = 2553928910711441584L;

  /**
   * The constant names are the only values accepted for m_serializer. getMessageSerializer and
   * updateMessageSerializer convert with Enum.valueOf, which is case-sensitive.
   */
  public enum Serializer {
    GraphSONMessageSerializerV3,
    GraphBinaryMessageSerializerV1
  }

  /**
   * Each property pairs the name of a field in this class with the property name used in change
   * events. LISTENER tests for "Flush" and "KeySpaceState".
   */
  public static final BeanPropertyInfo FLUSH = createBeanPropertyInfo("m_flush", "Flush", true);
  public static final BeanPropertyInfo MARKED_UP = createBeanPropertyInfo("m_bIsUp", "MarkedUp", true);
  public static final BeanPropertyInfo KEYSPACE_STATE = createBeanPropertyInfo("m_strKeySpaceState", "KeySpaceState", true);
  public static final BeanPropertyInfo REGION = createBeanPropertyInfo("m_strRegion", "REGION", true);
  public static final BeanPropertyInfo SERVICE_HOST = createBeanPropertyInfo("m_strServiceHost", "SERVICE_HOST", true);
  public static final BeanPropertyInfo FAILOVER_SERVICE_HOST = createBeanPropertyInfo("m_strFailoverServiceHost", "SERVICE_HOST_FAILOVER", true);
  public static final BeanPropertyInfo CONNECT_TIMEOUT = createBeanPropertyInfo("m_nConnectTimeout", "CONNECT_TIMEOUT", true);
  public static final BeanPropertyInfo READ_TIMEOUT = createBeanPropertyInfo("m_nReadTimeout", "READ_TIMEOUT", true);
  public static final BeanPropertyInfo SERVICE_PORT = createBeanPropertyInfo("m_nServicePort", "SERVICE_PORT", true);
  public static final BeanPropertyInfo PUBLISH_TO_SHERLOCK = createBeanPropertyInfo("m_bPublishToSherlock", "PUBLISH_TO_SHERLOCK", true);
  public static final BeanPropertyInfo USE_FAILOVER = createBeanPropertyInfo("m_bFailover", "USE_FAILOVER", true);
  public static final BeanPropertyInfo TIMEOUT = createBeanPropertyInfo("m_lTimeout", "TIMEOUT", true);
  public static final BeanPropertyInfo USE_SSL = createBeanPropertyInfo("m_bUseSSL", "USE_SSL", true);
  public static final BeanPropertyInfo GRPC_MAX_INBOUND_MESSAGE_SIZE = createBeanPropertyInfo("m_iGrpcMaxInboundResponseSize",
                                                                                              "GRPC_MAX_INBOUND_MESSAGE_SIZE", true);
  public static final BeanPropertyInfo SERIALIZER = createBeanPropertyInfo("m_serializer", "Serializer", false);

  private String m_flush = "";
  private boolean m_bIsUp = true;
  /**
   * Always "". markKeyspace passes "" as the old value, so every call is a change from empty to
   * the new expression.
   */
  private final String m_strKeySpaceState = "";
  /**
   * Lower-cased names of keyspaces marked down. Both LISTENER and isMarkedDown(String) guard
   * access by synchronizing on this set.
   */
  private final Set<String> m_downs = new HashSet<String>();
  private String m_strRegion;
  private String m_strServiceHost;
  private String m_strFailoverServiceHost;
  private int m_nConnectTimeout;
  private int m_nReadTimeout;
  private int m_nServicePort;
  private boolean m_bPublishToSherlock;
  /**
   * Not set in the constructor, so it starts false and getServiceHost returns the primary host
   * until this flag changes.
   */
  private boolean m_bFailover;
  private volatile int m_iGrpcMaxInboundResponseSize;
  private volatile String m_serializer;
  private long m_lTimeout;
  private volatile boolean m_bUseSSL;

  /**
   * For KeySpaceState, the new value is a comma-separated list of name=state pairs. State "up"
   * removes the name and "down" adds it, both compared lower-cased; for example, "Ks1=DOWN,ks2=up"
   * adds "ks1" and removes "ks2". Pairs without exactly one '=', other states and a null value are
   * ignored. Whitespace is not trimmed, so "a=down, b=up" refers to " b".
   */
  private final PropertyChangeListener LISTENER = new PropertyChangeListener() {
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
      log.debug("PropertyChangeEvent detected for " + evt.getPropertyName());
      if ("Flush".equals(evt.getPropertyName())) {
        RennoTiaServiceFactory.flush();
      }
      else if ("KeySpaceState".equals(evt.getPropertyName())) {
        final String strValue = evt.getNewValue() != null ? evt.getNewValue().toString() : null;

        if (strValue != null) {
          String[] parts = strValue.split(",");
          for (String strExpression : parts) {
            String[] tokens = strExpression.split("=");

            if (tokens.length == 2) {
              synchronized (m_downs) {
                if ("up".equals(tokens[1].toLowerCase())) {
                  m_downs.remove(tokens[0].toLowerCase());
                }
                else if ("down".equals(tokens[1].toLowerCase())) {
                  m_downs.add(tokens[0].toLowerCase());
                }
              }
            }
          }
        }
      }
    }
  };

  /**
   * Assigned in the static block, so the first use of the class builds the bean. A failure there
   * surfaces as an initialization error of the class.
   */
  private static final RennoTiaClientConfigBean INSTANCE;

  public static RennoTiaClientConfigBean getInstance() {
    return INSTANCE;
  }

  static {
    INSTANCE = new RennoTiaClientConfigBean();
  }

  private RennoTiaClientConfigBean() {
    super();
    try {
      final BeanConfigCategoryInfo beanInfo = BeanConfigCategoryInfo.createBeanConfigCategoryInfo(
          CATEGORY_ID,
          CATEGORY_ALIAS,
          CATEGORY_GROUP,
          false,
          true,
          null,
          CATEGORY_DESCRIPTION,
          true);

      // Fields are filled before init registers the bean. The serializer starts at RennoTiaConfig's
      // default, not from config.
      final RennoTiaConfig config = RennoTiaConfigManager.getClientConfig();

      this.m_strRegion = config.getRegion();
      this.m_strServiceHost = config.getServiceHost();
      this.m_strFailoverServiceHost = config.getFailoverServiceHost();
      this.m_nConnectTimeout = config.getRestConnectTimeout();
      this.m_nReadTimeout = config.getRestReadTimeout();
      this.m_nServicePort = config.getServicePort();
      this.m_bPublishToSherlock = config.isPublishMetricsToSherlock();
      this.m_iGrpcMaxInboundResponseSize = config.getMaxInboundResponseSize();
      this.m_serializer = RennoTiaConfig.DEFAULT_SERIALIZER;
      this.m_lTimeout = config.getTimeout();
      this.m_bUseSSL = config.isSSLEnabled();

      // Every field is filled before this call, so the bean is set up with the values from config.
      init(beanInfo, true);

      addPropertyChangeListener(LISTENER);
    }
    catch (Exception e) { // catch all exceptions and rethrow as a InitializationException
      log.error("Error when initializing RennoTiaClientConfigBean", e);
      throw new InitializationException(e);
    }
  }

  /**
   * LISTENER calls RennoTiaServiceFactory.flush() when the Flush property changes.
   */
  public void flush(final String value) {
    this.changeProperty(FLUSH, this.m_flush, value);
  }

  public long getTimeout() {
    return m_lTimeout;
  }

  public int getConnectTimeout() {
    return m_nConnectTimeout;
  }

  public int getReadTimeout() {
    return m_nReadTimeout;
  }

  public String getRegion() {
    return m_strRegion;
  }

  public boolean isSSLenabled() {
    return m_bUseSSL;
  }

  public String getServiceHost() {
    log.debug("IS FAILOVER:" + isFailover());
    // With failover on and a null failover host, the primary host is returned. With failover off,
    // the failover host is never used.
    final String strHost = isFailover() ? m_strFailoverServiceHost : m_strServiceHost;
    return strHost != null ? strHost : m_strServiceHost;
  }

  public int getGrpcMaxInboundMessageSize() {
    return m_iGrpcMaxInboundResponseSize;
  }

  public String getFailoverServiceHost() {
    return m_strFailoverServiceHost;
  }

  public int getServicePort() {
    return m_nServicePort;
  }

  public boolean isFailover() {
    return m_bFailover;
  }

  public boolean isMarkedDown() {
    return !m_bIsUp;
  }

  /**
   * True when the whole client is marked down or the lower-cased keyspace is in m_downs. For
   * example, "KS1" matches an earlier "ks1=down".
   */
  public boolean isMarkedDown(final String strKeyspace) {
    synchronized (m_downs) {
      return isMarkedDown() || m_downs.contains(strKeyspace.toLowerCase());
    }
  }

  public boolean isPublishToSherlock() {
    return m_bPublishToSherlock;
  }

  /**
   * Passing false makes both isMarkedDown forms true for every keyspace.
   */
  public void mark(final boolean bIsUp) {
    this.changeProperty(MARKED_UP, this.m_bIsUp, bIsUp);
  }

  public void markKeyspace(final String strKeyspace, final String strState) {
    // Builds the "keyspace=state" form that LISTENER parses. A keyspace or state containing ',' or
    // '=' is split by the same rules, so it may not match any name.
    this.changeProperty(KEYSPACE_STATE, "", strKeyspace + "=" + strState);
  }

  public Serializer getMessageSerializer() {
    // Throws IllegalArgumentException if m_serializer holds a name that is not a Serializer
    // constant. updateMessageSerializer stores only names that pass this same check.
    return Serializer.valueOf(this.m_serializer);
  }

  /**
   * Update the message serializer.
   *
   * @param val the name of a {@link Serializer} constant; unsupported names are ignored
   */
  public void updateMessageSerializer(final String val) {
    try {
      // Only validates the name; the result is discarded. An unknown name leaves the current
      // serializer unchanged.
      Serializer.valueOf(val);
    } catch (final IllegalArgumentException ex) {
      log.warn("Message serializer is not supported {}", val);
      return;
    }
    this.changeProperty(SERIALIZER, this.m_serializer, val);
  }

  /**
   * Applies only the service host, failover host and port from the given config. Each is changed
   * only when it is set (non-null, or a port above zero) and differs from the current value; for
   * example, port 0 is ignored and 8443 replaces 8080. Region, timeouts and the other settings
   * keep their first-loaded values.
   */
  public void update(final RennoTiaConfig config) {
    final String strServiceHost = config.getServiceHost();

    if (strServiceHost != null && !strServiceHost.equals(m_strServiceHost)) {
      this.changeProperty(SERVICE_HOST, this.m_strServiceHost, strServiceHost);
    }

    final String strFailoverServiceHost = config.getFailoverServiceHost();

    if (strFailoverServiceHost != null && !strFailoverServiceHost.equals(getFailoverServiceHost())) {
      this.changeProperty(FAILOVER_SERVICE_HOST, this.m_strFailoverServiceHost, strFailoverServiceHost);
    }

    final int nServicePort = config.getServicePort();

    if (nServicePort > 0 && nServicePort != getServicePort()) {
      this.changeProperty(SERVICE_PORT, this.m_nServicePort, nServicePort);
    }
  }
}
