/*
 * Wraps XA failures as XAException, using "error" when no message is given, setting errorCode when
 * one is supplied, and printing the stack trace to the DriverManager log writer whenever one is
 * set.
 */
package hit.db2sql;

import java.sql.DriverManager;

import javax.transaction.xa.XAException;

class Db2XAException extends XAException
{
	Db2XAException(int errorCode) 
	{
		this("error", errorCode);
	}

	/**
	 * Leaves errorCode at the XAException default of 0.
	 */
	Db2XAException(Exception e)
	{
		super(e.toString());
		if (DriverManager.getLogWriter() != null)
			printStackTrace(DriverManager.getLogWriter());
	}

	Db2XAException(Exception e, int errorCode)
	{
		this(e.toString(), errorCode);
	}

	Db2XAException(String message)
	{
		super(message==null ? "error" : message);
		if (DriverManager.getLogWriter() != null)
			printStackTrace(DriverManager.getLogWriter());
	}
	Db2XAException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
		if (DriverManager.getLogWriter() != null)
			printStackTrace(DriverManager.getLogWriter());
	}
}
