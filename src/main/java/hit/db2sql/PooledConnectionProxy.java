/*
 * Hands out a JDBC Connection that forwards calls to a physical connection and reports its life
 * cycle to the owning Db2PooledConnection. The delegate field is the only open/closed state: each
 * forwarding method first calls ensureOpen, which throws once delegate is null. close does not
 * close the physical connection. It drops the reference and fires either a connection-closed or a
 * connection-error event on the pool. Statement preparation goes through the pool instead of the
 * delegate whenever the pool reports a size of 1 or more.
 */
package hit.db2sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import javax.sql.ConnectionEvent;

public class PooledConnectionProxy implements Connection {

 /**
  * Owner that receives the close and error events and serves prepareStatement calls when its size
  * is 1 or more; it is set once and is never null.
  */
 private Db2PooledConnection pool;
 /**
  * Physical connection that calls are forwarded to; null means this proxy is closed, and every
  * forwarding method depends on that through ensureOpen.
  */
 private Connection delegate;

 public PooledConnectionProxy(Db2PooledConnection pool, Connection connection) {
   // Both arguments are checked up front, so a null here cannot later be mistaken for a closed
   // proxy.
   if(pool == null) throw new NullPointerException("pooledConnection");
   this.pool = pool;
   
   if(connection == null) throw new NullPointerException("connection");
   this.delegate = connection;
 }
 
  /**
   * @see java.sql.Connection#clearWarnings()
   */
  public void clearWarnings() throws SQLException {
    // Each forwarding method follows this pattern: ensureOpen raises an SQLException on a closed
    // proxy, where the null delegate would otherwise cause a NullPointerException.
    ensureOpen();
    delegate.clearWarnings();
  }

  /**
   * @see java.sql.Connection#close()
   */
  public void close() throws SQLException {
    // A repeated close returns here, so the pool receives at most one event per proxy. A proxy
    // already invalidated by another caller fires no event at all.
    if(this.isClosed()) {
      return;
    }
    
    // The delegate is dropped before the event fires, so any code reached through the listeners
    // already sees this proxy as closed; the physical connection itself is not closed here.
    this.invalidate();
    // isBroken decides which event is sent: a broken pooled connection reports an error event
    // whose exception carries the I/O message, and otherwise a plain closed event is sent.
    if (pool.isBroken()) {
      pool.fireConnectionErrorOccurred(new ConnectionEvent(pool, new EMessages("Fatal I/O error on the pooled connection")));
    } else {
      pool.fireConnectionClosed(new ConnectionEvent(pool));
    }
  }

  /**
   * @see java.sql.Connection#commit()
   */
  public void commit() throws SQLException {
    ensureOpen();
    // Transaction control goes straight to the delegate, so commit, rollback and savepoints act
    // directly on the physical connection.
    delegate.commit();
  }

  /**
   * @see java.sql.Connection#createStatement()
   */
  public Statement createStatement() throws SQLException {
    ensureOpen();
    
    // Plain statements are always created on the delegate, unlike prepareStatement, which may go
    // through the pool.
    return delegate.createStatement();
    
  }

  /**
   * @see java.sql.Connection#createStatement(int, int)
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
    ensureOpen();
    return delegate.createStatement(resultSetType, resultSetConcurrency);
  }

  /**
   * @see java.sql.Connection#createStatement(int, int, int)
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    ensureOpen();
    return delegate.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  /**
   * @see java.sql.Connection#getAutoCommit()
   */
  public boolean getAutoCommit() throws SQLException {
    ensureOpen();
    return delegate.getAutoCommit();
  }

  /**
   * @see java.sql.Connection#getCatalog()
   */
  public String getCatalog() throws SQLException {
    ensureOpen();
    return delegate.getCatalog();
  }

  /**
   * @see java.sql.Connection#getHoldability()
   */
  public int getHoldability() throws SQLException {
    ensureOpen();
    return delegate.getHoldability();
  }

  /**
   * @see java.sql.Connection#getMetaData()
   */
  public DatabaseMetaData getMetaData() throws SQLException {
    ensureOpen();
    return delegate.getMetaData();
  }

  /**
   * @see java.sql.Connection#getTransactionIsolation()
   */
  public int getTransactionIsolation() throws SQLException {
    ensureOpen();
    return delegate.getTransactionIsolation();
  }

