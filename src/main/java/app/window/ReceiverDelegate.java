/*
 * Abstract base with two uses. Subclasses built with a WindowOwner register a
 * GameBroadcastReceiver on the owner's context for the filter they supply. Those built with a
 * Context wrap menu items through a cache.
 */
package app.window;

import app.game.GameBroadcastReceiver;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import maps.SimpleMap;
import menu.ExtendedMenuItem;
import popup.ItemWrapper;

public abstract class ReceiverDelegate {
    // Depending on the constructor these hold either the owner and its receiver,
    // or a cache of wrapped menu items and the context used to wrap them.
    public Object host;
    public Object receiver;

    public ReceiverDelegate(WindowOwner windowOwner) {
        this.host = windowOwner;
    }

    public ReceiverDelegate(Context context) {
        this.receiver = context;
    }

    public abstract IntentFilter getIntentFilter();

    public abstract void onReceiveEvent();

    public abstract int getFeatureFlag();

    public MenuItem wrapMenuItem(MenuItem menuItem) {
        // Plain menu items are returned unchanged; only ExtendedMenuItem instances are wrapped,
        // and later calls return the same wrapper for the same item.
        if (!(menuItem instanceof ExtendedMenuItem)) {
            return menuItem;
        }
        ExtendedMenuItem supportItem = (ExtendedMenuItem) menuItem;
        if (this.host == null) {
            this.host = new SimpleMap();
        }
        MenuItem wrapped = (MenuItem) ((SimpleMap) this.host).getOrDefault(supportItem, null);
        if (wrapped == null) {
            wrapped = new ItemWrapper((Context) this.receiver, supportItem);
            ((SimpleMap) this.host).put(supportItem, wrapped);
        }
        return wrapped;
    }

    public void register() {
        // Unregistering first keeps repeated calls from stacking registrations, and since it
        // clears receiver, the check below always makes a new one.
        unregisterReceiver();
        IntentFilter intentFilter = getIntentFilter();
        // An empty filter registers nothing and leaves receiver null.
        if (intentFilter.countActions() != 0) {
            if (((GameBroadcastReceiver) this.receiver) == null) {
                this.receiver = new GameBroadcastReceiver(this);
            }
            ((WindowOwner) this.host).context.registerReceiver((GameBroadcastReceiver) this.receiver, intentFilter);
        }
    }

    public void unregisterReceiver() {
        GameBroadcastReceiver gameBroadcastReceiver = (GameBroadcastReceiver) this.receiver;
        if (gameBroadcastReceiver != null) {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered; catching it lets the field still be cleared.
            try {
                ((WindowOwner) this.host).context.unregisterReceiver(gameBroadcastReceiver);
            } catch (IllegalArgumentException unused) {
            }
            this.receiver = null;
        }
    }
}
