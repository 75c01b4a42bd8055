/*
 * Sends batches through AsyncGraphQueryInvocation.executeQueries to a scripted server that records
 * each request and fails whenever the test has queued a failure. The count of recorded requests
 * shows how many attempts each traversal took.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.failure;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.g;

import io.grpc.Status;

import java.util.List;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.rennotia.client.async.AsyncGraphQueryInvocation;

/** Batches of traversals, each retried when it fails; an empty list when one keeps failing. */
class AsyncBatchTest {

    private static TestSupport.ScriptedService scripted;
    private static StandInGraphService service;

    @BeforeAll
    static void start() throws Exception {
        scripted = new TestSupport.ScriptedService();
        int port = TestSupport.freePort();
        // The test service's handshake lists the scripted server as its host, so traversals reach
        // that server.
        service = TestSupport.startService(port, "standin.hosts=localhost:" + scripted.port());
        TestSupport.init(new TestSupport.Config("localhost", port, null));
    }

    @AfterAll
    static void stop() {
        service.stop();
        scripted.server.shutdownNow();
    }

    private static GraphTraversal<Vertex, Vertex> traversal() {
        return g("batch", 2000).V();
    }

    @Test
    void aFailingTraversalIsRetriedAndTheBatchAnswersInOrder() {
        List<List<Vertex>> results = AsyncGraphQueryInvocation.executeQueries(List.of(traversal(), traversal()));
        assertEquals(List.of(List.of(), List.of()), results);

        int before = scripted.requests.size();
        // With one queued failure, the first attempt fails and the retry succeeds. That makes two
        // requests and a list holding one empty result.
        scripted.failures.add(failure(Status.Code.INTERNAL, "SERVICE", false));
        assertEquals(List.of(List.of()), AsyncGraphQueryInvocation.executeQueries(List.of(traversal())));
        assertEquals(before + 2, scripted.requests.size());
    }

    @Test
    void aTraversalThatKeepsFailingGivesAnEmptyList() {
        int before = scripted.requests.size();
        // With four queued failures, every attempt fails and four requests are made. The failed
        // traversal leaves nothing in the outer list, so the list is empty rather than holding an
        // empty result.
        for (int i = 0; i < 4; i++) {
            scripted.failures.add(failure(Status.Code.INTERNAL, "SERVICE", false));
        }
        assertEquals(List.of(), AsyncGraphQueryInvocation.executeQueries(List.of(traversal())));
        assertEquals(before + 4, scripted.requests.size());
    }
}
