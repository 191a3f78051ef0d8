package hit.db2;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

/** 
 * Class representing a DataSource. This class is used to obtain connections by JNDI.
 */

public class Db2DataSource implements DataSource,Referenceable,ObjectFactory
{
	/**
	 * This is shared by all instances and created by the first constructor call.
	 */
	static Db2Driver driver = null;
	protected String databaseName;
	protected String dataSourceName;
	protected String description;
	protected String networkProtocol;
	protected String password;
	protected String portNumber;
	protected String roleName;
	protected String serverName;
	protected String user;
	protected String connectOptions;
	protected String url;

	// Statics
	static protected int loginTimeout = 0;
	static protected PrintWriter logWriter = null;
	static protected PrintStream logStream = null;


//---------------------------------------------------------------------------
// Constructor
//---------------------------------------------------------------------------

	/** 
	 * Constructor. The database is empty and must be initialized.
	 */
	public Db2DataSource()
	{
	traceOutThread( new StringBuffer("NEW: ").append(this).toString() );
	if (driver==null) driver = new Db2Driver();
	// "n-u-l-l" marks a field as unset. constructURL and setAllValues test for it, and
	// getAllValues writes it in place of null or blank values. That keeps every one of the ten
	// '+'-separated slots non-empty.
	this.databaseName = "n-u-l-l";
	this.dataSourceName = "n-u-l-l";
	this.description = "n-u-l-l";
	this.networkProtocol = "n-u-l-l";
	this.password = "n-u-l-l";
	this.portNumber = "n-u-l-l";
	this.roleName = "n-u-l-l";
	this.serverName = "n-u-l-l";
	this.user = "n-u-l-l";
	this.connectOptions = "n-u-l-l";
	} // constructor

//---------------------------------------------------------------------------
// Methods
//---------------------------------------------------------------------------

	/**
	 * Sets the url.
	 * This function must be called whenever properties have been updated to recompute the url.
	 */
	public void constructURL()
	{
	String jdbcUrl = "jdbc:db2://";
	jdbcUrl+=serverName;
	if (!portNumber.equals("n-u-l-l")) jdbcUrl+= ":"+portNumber;
	if (!databaseName.equals("n-u-l-l")) jdbcUrl+= ";rdbname=" + databaseName;
	if (!user.equals("n-u-l-l")) jdbcUrl+= ";user=" + user;
	if (!password.equals("n-u-l-l")) jdbcUrl+= ";password=" + password;
	if (!connectOptions.equals("n-u-l-l")) jdbcUrl+= ";" + connectOptions;
	if (this.description!=null)
		{
		// a quoted description holds extra connection options
		String s = description.trim();
		// The trimmed description must be longer than two characters and start and end with a
		// double quote. For example, "a=1" in quotes appends ;a=1, while a description of just two
		// quotes is ignored.
		if (s.length()>2) if (s.startsWith("\"")) if (s.endsWith("\""))
			{
			s = s.substring(1,s.length()-1);
			jdbcUrl+= ";" + s;
			} // if
		} // if
	// The url changes only here, so setters have no effect on getURL until this method runs again.
	this.url = jdbcUrl;
	} // constructURL

	/**
	 * Returns all values for this dataSource as a string.
	 * <br>
	 * Values are separated by a '+' symbol.
	 * <br>
	 * If a value is not specified, the string <code>"n-u-l-l"</code> is returned.
	 * @return all values for this DataSource
	 */
	public String getAllValues()
	{
	// Always use same order as retrieved in setAllValues()
	// Return nulls as "n-u-l-l"
	StringBuffer sb = new StringBuffer();
	// The order of the ten fields must match setAllValues index for index. No value may contain
	// '+', since '+' is the separator.
	sb.append(nnnb(databaseName)); // ndx 0
	sb.append("+");
	sb.append(nnnb(dataSourceName)); // ndx 1
	sb.append("+");
	sb.append( nnnb(description) ); // ndx 2
	sb.append("+");
	sb.append(nnnb(networkProtocol)); // ndx 3
	sb.append("+");
	sb.append(nnnb(password)); // ndx 4
	sb.append("+");
	sb.append(nnnb(portNumber)); // ndx 5
	sb.append("+");
	sb.append(nnnb(roleName)); // ndx 6
	sb.append("+");
	sb.append(nnnb(serverName)); // ndx 7
	sb.append("+");
	sb.append(nnnb(user)); // ndx 8
	sb.append("+");
	sb.append(nnnb(connectOptions)); // ndx 9
 return sb.toString();
	} // getAllValues()

