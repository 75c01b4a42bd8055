/*
 * Builds GrpcConnectionPool.ConnectInfo from handshake JSON by reflection. It checks both the
 * entries it makes and the static pool fields it sets. Each parse writes those fields again, so
 * the second parse in the first test shows which of them fall back to defaults.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The handshake answer as GrpcConnectionPool.ConnectInfo reads it: keys, defaults and required nodes. */
class ConnectInfoTest {

    @BeforeAll
    static void configure() throws Exception {
        TestSupport.init(new TestSupport.Config("localhost", TestSupport.freePort(), null));
    }

    /**
     * ConnectInfo is reached through its binary name. Its String constructor parses the JSON, and
     * its m_entries field holds one entry per host. A failure in the constructor reaches the
     * caller wrapped in InvocationTargetException.
     */
    private static List<?> entries(String json) throws Exception {
        Class<?> type = Class.forName(GrpcConnectionPool.class.getName() + "$ConnectInfo");
        Constructor<?> constructor = type.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Field entries = type.getDeclaredField("m_entries");
        entries.setAccessible(true);
        return (List<?>) entries.get(constructor.newInstance(json));
    }

    private static Object get(Object entry, String getter) throws Exception {
        Method method = entry.getClass().getMethod(getter);
        method.setAccessible(true);
        return method.invoke(entry);
    }

    /**
     * Reads a static field of GrpcConnectionPool, where ConnectInfo stores settings that apply to
     * the whole pool.
     */
    private static Object pool(String field) throws Exception {
        Field f = GrpcConnectionPool.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    void givenKeysAreTakenAndMissingOnesDefault() throws Exception {
        List<?> entries = entries("{\"hosts\":[{\"host\":\"h1\",\"port\":1},{\"host\":\"h2\",\"port\":2}],"
                + "\"timetoflush\":2000,\"ttlbase\":100,\"transporterrorwindow\":10,\"transporterrorthreshold\":3,"
                + "\"compression\":\"gzip\",\"blacklistpercentage\":0.5,\"preferredmessageserializer\":\"GraphBinaryMessageSerializerV1\","
                + "\"timeouts\":{\"traversal\":777,\"healthcheck\":333}}");
        // Two hosts give two entries. The shared settings are checked on the second entry to show
        // that each entry gets them.
        assertEquals(2, entries.size());
        Object h2 = entries.get(1);
        assertEquals("h2", get(h2, "getHost"));
        assertEquals(2, get(h2, "getRpcPort"));
        assertEquals(2000L, get(h2, "getTimeToFlush"));
        assertEquals(100L, get(h2, "getTtl"));
        assertEquals(3, get(h2, "getTransportErrorThreshold"));
        assertEquals("gzip", get(h2, "getCompression"));
        // The JSON gives no value for this, so 5.0 comes from the default.
        assertEquals(5.0, get(h2, "getGeneralErrorFlushMultiplier"));
        assertEquals(0.5, pool("BLACKLIST_PERCENT"));
        // The expected pool size is the number of hosts.
        assertEquals(2, pool("m_nExpectedPoolSize"));
        assertEquals(333L, pool("m_lHealthCheckTimeout"));
        // The traversal timeout from timeouts becomes RennoTiaClient's request timeout, and
        // preferredmessageserializer sets the config bean's serializer.
        assertEquals(777L, GrpcConnectionPool.getPool().getTimeoutForRequest(RennoTiaClient.class));
        assertEquals(RennoTiaClientConfigBean.Serializer.GraphBinaryMessageSerializerV1,
                RennoTiaClientConfigBean.getInstance().getMessageSerializer());

        Object plain = entries("{\"hosts\":[{\"host\":\"h3\",\"port\":3}],\"timetoflush\":-5,\"blacklistpercentage\":\"x\","
                + "\"timeouts\":{\"healthcheck\":0}}").get(0);
        // A timetoflush of -5 gives 15000, a missing ttlbase gives 0, and a missing compression
        // gives null. A blacklistpercentage that is not a number gives 0.4, replacing the earlier
        // 0.5.
        assertEquals(15000L, get(plain, "getTimeToFlush"));
        assertEquals(0L, get(plain, "getTtl"));
        assertEquals(null, get(plain, "getCompression"));
        assertEquals(0.4, pool("BLACKLIST_PERCENT"));
        // A health-check timeout of 0 would fail every health check at once, so the current one stays.
        assertEquals(333L, pool("m_lHealthCheckTimeout"));
    }

    @Test
    void hostsHostAndPortAreRequired() {
        // Three cases: no hosts at all, a host without host, and a host without port. Each makes
        // the constructor throw IllegalArgumentException whose message contains did not contain.
        for (String json : new String[] {"{}", "{\"hosts\":[{\"port\":1}]}", "{\"hosts\":[{\"host\":\"h\"}]}"}) {
            InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> entries(json));
            assertInstanceOf(IllegalArgumentException.class, e.getCause());
            assertTrue(e.getCause().getMessage().contains("did not contain"), json);
        }
    }
}
