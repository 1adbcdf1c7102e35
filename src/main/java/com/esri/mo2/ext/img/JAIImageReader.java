/*
 * Reads a raster image file through Java Advanced Imaging and derives its georeferencing: an
 * affine pixel-to-map transform and a Well-Known Text projection string. getAffineTransform works
 * on its own, from a world file beside the image or from GeoTIFF model tags. readHeader decodes
 * the image and records its size. For TIFF files it also turns the GeoTIFF key directory into WKT,
 * looking up EPSG codes in class-path CSV tables through a chain of private builders: projected
 * system, geographic system, datum, spheroid, prime meridian and unit. The decoded image, its size
 * and the GeoTIFF projection are cached in fields that stay empty until readHeader succeeds. So
 * getWidth, getHeight or readHeader must run before readImageBody returns an image, or before
 * getProjection can fall back to the header projection.
 */
package com.esri.mo2.ext.img;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFField;

import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.StringTokenizer;

import javax.media.jai.JAI;
import javax.media.jai.NullOpImage;

/** JAIImageReader uses Sun's Java Advanced Imaging to read the most popular file 
 * formats, such as TIFF, BMP, DIB, JPEG, PNG, and GIF. It decodes a RenderedImage 
 * from the file and reads GeoTIFF projection information when present. */
public class JAIImageReader implements com.esri.mo2.map.img.ImageReader
{
	private static final boolean debug = false;

	/**
	 * Parallel arrays: the world-file extension at index i of worldFileExtensions is tried for the
	 * image extension at the same index. An image extension listed more than once gives
	 * alternatives that are tried in index order.
	 */
	private String[] imageExtensions;
	private String[] worldFileExtensions;
	/**
	 * Every public method except the trivial ones reads this path, so setFilename has to be called
	 * on a new instance before anything else.
	 */
	private String filename;
	/**
	 * width, height, image and headerRead are set together, and only when decoding succeeds, so
	 * after a failure width and height stay 0 and image stays null.
	 */
	private int width = 0;
	private int height = 0;
	private RenderedImage image = null;
	private boolean headerRead = false;
	/**
	 * WKT built from the GeoTIFF keys by readHeader. It is null when the file is not a TIFF, has
	 * no geo key directory, the key parse threw, or readHeader has not run.
	 */
	private String projection = null;
	/**
	 * Class-path CSV tables read by lookupCsvRow. Each has a header line, then rows whose first
	 * column is an integer code, and the private builders read the remaining columns by position.
	 */
	private String pcsCsvPath = "/com/esri/mo2/res/ext/img/pcs.csv";
	private String projopCsvPath = "/com/esri/mo2/res/ext/img/projop_wparm.csv";
	private String gcsCsvPath = "/com/esri/mo2/res/ext/img/gcs.csv";
	private String datumCsvPath = "/com/esri/mo2/res/ext/img/datum.csv";
	private String ellipsoidCsvPath = "/com/esri/mo2/res/ext/img/ellipsoid.csv";
	private String primeMeridianCsvPath = "/com/esri/mo2/res/ext/img/prime_meridian.csv";
	private String unitCsvPath = "/com/esri/mo2/res/ext/img/unit_of_measure.csv";
	private String coordMethodCsvPath = "/com/esri/mo2/res/ext/img/coord_method.csv";

	/** Default constructor */
	public JAIImageReader()
	{
		// Both arrays hold the twelve pairs below, so adding a pair means growing both sizes
		// together.
		imageExtensions = new String[12];
		worldFileExtensions = new String[12];
		// tif is listed twice so that both a tfw and a tifw file are tried, in that order; jpg,
		// png and gif repeat in the same way.
		imageExtensions[0] = "tif"; worldFileExtensions[0] = "tfw";
		imageExtensions[1] = "tif"; worldFileExtensions[1] = "tifw";
		imageExtensions[2] = "tiff"; worldFileExtensions[2] = "tiffw";
		imageExtensions[3] = "bmp"; worldFileExtensions[3] = "bpw";
		imageExtensions[4] = "dib"; worldFileExtensions[4] = "dbw";
		imageExtensions[5] = "jpg"; worldFileExtensions[5] = "jgw";
		imageExtensions[6] = "jpg"; worldFileExtensions[6] = "jpgw";
		imageExtensions[7] = "jpeg"; worldFileExtensions[7] = "jpegw";
		imageExtensions[8] = "png"; worldFileExtensions[8] = "pgw";
		imageExtensions[9] = "png"; worldFileExtensions[9] = "pngw";
		imageExtensions[10] = "gif"; worldFileExtensions[10] = "gfw";
		imageExtensions[11] = "gif"; worldFileExtensions[11] = "gifw";
	}

	/** Creates a new instance of JAIImageReader. */
	public com.esri.mo2.map.img.ImageReader createInstance()
	{
		// The new reader has no filename and no cached header, so it must be configured
		// separately.
		return new JAIImageReader();
	}

	/** Returns a String array of the file extensions supported by this reader: 
	 * tif, tiff, bmp, dib, jpg, jpeg, png and gif, in that order. */ 
	public String[] getListOfExtension()
	{
		// Each extension appears once here, although the constructor's table repeats some of them.
		return new String[] {"tif", "tiff", "bmp", "dib", "jpg", "jpeg", "png", "gif"};
	}

