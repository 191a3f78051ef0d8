/*
 * Opens and runs one client connection to a Db2 server. Settings come from the connection
 * properties with a config object as the fallback, and loadConfigFromProperties must run first
 * because it sets the host, port, SSL choice and the 256-entry section arrays. establishConnection
 * then opens a plain socket (with failover to alternate servers) or an SSL socket, opens the
 * session, and applies SQL id and function path through a short-lived PackageConnection.
 * Statements draw numbered sections from allocateCursor and releaseCursor, and chainStatement
 * links their request writers onto the socket stream. Commit, rollback and isolation changes go
 * through temporary PackageConnections, and executed SQL can be recorded into a generated Java
 * source file.
 */
package hit.db2sql;

import hit.db2.Db2BaseConfig;
import hit.db2.Db2DefaultConfig;
import hit.db2.Db2Driver;
import hit.db2.Db2StaticSql;
import hit.db2net.SocketExtras;
import hit.license.LicenseManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class extends class BaseConnection and implements interface Connection.
 * This is the class that is called by the JDBC application.
 */

public class Db2Connection extends BaseConnection
{

  /**
   * Tail of the request-writer chain: chainStatement links each new writer after this one and then
   * makes the new writer the tail; close() drops it.
   */
  private RequestWriter statementChain = null;

  private ConnectionHandle handleSource = null;

  // Config values

  protected int ccsid;

  /**
   * Set to true at the end of loadConfigFromProperties, after every validation there has passed.
   */
  protected boolean configured;

  /**
   * From fetch_block_size (default 32); loadConfigFromProperties replaces any value outside 1..32
   * with 32.
   */
  protected int fetchBlockSize;

  /**
   * Chooses between the "Hold" and plain package name sets in packageNameFor; overwritten by the
   * use_static_sql class and by setHoldability.
   */
  protected boolean holdCursor;

  /**
   * When true, establishConnection builds the socket through the reflective SSL factory, which
   * skips alternate servers, the timeout and the HTTP header.
   */
  protected boolean useSsl;

  /**
   * Trimmed and upper-cased, then passed to the SSL factory as "server_fingerprint";
   * caCertFingerprint goes the same way as "ca_fingerprint".
   */
  protected String serverCertFingerprint;

  protected String caCertFingerprint;

  /**
   * Split on space, comma, tab, CR and LF to look for an "http" token, and also handed whole to
   * SocketExtras.
   */
  protected String connectionOptions;

  protected boolean pendingFlag = false;

  private int sessionState = 1;

  /**
   * Indexed by section number minus one; allocateCursor only hands out the first 246 of the 256
   * entries.
   */
  private boolean cursorsInUse[];

  /**
   * Per-section flag; releaseCursor clears it together with the cursor's in-use mark.
   */
  private boolean sectionFlags[];

  /**
   * Loaded from the "continue_execute_batch" property.
   */
  protected boolean batchExecuteStop;

  private boolean removeTrailingBlanks = false;

  private boolean autoTypeConversion = false;

  private boolean removeSqlWhiteSpaces = false;

  /**
   * Per-section batch flag kept apart from sectionFlags; releaseCursor does not clear it.
   */
  private boolean sectionBatchFlags[];

  /**
   * Raised by one in each incrementCounter call.
   */
  private long operationCount = 0;

  /**
   * rdbName and packageCollectionId are upper-cased and padded to 18, consistencyToken to 8, and
   * currentPackageName is the padded result of packageNameFor.
   */
  String currentPackageName, consistencyToken, rdbName, packageCollectionId,
      serverType, externalName, reportedServerName;

  int statusCode = 0, agentLevel, cmntcpipLevel, sqlamLevel, rdbLevel,
      ccsidmgrLevel, secmgrLevel, syncptmgrLevel, rsyncmgrLevel, xamgrLevel, warningCount,
      updateCount, securityCheckCode;

  String serverProductId, tableText, reportedRdbName, serverReleaseLevel = "";

  int typdefOvrLength, typdefOvrCodePoint, serverCcsidSbc, reportedCodePoint, syntaxErrorCode;

  String serverDiagnostic;

  /**
   * catalogQualifier and searchSchema come straight from the properties, trimmed and upper-cased,
   * empty when absent; traceFile may also come from the config.
   */
  protected String catalogQualifier, searchSchema, traceFile;

  /**
   * Seconds to wait for a connect; 0 means no timeout, and any other value is multiplied by 1000
   * for SocketConnector. It is used only on the alternate-server path.
   */
  protected int connectionTimeout;

  /**
   * Isolation as a constant name such as "TRANSACTION_READ_COMMITTED"; transactionLevel maps it to
   * the int level, and writeStaticSqlHeader copies it into generated code after
   * "java.sql.Connection.".
   */
  protected String transactionIsolation;

  protected boolean pendingCommit = false;

  /**
   * Whether the current sqlid is put in quotes.
   */
  boolean quoteSqlid;

  // Server attributes; these thing change according to server

  protected int serverVersion;

  /**
   * The separate Properties given to the four-argument constructor; only read for XA and XAMGR,
   * and null for the other constructors.
   */
  protected Properties connectionProps;

  /**
   * If true, this connection runs under XA and keeps an XA log.
   */
  protected boolean xaEnabled = false;

  /**
   * If true, this connection will not commit or rollback itself.
   */
  protected boolean xaMgrEnabled = false;

  /**
   * The kind of application server we run in, e.g. "WAS" for WebSphere
   */
  protected String applicationServer;

  /**
   * true means we should turn on Automatic Client Sync Point Manager
   */
  protected boolean acspEnabled;

  /**
   * true means we can defer the Prepare phase of the PreparedStatement to the
   * Execute phase.
   */
  protected boolean deferPps;

  /**
   * true means the Db2 server is version 8.1
   */
  protected boolean db2v81 = false;

  /**
   * Created only when XA=YES is given without XAMGR=YES.
   */
  DatabaseInfo xaContext;

  /**
   * Filled by initXaInfo with fields encoded under ccsidManagerId.
   */
  DatabaseInfo xaLogContext;

  /**
   * Precedence: xa_log_file property, then the config value, then system property
   * hit.db2.xa_log_file, and finally "/hitdb2xa.log".
   */
  protected String xaLogFile;

  // Config values
  protected boolean autoCreatePackages;

  /**
   * Taken from config_class, or from an rdbname that starts with "@" when config_class is blank.
   */
  protected String configClass;

  /**
   * Supplies the default for nearly every setting and gets initializeConnection as the last step
   * of establishConnection.
   */
  Db2BaseConfig config;

  /**
   * Path of the generated source file; empty turns recording off, and it is forced empty when
   * use_static_sql is set.
   */
  protected String recordStaticSqlFile;

  /**
   * Open only between writeStaticSqlHeader and close(); recordStaticSql writes nothing while it is
   * null.
   */
  protected PrintWriter recordStaticSqlWriter = null;

  /**
   * SQL texts already written to the generated file; its size after each addition gives the next
   * section number.
   */
  protected Vector recordedStatements = null;

  /**
   * Holds the bind_static_sql class name first, then is overwritten with the use_static_sql value.
   */
  protected String staticSqlClass;

  protected boolean staticSqlBound = false;

  protected boolean staticSqlUsed = false;

  protected Db2StaticSql staticSql = null;

  /**
   * CCSID used by initXaInfo when encoding the XA log fields.
   */
  protected int ccsidManagerId = 500;

  /**
   * Built-in package names; loadConfigFromProperties replaces each one with the non-blank config
   * value, upper-cased and padded to 18.
   */
  protected String packageNameNone = "HITJ25C0";

  protected String packageNameRun = "HITJ25C1";

  protected String packageNameRcm = "HITJ25C2";

  protected String packageNameRpr = "HITJ25C3";

  protected String packageNameSer = "HITJ25C4";

  protected String packageNameHoldNone = "HITJ25H0";

  protected String packageNameHoldRun = "HITJ25H1";

  protected String packageNameHoldRcm = "HITJ25H2";

  protected String packageNameHoldRpr = "HITJ25H3";

  protected String packageNameHoldSer = "HITJ25H4";

  /**
   * Starts as the URL host or the config server name; after a failover it holds the alternate
   * server that accepted the connection.
   */
  String serverName;

  /**
   * From the URL, or from the config (default 446) when the URL has none; replaced on failover
   * like serverName.
   */
  int portNumber;

  /**
   * Sent as SET CURRENT SQLID by applySessionSettings when non-empty; quoted first when quoteSqlid
   * is set.
   */
  protected String currentSqlid;

