/*
 * Exercises runtime control of the client through its config bean against one graph service. It
 * covers marking single keyspaces or the whole client down and up, a flush that builds a new pool,
 * changing the message serializer, and updating the hosts and port. While marked down, traversals
 * fail with a message containing "Marked Down". The tests share the bean and the service and put
 * back what they change, for example marking the client up in a finally block and restoring
 * GraphSON v3 and localhost.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.g;

import io.grpc.ManagedChannelBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runtime control through RennoTiaClientConfigBean.getInstance(). */
class RuntimeControlTest {

    private static StandInGraphService service;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = TestSupport.freePort();
        service = TestSupport.startService(port);
        TestSupport.init(new TestSupport.Config("localhost", port, null));
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    /**
     * Any exception type passes; only its message must contain the mark-down text, and
     * String.valueOf lets a null message be checked.
     */
    private static void assertMarkedDown(GraphTraversalSource g) {
        Exception e = assertThrows(Exception.class, () -> g.V().count().next());
        assertTrue(String.valueOf(e.getMessage()).contains("Marked Down"), String.valueOf(e.getMessage()));
    }

    @Test
    void keyspacesAndTheWholeClientAreMarkedDownAndUp() {
        RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
        GraphTraversalSource ks1 = g("ks1", 5000);
        GraphTraversalSource ks2 = g("KS2", 5000);
        // Keyspace names match ignoring case: marking KS1 down stops ks1, while KS2 stays usable.
        bean.markKeyspace("KS1", "down");
        assertMarkedDown(ks1);
        assertEquals(0L, ks2.V().count().next());

        // Entries take the form keyspace=state: ks1 goes back up and ks2 goes down, while ks3 with
        // no state, ks4 with an unknown state and ks5 with two equals signs are not marked down.
        bean.changeProperty(RennoTiaClientConfigBean.KEYSPACE_STATE, "", "ks1=up,ks2=down,ks3,ks4=sideways,ks5=down=x");
        assertEquals(0L, ks1.V().count().next());
        assertMarkedDown(ks2);
        assertFalse(bean.isMarkedDown("ks3") || bean.isMarkedDown("ks4") || bean.isMarkedDown("ks5"));
        // Puts ks2 back up, written in upper case, so later use of it is not blocked.
        bean.markKeyspace("ks2", "UP");

        // mark(false) marks the whole client down, which covers every keyspace name, even one
        // never used; mark(true) lifts it again.
        bean.mark(false);
        assertMarkedDown(ks1);
        assertTrue(bean.isMarkedDown("anything"));
        bean.mark(true);
        assertEquals(0L, ks1.V().count().next());
    }

    /** Connections attempted while the service is marked down leave no channel open. */
    @Test
    void aFillWhileMarkedDownLeavesNoChannelOpen() throws Exception {
        List<LogRecord> orphans = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                orphans.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        // Listens on the logger of gRPC's orphan wrapper class, whose records show a channel that
        // was dropped without a shutdown.
        Logger orphanLogger = Logger.getLogger("io.grpc.internal.ManagedChannelOrphanWrapper");
        orphanLogger.addHandler(handler);
        RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
        bean.mark(false);
        try {
            // A flush while the client is marked down starts a fill; the channel request must fail
            // with a transport error, and any channel built along the way must have been shut
            // down.
            bean.flush("while marked down");
            RennoTiaClientException e = assertThrows(RennoTiaClientException.class,
                    () -> new DriverRemoteConnection(TestSupport.conf("down", 5000)).getGrpcChannel());
            assertEquals(RennoTiaError.ErrorKind.TRANSPORT, e.getError().getErrorKind());
        } finally {
            bean.mark(true);
        }
        // gRPC reports a channel that was collected without being shut down when the next channel is built.
        for (int i = 0; i < 10 && orphans.isEmpty(); i++) {
            // Up to ten rounds, about a second in all, each forcing a collection and building a
            // new channel; the loop stops as soon as a record arrives.
            System.gc();
            Thread.sleep(100);
            ManagedChannelBuilder.forTarget("localhost:1").usePlaintext().build().shutdownNow();
        }
        orphanLogger.removeHandler(handler);
        assertTrue(orphans.isEmpty(), String.valueOf(orphans.size()));
    }

    @Test
    void flushReplacesEveryConnection() throws Exception {
        assertEquals(0L, g("flush", 5000).V().count().next());
        GrpcConnectionPool before = GrpcConnectionPool.getPool();
        String handle = before.getConnectionStub().getHandle();
        // The flush replaces the pool object itself, and the next stub comes from a new connection
        // with a different handle; traversals still work afterwards.
        RennoTiaClientConfigBean.getInstance().flush("now");
        assertNotSame(before, GrpcConnectionPool.getPool());
        assertFalse(handle.equals(GrpcConnectionPool.getPool().getConnectionStub().getHandle()));
        assertEquals(0L, g("flush", 5000).V().count().next());
    }

    @Test
    void theSerializerChangesOnlyToASupportedOne() {
        RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
        // GraphBinary V1 is accepted, GraphSON V1 is refused and leaves the serializer as it was,
        // and the last call restores GraphSON V3 for the other tests.
        bean.updateMessageSerializer("GraphBinaryMessageSerializerV1");
        assertEquals(RennoTiaClientConfigBean.Serializer.GraphBinaryMessageSerializerV1, bean.getMessageSerializer());
        bean.updateMessageSerializer("GraphSONMessageSerializerV1");
        assertEquals(RennoTiaClientConfigBean.Serializer.GraphBinaryMessageSerializerV1, bean.getMessageSerializer());
        bean.updateMessageSerializer("GraphSONMessageSerializerV3");
    }

    @Test
    void updateTakesTheNewHostsAndPort() {
        RennoTiaClientConfigBean bean = RennoTiaClientConfigBean.getInstance();
        // Port 0 leaves the configured port in place while both hosts change; the second update
        // points the client back at localhost.
        bean.update(new TestSupport.Config("elsewhere", 0, "failover-host"));
        assertEquals("elsewhere", bean.getServiceHost());
        assertEquals("failover-host", bean.getFailoverServiceHost());
        assertEquals(port, bean.getServicePort());
        bean.update(new TestSupport.Config("localhost", port, null));
        assertEquals("localhost", bean.getServiceHost());
    }
}
