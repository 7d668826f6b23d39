/*
 * Sizes this layout to its largest child plus padding and lays every child out centred in the
 * padded area, so children overlap. onMeasure measures each non-gone child with this layout's own
 * specs, takes the largest width and height, adds padding, raises the result to the suggested
 * minimum and bounds it by the specs. The LayoutParams overrides make every child carry this
 * class's LayoutParams, which hold width and height only.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stacks its children on top of each other, each centred in the layout. Used to lay the captured
 * picture exactly over the camera preview.
 */
public class CenterLayout extends ViewGroup {

    public CenterLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measureChildren skips GONE children and hands each child this layout's specs, so a
        // MATCH_PARENT child measures to the parent's bounds.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int maxWidth = 0;
        int maxHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
            }
        }
        // Padding is added after the maxima are taken: children of 300x200 and 200x400 with 10px
        // padding on each side give 320x420 before the minimum and resolveSize.
        maxWidth += getPaddingLeft() + getPaddingRight();
        maxHeight += getPaddingTop() + getPaddingBottom();
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        // resolveSize keeps the wanted size for UNSPECIFIED, caps it at the spec size for AT_MOST
        // and uses the spec size for EXACTLY.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int innerWidth = r - l - getPaddingLeft() - getPaddingRight();
        int innerHeight = b - t - getPaddingTop() - getPaddingBottom();
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();
                // A child larger than the inner area gets a negative offset and spills over both
                // sides: inner width 100 and child 120 give left = paddingLeft - 10. With an odd
                // positive difference, integer division leaves the extra pixel on the right or
                // bottom.
                int left = getPaddingLeft() + (innerWidth - width) / 2;
                int top = getPaddingTop() + (innerHeight - height) / 2;
                child.layout(left, top, left + width, top + height);
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params wraps its content.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Rejecting other classes makes addView convert foreign params through
        // generateLayoutParams(ViewGroup.LayoutParams), which keeps only width and height.
        return p instanceof LayoutParams;
    }

    /**
     * Only width and height; the position is always the centre.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
