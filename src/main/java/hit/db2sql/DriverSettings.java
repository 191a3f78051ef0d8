package hit.db2sql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver side of the driver: URL acceptance and parsing, registration with the
 * DriverManager. The subclass names its subprotocols and builds the connections.
 */
public abstract class DriverSettings implements Driver
{
  /**
   * The keys a connection reads from the URL and the connect Properties.
   */
  private static final String[] propertyNames = { "rdbname", "user", "password", "license", "config_class",
      "trace_file", "trace_level", "remote_monitor_address", "auto_create_packages", "package_collection_id",
      "consistency_token", "hold_cursor", "remove_sql_white_spaces", "ccsid", "fetch_block_size", "ssl",
      "server_cert_fingerprint", "ca_cert_fingerprint", "continue_execute_batch", "remove_trailing_blanks",
      "auto_type_conversion", "defer_pps", "catalog_qualifier", "search_schema", "connection_timeout",
      "transaction_isolation", "options", "application_server", "acsp", "bind_static_sql", "use_static_sql",
      "record_static_sql", "db2v81", "xa_log_file", "current_sqlid", "current_function_path",
      "disconnect_on_ioe", "append_create_table", "job_name", "alternate_servers" };

  private static boolean registered = false;

  /**
   * The first driver created registers itself with the DriverManager.
   */
  protected DriverSettings()
  {
    synchronized (DriverSettings.class)
    {
      if (registered)
      {
        return;
      }
      try
      {
        DriverManager.registerDriver(this);
        registered = true;
      }
      catch (SQLException e)
      {
        DriverManager.println("[hitdb2] Failed to register the driver: " + e);
      }
    }
  }

  public abstract boolean handlesSubprotocol(String subprotocol);

  public abstract Connection newConnection(ConnectionInfo connectionInfo) throws SQLException;

  /**
   * True for jdbc:&lt;subprotocol&gt;://... where handlesSubprotocol accepts the subprotocol.
   */
  public boolean acceptsURL(String url) throws SQLException
  {
    if (url == null || !url.startsWith("jdbc:"))
    {
      return false;
    }
    int colon = url.indexOf(':', 5);
    return colon > 5 && handlesSubprotocol(url.substring(5, colon)) && url.startsWith("//", colon + 1);
  }

  /**
   * @return the parsed URL merged with props, or null for a URL this driver cannot take
   */
  public ConnectionInfo createConnectionInfo(String url, Properties props) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return null;
    }
    try
    {
      return new ConnectionInfo(url, props);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  /**
   * @return a new connection, or null when the URL belongs to another driver
   */
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
    {
      return null;
    }
    ConnectionInfo connectionInfo = createConnectionInfo(url, info);
    if (connectionInfo == null)
    {
      throw new SQLException("Invalid URL: \"" + url + "\"");
    }
    return newConnection(connectionInfo);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    ConnectionInfo connectionInfo = createConnectionInfo(url, info);
    Properties properties = connectionInfo == null ? info : connectionInfo.getProperties();
    DriverPropertyInfo[] result = new DriverPropertyInfo[propertyNames.length];
    for (int i = 0; i < propertyNames.length; i++)
    {
      result[i] = new DriverPropertyInfo(propertyNames[i],
          properties == null ? null : properties.getProperty(propertyNames[i]));
    }
    result[0].required = true;
    return result;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("Method not supported");
  }
}
