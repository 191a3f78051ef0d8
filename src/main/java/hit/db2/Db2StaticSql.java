package hit.db2;

import hit.db2sql.SocketStream;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the static SQL classes that record_static_sql writes. The generated constructor sets the
 * package attributes and adds the statements; bind_static_sql binds them and use_static_sql runs
 * through them.
 */
public class Db2StaticSql
{
  private String packageName;

  private String packageCollectionId;

  private String defaultQualifier;

  private String consToken;

  private boolean holdCursor;

  private int transactionIsolation;

  private Vector sqlList = new Vector();

  private Hashtable statements = new Hashtable();

  public Db2StaticSql()
  {
  }

  protected void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }

  protected void setPackageCollectionId(String packageCollectionId)
  {
    this.packageCollectionId = packageCollectionId;
  }

  protected void setDefaultQualifier(String defaultQualifier)
  {
    this.defaultQualifier = defaultQualifier;
  }

  protected void setConsToken(String consToken)
  {
    this.consToken = consToken;
  }

  protected void setHoldCursor(boolean holdCursor)
  {
    this.holdCursor = holdCursor;
  }

  protected void setTransactionIsolation(int transactionIsolation)
  {
    this.transactionIsolation = transactionIsolation;
  }

  /**
   * Adds a statement: the SQL the application runs and how it is bound.
   */
  protected void addStatement(String sql, SocketStream info)
  {
    sqlList.addElement(sql);
    statements.put(sql, info);
  }

  public String getPackageName()
  {
    return packageName;
  }

  public String getPackageCollectionId()
  {
    return packageCollectionId;
  }

  public String getDefaultQualifier()
  {
    return defaultQualifier;
  }

  public String getConsToken()
  {
    return consToken;
  }

  public boolean getHoldCursor()
  {
    return holdCursor;
  }

  public int getTransactionIsolation()
  {
    return transactionIsolation;
  }

  /**
   * @return the SQL of the statements in the order they were added
   */
  public Vector getSqlList()
  {
    return sqlList;
  }

  /**
   * @return the statement added with this SQL, or null
   */
  public SocketStream getDb2SSInfo(String sql)
  {
    return (SocketStream) statements.get(sql);
  }
}
