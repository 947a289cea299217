/*
 * Keeps a tree of rectangular nodes and paints it into an int pixel buffer, with positions and
 * scales held as fixed point with 15 fraction bits, so 0x8000 is one pixel or a scale of one.
 * Children form a singly linked list through firstChild and nextSibling, and each node records its
 * parent. updateTransform walks the tree first, composing each parent's absolute offset and scale
 * into its children. Where a node's state hash no longer equals version, it recomputes that node's
 * clip rectangle and reports the old and new areas through markDirty. render then relies on those
 * clip bounds and origins, painting each node inside the intersection with its parent's clip
 * before painting its children.
 */
package app.raster;

public class SceneNode extends AffineMatrix
{
    public static final int MAX_COORD = 8388607;
    /**
     * Horizontal margin in whole pixels: stackChild places each stacked child this far from the
     * left and reserves it on both sides when widening the parent.
     */
    public static int indent;
    public SceneNode firstChild;
    public int width;
    public int height;
    /**
     * Holds the last state hash accepted by updateTransform; invalidate bumps it so that even an
     * unchanged hash no longer matches and the node is re-clipped.
     */
    public int version;
    public int tag;
    public int posY;
    public int posZ;
    /**
     * offsetX and offsetY are the position relative to the parent in 15-bit fixed point;
     * setPosition converts whole pixels into this form.
     */
    public int offsetX;
    public int offsetY;
    public int posX;
    public SceneNode nextSibling;
    /**
     * Clip rectangle in whole screen pixels, right and bottom exclusive, set by updateClipBounds
     * or setBounds and used for painting, hit tests and dirty areas.
     */
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public SceneNode parent;
    public AffineMatrix viewMatrix;
    /**
     * 0x8000 is the neutral value: TextNode only mixes in a parent's alpha when it differs from
     * this.
     */
    public int alpha;
    public int color;
    public Model model;
    /**
     * A nonzero value switches render from a solid fill to a row-by-row blend from color towards
     * this colour.
     */
    int gradient;
    public int frame;
    public ArchiveReader sheet;
    /**
     * Top-left of the drawn image in 15-bit fixed point, after subtracting the scaled source
     * offset but before rounding to pixels; the sheet blit and TextNode draw from it.
     */
    int originX;
    int originY;
    /**
     * This node's own scale, with 0x8000 meaning one; updateTransform multiplies it into the scale
     * inherited from the parent.
     */
    int scale;
    /**
     * Composed scale stored by the last updateClipBounds and handed to the sheet blit.
     */
    int lastScale;
    /**
     * Pixel offset copied from the archive entry, scaled and subtracted from the origin in
     * updateClipBounds.
     */
    public int sourceX;
    public int sourceY;
    /**
     * Sort key for addChild; render also passes it, shifted down by 15 bits, to the sheet blit.
     */
    public int zOrder;

    public SceneNode()
    {
        // Both constructors start with frame -1 (no sheet image) and alpha and scale at the
        // fixed-point one.
        setIdentity();
        alpha = 0x8000;
        frame = -1;
        scale = 0x8000;
    }

    public SceneNode(SceneNode parent, ArchiveReader sheet,
                     int frame, int x, int y)
    {
        alpha = 0x8000;
        // frame is -1 before initFromArchive, so any real frame counts as a change and the entry's
        // size and source offset are loaded.
        this.frame = -1;
        scale = 0x8000;
        initFromArchive(sheet, frame);
        // x and y are whole pixels; the node is linked last, so addChild sorts it by the default
        // zOrder of zero.
        setPosition(x, y);
        parent.addChild(this);
    }

