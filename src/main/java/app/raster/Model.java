/*
 * Holds triangle meshes and a shared material table read from a packed binary file, plus the
 * static buffered reader that parses that file. load resets static state through initReader, reads
 * the material entries, then reads models until an empty name and pushes each onto the head list,
 * and finally resolves texture names against the archive. The reader, its buffer and the
 * StringBuffer are static and shared, so readString works only between initReader and the end of
 * load. Each model keeps eight vertex slots after its own vertices, which computeBounds fills with
 * bounding-box corners; buildLighting derives per-vertex normals from the faces.
 */
package app.raster;

import text.Strings;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Model extends FixedMath {
    static final boolean TRACE_ENABLED = false;
    static final int HALF_RANGE = 128;
    static final boolean SMOOTH_SHADING = false;
    static final int BOUNDS_COUNT = 8;
    static final int BOUNDS_PAD = BOUNDS_COUNT;
    static final int FACE_LIMIT = 23;
    static final int SHADE_SHIFT = 9;
    static final int LIGHT_SHIFT = 6;
    static final int BUFFER_SIZE = 512;
    static final int BUFFER_MASK = BUFFER_SIZE - 1;
    static final int SHADE_MAX = 15;
    /**
     * Per face, the three vertex indices of one triangle; faceColors holds the index into the
     * material entries.
     */
    short[] faceA, faceB, faceC;
    boolean billboard;
    byte[] faceColors;
    /**
     * Face indices at or above vertexBase are looked up here to find the vertex whose position is
     * used.
     */
    short[] boneIndex;
    short[] vertexX, vertexY, vertexZ;
    short[] texU, texV;
    public int shadeR, shadeG, shadeB, shadeA;
    /**
     * Newest model; each model points through next to the one created before it.
     */
    public static Model head;
    static InputStream input;
    /**
     * readPos is the next unread byte in readBuffer and readLimit the count of valid bytes; equal
     * values force a refill.
     */
    static int readPos, readLimit;
    static byte[] readBuffer;
    public int radius;
    int lastLightX, lastLightY, lastLightZ, vertexBase;
    /**
     * Per-vertex normals from buildLighting, sized vertexBase plus the bone count.
     */
    short[] shadeNormalX, shadeNormalY, shadeNormalZ, vertexShade;
    public String name;
    public Model next;
    static Material[] entries;
    static int entryCount;
    static StringBuffer sb;
    public boolean specular;

    /**
     * Appends a new entry, growing the table when it is full.
     */
    public static final Material addEntry(String name) {
        if (entries == null) {
            entries = new Material[32];
        } else if (entryCount == entries.length) {
            Material[] grown = new Material[entryCount + 32];
            System.arraycopy(entries, 0, grown, 0, entryCount);
            entries = grown;
        }
        Material entry = new Material();
        entry.name = name;
        entry.index = entryCount;
        entries[entryCount++] = entry;
        return entry;
    }

    final void allocFaces(int n) {
        faceA = FixedMath.allocShorts(n);
        faceB = FixedMath.allocShorts(n);
        faceC = FixedMath.allocShorts(n);
        faceColors = FixedMath.allocBytes(n);
    }

    final void allocVertices(int n) {
        // The last eight slots are kept for computeBounds, so n must be at least eight; vertexBase
        // marks where they start.
        vertexBase = n - BOUNDS_PAD;
        texU = FixedMath.allocShorts(n);
        texV = FixedMath.allocShorts(n);
        vertexX = FixedMath.allocShorts(n);
        vertexY = FixedMath.allocShorts(n);
        vertexZ = FixedMath.allocShorts(n);
    }

    // Fills the last eight slots with the corners of the bounding box
    final void computeBounds() {
        short[] vx = vertexX;
        short[] vy = vertexY;
        short[] vz = vertexZ;
        // Minima start at the largest short and maxima at the smallest, so with no vertices of its
        // own the box stays inverted.
        short sl = 32767, sh = -32768;
        short tl = 32767, th = -32768;
        short bl = 32767, bh = -32768;
        int count = vx.length;
        // The scan starts below count - 8, the first reserved slot, so only the model's own
        // vertices take part in the min and max.
        for (int i = count - BOUNDS_PAD - 1; i >= 0; i--) {
            short xx = vx[i];
            if (sl > xx) {
                sl = xx;
            }
            if (sh < xx) {
                sh = xx;
            }
            short yy = vy[i];
            if (tl > yy) {
                tl = yy;
            }
            if (th < yy) {
                th = yy;
            }
            short zz = vz[i];
            if (bl > zz) {
                bl = zz;
            }
            if (bh < zz) {
                bh = zz;
            }
        }
        int n = count - BOUNDS_PAD;
        // Corner order: slots 0-3 take max x and slots 4-7 min x; y goes in pairs max, max, min,
        // min; z alternates max, min. Slot 0 is the all-max corner and slot 7 the all-min corner.
        vx[n + 0] = sh;
        vx[n + 1] = sh;
        vx[n + 2] = sh;
        vx[n + 3] = sh;
        vx[n + 4] = sl;
        vx[n + 5] = sl;
        vx[n + 6] = sl;
        vx[n + 7] = sl;
        vy[n + 0] = th;
        vy[n + 1] = th;
        vy[n + 2] = tl;
        vy[n + 3] = tl;
        vy[n + 4] = th;
        vy[n + 5] = th;
        vy[n + 6] = tl;
        vy[n + 7] = tl;
        for (int i = n; i < count; i += 2) {
            vz[i] = bh;
            vz[i + 1] = bl;
        }
    }

    /**
     * Drops the model list, the material table and the read buffer; initReader recreates the
     * buffer.
     */
    public static final void reset() {
        head = null;
        entries = null;
        entryCount = 0;
        readBuffer = null;
    }

    /**
     * Also zeroes both read counters, so the first readByte refills the buffer before returning
     * anything.
     */
    public static final void initReader() {
        reset();
        if (FixedMath.sharedIntBuffer == null) {
            FixedMath.reserved();
        }
        if (FixedMath.sineTable == null) {
            FixedMath.initSineTable();
        }
        if (sb == null) {
            sb = new StringBuffer();
        }
        if (readBuffer == null) {
            readBuffer = new byte[BUFFER_SIZE];
        }
        readPos = 0;
        readLimit = 0;
    }

    /**
     * Linear search in insertion order; the first entry with an equal name wins, and unnamed
     * entries are skipped.
     */
    public static final Material findEntryByName(String name) {
        for (int i = 0; i < entryCount; i++) {
            Material entry = entries[i];
            if (entry.name != null) {
                if (name.equals(entry.name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Search starts at the newest model, so a later model hides an earlier one with the same name.
     */
    public static final Model findModel(String name) {
        Model model = head;
        while (model != null) {
            if (model.name.equals(name)) {
                return model;
            }
            model = model.next;
        }
        return null;
    }

    final void buildLighting() {
        short[] bone = boneIndex;
        if (bone == null) {
            bone = new short[0];
            boneIndex = bone;
        }
        short[] vx = faceA;
        short[] vy = faceB;
        short[] vz = faceC;
        byte[] vc = faceColors;
        int baseIndex = vertexBase;
        // Face indices reach up to vertexBase plus the bone count, so every accumulator is sized
        // to cover them.
        int vtxCount = baseIndex + bone.length;
        short[] normalAccumX = new short[vtxCount];
        shadeNormalX = normalAccumX;
        short[] normalAccumY = new short[vtxCount];
        shadeNormalY = normalAccumY;
        short[] normalAccumZ = new short[vtxCount];
        shadeNormalZ = normalAccumZ;
        vertexShade = new short[vtxCount];
        // Only the material of the first face decides: a flat-shaded first material, or a
        // billboard, gives every vertex the straight-up normal.
        int firstColor = vc[0] & 255;
        if (!entries[firstColor].flatShaded && !billboard) {
            byte[] faceCounts = new byte[vtxCount];
            int[] accumX = new int[vtxCount];
            int[] accumY = new int[vtxCount];
            int[] accumZ = new int[vtxCount];
            short[] lx = vertexX;
            short[] ly = vertexY;
            short[] lz = vertexZ;
            Vector3 edge1 = new Vector3();
            Vector3 edge2 = new Vector3();
            // Sum each face normal into its three corners
            int face = vx.length;
            while (--face >= 0) {
                short a0 = vx[face];
                short a = a0;
                // An index at or above vertexBase takes its position from the vertex named in
                // boneIndex, yet the normal is still summed under the original index a0.
                if (a >= baseIndex) {
                    a = bone[a - baseIndex];
                }
                short b0 = vy[face];
                short b = b0;
                if (b >= baseIndex) {
                    b = bone[b - baseIndex];
                }
                short c0 = vz[face];
                short c = c0;
                if (c >= baseIndex) {
                    c = bone[c - baseIndex];
                }
                int bx = lx[b];
                int by = ly[b];
                int bz = lz[b];
                edge1.setComponents(lx[a] - bx, ly[a] - by, lz[a] - bz);
                edge2.setComponents(lx[c] - bx, ly[c] - by, lz[c] - bz);
                // Both edges gain 15 fraction bits before the cross product, and the face normal
                // is read back from edge2.
                edge1.shiftLeft(15);
                edge2.shiftLeft(15);
                edge2.setCrossScaled(edge1, edge2);
                int nx = edge2.xComp;
                int ny = edge2.yComp;
                int nz = edge2.zComp;
                faceCounts[a0]++;
                accumX[a0] += nx;
                accumY[a0] += ny;
                accumZ[a0] += nz;
                faceCounts[b0]++;
                accumX[b0] += nx;
                accumY[b0] += ny;
                accumZ[b0] += nz;
                faceCounts[c0]++;
                accumX[c0] += nx;
                accumY[c0] += ny;
                accumZ[c0] += nz;
            }
            int i = vtxCount;
            while (--i >= 0) {
                byte count = faceCounts[i];
                if (count != 0) {
                    edge2.setComponents(accumX[i], accumY[i], accumZ[i]);
                    // The sum is averaged over the faces sharing the vertex before normalizing; a
                    // vertex on three faces divides by three.
                    if (count > 1) {
                        edge2.xComp /= count;
                        edge2.yComp /= count;
                        edge2.zComp /= count;
                    }
                    edge2.normalize();
                    // Clamping into short range keeps the cast below from wrapping; 32768 becomes
                    // 32767.
                    if (edge2.xComp >= 32768) {
                        edge2.xComp = 32767;
                    } else if (edge2.xComp < -32768) {
                        edge2.xComp = -32768;
                    }
                    if (edge2.yComp >= 32768) {
                        edge2.yComp = 32767;
                    } else if (edge2.yComp < -32768) {
                        edge2.yComp = -32768;
                    }
                    if (edge2.zComp >= 32768) {
                        edge2.zComp = 32767;
                    } else if (edge2.zComp < -32768) {
                        edge2.zComp = -32768;
                    }
                    normalAccumX[i] = (short) edge2.xComp;
                    normalAccumY[i] = (short) edge2.yComp;
                    normalAccumZ[i] = (short) edge2.zComp;
                } else {
                    // A vertex that no face uses points straight up along y.
                    normalAccumY[i] = 32767;
                }
            }
        } else {
            int i = vtxCount;
            while (--i >= 0) {
                normalAccumY[i] = 32767;
            }
        }
    }

    /**
     * Layout: a byte with the entry count; per entry a name and a texture reference, then a 32-bit
     * colour when the reference is empty, otherwise a flat-shaded flag byte and a scale byte; then
     * models until a zero-length name. Each model has four 32-bit shade values, a 16-bit vertex
     * count and five coordinate arrays, a bone count and its indices, a face count, three index
     * arrays and one colour byte per face.
     */
    public static final void load(String name, ArchiveReader ar) {
        initReader();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append('/');
            sb.append(name);
            sb.append(Strings.get(26));
            String path = sb.toString();
            input = ar.source.openStream(path);
            // A missing file prints the failure message and returns before the buffers are
            // released at the end.
            if (input == null) {
                System.out.println(Strings.get(900));
                return;
            }
            entryCount = readByte();
            entries = new Material[entryCount + 1];
            for (int i = 0; i < entryCount; i++) {
                Material entry = new Material();
                entries[i] = entry;
                entry.name = readString();
                String ref = readString();
                if (ref == null) {
                    entry.color = readU32();
                } else {
                    entry.texture = new Texture();
                    entry.texture.name = ref;
                    entry.flatShaded = readByte() == 1;
                    entry.texture.scaleShift = readByte();
                }
            }
            while (true) {
                String str = readString();
                if (str == null) {
                    input.close();
                    input = null;
                    // Textures are resolved only after the stream is closed: a name missing from
                    // the archive stays unloaded, and an index with no decoded image removes the
                    // texture from its entry.
                    for (int i = 0; i < entryCount; i++) {
                        Material entry = entries[i];
                        Texture ref = entry.texture;
                        if (ref != null) {
                            int idx = ar.indexOf(ref.name);
                            if (idx != -1) {
                                ImageDecoder dec = ar.getEntry(idx);
                                if (dec == null) {
                                    entry.texture = null;
                                } else {
                                    ref.load(
                                            ref.name,
                                            dec.pixels,
                                            dec.stride,
                                            dec.height,
                                            !dec.opaque);
                                }
                            }
                        }
                    }
                    break;
                }
                // Each model is pushed at the head, so the list ends up in reverse file order.
                Model model = new Model();
                model.next = head;
                head = model;
                model.name = str;
                model.shadeR = readU32();
                model.shadeG = readU32();
                model.shadeB = readU32();
                model.shadeA = readU32();
                int vertexCount = readU16();
                // vertexCount includes the eight bounding slots, which are read from the file like
                // the other vertices.
                model.allocVertices(vertexCount);
                readShorts(model.vertexX, vertexCount);
                readShorts(model.vertexY, vertexCount);
                readShorts(model.vertexZ, vertexCount);
                readShorts(model.texU, vertexCount);
                readShorts(model.texV, vertexCount);
                int boneCount = readU16();
                model.boneIndex = new short[boneCount];
                readShorts(model.boneIndex, boneCount);
                int faceCount = readU16();
                model.allocFaces(faceCount);
                readShorts(model.faceA, faceCount);
                readShorts(model.faceB, faceCount);
                readShorts(model.faceC, faceCount);
                readBytes(model.faceColors, faceCount);
            }
        } catch (IOException ex) {
            // Any read error or early end stops the whole load; the models read so far stay on the
            // list.
            System.out.println(Strings.get(900));
            try {
                input.close();
            } catch (IOException closeFailed) {
            }
            input = null;
        }
        // Buffers are released after every load that reaches this point; load calls initReader
        // itself, which recreates them.
        readBuffer = null;
        sb = null;
    }

    /**
     * The 512-byte buffer is refilled only when it is used up; a short read sets readLimit to the
     * number of bytes that arrived.
     */
    private static final int readByte() throws IOException {
        if (readPos >= readLimit) {
            readPos = 0;
            readLimit = input.read(readBuffer, 0, readBuffer.length);
            // End of input ends the load, which then reports the file as unreadable.
            if (readLimit < 0) {
                throw new EOFException();
            }
        }
        return readBuffer[readPos++] & 255;
    }

    private static final void readBytes(byte[] a, int n) throws IOException {
        for (int i = 0; i < n; i++) {
            a[i] = (byte) readByte();
        }
    }

    private static final int readU32() throws IOException {
        // Big-endian, and Java evaluates the left call first: bytes 00 01 00 02 give 1 << 16 | 2 =
        // 65538.
        return readU16() << 16 | readU16();
    }

    private static final int readU16() throws IOException {
        return readByte() << 8 | readByte();
    }

    // Reads straight from the buffer while two bytes remain, otherwise refills byte by byte
    private static final void readShorts(short[] a, int n) throws IOException {
        int pos = readPos;
        // limit is one below readLimit, so on the fast path both pos and pos + 1 hold valid data.
        // The first byte's sign extension is dropped by the short cast: bytes FF FE give -2.
        int limit = readLimit - 1;
        for (int i = 0; i < n; i++) {
            if (pos < limit) {
                a[i] = (short) (readBuffer[pos++] << 8
                        | readBuffer[pos++] & 255);
            } else {
                // pos is published before readByte may refill, and both values are reloaded after
                // it, since a refill restarts the buffer at zero.
                readPos = pos;
                a[i] = (short) (readByte() << 8 | readByte());
                pos = readPos;
                limit = readLimit - 1;
            }
        }
        readPos = pos;
    }

    private static final String readString() throws IOException {
        int n = readU16();
        // Length zero marks the end and yields null; each byte becomes one char.
        if (n == 0) {
            return null;
        }
        sb.setLength(0);
        for (; n != 0; n--) {
            sb.append((char) readByte());
        }
        return sb.toString();
    }

    public final void scaleShade(int s) {
        // All four shade values go through the same FixedMath.fixedMultiply with s.
        shadeR = FixedMath.fixedMultiply(shadeR, s);
        shadeG = FixedMath.fixedMultiply(shadeG, s);
        shadeB = FixedMath.fixedMultiply(shadeB, s);
        shadeA = FixedMath.fixedMultiply(shadeA, s);
    }
}