  /**
   * @see java.sql.Connection#getTypeMap()
   */
  public Map getTypeMap() throws SQLException {
    ensureOpen();
    return delegate.getTypeMap();
  }

  /**
   * @see java.sql.Connection#getWarnings()
   */
  public SQLWarning getWarnings() throws SQLException {
    ensureOpen();
    return delegate.getWarnings();
  }

  /**
   * Cuts this proxy off from the physical connection without firing any event. Afterwards close
   * returns quietly, isValid answers false, and every other method throws.
   */
  public void invalidate() {

    delegate = null;
  }

  /**
   * @see java.sql.Connection#isClosed()
   */
  public boolean isClosed() throws SQLException {
    // Reports only whether this proxy was closed or invalidated; it does not query the physical
    // connection.
    return delegate == null;
  }

  /**
   * @see java.sql.Connection#isReadOnly()
   */
  public boolean isReadOnly() throws SQLException {
    ensureOpen();
    return delegate.isReadOnly();
  }

  /**
   * @see java.sql.Connection#nativeSQL(String)
   */
  public String nativeSQL(String sql) throws SQLException {
    ensureOpen();
    return delegate.nativeSQL(sql);
  }

  /**
   * @see java.sql.Connection#prepareCall(String)
   */
  public CallableStatement prepareCall(String sql) throws SQLException {
    ensureOpen();
    return delegate.prepareCall(sql);
  }

  /**
   * @see java.sql.Connection#prepareCall(String, int, int)
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    ensureOpen();
    return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  /**
   * @see java.sql.Connection#prepareCall(String, int, int, int)
   */
  public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    ensureOpen();
    return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  /**
   * @see java.sql.Connection#prepareStatement(String)
   */
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    ensureOpen();
    
