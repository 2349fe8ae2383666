/*
 * Command-line entry point that takes a properties file and an input path. For each .gz input it
 * gunzips the file, converts the result with ERStoCF, bzip2-compresses the converted file and then
 * deletes the converted file, the .gz and the unzipped file. A directory is handled entry by
 * entry, a plain file on its own. Each step is echoed to stdout and appended to the log file named
 * in the properties, with every log line built from date, msg and newline calls to LogManager.
 */
package ers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Start {
    
    public static void main(String args[]) {
        // When the input exists, at most one of these becomes true; a path that is neither a
        // directory nor a regular file leaves both false, so nothing is converted but the timing
        // is still reported.
        boolean isModeDir = false; 
        boolean isModeFile = false;
        Properties properties = new Properties();
        String inputPath = "";
        String logFile = "";

        /*  CHECK FOR THE CORRECT PARAMS
            Correct Usage example: $ java -jar erstocf.jar /path/erstocf.properties /path/input
        */

        if (args.length==2){
            // Read properties
            try {
                String propertiesPath = args[0];
                // try-with-resources closes the stream even when load throws; the IOException is
                // handled just below.
                try (FileInputStream propertiesStream = new FileInputStream(propertiesPath)) {
                    properties.load(propertiesStream);
                }
                // If loading fails or the file has no logFile key, logFile stays "". Later log
                // writes then fail inside LogManager, which only prints the error, and processing
                // still goes on.
                logFile = properties.getProperty("logFile", logFile);
            } catch(IOException e) {
                // Execution continues after this, with logFile still empty.
                System.out.println("Properties file not found!");
                System.out.println("erstocf v.0.1 - by Alex Sample-Field (Example Lab, dec-2006)");
            }

            // Check for Dir. Mode or File Mode
            try {
                // Everything from here runs inside a catch-all, so an exception from any step ends
                // the whole run after printing its stack trace.
                inputPath = args[1];
                File inputFile = new File(inputPath);
                if(inputFile.exists()) {
                    if (inputFile.isDirectory()) {
                        isModeDir = true;
                    } else if (inputFile.isFile()) {
                        isModeFile = true;
                    }

                    // If isModeDir, check if the last char is '/' for file concats
                    if (isModeDir == true) {
                        // Appending '/' lets names from inputFile.list() be joined by plain
                        // concatenation: /foo/2006 becomes /foo/2006/.
                        int inputPathLength = inputPath.length();
                        if (inputPath.charAt(inputPathLength-1)!='/') {
                            inputPath = inputPath + "/";
                        }
                    }

                    // MAIN PROCESS:
                    long startTime    = System.currentTimeMillis();
                    
                    if (isModeDir == true) {
                        // list() returns bare names, not paths, in no guaranteed order, so each
                        // name is prefixed with inputPath below.
                        String srcPathFiles[] = inputFile.list();
                        for (int i=0 ; i<srcPathFiles.length ; i++) {
                            // The test is a plain suffix match on gz; every other entry is logged
                            // as skipped rather than treated as an error.
                            if (srcPathFiles[i].endsWith("gz")) {
                                LogManager.saveToLogFile(logFile, "", "date");
                                LogManager.saveToLogFile(logFile, "Processing " + inputPath+ srcPathFiles[i]+" .....", "msg");
                                System.out.print("Processing " + inputPath + srcPathFiles[i]+" .....");
                                // process files
                                ZipManager.gunzip(inputPath + srcPathFiles[i]);
                                // Dropping the last three characters gives the gunzipped name:
                                // /foo/2006/20061122.0517.n15.nc.gz becomes
                                // /foo/2006/20061122.0517.n15.nc, which is passed to convertToCF
                                // along with the log path.
                                String convertedFilePath = ERStoCF.convertToCF(inputPath+srcPathFiles[i].substring(0, srcPathFiles[i].length()-3), logFile);
                                ZipManager.bzip2(convertedFilePath);
                                // Delete original and new converted file 
                                new File(convertedFilePath).delete();
                                // The deletes run only after bzip2 returns, and their boolean
                                // results are ignored.
                                new File(inputPath+ srcPathFiles[i]).delete();
                                new File(inputPath+srcPathFiles[i].substring(0, srcPathFiles[i].length()-3)).delete();
                                // This completes the log line opened by the date and Processing
                                // calls above.
                                LogManager.saveToLogFile(logFile, "OK!", "msg");
                                LogManager.saveToLogFile(logFile, "", "newline");
                                System.out.println("OK!");
                            } else {
                                System.out.println(inputPath+srcPathFiles[i]+" not a gzip file! (skip)");
                                LogManager.saveToLogFile(logFile, "", "date");
                                LogManager.saveToLogFile(logFile, inputPath+srcPathFiles[i]+ " not a gzip file! (skip)", "msg");
                                LogManager.saveToLogFile(logFile, "", "newline");
                            }
                        }
                    } else if (isModeFile == true) {
                        // Single-file mode follows the same derive, convert, compress and delete
                        // sequence as the directory loop.
                        if (inputPath.endsWith("gz")) {
                            System.out.print("Processing " + inputPath + " ....");
                            LogManager.saveToLogFile(logFile, "", "date");
                            LogManager.saveToLogFile(logFile, "Processing " + inputPath+" .....", "msg");
                            // process file
                            ZipManager.gunzip(inputPath);
                            String convertedFilePath = ERStoCF.convertToCF(inputPath.substring(0, inputPath.length()-3), logFile);
                            ZipManager.bzip2(convertedFilePath);
                            // Delete original and new converted file 
                            new File(convertedFilePath).delete();
                            new File(inputPath).delete();
                            new File(inputPath.substring(0, inputPath.length()-3)).delete();
                            LogManager.saveToLogFile(logFile, "OK!", "msg");
                            LogManager.saveToLogFile(logFile, "", "newline");
                            System.out.println("OK!");
                         } else {
                            System.out.println(inputPath+" not a gzip file! (skip)");
                            LogManager.saveToLogFile(logFile, "", "date");
                            LogManager.saveToLogFile(logFile, inputPath+ " not a gzip file! (skip)", "msg");
                            LogManager.saveToLogFile(logFile, "", "newline");
                         }
                    }
                    
                    // The measured span covers every file processed, including skipped entries.
                    long endTime      = System.currentTimeMillis();
                    LogManager.saveToLogFile(logFile, "", "date");
                    // Integer division truncates, so a run of 2500 ms is reported as 2 s.
                    LogManager.saveToLogFile(logFile, "Overall processing time: " + (endTime-startTime)/1000 +" s","msg");
                    LogManager.saveToLogFile(logFile, "", "newline");
                    System.out.println("Overall processing time: " + (endTime-startTime)/1000 +" s");
                    System.out.println("erstocf v.0.1 - by Alex Sample-Field (Example Lab, dec-2006)");
                } else {
                    // A missing input is logged and reported, and the run ends without processing.
                    LogManager.saveToLogFile(logFile, "", "date");
                    LogManager.saveToLogFile(logFile, "The input file/directory " + inputPath+ " doesn't exist.","msg");
                    LogManager.saveToLogFile(logFile, "", "newline");
                    System.out.println("The input file/directory " + inputPath+ " doesn't exist.");
                    System.out.println("erstocf v.0.1 - by Alex Sample-Field (Example Lab, dec-2006)");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else { // print help
            // Any argument count other than two prints usage and does nothing else.
            System.out.println("");
            System.out.println("erstocf v.0.1 - by Alex Sample (Example Lab, dec-2006)");
            System.out.println("");
            System.out.println("Usage: ");
            System.out.println("java -Xmx256M -jar erstocf.jar properties_file_path input_file_or_dir");
            System.out.println("e.g. java -Xmx256M -jar erstocf.jar /foo/erstocf.properties /foo/2006/20061122.0517.n15.nc.gz");
            System.out.println("or java -Xmx256M -jar erstocf.jar /foo/erstocf.properties /foo/2006");
        }
    }
}
