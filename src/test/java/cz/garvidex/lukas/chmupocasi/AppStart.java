/*
 * Runs the whole app once against a local service serving stubs/pages, for looking at the result
 * rather than asserting on it. The service starts before the activity so that the first load can
 * reach it. Loads.await lets that load finish before the list is read. The finally block stops the
 * service even when a step throws.
 */
package cz.garvidex.lukas.chmupocasi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.ForecastService;

/**
 * Starts the app: MainActivity under Robolectric, with the stand-in serving stubs/pages. Prints the
 * rows it shows and the status, and draws the screen into target/app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ForecastService service = new ForecastService(Paths.get("stubs/pages"));
        service.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Loads.await(activity);
            ListView list = activity.findViewById(R.id.forecastView);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                TextView day = row.findViewById(R.id.dayView);
                TextView text = row.findViewById(R.id.forecastTextView);
                // Rows without a dayView, such as the extra last row, are printed from the row's
                // own text.
                System.out.println(day == null ? ((TextView) row).getText()
                        : day.getText() + ": " + text.getText());
            }
            TextView status = activity.findViewById(R.id.forecastViewStatusText);
            System.out.println("Status: " + status.getText());

            View screen = activity.getWindow().getDecorView();
            // The width and height come from the layout done by setup. NATIVE graphics mode makes
            // draw produce real pixels for the PNG.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/app.png")) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            service.stop();
        }
    }
}