	/** Returns a String description of this JAIImageReader.*/
	public String getDescription()
	{
		return "Support TIFF, BMP, DIB, JPEG, PNG, GIF (the most populal image formats).";
	}

	/** Sets the filename of this JAIImageReader/GeoTiff.*/
	public void setFilename(String file)
	{
		filename = file;
	}

	/** Returns a String filename of this JAIImageReader/GeoTiff.*/
	public String getFilename()
	{
		return filename;
	}

	/** Returns an AffineTransform for this JAIImageReader/GeoTiff.*/
	public AffineTransform getAffineTransform()
	{
		// Without a dot there is no extension to match, so the identity transform is returned.
		int pos = filename.lastIndexOf('.');
		if (pos < 0) return (new AffineTransform());

		String imagefile = filename.substring(0, pos);
		String extension = filename.substring(pos+1);

		// Every entry whose image extension matches is tried in turn. An unreadable world file, or
		// a TIFF without both model tags, lets the loop go on to the next matching entry.
		for (pos = 0; pos < imageExtensions.length; pos++)
		{
			if (imageExtensions[pos].compareToIgnoreCase(extension) == 0)
			{
				String worldFileName = imagefile + "." + worldFileExtensions[pos];
				if ((new File(worldFileName)).exists())
				{
					try
					{
						File wFile = new File(worldFileName);
						FileReader in = new FileReader(wFile);
						StreamTokenizer st = new StreamTokenizer(in);
						// Numbers are read in world-file order A, D, B, E, C, F, which is the m00,
						// m10, m01, m11, m02, m12 order taken by the AffineTransform array
						// constructor.
						st.parseNumbers();
						double[] par = new double[6];
						boolean bNotEnd = true;
						int i = 0;
						// Reading stops at the first token that is not a number. With fewer than
						// six numbers, bNotEnd ends false and the identity transform is returned.
						while (bNotEnd && i < 6)
						{
							bNotEnd = (st.nextToken() == StreamTokenizer.TT_NUMBER);
							if (bNotEnd) par[i] = st.nval;
							i++;
						}
						// world files refer to pixel centres, shift to the pixel corner
						par[4] -= 0.5*par[0];
						// Example: with pixel sizes 2 and -2 and a first pixel centre at (1000,
						// 5000), the corner becomes (999, 5001).
						par[5] -= 0.5*par[3];
						in.close();
						if (!bNotEnd) return new AffineTransform();
						return new AffineTransform(par);
					}
					catch (IOException ioe) 
					{
						continue;
					}
				}

				// This is reached only when no world file exists for this entry; a TIFF then falls
				// back to its own model tags.
				if (extension.compareToIgnoreCase("tif") == 0 || 
					extension.compareToIgnoreCase("tiff") == 0)
				{ 
					try
					{
						File file = new File(filename);
						FileSeekableStream fss = new FileSeekableStream(file);
						// Only the first image file directory is examined.
						TIFFDirectory dir = new TIFFDirectory(fss, 0);
						fss.close();
						// ModelTiepointTag
						TIFFField tiepointField = dir.getField(33922);
						double[] modelTiepoint = null;
						double[] modelPixelScale = null;
						if (tiepointField != null) modelTiepoint = tiepointField.getAsDoubles();
						// ModelPixelScaleTag
						TIFFField scaleField = dir.getField(33550);
						if (scaleField != null) modelPixelScale = scaleField.getAsDoubles();
						// Both tags are required. The result has no rotation, an x scale taken
						// from the pixel scale, and a negated y scale, because pixel rows run
						// downward while map y runs upward.
						if (modelTiepoint != null && modelPixelScale != null)
						{
							double modelTransform[] = new double[6];
							modelTransform[0] = modelPixelScale[0];
							modelTransform[1] = 0.0;
							modelTransform[2] = 0.0;
							modelTransform[3] = -modelPixelScale[1];
							// Entries 3 and 4 of the tiepoint are its model X and Y, so pixel (0,
							// 0) maps to them. The raster position in entries 0 and 1 is not read.
							modelTransform[4] = modelTiepoint[3];
							modelTransform[5] = modelTiepoint[4];
							return new AffineTransform(modelTransform);
						}
					}
					catch (IOException ioe)
					{
					}
				}
			}
		}
		return new AffineTransform();
	}

	/** Returns the Well-Known Text projection from the .prj file next to the image, 
	 * or else the projection read from the GeoTIFF header. */
	public String getProjection()
	{
		String projfile = "";

		// The .prj path is the image path with its extension replaced; without a dot, .prj is
		// appended to the whole name.
		int pos = filename.lastIndexOf('.');
		if (pos >= 0)
		{
			projfile = filename.substring(0, pos);
		}
		else
			projfile = filename;

		// A .prj file takes precedence over any GeoTIFF projection, and only its first line is
		// returned.
		if ((new File(projfile + ".prj")).exists())
		{
			try
			{
				BufferedReader in = new BufferedReader(new FileReader(projfile + ".prj"));
				String line = in.readLine();
				in.close();
				return line;
			}
			catch (IOException ioe)
			{}
		}

		// This field is filled only by readHeader, so for a GeoTIFF without a .prj file the header
		// must be read first, or null comes back.
		return projection;
	}

