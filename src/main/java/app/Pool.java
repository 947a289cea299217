package app;

import app.raster.AffineMatrix;
import app.raster.ArchiveReader;
import app.raster.ConstraintSolver;
import app.raster.FixedMath;
import app.raster.BitmapFont;
import app.raster.Material;
import app.raster.MenuView;
import app.raster.Model;
import app.raster.QuadModel;
import app.raster.SceneNode;
import app.raster.SoftwareRasterizer;
import app.raster.TextNode;
import app.raster.Texture;
import app.raster.Vector3;
import text.Strings;

public class Pool extends SoftwareRasterizer {
    static final boolean DEBUG_A = false;
    static final boolean DEBUG_B = false;
    static final boolean DEBUG_C = false;
    static final boolean DEBUG_D = false;
    static final boolean DEBUG_E = false;
    static final boolean DEBUG_F = false;
    static final boolean DEBUG_G = false;
    static final boolean DEBUG_H = false;
    static final boolean ENABLE_SOUND = true;
    static final int MAX_SLOT = 15;
    static final int HALF_BOARD_LIMIT = 36864;
    static final int ANGLE_TURN = 1092;
    static final int ANGLE_TURN_HALF = 2730;
    static final int MIN_DIST = 512;
    static final int SNAP_RANGE = 32768;
    static final int DRAG_LIMIT_A = 1142784;
    static final int DRAG_LIMIT_B = 1929216;
    static final int BOARD_LIMIT = 1638400;
    static final int ORIGIN = 0;
    static final int STEP_ONE = 1;
    static final int STEP_TWO = 2;
    static final int STEP_THREE = 3;
    static final int SPRITE_HALF = 32768;
    static final int SCALE_SIX = 6;
    static final int ROW_COUNT = 35;
    static final int MIN_ANGLE = -2143272832;
    static final int SPEED_MAX = 749568;
    static final int FLOOR_Y = 45056;
    static final int EDGE_Y = 1536000;
    static final int EDGE_Y_NEG = -1152000;
    static final int EDGE_Y_MID = -786432;
    static final int CAPTURE_R = 32768;
    static final int CELL_BLOCK = 8192;
    static final int CELL_SIZE = 1820;
    static final int CELL_STEP = 819;
    static final int CELL_MIN = 500;
    static final int CELL_GAP = 32;
    static final int CELL_WIDTH = 256;
    static final int CELL_HEIGHT = 256;
    static final boolean IS_TRAINING = true;
    static final int SHADE_A = 4;
    static final boolean SHADE_B = false;
    static final int SHADE_C = 393216;
    static final boolean SHADE_D = true;
    static final int SHADE_E = 8;
    static final int SHADE_F = 6291456;
    static final int SHADE_G = 589824;
    static final int SHADE_H = 1179648;
    static final int SHADE_I = 7864320;
    static final int SHADE_J = 5;
    static final int SHADE_K = 9;
    static final int MODE_NORMAL = 0;
    static final int MODE_ALT = 1;
    static final int MODE_TWO = 2;
    static final int MODE_THREE = 3;
    static final int MODE_FOUR = 4;
    static final int MODE_FIVE = 5;
    static final int LIMIT_A = 37;
    static final int LIMIT_B = 47;
    boolean pendingRedraw;
    boolean firstContactSeen;
    int highlightIndex, cursorIndex;
    boolean noSaveDataFlag;
    SpriteBody[] cells;
    int bestCost;
    int savedVersion;
    boolean replaying;
    int[] savedColors, savedDepths;
    int savedWidth, savedHeight;
    SceneNode playerSprite;
    int heading;
    SpriteBody cursorCell;
    int throttle;
    int lastInputTime;
    public String statusText;
    int gameMode;
    int aimAngle;
    char lastKey;
    int lastKeyTime, streak;
    int speedLevel;
    ArchiveReader archive;
    MenuView menuView;
    boolean cursorActive;
    SceneNode messageSprite;
    int difficulty = 38;
    ConstraintSolver solver;
    byte[] saveData;
    boolean playerTurn;
    boolean keepTurn, firstMove, eightBallPotted;
    boolean foul, leftTurn, rightTurn;
    int pocketMask;
    TextNode statusLabel;
    boolean gameOver;
    TextNode scoreLabelLeft, scoreLabelRight;
    int scoreDiff, savedScoreDiff;
    QuadModel shadowQuad;
    int velocityDirX, velocityDirY, velX, velY;
    boolean finished;
    SoftwareRasterizer tableLayer;
    public static final int IMAGE_0 = 0;
    public static final int IMAGE_1 = 1;
    public static final int IMAGE_2 = 2;
    public static final int IMAGE_3 = 3;
    public static final int IMAGE_4 = 4;
    public static final int IMAGE_5 = 5;
    public static final int IMAGE_6 = 6;
    public static final int IMAGE_7 = 7;
    public static final int IMAGE_8 = 8;
    public static final int IMAGE_9 = 9;
    public static final int IMAGE_10 = 10;
    public static final int IMAGE_11 = 11;
    public static final int IMAGE_12 = 12;
    public static final int IMAGE_13 = 13;
    public static final int IMAGE_14 = 14;
    public static final int IMAGE_15 = 15;
    public static final int IMAGE_16 = 16;
    public static final int IMAGE_17 = 17;
    public static final int IMAGE_18 = 18;
    public static final int IMAGE_19 = 19;
    public static final int IMAGE_20 = 20;
    public static final int IMAGE_21 = 21;
    public static final int IMAGE_22 = 22;
    public static final int IMAGE_23 = 23;
    public static final int IMAGE_24 = 24;
    public static final int IMAGE_25 = 25;
    public static final int IMAGE_26 = 26;
    public static final int IMAGE_27 = 27;
    public static final int IMAGE_28 = 28;
    public static final int IMAGE_29 = 29;
    public static final int IMAGE_30 = 30;
    public static final int IMAGE_31 = 31;
    public static final int IMAGE_32 = 32;
    public static final int IMAGE_33 = 33;
    public static final int IMAGE_34 = 34;
    public static final int IMAGE_35 = 35;
    public static final int IMAGE_36 = 36;
    public static final int IMAGE_37 = 37;
    public static final int IMAGE_38 = 38;
    public static final int IMAGE_39 = 39;
    public static final int IMAGE_40 = 40;
    public static final int IMAGE_41 = 41;
    public static final int IMAGE_42 = 42;
    public static final int IMAGE_43 = 43;
    static final int FACE_LEVEL_0 = 38;
    static final int FACE_LEVEL_2 = 32;
    static final int FACE_LEVEL_1 = 35;
    static final int FACE_LEVEL_3 = 41;
    static final int FACE_NORMAL = 38;
    static final int FACE_MOOD_1 = 39;
    static final int FACE_MOOD_2 = 40;

    private final void showAbout() {
        SceneNode root = new SceneNode();
        root.setZOrder(-2);
        root.setColor(-2143272832);
        String label = Strings.get(685);
        root.width = TextNode.getDefaultFont().stringWidth(label);
        root.addRightText(Strings.get(710));
        root.addRightText(label);
        root.addRightText(Strings.get(734));
        root.addRightText(Strings.get(301));
        showOverlay(root);
        while (isRunning() && !hasPendingInput() && !tick()) {
            nextFrame();
        }
        root.removeFromParent();
        root.removeAllChildren();
    }

    private final void moveCursor(int step) {
        SceneNode node;
        do {
            cursorIndex += step;
            if (cursorIndex < 0) {
                cursorIndex = 14;
            } else if (cursorIndex >= 15) {
                cursorIndex = 0;
            }
            node = cells[cursorIndex];
        } while (!node.hasParent());
        int nodeX = node.posX;
        int nodeY = node.posZ;
        setHeading(angleFromNode(cursorCell, nodeX, nodeY));
        showLabelWithValue(Strings.get(54), cursorIndex + 1);
        if (!replaying) {
            cameraYaw = heading;
            requestRedraw();
        }
    }

    private final int angleFromNode(SceneNode node, int x, int y) {
        return angleOf(x - node.posX, y - node.posZ);
    }

    private final void runDragLoop() {
        showLabel(Strings.get(41));
        closeMenu();
        resetTurn();
        playerSprite.removeFromParent();
        SpriteBody body = cursorCell;
        while (isRunning()) {
            if (tick()) {
            }
            char key = nextKey();
            if (dragX != 0 || dragY != 0) {
                pointerX += dragX;
                pointerY += dragY;
                dragX = 0;
                dragY = 0;
                Vector3 point = computeCursorPoint();
                body.posX = point.xComp;
                body.posZ = point.zComp;
            }
            if (key == '\u0005' && (pointerX != 0 || pointerY != 0)) {
                Vector3 point = computeCursorPoint();
                body.posX = point.xComp;
                body.posZ = point.zComp;
            }
            if (!keyIs(key, '\u0001') && !keyIs(key, '4')) {
                if (keyIs(key, '\u0002') || keyIs(key, '6')) {
                    body.posX += 32768;
                }
            } else {
                body.posX -= 32768;
            }
            if (!keyIs(key, '\u0003') && !keyIs(key, '2')) {
                if (keyIs(key, '\u0004') || keyIs(key, '8')) {
                    body.posZ -= 32768;
                }
            } else {
                body.posZ += 32768;
            }
            if (body.posX < -749568) {
                body.posX = -749568;
            } else if (body.posX > 749568) {
                body.posX = 749568;
            }
            int limit = -786432;
            if ((gameMode == 1 || gameMode == 3) && !firstMove) {
                limit = 1536000;
            }
            if (body.posZ > limit) {
                body.posZ = limit;
            } else if (body.posZ < -1536000) {
                body.posZ = -1536000;
            }
            relaxPosition(body, body.posX, body.posZ);
            if (key == '\u0005' || key == '\u0006' || key == '\b' || key == '\n' || key == ' ' || key == '0' || key == '5' || key == '*') {
                break;
            }
            if (body.hasParent()) {
                body.removeFromParent();
            } else {
                addChild(body);
            }
            paint();
            sleepFrame(62);
        }
        statusLabel.removeFromParent();
        if (!body.hasParent()) {
            addChild(body);
        }
        findBestCell();
        playerSprite.moveTo(body.posX, 45056, body.posZ);
        spinHeading(0);
        addChild(playerSprite);
        cameraYaw = heading;
        resetCamera();
        nextFrame();
        updateMenu();
    }

    private final int findCellNear(SpriteBody excluded, int x, int y) {
        for (int slot = 0; slot < 15; slot++) {
            SceneNode node = cells[slot];
            if (node != excluded && node.hasParent()) {
                int dx = node.posX - x;
                int dy = node.posZ - y;
                if (FixedMath.fixedMultiply(dx, dx) + FixedMath.fixedMultiply(dy, dy) < 165888)
                    return slot;
            }
        }
        return -1;
    }

