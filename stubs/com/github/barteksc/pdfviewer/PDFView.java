// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc, not served by any registry; the
// real one renders pages with native PDFium). This view draws nothing of the pages, but it still
// opens the document it is given with pdfbox-android to learn its page count, keeps the current
// page, and reports load and page changes to the listeners, on the main thread.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.InputStream;

public class PDFView extends RelativeLayout {

    public interface OnLoadCompleteListener {
        void loadComplete(int nbPages);
    }

    public interface OnPageChangeListener {
        void onPageChanged(int page, int pageCount);
    }

    private int pageCount;
    private int currentPage;
    private OnPageChangeListener onPageChangeListener;
    /** Counts the reported page changes, so load() knows whether onLoad already moved the page. */
    private int pageChanges;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** Goes to the 0-based page, clamped to the document, and reports it. */
    public void jumpTo(int page, boolean withAnimation) {
        if (pageCount == 0) {
            return;
        }
        currentPage = Math.max(0, Math.min(page, pageCount - 1));
        pageChanges++;
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(currentPage, pageCount);
        }
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getPageCount() {
        return pageCount;
    }

    public class Configurator {
        private final Uri uri;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator spacing(int spacingDp) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChange = listener;
            return this;
        }

        /**
         * Opens the document now to count its pages; the listeners hear of it on the main looper:
         * onLoad(pageCount), then onPageChange(0, pageCount) unless onLoad already jumped.
         */
        public void load() {
            int count = 0;
            try {
                PDFBoxResourceLoader.init(getContext().getApplicationContext());
                try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                     PDDocument document = PDDocument.load(in)) {
                    count = document.getNumberOfPages();
                }
            } catch (Exception e) {
                Log.e("PDFView", "Cannot open " + uri, e);
            }
            pageCount = count;
            currentPage = 0;
            onPageChangeListener = onPageChange;
            if (count == 0) {
                return;
            }
            int loadedCount = count;
            new Handler(Looper.getMainLooper()).post(() -> {
                int changesBefore = pageChanges;
                if (onLoad != null) {
                    onLoad.loadComplete(loadedCount);
                }
                if (pageChanges == changesBefore) {
                    jumpTo(0, false);
                }
            });
        }
    }
}
