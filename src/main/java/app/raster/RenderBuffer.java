package app.raster;

public class RenderBuffer extends SceneNode {
    public static final boolean TRACE_ENABLED = false;
    public static final char KEY_CODE_1 = '\u0001';
    public static final char KEY_CODE_2 = '\u0002';
    public static final char KEY_CODE_3 = '\u0003';
    public static final char KEY_CODE_4 = '\u0004';
    public static final char KEY_CODE_5 = '\u0005';
    public static final char KEY_CODE_6 = '\u0006';
    public static final char KEY_CODE_8 = '\b';
    public static final int KEY_CODE_9 = 9;
    public static final int KEY_CODE_10 = 10;
    static final int MAX_FLAG_CHAR = 57;
    static final int FLAG_WORDS = 2;
    static final int QUEUE_SIZE = 10;
    static final boolean DEBUG_ENABLED = false;
    static final int PADDING_X = 20;
    static final int PADDING_Y = 20;
    public ResourceSource output;
    public int dragX;
    public int dragY;
    int[] keysDown = new int[FLAG_WORDS];
    char[] keyQueue = new char[QUEUE_SIZE];
    int readIndex;
    int writeIndex;
    public int pointerX;
    public int pointerY;
    public boolean clipped;
    public boolean dirty;
    public int[] pixelBuffer;
    public boolean muted;
    int lastSoundTime;
    public boolean hidden;
    int lastFrameTime;
    public int frameDelta;
    public int[] dirtyRects;
    public int dirtyCount;

    public RenderBuffer() { dirtyRects = new int[128]; }

    protected final void render(int[] dst, int dstStride, int unused, int clipX0, int clipY0, int clipX1, int clipY1) {
        int bufW = getWidth();
        int pos = clipY0 * dstStride + clipX0;
        int srcPos = (clipY0 - clipTop) * bufW + (clipX0 - clipLeft);
        int rowLen = clipX1 - clipX0;
        for (; clipY0 < clipY1; clipY0++) {
            System.arraycopy(pixelBuffer, srcPos, dst, pos, rowLen);
            srcPos += bufW;
            pos += dstStride;
        }
    }

    public final void setOutput(ResourceSource s) {
        output = s;
        lastFrameTime = s.currentTime();
    }

    public final boolean isRunning() {
        return !hidden;
    }

    // Ring buffer of ten chars; code 5 is dropped while any of keys 0-4 is held
    public final void queueKey(char ch) {
        if (ch == 5 && (keysDown[0] & 31) != 0) { return; }
        int next = writeIndex;
        if (++next == QUEUE_SIZE) { next = 0; }
        if (next != readIndex) {
            keyQueue[writeIndex] = ch;
            writeIndex = next;
        }
    }

    public final boolean isKeyDown(char ch) {
        if (ch <= MAX_FLAG_CHAR) {
            return (keysDown[ch >> 5] & 1 << (ch & 31)) != 0;
        }
        return false;
    }

    public final void pressKey(char ch) {
        if (ch <= MAX_FLAG_CHAR) {
            keysDown[ch >> 5] |= 1 << (ch & 31);
        }
        queueKey(ch);
    }

    public final char nextKey() {
        int idx = readIndex;
        if (idx == writeIndex) { return 0; }
        char ch = keyQueue[idx];
        if (++idx == QUEUE_SIZE) { idx = 0; }
        readIndex = idx;
        return ch;
    }

    public final boolean keyIs(char key, char code) {
        return key == code ? true : isKeyDown(code);
    }

    public final void releaseKey(char ch) {
        if (ch <= MAX_FLAG_CHAR) {
            keysDown[ch >> 5] &= ~(1 << (ch & 31));
        }
    }

    public final boolean hasPending() {
        return readIndex != writeIndex;
    }

    public final void markDirty() {
        propagateDirty(clipLeft, clipTop, clipRight, clipBottom);
    }