	/** Returns the pixel width of this JAIImageReader/GeoTiff. */
	public int getWidth()
	{
		// The first call triggers the full decode; 0 is returned if decoding failed.
		readHeader();
		return width;
	}

	/** Returns the pixel height of this JAIImageReader/GeoTiff. */
	public int getHeight()
	{
		readHeader();
		return height;
	}

	/** Decodes this JAIImageReader/GeoTiff and stores all of its 
	 *  header information until needed. */
	public boolean readHeader()
	{
		// After a successful decode, later calls return at once. A failed call leaves headerRead
		// false, so the next call repeats the whole decode.
		if (headerRead) return true;
		int memoryCapacity = 64 * 1024 * 1024; // 64MB
		// The capacity is set on the JAI default instance, which every user of that instance in
		// the process shares.
		JAI.getDefaultInstance().getTileCache().setMemoryCapacity(memoryCapacity);
		try
		{
			TIFFField field;
			File file = new File(filename);
			// This is the text after the last dot; with no dot, the whole name is compared against
			// the formats.
			String extension = filename.substring(filename.lastIndexOf('.')+1);
			String imageFormat = null;

			if (extension.compareToIgnoreCase("tif")==0 || extension.compareToIgnoreCase("tiff")==0) 
			{
				// This inner try keeps GeoTIFF parsing errors from stopping the image decode
				// below.
				try
				{
					FileSeekableStream fss = new FileSeekableStream(file);
					TIFFDirectory dir = new TIFFDirectory(fss, 0);
					fss.close();
					// GeoKeyDirectoryTag
					field = dir.getField(34735);
					// Without the geo key directory tag, the projection field keeps its previous
					// value and only the image is decoded.
					if (field != null)
					{
						char[] geoKeyDir = field.getAsChars();
						// The directory starts with four header values, the fourth being the key
						// count; entries of four values each follow from index 4.
						char numberOfKeys = geoKeyDir[3];
						double[] geoDoubleParams = null;
						// GeoDoubleParamsTag
						field = dir.getField(34736);
						// double-valued keys index these values through Value_Offset.
						if (field != null) geoDoubleParams = field.getAsDoubles();
						String geoasciiParams = "";
						// GeoAsciiParamsTag
						field = dir.getField(34737);
						if (field != null) geoasciiParams = field.getAsString(0);
						char gtModelTypeGeoKey = '\0';
						int geogGeographicTypeGeoKey = 32767;
						char geogGeodeticDatumGeoKey = 32767;
						char geogEllipsoidGeoKey = 32767;
						String geogCitationGeoKey = "User_Defined";
						double geogSemiMajorAxisGeoKey = 0.0;
						double geogSemiMinorAxisGeoKey = 0.0;
						double geogInvFlatteningGeoKey = 0.0;
						char geogPrimeMeridianGeoKey = 8901;
						double geogPrimeMeridianLongGeoKey = 0.0;
						char geogAngularUnitsGeoKey = 9102;
						char projectedCSTypeGeoKey = '\0';
						String pcsCitation = "User_Defined";
						char projectionGeoKey = '\0';
						int projectionMethodGeoKey = 0;
						int linearUnitsGeoKey = 9001;
						double linearUnitSizeGeoKey = 1.0;
						String parametersWKT = "";
						// each key entry holds KeyID, TIFFTagLocation, Count and Value_Offset
						for (int i=0; i<numberOfKeys; i++)
						{
							// The second value of each entry, the tag location, is not read.
							// Whether Value_Offset is the value itself or an index into the double
							// or ASCII parameters is decided only by the key.
							char KeyID = geoKeyDir[4+i*4];
							char Count = geoKeyDir[6+i*4];
							char Value_Offset = geoKeyDir[7+i*4];
							switch (KeyID)
							{
								case 1024:
									gtModelTypeGeoKey = Value_Offset;
									break;
								case 2048:
									geogGeographicTypeGeoKey = Value_Offset;
									break;
								case 2049:
									// The span from Value_Offset to Value_Offset+Count-1 is copied
									// with spaces turned into underscores, and the final character
									// is added back unless it is a pipe. Example: parameters "My
									// GCS|", offset 0, count 7 give "My_GCS".
									geogCitationGeoKey = geoasciiParams.replace(' ','_').substring(Value_Offset, Value_Offset+Count-1);
									if (geoasciiParams.replace(' ','_').substring(Value_Offset+Count-1, Value_Offset+Count).equals("|")) break;
									geogCitationGeoKey = geogCitationGeoKey+geoasciiParams.replace(' ','_').substring(Value_Offset+Count-1, Value_Offset+Count);
									break;
								case 2050:
									geogGeodeticDatumGeoKey = Value_Offset;
									break;
								case 2051:
									geogPrimeMeridianGeoKey = Value_Offset;
									break;
								case 2052:
								case 2054:
									geogAngularUnitsGeoKey = Value_Offset;
									break;
								case 2056:
									geogEllipsoidGeoKey = Value_Offset;
									break;
								case 2057:
									if (Value_Offset<geoDoubleParams.length)
										geogSemiMajorAxisGeoKey = geoDoubleParams[Value_Offset];
									break;
								case 2058:
									if (Value_Offset<geoDoubleParams.length)
										geogSemiMinorAxisGeoKey = geoDoubleParams[Value_Offset];
									// This relies on the semi-major key having come earlier in the
									// directory; while that is still 0, nothing is stored. The
									// stored value is the inverse flattening, major / (major − minor).
									if (geogSemiMajorAxisGeoKey == 0.0) break;
									geogInvFlatteningGeoKey = geogSemiMajorAxisGeoKey/(geogSemiMajorAxisGeoKey-geogSemiMinorAxisGeoKey);
									break;
								case 2059:
									if (Value_Offset<geoDoubleParams.length)
										geogInvFlatteningGeoKey = geoDoubleParams[Value_Offset];
									break;
								case 2061:
									// An index past the end of the double parameters leaves the
									// default, or adds nothing.
									if (Value_Offset<geoDoubleParams.length)
										geogPrimeMeridianLongGeoKey = geoDoubleParams[Value_Offset];
									break;
								case 3072:
									projectedCSTypeGeoKey = Value_Offset;
									break;
								case 3073:
									pcsCitation = geoasciiParams.replace(' ','_').substring(Value_Offset, Value_Offset+Count-1);
									if (geoasciiParams.replace(' ','_').substring(Value_Offset+Count-1, Value_Offset+Count).equals("|")) break;
									pcsCitation = pcsCitation+geoasciiParams.replace(' ','_').substring(Value_Offset+Count-1, Value_Offset+Count);
									break;
								case 3074:
									projectionGeoKey = Value_Offset;
									break;
								case 3075:
									projectionMethodGeoKey = Value_Offset;
									break;
								case 3076:
									linearUnitsGeoKey = Value_Offset;
									break;
								case 3077:
									if (Value_Offset<geoDoubleParams.length)
										linearUnitSizeGeoKey = geoDoubleParams[Value_Offset];
									break;
								case 3078:
									// Each parameter key appends one WKT PARAMETER entry ending in
									// a comma, so parametersWKT can later be joined straight to the
									// unit WKT.
									if (Value_Offset<geoDoubleParams.length)
										parametersWKT += "PARAMETER[\"Standard_Parallel_1\"," + geoDoubleParams[Value_Offset]+"],";
									break;
								case 3079:
									if (Value_Offset<geoDoubleParams.length)
										parametersWKT += "PARAMETER[\"Standard_Parallel_2\"," + geoDoubleParams[Value_Offset]+"],";
									break;
								case 3080:
								case 3084:
									if (Value_Offset<geoDoubleParams.length)
									{
										// The same value is written under two parameter names, so
										// the WKT carries both.
										parametersWKT += "PARAMETER[\"Central_Meridian\"," + geoDoubleParams[Value_Offset]+"],";
										parametersWKT += "PARAMETER[\"Longitude_Of_Origin\"," + geoDoubleParams[Value_Offset]+"],";
									}
									break;
								case 3081:
								case 3085:
									if (Value_Offset<geoDoubleParams.length)
										parametersWKT += "PARAMETER[\"Latitude_Of_Origin\"," + geoDoubleParams[Value_Offset]+"],";
									break;
								case 3082:
								case 3086:
									if (Value_Offset<geoDoubleParams.length)
										parametersWKT += "PARAMETER[\"False_Easting\"," + geoDoubleParams[Value_Offset]+"],";
									break;
								case 3083:
								case 3087:
									if (Value_Offset<geoDoubleParams.length)
										parametersWKT += "PARAMETER[\"False_Northing\"," + geoDoubleParams[Value_Offset]+"],";
									break;
								case 3088:
									if (Value_Offset<geoDoubleParams.length)
									{
										parametersWKT += "PARAMETER[\"Longitude_Of_Center\"," + geoDoubleParams[Value_Offset]+"],";
										parametersWKT += "PARAMETER[\"Central_Meridian\"," + geoDoubleParams[Value_Offset]+"],";
									}
									break;
								case 3089:
									if (Value_Offset<geoDoubleParams.length)
									{
										parametersWKT += "PARAMETER[\"Latitude_Of_Center\"," + geoDoubleParams[Value_Offset]+"],";
										parametersWKT += "PARAMETER[\"Latitude_Of_Origin\"," + geoDoubleParams[Value_Offset]+"],";
									}
									break;
								case 3094:
									if (Value_Offset<geoDoubleParams.length)
										parametersWKT += "PARAMETER[\"Azimuth\"," + geoDoubleParams[Value_Offset]+"],";
									break;
								default:
									break;
							}
						}
						String wktPackage = "";
						// model type 1 is a projected coordinate system
						if (gtModelTypeGeoKey == 1)
						{
							// PROJCS opens the package. Its bracket is closed at the end, after
							// the geographic system, projection, parameters and unit have been
							// appended.
							wktPackage += this.projcsWkt(projectedCSTypeGeoKey, pcsCitation);
							// The else branch runs only when this key equals 32767. A missing key
							// leaves it 0, which still takes this branch.
							if (projectedCSTypeGeoKey != 32767)
							{
								// Row columns after the code, by position: a skipped name, the
								// linear unit code, the geographic system code, one skipped
								// column, the projection method code, then six triples of
								// parameter code, value and unit code. CSV values replace those
								// from the keys, and parametersWKT is rebuilt rather than extended.
								StringTokenizer st = lookupCsvRow(projectedCSTypeGeoKey, pcsCsvPath);
								if (st.countTokens() > 0)
								{
									nextCsvField(st);
									linearUnitsGeoKey = Integer.parseInt(nextCsvField(st));
									geogGeographicTypeGeoKey = Integer.parseInt(nextCsvField(st));
									nextCsvField(st);
									projectionMethodGeoKey = Integer.parseInt(nextCsvField(st));
									// projectionParameters divides linear parameters by this
									// factor, so they come out in the system's own linear unit.
									linearUnitSizeGeoKey = unitScale(linearUnitsGeoKey);
									parametersWKT = projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
								}
							}
							else if (projectionGeoKey != 32767)
							{
								// The layout after a skipped name is the method code followed by
								// six parameter triples; the linear unit from the key is kept.
								StringTokenizer st = lookupCsvRow(projectionGeoKey, projopCsvPath);
								if (st.countTokens() > 0)
								{
									nextCsvField(st);
									projectionMethodGeoKey = Integer.parseInt(nextCsvField(st));
									linearUnitSizeGeoKey = unitScale(linearUnitsGeoKey);
									parametersWKT = projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
									parametersWKT += projectionParameters(nextCsvField(st),nextCsvField(st),nextCsvField(st),linearUnitSizeGeoKey);
								}
							}
						}
						// The geographic system follows the PROJCS opening, or stands alone for
						// any model type other than 1. The angular unit size 1.0 is replaced when
						// the unit row supplies a base and a factor.
						wktPackage += geogcsWkt(geogGeographicTypeGeoKey, geogCitationGeoKey, geogGeodeticDatumGeoKey, geogEllipsoidGeoKey, geogSemiMajorAxisGeoKey, geogInvFlatteningGeoKey, geogPrimeMeridianGeoKey, geogPrimeMeridianLongGeoKey, geogAngularUnitsGeoKey, 1.0);
						if (gtModelTypeGeoKey == 1)
							wktPackage += "," + projectionWkt(projectionMethodGeoKey) + "," + parametersWKT + unitWkt(linearUnitsGeoKey, linearUnitSizeGeoKey) + "]";
						projection = wktPackage;
					}
				}
				catch (Throwable exception)
				{
					// Any failure while parsing the keys drops the projection but still lets the
					// file be decoded as a TIFF.
					projection = null;
					System.out.println("Can't read geotiff projection");
				}
				imageFormat = "tiff";
			}
			else if (extension.compareToIgnoreCase("bmp") == 0 || extension.compareToIgnoreCase("dib") == 0)
			{
				imageFormat = "bmp";
			}
			else if (extension.compareToIgnoreCase("jpg")==0 || extension.compareToIgnoreCase("jpeg")==0)
			{
				imageFormat = "jpeg";
			}
			else if (extension.compareToIgnoreCase("png") == 0)
			{
				imageFormat = "png";
			}
			else if (extension.compareToIgnoreCase("gif") == 0)
			{
				imageFormat = "gif";
			}
			else
			{
				return false;
			}
			// Errors while opening or decoding reach the outer catch and make the method return
			// false with the cached fields unchanged.
			ImageDecoder dec = ImageCodec.createImageDecoder(imageFormat, new BufferedInputStream(new FileInputStream(filename)), null);
			// NullOpImage wraps the decoded image unchanged, with the I/O-bound hint; this wrapper
			// is what readImageBody later returns.
			image = new NullOpImage(dec.decodeAsRenderedImage(), null, NullOpImage.OP_IO_BOUND, null);
			width = image.getWidth();
			height = image.getHeight();
			headerRead = true;
			return true;
		}
		catch (Throwable e)
		{
			System.out.println ("Warning: JAIImageReader can't load file: " + filename);
			return false;
		}
	}

