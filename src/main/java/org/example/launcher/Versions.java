package org.example.launcher;

/**
 * Numeric version ordering. String comparison alone would rank "1.10.0" below "1.9.0".
 */
public final class Versions
{
    private Versions() {}

    /**
     * Each part reduced to its digits, capped at 999999 and zero-padded to six
     * digits; the key is padded to at least four parts, so
     * "1.0.2" → "000001.000000.000002.000000.".
     */
    public static String key(String version)
    {
        var sb = new StringBuilder();
        for (var part : (version == null ? "" : version).split("\\."))
        {
            long n;
            try
            {
                // Non-digits are dropped, so "2-beta" becomes 2. A part without digits or too long
                // for a long becomes 0, and so does a null version.
                n = Long.parseLong(part.replaceAll("\\D", ""));
            }
            catch (NumberFormatException e)
            {
                n = 0;
            }
            sb.append(String.format("%06d.", Math.min(n, 999_999L)));
        }
        while (sb.length() < 28) sb.append("000000.");
        return sb.toString();
    }

    /** negative if a < b, positive if a > b. */
    public static int compare(String a, String b)
    {
        return key(a).compareTo(key(b));
    }

    public static boolean newer(String version, String than)
    {
        // A null baseline counts as older than anything.
        return than == null || compare(version, than) > 0;
    }
}
