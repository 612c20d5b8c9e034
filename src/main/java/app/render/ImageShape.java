/*
 * Wraps a PImage and builds two Rectangles at the image's position, size and angle, differing only
 * in the dimension taken from thickness.
 */
package app.render;

import com.solderio.PImage;

import geom.Rectangle;

public final class ImageShape implements Identifiable {
    public final PImage image;

    public final Rectangle outlineSmall;

    public final Rectangle outlineLarge;

    public ImageShape(PImage pImage, double thickness) {
        this.image = pImage;
        // With thickness 10, outlineSmall gets 0.3 and outlineLarge gets 2.0 for that dimension.
        this.outlineSmall = new Rectangle(pImage.getX(), pImage.getY(), pImage.getSize(), thickness * 0.03d, pImage.getAngle());
        this.outlineLarge = new Rectangle(pImage.getX(), pImage.getY(), pImage.getSize(), thickness * 0.2d, pImage.getAngle());
    }

    @Override // app.render.Identifiable
    public final int stableHash() {
        return hashCode();
    }
}
