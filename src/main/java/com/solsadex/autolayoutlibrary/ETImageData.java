package com.solsadex.autolayoutlibrary;

import java.util.UUID;

/**
 * equals is not overridden, so an ETLayoutData lookup needs this instance or its copy-constructed
 * twin only if the same id logic is used elsewhere.
 */
public class ETImageData {
    private final String myPath;
    private final int myWidth, myHeight;
    private final String myId;

    /**
     * @param path path of the image
     * @param width image width in pixel. This is used to compute the aspect ratio of the image
     * @param height image height
     */
    public ETImageData(String path, int width, int height) {
        myPath = path;
        myWidth = width;
        myHeight = height;
        // The random UUID makes ids differ even for the same path. The copy constructor keeps the
        // id.
        myId = path + UUID.randomUUID().toString();
    }

    public ETImageData(ETImageData other) {
        myPath = other.getMyPath();
        myWidth = other.width();
        myHeight = other.height();
        myId = other.myId;
    }

    public int height() {
        return myHeight;
    }

    public int width() {
        return myWidth;
    }

    public String getMyPath() {
        return myPath;
    }

    public String id() {
        return myId;
    }

    /**
     * The cast avoids integer division, so 800x600 gives 1.333. A height of 0 gives infinity or
     * NaN.
     */
    double aspectRatio() { return (double) width() / height(); }

    @Override
    public String toString() {
        return "ETImageData(\"" + myPath + "\"," + width() + "x" + height() + ")";
    }
}
