package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.rennotia.client.gremlin.driver.remote.TestSupport.g;

import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.Test;

class FailoverTest {

    /**
     * The primary host answers no handshake (nothing listens on that loopback address), so the pool
     * fills from the failover host; once that service is gone too, no connection is READY.
     */
    @Test
    void thePoolFailsOverAndReportsWhenNoConnectionIsLeft() throws Exception {
        int port = TestSupport.freePort();
        StandInGraphService service = TestSupport.startService(port);
        TestSupport.init(new TestSupport.Config("127.0.0.2", port, "localhost"));
        g("failover", 5000).addV("person").iterate();
        assertEquals(1L, g("failover", 5000).V().count().next());
        assertEquals("localhost:" + port, RennoTiaClientStatistics.INSTANCE.getConnectEndpoint());

        service.stop();
        long deadline = System.currentTimeMillis() + 5000;
        RennoTiaClientException e = null;
        while (e == null && System.currentTimeMillis() < deadline) {
            try {
                GrpcConnectionPool.getPool().getConnectionStub();
                Thread.sleep(100);
            } catch (RennoTiaClientException noConnection) {
                e = noConnection;
            }
        }
        assertEquals(RennoTiaError.ErrorKind.TRANSPORT, e.getError().getErrorKind());
    }
}
