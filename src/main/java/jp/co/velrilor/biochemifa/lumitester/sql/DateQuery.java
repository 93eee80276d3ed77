package jp.co.velrilor.biochemifa.lumitester.sql;

/**
 * Builds the ORDER BY part that DbSchema.buildSelect appends after "ORDER BY".
 */
public class DateQuery {

    /**
     * Example: ("measure_date", true) gives "measure_date ASC", and ("measure_date desc,
     * measure_point", true) gives "measure_date desc, measure_point ASC".
     */
    public static String orderBy(String columns, boolean ascending) {
        // Only the last column gets the direction; earlier columns keep their own or the default
        // order.
        return columns + (ascending ? " ASC" : " DESC");
    }
}