    /*
     * Sorted insertion into this node's child list, by zOrder.
     */
    public final void addChild(SceneNode node)
    {
        // Nodes that already have a parent are ignored, so a node cannot sit in two lists.
        if (node.parent != null)
            return;

        int z = node.zOrder;
        SceneNode cur = firstChild, prev = null;

        // Steps past every child whose zOrder is greater than or equal to the new one, keeping the
        // list in descending zOrder with ties in insertion order. Example: children with zOrder 5,
        // 3, 1 and a new node with 3 end as 5, 3, new, 1; since later children paint over earlier
        // ones, lower zOrder ends up on top.
        while (cur != null && z <= cur.zOrder)
        {
            prev = cur;
            cur = cur.nextSibling;
        }

        node.nextSibling = cur;

        if (prev == null)
            firstChild = node;
        else
            prev.nextSibling = node;

        node.parent = this;
    }

    /**
     * Wraps the string in a TextNode and stacks it below the earlier stacked children.
     */
    public final TextNode addText(String s)
    {
        TextNode t = new TextNode(s);
        stackChild(t);
        return t;
    }

    /*
     * Appends a child below the previously stacked children and
     * widens this node to fit it.
     */
    public final void stackChild(SceneNode node)
    {
        // Placement and growth use the child's unscaled size. Example: with indent 4 and an empty
        // parent, children 50x10 then 30x12 land at (4,0) and (4,10), leaving the parent 58 wide
        // and 22 high.
        addChildOnTop(node);
        int w = node.getWidth() + (indent << 1);
        if (w > width)
            width = w;
        node.setPosition(indent, height);
        height += node.getHeight();
    }

    /*
     * Centers a child within this node, taking the child's scale
     * into account.
     */
    public final void showOverlay(SceneNode node)
    {
        // Scaled size of the child in pixels; example: a child 40 wide at scale 0x4000 counts as
        // 20, so in a parent 100 wide it is placed at x 40.
        int w = (node.width * node.scale) >> 15;
        int h = (node.height * node.scale) >> 15;
        // addChild ignores a node that already has a parent, but the position below is applied
        // either way.
        addChild(node);
        node.setPosition((width - w) >> 1, (height - h) >> 1);
    }

    public final TextNode addRightText(String s)
    {
        TextNode t = new TextNode(s);
        addRightAligned(t);
        return t;
    }

    /**
     * Capacity is set before stacking so the reserved digit width counts when the parent widens to
     * fit.
     */
    public final TextNode addTextFixed(String s, int n)
    {
        TextNode t = new TextNode(s);
        t.setDigitCapacity(n);
        addRightAligned(t);
        return t;
    }

    public final void addRightAligned(SceneNode node)
    {
        stackChild(node);
        // Shifting by 14 instead of 15 stores half the spare width in fixed point, so the child is
        // offset by half of it: a parent 100 wide and a child 60 wide give an offset of 20 pixels.
        // The y from stackChild is kept.
        node.setPositionRaw((width - node.getWidth()) << 14, node
                .getOffsetY());
    }

    /**
     * Walks to the tail, so this costs O(n) in the child count. Unlike addChild it ignores
     * zOrder and does not check for an existing parent.
     */
    public final void addChildOnTop(SceneNode node)
    {
        // cur ends on the last child, or stays null for an empty list, which decides below whether
        // node becomes firstChild.
        SceneNode cur = firstChild;

        for (;;)
        {
            if (cur == null)
                break;

            SceneNode next = cur.nextSibling;

            if (next == null)
                break;

            cur = next;
        }

        if (cur == null)
            firstChild = node;
        else
            cur.nextSibling = node;

        node.parent = this;
    }

    /*
     * Composite hash over this node's position (transformed
     * coordinates), intrinsic size, current frame, color and alpha.
     * When this hash doesn't match the stored version, this node
     * has changed and must be (re)clipped and rendered.
     */
    protected int computeStateHash(int wx, int wy, int ws)
    {
        // TextNode overrides this to add its text content and colour.
        return wx + (wy << 7) + ws + width + (height << 10)
        + (frame << 7) + color + alpha;
    }

