/*
 * Keeps one process-wide list of registered license strings and answers license questions by
 * handing that list to LicenseValidator. register adds a string once, hasLicense checks the whole
 * list against a product code and a connection count, and getLicenseList joins it for display.
 * Every method is synchronized on the class, so registration and checks never interleave on the
 * shared list.
 */
package hit.license;

import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Vector;

public class LicenseManager
{
    /**
     * Created by the first register call; while it is null the other methods treat it as an empty
     * list.
     */
    private static Vector licenses = null;

	public synchronized static Hashtable getLicenseInfo(String license)
	{
		return LicenseValidator.parseLicenseInfo(license);
	}

    public synchronized static String getLicenseList()
    {
        String		ret = "";
        int			i, nums;

        if (licenses != null) {
            for (i = 0,  nums = licenses.size(); i < nums; i++) {
                if (i > 0) {
                    ret = ret + ";";
                }
                ret = ret + (String)licenses.elementAt(i);
            }
        }
        return ret;
    }

    /**
     * Returns null when some registered license is valid; otherwise the exception is returned, not
     * thrown, and the caller decides what to do with it.
     */
    public synchronized static LicenseException hasLicense (int product_id, int num_conn)
    {
		return(LicenseValidator.checkLicenses(licenses, product_id, num_conn));
    }

    public synchronized static void register (String license)
    {
        DriverManager.println ("[acmedb2] LicenseManager.register("+license+")");

        if (licenses != null) {
            for (int i = 0; i < licenses.size(); i++) {
                // Duplicates are skipped by exact string equality, so a key is stored at most
                // once.
                if (licenses.elementAt(i).toString().equals(license)) {
                    return;
                }
            }
        }
        else {
            licenses = new Vector();
        }

        licenses.addElement(license);
    }
}
