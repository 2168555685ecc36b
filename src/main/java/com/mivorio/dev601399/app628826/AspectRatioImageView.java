/*
 * Makes an ImageView follow its drawable's aspect ratio by rewriting the measure specs before
 * ImageView measures itself. The constructor reads the settings once: which sides to derive (a bit
 * mask), an optional ancestor id, and what share of that ancestor's width and height to use.
 * onMeasure first shrinks the space inside the padding to that share of the ancestor. It then
 * turns one or both sides into EXACTLY specs based on the drawable's intrinsic size. With no
 * drawable, or no usable intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev601399.app628826;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * True when bit 1 of autoMeasure is set; the height is then derived from the available width.
	 */
	final private boolean useWidthRatio;
	/**
	 * True when bit 2 of autoMeasure is set; the width is then derived from the available height.
	 * When both flags are set, both sides are scaled by one common factor.
	 */
	final private boolean useHeightRatio;

	/**
	 * Stays -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
	 */
	final private int parentId;
	/**
	 * Both shares default to 1.0; when both stay 1.0 the ancestor is never searched, even if
	 * parentId is set.
	 */
	final private double widthRatio;
	final private double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// 0 means neither flag is set, so onMeasure leaves the specs to ImageView; 3 sets both
		// flags.
		final int method = typedArray.getInt(R.styleable.AspectRatioImageView_autoMeasure, 0);
		this.useWidthRatio = (method & AUTO_MEASURE_WIDTH) == AUTO_MEASURE_WIDTH;
		this.useHeightRatio = (method & AUTO_MEASURE_HEIGHT) == AUTO_MEASURE_HEIGHT;

		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);

		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Every attribute is read before this point, because the TypedArray must not be touched
		// once it is recycled.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec), heightMode = MeasureSpec
				.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec), heightSize = MeasureSpec
				.getSize(heightMeasureSpec);

		final int pH = this.getPaddingLeft() + this.getPaddingRight();
		final int pV = this.getPaddingTop() + this.getPaddingBottom();

		// Space left inside the padding; under an UNSPECIFIED spec the size is often 0, so the cap
		// below can only lower this value, never raise it.
		final int imageMeasureWidth = MeasureSpec.getSize(widthMeasureSpec)
				- pH;
		final int imageMeasureHeight = MeasureSpec.getSize(heightMeasureSpec)
				- pV;

		double maxWidth = imageMeasureWidth;
		double maxHeight = imageMeasureHeight;

		if (this.parentId != -1 && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			View v = (View) this.getParent();
			// Climbs the parents to the first one whose id matches; a non-View parent at the top
			// of the tree ends the loop with no match.
			while (v != null) {
				if (v.getId() == this.parentId) {

					ViewGroup.LayoutParams params = v.getLayoutParams();
					if (params != null) {
						final double parentMaxWidth;
						// A positive fixed layout width is used directly; MATCH_PARENT,
						// WRAP_CONTENT or 0 fall back to the ancestor's last measured width.
						// Example: layout width 400, share 0.5, horizontal padding 20 give 180.
						if (params.width > 0) {
							parentMaxWidth = params.width * this.widthRatio - pH;
						}
						else {
							parentMaxWidth = v.getMeasuredWidth() * this.widthRatio
									- pH;
						}

						final double parentMaxHeight;
						if (params.height > 0) {
							parentMaxHeight = params.height * this.heightRatio - pV;
						}
						else {
							parentMaxHeight = v.getMeasuredHeight()
									* this.heightRatio - pV;
						}

						// Limit the image to the share of the ancestor's size.
						if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
							maxWidth = parentMaxWidth;
						}
						if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
							maxHeight = parentMaxHeight;
						}
					}
					// The search stops at the first matching ancestor, even when it has no layout
					// params.
					break;
				}

				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}

		final Drawable d = this.getDrawable();
		if (d != null) {
			if (this.useWidthRatio && this.useHeightRatio) {
				final double iW = d.getIntrinsicWidth(), iH = d
						.getIntrinsicHeight();
				if (iW > 0 && iH > 0) {
					// The smaller factor keeps both sides inside the box. Example: a 300x200 box
					// and a 100x50 drawable give rW 3, rH 4, r 3, so 300x150. An unspecified height
					// (a vertical scroll) sets no bound, so the width decides.
					final double rW = maxWidth / iW, rH = heightMode == MeasureSpec.UNSPECIFIED ? rW : maxHeight / iH;
					final double r = Math.min(Math.abs(rW), Math.abs(rH));
					final int w = (int) (iW * r + 0.5);
					final int h = (int) (iH * r + 0.5);

					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w
							+ pH, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h
							+ pV, MeasureSpec.EXACTLY);
				}
			} else if (this.useWidthRatio) {
				final double iW = d.getIntrinsicWidth(), iH = d
						.getIntrinsicHeight();
				if (iW > 0) {
					// Example: maxWidth 300 and a 100x50 drawable give h = 300 * 50 / 100 = 150;
					// only the height spec changes, and the width spec stays as it came in.
					final int h = (int) (maxWidth * iH / iW + 0.5);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(h
							+ pV, MeasureSpec.EXACTLY);
				}
			} else if (this.useHeightRatio) {
				final double iW = d.getIntrinsicWidth(), iH = d
						.getIntrinsicHeight();
				if (iH > 0) {
					// Example: maxHeight 200 and a 100x50 drawable give w = 200 * 100 / 50 = 400,
					// plus the horizontal padding.
					final int w = (int) (maxHeight * iW / iH + 0.5);
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(w
							+ pH, MeasureSpec.EXACTLY);
				}
			}
		}

		// ImageView does the real measuring, but with the EXACTLY specs built above whenever a
		// branch applied.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Bit values of the autoMeasure attribute, tested with a mask in the constructor.
	 */
	private static final int AUTO_MEASURE_HEIGHT = 2;
	private static final int AUTO_MEASURE_WIDTH = 1;
}
