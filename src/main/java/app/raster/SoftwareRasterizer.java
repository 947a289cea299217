/*
 * Renders a tree of scene nodes in software into a pixel buffer and a depth buffer.
 * updateTransform builds the camera matrix, walks the children to compose their matrices and
 * screen bounds, and prepares the depth buffer inside dirty rectangles. paintSelf then sends one
 * node's model through transformVertices (view space, projection, per-vertex shading into shared
 * static arrays), drawTriangle (culling, near-limit handling by subdivision, choosing the top
 * corner) and rasterizeTriangle (scanline fill with a depth test). Screen positions are fixed
 * point with 32768 units per pixel, and the depth buffer holds interpolated inverse w, where
 * larger means nearer. A new size waits as pending until tick applies it, and tick also sets the
 * projection centre and focalScale that every projection step reads.
 */
package app.raster;

/**
 * Members such as width, height, pixelBuffer, dirtyRects, viewMatrix, posX and version are used on
 * this and on nodes alike, and come from the superclass chain.
 */
public class SoftwareRasterizer extends RenderBuffer {
    public static final boolean VERBOSE = false;

    static final int MAX_DEPTH_LEVEL = 11;

    static final boolean ENABLE_FOG = false;

    static final boolean ENABLE_SHADOWS = false;

    static final boolean ENABLE_TEXTURE_FILTER = false;

    /**
     * Equals the pixel width up to which textured triangles go straight to rasterizeTriangle
     * instead of being split.
     */
    static final int MAX_SMALL_POLY_SPAN = 64;

    static final boolean ENABLE_DEBUG_DRAW = false;

    static final int MIN_SPAN_PIXELS = 8;

    /**
     * Matches the shift in the colour formula: a shade of -(1 << 23) scales a channel to zero.
     */
    static final int SHADE_SHIFT = 23;

    static final int TEXCOORD_SHIFT = 9;

    static final int SMALL_SPAN_SHIFT = 6;

    static final int LIGHT_CHANGE_MASK = 511;

    /**
     * Same shift that separates whole pixels from the fraction in screen coordinates: 32768 units
     * are one pixel.
     */
    static final int FIXED_SHIFT = 15;

    /**
     * Equals the view-space z threshold written inline: points with smaller z are not projected.
     */
    static final int NEAR_Z = 262144;

    /**
     * Equals the inverse-w marker stored for vertices that were not projected, which drawTriangle
     * tests for.
     */
    static final int CLIPPED_W = 134217728;

    /**
     * Equals the inverse-w bound at which drawTriangle stops subdividing once all three corners
     * reach it.
     */
    static final int MAX_W = 107374182;

    /**
     * Equals the multiplier tick uses when deriving focalScale from the width.
     */
    static final int FOCAL_FACTOR = 131072;

    /**
     * Cleared at the start of updateTransform and set when any model node's matrix stamp differs
     * during the child walk.
     */
    public boolean sceneChanged;

    /**
     * Set by tick to (width >> 1) * 131072 >> 15, e.g. 1600 for width 800, and multiplied by
     * inverse w in each projection.
     */
    public int focalScale;

    public Vector3 scratchVector = new Vector3();

    public int cameraYaw;

    /**
     * Height fraction in units of 1/32768 where the vertical projection centre sits; the default
     * 16384 puts it at mid-height.
     */
    public int screenRatio = 16384;

    /**
     * Recomputed by updateTransform from (0, -32768, 0) through the camera matrix;
     * transformVertices hands it to transformPoint when lighting a model.
     */
    Vector3 viewLightDirection = new Vector3();

    /**
     * Set by paintSelf for each face before drawTriangle; rasterizeTriangle reads its texture or
     * flat colour from it.
     */
    Material material;

    /**
     * Another rasterizer that the child walk brings in line with copyStateTo and paints when it is
     * met as a model-less child; its depth buffer can seed this one.
     */
    public SoftwareRasterizer rootNode;

    public int cameraPitch;

    /**
     * Horizontal projection centre in the fixed-point screen form; tick sets it to width << 14,
     * which is half the width in pixels shifted by 15.
     */
    public int centerX;

    /**
     * Vertical projection centre, height * screenRatio, in the same fixed-point form.
     */
    public int centerY;

    /**
     * When true, updateTransform returns early if its matrix stamp equals the stored version.
     */
    public boolean hasCachedTransform;

    /**
     * Working vector for lighting: transformVertices passes it to transformPoint and, for specular
     * models, calls setComponents and normalize on it.
     */
    public Vector3 lightDirection;

    /**
     * Requested size; tick applies it whenever it differs from the current width and height.
     */
    int pendingWidth;

    int pendingHeight;

    /**
     * Clip rectangle in whole pixels set by paintSelf; min edges are inclusive and max edges
     * exclusive in the rasterizer.
     */
    int minX;

    int minY;

    int maxX;

    int maxY;

    /**
     * View-space x, y and z per vertex, written by transformVertices and shared by every instance.
     */
    static int[] tempX;

    static int[] tempY;

    static int[] tempZ;

    /**
     * Projected screen x and y in fixed point; only meaningful where verticesInvW is not the
     * clipped marker 134217728.
     */
    static int[] verticesX;

    static int[] verticesY;

    static int[] verticesInvW;

    /**
     * One entry per pixel holding interpolated inverse w; a pixel is written only when its new
     * value is greater, so larger means nearer.
     */
    public int[] depthBuffer;

