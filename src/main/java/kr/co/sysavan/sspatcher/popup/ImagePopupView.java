/*
 * Shows a bitmap in a transparent layout, stretched to fill it, with the layout sized so the
 * bitmap fits the default display and is then shrunk to 95%. The constructor computes mScale
 * before create() runs, because the layout size is derived from it. addClickArea reuses the same
 * factor so that invisible click views line up with regions given in bitmap pixels.
 */
package kr.co.sysavan.sspatcher.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import kr.co.sysavan.sspatcher.SSLog;

@SuppressLint("ViewConstructor")
public class ImagePopupView extends RelativeLayout {

    private static final String TAG = "DefaultImagePopupView";
    private static final float DEFAULT_MARGIN = 0.95f;

    /**
     * Factor from bitmap pixels to display pixels, set once in the constructor; it stays 1.0 if
     * the display lookup throws.
     */
    protected float mScale;

    public ImagePopupView(Context context, final Bitmap bitmap) {
        super(context);
        // Must run before create(), which reads mScale for the layout size.
        mScale = calculateScale(bitmap);
        create(bitmap);
    }

    private void create(final Bitmap bitmap) {
        final Context context = this.getContext();
        this.setBackgroundColor(Color.TRANSPARENT);

        final ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        // FIT_XY stretches the bitmap to the view, but the layout keeps the bitmap's aspect ratio,
        // so only integer truncation can distort it.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Added first, so click views added later draw above the image and receive touches before
        // it.
        this.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // With a 1080x1920 display and a 540x960 bitmap, mScale is 2.0, so the layout is
        // (int)(540*2*0.95)=1026 by (int)(960*2*0.95)=1824.
        final LayoutParams layoutParams = new LayoutParams((int) (bitmap.getWidth() * mScale * DEFAULT_MARGIN), (int) (bitmap.getHeight()
                * mScale * DEFAULT_MARGIN));

        this.setLayoutParams(layoutParams);
    }

    /**
     * Takes the smaller of the two ratios so that both dimensions fit. With a 1080x1920 display
     * and an 800x600 bitmap, wRatio is 1.35 and hRatio is 3.2, so the scale is 1.35.
     */
    private float calculateScale(final Bitmap bitmap) {
        float scale = 1.0f;
        try {
            final Context context = this.getContext();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // getHeight() was deprecated from API level 13
            Display display = wm.getDefaultDisplay();
            float wRatio = 1.0f, hRatio = 1.0f;
            // Below API 13 it reads the deprecated getters; otherwise getSize fills a Point.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                wRatio = (float) display.getWidth() / (float) bitmap.getWidth();
                hRatio = (float) display.getHeight() / (float) bitmap.getHeight();
            } else {
                Point size = new Point();
                display.getSize(size);
                wRatio = (float) size.x / (float) bitmap.getWidth();
                hRatio = (float) size.y / (float) bitmap.getHeight();
            }

            scale = Math.min(wRatio, hRatio);

        } catch (Exception e) {
            SSLog.e(TAG, e.toString());
        }
        return scale;
    }

    /**
     * Positions a background-less View through top and left margins from the layout's top-left
     * corner. For area (100,50,300,150) at mScale 1.35, the factor is 1.2825, giving
     * (128,64,384,192): a 256x128 view at margins 128,64.
     */
    public void addClickArea(Rect area, OnClickListener listener) {
        final Context context = this.getContext();
        View btn = new View(context);
        btn.setOnClickListener(listener);

        // The area is given in bitmap pixels and scaled as the image is drawn, to 95% of the scaled
        // bitmap; the caller's Rect stays.
        final float scale = mScale * DEFAULT_MARGIN;
        Rect scaled = new Rect((int) (area.left * scale), (int) (area.top * scale), (int) (area.right * scale), (int) (area.bottom * scale));

        LayoutParams btnLayout = new LayoutParams(scaled.width(), scaled.height());
        btnLayout.leftMargin = scaled.left;
        btnLayout.topMargin = scaled.top;

        this.addView(btn, btnLayout);

    }
}