    /*
     * Paints this node into the pixel buffer within the given clip,
     * then its children in list order. There is no depth buffer;
     * later children paint over earlier ones.
     */
    protected void render(int[] buf, int stride, int base, int clipLeft,
                          int clipTop, int clipRight, int clipBot)
    {
        // Exactly one of the three branches paints this node: model nodes through a host, nodes
        // with a frame through the sheet, all others as a fill.
        if (model != null)
        {
            SceneNode host;

            /*
             * Model nodes are painted by the nearest ancestor that
             * has a size and no model of its own.
             */
            at:
            {
                host = parent;

                // Needs such an ancestor to exist. A chain of sizeless or model nodes with no
                // match runs into a null parent.
                for (;;)
                {
                    if (host.width != 0)
                    {
                        if (host.model == null)
                            /* Stop at the first such ancestor. */
                            break at;
                    }

                    host = host.parent;
                }
            }

            /*
             * Let that ancestor paint this node within the clip
             * region.
             */
            host.paintSelf(this, clipLeft, clipTop, clipRight, clipBot);
        }
        else if (frame != -1)
        {
            /*
             * Blit the sheet frame.
             */
            sheet.renderEntry(frame, buf, stride, base, clipLeft, clipTop,
                clipRight, clipBot,
                originX, originY, lastScale, zOrder >> 15, alpha);
        }
        else
        {
            if (gradient != 0)
            {
                /*
                 * Fill a rect with rowwise gradient.
                 */
                int step = (1 << 15) / height;
                // step is 0x8000 divided by the node's height, and the blend position is measured
                // from the node's own top edge (the field clipTop, not the clip argument), so it
                // runs from 0 at the top towards 0x8000 at the bottom even when only part is
                // clipped in. Example: height 64 gives step 512, and row 32 below the top blends
                // at 16384, halfway. Each row is drawn opaque.
                for (int row = clipTop; row < clipBot; row++)
                    blendPixels(
                        buf, stride, base, clipLeft, row, clipRight, row + 1,
                        FixedMath.blendColor(color, gradient, (row - this.clipTop) * step),
                        0xFF);
            }
            else
            {
                /* Fill a rect solid color. */
                int c = color;
                // The fill's alpha comes from the top byte of color, not from the alpha field;
                // blendPixels keeps only the low eight bits, so the sign extension of the shift
                // does not matter.
                blendPixels(buf, stride, base, clipLeft, clipTop, clipRight, clipBot,
                    c, c >> 24);
            }
        }

        /* Recursively draw children in list order. */
        if (firstChild != null)
            renderChildren(buf, stride, base, clipLeft, clipTop, clipRight, clipBot);
    }

    /**
     * Children are intersected against the clip passed in; a sizeless child is not painted itself
     * but hands the parent's clip on to its own children, so grouping nodes under it does not
     * restrict them.
     */
    protected final void renderChildren(
        int[] buf, int stride, int base,
        int prevLeft, int prevTop, int prevRight, int prevBot)
    {
        SceneNode child;

        child = firstChild;

        while (child != null)
        {
            if (child.width == 0)
            {
                /* Don't clip sizeless container. */
                child.renderChildren(
                    buf, stride, base, prevLeft, prevTop, prevRight, prevBot);
            }
            else
            {
                /* Do clip everything else. */
                int ax = child.clipLeft, ay = child.clipTop;
                int bx = child.clipRight, by = child.clipBottom;

                if (ax < prevLeft)
                    ax = prevLeft;

                if (ay < prevTop)
                    ay = prevTop;

                if (bx > prevRight)
                    bx = prevRight;

                if (by > prevBot)
                    by = prevBot;

                // An empty intersection skips the child and its whole subtree.
                if (ax < bx && ay < by)
                {
                    if (child.model == null)
                        child.render(buf, stride, base, ax, ay, bx, by);
                    else
                        /* Pass the full clip to model nodes. */
                        child.render(
                            buf, stride, base, prevLeft, prevTop, prevRight, prevBot);
                }
            }

            child = child.nextSibling;
        }
    }

    /**
     * Empty in this class; render hands each model node to its nearest sized, model-free ancestor
     * through this method, along with the clip.
     */
    void paintSelf(SceneNode from, int clipLeft, int clipTop,
                      int clipRight, int clipBottom)
    {
    }

