package org.rennotia.client.gremlin.driver.remote;

import java.io.Serializable;

/**
 * Serializable because it is held by RennoTiaClientException, which is itself serializable.
 */
public interface RennoTiaError extends Serializable
{
	/**
	 * RennoTiaClientException uses the constant's name as the error cause text, so renaming a
	 * constant changes the reported errors.
	 */
	public enum ErrorKind 
	{ 
		OK, 
		WRONG_REVISION, 
		BAD_CONFIG, 
		BAD_REQUEST, 
		TIMEOUT, 
		SERVICE, 
		SERVICE_INTERNAL,
		TRANSPORT, 
		MARKED_DOWN,
		UNKNOWN,
		TOO_MANY_CONCURRENT_REQUESTS,
		GRAPHDB_SERVICE_REPORTED,
		GRAPHDB_INTERNAL,
		DB_UNAVAILABLE,
		DB_ERROR,
		DB_TX_TIME_EXCEEDED,
		ILLEGAL_INPUT,
		SCHEMA_MISMATCH,
		PERMISSION_DENIED,
		KEYSPACE_NOT_FOUND,
		TRAVERSAL_ERROR,
		PROCESSING_ERROR
		
	}
	
	public String getCauseTxt();
	public String getDescription();
	public ErrorKind getErrorKind();
	public String getStatus();
	public boolean isWrongRevision();
	public String getServiceAddress();
}
