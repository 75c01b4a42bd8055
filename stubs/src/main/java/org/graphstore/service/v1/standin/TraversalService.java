// Stand-in for the graph service's gRPC side (RennoTiaService): HealthCheck answers ONLINE; Traverse reads
// the RequestMessage with the serializer its mime type names (GraphSON v3 or GraphBinary v1, with the
// JanusGraph IO registry), runs its bytecode against the TinkerGraph kept for the request's keyspace, and
// streams the traversers back in batches (PARTIAL_CONTENT, then SUCCESS, or NO_CONTENT). A failure ends
// the call with the rennotia-* trailers that the client reads.
package org.graphstore.service.v1.standin;

import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.tinkerpop.gremlin.jsr223.JavaTranslator;
import org.apache.tinkerpop.gremlin.process.remote.traversal.DefaultRemoteTraverser;
import org.apache.tinkerpop.gremlin.process.traversal.Bytecode;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.Traverser;
import org.apache.tinkerpop.gremlin.structure.util.reference.ReferenceFactory;
import org.apache.tinkerpop.gremlin.tinkergraph.structure.TinkerGraph;
import org.apache.tinkerpop.gremlin.util.MessageSerializer;
import org.apache.tinkerpop.gremlin.util.Tokens;
import org.apache.tinkerpop.gremlin.util.message.RequestMessage;
import org.apache.tinkerpop.gremlin.util.message.ResponseMessage;
import org.apache.tinkerpop.gremlin.util.message.ResponseStatusCode;
import org.apache.tinkerpop.gremlin.util.ser.GraphBinaryMessageSerializerV1;
import org.apache.tinkerpop.gremlin.util.ser.GraphSONMessageSerializerV3;
import org.graphstore.service.v1.graphservice.GraphRequestP;
import org.graphstore.service.v1.graphservice.GraphResponseP;
import org.graphstore.service.v1.graphservice.HealthCheckRequestP;
import org.graphstore.service.v1.graphservice.HealthCheckResponseP;
import org.graphstore.service.v1.graphservice.RennoTiaServiceGrpc;
import org.janusgraph.graphdb.tinkerpop.JanusGraphIoRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each keyspace gets its own in-memory TinkerGraph, created empty on first use and kept in a
 * concurrent map for the service's lifetime. Traversals on the same keyspace run one at a time
 * under that graph's monitor, and each stops early once the client cancels. Results are detached
 * to references and sent in batches of at least one element. A failure before a serializer is
 * chosen becomes INVALID_ARGUMENT with code 498, and any later failure becomes INTERNAL with code
 * 597. The interceptor counts Traverse calls as they start, and when flushEvery is positive it
 * adds the flush header to the response headers of every flushEvery-th call.
 */
final class TraversalService extends RennoTiaServiceGrpc.RennoTiaServiceImplBase {
    private static final Logger log = LoggerFactory.getLogger(TraversalService.class);
    private static final List<String> LOGGED_HEADERS = List.of("Request_Id", "Environment", "DataCenter", "Pool",
            "ClientVersion", "ReadOnly", "ReadMode", "MaxTraversalTimeoutMs");
    private static final List<String> AUTH_HEADERS = List.of("Authorization", "Tf_Token", "X_Auth_Token");
    private static final Metadata.Key<String> FLUSH = key("rennotia-flush-connection");

    private final List<MessageSerializer<?>> serializers = List.of(configure(new GraphSONMessageSerializerV3()),
            configure(new GraphBinaryMessageSerializerV1()));
    private final Map<String, TinkerGraph> graphs = new ConcurrentHashMap<>();
    private final AtomicLong traverseResponses = new AtomicLong();
    private final int batchSize;
    private final int flushEvery;

    TraversalService(int batchSize, int flushEvery) {
        this.batchSize = Math.max(batchSize, 1);
        this.flushEvery = flushEvery;
    }

    @Override
    public void healthCheck(HealthCheckRequestP request, StreamObserver<HealthCheckResponseP> observer) {
        observer.onNext(HealthCheckResponseP.newBuilder().setServerStatus(HealthCheckResponseP.ServerStatus.ONLINE).build());
        observer.onCompleted();
    }

