/*
 * Launches the app through Host and waits for the launcher screen. It then reads that screen into
 * text: the title, one line per list row, the now-playing title, and the current and total times.
 * It also draws the window into a PNG and prints the text and the file path. Nothing is asserted,
 * so the test fails only when launching, a view lookup or a cast throws.
 */
package quavonix.indie.rock.ws;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would, its launcher screen built from the manifest and resources,
 * with the host's part played by {@link Host}; prints what the screen shows and writes a
 * screenshot to target/screen.png. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Audio536170 screen = new Host().launch().get();
        View decor = screen.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder("Title: ").append(screen.getTitle()).append('\n');
        // The rows are read from the recycler's first child, not from the recycler itself, so that
        // child must be a ViewGroup or the cast throws.
        ViewGroup rows = (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // "> " marks the selected row, and two spaces keep the other rows aligned under it.
            shown.append(rows.getChildAt(i).isSelected() ? "> " : "  ")
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.title_text)).getText()).append(" - ")
                    .append(((TextView) rows.getChildAt(i).findViewById(R.id.description_text)).getText()).append('\n');
        }
        shown.append("Now playing: ").append(((TextView) screen.findViewById(R.id.track_title)).getText()).append('\n')
                .append("Time: ").append(((TextView) screen.findViewById(R.id.time_current)).getText()).append(" / ")
                .append(((TextView) screen.findViewById(R.id.time_total)).getText()).append('\n');

        // The bitmap takes the decor view's laid-out size, which must be above zero or
        // createBitmap throws.
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // The relative path resolves against the working directory, so the target folder must
        // already exist, as it does when Maven runs the test from the project root.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.print(shown.append("Screenshot: ").append(file.getAbsolutePath()).append('\n'));
    }
}
