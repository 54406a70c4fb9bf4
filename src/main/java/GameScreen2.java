/*
 * Runs the whole game shell on one 240x320 canvas: a state machine for menus, stage map, loading,
 * ending and records, wrapped around the gameplay object held in world. run() loops, requesting a
 * repaint and then waiting out frameDelays[efficiencyLevel]. Each paint first advances the current
 * phase in updateScene and then draws it into backBuffer in drawScene, so one paint is one game
 * tick. Key events go from keyPressed to dispatchKey, whose per-phase handlers change screens in
 * one of three ways: by assigning phase, by changeState (which picks the successor of the current
 * phase) or by enterState (which loads the new phase's images first). The integer phase,
 * sceneStep, transitionTimer and menuIndex are shared by every screen, and three record stores
 * keep the saved run, the sound settings and the ten best scores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * run() holds the frame loop, but nothing in this class starts it, so the owner has to run this
 * object on a thread. The Canvas key and visibility callbacks write the same fields that paint
 * reads.
 */
public class GameScreen2 extends Canvas implements Runnable {
    static final boolean DEBUG = false;
    /**
     * These are the exitStage values that drawExitConfirm and dispatchKey switch on. Stage 0 shows
     * the confirm text with two soft-key images, and stage 1 shows the centred exit image.
     */
    static final int STEP_ONE = 1;
    static final int STEP_ZERO = 0;
    static final int STEP_TWO = 1;
    /**
     * The minimum milliseconds per frame, indexed by efficiencyLevel (0 to 2). 60 ms gives about 16
     * frames a second.
     */
    int[] frameDelays = { 120, 75, 60 };
    /**
     * Navigation and soft keys arrive as these negative codes, and number keys arrive as their
     * character codes: 49 to 56 are '1' to '8', 42 is '*' and 35 is '#'. Handlers test both kinds,
     * so KEY_UP and 50 both mean up.
     */
    static final int KEY_UP = -1;
    static final int KEY_RIGHT = -4;
    static final int KEY_DOWN = -2;
    static final int KEY_LEFT = -3;
    static final int KEY_FIRE = -5;
    static final int KEY_SOFT_LEFT = -6;
    static final int KEY_SOFT_RIGHT = -7;
    /**
     * Runs 1 to 5 and indexes stageRoutes minus one. On the map each stage's node row is 5 -
     * stageIndex, so higher stages sit further up. New games and the tutorial restart at stage 3.
     */
    byte stageIndex;
    byte levelIndex;
    /**
     * Holds one route per stage. -1 means no route chosen yet, and 0 or 1 is the choice made in
     * handleStageKey. A value other than -1 lets the map screen start its fade to loading, and
     * runSetupStep copies the value into world.variant, which MapLoader puts into the map file
     * name.
     */
    byte[] stageRoutes = { 0, -1, -1, -1, 0 };
    private GhoxApp midlet;
    GameScreen world;
    /**
     * Incremented once per run() iteration. The blinking title prompt (frameCount % 16 < 8) and
     * the map-screen node and selector animations read it.
     */
    int frameCount;
    /**
     * Every draw method paints into this fixed 240x320 image through screenGraphics, and paint
     * copies it to the display in one call, so a half-drawn frame is never shown.
     */
    private Image backBuffer;
    public Graphics screenGraphics;
    /**
     * Switches use bare numbers. -1 is exit confirm, 1 title, 2 main menu, 3 stage map, 4 stage
     * loading, 5 play, 6 pause, 7 game-over text, and 8 and 20 name entry over play or over the
     * ending. 9 is the score table, 10 the in-game menu, 11 demo or tutorial, and 17 its loading.
     * 12/13 are settings and 14/15 help, the odd ones drawn over play. 16 is the overwrite prompt,
     * 18 ending loading, 19 ending, 21 tally, 22 tutorial prompt, 23 story, 24 world only, 25
     * about, 26 return prompt, 27 hero select, 40 exit logos, 50 splash and 60 boot animation.
     */
    static final byte PHASE_NONE = -1;
    static final byte PHASE_INIT = 0;
    static final byte PHASE_ONE = 1;
    static final byte PHASE_TWO = 2;
    static final byte PHASE_THREE = 3;
    static final byte PHASE_FOUR = 4;
    static final byte PHASE_FIVE = 5;
    static final byte PHASE_SIX = 6;
    static final byte PHASE_SEVEN = 7;
    static final byte PHASE_EIGHT = 8;
    static final byte PHASE_NINE = 9;
    static final byte PHASE_TEN = 10;
    static final byte PHASE_ELEVEN = 11;
    static final byte PHASE_TWELVE = 12;
    static final byte PHASE_THIRTEEN = 13;
    static final byte PHASE_FOURTEEN = 14;
    static final byte PHASE_FIFTEEN = 15;
    static final byte PHASE_SIXTEEN = 16;
    static final byte PHASE_SEVENTEEN = 17;
    static final byte PHASE_EIGHTEEN = 18;
    static final byte PHASE_NINETEEN = 19;
    static final byte PHASE_TWENTY = 20;
    static final byte PHASE_TWENTY_ONE = 21;
    static final byte PHASE_TWENTY_TWO = 22;
    static final byte PHASE_TWENTY_THREE = 23;
    static final byte PHASE_TWENTY_FOUR = 24;
    static final byte PHASE_TWENTY_FIVE = 25;
    static final byte PHASE_TWENTY_SIX = 26;
    static final byte PHASE_TWENTY_SEVEN = 27;
    static final byte TIME_LIMIT_FORTY = 40;
    static final byte TIME_LIMIT_FIFTY = 50;
    static final byte TIME_LIMIT_SIXTY = 60;
    /**
     * Starts at 50, where drawSplashLogo shows and either soft key sets sound on or off before
     * moving to 60, the boot animation.
     */
    public int phase = 50;
    /**
     * One cursor shared by every menu and prompt. It runs 0 to 7 on the main menu, 0 to 3 in the
     * in-game menu and 0 to 2 in settings, holds the help page, and is 0 or 1 in the yes/no
     * prompts. Screens set it on the way out to choose which entry is highlighted when the
     * previous menu reappears.
     */
    int menuIndex;
    /**
     * Yes/no cursor of the return-to-main-menu prompt only (0 yes, 1 no). It is kept apart from
     * menuIndex, so the in-game menu keeps its own cursor underneath.
     */
    int optionIndex;
    Image[] menuImages = new Image[10];
    Image[] returnImages = new Image[1];
    Image[] colorBallImages = new Image[15];
    String[] mainMenuLabels = {"开始游戏", "继续游戏", "更多游戏", "游戏设置", "排行榜", "游戏帮助", "退出游戏"};
    String[] gameMenuLabels = {"返回游戏", "游戏设置", "游戏帮助", "返回主菜单"};
    String[] soundLabels = {"声音", "音量", "速度"};
    String backLabel = "返回";
    String[] pauseLabels = {"重新开始", "返回主菜单", "退出"};
    String[] pageLabels = {"第一页", "第二页", "第三页"};
    String[] helpLabels = {"帮助", "返回"};
    /**
     * Each inner array is one help page of up to four lines. handleHelpKey wraps the page number
     * modulo the outer length and drawHelpScreen prints it over that length, so adding a page
     * needs no other change.
     */
    String[][] helpLines = {{"按2,8,4,6键或对", "应导航键可控制向", "上，下，左，右四", "个方向移动。"}, {"按5键或确定键发", "射小球，如果超", "过5秒未发射小球", "，系统会自动发射。"}, {"按*键发动炸弹小球。", "按左软键弹出菜单。", "按右软键返回。", "按右软键暂停游戏。"}, {"蓝色球 ", "炸球后所有增加", "的球变成威力球", "红色球"}, {"魔法箭只能攻击小怪", "黄色球 ", "随即增加1W或2W分", "绿色球 "}, {"增加一个小球最多为4个 ", "粉色球", "增加一个宝宝可以", "增加角色长度最多2个"}, {"红色精灵", "增加威力", "蓝色精灵", "特定情况下所有球"}, {"全部死亡会自动炸球", "绿色精灵", "增加球的个数", "紫色精灵"}, {"加长如果为加长状态", "会改为加100分"}};
    /**
     * Prompt layout shared with returnLabels and tutorialLabels. Entries 0 to 2 are centred
     * message lines and 3 and 4 are the two choices; the chosen one is redrawn over itself as
     * entry cursor + 3 in the highlight colour.
     */
    String[] overwriteLabels = {"重新开始游戏会", "覆盖已有存档", "确定继续吗?", "1 : 是", "2 : 否"};
    String[] optionLabels = {"效率", "背景音乐"};
    String[] onOffLabels = {"关闭", "打开"};
    public String[][] allLabels = {mainMenuLabels, gameMenuLabels, soundLabels, pauseLabels, pageLabels, overwriteLabels};
    public static final byte DEFAULT_VOLUME = 50;
    public static final byte DEFAULT_SPEED = 4;
    /**
     * Static 0 or 1. Settings toggles it with (soundOn + 1) % 2, and music starts check soundOn ==
     * 1.
     */
    static byte soundOn;
    /**
     * Both volumes stay in 0 to 3 through handleSettingsKey's clamps and are copied into
     * soundPlayer when changed. A musicVolume of 0 keeps the intro jingle silent.
     */
    byte musicVolume;
    byte sfxVolume;
    byte speedLevel;
    byte efficiencyLevel;
    static final int ITEM_ONE = 1;
    static final int ITEM_TWO = 2;
    static final int ITEM_THREE = 3;
    static final int ITEM_FOUR = 4;
    static final int ITEM_FIVE = 5;
    static final int ITEM_SIX = 6;
    public SoundPlayer soundPlayer;
    /**
     * Handed to SoundPlayer in the constructor; each row pairs a resource path with a MIME type.
     */
    public static String[][] bgmTracks = {{"/snd/0.mid", "audio/midi"}, {"/snd/1.mid", "audio/midi"}, {"/snd/2.mid", "audio/midi"}, {"/snd/3.mid", "audio/midi"}, {"/snd/4.mid", "audio/midi"}, {"/snd/5.mid", "audio/midi"}, {"/snd/6.mid", "audio/midi"}, {"/snd/7.mid", "audio/midi"}, {"/snd/8.mid", "audio/midi"}, {"/snd/9.mid", "audio/midi"}, {"/snd/10.mid", "audio/midi"}, {"/snd/11.mid", "audio/midi"}};
    static final byte TRACK_ZERO = 0;
    static final byte TRACK_ONE = 1;
    static final byte TRACK_TWO = 2;
    static final byte TRACK_THREE = 3;
    static final byte TRACK_FOUR = 4;
    static final byte TRACK_FIVE = 5;
    static final byte TRACK_SIX = 6;
    static final byte TRACK_SEVEN = 7;
    static final byte TRACK_EIGHT = 8;
    Font smallFont;
    /**
     * Kept sorted highest first: updateNameEntry inserts at findScoreRank's slot and shifts the
     * rest down, dropping the tenth row.
     */
    int[] topScores = new int[10];
    /**
     * Three letter codes per row. Codes 0 to 25 pick a 16-pixel cell of letterImages[0], -1 draws
     * the placeholder glyph, and -2 (a slot left unused in name entry) draws nothing.
     */
    byte[][] topScoreNames = new byte[10][3];
    byte nameCursor;
    /**
     * The name being typed. startNameEntry sets slot 0 to 0 and the rest to -2, and only slots up
     * to nameCursor are drawn.
     */
    byte[] nameLetters = new byte[3];
    /**
     * Stays 0 while editing. Confirm sets it to 20, it counts down once per frame while the
     * letters blink, and at 1 the entry is written into the table.
     */
    int nameBlinkTimer;
    Image[] numberImages;
    Image[] letterImages;
    Image[] rankImages;
    Image[] textImages;
    Image[] mapTiles0;
    Image[] mapTiles1;
    Image[] mapSprites;
    Image[] recImages;
    Image[] selectImages;
    /**
     * Horizontal shift of the current node on the stage map. Stage 4 slides it 10 px a frame up to
     * +48 for route 0 or -48 for route 1.
     */
    int slideOffset;
    Image[] maskImages;
    /**
     * Fade state read by the map, ending and tutorial screens: positive counts down through a fade
     * to black, negative counts up through a fade back in, and 0 is idle. In drawMapScreen, 5 to 2
     * draw masks 2, 5, 8 and 11, and 1 draws black and changes state. -5 draws black, and -4 to -1
     * draw masks 11, 8, 5 and 2.
     */
    int transitionTimer;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    /**
     * Counts frames shown on the title. drawTitle increments it and picks title frames by it, the
     * prompt appears after 30, and startDemoWhenIdle starts a demo after 100. mapPointData holds
     * 64 values, so assigning mapPointData.length + 4 sets it to 68.
     */
    int sceneTimer;
    Image[] titleImages;
    Image titleBackground;
    short[] mapPointData = { 47, 27, 35, 32, 17, 39, 12, 80, 25, 101, 47, 81, 51, 68, 63, 80, 54, 107, 89, 60, 89, 60, 93, 91, 87, 101, 84, 86, 85, 78, 106, 72, 114, 58, 111, 79, 144, 59, 136, 72, 131, 94, 132, 102, 136, 113, 161, 98, 164, 74, 180, 59, 187, 68, 204, 96, 212, 59, 201, 67, 188, 86, 159, 93 };
    /**
     * A general step counter reused by stage loading, ending loading, the ending timeline and the
     * tally. changeState resets it to 0.
     */
    int sceneStep;
    int scrollLevel = 2;
    /**
     * Key of the last keyPressed, narrowed to a byte (every code used here fits). dispatchKey
     * clears it once handled.
     */
    byte lastKey;
    Image[] splashImages;
    Image[] logoImages;
    Image[] loadingImages;
    Image backgroundImage;
    Image[] exitImages;
    Image[] exitLogoImages;
    int exitStage;
    boolean running = true;
    /**
     * The three indexes start at 0, 1 and 2 and all advance modulo 3 each frame, so the three
     * loading slots always show three different frames.
     */
    int spinnerIndexA = 0;
    int spinnerIndexB = 1;
    int spinnerIndexC = 2;
    int loadTimer;
    /**
     * Static player for the intro jingle only. stopIntroMusic closes and nulls it, so a later
     * playIntroMusic builds a new one.
     */
    public static Player musicPlayer;
    Runtime runtime;
    long timeStart;
    long timeEnd;
    long timeMark;
    long timeElapsed;
    /**
     * True while nothing is pending. Setting it false makes the next run() iteration issue the
     * platform request, end the loop and release sound.
     */
    public boolean exitRequested = true;
    static final byte SOUND_OFF = 0;
    static final byte SOUND_ON = 1;
    static final byte SOUND_MAX = 2;
    /**
     * Sub-state of phase 11. 0 runs the world, 1 shows the score table and returns to the title at
     * roundTimer 55, and 2 holds the tutorial window until '*' is pressed at step 5.
     */
    byte roundState;
    int roundTimer;
    byte demoIndex;
    byte[] demoStages = { 3, 1, 4, 4, 0, 6, 5, 0, 1 };
    String[] tutorialTexts = { "按上键或2键移动角色", "按下键或8键移动角色", "按左键或4键移动角色", "按右键或6键移动角色", "按5键或确认键发射", "按*号键释放炸球", "恭喜你通过练习模式(按确认键或5键退出)" };
    /**
     * tutorialDone marks the current tutorial step as passed; drawTutorialOrDemo then counts
     * messageTimer to 10 before moving on. tutorialFlag, set by the fire step, turns that move
     * into a wait in roundState 2.
     */
    boolean tutorialDone = false;
    boolean tutorialFlag = false;
    int messageTimer = 0;
    Image dialogImage;
    Image skipButtonImage;
    /**
     * Contains no '$', so drawWrappedText breaks it by width alone.
     */
    String storyText = "自从大魔导库拉打开了‘天境之门’人间进入了一个黑暗的时代。人类的国王派出了‘元素力’勇者讨伐大魔导库拉。一路上勇者打败了3个强大的魔王。但黑暗还没有结束只要库拉还存在黑暗就不会结束。";
    int storyTimer = 0;
    Image startImage;
    Image startBgImage;
    int scoreTimer = 0;
    Image[] heroImages;
    Image[] heroSelectImages;
    Image[] selectBgImages;
    int heroFrame = 0;
    int heroSelection = 0;
    /**
     * Continue countdown in frames. It is 90 on a new or continued run and -1 to skip the
     * countdown.
     */
    int continueTimer = 99;
    int resultTimer = 0;
    /**
     * Whether the stored run can be continued. Main menu navigation skips entry 1 while it is
     * false, and saveGame writes it as its first value.
     */
    boolean hasSave;
    /**
     * Shared by two animations. drawMainMenu slides the label while it is below menuSlideWidth,
     * and drawLoadingSpinner cycles it 0 to 8 to pick ball frames.
     */
    int menuAnimTimer = 0;
    /**
     * All eight entries are 94, so every main menu label sits at y 229.
     */
    int[] menuOffsets = { 94, 94, 94, 94, 94, 94, 94, 94 };
    /**
     * Width of the selected label after a move. With menuDirection 0 the label moves right from x
     * 14 to 4 + width; with 1 it moves left from 115 + width as this counts down by 10.
     */
    int menuSlideWidth = 0;
    int menuDirection = 0;
    String[] returnLabels = { "", "是否返回主菜单？", "", "1 : 是", "2 : 否" };
    Image[] optionImages = new Image[19];
    int[] optionYOffsets = { 102, 125, 149, 174, 0 };
    Image helpImage;
    Image aboutImage;
    String[] aboutLines = {"开发商:", "示例数码", "工作室", "网址:", "www.studio.example", "客服邮箱:", "service@studio.example", "客服电话:", "000-", "00000000-000", "示例数码", "工作室为", "疯狂砖块2", "（街机正版）", "的软件著作权人。", "示例数码工作", "室同时负责", "处理本游戏运营", "的相关客户服务", " 及技术支持 。"};
    /**
     * Pixels the about text has scrolled. drawAbout adds 1 a frame and wraps it to 0, and leaving
     * the screen resets it.
     */
    int aboutScroll;
    Image[] gameMenuImages = new Image[4];
    int[] gameMenuYOffsets = { 108, 135, 161, 187 };
    /**
     * Set to 0 to 3 from Random.nextInt(4) on each loading entry. drawLoadingSpinner turns it into
     * the first of three ColorBall frames: 0, 3, 6 or 9.
     */
    int colorBallIndex;
    boolean tutorialActive = false;
    /**
     * Indexes tutorialTexts, 0 to 6. Steps 0 to 3 wait for a direction, 4 for fire, 5 for '*', and
     * 6 for fire to start the game.
     */
    int tutorialStep;
    /**
     * Set by hideNotify. paint then draws only a message straight onto the display, and no game
     * update runs until fire is pressed.
     */
    public boolean paused = false;
    String[] tutorialLabels = {"是否要进入教学", "关卡?", "(选择否进入游戏第一关)", "1 : 是", "2 : 否"};
    public boolean fadeActive = false;
    public int loadingTimer = 0;
    public Image[] loadingFrames = new Image[5];
    public int loadingFrame = 0;
    /**
     * One loader shared by all .epg files. loadEpgImages loads a file, takes its images and
     * releases the file data, so two loads must not overlap.
     */
    Particle epgLoader = new Particle();
    static final int[] defaultScores = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Three pages of three lines shown one after another in the ending; drawEndingScroll derives
     * the page from sceneStep.
     */
    static final String[][] endingTexts = {{"依靠五色元素的力量勇者", "终于打败了库拉，封印了", "‘天境之门’结束了人间"}, {"的黑暗时代。阳光又重新", "照耀人间。但还有许多恶", "魔留在了人间，战斗还没"}, {"有结束。年轻的勇者继续", "在天空中飞翔。", ""}};
    Image[] endingImagesA;
    Image[] endingImagesB;
    Image[] skyImages;
    Image[] endImages;
    Image[] cloudImages;
    Image[] bulletImages;
    Image[] blockImages;
    Image[] bigBallImages;
    int scrollOffset;
    /**
     * x offsets added to 69 for the three endingImagesB sprites, indexed by sceneStep % 32. The B
     * and C curves are read 3 and 6 steps ahead, so the sprites sway out of step.
     */
    static final int[] ENDING_CURVE_A = { 1, 2, 3, 4, 4, 5, 6, 7, 7, 8, 9, 9, 10, 10, 11, 11, 10, 9, 8, 8, 7, 6, 5, 5, 4, 3, 2, 1, 1, 0, 0, 0 };
    static final int[] ENDING_CURVE_B = { 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 7, 7, 8, 8, 9, 9, 8, 7, 6, 6, 5, 4, 3, 3, 3, 3, 2, 2, 1, 1, 0, 0 };
    static final int[] ENDING_CURVE_C = { 1, 1, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 7, 6, 6, 5, 5, 5, 4, 4, 3, 3, 3, 2, 2, 1, 1, 0, 0 };
    /**
     * Bullet frame index for ending steps 153 to 165, read at sceneStep - 153.
     */
    static final int[] ENDING_STEPS = { 0, 1, 2, 1, 1, 2, 2, 3, 4, 3, 3, 5, 4 };
    /**
     * Read as the red and green components of the ending text colour, indexed 0 to 8. Index 0 is
     * the dimmest and 8 the full colour held while a page is shown.
     */
    static final int[] TEXT_STRIP_Y = { 16, 49, 66, 123, 148, 181, 206, 239, 247 };
    static final int[] TEXT_STRIP_H = { 16, 33, 49, 90, 107, 132, 148, 173, 181 };
    /**
     * Radius and angle of the five-ball ring in the ending, set by updateEnding for steps 184 to
     * 244.
     */
    int ringRadius;
    int ringAngle;
    /**
     * Tally values. Both count up in steps of 250 in updateTally, timeBonus toward
     * timeBonusTarget.
     */
    int clearBonus;
    int timeBonus;
    int timeBonusTarget;
    MapLoader mapLoader = new MapLoader();
    int spinnerFrame = 0;

