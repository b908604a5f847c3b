package com.jallato.mtu;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Test-side stand-in for Android's print framework, which Robolectric lacks: records the adapter handed to print and
 * runs it into a file as the framework does.
 */
@Implements(PrintManager.class)
public class PrintFramework {
    static PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        adapter = documentAdapter;
        return null;
    }

    /** Lays out and writes the recorded document into the file; true when the adapter reported it written. */
    static boolean printTo(File file) throws IOException {
        boolean[] written = {false};
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
            adapter.onStart();
            adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                @Override
                public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                            new PrintDocumentAdapter.WriteResultCallback() {
                                @Override
                                public void onWriteFinished(PageRange[] pages) {
                                    written[0] = true;
                                }
                            });
                }
            }, null);
            adapter.onFinish();
        }
        return written[0];
    }
}