    /**
     * Fills from (clipLeft, clipTop) up to but excluding (clipRight, clipBot), indexing rows by
     * stride; alpha 0 leaves the buffer untouched.
     */
    final void blendPixels(int[] buf, int stride, int base,
                           int clipLeft, int clipTop, int clipRight, int clipBot,
                           int color, int alpha)
    {
        int a = alpha & 0xFF;

        if (a == 0)
            return;

        int idx = (clipTop * stride) + clipLeft;
        int scanlen = clipRight - clipLeft;

        if (a == 255)
        {
            for (int x = 0; x < scanlen; x++)
                buf[idx + x] = color;

            // The first row is written once and the remaining rows are copied from it, which works
            // because every row of an opaque fill is identical.
            int src = idx, dst = idx;

            clipTop++;
            while (clipTop < clipBot)
            {
                dst += stride;
                System.arraycopy(buf, src, buf, dst, scanlen);
                clipTop++;
            }

            return;
        }

        if (a == 128)
        {
            // Half alpha averages source and destination: each is halved and masked with 0x7F7F7F
            // so a bit shifted out of one channel cannot enter the next, and the top byte of the
            // result is zero.
            int a2 = (color >> 1) & 0x7F7F7F;

            while (clipTop < clipBot)
            {
                for (int x = 0; x < scanlen; x++)
                {
                    int px = idx + x;
                    int src = buf[px];
                    int dst = (src >> 1) & 0x7F7F7F;
                    buf[px] = a2 + dst;
                }

                idx += stride;
                clipTop++;
            }

            return;
        }

        int A = a;

        int R = (color >> 16) & 255;
        int G = (color >> 8) & 255;
        int B = color & 255;

        // Each product is a channel times alpha with the low byte dropped, roughly c*A/256, left
        // in the middle byte so the shifts below place red, green and blue.
        int r2 = (A * R) & 0xFF00;
        int g2 = (A * G) & 0xFF00;
        int b2 = (A * B) & 0xFF00;

        int fg = r2 << 8 | g2 | b2 >> 8;
        int bg = 255 - A;

        while (clipTop < clipBot)
        {
            for (int x = 0; x < scanlen; x++)
            {
                int px = idx + x;
                int src = buf[px];

                int R1 = (src >> 16) & 255;
                int G1 = (src >> 8) & 255;
                int B1 = src & 255;

                int r1 = (bg * R1) & 0xFF00;
                int g1 = (bg * G1) & 0xFF00;
                int b1 = (bg * B1) & 0xFF00;

                int dst = r1 << 8 | g1 | b1 >> 8;

                // The weights are A and 255-A, so each channel sum stays at most 254 and cannot
                // carry into its neighbour. Example: A 64, source red 200 and destination red 100
                // give 50 + 74 = 124.
                dst += fg;
                buf[px] = dst;
            }

            idx += stride;
            clipTop++;
        }
    }

    /**
     * Runs while the node is still linked, so markDirty climbs through the parent; the version
     * bump makes every node in the subtree re-clip on the next updateTransform.
     */
    private void invalidate()
    {
        markDirty();
        version++;
        SceneNode child = firstChild;

        while (child != null)
        {
            child.invalidate();
            child = child.nextSibling;
        }
    }

    public final int getHeight()
    {
        return height;
    }

    public final int getTag()
    {
        return tag;
    }

    public final int getWidth()
    {
        return width;
    }

    public final int currentX()
    {
        return posX;
    }

    public final int currentZ()
    {
        return posZ;
    }

    public final int getOffsetX()
    {
        return offsetX;
    }

    public final int getOffsetY()
    {
        return offsetY;
    }

    public final boolean hasParent()
    {
        return parent != null;
    }

    public final void removeFromParent()
    {
        if (parent != null)
            parent.removeChild(this);
    }

    public final boolean isPointInside(int x, int y)
    {
        return isPointInsideWithMargin(x, y, 0);
    }

