/*
 * Adapts TinkerPop's RemoteConnection to a RennoTiaClient built from the given configuration.
 * Bytecode goes through the client, and each result set is wrapped in a DriverRemoteTraversal that
 * carries the client and the configuration. Request messages and gRPC graph requests are handed
 * straight to the client. The gRPC channel comes from the service factory's connection pool stub,
 * not from this connection's client.
 */
package org.rennotia.client.gremlin.driver.remote;

import io.grpc.Channel;
import io.grpc.Metadata;
import io.grpc.stub.StreamObserver;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.configuration2.Configuration;
import org.apache.tinkerpop.gremlin.process.remote.RemoteConnection;
import org.apache.tinkerpop.gremlin.process.remote.RemoteConnectionException;
import org.apache.tinkerpop.gremlin.process.remote.traversal.RemoteTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.Bytecode;
import org.apache.tinkerpop.gremlin.util.message.RequestMessage;
import org.graphstore.service.v1.graphservice.GraphRequestP;
import org.graphstore.service.v1.graphservice.GraphResponseP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes gremlin request message through rennotia remote connection
 * Implements {@link org.apache.tinkerpop.gremlin.process.remote.RemoteConnection}
 */
public class DriverRemoteConnection implements RemoteConnection {
    private static final Logger log = LoggerFactory.getLogger(DriverRemoteConnection.class);

    /**
     * Kept so that every traversal built here receives the configuration; transient excludes it
     * from Java serialization.
     */
    private transient Configuration conf;
    private final RennoTiaClient client;

    /**
     * Open a new {@code DriverRemoteConnection}.
     */
    public DriverRemoteConnection(final Configuration configuration) {
        // A timeout of 0 leaves the client's default timeout in place.
        this(configuration, 0);
    }

    public DriverRemoteConnection(final Configuration configuration, long lOriginalTimeout) {
        this.conf = configuration;
        this.client = new RennoTiaClient(configuration);
        // Only positive values override the default; zero or negative values are ignored.
        if (lOriginalTimeout > 0) {
            client.setOriginalTimeout(lOriginalTimeout);
        }
    }

    @Override
    public <E> CompletableFuture<RemoteTraversal<?, E>> submitAsync(final Bytecode bytecode) throws RemoteConnectionException {
        // A failed client future fails the returned future as well, and no traversal is built.
        return client.submitAsync(bytecode).thenApply(rs -> new DriverRemoteTraversal<>(client, rs, false, Optional.of(conf)));
    }

    public void forwardRequestAsync(final Metadata metadata, final GraphRequestP requestP, final StreamObserver<GraphResponseP> observer) throws RemoteConnectionException {
        client.forwardRequestAsyncCall(metadata, requestP, observer);
    }

    CompletableFuture<ResultSet> submitAsync(final RequestMessage message, int retryCount) throws RemoteConnectionException {
        return client.submitAsync(message, retryCount);
    }

    public Channel getGrpcChannel() throws RennoTiaClientException {
        // Obtained through the service factory, so the channel does not depend on this
        // connection's client.
        final GrpcConnectionPool.Stub stub = RennoTiaServiceFactory.getServiceInstance().getConnectionStub();
        return stub.getStub().getChannel();
    }

    @Override
    public void close() throws Exception {
    }


}
