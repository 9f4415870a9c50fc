/*
 * Runs a tile-map role-playing game on one MIDP Canvas: splash and main menu, map exploration,
 * scripted events, turn-based battles, shops, an inventory and a single record-store save slot. A
 * thread started in the constructor loops every frameDelay milliseconds. For screenState 10 to 99
 * it calls updateGame, which runs at most one script line through stepScript, moves actors and
 * repaints; paint then draws the layers chosen by screenState. keyPressed and the UIEvent
 * callbacks of the ItemGrid menus move screenState between screens. Script lines run only while
 * currentState is 3. The hero is element 0 of the shared static actors vector.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameCanvas
extends Canvas
implements Runnable, CommandListener, UIListener {
    /**
     * The constructor compares this against three literals to choose carrierCode and the three SMS
     * prefixes. The field is initialised with an interned literal identical to the first one, so
     * the first branch is taken.
     */
    String serviceCode = "31237944000";
    /**
     * Put in front of carrierCode at the start of the ranking text built in commandAction.
     * smsPrefixBuy starts the shop texts in UIEvent and smsPrefixRevive starts the revive text.
     */
    public String smsPrefix;
    public String smsPrefixBuy;
    public String smsPrefixRevive;
    public String carrierCode;
    ChoiceGroup carrierChoice;
    /**
     * Both stay null until showExitForm creates them. commandAction compares commands by
     * reference, so only the instances on the current exit form ever match.
     */
    Command rankCommand;
    Command cancelCommand;
    /**
     * showNewGameForm replaces both instances with newly labelled ones. Because commandAction
     * compares by reference, it reacts to whichever objects are on the form at that moment.
     */
    Command confirmCommand = new Command("\u786e\u5b9a", Command.OK, 0);
    Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
    public Image hitImage;
    /**
     * Records every press after the low-resolution sign flip but before the inputLocked check, so
     * it also holds keys that were ignored during a scroll animation.
     */
    public static int lastKeyCode;
    /**
     * Counts run-loop iterations since the thread started. The splash state 100 moves on once it
     * passes 10, which is about one second with the 100 ms frameDelay set in the constructor.
     */
    public int frameCounter = 0;
    int elapsedTicks;
    /**
     * Indexed by main-menu selection minus two, so menu items 2 and 3 show entries 0 and 1. The
     * text is wrapped to the screen width before it is shown in the help scroller.
     */
    static final String[] helpTexts = new String[]{"        - \u6700\u7ec8\u5e7b\u60f3\u66f2 -\n\n     \u300a\u6700\u7ec8\u5e7b\u60f3\u66f2\u300b\u88ab\u9057\u5fd8\u7684\u56fd\u5ea6\uff0c\u8bf8\u795e\u7edf\u6cbb\u7684\u5927\u9646\uff0c\u53cc\u5200\u6e38\u4fa0\u5d14\u65af\u7279\u548c\u5927\u6cd5\u5e08\u4f0a\u5229\u660e\u65af\u7279\u6d3b\u8dc3\u7684\u4e16\u754c\u3002\u5149\u8292\u4e4b\u6c60\u3001\u535a\u5fb7\u4e4b\u95e8\u4e0e\u51b0\u98ce\u8c37\u4e5f\u90fd\u5c5e\u4e8e\u8fd9\u4e2a\u4e16\u754c\u3002\u4e09\u4e2a\u52c7\u6562\u7684\u5192\u9669\u8005\u63ed\u5f00\u4e86\u9b54\u5e7b\u5927\u9646\u8d39\u52d2\u65af\u57ce\u7684\u79d8\u5bc6\uff0c\u89c1\u8bc1\u4e86\u4e16\u4ee3\u6069\u4ec7\u548c\u9c9c\u8840\u503e\u6d12\u4e0b\u7684\u7231\u60c5\u4e4b\u82b1\u3002\n\n   - \u573a\u666f\u4e0b\u8f7d\u8bf4\u660e -\n     \u6e38\u620f\u8fc7\u7a0b\u4e2d\u5c06\u4e0b\u8f7d\u90e8\u5206\u6e38\u620f\u573a\u666f\uff0c\u8bf7\u5f00\u901aGPRS\u670d\u52a1\uff0c\u5e76\u8bbe\u7f6e\u597d\u7f51\u7edc\u8fde\u63a5\u3002\n\n        - \u6309\u952e\u8bf4\u660e -\n \n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e \u6216 2,4,6,8\n\n\u5de6\u529f\u80fd\u952e\uff1a\n    \u7cfb\u7edf\u83dc\u5355\n\n\u53f3\u529f\u80fd\u952e\uff1a\n    \u53d6\u6d88\u53ca\u6e38\u620f\u83dc\u5355\n\n\u529f\u80fd5\u952e\uff1a\n    \u4e0eNPC\u5bf9\u8bdd\u53ca\u8d2d\u4e70\u88c5\u5907/\u7269\u54c1\n", "        - \u6700\u7ec8\u5e7b\u60f3\u66f2 -\n\n\u7248\u672c\u53f7:1.0.0\n\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\nExampleSoft\u7248\u6743\u6240\u6709\n\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n"};
    static final String[] buyMenuLabels = new String[]{"\u7269\u54c1", "\u88c5\u5907"};
    static final String[] mainMenuItems = new String[]{"\u65b0\u7684\u5386\u7a0b", "\u65e7\u7684\u56de\u5fc6", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    static final String[] statusMenuItems = new String[]{"\u72b6\u6001", "\u7269\u54c1", "\u88c5\u5907", "\u9b54\u6cd5", "\u7cfb\u7edf"};
    static final String[] statLabels = new String[]{"\u7ecf\u9a8c\uff1a", "\u91d1\u94b1\uff1a", "\u751f\u547d\uff1a", "\u6cd5\u529b\uff1a", "\u6b66\u5668\uff1a", "\u62a4\u5177\uff1a", "\u653b/\u9632\uff1a"};
    static final String[] saveMenuItems = new String[]{"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u4fdd\u5b58\u5e76\u9000\u51fa"};
    static final String[] battleMenuItems = new String[]{"\u6218\u6597", "\u7269\u54c1", "\u9632\u5fa1", "\u64a4\u9000"};
    static final String[] attackMagicMenu = new String[]{"\u653b\u51fb", "\u9b54\u6cd5"};
    /**
     * Together with the price, short-name and effect arrays below, indexed by potion id 0 to 4,
     * which is the value stored in inventory. buildItemMenu shows only the part of each entry
     * before the '-'.
     */
    static final String[] potionNames = new String[]{"\u6469\u94c3\u8349 - 30\u94b1", "\u5b9d\u96f3\u6c34 - 80\u94b1", "\u91d1\u4e91\u6c34 - 30\u94b1", "\u73b2\u73d1\u82b1 - 80\u94b1", "\u4e07\u80fd\u6c34 - 400\u94b1"};
    static final String[] potionPriceLabels = new String[]{"\u6469\u94c3\u8349 - 1\u5143", "\u5b9d\u96f3\u6c34 - 1\u5143", "\u91d1\u4e91\u6c34 - 1\u5143", "\u73b2\u73d1\u82b1 - 1\u5143", "\u4e07\u80fd\u6c34 - 1\u5143"};
    static final String[] potionShortNames = new String[]{"\u6469\u94c3\u8349", "\u5b9d\u96f3\u6c34", "\u91d1\u4e91\u6c34", "\u73b2\u73d1\u82b1", "\u4e07\u80fd\u6c34"};
    /**
     * Buy price per potion id. Selling returns half through integer division, so id 4 at 400 sells
     * for 200 and id 0 at 30 sells for 15.
     */
    static int[] potionPrices = new int[]{30, 80, 30, 80, 400};
    static final String[] potionEffectLabels = new String[]{"\u8865100\u70b9\u751f\u547d\u503c", "\u8865300\u70b9\u751f\u547d\u503c", "\u8865100\u70b9\u6cd5\u529b\u503c", "\u8865300\u70b9\u6cd5\u529b\u503c", "\u5168\u90e8\u8865\u6ee1"};
    static final String[] yesNoLabels = new String[]{"\u662f", "\u5426"};
    /**
     * Ids 0 to 9 here are the values stored in equipIds. The price, effect and bonus tables that
     * follow use the same ids.
     */
    static final String[] weaponNames = new String[]{"\u94c1\u5251", "\u94dc\u5251", "\u94a2\u5251", "\u91d1\u5251", "\u5723\u9b54\u5251", "\u5e73\u6c11\u88c5", "\u6b66\u58eb\u88c5", "\u5251\u58eb\u88c5", "\u9ad8\u7ea7\u5251\u58eb\u88c5", "\u5723\u9b54\u88c5"};
    static final String[] weaponPriceLabels = new String[]{"\u94c1\u5251-1\u5143", "\u94dc\u5251-1\u5143", "\u94a2\u5251-1\u5143", "\u91d1\u5251-1\u5143", "\u5723\u9b54\u5251-1\u5143", "\u5e73\u6c11\u88c5-1\u5143", "\u6b66\u58eb\u88c5-1\u5143", "\u5251\u58eb\u88c5-1\u5143", "\u9ad8\u7ea7\u5251\u58eb\u88c5-1\u5143", "\u5723\u9b54\u88c5-1\u5143"};
    /**
     * Shop price per equipment id. Selling pays half, so id 2 at 1500 returns 750.
     */
    static final int[] priceTable = new int[]{500, 1000, 1500, 2000, 3000, 300, 600, 1000, 1200, 2000};
    static final String[] weaponEffectLabels = new String[]{"\u653b\u51fb\u529b100", "\u653b\u51fb\u529b200", "\u653b\u51fb\u529b300", "\u653b\u51fb\u529b500", "\u653b\u51fb\u529b800", "\u9632\u5fa1\u529b80", "\u9632\u5fa1\u529b150", "\u9632\u5fa1\u529b250", "\u9632\u5fa1\u529b360", "\u9632\u5fa1\u529b500"};
    /**
     * A non-zero attack bonus marks ids 0 to 4 as weapons. The change-equipment confirmation uses
     * exactly this test to decide between weaponSlot and armorSlot, and ids 5 to 9 add defense
     * through weaponDefenseBonus instead.
     */
    static final int[] weaponAttackBonus = new int[]{100, 200, 300, 500, 800, 0, 0, 0, 0, 0};
    static final int[] weaponDefenseBonus = new int[]{0, 0, 0, 0, 0, 80, 150, 250, 360, 500};
    static final String[] spellNames = new String[]{"\u964d\u661f\u672f", "\u72e9\u6708", "\u5723\u5149\u4e4b\u5251", "\u96fe\u6e56\u9b54\u70df", "\u708e\u9b54\u53ec\u5524", "\u5730\u72f1\u4e4b\u94fe", "\u7cbe\u7075\u4e4b\u8f6e", "\u60e9\u6212\u5929\u706b"};
    /**
     * Indexed by spell id, not by menu position: menus first translate their position through
     * spellIds. castSpell subtracts the cost and uses spellDamage as the exact damage, without the
     * random roll used for normal attacks.
     */
    static final int[] spellCosts = new int[]{10, 30, 60, 100, 150, 250, 400, 600};
    static final int[] spellDamage = new int[]{50, 100, 180, 280, 400, 600, 1000, 2000};
    static final String[] spellDescriptions = new String[]{"\u653b:50 \u6c14:-10", "\u653b:100 \u6cd5:-30", "\u653b:180 \u6cd5:-60", "\u653b:280 \u6cd5:-100", "\u653b:400 \u6cd5:-150", "\u653b:600 \u6cd5:-250", "\u653b:1000 \u6cd5:-400", "\u653b:2000 \u6cd5:-600"};
    static final String[] buyItemMenuLabels = new String[]{"\u8d2d\u4e70\u7269\u54c1", "\u5356\u51fa\u7269\u54c1"};
    static final String[] buyEquipMenuLabels = new String[]{"\u8d2d\u4e70\u88c5\u5907", "\u5356\u51fa\u88c5\u5907"};
    static final String[] messageFieldLabels = new String[]{"\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a"};
    static final String[] bbsMenuItems = new String[]{"\u6c5f\u6e56\u544a\u793a", "\u6e38\u620f\u8bba\u575b", "\u53d1\u8868\u8a00\u8bba", "\u8bba\u575b\u7cbe\u534e"};
    static final String[] elementNames = new String[]{"\u91d1", "\u6728", "\u571f", "\u6c34", "\u706b"};
    /**
     * Shared screen state. Values 10 to 99 are in-game states run through updateGame. Values 100
     * and above are splash and main-menu screens handled directly by run and keyPressed. Other
     * values, such as -1 or -100, make run do nothing.
     */
    static byte screenState;
    private Thread gameThread;
    /**
     * Minimum length in milliseconds of one run-loop iteration. The popup and message timers add
     * it once per updateGame call, so their durations assume one tick per frameDelay.
     */
    public static int frameDelay;
    public final byte defaultKeyCode = 51;
    static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Player bgmPlayer;
    Image mapBackground;
    Image adImage;
    Image cursorImage;
    Image titleImage;
    int selectedMenuIndex;
    int adOffset;
    /**
     * Persisted as bytes 0 and 1 of the first record in the "ST" store. vibrate returns at once
     * while vibrateOn is 0.
     */
    static byte soundOn;
    static byte vibrateOn;
    String spaceText;
    ItemGrid helpMenu;
    ItemGrid popupMenu;
    ItemGrid menuWidget;
    Command returnCommand;
    Command sendCommand;
    Command nextPageCommand;
    Command prevPageCommand;
    TextField nameField;
    TextField contentField;
    static ResourcePack mapPak;
    static ResourcePack commonPak;
    /**
     * Number of filled slots in cacheKeys and cacheImages. loadCachedImages appends at this index
     * and clearCache sets it back to 0; loadMap calls clearCache on every map load.
     */
    static byte cacheCount;
    static byte cacheSize = 6;
    static String[] cacheKeys = new String[cacheSize];
    static Image[][] cacheImages = new Image[cacheSize][1];
    /**
     * Packed 0xRRGGBB values passed to Graphics.setColor. whiteColor is also the fill used by
     * splitImage before its transparency pass.
     */
    static int redColor = 16711680;
    static int grayColor = 12933414;
    static int whiteColor = 16777215;
    /**
     * Holds 24 when the item list was opened from the field status menu and 19 when it was opened
     * from the battle menu. After a use confirmation, UIEvent copies it into screenState to return
     * to the right screen. keyPressed also uses it to refuse item id 5 in battle.
     */
    byte useContext;
    /**
     * Battle animation currently advanced by animationTick: a code from 50 to 58, or -1 once
     * endBattleAction has finished one.
     */
    static int animFrame;
    /**
     * Each flag picks a drawing variant in drawHud for the current battle animation.
     * startBattleAnim sets them and endBattleAction clears them.
     */
    boolean heroSlideIn;
    boolean enemyAttacking;
    boolean enemyHurtAnim;
    boolean heroAttacking;
    boolean heroDodging;
    boolean spellCasting;
    /**
     * Random rolls made by rollDamage for one battle round. The damage values derived from them
     * are applied later by endBattleAction.
     */
    int battleHeroAtk;
    int enemyAttackPower;
    int enemyHp;
    int enemyDefense;
    int damageToHero;
    int damageToEnemy;
    int spellIndex;
    Image tileSetImage;
    /**
     * Re-created by enterGame. loadMap empties actors and adds the hero first, so canMove and the
     * actor update loop can treat index 0 as the hero.
     */
    static AnimatedActor hero;
    static Vector actors = new Vector();
    String lastLoadedKey;
    /**
     * Number of bytes stored per map cell, one per layer. loadMap skips width*height*passableMask
     * cell bytes to reach the event table, and isWalkable checks that many layers. tileValueAt,
     * however, assumes exactly two bytes per cell.
     */
    byte passableMask;
    /**
     * Pixel position of the prerendered map image on screen. It is zero or negative once the map
     * has scrolled, which is why tileStartX, tileStartY and onScreen use its absolute value.
     */
    int mapOffsetX;
    int mapOffsetY;
    /**
     * Name of the script that called loadMap. saveGame stores it so loadRecordGame can run that
     * script again to rebuild the map.
     */
    String currentMapTitle;
    /**
     * Parallel to tileEventIds: entry i names the script that runs when the hero enters or faces
     * cell tileEventIds[i]. removeMapEntry sets a name to null, which disables the event but keeps
     * its id.
     */
    String[] eventNames;
    int[] tileEventIds;
    /**
     * Start of the current map entry in mapPak.data. The entry holds four header bytes (width,
     * height, tile width, tile height), then two bytes per cell, then the event table.
     */
    int mapDataOffset;
    int mapTilesWide;
    int mapTilesHigh;
    int tileWidth;
    int tileHeight;
    /**
     * Whole tiles that fit on screen, computed in loadMap. visibleTilesX and visibleTilesY add one
     * more when a partial tile shows at the edge.
     */
    int visibleTilesWide;
    int tileHeightCount;
    boolean upHeld;
    boolean downHeld;
    boolean leftHeld;
    boolean rightHeld;
    /**
     * Set while animation 50 scrolls the camera. keyPressed returns early while it is set, so no
     * movement or menu starts mid-scroll.
     */
    boolean inputLocked;
    boolean attackKeyHeld;
    boolean starKeyHeld;
    int battleTick;
    boolean battleRunning;
    /**
     * Id (activeId, not vector index) of the actor the hero last touched or is fighting. Battle
     * code reads its stats through getActorById, which returns null once the actor has been
     * removed.
     */
    int activeActorId;
    /**
     * Set by canMove to the last cell it tested, with blockedFlag true when that cell was not
     * walkable. The action key uses both to run the event script of the wall cell the hero faces.
     */
    int hitCell;
    boolean blockedFlag;
    static Image battleEffectImage;
    static Image manaIcon;
    /**
     * Only index 0 is loaded, by castSpell, with the picture drawn by drawHud's spell animation.
     * endBattleAction(58) clears every slot.
     */
    static Image[] flashFrames = new Image[2];
    /**
     * 16-pixel tiles cut from the battle background by startBattle. paint uses frame 0 for the
     * first two rows, frame 1 for the third row and frame 2 below that.
     */
    static Image[] tileSetFrames;
    static Image hpIcon;
    int mapReadPos;
    /**
     * Reset by showPauseMessage. It drives the moving scan lines of state 13 and keeps
     * flashMessage on screen during the first 20 ticks.
     */
    int globalTick;
    /**
     * Ticks counted by handleHeldKeys while key 42 is held. keyPressed clears it after every press
     * in state 11. Key 48 pays five gold per counted tick when magicSequence is exactly 5.
     */
    int chargeCount;
    /**
     * Last pack name passed to switchMap, kept even when that load failed. Script command 54
     * copies it into playerName.
     */
    String pendingMapName;
    String caption;
    Image[] toneFrames;
    boolean loadPending;
    /**
     * Cell of the hero centre at the previous moveHero call. An event fires only when this cell
     * changes, so standing still on an event cell does not run it again.
     */
    int lastHeroCell;
    String mapName;
    /**
     * Number of cells registered by addPathCell, reset by every loadMap. pathCells holds at most
     * ten.
     */
    byte pathCellCount;
    boolean wasOnPath;
    int[] pathCells;
    /**
     * Filled from pendingMapName by script command 54 and written by saveGame. loadRecordGame
     * replays it as a pack name through command 77.
     */
    String playerName;
    String cachedCurrentMapName;
    /**
     * Index into equipIds of the equipped weapon and armor, or -1 for none. Selling shifts
     * equipIds down, so a slot above the sold index is decremented to keep pointing at the same
     * item.
     */
    int weaponSlot;
    int armorSlot;
    /**
     * Last id given out by spawnActor. loadMap resets it to 0, so actors spawned on each map get
     * ids 1, 2, 3 in spawn order.
     */
    int itemSerial;
    /**
     * Remembered selection of the field status menu (itemMenu), restored when that menu is opened
     * again.
     */
    byte cachedSpellId;
    /**
     * On the main menu it records whether a load was requested. After loadRecordGame it marks
     * saved positions waiting for finishLoading, which clears it, and spawnActor uses it to keep
     * new actors off the saved hero spot.
     */
    boolean hasSavedGame;
    /**
     * Copied from the save record by loadRecordGame and applied by finishLoading, after the map
     * script has rebuilt the map and loadMap has reset the hero.
     */
    int savedOffsetX;
    int savedOffsetY;
    int savedHeroX;
    int savedHeroY;
    int savedHeroXProgress;
    int savedHeroYProgress;
    byte heroDirection;
    /**
     * Shared by damage rolls, rewards, random walking and script commands 60 and 91. Each use
     * applies Math.abs or a modulus because nextInt can return negative values.
     */
    Random randomSource;
    boolean mapDirty;
    boolean battleFlag;
    static byte musicMode;
    int pageIndex;
    /**
     * Potion ids stored as decimal strings, at most 30 entries (enforced by addPotion).
     * itemPriceIndex parses them back, and saveGame writes each one as a single byte.
     */
    static Vector inventory = new Vector();
    /**
     * Learned spell ids sit in slots 0 to spellCount-1. resetBattleFields fills all 20 slots with
     * -1, so the full-array duplicate scan in learnSpell never mistakes an empty slot for spell 0.
     */
    static byte[] spellIds;
    /**
     * Owned equipment ids sit in slots 0 to equipCount-1, with room for 30. The same id may appear
     * more than once.
     */
    static byte[] equipIds;
    byte spellCount;
    byte equipCount;
    /**
     * Experience threshold of the previous level. expNeeded scales it to the next threshold, and
     * levelUp stores the threshold that was just reached.
     */
    int expCap;
    int totalMoney;
    int magicSequence;
    /**
     * How many leading entries of the equipment tables the current shop sells, as set by
     * openShopMenu.
     */
    int weaponShopCount;
    ItemGrid itemMenu;
    ItemGrid statMenu;
    ItemGrid useItemMenu;
    ItemGrid battleMenu;
    ItemGrid messageMenu;
    ItemGrid popupWidget;
    ItemGrid heroMenu;
    ItemGrid magicMenu;
    ItemGrid moneyMenu;
    ItemGrid shopPotionMenu;
    ItemGrid shopWeaponMenu;
    ItemGrid buyMenu;
    ItemGrid sellItemMenu;
    ItemGrid shopItemMenu;
    ItemGrid equipShopMenu;
    ItemGrid confirmMenu;
    ItemGrid potionMenu;
    ItemGrid changeEquipMenu;
    ItemGrid spellMenu;
    ItemGrid buyEquipMenu;
    ItemGrid sellEquipMenu;
    ItemGrid systemMenu;
    /**
     * Wrapped dialog text for state 12. menuScroll is the first of the two lines shown at a time.
     */
    static String[] helpLines;
    String helpTitle;
    int helpStyle;
    int helpScroll;
    /**
     * helpDuration and messageTimer time the state-14 message box; eventMaxTime and helpElapsed
     * time the popup overlay. Both pairs count milliseconds in steps of frameDelay.
     */
    int helpDuration;
    int messageTimer;
    int eventMaxTime;
    int helpElapsed;
    /**
     * Draws popupWidget over any screen without changing screenState or the script state.
     * updateGame clears it when its time runs out.
     */
    boolean popupActive;
    final int maxMonsters;
    int menuScroll;
    String pendingMessage;
    /**
     * When true, the state-14 message is drawn on a black screen. Script command 52 sets it and
     * the end of the message clears it.
     */
    boolean eventActive;
    /**
     * Cleared only when the player quits from the main menu, which ends run.
     */
    boolean runLoopFlag;
    int attackDirection;
    int animStep;
    int animTotal;
    /**
     * Actor moved by a scripted walk: 0 walks the hero through moveHero, any other id steps that
     * actor. The state-11 update skips the vector index equal to this value, and it goes back to
     * -1 when the walk ends.
     */
    int selectedActorId;
    static String[] messageText;
    static String[] messageLines;
    /**
     * Remaining camera scroll in pixels for animation 50. animationTick reduces it by dropStep
     * each tick.
     */
    int scrollDx;
    int scrollDy;
    int dropStep;
    boolean textVisible;
    String flashMessage;
    String spaceBuffer;
    long lastFrameTime;
    Image mapImage;
    /**
     * Index of the next line in scriptBuffer. Commands that jump leave it one line before the
     * target, because stepScript increments it after every command.
     */
    private static int scriptIndex;
    private static Vector scriptBuffer;
    /**
     * Named integer variables for scripts. Command 55 creates them (while var.s runs) and commands
     * 56 and 91 change them. saveGame stores only their values in vector order, so loading relies
     * on var.s creating the same entries again.
     */
    public static Vector statEntries;
    /**
     * Script run state: 3 executes one line per stepScript call, 4 pauses while a dialog, message,
     * walk or load is in progress, and 5 means no script runs and the player moves freely.
     */
    public static int currentState;
    public static String loadedScriptName;
    /**
     * ARGB value that splitImage makes transparent. The default -1 equals the opaque white that
     * splitImage fills frames with; low-resolution screens use a different value.
     */
    public static int transparentColor = -1;
    /**
     * Set when the canvas height is neither 220 nor 208. keyPressed then makes key codes positive,
     * and the dialog box is moved up.
     */
    public static boolean lowResMode;

    /**
     * Initialises fields, fixes the screen size, starts the run thread, loads the sound and
     * vibration settings and then shows the splash.
     */
    public GameCanvas() {
        this.spaceText = " ";
        this.returnCommand = new Command("\u8fd4\u56de", Command.BACK, 0);
        this.sendCommand = new Command("\u53d1\u9001", Command.OK, 0);
        this.nextPageCommand = new Command("\u4e0b\u4e00\u9875", Command.OK, 0);
        this.prevPageCommand = new Command("\u4e0a\u4e00\u9875", Command.OK, 0);
        this.lastLoadedKey = null;
        // Two bytes per map cell, one for each drawing layer.
        this.passableMask = 2;
        this.pendingMapName = null;
        this.caption = null;
        // Capacity of the path-cell list used by addPathCell.
        this.pathCells = new int[10];
        this.cachedCurrentMapName = new String(" ");
        // -1 means no weapon or armor is equipped.
        this.weaponSlot = -1;
        this.armorSlot = -1;
        this.randomSource = new Random();
        this.pageIndex = 0;
        this.maxMonsters = 2;
        this.menuScroll = 0;
        this.runLoopFlag = true;
        this.textVisible = true;
        this.spaceBuffer = " ";
        setFullScreenMode(true);

        // Picks the carrier letter and the three SMS text prefixes. All of them only feed the
        // texts passed to sendSms.
        if (serviceCode == "31237944000") {
            carrierCode = "F";
            smsPrefix = "YXX15 ";
            smsPrefixBuy = "YXG15 ";
            smsPrefixRevive = "YXG15 ";
        } else if (serviceCode == "16306016") {
            carrierCode = "N";
            smsPrefix = "00010 ";
            smsPrefixBuy = "00002 ";
            smsPrefixRevive = "00001 ";
        } else if (serviceCode == "6299550") {
            carrierCode = "D";
            smsPrefix = "YXX15 ";
            smsPrefixBuy = "YXG15 ";
            smsPrefixRevive = "YXG15 ";
        }

        // The layout is fixed at 176 pixels wide. Heights under 204 are treated as 208. Taller
        // screens use 224 for height, and screenHeight stays 208 only when the canvas is exactly
        // 208. For example, a 220-pixel canvas gets 224 for both values and a 180-pixel one gets
        // 208 for both.
        iApp.width = 176;
        iApp.screenWidth = 176;
        iApp.screenHeight = iApp.height = getHeight();
        if (iApp.screenHeight < 204) {
            iApp.screenHeight = 208;
            iApp.height = 208;
        } else {
            if (iApp.screenHeight != 208) {
                iApp.screenHeight = 224;
            }
            iApp.height = 224;
        }
        // A 220- or 208-pixel canvas keeps the default transparency key. Any other height, such as
        // 180, switches on lowResMode.
        if (getHeight() != 220 && getHeight() != 208) {
            transparentColor = -460552;
            lowResMode = true;
        }

        // The thread starts while screenState is still 0, which run ignores, so it idles until
        // loadAll switches to splash state 100.
        frameDelay = 100;
        this.gameThread = new Thread(this);
        this.gameThread.start();
        // Sound and vibration flags live in record 1 of the "ST" store. On the first run both
        // default to 1 and are written back, so later starts read them.
        RecordStoreHelper store = new RecordStoreHelper();
        store.openStore("ST");
        if (store.getRecordCount() > 0) {
            byte[] stBuf = new byte[2];
            stBuf = store.readRecord(1);
            GameCanvas.soundOn = stBuf[0];
            GameCanvas.vibrateOn = stBuf[1];
        } else {
            GameCanvas.soundOn = (GameCanvas.vibrateOn = 1);
            byte[] data = new byte[2];
            data[1] = 1;
            data[0] = 1;
            store.addRecord(data);
        }
        store.closeStore();

        this.loadAll();
    }

    /**
     * Deletes every record store named in the "PAK" store, reading the names from records 1 to n
     * in order. The "PAK" store itself is kept. Key 42 on the main menu triggers this.
     */
    public void loadPakFiles() {
        RecordStoreHelper mss = new RecordStoreHelper();
        mss.openStore("PAK");
        int n = mss.getRecordCount();
        for (int i = 0; i < n; ++i) {
            RecordStoreHelper.deleteStore(mss.readUtfRecord(i + 1));
        }
        mss.closeStore();
    }

    /**
     * Handles the commands of the message form, the exit form and the new-game form. The three
     * if-chains are independent, but each command object belongs to at most one chain, so only one
     * branch acts.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == this.returnCommand) {
            iApp.display.setCurrent(iApp.game);
            GameCanvas.screenState = 11;
        } else if (c == this.sendCommand) {
            // A null or blank name or content keeps the form open with a warning. Only a complete
            // entry reaches playSound, which just sets musicMode, before the game screen comes
            // back.
            if (this.nameField.getString() == null || this.contentField.getString() == null) {
                iApp.showAlert("\u6ce8\u610f", "\u8bf7\u5c06\u5185\u5bb9\u586b\u5199\u5b8c\u6574\uff01", null, AlertType.WARNING);
            } else if (this.nameField.getString().trim().length() <= 0 || this.contentField.getString().trim().length() <= 0) {
                iApp.showAlert("\u6ce8\u610f", "\u8bf7\u5c06\u5185\u5bb9\u586b\u5199\u5b8c\u6574\uff01", null, AlertType.WARNING);
            } else {
                playSound(nameField.getString(), contentField.getString());
                iApp.display.setCurrent(iApp.game);
            }
        } else if (c == this.nextPageCommand) {
            // The page commands only change pageIndex and musicMode and return to field play.
            ++this.pageIndex;
            GameCanvas.musicMode = 3;
            GameCanvas.screenState = 11;
        } else if (c == this.prevPageCommand) {
            --this.pageIndex;
            GameCanvas.musicMode = 3;
            GameCanvas.screenState = 11;
        }
        if (c == this.rankCommand) {
            // Whether the SMS goes out or not, the exit form ends the same way: screenState -1
            // leaves the run loop idle and the application quits.
            if (sendSms(serviceCode, new StringBuffer().append(smsPrefix).append(carrierCode).append("2043 ").append(hero.experience).append(" ABIRD S689").toString())) {
                screenState = -1;
                iApp.quit();
                iApp.display.setCurrent(this);
            } else {
                screenState = -1;
                iApp.quit();
                iApp.display.setCurrent(this);
            }
        } else if (c == this.cancelCommand) {
            screenState = -1;
            iApp.quit();
            iApp.display.setCurrent(this);
        }
        // On the new-game form, the first command returns to the title after its SMS attempt. The
        // second refills hit points only when sendSms reports success, and otherwise also returns
        // to the title through exitGame.
        if (this.confirmCommand == c) {
            if (sendSms(serviceCode, new StringBuffer().append(smsPrefix).append(carrierCode).append("2043 ").append(hero.experience).append(" ABIRD S689").toString())) {
                exitGame(true, 0);
                iApp.display.setCurrent(this);
            } else {
                exitGame(true, 0);
                iApp.display.setCurrent(this);
            }
        } else if (this.backCommand == c) {
            if (sendSms(serviceCode, new StringBuffer().append(smsPrefixRevive).append(carrierCode).append("2043 \u590d\u6d3b \u5df2\u7ecf\u590d\u6d3b\uff0c\u8865\u6ee1\u751f\u547d\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                hero.hitPoints = hero.maxHitPoints;
                iApp.display.setCurrent(this);
            } else {
                exitGame(true, 0);
                iApp.display.setCurrent(this);
            }
        }
    }

    /**
     * Vibrates for 300 ms when enabled. Exceptions from the display are ignored, so devices
     * without vibration keep running.
     */
    public static void vibrate() {
        if (GameCanvas.vibrateOn == 0) {
            return;
        }
        try {
            iApp.display.vibrate(300);
        } catch (Exception ex) {
        }
    }

    /**
     * Stops bgmPlayer if one exists; a MediaException is swallowed.
     */
    public static void stopMusic() {
        try {
            if (bgmPlayer != null) {
                bgmPlayer.stop();
            }
        } catch (MediaException ex) {
        }
    }

    /**
     * Opens the map pack, loads the first splash picture and enters state 100. run then loads the
     * second splash image each tick until frameCounter passes 10, and then calls loadGameScreens.
     */
    public void loadAll() {
        mapPak = new ResourcePack("/ma.pak");
        titleImage = mapPak.loadImage("/mo.i");
        this.repaint();
        GameCanvas.screenState = 100;
    }

    /**
     * Replaces the canvas with a two-field form whose commands come back through commandAction.
     * The name field allows 10 characters and the content field 128.
     */
    public void showMessageForm() {
        Form form = new Form(bbsMenuItems[2]);
        this.nameField = new TextField(messageFieldLabels[0], "", 10, 0);
        this.contentField = new TextField(messageFieldLabels[1], "", 128, 0);
        form.append(nameField);
        form.append(contentField);
        form.addCommand(this.returnCommand);
        form.addCommand(this.sendCommand);
        form.setCommandListener(this);
        iApp.display.setCurrent(form);
    }

    /**
     * Drops the splash image before reopening both packs to save memory, then enters state 101,
     * where any key builds the main menu (state 104). exitGame also calls this to return to the
     * title.
     */
    public void loadGameScreens() {
        titleImage = null;
        System.gc();
        mapPak = new ResourcePack("/ma.pak");
        commonPak = new ResourcePack("/co.pak");
        this.mapBackground = mapPak.loadImage("/m.i");
        this.adImage = mapPak.loadImage("/ad.i");
        this.hitImage = commonPak.loadImage("/hit.i");
        this.selectedMenuIndex = 0;
        GameCanvas.screenState = 101;
    }

    /**
     * Frees the title resources and starts play on the calling thread. -1 keeps run idle until
     * enterGame sets its own states. Afterwards, state 99 hands control to updateGame, whose
     * stepScript runs the queued script lines, and those choose the next screen.
     */
    public synchronized void releaseScreen() {
        this.mapBackground = null;
        this.adImage = null;
        mapPak = null;
        this.menuWidget = null;
        System.gc();
        GameCanvas.screenState = -1;
        enterGame(hasSavedGame);
        System.gc();
        GameCanvas.screenState = 99;
    }

    /**
     * Main loop of the canvas thread. Each iteration runs one game or menu tick and then waits out
     * the rest of frameDelay.
     */
    public void run() {
        while (this.runLoopFlag) {
            ++this.frameCounter;
            long now = System.currentTimeMillis();
            // States 10 to 99 are game play. The others are splash and menu screens that only need
            // repainting, plus the help text scroller of state 102.
            if (GameCanvas.screenState >= 10 && GameCanvas.screenState < 100) {
                this.updateGame();
            } else {
                switch (GameCanvas.screenState) {
                    case 100: {
                        // The splash image is reloaded each tick. After ten iterations,
                        // loadGameScreens moves on to the title screen.
                        titleImage = mapPak.loadImage("/HKN.png");
                        if (this.frameCounter > 10) {
                            this.loadGameScreens();
                        }
                        this.repaint();
                        break;
                    }
                    case 101:
                    case 104: {
                        this.repaint();
                        this.serviceRepaints();
                        break;
                    }
                    case 102: {
                        this.helpMenu.tickScroll();
                        this.repaint();
                        break;
                    }
                    default:
                        break;
                }
            }
            // Busy-waits with yields until frameDelay ms have passed since the tick began, so a
            // slow tick simply runs late and no tick is skipped.
            while (System.currentTimeMillis() - now < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Sums small-font character widths, which is the same measure wrapText uses to break lines.
     */
    public static int textWidth(final String text) {
        int n = 0;
        for (int i = 0; i < text.length(); ++i) {
            n += GameCanvas.smallFont.charWidth(text.charAt(i));
        }
        return n;
    }

    /**
     * Skips drawing when the image is missing, so callers can pass resources that failed to load.
     */
    public static void drawImageIfNotNull(final Graphics g, final Image image, final int x, final int y) {
        if (image != null) {
            g.drawImage(image, x, y, 20);
        }
    }

    /**
     * Draws the text four times, shifted one pixel in each direction, in the outline color, then
     * once on top in the fill color. The final anchor 4|0x10 is the same top-left anchor as 20.
     */
    public static void drawOutlinedText(final Graphics g, final String text, final int x, final int y, final int color, final int color2) {
        g.setColor(color);
        g.drawString(text, x - 1, y, 20);
        g.drawString(text, x + 1, y, 20);
        g.drawString(text, x, y - 1, 20);
        g.drawString(text, x, y + 1, 20);
        g.setColor(color2);
        g.drawString(text, x, y, 4 | 0x10);
    }

    // Cuts a sprite sheet into frames of frameWidth x frameHeight; the second argument is not used.
    public static Image[] splitImage(final Image image, final int n, final int frameWidth, final int frameHeight) {
        // A null image returns null, so a missing sheet passes through to the caller.
        if (image == null) {
            return null;
        }
        // n4 is a negative running offset: each frame draws the sheet shifted left by one more
        // frameWidth, and once the shift reaches the sheet width the division moves it up one row.
        // With a 48-pixel-wide sheet of 16-pixel frames, frames 0 to 2 use x 0, -16 and -32 on row
        // 0, and frame 3 uses x 0 and y -frameHeight.
        int n4 = 0;
        final int n5 = image.getWidth() / frameWidth;
        final int n6 = image.getHeight() / frameHeight;
        final Image[] array = new Image[n5 * n6];
        final int[] array2 = new int[frameWidth * frameHeight];
        final Image image2 = Image.createImage(frameWidth, frameHeight);
        for (int i = 0; i < n5 * n6; ++i) {
            final int n7 = n4 % image.getWidth();
            final int n8 = n4 / image.getWidth() * frameHeight;
            final Graphics graphics = image2.getGraphics();
            // Filling with white first means uncovered areas read back as opaque white, which
            // equals the default transparentColor and so also becomes transparent.
            graphics.setColor(GameCanvas.whiteColor);
            graphics.fillRect(0, 0, image2.getWidth(), image2.getHeight());
            graphics.drawImage(image, n7, n8, 0);
            image2.getRGB(array2, 0, frameWidth, 0, 0, frameWidth, frameHeight);
            // Pixels equal to transparentColor become 0, which is fully transparent in the ARGB
            // image built next.
            for (int j = 0; j < array2.length; ++j) {
                if (array2[j] == GameCanvas.transparentColor) {
                    array2[j] = 0;
                }
            }
            array[i] = Image.createRGBImage(array2, frameWidth, frameHeight, true);
            n4 -= frameWidth;
        }
        return array;
    }

    /**
     * Splits text into lines for the small font, breaking at newlines and whenever the accumulated
     * width reaches maxWidth.
     */
    public static String[] wrapText(final String text, final int maxWidth) {
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        final Vector vector = new Vector();
        for (int i = 0; i < text.length(); ++i) {
            lineWidth += smallFont.charWidth(text.charAt(i));
            // The character that triggers a break starts the next line, but its width is not
            // counted again. With characters 10 pixels wide and maxWidth 30, "abcd" gives "ab" and
            // "cd".
            if (lineWidth >= maxWidth || text.charAt(i) == '\n') {
                lineEnd = i;
                vector.addElement(text.substring(lineStart, lineEnd));
                lineStart = i;
                // A newline is dropped instead of starting the next line, so "a\nb" yields "a" and
                // "b".
                if (text.charAt(i) == '\n') {
                    ++lineStart;
                }
                lineWidth = 0;
            }
        }
        // Adds the tail after the last break. Text with no break keeps lineEnd at 0 and becomes
        // one line, and an empty string returns an empty array, which state 14's paint checks for.
        if (lineEnd < text.length()) {
            if (text.charAt(lineEnd) == '\n') {
                ++lineEnd;
            }
            vector.addElement(text.substring(lineEnd, text.length()));
        }
        final String[] array = new String[vector.size()];
        for (int j = 0; j < vector.size(); ++j) {
            array[j] = (String)vector.elementAt(j);
        }
        return array;
    }

    /**
     * Builds a fresh hero and the shared menus, shows the transition screen and runs var.s to
     * create the script variables. It then either queues start.s for a new game or reads the save
     * slot. Exceptions are printed and leave whatever was built so far.
     */
    public void enterGame(final boolean load) {
        showPauseMessage("");
        try {
            hero = new AnimatedActor("/rl.r", 0);
            hero.mode = 1;
            hero.stepSize = 8;
            this.resetInventory();
            this.adImage = GameCanvas.commonPak.loadImage("/ad.i");
            this.toneFrames = new Image[5];
            // One yes/no grid reused by every buy, sell, use and equip confirmation. Its title
            // string tells keyPressed, UIEvent and paint which list to return to and draw beneath
            // it.
            this.confirmMenu = new ItemGrid(" ", yesNoLabels, iApp.screenWidth / 2 - 35, iApp.screenHeight / 2 - 40, 2, 1, 52);
            this.confirmMenu.setListener(this);
            // In-game potion shop list for state 21, created once here and reused on each shop
            // visit.
            this.moneyMenu = new ItemGrid(" ", potionNames, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, 5, 1, 100);
            this.moneyMenu.paddingTop = 110;
            this.moneyMenu.centerHorizontally();
            this.moneyMenu.centerVertically();
            this.moneyMenu.title = " ";
            this.moneyMenu.setListener(this);
            // Clears spells, equipment, inventory and map offsets before the start script or the
            // save sets them.
            this.resetBattleFields();
            GameCanvas.screenState = 13;
            this.repaintNow();
            // var.s runs to completion before any save is read, because loadRecordGame writes
            // saved values into statEntries by position.
            this.loadVariables();
            // setState(3) lets the stepScript calls in updateGame run start.s one line per tick.
            // The equipment slots start empty.
            if (!load) {
                loadScript(commonPak, "/start.s");
                this.setState(3);
                this.weaponSlot = -1;
                this.armorSlot = -1;
            } else {
                this.loadRecordGame();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the game into the only record of store "S1". The field order here is the record
     * format and must match loadRecordGame exactly.
     */
    public void saveGame() {
        // Deleting the store first makes the new record id 1, which is the one loadRecordGame
        // reads.
        RecordStoreHelper.deleteStore("S1");
        RecordStoreHelper store = new RecordStoreHelper();
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            // Variables are stored as a count followed by values only; their names come from var.s
            // again when loading.
            dos.writeShort(statEntries.size());
            for (int sve = 0; sve < statEntries.size(); ++sve) {
                dos.writeInt(((StatEntry)statEntries.elementAt(sve)).value);
            }
            dos.writeShort(mapOffsetX);
            dos.writeShort(mapOffsetY);
            dos.writeShort(hero.level);
            dos.writeInt(hero.experience);
            dos.writeInt(hero.money);
            dos.writeInt(expCap);
            dos.writeInt(hero.hitPoints);
            dos.writeInt(hero.maxHitPoints);
            dos.writeInt(hero.magicPoints);
            dos.writeInt(hero.maxMagicPoints);
            dos.writeInt(hero.attack);
            dos.writeInt(hero.defense);
            dos.writeShort(hero.posX);
            dos.writeShort(hero.posY);
            dos.writeShort(hero.xProgress);
            dos.writeShort(hero.yProgress);
            dos.writeByte(hero.facing);
            dos.writeInt(totalMoney);
            dos.writeByte(spellCount);
            dos.writeByte(equipCount);
            dos.writeInt(weaponSlot);
            dos.writeInt(armorSlot);
            // Each inventory string is written back as one byte holding the potion id. The spell
            // and equipment lists follow, each sized by the counts written above.
            dos.writeShort(inventory.size());
            for (int save = 0; save < inventory.size(); ++save) {
                dos.writeByte(parseIntValue((String)inventory.elementAt(save)));
            }
            for (int save = 0; save < spellCount; ++save) {
                dos.writeByte(spellIds[save]);
            }
            for (int save = 0; save < equipCount; ++save) {
                dos.writeByte(equipIds[save]);
            }
            // Strings are stored as a one-byte character count followed by the bytes from
            // getBytes.
            dos.writeByte(this.playerName.length());
            dos.write(this.playerName.getBytes());
            dos.writeByte(currentMapTitle.length());
            dos.write(currentMapTitle.getBytes());
            store.openStore("S1");
            store.addRecord(baos.toByteArray());
            dos.close();
            store.closeStore();
        } catch (Exception ignored) {
        }
        // Write errors are ignored, and the confirmation message still shows for 800 ms through
        // state 14.
        Object baos = null;
        Object dos = null;
        store = null;
        System.gc();
        showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 800);
    }

    /**
     * Empties actors as well as the image cache, so the hero must be added again; loadMap does so
     * right after calling this.
     */
    public static void clearCache() {
        GameCanvas.actors.removeAllElements();
        GameCanvas.cacheKeys = null;
        GameCanvas.cacheImages = (Image[][])null;
        System.gc();
        GameCanvas.cacheKeys = new String[GameCanvas.cacheSize];
        GameCanvas.cacheImages = new Image[GameCanvas.cacheSize][1];
        System.out.print(GameCanvas.cacheImages + "222");
        GameCanvas.cacheCount = 0;
    }

    /**
     * Returns frames split from an image, first looking the name up among the first cacheCount
     * keys and splitting only on a miss. A second request for the same name within one map returns
     * the same array without reloading.
     */
    public static Image[] loadCachedImages(final ResourcePack pack, final String name, final int n, final int frameWidth, int frameHeight) {
        int cached = -1;
        for (int i = 0; i < GameCanvas.cacheCount; ++i) {
            if (name.compareTo(GameCanvas.cacheKeys[i]) == 0) {
                cached = i;
                break;
            }
        }
        if (cached == -1) {
            GameCanvas.cacheKeys[GameCanvas.cacheCount] = name;
            GameCanvas.cacheImages[GameCanvas.cacheCount] = splitImage(pack.loadImage(name), n, frameWidth, frameHeight);
            ++GameCanvas.cacheCount;
            return GameCanvas.cacheImages[GameCanvas.cacheCount - 1];
        }
        return GameCanvas.cacheImages[cached];
    }

    /**
     * Loads the save record and queues two script lines that rebuild the saved map. The saved
     * positions are applied later by finishLoading.
     */
    public void loadRecordGame() {
        RecordStoreHelper store = new RecordStoreHelper();
        System.out.println("=========RUN_Load=========");
        try {
            store.openStore("S1");
            // Without a save, a popup is shown and scripting resumes, leaving the current game as
            // it is.
            if (store.getRecordCount() <= 0) {
                this.showPopup("\u6e38\u620f\u6ca1\u6709\u4efb\u4f55\u5b58\u6863\u6570\u636e\uff01", 1000, (byte)0);
                this.setState(3);
                store.closeStore();
                return;
            }
            // clearScriptState stops the current script and empties its buffer before the two
            // replay lines are queued below.
            this.clearScriptState();
            cachedCurrentMapName = " ";
            showPauseMessage("");
            this.repaintNow();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            byte[] bTest = store.readRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(bTest);
            DataInputStream dis = new DataInputStream(bais);
            // Reads the layout saveGame writes. Variable values go into the entries var.s created,
            // by position, so the record must not hold more values than there are entries.
            short itemSpellCount = dis.readShort();
            for (int ldg = 0; ldg < itemSpellCount; ldg++) {
                ((StatEntry)statEntries.elementAt(ldg)).value = dis.readInt();
            }
            mapOffsetX = dis.readShort();
            mapOffsetY = dis.readShort();
            hero.level = dis.readShort();
            hero.experience = dis.readInt();
            hero.money = dis.readInt();
            expCap = dis.readInt();
            hero.hitPoints = dis.readInt();
            hero.maxHitPoints = dis.readInt();
            hero.magicPoints = dis.readInt();
            hero.maxMagicPoints = dis.readInt();
            hero.attack = dis.readInt();
            hero.defense = dis.readInt();
            hero.posX = dis.readShort();
            hero.posY = dis.readShort();
            hero.xProgress = dis.readShort();
            hero.yProgress = dis.readShort();
            hero.facing = dis.readByte();
            totalMoney = dis.readInt();
            spellCount = dis.readByte();
            equipCount = dis.readByte();
            weaponSlot = dis.readInt();
            armorSlot = dis.readInt();
            short itemCount = dis.readShort();
            inventory.removeAllElements();
            for (int ldg = 0; ldg < itemCount; ldg++) {
                inventory.addElement(intToString(dis.readByte()));
            }
            for (int ldg = 0; ldg < spellCount; ldg++) {
                spellIds[ldg] = dis.readByte();
            }
            for (int ldg = 0; ldg < equipCount; ldg++) {
                equipIds[ldg] = dis.readByte();
            }
            byte[] tempByte = new byte[dis.readByte()];
            dis.read(tempByte);
            playerName = new String(tempByte);
            byte[] titleBytes = new byte[dis.readByte()];
            dis.read(titleBytes);
            String tmpMapTitle = new String(titleBytes);
            // Positions are kept in the saved fields because the map script run next calls
            // loadMap, which resets the hero. finishLoading (script command 73) puts them back.
            savedOffsetX = mapOffsetX;
            savedOffsetY = mapOffsetY;
            savedHeroX = hero.posX;
            savedHeroY = hero.posY;
            savedHeroXProgress = hero.xProgress;
            savedHeroYProgress = hero.yProgress;
            heroDirection = hero.facing;
            this.hasSavedGame = true;
            // The two lines replay the save: "M" (command 77) opens the saved pack with switchMap,
            // and "6" (command 54) copies that pack name back into playerName and runs the saved
            // map script.
            scriptIndex = 0;
            this.addScriptLine("M" + this.playerName);
            this.addScriptLine("6" + tmpMapTitle);
            dis.close();
            dis = null;
            bais = null;
        } catch (Exception e) {
        }

        store.closeStore();
        store = null;
        System.gc();
        // setState(3) starts the queued lines on the next updateGame ticks.
        this.setState(3);
    }

    public int parseIntValue(final String s) {
        return parseInt(s);
    }

    public String intToString(final int n) {
        return String.valueOf(n);
    }

    /**
     * Sets the experience base to four times the hero's current experience and empties the potion
     * list.
     */
    public void resetInventory() {
        expCap = hero.experience * 4;
        inventory.removeAllElements();
    }

    /**
     * Level 1 needs 100, and from level 25 the value is out of reach. Otherwise the threshold is
     * expCap scaled by (180 - 3L - L/10) percent. With expCap 100 at level 2 that is 174; levelUp
     * then stores 174, so level 3 needs 174*171/100 = 297. Experience is never reduced, so the
     * thresholds are cumulative.
     */
    public int expNeeded() {
        if (hero.level >= 25) {
            return 9999999;
        }
        if (hero.level == 1) {
            return 100;
        }
        return this.expCap * (180 - hero.level * 3 - hero.level / 10) / 100;
    }

    /**
     * Raises the level by one and grows the stats by n percent, where n = 132 - L - L/10 for the
     * new level L. That gives 130 at level 2 and 105 at level 25, so within the levels reachable
     * here the 105 floor is never applied. Hit points and magic are refilled to the new maximum.
     */
    public void levelUp() {
        if (hero.level >= 25) {
            return;
        }
        expCap = expNeeded();
        ++hero.level;
        int n = 132 - hero.level - hero.level / 10;
        if (n <= 100) {
            n = 105;
        }
        hero.maxHitPoints = hero.maxHitPoints * n / 100;
        hero.hitPoints = hero.maxHitPoints;
        hero.maxMagicPoints = hero.maxMagicPoints * n / 101;
        hero.magicPoints = hero.maxMagicPoints;
        // Only the base part of attack and defense is scaled: the equipped bonus is removed first
        // and added back unscaled. Attack 300 with a 100 bonus at n 130 becomes 200*130/100 + 100
        // = 360. Magic and defense use divisors 101 and 102, so they grow slightly less.
        hero.attack = (hero.attack - this.attackBonus()) * n / 100 + this.attackBonus();
        hero.defense = (hero.defense - this.defenseBonus()) * n / 102 + this.defenseBonus();
    }

    /**
     * Switches mapPak to another pack file and remembers the requested name for command 54.
     */
    public boolean switchMap(final String pendingMapName) {
        this.pendingMapName = pendingMapName;
        // Asking for the current pack again returns true without reloading anything.
        if (this.cachedCurrentMapName.compareTo(pendingMapName) == 0) {
            return true;
        }
        boolean switched = true;
        // A missing resource returns false and keeps the old pack. Otherwise the tile set, the
        // actor list and the image cache are dropped before the new pack is opened, to free memory
        // first.
        if (ResourcePack.openStream(pendingMapName) != null) {
            this.clearMapImage();
            clearCache();
            GameCanvas.mapPak = null;
            System.gc();
            this.cachedCurrentMapName = pendingMapName;
            GameCanvas.mapPak = new ResourcePack(pendingMapName);
            this.mapDirty = false;
        } else {
            switched = false;
        }
        return switched;
    }

    /**
     * Resets map offsets and the spell, equipment and potion lists for a new game.
     */
    public final void resetBattleFields() {
        this.mapOffsetY = 0;
        this.mapOffsetX = 0;
        // Fresh arrays mean equipment bought earlier in the session is gone; the -1 fill that
        // follows marks unused spell slots.
        spellIds = new byte[20];
        equipIds = new byte[30];
        this.spellCount = 0;
        this.equipCount = 0;
        for (int hd = 0; hd < spellIds.length; hd++) {
            spellIds[hd] = -1;
        }
        inventory.removeAllElements();
    }

    /**
     * First visible map column. With an offset of -40 and 16-pixel tiles it is column 2.
     */
    public final int tileStartX() {
        if (this.tileWidth <= 0) {
            return 0;
        }
        return Math.abs(this.mapOffsetX) / this.tileWidth;
    }

    public final int tileStartY() {
        if (this.tileHeight <= 0) {
            return 0;
        }
        return Math.abs(this.mapOffsetY) / this.tileHeight;
    }

    public final int visibleTilesX() {
        // When the map's right edge lines up exactly with the screen edge, the whole-tile count is
        // enough; any other offset leaves a partial column, so one more is drawn. With 16-pixel
        // tiles on a 176-pixel screen that is 11 or 12 columns.
        if (this.mapTilesWide * this.tileWidth + this.mapOffsetX == iApp.screenWidth) {
            return this.visibleTilesWide;
        }
        return this.visibleTilesWide + 1;
    }

    public final int visibleTilesY() {
        if (this.mapTilesHigh * this.tileHeight + this.mapOffsetY == iApp.screenHeight) {
            return this.tileHeightCount;
        }
        // A map no taller than the screen never needs the extra row.
        if (this.mapTilesHigh <= this.tileHeightCount) {
            return this.tileHeightCount;
        }
        return this.tileHeightCount + 1;
    }

    /**
     * Cells follow the four header bytes, two bytes each (layer 0, then layer 1). The absolute
     * value is taken because a negative byte marks a blocked cell in isWalkable while still naming
     * a tile for drawing; 0 means no tile.
     */
    public final byte tileValueAt(final int x, final int y, final int layer) {
        return (byte) Math.abs(mapPak.data[this.mapDataOffset + (this.mapTilesWide * y + x) * 2 + layer + 4]);
    }

    /**
     * Sequential reader used while parsing the map header and event table in loadMap.
     */
    public byte readMapByte() {
        byte byteVal = GameCanvas.mapPak.data[this.mapReadPos];
        ++this.mapReadPos;
        return byteVal;
    }

    /**
     * Loads map entry s from mapPak, using image s2 as the tile set. setState(4) pauses the
     * calling script until the map is built, and setState(3) resumes it.
     */
    public boolean loadMap(final String s, final String s2) {
        this.setState(4);
        this.mapOffsetY = 0;
        this.mapOffsetX = 0;
        // The running script's name is kept so a save can run it again to rebuild this map.
        this.currentMapTitle = loadedScriptName;
        this.eventNames = null;
        clearCache();
        System.gc();
        this.pathCellCount = 0;
        this.itemSerial = 0;
        // clearCache emptied the actors, so the hero goes back in first as element 0.
        actors.addElement(hero);
        hero.reset();
        // The entry's offset comes from the pack index; the map bytes are then read in place from
        // mapPak.data.
        this.mapReadPos = this.mapDataOffset = GameCanvas.mapPak.entryOffsets[GameCanvas.mapPak.indexOf(s)];
        this.mapTilesWide = this.readMapByte();
        this.mapTilesHigh = this.readMapByte();
        this.tileWidth = this.readMapByte();
        this.tileHeight = this.readMapByte();
        // Skips the cell data, which stays in mapPak.data and is read in place by tileValueAt and
        // isWalkable.
        this.mapReadPos += this.mapTilesWide * this.mapTilesHigh * this.passableMask;
        final byte readMapByte = this.readMapByte();
        this.eventNames = new String[readMapByte];
        this.tileEventIds = new int[readMapByte];
        int n = 0;
        for (int i = 0; i < readMapByte; ++i) {
            // Event cell ids are stored big-endian in two bytes: bytes 0x01 and 0x2C give cell
            // 300.
            final int n2 = this.readMapByte() << 8 | (this.readMapByte() & 0xFF);
            final byte readMapByte2 = this.readMapByte();
            this.tileEventIds[n] = n2;
            // The name bytes become the script path run for that cell, decoded with the platform
            // default encoding.
            final String s3 = new String(GameCanvas.mapPak.data, this.mapReadPos, readMapByte2);
            this.mapReadPos += readMapByte2;
            this.eventNames[n] = s3;
            ++n;
        }
        this.mapName = s2;
        if (this.lastLoadedKey == null) {
            this.loadMapBackground(s2);
        } else if (this.lastLoadedKey.compareTo(s2) != 0) {
            this.loadMapBackground(s2);
        }
        // Whole tiles on screen, used with the extra-tile rule in visibleTilesX and visibleTilesY.
        this.visibleTilesWide = iApp.screenWidth / this.tileWidth;
        this.tileHeightCount = iApp.screenHeight / this.tileHeight;
        this.mapImage = null;
        System.gc();
        // Layer 0 is prerendered once into a full-size image, so later layer-0 edits from
        // setMapCell change walkability but not this picture. Layer 1 is drawn every frame in
        // paint. Tile value v draws atlas tile v-1, and 0 leaves a black cell.
        this.mapImage = Image.createImage(this.tileWidth * this.mapTilesWide, this.tileHeight * this.mapTilesHigh);
        final Graphics graphics = this.mapImage.getGraphics();
        graphics.setColor(0);
        for (int j = 0; j < this.mapTilesHigh; ++j) {
            for (int k = 0; k < this.mapTilesWide; ++k) {
                if (this.tileValueAt(k, j, 0) != 0) {
                    drawTiles(graphics, this.tileSetImage, k * this.tileWidth, j * this.tileHeight, this.tileValueAt(k, j, 0) - 1, this.tileWidth, this.tileHeight, this.tileSetImage.getWidth() / this.tileWidth);
                } else {
                    graphics.fillRect(k * this.tileWidth, j * this.tileHeight, this.tileWidth, this.tileHeight);
                }
            }
        }
        this.setState(3);
        return true;
    }

    public void clearMapImage() {
        this.tileSetImage = null;
        System.gc();
    }

    /**
     * The tile set comes from the map pack first and falls back to the common pack.
     */
    public void loadMapBackground(String name) {
        System.gc();
        this.clearMapImage();
        Image image = GameCanvas.mapPak.loadImage(name);
        if (image == null) {
            image = GameCanvas.commonPak.loadImage(name);
        }
        this.tileSetImage = image;
        Object o = null;
        System.gc();
    }

    /**
     * Linear search for the event on a cell. Entries disabled by removeMapEntry are skipped, and
     * -1 means the cell has no event.
     */
    public int findMapEntry(final int value) {
        for (int i = 0; i < this.tileEventIds.length; ++i) {
            if (value == this.tileEventIds[i] && this.eventNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Codes 53 ('5') and the four other listed codes all confirm a menu choice or advance dialog.
     */
    public static boolean isActionKey(final int keyCode) {
        return keyCode == -6 || keyCode == 53 || keyCode == -5 || keyCode == 20 || keyCode == 22;
    }

    /**
     * Dispatches a key press according to screenState. Most states forward the key to the open
     * ItemGrid and treat -7 or 21 as back.
     */
    public void keyPressed(int key) {
        // On low-resolution devices negative codes are made positive before any comparison, so
        // only the positive alternatives in the switches below match there.
        if (GameCanvas.lowResMode) {
            key = Math.abs(key);
        }
        GameCanvas.lastKeyCode = key;
        if (this.inputLocked) {
            return;
        }
        // 35 is the '#' key; keyReleased clears its flag.
        if (key == 35) {
            this.starKeyHeld = true;
        }
        switch (GameCanvas.screenState) {
            case 11: {
                switch (key) {
                    case -7:
                    case 21: {
                        // The field menus open only while no script is running (currentState 5).
                        if (GameCanvas.currentState != 5) {
                            return;
                        }
                        try {
                            // Status menu of five entries at the right; its choices arrive in
                            // UIEvent with source itemMenu.
                            this.itemMenu = new ItemGrid(null, GameCanvas.statusMenuItems, iApp.screenWidth / 2 + 40, iApp.screenHeight / 2 - 50, 5, 1, 35);
                            this.itemMenu.paddingTop = 40;
                            this.itemMenu.selectedIndex = this.cachedSpellId;
                            GameCanvas.screenState = 16;
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }
                        break;
                    }
                    case -6:
                    case 22: {
                        if (GameCanvas.currentState != 5) {
                            return;
                        }
                        try {
                            // SMS shop menu (state 40). Its choice opens the potion or equipment
                            // SMS list through UIEvent.
                            this.buyMenu = new ItemGrid(" ", GameCanvas.buyMenuLabels, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, 2, 1, 50);
                            this.buyMenu.paddingTop = 65;
                            this.buyMenu.centerHorizontally();
                            this.buyMenu.centerVertically();
                            this.buyMenu.title = "\u77ed\u4fe1\u8d2d\u4e70";
                            this.buyMenu.activate();
                            GameCanvas.screenState = 40;
                        } catch (Exception ex3) {
                            ex3.printStackTrace();
                        }
                        break;
                    }
                    case -5:
                    case 20:
                    case 53: {
                        // The action key acts only when the hero's next step is blocked. A blocked
                        // wall cell with an event runs that script. Otherwise a living actor in
                        // the way, recorded by canMove in activeActorId, is turned to face the
                        // hero and its script starts, but only outside battle while heroMenu is
                        // null.
                        if (this.canMove(GameCanvas.hero) || GameCanvas.currentState != 5) {
                            break;
                        }
                        if (this.blockedFlag) {
                            if (this.hitCell >= 0 && this.hitCell < this.mapTilesWide * this.mapTilesHigh) {
                                final int findMapEntry = this.findMapEntry(this.hitCell);
                                if (findMapEntry > -1) {
                                    loadScript(GameCanvas.mapPak, "/" + this.eventNames[findMapEntry]);
                                    this.setState(3);
                                }
                            }
                        } else if (this.getActorById(this.activeActorId) != null && this.heroMenu == null && this.getActorById(this.activeActorId).hitPoints > 0) {
                            this.getActorById(this.activeActorId).faceOpposite(GameCanvas.hero.facing);
                            loadScript(GameCanvas.mapPak, this.getActorById(this.activeActorId).scriptPath);
                            this.setState(3);
                        }
                        break;
                    }
                    case -4:
                    case 5:
                    case 54: {
                        this.rightHeld = true;
                        break;
                    }
                    case -3:
                    case 2:
                    case 52: {
                        this.leftHeld = true;
                        break;
                    }
                    case -2:
                    case 6:
                    case 56: {
                        this.downHeld = true;
                        break;
                    }
                    case -1:
                    case 1:
                    case 50: {
                        // Pressing up also resets the count of '*' presses used by keys 48 and 49.
                        this.magicSequence = 0;
                        this.upHeld = true;
                        break;
                    }
                    // 42 is '*': each press adds to magicSequence and starts a fresh chargeCount.
                    case 42: {
                        this.chargeCount = 0;
                        this.attackKeyHeld = true;
                        ++this.magicSequence;
                        break;
                    }
                    case 48: {
                        // '0' pays five gold per tick counted while '*' was held since the
                        // previous press, but only after exactly five '*' presses with no up press
                        // in between.
                        if (this.magicSequence == 5) {
                            this.addGold(this.chargeCount * 5, true);
                        }
                        break;
                    }
                    case 49: {
                        // '1' runs "/MISSIONX.s" when the map pack holds it at an index above 0
                        // and '*' has been pressed since the last up press. The hero's action is
                        // set to 1 either way.
                        final String string = "/MISSIONX.s";
                        if (GameCanvas.mapPak.indexOf(string) > 0 && this.magicSequence > 0) {
                            loadScript(GameCanvas.mapPak, string);
                            this.setState(3);
                        }
                        GameCanvas.hero.setAction(1);
                        break;
                    }
                    default:
                        break;
                }
                // Held direction keys are applied right away, so a press moves at once instead of
                // waiting for the next tick.
                this.handleHeldKeys();
                this.chargeCount = 0;
                break;
            }
            case 12: {
                if (isActionKey(key) || key == -2 || key == 56 || key == 6) {
                    // Pages dialog text two lines at a time, stepping by one near the end. With
                    // five lines the first line shown goes 0, 2, 3, and the next press closes the
                    // dialog; a one- or two-line text closes on the first press. Closing resumes
                    // the script with setState(3).
                    if (this.menuScroll + 2 >= helpLines.length - 1) {
                        ++this.menuScroll;
                    } else {
                        this.menuScroll += 2;
                    }
                    if (this.menuScroll >= helpLines.length - 1) {
                        this.setState(3);
                        GameCanvas.screenState = 11;
                    }
                }
                break;
            }
            case 16: {
                this.itemMenu.handleKey(key);
                this.cachedSpellId = (byte)this.itemMenu.getSelectedIndex();
                // Leaving the status menu also drops toneFrames before returning to free play.
                if (key == -7 || key == 21) {
                    this.itemMenu = null;
                    for (int i = 0; i < this.toneFrames.length; ++i) {
                        this.toneFrames[i] = null;
                    }
                    System.gc();
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 17: {
                if (isActionKey(key) || key == -7 || key == 21) {
                    this.statMenu = null;
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 18: {
                this.battleMenu.handleKey(key);
                if (key == -7 || key == 21) {
                    this.battleMenu = null;
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 19: {
                if (this.heroMenu != null && this.heroMenu.visible) {
                    this.heroMenu.handleKey(key);
                }
                break;
            }
            case 20: {
                this.shopItemMenu.handleKey(key);
                if (key == -7 || key == 21) {
                    this.shopItemMenu = null;
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 21: {
                this.moneyMenu.handleKey(key);
                // The list title follows the selected potion's effect text.
                this.moneyMenu.title = GameCanvas.potionEffectLabels[this.moneyMenu.getSelectedIndex()];
                if (key == -7 || key == 21) {
                    // Back returns to the shop's buy/sell choice (state 20).
                    GameCanvas.screenState = 20;
                    this.shopItemMenu.activate();
                }
                // The confirm title set here is what state 23, UIEvent and paint compare against
                // to know which list is being confirmed.
                if (isActionKey(key)) {
                    this.confirmMenu.title = "\u8d2d\u4e70\u7269\u54c1";
                    this.confirmMenu.resetSelection();
                    this.confirmMenu.activate();
                    GameCanvas.screenState = 23;
                }
                break;
            }
            case 22: {
                this.sellItemMenu.handleKey(key);
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 20;
                    this.sellItemMenu = null;
                    this.shopItemMenu.activate();
                }
                // Selling asks for confirmation only when there is something in the inventory.
                if (isActionKey(key) && GameCanvas.inventory.size() > 0) {
                    this.confirmMenu.title = "\u5356\u51fa\u7269\u54c1";
                    this.confirmMenu.resetSelection();
                    this.confirmMenu.activate();
                    GameCanvas.screenState = 23;
                }
                break;
            }
            case 23:
            case 26: {
                // In both confirm states the back key returns to the list named by the confirm
                // title. 26 is the battle variant, and for item use the target state depends on
                // useContext.
                this.confirmMenu.handleKey(key);
                if (key != -7 && key != 21) {
                    break;
                }
                if (this.confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
                    this.moneyMenu.activate();
                    GameCanvas.screenState = 21;
                } else if (this.confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
                    this.sellItemMenu.activate();
                    GameCanvas.screenState = 22;
                } else if (this.confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
                    if (this.useContext == 19) {
                        this.useItemMenu.activate();
                        GameCanvas.screenState = 25;
                    } else {
                        this.useItemMenu.activate();
                        GameCanvas.screenState = 24;
                    }
                }
                if (this.confirmMenu.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
                    this.buyEquipMenu.activate();
                    GameCanvas.screenState = 34;
                    break;
                }
                if (this.confirmMenu.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
                    this.sellEquipMenu.activate();
                    GameCanvas.screenState = 35;
                    break;
                }
                if (this.confirmMenu.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
                    this.changeEquipMenu.activate();
                    GameCanvas.screenState = 30;
                }
                break;
            }
            case 24:
            case 25: {
                this.useItemMenu.handleKey(key);
                // Outside battle, the title follows the selected item's effect text.
                if (this.useItemMenu.getSelectedIndex() >= 0 && this.useContext != 19) {
                    this.useItemMenu.title = GameCanvas.potionEffectLabels[this.itemPriceIndex(this.useItemMenu.getSelectedIndex())];
                }
                if (key == -7 || key == 21) {
                    if (this.useContext == 19) {
                        this.heroMenu.activate();
                        GameCanvas.screenState = 19;
                    } else {
                        GameCanvas.screenState = 11;
                    }
                }
                if (isActionKey(key) && this.useItemMenu.items.length > 0 && this.useItemMenu.getSelectedIndex() >= 0) {
                    // Item id 5 cannot be used during a battle; the popup explains this and the
                    // list stays open.
                    if (this.useContext == 19 && this.itemPriceIndex(this.useItemMenu.getSelectedIndex()) == 5) {
                        this.showPopup("\u6b64\u7269\u54c1\u4e0d\u80fd\u5728\u6218\u6597\u4e2d\u4f7f\u7528\uff01", 500, (byte)0);
                        break;
                    }
                    this.confirmMenu.title = "\u4f7f\u7528\u7269\u54c1";
                    this.confirmMenu.resetSelection();
                    this.confirmMenu.activate();
                    if (this.useContext == 19) {
                        GameCanvas.screenState = 26;
                        break;
                    }
                    GameCanvas.screenState = 23;
                }
                break;
            }
            case 28: {
                this.potionMenu.handleKey(key);
                if (this.potionMenu.getSelectedIndex() >= 0) {
                    // The menu position is translated through spellIds to find the spell's
                    // description.
                    this.potionMenu.title = GameCanvas.spellDescriptions[GameCanvas.spellIds[this.potionMenu.getSelectedIndex()]];
                }
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 30: {
                this.changeEquipMenu.handleKey(key);
                if (this.changeEquipMenu.getSelectedIndex() >= 0) {
                    this.changeEquipMenu.title = GameCanvas.weaponEffectLabels[GameCanvas.equipIds[this.changeEquipMenu.getSelectedIndex()]];
                }
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 11;
                } else if (isActionKey(key) && this.changeEquipMenu.getSelectedIndex() >= 0) {
                    final int n3 = this.changeEquipMenu.getSelectedIndex();
                    if (n3 >= 0) {
                        // The item already being worn cannot be chosen again; any other item goes
                        // to confirmation.
                        if (n3 == this.weaponSlot || n3 == this.armorSlot) {
                            this.showPopup("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01", 500, (byte)0);
                        } else {
                            this.confirmMenu.title = "\u66f4\u6362\u88c5\u5907";
                            this.confirmMenu.resetSelection();
                            this.confirmMenu.activate();
                            GameCanvas.screenState = 23;
                        }
                    }
                }
                break;
            }
            case 32: {
                this.spellMenu.handleKey(key);
                if (key != -7 && key != 21) {
                    if (isActionKey(key) && this.spellMenu.getSelectedIndex() >= 0) {
                        this.spellIndex = GameCanvas.spellIds[this.spellMenu.getSelectedIndex()];
                        // Without enough magic the spell list stays open. Otherwise castSpell pays
                        // the cost and animation 58 starts the spell sequence, which then passes
                        // through the enemy-hit and counterattack steps.
                        if (GameCanvas.hero.magicPoints < GameCanvas.spellCosts[this.spellIndex]) {
                            this.showPopup("\u6cd5\u529b\u4e0d\u8db3\uff0c\u65e0\u6cd5\u4f7f\u7528\u6b64\u9b54\u6cd5\uff01", 400, (byte)1);
                            this.spellMenu.activate();
                        } else {
                            this.heroMenu.activate();
                            GameCanvas.screenState = 19;
                            this.castSpell(this.spellIndex);
                            this.startBattleAnim(58);
                        }
                    }
                } else {
                    GameCanvas.screenState = 19;
                }
                break;
            }
            case 33: {
                this.equipShopMenu.handleKey(key);
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 34: {
                this.buyEquipMenu.handleKey(key);
                this.buyEquipMenu.title = GameCanvas.weaponEffectLabels[this.buyEquipMenu.getSelectedIndex()];
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 33;
                    this.equipShopMenu.activate();
                }
                if (isActionKey(key)) {
                    this.confirmMenu.title = "\u8d2d\u4e70\u88c5\u5907";
                    this.confirmMenu.resetSelection();
                    this.confirmMenu.activate();
                    GameCanvas.screenState = 23;
                }
                break;
            }
            case 35: {
                this.sellEquipMenu.handleKey(key);
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 33;
                    this.sellEquipMenu = null;
                    this.equipShopMenu.activate();
                }
                if (isActionKey(key) && this.equipCount > 0) {
                    this.confirmMenu.title = "\u5356\u51fa\u88c5\u5907";
                    this.confirmMenu.resetSelection();
                    this.confirmMenu.activate();
                    GameCanvas.screenState = 23;
                }
                break;
            }
            case 37: {
                this.systemMenu.handleKey(key);
                if (key != -7 && key != 21) {
                    break;
                }
                GameCanvas.screenState = 11;
                this.systemMenu = null;
                break;
            }
            case 38: {
                this.shopPotionMenu.handleKey(key);
                this.shopPotionMenu.title = GameCanvas.potionEffectLabels[this.shopPotionMenu.getSelectedIndex()];
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 39: {
                this.shopWeaponMenu.handleKey(key);
                this.shopWeaponMenu.title = GameCanvas.weaponEffectLabels[this.shopWeaponMenu.getSelectedIndex()];
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 40: {
                this.buyMenu.handleKey(key);
                if (key == -7 || key == 21) {
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 101: {
                // Any key on the title screen builds the main menu and switches to state 104.
                this.menuWidget = new ItemGrid(null, GameCanvas.mainMenuItems, iApp.screenWidth / 2 - 45, iApp.screenHeight / 2 - 45, 5, 1, 76);
                this.menuWidget.centerHorizontally();
                this.menuWidget.centerVertically();
                this.menuWidget.alignment = 1;
                GameCanvas.screenState = 104;
                this.repaint();
                break;
            }
            case 102: {
                this.helpMenu.handleKey(key);
                if (isActionKey(key) || key == -7) {
                    this.menuWidget.activate();
                    GameCanvas.screenState = 104;
                }
                this.repaint();
                break;
            }
            case 104: {
                this.menuWidget.handleKey(key);
                // The selection is read after the menu has handled the key, so it already reflects
                // this press.
                this.selectedMenuIndex = this.menuWidget.getSelectedIndex();
                switch (key) {
                    case -7:
                    case 21: {
                        GameCanvas.screenState = 101;
                        return;
                    }
                    case -6:
                    case -5:
                    case 20:
                    case 22:
                    case 53: {
                        switch (this.selectedMenuIndex) {
                            case 0: {
                                // A new game: hasSavedGame false makes enterGame queue start.s.
                                this.hasSavedGame = false;
                                this.releaseScreen();
                                break;
                            }
                            case 1: {
                                // Continue checks whether store "S1" holds a record. With none it
                                // starts like a new game.
                                RecordStoreHelper store = new RecordStoreHelper();
                                store.openStore("S1");
                                if (store.getRecordCount() <= 0) {
                                    this.hasSavedGame = false;
                                } else {
                                    this.hasSavedGame = true;
                                }
                                store.closeStore();
                                this.releaseScreen();
                                break;
                            }
                            case 2:
                            case 3: {
                                // Help and About show helpTexts entries 0 and 1, wrapped 20 pixels
                                // narrower than the screen, in a non-focusable scrolling grid.
                                String[] lines = wrapText(helpTexts[this.selectedMenuIndex - 2], iApp.screenWidth - 20);
                                helpMenu = new ItemGrid(null, lines, -2, 50, 7, 1, iApp.screenWidth);
                                helpMenu.visible = false;
                                helpMenu.focusable = false;
                                helpMenu.scrolling = true;
                                GameCanvas.screenState = 102;
                                break;
                            }
                            case 4: {
                                // Quitting stops the run loop before the application exits.
                                GameCanvas.screenState = -100;
                                this.runLoopFlag = false;
                                iApp.quit();
                                return;
                            }
                            default:
                                break;
                        }
                        this.repaint();
                        this.serviceRepaints();
                        return;
                    }
                    case 42: {
                        // '*' on the main menu deletes the record stores listed in "PAK".
                        this.loadPakFiles();
                        return;
                    }
                    default:
                        return;
                }
            }
            case 109: {
                this.popupMenu.handleKey(key);
                if (isActionKey(key) || key == -7) {
                    this.menuWidget.activate();
                    GameCanvas.screenState = 104;
                }
                this.repaint();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears held flags in any state. Releases are matched on the raw key code, without the
     * low-resolution flip applied to presses.
     */
    public void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -4:
            case 5:
            case 54: {
                rightHeld = false;
                break;
            }
            case -3:
            case 2:
            case 52: {
                leftHeld = false;
                break;
            }
            case -2:
            case 6:
            case 56: {
                downHeld = false;
                break;
            }
            case -1:
            case 1:
            case 50: {
                upHeld = false;
                break;
            }
            case 35: {
                this.starKeyHeld = false;
                break;
            }
            case 42: {
                this.attackKeyHeld = false;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Lists learned spells by name, showing at most five rows. Mode 0 builds the field list,
     * titled with the first spell's cost text; any other mode builds the untitled battle list with
     * five fixed rows.
     */
    public ItemGrid buildSpellMenu(final int mode) {
        final String[] array = new String[this.spellCount];
        for (int i = 0; i < this.spellCount; ++i) {
            array[i] = GameCanvas.spellNames[GameCanvas.spellIds[i]];
        }
        byte rows = this.spellCount;
        if (rows > 5) {
            rows = 5;
        }
        ItemGrid itemGrid;
        if (mode == 0) {
            String title = "\u6ca1\u6709\u4efb\u4f55\u9b54\u6cd5";
            if (this.spellCount > 0) {
                title = GameCanvas.spellDescriptions[GameCanvas.spellIds[0]];
            }
            itemGrid = new ItemGrid(title, array, 10, iApp.screenHeight / 2 - 30, rows, 1, 86);
        } else {
            itemGrid = new ItemGrid(null, array, 10, iApp.screenHeight / 2 - 30, 5, 1, 58);
        }
        return itemGrid;
    }

    /**
     * Lists owned equipment with at most five visible rows, titled with the first item's effect
     * text.
     */
    public ItemGrid buildWeaponMenu() {
        final String[] array = new String[equipCount];
        for (int i = 0; i < this.equipCount; ++i) {
            array[i] = GameCanvas.weaponNames[GameCanvas.equipIds[i]];
        }
        byte rows = this.equipCount;
        if (rows > 5) {
            rows = 5;
        }
        String title = "\u6ca1\u6709\u4efb\u4f55\u88c5\u5907";
        if (this.equipCount > 0) {
            title = GameCanvas.weaponEffectLabels[GameCanvas.equipIds[0]];
        }
        return new ItemGrid(title, array, 10, iApp.screenHeight / 2 - 30, rows, 1, 86);
    }

    /**
     * Mode 1 lists the first weaponShopCount shop items at full price; any other mode lists owned
     * equipment at half price, so an owned id 3 shows 2000/2 = 1000.
     */
    public ItemGrid buildSellMenu(int mode) {
        int count;
        String[] array;
        if (mode == 1) {
            int shopCount = this.weaponShopCount;
            count = shopCount;
            array = new String[shopCount];
            for (int i = 0; i < shopCount; ++i) {
                array[i] = GameCanvas.weaponNames[i] + " - " + GameCanvas.priceTable[i] + "\u94b1";
            }
        } else {
            count = this.equipCount;
            array = new String[this.equipCount];
            for (int j = 0; j < this.equipCount; ++j) {
                array[j] = GameCanvas.weaponNames[GameCanvas.equipIds[j]] + " - " + GameCanvas.priceTable[GameCanvas.equipIds[j]] / 2 + "\u94b1";
            }
        }
        if (count > 5) {
            count = 5;
        }
        String title = null;
        if (mode == 1) {
            if (this.equipCount > 0) {
                title = GameCanvas.weaponEffectLabels[GameCanvas.equipIds[0]];
            } else {
                title = "\u6ca1\u6709\u53ef\u51fa\u552e\u88c5\u5907";
            }
        }
        if (mode == 2) {
            title = "\u5356\u51fa\u88c5\u5907";
        }
        return new ItemGrid(title, array, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, count, 1, 108);
    }

    /**
     * Labels are the part of each potion name before '-', trimmed. Mode 1 adds the half-price sale
     * value, and mode 2 builds the untitled battle list with five rows.
     */
    public ItemGrid buildItemMenu(final int mode) {
        final String[] array = new String[inventory.size()];
        for (int j = 0; j < array.length; ++j) {
            final int itemPriceIndex = this.itemPriceIndex(j);
            array[j] = getField(GameCanvas.potionNames[itemPriceIndex], 1, "-").trim();
            if (mode == 1) {
                array[j] = array[j] + " - " + this.itemPrice(itemPriceIndex) / 2 + "\u94b1";
            }
        }
        int length = array.length;
        if (length > 5) {
            length = 5;
        }
        String title = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
        if (array.length > 0 && mode != 2) {
            title = GameCanvas.potionEffectLabels[this.itemPriceIndex(0)];
        }
        if (mode == 2) {
            return new ItemGrid(null, array, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, 5, 1, 58);
        }
        return new ItemGrid(title, array, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, length, 1, 86);
    }

    /**
     * Releases battle images and menus after a fight. heroMenu becoming null is what allows the
     * action key and actor scripts in canMove to work again.
     */
    public void resetGame() {
        tileSetFrames = null;
        this.cursorImage = null;
        manaIcon = null;
        this.spellMenu = null;
        this.magicMenu = null;
        this.heroMenu = null;
        hpIcon = null;
        System.gc();
    }

    /**
     * The labels are copied so the shared static array stays unchanged if the grid's items are
     * edited, as is done for statMenu.
     */
    private void showSaveMenu() {
        final String[] array = new String[GameCanvas.saveMenuItems.length];
        for (int i = 0; i < GameCanvas.saveMenuItems.length; ++i) {
            array[i] = GameCanvas.saveMenuItems[i];
        }
        this.battleMenu = new ItemGrid(null, array, iApp.screenWidth / 2 - 45, iApp.screenHeight / 2 - 50, 4, 1, 85);
        this.battleMenu.centerHorizontally();
        this.battleMenu.centerVertically();
        GameCanvas.screenState = 18;
    }

    /**
     * Called by ItemGrid menus when an entry is chosen; source identifies the menu. Most branches
     * switch on state, which carries the chosen entry, and the shop branches read the menu's own
     * selection.
     */
    public void UIEvent(final Object source, final int eventID, final int state) {
        if (source == this.buyMenu) {
            switch (this.buyMenu.getSelectedIndex()) {
                case 0: {
                    this.showBuyPotion();
                    break;
                }
                case 1: {
                    this.showBuyWeapon();
                    break;
                }
                default:
                    break;
            }
        } else if (source == this.shopPotionMenu) {
            // Each SMS shop entry adds a fixed bundle only when sendSms reports success.
            // screenState is 38 here, so addPotion takes no gold.
            switch (this.shopPotionMenu.getSelectedIndex()) {
                case 0: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52306\u4e2a\u6469\u94c3\u8349\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52306\u4e2a\u6469\u94c3\u8349", 1000);
                        for (int i = 0; i < 6; ++i) {
                            this.addPotion(0, false);
                        }
                    }
                    break;
                }
                case 1: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52302\u4e2a\u5b9d\u96f3\u6c34\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52302\u4e2a\u5b9d\u96f3\u6c34", 1000);
                        for (int j = 0; j < 2; ++j) {
                            this.addPotion(1, false);
                        }
                    }
                    break;
                }
                case 2: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52306\u4e2a\u91d1\u4e91\u6c34\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52306\u4e2a\u91d1\u4e91\u6c34", 1000);
                        for (int k = 0; k < 6; ++k) {
                            addPotion(2, false);
                        }
                    }
                    break;
                }
                case 3: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52304\u4e2a\u73b2\u73d1\u82b1\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52304\u4e2a\u73b2\u73d1\u82b1", 1000);
                        for (int l = 0; l < 4; ++l) {
                            addPotion(3, false);
                        }
                    }
                    break;
                }
                case 4: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52302\u4e2a\u4e07\u80fd\u6c34\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52302\u4e2a\u4e07\u80fd\u6c34", 1000);
                        for (int n3 = 0; n3 < 2; ++n3) {
                            addPotion(4, false);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        } else if (source == this.shopWeaponMenu) {
            // Equipment bought by SMS is added once per successful send; addEquipment does not
            // check for duplicates.
            switch (this.shopWeaponMenu.getSelectedIndex()) {
                case 0: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u628a\u94c1\u5251\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u628a\u94c1\u5251", 1000);
                        addEquipment((byte)0, false);
                    }
                    break;
                }
                case 1: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u628a\u94dc\u5251\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u628a\u94dc\u5251", 1000);
                        addEquipment((byte)1, false);
                    }
                    break;
                }
                case 2: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u628a\u94a2\u5251\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u628a\u94a2\u5251", 1000);
                        addEquipment((byte)2, false);
                    }
                    break;
                }
                case 3: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u628a\u91d1\u5251\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u628a\u91d1\u5251", 1000);
                        addEquipment((byte)3, false);
                    }
                    break;
                }
                case 4: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u628a\u5723\u9b54\u5251\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u628a\u5723\u9b54\u5251", 1000);
                        addEquipment((byte)4, false);
                    }
                    break;
                }
                case 5: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u5957\u5e73\u6c11\u88c5\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u5957\u5e73\u6c11\u88c5", 1000);
                        addEquipment((byte)5, false);
                    }
                    break;
                }
                case 6: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u5957\u6b66\u58eb\u88c5\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u5957\u6b66\u58eb\u88c5", 1000);
                        addEquipment((byte)6, false);
                    }
                    break;
                }
                case 7: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u5957\u5251\u58eb\u88c5\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u5957\u5251\u58eb\u88c5", 1000);
                        addEquipment((byte)7, false);
                    }
                    break;
                }
                case 8: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u5957\u9ad8\u7ea7\u5251\u58eb\u88c5\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u5957\u9ad8\u7ea7\u5251\u58eb\u88c5", 1000);
                        addEquipment((byte)8, false);
                    }
                    break;
                }
                case 9: {
                    if (sendSms(serviceCode, new StringBuffer().append(smsPrefixBuy).append(carrierCode).append("2043 \u77ed\u4fe1\u8d2d\u4e70 \u5f97\u52301\u5957\u5723\u9b54\u88c5\uff0c\u7ee7\u7eed\u6e38\u620f\uff01").toString())) {
                        this.showMessage("\u5f97\u52301\u5957\u5723\u9b54\u88c5", 1000);
                        addEquipment((byte)9, false);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        if (source == this.itemMenu) {
            switch (state) {
                case 0: {
                    String[] array = new String[GameCanvas.statLabels.length];
                    for (int j = 0; j < GameCanvas.statLabels.length; ++j) {
                        array[j] = GameCanvas.statLabels[j];
                    }
                    // Status sheet: seven lines filled below with experience, gold, hit points,
                    // magic, weapon, armor and attack/defense. The grid is shown without a frame.
                    this.statMenu = new ItemGrid(null, array, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, 7, 1, 116);
                    this.statMenu.paddingTop = 116;
                    this.statMenu.centerHorizontally();
                    this.statMenu.centerVertically();
                    this.statMenu.visible = false;
                    this.statMenu.items[0] = GameCanvas.statLabels[0] + GameCanvas.hero.experience + " (" + GameCanvas.hero.level + "" + "\u7ea7" + ")";
                    this.statMenu.items[1] = GameCanvas.statLabels[1] + GameCanvas.hero.money;
                    this.statMenu.items[2] = GameCanvas.statLabels[2] + GameCanvas.hero.hitPoints + "/" + GameCanvas.hero.maxHitPoints;
                    this.statMenu.items[3] = GameCanvas.statLabels[3] + GameCanvas.hero.magicPoints + "/" + GameCanvas.hero.maxMagicPoints;
                    String s = "\u7a7a";
                    // Slots hold positions in equipIds, so the name is looked up through that
                    // list.
                    if (this.weaponSlot != -1) {
                        s = GameCanvas.weaponNames[GameCanvas.equipIds[this.weaponSlot]];
                    }
                    this.statMenu.items[4] = GameCanvas.statLabels[4] + s;
                    String s2 = "\u7a7a";
                    if (this.armorSlot != -1) {
                        s2 = GameCanvas.weaponNames[GameCanvas.equipIds[this.armorSlot]];
                    }
                    this.statMenu.items[5] = GameCanvas.statLabels[5] + s2;
                    this.statMenu.items[6] = GameCanvas.statLabels[6] + GameCanvas.hero.attack + "/" + GameCanvas.hero.defense;
                    this.statMenu.activate();
                    GameCanvas.screenState = 17;
                    break;
                }
                case 1: {
                    this.useItemMenu = this.buildItemMenu(0);
                    this.useItemMenu.paddingTop = 100;
                    this.useItemMenu.centerHorizontally();
                    this.useItemMenu.centerVertically();
                    this.useItemMenu.activate();
                    this.useContext = 24;
                    GameCanvas.screenState = 24;
                    break;
                }
                case 2: {
                    this.changeEquipMenu = this.buildWeaponMenu();
                    this.changeEquipMenu.paddingTop = 100;
                    this.changeEquipMenu.centerHorizontally();
                    this.changeEquipMenu.centerVertically();
                    this.changeEquipMenu.resetSelection();
                    this.changeEquipMenu.activate();
                    GameCanvas.screenState = 30;
                    break;
                }
                case 3: {
                    this.potionMenu = this.buildSpellMenu(0);
                    this.potionMenu.paddingTop = 100;
                    this.potionMenu.centerHorizontally();
                    this.potionMenu.centerVertically();
                    this.potionMenu.resetSelection();
                    this.potionMenu.activate();
                    GameCanvas.screenState = 28;
                    break;
                }
                case 4: {
                    this.showSaveMenu();
                    break;
                }
                default:
                    break;
            }
        } else if (source == this.battleMenu) {
            // battleMenu here is the system menu built by showSaveMenu: save, load, back to the
            // title, and save then show the exit form.
            switch (state) {
                case 0: {
                    this.saveGame();
                    break;
                }
                case 1: {
                    this.loadRecordGame();
                    break;
                }
                case 2: {
                    this.exitGame(true, 0);
                    return;
                }
                case 3: {
                    this.saveGame();
                    this.showExitForm();
                    return;
                }
                default:
                    break;
            }
        } else if (source == this.heroMenu) {
            // Battle commands. 0 rolls a normal round and starts the hero attack chain at 52. 1
            // opens the spell list. 2 rolls a round in which the hero does not attack and opens
            // the battle item list. 3 always fails to flee, rolls a round and jumps straight to
            // 54, so only the enemy strikes.
            switch (state) {
                case 0: {
                    this.rollDamage(0);
                    this.startBattleAnim(52);
                    this.heroMenu.activate();
                    GameCanvas.screenState = 19;
                    break;
                }
                case 1: {
                    this.spellMenu.activate();
                    GameCanvas.screenState = 32;
                    break;
                }
                case 2: {
                    this.rollDamage(1);
                    if (GameCanvas.screenState == 19) {
                        this.useItemMenu = this.buildItemMenu(2);
                    } else {
                        this.useItemMenu = this.buildItemMenu(0);
                    }
                    this.useItemMenu.activate();
                    this.useContext = 19;
                    GameCanvas.screenState = 25;
                    break;
                }
                case 3: {
                    this.showPopup("\u64a4\u9000\u5931\u8d25\uff01", 300, (byte)0);
                    this.rollDamage(0);
                    this.startBattleAnim(54);
                    break;
                }
                default:
                    break;
            }
        } else if (source == this.shopItemMenu) {
            switch (state) {
                case 0: {
                    this.moneyMenu.resetSelection();
                    this.moneyMenu.title = potionEffectLabels[0];
                    this.moneyMenu.activate();
                    GameCanvas.screenState = 21;
                    break;
                }
                case 1: {
                    this.sellItemMenu = this.buildItemMenu(1);
                    this.sellItemMenu.setListener(this);
                    this.sellItemMenu.title = "\u5356\u51fa\u7269\u54c1";
                    this.sellItemMenu.activate();
                    GameCanvas.screenState = 22;
                    break;
                }
                default:
                    break;
            }
        } else if (source == this.equipShopMenu) {
            switch (state) {
                case 0: {
                    this.buyEquipMenu = this.buildSellMenu(1);
                    this.buyEquipMenu.title = GameCanvas.weaponEffectLabels[0];
                    this.buyEquipMenu.activate();
                    GameCanvas.screenState = 34;
                    break;
                }
                case 1: {
                    this.sellEquipMenu = this.buildSellMenu(2);
                    this.sellEquipMenu.setListener(this);
                    this.sellEquipMenu.title = "\u5356\u51fa\u88c5\u5907";
                    this.sellEquipMenu.activate();
                    GameCanvas.screenState = 35;
                    break;
                }
                default:
                    break;
            }
        } else if (source == this.confirmMenu) {
            // screenState is set to 21 before addPotion, so the purchase goes through the gold
            // check and is charged.
            if (this.confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
                this.moneyMenu.activate();
                GameCanvas.screenState = 21;
                if (state == 0) {
                    this.addPotion(this.moneyMenu.getSelectedIndex(), false);
                }
            } else if (this.confirmMenu.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
                this.buyEquipMenu.activate();
                GameCanvas.screenState = 34;
                if (state == 0) {
                    final int selected = this.buyEquipMenu.getSelectedIndex();
                    // Equipment is bought only when the hero has at least the full price.
                    if (GameCanvas.hero.money < GameCanvas.priceTable[selected]) {
                        this.showPopup("\u91d1\u94b1\u4e0d\u8db3\uff01", 500, (byte)0);
                    } else {
                        GameCanvas.hero.money -= GameCanvas.priceTable[selected];
                        this.addEquipment((byte)selected, false);
                    }
                }
            } else if (this.confirmMenu.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
                if (state == 0) {
                    final byte i = GameCanvas.equipIds[this.sellEquipMenu.getSelectedIndex()];
                    final int selected = this.sellEquipMenu.getSelectedIndex();
                    // Worn items cannot be sold. Selling shifts later ids down one slot, so a
                    // weapon or armor slot above the sold index moves down with it: selling index
                    // 1 while the weapon sits at 3 leaves the weapon at 2.
                    if (selected != this.weaponSlot && selected != this.armorSlot) {
                        GameCanvas.hero.money += GameCanvas.priceTable[i] / 2;
                        for (int j = selected; j < GameCanvas.equipIds.length - 1; ++j) {
                            GameCanvas.equipIds[j] = GameCanvas.equipIds[j + 1];
                        }
                        --this.equipCount;
                        if (this.weaponSlot > selected) {
                            --this.weaponSlot;
                        }
                        if (this.armorSlot > selected) {
                            --this.armorSlot;
                        }
                        this.sellEquipMenu.removeItemAt(selected);
                    } else {
                        this.showPopup("\u6b64\u88c5\u5907\u6b63\u5728\u4f7f\u7528\u4e2d\uff01", 500, (byte)0);
                    }
                }
                GameCanvas.screenState = 35;
                this.sellEquipMenu.activate();
            } else if (this.confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
                if (state == 0) {
                    final int selected = this.sellItemMenu.getSelectedIndex();
                    final int itemPriceIndex = this.itemPriceIndex(selected);
                    // The item is removed from inventory and from the menu at the same index, so
                    // the two lists stay aligned.
                    if (itemPriceIndex >= 0) {
                        GameCanvas.inventory.removeElementAt(selected);
                        this.sellItemMenu.removeItemAt(selected);
                        GameCanvas.hero.money += this.itemPrice(itemPriceIndex) / 2;
                    }
                }
                GameCanvas.screenState = 22;
                this.sellItemMenu.activate();
            } else if (this.confirmMenu.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
                if (state == 0) {
                    final int selected = this.changeEquipMenu.getSelectedIndex();
                    // An id with an attack bonus goes into the weapon slot, any other into the
                    // armor slot. The old item's bonus is removed before the new one is added, so
                    // attack 300 with a 100 weapon, switched to a 200 weapon, becomes 400.
                    if (GameCanvas.weaponAttackBonus[GameCanvas.equipIds[selected]] > 0) {
                        if (this.weaponSlot >= 0) {
                            GameCanvas.hero.attack -= GameCanvas.weaponAttackBonus[GameCanvas.equipIds[this.weaponSlot]];
                        }
                        GameCanvas.hero.attack += GameCanvas.weaponAttackBonus[GameCanvas.equipIds[selected]];
                        this.weaponSlot = selected;
                    } else {
                        if (this.armorSlot >= 0) {
                            GameCanvas.hero.defense -= GameCanvas.weaponDefenseBonus[GameCanvas.equipIds[this.armorSlot]];
                        }
                        GameCanvas.hero.defense += GameCanvas.weaponDefenseBonus[GameCanvas.equipIds[selected]];
                        this.armorSlot = selected;
                    }
                }
                GameCanvas.screenState = 30;
                this.changeEquipMenu.activate();
            } else if (this.confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
                int n7 = -1;
                if (state == 0) {
                    final int selected = this.useItemMenu.getSelectedIndex();
                    if (selected >= 0) {
                        n7 = this.itemPriceIndex(selected);
                        // The effect is applied first; the item then leaves inventory and menu at
                        // the same index, and the title is refreshed for whatever is now selected.
                        if (!applyItem(n7)) {
                            return;
                        }
                        GameCanvas.inventory.removeElementAt(selected);
                        this.useItemMenu.removeItemAt(selected);
                        if (GameCanvas.inventory.size() > 0) {
                            this.useItemMenu.title = GameCanvas.potionEffectLabels[this.itemPriceIndex(this.useItemMenu.getSelectedIndex())];
                        } else {
                            this.useItemMenu.title = "\u6ca1\u6709\u4efb\u4f55\u7269\u54c1";
                        }
                    }
                }
                // Returns to the screen the list was opened from. In battle, a used item passes
                // the turn to the enemy through animation 54.
                GameCanvas.screenState = this.useContext;
                if (GameCanvas.screenState == 19) {
                    this.heroMenu.activate();
                } else {
                    this.useItemMenu.activate();
                }
                if (GameCanvas.screenState == 19 && n7 > -1) {
                    this.startBattleAnim(54);
                }
            }
        } else if (source == this.systemMenu) {
            // Entries 0, 1 and 3 only set musicMode and return to free play; entry 2 opens the
            // message form.
            switch (this.systemMenu.getSelectedIndex()) {
                case 0: {
                    GameCanvas.musicMode = 1;
                    GameCanvas.screenState = 11;
                    break;
                }
                case 1: {
                    GameCanvas.musicMode = 3;
                    GameCanvas.screenState = 11;
                    break;
                }
                case 2: {
                    this.showMessageForm();
                    break;
                }
                case 3: {
                    GameCanvas.musicMode = 3;
                    GameCanvas.screenState = 11;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Adds hit points and clamps them to maxHitPoints.
     */
    public void healHp(int restoreAmount) {
        hero.hitPoints += restoreAmount;
        if (hero.hitPoints > hero.maxHitPoints) {
            hero.hitPoints = hero.maxHitPoints;
        }
    }

    /**
     * Adds magic and clamps it to maxMagicPoints.
     */
    public void restoreMp(int restoreAmount) {
        hero.magicPoints += restoreAmount;
        if (hero.magicPoints > hero.maxMagicPoints) {
            hero.magicPoints = hero.maxMagicPoints;
        }
    }

    /**
     * Bonus of the equipped weapon, or 0 with none. levelUp removes it before scaling attack.
     */
    public int attackBonus() {
        if (weaponSlot >= 0) {
            return GameCanvas.weaponAttackBonus[GameCanvas.equipIds[weaponSlot]];
        }
        return 0;
    }

    public int defenseBonus() {
        if (armorSlot >= 0) {
            return GameCanvas.weaponDefenseBonus[GameCanvas.equipIds[armorSlot]];
        }
        return 0;
    }

    // Rolls attack and defense values for one battle round; mode 1 means the hero does not attack.
    public void rollDamage(int mode) {
        if (mode == 1) {
            battleHeroAtk = 0;
            // When the hero does not attack, the hero's defense roll is 80 to 99 percent instead
            // of 40 to 59, so defending or using an item lowers the enemy's damage.
            enemyAttackPower = hero.defense * (80 + Math.abs(randomSource.nextInt()) % 20) / 100;
        } else {
            // The hero's attack roll is 80 to 119 percent of attack.
            battleHeroAtk = hero.attack * (80 + Math.abs(randomSource.nextInt()) % 40) / 100;
            enemyAttackPower = hero.defense * (40 + Math.abs(randomSource.nextInt()) % 20) / 100;
        }
        // enemyHp holds the enemy's attack roll (80 to 129 percent) and enemyDefense its defense
        // roll (40 to 59 percent). The damage each side takes is the attacker's roll minus the
        // defender's.
        enemyHp = getActorById(activeActorId).attack * (80 + Math.abs(randomSource.nextInt()) % 50) / 100;
        enemyDefense = getActorById(activeActorId).defense * (40 + Math.abs(randomSource.nextInt()) % 20) / 100;
        damageToEnemy = battleHeroAtk - enemyDefense;
        damageToHero = enemyHp - enemyAttackPower;
        // A defense roll larger than the attack never heals; the damage becomes a random 0 to 19
        // instead. Example: hero attack 100 rolled at 90 percent against enemy defense 50 rolled
        // at 50 percent gives 90 - 25 = 65.
        if (damageToEnemy < 0) {
            damageToEnemy = Math.abs(randomSource.nextInt() % 20);
        }
        if (damageToHero < 0) {
            damageToHero = Math.abs(randomSource.nextInt() % 20);
        }
    }

    /**
     * Applies potion id 0 to 4 to the hero: hit points, magic, or a full refill for id 4. Id 5
     * only resumes the script, and the method returns true for every id.
     */
    public boolean applyItem(int item) {
        switch (item) {
            case 0:
                healHp(300);
                break;
            case 1:
                healHp(1000);
                break;
            case 2:
                restoreMp(100);
                break;
            case 3:
                restoreMp(300);
                break;
            case 4:
                healHp(hero.maxHitPoints);
                restoreMp(hero.maxMagicPoints);
                break;
            case 5:
                setState(3);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rolls a round in which the hero does not attack, so the enemy's counterattack meets the
     * higher defense roll. It then replaces damageToEnemy with the spell's fixed damage and loads
     * the spell picture.
     */
    public void castSpell(int spell) {
        System.gc();
        rollDamage(1);
        hero.magicPoints -= GameCanvas.spellCosts[spell];
        damageToEnemy = GameCanvas.spellDamage[spell];
        switch (spell) {
            case 0:
                flashFrames[0] = commonPak.loadImage("/mg1.i");
                break;
            case 1:
                flashFrames[0] = commonPak.loadImage("/mg2.i");
                break;
            case 2:
                flashFrames[0] = commonPak.loadImage("/mg3.i");
                break;
            case 3:
                flashFrames[0] = commonPak.loadImage("/mg4.i");
                break;
            case 4:
                flashFrames[0] = commonPak.loadImage("/mg5.i");
                break;
            case 5:
                flashFrames[0] = commonPak.loadImage("/mg6.i");
                break;
            case 6:
                flashFrames[0] = commonPak.loadImage("/mg7.i");
                break;
            case 7:
                flashFrames[0] = commonPak.loadImage("/mg8.i");
                break;
            default:
                break;
        }
    }

    /**
     * Starts a battle animation step; animationTick advances it and endBattleAction chains the
     * next step. A normal attack round runs 52, 53, then 54 or 57, then 55.
     */
    public void startBattleAnim(int action) {
        repaintNow();
        animFrame = action;
        // battleTick keeps counting during a spell, because drawHud uses it for the spell's own
        // timing.
        if (!spellCasting) {
            battleTick = 0;
        }
        battleRunning = true;
        switch (action) {
            case 50: {
                inputLocked = true;
                break;
            }
            case 51: {
                heroMenu.visible = false;
                battleFlag = true;
                break;
            }
            case 52: {
                battleFlag = false;
                heroMenu.visible = false;
                heroSlideIn = true;
                break;
            }
            case 53: {
                enemyAttacking = true;
                vibrate();
                break;
            }
            case 54: {
                enemyAttacking = false;
                heroSlideIn = false;
                heroMenu.visible = false;
                enemyHurtAnim = true;
                break;
            }
            case 55: {
                heroAttacking = true;
                vibrate();
                break;
            }
            case 56: {
                battleFlag = false;
                heroDodging = true;
                // 56 marks the hero dodging and then runs the hero approach step 52 at once.
                startBattleAnim(52);
                break;
            }
            case 57: {
                heroMenu.visible = false;
                break;
            }
            case 58: {
                battleFlag = false;
                // 58 loads the spell flash, starts the approach (52) and shows the hero's override
                // image. When 52 ends during a spell no enemy-hit step follows; drawHud ends
                // animation 58, which then starts 53.
                GameCanvas.battleEffectImage = commonPak.loadImage("/rf.i");
                spellCasting = true;
                this.startBattleAnim(52);
                GameCanvas.hero.setOverrideImage(0, 100);
                break;
            }
            default:
                break;
        }
    }

    public void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Advances the running animation by one tick and ends it when its tick count is reached.
     * Called from updateGame while battleRunning is set.
     */
    public void animationTick() {
        ++battleTick;
        switch (animFrame) {
            case 50: {
                // Moves the camera by dropStep per tick until both remainders reach zero, so both
                // must be multiples of dropStep. 32 pixels with step 8 takes four ticks.
                if (this.scrollDx > 0) {
                    this.scrollDx -= this.dropStep;
                    this.mapOffsetX -= this.dropStep;
                }
                if (this.scrollDx < 0) {
                    this.scrollDx += this.dropStep;
                    this.mapOffsetX += this.dropStep;
                }
                if (this.scrollDy > 0) {
                    this.scrollDy -= this.dropStep;
                    this.mapOffsetY -= this.dropStep;
                }
                if (this.scrollDy < 0) {
                    this.scrollDy += this.dropStep;
                    this.mapOffsetY += this.dropStep;
                }
                if (this.scrollDx == 0 && this.scrollDy == 0) {
                    endBattleAction(50);
                }
                break;
            }
            case 51: {
                endBattleAction(51);
                break;
            }
            case 52: {
                // The hero approach lasts six ticks and switches the hero's image at tick 5.
                if (battleTick > 5) {
                    endBattleAction(52);
                }
                if (battleTick == 5) {
                    hero.setOverrideImage(0, 200);
                }
                break;
            }
            case 53: {
                if (battleTick >= 3) {
                    endBattleAction(53);
                }
                break;
            }
            case 54: {
                if (battleTick >= 9) {
                    endBattleAction(54);
                }
                break;
            }
            case 55: {
                if (battleTick >= 3) {
                    endBattleAction(55);
                }
                break;
            }
            case 57: {
                // The command menu slides down 8 pixels and the battle ends in the same tick.
                heroMenu.y += 8;
                endBattleAction(57);
                break;
            }
            default:
                break;
        }
        repaintNow();
    }

    /**
     * Finishes an animation step and starts the next one in the chain, applying damage and rewards
     * along the way.
     */
    public void endBattleAction(int action) {
        battleRunning = false;
        animFrame = -1;
        // During a spell the tick count is kept, because drawHud is still timing the spell.
        if (!spellCasting) {
            battleTick = 0;
        }
        switch (action) {
            case 50: {
                inputLocked = false;
                screenState = 11;
                setState(3);
                break;
            }
            case 51: {
                heroMenu.visible = true;
                break;
            }
            case 52: {
                heroSlideIn = false;
                if (!spellCasting) {
                    startBattleAnim(53);
                }
                break;
            }
            case 53: {
                enemyAttacking = false;
                // Step 53 applies the hero's damage to the enemy. A defeated enemy ends the battle
                // through 57; otherwise the enemy-hurt step 54 follows.
                getActorById(activeActorId).hitPoints -= damageToEnemy;
                if (getActorById(activeActorId).hitPoints <= 0) {
                    startBattleAnim(57);
                    break;
                }
                startBattleAnim(54);
                break;
            }
            case 54: {
                battleEffectImage = null;
                System.gc();
                enemyHurtAnim = false;
                startBattleAnim(55);
                break;
            }
            case 55: {
                // The enemy strikes: it loses a tenth of its maximum magic (not below 0) and the
                // hero takes damageToHero. At 0 hit points the battle ends through 57; otherwise
                // the command menu returns for the next turn.
                AnimatedActor enemy = getActorById(activeActorId);
                enemy.magicPoints -= enemy.maxMagicPoints / 10;
                if (enemy.magicPoints < 0) {
                    enemy.magicPoints = 0;
                }
                heroAttacking = false;
                heroMenu.visible = true;
                hero.hitPoints -= damageToHero;
                if (hero.hitPoints <= 0) {
                    hero.hitPoints = 0;
                    startBattleAnim(57);
                }
                battleFlag = true;
                break;
            }
            case 56: {
                heroDodging = false;
                startBattleAnim(53);
                break;
            }
            case 57: {
                // Battle resources are freed first. A surviving hero then gets experience and
                // possibly gold or a potion.
                resetGame();
                System.gc();
                if (hero.hitPoints > 0) {
                    AnimatedActor enemy = getActorById(activeActorId);
                    String status = new String("");
                    // Experience gained is 80 to 119 percent of the enemy's value, so an enemy
                    // worth 50 gives 40 to 59.
                    int xpGain = enemy.experience * (80 + Math.abs(randomSource.nextInt()) % 40) / 100;
                    hero.experience = hero.experience + xpGain;
                    String result = status + "\u7ecf\u9a8c\u589e\u52a0\uff1a" + xpGain;
                    if (Math.abs(randomSource.nextInt()) % 2 == 1) {
                        int base = enemy.attack;
                        // Gold is the enemy's attack plus a random part below half of it, so
                        // attack 40 gives 40 to 59.
                        int goldReward = base + Math.abs(randomSource.nextInt() % (base / 2));
                        addGold(goldReward, false);
                        result = result + "\n\u5f97\u5230\u91d1\u94b1\uff1a" + goldReward;
                    } else if (randomSource.nextInt() % 2 == 1) {
                        int potionIndex = Math.abs(randomSource.nextInt()) % GameCanvas.potionNames.length;
                        addPotion(potionIndex, false);
                        result = result + "\n\u5f97\u5230\uff1a" + GameCanvas.potionShortNames[potionIndex];
                    }
                    // At most one level is gained per victory, even when experience passes several
                    // thresholds.
                    if (hero.experience >= expNeeded()) {
                        levelUp();
                        result = "\u5347\u7ea7\u81f3\uff1a" + hero.level + "\n" + result;
                    }
                    showPopup(result, 500, (byte)0);
                    // A defeated enemy runs the death script set by command 75, or is otherwise
                    // removed from the map. A lost battle runs end.s from the common pack.
                    if (enemy.hitPoints <= 0) {
                        if (enemy.deathScript != null) {
                            loadScript(GameCanvas.mapPak, enemy.deathScript);
                        } else {
                            enterNextStage();
                        }
                    }
                } else {
                    loadScript(GameCanvas.commonPak, "/end.s");
                }
                screenState = 11;
                this.setState(3);
                break;
            }
            case 58: {
                spellCasting = false;
                for (int i = 0; i < GameCanvas.flashFrames.length; i++) {
                    GameCanvas.flashFrames[i] = null;
                }
                System.gc();
                startBattleAnim(53);
                break;
            }
            default:
                break;
        }
        System.gc();
    }

    public void enterNextStage() {
        removeActor(activeActorId);
    }

    /**
     * Applies held directions only during free play. moveHero takes key direction codes: 1 up, 2
     * right, 3 down, 4 left.
     */
    public void handleHeldKeys() {
        if (GameCanvas.currentState != 5) {
            return;
        }
        if (downHeld) {
            this.moveHero(3);
        }
        if (upHeld) {
            this.moveHero(1);
        }
        if (rightHeld) {
            this.moveHero(2);
        }
        if (leftHeld) {
            this.moveHero(4);
        }
        if (attackKeyHeld) {
            ++chargeCount;
        }
    }

    // Turns an actor towards the hero when the hero is within two tiles.
    public void animateActor(final AnimatedActor actor) {
        // Acts only after tickCount exceeds 10. A hero one or two tiles away horizontally takes
        // precedence over a vertical match. If the new facing leaves the actor blocked, it keeps
        // its old facing.
        if (actor.tickCount > 10) {
            final int n = Math.abs(actor.posX - hero.posX) / this.tileWidth;
            final int n2 = Math.abs(actor.posY - hero.posY) / this.tileHeight;
            final byte facing = actor.facing;
            if (n <= 2 && n > 0) {
                if (actor.posX > hero.posX) {
                    actor.setFacing(2);
                } else if (actor.posX < hero.posX) {
                    actor.setFacing(4);
                }
            } else if (n2 <= 2 && n2 > 0) {
                if (actor.posY > hero.posY) {
                    actor.setFacing(3);
                } else if (actor.posY < hero.posY) {
                    actor.setFacing(1);
                }
            }
            if (!this.canMove(actor)) {
                actor.facing = (byte)facing;
            }
        }
    }

    /**
     * One game tick: popup timer, one script line, state-specific movement, then either a battle
     * animation tick or a plain repaint.
     */
    public void updateGame() {
        // The popup closes once eventMaxTime milliseconds have passed, counted in frameDelay
        // steps.
        if (this.popupActive) {
            this.helpElapsed += GameCanvas.frameDelay;
            if (this.helpElapsed >= this.eventMaxTime) {
                this.popupActive = false;
                if (this.loadPending) {
                    if (this.currentMapTitle != null) {
                        this.setState(5);
                        GameCanvas.scriptBuffer.removeAllElements();
                        this.loadMapBackground(this.mapName);
                        GameCanvas.screenState = 11;
                    } else {
                        GameCanvas.screenState = -100;
                        this.exitGame(true, 0);
                    }
                    this.loadPending = false;
                }
            }
        }
        // At most one script line runs per tick, so a long script spreads over many frames.
        stepScript();
        ++this.globalTick;
        switch (GameCanvas.screenState) {
            case 11: {
                ++this.elapsedTicks;
                this.handleHeldKeys();
                // The loop starts at 1 because index 0 is the hero, who moves only by key input.
                for (int t = 1; t < GameCanvas.actors.size(); t++) {
                    final AnimatedActor actor = (AnimatedActor)GameCanvas.actors.elementAt(t);
                    if (this.selectedActorId != t && actor.active) {
                        // About one tick in thirty an actor picks a random facing. When its next
                        // step is blocked, odds 1 makes it pick a new facing at once.
                        randomMove(actor, 30);
                        if (onScreen(actor)) {
                            if (canMove(actor)) {
                                animateActor(actor);
                                animateActorFrames(actor);
                            } else {
                                randomMove(actor, 1);
                            }
                        }
                    }
                }
                break;
            }
            case 12: {
                // Bobs the dialog marker through offsets 0 to 4.
                if (this.helpScroll++ > 3) {
                    this.helpScroll = 0;
                }
                break;
            }
            case 14: {
                this.messageTimer += GameCanvas.frameDelay;
                if (this.messageTimer >= this.helpDuration) {
                    this.eventActive = false;
                    this.messageTimer = 0;
                    this.setState(3);
                    GameCanvas.screenState = 11;
                }
                break;
            }
            case 36: {
                // Runs animTotal+1 steps: with animTotal 3, steps happen while animStep is 0 to 3,
                // four steps in all, before free play and the script resume.
                if (this.animStep++ <= this.animTotal) {
                    if (this.selectedActorId == 0) {
                        moveHero(attackDirection);
                        break;
                    }
                    AnimatedActor walker = getActorById(selectedActorId);
                    if (canMove(walker)) {
                        animateActorFrames(walker);
                    }
                    break;
                }
                this.setState(3);
                GameCanvas.screenState = 11;
                this.selectedActorId = -1;
                break;
            }
            default:
                break;
        }
        // During a battle animation, animationTick repaints by itself; otherwise the frame is
        // repainted here.
        if (this.battleRunning && GameCanvas.screenState != 13) {
            this.animationTick();
        }
        if (!this.battleRunning) {
            this.repaintNow();
        }
    }

    /**
     * Draws one atlas tile by clipping to the target cell and shifting the whole atlas. Tile 5 in
     * a 4-column atlas of 16-pixel tiles is column 1, row 1, so the atlas is drawn 16 pixels left
     * and 16 pixels up.
     */
    public static void drawTiles(final Graphics g, final Image image, int x, int y, final int tile, final int tileWidth, final int tileHeight, final int columns) {
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(image, x - tile % columns * tileWidth, y - tile / columns * tileHeight, 4 | 0x10);
        g.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
    }

    /**
     * Draws in passes keyed on screenState: battle background, the map with actors and overlay
     * tiles, open menus, dialogs, then the popup and flash text on top. Any exception silently
     * ends the frame.
     */
    public void paint(final Graphics graphics) {
        try {
            this.lastFrameTime = System.currentTimeMillis();
            graphics.setFont(GameCanvas.smallFont);
            switch (GameCanvas.screenState) {
                case 19:
                case 25:
                case 26:
                case 31:
                case 32: {
                    if (tileSetFrames != null) {
                        for (int i = 0; i < iApp.screenWidth / GameCanvas.tileSetFrames[0].getWidth() + 3; ++i) {
                            for (int j = 0; j < iApp.screenHeight / GameCanvas.tileSetFrames[0].getHeight() + 3; ++j) {
                                if (i < 2) {
                                    drawImageIfNotNull(graphics, GameCanvas.tileSetFrames[0], j * GameCanvas.tileSetFrames[0].getWidth(), i * GameCanvas.tileSetFrames[0].getHeight());
                                } else if (i == 2) {
                                    drawImageIfNotNull(graphics, GameCanvas.tileSetFrames[1], j * GameCanvas.tileSetFrames[0].getWidth(), i * GameCanvas.tileSetFrames[0].getHeight());
                                } else {
                                    drawImageIfNotNull(graphics, GameCanvas.tileSetFrames[2], j * GameCanvas.tileSetFrames[0].getWidth(), i * GameCanvas.tileSetFrames[0].getHeight());
                                }
                            }
                        }
                    }
                    break;
                }
                case 27: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    graphics.setColor(GameCanvas.whiteColor);
                    if (this.caption != null) {
                        graphics.drawString(this.caption, 10, 50, 20);
                    }
                    break;
                }
                default:
                    break;
            }
            switch (GameCanvas.screenState) {
                case 11:
                case 12:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 28:
                case 30:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39: {
                    // The map is drawn only once loadMap has set the tile size.
                    if (this.tileWidth != 0 && this.tileHeight != 0 && GameCanvas.screenState != 13) {
                        drawImageIfNotNull(graphics, this.mapImage, this.mapOffsetX, this.mapOffsetY);
                        final int[] array = new int[GameCanvas.actors.size()];
                        final int[] array2 = new int[GameCanvas.actors.size()];
                        if (GameCanvas.screenState != 19 && GameCanvas.screenState != 25 && GameCanvas.screenState != 26) {
                            // Sort actors by their bottom edge so lower ones are drawn on top.
                            for (int k = 0; k < array.length; ++k) {
                                array[k] = ((AnimatedActor)GameCanvas.actors.elementAt(k)).posY + ((AnimatedActor)GameCanvas.actors.elementAt(k)).height;
                                array2[k] = k;
                            }
                            // Selection sort on the bottom-edge values, carrying the original
                            // vector indices along in array2.
                            for (int l = 0; l < GameCanvas.actors.size() - 1; ++l) {
                                int n = array[l];
                                int n2 = array2[l];
                                int n3 = l;
                                for (int n4 = l + 1; n4 < GameCanvas.actors.size(); ++n4) {
                                    if (array[n4] < n) {
                                        n = array[n4];
                                        n2 = array2[n4];
                                        n3 = n4;
                                    }
                                }
                                array[n3] = array[l];
                                array[l] = n;
                                array2[n3] = array2[l];
                                array2[l] = n2;
                            }
                            for (int n5 = 0; n5 < array2.length; ++n5) {
                                final AnimatedActor actor = (AnimatedActor)GameCanvas.actors.elementAt(array2[n5]);
                                if (this.onScreen(actor)) {
                                    // The first pass draws actors whose layer-1 cell is empty
                                    // (including the next cell to the right when the shadow
                                    // straddles a tile boundary), or whose cell below has an
                                    // overlay tile. The second pass draws exactly the remaining
                                    // on-screen actors, since its condition is the negation. Both
                                    // passes run before layer 1, which is drawn over every actor.
                                    byte b = this.tileValueAt((actor.posX + actor.shadowX) / this.tileWidth, actor.posY / this.tileHeight, 1);
                                    byte b2 = 0;
                                    if ((actor.posX + actor.shadowX) / this.tileWidth * this.tileWidth != actor.posX + actor.shadowX) {
                                        b2 = this.tileValueAt((actor.posX + actor.shadowX + actor.shadowWidth) / this.tileWidth, actor.posY / this.tileHeight, 1);
                                    }
                                    final byte b3 = this.tileValueAt((actor.posX + actor.shadowX) / this.tileWidth, actor.posY / this.tileHeight + 1, 1);
                                    if ((b == 0 && b2 == 0) || b3 != 0) {
                                        actor.drawAnimated(graphics, this.mapOffsetX, this.mapOffsetY);
                                    }
                                }
                            }
                        }
                        if (GameCanvas.screenState != 19 && GameCanvas.screenState != 25 && GameCanvas.screenState != 26) {
                            for (int n6 = 0; n6 < array2.length; ++n6) {
                                final AnimatedActor actor2 = (AnimatedActor)GameCanvas.actors.elementAt(array2[n6]);
                                if (this.onScreen(actor2)) {
                                    byte b5 = this.tileValueAt((actor2.posX + actor2.shadowX) / this.tileWidth, actor2.posY / this.tileHeight, 1);
                                    byte b6 = 0;
                                    if ((actor2.posX + actor2.shadowX) / this.tileWidth * this.tileWidth != actor2.posX + actor2.shadowX) {
                                        b6 = this.tileValueAt((actor2.posX + actor2.shadowX + actor2.shadowWidth) / this.tileWidth, actor2.posY / this.tileHeight, 1);
                                    }
                                    final byte b7 = this.tileValueAt((actor2.posX + actor2.shadowX) / this.tileWidth, actor2.posY / this.tileHeight + 1, 1);
                                    if ((b5 != 0 || b6 != 0) && b7 == 0) {
                                        actor2.drawAnimated(graphics, this.mapOffsetX, this.mapOffsetY);
                                    }
                                }
                            }
                        }
                        // Layer 1 is drawn live, over the visible tiles only, on top of the
                        // prerendered layer 0.
                        for (int row = this.tileStartY(); row < this.tileStartY() + this.visibleTilesY(); ++row) {
                            for (int col = this.tileStartX(); col < this.tileStartX() + this.visibleTilesX(); ++col) {
                                if (this.tileValueAt(col, row, 1) != 0) {
                                    drawTiles(graphics, this.tileSetImage, col * this.tileWidth + this.mapOffsetX, row * this.tileHeight + this.mapOffsetY, this.tileValueAt(col, row, 1) - 1, this.tileWidth, this.tileHeight, this.tileSetImage.getWidth() / this.tileWidth);
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            switch (GameCanvas.screenState) {
                case 16: {
                    this.itemMenu.paint(graphics);
                    break;
                }
                case 37: {
                    this.systemMenu.paint(graphics);
                    break;
                }
                default:
                    break;
            }
            switch (GameCanvas.screenState) {
                case 20: {
                    this.shopItemMenu.paint(graphics);
                    break;
                }
                case 33: {
                    this.equipShopMenu.paint(graphics);
                    break;
                }
                default:
                    break;
            }
            switch (GameCanvas.screenState) {
                case 12: {
                    int n12;
                    // Vertical offset of the dialog box: 80 normally, 65 on low-resolution
                    // screens, and -70 for style 1, which puts the box near the top.
                    if (lowResMode) {
                        n12 = 65;
                    } else {
                        n12 = 80;
                    }
                    if (this.helpStyle == 1) {
                        n12 = -70;
                    }
                    // A title that matches an actor's name draws that actor's first frame in a
                    // 16x16 box; without a match the name moves 20 pixels left.
                    final int speakerId = this.findActorIdByName(this.helpTitle);
                    int n13 = 0;
                    if (speakerId < 0) {
                        n13 = 20;
                    }
                    drawOutlinedText(graphics, this.helpTitle, 25 - n13, 78 + n12, GameCanvas.whiteColor, 0);
                    if (speakerId >= 0) {
                        final AnimatedActor actorById = this.getActorById(speakerId);
                        graphics.setColor(0);
                        graphics.drawRect(3, 75 + n12, 17, 17);
                        graphics.setColor(GameCanvas.whiteColor);
                        graphics.fillRect(4, 76 + n12, 16, 16);
                        graphics.setClip(4, 76 + n12, 16, 16);
                        int n14 = 0 * actorById.framesPerDirection;
                        if (n14 >= actorById.frames.length) {
                            n14 = actorById.frames.length - 1;
                        }
                        drawImageIfNotNull(graphics, actorById.frames[n14], 4, 76 + n12);
                        graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                    }
                    int n15 = 0;
                    // Shows two lines, 19 pixels apart, starting at menuScroll.
                    for (int n16 = this.menuScroll; n16 < GameCanvas.helpLines.length; ++n16) {
                        drawOutlinedText(graphics, GameCanvas.helpLines[n16], 0, 95 + (n16 - this.menuScroll) * 19 + n12, 0, GameCanvas.whiteColor);
                        if (++n15 >= 2) {
                            break;
                        }
                    }
                    drawImageIfNotNull(graphics, this.adImage, (iApp.screenWidth - this.adImage.getWidth()) / 2, 118 + n12 + this.helpScroll);
                    break;
                }
                case 13: {
                    graphics.setColor(0);
                    // Horizontal lines every 8 pixels, shifted by globalTick, form the transition
                    // screen.
                    for (int n17 = 0; n17 < iApp.screenHeight; n17 += 8) {
                        graphics.drawLine(0, n17 + this.globalTick - 1, iApp.screenWidth, n17 + this.globalTick - 1);
                    }
                    break;
                }
                case 14: {
                    if (eventActive) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    }
                    if (GameCanvas.messageText.length > 0) {
                        this.messageMenu.paint(graphics);
                    }
                    break;
                }
                case 17: {
                    this.statMenu.paint(graphics);
                    break;
                }
                case 18: {
                    this.battleMenu.paint(graphics);
                    break;
                }
                case 19:
                case 25:
                case 26:
                case 31:
                case 32: {
                    this.drawHud(graphics);
                    if (GameCanvas.screenState == 31) {
                        this.magicMenu.paint(graphics);
                    }
                    if (GameCanvas.screenState == 32) {
                        this.spellMenu.paint(graphics);
                    }
                    break;
                }
                case 21: {
                    this.moneyMenu.paint(graphics);
                    drawOutlinedText(graphics, "\u5269\u4f59\u91d1\u94b1\uff1a" + GameCanvas.hero.money, 2, 1, GameCanvas.whiteColor, 0);
                    break;
                }
                case 22: {
                    this.sellItemMenu.paint(graphics);
                    break;
                }
                case 28: {
                    this.potionMenu.paint(graphics);
                    break;
                }
                case 30: {
                    this.changeEquipMenu.paint(graphics);
                    break;
                }
                case 34: {
                    this.buyEquipMenu.paint(graphics);
                    drawOutlinedText(graphics, "\u5269\u4f59\u91d1\u94b1\uff1a" + GameCanvas.hero.money, 2, 1, GameCanvas.whiteColor, 0);
                    break;
                }
                case 35: {
                    this.sellEquipMenu.paint(graphics);
                    break;
                }
                case 38: {
                    this.shopPotionMenu.paint(graphics);
                    break;
                }
                case 39: {
                    this.shopWeaponMenu.paint(graphics);
                    break;
                }
                case 40: {
                    this.buyMenu.paint(graphics);
                    break;
                }
                default:
                    break;
            }
            switch (GameCanvas.screenState) {
                case 24:
                case 25:
                case 26: {
                    this.useItemMenu.paint(graphics);
                    break;
                }
                default:
                    break;
            }
            switch (GameCanvas.screenState) {
                case 23:
                case 26: {
                    if (this.confirmMenu.title.compareTo("\u8d2d\u4e70\u7269\u54c1") == 0) {
                        this.moneyMenu.paint(graphics);
                        drawOutlinedText(graphics, "\u5269\u4f59\u91d1\u94b1\uff1a" + GameCanvas.hero.money, 2, 1, GameCanvas.whiteColor, 0);
                    } else if (this.confirmMenu.title.compareTo("\u5356\u51fa\u7269\u54c1") == 0) {
                        this.sellItemMenu.paint(graphics);
                    } else if (this.confirmMenu.title.compareTo("\u4f7f\u7528\u7269\u54c1") == 0) {
                        this.useItemMenu.paint(graphics);
                    }
                    if (this.confirmMenu.title.compareTo("\u8d2d\u4e70\u88c5\u5907") == 0) {
                        this.buyEquipMenu.paint(graphics);
                        drawOutlinedText(graphics, "\u5269\u4f59\u91d1\u94b1\uff1a" + GameCanvas.hero.money, 2, 1, GameCanvas.whiteColor, 0);
                    } else if (this.confirmMenu.title.compareTo("\u5356\u51fa\u88c5\u5907") == 0) {
                        this.sellEquipMenu.paint(graphics);
                    } else if (this.confirmMenu.title.compareTo("\u66f4\u6362\u88c5\u5907") == 0) {
                        this.changeEquipMenu.paint(graphics);
                    }
                    this.confirmMenu.paint(graphics);
                    break;
                }
                case 100: {
                    graphics.setColor(GameCanvas.whiteColor);
                    graphics.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    if (this.titleImage != null) {
                        graphics.setClip(0, 0, iApp.screenWidth, iApp.screenHeight);
                        graphics.drawImage(this.titleImage, iApp.screenWidth / 2, iApp.screenHeight / 2, 0x1 | 0x2);
                    }
                    break;
                }
                case 101: {
                    graphics.drawImage(this.mapBackground, 0, 0, 20);
                    // The title marker bobs through offsets 0 to 3.
                    if (this.adOffset++ >= 3) {
                        this.adOffset = 0;
                    }
                    if (this.adImage != null) {
                        graphics.drawImage(this.adImage, iApp.screenWidth - 10, iApp.screenHeight - 9 + this.adOffset, 20);
                    }
                    break;
                }
                case 102: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 224);
                    this.helpMenu.paint(graphics);
                    break;
                }
                case 104: {
                    graphics.drawImage(this.mapBackground, 0, 0, 20);
                    this.menuWidget.paint(graphics);
                    // The main menu requests another frame from within paint, so it keeps
                    // redrawing.
                    this.repaint();
                    break;
                }
                default:
                    break;
            }
            if (this.popupActive) {
                this.popupWidget.paint(graphics);
            }
            // The flash text from showPauseMessage stays for the first 20 ticks after it was set.
            if (this.globalTick < 20 && this.flashMessage != null) {
                graphics.setFont(GameCanvas.largeFont);
                drawOutlinedText(graphics, this.flashMessage, 2, 2, 0, GameCanvas.whiteColor);
                graphics.setFont(GameCanvas.smallFont);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the battle scene: enemy, hero, and either the spell effect or the name and status
     * bars, chosen by the animation flags.
     */
    public void drawHud(final Graphics graphics) {
        this.flashMessage = null;
        // During step 53 the enemy shakes at tick 1, and the damage number rises 2 pixels per
        // tick.
        if (this.enemyAttacking) {
            if (this.spellCasting) {
                drawImageIfNotNull(graphics, GameCanvas.battleEffectImage, 0, 0);
            }
            if (this.battleTick == 1) {
                this.getActorById(this.activeActorId).shake(3);
            }
            this.getActorById(this.activeActorId).drawAt(graphics, 0, 0);
            drawOutlinedText(graphics, "-" + damageToEnemy, 20, 60 - this.battleTick * 2, 0, GameCanvas.whiteColor);
        } else if (this.enemyHurtAnim && this.battleTick >= 6) {
            // During step 54 the enemy slides right 28 pixels per tick from tick 6.
            if (this.getActorById(this.activeActorId).hitPoints > 0) {
                this.getActorById(this.activeActorId).drawAt(graphics, (this.battleTick - 5) * 28, 0);
            }
        } else if (this.getActorById(this.activeActorId).hitPoints < 0 && this.battleTick % 2 == 1 || this.getActorById(this.activeActorId).hitPoints > 0) {
            // In the remaining cases a living enemy is drawn normally; an enemy below 0 hit points
            // is drawn only on odd ticks.
            this.getActorById(this.activeActorId).draw(graphics);
        }
        if (this.heroSlideIn) {
            // During the approach the hero slides left 19 pixels per tick.
            GameCanvas.hero.drawAt(graphics, 10 - this.battleTick * 19, 0);
        } else if (this.heroAttacking) {
            if (this.battleTick == 1) {
                GameCanvas.hero.shake(3);
            }
            GameCanvas.hero.drawAt(graphics, 0, 0);
            drawOutlinedText(graphics, "-" + damageToHero, 140, 60 - this.battleTick * 2, 0, GameCanvas.whiteColor);
        } else {
            GameCanvas.hero.draw(graphics);
        }
        // Spell pictures fly in from x = 100, moving 10 to 15 pixels per tick. battleTick advances
        // here in paint, and once it passes 8 or 10, depending on the spell, animation 58 ends.
        if (this.spellCasting) {
            switch (spellIndex) {
                case 0:
                case 1: {
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12, AnimatedActor.baseY);
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12, AnimatedActor.baseY + 15);
                    if (battleTick++ > 10) {
                        endBattleAction(58);
                    }
                    break;
                }
                case 2: {
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12, AnimatedActor.baseY - 5);
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12, AnimatedActor.baseY + 10);
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12, AnimatedActor.baseY + 25);
                    if (battleTick++ > 10) {
                        endBattleAction(58);
                    }
                    break;
                }
                case 3: {
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12, AnimatedActor.baseY + 12);
                    if (battleTick++ > 10) {
                        endBattleAction(58);
                    }
                    break;
                }
                case 4: {
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 15, AnimatedActor.baseY + 5);
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 15, AnimatedActor.baseY + 20);
                    if (battleTick++ > 8) {
                        endBattleAction(58);
                    }
                    break;
                }
                case 5: {
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 10 - 15, battleTick * 5 - 20);
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 10, battleTick * 5);
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 10 + 15, battleTick * 5 + 20);
                    if (battleTick++ > 8) {
                        endBattleAction(58);
                    }
                    break;
                }
                case 6:
                case 7: {
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12, AnimatedActor.baseY - 5);
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12 + 15, AnimatedActor.baseY + 10);
                    drawImageIfNotNull(graphics, flashFrames[0], 100 - battleTick * 12 + 30, AnimatedActor.baseY + 25);
                    if (battleTick++ > 10) {
                        endBattleAction(58);
                    }
                    break;
                }
                default:
                    break;
            }
        } else {
            drawOutlinedText(graphics, this.getActorById(this.activeActorId).name, 5, 3, GameCanvas.whiteColor, 0);
            drawImageIfNotNull(graphics, GameCanvas.hpIcon, iApp.screenWidth - 78, iApp.screenHeight - 46);
            // Bars are drawn in tenths. An enemy at 30 of 100 hit points gives 3 tenths, so 50 -
            // 15 = 35 pixels of the 50-pixel red bar are blacked out from the right. The hero's
            // 30-pixel bars lose 3 pixels per missing tenth.
            int enemyHpTenths = this.getActorById(this.activeActorId).hitPoints * 10 / this.getActorById(this.activeActorId).maxHitPoints;
            if (enemyHpTenths < 0) {
                enemyHpTenths = 0;
            }
            int enemyLostWidth = 50 - enemyHpTenths * 5;
            int heroHpUnused = GameCanvas.hero.hitPoints * 10 / GameCanvas.hero.maxHitPoints;
            int heroHpTenths = GameCanvas.hero.hitPoints * 10 / GameCanvas.hero.maxHitPoints;
            int heroMpTenths = GameCanvas.hero.magicPoints * 10 / GameCanvas.hero.maxMagicPoints;
            if (heroHpTenths < 0) {
                heroHpTenths = 0;
            }
            if (heroMpTenths < 0) {
                heroMpTenths = 0;
            }
            int heroHpLost = 30 - heroHpTenths * 3;
            int heroMpLost = 30 - heroMpTenths * 3;
            // The enemy bar starts after the name, at 12 pixels per character plus 10; a
            // four-character name gives 58.
            int barX = this.getActorById(this.activeActorId).name.length() * 12 + 10;
            graphics.drawRect(barX + 20, 5, 53, 7);
            graphics.setColor(16776960);
            graphics.drawRect(barX + 20, 6, 51, 5);
            graphics.setColor(redColor);
            graphics.fillRect(barX + 21, 7, 50, 4);
            graphics.setColor(0);
            graphics.fillRect(barX + 70 - enemyLostWidth, 7, enemyLostWidth, 4);
            graphics.fillRect(153 - heroHpLost, iApp.screenHeight - 41, heroHpLost, 3);
            graphics.fillRect(153 - heroMpLost, iApp.screenHeight - 32, heroMpLost, 3);
            if (this.battleFlag) {
                // The cursor marks the chosen battle command, 16 pixels per entry.
                drawImageIfNotNull(graphics, this.cursorImage, 18 + this.heroMenu.getSelectedIndex() * 16, iApp.screenHeight - 43);
            }
            drawImageIfNotNull(graphics, GameCanvas.manaIcon, 20, iApp.screenHeight - 40);
        }
    }

    /**
     * Returns the actor's activeId (not its vector index) for an exact name match, or -1.
     */
    public int findActorIdByName(final String name) {
        int activeId = -1;
        for (int i = 0; i < GameCanvas.actors.size(); ++i) {
            if (name.compareTo(((AnimatedActor)GameCanvas.actors.elementAt(i)).name) == 0) {
                return ((AnimatedActor)GameCanvas.actors.elementAt(i)).activeId;
            }
        }
        return activeId;
    }

    /**
     * Moves the hero one step in a key direction, first firing any event on the cell the hero is
     * leaving.
     */
    public void moveHero(final int direction) {
        GameCanvas.hero.faceOpposite(direction);
        // The hero's cell is the centre of its shadow box. It is checked for an event before the
        // step.
        final int tileIndex = this.tileIndex(GameCanvas.hero.posX + GameCanvas.hero.shadowX + GameCanvas.hero.shadowWidth / 2, GameCanvas.hero.posY + GameCanvas.hero.shadowY + GameCanvas.hero.shadowHeight / 2);
        final int mapEntry = this.findMapEntry(tileIndex);
        if (mapEntry != -1 && this.lastHeroCell != tileIndex) {
            boolean b = true;
            // Moving between cells registered with command 82 does not fire their events; stepping
            // onto one from an ordinary cell still does.
            if (this.isPathCell(tileIndex) && this.wasOnPath) {
                b = false;
            }
            if (b) {
                loadScript(GameCanvas.mapPak, "/" + this.eventNames[mapEntry]);
                this.setState(3);
            }
        }
        if (this.isPathCell(tileIndex)) {
            this.wasOnPath = true;
        } else {
            this.wasOnPath = false;
        }
        this.lastHeroCell = tileIndex;
        // A blocked step stays in place; canMove may still have started an actor's script.
        if (this.canMove(GameCanvas.hero)) {
            this.moveHeroStep(direction);
        } else {
            heroBlocked(direction);
        }
    }

    /**
     * Called by moveHero when a step is blocked; it does nothing.
     */
    public void heroBlocked(final int direction) {
    }

    // Checks whether the actor can take one step in its facing direction; touching another actor may start its script.
    public boolean canMove(final AnimatedActor actor) {
        // The outputs are reset first, so callers never read a previous test's cell.
        this.hitCell = -1;
        this.blockedFlag = false;
        // n3/n5 is the shadow box moved one step and n6/n7 the sprite box moved one step. Facing 1
        // moves down, 2 left, 3 up and 4 right.
        int n3 = actor.posX + actor.shadowX;
        int n5 = actor.posY + actor.shadowY;
        int n6 = actor.posX;
        int n7 = actor.posY;
        switch (actor.facing) {
            case 1: {
                n5 += actor.stepSize;
                n7 += actor.stepSize;
                break;
            }
            case 2: {
                n3 -= actor.stepSize;
                n6 -= actor.stepSize;
                break;
            }
            case 3: {
                n5 -= actor.stepSize;
                n7 -= actor.stepSize;
                break;
            }
            case 4: {
                n3 += actor.stepSize;
                n6 += actor.stepSize;
                break;
            }
            default:
                break;
        }
        // The moved sprite must stay fully inside the map. Outside it, the step fails without
        // setting blockedFlag, so the action key does not look for a wall event.
        if (n6 >= 0 && n7 >= 0 && n6 + actor.width < this.mapTilesWide * this.tileWidth && n7 + actor.height < this.mapTilesHigh * this.tileHeight) {
            // Nine points of the moved shadow box (corners, edge midpoints and centre) must all be
            // walkable. The first failure leaves hitCell on that cell.
            this.hitCell = this.tileIndex(n3 + actor.shadowWidth / 2, n5);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.hitCell = this.tileIndex(n3 + actor.shadowWidth / 2, n5 + actor.shadowHeight);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.hitCell = this.tileIndex(n3, n5 + actor.shadowHeight / 2);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.hitCell = this.tileIndex(n3 + actor.shadowWidth, n5 + actor.shadowHeight / 2);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.hitCell = this.tileIndex(n3, n5);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.hitCell = this.tileIndex(n3 + actor.shadowWidth, n5);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.hitCell = this.tileIndex(n3 + actor.shadowWidth, n5 + actor.shadowHeight);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.hitCell = this.tileIndex(n3, n5 + actor.shadowHeight);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            this.hitCell = this.tileIndex(n3 + actor.shadowWidth / 2, n5 + actor.shadowHeight / 2);
            if (!this.isWalkable(this.hitCell)) {
                this.blockedFlag = true;
                return false;
            }
            boolean b = true;
            // The box also must not touch another actor at any of its corners or its centre.
            for (int n8 = 0; n8 < GameCanvas.actors.size(); ++n8) {
                final AnimatedActor other = (AnimatedActor)GameCanvas.actors.elementAt(n8);
                if (!other.equals(actor)) {
                    if (other.hitTest(n3, n5)) {
                        b = false;
                    } else if (other.hitTest(n3 + actor.shadowWidth, n5)) {
                        b = false;
                    } else if (other.hitTest(n3, n5 + actor.shadowHeight)) {
                        b = false;
                    } else if (other.hitTest(n3 + actor.shadowWidth, n5 + actor.shadowHeight)) {
                        b = false;
                    } else if (other.hitTest(n3 + actor.shadowWidth / 2, n5 + actor.shadowHeight / 2)) {
                        b = false;
                    }
                    if (!b) {
                        // When another actor walks into the hero (index 0) during free play
                        // outside a battle, and the moving actor is interactive and alive, it
                        // becomes the active actor and its script starts.
                        if (!actor.equals(GameCanvas.hero) && n8 == 0 && actor.interactive && actor.hitPoints > 0 && GameCanvas.currentState == 5 && heroMenu == null) {
                            this.activeActorId = actor.activeId;
                            if (hero.hitPoints > 0) {
                                loadScript(GameCanvas.mapPak, actor.scriptPath);
                            }
                            this.setState(3);
                        }
                        // When the hero walks into an interactive actor, that actor turns to face
                        // the hero and its script starts. The step fails either way.
                        if (actor.equals(GameCanvas.hero)) {
                            this.activeActorId = other.activeId;
                            if (this.getActorById(activeActorId) != null && GameCanvas.currentState == 5 && heroMenu == null && this.getActorById(this.activeActorId).interactive) {
                                this.getActorById(this.activeActorId).faceOpposite(GameCanvas.hero.facing);
                                if (hero.hitPoints > 0) {
                                    loadScript(GameCanvas.mapPak, this.getActorById(activeActorId).scriptPath);
                                }
                                this.setState(3);
                            }
                        }
                        return false;
                    }
                }
            }
            return true;
        }
        // Leaving the map bounds clears activeActorId when the actor tested is the hero.
        if (actor.activeId == 0) {
            this.activeActorId = -1;
        }
        return false;
    }

    /**
     * Parks the battle command menu just below the screen.
     */
    public void hideHeroMenu() {
        this.heroMenu.y = iApp.screenHeight + 8;
    }

    /**
     * With odds n, about one call in n gives the actor a random facing from 1 to 4; odds 1 always
     * picks one.
     */
    public void randomMove(final AnimatedActor actor, final int odds) {
        int b = 0;
        if (this.randomSource.nextInt() % odds == 0) {
            b = Math.abs(this.randomSource.nextInt() % 4) + 1;
        }
        switch (b) {
            case 1: {
                actor.setFacing(1);
                break;
            }
            case 2: {
                actor.setFacing(2);
                break;
            }
            case 3: {
                actor.setFacing(3);
                break;
            }
            case 4: {
                actor.setFacing(4);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Moves the actor one stepSize in its facing and advances its walk frame, wrapping at
     * framesPerDirection.
     */
    public void animateActorFrames(final AnimatedActor actor) {
        if (actor.active && actor.trackPosition) {
            switch (actor.facing) {
                case 1: {
                    actor.posY += actor.stepSize;
                    break;
                }
                case 2: {
                    actor.posX -= actor.stepSize;
                    break;
                }
                case 3: {
                    actor.posY -= actor.stepSize;
                    break;
                }
                case 4: {
                    actor.posX += actor.stepSize;
                    break;
                }
                default:
                    break;
            }
            if (++actor.frameOffset >= actor.framesPerDirection) {
                actor.frameOffset = 0;
            }
        }
    }

    /**
     * A cell is blocked when its layer-0 byte is 0 or any layer byte is negative: bytes 5 and -3
     * block, bytes 5 and 3 allow walking.
     */
    public boolean isWalkable(final int cell) {
        try {
            if (GameCanvas.mapPak.data[this.mapDataOffset + cell * 2 + 4] == 0) {
                return false;
            }
            for (int i = 0; i < this.passableMask; ++i) {
                if (GameCanvas.mapPak.data[this.mapDataOffset + cell * 2 + i + 4] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Row-major cell index: x 40, y 20 with 16-pixel tiles on a 20-wide map gives cell 1*20 + 2 =
     * 22.
     */
    public int tileIndex(final int x, final int y) {
        return y / this.tileHeight * this.mapTilesWide + x / this.tileWidth;
    }

    /**
     * True when the actor's rectangle overlaps the visible part of the map.
     */
    public boolean onScreen(final AnimatedActor actor) {
        return actor.posX + actor.width > Math.abs(this.mapOffsetX) && actor.posY + actor.height > Math.abs(this.mapOffsetY) && actor.posX < Math.abs(this.mapOffsetX) + iApp.screenWidth && actor.posY < Math.abs(this.mapOffsetY) + iApp.screenHeight;
    }

    /**
     * Tells moveHeroStep whether the hero's centre has reached the screen centre on the side it is
     * moving toward. Until then the sprite moves on screen; afterwards the map scrolls.
     */
    public boolean isNearCenter(final int direction) {
        final int heroX = GameCanvas.hero.xProgress + GameCanvas.hero.width / 2;
        final int heroY = GameCanvas.hero.yProgress + GameCanvas.hero.height / 2;
        final int centerX = iApp.screenWidth / 2;
        final int centerY = iApp.screenHeight / 2;
        if (direction == 2) {
            if (heroX < centerX) {
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (heroX > centerX) {
                return false;
            }
            return true;
        }
        if (direction == 3) {
            if (heroY < centerY) {
                return false;
            }
            return true;
        }
        if (direction == 1) {
            if (heroY > centerY) {
                return false;
            }
            return true;
        }
        return true;
    }

    public AnimatedActor getActorById(final int id) {
        try {
            return (AnimatedActor)GameCanvas.actors.elementAt(this.indexOfActor(id));
        } catch (Exception ex) {
            return null;
        }
    }

    public int indexOfActor(final int id) {
        for (int i = 0; i < GameCanvas.actors.size(); ++i) {
            if (((AnimatedActor)GameCanvas.actors.elementAt(i)).activeId == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shifts the map offset by step and returns true while the map can still move in that
     * direction. For direction 2 the test reduces to mapOffsetX > screenWidth - map width, so with
     * a 320-pixel map on a 176-pixel screen scrolling stops at -144.
     */
    public boolean canScroll(final int direction, final int step) {
        switch (direction) {
            case 1: {
                if (this.mapOffsetY < 0) {
                    this.mapOffsetY += step;
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.mapOffsetX - step > iApp.screenWidth - this.mapTilesWide * this.tileWidth - step) {
                    this.mapOffsetX -= step;
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.mapOffsetY - step > iApp.screenHeight - this.mapTilesHigh * this.tileHeight - step) {
                    this.mapOffsetY -= step;
                    return true;
                }
                return false;
            }
            case 4: {
                if (this.mapOffsetX < 0) {
                    this.mapOffsetX += step;
                    return true;
                }
                return false;
            }
            default:
                return true;
        }
    }

    /**
     * Scrolls the map when the hero is centred and the map can move; otherwise the hero sprite
     * itself moves, bounded by the screen.
     */
    private void moveHeroStep(final int direction) {
        if (this.isNearCenter(direction)) {
            if (this.canScroll(direction, GameCanvas.hero.stepSize)) {
                GameCanvas.hero.step(direction);
            } else {
                GameCanvas.hero.move(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
            }
        } else {
            GameCanvas.hero.move(direction, 0, 0, iApp.screenWidth, iApp.screenHeight);
        }
    }

    /**
     * Places the hero at tile (x, y) by replaying steps from the origin: right first, then down,
     * so the camera ends up as if the hero had walked there. With 16-pixel tiles and step 8, x = 3
     * takes six steps.
     */
    public void scrollMapTo(final int x, final int y) {
        this.mapOffsetY = 0;
        this.mapOffsetX = 0;
        GameCanvas.hero.reset();
        for (int posX = GameCanvas.hero.posX; posX < x * this.tileWidth; posX += GameCanvas.hero.stepSize) {
            this.moveHeroStep(2);
        }
        for (int posY = GameCanvas.hero.posY; posY < y * this.tileHeight; posY += GameCanvas.hero.stepSize) {
            this.moveHeroStep(3);
        }
    }

    /**
     * Opens the paged dialog of state 12 and pauses the script until the player has read every
     * line.
     */
    public void showPopupText(final String helpTitle, final String s, final int helpStyle) {
        this.menuScroll = 0;
        this.helpTitle = helpTitle;
        this.helpStyle = helpStyle;
        GameCanvas.helpLines = wrapText(s, iApp.screenWidth - 10);
        GameCanvas.screenState = 12;
        this.setState(4);
    }

    /**
     * Shows a centred message in state 14 for helpDuration ms and pauses the script until it ends.
     */
    public void showMessage(final String s, final int helpDuration) {
        this.helpDuration = helpDuration;
        GameCanvas.messageText = wrapText(s, iApp.screenWidth - 40);
        this.messageMenu = this.buildMessageMenu(GameCanvas.messageText);
        GameCanvas.screenState = 14;
        this.setState(4);
    }

    /**
     * Centres the lines vertically at 17 pixels each: three lines on a 208-pixel screen start at
     * (208 - 51)/2 = 78.
     */
    private ItemGrid buildMessageMenu(final String[] array) {
        final ItemGrid itemGrid = new ItemGrid(null, array, 8, (iApp.screenHeight - array.length * 17) / 2, array.length, 1, iApp.screenWidth - 26);
        itemGrid.visible = false;
        return itemGrid;
    }

    /**
     * Shows an overlay for eventMaxTime ms without changing the screen or pausing the script.
     */
    public void showPopup(final String s, final int eventMaxTime, final byte alignment) {
        this.helpElapsed = 0;
        this.eventMaxTime = eventMaxTime;
        GameCanvas.messageLines = wrapText(s, iApp.screenWidth - 40);
        this.popupWidget = this.buildMessageMenu(GameCanvas.messageLines);
        this.popupWidget.alignment = alignment;
        this.popupActive = true;
    }

    // Walks the selected actor (0 is the hero) the given number of tiles in a direction.
    public void startActorWalk(final int attackDirection, final int tiles) {
        this.attackDirection = attackDirection;
        this.animStep = 0;
        int step = this.getActorById(this.selectedActorId).stepSize;
        if (this.selectedActorId != 0) {
            this.getActorById(this.selectedActorId).facing = (byte)attackDirection;
        }
        // Steps per tile are tileWidth / stepSize, and this width is used for vertical walks too.
        // Two tiles of 16 pixels at step 8 give animTotal 3, which is four steps.
        this.animTotal = tiles * (this.tileWidth / step) - 1;
        GameCanvas.screenState = 36;
        this.setState(4);
    }

    /**
     * Linear search in the registered path cells.
     */
    public boolean isPathCell(final int cell) {
        for (int i = 0; i < this.pathCellCount; ++i) {
            if (cell == this.pathCells[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the cell index in the next free slot of the ten-slot array.
     */
    public void addPathCell(final int x, final int y) {
        this.pathCells[this.pathCellCount] = y * this.mapTilesWide + x;
        ++this.pathCellCount;
    }

    /**
     * Mode 0 unloads the current map and, when reload is true, returns to the title screen; any
     * other mode shows the new-game form.
     */
    public void exitGame(final boolean reload, final int mode) {
        if (mode == 0) {
            this.serviceRepaints();
            this.cachedCurrentMapName = " ";
            this.tileSetImage = null;
            this.eventNames = null;
            clearCache();
            // Resetting cachedCurrentMapName above makes the next switchMap reopen a pack even
            // under the same name, now that the old pack's data is gone.
            GameCanvas.mapPak.data = null;
            System.gc();
            if (reload) {
                this.loadGameScreens();
            }
        } else {
            this.showNewGameForm();
        }
    }

    /**
     * Adds gold; with show set, the amount is announced in a message that also pauses the script.
     */
    public void addGold(int amount, boolean show) {
        hero.money += amount;
        if (show) {
            showMessage("\u5f97\u5230\uff1a" + String.valueOf(amount) + "\u91d1\u5e01", 800);
        }
    }

    /**
     * Creates an actor from a resource name with the next id, places it at tile (posX, posY) and
     * adds it to actors.
     */
    public void spawnActor(final String name, final int direction, final int posX, final int posY) {
        ++this.itemSerial;
        this.setState(4);
        final AnimatedActor element = new AnimatedActor(name, this.itemSerial);
        element.setFacing(direction);
        element.posX = posX * this.tileWidth;
        element.posY = posY * this.tileHeight;
        // While a save is being restored, an actor spawned on the saved hero position would block
        // the hero, so it moves down a tile, or up a tile from its original spot if that position
        // is blocked.
        if (this.hasSavedGame && (element.hitTest(savedHeroX + GameCanvas.hero.shadowX, savedHeroY + GameCanvas.hero.shadowY) || element.hitTest(savedHeroX + GameCanvas.hero.shadowX, savedHeroY + GameCanvas.hero.shadowY + GameCanvas.hero.shadowHeight) || element.hitTest(savedHeroX + GameCanvas.hero.shadowX + GameCanvas.hero.shadowWidth, savedHeroY + GameCanvas.hero.shadowY + GameCanvas.hero.shadowHeight) || element.hitTest(savedHeroX + GameCanvas.hero.shadowX + GameCanvas.hero.shadowWidth, savedHeroY + GameCanvas.hero.shadowY))) {
            element.posY += this.tileHeight;
            if (!this.canMove(element)) {
                element.posY -= this.tileHeight * 2;
            } else if (!this.canMove(element)) {
                element.posX += this.tileWidth;
            } else if (!this.canMove(element)) {
                element.posX -= this.tileWidth * 2;
            }
        }
        GameCanvas.actors.addElement(element);
        this.setState(3);
    }

    /**
     * Scrolls the camera by (scrollDx, scrollDy) through animation 50. That animation locks input
     * and, when done, returns to free play and resumes the script.
     */
    public void startScroll(final int scrollDx, final int scrollDy, final int dropStep) {
        this.scrollDx = scrollDx;
        this.scrollDy = scrollDy;
        this.dropStep = dropStep;
        GameCanvas.screenState = 15;
        startBattleAnim(50);
        this.setState(4);
    }

    /**
     * Writes into the loaded pack's bytes, so the change lasts until the pack is reopened. layer
     * is 0 or 1, and a negative value makes the cell blocked.
     */
    public void setMapCell(final int layer, final int x, final int y, final int value) {
        this.mapDirty = true;
        final int cell = y * this.mapTilesWide + x;
        GameCanvas.mapPak.data[this.mapDataOffset + cell * 2 + layer + 4] = (byte)value;
    }

    /**
     * Disables the event on a cell by nulling its name.
     */
    public void removeMapEntry(final int x, final int y) {
        final int findMapEntry = this.findMapEntry(y * this.mapTilesWide + x);
        if (findMapEntry >= 0) {
            this.eventNames[findMapEntry] = null;
        }
    }

    /**
     * Prepares a fight against activeActorId: builds the battle command, magic and spell menus and
     * loads the battle graphics (map pack first, common pack as fallback). The command menu starts
     * below the screen, and animation 51 shows it.
     */
    public void startBattle(String message) {
        System.gc();
        this.pendingMessage = message;
        this.heroMenu = new ItemGrid(null, GameCanvas.battleMenuItems, 2, iApp.screenHeight + 8, 1, 4, 29);
        this.magicMenu = new ItemGrid(null, GameCanvas.attackMagicMenu, 10, 54, 2, 1, 35);
        this.spellMenu = this.buildSpellMenu(1);
        this.spellMenu.paddingTop = 100;
        Image mg = mapPak.loadImage("/fbg.i");
        if (mg == null) {
            mg = commonPak.loadImage("/fbg.i");
        }
        tileSetFrames = splitImage(mg, 0, 16, 16);
        this.cursorImage = commonPak.loadImage("/r.i");
        manaIcon = commonPak.loadImage("/b.i");
        hpIcon = commonPak.loadImage("/hp.i");
        this.heroMenu.activate();
        this.hideHeroMenu();
        GameCanvas.screenState = 19;
        startBattleAnim(51);
        // This drops the rest of the calling script, so what happens after the fight comes from
        // the enemy's death script or end.s.
        clearScriptState();
    }

    /**
     * Removes an actor by id and forgets the active actor.
     */
    public void removeActor(final int id) {
        this.activeActorId = -1;
        GameCanvas.actors.removeElementAt(this.indexOfActor(id));
    }

    /**
     * Type 1 opens the potion shop, type 2 the equipment shop. A count from 1 to 10 limits the
     * equipment shop to that many leading items, so 3 sells ids 0 to 2; any other count sells all
     * ten.
     */
    public void openShopMenu(int type, int count) {
        if (type == 1) {
            this.shopItemMenu = new ItemGrid(null, GameCanvas.buyItemMenuLabels, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, 2, 1, 70);
            GameCanvas.screenState = 20;
        } else if (type == 2) {
            if (count > 0 && count <= GameCanvas.weaponNames.length) {
                this.weaponShopCount = count;
            } else {
                this.weaponShopCount = GameCanvas.weaponNames.length;
            }
            this.equipShopMenu = new ItemGrid(null, GameCanvas.buyEquipMenuLabels, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, 2, 1, 70);
            GameCanvas.screenState = 33;
        }
    }

    /**
     * Potion id of the inventory entry at index, parsed from its stored string.
     */
    public int itemPriceIndex(int index) {
        return parseInt((String)inventory.elementAt(index));
    }

    /**
     * Buy price of a potion id.
     */
    public int itemPrice(int index) {
        return potionPrices[index];
    }

    /**
     * Adds a spell id unless it is already known; message shows its name.
     */
    public void learnSpell(byte id, boolean show) {
        if (spellCount > 0) {
            for (int i = 0; i < spellIds.length; ++i) {
                if (spellIds[i] == id) {
                    return;
                }
            }
        }
        spellIds[spellCount] = id;
        ++spellCount;
        if (show) {
            showMessage("\u638c\u63e1\uff1a" + GameCanvas.spellNames[id], 1000);
        }
    }

    /**
     * Adds an equipment id in the next slot without checking for duplicates.
     */
    public void addEquipment(byte id, boolean show) {
        equipIds[equipCount] = id;
        ++equipCount;
        if (show) {
            showMessage("\u5f97\u5230\u88c5\u5907\uff1a\n  " + GameCanvas.weaponNames[id], 1000);
        }
    }

    /**
     * Gold is checked and taken only in the in-game shop state 21; script rewards, loot and SMS
     * purchases add potions for free. With msg set, the notice shows even if the item was refused.
     */
    public void addPotion(int id, boolean msg) {
        int price = itemPrice(id);
        if (inventory.size() >= 30) {
            this.showMessage("\u7269\u54c1\u7bb1\u5df2\u6ee1\uff01", 500);
        } else if (hero.money - price < 0 && GameCanvas.screenState == 21) {
            this.showPopup("\u91d1\u94b1\u4e0d\u8db3\uff01", 500, (byte)0);
        } else {
            inventory.addElement(String.valueOf(id));
            if (GameCanvas.screenState == 21) {
                hero.money -= price;
            }
        }
        if (msg) {
            this.showMessage(new StringBuffer().append("\u5f97\u5230\uff1a").append(GameCanvas.potionShortNames[id]).toString(), 800);
        }
    }

    /**
     * Switches to the transition screen with an optional flash text. globalTick restarts, so the
     * text shows for 20 ticks.
     */
    public void showPauseMessage(String flashMessage) {
        this.flashMessage = flashMessage;
        this.globalTick = 0;
        GameCanvas.screenState = 13;
        this.textVisible = false;
    }

    /**
     * Applies the saved positions once after a load, then enters free play.
     */
    public void finishLoading() {
        if (this.hasSavedGame) {
            this.hasSavedGame = false;
            this.mapOffsetX = this.savedOffsetX;
            this.mapOffsetY = this.savedOffsetY;
            hero.posX = this.savedHeroX;
            hero.posY = this.savedHeroY;
            hero.xProgress = this.savedHeroXProgress;
            hero.yProgress = this.savedHeroYProgress;
            hero.facing = this.heroDirection;
        }
        this.popupActive = false;
        GameCanvas.screenState = 11;
        this.textVisible = true;
    }

    /**
     * Runs var.s to its end before play starts. The loop exits only when stepScript reaches the
     * end of the buffer, so var.s must use only commands that leave currentState at 3, such as 55.
     */
    public void loadVariables() {
        statEntries = new Vector();
        scriptBuffer = new Vector();
        loadScript(commonPak, "/var.s");
        currentState = 3;
        while (currentState != 5) {
            stepScript();
        }
    }

    /**
     * Queues one line for stepScript.
     */
    private void addScriptLine(String elem) {
        scriptBuffer.addElement(elem);
    }

    /**
     * Stops the running script and discards its remaining lines.
     */
    private void clearScriptState() {
        setState(5);
        GameCanvas.scriptBuffer.removeAllElements();
        System.gc();
    }

    // Reads a script file and splits it into non-empty lines for stepScript.
    private boolean loadScript(ResourcePack pack, String name) {
        // A name missing from the given pack is looked up in the common pack instead.
        if (pack.indexOf(name) < 0) {
            pack = commonPak;
        }
        currentState = 4;
        System.gc();
        if (name == null) {
            return false;
        }
        if (name.trim().length() <= 0) {
            return false;
        }
        loadedScriptName = name;
        // The appended '\r' makes the last line flush. Each line is trimmed, so the '\n' of CR-LF
        // endings disappears, and blank lines are dropped.
        String text = pack.getStringByName(name) + '\r';
        int start = 0;
        scriptIndex = 0;
        scriptBuffer.removeAllElements();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\r') {
                String line = new String(text.substring(start, i).trim());
                start = i;
                if (line.trim().length() > 0) {
                    scriptBuffer.addElement(line);
                }
            }
        }
        System.gc();
        // The new script starts from its first line on the next stepScript call.
        currentState = 3;
        return true;
    }

    public final int commandCode(String s) {
        return s.charAt(0);
    }

    // Runs one script line; the first character selects the command, arguments follow comma-separated.
    public final boolean executeCommand(String s) {
        // Label lines end with ':' and do nothing when reached.
        if (s.charAt(s.length() - 1) == ':') {
            return true;
        }
        System.out.println("CID:" + (int)s.charAt(0) + "[" + s + "]");
        switch (commandCode(s)) {
            // Commands are character codes: '0' (48) places the hero, '1' opens a dialog (name,
            // text, style), '2' exits, '3' loads a map (entry, tile set) and '4' shows a timed
            // message. Example: "5100,true" is command '5' (53), which adds 100 gold with a
            // notice.
            case 48:
                scrollMapTo(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 49:
                showPopupText(getArg(s, 1), getArg(s, 2), getIntArg(s, 3));
                break;
            case 50:
                GameCanvas.screenState = -100;
                exitGame(true, getIntArg(s, 1));
                break;
            case 51:
                loadMap(getArg(s, 1), getArg(s, 2));
                break;
            case 52: {
                int duration = getIntArg(s, 2);
                eventActive = getBoolArg(s, 3);
                if (duration <= 0) {
                    duration = 1000;
                }
                showMessage(getArg(s, 1), duration);
                break;
            }
            case 53:
                addGold(getIntArg(s, 1), getBoolArg(s, 2));
                break;
            case 54:
                playerName = pendingMapName;
                currentState = 5;
                loadScript(mapPak, getArg(s, 1));
                scriptIndex = -1;
                break;
            case 55: {
                // '7' defines a variable with a starting value; an existing name keeps its value.
                String name = getArg(s, 1);
                int value = getIntArg(s, 2);
                if (findStatEntry(name) == -1) {
                    StatEntry entry = new StatEntry();
                    entry.name = name;
                    entry.value = value;
                    statEntries.addElement(entry);
                }
                break;
            }
            case 56: {
                // '8' updates a variable: "8gold,5,+" adds 5, and '*', '-' and '/' multiply,
                // subtract and divide. "8gold,5", with no operator, assigns 5.
                String name = getArg(s, 1);
                int value = getIntArg(s, 2);
                String op = getArg(s, 3);
                if (findStatEntry(name) == -1) {
                    break;
                }
                StatEntry entry = (StatEntry)statEntries.elementAt(findStatEntry(name));
                if (op != null) {
                    if (op.trim().length() > 0) {
                        switch ((byte)op.charAt(0)) {
                            case 42:
                                entry.value *= value;
                                break;
                            case 43:
                                entry.value += value;
                                break;
                            case 45:
                                entry.value -= value;
                                break;
                            case 47:
                                entry.value /= value;
                                break;
                            default:
                                entry.value = value;
                                break;
                        }
                        break;
                    }
                    entry.value = value;
                    break;
                }
                entry.value = value;
                break;
            }
            case 57:
                // '9' jumps to the label when the condition holds. When it fails with a label
                // given, execution continues on the next line; with an empty label, lines are
                // skipped up to the one reading "a".
                if (evaluateCondition(getArg(s, 1))) {
                    jumpToLabel(getArg(s, 2));
                    break;
                }
                if (getArg(s, 2).length() > 0) {
                    break;
                }
                for (int i = scriptIndex; i < scriptBuffer.size() && ((String)scriptBuffer.elementAt(i)).compareTo("a") != 0; i++) {
                    scriptIndex++;
                }
                break;
            // ':' jumps to a label, and ';' ends the script by moving past the last line.
            case 58:
                jumpToLabel(getArg(s, 1));
                break;
            case 59:
                currentState = 5;
                scriptIndex = scriptBuffer.size();
                break;
            case 60: {
                // '<' spawns an actor from "/name.r". With range arguments, a random offset from
                // -(range-1) to range-1 is added, so x 5 with range 3 gives 3 to 7.
                String path = "/" + getArg(s, 1) + ".r";
                int direction = parseDirection(getArg(s, 2).toLowerCase());
                int x = getIntArg(s, 3);
                int y = getIntArg(s, 4);
                int rangeX = getIntArg(s, 5);
                int rangeY = getIntArg(s, 6);
                if (rangeX > 0 && rangeY > 0) {
                    spawnActor(path, direction, x + randomSource.nextInt() % rangeX, y + randomSource.nextInt() % rangeY);
                    break;
                }
                spawnActor(path, direction, x, y);
                break;
            }
            // '=' scrolls the camera, '>' turns the hero, '?' edits a map cell, '@' removes an
            // actor, 'A' turns an actor, 'B' walks an actor and 'C' sets whether an actor moves.
            case 61:
                startScroll(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3));
                break;
            case 62:
                hero.setFacing(parseDirection(getArg(s, 1).toLowerCase()));
                break;
            case 63:
                setMapCell(getIntArg(s, 1), getIntArg(s, 2), getIntArg(s, 3), getIntArg(s, 4));
                break;
            case 64:
                removeActor(getIntArg(s, 1));
                break;
            case 65:
                getActorById(getIntArg(s, 1)).facing = (byte)parseDirection(getArg(s, 2).toLowerCase());
                break;
            case 66:
                selectedActorId = getIntArg(s, 1);
                startActorWalk(parseDirection(getArg(s, 2).toLowerCase()), getIntArg(s, 3));
                break;
            case 67:
                getActorById(getIntArg(s, 1)).active = getBoolArg(s, 2);
                break;
            case 68:
                startBattle(getArg(s, 1));
                break;
            case 69:
                enterNextStage();
                break;
            case 70:
                selectedActorId = 0;
                startActorWalk(oppositeDirection(parseDirection(getArg(s, 1).toLowerCase())), getIntArg(s, 2));
                break;
            case 71:
                openShopMenu(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 72:
                showPauseMessage(getArg(s, 1));
                break;
            case 73:
                finishLoading();
                break;
            case 75:
                getActorById(getIntArg(s, 1)).deathScript = getArg(s, 2);
                break;
            case 76:
                try {
                    getActorById(getIntArg(s, 1)).scriptPath = getArg(s, 2).trim();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 77:
                switchMap(getArg(s, 1));
                break;
            case 78:
                learnSpell((byte)getIntArg(s, 1), getBoolArg(s, 2));
                break;
            case 79:
                addEquipment((byte)getIntArg(s, 1), getBoolArg(s, 2));
                break;
            case 80:
                addPotion(getIntArg(s, 1), getBoolArg(s, 2));
                break;
            case 81:
                showPopup(getArg(s, 1), getIntArg(s, 2), (byte)getIntArg(s, 3));
                break;
            case 82:
                addPathCell(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 83:
                removeMapEntry(getIntArg(s, 1), getIntArg(s, 2));
                break;
            case 85:
                saveGame();
                break;
            case 86:
                healHp(hero.maxHitPoints);
                restoreMp(hero.maxMagicPoints);
                break;
            // 'W' shows an empty message, which simply pauses the script for the given time (1000
            // ms by default).
            case 87: {
                int duration = getIntArg(s, 1);
                if (duration <= 0) {
                    duration = 1000;
                }
                showMessage("", duration);
                break;
            }
            case 91: {
                // '[' sets an existing variable to a random value below the second argument:
                // "[coin,6" gives 0 to 5.
                String name = getArg(s, 1);
                if (findStatEntry(name) == -1) {
                    break;
                }
                ((StatEntry)statEntries.elementAt(findStatEntry(name))).value = Math.abs(randomSource.nextInt() % getIntArg(s, 2));
                break;
            }
            case 93:
                levelUp();
                break;
            case 94:
                // '^' overwrites level, experience, attack, defense and both maximums, refilling
                // hit points and magic.
                hero.level = getIntArg(s, 1);
                hero.experience = getIntArg(s, 2);
                hero.attack = getIntArg(s, 3);
                hero.defense = getIntArg(s, 4);
                hero.hitPoints = hero.maxHitPoints = getIntArg(s, 5);
                hero.magicPoints = hero.maxMagicPoints = getIntArg(s, 6);
                break;
            case 95:
                stopMusic();
                break;
            case 98: {
                String path = getArg(s, 2);
                AnimatedActor actor = getActorById(getIntArg(s, 1));
                // 'b' with no path removes an actor's overlay; otherwise it loads the overlay from
                // the map pack at the given offset.
                if (path == null) {
                    actor.overlayImage = null;
                    break;
                }
                actor.overlayImage = mapPak.loadImage(path);
                actor.overlayX = getIntArg(s, 3);
                actor.overlayY = getIntArg(s, 4);
                break;
            }
            case 99:
                getActorById(getIntArg(s, 1)).stepSize = getIntArg(s, 2);
                break;
            case 100:
                getActorById(getIntArg(s, 1)).setAction(getIntArg(s, 2));
                break;
            case 101:
                getActorById(getIntArg(s, 1)).setOverrideImage(getIntArg(s, 2), 200);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * "l" gives 2, "r" 4, "u" 3, and "d" or anything else 1, matching the facing codes that
     * canMove uses.
     */
    public int parseDirection(String s) {
        int direction = 1;
        if (s.compareTo("l") == 0) {
            direction = 2;
        } else if (s.compareTo("r") == 0) {
            direction = 4;
        } else if (s.compareTo("d") == 0) {
            direction = 1;
        } else if (s.compareTo("u") == 0) {
            direction = 3;
        }
        return direction;
    }

    /**
     * Turns a facing code into a key direction code for moveHero; command 70 uses it to walk the
     * hero.
     */
    public int oppositeDirection(int direction) {
        switch (direction) {
            case 1:
                return 3;
            case 2:
                return 4;
            case 3:
                return 1;
            case 4:
                return 2;
            default:
                return 1;
        }
    }

    // Evaluates "variable<op>number" where op is one of < = > !.
    public final boolean evaluateCondition(String s) {
        // Operators are searched in this order and the first one found splits the text. "a!=3"
        // therefore splits at '=', reads the unknown variable "a!" as 0 and compares 0 == 3, so
        // the not-equal form must be written "a!3".
        String[] operators = {"<", "=", ">", "!"};
        int op = 0;
        int pos = 0;
        for (int i = 0; i < operators.length; i++) {
            pos = s.indexOf(operators[i]);
            if (pos >= 0) {
                op = i;
                break;
            }
        }
        if (pos < 0) {
            return false;
        }
        int left = getStatValue(s.substring(0, pos));
        int right = parseInt(s.substring(pos + 1, s.length()));
        switch (op) {
            case 0:
                return left < right;
            case 1:
                return left == right;
            case 2:
                return left > right;
            case 3:
                return left != right;
            default:
                return true;
        }
    }

    /**
     * Scans from the top, case-insensitively, for "label:" and leaves scriptIndex on it;
     * stepScript's increment then resumes on the line after. An unknown label changes nothing.
     */
    public final void jumpToLabel(String label) {
        for (int i = 0; i < scriptBuffer.size(); i++) {
            String line = ((String)scriptBuffer.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(label + ":") == 0) {
                scriptIndex = i;
                break;
            }
        }
    }

    /**
     * Case-insensitive lookup returning the vector index, or -1.
     */
    public final int findStatEntry(String s) {
        for (int i = 0; i < statEntries.size(); i++) {
            if (((StatEntry)statEntries.elementAt(i)).name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Case-insensitive value lookup; an unknown name reads as 0.
     */
    public final int getStatValue(String s) {
        for (int i = 0; i < statEntries.size(); i++) {
            StatEntry entry = (StatEntry)statEntries.elementAt(i);
            if (entry.name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
                return entry.value;
            }
        }
        return 0;
    }

    /**
     * Arguments follow the one-character command, separated by commas and counted from 1. For
     * "5100,true", argument 1 is "100" and argument 2 is "true". A command with no arguments gives
     * null.
     */
    public final String getArg(String s, int i) {
        try {
            String rest = new String(s.substring(1, s.length()).trim());
            if (rest.length() <= 0) {
                return null;
            }
            return getField(rest + ",", i, ",");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Only "true", in any letter case, counts as true; a missing argument is false.
     */
    public final boolean getBoolArg(String s, int i) {
        try {
            if (getArg(s, i).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Missing or non-numeric arguments read as 0.
     */
    public final int getIntArg(String s, int i) {
        if (getArg(s, i) != null) {
            try {
                return parseInt(getArg(s, i));
            } catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Executes the line at scriptIndex while currentState is 3, and ends the script when the
     * buffer is used up. synchronized because loadVariables calls it on the calling thread while
     * run calls it too.
     */
    public final synchronized void stepScript() {
        if (currentState == 3) {
            if (scriptIndex < scriptBuffer.size()) {
                executeCommand((String)scriptBuffer.elementAt(scriptIndex));
                scriptIndex++;
            } else {
                currentState = 5;
                scriptBuffer.removeAllElements();
            }
        }
    }

    /**
     * Sets the script run state shared with stepScript.
     */
    public void setState(final int state) {
        GameCanvas.currentState = state;
    }

    /**
     * Ignores its arguments and only sets musicMode.
     */
    public void playSound(String name, String content) {
        GameCanvas.musicMode = 2;
    }

    // Returns the index-th (1-based) field of s split by separator, or null.
    public static String getField(String s, int index, String separator) {
        // For "a,b,c," and index 2, the field starts at 2 and ends at the comma at 3, giving "b".
        // An index past the last separator returns null.
        int start = fieldStart(s, index, separator);
        if (start == -1) {
            return null;
        }
        int end = fieldEnd(s, index, separator);
        return new String(s.substring(start, end));
    }

    /**
     * Walks separators until the index-th field starts; it returns -1 when there are too few
     * separators.
     */
    public static int fieldStart(String s, int index, String separator) {
        if (index < 1) {
            return -1;
        }
        if (index == 1) {
            return 0;
        }
        int pos = 0;
        int field = 1;
        do {
            int found = s.indexOf(separator, pos);
            field++;
            if (found == -1) {
                return -1;
            }
            pos = found + separator.length();
        } while (field != index);
        return pos;
    }

    /**
     * End of the index-th field: the next separator's position, or the string length for the last
     * field.
     */
    public static int fieldEnd(String s, int index, String separator) {
        if (index < 1) {
            return -1;
        }
        int field = 0;
        int pos = 0;
        while (true) {
            int found = s.indexOf(separator, pos);
            field++;
            if (found == -1) {
                return s.length();
            }
            if (field == index) {
                return found;
            }
            pos = found + separator.length();
        }
    }

    /**
     * Invalid or null text reads as 0, so malformed script numbers become 0.
     */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences by their lead bits. The two-byte pair C3
     * A9, for example, gives (0x03 << 6) + 0x29 = 0xE9.
     */
    public static String decodeUtf8(byte[] bytes, int offset, int length) {
        char[] chars = new char[length * 2];
        int pos = 0;
        int count = 0;
        while (pos < length) {
            try {
                char ch;
                if ((bytes[pos + offset] & 0x80) != 0) {
                    if ((bytes[pos + offset] & 0x20) != 0) {
                        ch = (char)(((bytes[pos + offset] & 0xf) << 12) + ((bytes[pos + 1 + offset] & 0x3f) << 6) + (bytes[pos + 2 + offset] & 0x3f));
                        pos += 3;
                    } else {
                        ch = (char)(((bytes[pos + offset] & 0x1f) << 6) + (bytes[pos + 1 + offset] & 0x3f));
                        pos += 2;
                    }
                } else {
                    ch = (char)bytes[pos + offset];
                    pos++;
                }
                chars[count++] = ch;
            } catch (Exception ex) {
            }
        }
        // A leading byte order mark is dropped.
        int skip = count > 0 && chars[0] == '\uFEFF' ? 1 : 0;
        return new String(chars, skip, count - skip);
    }

    /**
     * Big-endian bytes to int: {0, 0, 1, 2} gives 258.
     */
    public static int bytesToInt(byte[] bytes) {
        return bytes[0] << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    // Sends the fixed charging SMS; the arguments are not used in the message.
    public boolean sendSms(String target, String text) {
        // Returns true only when the message was sent and the connection then closed without
        // error. A failed open leaves the connection null and returns false.
        String number = "900000";
        String payload = "SMS_SERVICE_CODE";
        MessageConnection connection = null;
        boolean sent = true;
        try {
            String address = "sms://" + number;
            connection = (MessageConnection)Connector.open(address);
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setAddress(address);
            // Carrier "N" gets a prefix in front of the payload.
            if (carrierCode == "N") {
                message.setPayloadText("LS " + payload);
            } else {
                message.setPayloadText(payload);
            }
            connection.send(message);
        } catch (Throwable ex) {
            sent = false;
        }
        if (connection != null) {
            try {
                connection.close();
                return sent;
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }

    public void hideNotify() {
    }

    /**
     * Coming back to the canvas during free play opens the system menu (state 18) instead of
     * resuming at once.
     */
    public void showNotify() {
        if (GameCanvas.screenState == 11) {
            String[] array = new String[GameCanvas.saveMenuItems.length];
            for (int i = 0; i < GameCanvas.saveMenuItems.length; i++) {
                array[i] = GameCanvas.saveMenuItems[i];
            }
            this.battleMenu = new ItemGrid(null, array, iApp.screenWidth / 2 - 45, iApp.screenHeight / 2 - 50, 4, 1, 85);
            this.battleMenu.centerHorizontally();
            this.battleMenu.centerVertically();
            GameCanvas.screenState = 18;
        }
    }

    public void showBuyPotion() {
        // The first title is replaced at once by the first potion's effect text.
        shopPotionMenu = new ItemGrid(" ", GameCanvas.potionPriceLabels, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, 5, 1, 100);
        shopPotionMenu.paddingTop = 110;
        shopPotionMenu.centerHorizontally();
        shopPotionMenu.centerVertically();
        shopPotionMenu.title = " ";
        shopPotionMenu.title = GameCanvas.potionEffectLabels[0];
        shopPotionMenu.setListener(this);
        shopPotionMenu.activate();
        GameCanvas.screenState = 38;
    }

    public void showBuyWeapon() {
        shopWeaponMenu = new ItemGrid(" ", weaponPriceLabels, iApp.screenWidth / 2 - 50, iApp.screenHeight / 2 - 40, 5, 1, 100);
        shopWeaponMenu.paddingTop = 126;
        shopWeaponMenu.centerHorizontally();
        shopWeaponMenu.centerVertically();
        shopWeaponMenu.title = GameCanvas.weaponEffectLabels[0];
        shopWeaponMenu.setListener(this);
        shopWeaponMenu.activate();
        GameCanvas.screenState = 39;
    }

    /**
     * Shows the new-game form with its two SMS commands; the new command objects replace the old
     * ones so commandAction recognises them.
     */
    public void showNewGameForm() {
        Form form = new Form("\u65b0\u5efa\u89d2\u8272");
        carrierChoice = new ChoiceGroup("\u9009\u62e9\u60a8\u7684\u8fde\u63a5\uff01\uff01", ChoiceGroup.EXCLUSIVE);
        carrierChoice.append("\u79fb\u52a8", null);
        carrierChoice.append("\u8054\u901a", null);
        form.append(carrierChoice);
        form.append(new TextField("\u8f93\u5165\u73a9\u5bb6\u540d\u79f0", "", 10, TextField.ANY));
        form.append("\u70b9\u51fb\u6392\u540d\u5c06\u83b7\u5f97\u7cfb\u7edf\u6218\u7ee9\u8bc4\u4f30\u5e76\u6709\u673a\u4f1a\u83b7\u5f97\u795e\u79d8\u793c\u54c1\uff1b\u70b9\u51fb\u590d\u6d3b\u4eba\u7269\u5c06\u5728\u539f\u5730\u6ee1\u8840\u590d\u6d3b\u3002\u8d44\u8d391\u5143\u3002");
        confirmCommand = new Command("\u6392\u540d", Command.OK, 1);
        backCommand = new Command("\u590d\u6d3b", Command.BACK, 1);
        form.addCommand(confirmCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        iApp.display.setCurrent(form);
    }

    /**
     * Shows the exit form. Its two commands are created here and handled in commandAction, where
     * both end in quitting.
     */
    public void showExitForm() {
        Form form = new Form("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f");
        carrierChoice = new ChoiceGroup("\u9009\u62e9\u60a8\u7684\u8fde\u63a5\uff01\uff01", ChoiceGroup.EXCLUSIVE);
        carrierChoice.append("\u79fb\u52a8", null);
        carrierChoice.append("\u8054\u901a", null);
        form.append(carrierChoice);
        form.append("\u70b9\u51fb\u6392\u540d\u5219\u53d1\u9001\u77ed\u4fe1\u83b7\u5f97\u7cfb\u7edf\u6218\u7ee9\u8bc4\u4f30\u5e76\u6709\u673a\u4f1a\u83b7\u5f97\u795e\u79d8\u793c\u54c1\uff0c\u70b9\u51fb\u53d6\u6d88\u5219\u76f4\u63a5\u9000\u51fa\u6e38\u620f\u3002\u77ed\u4fe1\u53d1\u9001\u6210\u529f\u6536\u8d391\u5143\u3002");
        rankCommand = new Command("\u6392\u540d", Command.OK, 1);
        cancelCommand = new Command("\u53d6\u6d88", Command.STOP, 1);
        form.addCommand(rankCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        iApp.display.setCurrent(form);
    }
}