	/**
	 * Returns a connection using the default user and password.
	 * @see #constructURL
	 * @return connection to the data source
	 * @exception SQLException Exception while connecting
	 */
	public Connection getConnection() throws SQLException
	{
	traceOutThread("getConnection()");
	constructURL();
	// Credentials come only from the URL, which holds user and password when they are set.
	Connection con = DriverManager.getConnection(getURL());
	traceOutThread("returned Connection " + con);
	return con;
	} // getConnection()


	/**
	 * Returns a connection to the data source.
	 * @param user the username for the data source
	 * @param password the password for the data source
	 * @return connection to the data source
	 * @exception SQLException Exception while connecting
	 */
	public Connection getConnection(String user, String password) throws SQLException
	{
	traceOutThread("getConnection(user,password)");
	constructURL();
	Connection con = DriverManager.getConnection(getURL(),user,password);
	traceOutThread("returned Connection " + con);
	return con;
	} // getConnection(user,password)

	/**
	 * Gets the connection options specified for this DataSource
	 * @return the connection options for this DataSource
	 */
	public String getConnectionOptions()
	{
	return connectOptions;
	} // getConnectionOptions

	/**
	 * Gets the data source name for this DataSource.
	 * @return the data source name for this DataSource
	 */
	public String getDataSourceName()
	{
	return dataSourceName;
	} // getDataSourceName

	/**
	 * Gets the database name for this DataSource.
	 * @return the database name for this DataSource
	 */
	public String getDatabaseName()
	{
	return databaseName;
	} // getDatabaseName

	/**
	 * Gets the description for this DataSource.
	 * @return the description for this DataSource
	 */
	public String getDescription()
	{
	return description;
	} // getDescription

	/**
	 * Gets the log stream of the DriverManager.
	 * @return the DriverManager log stream
	 */
	public PrintStream getLogStream()
	{
	// This reads the global DriverManager setting, which is shared by every driver in the JVM, not
	// just this data source.
	return DriverManager.getLogStream();
	} // getLogStream()

	/**
	 * Returns the log writer of the DriverManager.
	 * @return The current PrintWriter log.
	 * @exception SQLException - If the database is not available
	 */
	public PrintWriter getLogWriter() throws SQLException
	{
	traceOutThread("getLogWriter() returned " + DriverManager.getLogWriter());
	return DriverManager.getLogWriter();
	} // getLogWriter()

	/**
	 * Gets the maximum time in seconds that this data source can wait while attempting to connect to a database. 
	 * @return 	The login time-out, in seconds, for connecting to a database.
	 * @exception SQLException - If the database is not available
	 */
	public int getLoginTimeout() throws SQLException
	{
	traceOutThread("getLoginTimeout() returned " + DriverManager.getLoginTimeout());
	return DriverManager.getLoginTimeout();
	} // getLoginTimeout()

