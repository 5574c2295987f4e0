// Stand-in for androidx.media3 (a renderer, not rebuilt here): a media item and the factory of its data source.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;

public final class ProgressiveMediaSource {
    public final MediaItem item;
    public final DataSource.Factory dataSource;

    private ProgressiveMediaSource(MediaItem item, DataSource.Factory dataSource) {
        this.item = item;
        this.dataSource = dataSource;
    }

    public static final class Factory {
        private final DataSource.Factory dataSource;

        public Factory(DataSource.Factory dataSource) { this.dataSource = dataSource; }

        public ProgressiveMediaSource createMediaSource(MediaItem item) {
            return new ProgressiveMediaSource(item, dataSource);
        }
    }
}