    /**
     * Tests against the clip rectangle from the last update, so results are in screen pixels and
     * only reflect a move after updateTransform runs; pad widens every side, and right and bottom
     * edges are exclusive.
     */
    public final boolean isPointInsideWithMargin(int x, int y, int pad)
    {
        if (width == 0)
        {
            /*
             * Sizeless container. Check all children.
             */
            SceneNode child = firstChild;
            for (;;)
            {
                if (child == null)
                    break;

                if (child.isPointInsideWithMargin(x, y, pad))
                    return true;

                child = child.nextSibling;
            }
            return false;
        }
        else
        {
            return x >= clipLeft - pad && x < clipRight + pad &&
                   y >= clipTop - pad && y < clipBottom + pad;
        }
    }

    /**
     * Reports the current clip rectangle; callers use it before and after a change so both the old
     * and the new area are covered.
     */
    public void markDirty()
    {
        propagateDirty(clipLeft, clipTop, clipRight, clipBottom);
    }

    /**
     * This class only forwards the rectangle towards the root, dropping empty or inverted ones
     * where right does not exceed left; nothing here records it.
     */
    void propagateDirty(int left, int top, int right, int bottom)
    {
        if (parent != null && right > left)
            parent.propagateDirty(left, top, right, bottom);
    }

    /**
     * Nodes without a parent are ignored. A node whose parent is another node is still
     * invalidated, but the scan below does not find it and its links stay as they were.
     */
    public final void removeChild(SceneNode node)
    {
        if (node != null && node.hasParent())
        {
            // Invalidated before unlinking so the dirty area still reaches the root through the
            // parent link.
            node.invalidate();

            SceneNode p = null;
            SceneNode c = firstChild;
            boolean removed = false;

            for (;;)
            {
                if (c == null)
                    break;

                if (c == node)
                {
                    removed = true;
                    SceneNode next = c.nextSibling;

                    if (p == null)
                        firstChild = next;
                    else
                        p.nextSibling = next;
                    break;
                }

                p = c;
                c = c.nextSibling;
            }

            if (!removed)
                return;

            node.parent = null;
            node.nextSibling = null;
        }
    }

    /**
     * Removes the head repeatedly until the list is empty; the removed children keep their own
     * subtrees.
     */
    public final void removeAllChildren()
    {
        SceneNode cur;

        for (;;)
        {
            cur = firstChild;

            if (cur == null)
                break;

            removeChild(cur);
        }
    }

    /**
     * Empties the whole subtree depth-first, clearing each child after it has been unlinked; this
     * node itself stays attached to its parent.
     */
    public final void dispose()
    {
        SceneNode cur;

        for (;;)
        {
            cur = firstChild;

            if (cur == null)
                break;

            removeChild(cur);
            cur.dispose();
        }
    }

    /*
     * Passes the call up the parent chain to the root.
     */
    public void paint()
    {
        if (parent != null)
            parent.paint();
    }

    /**
     * dx and dy are the parent's absolute origin in 15-bit fixed point and ds its composed scale;
     * the offset is scaled by the parent's scale but not by this node's own. Example: a parent
     * origin of 10 pixels, ds 0x4000 and offsetX of 20 pixels give ax of 20 pixels.
     */
    void updateTransform(int dx, int dy, int ds)
    {
        int ax, ay, as;

        /* Compose transform */
        if (ds == 0x8000)
        {
            ax = dx + offsetX;
            ay = dy + offsetY;
            as = scale;
        }
        else
        {
            ax = dx + FixedMath.fixedMultiply(offsetX, ds);
            ay = dy + FixedMath.fixedMultiply(offsetY, ds);
            as = FixedMath.fixedMultiply(ds, scale);
        }

        // Sizeless nodes keep no clip of their own and are never hashed, but still pass the
        // composed transform on to their children.
        if (width != 0)
        {
            int hash = computeStateHash(ax, ay, as);

            if (hash != version)
            {
                version = hash;
                // Dirtying before and after updateClipBounds covers both the area the node leaves
                // and the one it moves into.
                markDirty();

                /* Update clip bounds */
                updateClipBounds(ax, ay, as);
                markDirty();
            }
        }

        SceneNode child = firstChild;

        while (child != null)
        {
            child.updateTransform(ax, ay, as);
            child = child.nextSibling;
        }
    }

