/*
 * Sets up a connection's session with the database server and manages its package: it logs in,
 * binds static SQL, creates or loads the package, and commits or rolls back. Inherited statement
 * state carries every exchange. Requests are built with requestWriter as numbered blocks, sent
 * with flushRequest and answered through responseReader. Each reply's sqlCode is checked, and any
 * code not accepted becomes an SQLException tagged with the step's name. connect, initSession and
 * endTransaction open the streams and close them in finally. bindStaticSql and createPackage run
 * only inside that window, because connect and initSession call them there.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

class PackageConnection extends DB2Statement {
  private boolean packageChecked;

  /**
   * The statement base supplies the handle, package fields, request writer and response reader
   * that every method below relies on.
   */
  PackageConnection(Db2Connection conn) throws SQLException {
    super(conn);
    packageChecked = true;
  }

  /*************************************************************************
   * createPackage
   */
  synchronized void createPackage() throws IOException, SQLException {
    // Probes the package by declaring a cursor on it and reading one reply. An sqlCode of 0 means
    // the package is usable, and nothing more is sent.
    connection.trace("CHECK PACKAGE");

    executeImmediate("DECLARE CUR1 CURSOR FOR C1");

    responseReader.readReply();
    if (responseReader.getSqlCode() != 0) {
      // Package is missing or unusable: bind it and grant access
      if (responseReader.getSqlCode() == -805 || responseReader.getSqlCode() == -818) {
        // Bind
        bindPackage();

        // Binding accepts sqlCode 0 or 595. Any other code aborts before the grant is attempted,
        // so no access is granted on a failed bind.
        responseReader.readReply();
        if (!(responseReader.getSqlCode() == 0 || responseReader.getSqlCode() == 595)) throw new SQLException("[BINDING] " + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());

        // Grant
        executeImmediate("GRANT EXECUTE ON PACKAGE " + packageCollectionId.trim() + "." + packageName.trim() + " TO PUBLIC");

        // The grant reply must be exactly 0.
        responseReader.readReply();
        if (responseReader.getSqlCode() != 0) throw new SQLException("[GRANT] " + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());

        endUnitOfWork(true);

        responseReader.readReply();
        // The unit-of-work reply accepts 0 or 100. Failures here still carry the [GRANT] tag.
        if (!(responseReader.sqlCode == 0 || responseReader.sqlCode == 100)) throw new SQLException("[GRANT] " + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());

        connection.trace("PACKAGE CREATED");
      }
      else if (responseReader.getSqlCode() == -104 || responseReader.getSqlCode() == -84 || responseReader.getSqlCode() == -818) {
        // These codes are taken to mean the package is already present. loadPackage is skipped
        // when the connection reports it already loaded.
        connection.trace("FOUND PACKGAGE");
        if (!connection.isPackageLoaded()) loadPackage();
      }
      else throw new SQLException("[LOGIN] " + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());
    }
  }

  /*************************************************************************
   * bindStaticSql
   */
  synchronized void bindStaticSql() throws IOException, SQLException {
    // Binds the connection's static SQL list in four phases: begin-bind, one bind per statement,
    // end-bind, then a commit. Each phase flushes its own request and must get sqlCode 0 back, or
    // it throws with its tag. The tags are [BEGINBINDSS], [BINDSQLSS], [ENDBINDSS] and [COMMITSS].
    if (connection.getTraceLevel() >= 3) {
      connection.traceRequest("BINDSTATICSQL", this);
    }
    int blockId;
    int secId;
    int optId;
    int i;

    requestWriter.reset();
    blockId = requestWriter.beginDss(208, 1, 1);
    secId = requestWriter.beginCodePoint(8194);
    optId = requestWriter.beginCodePoint(8466);
    requestWriter.writeString(connection.rdbName, 500);
    // packageCollectionId and packageName are stored padded to 18 characters. createPackage trims them
    // again for the GRANT.
    packageCollectionId = Db2SqlUtil.padRight(connection.staticSql.getPackageCollectionId(), 18);
    requestWriter.writeString(packageCollectionId, 500);
    packageName = Db2SqlUtil.padRight(connection.staticSql.getPackageName(), 18);
    requestWriter.writeString(packageName, 500);
    // The consistency token is padded to 8 characters and sent inside the same package identifier
    // block.
    consistencyToken = Db2SqlUtil.padRight(connection.staticSql.getConsToken(), 8);
    requestWriter.writeString(consistencyToken, 500);
    requestWriter.end(optId);
    // Only when quoteSqlid or db2v81 is set, the trimmed token is also written as a separate code
    // point after the identifier block closes.
    if (connection.quoteSqlid || connection.db2v81) {
      requestWriter.writeString(4420, consistencyToken.trim(), 500);
    }
    requestWriter.writeCodePoint(8476, 9247);
    requestWriter.writeCodePoint(8477, 9250);
    requestWriter.writeCodePoint(8498, 9239);
    requestWriter.writeCodePoint(8482, 9257);
    requestWriter.writeCodePoint(8483, 9262);
    requestWriter.writeCodePoint(8484, DB2Statement.toIsolationCode(connection.staticSql.getTransactionIsolation()));

    // A default qualifier is sent upper-cased, and only when it is non-null and non-empty.
    if (connection.staticSql.getDefaultQualifier() != null && connection.staticSql.getDefaultQualifier().length() > 0) {
      requestWriter.writeString(8488, connection.staticSql.getDefaultQualifier().toUpperCase(), 500);
    }
    requestWriter.writeCodePoint(8475, 9244);

    requestWriter.end(secId);
    requestWriter.end(blockId);
    flushRequest();

    responseReader.readReply();
    if (responseReader.getSqlCode() != 0) throw new SQLException("[BEGINBINDSS] " + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());

    // The list is a raw Vector, and each element is cast to String below.
    Vector sqls = connection.staticSql.getSqlList();

    // Get the holdability of the sql
    boolean hold = connection.staticSql.getHoldCursor();

    SocketStream staticSS;

    for (i = 0; i < sqls.size(); i++) {
      requestWriter.reset();
      String sql = (String) sqls.get(i);
      System.out.println("Binding <" + sql + ">...");
      // getDb2SSInfo gives each statement its section number, optional stored text and parameter
      // descriptors.
      staticSS = connection.staticSql.getDb2SSInfo(sql);
      int section = staticSS.getSectionNumber();

      String stmt = staticSS.getStatementText();
      // With no stored text, a cursor declaration is built from the section, the SQL and the hold
      // flag. Holdability therefore affects only generated declarations.
      if (stmt == null) {
        stmt = Db2SqlUtil.buildCursorDeclaration(section, sql, hold);
      }
      // Each statement is sent as two blocks sharing correlation number i + 2: the section block,
      // then the text block with any parameters.
      blockId = requestWriter.beginDss(208, 81, i + 2);
      bindSection(section);
      requestWriter.end(blockId);
      blockId = requestWriter.beginDss(208, 3, i + 2);
      sendSqlText(stmt);
      // Parameter descriptors are written only when the statement has parameters.
      if (staticSS.getParameterCount() > 0) {
        secId = requestWriter.beginCodePoint(9241);
        requestWriter.writeShort(staticSS.getParameterCount());
        for (int j = 0; j < staticSS.getParameterCount(); j++) {
          ColumnDescriptor col = staticSS.getParameter(j);
          requestWriter.writeShort(col.db2Type);
          requestWriter.writeShort(col.length);
          // When quoteSqlid is set, every descriptor carries an extra four-byte zero after the
          // length.
          if (connection.quoteSqlid) {
            requestWriter.writeInt(0);
          }
          requestWriter.writeInt(col.ccsid);
          requestWriter.writeShort(col.precision);
          requestWriter.writeShort(col.scale);
          requestWriter.writeShort(0x0000);
          // The host variable name is "H0000" followed by j + 1. For example, j = 0 gives "H00001"
          // (length 6) and j = 11 gives "H000012" (length 7), so the length short is written from
          // the actual string.
          String name = new StringBuffer("H").append("0000").append(j + 1).toString();
          requestWriter.writeShort(name.length());
          requestWriter.writeString(name, 500);
          requestWriter.writeShort(0x0000);
          requestWriter.writeShort(0x0000);
        }
        requestWriter.end(secId);
      }
      requestWriter.end(blockId);

      flushRequest();
      responseReader.readReply();
      // A failing statement throws here, leaving the earlier statements sent but no end-bind or
      // commit.
      if (responseReader.getSqlCode() != 0) throw new SQLException("[BINDSQLSS] " + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());
    }

    requestWriter.reset();
    // After the loop, i equals sqls.size(). With three statements, blocks are numbered 1 for
    // begin-bind, 2 to 4 for the statements, 5 for end-bind and 6 for the commit.
    blockId = requestWriter.beginDss(208, 1, i + 2);
    endBinding(sqls.size()); // Number of statements bound
    requestWriter.end(blockId);
    flushRequest();

    responseReader.readReply();
    if (responseReader.getSqlCode() != 0) throw new SQLException("[ENDBINDSS] " + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());

    requestWriter.reset();
    blockId = requestWriter.beginDss(208, 1, i + 3);
    sendCommit();
    requestWriter.end(blockId);
    flushRequest();

    responseReader.readReply();
    if (responseReader.getSqlCode() != 0) throw new SQLException("[COMMITSS] " + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());
  }

  /**************************************************************************
   * endTransaction
   */
  synchronized void endTransaction(boolean commit) throws SQLException {
    // Sends commit or rollback as one block numbered 1 and requires sqlCode 0. IOExceptions become
    // Db2Exception. A failure closing the streams throws a plain SQLException with only its
    // message, which replaces any exception from the try block.
    try {
      openStreams();
      int blockId = requestWriter.beginDss(208, 1, 1);
      if (commit) sendCommit();
      else sendRollback();
      requestWriter.end(blockId);
      flushRequest();

      responseReader.readReply();
      if (responseReader.sqlCode != 0) throw new SQLException((commit ? "[COMMIT] " : "[ROLLBACK] ") + responseReader.getSqlMessage(), responseReader.getSqlState(), responseReader.getSqlCode());
    }
    catch (IOException e) {
      throw new Db2Exception(e);
    }
    finally {
      try {
        closeStreams();
      }
      catch (IOException e) {
        throw new SQLException(e.getMessage());
      }
    }
  }

  /**************************************************************************
   * connect
   */
  synchronized void connect(ConnectionInfo connInfo) throws SQLException {
    // Empty user or password is rejected before any stream is opened.
    if (connection.user.length() == 0) throw new SQLException("[CONNECT] \"user\" must be specified");
    if (connection.password.length() == 0) throw new SQLException("[CONNECT] \"password\" must be specified");

    try {
      openStreams();
      // A handle is allocated only when none exists, so a repeated connect keeps the existing one.
      if (handle == 0) {
        handle = connection.allocateHandle();
      }

      // The connection timeout applies as the query timeout during login. On the package path it
      // is reset to 0 after createPackage.
      if (connection.connectionTimeout > 0) {
        setQueryTimeout(connection.connectionTimeout);
      }

      // exchangeAttributes writes and flushes all login blocks, and a single readReply follows.
      this.exchangeAttributes();

      responseReader.readReply();
      // Checks run in this order: database not found, then securityCheckCode, then severityCode
      // above 4. Security codes 0, 7 and 9 pass. Codes 19, 15, 14, 20 and 21 get specific
      // messages, and any other code gets a generic one. All of them use SQLSTATE 08001 and code
      // 30082.
      if (responseReader.isRdbNotFound()) throw new SQLException("[CONNECT] Specified rdbname \"" + connection.rdbName.trim() + "\" not found");
      else if (connection.securityCheckCode != 0 && connection.securityCheckCode != 7 && connection.securityCheckCode != 9) {
        if (connection.securityCheckCode == 19) throw new Db2Exception("Invalid Userid", "08001", 30082);
        else if (connection.securityCheckCode == 15) throw new Db2Exception("Invalid Password", "08001", 30082);
        else if (connection.securityCheckCode == 14) throw new Db2Exception("Expired Password", "08001", 30082);
        else if (connection.securityCheckCode == 20) throw new Db2Exception("Revoked Userid", "08001", 30082);
        else if (connection.securityCheckCode == 21) throw new Db2Exception("Invalid New Password", "08001", 30082);
        else throw new Db2Exception("Invalid Userid or Password", "08001", 30082);
      }
      else if (connection.severityCode > 4) throw new SQLException("[CONNECT] Failed to connect to database. " + responseReader.getErrorMessage());
      else if (connection.staticSqlBound) {
        // Bind statics
        bindStaticSql();
      }
      else {
        // When static SQL is not bound, the package name is refreshed on the connection and copied
        // into this statement before any package check.
        connection.refreshPackageName();
        packageName = connection.currentPackageName;

        if (connection.autoCreatePackages) {
          createPackage();
        }

        if (connection.connectionTimeout > 0) {
          setQueryTimeout(0);
        }
      }
    }
    catch (IOException e) {
      throw new Db2Exception(e);
    }
    finally {
      try {
        closeStreams();
      }
      catch (IOException e) {
        throw new SQLException(e.getMessage());
      }
    }
  }

  /**************************************************************************
   * initSession
   */
  synchronized void initSession() throws SQLException {
    // Repeats the package path of connect on an open session, without the attribute exchange or
    // login checks. It reuses the handle when one exists.
    try {
      openStreams();

      if (handle == 0) {
        handle = connection.allocateHandle();
      }

      connection.refreshPackageName();
      packageName = connection.currentPackageName;

      if (connection.autoCreatePackages) {
        createPackage();
      }
    }
    catch (IOException e) {
      throw new Db2Exception(e);
    }
    finally {
      try {
        closeStreams();
      }
      catch (IOException e) {
        throw new SQLException(e.getMessage());
      }
    }
  }

  /**************************************************************************
   * exchangeAttributes
   */
  private synchronized void exchangeAttributes() throws IOException {
    // Chains the login blocks with correlation numbers 1 to 4: attribute exchange, security
    // mechanism, security check carrying user and password, and database access. When XA is
    // enabled a fifth block is added. Nothing is sent until the single flush at the end.
    if (connection.getTraceLevel() >= 4) {
      connection.traceRequest("EXCSAT", this);
    }
    int blockId;
    int secId;
    int clientPropId;
    int prodId;
    int extId;

    requestWriter.reset();
    blockId = requestWriter.beginDss(208, 65, 1);

    secId = requestWriter.beginCodePoint(4161);
    prodId = requestWriter.beginCodePoint(4446);
    // The product identifier is the job name, a ".", then the short 123.
    requestWriter.writeString(connection.jobName, 500);
    requestWriter.writeString(".", 500);
    requestWriter.writeShort(123);
    requestWriter.end(prodId);

    requestWriter.writeString(4461, "USA", 500);
    requestWriter.writeString(4423, "Windows95", 500);

    extId = requestWriter.writeShort(0);
    requestWriter.writeShort(5124);
    requestWriter.writeShort(5123);
    requestWriter.writeShort(7);
    requestWriter.writeShort(5236);
    requestWriter.writeShort(5);
    requestWriter.writeShort(9223);
    requestWriter.writeShort(7);
    requestWriter.writeShort(9231);
    requestWriter.writeShort(7);
    requestWriter.writeShort(5184);
    requestWriter.writeShort(6);
    // When isXaMgr is true, two shorts are written in place of the four written otherwise.
    if (connection.isXaMgr()) {
      requestWriter.writeShort(7169);
      requestWriter.writeShort(16);
    }
    else {
      requestWriter.writeShort(5312);
      requestWriter.writeShort(5);
      requestWriter.writeShort(5313);
      requestWriter.writeShort(5);
    }
    requestWriter.end(extId);
    requestWriter.end(secId);
    requestWriter.end(blockId);

    // seq continues numbering after the first block, which used 1.
    int seq = 2;
    String currentPassword = null;

    // A password of the form "old/new" requests a password change
    int slash = connection.password.indexOf("/");
    int securityMechanism = 3;

    // A password of the form "old/new" is split only when the slash is neither first nor last. For
    // example, "abc/xyz" gives slash 3, sends "abc" and switches securityMechanism to 5. "/abc", "abc/"
    // and a password with no slash are sent whole with securityMechanism 3.
    if (slash < 1 || slash == connection.password.length() - 1) {
      currentPassword = connection.password;
    }
    else if (slash != connection.password.length() - 1) {
      currentPassword = connection.password.substring(0, slash);
      securityMechanism = 5;
    }

    blockId = requestWriter.beginDss(208, 65, seq);
    secId = requestWriter.beginCodePoint(4205);
    requestWriter.writeCodePoint(4514, securityMechanism);
    requestWriter.end(secId);
    requestWriter.end(blockId);
    seq++;

    blockId = requestWriter.beginDss(208, 65, seq);
    secId = requestWriter.beginCodePoint(4206);
    requestWriter.writeCodePoint(4514, securityMechanism);
    requestWriter.writeString(4512, connection.user, 500);
    requestWriter.writeString(4513, currentPassword, 500);
    // With mechanism 5 the text after the slash is sent as a separate field. For "abc/xyz" that is
    // "xyz".
    if (securityMechanism != 3) requestWriter.writeString(4574, connection.password.substring(slash + 1, connection.password.length()), 500);

    requestWriter.end(secId);
    requestWriter.end(blockId);
    seq++;

    // Bit 0x0040 is added when XA is enabled. For example, 1 | 0x0040 gives 65, the same format
    // used by the first three blocks.
    int format = 1 | (connection.isXaEnabled() ? 0x0040 : 0x0000);
    blockId = requestWriter.beginDss(208, format, seq);
    secId = requestWriter.beginCodePoint(8193);
    // The database name is padded to 18 characters, the same width used for package identifiers.
    requestWriter.writeString(8464, Db2SqlUtil.padRight(connection.rdbName, 18), 500);
    requestWriter.writeCodePoint(8463, 9223);

    requestWriter.writeString(47, "QTDSQL370", 500);

    requestWriter.writeString(4398, "HIT01011", 500);

    // The last six characters of the connection's toString() are sent. A string shorter than six
    // characters would throw StringIndexOutOfBoundsException.
    String prod = connection.toString();
    requestWriter.writeString(8501, prod.substring(prod.length() - 6), 500);
    clientPropId = requestWriter.beginCodePoint(53);
    requestWriter.writeCodePoint(4508, connection.ccsidSbc);
    requestWriter.end(clientPropId);
    // The configured flag selects byte 0xF1 or 0xF0.
    requestWriter.writeByteCodePoint(8474, ((connection.configured ? 0xF1 : 0xF0)));
    requestWriter.writeCodePoint(8481, 9276);
    requestWriter.writeCodePoint(8480, 9254);
    requestWriter.writeByteCodePoint(8507, 0xF1);
    requestWriter.end(secId);
    requestWriter.end(blockId);
    seq++;

    // The XA block is numbered after the database access block, so with XA enabled the chain has
    // five blocks.
    if (connection.isXaEnabled()) {
      blockId = requestWriter.beginDss(208, 1, seq);
      secId = requestWriter.beginCodePoint(4181);
      requestWriter.writeByteCodePoint(4487, 8);
      requestWriter.end(secId);
      requestWriter.end(blockId);
      seq++;
    }

    // One flush sends the whole chain, and connect reads the reply right after.
    flushRequest();
  }
}
