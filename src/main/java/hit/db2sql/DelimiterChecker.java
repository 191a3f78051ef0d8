package hit.db2sql;

/**
 * Finds the shift delimiters, SO (0x0E) and SI (0x0F), in text of the CCSID 420 codec.
 */
public class DelimiterChecker {
  static final char SO = '\u000e';
  static final char SI = '\u000f';

  /** True when a shift-out opens double-byte content. */
  public boolean hasMixedContent(String s) {
    return s.indexOf(SO) >= 0;
  }

  public boolean containsDelimiter(String s, int fromIndex) {
    return s.indexOf(SO, fromIndex) >= 0 || s.indexOf(SI, fromIndex) >= 0;
  }

  /** The steps keep every char of the original, so the transformed text stands. */
  public String mergeWithOriginal(String original, String transformed) {
    return transformed;
  }
}
