/*
 * Runs DriverRemoteConnection against a scripted gRPC server that records each request's headers,
 * remaining deadline and body, and that fails or delays as each test asks. Request counts taken
 * before and after a call show how many attempts were made, and the last recorded headers show
 * what a submit sent. All tests share the one server, its failure queue and the static auth type,
 * so reset clears the failures and the delay before each test.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.captureErr;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.conf;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.failure;

import io.grpc.Metadata;
import io.grpc.Status;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.BaseConfiguration;
import org.apache.tinkerpop.gremlin.process.remote.RemoteConnectionException;
import org.apache.tinkerpop.gremlin.process.remote.traversal.RemoteTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.Bytecode;
import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.rennotia.client.config.AuthTokenFactory;
import org.rennotia.client.config.AuthType;

/**
 * The handshake of the stand-in points the pool at a scripted gRPC service, which fails as each test asks.
 */
class ErrorsAndRetriesTest {

    private static TestSupport.ScriptedService scripted;
    private static StandInGraphService service;
    private static TestSupport.Config config;
    /**
     * Holds a single V step, added in start, and is resubmitted by every test.
     */
    private static final Bytecode V = new Bytecode();
    /**
     * The token factory reads this on each call, so a test can switch the auth type without
     * building a new config.
     */
    private static AuthType authType = AuthType.IAF;

    @BeforeAll
    static void start() throws Exception {
        scripted = new TestSupport.ScriptedService();
        int port = TestSupport.freePort();
        // The handshake's traversal timeout of 1234 ms is the deadline the zero-timeout test
        // expects.
        service = TestSupport.startService(port, "standin.hosts=localhost:" + scripted.port(), "standin.timeouts.traversal=1234");
        config = new TestSupport.Config("localhost", port, null);
        config.setAuthTokenFactory(new AuthTokenFactory() {
            public AuthType getAuthType() {
                return authType;
            }

            public String getAuthToken() {
                return "token-" + authType;
            }
        });
        TestSupport.init(config);
        V.addStep("V");
    }

    @AfterAll
    static void stop() {
        service.stop();
        scripted.server.shutdownNow();
    }

    @BeforeEach
    void reset() {
        scripted.failures.clear();
        scripted.delayMillis = 0;
    }

    private static CompletableFuture<RemoteTraversal<?, Object>> submit(BaseConfiguration conf) throws RemoteConnectionException {
        return new DriverRemoteConnection(conf).submitAsync(V);
    }

    /**
     * Waits up to five seconds for the submit and calls hasNext so that a failure is raised. It
     * then walks the cause chain to the RennoTiaClientException and returns its error.
     */
    private static RennoTiaError errorOf(BaseConfiguration conf) {
        Exception e = assertThrows(Exception.class, () -> submit(conf).get(5, TimeUnit.SECONDS).hasNext());
        Throwable t = e;
        while (!(t instanceof RennoTiaClientException)) {
            t = t.getCause();
        }
        return ((RennoTiaClientException) t).getError();
    }

