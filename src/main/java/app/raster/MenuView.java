package app.raster;

/**
 * Node in the scene graph for menu system.
 */

public class MenuView extends SceneNode {

    // The width and height of each menu cell.
    public int cellSize;

    // The child node currently selected.
    public SceneNode selected;

    public static boolean touchMode;
    public static ArchiveReader icons;
    public static final int STATE_NORMAL = 16384;
    public int unselectedAlpha;
    long selectTime;
    static int defaultColor;

    public final TextNode createItem(String label) {

        char key = label.charAt(0);
        if (touchMode && label.length() > 1 && label.charAt(1) == ' ') {
            label = label.substring(2);
        }
        return addItem(label, key);
    }

    public final TextNode addItem(String label, int key) {

        TextNode menuItem = new TextNode();
        menuItem.setText(label);
        menuItem.setTag(key);

        if (cellSize != 0) height += 2;
        attachItem(menuItem);
        if (cellSize != 0) height += 2;

        return menuItem;
    }

    public final TextNode createItemWithValue(String label, int value) {
        TextNode menuItem = createItem(label);
        menuItem.setFrame(value);
        return menuItem;
    }

    public final void attachItem(SceneNode item) {

        if (selected == null) selected = item;
        else item.setBrightness(STATE_NORMAL);
        stackChild(item);
    }

    public final void createIcon(int key, int iconFrame) {

        SceneNode cursor = new SceneNode();
        cursor.color = color;
        cursor.setTag(key);
        cursor.setSize(cellSize, cellSize);
        addChildOnTop(cursor);

        SceneNode icon = new SceneNode();
        icon.setTag(key);
        icon.initFromArchive(icons, iconFrame);

        // Centre the icon inside the cell.
        icon.setPosition(cellSize - icon.width >> 1, cellSize - icon.height >> 1);
        icon.setBrightness(unselectedAlpha);

        cursor.addChild(icon);
    }

    private final void deselectCurrent() {
        SceneNode item = getActiveItem();
        if (item != null) {
            item.setBrightness(unselectedAlpha);
        }
    }

    public final void handlePointer(int pointerX, int pointerY) {

        // Select the item under the given point.
        if (pointerX != 0) {
            for (SceneNode menuItem = firstChild; menuItem != null; menuItem = menuItem.nextSibling) {

                if (pointerX >= menuItem.clipLeft && pointerX <= menuItem.clipRight &&
                        pointerY >= menuItem.clipTop && pointerY <= menuItem.clipBottom) {

                    if (menuItem != selected) {
                        deselectCurrent();
                        selected = menuItem;
                        focusSelected();
                    }

                    menuItem.alpha = 32768;
                    selectTime = System.currentTimeMillis();
                    return;
                }
            }
            deselectCurrent();
            selected = null;
            return;
        }

        // Fade the highlight back after 200 ms.
        if (cellSize != 0 && selected != null) {

            SceneNode activeNode = (selected.firstChild != null) ? selected.firstChild : selected;
            if (activeNode.alpha > unselectedAlpha) {

                long elapsedTime = System.currentTimeMillis() - selectTime;
                if (elapsedTime > 200 || elapsedTime < 0) {
                    activeNode.alpha = unselectedAlpha;
                }
            }
        }
    }

    public final SceneNode getActiveItem() {

        SceneNode activeIcon = selected;
        if (activeIcon != null && activeIcon.firstChild != null) {
            for (activeIcon = activeIcon.firstChild; activeIcon.nextSibling != null; activeIcon = activeIcon.nextSibling);
        }
        return activeIcon;
    }

    public final TextNode getSelectedTextItem() {
        SceneNode activeItem = getActiveItem();
        if (activeItem == null || activeItem.frame != -1) return null;
        return (TextNode) activeItem;
    }

