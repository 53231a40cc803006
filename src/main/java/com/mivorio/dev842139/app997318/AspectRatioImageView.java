/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio during measurement. The
 * constructor reads layout attributes once into final fields: a bit mask choosing which dimension
 * to derive, an optional ancestor id, and width and height ratios. onMeasure starts from the spec
 * sizes minus padding, may cap them by a scaled size of that ancestor, then turns the drawable's
 * proportions into EXACTLY specs for the superclass. With no drawable, non-positive intrinsic
 * sizes or no adjust bits, it measures as a plain ImageView.
 */
package com.mivorio.dev842139.app997318;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * Bit 1 of the adjust attribute; when set alone, the height is computed from the available
   * width.
   */
  private final boolean adjustWidth;
  /**
   * Bit 2 of the adjust attribute; when set alone, the width is computed from the available
   * height, and a value of 3 sets both bits.
   */
  private final boolean adjustHeight;
  private final int parentViewId;
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    // The adjust attribute defaults to 0, so leaving it unset clears both flags.
    adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
    adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
    parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentView, View.NO_ID);
    widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    typedArray.recycle();

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
    int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();

    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

    // The ancestor lookup runs only when an id is given and at least one ratio differs from 1.0.
    if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      View parent = (View) getParent();
      // Walks up the parent chain to the first view with the matching id; if none matches, the
      // loop ends at the root and no cap is applied.
      for (; parent != null; parent = (View) parent.getParent()) {
        if (parent.getId() == parentViewId) {
          ViewGroup.LayoutParams lp = parent.getLayoutParams();
          if (lp != null) {
            double referenceWidth;

            // A positive fixed layout size is used directly, while MATCH_PARENT, WRAP_CONTENT or
            // zero fall back to the ancestor's last measured size, which is zero before it has
            // been measured.
            if (lp.width > 0) {
              referenceWidth = lp.width;
            } else {
              referenceWidth = parent.getMeasuredWidth();
            }
            // For example, an ancestor 1000 wide with widthRatio 0.5 and 20 of padding gives 480.
            referenceWidth = (referenceWidth * widthRatio) - paddingWidth;

            double referenceHeight;
            if (lp.height > 0) {
              referenceHeight = ((double) lp.height) * heightRatio - paddingHeight;
            } else {
              referenceHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
            }

            // The reference can only narrow the limit: a non-positive reference, or one above the
            // spec size, leaves the limit unchanged.
            if (referenceWidth > 0 && maxWidth > referenceWidth) {
              maxWidth = referenceWidth;
            }
            if (referenceHeight > 0 && maxHeight > referenceHeight) {
              maxHeight = referenceHeight;
            }
          }

          break;
        }
      }
    }

    Drawable drawable = getDrawable();
    if (drawable == null) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      return;
    }

    if (adjustWidth && adjustHeight) {
      double imageWidth = (double) drawable.getIntrinsicWidth();
      double imageHeight = (double) drawable.getIntrinsicHeight();

      if (imageWidth <= 0 || imageHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }

      // The smaller of the two fits keeps the image inside both limits; limits of 300x200 and a
      // 100x50 image give factors 3 and 4, so 3, for 300x150 plus padding.
      double imageRatio = Math.abs(maxWidth / imageWidth);
      imageRatio = Math.min(imageRatio, Math.abs(maxHeight / imageHeight));

      // Adding 0.5 before the int cast rounds to the nearest pixel.
      int width = (int)(imageWidth * imageRatio + 0.5) + paddingWidth;
      int height = (int)(imageHeight * imageRatio + 0.5) + paddingHeight;

      super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    } else if (adjustWidth) {
      double imageWidth = (double) drawable.getIntrinsicWidth();
      if (imageWidth <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      double imageHeight = (double) drawable.getIntrinsicHeight();

      // A width limit of 300 and a 100x50 image give a height of 150 plus vertical padding, while
      // the width spec passes through unchanged.
      int height = (int)(maxWidth * imageHeight / imageWidth + 0.5) + paddingHeight;

      super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    } else if (adjustHeight) {
      double imageHeight = (double) drawable.getIntrinsicHeight();
      if (imageHeight <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        return;
      }
      double imageWidth = (double) drawable.getIntrinsicWidth();

      // A height limit of 200 and a 100x50 image give a width of 400 plus horizontal padding, with
      // the height spec unchanged.
      int width = (int)(maxHeight * imageWidth / imageHeight + 0.5) + paddingWidth;

      super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
