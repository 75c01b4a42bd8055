/*
 * Resolves host, port, failover host, REST timeouts and extra properties from a datasource record
 * looked up by logical host name through a managed client. The constructor fixes the DB
 * environment, builds a client with a change listener, and fetches the record at once. The
 * record's comma-separated URL list is filtered by scheme: the first match is the primary URL and
 * a random other match is the failover. Both URLs are cached in volatile fields, and the listener
 * recomputes them on change. A static list tracks every client built, so the static shutdown can
 * stop them all.
 */
package org.rennotia.client.config;

import com.ebay.fount.fountclient.DecryptionDirective;
import com.ebay.fount.fountclient.FountDatasourceConfig;
import com.ebay.fount.managedfountclient.ManagedFountClient;
import com.ebay.fount.managedfountclient.ManagedFountClientBuilder;
import com.ebay.fount.managedfountclient.event.FountDatasourceChangeEvent;
import com.ebay.fount.managedfountclient.event.FountDatasourceChangeListener;
import com.ebay.kernel.context.AppBuildConfig;
import com.ebay.kernel.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.tinkerpop.shaded.minlog.Log;
import org.rennotia.client.gremlin.driver.remote.RennoTiaClientConfigBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements RennoTiaConfig but obtains the connection info from Fount.
 *
 */
public class FountConfig extends AbstractRennoTiaConfig {
	
	private static final Logger log = LoggerFactory.getLogger(FountConfig.class);

	/**
	 * A system property overrides the environment variable; the value picks the URL scheme that
	 * getUrls keeps.
	 */
	private static final String NUDATA_ENV = System.getProperty("NUDATA_ENV", System.getenv("NUDATA_ENV"));
	private static final boolean ALLOW_PREPROD_XOVER = "true".equalsIgnoreCase(System.getProperty("ALLOW_PREPROD_XOVER", System.getenv("ALLOW_PREPROD_XOVER")));

	private final String m_strDbEnv;
	private final String m_strLogicalHost;
	/**
	 * Lazily filled by getUrl and replaced by updateConfig; volatile so a listener refresh is seen
	 * by reader threads.
	 */
	private volatile RennoTiaUrl m_url;
	/**
	 * Stays null when fewer than two URLs match, and is then recomputed, with a fresh lookup, on
	 * every getFailoverUrl call.
	 */
	private volatile RennoTiaUrl m_urlFailover;
	/**
	 * Each instance builds its own client, so its logical host and change listener reach the
	 * builder. Every client built is kept in fountClients, so shutdown stops them all.
	 */
	private volatile ManagedFountClient fountClient = null;
	/**
	 * A copy-on-write list, so shutdown can remove entries while it iterates.
	 */
	private static final List<ManagedFountClient> fountClients = new CopyOnWriteArrayList<ManagedFountClient>();
	private static final String HOST_DELIMITER = ",";
	/**
	 * Loaded by the first getConfig call, which the constructor makes, so getProperty finds it
	 * non-null.
	 */
	private volatile Map<PropertyName, String> m_mapOtherProps = null;


	/**
	 * Finds the config with the supplied logical host name.
	 * 
	 * @param strLogicalHost
	 *            Logical host name.
	 * @throws IllegalStateException
	 *             if the fount client is not on the class path.
	 * @throws IllegalArgumentException
	 *             if could not find datasource with supplied logical host name.
	 */
	public FountConfig(String strLogicalHost) {
		m_strLogicalHost = strLogicalHost;
		try {
			// Turns a missing client library into an IllegalStateException with a clear message.
			Class.forName("com.ebay.fount.managedfountclient.ManagedFountClient");
		}
		catch (Exception e) {
			log.error("class loader exception for fount", e);
			throw new IllegalStateException("fount-client is required for FountConfig, and is not on the class path"); 
		}
		
		// Resolution order is the DB_ENV system property, then the DB_ENV variable, then the app
		// build config, then a fallback. With none set and neither prod nor preprod, the value is
		// "staging".
		String strDbEnv = System.getProperty("DB_ENV", System.getenv("DB_ENV"));
		if(strDbEnv == null || "".equals(strDbEnv)) {
			strDbEnv = AppBuildConfig.getInstance().getDbEnv();
			if (strDbEnv == null)
			    strDbEnv = !IS_PROD && !IS_PREPROD ? "staging" : "prod";
		}
		m_strDbEnv = strDbEnv;
        // Comes after m_strDbEnv is assigned, because the builder reads it.
        buildFountClient(strLogicalHost);
        // Called eagerly so an unknown datasource throws IllegalArgumentException from the
        // constructor, and other-props are loaded before first use. The client built for an
        // unknown datasource is shut down.
        try {
            getConfig();
        } catch (IllegalArgumentException e) {
            fountClients.remove(fountClient);
            fountClient.shutdown();
            throw e;
        }
	}
	
