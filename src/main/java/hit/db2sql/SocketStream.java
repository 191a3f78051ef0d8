package hit.db2sql;

import java.io.IOException;
import java.net.Socket;

/**
 * Either a statement of a static SQL class (its section, text and parameters, as
 * Db2StaticSql.getDb2SSInfo gives it) or the socket a statement keeps open.
 */
public class SocketStream
{
  private Socket socket;

  private int sectionNumber;

  private String statementText;

  private ColumnDescriptor[] parameters;

  public SocketStream(Socket socket)
  {
    this.socket = socket;
  }

  /**
   * @param statementText the text to bind, or null for the DECLARE CURSOR form of the SQL
   * @param parameters the parameter descriptions, or null for none
   */
  public SocketStream(int sectionNumber, String statementText, ColumnDescriptor[] parameters)
  {
    this.sectionNumber = sectionNumber;
    this.statementText = statementText;
    this.parameters = parameters;
  }

  public void setKeepAlive(boolean on) throws IOException
  {
    socket.setKeepAlive(on);
  }

  public int getSectionNumber()
  {
    return sectionNumber;
  }

  public String getStatementText()
  {
    return statementText;
  }

  public int getParameterCount()
  {
    return parameters == null ? 0 : parameters.length;
  }

  ColumnDescriptor getParameter(int index)
  {
    return parameters[index];
  }
}
