/*
 * Reads the keyspace, a timeout and the names from the arguments. The default config must be
 * installed before the remote traversal source is built. The program then writes the names as a
 * chain of next edges, reads the chain back from its first vertex, and exits.
 */
package org.rennotia.client.example;

import static org.apache.tinkerpop.gremlin.process.traversal.AnonymousTraversalSource.traversal;

import com.ebay.kernel.component.Registration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.__;
import org.rennotia.client.config.FountConfig;
import org.rennotia.client.config.RennoTiaConfigManager;
import org.rennotia.client.gremlin.driver.remote.DriverRemoteConnection;
import org.rennotia.client.gremlin.driver.remote.Options;

/**
 * Starts the client from the Fount datasource CORE_rennotia_example, adds a vertex for each name with an
 * edge from each to the next, reads them back, and prints the client's status page.
 */
public class RennoTiaClientExample {

    public static void main(String[] args) throws Exception {
        // With fewer than three arguments there is no name to add, so only the usage line is
        // printed and no client is started.
        if (args.length < 3) {
            System.out.println("usage: RennoTiaClientExample <keyspace> <timeout-millis> <name> [<name> ...]");
            return;
        }
        RennoTiaConfigManager.setDefaultConfigAndInit("rennotia-example", new FountConfig("CORE_rennotia_example"));

        BaseConfiguration conf = new BaseConfiguration();
        conf.setProperty("KEYSPACE", args[0]);
        // A non-numeric timeout makes Long.parseLong throw before any request is sent.
        conf.setProperty(Options.TIMEOUT_IN_MILLIS, Long.parseLong(args[1]));
        GraphTraversalSource g = traversal().withRemote(new DriverRemoteConnection(conf));

        List<String> names = Arrays.asList(args).subList(2, args.length);
        Object first = null;
        Object previous = null;
        for (String name : names) {
            Object id = g.addV("person").property("name", name).next().id();
            if (previous != null) {
                g.V(previous).addE("next").to(__.V(id)).iterate();
            }
            // first keeps the first id, which is where the chain read below starts.
            first = first == null ? id : first;
            previous = id;
        }
        System.out.println("Vertices in " + args[0] + ": " + g.V().count().next());
        // Because emit comes before repeat, the first vertex's name is in the list too. For names
        // a b c added as new vertices, this line shows [a, b, c].
        System.out.println("Names along the edges: " + g.V(first).emit().repeat(__.out("next")).values("name").toList());

        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 100 ms, for up to five seconds, until the client's component is registered.
        // The page is rendered after the deadline either way.
        while (!Registration.getComponentNameIterable().contains("RennotiaClient") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        System.out.println(Registration.render("nugraphclient", Collections.emptyMap()));

        RennoTiaConfigManager.shutdownService();
        // System.exit ends the JVM even if threads the client started are still running.
        System.exit(0);
    }
}