    /**
     * Draws one node's model inside the given pixel clip rectangle. It projects the first
     * vertexBase vertices, then walks faces from last to first, resolving each corner to a
     * position vertex and passing view-space, screen and texture coordinates plus a per-corner
     * shade to drawTriangle.
     */
    final void paintSelf(SceneNode node, int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        Model model = node.model;
        // Indices below this are position vertices; larger face indices refer to extra shading
        // entries that boneIndex maps back to a position vertex.
        int vertexCount = model.vertexBase;
        transformVertices(model, node.viewMatrix, 0, vertexCount);
        Material[] materials = Model.entries;
        short[] faceA = model.faceA;
        short[] faceB = model.faceB;
        short[] faceC = model.faceC;
        byte[] faceMaterial = model.faceColors;
        short[] normalVertex = model.boneIndex;
        short[] vertexShade = model.vertexShade;
        short[] texU = model.texU;
        short[] texV = model.texV;
        int[] tempX = SoftwareRasterizer.tempX;
        int[] tempY = SoftwareRasterizer.tempY;
        int[] tempZ = SoftwareRasterizer.tempZ;
        int[] verticesX = SoftwareRasterizer.verticesX;
        int[] verticesY = SoftwareRasterizer.verticesY;
        int[] verticesInvW = SoftwareRasterizer.verticesInvW;
        for (int face = faceA.length - 1; face >= 0; face--) {
            short a = faceA[face];
            short b = faceB[face];
            short c = faceC[face];
            // 法线索引超出顶点数时映射回位置顶点
            int shadeA = vertexShade[a] << 8;
            if (a >= vertexCount) {
                a = normalVertex[a - vertexCount];
            }
            int shadeB = vertexShade[b] << 8;
            if (b >= vertexCount) {
                b = normalVertex[b - vertexCount];
            }
            int shadeC = vertexShade[c] << 8;
            if (c >= vertexCount) {
                c = normalVertex[c - vertexCount];
            }
            // A face material outside Model.entries throws here.
            material = materials[faceMaterial[face] & 255];
            // Texture coordinates are shifted up by 15 to the same fraction scale as view-space
            // values; drawTriangle later multiplies them by inverse w.
            drawTriangle(tempX[a], tempY[a], tempZ[a], texU[a] << 15, texV[a] << 15, verticesX[a], verticesY[a],
                    verticesInvW[a], shadeA, tempX[b], tempY[b], tempZ[b], texU[b] << 15, texV[b] << 15,
                    verticesX[b], verticesY[b], verticesInvW[b], shadeB, tempX[c], tempY[c], tempZ[c],
                    texU[c] << 15, texV[c] << 15, verticesX[c], verticesY[c], verticesInvW[c], shadeC);
        }
    }

    /**
     * Creates an empty node and attaches the model found by name through loadModelInto.
     */
    public final SceneNode loadModel(String name) {
        SceneNode node = new SceneNode();
        loadModelInto(name, node);
        return node;
    }

    public final void loadModelInto(String name, SceneNode node) {
        node.model = Model.findModel(name);
    }

    /**
     * Rebuilds the camera matrix from position, yaw and pitch, updates every child's matrix and
     * screen bounds, then prepares the depth buffer inside each dirty rectangle.
     */
    final void updateTransform(int x, int y, int z) {
        this.clipped = false;
        AffineMatrix matrix = this.viewMatrix;
        matrix.setIdentity();
        matrix.translate(-this.posX, -this.posY, -this.posZ);
        matrix.rotateY(this.cameraYaw);
        matrix.rotateX(this.cameraPitch);
        this.sceneChanged = false;

        // The stamp adds width, height and centerY to the sum of the matrix entries, so a resize
        // or a change of centre also forces a full update; only this sum is compared, not the
        // individual entries.
        if (this.hasCachedTransform) {
            int stamp = matrix.sumComponents() + this.width + this.height + this.centerY;
            if (stamp == this.version) {
                return;
            }

            this.version = stamp;
        }

        // 变换参考方向向量
        this.viewLightDirection.setComponents(0, -32768, 0);
        matrix.transform(this.viewLightDirection);

        // 递归渲染子节点
        this.updateChildTransforms(this.firstChild, matrix);

        // 处理脏矩形区域
        if (this.dirtyCount != 0) {
            // 确保深度缓冲区大小正确
            int[] depthBuffer = this.depthBuffer;
            // Grown, never shrunk, to at least one entry per pixel so that dirty rectangles can
            // index it with the same row-major offsets as pixelBuffer.
            if (depthBuffer == null || depthBuffer.length < this.pixelBuffer.length) {
                depthBuffer = new int[this.pixelBuffer.length];
                this.depthBuffer = depthBuffer;
            }

            int count = this.dirtyCount;
            int index = 0;
            // dirtyRects holds dirtyCount ints in groups of four, read as left, top, right and
            // bottom in pixels.
            int[] rects = this.dirtyRects;
            int[] source = null;

            // 根节点是第一个子节点时直接复制其深度缓冲区
            if (this.firstChild == this.rootNode && this.firstChild != null) {
                // The copy uses the same offset for source and destination, so the root's depth
                // buffer must share this width as its row stride.
                source = this.rootNode.depthBuffer;
            }

            int width = this.width;
            while (index < count) {
                // 提取脏矩形的边界坐标
                int left = rects[index++];
                int top = rects[index++];
                int right = rects[index++];
                int bottom = rects[index++];

                if (source != null) {
                    int span = right - left;
                    // Row-major start of the rectangle, e.g. width 640 with top 10 and left 20
                    // gives 6420, and each row then advances by 640.
                    int offset = top * width + left;
                    for (int row = top; row < bottom; row++) {
                        System.arraycopy(source, offset, depthBuffer, offset, span);
                        offset += width;
                    }
                    continue;
                }
                blendPixels(depthBuffer, width, this.height, left, top, right, bottom, 0, 255);
            }
        }
    }

