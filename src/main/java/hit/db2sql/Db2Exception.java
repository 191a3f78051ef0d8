/*
 * Builds the driver's SQLExceptions from a message with an optional SQLState and vendor code, or
 * from a wrapped IOException whose text becomes the message.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;

class Db2Exception extends SQLException {
	Db2Exception(IOException e) {
		super(e.toString(), e);
	}

	Db2Exception(String msg) {
		super(msg);
	}

	Db2Exception(String msg, String sqlState) {
		super(msg, sqlState);
	}

	Db2Exception(String msg, String sqlState, int vendorCode) {
		super(msg, sqlState, vendorCode);
	}
}
