package com.callevio.grpkhtinbf;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's application base, which can't be had: a plain Application
 * that registers for no push messages.
 */
public class AirBopApplication extends Application {
}
