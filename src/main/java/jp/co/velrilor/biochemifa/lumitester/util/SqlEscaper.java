package jp.co.velrilor.biochemifa.lumitester.util;

/**
 * <p>
 * The purpose of this class is to escape SQL strings.
 * The most common function is to prevent any invalid quotes.
 * </p>
 */
public class SqlEscaper {

    public SqlEscaper() {
    }

    public String escapeQuotes(final String original) {
        final String quote = "'";
        final String escapedQuote = "''";
        // Every single quote becomes two, e.g. O'Neil -> O''Neil; a null original throws.
        if (original.contains(quote)) {
            return original.replace(quote, escapedQuote);
        }
        return original;
    }
}
