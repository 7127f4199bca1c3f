/*
 * Renders a weather icon once, in the constructor, into a 48 dp square bitmap, using the cloud
 * cover, rain, showers, snow and storm values of a Weather. drawWeather paints a rounded
 * background whose shade depends on daytime, then a sky layer picked by cloud-cover thresholds. It
 * then adds an overlay for each precipitation kind above zero, each drawn over the layers before
 * it. The number of drops, flakes or bolts grows with the value, and offsets given in dp are
 * converted by dpToPx. draw only copies the finished bitmap, so different weather needs a new
 * drawable.
 */
package cz.garvidex.lukas.chmupocasi.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import cz.garvidex.lukas.chmupocasi.R;
import cz.garvidex.lukas.chmupocasi.forecastmodel.Weather;

public class WeatherIconDrawable extends Drawable {
    private final boolean daytime;
    /**
     * Edge length in pixels, e.g. 48 dp at density 2.0 gives 96.0; the bitmap rounds it up with
     * ceil and the intrinsic size rounds it to the nearest pixel.
     */
    private final float size;
    private final float cornerRadius;
    /**
     * Starts fully transparent, so the pixels outside the rounded corners stay clear.
     */
    private final Bitmap bitmap;

    public WeatherIconDrawable(Weather weather, boolean daytime, Context context) {
        this.daytime = daytime;
        this.size = dpToPx(context, 48.0f);
        this.cornerRadius = dpToPx(context, 8.0f);
        this.bitmap = Bitmap.createBitmap(
            (int)Math.ceil(size),
            (int)Math.ceil(size),
            Bitmap.Config.ARGB_8888);

        drawWeather(context, new Canvas(bitmap), weather);
    }

    /**
     * Scales by the display density, so at density 1.5 a value of 8 dp gives 12 px.
     */
    private float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.getResources().getDisplayMetrics());
    }

    private void drawWeather(Context context, Canvas canvas, Weather weather) {
        Paint p = new Paint();
        p.setAntiAlias(true);
        // Background shade: light gray by day, dark gray at night.
        p.setColor(daytime ? context.getResources().getColor(R.color.list_light_gray) :
            context.getResources().getColor(R.color.holo_dark_gray));
        canvas.drawRoundRect(new RectF(0, 0, size, size),
            cornerRadius, cornerRadius, p);

        Bitmap tmp;
        // The thresholds use strict >, so exactly 0.8125 falls to the basic-cloud case; above
        // 0.5625, clouds replace the sun or moon entirely.
        if (weather.getCloudCover() > 0.8125) {
            tmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weather_clouds_overcast);
            // Layer bitmaps are drawn unscaled from the top-left corner, so their decoded size
            // decides how much of the square they cover.
            canvas.drawBitmap(tmp, 0, 0, null);
        } else if (weather.getCloudCover() > 0.5625) {
            tmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weather_clouds_basic);
            canvas.drawBitmap(tmp, 0, 0, null);
        } else {
            // Below 0.5625 the sun or moon is drawn first and any clouds on top: 0.4 gives basic
            // clouds, 0.2 gives light clouds and 0.1 gives none.
            tmp = BitmapFactory.decodeResource(context.getResources(), daytime ? R.drawable.ic_weather_sun : R.drawable.ic_weather_moon);
            if (weather.getCloudCover() > 0.3125) {
                Bitmap clouds = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weather_clouds_basic);
                canvas.drawBitmap(tmp, 0, 0, null);
                canvas.drawBitmap(clouds, 0, 0, null);
            } else if (weather.getCloudCover() > 0.125) {
                Bitmap clouds = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weather_clouds_light);
                canvas.drawBitmap(tmp, 0, 0, null);
                canvas.drawBitmap(clouds, 0, 0, null);
            } else {
                canvas.drawBitmap(tmp, 0, 0, null);
            }
        }

        // Rain adds 2 to 5 drops along the top edge, spaced by dp offsets; e.g. 0.6 passes > 0.5
        // but not > 0.75 and draws 4.
        if (weather.getRain() > 0) {
            Bitmap drop = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weather_rain);
            if (weather.getRain() > 0.75) {
                canvas.drawBitmap(drop, dpToPx(context, 3.3f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 10.0f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 16.7f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 23.3f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 30.0f), 0, null);
            } else if (weather.getRain() > 0.5) {
                canvas.drawBitmap(drop, dpToPx(context, 8.0f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 14.7f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 21.3f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 28.0f), 0, null);
            } else if (weather.getRain() > 0.25) {
                canvas.drawBitmap(drop, dpToPx(context, 7.3f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 16.0f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 25.3f), 0, null);
            } else if (weather.getRain() > 0.0) {
                canvas.drawBitmap(drop, dpToPx(context, 13.3f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 25.3f), 0, null);
            }
        }
        // Showers use their own drop image, 2 to 4 of them; 0.66 itself draws 3 because the tests
        // are strict.
        if (weather.getShowers() > 0) {
            Bitmap drop = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weather_showers);
            if (weather.getShowers() > 0.66) {
                canvas.drawBitmap(drop, dpToPx(context, 6.7f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 13.3f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 20.0f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 26.7f), 0, null);
            } else if (weather.getShowers() > 0.33) {
                canvas.drawBitmap(drop, dpToPx(context, 12.0f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 19.3f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 26.0f), 0, null);
            } else if (weather.getShowers() > 0.0) {
                canvas.drawBitmap(drop, dpToPx(context, 12.0f), 0, null);
                canvas.drawBitmap(drop, dpToPx(context, 19.3f), 0, null);
            }
        }

        if (weather.getSnow() > 0) {
            Bitmap snow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weather_snow);
            // Flakes accumulate through nested tests: any snow draws this one, above 0.25 a
            // second, above 0.5 a third and above 0.75 a fourth, so 0.6 gives three.
            canvas.drawBitmap(snow, dpToPx(context, 24.0f), dpToPx(context, 35.3f), null);
            if (weather.getSnow() > 0.25) {
                canvas.drawBitmap(snow, dpToPx(context, 15.3f), dpToPx(context, 28.7f), null);
                if (weather.getSnow() > 0.5) {
                    canvas.drawBitmap(snow, dpToPx(context, 30.7f), dpToPx(context, 26.7f), null);
                    if (weather.getSnow() > 0.75) {
                        canvas.drawBitmap(snow, dpToPx(context, 6.7f), dpToPx(context, 34.7f), null);
                    }
                }
            }
        }

        if (weather.getStorm() > 0) {
            Bitmap storm = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_weather_lightning);
            // Above 0.5 two bolts are drawn, otherwise one.
            if (weather.getStorm() > 0.5) {
                canvas.drawBitmap(storm, dpToPx(context, 18.0f), 0.0f, null);
                canvas.drawBitmap(storm, dpToPx(context, 26.7f), 4.0f, null);
            } else {
                canvas.drawBitmap(storm, dpToPx(context, 21.3f), 4.0f, null);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Copies the cached bitmap at the canvas origin, so no icon rendering repeats on each
        // draw.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

    /**
     * Alpha and color-filter requests have no effect; the bitmap is always drawn as rendered.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because the rounded corners leave transparent pixels in the bitmap.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Rounds to the nearest pixel, which can differ from the ceil-sized bitmap: 63.4 gives 63
        // here but a 64 px bitmap.
        return (int)(size + 0.5);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int)(size + 0.5);
    }
}
