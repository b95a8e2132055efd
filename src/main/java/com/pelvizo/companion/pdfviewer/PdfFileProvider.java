package com.pelvizo.companion.pdfviewer;

import androidx.core.content.FileProvider;

/**
 * The PDF reader's own FileProvider (authority "com.vectorform.android.pdfreader.library.fileprovider"),
 * a class of its own so that the manifest can declare it beside the app's FileProvider.
 */
public class PdfFileProvider extends FileProvider {
}
