// Stand-in for androidx.media3 (a renderer, not rebuilt here): a readable source of media bytes.
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    long open(DataSpec spec) throws IOException;
    int read(byte[] target, int offset, int length) throws IOException;
    Uri getUri();
    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
