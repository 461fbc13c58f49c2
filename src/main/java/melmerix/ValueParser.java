package melmerix;

import java.awt.Color;

/**
 * Parses launch option values, falling back to a default when a value is missing or malformed.
 * melmeRix's static initializer uses it, so it must not read melmeRix's statics.
 */
final class ValueParser
{
    static String firstNonEmpty(String value, String defaultValue)
    {
        return (value == null || value.length() == 0) ? defaultValue : value;
    }

    /**
     * value is RRGGBB in hexadecimal, e.g. "000066".
     */
    static Color parseColor(String value, int red, int green, int blue)
    {
        try
        {
            return new Color(Integer.parseInt(value.trim(), 16));
        }
        catch (Throwable t)
        {
            return new Color(red, green, blue);
        }
    }

    static long parseHexLong(String value, long defaultValue)
    {
        try
        {
            return Long.parseLong(value.trim(), 16);
        }
        catch (Throwable t)
        {
            return defaultValue;
        }
    }

    static int parseIntOr(String value, int defaultValue)
    {
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (Throwable t)
        {
            return defaultValue;
        }
    }
}
