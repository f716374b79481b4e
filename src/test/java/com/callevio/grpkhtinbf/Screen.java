package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A user at one screen: opens it from the launcher and works its list, buttons and menus; after each step the Host
 * plays the system's part.
 */
final class Screen<T extends Activity> {

	final Host host = new Host();
	private final Class<T> type;
	ActivityController<T> controller;
	T activity;

	Screen(Class<T> type) {
		this.type = type;
	}

	/** The screens the launcher lists, in its order. */
	List<String> launcher() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		return host.app.getPackageManager().queryIntentActivities(launcher, 0).stream().map(i -> i.activityInfo.name).collect(Collectors.toList());
	}

	/** Opens the screen from its launcher entry. */
	void open() {
		assertTrue(launcher().contains(type.getName()));
		controller = Robolectric.buildActivity(type).setup();
		activity = controller.get();
		host.run();
	}

	/** The list, laid out on a 480x800 screen. */
	RecyclerView list() {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	View row(int index) {
		return list().getLayoutManager().findViewByPosition(index);
	}

	/** The text of the view with this id in the parent; null when that view is not shown. */
	static String text(View parent, int id) {
		View view = parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/** The text the screen shows in the view with this id. */
	String shown(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	void tap(int row) {
		row(row).performClick();
		host.run();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.run();
	}

	void seek(int position) {
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
		host.run();
	}

	/** The entry with this title of the context menu a long press on the row brings; null when there is none. */
	MenuItem entry(int row, String title) {
		return entry(row, item -> item.getTitle().toString().equals(title));
	}

	/** The entry of this group of the context menu a long press on the row brings; null when there is none. */
	MenuItem entry(int row, int group) {
		return entry(row, item -> item.getGroupId() == group);
	}

	private MenuItem entry(int row, Predicate<MenuItem> which) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (which.test(menu.getItem(i))) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Picks the context-menu entry, leaving what it starts to the next Host run. */
	void pick(MenuItem entry) {
		assertNotNull("no such entry", entry);
		activity.onContextItemSelected(entry);
	}

	void longPress(int row, String title) {
		pick(entry(row, title));
		host.run();
	}

	void longPress(int row, int group) {
		pick(entry(row, group));
		host.run();
	}

	/** The text of the share the screen started last. */
	String shared() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	String preference(String key) {
		return activity.getSharedPreferences("com.callevio.grpkhtinbf.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	AudioService service() {
		return host.service(AudioService.class);
	}

	/** Waits for a background task's result to reach the main thread. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
