/*
 * Copies the bundled PDF out of the assets into the cache directory, opens the copy with
 * PdfRenderer, and renders every page to a bitmap as wide as the screen. Each bitmap goes into its
 * own image view, added in page order to the pages layout. All pages are rendered up front in
 * onCreate, so the work grows with the page count.
 */
package com.norsatra.clee.ShadowBLeUartPrototype;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the bundled document, one image view a page, in a scrolling list.
 */
public class PdfViewer extends Activity {

    private static final String DOCUMENT = "document.pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        LinearLayout pages = findViewById(R.id.pages);
        try {
            PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(copyDocument(), ParcelFileDescriptor.MODE_READ_ONLY));
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // The height keeps the page's aspect ratio: a 612 by 792 page on a 1080-pixel-wide
                // screen gives 1080 * 792 / 612 = 1397 pixels, with the integer division dropping
                // the fraction.
                Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                // A new ARGB bitmap starts transparent, so the white fill gives the page's
                // unpainted areas a paper background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so each page is closed before
                // the next openPage.
                page.close();
                ImageView view = new ImageView(this);
                view.setAdjustViewBounds(true);
                view.setImageBitmap(bitmap);
                pages.addView(view);
            }
            renderer.close();
        } catch (IOException e) {
            // A failed copy or open is only logged; the activity stays up with whatever pages were
            // already added.
            Log.e("PdfViewer", "cannot open " + DOCUMENT, e);
        }
    }

    // PdfRenderer reads a file from its start, so the asset is copied out of the package first.
    private File copyDocument() throws IOException {
        // Every run writes to the same cache file and overwrites the previous copy.
        File file = new File(getCacheDir(), DOCUMENT);
        InputStream in = getAssets().open(DOCUMENT);
        OutputStream out = new FileOutputStream(file);
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        out.close();
        in.close();
        return file;
    }
}
