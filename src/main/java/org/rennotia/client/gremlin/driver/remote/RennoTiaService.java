/*
 * Forwards its calls to the process-wide pool from GrpcConnectionPool.getPool(), except the
 * no-argument flush, which calls the static GrpcConnectionPool.flush; the service itself holds no
 * state. Four per-label calls first look up the stub for an affinity label, passing false as the
 * second argument. They then count an error or mark the stub, and do nothing when the lookup
 * returns null.
 */
package org.rennotia.client.gremlin.driver.remote;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal service delegating to the GrpcConnectionPool. Internal use only, User shall not use this class directly.
 * Instances are obtained via the RennoTiaServiceFactory
 *
 */
final class RennoTiaService {
   private static final Logger log = LoggerFactory.getLogger(RennoTiaService.class);

   RennoTiaService() {
   }

   void shutdown() throws InterruptedException {
      GrpcConnectionPool.getPool().shutdown();
   }

   GrpcConnectionPool.Stub getConnectionStub() throws RennoTiaClientException {
      return GrpcConnectionPool.getPool().getConnectionStub();
   }

   GrpcConnectionPool.Stub getConnectionStub(String host) throws RennoTiaClientException {
      return GrpcConnectionPool.getPool().getConnectionStub(host, false);
   }

   long getTimeoutForRequest(Class<?> clazz) {
      return GrpcConnectionPool.getPool().getTimeoutForRequest (clazz);
   }

   int getConnectionCount() { return GrpcConnectionPool.getPool().getConnectionCount(); }

   void flush() {
      GrpcConnectionPool.flush ();
   }

   /**
    * Lookup failures from the pool propagate as RennoTiaClientException, while a null stub means
    * the label is simply skipped.
    */
   void countGeneralError( String strAffinityLabel ) throws RennoTiaClientException {
      final GrpcConnectionPool.Stub stub = GrpcConnectionPool.getPool().getConnectionStub(strAffinityLabel, false);
      if (null != stub) stub.countGeneralError();
   }

   void countTransportError(String strAffinityLabel) throws RennoTiaClientException {
      final GrpcConnectionPool.Stub stub = GrpcConnectionPool.getPool().getConnectionStub(strAffinityLabel, false);
      if  (null != stub) stub.countTransportError();
   }

   /**
    * Unlike its neighbours, this needs no stub lookup and throws no checked exception, since the
    * pool's markIfUnavailable does the work.
    */
   void flushIfUnavailable(String strAffinityLabel) {
      GrpcConnectionPool.getPool().markIfUnavailable (strAffinityLabel);
   }

   void markUnavailable(String strAffinityLabel) throws RennoTiaClientException {
      final GrpcConnectionPool.Stub stub = GrpcConnectionPool.getPool().getConnectionStub(strAffinityLabel, false);
      if ( null != stub) stub.markUnavailable();
   }

   void markSuccessful(String strAffinityLabel, boolean bErrorInResponse) throws RennoTiaClientException {
      final GrpcConnectionPool.Stub stub = GrpcConnectionPool.getPool().getConnectionStub(strAffinityLabel, false);
      if ( null != stub) stub.markAvailable(bErrorInResponse);
   }

   /**
    * Counts the flush in the shared client statistics before the pool flushes the connection
    * behind this handle, so every call is counted whatever the pool then does.
    */
   void flush(String strAffinityHandle, String cause) {
      RennoTiaClientStatistics.INSTANCE.countFlush();
      GrpcConnectionPool.getPool().flush (strAffinityHandle, cause);
   }
}