    private final void relaxPosition(SpriteBody body, int x, int y) {
        body.setVelocity(0, 0, 0);
        while (true) {
            int near = findCellNear(body, x, y);
            if (near == -1) {
                if (y > 1536000)
                    y = 1536000;
                body.moveTo(x, 45056, y);
                return;
            }
            SceneNode other = cells[near];
            int dx = other.posX - x;
            int dy = other.posZ - y;
            if (dx > -73728 && dx <= 0) {
                x += 2048;
            } else if (dx < 73728 && dx >= 0) {
                x -= 2048;
            }
            if (dy > -73728 && dy <= 0) {
                y += 2048;
            } else if (dy < 73728 && dy >= 0) {
                y -= 2048;
            }
        }
    }

    private final int findBestCell() {
        int from = 0;
        int to = 15;
        if (gameMode == 0) {
            if (leftTurn) {
                if (playerTurn) {
                    from = 8;
                    to = 15;
                } else {
                    from = 0;
                    to = 7;
                }
            } else if (rightTurn) {
                if (playerTurn) {
                    from = 0;
                    to = 7;
                } else {
                    from = 8;
                    to = 15;
                }
            }
            int free;
            for (free = from; free < to && !cells[free].hasParent(); free++)
                ;
            if (free == to) {
                from = 7;
                to = 8;
            }
        } else if (gameMode == 3) {
            from = highlightIndex;
            to = from + 1;
        }
        int bestDir = -1;
        int bestSlot = -1, bestX = 0, bestY = 0;
        int bestScore = Integer.MAX_VALUE, bestAlt = Integer.MAX_VALUE;
        for (int slot = from; slot < to; slot++) {
            SpriteBody body = cells[slot];
            if (body.hasParent()) {
                if (bestScore == Integer.MAX_VALUE) {
                    bestScore = 2147483646;
                    bestSlot = slot;
                    bestX = body.posX;
                    bestY = body.posZ;
                    if (speedLevel == 0 && scoreDiff < 0 && gameMode != 3 && FixedMath.nextRandom() < 16384)
                        break;
                }
                for (int dir = 0; dir < 6; dir++) {
                    int score = evaluateDirection(body, dir);
                    if (score != Integer.MAX_VALUE) {
                        int px = body.posX;
                        int py = body.posZ;
                        if (!playerTurn) {
                            int spread = aimAngle + 16384;
                            if (!playerTurn && speedLevel < 3 && scoreDiff <= -speedLevel) {
                                int jitter = (3 - speedLevel) * 4 * 91;
                                if (gameMode == 3)
                                    jitter >>= 1;
                                spread += FixedMath.randomRange(-jitter, jitter);
                            }
                            px += FixedMath.fixedMultiply(73728, FixedMath.sineLookup(spread));
                            py += FixedMath.fixedMultiply(73728, FixedMath.cosineLookup(spread));
                        }
                        if (isPathClear(cursorCell, body, px, py)) {
                            int angle = angleFromNode(cursorCell, px, py);
                            int angleTerm = aimAngle - angle & 0x7fff;
                            if (angleTerm > 16384)
                                angleTerm = 32768 - angleTerm;
                            if (angleTerm > 4095)
                                score += 393216;
                            if (angleTerm < 5460) {
                                int total = score + Vector3.approxNorm(cursorCell.posX - px, 0, cursorCell.posZ - py);
                                if (!playerTurn) {
                                    int lookahead = evaluateMove(px, py, total);
                                    if (lookahead == Integer.MAX_VALUE && gameMode == 3) {
                                        velocityDirX = 1;
                                        lookahead = evaluateMove(px, py, total);
                                        velocityDirX = 0;
                                        if (lookahead != Integer.MAX_VALUE && lookahead < bestAlt)
                                            velocityDirX = 1;
                                    }
                                    if (lookahead < total) {
                                        if (lookahead < bestAlt) {
                                            bestScore = total + 1;
                                            bestAlt = lookahead;
                                        }
                                    } else {
                                        total = lookahead;
                                    }
                                }
                                if (total < bestScore) {
                                    bestScore = total;
                                    bestDir = dir;
                                    bestSlot = slot;
                                    bestX = px;
                                    bestY = py;
                                }
                            }
                        }
                    }
                }
            }
        }
        cursorIndex = bestSlot;
        if (bestSlot != -1) {
            if (bestScore >= 2147483646) {
                bestScore = FixedMath.randomRange(1638400, 2621440);
                if (!playerTurn && gameMode == 3) {
                    SpriteBody body = cells[bestSlot];
                    int px = body.posX;
                    int py = body.posZ;
                    if (!isPathClear(cursorCell, body, px, py)) {
                        int nx;
                        if (px > 0) {
                            nx = 749568 + (749568 - px);
                        } else {
                            nx = -749568 - (749568 + px);
                        }
                        int ny = py;
                        if (isPathClear(cursorCell, body, nx, ny) && evaluateMove(nx, ny, bestScore) != Integer.MAX_VALUE) {
                            bestX = nx;
                            bestY = ny;
                        } else {
                            int ny2;
                            if (py > 0) {
                                ny2 = 1536000 + (1536000 - py);
                            } else {
                                ny2 = -1536000 - (1536000 + py);
                            }
                            int nx2 = px;
                            if (isPathClear(cursorCell, body, nx2, ny2) && evaluateMove(nx2, ny2, bestScore) != Integer.MAX_VALUE) {
                                bestX = nx2;
                                bestY = ny2;
                            }
                        }
                    }
                }
            }
            bestCost = bestScore;
            setHeading(angleFromNode(cursorCell, bestX, bestY));
        }
        return bestSlot;
    }

    private final void setReplaying(boolean arg) {
        replaying = arg;
        if (savedColors == null || savedWidth != width || savedHeight != height) {
            if (arg)
                return;
            int length = tableLayer.pixelBuffer.length;
            savedColors = new int[length];
            savedDepths = new int[length];
            savedWidth = width;
            savedHeight = height;
            savedVersion = tableLayer.version;
            System.arraycopy(tableLayer.pixelBuffer, 0, savedColors, 0, length);
            System.arraycopy(tableLayer.depthBuffer, 0, savedDepths, 0, length);
        } else {
            int[] tmp = savedColors;
            savedColors = tableLayer.pixelBuffer;
            tableLayer.pixelBuffer = tmp;
            int[] tmp1 = savedDepths;
            savedDepths = tableLayer.depthBuffer;
            tableLayer.depthBuffer = tmp1;
            if (arg) {
                tableLayer.version = savedVersion;
                copyStateTo(tableLayer);
                tableLayer.dirtyCount = 0;
            }
            markDirty();
        }
    }

    private final void layoutBoard() {
        if (firstChild == tableLayer) {
            firstChild = tableLayer.nextSibling;
            tableLayer.parent = null;
            propagateDirty(0, 0, width, height);
        }
        removeAllChildren();
        addChild(tableLayer);
        if (gameMode == 3) {
            int[] order = new int[9];
            order[0] = 0;
            order[1] = 1;
            order[2] = 2;
            order[3] = 3;
            order[4] = 8;
            order[5] = 5;
            order[6] = 6;
            order[7] = 7;
            order[8] = 4;
            for (int pass = 0; pass < 3; pass++) {
                for (int i = 1; i < 8; i++) {
                    if (i != 4) {
                        int j = FixedMath.randomRange(i + 1, 8);
                        if (j != 4) {
                            int tmp = order[i];
                            order[i] = order[j];
                            order[j] = tmp;
                        }
                    }
                }
            }
            int pos = 0;
            int y = 768000;
            for (int row = 0; row < 5; row++) {
                int r = row;
                if (r == 3) {
                    r = 1;
                } else if (r == 4) {
                    r = 0;
                }
                int x = -r * (36864 + FixedMath.randomRange(0, 4096));
                for (int col = 0; col <= r; col++) {
                    SpriteBody body = cells[order[pos++]];
                    body.moveTo(x, 45056, y);
                    body.setVelocity(0, 0, 0);
                    addChild(body);
                    x += 73728 + FixedMath.randomRange(0, 8192);
                }
                y += 73728 + FixedMath.randomRange(0, 8192);
            }
            highlightIndex = 0;
        } else {
            int[] order = new int[15];
            for (int i = 0; i < 15; i++) {
                order[i] = i;
            }
            order[4] = 7;
            order[7] = 4;
            order[0] = 10;
            order[10] = 0;
            for (int pass = 0; pass < 3; pass++) {
                for (int i = 0; i < 13; i++) {
                    if (i != 4 && i != 10) {
                        int j = FixedMath.randomRange(i + 1, 13);
                        if (j != 4 && j != 10) {
                            int tmp = order[i];
                            order[i] = order[j];
                            order[j] = tmp;
                        }
                    }
                }
            }
            int pos = 0;
            int y = 768000;
            for (int row = 0; row < 5; row++) {
                int x = -row * (36864 + FixedMath.randomRange(0, 4096));
                for (int col = 0; col <= row; col++) {
                    SpriteBody body = cells[order[pos++]];
                    body.moveTo(x, 45056, y);
                    body.setVelocity(0, 0, 0);
                    addChild(body);
                    x += 73728 + FixedMath.randomRange(0, 8192);
                }
                y += 73728 + FixedMath.randomRange(0, 8192);
            }
        }
        cursorCell.moveTo(FixedMath.randomRange(-8192, 8192), 45056, -1152000);
        cursorCell.setVelocity(0, 0, 0);
        addChild(cursorCell);
        playerSprite.moveTo(cursorCell.posX, 45056, cursorCell.posZ);
        spinHeading(-heading);
        addChild(playerSprite);
        playerTurn = true;
        eightBallPotted = false;
        keepTurn = false;
        firstMove = true;
        foul = false;
        rightTurn = false;
        leftTurn = false;
        if (gameMode == 0) {
            scoreLabelLeft.setText(Strings.get(409));
        } else {
            scoreLabelLeft.setText("");
        }
        scoreLabelLeft.setValue(0);
        scoreLabelLeft.setPosition(4, 4);
        addChildOnTop(scoreLabelLeft);
        scoreLabelRight.setValue(0);
        if (gameMode == 0) {
            scoreLabelRight.setText(Strings.get(417));
        } else {
            scoreLabelRight.setText("");
        }
        updateScoreLabels();
        if (gameMode != 1)
            addChildOnTop(scoreLabelRight);
        scoreDiff = 0;
        savedScoreDiff = 0;
        refreshControls();
        saveBallPositions();
        resetTurn();
    }

    private final void resetTurn() {
        cameraYaw = 0;
        setupBoard(true);
        if (!replaying)
            setReplaying(true);
    }

    private final boolean isPathClear(SpriteBody from, SpriteBody to, int x, int y) {
        int fx = from.posX;
        int fy = from.posZ;
        for (int slot = 0; slot < 15; slot++) {
            SceneNode node = cells[slot];
            if (node.hasParent() && node != from && node != to) {
                if (SpriteBody.segmentDistance(node.posX, node.posZ, fx, fy, x, y) <= 165888)
                    return false;
            }
        }
        return true;
    }

