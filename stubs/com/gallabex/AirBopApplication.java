// Stand-in for the push service's application base class: a plain Application.
package com.gallabex;

import android.app.Application;

public class AirBopApplication extends Application {
}
