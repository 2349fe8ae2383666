/*
 * These tests run Start.main end to end, the way a user would. Before each test, writeProperties
 * points the log into a fresh TemporaryFolder. Each test builds a gzipped NetCDF pass with
 * writePass and calls run, which captures what main prints. It then checks the files left on disk,
 * the printed text and the log read by log(). The log file only exists once Start has written to
 * it, so log() is called only after a run that should have logged something.
 */
package ers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;

/**
 * Runs Start.main as a user does, on Terascan passes that the tests write and gzip themselves.
 */
public class StartTest {

    // The global attributes that ERStoCF copies, by the accessor that it reads them with.
    static final String[] NUMERIC = {"projection", "sensor", "pass_date", "start_time", "time_adjust",
        "sensor_tilt", "scan_samples", "use_orbele", "orb_elem_date", "orb_elem_time", "interp_points",
        "center_lat", "center_lon", "map_angle", "proj_param", "equator_radius", "flattening",
        "line\\scale", "line\\offset", "sample\\scale", "sample\\offset"};
    /**
     * Each of these is written as the two-element double array {1, 2}.
     */
    static final String[] ARRAYS = {"et_affine", "attitude", "scan_rates", "miss_algn_mat", "orb_elements",
        "sensorient", "scan_time", "sensor_tilt_arr", "sensor_twist", "satellite_roll", "satellite_pitch",
        "satellite_yaw", "nutation_mat"};
    static final String[] STRINGS = {"projection_name", "satellite", "sensor_name", "pass_date\\units",
        "start_time\\units", "time_adjust\\units", "attitude\\units", "sensor_tilt\\units",
        "use_orbele\\units", "orb_elem_date\\units", "orb_elem_time\\units", "sensorient\\units",
        "scan_time\\units", "sensor_tilt_arr\\units", "sensor_twist\\units", "satellite_roll\\units",
        "satellite_pitch\\units", "satellite_yaw\\units", "center_lat\\units", "center_lon\\units",
        "map_angle\\units", "proj_param\\units", "equator_radius\\units", "line\\coord", "sample\\coord"};