	/** Returns a RenderedImage of this JAIImageReader/GeoTiff. */
	public RenderedImage readImageBody()
	{
		// Null until readHeader has succeeded; this method does not decode on its own.
		return image;
	}

	/** Private method for returning a properly formatted .prj file Well-Known Text 
	 * String for the appropriate geographic coordinate system. Uses gcs.csv to 
	 * look up EPSG-defined geographic coordinate systems. */
	private String geogcsWkt(int geogCS, String stringGCS, int datum, int spheroid, double sMajor, double invFlat, int primeMeridian, double primeMeridianLong, int angularUnits, double unitSize)
	{
		String geogName;
		// 32767 skips the lookup and uses the citation text as the name. A code with a row
		// supplies the name, the datum code and the prime meridian code, overriding the key
		// values.
		if (geogCS != 32767)
		{
			StringTokenizer st = lookupCsvRow(geogCS, gcsCsvPath);
			if ( st.countTokens() > 0)
			{
				geogName = nextCsvField(st);
				geogName = geogName.replace(' ','_');
				datum = Integer.parseInt(nextCsvField(st));
				primeMeridian = Integer.parseInt(nextCsvField(st));
			}
			else
			{
				// A code without a row keeps the datum and meridian codes that came from the keys.
				geogName = "Indefined";
			}
		}
		else
		{
			geogName = stringGCS;
		}
		// The name falls through: it serves as the datum name when the datum lookup is skipped,
		// and in turn as the spheroid name. Example: the name "Abc" with no lookups gives
		// GEOGCS["GCS_Abc",DATUM["D_Abc",SPHEROID["Abc",...]],...].
		return "GEOGCS[\"GCS_" + geogName + "\"," + datumWkt(datum, geogName, spheroid, sMajor, invFlat) + "," + primeMeridianWkt(primeMeridian, primeMeridianLong) + "," + unitWkt(angularUnits, unitSize) + "]";
	}

