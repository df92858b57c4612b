import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The game's texts, read once from /res/strings.txt: UTF-8, one "key=value" pair a line.
 */
final class Strings {

    /**
     * Only load adds to this table, and it is never cleared. Running load again overwrites keys it
     * reads again and keeps the rest.
     */
    private static Hashtable texts = new Hashtable();

    /**
     * Reads the text resource. A missing or unreadable file is only logged, so get then answers
     * with the keys themselves.
     */
    static void load() {
        try {
            InputStream is = Strings.class.getResourceAsStream("/res/strings.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // When the resource is missing, is is null. The resulting NullPointerException is
            // caught below and only logged.
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            is.close();

            String s = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < s.length()) {
                int end = s.indexOf('\n', start);
                if (end == -1) {
                    end = s.length();
                }
                // trim also removes the '\r' of CRLF line ends.
                String line = s.substring(start, end).trim();
                // The split is at the first '=', so a value may itself contain '='. For example,
                // "a=b=c" gives key "a" and value "b=c".
                int eq = line.indexOf('=');
                // Lines without a key, such as blank lines, are skipped.
                if (eq > 0) {
                    texts.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                start = end + 1;
            }
        } catch (Exception e) {
            // Pairs read before a failure are kept.
            e.printStackTrace();
        }
    }

    /* the text for a key; a key with no text gives the key itself */
    static String get(String key) {
        String s = (String) texts.get(key);
        return s != null ? s : key;
    }
}
