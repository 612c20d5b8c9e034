/*
 * Builds a menu popup lazily and shows it at a given position. getPopup creates either a
 * DialogPopup or an ActivityHolder depending on the display size, then copies the menu, anchor,
 * callback, focusable flag and gravity into it once. Later changes to those fields reach a popup
 * only after dismiss clears it and getPopup builds a new one. showAt always goes through getPopup,
 * so the popup is created on first show.
 */
package popup;

import com.solderio.R;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

public class PopupHelper {

	public final MenuProvider menu;
	public final Context context;
	public Ordering dismissListener;
	/**
	 * Registered on every popup this helper creates; dismissListener is the separate listener that
	 * dismiss notifies.
	 */
	public final Ordering internalDismissListener = new Ordering(this);
	public View anchorView;
	public Composite popup;
	public MenuCallback callback;
	public boolean focusable;
	public int gravity = Gravity.START;
	public final int popupStyle;

	public final boolean overflowOnly;

	public PopupHelper(int popupStyle_, Context context_, View anchorView_,
					   MenuProvider menu_, boolean overflowOnly_) {
		super();
		context = context_;
		menu = menu_;
		anchorView = anchorView_;
		overflowOnly = overflowOnly_;
		popupStyle = popupStyle_;
	}

	public final Composite getPopup() {
		Composite popupView;
		if (popup == null) {
			Context context_ = context;
			{
				// The popup style depends on the smaller edge of the real display size
				WindowManager wm = (WindowManager) context_.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				Point point = new Point();
				display.getRealSize(point);
				int smallerEdge = Math.min(point.x, point.y);
				// dimension resource
				int mediumWidth = context_.getResources().getDimensionPixelSize(R.dimen.cascading_menus_min_smallest_width);
				// A display whose smaller real edge is under the resource threshold gets a
				// DialogPopup; any other gets an ActivityHolder.
				if (smallerEdge < mediumWidth) {
					popupView = new DialogPopup(popupStyle, context_, anchorView, menu, overflowOnly);
				} else {
					popupView = new ActivityHolder(context_, anchorView, popupStyle, overflowOnly);
				}
			}
			popupView.setMenu(menu);
			popupView.setOnDismissListener(internalDismissListener);
			popupView.setAnchorView(anchorView);
			popupView.setCallback(callback);
			popupView.setFocusable(focusable);
			popupView.setGravity(gravity);
			popup = popupView;
		} else {
			popupView = popup;
		}
		return popupView;
	}

	public final boolean isShowing() {
		// False before the first getPopup and after dismiss, since both leave popup null.
		return popup != null && popup.isShowing();
	}

	public void dismiss() {
		// Clearing popup first means the next getPopup builds a fresh popup with the current
		// settings.
		popup = null;
		Ordering dismissListener_ = dismissListener;
		if (dismissListener_ != null) {
			dismissListener_.onDismiss();
		}
	}

	public final void showAt(int x, int y, boolean rightSide, boolean iconsVisible) {
		Composite popup_ = getPopup();
		popup_.setShowIcon(iconsVisible);
		if (rightSide) {
			// Resolves relative gravity against the anchor's layout direction; when it resolves to
			// right, x shifts left by the anchor's width.
			int alignToEnd = Gravity.getAbsoluteGravity(gravity, anchorView.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (alignToEnd == Gravity.RIGHT) {
				x -= anchorView.getWidth();
			}
			// Offsets and the epicenter are set only for rightSide; otherwise the popup keeps
			// whatever offsets it already had.
			popup_.setHorizontalOffset(x);
			popup_.setVerticalOffset(y);

			// A 48 dp square centered on (x, y); e.g. density 2 gives 96 px, so the rect spans
			// x-48 to x+48 and y-48 to y+48.
			float width = 48f * context.getResources().getDisplayMetrics().density;
			int hw = (int) (width / 2f);
			popup_.epicenter = new Rect(x - hw, y - hw, x + hw, y + hw);
		}
		popup_.show();
	}
}