    private final int evaluateDirection(SpriteBody body, int dir) {
        int dx = 0;
        int dy = 0;
        switch (dir) {
            case 0:
                dx = -819200;
                dy = 1589248;
                break;
            case 1:
                dx = 819200;
                dy = 1589248;
                break;
            case 2:
                dx = -819200;
                dy = 0;
                break;
            case 3:
                dx = 819200;
                dy = 0;
                break;
            case 4:
                dx = -819200;
                dy = -1589248;
                break;
            case 5:
                dx = 819200;
                dy = -1589248;
                break;
            default:
                break;
        }
        if (isPathClear(body, null, dx, dy)) {
            int angle = angleFromNode(body, dx, dy);
            aimAngle = angle;
            if (angle < 0) {
                angle = -angle;
            }
            if (dir != 2 && dir != 3 || angle >= 4095 && angle <= 12285)
                return Vector3.approxNorm(body.posX - dx, 0, body.posZ - dy);
        }
        int dx2;
        if (dx > 0) {
            dx2 = -2248704 - dx;
        } else {
            dx2 = 2248704 - dx;
        }
        int dy2 = dy;
        if (isPathClear(body, null, dx2, dy2)) {
            aimAngle = angleFromNode(body, dx2, dy2);
            return Vector3.approxNorm(body.posX - dx2, 0, body.posZ - dy2);
        }
        int dy3;
        if (dy > 0) {
            dy3 = -4608000 - dy;
        } else {
            dy3 = 4608000 - dy;
        }
        int dx3 = dx;
        if (isPathClear(body, null, dx3, dy3)) {
            aimAngle = angleFromNode(body, dx3, dy3);
            return Vector3.approxNorm(body.posX - dx3, 0, body.posZ - dy3);
        }
        return Integer.MAX_VALUE;
    }

    final void playClick() {
        if (MenuView.touchMode)
            playSound(Strings.get(433));
    }

    private final void setHeading(int arg) {
        heading = 0;
        spinHeading(arg);
    }

    private final void moveForward(int amount) {
        Vector3 offset = this.scratchVector;
        offset.setComponents(0, 0, amount);
        playerSprite.transform(offset);
        playerSprite.posX += offset.xComp;
        playerSprite.posY += offset.yComp;
        playerSprite.posZ += offset.zComp;
    }

    private final void spinHeading(int amount) {
        heading += amount;
        heading &= 0x7fff;
        playerSprite.setIdentity();
        playerSprite.translate(0, 0, -1638400);
        playerSprite.rotateX(-546);
        playerSprite.rotateY(-heading);
        if (replaying)
            return;
        int delta = cameraYaw - heading & 0x7fff;
        if (pointerX != 0) {
            if (delta > 30038 || delta < 2730)
                return;
        } else if (delta > 31676 || delta < 1092) {
            return;
        }
        cameraYaw = heading;
        requestRedraw();
    }

    private final void handleMoveKey(char arg) {
        gameOver = false;
        foul = false;
        pocketMask = 0;
        firstContactSeen = false;
        pendingRedraw = false;
        int speed = 0;
        int sin = FixedMath.sineLookup(heading);
        int cos = FixedMath.cosineLookup(heading);
        int savedX = this.velocityDirX;
        int savedY = this.velocityDirY;
        if (playerTurn) {
            if (this.pointerY != 0) {
                int touchX = this.pointerX;
                int touchY = this.pointerY;
                int ticks = 0;
                int spins = 0;
                int nx, ny, lift;
                do {
                    int frame = this.frameDelta;
                    if (frame > 100)
                        frame = 100;
                    nx = cursorCell.posX;
                    lift = 45056;
                    ny = cursorCell.posZ;
                    if (savedX != 0) {
                        nx += savedX * cos >> 1;
                        ny -= savedX * sin >> 1;
                    } else {
                        lift += savedY * 32768 / 2;
                    }
                    if (ticks != 0) {
                        int ax = dragX;
                        if (ax < 0) {
                            ax = -ax;
                        }
                        int ay = dragY;
                        if (ay < 0) {
                            ay = -ay;
                        }
                        int bump = 0;
                        if (ax > ay) {
                            if (dragX < -1) {
                                if (savedX == 1) {
                                    bump = 1;
                                } else {
                                    showLabel(Strings.get(60));
                                    savedX = -1;
                                    savedY = 0;
                                }
                            } else if (ax > 1) {
                                if (savedX == -1) {
                                    bump = 1;
                                } else {
                                    showLabel(Strings.get(70));
                                    savedX = 1;
                                    savedY = 0;
                                }
                            }
                        } else if (dragY < -1) {
                            if (savedY == -1) {
                                bump = 1;
                            } else {
                                showLabel(Strings.get(81));
                                savedX = 0;
                                savedY = 1;
                            }
                        } else if (ay > 1) {
                            if (savedY == 1) {
                                bump = 1;
                            } else {
                                showLabel(Strings.get(90));
                                savedX = 0;
                                savedY = -1;
                            }
                        }
                        if (bump != 0) {
                            showLabel(Strings.get(100));
                            savedX = 0;
                            savedY = 0;
                        }
                        touchX += dragX;
                        touchY += dragY;
                        dragX = 0;
                        dragY = 0;
                        playerSprite.moveTo(nx, lift, ny);
                        moveForward(-spins);
                        this.velocityDirX = savedX;
                        this.velocityDirY = savedY;
                    } else {
                        if (dragY != 0) {
                            int step = dragY * frame * (width < 320 ? 256 : 128);
                            spins += step;
                            if (spins > 1048576) {
                                step -= spins - 1048576;
                                spins = 1048576;
                            }
                            if (spins < 0) {
                                if (spins < -32768 && dragX >= -1 && dragX <= 1) {
                                    showLabel(Strings.get(100));
                                    ticks = 1;
                                }
                                spins = 0;
                                playerSprite.moveTo(nx, lift, cursorCell.posZ);
                            } else {
                                statusLabel.removeFromParent();
                                moveForward(-step);
                            }
                            dragY = 0;
                        }
                        if (dragX != 0) {
                            playerSprite.moveTo(nx, lift, cursorCell.posZ);
                            spinHeading(-dragX * frame >> (width < 320 ? 1 : 2));
                            moveForward(-spins);
                            sin = FixedMath.sineLookup(heading);
                            cos = FixedMath.cosineLookup(heading);
                            if (replaying) {
                                int delta = cameraYaw - heading & 0x7fff;
                                if (delta <= 30038 && delta >= 2730) {
                                    setReplaying(false);
                                    cameraYaw = heading;
                                    resetCamera();
                                }
                            }
                            dragX = 0;
                        }
                    }
                } while (continueLoop() && isKeyDown(arg));
                if (spins <= 131072) {
                    playerSprite.moveTo(nx, lift, ny);
                    updateMenu();
                    if (!replaying && cameraYaw != heading) {
                        cameraYaw = heading;
                        requestRedraw();
                    }
                    return;
                }
                speed = spins * 6;
                if (speed > 6291456) {
                    speed = 6291456;
                }
                sin = FixedMath.sineLookup(heading);
                cos = FixedMath.cosineLookup(heading);
            } else {
                do {
                    int step = this.frameDelta * 512;
                    char dir = nextKey();
                    int quarter = step >> 2;
                    switch (dir) {
                        case '\u0001':
                        case '4':
                            playerSprite.posX -= FixedMath.fixedMultiply(cos, quarter);
                            playerSprite.posZ += FixedMath.fixedMultiply(sin, quarter);
                            savedX = -1;
                            savedY = 0;
                            break;
                        case '\u0002':
                        case '6':
                            playerSprite.posX += FixedMath.fixedMultiply(cos, quarter);
                            playerSprite.posZ -= FixedMath.fixedMultiply(sin, quarter);
                            savedX = 1;
                            savedY = 0;
                            break;
                        case '\u0003':
                        case '2':
                            playerSprite.posY += quarter;
                            savedX = 0;
                            savedY = 1;
                            break;
                        case '\u0004':
                        case '8':
                            playerSprite.posY -= quarter;
                            savedX = 0;
                            savedY = -1;
                            break;
                        default:
                            break;
                    }
                    speed += step * 6;
                    if (speed > 6291456) {
                        speed = 6291456;
                        break;
                    }
                    moveForward(-step);
                } while (continueLoop() && isKeyDown(arg));
            }
        } else {
            waitFrames(500);
            int base = bestCost;
            int limit = base + ((base >> 2) + 262144);
            while (true) {
                int step = this.frameDelta * 512;
                speed += step * 6;
                if (speed > 6291456) {
                    int capped = 6291456;
                } else {
                    moveForward(-step);
                    if (continueLoop() && speed < limit) {
                        continue;
                    }
                }
                speed = limit;
                break;
            }
        }
        if (gameOver)
            return;
        if (playerTurn) {
            statusLabel.removeFromParent();
            closeMenu();
        }
        playSound(Strings.get(108));
        playerSprite.moveTo(cursorCell.posX, 45056, cursorCell.posZ);
        spinHeading(0);
        cursorCell.setVelocity(FixedMath.fixedMultiply(sin, speed), savedY == -1 ? speed >> 1 : 0, FixedMath.fixedMultiply(cos, speed));
        int quarterSpeed = speed >> 2;
        if (savedX != 0) {
            velX = FixedMath.fixedMultiply(savedX * cos, quarterSpeed);
            velY = FixedMath.fixedMultiply(savedX * sin, quarterSpeed);
        } else if (savedY != 0) {
            velX = FixedMath.fixedMultiply(savedY * sin, quarterSpeed);
            velY = FixedMath.fixedMultiply(savedY * cos, quarterSpeed);
        }
        if (width <= 360 || height <= 360)
            messageSprite.removeFromParent();
        for (int waited = 0; advanceFrame() && waited < 500 && !clipped; waited += this.frameDelta)
            ;
        if (gameOver)
            return;
        removeChild(playerSprite);
        while (advanceFrame()) {
            if (clipped && !replaying)
                resetTurn();
        }
        while (advanceFrame())
            ;
        this.velocityDirX = 0;
        this.velocityDirY = 0;
        velX = 0;
        velY = 0;
        if (gameOver)
            return;
        if (gameMode == 3 && !firstContactSeen && !foul) {
            showLabel(Strings.get(118));
            playSound(Strings.get(132));
            if (!playerTurn)
                showPortrait(40);
            foul = true;
            pendingRedraw = true;
            paint();
            waitFrames(250);
        }
        if (foul) {
            keepTurn = false;
            eightBallPotted = false;
            relaxPosition(cursorCell, FixedMath.randomRange(-32768, 32768), -1152000);
            if (!cursorCell.hasParent())
                addChild(cursorCell);
            int lastY = 768000;
            if (gameMode == 3) {
                if ((pocketMask & 0x100) != 0) {
                    SpriteBody pocket = cells[8];
                    relaxPosition(pocket, FixedMath.randomRange(-8192, 8192), lastY);
                    int pocketY = pocket.posZ + 73728;
                    addChild(pocket);
                    removePoint(playerTurn);
                }
            } else {
                for (int slot = 0; slot < 15; slot++) {
                    if ((pocketMask & 1 << slot) != 0) {
                        SpriteBody pocket = cells[slot];
                        relaxPosition(pocket, FixedMath.randomRange(-8192, 8192), lastY);
                        lastY = pocket.posZ + 73728;
                        addChild(pocket);
                        if (gameMode == 0) {
                            if (slot < 7) {
                                if (!rightTurn && !leftTurn) {
                                    removePoint(true);
                                } else {
                                    removePoint(rightTurn);
                                }
                            } else if (slot >= 8) {
                                if (!rightTurn && !leftTurn) {
                                    removePoint(false);
                                } else {
                                    removePoint(leftTurn);
                                }
                            } else {
                                removePoint(playerTurn);
                            }
                        } else {
                            removePoint(playerTurn);
                        }
                    }
                }
            }
        }
        if (scoreLabelLeft.getValue() != 0 && isTrialExpired()) {
            showPauseMenu();
            if (isTrialExpired()) {
                clearSavedBoard();
                layoutBoard();
                return;
            }
        }
        firstMove = false;
        if (gameMode == 1)
            keepTurn = true;
        if (!keepTurn)
            playerTurn = !playerTurn;
        velX = 0;
        velY = 0;
        saveBallPositions();
        if (!playerTurn && !messageSprite.hasParent()) {
            closeMenu();
            if (gameMode != 0 || leftTurn || rightTurn) {
                scoreLabelLeft.setBrightness(16384);
                scoreLabelRight.setBrightness(32768);
            }
            resetTurn();
            if (scoreDiff - savedScoreDiff > 0) {
                showPortrait(40);
            } else {
                showPortrait(38);
            }
            paint();
        }
        int bestSlot;
        if (gameMode == 2 && (scoreLabelLeft.getValue() >= 8 || scoreLabelRight.getValue() >= 8)) {
            bestSlot = -1;
        } else {
            bestSlot = findBestCell();
        }
        boolean pending = gameMode == 3 && !cells[8].hasParent();
        if (bestSlot != -1 && !eightBallPotted && !pending) {
            if (keepTurn) {
                keepTurn = false;
                if (playerTurn && gameMode != 1)
                    playSound(Strings.get(174));
            }
            refreshControls();
            if (playerTurn) {
                cameraYaw = heading;
                resetCamera();
            } else {
                resetTurn();
            }
            if (playerTurn && foul)
                runDragLoop();
            if (!playerSprite.hasParent())
                addChild(playerSprite);
            playerSprite.moveTo(cursorCell.currentX(), 45056, cursorCell.currentZ());
            return;
        }
        output.setActive(true);
        if (gameMode != 1) {
            boolean flag;
            if (gameMode == 0) {
                flag = playerTurn && bestSlot == -1 || !playerTurn && eightBallPotted && bestSlot != -1;
            } else if (gameMode == 3) {
                flag = playerTurn;
            } else {
                flag = scoreDiff > 0;
            }
            if (eightBallPotted && bestSlot != -1) {
                showLabel(Strings.get(143));
            } else if (pending && bestSlot != -1) {
                showLabel(Strings.get(150));
            } else {
                statusLabel.removeFromParent();
            }
            playSound(Strings.get(162));
            if (flag) {
                showPortrait(40);
            } else {
                showPortrait(39);
            }
            resetTurn();
            recordResult(flag);
            showResult(flag);
        }
        output.setActive(false);
        layoutBoard();
    }

