/*
 * Supplies planar squared distances to the simplifier and reads coordinates through a
 * PointExtractor. The extractor built by the one-argument constructor casts each element to Point,
 * so elements must implement it.
 */
package eu.quatavan.maps.simplify;

public class Simplify<T> extends AbstractSimplify<T> {

	private final PointExtractor<T> pointExtractor;

	public Simplify(T[] sampleArray) {
		super(sampleArray);
		this.pointExtractor = new PointExtractor<T>() {

			@Override
			public double getX(T point) {
				return ((Point) point).getX();
			}

			@Override
			public double getY(T point) {
				return ((Point) point).getY();
			}
		};
	}

	public Simplify(T[] sampleArray, PointExtractor<T> pointExtractor) {
		super(sampleArray);
		this.pointExtractor = pointExtractor;
	}

	@Override
	public double getSquareDistance(T p1, T p2) {
		double dx = pointExtractor.getX(p1) - pointExtractor.getX(p2);
		double dy = pointExtractor.getY(p1) - pointExtractor.getY(p2);

		return dx * dx + dy * dy;
	}

	@Override
	public double getSquareSegmentDistance(T p, T p1, T p2) {
		double x = pointExtractor.getX(p1), y = pointExtractor.getY(p1);
		double x2 = pointExtractor.getX(p2), y2 = pointExtractor.getY(p2);
		double x1 = pointExtractor.getX(p), y1 = pointExtractor.getY(p);

		double dx = x2 - x, dy = y2 - y;

		// When p1 and p2 coincide, the division is skipped and the distance is measured to p1.
		if (dx != 0 || dy != 0) {

			// t is the projection of p onto p1-p2 as a fraction of the segment, and it is clamped:
			// above 1 measures to p2, at or below 0 to p1. For p1 (0,0), p2 (2,0) and p (1,1), t
			// is 0.5, the foot is (1,0) and the result is 1.
			double t = ((x1 - x) * dx + (y1 - y) * dy) / (dx * dx + dy * dy);

			if (t > 1) {
				x = x2;
				y = y2;

			} else if (t > 0) {
				x += dx * t;
				y += dy * t;
			}
		}

		dx = x1 - x;
		dy = y1 - y;

		return dx * dx + dy * dy;
	}
}
