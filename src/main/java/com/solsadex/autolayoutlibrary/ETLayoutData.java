package com.solsadex.autolayoutlibrary;

import java.util.HashMap;

/**
 * Maps each image, as the key, to its layout rectangle.
 */
public class ETLayoutData extends HashMap<ETImageData,ETRect> {
   //Mapping from ETImageData to a layout rectangle
}