	/** Private method for returning a properly formatted .prj file Well-Known Text 
	 * String for the appropriate datum. Uses datum.csv to look up EPSG-defined datums. */
	private String datumWkt(int datum, String datumName, int spheroid, double sMajor, double invFlat)
	{
		if (datum != 32767)
		{
			StringTokenizer st = lookupCsvRow(datum, datumCsvPath);
			if (st.countTokens()>0)
			{
				datumName = nextCsvField(st);
				datumName = datumName.replace(' ','_');
				// An empty spheroid column, blanked to " " by lookupCsvRow, keeps the spheroid
				// code passed in.
				String stringSpheroid = nextCsvField(st);
				if (!stringSpheroid.equals(" "))
				{
					spheroid = Integer.parseInt(stringSpheroid);
				}
			}
			else
			{
				datumName="Indefined";
			}
		}
		return "DATUM[\"D_" + datumName + "\"," + spheroidWkt(spheroid, datumName, sMajor, invFlat) + "]";
	}

	/** Private method for returning a properly formatted .prj file Well-Known Text 
	 * String for the appropriate spheroid. Uses ellipsoid.csv to look up EPSG-defined 
	 * ellipsoids. */
	private String spheroidWkt(int spheroid, String spherName, double sMajor, double invFlat)
	{
		if (spheroid != 32767)
		{
			StringTokenizer st = lookupCsvRow(spheroid, ellipsoidCsvPath);
			if (st.countTokens()>0)
			{
				spherName = nextCsvField(st);
				spherName = spherName.replace(' ','_');
				// The columns read are the name, the semi-major axis, its unit code, then two
				// further values used below.
				String stringAxis = nextCsvField(st);
				String stringAxisUnits = nextCsvField(st);
				String stringInvFlat = nextCsvField(st);
				String stringMinorAxis = nextCsvField(st);
				// The axis is brought to its unit's base through convertUnits, with the third
				// column as the unit code.
				if (!stringAxis.equals(" "))
					sMajor = convertUnits(Integer.parseInt(stringAxisUnits),Double.parseDouble(stringAxis));
				else
					sMajor = 6378137.0;
				// The fourth column, when present, is taken directly as the inverse flattening.
				// Otherwise the fifth column b gives a / (a − b) from the unconverted axis a.
				// Example: a 6378137 and b 6356752.314 give about 298.257.
				if (!stringInvFlat.equals(" "))
				{
					invFlat = Double.parseDouble(stringInvFlat);
				}
				else if (!stringMinorAxis.equals(" "))
				{
					invFlat = Double.parseDouble(stringAxis)/(Double.parseDouble(stringAxis)-Double.parseDouble(stringMinorAxis));
				}
				else
				{
					// Fixed default values are used when neither column is present, and also when
					// the row is missing.
					invFlat = 298.257223563;
				}
			}
			else
			{
				sMajor = 6378137.0;
				spherName = "Indefined";
				invFlat = 298.257223563;
			}
		}
		return "SPHEROID[\"" + spherName + "\"," + sMajor + "," + invFlat + "]";
	}

