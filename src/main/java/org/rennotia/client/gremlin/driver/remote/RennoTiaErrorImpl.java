package org.rennotia.client.gremlin.driver.remote;

import com.google.common.base.Charsets;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal implementation of the Error interface. Internal use only, User shall not use this interface directly. <br>
 * This class provides the Error interface when error happens.
 */


final class RennoTiaErrorImpl implements RennoTiaError  {
   private static final Logger log = LoggerFactory.getLogger(RennoTiaErrorImpl.class);

   private final ErrorKind errorKind;
   private final String status;
   /**
    * Not final because appendDescription extends it after construction.
    */
   private String description;
   private final String causeTxt;
   private boolean retryIsAllowed = true;
   private final boolean shouldFlush;
   private final String serviceAddress;

   public ErrorKind getErrorKind() {
      return errorKind;
   }

   public String getStatus() {
      return status;
   }

   public String getDescription() {
      return description;
   }

   public String getCauseTxt() {
      return causeTxt;
   }

   public boolean isRetryIsAllowed() {
      return retryIsAllowed;
   }

   public boolean isShouldFlush() {
      return shouldFlush;
   }

   public RennoTiaErrorImpl(ErrorKind errorKind, String statusString, String descr, String cause, String serviceAddress, boolean bRetryIsAllowed, boolean bFlush) {
      this.errorKind = errorKind;
      this.status = statusString;
      this.description = descr;
      this.causeTxt = cause;
      this.serviceAddress = serviceAddress;
      this.retryIsAllowed = bRetryIsAllowed;
      this.shouldFlush = bFlush;
   }

   // trailer keys sent by the server
   private static final Metadata.Key<String> statusKey = Metadata.Key.of("rennotia-status", Metadata.ASCII_STRING_MARSHALLER );
   public static final Metadata.Key<String> statusCodeKey = Metadata.Key.of("rennotia-status-code", Metadata.ASCII_STRING_MARSHALLER );

   private static final Metadata.Key<String> descriptionKey = Metadata.Key.of("rennotia-description", Metadata.ASCII_STRING_MARSHALLER );
   private static final Metadata.Key<byte[]> causeKey = Metadata.Key.of("rennotia-cause-bin", Metadata.BINARY_BYTE_MARSHALLER );
   private static final Metadata.Key<String> retryKey = Metadata.Key.of("rennotia-retry-allowed", Metadata.ASCII_STRING_MARSHALLER );
   private static final Metadata.Key<String> flushKey = Metadata.Key.of("rennotia-flush-connection", Metadata.ASCII_STRING_MARSHALLER );
   private static final long serialVersionUID = 1L;

