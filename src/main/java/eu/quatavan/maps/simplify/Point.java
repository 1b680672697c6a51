package eu.quatavan.maps.simplify;

/**
 * Classes implementing this interface can be simplified with <code>Simplify</code> directly
 */
public interface Point {

	/**
	 * @return the X value of the point
	 */
	public double getX();

	/**
	 * @return the Y value of the point
	 */
	public double getY();
}
