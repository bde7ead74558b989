package com.solsadex.autolayoutlibrary;

import java.util.List;

/**
 * Higher values are better; ETLayouter keeps the trial with the highest rating. Both lists are
 * index-aligned.
 */
interface ETRating {
    /**
     * @return rating of how well the actual real size of the image rectangles matches the aspect
     * ratios and total area of the respective images
     * @param planned_rects the rectangle areas for which the images were planned
     * @param real_rects  actual image rectangles for which the images were finally fit into
     */
    Double eval(List<ETRect> planned_rects, List<ETRect> real_rects);
}
