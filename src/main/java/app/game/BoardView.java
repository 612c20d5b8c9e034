/*
 * Shows library objects in a panel along the right edge of the screen, sized from session.zoom and
 * baseHeight. setItems replaces the payload list, checks the inLib flag on each group solid and
 * calls relayout. relayout sets the panel width and stacks one SceneItem per payload from top to
 * bottom, each with its own world window. draw paints the background, a fading edge band, each
 * visible item by payload type, the chevron overlay and a border. scroll moves all item transforms
 * together, while toggleExpanded only flips the state, so relayout must run after it before the
 * item list changes.
 */
package app.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import app.hint.ChevronIcon;
import app.render.BoardRenderer;
import app.render.JointRenderer;
import app.render.ShapeDrawer;
import app.render.ShapeGroup;
import app.util.SupportUtils;
import app.util2.CoreUtils;
import app.util3.Helpers;
import com.solderio.JointLibObj;
import com.solderio.PhysplayUserInfo;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.ImageCache;
import com.solderio.global.LevelSession;
import com.solderio.global.ViewTransform;
import geom.Point2;
import geom.Shape;
import physics.Solid;
import world.WorldView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

/**
 * Side panel listing library objects, either NonEmptyItems groups or JointLibObj joints, each
 * drawn through its own ViewTransform. While collapsed, items holds the empty list. While expanded,
 * relayout builds one SceneItem per library object.
 */
public final class BoardView {
    /**
     * Grey used both for the gradient along the panel's left edge and for the border stroke.
     */
    public static final int FILL_COLOR;
    public final ChevronIcon overlay;
    /**
     * Payloads in the order given to setItems; relayout stacks them in this order, and
     * markLibObjects numbers the groups among them in this order.
     */
    public final ArrayList libObjects;
    /**
     * Typed Object but always a List: empty while collapsed, otherwise the SceneItems built by
     * relayout, which draw and scroll cast back.
     */
    public Object items;
    /**
     * Share of session.zoom the panel covers, measured from the right edge; at 0, getBounds has
     * zero width.
     */
    public float panelFraction;
    /**
     * Sum of the amounts scroll has applied since the last relayout reset it to 0; it never goes
     * above 0, because a positive step is capped at its absolute value.
     */
    public float scrollOffset;
    public final ImageCache imageCache;
    public final LevelSession session;
    /**
     * Set only by toggleExpanded and cleared by relayout's collapsed branch, which reads it to
     * choose between building items and emptying them.
     */
    public boolean expanded;

    public BoardView(LevelSession app2) {
        this.session = app2;
        this.overlay = new ChevronIcon(app2);
        ArrayList arrayList = new ArrayList();
        this.libObjects = arrayList;
        this.items = CollectionsKt.emptyList();
        this.imageCache = new ImageCache(app2.host);
    }

