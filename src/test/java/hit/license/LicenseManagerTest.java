package hit.license;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {
    static final String REFUSED = "Couldn't find a valid software license.";

    @Test
    void noKeyRefused() {
        assertTrue(LicenseManager.hasLicense(1, 1).getMessage().startsWith(REFUSED));
    }

    @Test
    void malformedKeyRefused() {
        LicenseManager.register("ABCD-1234");
        String msg = LicenseManager.hasLicense(1, 1).getMessage();
        assertTrue(msg.startsWith(REFUSED));
        assertTrue(msg.contains("Invalid license format. Valid format: XXXX-XXXX-XXXX"), msg);
    }

    @Test
    void keyFailingChecksumRefused() {
        LicenseManager.register("AAAA-AAAA-AAAA");
        String msg = LicenseManager.hasLicense(1, 1).getMessage();
        assertTrue(msg.startsWith(REFUSED));
        assertTrue(msg.contains("Invalid license: AAAA-AAAA-AAAA."), msg);
        assertNull(LicenseManager.getLicenseInfo("AAAA-AAAA-AAAA"));
    }
}
