/*
 * Checks how an error object is built from a thrown exception and a host string. The gRPC status
 * and trailers are taken from the exception's cause. Service trailers set the kind, status,
 * description, cause text and the retry and flush flags. An unknown service status falls back to a
 * band of the status-code trailer. Bare gRPC codes map to kinds, and an exception from outside
 * gRPC yields an unknown, retryable error.
 */
package org.rennotia.client.gremlin.driver.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.grpc.Metadata;
import io.grpc.Status;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.rennotia.client.gremlin.driver.remote.RennoTiaError.ErrorKind;

class RennoTiaErrorImplTest {

    /**
     * Always sets the service status; the status-code entry is added only when code is non-null,
     * under the key the class itself exposes.
     */
    private static Metadata trailers(String status, String code) {
        Metadata trailers = new Metadata();
        trailers.put(Metadata.Key.of("rennotia-status", Metadata.ASCII_STRING_MARSHALLER), status);
        if (code != null) trailers.put(RennoTiaErrorImpl.statusCodeKey, code);
        return trailers;
    }

    private static RennoTiaErrorImpl of(Status status, Metadata trailers) {
        // Wraps the gRPC exception in another RuntimeException, so parsing has to look in the
        // cause; "h1" becomes the service address.
        return RennoTiaErrorImpl.of(new RuntimeException("wrapped", status.asRuntimeException(trailers)), "h1");
    }

    @Test
    void serviceTrailersDecideKindCauseRetryAndFlush() {
        // The status is padded with spaces: the kind is still recognised, while getStatus returns
        // the padded text unchanged.
        Metadata trailers = trailers(" KEYSPACE_NOT_FOUND ", "150");
        trailers.put(Metadata.Key.of("rennotia-description", Metadata.ASCII_STRING_MARSHALLER), "no keyspace");
        trailers.put(Metadata.Key.of("rennotia-cause-bin", Metadata.BINARY_BYTE_MARSHALLER), "caused".getBytes(StandardCharsets.UTF_8));
        trailers.put(Metadata.Key.of("rennotia-retry-allowed", Metadata.ASCII_STRING_MARSHALLER), "true");
        // Upper-case TRUE still sets the flush flag, while the lower-case "true" above sets the
        // retry flag.
        trailers.put(Metadata.Key.of("rennotia-flush-connection", Metadata.ASCII_STRING_MARSHALLER), "TRUE");
        RennoTiaErrorImpl error = of(Status.INTERNAL, trailers);
        assertEquals(ErrorKind.KEYSPACE_NOT_FOUND, error.getErrorKind());
        assertEquals(" KEYSPACE_NOT_FOUND ", error.getStatus());
        assertEquals("no keyspace", error.getDescription());
        assertEquals("caused", error.getCauseTxt());
        assertTrue(error.isRetryIsAllowed());
        assertTrue(error.isShouldFlush());
        assertEquals("h1", error.getServiceAddress());

        // An unknown status with no code gives SERVICE, the cause text "general", and neither
        // retry nor flush.
        RennoTiaErrorImpl plain = of(Status.INTERNAL, trailers("SOMETHING", null));
        assertEquals(ErrorKind.SERVICE, plain.getErrorKind());
        assertEquals("general", plain.getCauseTxt());
        assertFalse(plain.isRetryIsAllowed());
        assertFalse(plain.isShouldFlush());
    }

    @Test
    void anUnknownServiceStatusFallsBackToTheStatusCodeBand() {
        // Each pair is a status code and its expected kind: 42 maps to OK, 150 to BAD_REQUEST, 250
        // to SERVICE, 350 and 450 to the two GRAPHDB kinds, while 550 and a negative code fall to
        // SERVICE.
        String[][] bands = {{"42", "OK"}, {"150", "BAD_REQUEST"}, {"250", "SERVICE"}, {"350", "GRAPHDB_SERVICE_REPORTED"},
            {"450", "GRAPHDB_INTERNAL"}, {"550", "SERVICE"}, {"-1", "SERVICE"}};
        for (String[] band : bands) {
            assertEquals(ErrorKind.valueOf(band[1]), of(Status.INTERNAL, trailers("SOMETHING", band[0])).getErrorKind(), band[0]);
        }
    }

    @Test
    void grpcCodesWithoutServiceTrailersAreMapped() {
        // Without service trailers, the gRPC code name becomes the status and its description
        // becomes the description; UNAVAILABLE maps to a retryable transport error.
        RennoTiaErrorImpl unavailable = of(Status.UNAVAILABLE.withDescription("down"), new Metadata());
        assertEquals(ErrorKind.TRANSPORT, unavailable.getErrorKind());
        assertEquals("UNAVAILABLE", unavailable.getStatus());
        assertEquals("down", unavailable.getDescription());
        assertTrue(unavailable.isRetryIsAllowed());

        // Trailers without any service entries are treated like empty ones, so the gRPC code alone
        // decides the kind.
        Metadata other = new Metadata();
        other.put(Metadata.Key.of("x-other", Metadata.ASCII_STRING_MARSHALLER), "1");
        RennoTiaErrorImpl notFound = of(Status.NOT_FOUND, other);
        assertEquals(ErrorKind.BAD_REQUEST, notFound.getErrorKind());
        assertFalse(notFound.isRetryIsAllowed());
        // Null trailers are accepted too, and still map by gRPC code.
        assertEquals(ErrorKind.TIMEOUT, of(Status.DEADLINE_EXCEEDED, null).getErrorKind());
        assertEquals(ErrorKind.SERVICE, of(Status.UNIMPLEMENTED, null).getErrorKind());
        assertEquals(ErrorKind.TRANSPORT, of(Status.ABORTED, null).getErrorKind());
    }

    @Test
    void aFailureOutsideGrpcIsUnknownAndRetryable() {
        RennoTiaErrorImpl error = RennoTiaErrorImpl.of(new IllegalStateException("local"), "h1");
        assertEquals(ErrorKind.UNKNOWN, error.getErrorKind());
        assertEquals("IllegalStateException", error.getStatus());
        assertEquals("local", error.getDescription());
        assertTrue(error.isRetryIsAllowed());
        assertFalse(error.isShouldFlush());
    }
}
