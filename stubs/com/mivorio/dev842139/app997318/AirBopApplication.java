package com.mivorio.dev842139.app997318;

import android.app.Application;

/**
 * Stand-in for the AirBop push SDK's Application base class: the push service is not part of this
 * build, so the application starts as a plain Application.
 */
public class AirBopApplication extends Application {
}
