/*
 * Two static helpers stream a file through a codec into a sibling file: gunzip expands gzip data,
 * and bzip2 writes a BZip2 copy with the ".bz2" suffix added. Neither one deletes its input.
 * Try-with-resources closes both streams even when the copy throws.
 */
package ers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

public class ZipManager {

    /**
     * Decompresses "x.nc.gz" into "x.nc" beside it (the last three characters are dropped). The
     * ".gz" file is left in place.
     */
    public static void gunzip(String path) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(path));
             OutputStream out = new FileOutputStream(path.substring(0, path.length()-3))) {
            // transferTo copies until the gzip stream ends. If the data is corrupt it throws
            // midway, and the output file already created is left holding whatever was written.
            in.transferTo(out);
        }
    }

    /**
     * Compresses the file into path + ".bz2" beside it. The uncompressed file is left in place.
     */
    public static void bzip2(String path) throws IOException {
        try (InputStream in = new FileInputStream(path);
             OutputStream out = new BZip2CompressorOutputStream(new FileOutputStream(path + ".bz2"))) {
            in.transferTo(out);
        }
    }
}
