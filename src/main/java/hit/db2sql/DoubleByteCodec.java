/*
 * Adapts CharsetConverter to the CodecBase shape. Each decode method runs bytes through the
 * converter and then returns a string, copies the chars into a caller buffer, or re-encodes them
 * as ASCII or default-charset bytes. Each encode method first widens Latin-1 bytes or big-endian
 * UTF-16 pairs into chars and then calls encodeToBytes.
 */
package hit.db2sql;

import java.io.UnsupportedEncodingException;

public class DoubleByteCodec extends CodecBase
{
	private CharsetConverter converter;
	
	public DoubleByteCodec()
	{
		super.mixed = false;
		this.ccsid = 420;
		// The converter runs in mixed mode even though the inherited mixed field is set to false.
		this.converter = new CharsetConverter(true);
	}
		
	/**
	 * Chars are copied to the start of the output buffer, which must hold the whole decoded text
	 * or arraycopy throws IndexOutOfBoundsException; the returned count is the number of chars
	 * written.
	 */
	public int decodeInto(byte[] readBuffer, int bufferOffset, int length, char[] outputCharBuffer)
	{
		char[] outputChars = this.converter.decodeByteRange(readBuffer, bufferOffset, length).toCharArray();
		
		System.arraycopy(outputChars, 0, outputCharBuffer, 0, outputChars.length);
		
		return outputChars.length;
	}
	
	public String decode(byte[] sourceBytes)
	{
		return this.converter.decodeBytes(sourceBytes);
	}
	
	public String decodeRange(byte[] sourceBytes, int offset, int count)
	{
		return this.converter.decodeByteRange(sourceBytes, offset, count);
	}
	
	
	public byte[] toAsciiBytes(byte[] sourceBytes, int sourceOffset, int count)
	{
		String text = this.converter.decodeByteRange(sourceBytes, sourceOffset, count);
		
		try 
		{
			// Characters outside ASCII become '?'; if the charset is unsupported, null is returned
			// instead.
			return text.getBytes("ASCII");
		} catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	
	public byte[] toDefaultCharsetBytes(byte[] sourceBytes, int sourceOffset, int count)
	{
		// Uses the platform default charset, so the output bytes depend on the JVM.
		return this.converter.decodeByteRange(sourceBytes, sourceOffset, count).getBytes();
	}
	
	public byte[] encode(String text)
	{
		return this.converter.encodeToBytes(text);
	}
	

	public byte[] latin1ToBytes(byte[] bytes)
	{
		char[] latin1Chars = new char[bytes.length];
		
		for(int i = 0; i < bytes.length; i++)
		{
			// Masking turns the signed byte into 0..255, so byte -23 (0xE9) becomes char 233.
			latin1Chars[i] = (char)(bytes[i] & 0xFF);
		}
		
		return encodeChars(latin1Chars);
	}
	
	
	
	public byte[] utf16BytesToBytes(byte[] bytes)
	{
		// An odd trailing byte is ignored, so 5 bytes give 2 chars.
		char[] convertedChars = new char[bytes.length / 2];
		
		for(int i = 0; i < convertedChars.length; i++)
		{
			// Big-endian pair of bytes to one UTF-16 unit
			short singleShort = (short)(((bytes[i*2] & 0xFF) << 8) + (bytes[(i*2)+1] & 0xFF));
			// Bytes 0x12, 0x34 become char 0x1234.
			convertedChars[i] = (char)(singleShort & 0xFFFF);
		}
		
		return encodeChars(convertedChars);
	}
	
	public byte[] encodeChars(char[] charArray)
	{
		return this.converter.encodeToBytes(new String(charArray));
	}
	
}
