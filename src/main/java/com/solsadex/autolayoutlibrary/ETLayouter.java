package com.solsadex.autolayoutlibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Random search: builds many random cut trees and keeps the layout with the best rating.
 */
public class ETLayouter {
    private Random generator = new Random();

    /**
     * Create an automatic layout for given image data
     * @param images list of image data to be organised in a grid
     * @param rect page rectangle with width/height to place images in
     * @return ETLayoutData of an automatic layout for given image data
     */
    public ETLayoutData createLayout(List<ETImageData> images, ETRect rect) {
        return createLayout(images, rect, new ETLayoutConfigAuto(rect, images));
    }

    /**
     * Create an automatic layout for given image data
     * @param images list of image data to be organised in a grid
     * @param rect page rectangle with width/height to place images in
     * @param minBorderDistance minimal allowed border space for all images
     * @return ETLayoutData of an automatic layout for given image data
     */
    public ETLayoutData createLayout(List<ETImageData> images, ETRect rect, double minBorderDistance) {
        return createLayout(images, rect, new ETLayoutConfigAuto(rect, images, minBorderDistance));
    }

    private ETLayoutData createLayout(List<ETImageData> images, ETRect rect,
                                      ETLayoutConfig config) {
        ETLayoutData result = new ETLayoutData();
        // No images means no trials; an empty map is returned.
        if(images.isEmpty())
            return result;

        int countTrials = config.countTrials(images.size());
        double maximalRating = 0.0;
        for(int i=0; i<countTrials; ++i) {
            ETHandle<Double> layoutRating = new ETHandle<Double>(0.0);
            ETLayoutData trialResult = createLayoutTrial(images, rect, layoutRating, config);
            // A trial must beat the best so far by more than 1%, so near-ties keep the earlier
            // layout. A trial rated 0 is never taken.
            if(maximalRating * 1.01 < layoutRating.value) {
                maximalRating = layoutRating.value;
                result = trialResult;
            }
        }
        return result;
    }

    private ETLayoutData createLayoutTrial(List<ETImageData> images, ETRect rect,
                                           ETHandle<Double> layoutRating, ETLayoutConfig config) {
        // The images are shuffled so trials also vary which image lands in which cell.
        List<ETImageData> newImages = orderRandomly(images);
        ETLayoutData result = new ETLayoutData();
        //create random page cut partition
        ETCut myPageCut = null;
        // n images need n-1 cuts. A single image leaves the cut null, and the whole rectangle is
        // used.
        while (ETCut.cutCount(myPageCut) < newImages.size())
            myPageCut = addCut(myPageCut, new ETCut());

        //get page size
        double borderDist = config.minBorderDistance();
        // The page is inset by the border distance on all four sides.
        ETRect boundRect = new ETRect(rect.left + borderDist, rect.top + borderDist, rect.right - borderDist, rect.bottom - borderDist);
        ETRect layoutRect = boundRect;

        // This must run before ETCut.cut, because it sets the orientation, position and space that
        // cut reads.
        fitPageCuts(myPageCut, layoutRect, newImages, config);
        List<ETRect> orig = ETCut.cut(myPageCut, layoutRect);
        List<ETRect> fit_rects = fitRects(newImages, orig);
        // The rating always compares planned and aspect-fitted rectangles, whichever set is
        // stored.
        layoutRating.value = config.ratingType().eval(orig, fit_rects);
        if (config.decreaseLayoutRectsToImageAspectRatio()) {
            orig = fit_rects;
        }
        // Leaf i gets image i, matching the split order used in fitPageCuts.
        for (int i = 0; i < orig.size(); ++i) {
            result.put(newImages.get(i), orig.get(i));
        }
        return result;
    }

    /**
     * Shrinks each cell to its image aspect ratio around the cell center. For a 200x100 cell and
     * ratio 1, the result is 100 wide and centered.
     */
    private List<ETRect> fitRects(List<ETImageData> images, List<ETRect> rects){
        List<ETRect> result = new ArrayList<ETRect>();
        for(int i=0; i< rects.size(); ++i) {
            double ar = images.get(i).aspectRatio();
            ETRect r = new ETRect(rects.get(i)); //create a local copy
            if(ar > r.width()/r.height()) {
                double w = r.width()/ar; //new height fitting the aspect ratio, width stays the same
                double avg = 0.5*(r.top+r.bottom); //vertical center stays the same
                r.top = avg-0.5*w;
                r.bottom = avg+0.5*w;
            } else {
                double h = r.height()*ar; //new width fitting the aspect ratio, height stays the same
                double avg = 0.5*(r.left+r.right); //horizontal center stays the same
                r.left = avg-0.5*h;
                r.right = avg+0.5*h;
            }
            result.add(r);
        }
        return result;
    }