	/** Private method for returning a properly formatted .prj file Well-Known Text 
	 * String for the appropriate prime meridian. Uses prime_meridian.csv to look up 
	 * EPSG-defined prime meridians. */
	private String primeMeridianWkt(int primeMeridian, double primeMer)
	{
		String meridianName = "User_Defined";
		// A row supplies the meridian name and its longitude. A missing row gives "Indefined" at
		// 0.0, and 32767 keeps "User_Defined" with the longitude from the GeoTIFF key.
		if (primeMeridian != 32767)
		{
			StringTokenizer st = lookupCsvRow(primeMeridian, primeMeridianCsvPath);
			if ( st.countTokens() > 0)
			{
				meridianName = nextCsvField(st);
				String stringMeridianLong = nextCsvField(st);
				if (!stringMeridianLong.equals(""))
				{
					primeMer = Double.parseDouble(stringMeridianLong);
				}
				else
				{
					primeMer = 0.0;
				}
			}
			else
			{
				meridianName = "Indefined";
				primeMer = 0.0;
			}
		}
		return "PRIMEM[\"" +  meridianName + "\"," + primeMer+"]";
	}

	/** Private method for returning a properly formatted .prj file Well-Known Text 
	 * String for the appropriate linear or angular units. Uses unit_of_measure.csv 
	 * to look up EPSG-defined units. */
	private String unitWkt(int units, double unitSize)
	{
		String unitStringName = "User_Defined";
		// A row with both base and factor columns sets the size to base / factor, replacing the
		// size passed in. If either column is blank, the passed size stays.
		if (units != 32767)
		{
			StringTokenizer st = lookupCsvRow(units, unitCsvPath);
			if ( st.countTokens()>0)
			{
				unitStringName = nextCsvField(st);
				String stringBase = nextCsvField(st);
				String stringFactor = nextCsvField(st);
				if (!stringBase.equals(" ") && !stringFactor.equals(" "))
				{
					unitSize = Double.parseDouble(stringBase)/Double.parseDouble(stringFactor);
				}
			}
			else
			{
				unitStringName = "Indefined";
			}
		}
		// The first letter is upper-cased, so a row name "metre" is written "Metre".
		String unitName = unitStringName.substring(0,1).toUpperCase() + unitStringName.substring(1);	
		return "UNIT[\"" + unitName + "\"," + unitSize +"]";
	}

