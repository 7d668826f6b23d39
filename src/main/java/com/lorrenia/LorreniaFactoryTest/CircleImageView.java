/*
 * Draws the drawable inside the largest circle that fits the padded content box, then strokes the
 * border ring just inside that circle. The drawable is turned into a bitmap, kept in mBitmap and
 * remade only when getDrawable() returns a different object or no bitmap exists yet. A
 * BitmapShader whose matrix centre-crops the bitmap to the circle paints the image. A drawable
 * that is not a BitmapDrawable is rasterised at its intrinsic size or, lacking one, at the content
 * size.
 */
package com.lorrenia.LorreniaFactoryTest;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its drawable cropped to a circle, with an optional ring around it
 * (attributes border_width and border_color). The headset screen uses it as a red/green state
 * lamp fed with ColorDrawables, which have no size of their own; such drawables are drawn at the
 * view's size.
 */
public class CircleImageView extends ImageView {
    private int mBorderWidth = 0;
    private int mBorderColor = Color.BLACK;

    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    /**
     * The drawable that mBitmap was made from; compared by identity against getDrawable() on each
     * draw.
     */
    private Drawable mShaderDrawable;
    private Bitmap mBitmap;

    public CircleImageView(Context context) {
        super(context);
        init();
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
        a.recycle();
        init();
    }

    private void init() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Until layout gives a positive content box nothing is drawn, not even the border.
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // outer is the radius of the largest circle that fits, and inner leaves room for the ring:
        // content 100x80 with border 6 gives outer 40 and inner 34.
        float outer = Math.min(w, h) / 2f;
        float inner = outer - mBorderWidth;

        // When the border fills the whole radius (inner <= 0), only the ring is drawn.
        if (drawable != null && inner > 0) {
            // A failed conversion leaves mBitmap null, so it is tried again on the next draw.
            if (drawable != mShaderDrawable || mBitmap == null) {
                mShaderDrawable = drawable;
                mBitmap = toBitmap(drawable, w, h);
            }
            if (mBitmap != null) {
                BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP,
                        Shader.TileMode.CLAMP);
                // Centre-crop the bitmap into the circle.
                float scale = 2 * inner / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
                // The short side is scaled to the circle's diameter: a 200x100 bitmap with inner
                // 34 gets scale 68/100 = 0.68, so its 136px long side is cut off by the circle.
                mShaderMatrix.setScale(scale, scale);
                // Shifts the scaled bitmap so its centre lands on (cx, cy).
                mShaderMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2f,
                        cy - mBitmap.getHeight() * scale / 2f);
                shader.setLocalMatrix(mShaderMatrix);
                mBitmapPaint.setShader(shader);
                canvas.drawCircle(cx, cy, inner, mBitmapPaint);
            }
        }
        if (mBorderWidth > 0) {
            mBorderPaint.setColor(mBorderColor);
            mBorderPaint.setStrokeWidth(mBorderWidth);
            // The stroke is centred half a border width inside outer so the ring ends at outer:
            // outer 40 and width 6 give radius 37, covering 34 to 40 and meeting the image circle.
            canvas.drawCircle(cx, cy, outer - mBorderWidth / 2f, mBorderPaint);
        }
    }

    private static Bitmap toBitmap(Drawable drawable, int fallbackWidth, int fallbackHeight) {
        // A BitmapDrawable's own bitmap is used at its own size; the shader matrix does the
        // scaling.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // ColorDrawable and other shapes report -1: use the view's size instead.
        int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallbackWidth;
        int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallbackHeight;
        try {
            Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            // The drawable's bounds are saved and put back so drawing it into the temporary bitmap
            // leaves its layout unchanged.
            Rect bounds = drawable.copyBounds();
            drawable.setBounds(0, 0, bw, bh);
            drawable.draw(c);
            drawable.setBounds(bounds);
            return bitmap;
        } catch (OutOfMemoryError e) {
            // With no bitmap, onDraw draws only the border.
            return null;
        }
    }
}
