/*
 * Groups a list of shapes into one rigid shape. The constructor folds the parts pairwise into an
 * area-weighted center, stores each part's offset from that center in parts, and sums a moment of
 * inertia about the center. rotate and moveBy then move every part and keep the center and the
 * offsets consistent. Bounds, area and containment are answered by scanning the parts. The list
 * must be non-empty and must keep its order, since offsets are matched to parts by index.
 */
package geom;

import app.serial.support.CloseUtils;
import app.util.SupportUtils;
import kotlin.collections.CollectionsKt;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class CompositeShape implements Shape {
	public final double momentOfInertia;
	/**
	 * Offsets from center to each part's center, indexed like parts_; rotate replaces entries with
	 * polar vectors.
	 */
	public final Vector[] parts;
	public Point2 center;
	public double angle;
	public final List<? extends Shape> parts_;

	public CompositeShape(List<? extends Shape> parts_init) {
		super();
		parts_ = parts_init;
		Shape single = (Shape) CollectionsKt.singleOrNull(parts_init);
		// With one part this takes that part's angle; with more, the direction from the first
		// part's center to the last one's. An empty list fails here in CollectionsKt.first, before
		// the reduction check below.
		angle = single != null ? single.getAngle()
				: ((Shape) CollectionsKt.first(parts_init)).getCenter().angleTo(((Shape) CollectionsKt.last(parts_init)).getCenter());
		Iterable<? extends Shape> a = parts_;
		List<WeightedCenter> d = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(a, 10));
		for (Shape it : a) {
			d.add(new WeightedCenter(it.getArea(), it.getCenter()));
		}
		// Area-weighted centroid of all parts
		Iterator<WeightedCenter> i = d.iterator();
		if (!i.hasNext()) {
			throw new UnsupportedOperationException("Empty collection can't be reduced.");
		}
		WeightedCenter c = i.next();
		while (i.hasNext()) {
			WeightedCenter back = i.next();
			WeightedCenter front = c;
			CartesianVector vector = front.center.vectorTo(back.center);
			// Stepping from front toward back by 1/(wf/wb + 1) = wb/(wf + wb) of the gap gives the
			// weighted mean. Example: front area 3 at (0,0) and back area 1 at (4,0) give
			// multiplier 4, step (1,0), and a combined center (1,0) with weight 4.
			double multiplier = (front.weight / back.weight) + 1;
			CartesianVector scaled = CloseUtils.divideVector(vector, multiplier);
			Point2 frontCenter = front.center;
			Point2 centerOfBoth = new Point2(frontCenter.x + scaled.x, frontCenter.y + scaled.y);
			c = new WeightedCenter(front.weight + back.weight, centerOfBoth);
		}
		center = c.center;
		Iterable<? extends Shape> parts_new = parts_;
		List<Vector> offsets = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts_new, 10));
		for (Shape it_1 : parts_new) {
			offsets.add(center.vectorTo(it_1.getCenter()));
		}
		parts = offsets.toArray(new Vector[0]);
		// Sum of each part's own moment plus its squared distance from the common center
		double momentOfInertia_ = 0.0;
		for (Shape shape_2 : parts_) {
			double momentOfInertia_0 = shape_2.getMomentOfInertia();
			Point2 distance = center;
			Point2 center_2 = shape_2.getCenter();
			double dx = center_2.x - distance.x;
			double dy = center_2.y - distance.y;
			// Example: a part with its own moment 10 whose center is 3 away contributes 9 + 10 =
			// 19; areas do not weight this sum.
			momentOfInertia_ += dy * dy + dx * dx + momentOfInertia_0;
		}
		momentOfInertia = momentOfInertia_;
	}

	@Override
	public double getX() {
		return center.x;
	}

	@Override
	public double getY() {
		return center.y;
	}

	@Override
	public Shape copy() {
		// Deep-copies each part and then rebuilds, so the center, offsets and moment are
		// recomputed from the copies rather than carried over.
		Iterable<? extends Shape> b = parts_;
		List<Shape> d = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(b, 10));
		Iterator<? extends Shape> e = b.iterator();
		while (e.hasNext()) {
			Shape p = e.next();
			d.add(p.copy());
		}
		return new CompositeShape(d);
	}

	@Override
	public void translate(Vector direction) {
		moveBy(direction.getX(), direction.getY());
	}

	@Override
	public void rotate(double angleChange) {
		int i = 0;
		for (Object o : parts_) {
			final int index = i;
			// Guards against the running index overflowing int, as Kotlin's indexed iteration
			// does.
			if (index < 0) {
				CollectionsKt.throwIndexOverflow();
			}
			Shape p = (Shape) o;
			p.rotate(angleChange);
			// Each offset turns by -angleChange about the composite center. The part, already
			// turned in place by its own rotate, is then moved so its center lands on center plus
			// the new offset. The PolarVector cast holds because withAngle returns PolarVector.
			parts[index] = parts[index].withAngle(parts[index].getAngle() - angleChange);
			Point2 a1 = center.plus((PolarVector) parts[index]);
			{
				Vector vector_0 = p.getCenter().vectorTo(a1);
				p.moveBy(vector_0.getX(), vector_0.getY());
			}
			i++;
		}
		// Center and moment stay unchanged, because rotation about the center keeps every part's
		// distance to it.
		angle -= angleChange;
	}

	@Override
	public double getAngle() {
		return angle;
	}

	@Override
	public double getMomentOfInertia() {
		return momentOfInertia;
	}

	@Override
	public double getMaxY() {
		// Takes the largest of the parts' own bounds; the other three bound methods use the same
		// scan.
		double maxY = Double.NEGATIVE_INFINITY;
		for (Shape p : parts_) {
			double ifCurrentValueIsGreater = p.getMaxY();
			if (ifCurrentValueIsGreater < maxY) {
				continue;
			}
			maxY = ifCurrentValueIsGreater;
		}
		return maxY;
	}

	@Override
	public double getMinY() {
		double minY = Double.POSITIVE_INFINITY;
		for (Shape o : parts_) {
			double current = o.getMinY();
			if (current > minY) {
				continue;
			}
			minY = current;
		}
		return minY;
	}

	@Override
	public boolean contains(Point2 p) {
		boolean found = false;
		for (Shape shape : parts_) {
			// Stops at the first part that contains the point.
			if (shape.contains(p)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public void moveBy(double dx, double dy) {
		for (int i_ = 0, i_len = parts_.size(); i_ < i_len; i_++) {
			Shape p = parts_.get(i_);
			// Offsets stay valid because every part and the center shift by the same amount.
			p.moveBy(dx, dy);
		}
		center = new Point2(center.x + dx, center.y + dy);
	}

	@Override
	public double getMaxX() {
		double maxX = Double.NEGATIVE_INFINITY;
		for (Shape p : parts_) {
			double current = p.getMaxX();
			if (current < maxX) {
				continue;
			}
			maxX = current;
		}
		return maxX;
	}

	@Override
	public double getMinX() {
		double minX = Double.POSITIVE_INFINITY;
		for (Shape o : parts_) {
			double current = o.getMinX();
			if (current > minX) {
				continue;
			}
			minX = current;
		}
		return minX;
	}

	@Override
	public double getArea() {
		double sum = 0.0;
		for (Shape element : parts_) {
			sum += element.getArea();
		}
		return sum;
	}

	@Override
	public Point2 getCenter() {
		return SupportUtils.toPoint(this);
	}

	@Override
	public double size() {
		return SupportUtils.distance(this);
	}
}