  protected String currentFunctionPath;

  /**
   * From disconnect_on_ioe; defaults to YES when neither the property nor the config sets it.
   */
  protected boolean disconnectOnIoe;

  /**
   * Null rather than empty when no text is configured.
   */
  protected String appendCreateTable;

  protected String jobName;

  /**
   * Parsed by Db2SqlUtil.parseParameterList into String[] entries of host and port; a null port
   * means the primary port.
   */
  protected String alternateServers;

  protected boolean closingFlag = false;

  /**
   * Assigned directly by new Socket(...) or indirectly by SocketConnector during a timed connect.
   */
  protected Socket socket = null;

  /**
   * Set by SocketConnector when a timed connect fails; its text becomes the failure message, or
   * "Connection timeout" when it stays null.
   */
  protected Exception connectException = null;

  protected boolean ccsidMbcReceived = false;

  public Db2Connection(DriverSettings driverSettings, ConnectionInfo connectionInfo)
      throws SQLException
  {
    // Uses a ready ConnectionInfo, so connectionProps stays null and the XA and XAMGR options are
    // never read on this path.
    super(driverSettings, connectionInfo);
    this.connectionInfo = connectionInfo;
    establishConnection(driverSettings);
  }

  public Db2Connection(DriverSettings driverSettings, String serverName, int portNumber)
      throws IOException
  {
    // Does not call establishConnection: no config is loaded and the section arrays stay
    // unallocated.
    super(driverSettings, serverName, portNumber);
  }

  public Db2Connection(DriverSettings driverSettings, String destinationName, Properties driverProp,
      Properties connProps) throws SQLException
  {
    super(driverSettings, destinationName, driverProp, connProps);
    // keep the password out of the log
    Properties loggedProps = driverProp;
    // Only a clone is masked, so the caller's Properties keep the real password for the connection
    // itself.
    if (driverProp != null && driverProp.getProperty("password") != null)
    {
      loggedProps = (Properties) driverProp.clone();
      loggedProps.setProperty("password", "********");
    }
    java.sql.DriverManager.println("[hitdb2][" + Thread.currentThread().getName()
        + "] new connection (" + driverSettings + ", " + destinationName + ", " + loggedProps + ", " + connProps
        + ")");
    connectionProps = connProps;
    // A null ConnectionInfo means the URL was not accepted, which fails at once before any config
    // is loaded.
    connectionInfo = driverSettings.createConnectionInfo(destinationName, driverProp);
    if (connectionInfo == null)
    {
      throw new SQLException("Invalid URL: \"" + destinationName + "\"");
    }
    establishConnection(driverSettings);
  }

  /**
   * Opens a temporary PackageConnection and sends SET CURRENT SQLID and SET CURRENT FUNCTION PATH
   * for non-empty values. A failing SET is only logged, but a failure to create or connect the
   * temporary connection propagates to openConnection. Both strings are non-null once
   * loadConfigFromProperties has run.
   */
  protected synchronized void applySessionSettings(ConnectionInfo info) throws SQLException
  {
    PackageConnection tempConnection = null;
    boolean success = false;
    try
    {
      tempConnection = new PackageConnection(this);
      this.trace("created " + tempConnection, this);
      tempConnection.connect(info);
      try
      {
        if (currentSqlid.length() > 0)
        {
          String sqlid = currentSqlid;
          // For example, with quoteSqlid set, ADMIN becomes 'ADMIN', while a value that already
          // starts with a quote is sent unchanged.
          if (quoteSqlid)
          {
            if (sqlid.charAt(0) != '\'')
            {
              sqlid = "'" + sqlid + "'";
            }
          }
          tempConnection.executeUpdate("SET CURRENT SQLID=" + sqlid);
        }
      }
      catch (Exception e)
      {
        DriverManager
            .println("[hitdb2] Failed to set current sqlid: " + currentSqlid + ", exception: " + e);
      }
      try
      {
        if (currentFunctionPath.length() > 0)
        {
          tempConnection.executeUpdate("SET CURRENT FUNCTION PATH=" + currentFunctionPath);
        }
      }
      catch (Exception e)
      {
        DriverManager.println("[hitdb2] Failed to set current function path: " + currentFunctionPath
            + ", exception: " + e);
      }
      // Reached only when connect and both SET blocks finished; the finally block closes the
      // temporary connection only in that case.
      success = true;
    }
    finally
    {
      if (tempConnection != null)
      {
        if (success)
        {
          tempConnection.close();
        }
        tempConnection = null;
      }
    }
  }

  protected String booleanToYesNo(boolean value)
  {
    return value ? "yes" : "no";
  }

  /**
   * Closes the Connection unless it is closed already.
   * @throws SQLException SQL error.
   */
  public synchronized void close() throws SQLException
  {
    // Closing twice is allowed: the second call only finishes an open recording file and skips the
    // count, the monitor and super.close().
    trace("close()(connection id:" + connectionId + ")");
    // This finishes the generated static SQL class, closing the constructor and class braces that
    // writeStaticSqlHeader left open. It runs even when the connection is closed already.
    if (recordStaticSqlWriter != null)
    {
      recordStaticSqlWriter.println("    }");
      recordStaticSqlWriter.println("}");
      recordStaticSqlWriter.close();
      recordStaticSqlWriter = null;
    }
    // On a closed connection nothing else happens, and the connection count
    // is not decremented again.
    if (!isClosedAlready())
    {
      // The count goes down before super.close(), so the count in the trace line already excludes
      // this connection.
      decrementConnectionCount();
      trace("NUMBER OF CONNECTIONS REMAINS OPENED: " + connectionCount());
      Db2Monitor.fire(this, Db2Monitor.CLOSE);
      handleSource = null;
      statementChain = null;
      metaData = null;
      super.close();
    }
  }

