/*
 * Converts strings to and from a shift-sequence form by chaining three helpers: a StringStripper
 * for padding, delimiter and spacing edits, a ShiftCodec for shift mapping and byte conversion,
 * and a DelimiterChecker for detecting delimiters and mixed content. The byte entry points first
 * turn bytes into a string through the codec and then run decodeString, while encodeToBytes runs
 * encodeString before converting to bytes. A mixed-mode flag, fixed at construction, decides which
 * cleanup steps run in each direction.
 */
package hit.db2sql;

public class CharsetConverter
{
	
	/**
	 * Only the boolean constructor sets this. When it is true, decoding adds padding strips around
	 * shift decoding and returns mixed content unprocessed, and encoding skips every stripper step
	 * for text with mixed content.
	 */
	private boolean mixedModeFlag = false;
	
	private StringStripper stripper;
	private ShiftCodec charMapper;
	private DelimiterChecker delimiterChecker;
	
	
	public CharsetConverter()
	{
		this.stripper = new StringStripper();
		this.charMapper = new ShiftCodec();
		this.delimiterChecker = new DelimiterChecker();
		// Both constructors set CCSID 420 on the codec before any conversion can run.
		this.charMapper.setCcsid(420);
	}
	
	public CharsetConverter(boolean mixedMode)
	{
		this.stripper = new StringStripper();
		this.charMapper = new ShiftCodec();
		this.delimiterChecker = new DelimiterChecker();
		this.charMapper.setCcsid(420);
		this.mixedModeFlag = mixedMode;
	}
	
	
	/**
	 * After shift decoding, the presence of a delimiter picks the path: delimited text has its
	 * delimiters replaced, its padding stripped and shift spaces added, while undelimited text
	 * only gets fixTrailing.
	 */
	public String decodeString(String readString)
	{
		// This point should have the raw String, inc: padding & delimiters.
		
		String decoded;
		
		if(this.mixedModeFlag)
		{
			decoded = stripper.stripPadding(readString);
			decoded = this.charMapper.fromShiftSequence(decoded);
			decoded = stripper.stripPadding(decoded);
		} else 
		{
			decoded = this.charMapper.fromShiftSequence(readString);
		}
		
		// Mixed content in mixed mode is returned as decoded, without further processing.
		if(delimiterChecker.hasMixedContent(decoded) && mixedModeFlag)
		{
			return decoded;
		}
		
		String outputString;
		
		if(delimiterChecker.containsDelimiter(decoded, -1))
		{	
			outputString = stripper.replaceDelimiters(decoded);
			outputString = stripper.stripPadding(outputString);
			outputString = stripper.addShiftSpaces(outputString);
		} else
		{
			outputString = stripper.fixTrailing(decoded);
		}
		
		return outputString;
	}
	
	        /**
	         * The condition (!hasMixed || !mixedModeFlag) skips a stripper step only when mixed
	         * mode is on and the text has mixed content; with mixed mode off, every stripper step
	         * runs whatever the content.
	         */
	        public String encodeString(String text) {
	        text = text.trim();
	        // The trimmed but otherwise untransformed input is kept so mergeWithOriginal can
	        // compare it with the shifted result.
	        String original = text;
	        boolean hasMixed = this.delimiterChecker.hasMixedContent(text);

	        if (this.delimiterChecker.containsDelimiter(text, -1)) {
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                text = this.stripper.addShiftSpaces(text);
	            }

	            text = this.charMapper.toShiftSequence(text);

	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                text = this.stripper.replaceDelimiters(text);
	            }

	            if (this.mixedModeFlag) {
	                text = this.charMapper.applyShiftMap(text);
	            } else {
	                text = this.charMapper.applyShiftMap(text);
	            }


	            text = this.delimiterChecker.mergeWithOriginal(original, text);
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                text = this.stripper.stripPadding(text);
	            }
	        } else {
	            text = this.charMapper.toShiftSequence(text);
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                text = this.stripper.collapseSpaces(text);
	            }
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                text = this.stripper.stripPadding(text);
	            }
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                text = this.stripper.removeLeadingSpaces(text);
	            }

	            text = this.delimiterChecker.mergeWithOriginal(original, this.charMapper.applyShiftMap(text));
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                text = this.stripper.stripPadding(text);
	            }
	        }

	        // A final trim removes any edge spaces that the shift and merge steps left behind.
	        return text.trim();
	    }

	
	/**
	 * Whole-array decoding goes through the same decodeString pipeline as the range form.
	 */
	public String decodeBytes(byte[] sourceBytes)
	{
		return this.decodeString(this.charMapper.fromBytes(sourceBytes));
	}
	
	public String decodeByteRange(byte[] sourceBytes, int offset, int count)
	{
		return this.decodeString(this.charMapper.fromByteRange(sourceBytes, offset, count));
	}

	public byte[] encodeToBytes(String line)
	{
		line = this.encodeString(line);
		return this.charMapper.toByteArray(line);
	}
	
}
