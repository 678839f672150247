package com.mivorio.dev127586.app330167;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.util.Random;

public class SplashScreenActivity extends Activity {

    private long startTimeMillis;
    private Handler handler;
    /**
     * Non-null only while this splash screen is active and has not navigated yet. It decides
     * whether navigation shows an ad and finishes.
     */
    private static SplashScreenActivity instance;

    private final String tag = "SplashScreenActivity";
    private boolean navigationScheduled = false;

    final String accentColor = "#3976F6";
    final int loadingSize = 280;
    final int iconSize = 280;

    // Design-time metadata (original splash screen size and positions)
    final int designWidth = 616;
    final int designHeight = 1200;
    final int baseWidth = 616;
    final int iconBaseHeight = 480;

    final String splashImageName = "1594239375662.png";
    final long minDelayMillis = 2000;
    final long maxDelayMillis = 5000;
    final String dashboardClassName = "Dashboard_000";

    /**
     * With no live instance (stopped or already navigated), it starts the dashboard
     * directly, with no ad and no finish. Otherwise it clears instance first so a second run takes
     * the direct path, shows the ad, then navigates and finishes.
     */
    private Runnable navigateRunnable = new Runnable() {

        public void run() {

            if (instance == null) {
                try {
                    // The dashboard class is looked up by name at runtime; any failure is
                    // swallowed and no navigation happens.
                    Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startActivity(intent);
                } catch (Exception e) {
                }

                return;
            }

            instance = null;

            AdHelper.runAfterAd(SplashScreenActivity.this, new Runnable() {
                @Override
                public void run() {

                    try {
                        Intent intent = new Intent(SplashScreenActivity.this, Class.forName(getPackageName() + "." + dashboardClassName));
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        startActivity(intent);
                    } catch (Exception e) {
                    }

                    // finish is posted so it runs after the current callback returns, on the
                    // handler's looper.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {

                            finish();
                        }
                    });
                }
            });
        }
    };

    /**
     * Multiplies a base dimension by a scale factor and adds an offset,
     * clamping the result to stay within [0, max].
     *
     * @param scale  scale factor
     * @param base   the design-time value (e.g. 616 for width)
     * @param offset pre-computed centering offset (e.g. imgLeft)
     * @param max    maximum allowed value (e.g. view width)
     * @return clamped integer within [0, max]
     */
    public static int clampScaled(float scale, int base, int offset, int max) {
        // For example, scale 0.5, base 616, offset 20 and max 400 give 308 + 20 = 328; scale 1.5
        // gives 944, clamped to 400.
        int result = Math.round(scale * base) + offset;

        if (result < 0) {
            return 0;
        }
        if (result > max) {
            return max;
        }

        return result;
    }

    /**
     * Reschedules the navigation to the dashboard activity after a random delay
     * within the given range. The actual delay is adjusted to account for time
     * already elapsed since onCreate().
     *
     * @param minDelay minimum delay in milliseconds
     * @param maxDelay maximum delay in milliseconds
     */
    public static void scheduleNavigation(long minDelay, long maxDelay) {
        // No-op unless a splash instance is live.
        if (instance == null) {
            return;
        }
        SplashScreenActivity activity = instance;
        long randomDelay = randomInRange(minDelay, maxDelay);
        long elapsed = System.currentTimeMillis() - activity.startTimeMillis;
        // The delay counts from onCreate. For example, a random 3000 with 1200 elapsed waits 1800;
        // with 4000 elapsed it runs immediately.
        long remaining = Math.max(0, randomDelay - elapsed);

        // Removes any pending run so only one navigation stays queued.
        activity.handler.removeCallbacks(activity.navigateRunnable);
        activity.handler.postDelayed(activity.navigateRunnable, remaining);
        activity.navigationScheduled = true;
    }

    /**
     * Returns a random long value in the range [min, max]. If min equals max,
     * returns max directly. If max is 0, returns 0 (0 = no delay).
     *
     * @param min minimum value (inclusive)
     * @param max maximum value (inclusive)
     * @return random long in [min, max]
     */
    private static long randomInRange(long min, long max) {
        if (min == max) {
            return max;
        }
        if (max == 0) {
            return max;
        }

        // The bound max - min + 1 must be positive for nextInt. For example, 2000..5000 gives a
        // bound of 3001 and results from 2000 to 5000 inclusive. The range is limited to int.
        return new Random().nextInt((int) (max - min) + 1) + (int) min;
    }

    /**
     * Computes the actual displayed image dimensions and position within an ImageView,
     * plus the scale factors relative to the image's intrinsic size.
     *
     * @param iv the ImageView displaying the splash image
     * @return Object[] {imgLeft, imgTop, imgW, imgH, intrinsicW, intrinsicH, scaleX, scaleY, viewW, viewH},
     *         or null if drawable is missing
     */
    public static Object[] computeImageLayout(ImageView iv) {
        if (iv == null || iv.getDrawable() == null) {
            return null;
        }

        // Takes the scale from the image matrix and assumes the image is centered in the view.
        // Before layout, widths are 0.
        Matrix matrix = iv.getImageMatrix();
        float[] values = new float[9];
        matrix.getValues(values);

        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        Drawable drawable = iv.getDrawable();
        int intrinsicW = drawable.getIntrinsicWidth();
        int intrinsicH = drawable.getIntrinsicHeight();

        int imgW = Math.round(intrinsicW * scaleX);
        int imgH = Math.round(intrinsicH * scaleY);

        int viewW = iv.getWidth();
        int viewH = iv.getHeight();

        // For example, a 616x1200 image at scale 0.5 is 308x600; in a 400x800 view that gives left
        // 46, top 100.
        int imgLeft = (viewW - imgW) / 2;
        int imgTop = (viewH - imgH) / 2;

        return new Object[]{imgLeft, imgTop, imgW, imgH, intrinsicW, intrinsicH, scaleX, scaleY, viewW, viewH};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SplashScreenActivity.instance = this;
        handler = new Handler();

        AdHelper.onActivityCreate(this);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        setContentView(R.layout.splash);

        final ImageView splashView = (ImageView) findViewById(R.id.splash_view);
        ImageView splashIconHolder = (ImageView) findViewById(R.id.splash_icon_holder);

        InputStream imagePath = null;
        try {
            AssetManager am = getAssets();
            imagePath = am.open(splashImageName);
            Bitmap bitmap = BitmapFactory.decodeStream(imagePath);
            splashView.setImageBitmap(bitmap);

            splashIconHolder.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
        } catch (Exception e) {
        } finally {
            if (imagePath != null) {
                try {
                    imagePath.close();
                } catch (Exception e) {
                }
            }
        }

        final ProgressBar loadingCircle = (ProgressBar) findViewById(R.id.splash_loading_circle);

        // Posted so it runs after layout, when the view size and image matrix are known.
        loadingCircle.post(new Runnable() {

            public void run() {

                loadingCircle.getIndeterminateDrawable().setColorFilter(Color.parseColor(accentColor), PorterDuff.Mode.MULTIPLY);

                Object[] imgLayout = computeImageLayout(splashView);
                // Indices 6/7 are scaleX/scaleY, 0/1 are left/top, and 8/9 are view width/height.
                int circleX = clampScaled(((Float) imgLayout[6]).floatValue(), baseWidth, ((Integer) imgLayout[0]).intValue(), ((Integer) imgLayout[8]).intValue());
                // Y uses the full design height, scaled, then clamped to the view height.
                int circleY = clampScaled(((Float) imgLayout[7]).floatValue(), designHeight, ((Integer) imgLayout[1]).intValue(), ((Integer) imgLayout[9]).intValue());
                // Size scales with the horizontal factor only.
                int circleSize = Math.round(((Float) imgLayout[6]).floatValue() * loadingSize);

                loadingCircle.setX((float) circleX);
                loadingCircle.setY((float) circleY);

                android.view.ViewGroup.LayoutParams params = loadingCircle.getLayoutParams();
                params.height = circleSize;
                params.width = circleSize;
                loadingCircle.setLayoutParams(params);

                int size = Math.round(((Float) imgLayout[6]).floatValue() * iconSize);

                android.view.ViewGroup.LayoutParams iconParams = splashIconHolder.getLayoutParams();
                iconParams.width = size;
                iconParams.height = size;
                splashIconHolder.setLayoutParams(iconParams);

                int iconX = clampScaled(((Float) imgLayout[6]).floatValue(), baseWidth, ((Integer) imgLayout[0]).intValue(), ((Integer) imgLayout[8]).intValue());
                int iconY = clampScaled(((Float) imgLayout[7]).floatValue(), iconBaseHeight, ((Integer) imgLayout[1]).intValue(), ((Integer) imgLayout[9]).intValue());

                splashIconHolder.setX((float) iconX);
                splashIconHolder.setY((float) iconY);
            }
        });

        // scheduleNavigation measures elapsed time from this point.
        startTimeMillis = System.currentTimeMillis();

        // If navigation was already scheduled, the default random delay is not posted.
        if (!navigationScheduled) {
            navigationScheduled = true;
            handler.postDelayed(navigateRunnable, randomInRange(minDelayMillis, maxDelayMillis));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        SplashScreenActivity.instance = null;
        handler.removeCallbacks(navigateRunnable);
        
        AdHelper.onActivityDestroy(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Clearing instance makes any pending navigation take the direct path, without the ad or
        // finish.
        SplashScreenActivity.instance = null;

        // Drops the immersive and fullscreen flags but keeps the stable layout flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
}
