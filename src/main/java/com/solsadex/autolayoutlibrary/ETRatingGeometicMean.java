/*
 * Combines several ratings into one score: the n-th root of the product of their scores.
 */
package com.solsadex.autolayoutlibrary;

import java.util.List;

class ETRatingGeometicMean implements ETRating {
    private final List<ETRating> myRatings;

    public ETRatingGeometicMean(List<ETRating> ratings) {
        myRatings = ratings;
    }

    @Override
    public Double eval(List<ETRect> planned_rects, List<ETRect> real_rects) {
        double result = 1;
        for(ETRating rating:myRatings) {
            result *= rating.eval(planned_rects, real_rects);
        }
        // E.g. scores 4 and 9 give sqrt(36) = 6, and any zero score makes the result zero.
        return Math.pow(result, 1.0/myRatings.size());
    }
}
