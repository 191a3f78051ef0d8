package hit.db2sql;

import hit.db2net.SocketExtras;
import hit.db2net.SocketTimeoutSetter;
import hit.license.LicenseException;
import hit.license.LicenseManager;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The state and services every Db2Connection shares: tracing, the connection count, the open or
 * closed state, the socket, warnings, the licence check and the java.sql.Connection methods
 * Db2Connection does not define.
 */
public abstract class BaseConnection implements Connection
{

  /**
   * Connections open in this JVM, and the last connection id handed out.
   */
  private static int openConnections = 0;

  private static int lastConnectionId = 0;

  protected ConnectionInfo connectionInfo;

  protected DriverSettings driver;

  protected String user;

  protected String password;

  /**
   * Read from the "license" property; registered and checked by checkLicense().
   */
  protected String licenseKey;

  protected boolean autoCommit;

  protected int isolationLevel;

  protected int traceLevel;

  protected DatabaseMetaData metaData;

  /**
   * The socket and its (possibly compressed) streams.
   */
  protected SocketExtras socketExtras;

  protected int connectionId;

  /**
   * The last fatal I/O error on the socket, null while the connection is sound.
   */
  protected IOException lastError;

  // Reply state kept by DdmReplyParser
  int typdefCode;

  int severityCode;

  boolean ddm6OrAbove;

  DatabaseInfo databaseInfo;

  /**
   * The single-byte CCSID sent in ACCRDB, the data CCSID.
   */
  int ccsidSbc;

  /**
   * Set once the package has been loaded on this connection.
   */
  boolean packageLoaded = false;

  private boolean closed = true;

  /**
   * Whether this connection is in the connection count.
   */
  private boolean counted = false;

  private int lastHandle = 0;

  private SQLWarning warnings = null;

  private boolean readOnly = false;

  private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();

  protected BaseConnection(DriverSettings driver, ConnectionInfo connectionInfo) throws SQLException
  {
    this.driver = driver;
    this.connectionInfo = connectionInfo;
  }

  /**
   * A bare connection on a socket of its own: no configuration, no licence check, not counted.
   */
  protected BaseConnection(DriverSettings driver, String serverName, int portNumber) throws IOException
  {
    this.driver = driver;
    socketExtras = new SocketExtras(new Socket(serverName, portNumber), null);
    closed = false;
  }

  protected BaseConnection(DriverSettings driver, String destinationName, Properties driverProp,
      Properties connProps) throws SQLException
  {
    this.driver = driver;
  }

  protected abstract int getProductId();

  protected abstract int getConnectionCount() throws SQLException;

  protected abstract void commitWork(boolean isCommit) throws SQLException;

  // Trace and log

  public int getTraceLevel()
  {
    return traceLevel;
  }

  public void trace(String message)
  {
    if (traceLevel > 0)
    {
      DriverManager.println("[hitdb2][" + Thread.currentThread().getName() + "] " + message);
    }
  }

  /**
   * Traces a message on behalf of a statement, XA resource or other object of this connection.
   */
  public void trace(String message, Object source)
  {
    if (traceLevel > 0)
    {
      trace("[" + source + "] " + message);
    }
  }

  public void traceInfo(String message)
  {
    trace(message);
  }

  public void traceWarning(String message)
  {
    trace("WARNING: " + message);
  }

  /**
   * Names a DDM request the given object is about to send.
   */
  public void traceRequest(String request, Object sender)
  {
    trace("SEND " + request, sender);
  }

  public void logClientSync(String message)
  {
    trace(message);
  }

  public void log(String message)
  {
    trace(message);
  }

  // Connection count and ids

  public static synchronized int connectionCount()
  {
    return openConnections;
  }

  protected void incrementConnectionCount()
  {
    synchronized (BaseConnection.class)
    {
      if (!counted)
      {
        counted = true;
        openConnections++;
      }
    }
  }

  protected void decrementConnectionCount()
  {
    synchronized (BaseConnection.class)
    {
      if (counted)
      {
        counted = false;
        openConnections--;
      }
    }
  }

