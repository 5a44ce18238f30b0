/*
 * Checked exception that carries only a message string.
 */
package org.test.tools;

public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String str) {
        super(str);
    }
}
