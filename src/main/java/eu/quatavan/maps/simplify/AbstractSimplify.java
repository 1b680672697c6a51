/*
 * Reduces a polyline of generic points to fewer points within a distance tolerance. simplify can
 * run a quick radial-distance pass first and always runs a Douglas-Peucker pass after it. Both
 * passes rely on the distance methods a subclass supplies, and both build their result arrays with
 * sampleArray's element type.
 */
package eu.quatavan.maps.simplify;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

abstract class AbstractSimplify<T> {

	/**
	 * Given to List.toArray so that the returned arrays have the runtime element type T.
	 */
	private T[] sampleArray;

	protected AbstractSimplify(T[] sampleArray) {
		this.sampleArray = sampleArray;
	}

	public T[] simplify(T[] points, double tolerance, boolean highestQuality) {
		// Both passes compare squared distances, so the tolerance is squared once here: a
		// tolerance of 2 is compared against 4.
		double sqTolerance = tolerance * tolerance;
		T[] p = points;

		if (!highestQuality) {
			p = simplifyRadialDistance(p, sqTolerance);
		}
		p = simplifyDouglasPeucker(p, sqTolerance);
		return p;
	}

	T[] simplifyRadialDistance(T[] points, double sqTolerance) {
		T point = null;

		// Needs at least one point. A point is kept only when it lies farther than the tolerance
		// from the last kept point, so a run of close points collapses into its first member.
		T prevPoint = points[0];
		List<T> newPoints = new ArrayList<T>();
		newPoints.add(prevPoint);

		for (int i = 1; i < points.length; i++) {
			point = points[i];

			if (getSquareDistance(point, prevPoint) > sqTolerance) {
				newPoints.add(point);
				prevPoint = point;
			}
		}
		// always keep the last point
		if (point != null && prevPoint != point) {
			newPoints.add(point);
		}

		return newPoints.toArray(sampleArray);
	}

	T[] simplifyDouglasPeucker(T[] points, double sqTolerance) {
		// Both endpoints are always kept. A stack of index ranges replaces recursion, and the
		// BitSet keeps the output in input order.
		BitSet retainedPoints = new BitSet(points.length);
		retainedPoints.set(0);
		retainedPoints.set(points.length - 1);
		List<Range> stack = new ArrayList<Range>();
		stack.add(new Range(0, points.length - 1));
		int index;
		double maxSqDist;
		double sqDist;

		Range currentRange;
		while (!stack.isEmpty()) {
			currentRange = stack.remove(stack.size() - 1);
			index = -1;
			maxSqDist = 0;

			for (int i = currentRange.first + 1; i < currentRange.last; i++) {
				sqDist = getSquareSegmentDistance(points[i], points[currentRange.first], points[currentRange.last]);

				if (sqDist > maxSqDist) {
					index = i;
					maxSqDist = sqDist;
				}
			}

			// sqTolerance is never negative, so index is always set once this test passes.
			if (maxSqDist > sqTolerance) {
				retainedPoints.set(index);

				stack.add(new Range(currentRange.first, index));
				stack.add(new Range(index, currentRange.last));
			}
		}

		List<T> newPoints = new ArrayList<T>(retainedPoints.cardinality());

		for (int i = retainedPoints.nextSetBit(0); i >= 0; i = retainedPoints.nextSetBit(i + 1)) {
			newPoints.add(points[i]);
		}

		return newPoints.toArray(sampleArray);
	}

	public abstract double getSquareDistance(T p1, T p2);

	public abstract double getSquareSegmentDistance(T p, T p1, T p2);

	private static class Range {
		int first;
		int last;

		private Range(int first, int last) {
			this.first = first;
			this.last = last;
		}
	}
}
