package pdfstub;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's PDF renderer, which does not run under Robolectric: it reads the pages'
 * MediaBox from the PDF and paints pages plain white. robolectric.properties registers it.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Counts only pages whose own dictionary puts /MediaBox after /Type /Page; a page that
     * inherits its MediaBox, which the platform renderer counts, is missed.
     */
    private static final Pattern PAGE = Pattern.compile(
            "/Type\\s*/Page\\b[^>]*/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
    private final List<int[]> pageSizes = new ArrayList<>();
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        for (Matcher page = PAGE.matcher(pdf); page.find(); ) {
            pageSizes.add(new int[] {size(page, 3) - size(page, 1), size(page, 4) - size(page, 2)});
        }
        if (pageSizes.isEmpty()) {
            throw new IOException("no page in the PDF");
        }
    }

    private static int size(Matcher page, int group) {
        return (int) Double.parseDouble(page.group(group));
    }

    @Implementation
    protected int getPageCount() {
        return pageSizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Unlike the platform renderer, several pages may be open at once, and a bad index throws
        // IndexOutOfBoundsException instead of IllegalArgumentException.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, null), ClassParameter.from(int.class, index));
        ((ShadowPage) Shadow.extract(page)).size = pageSizes.get(index);
        return page;
    }

    @Implementation
    protected void close() throws IOException {
        input.close();
    }

    /** A page of the stand-in: its size in points; it renders plain white. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {}

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {}
    }
}
