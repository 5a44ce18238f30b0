/*
 * Stateless text and number helpers. They join arrays, write doubles as plain decimal strings,
 * pull name=value fields out of log lines, parse numbers, stamps and CSV lines, and average lists.
 */
package org.test.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the result loaders and printers.
 */
public class Utils {

    /**
     * Uses a comma as the separator, so {"a","b"} gives "a,b".
     */
    public static String join(String[] values) {
        return join(values, ",");
    }

    public static String join(String[] values, String separator) {
        return String.join(separator, values);
    }

    /**
     * A JSON number: rounded to three decimals when round is set, else at full precision, without
     * trailing zeros or an exponent. 2.5 gives "2.5", 3.0 gives "3" and 0.12345 gives "0.123".
     */
    public static String format(double value, boolean round) {
        // NaN and the infinities have no BigDecimal form, so they are printed as "NaN", "Infinity"
        // or "-Infinity" instead.
        if (Double.isNaN(value) || Double.isInfinite(value)) return String.valueOf(value);
        // valueOf goes through Double.toString, so 0.1 stays 0.1 rather than turning into its
        // exact binary expansion.
        BigDecimal d = BigDecimal.valueOf(value);
        // HALF_UP sends 0.0005 to 0.001.
        if (round) d = d.setScale(3, RoundingMode.HALF_UP);
        d = d.stripTrailingZeros();
        // Any zero is written as "0" whatever its scale, so -0.0 and 0.0004 rounded both print
        // "0".
        return d.signum() == 0 ? "0" : d.toPlainString();
    }

    /**
     * Rounded to a whole number: 5.0 gives "5" and 2.6 gives "3".
     */
    public static String roundFormat(double value) {
        // Math.round rounds halves up, so 2.5 gives "3" and -2.5 gives "-2".
        return String.valueOf(Math.round(value));
    }

    /**
     * Drops the comma that follows the last value, if there is one.
     */
    public static void trimBuffer(StringBuffer buffer) {
        int last = buffer.length() - 1;
        // The length check keeps an empty buffer from throwing, and at most one comma is removed.
        if (last >= 0 && buffer.charAt(last) == ',') buffer.setLength(last);
    }

    /**
     * The value of name=value in a line such as "READ: Count=10, Max=200, Min=100, Avg=150.5]":
     * "Avg" gives "150.5". Returns null when the name is not there.
     */
    public static String extractParameterValue(String line, String name) {
        // The name must start the line or follow whitespace, a comma or '[', so "Avg" does not
        // match inside "XAvg=". The value runs to the next comma, ']' or whitespace, and only the
        // first match is returned.
        Matcher m = Pattern.compile("(?:^|[\\s,\\[])" + Pattern.quote(name) + "=([^,\\]\\s]+)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    public static Float floatValue(String value) {
        // All whitespace is removed before parsing, so " 1 5.2 " parses as 15.2.
        return Float.valueOf(value.replaceAll("\\s", ""));
    }

    public static long longValue(String value) {
        return Long.parseLong(value.replaceAll("\\s", ""));
    }

    /**
     * Parses a 23-character stamp such as "2024-01-31 12:00:00:123" in the local time zone.
     */
    public static Date parseDateTime(String value) throws ParseException {
        try {
            // Text after the stamp is ignored, because DateFormat.parse need not consume the whole
            // string.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").parse(value);
        } catch (java.text.ParseException e) {
            // The checked java.text exception is rethrown as this package's ParseException, with
            // the input in the message.
            throw new ParseException("Unparsable date: " + value);
        }
    }

    /**
     * The fields of a CSV line, trimmed. A field in double quotes may hold commas, and "" inside
     * it stands for one quote.
     */
    public static String[] split(String line) {
        ArrayList<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                // Inside quotes, a doubled quote appends one quote and skips the second. Any other
                // quote toggles quoting and is not kept, so "a""b",c gives a"b and c.
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append(c);
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                fields.add(field.toString().trim());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is added after the loop, so an empty line gives one empty field and a
        // trailing comma gives an empty last field.
        fields.add(field.toString().trim());
        return fields.toArray(new String[0]);
    }

    /**
     * The index of name in values, or -1.
     */
    public static int findIndex(String[] values, String name) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(name)) return i;
        }
        return -1;
    }

    public static double avg(ArrayList<Float> values) {
        double sum = 0;
        for (Float v : values) sum += v;
        // An empty list divides 0 by 0 and gives NaN.
        return sum / values.size();
    }
}