	/**
	 * Each client is removed before it is stopped, and a failure is logged so the rest are still
	 * stopped.
	 */
	public static void shutdown(){
		for (ManagedFountClient fountClient : fountClients){
			fountClients.remove(fountClient);
			try{
				fountClient.shutdown();
			}catch(Exception e){
				log.error("Unexpected error while shutting down Fount client", e);
			}
		}
	}

	@Override
	public String getFailoverServiceHost() {
	    return getFailoverUrl() != null ? getFailoverUrl().getHost() : null;
	}

	@Override
	public String getProperty(PropertyName prop) {
		// Looks first in the primary URL's query string under the lower-cased name, so
		// AUTHORITY_OVERRIDE is read as "authority_override", then in other-props.
		String strValue = getUrl().getQueryStringParameters().get(prop.toString().toLowerCase());

		if (strValue == null)
			strValue = m_mapOtherProps.get(prop);

		return strValue;
	}

	@Override
	public int getRestConnectTimeout() {
		final RennoTiaUrl url = getUrl();
		final Map<String, String> mapParams = url.getQueryStringParameters();
		int nConnectTimeout = 0;
		if(mapParams != null && mapParams.get("connect-timeout") != null)
		{
			try{
				nConnectTimeout = Integer.parseInt(mapParams.get("connect-timeout"));
			}
			catch(NumberFormatException e)
			{
				log.debug("NumberFormatException for connect-timeout", e);
			}
		}
		// A missing, non-numeric, zero or negative "connect-timeout" falls back to the superclass
		// value; "abc" parses to nothing, leaves 0, and so uses the default.
		return nConnectTimeout > 0 ? nConnectTimeout : super.getRestConnectTimeout();
	}

	@Override
	public int getRestReadTimeout() {
		final RennoTiaUrl url = getUrl();
		final Map<String, String> mapParams = url.getQueryStringParameters();
		int nReadTimeout = 0;
		if(mapParams != null && mapParams.get("read-timeout") != null)
		{
			try{
				nReadTimeout = Integer.parseInt(mapParams.get("read-timeout"));
			}
			catch(NumberFormatException e)
			{
				log.debug("NumberFormatException for read-timeout", e);
			}
		}
		// Falls back the same way as the connect timeout, using "read-timeout".
		return nReadTimeout > 0 ? nReadTimeout : super.getRestReadTimeout();
	}

	@Override
	public String getServiceHost() {
		return getUrl().getHost();
	}

	@Override
	public int getServicePort() {
		return getUrl().getPort();
	}
	
	private final RennoTiaUrl getUrl() {
		// The check is not locked, so concurrent first calls may each build a URL from the same
		// record.
		if (m_url == null) {
			m_url = getUrlFromConfig();
		}
		return m_url;
	}

	private final RennoTiaUrl getUrlFromConfig() {
        FountDatasourceConfig config = getConfig();

        List<String> urls = getUrls(config.getUrl());

        // Throws IndexOutOfBoundsException when no URL matches the filter.
        return new RennoTiaUrl(urls.get(0));
	}

    private final RennoTiaUrl getFailoverUrl() {
        if (m_urlFailover == null) {
            m_urlFailover = getFailoverUrlFromConfig();
        }

        return m_urlFailover;
    }

    private final RennoTiaUrl getFailoverUrlFromConfig() {
        FountDatasourceConfig config = getConfig();

        List<String> urls = getUrls(config.getUrl());

        // get others randomly if > 1
        if (urls.size() > 1) {
            // The primary is removed before the pick: [a, b, c] drops a, shuffles [b, c], and
            // returns whichever comes first.
            urls.remove(0);
            if (urls.size() > 1)
                Collections.shuffle(urls);

            return new RennoTiaUrl(urls.get(0));
        }
        else
            return null;
    }
	
	private final FountDatasourceConfig getConfig() {
		// The lookup uses the name with its prefix stripped, and a missing record becomes
		// IllegalArgumentException.
		FountDatasourceConfig config = fountClient.getDatasourceConfig(stripDatasourcePrefix(m_strLogicalHost));
		
		if (config == null) {
			throw new IllegalArgumentException(
					"Could not find datasource config for [ " + m_strLogicalHost + " ] in Fount");
		}

		if (m_mapOtherProps == null) {
			// Double-checked lock on the volatile map, so other-props load only once here;
			// updateConfig replaces them later.
			synchronized (this) {
				if (m_mapOtherProps == null)
					m_mapOtherProps = loadOtherProps(config.getOtherProps());
			}
		}
		
		return config;
	}
	