    /**
     * Walks a sibling chain depth first, giving each node a matrix composed with its parent's and,
     * for nodes with a model, screen bounds from either a projected radius or the last eight
     * projected vertices. It sets sceneChanged when a stamp differs, and marks a node dirty when
     * setBounds returns false.
     */
    private final void updateChildTransforms(SceneNode node, AffineMatrix parentMatrix) {
        for (; node != null; node = node.nextSibling) {
            Model model = node.model;
            // A node without a model whose first child also has none, other than rootNode, takes
            // the separate SceneNode updateTransform path and gets no matrix here.
            if (model == null && (node.firstChild == null || node.firstChild.model == null) && node != this.rootNode) {
                node.updateTransform(0, 0, 32768);
            } else {
                AffineMatrix matrix = node.viewMatrix;
                if (matrix == null) {
                    matrix = new AffineMatrix();
                    node.viewMatrix = matrix;
                }
                // Billboard models use only the summed parent and node positions followed by the
                // camera matrix, so neither parent nor node orientation applies to them.
                if (model != null && model.billboard) {
                    matrix.setIdentity();
                    SceneNode parent = node.parent;
                    matrix.translate(parent.posX + node.posX, parent.posY + node.posY, parent.posZ + node.posZ);
                    matrix.multiplyBy(this.viewMatrix);
                } else {
                    // Otherwise the node's own orientation and position come first, then
                    // parentMatrix, so transforms nest down the tree.
                    matrix.assign(node);
                    matrix.translate(node.posX, node.posY, node.posZ);
                    matrix.multiplyBy(parentMatrix);
                }
                if (model != null) {
                    // Same stamp rule as updateTransform; bounds are recomputed only when it
                    // changes.
                    int stamp = matrix.sumComponents() + this.width + this.height + this.centerY;
                    if (stamp != node.version) {
                        this.sceneChanged = true;
                        node.version = stamp;
                        int spriteSize = model.radius;
                        // A nonzero radius gives square bounds around the projected centre instead
                        // of using the bounding vertices.
                        if (spriteSize != 0) {
                            int depth = matrix.m32;
                            // A centre with z below 262144 is not projected, and the node gets
                            // empty bounds.
                            if (depth >= 262144) {
                                long scale = (long) this.focalScale * FixedMath.reciprocalLong(depth);
                                int posX = matrix.m30;
                                int posY = matrix.m31;
                                int screenX = this.centerX + FixedMath.toInt(scale * posX >> 30);
                                int screenY = this.centerY - FixedMath.toInt(scale * posY >> 30);
                                // Projected size of the radius: the screen-y distance between the
                                // centre and a point radius units higher. If the centre lands at
                                // 100 px and the raised point at 80 px, radius is 20 px and the
                                // bounds run from 80 to 120.
                                int radius = screenY - (this.centerY - FixedMath.toInt(scale * (posY + spriteSize) >> 30));
                                // Left and top round down and right and bottom round up to whole
                                // pixels: >> 15 floors, and adding 32767 first turns it into a
                                // ceiling.
                                if (!node.setBounds(screenX - radius >> 15, screenY - radius >> 15,
                                        screenX + radius + 32767 >> 15, screenY + radius + 32767 >> 15)) {
                                    node.markDirty();
                                }
                            } else {
                                node.setBounds(0, 0, 0, 0);
                            }
                        } else {
                            // 最后八个顶点为包围盒
                            int end = model.vertexX.length;
                            int start = end - 8;
                            transformVertices(model, matrix, start, end);
                            int left = Integer.MAX_VALUE;
                            int right = Integer.MIN_VALUE;
                            int top = Integer.MAX_VALUE;
                            int bottom = Integer.MIN_VALUE;
                            int[] verticesX = SoftwareRasterizer.verticesX;
                            int[] verticesY = SoftwareRasterizer.verticesY;
                            int behindCount = 0;
                            // Only corners with z of at least 262144 have screen positions; their
                            // projections are folded into a min/max box.
                            for (int vertex = start; vertex < end; vertex++) {
                                if (tempZ[vertex] >= 262144) {
                                    int screenX = verticesX[vertex];
                                    if (screenX < left) {
                                        left = screenX;
                                    }
                                    if (screenX > right) {
                                        right = screenX;
                                    }
                                    int screenY = verticesY[vertex];
                                    if (screenY < top) {
                                        top = screenY;
                                    }
                                    if (screenY > bottom) {
                                        bottom = screenY;
                                    }
                                } else {
                                    // A corner behind the near limit has no usable projection, so
                                    // the box is widened to the full width and down to the screen
                                    // bottom.
                                    behindCount++;
                                    int screenBottom = this.height << 15;
                                    if (bottom < screenBottom) {
                                        bottom = screenBottom;
                                    }
                                    left = 0;
                                    right = this.width << 15;
                                }
                            }
                            // An empty box, or all eight corners behind the near limit, gives
                            // empty bounds.
                            if (left < right && top < bottom && behindCount < 8) {
                                if (!node.setBounds(left >> 15, top >> 15, right + 32767 >> 15, bottom + 32767 >> 15)) {
                                    node.markDirty();
                                }
                            } else {
                                node.setBounds(0, 0, 0, 0);
                            }
                        }
                    }
                } else if (node == this.rootNode) {
                    // A model-less rootNode takes this camera and size first, so it paints with
                    // the same view during this walk.
                    this.copyStateTo(this.rootNode);
                    node.paint();
                }
                // Children are visited under nodes with a model, or under model-less nodes whose
                // width is 0, and they inherit this node's matrix.
                if (node.firstChild != null && (model != null || node.width == 0)) {
                    this.updateChildTransforms(node.firstChild, matrix);
                }
            }
        }
    }

    /**
     * Applies any pending size, then calls nextFrame while the buffer is dirty and running. The
     * size is checked again before each frame, so a resize requested during a frame is picked up.
     * Returns whether any resize happened.
     */
    public boolean tick() {
        boolean resized = false;

        while (true) {
            if (this.pendingWidth != this.width || this.pendingHeight != this.height) {
                super.setSize(this.pendingWidth, this.pendingHeight);
                resized = true;
                // Example: width 800 gives focalScale (400 * 131072) >> 15 = 1600 and centerX 800
                // << 14, which is 400 pixels in fixed point.
                this.focalScale = (this.width >> 1) * 131072 >> 15;
                this.centerX = this.width << 14;
                // centerY depends on screenRatio, so setFieldOfView has to recompute it as well.
                this.centerY = this.height * this.screenRatio;
            }

            if (!this.dirty || !this.isRunning()) {
                return resized;
            }

            this.nextFrame();
        }
    }

    /**
     * Stores the ratio and moves the vertical projection centre: height 480 with 16384 gives 480 *
     * 16384, which is 240 pixels in fixed point. focalScale stays as it is.
     */
    public final void setFieldOfView(int screenRatio) {
        this.screenRatio = screenRatio;
        this.centerY = this.height * this.screenRatio;
    }

    /**
     * A new size is only stored as pending. It takes effect at once only while the width is still
     * 0. Otherwise the next tick picks it up.
     */
    public final void setSize(int width, int height) {
        // Compared against the applied size, not against a size that is still pending.
        if (width == this.width && height == this.height) {
            return;
        }
        this.pendingWidth = width;
        this.pendingHeight = height;
        // Width 0 means no size has been applied yet, so tick runs at once to allocate the buffer
        // and set the projection values.
        if (this.width == 0) {
            this.tick();
        }
    }

