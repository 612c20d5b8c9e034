/*
 * A plain mutable record of one panel: open and layout flags, offsets and size, its header,
 * content and decor views, a saved bundle and its menu objects, with no logic of its own.
 */
package app.window;

import android.os.Bundle;
import android.view.View;

import popup.PanelMenu;
import popup.ViewHolder;
import theme.ThemedContext;

public final class PanelState {
    public boolean isExpanded;
    public boolean isCollapsed;
    public boolean isOpen;
    public boolean isHandled;
    public boolean isPrepared;
    public View headerView;
    public View contentView;
    public int offsetX;
    public int offsetY;
    public int height;
    public int width;
    public DecorFrame decorView;
    public Bundle savedState;
    public PanelMenu menuView;
    public ThemedContext menuBuilder;
    public ViewHolder menuPresenter;
}
