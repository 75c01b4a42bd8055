/*
 * Runs its tests in a fixed order against one graph service, so the pool holds two connections and
 * every test shares that single pool. The tests check round-robin stub selection, the replacement
 * of a stub after the service asks for a flush, TTL expiry on a stub, and transport-error counting
 * that leads to a flush and a blacklisted host. The settings passed at start-up decide the numbers
 * the tests rely on: three responses before a flush, a TTL of 3000 ms, and a threshold of two
 * transport errors. The TTL test runs after the blacklist test.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.g;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.waitFor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Pool upkeep, against a stand-in that lists two gRPC ports and asks for a flush on every third response. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PoolUpkeepTest {

    /**
     * Also passed to the service as its ttlbase, so the TTL test can sleep just past it.
     */
    private static final long TTL = 3000;
    private static StandInGraphService service;

    @BeforeAll
    static void start() throws Exception {
        int port = TestSupport.freePort();
        // Each freePort call gives another port, and the two listed ones become the gRPC ports;
        // the transport error threshold of 2 is why one counted error leaves a stub alone and the
        // second makes it due for flush.
        service = TestSupport.startService(port, "standin.grpc.ports=" + TestSupport.freePort() + "," + TestSupport.freePort(),
                "standin.flush.every=3", "standin.ttlbase=" + TTL, "standin.transporterrorwindow=4",
                "standin.transporterrorthreshold=2", "standin.blacklistpercentage=1");
        TestSupport.init(new TestSupport.Config("localhost", port, null));
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    private static GrpcConnectionPool pool() {
        return GrpcConnectionPool.getPool();
    }

    /**
     * Takes four stubs in a row; with round robin over two connections this returns both handles,
     * so the set shows which connections the pool holds at that moment.
     */
    private static Set<String> handles() throws Exception {
        Set<String> handles = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            handles.add(pool().getConnectionStub().getHandle());
        }
        return handles;
    }

    @Test
    @Order(1)
    void stubsAreTakenInTurn() throws Exception {
        // Round robin over two connections: the second call gives the other connection, and the
        // third comes back to the first.
        String first = pool().getConnectionStub().getHandle();
        String second = pool().getConnectionStub().getHandle();
        assertNotEquals(first, second);
        assertEquals(first, pool().getConnectionStub().getHandle());
        assertEquals(2, pool().getConnectionCount());
    }

    @Test
    @Order(2)
    void theServicesFlushHeaderReplacesTheStub() throws Exception {
        Set<String> before = handles();
        // Three requests reach the every-third-response setting, so the third response asks the
        // client to flush the connection it came on.
        for (int i = 0; i < 3; i++) {
            g("flushed", 5000).V().count().next();
        }
        // The replacement happens in the background, so the test waits until the set of handles
        // has changed and the pool is back to two connections.
        waitFor(() -> !handles().equals(before) && pool().getConnectionCount() == 2);
        // The flush the service asked for is counted exactly once on the keyspace's
        // forcedFlushesByService meter.
        assertEquals(1, RennoTiaClientStatistics.INSTANCE.getAllStatistics().get("flushed").getMetricRegistry()
                .meter("forcedFlushesByService").getCount());
    }

    @Test
    @Order(4)
    void aStubIsDueForFlushOnceItsTtlPasses() throws Exception {
        // reset clears the stub's flush state: after the sleep past the TTL it is due with cause
        // ttlExpiry, and a second reset makes it not due again.
        GrpcConnectionPool.Stub stub = pool().getConnectionStub();
        stub.reset();
        StringBuilder cause = new StringBuilder();
        Thread.sleep(TTL + 100);
        assertTrue(stub.shouldFlush(cause));
        // The cause is written into the builder, hence the trim before comparing.
        assertEquals("ttlExpiry", cause.toString().trim());
        stub.reset();
        assertFalse(stub.shouldFlush(cause));
    }

    @Test
    @Order(3)
    void transportErrorsPastTheThresholdFlushAndBlacklistTheHost() throws Exception {
        // After reset the error count starts from zero, so exactly two errors are counted here.
        GrpcConnectionPool.Stub stub = pool().getConnectionStub();
        stub.reset();
        stub.countTransportError();
        StringBuilder cause = new StringBuilder();
        assertFalse(stub.shouldFlush(cause));
        stub.countTransportError();
        assertTrue(stub.shouldFlush(cause));
        assertTrue(cause.toString().contains("transportErrors"), cause.toString());
        // Removes the stub by its handle and passes the collected cause text along as the reason.
        pool().flush(stub.getHandle(), cause.toString());
        // The backfill that getConnectionStub starts skips the blacklisted host and publishes the blacklist.
        waitFor(() -> pool().getConnectionStub(stub.getHandle(), false) == null && pool().getConnectionStub() != null
                && RennoTiaClientConnectionCompStatus.INSTANCE.getProperties().toString().contains("BlacklistedConnections: localhost"));
        List<?> page = RennoTiaClientConnectionCompStatus.INSTANCE.getProperties();
        assertTrue(page.toString().contains("localhost"), page.toString());
    }
}
