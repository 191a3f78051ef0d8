package hit.db2sql;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

public class Db2XAConnection extends Db2PooledConnection
implements XAConnection {

   private Db2XAResource xaResource = null;


   /** Constructs a <CODE>Db2XAConnection</CODE> with the given
       database connection, no statement cache and auto-commit off */
   public Db2XAConnection(Db2Connection conn) throws SQLException {
      super(conn,0);
      conn.setAutoCommit(false);
   }

   
   /** Obtains an XA resource for the underlying database connection */
   public XAResource getXAResource() throws SQLException {
      if (connection == null)
         throw new SQLException ("[hitdb2] XA: CONNECTION NULL");
      if (connection.isConnectionClosed())
         throw new SQLException ("[hitdb2] XA: CONNECTION CLOSED");

      connection.trace("getXAResource()");
      if (xaResource == null) {
         try {
            xaResource = new Db2XAResource(connection);
         } catch (XAException xae) {
            throw new SQLException ("[hitdb2] XA: " + xae);
         }
      }
      connection.trace
      ("returned XAResource " + xaResource.toString());

      return xaResource;

   } // -- getXAResource




}
