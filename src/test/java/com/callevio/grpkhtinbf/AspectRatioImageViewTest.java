/*
 * Measures AspectRatioImageView under Robolectric and checks the size it settles on. view builds
 * each instance from XML-style attributes and a 200x100 drawable, so every expected size follows
 * from a 2:1 ratio. measure passes exact specs for both sides, and each test checks the side the
 * view derives instead.
 */
package com.callevio.grpkhtinbf;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view with a 200x100 drawable, the given mode flags and an optional ancestor cap. */
	private static AspectRatioImageView view(String mode, String parentId, String widthRatio) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode);
		if (parentId != null) {
			// widthRatio is set only together with parentId, because it scales the matched
			// ancestor's width.
			attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Test
	public void derivesOneSideFromTheOther() {
		AspectRatioImageView heightFromWidth = view("heightFromWidth", null, null);
		// 300 wide at 2:1 gives 150 high. The 999 height spec is ignored.
		measure(heightFromWidth, 300, 999);
		assertEquals(150, heightFromWidth.getMeasuredHeight());

		AspectRatioImageView widthFromHeight = view("widthFromHeight", null, null);
		// 50 high at 2:1 gives 100 wide.
		measure(widthFromHeight, 999, 50);
		assertEquals(100, widthFromHeight.getMeasuredWidth());

		AspectRatioImageView both = view("heightFromWidth|widthFromHeight", null, null);
		// With both flags, the 400x100 box keeps its height of 100 and the width shrinks to 200.
		// That is the 2:1 size that fits inside the box.
		measure(both, 400, 100);
		assertEquals(200, both.getMeasuredWidth());
		assertEquals(100, both.getMeasuredHeight());
	}

	@Test
	public void ancestorCapsTheWidth() {
		AspectRatioImageView view = view("heightFromWidth", "@android:id/content", "0.5");
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		ancestor.addView(view);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(600, 600));
		// The ancestor is 600 wide and the ratio is 0.5, so the width is capped at 300 instead of
		// 500. That gives a height of 150.
		measure(view, 500, 999);
		assertEquals(150, view.getMeasuredHeight());

		AspectRatioImageView unmatched = view("heightFromWidth", "@android:id/list", "0.5");
		// No ancestor has the id list, so nothing caps the width. 500 wide gives 250 high.
		Robolectric.setupActivity(Activity.class).setContentView(unmatched);
		measure(unmatched, 500, 999);
		assertEquals(250, unmatched.getMeasuredHeight());
	}
}
