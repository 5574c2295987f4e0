// Stand-in for androidx.media3 (a renderer, not rebuilt here): counts the bytes of one transfer.
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    private final boolean network;
    private DataSpec spec;
    private long transferred;

    protected BaseDataSource(boolean network) { this.network = network; }

    public boolean isNetwork() { return network; }
    public long bytesTransferred() { return transferred; }

    protected final void transferInitializing(DataSpec value) { spec = value; transferred = 0; }
    protected final void transferStarted(DataSpec value) { spec = value; }
    protected final void bytesTransferred(int count) { transferred += count; }
    protected final void transferEnded() { spec = null; }
}
