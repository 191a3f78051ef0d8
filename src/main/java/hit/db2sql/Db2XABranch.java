/*
 * Runs the wire side of one XA transaction branch on a DB2 connection. Each operation opens the
 * streams, builds one request of DSS frames with the request writer, flushes it and (except for
 * start and rollback) reads the reply, with release closing the streams in a finally block. The
 * state field and the status in the XA log record move together, so that recovery can resync
 * branches that a crash interrupts. start must run first: it fills the log record's XID, endpoint
 * and database info, and prepare is the step that writes that record to the log.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class Db2XABranch extends DB2Statement 
{
    /**
     * Values set in this class are 0 (idle or finished), 3 (prepare sent), 4 (prepared), 5 (commit
     * sent), 8 (rollback of a prepared branch sent) and 20, 21 and 22 (prepare, commit or rollback
     * failed); Db2XAResource also sets 1, 2 and 11.
     */
    protected int state = 0;
    /**
     * The resource that owns this branch; Db2XAResource reads its rollbackOnly flag and currentXid
     * through this field.
     */
    protected Db2XAResource manager;
    protected ServerEndpoint localEndpoint;
    /**
     * Filled by start, written to the log by prepare and given later status updates by
     * commitTwoPhase and rollback.
     */
    protected Db2XaLogRecord logRecord;

    public Db2XABranch(Db2XAResource mgr) throws SQLException {
       super(mgr.connection);
       // Starting at 0 is what lets Db2XAResource.start accept TMNOFLAGS on a fresh branch.
       state = 0;
       manager = mgr;
       logRecord = new Db2XaLogRecord();
    }
	/**
	 * Every public operation calls this from its finally block, so the streams are closed on
	 * success and on failure. An exception thrown here replaces any exception already propagating.
	 */
	public void release() throws Db2XAException 
	{
		try
		{
	   		super.closeStreams();
		}
		catch (IOException ioe)
		{
   			throw new Db2XAException(ioe);
		}
	}

	/**
	 * Queues two frames, sends both with one flush and reads a single reply. One-phase commit
	 * never writes or updates the XA log record.
	 */
	public void commitOnePhase(Xid xid) throws Db2XAException {
   		try
   		{
			openStreams();
			requestWriter.reset();
			int dss = requestWriter.beginDss(208, 65, 1);
			int cmd = requestWriter.beginCodePoint(4181);
			requestWriter.writeByteCodePoint(4487, 2);
			requestWriter.end(cmd);
			requestWriter.end(dss);       
			dss = requestWriter.beginDss(208, 1, 2);
			cmd = requestWriter.beginCodePoint(4181);
			requestWriter.writeByteCodePoint(4487, 5);
			requestWriter.end(cmd);
			requestWriter.end(dss);       
			flushRequest();
			responseReader.readReply();
			// A negative XA return value becomes an exception carrying the server's SQL code, SQL
			// state and message.
			if (responseReader.getXaReturnValue() < 0) {
				throw new Db2XAException(	
					"[xa_commit] DRDA Error "+
					responseReader.getSqlCode() + " "+
					responseReader.getSqlState() + " "+
					responseReader.getErrorMessage());
			}
		}
		catch (IOException ioe)
		{
			// I/O failures are reported as XAER_RMFAIL, so the transaction manager treats the
			// resource manager as unavailable.
			throw new Db2XAException(ioe, XAException.XAER_RMFAIL);
		}
	   	finally
	   	{
	   		release();
	   	}
	}
	/**
	 * Needs a branch that prepare has left at state 4, whose log record is already on disk with
	 * status 4.
	 */
	public void commitTwoPhase(Xid xid) throws Db2XAException {
   		try
   		{
			openStreams();
			requestWriter.reset();
			int dss = requestWriter.beginDss(208, 1, 1);
			int cmd = requestWriter.beginCodePoint(4181);
			requestWriter.writeByteCodePoint(4487, 3);
			requestWriter.writeByteCodePoint(4486, 241);
			requestWriter.end(cmd);
			requestWriter.end(dss);       

			// If the send fails, the status stays at 4, so the branch is still logged as prepared.
			try {
				flushRequest();
			} catch (IOException e) {
				DriverManager.println
					("[xadb2] Error sending commit request: "+ e.toString());
				throw new Db2XAException(e);
			}
			// the log record is updated before the reply is read
			// A failure from here on leaves status 5 on disk, which recover() resyncs as a sent
			// commit.
			state = 5;
			Db2XaLog.setStatus(logRecord, 5);
			try {
				responseReader.readReply();
			} catch(IOException e) {
				// Any failure after the request was sent is logged as status 21; recover() resyncs
				// both 21 and 5 in commit direction.
				state = 21;
				Db2XaLog.setStatus(logRecord, 21);
				DriverManager.println
					("[xadb2] Error reading commit reply: "+ e.toString());
				throw new Db2XAException(e, XAException.XAER_RMFAIL);
			}
			if (responseReader.getXaReturnValue() < 0) {
				state = 21;
				Db2XaLog.setStatus(logRecord, 21);

				DriverManager.println(
					"[xadb2][xa_prepare] DRDA Error "+
					responseReader.getSqlCode() + " "+
					responseReader.getSqlState() + " "+
					responseReader.getErrorMessage());
				throw new Db2XAException("[xadb2][xa_prepare] DRDA Error", XAException.XAER_RMFAIL);
			}
			// Only a reply with a non-negative return value clears the status to 0.
			state = 0;
			Db2XaLog.setStatus(logRecord, 0);
		}
		catch (IOException ioe)
		{
			throw new Db2XAException(ioe, XAException.XAER_RMFAIL);
		}
	   	finally
	   	{
	   		release();
	   	}
	}


	/**
	 * Sends nothing; the state change that Db2XAResource.end makes after calling this is the whole
	 * effect of ending a branch.
	 */
	public void endBranch(Xid xid, int flags) throws Db2XAException {
	}

	/**
	 * Returns XA_OK (state 4) or XA_RDONLY (state 0), and throws on any send, reply or server
	 * failure.
	 */
	public int prepare(Xid xid) throws Db2XAException {
   		try
   		{
	   		openStreams();
			requestWriter.reset();
			int dss = requestWriter.beginDss(208, 81, 1);
			int cmd = requestWriter.beginCodePoint(4181);
			requestWriter.writeByteCodePoint(4487, 1);
			requestWriter.end(cmd);
			requestWriter.end(dss);       

			// Our SYNCLOG frame goes in the same request, after the command frame.
			writeSyncLog(requestWriter, connection.xaLogContext);

			try {
				flushRequest();
			} catch (IOException e) {
				DriverManager.println
					("[xadb2] Error sending PREPARE-TO-COMMIT request: "+ e.toString());
				throw new Db2XAException(e);
			}
			// The record is written as a whole only after the flush succeeds, so a failed send
			// leaves no log record for this XID.
			logRecord.status = 3; 
			state = 3;
			Db2XaLog.writeRecord(logRecord);
			try {
				responseReader.readReply();
			} catch(IOException e) {
				// A reply failure is logged as status 20, which recover() resyncs in the
				// non-commit direction.
				state = 20;
				Db2XaLog.setStatus(logRecord, 20);
				DriverManager.println
					("[xadb2] Error reading PREPARE-TO-COMMIT reply: "+ e.toString());
				throw new Db2XAException(e);
			}
			if (responseReader.getXaReturnValue() < 0) {
				state = 20;
				Db2XaLog.setStatus(logRecord, 20);
				DriverManager.println(
					"[xadb2][xa_prepare] DRDA Error "+
					responseReader.getSqlCode() + " "+
					responseReader.getSqlState() + " "+
					responseReader.getErrorMessage());
				throw new Db2XAException("[xadb2][xa_prepare] DRDA Error", XAException.XAER_RMFAIL);
			}
			// a result of 6 means the branch was read-only
			if (responseReader.getXaReturnValue() == 6) {
				state = 0;
				Db2XaLog.setStatus(logRecord, 0);
				return XAResource.XA_RDONLY; 
			}
			// A prepared branch is now on disk with status 4 and waits for commitTwoPhase or
			// rollback.
			state = 4;
			Db2XaLog.setStatus(logRecord, 4);
			return XAResource.XA_OK;
		}
		catch (IOException ioe)
		{
   			DriverManager.println
				("[xadb2] Exception "+ ioe.toString());
			throw new Db2XAException(ioe);
		}
	   	finally
	   	{
	   		release();
	   	}
	}

	/**
	 * The same frame is sent whatever the state; only a prepared branch also has its log status
	 * changed.
	 */
	public void rollback(Xid xid) throws Db2XAException {
	   	try
	   	{
			openStreams();
			requestWriter.reset();
			int dss = requestWriter.beginDss(208, 5, 1);
			int cmd = requestWriter.beginCodePoint(4181);
			requestWriter.writeByteCodePoint(4487, 4);
			requestWriter.end(cmd);
			requestWriter.end(dss);       
			// For a prepared branch, status 8 is logged before sending, and a send failure is
			// logged as 22. Both statuses are resynced by recover() in the non-commit direction.
			if (state == 4) {
				state = 8;
				Db2XaLog.setStatus(logRecord, 8);
				try {
					flushRequest();
				} catch (IOException e) {
					state = 22;
					Db2XaLog.setStatus(logRecord, 22);
					DriverManager.println
						("[xadb2] Error sending rollback request: "+ e.toString());
					throw new Db2XAException(e);
				}
			} else 
				flushRequest();
			// Every path that reaches this line ends with the status set to 0.
			state = 0;
			Db2XaLog.setStatus(logRecord, 0);
		}
		catch (IOException ioe)
		{
			throw new Db2XAException(ioe, XAException.XAER_RMFAIL);
		}
	   	finally
	   	{
	   		release();
	   	}
	}
	/** UOWID (4522): the endpoint as start sends it, and RecoveryResync after it. */
	static void writeUowid(RequestWriter requestWriter, ServerEndpoint endpoint) {
		int uowid = requestWriter.beginCodePoint(4522);
		// Writes the header int, then the address bytes, then the port bytes, all inside the 4522
		// code point.
		requestWriter.writeInt(endpoint.getHeader());
		requestWriter.writeBytes(endpoint.getAddress());
		requestWriter.writeBytes(endpoint.getPort());
		requestWriter.end(uowid);
	}

	/** The SYNCLOG DSS (4207) of one side, as prepare sends ours and RecoveryResync after it. */
	static void writeSyncLog(RequestWriter requestWriter, DatabaseInfo info) {
		int dss = requestWriter.beginDss(208, 3, 1);
		int syncLog = requestWriter.beginCodePoint(4207);
		// Writes six byte fields of the DatabaseInfo in a fixed order, each under its own code
		// point.
		requestWriter.writeBytesCodePoint(8464, info.rdbNameBytes);
		requestWriter.writeBytesCodePoint(4484, info.logNameBytes);
		requestWriter.writeBytesCodePoint(4485, info.logTimestampBytes);
		requestWriter.writeBytesCodePoint(4208, info.connectionTokenBytes);
		requestWriter.writeBytesCodePoint(4584, info.ipAddressBytes);
		requestWriter.writeBytesCodePoint(4573, info.tcpHostBytes);
		requestWriter.end(syncLog);
		requestWriter.end(dss);
	}

	/**
	 * Sends the start command with our UOWID. It reads no reply.
	 */
	public void start(Xid xid) throws Db2XAException {
		// The endpoint is built from the local port of this connection's socket, and that port
		// identifies the unit of work to the server.
		localEndpoint = new ServerEndpoint(connection.socketExtras.getSocket().getLocalPort());
	   	try
	   	{
			openStreams();
			requestWriter.reset();
			int dss = requestWriter.beginDss(208, 5, 1);
			int cmd = requestWriter.beginCodePoint(4181);
			requestWriter.writeByteCodePoint(4487, 9);
			writeUowid(requestWriter, localEndpoint);
			requestWriter.end(cmd);
			requestWriter.end(dss);       
			flushRequest();
	  	}
	   	catch (IOException ioe)
	   	{
			throw new Db2XAException(ioe);
   		}
	   	finally
	   	{
	   		release();
	   	}
                // These fields are set only if the request was flushed without error; otherwise
                // the exception leaves the previous record contents in place.
                logRecord.xid = new XidData(xid);
                logRecord.endpoint = localEndpoint;
                logRecord.dbInfo = connection.xaLogContext;
                // the server's SYNCLOG, as the connect reply filled it
                logRecord.peerInfo = connection.databaseInfo;
	}
}
