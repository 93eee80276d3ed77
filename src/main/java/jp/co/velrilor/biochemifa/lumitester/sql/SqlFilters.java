package jp.co.velrilor.biochemifa.lumitester.sql;

import android.text.TextUtils;

import java.util.ArrayList;

import jp.co.velrilor.biochemifa.lumitester.util.SqlEscaper;

/**
 * Builds WHERE clause fragments with the values written into the text, for DbSchema.buildSelect
 * and the DAO conditions. Text values are quoted and their quotes escaped by SqlEscaper.
 */
public class SqlFilters {

    private static String quote(String value) {
        // Every text filter goes through here, so all text values are quoted and escaped the same
        // way.
        return "'" + new SqlEscaper().escapeQuotes(value) + "'";
    }

    public static String equalInt(String column, int value) {
        // Numbers go in unquoted; as int or long they cannot carry quotes.
        return column + "=" + value;
    }

    public static String equalsText(String column, String value) {
        return column + "=" + quote(value);
    }

    public static String notEqualInt(String column, int value) {
        return column + "<>" + value;
    }

    public static String greaterThanInt(String column, int value) {
        return column + ">" + value;
    }

    public static String greaterThanLong(String column, long value) {
        return column + ">" + value;
    }

    public static String greaterOrEqualLong(String column, long value) {
        return column + ">=" + value;
    }

    public static String lessOrEqualLong(String column, long value) {
        return column + "<=" + value;
    }

    public static String greaterOrEqualText(String column, String value) {
        // Compares as text, so values need one fixed-width format for the order to hold; '10'
        // sorts before '9'.
        return column + ">=" + quote(value);
    }

    public static String lessOrEqualText(String column, String value) {
        return column + "<=" + quote(value);
    }

    /**
     * No value in the column: NULL or empty text (a result not yet given a set or point keeps
     * "" there, as the import screens store it).
     */
    public static String nullClause(String column) {
        return "(" + column + " IS NULL OR " + column + "='')";
    }

    public static String notNullClause(String column) {
        return column + " IS NOT NULL";
    }

    /**
     * Joins the clauses with AND, in parentheses, so the result can itself be one clause of
     * another join.
     */
    public static String joinAnd(ArrayList<String> clauses) {
        // An empty list gives "()", which is not a valid clause, so callers must pass at least one
        // clause.
        return "(" + TextUtils.join(") AND (", clauses) + ")";
    }

    /**
     * Joins the clauses with OR, in parentheses, so the result can itself be one clause of
     * another join.
     */
    public static String joinOr(ArrayList<String> clauses) {
        return "(" + TextUtils.join(") OR (", clauses) + ")";
    }
}
