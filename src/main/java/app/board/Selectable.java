/*
 * Item that exposes its node, together with an optional score and a pose vector that callers may
 * replace.
 */
package app.board;

import app.render.ShapeProvider;

import geom.Vector;

public interface Selectable {
    ShapeProvider getNode();

    void setScore(Double score);

    Double getScore();

    void setPose(Vector pose);

    Vector getPose();
}
