/*
 * Callback contract for a folder click, an item click and a long click that carries the view to
 * anchor a menu to.
 */
package com.example.pdfreader;

import android.view.View;

public interface OnDocumentClickListener {
    void onFolderClick(Document folder);
    void onDocumentClick(Document document);
    void onDocumentLongClick(Document document, View anchorView);
}
