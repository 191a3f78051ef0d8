// Stand-in for the commercial com.phaos SSL library: only what hit.db2sql.Db2PhaosSSL calls,
// over javax.net.ssl.
package com.phaos.utils;

import java.util.HexFormat;

public class Utils {
    /**
     * Two upper-case hex digits per byte, no separators.
     */
    public static String toHexString(byte[] bytes) {
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }
}
