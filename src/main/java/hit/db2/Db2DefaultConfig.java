/*
 * Supplies a fixed set of connection settings through the Db2BaseConfig getters, each of which
 * returns one protected field unchanged. Values come from field initializers or, for fields
 * declared bare, from the constructor, so every getter returns a non-null String on a fresh
 * instance. Numbers and yes/no switches are kept as text, for example port "446", CCSID "37" and
 * hold cursor "NO", and unset text settings are empty strings rather than null. Subclasses can
 * change any default by assigning the protected fields, and initializeConnection is an empty hook.
 */
package hit.db2;

import java.sql.Connection;
import java.sql.SQLException;

/** 
 * Default class implemented to configure a connection.
 */

public class Db2DefaultConfig implements Db2BaseConfig
{

	/**
	 * Server, user, password and database name start empty, and nothing in this class fills them
	 * in.
	 */
	protected String serverName = "";
	/**
	 * Kept as text, so a caller needing the number parses it, e.g. Integer.parseInt("446") gives
	 * 446.
	 */
	protected String portNumber = "446";
	protected String user = "";
	protected String password = "";
	protected String rdbName = "";

	/**
	 * Switch values here are the strings "YES" and "NO", not booleans, so comparisons have to be
	 * on the text.
	 */
	protected String autoCreatePackages = "YES";
	protected String packageCollectionId = "";
	/**
	 * Fixed default token, identical for every instance unless a subclass assigns another.
	 */
	protected String consistencyToken = "ABCD1234";
	/**
	 * Non-hold package names run C0 to C4 in the order NON, RUN, RCM, RPR, SER; the hold set below
	 * uses H0 to H4 in the same order, and holdCursor defaults to NO.
	 */
	protected String packageNameIsoLvlNON = "HITJ25C0";
	protected String packageNameIsoLvlRUN = "HITJ25C1";
	protected String packageNameIsoLvlRCM = "HITJ25C2";
	protected String packageNameIsoLvlRPR = "HITJ25C3";
	protected String packageNameIsoLvlSER = "HITJ25C4";
	protected String holdCursor = "NO";
	protected String packageNameHoldIsoLvlNON = "HITJ25H0";
	protected String packageNameHoldIsoLvlRUN = "HITJ25H1";
	protected String packageNameHoldIsoLvlRCM = "HITJ25H2";
	protected String packageNameHoldIsoLvlRPR = "HITJ25H3";
	protected String packageNameHoldIsoLvlSER = "HITJ25H4";

	protected String licenseKey = "";
	protected String ccsid = "37";
	protected String fetchBlockSize = "32";

	// SSL protocol
	protected String useSSL = "NO";

	// SSL authentication
	protected String serverCertFingerPrString = "";
	/**
	 * The field is named with PrString while its getter is getCACertFingerPrint, and the server
	 * certificate pair has the same mismatch, so a rename must keep each getter reading the right
	 * field.
	 */
	protected String CACertFingerPrString = "";

	protected String catalogQualifier = "";

	protected String searchSchema = "";
	
	/**
	 * Declared without a value; the constructor sets it to "0", as it does for each bare field
	 * below, before any outside getter call can see it.
	 */
	protected String connectionTimeout;

	/* Name of the default transaction isolation; the default is TRANSACTION_READ_COMMITTED. */
	protected String defaultTransactionIsolation;

	/** 
	 * Whether or not batch execution stops. The default is NO.
	 */
	protected String batchExecuteStop = "NO";


	// getter settings
	/** 
	 * Whether or not trailing blanks of values retrieved are to be removed.
	 * The default is NO.
	 */
	protected String removeTralingBlanks = "NO";

	/** 
	 * Whether or not automatic type conversion is done.
	 * The default is NO.
	 */
	protected String autoTypeConversion = "NO";

	/** 
	 * Whether or not to defer the prepare statements to execution.
	 * The default is YES.
	 */
	protected String deferPPS = "YES";

	protected String traceFile;
	protected String traceLevel;
	protected String remoteMonitorAddress;
	protected String removeSQLWhiteSpaces;
	protected String connectionOptions;
	protected String xaLogFile;
	protected String applicationServer;
	protected String recordStaticSqlFile;
	protected String useStaticSqlFile;
	protected String currentSQLID;
	protected String currentFunctionPath;
	protected String disconnectOnIOE;
	protected String appendCreateTable;
	protected String jobName;
	protected String alternateServers;


	/**
	 * Runs after the field initializers above and fills every field that has none; a subclass
	 * constructor runs later still and can replace these values.
	 */
	public Db2DefaultConfig()
	{
		connectionTimeout = "0";
		// Stored as the name of the JDBC isolation constant, not its int value.
		defaultTransactionIsolation = "TRANSACTION_READ_COMMITTED";
		traceFile = "";
		traceLevel = "5";
		remoteMonitorAddress = "";
		removeSQLWhiteSpaces = "NO";
		connectionOptions = "";
		xaLogFile = "";
		applicationServer = "";
		recordStaticSqlFile = "";
		useStaticSqlFile = "";
		currentSQLID = "";
		currentFunctionPath = "";
		// Of the switches set here, this is the one defaulting to YES; removeSQLWhiteSpaces
		// defaults to NO.
		disconnectOnIOE = "YES";
		appendCreateTable = "";
		jobName = "DB2JDBC";
		alternateServers = "";
	} // constructor

	public String getAlternateServers()
	{
		return alternateServers;
	} // getAlternateServers

	public String getAppendCreateTable()
	{
		return appendCreateTable;
	} // getAppendCreateTable

