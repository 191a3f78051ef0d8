package hit.db2;

import hit.db2sql.Db2PooledConnection;
import hit.db2sql.Db2Connection;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/** 
 * Class representing a ConnectionPoolDataSource. This class is used in a J2EE server
 * along with a connection pool manager.
 */

public class Db2ConnectionPoolDataSource extends Db2DataSource implements ConnectionPoolDataSource
{
	/**
	 * This is zero unless setMaxStmt is called. It is not part of the getAllValues string, so an
	 * instance rebuilt from a JNDI Reference always starts at 0.
	 */
	private int maxStmt=0;

	/**
	 * Returns the maximum number of statements passed to each pooled connection.
	 */
	protected int getMaxStmt()
	{
	return maxStmt;
	} // getMaxStmt

	public Object getObjectInstance(Object refObject,
																	Name jndiName,
																	Context jndiContext, 
																	Hashtable environment) throws Exception
	{
		// refObject must not be null, because its hashCode is taken before the type check.
		traceOutThread( new StringBuffer("getObjectInstance(Object@").append(Integer.toHexString(refObject.hashCode())).append(")").toString() );
		Object objReturned = null;
		if (refObject instanceof Reference) 
		{
			// check it's us
			Reference ref = (Reference)refObject;
			// The class name must match exactly, so a Reference written by
			// Db2DataSource.getReference is not rebuilt here. Any other object yields null.
			if( ref.getClassName().equals("hit.db2.Db2ConnectionPoolDataSource") )
			{
				Db2DataSource ds = new Db2ConnectionPoolDataSource();
				String allValues = (String)ref.get("ref").getContent();
				// setAllValues also rebuilds the URL, so the returned object can connect straight
				// away.
				ds.setAllValues( allValues );
				objReturned = ds;
				traceOutThread( new StringBuffer("getObjectInstance returned ").append(objReturned).toString() );
			} // if
		} // if
	return objReturned;
	} // getObjectInstance

	/**
	 * Returns a pooled connection to the data source.
	 * @return connection to the data source
	 */
	public PooledConnection getPooledConnection() throws SQLException
	{
	constructURL();
	// Null user and password are passed, so the Properties stay empty and only credentials carried
	// in the URL apply.
	return getPooledConnection(null,null);
	} // getPooledConnection


	/**
	 * Returns a pooled connection to the data source.
	 * @param user The username to be passed to the connection
	 * @param password The password to be passed to the connection
	 * @return PooledConnection to the data source
	 */
	public PooledConnection getPooledConnection(String user, String password) throws SQLException
	{
	traceOutThread("getPooledConnection(user,password)");
	constructURL();
	Properties info = new Properties();
	if (user!=null) info.put("user",user);
	if (password!=null) info.put("password",password);
	// The connection is built on the shared static driver rather than looked up through
	// DriverManager by URL.
	Db2Connection con = new Db2Connection(driver,getURL(),info,null);
	PooledConnection pc = new Db2PooledConnection(con,maxStmt);
	traceOutThread("returned PooledConnection " + pc);
	return pc;
	} // getPooledConnection

	/* Retrieves a Reference of this DataSource.
	 * Used by the naming and directory service.
	 * @return The non-null Reference of this Referenceable.
	 * @throws NamingException - If a naming exception was encountered while saving this reference
	 */
	public Reference getReference() throws NamingException
	{
	traceOutThread("getReference()");
	return new Reference("hit.db2.Db2ConnectionPoolDataSource",new StringRefAddr("ref",getAllValues()),"hit.db2.Db2ConnectionPoolDataSource",null);
	} // getReference

	protected void setMaxStmt(int maxStmt)
	{
	this.maxStmt = maxStmt;
	}
} // class
