import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Base of every screen GameCanvas runs, and the owner of the resource pack. The constructor mode
 * picks the screen: -2 the title after start-up, 1 the loader that builds the GameScreen of
 * cursorState, 2 the title after a level, and -3 a GameScreen itself. Menus (0 main, 1 help, 3 and
 * 6 in-level, 8 shop), message boxes and the level title card are drawn here for every screen.
 */
public class Game {
    public static GameCanvas mainCanvas;
    public static int itemHeight;
    public static byte lineHeight;
    // Fonts exist from class initialisation on: IntroCanvas paints with monoFont before any
    // GameCanvas is built.
    public static Font monoFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font hintFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static boolean directionLocked;
    public static boolean addHeld;
    public static boolean removeHeld;
    public static boolean invincible;
    public static boolean powerMode;
    public static DataInputStream packStream;
    public static String[] resourceKeys;
    // Absolute byte offsets of the pack entries.
    public static long[] entryOffsets;
    // Byte lengths of the pack entries.
    public static int[] entryLengths;
    public static boolean resourcesOpened;
    private static long packPosition;
    public static Sprite backgroundSprite;
    public static Image titleImage;
    public static Image logoImage;
    public static Image progressBarImage;
    public static Sprite softKeySprite;
    public static int screenWidth2;
    public static int screenHeight2;
    // The level index 0..40.
    public static int cursorState;
    public static String[] levelFiles = new String[41];
    // Background set (GameScreen.bgMode) of each level.
    private static byte[] levelBackgrounds = new byte[]{0, 0, 0, 7, 5, 4, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0};
    public static int animTick;
    public static String[] hintLines;
    public static int menuCursor;
    public static byte heroType;

    public byte introState;
    public int frameDelay;
    public boolean shown;
    public Sprite[] sprites;
    public int logoY;
    public int canvasHeight;
    public int screenWidth;
    public int screenHeight;
    public int fadeFrameCount = 25;
    public boolean paused;
    public boolean blinkOn;
    public boolean ready;
    public String dateStamp;
    public int levelIndex;
    public int labelWidth;
    public long resumeTime;
    public boolean demoInput;
    public int panelColor = 0x80000000;
    public int menuSelection = -1;
    public boolean menuVisible;
    public boolean shopOpen;
    public int selectedIndex;
    public boolean boxReady;
    public boolean boxClosing;
    public int boxFrame;
    public int boxDirection = 1;
    public int boxOffset;
    public int boxTimer;
    public boolean dialogBusy;
    private byte menuId = -1;
    private int frame;
    private int tickInterval;
    private long lastTick;
    private long blinkTime;
    private boolean prepared;
    private int labelTime;
    private boolean boxTop;
    private Collector[] shopItems;

    static {
        // Files level0.dat to level40.dat, indexed by cursorState.
        for (int i = 0; i < levelFiles.length; i++) {
            levelFiles[i] = "level" + i + ".dat";
        }
    }

    public Game(byte mode) {
        introState = mode;
        screenWidth = GameCanvas.width;
        screenHeight = GameCanvas.height;
        canvasHeight = GameCanvas.height;
        shown = true;
        sprites = Sprite.sprites[22];
        // (canvasHeight - height) >> 1 centres the title: with 320 and 120, 100. init must have
        // loaded titleImage before any Game is built.
        logoY = canvasHeight - titleImage.getHeight() >> 1;
        frameDelay = 4;
    }