    public final char handleInput(char action, int pointerX, int pointerY) {

        // No action: only track the pointer.
        if (action == '\0') {
            handlePointer(pointerX, pointerY);
            return '\0';
        }

        // Selection at a pointer position.
        if (action == '\u0005' && (pointerX != 0 || pointerY != 0)) {

            if (cellSize != 0) {
                for (SceneNode cell = firstChild; cell != null; cell = cell.nextSibling) {

                    if (pointerX >= cell.clipLeft && pointerX <= cell.clipRight &&
                            pointerY >= cell.clipTop && pointerY <= cell.clipBottom) {

                        deselectCurrent();
                        selected = cell;
                        focusSelected();
                        return (char) cell.tag;
                    }
                }
                deselectCurrent();
            } else if (pointerX >= clipLeft && pointerX < clipRight &&
                    pointerY >= clipTop && pointerY < clipBottom) {

                for (SceneNode item = firstChild; item != null; item = item.nextSibling) {

                    if (pointerY >= item.clipTop && pointerY < item.clipBottom) {
                        deselectCurrent();
                        selected = item;
                        focusSelected();
                        return (char) item.tag;
                    }
                }
            }
            return action;
        }

        // Handle navigation keys.
        if (cellSize == 0) {
            if (action == '\u0003') {

                // Select previous item.
                deselectCurrent();
                SceneNode previous = firstChild;
                for (SceneNode scan = previous.nextSibling; scan != selected && scan != null; scan = scan.nextSibling) {
                    previous = scan;
                }
                selected = previous;
                focusSelected();
                return '\0';
            }

            if (action == '\u0004') {

                // Select next item.
                if (selected != null) {
                    deselectCurrent();
                    selected = selected.nextSibling;
                }
                if (selected == null) selected = firstChild;
                focusSelected();
                return '\0';
            }

            if (action == '\u0005' || action == '\n') {

                // Select current item.
                if (selected != null) return (char) selected.tag;
            } else if (action == '\u0001' || action == '\u0002') {

                // Only items whose text contains a colon react to these keys.
                TextNode textItem = getSelectedTextItem();
                if (textItem != null && textItem.text.indexOf(58) != -1) {
                    return (char) selected.tag;
                }
            }
        }

        // Check if action matches item's tag.
        if (action != '\0') {
            for (SceneNode item = firstChild; item != null; item = item.nextSibling) {
                if (item.tag == action) {
                    deselectCurrent();
                    selected = item;
                    focusSelected();
                    return action;
                }
            }
        }

        return action;
    }

    public final void layoutItems(int screenWidth, int screenHeight) {
        if (cellSize == 0) return;

        int margin = (screenWidth > 360 && screenHeight > 360) ? 64 : 32;

        int thirdHeight = screenHeight / 3;
        int cellHeight = (thirdHeight > 160) ? 160 : thirdHeight;
        int columnWidth = margin + (screenWidth - (margin << 2)) / 3;
        int slotSpacing = columnWidth - margin >> 1;
        if (cellHeight > columnWidth) cellHeight = columnWidth;
        int rowSpacing = cellHeight - margin >> 1;

        this.width = 0;
        this.height = (3 * cellHeight - rowSpacing);
        int slotLeft = 0;
        int slotCenterX = columnWidth - cellSize >> 1;
        int slotCenterY = cellHeight - cellSize >> 1;
        int x = -slotSpacing;
        SceneNode child = firstChild;

        for (int row = 3; child != null && row > 1; row--) {
            child.setPosition(x + slotCenterX, slotLeft + slotCenterY);
            child = child.nextSibling;
            // An odd count leaves the right-hand cell of the last row empty.
            if (child == null) break;

            child.setPosition(screenWidth + slotSpacing - columnWidth + slotCenterX, slotLeft + slotCenterY);
            child = child.nextSibling;

            slotLeft += cellHeight;
        }

        while (child != null) {
            child.setPosition(x + slotCenterX, slotLeft + slotCenterY);
            child = child.nextSibling;
            x += columnWidth;
        }
    }

    public final void focusSelected() {

        if (selected == null) selected = firstChild;
        SceneNode activeItem = getActiveItem();
        if (activeItem == null) return;

        activeItem.setBrightness(32768);
        selectTime = System.currentTimeMillis();
    }

    public final void selectCode(int key) {
        for (SceneNode item = firstChild; item != null; item = item.nextSibling) {

            if (item.tag == key && item != selected) {

                if (selected != null) deselectCurrent();
                selected = item;
                focusSelected();
            }
        }
    }

    public final void selectByIndex(int index) {

        if (selected != null) deselectCurrent();

        SceneNode item = firstChild;
        int pos = 0;

        while (item != null) {

            if (pos == index) {
                selected = item;
                focusSelected();
                return;
            }

            pos++;
            item = item.nextSibling;
        }
    }

    public final int getSelectedIndex() {
        int pos = 0;
        SceneNode item;
        for (item = firstChild; item != null && item != selected; item = item.nextSibling) {
            pos++;
        }
        return pos;
    }

    public static final void setDefaultColor(int color) {
        defaultColor = color;
    }

    public MenuView() {
        color = defaultColor;
        unselectedAlpha = STATE_NORMAL;
        zOrder = -1000;
    }
}
