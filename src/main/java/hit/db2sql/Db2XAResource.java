/*
 * Implements XAResource over one connection, with one Db2XABranch per resource object. A static
 * table maps each started XID to its branch, so end, prepare, commit and rollback can also reach
 * branches started through another resource. The calls must follow the order start, end, prepare,
 * then commit or rollback; each step checks the branch state that the earlier step set and refuses
 * a wrong order with XAER_PROTO. A static array filled by recover holds heuristic log records:
 * checkHeuristic consults it and forget clears it.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class Db2XAResource
implements XAResource {
	/**
	 * Entries are added in start and removed in commit, rollback and read-only prepare. Lookups by
	 * get depend on the equals and hashCode of the caller's Xid class.
	 */
	private static Hashtable branches = new Hashtable();

	/**
	 * Guards only the id counter; the branch table and the heuristic array are not accessed under
	 * this lock.
	 */
	private static Object lock = new Object();

	/**
	 * Incremented under the lock, so resources made with the connection constructor get distinct
	 * ids: the first 40961, the next 40962.
	 */
	private static int nextResourceId = 40961;

	int pendingFlags = 0;

	Db2Connection connection;

	private int resourceId;

	/**
	 * The XID started on this resource. It is compared by content to pick this resource's own
	 * branch before falling back to the static table.
	 */
	private Xid currentXid = null;

	private Db2XABranch branch = null;

	/**
	 * Set by end(TMFAIL) and cleared by any later end with TMSUCCESS or TMSUSPEND; while it is
	 * set, prepare and commit refuse the branch.
	 */
	private boolean rollbackOnly = false;

	/**
	 * Shared by all resources. Null means no heuristic records are loaded, and recover() replaces
	 * it with each scan's result.
	 */
	private static Db2XaLogRecord[] heuristicLogs = null;

	public Db2XAResource() {
		return;
	}

	/**
	 * Takes the next id before creating the branch, so a branch failure still uses up an id.
	 */
	public Db2XAResource(Db2Connection connection) throws Db2XAException {
		this.connection = connection;
		synchronized (lock) {
			this.resourceId = nextResourceId++;
			if (connection.getTraceLevel() >= 5) {
				connection.trace(new StringBuffer("NEW RESOURCE MANAGER ID: ").append(this.resourceId).toString(), this);
			}
		}
		try {
			this.branch = new Db2XABranch(this);
			return;
		}
		catch (SQLException e) {
			throw new Db2XAException(e);
		}
	}

	/**
	 * Throws XA_HEURCOM for a record with status 31 and XA_HEURRB for any other status. A known
	 * XID is never allowed to proceed.
	 */
	public synchronized void checkHeuristic(Xid xid) throws Db2XAException {
		if (heuristicLogs == null) {
			return;
		}
		int index = Db2XAResource.indexOfXid(heuristicLogs, xid);
		if (index < 0) {
			return;
		}
		if (heuristicLogs[index].status == 31) {
			throw new Db2XAException(XAException.XA_HEURCOM);
		}
		throw new Db2XAException(XAException.XA_HEURRB);
	}

	public void checkXid(Xid xid) throws Db2XAException {
		if (xid == null) {
			throw new Db2XAException("[xadb2] Null XID", XAException.XAER_INVAL);
		}
	}

	/**
	 * onePhase is the one-phase flag. One-phase needs an ended branch (state 2) and two-phase a prepared
	 * one (state 4). A branch ended with TMFAIL is refused either way with XAER_PROTO (-6).
	 */
	public void commit(Xid xid, boolean onePhase) throws Db2XAException {
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("commit(").append(Db2XAResource.xidToString(xid)).append(", ").append(onePhase).append(")").toString(), this);
		}
		// The XID check and heuristic check run before the branch lookup, so a heuristically
		// completed XID is reported even when it has no live branch.
		this.checkXid(xid);
		this.checkHeuristic(xid);
		Db2XABranch db2XABranch = null;
		if (Db2XAResource.sameXid(this.currentXid, xid)) {
			db2XABranch = this.branch;
		} else {
			db2XABranch = Db2XAResource.findBranch(xid);
			if (db2XABranch == null) {
				throw new Db2XAException("[xadb2] Unrecognized commit XID", XAException.XAER_NOTA);
			}
		}
        	// The rollback-only check comes before the state checks. A branch ended with TMFAIL is
        	// therefore refused whatever its state.
        	if (db2XABranch.manager.rollbackOnly) 
        		throw new Db2XAException("[xadb2] Invalid context, XID was marked for rollback (" + db2XABranch.state + ")", XAException.XAER_PROTO);
		if (db2XABranch.state != 2 && db2XABranch.state != 4) {
			throw new Db2XAException(new StringBuffer("[xadb2] Invalid context, transaction has not been ended or prepared (").append(db2XABranch.state).append(")").toString(), XAException.XAER_PROTO);
		}
		if (onePhase && db2XABranch.state != 2) {
			throw new Db2XAException(new StringBuffer("[xadb2] Invalid context for one phase commit (").append(db2XABranch.state).append(")").toString(), XAException.XAER_PROTO);
		}
		if (!onePhase && db2XABranch.state != 4) {
			throw new Db2XAException(new StringBuffer("[xadb2] Invalid context for commit (").append(db2XABranch.state).append(")").toString(), XAException.XAER_PROTO);
		}
		try {
			if (onePhase) {
				db2XABranch.commitOnePhase(xid);
			} else {
				db2XABranch.commitTwoPhase(xid);
			}
		}
		finally {
			// The cleanup runs even if the commit threw, so a failed commit still forgets the
			// branch and resets it to state 0.
			if (db2XABranch != null) {
				db2XABranch.state = 0;
				db2XABranch.manager.currentXid = null;
			}
			Db2XAResource.removeBranch(xid);
			this.connection.setAllSectionFlags(true);
		}
	}

	/**
	 * Equal means the same format id, global id bytes and branch qualifier bytes; a null on either
	 * side is never equal.
	 */
	public static boolean sameXid(Xid xid, Xid other) {
		if (xid == null || other == null) {
			return false;
		}
		if (xid.getFormatId() != other.getFormatId()) {
			return false;
		}
		byte[] bytes = xid.getGlobalTransactionId();
		byte[] otherBytes = other.getGlobalTransactionId();
		if (!Db2SqlUtil.bytesEqual(bytes, otherBytes)) {
			return false;
		}
		bytes = xid.getBranchQualifier();
		otherBytes = other.getBranchQualifier();
		return Db2SqlUtil.bytesEqual(bytes, otherBytes);
	}

	/**
	 * True for a null or empty array, and for one holding only nulls.
	 */
	static synchronized boolean isAllNull(Object[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i] == null) continue;
				return false;
			}
			return true;
		}
		return true;
	}

	/**
	 * Accepts a branch that is started (1), already ended (2) or suspended (11).
	 */
	public void end(Xid xid, int flags) throws Db2XAException {
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("end(").append(Db2XAResource.xidToString(xid)).append(", ").append(Db2XAResource.flagName(flags)).append(" - 0x").append(Db2SqlUtil.intToHex(flags)).append(")").toString(), this);
		}
		this.checkXid(xid);
		Db2XABranch db2XABranch = null;
		if (Db2XAResource.sameXid(this.currentXid, xid)) {
			db2XABranch = this.branch;
		} else {
			db2XABranch = Db2XAResource.findBranch(xid);
			if (db2XABranch == null) {
				throw new Db2XAException("[xadb2] Unrecognized end XID", XAException.XAER_NOTA);
			}
		}

	        if (db2XABranch.state != 1 && db2XABranch.state != 2   && db2XABranch.state != 11) 
	        	throw new Db2XAException("[xadb2] Invalid context, transaction branch has not been started (" + db2XABranch.state + ")", XAException.XAER_PROTO);
		if (db2XABranch.manager.currentXid == null) {
			throw new Db2XAException("[xadb2] Invalid context, no XID associated with this resource", XAException.XAER_PROTO);
		}
		if (flags != TMSUCCESS && flags != TMFAIL && flags != TMSUSPEND) {
			throw new Db2XAException(new StringBuffer("[xadb2] Invalid end flags 0x").append(Db2SqlUtil.intToHex(flags)).append(", valid: TMSUCCESS, TMFAIL or TMSUSPEND").toString(), XAException.XAER_INVAL);
		}
		// TMSUSPEND moves the branch to 11 so that start(TMRESUME) can bring it back; TMSUCCESS
		// and TMFAIL both move it to 2.
		db2XABranch.endBranch(xid, flags);
		db2XABranch.state = flags == TMSUSPEND ? 11 : 2;
		db2XABranch.manager.rollbackOnly = flags == TMFAIL;
		if (db2XABranch.manager.rollbackOnly && this.connection.getTraceLevel() >= 3) {
			this.connection.trace("Mark transaction branch for rollback only", this);
		}
	}

	/**
	 * Returns the first non-null record whose XID matches by content, or -1 when there is none,
	 * the array is null or the XID is null.
	 */
	static synchronized int indexOfXid(Db2XaLogRecord[] records, Xid xid) {
		if (records != null && xid != null) {
			for (int i = 0; i < records.length; ++i) {
				if (records[i] == null || !Db2XAResource.sameXid(records[i].xid, xid)) continue;
				return i;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Only XIDs that recover() loaded into the heuristic array can be forgotten; any other XID
	 * gets XAER_NOTA.
	 */
	public synchronized void forget(Xid xid) throws Db2XAException {
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("forget(").append(Db2XAResource.xidToString(xid)).append(")").toString(), this);
		}
		this.checkXid(xid);
		if (heuristicLogs == null) {
			throw new Db2XAException("[xadb2] Invalid forget XID", XAException.XAER_NOTA);
		}
		int index = Db2XAResource.indexOfXid(heuristicLogs, xid);
		if (index < 0) {
			throw new Db2XAException("[xadb2] Invalid forget XID", XAException.XAER_NOTA);
		}
		int status = heuristicLogs[index].status;
		// The record is rewritten with status 0 first, and the slot is cleared only once that
		// write returns. A failed write puts the old status back.
		heuristicLogs[index].status = 0;
		try {
			Db2XaLog.updateRecord(heuristicLogs[index]);
		}
		catch (IOException e) {
			heuristicLogs[index].status = status;
			throw new Db2XAException(new StringBuffer("[xadb2] Error updating log file. ").append(e).toString());
		}
		if (this.connection.getTraceLevel() >= 5) {
			this.connection.log(new StringBuffer("FORGOT ").append(heuristicLogs[index].xid).toString());
		}
		// When the last slot is cleared, the array is set back to null, and checkHeuristic then
		// returns at once.
		heuristicLogs[index] = null;
		if (Db2XAResource.isAllNull(heuristicLogs)) {
			heuristicLogs = null;
		}
	}

	/**
	 * Returns an empty string for any value that is not exactly one of these flags, for example
	 * TMSTARTRSCAN combined with TMENDRSCAN.
	 */
	public static String flagName(int flags) {
		switch (flags) {
			case TMNOFLAGS: {
				return "TMNOFLAGS";
			}
			case TMSTARTRSCAN: {
				return "TMSTARTRSCAN";
			}
			case TMENDRSCAN: {
				return "TMENDRSCAN";
			}
			case TMSUSPEND: {
				return "TMSUSPEND";
			}
			case TMRESUME: {
				return "TMRESUME";
			}
			case TMJOIN: {
				return "TMJOIN";
			}
			case TMFAIL: {
				return "TMFAIL";
			}
			case TMSUCCESS: {
				return "TMSUCCESS";
			}
			case TMONEPHASE: {
				return "TMONEPHASE";
			}
		}
		return "";
	}

	private static Db2XABranch findBranch(Xid xid) {
		return (Db2XABranch)branches.get(xid);
	}

	public int getTransactionTimeout() throws Db2XAException {
		if (this.connection.getTraceLevel() >= 5) {
			this.connection.trace("getTransactionTimeout returns 0", this);
		}
		return 0;
	}

	/**
	 * Scans every key and compares by content, so it also finds an XID held in a different Xid
	 * object.
	 */
	private static boolean containsXid(Xid xid) {
		for (Enumeration enumeration = branches.keys(); enumeration.hasMoreElements(); ) {
			Xid key = (Xid)enumeration.nextElement();
			if (!Db2XAResource.sameXid(key, xid)) continue;
			return true;
		}
		return false;
	}

	/**
	 * Because ids are distinct per constructed resource, this is true only when both objects share
	 * an id, which in practice means the same instance.
	 */
	public boolean isSameRM(XAResource xares) throws Db2XAException {
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("isSameRM(").append(xares).append(")").toString(), this);
		}
		if (xares == null) {
			return false;
		}
		if (!(xares instanceof Db2XAResource)) {
			return false;
		}
		if (this.connection.getTraceLevel() >= 5) {
			this.connection.trace(new StringBuffer(String.valueOf(((Db2XAResource)xares).resourceId)).append(" = ").append(this.resourceId).append(" ?").toString(), this);
		}
		return ((Db2XAResource)xares).resourceId == this.resourceId;
	}

	public int prepare(Xid xid) throws Db2XAException {
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("prepare(").append(Db2XAResource.xidToString(xid)).append(")").toString(), this);
		}
		this.checkXid(xid);
		this.checkHeuristic(xid);
		Db2XABranch db2XABranch = null;
		if (Db2XAResource.sameXid(this.currentXid, xid)) {
			db2XABranch = this.branch;
		} else {
			db2XABranch = Db2XAResource.findBranch(xid);
			if (db2XABranch == null) {
				throw new Db2XAException("[xadb2] Unrecognized prepare XID", XAException.XAER_NOTA);
			}
		}
		// Only an ended branch (state 2) can be prepared. Preparing twice fails here, because a
		// successful prepare leaves state 4.
		if (db2XABranch.state != 2) {
			throw new Db2XAException(new StringBuffer("[xadb2] Invalid context, transaction has not been ended (").append(db2XABranch.state).append(")").toString(), XAException.XAER_PROTO);
		}
		
        	if (db2XABranch.manager.rollbackOnly) 
        		throw new Db2XAException("[xadb2] Invalid context, XID was marked for rollback (" + db2XABranch.state + ")", XAException.XAER_PROTO);

		int result = db2XABranch.prepare(xid);
		// A read-only branch is finished at once and unregistered, so no commit or rollback is
		// expected for it. An XA_OK branch stays registered at state 4.
		if (result == XA_RDONLY) {
			if (this.connection.getTraceLevel() >= 3) {
				this.connection.trace(new StringBuffer("XA_RDONLY: ").append(result).toString(), this);
			}
			db2XABranch.manager.currentXid = null;
			Db2XAResource.removeBranch(xid);
			this.connection.setAllSectionFlags(true);
		}
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("prepare() returned ").append(result).toString(), this);
		}
		return result;
	}

	private static void putBranch(Xid xid, Db2XABranch db2XABranch) {
		branches.put(xid, db2XABranch);
	}

	/**
	 * TMSTARTRSCAN and TMENDRSCAN first resync pending log records with their servers; the
	 * heuristic records are then loaded and their XIDs returned.
	 */
	public Xid[] recover(int flag) throws Db2XAException {
                Db2XaLogRecord[] records;
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("recover(").append(flag).append(")").toString(), this);
			this.connection.trace(new StringBuffer("recover(").append(Db2XAResource.flagName(flag)).append(" - 0x").append(Db2SqlUtil.intToHex(flag)).append(")").toString(), this);
		}
                if (flag == TMSTARTRSCAN || flag == TMENDRSCAN) { 
                   
	    	    try { 
		 	records = Db2XaLog.readPendingRecords();
		    } catch (IOException e) {
			throw new Db2XAException(e);
		    }
	    	   // For each pending record, the XID is skipped if a live branch holds it. Otherwise
	    	   // a resync is run and the outcome is written back to the record.
	    	   if (records != null) { 
    		      for (int i = 0; i < records.length; i++) {
			  // branches still active in this process are skipped
			  if (containsXid(records[i].xid))
			  	continue;

			  try {
				if (this.connection.getTraceLevel() >= 5) {
				    this.connection.trace("RESYNC ATTEMPT " + Db2XAResource.xidToString(records[i].xid), this);
				    this.connection.trace("RESYNC TO " + records[i].peerInfo.getHost()
						+ ":" + records[i].peerInfo.getPort(), this);
						}
				RecoveryResync r = new RecoveryResync(this.connection, 
					records[i].peerInfo.getHost(), records[i].peerInfo.getPort());
				 // Example: a record with status 5 or 21 (commit sent) resyncs with direction 2;
				 // statuses such as 4, 8, 20 or 22 resync with direction 1.
				 int outcome = r.resync(
					(records[i].status != 21 
					&& records[i].status != 5 ) ? 
					1 : 2,
					records[i].endpoint, records[i].dbInfo, records[i].peerInfo);
				// An outcome of 2 stores 31, which checkHeuristic reports as XA_HEURCOM; any other
				// outcome stores 30, which it reports as XA_HEURRB.
				records[i].status = (outcome == 2) ? 
					31 	:
					30;

		 		Db2XaLog.updateRecord(records[i]);

			  } catch (IOException e) {
				// One failed record stops the scan, and the records after it are not resynced.
				throw new Db2XAException( "[xadb2]" + e);
			  }
		     }
		   } 
		}
		// after a resync scan no XIDs are returned: on WebSphere for TMNOFLAGS, elsewhere for TMSTARTRSCAN
		if (connection.isWebSphere()) {
		   if (flag == TMNOFLAGS) 
			return null;
		} else {
                   if ( flag == TMSTARTRSCAN)
			return null;
		}
		// Off WebSphere, TMENDRSCAN and TMNOFLAGS read the heuristic log and other flags are
		// rejected. On WebSphere, every flag except TMNOFLAGS reads it.
		if (flag != TMENDRSCAN && flag != TMNOFLAGS && !connection.isWebSphere())
			throw new Db2XAException("[xadb2] Invalid flag "+ flag, XAException.XAER_INVAL);
                
	    	try { 
		 	heuristicLogs = Db2XaLog.readHeuristicRecords();
		} catch (IOException e) {
			throw new Db2XAException(e);
		}
		if (heuristicLogs == null) {
			connection.trace("NO TRANSACTION TO BE RECOVERED", this);
			return null;
		}
		connection.trace("FOUND "+ heuristicLogs.length +" TRANSACTIONS IN HEURISTIC STATE", this);
		// Returns the XIDs in log order; they remain in the heuristic array until forget clears
		// them.
		Xid[] xids = new Xid[heuristicLogs.length];
		for (int i = 0; i < heuristicLogs.length; i++) {
			xids[i] = heuristicLogs[i].xid;
		}
		return(xids);
	}

	private static void removeBranch(Xid xid) {
		branches.remove(xid);
	}

	public void rollback(Xid xid) throws Db2XAException { 
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("rollback(").append(Db2XAResource.xidToString(xid)).append(")").toString(), this);
		}
		this.checkXid(xid);
		this.checkHeuristic(xid);
		Db2XABranch db2XABranch = null;
		if (Db2XAResource.sameXid(this.currentXid, xid)) {
			db2XABranch = this.branch;
		} else {
			db2XABranch = Db2XAResource.findBranch(xid);
			if (db2XABranch == null) {
				throw new Db2XAException("[xadb2] Unrecognized rollback XID", XAException.XAER_NOTA);
			}
		}
		// A started or suspended branch must be ended before it can be rolled back.
		if (db2XABranch.state != 2 && db2XABranch.state != 4)
			throw new Db2XAException("[xadb2] Invalid context, transaction has not been ended or prepared (" + db2XABranch.state + ")", XAException.XAER_PROTO);
		try {
			db2XABranch.rollback(xid);
		}
		finally {
			// This cleanup mirrors commit's, and it also resets the batch flags.
			if (db2XABranch != null) {
				db2XABranch.state = 0;
				db2XABranch.manager.currentXid = null;
			}
			Db2XAResource.removeBranch(xid);
			this.connection.setAllSectionFlags(true);
			this.connection.setAllSectionBatchFlags(true);
		}
	}

	public boolean setTransactionTimeout(int seconds) throws Db2XAException {
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace("setTransactionTimeout() always returns false", this);
		}
		return false;
	}

	/**
	 * TMNOFLAGS and TMJOIN use this resource's own branch and require it to be idle. TMRESUME can
	 * take a suspended branch from the table.
	 */
	public void start(Xid xid, int flags) throws Db2XAException {
		if (this.connection.getTraceLevel() >= 2) {
			this.connection.trace(new StringBuffer("start(").append(Db2XAResource.xidToString(xid)).append(", ").append(Db2XAResource.flagName(flags)).append(" - 0x").append(Db2SqlUtil.intToHex(flags)).append(")").toString(), this);
		}
		this.checkXid(xid);
		Db2XABranch db2XABranch = this.branch;
		switch (flags) {
			case TMJOIN: 
   				if (db2XABranch.state != 0) 
   					throw new Db2XAException("[xadb2] Invalid context, transaction was started already (flags 0x" + Db2SqlUtil.intToHex(flags) + ")"+ " (" + db2XABranch.state + ")", XAException.XAER_PROTO);
				break;
			// Resuming only moves the branch from 11 back to 1. It skips the duplicate check,
			// sends nothing and leaves currentXid unchanged.
			case TMRESUME: {
    			     if (!Db2XAResource.sameXid(db2XABranch.manager.currentXid, xid)) {
				db2XABranch = Db2XAResource.findBranch(xid);
				if (db2XABranch == null)
					throw new Db2XAException("[xadb2] Unrecognized start resume XID", XAException.XAER_NOTA);
			     }
                             if (db2XABranch.state != 11)
                                 throw new Db2XAException("[xadb2] Invalid context, transaction was not suspended ("+ db2XABranch.state + ")", XAException.XAER_PROTO);
                                 db2XABranch.state = 1;
                                 return;
			     }
			case TMNOFLAGS: 
				if (db2XABranch.state != 0)
                                   throw new Db2XAException("[xadb2] Invalid context, transaction was started already (" + db2XABranch.state + ")", XAException.XAER_PROTO);
				break;
			default: {
				 throw new Db2XAException("[xadb2] Invalid start flags 0x" + Db2SqlUtil.intToHex(flags) +", valid: TMNOFLAGS", XAException.XAER_INVAL);
			}
		}
		try {
			// An XID is a duplicate if the XA log has a record for it at a positive offset or if a
			// live branch holds it, compared by content.
			if (Db2XaLog.findRecordOffset(xid) > 0L || Db2XAResource.containsXid(xid)) {
				throw new Db2XAException("[xadb2] duplicate XID (flags 0x" + Db2SqlUtil.intToHex(flags) + ")", XAException.XAER_DUPID);
			}
		}
		catch (IOException e) {
			throw new Db2XAException(e);
		}
		// currentXid is set before the start request is sent. The branch reaches state 1 and joins
		// the table only if that request succeeds.
		db2XABranch.manager.currentXid = xid;
		db2XABranch.start(xid);
		db2XABranch.state = 1;
		Db2XAResource.putBranch(xid, db2XABranch);
	}

	public String toString() {
		return new StringBuffer("Db2XAResource[ResMgrID=").append(this.resourceId).append("]").toString();
	}

	/**
	 * Formats the XID as the format id, then the global id in hex, then the branch qualifier in
	 * hex, separated by hyphens.
	 */
	public static String xidToString(Xid xid) {
		if (xid == null) {
			return "[Null XID]";
		}
		return new StringBuffer("[XID ").append(xid.getFormatId()).append("-").append(Db2SqlUtil.bytesToHexString(xid.getGlobalTransactionId())).append("-").append(Db2SqlUtil.bytesToHexString(xid.getBranchQualifier())).append("]").toString();
	}
}
