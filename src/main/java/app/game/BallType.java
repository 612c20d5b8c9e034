/*
 * Creates the two ball kinds once, when the class loads, each wrapping a FontSpec, and appends
 * them to the shared VALUES list in a fixed order: basketball at index 0, billiard ball at index
 * 1.
 */
package app.game;

import physics.FontSpec;

import java.util.ArrayList;

public final class BallType {
    public final FontSpec spec;
    /**
     * Only the static block adds to this list, so a BallType built elsewhere through the public
     * constructor is not registered.
     */
    public static final ArrayList<BallType> VALUES = new ArrayList<>();
    public static final BallType BASKETBALL;
    public static final BallType BILLIARD_BALL;

    public BallType(FontSpec fontSpec) {
        this.spec = fontSpec;
    }

    static {
        FontSpec fontSpec = new FontSpec("basketball", 116.33703145907602d, 0.0034d, 5160.0d, 0.2d);
        BallType ballType = new BallType(fontSpec);
        ArrayList<BallType> arrayList = VALUES;
        arrayList.add(ballType);
        BASKETBALL = ballType;
        BallType ballType2 = new BallType(new FontSpec("billiardball", 2745.280987935615d, 30000000.0d, 300000.0d, 0.1d));
        arrayList.add(ballType2);
        BILLIARD_BALL = ballType2;
    }
}
