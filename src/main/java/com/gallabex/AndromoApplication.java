/*
 * Installs MultiDex as soon as the base context attaches, then in onCreate caches the app context
 * and resources in static fields and calls AdHelper.init.
 */
package com.gallabex;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Context context;
    /**
     * Returns null if called before onCreate has stored the context.
     */
    public static Context getAppContext() {
        return AndromoApplication.context;
    }

    private static Resources resources;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = this.getResources();
		context = getApplicationContext();

        AdHelper.init();
	}
}
