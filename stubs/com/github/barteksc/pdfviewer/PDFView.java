// Stand-in for the PDF viewer widget: a plain View that renders nothing; fromStream(..).load() reads the whole
// document and keeps its bytes (getLoadedBytes) for tests to check.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {
    private byte[] loadedBytes;

    public PDFView(Context context) { super(context); }
    public PDFView(Context context, AttributeSet attrs) { super(context, attrs); }

    public Configurator fromStream(InputStream stream) { return new Configurator(stream); }

    /** Bytes of the last document loaded, or null when none was. */
    public byte[] getLoadedBytes() { return loadedBytes; }

    public class Configurator {
        private final InputStream stream;

        private Configurator(InputStream stream) { this.stream = stream; }

        public void load() {
            if (stream == null) return;
            try (InputStream in = stream) {
                loadedBytes = in.readAllBytes();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
