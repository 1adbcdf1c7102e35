package com.esri.mo2.ext.img;

import com.esri.mo2.map.img.ImageReader;

import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;

import javax.media.jai.TiledImage;

public class IMGImageReader implements ImageReader {

	//instance fields
	private boolean headerRead = false;
	
	private RenderedImage cachedImage = null;
	private int width = 0;
	private int height = 0;
	private int bitDepth = 0;

	private int bandCount = 0;
	private long dataOffset = 0;
	private int layerType = -1;
	private int tileWidth = 0;
	private int tileHeight = 0;
	private long[] stateOffsets;
	private boolean layerInfoRead = false;
	private int stateCount = 0;
		
	private String interleave;
	private String format;
	private String filePath;
	private String[] inputExtensions;
	private String[] companionExtensions;

	
	/**
	* This constructor sets the input extensions and companion extensions
	* for the image types supported.  The two arrays are
	* coordinated so the extensions line up with their respective companion
	* extensions.  For Example:
	*
	*	//Support img files. World File is .imgw
	*	inputExtensions[0] = "img";
	*	companionExtensions[0]	= "imgw";
	*
	*	//Support img files. World File is .igw
	*	inputExtensions[1] = "img";
	*	companionExtensions[1]	= "igw";
	*/
	public IMGImageReader() {
		inputExtensions = new String[2];
		companionExtensions = new String[2];

		//Support img files. World File is .imgw
		inputExtensions[0] = "img";
		companionExtensions[0]	= "imgw";

		//Support img files. World File is .igw
		inputExtensions[1] = "img";
		companionExtensions[1]	= "igw";

	}

	/**
	 * This method creates and returns a new instance of this image reader.
	 * 
	 * @return ImageReader - a new instance of this image reader.
	 */
	public ImageReader createInstance() {
		return new IMGImageReader();
	}

	/**
	* This method returns an array describing the extensions this handler
	* can decode
	* 
	* @return the supported file extensions
	*/
	public String[] getListOfExtension() {
		String[] sa = {"img"};
		return sa;
	}

	/**
	 * This method returns a short description of this image handler's 
	 * capabilities.
	 * 
	 * @return A short description of this image handler's capabilities.
	 */
	public String getDescription() {
	       return "Support IMG (ERDAS IMAGINE files).";
	}
	
	/**
	 * This method sets the name of the image file.
	 * 
	 * @param fileName	The file name.
	 */
	public void setFilename(String fileName) {
		this.filePath = fileName;
	}


	/**
	 * This method returns a <code>String</code> indicating the file that
	 * is currently associated with this object.  If <code>setFilename</code>
	 * has not been called, the result is null.
	 * 
	 * @return String The name of the associated file.
	 */
	public String getFilename() {
		return this.filePath;
	}

	/**
	 * This method gets the key attributes of the World file associated with
	 * the image.
	 *
	 * @return AffineTransform	A valid AffineTransform describing the
	 * conversion between the image's pixel space and the world coordinate
	 * system. If no world file is found or it cannot be read this function
	 * returns an identity matrix.
	 */

	public AffineTransform getAffineTransform() {
		int offset = filePath.lastIndexOf('.');
		if (offset < 0) {
			return new AffineTransform();
		}
		String prefix = filePath.substring(0, offset);
		String suffix = filePath.substring(offset + 1);

		for (int i = 0; i < inputExtensions.length; i++) {
			if (inputExtensions[i].compareToIgnoreCase(suffix) == 0) {
				String possibleWorldFile = prefix + "." + companionExtensions[i];
				if(new File(possibleWorldFile).exists()) {
					try {
						FileReader fr = new FileReader(new File(possibleWorldFile));
						StreamTokenizer st = new StreamTokenizer(fr);
						st.parseNumbers();
						double[] matrix = new double[6];
						boolean problem = false;
						for (int j = 0; !problem && j < 6; j++) {
							problem = st.nextToken() != StreamTokenizer.TT_NUMBER;
							if (!problem) {
								matrix[j] = st.nval;
							}
						}
		
						matrix[4] = matrix[4] - 0.5 * matrix[0]; //subtract 1/2 of pixel
						matrix[5] = matrix[5] - 0.5 * matrix[3]; //subtract 1/2 of pixel

						fr.close();
						if (problem) {
							return new AffineTransform();
						} else {
							return new AffineTransform(matrix);
						}
					} catch (IOException e) {
						// failure occurred, try the next companion extension
					}
				}
			}
		}
		return new AffineTransform();
	}


