/*
 * Converts one gridded satellite NetCDF file into a new CF-1.0 NetCDF file stored in a month/day
 * folder beside the source, and returns the new path or "" on any failure. convertToCF calls
 * computeDestDir to pick and create the folder. It then defines dimensions, variables and
 * attributes on the new file, and copies a fixed list of global attributes from the source. It
 * reads each source grid, rescales the AVHRR channels to shorts and the SST to bytes, and reshapes
 * every grid to (time, lat, lon). Only after create() does it write the data, and a finally block
 * closes both files.
 */
package ers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;
import ucar.nc2.units.DateUnit;

/**
 * This class ERStoCF converts a Terascan NetCDF file to a NetCDF file following the CF conventions.
 *
 */
public class ERStoCF {

	/**
	 * Length of the lat dimension and of the middle axis in every reshaped grid; the source grids
	 * must hold exactly iline × isample values for the reshape to succeed.
	 */
	static final int iline = 1166;
	/**
	 * Length of the lon dimension and of the last axis in every reshaped grid.
	 */
	static final int isample = 2408;
	/**
	 * Marker for missing cells in the source grids, matched with exact float equality in the
	 * conversion loops.
	 */
	static final float srcFillValue = -Float.MAX_VALUE;
	/**
	 * This is both the mcsst _FillValue attribute and the byte written into missing SST cells and
	 * cells out of the byte range. It is also the lower end of mcsst's valid_range.
	 */
	static final Byte MCSSTByteFillValue = new Byte("-128");
	/**
	 * Zone applied to the calendar built from the file name, so the time value counts the name's
	 * clock as GMT.
	 */
	static final TimeZone GMT = TimeZone.getTimeZone("GMT");
	
