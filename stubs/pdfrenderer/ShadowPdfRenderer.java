/*
 * Stand-in for Android's native PDF renderer, which does not run under Robolectric: a shadow of
 * PdfRenderer and its Page. It reads the real file for its page count and page size, and leaves
 * a rendered page plain white. Registered for the tests in robolectric.properties.
 */
package pdfrenderer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shadows PdfRenderer for Robolectric, taking the page count and one page size from the file's
 * text, with every page rendering plain white.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s*\\]");

    @RealObject
    private PdfRenderer realRenderer;
    private int pageCount;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }
        input.close();
        String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        Matcher box = MEDIA_BOX.matcher(text);
        if (!text.startsWith("%PDF") || !box.find()) {
            throw new IOException("not a PDF document");
        }
        width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
        height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            pageCount++;
        }
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike Android, which throws IllegalStateException while another page is still open,
        // this stub lets any number of pages be open at once.
        if (index < 0 || index >= pageCount) {
            throw new IllegalArgumentException("Invalid page index");
        }
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
        ShadowPage shadowPage = org.robolectric.shadow.api.Shadow.extract(page);
        shadowPage.width = width;
        shadowPage.height = height;
        return page;
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int width;
        private int height;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return width;
        }

        @Implementation
        protected int getHeight() {
            return height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // Android draws the page content here, but this stub fills the whole bitmap white and
            // ignores the clip and transform.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
