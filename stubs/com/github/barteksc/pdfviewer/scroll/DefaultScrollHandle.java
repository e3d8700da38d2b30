// Stand-in for android-pdf-viewer's DefaultScrollHandle (com.github.barteksc, not served by any
// registry): the scroll handle given to the PDF view. The stand-in view draws no pages, so the
// handle is a plain empty view.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.view.View;

public class DefaultScrollHandle extends View {

    public DefaultScrollHandle(Context context) {
        super(context);
    }
}