	/**
	 * Method convertToCF() converts the Terascan NetCDF file to a NetCDF file (CF-1.0 conventions). Then, returns the newncpath (new file path).
	 * @param pathToFile. Source NetCDF file. String.
	 * @param logFile
	 * @return newncpath. New NetCDF file path, or an empty string if the conversion failed. String.
	 */
	static String convertToCF(String pathToFile, String logFile) {
		// Starts empty so any exception thrown before the path is built still returns "".
		String newncpath = "";
		// Both handles start null so the finally block can tell which files were actually opened.
		NetcdfFile srcncfile = null;
		NetcdfFileWriteable ncfile = null;
		try {
			
			// The source is only read from here on: attributes are copied out of it and its grids
			// are read into memory.
			srcncfile = NetcdfFileWriteable.openExisting(pathToFile, false);
			
			//Extract the file NAME (last 20 characters) and its PATH
			String ncFileName = srcncfile.getLocation().substring(srcncfile.getLocation().length() - 20, srcncfile.getLocation().length());			
			// Everything before the last 20 characters. computeDestDir appends the month folder
			// directly to this prefix, so the prefix is expected to end with a separator. A
			// location shorter than 20 characters throws here and ends in the generic catch,
			// returning "".
			String ncFilePath = srcncfile.getLocation().substring(0, srcncfile.getLocation().length() - 20 );			
			//Compute where is the destiny folder
			String newDestDir = computeDestDir(ncFilePath, ncFileName);
			
			
			// "-1" is the sentinel computeDestDir returns when the day folder does not exist after
			// mkdir. The thrown exception lands in the generic catch below, which logs a second
			// time and returns "".
			if(newDestDir.equals("-1")){
				LogManager.saveToLogFile(logFile,"","newLine");
				LogManager.saveToLogFile(logFile,"","date");
				LogManager.saveToLogFile(logFile, "Error constructing new directories (e.g. /2006/12/22/","msg");
				LogManager.saveToLogFile(logFile,"","newLine");
				throw new Exception("Error constructing new directories (e.g. /2006/12/22/");
			}
			
			// Save the new file in the month/day folder (e.g. 12-Dec/22)
			newncpath = newDestDir + "/" + ncFileName;
			
			//Create the new file, the parameter "false" disables prefilling.
			ncfile = NetcdfFileWriteable.createNew(newncpath, false);
			
			// The lat and lon dimensions fix the grid size of the output regardless of the source
			// grid's own shape.
			Dimension latDim = ncfile.addDimension("lat", iline);
			Dimension lonDim = ncfile.addDimension("lon", isample);
			//Shared time dimension of length 1
			Dimension timeDim = ncfile.addDimension("time", 1, true, false, false); 
	
			
			/*
			 * Definition of the variables.
			*/
			ArrayList dims = new ArrayList();
			// The order time, lat, lon must match newshape {1, iline, isample}, because the
			// reshaped arrays are written to these variables as they are.
			dims.add(timeDim);
			dims.add(latDim);
			dims.add(lonDim);
			
			//Channel 1
			ncfile.addVariable("avhrr_ch1", DataType.SHORT, dims);
			ncfile.addVariableAttribute("avhrr_ch1", "standard_name", "surface_albedo");
			ncfile.addVariableAttribute("avhrr_ch1", "long_name", "AVHRR Channel 1");	
			// Each valid_range is a two-element attribute array built with Array.factory. The
			// float bounds are stored into a SHORT array, so they become shorts.
			int[] valid_range_shape_ch1 = new int[1];
			valid_range_shape_ch1[0] = 2;
			Array arrayValidRange_ch1 = Array.factory(DataType.SHORT, valid_range_shape_ch1);
			arrayValidRange_ch1.setFloat(arrayValidRange_ch1.getIndex().set(0), -32768f);
			arrayValidRange_ch1.setFloat(arrayValidRange_ch1.getIndex().set(1), 32767f);			
			ncfile.addVariableAttribute("avhrr_ch1", "valid_range", arrayValidRange_ch1);
			// This is the same short the channel loops write into cells that held srcFillValue.
			ncfile.addVariableAttribute("avhrr_ch1", "_FillValue", new Short("-32768"));
			// 0.01 is the inverse of scale_avhrr (100), so a stored short reads back as the
			// original value to two decimals.
			ncfile.addVariableAttribute("avhrr_ch1", "scale_factor", new Float(0.01));
			ncfile.addVariableAttribute("avhrr_ch1", "add_offset", new Float(0));
			
			//Channel 2
			ncfile.addVariable("avhrr_ch2", DataType.SHORT, dims);
			ncfile.addVariableAttribute("avhrr_ch2", "standard_name", "surface_albedo");
			ncfile.addVariableAttribute("avhrr_ch2", "long_name", "AVHRR Channel 2");	
			int[] valid_range_shape_ch2 = new int[1];
			valid_range_shape_ch2[0] = 2;
			Array arrayValidRange_ch2 = Array.factory(DataType.SHORT, valid_range_shape_ch2);
			arrayValidRange_ch2.setFloat(arrayValidRange_ch2.getIndex().set(0), -32768f);
			arrayValidRange_ch2.setFloat(arrayValidRange_ch2.getIndex().set(1), 32767f);			
			ncfile.addVariableAttribute("avhrr_ch2", "valid_range", arrayValidRange_ch2);
			ncfile.addVariableAttribute("avhrr_ch2", "_FillValue", new Short("-32768"));
			ncfile.addVariableAttribute("avhrr_ch2", "scale_factor", new Float(0.01));
			ncfile.addVariableAttribute("avhrr_ch2", "add_offset", new Float(0));
		
			//Channel 3
			ncfile.addVariable("avhrr_ch3", DataType.SHORT, dims);
			ncfile.addVariableAttribute("avhrr_ch3", "units", "W m-2 sr-1");
			ncfile.addVariableAttribute("avhrr_ch3", "standard_name", "isotropic_longwave_radiance_in_air");
			ncfile.addVariableAttribute("avhrr_ch3", "long_name", "AVHRR Channel 3");
			int[] valid_range_shape_ch3 = new int[1];
			valid_range_shape_ch3[0] = 2;
			Array arrayValidRange_ch3 = Array.factory(DataType.SHORT, valid_range_shape_ch3);
			arrayValidRange_ch3.setFloat(arrayValidRange_ch3.getIndex().set(0), -32768f);
			arrayValidRange_ch3.setFloat(arrayValidRange_ch3.getIndex().set(1), 32767f);			
			ncfile.addVariableAttribute("avhrr_ch3", "valid_range", arrayValidRange_ch3);
			ncfile.addVariableAttribute("avhrr_ch3", "_FillValue", new Short("-32768"));
			ncfile.addVariableAttribute("avhrr_ch3", "scale_factor", new Float(0.01));
			ncfile.addVariableAttribute("avhrr_ch3", "add_offset", new Float(0));
		
			//Channel 4
			ncfile.addVariable("avhrr_ch4", DataType.SHORT, dims);
			ncfile.addVariableAttribute("avhrr_ch4", "units", "W m-2 sr-1");
			ncfile.addVariableAttribute("avhrr_ch4", "standard_name", "isotropic_longwave_radiance_in_air");
			ncfile.addVariableAttribute("avhrr_ch4", "long_name", "AVHRR Channel 4");
			int[] valid_range_shape_ch4 = new int[1];
			valid_range_shape_ch4[0] = 2;
			Array arrayValidRange_ch4 = Array.factory(DataType.SHORT, valid_range_shape_ch4);
			arrayValidRange_ch4.setFloat(arrayValidRange_ch4.getIndex().set(0), -32768f);
			arrayValidRange_ch4.setFloat(arrayValidRange_ch4.getIndex().set(1), 32767f);			
			ncfile.addVariableAttribute("avhrr_ch4", "valid_range", arrayValidRange_ch4);
			ncfile.addVariableAttribute("avhrr_ch4", "_FillValue", new Short("-32768"));
			ncfile.addVariableAttribute("avhrr_ch4", "scale_factor", new Float(0.01));
			ncfile.addVariableAttribute("avhrr_ch4", "add_offset", new Float(0));
		
			//Channel 5
			ncfile.addVariable("avhrr_ch5", DataType.SHORT, dims);
			ncfile.addVariableAttribute("avhrr_ch5", "units", "W m-2 sr-1");
			ncfile.addVariableAttribute("avhrr_ch5", "standard_name", "isotropic_longwave_radiance_in_air");
			ncfile.addVariableAttribute("avhrr_ch5", "long_name", "AVHRR Channel 5");
			int[] valid_range_shape_ch5 = new int[1];
			valid_range_shape_ch5[0] = 2;
			Array arrayValidRange_ch5 = Array.factory(DataType.SHORT, valid_range_shape_ch5);
			arrayValidRange_ch5.setFloat(arrayValidRange_ch5.getIndex().set(0), -32768f);
			arrayValidRange_ch5.setFloat(arrayValidRange_ch5.getIndex().set(1), 32767f);			
			ncfile.addVariableAttribute("avhrr_ch5", "valid_range", arrayValidRange_ch5);
			ncfile.addVariableAttribute("avhrr_ch5", "_FillValue", new Short("-32768"));
			ncfile.addVariableAttribute("avhrr_ch5", "scale_factor", new Float(0.01));
			ncfile.addVariableAttribute("avhrr_ch5", "add_offset", new Float(0));
		
			//Latitude
			ncfile.addVariable("lat", DataType.FLOAT, new Dimension[] {latDim});
			ncfile.addVariableAttribute("lat", "units", "degrees_north");
			ncfile.addVariableAttribute("lat", "standard_name", "latitude");
			ncfile.addVariableAttribute("lat", "long_name", "Latitude");
			ncfile.addVariableAttribute("lat", "axis", "Y");
		
			//Longitude
			ncfile.addVariable("lon", DataType.FLOAT, new Dimension[] {lonDim});
			ncfile.addVariableAttribute("lon", "units", "degrees_east");
			ncfile.addVariableAttribute("lon", "standard_name", "longitude");
			ncfile.addVariableAttribute("lon", "long_name", "Longitude");
			ncfile.addVariableAttribute("lon", "axis", "X");
			
			//Land mask
			ncfile.addVariable("lsmask", DataType.BYTE, dims);
			// The land mask values are copied from the source unchanged, so this range and fill
			// describe the source values as they stand.
			ncfile.addVariableAttribute("lsmask", "standard_name", "land_binary_mask");
			ncfile.addVariableAttribute("lsmask", "long_name", "Land mask");
			int[] valid_range_lsmask = new int[1];
			valid_range_lsmask[0] = 2;
			Array arrayValidRange_lsmask = Array.factory(DataType.BYTE, valid_range_lsmask);
			arrayValidRange_lsmask.setByte(arrayValidRange_lsmask.getIndex().set(0), new Byte("0"));
			arrayValidRange_lsmask.setByte(arrayValidRange_lsmask.getIndex().set(1), new Byte("1"));			
			ncfile.addVariableAttribute("lsmask", "valid_range", arrayValidRange_lsmask);			
			ncfile.addVariableAttribute("lsmask", "_FillValue", new Byte("-1"));
			
			//SST
			ncfile.addVariable("mcsst", DataType.BYTE, dims);
			ncfile.addVariableAttribute("mcsst", "units", "degC");
			ncfile.addVariableAttribute("mcsst", "standard_name", "sea_surface_temperature");
			ncfile.addVariableAttribute("mcsst", "long_name", "MC SST");
			int[] valid_range_mcsst = new int[1];
			valid_range_mcsst[0] = 2;
			Array arrayValidRange_mcsst = Array.factory(DataType.BYTE, valid_range_mcsst);
			arrayValidRange_mcsst.setByte(arrayValidRange_mcsst.getIndex().set(0), new Byte("-128"));
			arrayValidRange_mcsst.setByte(arrayValidRange_mcsst.getIndex().set(1), new Byte("127"));			
			ncfile.addVariableAttribute("mcsst", "valid_range", arrayValidRange_mcsst);	
			// The same constant is written into missing and out-of-range SST cells, so readers see
			// all of them as fill.
			ncfile.addVariableAttribute("mcsst", "_FillValue", MCSSTByteFillValue);
			// These two attributes must stay in step with scale_mcsst and offset_mcsst below. A
			// stored byte b reads back as b × 0.1 + 10 degC, for example 100 → 20.0.
			ncfile.addVariableAttribute("mcsst", "scale_factor", new Float(0.1));
			ncfile.addVariableAttribute("mcsst", "add_offset", new Float(10));
			
			//Time
			ncfile.addVariable("time", DataType.DOUBLE, new Dimension[] {timeDim});			
			// This units string must match the DateUnit used to compute dtime, or readers will
			// misplace the time value.
			ncfile.addVariableAttribute("time", "units", "minutes since 1970-01-01 00:00:00");
			ncfile.addVariableAttribute("time", "long_name", "time");
			ncfile.addVariableAttribute("time", "time_origin", "01-JAN-1970 00:00:00");
			ncfile.addVariableAttribute("time", "axis", "T");
		
			//Add Global Attributes
			ncfile.addGlobalAttribute("Conventions","CF-1.0");
			ncfile.addGlobalAttribute("history", "Imported from Terascan software. Parsed from " + ncFileName + ".");
			ncfile.addGlobalAttribute("title", "AVHRR & SST NOAA satellites data");
			ncfile.addGlobalAttribute("institution", "Example Marine Research Institute, Example City");
			ncfile.addGlobalAttribute("source", "HRPT Data Tools Station");
			ncfile.addGlobalAttribute("references", "http://hrpt.example, info@hrpt.example");
			// The conversion stamp uses the JVM's default time zone, unlike the time variable,
			// which is computed in GMT.
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
			String now = sdf.format(new Date());
			ncfile.addGlobalAttribute("comment","Converted on " + now + " to CF convention.");
								
			// From here to the time value, each source global attribute is copied under the same
			// or a flattened name. Single numbers use getNumericValue, arrays use getValues, and
			// text uses getStringValue. If a lookup returns null, the next call throws and the
			// conversion ends in the generic catch with "".
			Attribute a_projection = srcncfile.findGlobalAttribute("projection");		
			ncfile.addGlobalAttribute("projection", a_projection.getNumericValue());
			
			Attribute a_et_affine = srcncfile.findGlobalAttribute("et_affine");		
			ncfile.addGlobalAttribute("et_affine", a_et_affine.getValues());			
							
			Attribute a_projection_name = srcncfile.findGlobalAttribute("projection_name");		
			ncfile.addGlobalAttribute("projection_name", a_projection_name.getStringValue());			
			
			Attribute a_satellite = srcncfile.findGlobalAttribute("satellite");		
			ncfile.addGlobalAttribute("satellite", a_satellite.getStringValue());
			
			Attribute a_sensor = srcncfile.findGlobalAttribute("sensor");		
			ncfile.addGlobalAttribute("sensor", a_sensor.getNumericValue());
			
			Attribute a_sensor_name = srcncfile.findGlobalAttribute("sensor_name");		
			ncfile.addGlobalAttribute("sensor_name", a_sensor_name.getStringValue());
			
			Attribute a_pass_date = srcncfile.findGlobalAttribute("pass_date");		
			ncfile.addGlobalAttribute("pass_date", a_pass_date.getNumericValue());
			
			Attribute a_pass_date_units = srcncfile.findGlobalAttribute("pass_date\\units");		
			ncfile.addGlobalAttribute("pass_date_units", a_pass_date_units.getStringValue());
			
			Attribute a_start_time = srcncfile.findGlobalAttribute("start_time");		
			ncfile.addGlobalAttribute("start_time", a_start_time.getNumericValue());
			
			Attribute a_start_time_units = srcncfile.findGlobalAttribute("start_time\\units");		
			ncfile.addGlobalAttribute("start_time_units", a_start_time_units.getStringValue());			
			
			Attribute a_time_adjust = srcncfile.findGlobalAttribute("time_adjust");		
			ncfile.addGlobalAttribute("time_adjust", a_time_adjust.getNumericValue());
			
			Attribute a_time_adjust_units = srcncfile.findGlobalAttribute("time_adjust\\units");		
			ncfile.addGlobalAttribute("time_adjust_units", a_time_adjust_units.getStringValue());
			
			Attribute a_attitude = srcncfile.findGlobalAttribute("attitude");		
			ncfile.addGlobalAttribute("attitude", a_attitude.getValues());			
			
			Attribute a_attitude_units = srcncfile.findGlobalAttribute("attitude\\units");		
			ncfile.addGlobalAttribute("attitude_units", a_attitude_units.getStringValue());			
			
			Attribute a_sensor_tilt = srcncfile.findGlobalAttribute("sensor_tilt");		
			ncfile.addGlobalAttribute("sensor_tilt", a_sensor_tilt.getNumericValue());
			
			Attribute a_sensor_tilt_units = srcncfile.findGlobalAttribute("sensor_tilt\\units");		
			ncfile.addGlobalAttribute("sensor_tilt_units", a_sensor_tilt_units.getStringValue());
			
			Attribute a_scan_samples = srcncfile.findGlobalAttribute("scan_samples");		
			ncfile.addGlobalAttribute("scan_samples", a_scan_samples.getNumericValue());
			
			Attribute a_scan_rates = srcncfile.findGlobalAttribute("scan_rates");		
			ncfile.addGlobalAttribute("scan_rates", a_scan_rates.getValues());
			
			Attribute a_miss_algn_mat = srcncfile.findGlobalAttribute("miss_algn_mat");		
			ncfile.addGlobalAttribute("miss_algn_mat", a_miss_algn_mat.getValues());
			
			Attribute a_use_orbele = srcncfile.findGlobalAttribute("use_orbele");		
			ncfile.addGlobalAttribute("use_orbele", a_use_orbele.getNumericValue());
			
			Attribute a_use_orbele_units = srcncfile.findGlobalAttribute("use_orbele\\units");		
			ncfile.addGlobalAttribute("use_orbele_units", a_use_orbele_units.getStringValue());
			
			Attribute a_orb_elements = srcncfile.findGlobalAttribute("orb_elements");		
			ncfile.addGlobalAttribute("orb_elements", a_orb_elements.getValues());
			
			Attribute a_orb_elem_date = srcncfile.findGlobalAttribute("orb_elem_date");		
			ncfile.addGlobalAttribute("orb_elem_date", a_orb_elem_date.getNumericValue());
			
			Attribute a_orb_elem_date_units = srcncfile.findGlobalAttribute("orb_elem_date\\units");		
			ncfile.addGlobalAttribute("orb_elem_date_units", a_orb_elem_date_units.getStringValue());
			
			Attribute a_orb_elem_time = srcncfile.findGlobalAttribute("orb_elem_time");		
			ncfile.addGlobalAttribute("orb_elem_time", a_orb_elem_time.getNumericValue());
			
			Attribute a_orb_elem_time_units = srcncfile.findGlobalAttribute("orb_elem_time\\units");		
			ncfile.addGlobalAttribute("orb_elem_time_units", a_orb_elem_time_units.getStringValue());
			
			Attribute a_sensorient = srcncfile.findGlobalAttribute("sensorient");		
			ncfile.addGlobalAttribute("sensorient", a_sensorient.getValues());
			
			Attribute a_sensorient_units = srcncfile.findGlobalAttribute("sensorient\\units");		
			ncfile.addGlobalAttribute("sensorient_units", a_sensorient_units.getStringValue());
			
			Attribute a_interp_points = srcncfile.findGlobalAttribute("interp_points");		
			ncfile.addGlobalAttribute("interp_points", a_interp_points.getNumericValue());
			
			Attribute a_scan_time = srcncfile.findGlobalAttribute("scan_time");		
			ncfile.addGlobalAttribute("scan_time", a_scan_time.getValues());
			
			Attribute a_scan_time_units = srcncfile.findGlobalAttribute("scan_time\\units");		
			ncfile.addGlobalAttribute("scan_time_units", a_scan_time_units.getStringValue());
			
			Attribute a_sensor_tilt_arr = srcncfile.findGlobalAttribute("sensor_tilt_arr");		
			ncfile.addGlobalAttribute("sensor_tilt_arr", a_sensor_tilt_arr.getValues());
			
			Attribute a_sensor_tilt_arr_units = srcncfile.findGlobalAttribute("sensor_tilt_arr\\units");		
			ncfile.addGlobalAttribute("sensor_tilt_arr_units", a_sensor_tilt_arr_units.getStringValue());
			
			Attribute a_sensor_twist = srcncfile.findGlobalAttribute("sensor_twist");		
			ncfile.addGlobalAttribute("sensor_twist", a_sensor_twist.getValues());
			
			Attribute a_sensor_twist_units = srcncfile.findGlobalAttribute("sensor_twist\\units");		
			ncfile.addGlobalAttribute("sensor_twist_units", a_sensor_twist_units.getStringValue());
			
			Attribute a_satellite_roll = srcncfile.findGlobalAttribute("satellite_roll");		
			ncfile.addGlobalAttribute("satellite_roll", a_satellite_roll.getValues());
			
			Attribute a_satellite_roll_units = srcncfile.findGlobalAttribute("satellite_roll\\units");		
			ncfile.addGlobalAttribute("satellite_roll_units", a_satellite_roll_units.getStringValue());
			
			Attribute a_satellite_pitch = srcncfile.findGlobalAttribute("satellite_pitch");		
			ncfile.addGlobalAttribute("satellite_pitch", a_satellite_pitch.getValues());
			
			Attribute a_satellite_pitch_units = srcncfile.findGlobalAttribute("satellite_pitch\\units");		
			ncfile.addGlobalAttribute("satellite_pitch_units", a_satellite_pitch_units.getStringValue());
			
			Attribute a_satellite_yaw = srcncfile.findGlobalAttribute("satellite_yaw");		
			ncfile.addGlobalAttribute("satellite_yaw", a_satellite_yaw.getValues());
			
			Attribute a_satellite_yaw_units = srcncfile.findGlobalAttribute("satellite_yaw\\units");		
			ncfile.addGlobalAttribute("satellite_yaw_units", a_satellite_yaw_units.getStringValue());
			
			Attribute a_nutation_mat = srcncfile.findGlobalAttribute("nutation_mat");		
			ncfile.addGlobalAttribute("nutation_mat", a_nutation_mat.getValues());
			
			Attribute a_center_lat = srcncfile.findGlobalAttribute("center_lat");		
			ncfile.addGlobalAttribute("center_lat", a_center_lat.getNumericValue());
			
			Attribute a_center_lat_units = srcncfile.findGlobalAttribute("center_lat\\units");		
			ncfile.addGlobalAttribute("center_lat_units", a_center_lat_units.getStringValue());
			
			Attribute a_center_lon = srcncfile.findGlobalAttribute("center_lon");		
			ncfile.addGlobalAttribute("center_lon", a_center_lon.getNumericValue());
			
			Attribute a_center_lon_units = srcncfile.findGlobalAttribute("center_lon\\units");		
			ncfile.addGlobalAttribute("center_lon_units", a_center_lon_units.getStringValue());
			
			Attribute a_map_angle = srcncfile.findGlobalAttribute("map_angle");		
			ncfile.addGlobalAttribute("map_angle", a_map_angle.getNumericValue());
			
			Attribute a_map_angle_units = srcncfile.findGlobalAttribute("map_angle\\units");		
			ncfile.addGlobalAttribute("map_angle_units", a_map_angle_units.getStringValue());
			
			Attribute a_proj_param = srcncfile.findGlobalAttribute("proj_param");		
			ncfile.addGlobalAttribute("proj_param", a_proj_param.getNumericValue());
			
			Attribute a_proj_param_units = srcncfile.findGlobalAttribute("proj_param\\units");		
			ncfile.addGlobalAttribute("proj_param_units", a_proj_param_units.getStringValue());
			
			Attribute a_equator_radius = srcncfile.findGlobalAttribute("equator_radius");		
			ncfile.addGlobalAttribute("equator_radius", a_equator_radius.getNumericValue());
			
			Attribute a_equator_radius_units = srcncfile.findGlobalAttribute("equator_radius\\units");		
			ncfile.addGlobalAttribute("equator_radius_units", a_equator_radius_units.getStringValue());
			
			Attribute a_flattening = srcncfile.findGlobalAttribute("flattening");		
			ncfile.addGlobalAttribute("flattening", a_flattening.getNumericValue());
						
			// The line and sample names below carry the backslash in the middle of the name and
			// are flattened to line_coord and similar names in the output.
			Attribute a_line_coord = srcncfile.findGlobalAttribute("line\\coord");		
			ncfile.addGlobalAttribute("line_coord", a_line_coord.getStringValue());
			
			Attribute a_line_scale = srcncfile.findGlobalAttribute("line\\scale");		
			ncfile.addGlobalAttribute("line_scale", a_line_scale.getNumericValue());
			
			Attribute a_line_offset = srcncfile.findGlobalAttribute("line\\offset");		
			ncfile.addGlobalAttribute("line_offset", a_line_offset.getNumericValue());
			
			Attribute a_sample_coord = srcncfile.findGlobalAttribute("sample\\coord");		
			ncfile.addGlobalAttribute("sample_coord", a_sample_coord.getStringValue());
			
			Attribute a_sample_scale = srcncfile.findGlobalAttribute("sample\\scale");		
			ncfile.addGlobalAttribute("sample_scale", a_sample_scale.getNumericValue());
			
			Attribute a_sample_offset = srcncfile.findGlobalAttribute("sample\\offset");		
			ncfile.addGlobalAttribute("sample_offset", a_sample_offset.getNumericValue());
			
			//Creating the time value from the date and time encoded in the file name (yyyyMMdd.HHmm...)
			GregorianCalendar date = new GregorianCalendar(Integer.parseInt(ncFileName.substring(0,4)), Integer.parseInt(ncFileName.substring(4, 6))-1,Integer.parseInt(ncFileName.substring(6, 8)), Integer.parseInt(ncFileName.substring(9, 11)), Integer.parseInt(ncFileName.substring(11, 13))); 
			// makeValue turns the instant into minutes since the epoch, so an instant one day
			// after the epoch gives 1440.
			DateUnit du = new DateUnit("minutes since 1970-01-01 00:00:00");
			// The calendar fields come from the name: characters 0–3 are the year, 4–5 the month,
			// 6–7 the day, 9–10 the hour and 11–12 the minute, and character 8 is skipped. The
			// month is reduced by 1 because GregorianCalendar months start at 0, so "03" becomes
			// 2. The zone is set before getTime() first computes the instant, so the fields are
			// read as GMT. A name without digits at these positions throws NumberFormatException,
			// which ends in the generic catch.
			date.setTimeZone(GMT);		
			double dtime = du.makeValue(date.getTime());
						
			//Assign the data to each one of the arrays
			int newshape[] = {1, iline, isample};
			
			// The factor for each AVHRR channel, matching scale_factor 0.01 in its attributes.
			int scale_avhrr = 100;
			
			//Channel 1
			Variable avhrr_ch1_v = srcncfile.findVariable("avhrr_ch1");
			Array avhrr_ch1_array = avhrr_ch1_v.read();			
			Index ima_ch1 = avhrr_ch1_array.getIndex();
			int[] shape_ch1 = avhrr_ch1_array.getShape();
			
			// Each channel loop walks the source grid as two-dimensional [line][sample] and
			// overwrites each cell in place before the reshape.
			for(int i=0;i<shape_ch1[0];i++){
				for(int j=0;j<shape_ch1[1];j++){
					float floatAVHRRValue = avhrr_ch1_array.getFloat(ima_ch1.set(i, j));
					
	                // Only cells exactly equal to srcFillValue become the short fill. Every other
	                // value is scaled, whatever its size.
	                if (floatAVHRRValue == srcFillValue){
	                	avhrr_ch1_array.setShort(ima_ch1.set(i, j), new Short("-32768"));
	                }
	                else{
	                	// A value of 12.345 gives 1234.5, and the cast truncates it to 1234, which
	                	// reads back as 12.34.
	                	avhrr_ch1_array.setShort(ima_ch1.set(i, j), (short) (floatAVHRRValue * scale_avhrr));
	                }		                
				}
			}
			
			// reshape adds the leading time axis of length 1. It needs the grid to hold exactly
			// iline × isample values.
			Array new_avhrr_ch1_array = avhrr_ch1_array.reshape(newshape);
				
			//Channel 2
			Variable avhrr_ch2_v = srcncfile.findVariable("avhrr_ch2");
			Array avhrr_ch2_array = avhrr_ch2_v.read();			
			Index ima_ch2 = avhrr_ch2_array.getIndex();
			int[] shape_ch2 = avhrr_ch2_array.getShape();
			
			for(int i=0;i<shape_ch2[0];i++){
				for(int j=0;j<shape_ch2[1];j++){
					float floatAVHRRValue = avhrr_ch2_array.getFloat(ima_ch2.set(i, j));
					
	                if (floatAVHRRValue == srcFillValue){
	                	avhrr_ch2_array.setShort(ima_ch2.set(i, j), new Short("-32768"));
	                }
	                else{
	                	avhrr_ch2_array.setShort(ima_ch2.set(i, j), (short) (floatAVHRRValue * scale_avhrr));
	                }		                
				}
			}
			
			Array new_avhrr_ch2_array = avhrr_ch2_array.reshape(newshape);
			
			//Channel 3 (named avhrr_ch3a in some source files)
			Variable avhrr_ch3_v = srcncfile.findVariable("avhrr_ch3");
			// If neither avhrr_ch3 nor avhrr_ch3a exists, avhrr_ch3_v stays null. read() then
			// throws, and the generic catch returns "".
			if (avhrr_ch3_v == null) {				
				avhrr_ch3_v = srcncfile.findVariable("avhrr_ch3a");
			}
			// Whichever source name was found, the data is always written to the output variable
			// avhrr_ch3.
			Array avhrr_ch3_array = avhrr_ch3_v.read();			
			Index ima_ch3 = avhrr_ch3_array.getIndex();
			int[] shape_ch3 = avhrr_ch3_array.getShape();
			
			for(int i=0;i<shape_ch3[0];i++){
				for(int j=0;j<shape_ch3[1];j++){
					float floatAVHRRValue = avhrr_ch3_array.getFloat(ima_ch3.set(i, j));
					
	                if (floatAVHRRValue == srcFillValue){
	                	avhrr_ch3_array.setShort(ima_ch3.set(i, j), new Short("-32768"));
	                }
	                else{
	                	avhrr_ch3_array.setShort(ima_ch3.set(i, j), (short) (floatAVHRRValue * scale_avhrr));
	                }		                
				}
			}
			
			Array new_avhrr_ch3_array = avhrr_ch3_array.reshape(newshape);
			
			//Channel 4
			Variable avhrr_ch4_v = srcncfile.findVariable("avhrr_ch4");
			Array avhrr_ch4_array = avhrr_ch4_v.read();			
			Index ima_ch4 = avhrr_ch4_array.getIndex();
			int[] shape_ch4 = avhrr_ch4_array.getShape();
			
			for(int i=0;i<shape_ch4[0];i++){
				for(int j=0;j<shape_ch4[1];j++){
					float floatAVHRRValue = avhrr_ch4_array.getFloat(ima_ch4.set(i, j));
					
	                if (floatAVHRRValue == srcFillValue){
	                	avhrr_ch4_array.setShort(ima_ch4.set(i, j), new Short("-32768"));
	                }
	                else{
	                	avhrr_ch4_array.setShort(ima_ch4.set(i, j), (short) (floatAVHRRValue * scale_avhrr));
	                }		                
				}
			}
			
			Array new_avhrr_ch4_array = avhrr_ch4_array.reshape(newshape);
			
			//Channel 5
			Variable avhrr_ch5_v = srcncfile.findVariable("avhrr_ch5");
			Array avhrr_ch5_array = avhrr_ch5_v.read();			
			Index ima_ch5 = avhrr_ch5_array.getIndex();
			int[] shape_ch5 = avhrr_ch5_array.getShape();
			
			for(int i=0;i<shape_ch5[0];i++){
				for(int j=0;j<shape_ch5[1];j++){
					float floatAVHRRValue = avhrr_ch5_array.getFloat(ima_ch5.set(i, j));
					
	                if (floatAVHRRValue == srcFillValue){
	                	avhrr_ch5_array.setShort(ima_ch5.set(i, j), new Short("-32768"));
	                }
	                else{
	                	avhrr_ch5_array.setShort(ima_ch5.set(i, j), (short) (floatAVHRRValue * scale_avhrr));
	                }		                
				}
			}
			
			Array new_avhrr_ch5_array = avhrr_ch5_array.reshape(newshape);
			
			//Latitude
			Variable line_v = srcncfile.findVariable("latitude");
			// Latitude and longitude are read as they are. Their lengths must equal iline and
			// isample for the writes to the lat and lon variables to succeed.
			Array lat_array = line_v.read();
			
			//Longitude
			Variable sample_v = srcncfile.findVariable("longitude");
			Array lon_array = sample_v.read();
			
			//Land mask
			Variable lsmask_v = srcncfile.findVariable("lsmask");
			Array lsmask_array = lsmask_v.read();
			
			// The land mask only gains the time axis; its values are not converted.
			Array new_lsmask_array = lsmask_array.reshape(newshape);
				
			//SST
			Variable mcsst_v = srcncfile.findVariable("mcsst");
			Array mcsst_array = mcsst_v.read();
			
			// The inverse of the mcsst scale_factor and add_offset attributes: byte = (degC − 10)
			// / 0.1.
			float scale_mcsst = 0.1f;
			float offset_mcsst = 10f;
			
			Index ima_mcsst = mcsst_array.getIndex();
			int[] shape_mcsst = mcsst_array.getShape();
			
			for(int i=0;i<shape_mcsst[0];i++){
				for(int j=0;j<shape_mcsst[1];j++){
					float floatMCSSTValue = mcsst_array.getFloat(ima_mcsst.set(i, j));
					
	                // Missing SST cells go straight to the byte fill and skip the conversion.
	                if (floatMCSSTValue == srcFillValue){
	                	mcsst_array.setByte(ima_mcsst.set(i, j), MCSSTByteFillValue);              	
	                }
	                else{
	                	// For 12.5 degC this is (12.5 − 10) / 0.1 = 25. The bound below keeps only
	                	// results strictly between −128 and 128, which is about −2.8 to 22.8 degC.
	                	// A value exactly at either end is stored as fill.
	                	float floatMCSSTConvertedValue = (floatMCSSTValue - offset_mcsst) / scale_mcsst;
	                	
	                	// A float-to-byte cast truncates toward zero to an int and keeps the low 8
	                	// bits, so a value out of that range (25.3 degC gives 153) would wrap. It is
	                	// stored as the fill value instead.
	                	mcsst_array.setByte(ima_mcsst.set(i, j), Math.abs(floatMCSSTConvertedValue) < 128 ? (byte) floatMCSSTConvertedValue : MCSSTByteFillValue);
	                }		                
				}
			}
			
			Array new_mcsst_array = mcsst_array.reshape(newshape);			
			
			//Time
			int timeshape[] = {1};
			// A one-element array holding dtime, the single value along the time dimension.
			Array time_array = Array.factory(DataType.DOUBLE, timeshape);
			time_array.setDouble(time_array.getIndex(), dtime);
	
			// Ends define mode. All dimensions, variables and attributes must be added before this
			// call, and no write may come before it.
			ncfile.create();
			
			/*
			* write the data out
			*/
			try {
				// Each write can throw InvalidRangeException. The first failure skips the
				// remaining writes and fails the conversion, but close() below still runs.
				ncfile.write("avhrr_ch1", new_avhrr_ch1_array);
				ncfile.write("avhrr_ch2", new_avhrr_ch2_array);
				ncfile.write("avhrr_ch3", new_avhrr_ch3_array);
				ncfile.write("avhrr_ch4", new_avhrr_ch4_array);
				ncfile.write("avhrr_ch5", new_avhrr_ch5_array);
				ncfile.write("lat", lat_array);
				ncfile.write("lon", lon_array);
				ncfile.write("lsmask", new_lsmask_array);					
				ncfile.write("mcsst", new_mcsst_array);
				ncfile.write("time", time_array);
			}
			catch(InvalidRangeException ire) {	
				
				LogManager.saveToLogFile(logFile,"","newLine");
				LogManager.saveToLogFile(logFile,"","date");
				LogManager.saveToLogFile(logFile,"ERStoCF class: InvalidRangeException", "msg");
				LogManager.saveToLogFile(logFile,"","newLine");			
				
				ire.printStackTrace();
				// Blanking the path tells the caller the output is incomplete; the file left on
				// disk is not removed here.
				newncpath = "";
			}			
			
			// Closes the output after the writes or the caught write failure. The finally block
			// calls close() again on every path.
			ncfile.close();
			
		}
		catch (IOException ioe) {
			
			LogManager.saveToLogFile(logFile,"","newLine");
			LogManager.saveToLogFile(logFile,"","date");
			LogManager.saveToLogFile(logFile,"ERStoCF class: IOException", "msg");
			LogManager.saveToLogFile(logFile,"","newLine");
			
			ioe.printStackTrace();
			// Reached when opening, reading or creating a file fails. The caller gets "".
			newncpath = "";
		}
		catch (Exception e) {
			
			LogManager.saveToLogFile(logFile,"","newLine");
			LogManager.saveToLogFile(logFile,"","date");
			LogManager.saveToLogFile(logFile,"ERStoCF class: Exception", "msg");
			LogManager.saveToLogFile(logFile,"","newLine");
			
			e.printStackTrace();
			// Catches every other failure, including the thrown folder error, a missing attribute
			// or variable, bad name digits and a reshape mismatch. The caller gets "".
			newncpath = "";
		}
		finally {
			// Both files are closed on every path. close() does nothing on a file that is already
			// closed or was never created.
			try {
				if (ncfile != null) { ncfile.close(); }
				if (srcncfile != null) { srcncfile.close(); }
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// This is "" whenever the conversion failed.
		return newncpath;		
	}
	/**
	 * computeDestDir() computes in which directory the converted file will be stored, creating it if needed.
	 * @param ncFilePath
	 * @param ncFileName
	 * @return the directory path, or "-1" if it could not be created.
	 */
	private static String computeDestDir(String ncFilePath, String ncFileName){
		// The month and day strings come from ExtractERSTime, read from the same file name.
		String month = ExtractERSTime.getMonthString(ncFileName);
		String day = ExtractERSTime.getDayString(ncFileName);
		// The sentinel that convertToCF checks for with equals("-1").
		String error = "-1";
				
		// Maps a two-digit month to its folder name, so "03" becomes "03-Mar". Any other string is
		// left as it is and used as the folder name unchanged.
		if(month.equals("01")){ month = "01-Jan"; }
		else if(month.equals("02")){ month = "02-Feb"; }
		else if(month.equals("03")){ month = "03-Mar"; }
		else if(month.equals("04")){ month = "04-Apr"; }
		else if(month.equals("05")){ month = "05-May"; }
		else if(month.equals("06")){ month = "06-Jun"; }
		else if(month.equals("07")){ month = "07-Jul"; }
		else if(month.equals("08")){ month = "08-Aug"; }
		else if(month.equals("09")){ month = "09-Sep"; }
		else if(month.equals("10")){ month = "10-Oct"; }
		else if(month.equals("11")){ month = "11-Nov"; }
		else if(month.equals("12")){ month = "12-Dec"; }
		
		// For month "03" and day "07", the folders are ncFilePath + "03-Mar" and ncFilePath +
		// "03-Mar/07".
		File secondLevelDir = new File(ncFilePath + month);
		File thirdLevelDir = new File(ncFilePath + month + "/" + day);
		
		// mkdir creates one level only, so the month folder must be made before the day folder,
		// and ncFilePath itself must already exist.
		if(!secondLevelDir.exists()) { secondLevelDir.mkdir(); }
		if(!thirdLevelDir.exists()) { thirdLevelDir.mkdir(); }
		
		// Success is judged by whether the day folder exists, not by mkdir's result, so a folder
		// that already existed also counts.
		if(thirdLevelDir.exists()){
			return thirdLevelDir.toString();
		}
		else{
			return error;
		}
	}
}