  /**
   * Creates a JDBC Statement for this connection.
   * @return JDBC Statement
   * @exception SQLException SQL error.
   */
  public Statement createStatement() throws SQLException
  {
    trace("createStatement()");
    checkOpen();
    // Fails through checkOpen before any statement object is built on a closed connection.
    DB2Statement statement = new DB2Statement(this);
    trace("returned Statement " + statement.toString());
    return statement;
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
  {
    trace("createStatement(" + resultSetType + "," + resultSetConcurrency + ")");
    checkOpen();
    DB2Statement statement = new DB2Statement(this, resultSetType, resultSetConcurrency);
    trace("returned Statement " + statement.toString());
    return statement;
  }

  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException
  {
    trace("createStatement(" + resultSetType + "," + resultSetConcurrency + "," + resultSetHoldability + ")");
    checkOpen();
    // Only HOLD_CURSORS_OVER_COMMIT maps to holding cursors; any other holdability value means
    // close at commit.
    DB2Statement statement = new DB2Statement(this, resultSetType, resultSetConcurrency,
        resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
    trace("returned Statement " + statement.toString());
    return statement;
  }

  /**
   * Returns defaultValue, trimmed, when value is null or blank, and value trimmed otherwise; for
   * example ("  x ", "d") gives "x" and (" ", "446") gives "446". defaultValue must be non-null
   * whenever value is blank.
   */
  protected String nonBlankOrDefault(String value, String defaultValue)
  {
    if (value == null || value.trim().length() == 0)
    {
      value = defaultValue;
    }
    return value.trim();
  }

  /**
   * A null name creates an unnamed savepoint; Db2Savepoint supplies the name used in the SQL. The
   * statement runs through executeSql on a throwaway Statement.
   */
  private Savepoint createSavepoint(String name) throws SQLException
  {
    Db2Savepoint point = new Db2Savepoint(name);
    executeSql("SAVEPOINT " + point.getName() + " UNIQUE " + "ON ROLLBACK RETAIN CURSORS "
        + "ON ROLLBACK RETAIN LOCKS");
    return point;
  }

  /**
   * Ends the current unit of work: true commits, false rolls back, each through a temporary
   * PackageConnection.
   */
  protected synchronized void commitWork(boolean isCommit) throws SQLException
  {
    PackageConnection tempConnection = null;
    if(this.getTraceLevel()>=5)
    {
      trace("DOCOMMIT(" + isCommit + ")");
    }
    checkOpen();

    // Under XA or an external XA manager nothing is sent, so the transaction is left to that
    // manager.
    if (isXaOrXaMgr())
    {
      return;
    }

    try
    {
      tempConnection = new PackageConnection(this);
      tempConnection.endTransaction(isCommit);
    }
    finally
    {
      // The temporary connection is closed even when endTransaction throws, and the exception
      // still propagates.
      if (tempConnection != null)
      {
        tempConnection.close();
        tempConnection = null;
      }
    }
  }

  /**
   * Runs one SQL text on a new Statement, which is always closed afterwards even if execute
   * throws.
   */
  protected void executeSql(String sql) throws SQLException
  {
    Statement statement = createStatement();
    try
    {
      statement.execute(sql);
    }
    finally
    {
      statement.close();
    }
  }

  /**
   * Only connections in auto-commit mode are closed when garbage-collected; others are left as
   * they are.
   */
  public synchronized void finalize() throws Throwable
  {
    if (autoCommit)
    {
      trace("finalize()");
      close();
    }
    super.finalize();
  }

  protected int getConnectionCount() throws SQLException
  {
    return BaseConnection.connectionCount();
  }

  /**
   * First-fit scan over entries 0..245 that marks the slot and returns a 1-based section. For
   * example, with sections 1 and 2 in use it marks index 2 and returns 3. Once all 246 are taken
   * it throws, even though the arrays hold 256.
   */
  protected synchronized int allocateCursor() throws SQLException
  {
    for (int i = 0; i < 246; i++)
    {
      if (!cursorsInUse[i])
      {
        cursorsInUse[i] = true;
        return i + 1;
      }
    }
    throw new SQLException("[GETCURSOR] Exceeded maximum number of "
        + "SQL statements in package (246)");
  }

  /**
   * @return The number of operations done through this Connection
   */
  protected long getOperationCount()
  {
    return operationCount;
  }

  public int getHoldability() throws SQLException
  {
    return holdCursor ? ResultSet.HOLD_CURSORS_OVER_COMMIT : ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    checkOpen();
    // Built lazily and cached; close() sets it to null.
    if (metaData == null)
    {
      metaData = new Db2MetaData(this, (Db2Driver) driver);
    }
    trace("getMetaData() returns " + metaData);
    return metaData;
  }

  // Find package name
  protected String packageNameFor(boolean holdCursor)
  {
    String result;
    if (holdCursor)
    {
      switch (isolationLevel)
      {
      case Connection.TRANSACTION_READ_UNCOMMITTED:
        result = packageNameHoldRun;
        break;
      case Connection.TRANSACTION_READ_COMMITTED:
        result = packageNameHoldRcm;
        break;
      case Connection.TRANSACTION_REPEATABLE_READ:
        result = packageNameHoldRpr;
        break;
      case Connection.TRANSACTION_SERIALIZABLE:
        result = packageNameHoldSer;
        break;
      default:
        result = packageNameHoldNone;
      }
    }
    else
    {
      switch (isolationLevel)
      {
      case Connection.TRANSACTION_READ_UNCOMMITTED:
        result = packageNameRun;
        break;
      case Connection.TRANSACTION_READ_COMMITTED:
        result = packageNameRcm;
        break;
      case Connection.TRANSACTION_REPEATABLE_READ:
        result = packageNameRpr;
        break;
      case Connection.TRANSACTION_SERIALIZABLE:
        result = packageNameSer;
        break;
      default:
        result = packageNameNone;
      }
    }
    return Db2SqlUtil.padRight(result, 18);
  }

  /**
   * Returns the Product ID.
   */
  protected int getProductId()
  {
    // Constant reported in the trace dump of loadConfigFromProperties.
    return 80;
  }

  // Change JDBC isolation level name to its constant
  protected int transactionLevel(String level)
  {
    // Matches full JDBC constant names without regard to case; anything else, such as
    // "SERIALIZABLE" without its prefix, gives READ_COMMITTED. level must be non-null.
    if (level.equalsIgnoreCase("TRANSACTION_READ_COMMITTED"))
    {
      return Connection.TRANSACTION_READ_COMMITTED;
    }
    if (level.equalsIgnoreCase("TRANSACTION_READ_UNCOMMITTED"))
    {
      return Connection.TRANSACTION_READ_UNCOMMITTED;
    }
    if (level.equalsIgnoreCase("TRANSACTION_NONE"))
    {
      return Connection.TRANSACTION_NONE;
    }
    if (level.equalsIgnoreCase("TRANSACTION_REPEATABLE_READ"))
    {
      return Connection.TRANSACTION_REPEATABLE_READ;
    }
    if (level.equalsIgnoreCase("TRANSACTION_SERIALIZABLE"))
    {
      return Connection.TRANSACTION_SERIALIZABLE;
    }
    return Connection.TRANSACTION_READ_COMMITTED;
  }

  protected void incrementCounter()
  {
    // Also raises the shared connection count, not only this connection's operation counter, and
    // then fires a COUNT event.
    incrementConnectionCount();
    operationCount++;
    Db2Monitor.fire(this, Db2Monitor.COUNT);
  }

  /**
   * Fills xaLogContext for the XA log, encoding each text with ccsidManagerId. The host name is
   * padded or truncated to 18, and the other fields are fixed literals. Any exception is printed
   * and swallowed, so fields after the failing step stay unset and setup carries on.
   */
  protected void initXaInfo()
  {
    if (getTraceLevel() >= 5)
    {
      logClientSync("INITCLIENTSYNCLOG ccsidMgr: " + ccsidManagerId);
    }
    xaLogContext = new DatabaseInfo();

    try
    {
      String hostName = Db2SqlUtil.padOrTruncate(InetAddress.getLocalHost().getHostName(), 18, 18);
      xaLogContext.rdbNameBytes = CharConverter.encode(ccsidManagerId, hostName.toCharArray());
      xaLogContext.logNameBytes = CharConverter.encode(ccsidManagerId,
          Db2SqlUtil.padRight("HITJDBCXALOG", 18).toCharArray());
      xaLogContext.logTimestampBytes = CharConverter.encode(ccsidManagerId, "200203121300001234".toCharArray());
      xaLogContext.connectionTokenBytes = CharConverter.encode(ccsidManagerId, "ABCD".toCharArray());

      // The six address bytes are the first four bytes of the local address followed by two bytes
      // of 1, and the whole array then goes through encodeBytes.
      byte[] byteAddress = InetAddress.getLocalHost().getAddress();
      xaLogContext.ipAddressBytes = new byte[6];
      System.arraycopy(byteAddress, 0, xaLogContext.ipAddressBytes, 0, 4);
      xaLogContext.ipAddressBytes[4] = 1;
      xaLogContext.ipAddressBytes[5] = 1;
      xaLogContext.ipAddressBytes = CharConverter.encodeBytes(ccsidManagerId, xaLogContext.ipAddressBytes);

      xaLogContext.tcpHostBytes = CharConverter.encode(ccsidManagerId, hostName.trim().toCharArray());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  protected void writeStaticSqlHeader() throws SQLException
  {
    try
    {
      // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f", so the substrings give the eight digits
      // yyyymmdd, which are written as the consistency token.
      String now = (new Timestamp((new Date()).getTime())).toString();
      String date = now.substring(0, 4) + now.substring(5, 7) + now.substring(8, 10);
      // FileOutputStream replaces any existing file at this path.
      recordStaticSqlWriter = new PrintWriter(new FileOutputStream(recordStaticSqlFile));
      recordStaticSqlWriter.println("// " + recordStaticSqlFile);
      recordStaticSqlWriter.println("// Generated " + now);
      recordStaticSqlWriter.println("");
      recordStaticSqlWriter.println("import java.lang.*;");
      recordStaticSqlWriter.println("import java.util.*;");
      recordStaticSqlWriter.println("");
      // The angle-bracket names are written literally as placeholders, and the constructor body is
      // left open for the addStatement lines written by recordStaticSql.
      recordStaticSqlWriter.println("public class <CLASS NAME> extends hit.db2.Db2StaticSql");
      recordStaticSqlWriter.println("{");
      recordStaticSqlWriter.println("    public <CLASS NAME>()");
      recordStaticSqlWriter.println("    {");
      recordStaticSqlWriter.println("        super();");
      recordStaticSqlWriter.println("");
      recordStaticSqlWriter.println("        setPackageName(\"<PACKAGE NAME>\");");
      recordStaticSqlWriter.println("        setPackageCollectionId(\"<PACKAGE COLLECTION ID>\");");
      recordStaticSqlWriter.println("        setDefaultQualifier(\"\");");
      recordStaticSqlWriter.println("        setConsToken(\"" + date + "\");");
      recordStaticSqlWriter.println("        setHoldCursor(" + holdCursor + ");");
      recordStaticSqlWriter.println("        setTransactionIsolation(java.sql.Connection."
          + transactionIsolation + ");");

      recordStaticSqlWriter.flush();
    }
    catch (Exception e)
    {
      // Any failure, including failure to open the file, becomes an SQLException that carries only
      // the message.
      throw new SQLException(e.getMessage());
    }
  }

  /**
   * record_static_sql: a statement that ran is added to the generated class once per text, in the
   * next section. params holds SQLTYPE, length, CCSID, precision and scale per parameter.
   */
  synchronized void recordStaticSql(String sql, int[] params)
  {
    // Duplicates are found by exact text, so the same SQL with different spacing is recorded
    // twice.
    if (recordStaticSqlWriter == null || recordedStatements.contains(sql))
    {
      return;
    }
    recordedStatements.addElement(sql);
    StringBuffer line = new StringBuffer("        addStatement(\"");
    for (int i = 0; i < sql.length(); i++)
    {
      char c = sql.charAt(i);
      // Escapes for a Java string literal: quote and backslash get a backslash, and CR and LF
      // become \r and \n; for example a"b\c becomes a\"b\\c.
      line.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c == '\r' ? "\\r" : String.valueOf(c));
    }
    // The section number is the list size after adding, so the first recorded statement gets 1 and
    // the second gets 2.
    line.append("\", new hit.db2sql.SocketStream(").append(recordedStatements.size()).append(", null, ");
    // No parameters writes the literal null; params {1, 2, 3} writes "new int[] {1, 2, 3}".
    if (params.length == 0)
    {
      line.append("null");
    }
    else
    {
      line.append("new int[] {");
      for (int i = 0; i < params.length; i++)
      {
        line.append(i == 0 ? "" : ", ").append(params[i]);
      }
      line.append("}");
    }
    recordStaticSqlWriter.println(line.append("));"));
    recordStaticSqlWriter.flush();
  }

  /**
   * Sends one request line followed by two CR LF pairs, then reads and drops response bytes until
   * two CR LF pairs have been seen. A pair counts only when CR is directly followed by LF; a CR
   * followed by another byte consumes that byte too. The method is static synchronized, so it is
   * serialized across all connections.
   */
  private static synchronized void sendHttpHeader(Socket socket) throws IOException
  {
    DataOutputStream dataStream = new DataOutputStream(socket.getOutputStream());
    dataStream.writeBytes("GET / HTTP/1.0 Accept: */* Connection: Keep-Alive");
    dataStream.writeByte(13);
    dataStream.writeByte(10);
    dataStream.writeByte(13);
    dataStream.writeByte(10);
    // read the response from the Db2 web server (and discard it)
    DataInputStream inputStream = new DataInputStream(socket.getInputStream());
    int lineCount = 2;
    while (lineCount > 0)
    {
      if (inputStream.readByte() == 13 && inputStream.readByte() == 10)
      {
        lineCount--;
      }
    }
  }

  /**
   * Get an "int" property
   */
  protected int getIntProperty(Properties properties, String name, String defaultValue,
      String systemDefault)
  {
    // The property wins when present; otherwise defaultValue if non-blank, else systemDefault. For
    // example, no property and a blank config give "5", which becomes 5. The property value is not
    // trimmed, so " 7" throws NumberFormatException rather than SQLException.
    return Integer.parseInt(properties.getProperty(name, nonBlankOrDefault(defaultValue, systemDefault)));
  }

  public boolean isAutoTypeConversion()
  {
    return autoTypeConversion;
  }

  public boolean isBatchExecuteStop()
  {
    return batchExecuteStop;
  }

  protected synchronized boolean getSectionFlag(int section)
  {
    // Sections are 1-based from 1 to 256; a value outside that range reads as false instead of
    // throwing.
    if (section > 0 && section <= 256)
    {
      return sectionFlags[section - 1];
    }
    return false;
  }

  protected synchronized boolean getSectionBatchFlag(int section)
  {
    return section > 0 && section <= 256 ? sectionBatchFlags[section - 1]
        : false;
  }

  protected boolean isQdb2()
  {
    return serverType.equals("QDB2");
  }

  protected boolean isServerVersionAtLeast()
  {
    // True for a QDB2 server at version 6000 or higher, or for any server type above 8000. For
    // example, QDB2 at 7000 gives true, while another type at exactly 8000 gives false.
    return (isQdb2() && serverVersion >= 6000) || (serverVersion > 8000);
  }

  protected boolean isQdb2Nt()
  {
    return serverType.equals("QDB2/NT") || serverType.equals("QDB2/NT64");
  }

  protected boolean isQdb2Unix()
  {
    return serverType.equals("QDB2/NT") || serverType.equals("QDB2/6000")
        || serverType.equals("QDB2/LINUX") || serverType.equals("QDB2/LINUX390")
        || serverType.equals("QDB2/AIX64") || serverType.equals("QDB2/NT64")
        || serverType.equals("QDB2/LINUXIA64");
  }

  /**
   * True only when no section among the first 246, other than the given one, is in use. For
   * example, with only section 3 in use, isCursorFree(3) is true and isCursorFree(4) is false.
   */
  protected synchronized boolean isCursorFree(int section)
  {
    --section;
    for (int i = 0; i < 246; ++i)
    {
      if (i == section)
      {
        continue;
      }
      if (cursorsInUse[i])
      {
        return false;
      }
    }
    return true;
  }

  protected boolean isQdb2Aix()
  {
    return serverType.equals("QDB2/6000") || serverType.equals("QDB2/AIX64");
  }

  public boolean isRemoveTrailingBlanks()
  {
    return removeTrailingBlanks;
  }

  public boolean isRemoveSqlWhiteSpaces()
  {
    return removeSqlWhiteSpaces;
  }

  protected boolean isQdb2Sun()
  {
    return serverType.equals("QDB2/SUN") || serverType.equals("QDB2/SUN64");
  }

  protected boolean isQsqlds()
  {
    return serverType.equals("QSQLDS/VM") || serverType.equals("QSQLDS/VSE");
  }

  protected boolean isWebSphere()
  {
    return applicationServer.equals("WAS");
  }

  public boolean isXaEnabled()
  {
    return xaEnabled;
  }

  public boolean isXaOrXaMgr()
  {
    return xaEnabled || xaMgrEnabled;
  }

  public boolean isXaMgr()
  {
    return xaMgrEnabled;
  }

  protected void openConnection(BaseConnection con, ConnectionInfo info) throws SQLException
  {
    // The package name is set before the temporary session connection runs, from the holdCursor
    // and isolation values that loadConfigFromProperties loaded.
    super.openConnection(con, info);
    refreshPackageName();
    try
    {
      applySessionSettings(info);
    }
    catch (SQLException e)
    {
      // A refused connect does not stay counted as open, and was never announced to the monitor.
      decrementConnectionCount();
      super.close();
      throw e;
    }
    // Recording starts only after the session settings succeed, so a failed open writes no file.
    if (recordStaticSqlFile.length() > 0)
    {
      recordedStatements = new Vector();
      writeStaticSqlHeader();
    }
  }

  /**
   * Establishes the JDBC application connection: loads the configuration,
   * opens the socket to the primary or an alternate server and opens the
   * connection on it.
   * @throws SQLException Failed to establish connection to Db2 Server.
   */
  void establishConnection(DriverSettings driverSettings) throws SQLException
  {

    // Must come first: it sets serverName, portNumber, useSsl, alternateServers, connectionOptions
    // and the section arrays used below.
    loadConfigFromProperties();
    // Do initializations that don't depend on any property
    initDefaults();

    // Check if XA or an external XA manager is requested
    if (connectionProps != null)
    {
      // XAMGR=YES wins over XA=YES, so when both are given only xaMgrEnabled is set and no
      // xaContext is made. Values are compared without regard to case.
      String xaStr = connectionProps.getProperty("XA");
      String xaMgrStr = connectionProps.getProperty("XAMGR");
      if (xaMgrStr != null && xaMgrStr.equalsIgnoreCase("YES"))
      {
        xaMgrEnabled = true;
      }
      else if (xaStr != null && xaStr.equalsIgnoreCase("YES"))
      {
        xaEnabled = true;
        xaContext = new DatabaseInfo();
      }
    }

    // An "http" option means an HTTP header has to be sent to the server
    // before the conversation starts.
    boolean useHttp = false;
    if (connectionOptions != null)
    {
      // For example, options "ssl, http" split into the tokens "ssl" and "http", which sets
      // useHttp.
      StringTokenizer tokens = new StringTokenizer(connectionOptions, " ,\t\n\r");
      while (tokens.hasMoreTokens())
      {
        String token = tokens.nextToken();
        if (token.equalsIgnoreCase("http"))
        {
          useHttp = true;
          break;
        }
      }
    }

    // PHASE I:: OPEN SOCKET TO THE HOST SERVER

    try
    {
      if (!useSsl)
      {
        // A null list indicates that the list of alternate connections are blank,
        // so all we have to do is try to connect to the primary server and
        // throw an exception if we fail.
        ArrayList altList = null;
        if (alternateServers.length() > 0)
        {
          altList = Db2SqlUtil.parseParameterList(alternateServers);
        }
        // Without alternates a plain connect is made with no timeout, even when connection_timeout
        // is set; failure goes to the outer handler.
        if (altList == null)
        {
          socket = new Socket(serverName, portNumber);
        }
        else
        {
          // Allow an alternate server list.
          try
          {
            // If connection_timeout is 0, connect without a timeout
            if (connectionTimeout == 0)
            {
              socket = new Socket(serverName, portNumber);
            }
            else
            { // Using timeout value
              // SocketConnector reports back through this object's socket or connectException
              // fields, so socket is checked right after the call.
              new SocketConnector().connectWithTimeout(this, serverName, portNumber, connectionTimeout * 1000);
              // At this point we have either a socket set or connectException set
              if (socket == null)
              { // we did not connect so throw
                String exMsg = connectException == null ? "Connection timeout" : connectException.toString();
                throw new Exception(exMsg);
              }
            }
          }
          catch (Exception e)
          {
            logClientSync("Failed to connect to primary server " + serverName + ":" + portNumber + ", exception: "
                + e);

            // Alternates are tried in list order; the first success replaces serverName and
            // portNumber, and failures are only traced.
            int idx;
            for (idx = 0; idx < altList.size(); ++idx)
            {
              String entry[] = (String[]) altList.get(idx);
              String server = entry[0];
              // A missing port reuses the primary port: {"hostB", null} with primary 446 tries
              // hostB:446. A non-numeric port throws outside the inner try, so it ends the whole
              // attempt through the outer handler.
              int port = entry[1] == null ? portNumber : Integer.parseInt(entry[1]);
              logClientSync("Attempting to connect to " + server + ":" + port + "...");
              try
              {
                // If connection_timeout is 0, connect without a timeout
                if (connectionTimeout == 0)
                {
                  socket = new Socket(server, port);
                }
                else
                { // Using timeout value
                  new SocketConnector().connectWithTimeout(this, server, port, connectionTimeout * 1000);
                  // At this point we have either a socket set or connectException set
                  if (socket == null)
                  { // we did not connect so throw
                    String exMsg = connectException == null ? "Connection timeout" : connectException.toString();
                    throw new Exception(exMsg);
                  }
                }
                logClientSync("Connected to " + server + ":" + port);
                serverName = server;
                portNumber = port;
                break;
              }
              catch (Exception e2)
              {
                trace("Failed to connect to alternate server " + server + ":" + port + ", exception: "
                    + e2);
              }
            }

            // idx reaches the list size only when the loop ran without a break, meaning every
            // alternate failed.
            if (idx == altList.size())
            {
              throw new Exception("Failed to connect to any server");
            }
          }
        }
        // The HTTP header goes to whichever server finally accepted the connection.
        if (useHttp)
        {
          sendHttpHeader(socket);
        }
      }
      else
      {
        // The SSL factory class is loaded by name and its static makeSocket(Properties) is invoked
        // with host, port and both fingerprints.
        String socketClass = "hit.db2sql.Db2PhaosSSL";
        try
        {
          Class clss = Class.forName(socketClass);
          Class classes[] = new Class[1];
          classes[0] = Class.forName("java.util.Properties");
          Method makeSocket = clss.getMethod("makeSocket", classes);

          Properties props = new Properties();

          props.setProperty("host", serverName);
          props.setProperty("port", String.valueOf(portNumber));
          props.setProperty("server_fingerprint", serverCertFingerprint);
          props.setProperty("ca_fingerprint", caCertFingerprint);
          Object arglist[] = new Object[1];
          arglist[0] = props;
          socket = (Socket) makeSocket.invoke(null, arglist);
        }
        catch (InvocationTargetException e)
        {
          DriverManager.println(e.getTargetException().getMessage());
          // These SQLExceptions are caught by the outer handler below and rewrapped, so callers
          // see SQLState 08001 with this text inside the message.
          throw new SQLException(e.getTargetException().getMessage(), "58030", -99999);
        }

        catch (Exception e)
        {
          DriverManager.println("Failed to connect (" + e + ").");
          throw new SQLException("Failed to connect (" + e + ").", "58030", -99999);
        }
      }
    }
    catch (Exception e)
    {
      // Every failure while opening the socket, whether plain, alternate or SSL, reaches the
      // caller as SQLState 08001.
      String errMsg = "Cannot open a socket on host: " + serverName + ", port: " + portNumber
          + " (Exception: " + e + ").";
      throw new SQLException(errMsg, "08001", -99999);
    }

    try
    {
      // An IOException from SocketExtras becomes SQLState 58030, while an SQLException from
      // openConnection passes through unchanged.
      socketExtras = new SocketExtras(socket, connectionOptions);
      openConnection(this, super.connectionInfo);
    }
    catch (java.io.IOException e)
    {
      throw new SQLException("Failed to create socket extras (" + e + ").", "58030", -99999);
    }

    // The XA log opens only after the session is up; on failure the count is reduced and the base
    // connection closed, as openConnection does for a failed session setup.
    if (isXaEnabled())
    {
      try
      {
        initXaInfo();
        logClientSync("XA LOG FILE: " + xaLogFile);
        Db2XaLog.open(xaLogFile);
      }
      catch (Exception e)
      {
        DriverManager.println("[hitdb2] Failed to open XA log file: \"" + xaLogFile + "\". " + e.getMessage());
        decrementConnectionCount();
        super.close();
        throw new Db2Exception("Failed to open XA log file: \"" + xaLogFile + "\" " + e.getMessage(), "58031",
            -99999);
      }
    }

    // The id and the OPEN event come only after socket, session and XA log have all succeeded.
    connectionId = nextConnectionId();
    trace("OPEN CONNECTION #" + connectionCount() + " - " + toString() + " (connection id:"
        + connectionId + ")");
    Db2Monitor.fire(this, Db2Monitor.OPEN);
    autoCommit = true;

    // Any initialization the config class may need.
    try
    {
      // This runs last so that the config class sees a fully opened connection with its id
      // assigned. Its exception closes the connection and is rethrown after tracing.
      config.initializeConnection(this);
    }
    catch (SQLException e)
    {
      if (getTraceLevel() > 0)
      {
        trace("Exception while calling initializeConnection()");
      }
      close();
      throw e;
    }
  }

  /**
   * A null or blank value falls back to defaultValue; the text is trimmed, passed through padRight
   * with maxLen, then upper-cased. For example, (" mypkg ", "HITJ25C0", 18) works on "mypkg".
   */
  protected String getUpperTrimmed(String value, String defaultValue, int maxLen)
  {
    if (value == null || value.trim().length() == 0)
    {
      value = defaultValue;
    }
    return Db2SqlUtil.padRight(value.trim(), maxLen).toUpperCase();
  }

  /**
   * The property value, or defaultValue when absent, is trimmed, upper-cased and passed through
   * padRight with maxLen; defaultValue must be non-null.
   */
  protected String getTruncatedProperty(Properties properties, String name, String defaultValue, int maxLen)
  {
    return Db2SqlUtil.padRight(properties.getProperty(name, defaultValue).trim().toUpperCase(), maxLen);
  }

  protected void loadConfigFromProperties() throws SQLException
  {
    // The config object is resolved first because almost every later setting takes its default
    // from it.
    Properties properties = connectionInfo.getProperties();

    configClass = properties.getProperty("config_class", "").trim();
    String rdbname = getTrimmedProperty(properties, "rdbname", "");
    // For example, rdbname "@com.example.MyConfig" with no config_class loads
    // com.example.MyConfig, and rdbName is then taken from that config below.
    if (rdbname.startsWith("@") && configClass.length() == 0)
    {
      configClass = rdbname.trim().substring(1);
    }

    if (configClass.length() > 0)
    {
      try
      {
        // The class needs an accessible no-argument constructor; any load or instantiation failure
        // becomes SQLState 58031.
        config = (Db2BaseConfig) Class.forName(configClass).newInstance();
      }
      catch (Exception e)
      {
        throw new SQLException("Failed to load config class: \"" + configClass + "\" " + e.getMessage(),
            "58031", -99999);
      }
    }
    else
    {
      config = new Db2DefaultConfig();
    }

    if (rdbname.startsWith("@"))
    {
      rdbName = Db2SqlUtil.padRight(config.getRdbName().trim().toUpperCase(), 18);
    }
    else
    {
      rdbName = getTruncatedProperty(properties, "rdbname", config.getRdbName(), 18);
    }

    // Use the database name as RDBNAME if needed
    String databaseName = connectionInfo.getDatabaseName();
    // When neither the property nor the config gives an RDB name, the database name from the URL
    // is used, upper-cased and padded to 18.
    if (rdbName.trim().length() == 0 && databaseName != null)
    {
      rdbName = Db2SqlUtil.padRight(databaseName.toUpperCase(), 18);
    }

    traceFile = getTrimmedProperty(properties, "trace_file", config.getTraceFile());
    // The default is "5" when neither the property nor the config sets it, and a negative level is
    // clamped to 0.
    traceLevel = getIntProperty(properties, "trace_level", config.getTraceLevel(), "5");
    if (traceLevel < 0)
    {
      traceLevel = 0;
    }

    // Opens the trace file as the driver manager log writer if none is set.
    if (DriverManager.getLogWriter() == null && traceFile.length() > 0 && traceLevel != 0)
    {
      try
      {
        // This sets the log writer for all DriverManager logging in the JVM, and only when no
        // writer was set before.
        DriverManager.setLogWriter(new PrintWriter(new FileOutputStream(traceFile)));
      }
      catch (Exception e)
      {
        throw new SQLException(e.getMessage());
      }
    }

    String remoteMonitor = getTrimmedProperty(properties, "remote_monitor_address", config
        .getRemoteMonitorAddress());
    if (remoteMonitor.length() > 0)
    {
      try
      {
        // A failure to reach the remote monitor is only logged and does not stop the connection.
        if (Db2Monitor.connectRemote(remoteMonitor))
        {
          trace("WILL SENT INFO TO REMOTE MONITOR AT " + remoteMonitor);
        }
      }
      catch (Exception e)
      {
        DriverManager.println("[hitdb2] Failed to connect to remote monitor address: " + remoteMonitor
            + ", exception: " + e);
      }
    }

    serverName = nonBlankOrDefault(connectionInfo.getHost(), config.getServerName());
    portNumber = connectionInfo.getPort();
    // A negative port means the URL had none; the config port is used then, or "446" when that is
    // blank.
    if (portNumber < 0)
    {
      portNumber = Integer.parseInt(nonBlankOrDefault(config.getPortNumber(), "446"));
    }

    licenseKey = getUpperProperty(properties, "license", config.getLicenseKey());

    // getRawProperty treats an empty property as absent and does not trim, so passwords with
    // spaces are kept as given.
    user = getRawProperty(properties, "user", config.getUser());
    password = getRawProperty(properties, "password", config.getPassword());

    autoCreatePackages = getYesProperty(properties, "auto_create_packages", config.getAutoCreatePackages(),
        "YES");

    packageCollectionId = getTruncatedProperty(properties, "package_collection_id", config
        .getPackageCollectionId(), 18);

    // The consistency token falls back to "ABCD1234" when the config value is blank.
    consistencyToken = getTruncatedProperty(properties, "consistency_token", nonBlankOrDefault(config
        .getConsistencyToken(), "ABCD1234"), 8);

    // Each name keeps its built-in value unless the config returns non-blank text.
    packageNameNone = getUpperTrimmed(config.getPackageNameIsoLvlNON(), packageNameNone, 18);
    packageNameRun = getUpperTrimmed(config.getPackageNameIsoLvlRUN(), packageNameRun, 18);
    packageNameRcm = getUpperTrimmed(config.getPackageNameIsoLvlRCM(), packageNameRcm, 18);
    packageNameRpr = getUpperTrimmed(config.getPackageNameIsoLvlRPR(), packageNameRpr, 18);
    packageNameSer = getUpperTrimmed(config.getPackageNameIsoLvlSER(), packageNameSer, 18);

    holdCursor = getYesProperty(properties, "hold_cursor", config.getHoldCursor(), "NO");
    removeSqlWhiteSpaces = getYesProperty(properties, "remove_sql_white_spaces", config
        .getRemoveSQLWhiteSpaces(), "NO");

    packageNameHoldNone = getUpperTrimmed(config.getPackageNameHoldIsoLvlNON(), packageNameHoldNone, 18);
    packageNameHoldRun = getUpperTrimmed(config.getPackageNameHoldIsoLvlRUN(), packageNameHoldRun, 18);
    packageNameHoldRcm = getUpperTrimmed(config.getPackageNameHoldIsoLvlRCM(), packageNameHoldRcm, 18);
    packageNameHoldRpr = getUpperTrimmed(config.getPackageNameHoldIsoLvlRPR(), packageNameHoldRpr, 18);
    packageNameHoldSer = getUpperTrimmed(config.getPackageNameHoldIsoLvlSER(), packageNameHoldSer, 18);

    ccsid = getIntProperty(properties, "ccsid", config.getCcsid(), "37");
    fetchBlockSize = getIntProperty(properties, "fetch_block_size", config.getFetchBlockSize(), "32");

    useSsl = getYesProperty(properties, "ssl", config.getUseSSL(), "NO");
    serverCertFingerprint = getUpperProperty(properties, "server_cert_fingerprint", config
        .getServerCertFingerPrint());
    caCertFingerprint = getUpperProperty(properties, "ca_cert_fingerprint", config.getCACertFingerPrint());

    // batchExecuteStop is read from the "continue_execute_batch" property.
    batchExecuteStop = getYesProperty(properties, "continue_execute_batch", config.getBatchExecuteStop(),
        "NO");

    removeTrailingBlanks = getYesProperty(properties, "remove_trailing_blanks", config
        .getRemoveTralingBlanks(), "NO");

    removeSqlWhiteSpaces = getYesProperty(properties, "remove_sql_white_spaces", config
        .getRemoveSQLWhiteSpaces(), "NO");

    autoTypeConversion = getYesProperty(properties, "auto_type_conversion",
        config.getAutoTypeConversion(), "NO");

    deferPps = getYesProperty(properties, "defer_pps", config.getDeferPPS(), "YES");
    catalogQualifier = properties.getProperty("catalog_qualifier", "").trim().toUpperCase();
    searchSchema = properties.getProperty("search_schema", "").trim().toUpperCase();
    connectionTimeout = getIntProperty(properties, "connection_timeout", config.getConnectionTimeout(),
        "0");
    transactionIsolation = getUpperPropertyWithDefault(properties, "transaction_isolation", config
        .getDefaultTransactionIsolation(), "TRANSACTION_READ_COMMITTED");

    connectionOptions = getTrimmedProperty(properties, "options", config.getConnectionOptions());

    applicationServer = getTrimmedProperty(properties, "application_server", config.getApplicationServer());

    // acsp is read only from the properties, never from the config, and is true for any value
    // starting with Y.
    acspEnabled = properties.getProperty("acsp", "NO").trim().toUpperCase().startsWith("Y");

    // bind_static_sql loads a static SQL class and prints its settings to standard output. If
    // use_static_sql is also set, the instance loaded below replaces it.
    staticSqlClass = properties.getProperty("bind_static_sql", "").trim();
    if (staticSqlClass.length() != 0)
    {
      try
      {
        staticSql = (Db2StaticSql) Class.forName(staticSqlClass).newInstance();
      }
      catch (Exception e)
      {
        throw new SQLException("Failed to load static sql class: \"" + staticSqlClass + "\" "
            + e.getMessage(), "58031", -99999);
      }
      staticSqlBound = true;
      System.out.println("Rdbname:               " + rdbName);
      System.out.println("Package Collection ID: " + staticSql.getPackageCollectionId());
      System.out.println("Package Name:          " + staticSql.getPackageName());
      System.out.println("Default Qualifier:     " + staticSql.getDefaultQualifier());
      System.out.println("Consistency Token:     " + staticSql.getConsToken());
      System.out.println("Hold Cursor:           " + staticSql.getHoldCursor());
      System.out.println("Transaction Isolation: " + staticSql.getTransactionIsolation());
    }

    staticSqlClass = getTrimmedProperty(properties, "use_static_sql", config.getUseStaticSqlFile());
    if (staticSqlClass.length() != 0)
    {
      try
      {
        staticSql = (Db2StaticSql) Class.forName(staticSqlClass).newInstance();
      }
      catch (Exception e)
      {
        throw new SQLException("Failed to load static sql class: \"" + staticSqlClass + "\" "
            + e.getMessage(), "58031", -99999);
      }
      staticSqlUsed = true;
      // A static SQL class in use dictates hold behavior, overriding hold_cursor.
      holdCursor = staticSql.getHoldCursor();
    }

    recordStaticSqlFile = getTrimmedProperty(properties, "record_static_sql", config
        .getRecordStaticSqlFile());
    if (staticSqlUsed && recordStaticSqlFile.length() > 0)
    {
      logClientSync("Option \"record_static_sql\" is ignored because \"use_static_sql\" is set");
      recordStaticSqlFile = "";
    }
    else if (recordStaticSqlFile.length() > 0)
    {
      // Recording forces autoTypeConversion on, whatever the property said.
      autoTypeConversion = true;
    }

    // db2v81 has no config default and is read from the properties only, defaulting to NO.
    db2v81 = getYesProperty(properties, "db2v81", "", "NO");

    // Validate parameters
    if (rdbName.trim().length() == 0)
    {
      // rdbName is checked only after the config and database-name fallbacks have been tried.
      throw new SQLException("Missing required parameter: RDBNAME");
    }

    String xaLogFileDefault = "";
    // getProperty may throw a SecurityException; it is ignored and the default stays empty.
    try
    {
      xaLogFileDefault = System.getProperty("hit.db2.xa_log_file");
      if (xaLogFileDefault == null)
        xaLogFileDefault = "";
    }
    catch (Exception e)
    {
    }
    xaLogFile = getTrimmedProperty(properties, "xa_log_file", nonBlankOrDefault(config.getXALogFile(),
        xaLogFileDefault));
    if (xaLogFile.length() == 0)
    {
      xaLogFile = "/hitdb2xa.log";
    }

    if (packageCollectionId.trim().length() == 0)
    {
      try
      {
        // If the system property is unset, toUpperCase on null throws, the exception is caught,
        // and the collection id falls back to rdbName.
        packageCollectionId = Db2SqlUtil.padRight(System.getProperty("hit.db2.package_collection_id").toUpperCase(), 18);
      }
      catch (Exception e)
      {
        packageCollectionId = rdbName;
      }
    }

    if (!CharConverter.isValidCcsid(ccsid))
    {
      throw new SQLException("CCSID: " + ccsid + " is not valid. Valid CCSIDs are: "
          + CharConverter.validCcsids());
    }

    // For example, 0 or 64 becomes 32, while 16 is kept.
    if (fetchBlockSize < 1 || fetchBlockSize > 32)
    {
      fetchBlockSize = 32;
    }

    currentSqlid = getTrimmedProperty(properties, "current_sqlid", config.getCurrentSQLID());
    currentFunctionPath = getTrimmedProperty(properties, "current_function_path", config
        .getCurrentFunctionPath());

    disconnectOnIoe = getYesProperty(properties, "disconnect_on_ioe", config.getDisconnectOnIOE(), "YES");

    appendCreateTable = getTrimmedProperty(properties, "append_create_table", config.getAppendCreateTable());
    if (appendCreateTable.length() == 0)
    {
      appendCreateTable = null;
    }

    jobName = getTrimmedProperty(properties, "job_name", config.getJobName());
    alternateServers = getTrimmedProperty(properties, "alternate_servers", config.getAlternateServers());

    configured = true;

    // The isolation name is mapped only after all properties are read, so a config default applies
    // when the property is absent.
    isolationLevel = transactionLevel(transactionIsolation);
    autoCommit = true;

    // The section arrays exist only after this point, so every section and cursor method depends
    // on this method having run.
    cursorsInUse = new boolean[256];
    sectionFlags = new boolean[256];
    sectionBatchFlags = new boolean[256];

    // Any positive trace level dumps the environment and every resolved setting; the password is
    // not among them.
    if (getTraceLevel() > 0)
    {
      trace(new Date().toString());
      try
      { // may throw a security exception
        logClientSync("Operating Systems:  " + System.getProperty("os.name"));
        logClientSync("OS Version:         " + System.getProperty("os.version"));
        logClientSync("OS Architecture:    " + System.getProperty("os.arch"));
        logClientSync("Java Version:       " + System.getProperty("java.version"));
        logClientSync("Java Vendor:        " + System.getProperty("java.vendor"));
        logClientSync("Java Class Version: " + System.getProperty("java.class.version"));
        logClientSync("Java Class Path:    " + System.getProperty("java.class.path"));
      }
      catch (SecurityException e)
      { // ignore and continue logging
      }
      logClientSync("URL: " + connectionInfo.getUrl());
      logClientSync("config_class            : \"" + configClass + "\"");
      logClientSync("server_name             : \"" + serverName + "\"");
      logClientSync("port_number             : " + portNumber);
      logClientSync("rdbname                 : \"" + rdbName + "\"");
      logClientSync("auto_create_packages    : " + booleanToYesNo(autoCreatePackages));
      logClientSync("collection id           : \"" + packageCollectionId + "\"");
      logClientSync("ccsid                   : " + ccsid);
      logClientSync("fetch_block)size        : " + fetchBlockSize);
      logClientSync("job_name                : \"" + jobName + "\"");
      logClientSync("alternate_servers       : \"" + alternateServers + "\"");
      logClientSync("max section number      : 256");
      logClientSync("procedure section#      : 10");
      logClientSync("consistency token       : \"" + consistencyToken + "\"");
      logClientSync("options                 : \"" + connectionOptions + "\"");
      logClientSync("hold_cursor             : " + booleanToYesNo(holdCursor));
      logClientSync("ssl                     : " + booleanToYesNo(useSsl));
      logClientSync("server cert fingerp     : \"" + serverCertFingerprint + "\"");
      logClientSync("ca cert fingerprint     : \"" + caCertFingerprint + "\"");
      logClientSync("catalog_qualifier       : " + catalogQualifier);
      logClientSync("search_schema           : " + searchSchema);
      logClientSync("trace_file              : " + traceFile);
      logClientSync("trace_level             : " + traceLevel);
      logClientSync("record_static_sql       : " + recordStaticSqlFile);
      logClientSync("use_static_sql          : " + staticSqlClass);
      logClientSync("connection_timeout      : " + connectionTimeout);
      logClientSync("transaction_isolation   : " + isolationLevel);
      logClientSync("disconnect_on_ioe       : " + booleanToYesNo(disconnectOnIoe));
      logClientSync("current_sqlid           : " + currentSqlid);
      logClientSync("current_function_path   : " + currentFunctionPath);

      logClientSync("batch_execute_stop      : " + booleanToYesNo(batchExecuteStop));
      logClientSync("remove_trailing_blanks  : " + booleanToYesNo(removeTrailingBlanks));
      logClientSync("remove_sql_white_spaces : " + booleanToYesNo(removeSqlWhiteSpaces));
      logClientSync("auto_type_conversion    : " + booleanToYesNo(autoTypeConversion));
      logClientSync("application_server      : " + applicationServer);
      logClientSync("acsp                    : " + booleanToYesNo(acspEnabled));
      logClientSync("defer_pps               : " + booleanToYesNo(deferPps));
      logClientSync("append_create_table     : " + appendCreateTable);
      logClientSync("product id              : " + getProductId());
      logClientSync("license                 : " + LicenseManager.getLicenseList());
      logClientSync("driver version          : 3.22 build 116");
    }

  }

  public CallableStatement prepareCall(String sql) throws SQLException
  {
    trace("prepareCall(\"" + sql + "\")");
    checkOpen();
    // Like createStatement, the check for a closed connection comes before the callable statement
    // is built.
    Db2CallableStatement result = new Db2CallableStatement(this, sql);
    trace("returned CallableStatement " + result.toString());
    return result;
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException
  {
    trace("prepareCall(\"" + sql + "\"" + resultSetType + "," + resultSetConcurrency + ")");
    checkOpen();
    Db2CallableStatement result = new Db2CallableStatement(this, sql, resultSetType, resultSetConcurrency);
    trace("returned CallableStatement " + result.toString());
    return result;
  }

  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException
  {
    trace("prepareCall(\"" + sql + "\"" + resultSetType + "," + resultSetConcurrency + ","
        + resultSetHoldability + ")");
    checkOpen();
    Db2CallableStatement statement = new Db2CallableStatement(this, sql, resultSetType, resultSetConcurrency,
        resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
    trace("returned CallableStatement " + statement.toString());
    return statement;
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    trace("prepareStatement(\"" + sql + "\")");
    checkOpen();
    Db2PreparedStatement result = new Db2PreparedStatement(this, sql);
    trace("returned PreparedStatement " + result.toString());
    return result;
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  /**
   * @param sql SQL statement to prepare.
   * @param resultSetType See JDBC documentation.
   * @param resultSetConcurrency See JDBC documentation.
   * @return JDBC PreparedStatement.
   * @throws SQLException SQL error.
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
      throws SQLException
  {
    trace("prepareStatement(\"" + sql + "\"," + resultSetType + "," + resultSetConcurrency + ")");
    checkOpen();
    Db2PreparedStatement result = new Db2PreparedStatement(this, sql, resultSetType, resultSetConcurrency);
    trace("returned PreparedStatement " + result.toString());
    return result;
  }

  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
      int resultSetHoldability) throws SQLException
  {
    trace("prepareStatement(\"" + sql + "\"," + resultSetType + "," + resultSetConcurrency + ","
        + resultSetHoldability + ")");
    checkOpen();
    Db2PreparedStatement result = new Db2PreparedStatement(this, sql, resultSetType, resultSetConcurrency,
        resultSetHoldability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
    trace("returned PreparedStatement " + result.toString());
    return result;
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
  {
    throw new SQLException("Method not supported");
  }

  /**
   * The first writer, or the same writer passed again, is given the socket output stream directly,
   * while a different writer is chained after the current tail. For example, A then B: A gets the
   * stream, A.chain(B) is called, and B becomes the tail.
   */
  protected synchronized void chainStatement(RequestWriter rw)
  {
    if (statementChain != null && statementChain != rw)
    {
      statementChain.chain(rw);
    }
    else
    {
      rw.outputStream = socketExtras.getOutputStream();
    }
    statementChain = rw;
  }

  /**
   * Chains rw exactly as chainStatement does; the returned handle is null.
   */
  protected synchronized ConnectionHandle getHandle(RequestWriter rw) throws IOException
  {
    chainStatement(rw);
    return null;
  }


  /**
   * @see Connection#releaseSavepoint(Savepoint)
   */
  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    trace("releaseSavepoint(" + savepoint + ")");

    // Null and inactive savepoints are rejected before any SQL is sent, and the cast accepts only
    // this driver's Db2Savepoint.
    if (savepoint == null)
    {
      throw new SQLException("Null savepoint");
    }
    Db2Savepoint point = (Db2Savepoint) savepoint;
    if (!point.isActive())
    {
      throw new SQLException("Savepoint no longer active");
    }

    executeSql("RELEASE SAVEPOINT " + point.getName());
    // Marked inactive only after RELEASE SAVEPOINT succeeds, so a failed release leaves it usable.
    point.setActive(false);
  }


  /**
   * @see Connection#rollback(Savepoint)
   */
  public void rollback(Savepoint savepoint) throws SQLException
  {
    trace("rollback(" + savepoint + ")");

    if (savepoint == null)
    {
      throw new SQLException("Null savepoint");
    }
    Db2Savepoint point = (Db2Savepoint) savepoint;
    if (!point.isActive())
    {
      throw new SQLException("Savepoint no longer active");
    }

    // The savepoint is marked inactive after a successful rollback to it, so it cannot be used
    // again.
    executeSql("ROLLBACK WORK TO SAVEPOINT " + point.getName());
    point.setActive(false);
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    trace("call setAutoCommit(" + autoCommit + ")");
    checkOpen();
    // Only the flag changes here; no commit is sent when auto-commit is switched.
    this.autoCommit = autoCommit;
  }

  protected synchronized void setAllSectionFlags(boolean flag)
  {
    for (int i = 0; i < 256; ++i)
    {
      sectionFlags[i] = flag;
    }
  }

  protected synchronized void setSectionFlag(int section, boolean flag)
  {
    if (section > 0 && section <= 256)
    {
      sectionFlags[section - 1] = flag;
    }
  }

  public void setHoldability(int holdability) throws SQLException
  {
    // Any holdability other than HOLD_CURSORS_OVER_COMMIT means close at commit; the new package
    // name applies only to later statements, with no server call.
    holdCursor = (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT);
    refreshPackageName();
  }

  // Set package name
  protected void refreshPackageName()
  {
    // Recomputed from holdCursor and isolationLevel, and both must be set before this runs.
    currentPackageName = packageNameFor(holdCursor);
    logClientSync("SET PACKAGE NAME \"" + currentPackageName + "\"");
  }

  protected synchronized void setAllSectionBatchFlags(boolean flag)
  {
    for (int i = 0; i < 256; ++i)
    {
      sectionBatchFlags[i] = flag;
    }
  }

  protected synchronized void setSectionBatchFlag(int section, boolean flag)
  {
    if (section > 0 && section <= 256)
    {
      sectionBatchFlags[section - 1] = flag;
    }
  }

  /**
   * @see Connection#setSavepoint()
   */
  public Savepoint setSavepoint() throws SQLException
  {
    trace("setSavepoint()");
    checkOpen();
    // A null name asks Db2Savepoint for an unnamed savepoint, while the named variant below
    // rejects null.
    return createSavepoint(null);
  }


  /**
   * Establishes a savepoint on the database for the connection that is the
   * target of this method call.
   * @param name the name of the savepoint to establish. Cannot be null.
   * @see Connection#setSavepoint(String)
   */
  public Savepoint setSavepoint(String name) throws SQLException
  {
    trace("setSavepoint(" + name + ")");
    checkOpen();
    if (name == null)
    {
      throw new Db2Exception("savepoint name cannot be null");
    }
    return createSavepoint(name);
  }


  public synchronized void setTransactionIsolation(int isolationLevel) throws SQLException
  {
    trace("setTransactionIsolation(" + isolationLevel + ")");
    checkOpen();
    // An unchanged level returns at once, without committing.
    if (this.isolationLevel == isolationLevel)
    {
      return;
    }

    if (!isXaOrXaMgr())
    {
      // The open transaction is committed before the level changes, except under XA or an XA
      // manager.
      commit();
    }

    // Without auto-created packages, only the local package name switches and no server call is
    // made.
    if (!autoCreatePackages)
    {
      this.isolationLevel = isolationLevel;
      refreshPackageName();
      return;
    }

    PackageConnection tempConnection = null;
    try
    {
      tempConnection = new PackageConnection(this);
      // The new level is stored before initSession so the session is set up with it; if
      // initSession throws, the level stays changed.
      this.isolationLevel = isolationLevel;
      tempConnection.initSession();
    }
    finally
    {
      if (tempConnection != null)
      {
        tempConnection.close();
        tempConnection = null;
      }
    }
  }

  protected String getTrimmedProperty(Properties properties, String name, String defaultValue)
  {
    // A null default becomes "", so the result is never null; the value is trimmed.
    if (defaultValue == null)
    {
      defaultValue = "";
    }
    return properties.getProperty(name, defaultValue).trim();
  }

  protected String getUpperProperty(Properties properties, String name, String defaultValue)
  {
    if (defaultValue == null)
    {
      defaultValue = "";
    }
    return properties.getProperty(name, defaultValue).trim().toUpperCase();
  }

  protected String getUpperPropertyWithDefault(Properties properties, String name, String defaultValue,
      String systemDefault)
  {
    // The config value is used when non-blank, otherwise systemDefault; for example, a blank
    // config gives "TRANSACTION_READ_COMMITTED".
    return getUpperProperty(properties, name, nonBlankOrDefault(defaultValue, systemDefault));
  }

  protected synchronized void releaseCursor(int section)
  {
    // Clears the in-use mark and the section flag for a 1-based section; the batch flag is kept,
    // and out-of-range numbers are ignored.
    if (section > 0 && section <= 256)
    {
      cursorsInUse[section - 1] = false;
      sectionFlags[section - 1] = false;
    }
  }

  // Return value of property with no default
  protected String getRawProperty(Properties props, String name, String sysDefault)
  {
    // An absent or empty property gives sysDefault, which may be null; other values are returned
    // untrimmed.
    String result = props.getProperty(name, "");
    if (result.length() == 0)
    {
      result = sysDefault;
    }
    return result;
  }

  // Get a "YES" or "NO" property
  protected boolean getYesProperty(Properties properties, String name, String defaultValue,
      String systemDefault)
  {
    // True when the chosen text, trimmed and upper-cased, starts with Y: "yes", "Y" and "yellow"
    // give true, while "no", "true" and "" give false.
    return properties.getProperty(name, nonBlankOrDefault(defaultValue, systemDefault)).trim().toUpperCase()
        .startsWith("Y");

  }
}
