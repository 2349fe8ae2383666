/*
 * Reads the date and time from fixed character positions of a name laid out as yyyyMMdd, one
 * separator character, then HHmm. Each field can be returned as the raw digits or parsed to an
 * int.
 */
package ers;

public class ExtractERSTime {

    public static int getDay(String fileName) {
        // Index 8 is skipped between day and hour. Names shorter than 13 characters throw
        // StringIndexOutOfBoundsException, and slices that are not digits throw
        // NumberFormatException.
        return Integer.parseInt(fileName.substring(6,8));
    }
    public static String getDayString(String fileName) {
        return fileName.substring(6,8);
    }

    public static int getMonth(String fileName) {
        return Integer.parseInt(fileName.substring(4,6));
    }
    public static String getMonthString(String fileName) {
        return fileName.substring(4,6);
    }

    public static int getYear(String fileName) {
        return Integer.parseInt(fileName.substring(0,4));
    }
    public static String getYearString(String fileName) {
        return fileName.substring(0,4);
    }

    public static int getHour(String fileName) {
        return Integer.parseInt(fileName.substring(9,11));
    }
    public static String getHourString(String fileName) {
        return fileName.substring(9,11);
    }

    public static int getMinutes(String fileName) {
        return Integer.parseInt(fileName.substring(11,13));
    }
    public static String getMinutesString(String fileName) {
        return fileName.substring(11,13);
    }

    // Return as HHMM (0517 = 05:17)
    public static int getHoursMinutes(String fileName) {
        // The int form drops leading zeros: for 20061122.0517 the substring is 0517 and the result
        // is 517, so use the String variant when all four digits matter.
        return Integer.parseInt(fileName.substring(9,13));
    }
    public static String getHoursMinutesString(String fileName) {
        return fileName.substring(9,13);
    }

}