    /**
     * JUnit gives each test a new root and deletes it afterwards, so the dated output folders from
     * earlier tests never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File props;
    private File log;

    @Before
    public void writeProperties() throws Exception {
        // Both files are placed in the temporary root, so the only setting Start gets is where to
        // log.
        log = new File(tmp.getRoot(), "erstocf.log");
        props = new File(tmp.getRoot(), "erstocf.properties");
        Files.writeString(props.toPath(), "logFile=" + log.getPath() + "\n");
    }

    /** Writes dir/name.gz: a pass with 12.345 in every channel cell, 18.5 in every SST cell, the
     *  source fill value in the first cell of each and 25.3 in the last; the numeric attribute
     *  "omitted" is left out, and latitude has the given length. */
    private File writePass(File dir, String name, String ch3, String omitted, int latitudes) throws Exception {
        // The pass is written uncompressed first, then gzipped beside itself, and the plain copy
        // is deleted.
        File nc = new File(dir, name);
        NetcdfFileWriteable out = NetcdfFileWriteable.createNew(nc.getPath(), false);
        Dimension line = out.addDimension("line", ERStoCF.iline);
        Dimension sample = out.addDimension("sample", ERStoCF.isample);
        // The name of the third channel varies: the n15 tests pass avhrr_ch3 and the n17 test
        // passes avhrr_ch3a.
        String[] grids = {"avhrr_ch1", "avhrr_ch2", ch3, "avhrr_ch4", "avhrr_ch5", "mcsst"};
        for (String v : grids) { out.addVariable(v, DataType.FLOAT, new Dimension[] {line, sample}); }
        out.addVariable("lsmask", DataType.BYTE, new Dimension[] {line, sample});
        // Latitude gets its own "lats" dimension so its length can differ from the line count and
        // trigger a failing write.
        out.addVariable("latitude", DataType.FLOAT, new Dimension[] {out.addDimension("lats", latitudes)});
        out.addVariable("longitude", DataType.FLOAT, new Dimension[] {sample});
        // addAttribute keeps the backslashes that addGlobalAttribute would rename.
        for (String a : NUMERIC) { if (!a.equals(omitted)) out.addAttribute(null, new Attribute(a, 1.5)); }
        for (String a : ARRAYS) { out.addAttribute(null, new Attribute(a, Array.factory(new double[] {1, 2}))); }
        for (String a : STRINGS) { out.addAttribute(null, new Attribute(a, "value of " + a)); }
        // create() ends define mode, so every variable and attribute must be added above, and data
        // can only be written after this call.
        out.create();
        int[] shape = {ERStoCF.iline, ERStoCF.isample};
        float[] cells = new float[ERStoCF.iline * ERStoCF.isample];
        for (String v : grids) {
            // Worked numbers from the assertions: a channel cell of 12.345 is expected back as the
            // short 1234, and an SST cell of 18.5 as the byte 85.
            Arrays.fill(cells, v.equals("mcsst") ? 18.5f : 12.345f);
            // The first cell of every grid carries the source fill, which the tests expect as
            // -32768 in a channel and -128 in SST.
            cells[0] = -Float.MAX_VALUE;
            // In mcsst this last value is expected to come back as -128, the same as the fill.
            cells[cells.length - 1] = 25.3f;
            out.write(v, Array.factory(DataType.FLOAT, shape, cells));
        }
        // The mask, latitude and longitude are written as zero-filled arrays of the declared
        // shapes.
        out.write("lsmask", Array.factory(DataType.BYTE, shape));
        out.write("latitude", Array.factory(DataType.FLOAT, new int[] {latitudes}));
        out.write("longitude", Array.factory(DataType.FLOAT, new int[] {ERStoCF.isample}));
        out.close();
        File gz = new File(dir, name + ".gz");
        try (InputStream in = new FileInputStream(nc); OutputStream o = new GZIPOutputStream(new FileOutputStream(gz))) {
            in.transferTo(o);
        }
        // Only the .gz file is left, which is the only form Start is given.
        nc.delete();
        return gz;
    }

