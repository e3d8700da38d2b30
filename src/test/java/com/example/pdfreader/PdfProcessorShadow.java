package com.example.pdfreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * The host's PDF engine behind android.graphics.pdf.PdfRenderer, which under Robolectric has no
 * native pdfium: the document is read with pdfbox-android, page sizes are its media boxes in
 * points, and a page is rendered by pdfbox-android's renderer into the target bitmap (white first,
 * as pdfium fills an opaque page). Use with @Config(shadows = PdfProcessorShadow.class).
 */
@Implements(PdfProcessor.class)
public class PdfProcessorShadow {

    private PDDocument document;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        // The descriptor stays the caller's: the bytes are read through a duplicate stream.
        try {
            document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
        } catch (InvalidPasswordException e) {
            // As the platform's pdfium engine refuses a document that needs a password.
            throw new SecurityException("Password required to access document");
        }
    }

    @Implementation
    protected int getNumPages() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected int getPageWidth(int pageNum) {
        return (int) box(pageNum).getWidth();
    }

    @Implementation
    protected int getPageHeight(int pageNum) {
        return (int) box(pageNum).getHeight();
    }

    @Implementation
    protected void retainPage(int pageNum) {
    }

    @Implementation
    protected void releasePage(int pageNum) {
    }

    @Implementation
    protected void renderPage(int pageNum, Bitmap bitmap, Rect destClip, Matrix transform, RenderParams params,
                              boolean renderFormFields) {
        bitmap.eraseColor(0xFFFFFFFF);
        try {
            Bitmap page = new PDFRenderer(document).renderImage(pageNum);
            new Canvas(bitmap).drawBitmap(page, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException ignored) {
                // Closing a read document only frees memory.
            }
            document = null;
        }
    }

    private PDRectangle box(int pageNum) {
        return document.getPage(pageNum).getMediaBox();
    }
}
