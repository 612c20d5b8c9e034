package app.util2;

import android.graphics.RectF;
import app.core.MultiAdapter;
import app.hint.ButtonWidget;
import app.hint.CanvasDrawable;
import app.hint.SizedNode;
import app.game.NonEmptyItems;
import app.scene.NodeFactory;
import com.solderio.PhysplayUserInfo;
import com.solderio.global.LevelSession;
import com.solderio.global.VPos;
import geom.Shape;
import physics.FontSpec;
import physics.Solid;
import world.LevelData;
import world.WorldView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Static angle and number helpers, and the base of the body mass models (NoValue for spheres,
 * Rotation for shapes extruded to a width): volume, from which the mass follows with the material
 * density, and moment of inertia.
 */
public abstract class CoreUtils {
    public final int kind;

    public CoreUtils(int kind) {
        this.kind = kind;
    }

    /** Volume of the body with this outline; mass = volume × density. */
    public abstract double measureLength(Shape shape);

    /** Moment of inertia of the body with this outline and material. */
    public abstract double computeStepSize(Shape shape, FontSpec fontSpec);

    /** The number with at most two decimals, for log and debug text. */
    public static String formatNumber(double value) {
        return String.format(Locale.US, "%.2f", value).replaceAll("\\.?0+$", "");
    }

    /** The angle brought into (-π, π]. */
    public static double normalizeAngle(double angle) {
        double result = angle % (2 * Math.PI);
        if (result <= -Math.PI) {
            result += 2 * Math.PI;
        } else if (result > Math.PI) {
            result -= 2 * Math.PI;
        }
        return result;
    }

    /** The opposite direction: the angle plus π, normalised. */
    public static double shiftAngle(double angle) {
        return normalizeAngle(angle + Math.PI);
    }

    public static double radiansToDegrees(double angle) {
        return angle * 180.0 / Math.PI;
    }

    /** The body's user info; a body without one gets a new default one first. */
    public static PhysplayUserInfo getOrCreateUserInfo(Solid solid) {
        Object userData = solid.getUserData();
        if (userData == null) {
            userData = new PhysplayUserInfo();
            solid.setUserData(userData);
        }
        return (PhysplayUserInfo) userData;
    }

    /**
     * New copies of the bodies of the library items (NonEmptyItems; other items are skipped), with
     * their joints and groups, numbered on from lastId so they can join the world beside its
     * bodies. The copies go through the level codec, as a saved world is read back.
     */
    public static ArrayList<Solid> fetchLatestIds(MultiAdapter converter, List<?> items, long lastId) {
        NodeFactory factory = new NodeFactory(lastId + 1);
        ArrayList<Solid> bodies = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof NonEmptyItems) {
                LevelData original = new LevelData(((NonEmptyItems) item).items, new WorldView(10000.0d, 0.0d, -300.0d), Collections.emptyMap());
                bodies.addAll(converter.parseScene(converter.toJson(original), factory).bodies);
            }
        }
        return bodies;
    }

    // Layout of a HUD item (SizedNode), shared by the items that implement it. Its scale is the
    // left edge as a fraction of the screen width, its relative height the top edge as a fraction
    // of the screen height, its aspect ratio and height its width and height as fractions of the
    // screen width.

    /** Top-left corner of the item on the screen, in pixels. */
    public static VPos getSize(SizedNode node) {
        LevelSession game = node.getGame();
        return new VPos(node.getScale() * game.zoom, node.getRelativeHeight() * game.baseHeight);
    }

    /** Width of the item in pixels. */
    public static float scaledPadding(SizedNode node) {
        return node.getAspectRatio() * node.getGame().zoom;
    }

    /** Height of the item in pixels. */
    public static float scaledHeight(SizedNode node) {
        return node.getHeight() * node.getGame().zoom;
    }

    /** The item's box on the screen, from its position, width and height. */
    public static RectF getBounds(SizedNode node) {
        VPos position = node.getPosition();
        return new RectF(position.x, position.y, position.x + node.getSize(), position.y + node.getLeft());
    }

    /** True when the screen point lies in the item's box. */
    public static boolean containsPoint(SizedNode node, VPos point) {
        return node.getBounds().contains(point.x, point.y);
    }

    /**
     * Closes the like/dislike prompt once the player has voted: its panel leaves the session's UI
     * controls. liked is the vote, which the callers count and send themselves.
     */
    public static void closePanel(LevelSession session, ButtonWidget panel, boolean liked) {
        ArrayList<CanvasDrawable> controls = new ArrayList<>(session.uiControls);
        controls.remove(panel);
        session.uiControls = controls;
    }

    /** closePanel, as the dislike flow names it. */
    public static void finishDislike(LevelSession session, ButtonWidget panel, boolean liked) {
        closePanel(session, panel, liked);
    }

    /** closePanel, as the like flow names it. */
    public static void updateLikeButton(LevelSession session, ButtonWidget panel, boolean liked) {
        closePanel(session, panel, liked);
    }
}
