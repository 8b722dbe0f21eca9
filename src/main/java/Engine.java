import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It starts the canvas and its run loop, and serves the canvas its texts, sprites,
 * fonts, sound, record store, menu windows and the actions the windows run.
 */
public class Engine extends MIDlet implements PlayerListener {
    static Engine midlet;
    static GameCanvas canvas;
    static int[] colors;
    private boolean started;
    static Random random = new Random();
    /**
     * Set on the loader's thread when a phase is loaded. The run loop then calls runTask on the
     * game thread.
     */
    static volatile boolean taskPending;

    // Action codes: action & 0xFF is the code, action >> 8 its value.
    static final int OPEN_WINDOW = 3;
    static final int CHANGE_STATE = 4;
    static final int LOAD = 5;
    static final int START_GAME = 6;
    static final int START_PARTY = 7;
    static final int SOUND = 8;
    static final int SCORES = 9;
    static final int BACK = 10;
    static final int MAIN_MENU = 11;
    static final int LINK = 14;

    protected void startApp() {
        // startApp runs again each time the MIDlet comes back from a pause. The flag keeps a
        // second canvas and game thread from being made.
        if (started) {
            return;
        }
        started = true;
        midlet = this;
        GameCanvas.fonts = new Font[] {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)
        };
        // Entries not set here stay 0 and draw black. That includes the shadow in 27 and the
        // outline in 30.
        int[] palette = new int[44];
        palette[10] = 0xFFFFFF; // pause and loading text
        palette[14] = 0x203060; // loading screen
        for (int i = 16; i < 23; i++) {
            palette[i] = 0xFFFFFF; // splash backgrounds
        }
        palette[23] = 0xFFFFFF; // message text
        palette[24] = 0xFFFFFF; // question text
        palette[26] = 0xFFFFFF; // answer and menu text, and its shadow in 27
        palette[28] = 0xFFFFFF; // titles
        palette[29] = 0xFFFFFF; // level name, outlined in 30
        palette[31] = 0x2850A0; // question area
        palette[32] = 0x102040; // lines
        palette[33] = 0x203060; // picture area
        palette[34] = 0x203060; // result screen
        palette[35] = 0x203060; // gallery, tables and windows
        palette[37] = 0x404040; // locked picture and its border in 38
        palette[38] = 0x808080;
        palette[39] = 0x3060C0; // panels: question, row, cursor row, message
        palette[40] = 0x5070B0;
        palette[41] = 0xD09020;
        palette[42] = 0x3060C0;
        GameCanvas.palette = palette;
        colors = new int[] {0x000000, 0xFFFFFF};
        canvas = new GameCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // The state is set before the game thread starts, so the thread never runs without a
        // state.
        GameCanvas.changeState(1);
        canvas.gameThread = new Thread(canvas);
        canvas.gameThread.start();
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Clearing running lets the game thread's loop end. The player is closed before the MIDlet
        // reports itself destroyed.
        canvas.running = false;
        stopSound();
        notifyDestroyed();
    }

    /**
     * Loader phase 1 calls this before the texts and data: the windows start closed.
     */
    static void initialize() {
        // With the stack empty, back from the first window opened finds nothing below and closes
        // it.
        windowStack.removeAllElements();
        windowOpen = false;
        windowId = -1;
    }

    static InputStream openStream(String name) {
        return Engine.class.getResourceAsStream("/" + name);
    }

    // ---- texts ----

    /**
     * Bank 0 is the UI text, banks 1 to 3 the three packs' answers and questions.
     */
    static String[][] texts = new String[4][];
    /**
     * The more-games file: line 0 the link of window 16, then link, description and name of each
     * game. Text ids 32000 to 32999 read it.
     */
    static String[] games = new String[0];
    static String locale;
    static int gameCount;
    static int gamesLinked;
    static int gameIndex;
    static Image gamePreview;

    static void setLocale(String name) {
        locale = name;
    }

    /**
     * Reads each bank from /tN_LOCALE.txt where it exists, else from /tN.txt.
     */
    static void loadTexts() {
        for (int bank = 0; bank < texts.length; bank++) {
            texts[bank] = null;
            // A locale file that is missing or fails to read leaves the bank null, so the plain
            // file is tried. If both fail, the bank stays null and getText reads every text in it
            // as empty.
            if (locale != null) {
                texts[bank] = readLines("t" + bank + "_" + locale + ".txt");
            }
            if (texts[bank] == null) {
                texts[bank] = readLines("t" + bank + ".txt");
            }
        }
        games = readLines("mg/games.txt");
        // Without the file, one empty line keeps games[0] readable: no games and no link.
        if (games == null) {
            games = new String[] {""};
        }
        gameCount = (games.length - 1) / 3;
        gamesLinked = games[0].length() > 0 ? 1 : 0;
    }

    /**
     * One text a line, UTF-8; a backslash-n in a line stands for a line break.
     */
    static String[] readLines(String name) {
        InputStream in = openStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The whole file is buffered before decoding, so a UTF-8 character split across two
            // reads still decodes whole.
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < all.length(); i++) {
                char c = all.charAt(i);
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c == '\\' && i + 1 < all.length() && all.charAt(i + 1) == 'n') {
                    // A backslash followed by n becomes one line break in the text. A lone
                    // backslash is kept as it is.
                    line.append('\n');
                    i++;
                } else if (c != '\r') {
                    // Every character but a carriage return is kept, so CRLF files read the same
                    // as LF ones.
                    line.append(c);
                }
            }
            // A last line with no newline after it is kept. A trailing newline adds no empty
            // entry.
            if (line.length() > 0) {
                lines.addElement(line.toString());
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (IOException e) {
            // A read failure returns null like a missing file, so loadTexts falls back to the next
            // file.
            return null;
        }
    }

    /**
     * Bank id >> 16, index id & 0xFFFF; ids 32000 to 32999 are the more-games lines. A text that
     * is not there reads as empty.
     */
    static String getText(int id) {
        String[] bank;
        int index;
        // This is checked before the bank split because 32000 >> 16 is 0. Without it, these ids
        // would index bank 0.
        if (id >= 32000 && id < 33000) {
            bank = games;
            index = id - 32000;
        } else {
            bank = texts[id >> 16];
            index = id & 0xFFFF;
        }
        if (bank == null || index >= bank.length) {
            return "";
        }
        return bank[index];
    }

    /**
     * Breaks the text into lines that fit the width, at spaces and at line breaks. A word wider
     * than the width stands alone on its line.
     */
    static String[] wrapText(String text, Font font, int width, int flags) {
        Vector lines = new Vector();
        int start = 0;
        // The test is <= rather than <, so a text ending in a line break gets a final empty line
        // and an empty text gives one empty line. For example, "a" and a line break give "a" and
        // "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = null;
            int pos = start;
            while (pos < end) {
                int space = text.indexOf(' ', pos);
                // A space past the line break belongs to the next line, so the word ends at the
                // break.
                if (space < 0 || space > end) {
                    space = end;
                }
                String word = text.substring(pos, space);
                String longer = line == null ? word : line + " " + word;
                // The first word of a line is always taken, even when it is too wide, so each pass
                // moves on and the loop ends.
                if (line != null && font.stringWidth(longer) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = longer;
                }
                // This skips the space. At the end of a line it lands one past end, which ends the
                // inner loop.
                pos = space + 1;
            }
            lines.addElement(line == null ? "" : line);
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static int textWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    /**
     * Font 99 is the digit sprite.
     */
    static int fontHeight(int font) {
        // This is sprite 86's frame height, 10 pixels, read from 86 * 10 + 5.
        if (font == 99) {
            return spriteInfo[865];
        }
        return GameCanvas.fonts[font].getHeight();
    }

    /**
     * Anchor: 0 left, 1 centre, 2 right, plus 16 vertical centre or 32 bottom. Effect: 0 plain in
     * color, 1 with a one-pixel shadow in color2, 3 outlined in color2. Font 99 draws digits from
     * the sprite numbered by effect.
     */
    static void drawText(Graphics g, int x, int y, String text, int font, int anchor, int effect, int color, int color2) {
        int width;
        int height;
        if (font == 99) {
            // Digits are fixed width. With sprite 86, 7 pixels wide, "120" measures 21 pixels.
            width = text.length() * spriteInfo[effect * 10 + 4];
            height = spriteInfo[effect * 10 + 5];
        } else {
            width = GameCanvas.fonts[font].stringWidth(text);
            height = GameCanvas.fonts[font].getHeight();
        }
        if ((anchor & 3) == 1) {
            x -= width / 2;
        } else if ((anchor & 3) == 2) {
            x -= width;
        }
        if ((anchor & 16) != 0) {
            y -= height / 2;
        } else if ((anchor & 32) != 0) {
            y -= height;
        }
        if (font == 99) {
            for (int i = 0; i < text.length(); i++) {
                // The frame is the character minus '0', so '7' draws frame 7 of the sprite.
                drawSprite(g, x + i * spriteInfo[effect * 10 + 4], y, effect, text.charAt(i) - '0');
            }
            return;
        }
        g.setFont(GameCanvas.fonts[font]);
        // The color2 copies are drawn first so the text in color lands on top of them.
        if (effect == 1 || effect == 3) {
            g.setColor(color2);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (effect == 3) {
            // Together with the down-right copy above, these four diagonal copies make the
            // outline.
            g.drawString(text, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(text, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void clip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void resetClip(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    static int randomBelow(int n) {
        return random.nextInt(n);
    }

    static int randomBetween(int low, int high) {
        // Both ends are included, so randomBetween(1, 3) gives 1, 2 or 3. high must be at least
        // low, since nextInt rejects a bound of 0 or less.
        return low + randomBelow(high - low + 1);
    }

    static void releaseSplash() {
        System.gc();
    }

    // ---- sprites ----

    static Image[] sprites;
    /**
     * Ten shorts a sprite: [4] frame width, [5] frame height, [8] group, [9] load mark.
     */
    static short[] spriteInfo;
    /**
     * Every sprite the canvas draws or measures, four shorts a row: number, frame width, frame
     * height, group. Group 2 is loaded in every phase (the windows draw it), 9 in every game
     * phase, 3 on the result screen, 4 in the gallery, 5 on the score screens. Pictures (16 to
     * 75) have no group: a phase marks the one it shows. The image of sprite n is /spN.png, its
     * frames laid out across and down.
     */
    static final short[] SPRITE_TABLE = {
        2, 24, 12, 2, // soft keys: select, -, back, clear
        4, 8, 8, 9, // question panel margins
        5, 8, 4, 9, // answer panel margins
        7, 12, 12, 9, // answer marks: none, selected, wrong, right, missed
        10, 8, 6, 3, // message panel margins
        11, 32, 32, 3, // result
        12, 8, 8, 2, // title band: three across, two down
        13, 16, 16, 3, // level icon
        14, 24, 12, 4, // gallery menu soft key
        15, 12, 14, 5, // letters: seven across, four down
        16, 80, 50, 0, // pictures
        17, 240, 300, 0,
        18, 100, 60, 0,
        36, 90, 60, 0,
        37, 90, 60, 0,
        56, 70, 90, 0,
        76, 8, 6, 9, // header: left end, right end, tile
        77, 8, 6, 9,
        78, 8, 6, 9,
        79, 8, 14, 9, // header top: left end, tile, right end
        80, 8, 14, 2, // footer: left end, tile, right end
        81, 12, 12, 9, // time icon
        82, 12, 12, 9, // question count icon
        83, 12, 12, 9, // score icon
        84, 12, 12, 9, // required score icon
        85, 8, 6, 2, // arrows: up, down, left, right
        86, 7, 10, 9, // digits
        87, 5, 10, 9 // slash, colon
    };

    static void initSprites() {
        // There is one slot for each sprite number from 0 to 87, and spriteInfo holds ten shorts
        // for each. Numbers missing from the table keep width 0 and are never loaded.
        sprites = new Image[88];
        spriteInfo = new short[880];
        for (int row = 0; row < SPRITE_TABLE.length; row += 4) {
            int n = SPRITE_TABLE[row];
            spriteInfo[n * 10 + 4] = SPRITE_TABLE[row + 1];
            spriteInfo[n * 10 + 5] = SPRITE_TABLE[row + 2];
            spriteInfo[n * 10 + 8] = SPRITE_TABLE[row + 3];
        }
    }

    /**
     * Loads every marked sprite that is not loaded yet and drops the unmarked ones, moving the
     * loader's progress on to 100.
     */
    static void loadMarkedSprites() {
        // Counting first lets progress move in equal steps. A marked sprite with width 0, or one
        // that fails to load, still counts as a step.
        int marked = 0;
        for (int n = 0; n < sprites.length; n++) {
            if (spriteInfo[n * 10 + 9] != 0) {
                marked++;
            }
        }
        int start = GameCanvas.loader.progress;
        int done = 0;
        for (int n = 0; n < sprites.length; n++) {
            // An unmarked sprite loses its image here. If a later phase marks it again, it is read
            // anew.
            if (spriteInfo[n * 10 + 9] == 0) {
                sprites[n] = null;
                continue;
            }
            // An image that is already loaded and still marked is kept rather than read again.
            if (sprites[n] == null && spriteInfo[n * 10 + 4] > 0) {
                try {
                    // On failure the slot stays null and drawSprite draws nothing for it.
                    sprites[n] = Image.createImage("/sp" + n + ".png");
                } catch (IOException e) {
                }
            }
            done++;
            // For example, starting from 40 with three marked, progress reads 60, 80, then 100.
            // The division only runs for a marked sprite, so marked is at least 1 here.
            GameCanvas.loader.progress = start + (100 - start) * done / marked;
        }
    }

    /**
     * Frame & 15 counts across and frame >> 4 down; x, y is the top left corner.
     */
    static void drawSprite(Graphics g, int x, int y, int sprite, int frame) {
        Image image = sprites[sprite];
        if (image == null) {
            return;
        }
        int w = spriteInfo[sprite * 10 + 4];
        int h = spriteInfo[sprite * 10 + 5];
        // Frame 0x12 is column 2, row 1, so the region starts at 2w, h. Up to 16 frames fit
        // across; the title band's six frames are 0 to 2 and 16 to 18.
        g.drawRegion(image, (frame & 15) * w, (frame >> 4) * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- loading ----

    static void finishLoading() {
        // Progress is set before the flag, so the loading screen reads 100 by the time the game
        // thread takes the task.
        GameCanvas.loader.progress = 100;
        taskPending = true;
    }

    static void runTask() {
        // The action is read before the loader is dropped. runAction gets param 0, so an open
        // window's row param can fill it.
        int action = GameCanvas.loader.nextAction;
        taskPending = false;
        GameCanvas.loader = null;
        runAction(action, 0);
    }

    // ---- record store ----

    static final String STORE = "progress";
    static ByteArrayOutputStream byteOut;
    static DataOutputStream dataOut;
    static ByteArrayInputStream byteIn;
    static DataInputStream dataIn;

    static void beginSave() {
        byteOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteOut);
    }

    /**
     * Stores byteOut's bytes as record n, adding empty records before it where the store has
     * fewer.
     */
    static void endSave(int n) throws Exception {
        // The store is created if missing. Record ids start at 1, so n must be 1 or more.
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            byte[] data = byteOut.toByteArray();
            // setRecord needs the id to exist. With an empty store and n = 3, records 1, 2 and 3
            // are added empty, then 3 is overwritten.
            while (store.getNextRecordID() <= n) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(n, data, 0, data.length);
        } finally {
            // The store is closed on failure too, and the exception still reaches the caller.
            store.closeRecordStore();
        }
    }

    static boolean hasRecord(int n) {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            try {
                // The empty padding records from endSave have size 0 and read as absent. A missing
                // store or id also gives false.
                return store.getRecordSize(n) > 0;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return false;
        }
    }

    static void beginLoad(int n) throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, false);
        try {
            // getRecord copies the record out, so the streams can still be read after the store is
            // closed.
            byteIn = new ByteArrayInputStream(store.getRecord(n));
            dataIn = new DataInputStream(byteIn);
        } finally {
            store.closeRecordStore();
        }
    }

    // ---- sound ----

    /**
     * Set in window 13. With sound off, playSound plays nothing.
     */
    static boolean soundOn = true;
    static Player player;
    /**
     * The sound playing or paused now, and the one that follows it; 0 for none.
     */
    static int soundId;
    static int nextSoundId;
    static long soundTime;

    /**
     * A call that comes right after another one plays its sound after the first ends; any other
     * call stops the sound playing and starts its own. Sound 1, the menu tune, loops.
     */
    static void playSound(int id) {
        if (!soundOn) {
            return;
        }
        // Within 100 ms of the last start, the new sound waits for the current one to end. Only
        // the last one queued is kept.
        if (soundId != 0 && System.currentTimeMillis() - soundTime < 100) {
            nextSoundId = id;
            return;
        }
        // Stopping first clears soundId, so the new sound starts with nothing queued.
        stopSound();
        startSound(id);
    }

    private static void startSound(int id) {
        soundId = id;
        soundTime = System.currentTimeMillis();
        try {
            player = Manager.createPlayer(openStream("snd" + id + ".wav"), "audio/x-wav");
            player.addPlayerListener(midlet);
            // A loop count of -1 repeats without end.
            if (id == 1) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // A phone with no audio line stays silent.
        }
    }

    public void playerUpdate(Player source, String event, Object data) {
        // Events from a player that has already been closed and replaced are ignored.
        if (source == player && PlayerListener.END_OF_MEDIA.equals(event)) {
            // nextSoundId is read before stopSound clears it.
            int next = nextSoundId;
            stopSound();
            if (next != 0) {
                startSound(next);
            }
        }
    }

    static void stopSound() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
        player = null;
        soundId = 0;
        nextSoundId = 0;
    }

    static void pauseSound() {
        try {
            // With nothing playing, player is null and the call does nothing.
            player.stop();
        } catch (Exception e) {
        }
    }

    static void resumeSound() {
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    static boolean isSoundActive(int id) {
        return soundId == id;
    }

    // ---- windows ----

    static int windowId = -1;
    static boolean windowOpen;
    /**
     * 1: the game updates under the window, 2: the state is drawn under it.
     */
    static int windowFlags;
    static int windowParam;
    static int windowCursor;
    static int leftAction = -1;
    static int selectAction = -1;
    static int rightAction = -1;
    /**
     * Id, param and cursor of each window below the open one.
     */
    static Stack windowStack = new Stack();
    /**
     * Four shorts a row: text id, action, param for runAction, second text id (drawn wrapped
     * below the rows). The last four shorts of a window: title text id, flags, right soft key
     * action (-1: back), unused.
     */
    static short[][] windowData = new short[17][];
    static {
        // Actions are stored in shorts, so a value must be 127 or less. 112 << 8 | 4 is 28676, but
        // 128 << 8 would turn negative and runAction would skip it.
        windowData[0] = new short[] {
            44, START_GAME | 1 << 8, 0, 0,
            46, START_GAME | 2 << 8, 0, 0,
            47, START_GAME | 3 << 8, 0, 0,
            48, OPEN_WINDOW | 14 << 8, 4, 0,
            49, OPEN_WINDOW | 14 << 8, 5, 0,
            50, CHANGE_STATE | 112 << 8, 0, 0,
            51, SCORES, 0, 0,
            52, OPEN_WINDOW | 16 << 8, 0, 0,
            53, CHANGE_STATE | 3 << 8, 0, 0,
            43, 0, CHANGE_STATE | 3 << 8, 0
        };
        windowData[11] = new short[] {
            0, LINK, 0, 0,
            52, 0, -1, 0
        };
        windowData[12] = new short[] {
            46, BACK, 0, 0,
            43, MAIN_MENU, 0, 0,
            58, 2, -1, 0
        };
        // Row 1 turns sound on and row 2 turns it off. The right soft key also runs SOUND with
        // value 0, which turns it off.
        windowData[13] = new short[] {
            41, SOUND | 1 << 8, 0, 0,
            42, SOUND, 0, 0,
            40, 0, SOUND, 0
        };
        windowData[14] = new short[] {
            55, START_PARTY | 2 << 8, 0, 0,
            56, START_PARTY | 3 << 8, 0, 0,
            57, START_PARTY | 4 << 8, 0, 0,
            54, 0, -1, 0
        };
        // Text 60 is drawn wrapped below the link row.
        windowData[16] = new short[] {
            59, LINK, 0, 60,
            52, 0, -1, 0
        };
    }

    /**
     * The row window id's cursor is on; the closed or last window keeps its cursor.
     */
    static int windowIndex(int id) {
        return id == windowId ? windowCursor : 0;
    }

    static int windowRows(int id) {
        // The last four shorts are the head, not a row, so window 0's 40 shorts give 9 rows.
        return windowData[id].length / 4 - 1;
    }

    /**
     * Sets the window up with its cursor on the first row; it is shown by showWindow.
     */
    static void openWindow(int id) {
        windowId = id;
        windowCursor = 0;
        // The param is zeroed here. Callers that carry one set it after this call.
        windowParam = 0;
        int head = windowRows(id) * 4;
        // For example, window 12's head (58, 2, -1) gives flags 2, the state drawn under it, and a
        // right key that goes back.
        windowFlags = windowData[id][head + 1];
        rightAction = windowData[id][head + 2];
        moveCursor(0);
    }

    /**
     * Moves the cursor by step rows, wrapping, and points the select and left soft keys at the
     * cursor row's action. A cursor row too wide for the screen scrolls sideways.
     */
    static void moveCursor(int step) {
        int rows = windowRows(windowId);
        // Adding rows keeps the sum from going negative: from row 0 of 9, a step of -1 gives 8. A
        // step must be -rows or more, and every window needs at least one row.
        windowCursor = (windowCursor + step + rows) % rows;
        // Both keys run the cursor row's action.
        selectAction = leftAction = windowData[windowId][windowCursor * 4 + 1];
        for (int row = 0; row < rows; row++) {
            boolean wide = textWidth(getText(windowData[windowId][row * 4]), GameCanvas.fonts[2]) > rowWidth();
            // Only the cursor row gets scroll -2, and only when its text is wider than the row.
            // Every other row is reset to 0.
            canvas.setItemScroll(row, row == windowCursor && wide ? -2 : 0, 0);
        }
    }

    static int rowWidth() {
        // spriteInfo[54] is sprite 5's frame width, 8. On a screen 176 wide this leaves 176 - 8 -
        // 8 = 160.
        return GameCanvas.screenWidth - 8 - spriteInfo[54];
    }

    static void windowUp() {
        moveCursor(-1);
    }

    static void windowDown() {
        moveCursor(1);
    }

    static void showWindow() {
        windowOpen = true;
        canvas.repaint();
    }

    static void closeWindow() {
        windowOpen = false;
    }

    /**
     * Reopens the window below with its param and cursor. With none below, closes the open
     * window, or, when none is open, reopens the last one.
     */
    static void goBack() {
        if (!windowStack.isEmpty()) {
            // Values are popped in the reverse of the push in runAction: cursor, then param, then
            // id.
            int cursor = ((Integer) windowStack.pop()).intValue();
            int param = ((Integer) windowStack.pop()).intValue();
            openWindow(((Integer) windowStack.pop()).intValue());
            // windowParam is set after openWindow, because openWindow zeroes it.
            windowParam = param;
            // From row 0, a step of the saved cursor lands on that row directly.
            moveCursor(cursor);
            showWindow();
        } else if (windowOpen) {
            closeWindow();
        } else {
            // Reopens whatever window windowId still holds.
            showWindow();
        }
    }

    /**
     * The title, window 11's game preview, the rows (the cursor row highlighted, scrolled to stay
     * in view), the cursor row's second text, the footer and the soft keys.
     */
    static void drawWindow(Graphics g, int id) {
        short[] data = windowData[id];
        int rows = windowRows(id);
        int width = GameCanvas.screenWidth;
        int[] palette = GameCanvas.palette;
        int lineHeight = fontHeight(2);
        // Flag 2 skips the fill, so the state drawn before shows under the window.
        if ((windowFlags & 2) == 0) {
            g.setColor(palette[35]);
            g.fillRect(0, 0, width, GameCanvas.screenHeight);
        }
        GameCanvas.drawTitle(g, getText(data[rows * 4]));
        // Rows start below the title: one line, one pixel, the title band's frame height (sprite
        // 12, 8 pixels) and a 2-pixel gap.
        int y = lineHeight + 1 + spriteInfo[125] + 2;
        if (id == 11 && gamePreview != null) {
            g.drawImage(gamePreview, width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += gamePreview.getHeight() + 2;
        }
        int rowHeight = lineHeight + spriteInfo[55];
        int bottom = GameCanvas.screenHeight - spriteInfo[805];
        // These are the rows that fit above the footer, whose height is sprite 80's. It is never
        // more than the window has.
        int shown = Math.min(rows, (bottom - y) / (rowHeight + 2));
        // Keeps the cursor row in view as the last row shown. For example, with 9 rows, 5 shown
        // and the cursor on row 7, rows 3 to 7 are shown.
        int first = windowCursor >= shown ? windowCursor - shown + 1 : 0;
        for (int row = first; row < first + shown; row++) {
            int top = y + (row - first) * (rowHeight + 2);
            GameCanvas.drawPanel(g, row == windowCursor ? 6 : 5, (short) 4, (short) top, (short) (width - 4), (short) (top + rowHeight));
            canvas.defineItem(row, 4 + spriteInfo[54] / 2, top + spriteInfo[55] / 2, rowWidth(), lineHeight, 4 | 16);
            // The clip keeps a row's sideways-scrolling text inside its panel.
            clip(g, 4, top, width - 8, rowHeight);
            canvas.drawItemText(getText(data[row * 4]), row, 2, g, 1, palette[26], palette[27]);
            resetClip(g);
        }
        // A second text id of 0 means there is none.
        int second = data[windowCursor * 4 + 3];
        if (second != 0) {
            int top = y + shown * (rowHeight + 2);
            canvas.defineItem(9, 4, top, width - 8, bottom - top, 4 | 32);
            canvas.drawItemText(getText(second), 9, 2, g, 1, palette[23], palette[27]);
        }
        GameCanvas.drawFooter(g);
        // The left soft key is drawn only when the cursor row's action is not negative.
        if (leftAction >= 0) {
            GameCanvas.drawLeftSoftkey(g);
        }
        GameCanvas.drawRightSoftkey(g);
    }

    // ---- actions ----

    /**
     * action & 0xFF is the code and action >> 8 its value. A param of 0 from the open window
     * takes the cursor row's param.
     */
    static void runAction(int action, int param) {
        if (action < 0) {
            return;
        }
        int value = action >> 8;
        // The param is read before OPEN_WINDOW changes windowId, so the chosen row supplies it.
        // Window 0's fourth row opens window 14 with param 4, which START_PARTY then uses as the
        // game mode.
        if (param == 0 && windowOpen) {
            param = windowData[windowId][windowCursor * 4 + 2];
        }
        switch (action & 0xFF) {
            case OPEN_WINDOW:
                if (windowOpen) {
                    // Window state is pushed only when a window is open. When the window was
                    // opened from none, back closes it instead.
                    windowStack.push(new Integer(windowId));
                    windowStack.push(new Integer(windowParam));
                    windowStack.push(new Integer(windowCursor));
                }
                openWindow(value);
                windowParam = param;
                showWindow();
                break;
            case CHANGE_STATE:
                // Each of these closes the window first so it is not drawn over the new state.
                closeWindow();
                GameCanvas.changeState(value);
                break;
            case LOAD:
                closeWindow();
                new Loader(canvas, value, -1);
                break;
            case START_GAME:
                closeWindow();
                GameCanvas.gameMode = (byte) value;
                // Every START_GAME row begins at the saved level; its value only sets the mode.
                GameCanvas.level = GameCanvas.savedLevel;
                GameCanvas.startGame();
                break;
            case START_PARTY:
                closeWindow();
                GameCanvas.playerCount = (byte) value;
                // windowParam is the row param that opened window 14.
                GameCanvas.gameMode = (byte) windowParam;
                GameCanvas.startGame();
                break;
            case SOUND:
                // Value 1 turns sound on and any other value turns it off. mainMenu then plays the
                // tune only when sound is on.
                soundOn = value == 1;
                mainMenu();
                break;
            case SCORES:
                closeWindow();
                GameCanvas.scoreScreen = 1;
                GameCanvas.tableMode = 0;
                GameCanvas.changeState(128);
                break;
            case BACK:
                goBack();
                break;
            case MAIN_MENU:
                mainMenu();
                break;
            case LINK:
                try {
                    midlet.platformRequest(getText(windowId == 11 ? 32001 + gameIndex * 3 : 32000));
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }

    static void mainMenu() {
        // Stopping first clears soundId, so the tune starts at once instead of queuing behind a
        // sound started within the last 100 ms.
        stopSound();
        GameCanvas.loadState = -1;
        playSound(1);
        // With the stack empty, back from the main menu closes it.
        windowStack.removeAllElements();
        openWindow(0);
        showWindow();
    }
}