    /**
     * Layers are drawn in a fixed order so later ones cover earlier ones: background, edge
     * gradient, items, chevron overlay, border.
     */
    public final void draw(Canvas canvas, Paint paint) {
        RectF bounds = getBounds();
        float scale = BoardRenderer.scale;
        LevelSession app2 = this.session;
        Paint fillPaint;
        // At a renderer scale of exactly 1 the caller's paint fills the background; at any other
        // scale the image cache supplies a paint keyed by the loaded level name.
        if (scale == 1.0f) {
            fillPaint = paint;
        } else {
            String str = app2.getLoadedLevelName();
            if (str == null) {
                str = null;
            }
            fillPaint = ImageCache.getPaint(this.imageCache, str, 4);
        }
        canvas.drawRect(bounds, fillPaint);
        Paint paint2 = GraphicsUtils.sharedPaint;
        paint2.reset();
        paint2.setTextAlign(Paint.Align.LEFT);
        // The gradient runs from FILL_COLOR at alpha 250 on the panel's left edge to alpha 0 at
        // 0.01 × zoom to the right, and CLAMP keeps the rest of the panel at alpha 0; with zoom
        // 1000 the band is 10 units wide.
        int[] colors = new int[2];
        int color = FILL_COLOR;
        colors[0] = GraphicsUtils.withAlpha(color, 250);
        colors[1] = GraphicsUtils.withAlpha(color, 0);
        float left = bounds.left;
        paint2.setShader(new LinearGradient(left, 0.0f, (0.01f * app2.zoom) + left, 0.0f, colors, (float[]) null, Shader.TileMode.CLAMP));
        canvas.drawRect(bounds, paint2);
        Iterable list = (Iterable) this.items;
        int index = 0;
        for (Object obj : list) {
            // The index counts every item, hidden ones included, and is passed to drawShape for
            // group shapes; the negative check catches int overflow of the counter.
            int next = index + 1;
            if (index < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            SceneItem item = (SceneItem) obj;
            if (item.visible) {
                Payload payload = item.payload;
                boolean isGroup = payload instanceof NonEmptyItems;
                ViewTransform transform = item.transform;
                if (isGroup) {
                    // A group's solids become shape groups, each drawn through this item's own
                    // transform rather than the table camera.
                    for (ShapeGroup shapeGroup : (ArrayList<ShapeGroup>) ShapeDrawer.toShapes(((NonEmptyItems) payload).items)) {
                        ShapeDrawer.drawShape(canvas, shapeGroup, transform, this.imageCache, index, true, null, false, 2, true);
                    }
                } else if (payload instanceof JointLibObj) {
                    JointLibObj joint = (JointLibObj) payload;
                    // Joints are drawn by their type's ordinal: 2 as a handle between the end
                    // points, 3 as a nailed link, 4 as a round joint at the start point, and any
                    // other ordinal as a bitmap stretched from start to end.
                    int ordinal = joint.type.ordinal();
                    if (ordinal == 2) {
                        JointRenderer.drawHandle(canvas, joint.startPoint, joint.endPoint, transform, false, 0, 24);
                    } else if (ordinal != 3) {
                        if (ordinal != 4) {
                            Bitmap bitmap = JointRenderer.loadJointBitmap(joint, app2);
                            Point2 start = joint.startPoint;
                            Point2 end = joint.endPoint;
                            JointRenderer.drawBitmapLink(canvas, bitmap, start, end, start.distanceTo(end), transform, null, false, 0, null, 480);
                        } else {
                            // The round joint's size is the start-to-end distance, converted from
                            // world units to view width by this item's transform.
                            BoardRenderer.drawRoundJoint(canvas, transform.worldToScreen(joint.startPoint), transform.toViewWidth(joint.startPoint.distanceTo(joint.endPoint)) * 1.0f, this.imageCache, 4, joint.params, false, false, 224);
                        }
                    } else {
                        JointRenderer.drawNailedLink(canvas, joint.startPoint, joint.endPoint, transform, this.session, joint, 0.0f, false, null, 224);
                    }
                } else {
                    throw new NoWhenBranchMatchedException();
                }
            }
            index = next;
        }
        this.overlay.draw(canvas);
        float f28 = bounds.left;
        float f29 = bounds.top;
        // The border keeps the panel's left side but starts 100 units above its top and ends 100
        // beyond its right and bottom, so only the left side lines up with a panel edge; the
        // stroke is 0.004 × zoom wide.
        float f30 = (float) 100;
        float f31 = bounds.right + f30;
        float f32 = bounds.bottom + f30;
        Paint paint3 = GraphicsUtils.sharedPaint;
        paint3.reset();
        paint3.setTextAlign(Paint.Align.LEFT);
        paint3.setStyle(Paint.Style.STROKE);
        paint3.setColor(color);
        paint3.setStrokeWidth(app2.zoom * 0.004f);
        canvas.drawRect(f28, f29 - f30, f31, f32, paint3);
    }

    public final float getOffset() {
        return this.panelFraction;
    }

    public final ChevronIcon getOverlay() {
        return this.overlay;
    }

    /**
     * Returns the session's camera settings as they are, null included; relayout calls this
     * repeatedly and dereferences the result each time, so cameraSettings must be set before
     * relayout runs.
     */
    public final ViewTransform getTableLayout() {
        ViewTransform cameraSettings = this.session.cameraSettings;
        if (cameraSettings != null) {
            return cameraSettings;
        }
        return null;
    }

    /**
     * The payload list is replaced before it is checked, so when the check below throws,
     * libObjects already holds the new list while items still reflects the old layout.
     */
    public final void setItems(List list) {
        this.libObjects.clear();
        this.libObjects.addAll((Collection) list);
        for (Payload payload : (List<Payload>) list) {
            // Joint payloads are not checked; only solids inside groups must carry user info with
            // inLib set, the flag markLibObjects sets.
            NonEmptyItems group = payload instanceof NonEmptyItems ? (NonEmptyItems) payload : null;
            if (group != null) {
                List solids = group.items;
                if (solids != null) {
                    for (Solid solid : (List<Solid>) solids) {
                        PhysplayUserInfo physplayUserInfo = (PhysplayUserInfo) solid.getUserData();
                        if (physplayUserInfo == null || !physplayUserInfo.inLib) {
                            throw new IllegalArgumentException("lib object not has flag set");
                        }
                    }
                }
            }
        }
        relayout();
    }

    /**
     * Numbers only the group payloads, in list order, so joints take no index: for [group, joint,
     * group] the first group's solids get libObjIdx 0 and the second's get 1. User info is created
     * for any solid that lacks it.
     */
    public final void markLibObjects() {
        ArrayList<NonEmptyItems> arrayList = new ArrayList<>();
        for (Object libObject : this.libObjects) {
            if (libObject instanceof NonEmptyItems) {
                arrayList.add((NonEmptyItems) libObject);
            }
        }
        int index = 0;
        for (NonEmptyItems group : arrayList) {
            int next = index + 1;
            if (index >= 0) {
                for (Solid solid : (List<Solid>) group.items) {
                    PhysplayUserInfo info = CoreUtils.getOrCreateUserInfo(solid);
                    info.libObjIdx = index;
                    info.inLib = true;
                }
                index = next;
            } else {
                throw new ArithmeticException("Index overflow has happened.");
            }
        }
    }

    /**
     * A negative f is bounded by minus the last item's top, so the list moves up at most until
     * that top reaches 0; a positive f is bounded by |scrollOffset|, so it only undoes earlier
     * upward moves. Example: last top 500, offset 0, f = -80 moves by -80; then f = 200 moves by
     * min(200, 80) = 80 and the offset returns to 0. With no items both bounds are 0 and nothing
     * moves.
     */
    public final void scroll(float f) {
        SceneItem last = (SceneItem) CollectionsKt.lastOrNull((List) this.items);
        float amount = Math.max(Math.min(0.0f, last != null ? -last.transform.getY0() : 0.0f), Math.min(f, Math.abs(this.scrollOffset)));
        Iterator iterator = ((Iterable) this.items).iterator();
        while (iterator.hasNext()) {
            ViewTransform itemTransform = ((SceneItem) iterator.next()).transform; itemTransform.setY0(itemTransform.getY0() + amount);
        }
        this.scrollOffset += amount;
    }

    /**
     * Sets a provisional width of 0.3 when opening and 0 when closing; items are unchanged until
     * relayout runs, and an expanding relayout replaces the 0.3.
     */
    public final void toggleExpanded() {
        boolean wasExpanded = this.expanded;
        this.expanded = !wasExpanded;
        this.panelFraction = !wasExpanded ? 0.3f : 0.0f;
    }

    /**
     * The panel spans x from (1 − panelFraction) × zoom to zoom and the full baseHeight; with zoom
     * 1000 and fraction 0.3 it covers x 700 to 1000.
     */
    public final RectF getBounds() {
        LevelSession app2 = this.session;
        float f = (((float) 1) - this.panelFraction) * app2.zoom;
        return new RectF(f, 0.0f, app2.zoom, app2.baseHeight);
    }

    /**
     * Works in two passes: the first finds the widest padded object width, which fixes the panel
     * width, and the second stacks one transform per object below the previous one. The image
     * cache is emptied at the end in both branches.
     */
    public final void relayout() {
        this.scrollOffset = 0.0f;
        if (!this.expanded) {
            this.items = CollectionsKt.emptyList();
            this.expanded = false;
            this.panelFraction = 0.0f;
        } else {
            ArrayList libObjects = this.libObjects;
            ArrayList widths = new ArrayList<>(libObjects.size());
            for (Payload payload : (ArrayList<Payload>) libObjects) {
                double width;
                double margin;
                double minMargin;
                // A group's width is the x span of its solids' shapes, and its margin is the
                // largest of 0.2 × width, three times the first solid's body size and a twentieth
                // of the world width. Example: width 4 in a world 20 wide gives a margin of
                // max(0.8, 3 × body size, 1).
                if (payload instanceof NonEmptyItems) {
                    NonEmptyItems group = (NonEmptyItems) payload;
                    double maxX = Double.NEGATIVE_INFINITY;
                    for (Solid solid : (List<Solid>) group.items) {
                        double n = solid.getShape().getMaxX();
                        if (n < maxX) {
                            continue;
                        }
                        maxX = n;
                    }
                    List solids = group.items;
                    double minX = Double.POSITIVE_INFINITY;
                    for (Solid solid : (List<Solid>) solids) {
                        double o = solid.getShape().getMinX();
                        if (o > minX) {
                            continue;
                        }
                        minX = o;
                    }
                    width = maxX - minX;
                    margin = 0.2d * width;
                    // first throws NoSuchElementException on an empty list, so each group here
                    // must hold at least one solid.
                    double solidMargin = getTableLayout().getBodySize(CollectionsKt.first(solids)) * 3;
                    if (margin < solidMargin) {
                        margin = solidMargin;
                    }
                    minMargin = (float) getTableLayout().worldView.width / 20.0d;
                    if (margin < minMargin) {
                        margin = minMargin;
                    }
                } else {
                    // Joints use their shape's x span and leave the body-size term out of the
                    // margin.
                    if (!(payload instanceof JointLibObj)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    Shape shape = ((JointLibObj) payload).shape();
                    width = shape.getMaxX() - shape.getMinX();
                    margin = 0.2d * width;
                    minMargin = (float) getTableLayout().worldView.width / 20.0d;
                    if (margin < minMargin) {
                        margin = minMargin;
                    }
                }
                widths.add(Double.valueOf(width + margin));
            }
            // If maxOrNull yields null, a tenth of the world width becomes the scene width.
            Double maxWidth = CollectionsKt.maxOrNull((Iterable<Double>) widths);
            double sceneWidth = maxWidth != null ? maxWidth.doubleValue() : getTableLayout().worldView.width * 0.1d;
            // The panel takes 0.9 / (worldWidth / sceneWidth + 1) of the zoom width: a world 20
            // wide and a scene 5 wide give 0.9 / 5 = 0.18, and wider scenes push this toward 0.9.
            this.panelFraction = 0.9f / (float) ((float) getTableLayout().worldView.width / sceneWidth + 1);
            // Bounds are read only after panelFraction is set, so bounds.width() is the new panel
            // width used for scaling below.
            RectF bounds = getBounds();
            float offset = this.scrollOffset;
            // Stacking starts a twentieth of the view height below the top; scrollOffset was just
            // reset, so it adds 0 here.
            float top = getTableLayout().getViewHeight() / 20.0f + offset;
            ArrayList sceneItems = new ArrayList<>(libObjects.size());
            for (Payload payload : (ArrayList<Payload>) libObjects) {
                SizeInfo sizeInfo;
                if (payload instanceof JointLibObj) {
                    JointLibObj obj = (JointLibObj) payload;
                    Point2 center;
                    // A nail is placed at its start point alone, and other joints midway between
                    // their end points. A joint's height is the vertical distance between its end
                    // points, with no half-size shift.
                    if (obj.type == PinType.nail) {
                        center = obj.startPoint;
                    } else {
                        Point2 start = obj.startPoint;
                        Point2 end = obj.endPoint;
                        double sumX = end.x + start.x;
                        double two = 2;
                        double centerY = (end.y + start.y) / two;
                        center = new Point2(sumX / two, centerY);
                    }
                    double height = Math.abs(obj.startPoint.vectorTo(obj.endPoint).y);
                    float padding = getTableLayout().getViewHeight() / 20;
                    sizeInfo = new SizeInfo(center, height, padding, 0.0d);
                } else {
                    if (!(payload instanceof NonEmptyItems)) {
                        throw new NoWhenBranchMatchedException();
                    }
                    // Groups are centered on their solids' bounding box. Padding is the larger of
                    // a twentieth of the view height and the first solid's body size in view
                    // units, and halfSize is half that body size.
                    List solids = ((NonEmptyItems) payload).items;
                    Iterable iterable = (Iterable) solids;
                    double minO = SupportUtils.minX(iterable);
                    double sumX = SupportUtils.maxX(iterable) + minO;
                    double two = 2;
                    double minK = SupportUtils.maxY(iterable);
                    double centerY = (SupportUtils.minY(iterable) + minK) / two;
                    Point2 center = new Point2(sumX / two, centerY);
                    double height = SupportUtils.maxY(iterable) - SupportUtils.minY(iterable);
                    ViewTransform table = getTableLayout();
                    float padding = Math.max(table.getViewHeight() / 20, table.toViewWidth(getTableLayout().getBodySize(CollectionsKt.first(solids))));
                    double halfSize = getTableLayout().getBodySize(CollectionsKt.first(solids)) / two;
                    sizeInfo = new SizeInfo(center, height, padding, halfSize);
                }
                // Scales the object's height to the screen so that sceneWidth fills the panel
                // width: a panel 180 wide, a scene width of 5 and a height of 2 give 72.
                double drawnHeight = bounds.width() / sceneWidth * sizeInfo.libObjHeight;
                float padding = sizeInfo.yPadding;
                float itemTop = top + padding;
                Point2 center = sizeInfo.centerPt;
                double centerX = center.x;
                double two = 2;
                double halfSize = sizeInfo.halfZWidth;
                float boundsWidth = bounds.width();
                // drawnHeight / boundsWidth × sceneWidth gives back the world height, so viewY is
                // the object's bottom edge plus halfSize; center y 3, height 2 and halfSize 0.5
                // give 2.5.
                double viewY = halfSize + (center.y - drawnHeight / boundsWidth * sceneWidth / two);
                // Each window is sceneWidth wide and starts half a scene width left of the
                // object's center, plus halfSize, so all items share one horizontal scale.
                WorldView worldView = new WorldView(sceneWidth, centerX - sceneWidth / two - halfSize, viewY);
                float itemWidth = bounds.width();
                float itemHeight = (float) drawnHeight;
                float viewHeight = itemHeight + 1;
                double depth = getTableLayout().ballsZWidth;
                float left = bounds.left;
                float viewTop = bounds.top + itemTop;
                ViewTransform camera = this.session.cameraSettings;
                if (camera == null) {
                    camera = null;
                }
                float viewWidth = camera.viewWidth;
                ViewTransform transform = new ViewTransform(itemWidth, viewHeight, left, viewTop, depth, worldView, worldView, viewWidth);
                SceneItem item = new SceneItem(payload, transform);
                // The next item starts below this one's bottom plus this padding and then adds its
                // own padding, so the gap between two items is the sum of both paddings.
                top = itemHeight + padding + itemTop;
                sceneItems.add(item);
            }
            this.items = sceneItems;
        }
        this.imageCache.clear();
    }

    static {
        FILL_COLOR = Color.rgb(80, 80, 80);
    }
}
