/*
 * Command-line tool that loads the driver class, builds a jdbc:db2 URL naming the server, database
 * and static SQL class, and opens one connection with the given user and password. Any exception
 * from class loading or connecting is caught and printed as one line on standard error.
 */
package hit.db2;

import java.sql.DriverManager;

/** 
 * Utility program used to bind static SQL
 */
 
public class BindStaticSql
{

	/**
	 * @param p_strArgs Program arguments
	 */
	public static void main(String[] p_strArgs) 
	{
		try	
		{
			// Parameters
			if (p_strArgs.length != 5)
			{
				// Any argument count other than five prints usage and stops before the driver is
				// loaded.
				System.out.println("BindStaticSql: invalid program arguments.");
				System.out.println("Usage: java hit.db2.BindStaticSql <server-address>:<port> <rdbname> <user> <password> <static-sql-class-name>");
				System.out.println("Example: java hit.db2.BindStaticSql 203.0.113.1:446 sampledb dbusr dbpwd SSClass1");
				return;
			}

			final String c_strDriverClassName = "hit.db2.Db2Driver";
			String strRdbName, strUser, strPassword, strClassName, strAddress;

			strAddress = p_strArgs[0];
			strRdbName = p_strArgs[1];
			strUser = p_strArgs[2];
			strPassword = p_strArgs[3];
			strClassName = p_strArgs[4];

			// Instantiate driver
			Class cDriver;
			cDriver = Class.forName(c_strDriverClassName);
			System.out.println( new StringBuffer("Instanciated driver:").append(cDriver).toString() );
			
			// Connect to the database

			final String c_strConnectionTemplate = "jdbc:db2://";
			StringBuffer strbURL = new StringBuffer(c_strConnectionTemplate);
			strbURL.append(strAddress);

			strbURL.append(";rdbname=");
			strbURL.append(strRdbName);

			strbURL.append(";bind_static_sql=");
			strbURL.append(strClassName);

			System.out.println("Connecting...");
			// User and password go as separate arguments here, not inside the URL.
			DriverManager.getConnection(strbURL.toString(), strUser, strPassword);
			System.out.println("Done.");
		}
		catch (Exception exCommon)
		{
			System.err.println( new StringBuffer("Exception: ").append(exCommon.getMessage()).toString() );
		}
	}
}
