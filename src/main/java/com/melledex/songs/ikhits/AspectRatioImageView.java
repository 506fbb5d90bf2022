package com.melledex.songs.ikhits;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@code ImageView} that can force itself to retain its aspect ratio
 * within a width and height constraint imposed either by:
 * <ul>
 * <li>layout size (width, height) </li>
 * <li>the size of an ancestor view with a given ID, scaled by width and
 * height factors from the <b>XML data</b></li>
 * </ul>
 */
public class AspectRatioImageView extends ImageView {
    
    /**
     * Aspect ratio flags (bit mask) to make the image retain its 
     * aspect ratio (width and/or height) when the widget is resized.
     */
    private final boolean useWidthRatio, useHeightRatio;
    
    /**
     * The ID of the parent view which constrains the width and/or height of
     * this view.
     */
    private final int parentId;
    
    /**
     * The width and height ratios (fractions) of the imposing parent view which
     * constrain the width and hight of this view.
     */
    private final double widthRatio, heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, 
                R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the flags attribute enables width-driven sizing and bit 2 height-driven; a
        // value of 3 enables both, so the image fits inside both limits.
        this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
        this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
        // NO_ID means no ancestor constraint; the ancestor search below is skipped in that case.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, View.NO_ID);
        // Ratios default to 1.0, and when both stay at 1.0 the ancestor search is skipped even if
        // an ancestor ID is set.
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The TypedArray must be recycled once all values are read; nothing may be read from it
        // after this line.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        
        // Padding is removed so the scale math works on content size only, and it is added back
        // when the exact spec is built.
        double desiredImageWidth = widthSize - horizontalPadding;
        double desiredImageHeight = heightSize - verticalPadding;
 
        // Find parent container and get its dimensions in order to calculate
        // the effective size available for this widget.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the view tree to the first ancestor whose ID matches; if none matches, the
            // loop ends at a null parent and the spec sizes are kept.
            View parentContainer = (View) getParent();
            while (parentContainer != null) {
                if (parentId == parentContainer.getId()) {
                    ViewGroup.LayoutParams containerLayoutParams = parentContainer.getLayoutParams();
                    if (null != containerLayoutParams) {
                        double parentWidth, parentHeight;
                        
                        // Parent width and height either from LayoutParams or
                        // from parent container itself.
                        if (containerLayoutParams.width > 0)
                            parentWidth = containerLayoutParams.width;
                        else
                            parentWidth = parentContainer.getMeasuredWidth();
                        // For example, an ancestor 400 wide with widthRatio 0.5 and padding 20
                        // gives a limit of 180.
                        final double maxImageWidth = parentWidth * widthRatio - horizontalPadding;
                        
                        if (containerLayoutParams.height > 0)
                            parentHeight = containerLayoutParams.height;
                        else
                            parentHeight = parentContainer.getMeasuredHeight();
                        final double maxImageHeight = parentHeight * heightRatio - verticalPadding;
                        
                        // Use the scaled parent container size as an absolute
                        // limit for this widget's width/height.
                        // If a limit is not positive, the size as initialized
                        // from the measure spec of the current widget is kept.
                        if (maxImageWidth > 0 && desiredImageWidth > maxImageWidth)
                            desiredImageWidth = maxImageWidth;
                        
                        // A limit can only shrink the size from the spec, never grow it.
                        if (maxImageHeight > 0 && desiredImageHeight > maxImageHeight)
                            desiredImageHeight = maxImageHeight;
                    }
                    // Stop at the first matching ancestor even when it has no LayoutParams, so
                    // outer views with the same ID are never used.
                    break;
                }
                parentContainer = (View) parentContainer.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (null != drawable) {
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if ((intrinsicWidth > 0.0) && (intrinsicHeight > 0.0)) {
                    // Use both ratios; the smaller scale wins.
                    double widthScale = Math.abs(desiredImageWidth / intrinsicWidth);
                    double heightScale = Math.abs(desiredImageHeight / intrinsicHeight);
                    // For example, a 200x100 image in a 300x300 space gives scales 1.5 and 3.0, so
                    // 1.5 is used and the result is 300x150.
                    double scale = Math.min(widthScale, heightScale);
                    // Set actual Canvas (image) size
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                                     (int)(intrinsicWidth * scale + 0.5) + horizontalPadding, 
                                     MeasureSpec.EXACTLY), 
                                    MeasureSpec.makeMeasureSpec(
                                    (int)(intrinsicHeight * scale + 0.5) + verticalPadding, 
                                     MeasureSpec.EXACTLY));
                } else
                    // Image has no intrinsic size, let the super handle it.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (useWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // The width is the desired width, as limited above, in the spec's mode, and the
                    // height is derived from it: a desired width of 300 with a 200x100 image gives
                    // a height of 150 plus vertical padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int)(desiredImageWidth + 0.5) + horizontalPadding, widthMode),
                            MeasureSpec.makeMeasureSpec(
                            (int)(desiredImageWidth * intrinsicHeight / intrinsicWidth + 0.5) +
                            verticalPadding, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (useHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // This mirrors the width case, deriving the width from the desired height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int)(desiredImageHeight * intrinsicWidth / intrinsicHeight + 0.5) +
                            horizontalPadding, MeasureSpec.EXACTLY), 
                            MeasureSpec.makeMeasureSpec(
                            (int)(desiredImageHeight + 0.5) + verticalPadding, heightMode));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                // Keeping aspect ratio not enabled.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