    /*
     * Update clip bounds. This method recomputes a node's clip
     * bounds from its composed transform and its intrinsic size,
     * rounding the origin up to whole pixels.
     */
    public final void updateClipBounds(int ax, int ay, int as)
    {
        // ax and ay arrive in fixed point and as is a fixed scale, while width, height and the
        // source offset are pixels, so their products come out in fixed point too.
        int tx = width * as;

        lastScale = as;

        /* Source offset, scaled. */
        int bx = sourceX * as;
        int by = sourceY * as;

        int lh = height * as;

        originX = ax -= bx;
        originY = ay -= by;

        // Adding 0x7FFF before the shift rounds non-negative coordinates up to the next whole
        // pixel. Example: ax of 10.25 pixels (335872) gives clipLeft 11, and a width of 5 at scale
        // one gives clipRight 16.
        ax += 0x7FFF;
        ay += 0x7FFF;

        clipLeft = ax >> 15;
        clipTop = ay >> 15;
        clipRight = (tx + ax) >> 15;
        clipBottom = (lh + ay) >> 15;
    }

    /*
     * Field setters.
     */
    public final void setBrightness(int alpha)
    {
        // These setters mark nothing dirty: alpha and color feed the state hash, so the next
        // updateTransform notices the change.
        this.alpha = alpha;
    }

    public final void setColor(int color)
    {
        this.color = color;
    }

    public final void setTag(int tag)
    {
        this.tag = tag;
    }

    /**
     * Sets the clip rectangle directly in pixels and derives width and height from it, dirtying
     * the old and new areas; returns false and does nothing when the rectangle is unchanged.
     */
    public boolean setBounds(int clipLeft, int clipTop, int clipRight, int clipBottom)
    {
        if (clipLeft == this.clipLeft && clipTop == this.clipTop &&
            clipRight == this.clipRight && clipBottom == this.clipBottom)
            return false;

        markDirty();

        this.clipLeft = clipLeft;
        this.clipTop = clipTop;
        this.clipRight = clipRight;
        this.clipBottom = clipBottom;

        width = clipRight - clipLeft;
        height = clipBottom - clipTop;

        markDirty();

        return true;
    }

    /**
     * Keeps the current sheet and only swaps the frame.
     */
    public final void setFrame(int frame)
    {
        initFromArchive(sheet, frame);
    }

    /**
     * Reloads only when sheet or frame differs. With no sheet, or no entry for the frame, the new
     * frame is still stored but size and source offset keep their previous values.
     */
    public final void initFromArchive(ArchiveReader sheet, int frame)
    {
        if (sheet != this.sheet || frame != this.frame)
        {
            this.sheet = sheet;
            this.frame = frame;

            if (sheet != null)
            {
                ImageDecoder e = this.sheet.getEntry(frame);

                if (e != null)
                {
                    // The width is taken from the entry's stride.
                    width = e.stride;
                    height = e.height;
                    sourceX = e.sourceX;
                    sourceY = e.sourceY;
                }
            }
        }
    }

    /**
     * Takes effect at the next updateTransform, where the composed scale enters the state hash.
     */
    public final void setScale(int scale)
    {
        this.scale = scale;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public final void moveTo(int posX, int posY, int posZ)
    {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
    }

    /**
     * Converts whole pixels to 15-bit fixed point; setPositionRaw takes values that are already
     * fixed.
     */
    public final void setPosition(int x, int y)
    {
        offsetX = x << 15;
        offsetY = y << 15;
    }

    public final void setPositionRaw(int offsetX, int offsetY)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setZOrder(int zOrder)
    {
        this.zOrder = zOrder;
    }
}
