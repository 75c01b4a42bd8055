/*
 * Exercises FountConfig against a properties file that the test writes and then replaces, and
 * RennoTiaUrl parsing on its own. The first test reads two datasources from one file and connects
 * a DriverRemoteConnection through the config installed as default. It then rewrites the file and
 * polls until the watcher has applied the change. All setup goes through system properties set in
 * datasources, before the first FountConfig is built.
 */
package org.rennotia.client.config;

import static org.apache.tinkerpop.gremlin.process.traversal.AnonymousTraversalSource.traversal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.configuration2.BaseConfiguration;
import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.rennotia.client.gremlin.driver.remote.DriverRemoteConnection;
import org.rennotia.client.gremlin.driver.remote.RennoTiaClientConfigBean;

class FountConfigTest {

    private static Path file;

    @BeforeAll
    static void datasources() throws Exception {
        // Read once when FountConfig loads: URLs marked qa:// are preferred, others are the fallback.
        System.setProperty("NUDATA_ENV", "qa");
        // A short watch interval lets the rewrite below be noticed well within the five-second
        // polling loop.
        System.setProperty("fount.watch.interval.ms", "100");
        file = Files.createTempFile("datasources", ".properties");
        System.setProperty("fount.datasources.file", file.toString());
    }

    /**
     * Writes to a new temp file and moves it over the datasources file, so the file is replaced in
     * one step rather than rewritten in place.
     */
    private static void write(String content) throws Exception {
        Path tmp = Files.createTempFile("datasources", ".tmp");
        Files.writeString(tmp, content);
        Files.move(tmp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Port 0 lets the system pick a free port. The socket is closed on return, so the port is
     * likely, but not certain, to stay free.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A rennotia:// datasource, with its failover URL, query timeouts and other-props, configures and connects the client; its changes reach the bean, and a second FountConfig for another datasource hears its own. */
    @Test
    void aFountDatasourceConfiguresTheClientAndItsChangesReachTheConfigBean() throws Exception {
        int port = freePort();
        int grpc = freePort();
        StandInGraphService service = new StandInGraphService(Map.of("standin.http.port", String.valueOf(port),
                "standin.grpc.ports", String.valueOf(grpc))).start();
        try {
            // Three URLs: the first gives host, port and query timeouts, the second becomes the
            // failover, and the http one is left out. read-timeout=bad is not a number, and the
            // assert on getRestReadTimeout shows it falls back to the default.
            write("graph.url=rennotia://localhost:" + port + "/group1?connect-timeout=700&read-timeout=bad,"
                    + " rennotia://127.0.0.1:" + port + ", http://ignored:1\n"
                    + "graph.otherProps=UMP_URL=http://localhost:1/events;UMP_EVENTS_ENABLED=false;NOT_A_PROPERTY=1\n"
                    + "other.url=rennotia:qa://qahost:9000,rennotia://plain:9001\n");
            // As these asserts show, CORE_graph selects the graph.* keys and _other selects the
            // other.* keys.
            FountConfig config = new FountConfig("CORE_graph");
            assertEquals("localhost", config.getServiceHost());
            assertEquals(port, config.getServicePort());
            assertEquals("127.0.0.1", config.getFailoverServiceHost());
            assertEquals(700, config.getRestConnectTimeout());
            assertEquals(RennoTiaConfig.DEFAULT_READ_TIMEOUT, config.getRestReadTimeout());
            assertEquals("http://localhost:1/events", config.getProperty(RennoTiaConfig.PropertyName.UMP_URL));
            assertEquals("false", config.getProperty(RennoTiaConfig.PropertyName.UMP_EVENTS_ENABLED));

            FountConfig qa = new FountConfig("_other");
            assertEquals("qahost", qa.getServiceHost());
            // When a qa URL is chosen as the service, the plain URL is not taken as the failover.
            assertNull(qa.getFailoverServiceHost());
            assertThrows(IllegalArgumentException.class, () -> new FountConfig("CORE_missing"));

            RennoTiaConfigManager.setDefaultConfigAndInit("fount-app", config);
            BaseConfiguration conf = new BaseConfiguration();
            conf.setProperty("KEYSPACE", "fount");
            conf.setProperty("TIMEOUT_IN_MILLIS", 5000L);
            // The count goes to the test service through the default config set just above, and
            // that service's graph is empty here.
            assertEquals(0L, traversal().withRemote(new DriverRemoteConnection(conf)).V().count().next());

            write("graph.url=rennotia://newhost:1234,rennotia://newfailover:1234\nother.url=rennotia:qa://qanew:9000\n");
            RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
            // Polls every 50 ms, for up to five seconds, until both the bean and the second config
            // show the new values. The asserts after the loop then report whichever change did not
            // arrive.
            long deadline = System.currentTimeMillis() + 5000;
            while ((bean.getServicePort() != 1234 || !"qanew".equals(qa.getServiceHost())) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // Each FountConfig hears its own datasource change; only the default one reaches the bean.
            assertEquals("qanew", qa.getServiceHost());
            assertEquals("newhost", bean.getServiceHost());
            assertEquals("newfailover", bean.getFailoverServiceHost());
            assertEquals(1234, bean.getServicePort());
        } finally {
            service.stop();
            // Runs even when an assert fails, so the service and FountConfig's watching are
            // stopped for later tests.
            FountConfig.shutdown();
        }
    }

    @Test
    void urlsParseEveryForm() {
        // A jdbc: prefix and a segment after the scheme are accepted. In the query, the later a=2
        // replaces a=1, and neither b, which has no value, nor c=d=e appears in the map.
        RennoTiaUrl url = new RennoTiaUrl("jdbc:rennotia:preprod://host-1.example:8080/ks_group?a=1&b&c=d=e&a=2");
        assertEquals("host-1.example", url.getHost());
        assertEquals(8080, url.getPort());
        assertEquals("ks_group", url.getKeyspaceGroup());
        assertEquals(Map.of("a", "2"), url.getQueryStringParameters());

        RennoTiaUrl plain = new RennoTiaUrl("monstor://h:1");
        assertNull(plain.getKeyspaceGroup());
        assertEquals(Map.of(), plain.getQueryStringParameters());

        // The http scheme is rejected, and so are a URL without a port and null.
        assertThrows(IllegalArgumentException.class, () -> new RennoTiaUrl("http://h:1"));
        assertThrows(IllegalArgumentException.class, () -> new RennoTiaUrl("rennotia://h"));
        assertThrows(IllegalArgumentException.class, () -> new RennoTiaUrl(null));
    }
}
