package popup;

/**
 * Callback told when a submenu opens, returning a boolean, and when menus close.
 */
public interface MenuCallback {
	boolean onOpenSubMenu(MenuProvider subMenu);
	void onCloseMenu(MenuProvider menu, boolean allMenusAreClosing);
}
