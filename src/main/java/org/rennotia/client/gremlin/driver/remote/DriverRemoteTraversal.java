package org.rennotia.client.gremlin.driver.remote;

import java.util.Iterator;
import java.util.Optional;

import org.apache.commons.configuration2.Configuration;
import org.apache.tinkerpop.gremlin.driver.Result;
import org.apache.tinkerpop.gremlin.process.remote.traversal.AbstractRemoteTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.Traverser;
import org.apache.tinkerpop.gremlin.process.traversal.traverser.util.EmptyTraverser;

/**
 * The RemoteTraversal that DriverRemoteConnection.submitAsync returns. It walks the traversers that the
 * service streamed into the ResultSet, honouring each one's bulk. Elements come back as the service
 * detached them: this client holds no local graph to attach them to, whatever attach says.
 */
public class DriverRemoteTraversal<S, E> extends AbstractRemoteTraversal<S, E> {

    private final Iterator<Result> results;
    private Traverser.Admin<E> lastTraverser = EmptyTraverser.instance();

    DriverRemoteTraversal(final RennoTiaClient client, final ResultSet rs, final boolean attach, final Optional<Configuration> conf) {
        this.results = rs.iterator();
    }

    @Override
    public boolean hasNext() {
        return lastTraverser.bulk() > 0 || results.hasNext();
    }

    @Override
    public E next() {
        if (lastTraverser.bulk() == 0) {
            lastTraverser = nextFromResults();
        }
        final E object = lastTraverser.get();
        if (lastTraverser.bulk() == 1) {
            lastTraverser = EmptyTraverser.instance();
        } else {
            lastTraverser.setBulk(lastTraverser.bulk() - 1);
        }
        return object;
    }

    @Override
    public Traverser.Admin<E> nextTraverser() {
        if (lastTraverser.bulk() == 0) {
            return nextFromResults();
        }
        final Traverser.Admin<E> traverser = lastTraverser;
        lastTraverser = EmptyTraverser.instance();
        return traverser;
    }

    @SuppressWarnings("unchecked")
    private Traverser.Admin<E> nextFromResults() {
        return (Traverser.Admin<E>) results.next().getObject();
    }
}
