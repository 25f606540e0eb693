/*
 * Runs a small arcade game on a fixed 176 by 208 canvas: a sound prompt, a splash, a main menu,
 * settings, paged instructions, a high-score table with name entry, and levels in which the player
 * walks among walls collecting targets and pickups while bouncing enemies cost lives. The integer
 * screen field is the state machine: keyPressed and keyReleased recompute the static key flags and
 * the keyState direction mask, then dispatch on screen. run is re-queued with callSerially, allows
 * at most one step per 40 ms, and calls updateGame only on screen 5. paint layers paintState,
 * paintOverlay and paintSplash, each choosing what to draw by screen. Game state lives in static
 * fields and fixed tables shared by update, drawing and persistence, and settings, scores and a
 * saved game go to three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Screen codes used below: 19 asks about sound, 1 shows the splash, 16 loads images behind the
 * title, 3 is the main menu, 8 and 18 are settings opened from the main menu and from the pause
 * menu, 9 the score table, 10 name entry, 11 instructions, 5 play, 17 pause, 13 the banner before
 * a level starts, 12 the banner after a lost life, 6 level cleared, 14 follows clearing the last
 * level, 15 game over, and 0 is set just before exit.
 */
public final class ShooterCanvas extends GameCanvas implements Runnable {
    /**
     * Record store names for settings, high scores and the saved game.
     */
    private static final String SETTINGS_RECORD = "A";
    private static final String HIGHSCORES_RECORD = "B";
    private static final String SAVE_RECORD = "C";
    /**
     * Key and value string table read by lookupText.
     */
    private static final String TEXT_RESOURCE = "/s.b";
    /**
     * Glyph order of the digit strip in images[0]; drawNumber uses a character's index here as its
     * cell in the strip.
     */
    private static final String DIGIT_SET = "0123456789";

    /**
     * Indexes into both images and sprites. The images array also uses 0 for the digit strip, 5
     * for the tile drawn across the play area, 7 for the life icon and 8 for the icon beside the
     * targets count.
     */
    private static final byte SPRITE_PLAYER = 1;
    private static final byte SPRITE_ENEMY = 2;
    private static final byte SPRITE_TARGET = 3;
    private static final byte SPRITE_PICKUP = 4;
    private static final byte SPRITE_WALL = 6;

    /**
     * Drawn centred on screens 1 and 16 and on the menu backgrounds whenever it is not null; the
     * key release on screen 1 replaces it with /s.png.
     */
    public static Image splashImage;
    public static final Random random;
    /**
     * Scratch buffer shared by drawing helpers, name entry and loadTextResource; each user empties
     * it before writing, so its contents hold only until the next such call.
     */
    public static final StringBuffer textBuffer;
    public Image[] images = new Image[9];
    public static Font font;
    /**
     * Row pitch for text; menu rows are lineHeight + 1 tall.
     */
    public static int lineHeight;
    public int screen;
    /**
     * Time at which the last run step finished, used for the 40 ms pacing.
     */
    private static long lastFrameTime;
    /**
     * Recomputed from the latest key event by updateKeyFlags; each flag is true only while a key
     * is held and that key matches. requestNextFrame clears them all.
     */
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    public static boolean keyFire;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean key1;
    public static boolean key3;
    public static boolean key7;
    public static boolean key9;
    /**
     * Left edge and total side margin of menu panels. They are 0 until drawBackground sets 35 and
     * 70, which gives panels 106 pixels wide centred on the 176-pixel screen.
     */
    public int menuX;
    public int menuInset;
    /**
     * nameCursor is the index, 0 to 5, of the character being edited on the name entry screen, and
     * it wraps at both ends. nameLetters holds the six characters.
     */
    private int nameCursor;
    private char[] nameLetters;
    public int initialValue;
    /**
     * Persisted in the settings record as a boolean followed by a byte. The volume moves in steps
     * of 5 between 0 and 100 and is passed to VolumeControl.setLevel.
     */
    public static boolean soundEnabled;
    public static byte volume;
    public static RecordStore settingsStore;
    public static RecordStore saveStore;
    /**
     * Parallel vectors of names and Integer scores: entry i of one belongs with entry i of the
     * other. sortScores keeps them in descending score order with at most five entries.
     */
    public Vector highScoreNames;
    public Vector highScoreValues;
    public static String playerName;
    /**
     * Current music player, or null when there is none; playMusic creates it and stopMusic closes
     * it. volumeControl comes from the last player created.
     */
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Indexed by the SPRITE_ constants; built by initSprites at each level start and dropped by
     * releaseSprites.
     */
    public Sprite[] sprites;
    /**
     * Per-frame draw list rebuilt in drawGame: slot i of actors, actorX, actorY, actorSortKey and
     * actorFrame describes one paint of a shared sprite, and empty slots hold null or -1979.
     * initLevel sizes the arrays at 50.
     */
    public Sprite[] actors;
    public int[] actorX;
    public int[] actorY;
    public int[] actorSortKey;
    public int[] actorFrame;
    /**
     * Whether a saved game exists, refreshed by enterMenu. When false, main menu item 0 is hidden
     * and cannot be selected.
     */
    public static boolean hasSave;
    /**
     * Height of the top strip that holds lives, the targets count and the score; set to the life
     * icon width plus 4. isBlocked rejects any box that reaches above it.
     */
    public static int hudHeight;
    public static int level;
    public static boolean moveLeft;
    public static boolean moveRight;
    public static boolean moveUp;
    public static boolean moveDown;
    /**
     * Cycles 0, 1, 2 and is added to the first frame of the current walking direction.
     */
    public static int playerAnimFrame;
    public static int targetsLeft;
    /**
     * The HUD strip is drawn only on frames where this is set, and drawGame clears it afterwards.
     * addPoints, target collection, hideNotify and initLevel set it again.
     */
    public static boolean hudDirty;
    /**
     * Set when clearing a level granted an extra life, so that drawLevelClear shows the bonus row.
     */
    public static boolean bonusShown;
    public static int tileSize;
    public static int lifeIconWidth;
    public static int bombIconWidth;
    public static int digitWidth;
    public static int digitHeight;
    public static int playerX;
    public static int playerY;
    public static int playerWidth;
    public static Bounds playerBounds;
    public static int lives;
    public static int score;
    /**
     * Kind of the last pickup collected; it matters only while powerTimer is above 0. Kind 0 slows
     * enemies to 0 or 1 pixel per frame, kind 1 makes a touched enemy vanish for 40 points instead
     * of costing a life, kind 2 raises target points from 10 to 20, and kind 3 raises player speed
     * from 3 to 5.
     */
    public static int powerType;
    /**
     * Set to 200 on pickup and decremented once per play frame. The top bar, the flicker in the
     * last 50 frames and the text popup in the first 40 frames all derive from it.
     */
    public static int powerTimer;
    public static int targetX;
    public static int targetY;
    public static int targetAnimFrame;
    public static Bounds targetBounds;
    /**
     * Centre of the pickup on the field; powerUpX is -1979 while no pickup is shown.
     */
    public static int powerUpX;
    public static int powerUpY;
    /**
     * Random kind 0 to 3 of the pickup on the field; it becomes powerType when the pickup is
     * collected.
     */
    public static int powerUpKind;
    public static int powerUpReserved;
    /**
     * Targets still to collect before the next pickup appears. It starts at 4 each level and is
     * set to 4 to 6 after each spawn.
     */
    public static int powerUpDelay;
    /**
     * Runs from -2 to 2; its absolute value is the pickup's frame, so the frames go up and back
     * down.
     */
    public static int powerUpAnimFrame;
    public static int powerUpWidth;
    public static Bounds powerUpBounds;
    /**
     * Top-left corners of up to 30 walls. A wallX of -1979 marks a free slot, and wallY is then
     * ignored.
     */
    public static int[] wallX;
    public static int[] wallY;
    public static Bounds wallBounds;
    /**
     * wallWidth is the width of the wall image. wallHeight is the height of its collision box,
     * taken from the table in initSprites.
     */
    public static int wallWidth;
    public static int wallHeight;
    /**
     * Centres of up to 100 enemies; an enemyX of -1979 marks a free slot. enemyDirection is 0
     * left, 1 right, 2 up or 3 down, and enemySpeed is 2 to 4 pixels per frame.
     */
    public static int[] enemyX;
    public static int[] enemyY;
    public static int[] enemyDirection;
    public static int[] enemySpeed;
    public static Bounds enemyBounds;
    /**
     * Points scored since the current level started; reset by initLevel and resetGame.
     */
    public static int levelScore;
    /**
     * Game action of the last key event, or 9999 when there is none or a soft key was used; 9999
     * matches no game action constant.
     */
    private int keyAction;
    /**
     * Bits are set on press and cleared on release, so several directions can be held at once.
     * movePlayer reads only the four direction bits.
     */
    private int keyState;
    /**
     * True between a press and its release; every flag from updateKeyFlags requires it.
     */
    private boolean keyHeld;
    /**
     * Wrapped instructions text and its paging: linesPerPage rows per page, pageIndex counted from
     * 0, and pageCount pages in all.
     */
    public Vector textLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    /**
     * Shared by the main menu (0 to 5) and the pause menu (0 to 3). Callers that return to the
     * main menu set it to the item they came from.
     */
    public static int menuSelection;
    /**
     * Row selected on the settings screens: 0 toggles soundEnabled and 1 changes volume.
     */
    public static int optionSelection;
    private Vector mainMenuItems;
    private Vector pauseMenuItems;

    static {
        random = new Random();
        textBuffer = new StringBuffer();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Two pixels are added below the baseline to give each text row some spacing.
        lineHeight = font.getBaselinePosition() + 2;
        lastFrameTime = 0L;
        settingsStore = null;
        saveStore = null;
        playerName = "";
        playerBounds = new Bounds();
        targetBounds = new Bounds();
        powerUpBounds = new Bounds();
        // Fixed capacities of 30 wall slots and 100 enemy slots. The tables hold zeros until
        // fillUnused marks them free when a level is built.
        wallX = new int[30];
        wallY = new int[30];
        wallBounds = new Bounds();
        enemyX = new int[100];
        enemyY = new int[100];
        enemyDirection = new int[100];
        enemySpeed = new int[100];
        enemyBounds = new Bounds();
    }

