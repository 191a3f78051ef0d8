/*
 * Checked exception for license failures, carrying either a fixed expiry notice or a message from
 * the caller.
 */
package hit.license;

public class LicenseException extends Exception
{
    public LicenseException ()
    {
		super("This version of Acme JDBC/DB2 expired, please register your license at license@acme.example or call (555) 010-0100");
    }
    public LicenseException (String message)
    {
		super(message);
    }
}
