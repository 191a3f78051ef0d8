/*
 * Registers three keys, one of them twice, and checks that the list keeps registration order
 * without the repeat. It also checks that hasLicense(1, 1) names the format error and the invalid
 * key in its message, and that the invalid key has no license info.
 */
package hit.license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {
    @Test
    void keysRegisteredOnceReportedAndInvalidOnesRefused() {
        LicenseManager.register("ABCD-1234");
        LicenseManager.register("AAAA-AAAA-AAAA");
        LicenseManager.register("ABCD-1234");
        assertTrue(LicenseManager.getLicenseList().endsWith("ABCD-1234;AAAA-AAAA-AAAA"), LicenseManager.getLicenseList());
        String msg = LicenseManager.hasLicense(1, 1).getMessage();
        assertTrue(msg.startsWith("Couldn't find a valid software license."), msg);
        assertTrue(msg.contains("Invalid license format. Valid format: XXXX-XXXX-XXXX"), msg);
        assertTrue(msg.contains("Invalid license: AAAA-AAAA-AAAA."), msg);
        assertNull(LicenseManager.getLicenseInfo("AAAA-AAAA-AAAA"));
    }
}
