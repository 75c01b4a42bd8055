/*
 * Drives the client end to end against one graph service, in a fixed order. First the handshake
 * sets the connect endpoint and the pool size. Then traversals write and read per keyspace, a
 * failing traversal surfaces the service's error, a hand-built request is forwarded to an
 * observer, each request is logged, and sessions are checked per thread. Shutdown runs last
 * because it stops the client through the config manager. Earlier tests rely on the five vertices
 * written under the people keyspace.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.captureErr;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.conf;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.g;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpServer;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.Traverser;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.util.Tokens;
import org.apache.tinkerpop.gremlin.util.message.RequestMessage;
import org.apache.tinkerpop.gremlin.util.ser.GraphSONMessageSerializerV3;
import org.graphstore.service.v1.graphservice.GraphRequestP;
import org.graphstore.service.v1.graphservice.GraphResponseP;
import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.rennotia.client.config.RennoTiaConfigManager;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemoteTraversalTest {

    private static StandInGraphService service;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        port = TestSupport.freePort();
        // The batch size is smaller than the five vertices written later, so their results come
        // back in more than one batch.
        service = TestSupport.startService(port, "standin.batch.size=2");
        TestSupport.init(new TestSupport.Config("localhost", port, null));
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    /** The handshake on the configured host and port gives the pool its connections. */
    @Test
    @Order(1)
    void configureAndStartConnectsToTheHostsOfTheHandshake() {
        g("start", 5000).addV("person").iterate();
        assertEquals("localhost:" + port, RennoTiaClientStatistics.INSTANCE.getConnectEndpoint());
        assertEquals(1, RennoTiaServiceFactory.getServiceInstance().getConnectionCount());
    }

    /** Writes and reads on a keyspace, streamed back in chunks, bulk honoured. */
    @Test
    @Order(2)
    void traversalsWriteAndReadOnTheirKeyspace() throws Exception {
        GraphTraversalSource g = g("people", 5000);
        for (String name : List.of("ann", "bob", "cid", "dee", "eve")) {
            g.addV("person").property("name", name).iterate();
        }
        // Five names were added to this keyspace above, so the count is 5 and ordering by name
        // returns them alphabetically.
        assertEquals(5L, g.V().count().next());
        assertEquals(List.of("ann", "bob", "cid", "dee", "eve"), g.V().order().by("name").values("name").toList());
        assertTrue(g.V().has("name", "bob").hasNext());
        assertFalse(g.V().has("name", "zed").hasNext());
        // barrier() merges the three equal traversers into one with bulk 3; toList must still
        // yield three elements, which is how honoured bulk shows.
        assertEquals(List.of("x", "x", "x"), g.inject("x", "x", "x").barrier().toList());
        // promise runs the traversal asynchronously, and the future completes with the list of the
        // five names.
        CompletableFuture<List<Object>> promise = g.V().values("name").promise(Traversal::toList);
        assertEquals(5, promise.get(5, TimeUnit.SECONDS).size());
        // A keyspace never written to is empty, which shows that vertices are kept apart per
        // keyspace.
        assertEquals(0L, g("others", 5000).V().count().next());
    }

    /** A failing traversal comes back with the service's error kind and description. */
    @Test
    @Order(3)
    void aFailingTraversalCarriesTheServicesErrorKindAndDescription() {
        // The client exception can arrive wrapped, so the loop walks the cause chain until it
        // reaches it.
        Exception e = assertThrows(Exception.class, () -> g("people", 5000).inject(1).fail("no such thing").iterate());
        Throwable t = e;
        while (!(t instanceof RennoTiaClientException)) {
            t = t.getCause();
        }
        RennoTiaError error = ((RennoTiaClientException) t).getError();
        assertEquals(RennoTiaError.ErrorKind.TRAVERSAL_ERROR, error.getErrorKind());
        assertTrue(error.getDescription().contains("no such thing"), error.getDescription());
    }

    /** A built request is forwarded and its responses reach the observer. */
    @Test
    @Order(4)
    void forwardingHandsTheResponsesToTheObserver() throws Exception {
        GraphSONMessageSerializerV3 serializer = new GraphSONMessageSerializerV3();
        // Builds the same kind of bytecode request a remote traversal sends, a vertex count with
        // alias g, and serializes it with GraphSON v3 into bytes.
        RequestMessage message = RequestMessage.build(Tokens.OPS_BYTECODE).processor("traversal")
                .addArg(Tokens.ARGS_GREMLIN, g("people", 5000).V().count().asAdmin().getBytecode())
                .addArg(Tokens.ARGS_ALIASES, Map.of("g", "g")).create();
        ByteBuf request = serializer.serializeRequestAsBinary(message, UnpooledByteBufAllocator.DEFAULT);
        // The serialized message goes into the value bytes of a protobuf Any, with the keyspace
        // and region set on the wrapper.
        GraphRequestP requestP = GraphRequestP.newBuilder().setKeyspace("people").setRegion("NA")
                .setRequestMessage(Any.newBuilder().setValue(ByteString.copyFrom(request.nioBuffer()))).build();
        List<GraphResponseP> responses = new CopyOnWriteArrayList<>();
        CompletableFuture<Void> done = new CompletableFuture<>();
        DriverRemoteConnection connection = new DriverRemoteConnection(conf("people", 5000));
        // Responses are collected as they arrive; done completes on onCompleted and fails on
        // onError, so the get below either returns or rethrows within five seconds.
        connection.forwardRequestAsync(null, requestP, new StreamObserver<GraphResponseP>() {
            public void onNext(GraphResponseP value) {
                responses.add(value);
            }

            public void onError(Throwable t) {
                done.completeExceptionally(t);
            }

            public void onCompleted() {
                done.complete(null);
            }
        });
        done.get(5, TimeUnit.SECONDS);
        // The first response carries the serialized result; deserializing it gives a list of
        // traversers, and the first one holds the count of the five vertices written earlier.
        Object data = serializer.deserializeResponse(Unpooled.wrappedBuffer(responses.get(0).getResponseMessage().getValue().toByteArray()))
                .getResult().getData();
        assertEquals(5L, ((Traverser<?>) ((List<?>) data).get(0)).get());
        assertNotNull(connection.getGrpcChannel());
    }

    /** Each request logs its request event, the AsyncCb and EXEC transactions and the call options. */
    @Test
    @Order(5)
    void eachRequestIsLoggedToCal() throws Exception {
        // captureErr returns whatever was written to standard error during the call, which is
        // where these log lines appear in this setup.
        String log = captureErr(() -> g("people", 5000).V().count().next());
        assertTrue(log.contains("EVENT type=AsyncCb name=NUGRAPHCLIENT.traversal"), log);
        assertTrue(log.contains("TRANSACTION type=EXEC name=traversal status=0"), log);
        assertTrue(log.contains("TRANSACTION type=AsyncCb"), log);
        assertTrue(log.contains("EVENT type=GRPC name=graphservice.v1.RennoTiaService/Traverse"), log);
    }

    /** A session per thread. */
    @Test
    @Order(6)
    void sessionsBelongToTheirThread() throws Exception {
        // Sessions are kept per thread: the thread that added one sees it, a common-pool thread
        // sees null, and removal clears it for this thread.
        SessionManager.addSession();
        TransactionContext session = SessionManager.getSession();
        assertNotNull(session.getSessionId());
        CompletableFuture<TransactionContext> other = CompletableFuture.supplyAsync(SessionManager::getSession);
        assertNull(other.get());
        SessionManager.removeSession();
        assertNull(SessionManager.getSession());
    }

    /**
     * Shutdown closes the channels, and every event queued, also in a dispatcher that a new
     * keyspace replaced, has reached the collector by then and none arrives later.
     */
    @Test
    @Order(7)
    void shutdownClosesTheChannelsAndLeavesNoEventBehind() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        HttpServer collector = TestSupport.startCollector(posted);
        UMPEventsConfigBean events = UMPEventsConfigBean.getInstance();
        // Points event posting at the local collector with a 2000 ms batch interval, and enables
        // posting last, so the events from the two keyspaces below are queued under the new
        // settings.
        events.changeProperty(UMPEventsConfigBean.URL, events.getUmpUrl(), "http://localhost:" + collector.getAddress().getPort() + "/events");
        events.changeProperty(UMPEventsConfigBean.BATCH_INTERVAL, events.getBatchInterval(), 2000L);
        events.changeProperty(UMPEventsConfigBean.ENABLE, false, true);
        // Each keyspace used for the first time queues a keyspaceAdded event.
        g("early", 5000).V().count().next();
        g("late", 5000).V().count().next();
        // A fresh connection's channel, taken before shutdown so the test can check that it is
        // closed afterwards.
        ManagedChannel channel = (ManagedChannel) new DriverRemoteConnection(conf("people", 5000)).getGrpcChannel();
        RennoTiaConfigManager.shutdownService();
        assertTrue(channel.isShutdown());
        // Snapshot taken at shutdown; after a wait longer than the 2000 ms batch interval the list
        // must be unchanged, which shows nothing was posted after shutdown.
        String atShutdown = posted.toString();
        assertTrue(atShutdown.contains("\"keyspaceAdded\":\"early\"") && atShutdown.contains("\"keyspaceAdded\":\"late\""), atShutdown);
        Thread.sleep(2500);
        assertEquals(atShutdown, posted.toString());
        collector.stop(0);
    }
}
