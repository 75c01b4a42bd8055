/*
 * Checked exception that always carries a RennoTiaError next to the usual message and cause. Each
 * constructor either builds that error from its arguments or takes one ready-made, and appendError
 * can later extend the error's description.
 */
package org.rennotia.client.gremlin.driver.remote;

import org.rennotia.client.gremlin.driver.remote.RennoTiaError.ErrorKind;

public class RennoTiaClientException extends Exception
{
	private static final long serialVersionUID = -1329388054766752127L;
	private RennoTiaError m_error;
	
	public RennoTiaClientException(String strMessage, Throwable e, String serviceAddress)
	{
		super(strMessage, e);
		m_error = RennoTiaErrorImpl.of(e, serviceAddress);
	}
	
	public RennoTiaClientException(ErrorKind kind, String strMessage, String serviceAddress)
	{
		super(strMessage);
		m_error = new RennoTiaErrorImpl(kind, kind.name(), strMessage, "unknown", serviceAddress, true, false);
	}
	
	/**
	 * Passes nothing to the superclass, so getMessage() and getCause() are null here and all
	 * detail must be read from getError().
	 */
	public RennoTiaClientException(RennoTiaError error)
	{
		m_error = error;
	}

	public RennoTiaError getError() {
		return m_error;
	}

	void appendError(String strAppend) {
		
		// Only RennoTiaErrorImpl errors can be extended; other RennoTiaError implementations are
		// left as they are.
		if (m_error instanceof RennoTiaErrorImpl) {
			((RennoTiaErrorImpl)m_error).appendDescription(strAppend);
		}
	}

}
