/*
 * Function applied to a physics ObjectContainer for a touched item, chosen by mode. Mode 0 removes
 * a grouped piece's shapes from the container. If the removal fails, it logs the shapes it tried
 * to remove and the current objects, plays a tap sound, possibly reports to analytics, then
 * rethrows. Any other mode stops each shape of a group. It clears the velocity and spin, updates
 * the groups, resets touch tracking and refreshes contacts.
 */
package app.board;

import android.graphics.Paint;
import android.util.Log;

import app.game.Analytics;
import app.game.MainGameActivityHelper;
import app.game.SoundManager;

import app.render.ShapeDrawer;
import app.render.ShapeGroup;
import app.render.ShapeProvider;

import app.cookie.CookiePolicy;
import app.serial.support.JsonDecoderBase;
import app.util.SupportUtils;

import com.solderio.global.GraphicsUtils;

import geom.Vectors;

import physics.ObjectContainer;
import physics.Particle;
import physics.Solid;
import physics.event.MotionStats;
import solver.Contacts;

import app.util2.ErrorLogger;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class UpdateAction implements Function1 {
    public final int mode;
    public final TouchItem node;

    public UpdateAction(TouchItem node, int mode) {
        this.mode = mode;
        this.node = node;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        TouchItem item = this.node;
        int sw = this.mode;
        // The argument must be an ObjectContainer in both modes; any other type fails the cast.
        ObjectContainer container = (ObjectContainer) value;

        switch(sw) {
            case 0:
                ShapeProvider node = item.node;
                if (node instanceof ShapeGroup) {
                    Object result;
                    // The removal is captured as a Result, so a failure can be logged and reported
                    // before throwOnFailure rethrows it.
                    try {
                        container.removeObjects(((ShapeGroup) node).getShapes());
                        result = unit;
                    } catch (Throwable err3) {
                        result = ResultKt.createFailure(err3);
                    }
                    Throwable throwable = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
                    if (throwable != null) {
                        List shapeList = ((ShapeGroup) item.node).getShapes();
                        List currentList = SequencesKt.toList(container.objectView());
                        // The message lists both the shapes being removed and the shapes currently
                        // in the world, so both sides of a failed removal appear in the log.
                        String stringError = "rem " + shapeList + ", w " + currentList + ", " + throwable.getMessage();

                        Log.e("SOLDERIO", stringError, throwable);
                        SoundManager soundGameManager = MainGameActivityHelper.sharedHelper;
                        if (soundGameManager != null) {
                            soundGameManager.playTapSound(true);
                        }
                        Analytics eventTracker = MainGameActivityHelper.eventLogger;
                        if (eventTracker != null) {
                            long oldMilis = eventTracker.sessionTime;
                            // Reports only when isExpired accepts the last report time against the
                            // 10 000 ms window, and restamps sessionTime so the next report is
                            // measured from this one.
                            if (GraphicsUtils.isExpired(oldMilis, 10000L)) {
                                eventTracker.sessionTime = System.currentTimeMillis();
                                ErrorLogger.report(stringError, throwable, eventTracker, "phys_error");
                            }
                        }
                    }
                    ResultKt.throwOnFailure(result);

                    // Reached only after a successful removal, because throwOnFailure has already
                    // thrown for a failure.
                    Contacts.refresh(container);
                }

                return unit;
            default:
                ShapeProvider paint = item.node;
                Paint rest = ShapeDrawer.strokePaint;
                ShapeGroup group = paint instanceof ShapeGroup ? (ShapeGroup)paint : null;
                if (group != null) {
                    List shapes = group.getShapes();
                    if (shapes != null) {
                        Iterator shapesIt = shapes.iterator();

                        while(shapesIt.hasNext()) {
                            Solid mat = (Solid) shapesIt.next();
                            // stop the particle in place
                            Particle skip = mat.getSelf();
                            skip.velocity = JsonDecoderBase.copyVector(Vectors.ZERO);
                            skip.angularVelocity = 0.0d;

                            Particle part = mat.getSelf();
                            List<Particle> l = Collections.singletonList(part);
                            CookiePolicy.updateGroups((Iterable)l, container.groups, false);
                            part.touchTracker.reset();
                            // Contacts are refreshed once per shape, inside the loop.
                            Contacts.refresh(container);
                        }
                        return unit;
                    }
                }

                // Returns null rather than Unit when the node is not a group or its shape list is
                // null.
                return null;
        }
    }
}
