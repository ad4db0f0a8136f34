/*
 * Application subclass that adds no behaviour to the default Application.
 */
package com.privalix.app;

import android.app.Application;

public class PrivalixApplication extends Application {
}
