/*
 * Abstract AndromoActivity base that handles list item clicks; concrete subclasses must implement
 * onItemClick.
 */
package com.callevio.grpkhtinbf;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {


}
