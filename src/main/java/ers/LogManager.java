package ers;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class LogManager {
        static Now now = new Now();

        /* Mode: Date (posts current date in log format)
                 Newline (posts a newline)
                 Msg (posts Body)
        */
        public static void saveToLogFile(String pathLogFile, String body, String mode) {
            try {
                // The file is opened in append mode on every call, so one log line is built from
                // three calls: "date", then "msg", then "newline" (matched in any case, so "newLine" too).
                // Any other mode writes nothing.
                BufferedWriter out = new BufferedWriter(new FileWriter(pathLogFile,true));
                if (mode.equalsIgnoreCase("newline")) { out.write("\n"); }
                else if (mode.equals("date")) {out.write("["+now.nowPrecisionDate("cat")+"] - ");}
                else if (mode.equals("msg")) { out.write(body); }
                out.close();
            } catch (IOException ioe) {
                System.out.println("test");
                System.out.println("<ERROR> Cannot write to log file!");
                System.out.println("Details: \n");
                ioe.printStackTrace();
            }
        }
}
