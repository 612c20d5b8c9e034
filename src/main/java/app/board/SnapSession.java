package app.board;

import com.solderio.global.VPos;

import geom.Vector;

import physics.Joint;

/**
 * One swipe over a joint picked by SnapHandler: where and when the last swipe step began, the
 * swipe velocity (screen travel per ms over the view width, set by each step) and whether the
 * joint was already cut, after which the session ignores further drags.
 */
public final class SnapSession {
    public VPos start;
    public long time;
    public final Joint joint;
    public Vector velocity;
    public boolean released;

    public SnapSession(VPos start, long time, Joint joint) {
        this.start = start;
        this.time = time;
        this.joint = joint;
    }
}
