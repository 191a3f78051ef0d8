/*
 * Round-trips text in five CCSIDs through CharConverter's encode, decode and decodeChars, each
 * text taking one byte per char. It also checks that a char unmappable in all five encodes to the
 * single byte 0x3F, that encodeBytes of Latin-1 bytes matches encoding the same chars for CCSID
 * 420, and that an unknown CCSID is refused yet still decodes.
 */
package hit.db2sql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CharConverterTest {

    @ParameterizedTest
    @CsvSource({ "850, Größe ½ ╔═╗", "1252, café € “quoted”",
            "290, ｱｲｳｴｵ ABC ¥100", "1027, ABC xyz ¥ ‾", "420, مرحبا بكم 123" })
    void roundTrip(int ccsid, String text) {
        assertTrue(CharConverter.isValidCcsid(ccsid));
        byte[] b = CharConverter.encode(ccsid, text.toCharArray());
        // One byte per char, so the byte count equals the text length.
        assertEquals(text.length(), b.length);
        assertEquals(text, CharConverter.decode(ccsid, b));
        char[] out = new char[b.length];
        // decodeChars fills the given array from the byte range and returns the count of chars it
        // wrote.
        assertEquals(text.length(), CharConverter.decodeChars(ccsid, b, 0, b.length, out));
        assertEquals(text, new String(out));
    }

    @ParameterizedTest
    @CsvSource({ "850", "1252", "290", "1027", "420" })
    void unmappableBecomesSubstitute(int ccsid) {
        assertArrayEquals(new byte[] { 0x3F }, CharConverter.encode(ccsid, new char[] { '\u4e00' }));
    }

    @Test
    void latin1BytesEncodeAsTheirChars() {
        assertArrayEquals(CharConverter.encode(420, "a×÷".toCharArray()),
                CharConverter.encodeBytes(420, "a×÷".getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void unknownCcsidRefusedAndListed() {
        assertFalse(CharConverter.isValidCcsid(65535));
        assertTrue(CharConverter.validCcsids().contains("37, "));
        assertEquals("AB\u00ff", CharConverter.decode(65535, new byte[] { 'A', 'B', (byte) 0xFF }));
    }
}