    /**
     * The back buffer is built first, because BitmapFont, the black clear and the font setup all
     * draw through its Graphics. Map images are loaded up front. Sound settings are read only
     * later, in drawLoadingScreen, which writes into soundPlayer, so soundPlayer has to exist by
     * then. A font that fails to load is ignored.
     */
    public GameScreen2(GhoxApp app) {
        midlet = app;
        BitmapFont.instance = new BitmapFont();
        screenWidth = 240;
        screenHeight = 320;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        demoIndex = 0;
        // The buffer is fixed at 240x320, and layout code throughout uses the literals 240 and 320
        // as well as screenWidth and screenHeight.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        BitmapFont.instance.screenGraphics = (screenGraphics = backBuffer.getGraphics());
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        repaint();
        smallFont = Font.getFont(0, 0, 8);
        screenGraphics.setFont(smallFont);
        // world must exist before loadGame and loadRecords, which write into world.player.
        world = new GameScreen(this);
        loadGame();
        loadRecords();
        loadMapImages();
        soundPlayer = new SoundPlayer(app, bgmTracks);
        splashImages = new Image[3];
        logoImages = new Image[8];
        loadingImages = new Image[3];
        exitImages = new Image[5];
        exitLogoImages = new Image[3];
        try {
            BitmapFont.instance.loadFont("asd");
        } catch (IOException ex) {
        }
    }
    /**
     * Stage 0 shows the text with soft-key images in the bottom corners, and stage 1 the centred
     * exit image. In dispatchKey, right soft key moves from 0 to 1. From stage 1, left soft key
     * requests the platform page and right soft key stops the loop.
     */
    public void drawExitConfirm() {
        switch (exitStage) {
        case STEP_ZERO:
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawString("确认退出", (240 - screenGraphics.getFont().stringWidth("确认退出")) / 2, (320 - screenGraphics.getFont().getHeight()) / 2, 0);
            screenGraphics.drawImage(exitImages[0], 0, 320 - exitImages[0].getHeight(), 0);
            screenGraphics.drawImage(exitImages[1], 240 - exitImages[1].getWidth(), 320 - exitImages[1].getHeight(), 0);
            break;
        case STEP_ONE:
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            screenGraphics.drawImage(exitImages[4], (240 - exitImages[4].getWidth()) / 2, (320 - exitImages[4].getHeight()) / 2, 0);
            screenGraphics.drawImage(exitImages[3], 0, 320 - exitImages[3].getHeight(), 0);
            screenGraphics.drawImage(exitImages[2], 240 - exitImages[2].getWidth(), 320 - exitImages[2].getHeight(), 0);
            break;
        }
    }
    /**
     * Shown in phase 40 with the images loadMoreGamesImages fills. Left soft key clears
     * exitRequested; right soft key drops the images and returns to the main menu on entry 2.
     */
    public void drawMoreGames() {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(exitLogoImages[2], (screenWidth - exitLogoImages[2].getWidth()) / 2, (screenHeight - exitLogoImages[2].getHeight()) / 2, 0);
        screenGraphics.drawImage(exitLogoImages[1], 0, screenHeight - exitLogoImages[1].getHeight(), 0);
        screenGraphics.drawImage(exitLogoImages[0], screenWidth - exitLogoImages[0].getWidth(), screenHeight - exitLogoImages[0].getHeight(), 0);
    }
    /**
     * Splash for phase 50: a bottom strip, a centred image and a title image at y 20, all loaded
     * by loadSplashImages.
     */
    public void drawSplashLogo() {
        screenGraphics.drawImage(splashImages[0], 0, screenHeight - splashImages[0].getHeight(), 0);
        screenGraphics.drawImage(splashImages[1], (screenWidth - splashImages[1].getWidth()) / 2, (screenHeight - splashImages[1].getHeight()) / 2, 0);
        screenGraphics.drawImage(splashImages[2], (screenWidth - splashImages[2].getWidth()) / 2, 20, 0);
    }
    /**
     * Clears the entries but keeps the array, so loadSplashImages would fill it again if phase 50
     * came back.
     */
    public void releaseSplash() {
        if (splashImages != null) {
            for (int i = 0; i < splashImages.length; ++i) {
                splashImages[i] = null;
            }
        }
    }
    public void releaseLoadingImages() {
        if (logoImages != null) {
            for (int i = 0; i < logoImages.length; ++i) {
                logoImages[i] = null;
            }
        }
        if (loadingImages != null) {
            for (int i = 0; i < loadingImages.length; ++i) {
                loadingImages[i] = null;
            }
        }
        if (backgroundImage != null) {
            backgroundImage = null;
        }
    }
    /**
     * Boot animation for phase 60, timed in loadTimer frames. The background shows below 60, frame
     * 2 drops the splash, and frame 5 starts the jingle. Frames 0 to 19 show three logo images, 20
     * to 39 cycle the spinner, and 40 to 59 show another set. At 60 it stops the jingle, frees
     * these images, loads the title and shared images, reads sound settings and reaches the title
     * through changeState from phase 0.
     */
    public void drawLoadingScreen() {
        ++loadTimer;
        if (loadTimer < 60) {
            screenGraphics.drawImage(backgroundImage, centerX, centerY, 3);
        }
        if (loadTimer == 2) {
            releaseSplash();
        }
        if (loadTimer == 5) {
            playIntroMusic();
        }
        if (loadTimer < 20) {
            screenGraphics.drawImage(logoImages[0], centerX - logoImages[0].getWidth() - 2, centerY + 12, 3);
            screenGraphics.drawImage(logoImages[1], centerX + 2, centerY + 12, 3);
            screenGraphics.drawImage(logoImages[2], centerX + logoImages[2].getWidth() + 6, centerY + 12, 3);
        }
        else if (loadTimer < 40) {
            screenGraphics.drawImage(loadingImages[spinnerIndexA], centerX - logoImages[0].getWidth() - 2, centerY + 12, 3);
            screenGraphics.drawImage(loadingImages[spinnerIndexB], centerX + 2, centerY + 12, 3);
            screenGraphics.drawImage(loadingImages[spinnerIndexC], centerX + logoImages[0].getWidth() + 6, centerY + 12, 3);
            spinnerIndexA = (spinnerIndexA + 1) % 3;
            spinnerIndexB = (spinnerIndexB + 1) % 3;
            spinnerIndexC = (spinnerIndexC + 1) % 3;
        }
        else if (loadTimer < 60) {
            screenGraphics.drawImage(logoImages[3], centerX - logoImages[3].getWidth() - 20 + 17, centerY + 12, 3);
            screenGraphics.drawImage(logoImages[0], centerX + 2, centerY + 12, 3);
            screenGraphics.drawImage(logoImages[4], centerX + logoImages[4].getWidth() + 7, centerY + 12, 3);
        }
        else if (loadTimer >= 60) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(0xFFFFFF);
            screenGraphics.drawString("加载中", centerX, centerY, 65);
            stopIntroMusic();
            releaseLoadingImages();
            loadTitleImages();
            // Sound settings are read after the splash choice. A stored record, or
            // loadSoundSettings' defaults when there is no store, therefore replaces that choice
            // before changeState starts the title music.
            loadSoundSettings();
            phase = 0;
            changeState();
        }
    }
    /**
     * Loads "/" + s + ".png" from the jar root. On failure it prints the trace and returns null.
     */
    static Image loadPngImage(final String s) {
        Image instance = null;
        final String string = "/" + s + ".png";
        try {
            instance = Image.createImage(string);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return instance;
    }
    /**
     * Loads the exit screen images once; the slot 0 check skips reloading while they stay in
     * memory. Leaving the exit screen nulls them, so the next visit reloads them.
     */
    void loadExitImages() {
        if (exitImages[0] == null) {
            exitImages[0] = loadPngImage("img/logo/00");
            exitImages[1] = loadPngImage("img/logo/01");
            exitImages[2] = loadPngImage("img/logo/02");
            exitImages[3] = loadPngImage("img/logo/03");
            exitImages[4] = loadPngImage("img/logo/exit");
        }
    }
    void loadSplashImages() {
        if (splashImages[0] == null) {
            splashImages[0] = loadPngImage("img/logo/s0");
            splashImages[1] = loadPngImage("img/logo/s1");
            splashImages[2] = loadPngImage("img/title_002");
        }
    }
    void loadMoreGamesImages() {
        if (exitLogoImages[0] == null) {
            exitLogoImages[0] = loadPngImage("img/logo/00");
            exitLogoImages[1] = loadPngImage("img/logo/01");
            exitLogoImages[2] = loadPngImage("img/logo/exit");
        }
    }
    /**
     * Creates and prefetches the jingle player on first use, then starts it only if sound is on
     * and musicVolume is above 0. Any failure prints a message and leaves the boot animation
     * silent.
     */
    public void playIntroMusic() {
        try {
            if (musicPlayer == null) {
                musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/img/logo/G+.mid"), "audio/midi");
                musicPlayer.prefetch();
            }
            if (soundOn != 0 && musicPlayer != null && musicVolume > 0) {
                musicPlayer.start();
            }
        }
        catch (Exception ex) {
            System.out.println("G+.mid,声音文件没有导入");
        }
    }
    /**
     * Tears the player down in the order stop, deallocate, close, then nulls it. Exceptions are
     * only printed.
     */
    public static void stopIntroMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * updateScene calls this on every frame of phase 60, and the logoImages[0] check makes it load
     * only once. It loads logos 0 to 7, three spinner frames and the background, and drops the
     * splash array.
     */
    void loadBootImages() {
        if (logoImages[0] == null) {
            for (int i = 0; i < logoImages.length; ++i) {
                logoImages[i] = loadPngImage("img/logo/" + i);
            }
            loadingImages[0] = loadPngImage("img/logo/5");
            loadingImages[1] = loadPngImage("img/logo/6");
            loadingImages[2] = loadPngImage("img/logo/7");
            backgroundImage = loadPngImage("img/logo/bg");
            splashImages = null;
        }
    }
    /**
     * Game logic runs here: each paint advances the phase with updateScene, draws it with
     * drawScene and copies backBuffer to the display. While paused nothing advances, and only the
     * resume message is drawn straight to the given Graphics.
     */
    protected void paint(final Graphics graphics) {
        if (paused) {
            BitmapFont.instance.bufferGraphics = graphics;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            BitmapFont.instance.bufferGraphics.setColor(16777215);
            BitmapFont.instance.drawTextToBuffer("按确认键继续", (240 - stringWidth2("按确认键继续")) / 2, 160 - BitmapFont.instance.getLineHeight() / 2);
        }
        else {
            updateScene();
            drawScene();
            if (backBuffer != null) {
                graphics.drawImage(backBuffer, 0, 0, 0);
            }
        }
    }
    /**
     * Loads the four title frames plus images that later screens share: transition masks, text
     * pieces, digit and letter strips, rank images and the world's ball icons. Later screens index
     * these arrays directly, so this has to run before the title; drawLoadingScreen calls it at
     * the end of the boot animation.
     */
    void loadTitleImages() {
        titleImages = new Image[4];
        System.out.println("imgTitle" + titleImages.length);
        for (int i = 0; i < titleImages.length; ++i) {
            if (titleImages[i] == null) {
                titleImages[i] = loadPngImage("img/title_00" + i);
            }
        }
        titleBackground = loadImage("titleBg");
        maskImages = this.loadEpgImages("mask");
        textImages = this.loadMpngImages("text");
        numberImages = this.loadEpgImages("num");
        letterImages = this.loadEpgImages("letter");
        rankImages = this.loadMpngImages("rank");
        world.ballIcons = this.loadEpgImages("iball");
    }
    /**
     * Each pass requests a repaint, then yields until the frame's minimum time has passed since
     * the pass began. repaint only queues the paint, so the delay spaces the requests rather than
     * timing the paint itself. When running turns false, the method drops large image references
     * and asks the MIDlet to be destroyed.
     */
    public void run() {
        try {
            while (running) {
                ++frameCount;
                final long currentTimeMillis = System.currentTimeMillis();
                repaint();
                // efficiencyLevel must stay 0 to 2 to index frameDelays; handleSettingsKey clamps it.
                while (frameDelays[efficiencyLevel] > System.currentTimeMillis() - currentTimeMillis) {
                    Thread.yield();
                }
                // The platform request is made from this loop, not from the key handler that
                // cleared exitRequested. A failing request is ignored, and the loop still ends.
                if (!exitRequested) {
                    try {
                        midlet.platformRequest("http://portal.example/gamecms/go/jpgd");
                    }
                    catch (Exception ex) {}
                    running = false;
                    releaseSound();
                    exitRequested = true;
                }
            }
            // Nulls the map images and the back buffer so they can be collected before
            // notifyDestroyed.
            if (mapTiles0 != null) {
                mapTiles0 = null;
            }
            if (mapTiles1 != null) {
                mapTiles1 = null;
            }
            if (mapSprites != null) {
                mapSprites = null;
            }
            if (recImages != null) {
                recImages = null;
            }
            if (selectImages != null) {
                selectImages = null;
            }
            mapTiles0 = null;
            mapTiles1 = null;
            mapSprites = null;
            recImages = null;
            selectImages = null;
            backBuffer = null;
            screenGraphics = null;
            smallFont = null;
            midlet.notifyDestroyed();
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    // Loads the stage a piece at a time, one step per frame.
    void runSetupStep() {
        if (sceneStep == 0) {
            world.clearAll();
            world.reset();
            world.mode = stageIndex;
            world.level = levelIndex;
            // stageIndex must be 1 to 5. Its stageRoutes entry becomes world.variant and picks the
            // map file.
            world.variant = stageRoutes[stageIndex - 1];
        }
        else if (sceneStep == 10) {
            // The map has to load before buildImage, which reads its data and then drops it.
            mapLoader.load();
            mapLoader.buildImage();
            // -14 starts the opening transition, which drawOpeningFade draws as full black.
            transitionTimer = -14;
        }
        else if (sceneStep == 20) {
            world.loadHeroImages();
        }
        else if (sceneStep == 30) {
            world.buildSprites();
        }
        else if (sceneStep == 40) {
            world.loadItemImages();
        }
        else if (sceneStep == 50) {
            world.loadEffectImages();
        }
        else if (sceneStep == 60) {
            world.loadStageImages();
        }
        else if (sceneStep == 70) {
            world.loadBallImages();
        }
        else if (sceneStep == 80) {
            world.loadTileData();
        }
        else if (sceneStep == 100) {
            changeState();
            return;
        }
        // Phase 17 steps by 5, so a demo or tutorial loads in 20 frames, while phase 4 steps by 1
        // and takes 100. Both reach every multiple of 10 above, and step 100 hands over through
        // changeState.
        if (phase == PHASE_SEVENTEEN) {
            sceneStep += 5;
        }
        else {
            ++sceneStep;
        }
    }
    /**
     * Ending resources load one group per frame as sceneStep rises by 10; steps 70 and 80 load
     * nothing. At 100 it switches to phase 19 with a fade in and the view at the bottom of the
     * 1008-pixel scene, scrollOffset 688.
     */
    void runEndingStep() {
        if (sceneStep == 0) {
            world.clearAll();
            colorBallImages = this.loadMpngImages("ColorBall");
        }
        else if (sceneStep == 10) {
            endingImagesA = this.loadMpngImages("ending");
        }
        else if (sceneStep == 20) {
            skyImages = this.loadEpgImages("sky");
        }
        else if (sceneStep == 30) {
            endImages = this.loadEpgImages("end");
        }
        else if (sceneStep == 40) {
            cloudImages = this.loadEpgImages("cloud");
        }
        else if (sceneStep == 50) {
            bulletImages = this.loadEpgImages("bul");
            endingImagesB = this.loadEpgImages("mt");
        }
        else if (sceneStep == 60) {
            blockImages = this.loadEpgImages("block");
        }
        else if (sceneStep == 90) {
            bigBallImages = this.loadEpgImages("bigball");
        }
        else if (sceneStep == 100) {
            phase = 19;
            sceneStep = 0;
            scrollOffset = 1008 - screenHeight;
            transitionTimer = -5;
            return;
        }
        sceneStep += 10;
    }
    /**
     * Per-frame logic by phase. Phases missing here are static screens whose draw method does any
     * animation itself.
     */
    protected void updateScene() {
        if (!paused) {
            switch (phase) {
                case -1: {
                    loadExitImages();
                    break;
                }
                case 1: {
                    startDemoWhenIdle();
                    break;
                }
                case 4:
                case 17: {
                    runSetupStep();
                    break;
                }
                case 5: {
                    world.update();
                    break;
                }
                case 20:
                case 8: {
                    updateNameEntry();
                    break;
                }
                case 18: {
                    runEndingStep();
                    break;
                }
                case 19: {
                    updateEnding();
                    break;
                }
                case 21: {
                    updateTally();
                    break;
                }
                case 11: {
                    updateTutorialOrDemo();
                    break;
                }
                case 40: {
                    loadMoreGamesImages();
                    break;
                }
                case 50: {
                    loadSplashImages();
                    break;
                }
                case 60: {
                    loadBootImages();
                    break;
                }
            }
        }
    }
    /**
     * After more than 100 title frames with no key, a stage plays from demoStages. Each entry
     * takes three bytes: the first is the stage and the second its stageRoutes value. demoIndex
     * cycles 0 to 2.
     */
    void startDemoWhenIdle() {
        if (sceneTimer > 100) {
            enterState(17);
            world.player.reset();
            // Worked case: with demoIndex 1, demoStages entries 3 and 4 give stage 4 with route 0.
            stageIndex = demoStages[demoIndex * 3];
            stageRoutes[stageIndex - 1] = demoStages[demoIndex * 3 + 1];
            levelIndex = 1;
            sceneStep = 0;
            roundState = 0;
            roundTimer = 0;
            demoIndex = (byte)((demoIndex + 1) % 3);
        }
    }
    /**
     * Ending timeline in sceneStep, one step per frame. Step 80 scrolls up 6 px and steps 81 to
     * 166 scroll 8 px each, reaching 0 at 166 from the starting 688. From 184 the ring closes in
     * and spins, fades happen at 287/297 and 662/667, step 750 clears the save and goes to name
     * entry or fades out, and 755 opens the main menu.
     */
    void updateEnding() {
        ++sceneStep;
        if (sceneStep >= 80) {
            if (sceneStep == 80) {
                scrollOffset -= 6;
            }
            else if (sceneStep < 167) {
                scrollOffset -= 8;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            else if (sceneStep >= 184 && sceneStep <= 244) {
                // The radius shrinks 42 px per 30 steps and the angle turns 12 degrees a step. The
                // radius is 172 at step 184, 130 at 214 and 88 at 244, and the angle comes back to
                // 18 every 30 steps.
                ringRadius = 172 - (sceneStep - 167 - 17) * 42 / 30;
                ringAngle = (18 + (sceneStep - 167 - 17) * 12) % 360;
            }
            else if (sceneStep == 287 || sceneStep == 662) {
                transitionTimer = 5;
            }
            else if (sceneStep == 297 || sceneStep == 667) {
                transitionTimer = -5;
            }
            else if (sceneStep == 750) {
                // The run is over, so the save flag is cleared before saveGame writes it.
                hasSave = false;
                sceneTimer = mapPointData.length + 4;
                saveGame();
                // With a top-ten score the ending stays on screen behind name entry (phase 20),
                // and updateNameEntry later returns to the menu. Steps 751 onward run only when no
                // entry was needed.
                if (findScoreRank(world.player.score) != -1) {
                    startNameEntry((byte)20);
                }
                else {
                    transitionTimer = 5;
                }
            }
            else if (sceneStep == 755) {
                phase = 2;
                menuIndex = 0;
            }
        }
    }
    /**
     * During in-game entry (phase 8) the world keeps updating behind the window. Confirm starts
     * nameBlinkTimer at 20, and 19 frames later, at 1, the score is inserted. For rank 2, rows 2
     * to 8 move down one, the old row 9 is lost, and row 2 gets the new score and name. Phase 8
     * then shows game over, phase 20 the main menu, and the table is saved.
     */
    void updateNameEntry() {
        if (phase == 8) {
            world.update();
        }
        if (nameBlinkTimer > 0) {
            --nameBlinkTimer;
        }
        if (nameBlinkTimer == 1) {
            final int rank = findScoreRank(world.player.score);
            for (int i = 9; i > rank; --i) {
                topScores[i] = topScores[i - 1];
                for (int j = 0; j < 3; ++j) {
                    topScoreNames[i][j] = topScoreNames[i - 1][j];
                }
            }
            topScores[rank] = world.player.score;
            for (int k = 0; k < 3; ++k) {
                topScoreNames[rank][k] = nameLetters[k];
            }
            if (phase == 8) {
                phase = 7;
            }
            else {
                phase = 2;
                menuIndex = 0;
            }
            saveRecords();
        }
    }
    /**
     * Picks the screen for the phase. Phase 5 also drops the menu and title images on its first
     * frame, since play does not draw them, and phase 24 draws only the world.
     */
    private void drawScene() {
        if (!paused) {
            switch (phase) {
                case -1: {
                    drawExitConfirm();
                    break;
                }
                case 1: {
                    drawTitle();
                    break;
                }
                case 2: {
                    drawMainMenu();
                    break;
                }
                case 4:
                case 17: {
                    drawLoadingBar();
                    break;
                }
                case 5: {
                    if (menuImages != null) {
                        menuImages = null;
                    }
                    if (titleBackground != null) {
                        titleBackground = null;
                    }
                    world.paint(screenGraphics);
                    break;
                }
                case 12:
                case 13: {
                    drawSettings();
                    break;
                }
                case 14:
                case 15: {
                    drawHelpScreen();
                    break;
                }
                case 22: {
                    drawTutorialPrompt();
                    break;
                }
                case 23: {
                    drawStory();
                    break;
                }
                case 16: {
                    drawOverwritePrompt();
                    break;
                }
                case 27: {
                    drawHeroSelect();
                    break;
                }
                case 19: {
                    drawEndingScroll();
                    break;
                }
                case 21: {
                    drawTally();
                    break;
                }
                case 24: {
                    world.paint(screenGraphics);
                    break;
                }
                case 6: {
                    drawPauseScreen();
                    break;
                }
                case 9: {
                    drawScoreTable(11);
                    break;
                }
                case 10: {
                    drawGameMenu();
                    break;
                }
                case 11: {
                    drawTutorialOrDemo();
                    break;
                }
                case 20:
                case 8: {
                    drawNameEntry();
                    break;
                }
                case 25: {
                    drawAbout();
                    break;
                }
                case 7: {
                    drawGameOverText();
                    break;
                }
                case 40: {
                    drawMoreGames();
                    break;
                }
                case 50: {
                    drawSplashLogo();
                    break;
                }
                case 18: {
                    drawLoadingStage();
                    break;
                }
                case 3: {
                    drawMapScreen();
                    break;
                }
                case 60: {
                    drawLoadingScreen();
                    break;
                }
                case 26: {
                    drawReturnPrompt();
                    break;
                }
            }
        }
    }
    /**
     * Per-frame logic of phase 11. In roundState 0 the world runs, and in a demo transitionTimer
     * is set to 20 at frame 520; drawTutorialOrDemo shows no overlay while it is non-zero. In
     * roundState 1 a fade starts at frame 50 and the title returns at 55.
     */
    void updateTutorialOrDemo() {
        ++roundTimer;
        if (roundState == 0) {
            world.update();
            if (roundTimer == 520 && !tutorialActive) {
                transitionTimer = 20;
            }
        }
        else if (roundState == 1) {
            if (roundTimer == 50) {
                transitionTimer = 5;
            }
            else if (roundTimer == 55) {
                phase = 1;
                sceneTimer = 0;
            }
        }
    }
    /**
     * Starts the next tutorial step with a fade in from -15, clears the step's done flag and puts
     * the hero back at (132, 266).
     */
    void nextTutorialStep() {
        transitionTimer = -15;
        tutorialDone = false;
        messageTimer = 0;
        ++tutorialStep;
        world.player.x = 132;
        world.player.y = 266;
    }
    /**
     * Fade-in drawing for the tutorial and demo. A negative transitionTimer t selects mask -1 - t,
     * so -13 draws mask 12 and -1 draws mask 0, while -14 and anything below -13 draw solid black.
     * It only draws and does not move transitionTimer.
     */
    void drawOpeningFade() {
        if (transitionTimer < 0) {
            int n;
            if (transitionTimer < 0) {
                n = -1 - transitionTimer;
                if (transitionTimer == -14) {
                    n = -1;
                }
            }
            else {
                if (transitionTimer <= 0) {
                    tutorialDone = false;
                    return;
                }
                n = 20 - transitionTimer;
                if (n > 12) {
                    n = -1;
                }
            }
            if (n > 12) {
                n = -1;
            }
            drawTransition(n);
        }
    }
    /**
     * Draws phase 11 and also advances the tutorial. Once a step is done and messageTimer reaches
     * 10, it either waits in roundState 2 (when tutorialFlag is set) or starts the next step and
     * empties the world's monster, ball, item and effect arrays. The step window and skip button
     * show only when no fade runs, a demo shows a single text image instead, and step 6 text
     * starts 10 px higher than the others.
     */
    void drawTutorialOrDemo() {
        if (tutorialDone) {
            ++messageTimer;
            if (messageTimer == 10) {
                if (tutorialFlag) {
                    roundState = 2;
                    return;
                }
                nextTutorialStep();
                for (int i = 0; i < world.monsters.length; ++i) {
                    world.monsters[i] = null;
                }
                for (int j = 0; j < world.balls.length; ++j) {
                    world.balls[j] = null;
                }
                for (int k = 0; k < world.fallingItems.length; ++k) {
                    world.fallingItems[k] = null;
                }
                for (int l = 0; l < world.effects.length; ++l) {
                    world.effects[l] = null;
                }
            }
        }
        if (roundState == 0) {
            world.paint(screenGraphics);
            if (transitionTimer == 0) {
                if (tutorialActive) {
                    screenGraphics.drawImage(world.windowImages[0], 120, 40, 17);
                    if (tutorialStep <= 5) {
                        drawWrappedText(16777215, tutorialTexts[tutorialStep], 120, 33 + world.windowImages[0].getHeight() / 2 - 5, 200, 17);
                    }
                    else {
                        drawWrappedText(16777215, tutorialTexts[tutorialStep], 120, 23 + world.windowImages[0].getHeight() / 2 - 5, 200, 17);
                    }
                    drawImageMiddle(skipButtonImage, 240 - skipButtonImage.getWidth() - 3, 300 - skipButtonImage.getHeight() - 3, 0);
                }
                else {
                    screenGraphics.drawImage(textImages[11], 120, 272, 17);
                }
            }
        }
        else if (roundState == 1) {
            // In roundState 1 the score table appears from frame 8 and reveals one more row per
            // frame, up to 10. The positive fade is drawn and counted down here.
            if (roundTimer >= 8) {
                int i = roundTimer - 8;
                if (i > 10) {
                    i = 10;
                }
                drawScoreTable(i);
                if (transitionTimer > 0) {
                    if (transitionTimer == 1) {
                        drawTransition(-1);
                    }
                    else if (transitionTimer <= 5) {
                        drawTransition(2 + (5 - transitionTimer) * 3);
                    }
                    --transitionTimer;
                }
            }
        }
        else {
            world.paint(screenGraphics);
            screenGraphics.drawImage(world.windowImages[0], 120, 40, 17);
            screenGraphics.setColor(16777215);
            if (tutorialStep <= 5) {
                drawWrappedText(16777215, tutorialTexts[tutorialStep], 120, 33 + world.windowImages[0].getHeight() / 2 - 5, 200, 17);
            }
            else {
                drawWrappedText(16777215, tutorialTexts[tutorialStep], 120, 23 + world.windowImages[0].getHeight() / 2 - 5, 200, 17);
            }
        }
        drawOpeningFade();
    }
    /**
     * Keys in phase 11. In roundState 2 only '*' at step 5 counts: it resumes play, passes the key
     * to the world and marks the step done, so 10 frames later the step becomes 6. Keys are
     * ignored during a fade in, and in a demo any key leaves for the main menu through
     * changeState.
     */
    void handleTutorialOrDemoKey(final int n) {
        if (roundState == 2) {
            if (n == 42 && tutorialStep == 5) {
                tutorialFlag = false;
                roundState = 0;
                messageTimer = 0;
                world.setKey(n);
                tutorialDone = true;
            }
        }
        else {
            if (transitionTimer < 0) {
                return;
            }
            if (tutorialActive) {
                if (n != 35) {
                    // Each tutorial step only accepts its own key.
                    if ((n == KEY_UP || n == 50) && tutorialStep == 0) {
                        tutorialDone = true;
                    }
                    else if ((n == KEY_DOWN || n == 56) && tutorialStep == 1) {
                        tutorialDone = true;
                    }
                    else if ((n == KEY_LEFT || n == 52) && tutorialStep == 2) {
                        tutorialDone = true;
                    }
                    else if ((n == KEY_RIGHT || n == 54) && tutorialStep == 3) {
                        tutorialDone = true;
                    }
                    else if ((n == KEY_FIRE || n == 53) && tutorialStep == 4) {
                        // Fire moves straight on to step 5 and sets tutorialFlag, so drawTutorialOrDemo
                        // next waits for '*'.
                        ++tutorialStep;
                        tutorialDone = true;
                        tutorialFlag = true;
                    }
                    else if ((n == KEY_FIRE || n == 53) && tutorialStep == 6) {
                        phase = 3;
                        startNewGame();
                        tutorialStep = 0;
                        tutorialActive = false;
                    }
                    else {
                        return;
                    }
                    world.setKey(n);
                }
                else {
                    // '#' skips the tutorial to the stage map at stage 3, route 1. The fade to
                    // loading starts only if the current stage already had a route, which is
                    // checked before stageIndex is reset.
                    tutorialActive = false;
                    tutorialFlag = false;
                    messageTimer = 0;
                    tutorialDone = false;
                    tutorialStep = 0;
                    phase = 3;
                    if (stageRoutes[stageIndex - 1] != -1) {
                        transitionTimer = 10;
                    }
                    stageIndex = 3;
                    stageRoutes[stageIndex - 1] = 1;
                    levelIndex = 1;
                }
            }
            else {
                sceneTimer = mapPointData.length + 4;
                changeState();
            }
        }
    }
    void drawGameOverText() {
        world.paint(screenGraphics);
        screenGraphics.drawImage(textImages[12], 120, 160, 3);
    }
    /**
     * Overwrite prompt (phase 16). Message lines are centred at y 109, 129 and 149, and the
     * choices sit at x 50 and 140 on y 185, the selected one drawn again in the highlight colour.
     * The dialog image is loaded on the first draw.
     */
    void drawOverwritePrompt() {
        screenGraphics.drawImage(titleBackground, 0, 0, 0);
        final int n = 200;
        final int n2 = 110;
        if (dialogImage == null) {
            dialogImage = loadImage("jx");
        }
        screenGraphics.drawImage(dialogImage, 120, 150, 3);
        setColor(16777215);
        for (int i = 0; i < 3; ++i) {
            this.drawString(overwriteLabels[i], (240 - stringWidth2(overwriteLabels[i])) / 2, (320 - n2) / 2 + 4 + 20 * i);
        }
        for (int j = 3; j < 5; ++j) {
            this.drawString(overwriteLabels[j], (240 - n) / 2 + 30 + 90 * (j - 3), (320 - n2) / 2 + 80);
        }
        setColor(10092535);
        this.drawString(overwriteLabels[menuIndex + 3], (240 - n) / 2 + 30 + 90 * menuIndex, (320 - n2) / 2 + 80);
    }
    /**
     * Story screen (phase 23). The text starts at y 220 and rises 1 px a frame inside a clip below
     * y 180, wrapped to 186 px (x 30 to 216). At frame 190 it starts a new game itself;
     * startNewGame's changeState does nothing in phase 23, so the assignment after it is what
     * opens the stage map.
     */
    void drawStory() {
        if (startImage == null) {
            startImage = loadImage("start");
        }
        if (startBgImage == null) {
            startBgImage = loadImage("bg_str");
        }
        if (skipButtonImage == null) {
            skipButtonImage = loadImage("skip");
        }
        final int n = (screenWidth - 240) / 2;
        int y = 220;
        ++storyTimer;
        this.fillRectOrLine(0, 0, 0, screenWidth, screenHeight);
        screenGraphics.setClip(0, 0, screenWidth, 170);
        screenGraphics.drawImage(startImage, screenWidth / 2 - startImage.getWidth() / 2, 50, 0);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(startBgImage, 0, 0, 0);
        screenGraphics.setClip(0, 180, screenWidth, screenHeight);
        drawWrappedText(16777215, storyText, 30, y - storyTimer, n + y - 4, 0);
        this.fillRectOrLine(0, 0, screenHeight - 20, screenWidth, 20);
        drawImageMiddle(skipButtonImage, 240 - skipButtonImage.getWidth() - 3, 320 - skipButtonImage.getHeight() - 3, 0);
        if (storyTimer == 190) {
            startNewGame();
            phase = 3;
        }
    }
    /**
     * Hero choice screen (phase 27). heroFrame cycles 0, 1, 2 each frame, and both the highlighted
     * background half and the hero strip follow heroSelection.
     */
    void drawHeroSelect() {
        screenGraphics.setClip(0, 0, 240, 320);
        if (heroFrame < 2) {
            ++heroFrame;
        }
        else {
            heroFrame = 0;
        }
        drawImageMiddle(selectBgImages[0], 0, 0, 0);
        if (heroSelection == 1) {
            drawImageMiddle(selectBgImages[3], 0, 0, 0);
        }
        else {
            drawImageMiddle(selectBgImages[2], 120, 0, 0);
        }
        drawImageMiddle(selectBgImages[1], 0, 230, 0);
        if (heroSelection == 0) {
            drawImageMiddle(heroImages[heroFrame], 120 - heroImages[heroFrame].getWidth() / 2, 160 - heroImages[heroFrame].getHeight() / 2 + 99, 0);
        }
        else {
            drawImageMiddle(heroSelectImages[heroFrame], 120 - heroSelectImages[heroFrame].getWidth() / 2, 160 - heroSelectImages[heroFrame].getHeight() / 2 + 97, 0);
        }
    }
    void drawReturnPrompt() {
        final int n = 200;
        final int n2 = 110;
        screenGraphics.drawImage(dialogImage, 120, 150, 3);
        setColor(16777215);
        for (int i = 0; i < 3; ++i) {
            this.drawString(returnLabels[i], (240 - stringWidth2(returnLabels[i])) / 2, (320 - n2) / 2 + 4 + 20 * i);
        }
        for (int j = 3; j < 5; ++j) {
            this.drawString(returnLabels[j], (240 - n) / 2 + 30 + 90 * (j - 3), (320 - n2) / 2 + 80);
        }
        setColor(10092535);
        this.drawString(returnLabels[optionIndex + 3], (240 - n) / 2 + 30 + 90 * optionIndex, (320 - n2) / 2 + 80);
    }
    /**
     * '1', or fire on Yes, returns to the main menu with Continue highlighted, clears the world
     * and restarts the menu track if sound is on. '2', or fire on No, goes back to the in-game
     * menu on its last entry and drops the dialog image.
     */
    void handleReturnPromptKey(final int n) {
        if (n == KEY_LEFT || n == KEY_RIGHT) {
            optionIndex = (optionIndex + 1) % 2;
        }
        else if (n == 49 || (n == KEY_FIRE && optionIndex == 0)) {
            phase = 2;
            world.clearAll();
            menuIndex = 1;
            soundPlayer.stopTrack();
            if (soundOn == 1) {
                soundPlayer.playTrack(0, -1);
            }
        }
        else if (n == 50 || (n == KEY_FIRE && optionIndex == 1)) {
            menuIndex = 3;
            phase = 10;
            dialogImage = null;
        }
    }
    /**
     * The label image for menuIndex slides inside a clip from x 60 to 175. With menuDirection 0 it
     * moves right 10 px a frame from x 14 to 4 + its width; with 1 it moves left from 115 + width
     * as menuSlideWidth counts down by 10. Images freed by play are loaded back here on demand.
     */
    void drawMainMenu() {
        if (titleBackground == null) {
            titleBackground = loadImage("titleBg");
        }
        if (menuImages == null) {
            menuImages = this.loadMpngImages("menu");
        }
        screenGraphics.drawImage(titleBackground, 0, 0, 0);
        screenGraphics.drawImage(menuImages[0], screenWidth / 2, screenHeight / 2 + 80, 3);
        System.out.println("dir ===s===================" + menuDirection);
        System.out.println("Menu_Time ===s===================" + menuAnimTimer);
        System.out.println("img_width ======================" + menuSlideWidth);
        if (menuDirection == 0) {
            if (menuAnimTimer < menuSlideWidth) {
                menuAnimTimer += 10;
                screenGraphics.setClip(60, 210, 115, 50);
                screenGraphics.drawImage(menuImages[menuIndex + 1], 4 + menuAnimTimer, menuOffsets[menuIndex] + 135, 17);
                screenGraphics.setClip(0, 0, 240, 320);
            }
            else {
                screenGraphics.drawImage(menuImages[menuIndex + 1], 4 + menuSlideWidth, menuOffsets[menuIndex] + 135, 17);
            }
        }
        else if (menuSlideWidth > 0) {
            menuSlideWidth -= 10;
            screenGraphics.setClip(60, 210, 115, 50);
            screenGraphics.drawImage(menuImages[menuIndex + 1], 115 + menuSlideWidth, menuOffsets[menuIndex] + 135, 17);
            screenGraphics.setClip(0, 0, 240, 320);
        }
        else {
            screenGraphics.drawImage(menuImages[menuIndex + 1], 124 + menuSlideWidth, menuOffsets[menuIndex] + 135, 17);
        }
    }

    /**
     * Tutorial prompt (phase 22): same layout as the overwrite prompt, with menuIndex as the
     * cursor.
     */
    protected void drawTutorialPrompt() {
        final int n = 200;
        final int n2 = 110;
        if (dialogImage == null) {
            dialogImage = loadImage("jx");
        }
        screenGraphics.drawImage(dialogImage, 120, 150, 3);
        setColor(16777215);
        for (int i = 0; i < 3; ++i) {
            this.drawString(tutorialLabels[i], (240 - stringWidth2(tutorialLabels[i])) / 2, (320 - n2) / 2 + 4 + 20 * i);
        }
        for (int j = 3; j < 5; ++j) {
            this.drawString(tutorialLabels[j], (240 - n) / 2 + 30 + 90 * (j - 3), (320 - n2) / 2 + 80);
        }
        setColor(10092535);
        this.drawString(tutorialLabels[menuIndex + 3], (240 - n) / 2 + 30 + 90 * menuIndex, (320 - n2) / 2 + 80);
    }
    //选项画面
    void drawSettings() {
        // Phase 12 draws over the title background and 13 over the running world. Rows 0 to 2 are
        // the sound toggle, the volume and the efficiency level, as handleSettingsKey treats them.
        if (phase == PHASE_TWELVE) {
            screenGraphics.drawImage(titleBackground, 0, 0, 0);
        }
        else if (phase == PHASE_THIRTEEN) {
            world.paint(screenGraphics);
        }
        screenGraphics.drawImage(optionImages[0], screenWidth / 2 - 16 + 30, screenHeight / 2 - 10, 3);
        setColor(10092535);
        screenGraphics.drawImage(optionImages[menuIndex + 1], (screenWidth - 140) / 2 - 2 + 30, optionYOffsets[menuIndex], 0);
        //设置声音
        final int n4 = (screenWidth - 140) / 2 + 50 + stringWidth2(soundLabels[0]) + 30;
        final int n5 = (screenHeight - 170) / 2 + 30 + 5;

        // Images 12 and 6 show off, and 11 and 5 show on; the first of each pair is used while row
        // 0 is selected.
        if (soundOn >= 0 && soundOn < optionLabels.length) {
            if (soundOn == 0) {
                if (menuIndex == 0) {
                    screenGraphics.drawImage(optionImages[12], n4 - 35, n5 - 8, 0);
                }
                else {
                    screenGraphics.drawImage(optionImages[6], n4 - 35, n5 - 8, 0);
                }
            }
            else if (menuIndex == 0) {
                screenGraphics.drawImage(optionImages[11], n4 - 35, n5 - 8, 0);
            }
            else {
                screenGraphics.drawImage(optionImages[5], n4 - 35, n5 - 8, 0);
            }
        }
        //设置音量
        if (soundOn == 1) {
            //音乐音量
            if (musicVolume >= 1) {
                // Pips are drawn cumulatively, so a volume of v shows v pips and 0 shows none.
                screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 14, 0);
            }
            if (musicVolume >= 2) {
                screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 14, 0);
                screenGraphics.drawImage(optionImages[7], n4 - 21 + 15, n5 + 14, 0);
            }
            if (musicVolume == 3) {
                screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 14, 0);
                screenGraphics.drawImage(optionImages[7], n4 - 21 + 15, n5 + 14, 0);
                screenGraphics.drawImage(optionImages[7], n4 - 21 + 30, n5 + 14, 0);
            }
        }
        else {
            //声音音量
            if (sfxVolume >= 1) {
                screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 14, 0);
            }
            if (sfxVolume >= 2) {
                screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 14, 0);
                screenGraphics.drawImage(optionImages[7], n4 - 21 + 15, n5 + 14, 0);
            }
            if (sfxVolume == 3) {
                screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 14, 0);
                screenGraphics.drawImage(optionImages[7], n4 - 21 + 15, n5 + 14, 0);
                screenGraphics.drawImage(optionImages[7], n4 - 21 + 30, n5 + 14, 0);
            }
        }

        //设置效率
        screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 37, 0);
        // The efficiency row shows efficiencyLevel+1 pips, 15 px apart.
        if (efficiencyLevel >= 1) {
            screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 37, 0);
            screenGraphics.drawImage(optionImages[7], n4 - 21 + 15, n5 + 37, 0);
        }
        if (efficiencyLevel == 2) {
            screenGraphics.drawImage(optionImages[7], n4 - 21, n5 + 37, 0);
            screenGraphics.drawImage(optionImages[7], n4 - 21 + 15, n5 + 37, 0);
            screenGraphics.drawImage(optionImages[7], n4 - 21 + 30, n5 + 37, 0);
        }
    }

    /**
     * Shows help page n = menuIndex + 1 of helpLines.length, over the title (phase 14) or the
     * world (15). The same arrow image is drawn plain at x 105 and mirrored at 144, either side of
     * the page counter.
     */
    void drawHelpScreen() {
        if (phase == PHASE_FOURTEEN) {
            screenGraphics.drawImage(titleBackground, 0, 0, 0);
        }
        else if (phase == PHASE_FIFTEEN) {
            world.paint(screenGraphics);
        }
        final int n = menuIndex + 1;
        screenGraphics.drawImage(helpImage, screenWidth / 2, screenHeight / 2, 3);
        setColor(16777215);
        if (n >= 1 && n <= helpLines.length) {
            for (int i = 0; i < helpLines[n - 1].length; ++i) {
                this.drawString(helpLines[n - 1][i], 85, 115 + 20 * i);
            }
        }
        this.drawString(String.valueOf(n), 118, 200);
        this.drawString("/", 125, 200);
        this.drawString(String.valueOf(helpLines.length), 132, 200);
        final Image image = textImages[3];
        drawImageMiddle(image, 105, 202, 0);
        drawImageMiddle(image, 144, 202, 1);
        screenGraphics.drawImage(returnImages[0], 180, 205, 3);
    }
    void drawAbout() {
        this.fillRectOrLine(0, 0, 0, 240, 320);
        if (phase == PHASE_TWENTY_FIVE) {
            screenGraphics.drawImage(titleBackground, 0, 0, 0);
        }
        screenGraphics.drawImage(aboutImage, screenWidth / 2, screenHeight / 2, 3);
        final int n = 31;
        final int n2 = 72;
        final int n3 = 136;
        screenGraphics.setColor(255, 0, 0);
        screenGraphics.drawString("关于", screenWidth / 2, n2, 17);
        screenGraphics.setColor(255, 255, 255);
        for (int i = 0; i < aboutLines.length; ++i) {
            screenGraphics.setClip(n + 2, n2 + 31, 178, n3 - 24);
            this.drawString(aboutLines[i], 67, 179 + i * 25 - aboutScroll);
            if (194 + aboutLines.length * 25 - aboutScroll < n2 + 25) {
                aboutScroll = 0;
            }
            screenGraphics.setClip(0, 0, 240, 320);
        }
        ++aboutScroll;
        screenGraphics.drawImage(returnImages[0], 190, 205, 3);
    }

    /**
     * Pause screen (phase 6): a box over the frozen world. Right soft key resumes play and the
     * current track.
     */
    void drawPauseScreen() {
        world.paint(screenGraphics);
        this.fillRectOrLine(4145994, 90, 160, 60, 25);
        setColor(10092535);
        this.drawString("暂停", (240 - BitmapFont.instance.measureWidth("暂停")) / 2, 163);
    }
    void loadGameMenuImages() {
        gameMenuImages = this.loadMpngImages("GameMenu");
    }
    void releaseGameMenu() {
        gameMenuImages = null;
    }
    /**
     * In-game menu (phase 10): two layers at the centre and a cursor image at
     * gameMenuYOffsets[menuIndex].
     */
    void drawGameMenu() {
        world.paint(screenGraphics);
        screenGraphics.drawImage(gameMenuImages[0], screenWidth / 2, screenHeight / 2, 3);
        screenGraphics.drawImage(gameMenuImages[1], screenWidth / 2, screenHeight / 2, 3);
        screenGraphics.drawImage(gameMenuImages[2], screenWidth / 2, gameMenuYOffsets[menuIndex], 17);
    }
    /**
     * Returns the first slot whose score is strictly lower, so a tie ranks below the existing
     * entry: with 900, 500, 500 and then zeros, 500 gets slot 3. It returns -1 when the score
     * beats none of the ten, which includes 0 against the all-zero defaults.
     */
    int findScoreRank(final int n) {
        for (int i = 0; i < 10; ++i) {
            if (n > topScores[i]) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Switches to name entry phase 8 or 20 with the cursor on the first letter, code 0, and the
     * other two letters hidden as -2.
     */
    void startNameEntry(final byte phase) {
        this.phase = phase;
        nameCursor = 0;
        nameBlinkTimer = 0;
        nameLetters[0] = 0;
        nameLetters[2] = -2;
        nameLetters[1] = -2;
    }
    /**
     * Moves from the current phase to its successor. 0 goes to the title, title or demo to the
     * main menu, 2 or 16 to the stage map with a fade in, 3 to stage loading, 4 to play and 17 to
     * the demo. 5 goes to the next level, and game over (7) and the score table (9) go to the main
     * menu. In any other phase only sceneStep and lastKey are reset, which is all that happens
     * when story or hero select calls startNewGame.
     */
    void changeState() {
        sceneStep = 0;
        lastKey = 0;
        switch (phase) {
            case 0: {
                phase = 1;
                sceneTimer = 0;
                soundPlayer.stopTrack();
                if (soundOn == 1) {
                    soundPlayer.playTrack(0, -1);
                }
                break;
            }
            case 1:
            case 11: {
                // A key during the demo's fade comes here with the fade still counting; it is
                // dropped, or the next map would fade out by itself.
                transitionTimer = 0;
                enterState(2);
                titleImages[0] = null;
                titleImages[1] = null;
                titleImages[2] = null;
                titleImages[3] = null;
                if (hasSave) {
                    menuIndex = 1;
                    break;
                }
                menuIndex = 0;
                break;
            }
            case 2:
            case 16: {
                phase = 3;
                slideOffset = 0;
                transitionTimer = -5;
                soundPlayer.stopTrack();
                if (soundOn == 1) {
                    soundPlayer.playTrack(4, -1);
                }
                break;
            }
            case 3: {
                enterState(4);
                break;
            }
            case 4:
            case 17: {
                if (phase == 17) {
                    enterState(11);
                    colorBallImages = null;
                }
                else {
                    phase = 5;
                    colorBallImages = null;
                }
                soundPlayer.stopTrack();
                // The track follows levelIndex: levels 1 to 3 set currentTrack 1, levels 4 to 6
                // set 3, level 7 sets 4, and higher levels keep the previous value.
                if (levelIndex < 4) {
                    soundPlayer.currentTrack = 1;
                }
                else if (levelIndex < 7) {
                    soundPlayer.currentTrack = 3;
                }
                if (levelIndex == 7) {
                    soundPlayer.currentTrack = 4;
                }
                if (soundOn == 1) {
                    soundPlayer.playTrack(1, -1);
                }
                break;
            }
            case 5: {
                // Finishing a stage raises levelIndex and reloads through enterState(4); MapLoader
                // picks that level's block from the map data.
                ++levelIndex;
                enterState(4);
                break;
            }
            // After game over, the save is cleared in the store too, the level resets to 1, and the
            // main menu opens.
            case 7: {
                continueTimer = 90;
                hasSave = false;
                saveGame();
                phase = 2;
                menuIndex = 0;
                if (soundOn == 1) {
                    soundPlayer.stopTrack();
                    soundPlayer.playTrack(0, -1);
                }
                levelIndex = 1;
                world.player.reset();
                break;
            }
            case 9: {
                phase = 2;
                menuIndex = 4;
                break;
            }
        }
        System.gc();
    }
    // Loads what the new phase needs, then switches to it.
    void enterState(final int phase) {
        switch (phase) {
            // Also takes the width of label 1, so the first main menu label slides in across its
            // full width.
            case 2: {
                menuImages = this.loadMpngImages("menu");
                menuSlideWidth = menuImages[1].getWidth();
                soundPlayer.stopTrack();
                if (soundOn == 1) {
                    System.out.println("1");
                    soundPlayer.playTrack(0, -1);
                }
                break;
            }
            case 4:
            // Map images are dropped before loading. drawMapScreen reloads any of these arrays
            // that are null the next time it draws.
            case 17: {
                if (mapTiles0 != null) {
                    mapTiles0 = null;
                }
                if (mapTiles1 != null) {
                    mapTiles1 = null;
                }
                if (mapSprites != null) {
                    mapSprites = null;
                }
                if (recImages != null) {
                    recImages = null;
                }
                if (selectImages != null) {
                    selectImages = null;
                }
                skipButtonImage = loadImage("skip");
                colorBallImages = this.loadMpngImages("ColorBall");
                // Picks a new colour for the loading ball on every load.
                colorBallIndex = new Random().nextInt(4);
                break;
            }
            case 8:
            case 20: {
                world.windowImages = this.loadMpngImages("window");
                break;
            }
            case 9: {
                returnImages[0] = loadImage("return");
                break;
            }
            case 10: {
                loadGameMenuImages();
                break;
            }
            case 11: {
                skipButtonImage = loadImage("skip");
                world.windowImages = this.loadMpngImages("window");
                break;
            }
            case 12:
            case 13: {
                optionImages = this.loadMpngImages("Option");
                returnImages[0] = loadImage("return");
                break;
            }
            case 14:
            case 15: {
                helpImage = loadImage("jx");
                returnImages[0] = loadImage("return");
                break;
            }
            case 23: {
                storyTimer = 0;
                menuImages = null;
                titleBackground = null;
                startImage = loadImage("start");
                startBgImage = loadImage("bg_str");
                skipButtonImage = loadImage("skip");
                break;
            }
            case 25: {
                aboutImage = loadImage("jx");
                returnImages[0] = loadImage("return");
                break;
            }
            // Frees the story images and loads the hero strips and four select backgrounds;
            // heroSelection starts at 0.
            case 27: {
                if (startImage != null) {
                    startImage = null;
                }
                if (startBgImage != null) {
                    startBgImage = null;
                }
                if (skipButtonImage != null) {
                    skipButtonImage = null;
                }
                heroImages = this.loadEpgImages("hero");
                heroSelectImages = this.loadMpngImages("hero");
                selectBgImages = new Image[4];
                selectBgImages[0] = loadImage("titleBg");
                selectBgImages[1] = loadImage("select_part_bg");
                selectBgImages[2] = loadImage("select_1_1");
                selectBgImages[3] = loadImage("select_1_2");
                heroSelection = 0;
                break;
            }
        }
        // phase changes only after the loads, so the new phase's draw code finds its images ready.
        this.phase = phase;
    }
    /**
     * Draws rows 0 to n and stops. Any n below 11 also shifts everything 10 px down, and only n =
     * 11 draws the return image; the demo passes 0 to 10 to reveal rows, and phase 9 passes 11.
     * Names draw letter cells, the placeholder for -1 and nothing for -2, and scores end at x 224.
     */
    void drawScoreTable(final int n) {
        int n2 = 0;
        if (n < 11) {
            n2 = 10;
        }
        this.fillRectOrLine(0, 0, 0, screenWidth, screenHeight);
        this.drawImageAligned(textImages[4], screenWidth / 2, 16 + n2, 0, 17);
        for (int i = 0; i < 10; ++i) {
            this.drawImageMiddle(rankImages[i], 16, 55 + i * 24 + n2, 0);
            for (int j = 0; j < 3; ++j) {
                if (topScoreNames[i][j] == -1) {
                    this.drawImageMiddle(textImages[5], 86 + j * 16, 72 + i * 24 + n2, 0);
                }
                else if (topScoreNames[i][j] >= 0) {
                    screenGraphics.drawRegion(letterImages[0], topScoreNames[i][j] * 16, 0, 16, 16, 0, 80 + j * 16, 61 + i * 24 + n2, 0);
                }
            }
            drawNumber(topScores[i], 224, 60 + i * 24 + n2, 0);
            if (n == i) {
                return;
            }
        }
        if (n == 10) {
            return;
        }
        this.drawImageMiddle(returnImages[0], screenWidth - returnImages[0].getWidth() - 2, screenHeight - returnImages[0].getHeight() - 2, 0);
    }
    // Draws text split at '$' and wrapped to fit between x and right.
    public void drawWrappedText(final int color, String text, final int x, int y, final int right, final int anchor) {
        try {
            setColor(color);
            final int maxWidth = right - x;
            while (true) {
                final int separator = text.indexOf("$", 0);
                String line;
                if (separator == -1) {
                    line = text;
                }
                else {
                    line = text.substring(0, separator);
                    text = text.substring(separator + 1, text.length());
                }
                // Fits one segment. If it fits, it is drawn and the next segment follows.
                // Otherwise the prefix before the first character whose end reaches maxWidth is
                // drawn, and the rest is tried again. y moves down lineHeight + 4 for each drawn
                // line.
                while (true) {
                    if (BitmapFont.instance.measureWidth(line) <= maxWidth) {
                        BitmapFont.instance.drawAligned(line, x, y, anchor);
                        y += BitmapFont.instance.getLineHeight() + 4;
                        // The text ends after a segment with no '$' following it, or after a '$'
                        // at the very start, which draws an empty line.
                        if (separator <= 0) {
                            return;
                        }
                        break;
                    }
                    final int length = line.length();
                    for (int end = 1; end <= length; ++end) {
                        if (BitmapFont.instance.substringWidth(line, 0, end) >= maxWidth) {
                            final String head = line.substring(0, end - 1);
                            BitmapFont.instance.drawAligned(head, x, y, anchor);
                            y += BitmapFont.instance.getLineHeight() + 4;
                            line = line.substring(end - 1, length);
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(" **** draw_String Error !!! ****");
        }
    }

    /**
     * Every key is stored in lastKey first. While paused only fire counts. If the player's music
     * volume is non-zero, fire restarts the music, or the last sound event when sound is off or
     * the splash is showing. It then unpauses without dispatching the key.
     */
    public void keyPressed(final int n) {
        lastKey = (byte)n;
        if (paused) {
            if (lastKey != KEY_FIRE) {
                return;
            }
            if (soundPlayer != null && soundPlayer.musicVolume != 0) {
                if (soundOn == 1 && phase != 50) {
                    soundPlayer.playTrack(soundPlayer.currentTrack, -1);
                }
                else {
                    soundPlayer.playEvent(soundPlayer.currentEvent, soundPlayer.eventLoopCount);
                }
            }
            paused = false;
        }
        else {
            dispatchKey();
        }
    }

    /**
     * Key release clears the held key only in play and in phase 11, the phases where key presses
     * are forwarded to the world.
     */
    public void keyReleased(final int n) {
        if (phase == 5 || phase == 11) {
            world.setKey(0);
        }
    }

    public void clearInput() {
    }
    /**
     * Routes lastKey to the current phase's handler. Every path clears it afterwards; the exit
     * phase does so before returning early.
     */
    public void dispatchKey() {
        switch (phase) {
            case -1: {
                //退出
                switch (exitStage) {
                    case 0:
                        if (lastKey == KEY_SOFT_LEFT) {
                            for (int i = 0; i < exitImages.length; ++i) {
                                exitImages[i] = null;
                            }
                            phase = 2;
                            menuIndex = 7;
                        }
                        if (lastKey == KEY_SOFT_RIGHT) {
                            exitStage = 1;
                        }
                        lastKey = 0;
                        return;
                    case 1:
                        if (lastKey == KEY_SOFT_LEFT) {
                            exitRequested = false;
                        }
                        if (lastKey == KEY_SOFT_RIGHT) {
                            running = false;
                            releaseSound();
                        }
                        lastKey = 0;
                        return;
                    default:
                        lastKey = 0;
                        return;
                }
            }
            case 1: {
                if (lastKey == KEY_FIRE && sceneTimer > 30) {
                    sceneTimer = mapPointData.length + 4;
                    changeState();
                }
                break;
            }
            case 2: {
                handleMainMenuKey(lastKey);
                break;
            }
            case 3: {
                handleStageKey(lastKey);
                break;
            }
            case 12:
            case 13: {
                handleSettingsKey(lastKey);
                break;
            }
            case 14:
            case 15: {
                handleHelpKey(lastKey);
                break;
            }
            case 22: {
                handleTutorialPromptKey(lastKey);
                break;
            }
            case 23: {
                handleStoryKey(lastKey);
                break;
            }
            case 16: {
                handleOverwriteKey(lastKey);
                break;
            }
            case 24: {
                handleContinueKey(lastKey);
                break;
            }
            case 5: {
                world.setKey(lastKey);
                break;
            }
            case 7: {
                if (lastKey == KEY_FIRE || lastKey == 53) {
                    changeState();
                    break;
                }
                break;
            }
            case 26: {
                handleReturnPromptKey(lastKey);
                break;
            }
            case 10: {
                handleGameMenuKey(lastKey);
                break;
            }
            case 11: {
                handleTutorialOrDemoKey(lastKey);
                break;
            }
            case 20:
            case 8: {
                handleNameKey(lastKey);
                break;
            }
            case 25: {
                handleAboutKey(lastKey);
                break;
            }
            case 6: {
                if (lastKey == KEY_SOFT_RIGHT) {
                    phase = 5;
                    soundPlayer.playTrack(soundPlayer.currentTrack, -1);
                    break;
                }
                break;
            }
            case 9: {
                if (lastKey == KEY_SOFT_RIGHT) {
                    changeState();
                    break;
                }
                break;
            }
            case 27: {
                handleHeroSelectKey(lastKey);
                break;
            }
            case 40: {
                //退出logo
                if (lastKey == KEY_SOFT_LEFT) {
                    exitRequested = false;
                }
                if (lastKey == KEY_SOFT_RIGHT) {
                    for (int j = 0; j < exitLogoImages.length; ++j) {
                        exitLogoImages[j] = null;
                    }
                    phase = 2;
                    menuIndex = 2;
                }
                break;
            }
            case 50: {
                //启动logo
                if (lastKey == KEY_SOFT_LEFT) {
                    // Choosing sound here sets both volumes to 2 (or to 0 for off) in this object
                    // and in soundPlayer, and applies them before the boot animation.
                    soundOn = 1;
                    musicVolume = 2;
                    soundPlayer.musicVolume = musicVolume;
                    sfxVolume = 2;
                    soundPlayer.sfxVolume = sfxVolume;
                    soundPlayer.applyVolume();
                    phase = 60;
                }
                if (lastKey == KEY_SOFT_RIGHT) {
                    soundOn = 0;
                    musicVolume = 0;
                    soundPlayer.musicVolume = musicVolume;
                    sfxVolume = 0;
                    soundPlayer.sfxVolume = sfxVolume;
                    soundPlayer.applyVolume();
                    phase = 60;
                }
                break;
            }
        }
        lastKey = 0;
    }
    /**
     * Left clears the current letter to -2 and steps back, and right steps forward and starts the
     * new letter at 0. Up and down wrap through 26 letters, so up from 0 gives 25. Fire starts the
     * commit countdown unless one is already running.
     */
    void handleNameKey(final int n) {
        if (n == KEY_LEFT || n == 52) {
            if (nameCursor > 0) {
                nameLetters[nameCursor] = -2;
                --nameCursor;
            }
        }
        else if (n == KEY_RIGHT || n == 54) {
            if (nameCursor < 2) {
                ++nameCursor;
                nameLetters[nameCursor] = 0;
            }
        }
        else if (n == KEY_DOWN || n == 56 || n == KEY_UP || n == 50) {
            int n2 = 1;
            if (n == KEY_UP || n == 50) {
                n2 = -1;
            }
            nameLetters[nameCursor] = (byte)((nameLetters[nameCursor] + n2 + 26) % 26);
        }
        else if ((n == KEY_FIRE || n == 53) && nameBlinkTimer == 0) {
            nameBlinkTimer = 20;
        }
    }
    /**
     * Yes opens the story, whose startNewGame later saves over the stored run when the map fades
     * out. No returns to the main menu on Continue.
     */
    void handleOverwriteKey(final int n) {
        if (n == KEY_LEFT || n == KEY_RIGHT) {
            menuIndex = (menuIndex + 1) % 2;
        }
        else if (n == 49 || (n == KEY_FIRE && menuIndex == 0)) {
            enterState(23);
        }
        else if (n == 50 || (n == KEY_FIRE && menuIndex == 1)) {
            phase = 2;
            menuIndex = 1;
        }
    }
    /**
     * The main menu has eight entries, 0 to 7, and entry 1 is skipped in both directions while
     * there is no save. Fire runs the entry and then resets menuIndex to 0, and the next screen
     * inherits that as its cursor: settings open on row 0, help on page 1 and the overwrite prompt
     * on Yes.
     */
    void handleMainMenuKey(final int n) {
        switch (n) {
            case KEY_LEFT:
            case 52: {
                menuIndex = (menuIndex - 1 + 8) % 8;
                if (!hasSave && menuIndex == 1) {
                    menuIndex = 0;
                }
                menuDirection = 1;
                menuSlideWidth = menuImages[menuIndex + 1].getWidth();
                menuAnimTimer = 0;
                break;
            }
            case KEY_RIGHT:
            case 54: {
                menuIndex = (menuIndex + 1) % 8;
                if (!hasSave && menuIndex == 1) {
                    menuIndex = 2;
                }
                menuDirection = 0;
                menuSlideWidth = menuImages[menuIndex + 1].getWidth();
                menuAnimTimer = 0;
                break;
            }
            case KEY_FIRE:
            case 53: {
                if (menuIndex == 0) {
                    // A new game goes straight to the story, or first through the overwrite prompt
                    // when a save exists.
                    if (!hasSave) {
                        enterState(23);
                    } else {
                        phase = 16;
                    }
                }
                else if (menuIndex == 1) {
                    continueGame();
                }
                else if (menuIndex == 2) {
                    enterState(40);
                }
                else if (menuIndex == 3) {
                    enterState(12);
                }
                else if (menuIndex == 4) {
                    enterState(9);
                }
                else if (menuIndex == 5) {
                    enterState(14);
                }
                else if (menuIndex == 6) {
                    enterState(25);
                } else if (menuIndex == 7) {
                    enterState(-1);
                }
                menuIndex = 0;
                break;
            }
        }
    }
    /**
     * Stage map keys are ignored during a fade. Left sets route 1, except on stages 1 and 3 where
     * it sets 0, and right sets 0.
     */
    void handleStageKey(final int n) {
        if (transitionTimer != 0) {
            return;
        }
        switch (n) {
            case KEY_FIRE:
            case 53: {
                // Stage 3 asks about the tutorial first. Other stages need a route chosen
                // (stageRoutes not -1) before the fade starts.
                if (stageIndex == 3) {
                    phase = 22;
                }
                else if (stageRoutes[stageIndex - 1] != -1) {
                    transitionTimer = 10;
                }
                break;
            }
            case KEY_LEFT:
            case 52: {
                stageRoutes[stageIndex - 1] = 1;
                if (stageIndex == 1 || stageIndex == 3) {
                    stageRoutes[stageIndex - 1] = 0;
                }
                break;
            }
            case 54:
            case KEY_RIGHT: {
                stageRoutes[stageIndex - 1] = 0;
                break;
            }
        }
    }
    /**
     * Yes starts the tutorial as a phase 17 load of stage 3, route 1, level 1 with a fresh player.
     * No goes back to the map and starts the fade to loading if the current stage has a route.
     */
    void handleTutorialPromptKey(final int n) {
        if (n == KEY_LEFT || n == KEY_RIGHT) {
            menuIndex = (menuIndex + 1) % 2;
        }
        else if (n == 49 || (n == KEY_FIRE && menuIndex == 0)) {
            tutorialActive = true;
            enterState(17);
            world.player.reset();
            stageIndex = 3;
            stageRoutes[stageIndex - 1] = 1;
            levelIndex = 1;
            sceneStep = 0;
            roundState = 0;
            roundTimer = 0;
            demoIndex = (byte)((demoIndex + 1) % 3);
        }
        else if (n == 50 || (n == KEY_FIRE && menuIndex == 1)) {
            phase = 3;
            if (stageRoutes[stageIndex - 1] != -1) {
                transitionTimer = 10;
            }
            stageIndex = 3;
            stageRoutes[stageIndex - 1] = 1;
            levelIndex = 1;
        }
    }
    /**
     * Runs when the canvas is hidden: it pauses and stops music. showNotify does nothing, so play
     * resumes only when fire is pressed in keyPressed.
     */
    protected void hideNotify() {
        paused = true;
        if (soundPlayer != null) {
            if (soundOn == 0) {
                soundPlayer.stopActivePlayer();
            }
            else {
                soundPlayer.stopTrack();
            }
        }
    }
    protected void showNotify() {
    }
    /**
     * Name entry window over the world (phase 8) or the frozen ending (20). The window image loads
     * on demand, so the first frame shows no window. The cursor image switches to its second look
     * on about a fifth of frames. During the commit countdown, nameBlinkTimer % 3 cycles the
     * letters through strips 0 and 1 and a hidden frame.
     */
    void drawNameEntry() {
        if (phase == 8) {
            world.paint(screenGraphics);
        }
        else if (phase == 20) {
            drawEndingScroll();
        }
        if (world.windowImages == null) {
            world.windowImages = this.loadMpngImages("window");
        }
        else {
            screenGraphics.drawImage(world.windowImages[0], 120, 160, 3);
        }
        setColor(16777215);
        this.drawString("数字2,8键或上,下键：选择。", 240 / 2 - stringWidth2("数字2,8键或上,下键：选择。") / 2, 320 / 2 - 30);
        this.drawString("数字4,6键或左,右键：下一个。", 240 / 2 - stringWidth2("数字4,6键或左,右键：下一个。") / 2, 320 / 2 - 15);
        this.drawString("数字5键或确认键：确认。", 240 / 2 - stringWidth2("数字5键或确认键：确认。") / 2, 320 / 2);
        this.drawString("请输入名字：", 240 / 2 - this.stringWidth2("请输入名字：") / 2 - 28, 320 / 2 + 24);
        int n = 6;
        if (TrigUtil.randomBelow(100) < 20) {
            n = 7;
        }
        if (nameBlinkTimer == 0) {
            drawImageMiddle(textImages[n], 16 * nameCursor + 135, 182, 0);
        }
        for (int i = 0; i <= nameCursor; ++i) {
            int n2 = 0;
            if (nameBlinkTimer > 0) {
                n2 = nameBlinkTimer % 3;
            }
            if (n2 != 2) {
                screenGraphics.drawRegion(letterImages[n2], nameLetters[i] * 16, 0, 16, 16, 0, 16 * i + 135, 182, 0);
            }
        }
    }
    /**
     * Mask n is tiled in 19 rows of 16 px from y 16 down, and -1 fills the same 240x304 area with
     * black. Neither case covers the top 16 px.
     */
    void drawTransition(final int n) {
        if (n == -1) {
            this.fillRectOrLine(0, 0, 16, 240, 304);
            return;
        }
        for (int i = 0; i < 19; ++i) {
            drawImageMiddle(maskImages[n], 0, 16 * (i + 1), 0);
        }
    }

    /**
     * Left soft key returns to play and keeps the menu images, while fire on entry 0 also frees
     * them. Entries 1 and 2 open in-game settings and help, and entry 3 opens the return prompt
     * with its cursor on Yes.
     */
    void handleGameMenuKey(final int n) {
        if (n == KEY_SOFT_LEFT) {
            phase = 5;
        }
        else if (n == 50 || n == KEY_UP) {
            menuIndex = (menuIndex - 1 + 4) % 4;
        }
        else if (n == 56 || n == KEY_DOWN) {
            menuIndex = (menuIndex + 1) % 4;
        }
        else if (n == 53 || n == KEY_FIRE) {
            if (menuIndex == 0) {
                releaseGameMenu();
                phase = 5;
            }
            else if (menuIndex == 1) {
                enterState(13);
                menuIndex = 0;
            }
            else if (menuIndex == 2) {
                enterState(15);
                menuIndex = 0;
            }
            else if (menuIndex == 3) {
                optionIndex = 0;
                if (dialogImage == null) {
                    dialogImage = loadImage("jx");
                }
                phase = 26;
            }
        }
    }
    /**
     * Up and down move over soundLabels.length rows, and left and right change the selected row's
     * value. Right soft key returns to whichever menu opened settings and is the only place the
     * settings are saved.
     */
    void handleSettingsKey(final int n) {
        final int length = this.soundLabels.length;
        if (n == 50 || n == KEY_UP) {
            menuIndex = (menuIndex - 1 + length) % length;
        }
        else if (n == 56 || n == KEY_DOWN) {
            menuIndex = (menuIndex + 1) % length;
        }
        else if (n == KEY_LEFT || n == 52 || n == KEY_RIGHT || n == 54) {
            if (menuIndex == 0) {
                // Toggling stops the track and restarts the current one only when sound turns on.
                soundOn = (byte)((soundOn + 1) % 2);
                soundPlayer.stopTrack();
                if (soundOn == 1) {
                    soundPlayer.playTrack(soundPlayer.currentTrack, -1);
                }
            }
            else if (menuIndex == 1) {
                // With sound on, left and right change musicVolume; otherwise they change
                // sfxVolume. Both clamp to 0 to 3.
                if (soundOn == 1) {
                    System.out.println("sdasdasd");
                    if (n != KEY_LEFT && n != 52) {
                        soundPlayer.stopTrack();
                        ++musicVolume;
                    }
                    else {
                        soundPlayer.stopTrack();
                        --musicVolume;
                    }
                    if (musicVolume >= 4) {
                        musicVolume = 3;
                    }
                    else if (musicVolume < 0) {
                        musicVolume = 0;
                    }
                    soundPlayer.musicVolume = musicVolume;
                    soundPlayer.playTrack(soundPlayer.currentTrack, -1);
                }
                else {
                    if (n != KEY_LEFT && n != 52) {
                        ++sfxVolume;
                    }
                    else {
                        --sfxVolume;
                    }
                    if (sfxVolume >= 4) {
                        sfxVolume = 3;
                    }
                    else if (sfxVolume < 0) {
                        sfxVolume = 0;
                    }
                    soundPlayer.sfxVolume = sfxVolume;
                }
            }
            else if (menuIndex == 2) {
                if (n != KEY_LEFT && n != 52) {
                    ++efficiencyLevel;
                }
                else {
                    --efficiencyLevel;
                }
                // efficiencyLevel indexes frameDelays, so it is clamped to 0 to 2.
                if (efficiencyLevel > 2) {
                    efficiencyLevel = 2;
                }
                else if (efficiencyLevel < 0) {
                    efficiencyLevel = 0;
                }
            }
        }
        else if (n == KEY_SOFT_RIGHT) {
            if (phase == PHASE_TWELVE) {
                phase = 2;
                menuIndex = 3;
            }
            else if (phase == PHASE_THIRTEEN) {
                phase = 10;
                menuIndex = 1;
            }
            saveSoundSettings();
        }
    }
    /**
     * Left and right page through helpLines modulo its length. Right soft key returns to the main
     * menu on Help, or to the in-game menu on entry 2.
     */
    void handleHelpKey(final int n) {
        final int length = helpLines.length;
        if (n == KEY_LEFT || n == 52) {
            menuIndex = (menuIndex - 1 + length) % length;
        }
        else if (n == KEY_RIGHT || n == 54) {
            menuIndex = (menuIndex + 1) % length;
        }
        else if (n == KEY_SOFT_RIGHT) {
            if (phase == PHASE_FOURTEEN) {
                phase = 2;
                menuIndex = 5;
            }
            else if (phase == PHASE_FIFTEEN) {
                phase = 10;
                menuIndex = 2;
            }
        }
    }
    void handleAboutKey(final int n) {
        if (n == KEY_SOFT_RIGHT) {
            aboutScroll = 0;
            phase = 2;
            menuIndex = 6;
        }
    }
    /**
     * Fire starts the run and opens the stage map, since startNewGame's changeState does nothing
     * in phase 27, then frees the select images. heroSelection is kept and saveGame stores it as
     * its third value.
     */
    public void handleHeroSelectKey(final int n) {
        switch (n) {
            case KEY_FIRE:
            case 53: {
                startNewGame();
                phase = 3;
                heroSelectImages = null;
                heroImages = null;
                selectBgImages = null;
                break;
            }
            case KEY_LEFT:
            case KEY_RIGHT:
            case 52:
            case 54: {
                if (heroSelection == 0) {
                    heroSelection = 1;
                    break;
                }
                heroSelection = 0;
                break;
            }
        }
    }
    /**
     * With credits left, fire spends one to resume play with stock 2 and a refreshed player.
     * Without credits it ends the countdown.
     */
    public void handleContinueKey(final int n) {
        switch (n) {
            case KEY_FIRE:
            case 53: {
                if (world.player.credits > 0) {
                    phase = 5;
                    --world.player.credits;
                    world.player.stock = 2;
                    world.player.ballOnHero = true;
                    world.player.refresh();
                    continueTimer = 90;
                    break;
                }
                continueTimer = -1;
                break;
            }
        }
    }
    /**
     * The continue countdown. continueTimer 90 shows digit 9. Below 0, a record goes to name entry
     * and anything else to game over. Confirm with credits left resumes through handleContinueKey.
     */
    public void drawContinue() {
        if (world.player.credits <= 0) {
            continueTimer = -1;
        }
        if (continueTimer >= 0) {
            ++world.coinFrame;
            if (world.coinFrame > 3) {
                world.coinFrame = 0;
            }
            if (world.coinImages != null && world.coinImages[world.coinFrame] != null) {
                drawImageMiddle(world.coinImages[world.coinFrame], 190, 18, 0);
            }
            world.drawNumberRight(world.player.credits, 197, 21);
            setColor(16711680);
            drawImageMiddle(world.continueImages[10], 240 / 2 - world.continueImages[10].getWidth() / 2, 320 / 2 - world.continueImages[10].getHeight() / 2, 0);
            // continueTimer/10 stays within 0 to 9 while continueTimer is 0 to 90.
            drawImageMiddle(world.continueImages[continueTimer / 10], 240 / 2 + 91, 320 / 2 - world.continueImages[continueTimer / 10].getHeight() / 2, 0);
        }
        else if (findScoreRank(world.player.score) != -1) {
            startNameEntry((byte)8);
        }
        else {
            phase = 7;
        }
        // Decremented on every call, so each digit shows for 10 calls: 89 to 80 show 8, and 0 is
        // followed by -1 and the exit branch.
        --continueTimer;
    }
    /**
     * Tally (phase 21), by sceneStep. Steps 8 to 11 slide the first label from x 193 to 33 while a
     * zero count moves from 62 to 174, and 12 to 15 do the same for the second label. Steps 16 to
     * 19 bring in the total label, and from 20 the running bonuses show. After step 60 the total
     * blinks and is hidden on odd steps.
     */
    void drawTally() {
        this.fillRectOrLine(0, 0, 0, 240, 320);
        world.paint(screenGraphics);
        final int[] array = { 193, 113, 49, 33 };
        final int[] array2 = { 62, 142, 174, 174 };
        final int[] array3 = { 225, 161, 113, 81 };
        if (sceneStep < 8) {
            return;
        }
        if (sceneStep < 12) {
            drawImageMiddle(textImages[9], array[sceneStep - 8], 64, 0);
            this.drawNumber(0, array2[sceneStep - 8], 96, 1);
        }
        else if (sceneStep < 16) {
            drawImageMiddle(textImages[9], 33, 64, 0);
            this.drawNumber(0, 174, 96, 1);
            drawImageMiddle(textImages[10], array[sceneStep - 12], 128, 0);
            this.drawNumber(0, array2[sceneStep - 12], 160, 1);
        }
        else if (sceneStep < 20) {
            drawImageMiddle(textImages[9], 33, 64, 0);
            this.drawNumber(0, 174, 96, 1);
            drawImageMiddle(textImages[10], 33, 128, 0);
            this.drawNumber(0, 174, 160, 1);
            drawImageMiddle(textImages[8], array3[sceneStep - 16], 192, 0);
            this.drawNumber(0, array2[sceneStep - 16], 224, 1);
        }
        else if (sceneStep < 140) {
            drawImageMiddle(textImages[9], 33, 64, 0);
            this.drawNumber(clearBonus, 174, 96, 1);
            drawImageMiddle(textImages[10], 33, 128, 0);
            this.drawNumber(timeBonus, 174, 160, 1);
            drawImageMiddle(textImages[8], 81, 192, 0);
            if (sceneStep > 60 && sceneStep % 2 == 1) {
                return;
            }
            this.drawNumber(clearBonus + timeBonus, 174, 224, 0);
        }
    }
    void startTally() {
        phase = 21;
        sceneStep = 0;
        timeBonus = 0;
        clearBonus = 0;
        // The target is rounded down to a multiple of 50 and capped at 10000. Elapsed 7333 gives
        // 7667, rounded to 7650; elapsed 3000 gives 12000, capped to 10000. Above 15000 elapsed,
        // the target is negative and timeBonus stays 0.
        timeBonusTarget = (15000 - world.player.elapsed) / 50 * 50;
        if (timeBonusTarget > 10000) {
            timeBonusTarget = 10000;
        }
    }
    void updateTally() {
        ++sceneStep;
        world.update();
        if (sceneStep >= 20) {
            if (sceneStep == 20) {
                soundPlayer.playEvent(10, -1);
            }
            // From step 20 both totals rise 250 a step. clearBonus stops at 10000 after 40
            // steps.
            if (clearBonus < 10000) {
                world.player.addScore(250);
                clearBonus += 250;
            }
            // The time bonus rises by 250 while it is more than 250 short, then adds the remainder
            // and stops the sound. For a target of 7650 it climbs to 7500 and then adds 150; a
            // target at or below 0 adds nothing.
            if (timeBonus < timeBonusTarget - 250) {
                world.player.addScore(250);
                timeBonus += 250;
            }
            else if (timeBonus < timeBonusTarget) {
                soundPlayer.stopActivePlayer();
                world.player.addScore(timeBonusTarget - timeBonus);
                timeBonus = timeBonusTarget;
            }
        }
        if (sceneStep == 140) {
            transitionTimer = 20;
        }
    }
    /**
     * '#' skips the story to hero select.
     */
    public void handleStoryKey(final int n) {
        if (n == 35) {
            enterState(27);
        }
    }
    /**
     * Title (phase 1). Frames 0 to 2, 3 to 5 and 6 onward show title images 0, 1 and 2 at (120,
     * 120), with screenWidth / 2 used for both coordinates. After 30 frames the prompt blinks, 8
     * frames on and 8 off.
     */
    void drawTitle() {
        this.fillRectOrLine(0, 0, 0, screenWidth, screenHeight);
        screenGraphics.drawImage(titleBackground, 0, 0, 0);
        System.out.println("imgTitle======" + titleImages.length);
        if (sceneTimer < 3) {
            screenGraphics.drawImage(titleImages[0], screenWidth / 2, screenWidth / 2, 3);
        }
        else if (sceneTimer < 6) {
            screenGraphics.drawImage(titleImages[1], screenWidth / 2, screenWidth / 2, 3);
        }
        else if (sceneTimer >= 6) {
            screenGraphics.drawImage(titleImages[2], screenWidth / 2, screenWidth / 2, 3);
        }
        if (phase == 1 && sceneTimer > 30 && frameCount % 16 < 8) {
            screenGraphics.drawImage(titleImages[3], screenWidth / 2, 280, 17);
        }
        ++sceneTimer;
    }
    /**
     * Stage map (phase 3). Any missing image arrays are reloaded first. The current node sits on
     * row 5 - stageIndex, about y 97 + 64 * row, so stage 3 is near 225, stage 4 at 161 and stage
     * 5 at 97, and earlier rows are drawn as passed. The node animates on frameCount / 2 % 2 and
     * shows its third frame during a fade out. The fade at the end saves the game and calls
     * changeState when it finishes, which from phase 3 starts loading.
     */
    protected void drawMapScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (mapTiles0 == null) {
            mapTiles0 = this.loadMpngImages("map0");
        }
        if (mapTiles1 == null) {
            mapTiles1 = this.loadEpgImages("map1");
        }
        if (mapSprites == null) {
            mapSprites = this.loadMpngImages("map");
        }
        if (recImages == null) {
            recImages = this.loadEpgImages("rec");
        }
        if (selectImages == null) {
            selectImages = this.loadEpgImages("sel");
        }
        // This local copy is frozen at 0 during a fade, so marker animations hold still while the
        // fade runs.
        int frameCount = this.frameCount;
        if (transitionTimer != 0) {
            frameCount = 0;
        }
        this.fillRectOrLine(0, 0, 0, 240, 320);
        drawImageMiddle(mapTiles0[0], 0, -3, 0);
        drawImageMiddle(mapTiles0[0], 120, -3, 1);
        this.fillRectOrLine(0, 22, 96, 196, 192);
        if (stageIndex <= 4) {
            for (int i = 1; i <= 5; ++i) {
                if (i == 3) {
                    drawImageMiddle(mapTiles1[0], 22, 225, 0);
                    screenGraphics.setClip(77, 0, screenWidth, screenHeight);
                    drawImageMiddle(mapTiles1[0], 72, 225, 1);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    drawImageMiddle(mapSprites[1], 82, 237, 0);
                }
                else if (i == 4) {
                    drawImageMiddle(mapTiles1[0], -26, 161, 0);
                    drawImageMiddle(mapTiles1[0], 120, 161, 1);
                    drawImageMiddle(mapSprites[1], 34, 173, 0);
                    drawImageMiddle(mapSprites[1], 129, 173, 1);
                }
                else if (i == 5) {
                    drawImageMiddle(mapTiles1[0], 22, 97, 0);
                    screenGraphics.setClip(77, 0, screenWidth, screenHeight);
                    drawImageMiddle(mapTiles1[0], 72, 97, 1);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    drawImageMiddle(mapSprites[1], 82, 109, 0);
                }
            }
        }
        if (stageIndex > 3) {
            // For stages past 3, passed rows are drawn for j from 7 - stageIndex to 3: stage 4
            // draws row 3 only, and stage 5 draws rows 2 and 3. A passed row whose route was 1 is
            // shifted 96 px left.
            for (int j = 5 - (stageIndex - 2); j < 4; ++j) {
                int n = 0;
                if (j == 3) {
                    n = 96;
                    drawImageMiddle(mapTiles1[2], 120 - n, 97 + 64 * (j - 1), 0);
                    screenGraphics.setClip(77, 0, screenWidth, screenHeight);
                    drawImageMiddle(mapTiles1[2], 168 - n, 97 + 64 * (j - 1), 1);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    drawImageMiddle(mapSprites[6], 178 - n, 108 + 64 * (j - 1), 0);
                }
                else if (j == 5) {
                    n = 96;
                    drawImageMiddle(mapTiles1[2], 120 - n, 97 + 64 * (j - 1), 0);
                    screenGraphics.setClip(77, 0, screenWidth, screenHeight);
                    drawImageMiddle(mapTiles1[2], 168 - n, 97 + 64 * (j - 1), 1);
                    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                    drawImageMiddle(mapSprites[9], 178 - n, 108 + 64 * (j - 1), 0);
                }
                else {
                    if (stageRoutes[5 - j] == 1) {
                        n = 96;
                    }
                    drawImageMiddle(mapTiles1[2], 22 - n, 97 + 64 * (j - 1), 0);
                    drawImageMiddle(mapTiles1[2], 168 - n, 97 + 64 * (j - 1), 1);
                    drawImageMiddle(mapSprites[7], 82 - n, 108 + 64 * (j - 1), 0);
                    drawImageMiddle(mapSprites[8], 178 - n, 108 + 64 * (j - 1), 0);
                }
            }
        }
        if (stageIndex == 3) {
            this.drawImageAligned(mapSprites[0], 120, 51, 0, 17);
            final int n2 = 3 - stageIndex + 2;
            int n3 = this.frameCount / 2 % 2;
            if (transitionTimer > 0) {
                n3 = 2;
            }
            drawImageMiddle(mapTiles1[n3], 22 + slideOffset, 96 + 64 * n2, 0);
            screenGraphics.setClip(77, 0, screenWidth, screenHeight);
            drawImageMiddle(mapTiles1[n3], 72 + slideOffset, 96 + 64 * n2, 1);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawImageMiddle(mapSprites[6], 82 + slideOffset, 107 + 64 * n2, 0);
            drawImageMiddle(recImages[3 + frameCount / 2 % 3], 78 + slideOffset, 106 + 64 * n2, 0);
        }
        else if (stageIndex == 4) {
            drawImageMiddle(selectImages[this.frameCount % 8], 72, 54, 0);
            final int n4 = 3 - stageIndex + 2;
            int n5 = this.frameCount / 2 % 2;
            if (transitionTimer > 0) {
                n5 = 2;
            }
            drawImageMiddle(mapTiles1[n5], -26 + slideOffset, 97 + 64 * n4, 0);
            drawImageMiddle(mapTiles1[n5], 120 + slideOffset, 97 + 64 * n4, 1);
            drawImageMiddle(mapSprites[(stageIndex - 2) * 2 + 3], 34 + slideOffset, 108 + 64 * n4, 0);
            drawImageMiddle(mapSprites[(stageIndex - 2) * 2 + 4], 130 + slideOffset, 108 + 64 * n4, 0);
            // Stage 4 slides the node toward the chosen route 10 px a frame and shows the marker
            // once it reaches 48 px either way. With route -1 the node stays centred.
            if (stageRoutes[stageIndex - 1] == 0) {
                slideOffset += 10;
                if (slideOffset >= 48) {
                    slideOffset = 48;
                    drawImageMiddle(recImages[3 + frameCount / 2 % 3], 30 + slideOffset, 106 + 64 * n4, 0);
                }
            }
            else if (stageRoutes[stageIndex - 1] == 1) {
                slideOffset -= 10;
                if (slideOffset <= -48) {
                    slideOffset = -48;
                    drawImageMiddle(recImages[3 + frameCount / 2 % 3], 126 + slideOffset, 106 + 64 * n4, 0);
                }
            }
        }
        else if (stageIndex == 5) {
            drawImageMiddle(selectImages[this.frameCount % 8], 72, 54, 0);
            final int n6 = 3 - stageIndex + 2;
            final int n7 = 20;
            int n8 = this.frameCount / 2 % 2;
            if (transitionTimer > 0) {
                n8 = 2;
            }
            drawImageMiddle(mapTiles1[n8], 2 + n7, 97 + 64 * n6, 0);
            screenGraphics.setClip(77, 0, screenWidth, screenHeight);
            drawImageMiddle(mapTiles1[n8], 52 + n7, 97 + 64 * n6, 1);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawImageMiddle(mapSprites[(stageIndex - 2) * 2 + 3], 63 + n7, 107 + 64 * n6, 0);
            drawImageMiddle(recImages[3 + frameCount / 2 % 3], 59 + n7, 106 + 64 * n6, 0);
            drawImageMiddle(recImages[frameCount / 2 % 3], 80, 288, 0);
        }
        for (int k = 0; k < 3; ++k) {
            drawImageMiddle(mapTiles0[1], 0, 96 + 64 * k, 0);
            drawImageMiddle(mapTiles0[1], 120, 96 + 64 * k, 1);
        }
        drawImageMiddle(mapTiles0[2], 0, 272, 0);
        drawImageMiddle(mapTiles0[2], 120, 272, 1);
        // Icons for the held items among 5 to 9 are packed from x 49 in 32-px steps, so gaps close
        // up.
        int n9 = 49;
        for (int l = 0; l < 5; ++l) {
            if (world.player.items[l + 5] > 0) {
                this.drawImageAligned(world.ballIcons[l], n9, 25, 0, 20);
                n9 += 32;
            }
        }
        // Fade out: at 1 the run is saved, the screen goes black and changeState moves on.
        if (transitionTimer > 0) {
            if (transitionTimer == 1) {
                saveGame();
                drawTransition(-1);
                changeState();
            }
            else if (transitionTimer <= 5) {
                drawTransition(2 + (5 - transitionTimer) * 3);
            }
            --transitionTimer;
        }
        else if (transitionTimer < 0) {
            if (transitionTimer >= -4) {
                drawTransition(11 + (-4 - transitionTimer) * 3);
            }
            else if (transitionTimer == -5) {
                drawTransition(-1);
            }
            ++transitionTimer;
        }
    }

    /**
     * Draws n from a 10-digit strip, with the units digit at x and each higher digit one
     * digit-width further left; 0 and negatives draw a single 0. For 305 at x 100 with 8-px
     * digits, 5 is at 100, 0 at 92 and 3 at 84.
     */
    public void drawNumberImage(final Image image, int n, int n2, final int n3) {
        final int n4 = image.getWidth() / 10;
        final int height = image.getHeight();
        if (n > 0) {
            while (n > 0) {
                final int n5 = n % 10;
                screenGraphics.drawRegion(image, n5 * n4, 0, n4, height, 0, n2, n3, 20);
                n2 -= n4;
                n /= 10;
            }
        }
        else {
            screenGraphics.drawRegion(image, 0, 0, n4, height, 0, n2, n3, 20);
        }
    }
    /**
     * Draws a line when either size is 1 and fills a rectangle otherwise; colour n is set on
     * screenGraphics first.
     */
    public void fillRectOrLine(final int n, final int n2, final int n3, final int n4, final int n5) {
        screenGraphics.setColor(n);
        if (n4 == 1 || n5 == 1) {
            screenGraphics.drawLine(n2, n3, n2 + n4 - 1, n3 + n5 - 1);
        }
        else {
            screenGraphics.fillRect(n2, n3, n4, n5);
        }
    }
    public void drawString(final String s, final int n, final int n2) {
        BitmapFont.instance.drawAligned(s, n, n2, 0);
    }
    /**
     * Sets the colour on both Graphics handles. After the constructor both refer to the back
     * buffer's Graphics, so either call also colours bitmap-font text.
     */
    public void setColor(final int n) {
        screenGraphics.setColor(n);
        BitmapFont.instance.screenGraphics.setColor(n);
    }
    public void setRgbColor(final int n, final int n2, final int n3) {
        screenGraphics.setColor(n, n2, n3);
        BitmapFont.instance.screenGraphics.setColor(n, n2, n3);
    }
    public int stringWidth2(final String s) {
        return BitmapFont.instance.measureWidth(s);
    }
    /**
     * Top-left anchored draw that passes flip code n3 on to drawImageAligned.
     */
    public void drawImageMiddle(final Image image, final int n, final int n2, final int n3) {
        this.drawImageAligned(image, n, n2, n3, 20);
    }
    /**
     * Shows frame n4 of a horizontal strip whose frames are n3 wide. It clips to a column n3 wide
     * at x and draws the strip n3 * n4 further left: frame 2 of 16-px frames at x 50 draws the
     * strip at 18. The clip is reset to the full screen afterwards.
     */
    public void drawClippedImage(final Image image, int n, final int n2, final int n3, final int n4, final int n5) {
        screenGraphics.setClip(n, 0, n3, 320);
        screenGraphics.drawImage(image, n - n3 * n4, n2, n5);
        screenGraphics.setClip(0, 0, 240, 320);
    }
    /**
     * Flip code n3: 0 draws as is, 1 uses transform 2 (horizontal mirror), and 2 uses transform 1
     * (vertical flip). Any other code draws nothing, and n4 is the anchor.
     */
    public void drawImageAligned(final Image image, final int n, final int n2, final int n3, final int n4) {
        if (n3 == 0) {
            screenGraphics.drawImage(image, n, n2, n4);
        }
        else if (n3 == 1) {
            screenGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, n, n2, n4);
        }
        else if (n3 == 2) {
            screenGraphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, n, n2, n4);
        }
    }
    /**
     * Reads a file of entries, each a 16-bit little-endian length followed by that many bytes. It
     * skips the first n entries and returns the next n2. Java evaluates the two read() calls left
     * to right, so the first byte is the low one. A failure prints and leaves the remaining slots
     * null.
     */
    public byte[][] readImageBytes(final String s, int n, final int n2) {
        final int n3 = 0;
        int n4 = 0;
        final byte[][] array = new byte[n2][];
        try {
            final DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream("/img/" + s));
            for (int i = 0; i < n + n2; ++i) {
                final int n5 = resourceAsStream.read() | resourceAsStream.read() << 8;
                if (i >= n) {
                    final byte[] array2 = new byte[n5];
                    resourceAsStream.readFully(array2, 0, n5);
                    array[i - n] = array2;
                }
                else {
                    resourceAsStream.skip(n5);
                }
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }
    /**
     * Loads img/<s>.epg through the shared epgLoader, takes its images and frees the file data.
     */
    public Image[] loadEpgImages(final String s) {
        this.epgLoader.load("img/" + s + ".epg");
        final Image[] columnMajorImages = this.epgLoader.getColumnMajorImages();
        this.epgLoader.releaseFileData();
        return columnMajorImages;
    }
    public Image loadImage(final String s) {
        Image instance = null;
        try {
            instance = Image.createImage("/img/" + s + ".png");
        }
        catch (IOException ex) {}
        return instance;
    }
    /**
     * Reads img/<s>.mpng relative to this class's package, which here is the default package, so
     * the name resolves from the jar root. It decodes up to 1000 images, and a read failure keeps
     * the images already decoded, so a missing file gives an empty array.
     */
    public Image[] loadMpngImages(final String s) {
        final Image[] array = new Image[1000];
        int n = 0;
        try {
            final DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream("img/" + s + ".mpng"));
            // Each entry is a 16-bit little-endian length followed by PNG data, and the loop stops
            // at the end of the stream.
            int n3 = resourceAsStream.read();
            do {
                final int n4 = n3 | resourceAsStream.read() << 8;
                final byte[] array2 = new byte[n4];
                resourceAsStream.readFully(array2, 0, n4);
                array[n++] = Image.createImage(array2, 0, n4);
            } while ((n3 = resourceAsStream.read()) != -1);
            resourceAsStream.close();
        }
        catch (Exception ex) {}
        final Image[] array3 = new Image[n];
        for (int i = 0; i < n; ++i) {
            array3[i] = array[i];
        }
        return array3;
    }
    /**
     * Decodes entries n2 to n3 inclusive of s.mpng into the array from index n: with n2 = 2 and n3
     * = 4, three images go to n, n + 1 and n + 2. Each byte array is released once decoded.
     */
    public void loadImageRange(final Image[] array, int n, final String s, final int n2, final int n3) {
        int n4 = n3 - n2;
        ++n4;
        final byte[][] imageBytes = this.readImageBytes(s + ".mpng", n2, n4);
        for (int i = 0; i < n4; ++i) {
            array[n++] = Image.createImage(imageBytes[i], 0, imageBytes[i].length);
            imageBytes[i] = null;
        }
    }
    /**
     * The record holds 24 ints (96 bytes) in this order, and loadGame must read them in the
     * same order. A new store gives its first added record ID 1.
     */
    void saveGame() {
        try {
            final RecordStore open = RecordStore.openRecordStore("ghoxs", true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(os);
            if (hasSave) {
                dataOutputStream.writeInt(1);
            }
            else {
                dataOutputStream.writeInt(0);
            }
            if (world.player.ballOnHero) {
                dataOutputStream.writeInt(1);
            }
            else {
                dataOutputStream.writeInt(0);
            }
            dataOutputStream.writeInt(heroSelection);
            dataOutputStream.writeInt(world.player.credits);
            dataOutputStream.writeInt(world.player.stock);
            dataOutputStream.writeInt(world.player.score);
            dataOutputStream.writeInt(world.player.elapsed);
            for (int i = 0; i < 10; ++i) {
                dataOutputStream.writeInt(world.player.items[i]);
            }
            dataOutputStream.writeInt(stageIndex);
            for (int j = 0; j < 5; ++j) {
                dataOutputStream.writeInt(stageRoutes[j]);
            }
            dataOutputStream.writeInt(levelIndex);
            final byte[] byteArray = os.toByteArray();
            // After the first save, record 1 is overwritten in place; this method adds a record
            // only when the store is empty.
            if (open.getNumRecords() != 0) {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            dataOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Reads back the 24 ints in saveGame's order, narrowing most to bytes. Opening without create
     * makes a missing store throw, which clears hasSave; a store with no records leaves every
     * field as it was.
     */
    void loadGame() {
        try {
            final RecordStore open = RecordStore.openRecordStore("ghoxs", false);
            if (open.getNumRecords() != 0) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)));
                if (dataInputStream.readInt() != 0) {
                    hasSave = true;
                }
                else {
                    hasSave = false;
                }
                if (dataInputStream.readInt() != 0) {
                    world.player.ballOnHero = true;
                }
                else {
                    world.player.ballOnHero = false;
                }
                heroSelection = dataInputStream.readInt();
                world.player.credits = dataInputStream.readInt();
                world.player.stock = (byte)dataInputStream.readInt();
                world.player.score = dataInputStream.readInt();
                world.player.elapsed = dataInputStream.readInt();
                for (int i = 0; i < 10; ++i) {
                    world.player.items[i] = (byte)dataInputStream.readInt();
                }
                stageIndex = (byte)dataInputStream.readInt();
                for (int j = 0; j < 5; ++j) {
                    stageRoutes[j] = (byte)dataInputStream.readInt();
                }
                levelIndex = (byte)dataInputStream.readInt();
                dataInputStream.close();
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            hasSave = false;
        }
    }

    void loadSoundSettings() {
        try {
            // The record holds the five ints saveSoundSettings writes, read back in its order, and
            // the volumes go to the player. A missing store sets the defaults in the catch.
            final RecordStore open = RecordStore.openRecordStore("ghox_os", false);
            if (open.getNumRecords() != 0) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)));
                soundOn = (byte)dataInputStream.readInt();
                musicVolume = (byte)dataInputStream.readInt();
                sfxVolume = (byte)dataInputStream.readInt();
                speedLevel = (byte)dataInputStream.readInt();
                efficiencyLevel = (byte)dataInputStream.readInt();
                soundPlayer.musicVolume = musicVolume;
                soundPlayer.sfxVolume = sfxVolume;
                dataInputStream.close();
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            soundOn = 1;
            musicVolume = 2;
            sfxVolume = 0;
            speedLevel = 1;
            efficiencyLevel = 1;
        }
    }
    /**
     * Writes the five settings ints, in the order loadSoundSettings reads them, into record 1 of
     * their own store.
     */
    void saveSoundSettings() {
        try {
            final RecordStore open = RecordStore.openRecordStore("ghox_os", true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(os);
            dataOutputStream.writeInt(soundOn);
            dataOutputStream.writeInt(musicVolume);
            dataOutputStream.writeInt(sfxVolume);
            dataOutputStream.writeInt(speedLevel);
            dataOutputStream.writeInt(efficiencyLevel);
            final byte[] byteArray = os.toByteArray();
            if (open.getNumRecords() != 0) {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            dataOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Reads ten rows, each three name codes and a score, in saveRecords' order. A missing store
     * resets names to the -1 placeholder and scores to defaultScores. The best score shown in play
     * is then taken from row 0.
     */
    void loadRecords() {
        try {
            final RecordStore open = RecordStore.openRecordStore("ghox_rs", false);
            if (open.getNumRecords() != 0) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(open.getRecord(1)));
                for (int i = 0; i < 10; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        topScoreNames[i][j] = (byte)dataInputStream.readInt();
                    }
                    topScores[i] = dataInputStream.readInt();
                }
                dataInputStream.close();
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            for (int k = 0; k < 10; ++k) {
                for (int l = 0; l < 3; ++l) {
                    topScoreNames[k][l] = -1;
                }
                topScores[k] = GameScreen2.defaultScores[k];
            }
        }
        world.player.bestScore = topScores[0];
    }

    void saveRecords() {
        try {
            final RecordStore open = RecordStore.openRecordStore("ghox_rs", true);
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(os);
            for (int i = 0; i < 10; ++i) {
                for (int j = 0; j < 3; ++j) {
                    dataOutputStream.writeInt(topScoreNames[i][j]);
                }
                dataOutputStream.writeInt(topScores[i]);
            }
            final byte[] byteArray = os.toByteArray();
            if (open.getNumRecords() != 0) {
                open.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                open.addRecord(byteArray, 0, byteArray.length);
            }
            open.closeRecordStore();
            dataOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Releases the sound player and drops the reference; the exit paths call this.
     */
    public void releaseSound() {
        soundPlayer.release();
        soundPlayer = null;
    }
    /**
     * Preloads the stage map images in the constructor. enterState frees them before a stage
     * loads, and drawMapScreen reloads them.
     */
    void loadMapImages() {
        mapTiles0 = this.loadMpngImages("map0");
        mapTiles1 = this.loadEpgImages("map1");
        mapSprites = this.loadMpngImages("map");
        recImages = this.loadEpgImages("rec");
        selectImages = this.loadEpgImages("sel");
    }
    /**
     * Resets the player and routes for a fresh run at stage 3, level 1, with stage 3 on route 1,
     * stage 4 on none and stage 5 on route 0, and marks a save as present. Stages 1 and 2 keep
     * their routes. changeState then continues from whatever phase is current.
     */
    public void startNewGame() {
        hasSave = true;
        world.player.reset();
        stageIndex = 3;
        levelIndex = 1;
        stageRoutes[2] = 1;
        stageRoutes[3] = -1;
        stageRoutes[4] = 0;
        slideOffset = 0;
        changeState();
    }
    /**
     * Continues the stored run: it loads the save, restarts at level 1 and shows the larger of row
     * 0's score and the saved score as the best. A stage with no chosen route opens the map with a
     * fade in; otherwise loading starts directly.
     */
    public void continueGame() {
        continueTimer = 90;
        loadGame();
        levelIndex = 1;
        if (topScores[0] > world.player.score) {
            world.player.bestScore = topScores[0];
        }
        else {
            world.player.bestScore = world.player.score;
        }
        if (stageRoutes[stageIndex - 1] == -1) {
            phase = 3;
            slideOffset = 0;
            transitionTimer = -5;
        }
        else {
            enterState(4);
            sceneStep = 0;
        }
    }
    /**
     * Resets the world and shows the main menu.
     */
    public void resumeGame() {
        world.reset();
        phase = 2;
    }
    /**
     * Draws the ending in scene coordinates, 1008 px tall, viewed from scrollOffset and culled by
     * the *Scrolled helpers. Steps below 167 show the scrolling sky and ground, 167 to 291 the
     * block opening and the ring, 297 to 666 the text pages, and 667 onward the final picture.
     * Steps 292 to 296 draw only black.
     */
    void drawEndingScroll() {
        this.fillRectOrLine(0, 0, 0, screenWidth, screenHeight);
        if (sceneStep < 167) {
            // The view is 80 px wide while scrollOffset is above 440, and 140 px wide on the one
            // frame it equals 434. That is step 111, since it falls 8 a step from 682. Below that
            // the clip is full width.
            if (scrollOffset > 440) {
                screenGraphics.setClip(80, 0, 80, screenHeight);
            }
            else if (scrollOffset == 434) {
                screenGraphics.setClip(50, 0, 140, screenHeight);
            }
            for (int i = 0; i < 4; ++i) {
                drawImageScrolled(skyImages[i], 0, 16 + 112 * i, 0);
            }
            for (int j = 0; j < 4; ++j) {
                drawImageScrolled(endingImagesA[3], 64 * j, 448, 0);
            }
            this.fillRectScrolled(29621, 0, 608, 240, 208);
            drawImageScrolled(endingImagesA[0], 80, 816, 0);
            // Cloud layers 5 and 4 are drawn before the rising sprite and layers 3 to 0 after it,
            // so the sprite passes between them. Each layer drifts with sceneStep % 240, even
            // layers right and odd layers left, in two copies 120 px apart. After step 80
            // lower-numbered layers sink faster, by (sceneStep - 80) * 2 * (6 - k).
            for (int k = 5; k >= 4; --k) {
                int n = 0;
                if (sceneStep > 80) {
                    n = (sceneStep - 80) * 2 * (6 - k);
                }
                if (k % 2 == 0) {
                    drawImageScrolled(cloudImages[k / 2], -40 + sceneStep % 240, 663 + k * 16 + n, 0);
                    drawImageScrolled(cloudImages[k / 2], -40 + (sceneStep + 120) % 240, 663 + k * 16 + n, 0);
                }
                else {
                    drawImageScrolled(cloudImages[k / 2], 160 - sceneStep % 240, 663 + k * 16 + n, 0);
                    drawImageScrolled(cloudImages[k / 2], 160 - (sceneStep + 120) % 240, 663 + k * 16 + n, 0);
                }
            }
            if (sceneStep >= 80) {
                // The sprite starts 183 px below the view top at step 80 and rises 2 px a step
                // until it holds at 138, about 23 steps later. While scrollOffset is above 50 it
                // flickers to frame 1 on about 30% of frames.
                int scrollOffset = this.scrollOffset + 183 - (sceneStep - 80) * 2;
                if (scrollOffset < this.scrollOffset + 138) {
                    scrollOffset = this.scrollOffset + 138;
                }
                int n2 = 0;
                if (this.scrollOffset > 50 && TrigUtil.randomBelow(100) < 30) {
                    n2 = 1;
                }
                if (sceneStep < 153) {
                    this.drawImageScrolledBox(bulletImages[n2], 120, scrollOffset, 0, 17);
                }
                else if (sceneStep < 166) {
                    this.drawImageScrolledBox(bulletImages[GameScreen2.ENDING_STEPS[sceneStep - 153]], 120, scrollOffset, 0, 17);
                }
            }
            for (int l = 3; l >= 0; --l) {
                int n3 = 0;
                if (sceneStep > 80) {
                    n3 = (sceneStep - 80) * 2 * (6 - l);
                }
                if (l % 2 == 0) {
                    drawImageScrolled(cloudImages[l / 2], -40 + sceneStep % 240, 663 + l * 16 + n3, 0);
                    drawImageScrolled(cloudImages[l / 2], -40 + (sceneStep + 120) % 240, 663 + l * 16 + n3, 0);
                }
                else {
                    drawImageScrolled(cloudImages[l / 2], 160 - sceneStep % 240, 663 + l * 16 + n3, 0);
                    drawImageScrolled(cloudImages[l / 2], 160 - (sceneStep + 120) % 240, 663 + l * 16 + n3, 0);
                }
            }
            // This image flashes in at steps 72 and 74, stays from 76 and falls 4 px a step after
            // 80.
            if (sceneStep == 72 || sceneStep == 74 || sceneStep >= 76) {
                int n4 = 0;
                if (sceneStep > 80) {
                    n4 = (sceneStep - 80) * 4;
                }
                drawImageScrolled(endingImagesA[2], 88, 876 + n4, 0);
            }
            drawImageScrolled(endingImagesB[2], 69 + GameScreen2.ENDING_CURVE_C[(sceneStep + 6) % 32], 941, 0);
            drawImageScrolled(endingImagesB[1], 69 + GameScreen2.ENDING_CURVE_B[(sceneStep + 3) % 32], 958, 0);
            drawImageScrolled(endingImagesB[0], 69 + GameScreen2.ENDING_CURVE_A[sceneStep % 32], 976, 0);
        }
        else if (sceneStep < 292) {
            if (sceneStep < 270) {
                for (int n5 = 0; n5 < 4; ++n5) {
                    drawImageScrolled(skyImages[n5], 0, 16 + 112 * n5, 0);
                }
            }
            int n6 = 0;
            // Steps 167 to 183 step the block frames down from pair 5 to pair 0, three steps per
            // pair; from 184 on, pair 0 stays.
            if (sceneStep < 184) {
                n6 = 5 - (sceneStep - 167) / 3;
            }
            drawImageMiddle(blockImages[n6 * 2], 120, 16, 0);
            drawImageMiddle(blockImages[n6 * 2 + 1], 48, 208, 0);
            if (sceneStep >= 184) {
                for (int i2 = 0; i2 < 5; ++i2) {
                    int n7 = 0;
                    int n8 = 0;
                    // The five balls are 72 degrees apart around (120, 168). Balls 0 and 2 sit 30
                    // px further in and 7 px higher than the others.
                    if (i2 == 0 || i2 == 2) {
                        n7 = 120 + TrigUtil.cosine(ringAngle + i2 * 72) * (ringRadius - 30) / 1000;
                        n8 = 168 - TrigUtil.sine(ringAngle + i2 * 72) * (ringRadius - 30) / 1000 - 7;
                    }
                    else {
                        n7 = 120 + TrigUtil.cosine(ringAngle + i2 * 72) * ringRadius / 1000;
                        n8 = 168 - TrigUtil.sine(ringAngle + i2 * 72) * ringRadius / 1000;
                    }
                    int n9 = i2;
                    // From step 245 to 271, each ball whose item count items[5 + (i2 + 3) % 5] is
                    // positive steps through frame groups and back. Every 3 steps n10 goes 0 to 4
                    // and down to 0, and the frame is i2 + 5 * n10, at most 20.
                    if (244 < sceneStep && sceneStep < 272 && world.player.items[5 + (i2 + 3) % 5] > 0) {
                        int n10 = (sceneStep - 245) / 3;
                        if (n10 >= 5) {
                            n10 = 8 - n10;
                        }
                        n9 = i2 + n10 * 5;
                        if (n9 > 20) {
                            n9 = 20;
                        }
                    }
                    this.drawImageAligned(bigBallImages[n9], n7, n8, 0, 3);
                }
            }
        }
        else if (sceneStep >= 297) {
            if (sceneStep < 667) {
                drawImageMiddle(endingImagesA[4], 0, 80, 0);
                if (sceneStep >= 302 && sceneStep < 662) {
                    // Each of the three pages takes 120 steps from step 302. Within a page, steps
                    // 0 to 8 fade the colour in through table index 0 to 8, 9 to 78 hold index 8,
                    // 79 to 87 fade it out, and 88 to 119 show nothing. Step 432 is page 1 at its
                    // step 10, in full colour, and page 1 is drawn 12 px higher.
                    final int n11 = (sceneStep - 302) / 120;
                    final int n12 = (sceneStep - 302) % 120;
                    if (n12 < 88) {
                        int n13 = n12;
                        int n14;
                        if (n12 < 9) {
                            n14 = n12;
                        }
                        else if (n12 < 79) {
                            n14 = 8;
                        }
                        else {
                            n14 = 87 - n12;
                        }
                        setRgbColor(GameScreen2.TEXT_STRIP_Y[n14], GameScreen2.TEXT_STRIP_H[n14], 0);
                        int n15 = 0;
                        if (n11 == 1) {
                            n15 = 12;
                        }
                        else if (n11 == 3) {
                            n15 = 5;
                        }
                        for (int i3 = 0; i3 < endingTexts[n11].length; ++i3) {
                            this.drawString(endingTexts[n11][i3], 8, 212 + i3 * 20 - n15);
                        }
                    }
                }
            }
            else {
                this.drawImageAligned(endingImagesA[5], 120, 96, 0, 17);
                // From step 687 the closing image steps through frames 0 to 3, three steps each,
                // and holds frame 3 until step 750.
                if (sceneStep >= 687 && sceneStep <= 750) {
                    int n16 = (sceneStep - 687) / 3;
                    if (n16 > 3) {
                        n16 = 3;
                    }
                    this.drawImageAligned(endImages[n16], 120, 208, 0, 17);
                }
            }
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        // This is the same fade as in drawMapScreen, but no state change happens when it ends;
        // updateEnding drives the timeline.
        if (transitionTimer > 0) {
            if (transitionTimer == 1) {
                drawTransition(-1);
            }
            else if (transitionTimer <= 5) {
                drawTransition(2 + (5 - transitionTimer) * 3);
            }
            --transitionTimer;
        }
        else if (transitionTimer < 0) {
            if (transitionTimer >= -4) {
                drawTransition(11 + (-4 - transitionTimer) * 3);
            }
            else if (transitionTimer == -5) {
                drawTransition(-1);
            }
            ++transitionTimer;
        }
        // Blanks the top 16-px strip over whatever was drawn there.
        this.fillRectOrLine(0, 0, 0, 240, 16);
    }
    /**
     * Nearest-neighbour scale of a region by percent, centred at (x, y). Each output pixel takes
     * source row i * srcHeight / outHeight and column j * srcWidth / outWidth, so 16x16 at 200%
     * gives 32x32, and output row 5, column 7 reads row 2, column 3. Fully transparent source
     * pixels become 0. A new RGB image is made on every call, and a scale giving zero size makes
     * Image.createImage throw, which the catch prints.
     */
    public void drawScaledImage(final int x, final int y, final Image image, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int scaleX, final int scaleY) {
        try {
            final int[] array3 = new int[srcWidth * srcHeight];
            image.getRGB(array3, 0, srcWidth, srcX, srcY, srcWidth, srcHeight);
            final int n7 = srcWidth * scaleX / 100;
            final int n8 = srcHeight * scaleY / 100;
            final Image createImage = Image.createImage(n7, n8);
            final int[] array4 = new int[n7 * n8];
            for (int i = 0; i < n8; ++i) {
                for (int j = 0; j < n7; ++j) {
                    final int n9 = i * srcHeight * 1000 / n8 / 1000 * srcWidth + j * srcWidth * 1000 / n7 / 1000;
                    if ((array3[n9] & 0xFF000000) != 0x0) {
                        array4[i * n7 + j] = array3[n9];
                    }
                    else {
                        array4[i * n7 + j] = 0;
                    }
                }
            }
            final Image image2 = Image.createRGBImage(array4, createImage.getWidth(), createImage.getHeight(), true);
            drawImageMiddle(image2, x - n7 / 2, y - n8 / 2, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Draws at scene y n2 minus scrollOffset, and is skipped when the image lies wholly above or
     * below the 320-px view. An image at scene y 816 draws only once scrollOffset reaches 496.
     */
    public void drawImageScrolled(final Image image, final int n, final int n2, final int n3) {
        if (scrollOffset > n2 + image.getHeight() || scrollOffset + screenHeight < n2) {
            return;
        }
        this.drawImageAligned(image, n, n2 - scrollOffset, n3, 20);
    }
    public void drawImageScrolledBox(final Image image, final int n, final int n2, final int n3, final int n4) {
        if (scrollOffset > n2 + image.getHeight() || scrollOffset + screenHeight < n2) {
            return;
        }
        this.drawImageAligned(image, n, n2 - scrollOffset, n3, n4);
    }
    /**
     * Scrolled fill with the same culling as drawImageScrolled and the same line rule as
     * fillRectOrLine.
     */
    public void fillRectScrolled(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (scrollOffset > n3 + n5 || scrollOffset + screenHeight < n3) {
            return;
        }
        final int n6 = n3 - scrollOffset;
        screenGraphics.setColor(n);
        if (n4 == 1 || n5 == 1) {
            screenGraphics.drawLine(n2, n6, n2 + n4 - 1, n6 + n5 - 1);
        }
        else {
            screenGraphics.fillRect(n2, n6, n4, n5);
        }
    }
    /**
     * Stage loading (phases 4 and 17) and ending loading (18) share one loading animation.
     */
    void drawLoadingBar() {
        drawLoadingAnimation();
    }
    void drawLoadingStage() {
        drawLoadingAnimation();
    }
    /**
     * Loads the four spinner frames when needed and clears to black before drawing the spinner.
     * When sceneStep reaches 100 (sceneStep * 36 / 10 is 360) the first frame is dropped, so the
     * next loading screen reloads all four. Phase 4 also shows the stage and level digits from a
     * 16-px digit strip beside the label.
     */
    public void drawLoadingAnimation() {
        if (loadingTimer == 0) {
            if (loadingFrames[0] == null) {
                for (int i = 0; i < 4; ++i) {
                    loadingFrames[i] = loadImage("loading_" + i);
                }
            }
            ++loadingFrame;
            loadingFrame %= 4;
        }
        this.setColor(0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        this.drawLoadingSpinner();
        if (sceneStep * 36 / 10 >= 360) {
            this.fadeActive = false;
            loadingFrames[0] = null;
            loadingTimer = 0;
        }
        if (phase == 4) {
            final Image image = textImages[1];
            final Image image2 = textImages[2];
            final int width = image.getWidth();
            final int height = image.getHeight();
            int n = (240 - width) / 2 - 30;
            screenGraphics.drawImage(image, n, (320 - height) / 2 - 20, 20);
            n += width + 8;
            screenGraphics.drawRegion(image2, stageIndex * 16, 0, 13, 32, 0, n, (320 - height) / 2 - 20, 20);
            n += 16;
            screenGraphics.drawRegion(image2, 0, 0, 16, 32, 0, n, (320 - height) / 2 - 20, 20);
            n += 16;
            screenGraphics.drawRegion(image2, levelIndex * 16, 0, 16, 32, 0, n, (320 - height) / 2 - 20, 20);
        }
    }
    public void drawLoadingSpinner() {
        // colorBallIndex keeps the colour choice; each frame maps it to that colour's first ball
        // frame.
        int ballIndex = 0;
        switch (colorBallIndex) {
            case 0: {
                ballIndex = 0;
                break;
            }
            case 1: {
                ballIndex = 3;
                break;
            }
            case 2: {
                ballIndex = 6;
                break;
            }
            case 3: {
                ballIndex = 9;
                break;
            }
            case 4: {
                ballIndex = 12;
                break;
            }
        }
        // menuAnimTimer cycles 0 to 8, giving ball frames +0 for 0 to 3, +1 for 4 to 6 and +2 for
        // 7 and 8. spinnerFrame cycles 0 to 9: 0 to 2 show frame 0, 3 and 4 frames 1 and 2, 5 and
        // 6 frames 2 and 3, 7 and 8 frame 3, and 9 none.
        if (menuAnimTimer <= 3) {
            this.screenGraphics.drawImage(colorBallImages[ballIndex], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
        }
        else if (menuAnimTimer <= 6) {
            this.screenGraphics.drawImage(colorBallImages[ballIndex + 1], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
        }
        else if (menuAnimTimer <= 9) {
            this.screenGraphics.drawImage(colorBallImages[ballIndex + 2], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
        }
        if (spinnerFrame <= 2) {
            this.screenGraphics.drawImage(this.loadingFrames[0], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
        }
        else if (spinnerFrame <= 4) {
            this.screenGraphics.drawImage(this.loadingFrames[1], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
            this.screenGraphics.drawImage(this.loadingFrames[2], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
        }
        else if (spinnerFrame <= 6) {
            this.screenGraphics.drawImage(this.loadingFrames[2], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
            this.screenGraphics.drawImage(this.loadingFrames[3], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
        }
        else if (spinnerFrame <= 8) {
            this.screenGraphics.drawImage(this.loadingFrames[3], this.screenWidth / 2, this.screenHeight / 2 + 70, 1 | 0x2);
        }
        if (spinnerFrame < 9) {
            ++spinnerFrame;
        }
        else {
            spinnerFrame = 0;
        }
        if (menuAnimTimer < 8) {
            ++menuAnimTimer;
        }
        else {
            menuAnimTimer = 0;
        }
    }
    /**
     * Right-aligned digits from strip numberImages[n4], 16 px each, ending at x n2: 305 at 224
     * draws 5 at 208, 0 at 192 and 3 at 176. Zero draws a single 0 because n becomes -1 only after
     * a digit has been drawn, and negatives draw nothing.
     */
    void drawNumber(int n, final int n2, final int n3, final int n4) {
        for (int n5 = n2 - 16; n >= 0; n5 -= 16) {
            final int n6 = n % 10;
            this.screenGraphics.drawRegion(this.numberImages[n4], n6 * 16, 0, 16, 16, 0, n5, n3, 0);
            n /= 10;
            if (n == 0) {
                n = -1;
            }
        }
    }
    /**
     * load reads /map/<mode>_<variant>.map into data, with the variant forced to 0 on level 7.
     * buildImage renders one level of it and then drops data, so load has to come before every
     * buildImage.
     */
    class MapLoader
    {
        InputStream stream;
        short width;
        short count;
        byte[] data;

        /**
         * File layout: a 16-bit little-endian width, a 32-bit little-endian count, then count
         * 16-bit tile codes. A missing file returns without touching width, count or data.
         */
        void load() {
            try {
                byte variant = world.variant;
                if (world.level == 7) {
                    variant = 0;
                }
                final String string = "/map/" + world.mode + "_" + variant + ".map";
                stream = this.getClass().getResourceAsStream(string);
                if (stream == null) {
                    return;
                }
                final DataInputStream in = new DataInputStream(stream);
                final byte[] array = new byte[2];
                in.readFully(array, 0, 2);
                width = (short)((array[0] & 0xFF) | ((array[1] & 0xFF) << 8));
                final byte[] array2 = new byte[4];
                in.readFully(array2, 0, 4);
                count = (short)((array2[0] & 0xFF) | ((array2[1] & 0xFF) << 8) | ((array2[2] & 0xFF) << 16) | ((array2[3] & 0xFF) << 24));
                data = new byte[count * 2];
                in.readFully(data, 0, count * 2);
                stream.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Renders the 30x38 grid of 8x8 tiles into the stage background.
        void buildImage() {
            byte variant = world.variant;
            if (world.level == 7) {
                variant = 0;
            }
            final Image[] loadMpngImages = loadMpngImages(world.mode + "_" + variant);
            final Image image = Image.createImage(240, 304);
            final Graphics graphics = image.getGraphics();
            // Levels are 2280-byte blocks (38 rows of 30 two-byte codes) counted from the end of
            // data. With seven levels, level 1 starts at 13680 and level 7 at 0.
            int n = data.length - 2280 * world.level;
            for (int i = 0; i < 38; ++i) {
                for (int j = 0; j < 30; ++j) {
                    final int n2 = i * 30 + j;
                    final int n3 = (data[n + n2 * 2] & 0xFF) | ((data[n + n2 * 2 + 1] & 0xFF) << 8);
                    // A code v picks sheet v / 300 and an 8-px cell in a 30-column grid: 645 is
                    // sheet 2, column 15, row 1, read from (120, 8). Row i is drawn at y 296 - 8i,
                    // so data row 0 is the bottom row.
                    final int n4 = n3 / 300;
                    final int n5 = n3 % 300 % 30 * 8;
                    final int n6 = n3 % 300 / 30 * 8;
                    graphics.setClip(j * 8, 296 - i * 8, 8, 8);
                    graphics.drawImage(loadMpngImages[n4], j * 8 - n5, 296 - i * 8 - n6, 20);
                    graphics.setClip(0, 0, 240, 320);
                }
            }
            // An immutable copy becomes the world's background, and data is released.
            world.backgroundImage = Image.createImage(image);
            data = null;
        }
    }
}
