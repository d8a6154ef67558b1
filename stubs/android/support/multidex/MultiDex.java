// Stand-in for the support library's MultiDex: nothing to install where the runtime loads every class.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    /**
     * Does nothing for every context, unlike the support library, which loads secondary dex files
     * on runtimes without built-in multidex.
     */
    public static void install(Context context) {
    }
}
