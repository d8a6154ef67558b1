/*
 * Sizes an image view from its drawable's intrinsic aspect ratio. The constructor reads the styled
 * attributes once into final fields: which sides to fit, an optional ancestor id, and width and
 * height ratios. onMeasure first caps the available space by that ancestor's size scaled by the
 * ratios. It then derives the missing dimension from the drawable and passes exact specs to
 * ImageView's own measuring. Without a drawable or a usable intrinsic size, it passes the incoming
 * specs through unchanged.
 */
package com.gallabex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean measureByHeight;
	private final boolean measureByWidth;
	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle,
				0);
		// The fit attribute is a bit set: 1 fits by width, 2 fits by height, 3 does both.
		measureByWidth = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		measureByHeight = (attributes.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		// A value of -1 means there is no target ancestor, and onMeasure skips the ancestor
		// search.
		targetViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
		// Both ratios default to 1.0, and the ancestor limit applies only when at least one of
		// them differs from 1.0.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int hPadding = getPaddingLeft() + getPaddingRight();
		int vPadding = getPaddingTop() + getPaddingBottom();
		// Space left for content once padding is removed. It is kept as a double so the ratio math
		// below is not truncated.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

			// Limit the size by the ancestor with the target id, scaled by the ratios.
			View root = this;
			// Walks up through parents that are Views and stops at the first one with the target
			// id. If none matches, the limits stay as they are.
			while (root.getParent() instanceof View) {
				root = (View) root.getParent();
				if (root.getId() == targetViewId) {
					ViewGroup.LayoutParams rootParams = root.getLayoutParams();
					if (rootParams != null) {
						int rootWidth;
						int rootHeight;
						// A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
						// are negative constants, so they fall back to the last measured width,
						// which is 0 before the ancestor is first measured.
						if (rootParams.width > 0) {
							rootWidth = rootParams.width;
						} else {
							rootWidth = root.getMeasuredWidth();
						}
						if (rootParams.height > 0) {
							rootHeight = rootParams.height;
						} else {
							rootHeight = root.getMeasuredHeight();
						}
						// For an ancestor 1000 wide, a widthRatio of 0.5 and 20 px of horizontal
						// padding, content width is capped at 480. A cap that is not positive is
						// ignored.
						double maxWidthAspect = (rootWidth * widthRatio) - hPadding;
						double maxHeightAspect = (rootHeight * heightRatio) - vPadding;
						if (maxWidthAspect > 0 && maxWidth > maxWidthAspect) {
							maxWidth = maxWidthAspect;
						}
						if (maxHeightAspect > 0 && maxHeight > maxHeightAspect) {
							maxHeight = maxHeightAspect;
						}
					}
					break;
				}
			}
		}

		Drawable drawable = getDrawable();

		if (drawable != null) {

			if (measureByWidth && measureByHeight) {

				double aspect = drawable.getIntrinsicWidth();
				double dHeight = drawable.getIntrinsicHeight();

				if (aspect > 0 && dHeight > 0) {

					// These are the scale factors needed to fill each side, and taking the smaller
					// one fits the whole drawable inside both limits. Limits of 300x300 with a
					// 200x100 drawable give factors 1.5 and 3, so 1.5 wins and the view becomes
					// 300x150 plus padding.
					aspect = Math.abs(maxWidth / aspect);
					dHeight = Math.abs(maxHeight / dHeight);

					double ratio = Math.min(aspect, dHeight);

					int width = (int) ((drawable.getIntrinsicWidth() * ratio) + 0.5);
					int height = (int) ((drawable.getIntrinsicHeight() * ratio) + 0.5);

					super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
				} else {
					// An intrinsic size of -1 (none) or 0 leaves measuring to ImageView.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (measureByWidth) {

				double aspect = drawable.getIntrinsicWidth();
				if (aspect > 0) {
					aspect = drawable.getIntrinsicHeight() / aspect;
					// maxWidth 300 with a 200x100 drawable gives a height of 150,
					// plus vertical padding.
					int height = (int) ((maxWidth * aspect) + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + vPadding,
							MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (measureByHeight) {

				double aspect = drawable.getIntrinsicHeight();
				if (aspect > 0) {
					aspect = drawable.getIntrinsicWidth() / aspect;
					// This mirrors the width case: a maxHeight of 200 with a 100x50 drawable gives
					// a width of 400 plus horizontal padding, and the incoming height spec is
					// kept.
					int width = (int) ((maxHeight * aspect) + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {

				// A fit value of 0, the default, leaves the aspect ratio unmanaged.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {

			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
