/*
 * Part of the DB2 server stand-in (see Db2ServerStub): static SQL. A section that a static SQL
 * class bound with its own text (BNDSQLSTT) runs that text when the client opens,
 * executes or describes it without preparing it first.
 */
package hit.db2stub;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Statics {
  private static final Pattern DECLARE = Pattern.compile("(?is)DECLARE\\s+\\S+\\s+CURSOR\\s+(WITH\\s+HOLD\\s+)?FOR\\s+(.*)");
  private static final Pattern NOT_RUN = Pattern.compile("(?is)\\w+|CALL\\s+:.*|.*\\sINTO\\s+:.*");

  /** The bound text as Derby runs it, and whether its cursor is held over commit. */
  record Bound(String sql, boolean hold) {
  }

  private Statics() {
  }

  /** The text bound in the section PKGNAMCSN names, in the package of that collection, name and consistency token, or null. */
  static String text(Db2ServerStub server, byte[] pkgnamcsn) {
    if (pkgnamcsn == null || pkgnamcsn.length < 64) return null;
    String[] n = Session.names(pkgnamcsn);
    Db2ServerStub.Pkg pk = server.packages.get(n[1] + "." + n[2]);
    return pk == null || !pk.token.equals(n[3]) ? null : pk.sections.get(Ddm.u16(pkgnamcsn, 62));
  }

  /**
   * That text with its host variables (:name outside quotes) turned into ? markers. Null when
   * there is none, or when the text is one that is bound but never run: the statement names of
   * the driver's own package (DECLARE CURn CURSOR FOR Cn) and the CALL :H and
   * the VALUES ... INTO :H of the LOB helpers.
   */
  static Bound bound(Db2ServerStub server, byte[] pkgnamcsn) {
    String text = text(server, pkgnamcsn);
    if (text == null) return null;
    Matcher m = DECLARE.matcher(text.trim());
    boolean hold = m.matches() && m.group(1) != null;
    if (m.matches()) text = m.group(2);
    if (NOT_RUN.matcher(text.trim()).matches()) return null;
    StringBuilder out = new StringBuilder();
    char quote = 0;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (quote != 0 && ch == quote) quote = 0;
      else if (quote == 0 && (ch == '\'' || ch == '"')) quote = ch;
      else if (quote == 0 && ch == ':' && i + 1 < text.length() && Character.isLetter(text.charAt(i + 1))) {
        while (i + 1 < text.length() && (Character.isLetterOrDigit(text.charAt(i + 1)) || text.charAt(i + 1) == '_')) i++;
        ch = '?';
      }
      out.append(ch);
    }
    return new Bound(out.toString(), hold);
  }
}