    // 顶点已按屏幕 y 排序，逐行扫描并进行深度测试
    private final void rasterizeTriangle(int x0, int y0, int w0, int u0, int v0, int shade0, int x1, int y1, int w1,
            int u1, int v1, int shade1, int x2, int y2, int w2, int u2, int v2, int shade2) {
        // Vertex 0 is the topmost corner. Edge 0-1 is the left side and edge 0-2 the right until
        // the rows pass vertex 1 or vertex 2, when that side switches to the edge between them, so
        // either of the two may be lower. Coordinates are fixed point, and u and v arrive already
        // multiplied by inverse w. Rows start at the first whole pixel at or below y0: y0 = 10.25
        // px (335872) gives y = 11 and yFrac = 24576, which is 0.75 px.
        int y = y0 >> 15;
        int yFrac = y0 & 0x7fff;
        if (yFrac != 0) {
            yFrac = 32768 - yFrac;
            y++;
        }
        // Clipping at the top moves the first row down and adds the skipped rows to yFrac, so the
        // edges still start in the right place.
        int clipTop = this.minY;
        if (y < clipTop) {
            yFrac += clipTop - y << 15;
            y = clipTop;
        }
        // Rows run up to, but not including, ceil(y1) and ceil(y2), both clamped to maxY.
        int midY = y1 + 32768 - 1 >> 15;
        int clipBottom = this.maxY;
        if (midY > clipBottom) {
            midY = clipBottom;
        }
        int endY = y2 + 32768 - 1 >> 15;
        if (endY > clipBottom) {
            endY = clipBottom;
        }
        int leftX = x0;
        int leftW = w0;
        int leftU = u0;
        int leftV = v0;
        int leftShade = shade0;
        int leftDshade;
        int leftDu;
        int leftDv;
        int leftDw;
        int leftDx;
        // If the first left edge has no rows in range, its deltas stay 0 and the main loop
        // switches to edge 1-2 on its first pass; if no rows remain at all, nothing is drawn.
        if (y >= midY) {
            if (y >= endY) {
                return;
            }
            leftDshade = 0;
            leftDu = 0;
            leftDv = 0;
            leftDw = 0;
            leftDx = 0;
        } else {
            int edgeHeight = y1 - y0;
            // Edges shorter than one pixel use the int reciprocal with fixedMultiply, and longer
            // ones use reciprocalLong with a 64-bit product shifted by 30; each delta is the
            // change per whole row.
            if (edgeHeight < 32768) {
                int inverse = FixedMath.reciprocal(edgeHeight);
                leftDx = FixedMath.fixedMultiply(x1 - x0, inverse);
                leftDu = FixedMath.fixedMultiply(u1 - u0, inverse);
                leftDv = FixedMath.fixedMultiply(v1 - v0, inverse);
                leftDw = FixedMath.fixedMultiply(w1 - w0, inverse);
                leftDshade = FixedMath.fixedMultiply(shade1 - shade0, inverse);
            } else {
                long inverse = FixedMath.reciprocalLong(edgeHeight);
                leftDx = (int) ((x1 - x0) * inverse >> 30);
                leftDu = (int) ((u1 - u0) * inverse >> 30);
                leftDv = (int) ((v1 - v0) * inverse >> 30);
                leftDw = (int) ((w1 - w0) * inverse >> 30);
                leftDshade = (int) ((shade1 - shade0) * inverse >> 30);
            }
            // Moves the edge start from y0 down to the first row by yFrac times the per-row delta.
            leftX += (int) ((long) yFrac * leftDx >> 15);
            leftU += (int) ((long) yFrac * leftDu >> 15);
            leftV += (int) ((long) yFrac * leftDv >> 15);
            leftW += (int) ((long) yFrac * leftDw >> 15);
            leftShade += (int) ((long) yFrac * leftDshade >> 15);
        }
        int rightX = x0;
        int rightW = w0;
        int rightU = u0;
        int rightV = v0;
        int rightShade = shade0;
        int rightDshade;
        int rightDu;
        int rightDv;
        int rightDw;
        int rightDx;
        if (y >= endY) {
            rightDshade = 0;
            rightDu = 0;
            rightDv = 0;
            rightDw = 0;
            rightDx = 0;
        } else {
            int edgeHeight = y2 - y0;
            if (edgeHeight < 32768) {
                int inverse = FixedMath.reciprocal(edgeHeight);
                rightDx = FixedMath.fixedMultiply(x2 - x0, inverse);
                rightDu = FixedMath.fixedMultiply(u2 - u0, inverse);
                rightDv = FixedMath.fixedMultiply(v2 - v0, inverse);
                rightDw = FixedMath.fixedMultiply(w2 - w0, inverse);
                rightDshade = FixedMath.fixedMultiply(shade2 - shade0, inverse);
            } else {
                long inverse = FixedMath.reciprocalLong(edgeHeight);
                rightDx = (int) ((x2 - x0) * inverse >> 30);
                rightDu = (int) ((u2 - u0) * inverse >> 30);
                rightDv = (int) ((v2 - v0) * inverse >> 30);
                rightDw = (int) ((w2 - w0) * inverse >> 30);
                rightDshade = (int) ((shade2 - shade0) * inverse >> 30);
            }
            rightX += (int) ((long) yFrac * rightDx >> 15);
            rightU += (int) ((long) yFrac * rightDu >> 15);
            rightV += (int) ((long) yFrac * rightDv >> 15);
            rightW += (int) ((long) yFrac * rightDw >> 15);
            rightShade += (int) ((long) yFrac * rightDshade >> 15);
        }
        // Untextured faces use the material's RGB as their base colour, and textured faces take
        // their colour from texels. The texture is square with side 1 << sizeShift, and one full
        // repeat of u or v spans 1 << 24 units divided by 1 << scaleShift.
        Material material = this.material;
        Texture texture = material.texture;
        int[] texels;
        int sizeShift;
        int texWidth;
        int texHeight;
        int red;
        int green;
        int blue;
        boolean translucent;
        int coordShift;
        int sizeMask;
        if (texture == null) {
            texels = null;
            sizeShift = 0;
            texWidth = 0;
            texHeight = 0;
            int color = material.color;
            red = color >> 16 & 0xff;
            green = color >> 8 & 0xff;
            blue = color & 0xff;
            translucent = false;
            coordShift = 0;
            sizeMask = 0;
        } else {
            texels = texture.texels;
            sizeShift = texture.sizeShift;
            sizeMask = (1 << sizeShift) - 1;
            // E.g. sizeShift 6 and scaleShift 0 give coordShift 18, and u = 3 << 22 then selects
            // column 48 of 64.
            coordShift = 24 - sizeShift - texture.scaleShift;
            texWidth = texture.width;
            texHeight = texture.height;
            red = 255;
            green = 255;
            blue = 255;
            translucent = texture.translucent;
        }
        int width = this.width;
        int rowOffset = y * width;
        int clipLeft = this.minX;
        int clipRight = this.maxX;
        int[] colors = this.pixelBuffer;
        int[] depths = this.depthBuffer;
        while (true) {
            // When the rows reach vertex 1 the left side moves to edge 1-2, and when they reach
            // vertex 2 the right side moves to edge 2-1. Each new edge is evaluated from its own
            // start vertex at the exact row rather than from accumulated values.
            if (y >= midY) {
                if (y >= endY) {
                    return;
                }
                midY = endY;
                int edgeHeight = y2 - y1;
                if (edgeHeight < 32768) {
                    if (edgeHeight == 0) {
                        return;
                    }
                    int inverse = FixedMath.reciprocal(edgeHeight);
                    leftDx = FixedMath.fixedMultiply(x2 - x1, inverse);
                    leftDu = FixedMath.fixedMultiply(u2 - u1, inverse);
                    leftDv = FixedMath.fixedMultiply(v2 - v1, inverse);
                    leftDw = FixedMath.fixedMultiply(w2 - w1, inverse);
                    leftDshade = FixedMath.fixedMultiply(shade2 - shade1, inverse);
                } else {
                    long inverse = FixedMath.reciprocalLong(edgeHeight);
                    leftDx = (int) ((x2 - x1) * inverse >> 30);
                    leftDu = (int) ((u2 - u1) * inverse >> 30);
                    leftDv = (int) ((v2 - v1) * inverse >> 30);
                    leftDw = (int) ((w2 - w1) * inverse >> 30);
                    leftDshade = (int) ((shade2 - shade1) * inverse >> 30);
                }
                // Fixed-point distance from vertex 1 down to the current row; y1 = 20.5 px with
                // row 21 gives 16384.
                int offset = (y << 15) - y1;
                leftX = x1 + (int) ((long) offset * leftDx >> 15);
                leftU = u1 + (int) ((long) offset * leftDu >> 15);
                leftV = v1 + (int) ((long) offset * leftDv >> 15);
                leftW = w1 + (int) ((long) offset * leftDw >> 15);
                leftShade = shade1 + (int) ((long) offset * leftDshade >> 15);
            } else if (y >= endY) {
                endY = midY;
                int edgeHeight = y1 - y2;
                if (edgeHeight < 32768) {
                    if (edgeHeight == 0) {
                        return;
                    }
                    int inverse = FixedMath.reciprocal(edgeHeight);
                    rightDx = FixedMath.fixedMultiply(x1 - x2, inverse);
                    rightDu = FixedMath.fixedMultiply(u1 - u2, inverse);
                    rightDv = FixedMath.fixedMultiply(v1 - v2, inverse);
                    rightDw = FixedMath.fixedMultiply(w1 - w2, inverse);
                    rightDshade = FixedMath.fixedMultiply(shade1 - shade2, inverse);
                } else {
                    long inverse = FixedMath.reciprocalLong(edgeHeight);
                    rightDx = (int) ((x1 - x2) * inverse >> 30);
                    rightDu = (int) ((u1 - u2) * inverse >> 30);
                    rightDv = (int) ((v1 - v2) * inverse >> 30);
                    rightDw = (int) ((w1 - w2) * inverse >> 30);
                    rightDshade = (int) ((shade1 - shade2) * inverse >> 30);
                }
                int offset = (y << 15) - y2;
                rightX = x2 + (int) ((long) offset * rightDx >> 15);
                rightU = u2 + (int) ((long) offset * rightDu >> 15);
                rightV = v2 + (int) ((long) offset * rightDv >> 15);
                rightW = w2 + (int) ((long) offset * rightDw >> 15);
                rightShade = shade2 + (int) ((long) offset * rightDshade >> 15);
            }
            // Columns follow the same rule as rows: from ceil(leftX) up to, but not including,
            // ceil(rightX), clipped to minX and maxX, with xFrac as the distance to the first
            // drawn column.
            int startX = leftX >> 15;
            int xFrac = leftX & 0x7fff;
            if (xFrac != 0) {
                xFrac = 32768 - xFrac;
                startX++;
            }
            if (startX < clipLeft) {
                xFrac += clipLeft - startX << 15;
                startX = clipLeft;
            }
            int endX = rightX + 32768 - 1 >> 15;
            if (endX > clipRight) {
                endX = clipRight;
            }
            if (startX < endX) {
                int pos = rowOffset + startX;
                int end = rowOffset + endX;
                // 抽样检查该行是否可能通过深度测试
                if (leftW > depths[pos] || rightW > depths[end - 1] || leftW + rightW >> 1 > depths[pos + end >> 1]) {
                    // Only the first, last and middle pixels were compared; per-pixel depth and
                    // shade steps come from the fractional span width and start xFrac into the
                    // span.
                    int invSpan = FixedMath.reciprocal(rightX - leftX);
                    int depthStep = FixedMath.fixedMultiply(rightW - leftW, invSpan);
                    int depth = leftW + FixedMath.fixedMultiply(xFrac, depthStep);
                    int shadeStep = FixedMath.fixedMultiply(rightShade - leftShade, invSpan);
                    int shade = leftShade + FixedMath.fixedMultiply(xFrac, shadeStep);
                    if (texels == null) {
                        // A constant shade lets one colour serve the whole span. Each channel
                        // becomes channel + (channel * shade >> 23): red 200 with shade -4194304
                        // gives 100, and shade 0 keeps 200. 255 * (1 << 23) still fits in an int.
                        if (shadeStep == 0) {
                            int color = (red + (red * shade >> 23) << 16) + (green + (green * shade >> 23) << 8)
                                    + (blue + (blue * shade >> 23));
                            while (pos < end) {
                                if (depth > depths[pos]) {
                                    depths[pos] = depth;
                                    colors[pos] = color;
                                }
                                pos++;
                                depth += depthStep;
                            }
                        } else {
                            while (pos < end) {
                                if (depth > depths[pos]) {
                                    depths[pos] = depth;
                                    colors[pos] = (red + (red * shade >> 23) << 16) + (green + (green * shade >> 23) << 8)
                                            + (blue + (blue * shade >> 23));
                                }
                                pos++;
                                shade += shadeStep;
                                depth += depthStep;
                            }
                        }
                    } else {
                        // Perspective is corrected only at the two span ends, where u and v are
                        // divided by w; between them they step linearly. drawTriangle splits
                        // textured triangles wider than 64 pixels, which keeps these spans short.
                        int invLeftW = FixedMath.reciprocalLong(leftW);
                        int uLeft = FixedMath.fixedMultiply(leftU, invLeftW);
                        int vLeft = FixedMath.fixedMultiply(leftV, invLeftW);
                        int invRightW = FixedMath.reciprocalLong(rightW);
                        int uRight = FixedMath.fixedMultiply(rightU, invRightW);
                        int vRight = FixedMath.fixedMultiply(rightV, invRightW);
                        int uStep = FixedMath.fixedMultiply(uRight - uLeft, invSpan);
                        int vStep = FixedMath.fixedMultiply(vRight - vLeft, invSpan);
                        int u = uLeft + FixedMath.fixedMultiply(xFrac, uStep);
                        int v = vLeft + FixedMath.fixedMultiply(xFrac, vStep);
                        // A constant shade of at least -512 is treated as full brightness: between
                        // -512 and 0 the skipped scaling would lower a channel by at most 1, since
                        // 255 * -512 >> 23 is -1.
                        if (shade >= -512 && shadeStep == 0) {
                            if (translucent) {
                                for (; pos < end; pos++) {
                                    if (depth > depths[pos]) {
                                        // ~v flips the vertical axis; the row index is shifted up
                                        // by sizeShift and the column is added.
                                        int texel = texels[((~v >> coordShift & sizeMask) << sizeShift)
                                                + (u >> coordShift & sizeMask)];
                                        int alpha = texel >> 24 & 0xff;
                                        // Fully transparent texels leave both colour and depth
                                        // untouched, so whatever is drawn behind later can still
                                        // show through.
                                        if (alpha != 0) {
                                            depths[pos] = depth;
                                            int dest = colors[pos];
                                            red = dest >> 16 & 0xff;
                                            green = dest >> 8 & 0xff;
                                            blue = dest & 0xff;
                                            // Green is masked instead of shifted: 200 * 191 =
                                            // 38200, and & 0xff00 keeps 149 << 8, the same as
                                            // shifting down and back up. The texel colour is added
                                            // without scaling, so channels stay separate only when
                                            // the texel RGB is already weighted by its alpha.
                                            int inverseAlpha = 255 - alpha;
                                            // The darkened background takes the texel's colour on top.
                                            colors[pos] = (red * inverseAlpha >> 8 << 16) + (green * inverseAlpha & 0xff00)
                                                    + (blue * inverseAlpha >> 8) + (texel & 0xffffff);
                                        }
                                    }
                                    u += uStep;
                                    v += vStep;
                                    depth += depthStep;
                                }
                            } else {
                                for (; pos < end; pos++) {
                                    if (depth > depths[pos]) {
                                        depths[pos] = depth;
                                        // sizeShift 0 selects addressing by width and height: 15
                                        // bits of u or v above bit 9 form a fraction of one repeat
                                        // scaled to the size, e.g. u = 1 << 23 with texWidth 100
                                        // picks column 50.
                                        if (sizeShift != 0) {
                                            colors[pos] = texels[((~v >> coordShift & sizeMask) << sizeShift)
                                                    + (u >> coordShift & sizeMask)];
                                        } else {
                                            colors[pos] = texels[((~v >> 9 & 0x7fff) * texHeight >> 15) * texWidth
                                                    + ((u >> 9 & 0x7fff) * texWidth >> 15)];
                                        }
                                    }
                                    u += uStep;
                                    v += vStep;
                                    depth += depthStep;
                                }
                            }
                        } else {
                            for (; pos < end; pos++) {
                                if (depth > depths[pos]) {
                                    depths[pos] = depth;
                                    int texel = texels[((~v >> coordShift & sizeMask) << sizeShift)
                                            + (u >> coordShift & sizeMask)];
                                    red = texel >> 16 & 0xff;
                                    green = texel >> 8 & 0xff;
                                    blue = texel & 0xff;
                                    colors[pos] = (red + (red * shade >> 23) << 16) + (green + (green * shade >> 23) << 8)
                                            + (blue + (blue * shade >> 23));
                                }
                                u += uStep;
                                v += vStep;
                                depth += depthStep;
                                shade += shadeStep;
                            }
                        }
                    }
                }
            }
            // Advances every edge value by one row's delta.
            y++;
            rowOffset += width;
            leftX += leftDx;
            leftU += leftDu;
            leftV += leftDv;
            leftW += leftDw;
            leftShade += leftDshade;
            rightX += rightDx;
            rightU += rightDu;
            rightV += rightDv;
            rightW += rightDw;
            rightShade += rightDshade;
        }
    }

