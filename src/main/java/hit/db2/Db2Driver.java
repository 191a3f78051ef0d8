package hit.db2;

import hit.db2sql.ConnectionInfo;
import hit.db2sql.Db2Connection;
import hit.db2sql.DriverSettings;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Main driver class. This class provides a connection on demand to the DB2
 * server.
 */
public class Db2Driver extends DriverSettings {

	/** The major version */
	public static final int majorVersion = 3;

	/** The minor version */
	public static final int minorVersion = 22;

	/** The build version */
	public static final int buildVersion = 116;

	/** Whether this is a lite version or not */
	public static final boolean liteVersion = false;

	/** The DB2 driver product id */
	public static final int PROD_HSJDBCDB2_V25 = 80;

	/** Current driver product id */
	public static final int productID = PROD_HSJDBCDB2_V25;

	static {
		// create an instance when the class is loaded
		new Db2Driver();
	}

	/**
	 * Returns the driver major version
	 * 
	 * @return The driver major version
	 */
	public int getMajorVersion() {
		return majorVersion;
	} // getMajorVersion

	/**
	 * Returns the driver minor version
	 * 
	 * @return The driver minor version
	 */
	public int getMinorVersion() {
		return minorVersion;
	} // getMinorVersion

	/**
	 * Returns true if a subprotocol string is handled by this driver. This
	 * function is not case sensitive. Checks if the subprotocol equals "hit-db2" or "db2".
	 * 
	 * @param subprotocol The sub protocol string
	 * @return true if a subprotocol string is handled by this driver
	 */
	public boolean handlesSubprotocol(String subprotocol) {
		// The match is case-insensitive, so "DB2" and "Hit-Db2" are accepted. A null subprotocol
		// gives false.
		return ("hit-db2".equalsIgnoreCase(subprotocol) || "db2".equalsIgnoreCase(subprotocol));
	} // handlesSubprotocol


	/**
	 * Prints version information (Major.Minor build #).
	 * 
	 * @param args Parameters (not used)
	 */
	public static void main(String[] args) {
		// With the constants above, this prints "Example JDBC/DB2 - Version 3.22 build 116".
		System.out.println("Example JDBC/DB2 - Version " + majorVersion + "." + minorVersion + " build " + buildVersion);
	} // main

	// -------------------------------------------------------------------------
	// Public API
	// -------------------------------------------------------------------------

	/**
	 * Returns a new connection to the database.
	 * 
	 * @param connInfo The connection info
	 * @return a connection to the database
	 * @exception SQLException If an error occurs
	 */
	public Connection newConnection(ConnectionInfo connInfo) throws SQLException {
		// Each call creates a new Db2Connection bound to this driver, and nothing is reused here.
		return new Db2Connection(this, connInfo);
	} // newConnection

} // class
