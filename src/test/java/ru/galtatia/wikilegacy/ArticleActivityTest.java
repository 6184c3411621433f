/*
 * Checks how ArticleActivity shows a wiki page under Robolectric, with a WikiStub server that
 * serves the files of a temporary folder. A new server starts on that folder before each test and
 * stops after it. Each case writes the page HTML to a file named by its title and starts the
 * activity with that title in the TITLE extra. It then lets await idle the main looper until the
 * article text fills, and compares the dump from screen.
 */
package ru.galtatia.wikilegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.galtatia.wikilegacy.ShowArticle.await;
import static ru.galtatia.wikilegacy.ShowArticle.screen;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import wiki.WikiStub;

@RunWith(RobolectricTestRunner.class)
public class ArticleActivityTest {
    /**
     * The rule makes a fresh folder for each test, and WikiStub serves that folder, so the page
     * files and images written here are what the activity receives.
     */
    @Rule public TemporaryFolder pages = new TemporaryFolder();
    private WikiStub wiki;
    private ActivityController<ArticleActivity> controller;
    private ArticleActivity activity;

    @Before
    public void startWiki() throws Exception {
        wiki = new WikiStub(pages.getRoot());
    }

    @After
    public void stopWiki() {
        wiki.stop();
    }

    /** Serves html under title, starts the activity with it and waits for its text. */
    private String open(String title, String html) throws Exception {
        Files.write(new File(pages.getRoot(), title).toPath(), html.getBytes("UTF-8"));
        controller = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("TITLE", title)).setup();
        activity = controller.get();
        final TextView text = activity.findViewById(R.id.article_text);
        assertTrue(await(() -> text.length() > 0));
        return screen(activity);
    }

    @Test
    public void readsArticle() throws Exception {
        // In the expected text the infobox row comes first, the reference mark and the
        // edit-section link are gone, a blank line parts the paragraphs and the heading reads ===
        // History ===.
        assertEquals("Title: Город\nK: V\nOne.\n\nTwo.\n\n=== History ===\n\nThree.", open("Город",
                "<table class=\"infobox\"><tr><th>K</th><td>V</td></tr></table><p>One.<sup class=\"reference\">[1]</sup></p>"
                + "<p>Two.</p><h2>History<span class=\"mw-editsection\">[edit]</span></h2><p>Three.</p>"));
    }

    @Test
    public void showsFactsTable() throws Exception {
        // Forty-nine NUL chars become 'k', giving the longest key the expected result keeps; the
        // row whose key has one more k is dropped.
        String key49 = new String(new char[49]).replace('\0', 'k');
        // Only the infobox table counts here, and rows without a th or td, or with a blank key or
        // value, are left out.
        assertEquals("Title: Facts\nCountry: Russia\n" + key49 + ": 49\nT", open("Facts",
                "<table><tr><th>Other</th><td>1</td></tr></table><table class=\"infobox\">"
                + "<tr><th>Country</th><td>Russia</td></tr><tr><th>No td</th></tr><tr><td>No th</td></tr>"
                + "<tr><th> </th><td>no key</td></tr><tr><th>No value</th><td> </td></tr><tr><th>" + key49
                + "</th><td>49</td></tr><tr><th>" + key49 + "k</th><td>50</td></tr></table><p>T</p>"));
        // Without an infobox, the first table is shown and the later one is not.
        assertEquals("Title: Plain\nArea: 2561\nT", open("Plain",
                "<table><tr><th>Area</th><td>2561</td></tr></table><table><tr><th>B</th><td>2</td></tr></table><p>T</p>"));
    }

    @Test
    public void showsLeadImageAtHalfSize() throws Exception {
        new File(pages.getRoot(), "img").mkdir();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", new File(pages.getRoot(), "img/Lead.png"));
        // The ambox icon comes first, yet the expected image is the infobox one, fetched from the
        // stub's img/Lead.png and shown at half of 800x600.
        open("Image", "<div class=\"ambox\"><img src=\"/Icon.png\"></div><table class=\"infobox\"><tr><td><img src=\"//upload.wikimedia.org/img/Lead.png\"></td></tr></table><p>T</p>");
        final ImageView image = activity.findViewById(R.id.article_image);
        assertTrue(await(() -> image.getDrawable() != null));
        assertEquals("Title: Image\nImage: 400x300\nT", screen(activity));
    }

    @Test
    public void clearsViewsOnClose() throws Exception {
        open("Close", "<table class=\"infobox\"><tr><th>K</th><td>V</td></tr></table><p>T</p>");
        controller.destroy();
        // After destroy only the title line is left, so the image, table and text were cleared.
        assertEquals("Title: Close\n", screen(activity));
    }

    @Test
    public void missingArticleLeavesViewsEmpty() throws Exception {
        activity = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("TITLE", "Missing")).setup().get();
        // The stub answers a missing title with a missingtitle error, so the wait ends once the
        // activity logs under its tag; the extra idle runs any work it posted before the views are
        // read.
        assertTrue(await(() -> !ShadowLog.getLogsForTag("ArticleActivity").isEmpty()));
        ShadowLooper.idleMainLooper();
        assertEquals("Title: Missing\n", screen(activity));
    }
}