  protected static synchronized int nextConnectionId()
  {
    return ++lastConnectionId;
  }

  // Open and closed state

  /**
   * Initializations that do not depend on any property: a new connection has its defaults
   * already, so there are none.
   */
  protected void initDefaults() throws SQLException
  {
  }

  /**
   * Runs once the socket is open and before the DRDA connect: the connection counts as open from
   * here, and the licence is checked.
   */
  protected void openConnection(BaseConnection con, ConnectionInfo info) throws SQLException
  {
    ccsidSbc = ((Db2Connection) con).ccsid;
    closed = false;
    incrementConnectionCount();
    try
    {
      checkLicense();
    }
    catch (SQLException e)
    {
      decrementConnectionCount();
      release();
      throw e;
    }
  }

  /**
   * Registers the licence key when one is given and refuses the connection unless a registered
   * licence is valid for this product and the number of open connections, this one included.
   */
  protected void checkLicense() throws SQLException
  {
    if (licenseKey != null && licenseKey.length() > 0)
    {
      LicenseManager.register(licenseKey);
    }
    LicenseException e = LicenseManager.hasLicense(getProductId(), getConnectionCount());
    if (e != null)
    {
      throw new SQLException(e.getMessage());
    }
  }

  protected void checkOpen() throws SQLException
  {
    if (closed)
    {
      throw new SQLException("Connection is closed", "08003");
    }
  }

  /**
   * True when close() must leave the connection as it is: it is closed already.
   */
  protected boolean isClosedAlready() throws SQLException
  {
    return closed;
  }

  public boolean isConnectionClosed()
  {
    return closed;
  }

  public boolean isClosed() throws SQLException
  {
    return closed;
  }

  public void close() throws SQLException
  {
    release();
  }

  private void release()
  {
    closed = true;
    warnings = null;
    metaData = null;
    try
    {
      socketExtras.close();
    }
    catch (IOException e)
    {
      trace("Failed to close the socket: " + e);
    }
  }

  public boolean isValid(int timeout) throws SQLException
  {
    if (timeout < 0)
    {
      throw new SQLException("Invalid timeout: " + timeout);
    }
    return !closed && lastError == null;
  }

  /**
   * Hands out the statement handles of this connection, numbered from 1.
   */
  protected synchronized int allocateHandle()
  {
    return ++lastHandle;
  }

  protected boolean isPackageLoaded()
  {
    return packageLoaded;
  }