    public final void releaseResources() {
        Model.reset();
        SpriteBody.renderer = null;
        MenuView.icons = null;
    }

    // The first save word holds the day of the first run, the second the entered code.
    private final boolean isTrialExpired() {
        if (noSaveDataFlag)
            return false;
        int firstDay = readSaveWord(0);
        int code = readSaveWord(1);
        int diff = (code & 0x3fff) - firstDay;
        if (diff >= -1 && diff < 15)
            return false;
        return code != 55205;
    }

    private final boolean needsNewGame() {
        return !finished && readSaveWord(5) == 32767;
    }

    private final void rotateCamera(int amount) {
        cameraYaw += amount;
        requestRedraw();
    }

    private final void showHelp() {
        dragY = 0;
        TextNode scrollLabel = new TextNode();
        scrollLabel.setColor(-2143272832);
        scrollLabel.setZOrder(-2);
        int screenW = this.width;
        int frameX = screenW - (screenW >> 2);
        scrollLabel.setSize(frameX, 0);
        if (MenuView.touchMode) {
            scrollLabel.loadTextResource(output, Strings.get(662));
        } else {
            scrollLabel.loadTextResource(output, Strings.get(676));
        }
        frameX += 12;
        scrollLabel.setSize(frameX, scrollLabel.getHeight());
        showOverlay(scrollLabel);
        int scrollY = (scrollLabel.getOffsetX() >> 15) + frameX - 12;
        SceneNode topMark = new SceneNode();
        topMark.initFromArchive(archive, 22);
        topMark.setPosition(scrollY, 6);
        topMark.setZOrder(-3);
        addChild(topMark);
        SceneNode midMark = new SceneNode();
        midMark.initFromArchive(archive, 20);
        midMark.setPosition(scrollY, 64);
        midMark.setZOrder(-3);
        SceneNode botMark = new SceneNode();
        botMark.initFromArchive(archive, 21);
        botMark.setPosition(scrollY, height - 10);
        botMark.setZOrder(-3);
        int offsetX = this.width - frameX << 14;
        int offsetY = 0;
        scrollLabel.setPositionRaw(offsetX, offsetY);
        int lineHeight = TextNode.getDefaultFont().getLineHeight();
        int maxScroll = (height / lineHeight - 1) * lineHeight << 15;
        while (isRunning() && !tick()) {
            if (offsetY < 0) {
                if (!midMark.hasParent()) {
                    addChild(midMark);
                }
            } else {
                midMark.removeFromParent();
            }
            int rowY = (offsetY >> 15) + scrollLabel.getHeight();
            if (rowY > height) {
                if (!botMark.hasParent()) {
                    addChild(botMark);
                }
            } else {
                botMark.removeFromParent();
            }
            paint();
            sleepFrame(64);
            char key = nextKey();
            if (pointerX != 0) {
                if (key == '\u0005') {
                    boolean near = pointerX > scrollY - 24 && pointerX < scrollY + 32;
                    if (near && midMark.hasParent() && pointerY >= midMark.clipTop && pointerY < midMark.clipBottom + 24) {
                        key = '\u0003';
                    } else if (near && botMark.hasParent() && pointerY > botMark.clipTop - 24 && pointerY < botMark.clipBottom + 24) {
                        key = '\u0004';
                    } else if (!near || pointerY <= topMark.clipTop - 6 || pointerY >= topMark.clipBottom + 24) {
                        key = '\0';
                    }
                }
                if (key != '\0') {
                    playClick();
                    pointerX = 0;
                    dragY = 0;
                }
            }
            if (key == '2' || key == '\u0003' || key == '\u0001') {
                if (offsetY < 0) {
                    offsetY += maxScroll;
                    if (offsetY > 0) {
                        offsetY = 0;
                    }
                }
                scrollLabel.setPositionRaw(offsetX, offsetY);
            } else if (key == '8' || key == '\u0004' || key == '\u0002') {
                if (rowY > height) {
                    offsetY -= maxScroll;
                }
                scrollLabel.setPositionRaw(offsetX, offsetY);
            } else if (dragY != 0) {
                offsetY += dragY << 15;
                int minOffset = height - scrollLabel.getHeight() << 15;
                if (offsetY > 0) {
                    offsetY = 0;
                } else if (offsetY < minOffset) {
                    offsetY = minOffset;
                }
                scrollLabel.setPositionRaw(offsetX, offsetY);
                dragX = 0;
                dragY = 0;
            } else if (key != '\0') {
                break;
            }
        }
        removeChild(scrollLabel);
        topMark.removeFromParent();
        midMark.removeFromParent();
        botMark.removeFromParent();
    }

    private final void buildScene() {
        int pad = 0;
        MenuView.touchMode = true;
        if (width >= 176 && height >= 176)
            pad = 48;
        gameMode = 2;
        BitmapFont font = new BitmapFont();
        String fontName;
        if (width > 360 && height > 360) {
            fontName = Strings.get(754);
        } else if (width >= 240 && height > 160) {
            fontName = Strings.get(762);
        } else {
            pad = 0;
            fontName = Strings.get(770);
        }
        if (!font.loadFont(output, fontName))
            FixedMath.debugPrint(fontName);
        TextNode.setDefaultFont(font);
        TextNode.setDefaultTextColor(-1);
        MenuView.setDefaultColor(-2143272832);
        SceneNode.indent = 2;
        archive = new ArchiveReader(output, Strings.get(778), 0);
        if (output.getSiteName().equals(Strings.get(782)))
            noSaveDataFlag = true;
        buildBackground();
        scoreLabelLeft = createLabel("");
        scoreLabelRight = createLabel("");
        loadSaveData();
        scoreLabelLeft.setPosition(4, 4);
        updateScoreLabels();
        messageSprite = new SceneNode();
        messageSprite.setZOrder(-1);
        solver = new ConstraintSolver();
        Model.load(Strings.get(789), archive);
        playerSprite = loadModel(Strings.get(793));
        playerSprite.model.specular = true;
        cursorCell = new SpriteBody();
        loadModelInto(Strings.get(797), cursorCell);
        cursorCell.model.radius = 36864;
        cursorCell.model.specular = true;
        addBoardSprites(cursorCell);
        restoreBallPosition(cursorCell, 0);
        cells = new SpriteBody[15];
        for (int i = 14; i >= 0; i--) {
            SpriteBody body = new SpriteBody();
            body.tag = i + 1;
            addBoardSprites(body);
            body.textureData = archive.getEntry(i).pixels;
            body.model = cursorCell.model;
            cells[i] = body;
            solver.addBody(body);
            restoreBallPosition(body, i + 1);
            if (body.hasParent()) {
                highlightIndex = i;
            }
        }
        solver.addBody(cursorCell);
        if (cursorCell.posX == 0 && cursorCell.posZ == 0 && cells[0].posX == 0 && cells[0].posZ == 0) {
            clearSavedBoard();
        } else if (!playerTurn) {
            findBestCell();
        }
        tableLayer = new SoftwareRasterizer();
        rootNode = tableLayer;
        tableLayer.hasCachedTransform = true;
        tableLayer.setZOrder(Integer.MAX_VALUE);
        tableLayer.addChild(loadModel(Strings.get(808)));
        SceneNode board = loadModel(Strings.get(818));
        board.model.scaleShade(114688);
        tableLayer.addChild(board);
        board.posY = -786432;
        statusLabel = new TextNode();
        statusLabel.setDigitCapacity(2);
        MenuView menu = new MenuView();
        menuView = menu;
        if (pad != 0) {
            MenuView.icons = archive;
            menu.cellSize = pad;
            menu.color = 0;
            menu.createIcon(48, 23);
            menu.createIcon(50, 20);
            menu.createIcon(49, 24);
            menu.createIcon(56, 21);
            menu.createIcon(55, 25);
            menu.createIcon(52, 19);
            menu.createIcon(54, 18);
            menu.createIcon(53, 26);
        } else {
            menu.createItem(Strings.get(824));
            menu.createItemWithValue(Strings.get(831), 20);
            menu.createItemWithValue(Strings.get(836), 21);
            menu.createItemWithValue(Strings.get(843), 19);
            menu.createItem(Strings.get(850));
            menu.createItemWithValue(Strings.get(858), 18);
            menu.createItem(Strings.get(866));
            menu.createItem(Strings.get(871));
            if (!MenuView.touchMode) {
                menu.createItem(Strings.get(877));
                menu.createItem(Strings.get(885));
            }
            if (MenuView.touchMode)
                layoutMenuItems(menu);
        }
    }