	public String getApplicationServer()
	{
		return applicationServer;
	} // getApplicationServer

	public String getAutoCreatePackages()
	{
		return autoCreatePackages;
	} // getAutoCreatePackages

	public String getAutoTypeConversion()
	{
		return autoTypeConversion;
	} // getAutoTypeConversion

	public String getBatchExecuteStop()
	{
		return batchExecuteStop;
	} // getBatchExecuteStop

	public String getCACertFingerPrint()
	{
		return CACertFingerPrString;
	} // getCACertFingerPrint

	public String getCatalogQualifier()
	{
		return catalogQualifier;
	} // getCatalogQualifier

	public String getCcsid()
	{
		return ccsid;
	} // getCcsid

	public String getConnectionOptions()
	{
		return connectionOptions;
	} // getConnectionOptions

	public String getConnectionTimeout()
	{
		// Returns "0" unless changed; the getter does no parsing, so any string placed in the
		// field passes straight through.
		return connectionTimeout;
	} // getConnectionTimeout

	public String getConsistencyToken()
	{
		return consistencyToken;
	} // getConsistencyToken

	public String getCurrentFunctionPath()
	{
		return currentFunctionPath;
	} // getCurrentFunctionPath

	public String getCurrentSQLID()
	{
		return currentSQLID;
	} // getCurrentSQLID

	public String getDefaultTransactionIsolation()
	{
		return defaultTransactionIsolation;
	} // getDefaultTransactionIsolation

	public String getDeferPPS()
	{
		return deferPPS;
	} // getDeferPPS

	public String getDisconnectOnIOE()
	{
		return disconnectOnIOE;
	} // getDisconnectOnIOE

	public String getFetchBlockSize()
	{
		return fetchBlockSize;
	} // getFetchBlockSize

	public String getHoldCursor()
	{
		return holdCursor;
	} // getHoldCursor


	public String getJobName()
	{
		return jobName;
	} // getJobName

	public String getLicenseKey()
	{
		return licenseKey;
	} // getLicenseKey

	public String getPackageCollectionId()
	{
		return packageCollectionId;
	} // getPackageCollectionId

	public String getPackageNameHoldIsoLvlNON()
	{
		return packageNameHoldIsoLvlNON;
	} // getPackageNameHoldIsoLvlNON

	public String getPackageNameHoldIsoLvlRCM()
	{
		return packageNameHoldIsoLvlRCM;
	} // getPackageNameHoldIsoLvlRCM

	public String getPackageNameHoldIsoLvlRPR()
	{
		return packageNameHoldIsoLvlRPR;
	} // getPackageNameHoldIsoLvlRPR

	public String getPackageNameHoldIsoLvlRUN()
	{
		return packageNameHoldIsoLvlRUN;
	} // getPackageNameHoldIsoLvlRUN

	public String getPackageNameHoldIsoLvlSER()
	{
		return packageNameHoldIsoLvlSER;
	} // getPackageNameHoldIsoLvlSER

	public String getPackageNameIsoLvlNON()
	{
		return packageNameIsoLvlNON;
	} // getPackageNameIsoLvlNON

	public String getPackageNameIsoLvlRCM()
	{
		return packageNameIsoLvlRCM;
	} // getPackageNameIsoLvlRCM

	public String getPackageNameIsoLvlRPR()
	{
		return packageNameIsoLvlRPR;
	} // getPackageNameIsoLvlRPR

	public String getPackageNameIsoLvlRUN()
	{
		return packageNameIsoLvlRUN;
	} // getPackageNameIsoLvlRUN

	public String getPackageNameIsoLvlSER()
	{
		return packageNameIsoLvlSER;
	} // getPackageNameIsoLvlSER

	public String getPassword()
	{
		return password;
	} // getPassword

	public String getPortNumber()
	{
		return portNumber;
	} // getPortNumber


	public String getRdbName()
	{
		return rdbName;
	} // getRdbName

	public String getRecordStaticSqlFile()
	{
		return recordStaticSqlFile;
	} // getRecordStaticSqlFile

	public String getRemoteMonitorAddress()
	{
		return remoteMonitorAddress;
	} // getRemoteMonitorAddress

	public String getRemoveSQLWhiteSpaces()
	{
		return removeSQLWhiteSpaces;
	} // getRemoveSQLWhiteSpaces
	
	
	/**
	 * Name spelled as in Db2BaseConfig; correcting it here alone would stop this class
	 * implementing the interface.
	 */
	public String getRemoveTralingBlanks()
	{
		return removeTralingBlanks;
	} // getRemoveTralingBlanks
	
	public String getSearchSchema()
	{
		return searchSchema;
	} // getSearchSchema
	
	public String getServerCertFingerPrint()
	{
		return serverCertFingerPrString;
	} // getServerCertFingerPrint

	public String getServerName()
	{
		return serverName;
	} // getServerName

	public String getTraceFile()
	{
		return traceFile;
	} // getTraceFile

	public String getTraceLevel()
	{
		return traceLevel;
	} // getTraceLevel

	public String getUseSSL()
	{
		return useSSL;
	} // getUseSSL

	public String getUseStaticSqlFile()
	{
		return useStaticSqlFile;
	} // getUseStaticSqlFile

	public String getUser()
	{
		return user;
	} // getUser

	public String getXALogFile()
	{
		return xaLogFile;
	} // getXALogFile

	/**
	 * Empty body: the default configuration runs nothing against a new connection and never
	 * throws, though the signature allows SQLException for implementations that do.
	 */
	public void initializeConnection(Connection connSql) throws SQLException
	{
	} // initializeConnection()


} // class