    public ShooterCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them in favour of getKeyStates.
        super(false);
        menuX = 0;
        menuInset = 0;
        nameCursor = 0;
        nameLetters = new char[6];
        initialValue = 170;
        highScoreNames = new Vector();
        highScoreValues = new Vector();
        player = null;
        volumeControl = null;
        sprites = null;
        actors = null;
        actorX = null;
        actorY = null;
        actorSortKey = null;
        actorFrame = null;
        keyAction = 9999;
        keyState = 0;
        keyHeld = false;
        mainMenuItems = null;
        pauseMenuItems = null;
        setFullScreenMode(true);
        menuSelection = 1;
        optionSelection = 0;
        // Defaults come first, so a missing or unreadable settings record leaves sound on at
        // volume 50, and loadSettings then stores those values.
        setDefaultSettings();
        loadSettings();
        // Order matters: position i is the menuSelection value handled by activateMenuItem, with 0
        // loading the save, 1 a new game, 2 instructions, 3 settings, 4 scores and 5 exit. The
        // labels are looked up by key in the text resource.
        mainMenuItems = new Vector();
        mainMenuItems.addElement(lookupText("1"));
        mainMenuItems.addElement(lookupText("0"));
        mainMenuItems.addElement(lookupText("3"));
        mainMenuItems.addElement(lookupText("2"));
        mainMenuItems.addElement(lookupText("5"));
        mainMenuItems.addElement(lookupText("6"));
        // Positions 0 to 3 match activatePauseItem: resume, restart from level 0, settings, and
        // save then return to the menu.
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(lookupText("1"));
        pauseMenuItems.addElement(lookupText("7"));
        pauseMenuItems.addElement(lookupText("2"));
        pauseMenuItems.addElement(lookupText("8"));
        // The default table is built first; loadScores replaces it only when the score store has
        // records.
        resetScores();
        loadScores();
        // Every character of the name starts as a.
        int i = 0;
        while (i < 6) {
            nameLetters[i] = 'a';
            i++;
        }
        // The first screen asks whether to enable sound.
        screen = 19;
    }

    /**
     * Loads /res/<id>.png into images at each given index; for example, id 5 loads /res/5.png into
     * images[5]. Before each load it repaints, waits for that repaint and runs the garbage
     * collector, so the screen keeps updating and memory is freed between loads. A load that fails
     * leaves its slot as it was.
     */
    private void loadImages(byte[] ids) {
        int len = ids.length;
        int i = 0;
        while (i < len) {
            repaintScreen();
            serviceRepaints();
            System.gc();
            try {
                images[ids[i]] = Image.createImage(new StringBuffer().append("/res/").append(ids[i]).append(".png")
                        .toString());
            } catch (Exception ignored) {
            }
            i++;
        }
    }

    /**
     * Looks up a key in the text resource, reopening it and scanning from the start on every call.
     * The resource is an int count followed by that many key and value strings in writeUTF format.
     * Returns the first matching value trimmed, or null when the key is absent or reading fails.
     */
    private String lookupText(String key) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream(TEXT_RESOURCE);
            DataInputStream input = new DataInputStream(stream);
            int count = input.readInt();
            while (count > 0) {
                String candidateKey = input.readUTF();
                String candidateValue = input.readUTF();
                if (candidateKey.equals(key)) {
                    return candidateValue.trim();
                }
                count--;
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Greedy word wrap. The text is split at single spaces and each word is measured with font. A
     * new line starts when the running width would pass maxWidth, or when a word is exactly a
     * newline, so a forced break must have spaces around it. Each gap counts as 7 pixels, lines
     * keep their trailing space, and blank lines are dropped. Example with maxWidth 150 and words
     * 60, 60 and 40 wide: the running width is 67, then 134, then 174 is too wide, so the first
     * two words form a line and the width restarts at 47.
     */
    private static Vector wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        // The added space lets indexOf find the last word the same way as the others.
        String candidate = text.concat(" ");
        int width = 0;
        int start = 0;
        int lineStart = 0;
        int end;
        while ((end = candidate.indexOf(" ", start)) != -1) {
            int chunkWidth = font.stringWidth(candidate.substring(start, end));
            if (width + chunkWidth > maxWidth || candidate.substring(start, end).equals("\n")) {
                if (!candidate.substring(lineStart, start).trim().equals("")) {
                    lines.addElement(candidate.substring(lineStart, start));
                }
                // After a newline the next line starts at the space that follows it; after an
                // overflow it starts at the word that did not fit.
                if (candidate.substring(start, end).equals("\n")) {
                    lineStart = end;
                } else {
                    lineStart = start;
                }
                width = 0;
            }
            start = end + 1;
            width += chunkWidth + 7;
        }
        // Emits whatever is left after the last break.
        if (!candidate.substring(lineStart, start).trim().equals("")) {
            lines.addElement(candidate.substring(lineStart, start));
        }
        return lines;
    }

    /**
     * Centres horizontally within the current clip, not the screen, using a top-left anchor (20).
     * For a 176-wide clip and text 50 pixels wide, x is 63, so callers set the clip to the area
     * the text should be centred in.
     */
    private static void drawCentered(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX()
                + ((graphics.getClipWidth() - font.stringWidth(text)) / 2), y, 20);
    }

    /**
     * Left-aligns the text 3 pixels inside the clip's left edge.
     */
    private static void drawLeft(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, 20);
    }

    /**
     * Right-aligns the text so that it ends 3 pixels inside the clip's right edge.
     */
    private static void drawRight(String text, int y, Graphics graphics) {
        graphics.drawString(text,
                graphics.getClipX() + ((graphics.getClipWidth() - font.stringWidth(text)) - 3), y, 20);
    }

    /**
     * Draws digits from the strip in images[0], which holds ten equal glyphs in DIGIT_SET order.
     * For each digit it clips to one cell and draws the whole strip shifted left so that only that
     * glyph shows: with 6-pixel cells, digit 3 draws the strip at x - 18. Glyphs are placed one
     * pixel apart, any other character advances x by 3 pixels, and the clip is left on the last
     * cell drawn.
     */
    private void drawNumber(String text, int x, int y, Graphics graphics) {
        Image image = images[0];
        int digitWidth = images[0].getWidth() / 10;
        int digitHeight = images[0].getHeight();
        int index = 0;
        while (index < text.length()) {
            int digit = DIGIT_SET.indexOf(text.charAt(index));
            if (digit < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y, digitWidth, digitHeight);
                graphics.drawImage(image, x - (digitWidth * digit), y, 20);
                x += digitWidth + 1;
            }
            index++;
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars, and any lead byte of 224 or
     * more is read as a three-byte sequence. The char array is sized to the byte count, which is
     * never less than the decoded length. Example: bytes 195 and 169 give ((195 & 31) << 6) | (169
     * & 63) = 192 | 41 = 233, the char é.
     */
    private static String decodeUtf8(byte[] source) {
        char[] result = new char[source.length];
        int length = 0;
        for (int index = 0; index < source.length; index++) {
            int value = source[index] & 255;
            if (value < 128) {
                result[length++] = (char) value;
            } else if (value < 224) {
                value = ((value & 31) << 6) | (source[++index] & 63);
                result[length++] = (char) value;
            } else {
                value = ((value & 15) << 12) | ((source[++index] & 63) << 6) | (source[++index] & 63);
                // skip the byte order mark
                if (value != 65279) {
                    result[length++] = (char) value;
                }
            }
        }
        return new String(result, 0, length);
    }

    /**
     * One scheduling step, run on the UI thread through callSerially. Only screens 5 and 13 queue
     * the next step; the other screens do nothing here, so key handlers queue the loop again when
     * they need it.
     */
    public final void run() {
        // If called within 40 ms of the last completed step, the step is re-queued and does
        // nothing else, which caps the loop at about 25 steps a second.
        if ((System.currentTimeMillis() - lastFrameTime) < 40L) {
            Display.getDisplay(MidletHost.midlet).callSerially(this);
            return;
        }
        // Ends the loop while another displayable is shown, because nothing is re-queued.
        if (Display.getDisplay(MidletHost.midlet).getCurrent() != this) {
            return;
        }
        switch (screen) {
            case 5:
                updateGame();
                repaintScreen();
                Display.getDisplay(MidletHost.midlet).callSerially(this);
                break;
            case 13:
                repaintScreen();
                Display.getDisplay(MidletHost.midlet).callSerially(this);
                break;
            // Screen 16 runs once: it starts menu music, then loads all nine images with repaints
            // between loads, and it does not queue another step.
            case 16:
                playMenuMusic();
                loadImages(new byte[] { 0, 5, 6, SPRITE_PLAYER, SPRITE_ENEMY, SPRITE_TARGET, SPRITE_PICKUP, 7, 8 });
                break;
        }
        // Recorded after the work, so the 40 ms gap is measured from the end of one step.
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * Soft keys are matched by raw code, -6 for softKeyLeft and -7 for softKeyRight; the other
     * flags match either their number key or the game action in keyAction. Called through
     * resetKeys with 9999, every flag comes out false, and every flag is also false once
     * keyReleased has cleared keyHeld.
     */
    private void updateKeyFlags(int keyCode) {
        softKeyLeft = keyHeld && keyCode == -6;
        softKeyRight = keyHeld && keyCode == -7;
        keyFire = keyHeld && (keyCode == KEY_NUM5 || keyAction == FIRE);
        keyLeft = keyHeld && (keyCode == KEY_NUM4 || keyAction == LEFT);
        keyRight = keyHeld && (keyCode == KEY_NUM6 || keyAction == RIGHT);
        keyUp = keyHeld && (keyCode == KEY_NUM2 || keyAction == UP);
        keyDown = keyHeld && (keyCode == KEY_NUM8 || keyAction == DOWN);
        key1 = keyHeld && keyCode == KEY_NUM1;
        key3 = keyHeld && keyCode == KEY_NUM3;
        key7 = keyHeld && keyCode == KEY_NUM7;
        key9 = keyHeld && keyCode == KEY_NUM9;
    }

    /**
     * Clears every key flag, because 9999 matches neither a key code nor a game action.
     */
    private void resetKeys() {
        keyAction = 9999;
        updateKeyFlags(keyAction);
    }

    /**
     * Clears the flags before queuing the frame, so checks that follow in the same handler see no
     * key held.
     */
    private void requestNextFrame() {
        resetKeys();
        repaintScreen();
        Display.getDisplay(MidletHost.midlet).callSerially(this);
    }

    /**
     * Handles presses on the play and result screens, after handleMenuKey has had its turn.
     */
    private void processKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screen) {
            case 5:
                // The left soft key pauses play.
                if (softKeyLeft) {
                    enterPauseMenu();
                }
                break;
            case 6:
                if (softKeyRight || keyFire) {
                    // level has already been incremented by updateTarget, so a value of 8 means
                    // level index 7 was just cleared. The saved game is deleted because there is
                    // nothing left to continue.
                    if (level >= 8) {
                        screen = 14;
                        deleteSaveGame();
                        playGameCompleteMusic();
                    } else {
                        // Otherwise the sprites are rebuilt for the next level, and beginLevel
                        // shows its start banner on screen 13.
                        releaseSprites();
                        beginLevel();
                    }
                    repaintScreen();
                    Display.getDisplay(MidletHost.midlet).callSerially(this);
                }
                break;
            case 12:
                // After a lost life the level is rebuilt from scratch, with its walls, new random
                // positions, three enemies and the full target count; score and the remaining
                // lives carry over.
                if (keyFire) {
                    playLevelMusic();
                    initLevel();
                    screen = 5;
                    requestNextFrame();
                }
                break;
            case 13:
                // Screen 13 already has its level from beginLevel, so fire only starts the music
                // and switches to play.
                if (keyFire) {
                    playLevelMusic();
                    screen = 5;
                    requestNextFrame();
                }
                break;
            case 14:
            case 15:
                // After completion or game over, the right soft key asks for a name when the score
                // beats the lowest table entry and otherwise returns to the menu.
                if (softKeyRight) {
                    releaseSprites();
                    // Checks only against the lowest stored score; a tie does not qualify, as the
                    // sort would keep the older entry ahead of it and drop the new one.
                    if (qualifiesForScore(score)) {
                        screen = 10;
                        repaintScreen();
                        Display.getDisplay(MidletHost.midlet).callSerially(this);
                    } else {
                        enterMenu();
                        // Highlights item 0 when a save exists, otherwise item 1.
                        menuSelection = hasSave ? 0 : 1;
                    }
                }
                break;
        }
    }

    private void releaseKey(int keyCode) {
        updateKeyFlags(keyCode);
    }

    // keyState bits: 2 up, 4 left, 32 right, 64 down; each fire press adds 256
    public final void keyPressed(int keyCode) {
        keyHeld = true;
        keyAction = 9999;
        // Soft key codes are not passed to getGameAction, so keyAction stays 9999 for them.
        if (keyCode != -6 && keyCode != -7) {
            keyAction = getGameAction(keyCode);
        }
        // Number keys 9, 3, 7 and 1 set both bits of their diagonal and clear the two opposite
        // bits. For example, 9 ORs 96 (right and down) and then ANDs with -7, which clears 2 and 4
        // (up and left).
        if (keyCode == KEY_NUM9) {
            keyState |= 96;
            keyState &= -7;
        } else if (keyCode == KEY_NUM3) {
            keyState |= 34;
            keyState &= -69;
        } else if (keyCode == KEY_NUM7) {
            keyState |= 68;
            keyState &= -35;
        } else if (keyCode == KEY_NUM1) {
            keyState |= 6;
            keyState &= -97;
        } else if (keyCode == KEY_NUM8 || keyAction == DOWN) {
            keyState |= 64;
        } else if (keyCode == KEY_NUM2 || keyAction == UP) {
            keyState |= 2;
        } else if (keyCode == KEY_NUM4 || keyAction == LEFT) {
            // Left and right clear each other, but up and down do not. Holding up and then
            // pressing down leaves both bits set, and movePlayer's order of checks then moves
            // down.
            keyState |= 4;
            keyState &= -33;
        } else if (keyCode == KEY_NUM6 || keyAction == RIGHT) {
            keyState |= 32;
            keyState &= -5;
        } else if (keyCode == KEY_NUM5 || keyAction == FIRE) {
            // Fire adds 256 instead of setting a bit; movePlayer reads only the four direction
            // bits.
            keyState += 256;
        }
        // Menu keys run before processKey; a key that changes screen in the menu does not act
        // again on the new screen.
        int menuScreen = screen;
        handleMenuKey(keyCode);
        if (screen == menuScreen) {
            processKey(keyCode);
        }
    }

    /**
     * Handles the screens that act on release rather than on press. The flags still hold what the
     * press computed, because keyReleased recomputes them only after this call.
     */
    private void handleKeyRelease(int keyCode) {
        switch (screen) {
            case 1:
                // Any key leaves the splash. The old image is dropped and collected before /s.png
                // is loaded into splashImage, and screen 16 loads the game images on its next run
                // step.
                splashImage = null;
                System.gc();
                splashImage = loadImage("/s.png");
                screen = 16;
                requestNextFrame();
                break;
            case 16:
                // keyFire here still holds the value from the press, because neither handleMenuKey
                // nor processKey handles screen 16, so neither clears it.
                if (keyFire) {
                    enterMenu();
                    requestNextFrame();
                }
                break;
            case 19:
                // Soft key -6 turns sound off and -7 turns it on; either choice is saved before
                // moving to the splash.
                if (keyCode == -6) {
                    soundEnabled = false;
                    saveSettings();
                    screen = 1;
                    requestNextFrame();
                }
                if (keyCode == -7) {
                    soundEnabled = true;
                    saveSettings();
                    screen = 1;
                    requestNextFrame();
                }
                break;
        }
    }

    /**
     * Acts on the main menu selection. Item 0 loads the save; readGameState calls beginLevel, so
     * the game lands on screen 13. Because loading leaves menuSelection at 0, none of the
     * following branches runs.
     */
    private void activateMenuItem() {
        if (menuSelection == 0) {
            stopMusic();
            loadGame();
        }
        if (menuSelection == 1) {
            stopMusic();
            startNewGame();
        } else if (menuSelection == 2) {
            textLines = null;
            System.gc();
            loadTextResource("/ins.d");
            // Rows of text per page: the 208-pixel height less two rows, divided by the row
            // height, minus one. With lineHeight 14 the rows are 15 high, giving (208 - 30) / 15 -
            // 1 = 10.
            linesPerPage = ((208 - (2 * (lineHeight + 1))) / (lineHeight + 1)) - 1;
            textLines = wrapText(textBuffer.toString(), 150);
            // The page count rounds up: 23 lines at 10 per page give 2 full pages plus 1.
            pageCount = textLines.size() / linesPerPage;
            if (textLines.size() % linesPerPage > 0) {
                pageCount++;
            }
            pageIndex = 0;
            screen = 11;
        } else if (menuSelection == 3) {
            screen = 8;
        } else if (menuSelection == 4) {
            screen = 9;
        } else if (menuSelection == 5) {
            // Screen 0 tells handleMenuKey not to request another frame after exit.
            screen = 0;
            MidletHost.exitMidlet();
        }
    }

    /**
     * Acts on the pause menu selection. Only the last branch changes menuSelection, so at most one
     * branch runs.
     */
    private void activatePauseItem() {
        if (menuSelection == 0) {
            screen = 5;
            repaintScreen();
            Display.getDisplay(MidletHost.midlet).callSerially(this);
        }
        if (menuSelection == 1) {
            // Restart drops the sprites, returns to level 0 and resets score and lives; resetGame
            // ends in beginLevel, which rebuilds the sprites and shows the start banner.
            releaseSprites();
            level = 0;
            resetGame();
            repaintScreen();
            Display.getDisplay(MidletHost.midlet).callSerially(this);
        }
        if (menuSelection == 2) {
            screen = 18;
            repaintScreen();
            Display.getDisplay(MidletHost.midlet).callSerially(this);
        }
        // Save and quit writes the save first, so that the saveExists check in enterMenu finds it,
        // and then highlights item 0 if it does.
        if (menuSelection == 3) {
            saveGame();
            releaseSprites();
            stopMusic();
            enterMenu();
            menuSelection = hasSave ? 0 : 1;
        }
    }

    /**
     * Handles presses on menu-like screens before processKey runs. The main menu, the pause menu
     * and the option rows wrap around, while instruction pages do not.
     */
    private void handleMenuKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screen) {
            case 3:
                if (keyUp) {
                    // Item 0 is reachable only when a save exists; without one, up from item 1
                    // wraps to the last item, 5.
                    if (menuSelection > (hasSave ? 0 : 1)) {
                        menuSelection--;
                    } else {
                        menuSelection = mainMenuItems.size() - 1;
                    }
                    requestNextFrame();
                } else if (keyDown) {
                    // Down from the last item wraps to 0 when a save exists, or to 1 without one.
                    menuSelection = (menuSelection < mainMenuItems.size() - 1) ? (menuSelection + 1)
                            : (hasSave ? 0 : 1);
                    requestNextFrame();
                } else if (keyFire) {
                    activateMenuItem();
                    // After exit (screen 0) no further frame is requested.
                    if (screen != 0) {
                        requestNextFrame();
                    }
                }
                break;
            case 8:
            case 18:
                // Both settings screens, 8 from the main menu and 18 from the pause menu, share
                // this code, and their two rows wrap around.
                if (keyUp) {
                    if (optionSelection > 0) {
                        optionSelection--;
                    } else {
                        optionSelection = 1;
                    }
                    requestNextFrame();
                }
                if (keyDown) {
                    if (optionSelection < 1) {
                        optionSelection++;
                    } else {
                        optionSelection = 0;
                    }
                    requestNextFrame();
                }
                // On row 0, right toggles sound, as left and fire do; on row 1 it raises the
                // volume by 5, up to 100, and applies it to the playing music. Turning sound back
                // on restarts the music that fits the context: level music on screen 18, menu
                // music on screen 8.
                if (keyRight) {
                    if (optionSelection == 0) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopMusic();
                        } else if (screen == 18) {
                            playLevelMusic();
                        } else {
                            playMenuMusic();
                        }
                    }
                    if (optionSelection == 1) {
                        // The volume is changed only up to 100, so starting from a multiple of 5
                        // it never passes 100.
                        if (volume < 100) {
                            volume = (byte) (volume + 5);
                        }
                        setVolume(volume);
                    }
                    requestNextFrame();
                }
                if (keyLeft) {
                    if (optionSelection == 0) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopMusic();
                        } else if (screen == 18) {
                            playLevelMusic();
                        } else {
                            playMenuMusic();
                        }
                    }
                    if (optionSelection == 1) {
                        if (volume > 0) {
                            volume = (byte) (volume - 5);
                        }
                        setVolume(volume);
                    }
                    requestNextFrame();
                }
                if (keyFire) {
                    if (optionSelection == 0) {
                        soundEnabled = !soundEnabled;
                        if (!soundEnabled) {
                            stopMusic();
                        } else if (screen == 18) {
                            playLevelMusic();
                        } else {
                            playMenuMusic();
                        }
                    }
                    requestNextFrame();
                }
                // The left soft key returns to where settings were opened: the main menu with item
                // 3 highlighted, or the pause menu. enterMenu then starts menu music if the
                // reloaded setting allows it.
                if (softKeyLeft) {
                    // leaving without saving restores the stored settings
                    stopMusic();
                    loadSettings();
                    if (screen == 8) {
                        menuSelection = 3;
                        enterMenu();
                    }
                    if (screen == 18) {
                        enterPauseMenu();
                    }
                    requestNextFrame();
                }
                // The right soft key stores the current values in record 1 and returns the same
                // way; enterMenu and enterPauseMenu queue their own frame.
                if (softKeyRight) {
                    saveSettings();
                    if (screen == 8) {
                        menuSelection = 3;
                        enterMenu();
                    }
                    if (screen == 18) {
                        enterPauseMenu();
                    }
                }
                break;
            case 9:
                // Leaves the score table for the main menu with item 4 highlighted.
                if (keyFire || softKeyLeft) {
                    menuSelection = 4;
                    enterMenu();
                    requestNextFrame();
                    return;
                }
                break;
            case 10:
                // Left and right move the cursor over the six characters, wrapping at both ends.
                if (keyLeft) {
                    if (nameCursor > 0) {
                        nameCursor--;
                    } else {
                        nameCursor = 5;
                    }
                    requestNextFrame();
                }
                if (keyRight) {
                    if (nameCursor < 5) {
                        nameCursor++;
                    } else {
                        nameCursor = 0;
                    }
                    requestNextFrame();
                }
                // Up steps backwards through a 37-character cycle of a to z, then 0 to 9, then
                // space: b becomes a, a becomes space, space becomes 9, and 0 becomes z.
                if (keyUp) {
                    if (nameLetters[nameCursor] >= 'a' && nameLetters[nameCursor] <= 'z') {
                        if (nameLetters[nameCursor] > 'a') {
                            nameLetters[nameCursor] = (char) (nameLetters[nameCursor] - 1);
                        } else {
                            nameLetters[nameCursor] = ' ';
                        }
                    } else if (nameLetters[nameCursor] == ' ') {
                        nameLetters[nameCursor] = '9';
                    } else if (nameLetters[nameCursor] > '0') {
                        nameLetters[nameCursor] = (char) (nameLetters[nameCursor] - 1);
                    } else {
                        nameLetters[nameCursor] = 'z';
                    }
                    requestNextFrame();
                }
                // Down steps forwards through the same cycle: z becomes 0, 9 becomes space, and
                // space becomes a.
                if (keyDown) {
                    if (nameLetters[nameCursor] >= 'a' && nameLetters[nameCursor] <= 'z') {
                        if (nameLetters[nameCursor] < 'z') {
                            nameLetters[nameCursor] = (char) (nameLetters[nameCursor] + 1);
                        } else {
                            nameLetters[nameCursor] = '0';
                        }
                    } else if (nameLetters[nameCursor] < '9' && nameLetters[nameCursor] != ' ') {
                        nameLetters[nameCursor] = (char) (nameLetters[nameCursor] + 1);
                    } else if (nameLetters[nameCursor] == ' ') {
                        nameLetters[nameCursor] = 'a';
                    } else {
                        nameLetters[nameCursor] = ' ';
                    }
                    requestNextFrame();
                }
                // Accepting stores the six characters as typed, trailing spaces included, with the
                // current score. Sorting then drops the lowest of the six entries, and the table
                // is written and shown.
                if (keyFire || softKeyRight) {
                    playerName = "";
                    textBuffer.setLength(0);
                    for (int index = 0; index < 6; index++) {
                        textBuffer.append(nameLetters[index]);
                    }
                    playerName = textBuffer.toString();
                    addScore(playerName.toLowerCase(), score);
                    sortScores(highScoreValues, highScoreNames);
                    saveScores();
                    screen = 9;
                    requestNextFrame();
                }
                // The left soft key skips entry and shows the table unchanged.
                if (softKeyLeft) {
                    screen = 9;
                    requestNextFrame();
                }
                break;
            case 11:
                // Pages move down and up within 0 to pageCount - 1 without wrapping; leaving
                // returns to the main menu with item 2 highlighted.
                if (keyDown) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                        requestNextFrame();
                    }
                } else if (keyUp) {
                    if (pageIndex > 0) {
                        pageIndex--;
                        requestNextFrame();
                    }
                } else if (keyFire || softKeyLeft) {
                    menuSelection = 2;
                    enterMenu();
                    requestNextFrame();
                }
                break;
            case 17:
                // Pause menu navigation wraps over its four items.
                if (keyUp) {
                    if (menuSelection > 0) {
                        menuSelection--;
                    } else {
                        menuSelection = pauseMenuItems.size() - 1;
                    }
                    requestNextFrame();
                }
                if (keyDown) {
                    if (menuSelection < pauseMenuItems.size() - 1) {
                        menuSelection++;
                    } else {
                        menuSelection = 0;
                    }
                    requestNextFrame();
                }
                if (keyFire) {
                    activatePauseItem();
                    requestNextFrame();
                }
                break;
        }
    }

    /**
     * Clears the direction bits that the press set, drops keyHeld before handleKeyRelease, and
     * finally recomputes the flags, which then all read false.
     */
    public final void keyReleased(int keyCode) {
        keyAction = 9999;
        if (keyCode != -6 && keyCode != -7) {
            keyAction = getGameAction(keyCode);
        }
        // Releasing a diagonal key clears both of its bits, so releasing 9 also stops a right or
        // down still held on another key.
        if (keyCode == KEY_NUM9) {
            keyState &= -97;
        } else if (keyCode == KEY_NUM3) {
            keyState &= -35;
        } else if (keyCode == KEY_NUM7) {
            keyState &= -69;
        } else if (keyCode == KEY_NUM1) {
            keyState &= -7;
        } else if (keyCode == KEY_NUM8 || keyAction == DOWN) {
            keyState &= -65;
        } else if (keyCode == KEY_NUM2 || keyAction == UP) {
            keyState &= -3;
        } else if (keyCode == KEY_NUM4 || keyAction == LEFT) {
            keyState &= -5;
        } else if (keyCode == KEY_NUM6 || keyAction == RIGHT) {
            keyState &= -33;
        } else if (keyCode == KEY_NUM5 || keyAction == FIRE) {
            keyState &= -257;
        }
        keyHeld = false;
        handleKeyRelease(keyCode);
        releaseKey(keyCode);
    }

    /**
     * In-place quicksort over the inclusive range start to end, ascending by keyValues. It swaps
     * the same positions in all five arrays, so each sprite keeps its own position, frame and key.
     * Example with keys 5, 2, 8: the pivot is 2, positions 0 and 1 swap to give 2, 5, 8, and then
     * the right part 5, 8 is sorted on its own and stays as it is.
     */
    private static void sortSprites(Sprite[] sprites, int[] xValues, int[] yValues, int[] keyValues,
            int[] frameValues, int start, int end) {
        int i = start;
        int j = end;
        if (end > start) {
            // The pivot is the key at the middle of the range.
            int pivot = keyValues[(start + end) / 2];
            do {
                while (i < end && keyValues[i] < pivot) {
                    i++;
                }
                while (j > start && keyValues[j] > pivot) {
                    j--;
                }
                // Once the two scans have crossed, continue jumps to the loop test, which ends the
                // pass because i is past j.
                if (i > j) {
                    continue;
                }
                Sprite sprite = sprites[i];
                sprites[i] = sprites[j];
                sprites[j] = sprite;
                int x = xValues[i];
                xValues[i] = xValues[j];
                xValues[j] = x;
                int y = yValues[i];
                yValues[i] = yValues[j];
                yValues[j] = y;
                int key = keyValues[i];
                keyValues[i] = keyValues[j];
                keyValues[j] = key;
                int frame = frameValues[i];
                frameValues[i] = frameValues[j];
                frameValues[j] = frame;
                i++;
                j--;
            } while (i <= j);
            // Recurses only into parts that have two or more elements.
            if (start < j) {
                sortSprites(sprites, xValues, yValues, keyValues, frameValues, start, j);
            }
            if (i < end) {
                sortSprites(sprites, xValues, yValues, keyValues, frameValues, i, end);
            }
        }
    }

    private void repaintScreen() {
        repaint();
    }

    /**
     * Painted last, so on screens 1, 16 and 19 it covers whatever the other two layers drew.
     * Anchor 3 centres the image on the screen centre, 88 and 104.
     */
    private void paintSplash(Graphics graphics) {
        switch (screen) {
            case 1:
                graphics.setColor(2056969);
                graphics.fillRect(0, 0, 176, 208);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 88, 104, 3);
                }
                break;
            case 16:
                graphics.setColor(6488113);
                graphics.fillRect(0, 0, 176, 208);
                if (splashImage != null) {
                    graphics.drawImage(splashImage, 88, 104, 3);
                }
                break;
            case 19:
                graphics.setColor(2056969);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                // The prompt is centred on the screen, with the label for soft key -6 (sound off)
                // at the bottom left and the label for -7 (sound on) at the bottom right.
                drawCentered(lookupText("27"), (208 - lineHeight) / 2, graphics);
                textBuffer.setLength(0);
                textBuffer.append(lookupText("29"));
                drawLeft(textBuffer.toString(), ((208 - lineHeight) - 1), graphics);
                textBuffer.setLength(0);
                textBuffer.append(lookupText("28"));
                drawRight(textBuffer.toString(), ((208 - lineHeight) - 1), graphics);
                break;
        }
    }

    /**
     * Menu layer. Screens 17 and 18 draw their panel over the game that paintState has just drawn;
     * the other screens draw over drawBackground.
     */
    private void paintOverlay(Graphics graphics) {
        switch (screen) {
            case 3:
                drawBackground(graphics);
                drawMainMenu(graphics);
                break;
            case 8:
                drawBackground(graphics);
                drawSettings(graphics);
                break;
            case 9:
                drawBackground(graphics);
                drawScoreTable(graphics);
                break;
            case 10:
                drawBackground(graphics);
                drawNameEntry(graphics);
                break;
            case 11:
                drawBackground(graphics);
                drawInstructions(graphics);
                break;
            case 17:
                drawPauseMenu(graphics);
                break;
            case 18:
                drawSettings(graphics);
                break;
        }
    }

    /**
     * Draws a 70-pixel box at the bottom-left or bottom-right corner (x 106 is 176 - 70), one row
     * plus 2 pixels tall, with the lower-cased text centred in it. The clip stays set to the box
     * afterwards.
     */
    private void drawSidePanel(Graphics graphics, String text, boolean left) {
        int panelHeight = lineHeight + 2;
        int x = left ? 0 : 106;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16730112);
        graphics.fillRect(x, (208 - panelHeight), 70, panelHeight);
        // Clipping to the box is what makes drawCentered centre the text within the box.
        graphics.setClip(x, (208 - panelHeight), 70, panelHeight);
        graphics.setColor(16777215);
        drawCentered(text.toLowerCase(), ((208 - panelHeight) + 1), graphics);
        graphics.setColor(0);
        graphics.drawRect(x, (208 - panelHeight), 69, panelHeight - 1);
    }

    private void drawFooterPrompt(Graphics graphics) {
        drawSidePanel(graphics, lookupText("15"), true);
    }

    /**
     * Full-width strip, centred vertically, that holds the lower-cased text.
     */
    private void drawBanner(Graphics graphics, String text) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16730112);
        graphics.fillRect(0, ((208 - lineHeight) / 2) - 1, 176, lineHeight + 2);
        graphics.setColor(16777215);
        drawCentered(text.toLowerCase(), (208 - lineHeight) / 2, graphics);
        graphics.setColor(0);
        graphics.drawRect(0, ((208 - lineHeight) / 2) - 1, 175, lineHeight + 2);
    }

    /**
     * Also sets menuX to 35 and menuInset to 70, which every menu panel helper reads.
     */
    private void drawBackground(Graphics graphics) {
        menuX = 35;
        menuInset = menuX * 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(2056969);
        graphics.fillRect(0, 0, 176, 208);
        if (splashImage != null) {
            graphics.drawImage(splashImage, 88, 104, 3);
        }
    }

    /**
     * Writes a colon, then the title in upper case, then 48 more colons, clipped to the panel
     * width, so the colons run to the panel's right edge whatever the title's length.
     */
    private void drawHeader(Graphics graphics, String title, int y, int x, int width) {
        graphics.setClip(x, 0, width, 208);
        textBuffer.setLength(0);
        textBuffer.append(":");
        textBuffer.append(title.toUpperCase());
        for (int i = 0; i < 48; i++) {
            textBuffer.append(":");
        }
        graphics.setColor(7325243);
        drawLeft(textBuffer.toString(), y + 1, graphics);
    }

    private void drawTitleBar(Graphics graphics, String title, int y) {
        drawHeader(graphics, title, y, menuX, 176 - menuInset);
    }

    /**
     * Draws one row, lineHeight + 1 tall and starting 1 pixel above y, filled orange when
     * highlighted, with the text centred in the current clip. The main and pause menus clip to the
     * full screen and their panels are centred on it (35 + 106 / 2 = 88), so the text lands in the
     * middle of the panel.
     */
    private void drawMenuItem(Graphics graphics, String text, int y, boolean highlighted) {
        if (highlighted) {
            graphics.setColor(16730112);
            graphics.fillRect(menuX, y - 1, 176 - menuInset, lineHeight + 1);
            graphics.setColor(16777215);
        } else {
            graphics.setColor(7325243);
            graphics.fillRect(menuX, y - 1, 176 - menuInset, lineHeight + 1);
            graphics.setColor(16777215);
        }
        drawCentered(text.toLowerCase(), y, graphics);
        graphics.setColor(2056969);
        graphics.drawRect(menuX, y - 1, 176 - menuInset, lineHeight + 1);
    }

    /**
     * Puts a label at the left and a value at the right of one panel row. The clip is set to the
     * panel so that drawLeft and drawRight align to the panel's edges.
     */
    private void drawTwoColumnItem(Graphics graphics, String left, String right, int y, boolean highlighted) {
        graphics.setClip(menuX, 0, 176 - menuInset, 208);
        graphics.setColor(16777215);
        if (highlighted) {
            graphics.setColor(16730112);
            graphics.fillRect(menuX, y - 1, 176 - menuInset, lineHeight + 1);
            graphics.setColor(16777215);
        }
        drawLeft(left.toLowerCase(), y, graphics);
        graphics.setClip(menuX, 0, 176 - menuInset, 208);
        drawRight(right.toLowerCase(), y, graphics);
        graphics.setColor(2056969);
        graphics.drawRect(menuX, y - 1, 176 - menuInset, lineHeight + 1);
        graphics.setColor(16777215);
    }

    private void drawMainMenu(Graphics graphics) {
        int itemCount = mainMenuItems.size();
        int itemHeight = lineHeight + 1;
        // The panel height counts a title row plus one row per visible item. With lineHeight 14
        // (rows of 15) and six items it is 105 with a save and 90 without, which puts the panel at
        // y = (208 - 90) / 2 = 59.
        int panelHeight = ((itemCount * itemHeight) + itemHeight) - (hasSave ? 0 : itemHeight);
        int panelY = (208 - panelHeight) / 2;
        graphics.setColor(1327110);
        // The shadow rectangle is 4 pixels larger and drawn first, so it shows only below and to
        // the right of the panel.
        graphics.fillRect(menuX, panelY, 176 - menuInset + 4, panelHeight + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menuX, panelY, 176 - menuInset, panelHeight);
        graphics.setColor(2056969);
        graphics.fillRect(menuX, panelY, 176 - menuInset, itemHeight);
        drawTitleBar(graphics, "MENU", panelY);
        int itemY = panelY + itemHeight;
        graphics.setClip(0, 0, 176, 208);
        for (int index = 0; index < itemCount; index++) {
            // Item 0 is skipped without a save, and itemY advances only for drawn items, so the
            // rows stay packed.
            if (index >= (hasSave ? 0 : 1)) {
                drawMenuItem(graphics, mainMenuItems.elementAt(index).toString(), itemY + 1, index == menuSelection);
                itemY += itemHeight;
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1327110);
        graphics.drawRect(menuX, (208 - panelHeight) / 2, 176 - menuInset + 4, panelHeight + 4);
    }

    /**
     * entryCount is the number of score rows plus the title row.
     */
    private void drawScoreTable(Graphics graphics) {
        int entryCount = highScoreNames.size() + 1;
        int itemHeight = lineHeight + 1;
        // Centring subtracts one row beyond the panel height, which puts the panel half a row
        // above the screen centre.
        int panelY = (208 - itemHeight - (entryCount * itemHeight)) / 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(menuX, panelY, 176 - menuInset + 4, (entryCount * itemHeight) + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menuX, panelY, 176 - menuInset, entryCount * itemHeight);
        graphics.setColor(2056969);
        graphics.fillRect(menuX, panelY, 176 - menuInset, itemHeight);
        drawTitleBar(graphics, lookupText("5"), panelY);
        int rowY = panelY + itemHeight;
        for (int index = 0; index < entryCount - 1; index++) {
            drawTwoColumnItem(graphics, getScoreName(index), String.valueOf(getScoreValue(index)), rowY + 1, false);
            rowY += itemHeight;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.drawRect(menuX, panelY, 176 - menuInset + 4, (entryCount * itemHeight) + 4);
        drawFooterPrompt(graphics);
    }

    /**
     * Draws one page of wrapped instruction lines: up to linesPerPage lines, starting at index
     * pageIndex * linesPerPage.
     */
    private void drawInstructions(Graphics graphics) {
        int startIndex = pageIndex * linesPerPage;
        int endIndex = textLines.size();
        int itemHeight = lineHeight + 1;
        int panelHeight = ((linesPerPage + 1) * itemHeight) + 2;
        int remaining;
        if ((remaining = endIndex - startIndex) < linesPerPage) {
            panelHeight = (remaining + 1) * itemHeight;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1327110);
        graphics.fillRect(10, 5, 160, panelHeight + 4);
        graphics.setColor(7325243);
        graphics.fillRect(10, 5, 156, panelHeight);
        graphics.setColor(2056969);
        graphics.fillRect(10, 5, 156, itemHeight);
        drawHeader(graphics, lookupText("3"), 5, 10, 156);
        int rowY = itemHeight;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        for (int index = startIndex; index < endIndex; index++) {
            if (index < startIndex + linesPerPage) {
                graphics.drawString((String) textLines.elementAt(index), 13, 5 + rowY + ((index - startIndex) * itemHeight), 20);
            }
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1327110);
        graphics.drawRect(10, 5, 160, panelHeight + 4);
        drawFooterPrompt(graphics);
        // The right-hand panel shows the page as n/m only when there is more than one page.
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            drawSidePanel(graphics, textBuffer.toString(), false);
        }
    }

    /**
     * Shows two rows under a title row: sound on or off, and the volume as a percentage. Footer
     * panels sit over soft keys -6 (left) and -7 (right).
     */
    private void drawSettings(Graphics graphics) {
        int headerHeight = lineHeight + 1;
        int rowHeight = headerHeight;
        drawFooterPrompt(graphics);
        drawSidePanel(graphics, lookupText("14"), false);
        graphics.setClip(menuX, 0, 176 - menuX, 208);
        int panelHeight = headerHeight + rowHeight + rowHeight;
        int panelY = (208 - panelHeight) / 2;
        graphics.setColor(1327110);
        graphics.fillRect(menuX, panelY, 176 - menuInset + 4, panelHeight + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menuX, panelY, 176 - menuInset, panelHeight);
        graphics.setColor(2056969);
        graphics.fillRect(menuX, panelY, 176 - menuInset, headerHeight);
        drawTitleBar(graphics, lookupText("2"), panelY);
        int rowY = panelY + headerHeight;
        // A row is highlighted when its top lies between selectionTop and selectionBottom. With
        // optionSelection 0 the range runs from one pixel above the first row's top to rowHeight -
        // 1 below it, which contains only the first row; with 1 the range moves down one row and
        // contains only the second.
        int selectionTop = rowY + ((optionSelection * rowHeight) - 1);
        int selectionBottom = selectionTop + rowHeight;
        graphics.setColor(16777215);
        drawTwoColumnItem(graphics, lookupText("10"), soundEnabled ? lookupText("16") : lookupText("17"), rowY,
                rowY >= selectionTop && rowY <= selectionBottom);
        rowY = rowY + rowHeight;
        drawTwoColumnItem(graphics, lookupText("11"), new StringBuffer().append(volume).append("%").toString(), rowY,
                rowY >= selectionTop && rowY <= selectionBottom);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1327110);
        graphics.drawRect(menuX, panelY, 176 - menuInset + 4, panelHeight + 4);
    }

    /**
     * Pause panel drawn over the game image. It does not call drawBackground, so it uses the menuX
     * and menuInset left by the last call.
     */
    private void drawPauseMenu(Graphics graphics) {
        int itemCount = pauseMenuItems.size() + 1;
        int itemHeight = lineHeight + 1;
        // itemCount counts the title row as well as the four items.
        int panelY = (208 - (itemCount * itemHeight)) / 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1327110);
        graphics.fillRect(menuX, panelY, 176 - menuInset + 4, (itemCount * itemHeight) + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menuX, panelY, 176 - menuInset, itemCount * itemHeight);
        graphics.setColor(2056969);
        graphics.fillRect(menuX, panelY, 176 - menuInset, itemHeight);
        drawTitleBar(graphics, "PAUSED", panelY);
        int itemY = panelY + itemHeight;
        for (int index = 0; index < itemCount - 1; index++) {
            drawMenuItem(graphics, pauseMenuItems.elementAt(index).toString(), itemY, index == menuSelection);
            itemY += itemHeight;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1327110);
        graphics.drawRect(menuX, panelY, 176 - menuInset + 4, (itemCount * itemHeight) + 4);
    }

    /**
     * Draws six character cells centred on the screen in the large font, with the cursor cell
     * filled orange. Cell spacing is the width of A in the small font plus 4: if that width is 7,
     * cells are 11 apart, the row is 66 wide, and it starts at (176 - 66) / 2 = 55.
     */
    private void drawNameEntry(Graphics graphics) {
        int centerX;
        int centerY;
        int spacing;
        int panelY;
        int cursorY;
        int lineSpacing;

        drawBackground(graphics);
        drawFooterPrompt(graphics);
        textBuffer.setLength(0);
        textBuffer.append(lookupText("14"));
        drawSidePanel(graphics, textBuffer.toString(), false);
        lineSpacing = lineHeight;
        Font bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        int bigHeight = bigFont.getHeight();
        spacing = font.stringWidth("A") + 4;
        int totalWidth = 0;
        for (int index = 0; index < 6; index++) {
            totalWidth += spacing;
        }
        graphics.setClip(0, 0, 176, 208);
        panelY = (208 - (lineSpacing + bigHeight + 4)) / 2;
        centerX = (graphics.getClipWidth() - totalWidth) / 2;
        centerY = panelY;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1327110);
        graphics.fillRect(menuX, centerY, 176 - menuInset + 4, lineSpacing + bigHeight + 4 + 4);
        graphics.setColor(7325243);
        graphics.fillRect(menuX, centerY, 176 - menuInset, lineSpacing + bigHeight + 4);
        graphics.setColor(2056969);
        graphics.fillRect(menuX, centerY, 176 - menuInset, lineSpacing + 1);
        drawTitleBar(graphics, lookupText("18"), centerY);
        cursorY = centerY + (lineSpacing + 2);
        graphics.setFont(bigFont);
        for (int index = 0; index < 6; index++) {
            graphics.setClip(0, 0, 176, 208);
            if (index == nameCursor) {
                graphics.setColor(16730112);
                graphics.fillRect((centerX + (index * spacing)) - 2, cursorY, spacing + 1, bigHeight);
            }
            graphics.setColor(16777215);
            graphics.drawString(String.valueOf(nameLetters[index]).toUpperCase(), centerX + (index * spacing), cursorY, 20);
        }
        // Restores the small font for the rest of the drawing code.
        graphics.setFont(font);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(1327110);
        graphics.drawRect(menuX, centerY, 176 - menuInset + 4, lineSpacing + bigHeight + 4 + 4);
    }

    /**
     * Game image layer. Play, pause and in-game settings show the game alone, the other play
     * states add a banner or message over it, and screen 14 draws its own background instead.
     */
    private void paintState(Graphics graphics) {
        switch (screen) {
            case 5:
            case 17:
            case 18:
                drawGame(graphics);
                break;
            case 6:
                drawGame(graphics);
                drawLevelClear(graphics);
                break;
            case 12:
                drawGame(graphics);
                drawBanner(graphics, lookupText("31"));
                break;
            case 13:
                drawGame(graphics);
                drawBanner(graphics, lookupText("21"));
                break;
            case 14:
                drawGameComplete(graphics);
                break;
            case 15:
                drawGame(graphics);
                drawGameOverText(graphics);
                break;
        }
    }

    /**
     * Appends one paint to the first free slot of each of the five draw-list arrays. All five are
     * cleared together at the start of drawGame, so slot i in each refers to the same paint. When
     * the list is full the entry is dropped.
     */
    private void addSprite(Sprite sprite, int x, int y, int sortKey, int frameIndex) {
        addToFreeSlot(actors, sprite);
        addToFreeIntSlot(actorX, x);
        addToFreeIntSlot(actorY, y);
        addToFreeIntSlot(actorSortKey, sortKey);
        addToFreeIntSlot(actorFrame, frameIndex);
    }

    /**
     * Draws one frame of play: the HUD when hudDirty is set, the power bar, the tiled play area,
     * and then every wall, pickup, target, player and enemy as draw-list entries sorted by a key
     * taken near the lower part of each object, so that objects lower on the screen overlap those
     * above them. A single Sprite object per kind is moved and painted once for each of its
     * entries, so its position and frame are set just before each paint.
     */
    private void drawGame(Graphics graphics) {
        nullAllElements(actors);
        fillUnused(actorX);
        fillUnused(actorY);
        fillUnused(actorSortKey);
        fillUnused(actorFrame);
        // Top of the digit row, which centres the digits vertically in the HUD strip.
        int hudTextY = (hudHeight - digitHeight) / 2;
        if (hudDirty) {
            graphics.setClip(0, 0, 176, hudHeight);
            graphics.setColor(9825372);
            graphics.fillRect(0, 0, 176, hudHeight);
            graphics.setColor(2056969);
            graphics.fillRect(0, 0, 176, 1);
            graphics.fillRect(0, hudHeight - 1, 176, 1);
            graphics.setColor(12713860);
            graphics.fillRect(0, 1, 176, 1);
            // Life icons run left to right, centred with anchor 3, one icon width plus 1 pixel
            // apart.
            for (int lifeIndex = 0; lifeIndex < lives; lifeIndex++) {
                graphics.drawImage(images[7], (lifeIconWidth / 2) + (lifeIndex * (lifeIconWidth + 1)),
                        hudHeight / 2, 3);
            }
            // The targets count starts 9 digit widths from the right edge, with its icon just to
            // the left of it.
            int targetTextX = 176 - (9 * digitWidth);
            graphics.drawImage(images[8], targetTextX - bombIconWidth, hudHeight / 2, 3);
            textBuffer.setLength(0);
            textBuffer.append(targetsLeft);
            // Pads the count to two digits with a leading zero, so 5 becomes 05; insert(0, 0)
            // inserts the character 0.
            if (textBuffer.length() < 2) {
                int missing = 2 - textBuffer.length();
                missing--;
                while (missing >= 0) {
                    textBuffer.insert(0, 0);
                    missing--;
                }
            }
            drawNumber(textBuffer.toString(), targetTextX, hudTextY, graphics);
            int scoreTextX = 176 - (5 * digitWidth);
            textBuffer.setLength(0);
            textBuffer.append(score);
            // Pads the score to four digits, so 70 becomes 0070.
            if (textBuffer.length() < 4) {
                int missing = 4 - textBuffer.length();
                missing--;
                while (missing >= 0) {
                    textBuffer.insert(0, 0);
                    missing--;
                }
            }
            drawNumber(textBuffer.toString(), scoreTextX, hudTextY, graphics);
            hudDirty = false;
        }
        if (powerTimer > 0) {
            // remaining power time as a bar along the top edge
            graphics.setColor(3026478);
            graphics.fillRect(0, 0, 176, 1);
            graphics.setColor(4259648);
            // The bar width is powerTimer * 176 / 200 computed in fixed point, where 45056 is 176
            // << 8 and 51200 is 200 << 8. At 200 the bar is 176 wide; at 100 it is (6553600 /
            // 51200) * 45056 >> 16 = 88.
            graphics.fillRect(0, 0, (powerTimer << 8 << 8) / 51200 * 45056 >> 8 >> 8, 1);
        }
        // Everything after this is clipped to the play area below the HUD; the tiles are drawn
        // across the whole screen, but only this part shows.
        graphics.setClip(0, hudHeight, 176, 208);
        for (int tileX = 0; tileX < 176; tileX += tileSize) {
            for (int tileY = 0; tileY < 208; tileY += tileSize) {
                graphics.drawImage(images[5], tileX, tileY, 20);
            }
        }
        // Walls have no reference pixel defined, so they are placed by their top-left corner, and
        // their key wallY + wallWidth is their lower edge when the image is square.
        for (int index = 29; index >= 0; index--) {
            if (wallX[index] != -1979) {
                addSprite(sprites[SPRITE_WALL], wallX[index], wallY[index], wallY[index] + wallWidth, 0);
            }
        }
        // The pickup, target, player and enemies are placed by their centre, because initSprites
        // puts their reference pixel there. Their keys are the centre y plus half the height for
        // the pickup and target, two thirds of the height for the player, and the full height for
        // enemies.
        if (powerUpX != -1979) {
            addSprite(sprites[SPRITE_PICKUP], powerUpX, powerUpY, powerUpY + (sprites[SPRITE_PICKUP].getHeight() / 2),
                    sprites[SPRITE_PICKUP].getFrame());
        }
        addSprite(sprites[SPRITE_TARGET], targetX, targetY, targetY + (sprites[SPRITE_TARGET].getHeight() / 2),
                sprites[SPRITE_TARGET].getFrame());
        addSprite(sprites[SPRITE_PLAYER], playerX, playerY, playerY + ((sprites[SPRITE_PLAYER].getHeight() / 3) * 2),
                sprites[SPRITE_PLAYER].getFrame());
        int enemyCount = enemyX.length - 1;
        // Enemy frame: 0 normally, 1 while power kind 1 runs, and 2 while kind 2 runs. In the last
        // 50 frames it alternates with 0 on every frame, so the enemies flicker; kinds 0 and 3
        // keep frame 0.
        int animFrame = 0;
        if (powerTimer > 0) {
            if (powerType == 1) {
                animFrame = 1;
                if (powerTimer <= 50) {
                    animFrame = powerTimer % 2;
                }
            }
            if (powerType == 2) {
                animFrame = 2;
                if (powerTimer <= 50) {
                    animFrame = powerTimer % 2;
                    if (animFrame == 1) {
                        animFrame = 2;
                    }
                }
            }
        }
        for (int index = enemyCount; index >= 0; index--) {
            if (enemyX[index] != -1979) {
                addSprite(sprites[SPRITE_ENEMY], enemyX[index], enemyY[index], enemyY[index] + sprites[SPRITE_ENEMY].getHeight(),
                        animFrame);
            }
        }
        // paint in order of the sort key so that lower objects overlap higher ones
        sortSprites(actors, actorX, actorY, actorSortKey, actorFrame, 0, countNonNull(actors) - 1);
        // The list was filled from slot 0 without gaps, so the i-th used entry is slot i.
        int spriteCount = countNonNull(actors);
        for (int index = 0; index < spriteCount; index++) {
            Sprite sprite = (Sprite) getNonNull(actors, index);
            sprite.setRefPixelPosition(getUsedIntAt(actorX, index), getUsedIntAt(actorY, index));
            sprite.setFrame(getUsedIntAt(actorFrame, index));
            sprite.paint(graphics);
        }
        // During the first 40 frames after a pickup (powerTimer from 200 down to 160), the
        // pickup's label rises from powerUpBounds: offsetY is 0 at 200 and 20 at 160. Kinds 0 and
        // 1 are drawn in green, kinds 2 and 3 in red.
        if (powerTimer >= 160) {
            graphics.setClip(0, 10, 176, 208);
            int offsetY = (40 - (powerTimer - 160)) / 2;
            if (powerUpKind == 0) {
                graphics.setColor(4259648);
                graphics.drawString(lookupText("32"), powerUpBounds.x - 5, powerUpBounds.y - offsetY, 20);
            }
            if (powerUpKind == 1) {
                graphics.setColor(4259648);
                graphics.drawString(lookupText("33"), powerUpBounds.x - 5, powerUpBounds.y - offsetY, 20);
            }
            if (powerUpKind == 2) {
                graphics.setColor(16711680);
                graphics.drawString(lookupText("34"), powerUpBounds.x - 5, powerUpBounds.y - offsetY, 20);
            }
            if (powerUpKind == 3) {
                graphics.setColor(16711680);
                graphics.drawString(lookupText("35"), powerUpBounds.x - 5, powerUpBounds.y - offsetY, 20);
            }
        }
    }

    /**
     * Draws the level-cleared banner over the game, plus a row below the centre when bonusShown is
     * set.
     */
    private void drawLevelClear(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(7829367);
        graphics.fillRect(0, ((208 - lineHeight) / 2) - 1, 176, lineHeight + 2);
        graphics.setColor(16777215);
        drawBanner(graphics, lookupText("24"));
        if (bonusShown) {
            drawMenuItem(graphics, lookupText("36"), 104 + lineHeight + 5, false);
        }
    }

    /**
     * The right-hand panel sits over soft key -7, which processKey uses to leave this screen.
     */
    private void drawGameComplete(Graphics graphics) {
        drawBackground(graphics);
        graphics.setClip(0, 0, 176, 208);
        drawBanner(graphics, lookupText("26"));
        textBuffer.setLength(0);
        textBuffer.append(lookupText("1"));
        drawSidePanel(graphics, textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Uses the same footer as drawGameComplete, but over the game image that paintState drew
     * first.
     */
    private void drawGameOverText(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        drawBanner(graphics, lookupText("25"));
        textBuffer.setLength(0);
        textBuffer.append(lookupText("1"));
        drawSidePanel(graphics, textBuffer.toString().toLowerCase(), false);
    }

    /**
     * Layer order is game state first, menus over it, and the splash screens last.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(font);
        paintState(graphics);
        paintOverlay(graphics);
        paintSplash(graphics);
    }

    private static void setDefaultSettings() {
        soundEnabled = true;
        volume = 50;
    }

    /**
     * Creates the settings store and, only when it is empty, its single record: soundEnabled as a
     * boolean, then volume as a byte. In a new store that record gets id 1, the id that
     * saveSettings overwrites.
     */
    private static void createSettingsRecord() {
        try {
            settingsStore = RecordStore.openRecordStore(SETTINGS_RECORD, true);
            if (settingsStore.getNumRecords() == 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(buffer);
                output.writeBoolean(soundEnabled);
                output.writeByte(volume);
                settingsStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the first record of the settings store. Any failure, such as the store not existing
     * yet, restores the defaults and creates a record that holds them.
     */
    private void loadSettings() {
        boolean ok = true;
        try {
            settingsStore = RecordStore.openRecordStore(SETTINGS_RECORD, false);
            RecordEnumeration records = settingsStore.enumerateRecords(null, null, false);
            byte[] record = settingsStore.getRecord(records.nextRecordId());
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            soundEnabled = input.readBoolean();
            volume = input.readByte();
            settingsStore.closeRecordStore();
        } catch (Exception ignored) {
            ok = false;
        }
        if (!ok) {
            setDefaultSettings();
            createSettingsRecord();
        }
    }

    /**
     * Overwrites record 1 with the current values; failures, including a missing store, are
     * ignored.
     */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore(SETTINGS_RECORD, false);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            output.writeBoolean(soundEnabled);
            output.writeByte(volume);
            settingsStore.setRecord(1, buffer.toByteArray(), 0, buffer.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Save record layout, which readGameState must read back in the same order: fifteen ints, the
     * player name, a wall count followed by x and y for each wall, and an enemy count followed by
     * x, y, direction and speed for each enemy.
     */
    private static void writeGameState(DataOutputStream output) throws IOException {
        output.writeInt(level);
        output.writeInt(targetsLeft);
        output.writeInt(playerX);
        output.writeInt(playerY);
        output.writeInt(lives);
        output.writeInt(score);
        output.writeInt(powerType);
        output.writeInt(powerTimer);
        output.writeInt(targetX);
        output.writeInt(targetY);
        output.writeInt(powerUpX);
        output.writeInt(powerUpY);
        output.writeInt(powerUpKind);
        output.writeInt(powerUpReserved);
        output.writeInt(powerUpDelay);
        output.writeUTF(playerName);
        int wallCount = countUsedInts(wallX);
        output.writeInt(wallCount);
        // Used slots are written packed, since layoutWalls leaves gaps on level 6.
        for (int index = 0; index < 30; index++) {
            if (wallX[index] != -1979) {
                output.writeInt(wallX[index]);
                output.writeInt(wallY[index]);
            }
        }
        int enemyCount = countUsedInts(enemyX);
        output.writeInt(enemyCount);
        for (int index = 0; index < 100; index++) {
            if (enemyX[index] != -1979) {
                output.writeInt(enemyX[index]);
                output.writeInt(enemyY[index]);
                output.writeInt(enemyDirection[index]);
                output.writeInt(enemySpeed[index]);
            }
        }
    }

    /**
     * Deletes the old store first, so a successful save leaves exactly one record. A failed write
     * deletes the store again. The close in finally may reach a store that is already closed, and
     * that exception is ignored.
     */
    private void saveGame() {
        deleteSaveGame();
        try {
            saveStore = RecordStore.openRecordStore(SAVE_RECORD, true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            writeGameState(output);
            saveStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception ignored) {
            deleteSaveGame();
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Removes the whole save store; if the store does not exist, the exception is ignored.
     */
    private static void deleteSaveGame() {
        try {
            RecordStore.deleteRecordStore(SAVE_RECORD);
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores a save. beginLevel runs right after the level number is read: it rebuilds the
     * sprites, walls and random positions for that level and sets screen 13, and the remaining
     * fields then overwrite that random state. The sprites must exist before setTargetBounds and
     * setPowerUpBounds use them. The wall and enemy tables are cleared before the packed saved
     * entries are written back from slot 0.
     */
    private void readGameState(DataInputStream input) throws IOException {
        level = input.readInt();
        beginLevel();
        targetsLeft = input.readInt();
        playerX = input.readInt();
        playerY = input.readInt();
        lives = input.readInt();
        score = input.readInt();
        powerType = input.readInt();
        powerTimer = input.readInt();
        targetX = input.readInt();
        targetY = input.readInt();
        setTargetBounds(targetX, targetY);
        powerUpX = input.readInt();
        powerUpY = input.readInt();
        powerUpKind = input.readInt();
        powerUpReserved = input.readInt();
        powerUpDelay = input.readInt();
        setPowerUpBounds(powerUpX, powerUpY);
        playerName = input.readUTF();
        fillUnused(wallX);
        int wallCount = input.readInt();
        for (int index = 0; index < wallCount; index++) {
            wallX[index] = input.readInt();
            wallY[index] = input.readInt();
        }
        fillUnused(enemyX);
        int enemyCount = input.readInt();
        for (int index = 0; index < enemyCount; index++) {
            enemyX[index] = input.readInt();
            enemyY[index] = input.readInt();
            enemyDirection[index] = input.readInt();
            enemySpeed[index] = input.readInt();
        }
    }

    private void loadGame() {
        // The sprites are dropped so that the beginLevel call inside readGameState builds fresh
        // ones; a read failure is ignored.
        releaseSprites();
        try {
            saveStore = RecordStore.openRecordStore(SAVE_RECORD, false);
            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
            byte[] record = saveStore.getRecord(records.nextRecordId());
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
            readGameState(input);
            saveStore.closeRecordStore();
        } catch (Exception ignored) {
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Returns true only when the save store opens and holds at least one record; saveStore is null
     * afterwards in every case.
     */
    private static boolean saveExists() {
        boolean result = false;
        try {
            saveStore = RecordStore.openRecordStore(SAVE_RECORD, false);
            RecordEnumeration records = saveStore.enumerateRecords(null, null, false);
            result = records.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception ignored) {
            result = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        saveStore = null;
        System.gc();
        return result;
    }

    private void clearScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Five placeholder entries scoring 200 to 1000, sorted so that 1000 comes first.
     */
    private void resetScores() {
        clearScores();
        addScore("inlogic", 200);
        addScore("inlogic", 400);
        addScore("inlogic", 600);
        addScore("inlogic", 800);
        addScore("inlogic", 1000);
        sortScores(highScoreValues, highScoreNames);
    }

    /**
     * Appends to both vectors at the same index; the table may hold six entries until sortScores
     * trims it.
     */
    private void addScore(String name, int value) {
        highScoreNames.addElement(name);
        highScoreValues.addElement(new Integer(value));
    }

    /**
     * Compares against the last, lowest entry: with the lowest at 200, a score of 200 does not
     * qualify and 210 does.
     */
    private boolean qualifiesForScore(int value) {
        Integer lowScore = (Integer) highScoreValues.elementAt(highScoreNames.size() - 1);
        if (lowScore.intValue() < value) {
            return true;
        }
        return false;
    }

    private String getScoreName(int index) {
        return (String) highScoreNames.elementAt(index);
    }

    private int getScoreValue(int index) {
        Integer value = (Integer) highScoreValues.elementAt(index);
        return value.intValue();
    }

    /**
     * Swaps the values and the names at the two positions together, so each name stays with its
     * score.
     */
    private static void swapScores(Vector values, Vector names, int left, int right) {
        Integer leftValue = (Integer) values.elementAt(left);
        Integer rightValue = (Integer) values.elementAt(right);
        String leftName = (String) names.elementAt(left);
        String rightName = (String) names.elementAt(right);
        values.setElementAt(rightValue, left);
        names.setElementAt(rightName, left);
        values.setElementAt(leftValue, right);
        names.setElementAt(leftName, right);
        System.gc();
    }

    /**
     * Exchange sort into descending order. Position i is compared with each later position and
     * swapped whenever the later score is larger, and then every entry past the fifth is removed.
     * Example with 200, 400, 300: i = 0 swaps with 400, giving 400, 200, 300; i = 1 then swaps
     * with 300, giving 400, 300, 200.
     */
    private void sortScores(Vector values, Vector names) {
        for (int i = 0; i < values.size() - 1; i++) {
            for (int j = i + 1; j < values.size(); j++) {
                Integer oldScore = (Integer) values.elementAt(i);
                Integer nextScore = (Integer) values.elementAt(j);
                if (nextScore.intValue() > oldScore.intValue()) {
                    swapScores(values, names, i, j);
                }
            }
        }
        if (values.size() > 5) {
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }

    /**
     * Replaces the default table with the stored one when the store has records, each holding a
     * name string and an int score, then sorts. A missing store ends in a RecordStoreException
     * that is ignored, which keeps the defaults.
     */
    private void loadScores() {
        RecordStore store = null;
        ByteArrayInputStream byteStream = null;
        DataInputStream input = null;
        try {
            store = RecordStore.openRecordStore(HIGHSCORES_RECORD, false);
            if (store.getNumRecords() > 0) {
                clearScores();
                try {
                    RecordEnumeration records = store.enumerateRecords(null, null, false);
                    do {
                        byte[] record = store.getRecord(records.nextRecordId());
                        byteStream = new ByteArrayInputStream(record);
                        input = new DataInputStream(byteStream);
                        input.reset();
                        addScore(input.readUTF(), input.readInt());
                        byteStream = null;
                        input = null;
                    } while (records.hasNextElement());
                    System.gc();
                    sortScores(highScoreValues, highScoreNames);
                } catch (RecordStoreNotOpenException ignored) {
                }
            }
        } catch (IOException ignored) {
        } catch (RecordStoreException ignored) {
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException ignored) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    /**
     * Rewrites the score store. It removes every record, enumerating again after each delete, and
     * then adds one record per table entry in order, each a name string followed by an int score,
     * as loadScores reads them.
     */
    private void saveScores() {
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream output = null;
        try {
            int recordId;
            store = RecordStore.openRecordStore(HIGHSCORES_RECORD, true);
            if (store.getNumRecords() > 0) {
                do {
                    recordId = store.enumerateRecords(null, null, false).nextRecordId();
                    store.deleteRecord(recordId);
                } while (store.getNumRecords() > 0);
            }
            int count = highScoreNames.size();
            for (int i = 0; i < count; i++) {
                byteStream = new ByteArrayOutputStream();
                output = new DataOutputStream(byteStream);
                output.writeUTF(getScoreName(i));
                output.writeInt(getScoreValue(i));
                byte[] recordData = byteStream.toByteArray();
                store.addRecord(recordData, 0, recordData.length);
                byteStream = null;
                output = null;
            }
            System.gc();
        } catch (IOException ignored) {
        } catch (RecordStoreException ignored) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException ignored) {
                }
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ignored) {
                }
            }
        }
    }

    /**
     * Starts MIDI music from a resource, replacing any music already playing; a loopCount of -1
     * loops forever and 1 plays once. Does nothing while sound is off. The stored volume is
     * applied once the player has started, and any failure is printed.
     */
    private void playMusic(String musicPath, int loopCount) {
        if (!soundEnabled) {
            return;
        }
        stopMusic();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(musicPath), "audio/midi");
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            player.setLoopCount(loopCount);
            player.start();
            volumeControl.setLevel(volume);
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }

    /**
     * Applies the level to the current music only when a VolumeControl was obtained; the volume
     * field itself is applied again by the next playMusic.
     */
    private void setVolume(int level) {
        if (volumeControl != null) {
            volumeControl.setLevel(level);
        }
    }

    /**
     * Returns true only while a player exists and is in the STARTED state.
     */
    private boolean isMusicPlaying() {
        if (player == null) {
            return false;
        }
        if ((player.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Stops, releases and closes the player, then drops the reference; exceptions are ignored.
     */
    public final void stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * These three methods stop all music when a target, a pickup or an enemy is taken; they play
     * nothing themselves.
     */
    private void stopMusicAfterTarget() {
        stopMusic();
    }

    private void stopMusicAfterPowerUp() {
        stopMusic();
    }

    private void stopMusicAfterHit() {
        stopMusic();
    }

    /**
     * The level-clear and game-complete tunes each play once.
     */
    private void playLevelClearMusic() {
        playMusic("/mlc.mid", 1);
    }

    private void playGameCompleteMusic() {
        playMusic("/mgc.mid", 1);
    }

    /**
     * Chooses a looping track by level (0-1, 2-4, 5-6 and 7-9) and leaves any music that is
     * already playing alone, so a track is not restarted partway through.
     */
    private void playLevelMusic() {
        if (!isMusicPlaying()) {
            switch (level) {
                case 0:
                case 1:
                    playMusic("/1.mid", -1);
                    break;
                case 2:
                case 3:
                case 4:
                    playMusic("/2.mid", -1);
                    break;
                case 5:
                case 6:
                    playMusic("/3.mid", -1);
                    break;
                case 7:
                case 8:
                case 9:
                    playMusic("/4.mid", -1);
                    break;
            }
        }
    }

    /**
     * Menu music loops and is not restarted while any music is playing.
     */
    private void playMenuMusic() {
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }
    }

    /**
     * Returns null if the image cannot be loaded.
     */
    private static Image loadImage(String imagePath) {
        Image image = null;
        try {
            image = Image.createImage(imagePath);
        } catch (Throwable ignored) {
            image = null;
        }
        return image;
    }

    /**
     * When the canvas is hidden during play, the game moves to the pause menu and marks the HUD
     * for redrawing.
     */
    public final void hideNotify() {
        if (screen == 5) {
            hudDirty = true;
            enterPauseMenu();
        }
    }

    /**
     * Nulls every element; a null array is ignored.
     */
    private static void clearArray(Object[] array) {
        if (array == null) {
            return;
        }
        int length = array.length;
        int index = 0;
        while (index < length) {
            array[index] = null;
            index++;
        }
    }

    /**
     * Drops the sprites and the draw list so they can be collected. initLevel creates them again
     * and must run before the game is drawn.
     */
    private void releaseSprites() {
        clearArray(sprites);
        sprites = null;
        actors = null;
        actorX = null;
        actorY = null;
        actorSortKey = null;
        actorFrame = null;
        System.gc();
    }

    private void startNewGame() {
        level = 0;
        resetGame();
    }

    /**
     * Sets a fresh score and three lives at the current level, then shows the start banner through
     * beginLevel.
     */
    private void resetGame() {
        stopMusic();
        score = 0;
        levelScore = 0;
        lives = 3;
        hudDirty = true;
        beginLevel();
    }

    /**
     * Reads a text resource into textBuffer one char at a time through an InputStreamReader, then
     * turns the text back into bytes with getBytes and decodes those bytes with decodeUtf8. The
     * decoded text is left in textBuffer. If reading fails, the buffer keeps whatever was read so
     * far.
     */
    private void loadTextResource(String path) {
        InputStream inputStream = null;
        InputStreamReader inputReader = null;
        textBuffer.setLength(0);
        try {
            inputStream = getClass().getResourceAsStream(path);
            inputReader = new InputStreamReader(inputStream);
            int nextChar = inputReader.read();
            while (nextChar != -1) {
                textBuffer.append((char) nextChar);
                nextChar = inputReader.read();
            }
            System.gc();
        } catch (Exception ignored) {
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        System.gc();
    }

    /**
     * Builds the current level and shows its start banner on screen 13; the queued run step keeps
     * repainting it until fire starts play.
     */
    private void beginLevel() {
        System.gc();
        initLevel();
        screen = 13;
        repaintScreen();
        Display.getDisplay(MidletHost.midlet).callSerially(this);
    }

    /**
     * Returns a value from 0 to bound - 1: the remainder of nextInt has a magnitude below bound,
     * so Math.abs keeps it in range. For example, nextInt -7 with bound 4 gives -3 and then 3.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Splits the image into a grid of equal frames, columns by rows; an 8 by 3 sheet gives 24
     * frames, numbered left to right and then row by row.
     */
    private static Sprite createSprite(Image image, int columns, int rows) {
        int frameWidth = image.getWidth() / columns;
        int frameHeight = image.getHeight() / rows;
        return new Sprite(image, frameWidth, frameHeight);
    }

    /**
     * Writes the fixed wall layout for the current level into the wall tables after marking every
     * slot free; level 0 and levels 8 and above get no walls. Coordinates are top-left corners
     * computed from wallWidth, wallHeight and hudHeight, so initSprites must run and hudHeight
     * must be set first.
     */
    private static void layoutWalls() {
        fillUnused(wallX);
        int startX;
        int baseY;
        int startY;
        int index;
        // Level 1 has five walls in a row, centred horizontally and resting on the middle of the
        // play area; with 16-pixel walls the row starts at x = (176 - 80) / 2 = 48.
        if (level == 1) {
            startX = (176 - (5 * wallWidth)) / 2;
            baseY = hudHeight + ((208 - hudHeight) / 2);
            startY = baseY - wallHeight;
            index = 0;
            while (index < 5) {
                wallX[index] = startX + (index * wallWidth);
                wallY[index] = startY;
                index++;
            }
        }
        // Level 2 has two columns of five walls, centred vertically in the play area; with
        // 16-pixel walls the left column is at x 42 and the right column at 42 + 58 + 16 = 116.
        if (level == 2) {
            startX = 58 - wallWidth;
            baseY = hudHeight + ((208 - (5 * wallHeight) - hudHeight) / 2);
            index = 0;
            while (index < 5) {
                wallX[index] = startX;
                wallY[index] = baseY + (index * wallHeight);
                wallX[index + 5] = startX + 58 + wallWidth;
                wallY[index + 5] = wallY[index];
                index++;
            }
        }
        // Level 3 has seven walls: three near the top-left, three near the bottom-right, and one
        // in the centre of the play area.
        if (level == 3) {
            wallX[0] = wallWidth * 2;
            wallY[0] = (wallHeight * 2) + hudHeight;
            wallX[1] = wallWidth * 3;
            wallY[1] = (wallHeight * 2) + hudHeight;
            wallX[2] = wallWidth * 2;
            wallY[2] = hudHeight + (wallHeight * 3);
            wallX[3] = 176 - (wallWidth * 3);
            wallY[3] = 208 - (wallHeight * 3);
            wallX[4] = 176 - (wallWidth * 4);
            wallY[4] = 208 - (wallHeight * 3);
            wallX[5] = 176 - (wallWidth * 3);
            wallY[5] = 208 - (wallHeight * 4);
            wallX[6] = (176 - wallWidth) / 2;
            wallY[6] = hudHeight + ((208 - wallHeight - hudHeight) / 2);
        }
        // Levels 4 and 5 have twelve walls, three near each corner.
        if (level == 4 || level == 5) {
            wallX[0] = wallWidth * 3;
            wallY[0] = (wallHeight * 2) + hudHeight;
            wallX[1] = wallWidth * 2;
            wallY[1] = hudHeight + (wallHeight * 3);
            wallX[2] = wallWidth * 3;
            wallY[2] = hudHeight + (wallHeight * 3);
            wallX[3] = 176 - (wallWidth * 4);
            wallY[3] = 208 - (wallHeight * 3);
            wallX[4] = 176 - (wallWidth * 3);
            wallY[4] = 208 - (wallHeight * 4);
            wallX[5] = 176 - (wallWidth * 4);
            wallY[5] = 208 - (wallHeight * 4);
            wallX[6] = 176 - (wallWidth * 4);
            wallY[6] = (wallHeight * 2) + hudHeight;
            wallX[7] = 176 - (wallWidth * 3);
            wallY[7] = hudHeight + (wallHeight * 3);
            wallX[8] = 176 - (wallWidth * 4);
            wallY[8] = hudHeight + (wallHeight * 3);
            wallX[9] = wallWidth * 3;
            wallY[9] = 208 - (wallHeight * 4);
            wallX[10] = wallWidth * 2;
            wallY[10] = 208 - (wallHeight * 4);
            wallX[11] = wallWidth * 3;
            wallY[11] = 208 - (wallHeight * 3);
        }
        // Level 5 adds a centre wall in slot 12.
        if (level == 5) {
            wallX[12] = (176 - wallWidth) / 2;
            wallY[12] = hudHeight + ((208 - wallHeight - hudHeight) / 2);
        }
        if (level == 6) {
            // With 16-pixel walls: rowSlots = 88/16 - 2 = 3 per side, columnSlots = 104/13 - 6 = 2;
            // columns start at index 10.
            int rowSlots = 88 / wallWidth - 2;
            int columnSlots = 104 / wallHeight - 6;
            startX = 2 * wallWidth;
            baseY = hudHeight + ((208 - hudHeight) / 2);
            startY = baseY - wallHeight;
            index = 0;
            while (index < rowSlots) {
                wallX[index] = startX + (index * wallWidth);
                wallY[index] = startY;
                wallX[index + rowSlots] = (176 - startX - (index * wallWidth)) - wallWidth;
                wallY[index + rowSlots] = startY;
                index++;
            }
            // Column walls form an upper group running down from 2 * wallHeight and a lower group
            // running up from the bottom edge, both on the horizontal centre.
            startX = (176 - wallWidth) / 2;
            baseY = 2 * wallHeight;
            index = 0;
            while (index < columnSlots) {
                wallX[10 + index] = startX;
                wallY[10 + index] = baseY + (index * wallHeight);
                wallX[10 + index + columnSlots] = startX;
                wallY[10 + index + columnSlots] = 208 - baseY - (index * wallHeight) - wallHeight;
                index++;
            }
        }
        // Level 7 has nine walls in a three by three pattern: left, centre and right columns at
        // upper, middle and lower heights.
        if (level == 7) {
            startY = hudHeight + ((208 - hudHeight) / 2) - wallHeight;
            wallX[0] = wallWidth * 2;
            wallY[0] = startY;
            wallX[1] = 176 - (wallWidth * 3);
            wallY[1] = startY;
            wallX[2] = (176 - wallWidth) / 2;
            wallY[2] = wallHeight * 3;
            wallX[3] = (176 - wallWidth) / 2;
            wallY[3] = 208 - (wallHeight * 4);
            wallX[4] = wallWidth * 2;
            wallY[4] = wallHeight * 3;
            wallX[5] = 176 - (wallWidth * 3);
            wallY[5] = 208 - (wallHeight * 4);
            wallX[6] = 176 - (wallWidth * 3);
            wallY[6] = wallHeight * 3;
            wallX[7] = wallWidth * 2;
            wallY[7] = 208 - (wallHeight * 4);
            wallX[8] = (176 - wallWidth) / 2;
            wallY[8] = startY;
        }
    }

    /**
     * Tries random positions until the target's box is clear of walls and inside the play area.
     */
    private void placeTarget() {
        do {
            targetX = randomInt(176);
            targetY = hudHeight + randomInt(208 - hudHeight);
            setTargetBounds(targetX, targetY);
        } while (isBlocked(targetBounds));
    }

    private static int countNonNull(Object[] array) {
        int count = 0;
        for (int index = 0; index < array.length; index++) {
            if (array[index] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the element that is the position-th non-null one, counting from 0, or null when
     * there are fewer.
     */
    private static Object getNonNull(Object[] array, int position) {
        int matchIndex = 0;
        for (int index = 0; index < array.length; index++) {
            if (array[index] != null) {
                if (matchIndex == position) {
                    return array[index];
                }
                matchIndex++;
            }
        }
        return null;
    }

    private static void nullAllElements(Object[] array) {
        for (int index = 0; index < array.length; index++) {
            array[index] = null;
        }
    }

    /**
     * Stores value in the first null slot; a full array is left unchanged.
     */
    private static void addToFreeSlot(Object[] array, Object value) {
        for (int index = 0; index < array.length; index++) {
            if (array[index] == null) {
                array[index] = value;
                return;
            }
        }
    }

    // -1979 marks an empty slot in the int tables
    private static void fillUnused(int[] array) {
        for (int index = 0; index < array.length; index++) {
            array[index] = -1979;
        }
    }

    /**
     * Stores value in the first slot holding -1979; a full array is left unchanged.
     */
    private static void addToFreeIntSlot(int[] array, int value) {
        for (int index = 0; index < array.length; index++) {
            if (array[index] == -1979) {
                array[index] = value;
                return;
            }
        }
    }

    /**
     * Returns the position-th used value, counting from 0, or -1979 when there are fewer.
     */
    private static int getUsedIntAt(int[] array, int position) {
        int matchIndex = 0;
        for (int index = 0; index < array.length; index++) {
            if (array[index] != -1979) {
                if (matchIndex == position) {
                    return array[index];
                }
                matchIndex++;
            }
        }
        return -1979;
    }

    private static int countUsedInts(int[] array) {
        int count = 0;
        for (int index = 0; index < array.length; index++) {
            if (array[index] != -1979) {
                count++;
            }
        }
        return count;
    }

    /**
     * Cuts the sprite sheets into frames: 8 by 3 for the player, three side by side for the enemy,
     * target and pickup, and a single frame for the wall. The moving kinds get their reference
     * pixel at the frame centre, so their positions refer to centres, while the wall keeps its
     * top-left reference.
     */
    private void initSprites() {
        sprites = new Sprite[9];
        sprites[SPRITE_PLAYER] = createSprite(images[SPRITE_PLAYER], 8, 3);
        sprites[SPRITE_PLAYER].defineReferencePixel(sprites[SPRITE_PLAYER].getWidth() / 2, sprites[SPRITE_PLAYER].getHeight() / 2);
        sprites[SPRITE_ENEMY] = createSprite(images[SPRITE_ENEMY], 3, 1);
        sprites[SPRITE_TARGET] = createSprite(images[SPRITE_TARGET], 3, 1);
        sprites[SPRITE_PICKUP] = createSprite(images[SPRITE_PICKUP], 3, 1);
        sprites[SPRITE_ENEMY].defineReferencePixel(sprites[SPRITE_ENEMY].getWidth() / 2, sprites[SPRITE_ENEMY].getHeight() / 2);
        sprites[SPRITE_TARGET].defineReferencePixel(sprites[SPRITE_TARGET].getWidth() / 2, sprites[SPRITE_TARGET].getHeight() / 2);
        sprites[SPRITE_PICKUP].defineReferencePixel(sprites[SPRITE_PICKUP].getWidth() / 2, sprites[SPRITE_TARGET].getHeight() / 2);
        sprites[SPRITE_WALL] = createSprite(images[SPRITE_WALL], 1, 1);
        wallWidth = sprites[SPRITE_WALL].getWidth();
        // Wall heights for known wall widths; other widths default to 8.
        switch (wallWidth) {
            case 9:
                wallHeight = 5;
                break;
            case 11:
                wallHeight = 8;
                break;
            case 16:
                wallHeight = 13;
                break;
            case 27:
                wallHeight = 20;
                break;
            default:
                wallHeight = 8;
                break;
        }
        playerWidth = sprites[SPRITE_PLAYER].getWidth();
        // Any running power ends when a level is built.
        powerTimer = 0;
    }

    /**
     * Builds a level. Order matters: image sizes come first, then the sprites (which set wallWidth
     * and wallHeight), then hudHeight, then the walls, because isBlocked needs all of them before
     * the player, target and enemies are placed.
     */
    private void initLevel() {
        actors = new Sprite[50];
        actorX = new int[50];
        actorY = new int[50];
        actorSortKey = new int[50];
        actorFrame = new int[50];
        levelScore = 0;
        // Targets to collect per level: 5, 8, 12 or 15 for levels 0-1, 2-3, 4-5 and 6-7.
        switch (level) {
            case 0:
            case 1:
                targetsLeft = 5;
                break;
            case 2:
            case 3:
                targetsLeft = 8;
                break;
            case 4:
            case 5:
                targetsLeft = 12;
                break;
            case 6:
            case 7:
                targetsLeft = 15;
                break;
        }
        // Tile, icon and digit sizes come from the images loaded on screen 16.
        tileSize = images[5].getWidth();
        lifeIconWidth = images[7].getWidth();
        bombIconWidth = images[8].getWidth();
        digitWidth = images[0].getWidth() / 10;
        digitHeight = images[0].getHeight();
        initSprites();
        hudHeight = lifeIconWidth + 4;
        // There is no pickup at the start. The first one appears when a fifth target is collected,
        // provided it is not the level's last.
        powerUpX = -1979;
        powerUpDelay = 4;
        powerUpWidth = images[SPRITE_PICKUP].getWidth();
        layoutWalls();
        // The player's random position is retried until its box is clear; positions inside the HUD
        // fail the bounds test.
        do {
            playerX = randomInt(176);
            playerY = randomInt(208);
            setPlayerBounds(playerX, playerY);
        } while (isBlocked(playerBounds));
        // All enemy slots are freed before three enemies are spawned away from the player.
        fillUnused(enemyX);
        fillUnused(enemyY);
        fillUnused(enemyDirection);
        fillUnused(enemySpeed);
        placeTarget();
        int index = 0;
        while (index < 3) {
            spawnEnemy();
            index++;
        }
        hudDirty = true;
    }

    /**
     * Returns to the main menu. It refreshes hasSave, moves the selection off item 0 when there is
     * no save, starts menu music, and paints at once through serviceRepaints.
     */
    private void enterMenu() {
        hasSave = saveExists();
        if (menuSelection == 0 && !hasSave) {
            menuSelection = 1;
        }
        playMenuMusic();
        screen = 3;
        repaintScreen();
        serviceRepaints();
        Display.getDisplay(MidletHost.midlet).callSerially(this);
    }

    private void enterPauseMenu() {
        menuSelection = 0;
        screen = 17;
        repaintScreen();
        Display.getDisplay(MidletHost.midlet).callSerially(this);
    }

    /**
     * Adds to both the total score and the level score and marks the HUD for redrawing.
     */
    private static void addPoints(int points) {
        score = score + points;
        levelScore = levelScore + points;
        hudDirty = true;
    }

    /**
     * Called for each collected target except the level's last. It counts powerUpDelay down, and
     * when the delay is already 0 it puts a pickup of random kind 0 to 3 at a clear random spot
     * and sets the next delay to 4 to 6 targets. A pickup still on the field is moved.
     */
    private void spawnPowerUp() {
        if (powerUpDelay > 0) {
            powerUpDelay--;
            return;
        }
        do {
            powerUpX = randomInt(176);
            powerUpY = randomInt(208);
            setPowerUpBounds(powerUpX, powerUpY);
        } while (isBlocked(powerUpBounds));
        powerUpKind = randomInt(4);
        powerUpDelay = 4 + randomInt(3);
    }

    /**
     * Fills the highest-numbered free enemy slot, so enemies occupy slots from 99 downward, and
     * does nothing when all 100 are used. Positions are retried until x and y are each at least 10
     * pixels from the player, y is at least 10 below the HUD, and the box is clear. New enemies
     * move left, right or up, because randomInt(3) never gives 3 (down), at 2 to 4 pixels per
     * frame.
     */
    private void spawnEnemy() {
        for (int index = enemyX.length - 1; index >= 0; index--) {
            if (enemyX[index] != -1979) {
                continue;
            }
            while (true) {
                enemyX[index] = randomInt(176);
                if (Math.abs(enemyX[index] - playerX) >= 10) {
                    do {
                        enemyY[index] = randomInt(208 - (hudHeight + 10)) + (hudHeight + 10);
                    } while (Math.abs(enemyY[index] - playerY) < 10);
                    setEnemyBounds(enemyX[index], enemyY[index]);
                    if (!isBlocked(enemyBounds)) {
                        enemyDirection[index] = randomInt(3);
                        enemySpeed[index] = randomInt(3) + 2;
                        return;
                    }
                }
            }
        }
    }

    /**
     * A box is blocked if it overlaps any wall or leaves the play area between hudHeight and
     * 208 and between 0 and 176.
     */
    private boolean isBlocked(Bounds bounds) {
        int count = wallX.length;
        for (int index = 0; index < count; index++) {
            if (wallX[index] != -1979) {
                // Uses the shared wallBounds, so callers must not hold it across a call.
                setWallBounds(wallX[index], wallY[index]);
                if (bounds.intersects(wallBounds)) {
                    return true;
                }
            }
        }
        if (bounds.x < 0) {
            return true;
        }
        if (bounds.getRight() > 176) {
            return true;
        }
        if (bounds.y < hudHeight) {
            return true;
        }
        if (bounds.getBottom() > 208) {
            return true;
        }
        return false;
    }

    private static void setWallBounds(int x, int y) {
        // The box covers only the bottom wallHeight rows of a square wallWidth cell; with
        // wallWidth 16 and wallHeight 13 it starts 3 pixels below y.
        wallBounds.set(x, y + (wallWidth - wallHeight), wallWidth, wallHeight);
    }

    /**
     * The pickup's box is the lower half of its frame around the centre x, y, with the width of
     * the target frame. A 12 by 12 pickup frame at (50, 80) gives a box starting at (44, 80) that
     * is 6 pixels high.
     */
    private void setPowerUpBounds(int x, int y) {
        int halfHeight = sprites[SPRITE_PICKUP].getHeight() / 2;
        int left = x - (sprites[SPRITE_PICKUP].getWidth() / 2);
        int top = y - (sprites[SPRITE_PICKUP].getHeight() / 2);
        powerUpBounds.set(left, top + halfHeight, sprites[SPRITE_TARGET].getWidth(), halfHeight);
    }

    /**
     * The target's box is likewise the lower half of its frame: a 10 by 16 frame at (30, 60) gives
     * the box (25, 60, 10, 8).
     */
    private void setTargetBounds(int x, int y) {
        int halfHeight = sprites[SPRITE_TARGET].getHeight() / 2;
        int left = x - (sprites[SPRITE_TARGET].getWidth() / 2);
        int top = y - (sprites[SPRITE_TARGET].getHeight() / 2);
        targetBounds.set(left, top + halfHeight, sprites[SPRITE_TARGET].getWidth(), halfHeight);
    }

    /**
     * The enemy's box is the full frame, centred on x, y.
     */
    private void setEnemyBounds(int x, int y) {
        int width = sprites[SPRITE_ENEMY].getWidth();
        int height = sprites[SPRITE_ENEMY].getHeight();
        int left = x - (width / 2);
        int top = y - (height / 2);
        enemyBounds.set(left, top, width, height);
    }

    /**
     * The player's box is a small square of side width / 3 in the lower middle of the player
     * frame. With a 24-pixel frame at (100, 100), the inset is 8 and the box is (96, 108, 8, 8).
     */
    private void setPlayerBounds(int x, int y) {
        int inset = sprites[SPRITE_PLAYER].getWidth() / 3;
        int left = x - (sprites[SPRITE_PLAYER].getWidth() / 2);
        playerBounds.set(left + inset, y + inset, inset, inset);
    }

    /**
     * Moves each enemy one step. When the step would be blocked, the enemy reverses direction
     * instead of moving. It is then checked against playerBounds from the previous movePlayer
     * call, because updateGame calls this method first.
     */
    private void moveEnemies() {
        int count = enemyX.length;
        for (int index = 0; index < count; index++) {
            if (enemyX[index] != -1979) {
                int speed = enemySpeed[index];
                // Power kind 0 slows every enemy to 1 pixel on odd timer values and 0 on even
                // ones.
                if (powerTimer > 0 && powerType == 0) {
                    speed = 0;
                    if (powerTimer % 2 == 1) {
                        speed = 1;
                    }
                }
                int newX = enemyX[index];
                int newY = enemyY[index];
                switch (enemyDirection[index]) {
                    case 0:
                        newX = newX - speed;
                        break;
                    case 1:
                        newX = newX + speed;
                        break;
                    case 2:
                        newY = newY - speed;
                        break;
                    case 3:
                        newY = newY + speed;
                        break;
                }
                setEnemyBounds(newX, newY);
                if (isBlocked(enemyBounds)) {
                    switch (enemyDirection[index]) {
                        case 0:
                            enemyDirection[index] = 1;
                            break;
                        case 1:
                            enemyDirection[index] = 0;
                            break;
                        case 2:
                            enemyDirection[index] = 3;
                            break;
                        case 3:
                            enemyDirection[index] = 2;
                            break;
                    }
                } else {
                    enemyX[index] = newX;
                    enemyY[index] = newY;
                }
                setEnemyBounds(enemyX[index], enemyY[index]);
                if (enemyBounds.intersects(playerBounds)) {
                    // Without power kind 1 active, contact costs a life and ends this step's
                    // updates: screen 12 restarts the level, and screen 15 ends the game and
                    // deletes the save. The later update steps see that screen is no longer 5 and
                    // do nothing.
                    if (powerTimer <= 0 || powerType != 1) {
                        lives--;
                        if (lives > 0) {
                            screen = 12;
                        } else {
                            deleteSaveGame();
                            screen = 15;
                        }
                        return;
                    }
                    // With power kind 1 active, the enemy is removed for 40 points.
                    addPoints(40);
                    stopMusicAfterHit();
                    enemyX[index] = -1979;
                }
            }
        }
    }

    /**
     * Moves the player by the held directions, 3 pixels per frame or 5 with power kind 3, and
     * picks the walking frame. The sheet holds three frames per direction, starting at 0 for left,
     * 3 up-left, 6 up, 9 up-right, 12 right, 15 down, 18 down-left and 21 down-right, and
     * playerAnimFrame picks one of the three.
     */
    private void movePlayer() {
        if (screen != 5) {
            return;
        }
        moveLeft = (keyState & 4) != 0;
        moveRight = (keyState & 32) != 0;
        moveUp = (keyState & 2) != 0;
        moveDown = (keyState & 64) != 0;
        int speed = 3;
        if (powerTimer > 0 && powerType == 3) {
            speed += 2;
        }
        int newX = playerX;
        int newY = playerY;
        // The walking counter advances every step, even when no key is held; the sprite frame
        // changes only while moving.
        if (playerAnimFrame < 2) {
            playerAnimFrame++;
        } else {
            playerAnimFrame = 0;
        }
        Sprite sprite = sprites[SPRITE_PLAYER];
        // Diagonals come from two held direction bits or from number keys 1, 7, 9 and 3, and they
        // are checked before single directions.
        if ((moveLeft && moveUp) || key1) {
            newX -= speed;
            newY -= speed;
            sprite.setFrame(3 + playerAnimFrame);
        } else if ((moveLeft && moveDown) || key7) {
            newX -= speed;
            newY += speed;
            sprite.setFrame(18 + playerAnimFrame);
        } else if ((moveDown && moveRight) || key9) {
            newX += speed;
            newY += speed;
            sprite.setFrame(21 + playerAnimFrame);
        } else if ((moveRight && moveUp) || key3) {
            newX += speed;
            newY -= speed;
            sprite.setFrame(9 + playerAnimFrame);
        } else {
            if (moveLeft) {
                newX -= speed;
                sprite.setFrame(0 + playerAnimFrame);
            } else if (moveDown) {
                newY += speed;
                sprite.setFrame(15 + playerAnimFrame);
            } else if (moveRight) {
                newX += speed;
                sprite.setFrame(12 + playerAnimFrame);
            } else if (moveUp) {
                newY -= speed;
                sprite.setFrame(6 + playerAnimFrame);
            }
        }
        // The move is taken whole or not at all, so the player does not slide along a wall.
        setPlayerBounds(newX, newY);
        if (!isBlocked(playerBounds)) {
            playerX = newX;
            playerY = newY;
        }
        // Resets the box to the actual position, because the test above moved it to the candidate
        // position.
        setPlayerBounds(playerX, playerY);
    }

    /**
     * Animates a pickup that is on the field and collects it on contact: its kind becomes the
     * active power for 200 frames, and it is worth 30 points.
     */
    private void updatePowerUp() {
        if (screen != 5) {
            return;
        }
        if (powerUpX != -1979) {
            // Starting from 0 the counter runs 1, 2, -2, -1, 0, 1, 2, so the frames go 1, 2, 2, 1,
            // 0 and repeat back and forth.
            if (powerUpAnimFrame < 2) {
                powerUpAnimFrame++;
            } else {
                powerUpAnimFrame = -2;
            }
            sprites[SPRITE_PICKUP].setFrame(Math.abs(powerUpAnimFrame));
            if (powerUpBounds.intersects(playerBounds)) {
                powerUpX = -1979;
                powerType = powerUpKind;
                powerTimer = 200;
                stopMusicAfterPowerUp();
                addPoints(30);
            }
        }
    }

    /**
     * Animates the target in the same way as the pickup and handles its collection.
     */
    private void updateTarget() {
        if (screen != 5) {
            return;
        }
        if (targetAnimFrame < 2) {
            targetAnimFrame++;
        } else {
            targetAnimFrame = -2;
        }
        sprites[SPRITE_TARGET].setFrame(Math.abs(targetAnimFrame));
        if (targetBounds.intersects(playerBounds)) {
            targetsLeft--;
            hudDirty = true;
            // Collecting the last target ends the level without adding points for it. An extra
            // life, up to 3, is given when the new level plus 1 is divisible by 3, which happens
            // after clearing levels 1, 4 and 7.
            if (targetsLeft == 0) {
                level++;
                screen = 6;
                bonusShown = false;
                if ((level + 1) % 3 == 0 && lives < 3) {
                    lives++;
                    bonusShown = true;
                }
                playLevelClearMusic();
                repaintScreen();
                Display.getDisplay(MidletHost.midlet).callSerially(this);
                return;
            }
            // Otherwise the target gives 10 points, or 20 while power kind 2 runs, followed by a
            // new target, one more enemy and a step of the pickup countdown.
            if (powerTimer <= 0 || powerType != 2) {
                addPoints(10);
            } else {
                addPoints(20);
            }
            stopMusicAfterTarget();
            placeTarget();
            spawnEnemy();
            spawnPowerUp();
        }
    }

    /**
     * With run steps at least 40 ms apart, a 200-frame power lasts at least 8 seconds.
     */
    private void updatePowerTimer() {
        if (screen != 5) {
            return;
        }
        if (powerTimer > 0) {
            powerTimer--;
        }
    }

    /**
     * Order matters: enemies are checked against the player's box from the previous step before
     * the player moves, and each later step does nothing once a hit has changed the screen.
     */
    private void updateGame() {
        moveEnemies();
        movePlayer();
        updatePowerUp();
        updateTarget();
        updatePowerTimer();
    }
}
