/**
 * A fixed-capacity list of up to ten entries.
 */
public final class FrameBuffer {

    private int[][][] frames = new int[10][][]; // stored entries, at most ten

    private int frameCount; // number of entries currently stored in the buffer

    public final void clear() {
        this.frameCount = 0;
    }

    public final void push(int[][] frame) {

        // Once the buffer is full, further entries are silently dropped.
        if (this.frameCount < this.frames.length) {
            this.frames[this.frameCount] = frame;
            this.frameCount++;
        }

    }

    public final int[][] getFrame(int index) {
        // Indexes past size() return stale or null entries.
        return this.frames[index];
    }

    public final int size() {
        return this.frameCount;
    }
    
}
