/*
 * Represents a binary tree of cuts that splits a rectangle into sub-rectangles, where a null child
 * stands for one undivided region. The cut method walks the tree depth-first, first child before
 * second, so its rectangles line up with the image order used by ETLayouter, which sets each
 * node's orientation, relative value and space before cutting. cutCount gives the number of
 * regions, and sections counts regions along one orientation.
 */
package com.solsadex.autolayoutlibrary;

import java.util.ArrayList;
import java.util.List;

class ETCut {
    enum Orientation {
        Horizontal, Vertical;

        public String toString() {
            if (this == Horizontal) {
                return "Horizontal";
            } else {
                return "Vertical";
            }
        }
    };

    /**
     * Horizontal places the two parts side by side along x, and Vertical stacks them along y.
     */
    Orientation myOrientation = Orientation.Horizontal;
    double myRelativeValue = 0.5; //relative section, where to cut
    double mySpace = 0.0; //space between cut image parts

    //List of sub-cuts
    ETCut myFirstChild = null;
    ETCut mySecondChild = null;

    /**
     * A null child counts as 1, so a cut with no children yields 2, and each cut added to the tree
     * adds one region.
     */
    static int cutCount(ETCut cut){
        if(null == cut)
            return 1;
        return cutCount(cut.myFirstChild)+cutCount(cut.mySecondChild);
    }

    static List<ETRect> cut(ETCut cut, ETRect rect){
        List<ETRect> result = new ArrayList<ETRect>();
        if(null == cut)
            result.add(rect);
        else {
            ETPair<ETRect, ETRect> rects = cut.singleCut(rect); //cut rect using this cut
            //add cuts of first- and second child
            result.addAll(cut(cut.myFirstChild, rects.first));
            result.addAll(cut(cut.mySecondChild, rects.second));
        }
        return result;
    }

    /**
     * Cuts of the same orientation add both sides, and crossing cuts take the larger side; e.g. a
     * Horizontal cut whose second child is a Vertical cut gives 1 + max(1, 1) = 2 along
     * Horizontal.
     */
    static int sections(ETCut cut, Orientation orientation){
        if(null == cut)
            return 1;
        int sections1 = sections(cut.myFirstChild, orientation);
        int sections2 = sections(cut.mySecondChild, orientation);
        if(orientation==cut.myOrientation)
            return sections1+sections2; //同じorientationなら、それの部分の数を足す
        else {
            //異なるorientationなら、2つの部分のうち、部分の数が多い方をとる
            //（この方向の部分数は、cutによる部分数によるので）
            return sections1>=sections2 ? sections1 : sections2;
        }
    }

    private ETPair<ETRect,ETRect> singleCut(ETRect rect){
        ETRect first = null, second = null;
        // The gap is split in proportion to myRelativeValue; e.g. Horizontal, left 0, width 100,
        // value 0.5, space 10 gives middle 50, the first part ending at 45 and the second starting
        // at 55.
        double space1 = myRelativeValue*mySpace, space2 = (1.0-myRelativeValue)*mySpace;
        switch(myOrientation) {
            case Horizontal:
                double middle = rect.left+myRelativeValue*rect.width();
                first = new ETRect(rect.left, rect.top, middle-space1, rect.bottom); //cut off space1
                second = new ETRect(middle+space2, rect.top, rect.right, rect.bottom);
                break;
            case Vertical:
                middle = rect.top+myRelativeValue*rect.height();
                first = new ETRect(rect.left, rect.top, rect.right, middle-space1); //cut off space1
                second = new ETRect(rect.left, middle+space2, rect.right, rect.bottom);
                break;
        }
        return new ETPair<ETRect,ETRect>(first,second);
    }
}
