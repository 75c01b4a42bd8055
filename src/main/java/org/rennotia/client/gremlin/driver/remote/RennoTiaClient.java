/*
 * Sends Gremlin traversals for one keyspace to a remote graph service over gRPC and returns their
 * streamed results as futures. The bytecode submitAsync wraps a traversal in a TinkerPop
 * RequestMessage. The retry-aware and handle-based overloads first fetch a connection stub from
 * the service factory into the shared stub field. makeAsyncCall then serializes the message,
 * attaches auth and routing headers, takes a per-keyspace permit, sets a deadline and starts a
 * server-streaming Traverse call whose GraphStreamObserver completes the future.
 * forwardRequestAsyncCall reuses the same connection and deadline logic for a prebuilt request and
 * a caller-supplied observer.
 */
package org.rennotia.client.gremlin.driver.remote;

import com.ebay.kernel.calwrapper.CalEvent;
import com.ebay.kernel.calwrapper.CalEventFactory;
import com.ebay.kernel.context.AppBuildConfig;
import com.google.protobuf.Any;
import com.google.protobuf.ByteString;

import io.grpc.CallOptions;
import io.grpc.ClientCall;
import io.grpc.Deadline;
import io.grpc.Metadata;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.UnpooledByteBufAllocator;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.Configuration;
import org.apache.tinkerpop.gremlin.process.remote.RemoteConnectionException;
import org.apache.tinkerpop.gremlin.process.traversal.Bytecode;
import org.apache.tinkerpop.gremlin.util.MessageSerializer;
import org.apache.tinkerpop.gremlin.util.Tokens;
import org.apache.tinkerpop.gremlin.util.message.RequestMessage;
import org.apache.tinkerpop.gremlin.util.ser.GraphBinaryMessageSerializerV1;
import org.apache.tinkerpop.gremlin.util.ser.GraphSONMessageSerializerV3;
import org.apache.tinkerpop.gremlin.util.ser.SerializationException;
import org.graphstore.service.v1.graphservice.GraphRequestP;
import org.graphstore.service.v1.graphservice.GraphResponseP;
import org.graphstore.service.v1.graphservice.RennoTiaServiceGrpc;
import org.graphstore.service.v1.graphservice.RennoTiaServiceGrpc.RennoTiaServiceStub;
import org.janusgraph.graphdb.tinkerpop.JanusGraphIoRegistry;
import org.rennotia.client.config.AuthTokenFactory;
import org.rennotia.client.config.RennoTiaConfig;
import org.rennotia.client.config.RennoTiaConfigManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the keyspace, timeouts and configuration given at construction; the connection stub is
 * replaced on every submit or forward, so headers and getHost reflect the connection fetched last.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
class RennoTiaClient {
    private static final Logger log = LoggerFactory.getLogger(RennoTiaClient.class);

    // Read from the KEYSPACE setting; it is checked against the marked-down list, passed as a
    // request argument, set on the proto request, used for the concurrency permit and recorded in
    // the connection pool before each call.
    private final String keyspace ;

    /**
     * The Stub that will be used to make requests to the gremlin server.
     */
    private GrpcConnectionPool.Stub stub;

    // Fetched once at class load; when it is null the ClientVersion header is left out.
    private static final String CLIENT_VERSION = RennoTiaClientCompStatus.getClientVersion();

    // Sent as the Environment header on every request built by setMetaDataHeaders.
    private static final String ENVIRONMENT;
    static {
        // Production takes priority over pre-production; a build that is neither stays NonProd.
        String strEnv = "NonProd";
        if (AppBuildConfig.getInstance().isProduction())
            strEnv = "Production";
        else
        if (AppBuildConfig.getInstance().isPreProd())
            strEnv = "Pre-Production";
        ENVIRONMENT = strEnv;
    }

    // Both serializers are built once at class load and shared by all clients;
    // getMessageSerializer picks one by the enum value the config bean reports.
    private static final Map<RennoTiaClientConfigBean.Serializer, MessageSerializer> supportedSerializers = new ConcurrentHashMap<>();

    static {
        MessageSerializer serializer;
        Map<String,Object> config;

        serializer = new GraphSONMessageSerializerV3();
        config = new HashMap<>();
        // Registering the JanusGraph IO registry lets the serializer write JanusGraph-specific
        // types found in the bytecode; the binary serializer below gets the same setting.
        config.put("ioRegistries", Collections.singletonList(JanusGraphIoRegistry.class.getName()));
        serializer.configure(config, Collections.emptyMap());
        supportedSerializers.put(RennoTiaClientConfigBean.Serializer.GraphSONMessageSerializerV3, serializer);

        serializer = new GraphBinaryMessageSerializerV1();
        config = new HashMap<>();
        config.put("ioRegistries", Collections.singletonList(JanusGraphIoRegistry.class.getName()));
        serializer.configure(config, Collections.emptyMap());
        supportedSerializers.put(RennoTiaClientConfigBean.Serializer.GraphBinaryMessageSerializerV1, serializer);
    }