	/**
	 * Gets the network protocol for this DataSource.
	 * @return the network protocol for this DataSource
	 */
	public String getNetworkProtocol()
	{
	return networkProtocol;
	} // getNetworkProtocol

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
			// Only an exact class name is accepted. A Reference from Db2ConnectionPoolDataSource
			// returns null here.
			if( ref.getClassName().equals("hit.db2.Db2DataSource") )
			{
				Db2DataSource ds = new Db2DataSource();
				String allValues = (String)ref.get("ref").getContent();
				ds.setAllValues( allValues );
				objReturned = ds;
				traceOutThread( new StringBuffer("getObjectInstance returned ").append(objReturned).toString() );
			} // if
		} // if
		return objReturned;
	} // getObjectInstance

	/**
	 * Gets the password for this DataSource.
	 * @return the password for this DataSource
	 */
	public String getPassword()
	{
	return password;
	} // getPassword

	/**
	 * Gets the port number for this DataSource.
	 * @return the port number for this DataSource
	 */
	public int getPortNumber()
	{
	// This throws NumberFormatException while the port is unset, because the marker is not a
	// number.
	return Integer.parseInt(portNumber);
	} // getPortNumber

	/**
	 * Retrieves a Reference of this DataSource.
	 * Used by the naming and directory service.
	 * @return The non-null Reference of this Referenceable.
	 * @throws NamingException - If a naming exception was encountered while saving this reference
	 */
	public Reference getReference() throws NamingException
	{
	traceOutThread("getReference()");
	return new Reference("hit.db2.Db2DataSource",new StringRefAddr("ref",getAllValues()),"hit.db2.Db2DataSource",null);
	} // getReference

	/**
	 * Gets the role name for this DataSource.
	 * @return the role name for this DataSource
	 */
	public String getRoleName()
	{
	return roleName;
	} // getRoleName


	/**
	 * Gets the server name for this DataSource.
	 * @return the server name for this DataSource
	 */
	public String getServerName()
	{
	return serverName;
	} // getServerName

	/**
	 * Gets the url for this DataSource.
	 * @return the url for this DataSource
	 */
	public String getURL()
	{
	return url;
	} // getUrl

	/**
	 * Gets the username for this data source.
	 * @return the username for this data source
	 */
	public String getUser()
	{
	return user;
	} // getUser

	/**
	 * Returns the value of the parameter if it is not blank or returns "n-u-l-l" if it is null or blank
	 * @param value The value to test
	 * @return The value or "n-u-l-l"
	 */
	static public String nnnb(String value)
	{
		// Whitespace-only input counts as blank. Non-blank values are returned untrimmed.
		if (value==null) value="n-u-l-l";
		else
		if (value.trim().length()==0) value="n-u-l-l";
	return value;
	} // nnnb

	/**
	 * Sets all values for this DataSource.
	 * <br>
	 * Values are separated by a + symbol.
	 * <br>
	 * Specify a null value as the string "n-u-l-l".
	 * <br>
	 */
	public void setAllValues(String allValues) throws NamingException
	{
	String ndx0,ndx1,ndx2,ndx3,ndx4,ndx5,ndx6,ndx7,ndx8,ndx9;

	// All ten tokens are required, and fewer throw NoSuchElementException. StringTokenizer skips
	// empty tokens, so an empty slot shifts every later field. A field whose token is the marker
	// keeps its current value instead of being reset.
	StringTokenizer st = new StringTokenizer(allValues,"+");
	if (!(ndx0=st.nextToken()).equals("n-u-l-l")) setDatabaseName(ndx0);
	if (!(ndx1=st.nextToken()).equals("n-u-l-l")) setDataSourceName(ndx1);
	if (!(ndx2=st.nextToken()).equals("n-u-l-l")) setDescription(ndx2);
	if (!(ndx3=st.nextToken()).equals("n-u-l-l")) setNetworkProtocol(ndx3);
	if (!(ndx4=st.nextToken()).equals("n-u-l-l")) setPassword(ndx4);
	// The port token must parse as an int, or NumberFormatException is thrown.
	if (!(ndx5=st.nextToken()).equals("n-u-l-l")) setPortNumber(Integer.parseInt(ndx5));
	if (!(ndx6=st.nextToken()).equals("n-u-l-l")) setRoleName(ndx6);
	if (!(ndx7=st.nextToken()).equals("n-u-l-l")) setServerName(ndx7);
	if (!(ndx8=st.nextToken()).equals("n-u-l-l")) setUser(ndx8);
	if (!(ndx9=st.nextToken()).equals("n-u-l-l")) setConnectionOptions(ndx9);
	// The URL is rebuilt so that getURL reflects the restored values.
	constructURL();
	} // setAllValues(allValues)

	/**
	 * Sets the connection options for this DataSource
	 */
	public void setConnectionOptions(String connectionOptions)
	{
	this.connectOptions = connectionOptions;
	} // setConnectionOptions

	/**
	 * Sets the data source name for this DataSource
	 * @param dataSourceName the data source name for this DataSource
	 */
	public void setDataSourceName(String dataSourceName) throws NamingException
	{
	this.dataSourceName = dataSourceName;
	} // setDataSourceName

	/**
	 * Sets the database name for this DataSource
	 * @param databaseName the database name for this DataSource
	 */
	public void setDatabaseName(String databaseName)
	{
	this.databaseName = databaseName;
	} // setDatabaseName

	/**
	 * Sets the description
	 * @param description the description to set
	 */
	public void setDescription(String description)
	{
	this.description = description;
	} // setDescription

	/**
	 * Sets the log writer for this DataSource.
	 * @param writer The new PrintWriter. 
	 * @exception SQLException if a database access error occurs
	 */
	public void setLogWriter(PrintWriter writer) throws SQLException
	{
	traceOutThread("setLogWriter(" + writer + ")");
	// This replaces the log writer for the whole JVM, which also changes where traceOutThread
	// output goes.
	DriverManager.setLogWriter(writer);
	} // setLogWriter()

	/**
	 * Sets the maximum time in seconds that this data source can wait while attempting to connect to a database. 
	 * @param seconds The login time-out, in seconds, for connecting to a database.
	 * @exception SQLException - If a database access error occurs
	 */
	public void setLoginTimeout(int seconds) throws SQLException
	{
	traceOutThread("setLoginTimeout(" + seconds + ")");
	// This sets the DriverManager timeout, which is shared by every driver in the JVM.
	DriverManager.setLoginTimeout(seconds);
	} // setLoginTimeout()

	/**
	 * Sets the network protocol for this DataSource.
         * @param networkProtocol The network protocol
	 */
	public void setNetworkProtocol(String networkProtocol)
	{
	this.networkProtocol = networkProtocol;
	} // setNetworkProtocol
 
	/**
	 * Sets the password for this DataSource
	 * @param password the password for this DataSource
	 */
	public void setPassword(String password)
	{
	this.password = password;
	} // setPassword

	/**
	 * Sets the port number for this DataSource
	 * @param portNumber the port number for this DataSource
	 */
	public void setPortNumber(int portNumber)
	{
	// The port is stored as text so that the marker can stand for an unset port. constructURL and
	// getAllValues use this string form.
	this.portNumber = String.valueOf(portNumber);
	} // setPortNumber

	/**
	 * Sets the role name for this DataSource
	 * @param roleName the role name for this DataSource
	 */
	public void setRoleName(String roleName)
	{
	this.roleName = roleName;
	} // setRoleName

	/**
	 * Sets the server name for this DataSource
	 * @param serverName the server name for this DataSource
	 */
	public void setServerName(String serverName)
	{
	this.serverName = serverName;
	} // setServerName

	/** 
	 * Sets the username for this data source
	 * @param user the username for this data source
	 */
	public void setUser(String user)
	{
	this.user = user;
	} // setUser


	/**
	 * The driver logs through the DriverManager log writer, not java.util.logging.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException
	{
	throw new SQLFeatureNotSupportedException("Method not supported");
	} // getParentLogger

	public <T> T unwrap(Class<T> iface) throws SQLException
	{
	return hit.db2sql.Db2SqlUtil.unwrap(this, iface);
	} // unwrap

	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
	return iface.isInstance(this);
	} // isWrapperFor


	protected void traceOutThread(String text)
	{
		// DriverManager.println writes only when a DriverManager log writer is set, so tracing
		// costs little otherwise.
		DriverManager.println("[hitdb2]["+this+"][t:"+Thread.currentThread().getName()+"] " + text);
	} // trace


	protected void traceOutThread(String text,Object obj)
	{
		// obj must not be null, because toString is called on it.
		DriverManager.println("[hitdb2]["+this+"]["+obj.toString()+"][t:"+Thread.currentThread().getName()+"] " + text);
	} // trace


} // class