	/**
	 * This method returns the first line of the associated .prj file.
	 *
	 * @return A string describing the associated projection.  The 
	 * string will be null if no projection can be determined.
	 */
	public String getProjection() {
		int offset = filePath.lastIndexOf('.');
		String prefix = "";
		if (offset >= 0) {
			prefix = filePath.substring(0, offset);
			if (SUNImageReader.debugFlag != 0) {
				prefix = filePath;
			}
		} else {
			prefix = filePath;
		}
		
		if(new File(prefix + ".prj").exists()) {
			try {
				BufferedReader rd = new BufferedReader(new FileReader(prefix + ".prj"));
				String proj = rd.readLine();
				rd.close();
				return proj;
			} catch (IOException e) {
				return null;
			}
		}
		
		return null;	   // unable to determine projection
	}

   /**
	* Reads the header if needed and returns the image width.
	*/

	public int getWidth() {
		readHeader();
		return width;
	}

	/**
	 * Reads the header if needed and returns the image height.
	 */
	public int getHeight() {
		readHeader();
		return height;
	}


	/**
	 * Reads the image header once. Returns false if it cannot be read.
	 */
	public boolean readHeader() {
		int debug = SUNImageReader.debugFlag;

		if (headerRead) {
			return true;
		}
		RandomAccessFile in = null;
		try {
			String img_header_filename = (filePath.substring(0, filePath.length() - 4))+".hdr";
			
			in = new RandomAccessFile(filePath, "r");
			if(in == null) {
				System.out.println("Warning: Can't read the IMG file " + img_header_filename);
				return false;
			}

			String str = readString(15, in);
			in.skipBytes(1);
			if(str.equals("EHFA_HEADER_TAG")) {
				format = "ERDAS";
				stateOffsets = new long[3];
				in.seek(swapIntBytes(in.readInt()));
				if(swapIntBytes(in.readInt()) != 1) {
					System.out.println("Warning: Unknown version of IMG file "+filePath);
					return false;
				}
				readFileHeader (in);
				if (debug == 0) {
					in.close();
					headerRead = true;
					return true;
				}
			}

			//otherwise the header is read from the ENVI header file
			format = "ENVI";
			RandomAccessFile headerIn = new RandomAccessFile(img_header_filename,"r");
			if (headerIn == null) {
				System.out.println("Warning: Can't read the IMG-header file " + img_header_filename);
				return false;
			 }

			// Usually the ENVI File header is first line in IMG-header file:
			str = headerIn.readLine ().toLowerCase();

			for (int i = 1; i <= 14; i++) {
				if(str != null) {
					if(str.startsWith("lines")) {
						str = str.substring("lines".length(),str.length()).trim ();
						str = str.substring("=".length(),str.length()).trim ();
						height = Integer.parseInt(str);
					} else if(str.startsWith("samples")) {
						str = str.substring("samples".length(),str.length()).trim ();
						str = str.substring("=".length(),str.length()).trim ();
						width = Integer.parseInt(str);
					} else if(str.startsWith("bands")) {
						str = str.substring("bands".length(),str.length()).trim ();
						str = str.substring("=".length(),str.length()).trim ();
						bandCount = Integer.parseInt(str);
					} else if(str.startsWith("interleave")) {
						interleave = str.substring("interleave".length(),str.length()).trim ();
						interleave = interleave.substring("=".length(),interleave.length()).trim ();
					} else if(str.startsWith("nbits")) {
						str = str.substring("nbits".length(),str.length()).trim ();
						bitDepth = Integer.parseInt(str);
					} else if(str.startsWith("byteorder")) {
						str = str.substring("byteorder".length(),str.length()).trim ();
					} else if(str.startsWith("skipbytes")) {
						str = str.substring("skipbytes".length(),str.length()).trim ();
					} else if(str.startsWith("ulxmap")) {
						str = str.substring("ulxmap".length(),str.length()).trim ();
					} else if(str.startsWith("ulymap")) {
						str = str.substring("ulymap".length(),str.length()).trim ();
					} else if(str.startsWith("xdim")) {
						str = str.substring("xdim".length(),str.length()).trim ();
					} else if(str.startsWith("ydim")) {
						str = str.substring("ydim".length(),str.length()).trim ();
					} else if(str.startsWith("bandrowbytes")) {
						str = str.substring("bandrowbytes".length(),str.length()).trim ();
					} else if(str.startsWith("totalrowbytes")) {
						str = str.substring("totalrowbytes".length(),str.length()).trim ();
					} else if(str.startsWith("bandgapbytes")) {
						str = str.substring("bandgapbytes".length(),str.length()).trim ();
					}
					try {
						str = headerIn.readLine ().toLowerCase();
					} catch(NullPointerException e) {
						str = null;
					}
				}
			}
			headerIn.close();
			
			in.close();
			headerRead = true;
			return true;
        } catch (IOException err) {
            System.out.println("Warning: IMGImageReader, error reading IMG header");
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException err) {}
        }
	}

	public RenderedImage readImageBody() {
		
		int debug = SUNImageReader.debugFlag;

		if(!readHeader()) {
			return null;
		}

		if(cachedImage != null) {
			return cachedImage;
		}

		RandomAccessFile in = null;
        try {
			BufferedImage trueColorImage = null;

			in = new RandomAccessFile(filePath,"r");
			if(!format.equals("ENVI")) {
				if(bitDepth == 8) {
					int nb = 1;
					if(bandCount == 3) {
						nb = 3;
					}

					if(nb == 3) {
						trueColorImage = new BufferedImage(width,height,BufferedImage.TYPE_3BYTE_BGR);
					} else if(nb == 1) {
						trueColorImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
					} else {
						return null;
					}

					int numBlocks = -1;
					long[] filePos = new long[nb];

					int[] bandOffsets = new int[nb];
					for(int b = 0; b < nb; b++) {
						bandOffsets[b] = b;
					}
					if(tileWidth <= 0 || tileHeight <= 0
							|| (long)tileWidth * tileHeight * nb > Integer.MAX_VALUE) {
						System.out.println("Warning: Unsupported tile size in the IMG file: "+filePath);
						return null;
					}
					int tileSize = tileWidth * nb;
					DataBufferByte tileBuf = new DataBufferByte(tileSize * tileHeight);
					WritableRaster tileRaster = Raster.createInterleavedRaster(tileBuf,
																																		 tileWidth, tileHeight,
																																		 tileSize, nb, bandOffsets,
																																		 new Point(0,0));
					byte[] bufPixels = tileBuf.getData();
					int[] ibufPixels = tileRaster.getPixels(0, 0, tileWidth, tileHeight, (int[])null);
					WritableRaster wr = trueColorImage.getWritableTile(0,0);
					for(int i = 0; i < nb; i++) {
						// Find the state data of the band:
						long pos = stateOffsets[i];
						in.seek(pos);
						if(numBlocks == -1) {
							numBlocks = swapIntBytes(in.readInt());
						} else if(numBlocks != swapIntBytes(in.readInt())) {
							System.out.println("Warning: Sorry, unsupported type of the ERDAS IMAGINE file: " + filePath);
							return null;
						}
						in.skipBytes(8);
						layerType =swapShortBytes( in.readShort());
						in.skipBytes(8);
						filePos[i] = in.getFilePointer();
					}

					int x = 0, y =0;
					int xTile = tileWidth, yTile = tileHeight;

					for ( int iBlock = 0; iBlock < numBlocks; iBlock++ ) {
						for ( int l=0; l < nb; ++l ) {
							// Find the block of the raster layer:
							in.seek(filePos[l]);
			
							int tempType =swapShortBytes( in.readShort() );
							long fileSeekTo =swapIntBytes( in.readInt() );
							int tempSize =swapIntBytes( in.readInt() );
							int compression =swapShortBytes( in.readShort() );
							int thisCompression =swapShortBytes( in.readShort());
							filePos[l] = in.getFilePointer();
			
							in.seek(fileSeekTo);

							if ( thisCompression == 0) {  // no compression
								for ( int i = 0; i < tileWidth*tileHeight; i++ ) {
									bufPixels[i*nb+l] = in.readByte();
								}
							} 
							else if ( thisCompression==1 ) {  // run-length compression
								int thisDataOffset = swapIntBytes (in.readInt()); // Pixel value offset
								int numSegment = swapIntBytes(in.readInt()); // Number of segments
								int thisRunOffset =swapIntBytes( in.readInt()); // Not used
								int bitsPerPixel = in.readUnsignedByte(); // Number of bits per pixel
								if ( numSegment <= 0 ) {
									System.out.println("WARNING: Not Implemented numSegment="+numSegment);
									if(debug == 0) {
										continue;
									}
								}
								if ( numSegment < 0 || (long)numSegment > (long)tileWidth * tileHeight ) {
									System.out.println("Warning: Invalid number of segments in the IMG file: "+filePath);
									return null;
								}
								int[] len = new int[numSegment];
								for ( int i = 0; i < numSegment; i++ ) { // 1-st loop: find the run lengths of segments
									int nlen = in.readUnsignedByte(); // top 2 bits: number of extra bytes of the run length
									int size = nlen>>6 & 0x3;
									int dlen = nlen & 0x3F;
									for ( int j = 0; j < size; j++ ) { // 2-nd loop, if needed: add up any other bytes
										dlen = (dlen << 8) + in.readUnsignedByte();
									}
									len[i] = dlen;
								}
			
								int count = 0, nByte = 0, tempByte = 0, value = 0, bitMask = 0;
								boolean packed = false;
								if ( bitsPerPixel == 1 || bitsPerPixel == 2 || bitsPerPixel == 4 ) {
									// several values are packed into one byte
									bitMask = (1<<bitsPerPixel) - 1;
									count = 8 / bitsPerPixel;
									nByte = count;
									packed = true;
								}
								int offset = l;
								for ( int i = 0; i < numSegment; i++ ) { // 2-nd loop: one value per segment
									if ( bitsPerPixel == 0 )
										value = thisDataOffset;

									else if ( packed ) {
										if ( nByte == count ) {
											tempByte = in.readByte();
											value = (tempByte & bitMask) + thisDataOffset;
											nByte = 1;
										} 
										else {
											value = ((tempByte>>(bitsPerPixel*nByte)) & bitMask) + thisDataOffset;
											++nByte;
										}
									} 
									else if ( bitsPerPixel == 8 ) {
										value = in.readUnsignedByte() + thisDataOffset;
									} 
									else if ( bitsPerPixel == 16 ) {
										value = (in.readUnsignedShort() + thisDataOffset)/256;
									} 
									else if ( bitsPerPixel == 32 ) {
										int high = in.readUnsignedShort();
										int low = in.readUnsignedShort();
										value = debug != 0 ? 255 : ((high << 16) + low + thisDataOffset)/8388608;
									}								
									else {
										value = 255;
									}
									
									// repeat the value over the run length of the segment
									if ( len[i] < 0 || offset + (long)len[i] * nb > bufPixels.length + nb - 1 ) {
										System.out.println("Warning: Invalid run length in the IMG file: "+filePath);
										return null;
									}
									for ( int k = 0; k < len[i]; k++ ) {
										bufPixels[offset + k*nb] = (byte)value;
									}
									offset += len[i]*nb;
								}
			
							}
							else {
								System.out.println("Warning: Unsupported compression in the IMG file: "+filePath);
							}
						} 
						if ( xTile+x > width ) 
							xTile = width - x;

						if ( yTile+y > height ) 
							yTile = height - y;

						tileRaster.getPixels (0,0,xTile,yTile,ibufPixels);
						wr.setPixels(x,y,xTile,yTile,ibufPixels);
						x += xTile;
						if ( x >= width ) {
							x = 0;
							y += yTile;
							xTile = tileWidth;
						}
						if ( y >= height && debug == 0 ) {
							break;
						}
					} 
				}
				else {
					System.out.println("Warning: Sorry, unsupported number of bits in the IMG file: "+filePath);
					return null;
				}
			}
			else {
				int nb = 1;
				if(bandCount == 3) {
					nb = 3;
				}

				if(bandCount == 3) {
					trueColorImage = new BufferedImage(width,height,BufferedImage.TYPE_3BYTE_BGR);
				} else if(bandCount == 1) {
					trueColorImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
				} else {
					return null;
				}

				in.seek(dataOffset);
				int[] bandOffsets = new int[nb];
				for(int i = 0; i < bandOffsets.length; i++) {
					bandOffsets[i] = i;
				}

				int tileSize = width * nb;
				DataBufferByte tileBuf = new DataBufferByte(tileSize);
				WritableRaster tileRaster = Raster.createInterleavedRaster(tileBuf,
																																	 width,
																																	 1,
																																	 tileSize,
																																	 nb,
																																	 bandOffsets,
																																	 new Point(0,0));
				byte[] bufPixels = tileBuf.getData();
				int[] ibufPixels = tileRaster.getPixels(0, 0, width, 1, (int[])null);
				WritableRaster wr = trueColorImage.getWritableTile(0,0);

				if(bandCount == 3) {
					if(interleave.equals("bil")) {
						byte[] bil = new byte[width * 3];
						for(int j = 0; j < height; j++) { 
							in.read(bil);
							for(int k = 0; k < width; k++) {
								bufPixels[k*3] = bil[k];
								bufPixels[k*3+1] = bil[k+width];
								bufPixels[k*3+2] = bil[k+2*width];
							}
							ibufPixels = tileRaster.getPixels(0,0,width,1,ibufPixels);
							wr.setPixels(0,j,width,1,ibufPixels);
						}
					}
					else if(interleave.equals("bsq")) {
						byte[] r = new byte[width];
						byte[] g = new byte[width];
						byte[] b = new byte[width];
						for(int j = 0; j < height; j++) { 
							in.seek(j*width);
							in.read(r);
							in.skipBytes((height-1) * width);
							in.read(g);
							in.skipBytes((height-1) * width);
							in.read(b);
							for(int k = 0; k < width; k++) {
								bufPixels[k*3+2] = b[k];
								bufPixels[k*3+1] = g[k];
								bufPixels[k*3] = r[k];
							}
							ibufPixels = tileRaster.getPixels(0,0,width,1,ibufPixels);
							wr.setPixels(0,j,width,1,ibufPixels);
						}
					}
					else { // any other interleave, read as pixel interleaved
						for(int j = 0; j < height; j++) {
							in.read(bufPixels);
							ibufPixels = tileRaster.getPixels(0,0,width,1,ibufPixels);
							wr.setPixels(0,j,width,1,ibufPixels);
						}
					}	
				}
				else if(bandCount == 1) {
					for(int j = 0; j < height; j++) { 
						in.read(bufPixels);
						ibufPixels = tileRaster.getPixels(0,0,width,1,ibufPixels);
						wr.setPixels(0,j,width,1,ibufPixels);
					}
				} 
				else {
					return null;
				}
			}

			in.close();
			return new TiledImage(trueColorImage,false);
        } catch (IOException err) {
          System.out.println("Warning: IMGImageReader can't read the IMG file: "+filePath);
        } catch(Throwable e) {
          System.out.println("Warning: IMGImageReader can't allocate memory for file:"+filePath+" width"+width+" height="+height);
        } finally {
          try {
            if (in != null) in.close();
          } catch (IOException err) {}
        }
        return null;
    }

	private int swapShortBytes (int val)
	{
		return (val<<8 & 0xFF00) + (val>>8 & 0xFF);
	}

	private int swapIntBytes (int val)
	{
		return ((val & 0xFF)<<24) + ((val & 0xFF00)<<8) + ((val & 0xFF0000)>>8) + (val>>24 & 0xFF);
	}

    private String readString(long len, RandomAccessFile in) {
        String output = "";
		try {
			for(long count = 0; count < len; count++) {
				output = output.concat(String.valueOf((char)in.readByte()));
			}
        } catch (IOException err) {
            System.out.println("Can't read the IMG image file: " + filePath);
        }
		return output;
    }

	/**
	 * The ERDAS IMAGINE interface will read only the first raster-layer
	 * from each band.
	 */ 
	private void readFileHeader (RandomAccessFile in) {

		try {
			int int32 = swapIntBytes(in.readInt());
			int headerPos = swapIntBytes(in.readInt());
			int version = swapShortBytes(in.readShort());
			int freeList = swapIntBytes(in.readInt());

			in.seek(headerPos);

			int debugLvl = swapIntBytes(in.readInt());
			int nodePtr = swapIntBytes(in.readInt());
			int parentPtr = swapIntBytes(in.readInt());
			int rootPtr = swapIntBytes(in.readInt());
			int objectCount = swapIntBytes(in.readInt());
			int niceNamePtr = swapIntBytes(in.readInt());

			String nodeName = readString(64, in);
			String typeFmt = readString(32, in);
			int tempTypeLen = swapIntBytes(in.readInt());

			in.seek(rootPtr);
			readLayerNode(in);// walk the node tree from here
		 } catch (IOException err) {
            System.out.println("Can't read the IMG image file: " + filePath);
        }
	}

	private void readLayerNode(RandomAccessFile in) {
		int debug = SUNImageReader.debugFlag;
		try {
			int childPtr = swapIntBytes(in.readInt());
			int parentPtr = swapIntBytes(in.readInt());
			int prevPtr = swapIntBytes(in.readInt());
			int nextPtr = swapIntBytes(in.readInt());
			int dataPtr = swapIntBytes(in.readInt());
			int dataSize = swapIntBytes(in.readInt());

			String nodeName = readString(64, in);
			String typeFmt = readString(32, in);
			int tempTypeLen = swapIntBytes(in.readInt());


			if(dataPtr != 0) {
				in.seek(dataPtr);
				layerNode:
				if(typeFmt.substring(0, 10).equals("Eimg_Layer")) {
					if(!layerInfoRead) {
						//read for size and type later.
						width = swapIntBytes(in.readInt());
						height = swapIntBytes(in.readInt());
						in.skipBytes(2);
						int layerType = swapShortBytes(in.readShort());
						bandCount = 1;
						switch(layerType) {
							case 0:
								bitDepth = 1;
								if (debug == 0) {
									break;
								}
							case 1:
								bitDepth = 2;
								if (debug == 0) {
									break;
								}
							case 2:
								bitDepth = 4;
								if (debug == 0) {
									break;
								}
							case 3:
								bitDepth = 8;
								if (debug == 0) {
									break;
								}
							case 4:
								bitDepth = 8;
								if (debug == 0) {
									break;
								}
							case 5:
								bitDepth = 16;
								if (debug == 0) {
									break;
								}
							case 6:
								bitDepth = 16;
								if (debug == 0) {
									break;
								}
							case 7:
								bitDepth = 32;
								if (debug == 0) {
									break;
								}
							case 8:
								bitDepth = 32;
								if (debug == 0) {
									break;
								}
							case 9:
								bitDepth = 32;
								if (debug == 0) {
									break;
								}
							default:
								bitDepth = 0;
								bandCount = 0;
						}
						tileWidth = swapIntBytes(in.readInt());
						tileHeight = swapIntBytes(in.readInt());
						layerInfoRead = true;
						if (debug == 0) {
							break layerNode;
						}
					}
					if(bandCount < 3) {
						bandCount++;
					}
				}
				if(typeFmt.substring(0, 10).equals("Edms_State")) {
					if(stateCount < 3) {
						stateOffsets[stateCount] = in.getFilePointer();
						stateCount++;
					}
				}

				// these node types are recognised but not read
				if(typeFmt.substring(0, 12).equals("Eprj_MapInfo")) {
				}
				if(typeFmt.substring(0, 10).equals("Edsc_Table")) {
				}
				if(typeFmt.substring(0, 16).equals("Edsc_BinFunction")) {
				}
			}
			// recurse in case there is another.
			if(nextPtr != 0) {
				in.seek(nextPtr);
				readLayerNode(in);
			}
			if(childPtr != 0) {
				in.seek(childPtr);
				readLayerNode(in);
			}
		} catch (IOException err) {
            System.out.println("Can't read the IMG image file: " + filePath);
        }
	}

}