    // Adds a rectangle to the dirty list, merging it with any rectangle it touches or nearly touches
    public final void propagateDirty(int x0, int y0, int x1, int y1) {
        if (x0 < clipLeft) { x0 = clipLeft; }
        if (x1 > clipRight) { x1 = clipRight; }
        if (y0 < clipTop) { y0 = clipTop; }
        if (y1 > clipBottom) { y1 = clipBottom; }
        if (x0 >= x1 || y0 >= y1) { clipped = true; return; }
        int[] rects = dirtyRects;
        int n = dirtyCount;
        int i = 0;
        while (i < n) {
            int x00 = rects[i++];
            int y00 = rects[i++];
            int x11 = rects[i++];
            int y11 = rects[i++];
            int mx0 = x00, my0 = y00, mx1 = x11, my1 = y11;
            if (x00 < x0) { mx0 = x0; }
            if (y00 < y0) { my0 = y0; }
            if (x11 > x1) { mx1 = x1; }
            if (y11 > y1) { my1 = y1; }
            if ((mx0 - mx1) <= 8 && (my0 - my1) <= 8) {
                if (x0 >= x00 && x1 <= x11 && y0 >= y00 && y1 <= y11) { dirtyCount = n; return; }
                if (x0 > x00) { x0 = x00; }
                if (y0 > y00) { y0 = y00; }
                if (x1 < x11) { x1 = x11; }
                if (y1 < y11) { y1 = y11; }
                if (i < n) { System.arraycopy(rects, i, rects, i - 4, n - i); }
                n -= 4; i = 0;
            }
        }
        if (n > rects.length - 4) {
            // The list is full, so the last area grows to cover the new one.
            n -= 4;
            if (x0 > rects[n]) { x0 = rects[n]; }
            if (y0 > rects[n + 1]) { y0 = rects[n + 1]; }
            if (x1 < rects[n + 2]) { x1 = rects[n + 2]; }
            if (y1 < rects[n + 3]) { y1 = rects[n + 3]; }
        }
        rects[n++] = x0;
        rects[n++] = y0;
        rects[n++] = x1;
        rects[n++] = y1;
        dirtyCount = n;
    }

    public final void paint() {
        if (!isRunning()) { return; }
        updateTransform(0, 0, 32768);
        int[] rects = dirtyRects;
        int i = 0;
        int n = dirtyCount;
        while (i < n) {
            int x0 = rects[i++], y0 = rects[i++];
            int x1 = rects[i++], y1 = rects[i++];
            if (x0 < x1 && y0 < y1) {
                super.render(pixelBuffer, width, height, x0, y0, x1, y1);
                if (output != null) {
                    output.showArea(x0, y0, x1, y1);
                } else if (parent != null) {
                    parent.propagateDirty(clipLeft + x0, clipTop + y0, clipLeft + x1, clipTop + y1);
                }
            }
        }
        dirtyCount = 0;
    }

    public final void nextFrame() {
        paint();
        sleepFrame(64);
    }

    public void onInit() {
    }

    public void setSize(int newWidth, int newHeight) {
        if (newWidth != width || newHeight != height) {
            if (pixelBuffer != null) {
                FixedMath.accountArray(pixelBuffer);
                pixelBuffer = null;
            }
            pixelBuffer = FixedMath.allocInts(newWidth * newHeight);
            width = newWidth;
            height = newHeight;
            clipLeft = 0;
            clipTop = 0;
            clipRight = newWidth;
            clipBottom = newHeight;
            dirtyCount = 0;
            propagateDirty(0, 0, newWidth, newHeight);
        }
    }

    public final void playSound(String name) {
        if (!muted && isRunning()) {
            output.playClip(name, false);
            lastSoundTime = output.currentTime();
        }
    }

    public final void playEffect(String name, int interval) {
        if (!muted && isRunning()) {
            int mark = output.currentTime();
            int delta = mark - lastSoundTime;
            if (delta < 0 || delta >= interval) {
                output.playClip(name, true);
                lastSoundTime = mark;
            }
        }
    }

    public final void sleepFrame(int frameMillis) {
        // A child buffer with no output has no clock to pace by.
        if (!isRunning() || output == null) { return; }
        int target = lastFrameTime + frameMillis;
        int current = output.currentTime();
        int diff = target - current;
        if (diff > 0) {
            output.sleep(diff);
            current = target;
        }
        frameDelta = current - lastFrameTime;
        lastFrameTime = current;
    }
}