  /**
   * Sets the read timeout of the socket; 0 means no timeout.
   */
  public void setTimeout(int seconds)
  {
    new SocketTimeoutSetter(socketExtras.getSocket(), seconds * 1000);
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
  {
    checkOpen();
    new SocketTimeoutSetter(socketExtras.getSocket(), milliseconds);
  }

  public int getNetworkTimeout() throws SQLException
  {
    checkOpen();
    try
    {
      return socketExtras.getSocket().getSoTimeout();
    }
    catch (SocketException e)
    {
      throw new SQLException(e.getMessage());
    }
  }

  // Transactions

  public boolean getAutoCommit() throws SQLException
  {
    checkOpen();
    return autoCommit;
  }

  public int getTransactionIsolation() throws SQLException
  {
    checkOpen();
    return isolationLevel;
  }

  public void commit() throws SQLException
  {
    trace("commit()");
    commitWork(true);
  }

  public void rollback() throws SQLException
  {
    trace("rollback()");
    commitWork(false);
  }

  // Warnings

  void addWarning(String message, DB2Statement statement)
  {
    trace("WARNING: " + message, statement);
    if (statement != null) statement.addWarning(message);
    SQLWarning warning = new SQLWarning(message);
    if (warnings == null)
    {
      warnings = warning;
    }
    else
    {
      warnings.setNextWarning(warning);
    }
  }

  public SQLWarning getWarnings() throws SQLException
  {
    checkOpen();
    return warnings;
  }

  public void clearWarnings() throws SQLException
  {
    checkOpen();
    warnings = null;
  }

  // Escape processing

  /**
   * Translates the JDBC escape clauses {fn ...}, {d ...}, {t ...}, {ts ...}, {call ...},
   * {oj ...} and {escape ...}; nested clauses are translated first and quoted text is left alone.
   */
  public String nativeSQL(String sql) throws SQLException
  {
    if (sql.indexOf('{') < 0)
    {
      return sql;
    }
    StringBuffer result = new StringBuffer();
    if (translateEscapes(sql, 0, result) < sql.length())
    {
      throw new SQLException("Unbalanced escape clause: " + sql, "42000");
    }
    return result.toString();
  }

  /**
   * Copies sql from pos to result until an unmatched '}' or the end, and returns the position
   * reached.
   */
  private int translateEscapes(String sql, int pos, StringBuffer result) throws SQLException
  {
    while (pos < sql.length())
    {
      char c = sql.charAt(pos);
      if (c == '\'' || c == '"')
      {
        int end = sql.indexOf(c, pos + 1);
        if (end < 0)
        {
          end = sql.length() - 1;
        }
        result.append(sql, pos, end + 1);
        pos = end + 1;
      }
      else if (c == '{')
      {
        StringBuffer clause = new StringBuffer();
        pos = translateEscapes(sql, pos + 1, clause);
        if (pos >= sql.length())
        {
          throw new SQLException("Unbalanced escape clause: " + sql, "42000");
        }
        result.append(translateEscape(clause.toString().trim()));
        pos++;
      }
      else if (c == '}')
      {
        return pos;
      }
      else
      {
        result.append(c);
        pos++;
      }
    }
    return pos;
  }

  private String translateEscape(String clause)
  {
    int i = 0;
    while (i < clause.length() && Character.isLetter(clause.charAt(i)))
    {
      i++;
    }
    String keyword = clause.substring(0, i).toLowerCase();
    String body = clause.substring(i).trim();
    if (keyword.equals("fn"))
    {
      return Db2SqlUtil.translateFunctionCall(body);
    }
    if (keyword.equals("d"))
    {
      return "DATE(" + body + ")";
    }
    if (keyword.equals("t"))
    {
      return "TIME(" + body + ")";
    }
    if (keyword.equals("ts"))
    {
      return "TIMESTAMP(" + body + ")";
    }
    if (keyword.equals("call"))
    {
      return "CALL " + body;
    }
    if (keyword.equals("oj"))
    {
      return body;
    }
    if (keyword.equals("escape"))
    {
      return "ESCAPE " + body;
    }
    return "{" + clause + "}";
  }

  // java.sql.Connection methods without DB2 counterparts

  public String getCatalog() throws SQLException
  {
    return null;
  }

  /**
   * Catalogs are not supported, so this is ignored.
   */
  public void setCatalog(String catalog) throws SQLException
  {
  }

  public boolean isReadOnly() throws SQLException
  {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) throws SQLException
  {
    checkOpen();
    this.readOnly = readOnly;
  }

  public Map<String, Class<?>> getTypeMap() throws SQLException
  {
    return typeMap;
  }

  public void setTypeMap(Map<String, Class<?>> map) throws SQLException
  {
    typeMap = map;
  }

  public String getSchema() throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public void setSchema(String schema) throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public Properties getClientInfo() throws SQLException
  {
    return new Properties();
  }

  public String getClientInfo(String name) throws SQLException
  {
    return null;
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException
  {
    throw new SQLClientInfoException("Client info not supported", null);
  }

  public void setClientInfo(String name, String value) throws SQLClientInfoException
  {
    throw new SQLClientInfoException("Client info not supported", null);
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public Blob createBlob() throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public Clob createClob() throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public NClob createNClob() throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public SQLXML createSQLXML() throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public void abort(Executor executor) throws SQLException
  {
    if (!closed)
    {
      close();
    }
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    return Db2SqlUtil.unwrap(this, iface);
  }
}
