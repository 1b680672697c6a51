/*
 * Reads X and Y coordinates from point objects of any type.
 */
package eu.quatavan.maps.simplify;

public interface PointExtractor<T> {

	public double getX(T point);

	public double getY(T point);
}
