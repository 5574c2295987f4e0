// Stand-in for androidx.media3 (a renderer, not rebuilt here): the transfer callbacks feed transfer
// listeners, of which this stand-in has none.
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    protected BaseDataSource(boolean network) {}

    protected final void transferInitializing(DataSpec value) {}
    protected final void transferStarted(DataSpec value) {}
    protected final void bytesTransferred(int count) {}
    protected final void transferEnded() {}
}
