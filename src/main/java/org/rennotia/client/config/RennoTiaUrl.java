/*
 * Parses a connection string into host, port, optional keyspace group and optional query string
 * with one pattern that must match the whole string. Query parameters are split into a map only
 * when first requested and then cached.
 */
package org.rennotia.client.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RennoTiaUrl {

    /**
     * Accepts an optional "jdbc:", then monstor or rennotia, an optional lowercase qualifier such
     * as "preprod:", then "//".
     */
    private static final String URL_PREFIX = "(?:jdbc:)?(?:monstor|rennotia):(?:[a-z]+:)?//";
    private static final String HOST_NAME_REGEX = "([a-zA-Z0-9_.\\-]+):([0-9]+)";
    private static final String PATH_REGEX = "(?:/([a-zA-Z0-9_\\-]+))?";
    private static final String QUERY_PARAMETERS_REGEX = "(?:[?]([^\\s]+))?";
    private static final Pattern URL_REGEX = Pattern.compile(URL_PREFIX + HOST_NAME_REGEX + PATH_REGEX + QUERY_PARAMETERS_REGEX);

    private final String m_strUrl;
    private String m_strHost;
    private int m_nPort;
    private String m_strKeyspaceGroup;
    private String m_strQueryString;
    private Map<String, String> m_mapQsParams;

    RennoTiaUrl(String strUrl) {
        if (strUrl == null) throw new IllegalArgumentException("JDBC connect string may not be null.");

        m_strUrl = strUrl;
        final Matcher matcher = URL_REGEX.matcher(strUrl);

        if (!matcher.matches())
            throw new IllegalArgumentException("Invalid url.  Must follow '<jdbc:>monstor|rennotia:<preprod:>//<host>:<port>[/keyspacegroup][?query_string]'");

        m_strHost = matcher.group(1);
        // The pattern allows only digits, but parseInt still throws NumberFormatException for
        // values beyond int range, such as 99999999999.
        m_nPort = Integer.parseInt(matcher.group(2));
        m_strKeyspaceGroup = matcher.group(3);

        // groupCount counts the pattern's groups, which is 4, so group 4 is always read; it is
        // null when the URL has no "?" part.
        if (matcher.groupCount() == 4)
            m_strQueryString = matcher.group(4);

    }

    String getKeyspaceGroup() {
        return m_strKeyspaceGroup;
    }

    Map<String, String> getQueryStringParameters() {
        parseQueryString();
        // Callers get a copy, so changes to it do not reach the cached map.
        return new HashMap<>(m_mapQsParams);
    }

    String getFullUrl() {
        return m_strUrl;
    }

    String getHost() {
        return m_strHost;
    }

    int getPort() {
        return m_nPort;
    }

    String getQueryString() {
        return m_strQueryString;
    }

    /**
     * Only pieces with exactly one "=" are kept, and a repeated key keeps its last value; for
     * "a=1&b&c=2=3&a=4" the map is {a=4}.
     */
    void parseQueryString() {
        if (m_strQueryString != null && m_mapQsParams == null) {
            final String[] aParameters = m_strQueryString.split("&");

            for (String strParameter: aParameters) {
                final String[] aParts = strParameter.split("=");
                if (aParts.length == 2) {
                    if (m_mapQsParams == null) m_mapQsParams = new HashMap<>();
                    m_mapQsParams.put(aParts[0], aParts[1]);
                }
            }
        }

        // A null query string, or one with no valid pair, caches an empty map so later calls skip
        // the split.
        if (m_mapQsParams == null) m_mapQsParams = Collections.emptyMap();
    }
}
