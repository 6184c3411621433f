/*
 * Shows a Russian Wikipedia article whose title comes from the TITLE intent extra. A worker thread
 * fetches the page's rendered HTML from the MediaWiki parse API, and Jsoup splits it into a lead
 * image URL, infobox-style table rows and plain text. The results are posted to the UI thread,
 * which sets the text, builds key/value rows, and starts a second thread to download the image.
 * The image and rows are read before processAndCleanText runs, because that method strips tables
 * and infoboxes from the same Document. onDestroy empties the views.
 */
package ru.galtatia.wikilegacy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleActivity extends Activity {
    private TextView articleText;
    private TableLayout articleTable;
    private static final String TAG = "ArticleActivity";

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        articleText = findViewById(R.id.article_text);
        articleTable = findViewById(R.id.article_table);

        // If the extra is absent, title is null and URLEncoder.encode throws inside the worker,
        // where the exception is only logged.
        String title = getIntent().getStringExtra("TITLE");
        setTitle(title);
        loadArticle(title);
    }

    private void loadArticle(final String title) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Encodes the title as UTF-8 percent escapes and turns spaces into '+', so a
                    // title with a space or Cyrillic letters fits the query string.
                    String encoded = URLEncoder.encode(title, "UTF-8");
                    String apiUrl = "https://ru.wikipedia.org/w/api.php?action=parse&page=" + encoded + "&format=json&prop=text";
                    URL u = new URL(apiUrl);
                    // Asks for the Conscrypt provider by name; if it is unavailable, getInstance
                    // throws and the whole load ends in the catch block.
                    SSLContext sslContext = SSLContext.getInstance("TLS", "Conscrypt");
                    // Null key and trust managers make the context use the platform defaults.
                    sslContext.init(null, null, new java.security.SecureRandom());
                    HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();
                    conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    conn.setConnectTimeout(10000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, which is harmless because newlines inside JSON
                    // strings arrive escaped, so the joined text stays valid JSON.
                    try {
                        while ((line = reader.readLine()) != null) sb.append(line);
                    } finally {
                        reader.close();
                        conn.disconnect();
                    }

                    JSONObject root = new JSONObject(sb.toString());
                    // The HTML sits under parse.text["*"]; an error response lacks "parse", so
                    // getJSONObject throws and the failure is only logged.
                    String rawHtml = root.getJSONObject("parse").getJSONObject("text").getString("*");
                    Document doc = Jsoup.parse(rawHtml);

                    // These two reads must come before processAndCleanText, which removes tables,
                    // infoboxes and vcards from doc.
                    final String imageUrl = extractImageUrl(doc);
                    final Elements tableRows = parseTableRows(doc);
                    final String cleanText = processAndCleanText(doc);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (articleText != null) articleText.setText(cleanText);
                            if (imageUrl != null) loadArticleImage(imageUrl);
                            if (articleTable != null && tableRows != null) fillTableLayout(tableRows);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Error in loadArticle", e);
                }
            }
        }).start();
    }

    private String extractImageUrl(Document doc) {
        // Infobox, vcard and navbox images come first, then any img on the page.
        Element img = doc.select(".infobox img, .vcard img, table.vertical-navbox img").first();
        if (img == null) img = doc.select("img").first();
        if (img != null) {
            String src = img.attr("src");
            if (src.startsWith("//")) return "https:" + src;
            // A root-relative path is resolved against the Russian Wikipedia host.
            if (src.startsWith("/")) return "https://ru.wikipedia.org" + src;
            return src;
        }
        return null;
    }

    private Elements parseTableRows(Document doc) {
        Element table = doc.select("table.infobox, table.vcard, table.vertical-navbox").first();
        if (table == null) table = doc.select("table").first();
        // table.select also matches rows of tables nested inside the chosen one.
        return table != null ? table.select("tr") : null;
    }

    private String processAndCleanText(Document doc) {
        // Mutates doc in place, so later selections no longer see the removed tables.
        doc.select("style, script, .ambox, .navbox, .infobox, .vcard, table, .mw-empty-elt, .mw-editsection, sup.reference").remove();

        Elements headers = doc.select("h2");
        for (Element h : headers) {
            String htxt = h.text().trim();
            // A heading "История" is replaced by the text "\n\n=== История ===\n\n"; headings with
            // empty text are dropped without a marker.
            if (!htxt.isEmpty()) h.before("\n\n=== " + htxt + " ===\n\n");
            h.remove();
        }

        Elements brs = doc.select("br");
        // wholeText keeps raw text nodes, so these inserted newlines are what turn br and p into
        // visible breaks.
        for (Element b : brs) b.before("\n");
        Elements ps = doc.select("p");
        for (Element p : ps) p.before("\n\n");

        String result = doc.wholeText();
        // Collapses runs of three or more newlines to two, so a paragraph's "\n\n" right after a
        // heading marker's trailing "\n\n" yields one blank line, not three.
        return result.trim().replaceAll("\n{3,}", "\n\n");
    }

    private void fillTableLayout(Elements rows) {
        articleTable.removeAllViews();
        for (Element row : rows) {
            Element th = row.select("th").first();
            Element td = row.select("td").first();
            // Rows without both a th and a td, such as full-width caption rows, are skipped.
            if (th == null || td == null) continue;
            String k = th.text().trim();
            String v = td.text().trim();
            // Keys of 50 or more characters and rows with empty values are left out.
            if (k.isEmpty() || k.length() >= 50 || v.isEmpty()) continue;
            addTableRow(k, v);
        }
    }

    private void addTableRow(String k, String v) {
        TableRow trow = new TableRow(this);
        TextView tvK = new TextView(this);
        tvK.setText(k + ": ");
        tvK.setTypeface(null, android.graphics.Typeface.BOLD);
        tvK.setTextColor(android.graphics.Color.BLACK);
        TextView tvV = new TextView(this);
        tvV.setText(v);
        tvV.setTextColor(android.graphics.Color.DKGRAY);
        trow.addView(tvK);
        trow.addView(tvV);
        articleTable.addView(trow);
    }

    private void loadArticleImage(final String imageUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(imageUrl);
                    // Unlike the article request, this uses the default TLS provider.
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, new java.security.SecureRandom());
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setSSLSocketFactory(sslContext.getSocketFactory());
                    conn.setConnectTimeout(10000);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at half width and height, a quarter of the pixels; a 400x300 image
                    // becomes 200x150.
                    options.inSampleSize = 2;
                    java.io.InputStream in = conn.getInputStream();
                    final Bitmap bmp;
                    try {
                        // decodeStream returns null for data it cannot decode, which the UI
                        // callback checks before setting the image.
                        bmp = BitmapFactory.decodeStream(in, null, options);
                    } finally {
                        in.close();
                        conn.disconnect();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ImageView imageView = findViewById(R.id.article_image);
                            if (imageView != null && bmp != null) {
                                imageView.setImageBitmap(bmp);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "Image load error", e);
                }
            }
        }).start();
    }

    private void cleanUp() {
        if (articleText != null) articleText.setText("");
        if (articleTable != null) articleTable.removeAllViews();
        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanUp();
    }
}
