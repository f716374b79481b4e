/*
 * An ImageView that sizes itself in onMeasure to keep its drawable's aspect ratio. The constructor
 * reads the aspectMode bits, an optional ancestor id and two ratios from XML. onMeasure first caps
 * the available content size at a fraction of that ancestor's size. It then derives the height,
 * the width or both from the drawable's intrinsic dimensions and passes EXACTLY specs to
 * ImageView.onMeasure. With no drawable, no mode bits or no positive intrinsic size, the incoming
 * specs are used unchanged.
 */
package com.callevio.grpkhtinbf;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode is a bit mask. 0x01 derives height from width and 0x02 derives width from
        // height. With both bits set, the drawable is fitted inside the available box. 0 keeps
        // normal ImageView measuring.
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x00) & 0x01) == 0x01;
        // Example: aspectMode 2 gives 2 & 1 = 0, leaving heightFromWidth false, and 2 & 2 = 2,
        // setting this flag.
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0x00) & 0x02) == 0x02;
        // A parentId of NO_ID means no ancestor cap. Both ratios default to 1.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // getFloat returns a float, which is widened to double for the ratio math in onMeasure.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // Recycled only after every field has been read, since a recycled TypedArray must not be
        // read again.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Content size is the spec size minus padding, whatever the spec mode is.
        double nWidth  = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double nHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        
        // With both ratios at 1, the ancestor cap is skipped even when parentId is set.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	// Find the parent element by ID
	        View findParent = (View) getParent();
	        while (findParent != null) {
	        	if (findParent.getId() == parentId) {
	        		break;
	        	} else {
	        		// Climbing stops with null once a parent is not a View, so an id found on no
	        		// ancestor leaves the size uncapped.
	        		findParent = findParent.getParent() instanceof View ? (View) findParent.getParent() : null;
	        	}
	        }
	        
	        if (findParent != null) {
	        	ViewGroup.LayoutParams parentParams = findParent.getLayoutParams();
	        	
	        	if (parentParams != null) {
	        		// Prefer the parent's explicit layout size, else its measured size
		        	double pWidth;
		        	// Only a positive width counts as explicit; MATCH_PARENT and WRAP_CONTENT are
		        	// negative and fall back to the measured width. Example: width 600, widthRatio
		        	// 0.5 and hPadding 20 give 280.
		        	if (parentParams.width > 0) pWidth  = parentParams.width  * widthRatio  - hPadding;
		        	else pWidth  = findParent.getMeasuredWidth()  * widthRatio  - hPadding;
		        	double pHeight;
		            if (parentParams.height > 0) pHeight = parentParams.height * heightRatio - vPadding;
		            else pHeight = findParent.getMeasuredHeight() * heightRatio - vPadding;
		        
		        	// The cap only shrinks the size, so a content width of 400 becomes 280, and a
		        	// cap that is not positive is ignored.
		        	if (pWidth  > 0 && nWidth > pWidth) nWidth  = pWidth;
		        	if (pHeight > 0 && nHeight > pHeight) nHeight = pHeight;
	        	}
	        }
	    }

        Drawable d = getDrawable();

        if (d != null) {
            if (heightFromWidth && widthFromHeight) {
            	double w = d.getIntrinsicWidth();
            	double h = d.getIntrinsicHeight();
            	
            	// Adjust dimensions according to constraints
		        if (w > 0 && h > 0) {
		            // Adjust size to fit the view
		            double sH  = Math.abs(nWidth / w);
		            double sV  = Math.abs(nHeight / h);
		            // Both sides use the smaller scale so the drawable fits inside the box, and
		            // +0.5 rounds on the int cast. Example: a 200x100 drawable in a 300x300 box
		            // gives min(1.5, 3) = 1.5, so 300x150.
		            double ssH = (w * Math.min(sH, sV) + 0.5);
		            double ssV = (h * Math.min(sH, sV) + 0.5);

		            super.onMeasure(MeasureSpec.makeMeasureSpec((int) ssH + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) ssV + vPadding, MeasureSpec.EXACTLY));
		        }
		        else {
		            // An intrinsic size that is not positive gives no ratio to keep, so the
		            // incoming specs are used.
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
            } else if (heightFromWidth) {
            	double w = d.getIntrinsicWidth();
            	
		        if (w > 0) {
		            // Adjust height according to the width to keep the aspect ratio correct.
		            int ssV = (int) (nWidth * d.getIntrinsicHeight() / w + 0.5);

		            // Width keeps the incoming spec while height becomes exact. Example: nWidth
		            // 300 with a 200x100 drawable gives 300*100/200 + 0.5, cast to 150, plus
		            // vPadding.
		            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(ssV + vPadding, MeasureSpec.EXACTLY));
		        } else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
            } else if (widthFromHeight) {
            	double h = d.getIntrinsicHeight();
            	
		        if (h > 0) {
		            // This mirrors the height case: nHeight 150 with a 200x100 drawable gives a
		            // width of 300 before hPadding is added.
		            int ssH = (int) (nHeight * d.getIntrinsicWidth() / h + 0.5);

		            super.onMeasure(MeasureSpec.makeMeasureSpec(ssH + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
		        } else {
		            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		        }
            } else {
            	// With aspectMode 0 no flag is set, so plain ImageView measuring applies.
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