	/** Private method for returning the opening of a properly formatted .prj file 
	 * Well-Known Text String for the appropriate projected coordinate system. Uses 
	 * pcs.csv to look up EPSG-defined projected coordinate systems. */
	private String projcsWkt(int projCS, String projName)
	{
		// A row's name has its spaces turned into underscores and its first "_/_" into one
		// underscore, so "Abc / Def" becomes "Abc_Def".
		if (projCS != 32767) 
		{
			StringTokenizer st = lookupCsvRow(projCS, pcsCsvPath);
			if ( st.countTokens() > 0 )
			{
				projName = nextCsvField(st).replace(' ','_');
				StringBuffer buffer = new StringBuffer(projName);
				int pos = projName.indexOf("_/_");
				if (pos >= 0)
					buffer.replace(pos,pos+3, "_");
				projName = buffer.toString();
			}
			else
			{
				// A missing row appends "Indefined" to the citation with no separator.
				projName += "Indefined";
			}
		}
		// Only the opening is returned; readHeader closes the bracket.
		return "PROJCS[\"" + projName + "\","; 
	}

	/** Private method for returning a properly formatted .prj file Well-Known Text 
	 * String for the appropriate projection. Uses coord_method.csv to provide a 
	 * cross-reference EPSG method type to projection name. */
	private String projectionWkt(int projParam)
	{
		String projname = "User-defined";
		// The row's first column after the code is skipped and the next is the projection name. A
		// blank name, a missing row or code 32767 each print a warning.
		if (projParam != 32767)
		{
			StringTokenizer st = lookupCsvRow(projParam, coordMethodCsvPath);
			if ( st.countTokens() > 0)
			{	
				nextCsvField(st);
				projname = nextCsvField(st);
				if (projname.equals(" "))
				{
					projname = "Indefined";
					System.out.println("Unknown projection in geotiff file");
				}
			}
			else
			{
				projname = "Indefined";
				System.out.println("Unknown projection in geotiff file");
			}
		}
		else
		{
			System.out.println("Unknown projection in geotiff file");
		}
		return "PROJECTION[\"" + projname + "\"]";
	}

	/** Private method for returning a properly formatted .prj file Well-Known Text 
	 * String for one EPSG projection parameter, converting its value with 
	 * unit_of_measure.csv. */
	private String projectionParameters(String param1, String paramVal1, String paramUn , double unitSize)
	{
		String projectionWKT = "";
		// A blank parameter code yields an empty string. A known code with a blank value or unit
		// still writes 0.0.
		if (!param1.equals(" "))
		{
			double paramValue = 0.0;
			int param = Integer.parseInt(param1);
			if (!paramVal1.equals(" ") && !paramUn.equals(" "))
			{
				// Below 9100 the value is brought to its base unit and then divided by unitSize.
				// Example: 500000 in a unit with base and factor 1, and unitSize 0.3048, becomes
				// about 1640419.9.
				if (Integer.parseInt(paramUn) < 9100)
				{
					paramValue = convertUnits(Integer.parseInt(paramUn), Double.parseDouble(paramVal1))/unitSize;
				}
				else
				{
					paramValue = convertUnits(Integer.parseInt(paramUn), Double.parseDouble(paramVal1));
				}
			}
			// Several EPSG codes map to the same WKT name; codes not listed here add nothing.
			switch (param)
			{
				case 8801:
				case 8821:
					projectionWKT += "PARAMETER[\"Latitude_Of_Origin\"," + paramValue+"],";
					break;
				case 8802:
				case 8822:
					projectionWKT += "PARAMETER[\"Central_Meridian\"," + paramValue+"],";
					projectionWKT += "PARAMETER[\"Longitude_Of_Origin\"," + paramValue+"],";
					break;
				case 8805:
					projectionWKT += "PARAMETER[\"Scale_Factor\"," + paramValue+"],";
					break;
				case 8806:
				case 8826:
					projectionWKT += "PARAMETER[\"False_Easting\"," + paramValue+"],";
					break;
				case 8807:
				case 8813:
				case 8827:
					projectionWKT += "PARAMETER[\"False_Northing\"," + paramValue+"],";
					break;
				case 8811:
					projectionWKT += "PARAMETER[\"Latitude_Of_Center\"," + paramValue+"],";
					break;
				case 8812:
					projectionWKT += "PARAMETER[\"Longitude_Of_Center\"," + paramValue+"],";
					break;
				case 8823:
					projectionWKT += "PARAMETER[\"Standard_Parallel_1\"," + paramValue+"],";
					break;
				case 8824:
					projectionWKT += "PARAMETER[\"Standard_Parallel_2\"," + paramValue+"],";
					break;
				default:
					break;
			}
		}
		return projectionWKT;
	}

