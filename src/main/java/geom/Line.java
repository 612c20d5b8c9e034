/*
 * Immutable segment between two points, tagged with lineIdx, which LinePair reads as a vertex
 * index into a polygon. Equality and hashing cover both endpoints and the index.
 */
package geom;

public final class Line extends Segment {
	public final double x0;
	public final double y0;
	public final double x1;
	public final double y1;
	public final int lineIdx;

	public Line(Point2 start, Point2 end, int lineIdx_) {
		this(start.x, start.y, end.x, end.y, lineIdx_);
	}

	public Line(double x0_, double y0_, double x1_, double y1_, int lineIdx_) {
		super();
		x0 = x0_;
		y0 = y0_;
		x1 = x1_;
		y1 = y1_;
		lineIdx = lineIdx_;
	}

	@Override
	public double startX() {
		return x0;
	}

	@Override
	public double startY() {
		return y0;
	}

	@Override
	public double endX() {
		return x1;
	}

	@Override
	public double endY() {
		return y1;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Line)) {
			return false;
		}
		final Line that = ((Line) other);
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
		// equals consistent with Double.hashCode below.
		if (Double.compare(x0, that.x0) != 0) {
			return false;
		}
		if (Double.compare(y0, that.y0) != 0) {
			return false;
		}
		if (Double.compare(x1, that.x1) != 0) {
			return false;
		}
		if (Double.compare(y1, that.y1) != 0) {
			return false;
		}
		// Lines with identical coordinates but different indices are unequal.
		if (lineIdx != that.lineIdx) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result;
		// Folds the same five fields that equals compares, multiplying by 31 at each step.
		result = Double.hashCode(x0);
		result = result * 31 + Double.hashCode(y0);
		result = result * 31 + Double.hashCode(x1);
		result = result * 31 + Double.hashCode(y1);
		result = result * 31 + Integer.hashCode(lineIdx);
		return result;
	}

	@Override
	public String toString() {
		return "Line(x0=" + x0 + ", y0=" + y0 + ", x1=" + x1 + ", y1=" + y1 + ", lineIdx=" + lineIdx + ")";
	}
}