    private void fitPageCuts(ETCut cut, ETRect r, List<ETImageData> images, ETLayoutConfig config){
        if (cut==null)
            return;

        //divide images into two sets using the first child of the cut
        int divide = ETCut.cutCount(cut.myFirstChild);
        List<ETImageData> first = images.subList(0, divide);
        List<ETImageData> second = images.subList(divide, images.size());

        //call fitPageCuts recursively on both children
        fitPageCuts(cut.myFirstChild,r,first, config);
        fitPageCuts(cut.mySecondChild,r,second, config);

        double a1 = optimalAspectRatio(cut.myFirstChild, first); //aspect ratio 1st part
        double a2 = optimalAspectRatio(cut.mySecondChild, second); //aspect ratio 2nd part
        double a = Math.sqrt(a1 * a2); //geometric mean - preferred layout aspect ratio

        double layoutAspectRatio = r.width() / r.height();

        //The bigger layoutAspectRatio compared to a, the more likely a horizontal orientation. 0 <= pick < a+layoutAspectRatio
        double pick = random()*(a+layoutAspectRatio);
        cut.myOrientation = (pick<layoutAspectRatio) ? ETCut.Orientation.Horizontal : ETCut.Orientation.Vertical;

        cut.mySpace = config.minDistance();

        switch (config.partitionType()) {
            case UseOptimalAR: {
                // Stacked parts share the width, so their heights scale with the inverse ratios.
                // Side by side with a1 = 2 and a2 = 1, the cut lies at 2/3.
                if (cut.myOrientation != ETCut.Orientation.Horizontal) {
                    a1 = 1.0 / a1;
                    a2 = 1.0 / a2;
                }
                cut.myRelativeValue = a1 / (a1 + a2);
                break;
            }
            case RegularGrid:
                // Splits by section count: 2 and 1 sections put the cut at 2/3.
                double d1 = ETCut.sections(cut.myFirstChild, cut.myOrientation);
                double d2 = ETCut.sections(cut.mySecondChild, cut.myOrientation);
                cut.myRelativeValue = d1 / (d1 + d2);
                break;
        }
    }

    /**
     * Aspect ratio that a subtree fills best. Side by side, ratios add; stacked, inverses add. Two
     * squares give 2 or 0.5.
     */
    private double optimalAspectRatio(ETCut cut, List<ETImageData> iterator) {
        if(iterator.isEmpty()) {
            // An empty set is neutral.
            return 1.0;
        } else if(cut==null){
            return iterator.get(0).aspectRatio(); //1st child - single image
        } else {
            //Divide ETImageData into two sets according to the first child of the ETCut
            int divide = ETCut.cutCount(cut.myFirstChild);
            double a1 = optimalAspectRatio(cut.myFirstChild, iterator.subList(0, divide));
            double a2 = optimalAspectRatio(cut.mySecondChild, iterator.subList(divide, iterator.size()));
            if (ETCut.Orientation.Horizontal == cut.myOrientation)
                //horizontal aspect ratio
                return a1 + a2;
            else
                //vertical aspect ratio
                return 1.0 / (1.0 / a1 + 1.0 / a2);
        }
    }

    private List<ETImageData> orderRandomly(List<ETImageData> images) {
        List<ETImageData> result = new ArrayList<ETImageData>();
        for(ETImageData image:images) {
            // Insertion at a random index from 0 to size gives a random order. nextFloat is below
            // 1, so the index never exceeds size.
            int index = (int)(random()*((float)result.size()+1));
            result.add(index,image);
        }
        return result;
    }

    double random() {
        return generator.nextFloat();
    }

    /**
     * Walks down a random path to an empty slot and places subcut there, so each call raises
     * cutCount by one.
     */
    private ETCut addCut(ETCut maincut, ETCut subcut) {
        if(null == maincut) {
            return subcut;
        } else if(random()<0.5) {
            //add subcut randomly below the first or the second child
            maincut.myFirstChild = addCut(maincut.myFirstChild, subcut);
            return maincut;
        } else {
            maincut.mySecondChild = addCut(maincut.mySecondChild, subcut);
            return maincut;
        }
    }
}
