/*
 * Formats the current system time with SimpleDateFormat, month-first for "en" or day-first for
 * "cat", with or without the time of day. A small main prints both day-first forms.
 */
package ers;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Now {

 public Now() {}

 public String nowDate(String format) {
     // Only the two exact, case-sensitive keys are recognised; any other format returns this empty
     // string.
     String now = "";

     if (format.equals("en")) {
          SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
          now = sdf.format(new Date());
     } else if (format.equals("cat")) {
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
          now = sdf.format(new Date());
     }

     return now;
 }

 /**
  * LogManager writes the "cat" form of this, in brackets, at the start of each log line.
  */
 public String nowPrecisionDate(String format) {
     String now = "";

     if (format.equals("en")) {
          SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy -HH:mm:ss");
          now = sdf.format(new Date());
     } else if (format.equals("cat")) {
          SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
          now = sdf.format(new Date());
     }

     return now;
 }
  
    /*MAIN to test the class */
    public static void main(String[] args) {
        Now now = new Now();

        System.out.println("La data d'avui, en format catal\ufffd \ufffds: " + now.nowDate("cat"));
        System.out.println("La data d'avui amb preccissi\ufffd i en format catal\ufffd \ufffds: " + now.nowPrecisionDate("cat"));
    }
}
