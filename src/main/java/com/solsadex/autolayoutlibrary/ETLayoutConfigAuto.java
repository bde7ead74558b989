/*
 * Derives layout settings from the page rectangle and the image count. The gap between images
 * shrinks as the shorter page side shrinks or the image count grows. The partition uses optimal
 * aspect ratios, and layouts are rated by the geometric mean of the smallest image area and the
 * geometric-mean area. The trial count is 200 × (3 + image count), e.g. 10 images give 2600, and
 * it reaches the 5000 cap at 22 images.
 */
package com.solsadex.autolayoutlibrary;

import java.util.ArrayList;
import java.util.List;

class ETLayoutConfigAuto implements ETLayoutConfig {
    final double myMinDistance, myMinBorderDistance;
    final PartitionType myPartitionType;
    final ETRating myRating;
    final int myCountTrials;

    ETLayoutConfigAuto(ETRect rect, List<ETImageData> images) {
        //Image number defines space between images
        double spaceinfluence = Math.sqrt(images.size()) + 1.0;
        // E.g. a 1000x500 page with 9 images: spaceinfluence is 4, so the gap is 500 / 25 / 4 =
        // 5.0.
        myMinDistance = Math.min(rect.width(), rect.height()) / 25.0 / spaceinfluence;
        myMinBorderDistance = myMinDistance;
        myPartitionType = PartitionType.UseOptimalAR;

        List<ETRating> ratings = new ArrayList<ETRating>();
        ratings.add(ETRatingType.MinimalArea);   //avoid small images
        ratings.add(ETRatingType.GeometricMeanArea);
        myRating = new ETRatingGeometicMean(ratings);

        //number of trials grows with the image count, capped at 5000
        myCountTrials = Math.min(5000, 200*(3+((int)Math.pow(images.size(),1.0))));
    }

    ETLayoutConfigAuto(ETRect rect, List<ETImageData> images, double minBorderDistance) {
        //Image number defines space between images
        double spaceinfluence = Math.sqrt(images.size()) + 1.0;
        myMinDistance = Math.min(rect.width(), rect.height()) / 25.0 / spaceinfluence;
        // A negative argument falls back to the computed gap, while zero is kept and lets images
        // touch the page edge.
        if(minBorderDistance >= 0) {
            myMinBorderDistance = minBorderDistance;
        } else {
            myMinBorderDistance = myMinDistance; //same as general min distance
        }
        myPartitionType = PartitionType.UseOptimalAR;

        List<ETRating> ratings = new ArrayList<ETRating>();
        ratings.add(ETRatingType.MinimalArea);   //avoid small images
        ratings.add(ETRatingType.GeometricMeanArea);
        myRating = new ETRatingGeometicMean(ratings);

        //number of trials grows with the image count, capped at 5000
        myCountTrials = Math.min(5000, 200*(3+((int)Math.pow(images.size(),1.0))));
    }

    public double minDistance() { return myMinDistance; }
    public double minBorderDistance() { return myMinBorderDistance; }
    public PartitionType partitionType() { return myPartitionType; }
    public ETRating ratingType() { return myRating; }
    /**
     * The argument is ignored, because the count was fixed at construction from the image list.
     */
    public int countTrials(int imageCount) { return myCountTrials; }
    /**
     * Returning false keeps the planned cut rectangles in the final layout rather than the
     * aspect-fitted ones.
     */
    public boolean decreaseLayoutRectsToImageAspectRatio() { return false;}
}
