/*
 * Prints what ArticleActivity shows for one title when run by hand. It serves the folder named by
 * the pages property through WikiStub and opens the title property. It then waits for the text and
 * image before printing the dump and shutting down. ArticleActivityTest reuses await and screen
 * and compares their result to expected strings.
 */
package ru.galtatia.wikilegacy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import wiki.WikiStub;

/** The start: mvn test -Dtest=ShowArticle -Dtitle=TITLE [-Dpages=DIR] prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowArticle {
    @Test
    public void show() throws Exception {
        WikiStub wiki = new WikiStub(new File(System.getProperty("pages", "stubs/pages")));
        ActivityController<ArticleActivity> controller = Robolectric.buildActivity(ArticleActivity.class,
                new Intent().putExtra("TITLE", System.getProperty("title"))).setup();
        final ArticleActivity activity = controller.get();
        final TextView text = activity.findViewById(R.id.article_text);
        final ImageView image = activity.findViewById(R.id.article_image);
        // The result is ignored, so an article with no image uses up the full wait and is printed
        // anyway.
        await(() -> text.length() > 0 && image.getDrawable() != null);
        System.out.println(screen(activity));
        controller.destroy();
        wiki.stop();
    }

    /** Idles the main looper until done holds, ten seconds at most. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the ten seconds; the condition is checked first, so one already
        // met returns without sleeping.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked again so that one met by the last idle still counts.
        return done.getAsBoolean();
    }

    /** What the screen shows: title, image size, table rows, text. */
    static String screen(ArticleActivity activity) {
        StringBuilder shown = new StringBuilder("Title: " + activity.getTitle() + "\n");
        ImageView image = activity.findViewById(R.id.article_image);
        if (image.getDrawable() != null) {
            Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
            shown.append("Image: " + bitmap.getWidth() + "x" + bitmap.getHeight() + "\n");
        }
        ViewGroup table = activity.findViewById(R.id.article_table);
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            // Each row holds a key view and a value view, joined with nothing between them.
            shown.append(((TextView) row.getChildAt(0)).getText() + "" + ((TextView) row.getChildAt(1)).getText() + "\n");
        }
        // The text comes last with no newline after it, so for an empty article the dump ends with
        // the newline of the line above.
        return shown.append(((TextView) activity.findViewById(R.id.article_text)).getText()).toString();
    }
}
