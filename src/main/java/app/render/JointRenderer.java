/*
 * Draws joints and their overlays onto an Android Canvas, and turns placed joint shapes into
 * simulation joints. drawJointOverlay, drawLinkByType and drawHighlightedJoint switch on the
 * PinType ordinal. They hand the work to drawBitmapLink for springs and links, drawNailedLink for
 * ropes, drawCable or drawHandle for glue, and BoardRenderer for nails. drawLinkList draws joints
 * that already live in the simulation, and collectLinks gathers them from the HUD's sorted
 * objects. Most drawing shares GraphicsUtils.sharedPaint, sharedMatrix and sharedPath, so each use
 * resets them first. The static flash fields and BoardRenderer's static offsets and alpha are
 * changed here as well. resolveNailJoints empties session.levelObjects and writes
 * session.simulatedSteps back.
 */
package app.render;

import com.solderio.R;
import app.util2.CoreUtils;

import app.game.Analytics;
import app.game.MainGameActivityHelper;
import app.game.PinType;
import app.game.SoundManager;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;

import app.board.SceneUtils;

import app.serial.support.JsonDecoderBase;

import com.solderio.JointLibObj;

import com.solderio.global.GameUtils;
import com.solderio.global.GraphicsUtils;
import com.solderio.global.IconResource;
import com.solderio.global.ImageCache;
import com.solderio.global.LevelProgress;
import com.solderio.global.LevelSession;
import com.solderio.global.ObjWithTime;
import com.solderio.global.VPos;
import com.solderio.global.ViewTransform;

import geom.CartesianVector;
import geom.Point2;
import geom.PolarVector;
import geom.Rectangle;
import geom.Shape;
import geom.Vectors;

import world.WorldView;

import physics.Attachable;
import physics.ObjectContainer;
import physics.FixtureData;
import physics.ItemPair;
import physics.Joint;
import physics.JointParams;
import physics.Particle;
import physics.Rotation;
import physics.Solid;

import app.scene.NodeFactory;

import app.util2.ErrorLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

/**
 * All members are static and there is no instance state; callers use the class directly.
 */
public abstract class JointRenderer {
	/**
	 * Time of the last drawHighlightedJoint call. When GraphicsUtils.isExpired reports it older
	 * than 1000 ms, flashAlpha starts again from 0.
	 */
	public static long lastFlashTime;
	/**
	 * Panel fade-in alpha. Each drawHighlightedJoint call adds 15, capped at 255, so starting from
	 * 0 it reaches full opacity after 17 calls.
	 */
	public static int flashAlpha = 255;

	/**
	 * Built once and set as the color filter on every bitmap drawn by drawBitmapLink.
	 */
	public static final ColorMatrixColorFilter darkenFilter =
			new ColorMatrixColorFilter(NailDrawer.brightnessMatrix(-50f));

	/**
	 * Draws a filled disc whose diameter is the distance between a and b, then the handle icon
	 * over it at alpha 150. Bit 8 of m turns the highlight off and bit 0x10 forces full alpha on
	 * the disc. For example, drawJointOverlay passes forAlpha 0 with m 16, so the disc is opaque,
	 * and drawHighlightedJoint passes m 8, so its handle is never red.
	 */
	public static void drawHandle(Canvas canvas, Point2 a, Point2 b, ViewTransform viewT, boolean shouldHighlight,
			int forAlpha, int m) {
		shouldHighlight = (m & 8) != 0 ? false : shouldHighlight;
		forAlpha = (m & 0x10) != 0 ? 0xFF : forAlpha;

		// The midpoint of a and b is the centre, and half the segment length in view units is the
		// radius.
		VPos pos = viewT.worldToScreen(new Point2((b.x + a.x) / 2, (b.y + a.y) / 2));
		float viewRadius = viewT.toViewWidth(a.distanceTo(b)) / 2;

		Paint paint = GraphicsUtils.sharedPaint;
		paint.reset();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		// Red only while highlighted and on frames where ShapeDrawer.getBlinkOffset() returns 0;
		// otherwise the disc is brown rgb(210,105,30).
		paint.setColor(shouldHighlight && ShapeDrawer.getBlinkOffset() == 0 ? GraphicsUtils.RED : Color.rgb(210, 105, 30));
		paint.setAlpha(forAlpha);
		canvas.drawCircle(pos.x, pos.y, viewRadius, paint);

		IconResource handleIcon = IconResource.HANDLE;
		Bitmap bitmap = LevelProgress.activeGame.loadBitmap(handleIcon, true);
		Matrix matrix = GraphicsUtils.sharedMatrix;
		matrix.reset();
		GraphicsUtils.setTranslation(matrix, pos);
		GraphicsUtils.scaleToWidth(matrix, bitmap, viewRadius * 2);
		// Matrix steps are pre-concatenated, so this centring runs first. The bitmap's centre
		// moves to the origin, is then scaled to the disc's diameter and finally moved to pos.
		matrix.preTranslate(-bitmap.getWidth()/2f, -bitmap.getHeight()/2f);

		// The shared paint still carries the disc colour and alpha, so it is reset before the icon
		// pass.
		paint.reset();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setAlpha(150);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	/**
	 * Draws a cable between two world points as a filled band with a pinched waist, plus round
	 * caps and an icon at each end. The band is a closed path: one quadratic curve along the +side
	 * edge, a straight line across at pos2, and a second curve back along the -side edge.
	 */
	public static final void drawCable(Canvas canvas, Point2 pos1, Point2 pos2, ViewTransform viewTransform) {
		LevelSession game = LevelProgress.activeGame.gameStore;

		CartesianVector vector = pos1.vectorTo(pos2);
		CartesianVector side = JsonDecoderBase.perpendicularVector(vector);
		double maxWidth = (float) game.cameraSettings.worldView.width * 0.01;
		double viewMaxWidth = (float) viewTransform.worldView.width * 0.07;
		// The half-width is the smaller of 1% of the game camera's world width and 7% of this
		// transform's world width. With both widths at 100 that is min(1, 7) = 1.
		side = JsonDecoderBase.normalizeScaled(side, maxWidth > viewMaxWidth ? viewMaxWidth : maxWidth);

		// The same view-unit half-width sizes the end caps and is passed to drawCableEnd.
		float halfWidth0 = viewTransform.toViewWidth(side.getValue());
		final Paint paint = GraphicsUtils.sharedPaint;
		paint.reset();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(210, 105, 30));
		paint.setAlpha(200);
		VPos p1 = viewTransform.worldToScreen(pos1);
		canvas.drawCircle(p1.x, p1.y, halfWidth0, paint);
		VPos p2 = viewTransform.worldToScreen(pos2);
		canvas.drawCircle(p2.x, p2.y, halfWidth0, paint);

		Path path = GraphicsUtils.sharedPath;
		path.reset();
		VPos fp1 = viewTransform.worldToScreen(pos1.plus(side));
		path.moveTo(fp1.x, fp1.y);

		// A quadratic curve with both ends at offset 1 and its control at offset c passes its
		// middle at 0.5 + 0.5c. So c is clamped to [-0.6, 0.3] and the waist is 0.2 to 0.65 of the
		// end width. With camera width W, c = 1 - 12L/W: a length of 0.0583W gives 0.3, and
		// anything from 0.1333W up clamps to -0.6, so longer cables look thinner.
		double curve = 1 - (vector.getValue() * 12 / (float) game.cameraSettings.worldView.width);
		curve = (curve > 0.3) ? 0.3 : curve;
		curve = (curve < -0.6) ? -0.6 : curve;

		// The control points sit on either side of this midpoint, mirrored through it, so both
		// edges bow toward the centre line by the same amount.
		Point2 cpos = new Point2((pos2.x + pos1.x) / 2, (pos2.y + pos1.y) / 2);
		VPos controlPt1 = viewTransform.worldToScreen(cpos.plus(JsonDecoderBase.scaleVector(side, curve)));
		VPos fp3 = viewTransform.worldToScreen(pos2.plus(side));
		path.quadTo(
				controlPt1.x, controlPt1.y,
				fp3.x, fp3.y
		);
		VPos fp2 = viewTransform.worldToScreen(pos2.minus(side));
		path.lineTo(fp2.x, fp2.y);
		VPos controlPt2 = viewTransform.worldToScreen(cpos.minus(JsonDecoderBase.scaleVector(side, curve)));
		VPos fp4 = viewTransform.worldToScreen(pos1.minus(side));
		path.quadTo(
				controlPt2.x, controlPt2.y,
				fp4.x, fp4.y
		);
		// Closing the path joins the end of the second curve back to the first edge point, so
		// drawPath fills the whole band.
		path.close();

		canvas.drawPath(path, paint);

		IconResource cableSphereIcon = IconResource.HANDLE;
		Bitmap bitmap = game.simulator.level.loadBitmap(cableSphereIcon, true);

		// Direction +1 pushes the icon from pos1 toward pos2, and -1 pushes it from pos2 back
		// toward pos1, so both icons sit inside the cable.
		drawCableEnd(canvas, bitmap, vector, viewTransform, side, halfWidth0, pos1, 1.0);
		drawCableEnd(canvas, bitmap, vector, viewTransform, side, halfWidth0, pos2, -1.0);
	}