    /**
     * Start-up, run once by the GameCanvas constructor: IntroCanvas.startGame dropped the sprite
     * table, so its header is read again before the core sprites and the base art are loaded.
     */
    public static void init() {
        try {
            Sprite.loadSpriteHeader(GameCanvas.width);
            titleImage = loadImage("title.png");
            logoImage = loadImage("logo.png");
            progressBarImage = loadImage("loading_bar.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The core sprites load even if an image above failed.
        Sprite.loadCoreSprites();
        softKeySprite = Sprite.sprites[116][0];
        backgroundSprite = new Sprite("menu_bg.png");
        screenWidth2 = GameCanvas.width;
        screenHeight2 = GameCanvas.height;
        // Tile 0 is ground: flat shape 0, a platform, not solid. A solid tile blocks every
        // horizontal step of a unit whose feet are in its row, so ground must not be solid. The
        // ground row of a column defaults to 0 when it has no solid tile.
        GameScreen.tileBytesBySet[0] = GameScreen.tileBytesSet0 = new byte[256];
        GameScreen.tileBytesBySet[1] = GameScreen.tileBytesSet1 = new byte[256];
        GameScreen.tileBytesBySet[2] = GameScreen.tileBytesSet2 = new byte[256];
        GameScreen.tileBytesBySet[3] = GameScreen.tileBytesSet3 = new byte[256];
        GameScreen.tileBytesBySet[4] = GameScreen.tileBytesSet4 = new byte[256];
        GameScreen.tileBytesBySet[5] = GameScreen.tileBytesSet5 = new byte[256];
        GameScreen.tileBytesBySet[6] = GameScreen.tileBytesSet6 = new byte[256];
        GameScreen.tileBytesBySet[7] = GameScreen.tileBytesSet7 = new byte[256];
        GameScreen.solidTilesBySet[0] = GameScreen.tileFlagsSet0 = new boolean[256];
        GameScreen.solidTilesBySet[1] = GameScreen.tileFlagsSet1 = new boolean[256];
        GameScreen.solidTilesBySet[2] = GameScreen.tileFlagsSet2 = new boolean[256];
        GameScreen.solidTilesBySet[3] = GameScreen.tileFlagsSet3 = new boolean[256];
        GameScreen.solidTilesBySet[4] = GameScreen.tileFlagsSet4 = new boolean[256];
        GameScreen.solidTilesBySet[5] = GameScreen.tileFlagsSet5 = new boolean[256];
        GameScreen.solidTilesBySet[6] = GameScreen.tileFlagsSet6 = new boolean[256];
        GameScreen.solidTilesBySet[7] = GameScreen.tileFlagsSet7 = new boolean[256];
        GameScreen.extraTilesBySet[0] = GameScreen.tileFlagsSet8 = groundTiles();
        GameScreen.extraTilesBySet[1] = GameScreen.tileFlagsSet9 = groundTiles();
        GameScreen.extraTilesBySet[2] = GameScreen.tileFlagsSet10 = groundTiles();
        GameScreen.extraTilesBySet[3] = GameScreen.tileFlagsSet11 = groundTiles();
        GameScreen.extraTilesBySet[4] = GameScreen.tileFlagsSet12 = groundTiles();
        GameScreen.extraTilesBySet[5] = GameScreen.tileFlagsSet13 = groundTiles();
        GameScreen.extraTilesBySet[6] = GameScreen.tileFlagsSet14 = groundTiles();
        GameScreen.extraTilesBySet[7] = GameScreen.tileFlagsSet15 = groundTiles();
        GameScreen.tileFlagsBySet[0] = GameScreen.tileFlagsSet16 = new boolean[256];
        GameScreen.tileFlagsBySet[1] = GameScreen.tileFlagsSet17 = new boolean[256];
        GameScreen.tileFlagsBySet[2] = GameScreen.tileFlagsSet18 = new boolean[256];
        GameScreen.tileFlagsBySet[3] = GameScreen.tileFlagsSet19 = new boolean[256];
        GameScreen.tileFlagsBySet[4] = GameScreen.tileFlagsSet20 = new boolean[256];
        GameScreen.tileFlagsBySet[5] = GameScreen.tileFlagsSet21 = new boolean[256];
        GameScreen.tileFlagsBySet[6] = GameScreen.tileFlagsSet22 = new boolean[256];
        GameScreen.tileFlagsBySet[7] = GameScreen.tileFlagsSet23 = new boolean[256];
        // The save holds one record once level 6 has been passed.
        try {
            // Opening with create true makes an empty store on first start. A store error leaves
            // level6Passed as it was.
            RecordStore store = RecordStore.openRecordStore("progress", true);
            GameScreen.level6Passed = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    private static boolean[] groundTiles() {
        boolean[] flags = new boolean[256];
        // Only tile 0 is flagged in these sets.
        flags[0] = true;
        return flags;
    }

    /**
     * Returns the named pack entry as its own fully read stream, so callers may close the pack or
     * open other entries before they read it. The shared pack stream is only moved forward; a
     * request behind its position reopens the pack.
     */
    public static InputStream openResource(String name) throws IOException {
        return new ByteArrayInputStream(readEntry(name));
    }

    public static Image loadImage(String name) throws IOException {
        byte[] data = readEntry(name);
        return Image.createImage(data, 0, data.length);
    }

    // The event thread loads sprites while it paints (GameScreen's boss icon), so reads take turns.
    private static synchronized byte[] readEntry(String name) throws IOException {
        int index = 0;
        while (index < resourceKeys.length && !resourceKeys[index].equals(name)) {
            index++;
        }
        // An unknown name throws with the name as message.
        if (index == resourceKeys.length) {
            throw new IOException(name);
        }
        long offset = entryOffsets[index];
        // The pack stream only moves forward. A request for an entry behind the current position
        // reopens the pack and starts from offset 0.
        if (packStream == null || packPosition > offset) {
            closeResourceStream();
            packStream = new DataInputStream(Game.class.getResourceAsStream("/resource0.pak"));
        }
        // skip may skip fewer bytes than asked, so it loops. A skip of 0 or less means the pack
        // ended early.
        while (packPosition < offset) {
            long skipped = packStream.skip(offset - packPosition);
            if (skipped <= 0) {
                throw new EOFException(name);
            }
            packPosition += skipped;
        }
        // readFully fills the whole entry or throws.
        byte[] data = new byte[entryLengths[index]];
        packStream.readFully(data);
        // packPosition must track the stream exactly, since the next seek is computed from it.
        packPosition += data.length;
        return data;
    }

    public static synchronized void closeResourceStream() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (IOException ex) {
            }
            packStream = null;
        }
        // With the stream closed, the position is 0 so the next read starts from a fresh open.
        packPosition = 0;
    }

    /**
     * Once per frame from GameCanvas. The mode's deferred loading runs before the first update;
     * update then runs at most once per tick interval.
     */
    public void tick() {
        // The deferred loading runs on the first tick, not in the constructor.
        if (!prepared) {
            prepared = true;
            prepare();
        }
        long now = System.currentTimeMillis();
        // lastTick starts at 0, so the first tick updates. An interval of 0 updates every frame,
        // and 50 at most 20 times a second.
        if (now - lastTick >= tickInterval) {
            lastTick = now;
            update();
        }
    }

    public void setTickInterval(int interval) {
        tickInterval = interval;
    }

    /**
     * The title after a level frees the level sprites; that also drops the title backdrop, which
     * is loaded again.
     */
    public void prepare() {
        if (introState == 2) {
            Sprite.releaseAll();
            backgroundSprite = new Sprite("menu_bg.png");
        }
    }

    public void update() {
        updateBlink();
        if (paused) {
            // Any key resumes, and that key is swallowed.
            if (GameCanvas.keyState != 0) {
                GameCanvas.keyState = 0;
                paused = false;
            }
            return;
        }
        frame++;
        // The loader builds the level once its screen has been shown for two frames.
        if (introState == 1) {
            // The level is built on frame 2 so the loading screen is painted before the blocking
            // load; later frames only wait.
            if (frame == 2) {
                animTick = 0;
                try {
                    mainCanvas.currentScreen = new GameScreen(new DataInputStream(openResource(levelFiles[cursorState])),
                            (byte) 0, levelBackgrounds[cursorState], false, (byte) 0);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return;
        }
        if (menuVisible) {
            updateMenu();
            return;
        }
        // Any key on the title opens the main menu at its first row.
        if (GameCanvas.keyState != 0) {
            GameCanvas.keyState = 0;
            menuCursor = 0;
            openMenu((byte) 0, false);
        }
    }

    public void updateBlink() {
        long now = System.currentTimeMillis();
        // The blink flips at most every 200 ms.
        if (now - blinkTime > 200L) {
            blinkTime = now;
            blinkOn = !blinkOn;
        }
    }

    public void onHide() {
        paused = true;
    }

    /**
     * Loading screen (mode 1, and a GameScreen leaving its level), otherwise the title with the
     * open menu.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (paused) {
            if (blinkOn) {
                // setColor uses the low 24 bits, so -1 is white; anchor 17 is HCENTER | TOP.
                g.setColor(-1);
                g.drawString("\u6e38\u620f\u6682\u505c", screenWidth >> 1, screenHeight >> 1, 17);
            }
            return;
        }
        if (introState == 1) {
            g.drawImage(titleImage, screenWidth >> 1, logoY, 17);
            if (shown) {
                // The spinner moves one frame every frameDelay frames and loops.
                Sprite spinner = sprites[frame / frameDelay % sprites.length];
                spinner.drawAt(g, screenWidth - spinner.frameWidth >> 1, logoY + titleImage.getHeight() + 8);
            }
            return;
        }
        backgroundSprite.drawAt(g, 0, 0);
        g.drawImage(titleImage, screenWidth >> 1, logoY, 17);
        if (menuVisible) {
            paintOverlay(g);
        } else if (blinkOn) {
            g.setColor(-1);
            g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenWidth >> 1, screenHeight - 40, 17);
        }
        softKeySprite.drawAt(g, 0, screenHeight - softKeySprite.frameHeight);
    }

    /**
     * Shows a menu. The cursor is left alone: the in-level menu sets it after this call, the menu
     * without a player before it, and the shop its selection before it.
     */
    public void openMenu(byte id, boolean flag) {
        menuId = id;
        menuVisible = true;
        if (id == 8) {
            // The item types the items tab shows and Collector.collect applies.
            shopItems = new Collector[11];
            for (int i = 0; i < shopItems.length; i++) {
                shopItems[i] = new Collector((byte) i, (byte) 0);
            }
        }
    }

    /**
     * Menu keys: up and down move, fire chooses. In menus 3 and 6 left and right switch the tab
     * while the cursor is on the tab row; in the soul tab a held right or left moves soul between
     * the pool and the selected weapon. The right soft key closes the in-level menus and the shop.
     */
    public void updateMenu() {
        int keys = GameCanvas.keyState;
        // Keys are consumed, so each press acts once.
        GameCanvas.keyState = 0;
        switch (menuId) {
            case 0: {
                if ((keys & 2) != 0) {
                    // +3 mod 4 is one row up with wrap: from 0 to 3.
                    menuCursor = (menuCursor + 3) % 4;
                } else if ((keys & 4) != 0) {
                    menuCursor = (menuCursor + 1) % 4;
                } else if ((keys & 0x60) != 0) {
                    switch (menuCursor) {
                        case 0:
                            startGame(0);
                            break;
                        case 1:
                            // startGame must run before loadProgress, because its reset would wipe
                            // loaded progress. The loader builds the level two frames later, after
                            // the load.
                            if (GameScreen.level6Passed) {
                                startGame(7);
                                loadProgress();
                            }
                            break;
                        case 2:
                            menuId = 1;
                            break;
                        default:
                            Main.stop();
                            break;
                    }
                }
                break;
            }
            case 1:
                if (keys != 0) {
                    menuId = 0;
                }
                break;
            case 3:
            case 6: {
                // Bit 0x80 closes the menu from the tab row or from the rows.
                if ((keys & 0x80) != 0) {
                    closePauseMenu();
                    return;
                }
                int rows = tabRows().length;
                // A negative selection means the cursor is on the tab row. Only menu 3 changes
                // tab; menu 6 keeps the tab it was opened on.
                if (menuSelection < 0) {
                    if ((keys & 8) != 0 && menuId == 3) {
                        menuCursor = (menuCursor + 4) % 5;
                    } else if ((keys & 16) != 0 && menuId == 3) {
                        menuCursor = (menuCursor + 1) % 5;
                    } else if ((keys & 0x24) != 0 && rows > 0) {
                        menuSelection = 0;
                    } else if ((keys & 0x40) != 0) {
                        closePauseMenu();
                        return;
                    }
                } else if ((keys & 2) != 0) {
                    // Up from row 0 leads back to the tab row; down wraps.
                    menuSelection--;
                } else if ((keys & 4) != 0) {
                    menuSelection = (menuSelection + 1) % rows;
                } else if ((keys & 0x40) != 0) {
                    menuSelection = -1;
                } else if ((keys & 0x20) != 0) {
                    choosePauseRow();
                    return;
                } else if ((keys & 16) != 0 && menuCursor == 3) {
                    // Once set, addHeld and removeHeld stay set until closePauseMenu clears them.
                    // Each update while set moves one soul.
                    addHeld = true;
                } else if ((keys & 8) != 0 && menuCursor == 3) {
                    removeHeld = true;
                }
                if (menuSelection >= 0 && (menuCursor == 1 || menuCursor == 3)) {
                    selectedIndex = menuSelection;
                }
                if (menuSelection >= 0 && menuCursor == 3) {
                    Building weapon = (Building) BattleUnit.weaponList.elementAt(selectedIndex);
                    // The pool never goes below 0, and a weapon never goes above its capacity.
                    if (addHeld && MapObject.killScore > 0 && weapon.soul < weapon.capacity) {
                        MapObject.killScore--;
                        weapon.soul++;
                        // A full weapon rises a level, which empties it again below level 4.
                        if (weapon.soul == weapon.capacity && weapon.level < 4) {
                            weapon.levelUp();
                        }
                    }
                    if (removeHeld && weapon.soul > 0) {
                        MapObject.killScore++;
                        weapon.soul--;
                    }
                }
                break;
            }
            case 8: {
                if ((keys & 0x80) != 0) {
                    GameScreen.instance.toggleShop();
                } else if ((keys & 2) != 0) {
                    // Adding length - 1 before the modulo moves up without a negative index.
                    menuSelection = (menuSelection + shopItems.length - 1) % shopItems.length;
                } else if ((keys & 4) != 0) {
                    menuSelection = (menuSelection + 1) % shopItems.length;
                } else if ((keys & 0x60) != 0) {
                    Collector item = shopItems[menuSelection];
                    // One charge per purchase; nothing happens without enough coins.
                    if (MapObject.coins >= item.cost) {
                        MapObject.coins -= item.cost;
                        BattleUnit.addItem(item.type, (byte) 1);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private void startGame(int level) {
        // The statics are reset before the level index is set and the loader is built.
        GameScreen.resetStatics();
        MapObject.resetStats();
        cursorState = level;
        mainCanvas.currentScreen = new Game((byte) 1);
    }

    private void closePauseMenu() {
        addHeld = false;
        removeHeld = false;
        // Lesson 0 tells a player who leaves the menu with weapons unequipped to equip them all.
        if (GameScreen.tutorialActive && GameScreen.tutorialType == 0 && GameScreen.tutorialStep == 4 && weaponCount() < 3) {
            GameScreen.tutorialStep = 9;
        }
        GameScreen.instance.togglePause();
    }

    /**
     * Tab 0 uses an item, 1 equips or unequips a weapon, 2 the treasure, 4 resumes or leaves the
     * level the way a lost level does.
     */
    private void choosePauseRow() {
        switch (menuCursor) {
            case 0:
                BattleUnit.useItem((Collector) BattleUnit.ownedItems.elementAt(menuSelection));
                // A spent item leaves the list: the cursor stays in it, or goes back to the tabs.
                menuSelection = Math.min(menuSelection, BattleUnit.ownedItems.size() - 1);
                break;
            case 1: {
                Building weapon = (Building) BattleUnit.weaponList.elementAt(menuSelection);
                weapon.equipped = !weapon.equipped;
                break;
            }
            case 2:
                // Tab 2 has a row only when primaryItem exists, so it is not null here.
                BattleUnit.primaryItem.equipped = !BattleUnit.primaryItem.equipped;
                break;
            case 4:
                if (menuSelection == 0) {
                    closePauseMenu();
                } else {
                    // Leaving banks the level score into the total before the level is flushed.
                    MapObject.totalScore += MapObject.levelScore;
                    animTick = 0;
                    GameScreen.flushAndCollect(true);
                    GameScreen.resetStatics();
                }
                break;
            default:
                break;
        }
    }

    private String[] tabRows() {
        Vector list = null;
        switch (menuCursor) {
            case 0:
                list = BattleUnit.ownedItems;
                break;
            case 1:
            case 3:
                list = BattleUnit.weaponList;
                break;
            case 2: {
                if (BattleUnit.primaryItem == null) {
                    return new String[0];
                }
                return new String[]{BattleUnit.primaryItem.key + (BattleUnit.primaryItem.equipped ? "  \u5df2\u88c5\u5907" : "")};
            }
            default:
                return new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u8fd4\u56de\u4e3b\u83dc\u5355"};
        }
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            Collector item = (Collector) list.elementAt(i);
            if (menuCursor == 0) {
                rows[i] = item.key + " x" + item.charges;
            } else if (menuCursor == 1) {
                rows[i] = item.key + (((Building) item).equipped ? "  \u5df2\u88c5\u5907" : "");
            } else {
                rows[i] = item.key + "  " + ((Building) item).soul + "/" + ((Building) item).capacity;
            }
        }
        return rows;
    }

    /**
     * Draws the open menu over the current screen: a dimmed panel with a title or tab row, the
     * rows with the chosen one highlighted, and a footer with the money or the soul pool.
     */
    public void paintOverlay(Graphics g) {
        FrameBuffer.drawFrame(g, panelColor, 0, 30, screenWidth, 180);
        g.setFont(font);
        String[] rows;
        int selected;
        String footer = null;
        switch (menuId) {
            case 0:
                rows = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
                selected = menuCursor;
                break;
            case 1:
                rows = SceneObject.wrapText(Sprite.labelText, screenWidth - 40, monoFont);
                g.setFont(monoFont);
                g.setColor(-1);
                // Help lines stop before y 200, inside the panel.
                for (int i = 0; i < rows.length && 34 + i * lineHeight < 200; i++) {
                    g.drawString(rows[i], 20, 34 + i * lineHeight, 20);
                }
                return;
            case 8:
                rows = new String[shopItems.length];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = shopItems[i].key + "  " + shopItems[i].cost;
                }
                selected = menuSelection;
                footer = "\u91d1\u5e01 " + MapObject.coins;
                g.setColor(-1);
                g.drawString("\u5546\u5e97", screenWidth >> 1, 34, 17);
                break;
            default: {
                rows = tabRows();
                selected = menuSelection;
                String[] tabs = {"\u7269\u54c1", "\u6b66\u5668", "\u6cd5\u5b9d", "\u52a0\u9b42", "\u7cfb\u7edf"};
                for (int i = 0; i < tabs.length; i++) {
                    if (menuId == 3 || i == 4) {
                        g.setColor(i != menuCursor ? 0x808080 : menuSelection < 0 ? 0xFFFF00 : -1);
                        g.drawString(tabs[i], screenWidth * (2 * i + 1) / 10, 34, 17);
                    }
                }
                if (menuCursor == 3) {
                    footer = "\u9b42 " + MapObject.killScore;
                }
                break;
            }
        }
        // Rows below the title; a long list scrolls to keep the chosen row in view.
        int visible = 6;
        int first = selected < visible ? 0 : selected - visible + 1;
        for (int i = first; i < rows.length && i < first + visible; i++) {
            // Each row is one itemHeight lower, the first one below the title at y 34.
            int y = 34 + (i - first + 1) * itemHeight;
            if (i == selected) {
                g.setColor(0x481B18);
                g.fillRect(20, y - 2, screenWidth - 40, itemHeight);
            }
            // Continue is greyed while no progress is saved.
            g.setColor(menuId == 0 && i == 1 && !GameScreen.level6Passed ? 0x808080 : i == selected ? 0xFFFF00 : -1);
            g.drawString(rows[i], screenWidth >> 1, y, 17);
        }
        if (footer != null) {
            g.setColor(-1);
            // Anchor 40 is RIGHT | BOTTOM.
            g.drawString(footer, screenWidth - 24, 206, 40);
        }
    }

    /**
     * Opens a box step by step around its centre line and returns true once it is fully open.
     * top puts y at the box's top edge, otherwise at its middle.
     */
    public boolean drawMessageBox(Graphics g, int cx, int y, int padding, String text, boolean top, boolean flag, Font boxFont, int gap) {
        boxDirection = 1;
        boxTop = top;
        // A box opens over 6 frames; boxTimer then counts the frames it stays open.
        if (boxFrame < 6) {
            boxFrame++;
        } else {
            boxTimer++;
        }
        dialogBusy = boxFrame < 6;
        drawBox(g, cx, y, padding, text, top, boxFont, gap);
        return boxFrame == 6;
    }

    /**
     * Closes the box step by step and returns true once it is shut, leaving the box state as it
     * was before the box first opened so that the next box can open.
     */
    public boolean closeMessageBox(Graphics g, int cx, int y, int padding, String text, Font boxFont, int gap) {
        // Closing uses the top setting remembered from the opening.
        boxDirection = -1;
        if (boxFrame > 0) {
            boxFrame--;
        }
        dialogBusy = boxFrame > 0;
        drawBox(g, cx, y, padding, text, boxTop, boxFont, gap);
        if (boxFrame == 0) {
            boxDirection = 1;
            boxOffset = 0;
            boxTimer = 0;
            dialogBusy = false;
            return true;
        }
        return false;
    }

    private void drawBox(Graphics g, int cx, int y, int padding, String text, boolean top, Font boxFont, int gap) {
        String[] lines = SceneObject.wrapText(text, screenWidth2 - 40 - 2 * padding, boxFont);
        int width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, boxFont.stringWidth(lines[i]));
        }
        width += 2 * padding;
        // For 3 lines, font height 12, gap 2 and padding 6: 3 * 14 - 2 + 12 = 52.
        int height = lines.length * (boxFont.getHeight() + gap) - gap + 2 * padding;
        int middle = top ? y + height / 2 : y;
        // The box grows from its middle by a sixth of its height per frame; text shows only when
        // it is fully open.
        boxOffset = height * boxFrame / 6;
        g.setColor(0x481B18);
        g.fillRect(cx - width / 2, middle - boxOffset / 2, width, boxOffset);
        g.setColor(0xFF9D07);
        g.drawRect(cx - width / 2, middle - boxOffset / 2, width, boxOffset);
        if (boxFrame == 6) {
            g.setFont(boxFont);
            g.setColor(-1);
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], cx, middle - height / 2 + padding + i * (boxFont.getHeight() + gap), 17);
            }
        }
    }

    /**
     * The level title card: text in a frame labelWidth wide. After 50 frames it clears ready,
     * which lets the level start.
     */
    public void drawFrameText(Graphics g, int cx, int y, String text) {
        int height = font.getHeight() + 8;
        g.setColor(0x481B18);
        g.fillRect(cx - labelWidth / 2, y, labelWidth, height);
        g.setColor(0xFF9D07);
        g.drawRect(cx - labelWidth / 2, y, labelWidth, height);
        g.setFont(font);
        g.setColor(-1);
        g.drawString(text, cx, y + 4, 17);
        // labelTime counts the calls; the 50th clears ready and restarts the count.
        if (++labelTime >= 50) {
            labelTime = 0;
            ready = false;
        }
    }

    /** The number of equipped weapons. */
    public int weaponCount() {
        int count = 0;
        for (int i = 0; i < BattleUnit.weaponList.size(); i++) {
            if (((Building) BattleUnit.weaponList.elementAt(i)).equipped) {
                count++;
            }
        }
        return count;
    }

    /** The hero's name for %U in dialogs: the speaker name text of the hero. */
    public String playerName(boolean flag) {
        return SceneObject.getText(300 + heroType);
    }

    /** The date caption of a level without a special one is text 313 + levelIndex. */
    public void setLevelIndex(int index) {
        levelIndex = index;
    }

    /**
     * Winning level 6 stores what carries over between levels (the statics resetStatics clears),
     * replacing an older record; continue restores it in level 7.
     */
    public static void saveProgress() {
        // The field order here must match loadProgress exactly; a change on one side breaks every
        // existing record.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeLong(MapObject.experience);
            out.writeByte(MapObject.difficulty);
            out.writeInt(MapObject.touchBonus);
            out.writeInt(BattleUnit.savedHealth);
            out.writeInt(BattleUnit.savedEnergy);
            // Counts are single bytes and readByte reads them signed, so the record holds at most
            // 127 weapons and 127 items.
            out.writeByte(BattleUnit.weaponList.size());
            for (int i = 0; i < BattleUnit.weaponList.size(); i++) {
                writeWeapon(out, (Building) BattleUnit.weaponList.elementAt(i));
            }
            out.writeBoolean(BattleUnit.primaryItem != null);
            if (BattleUnit.primaryItem != null) {
                writeWeapon(out, BattleUnit.primaryItem);
            }
            out.writeByte(BattleUnit.ownedItems.size());
            for (int i = 0; i < BattleUnit.ownedItems.size(); i++) {
                Collector item = (Collector) BattleUnit.ownedItems.elementAt(i);
                out.writeByte(item.type);
                out.writeInt(item.charges);
            }
            // indexOf gives -1 for an empty quick slot, and loadProgress turns a negative index
            // back into an empty slot.
            out.writeByte(BattleUnit.ownedItems.indexOf(BattleUnit.itemSlots[0]));
            out.writeByte(BattleUnit.ownedItems.indexOf(BattleUnit.itemSlots[1]));
            out.writeByte(MapObject.weaponCode);
            out.writeInt(MapObject.coins);
            out.writeInt(MapObject.killScore);
            out.writeBoolean(GameScreen.level13Cleared);
            out.writeBoolean(GameScreen.level19Cleared);
            out.writeBoolean(GameScreen.level25Cleared);
            out.writeBoolean(GameScreen.level10Cleared);
            out.writeBoolean(GameScreen.intro28Shown);
            out.writeBoolean(GameScreen.level33Cleared);
            out.writeBoolean(GameScreen.level35Cleared);
            out.writeBoolean(GameScreen.level34Cleared);
            out.writeBoolean(GameScreen.reverseRoute);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // The store keeps a single record: added the first time, overwritten afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    private static void writeWeapon(DataOutputStream out, Building weapon) throws IOException {
        out.writeByte(weapon.type);
        out.writeInt(weapon.level);
        out.writeInt(weapon.soul);
        out.writeBoolean(weapon.equipped);
    }

    /** Continue: the progress saved when level 6 was won, over the cleared statics of a new run. */
    private static void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            // Called only when level6Passed, so a record exists. Its bytes are copied out, so the
            // store can close before they are read.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
            store.closeRecordStore();
            MapObject.experience = in.readLong();
            MapObject.difficulty = in.readByte();
            MapObject.touchBonus = in.readInt();
            BattleUnit.savedHealth = in.readInt();
            BattleUnit.savedEnergy = in.readInt();
            // The weapons' icons are in sprite set 63.
            Sprite.loadSpriteIndex(63);
            // The entries are appended, so startGame must have run first.
            for (int i = in.readByte(); i > 0; i--) {
                BattleUnit.weaponList.addElement(readWeapon(in));
            }
            if (in.readBoolean()) {
                BattleUnit.primaryItem = readWeapon(in);
            }
            for (int i = in.readByte(); i > 0; i--) {
                Collector item = new Collector(in.readByte(), (byte) 0);
                item.addCharges(in.readInt());
                BattleUnit.ownedItems.addElement(item);
            }
            for (int slot = 0; slot < 2; slot++) {
                int index = in.readByte();
                BattleUnit.setSlot(slot, index < 0 ? null : (Collector) BattleUnit.ownedItems.elementAt(index));
            }
            MapObject.weaponCode = in.readByte();
            MapObject.coins = in.readInt();
            MapObject.killScore = in.readInt();
            GameScreen.level13Cleared = in.readBoolean();
            GameScreen.level19Cleared = in.readBoolean();
            GameScreen.level25Cleared = in.readBoolean();
            GameScreen.level10Cleared = in.readBoolean();
            GameScreen.intro28Shown = in.readBoolean();
            GameScreen.level33Cleared = in.readBoolean();
            GameScreen.level35Cleared = in.readBoolean();
            GameScreen.level34Cleared = in.readBoolean();
            GameScreen.reverseRoute = in.readBoolean();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    private static Building readWeapon(DataInputStream in) throws IOException {
        // Read in writeWeapon's order: type, level, soul, equipped.
        Building weapon = new Building(in.readByte(), in.readInt());
        weapon.soul = in.readInt();
        weapon.equipped = in.readBoolean();
        return weapon;
    }
}