    private static Metadata.Key<String> key(String name) {
        return Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER);
    }

    /** Request options become headers, the region goes with the request, the token by its type. */
    @Test
    void requestOptionsAndAuthTokensBecomeHeaders() throws Exception {
        BaseConfiguration conf = conf("opts", 2000);
        conf.setProperty(Options.REGION, "EU");
        conf.setProperty(Options.READ_ONLY, true);
        conf.setProperty(Options.READ_MODE, ReadMode.READ_SNAPSHOT);
        submit(conf).get(5, TimeUnit.SECONDS);
        // The last recorded headers belong to the submit just above.
        Metadata headers = scripted.headers.get(scripted.headers.size() - 1);
        assertEquals("true", headers.get(key("ReadOnly")));
        assertEquals("READ_SNAPSHOT", headers.get(key("ReadMode")));
        assertEquals("2000", headers.get(key("MaxTraversalTimeoutMs")));
        assertEquals("NonProd", headers.get(key("Environment")));
        assertEquals("token-IAF", headers.get(key("Authorization")));
        assertEquals("EU", scripted.requests.get(scripted.requests.size() - 1).getRegion());
        long remaining = scripted.remainingMillis.get(scripted.remainingMillis.size() - 1);
        // A deadline above 1234 and at most 2000 shows that the request's own 2000 ms timeout was
        // used, not the handshake's.
        assertTrue(remaining > 1234 && remaining <= 2000, "deadline " + remaining);

        // With TF, the token goes in Tf_Token and no Authorization header is sent. ReadOnly is
        // absent because this conf does not set it.
        authType = AuthType.TF;
        submit(conf("opts", 2000)).get(5, TimeUnit.SECONDS);
        headers = scripted.headers.get(scripted.headers.size() - 1);
        assertEquals("token-TF", headers.get(key("Tf_Token")));
        assertNull(headers.get(key("Authorization")));
        assertNull(headers.get(key("ReadOnly")));
        // Restored so that later tests send the IAF token again.
        authType = AuthType.IAF;
    }

    /** A request whose TIMEOUT_IN_MILLIS is 0 gets the handshake's traversal timeout as its deadline. */
    @Test
    void aZeroTimeoutTakesTheServicesTraversalTimeout() throws Exception {
        submit(conf("zero", 0)).get(5, TimeUnit.SECONDS);
        long remaining = scripted.remainingMillis.get(scripted.remainingMillis.size() - 1);
        // The header still carries the 0 that was set, while the deadline stays within the
        // handshake's 1234 ms.
        assertTrue(remaining > 500 && remaining <= 1234, "deadline " + remaining);
        assertEquals("0", scripted.headers.get(scripted.headers.size() - 1).get(key("MaxTraversalTimeoutMs")));
    }

    /** Past the timeout the call ends with a TIMEOUT error and is not retried. */
    @Test
    void aDeadlineIsATimeoutAndIsNeverRetried() {
        // A 400 ms delay against a 100 ms timeout forces the deadline. IS_RETRY_ALLOWED is set to
        // show that even then only one request is made.
        scripted.delayMillis = 400;
        BaseConfiguration conf = conf("slow", 100);
        conf.setProperty(Options.IS_RETRY_ALLOWED, true);
        int before = scripted.requests.size();
        RennoTiaError error = errorOf(conf);
        assertEquals(RennoTiaError.ErrorKind.TIMEOUT, error.getErrorKind());
        assertEquals("DEADLINE_EXCEEDED", error.getStatus());
        assertEquals(before + 1, scripted.requests.size());
    }

    /** A failure the service allows to retry is retried once, and only with IS_RETRY_ALLOWED. */
    @Test
    void aRetryAllowedFailureIsRetriedOnceOnlyWithIsRetryAllowed() throws Exception {
        scripted.failures.add(failure(Status.Code.INTERNAL, "SERVICE", true));
        // Without the option there is one attempt (before + 1). With it, one failure then a
        // success adds two (before + 3), and two failures give up after the retry (before + 5). A
        // failure not marked as retry-allowed is tried once (before + 6).
        int before = scripted.requests.size();
        assertEquals(RennoTiaError.ErrorKind.SERVICE, errorOf(conf("noretry", 2000)).getErrorKind());
        assertEquals(before + 1, scripted.requests.size());

        BaseConfiguration conf = conf("retry", 2000);
        conf.setProperty(Options.IS_RETRY_ALLOWED, true);
        scripted.failures.add(failure(Status.Code.INTERNAL, "SERVICE", true));
        submit(conf).get(5, TimeUnit.SECONDS).hasNext();
        assertEquals(before + 3, scripted.requests.size());

        scripted.failures.add(failure(Status.Code.INTERNAL, "SERVICE", true));
        scripted.failures.add(failure(Status.Code.INTERNAL, "SERVICE", true));
        assertEquals(RennoTiaError.ErrorKind.SERVICE, errorOf(conf).getErrorKind());
        assertEquals(before + 5, scripted.requests.size());

        scripted.failures.add(failure(Status.Code.INTERNAL, "SERVICE", false));
        errorOf(conf);
        assertEquals(before + 6, scripted.requests.size());
    }

    /** UNAVAILABLE is retried on another connection without IS_RETRY_ALLOWED. */
    @Test
    void unavailableIsRetried() throws Exception {
        scripted.failures.add(failure(Status.Code.UNAVAILABLE, null, false));
        int before = scripted.requests.size();
        // The single queued failure fails the first attempt and the second attempt succeeds, which
        // makes two requests.
        submit(conf("unavailable", 2000)).get(5, TimeUnit.SECONDS).hasNext();
        assertEquals(before + 2, scripted.requests.size());
    }

    /** The retry gets what is left of the timeout unless IS_RESET_TIMEOUT_ON_RETRY_ALLOWED. */
    @Test
    void theRetryGetsTheTimeoutLeftUnlessItIsReset() throws Exception {
        // Each attempt is delayed 500 ms, so without reset the retry starts with about 1500 of the
        // 2000 ms left. With reset it gets the full timeout again, which is above 1700.
        scripted.delayMillis = 500;
        for (boolean reset : new boolean[] {false, true}) {
            BaseConfiguration conf = conf("reset", 2000);
            conf.setProperty(Options.IS_RETRY_ALLOWED, true);
            conf.setProperty(Options.IS_RESET_TIMEOUT_ON_RETRY_ALLOWED, reset);
            scripted.failures.add(failure(Status.Code.INTERNAL, "SERVICE", true));
            submit(conf).get(5, TimeUnit.SECONDS).hasNext();
            long remaining = scripted.remainingMillis.get(scripted.remainingMillis.size() - 1);
            assertEquals(reset, remaining > 1700, "reset " + reset + ", deadline " + remaining);
        }
    }

    /** Errors are counted under the service host on the error status page. */
    @Test
    void errorsAppearOnTheErrorStatusPage() {
        // KEYSPACE_NOT_FOUND is counted under localhost, the host this test's config names, in the
        // first entry of the status page's properties.
        scripted.failures.add(failure(Status.Code.INTERNAL, "KEYSPACE_NOT_FOUND", false));
        errorOf(conf("missing", 2000));
        List<?> properties = RennoTiaClientErrorCompStatus.INSTANCE.getProperties();
        Map<?, ?> localhost = (Map<?, ?>) properties.get(0);
        assertTrue(localhost.get("localhost").toString().contains("KEYSPACE_NOT_FOUND: 1"), properties.toString());
    }

    /**
     * UsePermit: past the keyspace's limit of requests in flight a submit is refused, and its CAL
     * transaction is ended as a failure with the refusal.
     */
    @Test
    void requestsPastTheKeyspaceLimitAreRefused() throws Exception {
        // Allows two requests in flight for keyspace limited. The 500 ms delay keeps the first two
        // open while the third is submitted.
        config.setMaxCurrentRequestsPerKeyspace("limited", 2);
        scripted.delayMillis = 500;
        List<Object> outcomes = new ArrayList<>();
        List<CompletableFuture<RemoteTraversal<?, Object>>> inFlight = new ArrayList<>();
        // captureErr returns what was written to stderr while the submits ran, and the CAL
        // transaction line is looked for there.
        String log = captureErr(() -> {
            for (int i = 0; i < 3; i++) {
                try {
                    inFlight.add(submit(conf("limited", 5000)));
                } catch (RemoteConnectionException e) {
                    // The refusal is thrown by submitAsync itself, not passed through the future.
                    outcomes.add(((RennoTiaClientException) e.getCause()).getError().getErrorKind());
                }
            }
        });
        assertEquals(List.of(RennoTiaError.ErrorKind.TOO_MANY_CONCURRENT_REQUESTS), outcomes);
        assertTrue(Pattern.compile("TRANSACTION type=EXEC name=traversal status=1 .*Too many concurrent requests for keyspace 'limited'")
                .matcher(log).find(), log);
        // Waiting for the two accepted requests lets their permits be released before the last
        // submit.
        for (CompletableFuture<RemoteTraversal<?, Object>> f : inFlight) {
            f.get(5, TimeUnit.SECONDS);
        }
        scripted.delayMillis = 0;
        // With the delay gone and the permits back, a new request to the keyspace is accepted and
        // returns no results.
        assertFalse(submit(conf("limited", 5000)).get(5, TimeUnit.SECONDS).hasNext());
    }
}
