package ncom.analytics.helper.datetime;

/**
 * Holds one month's bounds, both as date-time strings and as epoch milliseconds.
 */
public class Month
{
    public int id = 0;
    public int year = 1970;
    public String dateTimeFrom = "0000-00-00 00:00:00";
    public String dateTimeTill = "0000-00-00 00:00:00";
    public long millisFrom = 0, millisTill = 0;
}
