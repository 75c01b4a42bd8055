package org.rennotia.client.switching;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.graphstore.service.v1.standin.StandInGraphService;
import org.junit.jupiter.api.Test;
import org.rennotia.client.config.AbstractRennoTiaConfig;

class SwitchingNotificationTest {

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static RennoTiaSwitchingNotification notification(int port, String status) throws Exception {
        StandInGraphService service = new StandInGraphService(Map.of("standin.http.port", String.valueOf(port),
                "standin.grpc.ports", String.valueOf(freePort()), "standin.switching", status)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        // Nothing listens on the primary loopback address, so the failover host answers.
        return new RennoTiaSwitchingNotification(new AbstractRennoTiaConfig() {
            public String getServiceHost() {
                return "127.0.0.2";
            }

            public int getServicePort() {
                return port;
            }

            public String getFailoverServiceHost() {
                return "localhost";
            }
        });
    }

    /**
     * The first poll reads the state from the failover host and tells the listeners, past one that
     * throws; states of the same mode are one state in a set.
     */
    @Test
    void listenersHearTheStateFromTheFailoverHost() throws Exception {
        RennoTiaSwitchingNotification notification = notification(freePort(), "SingleDC");
        CompletableFuture<SwitchingState> heard = new CompletableFuture<>();
        notification.register(state -> {
            throw new IllegalStateException("listener failure");
        });
        notification.register(heard::complete);
        notification.start();
        assertEquals(SwitchingState.Mode.SingleDC, heard.get(10, TimeUnit.SECONDS).getMode());
        assertEquals(SwitchingState.Mode.SingleDC, notification.getCurrSwitchingState().getMode());
        notification.stop();
        assertEquals(1, new HashSet<>(List.of(notification.getCurrSwitchingState(),
                SwitchingState.builder().mode(SwitchingState.Mode.SingleDC).build())).size());
    }

    /** A status that is neither MultiDC nor SingleDC leaves the state Unknown and tells no listener. */
    @Test
    void anUnknownStatusChangesNothing() throws Exception {
        RennoTiaSwitchingNotification notification = notification(freePort(), "Bogus");
        CompletableFuture<SwitchingState> heard = new CompletableFuture<>();
        notification.register(heard::complete);
        notification.start();
        // The first poll tries the primary three times, 50 ms apart, then the failover host once.
        Thread.sleep(1000);
        notification.stop();
        assertEquals(SwitchingState.Mode.Unknown, notification.getCurrSwitchingState().getMode());
        assertFalse(heard.isDone());
    }
}