   /**
    * Filled once in the static block and only read afterwards.
    */
   private final static Map<Status.Code, ErrorKind> GRPC_CODE_TO_ERROR_KIND = new HashMap<>();
   static {
      // all the ones below are likely from a malformed client query
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.INVALID_ARGUMENT, ErrorKind.BAD_REQUEST );
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.FAILED_PRECONDITION, ErrorKind.BAD_REQUEST );
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.RESOURCE_EXHAUSTED, ErrorKind.BAD_REQUEST );
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.UNAUTHENTICATED, ErrorKind.BAD_REQUEST );
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.PERMISSION_DENIED, ErrorKind.BAD_REQUEST);
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.NOT_FOUND, ErrorKind.BAD_REQUEST );

      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.DEADLINE_EXCEEDED, ErrorKind.TIMEOUT);

      // all the ones below are likely from a server issues
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.INTERNAL, ErrorKind.SERVICE );
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.UNIMPLEMENTED, ErrorKind.SERVICE );

      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.UNAVAILABLE, ErrorKind.TRANSPORT ); // should retry this
      GRPC_CODE_TO_ERROR_KIND.put(Status.Code.UNKNOWN, ErrorKind.UNKNOWN);
   }

   @Override
   public String getServiceAddress() {
      return this.serviceAddress;
   }

   /**
    * Turns any throwable into an error. If the first StatusRuntimeException in the cause chain has
    * a rennotia-status trailer, the server's trailers decide kind, retry and flush. Otherwise the
    * gRPC code is mapped through the table. A throwable with no gRPC exception in its chain
    * becomes UNKNOWN. th must be non-null, since the loop calls getCause on it.
    */
   public static RennoTiaErrorImpl of(Throwable th, String serviceAddress) {

      Throwable t = th;
      // Stops at the first StatusRuntimeException, or at the root cause if the chain has none.
      while (! (t instanceof StatusRuntimeException) ) {
         // find the StatusRuntimeException which may be further up the chain of exceptions
         if (t.getCause() == null ) {
            break;
         }
         t = t.getCause();
      }
      // default will be referred to an unexpected error
      if (t instanceof StatusRuntimeException) {
         StatusRuntimeException e = ( (StatusRuntimeException) t );
         final Metadata trailers = e.getTrailers();
         // Missing or empty trailers fall through to the gRPC code mapping below.
         if (trailers != null && ! trailers.keys().isEmpty()  ){

            log.trace("StatusRuntimeException contains trailers {}", trailers );

            final String rennoTiaStatus = trailers.get (statusKey);
            // Only rennotia-status marks a server-built error. Without it, the other rennotia
            // trailers are ignored.
            if (rennoTiaStatus != null) {

               final ErrorKind errorKind = getErrorKind(trailers);
               final byte[] causeBytes = trailers.get(causeKey);
               // The cause is a binary trailer decoded as UTF-8. When it is absent, the cause
               // becomes "general".
               final String rennoTiaCauseTxt =  causeBytes!=null ? new String(causeBytes, Charsets.UTF_8) : "general";
               return new RennoTiaErrorImpl(
                     errorKind,
                     rennoTiaStatus,
                     trailers.get(descriptionKey),
                     rennoTiaCauseTxt,
                     serviceAddress,
                     Boolean.valueOf(trailers.get(retryKey)),
                     Boolean.valueOf(trailers.get(flushKey))
               );
            }
         }

         // if we get here no rennoTia status was encountered so should be similar to another
         // error type as translated from GRPC's
         final Status grpcStatus = e.getStatus();
         final Status.Code code = grpcStatus.getCode();

         // Codes not in the table (OK, CANCELLED, ALREADY_EXISTS, ABORTED, OUT_OF_RANGE,
         // DATA_LOSS) become TRANSPORT and are therefore retryable.
         ErrorKind errorKind = GRPC_CODE_TO_ERROR_KIND.get(code );
         if (errorKind == null) {
            errorKind = ErrorKind.TRANSPORT;
         }
         boolean isRetryAllowed = false;
         // On this path only TRANSPORT allows a retry, and flush is always false.
         if (errorKind == ErrorKind.TRANSPORT) {
            isRetryAllowed = true; // can retry this for now ( hopefully temporary and not a systemic issue)
         }
         return new RennoTiaErrorImpl(
               errorKind,
               code.name(),
               grpcStatus.getDescription(),
               null,
               serviceAddress,
               isRetryAllowed,
               false);
      } else {
         // Non-gRPC failures report the exception's simple class name as status and its message as
         // description, with retry allowed.
         return new RennoTiaErrorImpl(
               ErrorKind.UNKNOWN,
               t.getClass().getSimpleName(),
               t.getMessage(),
               null,
               serviceAddress,
               true,
               false); // just assume the connection is ok
      }
   }

   @Override
   public boolean isWrongRevision() {
      return errorKind == ErrorKind.WRONG_REVISION;
   }

   /**
    * Order: first rennotia-status, if its trimmed value exactly matches an ErrorKind constant name.
    * Next, rennotia-status-code by hundreds band. Otherwise SERVICE. For example, "250" gives
    * SERVICE, "404" gives GRAPHDB_INTERNAL, and "500" or more gives the default SERVICE.
    */
   private static ErrorKind getErrorKind(final Metadata trailers) {
         final String strStatus = trailers.get (statusKey);
         if (strStatus != null) {
            try {
               return ErrorKind.valueOf ( strStatus.trim() );
            } catch (IllegalArgumentException e) {
               log.debug ("grpc status errorKind not known {}", strStatus, e );
            }
         }
         final String strStatusCode = trailers.get (statusCodeKey);
         // The pattern admits only unsigned digits, so "-1" or "+5" skip to the default.
         if (strStatusCode != null && strStatusCode.matches("[0-9]+")){
            int nStatusCode = Integer.parseInt(strStatusCode);
            if (nStatusCode < 100) {
               return ErrorKind.OK;
            } else if  (nStatusCode < 200) {
               return ErrorKind.BAD_REQUEST;
            } else if (nStatusCode < 300 ) {
               return ErrorKind.SERVICE;
            } else if (nStatusCode < 400) {
                  return ErrorKind.GRAPHDB_SERVICE_REPORTED;
            } else if (nStatusCode < 500) {
                  return ErrorKind.GRAPHDB_INTERNAL;
            }
         }
      return ErrorKind.SERVICE; // default to service kind ....
   }

   /**
    * Each call adds a leading space, so a null description appended with "x" becomes " x".
    */
   void appendDescription(String strAppend) {
      if (this.description == null) {
         this.description = "";
      }
      this.description = this.description + " " + strAppend;
   }

   @Override
   public String toString() {
      return "RennoTiaError{" +
              "errorKind=" + errorKind +
              ", status=" + status +
              ", description='" + description + '\'' +
              ", causeTxt=" + causeTxt +
              ", retryIsAllowed=" + retryIsAllowed +
              ", shouldFlush=" + shouldFlush +
              ", serviceAddress=" + serviceAddress +
              "}";
   }
}
