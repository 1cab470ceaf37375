import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] tempValues;
    private static int currentState;
    private static int previousState;
    private static boolean paused;
    private static byte[] chunkTRNS = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] bufferA = new byte[1277890];
    private static byte[] bufferB = new byte[1277890];
    private static int screenWidth;
    private static int screenHeight;
    private static int tickCount;
    private static int frameTime;
    private static int frameDelay;
    private static byte[] saveData;
    private static short[] menuStates;
    private static int keyState;
    private static int keyPressed;
    private static int keyReleased;
    private static int pointerX;
    private static int pointerY;
    private static String[] stringTable = new String[250];
    private static int stringCount = 0;
    private static boolean inGame;
    private static int menuIndex;
    private static int[] menuSelections = new int[5];
    private static int menuCount;
    private static int pendingLabel;
    private static int menuScroll;
    private static int[] rankingValues;
    private static String[] rankingNames;
    private static int rankingCount;
    private static short[] soundQueue = new short[80];
    private static boolean gameLost;
    private static String statusText;
    private static int ballX;
    private static int ballVelX;
    private static int ballY;
    private static int ballVelY;
    private static int selectedItem;
    private static String buildTag;
    private static boolean altMode;
    private static int altModeId;
    private static boolean menuActive;
    private static int[] starSprites;
    private static int[] starSpeeds;
    private static int[] starX;
    private static int[] starY;
    private static int[] levelLayout;
    private static int[] levelScript;
    private static int[] stageTargets;
    private static int gameMode;
    private static boolean roundEnded;
    private static boolean roundWon;
    private static boolean roundLost;
    private static boolean showIntro;
    private static boolean showTutorial;
    private static short columns;
    private static int bonusScore;
    private static int bonusCount;
    private static boolean bonusActive;
    private static boolean returningToMenu;
    private static int endState;
    private static boolean resumeSaved;
    private static PlayerState player;
    private static int hudScore;
    private static int hudTarget;
    private static int hudTime;
    private static int hudStage;
    private static int hudCombo;
    private static int hudBonus;
    private static int hudFlash;
    private static int hudShake;
    private static int hudFade;
    private static int scrollX;
    private static int scrollY;
    private static int cursorCol;
    private static int cursorRow;
    private static int prevCursorCol;
    private static int prevCursorRow;
    private static int cursorBlink;
    private static int dragDistance;
    private static int iconX;
    private static int iconY;
    private static int shakeOffsetX;
    private static int shakeOffsetY;
    private static int zoom;
    private static int zoomVelocity;
    private static int hintTimer;
    private static int currentTheme;
    private static boolean hintVisible;
    private static int[] bonusPositions;
    private static int[] bonusPhases;
    private static int[] bonusValues;
    private static int[] bonusTiers;
    private static int pendingSwap;
    private static int swapTimer;
    private static boolean swapping;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static int fallTimer;
    private static int fallCount;
    private static int refillTimer;
    private static int multiplier;
    private static int multiplierTimer;
    private static int chainMultiplier;
    private static int chainTimer;
    private static int waveIndex;
    private static int waveCount;
    private static Tile[] tiles;
    private static int[] stageValues;
    private static int[] neighbors;
    private static int[] neighborFlags;
    private static int activeLayer;
    private static int scriptStart;
    private static int scriptPos;
    private static int[] bonusTable;
    private static boolean piecesMoving;
    private static boolean piecesSettled;
    private static int pieceCount;
    private static Piece[] pieces;
    private static Particle[] particles;
    private static Effect[] effects;
    private static int effectCount;
    private static int scriptCount;

    /**
     * Labels 7 to 12 set buildTag from string labelId + 26 and return string labelId + 32, so 9
     * gives 35 and 41. For labels 20 to 23 the tag string is 187, 188, 189 and 181, the mode that
     * finishGame maps to that label. Labels 13, 14 and unknown ids leave buildTag unchanged;
     * unknown ids return an empty string.
     */
    private static String getLabel2(int labelId) {
        switch (labelId) {
            case 7:
                buildTag = stringTable[33].toUpperCase();
                return stringTable[39];
            case 8:
                buildTag = stringTable[34].toUpperCase();
                return stringTable[40];
            case 9:
                buildTag = stringTable[35].toUpperCase();
                return stringTable[41];
            case 10:
                buildTag = stringTable[36].toUpperCase();
                return stringTable[42];
            case 11:
                buildTag = stringTable[37].toUpperCase();
                return stringTable[43];
            case 12:
                buildTag = stringTable[38].toUpperCase();
                return stringTable[44];
            case 13:
                return stringTable[45];
            case 14:
                return stringTable[45];
            case 20:
                buildTag = stringTable[187].toUpperCase();
                return buildMenuText(labelId);
            case 21:
                buildTag = stringTable[188].toUpperCase();
                return buildMenuText(labelId);
            case 22:
                buildTag = stringTable[189].toUpperCase();
                return buildMenuText(labelId);
            case 23:
                buildTag = stringTable[181].toUpperCase();
                return buildMenuText(labelId);
            default:
                return "";
        }
    }

    // Moves the ball over the scrolling background, bouncing off the screen edges.
    private static void animateBall() {
        scrollBackground();
        // Positions are fixed point, with 8192 spanning the whole screen (see the shift by 13
        // below). The extra 2 * frameTime pulls the ball downward every frame.
        ballX += ballVelX * frameTime;
        ballY = ballY + ballVelY * frameTime + 2 * frameTime;
        // The bound lies 819200 / screenWidth units past the edge, which is always about 100
        // pixels. On a 240 pixel screen that is 3413 units, and 11605 * 240 >> 13 = 339. Testing
        // the velocity sign turns the ball once, not on every frame it stays outside.
        if (ballX > 8192 + 819200 / screenWidth && ballVelX > 0) {
            ballVelX = -ballVelX;
            // Each side bounce drops the ball 128 units (1/64 of the screen height) and picks a
            // new vertical speed that keeps its direction.
            ballY += 128;
            if (ballVelY > 0) {
                ballVelY = nextRandom() % 4 + 4;
            } else {
                ballVelY = -(nextRandom() % 4 + 4);
            }
        }
        if (ballX < -(819200 / screenWidth) && ballVelX < 0) {
            ballVelX = -ballVelX;
            ballY += 128;
            if (ballVelY > 0) {
                ballVelY = nextRandom() % 4 + 4;
            } else {
                ballVelY = -(nextRandom() % 4 + 4);
            }
        }
        // The top and bottom bounds sit the same 100 pixels outside the screen.
        if (ballY > 8192 + 819200 / screenHeight && ballVelY > 0) {
            ballVelY = -ballVelY;
        }
        if (ballY < -(819200 / screenHeight) && ballVelY < 0) {
            ballVelY = -ballVelY;
        }
        int x = ballX * screenWidth >> 13;
        int y = ballY * screenHeight >> 13;
        drawSprite(28, x, y, 3, 0);
        drawSprite(29, x - 18, y - 18, 3, 0);
        drawSprite(29, x + 18, y - 18, 3, 4);
        drawSprite(30, x - 18, y - 18, 3, 0);
        drawSprite(30, x + 18, y - 18, 3, 0);
        drawSprite(31, x, y + 9, 17, 0);
    }

    private static void initGame() {
        stopAllSounds();
        loadResourceGroup(3);
        currentTheme = -1;
        // Runs before player and stageTargets are set up for this game.
        selectTheme();
        loadStrings(2);
        menuActive = false;
        inGame = true;
        bonusValues = new int[4];
        bonusTiers = new int[4];
        bonusPositions = new int[4];
        bonusPhases = new int[4];
        levelLayout = readInts(0, 1100, 244, (int[]) null);
        player = new PlayerState();
        tiles = new Tile[30];
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = new Tile();
        }
        (stageValues = new int[5])[0] = 142;
        stageValues[1] = 239;
        stageValues[2] = 286;
        stageValues[3] = 95;
        stageValues[4] = 262;
        neighbors = new int[180];
        neighborFlags = new int[180];
        for (int i = 0; i < neighbors.length; i++) {
            neighbors[i] = -1;
            neighborFlags[i] = -1;
        }
        bonusTable = readInts(0, 236, 864, (int[]) null);
        activeLayer = 1;
        scriptStart = -1;
        scriptPos = -1;
        pieces = new Piece[50];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new Piece();
        }
        piecesMoving = false;
        piecesSettled = false;
        pieceCount = 0;
        particles = new Particle[500];
        for (int i = 0; i < particles.length; i++) {
            particles[i] = new Particle();
        }
        effects = new Effect[10];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new Effect();
        }
        stageTargets = readInts(0, 2144, 160, (int[]) null);
        zoom = 512;
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        zoomVelocity = 0;
        dragDistance = 0;
        hintTimer = 0;
        hintVisible = false;
        bonusValues[0] = pickTierOneValue();
        bonusValues[1] = pickTierTwoValue();
        bonusValues[2] = pickTierTwoValue();
        bonusValues[3] = pickTierThreeValue();
        bonusTiers[0] = 1;
        bonusTiers[1] = 2;
        bonusTiers[2] = 2;
        bonusTiers[3] = 3;
        // Positions fall in 0 to 32764 in steps of 4; phases fall in 0 to 255.
        bonusPositions[0] = (nextRandom() & 0x1fff) << 2;
        bonusPositions[1] = (nextRandom() & 0x1fff) << 2;
        bonusPositions[2] = (nextRandom() & 0x1fff) << 2;
        bonusPositions[3] = (nextRandom() & 0x1fff) << 2;
        bonusPhases[0] = nextRandom() & 0xff;
        bonusPhases[1] = nextRandom() & 0xff;
        bonusPhases[2] = nextRandom() & 0xff;
        bonusPhases[3] = nextRandom() & 0xff;
        waveIndex = 0;
        waveCount = 1;
        pendingSwap = -1;
        swapTimer = 0;
        swapping = false;
        dragStartX = 0;
        dragStartY = 0;
        dragX = 0;
        dragY = 0;
        multiplier = 1;
        multiplierTimer = 0;
        chainMultiplier = 1;
        chainTimer = 0;
        fallTimer = 0;
        fallCount = 0;
        refillTimer = 0;
        initRound();
        cursorCol = 0;
        cursorRow = 0;
        // In altMode the cursor starts one row above the board, at row -1. The column is then set
        // to -3, outside columns 0 to 4, in every mode.
        if (altMode) {
            cursorRow--;
        }
        cursorBlink = 0;
        cursorCol = -3;
        prevCursorCol = -3;
        prevCursorRow = cursorRow;
        scrollX = 0;
        scrollY = 0;
        effectCount = 0;
        columns = 5;
        bonusScore = 0;
        endState = 0;
        showIntro = false;
        gameLost = false;
        bonusCount = 0;
        bonusActive = false;
        returningToMenu = false;
        player.timeLimit = 0;
        player.hardMode = false;
        player.energy = 14;
        player.maxEnergy = 14;
        player.score = 0;
        player.alive = true;
        player.bonusPoints = 1000;
        player.shielded = false;
        player.frozen = false;
        player.combo = 0;
        player.maxCombo = 0;
        player.chain = 0;
        player.maxChain = 0;
        player.chainActive = false;
        player.progress = 0;
        player.target = 0;
        player.collected = 0;
        player.moves = 0;
        player.misses = 0;
        player.paused = false;
        player.boosted = false;
        player.timeBonus = 2000;
        player.selectedTile = -1;
        player.startTime = (int) (System.currentTimeMillis() / 1000L);
        int best = -1;
        // Mode 190 loads no rankings, so bestScore stays -1.
        if (gameMode != 190) {
            switch (gameMode) {
                case 181:
                    loadRankings(3);
                    break;
                case 188:
                    loadRankings(1);
                    break;
                case 189:
                    loadRankings(2);
                    break;
                default:
                    loadRankings(0);
                    break;
            }
            // the best score is the first entry whose flag is set
            for (int i = 0; i < 10; i++) {
                // Values sit at indices 0 to 9 and flags at 20 to 29. If no flag is set, best ends
                // as the tenth value.
                int flag = rankingValues[i + 20];
                best = rankingValues[i];
                if (flag != 0) {
                    break;
                }
            }
            // Names 0 to 19 and both arrays are released once best is taken.
            if (rankingValues != null) {
                for (int i = 0; i < 20; i++) {
                    rankingNames[i] = null;
                }
                rankingValues = null;
                rankingNames = null;
            }
        }
        player.bestScore = best;
        player.newRecord = false;
        player.matches = 0;
        player.clears = 0;
        player.bombs = 0;
        player.swaps = 0;
        player.hints = 0;
        player.shuffles = 0;
        player.stageIndex = 0;
        player.stage = 1;
        player.bombArmed = false;
        player.bombTimer = 0;
        player.freezeActive = false;
        player.freezeTimer = 0;
        player.warningShown = false;
        player.firstMove = true;
        player.levelUp = false;
        player.timeUp = false;
        player.stuck = false;
        player.stuckTimer = 0;
        player.scoreShown = 0;
        player.scoreStep = 0;
        player.flashTimer = 0;
        player.shakeTimer = 0;
        player.shakeX = 0;
        player.shakeY = 0;
        player.fadeTimer = 0;
        player.dropTimer = 0;
        player.idleTimer = 0;
        player.scale = 8192;
        player.angle = 0;
        player.gameOver = false;
        player.cursorX = 0;
        player.cursorY = 0;
        player.targetX = 0;
        player.targetY = 0;
        hudScore = 0;
        hudTarget = 0;
        hudTime = 0;
        hudStage = 0;
        hudCombo = 0;
        hudBonus = 0;
        hudFlash = 0;
        hudShake = 0;
        hudFade = 0;
        // continuing a saved stage
        if (gameMode == 183) {
            // The resumed stage plays as mode 181. Its target is the previous stage's: stage 3
            // reads stageTargets[1], and stage 1 keeps target 0.
            gameMode = 181;
            player.stage = saveData[4];
            player.stageIndex = (byte) (player.stage - 1);
            if (player.stageIndex > 0 && player.stageIndex < stageTargets.length) {
                player.target = stageTargets[player.stageIndex - 1];
            }
            // hardMode was cleared above, so here the tutorial shows for stages below 5.
            if (player.stage < 5 && (!player.hardMode || player.stage < 3)) {
                showTutorial = true;
            } else {
                showTutorial = false;
            }
            StringBuffer buffer = new StringBuffer();
            // Fills placeholder 1 of string 249 with the stage number.
            buffer.append(replacePlaceholder(stringTable[249], new StringBuffer().append("").append(player.stage).toString(), 1));
            showMessage(buffer.toString(), 1235, true, false);
        }
        // Must follow the 183 conversion, so that a resumed stage gets mode 181's limit of 10000.
        switch (gameMode) {
            case 181:
                player.timeLimit = 10000;
                break;
            case 186:
            case 187:
                player.timeLimit = 10000;
                break;
            case 189:
                player.timeLimit = 6000;
                break;
            case 190:
                player.timeLimit = 6000;
                break;
            default:
                player.timeLimit = 8000;
                break;
        }
        player.needsRedraw = true;
        // The board is reset and rebuilt before a saved game is loaded, so the saved state is
        // applied over a fresh board. resumeSaved is cleared so the next start builds a new game.
        resetObjects();
        buildBoard();
        if (resumeSaved) {
            loadSavedGame();
            switch (gameMode) {
                case 186:
                    showTutorial = true;
                    break;
                default:
                    break;
            }
            applySavedGame();
            resumeSaved = false;
        } else {
            // Only a new game shows the intro.
            showIntro = true;
        }
        cleanUp();
        roundEnded = false;
        roundWon = false;
        roundLost = false;
        saveData[14] = 1;
        resetClock();
    }

    /**
     * Releases every per-game array and object before resource group 3 and string group 2, which
     * initGame loaded, are unloaded. player is null afterwards.
     */
    private static void finishGame() {
        if (endState != 8) {
            menuStates[2854] = 0;
        } else {
            menuStates[2854] = 2;
        }
        // saveData[4] holds the stage that initGame resumes in mode 183. The menu entries are
        // switched depending on whether such a stage exists.
        if (saveData[4] > 0) {
            menuStates[2970] = 2;
            menuStates[2974] = 0;
            menuStates[2978] = 0;
            menuStates[2982] = 0;
        } else {
            menuStates[2970] = 0;
            menuStates[2974] = 2;
            menuStates[2978] = 2;
            menuStates[2982] = 2;
        }
        if (levelScript != null) {
            levelScript = null;
        }
        if (levelLayout != null) {
            levelLayout = null;
        }
        if (stageTargets != null) {
            stageTargets = null;
        }
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = null;
        }
        tiles = null;
        stageValues = null;
        neighbors = null;
        neighborFlags = null;
        bonusTable = null;
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = null;
        }
        pieces = null;
        for (int i = 0; i < particles.length; i++) {
            particles[i] = null;
        }
        particles = null;
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        effects = null;
        bonusValues = null;
        bonusTiers = null;
        bonusPositions = null;
        bonusPhases = null;
        player = null;
        cleanUp();
        endRound();
        unloadResourceGroup(3);
        clearStrings(2);
        cleanUp();
        returningToMenu = true;
        selectedItem = -1;
        // A label is queued only after endState 8 outside mode 190: 187 gives 20, 188 gives 21,
        // 181 gives 23, and any other mode gives 22.
        if (gameMode != 190 && endState == 8) {
            if (gameMode == 187) {
                pendingLabel = 20;
                return;
            }
            if (gameMode == 188) {
                pendingLabel = 21;
                return;
            }
            if (gameMode == 181) {
                pendingLabel = 23;
                return;
            }
            pendingLabel = 22;
        }
    }

    /**
     * Font 7 is drawn 2 pixels higher; all other fonts are drawn at y.
     */
    private static void drawLabel(int font, String text, int x, int y, int anchor) {
        if (font == 7) {
            drawText(font, text, x, y - 2, anchor);
            return;
        }
        drawText(font, text, x, y, anchor);
    }

    /**
     * Star x uses a wider scale than y: 32768 spans the screen width (shift 15), while 8192 spans
     * the height (shift 13). Sprite and speed come from i & 3, so the 16 stars form four groups of
     * four.
     */
    private static void scrollBackground() {
        for (int i = 0; i < 16; i++) {
            int x = starX[i] * screenWidth >> 15;
            int y = starY[i] * screenHeight >> 13;
            drawSprite(starSprites[i & 3], x, y, 3, 0);
            starX[i] -= frameTime * starSpeeds[i & 3];
            // A star that has moved a quarter width past the left edge re-enters a quarter width
            // past the right edge.
            if (starX[i] < -8192) {
                starX[i] = (1 << 15) + 8192;
            }
        }
    }

    /**
     * The loop bounds 30, 50, 500 and 10 repeat the array sizes from initGame and must change with
     * them. Particles have only life cleared.
     */
    private static void resetObjects() {
        for (int i = 0; i < 30; i++) {
            tiles[i].offsetY = 0;
            tiles[i].offsetX = 0;
            tiles[i].selected = false;
            tiles[i].matched = false;
            tiles[i].falling = false;
            tiles[i].locked = false;
            tiles[i].highlighted = false;
            tiles[i].exploding = false;
            tiles[i].frozen = false;
            tiles[i].bomb = false;
            tiles[i].hidden = false;
            tiles[i].fixed = false;
            tiles[i].fallSpeed = 0;
            tiles[i].fallDistance = 0;
            tiles[i].timer = 0;
            tiles[i].locked = false;
            tiles[i].targetX = 0;
            tiles[i].targetY = 0;
            tiles[i].kind = 0;
            tiles[i].variant = -1;
            tiles[i].matchGroup = -1;
            tiles[i].rowGroup = -1;
            tiles[i].colGroup = -1;
            tiles[i].chainId = -1;
            tiles[i].frame = 0;
            tiles[i].visibility = 0;
        }
        for (int i = 0; i < 50; i++) {
            pieces[i].active = false;
            pieces[i].dying = false;
            pieces[i].timer = 0;
            pieces[i].tileIndex = -1;
            pieces[i].targetIndex = -1;
            pieces[i].sprite = -1;
            pieces[i].frame = -1;
            pieces[i].step = 0;
            pieces[i].linkPrev = -1;
            pieces[i].linkNext = -1;
            pieces[i].owner = -1;
            pieces[i].x = 0;
            pieces[i].y = 0;
            pieces[i].moving = false;
            pieces[i].landed = false;
            pieces[i].flipped = false;
            pieces[i].visible = false;
        }
        for (int i = 0; i < 500; i++) {
            particles[i].life = 0;
        }
        for (int i = 0; i < 10; i++) {
            effects[i].timer = 0;
            effects[i].tileIndex = -1;
            effects[i].sprite = -1;
            effects[i].frame = 0;
        }
    }

    private static void selectTheme() {
        // In altMode the theme follows altModeId instead of gameMode.
        int mode = gameMode;
        if (altMode) {
            mode = altModeId;
        }
        switch (mode) {
            case 181:
                // player.stage is read only while stageTargets is non-null. With stageTargets
                // null, mode 181 gets theme 0.
                if (stageTargets != null) {
                    // Stages 1 to 5 break out to theme 0. Stages 6-12 get theme 1, 13-18 theme 2,
                    // 19-24 theme 3, 25-30 theme 5, and later stages theme 4.
                    if (player.stage > 5) {
                        if (player.stage <= 12) {
                            applyTheme(1);
                            return;
                        }
                        if (player.stage <= 18) {
                            applyTheme(2);
                            return;
                        }
                        if (player.stage <= 24) {
                            applyTheme(3);
                            return;
                        }
                        if (player.stage <= 30) {
                            applyTheme(5);
                            return;
                        }
                        applyTheme(4);
                        return;
                    }
                    break;
                }
                applyTheme(0);
                return;
            case 187:
                applyTheme(0);
                return;
            case 188:
                applyTheme(2);
                return;
            case 189:
                applyTheme(4);
                return;
            case 190:
                applyTheme(1);
                return;
            default:
                break;
        }
        applyTheme(0);
    }

    /**
     * Draws only in altMode, 25 pixels from the left and bottom edges.
     */
    private static void drawCornerIcon() {
        if (altMode) {
            iconX = 25;
            iconY = screenHeight - 25;
            drawSprite(70, iconX, iconY, 3, 0);
            drawSprite(71, iconX, iconY, 3, 0);
        }
    }

    /**
     * Fills the 5 x 6 board column by column, top row first, so cell = col + row * columns. Each
     * cell gets six neighbour slots in clockwise order: 0 up, 1 upper right, 2 lower right, 3
     * down, 4 lower left, 5 upper left. Odd columns sit half a row higher than even ones.
     */
    private static void buildBoard() {
        if (altMode) {
            scriptCount = 0;
            scriptStart = levelLayout[0];
            levelScript = readInts(0, 1344, 800, (int[]) null);
        }
        for (int col = 0; col < columns; col++) {
            for (int row = 0; row < 6; row++) {
                int cell = col + row * columns;
                // Passes coordinates centred on the board: col - 2 runs from -2 to 2 and row - 2
                // from -2 to 3.
                initCell(cell, (byte) (col - 2), (byte) (row - 2));
                // preset layouts hold three values per cell, starting at cell 5
                if (altMode && cell >= 5 && cell <= 24 && levelLayout != null) {
                    // Index 0 of levelLayout is the script start read above, so cell 5 uses
                    // indices 1 to 3 and cell 7 uses 7 to 9.
                    int kind = levelLayout[(cell - 5) * 3 + 1];
                    int variant = levelLayout[(cell - 5) * 3 + 2];
                    boolean fixed = false;
                    if (levelLayout[(cell - 5) * 3 + 3] == 1) {
                        fixed = true;
                    }
                    if (scriptCount <= 36) {
                        tiles[cell].kind = (byte) kind;
                        tiles[cell].variant = variant;
                        tiles[cell].fixed = fixed;
                        tiles[cell].frame = tiles[cell].kind * 6 * 3;
                        tiles[cell].frame += tiles[cell].variant * 3;
                        tiles[cell].visibility = 100;
                    }
                }
                // six neighbour slots per cell on the hex grid, -1 where none
                if (row == 0) {
                    neighbors[cell * 6] = -1;
                } else {
                    neighbors[cell * 6] = cell - 5;
                }
                if (row == 5) {
                    neighbors[cell * 6 + 3] = -1;
                } else {
                    neighbors[cell * 6 + 3] = cell + 5;
                }
                // The edge tests use the literals 4 and 5 for the last column and row, and the
                // offsets 4, 5 and 6 assume five columns, so all of them hold only while columns
                // is 5.
                if (col == 4) {
                    neighbors[cell * 6 + 1] = -1;
                    neighbors[cell * 6 + 2] = -1;
                } else if ((col & 1) == 1) {
                    if (row == 0) {
                        neighbors[cell * 6 + 1] = -1;
                    } else {
                        neighbors[cell * 6 + 1] = cell - 4;
                    }
                    neighbors[cell * 6 + 2] = cell + 1;
                } else {
                    neighbors[cell * 6 + 1] = cell + 1;
                    if (row == 5) {
                        neighbors[cell * 6 + 2] = -1;
                    } else {
                        neighbors[cell * 6 + 2] = cell + 6;
                    }
                }
                if (col == 0) {
                    neighbors[cell * 6 + 5] = -1;
                    neighbors[cell * 6 + 4] = -1;
                } else if ((col & 1) == 1) {
                    if (row == 0) {
                        neighbors[cell * 6 + 5] = -1;
                    } else {
                        neighbors[cell * 6 + 5] = cell - 6;
                    }
                    neighbors[cell * 6 + 4] = cell - 1;
                } else {
                    neighbors[cell * 6 + 5] = cell - 1;
                    if (row == 5) {
                        neighbors[cell * 6 + 4] = -1;
                    } else {
                        neighbors[cell * 6 + 4] = cell + 4;
                    }
                }
                int above;
                // The cell above (cell - 5) is always built earlier in this column's top-down
                // pass. A tile of kind 8 above forces this tile's variant to 0.
                if ((above = neighbors[cell * 6]) != -1 && tiles[above].kind == 8) {
                    tiles[cell].variant = 0;
                }
                // Each kind spans 6 variants of 3 frames each, so kind 2, variant 4 starts at
                // frame 36 + 12 = 48.
                tiles[cell].frame = tiles[cell].kind * 6 * 3;
                tiles[cell].frame += tiles[cell].variant * 3;
                tiles[cell].visibility = 100;
            }
        }
    }
}
