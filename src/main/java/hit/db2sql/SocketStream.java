package hit.db2sql;

import java.io.IOException;

/**
 * A statement of a static SQL class: its section, text and parameters, as
 * Db2StaticSql.getDb2SSInfo gives it.
 */
public class SocketStream
{
  private int sectionNumber;

  private String statementText;

  private int[] parameters;

  /**
   * The form record_static_sql writes into the generated class.
   * @param statementText the text to bind, or null for the DECLARE CURSOR form of the SQL
   * @param parameters per parameter its SQLTYPE, length, CCSID, precision and scale, or null for
   *          none
   */
  public SocketStream(int sectionNumber, String statementText, int[] parameters)
  {
    this.sectionNumber = sectionNumber;
    this.statementText = statementText;
    this.parameters = parameters;
  }

  /**
   * A statement of a static SQL class has no socket of its own: nothing to switch.
   */
  public void setKeepAlive(boolean on) throws IOException
  {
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
    return parameters == null ? 0 : parameters.length / 5;
  }

  ColumnDescriptor getParameter(int index)
  {
    int i = index * 5;
    return new ColumnDescriptor("H" + (index + 1), "", null, parameters[i + 1], parameters[i + 3],
        parameters[i + 4], parameters[i], parameters[i + 2], true, 0, 0);
  }
}