    private final boolean hasPendingInput() {
        char key = nextKey();
        if (key == '\0')
            return false;
        if (key < '\u0005')
            return false;
        if (pointerX != 0)
            playClick();
        return true;
    }

    private final void requestRedraw() {
        if (replaying)
            setReplaying(false);
        placeCamera(cursorCell.posX, cursorCell.posY, cursorCell.posZ);
    }

    private final void resetCamera() {
        cameraPitch = 1820;
        if (width >= 1024) {
            throttle = 3145728;
        } else {
            throttle = 2359296;
        }
        requestRedraw();
    }

    private final void placeCamera(int x, int y, int z) {
        applyCamera();
        Vector3 offset = this.scratchVector;
        offset.setComponents(0, 0, throttle);
        transform(offset);
        posX = x + offset.xComp;
        posY = y + offset.yComp;
        posZ = z - offset.zComp;
    }

    private final void layoutMenuItems(MenuView menu) {
        int width = this.width;
        if (!MenuView.touchMode)
            return;
        SceneNode list = menu.getActiveItem();
        SceneNode oldList = menu.firstChild;
        menu.firstChild = null;
        menu.color = 0;
        int itemWidth = menu.width;
        int rowHeight = 28;
        if (itemWidth > 120) {
            rowHeight = 27;
        }
        int maxHeight = 64512;
        int height = this.height;
        if (MenuView.touchMode && height > width) {
            height = width;
        }
        int scale = (height << 15) / menu.height;
        if (scale < 32768) {
            scale = 32768;
        } else if (scale > 98304) {
            scale = 98304;
        }
        SceneNode next;
        for (; oldList != null; oldList = next) {
            SceneNode copy = new SceneNode();
            copy.tag = oldList.tag;
            menu.addChildOnTop(copy);
            if (oldList == list) {
                list = null;
                menu.selected = copy;
            }
            SceneNode item = new SceneNode();
            item.initFromArchive(archive, rowHeight);
            int itemW = item.width;
            menu.width = item.width;
            copy.width = itemW;
            copy.height = item.height;
            int rowOffset = FixedMath.fixedMultiply(scale, oldList.offsetY) >> 15;
            copy.setPosition(0, rowOffset);
            menu.height = rowOffset + item.height;
            next = oldList.nextSibling;
            int childIndex = oldList.frame;
            int childOffset = 0;
            if (childIndex != -1) {
                int childData = oldList.alpha;
                oldList.parent = null;
                int childTag = oldList.tag;
                oldList = new SceneNode();
                oldList.tag = childTag;
                oldList.initFromArchive(archive, childIndex);
                oldList.alpha = childData;
            } else {
                childOffset = -1;
            }
            oldList.setPosition(itemW - oldList.width >> 1, (item.height - oldList.height + 1 >> 1) + childOffset);
            item.setZOrder(1);
            copy.addChild(item);
            oldList.parent = null;
            copy.addChild(oldList);
        }
    }

    private final char handleInputChar(char arg) {
        char mapped = handleMenuKey(menuView, arg);
        switch (mapped) {
            case '\u0003':
            case '\u0004':
                return '\0';
            case '\u0006':
            case '\b':
            case '0':
                runMenuLoop(mapped == '\b', false);
                cursorActive = false;
                updateMenu();
                return '\0';
            case '\n':
            case ' ':
            case '5':
                return arg;
            case 'h':
                cursorActive = false;
                updateMenu();
                return '\0';
            default:
                return mapped;
        }
    }

    private final void updateMenu() {
        MenuView menu = menuView;
        if (menu == null)
            return;
        int mode = menu.cellSize;
        if (mode == 0 && menu.getSelectedIndex() == 0) {
            menu.selectCode(57);
        }
        int x;
        if (mode != 0) {
            x = 0;
            menu.layoutItems(width, height);
            if (!menu.hasParent()) {
                addChild(menu);
            }
        } else {
            x = width - menu.getWidth();
        }
        int y;
        if (cursorActive) {
            y = height - menu.getHeight();
        } else if (mode != 0) {
            int offset = menu.firstChild.offsetX >> 15;
            menu.firstChild.setPosition(offset, 0);
            menu.width = mode;
            y = height - mode - offset;
        } else {
            y = height - menu.firstChild.getHeight() - (menu.firstChild.offsetY >> 14);
        }
        if (mode == 0 && !menu.hasParent()) {
            addChild(menu);
        }
        menu.setPosition(x, y);
    }

    private final char handleMenuKey(MenuView menu, char arg) {
        char mapped = menu.handleInput(arg, this.pointerX, this.pointerY);
        if (arg == '\u0005' && this.pointerX != 0 && menu.color == 0 && menu.cellSize == 0) {
            int ix = this.pointerX;
            int iy = this.pointerY;
            while (isKeyDown('\u0005') && isRunning() && !tick()) {
                ix = this.pointerX;
                iy = this.pointerY;
                menu.handlePointer(ix, iy);
                nextFrame();
            }
            mapped = menu.handleInput('\u0005', ix, iy);
            if (mapped >= ' ')
                playClick();
            this.pointerX = 0;
            this.pointerY = 0;
            dragX = 0;
            dragY = 0;
        } else if (mapped >= ' ' && (this.pointerX != 0 || this.pointerY != 0) && !hasPending()) {
            this.pointerX = 0;
            this.pointerY = 0;
            dragX = 0;
            dragY = 0;
            if (arg == '\u0005') {
                playClick();
            }
            paint();
        }
        return mapped;
    }

    private final void runMenuLoop(boolean confirm, boolean allowSkip) {
        output.setActive(true);
        boolean hasSave = isTrialExpired();
        if (hasSave)
            allowSkip = false;
        menuView.removeFromParent();
        MenuView menu = new MenuView();
        menu.createItem(Strings.get(439));
        menu.selectCode(78);
        if (!needsNewGame()) {
            menu.createItem(Strings.get(448));
            menu.selectCode(82);
        }
        if (allowSkip) {
            menu.createItem(Strings.get(455));
        }
        if (muted) {
            menu.createItem(Strings.get(465));
        } else {
            menu.createItem(Strings.get(476));
        }
        menu.createItem(Strings.get(486));
        menu.createItem(Strings.get(491));
        if (hasSave) {
            menu.createItem(Strings.get(497));
        }
        if (!noSaveDataFlag) {
            menu.createItem(Strings.get(504));
            if (confirm) {
                menu.selectCode(69);
            }
        }
        layoutMenuItems(menu);
        showOverlay(menu);
        while (isRunning()) {
            if (tick()) {
                menu.removeFromParent();
                showOverlay(menu);
            }
            switch (handleMenuKey(menu, nextKey())) {
                case '\u0006':
                case '0':
                case 'R':
                    finished = true;
                    menu.removeFromParent();
                    menu.dispose();
                    cursorActive = false;
                    updateMenu();
                    output.setActive(false);
                    return;
                case '\b':
                    if (!confirm) {
                        confirm = true;
                        menu.selectCode(69);
                        break;
                    }
                case 'E':
                    gameOver = true;
                    hidden = true;
                    break;
                case 'A':
                    menu.removeFromParent();
                    showAbout();
                    showOverlay(menu);
                    break;
                case 'H':
                    menu.removeFromParent();
                    showHelp();
                    showOverlay(menu);
                    break;
                case 'N':
                    menu.removeFromParent();
                    finished = true;
                    menu.removeFromParent();
                    if (showModeMenu()) {
                        menu.dispose();
                        return;
                    }
                    showOverlay(menu);
                    break;
                case 'S': {
                    muted = !muted;
                    TextNode label = menu.getSelectedTextItem();
                    if (muted) {
                        label.setText(Strings.get(465));
                    } else {
                        label.setText(Strings.get(476));
                    }
                    if (!allowSkip) {
                        writeSaveData();
                    }
                    break;
                }
                case 'U':
                    menu.removeFromParent();
                    menu.dispose();
                    if (allowSkip) {
                        resetBoard();
                        if (!playerSprite.hasParent()) {
                            addChild(playerSprite);
                        }
                        playerSprite.moveTo(cursorCell.currentX(), 45056, cursorCell.currentZ());
                        statusLabel.removeFromParent();
                        if (!firstMove) {
                            cameraYaw = heading;
                            resetCamera();
                        }
                        gameOver = true;
                        finished = true;
                        cursorActive = false;
                        updateMenu();
                    } else if (hasSave) {
                        showPauseMenu();
                    }
                    return;
                default:
                    break;
            }
            nextFrame();
        }
        menu.removeFromParent();
        menu.dispose();
    }

    private final void closeMenu() {
        if (menuView.cellSize == 0) {
            menuView.removeFromParent();
        } else if (cursorActive) {
            cursorActive = false;
            updateMenu();
            cursorActive = true;
        }
    }

    private final void openDifficulty() {
        MenuView menu = new MenuView();
        menu.createItem(Strings.get(587));
        menu.createItem(Strings.get(599));
        menu.createItem(Strings.get(610));
        menu.createItem(Strings.get(623));
        boolean on = difficulty != 0;
        if (on) {
            menu.createItem(Strings.get(637));
        } else {
            menu.createItem(Strings.get(649));
        }
        menu.selectByIndex(speedLevel);
        layoutMenuItems(menu);
        showOverlay(menu);
        boolean done = false;
        while (!done && isRunning()) {
            if (tick()) {
                menu.removeFromParent();
                showOverlay(menu);
            }
            char key = handleMenuKey(menu, nextKey());
            int selected = menu.getSelectedIndex();
            if (selected < 4) {
                speedLevel = selected;
                if (selected == 0) {
                    difficulty = 38;
                } else if (selected == 1) {
                    difficulty = 35;
                } else if (selected == 2) {
                    difficulty = 32;
                } else {
                    difficulty = 41;
                }
            }
            showPortrait(38);
            switch (key) {
                case '\u0006':
                case '\b':
                case 'S':
                    if (!on) {
                        difficulty = 0;
                    }
                    done = true;
                    break;
                case 'V': {
                    on = !on;
                    TextNode label = menu.getSelectedTextItem();
                    if (on) {
                        label.setText(Strings.get(637));
                        break;
                    }
                    label.setText(Strings.get(649));
                    break;
                }
                default:
                    break;
            }
            nextFrame();
        }
        menu.removeFromParent();
        menu.dispose();
    }

