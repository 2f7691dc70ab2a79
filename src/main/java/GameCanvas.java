/*
 * Runs the whole game on one full-screen Canvas. A background thread repaints about every 50 ms,
 * and each paint first advances the screen chosen by the static state value, then draws it. The
 * draw is skipped when that update moved to another state. changeState runs the exit work for the
 * old screen and the entry work for the new one, and it writes the progress record when leaving
 * the loading screen. During play, scene actors described in the flat sceneData array are bound to
 * a fixed pool of 80 shells, linked into active and free lists by index arrays, and are activated
 * or released as the camera's view rectangle crosses 256-pixel map cells. Loading, scripted
 * animations, screen effects and the two-byte saved progress all work through the same shared
 * static fields, so most methods assume a scene has been loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean loading = false;
    public static Graphics graphics;
    public static String url;
    public Image lastImage;
    public static String[] resourceNames = { "ui" };
    public static Image uiImage = null;
    public static boolean running;
    /**
     * Screen selector that paint dispatches on: 0 startup, 1 prompt and splash, 2 main menu, 3
     * loading, 4 gameplay, 5 a wait for the left soft key, 6 pause, 7 scrolling ending text, 8
     * game over, 9 help, 10 about, 11 settings, 12 exit confirmation, 13 level select, 100 closing
     * screen. Write it only through changeState, which also runs the teardown and setup for each
     * screen.
     */
    public static int state;
    /**
     * Set by changeState to the state being left; help, about, settings and exit return to it with
     * the left soft key, so each must be entered directly from the screen it should go back to.
     */
    public static int previousState;
    public static int nextState;
    /**
     * Scene whose animations loadAnimationSet treats as already resident; -1 means none. paint
     * sets it to -1 on every loading frame, so loading reads every animation the level's masks
     * name that is not already in memory.
     */
    public static int selectedIndex = -1;
    /**
     * Index of the scene to load; also the index into sceneOffsets and the pair of animationMasks
     * words. The main menu sets it to -1 and new game or level select set a real index before
     * loading.
     */
    public static int level = 0;
    public static Image background;
    /**
     * Overlay bits read by renderGame: 0x2 grows the black letterbox bars and 0x4 shrinks them,
     * 0x8 raises the full-screen fade and 0x10 lowers it. restartLevel clears all of them.
     */
    public static int effectFlags;
    public static int frameCounter;
    public static boolean vibrateEnabled;
    public static int bonusLevel;
    public static int animationTicks;
    public static Hero hero;
    public static int sceneIndex = 0;
    public static Animation[] animations;
    public static byte[] configFlags;
    public static int actorCount;
    /**
     * Every scene actor's record packed end to end as shorts; actor i starts at actorOffsets[i].
     * Word 2 holds its state bits, tested by updateActors, and words 10 to 13 hold its bounds as
     * left, top, right, bottom.
     */
    public static short[] sceneData;
    /**
     * One more entry than there are actors, so the last one marks the end of sceneData.
     */
    public static short[] actorOffsets;
    public static byte[] configKeys;
    public static byte[] configValues;
    /**
     * For each scene actor, the index of the shell in actors that currently plays it, or -1 while
     * it is inactive.
     */
    public static short[] actorSlots;
    /**
     * Map-cell mask of each scene actor's bounds, computed by enterLevel and used by updateActors
     * as a quick test before the exact overlap test.
     */
    public static long[] actorMasks;
    /**
     * nextActor and prevActor form two doubly linked lists over the 80 shell indices, one headed
     * by firstActive and one by firstFree, each ended by -1. Every shell is in exactly one of them
     * after resetActorPool.
     */
    public static int[] nextActor;
    public static int[] prevActor;
    public static int firstActive;
    public static int firstFree;
    /**
     * Singly linked draw order that drawActors rebuilds each frame, sorted by drawLayer.
     */
    public static int[] drawNext;
    /**
     * Cursor for the draw list, and during updateActors it also holds the saved next shell so the
     * walk survives an actor that releases itself while updating.
     */
    public static int drawIndex;
    /**
     * 80 reusable shells. When scene flag 1 is set, initActors fills them and puts the hero in
     * shell 0.
     */
    public static Actor[] actors = new Actor[80];
    public static boolean needsRedraw;
    public static boolean firstFrame;
    public static byte lastKey;
    /**
     * Frames since the last state change. paint increments it first, and scrolling text, the
     * stripe transition and the pulse wait all measure time with it.
     */
    public static int idleTicks;
    public static byte difficulty;
    public static Loader game;
    private static final String[][] soundPrompt;
    private static int splashStep;
    private static int splashTicks;
    /**
     * Key masks for the unlock sequence that updateMainMenu checks one per key press.
     */
    public static final int[] unlockKeys;
    public static int unlockIndex;
    public static boolean unlockAll;
    public static int menuCursor;
    /**
     * Only its length is read, as the main menu's item count of seven, matching mainMenuItems.
     */
    public static final int[] menuKeys;
    public static final String[] mainMenuItems;
    public static final String[] pauseMenuItems;
    public static byte subState;
    public static boolean hardMode;
    private static int scrollPages;
    public static int scrollPage;
    private static int barOffset;
    private static int fadeAlpha;
    private static int fadeStep;
    private static int dialogExitA;
    private static int dialogExitB;
    private static int dialogDirection;
    private static int dialogBoxHeight;
    private static int dialogBoxWidth;
    private static int dialogOffsetY;
    private static int dialogOffsetX;
    private static boolean dialogRelative;
    private static int dialogX;
    private static int dialogY;
    private static int dialogStepX;
    private static int dialogStepY;
    private static int dialogColor;
    private static boolean dialogActive;
    private static boolean dialogDone;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraX;
    public static int cameraY;
    /**
     * Camera rectangle in map pixels as left, top, right, bottom, refreshed by every updateCamera
     * call.
     */
    public static short[] viewRect;
    /**
     * Translates the transform index given to drawRegionClipped into the value passed to
     * drawRegion.
     */
    public static final int[] rotationMap;
    /**
     * Index into the anim arrays of the scripted animation in progress, or -1 when none runs;
     * while it is set the camera follows the animation instead of the target.
     */
    public static int currentSceneIndex;
    /**
     * Frame counter of the running animation; -1 means it has not started, so the next
     * stepAnimation call starts it.
     */
    public static int sceneStep;
    public static int animTick;
    public static int animCount;
    /**
     * Per animation: frame count in animFrames, part count in animSubs, the scene actor id of each
     * part in animPartIds, and each part's 9-byte entries in animData. All four are filled
     * together by loadAnimations.
     */
    public static short[] animFrames;
    public static byte[] animSubs;
    public static short[][] animPartIds;
    public static byte[][][] animData;
    /**
     * Scene actor index whose shell is taken out of scripted mode when an animation ends.
     */
    public static int playerSlot;
    /**
     * Actor whose parameter 16398 selects the camera mode during an animation; startAnimation and
     * stepAnimation read it without a null check.
     */
    public static Actor cameraFocus;
    public static String[] subtitle;
    private static int loadProgress;
    public static int sceneCount;
    /**
     * Byte offset of each scene inside the scene resource, with one extra entry after the last
     * scene.
     */
    public static int[] sceneOffsets;
    public static int animationCount;
    public static int configSize;
    /**
     * Two longs per scene, one bit per animation, read by loadAnimationSet and unloadAnimationSet.
     */
    public static long[] animationMasks;
    /**
     * Per-scene flags loaded with the scene and tested through hasFlag; bit 1 enables the actor
     * pool and hero, and bits 1, 2 or 4 let updateCamera move the camera.
     */
    public static int sceneFlags;
    /**
     * Snapshot of sceneData for retries after game over; its 4000 shorts cap how large a scene's
     * data may be for saveSceneState to copy it.
     */
    public static short[] savedSceneData;
    /**
     * The first 18 entries keep hero vitals, saved only on difficulty 1, and the last 7 keep
     * statCounters 0 to 6.
     */
    public static int[] savedVars;
    public static int maxLevel;
    public static int savedLevel;
    public boolean pausedByHide = false;
    public boolean exitedByHide = false;
    /**
     * Queued lines as five ints each, colour then x1, y1, x2, y2 in map pixels, so its 30 ints
     * hold six lines; lineCount is how many are queued and drawLines drains them.
     */
    public static int[] lineBuffer;
    public static int lineCount;
    public static int slideOffset;
    public static int slideDir;
    public static Image aimImage;
    public static int fadeValue;
    public static boolean fadeUp;
    public static int fadeCycles;
    /**
     * Set by paint to the array returned by getEventFlags, which is eventFlags itself, so
     * setEventFlag changes made during a frame are seen by drawEffects in that same frame.
     */
    public static int[] pendingEvents;
    /**
     * 19 event slots; a positive value turns on the matching effect in drawEffects, and
     * setEventFlag ignores any index outside 0 to 18.
     */
    private static int[] eventFlags;
    /**
     * 14 counters, of which only the first 7 are cleared by clearStatCounters and kept in
     * savedVars.
     */
    public static int[] statCounters;
    public static int menuTimer;
    public static int hintTimer;
    public static int vibrateTimer;
    public static int quakeTimer;
    /**
     * Sizes every particle array; rain uses all 120 entries, snow only the first snowCount.
     */
    public static int particleCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleSpeed;
    private static int[] particleDx;
    private static byte[] particleType;
    private static int windDir;
    private static int windTimer;
    private static boolean particlesReady;
    private static boolean snowReady;
    public static boolean particlesEnabled;
    public static int rainSpeedBase;
    public static int rainSpeedVar;
    public static int spawnInterval;
    public static int snowCount;
    public static int effectSlots;
    public static int popupId;
    public static boolean popupShown;
    /**
     * effectSlots rows of nine ints; column 0 is the effect kind and 0 marks a free row for
     * addEffect.
     */
    public static int[][] effectTable;
    public static String[] popupLines;
    public static String[] popupText;
    public static int popupX1;
    public static int popupY;
    public static int popupX2;
    public static int popupTimer;
    /**
     * Set to ask the next gameplay update to move on to the next level.
     */
    public static boolean pendingLevelEnd;
    public static boolean shakeActive;
    public static int shakeTicks;
    public static int shakeOffset;

    static {
        nextActor = new int[80];
        prevActor = new int[80];
        drawNext = new int[80];
        needsRedraw = true;
        firstFrame = true;
        lastKey = -1;
        soundPrompt = new String[][] { { "需要声音吗？" } };
        unlockKeys = new int[] { 256, 512, 256, 512 };
        GameCanvas.unlockAll = false;
        menuKeys = new int[] { 0, 1, 2, 3, 4, 6, 7 };
        mainMenuItems = new String[] { "新游戏", "继续游戏", "更多游戏", "帮助", "关于", "设置", "退出" };
        pauseMenuItems = new String[] { "继续游戏", "返回主菜单", "帮助", "关于" };
        GameCanvas.hardMode = false;
        GameCanvas.scrollPage = 0;
        // 88 and 102 are the half-screen offsets that updateCamera subtracts, so this initial
        // target places the camera at the map origin.
        GameCanvas.cameraTargetX = 88;
        GameCanvas.cameraTargetY = 102;
        GameCanvas.viewRect = new short[4];
        rotationMap = new int[] { 0, 6, 3, 5, 2, 1, 7, 4 };
        GameCanvas.savedSceneData = new short[4000];
        GameCanvas.savedVars = new int[25];
        GameCanvas.maxLevel = 1;
        GameCanvas.savedLevel = 0;
        GameCanvas.lineBuffer = new int[30];
        GameCanvas.fadeUp = true;
        GameCanvas.eventFlags = new int[19];
        GameCanvas.statCounters = new int[14];
        GameCanvas.particleCount = 120;
        GameCanvas.particleX = new int[GameCanvas.particleCount];
        GameCanvas.particleY = new int[GameCanvas.particleCount];
        GameCanvas.particleSpeed = new int[GameCanvas.particleCount];
        GameCanvas.particleDx = new int[GameCanvas.particleCount];
        GameCanvas.particleType = new byte[GameCanvas.particleCount];
        GameCanvas.particlesReady = false;
        GameCanvas.snowReady = false;
        GameCanvas.particlesEnabled = true;
        GameCanvas.rainSpeedBase = 10;
        GameCanvas.rainSpeedVar = 3;
        GameCanvas.spawnInterval = 20;
        GameCanvas.snowCount = 30;
        GameCanvas.effectSlots = 4;
        GameCanvas.popupId = -1;
        GameCanvas.popupShown = false;
        effectTable = new int[GameCanvas.effectSlots][9];
        GameCanvas.popupTimer = -1;
        GameCanvas.pendingLevelEnd = false;
        GameCanvas.shakeActive = false;
        GameCanvas.shakeTicks = 0;
        GameCanvas.shakeOffset = 0;
    }

    public static final boolean hasFlag(final byte flag) {
        // The byte mask is widened to int before the AND, so the flags used here are 1, 2 and 4 of
        // the low bits of sceneFlags.
        return (GameCanvas.sceneFlags & flag) != 0x0;
    }
    
    /**
     * Both state fields start at -1 so that changeState(0) runs no exit work and records no real
     * previous screen. The config is read before the first state change because later screens use
     * sceneCount and the animation masks, and the game thread starts last so paint never sees a
     * half-built canvas.
     */
    public GameCanvas() {
        this.setFullScreenMode(true);
        Screen.init();
        GameCanvas.running = true;
        GameCanvas.nextState = -1;
        GameCanvas.state = -1;
        GameCanvas.previousState = -1;
        loadConfig();
        changeState(0);
        new Thread(this).start();
    }
    
    /**
     * Runs only when scene flag 1 is set. It gives all 80 shells a fresh MonsterSprite on every
     * call, then reuses the existing hero in shell 0, so the hero keeps its object across levels
     * while every other shell is replaced.
     */
    public static final void initActors() {
        if (hasFlag((byte)1)) {
            for (int i = 0; i < GameCanvas.actors.length; ++i) {
                GameCanvas.actors[i] = new MonsterSprite();
            }
            if (GameCanvas.hero == null) {
                GameCanvas.hero = new Hero();
            }
            GameCanvas.actors[0] = GameCanvas.hero;
        }
    }
    
    private static void loadLogo() {
        GameCanvas.background = Images.load("logo", false);
    }
    
    private static void unloadLogo() {
        GameCanvas.background = null;
    }
    
    /**
     * Called on every startup frame. It reloads the progress record each time, ignoring any
     * failure, creates the Loader only once and marks it running, and leaves for the main menu
     * only once Loader.running is false.
     */
    private static void initSplash() {
        try {
            loadProgress();
        }
        catch (Exception ex) {}
        if (GameCanvas.game == null) {
            GameCanvas.game = new Loader(CMIDlet.instance, CMIDlet.display);
            Loader.running = true;
        }
        if (!Loader.running) {
            changeState(2);
        }
    }
    
    private static void drawWhiteScreen(final Graphics graphics) {
        clearScreen(graphics, 16777215);
    }
    
    private static void loadBackground() {
        if (GameCanvas.background == null) {
            GameCanvas.background = Images.load("beijing01", false);
        }
        GameCanvas.splashStep = 0;
        GameCanvas.splashTicks = 0;
    }
    
    private static void unloadBackground() {
        GameCanvas.background = null;
    }
    
    /**
     * Step 0 waits for either soft key or fire, and both answers only move to step 1; the choice
     * is not recorded here. Step 1 goes to the main menu on any key.
     */
    private static void updateSplash() {
        switch (GameCanvas.splashStep) {
            case 0: {
                if (Keys.isPressed(Keys.RIGHT_SOFT) || Keys.isPressed(Keys.FIRE)) {
                    ++GameCanvas.splashStep;
                    return;
                }
                if (Keys.isPressed(Keys.LEFT_SOFT)) {
                    ++GameCanvas.splashStep;
                    return;
                }
                break;
            }
            case 1: {
                if (Keys.anyPressed()) {
                    changeState(2);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Step 0 centres the prompt lines vertically: with one line and a line height of 16 on a
     * 208-pixel screen the first line starts at (208 - 16) >> 1 = 96. Anchors 17, 36 and 40 are
     * HCENTER|TOP, BOTTOM|LEFT and BOTTOM|RIGHT, placing the two answers in the bottom corners.
     */
    private static void drawSplash(final Graphics graphics) {
        clearScreen(graphics, 0);
        switch (GameCanvas.splashStep) {
            case 0: {
                final int n = GameCanvas.soundPrompt[GameCanvas.splashStep].length * Fonts.lineHeight;
                int n2 = (Screen.screenHeight - n >> 1);
                graphics.setColor(16777215);
                for (int i = 0; i < GameCanvas.soundPrompt[GameCanvas.splashStep].length; ++i) {
                    graphics.drawString(GameCanvas.soundPrompt[GameCanvas.splashStep][i], 88, n2, 17);
                    n2 += Fonts.lineHeight;
                }
                graphics.setColor(16777215);
                graphics.drawString("是", 0, Screen.screenHeight, 36);
                graphics.drawString("否", Screen.screenWidth, Screen.screenHeight, 40);
                break;
            }
            case 1: {
                graphics.drawImage(GameCanvas.background, 88, 102, 3);
                ++GameCanvas.splashTicks;
                // splashTicks counts paints, so the prompt is hidden on one frame in nine, giving
                // a short blink.
                if (GameCanvas.splashTicks % 9 != 0) {
                    graphics.setColor(16777215);
                    graphics.drawString("任意键继续", 88, 174, 65);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * level -1 and selectedIndex -1 mark that no scene has been chosen; new game and level select
     * both set level before loading starts.
     */
    private static void initMainMenu() {
        GameCanvas.menuCursor = 0;
        GameCanvas.level = -1;
        GameCanvas.selectedIndex = -1;
        Keys.reset();
        if (GameCanvas.background == null) {
            GameCanvas.background = Images.load("beijing01", false);
        }
    }
    
    private static void updateMainMenu() {
        // Pressing the masks in unlockKeys in order toggles unlockAll after the fourth match; any
        // other key restarts the sequence. The comparison uses the index before the increment.
        if (Keys.isPressed(GameCanvas.unlockKeys[GameCanvas.unlockIndex])) {
            if (GameCanvas.unlockIndex++ >= 3) {
                GameCanvas.unlockAll = !GameCanvas.unlockAll;
                GameCanvas.unlockIndex = 0;
            }
        }
        else if (Keys.anyPressed()) {
            GameCanvas.unlockIndex = 0;
        }
        // Navigation and selection run in the same frame, so the selection acts on the cursor
        // after this frame's move.
        navigateMenu(GameCanvas.menuKeys.length);
        handleMainSelect(GameCanvas.menuCursor);
    }
    
    /**
     * Up or left, and down or right, wrap around. On the main menu with only one level unlocked,
     * item 1 is stepped over in both directions. Example: moving up from 2 first drops to 1 and
     * then to 0. Returns true only for up or left.
     */
    public static final boolean navigateMenu(final int n) {
        if (Keys.isPressed(Keys.UP | Keys.LEFT)) {
            if (GameCanvas.state == 2 && GameCanvas.maxLevel <= 1) {
                if (GameCanvas.menuCursor == 2) {
                    --GameCanvas.menuCursor;
                }
            }
            // Example with n = 7: up from 0 gives 6, and up from 4 gives 3.
            GameCanvas.menuCursor = ((GameCanvas.menuCursor == 0) ? (n - 1) : --GameCanvas.menuCursor);
            return true;
        }
        if (Keys.isPressed(Keys.DOWN | Keys.RIGHT)) {
            if (GameCanvas.state == 2 && GameCanvas.maxLevel <= 1) {
                if (GameCanvas.menuCursor == 0) {
                    ++GameCanvas.menuCursor;
                }
            }
            GameCanvas.menuCursor = ((GameCanvas.menuCursor == n - 1) ? 0 : (++GameCanvas.menuCursor));
        }
        return false;
    }
    
    public static final void handleMainSelect(final int n) {
        // Fires on either of the two keys. Item 2 opens the URL from the application property, and
        // a failed request is ignored.
        if (Keys.isPressed(Keys.RIGHT_SOFT | Keys.FIRE)) {
            // -1 makes the next paint's increment bring idleTicks to 0 on a frame where no state
            // change reset it, as when the URL item is chosen.
            GameCanvas.idleTicks = -1;
            switch (n) {
                case 0: {
                    // New game always starts at scene 0, and clearing selectedIndex makes loading
                    // treat no animations as resident.
                    GameCanvas.level = 0;
                    GameCanvas.selectedIndex = -1;
                    changeState(3);
                    return;
                }
                case 1: {
                    changeState(13);
                    return;
                }
                case 2: {
                    GameCanvas.url = CMIDlet.instance.getAppProperty("MIG09_url");
                    try {
                        CMIDlet.instance.platformRequest(GameCanvas.url);
                    }
                    catch (ConnectionNotFoundException ex) {}
                    return;
                }
                case 3: {
                    changeState(9);
                    return;
                }
                case 4: {
                    changeState(10);
                    return;
                }
                case 5: {
                    changeState(11);
                    return;
                }
                case 6: {
                    changeState(12);
                    break;
                }
            }
        }
    }
    
    /**
     * Selection for the pause screen; updatePauseMenu bounds the cursor to the pause menu's four
     * items, so only items 0 to 3 can be chosen from there.
     */
    public static final void handlePauseSelect(final int n) {
        if (Keys.isPressed(Keys.RIGHT_SOFT | Keys.FIRE)) {
            GameCanvas.idleTicks = -1;
            switch (n) {
                case 0: {
                    changeState(4);
                    return;
                }
                case 1: {
                    // The state changes first and the scene data is then dropped in full, so the
                    // next loading rebuilds map, actors and every animation.
                    changeState(2);
                    unloadScene(true);
                    return;
                }
                case 2: {
                    changeState(9);
                    return;
                }
                case 3: {
                    changeState(10);
                    return;
                }
                case 4: {
                    changeState(12);
                    break;
                }
                case 5: {
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    /**
     * Only the current item is drawn, between arrows; item 2 gets its own fill and outline
     * colours. The anchor 33 is HCENTER|BOTTOM, so y 199 is the text's bottom edge.
     */
    private static void drawMainMenu(final Graphics graphics) {
        clearScreen(graphics, 0);
        graphics.drawImage(GameCanvas.background, 88, 102, 3);
        if (GameCanvas.menuCursor == 2) {
            drawText("<<  " + GameCanvas.mainMenuItems[GameCanvas.menuCursor] + "  >>", 88, 199, 16711680, 8713868, 33);
        }
        else {
            drawText("<<  " + GameCanvas.mainMenuItems[GameCanvas.menuCursor] + "  >>", 88, 199, 8421504, 16777215, 33);
        }
    }
    
    private static void resetLoadProgress() {
        GameCanvas.loadProgress = 0;
    }
    
    /**
     * One loading stage runs per frame, and the level starts once the counter reaches 100.
     */
    private static void updateLoading() {
        if (loadProgressStep() >= 100) {
            restartLevel();
        }
    }
    
    private static void drawLoading(final Graphics graphics) {
        clearScreen(graphics, 0);
        drawLoadingText(graphics);
    }
    
    private static void drawLoadingText(final Graphics graphics) {
        graphics.setColor(16777215);
        graphics.drawString("载入中..." + GameCanvas.loadProgress, 88, 202, 33);
    }
    
    private static void initUi() {
        Keys.reset();
        if (GameCanvas.uiImage == null) {
            GameCanvas.uiImage = Images.load("ui", false);
        }
    }
    
    /**
     * The level advance is handled before actors update, so a request raised during the previous
     * frame takes effect before any actor runs against the old scene.
     */
    private static void updateGame() {
        ++GameCanvas.frameCounter;
        // Read before actors update, because updateActors can end a scripted animation and make
        // currentSceneIndex -1 within this frame.
        final boolean sceneWasRunning = GameCanvas.currentSceneIndex >= 0;
        processPendingLevelEnd();
        updateActors();
        maybeRunAnimation(sceneWasRunning);
        // The pause menu opens only outside scene animations, and not on the frame whose key
        // skipped one.
        if (!sceneWasRunning && GameCanvas.currentSceneIndex == -1 && Keys.isPressed(Keys.RIGHT_SOFT)) {
            changeState(6);
        }
    }
    
    /**
     * Order matters: the shake translation applies to everything drawn after it, the map and
     * actors come before the health bar, queued lines and effects, and the letterbox bars and
     * full-screen fade are drawn last so they cover everything.
     */
    public static final void renderGame(final Graphics graphics) {
        clearScreen(graphics, 0);
        applyShake(graphics);
        drawWorld(graphics);
        drawHealthBar(graphics);
        drawLines();
        drawEffects(graphics);
        // The bars grow or shrink 2 pixels per frame, 0x2 taking priority when both bits are set.
        // From 0 they reach 26 after 13 frames and the grow bit clears; the shrink bit clears at 0
        // or below. Without either bit the bars keep their last height.
        if ((GameCanvas.effectFlags & 0x2) != 0x0 || (GameCanvas.effectFlags & 0x4) != 0x0) {
            if ((GameCanvas.effectFlags & 0x2) != 0x0) {
                GameCanvas.barOffset += 2;
                if (GameCanvas.barOffset >= 26) {
                    GameCanvas.effectFlags &= 0xFFFFFFFD;
                }
            }
            else {
                GameCanvas.barOffset -= 2;
                if (GameCanvas.barOffset <= 0) {
                    GameCanvas.effectFlags &= 0xFFFFFFFB;
                }
            }
        }
        if (GameCanvas.barOffset > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.screenWidth, GameCanvas.barOffset);
            graphics.fillRect(0, Screen.screenHeight - GameCanvas.barOffset, Screen.screenWidth, GameCanvas.barOffset);
        }
        // Bit 0x8 raises fadeAlpha by fadeStep per frame up to 255 and stays set, holding the
        // screen dark. Bit 0x10 lowers it and clears itself once fadeAlpha reaches 0 or below.
        // fadeAlpha is shifted into the top byte to form a black ARGB colour with that alpha.
        if ((GameCanvas.effectFlags & 0x8) != 0x0 || (GameCanvas.effectFlags & 0x10) != 0x0) {
            if ((GameCanvas.effectFlags & 0x8) != 0x0) {
                if (GameCanvas.fadeAlpha < 255) {
                    GameCanvas.fadeAlpha += GameCanvas.fadeStep;
                    if (GameCanvas.fadeAlpha >= 255) {
                        Images.fillAlpha(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight, GameCanvas.fadeAlpha << 24);
                        GameCanvas.fadeAlpha = 255;
                    }
                }
            }
            else if (GameCanvas.fadeAlpha > 0) {
                GameCanvas.fadeAlpha -= GameCanvas.fadeStep;
                if (GameCanvas.fadeAlpha <= 0) {
                    GameCanvas.effectFlags &= 0xFFFFFFEF;
                }
            }
        }
        if (GameCanvas.fadeAlpha > 0) {
            Images.fillAlpha(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight, GameCanvas.fadeAlpha << 24);
        }
    }
    
    /** Sorts the visible active actors by draw layer into a linked list and draws them. */
    public static final void drawActors(final Graphics graphics) {
        int head = -1;
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
            final int layer;
            // Actors with a negative drawLayer, or failing testFlag with this mask, are left out
            // of this frame's draw list.
            if ((layer = GameCanvas.actors[i].drawLayer) >= 0 && GameCanvas.actors[i].testFlag(-2147483640)) {
                int next = head;
                int prev = -1;
                // Insertion walks past entries with a strictly lower layer, so lower layers are
                // drawn first and lie underneath. Example: with layers 2 and 5 in the list, a new
                // actor of layer 5 goes between them, ahead of the existing 5, so among equal
                // layers the actor visited later is drawn first.
                for (; next >= 0 && GameCanvas.actors[next].drawLayer < layer; next = GameCanvas.drawNext[next]) {
                    prev = next;
                }
                if (prev < 0) {
                    head = i;
                }
                else {
                    GameCanvas.drawNext[prev] = i;
                }
                GameCanvas.drawNext[i] = next;
            }
        }
        GameCanvas.drawIndex = head;
        while (GameCanvas.drawIndex >= 0) {
            GameCanvas.actors[GameCanvas.drawIndex].draw(graphics);
            GameCanvas.drawIndex = GameCanvas.drawNext[GameCanvas.drawIndex];
        }
    }
    
    public static final void drawHealthBar(final Graphics graphics) {
        // Three rounded rectangles: an outer frame, a dark track inset by 3 pixels, then the green
        // fill over the track.
        graphics.setColor(10027008);
        graphics.fillRoundRect(5, 5, 80, 10, 3, 3);
        graphics.setColor(4456448);
        graphics.fillRoundRect(8, 7, 74, 6, 3, 3);
        graphics.setColor(34816);
        // vitals[0] is taken as 0..100 of a 74-px bar, e.g. 50 gives 37 px.
        graphics.fillRoundRect(8, 7, GameCanvas.hero.vitals[0] * 74 / 100, 6, 3, 3);
    }
    
    private void drawFrame(final Graphics graphics) {
        renderGame(graphics);
        // The subtitle is drawn only while a scripted animation runs, above the whole frame.
        if (GameCanvas.currentSceneIndex >= 0 && GameCanvas.subtitle != null) {
            drawTextLines(GameCanvas.subtitle, 88, 20, 8421504, 16777215, 33);
        }
    }
    
    public static final void drawWorld(final Graphics graphics) {
        // Screen.draw receives the Graphics that paint stored in the static field; inside paint
        // that is the same object passed here for the actors.
        Screen.draw(GameCanvas.graphics, GameCanvas.cameraX, GameCanvas.cameraY);
        drawActors(graphics);
    }
    
    /**
     * Drops the map and the current scene's animation tables, and clears the camera focus that
     * animation code reads.
     */
    public static final void releaseMapData() {
        Screen.release();
        GameCanvas.animFrames = null;
        GameCanvas.animSubs = null;
        GameCanvas.animPartIds = null;
        GameCanvas.animData = null;
        GameCanvas.cameraFocus = null;
    }
    
    private static void updateIntro() {
        if (Keys.isPressed(Keys.LEFT_SOFT)) {
            changeState(4);
        }
    }
    
    private static void resetInput() {
        Keys.reset();
    }
    
    private static void resetMenuCursor() {
        GameCanvas.menuCursor = 0;
    }
    
    private static final void updatePauseMenu() {
        navigateMenu(GameCanvas.pauseMenuItems.length);
        handlePauseSelect(GameCanvas.menuCursor);
    }
    
    private static final void drawPauseMenu(final Graphics graphics) {
        clearScreen(graphics, 0);
        drawPauseItems();
        drawCaption(Resources.softKeys[0], "");
    }
    
    /**
     * Every item is drawn grey in 20-pixel rows from y 51, then the selected one is redrawn in
     * green at its row on top.
     */
    private static final void drawPauseItems() {
        final String s = GameCanvas.pauseMenuItems[GameCanvas.menuCursor];
        int n = 0;
        while (n < GameCanvas.pauseMenuItems.length) {
            drawText(GameCanvas.pauseMenuItems[n], 88, 51 + 20 * n, 8421504, 0, 33);
            ++n;
        }
        drawText(s, 88, 51 + 20 * GameCanvas.menuCursor, 65280, 0, 33);
    }
    
    /**
     * This screen reads its keys inside the draw method, because paint calls no separate update
     * for state 13.
     */
    public static final void drawLevelSelect(final Graphics graphics) {
        clearScreen(graphics, 0);
        // The list covers the unlocked levels: with maxLevel 3 it shows three entries and the
        // cursor wraps among indices 0 to 2.
        int n2 = GameCanvas.maxLevel;
        // With unlockAll, every scene except the last can be picked instead of only the unlocked
        // ones.
        if (GameCanvas.unlockAll) {
            n2 = GameCanvas.sceneCount - 1;
        }
        for (int i = 0; i < n2; ++i) {
            if (GameCanvas.menuCursor == i) {
                drawText("关卡 " + (i + 1), 88, 51 + 20 * i, 65280, 16777215, 33);
            }
            else {
                drawText("关卡 " + (i + 1), 88, 51 + 20 * i, 16711935, 16777215, 33);
            }
        }
        navigateMenu(n2);
        if (Keys.isPressed(Keys.RIGHT_SOFT | Keys.FIRE)) {
            // The cursor index becomes the scene to load, so entry i loads scene i.
            GameCanvas.level = GameCanvas.menuCursor;
            GameCanvas.previousState = 13;
            changeState(3);
        }
        else if (Keys.isPressed(Keys.LEFT_SOFT)) {
            GameCanvas.menuCursor = 0;
            changeState(2);
        }
        drawCaption(Resources.softKeys[0], Resources.softKeys[1]);
    }
    
    /**
     * Wraps the ending text to 115 pixels only when no text is held, and frees map and animation
     * data since play is over.
     */
    private static void initStory() {
        Keys.reset();
        if (GameCanvas.popupLines == null) {
            GameCanvas.popupLines = wrapText("达芬奇回到了他那温馨的家庭，和他的兄弟们还有他最敬爱的老师一起享受着美味的饼干……||虽然游戏结束了，而我们的故事仍在继续，这些下水道里的英雄会继续打击罪恶，维护城市的和平，在以后的作品中忍者神龟还会和大家见面的。非常感谢您能通关，这是对我们最大的回报，尽请期待新的作品！", Resources.textFont, 115);
        }
        releaseMapData();
    }
    
    private static void clearStory() {
        GameCanvas.popupLines = null;
    }
    
    private static final void drawStory(final Graphics graphics) {
        clearScreen(graphics, 0);
        if (GameCanvas.popupLines != null) {
            // Text starts at the bottom and rises 2 pixels per frame. Example: on a 208-pixel
            // screen with 10 lines, the test below passes once 2t - 208 >= 180, at 194 frames,
            // when the last line has reached the top, and the game returns to the main menu.
            drawTextLines(GameCanvas.popupLines, 88, Screen.screenHeight - GameCanvas.idleTicks * 2, 126, 16777215, 33);
        }
        if (GameCanvas.idleTicks * 2 - Screen.screenHeight >= GameCanvas.popupLines.length * 20 - 20) {
            changeState(2);
        }
    }
    
    private static void initGameOver() {
        System.out.println("game continue");
        Keys.reset();
        if (GameCanvas.popupLines == null) {
            GameCanvas.popupLines = wrapText("你已经死亡|继续游戏？", Resources.textFont, 166);
        }
    }
    
    private static void clearGameOver() {
        GameCanvas.popupLines = null;
    }
    
    /**
     * Retry switches to gameplay first, then restoreSceneState returns the pool to all-free and
     * copies back the snapshot taken when the level started, and enterLevel rebuilds the actors
     * from that restored data. Reversing the last two steps would build actors from the state at
     * death.
     */
    private static final void updateGameOver() {
        if (Keys.isPressed(Keys.RIGHT_SOFT)) {
            changeState(4);
            restoreSceneState();
            Keys.reset();
            enterLevel();
        }
        else if (Keys.isPressed(Keys.LEFT_SOFT)) {
            changeState(2);
            unloadScene(true);
        }
    }
    
    private static final void drawGameOver(final Graphics graphics) {
        clearScreen(graphics, 0);
        if (GameCanvas.popupLines != null) {
            drawTextLines(GameCanvas.popupLines, 88, 102, 8421504, 0, 33);
        }
        drawCaption(Resources.softKeys[0], Resources.softKeys[1]);
    }
    
    /**
     * Wraps the contact text to 166 pixels once; clearAbout drops it when leaving, so it is
     * wrapped again on each visit.
     */
    private static void initAbout() {
        if (GameCanvas.popupLines == null) {
            GameCanvas.popupLines = wrapText("关于||星海互动|网址:|www.studio.example|客服电话:|000-00000000|客服邮箱:|service@|studio.example", Resources.textFont, 166);
        }
    }
    
    private static void clearAbout() {
        GameCanvas.popupLines = null;
    }
    
    private static final void updateAbout() {
        if (Keys.isPressed(Keys.LEFT_SOFT)) {
            changeState(GameCanvas.previousState);
        }
    }
    
    private static final void drawAbout(final Graphics graphics) {
        clearScreen(graphics, 0);
        if (GameCanvas.popupLines != null) {
            drawTextLines(GameCanvas.popupLines, 88, Screen.screenHeight - GameCanvas.idleTicks * 2, 16711935, 0, 33);
        }
        // When every line has scrolled past the top, idleTicks is reset so the text starts rising
        // from the bottom again, looping until the player leaves.
        if (GameCanvas.idleTicks * 2 - Screen.screenHeight >= GameCanvas.popupLines.length * 20) {
            GameCanvas.idleTicks = 0;
        }
        drawCaption("", Resources.softKeys[1]);
    }
    
    /**
     * The first argument goes to the top-right corner and the second to the top-left, both with
     * their top at y 184; callers pass softKeys[0] first, so it appears on the right.
     */
    public static final void drawCaption(final String s, final String s2) {
        drawText(s2, 0, 184, 16777215, 0, 20);
        drawText(s, Screen.screenWidth, 184, 16777215, 0, 24);
    }
    
    private static void initHelp() {
        if (GameCanvas.popupLines == null) {
            GameCanvas.popupLines = wrapText("按键提示|2键:跳跃；8键：下蹲|5键:攻击键，连续攻|击可以三连招|4,6键,左右方向移动键|双击4，6键可以跑移动|跑动中按5键为跑攻击|7，9键为左右下蹲滚|游戏中右软键调出菜单", Resources.textFont, 166);
        }
    }
    
    /**
     * Also resets the page, so help reopens on its first page.
     */
    private static void clearHelp() {
        GameCanvas.popupLines = null;
        GameCanvas.scrollPage = 0;
    }
    
    private static void updateHelp() {
        if (Keys.isPressed(Keys.LEFT_SOFT)) {
            changeState(GameCanvas.previousState);
        }
        // Left and right move one page and stop at the ends; scrollPages comes from the last
        // drawScrollList call, so the bound reflects the text already drawn.
        if (Keys.isPressed(Keys.RIGHT)) {
            if (GameCanvas.scrollPage < GameCanvas.scrollPages - 1) {
                ++GameCanvas.scrollPage;
            }
        }
        else if (Keys.isPressed(Keys.LEFT) && GameCanvas.scrollPage > 0) {
            --GameCanvas.scrollPage;
        }
    }
    
    private static void drawHelp(final Graphics graphics) {
        clearScreen(graphics, 0);
        drawScrollList(graphics);
        drawCaption("", Resources.softKeys[1]);
    }
    
    private static void drawSettings(final Graphics graphics) {
        clearScreen(graphics, 0);
        drawText("难度设置：" + (GameCanvas.hardMode ? "困难" : "普通"), 88, 102, 8421504, 16777215, 33);
        drawCaption(Resources.softKeys[0], Resources.softKeys[1]);
    }
    
    private static void updateSettings() {
        if (Keys.isPressed(Keys.LEFT_SOFT)) {
            changeState(GameCanvas.previousState);
        }
        // difficulty follows the toggle as 1 or 0; difficulty 1 makes the level snapshot keep and
        // restore hero vitals.
        if (Keys.isPressed(Keys.RIGHT_SOFT)) {
            GameCanvas.hardMode = !GameCanvas.hardMode;
            GameCanvas.difficulty = (byte)(GameCanvas.hardMode ? 1 : 0);
        }
    }
    
    /**
     * Pages hold six lines: 9 lines give (9 - 1) / 6 + 1 = 2 pages. An out-of-range page is
     * wrapped back into range by modulo, and the arrows appear only when there is a page on that
     * side.
     */
    private static void drawScrollList(final Graphics graphics) {
        GameCanvas.scrollPages = (GameCanvas.popupLines.length - 1) / 6 + 1;
        if (GameCanvas.scrollPage >= GameCanvas.scrollPages || GameCanvas.scrollPage < 0) {
            GameCanvas.scrollPage = (GameCanvas.scrollPage + GameCanvas.scrollPages) % GameCanvas.scrollPages;
        }
        final int n = GameCanvas.scrollPage * 6;
        graphics.setColor(15790335);
        for (int i = 0; i < 6 && n + i < GameCanvas.popupLines.length; ++i) {
            drawText(GameCanvas.popupLines[n + i], 88, 5 + 20 * i, 16711935, 0, 17);
        }
        if (GameCanvas.scrollPage != 0) {
            graphics.drawString("<<", 73, 184, 33);
        }
        if (GameCanvas.scrollPage != GameCanvas.scrollPages - 1) {
            graphics.drawString(">>", 103, 184, 33);
        }
    }
    
    /**
     * Confirming goes to the closing screen rather than quitting at once; backing out returns to
     * the screen that opened the prompt.
     */
    private static void updateExit() {
        if (Keys.isPressed(Keys.RIGHT_SOFT)) {
            changeState(100);
        }
        else if (Keys.isPressed(Keys.LEFT_SOFT)) {
            changeState(GameCanvas.previousState);
        }
    }
    
    private static void drawExit(final Graphics graphics) {
        clearScreen(graphics, 0);
        drawText("是否退出游戏?", 88, 102, 8421504, 16777215, 33);
        drawCaption(Resources.softKeys[0], Resources.softKeys[1]);
    }
    
    public static final void resetCounters() {
        GameCanvas.animationTicks = 0;
        clearStatCounters();
    }
    
    /**
     * Rebuilds the pool and recomputes every scene actor's cell mask from its stored bounds. After
     * resetActorPool the first free shell is 0, which initActors set to the hero, so the forced
     * spawn of actor sceneIndex binds that scene actor to the hero shell. Event 2 then starts the
     * opening stripe transition and the camera snaps to its clamped target.
     */
    public static final void enterLevel() {
        initActors();
        resetActorPool();
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            GameCanvas.actorSlots[i] = -1;
            readActorBounds(i, Actor.boundsBuffer);
            GameCanvas.actorMasks[i] = computeVisibleMask(Actor.boundsBuffer);
        }
        if (hasFlag((byte)1)) {
            clearEventFlags();
            // A popup cut short with its event 10 is released as well, so the next one can show.
            GameCanvas.popupShown = false;
            GameCanvas.popupId = -1;
            GameCanvas.popupTimer = -1;
            spawnActor(GameCanvas.sceneIndex, true);
            GameCanvas.hero.init();
            setEventFlag(1, 2);
            GameCanvas.hero.reset();
            updateCamera(false);
        }
        // needsRedraw makes Screen.update redraw the whole map for the new position instead of
        // only the scrolled edge; updateActors clears it after its first use.
        GameCanvas.needsRedraw = true;
        GameCanvas.slideDir = 0;
        GameCanvas.slideOffset = 0;
        Keys.reset();
        Screen.update(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.needsRedraw);
        System.gc();
    }
    
    /**
     * subState 0 rebuilds the level before entering play, while 1 only switches to play. In both
     * cases counters and overlay bits reset and the scene snapshot used by game-over retry is
     * taken now, after the level is built.
     */
    public static final void restartLevel() {
        switch (GameCanvas.subState) {
            case 0: {
                enterLevel();
                changeState(4);
                break;
            }
            case 1: {
                changeState(4);
                break;
            }
        }
        resetCounters();
        GameCanvas.effectFlags = 0;
        saveSceneState();
        Keys.reset();
        updateCamera(false);
    }
    
    private static void clearScreen(final Graphics graphics, final int n) {
        graphics.setColor(n);
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }
    
    /**
     * Two-stage shutdown: the first call only stops the game loop; run then calls this again once
     * the loop ends, and with running false that call destroys the MIDlet.
     */
    public static final void exitApp() {
        if (GameCanvas.running) {
            GameCanvas.running = false;
        }
        else {
            CMIDlet.instance.notifyDestroyed();
        }
    }
    
    public static final void vibrate() {
        if (GameCanvas.vibrateEnabled) {
            // Vibrates for 1000 ms, only when vibration is enabled.
            Display.getDisplay(CMIDlet.instance).vibrate(1000);
        }
    }
    
    /**
     * Only one box may exist at a time; a second call while one is active is ignored. The box
     * remains active until updateDialogBox or clearDialogFlag ends it.
     */
    public static final void setDialogBox(final boolean dialogRelative, final int dialogX, final int dialogY, final int dialogStepX, final int dialogStepY, final int dialogBoxHeight, final int dialogBoxWidth, final int dialogOffsetY, final int dialogOffsetX, final int dialogColor, final int dialogExitA, final int dialogExitB, final int dialogDirection) {
        if (GameCanvas.dialogActive) {
            System.out.println("-------------已经有一个槽存在！--------------");
            return;
        }
        GameCanvas.dialogRelative = dialogRelative;
        GameCanvas.dialogX = dialogX;
        GameCanvas.dialogY = dialogY;
        GameCanvas.dialogStepX = dialogStepX;
        GameCanvas.dialogStepY = dialogStepY;
        GameCanvas.dialogBoxHeight = dialogBoxHeight;
        GameCanvas.dialogBoxWidth = dialogBoxWidth;
        GameCanvas.dialogOffsetY = dialogOffsetY;
        GameCanvas.dialogOffsetX = dialogOffsetX;
        GameCanvas.dialogColor = dialogColor;
        GameCanvas.dialogActive = true;
        GameCanvas.dialogDone = false;
        GameCanvas.dialogExitA = dialogExitA;
        GameCanvas.dialogExitB = dialogExitB;
        GameCanvas.dialogDirection = dialogDirection;
    }
    
    public static final boolean isDialogDone() {
        return GameCanvas.dialogDone;
    }
    
    public static final void clearDialogFlag() {
        GameCanvas.dialogActive = false;
    }
    
    /**
     * The outline is dialogBoxWidth by dialogBoxHeight. With direction 0 the fill grows from the
     * top-left corner inside the outline; otherwise it is anchored at the bottom-right and
     * shrinks. dialogRelative true means screen coordinates, false means map coordinates, from
     * which the camera position is subtracted.
     */
    private static void drawDialogBox(final Graphics graphics) {
        if (!GameCanvas.dialogActive) {
            return;
        }
        updateDialogBox();
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        graphics.setColor(0);
        graphics.drawRect(GameCanvas.dialogRelative ? GameCanvas.dialogX : (GameCanvas.dialogX - GameCanvas.cameraX), GameCanvas.dialogRelative ? GameCanvas.dialogY : (GameCanvas.dialogY - GameCanvas.cameraY), GameCanvas.dialogBoxWidth, GameCanvas.dialogBoxHeight);
        graphics.setColor(GameCanvas.dialogColor);
        int n2;
        int n3;
        if (GameCanvas.dialogDirection == 0) {
            n2 = GameCanvas.dialogX + 1;
            n3 = GameCanvas.dialogY + 1;
        }
        else {
            n2 = GameCanvas.dialogX + GameCanvas.dialogBoxWidth - GameCanvas.dialogOffsetX;
            n3 = GameCanvas.dialogY + GameCanvas.dialogBoxHeight - GameCanvas.dialogOffsetY;
        }
        graphics.fillRect(GameCanvas.dialogRelative ? n2 : (n2 - GameCanvas.cameraX), GameCanvas.dialogRelative ? n3 : (n3 - GameCanvas.cameraY), GameCanvas.dialogOffsetX, GameCanvas.dialogOffsetY);
    }
    
    /**
     * Each offset moves by its step, forward for direction 0 and backward otherwise, and is
     * clamped to the box. Edge codes: 0 width empty, 1 width full, 2 height empty, 3 height full.
     * Reaching the edge named by dialogExitA hides the box, and reaching the one named by
     * dialogExitB sets dialogDone. Example: width 40, stepX 4, direction 0 from 0 reaches 40 after
     * 10 frames, is clamped to 39 and fires code 1.
     */
    private static void updateDialogBox() {
        GameCanvas.dialogOffsetY += ((GameCanvas.dialogDirection == 0) ? GameCanvas.dialogStepY : (-GameCanvas.dialogStepY));
        GameCanvas.dialogOffsetX += ((GameCanvas.dialogDirection == 0) ? GameCanvas.dialogStepX : (-GameCanvas.dialogStepX));
        if (GameCanvas.dialogOffsetY > GameCanvas.dialogBoxHeight - 1) {
            GameCanvas.dialogOffsetY = GameCanvas.dialogBoxHeight - 1;
            if (GameCanvas.dialogExitA == 3) {
                GameCanvas.dialogActive = false;
            }
            if (GameCanvas.dialogExitB == 3) {
                GameCanvas.dialogDone = true;
            }
        }
        else if (GameCanvas.dialogOffsetY < 0) {
            GameCanvas.dialogOffsetY = 0;
            if (GameCanvas.dialogExitA == 2) {
                GameCanvas.dialogActive = false;
            }
            if (GameCanvas.dialogExitB == 2) {
                GameCanvas.dialogDone = true;
            }
        }
        if (GameCanvas.dialogOffsetX >= GameCanvas.dialogBoxWidth - 1) {
            GameCanvas.dialogOffsetX = GameCanvas.dialogBoxWidth - 1;
            if (GameCanvas.dialogExitA == 1) {
                GameCanvas.dialogActive = false;
            }
            if (GameCanvas.dialogExitB == 1) {
                GameCanvas.dialogDone = true;
            }
        }
        else if (GameCanvas.dialogOffsetX <= 0) {
            GameCanvas.dialogOffsetX = 0;
            if (GameCanvas.dialogExitA == 0) {
                GameCanvas.dialogActive = false;
            }
            if (GameCanvas.dialogExitB == 0) {
                GameCanvas.dialogDone = true;
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Saved for the static drawing helpers, which draw through this field instead of taking a
        // Graphics argument.
        GameCanvas.graphics = graphics;
        GameCanvas.pendingEvents = getEventFlags();
        ++GameCanvas.idleTicks;
        graphics.setFont(Fonts.defaultFont);
        // Keys are sampled once per frame before any screen logic, so every update this frame sees
        // the same key state.
        Keys.update();
        // Only gameplay frames count toward animationTicks, so time spent in menus is not counted.
        if (GameCanvas.state == 4) {
            ++GameCanvas.animationTicks;
        }
        switch (GameCanvas.state) {
            case 0: {
                initSplash();
                // Each screen draws only if its update left the state unchanged; otherwise the new
                // screen is first drawn on the next frame.
                if (0 == GameCanvas.state) {
                    drawWhiteScreen(graphics);
                }
                break;
            }
            case 1: {
                updateSplash();
                if (1 == GameCanvas.state) {
                    drawSplash(graphics);
                }
                break;
            }
            case 2: {
                updateMainMenu();
                if (2 == GameCanvas.state) {
                    drawMainMenu(graphics);
                }
                break;
            }
            case 3: {
                GameCanvas.selectedIndex = -1;
                updateLoading();
                if (3 == GameCanvas.state) {
                    drawLoading(graphics);
                }
                break;
            }
            case 4: {
                updateGame();
                if (4 == GameCanvas.state) {
                    clearScreen(graphics, 0);
                    this.drawFrame(graphics);
                }
                break;
            }
            case 5: {
                updateIntro();
                break;
            }
            case 6: {
                updatePauseMenu();
                if (6 == GameCanvas.state) {
                    drawPauseMenu(graphics);
                }
                break;
            }
            case 7: {
                if (7 == GameCanvas.state) {
                    drawStory(graphics);
                }
                break;
            }
            case 8: {
                updateGameOver();
                if (8 == GameCanvas.state) {
                    drawGameOver(graphics);
                }
                break;
            }
            case 9: {
                updateHelp();
                if (9 == GameCanvas.state) {
                    drawHelp(graphics);
                }
                break;
            }
            case 10: {
                updateAbout();
                if (10 == GameCanvas.state) {
                    drawAbout(graphics);
                }
                break;
            }
            case 11: {
                updateSettings();
                if (11 == GameCanvas.state) {
                    drawSettings(graphics);
                }
                break;
            }
            case 12: {
                updateExit();
                if (12 == GameCanvas.state) {
                    drawExit(graphics);
                }
                break;
            }
            case 13: {
                if (13 == GameCanvas.state) {
                    drawLevelSelect(graphics);
                    break;
                }
                break;
            }
            case 100: {
                clearScreen(graphics, 0);
                // The closing image is loaded once and kept in the instance field; a load failure
                // is ignored.
                if (this.lastImage == null) {
                    try {
                        this.lastImage = Image.createImage("/logo/last.png");
                    }
                    catch (IOException ex) {}
                }
                graphics.drawImage(this.lastImage, 0, 0, 0);
                graphics.setColor(16777215);
                graphics.drawString("更多精彩游戏", 88, 62, 17);
                graphics.drawString("尽在游戏频道", 88, 87, 17);
                graphics.drawString("wap.portal.example", 88, 112, 17);
                graphics.drawString("确认", 0, 174, 20);
                graphics.drawString("退出", Screen.screenWidth, 174, 24);
                // Left soft opens the URL from the application property and stays on this screen,
                // ignoring a failed request; right soft starts shutdown.
                if (Keys.isPressed(Keys.LEFT_SOFT)) {
                    GameCanvas.url = CMIDlet.instance.getAppProperty("MIG09_url");
                    try {
                        CMIDlet.instance.platformRequest(GameCanvas.url);
                    }
                    catch (ConnectionNotFoundException ex2) {}
                }
                else if (Keys.isPressed(Keys.RIGHT_SOFT)) {
                    exitApp();
                    break;
                }
                break;
            }
        }
    }
    
    public static final void changeState(final int nextState) {
        // Recorded before anything else so screens can return to it; going back with
        // changeState(previousState) sets it to the screen being left, not the one before that.
        GameCanvas.previousState = GameCanvas.state;
        // Leaving loading writes progress, so the record keeps the level just loaded.
        if (GameCanvas.state == 3) {
            GameCanvas.savedLevel = GameCanvas.level;
            saveProgress();
        }
        switch (GameCanvas.previousState) {
            case 0: {
                unloadLogo();
                break;
            }
            case 1: {
                unloadBackground();
                break;
            }
            case 6: {
                resetMenuCursor();
                break;
            }
            case 7: {
                clearStory();
                break;
            }
            case 8: {
                clearGameOver();
                break;
            }
            case 9: {
                clearHelp();
                break;
            }
            case 10: {
                clearAbout();
                break;
            }
        }
        // Entry work runs after the exit work, so a screen that both clears and rebuilds
        // popupLines, such as help, gets new text.
        GameCanvas.nextState = nextState;
        switch (GameCanvas.nextState) {
            case 0: {
                loadLogo();
                break;
            }
            case 1: {
                loadBackground();
                break;
            }
            case 2: {
                initMainMenu();
                break;
            }
            case 3: {
                resetLoadProgress();
                break;
            }
            case 4: {
                initUi();
                break;
            }
            case 6: {
                resetInput();
                break;
            }
            case 7: {
                initStory();
                break;
            }
            case 8: {
                initGameOver();
                break;
            }
            case 9: {
                initHelp();
                break;
            }
            case 10: {
                initAbout();
                break;
            }
            case 13: {
                GameCanvas.menuCursor = 0;
                break;
            }
        }
        GameCanvas.state = nextState;
        // Both counters restart at 0 for the new screen; the next paint raises idleTicks to 1
        // before any handler reads it.
        GameCanvas.frameCounter = 0;
        GameCanvas.idleTicks = 0;
    }
    
    public final void run() {
        while (GameCanvas.running) {
            // Each frame is given 50 ms, about 20 frames per second; serviceRepaints waits for
            // paint to finish, and the thread then yields until the deadline passes.
            final long frameEnd = System.currentTimeMillis() + 50L;
            this.repaint();
            this.serviceRepaints();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        if (!GameCanvas.running) {
            exitApp();
        }
    }
    
    /** Activates scene actors that came into view, releases those that left it, then updates all active actors. */
    public static final void updateActors() {
        // Scene actors are scanned from last to first against the cell mask of the current view
        // rectangle.
        final long viewMask = computeVisibleMask(GameCanvas.viewRect);
        for (int i = GameCanvas.actorCount - 1; i >= 0; --i) {
            final short stateBits = GameCanvas.sceneData[2 + GameCanvas.actorOffsets[i]];
            // State bit 0x4 keeps an actor in view wherever it is; otherwise the cheap cell-mask
            // test must pass before the exact rectangle overlap is checked.
            final boolean inView = (stateBits & 0x4) == 0x4 || ((GameCanvas.actorMasks[i] & viewMask) != 0x0L && Images.overlaps(GameCanvas.viewRect, readActorBounds(i, Actor.boundsBuffer)));
            final short shell = GameCanvas.actorSlots[i];
            if (inView) {
                if (shell < 0) {
                    final Actor spawned;
                    // spawnActor returns null when no shell is free or the shell refuses, and the
                    // actor is then tried again next frame.
                    if ((spawned = spawnActor(i, false)) != null) {
                        try {
                            spawned.init();
                        }
                        catch (Exception ex) {
                            // A failing init is printed and skipped, so one bad actor does not
                            // stop the frame.
                            ex.printStackTrace();
                        }
                    }
                }
            }
            else {
                if (shell >= 0) {
                    final Actor released;
                    if ((released = releaseActor(shell)) != null) {
                        released.onRelease();
                    }
                }
                // When both bits 0x10 and 0x2 are set, leaving the view writes the state word back
                // with 0x2 cleared.
                if ((stateBits & 0x12) == 0x12) {
                    Actor.setSceneValue(i, 2, stateBits & 0xFFFFFFFD);
                }
            }
        }
        // While an animation is running, actors given a part by startAnimation run their script
        // instead of their normal update.
        final boolean scripted = GameCanvas.sceneStep >= 0 && GameCanvas.currentSceneIndex >= 0;
        for (int j = GameCanvas.firstActive; j >= 0; j = GameCanvas.drawIndex) {
            // The next shell is saved before updating, because releasing the current actor moves
            // its nextActor link into the free list.
            GameCanvas.drawIndex = GameCanvas.nextActor[j];
            final Actor actor = GameCanvas.actors[j];
            actor.prepare();
            if (!scripted || actor.scriptIndex < 0) {
                actor.update();
            }
            else {
                actor.runScript();
            }
        }
        // A running animation drives the camera through stepAnimation; otherwise the camera eases
        // toward its target.
        if (GameCanvas.currentSceneIndex >= 0) {
            stepAnimation();
        }
        else {
            updateCamera(true);
        }
        Screen.update(GameCanvas.cameraX, GameCanvas.cameraY, GameCanvas.needsRedraw);
        GameCanvas.needsRedraw = false;
    }
    
    /** Takes a shell from the free list, binds it to scene actor {@code n} and links it into the active list. */
    public static final Actor spawnActor(final int n, final boolean force) {
        // n below 0 spawns a shell that is bound to no scene actor. If activate refuses, the lists
        // are left unchanged and null is returned.
        Debug.check(GameCanvas.firstFree >= 0, "No available actor shells!");
        Debug.check(n < 0 || GameCanvas.actorSlots[n] < 0, "actor #" + n + " has been already activated.");
        short firstFree;
        if ((firstFree = (short)GameCanvas.firstFree) < 0) {
            return null;
        }
        if (GameCanvas.actors[firstFree].activate(firstFree, n, force)) {
            if (n >= 0) {
                GameCanvas.actorSlots[n] = firstFree;
            }
            GameCanvas.firstFree = GameCanvas.nextActor[firstFree];
            if (GameCanvas.firstFree >= 0) {
                GameCanvas.prevActor[GameCanvas.firstFree] = -1;
            }
            // The shell is pushed at the head of the active list, so the newest actor is updated
            // and visited first.
            GameCanvas.nextActor[firstFree] = GameCanvas.firstActive;
            if (GameCanvas.firstActive >= 0) {
                GameCanvas.prevActor[GameCanvas.firstActive] = firstFree;
            }
            GameCanvas.firstActive = firstFree;
            Debug.actorActivated();
            return GameCanvas.actors[firstFree];
        }
        return null;
    }
    
    /**
     * Spawns and initialises the scene actor on demand, with force set; this needs a free shell,
     * since spawnActor can return null.
     */
    public static final Actor getActor(final int n) {
        if (GameCanvas.actorSlots[n] < 0) {
            spawnActor(n, true).init();
        }
        return GameCanvas.actors[GameCanvas.actorSlots[n]];
    }
    
    /** Unlinks shell {@code n} from the active list and returns it to the free list. */
    public static final Actor releaseActor(final int n) {
        final int d;
        // spriteIndex is the scene actor the shell plays, or negative for an unbound shell, so the
        // mapping is cleared only when it exists.
        Debug.check((d = GameCanvas.actors[n].spriteIndex) < 0 || GameCanvas.actorSlots[d] >= 0, "actor " + d + " has not been activated yet.");
        if (GameCanvas.actors[n].deactivate()) {
            if (d >= 0) {
                GameCanvas.actorSlots[d] = -1;
            }
            if (GameCanvas.prevActor[n] >= 0) {
                GameCanvas.nextActor[GameCanvas.prevActor[n]] = GameCanvas.nextActor[n];
            }
            else {
                GameCanvas.firstActive = GameCanvas.nextActor[n];
            }
            if (GameCanvas.nextActor[n] >= 0) {
                GameCanvas.prevActor[GameCanvas.nextActor[n]] = GameCanvas.prevActor[n];
            }
            GameCanvas.prevActor[n] = -1;
            // The freed shell goes to the head of the free list, so it is the next one spawnActor
            // hands out.
            GameCanvas.nextActor[n] = GameCanvas.firstFree;
            if (GameCanvas.firstFree >= 0) {
                GameCanvas.prevActor[GameCanvas.firstFree] = n;
            }
            GameCanvas.firstFree = n;
            Debug.activeActors--;
            if (Debug.enabled) {
                Debug.log(" -- _active_actors_count " + Debug.activeActors);
            }
            return GameCanvas.actors[n];
        }
        return null;
    }
    
    /**
     * Chains all 80 shells into the free list 0, 1, ..., 79 with no active shells, without calling
     * deactivate on any of them; every actorSlots entry must be cleared separately, as enterLevel
     * does.
     */
    private static void resetActorPool() {
        if (Debug.enabled) {
            Debug.activeActors = 0;
        }
        for (int i = 0; i < 80; ++i) {
            GameCanvas.nextActor[i] = i + 1;
            GameCanvas.prevActor[i] = i - 1;
            GameCanvas.actors[i].slot = -1;
        }
        GameCanvas.prevActor[0] = -1;
        GameCanvas.nextActor[79] = -1;
        GameCanvas.firstActive = -1;
        GameCanvas.firstFree = 0;
    }
    
    /** Returns a bit mask of the 256-pixel map cells covered by the given rectangle. */
    public static final long computeVisibleMask(final short[] array) {
        long n8 = 0L;
        // Highest column index, e.g. a 600-pixel map gives (599 >> 8) = 2. The row bound below is
        // taken from mapHeight.
        final int n = Screen.mapWidth - 1 >> 8;
        final int n2 = Screen.mapHeight - 1 >> 8;
        int n3;
        if ((n3 = array[2] >> 8) > n) {
            n3 = n;
        }
        int n4;
        if ((n4 = array[3] >> 8) > n2) {
            n4 = n2;
        }
        int n5;
        if ((n5 = array[1] >> 8) < 0) {
            n5 = 0;
        }
        int n6;
        if ((n6 = array[0] >> 8) < 0) {
            n6 = 0;
        }
        // Cells are numbered row by row, n + 1 per row, so cell (row, col) is bit row * (n + 1) +
        // col, and only 64 cells fit in the long. Example: 3 columns, a rectangle over columns 1
        // to 2 of row 1 starts at 1 << 3 and sets bits 4 and 5, giving 0x30.
        final int n7 = n + 1;
        long n9 = 1L << n5 * n7;
        for (int i = n5; i <= n4; ++i) {
            for (int j = n6; j <= n3; ++j) {
                n8 |= n9 << j;
            }
            n9 <<= n7;
        }
        return n8;
    }
    
    public static final short[] readActorBounds(final int n, final short[] array) {
        // Copies the four bound words of actor n into the caller's array and returns that array,
        // so a shared buffer such as Actor.boundsBuffer is overwritten on each call.
        System.arraycopy(GameCanvas.sceneData, GameCanvas.actorOffsets[n] + 10, array, 0, 4);
        return array;
    }
    
    /**
     * Grows the first rectangle in place until it also covers the second, keeping the smaller left
     * and top and the larger right and bottom.
     */
    public static final void unionBounds(final short[] array, final short[] array2) {
        array[0] = ((array[0] < array2[0]) ? array[0] : array2[0]);
        array[1] = ((array[1] < array2[1]) ? array[1] : array2[1]);
        array[2] = ((array[2] > array2[2]) ? array[2] : array2[2]);
        array[3] = ((array[3] > array2[3]) ? array[3] : array2[3]);
    }
    
    /**
     * The target is the point to centre; the half-screen offsets are subtracted and the result is
     * clamped to the map. Example: a 600-pixel map on a 176-pixel screen allows at most 600 - 176
     * - 1 = 423. The camera moves only when scene flag 1, 2 or 4 is set, but viewRect is refreshed
     * either way.
     */
    public static final void updateCamera(final boolean smooth) {
        int n;
        if ((n = GameCanvas.cameraTargetX - 88) < 0) {
            n = 0;
        }
        if (n >= Screen.mapWidth - Screen.screenWidth) {
            n = Screen.mapWidth - Screen.screenWidth - 1;
        }
        int n2;
        if ((n2 = GameCanvas.cameraTargetY - 102) < 0) {
            n2 = 0;
        }
        if (n2 >= Screen.mapHeight - Screen.screenHeight) {
            n2 = Screen.mapHeight - Screen.screenHeight - 1;
        }
        if (hasFlag((byte)1) || hasFlag((byte)2) || hasFlag((byte)4)) {
            // Smooth mode moves half the remaining distance. A major axis above 30 pixels is
            // capped at 30 and the other axis is scaled by their ratio in 8.8 fixed point, keeping
            // the direction. Example: dx 100, dy 50 gives ratio 128, so 30 and 15, and the camera
            // moves 15 and 7.
            if (smooth) {
                int n3 = n - GameCanvas.cameraX;
                int n4 = n2 - GameCanvas.cameraY;
                final int n5 = (n3 >= 0) ? n3 : (-n3);
                final int n6 = (n4 >= 0) ? n4 : (-n4);
                if (n5 > n6) {
                    if (n5 > 30) {
                        final int n7 = (n4 << 8) / n3;
                        n4 = (n3 = ((n3 > 0) ? 30 : -30)) * n7 >> 8;
                    }
                }
                else if (n5 < n6 && n6 > 30) {
                    final int n8 = (n3 << 8) / n4;
                    n3 = (n4 = ((n4 > 0) ? 30 : -30)) * n8 >> 8;
                }
                GameCanvas.cameraX += n3 / 2;
                GameCanvas.cameraY += n4 / 2;
            }
            else {
                // Snapping also rewrites the target to the clamped centre, so later smooth moves
                // start from a reachable point.
                GameCanvas.cameraX = n;
                GameCanvas.cameraY = n2;
                GameCanvas.cameraTargetX = n + 88;
                GameCanvas.cameraTargetY = n2 + 102;
            }
        }
        GameCanvas.viewRect[0] = (short)GameCanvas.cameraX;
        GameCanvas.viewRect[1] = (short)GameCanvas.cameraY;
        GameCanvas.viewRect[2] = (short)(GameCanvas.cameraX + Screen.screenWidth);
        GameCanvas.viewRect[3] = (short)(GameCanvas.cameraY + Screen.screenHeight);
    }
    
    public static final void setCameraTarget(final int n, final int n2) {
        GameCanvas.cameraTargetX = n;
        GameCanvas.cameraTargetY = n2;
    }
    
    /**
     * The source rectangle is clipped to the image's right and bottom edges. Example: x 90 and
     * width 20 in a 100-pixel image give width 10. The clip is reset to the full screen before
     * drawRegion, which gets the transform from rotationMap.
     */
    public static final void drawRegionClipped(final Graphics graphics, final Image image, int n, int n2, int n3, int n4, final int n5, final int n6, final int n7, final int n8) {
        final int n9 = GameCanvas.rotationMap[n8];
        if (n < 0) {
            n = 0;
        }
        if (n2 < 0) {
            n2 = 0;
        }
        if (n + n3 > image.getWidth()) {
            n3 -= n + n3 - image.getWidth();
        }
        if (n2 + n4 > image.getHeight()) {
            n4 -= n2 + n4 - image.getHeight();
        }
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        graphics.drawRegion(image, n, n2, n3, n4, n9, n5, n6, n7);
    }
    
    /**
     * Stream layout: a count byte; per animation a frame count short and a part count byte; per
     * part an actor id short, an entry count byte and then that many 9-byte entries. The four anim
     * arrays are replaced together.
     */
    public static final void loadAnimations(final DataInputStream dataInputStream) throws IOException {
        GameCanvas.animCount = dataInputStream.readByte();
        GameCanvas.animFrames = new short[GameCanvas.animCount];
        GameCanvas.animSubs = new byte[GameCanvas.animCount];
        GameCanvas.animPartIds = new short[GameCanvas.animCount][];
        GameCanvas.animData = new byte[GameCanvas.animCount][][];
        for (int i = 0; i < GameCanvas.animCount; ++i) {
            GameCanvas.animFrames[i] = dataInputStream.readShort();
            final byte partCount = dataInputStream.readByte();
            GameCanvas.animSubs[i] = partCount;
            GameCanvas.animPartIds[i] = new short[partCount];
            GameCanvas.animData[i] = new byte[partCount][];
            for (int j = 0; j < partCount; ++j) {
                GameCanvas.animPartIds[i][j] = dataInputStream.readShort();
                final byte entryCount = dataInputStream.readByte();
                GameCanvas.animData[i][j] = new byte[entryCount * 9];
                dataInputStream.read(GameCanvas.animData[i][j]);
            }
        }
    }
    
    /**
     * Returns the first animation with a part for scene actor n, or -1 when none has one.
     */
    public static final int findAnimationForId(final int n) {
        for (int i = 0; i < GameCanvas.animCount; ++i) {
            for (int j = 0; j < GameCanvas.animSubs[i]; ++j) {
                if (GameCanvas.animPartIds[i][j] == n) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Clears every active actor's part, then gives each part's scene actor its part index,
     * spawning it if needed, and runs its first script step. Camera modes 0 and 1 turn on event
     * 12, the letterbox bars.
     */
    public static final void startAnimation() {
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActor[i]) {
            GameCanvas.actors[i].scriptIndex = -1;
        }
        GameCanvas.sceneStep = 0;
        GameCanvas.animTick = 0;
        for (int j = 0; j < GameCanvas.animSubs[GameCanvas.currentSceneIndex]; ++j) {
            final short n = GameCanvas.animPartIds[GameCanvas.currentSceneIndex][j];
            final Actor actor;
            (actor = getActor(n)).scriptIndex = j;
            actor.scriptStep = 0;
            actor.runScript();
        }
        GameCanvas.subtitle = null;
        if (GameCanvas.cameraFocus.readParam(16398) == 0 || GameCanvas.cameraFocus.readParam(16398) == 1) {
            setEventFlag(1, 12);
        }
    }
    
    /**
     * Ends the animation and turns off event 12. If the hero had a part and its step equals the
     * first frame of its stand or walk entry, that action is restarted. Its flags then keep only
     * the low byte and bits 0x30000000, and 0x41000000 is set.
     */
    public static final void endAnimation() {
        GameCanvas.currentSceneIndex = -1;
        GameCanvas.sceneStep = -1;
        final short n;
        if ((n = GameCanvas.actorSlots[GameCanvas.playerSlot]) >= 0) {
            GameCanvas.actors[n].setScripted(false);
        }
        GameCanvas.playerSlot = -1;
        GameCanvas.cameraFocus = null;
        setEventFlag(0, 12);
        GameCanvas.subtitle = null;
        if (GameCanvas.hero.scriptIndex >= 0) {
            final int r;
            if ((r = GameCanvas.hero.step) == Tables.animTable[Hero.STAND][0]) {
                GameCanvas.hero.stopAction();
                GameCanvas.hero.setAction(Hero.STAND);
            }
            else if (r == Tables.animTable[Hero.WALK][0]) {
                GameCanvas.hero.stopAction();
                GameCanvas.hero.setAction(Hero.WALK);
            }
            GameCanvas.hero.flags &= 0x300000FF;
            GameCanvas.hero.setFlag(1090519040);
        }
    }
    
    /**
     * Each updateActors call advances the animation one step through stepAnimation, so this plays
     * the rest of it within a single frame.
     */
    public static final void runAnimationUntilDone() {
        while (GameCanvas.currentSceneIndex >= 0 && GameCanvas.sceneStep >= 0) {
            updateActors();
        }
    }
    
    /**
     * Skipping is allowed only in camera mode 0, only for an animation already running when the
     * frame began, and only on the right soft key.
     */
    public static final void maybeRunAnimation(final boolean sceneWasRunning) {
        if (GameCanvas.cameraFocus != null && GameCanvas.cameraFocus.readParam(16398) == 0 && sceneWasRunning && Keys.isPressed(Keys.RIGHT_SOFT)) {
            runAnimationUntilDone();
        }
    }
    
    /**
     * Example for a 5-frame animation: the first call starts it at step 0, the next four reach
     * steps 1 to 4, and the sixth reaches 5 and ends it. Mode 2 eases toward the existing target,
     * mode 1 eases and resets the hero, and any other mode aims at the focus actor's fixed-point
     * position, easing on its first script step and snapping after that.
     */
    public static final void stepAnimation() {
        if (GameCanvas.sceneStep < 0) {
            startAnimation();
        }
        else {
            GameCanvas.animTick += 3;
            ++GameCanvas.sceneStep;
            if (GameCanvas.sceneStep >= GameCanvas.animFrames[GameCanvas.currentSceneIndex]) {
                endAnimation();
            }
            else {
                if (GameCanvas.cameraFocus.readParam(16398) != 2) {
                    if (GameCanvas.cameraFocus.readParam(16398) != 1) {
                        GameCanvas.cameraTargetX = GameCanvas.cameraFocus.posX >> 8;
                        GameCanvas.cameraTargetY = GameCanvas.cameraFocus.posY >> 8;
                        if (GameCanvas.cameraFocus.scriptStep == 0) {
                            updateCamera(true);
                        }
                        else {
                            updateCamera(false);
                        }
                        return;
                    }
                }
                updateCamera(true);
                if (GameCanvas.cameraFocus.readParam(16398) == 1) {
                    GameCanvas.hero.reset();
                    return;
                }
            }
        }
    }
    
    /**
     * Spreads loading over exactly 100 calls, one per frame: counts up to 14, dropping the old
     * scene at 1, loads the map, counts to 59, loads animations, counts to 89, loads the scene
     * data, then counts to 100. At 50 ms a frame that is about five seconds.
     */
    private static int loadProgressStep() {
        if (GameCanvas.loadProgress < 14) {
            if (GameCanvas.loadProgress == 1) {
                unloadScene(true);
            }
            ++GameCanvas.loadProgress;
        }
        else if (GameCanvas.loadProgress < 15) {
            Screen.load(GameCanvas.level);
            GameCanvas.loadProgress = 15;
        }
        else if (GameCanvas.loadProgress < 59) {
            ++GameCanvas.loadProgress;
        }
        else if (GameCanvas.loadProgress < 60) {
            loadAnimationSet(GameCanvas.level, GameCanvas.selectedIndex);
            GameCanvas.loadProgress = 60;
        }
        else if (GameCanvas.loadProgress < 89) {
            ++GameCanvas.loadProgress;
        }
        else if (GameCanvas.loadProgress < 90) {
            loadScene(GameCanvas.level);
            GameCanvas.loadProgress = 90;
        }
        else if (GameCanvas.loadProgress < 100) {
            ++GameCanvas.loadProgress;
        }
        return GameCanvas.loadProgress;
    }
    
    /**
     * full true releases every loaded animation. Otherwise only the animations of selectedIndex
     * that level does not use are released, so with selectedIndex -1 none are. Both paths clear
     * the scene arrays and the animation state.
     */
    public static final void unloadScene(final boolean full) {
        GameCanvas.sceneData = null;
        GameCanvas.actorOffsets = null;
        GameCanvas.actorSlots = null;
        GameCanvas.actorMasks = null;
        Screen.release();
        if (full) {
            for (int i = 0; i < GameCanvas.animationCount; ++i) {
                if (GameCanvas.animations[i] != null) {
                    GameCanvas.animations[i].release();
                    GameCanvas.animations[i] = null;
                    System.out.println("DEBUG >>\u3000\realse animation[" + i + "].");
                }
            }
        }
        else if (GameCanvas.animationMasks != null) {
            unloadAnimationSet(GameCanvas.level, GameCanvas.selectedIndex);
        }
        GameCanvas.animFrames = null;
        GameCanvas.animSubs = null;
        GameCanvas.animPartIds = null;
        GameCanvas.animData = null;
        GameCanvas.currentSceneIndex = -1;
        GameCanvas.sceneStep = -1;
        GameCanvas.playerSlot = -1;
        System.gc();
    }
    
    /**
     * Layout: scene count byte, sceneCount + 1 int offsets, animation count byte, two longs per
     * scene, then config size byte and that many key, value and flag byte triples. The animations
     * array is sized only on the first call. A failure is printed only with Debug.printErrors and
     * leaves the fields read so far.
     */
    public static final void loadConfig() {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/bin/config.bin"));
            GameCanvas.sceneCount = dataInputStream.readByte();
            GameCanvas.sceneOffsets = new int[GameCanvas.sceneCount + 1];
            for (int i = 0; i < GameCanvas.sceneOffsets.length; ++i) {
                GameCanvas.sceneOffsets[i] = dataInputStream.readInt();
            }
            GameCanvas.animationCount = dataInputStream.readByte();
            if (GameCanvas.animations == null) {
                GameCanvas.animations = new Animation[GameCanvas.animationCount];
            }
            GameCanvas.animationMasks = new long[GameCanvas.sceneCount << 1];
            for (int j = 0; j < GameCanvas.animationMasks.length; ++j) {
                GameCanvas.animationMasks[j] = dataInputStream.readLong();
            }
            GameCanvas.configSize = dataInputStream.readByte();
            GameCanvas.configKeys = new byte[GameCanvas.configSize];
            GameCanvas.configValues = new byte[GameCanvas.configSize];
            GameCanvas.configFlags = new byte[GameCanvas.configSize];
            for (int k = 0; k < GameCanvas.configSize; ++k) {
                GameCanvas.configKeys[k] = dataInputStream.readByte();
                GameCanvas.configValues[k] = dataInputStream.readByte();
                GameCanvas.configFlags[k] = dataInputStream.readByte();
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            if (Debug.printErrors) {
                System.out.println("/bin/config.binis  failing Load");
                ex.printStackTrace();
            }
            return;
        }
    }
    
    private static void loadScene(final int n) {
        try {
            final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/bin/scenes.bin"));
            // After the skip to the scene's offset, one short is skipped, the flags int is read
            // and another short is skipped before the actor count.
            dataInputStream.skip(GameCanvas.sceneOffsets[n]);
            dataInputStream.readShort();
            GameCanvas.sceneFlags = dataInputStream.readInt();
            dataInputStream.readShort();
            GameCanvas.actorCount = dataInputStream.readShort();
            GameCanvas.actorSlots = new short[GameCanvas.actorCount];
            final int[] array = new int[GameCanvas.actorCount + 1];
            GameCanvas.actorOffsets = new short[GameCanvas.actorCount + 1];
            GameCanvas.actorMasks = new long[GameCanvas.actorCount];
            for (int i = 0; i < array.length; ++i) {
                // Offsets are stored in bytes and halved into short indices. Example: a final
                // offset of 800 bytes gives a sceneData of 400 shorts. The scene's animations
                // follow in the same stream.
                array[i] = dataInputStream.readInt();
                GameCanvas.actorOffsets[i] = (short)(array[i] >> 1);
            }
            GameCanvas.sceneData = new short[array[GameCanvas.actorCount] >> 1];
            for (int j = 0; j < GameCanvas.sceneData.length; ++j) {
                GameCanvas.sceneData[j] = dataInputStream.readShort();
            }
            loadAnimations(dataInputStream);
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /** Loads the animations that scene {@code n} needs and scene {@code n2} did not already load. */
    public static final void loadAnimationSet(final int n, final int n2) {
        // animationMasks holds two longs per scene, one bit per animation. Animation j uses bit 63 -
        // j of the first long for j < 64, and of the second long otherwise, so at most 128
        // animations are covered. (previous ^ current) & current keeps the animations the current
        // scene needs that the previous one lacks. Example: previous 1100..., current 1010...
        // gives 0010...; only the third animation is loaded.
        final long n3 = ((n2 == -1) ? 0L : GameCanvas.animationMasks[n2 << 1]) ^ GameCanvas.animationMasks[n << 1];
        final long n4 = ((n2 == -1) ? 0L : GameCanvas.animationMasks[(n2 << 1) + 1]) ^ GameCanvas.animationMasks[(n << 1) + 1];
        final long n5 = n3 & GameCanvas.animationMasks[n << 1];
        final long n6 = n4 & GameCanvas.animationMasks[(n << 1) + 1];
        if (n5 != 0L || n6 != 0L) {
            try {
                final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream("/bin/animation.bin"));
                // The file starts with an offset table of count + 1 ints; each animation not
                // loaded here is skipped by the difference of neighbouring offsets so the stream
                // stays at the next animation. Animations already in memory are skipped too.
                final int[] array = new int[dataInputStream.readShort() + 1];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = dataInputStream.readInt();
                }
                for (int j = 0; j < GameCanvas.animationCount; ++j) {
                    final long mask = (j < 64) ? n5 : n6;
                    if ((mask & 1L << 63 - ((j < 64) ? j : (j - 64))) != 0x0L && GameCanvas.animations[j] == null) {
                        GameCanvas.animations[j] = Animation.read(dataInputStream);
                        System.out.println("DEBUG >>\u3000\tread animation[" + j + "].");
                    }
                    else {
                        dataInputStream.skip(array[j + 1] - array[j]);
                    }
                }
                dataInputStream.close();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /** Releases the animations that scene {@code n2} used and scene {@code n} does not need. */
    public static final void unloadAnimationSet(final int n, final int n2) {
        final long n3 = ((n2 == -1) ? 0L : GameCanvas.animationMasks[n2 << 1]) ^ GameCanvas.animationMasks[n << 1];
        final long n4 = ((n2 == -1) ? 0L : GameCanvas.animationMasks[(n2 << 1) + 1]) ^ GameCanvas.animationMasks[(n << 1) + 1];
        // (previous ^ current) & previous keeps animations only the previous scene used. Example:
        // previous 1100..., current 1010... gives 0100..., so only the second animation is
        // released.
        final long n5 = n3 & ((n2 == -1) ? 0L : GameCanvas.animationMasks[n2 << 1]);
        final long n7 = n4 & ((n2 == -1) ? 0L : GameCanvas.animationMasks[(n2 << 1) + 1]);
        for (int i = 0; i < GameCanvas.animationCount; ++i) {
            final long mask = (i < 64) ? n5 : n7;
            if ((mask & 1L << 63 - ((i < 64) ? i : (i - 64))) != 0x0L) {
                GameCanvas.animations[i].release();
                GameCanvas.animations[i] = null;
                System.out.println("DEBUG >>\u3000\tread animation[" + i + "].");
            }
        }
    }
    
    /**
     * Vitals are copied only on difficulty 1, so on normal difficulty a retry keeps the hero's
     * current vitals. Each active actor clears the bits of mask 0x80000002, and its flags masked
     * with 0x300000FF are written to value 2 before sceneData is copied into the snapshot.
     */
    public static final void saveSceneState() {
        for (int i = 0; i < GameCanvas.savedVars.length; ++i) {
            if (i < 18) {
                if (GameCanvas.difficulty == 1) {
                    GameCanvas.savedVars[i] = GameCanvas.hero.vitals[i];
                }
            }
            else {
                GameCanvas.savedVars[i] = GameCanvas.statCounters[i - 18];
            }
        }
        for (int j = GameCanvas.firstActive; j >= 0; j = GameCanvas.nextActor[j]) {
            GameCanvas.actors[j].clearFlag(-2147483646);
            GameCanvas.actors[j].setValue(2, GameCanvas.actors[j].flags & 0x300000FF);
        }
        System.arraycopy(GameCanvas.sceneData, 0, GameCanvas.savedSceneData, 0, GameCanvas.sceneData.length);
    }
    
    /**
     * Puts every shell back on the free list and copies the snapshot over sceneData, but builds no
     * actors; enterLevel must follow, as the game-over retry does.
     */
    public static final void restoreSceneState() {
        resetActorPool();
        System.arraycopy(GameCanvas.savedSceneData, 0, GameCanvas.sceneData, 0, GameCanvas.sceneData.length);
        for (int i = 0; i < GameCanvas.savedVars.length; ++i) {
            if (i < 18) {
                if (GameCanvas.difficulty == 1) {
                    GameCanvas.hero.vitals[i] = GameCanvas.savedVars[i];
                }
            }
            else {
                GameCanvas.statCounters[i - 18] = GameCanvas.savedVars[i];
            }
        }
    }
    
    /**
     * Hiding the canvas during play opens the pause screen; on the main menu only a flag is set,
     * and showNotify just clears either flag.
     */
    public final void hideNotify() {
        if (GameCanvas.state == 2) {
            this.pausedByHide = true;
        }
        else if (GameCanvas.state == 4) {
            this.exitedByHide = true;
            changeState(6);
        }
    }
    
    public final void showNotify() {
        if (this.pausedByHide) {
            this.pausedByHide = false;
        }
        else if (this.exitedByHide) {
            this.exitedByHide = false;
        }
    }
    
    /**
     * Keys.state is a bit mask: a press ORs in the mapped bit and a release clears it, so several
     * keys can be held at once.
     */
    public final void keyPressed(final int n) {
        final int e = Keys.mapKey(n);
        Keys.state |= e;
        if (Debug.printKeys) {
            System.out.print("press -----> ");
        }
        Keys.apply(Keys.state);
    }
    
    public final void keyReleased(final int n) {
        Keys.state &= ~Keys.mapKey(n);
        if (Debug.printKeys) {
            System.out.print("release <----- ");
        }
        Keys.apply(Keys.state);
    }
    
    public static final void drawLines() {
        // Drains the queue from the last line to the first, turning map coordinates into screen
        // coordinates with the camera position.
        while (GameCanvas.lineCount > 0) {
            --GameCanvas.lineCount;
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.setColor(GameCanvas.lineBuffer[GameCanvas.lineCount * 5]);
            graphics.drawLine(GameCanvas.lineBuffer[GameCanvas.lineCount * 5 + 1] - GameCanvas.cameraX, GameCanvas.lineBuffer[GameCanvas.lineCount * 5 + 2] - GameCanvas.cameraY, GameCanvas.lineBuffer[GameCanvas.lineCount * 5 + 3] - GameCanvas.cameraX, GameCanvas.lineBuffer[GameCanvas.lineCount * 5 + 4] - GameCanvas.cameraY);
        }
    }
    
    private static boolean drawFadeIn(final boolean opening) {
        // Runs for 12 frames and blocks input meanwhile. It draws 8 black stripes every 20 px, 2n
        // px wide. With opening true they shrink from 24 px to nothing, otherwise they grow. Afterwards
        // both fade events clear.
        if (GameCanvas.idleTicks >= 0 && GameCanvas.idleTicks < 12) {
            Keys.reset();
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.setColor(0);
            int n;
            if (opening) {
                n = 12 - GameCanvas.idleTicks;
            }
            else {
                n = GameCanvas.idleTicks;
            }
            for (int i = 0; i < 8; ++i) {
                graphics.fillRect(i * 20, 0, n * 2, Screen.screenHeight);
            }
            return true;
        }
        setEventFlag(0, 3);
        setEventFlag(0, 2);
        return false;
    }
    
    /**
     * The low byte is masked so its sign bit does not spread. Example: high 1 and low -1 give
     * 0x01FF, which is 511.
     */
    public static final short toShort(final byte high, final byte low) {
        return (short)(high << 8 | (low & 0xFF));
    }
    
    /**
     * Direction 1 closes the offset from 11 down to 0, -1 opens it without limit, and 0 holds it
     * at 0. With n capped at 11 the top bar is 40 + n * 63 / 11 and the bottom 20 + n * 83 / 11:
     * 40 and 20 at n 0, 103 and 103 at n 11. Two grey edge lines are drawn until n reaches 11.
     */
    public static final void drawLetterboxAnim() {
        if (GameCanvas.slideDir == 1) {
            --GameCanvas.slideOffset;
            if (GameCanvas.slideOffset < 0) {
                GameCanvas.slideOffset = 0;
                GameCanvas.slideDir = 0;
            }
        }
        else if (GameCanvas.slideDir == -1) {
            ++GameCanvas.slideOffset;
        }
        else {
            GameCanvas.slideOffset = 0;
        }
        final int n = (GameCanvas.slideOffset > 11) ? 11 : GameCanvas.slideOffset;
        final int n2 = 40 + n * 63 / 11;
        final int n3 = 20 + n * 83 / 11;
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.screenWidth, n2);
        graphics.fillRect(0, Screen.screenHeight - n3, Screen.screenWidth, n3);
        if (n != 11) {
            graphics.setColor(4276545);
            graphics.drawLine(0, n2, Screen.screenWidth, n2);
            graphics.drawLine(0, Screen.screenHeight - n3 - 1, Screen.screenWidth, Screen.screenHeight - n3 - 1);
            graphics.setColor(6974058);
            graphics.drawLine(0, n2 + 1, Screen.screenWidth, n2 + 1);
            graphics.drawLine(0, Screen.screenHeight - n3 - 2, Screen.screenWidth, Screen.screenHeight - n3 - 2);
        }
    }
    
    public static final void drawEffects(final Graphics graphics) {
        // vibrateTimer only counts down here; it also decides whether triggerShake and
        // triggerQuake count a new event.
        if (GameCanvas.vibrateTimer > 0 && --GameCanvas.vibrateTimer == 0) {
            GameCanvas.vibrateTimer = 0;
        }
        if (GameCanvas.pendingEvents[1] > 0) {
            drawAim(graphics);
        }
        if (GameCanvas.pendingEvents[0] > 0) {
            // When the hint timer runs out, event 0 is cleared and this frame's remaining effects,
            // including the dialog box, are skipped.
            if (--GameCanvas.menuTimer == 0) {
                setEventFlag(0, 0);
                return;
            }
            pulseFade();
        }
        if (GameCanvas.pendingEvents[2] > 0) {
            drawFadeIn(true);
        }
        if (GameCanvas.pendingEvents[3] > 0) {
            drawFadeIn(false);
        }
        if (GameCanvas.pendingEvents[5] > 0) {
            // When the quake timer runs out, event 5 is cleared and the rest of this frame's
            // effects are skipped; until then it draws rain.
            if (--GameCanvas.quakeTimer == 0) {
                GameCanvas.quakeTimer = 0;
                setEventFlag(0, 5);
                return;
            }
            drawRainParticles(graphics);
        }
        if (GameCanvas.pendingEvents[6] > 0) {
            drawSnowParticles(graphics);
        }
        if (GameCanvas.pendingEvents[7] > 0) {
            fadeOut();
        }
        if (GameCanvas.pendingEvents[11] > 0) {
            fadeOutSmall();
        }
        if (GameCanvas.pendingEvents[8] > 0 || GameCanvas.pendingEvents[9] > 0 || GameCanvas.pendingEvents[12] > 0) {
            drawLetterboxAnim();
        }
        if (GameCanvas.pendingEvents[10] > 0) {
            updatePopup(graphics);
        }
        drawDialogBox(graphics);
    }
    
    /**
     * Waits 12 frames after the triggering event, then moves fadeValue by 51 per frame and
     * reverses at exactly 255 or 0, so it needs fadeValue to be a multiple of 51.
     */
    public static final void pulseFade() {
        if (GameCanvas.idleTicks >= 12) {
            if (GameCanvas.fadeUp) {
                GameCanvas.fadeValue += 51;
            }
            else {
                GameCanvas.fadeValue -= 51;
            }
            if (GameCanvas.fadeValue == 255 || GameCanvas.fadeValue == 0) {
                GameCanvas.fadeUp = !GameCanvas.fadeUp;
            }
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            graphics.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        }
    }
    
    /**
     * Rises by 21 per frame and is clamped at 255, reached after 13 frames from 0. It holds until
     * the sixth frame at 255, then falls by 17 per frame, 15 frames to 0, where event 7 is cleared
     * and the direction resets for the next use.
     */
    public static final void fadeOut() {
        if (GameCanvas.fadeUp) {
            GameCanvas.fadeValue += 21;
        }
        else {
            GameCanvas.fadeValue -= 17;
        }
        if (GameCanvas.fadeValue >= 255) {
            GameCanvas.fadeValue = 255;
            ++GameCanvas.fadeCycles;
            if (GameCanvas.fadeCycles > 5) {
                GameCanvas.fadeUp = false;
                GameCanvas.fadeCycles = 0;
            }
        }
        if (GameCanvas.fadeValue <= 0) {
            GameCanvas.fadeUp = true;
            GameCanvas.fadeValue = 0;
            setEventFlag(0, 7);
        }
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        graphics.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Images.fillAlpha(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight, GameCanvas.fadeValue << 24);
    }
    
    /**
     * Same cycle with a peak of 63: three frames up, a hold until the third frame at the peak,
     * then three frames down before event 11 clears.
     */
    public static final void fadeOutSmall() {
        if (GameCanvas.fadeUp) {
            GameCanvas.fadeValue += 21;
        }
        else {
            GameCanvas.fadeValue -= 21;
        }
        if (GameCanvas.fadeValue >= 63) {
            GameCanvas.fadeValue = 63;
            ++GameCanvas.fadeCycles;
            if (GameCanvas.fadeCycles > 2) {
                GameCanvas.fadeUp = false;
                GameCanvas.fadeCycles = 0;
            }
        }
        if (GameCanvas.fadeValue <= 0) {
            GameCanvas.fadeUp = true;
            GameCanvas.fadeValue = 0;
            setEventFlag(0, 11);
        }
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        graphics.clipRect(0, 0, Screen.screenWidth, Screen.screenHeight);
        Images.fillAlpha(graphics, 0, 0, Screen.screenWidth, Screen.screenHeight, GameCanvas.fadeValue << 24);
    }
    
    /**
     * Index n2 is the event slot and n the value to store. Turning an event on also starts its
     * timer or motion: 8 and 9 set the letterbox slide, 0 the hint, 7 the shake, 2 and 3 restart
     * idleTicks for the stripes, and 5 a 50-frame quake.
     */
    public static final void setEventFlag(final int n, final int n2) {
        if (n2 < 0 || n2 >= 19) {
            return;
        }
        if (n > 0) {
            if (n2 == 8) {
                GameCanvas.slideDir = 1;
                GameCanvas.slideOffset = 11;
            }
            else if (n2 == 9) {
                GameCanvas.slideDir = -1;
                GameCanvas.slideOffset = 0;
            }
            else if (n2 == 0) {
                triggerHint();
            }
            else if (n2 == 7) {
                triggerShake();
            }
            else if (n2 == 11) {}
            else if (n2 == 2 || n2 == 3) {
                GameCanvas.idleTicks = 0;
            }
            else if (n2 == 5) {
                triggerQuake(50);
            }
        }
        GameCanvas.eventFlags[n2] = n;
    }
    
    public static final int[] getEventFlags() {
        return GameCanvas.eventFlags;
    }
    
    public static final void clearEventFlags() {
        for (int i = 0; i < GameCanvas.eventFlags.length; ++i) {
            GameCanvas.eventFlags[i] = 0;
        }
    }
    
    private static final void clearStatCounters() {
        // Only counters 0 to 6 are cleared; 7 to 13 keep their values across levels.
        for (int i = 0; i < 7; ++i) {
            GameCanvas.statCounters[i] = 0;
        }
    }
    
    /**
     * A new hint lasts 100 frames, or 150 when bonusLevel is at least 1, and counter 4 is
     * incremented only when no hint is running; hintTimer is set only when it is 0.
     */
    public static final void triggerHint() {
        if (GameCanvas.menuTimer == 0) {
            ++GameCanvas.statCounters[4];
            GameCanvas.menuTimer = ((GameCanvas.bonusLevel >= 1) ? 150 : 100);
        }
        if (GameCanvas.hintTimer == 0) {
            GameCanvas.hintTimer = 20;
        }
    }
    
    /**
     * Restarts the timer on every call at 30 frames, or 20 with bonusLevel of at least 1, but
     * counts counter 2 only when no timer was running.
     */
    public static final void triggerShake() {
        if (GameCanvas.vibrateTimer == 0) {
            ++GameCanvas.statCounters[2];
        }
        GameCanvas.vibrateTimer = ((GameCanvas.bonusLevel >= 1) ? 20 : 30);
    }
    
    public static final void triggerQuake(final int quakeTimer) {
        if (GameCanvas.vibrateTimer == 0) {
            ++GameCanvas.statCounters[2];
        }
        GameCanvas.quakeTimer = quakeTimer;
    }
    
    /**
     * The first call only places the particles in and around the view: nextInt() % 100 runs from
     * -99 to 99, so some start above or left of it and are wrapped in on the next frame. Type 0
     * draws a 2 by 2 outline and any other type a single point.
     */
    private static void drawRainParticles(final Graphics graphics) {
        final Random random = new Random();
        if (!GameCanvas.particlesReady) {
            for (int i = 0; i < GameCanvas.particleCount; ++i) {
                GameCanvas.particleX[i] = random.nextInt() % 100 * Screen.screenWidth / 100 + GameCanvas.cameraX;
                GameCanvas.particleY[i] = random.nextInt() % 100 * Screen.screenHeight / 100 + GameCanvas.cameraY;
                GameCanvas.particleDx[i] = random.nextInt() % 2;
                GameCanvas.particleType[i] = (byte)(random.nextInt() % 2);
            }
            GameCanvas.particlesReady = true;
            return;
        }
        graphics.setColor(229, 227, 159);
        // When windTimer runs out it is reset to spawnInterval plus up to 7 frames either way and
        // a new nonzero wind between -51 and 51 is drawn; on that frame about 3 in 20 particles
        // take a random drift of plus or minus 1 and the rest take the wind.
        if (GameCanvas.particlesEnabled) {
            if (GameCanvas.windTimer > 1) {
                --GameCanvas.windTimer;
            }
            else {
                GameCanvas.windTimer = GameCanvas.spawnInterval + random.nextInt() % 8;
                for (GameCanvas.windDir = random.nextInt() % 52; GameCanvas.windDir == 0; GameCanvas.windDir = random.nextInt() % 52) {}
            }
        }
        for (int j = 0; j < GameCanvas.particleCount; ++j) {
            if (GameCanvas.particlesEnabled) {
                GameCanvas.particleX[j] += GameCanvas.particleDx[j];
                GameCanvas.particleY[j] += 5;
                // Wraps each particle into the view by modulo. Example on a 176-pixel screen: 3
                // pixels left of the camera becomes 173. This holds for positions up to one screen
                // outside; with particlesEnabled false they are drawn without moving.
                GameCanvas.particleX[j] = (GameCanvas.particleX[j] - GameCanvas.cameraX + Screen.screenWidth) % Screen.screenWidth + GameCanvas.cameraX;
                GameCanvas.particleY[j] = (GameCanvas.particleY[j] - GameCanvas.cameraY + Screen.screenHeight) % Screen.screenHeight + GameCanvas.cameraY;
                if (GameCanvas.windTimer <= 1) {
                    if (random.nextInt() % 10 < -6) {
                        GameCanvas.particleDx[j] = random.nextInt() % 2;
                        while (GameCanvas.particleDx[j] == 0) {
                            GameCanvas.particleDx[j] = random.nextInt() % 2;
                        }
                    }
                    else {
                        GameCanvas.particleDx[j] = GameCanvas.windDir;
                    }
                }
            }
            graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            if (GameCanvas.particleType[j] != 0) {
                graphics.drawLine(GameCanvas.particleX[j] - GameCanvas.cameraX, GameCanvas.particleY[j] - GameCanvas.cameraY, GameCanvas.particleX[j] - GameCanvas.cameraX, GameCanvas.particleY[j] - GameCanvas.cameraY);
            }
            else {
                graphics.drawRect(GameCanvas.particleX[j] - GameCanvas.cameraX, GameCanvas.particleY[j] - GameCanvas.cameraY, 1, 1);
            }
        }
    }
    
    /**
     * Uses only the first snowCount particles, spaced 8 pixels apart at first. Type 0 moves 5 down
     * and 3 left per frame and is drawn as a short diagonal; other types move 7 down and 5 left
     * and are drawn as a long streak. Both wrap into the view like rain.
     */
    private static void drawSnowParticles(final Graphics graphics) {
        final Random random = new Random();
        if (!GameCanvas.snowReady) {
            for (int i = 0; i < GameCanvas.snowCount; ++i) {
                GameCanvas.particleX[i] = i * 8;
                GameCanvas.particleY[i] = random.nextInt() % 100 * Screen.screenHeight / 100 + GameCanvas.cameraY;
                GameCanvas.particleSpeed[i] = GameCanvas.rainSpeedBase + random.nextInt() % 6;
                GameCanvas.particleDx[i] = Math.abs(GameCanvas.rainSpeedVar + random.nextInt() % 5);
                GameCanvas.particleType[i] = (byte)(random.nextInt() % 6);
            }
            GameCanvas.snowReady = true;
            return;
        }
        graphics.setColor(167, 167, 167);
        if (GameCanvas.particlesEnabled && GameCanvas.windTimer <= 1) {
            GameCanvas.windTimer = GameCanvas.spawnInterval + random.nextInt() % 80;
            GameCanvas.windDir = Math.abs(random.nextInt() % 5);
        }
        for (int j = 0; j < GameCanvas.snowCount; ++j) {
            if (GameCanvas.particlesEnabled) {
                if (GameCanvas.particleType[j] == 0) {
                    GameCanvas.particleY[j] += 5;
                    GameCanvas.particleX[j] -= 3;
                }
                else {
                    GameCanvas.particleY[j] += 7;
                    GameCanvas.particleX[j] -= 5;
                }
                GameCanvas.particleY[j] = (GameCanvas.particleY[j] - GameCanvas.cameraY + Screen.screenHeight) % Screen.screenHeight + GameCanvas.cameraY;
                GameCanvas.particleX[j] = (GameCanvas.particleX[j] - GameCanvas.cameraX + Screen.screenWidth) % Screen.screenWidth + GameCanvas.cameraX;
                final int n7;
                if ((n7 = random.nextInt() % 10) > 8) {
                    ++GameCanvas.particleDx[j];
                }
                if (n7 < 2) {
                    --GameCanvas.particleDx[j];
                }
                if (GameCanvas.particleDx[j] < 0) {
                    GameCanvas.particleDx[j] = 0;
                }
                if (GameCanvas.particleDx[j] > 5) {
                    GameCanvas.particleDx[j] = 4;
                }
            }
            if (GameCanvas.particleType[j] == 0) {
                graphics.drawLine(GameCanvas.particleX[j] - GameCanvas.cameraX, GameCanvas.particleY[j] - GameCanvas.cameraY, GameCanvas.particleX[j] - GameCanvas.cameraX - 1, GameCanvas.particleY[j] - GameCanvas.cameraY + 1);
            }
            else {
                graphics.drawLine(GameCanvas.particleX[j] - GameCanvas.cameraX, GameCanvas.particleY[j] - GameCanvas.cameraY, GameCanvas.particleX[j] - GameCanvas.cameraX - 7, GameCanvas.particleY[j] - GameCanvas.cameraY + 13);
            }
        }
    }
    
    /** Darkens the screen around a scope centred on the aim target. */
    public static final void drawAim(final Graphics graphics) {
        if (GameCanvas.aimImage == null) {
            try {
                GameCanvas.aimImage = Image.createImage("/bin/aim.png");
            }
            catch (IOException ex) {}
        }
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        graphics.setColor(0);
        // Positions are fixed point, so >> 8 gives map pixels, converted to screen pixels with the
        // camera.
        final int n3 = (Actor.aimTarget.posX >> 8) - GameCanvas.cameraX + 1;
        final int n4 = (Actor.aimTarget.posY >> 8) - GameCanvas.cameraY;
        // One 52 by 52 corner from the image is drawn four times: unchanged at top-left, mirrored
        // at top-right, rotated 270 degrees at bottom-left and rotated 180 degrees at
        // bottom-right, forming a 104-pixel scope centred on the target. The four black rectangles
        // then cover everything outside that square.
        graphics.drawRegion(GameCanvas.aimImage, 124, 13, 52, 52, 0, n3 - 52, n4 - 52, 20);
        graphics.drawRegion(GameCanvas.aimImage, 124, 13, 52, 52, 2, n3, n4 - 52, 20);
        graphics.drawRegion(GameCanvas.aimImage, 124, 13, 52, 52, 6, n3 - 52, n4, 20);
        graphics.drawRegion(GameCanvas.aimImage, 124, 13, 52, 52, 3, n3, n4, 20);
        graphics.fillRect(0, 0, Screen.screenWidth, n4 - 52);
        graphics.fillRect(0, n4 - 52, n3 - 52, 104);
        graphics.fillRect(n3 + 52, n4 - 52, Screen.screenWidth - n3 - 52, 104);
        graphics.fillRect(0, n4 + 52, Screen.screenWidth, Screen.screenHeight - n4 - 52);
    }
    
    /**
     * Fills the first row whose kind is 0 and returns its index, or -1 when all effectSlots rows
     * are busy; i = 10 ends the loop after the first fill. Kind 4 gets size / 4 - 1 steps and
     * other kinds size / 16 - 1: a width of 64 with kind 2 gives 3.
     */
    public static final int addEffect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        int n9 = -1;
        for (int i = 0; i < GameCanvas.effectSlots; ++i) {
            if (GameCanvas.effectTable[i][0] == 0) {
                GameCanvas.effectTable[i][0] = n5;
                GameCanvas.effectTable[i][1] = n;
                GameCanvas.effectTable[i][2] = n2;
                GameCanvas.effectTable[i][3] = n3;
                GameCanvas.effectTable[i][4] = n4;
                GameCanvas.effectTable[i][5] = n6;
                if (GameCanvas.effectTable[i][0] == 4) {
                    GameCanvas.effectTable[i][6] = n3 / 4 - 1;
                    GameCanvas.effectTable[i][7] = n4 / 4 - 1;
                }
                else {
                    GameCanvas.effectTable[i][6] = n3 / 2 / 8 - 1;
                    GameCanvas.effectTable[i][7] = n4 / 2 / 8 - 1;
                }
                GameCanvas.effectTable[i][8] = n7;
                n9 = i;
                i = 10;
            }
        }
        return n9;
    }
    
    /**
     * Moves only rows of kind 1 to kind 3; rows of other kinds are left unchanged.
     */
    public static final void clearEffects() {
        if (GameCanvas.effectTable == null) {
            return;
        }
        for (int i = 0; i < GameCanvas.effectSlots; ++i) {
            if (GameCanvas.effectTable[i][0] == 1) {
                GameCanvas.effectTable[i][0] = 3;
            }
        }
    }
    
    /** Splits text into lines at '|' and wherever a line would exceed {@code n} pixels. */
    public static final String[] wrapText(final String s, final Font font, final int n) {
        final Vector<String> vector = new Vector<String>(10, 5);
        char c = '\0';
        final StringBuffer sb = new StringBuffer();
        final int length = s.length();
        int i;
        for (i = 0; i < length; ++i) {
            if ((c = s.charAt(i)) == '|') {
                vector.addElement(sb.toString());
                sb.delete(0, sb.length());
            }
            else {
                // The width is checked before appending, so a line exceeds n only when one
                // character alone is wider. Each '|' ends the current line even when it is empty,
                // so "||" yields a blank line. Empty input returns null.
                if (font.stringWidth(sb.toString()) + font.charWidth(c) > n) {
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                sb.append(c);
            }
        }
        if (i == length && sb.length() > 0) {
            vector.addElement(sb.toString());
        }
        final int size;
        if ((size = vector.size()) > 0) {
            final String[] array = new String[size];
            for (int j = 0; j < size; ++j) {
                array[j] = vector.elementAt(j);
            }
            return array;
        }
        return null;
    }
    
    /**
     * x -1 centres the text horizontally. A background colour of 0 or more draws a 1-pixel outline
     * by offsetting the text in four directions; a negative one turns the outline off.
     */
    public static final void drawText(final String s, final int n, final int n2, final int n3, final int n4, final int n5) {
        int n6 = n;
        if (n6 == -1) {
            n6 = (Screen.screenWidth - Resources.textFont.stringWidth(s)) / 2;
        }
        graphics.setFont(Resources.textFont);
        graphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        if (n4 >= 0) {
            graphics.setColor(n4);
            graphics.drawString(s, n6 + 1, n2, n5);
            graphics.drawString(s, n6 - 1, n2, n5);
            graphics.drawString(s, n6, n2 + 1, n5);
            graphics.drawString(s, n6, n2 - 1, n5);
        }
        graphics.setColor(n3);
        graphics.drawString(s, n6, n2, n5);
    }
    
    /**
     * Lines are 20 pixels apart, the spacing that the scrolling screens use in their end tests.
     */
    public static final void drawTextLines(final String[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        for (int i = 0; i < array.length; ++i) {
            drawText(array[i], n, n2 + 20 * i, n3, n4, n5);
        }
    }
    
    public static final void showPopup(final String[] popupLines, final int popupX1, final int popupY, final int popupX2, final int popupExtent) {
        // Only one popup at a time; popupId -1 means none is showing. Its text is kept apart from
        // popupLines, which help, about, game over and the ending fill and clear.
        if (!GameCanvas.popupShown && GameCanvas.popupId == -1) {
            // The popup's frame is registered as a kind-2 effect, and event 10 makes drawEffects
            // call updatePopup each frame.
            GameCanvas.popupId = addEffect(popupX1, popupY, popupX2, popupExtent, 2, 3231359, 3);
            GameCanvas.popupX1 = popupX1;
            GameCanvas.popupY = popupY;
            GameCanvas.popupX2 = popupX2;
            GameCanvas.popupText = popupLines;
            GameCanvas.popupShown = true;
            setEventFlag(1, 10);
        }
    }
    
    /**
     * Text is centred between the two x values, 4 pixels below y. The first visible frame starts a
     * 50-frame timer; at its end kind-1 effects are moved to kind 3 and the popup slot is freed
     * for the next showPopup.
     */
    public static final void updatePopup(final Graphics graphics) {
        final int n = (GameCanvas.popupX1 + GameCanvas.popupX2) / 2;
        final int n4 = GameCanvas.popupY + 4;
        if (GameCanvas.popupShown) {
            drawTextLines(GameCanvas.popupText, n, n4, 65280, 0, 17);
            if (GameCanvas.popupTimer == -1) {
                GameCanvas.popupTimer = 50;
            }
            if (GameCanvas.popupTimer > 0) {
                --GameCanvas.popupTimer;
            }
            else {
                clearEffects();
                GameCanvas.popupId = -1;
                GameCanvas.popupTimer = -1;
                GameCanvas.popupShown = false;
            }
        }
    }
    
    public static final void processPendingLevelEnd() {
        if (GameCanvas.pendingLevelEnd) {
            GameCanvas.pendingLevelEnd = false;
            advanceLevel();
        }
    }
    
    /**
     * After the last scene the ending screen runs, maxLevel becomes sceneCount and the saved level
     * resets to 0. Otherwise the next scene loads and maxLevel is raised to cover it. Example:
     * five scenes, level 2 to 3 saves level 3 and at least 4 unlocked. Progress is written either
     * way.
     */
    public static final void advanceLevel() {
        ++GameCanvas.level;
        if (GameCanvas.level == GameCanvas.sceneCount) {
            if (GameCanvas.maxLevel < GameCanvas.sceneCount) {
                GameCanvas.maxLevel = GameCanvas.sceneCount;
            }
            GameCanvas.savedLevel = 0;
            changeState(7);
        }
        else {
            GameCanvas.savedLevel = GameCanvas.level;
            if (GameCanvas.maxLevel < GameCanvas.level + 1) {
                GameCanvas.maxLevel = GameCanvas.level + 1;
            }
            changeState(3);
        }
        saveProgress();
    }
    
    /**
     * Each frame shifts the drawing by shakeOffset and flips its sign for the next frame. The
     * post-decrement makes the shake last shakeTicks + 1 frames.
     */
    public static final void applyShake(final Graphics graphics) {
        if (GameCanvas.shakeActive) {
            graphics.translate(0, GameCanvas.shakeOffset);
            GameCanvas.shakeOffset = -GameCanvas.shakeOffset;
            if (GameCanvas.shakeTicks-- == 0) {
                GameCanvas.shakeActive = false;
            }
        }
    }
    
    /** Writes the progress record when {@code write} is true, otherwise reads it. */
    public static final void saveRecord(final boolean write) {
        RecordStore store = null;
        // Defaults are set before reading, so a missing record or a failed read leaves one level
        // unlocked and no saved level.
        if (!write) {
            GameCanvas.maxLevel = 1;
            GameCanvas.savedLevel = 0;
        }
        try {
            // Uses the first record of store "r", two bytes holding maxLevel then savedLevel. A
            // write replaces that record or adds it when none exists. Any exception is ignored and
            // the store is still closed afterwards.
            store = RecordStore.openRecordStore("r", true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (write) {
                final byte[] array = new byte[2];
                array[0] = (byte)GameCanvas.maxLevel;
                array[1] = (byte)GameCanvas.savedLevel;
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), array, 0, 2);
                }
                else {
                    store.addRecord(array, 0, 2);
                }
            }
            else if (records.hasNextElement()) {
                final byte[] record = store.getRecord(records.nextRecordId());
                GameCanvas.maxLevel = record[0];
                GameCanvas.savedLevel = record[1];
            }
            records.destroy();
        }
        catch (Exception ex) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
    }
    
    public static final void saveProgress() {
        saveRecord(true);
    }
    
    public static final void loadProgress() throws Exception {
        saveRecord(false);
    }
}