    private final void drawTriangle(int x0, int y0, int z0, int u0, int v0, int sx0, int sy0, int invW0, int shade0,
            int x1, int y1, int z1, int u1, int v1, int sx1, int sy1, int invW1, int shade1, int x2, int y2, int z2,
            int u2, int v2, int sx2, int sy2, int invW2, int shade2) {
        // Corners carry view-space x, y and z, u and v scaled by 1 << 15, screen x and y in fixed
        // point, inverse w and shade. Triangles with all corners projected are culled and bounded,
        // and small ones go straight to rasterizeTriangle. Large ones, and any with a corner
        // marked 134217728, are split into four at view-space edge midpoints and drawn
        // recursively.
        if (invW0 != 134217728 && invW1 != 134217728 && invW2 != 134217728) {
            // 背面剔除
            if ((long) (sx0 - sx1) * (sy2 - sy1) - (long) (sy0 - sy1) * (sx2 - sx1) <= 0) {
                return;
            }
            int minSx = sx0;
            int maxSx = sx0;
            if (sx1 < minSx) {
                minSx = sx1;
            }
            if (sx1 > maxSx) {
                maxSx = sx1;
            }
            if (sx2 < minSx) {
                minSx = sx2;
            }
            if (sx2 > maxSx) {
                maxSx = sx2;
            }
            // Pixel extent uses the same ceiling rule as the rasterizer, so a triangle from 10.2
            // to 10.9 px has width 0 and covers no column.
            int left = minSx + 32768 - 1 >> 15;
            int right = maxSx + 32768 - 1 >> 15;
            int spanWidth = right - left;
            if (spanWidth == 0 || right < minX || left >= maxX) {
                return;
            }
            // Textured triangles up to 64 pixels wide, and untextured ones up to 2048, are
            // rasterized directly; only texture coordinates depend on per-span perspective
            // division.
            if (spanWidth <= 64 || material.texture == null && spanWidth <= 2048) {
                // Multiplying u and v by inverse w lets them interpolate linearly on screen;
                // rasterizeTriangle divides by the interpolated w again.
                int su0 = (int) ((long) invW0 * u0 >> 30);
                int sv0 = (int) ((long) invW0 * v0 >> 30);
                int su1 = (int) ((long) invW1 * u1 >> 30);
                int sv1 = (int) ((long) invW1 * v1 >> 30);
                int su2 = (int) ((long) invW2 * u2 >> 30);
                int sv2 = (int) ((long) invW2 * v2 >> 30);
                // 以最上方的顶点为起点
                if (sy0 >= sy1 && (sy0 != sy1 || sx0 >= sx1) || sy0 >= sy2 && (sy0 != sy2 || sx0 >= sx2)) {
                    if (sy2 >= sy1 && (sy2 != sy1 || sx2 >= sx1) || sy2 >= sy0 && (sy2 != sy0 || sx2 >= sx0)) {
                        rasterizeTriangle(sx1, sy1, invW1, su1, sv1, shade1, sx2, sy2, invW2, su2, sv2, shade2, sx0,
                                sy0, invW0, su0, sv0, shade0);
                    } else {
                        rasterizeTriangle(sx2, sy2, invW2, su2, sv2, shade2, sx0, sy0, invW0, su0, sv0, shade0, sx1,
                                sy1, invW1, su1, sv1, shade1);
                    }
                } else {
                    rasterizeTriangle(sx0, sy0, invW0, su0, sv0, shade0, sx1, sy1, invW1, su1, sv1, shade1, sx2, sy2,
                            invW2, su2, sv2, shade2);
                }
                return;
            }
            int minSy = sy0;
            int maxSy = sy0;
            if (sy1 < minSy) {
                minSy = sy1;
            }
            if (sy1 > maxSy) {
                maxSy = sy1;
            }
            if (sy2 < minSy) {
                minSy = sy2;
            }
            if (sy2 > maxSy) {
                maxSy = sy2;
            }
            // The vertical reject applies only to large triangles; small ones are clipped row by
            // row in rasterizeTriangle.
            if (maxSy + 32768 - 1 >> 15 < minY || minSy + 32768 - 1 >> 15 >= maxY) {
                return;
            }
        }
        // Subdivision stops once all three corners have inverse w of at least 107374182; the
        // clipped marker is above that bound, so a triangle wholly behind the near limit ends
        // here.
        if (invW0 >= 107374182 && invW1 >= 107374182 && invW2 >= 107374182) {
            return;
        }
        // 细分为四个子三角形
        int x01 = x0 + x1 >> 1;
        int y01 = y0 + y1 >> 1;
        int z01 = z0 + z1 >> 1;
        int u01 = u0 + u1 >> 1;
        int v01 = v0 + v1 >> 1;
        int shade01 = shade0 + shade1 >> 1;
        int x02 = x0 + x2 >> 1;
        int y02 = y0 + y2 >> 1;
        int z02 = z0 + z2 >> 1;
        int u02 = u0 + u2 >> 1;
        int v02 = v0 + v2 >> 1;
        int shade02 = shade0 + shade2 >> 1;
        int x12 = x1 + x2 >> 1;
        int y12 = y1 + y2 >> 1;
        int z12 = z1 + z2 >> 1;
        int u12 = u1 + u2 >> 1;
        int v12 = v1 + v2 >> 1;
        int shade12 = shade1 + shade2 >> 1;
        int focalScale = this.focalScale;
        int centerX = this.centerX;
        int centerY = this.centerY;
        int invW01;
        int sx01;
        int sy01;
        // A midpoint in front is projected as in transformVertices; otherwise it gets the clipped
        // marker, and its screen coordinates are not used.
        if (z01 >= 262144) {
            invW01 = FixedMath.reciprocalLong(z01);
            long scale = (long) focalScale * invW01;
            sx01 = centerX + FixedMath.toInt(scale * x01 >> 30);
            sy01 = centerY - FixedMath.toInt(scale * y01 >> 30);
        } else {
            sx01 = 0;
            sy01 = 0;
            invW01 = 134217728;
        }
        int invW02;
        int sx02;
        int sy02;
        if (z02 >= 262144) {
            invW02 = FixedMath.reciprocalLong(z02);
            long scale = (long) focalScale * invW02;
            sx02 = centerX + FixedMath.toInt(scale * x02 >> 30);
            sy02 = centerY - FixedMath.toInt(scale * y02 >> 30);
        } else {
            sx02 = 0;
            sy02 = 0;
            invW02 = 134217728;
        }
        int invW12;
        int sx12;
        int sy12;
        if (z12 >= 262144) {
            invW12 = FixedMath.reciprocalLong(z12);
            long scale = (long) focalScale * invW12;
            sx12 = centerX + FixedMath.toInt(scale * x12 >> 30);
            sy12 = centerY - FixedMath.toInt(scale * y12 >> 30);
        } else {
            sx12 = 0;
            sy12 = 0;
            invW12 = 134217728;
        }
        // Each corner triangle keeps one original vertex with its two adjacent midpoints, in the
        // original order.
        drawTriangle(x0, y0, z0, u0, v0, sx0, sy0, invW0, shade0, x01, y01, z01, u01, v01, sx01, sy01, invW01, shade01,
                x02, y02, z02, u02, v02, sx02, sy02, invW02, shade02);
        drawTriangle(x01, y01, z01, u01, v01, sx01, sy01, invW01, shade01, x1, y1, z1, u1, v1, sx1, sy1, invW1, shade1,
                x12, y12, z12, u12, v12, sx12, sy12, invW12, shade12);
        drawTriangle(x02, y02, z02, u02, v02, sx02, sy02, invW02, shade02, x12, y12, z12, u12, v12, sx12, sy12, invW12,
                shade12, x2, y2, z2, u2, v2, sx2, sy2, invW2, shade2);
        // The centre triangle lists its corners so it keeps the parent's winding and passes
        // back-face culling in the same way.
        drawTriangle(x12, y12, z12, u12, v12, sx12, sy12, invW12, shade12, x02, y02, z02, u02, v02, sx02, sy02, invW02,
                shade02, x01, y01, z01, u01, v01, sx01, sy01, invW01, shade01);
    }

