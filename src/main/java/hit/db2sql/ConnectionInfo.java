package hit.db2sql;

import java.util.Properties;

/**
 * A connection URL jdbc:&lt;subprotocol&gt;://host[:port][;key=value]* taken apart, with its
 * key=value pairs and the Properties given to connect merged into one set. The given Properties
 * win over the URL's pairs.
 */
public class ConnectionInfo
{
  private String url;

  private String host;

  private int port = -1;

  private Properties properties = new Properties();

  /**
   * @param url a URL whose subprotocol is followed by "//"
   * @param info the Properties given to connect, or null
   * @throws IllegalArgumentException if the port is not a number or a pair has no "="
   */
  public ConnectionInfo(String url, Properties info)
  {
    this.url = url;
    int start = url.indexOf("//") + 2;
    int end = url.indexOf(';', start);
    if (end < 0)
    {
      end = url.length();
    }
    String address = url.substring(start, end);
    int colon = address.indexOf(':');
    if (colon >= 0)
    {
      port = Integer.parseInt(address.substring(colon + 1).trim());
      address = address.substring(0, colon);
    }
    host = address.trim();

    while (end < url.length())
    {
      start = end + 1;
      end = url.indexOf(';', start);
      if (end < 0)
      {
        end = url.length();
      }
      String pair = url.substring(start, end);
      if (pair.trim().length() == 0)
      {
        continue;
      }
      int equals = pair.indexOf('=');
      if (equals < 0)
      {
        throw new IllegalArgumentException("Missing \"=\" in \"" + pair + "\"");
      }
      properties.setProperty(pair.substring(0, equals).trim(), pair.substring(equals + 1));
    }
    if (info != null)
    {
      properties.putAll(info);
    }
  }

  public Properties getProperties()
  {
    return properties;
  }

  /**
   * @return the rdbname property, or null
   */
  public String getDatabaseName()
  {
    return properties.getProperty("rdbname");
  }

  /**
   * @return the host, "" when the URL names none
   */
  public String getHost()
  {
    return host;
  }

  /**
   * @return the port, or -1 when the URL names none
   */
  public int getPort()
  {
    return port;
  }

  public String getUrl()
  {
    return url;
  }
}