    private final boolean showModeMenu() {
        boolean wasVisible = messageSprite.hasParent();
        showPortrait(38);
        MenuView menu = new MenuView();
        menu.createItem(Strings.get(509));
        menu.createItem(Strings.get(523));
        menu.createItem(Strings.get(534));
        menu.createItem(Strings.get(544));
        if (gameMode == 2) {
            menu.selectCode(83);
        } else if (gameMode == 0) {
            menu.selectCode(69);
        } else if (gameMode == 3) {
            menu.selectCode(78);
        } else {
            menu.selectCode(80);
        }
        menu.createItem(Strings.get(553));
        menu.createItem(Strings.get(562));
        layoutMenuItems(menu);
        showOverlay(menu);
        boolean done = false;
        while (!done && isRunning()) {
            if (tick()) {
                menu.removeFromParent();
                showPortrait(38);
                showOverlay(menu);
            }
            char key = handleMenuKey(menu, nextKey());
            menu.getSelectedTextItem();
            switch (key) {
                case '\u0006':
                case '\b':
                case '0':
                case 'B':
                    menu.removeFromParent();
                    menu.dispose();
                    if (!wasVisible) {
                        messageSprite.removeFromParent();
                    }
                    return false;
                case 'E':
                    gameMode = 0;
                    done = true;
                    break;
                case 'N':
                    gameMode = 3;
                    done = true;
                    break;
                case 'O':
                    menu.removeFromParent();
                    openDifficulty();
                    showOverlay(menu);
                    break;
                case 'P':
                    gameMode = 1;
                    done = true;
                    break;
                case 'S':
                    gameMode = 2;
                    done = true;
                    break;
                default:
                    break;
            }
            nextFrame();
        }
        playSound(Strings.get(567));
        menu.removeFromParent();
        menu.dispose();
        messageSprite.removeFromParent();
        gameOver = true;
        layoutBoard();
        output.setActive(false);
        return true;
    }

    private final Vector3 computeCursorPoint() {
        int depth = 32768;
        int index = pointerY * width + pointerX;
        if (index >= 0 && index < pixelBuffer.length) {
            depth = FixedMath.reciprocalLong(depthBuffer[index]);
        }
        int scale = depth / focalScale;
        int px = (pointerX - (centerX >> 15)) * scale;
        int py = -(pointerY - (centerY >> 15)) * scale;
        AffineMatrix transform = viewMatrix;
        transform.setIdentity();
        transform.rotateY(cameraYaw);
        transform.rotateX(cameraPitch);
        Vector3 point = this.scratchVector;
        point.setComponents(px, py, depth);
        transform.transformPoint(point, point);
        point.addComponents(posX, posY, posZ);
        return point;
    }

    private final void clearSavedBoard() {
        writeSaveWord(5, 32767);
    }

    private final void showPortrait(int mood) {
        if (difficulty == 0)
            return;
        if (!messageSprite.hasParent()) {
            addChild(messageSprite);
        }
        messageSprite.initFromArchive(archive, difficulty + (mood - 38));
        int width = this.width;
        int height = this.height;
        int dw = messageSprite.width - messageSprite.sourceX;
        int dh = messageSprite.height - messageSprite.sourceY;
        if (width <= 320) {
            width += 40;
            if (dh > height)
                dh = height;
        }
        messageSprite.setPosition(width - dw, height - dh);
        lastInputTime = output.currentTime();
    }

    private final void adjustPitch(int delta) {
        cameraPitch += delta;
        if (cameraPitch < 819) {
            cameraPitch = 819;
        } else if (cameraPitch > 8190) {
            cameraPitch = 8190;
        }
        requestRedraw();
    }

    private final void animateMoves() {
        int cellSize = menuView.cellSize;
        if (playerTurn)
            updateMenu();
        while (isRunning()) {
            if (tick()) {
            }
            menuView.handlePointer(pointerX, pointerY);
            char key = nextKey();
            if (key == '\0' && playerTurn) {
                if (isKeyDown('\u0001')) {
                    key = '\u0001';
                } else if (isKeyDown('4')) {
                    key = '4';
                } else if (isKeyDown('\u0002')) {
                    key = '\u0002';
                } else if (isKeyDown('6')) {
                    key = '6';
                } else if (isKeyDown('\u0005') && cursorActive) {
                    SceneNode hit = menuView.getActiveItem();
                    if (hit != null) {
                        key = (char) hit.getTag();
                        if (key != '4' && key != '6') {
                            key = '\0';
                        }
                    }
                }
                if (key != '\0') {
                    if (output.currentTime() - lastKeyTime < 200) {
                        key = '\0';
                    }
                } else {
                    lastKey = '\0';
                }
            }
            while (true) {
                if (key == '\0') {
                    if (playerTurn || !isRunning()) {
                        nextFrame();
                        break;
                    }
                    key = '\u0005';
                }
                if (key != '\0') {
                    if (key == '\u0005' && pointerX != 0) {
                        if ((firstMove || foul || gameMode == 1) && cursorCell.isPointInsideWithMargin(pointerX, pointerY, 0))
                            key = '*';
                        if (menuView.isPointInside(pointerX, pointerY) && !cursorActive) {
                            pointerX = 0;
                            pointerY = 0;
                            cursorActive = true;
                            updateMenu();
                            key = '\0';
                            playClick();
                        }
                    }
                    if (cursorActive) {
                        key = handleInputChar(key);
                    }
                    if (key != lastKey) {
                        lastKey = key;
                        lastKeyTime = output.currentTime();
                    }
                }
                switch (key) {
                    case '\u0001':
                    case '4':
                        spinHeading(32);
                        break;
                    case '\u0002':
                    case '6':
                        spinHeading(-32);
                        break;
                    case '\u0003':
                    case '2':
                        if (!replaying) {
                            resetTurn();
                            cursorIndex--;
                        }
                        moveCursor(1);
                        break;
                    case '\u0004':
                    case '8':
                        if (replaying) {
                            cameraYaw = heading;
                            resetCamera();
                            break;
                        }
                        if (heading != cameraYaw) {
                            cameraYaw = heading;
                            requestRedraw();
                            break;
                        }
                        moveCursor(-1);
                        break;
                    case '\u0005':
                    case '\n':
                    case ' ':
                    case '5':
                        handleKey(key);
                        break;
                    case '\u0006':
                    case '\b':
                    case '0':
                        cursorActive = true;
                        updateMenu();
                        break;
                    case '*':
                        if (firstMove || foul || gameMode == 1) {
                            runDragLoop();
                        }
                        break;
                    case '+':
                    case '1':
                        adjustZoom(589824);
                        break;
                    case '-':
                    case '7':
                        adjustZoom(-589824);
                        break;
                    case '3':
                    case 'u':
                        adjustPitch(256);
                        break;
                    case '9':
                    case 'd':
                        adjustPitch(-256);
                        break;
                    case 'l':
                        rotateCamera(-256);
                        break;
                    case 'r':
                        rotateCamera(256);
                        break;
                    default:
                        break;
                }
                key = nextKey();
            }
        }
    }

    private final void restoreBallPosition(SpriteBody body, int slot) {
        int index = 5 + (slot << 1);
        body.moveTo(readSaveSigned(index) << 9, 45056, readSaveSigned(index + 1) << 9);
        if (body.posX < 3276800) {
            addChild(body);
        }
    }

    private final void resetBoard() {
        restoreBallPositions();
        applySaveData();
        foul = false;
        firstContactSeen = false;
        pendingRedraw = false;
    }

    private final void restoreBallPositions() {
        restoreBallPosition(cursorCell, 0);
        cursorCell.setVelocity(0, 0, 0);
        for (int i = 14; i >= 0; i--) {
            SpriteBody body = cells[i];
            body.removeFromParent();
            body.setVelocity(0, 0, 0);
            restoreBallPosition(body, i + 1);
            if (body.hasParent()) {
                highlightIndex = i;
            }
        }
    }

    private final void saveBallPositions() {
        saveBallPosition(cursorCell, 0);
        for (int i = 0; i < 15; i++) {
            saveBallPosition(cells[i], i + 1);
        }
        packSaveData();
    }

    private final void saveBallPosition(SpriteBody body, int slot) {
        int index = 5 + (slot << 1);
        int x = body.posX;
        int y = body.posZ;
        if (!body.hasParent()) {
            x = 3276800;
        }
        writeSaveWord(index, x >> 9);
        writeSaveWord(index + 1, y >> 9);
    }

    private final void loadSaveData() {
        saveData = new byte[94];
        muted = !output.isReady();
        if (output.loadInto(Strings.get(1), saveData)) {
            applySaveData();
        } else {
            clearSavedBoard();
        }
        if (readSaveWord(0) == 0) {
            int unused = 0;
            writeSaveWord(0, (int) (System.currentTimeMillis() / 86400000) & 0xffff);
        }
    }

    private final int readSaveWord(int index) {
        int offset = index << 1;
        return (saveData[offset] & 0xff) + ((saveData[offset + 1] & 0xff) << 8);
    }

    private final int readSaveSigned(int index) {
        int word = readSaveWord(index);
        if ((word & 0x8000) != 0) {
            word |= 0xffff0000;
        }
        return word;
    }

    private final void applySaveData() {
        int flags = readSaveWord(2);
        rightTurn = (flags & 0x100) != 0;
        leftTurn = (flags & 0x80) != 0;
        playerTurn = (flags & 0x40) != 0;
        int diffCode = flags >> 9;
        if (diffCode == 1) {
            difficulty = 38;
        } else if (diffCode == 2) {
            difficulty = 35;
        } else if (diffCode == 3) {
            difficulty = 32;
        } else if (diffCode == 4) {
            difficulty = 41;
        } else {
            difficulty = 0;
        }
        gameMode = flags >> 3 & 7;
        speedLevel = flags >> 1 & 3;
        if ((flags & 1) != 0) {
            muted = true;
        }
        int scores = readSaveWord(3);
        int rightScore = scores & 0xff;
        int leftScore = scores >> 8;
        scoreLabelLeft.setValue(leftScore);
        scoreLabelRight.setValue(rightScore);
        scoreDiff = leftScore - rightScore;
        if (!rightTurn && (gameMode != 0 || rightTurn || leftTurn)) {
            if (leftTurn) {
                scoreLabelLeft.setText(Strings.get(417));
                scoreLabelRight.setText(Strings.get(409));
            } else {
                scoreLabelLeft.setText("");
                scoreLabelRight.setText("");
            }
        } else {
            scoreLabelLeft.setText(Strings.get(409));
            scoreLabelRight.setText(Strings.get(417));
        }
    }

    private final void writeSaveData() {
        packSaveData();
        if (firstMove)
            clearSavedBoard();
        output.store(Strings.get(1), saveData);
    }

    private final void packSaveData() {
        int diffIndex = difficulty;
        if (diffIndex == 38) {
            diffIndex = 1;
        } else if (diffIndex == 35) {
            diffIndex = 2;
        } else if (diffIndex == 32) {
            diffIndex = 3;
        } else if (diffIndex == 41) {
            diffIndex = 4;
        }
        int flags = diffIndex << 9 | (rightTurn ? 256 : 0) | (leftTurn ? 128 : 0) | (playerTurn ? 64 : 0) | gameMode << 3 | speedLevel << 1;
        if (muted) {
            flags |= 1;
        }
        writeSaveWord(2, flags);
        writeSaveWord(3, scoreLabelLeft.getValue() << 8 | scoreLabelRight.getValue());
        writeSaveWord(4, heading);
    }

    private final void writeSaveWord(int index, int value) {
        int offset = index << 1;
        saveData[offset] = (byte) value;
        saveData[offset + 1] = (byte) (value >> 8);
    }

