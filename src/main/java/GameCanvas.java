/*
 * Runs a multiple-choice quiz with pictures on a full-screen canvas, driven by a game thread that
 * polls keys, advances the current screen and repaints at most ten times a second. Screens are
 * numbered states. changeState calls enterState, which lays out a screen or starts a Loader and
 * often chains straight into the next state. handleInput, updateState and drawState then switch on
 * the same numbers every frame. Almost all data sits in static fields shared with Engine, so
 * layout values computed once on entry are read every frame by input, update and drawing. Static
 * helpers at the end parse the question packs and configuration, read and write the saved progress
 * record, and draw text boxes, menu items and the header and footer strips.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as both the drawing surface and the loop body: run() is the game loop, KEYPRESSED and
 * KEYRELEASED feed the key tables, and paint forwards to render. Static methods reach the instance
 * through Engine.canvas, so the instance fields paused, state and answerText are read that way
 * from static code.
 */
public final class GameCanvas extends FullCn implements Runnable {
    /**
     * Full-screen mode is switched on before the size is read, so screenWidth and screenHeight
     * describe the whole display rather than the area left by a title or softkey bar.
     */
    public GameCanvas(Engine engine) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }
    /**
     * Loop condition for run(); once it turns false the loop ends and any key mapping still in its
     * fresh-press state is moved to the held state.
     */
    boolean running = true;
    boolean paused = false;
    /**
     * When the previous frame finished; run() sleeps so that frames start no closer than 100 ms
     * apart.
     */
    long lastFrameTime;
    Thread gameThread = null;
    static int screenWidth = 0;
    static int screenHeight = 0;
    static int[] palette;
    static Font[] fonts;
    /**
     * When the current splash image was shown. Zero means no wait: the splash states load the next
     * image on their next update, which is how a key press skips ahead.
     */
    static long lastImageTime = 0L;
    static Image splashImage = null;
    /**
     * Number of the next splash image to load. It is incremented after each attempt, so the colour
     * drawn behind the image on screen is palette[16 + splashIndex - 1].
     */
    static int splashIndex = 0;
    static boolean splashLoaded = false;
    /**
     * The pause screen is drawn only while this is null, and drawState reads its type and progress
     * for the loading screen of state 9.
     */
    static Loader loader;
    /**
     * Current screen number, -1 before the first changeState. handleInput, updateState, drawState
     * and enterState all switch on it.
     */
    int state = -1;
    /**
     * Round length in game-loop frames; at one frame per 100 ms, 600 is one minute. Configured
     * times are given in seconds and multiplied by ten on loading.
     */
    public static short timeLimit = 600;
    /**
     * Counts down by one per frame on the question screen while unanswered. It is shown as
     * timeLeft / 600 minutes and (timeLeft % 600) / 10 seconds, so 754 reads as 1:15.
     */
    public static short timeLeft = 600;
    /**
     * Frames to wait after a question appears; set to half the question text's length, so an
     * 80-character question gives 40 frames.
     */
    public static short textDelay = 0;
    public static short questionNo;
    public static short score;
    public static short selectedAnswer;
    /**
     * Bit i set means answer i is chosen; checkAnswer compares it with the correct-answer mask
     * kept in the last short of the item.
     */
    public static short selectedMask;
    public static short questionCount;
    public static short requiredScore;
    public static short level;
    /**
     * Every pixel constant in the layouts is multiplied by scaleNum / scaleDen; at 2/2 a margin of
     * 3 stays 3 pixels, while 3/2 would make it 4.
     */
    public static short scaleDen = 2;
    public static short scaleNum = 2;
    public static short itemIndex;
    public static short packNo;
    /**
     * Sprite index of the current question's picture, computed by pictureSprite; 0 when the item
     * has no picture.
     */
    public static short questionPicture;
    public static int questionTextId;
    public static String questionText;
    /**
     * Text ids of the current answers in row order. enterState reallocates it with 16 slots on
     * every entry to state 80 before nextQuestion fills it.
     */
    public static int[] answerIds;
    public static short answerCount;
    /**
     * Vertical layout of the question screen in content coordinates: picture, question box, answer
     * rows and an optional confirm row. Drawing adds headerHeight and subtracts scrollY.
     */
    public static short pictureTop;
    public static short pictureHeight;
    public static short questionTop;
    public static short questionHeight;
    public static short questionMargin;
    public static short answersTop;
    public static short answerRowHeight;
    public static short answerIndent;
    public static short rowSpacing;
    public static short answersBottom;
    public static short confirmRowHeight;
    public static short contentHeight;
    public static short headerHeight;
    public static short footerHeight;
    public static boolean hasPicture;
    public static boolean multiAnswer = false;
    public static boolean answerChanged;
    /**
     * Number of cursor stops: one for an inline picture, listFrame extra question pages, one per
     * answer, and one confirm row in multi-answer mode.
     */
    public static short rowCount;
    /**
     * Extra scroll stops for a question taller than the view; each added stop scrolls the question
     * text by one viewHeight.
     */
    public static short listFrame = 0;
    /**
     * Cursor stop in the question list. Answer k is selected at k + listFrame, plus one when a
     * picture row comes first.
     */
    public static short cursorRow;
    /**
     * scrollTarget and scrollTargetX are set by input or by the focused row; scrollY and scrollX
     * move halfway toward them every frame.
     */
    public static short scrollTarget;
    public static short scrollY;
    public static short scrollTargetX;
    public static short scrollX;
    public static short viewHeight;
    /**
     * Text boxes are Object[3] arrays made by createTextBox: an int info array, a vector of
     * entries and a vector of style arrays.
     */
    public static Object[] questionBox;
    public static int questionBoxHeight;
    public static int questionBoxWidth;
    public static int questionBoxX;
    public static int questionBoxY;
    /**
     * Style arrays: [0] alignment flags, [1] and [2] the entry size written by addToTextBox, [3]
     * font index, then the values passed to Engine.drawText with the two colours in [5] and [6].
     */
    public static int[] questionStyle;
    public static Object[] answerBox;
    public static int answerBoxHeight;
    public static int answerBoxWidth;
    public static int answerTextTop;
    public static int[] answerStyle;
    public String answerText;
    /**
     * Frames since the answer was given. Up to 8 only the chosen marks show; above 8 right and
     * wrong marks are revealed, and the question moves on after 8 or 40 frames depending on
     * solutionMode.
     */
    public static short answerTimer;
    public static boolean answered;
    /**
     * Zero while the result score is still counting up. It is set to 1 when counting ends and then
     * climbs to 100, where it stays; screens without a count start at 100. A select press while it
     * is zero only skips the count.
     */
    public static short resultTimer;
    /**
     * Result screen layout, filled in by state 98 and read by drawState for state 97.
     */
    public static short resultTop;
    public static short statsBase;
    public static short statsTop;
    public static short statsHeight;
    public static short statsX;
    public static short messageBase;
    public static short messageTop;
    public static short messageHeight;
    /**
     * Shared scratch values for the result layout (state 98) and the table layout (state 131).
     */
    public static short freeSpace;
    public static short usedSpace;
    public static short spacing;
    public static short sectionCount;
    public static boolean showStats;
    public static boolean showSpacer;
    public static boolean showMessage;
    public static String messageText;
    /**
     * True when the score on the result screen counts up from zero; shownScore then starts at 0
     * instead of score.
     */
    public static boolean countUp;
    public static boolean showLevelName;
    public static short shownScore;
    /**
     * Frames left before the shown score goes up by one.
     */
    public static short countDelay;
    public static short blinkTimer;
    public static boolean levelPassed;
    public static boolean skipCount;
    /**
     * Two stat rows on the result screen: 0 shows time, 3 score out of questionCount, 1 the
     * required score, 2 the required score out of questionCount, and 4 the question count.
     */
    public static short[] statIcons;
    public static short resultSprite;
    public static short shownTime;
    public static Object[] messageBox;
    public static int messageBoxHeight;
    public static int messageBoxWidth;
    public static int messageMargin;
    public static int[] messageStyle;
    public static int[] spacerStyle;
    public static int[] iconStyle;
    public static IconLabel levelIcon;
    /**
     * True when the gallery picture is larger than the screen and can be opened in the scrolling
     * view of state 115.
     */
    public static boolean pictureScrollable;
    /**
     * True when the gallery was entered from outside (state 112), which makes state 113 restart
     * its sound; false when only the picture is reloaded through state 116.
     */
    public static boolean galleryBrowse;
    public static short galleryIndex;
    public static short galleryPicture;
    public static short lockedPicture;
    /**
     * Mode of the score screen: 0 name entry, 1 the tables, 2 confirmation before clearing them.
     */
    public static short scoreScreen = 0;
    public static short tableViewHeight;
    /**
     * 0 when the tables were opened from a menu, where back leaves and clearing is offered; 1
     * after a game, where key 45 goes to the main window and back does nothing.
     */
    public static short tableMode = 0;
    public static short entryY;
    public static short entryHeight;
    public static short entryWidth;
    public static short entryX;
    public static short entryTop;
    public static short confirmHeight;
    public static short entrySpacing;
    public static short timeTableTop;
    public static short timeHeaderHeight;
    public static short timeRowsTop;
    public static short timeRowHeight;
    /**
     * tableNames and tableScores hold the time table in the first timeTableSize entries and the
     * level table in the next levelTableSize entries.
     */
    public static short timeTableSize = 5;
    public static short levelTableTop;
    public static short levelHeaderHeight;
    public static short levelRowsTop;
    public static short levelRowHeight;
    public static short levelTableSize = 5;
    /**
     * Number of level-table rows shown: up to and including the last non-empty one, never fewer
     * than 1.
     */
    public static short levelRowCount;
    public static short tableHeight;
    public static short entryCursor;
    /**
     * Letters of the name being typed, each 0 to 26; three of the four slots are used.
     */
    public static short[] entryLetters;
    /**
     * For quiz results, score in the high 16 bits and whole seconds left in the low 16, so larger
     * values rank higher and equal scores are split by time.
     */
    public static int newScore;
    /**
     * Position the new quiz result takes in the time table; timeTableSize + 1 means it did not
     * qualify.
     */
    public static int newRank;
    /**
     * 1 inserts the entered name into the time table at newRank; 0 inserts it at the top of the
     * level table.
     */
    public static int entryMode;
    public static byte playerCount;
    /**
     * Players still in the game; the knockout mode removes one after each round except the last.
     */
    public static byte activePlayers;
    /**
     * Which turn of the round is being played, counted from 1; the first player's result becomes
     * the score to beat.
     */
    public static byte turn;
    /**
     * Per player from index 1: [0] score, [1] frames left, [2] 1 while still in the game.
     */
    public static short[][] playerResults;
    public static byte currentPlayer;
    public static short winner;
    public static short bestScore;
    public static short bestTime;
    public static short worstScore;
    public static short worstTime;
    public static short loser;
    public static byte round;
    /**
     * 1 level game, 2 continue (turned into 1 by startGame), 3 quiz, 4 multi-player, 5
     * multi-player with elimination, 6 reward message, 7 all levels done.
     */
    public static byte gameMode;
    /**
     * 0 keeps pictures inline, 1 opens only pictures larger than the screen in the zoom view, any
     * other value always uses the zoom view.
     */
    public static byte pictureMode = 1;
    /**
     * 0 means one choice and any correct answer scores; 1 allows several choices only for items
     * with more than one correct answer; 2 always allows several. Modes 1 and 2 need the exact set
     * of correct answers.
     */
    public static byte answerMode = 1;
    public static int pictureMaxWidth;
    public static int pictureMaxHeight;
    public static int zoomWidth;
    public static int zoomHeight;
    /**
     * Three packs of at most 100 items; the played-flag array and the saved record both take their
     * size from packCount * maxItems / 5.
     */
    public static byte packCount = 3;
    public static byte maxItems = 100;
    public static short hudTop = 2;
    /**
     * items[pack][item] is a short array: [0] question reference, [1] picture reference or -1,
     * then the answer references, and last the bit mask of correct answers.
     */
    public static short[][][] items;
    public static byte[] itemCounts;
    /**
     * One bit per item, five items per byte; see markPlayed.
     */
    public static byte[] playedFlags;
    public static short[] rewardEntries;
    public static short[] rewardPictures;
    public static short rewardCount;
    /**
     * The first unlockedRewards reward pictures are shown in the gallery; the others show a locked
     * placeholder. Saved with progress.
     */
    public static short unlockedRewards = 0;
    public static short levelCount = 15;
    /**
     * Bit 0x40000000 requests the pause screen; Integer.MAX_VALUE sets every lower bit and asks
     * for a full redraw.
     */
    public static int repaintFlags = 0;
    public static byte loadState = 0;
    /**
     * Digits typed on the pause screen, four bits each; cleared on every pause and after each
     * accepted code.
     */
    public static long cheatCode = 0L;
    public static boolean roundOver;
    public static boolean showPlayerIntro;
    public static boolean showRoundResult;
    /**
     * Level reached, written to the saved record; reset to 0 after the last level.
     */
    public static short savedLevel;
    /**
     * Three letters packed one per byte, first letter in the low byte, as written by the name
     * entry screen.
     */
    public static int[] tableNames;
    /**
     * Time-table entries use the newScore packing; level-table entries are 1 when filled and 0
     * when empty.
     */
    public static int[] tableScores;
    public static short quizTimeLimit;
    public static short quizQuestions;
    public static short partyTimeLimit;
    public static short partyQuestions;
    /**
     * One row per level: [0] time in seconds, [1] number of questions, [2] score needed to pass.
     */
    public static short[][] levelTable;
    public static boolean configFlag;
    public static boolean timeTableEnabled;
    public static boolean levelsEnabled;
    public static boolean rewardsEnabled;
    public static boolean highScoresEnabled;
    public static boolean levelIconEnabled;
    /**
     * 0 moves on right after an answer and plays the selection sound at once; other values play a
     * right or wrong sound and show the correct answers for 40 frames, and 2 also marks correct
     * answers the player left out.
     */
    public static short solutionMode;
    public static short praiseCount;
    public static boolean scoreEntered = false;
    public static boolean freezeTime;
    public static boolean revealAnswers;
    public static boolean stepForward;
    public static boolean stepBackward;
    public static boolean debugInfo;
    public static short flashCount;
    /**
     * Next item to show while stepping, as 1-based pack and item numbers.
     */
    public static short debugPack;
    public static short debugItem;
    /**
     * Per-pack text offsets read from the configuration; -1 selects the fixed text base in
     * nextQuestion.
     */
    public static short[] textOffsets;
    public void paint(Graphics g) {
        render(g);
    }
    /**
     * Runs the old state's leaveState, switches, then runs enterState. Many entries call
     * changeState again before returning, so one call can pass through several states; entering
     * 131, for example, lays out the tables and ends in 132.
     */
    public static void changeState(int newState) {
        Engine.canvas.leaveState();
        Engine.canvas.state = newState;
        Engine.canvas.enterState();
    }
    /**
     * Sets up a state once when it is entered. Cases either prepare data and start a Loader, or
     * compute a layout and chain on with changeState.
     */
    public void enterState() {
        switch (state) {
            // Both splash states drop the previous image and zero lastImageTime, so updateState
            // loads the next image on its first frame.
            case 1:
                Engine.releaseSplash();
                splashImage = null;
                lastImageTime = 0L;
                break;
            case 2:
                splashImage = null;
                Engine.releaseSplash();
                lastImageTime = 0L;
                // State 2 continues with the image after the one reached so far.
                splashIndex++;
                break;
            // New question: answerIds must exist before nextQuestion writes into it; cursor,
            // selection and both scroll axes are then reset for the new list.
            case 80:
                answerIds = new int[16];
                nextQuestion();
                cursorRow = 0;
                selectedMask = 0;
                scrollY = 0;
                scrollTarget = 0;
                scrollX = 0;
                scrollTargetX = 0;
                pictureMaxWidth = screenWidth;
                pictureMaxHeight = screenHeight;
                // Row spacing, answer indent and question margin are each 2 pixels before scaling.
                rowSpacing = (short) (2 * scaleNum / scaleDen);
                answerIndent = (short) (2 * scaleNum / scaleDen);
                questionMargin = (short) (2 * scaleNum / scaleDen);
                Engine.randomBetween(40, 80);
                textDelay = 0;
                answerTimer = 0;
                answered = false;
                // The loader is given phase 2, which marks the question picture for loading. It
                // leads on to state 82 through its nextAction.
                new Loader(Engine.canvas, 2, -1);
                break;
            // Questions 1, 4, 7 and so on get sounds 4 and 3; the others get sound 5.
            case 81:
                Engine.stopSound();
                if (questionNo % 3 == 1) {
                    Engine.playSound(4);
                    Engine.playSound(3);
                    break;
                }
                Engine.playSound(5);
                break;
            // Lays out the question screen from the loaded sprite sizes and decides between an
            // inline picture and the zoom view.
            case 82: {
                listFrame = 0;
                // spriteInfo keeps ten shorts per sprite, width at n*10+4 and height at n*10+5.
                // The header is sprite 79's height plus sprite 78's, and the footer is sprite 80's
                // height.
                headerHeight = (short) (Engine.spriteInfo[795] + Engine.spriteInfo[785]);
                footerHeight = Engine.spriteInfo[805];
                viewHeight = (short) (screenHeight - headerHeight - footerHeight);
                // A picture sprite that did not load turns the item into a text-only question.
                if (Engine.sprites[questionPicture] == null) {
                    hasPicture = false;
                }
                boolean zoom;
                // pictureMode 1 zooms only when the picture is taller or wider than
                // pictureMaxHeight and pictureMaxWidth, which state 80 set to the screen size. The
                // zoom view shows the picture first in state 83 and leaves no picture row in the
                // list.
                if (pictureMode != 0 && (pictureMode != 1 || Engine.spriteInfo[questionPicture * 10 + 5] > pictureMaxHeight || Engine.spriteInfo[questionPicture * 10 + 4] > pictureMaxWidth)) {
                    zoom = true;
                    // The zoom window keeps 20 pixels on each side and 20 above and below between
                    // header and footer; a 176-pixel-wide screen gives 136.
                    zoomWidth = screenWidth - 40;
                    zoomHeight = screenHeight - 40 - footerHeight - headerHeight;
                } else {
                    zoom = false;
                }
                // An inline picture takes the first cursor row; otherwise the list starts with the
                // question and rowCount starts at 0.
                if (hasPicture && !zoom) {
                    pictureTop = (short) (3 * scaleNum / scaleDen);
                    pictureHeight = Engine.spriteInfo[questionPicture * 10 + 5];
                    rowCount = 1;
                } else {
                    pictureTop = (short) (3 * scaleNum / scaleDen);
                    pictureHeight = 0;
                    rowCount = 0;
                }
                // Style flag 4 falls into the left-aligned case of drawTextBox; font 2, both
                // colours palette[24].
                questionStyle = new int[7];
                questionStyle[0] = 4;
                questionStyle[4] = 0;
                questionStyle[3] = 2;
                questionStyle[5] = palette[24];
                questionStyle[6] = palette[24];
                // Box width leaves room for the panel border, taken as sprite 4's width.
                questionBoxWidth = screenWidth - Engine.spriteInfo[44];
                questionText = Engine.getText(questionTextId);
                if (debugInfo) {
                    questionText = questionText + " >>> Pack:" + (items[packNo][itemIndex][0] / 500) + " No:" + (items[packNo][itemIndex][0] % 500 + 1);
                }
                // Wrapping here only measures how many lines the question needs; the box itself
                // wraps again when text is added.
                String[] lines = Engine.wrapText(questionText, fonts[questionStyle[3]], questionBoxWidth, 0);
                textDelay = (short) (questionText.length() / 2);
                // The question starts below the picture (height 0 when zoomed or absent) plus a
                // 3-pixel gap and the margin.
                questionTop = (short) (pictureTop + pictureHeight + 3 * scaleNum / scaleDen + questionMargin);
                // Line count times font height, plus sprite 4's height as top and bottom padding.
                questionHeight = (short) (lines.length * Engine.fontHeight(2) + Engine.spriteInfo[45]);
                // For example, with viewHeight 100 and answerRowHeight plus rowSpacing of 22, the
                // limit is 78. A 250-pixel question passes it at 250 and 150, stops at 50, and
                // gives listFrame 2.
                if (questionHeight > viewHeight - answerRowHeight - rowSpacing) {
                    // every screenful of question text adds one extra scroll stop
                    int remaining = questionHeight;
                    while (remaining > viewHeight - answerRowHeight - rowSpacing) {
                        remaining -= viewHeight;
                        listFrame++;
                    }
                }
                // Same look as the question style but with palette[25], used for the highlighted
                // answer's ticker box.
                answerStyle = new int[7];
                answerStyle[0] = 4;
                answerStyle[4] = 0;
                answerStyle[3] = 2;
                answerStyle[5] = palette[25];
                answerStyle[6] = palette[25];
                answerBoxHeight = Engine.fontHeight(2);
                // Screen width minus four indents, the width of mark sprite 7 and sprite 5's width
                // as the panel border.
                answerBoxWidth = screenWidth - 4 * answerIndent - Engine.spriteInfo[74] - Engine.spriteInfo[54];
                answersTop = (short) (questionTop + questionHeight + rowSpacing);
                // One text line, sprite 5's height as padding, and the spacing to the next row.
                answerRowHeight = (short) (Engine.fontHeight(2) + Engine.spriteInfo[55] + rowSpacing);
                answerTextTop = answersTop + Engine.spriteInfo[55] / 2;
                // Adds the answer rows and the extra question pages to the picture row counted
                // above.
                rowCount += answerCount;
                rowCount += listFrame;
                answersBottom = (short) (answersTop + answerRowHeight * answerCount);
                // Exactly one of these three tests sets multiAnswer for modes 0 to 2; any other
                // answerMode keeps the previous value.
                if (answerMode == 0) {
                    multiAnswer = false;
                }
                if (answerMode == 2) {
                    multiAnswer = true;
                }
                if (answerMode == 1) {
                    multiAnswer = hasMultipleAnswers(packNo, itemIndex);
                }
                // Multi-answer lists get one more row for confirming the choice, drawn with text
                // 39.
                if (multiAnswer) {
                    confirmRowHeight = answerRowHeight;
                    rowCount++;
                } else {
                    confirmRowHeight = 0;
                }
                // Total scrollable height; the update code stops scrollTarget at contentHeight -
                // viewHeight.
                contentHeight = (short) (answersBottom + confirmRowHeight);
                questionBoxHeight = questionHeight;
                questionBoxX = Engine.spriteInfo[44] / 2;
                questionBoxY = questionTop + Engine.spriteInfo[45] / 2;
                // Flags 0: the text is wrapped to the box width and lines stack downward; no arrow
                // sprite.
                questionBox = createTextBox(questionBoxWidth, questionBoxHeight, 0, 0);
                addToTextBox(questionBox, questionText, questionStyle);
                // Flags 5 put entries side by side on one line; setTextBoxSpeed later makes the
                // box scroll sideways like a ticker.
                answerBox = createTextBox(answerBoxWidth, answerBoxHeight, 5, 0);
                // The box starts with the first answer's text; the update code rebuilds it
                // whenever the cursor moves.
                answerText = Engine.getText(answerIds[0]);
                if (debugInfo) {
                    answerText = answerText + " >>> Pack:" + (items[packNo][itemIndex][2] / 500) + " No:" + (items[packNo][itemIndex][2] % 500 + 1);
                }
                // When the answer is wider than its box, three spaces are appended so the repeated
                // copy drawn by the ticker is set apart from the original.
                if (Engine.textWidth(answerText, fonts[2]) > answerBoxWidth) {
                    answerText = answerText + "   ";
                }
                addToTextBox(answerBox, answerText, answerStyle);
                // The zoom view comes first when chosen; leaving it enters state 81 with
                // hasPicture cleared.
                if (zoom) {
                    changeState(83);
                    break;
                }
                changeState(81);
                break;
            }
            // Chooses what the result or intro screen shows for the current mode and phase. The
            // flags set here are read by state 98 for layout and by the update and drawing code of
            // state 97.
            case 96:
                showLevelName = false;
                skipCount = false;
                // Score is cleared for intro screens and kept when the round is over, so the
                // count-up can show it.
                if (!roundOver) {
                    score = 0;
                }
                // Quiz finished: time row and score row, counting up from zero after 6 frames.
                if (gameMode == 3 && roundOver) {
                    showStats = true;
                    statIcons[0] = 0;
                    statIcons[1] = 3;
                    showSpacer = false;
                    showMessage = true;
                    messageText = Engine.getText(7);
                    countUp = true;
                    countDelay = 6;
                    blinkTimer = 0;
                    resultSprite = 11;
                    shownTime = timeLeft;
                    resultTimer = 0;
                }
                // Quiz intro: question count and time, no count-up.
                if (gameMode == 3 && !roundOver) {
                    showStats = true;
                    statIcons[0] = 4;
                    statIcons[1] = 0;
                    showSpacer = false;
                    showMessage = true;
                    messageText = Engine.getText(36);
                    if (highScoresEnabled) {
                        messageText = messageText + " " + Engine.getText(37);
                    }
                    countUp = false;
                    resultTimer = 100;
                    resultSprite = 11;
                    shownTime = timeLeft;
                }
                // Style for the level name with its icon: flag 1 centres it, font 2, colours
                // palette[29] and palette[30].
                if (gameMode == 1) {
                    iconStyle = new int[9];
                    iconStyle[0] = 1;
                    iconStyle[4] = 3;
                    iconStyle[3] = 2;
                    iconStyle[5] = palette[29];
                    iconStyle[6] = palette[30];
                    iconStyle[7] = 0;
                    iconStyle[8] = 0;
                }
                // Level finished: required score and score rows, counting up after 14 frames plus
                // 6 for each point the target is below 4; a target of 2 gives 26 frames.
                if (gameMode == 1 && roundOver) {
                    showStats = true;
                    statIcons[0] = 2;
                    statIcons[1] = 3;
                    showSpacer = false;
                    showMessage = true;
                    messageText = Engine.getText(7);
                    countUp = true;
                    countDelay = 14;
                    if (requiredScore < 4) {
                        countDelay += (4 - requiredScore) * 6;
                    }
                    blinkTimer = 0;
                    resultSprite = 11;
                    resultTimer = 0;
                    skipCount = false;
                    // Passing raises level and saves it at once, so the new level is kept even if
                    // the player leaves from this screen.
                    if (score >= requiredScore) {
                        levelPassed = true;
                        level++;
                        savedLevel = level;
                        saveProgress();
                    } else {
                        levelPassed = false;
                    }
                }
                if (gameMode == 1 && !roundOver) {
                    showStats = true;
                    statIcons[0] = 2;
                    statIcons[1] = 0;
                    showSpacer = false;
                    showMessage = true;
                    // Level 0 shows text 35. Later levels show text 13, a random praise text from
                    // 14 to 13 + praiseCount, text 22, and then the new level's name.
                    if (level == 0) {
                        messageText = Engine.getText(35);
                    } else {
                        messageText = Engine.getText(13) + " " + Engine.getText(14 + Engine.randomBelow(praiseCount)) + " " + Engine.getText(22);
                        showLevelName = true;
                    }
                    countUp = false;
                    resultTimer = 100;
                    resultSprite = 11;
                    shownTime = timeLeft;
                }
                // Each player's turn opens with a screen of text 34, the player number and text
                // 131.
                if ((gameMode == 4 || gameMode == 5) && !roundOver && showPlayerIntro) {
                    showStats = false;
                    showSpacer = true;
                    showMessage = true;
                    messageText = Engine.getText(34) + " " + currentPlayer + ":\n\n" + Engine.getText(131);
                    countUp = false;
                    resultTimer = 100;
                    shownTime = timeLeft;
                }
                // On the first turn all results are cleared and the question count is shown. Later
                // turns show the leader's score as the target and the leader's time.
                if ((gameMode == 4 || gameMode == 5) && !roundOver && !showPlayerIntro) {
                    showStats = true;
                    if (turn == 1) {
                        statIcons[0] = 4;
                        statIcons[1] = 0;
                        messageText = Engine.getText(129);
                        for (short i = 1; i <= playerCount; i++) {
                            playerResults[i][0] = 0;
                            playerResults[i][1] = 0;
                        }
                        shownTime = timeLeft;
                    } else {
                        statIcons[0] = 2;
                        statIcons[1] = 0;
                        messageText = Engine.getText(123);
                        // requiredScore now holds the score to beat, which the count-up uses to
                        // decide the outcome.
                        requiredScore = bestScore;
                        shownTime = bestTime;
                    }
                    // Text 1 is added while further elimination rounds will follow.
                    if (gameMode == 5 && round < playerCount - 1) {
                        messageText = messageText + " " + Engine.getText(1);
                    }
                    showSpacer = false;
                    showMessage = true;
                    countUp = false;
                    resultTimer = 100;
                    resultSprite = 11;
                }
                // After the last turn of a round, the screen first counts up the last player's
                // score. The key handler then sets showRoundResult and re-enters to show who won
                // or who was eliminated.
                if ((gameMode == 4 || gameMode == 5) && roundOver) {
                    if (showRoundResult) {
                        showStats = false;
                        showSpacer = true;
                        showMessage = true;
                        countUp = false;
                        resultTimer = 100;
                        // && binds tighter than ||, so this runs for mode 4 always and for mode 5
                        // only in its final round.
                        if (gameMode == 4 || gameMode == 5 && round == playerCount - 1) {
                            messageText = Engine.getText(119) + "\n\n" + Engine.getText(34) + " " + winner;
                            // With levels off, the winner can unlock the next reward. With
                            // partyQuestions 10, rewardCount 5 and 2 unlocked, the winner needs at
                            // least 10 * 2 / 5 = 4 points.
                            if (!levelsEnabled && rewardsEnabled && rewardCount > unlockedRewards && playerResults[winner][0] >= partyQuestions * unlockedRewards / rewardCount) {
                                messageText = messageText + "\n\n" + Engine.getText(23);
                                unlockedRewards++;
                                saveProgress();
                            }
                        }
                        // Non-final elimination round: text 4, the eliminated player's number and
                        // text 3.
                        if (gameMode == 5 && round < playerCount - 1) {
                            messageText = Engine.getText(4) + "\n\n" + Engine.getText(34) + " " + loser + "\n\n" + Engine.getText(3);
                        }
                    } else {
                        // Later turns show the target against the total; the first turn shows time
                        // and, like the level game, waits longer before counting toward a low
                        // target.
                        showStats = true;
                        countDelay = 6;
                        if (turn > 1) {
                            statIcons[0] = 2;
                            statIcons[1] = 3;
                        } else {
                            statIcons[0] = 0;
                            statIcons[1] = 3;
                            if (requiredScore < 4) {
                                countDelay += (4 - requiredScore) * 6;
                            }
                        }
                        showSpacer = false;
                        showMessage = true;
                        messageText = Engine.getText(7);
                        countUp = true;
                        blinkTimer = 0;
                        resultSprite = 11;
                        shownTime = timeLeft;
                        resultTimer = 0;
                        skipCount = false;
                    }
                }
                // Message screens without stats: text 25 in mode 6 and text 10 in mode 7, followed
                // by text 11 when high scores are on.
                if (gameMode == 6) {
                    showStats = false;
                    showSpacer = true;
                    showMessage = true;
                    countUp = false;
                    resultTimer = 100;
                    messageText = Engine.getText(25);
                    showLevelName = false;
                }
                if (gameMode == 7) {
                    showStats = false;
                    showSpacer = true;
                    showMessage = true;
                    countUp = false;
                    resultTimer = 100;
                    messageText = Engine.getText(10);
                    if (highScoresEnabled) {
                        messageText = messageText + " " + Engine.getText(11);
                    }
                    showLevelName = false;
                }
                // Count-up screens start from zero; all others show the final score straight away.
                if (countUp) {
                    shownScore = 0;
                } else {
                    shownScore = score;
                }
                // Phase 3 loads the result-screen sprites. It continues to state 98 for layout.
                new Loader(Engine.canvas, 3, -1);
                break;
            case 97:
                Engine.stopSound();
                Engine.playSound(2);
                break;
            // Stacks stats, an optional spacer and the message. The message takes most of the
            // spare height and the rest is spread as equal gaps.
            case 98:
                statsHeight = 0;
                messageHeight = 0;
                footerHeight = 0;
                sectionCount = 0;
                footerHeight = Engine.spriteInfo[805];
                if (showStats) {
                    statsHeight = Engine.spriteInfo[115];
                    // Centres a row made of result sprite 11, the score icon sprite 83, room for
                    // five digits of sprite 86 width and 12 scaled pixels of gaps.
                    statsX = (short) ((screenWidth - Engine.spriteInfo[114] - Engine.spriteInfo[834] - 5 * Engine.spriteInfo[864] - 12 * scaleNum / scaleDen) / 2);
                    sectionCount++;
                }
                if (showSpacer) {
                    sectionCount++;
                }
                if (showMessage) {
                    // One text line plus sprite 10's height as panel padding; grown below by spare
                    // height.
                    messageHeight = (short) (Engine.fontHeight(2) + Engine.spriteInfo[105]);
                    spacerStyle = new int[3];
                    messageStyle = new int[7];
                    messageStyle[0] = 1;
                    messageStyle[4] = 0;
                    messageStyle[3] = 2;
                    messageStyle[5] = palette[23];
                    messageStyle[6] = palette[23];
                    // The message panel is inset by 2 scaled pixels on each side; its text is
                    // narrower again by sprite 10's width.
                    messageMargin = 2 * scaleNum / scaleDen;
                    messageBoxWidth = screenWidth - Engine.spriteInfo[104] - 2 * messageMargin;
                    messageBoxHeight = Engine.fontHeight(2);
                }
                // For example, with screen 160, footer 20, stats 30 and message 25, the spare
                // height is 85. The message gains 85 * 5 / 6 = 70, 15 remains, and two sections
                // give gaps of 15 / 3 = 5.
                freeSpace = (short) (screenHeight - footerHeight);
                usedSpace = (short) (statsHeight + messageHeight);
                freeSpace -= usedSpace;
                if (showMessage) {
                    if (freeSpace > 0) {
                        messageHeight += freeSpace * 5 / 6;
                        messageBoxHeight += freeSpace * 5 / 6;
                        freeSpace -= freeSpace * 5 / 6;
                    }
                    // Arrow sprite 85 marks the box as scrollable, and createTextBox takes 6
                    // scaled pixels off its width for the arrows.
                    messageBox = createTextBox(messageBoxWidth, messageBoxHeight, 0, 85);
                    addToTextBox(messageBox, messageText, messageStyle);
                    // A Byte entry adds a 4-pixel gap before the level name, drawn with its icon
                    // when the configuration asks for one.
                    if (showLevelName) {
                        byte gap = (byte) (4 * scaleNum / scaleDen);
                        addToTextBox(messageBox, new Byte(gap), spacerStyle);
                        // Level names are consecutive texts from 132, so level 1 uses text 132.
                        String levelName = Engine.getText(132 + level - 1);
                        if (levelIconEnabled) {
                            levelIcon = new IconLabel((short) 13, levelName);
                            addToTextBox(messageBox, levelIcon, iconStyle);
                        } else {
                            addToTextBox(messageBox, levelName, messageStyle);
                        }
                    }
                }
                // Gaps are one more than the sections, so there is space above the first and below
                // the last.
                spacing = (short) (freeSpace / (sectionCount + 1));
                resultTop = (short) (1 * scaleNum / scaleDen);
                statsBase = resultTop;
                statsTop = statsBase;
                if (showStats) {
                    statsTop += spacing;
                }
                // The message follows the stats directly; only a spacer section adds a gap between
                // them.
                messageBase = (short) (statsTop + statsHeight);
                if (showSpacer) {
                    messageBase += spacing;
                }
                messageTop = messageBase;
                changeState(97);
                break;
            case 112:
                scrollY = 0;
                scrollTarget = 0;
                scrollX = 0;
                scrollTargetX = 0;
                galleryBrowse = true;
                pictureMaxWidth = screenWidth;
                pictureMaxHeight = screenHeight;
                // The gallery picture comes from the reward list; the picture of reward 0 gives
                // the size of the locked placeholder.
                galleryPicture = rewardSprite(galleryIndex);
                lockedPicture = rewardSprite((short) 0);
                new Loader(Engine.canvas, 4, -1);
                break;
            // Only a fresh visit to the gallery restarts the sound; moving between pictures keeps
            // it playing.
            case 113:
                if (galleryBrowse) {
                    Engine.stopSound();
                }
                if (galleryBrowse) {
                    Engine.playSound(6);
                }
                break;
            case 114:
                headerHeight = (short) (Engine.spriteInfo[795] + Engine.spriteInfo[785]);
                footerHeight = Engine.spriteInfo[805];
                viewHeight = (short) (screenHeight - headerHeight - footerHeight);
                // A picture is scrollable only if it is unlocked and taller or wider than the
                // screen; otherwise it is drawn centred between header and footer.
                if (Engine.spriteInfo[galleryPicture * 10 + 5] <= pictureMaxHeight && Engine.spriteInfo[galleryPicture * 10 + 4] <= pictureMaxWidth || galleryIndex >= unlockedRewards) {
                    pictureScrollable = false;
                } else {
                    pictureScrollable = true;
                    zoomWidth = screenWidth - 40;
                    zoomHeight = screenHeight - 40 - footerHeight - headerHeight;
                }
                if (!pictureScrollable) {
                    pictureTop = (short) (3 * scaleNum / scaleDen);
                    pictureHeight = Engine.spriteInfo[galleryPicture * 10 + 5];
                }
                changeState(113);
                break;
            // Reloads only the newly selected gallery picture; galleryBrowse false stops state 113
            // from restarting the sound.
            case 116:
                scrollY = 0;
                scrollTarget = 0;
                scrollX = 0;
                scrollTargetX = 0;
                galleryBrowse = false;
                pictureMaxWidth = screenWidth;
                pictureMaxHeight = screenHeight;
                galleryPicture = rewardSprite(galleryIndex);
                new Loader(Engine.canvas, 5, -1);
                break;
            case 128:
                scrollY = 0;
                scrollTarget = 0;
                scrollX = 0;
                scrollTargetX = 0;
                new Loader(Engine.canvas, 6, -1);
                break;
            // Lays out either the name entry panel or the two tables, depending on scoreScreen.
            case 131:
                headerHeight = 0;
                footerHeight = Engine.spriteInfo[805];
                tableViewHeight = (short) (screenHeight - headerHeight - footerHeight);
                messageHeight = (short) (Engine.fontHeight(2) + Engine.spriteInfo[105]);
                messageStyle = new int[7];
                messageStyle[0] = 1;
                messageStyle[4] = 0;
                messageStyle[3] = 2;
                messageStyle[5] = palette[23];
                messageStyle[6] = palette[23];
                if (scoreScreen == 0) {
                    entryLetters = new short[4];
                    // Letter sprite 15's height, an arrow above and below (sprite 85), and sprite
                    // 10's height as panel padding.
                    entryHeight = (short) (Engine.spriteInfo[155] + 2 * Engine.spriteInfo[855] + Engine.spriteInfo[105]);
                    // Three letters, sprite 10's width as padding and an arrow on each side.
                    entryWidth = (short) (3 * Engine.spriteInfo[154] + Engine.spriteInfo[104] + 2 * Engine.spriteInfo[854]);
                    entryX = (short) ((screenWidth - entryWidth) / 2);
                    entrySpacing = (short) (4 * scaleNum / scaleDen);
                    usedSpace = (short) (entryHeight + 4 * scaleNum / scaleDen);
                    freeSpace = (short) (tableViewHeight - usedSpace);
                    if (freeSpace < 0) {
                        usedSpace = (short) (entryHeight + 4 * scaleNum / scaleDen);
                        freeSpace = (short) (tableViewHeight - usedSpace);
                        if (freeSpace < 0) {
                            usedSpace = (short) (entryHeight + 4 * scaleNum / scaleDen);
                            freeSpace = (short) (tableViewHeight - usedSpace);
                            spacing = (short) (freeSpace / 2);
                            entryTop = headerHeight;
                            entryY = (short) (entryTop + spacing);
                        } else {
                            spacing = (short) (freeSpace / 3);
                            entryTop = headerHeight;
                            entryY = (short) (entryTop + spacing);
                        }
                    } else {
                        // With room to spare, the space is split into quarters and the panel
                        // starts two quarters below the header, which centres it.
                        spacing = (short) (freeSpace / 4);
                        entryTop = (short) (spacing + headerHeight);
                        entryY = (short) (entryTop + spacing);
                    }
                    entryCursor = 0;
                }
                // For example, level scores 1, 1, 0, 0, 0 give two rows; an empty table still
                // shows one row.
                if (scoreScreen == 1) {
                    levelRowCount = 1;
                    for (short i = 0; i < levelTableSize; i++) {
                        if (tableScores[i + timeTableSize] != 0) {
                            levelRowCount = (short) (i + 1);
                        }
                    }
                    // A disabled table gets a header height of minus 2 scaled pixels, which
                    // cancels the 2-pixel gap after the header, and rows of height 0, so it takes
                    // no room.
                    if (timeTableEnabled) {
                        timeHeaderHeight = (short) (Engine.fontHeight(2) + Engine.spriteInfo[105]);
                        timeRowHeight = (short) (Engine.spriteInfo[155] + Engine.spriteInfo[815] + 3 * scaleNum / scaleDen);
                    } else {
                        timeHeaderHeight = (short) (-2 * scaleNum / scaleDen);
                        timeRowHeight = 0;
                    }
                    if (levelsEnabled) {
                        levelHeaderHeight = (short) (Engine.fontHeight(2) + Engine.spriteInfo[105]);
                        levelRowHeight = (short) (Engine.spriteInfo[155] + 2 * scaleNum / scaleDen);
                    } else {
                        levelHeaderHeight = (short) (-2 * scaleNum / scaleDen);
                        levelRowHeight = 0;
                    }
                    // The level table is placed first and the time table below it; tableHeight is
                    // the full height used to limit scrolling.
                    levelTableTop = (short) (2 * scaleNum / scaleDen);
                    levelRowsTop = (short) (levelTableTop + levelHeaderHeight + 2 * scaleNum / scaleDen);
                    timeTableTop = (short) (levelRowsTop + levelRowCount * levelRowHeight + 2 * scaleNum / scaleDen);
                    timeRowsTop = (short) (timeTableTop + timeHeaderHeight + 2 * scaleNum / scaleDen);
                    tableHeight = (short) (timeRowsTop + timeTableSize * timeRowHeight + 2 * scaleNum / scaleDen);
                }
                changeState(132);
                break;
            case 132:
                Engine.stopSound();
                Engine.playSound(6);
                break;
            default:
                break;
        }
    }
    /**
     * Hook that changeState runs before leaving a state; every state returns without doing
     * anything.
     */
    public void leaveState() {
        switch (state) {
            default:
                return;
        }
    }
    /**
     * Called once per frame by run() before updateState. One branch runs: pause screen, open
     * window, back key or the current state's keys. The final updateKeys ages this frame's presses
     * so each counts once.
     */
    void handleInput() {
        if (paused) {
            int digit = -1;
            // Game key 90 maps to physical slot 5, the '0' key, so the same key pauses and
            // resumes.
            if (isKeyPressed(90)) {
                resume();
            } else if (isKeyPressed(85) && (state > 9 || (Engine.windowOpen && Engine.windowId != -1))) {
                // Back from the pause screen opens menu window 12. Over window 14 the window id,
                // parameter and cursor are pushed so it can be returned to; over any other window
                // nothing happens.
                boolean exit = true;
                if (Engine.windowOpen && Engine.windowId != -1) {
                    switch (Engine.windowId) {
                        case 14:
                            Engine.windowStack.push(new Integer(Engine.windowId));
                            Engine.windowStack.push(new Integer(Engine.windowParam));
                            Engine.windowStack.push(new Integer(Engine.windowCursor));
                            exit = true;
                            break;
                        default :
                            exit = false;
                            break;
                    }
                } else {
                    // With no window open, the history of windows is dropped before the menu
                    // opens.
                    Engine.windowStack.removeAllElements();
                }
                if (exit) {
                    paused = false;
                    resume();
                    Engine.openWindow(12);
                    Engine.showWindow();
                }
            } else if (keyDown[16] == 20) {
                // Slots 6 to 14 are the keys '1' to '9' and give digits 1 to 9; slot 16, the '*'
                // key, stands for 0 because '0' resumes.
                digit = 0;
            } else if (keyDown[6] == 20) {
                digit = 1;
            } else if (keyDown[7] == 20) {
                digit = 2;
            } else if (keyDown[8] == 20) {
                digit = 3;
            } else if (keyDown[9] == 20) {
                digit = 4;
            } else if (keyDown[10] == 20) {
                digit = 5;
            } else if (keyDown[11] == 20) {
                digit = 6;
            } else if (keyDown[12] == 20) {
                digit = 7;
            } else if (keyDown[13] == 20) {
                digit = 8;
            } else if (keyDown[14] == 20) {
                digit = 9;
            }
            if (digit > -1) {
                // digits typed on the pause screen form a code, four bits per digit
                cheatCode = cheatCode << 4;
                cheatCode |= digit;
                // Earlier digits stay in the higher bits, so a code only matches when typed right
                // after pausing or after the previous accepted code. Each match sets its flags,
                // starts a flash of flashCount frames and clears the code.
                if (cheatCode == 4490339L) {
                    // Stops the countdown on the question screen.
                    freezeTime = true;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 1143372087L) {
                    // Marks every correct answer on the question screen.
                    revealAnswers = true;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 71770705L) {
                    // These five codes start stepping forward through the items at item 1 of the
                    // pack number they put into debugPack.
                    stepForward = true;
                    stepBackward = false;
                    debugPack = 1;
                    debugItem = 1;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 71770706L) {
                    stepForward = true;
                    stepBackward = false;
                    debugPack = 2;
                    debugItem = 1;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 71770707L) {
                    stepForward = true;
                    stepBackward = false;
                    debugPack = 3;
                    debugItem = 1;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 71770708L) {
                    stepForward = true;
                    stepBackward = false;
                    debugPack = 4;
                    debugItem = 1;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 71770709L) {
                    stepForward = true;
                    stepBackward = false;
                    debugPack = 5;
                    debugItem = 1;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 4465189L) {
                    // Steps backward from the current debugPack and debugItem.
                    stepForward = false;
                    stepBackward = true;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 1144420723L) {
                    // Steps forward from the current position without moving it.
                    stepForward = true;
                    stepBackward = false;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 4486249L) {
                    // Appends pack and item numbers to question and answer texts and draws them
                    // over the picture.
                    debugInfo = true;
                    flashCount = 10;
                    cheatCode = 0L;
                } else if (cheatCode == 71451429L) {
                    // Switches every debug flag on and starts stepping at pack 1, item 1, with a
                    // longer flash.
                    freezeTime = true;
                    revealAnswers = true;
                    stepForward = true;
                    stepBackward = false;
                    debugInfo = true;
                    flashCount = 20;
                    cheatCode = 0L;
                    debugPack = 1;
                    debugItem = 1;
                } else if (cheatCode == 280115L) {
                    // Switches every debug flag off.
                    freezeTime = false;
                    revealAnswers = false;
                    stepForward = false;
                    stepBackward = false;
                    debugInfo = false;
                    flashCount = 10;
                    cheatCode = 0L;
                }
            }
        } else if (isKeyPressed(90)) {
            // Pausing is also what the platform's hideNotify triggers.
            pause();
        } else if (Engine.windowOpen && Engine.windowId != -1) {
            // While a window is open its keys go to Engine: up and down move in it, keys 80, 65
            // and 85 run its left, select and right actions, or close or go back when none is set.
            if (isKeyPressed(56)) {
                Engine.windowDown();
            }
            if (isKeyPressed(55)) {
                Engine.windowUp();
            }
            if (isKeyPressed(80)) {
                if (Engine.leftAction >= 0) {
                    // Windows 11 and 16 use Engine.LINK for the left and select keys instead of
                    // their own actions.
                    if (Engine.windowId != 11 && Engine.windowId != 16) {
                        Engine.runAction(Engine.leftAction, 0);
                    } else {
                        Engine.runAction(Engine.LINK, 0);
                    }
                } else {
                    Engine.closeWindow();
                }
            }
            if (isKeyPressed(65)) {
                if (Engine.selectAction >= 0) {
                    Engine.runAction(Engine.selectAction, 0);
                } else {
                    if (Engine.windowId != 11 && Engine.windowId != 16) {
                        Engine.closeWindow();
                    } else {
                        Engine.runAction(Engine.LINK, 0);
                    }
                }
            }
            if (isKeyPressed(85)) {
                if (Engine.rightAction >= 0) {
                    Engine.runAction(Engine.rightAction, 0);
                } else {
                    Engine.goBack();
                }
            }
            // In window 11, moving past the first or last game opens window 16 when gamesLinked is
            // non-zero. From window 16, left jumps to the last game and right to the first.
            if (isKeyPressed(57)) {
                if (Engine.windowId == 11) {
                    Engine.gameIndex--;
                    if (Engine.gameIndex < 0 && Engine.gamesLinked != 0) {
                        Engine.openWindow(16);
                    } else {
                        Engine.runAction(2309, 0);
                    }
                } else if (Engine.windowId == 16) {
                    Engine.gameIndex = Engine.gameCount - 1;
                    Engine.runAction(2309, 0);
                }
            }
            if (isKeyPressed(58)) {
                if (Engine.windowId == 11) {
                    Engine.gameIndex++;
                    if (Engine.gameIndex >= Engine.gameCount && Engine.gamesLinked != 0) {
                        Engine.openWindow(16);
                    } else {
                        Engine.runAction(2309, 0);
                    }
                } else if (Engine.windowId == 16) {
                    Engine.gameIndex = 0;
                    Engine.runAction(2309, 0);
                }
            }
        } else if (isKeyPressed(85) && (state > 9)) {
            // Back outside a window; the pause flag and the window history are reset before
            // deciding where to go.
            paused = false;
            Engine.windowStack.removeAllElements();
            // From the gallery, or from tables opened through a menu, back returns to the previous
            // window, or to main window 0 after a new name was entered; sound 1 restarts.
            if ((state == 132 && scoreScreen == 1 && tableMode == 0) || state == 113 || state == 115) {
                if (scoreEntered) {
                    Engine.openWindow(0);
                } else {
                    Engine.goBack();
                }
                scoreEntered = false;
                Engine.stopSound();
                loadState = -1;
                Engine.playSound(1);
                Engine.showWindow();
            } else if (state == 132 && scoreScreen == 2) {
                // From the clear confirmation, back returns to the tables without clearing.
                scoreScreen = 1;
            } else if (state != 132 || scoreScreen != 1 || tableMode != 1) {
                // Any other screen opens menu window 12, except the tables shown after a game,
                // where back does nothing.
                Engine.openWindow(12);
                Engine.showWindow();
            }
        } else {
            // Game key 99 maps to nearly every physical key, so on screen 5 any key clears the key
            // states and zeroes lastImageTime.
            if (isKeyPressed(99)) {
                switch (state) {
                    case 5:
                        clearKeyStates();
                        lastImageTime = 0L;
                        break;
                }
            }
            switch (state) {
                case 81:
                    if (!answered) {
                        // Down and up move the cursor and ask the update code to rebuild the
                        // ticker box for the new row.
                        if (isKeyPressed(20) && cursorRow < rowCount - 1) {
                            cursorRow++;
                            answerChanged = true;
                        }
                        if (isKeyPressed(15) && cursorRow > 0) {
                            cursorRow--;
                            answerChanged = true;
                        }
                        isKeyPressed(25);
                        isKeyPressed(30);
                        // Keys 35 and 45 both select: they move on from the picture row and from
                        // question pages first, and only then choose an answer.
                        if (isKeyPressed(35) || isKeyPressed(45)) {
                            if (cursorRow == 0 && hasPicture) {
                                cursorRow = 1;
                                answerChanged = true;
                            } else if (cursorRow < (hasPicture ? listFrame + 1 : listFrame)) {
                                // For example, with a picture and listFrame 1, select on row 1
                                // moves to row 2, the first answer.
                                cursorRow++;
                                answerChanged = true;
                            } else {
                                // With solutionMode 0 the selection sound plays at once, because
                                // checkAnswer stays silent in that mode.
                                if (solutionMode == 0) {
                                    Engine.playSound(8);
                                }
                                if (!multiAnswer) {
                                    // Converts the row back to an answer index; with a picture and
                                    // listFrame 1, row 3 is answer 3 - 1 - 1 = 1.
                                    selectedAnswer = (short) (cursorRow - listFrame);
                                    if (hasPicture) {
                                        selectedAnswer--;
                                    }
                                    selectedMask = (short) (1 << selectedAnswer);
                                    checkAnswer();
                                    answered = true;
                                } else {
                                    // The confirm row is the last row. answerTimer 8 makes the
                                    // next update pass 8, so the result marks appear at once
                                    // instead of after eight frames.
                                    if (cursorRow == rowCount - 1) {
                                        checkAnswer();
                                        answered = true;
                                        answerTimer = 8;
                                    } else {
                                        selectedAnswer = (short) (cursorRow - listFrame);
                                        if (hasPicture) {
                                            selectedAnswer--;
                                        }
                                        // Any other row toggles that answer's bit: answer 2 flips
                                        // bit 4 of selectedMask.
                                        if ((selectedMask & (1 << selectedAnswer)) == (1 << selectedAnswer)) {
                                            selectedMask -= (1 << selectedAnswer);
                                        } else {
                                            selectedMask |= (1 << selectedAnswer);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // After answering, select sets the timer to 40 so the next update moves to
                        // the next question in either solution mode.
                        if (isKeyPressed(35) || isKeyPressed(45)) {
                            answerTimer = 40;
                        }
                    }
                    break;
                case 83:
                    // Keys 36 to 39 carry the repeat flag in keyMap, so holding them keeps
                    // scrolling by 16 scaled pixels a frame, clamped to the part of the picture
                    // outside the zoom window.
                    if (isKeyPressed(39)) {
                        if (Engine.spriteInfo[questionPicture * 10 + 5] - zoomHeight > 0) {
                            scrollTarget += 16 * scaleNum / scaleDen;
                            if (scrollTarget > Engine.spriteInfo[questionPicture * 10 + 5] - zoomHeight) {
                                scrollTarget = (short) (Engine.spriteInfo[questionPicture * 10 + 5] - zoomHeight);
                            }
                        }
                    }
                    if (isKeyPressed(38)) {
                        scrollTarget -= 16 * scaleNum / scaleDen;
                        if (scrollTarget < 0) {
                            scrollTarget = 0;
                        }
                    }
                    if (isKeyPressed(36)) {
                        scrollTargetX -= 16 * scaleNum / scaleDen;
                        if (scrollTargetX < 0) {
                            scrollTargetX = 0;
                        }
                    }
                    if (isKeyPressed(37)) {
                        if (Engine.spriteInfo[questionPicture * 10 + 4] - zoomWidth > 0) {
                            scrollTargetX += 16 * scaleNum / scaleDen;
                            if (scrollTargetX > Engine.spriteInfo[questionPicture * 10 + 4] - zoomWidth) {
                                scrollTargetX = (short) (Engine.spriteInfo[questionPicture * 10 + 4] - zoomWidth);
                            }
                        }
                    }
                    // Leaving the zoom view also clears hasPicture, so the list that follows has
                    // no picture row.
                    if (isKeyPressed(35) || isKeyPressed(80)) {
                        hasPicture = false;
                        scrollX = 0;
                        scrollY = 0;
                        changeState(81);
                    }
                    break;
                case 97:
                    // Keys 51 and 52 scroll the message box by one line; they repeat while held.
                    if (isKeyPressed(51)) {
                        if (showMessage) {
                            scrollTextBox(messageBox, -Engine.fontHeight(2));
                        }
                    }
                    if (isKeyPressed(52)) {
                        if (showMessage) {
                            scrollTextBox(messageBox, Engine.fontHeight(2));
                        }
                    }
                    if (isKeyPressed(35) || isKeyPressed(45)) {
                        // After the last level, savedLevel returns to 0 and, with high scores on,
                        // the name goes into the level table with entryMode 0.
                        if (gameMode == 7) {
                            savedLevel = 0;
                            saveProgress();
                            if (highScoresEnabled) {
                                newScore = 1;
                                newRank = 0;
                                entryMode = 0;
                                scoreScreen = 0;
                                tableMode = 1;
                                changeState(128);
                            } else {
                                Engine.stopSound();
                                loadState = -1;
                                Engine.playSound(1);
                                Engine.windowStack.removeAllElements();
                                Engine.openWindow(0);
                                Engine.showWindow();
                            }
                        } else if (gameMode == 6) {
                            // After the reward message the level game continues with its next
                            // intro.
                            gameMode = 1;
                            changeState(96);
                        } else if (showPlayerIntro) {
                            // The player's intro screen leads to the screen showing the target or
                            // question count.
                            showPlayerIntro = false;
                            changeState(96);
                        } else if (!roundOver) {
                            // An intro screen starts the questions at number 1.
                            questionNo = 1;
                            changeState(80);
                        } else {
                            // While the score is still counting, select only skips the count.
                            if (resultTimer == 0) {
                                skipCount = true;
                            } else {
                                // A passed level loads the next level's settings. A failed level
                                // reloads the same one, since level was only raised on passing.
                                if (gameMode == 1) {
                                    if (levelPassed) {
                                        applyLevel(level);
                                        timeLeft = timeLimit;
                                        roundOver = false;
                                        // Rewards unlock in step with levels: with 15 levels and 5
                                        // rewards, reaching level 6 unlocks up to 6 * 5 / 15 = 2.
                                        if (level * rewardCount / levelCount > unlockedRewards) {
                                            gameMode = 6;
                                            unlockedRewards = (short) (level * rewardCount / levelCount);
                                        }
                                        if (level == levelCount) {
                                            gameMode = 7;
                                        }
                                        changeState(96);
                                    } else {
                                        applyLevel(level);
                                        timeLeft = timeLimit;
                                        roundOver = false;
                                        changeState(96);
                                    }
                                }
                                // A qualifying quiz result goes to name entry; otherwise the game
                                // returns to main window 0.
                                if (gameMode == 3) {
                                    if (newRank < timeTableSize && highScoresEnabled) {
                                        scoreScreen = 0;
                                        tableMode = 1;
                                        changeState(128);
                                    } else {
                                        Engine.stopSound();
                                        loadState = -1;
                                        Engine.playSound(1);
                                        Engine.windowStack.removeAllElements();
                                        Engine.openWindow(0);
                                        Engine.showWindow();
                                    }
                                }
                                if (gameMode == 4 || gameMode == 5) {
                                    // Hands over to the next player still in the game, skipping
                                    // those whose in-game flag is 0.
                                    if (turn < activePlayers) {
                                        turn++;
                                        currentPlayer++;
                                        while (playerResults[currentPlayer][2] == 0) {
                                            currentPlayer++;
                                        }
                                        roundOver = false;
                                        showPlayerIntro = true;
                                        score = 0;
                                        timeLeft = timeLimit;
                                        questionNo = 0;
                                        changeState(96);
                                    } else {
                                        if (showRoundResult) {
                                            showRoundResult = false;
                                            // After the winner screen of a game without
                                            // elimination, or of the final elimination round, the
                                            // game returns to main window 0.
                                            if (gameMode == 4 || (gameMode == 5 && round == playerCount - 1)) {
                                                Engine.stopSound();
                                                loadState = -1;
                                                Engine.playSound(1);
                                                Engine.windowStack.removeAllElements();
                                                Engine.openWindow(0);
                                                Engine.showWindow();
                                            }
                                            if (gameMode == 5 && round < playerCount - 1) {
                                                // Removes the loser and starts the next round from
                                                // the first remaining player. With 4 players the
                                                // rounds have 4, 3 and then 2 players.
                                                playerResults[loser][2] = 0;
                                                currentPlayer = 1;
                                                turn = 1;
                                                activePlayers--;
                                                round++;
                                                while (playerResults[currentPlayer][2] == 0) {
                                                    currentPlayer++;
                                                }
                                                roundOver = false;
                                                showPlayerIntro = true;
                                                score = 0;
                                                timeLeft = timeLimit;
                                                questionNo = 0;
                                                changeState(96);
                                            }
                                        } else {
                                            // The first select after the last turn's count
                                            // switches to the round result screen.
                                            showRoundResult = true;
                                            changeState(96);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 113:
                    // Left and right cycle through all rewards, wrapping at both ends; with
                    // rewardCount 5, left from 0 goes to 4.
                    if (isKeyPressed(25)) {
                        if (galleryIndex > 0) {
                            galleryIndex--;
                        } else {
                            galleryIndex = (short) (rewardCount - 1);
                        }
                        // Unlocked pictures are loaded through state 116; locked ones are drawn as
                        // a placeholder, so no load is needed.
                        if (galleryIndex < unlockedRewards) {
                            changeState(116);
                        } else {
                            pictureScrollable = false;
                        }
                    }
                    if (isKeyPressed(30)) {
                        if (galleryIndex < rewardCount - 1) {
                            galleryIndex++;
                        } else {
                            galleryIndex = 0;
                        }
                        if (galleryIndex < unlockedRewards) {
                            changeState(116);
                        } else {
                            pictureScrollable = false;
                        }
                    }
                    // Select opens the scrolling view only for pictures larger than the screen.
                    if (isKeyPressed(35) || isKeyPressed(45)) {
                        if (pictureScrollable) {
                            changeState(115);
                        }
                    }
                    break;
                case 115:
                    if (isKeyPressed(39)) {
                        if (Engine.spriteInfo[galleryPicture * 10 + 5] - zoomHeight > 0) {
                            scrollTarget += 16 * scaleNum / scaleDen;
                            if (scrollTarget > Engine.spriteInfo[galleryPicture * 10 + 5] - zoomHeight) {
                                scrollTarget = (short) (Engine.spriteInfo[galleryPicture * 10 + 5] - zoomHeight);
                            }
                        }
                    }
                    if (isKeyPressed(38)) {
                        scrollTarget -= 16 * scaleNum / scaleDen;
                        if (scrollTarget < 0) {
                            scrollTarget = 0;
                        }
                    }
                    if (isKeyPressed(36)) {
                        scrollTargetX -= 16 * scaleNum / scaleDen;
                        if (scrollTargetX < 0) {
                            scrollTargetX = 0;
                        }
                    }
                    if (isKeyPressed(37)) {
                        if (Engine.spriteInfo[galleryPicture * 10 + 4] - zoomWidth > 0) {
                            scrollTargetX += 16 * scaleNum / scaleDen;
                            if (scrollTargetX > Engine.spriteInfo[galleryPicture * 10 + 4] - zoomWidth) {
                                scrollTargetX = (short) (Engine.spriteInfo[galleryPicture * 10 + 4] - zoomWidth);
                            }
                        }
                    }
                    // Leaving the scrolling view resets both scroll axes and returns to browsing
                    // without reloading.
                    if (isKeyPressed(35) || isKeyPressed(45)) {
                        scrollX = 0;
                        scrollY = 0;
                        scrollTargetX = 0;
                        scrollTarget = 0;
                        changeState(113);
                    }
                    break;
                case 132:
                    if (scoreScreen == 0) {
                        // Left and right move between the three letters, with no wrap.
                        if (isKeyPressed(25)) {
                            if (entryCursor > 0) {
                                entryCursor--;
                            }
                        }
                        if (isKeyPressed(30)) {
                            if (entryCursor < 2) {
                                entryCursor++;
                            }
                        }
                        if (isKeyPressed(15)) {
                            if (entryCursor < 3) {
                                // Up steps a letter forward through its 27 values, from 26 back to
                                // 0.
                                entryLetters[entryCursor] = (short) ((entryLetters[entryCursor] + 1) % 27);
                            }
                        }
                        if (isKeyPressed(20)) {
                            if (entryCursor < 3) {
                                // Adding 26 modulo 27 steps back by one, so 0 becomes 26.
                                entryLetters[entryCursor] = (short) ((entryLetters[entryCursor] + 26) % 27);
                            }
                        }
                        if (isKeyPressed(35) || isKeyPressed(45)) {
                            // Keys 45 and 80 both map to physical slot 18, so that key always
                            // confirms; key 35 moves to the next letter first and confirms on the
                            // last one.
                            if (entryCursor < 2 && !isKeyPressed(80)) {
                                entryCursor++;
                            } else {
                                if (entryMode == 0) {
                                    // Shifts the level table down one place, dropping its last
                                    // entry, and puts the new name at its top with score 1.
                                    for (short i = (short) (timeTableSize + levelTableSize - 2); i >= timeTableSize; i--) {
                                        tableNames[i + 1] = tableNames[i];
                                        tableScores[i + 1] = tableScores[i];
                                    }
                                    // Letters 1, 2 and 3 pack to 1 + (2 << 8) + (3 << 16) =
                                    // 197121.
                                    tableNames[timeTableSize] = entryLetters[0] + (entryLetters[1] << 8) + (entryLetters[2] << 16);
                                    tableScores[timeTableSize] = 1;
                                }
                                if (entryMode == 1) {
                                    // Shifts the time-table entries from newRank down one place,
                                    // dropping the last, then writes the new entry at newRank.
                                    for (short i = (short) (timeTableSize - 2); i >= newRank; i--) {
                                        tableNames[i + 1] = tableNames[i];
                                        tableScores[i + 1] = tableScores[i];
                                    }
                                    tableNames[newRank] = entryLetters[0] + (entryLetters[1] << 8) + (entryLetters[2] << 16);
                                    tableScores[newRank] = newScore;
                                }
                                // The tables are saved, then reloaded through state 128 in
                                // after-game mode.
                                saveProgress();
                                scoreScreen = 1;
                                scoreEntered = true;
                                tableMode = 1;
                                changeState(128);
                            }
                        }
                    } else if (scoreScreen == 1) {
                        if (isKeyPressed(39)) {
                            // Up and down scroll the tables by 16 scaled pixels per frame held,
                            // within tableHeight - tableViewHeight.
                            if (tableHeight - tableViewHeight > 0) {
                                scrollTarget += 16 * scaleNum / scaleDen;
                                if (scrollTarget > tableHeight - tableViewHeight) {
                                    scrollTarget = (short) (tableHeight - tableViewHeight);
                                }
                            }
                        }
                        if (isKeyPressed(38)) {
                            scrollTarget -= 16 * scaleNum / scaleDen;
                            if (scrollTarget < 0) {
                                scrollTarget = 0;
                            }
                        }
                        if (isKeyPressed(45) && tableMode == 1) {
                            scoreEntered = false;
                            Engine.stopSound();
                            loadState = -1;
                            Engine.playSound(1);
                            Engine.windowStack.removeAllElements();
                            Engine.openWindow(0);
                            Engine.showWindow();
                        }
                        // From a menu, key 45 asks before clearing, and only when some score is
                        // non-zero.
                        if (isKeyPressed(45) && !isTableEmpty() && tableMode == 0) {
                            scoreScreen = 2;
                            messageText = Engine.getText(79);
                            // Height of the question text plus panel padding, used for the panel
                            // drawn behind it.
                            String[] lines = Engine.wrapText(messageText, fonts[messageStyle[3]], screenWidth - Engine.spriteInfo[104], 0);
                            confirmHeight = (short) ((lines.length * Engine.fontHeight(2)) + Engine.spriteInfo[105]);
                            messageBox = createTextBox(screenWidth - Engine.spriteInfo[104], screenHeight - Engine.spriteInfo[105], 0, 0);
                            addToTextBox(messageBox, messageText, messageStyle);
                            scrollTarget = 0;
                            scrollY = 0;
                        }
                    } else if (scoreScreen == 2) {
                        if (isKeyPressed(45)) {
                            // Every entry gets the same default name value used when no saved
                            // record exists, and a zero score.
                            for (short i = 0; i < 10; i++) {
                                tableNames[i] = 1710618;
                                tableScores[i] = 0;
                            }
                            // With everything cleared, the level table shrinks to one row and the
                            // time table moves up under it.
                            if (levelsEnabled) {
                                levelRowCount = 1;
                                levelTableTop = (short) (2 * scaleNum / scaleDen);
                                levelRowsTop = (short) (levelTableTop + levelHeaderHeight + 2 * scaleNum / scaleDen);
                                timeTableTop = (short) (levelRowsTop + levelRowCount * levelRowHeight + 2 * scaleNum / scaleDen);
                                timeRowsTop = (short) (timeTableTop + timeHeaderHeight + 2 * scaleNum / scaleDen);
                                tableHeight = (short) (timeRowsTop + timeTableSize * timeRowHeight + 2 * scaleNum / scaleDen);
                            }
                            saveProgress();
                            scoreScreen = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        updateKeys();
    }
    /**
     * Advances the current state by one frame. run() skips it while paused, or while a window is
     * open without flag 1 in Engine.windowFlags.
     */
    public void updateState() {
        switch (state) {
            case 1:
                // Each splash image stays at least 3 seconds; a zero lastImageTime loads the next
                // one at once.
                if ((System.currentTimeMillis() < lastImageTime + 3000L) && (lastImageTime != 0L)) {
                    break;
                }
                lastImageTime = System.currentTimeMillis();
                try {
                    // After images 0 to 2, the first loader starts and the splash image is
                    // released.
                    if (splashIndex == 3) {
                        new Loader(Engine.canvas, 1, 516);
                        splashImage = null;
                        splashLoaded = true;
                        break;
                    }
                    // Image numbers below 10 are written with a leading zero, as in "/s01.png".
                    if (splashIndex < 3) {
                        splashImage = Image.createImage("/s0" + splashIndex + ".png");
                        splashLoaded = true;
                    } else {
                        splashImage = Image.createImage("/s" + splashIndex + ".png");
                        splashLoaded = true;
                    }
                    splashIndex++;
                } catch (Exception e) {
                    // A missing image is skipped: the index moves on and the zero time lets the
                    // next one be tried on the next frame.
                    splashIndex++;
                    splashLoaded = false;
                    splashImage = null;
                    lastImageTime = 0L;
                }
                break;
            case 2:
                if ((System.currentTimeMillis() < lastImageTime + 3000L) && (lastImageTime != 0L)) {
                    break;
                }
                lastImageTime = System.currentTimeMillis();
                try {
                    if (splashIndex < 10) {
                        splashImage = Image.createImage("/s0" + splashIndex + ".png");
                    } else {
                        splashImage = Image.createImage("/s" + splashIndex + ".png");
                    }
                    splashIndex++;
                } catch (Exception e) {
                    splashIndex++;
                    splashLoaded = false;
                    splashImage = null;
                    lastImageTime = 0L;
                    // State 2 keeps trying images until one past index 6 fails, then moves to
                    // state 4 and opens window 13.
                    if (splashIndex > 6) {
                        changeState(4);
                        Engine.openWindow(13);
                        Engine.showWindow();
                    }
                }
                break;
            case 3:
                Engine.midlet.destroyApp(false);
                break;
            case 80:
                changeState(81);
                break;
            case 81:
                if (textDelay > 0) {
                    textDelay--;
                } else {
                    if (Engine.randomBelow(10) == 0) {
                    }
                }
                // The clock stops while the answer is shown and while time is frozen.
                if (timeLeft > 0) {
                    if (!answered && !freezeTime) {
                        timeLeft--;
                    }
                } else {
                    // Running out of time ends the round: questionNo is set to questionCount so
                    // advanceQuestion takes its round-over branch.
                    questionNo = questionCount;
                    advanceQuestion();
                }
                if (answered) {
                    // answerTimer counts frames after answering; solutionMode 0 moves on after 8,
                    // other modes after 40.
                    answerTimer++;
                    if (answerTimer > 8 && solutionMode == 0) {
                        advanceQuestion();
                    }
                    if (answerTimer > 40 && solutionMode != 0) {
                        advanceQuestion();
                    }
                }
                // Without a picture row the cursor is shifted by one, so focusRow 0 always means
                // the picture and 1 the top of the question.
                short focusRow = cursorRow;
                if (!hasPicture) {
                    focusRow++;
                }
                if (answerChanged) {
                    if (focusRow > 0) {
                        // 1-based answer row; with listFrame 1, focusRow 3 is answer 2 and its
                        // text id is answerIds[1].
                        short answerRow = (short) (focusRow - listFrame);
                        if (answerRow > 0) {
                            // The rebuilt box holds just the focused answer and scrolls sideways
                            // at 4 pixels a frame, so long answers can be read in full.
                            answerBox = createTextBox(answerBoxWidth, answerBoxHeight, 5, 0);
                            if (answerRow <= answerCount) {
                                answerText = Engine.getText(answerIds[answerRow - 1]);
                                if (debugInfo) {
                                    answerText = answerText + " >>> Pack:" + (items[packNo][itemIndex][2 + answerRow - 1] / 500) + " No:" + (items[packNo][itemIndex][2 + answerRow - 1] % 500 + 1);
                                }
                            } else {
                                // Rows past the answers are the confirm row of multi-answer mode,
                                // shown with text 39.
                                answerText = Engine.getText(39);
                            }
                            if (Engine.textWidth(answerText, fonts[2]) > answerBoxWidth) {
                                answerText = answerText + "   ";
                            }
                            addToTextBox(answerBox, answerText, answerStyle);
                            answerChanged = false;
                            setTextBoxSpeed(answerBox, 4, 0);
                        }
                    }
                }
                // The focused row decides the scroll target: the top for the picture, question
                // pages one viewHeight apart, and answers one row height apart from answersTop.
                if (focusRow == 0) {
                    scrollTarget = 0;
                }
                if (focusRow == 1) {
                    scrollTarget = (short) (questionTop - questionMargin);
                }
                if (focusRow <= 1 + listFrame) {
                    if (listFrame > 0) {
                        // On the last question page the target stops at answersTop, so the first
                        // answer is not scrolled past.
                        scrollTarget = (short) (questionTop - questionMargin + viewHeight * (focusRow - 1));
                        if (focusRow == 1 + listFrame && scrollTarget > answersTop) {
                            scrollTarget = answersTop;
                        }
                    }
                }
                if (focusRow > 1 + listFrame) {
                    // Answer k (from 0) sits at focusRow 1 + listFrame + k and scrolls to
                    // answersTop + k * answerRowHeight.
                    scrollTarget = (short) (answersTop + answerRowHeight * (focusRow - 1 - listFrame));
                }
                // The target is kept between 0 and contentHeight - viewHeight, with the lower
                // bound winning when the content is shorter than the view.
                if (scrollTarget > contentHeight - viewHeight) {
                    scrollTarget = (short) (contentHeight - viewHeight);
                }
                if (scrollTarget < 0) {
                    scrollTarget = 0;
                }
                // Each frame closes half the remaining gap: going from 0 to 100, scrollY takes 50,
                // 75, 87, 93 and so on.
                if (scrollTarget < scrollY) {
                    scrollY += (scrollTarget - scrollY) / 2;
                }
                if (scrollTarget > scrollY) {
                    scrollY += (scrollTarget - scrollY) / 2;
                }
                break;
            case 83:
                // The zoom view eases both axes toward their targets in the same way.
                if (scrollTarget < scrollY) {
                    scrollY += (scrollTarget - scrollY) / 2;
                }
                if (scrollTarget > scrollY) {
                    scrollY += (scrollTarget - scrollY) / 2;
                }
                if (scrollTargetX < scrollX) {
                    scrollX += (scrollTargetX - scrollX) / 2;
                }
                if (scrollTargetX > scrollX) {
                    scrollX += (scrollTargetX - scrollX) / 2;
                }
                break;
            case 96:
                changeState(97);
                break;
            case 97:
                // Once counting has finished, the timer climbs from 1 to 100 and stays there.
                if (resultTimer > 0) {
                    if (resultTimer < 100) {
                        resultTimer++;
                    }
                }
                if (blinkTimer > 0) {
                    blinkTimer--;
                }
                // Count-up: each step waits countDelay frames, and skipCount drops the wait so the
                // count runs a step every frame.
                if (resultTimer == 0 && showStats && countUp) {
                    if (skipCount) {
                        countDelay = 0;
                    }
                    if (countDelay > 0) {
                        countDelay--;
                        break;
                    }
                    if (shownScore <= score) {
                        if (shownScore < score) {
                            shownScore++;
                            // Sound 7 plays on the first point only; the usual wait between points
                            // is 6 frames.
                            if (shownScore == 1) {
                                Engine.playSound(7);
                            }
                            countDelay = 6;
                            // Steps just below the target get longer, partly random waits, and the
                            // last one waits 14 frames.
                            if (shownScore == requiredScore - 3) {
                                countDelay = (short) Engine.randomBetween(6, 14);
                            }
                            if (shownScore == requiredScore - 2) {
                                countDelay = (short) (14 - Engine.randomBelow(6));
                            }
                            if (shownScore == requiredScore - 1) {
                                countDelay = 14;
                            }
                            blinkTimer = 1;
                        }
                        // Quiz: once the shown score reaches the final score, the sound, message
                        // and table rank are chosen.
                        if (gameMode == 3) {
                            if (shownScore == score) {
                                // Sounds by thirds of the questions: with 12 questions, fewer than
                                // 4 points plays sound 11, 4 to 7 sound 10, and 8 or more sound 9.
                                if (shownScore < questionCount / 3) {
                                    resultSprite = 11;
                                    Engine.playSound(11);
                                }
                                if (shownScore >= questionCount / 3 && shownScore < questionCount * 2 / 3) {
                                    resultSprite = 11;
                                    Engine.playSound(10);
                                }
                                if (shownScore >= questionCount * 2 / 3) {
                                    resultSprite = 11;
                                    Engine.playSound(9);
                                }
                                // Nine texts from 147 rate the result: 9 of 12 picks 147 + 72 / 12
                                // = 153, and a full score picks 155.
                                messageText = Engine.getText(147 + shownScore * 8 / questionCount);
                                if (!levelsEnabled && rewardsEnabled) {
                                    // With levels off, a quiz result unlocks the next reward. With
                                    // quizQuestions 20, rewardCount 4 and 1 unlocked, at least 5
                                    // points are needed.
                                    if (rewardCount > unlockedRewards && score >= quizQuestions * unlockedRewards / rewardCount) {
                                        messageText += "\n\n" + Engine.getText(23);
                                        unlockedRewards++;
                                        saveProgress();
                                    }
                                }
                                messageBox = createTextBox(messageBoxWidth, messageBoxHeight, 0, 85);
                                addToTextBox(messageBox, messageText, messageStyle);
                                // score in the high word, remaining tenths of seconds in the low word
                                newScore = (score << 16) + (timeLeft / 10);
                                // For example, with table scores 9, 8, 5, 3, 1 in the high word, a
                                // new 6 beats entries 4, 3 and 2; scanning from the bottom leaves
                                // newRank at 2.
                                if (newScore > tableScores[timeTableSize - 1] && highScoresEnabled) {
                                    for (short i = (short) (timeTableSize - 1); i >= 0; i--) {
                                        if (newScore > tableScores[i]) {
                                            newRank = i;
                                        }
                                    }
                                    entryMode = 1;
                                    messageText = "\n" + Engine.getText(31);
                                    addToTextBox(messageBox, messageText, messageStyle);
                                } else {
                                    // timeTableSize + 1 tells the key handler that no name entry
                                    // is needed.
                                    newRank = timeTableSize + 1;
                                }
                                resultTimer = 1;
                            }
                        }
                        if (gameMode == 1) {
                            // A final score below the target shows the fail text 9 and plays sound
                            // 11.
                            if (shownScore == score && score < requiredScore) {
                                resultSprite = 11;
                                resultTimer = 1;
                                messageText = Engine.getText(9);
                                messageBox = createTextBox(messageBoxWidth, messageBoxHeight, 0, 85);
                                addToTextBox(messageBox, messageText, messageStyle);
                                Engine.playSound(11);
                            }
                            // Reaching the target while counting shows the pass text and the new
                            // level's name, which was already raised on entry.
                            if (shownScore == requiredScore) {
                                resultSprite = 11;
                                messageText = Engine.getText(12) + " " + Engine.getText(33);
                                messageBox = createTextBox(messageBoxWidth, messageBoxHeight, 0, 85);
                                addToTextBox(messageBox, messageText, messageStyle);
                                byte gap = (byte) (4 * scaleNum / scaleDen);
                                addToTextBox(messageBox, new Byte(gap), spacerStyle);
                                String levelName = Engine.getText(132 + level - 1);
                                if (levelIconEnabled) {
                                    levelIcon = new IconLabel((short) 13, levelName);
                                    addToTextBox(messageBox, levelIcon, iconStyle);
                                } else {
                                    addToTextBox(messageBox, levelName, messageStyle);
                                }
                                Engine.playSound(9);
                            }
                            if (shownScore == score && score >= requiredScore) {
                                resultTimer = 1;
                            }
                        }
                        if (gameMode == 4 || gameMode == 5) {
                            // The first player's result always becomes the leader: text 124 for
                            // player 1, otherwise text 125 + player - 1.
                            if (turn == 1) {
                                if (shownScore == score) {
                                    resultSprite = 11;
                                    if (currentPlayer == 1) {
                                        messageText = Engine.getText(124);
                                    } else {
                                        messageText = Engine.getText(125 + (currentPlayer - 1));
                                    }
                                    messageBox = createTextBox(messageBoxWidth, messageBoxHeight, 0, 85);
                                    addToTextBox(messageBox, messageText, messageStyle);
                                    resultTimer = 1;
                                    winner = currentPlayer;
                                    Engine.playSound(9);
                                }
                            } else {
                                // Falling short of the leader names the leader. In mode 5, anyone
                                // but the player picked as loser gets text 2 added.
                                if (shownScore == score && score < requiredScore) {
                                    messageText = Engine.getText(120) + " " + Engine.getText(125 + winner - 1);
                                    if (gameMode == 5 && currentPlayer != loser) {
                                        resultSprite = 11;
                                        messageText += " " + Engine.getText(2);
                                        Engine.playSound(10);
                                    } else {
                                        resultSprite = 11;
                                        Engine.playSound(11);
                                    }
                                    messageBox = createTextBox(messageBoxWidth, messageBoxHeight, 0, 85);
                                    resultTimer = 1;
                                    addToTextBox(messageBox, messageText, messageStyle);
                                }
                                // A target of 0 is checked at the first point instead, so this
                                // block also runs for that case.
                                if (shownScore == requiredScore || (shownScore == 1 && requiredScore == 0)) {
                                    // Equal score with less time left leaves the leader in place;
                                    // otherwise this player becomes the new leader.
                                    if (bestTime > timeLeft && score <= requiredScore) {
                                        resultSprite = 11;
                                        messageText = Engine.getText(130) + " " + Engine.getText(125 + winner - 1);
                                        Engine.playSound(10);
                                    } else {
                                        resultSprite = 11;
                                        messageText = Engine.getText(122);
                                        Engine.playSound(9);
                                    }
                                    messageBox = createTextBox(messageBoxWidth, messageBoxHeight, 0, 85);
                                    addToTextBox(messageBox, messageText, messageStyle);
                                }
                                if (shownScore == score && score >= requiredScore) {
                                    resultTimer = 1;
                                }
                            }
                        }
                    }
                }
                break;
            case 115:
                if (scrollTarget < scrollY) {
                    scrollY += (scrollTarget - scrollY) / 2;
                }
                if (scrollTarget > scrollY) {
                    scrollY += (scrollTarget - scrollY) / 2;
                }
                if (scrollTargetX < scrollX) {
                    scrollX += (scrollTargetX - scrollX) / 2;
                }
                if (scrollTargetX > scrollX) {
                    scrollX += (scrollTargetX - scrollX) / 2;
                }
                break;
            case 132:
                if (scoreScreen == 0) {
                    break;
                }
                if (scrollTarget < scrollY) {
                    scrollY += (scrollTarget - scrollY) / 2;
                }
                if (scrollTarget > scrollY) {
                    scrollY += (scrollTarget - scrollY) / 2;
                }
                if (scrollTargetX < scrollX) {
                    scrollX += (scrollTargetX - scrollX) / 2;
                }
                if (scrollTargetX > scrollX) {
                    scrollX += (scrollTargetX - scrollX) / 2;
                }
                break;
            default :
                break;
        }
    }
    /**
     * Draws one frame: the pause screen while paused with no loader, otherwise the current state
     * with any open window on top.
     */
    public void render(Graphics g) {
        Engine.clip(g, 0, 0, screenWidth, screenHeight);
        if (paused && (loader == null)) {
            // The pause screen is redrawn on every paint; its request bit is set, used and cleared
            // within this block.
            repaintFlags |= 0x40000000;
            if ((repaintFlags & 0x40000000) != 0) {
                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                Engine.drawText(g, screenWidth / 2, screenHeight / 2 - Engine.fontHeight(1) / 2, Engine.getText(95), 1, 1, 0, palette[10], 0);
                Engine.drawText(g, screenWidth / 2, screenHeight / 2 + Engine.fontHeight(1) / 2, Engine.getText(115) + " " + Engine.getText(45), 1, 1, 0, palette[10], 0);
                // Accepted codes flash the screen white on every other paint, five times for
                // flashCount 10.
                if (flashCount > 0) {
                    flashCount--;
                    if ((flashCount % 2) == 1) {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                }
                repaintFlags &= 0xBFFFFFFF;
            }
        } else {
            // The state is drawn under a window only when no window is open or the window has flag
            // 2.
            if (!Engine.windowOpen || Engine.windowId == -1 || (Engine.windowFlags & 2) != 0) {
                drawState(g, state);
            }
            if (Engine.windowOpen && Engine.windowId != -1) {
                Engine.drawWindow(g, Engine.windowId);
            }
        }
    }
    /**
     * Draws the screen of drawnState. The gallery and table cases also use the number to tell
     * apart screens that share code.
     */
    public void drawState(Graphics g, int drawnState) {
        switch (drawnState) {
            case 1:
            case 2:
                if (splashLoaded) {
                    try {
                        // splashIndex was already moved past the image on screen, so the colour
                        // belongs to that image; an index outside the palette falls back to white.
                        g.setColor(palette[16 + splashIndex - 1]);
                    } catch (Exception e) {
                        g.setColor(0xffffff);
                    }
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                break;
            case 5:
                g.setColor(0x820812);
                g.fillRect(0, 0, screenWidth, screenHeight);
                Engine.drawSprite(g, screenWidth >> 1, screenHeight >> 1, 0, 0);
                break;
            // Loading screen; each loader type chooses the background and text, and the progress
            // bar below is shared.
            case 9:
                if (loader != null) {
                    int centerX = screenWidth >> 1;
                    int y = screenHeight >> 1;
                    switch (loader.type) {
                        case 1: {
                            int textH = fonts[1].getHeight();
                            int imageHeight = 0;
                            int imageHalf = 0;
                            int gap = textH;
                            g.setColor(0xffffff);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            g.setColor(0x6989af);
                            try {
                                if (splashImage == null) {
                                    splashImage = Image.createImage("/s03.png");
                                }
                            } catch (Exception e) {
                            }
                            if (splashImage != null) {
                                imageHeight = splashImage.getHeight();
                                imageHalf = splashImage.getHeight() / 2;
                            }
                            // The image centre stays at mid-screen when the content fits below its
                            // top half. With screen 200, image 60 and text height 14, the room is
                            // 130 and the content 118, so the gap grows by 6.
                            int roomBelowImageTop = imageHalf + (screenHeight >> 1);
                            int contentHeight = imageHeight + (textH + gap * 2 + 8 + 4 + 4);
                            // When the content is too tall, everything moves up by the overflow
                            // instead.
                            if (contentHeight > roomBelowImageTop) {
                                y -= (contentHeight - roomBelowImageTop);
                            } else {
                                gap += (roomBelowImageTop - contentHeight) / 2;
                            }
                            if (splashImage != null) {
                                g.drawImage(splashImage, centerX, y, Graphics.HCENTER | Graphics.VCENTER);
                                y = y + (splashImage.getHeight() / 2) + gap;
                            }
                            g.setColor(0x000000);
                            String text = Engine.getText(112);
                            try {
                                g.drawString(text, centerX, y, Graphics.TOP | Graphics.HCENTER);
                                y += textH;
                            } catch (Exception e) {
                            }
                            y += 4;
                            break;
                        }
                        case 9: {
                            int textH = fonts[1].getHeight();
                            g.setColor(0x000000);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            try {
                                Engine.drawText(g, centerX, y - textH, Engine.getText(113), 1, 1, 0, Engine.colors[1], Engine.colors[1]);
                            } catch (Exception e) {
                            }
                            y += 4;
                            g.setColor(Engine.colors[1]);
                            break;
                        }
                        default : {
                            int textH = fonts[1].getHeight();
                            // Type 5 draws only a band across the middle, leaving the rest of the
                            // previous screen in place; other types clear the whole screen.
                            if (loader.type != 5) {
                                g.setColor(palette[14]);
                                g.fillRect(0, 0, screenWidth, screenHeight);
                            } else {
                                g.setColor(palette[14]);
                                g.fillRect(0, y - textH, screenWidth, textH + 8 + 4 + 4);
                                g.setColor(palette[32]);
                                g.drawLine(0, y - textH, screenWidth, y - textH);
                                g.drawLine(0, y + 8 + 4 + 3, screenWidth, y + 8 + 4 + 3);
                            }
                            try {
                                Engine.drawText(g, centerX, y - textH, Engine.getText(112), 1, 1, 1, palette[10], palette[6]);
                            } catch (Exception e) {
                            }
                            y += 4;
                            g.setColor(palette[10]);
                            break;
                        }
                    }
                    // The bar is half the screen wide and 8 pixels tall. On a 176-pixel screen it
                    // starts at 44, and 50 percent fills 85 * 50 / 100 = 42 pixels.
                    int percent = loader.progress;
                    if (percent > 100) {
                        percent = 100;
                    }
                    g.drawRect(centerX - ((screenWidth >> 1) / 2), y, screenWidth >> 1, 8);
                    g.fillRect(centerX + 2 - ((screenWidth >> 1) / 2), y + 2, ((screenWidth >> 1) - 3) * percent / 100, 5);
                }
                break;
            case 81: {
                Engine.clip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(palette[33]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (hasPicture) {
                    // The inline picture is centred across the screen and scrolls with the list.
                    Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[questionPicture * 10 + 4]) / 2, pictureTop + headerHeight - scrollY, questionPicture, 0);
                    if (debugInfo) {
                        g.setColor(0, 0, 0);
                        g.fillRect((screenWidth - Engine.spriteInfo[questionPicture * 10 + 4]) / 2, pictureTop + headerHeight - scrollY, Engine.spriteInfo[questionPicture * 10 + 4], Engine.fontHeight(2));
                        Engine.drawText(g, (screenWidth - Engine.spriteInfo[questionPicture * 10 + 4]) / 2 + 2, pictureTop + headerHeight - scrollY, "Pack: " + (items[packNo][itemIndex][1] / 500) + " No: " + (items[packNo][itemIndex][1] % 500 + 1), 2, 0, 1, palette[26], palette[27]);
                    }
                }
                // Everything from the question margin down gets the list background; once that
                // line scrolls above the top, the whole screen does.
                g.setColor(palette[31]);
                if (questionTop + headerHeight - scrollY - questionMargin > 0) {
                    g.fillRect(0, questionTop + headerHeight - scrollY - questionMargin, screenWidth, screenHeight + questionTop + headerHeight - scrollY - questionMargin);
                } else {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                g.setColor(palette[32]);
                g.drawLine(0, questionTop + headerHeight - scrollY - questionMargin, screenWidth, questionTop + headerHeight - scrollY - questionMargin);
                // Panel type 4 around the question, widened by half of sprite 4's width on each
                // side.
                drawPanel(g, 4, (short) (questionBoxX - Engine.spriteInfo[44] / 2), (short) (questionTop + headerHeight - scrollY), (short) (questionBoxX + questionBoxWidth + Engine.spriteInfo[44] / 2), (short) (questionTop + headerHeight - scrollY + questionBoxHeight));
                drawTextBox(g, questionBox, questionBoxX, questionBoxY + headerHeight - scrollY, 20);
                // Multi-answer lists draw one more row for confirming.
                int extraRows = 0;
                if (multiAnswer) {
                    extraRows = 1;
                }
                for (short i = 0; i < answerCount + extraRows; i++) {
                    short rowIndex = i;
                    if (hasPicture) {
                        rowIndex++;
                    }
                    // Cursor stop of this row, matching the numbering used by the input code.
                    short cursorIndex = (short) (rowIndex + listFrame);
                    if (i < answerCount) {
                        int mark = 0;
                        // Mark frames for sprite 7: 1 chosen before the reveal; after it, 3 chosen
                        // and correct, 2 chosen and wrong, 4 correct but not chosen when
                        // solutionMode is 2.
                        if (answerTimer <= 8) {
                            if ((selectedMask & 1 << i) == 1 << i) {
                                mark = 1;
                            }
                        } else {
                            if ((selectedMask & 1 << i) == 1 << i && (items[packNo][itemIndex][items[packNo][itemIndex].length - 1] & 1 << i) == 1 << i) {
                                mark = 3;
                            }
                            if ((selectedMask & 1 << i) == 1 << i && (items[packNo][itemIndex][items[packNo][itemIndex].length - 1] & 1 << i) != 1 << i) {
                                mark = 2;
                            }
                            if ((selectedMask & 1 << i) != 1 << i && (items[packNo][itemIndex][items[packNo][itemIndex].length - 1] & 1 << i) == 1 << i && solutionMode == 2) {
                                mark = 4;
                            }
                        }
                        // Revealed answers show as correct regardless of the selection.
                        if (revealAnswers && (items[packNo][itemIndex][items[packNo][itemIndex].length - 1] & 1 << i) == 1 << i) {
                            mark = 3;
                        }
                        // The mark is centred on the row by subtracting half the difference
                        // between its height and the row's height.
                        Engine.drawSprite(g, answerIndent, answerTextTop + headerHeight + i * answerRowHeight - scrollY - (Engine.spriteInfo[75] - (answerRowHeight - rowSpacing)) / 2 - rowSpacing, 7, mark);
                    }
                    // The highlighted row uses panel type 6 and the scrolling answer box; other
                    // rows draw their text once, clipped to the panel.
                    if (cursorRow == cursorIndex) {
                        drawPanel(g, 6, (short) (answerIndent * 2 + Engine.spriteInfo[74]), (short) (answersTop + headerHeight + i * answerRowHeight - scrollY), (short) (answerIndent * 2 + answerBoxWidth + Engine.spriteInfo[54] + Engine.spriteInfo[74]), (short) (answersTop + headerHeight + i * answerRowHeight - scrollY + answerRowHeight - rowSpacing));
                        drawTextBox(g, answerBox, answerIndent * 2 + Engine.spriteInfo[74] + Engine.spriteInfo[54] / 2, answerTextTop + headerHeight + i * answerRowHeight - scrollY, 20);
                    } else {
                        drawPanel(g, 5, (short) (answerIndent * 2 + Engine.spriteInfo[74]), (short) (answersTop + headerHeight + i * answerRowHeight - scrollY), (short) (answerIndent * 2 + answerBoxWidth + Engine.spriteInfo[54] + Engine.spriteInfo[74]), (short) (answersTop + headerHeight + i * answerRowHeight - scrollY + answerRowHeight - rowSpacing));
                        g.setClip(0, 0, answerIndent * 2 + answerBoxWidth + Engine.spriteInfo[54] / 2 + Engine.spriteInfo[74], screenHeight);
                        if (i < answerCount) {
                            if (debugInfo) {
                                Engine.drawText(g, answerIndent * 2 + Engine.spriteInfo[74] + Engine.spriteInfo[54] / 2, answerTextTop + headerHeight + i * answerRowHeight - scrollY, Engine.getText(answerIds[i]) + " >>> Pack:" + (items[packNo][itemIndex][2 + i] / 500) + " No:" + (items[packNo][itemIndex][2 + i] % 500 + 1), 2, 0, 1, palette[26], palette[27]);
                            } else {
                                Engine.drawText(g, answerIndent * 2 + Engine.spriteInfo[74] + Engine.spriteInfo[54] / 2, answerTextTop + headerHeight + i * answerRowHeight - scrollY, Engine.getText(answerIds[i]), 2, 0, 1, palette[26], palette[27]);
                            }
                        } else {
                            Engine.drawText(g, answerIndent * 2 + Engine.spriteInfo[74] + Engine.spriteInfo[54] / 2, answerTextTop + headerHeight + i * answerRowHeight - scrollY, Engine.getText(39), 2, 0, 1, palette[26], palette[27]);
                        }
                        Engine.resetClip(g);
                    }
                }
                drawHeader(g, true, true, false);
                drawFooter(g);
                drawLeftSoftkey(g);
                drawRightSoftkey(g);
                // The up and down hints show only before answering, and only when the cursor can
                // move that way.
                if (answerTimer == 0) {
                    if (cursorRow > 0) {
                        Engine.drawSprite(g, screenWidth / 2 - Engine.spriteInfo[854], screenHeight - (footerHeight + Engine.spriteInfo[855]) / 2, 85, 0);
                    }
                    if (cursorRow < rowCount - 1) {
                        Engine.drawSprite(g, screenWidth / 2, screenHeight - (footerHeight + Engine.spriteInfo[855]) / 2, 85, 1);
                    }
                }
                if (debugInfo) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, screenWidth, Engine.fontHeight(2));
                    Engine.drawText(g, 2, 0, "Item from Pack: " + (packNo + 1) + " No: " + (itemIndex + 1), 2, 0, 1, palette[26], palette[27]);
                }
                break;
            }
            case 83:
                Engine.clip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(palette[33]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // The zoom window sits 20 pixels inside header and footer. With screen 220, header
                // 30 and footer 20, zoomHeight is 130 and its top is (220 - 130 + 30 - 20) / 2 =
                // 50.
                Engine.clip(g, (screenWidth - zoomWidth) / 2, (screenHeight - zoomHeight + headerHeight - footerHeight) / 2, zoomWidth, zoomHeight);
                // Along each axis the picture scrolls when it is larger than the window and is
                // centred otherwise; the four blocks cover the four combinations.
                if (Engine.spriteInfo[questionPicture * 10 + 5] - zoomHeight > 0 && Engine.spriteInfo[questionPicture * 10 + 4] - zoomWidth > 0) {
                    Engine.drawSprite(g, (screenWidth - zoomWidth) / 2 - scrollX, (screenHeight - zoomHeight + headerHeight - footerHeight) / 2 - scrollY, questionPicture, 0);
                }
                if (Engine.spriteInfo[questionPicture * 10 + 5] - zoomHeight > 0 && Engine.spriteInfo[questionPicture * 10 + 4] - zoomWidth <= 0) {
                    Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[questionPicture * 10 + 4]) / 2, (screenHeight - zoomHeight + headerHeight - footerHeight) / 2 - scrollY, questionPicture, 0);
                }
                if (Engine.spriteInfo[questionPicture * 10 + 5] - zoomHeight <= 0 && Engine.spriteInfo[questionPicture * 10 + 4] - zoomWidth > 0) {
                    Engine.drawSprite(g, (screenWidth - zoomWidth) / 2 - scrollX, (screenHeight - Engine.spriteInfo[questionPicture * 10 + 5] + headerHeight - footerHeight) / 2, questionPicture, 0);
                }
                if (Engine.spriteInfo[questionPicture * 10 + 5] - zoomHeight <= 0 && Engine.spriteInfo[questionPicture * 10 + 4] - zoomWidth <= 0) {
                    Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[questionPicture * 10 + 4]) / 2, (screenHeight - Engine.spriteInfo[questionPicture * 10 + 5] + headerHeight - footerHeight) / 2, questionPicture, 0);
                }
                Engine.clip(g, 0, 0, screenWidth, screenHeight);
                // Arrow frames of sprite 85: 0 up, 1 down, 2 left, 3 right; each shows only when
                // there is more picture that way.
                if (scrollTarget < Engine.spriteInfo[questionPicture * 10 + 5] - zoomHeight) {
                    Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[854]) / 2, screenHeight - footerHeight - Engine.spriteInfo[855], 85, 1);
                }
                if (scrollTargetX < Engine.spriteInfo[questionPicture * 10 + 4] - zoomWidth) {
                    Engine.drawSprite(g, screenWidth - Engine.spriteInfo[854], (screenHeight - Engine.spriteInfo[855]) / 2, 85, 3);
                }
                if (scrollTarget > 0) {
                    Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[854]) / 2, headerHeight, 85, 0);
                }
                if (scrollTargetX > 0) {
                    Engine.drawSprite(g, 0, (screenHeight - Engine.spriteInfo[855]) / 2, 85, 2);
                }
                drawHeader(g, true, true, false);
                drawFooter(g);
                drawLeftSoftkey(g);
                drawRightSoftkey(g);
                break;
            case 97:
                Engine.clip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(palette[34]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (showStats) {
                    Engine.drawSprite(g, statsX, statsTop, resultSprite, 0);
                    short showY = statsTop;
                    // Two stat rows stacked beside the result sprite, each a fixed step apart.
                    for (short i = 0; i < 2; i++) {
                        short showX = (short) (statsX + Engine.spriteInfo[resultSprite * 10 + 4] + 6 * scaleNum / scaleDen);
                        if (statIcons[i] == 0) {
                            Engine.drawSprite(g, showX, showY, 81, 0);
                            // Time as minutes, a colon-like frame of sprite 87, then seconds. 1234
                            // frames give 2 minutes and 34 / 10 = 3 seconds, written "03".
                            Engine.drawText(g, showX + Engine.spriteInfo[814] + 6 * scaleNum / scaleDen, showY + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + (shownTime / 600), 99, 0, 86, 0, 0);
                            Engine.drawSprite(g, showX + Engine.spriteInfo[814] + 6 * scaleNum / scaleDen + Engine.spriteInfo[864], showY + (Engine.spriteInfo[815] - Engine.spriteInfo[875]) / 2, 87, 1);
                            if (shownTime % 600 < 100) {
                                Engine.drawText(g, showX + Engine.spriteInfo[814] + 6 * scaleNum / scaleDen + Engine.spriteInfo[864] + Engine.spriteInfo[874], showY + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "0" + (shownTime % 600 / 10), 99, 0, 86, 0, 0);
                            } else {
                                Engine.drawText(g, showX + Engine.spriteInfo[814] + 6 * scaleNum / scaleDen + Engine.spriteInfo[864] + Engine.spriteInfo[874], showY + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + (shownTime % 600 / 10), 99, 0, 86, 0, 0);
                            }
                        }
                        if (statIcons[i] == 3) {
                            Engine.drawSprite(g, showX, showY, 83, 0);
                            Engine.drawText(g, showX + Engine.spriteInfo[814] + 6 * scaleNum / scaleDen, showY + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + shownScore, 99, 0, 86, 0, 0);
                            // The separator is placed after as many digits as the shown score has:
                            // one below 10, two from 10 to 99.
                            Engine.drawSprite(g, showX + Engine.spriteInfo[814] + 6 * scaleNum / scaleDen + (shownScore / 10 + 1) * Engine.spriteInfo[864], showY + (Engine.spriteInfo[815] - Engine.spriteInfo[875]) / 2, 87, 0);
                            Engine.drawText(g, showX + Engine.spriteInfo[814] + 6 * scaleNum / scaleDen + (shownScore / 10 + 1) * Engine.spriteInfo[864] + Engine.spriteInfo[874], showY + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + questionCount, 99, 0, 86, 0, 0);
                        }
                        // Rows 1 and 2 show the required score; row 2 adds a separator and the
                        // question count.
                        if (statIcons[i] == 1 || statIcons[i] == 2) {
                            Engine.drawSprite(g, showX, showY, 84, 0);
                            Engine.drawText(g, showX + Engine.spriteInfo[844] + 6 * scaleNum / scaleDen, showY + (Engine.spriteInfo[845] - Engine.spriteInfo[865]) / 2, "" + requiredScore, 99, 0, 86, 0, 0);
                        }
                        if (statIcons[i] == 4) {
                            Engine.drawSprite(g, showX, showY, 82, 0);
                            Engine.drawText(g, showX + Engine.spriteInfo[824] + 6 * scaleNum / scaleDen, showY + (Engine.spriteInfo[825] - Engine.spriteInfo[865]) / 2, "" + questionCount, 99, 0, 86, 0, 0);
                        }
                        if (statIcons[i] == 2) {
                            Engine.drawSprite(g, showX + Engine.spriteInfo[844] + 6 * scaleNum / scaleDen + (requiredScore / 10 + 1) * Engine.spriteInfo[864], showY + (Engine.spriteInfo[845] - Engine.spriteInfo[875]) / 2, 87, 0);
                            Engine.drawText(g, showX + Engine.spriteInfo[844] + 6 * scaleNum / scaleDen + (requiredScore / 10 + 1) * Engine.spriteInfo[864] + Engine.spriteInfo[874], showY + (Engine.spriteInfo[845] - Engine.spriteInfo[865]) / 2, "" + questionCount, 99, 0, 86, 0, 0);
                        }
                        showY += Engine.spriteInfo[845] + 4 * scaleNum / scaleDen;
                    }
                }
                if (showMessage) {
                    drawPanel(g, 10, (short) messageMargin, messageTop, (short) (screenWidth - messageMargin), (short) (messageTop + messageHeight));
                    drawTextBox(g, messageBox, (Engine.spriteInfo[104] / 2) + messageMargin, messageTop + (Engine.spriteInfo[105] / 2), 20);
                }
                drawFooter(g);
                drawLeftSoftkey(g);
                drawRightSoftkey(g);
                break;
            case 113:
            case 115:
                Engine.clip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(palette[35]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Locked rewards show a rectangle the size of reward 0's picture in palette
                // colours 37 and 38.
                if (galleryIndex < unlockedRewards) {
                    if (pictureScrollable) {
                        Engine.clip(g, (screenWidth - zoomWidth) / 2, (screenHeight - zoomHeight + headerHeight - footerHeight) / 2, zoomWidth, zoomHeight);
                        if (Engine.spriteInfo[galleryPicture * 10 + 5] - zoomHeight > 0 && Engine.spriteInfo[galleryPicture * 10 + 4] - zoomWidth > 0) {
                            Engine.drawSprite(g, (screenWidth - zoomWidth) / 2 - scrollX, (screenHeight - zoomHeight + headerHeight - footerHeight) / 2 - scrollY, galleryPicture, 0);
                        }
                        if (Engine.spriteInfo[galleryPicture * 10 + 5] - zoomHeight > 0 && Engine.spriteInfo[galleryPicture * 10 + 4] - zoomWidth <= 0) {
                            Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[galleryPicture * 10 + 4]) / 2, (screenHeight - zoomHeight + headerHeight - footerHeight) / 2 - scrollY, galleryPicture, 0);
                        }
                        if (Engine.spriteInfo[galleryPicture * 10 + 5] - zoomHeight <= 0 && Engine.spriteInfo[galleryPicture * 10 + 4] - zoomWidth > 0) {
                            Engine.drawSprite(g, (screenWidth - zoomWidth) / 2 - scrollX, (screenHeight - Engine.spriteInfo[galleryPicture * 10 + 5] + headerHeight - footerHeight) / 2, galleryPicture, 0);
                        }
                        if (Engine.spriteInfo[galleryPicture * 10 + 5] - zoomHeight <= 0 && Engine.spriteInfo[galleryPicture * 10 + 4] - zoomWidth <= 0) {
                            Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[galleryPicture * 10 + 4]) / 2, (screenHeight - Engine.spriteInfo[galleryPicture * 10 + 5] + headerHeight - footerHeight) / 2, galleryPicture, 0);
                        }
                    } else {
                        Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[galleryPicture * 10 + 4]) / 2, (screenHeight - Engine.spriteInfo[galleryPicture * 10 + 5] + headerHeight - footerHeight) / 2, galleryPicture, 0);
                    }
                    Engine.clip(g, 0, 0, screenWidth, screenHeight);
                    // Scroll hints appear only in the scrolling view, with the same frames as the
                    // zoom view.
                    if (drawnState == 115) {
                        if (scrollTarget < Engine.spriteInfo[galleryPicture * 10 + 5] - zoomHeight) {
                            Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[854]) / 2, screenHeight - footerHeight - Engine.spriteInfo[855], 85, 1);
                        }
                        if (scrollTargetX < Engine.spriteInfo[galleryPicture * 10 + 4] - zoomWidth) {
                            Engine.drawSprite(g, screenWidth - Engine.spriteInfo[854], (screenHeight - Engine.spriteInfo[855]) / 2, 85, 3);
                        }
                        if (scrollTarget > 0) {
                            Engine.drawSprite(g, (screenWidth - Engine.spriteInfo[854]) / 2, headerHeight, 85, 0);
                        }
                        if (scrollTargetX > 0) {
                            Engine.drawSprite(g, 0, (screenHeight - Engine.spriteInfo[855]) / 2, 85, 2);
                        }
                    }
                } else {
                    g.setColor(palette[37]);
                    g.fillRect((screenWidth - Engine.spriteInfo[lockedPicture * 10 + 4]) / 2, (screenHeight - Engine.spriteInfo[lockedPicture * 10 + 5] + headerHeight - footerHeight) / 2, Engine.spriteInfo[lockedPicture * 10 + 4], Engine.spriteInfo[lockedPicture * 10 + 5]);
                    g.setColor(palette[38]);
                    g.drawRect((screenWidth - Engine.spriteInfo[lockedPicture * 10 + 4]) / 2, (screenHeight - Engine.spriteInfo[lockedPicture * 10 + 5] + headerHeight - footerHeight) / 2, Engine.spriteInfo[lockedPicture * 10 + 4], Engine.spriteInfo[lockedPicture * 10 + 5]);
                }
                // The header shows the reward number and total instead of question number and
                // time.
                drawHeader(g, false, false, true);
                drawFooter(g);
                // Browsing shows left and right hints, and the menu softkey only when the picture
                // can be opened larger.
                if (drawnState == 113) {
                    Engine.drawSprite(g, screenWidth / 2 - Engine.spriteInfo[854], screenHeight - (footerHeight + Engine.spriteInfo[855]) / 2, 85, 2);
                    Engine.drawSprite(g, screenWidth / 2, screenHeight - (footerHeight + Engine.spriteInfo[855]) / 2, 85, 3);
                    if (pictureScrollable) {
                        drawMenuSoftkey(g, (short) 0);
                    }
                } else {
                    drawMenuSoftkey(g, (short) 1);
                }
                drawRightSoftkey(g);
                break;
            case 130:
            case 132:
                Engine.clip(g, 0, 0, screenWidth, screenHeight);
                g.setColor(palette[35]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (scoreScreen == 0) {
                    drawPanel(g, 10, entryX, entryY, (short) (entryX + entryWidth), (short) (entryY + entryHeight));
                    // Side arrows show where the letter cursor can still move; the two arrows
                    // above and below mark the current letter.
                    if (entryCursor > 0) {
                        Engine.drawSprite(g, entryX + Engine.spriteInfo[104] / 2, entryY + Engine.spriteInfo[105] / 2 + Engine.spriteInfo[855] + (Engine.spriteInfo[155] - Engine.spriteInfo[855]) / 2, 85, 2);
                    }
                    if (entryCursor < 2) {
                        Engine.drawSprite(g, entryX + Engine.spriteInfo[854] + Engine.spriteInfo[104] / 2 + 3 * Engine.spriteInfo[154], entryY + Engine.spriteInfo[105] / 2 + Engine.spriteInfo[855] + (Engine.spriteInfo[155] - Engine.spriteInfo[855]) / 2, 85, 3);
                    }
                    Engine.drawSprite(g, entryX + (Engine.spriteInfo[154] - Engine.spriteInfo[854]) / 2 + Engine.spriteInfo[854] + Engine.spriteInfo[104] / 2 + entryCursor * Engine.spriteInfo[154], entryY + Engine.spriteInfo[105] / 2, 85, 0);
                    Engine.drawSprite(g, entryX + (Engine.spriteInfo[154] - Engine.spriteInfo[854]) / 2 + Engine.spriteInfo[854] + Engine.spriteInfo[104] / 2 + entryCursor * Engine.spriteInfo[154], entryY + Engine.spriteInfo[855] + Engine.spriteInfo[155] + Engine.spriteInfo[105] / 2, 85, 1);
                    for (short i = 0; i < 3; i++) {
                        // Sprite 15 lays out 7 letters per row, with column in the low nibble and
                        // row in the high nibble; letter 10 is frame 3 | (1 << 4) = 19.
                        Engine.drawSprite(g, entryX + Engine.spriteInfo[854] + Engine.spriteInfo[104] / 2 + i * Engine.spriteInfo[154], entryY + Engine.spriteInfo[855] + Engine.spriteInfo[105] / 2, 15, ((entryLetters[i] % 7) << 0) | ((entryLetters[i] / 7) << 4));
                    }
                    drawFooter(g);
                    drawLeftSoftkey(g);
                    drawRightSoftkey(g);
                }
                if (scoreScreen == 1) {
                    if (timeTableEnabled) {
                        drawPanel(g, 10, (short) 0, (short) (headerHeight - scrollY + timeTableTop), (short) (screenWidth), (short) (headerHeight - scrollY + timeTableTop + timeHeaderHeight));
                        Engine.drawText(g, screenWidth / 2, headerHeight - scrollY + timeTableTop + Engine.spriteInfo[105] / 2, Engine.getText(27), 2, 1, 0, palette[28], palette[28]);
                        for (short i = 0; i < timeTableSize; i++) {
                            // three letters packed one per byte, each drawn as a frame of sprite 15
                            int name = tableNames[i];
                            int y = headerHeight - scrollY + timeRowsTop + timeRowHeight * i;
                            for (short j = 0; j < 3; j++) {
                                short letter = (short) (name & 0xFF);
                                Engine.drawSprite(g, (screenWidth - 3 * Engine.spriteInfo[154]) / 2 + j * Engine.spriteInfo[154], y, 15, ((letter % 7) << 0) | ((letter / 7) << 4));
                                name = (short) (name >> 8);
                            }
                            // The high word is the score and the low word whole seconds left:
                            // 458775 gives 7 points and 23 seconds, drawn as 0:23.
                            int points = tableScores[i] >> 16;
                            // Row width for centring: digits of the score plus four, the separator
                            // and both icons, plus the gaps.
                            short rowWidth = (short) ((points / 10 + 4) * Engine.spriteInfo[864] + Engine.spriteInfo[874] + 2 * Engine.spriteInfo[814] + 6 * scaleNum / scaleDen);
                            Engine.drawSprite(g, (screenWidth - rowWidth) / 2, y + Engine.spriteInfo[155], 83, 0);
                            Engine.drawText(g, (screenWidth - rowWidth) / 2 + 2 * scaleNum / scaleDen + Engine.spriteInfo[834], y + Engine.spriteInfo[155] - (Engine.spriteInfo[865] - Engine.spriteInfo[835]) / 2, "" + points, 99, 0, 86, 0, 0);
                            short scoreWidth = (short) ((points / 10 + 1) * Engine.spriteInfo[864]);
                            short time = (short) (tableScores[i] & 0xFFFF);
                            Engine.drawSprite(g, (screenWidth - rowWidth) / 2 + Engine.spriteInfo[834] + 4 * scaleNum / scaleDen + scoreWidth, y + Engine.spriteInfo[155], 81, 0);
                            Engine.drawText(g, (screenWidth - rowWidth) / 2 + Engine.spriteInfo[834] + 6 * scaleNum / scaleDen + scoreWidth + Engine.spriteInfo[814], y + Engine.spriteInfo[155] - (Engine.spriteInfo[865] - Engine.spriteInfo[835]) / 2, "" + (time / 60), 99, 0, 86, 0, 0);
                            Engine.drawSprite(g, (screenWidth - rowWidth) / 2 + Engine.spriteInfo[834] + 6 * scaleNum / scaleDen + scoreWidth + Engine.spriteInfo[814] + Engine.spriteInfo[864], y + Engine.spriteInfo[155] - (Engine.spriteInfo[875] - Engine.spriteInfo[835]) / 2, 87, 1);
                            // Seconds below 10 get a leading zero, so 83 seconds reads 1:23 and 65
                            // reads 1:05.
                            if (time % 60 < 10) {
                                Engine.drawText(g, (screenWidth - rowWidth) / 2 + Engine.spriteInfo[834] + 6 * scaleNum / scaleDen + scoreWidth + Engine.spriteInfo[814] + Engine.spriteInfo[874] + Engine.spriteInfo[864], y + Engine.spriteInfo[155] - (Engine.spriteInfo[875] - Engine.spriteInfo[835]) / 2, "0" + (time % 60), 99, 0, 86, 0, 0);
                            } else {
                                Engine.drawText(g, (screenWidth - rowWidth) / 2 + Engine.spriteInfo[834] + 6 * scaleNum / scaleDen + scoreWidth + Engine.spriteInfo[814] + Engine.spriteInfo[874] + Engine.spriteInfo[864], y + Engine.spriteInfo[155] - (Engine.spriteInfo[875] - Engine.spriteInfo[835]) / 2, "" + (time % 60), 99, 0, 86, 0, 0);
                            }
                        }
                    }
                    if (levelsEnabled) {
                        drawPanel(g, 10, (short) 0, (short) (headerHeight - scrollY + levelTableTop), (short) (screenWidth), (short) (headerHeight - scrollY + levelTableTop + levelHeaderHeight));
                        Engine.drawText(g, screenWidth / 2, headerHeight - scrollY + levelTableTop + Engine.spriteInfo[105] / 2, Engine.getText(28), 2, 1, 0, palette[28], palette[28]);
                        // Only names are drawn in the level table; its scores only mark a row as
                        // filled.
                        for (short i = 0; i < levelRowCount; i++) {
                            int name = tableNames[i + timeTableSize];
                            for (short j = 0; j < 3; j++) {
                                short letter = (short) (name & 0xFF);
                                Engine.drawSprite(g, (screenWidth - 3 * Engine.spriteInfo[154]) / 2 + j * Engine.spriteInfo[154], headerHeight - scrollY + levelRowsTop + levelRowHeight * i, 15, ((letter % 7) << 0) | ((letter / 7) << 4));
                                name = (short) (name >> 8);
                            }
                        }
                    }
                    drawFooter(g);
                    // From a menu the tables offer clearing (when not empty) and back; after a
                    // game only the left softkey is drawn.
                    if (tableMode == 0) {
                        if (!isTableEmpty()) {
                            drawClearSoftkey(g);
                        }
                        drawRightSoftkey(g);
                    }
                    if (tableMode == 1) {
                        drawLeftSoftkey(g);
                    }
                    if (scrollTarget > 0) {
                        Engine.drawSprite(g, screenWidth / 2 - Engine.spriteInfo[854], screenHeight - (footerHeight + Engine.spriteInfo[855]) / 2, 85, 0);
                    }
                    if (scrollTarget < tableHeight - tableViewHeight) {
                        Engine.drawSprite(g, screenWidth / 2, screenHeight - (footerHeight + Engine.spriteInfo[855]) / 2, 85, 1);
                    }
                }
                // The confirmation shows text 79 in a panel under a title row with text 26.
                if (scoreScreen == 2) {
                    drawPanel(g, 10, (short) 0, (short) (headerHeight + 2 * scaleNum / scaleDen), (short) (screenWidth), (short) (headerHeight + confirmHeight + 2 * scaleNum / scaleDen));
                    drawTextBox(g, messageBox, Engine.spriteInfo[104] / 2, headerHeight + Engine.spriteInfo[105] / 2 + 2 * scaleNum / scaleDen, 20);
                    drawTitle(g, Engine.getText(26));
                    drawFooter(g);
                    drawLeftSoftkey(g);
                    drawRightSoftkey(g);
                }
                break;
            default :
                break;
        }
    }
    /**
     * Game loop: input, update, pending engine tasks, then a synchronous repaint. Each frame lasts
     * at least 100 ms, so timers counted in frames run in tenths of a second.
     */
    public void run() {
        while (running) {
            handleInput();
            // Updates stop while paused and while an open window lacks flag 1, which freezes
            // timers under menus.
            if ((!Engine.windowOpen || Engine.windowId == -1 || (Engine.windowFlags & 1) != 0) && !paused) {
                updateState();
            }
            if (Engine.taskPending) {
                Engine.runTask();
            }
            // serviceRepaints waits for paint to finish, so drawing never overlaps the next
            // frame's update.
            try {
                repaint();
                serviceRepaints();
            } catch (Exception e) {
            }
            // A frame that took 30 ms sleeps 70 ms more.
            long elapsed = System.currentTimeMillis() - lastFrameTime;
            if (elapsed < 100L) {
                try {
                    Thread.sleep(100L - elapsed);
                } catch (Exception e) {
                }
            }
            lastFrameTime = System.currentTimeMillis();
        }
        for (int i = 0; i < keyMapSize; i++) {
            int keyIdx = findKey(keyMap[i][0]);
            if (keyState[keyIdx] == 5) {
                keyState[keyIdx] = 10;
            }
        }
    }
    /**
     * Losing the screen pauses the game, as the pause key does.
     */
    public void hideNotify() {
        pause();
    }
    /**
     * Coming back asks for a full redraw.
     */
    public void showNotify() {
        repaintFlags = Integer.MAX_VALUE;
    }
    /**
     * Clears every key state so a key held across the pause does not act on the game.
     */
    public void resume() {
        paused = false;
        Engine.resumeSound();
        repaintFlags = Integer.MAX_VALUE;
        releaseAllKeys();
        clearKeyStates();
        updateKeys();
    }
    /**
     * The code buffer is cleared so each pause starts a new code. Sound is handled only after the
     * splash states or over a window: it pauses while sound 1 is active and stops otherwise.
     */
    public void pause() {
        repaintFlags = Integer.MAX_VALUE;
        paused = true;
        cheatCode = 0L;
        if (state > 9 || Engine.windowOpen && Engine.windowId != -1) {
            if (Engine.isSoundActive(1)) {
                Engine.pauseSound();
            } else {
                Engine.stopSound();
            }
        }
    }
    /**
     * Layouts are computed on state entry and are not recomputed here; they use the new size the
     * next time their state is entered.
     */
    public void sizeChanged(int width, int height) {
        GameCanvas.screenWidth = width;
        GameCanvas.screenHeight = height;
    }
    /**
     * Runs the work of a loader phase: phase 1 starts the engine and reads all data, and the other
     * phases choose which sprite groups to mark before Engine loads them.
     */
    public void loadResources(int phase) {
        paused = false;
        if (phase == 1) {
            Engine.initialize();
            // The locale is passed in upper case, or null when the platform reports none.
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                locale = locale.toUpperCase();
            }
            Engine.setLocale(locale);
            Engine.loadTexts();
            loadData();
        }
        // sprite table rows are 10 shorts; [8] is the sprite group, [9] marks it for loading
        switch (phase) {
            // Startup: after the data is read, marks group 2 and loads the saved progress, which
            // needs the arrays loadData created.
            case 1: {
                lastImageTime = System.currentTimeMillis();
                Engine.initSprites();
                int idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 2) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                loadProgress();
                loader.progress = 25;
                Thread.yield();
                break;
            }
            // Question phase: clears every mark, then marks groups 2 and 9 and the picture of the
            // chosen question.
            case 2: {
                int idx = Engine.sprites.length;
                while (--idx >= 0) {
                    Engine.spriteInfo[idx * 10 + 9] = 0;
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 2) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 9) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 2) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                Engine.spriteInfo[questionPicture * 10 + 9] = 1;
                loader.nextAction = 20996;
                loadState = 32;
                break;
            }
            // Result phase: groups 2, 3 and 9, plus sprites 10, 80 and 9 by their load marks at
            // 109, 809 and 99.
            case 3: {
                int idx = Engine.sprites.length;
                while (--idx >= 0) {
                    Engine.spriteInfo[idx * 10 + 9] = 0;
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 2) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 3) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 9) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                Engine.spriteInfo[109] = 1;
                Engine.spriteInfo[809] = 1;
                Engine.spriteInfo[99] = 1;
                loader.nextAction = 25092;
                loadState = 48;
                break;
            }
            // Gallery phases: groups 2, 9 and 4 plus the selected reward picture.
            case 4:
            case 5: {
                int idx = Engine.sprites.length;
                while (--idx >= 0) {
                    Engine.spriteInfo[idx * 10 + 9] = 0;
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 2) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 9) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 4) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 2) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                Engine.spriteInfo[galleryPicture * 10 + 9] = 1;
                loader.nextAction = 29188;
                loadState = 64;
                break;
            }
            // Table phase: groups 2, 9 and 5, plus sprites 10, 80, 12 and 9.
            case 6: {
                int idx = Engine.sprites.length;
                while (--idx >= 0) {
                    Engine.spriteInfo[idx * 10 + 9] = 0;
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 2) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 9) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                idx = Engine.sprites.length;
                while (--idx >= 0) {
                    if (Engine.spriteInfo[idx * 10 + 8] == 5) {
                        Engine.spriteInfo[idx * 10 + 9] = 1;
                    }
                }
                Engine.spriteInfo[109] = 1;
                Engine.spriteInfo[809] = 1;
                Engine.spriteInfo[129] = 1;
                Engine.spriteInfo[99] = 1;
                loader.nextAction = 33540;
                loadState = 80;
                break;
            }
            // Loads the preview image of the selected game in the list of other games, after
            // wrapping gameIndex into range.
            case 9: {
                loader.progress = 25;
                Thread.yield();
                int windowIdx = Engine.windowIndex(Engine.windowId);
                if (Engine.gameIndex > Engine.gameCount - 1) {
                    Engine.gameIndex = 0;
                }
                if (Engine.gameIndex < 0) {
                    Engine.gameIndex = Engine.gameCount - 1;
                }
                // Each game uses three consecutive text ids; two of them are written into window
                // 11's data.
                int textId = 32001 + Engine.gameIndex * 3;
                Engine.windowData[11][windowIdx << 2] = (short) (textId + 2);
                Engine.windowData[11][(windowIdx << 2) + 3] = (short) (textId + 1);
                try {
                    String name = "game" + (Engine.gameIndex + 1) + ".png";
                    Engine.gamePreview = Image.createImage("/mg/" + name);
                } catch (Exception e) {
                    // A missing preview image leaves the preview empty instead of failing the
                    // load.
                    Engine.gamePreview = null;
                }
                loader.progress = 100;
                Thread.yield();
                loader.nextAction = 2819;
                break;
            }
            default:
                break;
        }
        // Whichever phase ran, the screen is redrawn in full and the marked sprites are loaded.
        repaintFlags = Integer.MAX_VALUE;
        Engine.loadMarkedSprites();
        Engine.finishLoading();
    }
    /**
     * Turns a raw key code into a physical slot: '0' to '9' are slots 5 to 14, '#' 15, '*' 16, and
     * the listed negative codes slots 0 to 4, 17 and 18.
     */
    protected void KEYPRESSED(int key) {
        // Every other key is released first, so only one key counts as down at a time.
        releaseAllKeys();
        updateKeys();
        int keyIdx = -1;
        switch (key) {
            case -1:
                keyIdx = 0;
                break;
            case -21:
                keyIdx = 18;
                break;
            case -22:
                keyIdx = 17;
                break;
            case -20:
                keyIdx = 4;
                break;
            case -2:
                keyIdx = 1;
                break;
            case -5:
                keyIdx = 2;
                break;
            case -6:
                keyIdx = 3;
                break;
            case '0':
                keyIdx = 5;
                break;
            case '1':
                keyIdx = 6;
                break;
            case '2':
                keyIdx = 7;
                break;
            case '3':
                keyIdx = 8;
                break;
            case '4':
                keyIdx = 9;
                break;
            case '5':
                keyIdx = 10;
                break;
            case '6':
                keyIdx = 11;
                break;
            case '7':
                keyIdx = 12;
                break;
            case '8':
                keyIdx = 13;
                break;
            case '9':
                keyIdx = 14;
                break;
            case '*':
                keyIdx = 16;
                break;
            case '#':
                keyIdx = 15;
                break;
            default :
                break;
        }
        if (keyIdx >= 0) {
            // During the splash screens a key only zeroes lastImageTime, which skips to the next
            // image.
            if (state == 2 || state == 1) {
                lastImageTime = 0L;
            } else {
                // 20 marks a fresh press; updateKeys turns it into 30 (held) one frame later.
                keyDown[keyIdx] = 20;
                keyUp[keyIdx] = 0;
            }
        }
    }
    /**
     * Platform repeat events are ignored; repeating keys come from the held state and the repeat
     * flag in keyMap instead.
     */
    protected void KEYREPEATED(int key) {
    }
    /**
     * Each release only sets a flag; updateKeys clears the key's down state on its next pass.
     */
    protected void KEYRELEASED(int key) {
        switch (key) {
            case -1:
                keyUp[0] = 10;
                break;
            case -21:
                keyUp[18] = 10;
                break;
            case -22:
                keyUp[17] = 10;
                break;
            case -20:
                keyUp[4] = 10;
                break;
            case -2:
                keyUp[1] = 10;
                break;
            case -5:
                keyUp[2] = 10;
                break;
            case -6:
                keyUp[3] = 10;
                break;
            case '#':
                keyUp[15] = 10;
                break;
            case '*':
                keyUp[16] = 10;
                break;
            case '0':
                keyUp[5] = 10;
                break;
            case '1':
                keyUp[6] = 10;
                break;
            case '2':
                keyUp[7] = 10;
                break;
            case '3':
                keyUp[8] = 10;
                break;
            case '4':
                keyUp[9] = 10;
                break;
            case '5':
                keyUp[10] = 10;
                break;
            case '6':
                keyUp[11] = 10;
                break;
            case '7':
                keyUp[12] = 10;
                break;
            case '8':
                keyUp[13] = 10;
                break;
            case '9':
                keyUp[14] = 10;
                break;
            default:
                break;
        }
    }
    // each entry: game key code, repeat flag (15 = fires while held), then the physical key indexes
    static final byte[][] keyMap = {
        {15, 0, 0, 7},
        {20, 0, 3, 13},
        {25, 0, 1, 9},
        {30, 0, 2, 11},
        {35, 0, 4, 10},
        {36, 15, 1, 9},
        {37, 15, 2, 11},
        {38, 15, 0, 7},
        {39, 15, 3, 13},
        {50, 0, 17},
        {45, 0, 18},
        {40, 0, 17},
        {51, 15, 0, 7},
        {52, 15, 3, 13},
        {55, 0, 0, 7},
        {56, 0, 3, 13},
        {57, 0, 1, 9},
        {58, 0, 2, 11},
        {65, 0, 4, 10},
        {85, 0, 17},
        {80, 0, 18},
        {90, 0, 5},
        {99, 0, 18, 17, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 4, 15, 16}
    };
    static int keyMapSize = keyMap.length;
    /**
     * Per mapping: 5 pressed this frame, 10 held, 0 up.
     */
    static byte[] keyState = new byte[keyMapSize];
    /**
     * Per physical slot: 20 just pressed, 30 held, 10 up.
     */
    static byte[] keyDown = new byte[22];
    /**
     * Per physical slot: 10 or 40 means a release waits to be applied by updateKeys.
     */
    static byte[] keyUp = new byte[22];
    /**
     * Marks every slot as released; the next updateKeys clears all of them.
     */
    static void releaseAllKeys() {
        for (int i = 0; i < 22; i++) {
            keyUp[i] = 10;
        }
    }
    /**
     * Recomputes each mapping from its physical keys, then ages the slots: fresh presses become
     * held, and pending releases clear the key.
     */
    static void updateKeys() {
        for (int i = 0; i < keyMapSize; i++) {
            boolean pressed = false;
            boolean held = false;
            byte[] keyDef = keyMap[i];
            int keyIdx = findKey(keyDef[0]);
            int nKeys = keyDef.length;
            // A mapping is pressed when any of its keys is freshly pressed, otherwise held when
            // any is held.
            for (int j = 2; j < nKeys; j++) {
                byte physicalKey = keyDef[j];
                if (keyDown[physicalKey] == 20) {
                    pressed = true;
                } else if (keyDown[physicalKey] == 30) {
                    held = true;
                }
            }
            if (pressed) {
                keyState[keyIdx] = 5;
            } else if (held) {
                keyState[keyIdx] = 10;
            } else {
                keyState[keyIdx] = 0;
            }
        }
        // Aging after the mapping pass means a press is seen as fresh for exactly one pass.
        for (int i = 0; i < 22; i++) {
            if (keyDown[i] == 20) {
                keyDown[i] = 30;
            }
            if ((keyUp[i] == 10) || (keyUp[i] == 40)) {
                keyDown[i] = 10;
                keyUp[i] = 0;
            }
        }
    }
    /**
     * Index of the keyMap entry with this game key code, or -1; the codes in keyMap are all
     * different.
     */
    static int findKey(int gameKeyCode) {
        int result = -1;
        for (int i = keyMapSize - 1; i >= 0; i--) {
            if (gameKeyCode == keyMap[i][0]) {
                result = i;
                break;
            }
        }
        return result;
    }
    /**
     * A fresh press always counts; a held key counts again each frame only for mappings with
     * repeat flag 15. Holding key 39 scrolls every frame, while holding key 35 selects once.
     */
    static boolean isKeyPressed(int keyCode) {
        boolean press = false;
        int keyIdx = findKey(keyCode);
        if (keyIdx >= 0) {
            press = (keyState[keyIdx] == 5);
            if (!press) {
                byte[] keyDef = keyMap[keyIdx];
                boolean triggered = (keyState[keyIdx] == 10);
                if (triggered) {
                    press = (keyDef[1] == 15);
                }
            }
        }
        return press;
    }
    /**
     * Sets every mapping to up without touching the physical slots.
     */
    static void clearKeyStates() {
        int size = keyState.length;
        for (int i = 0; i < size; i++) {
            keyState[i] = 0;
        }
    }
    // layout of the info array: [0] flags, [1] arrow sprite, [2] width, [3] height, [4] scroll mode,
    // [5]/[6] scroll offset x/y, [8] target y, [9]/[10] scroll speed x/y, [11]/[12] content width/height
    public static Object[] createTextBox(int width, int height, int flags, int arrowSprite) {
        // The style vector runs parallel to the entries: style i belongs to entry i.
        Object[] box = new Object[3];
        int[] info = new int[13];
        info[0] = flags;
        info[2] = width;
        // An arrow sprite takes 6 scaled pixels off the usable width for the scroll arrows at the
        // right edge.
        if (arrowSprite != 0) {
            info[2] -= 6 * scaleNum / scaleDen;
        }
        info[3] = height;
        info[1] = arrowSprite;
        info[8] = 0;
        Vector entries = new Vector();
        Vector styles = new Vector();
        box[0] = info;
        box[1] = entries;
        box[2] = styles;
        return box;
    }
    /**
     * Appends a string, gap, sprite or icon-with-text to a box and grows its content size in
     * info[11] and info[12]. Each style array gets the size of the entry just added written into
     * [1] and [2].
     */
    public static void addToTextBox(Object[] box, Object entry, int[] style) {
        // The box array itself is the lock, shared with drawTextBox and setTextBoxSpeed.
        synchronized (box) {
            int[] info = (int[]) box[0];
            Vector entries = (Vector) box[1];
            Vector styles = (Vector) box[2];
            if (entry instanceof String) {
                int height = fonts[style[3]].getHeight();
                // Flag 1 keeps the string whole as one entry; with flags 5 entries sit side by
                // side, otherwise they stack downward.
                if ((info[0] & 1) == 1) {
                    entries.addElement(entry);
                    styles.addElement(style);
                    int width = Engine.textWidth((String) entry, fonts[style[3]]);
                    style[1] = width;
                    style[2] = height;
                    if ((info[0] & 5) == 5) {
                        info[11] += width;
                        info[12] = Math.max(info[12], height);
                    } else {
                        info[11] = Math.max(info[11], width);
                        info[12] += height;
                    }
                } else {
                    // Without flag 1 the string is wrapped to the box width, and every line is
                    // added with the same style and counted as one font height.
                    String[] lines = Engine.wrapText((String) entry, fonts[style[3]], info[2], 0);
                    int width;
                    style[1] = width = info[2];
                    style[2] = height;
                    for (int l = 0; l < lines.length; l++) {
                        entries.addElement(lines[l]);
                        styles.addElement(style);
                        info[12] += height;
                    }
                    info[11] = Math.max(info[11], width);
                }
            }
            // A Byte adds an empty gap of that many pixels.
            if (entry instanceof Byte) {
                byte gap = ((Byte) entry).byteValue();
                style[1] = 0;
                style[2] = gap;
                info[12] += gap;
                entries.addElement(entry);
                styles.addElement(style);
            }
            // An Integer adds a sprite by index, sized from spriteInfo.
            if (entry instanceof Integer) {
                short sprite = ((Integer) entry).shortValue();
                short spriteHeight = Engine.spriteInfo[sprite * 10 + 5];
                style[1] = Engine.spriteInfo[sprite * 10 + 4];
                style[2] = spriteHeight;
                info[12] += spriteHeight;
                entries.addElement(entry);
                styles.addElement(style);
            }
            // An IconLabel row is as tall as the taller of its sprite and its font, and as wide as
            // both together.
            if (entry instanceof IconLabel) {
                IconLabel label = (IconLabel) entry;
                short sprite = label.sprite;
                String text = label.text;
                short spriteHeight = Engine.spriteInfo[sprite * 10 + 5];
                int height = fonts[style[3]].getHeight();
                int rowHeight;
                if (height > spriteHeight) {
                    rowHeight = height;
                } else {
                    rowHeight = spriteHeight;
                }
                style[1] = Engine.spriteInfo[sprite * 10 + 4] + Engine.textWidth(text, fonts[style[3]]);
                style[2] = rowHeight;
                info[12] += rowHeight;
                entries.addElement(entry);
                styles.addElement(style);
            }
        }
    }
    /**
     * Draws the visible part of a box at x, y, moving its scroll offsets one step first unless the
     * game is paused. It draws either stacked rows or one sideways line, then the scroll arrows.
     */
    public static void drawTextBox(Graphics graphics, Object[] box, int x, int y, int anchor) {
        synchronized (box) {
            int[] info = (int[]) box[0];
            // A box with no width or height of content draws nothing.
            if (info[11] == 0 || info[12] == 0) {
                return;
            }
            // When everything fits and an arrow column was reserved, the content moves right by
            // half that column to stay centred.
            if (info[3] >= info[12] && info[1] != 0) {
                x += 6 * scaleNum / (scaleDen * 2);
            }
            Vector entries = (Vector) box[1];
            Vector styles = (Vector) box[2];
            // Anchor bit 1 centres and bit 8 right-aligns horizontally; bit 2 centres and 0x20
            // bottom-aligns vertically. The value 20 used by callers sets none of these and keeps
            // x, y as the top-left corner.
            if (anchor != 0) {
                if ((anchor & 1) == 1) {
                    x -= info[2] / 2;
                } else if ((anchor & 8) == 8) {
                    x -= info[2];
                }
                if ((anchor & 2) == 2) {
                    y -= info[3] / 2;
                } else if ((anchor & 0x20) == 32) {
                    y -= info[3];
                }
            }
            // Scroll mode 0 moves by the speeds in info[9] and info[10]; mode 1, set by
            // scrollTextBox, moves info[6] halfway toward the target in info[8].
            if (!Engine.canvas.paused) {
                if (info[4] == 0) {
                    info[5] += info[9];
                    info[6] += info[10];
                }
                if (info[4] == 1) {
                    if (info[8] < info[6]) {
                        info[6] -= (info[6] - info[8]) / 2;
                    }
                    if (info[8] > info[6]) {
                        info[6] += (info[8] - info[6]) / 2;
                    }
                }
            }
            // Flag 2 wraps both offsets around the content size.
            if ((info[0] & 2) == 2) {
                info[5] %= info[11];
                info[6] %= info[12];
                if (info[5] < 0) {
                    info[5] += info[11];
                }
                if (info[6] < 0) {
                    info[6] += info[12];
                }
            } else if ((info[0] & 5) == 5) {
                // Side-by-side boxes wrap sideways only when the line is wider than the box;
                // otherwise scrolling stops.
                if (info[11] > info[2]) {
                    info[5] %= info[11];
                } else {
                    info[5] = 0;
                    info[9] = 0;
                }
            } else if ((info[0] & 8) == 8) {
                // Flag 8 reverses a speed when its offset runs outside the content.
                if (info[5] > info[11] - info[2] || info[5] < 0) {
                    info[9] *= -1;
                }
                if (info[6] > info[12] - info[3] || info[6] < 0) {
                    info[10] *= -1;
                }
            } else {
                // Otherwise offsets and target are clamped to the content, and vertical scrolling
                // stops when the content is no taller than the box.
                info[5] = clamp(info[5], 0, info[11] - info[2]);
                if (info[12] > info[3]) {
                    info[6] = clamp(info[6], 0, info[12] - info[3]);
                } else {
                    info[6] = 0;
                    info[10] = 0;
                }
                if (info[8] < 0) {
                    info[8] = 0;
                }
                if (info[8] > info[12] - info[3]) {
                    info[8] = info[12] - info[3];
                }
            }
            // Draws inside the intersection of the current clip and the box, and restores the
            // caller's clip at the end.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipHeight = graphics.getClipHeight();
            int clipWidth = graphics.getClipWidth();
            int left = Math.max(clipX, x);
            int top = Math.max(clipY, y);
            int width = Math.min(clipX - x + clipWidth, info[2]);
            int height = Math.min(clipY - y + clipHeight, info[3]);
            if (width <= 0 || height <= 0) {
                return;
            }
            graphics.setClip(left, top, width, height);
            // When the box starts above the top edge, rows are still placed from the box origin so
            // they keep their positions; the clip hides what lies outside.
            if (top >= y && y < 0) {
                top = y;
            }
            if (left >= x && x < 0) {
                left = x;
            }
            // No sideways speed: entries are stacked and shifted up by the vertical offset.
            if (info[9] == 0) {
                int offset = info[6];
                int bottom = offset + info[3];
                int lineY = -offset;
                for (int idx = 0; idx < entries.size(); idx++) {
                    Object entry = entries.elementAt(idx);
                    int[] style = (int[]) styles.elementAt(idx);
                    // Rows wholly above the view are skipped without drawing.
                    if (lineY + style[2] < 0) {
                        lineY += style[2];
                    } else {
                        int drawY = lineY + top;
                        if (entry instanceof String) {
                            int drawX;
                            int textAnchor;
                            // Alignment bits 1 (centre) and 8 (right) of style[0] pick the x
                            // position.
                            switch (style[0] & 0xd) {
                                case 1:
                                    drawX = left + width / 2;
                                    textAnchor = 1;
                                    break;
                                case 8:
                                    drawX = left + width;
                                    textAnchor = 2;
                                    break;
                                default:
                                    drawX = left;
                                    textAnchor = 0;
                                    break;
                            }
                            Engine.drawText(graphics, drawX, drawY, (String) entry, style[3], textAnchor, style[4], style[5], style[6]);
                        }
                        if (entry instanceof Integer) {
                            short sprite = ((Integer) entry).shortValue();
                            int drawX;
                            switch (style[0] & 0xd) {
                                case 1:
                                    drawX = left + (width - style[1]) / 2;
                                    break;
                                case 8:
                                    drawX = left + width - style[1];
                                    break;
                                default:
                                    drawX = left;
                                    break;
                            }
                            Engine.drawSprite(graphics, drawX, drawY, sprite, 0);
                        }
                        if (entry instanceof IconLabel) {
                            IconLabel label = (IconLabel) entry;
                            short sprite = label.sprite;
                            String text = label.text;
                            short spriteOffset = (short) ((style[2] - Engine.spriteInfo[sprite * 10 + 5]) / 2);
                            short textOffset = (short) ((style[2] - fonts[style[3]].getHeight()) / 2);
                            int drawX;
                            switch (style[0] & 0xd) {
                                case 1:
                                    drawX = left + (width - style[1]) / 2;
                                    break;
                                case 8:
                                    drawX = left + width - style[1];
                                    break;
                                default:
                                    drawX = left;
                                    break;
                            }
                            Engine.drawSprite(graphics, drawX, drawY + spriteOffset, sprite, 0);
                            Engine.drawText(graphics, drawX + Engine.spriteInfo[sprite * 10 + 4], drawY + textOffset, text, style[3], 0, style[4], style[5], style[6]);
                        }
                        lineY += style[2];
                        // Drawing stops after the first row that ends below the visible part.
                        if (lineY > bottom) {
                            break;
                        }
                    }
                }
            } else {
                // Sideways speed set: entries are laid out in a row shifted left by the horizontal
                // offset.
                int offset = info[5];
                int right = offset + info[2];
                int lineX = -offset;
                for (int idx = 0; idx < entries.size(); idx++) {
                    Object entry = entries.elementAt(idx);
                    int[] style = (int[]) styles.elementAt(idx);
                    if (lineX + style[1] < 0) {
                        lineX += style[1];
                    } else {
                        int drawX = lineX + left;
                        if (entry instanceof String) {
                            int drawY;
                            int textAnchor;
                            // Vertical alignment: bit 2 centres, bit 16 puts text at the top,
                            // otherwise it sits on the bottom edge.
                            switch (style[0] & 0x32) {
                                case 2:
                                    drawY = top + height / 2;
                                    textAnchor = 16;
                                    break;
                                case 16:
                                    drawY = top;
                                    textAnchor = 0;
                                    break;
                                default:
                                    drawY = top + height;
                                    textAnchor = 32;
                                    break;
                            }
                            String text = (String) entry;
                            if (info[9] == 0) {
                                text = text + text;
                            }
                            // Each string is drawn twice in a row, so when the offset wraps at the
                            // string's width the copy fills the gap.
                            Engine.drawText(graphics, drawX, drawY, text + text, style[3], textAnchor, style[4], style[5], style[6]);
                        }
                        lineX += style[1];
                        if (lineX > right) {
                            break;
                        }
                    }
                }
            }
            Engine.resetClip(graphics);
            // The up arrow shows when scrolled down, the down arrow when more content lies below
            // the box.
            if (info[1] != 0) {
                short arrowHeight = Engine.spriteInfo[info[1] * 10 + 5];
                if (info[6] > 0) {
                    Engine.drawSprite(graphics, left + width - 1, top, info[1], 0);
                }
                if (info[3] < info[12] - info[6]) {
                    Engine.drawSprite(graphics, left + width - 1, top + height - arrowHeight, info[1], 1);
                }
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    private static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
    /**
     * A non-zero horizontal speed switches drawTextBox to its sideways branch.
     */
    public static void setTextBoxSpeed(Object[] box, int speedX, int speedY) {
        synchronized (box) {
            int[] info = (int[]) box[0];
            info[9] = speedX;
            info[10] = speedY;
        }
    }
    /**
     * Switches the box to eased scrolling toward a target moved by amount pixels; drawTextBox
     * keeps the target within the content.
     */
    public static void scrollTextBox(Object[] box, int amount) {
        int[] info = (int[]) box[0];
        info[4] = 1;
        info[8] += amount;
    }
    /**
     * Ten shorts per item id: [0] to [3] bounds, [4] flags, [5] visible, [6] to [9] extra bounds
     * set by setItemBounds; 100 shorts allow ids 0 to 9.
     */
    short[] menuItemData = new short[100];
    /**
     * Three shorts per item id: horizontal speed, vertical speed and the current scroll offset.
     */
    short[] menuItemScroll = new short[30];
    /**
     * Per item, which end a bounce-scrolling item reached: 1 the bottom limit, 2 the top, 0
     * neither.
     */
    short[] menuItemScrollState = new short[10];
    /**
     * Reused one-line array for unwrapped text, so a call overwrites what the previous one stored.
     */
    String[] singleText = new String[1];
    public void setItemVisible(int id, boolean visible) {
        if (visible) {
            menuItemData[id * 10 + 5] = 1;
        } else {
            menuItemData[id * 10 + 5] = 0;
        }
    }
    public void setItemBounds(int id, int x, int y, int w, int h) {
        menuItemData[id * 10 + 6] = (short) x;
        menuItemData[id * 10 + 7] = (short) y;
        menuItemData[id * 10 + 8] = (short) w;
        menuItemData[id * 10 + 9] = (short) h;
    }
    /**
     * Stores an item's bounds and flags and makes it visible.
     */
    public void defineItem(int id, int x, int y, int w, int h, int flags) {
        menuItemData[id * 10 + 0] = (short) x;
        menuItemData[id * 10 + 1] = (short) y;
        menuItemData[id * 10 + 2] = (short) w;
        menuItemData[id * 10 + 3] = (short) h;
        menuItemData[id * 10 + 4] = (short) flags;
        setItemVisible(id, true);
    }
    /**
     * Sets the scroll speeds and restarts the item's scroll from offset 0.
     */
    public void setItemScroll(int id, int speedX, int speedY) {
        menuItemScroll[id * 3 + 0] = (short) speedX;
        menuItemScroll[id * 3 + 1] = (short) speedY;
        menuItemScroll[id * 3 + 2] = 0;
    }
    /**
     * Flag 32 wraps the text to the item width; otherwise the whole text is drawn as one line.
     */
    public void drawItemText(String text, int id, int fontId, Graphics g, int effect, int color, int color2) {
        if (menuItemData[id * 10 + 5] == 1) {
            String[] lines;
            if ((menuItemData[id * 10 + 4] & 32) == 32) {
                lines = Engine.wrapText(text, fonts[fontId], menuItemData[id * 10 + 2], 0);
            } else {
                lines = singleText;
                lines[0] = text;
            }
            drawItemLines(lines, id, fontId, g, effect, color, color2);
        }
    }
    /**
     * Draws lines inside an item, aligned and scrolled according to its flags, then moves the
     * scroll offset one step.
     */
    public void drawItemLines(String[] lines, int id, int fontId, Graphics g, int effect, int color, int color2) {
        if (menuItemData[id * 10 + 5] == 1) {
            short flags = menuItemData[id * 10 + 4];
            short x = menuItemData[id * 10 + 0];
            int y = menuItemData[id * 10 + 1];
            short width = menuItemData[id * 10 + 2];
            short height = menuItemData[id * 10 + 3];
            int lineHeight = Engine.fontHeight(fontId);
            // Flag 8 centres the block vertically using a single line's height.
            if ((flags & 8) == 8) {
                y += (height - lineHeight) / 2;
            }
            int textHeight = lines.length * lineHeight;
            int firstWidth = Engine.textWidth(lines[0], fonts[fontId]);
            // Alignment flags: 1 left, 2 right, 4 centre; with none set every line starts at x 0.
            boolean alignLeft = (flags & 1) == 1;
            boolean alignRight = (flags & 2) == 2;
            boolean alignCenter = (flags & 4) == 4;
            boolean scrollable = (flags & 16) == 16;
            // Flag 16 allows scrolling; flag 64 makes the vertical offset bounce within limits
            // instead of looping.
            boolean bounce = (flags & 64) == 64;
            int lineX = 0;
            boolean scrollsSideways = menuItemScroll[id * 3 + 0] != 0;
            short speedX = menuItemScroll[id * 3 + 0];
            short speedY = menuItemScroll[id * 3 + 1];
            boolean scrolling = false;
            int repeatOffset = -1;
            if (!bounce) {
                if (scrollable) {
                    // A marquee offset is reset once it passes 2 * firstWidth - width + 40; a
                    // 150-pixel line in a 100-pixel item resets at 240.
                    int limit = 2 * firstWidth - width + 40;
                    int offset = menuItemScroll[id * 3 + 2];
                    if (offset < 0) {
                        offset = -offset;
                    }
                    // A first line wider than the item scrolls sideways, with a second copy drawn
                    // 20 pixels after its end.
                    if (firstWidth > width) {
                        scrolling = true;
                        repeatOffset = firstWidth + 20;
                    } else if (speedY == 0) {
                        menuItemScroll[id * 3 + 2] = 0;
                    }
                    // Vertical scrolling restarts from the item's height once the offset has
                    // passed the whole text, so the text comes in again from below.
                    if (speedY > 0) {
                        scrolling = true;
                        if (textHeight <= offset) {
                            menuItemScroll[id * 3 + 2] = height;
                        }
                    } else {
                        if (speedX == 0) {
                            menuItemScroll[id * 3 + 2] = 0;
                        }
                        if (offset >= limit) {
                            menuItemScroll[id * 3 + 2] = 0;
                        }
                    }
                }
            } else if (scrollable) {
                if (firstWidth > width) {
                    scrolling = true;
                } else if (speedY == 0) {
                    menuItemScroll[id * 3 + 2] = 0;
                }
                if (textHeight > height) {
                    scrolling = true;
                } else if (speedX == 0) {
                    menuItemScroll[id * 3 + 2] = 0;
                }
            }
            if (bounce && scrolling) {
                short pos = menuItemScroll[id * 3 + 2];
                // For example, height 40 and text 100 pixels tall allow offsets from -60 to 0.
                int minPos = height - textHeight;
                // Bounce clamps the vertical offset between height - textHeight and 0. It records
                // which end was hit.
                menuItemScrollState[id] = 0;
                if (pos < minPos) {
                    menuItemScroll[id * 3 + 2] = (short) minPos;
                    menuItemScrollState[id] = 1;
                }
                if (pos > 0) {
                    menuItemScroll[id * 3 + 2] = 0;
                    menuItemScrollState[id] = 2;
                }
            }
            for (int l = 0; l < lines.length; l++) {
                int lineWidth = Engine.textWidth(lines[l], fonts[fontId]);
                if (alignLeft) {
                    lineX = x;
                } else if (alignRight) {
                    lineX = x + (width - lineWidth);
                } else if (alignCenter) {
                    // Centred lines wider than the item are pushed back to its left edge.
                    lineX = x + (width - lineWidth >> 1);
                    if (lineX < menuItemData[id * 10 + 0]) {
                        lineX = menuItemData[id * 10 + 0];
                    }
                }
                int lineY = y;
                // A horizontal speed moves lines sideways; otherwise the offset moves them
                // vertically.
                if (scrollsSideways) {
                    speedX = menuItemScroll[id * 3 + 0];
                    if (speedX != 0) {
                        lineX += menuItemScroll[id * 3 + 2];
                        // Once the repeat copy has reached the left edge, the offset resets to 0,
                        // where the copy stood, so the loop looks seamless.
                        if (lineWidth > width && lineX + repeatOffset <= menuItemData[id * 10 + 0] && repeatOffset != -1) {
                            menuItemScroll[id * 3 + 2] = 0;
                        }
                    }
                } else {
                    lineY += menuItemScroll[id * 3 + 2];
                }
                Engine.drawText(g, lineX, lineY + l * lineHeight, lines[l], fontId, 0, effect, color, color2);
                if (repeatOffset > 0) {
                    Engine.drawText(g, lineX + repeatOffset, lineY + l * lineHeight, lines[l], fontId, 0, effect, color, color2);
                }
            }
            // Non-bounce items advance by their horizontal speed, or by the vertical one when the
            // horizontal is 0.
            if (scrolling) {
                if (!bounce) {
                    if (speedX != 0) {
                        menuItemScroll[id * 3 + 2] += speedX;
                    } else {
                        menuItemScroll[id * 3 + 2] += speedY;
                    }
                }
            }
        }
    }
    /**
     * True when all ten table scores are zero; decides whether clearing is offered.
     */
    public static boolean isTableEmpty() {
        boolean result = true;
        for (int idx = 0; idx < 10; idx++) {
            if (tableScores[idx] != 0) {
                result = false;
            }
        }
        return result;
    }
    /**
     * Writes the progress record: rewards as a short, level as a byte, ten name and score int
     * pairs, then the 60 played-flag bytes. loadProgress reads the same order, so both must change
     * together.
     */
    public static void saveProgress() {
        try {
            Engine.beginSave();
            Engine.dataOut.writeShort(unlockedRewards);
            Engine.dataOut.writeByte(savedLevel);
            for (short index = 0; index < 10; index++) {
                Engine.dataOut.writeInt(tableNames[index]);
                Engine.dataOut.writeInt(tableScores[index]);
            }
            for (short index = 0; index < ((packCount * maxItems) / 5); index++) {
                Engine.dataOut.writeByte(playedFlags[index]);
            }
            // Record 3 holds the progress; errors are swallowed, so a failed save leaves no trace.
            Engine.endSave(3);
            Engine.byteOut = null;
            Engine.dataOut = null;
            Engine.byteIn = null;
            Engine.dataIn = null;
        } catch (Exception e) {
        }
    }
    /**
     * Reads the progress record in the order saveProgress writes it. Without a record, rewards,
     * level and tables are reset, and the played flags keep the zeros from their allocation.
     */
    public static void loadProgress() {
        try {
            if (Engine.hasRecord(3)) {
                Engine.beginLoad(3);
                unlockedRewards = Engine.dataIn.readShort();
                savedLevel = Engine.dataIn.readByte();
                for (short index = 0; index < 10; index++) {
                    tableNames[index] = Engine.dataIn.readInt();
                    tableScores[index] = Engine.dataIn.readInt();
                }
                for (short index = 0; index < ((packCount * maxItems) / 5); index++) {
                    playedFlags[index] = Engine.dataIn.readByte();
                }
                Engine.byteOut = null;
                Engine.dataOut = null;
                Engine.byteIn = null;
                Engine.dataIn = null;
            } else {
                unlockedRewards = 0;
                savedLevel = 0;
                for (short index = 0; index < 10; index++) {
                    tableNames[index] = 1710618;
                    tableScores[index] = 0;
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Player rows run from index 1 to 4, so the array has 5 rows; the level table allows up to 50
     * levels.
     */
    public static void allocateTables() {
        playerResults = new short[5][3];
        statIcons = new short[2];
        tableNames = new int[10];
        tableScores = new int[10];
        levelTable = new short[50][3];
    }
    /**
     * Parses pack resource "q" + (packIndex + 1) as a stream of shorts. 0x2000 starts the next
     * field, 0x4000 ends the item, and the low 12 bits hold a reference plus one.
     */
    public static void loadPack(short packIndex) {
        short slot = 0;
        short itemCount = 0;
        short field = 0;
        short currRead = 0;
        short[] parseBuff = new short[20];
        boolean readEOF = false;
        try {
            // A missing or broken pack is swallowed and leaves that pack with whatever count was
            // reached, possibly 0.
            DataInputStream packReader = new DataInputStream(Engine.openStream("q" + (packIndex + 1)));
            while (!readEOF) {
                try {
                    currRead = packReader.readShort();
                } catch (IOException e) {
                    readEOF = true;
                }
                if (!readEOF) {
                    // Fields in order: 1 question, 2 picture, 3 one short per answer, 4 correct
                    // answers. A picture value of 0 becomes -1, meaning no picture.
                    if ((currRead & 8192) == 8192) {
                        field++;
                        // The mask slot is cleared when field 4 starts, since slot then points
                        // just past the last answer.
                        if (field == 4) {
                            parseBuff[slot] = 0;
                        }
                    }
                    if (field == 1) {
                        parseBuff[slot] = (short) ((currRead & 0xFFF) - 1);
                        slot++;
                        // A reference at or above (packIndex + 2) * 500 lies beyond this pack's
                        // range; pack index 0 may refer up to 999.
                        if (parseBuff[slot - 1] >= ((packIndex + 2) * 500)) {
                            System.out.println("-->>>> PARSER WARNING: Can not refer to higher packages than self for questions! Item: " + itemCount + " in package: " + packIndex);
                        }
                    }
                    if (field == 2) {
                        parseBuff[slot] = (short) ((currRead & 0xFFF) - 1);
                        slot++;
                        if (parseBuff[slot - 1] >= ((packIndex + 2) * 500)) {
                            System.out.println("-->>>> PARSER WARNING: Can not refer to higher packages than self for pictures! Item: " + itemCount + " in package: " + packIndex);
                        }
                    }
                    if (field == 3) {
                        parseBuff[slot] = (short) ((currRead & 0xFFF) - 1);
                        slot++;
                        if (parseBuff[slot - 1] >= ((packIndex + 2) * 500)) {
                            System.out.println("-->>>> PARSER WARNING: Can not refer to higher packages than self for answers! Item: " + itemCount + " in package: " + packIndex);
                        }
                    }
                    // Each correct-answer value sets the bit of the matching answer: with answers
                    // 710, 742, 733, a raw 743 means 742 and sets bit 1.
                    if (field == 4) {
                        short mask = 0;
                        for (short i = 2; i < slot; i++) {
                            if (parseBuff[i] == (short) ((currRead & 0xFFF) - 1)) {
                                mask = (byte) (1 << (i - 2));
                                parseBuff[slot] |= mask;
                            }
                        }
                        if (mask == 0) {
                            System.out.println("-->>>> PARSER WARNING: Correct answer is not part of the current choise! Item: " + itemCount + " in package: " + packIndex);
                        }
                    }
                    if ((currRead & 16384) == 16384) {
                        // The item keeps slots 0 to slot, so its length is answers + 3 and its
                        // last short is the mask.
                        items[packIndex][itemCount] = new short[slot + 1];
                        for (short i = 0; i <= slot; i++) {
                            items[packIndex][itemCount][i] = parseBuff[i];
                        }
                        itemCount++;
                        field = 0;
                        slot = 0;
                    }
                }
            }
            itemCounts[packIndex] = (byte) itemCount;
            try {
                packReader.close();
            } catch (Exception ex2) {
            }
        } catch (Exception e) {
        }
    }
    /**
     * Allocates all data arrays, then reads the configuration before the packs, and finally
     * collects the reward pictures from the configured entries.
     */
    public static void loadData() {
        items = new short[packCount][maxItems][];
        itemCounts = new byte[packCount];
        playedFlags = new byte[packCount * maxItems / 5];
        rewardEntries = new short[50];
        rewardPictures = new short[50];
        allocateTables();
        loadConfig();
        for (short pack = 0; pack < packCount; pack++) {
            loadPack(pack);
        }
        // High scores need at least one of the two tables.
        if (!levelsEnabled && !timeTableEnabled) {
            highScoresEnabled = false;
        }
        rewardCount = collectRewards();
    }
    /**
     * Picks an unplayed item at random and fills packNo, itemIndex, picture, text ids and answer
     * ids from it, then marks it played.
     */
    public static void nextQuestion() {
        // When 75 % of all items have been played, the whole set is cleared.
        short playedCount = 0;
        short itemCount = 0;
        for (short packIndex = 0; packIndex < packCount; packIndex++) {
            for (short itemIdx = 0; itemIdx < itemCounts[packIndex]; itemIdx++) {
                if (isPlayed((byte) packIndex, (byte) itemIdx)) {
                    playedCount++;
                }
                itemCount++;
            }
        }
        // With 300 items and 225 played, 225 * 100 / 300 = 75, so every item becomes playable
        // again.
        if (playedCount * 100 / itemCount >= 75) {
            resetPlayed();
        }
        short rPack = (short) Engine.randomBelow(packCount);
        short rItem = (short) Engine.randomBelow(itemCounts[rPack]);
        // From a random start the search walks forward through items and packs, wrapping around,
        // until it finds an unplayed item.
        while (isPlayed((byte) rPack, (byte) rItem)) {
            rItem++;
            if (rItem >= itemCounts[rPack]) {
                rItem = 0;
                rPack++;
                if (rPack >= packCount) {
                    rPack = 0;
                }
            }
        }
        // Stepping replaces the random choice with debugPack and debugItem, then moves them one
        // item forward or back, crossing pack boundaries.
        if (stepForward || stepBackward) {
            rPack = (short) (debugPack - 1);
            rItem = (short) (debugItem - 1);
            if (stepForward) {
                debugItem++;
                if (debugItem > itemCounts[debugPack - 1]) {
                    debugItem = 1;
                    debugPack++;
                    if (debugPack > packCount) {
                        debugPack = 1;
                    }
                }
            }
            if (stepBackward) {
                debugItem--;
                if (debugItem <= 0) {
                    debugPack--;
                    if (debugPack <= 0) {
                        debugPack = packCount;
                    }
                    debugItem = itemCounts[debugPack - 1];
                }
            }
        }
        packNo = rPack;
        itemIndex = rItem;
        // A picture reference of -1 means a text-only question.
        if (items[packNo][itemIndex][1] >= 0) {
            questionPicture = pictureSprite(packNo, itemIndex);
            hasPicture = true;
        } else {
            questionPicture = 0;
            hasPicture = false;
        }
        // The question reference's 500-block picks the pack's text range. Reference 742 with no
        // offset gives 65696 + 242 = 65938; with textOffsets[0] = 10 it gives 65536 + 742 + 10 -
        // 500 = 65788.
        short val = items[packNo][itemIndex][0];
        if (val >= 500 && val < 1000) {
            if (textOffsets[0] == -1) {
                questionTextId = 65696 + val - 500;
            } else {
                questionTextId = 65536 + val + textOffsets[0] - 500;
            }
        }
        if (val >= 1000 && val < 1500) {
            if (textOffsets[1] == -1) {
                questionTextId = 131232 + val - 1000;
            } else {
                questionTextId = 131072 + val + textOffsets[1] - 1000;
            }
        }
        if (val >= 1500 && val < 2000) {
            if (textOffsets[2] == -1) {
                questionTextId = 196768 + val - 1500;
            } else {
                questionTextId = 196608 + val + textOffsets[2] - 1500;
            }
        }
        // The item holds question, picture and mask besides the answers.
        answerCount = (short) (items[packNo][itemIndex].length - 3);
        // Answer references use the same blocks without offsets: 1203 gives 131072 + 203 = 131275.
        for (short an = 0; an < answerCount; an++) {
            short answer = items[packNo][itemIndex][2 + an];
            if (answer >= 500 && answer < 1000) {
                answerIds[an] = 65536 + answer - 500;
            }
            if (answer >= 1000 && answer < 1500) {
                answerIds[an] = 131072 + answer - 1000;
            }
            if (answer >= 1500 && answer < 2000) {
                answerIds[an] = 196608 + answer - 1500;
            }
        }
        markPlayed((byte) packNo, (byte) itemIndex);
    }
    public static void resetPlayed() {
        for (short index = 0; index < playedFlags.length; index++) {
            playedFlags[index] = 0;
        }
    }
    // one bit per item, five items per byte
    public static void markPlayed(byte pack, byte index) {
        // Pack 2, item 13 is item number 213, kept in byte 42 at bit 3.
        short itemNo = (short) (pack * maxItems + index);
        short byteIndex = (short) (itemNo / 5);
        short bitIndex = (short) (itemNo % 5);
        playedFlags[byteIndex] |= (1 << bitIndex);
    }
    public static boolean isPlayed(byte pack, byte index) {
        boolean ret = false;
        short itemNo = (short) (pack * maxItems + index);
        short byteIndex = (short) (itemNo / 5);
        short bitIndex = (short) (itemNo % 5);
        if (((playedFlags[byteIndex] >> bitIndex) & 1) == 1) {
            ret = true;
        }
        return ret;
    }
    /**
     * Counts set bits of the item's correct-answer mask; more than one means the item has several
     * correct answers.
     */
    public static boolean hasMultipleAnswers(short pack, short index) {
        boolean ret = false;
        short correctCount = 0;
        short mask = items[pack][index][items[pack][index].length - 1];
        while (mask > 0) {
            short before = mask;
            mask >>= 1;
            // A halving that changes the doubled value means the low bit was set. Mask 5 counts at
            // 5 and at 1, giving 2.
            if ((mask * 2) != before) {
                correctCount++;
            }
        }
        if (correctCount > 1) {
            ret = true;
        }
        return ret;
    }
    /**
     * Raises the score for a correct choice and, outside solutionMode 0, plays sound 7 or 8.
     */
    public static boolean checkAnswer() {
        boolean correct = false;
        // Answer modes 1 and 2 need the chosen set to equal the correct mask exactly; mode 0
        // scores when any chosen answer is correct.
        if (answerMode != 0) {
            if (selectedMask == items[packNo][itemIndex][items[packNo][itemIndex].length - 1]) {
                score++;
                if (solutionMode != 0) {
                    Engine.playSound(7);
                    correct = true;
                }
            } else {
                if (solutionMode != 0) {
                    Engine.playSound(8);
                }
            }
        } else {
            if ((selectedMask & items[packNo][itemIndex][items[packNo][itemIndex].length - 1]) != 0) {
                score++;
                if (solutionMode != 0) {
                    Engine.playSound(7);
                }
                correct = true;
            } else {
                if (solutionMode != 0) {
                    Engine.playSound(8);
                }
            }
        }
        return correct;
    }
    /**
     * Sets question count, target and time for the chosen mode, resets the round and shows the
     * first intro screen.
     */
    public static void startGame() {
        if (gameMode == 3) {
            questionCount = quizQuestions;
            requiredScore = 0;
            timeLimit = quizTimeLimit;
            showPlayerIntro = false;
        }
        // Both multi-player modes start with player 1 and mark every player from 1 to playerCount
        // as in the game.
        if (gameMode == 4 || gameMode == 5) {
            questionCount = partyQuestions;
            requiredScore = 0;
            timeLimit = partyTimeLimit;
            currentPlayer = 1;
            turn = 1;
            activePlayers = playerCount;
            for (short i = 1; i <= playerCount; i++) {
                playerResults[i][2] = 1;
            }
            showPlayerIntro = true;
        }
        if (gameMode == 1) {
            level = 0;
            applyLevel(level);
            showPlayerIntro = false;
        }
        // Continue turns into a level game at the level already held in level.
        if (gameMode == 2) {
            gameMode = 1;
            applyLevel(level);
            showPlayerIntro = false;
        }
        winner = 0;
        score = 0;
        round = 1;
        timeLeft = timeLimit;
        questionNo = 0;
        roundOver = false;
        showRoundResult = false;
        changeState(96);
    }
    /**
     * Moves to the next question, or ends the turn once questionNo has reached questionCount.
     */
    public static void advanceQuestion() {
        if (questionNo < questionCount) {
            // While stepping, questionNo stays put, so stepping never ends the round.
            if (!stepForward && !stepBackward) {
                questionNo++;
            }
            changeState(80);
        } else {
            roundOver = true;
            if (gameMode == 4 || gameMode == 5) {
                playerResults[currentPlayer][0] = score;
                playerResults[currentPlayer][1] = timeLeft;
                bestScore = 0;
                bestTime = 0;
                winner = 0;
                worstScore = 99;
                worstTime = 9999;
                loser = 0;
                // Finds leader and loser among players still in, from 1 to currentPlayer. A higher
                // score wins and ties go to more time left. Scores 5, 7, 7 with times 100, 40, 90
                // make player 3 the leader and player 1 the loser.
                for (short i = 1; i <= currentPlayer; i++) {
                    if (playerResults[i][2] != 0) {
                        if ((playerResults[i][0] > bestScore) || (playerResults[i][0] == bestScore && playerResults[i][1] > bestTime)) {
                            bestScore = playerResults[i][0];
                            bestTime = playerResults[i][1];
                            winner = i;
                        }
                        if ((playerResults[i][0] < worstScore) || (playerResults[i][0] == worstScore && playerResults[i][1] < worstTime)) {
                            worstScore = playerResults[i][0];
                            worstTime = playerResults[i][1];
                            loser = i;
                        }
                    }
                }
            }
            changeState(96);
        }
    }
    public static void applyLevel(short index) {
        questionCount = levelTable[index][1];
        requiredScore = levelTable[index][2];
        // Level times are stored in seconds; multiplying by ten turns them into frames.
        timeLimit = (short) (levelTable[index][0] * 10);
    }
    /**
     * Maps a picture reference to a sprite index: each 500-block starts at sprite 16, 36 or 56.
     * Reference 1004 gives 36 + 4 = 40, and values below 500 are returned unchanged.
     */
    public static short pictureSprite(short pack, short index) {
        int ret = 0;
        short val = items[pack][index][1];
        switch (val / 500) {
            case 1:
                ret = 16;
                val -= 500;
                break;
            case 2:
                ret = 36;
                val -= 1000;
                break;
            case 3:
                ret = 56;
                val -= 1500;
                break;
            default:
                break;
        }
        return (short) (ret + val);
    }
    /**
     * Same mapping for reward entries with blocks of 100: 205 gives 36 + 5 = 41.
     */
    public static short rewardSprite(short index) {
        int ret = 0;
        short val = rewardPictures[index];
        switch (val / 100) {
            case 1:
                ret = 16;
                val -= 100;
                break;
            case 2:
                ret = 36;
                val -= 200;
                break;
            case 3:
                ret = 56;
                val -= 300;
                break;
            default:
                break;
        }
        return (short) (ret + val);
    }
    /**
     * Copies every entry from 100 to 399 into rewardPictures in order and returns how many were
     * copied.
     */
    public static short collectRewards() {
        short ret = 0;
        for (short index = 0; index < rewardEntries.length; index++) {
            if (rewardEntries[index] >= 100 && rewardEntries[index] < 200) {
                rewardPictures[ret] = rewardEntries[index];
                ret++;
            }
            if (rewardEntries[index] >= 200 && rewardEntries[index] < 300) {
                rewardPictures[ret] = rewardEntries[index];
                ret++;
            }
            if (rewardEntries[index] >= 300 && rewardEntries[index] < 400) {
                rewardPictures[ret] = rewardEntries[index];
                ret++;
            }
        }
        return ret;
    }
    /**
     * XORs each byte with ((length ^ i) * (i + 1)) & 255. The key depends only on length and
     * position, so applying it twice restores the input; for length 4 the first two keys are 4 and
     * 10.
     */
    public byte[] xorBytes(byte[] buff) {
        byte[] obuff = new byte[buff.length];
        for (int i = 0; i < buff.length; i++) {
            byte key = (byte) ((buff.length ^ i) * (i + 1) & 255);
            obuff[i] = (byte) ((buff[i] ^ key) & 255);
        }
        return obuff;
    }
    /**
     * Reads resource "cfg" as shorts. A field ends with a short carrying 0x4000, so later shorts
     * of a field overwrite earlier ones, except rewards, which append. The field number moves with
     * levelCount.
     */
    public static void loadConfig() {
        short idx = 1;
        short rewardIdx = 0;
        short val = 0;
        textOffsets = new short[6];
        for (short i = 0; i < 6; i++) {
            textOffsets[i] = -1;
        }
        boolean readEOF = false;
        try {
            DataInputStream configReader = new DataInputStream(Engine.openStream("cfg"));
            while (!readEOF) {
                try {
                    val = configReader.readShort();
                } catch (IOException e) {
                    readEOF = true;
                }
                if (!readEOF) {
                    // Fields 1 to 4: quiz time in seconds (stored times ten), quiz questions,
                    // multi-player time and questions.
                    if (idx == 1) {
                        quizTimeLimit = (short) ((val & 0xFFF) * 10);
                    }
                    if (idx == 2) {
                        quizQuestions = (short) (val & 0xFFF);
                    }
                    if (idx == 3) {
                        partyTimeLimit = (short) ((val & 0xFFF) * 10);
                    }
                    if (idx == 4) {
                        partyQuestions = (short) (val & 0xFFF);
                    }
                    if (idx == 5) {
                        // Field 5: number of levels; 0 switches the level game off.
                        levelCount = (short) (val & 0xFFF);
                        if (levelCount == 0) {
                            levelsEnabled = false;
                        } else {
                            levelsEnabled = true;
                        }
                    }
                    // Three fields per level into levelTable. With 15 levels these are fields 6 to
                    // 50, and the flags follow from field 51.
                    if (idx > 5 && idx < 6 + levelCount * 3) {
                        short row = (short) ((idx - 6) / 3);
                        short column = (short) ((idx - 6) % 3);
                        levelTable[row][column] = (short) (val & 0xFFF);
                    }
                    // After the level rows come flag fields: with 15 levels, 51 configFlag, 52
                    // time table, 53 high scores, 54 rewards, 56 level icon, 57 to 60 the answer,
                    // picture and solution modes and praiseCount, and 61 onward the text offsets.
                    if (idx == 6 + levelCount * 3) {
                        if ((val & 0xFFF) == 1) {
                            configFlag = true;
                        } else {
                            configFlag = false;
                        }
                    }
                    if (idx == 7 + levelCount * 3) {
                        if ((val & 0xFFF) == 1) {
                            timeTableEnabled = true;
                        } else {
                            timeTableEnabled = false;
                        }
                    }
                    if (idx == 8 + levelCount * 3) {
                        if ((val & 0xFFF) == 1) {
                            highScoresEnabled = true;
                        } else {
                            highScoresEnabled = false;
                        }
                    }
                    // Each short of the rewards field adds one entry of value minus one; a value
                    // of 0 switches rewards off.
                    if (idx == 9 + levelCount * 3) {
                        if ((val & 0xFFF) == 0) {
                            rewardsEnabled = false;
                        } else {
                            rewardsEnabled = true;
                            rewardEntries[rewardIdx] = (short) ((val - 1) & 0xFFF);
                            rewardIdx++;
                        }
                    }
                    // The field after the rewards is not used.
                    if (idx == 11 + levelCount * 3) {
                        if ((val & 0xFFF) == 1) {
                            levelIconEnabled = true;
                        } else {
                            levelIconEnabled = false;
                        }
                    }
                    if (idx == 12 + levelCount * 3) {
                        answerMode = (byte) (val & 0xFFF);
                    }
                    if (idx == 13 + levelCount * 3) {
                        pictureMode = (byte) (val & 0xFFF);
                    }
                    if (idx == 14 + levelCount * 3) {
                        solutionMode = (byte) (val & 0xFFF);
                    }
                    if (idx == 15 + levelCount * 3) {
                        praiseCount = (byte) (val & 0xFFF);
                    }
                    // Up to six per-pack text offsets follow; nextQuestion uses the first three.
                    if (idx >= 16 + levelCount * 3) {
                        textOffsets[idx - (16 + levelCount * 3)] = (short) (val & 0xFFF);
                    }
                    // Only a short with 0x4000 moves on to the next field.
                    if ((val & 16384) == 16384) {
                        idx++;
                    }
                }
            }
            try {
                configReader.close();
            } catch (Exception ex2) {
            }
        } catch (Exception e) {
        }
    }
    /**
     * Draws the two header strips and, as asked, question number and count, remaining time, or
     * gallery position.
     */
    public static void drawHeader(Graphics g, boolean showNum, boolean showTime, boolean showScore) {
        // The first strip is sprite 79: left cap, repeated middle frame and right cap.
        Engine.drawSprite(g, 0, 0, 79, 0);
        int span = screenWidth - Engine.spriteInfo[794] * 2;
        // The tile count is the width divided by tile width, rounded up, centred between the end
        // caps. For example, span 100 and tile 16 give 7 tiles starting at x = 10.
        int tileCount = (span - 1) / Engine.spriteInfo[794] + 1;
        int tileX = (span - tileCount * Engine.spriteInfo[794]) / 2 + Engine.spriteInfo[794];
        for (int idx = 0; idx < tileCount; idx++) {
            Engine.drawSprite(g, tileX + idx * Engine.spriteInfo[794], 0, 79, 1);
        }
        Engine.drawSprite(g, screenWidth - Engine.spriteInfo[794], 0, 79, 2);
        // The second strip sits below the first and uses sprites 76 and 77 as caps with sprite 78
        // tiled between them.
        int rowY = Engine.spriteInfo[795];
        Engine.drawSprite(g, 0, rowY, 76, 0);
        span = screenWidth - (Engine.spriteInfo[764] + Engine.spriteInfo[774]);
        tileCount = (span - 1) / Engine.spriteInfo[784] + 1;
        tileX = (span - tileCount * Engine.spriteInfo[784]) / 2 + Engine.spriteInfo[764];
        for (int idx = 0; idx < tileCount; idx++) {
            Engine.drawSprite(g, tileX + idx * Engine.spriteInfo[784], rowY, 78, 0);
        }
        Engine.drawSprite(g, screenWidth - Engine.spriteInfo[774], rowY, 77, 0);
        if (showNum) {
            Engine.drawSprite(g, 2 * scaleNum / scaleDen, hudTop * scaleNum / scaleDen, 82, 0);
            Engine.drawText(g, 4 * scaleNum / scaleDen + Engine.spriteInfo[824], hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + questionNo, 99, 0, 86, 0, 0);
            // The separator goes after the number's digits: questions 1 to 9 take one digit width
            // and 10 to 109 two, from (questionNo + 90) / 100 + 1.
            Engine.drawSprite(g, 4 * scaleNum / scaleDen + Engine.spriteInfo[824] + ((questionNo + 90) / 100 + 1) * Engine.spriteInfo[864], hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[875]) / 2, 87, 0);
            Engine.drawText(g, 4 * scaleNum / scaleDen + Engine.spriteInfo[824] + ((questionNo + 90) / 100 + 1) * Engine.spriteInfo[864] + Engine.spriteInfo[874], hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + questionCount, 99, 0, 86, 0, 0);
        }
        if (showTime) {
            Engine.drawSprite(g, screenWidth - 4 * scaleNum / scaleDen - 3 * Engine.spriteInfo[864] - Engine.spriteInfo[874] - Engine.spriteInfo[814], hudTop * scaleNum / scaleDen, 81, 0);
            // With 10 seconds or less left, the time shows for 6 of every 10 frames and so blinks;
            // in the zoom view it stays on.
            if (timeLeft % 10 < 6 || timeLeft > 100 || Engine.canvas.state == 83) {
                Engine.drawText(g, (screenWidth - 2 * scaleNum / scaleDen - 3 * Engine.spriteInfo[864] - Engine.spriteInfo[874]), hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + (timeLeft / 600), 99, 0, 86, 0, 0);
                Engine.drawSprite(g, (screenWidth - 2 * scaleNum / scaleDen - 2 * Engine.spriteInfo[864] - Engine.spriteInfo[874]), hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[875]) / 2, 87, 1);
                // Seconds below 10 get a leading zero: 50 frames reads 0:05.
                if ((timeLeft % 600) < 100) {
                    Engine.drawText(g, (screenWidth - 2 * scaleNum / scaleDen - 2 * Engine.spriteInfo[864]), hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "0" + (timeLeft % 600 / 10), 99, 0, 86, 0, 0);
                } else {
                    Engine.drawText(g, (screenWidth - 2 * scaleNum / scaleDen - 2 * Engine.spriteInfo[864]), hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + (timeLeft % 600 / 10), 99, 0, 86, 0, 0);
                }
            }
        }
        if (showScore) {
            // Half the width of both numbers plus a separator, used to centre them; gallery index
            // 9 is shown as 10 and counted as two digits.
            short halfWidth = (short) (((galleryIndex + 91) / 100 + 1 + ((rewardCount + 91) / 100 + 1) + 1) * Engine.spriteInfo[864] / 2);
            Engine.drawText(g, (screenWidth / 2 - halfWidth), hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + (galleryIndex + 1), 99, 0, 86, 0, 0);
            Engine.drawSprite(g, (screenWidth / 2 - halfWidth + ((galleryIndex + 91) / 100 + 1) * Engine.spriteInfo[864]), hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[875]) / 2, 87, 0);
            Engine.drawText(g, (screenWidth / 2 - halfWidth + ((galleryIndex + 91) / 100 + 1) * Engine.spriteInfo[864] + Engine.spriteInfo[874]), hudTop * scaleNum / scaleDen + (Engine.spriteInfo[815] - Engine.spriteInfo[865]) / 2, "" + rewardCount, 99, 0, 86, 0, 0);
        }
    }
    /**
     * Draws a title band of sprite 12 rows tall enough for one line of font 2, then the text
     * centred in it.
     */
    public static void drawTitle(Graphics g, String text) {
        int rows = 1;
        int height = Engine.fontHeight(2) + 1 * scaleNum / scaleDen;
        // The first row starts above the screen by the part that does not fill a whole tile.
        // Height 20 with 8-pixel tiles starts at -4 and draws four rows at -4, 4, 12 and 20.
        int y = height % Engine.spriteInfo[125];
        if (y != 0) {
            y -= Engine.spriteInfo[125];
        }
        while (height > 0) {
            height -= Engine.spriteInfo[125];
            rows++;
        }
        int frame = 0;
        for (int idx = 0; idx < rows; idx++) {
            int tileCount;
            int tileX;
            // The last row uses frames 16 to 18 and the others frames 0 to 2.
            if (idx == rows - 1) {
                frame = 16;
            }
            Engine.drawSprite(g, 0, y, 12, frame);
            int span = screenWidth - Engine.spriteInfo[124] * 2;
            tileCount = (span - 1) / Engine.spriteInfo[124] + 1;
            tileX = (span - tileCount * Engine.spriteInfo[124]) / 2 + Engine.spriteInfo[124];
            for (int j = 0; j < tileCount; j++) {
                Engine.drawSprite(g, tileX + j * Engine.spriteInfo[124], y, 12, frame + 1);
            }
            Engine.drawSprite(g, screenWidth - Engine.spriteInfo[124], y, 12, frame + 2);
            y += Engine.spriteInfo[125];
        }
        Engine.drawText(g, screenWidth / 2, scaleNum / scaleDen, text, 2, 1, 0, palette[28], palette[28]);
    }
    /**
     * Draws sprite 80 along the bottom: left cap, tiled middle and right cap, centred like the
     * header.
     */
    public static void drawFooter(Graphics g) {
        int y = screenHeight - Engine.spriteInfo[805];
        Engine.drawSprite(g, 0, y, 80, 0);
        int span = screenWidth - Engine.spriteInfo[804] * 2;
        int tileCount = (span - 1) / Engine.spriteInfo[804] + 1;
        int tileX = (span - tileCount * Engine.spriteInfo[804]) / 2 + Engine.spriteInfo[804];
        for (int idx = 0; idx < tileCount; idx++) {
            Engine.drawSprite(g, tileX + idx * Engine.spriteInfo[804], y, 80, 1);
        }
        Engine.drawSprite(g, screenWidth - Engine.spriteInfo[804], y, 80, 2);
    }
    /**
     * Sprite 2 holds the softkey labels: frame 0 left, 3 clear, 2 right; sprite 14 holds the menu
     * softkey frames.
     */
    public static void drawLeftSoftkey(Graphics g) {
        Engine.drawSprite(g, 2, screenHeight - Engine.spriteInfo[25], 2, 0);
    }
    public static void drawClearSoftkey(Graphics g) {
        Engine.drawSprite(g, 2, screenHeight - Engine.spriteInfo[25], 2, 3);
    }
    public static void drawMenuSoftkey(Graphics g, short type) {
        Engine.drawSprite(g, 2, screenHeight - Engine.spriteInfo[145], 14, type);
    }
    public static void drawRightSoftkey(Graphics g) {
        Engine.drawSprite(g, screenWidth - 1 - Engine.spriteInfo[24], screenHeight - Engine.spriteInfo[25], 2, 2);
    }
    /**
     * Fills the rectangle from x1, y1 to x2, y2 in the colour of panel type 4, 5, 6 or 10, then
     * outlines it in palette[43]. Other types keep whatever colour was set before.
     */
    public static void drawPanel(Graphics g, int type, short x1, short y1, short x2, short y2) {
        int w = x2 - x1;
        int h = y2 - y1;
        if (type == 4) {
            g.setColor(palette[39]);
        }
        if (type == 5) {
            g.setColor(palette[40]);
        }
        if (type == 6) {
            g.setColor(palette[41]);
        }
        if (type == 10) {
            g.setColor(palette[42]);
        }
        g.fillRect(x1, y1, w - 1, h - 1);
        g.setColor(palette[43]);
        g.drawRect(x1, y1, w - 1, h - 1);
    }
}
