/*
 * Describes the settings a connection configuration must supply: one String getter per setting,
 * numeric and yes/no values included, plus initializeConnection, which receives a live Connection
 * and may throw SQLException. Db2DefaultConfig implements every member, returning stored defaults
 * and leaving initializeConnection empty.
 */
package hit.db2;

import java.sql.Connection;
import java.sql.SQLException;

/** 
 * Interface implemented to configure a connection.
 */

public interface Db2BaseConfig
{

	public String getAlternateServers();
	public String getAppendCreateTable();
	public String getApplicationServer();
	public String getAutoCreatePackages();
	public String getAutoTypeConversion();
	public String getBatchExecuteStop();
	public String getCACertFingerPrint();
	public String getCatalogQualifier();
	public String getCcsid();
	public String getConnectionOptions();
	public String getConnectionTimeout();
	public String getConsistencyToken();
	public String getCurrentFunctionPath();
	public String getCurrentSQLID();
	public String getDefaultTransactionIsolation();
	public String getDeferPPS();
	public String getDisconnectOnIOE();
	public String getFetchBlockSize();
	public String getHoldCursor();
	public String getJobName();
	public String getLicenseKey();
	public String getPackageCollectionId();
	/**
	 * Ten package-name getters cover five isolation-level codes, NON, RUN, RCM, RPR and SER, each
	 * with and without a held cursor.
	 */
	public String getPackageNameHoldIsoLvlNON();
	public String getPackageNameHoldIsoLvlRCM();
	public String getPackageNameHoldIsoLvlRPR();
	public String getPackageNameHoldIsoLvlRUN();
	public String getPackageNameHoldIsoLvlSER();
	public String getPackageNameIsoLvlNON();
	public String getPackageNameIsoLvlRCM();
	public String getPackageNameIsoLvlRPR();
	public String getPackageNameIsoLvlRUN();
	public String getPackageNameIsoLvlSER();
	public String getPassword();
	/**
	 * The port is a String like every other setting; Db2DefaultConfig supplies "446".
	 */
	public String getPortNumber();
	public String getRdbName();
	public String getRecordStaticSqlFile();
	public String getRemoteMonitorAddress();
	public String getRemoveSQLWhiteSpaces();
	/**
	 * The spelling is part of the contract, so an implementation must declare exactly this name.
	 */
	public String getRemoveTralingBlanks();
	public String getSearchSchema();
	public String getServerCertFingerPrint();
	public String getServerName();
	public String getTraceFile();
	public String getTraceLevel();
	public String getUseSSL();
	public String getUseStaticSqlFile();
	public String getUser();
	public String getXALogFile();
	public void initializeConnection(Connection connSql) throws SQLException;
} // interface