    @Override
    public void traverse(GraphRequestP request, StreamObserver<GraphResponseP> observer) {
        ServerCallStreamObserver<GraphResponseP> call = (ServerCallStreamObserver<GraphResponseP>) observer;
        ByteBuf bytes = Unpooled.wrappedBuffer(request.getRequestMessage().getValue().asReadOnlyByteBuffer());
        MessageSerializer<?> serializer = null;
        try {
            String mimeType = bytes.readCharSequence(bytes.readByte(), StandardCharsets.UTF_8).toString();
            serializer = serializers.stream().filter(s -> Arrays.asList(s.mimeTypesSupported()).contains(mimeType))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("No serializer for " + mimeType));
            RequestMessage message = serializer.deserializeRequest(bytes.slice());
            TinkerGraph graph = graphs.computeIfAbsent(request.getKeyspace(), k -> TinkerGraph.open());
            List<Object> batch = new ArrayList<>();
            boolean sentAny = false;
            synchronized (graph) {
                Traversal.Admin<?, ?> traversal = JavaTranslator.of(graph.traversal())
                        .translate((Bytecode) message.getArgs().get(Tokens.ARGS_GREMLIN));
                traversal.applyStrategies();
                while (traversal.hasNext() && !call.isCancelled()) {
                    Traverser.Admin<?> traverser = traversal.nextTraverser();
                    batch.add(new DefaultRemoteTraverser<>(ReferenceFactory.detach(traverser.get()), traverser.bulk()));
                    if (batch.size() == batchSize && traversal.hasNext()) {
                        send(call, serializer, message, ResponseStatusCode.PARTIAL_CONTENT, batch);
                        batch = new ArrayList<>();
                        sentAny = true;
                    }
                }
            }
            if (call.isCancelled()) {
                log.info("Traverse {} cancelled by the client", message.getRequestId());
                return;
            }
            send(call, serializer, message, batch.isEmpty() && !sentAny ? ResponseStatusCode.NO_CONTENT : ResponseStatusCode.SUCCESS, batch);
            call.onCompleted();
        } catch (Exception e) {
            log.warn("Traverse on keyspace {} failed: {}", request.getKeyspace(), e.toString());
            boolean badRequest = serializer == null;
            Metadata trailers = new Metadata();
            trailers.put(key("rennotia-status"), badRequest ? "BAD_REQUEST" : "TRAVERSAL_ERROR");
            trailers.put(key("rennotia-status-code"), badRequest ? "498" : "597");
            trailers.put(key("rennotia-description"), String.valueOf(e.getMessage()));
            trailers.put(Metadata.Key.of("rennotia-cause-bin", Metadata.BINARY_BYTE_MARSHALLER),
                    e.getClass().getName().getBytes(StandardCharsets.UTF_8));
            trailers.put(key("rennotia-retry-allowed"), "false");
            trailers.put(FLUSH, "false");
            call.onError((badRequest ? Status.INVALID_ARGUMENT : Status.INTERNAL).withDescription(e.getMessage()).asRuntimeException(trailers));
        }
    }

    private static void send(StreamObserver<GraphResponseP> call, MessageSerializer<?> serializer, RequestMessage request,
            ResponseStatusCode code, List<Object> batch) throws Exception {
        ResponseMessage.Builder response = ResponseMessage.build(request).code(code);
        if (code != ResponseStatusCode.NO_CONTENT) response.result(batch);
        ByteBuf buffer = serializer.serializeResponseAsBinary(response.create(), UnpooledByteBufAllocator.DEFAULT);
        try {
            call.onNext(GraphResponseP.newBuilder().setResponseMessage(Any.newBuilder().setValue(ByteString.copyFrom(buffer.nioBuffer()))).build());
        } finally {
            buffer.release();
        }
    }

    /**
     * Logs each call's request headers, and with flushEvery N > 0 marks every Nth Traverse response with
     * rennotia-flush-connection: true.
     */
    ServerInterceptor interceptors() {
        return new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers, ServerCallHandler<Q, R> next) {
                String method = call.getMethodDescriptor().getBareMethodName();
                if ("Traverse".equals(method)) {
                    Map<String, String> seen = new HashMap<>();
                    LOGGED_HEADERS.forEach(h -> seen.put(h, headers.get(key(h))));
                    List<String> auth = new ArrayList<>();
                    AUTH_HEADERS.stream().filter(h -> headers.containsKey(key(h))).forEach(auth::add);
                    log.info("Traverse headers {} auth headers {}", seen, auth);
                    boolean flush = flushEvery > 0 && traverseResponses.incrementAndGet() % flushEvery == 0;
                    return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<Q, R>(call) {
                        @Override
                        public void sendHeaders(Metadata responseHeaders) {
                            if (flush) responseHeaders.put(FLUSH, "true");
                            super.sendHeaders(responseHeaders);
                        }
                    }, headers);
                }
                return next.startCall(call, headers);
            }
        };
    }

    private static Metadata.Key<String> key(String name) {
        return Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER);
    }

    private static <S extends MessageSerializer<?>> S configure(S serializer) {
        Map<String, Object> config = new HashMap<>();
        config.put("ioRegistries", Collections.singletonList(JanusGraphIoRegistry.class.getName()));
        serializer.configure(config, Collections.emptyMap());
        return serializer;
    }
}