    /**
     * This fills the shared static buffers for vertices start to end-1. The buffers only grow, and
     * paintSelf and updateChildTransforms read the same arrays, so a later call overwrites earlier
     * results.
     */
    private final void transformVertices(Model model, AffineMatrix matrix, int start, int end) {
        int focalScale = this.focalScale;
        int centerX = this.centerX;
        int centerY = this.centerY;
        int m00 = matrix.m00;
        int m10 = matrix.m10;
        int m20 = matrix.m20;
        int m30 = matrix.m30;
        int m01 = matrix.m01;
        int m11 = matrix.m11;
        int m21 = matrix.m21;
        int m31 = matrix.m31;
        int m02 = matrix.m02;
        int m12 = matrix.m12;
        int m22 = matrix.m22;
        int m32 = matrix.m32;
        short[] xs = model.vertexX;
        short[] ys = model.vertexY;
        short[] zs = model.vertexZ;
        int[] tempX = SoftwareRasterizer.tempX;
        // All six arrays are replaced together when too short, so they always have the same
        // length.
        if (tempX == null || tempX.length < end) {
            tempX = new int[end];
            SoftwareRasterizer.tempX = tempX;
            SoftwareRasterizer.tempY = new int[end];
            SoftwareRasterizer.tempZ = new int[end];
            SoftwareRasterizer.verticesX = new int[end];
            SoftwareRasterizer.verticesY = new int[end];
            SoftwareRasterizer.verticesInvW = new int[end];
        }
        int[] tempY = SoftwareRasterizer.tempY;
        int[] tempZ = SoftwareRasterizer.tempZ;
        int[] verticesX = SoftwareRasterizer.verticesX;
        int[] verticesY = SoftwareRasterizer.verticesY;
        int[] verticesInvW = SoftwareRasterizer.verticesInvW;
        // model.shadeR multiplies the rotated coordinates before the shift by 30; the translation
        // m30 to m32 is added afterwards, unscaled.
        long scale = model.shadeR;
        for (int vertex = start; vertex < end; vertex++) {
            short px = xs[vertex];
            short py = ys[vertex];
            short pz = zs[vertex];
            int x = (int) ((m00 * px + m10 * py + m20 * pz) * scale >> 30) + m30;
            int y = (int) ((m01 * px + m11 * py + m21 * pz) * scale >> 30) + m31;
            int z = (int) ((m02 * px + m12 * py + m22 * pz) * scale >> 30) + m32;
            tempX[vertex] = x;
            tempY[vertex] = y;
            tempZ[vertex] = z;
            // Only points with z of at least 262144 are projected; other points keep stale screen
            // positions, and the clipped inverse-w marker tells readers to skip them. Screen y is
            // subtracted from centerY because buffer rows grow downward.
            if (z >= 262144) {
                int invW = FixedMath.reciprocalLong(z);
                verticesInvW[vertex] = invW;
                long projection = (long) focalScale * invW;
                verticesX[vertex] = centerX + (int) (projection * x >> 30);
                verticesY[vertex] = centerY - (int) (projection * y >> 30);
            } else {
                verticesInvW[vertex] = 134217728;
            }
        }
        // Lighting runs on the full-mesh pass that starts at 0; the bounding-box pass starts at
        // end - 8, so it skips this unless the model has only eight vertices.
        if (start == 0) {
            short[] normalX = model.shadeNormalX;
            if (normalX == null) {
                // Normals are built lazily on first use.
                model.buildLighting();
                normalX = model.shadeNormalX;
            }
            short[] normalY = model.shadeNormalY;
            short[] normalZ = model.shadeNormalZ;
            short[] shades = model.vertexShade;
            // light is the lightDirection field itself, not a copy, so writes made to it here stay
            // on the instance.
            Vector3 light = this.lightDirection;
            matrix.transformPoint(light, viewLightDirection);
            int lx = light.xComp;
            int ly = light.yComp;
            int lz = light.zComp;
            // Shades are cached on the model and kept while the light moves little: a last light
            // of (0, -32768, 0) and a new one of (300, -32700, 100) differ by 468 in total, not
            // above 512, so the stored shades remain. Specular models recompute on every call.
            int dx = lx - model.lastLightX;
            if (dx < 0) {
                dx = -dx;
            }
            int dy = ly - model.lastLightY;
            if (dy < 0) {
                dy = -dy;
            }
            int dz = lz - model.lastLightZ;
            if (dz < 0) {
                dz = -dz;
            }
            boolean specular = model.specular;
            // 光照方向变化足够大时重新计算顶点明暗
            if (specular || dx + dy + dz > 512) {
                model.lastLightX = lx;
                model.lastLightY = ly;
                model.lastLightZ = lz;
                // The specular vector is the normalised sum of the normalised transformed
                // translation and the light direction.
                if (specular) {
                    light.setComponents(m30, m31, m32);
                    matrix.transformPoint(light, light);
                    light.normalize();
                    light.addComponents(lx, ly, lz);
                    light.normalize();
                }
                int hx = light.xComp;
                int hy = light.yComp;
                int hz = light.zComp;
                for (int n = normalX.length - 1; n >= 0; n--) {
                    short nx = normalX[n];
                    short ny = normalY[n];
                    short nz = normalZ[n];
                    // Dot product of normal and light, both in 1 << 15 units, brought back to that
                    // scale.
                    int intensity = nx * lx + ny * ly + nz * lz >> 15;
                    if (specular) {
                        // A negative highlight adds its fifth power: highlight -16384 gives
                        // squared 8192, squared * squared >> 15 = 2048, and -16384 * 2048 >> 15 =
                        // -1024; the sum is then halved.
                        int highlight = nx * hx + ny * hy + nz * hz >> 15;
                        if (highlight < 0) {
                            int squared = highlight * highlight >> 15;
                            intensity = intensity + (highlight * (squared * squared >> 15) >> 15) >> 1;
                        }
                    }
                    // Intensity -32768 maps to shade 0 (full colour), 0 maps to -16384 (half) and
                    // 32768 maps to -32768 (black), once paintSelf shifts the value by 8.
                    shades[n] = (short) (-(intensity >> 1) - 16384);
                }
            }
        }
    }

    public SoftwareRasterizer() {
        this.viewMatrix = new AffineMatrix();
        this.lightDirection = new Vector3();
    }

    /**
     * Copies camera position, angles, screenRatio and centerY, requests this instance's applied
     * size, then ticks the target so the size takes effect and its projection values follow. That
     * tick can also run the target's frames while it is dirty and running.
     */
    public final void copyStateTo(SoftwareRasterizer target) {
        target.posX = this.posX;
        target.posY = this.posY;
        target.posZ = this.posZ;
        target.cameraPitch = this.cameraPitch;
        target.cameraYaw = this.cameraYaw;
        target.screenRatio = this.screenRatio;
        target.centerY = this.centerY;
        target.pendingWidth = this.width;
        target.pendingHeight = this.height;
        target.tick();
    }
}
