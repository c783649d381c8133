package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.vellavio.SovSport.SovSportActivity;
import standin.StandInServer;

/**
 * The app's start, not a test: Robolectric is the host. Starts the stand-in server with the sample
 * data, launches the app (App, then SovSportActivity from the manifest), lets it load the first
 * section, prints the rows the list shows and writes a screenshot to target/app-start.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/data"), 0).start().useAsProxy();
        SovSportActivity activity = Robolectric.buildActivity(SovSportActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Layout and the loader's throttled reloads wait on the main looper's clock: move it on.
        long end = System.currentTimeMillis() + 30000;
        while (list.getChildCount() < 3 && System.currentTimeMillis() < end) {
            step();
        }
        for (int i = 0; i < 30; i++) {
            step();
        }

        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            System.out.println("Row " + (list.getFirstVisiblePosition() + i) + ": " + String.join(" | ", texts));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void step() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
