package hit.db2sql;

/**
 * Wraps a ShiftCodec fixed to ccsid 420. Mixed mode decides which padding and delimiter steps run.
 */
public class CharsetConverter
{
	
	private boolean mixedModeFlag = false;
	
	private StringStripper stripper;
	private ShiftCodec charMapper;
	private DelimiterChecker delimiterChecker;
	
	
	/**
	 * Mixed mode stays false with this constructor.
	 */
	public CharsetConverter()
	{
		this.stripper = new StringStripper();
		this.charMapper = new ShiftCodec();
		this.delimiterChecker = new DelimiterChecker();
		this.charMapper.setCcsid(420);
	}
	
	public CharsetConverter(boolean isDB2Mode)
	{
		this.stripper = new StringStripper();
		this.charMapper = new ShiftCodec();
		this.delimiterChecker = new DelimiterChecker();
		this.charMapper.setCcsid(420);
		this.mixedModeFlag = isDB2Mode;
	}
	
	
	public String decodeString(String readString)
	{
		// This point should have the raw String, inc: padding & delimiters.
		
		String workingString1;
		
		// In mixed mode, padding is stripped both before and after shift decoding.
		if(this.mixedModeFlag)
		{
			workingString1 = stripper.stripPadding(readString);
			workingString1 = this.charMapper.fromShiftSequence(workingString1);
			workingString1 = stripper.stripPadding(workingString1);
		} else 
		{
			workingString1 = this.charMapper.fromShiftSequence(readString);
		}
		
		// Mixed content in mixed mode is returned as decoded, without further processing.
		if(delimiterChecker.hasMixedContent(workingString1) && mixedModeFlag)
		{
			return workingString1;
		}
		
		String outputString;
		
		// Delimited text has its delimiters replaced, then padding stripped, then shift spaces
		// added, in that order. Other text only goes through fixTrailing.
		if(delimiterChecker.containsDelimiter(workingString1, -1))
		{	
			outputString = stripper.replaceDelimiters(workingString1);
			outputString = stripper.stripPadding(outputString);
			outputString = stripper.addShiftSpaces(outputString);
		} else
		{
			outputString = stripper.fixTrailing(workingString1);
		}
		
		return outputString;
	}
	
	        /**
	         * Null input throws at trim. The trimmed input is kept as original for
	         * mergeWithOriginal. Steps guarded by (!hasMixed || !mixedModeFlag) are skipped only
	         * when mixed mode is on and the text has mixed content.
	         */
	        public String encodeString(String t) {
	        t = t.trim();
	        String original = t;
	        boolean hasMixed = this.delimiterChecker.hasMixedContent(t);

	        if (this.delimiterChecker.containsDelimiter(t, -1)) {
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                // Shift spaces are added before toShiftSequence and delimiters are replaced
	                // after it. Reordering these changes what the shift step sees.
	                t = this.stripper.addShiftSpaces(t);
	            }

	            t = this.charMapper.toShiftSequence(t);

	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                t = this.stripper.replaceDelimiters(t);
	            }

	            if (this.mixedModeFlag) {
	                t = this.charMapper.applyShiftMap(t);
	            } else {
	                t = this.charMapper.applyShiftMap(t);
	            }


	            t = this.delimiterChecker.mergeWithOriginal(original, t);
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                t = this.stripper.stripPadding(t);
	            }
	        } else {
	            t = this.charMapper.toShiftSequence(t);
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                t = this.stripper.collapseSpaces(t);
	            }
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                t = this.stripper.stripPadding(t);
	            }
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                t = this.stripper.removeLeadingSpaces(t);
	            }

	            t = this.delimiterChecker.mergeWithOriginal(original, this.charMapper.applyShiftMap(t));
	            if ((!hasMixed) || (!this.mixedModeFlag)) {
	                t = this.stripper.stripPadding(t);
	            }
	        }

	        // This final trim removes edge spaces that the shift mapping or the merge may have
	        // added.
	        t = t.trim();
	        return t;
	    }

	
	public String decodeBytes(byte[] sourceBytes)
	{
		return this.decodeString(this.charMapper.fromBytes(sourceBytes));
	}
	
	public String decodeByteRange(byte[] sourceBytes, int offset, int count)
	{
		return this.decodeString(this.charMapper.fromByteRange(sourceBytes, offset, count));
	}

	/**
	 * Runs the same trim-and-shift pipeline first, so leading and trailing spaces are not passed
	 * to toByteArray.
	 */
	public byte[] encodeToBytes(String line)
	{
		line = this.encodeString(line);
		return this.charMapper.toByteArray(line);
	}
	
}
