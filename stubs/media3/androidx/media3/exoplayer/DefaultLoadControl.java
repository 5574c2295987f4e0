// Stand-in for androidx.media3 (a renderer, not rebuilt here): keeps the buffer settings it is given.
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    public final int minBufferMs, maxBufferMs, startMs, rebufferMs;
    public final boolean timeOverSize;

    private DefaultLoadControl(Builder b) {
        minBufferMs = b.min; maxBufferMs = b.max; startMs = b.start; rebufferMs = b.rebuffer;
        timeOverSize = b.timeOverSize;
    }

    public static final class Builder {
        private int min, max, start, rebuffer;
        private boolean timeOverSize;

        public Builder setBufferDurationsMs(int min, int max, int start, int rebuffer) {
            this.min = min; this.max = max; this.start = start; this.rebuffer = rebuffer; return this;
        }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean value) { timeOverSize = value; return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(this); }
    }
}