    // Header keys sent with traversal calls; the ASCII marshaller means their values are carried
    // as plain ASCII strings.
    private static final Metadata.Key<String> AUTHORIZATION_HEADER = Metadata.Key.of("Authorization", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> X_AUTH_HEADER = Metadata.Key.of("X_Auth_Token", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> TRUST_FABRIC_TOKEN = Metadata.Key.of("Tf_Token", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> REQUEST_HEADER = Metadata.Key.of("Request_Id", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> CLIENT_VERSION_HEADER = Metadata.Key.of("ClientVersion", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> DATA_CENTER_HEADER = Metadata.Key.of("DataCenter", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> ENVIRONMENT_HEADER = Metadata.Key.of("Environment", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> POOL_NAME_HEADER = Metadata.Key.of("Pool", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> READ_ONLY_HEADER = Metadata.Key.of("ReadOnly", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> READ_MODE_HEADER = Metadata.Key.of("ReadMode", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> MAX_TRAVERSAL_TIMEOUT_MS_HEADER = Metadata.Key.of("MaxTraversalTimeoutMs", Metadata.ASCII_STRING_MARSHALLER);

    // Timeout in milliseconds used for the call deadline; 0 means ask the service for its
    // per-class default.
    private long timeout;
    // Starts equal to timeout; the setter below changes only this copy and never timeout itself.
    private long m_lOriginalTimeout;


    private transient Configuration conf;

    long getOriginalTimeout() { return m_lOriginalTimeout; }

    void setOriginalTimeout(final long lOriginalTimeout) { this.m_lOriginalTimeout = lOriginalTimeout; }

    // Both timeout fields start from the TIMEOUT_IN_MILLIS setting, so getOriginalTimeout returns
    // the configured value until setOriginalTimeout is called.
    RennoTiaClient(final Configuration configuration) {
        m_lOriginalTimeout = timeout = configuration.getLong(Options.TIMEOUT_IN_MILLIS);
        keyspace = configuration.getString("KEYSPACE");
        this.conf = configuration;
    }

    /**
     * Creates the observer that collects the streamed responses of a request.
     */
    private GraphStreamObserver getGraphStreamObserver(RequestMessage request, int retryCount) {
        // A new observer per attempt carries the retry count and conf, and supplies both the
        // request id used in headers and the future handed to the caller.
        return new GraphStreamObserver(this, keyspace, request, this.conf, retryCount);
    }

    /**
     * Asynchronously send a request to the server.
     */
    CompletableFuture<ResultSet> submitAsync(final Bytecode bytecode) throws RemoteConnectionException {
        // Checked before any request is built, so a marked-down keyspace fails fast without
        // fetching a connection.
        if (RennoTiaClientConfigBean.getInstance().isMarkedDown(keyspace)) {
            // A client should not try to call RennoTia endpoints.
            throw new RemoteConnectionException("RennoTia Service is Marked Down for Keyspace " + keyspace);
        }

        // The alias map binds the traversal source name g to g on the server.
        final Map<String,String> aliases = new HashMap<>();
        aliases.put("g", "g");
        RequestMessage.Builder builder = RequestMessage.build(Tokens.OPS_BYTECODE).processor("traversal").addArg(Tokens.ARGS_GREMLIN, bytecode)
                .addArg("keyspace",keyspace).addArg(Tokens.ARGS_ALIASES, aliases);
        RequestMessage request = builder.create();

        // First attempt, so the retry count starts at 0.
        return submitAsync(request, 0);
    }

    /**
     * Helper method for constructing the Grpc  Request
     *
     * @param requestMessage
     * @return
     * @throws SerializationException
     */
    private GraphRequestP getGraphRequestP(final RequestMessage requestMessage) throws SerializationException {
        // Serializes into a fresh unpooled buffer; the bytes are then copied into an immutable
        // ByteString so the buffer can be freed right away.
        final MessageSerializer serializer = getMessageSerializer();
        final ByteBufAllocator allocator = UnpooledByteBufAllocator.DEFAULT;
        final ByteBuf bb = serializer.serializeRequestAsBinary(requestMessage, allocator);
        ByteString message;
        try {
            message = ByteString.copyFrom(bb.nioBuffer());
        } finally {
            // Released in finally so the buffer is freed even when the copy throws.
            bb.release();
        }
        // A REGION in this client's configuration wins over the bean's region; with REGION absent
        // the bean's value is sent.
        final String region = conf.getString(Options.REGION) == null ? RennoTiaClientConfigBean.getInstance().getRegion() : conf.getString(Options.REGION);

        // The serialized message travels as the value of a protobuf Any, with only its value set,
        // and keyspace and region go alongside it as plain fields.
        return GraphRequestP.newBuilder()
                .setRequestMessage(Any.newBuilder().setValue(message))
                .setKeyspace(keyspace)
                .setRegion(region)
                .build();
    }

    // Looks the serializer up on each call, so a change in the bean's chosen serializer applies to
    // the next request; an enum value other than the two registered above yields null.
    protected MessageSerializer getMessageSerializer() {
        return supportedSerializers.get(RennoTiaClientConfigBean.getInstance().getMessageSerializer());
    }

    /**
     * This method simply gets the Connection for this client.
     */
    private void getConnectionStub() throws RennoTiaClientException {
        // Overwrites the shared stub field; makeAsyncCall, setMetaDataHeaders and getHost all read
        // whichever stub was fetched last.
        final RennoTiaService serviceImpl = RennoTiaServiceFactory.getServiceInstance();
        this.stub = serviceImpl.getConnectionStub();
    }

    /**
     * This method simply gets the Connection from the handle
     */
    private void getConnectionStub(String handle) throws RennoTiaClientException {
        final RennoTiaService serviceImpl = RennoTiaServiceFactory.getServiceInstance();
        // Same as above, but asks the service for the connection identified by handle.
        this.stub = serviceImpl.getConnectionStub(handle);
    }

    // Builds a fresh header set per request and returns a stub that attaches it to its calls; it
    // reads the stub field, so a connection must already have been fetched.
    private RennoTiaServiceStub setMetaDataHeaders(final String requestId) {
        final Metadata metadata = new Metadata();

        RennoTiaConfig config = RennoTiaConfigManager.getClientConfig();
        if (config != null) {
            AuthTokenFactory factory = config.getAuthTokenFactory();
            if (factory != null) {
                String authToken = factory.getAuthToken();
                if (authToken != null) {
                    // The auth type picks the header: IAF uses Authorization, TF uses Tf_Token,
                    // and any other type checks the token prefix. A missing config, factory or
                    // token sends no auth header at all.
                    switch (factory.getAuthType()) {
                        case IAF:
                            metadata.put(AUTHORIZATION_HEADER, authToken);
                            log.debug("IAF auth header set");
                            break;
                        case TF:
                            metadata.put(TRUST_FABRIC_TOKEN, authToken);
                            log.debug("TrustFabric auth header set");
                            break;
                        default:
                            // For example, a token beginning with PKIZ goes in X_Auth_Token, while
                            // any other token falls back to Authorization.
                            if (authToken.startsWith("PKIZ")) {
                                metadata.put(X_AUTH_HEADER, authToken);
                                log.debug("PKIZ auth header set");
                            } else {
                                metadata.put(AUTHORIZATION_HEADER, authToken);
                                log.debug("IAF auth header set");
                            }
                            break;
                    }
                }
            }
        }

        // The request id comes from the observer, tying these headers to the same id the observer
        // tracks.
        metadata.put(REQUEST_HEADER, requestId);
        metadata.put(ENVIRONMENT_HEADER, ENVIRONMENT);

        // Optional headers are added only when their static value is non-null, because gRPC
        // Metadata rejects null values.
        if (RennoTiaConfig.DATA_CENTER != null)
            metadata.put(DATA_CENTER_HEADER, RennoTiaConfig.DATA_CENTER);

        if (CLIENT_VERSION != null)
            metadata.put(CLIENT_VERSION_HEADER, CLIENT_VERSION);

        if (RennoTiaConfig.POOL_NAME != null)
            metadata.put(POOL_NAME_HEADER, RennoTiaConfig.POOL_NAME);

        // to handle the use case when READ_ONLY flag is provided in the client
        // connection properties User should have to set 'READ_ONLY' flag to be
        // set to true explicitly to consider READ calls.
        final boolean isReadOnly = conf.containsKey(Options.READ_ONLY) ? conf.getBoolean(Options.READ_ONLY) : false;
        if (isReadOnly) {
            metadata.put(READ_ONLY_HEADER, String.valueOf(isReadOnly));
        }

        // READ_MODE is passed through as the raw string from configuration.
        if (conf.containsKey(Options.READ_MODE))
          metadata.put(READ_MODE_HEADER, conf.getString(Options.READ_MODE));

        // Sends the configured timeout, not the effective one chosen later in makeAsyncCall, so a
        // configured 0 is sent as 0 even when the service default sets the deadline.
        if (conf.containsKey(Options.TIMEOUT_IN_MILLIS))
          metadata.put(MAX_TRAVERSAL_TIMEOUT_MS_HEADER, String.valueOf(conf.getLong(Options.TIMEOUT_IN_MILLIS)));

        final RennoTiaService serviceImpl = RennoTiaServiceFactory.getServiceInstance();

        // Records the request id together with the connection handle, and is completed at once
        // because it only records that pairing.
        CalEvent serviceEvent = CalEventFactory.create("RennoTiaClient", "Request_Id service header", "0", String.format("RequestId=%s&ConnectionHandle=%s",requestId,stub.getHandle()));
        serviceEvent.completed();
        log.debug("Connection affinity set to {} for Request_Id {}", stub.getHandle() , requestId);

        // Logs the connection count minus one as the retry figure; for example, 3 connections log
        // 2.
        log.debug("num of client retry set to " + (serviceImpl.getConnectionCount()-1));


        // The headers are attached to every call made through the returned stub.
        return stub.getStub().withInterceptors(MetadataUtils.newAttachHeadersInterceptor(metadata));
    }

    /**
     * This method simply makes async call to the remote gremlin server over grpc.
     */
    private CompletableFuture<ResultSet> makeAsyncCall(final RequestMessage request, int retryCount) throws RemoteConnectionException {
        // Relies on a prior getConnectionStub call from one of the submitAsync overloads.
        if (stub == null)
            throw new RemoteConnectionException("Service connection not available to service this request");

        try {
            // Serialized first, so a serialization failure happens before a permit is taken or a
            // call is started.
            final GraphRequestP grpcReq = getGraphRequestP(request);

            final RennoTiaService serviceImpl = RennoTiaServiceFactory.getServiceInstance();
            final GraphStreamObserver graphStreamObserver = getGraphStreamObserver(request,retryCount);

            // Headers use the observer's request id, so the observer must be created before this
            // step.
            final RennoTiaServiceStub svcWithHeaders = setMetaDataHeaders(graphStreamObserver.getRequestId());

            CallOptions options = svcWithHeaders.getCallOptions();

            // We need to now acquire a token from the congestion permits
            // If we donot get the permit for this keyspace we will throw an error
            if (!UsePermit.acquire(keyspace)) {
                // On refusal, the observer's transaction is ended with the same error before it is
                // thrown.
                final RennoTiaClientException refusal = new RennoTiaClientException(RennoTiaError.ErrorKind.TOO_MANY_CONCURRENT_REQUESTS,
                                                    "Too many concurrent requests for keyspace '" + keyspace + "'", null);
                CALHelper.endTransaction(graphStreamObserver.getCalRequestId(), refusal);
                throw refusal;
            }

            // To force override a timeout we can set the timeout in the client connection properties
            long lTimeout = timeout;

            // If user did NOT overide the timeout in client connection properties
            if (lTimeout == 0)
                lTimeout = serviceImpl.getTimeoutForRequest(getClass());

            // Example: a timeout of 0 and a service default of 5000 give a deadline 5000 ms from
            // now; a result of 0 or less leaves the call without a deadline.
            if (lTimeout > 0) {
                options = options.withDeadline(Deadline.after(lTimeout, TimeUnit.MILLISECONDS));
                log.debug("Timeout for request set to " + lTimeout);
            }

            // Given the call options such as Deadline and CallCredentials, create a new call Create an "event" in CAL to capture those CallOptions
            CALHelper.createGrpcOptionsCalEvent(options, RennoTiaServiceGrpc.getTraverseMethod());

            // Built on the channel of the header-carrying stub so its interceptor adds the
            // metadata, using the options that carry the deadline when one was set.
            final ClientCall<GraphRequestP, GraphResponseP> protoClientCall
                = svcWithHeaders.getChannel().newCall(RennoTiaServiceGrpc.getTraverseMethod(), options);

            // Marked just before the call starts, after every step here that can throw a refusal.
            graphStreamObserver.trackCallStart();

            //Set the keyspace associated with this connection
            GrpcConnectionPool.setKeyspace(keyspace);
            // Starts the server-streaming Traverse call; responses and completion go to the
            // observer, which completes the future returned next.
            ClientCalls.asyncServerStreamingCall(protoClientCall, grpcReq, graphStreamObserver);

            return graphStreamObserver.getFuture();
        } catch (Exception ex) {
            // Serialization errors, permit refusals and gRPC setup errors all reach the caller as
            // a RemoteConnectionException wrapping the cause.
            log.error("Error on _makeAsyncCall", ex);
            throw new RemoteConnectionException(ex);
        }
    }

    // Forwards an already built request, optionally with the given headers
    void forwardRequestAsyncCall(Metadata metadata,GraphRequestP graphRequest, StreamObserver<GraphResponseP> responseObserver) throws RemoteConnectionException {
        // Fetches a connection from the service factory, replacing the shared stub.
        try {
            getConnectionStub();
        } catch (RennoTiaClientException ne) {
            log.error("Error on getConnectionStub", ne);
            throw new RemoteConnectionException(ne);
        }

        if (stub == null)
            throw new RemoteConnectionException("Service connection not available to service this request");

        try {

            final RennoTiaService serviceImpl = RennoTiaServiceFactory.getServiceInstance();

            // we got to make the headers part of this
            RennoTiaServiceStub svcWithHeaders = stub.getStub();

            // With null metadata the plain stub is used, so no headers from setMetaDataHeaders are
            // added on this path; no permit is taken and no observer tracking is done either.
            if (metadata != null) { // Then just use the passed in metadata
                svcWithHeaders = stub.getStub()
                        .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(metadata));
            }

            CallOptions options = svcWithHeaders.getCallOptions();

            // To force override a timeout we can set the timeout in the client connection properties
            long lTimeout = timeout;

            // If user did NOT overide the timeout in client connection properties
            if (lTimeout == 0)
                lTimeout = serviceImpl.getTimeoutForRequest(getClass());

            // Same deadline rule as makeAsyncCall: the configured timeout first, the service
            // default when it is 0, and no deadline when the result is not positive.
            if (lTimeout > 0) {
                options = options.withDeadline(Deadline.after(lTimeout, TimeUnit.MILLISECONDS));
                log.debug("Timeout for request set to " + lTimeout);
            }

            // Given the call options such as Deadline and CallCredentials, create a new call Create an "event" in CAL to capture those CallOptions
            CALHelper.createGrpcOptionsCalEvent(options, RennoTiaServiceGrpc.getTraverseMethod());

            final ClientCall<GraphRequestP, GraphResponseP> protoClientCall = svcWithHeaders.getChannel().newCall(RennoTiaServiceGrpc.getTraverseMethod(), options);

            //Set the keyspace associated with this connection
            GrpcConnectionPool.setKeyspace(keyspace);

            // The caller's observer receives the responses directly; nothing is returned, so
            // completion is only visible through that observer.
            ClientCalls.asyncServerStreamingCall(protoClientCall, graphRequest, responseObserver);

            return;

        } catch (Exception ex) {
            log.error("Error on _makeAsyncCall", ex);
            throw new RemoteConnectionException(ex);
        }
    }

    /**
     * Gets the handle of the current connection.
     */
    String getHost() {
        // Handle of the connection fetched last; the stub must have been set by a submit or
        // forward first.
        return this.stub.getHandle();
    }


    /**
     * Asynchronously send a request to the server.
     */

    CompletableFuture<ResultSet> submitAsync(final RequestMessage request, int retryCount) throws RemoteConnectionException {
        // The guard skips boxing the retry count when tracing is off.
        if (log.isTraceEnabled())
            log.trace("RennoTiaClient invokes submitAsync operation with retry-count: {}", retryCount);

        try {
            // Every attempt, retries included, fetches a connection from the service, so a retry
            // can land on a different connection.
            getConnectionStub();
        } catch (RennoTiaClientException ne) {
            log.error("Error on getConnectionStub", ne);
            throw new RemoteConnectionException(ne);
        }
        return makeAsyncCall(request, retryCount);
    }

    /**
     * Asynchronously send a request to server using the given host
     */

    CompletableFuture<ResultSet> submitAsync(final RequestMessage request, String host) throws RemoteConnectionException {
        if (log.isTraceEnabled())
            log.trace("RennoTiaClient invokes submitAsync operation with host: {}", host);

        try {
            // Pins this attempt to the connection named by host, a handle of the kind getHost
            // returns; the retry count passed on is 0.
            getConnectionStub(host);
        } catch (RennoTiaClientException ne) {
            log.error("Error on getConnectionStub with host {}", host, ne);
            throw new RemoteConnectionException(ne);
        }
        return makeAsyncCall(request, 0);
    }


}