    /**
     * Replaces System.out with an autoflushing buffer and restores the original in finally, so a
     * throwing main cannot leave later tests printing into the buffer.
     */
    private String run(String... args) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Start.main(args);
        } finally {
            System.setOut(stdout);
        }
        return printed.toString();
    }

    /**
     * Throws if Start never created the log file.
     */
    private String log() throws Exception {
        return Files.readString(log.toPath());
    }

    @Test
    public void fileModeConvertsThePassAndRemovesTheSource() throws Exception {
        // Passing "" as the omitted attribute writes every numeric attribute, because no attribute
        // name is empty.
        File gz = writePass(tmp.getRoot(), "20061122.0517.n15.nc", "avhrr_ch3", "", ERStoCF.iline);
        run(props.getPath(), gz.getPath());
        // This checks the descriptor links under /proc/self/fd, so it only works on Linux. After
        // main returns, none of them may still point at a file of this pass; that proves every
        // stream on it was closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(Files.isSymbolicLink(fd.toPath())
                && Files.readSymbolicLink(fd.toPath()).toString().contains("20061122.0517.n15"));
        }

        // The output lands beside the input in a month and day folder taken from the name's date:
        // 20061122 gives 11-Nov/22.
        File bz2 = new File(tmp.getRoot(), "11-Nov/22/20061122.0517.n15.nc.bz2");
        assertTrue(bz2.exists());
        assertFalse(gz.exists());
        // Neither the gunzipped input nor the uncompressed converted file may be left behind.
        assertFalse(new File(tmp.getRoot(), "20061122.0517.n15.nc").exists());
        assertFalse(new File(tmp.getRoot(), "11-Nov/22/20061122.0517.n15.nc").exists());
        File nc = new File(tmp.getRoot(), "out.nc");
        // The .bz2 is decompressed into a scratch file so NetcdfFile can open and read it.
        try (InputStream in = new BZip2CompressorInputStream(new FileInputStream(bz2));
             OutputStream o = new FileOutputStream(nc)) {
            in.transferTo(o);
        }
        NetcdfFile converted = NetcdfFile.open(nc.getPath());
        try {
            Array ch1 = converted.findVariable("avhrr_ch1").read();
            assertEquals(-32768, ch1.getShort(0));
            assertEquals(1234, ch1.getShort(1));
            Array sst = converted.findVariable("mcsst").read();
            assertEquals(-128, sst.getByte(0));
            assertEquals(85, sst.getByte(1));
            assertEquals(-128, sst.getByte((int) sst.getSize() - 1));
            // The mask's valid_range must have 1 as its upper bound.
            assertEquals(1, converted.findVariable("lsmask").findAttribute("valid_range").getNumericValue(1).intValue());
            assertEquals(19402877, converted.findVariable("time").read().getDouble(0), 0);
            assertEquals("value of pass_date\\units",
                converted.findGlobalAttribute("pass_date_units").getStringValue());
        } finally {
            converted.close();
        }
        // A successful pass is logged on one line, with the dots followed by OK! and a newline.
        assertTrue(log().contains("Processing " + gz.getPath() + " .....OK!\n"));
    }

    @Test
    public void directoryModeConvertsEachGzipAndSkipsOtherFiles() throws Exception {
        // Conversions in directory mode go into dated folders under the given directory, such as
        // 12-Dec/05 for 20061205.
        File dir = tmp.newFolder("2006");
        File gz = writePass(dir, "20061205.1432.n17.nc", "avhrr_ch3a", "", ERStoCF.iline);
        // A file that is not gzip must be reported, both printed and logged, and left in place.
        File other = new File(dir, "notes.txt");
        Files.writeString(other.toPath(), "not a pass");
        String printed = run(props.getPath(), dir.getPath());

        assertTrue(new File(dir, "12-Dec/05/20061205.1432.n17.nc.bz2").exists());
        assertFalse(gz.exists());
        assertTrue(other.exists());
        assertTrue(printed.contains(dir.getPath() + "/notes.txt not a gzip file! (skip)"));
        assertTrue(log().contains(dir.getPath() + "/notes.txt not a gzip file! (skip)\n"));
    }

    @Test
    public void wrongArgumentsAreReported() throws Exception {
        // A single argument only prints usage, and no log file is created.
        assertTrue(run(props.getPath()).contains("Usage: "));
        assertFalse(log.exists());

        File missing = new File(tmp.getRoot(), "missing");
        String message = "The input file/directory " + missing.getPath() + " doesn't exist.";
        // A missing input is both printed and logged.
        assertTrue(run(props.getPath(), missing.getPath()).contains(message));
        assertTrue(log().contains(message + "\n"));
    }

    @Test
    public void failedConversionIsLoggedOnItsOwnLineAndKeepsTheSource() throws Exception {
        // Leaving out flattening has to make the conversion fail, while the .gz source stays in
        // place.
        File gz = writePass(tmp.getRoot(), "20061122.0517.n15.nc", "avhrr_ch3", "flattening", ERStoCF.iline);
        run(props.getPath(), gz.getPath());

        assertTrue(gz.exists());
        // The (?s) flag lets the pattern span lines. It requires the five dots to end their line,
        // with the bracketed exception entry starting on the next line.
        assertTrue(log().matches("(?s).*\\.\\.\\.\\.\\.\n\\[[^\n]*\\] - ERStoCF class: Exception\n.*"));

        // A write that fails (more latitudes than the grid's lines) fails the conversion too.
        File longer = writePass(tmp.newFolder("2006"), "20061122.0517.n15.nc", "avhrr_ch3", "", ERStoCF.iline + 1);
        // A new folder lets this pass reuse the same name without clashing with the first one.
        run(props.getPath(), longer.getPath());

        assertTrue(longer.exists());
        // Both conversions failed, so nothing in the log may say OK!.
        assertFalse(log().contains("OK!"));
    }
}
