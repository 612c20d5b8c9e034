/*
 * Holds two lines, a point and one polygon per line, addressed by side 0 for first and 1 for
 * second; any other side throws IllegalArgumentException. The comparison methods pass CloseUtils
 * this pair's line index, the other pair's index on the same side, and this pair's polygon.
 */
package geom;

import app.serial.support.CloseUtils;

public final class LinePair {
	public final Line first;
	public final Line second;
	public final Point2 point;
	public final Polygon firstSpan;
	public final Polygon secondSpan;

	public LinePair(Line first_, Line second_, Point2 point_, Polygon firstSpan_, Polygon secondSpan_) {
		super();
		first = first_;
		second = second_;
		point = point_;
		firstSpan = firstSpan_;
		secondSpan = secondSpan_;
	}

	public boolean isWithin(LinePair neighbour, int polySide) {
		return CloseUtils.isWithin(this.indexAt(polySide), neighbour.indexAt(polySide), this.rangeAt(polySide));
	}

	public boolean isCovering(LinePair face, int polySide) {
		return CloseUtils.isCovering(this.indexAt(polySide), face.indexAt(polySide), this.rangeAt(polySide));
	}

	// The first and last vertex indices wrap around to 0
	public int wrappedIndex(LinePair face, int polySide) {
		int a = indexAt(polySide);
		int b = face.indexAt(polySide);
		Polygon poly = rangeAt(polySide);
		int c = Math.max(a, b);
		int d = Math.min(a, b);
		// Example: in a five-vertex polygon, indices 4 and 0 give 0, while indices 2 and 3 give 3.
		if (c == poly.vertexCount() - 1 && d == 0) {
			return 0;
		} else {
			return c;
		}
	}

	public Line lineAt(int side) {
		Line a;
		if (side == 0) {
			a = first;
		} else if (side == 1) {
			a = second;
		} else {
			// Unlike indexAt and rangeAt, this throws without the side in the message.
			throw new IllegalArgumentException();
		}
		return a;
	}

	public int indexAt(int side) {
		int a;
		if (side == 0) {
			a = first.lineIdx;
		} else if (side == 1) {
			a = second.lineIdx;
		} else {
			throw new IllegalArgumentException(String.valueOf(side));
		}
		return a;
	}

	public Polygon rangeAt(int side) {
		Polygon a;
		if (side == 0) {
			a = firstSpan;
		} else if (side == 1) {
			a = secondSpan;
		} else {
			throw new IllegalArgumentException(String.valueOf(side));
		}
		return a;
	}
}
