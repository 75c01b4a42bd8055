package org.rennotia.client.gremlin.driver.remote;

import static org.apache.tinkerpop.gremlin.process.traversal.AnonymousTraversalSource.traversal;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import com.sun.net.httpserver.HttpServer;

import io.grpc.Context;
import io.grpc.Deadline;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.util.message.RequestMessage;
import org.apache.tinkerpop.gremlin.util.message.ResponseMessage;
import org.apache.tinkerpop.gremlin.util.message.ResponseStatusCode;
import org.apache.tinkerpop.gremlin.util.ser.GraphSONMessageSerializerV3;
import org.graphstore.service.v1.graphservice.GraphRequestP;
import org.graphstore.service.v1.graphservice.GraphResponseP;
import org.graphstore.service.v1.graphservice.HealthCheckRequestP;
import org.graphstore.service.v1.graphservice.HealthCheckResponseP;
import org.graphstore.service.v1.graphservice.RennoTiaServiceGrpc;
import org.graphstore.service.v1.standin.StandInGraphService;
import org.rennotia.client.config.AbstractRennoTiaConfig;
import org.rennotia.client.config.RennoTiaConfigManager;

/**
 * Starts the stand-in graph service on free ports, configures the client against it the way a caller
 * does, and offers a small scripted gRPC service for the failures the stand-in never produces.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket closes on return, so the port is
     * only free at that moment and is not held for the caller.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts the stand-in on the given HTTP port, with a free gRPC port unless the settings name one.
     */
    static StandInGraphService startService(int httpPort, String... settings) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("standin.http.port", String.valueOf(httpPort));
        // A generated gRPC port is put first, so a setting passed in can replace it.
        map.put("standin.grpc.ports", String.valueOf(freePort()));
        for (String setting : settings) {
            // Each setting is split at its first '=', so the value may itself contain '='. For
            // example, "standin.keystore.password=changeit" gives key standin.keystore.password
            // and value changeit. A setting with no '=' makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            map.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        return new StandInGraphService(map).start();
    }

    /**
     * Starts an HTTP collector on a free port that adds each body posted to /events to the list.
     */
    static HttpServer startCollector(List<String> posted) throws Exception {
        // The server binds only the loopback address, on a port the OS chooses; a backlog of 0
        // means the system default.
        HttpServer collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/events", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        return collector;
    }

    /**
     * Host, port and failover host are fixed when the object is built, and every other property is
     * looked up in props, so a key that was never put reads as null.
     */
    static final class Config extends AbstractRennoTiaConfig {
        private final String host;
        private final int port;
        private final String failover;
        final Map<PropertyName, String> props = new HashMap<>();

        Config(String host, int port, String failover) {
            this.host = host;
            this.port = port;
            this.failover = failover;
            // Events are off unless a test puts "true" for this key before init.
            props.put(PropertyName.UMP_EVENTS_ENABLED, "false");
        }

        @Override
        public String getServiceHost() {
            return host;
        }

        @Override
        public int getServicePort() {
            return port;
        }

        @Override
        public String getFailoverServiceHost() {
            return failover;
        }

        @Override
        public String getProperty(PropertyName prop) {
            return props.get(prop);
        }
    }

    static Config init(Config config) throws Exception {
        // This installs the config as the client's process-wide default under the application name
        // test-app; later calls replace it.
        RennoTiaConfigManager.setDefaultConfigAndInit("test-app", config);
        return config;
    }

    static BaseConfiguration conf(String keyspace, long timeout) {
        BaseConfiguration conf = new BaseConfiguration();
        conf.setProperty("KEYSPACE", keyspace);
        conf.setProperty(Options.TIMEOUT_IN_MILLIS, timeout);
        return conf;
    }

    static GraphTraversalSource g(String keyspace, long timeout) {
        // Every call makes a new remote connection that reads its keyspace and timeout from the
        // configuration built by conf.
        return traversal().withRemote(new DriverRemoteConnection(conf(keyspace, timeout)));
    }

    /**
     * Runs the action and returns what it wrote to System.err, where the test logger writes.
     */
    static String captureErr(ThrowingRunnable action) throws Exception {
        PrintStream old = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes every println land in the buffer. The old stream is restored in finally,
        // even when the action throws.
        System.setErr(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setErr(old);
        }
        // The bytes are decoded with the platform's default charset.
        return out.toString();
    }

    /**
     * Waits up to ten seconds for the condition, then asserts it.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds from now, and the condition is polled every 50 ms until it
        // holds or time runs out.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // The condition is checked once more, so a timeout fails as an assertion rather than
        // returning quietly.
        assertTrue(condition.call());
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * This builds a gRPC error with the given code and the description "scripted". With a kind,
     * three trailers are added; for example, kind "X" with retryAllowed true gives rennotia-status
     * X, rennotia-description "X from script" and rennotia-retry-allowed "true". With a null kind,
     * no rennotia trailers are added.
     */
    static StatusRuntimeException failure(Status.Code code, String kind, boolean retryAllowed) {
        Metadata trailers = new Metadata();
        if (kind != null) {
            trailers.put(Metadata.Key.of("rennotia-status", Metadata.ASCII_STRING_MARSHALLER), kind);
            trailers.put(Metadata.Key.of("rennotia-description", Metadata.ASCII_STRING_MARSHALLER), kind + " from script");
            trailers.put(Metadata.Key.of("rennotia-retry-allowed", Metadata.ASCII_STRING_MARSHALLER), String.valueOf(retryAllowed));
        }
        return Status.fromCode(code).withDescription("scripted").asRuntimeException(trailers);
    }

    /**
     * A gRPC graph service whose Traverse waits delayMillis, then fails with the next queued failure or
     * answers NO_CONTENT; it records each Traverse call's request, headers and remaining deadline.
     */
    static final class ScriptedService extends RennoTiaServiceGrpc.RennoTiaServiceImplBase {
        /**
         * Failures are used first in, first out, one per Traverse call; when the queue is empty,
         * calls succeed.
         */
        final Queue<StatusRuntimeException> failures = new ConcurrentLinkedQueue<>();
        final List<Metadata> headers = new CopyOnWriteArrayList<>();
        final List<GraphRequestP> requests = new CopyOnWriteArrayList<>();
        final List<Long> remainingMillis = new CopyOnWriteArrayList<>();
        /**
         * The test thread sets this and gRPC handler threads read it, so it is volatile.
         */
        volatile long delayMillis;
        final Server server;
        private final GraphSONMessageSerializerV3 serializer = new GraphSONMessageSerializerV3();

        ScriptedService() throws Exception {
            // The interceptor stores the metadata of each Traverse call before the handler runs,
            // and the server listens on a loopback port the OS chooses.
            server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                    .addService(ServerInterceptors.intercept(this, new io.grpc.ServerInterceptor() {
                        @Override
                        public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, R> call,
                                Metadata metadata, io.grpc.ServerCallHandler<Q, R> next) {
                            if ("Traverse".equals(call.getMethodDescriptor().getBareMethodName())) headers.add(metadata);
                            return next.startCall(call, metadata);
                        }
                    })).build().start();
        }

        int port() {
            return server.getPort();
        }

        @Override
        public void healthCheck(HealthCheckRequestP request, StreamObserver<HealthCheckResponseP> observer) {
            observer.onNext(HealthCheckResponseP.newBuilder().setServerStatus(HealthCheckResponseP.ServerStatus.ONLINE).build());
            observer.onCompleted();
        }

        @Override
        public void traverse(GraphRequestP request, StreamObserver<GraphResponseP> observer) {
            // With no client deadline, -1 is recorded.
            Deadline deadline = Context.current().getDeadline();
            remainingMillis.add(deadline == null ? -1 : deadline.timeRemaining(TimeUnit.MILLISECONDS));
            requests.add(request);
            try {
                // The delay comes before a failure is taken, so it applies to failing calls too.
                Thread.sleep(delayMillis);
                StatusRuntimeException failure = failures.poll();
                if (failure != null) {
                    observer.onError(failure);
                    return;
                }
                ByteBuf in = Unpooled.wrappedBuffer(request.getRequestMessage().getValue().toByteArray());
                // The first byte is read as a length and that many bytes are skipped; this drops
                // the mime-type header that TinkerPop's binary request form puts before the
                // GraphSON payload.
                in.skipBytes(in.readByte());
                RequestMessage message = serializer.deserializeRequest(in.slice());
                ByteBuf out = serializer.serializeResponseAsBinary(
                        ResponseMessage.build(message).code(ResponseStatusCode.NO_CONTENT).create(), UnpooledByteBufAllocator.DEFAULT);
                observer.onNext(GraphResponseP.newBuilder().setResponseMessage(Any.newBuilder().setValue(ByteString.copyFrom(out.nioBuffer()))).build());
                // ByteString.copyFrom copies the bytes, so the buffer can be released straight
                // after.
                out.release();
                observer.onCompleted();
            } catch (Exception e) {
                // An interrupted sleep or a request that will not deserialize becomes an INTERNAL
                // error for the client.
                observer.onError(Status.INTERNAL.withDescription(e.toString()).asRuntimeException());
            }
        }
    }
}
