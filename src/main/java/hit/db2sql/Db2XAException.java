package hit.db2sql;

import java.sql.DriverManager;

import javax.transaction.xa.XAException;

class Db2XAException extends XAException
{
	/**
	 * Used for heuristic results such as XA_HEURRB (6) and XA_HEURCOM (7).
	 */
	Db2XAException(int i) 
	{
		this("error", i);
	}

	/**
	 * Sets no error code, so errorCode keeps XAException's default of 0.
	 */
	Db2XAException(Exception e)
	{
		super(e.toString());
		if (DriverManager.getLogWriter() != null)
			printStackTrace(DriverManager.getLogWriter());
	}

	Db2XAException(Exception e, int i)
	{
		this(e.toString(), i);
	}

	Db2XAException(String s)
	{
		super(s==null ? "error" : s);
		if (DriverManager.getLogWriter() != null)
			printStackTrace(DriverManager.getLogWriter());
	}
	Db2XAException(String s, int i)
	{
		super(s);
		errorCode = i;
		if (DriverManager.getLogWriter() != null)
			printStackTrace(DriverManager.getLogWriter());
	}
}