	/** Private method for finding a row in a specified file and returning a 
	 * StringTokenizer of the row without its key. Empty fields are returned as " ". */
	private StringTokenizer lookupCsvRow(int csvIndex, String fileName)
	{
		String keyValues = "";
		try
		{
			// The table is loaded as a class-path resource and scanned from the start on every
			// call.
			URL url = JAIImageReader.class.getResource(fileName);
			BufferedReader reader = new BufferedReader( new InputStreamReader( url.openStream() ) );
			int key = 0;
			// the first line holds the column headers
			String istr = reader.readLine();
			while (istr != null)
			{
				istr = reader.readLine();
				if (istr != null)
				{
					// The key is the text before the first comma. A line without a comma, or with
					// a non-numeric key, throws and ends the search through the catch below.
					key = Integer.parseInt(istr.substring(0,istr.indexOf(",")));
				}
				if (key == csvIndex)
				{
					int firstComma = istr.indexOf(",");
					if (firstComma > 0)
					{
						keyValues = istr.substring(firstComma+1);
					}
					else
					{
						keyValues = istr;
					}
					break;
				}
			}
			reader.close();
		}
		catch (Exception exception)
		{
			// After any error, keyValues keeps what was found so far, usually nothing, so callers
			// see zero tokens and take their fallbacks.
			System.out.println("Error reading csv file.");
		}
		// put a blank into empty fields so that the tokenizer keeps their positions
		int pos2 = keyValues.indexOf(",,");
		while (pos2 > 0)
		{
			// Example: "Name,,5" becomes "Name, ,5", which tokenizes as "Name", " " and "5".
			keyValues = new StringBuffer(keyValues).insert(pos2+1, " ").toString();
			pos2 = keyValues.indexOf(",,");
		}
		return new StringTokenizer (keyValues, ",");
	}

	/** Private method to check a StringTokenizer for more tokens and return the 
	 * next token, returning " " if no more tokens exist. */
	private String nextCsvField(StringTokenizer st)
	{
		// The " " returned here matches the blank that lookupCsvRow puts in empty fields, so
		// callers test one marker for both cases.
		if (st.hasMoreTokens()) return st.nextToken();
		return " ";
	}

	/** Private method for converting a value to the base unit of the given EPSG 
	 * unit of measure; units of 9100 and above are left as they are, except 
	 * sexagesimal degrees (9110), which are converted to decimal degrees. */
	private double convertUnits(int paramUnits, double paramVal)
	{
		StringTokenizer st = lookupCsvRow(paramUnits, unitCsvPath);
		if (paramUnits < 9100)
		{
			// Below 9100 the value is multiplied by base / factor from the row; a missing row or
			// blank column returns it unchanged. Example: 100 with base 0.3048 and factor 1
			// becomes 30.48.
			if ( st.countTokens()<=0) return paramVal;
			nextCsvField(st);
			String stringBase = nextCsvField(st);
			String stringFactor = nextCsvField(st);
			if (!stringBase.equals(" ") && !stringFactor.equals(" "))
			{
				paramVal *= Double.parseDouble(stringBase)/Double.parseDouble(stringFactor);
			}
			return paramVal;
		}
		else
		{
			if (paramUnits == 9110)
			{
				// the value is written as DDD.MMSSsss
				double degreeSign = 1.0;
				// The sign is set aside so the digit parsing sees a positive value, and it is
				// restored at the end; -30.3 gives -30.5.
				if (paramVal < 0.0)
				{
					degreeSign = -1.0;
					paramVal = paramVal*degreeSign;
				}
				// The integer part gives the degrees. In the decimal text, the first two digits
				// are minutes and the rest are seconds, a digit pair then a fraction. Example:
				// 30.3015 is 30° 30' 15", which is 30.504167. 30.301525 gives 15.25 seconds, and a
				// lone digit, as in 30.3, counts as 30 minutes.
				int degrees = (int)paramVal;
				int minutes = 0;
				double seconds = 0.0;
				String value = Double.toString(paramVal);
				if (value.indexOf(".") > 0)
				{
					value = value.substring(value.indexOf(".")+1);
					if (value.length() == 1)
					{
						minutes = Integer.parseInt(value)*10;
					}
					else
					{
						minutes = Integer.parseInt(value.substring(0,2));
						value = value.substring(2);
						if (value.length() == 1)
						{
							seconds = Integer.parseInt(value)*10;
						}
						else if (value.length() == 2)
						{
							seconds = Integer.parseInt(value);
						}
						else if (value.length() > 2)
						{
							value = new StringBuffer(value).insert(2,".").toString();
							seconds = Double.parseDouble(value);
						}
					}
				}
				return degreeSign*(degrees+minutes/60.0+seconds/3600.0);
			}
			return paramVal;
		}
	}

	/** Private method for returning a conversion factor from the base unit to 
	 * the appropriate linear unit. */
	private double unitScale(int linearUnits)
	{
		// The factor is base / factor from the unit row, and 1.0 when the row or either column is
		// missing; readHeader divides linear projection parameters by it.
		StringTokenizer st = lookupCsvRow(linearUnits, unitCsvPath);
		double unitSize = 1.0;
		if ( st.countTokens() > 0)
		{
			nextCsvField(st);
			String stringBase = nextCsvField(st);
			String stringFactor = nextCsvField(st);
			if (!stringBase.equals(" ") && !stringFactor.equals(" "))
			{
				unitSize = Double.parseDouble(stringBase)/Double.parseDouble(stringFactor);
			}
		}
		return unitSize;
	}
}
