// Stand-in for the support library's MenuItemCompat, handing on to the framework's MenuItem action view.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {

    private MenuItemCompat() {
    }

    /** Expands the item's action view (the refresh item's progress spinner). */
    public static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }

    /** Collapses the item's action view again. */
    public static boolean collapseActionView(MenuItem item) {
        return item.collapseActionView();
    }
}