	/**
	 * Places the end icon inward from an endpoint. The step is 0.6% of the view's world width plus
	 * a tenth of the cable vector, and the result is then shifted by a quarter of side's length at
	 * π/4. The icon is rotated to the cable's angle, stretched horizontally and drawn at alpha
	 * 100.
	 */
	public static final void drawCableEnd(Canvas canvas, Bitmap bitmap, CartesianVector vector, ViewTransform viewTransform, CartesianVector side, float halfWidth0, Point2 pos1, double direction) {
		Matrix matrix = GraphicsUtils.sharedMatrix;
		matrix.reset();

		CartesianVector vector1 = JsonDecoderBase.normalizeScaled(vector, viewTransform.worldView.width * 0.006);
		pos1 = pos1.plus(JsonDecoderBase.scaleVector(vector1, direction));
		pos1 = pos1.plus(JsonDecoderBase.scaleVector(JsonDecoderBase.divideVector(vector, 10.0), direction));
		Point2 center = pos1.plus(
				Vectors.polar(side.getValue() / 4, 0.7853981633974483)
		);

		GraphicsUtils.setTranslation(matrix, viewTransform.worldToScreen(center));
		matrix.preRotate(-(float) CoreUtils.radiansToDegrees(vector.getAngle()));
		final float fixedWidth = 0.6f;
		final double fixedLength = 0.2;
		double length = vector.getValue();
		// The horizontal stretch is length * 0.2 / halfWidth0, clamped to [1.5, 3.5]. For example,
		// length 10 with halfWidth0 2 gives 1.0, which is raised to 1.5.
		double offset = length * fixedLength / halfWidth0;
		offset = (offset > 3.5) ? 3.5 : offset;
		offset = (offset < 1.5) ? 1.5 : offset;
		matrix.preScale((float) offset, 1f);
		float halfWidth1 = halfWidth0 * 1.2f;
		float initWidth_ = viewTransform.toViewWidth(vector.getValue()) * fixedWidth;
		// The icon width is 1.2 times the cable half-width, but no more than 0.6 times the cable
		// length in view units.
		halfWidth1 = (halfWidth1 > initWidth_) ? initWidth_ : halfWidth1;
		GraphicsUtils.scaleToWidth(matrix, bitmap, halfWidth1);
		matrix.preTranslate(-bitmap.getWidth()/2f, -bitmap.getHeight()/2f);

		Paint paint = GraphicsUtils.sharedPaint;
		paint.reset();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setAlpha(100);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	/**
	 * Draws a highlight that fades in and out again during the 1400 ms after the given time.
	 */
	public static final void drawFadingHighlight(Canvas canvas, Matrix matrix, RectF rect, long time) {
		// Nothing is drawn on devices where isLegacyDevice() holds.
		if (!isLegacyDevice()) {
			int fade = 0;
			if (GraphicsUtils.isWithinDuration(time, 1400L)) {
				// With t as the elapsed fraction of 1400 ms, alpha = 255 - |t - 0.5| * 512, a
				// triangle that peaks mid-way. For example, 700 ms gives 255 and 350 ms gives 255
				// - 0.25 * 512 = 127.
				fade = (int) (255 - Math.abs(((double) (System.currentTimeMillis() - time)) / 1400L - 0.5) * 512);
			}

			if (fade != 0) {
				canvas.save();
				// setMatrix replaces the whole canvas matrix, so rect is measured in the caller's
				// bitmap space. save/restore puts the previous matrix back.
				canvas.setMatrix(matrix);

				Paint paint = GraphicsUtils.sharedPaint;
				paint.reset();
				paint.setTextAlign(Paint.Align.LEFT);
				paint.setColor(GraphicsUtils.GREEN);
				paint.setAlpha(fade);
				// The blur radius equals the rect width, so the green glow spreads well beyond the
				// rect.
				paint.setMaskFilter(new BlurMaskFilter(rect.width(), BlurMaskFilter.Blur.NORMAL));
				canvas.drawRect(rect, paint);
				canvas.restore();
			}
		}
	}

	/**
	 * Draws a placed joint at its attached bodies, adding each body's bodyAngle offset to the
	 * library start and end points. It does nothing when either end is unattached. Ordinals 0 and
	 * 1 use m = 288 (0x100 | 0x20), so no screws and no removal fade are drawn, and forAlpha 100
	 * is kept. Ordinal 3 uses m = 224 (0x80 | 0x40 | 0x20), which forces scale2 to 1.2, turns off
	 * the highlight and drops timeRemoved. Other ordinals draw nothing.
	 */
	public static final void drawLinkByType(Canvas canvas, JointShape shape, LevelSession game) {
		if (shape.startPoint == null || shape.endPoint == null) {
			return;
		}

		JointLibObj obj = shape.jointObj;

		switch (obj.type.ordinal()) {
		case 0:
		case 1:
			Bitmap bitmap = loadJointBitmap(obj, game);
			drawBitmapLink(canvas,
					bitmap,
					obj.startPoint.plus(bodyAngle((Solid) shape.startPoint.primary)),
					obj.endPoint.plus(bodyAngle((Solid) shape.endPoint.primary)),
					((Rectangle) shape.shape).width(),
					game.cameraSettings, null,
					game.highlightedJoints.contains(shape), 100, null, 288);
			break;
		case 3: drawNailedLink(canvas,
				obj.startPoint.plus(bodyAngle((Solid) shape.startPoint.primary)),
				obj.endPoint.plus(bodyAngle((Solid) shape.endPoint.primary)),
				game.cameraSettings, game,
				shape.jointObj, 0, false, null, 224);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws a joint shape at the library object's own start and end points, with its highlight and
	 * removal effects. removedTime is set only when session.pendingRemoval refers to this very
	 * shape. An ordinal outside 0 to 4 throws NoWhenBranchMatchedException.
	 */
	public static final void drawJointOverlay(Canvas canvas, JointShape shape) {
		LevelSession game = LevelProgress.activeGame.gameStore;
		ViewTransform viewTransform = game.cameraSettings;
		JointLibObj obj = shape.jointObj;

		switch (obj.type.ordinal()) {
		case 0: case 1: {
			Bitmap bitmap = loadJointBitmap(obj, game);
			double width = ((Rectangle) shape.shape).width();
			boolean highlighted = game.highlightedJoints.contains(shape);
			Long removedTime = null;
			ObjWithTime removal = game.pendingRemoval;
			if (removal != null && removal.obj.equals(shape)) {
				removedTime = removal.time;
			}
			// m = 128 (0x80) only forces alpha to 255. The shape is kept, so drawBitmapLink also
			// draws the screw heads and the removal scaling.
			drawBitmapLink(canvas, bitmap,
					obj.startPoint,
					obj.endPoint,
					width,
					game.cameraSettings, shape,
					highlighted, 0, removedTime, 128);
		} break;
		case 4: {
			// The scale is 1 normally and rises to 2 at the midpoint of a removal animation; see
			// getAnimationScale.
			float scale = getAnimationScale(obj, LevelProgress.currentLevelState());
			float size = viewTransform.toViewWidth(BoardRenderer.toSeconds(game.cameraSettings.worldView));
			Point2 nailPos = obj.nailPoint();
			VPos pos = GameUtils.toVPos(nailPos, game.cameraSettings);
			// The nail moves through VPos.add by (scale - 1) * 0.4 * size. At scale 2 that is 0.4
			// * size; at scale 1 it does not move.
			pos = pos.add((scale - 1) * 0.4f * size);
			// The cap side is 4 for a shape that is not placed, 5 for a placed shape without a
			// start point, and 3 otherwise.
			int capSide = SceneUtils.isPlaced(shape) ? (shape.startPoint == null ? 5 : 3) : 4;
			boolean highlighted = game.highlightedJoints.contains(shape);
			Long removedTime = null;
			ObjWithTime removal = game.pendingRemoval;
			if (removal != null && removal.obj.equals(shape)) {
				removedTime = removal.time;
			}
			drawNailOnBoard(canvas, pos, BoardRenderer.scale * scale * size, game, capSide, obj,
					scale == 1 && BoardRenderer.scale == 1, highlighted, removedTime);
		} break;
		case 3: {
			Point2 a = obj.startPoint;
			Point2 b = obj.endPoint;
			boolean highlighted = game.highlightedJoints.contains(shape);
			Long removedTime = null;
			ObjWithTime removal = game.pendingRemoval;
			if (removal != null && removal.obj.equals(shape)) {
				removedTime = removal.time;
			}
			// m = 32 (0x20) forces scale2 to 1.2.
			drawNailedLink(canvas, a, b, viewTransform, game, obj,
					0, highlighted, removedTime, 32);
		} break;
		case 2: {
			// When both ends are attached and the shape is not highlighted, a cable is drawn
			// between the secondary points and the case ends. Otherwise the handle drawn below is
			// used.
			if (shape.startPoint != null && shape.endPoint != null) {
				if (!game.highlightedJoints.contains(shape)) {
					drawCable(canvas, (Point2) shape.startPoint.secondary, (Point2) shape.endPoint.secondary,
							LevelProgress.currentLevelState().cameraSettings);
					break;
				}
			}

			// two anchors
			Shape area = shape.shape;
			double width = area.maxX() - area.minX();

			// a and b are the left and right ends of the shape's bounds at its centre height, so
			// the handle disc spans the full bounds width.
			Point2 a = area.getCenter().shiftX(width/2);
			Point2 b = area.getCenter().shiftX(-width/2);
			drawHandle(canvas, a, b, game.cameraSettings, game.highlightedJoints.contains(shape), 0, 16);
		} break;
		default: throw new NoWhenBranchMatchedException();
		}
	}

	/**
	 * Forwards to BoardRenderer.drawJoint, using the session's simulator as the image cache.
	 */
	private static void drawNailOnBoard(Canvas canvas, VPos pos, float size, LevelSession game, int capSide,
			JointLibObj obj, boolean plain, boolean highlighted, Long removedTime) {
		BoardRenderer.drawJoint(canvas, pos,
				size,
				game.simulator,
				capSide,
				obj.params,
				plain,
				highlighted,
				removedTime);
	}

	/**
	 * Draws an info panel for a highlighted joint. It is placed at zoom * 0.05 when the joint's
	 * centre is right of the view's middle, and at zoom * 0.75 otherwise. Each call raises
	 * flashAlpha so the panel fades in. The panel shows a shadow, the border bitmap with an inner
	 * blur, a preview for the joint type, and a badge with a stroked circle.
	 */
	public static final void drawHighlightedJoint(Canvas canvas, JointShape shape, LevelSession session) {
		ViewTransform transform = session.cameraSettings;
		float x0;

		WorldView view = session.cameraSettings.worldView;
		if (shape.shape.getCenter().x > (view.width / 2 + view.x0)) {
			x0 = session.zoom * 0.05f; // left
		} else {
			x0 = session.zoom * 0.75f; // right
		}

		if (GraphicsUtils.isExpired(lastFlashTime, 1000L)) {
			flashAlpha = 0;
		}
		lastFlashTime = System.currentTimeMillis();
		flashAlpha += 15;
		flashAlpha = (flashAlpha > 255) ? 255 : flashAlpha;

		// A private Paint is needed because the helpers called below reset
		// GraphicsUtils.sharedPaint. This one keeps its typeface, colour and flashAlpha for the
		// captions and badge.
		Paint paint = new Paint();
		paint.setTypeface(session.host.typeface);
		paint.setColor(Color.DKGRAY);
		paint.setAlpha(flashAlpha);
		paint.setAntiAlias(true);

		JointLibObj obj = shape.jointObj;

		IconResource borderIcon;
		if (obj.type == PinType.glue) {
			borderIcon = IconResource.GLUE_PANEL;
		} else {
			borderIcon = IconResource.JOINT_PANEL;
		}
		IconResource border2Icon = IconResource.PANEL_BADGE;

		ImageCache cache = session.simulator;
		Bitmap border = cache.getTileBitmap(borderIcon, session.zoom * 0.2f);

		boolean heavy = obj.type == PinType.nail;
		float topMargin = session.baseHeight * 0.2f;

		// For nails (heavy) bitmapBounds drops the top 40% of the panel. The blur is 3% of the
		// bounds width and sizes the shadow and the inner blur.
		float blur = bitmapBounds(x0, heavy, topMargin, border).width() * 0.03f;

		// The shadow rect is grown by blur on each side and filled black with a blur of 5 * blur.
		RectF rect5 = new RectF(bitmapBounds(x0, heavy, topMargin, border));
		rect5.inset(-blur, -blur);
		Paint shadowPaint = GraphicsUtils.sharedPaint;
		shadowPaint.reset();
		shadowPaint.setTextAlign(Paint.Align.LEFT);
		shadowPaint.setColor(GraphicsUtils.BLACK);
		shadowPaint.setMaskFilter(new BlurMaskFilter(5 * blur, BlurMaskFilter.Blur.NORMAL));
		canvas.drawRect(rect5, shadowPaint);

		canvas.save();
		RectF croppedRect = bitmapBounds(x0, heavy, topMargin, border);
		croppedRect.inset(-2, -2);
		// The clip is the bounds grown by 2 px, so a heavy panel's cropped top half is not shown.
		canvas.clipRect(croppedRect);

		shadowPaint.reset();
		shadowPaint.setTextAlign(Paint.Align.LEFT);
		shadowPaint.setMaskFilter(new BlurMaskFilter(2 * blur, BlurMaskFilter.Blur.INNER));
		canvas.drawBitmap(border, x0, topMargin, shadowPaint);
		canvas.restore();

		PinType pinType = obj.type;

		switch (pinType.ordinal()) {
		// The handle ends are panel-relative screen points converted to world coordinates, because
		// drawHandle converts world points back to the screen. They sit at 20% and 50% of the
		// panel height, with the caption at 90%.
		case 2: {
			float x = x0 + border.getWidth() / 2;
			float y = topMargin + border.getHeight() * 0.2f;
			Point2 one = new Point2(transform.screenToWorldX(x), transform.screenToWorldY(y));
			y = topMargin + border.getHeight() * 0.5f;
			Point2 two = new Point2(transform.screenToWorldX(x), transform.screenToWorldY(y));
			drawHandle(canvas, one, two, session.cameraSettings, false, flashAlpha, 8);
			String text = GameUtils.getString(R.string.glue_panel_caption);
			x = x0 + border.getWidth() * 0.1f;
			y = topMargin + border.getHeight() * 0.9f;
			paint.setTextSize(border.getHeight() * 0.1f);
			canvas.drawText(text, x, y, paint);
		} break;
		case 3: {
			float x = x0 + border.getWidth() / 2;
			float y = topMargin + border.getHeight() * 0.1f;
			Point2 one = new Point2(transform.screenToWorldX(x), transform.screenToWorldY(y));
			y = topMargin + border.getHeight() * 0.84f;
			Point2 two = new Point2(transform.screenToWorldX(x), transform.screenToWorldY(y));
			// The rope runs from 10% to 84% of the panel height with scale2 = 1.2 /
			// BoardRenderer.scale. m = 192 (0x80 | 0x40) drops the highlight and timeRemoved but
			// keeps this scale2.
			drawNailedLink(canvas, one, two, session.cameraSettings, session, shape.jointObj,
					1.2f / BoardRenderer.scale, false, null, 192);
			drawCaption(session, canvas, x0, border, topMargin, paint);
		} break;
		case 4: {
			JointParams params = obj.params;
			float shift;
			// When BoardRenderer.isInRange holds, the nail moves 5% of the panel width right and
			// down, and the caption is drawn if the locale is supported.
			if (BoardRenderer.isInRange(params)) {
				shift = border.getWidth() * 0.05f;
			} else {
				shift = 0;
			}
			VPos pos = new VPos(border.getWidth() / 2 + x0 + shift,
					border.getHeight() * 0.77f + topMargin + shift);
			BoardRenderer.drawNailDefault(canvas, pos,
					transform.toViewWidth(BoardRenderer.toSeconds(session.cameraSettings.worldView)),
					session.simulator, 3, obj.params, false, false, 224);
			if (session.host.isLocaleSupported() && BoardRenderer.isInRange(params)) {
				String text = GameUtils.getString(R.string.nail_panel_caption);
				float x = x0 + border.getWidth() * 0.05f;
				float y = topMargin + border.getHeight() * 0.94f;
				paint.setTextSize(border.getHeight() * 0.07f);
				canvas.drawText(text, x, y, paint);
			}
		} break;
		default: {
			float x = x0 + border.getWidth() / 2;
			float y = topMargin + border.getHeight() * 0.1f;
			Point2 one = new Point2(transform.screenToWorldX(x), transform.screenToWorldY(y));
			y = topMargin + border.getHeight() * 0.84f;
			Point2 two = new Point2(transform.screenToWorldX(x), transform.screenToWorldY(y));
			// loadJointBitmap accepts only ordinals 0 and 1 and throws for any other ordinal that
			// reaches this default. m = 352 (0x100 | 0x40 | 0x20) drops the shape, highlight and
			// timeRemoved but keeps flashAlpha as the alpha.
			Bitmap icon = loadJointBitmap(obj, session);
			drawBitmapLink(canvas, icon, one, two,
					one.distanceTo(two), session.cameraSettings, null,
					false, flashAlpha, null, 352);
			drawCaption(session, canvas, x0, border, topMargin, paint);
		} break;
		}

		// The badge is sized to 20% of the panel width and drawn at 75%/75%. Then a dark green
		// ring of radius 13% of the width is stroked at 85%/83%. Changing the style to STROKE
		// affects only the local paint.
		Bitmap border2 = cache.getTileBitmap(border2Icon, border.getWidth() * 0.2f);
		float x = x0 + border.getWidth() * 0.75f;
		float y = topMargin + border.getHeight() * 0.75f;
		canvas.drawBitmap(border2, x, y, paint);
		float circleCenterX = x0 + border.getWidth() * 0.85f;
		float circleCenterY = topMargin + border.getHeight() * 0.83f;
		float circleRadius = border.getWidth() * 0.13f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(border.getHeight() * 0.015f);
		paint.setColor(Color.rgb(0x10, 0x65, 0x00));
		canvas.drawCircle(circleCenterX, circleCenterY, circleRadius, paint);
	}

	/**
	 * Draws the caption only when the host reports the locale as supported. It is placed at 2% of
	 * the panel width and 98% of its height, with a text size of 6% of the height. The caller's
	 * paint colour and alpha carry over.
	 */
	public static final void drawCaption(LevelSession session, Canvas canvas, float x0, Bitmap border, float topMargin, Paint paint) {
		if (session.host.isLocaleSupported()) {
			String text2 = GameUtils.getString(R.string.joint_panel_caption);
			float x = x0 + border.getWidth() * 0.02f;
			float y = topMargin + border.getHeight() * 0.98f;
			paint.setTextSize(border.getHeight() * 0.06f);
			canvas.drawText(text2, x, y, paint);
		}
	}

	/**
	 * Passes x0, the top and the bitmap's width and height to GraphicsUtils.toRectF. When heavy,
	 * the top moves down by 40% of the height and the height argument becomes 60%. For a 500 px
	 * tall panel that is an offset of 200 and a height of 300.
	 */
	public static final RectF bitmapBounds(float x0, boolean heavy, float topMargin, Bitmap border) {
		return GraphicsUtils.toRectF(
				x0,
				heavy ?
						topMargin + border.getHeight() * 0.4f : topMargin,
				border.getWidth(),
				heavy ?
						(1 - 0.4f) * border.getHeight() : border.getHeight());
	}

	/**
	 * Draws simulation joints. Pivot joints are drawn as nails at the pivot, rotated with the
	 * second anchor's solid when their params are in range. Glue joints are drawn as cables. All
	 * others are spring or link bitmaps of rest length joint.getLength(), with m = 480 (0x100 |
	 * 0x80 | 0x40 | 0x20): no screws, no highlight, full alpha and no removal fade.
	 */
	public static final void drawLinkList(Canvas canvas, List<Joint> list, boolean inWorldCoords, ViewTransform viewTransform) {
		for (int i = 0, count = list.size(); i < count; i++) {
			Joint joint = list.get(i);
			if (joint.getPivot() != null) {
				LevelSession game = LevelProgress.currentLevelState();
				double angle = joint.getSecondAnchor().getSolid().getShape().getAngle();

				Point2 pivot = joint.getPivot();
				// The current static BoardRenderer offsets are added to the pivot's screen
				// position.
				VPos pivotPos = viewTransform.worldToScreen(pivot).add(BoardRenderer.offsetX, BoardRenderer.offsetY);

				canvas.save();
				if (BoardRenderer.isInRange(joint.getParams())) {
					canvas.rotate(-(float) CoreUtils.radiansToDegrees(angle), pivotPos.x, pivotPos.y);
				}

				WorldView view = viewTransform.worldView;
				BoardRenderer.drawNailDefault(canvas, pivotPos,
						viewTransform.toViewWidth(BoardRenderer.toSeconds(view)),
						LevelProgress.currentLevelState().simulator,
						2, joint.getParams(), false, false, 224);
				canvas.restore();

				// While smoothing is non-zero, a second faded nail is drawn, displaced by the
				// negated smoothing. Its alpha is max(|smoothX|, |smoothY|) / (zoom / 30) * 368,
				// capped at 160. For example, with zoom 30 and a smoothing of 0.2 the alpha is 73.
				if (BoardRenderer.smoothX != 0 || BoardRenderer.smoothY != 0) {
					float xy;
					xy = Math.abs(BoardRenderer.smoothX);
					float xy2 = Math.abs(BoardRenderer.smoothY);
					xy = xy < xy2 ? xy2 : xy;
					xy = xy / (game.zoom / 30);
					xy = xy * 160 * 2.3f;
					xy = xy > 160 ? 160 : xy;
					BoardRenderer.alpha = (int) xy;
					BoardRenderer.offsetX = -BoardRenderer.smoothX;
					BoardRenderer.offsetY = -BoardRenderer.smoothY;

					angle = joint.getSecondAnchor().getSolid().getShape().getAngle();
					pivot = joint.getPivot();
					pivotPos = viewTransform.worldToScreen(pivot).add(BoardRenderer.offsetX, BoardRenderer.offsetY);

					canvas.save();
					if (BoardRenderer.isInRange(joint.getParams())) {
						canvas.rotate(-(float) CoreUtils.radiansToDegrees(angle), pivotPos.x, pivotPos.y);
					}

					BoardRenderer.drawNailDefault(canvas, pivotPos,
							viewTransform.toViewWidth(BoardRenderer.toSeconds(view)),
							LevelProgress.currentLevelState().simulator,
							2, joint.getParams(), false, false, 224);
					canvas.restore();

					// These BoardRenderer statics are shared with its other drawing, so they go
					// back to full alpha and zero offset after the second nail.
					BoardRenderer.alpha = 0xFF;
					BoardRenderer.offsetX = 0;
					BoardRenderer.offsetY = 0;
				}
			} else if (joint.getParams().glue != null) {
				// The second anchor gives the start and the first anchor gives the end.
				// inWorldCoords decides whether the bodyAngle offset is added.
				Point2 posStart = endpointPosition(joint.getSecondAnchor(), inWorldCoords);
				Point2 posEnd = endpointPosition(joint.getFirstAnchor(), inWorldCoords);
				drawCable(canvas, posStart, posEnd, viewTransform);
			} else {
				MainGameActivityHelper activity = LevelProgress.activeGame;

				IconResource icon;
				if (joint.getParams().springCoef != null) {
					icon = IconResource.SPRING;
				} else {
					icon = IconResource.LINK;
				}

				Bitmap bitmap = activity.loadBitmap(icon, true);

				Point2 posStart = endpointPosition(joint.getSecondAnchor(), inWorldCoords);
				Point2 posEnd = endpointPosition(joint.getFirstAnchor(), inWorldCoords);

				drawBitmapLink(canvas,
						bitmap,
						posStart,
						posEnd,
						joint.getLength(),
						viewTransform,
						null,
						false, 0, null, 480);
			}
		}
	}

	/**
	 * Stretches a link bitmap from pos2 toward pos1. The bitmap has 25 px margins at the top and
	 * bottom, so filledHeight excludes them. The rest length sets the width scale, and current
	 * distance / rest length sets the extra vertical stretch. Bits of m override arguments: 0x20
	 * drops the shape, 0x40 the highlight, 0x80 forces alpha 255, and 0x100 drops timeRemoved.
	 */
	public static void drawBitmapLink(Canvas canvas, Bitmap bitmap, Point2 pos1, Point2 pos2, double length,
			ViewTransform viewTransform, JointShape shape, boolean shouldHighlight, int forAlpha, Long timeRemoved, int m) {
		shape = (m & 0x20) != 0 ? null : shape;
		shouldHighlight = (m & 0x40) != 0 ? false : shouldHighlight;
		forAlpha = (m & 0x80) != 0 ? 0xFF : forAlpha;
		timeRemoved = (m & 0x100) != 0 ? null : timeRemoved;

		CartesianVector delta = pos1.vectorTo(pos2);

		float filledHeight = bitmap.getHeight() - 2 * 25f;
		// Example: a bitmap 250 px tall has 200 filled px. A rest length of 2 world units drawn as
		// 100 view px gives ratioWidth 0.5. At a current distance of 3, ratioLength is 1.5, the
		// vertical scale is 0.75 and the filled part covers 150 px, which is 3 units.
		float ratioWidth = viewTransform.toViewWidth(length) / filledHeight;
		float ratioLength = (float) (delta.getValue() / length);

		Matrix matrix = GraphicsUtils.sharedMatrix;
		matrix.reset();
		GraphicsUtils.setTranslation(matrix, viewTransform.worldToScreen(pos2));
		matrix.preRotate(-(float) CoreUtils.radiansToDegrees(delta.getAngle()) +
				90);
		matrix.preScale(ratioWidth, ratioWidth * ratioLength);
		// Centres the bitmap horizontally and puts the end of the top margin on pos2, before
		// scale, rotation and translation are applied.
		matrix.preTranslate(-bitmap.getWidth()/2f, -25f);

		// The glow wins over the removal fade. Both are drawn before the bitmap, so they sit
		// underneath it.
		if (shouldHighlight || timeRemoved != null) {
			RectF rect = GraphicsUtils.toRectF(0, 0,
					bitmap.getWidth(), bitmap.getHeight());
			if (shouldHighlight) {
				drawGlow(canvas, matrix, rect);
			} else if (timeRemoved != null) {
				drawFadingHighlight(canvas, matrix, rect, timeRemoved);
			}
		}

		Paint paint = GraphicsUtils.sharedPaint;
		paint.reset();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setAntiAlias(true);
		paint.setColorFilter(darkenFilter);
		paint.setAlpha(forAlpha);
		canvas.drawBitmap(bitmap, matrix, paint);

		// Screw heads are drawn only when a shape is still present after the m override.
		if (shape == null) {
			return;
		}

		LevelSession game = LevelProgress.currentLevelState();

		float scale = getAnimationScale(shape.jointObj, game);

		// This is negative only if one of its factors is. Then the values are logged, a tap sound
		// plays, an analytics report is sent at most once per 10 s through analytics.sessionTime,
		// and the size falls back to 1.
		float halfHeadWidth = 57.5f * scale * ratioWidth * ratioLength;
		if (halfHeadWidth < 0) {
			String message = "neg. head size, 25.0, "
					+ scale + ", " + ratioWidth + ", " + ratioLength + ", "
					+ length + ", " + filledHeight;
			Log.e("SOLDERIO", message, null);
			SoundManager sounds = MainGameActivityHelper.sharedHelper;
			if (sounds != null) {
				sounds.playTapSound(true);
			}
			Analytics analytics = MainGameActivityHelper.eventLogger;
			if (analytics != null && GraphicsUtils.isExpired(analytics.sessionTime, 10000L)) {
				analytics.sessionTime = System.currentTimeMillis();
				ErrorLogger.report(message, null, analytics, "phys_error");
			}
			halfHeadWidth = 1;
		}

		VPos p1 = viewTransform.worldToScreen(pos1);
		ImageCache cache0 = LevelProgress.currentLevelState().simulator;
		// The final flag is true only when no removal animation is scaling the joint.
		BoardRenderer.drawBitmapAt(canvas, p1, halfHeadWidth, IconResource.SCREW,
				"screw_small", cache0, scale == 1);
		VPos p2 = viewTransform.worldToScreen(pos2);
		ImageCache cache1 = LevelProgress.currentLevelState().simulator;
		BoardRenderer.drawBitmapAt(canvas, p2, halfHeadWidth, IconResource.SCREW,
				"screw_small", cache1, scale == 1);
	}

	/**
	 * Draws a red blurred rect under the given matrix. Its alpha is 0 on frames where
	 * getBlinkOffset() returns 0, so the glow blinks; otherwise it is 30 on legacy devices and 150
	 * elsewhere. On legacy devices the caller's rect is grown by 10 on each side in place.
	 */
	public static final void drawGlow(Canvas canvas, Matrix matrix, RectF rect) {
		int fade = 0;
		if (ShapeDrawer.getBlinkOffset() == 0) {
			fade = 0;
		} else {
			if (isLegacyDevice()) {
				fade = 30;
			} else {
				fade = 150;
			}
		}
		if (fade != 0) {
			canvas.save();
			canvas.setMatrix(matrix);
			if (isLegacyDevice()) {
				rect.inset(-10, -10);
			}

			Paint paint = GraphicsUtils.sharedPaint;
			paint.reset();
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setColor(GraphicsUtils.RED);
			paint.setAlpha(fade);
			paint.setMaskFilter(new BlurMaskFilter(rect.width(), BlurMaskFilter.Blur.NORMAL));
			canvas.drawRect(rect, paint);
			canvas.restore();
		}
	}

	public static final boolean isLegacyDevice() {
		// True for Android API level 28 and lower.
		return Build.VERSION.SDK_INT <= 28;
	}

	/**
	 * Draws a rope as a RibbonRenderer strip along four screen points: pos1, then pos1 + 0.4 side
	 * + 0.8 offset, then pos2 - 0.4 side - 0.8 offset, then pos2. Because the inner points lie on
	 * opposite sides, the rope forms an S. Nail heads go at both ends. Bits of m: 0x20 forces
	 * scale2 to 1.2, 0x40 drops the highlight and 0x80 drops timeRemoved.
	 */
	public static void drawNailedLink(Canvas canvas, Point2 pos1, Point2 pos2,
									   ViewTransform viewTransform, LevelSession session,
									   JointLibObj shape, float scale2, boolean shouldHighlight, Long timeRemoved, int m) {
		scale2 = (
				(m & 0x20) != 0 ?
						1.2f : scale2);
		shouldHighlight = (m & 0x40) != 0 ? false : shouldHighlight;
		timeRemoved = (
				(m & 0x80) != 0 ?
						null : timeRemoved);

		CartesianVector side = pos1.vectorTo(pos2);
		double sideLimit = session.getSimulation().scheduler.container.lowBound;
		double maxSize = shape.startPoint.distanceTo(shape.endPoint) * 0.028f;
		final double sizeFactor = 0.0045;
		double limit = sideLimit * sizeFactor;
		// The rope thickness is the smaller of 2.8% of the library object's start-to-end distance
		// and 0.45% of the container's lowBound, in view units, times scale2.
		float intSize = viewTransform.toViewWidth(maxSize > limit ? limit : maxSize) * scale2;
		Bitmap ropeBitmap = BoardRenderer.getRopeBitmap(session.simulator, intSize);

		double divisor = 3;
		double maxLen = side.getValue() / divisor;

		CartesianVector offset = JsonDecoderBase.perpendicularVector(side);
		final double controlRadius = 0.4;
		double spreadDelta = maxLen / 2;
		// The perpendicular offset is a sixth of the segment length. A length of 6 gives offset 1,
		// so the inner points lie 2.4 along the segment and 0.8 to the side.
		offset = JsonDecoderBase.normalizeScaled(offset, spreadDelta);

		VPos[] path = new VPos[] {
				viewTransform.worldToScreen(pos1),
				viewTransform.worldToScreen(
						pos1.plus(JsonDecoderBase.scaleVector(side, controlRadius)
						).plus(JsonDecoderBase.scaleVector(offset, 0.8))),
				viewTransform.worldToScreen(
						pos2.minus(JsonDecoderBase.scaleVector(side, controlRadius))
						.minus(JsonDecoderBase.scaleVector(offset, 0.8))),
				viewTransform.worldToScreen(pos2)
		};
		RibbonRenderer ribbon = new RibbonRenderer(canvas, path, intSize, 0,
				ropeBitmap,
				null, false, false, 90, null);

		ribbon.draw();

		float anchorScale = getAnimationScale(shape, session);
		// Nail heads are twice the rope thickness, grown by the removal scale.
		float width = intSize * 2 * anchorScale;
		VPos anchor = viewTransform.worldToScreen(pos1);
		ImageCache cache1 = session.simulator;
		BoardRenderer.drawBitmapAt(canvas, anchor, width, BoardRenderer.getGroupForSize(width),
				"nail_small", cache1, anchorScale == 1);
		anchor = viewTransform.worldToScreen(pos2);
		ImageCache cache = session.simulator;
		BoardRenderer.drawBitmapAt(canvas, anchor, width, BoardRenderer.getGroupForSize(width),
				"nail_small", cache, anchorScale == 1);

		if (shouldHighlight || timeRemoved != null) {
			Matrix matrix = GraphicsUtils.sharedMatrix;
			matrix.reset();
			// The highlight rect is a third of the segment wide and as long as the segment. It
			// starts at pos1 minus offset and is rotated to run along the rope.
			GraphicsUtils.setTranslation(matrix, viewTransform.worldToScreen(pos1.minus(offset)));
			matrix.preRotate(-(float) CoreUtils.radiansToDegrees(pos1.angleTo(pos2)) -
					90);
			RectF rect = GraphicsUtils.toRectF(0, 0,
					viewTransform.toViewWidth(maxLen),
					viewTransform.toViewWidth(pos1.distanceTo(pos2)));

			if (shouldHighlight) {
				drawGlow(canvas, matrix, rect);
			} else if (timeRemoved != null) {
				drawFadingHighlight(canvas, matrix, rect, timeRemoved);
			}
		}
	}

	/**
	 * Ordinal 0 gives the spring icon and ordinal 1 the link icon. Any other type throws
	 * IllegalStateException.
	 */
	public static final Bitmap loadJointBitmap(JointLibObj jointObj, LevelSession session) {
		PinType type = jointObj.type;
		IconResource icon;
		switch (type.ordinal()) {
		case 0: {
			icon = IconResource.SPRING;
			break;
		}
		case 1: {
			icon = IconResource.LINK;
			break;
		}
		default: throw new IllegalStateException(type + " must not be passed here");
		}

		return session.host.loadBitmap(icon, true);
	}

	/**
	 * Returns 1 unless this library object belongs to the JointShape pending removal and fewer
	 * than 600 ms have passed. In that case it returns 2 - |delta - 300| / 300, rising from 1 to 2
	 * at 300 ms and falling back to 1. For example, at 150 ms it returns 1.5.
	 */
	public static final float getAnimationScale(JointLibObj jointObj, LevelSession session) {
		ObjWithTime pendingRemoval = session.pendingRemoval;
		if (pendingRemoval != null) {
			JointShape removedShape = pendingRemoval.obj instanceof JointShape ? (JointShape) pendingRemoval.obj : null;
			if (jointObj.equals(removedShape != null ? removedShape.jointObj : null)) {
				long delta = System.currentTimeMillis() - pendingRemoval.time;
				if (delta < 600) {
					return 1 - (Math.abs(delta - 300f) / 300) + 1;
				}
			}
		}
		return 1;
	}

	/**
	 * Walks the HUD's sorted objects in order. A body with a node and pairs adds its joints,
	 * except those joining two solids that share one fixture and those touching a fixture named in
	 * ShapeDrawer.threadNames. A ChainSource adds only the pivot joints of all its members. Other
	 * objects add nothing.
	 */
	public static final ArrayList<Joint> collectLinks(LevelSession game) {
		ArrayList<Identifiable> objList = game.hudState.sorted;
		ArrayList<Joint> acc = new ArrayList<>();
		for (Identifiable anObj : objList) {
			SingleSource body = ShapeDrawer.asBody(anObj);
			Collection jointList = CollectionsKt.emptyList();
			Solid gameObj;
			List<? extends Joint> jointList1;
			if (body != null && (gameObj = body.node) != null && (jointList1 = gameObj.getPairs()) != null) {
				Collection<Joint> acc0 = null;
				for (int i = 0, count = jointList1.size(); i < count; i++) {
					Joint joint0 = jointList1.get(i);

					FixtureData fixture0 = joint0.getSecondAnchor().getSolid().getFixture();
					Attachable firstAnchor = joint0.getFirstAnchor();
					Solid firstSolid;
					FixtureData fixture1 =
							(firstAnchor != null && (firstSolid = firstAnchor.getSolid()) != null) ?
									firstSolid.getFixture() : null;
					// A joint between two solids with the same non-null fixture is skipped.
					if (fixture0 != null && fixture0.equals(fixture1)) continue;
					if (fixture0 != null && ShapeDrawer.threadNames.contains(fixture0.name)) continue;
					if (fixture1 != null && ShapeDrawer.threadNames.contains(fixture1.name)) continue;

					if (acc0 == null) acc0 = new ArrayList<>();
					acc0.add(joint0);
				}
				if (acc0 != null) jointList = acc0;
			} else if (anObj instanceof ChainSource) {
				ChainSource cObj = (ChainSource) anObj;
				Iterable<Solid> objs = cObj.chain.members;
				ArrayList<Joint> children = new ArrayList<>();
				for (Solid solid : objs) {
					CollectionsKt.addAll(children, solid.getPairs());
				}
				Collection<Joint> acc0 = null;
				for (int i = 0, count = children.size(); i < count; i++) {
					Joint joint0 = children.get(i);
					if (joint0.getPivot() == null) continue;
					if (acc0 == null) acc0 = new ArrayList<>();
					acc0.add(joint0);
				}
				if (acc0 != null) jointList = acc0;
			}
			CollectionsKt.addAll(acc, jointList);
		}
		return acc;
	}

	/**
	 * Creates the physics joints for all placed joints; nails sharing a movable anchor body get a copy of that body.
	 */
	public static final void resolveNailJoints(LevelSession session) {
		// The NodeFactory counter starts at simulatedSteps + 1, and the final counter minus one is
		// written back at the end, so the next call continues the sequence.
		NodeFactory factory = new NodeFactory(session.simulatedSteps + 1L);

		final Iterable<Solid> objs = session.getSimulation().scheduler.getItems();
		ArrayList<Joint> joints = new ArrayList<>();
		for (Solid gameObj : objs) {
			CollectionsKt.addAll(joints, gameObj.getPairs());
		}

		// Joints whose params have isLib set are detached from every particle's pairs list before
		// any draw call below adds joints.
		ArrayList<Joint> alphaJoints = new ArrayList<>();
		for (Joint j : joints) {
			if (j.getParams().isLib) {
				alphaJoints.add(j);
			}
		}

		for (Joint j : alphaJoints) {
			ItemPair pair = (ItemPair) j;
			for (Particle p : pair.items) {
				p.pairs.remove(pair);
			}
		}

		// Only nails with an attached start point are gathered; nailObjs stays null when there are
		// none.
		List<JointShape> nailObjs = null;
		for (int i = 0, count = session.levelObjects.size(); i < count; i++) {
			JointShape shape = session.levelObjects.get(i);
			JointLibObj jo = shape.jointObj;
			if (jo.type == PinType.nail && shape.startPoint != null) {
				if (nailObjs == null) nailObjs = new ArrayList<>();
				nailObjs.add(shape);
			}
		}
		List empty = CollectionsKt.emptyList();
		Collection<JointShape> nailObjs2 = nailObjs == null ? empty : nailObjs;

		// handle merged nail anchors
		Map<Solid, List<JointShape>> map = new LinkedHashMap<>();
		// Nails are grouped by their start solid in a LinkedHashMap, so groups keep the order of
		// levelObjects.
		for (JointShape gameObj : nailObjs2) {
			Solid key = (Solid) gameObj.startPoint.primary;
			List<JointShape> group = map.get(key);
			if (group == null) {
				group = new ArrayList<>();
				map.put(key, group);
			}
			group.add(gameObj);
		}
		for (Map.Entry<Solid, List<JointShape>> e : map.entrySet()) {
			List<JointShape> list = e.getValue();
			JointShape joint0 = (JointShape) CollectionsKt.first(list);
			// PinType.nail is added once per group, not once per nail. For example, three nails on
			// two anchor bodies add two entries.
			session.removedObjects.add(PinType.nail);
			// A group of two or more on a non-fixed anchor replaces that anchor in the container
			// with a copy. The copy keeps the same fixture, id, type, material and a copied shape,
			// and every nail in the group uses it for both ends. Fixed anchors and single nails
			// use their own start and end solids.
			if (list.size() > 1 && !((Solid) joint0.startPoint.primary).isFixed()) {
				ObjectContainer wc = session.getSimulation().scheduler.container;
				Solid anchor = (Solid) joint0.startPoint.primary;
				wc.removeObjects(Collections.singletonList(anchor));
				Particle copy = anchor
					.copy(anchor.getFixture(),
							anchor.getId(),
							anchor.getType(),
							anchor.getShape().copy(),
							anchor.getMaterial());
				wc.addObject(copy);
				for (JointShape jso : list) {
					jso.jointObj.draw(copy, copy, factory, session.getSimulation().scheduler.container);
				}
			} else {
				for (JointShape jso : list) {
					jso.jointObj.draw((Solid) jso.startPoint.primary, (Solid) jso.endPoint.primary, factory,
							session.getSimulation().scheduler.container);
				}
			}
		}

		for (JointShape obj : session.levelObjects) {
			JointLibObj jo = obj.jointObj;
			PinType type = jo.type;
			// Each non-nail shape with both ends attached adds its type once and is drawn into the
			// container.
			if (type != PinType.nail && obj.startPoint != null && obj.endPoint != null) {
				session.removedObjects.add(type);
				jo.draw((Solid) obj.startPoint.primary, (Solid) obj.endPoint.primary, factory,
						session.getSimulation().scheduler.container);
			}
		}
		// Emptying levelObjects means these shapes are not resolved again. refreshGroups runs once
		// after all joints are added.
		session.levelObjects = empty;
		session.getSimulation().scheduler.container.refreshGroups();

		session.simulatedSteps = factory.counter - 1L;
	}

	/**
	 * Offsets library points in drawLinkByType and endpoint positions in endpointPosition.
	 */
	public static final PolarVector bodyAngle(Solid solid) {
		CoreUtils transform = solid.getType();
		Rotation rotation = transform instanceof Rotation ? (Rotation) transform : null;
		// A transform that is not a Rotation gives a zero-length vector. Otherwise the length is
		// width * 10000, at a direction of 3π/4.
		double angle = rotation != null ? rotation.width * 10000.0 : 0.0;
		return Vectors.polar(angle, 2.356194490192345);
	}

	/**
	 * Returns the anchor's position, plus its solid's bodyAngle offset only when inWorldCoords is
	 * true.
	 */
	public static final Point2 endpointPosition(Attachable anchor, boolean inWorldCoords) {
		Point2 position = anchor.getPosition();
		if (inWorldCoords) {
			PolarVector offset = bodyAngle(anchor.getSolid());
			position = position.plus(offset);
		}
		return position;
	}
}
