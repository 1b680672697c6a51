/*
 * Plain rating data: an average, a total count and five numbered count fields.
 */
package eu.quatavan.rest.model.common;

public class Rating {

    public float avgRating;

    public int noRatings;

    public int noRatings1;
    public int noRatings2;
    public int noRatings3;
    public int noRatings4;
    public int noRatings5;

}