    private final void showLabel(String arg) {
        statusLabel.setText(arg);
        statusLabel.setDigits((StringBuffer) null);
        statusLabel.setPosition(width - statusLabel.getWidth() >> 1, 4);
        if (!statusLabel.hasParent()) {
            addChildOnTop(statusLabel);
        }
    }

    private final void showLabelWithValue(String arg, int value) {
        showLabel(arg);
        statusLabel.setValue(value);
    }

    private final void finishTurn() {
        setupBoard(!playerTurn);
        addChild(tableLayer);
        playerSprite.moveTo(cursorCell.posX, 45056, cursorCell.posZ);
        if (playerTurn) {
            spinHeading(readSaveWord(4));
        }
        if (playerTurn) {
            cameraYaw = heading;
        }
        addChild(playerSprite);
        addChild(scoreLabelLeft);
        if (gameMode != 1) {
            addChild(scoreLabelRight);
        }
        refreshControls();
        if (playerTurn) {
            resetCamera();
        } else {
            resetTurn();
        }
        finished = true;
    }

    public final void onInit() {
        buildScene();
        waitFrames(400);
        if (needsNewGame()) {
            layoutBoard();
            clearSavedBoard();
        } else {
            finishTurn();
        }
        runMenuLoop(false, false);
        animateMoves();
        writeSaveData();
        releaseResources();
        output.quit();
        output = null;
    }

    private final void addPoint(boolean toLeft) {
        if (toLeft) {
            scoreDiff++;
            scoreLabelLeft.increment();
        } else {
            scoreDiff--;
            scoreLabelRight.increment();
            updateScoreLabels();
        }
    }

    private final void updateScoreLabels() {
        if (gameMode == 0 && !rightTurn && !leftTurn) {
            scoreLabelRight.setPosition(4, 4 + scoreLabelLeft.height);
        } else {
            scoreLabelRight.setPosition(width - scoreLabelRight.width - 4, 4);
        }
    }

    private final void removePoint(boolean fromLeft) {
        if (fromLeft) {
            scoreLabelLeft.decrement();
            scoreDiff--;
        } else {
            scoreLabelRight.decrement();
            updateScoreLabels();
            scoreDiff++;
        }
    }

    private final TextNode createLabel(String text) {
        TextNode label = new TextNode(text);
        label.setDigitCapacity(2);
        return label;
    }

    public final boolean tick() {
        if (super.tick()) {
            setupBoard(replaying);
            if (scoreLabelRight != null) {
                updateScoreLabels();
            }
            if (!playerTurn && messageSprite != null) {
                showPortrait(38);
            }
            if (menuView != null && menuView.hasParent()) {
                updateMenu();
            }
            if (statusLabel != null && statusLabel.hasParent()) {
                statusLabel.setPosition(width - statusLabel.getWidth() >> 1, 0);
            }
            return true;
        }
        return false;
    }

    private final void handleKey(char arg) {
        if (playerTurn && pointerY != 0) {
            Vector3 point = computeCursorPoint();
            int slot = findCellNear(null, point.xComp, point.zComp);
            if (slot != -1) {
                showLabelWithValue(Strings.get(54), slot + 1);
            } else {
                statusLabel.removeFromParent();
            }
            int dx = point.xComp - cursorCell.posX;
            int dz = point.zComp - cursorCell.posZ;
            int angle = angleOf(dx, dz);
            int delta = heading - angle & 0x7fff;
            if (slot == -1 && (point.xComp < -1142784 || point.xComp > 1142784 || point.zComp < -1929216 || point.zComp > 1929216)) {
                if (delta < 10920 || delta > 21840) {
                    while (isRunning() && isKeyDown('\u0005')) {
                        tick();
                        nextFrame();
                        if (dragY != 0) {
                            adjustPitch(-dragY * 16);
                            dragY = 0;
                        }
                        if (dragX != 0) {
                            cameraYaw -= dragX * 16;
                            requestRedraw();
                            dragX = 0;
                        }
                    }
                    return;
                }
            }
            if (slot != -1 || (delta < 10920 || delta > 21840) && point.yComp >= -32768 && point.yComp < 98304 && FixedMath.vectorLength(dx, dz) > 262144) {
                heading = 0;
                spinHeading(angle);
                cameraYaw = heading;
                if (replaying) {
                    resetCamera();
                } else {
                    requestRedraw();
                }
                if (MenuView.touchMode) {
                    return;
                }
                int startTime = output.currentTime();
                do {
                    if (!isRunning()) {
                        break;
                    }
                    tick();
                    nextFrame();
                    if (!isKeyDown('\u0005')) {
                        return;
                    }
                } while (output.currentTime() - startTime <= 200);
            }
        }
        handleMoveKey(arg);
    }

    private final void setupBoard(boolean arg) {
        if (arg) {
            throttle = 4587520;
        }
        int ratio = height * 32768 / width;
        if (ratio <= 22937) {
            setFieldOfView(21626);
        } else if (ratio <= 24576) {
            setFieldOfView(23592);
        } else if (ratio <= 32768) {
            setFieldOfView(21299);
        } else {
            setFieldOfView(19660);
        }
        if (!arg) {
            return;
        }
        if (ratio < 19660) {
            cameraPitch = 1820;
        } else if (ratio < 24576) {
            cameraPitch = 2457;
        } else if (ratio < 32768) {
            cameraPitch = 2730;
        } else {
            cameraPitch = 3094;
        }
        placeCamera(0, 45056, -1152000);
    }

    private final void applyCamera() {
        AffineMatrix transform = this;
        transform.setIdentity();
        transform.rotateX(cameraPitch);
        transform.rotateY(cameraYaw);
    }

    private final void addBoardSprites(SceneNode parent) {
        Material mat = Model.findEntryByName(Strings.get(893));
        if (mat == null) {
            int[] pixels = archive.getEntry(15).pixels;
            int length = pixels.length;
            while (--length >= 0) {
                pixels[length] <<= 24;
            }
            Texture texture = new Texture();
            texture.load(Strings.get(893), pixels, 32, 32, true);
            mat = Model.addEntry(Strings.get(893));
            mat.texture = texture;
        }
        QuadModel quad = this.shadowQuad;
        if (quad == null) {
            quad = new QuadModel();
            this.shadowQuad = quad;
            quad.setQuad(65536, mat.index, -36864, 0, 36864, -36864, 0, -36864, 36864, 0, -36864, 36864, 0, 36864);
        }
        SceneNode tile = new SceneNode();
        tile.model = quad;
        tile.moveTo(0, -36864, 0);
        parent.addChild(tile);
    }

    private final int evaluateMove(int x, int y, int cost) {
        if (speedLevel < 3)
            return cost;
        solver.commitPositions = true;
        boolean side = gameMode != 3;
        int result = cost;
        int limit = cost + (cost >> 2) + 262144;
        if (limit > 6291456) {
            limit = 6291456;
        }
        int angle = angleFromNode(cursorCell, x, y);
        int sinV = FixedMath.sineLookup(angle);
        int cosV = FixedMath.cosineLookup(angle);
        cursorCell.setVelocity(FixedMath.fixedMultiply(sinV, limit), 0, FixedMath.fixedMultiply(cosV, limit));
        if (velocityDirX != 0) {
            velX = FixedMath.fixedMultiply(velocityDirX * cosV, limit >> 2);
            velY = FixedMath.fixedMultiply(velocityDirX * sinV, limit >> 2);
        } else if (velocityDirY != 0) {
            velX = FixedMath.fixedMultiply(velocityDirY * sinV, limit >> 2);
            velY = FixedMath.fixedMultiply(velocityDirY * cosV, limit >> 2);
        }
        boolean moved;
        do {
            solver.solve(100);
            moved = cursorCell.isMoving();
            if (cursorCell.isPocketed()) {
                result = Integer.MAX_VALUE;
            }
            cursorCell.hitCushion = false;
            if (cursorCell.hitBall) {
                applyPendingMoves();
                cursorCell.hitBall = false;
                for (int slot = 0; slot < 15; slot++) {
                    if (cells[slot].hitBall) {
                        cells[slot].hitBall = false;
                        if (!side) {
                            side = true;
                            if (slot != highlightIndex) {
                                result = Integer.MAX_VALUE;
                            }
                        }
                    }
                }
            }
            for (int slot = 0; slot < 15; slot++) {
                SpriteBody body = cells[slot];
                if (body.isMoving()) {
                    moved = true;
                    body.hitCushion = false;
                    body.hitBall = false;
                    if (body.isPocketed() && result != Integer.MAX_VALUE) {
                        result >>= 1;
                        if (gameMode == 0) {
                            if (slot == 7) {
                                result = 0;
                                int from = 0;
                                int to = 8;
                                if (rightTurn) {
                                    from = 8;
                                    to = 15;
                                }
                                for (int other = from; other < to; other++) {
                                    if (cells[other].parent != null) {
                                        result = Integer.MAX_VALUE;
                                        break;
                                    }
                                }
                            }
                        } else if (gameMode == 3 && slot == 8) {
                            result = 0;
                        }
                    }
                }
            }
        } while (moved && result != Integer.MAX_VALUE);
        restoreBallPositions();
        solver.commitPositions = false;
        return result;
    }

    private final void applyPendingMoves() {
        cursorCell.velocity.addComponents(velX, 0, velY);
        velocityDirX = 0;
        velocityDirY = 0;
        velX = 0;
        velY = 0;
    }

