package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.g;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.waitFor;

import com.ebay.kernel.component.Registration;
import com.sun.net.httpserver.HttpServer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.rennotia.client.config.RennoTiaConfig;

/** The status pages as the host renders them, and the UMP events the client posts. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StatusPagesAndEventsTest {

    /**
     * The collector's handler thread adds bodies while the test thread reads the list with
     * toString and clears it, so a copy-on-write list is used.
     */
    private static final List<String> posted = new CopyOnWriteArrayList<>();
    private static StandInGraphService service;
    private static HttpServer collector;

    @BeforeAll
    static void start() throws Exception {
        // The collector starts first because its port goes into the event URL below.
        collector = TestSupport.startCollector(posted);
        int port = TestSupport.freePort();
        service = TestSupport.startService(port);
        // A null failover host means no failover is configured.
        TestSupport.Config config = new TestSupport.Config("localhost", port, null);
        // The Config constructor stores "false" for this key, so the setting is overwritten here,
        // before init reads the config.
        config.props.put(RennoTiaConfig.PropertyName.UMP_EVENTS_ENABLED, "true");
        config.props.put(RennoTiaConfig.PropertyName.UMP_URL, "http://localhost:" + collector.getAddress().getPort() + "/events");
        TestSupport.init(config);
        // As the host's console would: a short batch interval, which rebuilds the dispatcher.
        UMPEventsConfigBean events = UMPEventsConfigBean.getInstance();
        // The current interval is passed as the old value, and the change is made after init so
        // that the bean exists.
        events.changeProperty(UMPEventsConfigBean.BATCH_INTERVAL, events.getBatchInterval(), 100L);
    }

    @AfterAll
    static void stop() {
        service.stop();
        collector.stop(0);
    }

    @Test
    @Order(1)
    void eventsReachTheCollector() throws Exception {
        // Traversing a new keyspace ("evented") should produce both the KeyspaceAdded and the
        // CreateConnection event.
        g("evented", 5000).V().count().next();
        // Events are posted in batches on another thread, so the test polls for up to ten seconds
        // instead of checking once.
        waitFor(() -> posted.toString().contains("\"KeyspaceAdded\"") && posted.toString().contains("\"CreateConnection\""));
        // The body must carry appName test_app, even though TestSupport.init registers the name
        // test-app.
        assertTrue(posted.toString().contains("\"appName\":\"test_app\""), posted.toString());
        assertTrue(posted.toString().contains("\"keyspaceAdded\":\"evented\""), posted.toString());
        assertNotNull(EventLogger.getMetricsCollector());
    }

    @Test
    @Order(2)
    void aMissingSettingKeepsTheDispatcherFromBeingBuiltAndDisabledEventsAreNotSent() throws Exception {
        UMPEventsConfigBean events = UMPEventsConfigBean.getInstance();
        // The error goes to the logger, which writes to System.err, so it is captured from there
        // instead of thrown.
        String log = TestSupport.captureErr(() -> events.changeProperty(UMPEventsConfigBean.CONSUMER_ID, events.getUmpConsumerId(), ""));
        assertTrue(log.contains("UMP consumer ID is required"), log);

        events.changeProperty(UMPEventsConfigBean.ENABLE, true, false);
        // The list is cleared after events are disabled, so only posts made after that point are
        // checked.
        posted.clear();
        g("quiet", 5000).V().count().next();
        // This gives a batch time to arrive before asserting that none mentions the keyspace
        // quiet.
        Thread.sleep(300);
        assertFalse(posted.toString().contains("quiet"), posted.toString());
    }

    @Test
    @Order(3)
    void theStatusPagesShowVersionKeyspacesEndpointsAndConnections() throws Exception {
        g("pages", 5000).V().count().next();
        // The client registers its status component asynchronously, so the test waits for the
        // registration before rendering.
        waitFor(() -> Registration.getComponentNameIterable().contains("RennotiaClient"));
        String client = Registration.render("nugraphclient", Collections.emptyMap());
        assertTrue(client.contains("Client version: UNKNOWN"), client);
        assertTrue(client.contains("Keyspace pages"), client);
        // Keyspace pages gets exactly one traversal in this class, so its traversalStarted count
        // should be 1.
        assertTrue(client.contains("<td>traversalStarted.count</td><td>1</td>"), client);
        // The service host localhost appears as an endpoint key that maps to the list of its
        // addresses.
        assertTrue(client.contains("<td>RPCEndpoints</td><td>localhost: [localhost]</td>"), client);

        String errors = Registration.render("nugraphclienterror", Collections.emptyMap());
        assertTrue(errors.contains("<Endpoint><![CDATA[localhost]]></Endpoint>"), errors);
        String connections = Registration.render("nugraphconnections", Collections.emptyMap());
        assertTrue(connections.contains("<Vip><![CDATA[localhost]]></Vip>"), connections);
        // The connection status properties must list blacklisted connections, even when there are
        // none.
        assertTrue(RennoTiaClientConnectionCompStatus.INSTANCE.getProperties().toString().contains("BlacklistedConnections:"));
        assertTrue(Registration.render("components", Collections.emptyMap()).contains("nugraphclient: RennotiaClient"));
    }
}
