package com.Lannevio.top.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the drawable's aspect ratio and can cap its content size at a
 * fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
    private final int relativeViewId;
	private final double heightRatio;
    private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
    {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
		super(context, attrs, defStyle);
		
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: 0x01 turns on width adjustment and 0x02 height adjustment, so
		// a value of 3 turns on both and gives a uniform fit.
		this.adjustWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x01) == 0x01);
		this.adjustHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x02) == 0x02);
        // -1 means no ancestor cap; both ratios default to 1.0, and when both stay 1.0 the
        // ancestor is never looked up.
        this.relativeViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeView, -1);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must not be read after recycle, so every attribute is copied into a field
		// first.
		attributes.recycle();
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = (getPaddingLeft() + getPaddingRight());
        final int paddingHeight = (getPaddingTop() + getPaddingBottom());
        
        // Working sizes exclude padding; the padding is added back when the exact specs are built.
        double finalMeasuredWidth = (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
        double finalMeasuredHeight = (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

        // If a relative view id has been specified.
        if ((this.relativeViewId != -1) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0)))
        {
	        // Locate the view with the specified id.
	        View relativeView = null;
	        // The walk starts at the parent, so this view never matches itself. It stops at the
	        // first ancestor with the id or at a parent that is not a View (none, or the window's root).
	        ViewParent parent = getParent();
	        
	        while (true)
	        {
	        	// Next parent.
	        	relativeView = (parent instanceof View) ? (View)parent : null;
	        	
	        	// If there are no more parents then we need to give up.
	            if (relativeView == null)
	            	break;
	            
	            // has this parent view got the specified id.
	            if (relativeView.getId() == this.relativeViewId)
	            	break;
	            
	            // next parent!
	            parent = relativeView.getParent();
	        }
	
	        // If we found the view we were looking for.
	        if (relativeView != null)
	        {
	        	// Get the width and height from its layout parameters.
                ViewGroup.LayoutParams relativeLayoutParams = relativeView.getLayoutParams();
        
		        if (relativeLayoutParams != null)
		        {
		        	// Only a fixed layout size (> 0) is used directly. match_parent and
		        	// wrap_content are negative, so the measured size is used instead, which is 0
		        	// before the ancestor is measured.
		        	double relativeViewWidth = ((relativeLayoutParams.width > 0) ? relativeLayoutParams.width : relativeView.getMeasuredWidth());
		        	double relativeViewHeight = ((relativeLayoutParams.height > 0) ? relativeLayoutParams.height : relativeView.getMeasuredHeight());

		        	// Example: a 400 px wide ancestor with widthRatio 0.5 and 20 px padding gives
		        	// a cap of 180.
		        	double checkRelativeViewWidth = ((relativeViewWidth * this.widthRatio) - paddingWidth);
		        	double checkRelativeViewHeight = ((relativeViewHeight * this.heightRatio) - paddingHeight);
		        
		        	// Check our calculated sizes.
		        	if ((checkRelativeViewWidth > 0.0) && (finalMeasuredWidth > checkRelativeViewWidth))
		        		finalMeasuredWidth = checkRelativeViewWidth;

		        	// A cap only shrinks a size and a cap of zero or less is ignored. Caps only
		        	// matter in the drawable branches below.
		        	if ((checkRelativeViewHeight > 0.0) && (finalMeasuredHeight > checkRelativeViewHeight))
		        		finalMeasuredHeight = checkRelativeViewHeight;
		        }
	        }
        }

        // With no drawable, with neither flag set, or with an unknown intrinsic size (-1), the
        // original specs go to super unchanged.
        final Drawable drawable = getDrawable();
        
        if (drawable != null)
        {
            // Example: bounds 300x300 and a 100x50 drawable give scales 3 and 6. The smaller, 3,
            // gives 300x150 before padding. The +0.5 rounds to the nearest pixel.
            if ((this.adjustWidth) && (this.adjustHeight))
            {
                final double drawableDesignWidth = drawable.getIntrinsicWidth();
                final double drawableDesignHeight = drawable.getIntrinsicHeight();
    
                // Avoid division by zero.
                if ((drawableDesignWidth > 0) && (drawableDesignHeight > 0))
                {
                    // Math.abs keeps the scale non-negative when padding is larger than the spec
                    // size.
                    final double scaleWidth = Math.abs(finalMeasuredWidth / drawableDesignWidth);
                    final double scaleHeight = Math.abs(finalMeasuredHeight / drawableDesignHeight);
                    final double scaleSize = Math.min(scaleWidth, scaleHeight);
        
                    // Let the super class measure with the scaled size.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)((drawableDesignWidth * scaleSize) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                    				MeasureSpec.makeMeasureSpec((int)((drawableDesignHeight * scaleSize) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    
                    return;
                }
            }
            else if (this.adjustWidth)
            {
                // Only the height is derived; the width spec passes through. Example: width 200
                // with a 100x50 drawable gives height 100.
                final double drawableDesignWidth = drawable.getIntrinsicWidth();
                final double drawableDesignHeight = drawable.getIntrinsicHeight();
                
                // Avoid division by zero.
                if (drawableDesignWidth > 0)
                {
                	final double newWidthSize = ((finalMeasuredWidth * drawableDesignHeight) / drawableDesignWidth);

                	// Let the super class measure with the adjusted height.
                	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(newWidthSize + 0.5) + paddingHeight, MeasureSpec.EXACTLY));

                	return;
                }
            }
            else if (this.adjustHeight)
            {
                final double drawableDesignWidth = drawable.getIntrinsicWidth();
                final double drawableDesignHeight = drawable.getIntrinsicHeight();
                
                // Avoid division by zero.
                if (drawableDesignHeight > 0)
                {
                	// Only the width is derived, from the height: height 100 with a 100x50
                	// drawable gives width 200.
                	final double newHeightSize = ((finalMeasuredHeight * drawableDesignWidth) / drawableDesignHeight);

                	// Let the super class measure with the adjusted width.
                	super.onMeasure(MeasureSpec.makeMeasureSpec((int)(newHeightSize + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);

                	return;
                }
            }
        }

        // Super class has to handle it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
};
