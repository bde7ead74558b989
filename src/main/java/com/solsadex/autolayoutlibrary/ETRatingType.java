package com.solsadex.autolayoutlibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Each constant rates the rectangle areas. Only AverageFit reads the planned areas.
 */
enum ETRatingType implements ETRating {
    AverageFit { //Gives high values if image size is close to the planned size.
        @Override
        public Double evalPrivate(List<Double> planned_areas, List<Double> real_areas) {
            double result = 0.0;
            for(int i=0; i<planned_areas.size(); ++i) {
                // The lists must be index-aligned and the same length. Empty input divides 0 by 0.
                result += real_areas.get(i)/planned_areas.get(i);
            }
            return result/planned_areas.size();
        }
    },
    TotalArea { //Gives high values if total area of all images is big.
        @Override
        public Double evalPrivate(List<Double> planned_areas, List<Double> real_areas) {
            double result = 0;
            for(int i=0; i<real_areas.size(); ++i) {
                result += real_areas.get(i);
            }
            return result;
        }
    },
    MinimalArea { //Gives high values if minimal area of an image is big, i.e., also small images dominate a layout
        @Override
        public Double evalPrivate(List<Double> planned_areas, List<Double> real_areas) {
            double result = 0;
            if(!real_areas.isEmpty()) {
                // Starting from the first area keeps the minimum correct. An empty list yields 0.
                result = real_areas.get(0);
            }
            for(Double area:real_areas) {
                result = Math.min(result, area);
            }
            return result;
        }
    },
    GeometricMeanArea { //Gives high values if geometric mean of areas of all images is big.
        @Override
        Double evalPrivate(List<Double> planned_areas, List<Double> real_areas) {
            double result = 0;
            for(Double area:real_areas) {
                // Summing logs and taking exp gives the geometric mean: areas 2 and 8 give 4. Any
                // zero area yields 0; an empty list yields NaN.
                result += Math.log(area);
            }
            return Math.exp(result/real_areas.size());
        }
    };

    abstract Double evalPrivate(List<Double> planned_areas, List<Double> real_areas);

    @Override
    public Double eval(List<ETRect> planned_rects, List<ETRect> real_rects) {
        return evalPrivate(getAreaValues(planned_rects), getAreaValues(real_rects));
    }

    private List<Double> getAreaValues(List<ETRect> rects) {
        List<Double> areaValues = new ArrayList<Double>();
        for(ETRect rect: rects) {
            areaValues.add(rect.areaValue());
        }
        return areaValues;
    }

}
