package com.esri.mo2.ext.img;

/**
 * SUNImageReader holds the debug flag that IMGImageReader reads. 0, the default, is the normal path.
 */
public class SUNImageReader {

    public static int debugFlag = 0;

}
