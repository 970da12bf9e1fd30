/*
 * Walks every menu item in trackedMenuItems. For each item it calls onCapabilitiesMenuItem and
 * then updateMenuItemIcon on the activity.
 */
package app.sms.ui;

import android.view.MenuItem;
import java.util.Iterator;

class MenuItemsRunnable implements Runnable {
    final BaseActivity outer;

    MenuItemsRunnable(BaseActivity outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        Iterator<MenuItem> itr = outer.trackedMenuItems.iterator();


        while (itr.hasNext()) {
            MenuItem mi = itr.next();

            outer.onCapabilitiesMenuItem(mi);
            outer.updateMenuItemIcon(mi);
        }
    }
}
