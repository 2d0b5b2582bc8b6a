/*
 * Holds a shared UTF-8 Charset and two volatile charset slots that start as null; the static block
 * also looks up five other standard charsets without keeping them.
 */
package unnamed;

import java.nio.charset.Charset;

public final class CharsetConstants {
    public static final CharsetConstants INSTANCE = new CharsetConstants();
    public static final Charset UTF_8;
    public static volatile Charset currentCharset;
    public static volatile Charset fallbackCharset;

    static {
        UTF_8 = Charset.forName("UTF-8");
        Charset.forName("UTF-16");
        Charset.forName("UTF-16BE");
        Charset.forName("UTF-16LE");
        Charset.forName("US-ASCII");
        Charset.forName("ISO-8859-1");
    }
}
