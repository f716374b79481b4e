package com.callevio.grpkhtinbf;

/**
 * Base of the app's dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
