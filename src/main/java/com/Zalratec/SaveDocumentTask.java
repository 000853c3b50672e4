/*
 * Saves the open document to the bundle's "destfile" path, then posts SaveResultTask on success or
 * SaveFailedRunnable with the error. Before saving it clears the codec's addedIds and every page's
 * annotation list, then applies watermarks. Saving over the open file writes a temp file and then
 * replaces the target; any other path is written directly.
 */
package com.Zalratec;

import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class SaveDocumentTask implements Runnable {

    final PDFReader reader;
    final Bundle bundle;

    SaveDocumentTask(PDFReader reader, Bundle bundle) {
        this.reader = reader;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        try {

            reader.codec.addedIds.clear();
            for (int i = 0; i < reader.pages.length; i++) {
                PageRenderer pageRenderer = reader.pages[i];
                // Null renderers are skipped; the lists are only emptied.
                if (pageRenderer != null && !pageRenderer.getAnnotations().isEmpty()) {
                    pageRenderer.getAnnotations().clear();
                }
            }
            PDFReader.applyWatermarks(reader);
            final String destPath = this.bundle.getString("destfile", "");
            // A ".pdf" folder under the app's external cache directory holds the temp copy.
            final String cacheDir = reader.activity.getExternalCacheDir().getAbsolutePath() + File.separator + ".pdf";
            final File cacheFolder = new File(cacheDir);
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
            // An empty or parentless destfile gives a null parent, so the save ends in the catch
            // and is reported through SaveFailedRunnable.
            File destFolder = new File(destPath).getParentFile();
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }
            PdfDocumentManager documentManager = reader.codec;
            // Saving over bookPath, the file currently open, goes through a temp file instead of
            // writing the destination directly.
            if (TextUtils.equals(destPath, this.reader.bookPath)) {
                File destFile = new File(destPath);
                String cacheFilePath = TextUtils.isEmpty(cacheDir) ? destFile.getParent() : cacheDir;
                // E.g. saving over /docs/a.pdf first writes <cache>/.pdf/.temp_a.pdf.
                File cacheFile = new File(cacheFilePath + File.separator + ".temp_" + destFile.getName());
                // The descriptor is closed before the temp file is copied or renamed, and also when
                // saving throws.
                try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
                    documentManager.pdfium.saveDoc(documentManager.docPtr, fileDescriptor.getFd());
                }
                // From API 26 Files.copy overwrites the destination and the temp is then deleted;
                // older versions move it with renameTo.
                if (Build.VERSION.SDK_INT >= 26) {
                    Files.copy(cacheFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    cacheFile.delete();
                } else {
                    cacheFile.renameTo(destFile);
                }
            } else {
                try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(new File(destPath), ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
                    documentManager.pdfium.saveDoc(documentManager.docPtr, fileDescriptor.getFd());
                }
            }
            reader.codec.postToMain(new SaveResultTask(this, destPath));

        } catch (Throwable th) {
            // Any Throwable, from file handling or the native save, ends here and is reported
            // through postToMain.
            reader.codec.postToMain(new SaveFailedRunnable(this, th));
        }
    }
}