    // A pool size below 1, for example 0, sends the call straight to the delegate. A size of 1 or
    // more hands the SQL to the pooled connection's own prepareStatement, and the overloads below
    // apply the same rule.
    if(pool.getPoolSize() < 1) {
      return delegate.prepareStatement(sql);
    } else {
      return pool.prepareStatement(sql);
    }
  }

  /**
   * @see java.sql.Connection#prepareStatement(String, int)
   */
  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    ensureOpen();
    
    if(pool.getPoolSize() < 1) {
      return delegate.prepareStatement(sql, autoGeneratedKeys);
    } else {
      return pool.prepareStatement(sql, autoGeneratedKeys);
    }
  }

  /**
   * @see java.sql.Connection#prepareStatement(String, int, int)
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
    ensureOpen();
    
    if(pool.getPoolSize() < 1) {
      return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
    } else {
      return pool.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }
  }

  /**
   * @see java.sql.Connection#prepareStatement(String, int, int, int)
   */
  public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    ensureOpen();
    
    if(pool.getPoolSize() < 1) {
      return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    } else {
      return pool.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }
  }

  /**
   * @see java.sql.Connection#prepareStatement(String, int[])
   */
  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    ensureOpen();
    
    if(pool.getPoolSize() < 1) {
      return delegate.prepareStatement(sql, columnIndexes);
    } else {
      return pool.prepareStatement(sql, columnIndexes);
    }
  }

  /**
   * @see java.sql.Connection#prepareStatement(String, String[])
   */
  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    ensureOpen();
    
    if(pool.getPoolSize() < 1) {
      return delegate.prepareStatement(sql, columnNames);
    } else {
      return pool.prepareStatement(sql, columnNames);
    }
  }

  /**
   * @see java.sql.Connection#releaseSavepoint(java.sql.Savepoint)
   */
  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    ensureOpen();
    delegate.releaseSavepoint(savepoint);
  }

  /**
   * @see java.sql.Connection#rollback()
   */
  public void rollback() throws SQLException {
    ensureOpen();
    delegate.rollback();
  }

  /**
   * @see java.sql.Connection#rollback(java.sql.Savepoint)
   */
  public void rollback(Savepoint savepoint) throws SQLException {
    ensureOpen();
    delegate.rollback(savepoint);
  }

  /**
   * @see java.sql.Connection#setAutoCommit(boolean)
   */
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    ensureOpen();
    // Settings such as auto-commit, read-only, catalog and isolation are changed on the physical
    // connection, and close does not restore them, so they outlast this proxy.
    delegate.setAutoCommit(autoCommit);
  }

  /**
   * @see java.sql.Connection#setCatalog(String)
   */
  public void setCatalog(String catalog) throws SQLException {
    ensureOpen();
    delegate.setCatalog(catalog);
  }

  /**
   * @see java.sql.Connection#setHoldability(int)
   */
  public void setHoldability(int holdability) throws SQLException {
    ensureOpen();
    delegate.setHoldability(holdability);
  }

  /**
   * @see java.sql.Connection#setReadOnly(boolean)
   */
  public void setReadOnly(boolean readOnly) throws SQLException {
    ensureOpen();
    delegate.setReadOnly(readOnly);
  }

  /**
   * @see java.sql.Connection#setSavepoint()
   */
  public Savepoint setSavepoint() throws SQLException {
    ensureOpen();
    return delegate.setSavepoint();
  }

  /**
   * @see java.sql.Connection#setSavepoint(String)
   */
  public Savepoint setSavepoint(String name) throws SQLException {
    ensureOpen();
    return delegate.setSavepoint(name);
  }

  /**
   * @see java.sql.Connection#setTransactionIsolation(int)
   */
  public void setTransactionIsolation(int level) throws SQLException {
    ensureOpen();
    delegate.setTransactionIsolation(level);
  }

  /**
   * @see java.sql.Connection#setTypeMap(java.util.Map)
   */
  public void setTypeMap(Map map) throws SQLException {
    ensureOpen();
    delegate.setTypeMap(map);
  }

  /* JDBC 4 methods, delegated the same way */

  public void abort(Executor executor) throws SQLException {
    ensureOpen();
    // abort is forwarded like any other call and does not null delegate, so afterwards the proxy
    // still reports isClosed as false.
    delegate.abort(executor);
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    ensureOpen();
    return delegate.createArrayOf(typeName, elements);
  }

  public Blob createBlob() throws SQLException {
    ensureOpen();
    return delegate.createBlob();
  }

  public Clob createClob() throws SQLException {
    ensureOpen();
    return delegate.createClob();
  }

  public NClob createNClob() throws SQLException {
    ensureOpen();
    return delegate.createNClob();
  }

  public SQLXML createSQLXML() throws SQLException {
    ensureOpen();
    return delegate.createSQLXML();
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    ensureOpen();
    return delegate.createStruct(typeName, attributes);
  }

  public Properties getClientInfo() throws SQLException {
    ensureOpen();
    return delegate.getClientInfo();
  }

  public String getClientInfo(String name) throws SQLException {
    ensureOpen();
    return delegate.getClientInfo(name);
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    // setClientInfo may only throw SQLClientInfoException, so the closed check is done inline
    // instead of through ensureOpen, whose SQLException would not fit the signature. The null
    // argument lists no failed properties.
    if(delegate == null)
      throw new SQLClientInfoException("Connection is closed", null);
    delegate.setClientInfo(properties);
  }

  public void setClientInfo(String name, String value) throws SQLClientInfoException {
    if(delegate == null)
      throw new SQLClientInfoException("Connection is closed", null);
    delegate.setClientInfo(name, value);
  }

  public boolean isValid(int timeout) throws SQLException {
    // A closed proxy answers false instead of throwing; an open one defers to the delegate with
    // the same timeout.
    return delegate != null && delegate.isValid(timeout);
  }

  public int getNetworkTimeout() throws SQLException {
    ensureOpen();
    return delegate.getNetworkTimeout();
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    ensureOpen();
    delegate.setNetworkTimeout(executor, milliseconds);
  }

  public String getSchema() throws SQLException {
    ensureOpen();
    return delegate.getSchema();
  }

  public void setSchema(String schema) throws SQLException {
    ensureOpen();
    delegate.setSchema(schema);
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    ensureOpen();
    // The proxy is checked before the delegate, so unwrap(Connection.class) returns this proxy and
    // not the physical connection; only types the proxy does not implement reach delegate.unwrap.
    return iface.isInstance(this) ? iface.cast(this) : delegate.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    ensureOpen();
    // Matches unwrap: true for any interface the proxy implements, and otherwise whatever the
    // delegate reports.
    return iface.isInstance(this) || delegate.isWrapperFor(iface);
  }

  /**
   * Throws the same "Connection is closed" SQLException for every forwarding method once close or
   * invalidate has nulled delegate.
   */
  private void ensureOpen() throws SQLException {

    if(delegate == null)
      throw new SQLException("Connection is closed");
  }
}
