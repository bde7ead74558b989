/*
 * Axis-aligned rectangle in double coordinates that stores its edges, with bottom below top; width
 * and height are derived, and the setters move only right or bottom.
 */
package com.solsadex.autolayoutlibrary;

public class ETRect {
    public double top = 0.0, bottom = 0.0, left = 0.0, right = 0.0;

    /**
     * Arguments come in the order left, top, right, bottom, unlike the order of the field
     * declarations.
     */
    public ETRect(double left0, double top0, double right0, double bottom0) {
        top = top0; left = left0; right = right0; bottom = bottom0;
    }

    public ETRect(ETRect rect){
        this(rect.left, rect.top, rect.right, rect.bottom);
    }

    public double width() { return right-left; }

    public double height() { return bottom-top; }

    public void setWidth(double width0) { right = left + width0; }

    public void setHeight(double height0) { bottom = top + height0; }

    public double areaValue() {
        return width()*height();
    }

    public String toString() {
        return "ETRect([" + left + "-" + right + "],[" + top + "-" + bottom + "])";
    }
}
