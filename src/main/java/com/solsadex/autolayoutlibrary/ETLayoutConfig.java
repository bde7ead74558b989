package com.solsadex.autolayoutlibrary;

/**
 * Settings read by ETLayouter while building and rating layout trials.
 */
interface ETLayoutConfig {
    enum PartitionType {UseOptimalAR, RegularGrid};

    double minDistance();
    double minBorderDistance();
    PartitionType partitionType();
    ETRating ratingType();
    /**
     * Implementations may ignore imageCount.
     */
    int countTrials(int imageCount);    //number of trials to find the best layout at random
    boolean decreaseLayoutRectsToImageAspectRatio();
}