    private final void buildFountClient(String strLogicalHost) {
        // The builder watches one logical datasource name, registers this config's listener, and
        // takes the DB environment and DNS region. It is set to config-only, mutable, no
        // decryption and plaintext passwords.
        ManagedFountClientBuilder builder = new ManagedFountClientBuilder().
                  addFountDatasourceChangeListener(new RennoTiaDatasourceChangeListener(this)).
                  configOnly(true).immutable(false).decryptionDirective(DecryptionDirective.DO_NOT_DECRYPT).
                  dbEnv(m_strDbEnv).dnsRegion(DATA_CENTER).
                  plaintextPasswords(true).logicalDsNames(new String[] { stripDatasourcePrefix(strLogicalHost) });

        // A pool is set only when POOL_NAME resolved to a value.
        if (POOL_NAME != null)
            builder.pool(POOL_NAME);

        fountClient = builder.build(); 
        fountClients.add(fountClient);
    }

	/** Strips off any prefix (CORE_, INTL_, etc) from the dsName and returns the remainder */
	private static String stripDatasourcePrefix(String dsName) {
		// Cuts at the first underscore: "CORE_my_graph" gives "my_graph" and "_graph" gives
		// "graph", while "OTHER_graph" and "graph" come back unchanged.
		int index = dsName.indexOf('_');
		if (index == -1
				|| !(dsName.startsWith("_") || dsName.startsWith("CORE_") || dsName.startsWith("INTL_") || dsName
						.startsWith("UNI_"))) {
			return dsName;
		}

		return dsName.substring(index + 1);
	}
	
	private final void updateConfig() {
		FountDatasourceConfig config = getConfig();

		// Each call below fetches the record again, and the failover pick is reshuffled, so it can
		// change even when the list has not.
		m_url = getUrlFromConfig();
		m_urlFailover = getFailoverUrlFromConfig();

        synchronized (this) {
            m_mapOtherProps = loadOtherProps(config.getOtherProps());
        }
	}

	private static class RennoTiaDatasourceChangeListener implements FountDatasourceChangeListener {

		private final FountConfig m_config;

		RennoTiaDatasourceChangeListener(final FountConfig config) {
			m_config = config;
		}
		
		public void datasourceChanged(FountDatasourceChangeEvent dsChangeEvent) {
			// Refreshes this config before handing it to RennoTiaClientConfigBean, so that bean
			// sees the new URLs and props. The bean holds the default config's settings, so only
			// that config is handed on.
			m_config.updateConfig();
			// Compared by identity, so only the instance registered as the client config updates
			// the shared bean.
			if (m_config == RennoTiaConfigManager.getClientConfig())
                RennoTiaClientConfigBean.getInstance().update(m_config);
		}
	}

	private static List<String> getUrls(String strUrls)
	{
		List<String> allurls = StringUtils.splitToList(strUrls, HOST_DELIMITER, true);

		List<String> filteredurls = new ArrayList<String>();
		String strToken = NUDATA_ENV;
		if (strToken == null)
			if (IS_PREPROD)
				strToken = "preprod";

		if (strToken == null)
			strToken = "rennotia";
		
		strToken += "://";

		for (String strUrl : allurls)
		{
			// This is a substring match, so the token can appear anywhere in the URL.
			if (strUrl.contains(strToken))
				filteredurls.add(strUrl);
		}

		if (!filteredurls.isEmpty())
			return filteredurls;

		//fall back to rennotia:// urls, unless preprod crossover is disallowed
		if (!"rennotia://".equals(strToken))
		{
			if (IS_PREPROD)
			{
				// In preprod with crossover disallowed, the empty list is returned, and
				// getUrlFromConfig then fails.
				if(!ALLOW_PREPROD_XOVER)
					return filteredurls;
			}
			
			strToken = "rennotia://";
			for (String strUrl : allurls)
			{
				if (strUrl.contains(strToken))
					filteredurls.add(strUrl);
			}
		}
	
		return filteredurls;
	}

	private Map<PropertyName, String> loadOtherProps(String strOtherProps)
	{
		Map<PropertyName, String> mapProps = new HashMap<PropertyName, String>();

		if (strOtherProps != null)
		{
			Properties props = new Properties();

			try {
				// Semicolons become line breaks so Properties can parse them:
				// "ump_url=x;ump_events_enabled=true" yields two entries.
				props.load(new ByteArrayInputStream(strOtherProps.replaceAll(";", "\n").getBytes()));
			} catch (IOException e) {
				Log.error("Failed to parse other-props", e);
			}

			props.forEach((k,v) -> {
				try{
					// Keys are upper-cased to match PropertyName; an unknown key throws, is logged
					// at debug level, and is dropped.
					PropertyName key = PropertyName.valueOf(k.toString().toUpperCase());

					mapProps.put(key, (String)v);
				}catch(Exception e){
					log.debug("unrecognized property from fount config", e);
				}
			});
		}

		return mapProps;
	}
}
