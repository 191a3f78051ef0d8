/*
 * Parses the replies a database server sends back over a ConnectionHandle, which are segments of
 * 2-byte-length, 2-byte-codepoint objects that may hold nested objects in the same form.
 * readReplyFull resets the per-reply state, walks the segment headers and calls readAndDispatch
 * once per object, which switches on the codepoint to a handler. The handlers store what they
 * parse in this parser's fields (SQLCA values, XA and resync results, stored-procedure data), in
 * the statement context and in context.connection. State shared between calls includes the
 * connection's severityCode, kept at the highest value seen, and hasError/errorCodePoint, which
 * readReplyFull turns into an IOException once the reply ends. Stored-procedure cursors rely on
 * call order: parseSpResultSets resets resultSetIndex and the cursor arrays before each
 * cursor-open and open-query reply advances its index.
 */
package hit.db2sql;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class DdmReplyParser {
	protected byte[] data = null;
	/**
	 * Descriptors of stored-procedure parameters built by parseSpParameters, replaced whenever it
	 * meets a 'v' triplet followed by 208.
	 */
	ColumnMetaData paramMetaData = null;
	/**
	 * Raw FDODTA bytes gathered by parseSpParameters; readReplyFull resets it to null, so it stays
	 * null for a reply without that object.
	 */
	protected byte[] spData;
	/**
	 * Set on every readReplyFull call; parseSpParameters passes its negation into each parameter
	 * ColumnDescriptor it creates.
	 */
	protected boolean forwardOnly = false;
	protected int sqlCode;
	protected String sqlState;
	protected String statusText;
	protected String sqlErrP;
	protected int sqlErrd0;
	protected int sqlErrd1;
	protected int sqlErrd2;
	protected int sqlErrd3;
	protected int sqlErrd4;
	protected int sqlErrd5;
	protected int sqlWarn0;
	protected int sqlWarn1;
	protected int sqlWarn2;
	protected int sqlWarn3;
	protected int sqlWarn4;
	protected int sqlWarn5;
	protected int sqlWarn6;
	protected int sqlWarn7;
	protected int sqlWarn8;
	protected int sqlWarn9;
	protected int sqlWarnA;
	protected boolean rdbNotFound;
	protected boolean morePending;
	protected String errorMessage;
	/**
	 * Leading byte of the last SQLCARD read; when it is 255 the parsers skip the SQLCA fields that
	 * would follow.
	 */
	protected int sqlCardFlag;
	protected int sqlCardFlag2;
	protected String sqlServerName;
	protected String sqlErrMsg;
	protected int xaReturnValue;
	protected int resyncType;
	protected int uowState;
	protected ConnectionHandle replyStream = null;
	protected DB2Statement context = null;
	/**
	 * When true, parseQueryData and parseSpParameters first read an SQLCARD prefix from their
	 * data; parseQueryData clears it after a successful read, and readReplyRetry clears it before
	 * reading.
	 */
	private boolean expectSqlCard = false;
	/**
	 * Column count of the current metadata, refreshed by handleSpCursorOpen, parseSqlDardMetaData
	 * and parseColumnDescriptors.
	 */
	int columnCount;
	/**
	 * Cleared at the start of each reply; if still true when the reply ends, readReplyFull throws
	 * an IOException built from errorCodePoint.
	 */
	boolean hasError;
	/**
	 * Only read while hasError is true, and every branch that sets hasError to true writes it too.
	 */
	int errorCodePoint;
	/**
	 * Set to -1 per reply and incremented before use, so the first stored-procedure cursor opened
	 * maps to cursorNames[0].
	 */
	int spCursorIndex;
	/**
	 * Maps a type byte announced in a 112 triplet to the base type of the latest 120 triplet; only
	 * the first mapping per type byte is kept, and it is cleared at the start of each descriptor
	 * parse.
	 */
	private Hashtable paramTypeMap;
	/**
	 * Last QRYATTUPD value; 4 makes the current columns updatable. Reset to 0 per reply.
	 */
	protected int queryAttrUpdate;
	/**
	 * Set through readReplyCaching; on a db2v81 connection with result sets it makes
	 * parseQueryData keep each cursor's rows in its own buffer.
	 */
	protected boolean cacheSpData;
	/**
	 * Filled by parseXaReply from a PRPHRCLST object, one entry per XIDCNT.
	 */
	protected XidData[] xids;
	/**
	 * Bytes consumed in the current segment: readReplyFull starts it at 6 for the segment header
	 * and readAndDispatch adds each object's data length plus 4.
	 */
	private int bytesRead;
	
	/**
	 * replyStream is the buffer every segment read and fetchMore call goes through; context gives
	 * the statement and, through context.connection, the connection state the handlers update.
	 */
	DdmReplyParser(ConnectionHandle stream, DB2Statement db2Statement) {
		replyStream = stream;
		context = db2Statement;
		paramTypeMap = new Hashtable(20);
	}

	/**
	 * Cuts source at each occurrence of specialByte, dropping the separators. Example: {1, -1, 2}
	 * with -1 counts one separator, so two pieces, {1} and {2}. A trailing separator yields an
	 * empty last piece, and an empty source yields a single empty piece.
	 */
	public static byte[][] splitBytes(byte[] source, byte specialByte) {
		int count = 0;
		for (int i = 0; i < source.length; ++i)
			if (source[i] == specialByte)
				count++;
		count++;
		byte[][] result = new byte[count][];
		int start = 0;
		for (int piece = 0; piece < count; ++piece) {
			int end;
			for (end = start; end != source.length; ++end)
				if (source[end] == specialByte)
					break;
			result[piece] = new byte[end - start];
			System.arraycopy(source, start, result[piece], 0, result[piece].length);
			// Moves past the separator. On the last piece end equals source.length, so start ends one
			// past the end, but it is never used again.
			start = ++end;
		}
		return result;
	}

	/**
	 * Returns buffer unchanged when it already holds needed bytes; otherwise doubles it, but never
	 * below needed nor above limit. Example: length 10, needed 15, limit 100 gives max(15, 20) =
	 * 20, then min(100, 20) = 20. Callers check every segment against the remaining total first,
	 * so needed never exceeds limit and the copied data always fits.
	 */
	private static byte[] growBuffer(byte[] buffer, int needed, int limit) {
		if (needed <= buffer.length)
			return buffer;
		int size = Math.min(limit, Math.max(needed, buffer.length * 2));
		byte[] grown = new byte[size];
		System.arraycopy(buffer, 0, grown, 0, buffer.length);
		return grown;
	}

	/**
	 * Access-database reply: clears morePending, which readReplyFull set and a failed security
	 * check may have left set, then reads its fields.
	 */
	public void handleAccessRdbReply(ConnectionHandle stream) throws IOException {
		morePending = false;
		parseReplyFields(stream);
		return;
	}

	public void handleNoOp(ConnectionHandle stream) throws IOException {
	}

	public void handleBeginBindReply(ConnectionHandle stream) throws IOException {
		parseReplyFields(stream);
		return;
	}

	/**
	 * Close-query reply: frees the prepared statement's section, marks the query ended and the
	 * current stored-procedure cursor closed, then reads the error fields that follow.
	 */
	public void handleCloseQueryReply(ConnectionHandle stream) throws IOException {
		if (context.prepared) {
			// Statement release only happens for sections 1 to 256.
			if (((Db2PreparedStatement) context).releaseSection > 0 && ((Db2PreparedStatement) context).releaseSection <= 256)
				context.releaseStatement(((Db2PreparedStatement) context).releaseSection);
		}
		context.queryEnded = true;
		context.sectionOpen = false;
		if (context.resultSetCount > 0 && context.connection.getTraceLevel() >= 5) {
			context.connection.trace(new StringBuffer("   rsCount   = ").append(context.resultSetCount).toString());
			context.connection.trace(new StringBuffer("   rsOpened  = ").append(context.resultSetOpen.length).toString());
			context.connection.trace(new StringBuffer("   rsCurrent = ").append(context.resultSetIndex).toString());
		}

		// resultSetIndex names the cursor being read, so only its entry in resultSetOpen is
		// cleared.
		if (context.resultSetCount > 0 && context.resultSetOpen != null) {
			context.resultSetOpen[context.resultSetIndex] = false;
			if (context.connection.getTraceLevel() >= 5)
				context.connection.trace(new StringBuffer("   rsOpened[").append(context.resultSetIndex).append("] = false").toString());
		}
		parseSqlErrRm(stream);
	}

	public void handleServerInfo(ConnectionHandle stream) throws IOException {
		parseReplyFields(stream);
	}

	/**
	 * When the statement caches SP data, the object's bytes, possibly spread over several
	 * segments, are collected into one array and appended to context.bindings; otherwise
	 * everything in stream is copied into the statement's reusable scrollBuffer. len is the
	 * extended length readAndDispatch read, or 0 for an ordinary object.
	 */
	public void handleExtData(ConnectionHandle stream, int len) throws IOException {
		if (context.cacheSpDataFlag) {
			if (context.bindings == null)
				context.bindings = new Vector();
			int outLen, offset = 0;
			byte[] extData;
			// With no extended length, the object's own remaining bytes are its whole size.
			if (len == 0)
				len = stream.available();
			if (context.connection.isQdb2()) {
				outLen = len;
				offset = 0;
				len = stream.available();
			} else {
				// Except for Qdb2 servers, the first data byte is read and dropped, so the value
				// is one byte shorter. Example: extended length 40001 gives outLen 40000; with
				// 32753 bytes in stream, one is dropped and 32752 are copied.
				outLen = len - 1;
				offset = 0;
				len = stream.available() - 1;
				stream.read();
			}
			if (outLen < 0)
				throw new IOException(new StringBuffer("Invalid EXTDTA length: ").append(outLen).toString());
			extData = new byte[Math.max(0, Math.min(outLen, len))];
			stream.readBytes(extData, offset, len);
			offset += len;
			// Remaining bytes arrive in later segments of replyStream, each led by a 2-byte length
			// that counts itself. Continuing the example: a segment length of 7250 gives 7248
			// bytes, bringing offset to 40000 and ending the loop.
			while (offset < outLen) {
				while (replyStream.available() < 2)
					replyStream.fetchMore(context);
				len = replyStream.readUnsignedShort();
				// 65535 is read as 32767, the same substitution readReplyFull applies to segment
				// lengths.
				if (len == 65535)
					len = 32767;
				len -= 2;
				// A segment longer than what is still owed is refused, which keeps offset at or
				// below outLen and each growBuffer call within its limit.
				if (len < 0 || len > outLen - offset)
					throw new IOException(new StringBuffer("Invalid EXTDTA segment length: ").append(len).toString());
				extData = growBuffer(extData, offset + len, outLen);
				while (replyStream.available() < len)
					replyStream.fetchMore(context);
				replyStream.readBytes(extData, offset, len);
				offset += len;
			}
			// Ensures the stored array holds at least outLen bytes when no further segment
			// enlarged it.
			extData = growBuffer(extData, outLen, outLen);
			context.bindings.add(extData);
		} else {
			// The scroll buffer is created once and then only enlarged, and its length is set to
			// this object's size so older contents beyond it are ignored.
			len = stream.available();
			if (context.scrollBuffer == null)
				context.scrollBuffer = new ConnectionHandle(len);
			else
				context.scrollBuffer.ensureCapacity(len);
			stream.readBytes(context.scrollBuffer.buffer, 0, len);
			context.scrollBuffer.length = len;
			if (context.connection.getTraceLevel() >= 5) {
				context.connection.trace(new StringBuffer("   EXTDTA DATA: ").append(len).append(" bytes").toString());
			}
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Reads the length/codepoint fields of a reply object until stream is empty, storing server
	 * attributes on the connection. Each case must consume exactly length - 4 bytes or the next
	 * header is read from the wrong place; cases that read one short assume a 6-byte field.
	 * CODPNT, SYNERRCD and SRVCOD values are appended to errorMessage.
	 */
	private synchronized void parseReplyFields(ConnectionHandle databaseReplyStream) throws IOException {
		while (databaseReplyStream.available() > 0) {
			int length = databaseReplyStream.readUnsignedShort();
			int codepoint = databaseReplyStream.readUnsignedShort();
			switch (codepoint) {
			case 12:
				context.connection.reportedCodePoint = databaseReplyStream.readUnsignedShort();
				context.connection.trace(new StringBuffer("   CODPNT: 0x").append(Db2SqlUtil.intToHex(context.connection.reportedCodePoint)).toString());
				errorMessage += new StringBuffer(" CODPNT: 0x").append(Db2SqlUtil.intToHex(context.connection.reportedCodePoint)).append(".").toString();
				break;
			case 53:
				context.connection.typdefOvrLength = databaseReplyStream.readUnsignedShort();
				context.connection.typdefOvrCodePoint = databaseReplyStream.readUnsignedShort();
				context.connection.serverCcsidSbc = databaseReplyStream.readUnsignedShort();
				context.connection.trace(new StringBuffer("   TYPDEFOVR: ").append(context.connection.typdefOvrLength).append(", ").append(context.connection.typdefOvrCodePoint).append(", ").append(context.connection.serverCcsidSbc).append(".").toString());
				break;
			case 47:
				// TYPDEFNAM picks typdefCode 1 to 5, or -1 for any other name; code 3 later makes
				// parseSqlCard read its integers with readLongInt.
				String typdefName = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   TYPDEFNAM: ").append(typdefName).toString());
				if (typdefName.equals("QTDSQL370"))
					context.connection.typdefCode = 1;
				else if (typdefName.equals("QTDSQL400"))
					context.connection.typdefCode = 2;
				else if (typdefName.equals("QTDSQLX86"))
					context.connection.typdefCode = 3;
				else if (typdefName.equals("QTDSQLASC"))
					context.connection.typdefCode = 4;
				else if (typdefName.equals("QTDSQLVAX"))
					context.connection.typdefCode = 5;
				else
					context.connection.typdefCode = -1;
				break;
			case 4442:
				context.connection.serverReleaseLevel = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   SRVRLSLV: ").append(context.connection.serverReleaseLevel).toString());
				break;
			case 4425:
				// Severity goes through parseSeverityCode on a 2-byte copy so only the highest
				// code of the reply is kept.
				parseSeverityCode(new ConnectionHandle(databaseReplyStream.readBytes(2)));
				break;
			case 4508:
				int sbcCcsid = databaseReplyStream.readUnsignedShort();
				context.connection.trace(new StringBuffer("   CCSIDSBC: ").append(sbcCcsid).toString());
				break;
			case 4509:
				int dbcCcsid = databaseReplyStream.readUnsignedShort();
				context.connection.trace(new StringBuffer("   CCSIDDBC: ").append(dbcCcsid).toString());
				break;
			case 4510:
				int mbcCcsid = databaseReplyStream.readUnsignedShort();
				context.connection.trace(new StringBuffer("   CCSIDMBC: ").append(mbcCcsid).toString());
				// Receiving CCSIDMBC also sets ccsidMbcReceived on the connection.
				context.connection.ccsidMbcReceived = true;
				break;
			case 4512:
				context.connection.user = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   USRID: ").append(context.connection.user).toString());
				break;
			case 4516:
				context.connection.securityCheckCode = databaseReplyStream.read();
				context.connection.trace(new StringBuffer("   SECCHKCD: 0x").append(Db2SqlUtil.intToHex(context.connection.securityCheckCode)).toString());
				break;
			case 4461:
				context.connection.reportedServerName = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   SRVNAM: ").append(context.connection.reportedServerName).toString());
				break;
			case 4446:
				context.connection.externalName = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   EXTNAM: ").append(context.connection.externalName).toString());
				break;
			case 4435:
				context.connection.serverDiagnostic = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   SRVDGN: 0x").append(context.connection.serverDiagnostic).toString());
				break;
			case 8451:
				byte[] token = databaseReplyStream.readBytes(length - 4);
				context.connection.trace(new StringBuffer("   RDBINTTKN: 0x").append(Db2SqlUtil.bytesToHexString(token)).toString());
				break;
			case 8501:
				String correlationToken = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   CRRTKN: ").append(correlationToken).toString());
				break;
			case 4398:
				context.connection.serverProductId = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   PRDID: ").append(context.connection.serverProductId).toString());
				// The version is the product id after its first three characters, e.g. "SQL08020"
				// gives 8020.
				context.connection.serverVersion = Integer.parseInt(context.connection.serverProductId.substring(3));
				context.connection.trace(new StringBuffer("   DBVER: ").append(context.connection.serverVersion).toString());
				break;
			case 8464:
				context.connection.reportedRdbName = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4);
				context.connection.trace(new StringBuffer("   RDBNAM: ").append(context.connection.reportedRdbName).toString());
				break;
			// Each entry is 4 bytes, so a field of length 12 holds two manager/level pairs;
			// unknown managers are only traced.
			case 5124:
				// manager level list: pairs of manager code point and level
				for (int remaining = length - 4; remaining > 0; remaining -= 4) {
					int managerCode = databaseReplyStream.readUnsignedShort();
					int managerLevel = databaseReplyStream.readUnsignedShort();
					switch (managerCode) {
					case 7169:
						context.connection.xamgrLevel = managerLevel;
						context.connection.trace(new StringBuffer("   XAMGR: ").append(context.connection.xamgrLevel).toString());
						break;
					case 9223:
						context.connection.sqlamLevel = managerLevel;
						context.connection.trace(new StringBuffer("   SQLAM: ").append(context.connection.sqlamLevel).toString());
						break;
					case 5184:
						context.connection.secmgrLevel = managerLevel;
						context.connection.trace(new StringBuffer("   SECMGR: ").append(context.connection.secmgrLevel).toString());
						break;
					case 5313:
						context.connection.rsyncmgrLevel = managerLevel;
						context.connection.trace(new StringBuffer("   RSYNCMGR: ").append(context.connection.rsyncmgrLevel).toString());
						break;
					case 5312:
						context.connection.syncptmgrLevel = managerLevel;
						context.connection.trace(new StringBuffer("   SYNCPTMGR: ").append(context.connection.syncptmgrLevel).toString());
						break;
					case 5236:
						context.connection.cmntcpipLevel = managerLevel;
						context.connection.trace(new StringBuffer("   CMNTCPIP: ").append(context.connection.cmntcpipLevel).toString());
						break;
					case 9231:
						context.connection.rdbLevel = managerLevel;
						context.connection.trace(new StringBuffer("   RDB: ").append(context.connection.rdbLevel).toString());
						break;
					case 5324:
						context.connection.ccsidmgrLevel = managerLevel;
						// A nonzero CCSIDMGR level becomes ccsidManagerId, which decodes every
						// string field read after it, including later ones in this same reply.
						if (managerLevel != 0)
							context.connection.ccsidManagerId = managerLevel;
						context.connection.trace(new StringBuffer("   CCSIDMGR: ").append(context.connection.ccsidmgrLevel).toString());
						break;
					case 5123:
						context.connection.agentLevel = managerLevel;
						context.connection.trace(new StringBuffer("   AGENT: ").append(context.connection.agentLevel).toString());
						break;
					default:
						context.connection.trace(new StringBuffer("   IGNORED CODEPOINT: 0x").append(Db2SqlUtil.intToHex(managerCode)).append(", value: ").append(managerLevel).toString());
						break;
					}
				}

				break;
			default:
				context.connection.trace(new StringBuffer("   IGNORED FIELD CODEPOINT: 0x").append(Db2SqlUtil.intToHex(codepoint)).append(", length: ").append(length).toString());
				// Unknown fields are skipped by their declared size so parsing stays aligned.
				databaseReplyStream.skip(length - 4);
				break;
			case 8485:
				int defaultCst = databaseReplyStream.readUnsignedShort();
				context.connection.trace(new StringBuffer("   PKGDFTCST: 0x").append(Db2SqlUtil.intToHex(defaultCst)).toString());
				break;
			case 8505:
				// RDB result set reply data is parsed from its own copy, so parseResultSetCount
				// stops at this field's end.
				parseResultSetCount(new ConnectionHandle(databaseReplyStream.readBytes(length - 4)));
				break;
			case 4426:
				context.connection.syntaxErrorCode = databaseReplyStream.read();
				context.connection.trace(new StringBuffer("   SYNERRCD: 0x").append(Db2SqlUtil.intToHex(context.connection.syntaxErrorCode)).toString());
				errorMessage += new StringBuffer(" SYNERRCD: 0x").append(Db2SqlUtil.intToHex(context.connection.syntaxErrorCode)).append(".").toString();
				break;
			case 4423:
				context.connection.serverType = databaseReplyStream.readString(context.connection.ccsidManagerId, length - 4).trim();
				context.connection.trace(new StringBuffer("   SRVCLSNM: ").append(context.connection.serverType).toString());
				// Only a collection id that is set but blank is replaced: "QGPL" padded to 18 for
				// a "QAS" server class, otherwise the connection's rdbName.
				if (context.packageCollectionId != null && context.packageCollectionId.trim().length() == 0) {
					if (context.connection.serverType.equals("QAS"))
						context.packageCollectionId = Db2SqlUtil.padOrTruncate("QGPL", 18, 18);
					else
						context.packageCollectionId = context.connection.rdbName;
					context.connection.trace(new StringBuffer("USE DEFAULT COLLECTION ID: \"").append(context.packageCollectionId).append("\"").toString());
				}
				break;
			}
		}
	}

	public void handleOpenQueryFailure(ConnectionHandle stream) throws IOException {
		parseSqlErrRm(stream);
	}

	/**
	 * Reads open-query attributes: QRYATTUPD may make the current columns updatable and QRYINSID
	 * is stored as the 8-byte continuationToken; the others are only traced.
	 */
	public void parseOpenQueryAttributes(ConnectionHandle stream) throws IOException {

		// parseSpResultSets sets resultSetIndex to -1, so the first open-query reply after it
		// moves to cursor 0 and each later one to the next cursor.
		if (context.connection.db2v81 && context.resultSetCount > 0) {
			context.resultSetIndex++;
			if (context.connection.getTraceLevel() >= 5)
				context.connection.trace(new StringBuffer("STATEMENT.rsCurrent = ").append(context.resultSetIndex + 1).toString());
		}

		while (stream.available() > 0) {
			int length = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			switch (codepoint) {
			case 8450:
				int qryprctyp = stream.readUnsignedShort();
				if (qryprctyp == 9239) {
					if (context.connection.getTraceLevel() >= 5)
						context.connection.trace("QRYPRCTYP = <Limited Block>");
				} else if (qryprctyp == 9240) {
					if (context.connection.getTraceLevel() >= 5)
						context.connection.trace("QRYPRCTYP = <Fix Row>");
				} else if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("QRYPRCTYP = <").append(Db2SqlUtil.intToHex(qryprctyp)).append(">").toString());
				break;

			case 8521:
				int qryattscr = stream.readShort();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("QRYATTSCR = <").append(Db2SqlUtil.intToHex(qryattscr)).append(">").toString());
				break;

			case 8535:
				int qryattsns = stream.readShort();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("QRYATTSNS = <").append(qryattsns).append("> (0-UNK 1-INSENS 2-SENS-STA 4-SENS-DYN)").toString());
				break;

			case 8528:
				queryAttrUpdate = stream.readShort();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("QRYATTUPD = <").append(queryAttrUpdate).append("> (0-UNK 1-RDO 2-DEL 4-UPD)").toString());
				if (queryAttrUpdate == 4 && context.currentColumns != null)
					context.currentColumns.setUpdatable(true);
				break;

			case 8539:
				context.continuationToken = stream.readBytes(8);
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("QRYINSID = <").append(Db2SqlUtil.bytesToHexString(context.continuationToken)).append(">").toString());
				break;

			case 8543:
				int qryoptvalue = stream.readInt();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("QRYOPTVAL = <").append(qryoptvalue).append(">").toString());
				break;

			default:
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("UNKNOWN OPNQRYRM Codepoint = <").append(Db2SqlUtil.intToHex(codepoint)).append("> len = ").append(length).toString());
				// Unknown attributes are skipped by their declared size.
				stream.skip(length - 4);
				break;

			case 4425:
				parseSeverityCode(new ConnectionHandle(stream.readBytes(2)));
				break;
			}
		}

	}

	/**
	 * Each result-set entry (8467) skips four shorts after its header, so its data is length - 12
	 * bytes; e.g. length 20 keeps 8 bytes. Each entry is appended to context.resultSets and raises
	 * resultSetCount.
	 */
	public void parseResultSetCount(ConnectionHandle stream) throws IOException {
		while (stream.available() > 0) {
			int length = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			switch (codepoint) {
			case 8467:
				stream.skipShort();
				stream.skipShort();
				stream.skipShort();
				stream.skipShort();
				byte[] resultSetData = stream.readBytes(length - 12);
				context.resultSets.addElement(resultSetData);
				context.resultSetCount++;
				if (context.connection.getTraceLevel() >= 3)
					context.connection.trace(new StringBuffer("   RESULT SET COUNT: ").append(context.resultSetCount).toString());
				break;

			default:
				stream.skip(length - 4);
				break;
			}
		}

	}

	/**
	 * Walks the column descriptor triplets, each opened by a length byte (read and ignored) and a
	 * type byte. A 'v' triplet whose next byte is 208 describes one column per 3 bytes and updates
	 * context.currentColumns; 120 and 112 triplets fill paramTypeMap for types CodePoints does not
	 * know, so they must come before the 'v' triplet that uses them.
	 */
	public void parseColumnDescriptors(ConnectionHandle stream) throws IOException {
		int firstByte = 0;
		paramTypeMap.clear();
		context.sectionOpen = true;
		while (stream.available() > 0) {
			stream.read();
			switch (stream.read()) {
			case 118: // 'v'
				// Column types and lengths apply to metadata already built by parseSqlDardMetaData
				// or handleSpCursorOpen; this data does not create the columns.
				switch (stream.read()) {
				case 208:
					columnCount = context.currentColumns.getColumnCount();
					if (context.connection.getTraceLevel() >= 3)
						context.connection.trace(new StringBuffer("   COLUMNS: ").append(columnCount).toString());
					for (int i = 1; i <= columnCount; i++) {
						ColumnDescriptor column = context.currentColumns.getColumn(i);
						int type = stream.read();
						// An unknown type byte is replaced by the base type recorded for it from
						// an earlier 112 triplet, if any.
						if (CodePoints.lookup(type) == null) {
							Integer mappedType = (Integer) paramTypeMap.get(new Integer(type));
							if (mappedType != null)
								type = mappedType.intValue();
						}
						int length = stream.readUnsignedShort();
						// Columns without a CCSID get the connection's CCSID for types 32-37,
						// 48-53 and 60-65, and 65535 for all others.
						if (column.getCcsid() == 0) {
							int ccsid;
							if (type >= 48 && type <= 53 || type >= 60 && type <= 65 || type >= 32 && type <= 37)
								ccsid = context.connection.ccsid;
							else
								ccsid = 65535;
							column.setCcsid(ccsid);
						}
						// A column is redescribed when its type is unmapped and it is unresolved,
						// or when it has no type code yet; extraCount counts columns that had no
						// type code and became resolved.
						if (!CodePoints.isMapped(type) && !column.isResolved() || column.typeCode == 0) {
							int hadNoTypeCode = column.typeCode == 0 ? 1 : 0;
							column.setDescriptor(type, length, true);
							context.currentColumns.setColumn(column, i);
							if (hadNoTypeCode != 0 && column.isResolved())
								context.currentColumns.extraCount++;
						}
						if (context.connection.getTraceLevel() >= 3)
							context.connection.trace(new StringBuffer("   ").append(column.toString()).toString());
						// After each 84 columns (252 bytes) the 3-byte header of the next triplet
						// is skipped, except after the last column.
						if (i % 84 == 0 && i != columnCount) {
							stream.read();
							stream.read();
							stream.read();
						}
					}

				// The 'v' case falls through to here, and each 'v' triplet adds the metadata to
				// resultSetMetadata while stored-procedure result sets are being read.
				default:
					break;
				}
				if (context.resultSetCount > 0) {
					context.resultSetMetadata.addElement(context.currentColumns);
					if (context.connection.getTraceLevel() >= 5)
						context.connection.trace(new StringBuffer("CACHED METADATA FOR SP CURSOR#").append(spCursorIndex + 1).toString());
				}
				break;
			case 112:
				// Maps the announced type byte to the last base type seen; before any 120 triplet
				// that base type is 0.
				int typeByte = stream.read();
				stream.read();
				Integer typeKey = new Integer(typeByte);
				if (paramTypeMap.get(typeKey) == null)
					paramTypeMap.put(typeKey, new Integer(firstByte));
				stream.skip(8);
				break;

			case 113:
				// Marker 224 consumes 6 more bytes, type 84 marking the columns as carrying an
				// SQLCA group; marker 240 consumes 3.
				int marker = stream.read();
				if (marker == 224) {
					int groupType = stream.read();
					stream.readUnsignedShort();
					if (groupType == 84) {
						if (context.connection.getTraceLevel() >= 5)
							context.connection.trace("CA_IDEN m_bSqlCaGrp");
						context.currentColumns.sqlCaGrp = true;
					}
					stream.read();
					stream.readUnsignedShort();
				} else if (marker == 240) {
					stream.read();
					stream.read();
					stream.read();
				}
				break;

			default:
				break;

			// Keeps the base type only within 2-73 or 200-207, so paramTypeMap gets only those
			// values or the initial 0.
			case 120: // 'x'
				stream.skip(4);
				int baseType = stream.read();
				if (baseType >= 2 && baseType <= 73 || baseType >= 200 && baseType <= 207)
					firstByte = baseType;
				break;
			}
		}
	}

	/**
	 * Appends query row data to context.rowBuffer, first handling an SQLCARD prefix when
	 * expectSqlCard is set.
	 */
	public void parseQueryData(ConnectionHandle reply) throws IOException {
		if (context.connection.getTraceLevel() >= 5)
			context.connection.trace("CODEPOINT: QRYDTA");
		// A flag of 255 skips the SQLCARD. On a nonzero sqlCode the query is marked ended, no rows
		// are copied and expectSqlCard stays set; otherwise bytes are skipped through the next
		// 0xFF.
		if (expectSqlCard) {
			sqlCardFlag = reply.read();
			reply.skipShort();
			if (sqlCardFlag != 255) {
				parseSqlCard(reply);
				if (sqlCode != 0) {
					context.queryEnded = true;
					return;
				}
				reply.skipUntil((byte) -1);
			}
			expectSqlCard = false;
		}
		// ensureCapacity comes first so the copy fits; rows are written from the position
		// rowBuffer.available() returns and length grows by the same count.
		int dataLength = reply.available();
		context.rowBuffer.ensureCapacity(dataLength);
		reply.readBytes(context.rowBuffer.buffer, context.rowBuffer.available(), dataLength);
		context.rowBuffer.length += dataLength;
		context.connection.getTraceLevel();
		context.sectionOpen = true;
		// With caching on, the buffer just filled is filed under the current cursor, and a fresh
		// 1000-byte buffer is started only when a later cursor still needs one.
		if (cacheSpData && context.connection.db2v81 && context.resultSetCount > 0) {
			if (context.connection.getTraceLevel() >= 5)
				context.connection.trace(new StringBuffer("CACHED DATA FOR SP CURSOR #").append(context.resultSetIndex + 1).toString());
			context.rowBuffers[context.resultSetIndex] = context.rowBuffer;
			if (context.rowBuffers.length > context.resultSetIndex + 1)
				context.rowBuffer = new ConnectionHandle(1000);
		}
	}

	public void handleRdbNotFound(ConnectionHandle stream) throws IOException {
		parseSqlErrRm(stream);
		rdbNotFound = true;
		return;
	}

	/**
	 * Fresh vectors are created before the fields are read, because a result-set-count field in
	 * this reply appends to them.
	 */
	public void handleBeginResultSets(ConnectionHandle stream) throws IOException {
		context.resultSets = new Vector();
		context.resultSetMetadata = new Vector();
		parseReplyFields(stream);
	}

	/**
	 * Reads one object header from replyStream, waits until all its data is buffered and hands it
	 * to the handler for its codepoint. readReplyFull must have set bytesRead for the segment,
	 * since this method only adds to it.
	 */
	public void readAndDispatch() throws IOException {
		int extdtaLength = 0;
		ConnectionHandle reply = null;
		try {
			if (context.connection.getTraceLevel() >= 5) {
				replyStream.fetch();
				int tLen = replyStream.readUnsignedShort();
				int tCodePoint = replyStream.readUnsignedShort();
				// the header is read again below
				replyStream.offset -= 4;
				context.connection.trace(new StringBuffer("LENGTH: ").append(tLen).append(" CODEPOINT: 0x").append(Db2SqlUtil.intToHex(tCodePoint)).append(" <").append(CodePoints.describe(tCodePoint)).append(">").toString());
			}
			int length = replyStream.readUnsignedShort();
			int codepoint = replyStream.readUnsignedShort();
			int dataLength;
			// A length of 32776 means a 4-byte length follows; it goes to extdtaLength for
			// handleExtData and only 32753 bytes are taken from this segment.
			if (length == 32776) {
				extdtaLength = replyStream.readInt();
				dataLength = 32753;
			} else {
				dataLength = length - 4;
			}
			// The 4 bytes of an extended length are not counted here.
			bytesRead += dataLength + 4;
			// fetch the whole reply at this point
			while (replyStream.available() < dataLength)
				replyStream.fetchMore(context);
			context.connection.trace(new StringBuffer("LEN-4: ").append(dataLength).append(" CODEPOINT: 0x").append(Db2SqlUtil.intToHex(codepoint)).append(" <").append(CodePoints.describe(codepoint)).append(">").toString());
			// The handler reads from reply, built over the next dataLength bytes of replyStream,
			// so the loops that run while available() > 0 stop at this object's end.
			reply = new ConnectionHandle(replyStream, dataLength);
			switch (codepoint) {
			case 4207:
				parseSyncLog(reply);
				break;
			case 4425:
				parseSeverityCode(reply);
				break;
			case 4633:
				handleSecurityCheckReply(reply);
				break;
			case 4680:
				parseXaReply(reply);
				break;
			case 4684:
				handleSyntaxError(reply);
				// Only the first syntax error reply sets the error codepoint. The 4690
				// and unknown-codepoint cases overwrite it whenever severity is above 4.
				if (!hasError) {
					hasError = true;
					errorCodePoint = 4684;
				}
				break;
			case 4688:
				parseSqlErrRm(reply);
				break;
			case 4690:
				parseSqlErrRmParameterNotSupported(reply);
				if (context.connection.severityCode > 4) {
					hasError = true;
					errorCodePoint = codepoint;
				}
				break;
			case 4717:
				parseResyncReply(reply);
				break;
			case 5187:
				handleServerInfo(reply);
				// The SQLAM level (stored in sqlamLevel) must be 6 or more, and the two server
				// kinds tested here never get the flag. db2v81 is only ever set here, never
				// cleared, and changes how SQLCA and SP replies are parsed for the rest of the
				// connection.
				context.connection.ddm6OrAbove = context.connection.sqlamLevel >= 6 && !context.connection.isQdb2Unix() && !context.connection.isQdb2Sun();
				context.connection.trace(new StringBuffer("DDM6ORABOVE: ").append(context.connection.ddm6OrAbove).toString());
				if (context.connection.sqlamLevel >= 7)
					if (context.connection.serverReleaseLevel.trim().startsWith("SQL08"))
						context.connection.db2v81 = true;
				context.connection.trace(new StringBuffer("DB2V81: ").append(context.connection.db2v81).toString());
				break;
			case 5228:
				handleExtData(reply, extdtaLength);
				break;
			case 5292:
				handleNoOp(reply);
				break;
			case 8705:
				handleAccessRdbReply(reply);
				break;
			case 8709:
				parseOpenQueryAttributes(reply);
				break;
			case 8712:
				handleBeginBindReply(reply);
				break;
			case 8715:
				handleCloseQueryReply(reply);
				break;
			case 8716:
			case 8728:
				break;
			case 8721:
				handleRdbNotFound(reply);
				break;
			case 8722:
				handleOpenQueryFailure(reply);
				break;
			case 8729:
				handleBeginResultSets(reply);
				break;
			// An SQLCARD with sqlCode -805 or -84 clears an error flagged earlier in the reply, so
			// readReplyFull will not throw for it.
			case 9224:
				parseSqlCard(reply);
				if (sqlCode != -805 && sqlCode != -84)
					break;
				hasError = false;
				break;
			case 9227:
				handleSpCursorOpen(reply);
				break;
			case 9230:
				parseSpResultSets(reply);
				break;
			case 9233:
				parseSqlDardMetaData(reply);
				break;
			case 9235:
				parseSpParameters(reply);
				break;
			case 9242:
				parseColumnDescriptors(reply);
				break;
			case 9243:
				parseQueryData(reply);
				break;
			default:
				context.connection.trace(new StringBuffer("UNKNOWN CODEPOINT: 0x").append(Db2SqlUtil.intToHex(codepoint)).append(", length: ").append(dataLength).toString());
				parseSqlErrRm(reply);
				if (context.connection.severityCode > 4) {
					hasError = true;
					errorCodePoint = codepoint;
				}
				break;
			}
		} finally {
			reply = null;
		}
	}

	/**
	 * Uses sqlErrd1 when isQdb2Aix() holds and sqlErrd0 otherwise; parseSqlCard sets both and
	 * readReplyFull resets them to 0.
	 */
	public int getRowCount() {
		return context.connection.isQdb2Aix() ? sqlErrd1 : sqlErrd0;
	}

	public int getSqlErrd2() {
		return sqlErrd2;
	}

	/**
	 * Security-check reply: fields are read first, since they can raise the connection's
	 * severityCode that the check below tests.
	 */
	public void handleSecurityCheckReply(ConnectionHandle stream) throws IOException {
		parseReplyFields(stream);
		// A nonzero severity after a SECCHKRM reply marks more replies as pending.
		// handleAccessRdbReply clears the flag.
		if (context.connection.severityCode != 0)
			morePending = true;
		return;
	}

	/**
	 * Parses an SQLCARD into the sqlCode, sqlState, sqlErrP, sqlErrd, sqlWarn and message fields:
	 * flag byte, SQLCODE, 5-character state, 8-character ERRP, a second flag, then the detail
	 * block unless that flag is 255.
	 */
	public synchronized void parseSqlCard(ConnectionHandle reply) throws IOException {

		int sqlcode = 0;
		int tempSqlCode = 0;
		String tempSqlState = null;
		String tempSqlErrMsg = null;
		if (context.connection.getTraceLevel() >= 5)
			context.connection.trace("CODEPOINT: SQLCARD");

		sqlCardFlag = reply.read();
		if (sqlCardFlag != 255) {
			if (context.connection.typdefCode == 3)
				sqlcode = reply.readLongInt(); //SQLCODE
			else
				sqlcode = reply.readInt();
			
			// On Qdb2, -518 and -514 do not replace an earlier nonzero code: the old code, state
			// and message are saved here and restored at the end. Example: an earlier -204
			// followed by -514 leaves sqlCode -204; an earlier 0 lets -514 stand.
			if ((sqlcode == -518 || sqlcode == -514) && context.connection.isQdb2()) {
				tempSqlCode = this.sqlCode;
				tempSqlState = this.sqlState;
				tempSqlErrMsg = this.sqlErrMsg;
			}
			
			this.sqlCode = sqlcode;
			this.sqlState = reply.readString(context.connection.serverCcsidSbc, 5); //SQLSTATE
			this.sqlErrP = reply.readString(context.connection.serverCcsidSbc, 8); //SQLERRP
			sqlCardFlag2 = reply.read();
			
			if (sqlcode != 0 && context.connection.getTraceLevel() >= 5) {
				context.connection.trace(new StringBuffer("   sqlCode  = ").append(sqlCode).append(" \"").append(Db2SqlUtil.sqlCodeMessage(sqlCode)).append("\"").toString());
				context.connection.trace(new StringBuffer("   sqlState = \"").append(sqlState).append("\"").toString());
				context.connection.trace(new StringBuffer("   sqlErrP  = \"").append(sqlErrP).append("\"").toString());
			}
			
			// With the second flag at 255 the errd, warning, server-name and message fields keep
			// their values from before this call.
			if (sqlCardFlag2 != 255) {
				if (!context.connection.db2v81)
					sqlServerName = reply.readString(context.connection.serverCcsidSbc, 18);
				if (context.connection.typdefCode == 3) {
					sqlErrd0 = reply.readLongInt();
					sqlErrd1 = reply.readLongInt();
					sqlErrd2 = reply.readLongInt();
					sqlErrd3 = reply.readLongInt();
					sqlErrd4 = reply.readLongInt();
					sqlErrd5 = reply.readLongInt();
				} else {
					sqlErrd0 = reply.readInt();
					sqlErrd1 = reply.readInt();
					sqlErrd2 = reply.readInt();
					sqlErrd3 = reply.readInt();
					sqlErrd4 = reply.readInt();
					sqlErrd5 = reply.readInt();
				}
				sqlWarn0 = reply.read();
				sqlWarn1 = reply.read();
				sqlWarn2 = reply.read();
				sqlWarn3 = reply.read();
				sqlWarn4 = reply.read();
				sqlWarn5 = reply.read();
				sqlWarn6 = reply.read();
				sqlWarn7 = reply.read();
				sqlWarn8 = reply.read();
				sqlWarn9 = reply.read();
				sqlWarnA = reply.read();
				// On db2v81 a 2-byte length and that many characters follow the warnings and go
				// into sqlServerName; otherwise it was read as 18 characters before the errd
				// values.
				if (context.connection.db2v81) {
					int sqlErrmcLength = reply.readUnsignedShort();
					sqlServerName = reply.readString(context.connection.serverCcsidSbc, sqlErrmcLength);
				}
				byte[] errmBytes = null;
				// Two length-prefixed message strings follow; a nonempty second one replaces the
				// first, and errmBytes holds the last nonempty one.
				int length = reply.readUnsignedShort();
				if (length > 0) {
					errmBytes = reply.readBytes(length);
					sqlErrMsg = CharConverter.decode(context.connection.serverCcsidSbc, errmBytes);
					if (context.connection.getTraceLevel() >= 5)
						context.connection.trace(new StringBuffer("sqlErrM_S = \"").append(sqlErrMsg).append("\"").toString());
				}
				length = reply.readUnsignedShort();
				if (length > 0) {
					errmBytes = reply.readBytes(length);
					sqlErrMsg = CharConverter.decode(context.connection.serverCcsidSbc, errmBytes);
					if (context.connection.getTraceLevel() >= 5)
						context.connection.trace(new StringBuffer("sqlErrM_S = \"").append(sqlErrMsg).append("\"").toString());
				}
				// For -727 the message holds fields separated by 0xFF bytes; the second becomes
				// sqlCode, the third sqlState and the fourth sqlErrMsg. Example: fields "1",
				// "-204", "42704", "T1" give sqlCode -204, state "42704", message "T1".
				if (sqlcode == -727 && errmBytes != null) {
					byte[][] tokens = splitBytes(errmBytes, (byte) -1);
					Integer.parseInt(CharConverter.decode(context.connection.serverCcsidSbc, tokens[0]));
					sqlCode = Integer.parseInt(CharConverter.decode(context.connection.serverCcsidSbc, tokens[1]));
					sqlState = CharConverter.decode(context.connection.serverCcsidSbc, tokens[2]);
					sqlErrMsg = CharConverter.decode(context.connection.serverCcsidSbc, tokens[3]);
				}
				if (context.connection.db2v81 && length == 0)
					reply.readShort();
			}
		}
		// The restore comes after the -727 handling, so a saved earlier code also wins over the
		// code taken from the message.
		if (tempSqlCode != 0) {
			sqlCode = tempSqlCode;
			sqlState = tempSqlState;
			sqlErrMsg = tempSqlErrMsg;
		}
		// On db2v81, trailing bytes are consumed: one if the code is nonzero and bytes remain,
		// otherwise 19 when at least 19 remain.
		if (context.connection.db2v81) {
			int remaining = reply.available();
			if (sqlcode != 0 && remaining > 0) {
				reply.readBytes(1);
			} else if (remaining >= 19) {
				reply.readBytes(19);
			}
		}
		return;
	}

	/**
	 * Starts the next stored-procedure cursor: builds its metadata from the stream and names it
	 * from cursorNames, whose index matches spCursorIndex after the increment.
	 */
	public void handleSpCursorOpen(ConnectionHandle stream) throws IOException {
		spCursorIndex++;
		if (context.connection.getTraceLevel() >= 5)
			context.connection.trace(new StringBuffer("      PROCESSING SP CURSOR# ").append(spCursorIndex + 1).toString());
		// On db2v81 a leading short precedes the descriptors and is dropped.
		if (context.connection.db2v81)
			stream.readShort();
		context.currentColumns = new ColumnMetaData(context.connection, stream, true);
		columnCount = context.currentColumns.getColumnCount();
		if (context.cursorNames != null)
			context.currentColumns.cursorName = context.cursorNames[spCursorIndex];
	}

	/**
	 * SQLDARD holds an SQLCARD and then descriptors; parseSqlCard has to run first so the
	 * descriptors start where ColumnMetaData reads.
	 */
	public void parseSqlDardMetaData(ConnectionHandle stream) throws IOException {
		context.connection.trace("Codepoint: SQLDARD");
		parseSqlCard(stream);
		// With cursor blocking on, and either existing result columns or a non-select on db2v81,
		// the descriptors are parameter metadata: they go to cachedColumns and are flagged for
		// refresh. Otherwise they become the result columns.
		if (context.useCursorBlock && (context.currentColumns != null || context.connection.db2v81 && !context.selectStatement))
		{
			context.cachedColumns = new ColumnMetaData(context.connection, stream);
			if (context.connection.getTraceLevel() >= 3)
				context.connection.trace(new StringBuffer("PARAMETERS METADATA - COLUMNS: ").append(context.cachedColumns.getColumnCount()).toString());
			for (int i = 1; i <= context.cachedColumns.getColumnCount(); i++) {
				ColumnDescriptor column = context.cachedColumns.getColumn(i);
				column.needsRefresh = true;
				if (context.connection.getTraceLevel() >= 3)
					context.connection.trace(new StringBuffer("   ").append(column.toString()).toString());
			}

			// Empty parameter metadata is dropped so callers find null instead of a zero-column
			// object.
			if (context.cachedColumns.getColumnCount() == 0)
				context.cachedColumns = null;
		} else {
			context.currentColumns = new ColumnMetaData(context.connection, stream);
			columnCount = context.currentColumns.getColumnCount();
			if (context.connection.getTraceLevel() >= 3)
				context.connection.trace(new StringBuffer("RESULT SET METADATA - COLUMNS: ").append(columnCount).toString());
		}
	}

	/**
	 * Reads a stored-procedure reply: an optional FDODSC block (codepoint 16) describing the
	 * parameters, then an FDODTA object (5242) whose raw bytes become spData. readPos marks where
	 * the descriptor block ends.
	 */
	public void parseSpParameters(ConnectionHandle stream) throws IOException {
		int firstByte = 0;
		paramTypeMap.clear();
		int dscLength = stream.readUnsignedShort();
		int dscCodepoint = stream.readUnsignedShort();
		int readPos = stream.position() + dscLength - 4;
		if (dscCodepoint == 16) {
			if (context.connection.getTraceLevel() >= 5)
				context.connection.trace("   CODEPOINT: FDODSC");
			while (readPos > stream.position()) {
				int fdoDscLength = stream.read();
				switch (stream.read()) {
				case 118:
					// The triplet's length byte covers its 3-byte header plus 3 bytes per
					// parameter; e.g. length 30 gives 9 parameters. This local count is separate
					// from the columnCount field.
					int columnCount = fdoDscLength / 3 - 1;
					if (stream.read() == 208) {
						if (context.connection.getTraceLevel() >= 3)
							context.connection.trace("SP PARAMETERS METADATA");
						paramMetaData = new ColumnMetaData(context.connection);
						int idx = 1;
						for (int param = 0; param < columnCount; param++) {
							int type = stream.read();
							int length = stream.readUnsignedShort();
							Object[] typeInfo = CodePoints.lookup(type);
							// Unknown types are resolved through paramTypeMap, as in
							// parseColumnDescriptors.
							if (typeInfo == null) {
								Integer mappedType = (Integer) paramTypeMap.get(new Integer(type));
								if (mappedType != null) {
									type = mappedType.intValue();
									typeInfo = CodePoints.lookup(type);
								}
							}
							int ccsid;
							// Same CCSID rule as for result columns: the connection's CCSID for
							// types 32-37, 48-53 and 60-65, 65535 for the rest.
							if (type >= 48 && type <= 53 || type >= 60 && type <= 65 || type >= 32 && type <= 37)
								ccsid = context.connection.ccsid;
							else
								ccsid = 65535;
							ColumnDescriptor descriptor = new ColumnDescriptor(String.valueOf(idx), "", CodePoints.typeName(typeInfo), length, 0, 0, 0, ccsid, !forwardOnly,
									context.connection.typdefCode, context.connection.serverCcsidSbc);
							paramMetaData.addColumn(descriptor);
							if (context.connection.getTraceLevel() >= 3)
								context.connection.trace(new StringBuffer("   ").append(descriptor.toString()).toString());
							// After each 84 parameters a new triplet header is read: type 127 adds
							// its entries to the count, e.g. length 18 adds 5; any other type has
							// 4 more bytes skipped.
							if (idx % 84 == 0) {
								int tripletLength = stream.read();
								if (stream.read() == 127) {
									columnCount += tripletLength / 3 - 1;
									stream.read();
									if (context.connection.getTraceLevel() >= 5)
										context.connection.trace(new StringBuffer("REMOVED 3 CPT BYTES, COLUMNS COUNT=").append(columnCount).toString());
								} else {
									stream.skipShort();
									stream.skipShort();
								}
							}
							idx++;
						}
					}

				// The 'v' case falls through to this break.
				default:
					break;
				case 113:
					int marker = stream.read();
					if (marker == 224) {
						int groupType = stream.read();
						stream.readUnsignedShort();
						if (groupType == 84)
							paramMetaData.sqlCaGrp = true;
						stream.read();
						stream.readUnsignedShort();
					} else if (marker == 240) {
						stream.read();
						stream.read();
						stream.read();
					}
					break;

				case 112:
					int typeByte = stream.read();
					stream.read();
					Integer typeKey = new Integer(typeByte);
					if (paramTypeMap.get(typeKey) == null)
						paramTypeMap.put(typeKey, new Integer(firstByte));
					stream.skip(8);
					break;

				case 120: // 'x'
					stream.skip(4);
					int baseType = stream.read();
					if (baseType >= 2 && baseType <= 73 || baseType >= 200 && baseType <= 207)
						firstByte = baseType;
					break;
				}
			}
		}
		// fdoSize holds the FDODTA object length. The following short is
		// checked against 5242.
		int fdoStartPos = stream.position();
		int fdoSize = stream.readUnsignedShort();
		int fdoLength = 0;
		// If the short after the size is not 5242, nothing more is read and spData stays null.
		if (stream.readUnsignedShort() == 5242) {
			// 32776 means a 4-byte length follows; adding 8 covers length, codepoint and that
			// 4-byte field, so the data size is the same either way. Example: a length of 50000
			// gives fdoSize 50008, and after the 8 header bytes spDataLength is 50000.
			if (fdoSize == 32776) {
				fdoLength = stream.readInt();
				fdoSize = fdoLength + 8;
			}
			if (context.connection.getTraceLevel() >= 5)
				context.connection.trace(new StringBuffer("   CODEPOINT: FDODTA, nTotSize: ").append(fdoSize).toString());
			// Unlike parseQueryData, expectSqlCard is not cleared here; one byte is always skipped
			// after the SQLCARD part.
			if (expectSqlCard) {
				sqlCardFlag = stream.read();
				if (sqlCardFlag != 255) {
					stream.skipShort();
					parseSqlCard(stream);
				}
				stream.skip(1);
			}
			// Subtracts the bytes read since fdoStartPos, so the header and any SQLCARD prefix are
			// excluded.
			int spDataLength = fdoSize - (stream.position() - fdoStartPos);
			if (spDataLength < 0)
				throw new IOException(new StringBuffer("Invalid FDODTA length: ").append(spDataLength).toString());
			int chunk = stream.available();
			if (chunk > spDataLength)
				chunk = spDataLength;
			spData = new byte[chunk];
			int offset = 0;
			stream.readBytes(spData, offset, chunk);
			offset += chunk;
			// Later segments are joined as in handleExtData; since no segment may exceed the bytes
			// still owed, offset ends at spDataLength and spData ends exactly that long.
			while (offset < spDataLength) {
				while (replyStream.available() < 2)
					replyStream.fetchMore(context);
				chunk = replyStream.readUnsignedShort();
				if (chunk == 65535)
					chunk = 32767;
				chunk -= 2;
				if (chunk < 0 || chunk > spDataLength - offset)
					throw new IOException(new StringBuffer("Invalid FDODTA segment length: ").append(chunk).toString());
				spData = growBuffer(spData, offset + chunk, spDataLength);
				while (replyStream.available() < chunk)
					replyStream.fetchMore(context);
				replyStream.readBytes(spData, offset, chunk);
				offset += chunk;
			}
			if (context.connection.getTraceLevel() >= 5)
				context.connection.trace(new StringBuffer("FDODTA (0x").append(Db2SqlUtil.intToHex(5242)).append(") SP DATA byte count: ").append(spData.length).toString());
		}
		return;
	}

	/**
	 * Reads an error reply's fields: severity, RDBNAM, SRVDGN, CODPNT and PRCCNVCD are parsed,
	 * others skipped by their length. Only SRVDGN and CODPNT are stored on the connection; the
	 * others are traced.
	 */
	public void parseSqlErrRm(ConnectionHandle stream) throws IOException {
		while (stream.available() > 0) {
			int length = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			switch (codepoint) {
			case 4425:
				parseSeverityCode(new ConnectionHandle(stream.readBytes(2)));
				break;
			case 8464:
				if (length > 0) {
					String rdbName = stream.readString(context.connection.ccsidManagerId, length - 4);
					if (context.connection.getTraceLevel() >= 5)
						context.connection.trace(new StringBuffer("   RDBNAM: ").append(rdbName).toString());
				}
				break;
			case 4435:
				if (length > 0) {
					context.connection.serverDiagnostic = stream.readString(context.connection.ccsidManagerId, length - 4);
					if (context.connection.getTraceLevel() >= 5)
						context.connection.trace(new StringBuffer("   SRVDGN: ").append(context.connection.serverDiagnostic).toString());
				}
				break;
			case 12:
				context.connection.reportedCodePoint = stream.readUnsignedShort();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("   CODPNT: 0x").append(Db2SqlUtil.intToHex(context.connection.reportedCodePoint)).toString());
				break;
			case 4415:
				int conversionCode = stream.read();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("   PRCCNVCD: 0x").append(Db2SqlUtil.intToHex(conversionCode)).toString());
				break;
			default:
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("   IGNORED SQLERRRM codepoint: 0x").append(Db2SqlUtil.intToHex(codepoint)).append(", length: ").append(length).toString());
				stream.skip(length - 4);
				break;
			}
		}
		return;
	}

	/**
	 * Reads the stored-procedure result-set list and prepares per-cursor state: all cursors marked
	 * open, a name slot each, a row buffer slot each on db2v81, and resultSetIndex at -1 for
	 * parseOpenQueryAttributes to advance.
	 */
	public void parseSpResultSets(ConnectionHandle stream) throws IOException {
		int count;
		// On db2v81 with typdefCode 3 the count is read with readUnsignedShortLittle.
		if (context.connection.db2v81 && context.connection.typdefCode == 3)
			count = stream.readUnsignedShortLittle();
		else
			count = stream.readUnsignedShort();
		if (context.connection.getTraceLevel() >= 3)
			context.connection.trace(new StringBuffer("RESULT SETS COUNT: ").append(count).toString());
		// A count larger than the bytes left cannot be valid and is refused before the arrays are
		// sized from it.
		if (count < 0 || count > stream.available())
			throw new IOException(new StringBuffer("Invalid result sets count: ").append(count).toString());
		context.resultSetOpen = new boolean[count];
		for (int i = 0; i < count; i++)
			context.resultSetOpen[i] = true;

		context.cursorNames = new String[count];
		if (context.connection.db2v81)
			context.rowBuffers = new ConnectionHandle[count];
		context.resultSetIndex = -1;
		// Each entry has three shorts, a name length and name, then two shorts; only the name is
		// kept, trimmed.
		for (int k = 0; k < count; k++) {
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			stream.readUnsignedShort();
			int nameLength = stream.readUnsignedShort();
			// On Qdb2Nt a zero name length stops the loop, leaving the remaining names null.
			if (nameLength == 0 && context.connection.isQdb2Nt())
				break;
			context.cursorNames[k] = stream.readString(context.connection.serverCcsidSbc, nameLength).trim();
			if (context.connection.getTraceLevel() >= 3)
				context.connection.trace(new StringBuffer("SP RS CURSOR NAME: ").append(context.cursorNames[k]).toString());
			stream.readUnsignedShort();
			stream.readUnsignedShort();
		}

	}

	public void parseSeverityCode(ConnectionHandle stream) throws IOException {
		// The highest severity code of a reply is kept, so neither a later, lower code nor an
		// earlier warning hides an error.
		int code = stream.readUnsignedShort();
		if (code > context.connection.severityCode) {
			context.connection.severityCode = code;
			if (context.connection.getTraceLevel() >= 5)
				context.connection.trace(new StringBuffer("   SRVCOD: ").append(context.connection.severityCode).toString());
			errorMessage += new StringBuffer(" SEVERITY CODE: ").append(context.connection.severityCode).append(".").toString();
		}
		return;
	}

	/**
	 * Parses an XA reply: XARETVAL and SYNCTYPE both land in xaReturnValue, and PRPHRCLST fills
	 * xids.
	 */
	public void parseXaReply(ConnectionHandle stream) throws IOException {
		while (stream.available() > 0) {
			int length = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			if (context.connection.getTraceLevel() >= 5)
				context.connection.trace(new StringBuffer("   CODEPOINT: 0x").append(Db2SqlUtil.intToHex(codepoint)).append(", LEN-4: ").append(length - 4).toString());
			switch (codepoint) {
			case 6404:
				xaReturnValue = stream.readInt();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("   XARETVAL VALUE:  ").append(xaReturnValue).append(" (").append(CodePoints.describeXaReturn(xaReturnValue)).append(")").toString());
				break;
			case 6405:
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace("   CODEPOINT: PRPHRCLST");
				// The list's own length is skipped; the next field is expected to be XIDCNT, but
				// its count is read even when that codepoint differs.
				stream.readUnsignedShort();
				int i = stream.readUnsignedShort();
				if (i != 6406)
					context.connection.trace(new StringBuffer("   SKIP UNKNOWN CODEPOINT: 0x").append(Db2SqlUtil.intToHex(i)).append(", EXPECTED: XIDCNT").toString());
				i = stream.readUnsignedShort();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("   XIDCNT: ").append(i).toString());
				xids = new XidData[i];
				// Each XID skips 4 header bytes, then reads format id, gtrid length and bqual
				// length as ints, then both byte strings; e.g. lengths 8 and 4 take 12 more bytes.
				for (int j = 0; j < i; j++) {
					stream.readUnsignedShort();
					stream.readUnsignedShort();
					int formatId = stream.readInt();
					int gtridLength = stream.readInt();
					int bqualLength = stream.readInt();
					if (gtridLength < 0 || bqualLength < 0 || gtridLength > stream.available() || bqualLength > stream.available() - gtridLength)
						throw new IOException(new StringBuffer("Invalid XID lengths: ").append(gtridLength).append(", ").append(bqualLength).toString());
					xids[j] = new XidData(formatId, stream.readBytes(gtridLength), stream.readBytes(bqualLength));
					if (context.connection.getTraceLevel() >= 5)
						context.connection.trace(new StringBuffer("   XID#: ").append(j + 1).append(": ").append(xids[j]).toString());
				}

				break;
			case 4487:
				xaReturnValue = stream.readShort();
				if (context.connection.getTraceLevel() >= 5) {
					context.connection.trace(new StringBuffer("   SYNCTYPE SYNCTYPE:  0x").append(Db2SqlUtil.intToHex(xaReturnValue)).toString());
					if (xaReturnValue == 3)
						context.connection.trace("   SYNCTYPE: UOW COMMITED");
					else if (xaReturnValue == 4)
						context.connection.trace("   SYNCTYPE: UOW ROLLBACKED");
					else if (xaReturnValue == 5)
						context.connection.trace("   SYNCTYPE: REQUEST TO COMMIT");
					else if (xaReturnValue == 6)
						context.connection.trace("   SYNCTYPE: FORGET UOW");
					else if (xaReturnValue == 10)
						context.connection.trace("   SYNCTYPE: MIGRATED");
					else
						context.connection.trace("   SYNCTYPE: UNKNOWN");
				}
				break;
			default:
				context.connection.trace(new StringBuffer("   SKIP UNKNOWN XA CODEPOINT: 0x").append(Db2SqlUtil.intToHex(codepoint)).toString());
				stream.skip(length - 4);
				break;
			}
		}
		return;
	}

	/**
	 * Stores the raw sync-log fields in the connection's DatabaseInfo, created on first use and
	 * kept across replies, so a field missing from this reply keeps its older value.
	 */
	public void parseSyncLog(ConnectionHandle stream) throws IOException {
		if (context.connection.databaseInfo == null)
			context.connection.databaseInfo = new DatabaseInfo();
		while (stream.available() > 0) {
			int length = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			switch (codepoint) {
			case 8464:
				context.connection.databaseInfo.rdbNameBytes = stream.readBytes(length - 4);
				context.connection.trace(new StringBuffer("   RDBNAM: ").append(CharConverter.decode(context.connection.ccsidManagerId, context.connection.databaseInfo.rdbNameBytes)).toString());
				break;

			case 4484:
				context.connection.databaseInfo.logNameBytes = stream.readBytes(length - 4);
				context.connection.trace(new StringBuffer("   LOGNAM: ").append(CharConverter.decode(context.connection.ccsidManagerId, context.connection.databaseInfo.logNameBytes)).toString());
				break;

			case 4485:
				context.connection.databaseInfo.logTimestampBytes = stream.readBytes(length - 4);
				context.connection.trace(new StringBuffer("   LOGTSTMP: ").append(CharConverter.decode(context.connection.ccsidManagerId, context.connection.databaseInfo.logTimestampBytes)).toString());
				break;

			case 4208:
				context.connection.databaseInfo.connectionTokenBytes = stream.readBytes(length - 4);
				context.connection.trace(new StringBuffer("   CNNTKN: ").append(Db2SqlUtil.bytesToHexString(context.connection.databaseInfo.connectionTokenBytes)).toString());
				break;

			case 4584:
				context.connection.databaseInfo.ipAddressBytes = stream.readBytes(length - 4);
				context.connection.trace(new StringBuffer("   IPADDR: ").append(Db2SqlUtil.bytesToHexString(context.connection.databaseInfo.ipAddressBytes)).toString());
				context.connection.trace(new StringBuffer("   IPADDR: ").append(context.connection.databaseInfo.getIpAddress()).append(":").append(context.connection.databaseInfo.getPort()).toString());
				break;

			case 4573:
				context.connection.databaseInfo.tcpHostBytes = stream.readBytes(length - 4);
				context.connection.trace(new StringBuffer("   TCPHOST: ").append(Db2SqlUtil.bytesToHexString(context.connection.databaseInfo.tcpHostBytes)).toString());
				break;

			default:
				context.connection.trace(new StringBuffer("   IGNORED SYNCLOG CODEPOINT: 0x").append(Db2SqlUtil.intToHex(codepoint)).append(", length: ").append(length).toString());
				stream.skip(length - 4);
				break;
			}
		}
		return;
	}

	/**
	 * Reads a resync reply into resyncType and uowState; the UOWID is only traced.
	 */
	public void parseResyncReply(ConnectionHandle stream) throws IOException {
		while (stream.available() > 0) {
			int length = stream.readUnsignedShort();
			int codepoint = stream.readUnsignedShort();
			switch (codepoint) {
			case 4586:
				resyncType = stream.readShort();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("   RSYNCTYP: 0x").append(Db2SqlUtil.intToHex(resyncType)).toString());
				break;

			case 4522:
				byte[] uowId = stream.readBytes(length - 4);
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("   UOWID: ").append(Db2SqlUtil.bytesToHexString(uowId)).toString());
				break;

			case 4524:
				uowState = stream.readShort();
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("   UOWSTATE: 0x").append(Db2SqlUtil.intToHex(uowState)).toString());
				break;

			default:
				context.connection.trace(new StringBuffer("UNKNOWN CODEPOINT: 0x").append(Db2SqlUtil.intToHex(codepoint)).append(", LENGTH: ").append(length).toString());
				stream.skip(length - 4);
				break;
			}
		}
		return;
	}

	/**
	 * errorMessage is replaced, not appended to, so the CODPNT, SYNERRCD and severity text the
	 * fields add describes only this error.
	 */
	public void handleSyntaxError(ConnectionHandle stream) throws IOException {
		errorMessage = "Error: DDM SYNTAX ERROR.";
		parseReplyFields(stream);
	}

	// ----------------------------------------------------------
	// <READ THE REPLY OBJECTS FROM THE DATABASE SERVER: CONNECTION BUFFER.
	// ----------------------------------------------------------
	public synchronized int readReply() throws IOException {
		// Plain read: no forward-only flag and no SP data caching.
		return readReplyFull(false, false);
	}

	public synchronized int readReplyFull(boolean forwardOnly, boolean cacheSpData) throws IOException {
		// Resets all per-reply state. severityCode is cleared on the connection so that the highest
		// SRVCOD of this reply is the one kept.
		this.forwardOnly = forwardOnly;
		this.cacheSpData = cacheSpData;
		data = null;
		spData = null;
		sqlCode = 0;
		sqlState = "";
		statusText = "";
		sqlErrP = "";
		sqlErrd0 = 0;
		sqlErrd1 = 0;
		sqlErrd2 = 0;
		rdbNotFound = false;
		morePending = true;
		context.connection.severityCode = 0;
		errorMessage = "";
		xaReturnValue = 0;
		resyncType = 0;
		uowState = 0;
		spCursorIndex = -1;
		queryAttrUpdate = 0;
		hasError = false;
		try {
			int next = 0;
			// The buffer is reset and filled once before the loop, so the first segment header can
			// be read.
			replyStream.reset();
			replyStream.fetchMore(context);
			// Keep reading while bytes are buffered or the last segment's format byte set the
			// chain bit. Fetch until at least the next 2-byte length is present, however the
			// reply arrives split.
			while (replyStream.available() > 0 || next == 1) {
				while (replyStream.available() < 2)
					replyStream.fetchMore(context);
				int length = replyStream.readUnsignedShort();
				// A 65535 segment length is handled as 32767, and readAndDispatch then runs only
				// once for that segment.
				if (length == 65535)
					length = 32767;
				while (length - 2 > replyStream.available())
					replyStream.fetchMore(context);
				// One byte is skipped, then the format byte; its 0x40 bit, when set, keeps the
				// outer loop running for the next segment.
				replyStream.skip(1);
				int format = replyStream.read();
				next = (format & 0x40) == 0 ? 0 : 1;
				if (context.connection.getTraceLevel() >= 5)
					context.connection.trace(new StringBuffer("READ FORMAT BYTE: 0x").append(Db2SqlUtil.intToHex(format)).append(next == 1 ? " CHAINED" : " NOT CHAINED").toString());
				replyStream.skip(2);
				// Counts the 6-byte segment header, so object lengths added by readAndDispatch
				// bring bytesRead up to the segment length. Example: a 30-byte segment holding
				// objects of 10 and 14 bytes goes 6, 16, 30 and stops.
				bytesRead = 6;
				do {
					if (bytesRead >= length)
						break;
					readAndDispatch();
				} while (length != 32767);
			}
		} catch (IOException ioe) {
			String msg = ioe.getMessage();
			// An IOException whose message is "HITDB2EOS", or has no message, is rethrown without
			// being stored as lastError and without closing the socket.
			if (msg != null && !msg.equals("HITDB2EOS")) {
				context.connection.lastError = ioe;
				context.connection.trace(new StringBuffer("Exception: ").append(ioe.toString()).toString());
				if (context.connection.disconnectOnIoe) {
					context.connection.trace(new StringBuffer("Connection id: ").append(context.connection.connectionId).append(", socket will be closed!").toString());
					try {
						context.connection.socket.close();
					} catch (Exception e) {
						context.connection.trace(new StringBuffer("Close Socket Exception: ").append(e.getMessage()).toString());
					}
				}
			}
			throw ioe;
		}
		// A flagged error becomes an IOException: codepoint 8706 gets a closed-result-set message,
		// any other its hex value.
		if (hasError)
			if (errorCodePoint == 8706)
				throw new IOException("[FETCH] result set is closed (possibly because another statement was committed)");
			else
				throw new IOException(new StringBuffer("Database Error, CodePoint: 0x").append(Db2SqlUtil.intToHex(errorCodePoint)).toString());
		return 0;
	}

	/**
	 * Forward-only read that first drops any pending SQLCARD prefix expectation.
	 */
	public synchronized int readReplyRetry(int codePoint) throws IOException {
		expectSqlCard = false;
		return readReplyFull(true, false);
	}

	/**
	 * Caching read: parseQueryData keeps each stored-procedure cursor's rows in its own rowBuffers
	 * slot.
	 */
	public synchronized int readReplyCaching() throws IOException {
		return readReplyFull(false, true);
	}

	public byte[] getSpData() {
		return spData;
	}

	public int getSqlCode() {
		return sqlCode;
	}

	/**
	 * Starts from the text for sqlCode and adds the trimmed server message in quotes when it is
	 * nonblank; e.g. a message of " T1 " gives the text for the code followed by ": "T1"".
	 */
	public String getSqlMessage() {
		String message = Db2SqlUtil.sqlCodeMessage(sqlCode);
		if (sqlErrMsg != null && sqlErrMsg.trim().length() > 0)
			message = new StringBuffer(String.valueOf(message)).append(": \"").append(sqlErrMsg.trim()).append("\"").toString();
		return message;
	}

	/**
	 * Never returns null, since parseSqlCard may leave sqlState null only if it was never set.
	 */
	public String getSqlState() {
		if (sqlState == null)
			return "";
		else
			return sqlState;
	}

	public int getXaReturnValue() {
		return xaReturnValue;
	}

	public int getUowState() {
		return uowState;
	}

	public void parseSqlErrRmParameterNotSupported(ConnectionHandle stream) throws IOException {
		errorMessage = "Error: PARM VALUE NOT SUPPORTED.";
		parseReplyFields(stream);
	}

	/**
	 * True from the start of each reply; cleared by an access-database reply and set again by a
	 * security-check reply with nonzero severity.
	 */
	public boolean isMorePending() {
		return morePending;
	}

	public boolean isRdbNotFound() {
		return rdbNotFound;
	}

	/**
	 * Must be called before the read whose QRYDTA or FDODTA data starts with an SQLCARD.
	 */
	public void setExpectSqlCard(boolean expectSqlCard) {
		this.expectSqlCard = expectSqlCard;
	}
}