    private final boolean advanceFrame() {
        tick();
        char key = nextKey();
        if (key == '\u0005' && pointerX != 0 && menuView.cellSize != 0 && menuView.isPointInside(pointerX, pointerY)) {
            playClick();
            key = '\u0006';
        }
        pointerX = 0;
        pointerY = 0;
        if (key == '\u0006' || key == '0' || key == '\b') {
            runMenuLoop(key == '\b', playerTurn);
        }
        if (!isRunning()) {
            gameOver = true;
        }
        if (gameOver)
            return false;
        solver.solve(frameDelta);
        boolean flag = false;
        if (cursorCell.isPocketed()) {
            foul = true;
            showLabel(Strings.get(357));
            if (playerTurn) {
                playSound(Strings.get(132));
            } else {
                if (width > 176) {
                    showPortrait(40);
                }
                playSound(Strings.get(365));
            }
        } else if (cursorCell.hitBall) {
            applyPendingMoves();
            int count = 1;
            cursorCell.hitBall = false;
            for (int slot = 0; slot < 15; slot++) {
                if (cells[slot].hitBall) {
                    count++;
                    cells[slot].hitBall = false;
                    if (gameMode == 3 && !firstContactSeen) {
                        firstContactSeen = true;
                        if (slot != highlightIndex) {
                            showLabel(Strings.get(118));
                            playSound(Strings.get(132));
                            if (!playerTurn)
                                showPortrait(40);
                            pendingRedraw = true;
                            foul = true;
                        }
                    }
                }
            }
            if (count <= 2) {
                if (cursorCell.speed > 393216) {
                    playEffect(Strings.get(375), 500);
                }
            } else {
                playSound(Strings.get(385));
            }
            flag = true;
        } else if (cursorCell.hitCushion) {
            applyPendingMoves();
            if (!flag && cursorCell.speed > 393216) {
                playEffect(Strings.get(395), 500);
            }
            cursorCell.hitCushion = false;
        }
        for (int slot = 0; slot < 15; slot++) {
            SpriteBody body = cells[slot];
            if (body.hitBall) {
                body.hitBall = false;
                if (!flag && body.speed > 393216) {
                    flag = true;
                    playEffect(Strings.get(375), 500);
                }
            } else if (body.hitCushion) {
                if (!flag && body.speed > 393216) {
                    playEffect(Strings.get(395), 500);
                }
                body.hitCushion = false;
            }
            if (body.isPocketed()) {
                playSound(Strings.get(365));
                pocketMask |= 1 << slot;
                if (gameMode == 0) {
                    if (slot == 7) {
                        eightBallPotted = true;
                        keepTurn = true;
                        addPoint(playerTurn);
                    } else if (firstMove) {
                        keepTurn = true;
                        addPoint(slot <= 7);
                    } else if (slot < 7) {
                        if (!rightTurn && !leftTurn) {
                            assignGroups(!playerTurn);
                        } else if (rightTurn) {
                            if (playerTurn) {
                                keepTurn = true;
                            }
                            addPoint(true);
                        } else {
                            if (!playerTurn) {
                                keepTurn = true;
                            }
                            addPoint(false);
                        }
                    } else if (!rightTurn && !leftTurn) {
                        assignGroups(playerTurn);
                    } else if (leftTurn) {
                        if (playerTurn) {
                            keepTurn = true;
                        }
                        addPoint(true);
                    } else {
                        if (!playerTurn) {
                            keepTurn = true;
                        }
                        addPoint(false);
                    }
                } else if (gameMode == 3) {
                    if (slot == highlightIndex) {
                        do {
                            highlightIndex++;
                        } while (highlightIndex < 9 && !cells[highlightIndex].hasParent());
                    }
                    addPoint(playerTurn);
                    keepTurn = true;
                } else {
                    addPoint(playerTurn);
                    keepTurn = true;
                }
                if (!playerTurn && !foul && keepTurn && width > 176) {
                    showPortrait(39);
                }
            }
        }
        paint();
        sleepFrame(32);
        return sceneChanged;
    }

    private final boolean continueLoop() {
        if (!isRunning()) {
            gameOver = true;
            return false;
        }
        tick();
        nextFrame();
        return true;
    }

    private final void assignGroups(boolean flag) {
        keepTurn = true;
        scoreDiff = 0;
        scoreLabelLeft.setValue(0);
        scoreLabelRight.setValue(0);
        this.leftTurn = flag;
        rightTurn = !flag;
        if (rightTurn) {
            scoreLabelLeft.setText(Strings.get(409));
            scoreLabelRight.setText(Strings.get(417));
        } else {
            scoreLabelLeft.setText(Strings.get(417));
            scoreLabelRight.setText(Strings.get(409));
        }
        updateScoreLabels();
        for (int slot = 0; slot < 15; slot++) {
            if (!cells[slot].hasParent()) {
                if (slot <= 7) {
                    addPoint(rightTurn);
                } else {
                    addPoint(this.leftTurn);
                }
            }
        }
        if (playerTurn) {
            scoreLabelLeft.setBrightness(32768);
        } else {
            scoreLabelRight.setBrightness(32768);
        }
    }

    private final void buildBackground() {
        int step = 128 - (width & 0x7f) >> 1;
        for (int row = 0; row < height; row += 128) {
            for (int col = -step; col < width; col += 128) {
                SceneNode tile = new SceneNode();
                tile.initFromArchive(archive, 16);
                tile.setPosition(col, row);
                addChild(tile);
            }
        }
        SceneNode panel = new SceneNode();
        panel.initFromArchive(archive, 17);
        if (width > 2 * panel.width)
            panel.setScale(65536);
        showOverlay(panel);
        paint();
        removeAllChildren();
        archive.evictRange(16, 17);
    }

    private final void recordResult(boolean won) {
        for (int i = 8; i > 0; i -= 2) {
            writeSaveWord(37 + i, readSaveWord(37 + i - 2));
            writeSaveWord(37 + i + 1, readSaveWord(37 + i + 1 - 2));
        }
        int options = speedLevel;
        if (won) {
            options |= 8;
        }
        writeSaveWord(37, scoreLabelLeft.getValue() << 8 | scoreLabelRight.getValue());
        writeSaveWord(38, options);
    }

    private final void showResult(boolean won) {
        SceneNode panel = new SceneNode();
        panel.setZOrder(-2);
        panel.setColor(-2143272832);
        panel.setSize(TextNode.getDefaultFont().stringWidth(Strings.get(184)), 0);
        if (won) {
            panel.addRightText(Strings.get(199));
        } else {
            panel.addRightText(Strings.get(208));
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 5; i++) {
            int record = readSaveWord(37 + (i << 1));
            if (record != 0) {
                int flags = readSaveWord(37 + (i << 1) + 1);
                buffer.setLength(0);
                buffer.append(String.valueOf(record >> 8));
                buffer.append('\t');
                buffer.append(String.valueOf(record & 0xff));
                buffer.append('\t');
                if ((flags & 8) == 0) {
                    buffer.append(Strings.get(226));
                } else {
                    buffer.append(Strings.get(230));
                }
                int kind = flags & 7;
                if (kind == 0) {
                    buffer.append(Strings.get(234));
                } else if (kind == 1) {
                    buffer.append(Strings.get(238));
                } else if (kind == 2) {
                    buffer.append(Strings.get(242));
                } else {
                    buffer.append(Strings.get(248));
                }
                panel.addText(buffer.toString());
            } else {
                panel.addText(Strings.get(217));
            }
        }
        showOverlay(panel);
        while (isRunning() && !tick()) {
            if (hasPendingInput())
                break;
            nextFrame();
        }
        panel.removeFromParent();
        panel.removeAllChildren();
    }

    private final void refreshControls() {
        statusLabel.removeFromParent();
        if (playerTurn) {
            scoreLabelLeft.setBrightness(32768);
            scoreLabelRight.setBrightness(16384);
            messageSprite.removeFromParent();
            updateMenu();
        } else {
            closeMenu();
            scoreLabelLeft.setBrightness(16384);
            scoreLabelRight.setBrightness(32768);
            if (!messageSprite.hasParent()) {
                if (scoreDiff - savedScoreDiff > 0) {
                    showPortrait(40);
                } else {
                    showPortrait(38);
                }
                savedScoreDiff = scoreDiff;
            } else if (output.currentTime() - lastInputTime > 500) {
                showPortrait(38);
            }
        }
        if (gameMode == 0 && !rightTurn && !leftTurn) {
            scoreLabelLeft.setBrightness(16384);
            scoreLabelRight.setBrightness(16384);
        }
    }

    private final void showPauseMenu() {
        messageSprite.removeFromParent();
        SceneNode panel = new SceneNode();
        panel.setColor(-2143272832);
        panel.setSize(150, 0);
        panel.addRightText(Strings.get(254));
        int row = 6;
        panel.addRightText(Strings.get(272));
        TextNode field = panel.addTextFixed(Strings.get(287), row + 1);
        showOverlay(panel);
        StringBuffer buffer = new StringBuffer(Strings.get(299));
        field.setDigits(buffer);
        int digits = 0;
        if (MenuView.touchMode) {
            int top = panel.height + 16;
            panel.height = top + 128;
            int width = panel.width;
            int centerX = (width >> 1) - 4;
            new SceneNode(panel, archive, 20, centerX, top + 8);
            new SceneNode(panel, archive, 21, centerX, top + 128 - 24);
            top += 54;
            new SceneNode(panel, archive, 26, centerX, top);
            new SceneNode(panel, archive, 19, 16, top);
            new SceneNode(panel, archive, 18, width - 16 - 8, top);
        }
        while (isRunning() && !tick()) {
            char key = nextKey();
            if (key == '\u0005' && pointerX != 0 && MenuView.touchMode) {
                key = '\0';
                for (SceneNode item = panel.firstChild; item != null; item = item.nextSibling) {
                    int tag = item.frame;
                    if (tag != -1 && item.isPointInsideWithMargin(pointerX, pointerY, 16)) {
                        switch (tag) {
                            case 18:
                                key = '\u0002';
                                break;
                            case 19:
                                key = '\u0001';
                                break;
                            case 20:
                                key = '\u0003';
                                break;
                            case 21:
                                key = '\u0004';
                                break;
                            case 26:
                                key = '\u0005';
                                break;
                            default:
                                break;
                        }
                    }
                }
                pointerX = 0;
            }
            boolean up = key == '\u0003';
            if (!up && key != '\u0004') {
                if (key == '\u0002') {
                    key = '0';
                }
            } else if (digits > 0) {
                digits--;
                char current = buffer.charAt(digits);
                buffer.deleteCharAt(digits);
                if (up) {
                    if (current == '9') {
                        key = '0';
                    } else {
                        key = (char) (current + 1);
                    }
                } else if (current == '0') {
                    key = '9';
                } else {
                    key = (char) (current - 1);
                }
            } else {
                key = '0';
            }
            if (key >= '0' && key <= '9') {
                if (digits == row) {
                    buffer.deleteCharAt(0);
                    digits--;
                }
                buffer.insert(digits++, key);
                field.setDigits(buffer);
            } else if (key == '\u0001' || key == '\b' || key == '\u007f' || key == '\b') {
                if (digits > 0) {
                    digits--;
                    buffer.deleteCharAt(digits);
                    field.setDigits(buffer);
                }
            } else if (key == '\u0005' || key == '\n') {
                if (digits > 1) {
                    buffer.deleteCharAt(digits);
                    if (buffer.length() == row) {
                        int parsed = Integer.parseInt(buffer.toString());
                        if (parsed == readSaveWord(1)) {
                            streak++;
                        } else {
                            streak = 0;
                            writeSaveWord(1, parsed);
                        }
                        writeSaveData();
                    }
                }
                break;
            } else if (key == '\u0006') {
                break;
            }
            paint();
            sleepFrame(64);
        }
        panel.removeFromParent();
        panel.removeAllChildren();
        if (buffer.length() > 1 && isTrialExpired()) {
            SceneNode confirm = new SceneNode();
            confirm.setColor(-2143272832);
            confirm.width = TextNode.getDefaultFont().stringWidth(Strings.get(301));
            confirm.addRightText(Strings.get(323));
            confirm.addRightText(Strings.get(342));
            confirm.addRightText(Strings.get(301));
            showOverlay(confirm);
            paint();
            while (isRunning() && !tick()) {
                char key = nextKey();
                if (key == '\u0005' || key == '\u0006' || key == '\n') {
                    break;
                }
                sleepFrame(64);
            }
            removeChild(confirm);
            confirm.removeAllChildren();
            return;
        }
    }

    private final void waitFrames(int frames) {
        pointerX = 0;
        pointerY = 0;
        do {
            sleepFrame(64);
            frames -= frameDelta;
        } while (!hasPendingInput() && frames > 0 && isRunning() && !tick());
    }

    private final void adjustZoom(int amount) {
        throttle -= amount;
        if (throttle < 1179648) {
            throttle = 1179648;
        }
        if (throttle > 7864320) {
            throttle = 7864320;
        }
        requestRedraw();
    }

}
