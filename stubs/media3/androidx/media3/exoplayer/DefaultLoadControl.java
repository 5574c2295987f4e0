// Stand-in for androidx.media3 (a renderer, not rebuilt here): buffering is the renderer's part, so the settings are taken and left unused.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        public Builder setBufferDurationsMs(int min, int max, int start, int rebuffer) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean value) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
