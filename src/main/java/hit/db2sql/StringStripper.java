package hit.db2sql;

/**
 * Blank handling of the CCSID 420 codec. Pad blanks at the ends go; blanks inside the text are
 * data and stay.
 */
public class StringStripper {

  public String stripPadding(String s) {
    return s.replaceAll(" +$", "");
  }

  public String removeLeadingSpaces(String s) {
    return s.replaceAll("^ +", "");
  }

  public String fixTrailing(String s) {
    return stripPadding(s);
  }

  public String collapseSpaces(String s) {
    return s;
  }

  /** Shift delimiters become blanks. */
  public String replaceDelimiters(String s) {
    return s.replace(DelimiterChecker.SO, ' ').replace(DelimiterChecker.SI, ' ');
  }

  public String addShiftSpaces(String s) {
    return s;
  }
}
