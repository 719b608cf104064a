/*
 * Runs one level on top of Playfield. startLevel loads the map and tuning tables for
 * GameScreen2.savedSlot and spawns units from the map's triggers; updateFrame then advances the
 * hero, checkpoints, emitters, units, flyers, bosses and camera, and draw renders the HUD and the
 * world. A level is either free (mode 1: the camera follows the hero and gravity applies) or path
 * (mode 2: the camera scrolls along a path and the hero is kept inside the view). Positions are
 * 16.16 fixed point, meaning pixels shifted left by 16. The state field gates everything (0 live
 * play, 1 a message box, 2 the scene summary), and clearLevel and advanceLevel move on to the next
 * slot. drawBackground gathers beam hits that the following updateFrame applies, so drawing and
 * updating also share state through fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static arrays below are shared by every instance and outlive a level. Their counts are
 * zeroed by clearTriggers, and fixedCount by startLevel. Each loop is bounded by its count, so
 * older entries past a count are ignored. Instance fields hold the hero, HUD and boss progress for
 * the current level.
 */
public final class GameLevel extends Playfield {

    /**
     * Shows an entry of GameScreen.levelNames as a text box and sets state 1. That freezes
     * updateFrame until GameScreen2.handleKey reports that the text is done, while draw shows the
     * HUD, the text and the soft keys.
     */
    private final void showMessage(int level) {
        GameScreen2.showText(GameScreen.levelNames[level]);
        state = 1;
    }

    // ── Movement vars ────────────────────────────────────────
    private int lastMoveTick;

    // ── Tutorial ─────────────────────────────────────────────
    private int phase;
    /**
     * In tutorial steps 2, 4 and 7 this holds the keyMask bits still to be pressed. 48 is up
     * (0x10) plus down (0x20), and 12 is left (0x04) plus right (0x08). drawBackground turns the
     * remaining bits into arrows.
     */
    private int phaseTimer;
    /**
     * Hero movement state handled in updateFrame: 1 flying, 5 falling without power, 2 dying, 3
     * scripted move from moveTo, 4 falling after that move, 0 waiting, and 6 and 7 animation only.
     */
    private int subState;
    /**
     * Countdown used by subStates 0, 2 and 3.
     */
    private int subTimer;
    private int prevKeyMask;
    /**
     * Frames since keyMask last changed. Tutorial steps accept a key only once it has been held
     * unchanged for more than 4 frames.
     */
    private int idleCount;

    /**
     * Frame number of the last hero shot. It spaces shots by shotDelay and drives the 4-frame
     * muzzle highlight in free mode.
     */
    private int lastFireTick;
    /**
     * Fuel in 16.16 fixed point. The hero can fly only while it is above 0, and the HUD bar scales
     * its pixel value against 2002.
     */
    private int power;
    private int maxPower;

    /**
     * Hero health from 0 to 100; damage clamps it into that range, so any hit of 100 or more is
     * fatal.
     */
    private int health;
    /**
     * Frame number until which the health label and the hero blink after a hit; -1 means no blink.
     */
    private int healthShownUntil;
    /**
     * Effect kind fired automatically in path mode; placePlayer resets it to 4 on every respawn.
     */
    private int heroShotType;
    /**
     * In free mode this is set while the turn animation plays; the hero cannot fire then and the
     * camera centres on him. moveTo in path mode and the powerless fall also set it.
     */
    private boolean braking;
    /**
     * Mirrors hero.highlight. In path mode, while it is set and braking is not, the hero fires
     * heroShotType every shotDelay frames without any key.
     */
    private boolean highlighted;
    /**
     * Set by the beam pass in drawBackground and consumed by the next updateFrame, so beam damage
     * trails drawing by one frame.
     */
    private boolean hitFlag;
    private int beamDamage;
    private int levelSpeed;
    /**
     * 0 follows the hero, 1 follows the scroll path, and 2 holds the path while a focus unit
     * lives. Mode 4, set when the path ends, has no case in updateCamera and only clamps.
     */
    private int cameraMode;
    /**
     * Pixels the path camera advances per frame. Path node types 1 and 2 reset it relative to the
     * absolute value of pathSpeed.
     */
    private int absSpeed;
    /**
     * Path node and distance along it that the path camera has reached; flash advances them.
     */
    private int targetIndex;
    private int targetOffset;
    /**
     * Change in cameraX during the last updateCamera. In path mode it is added to the hero's
     * velocity so he keeps his place on screen while the view scrolls.
     */
    private int scrollDelta;
    /**
     * Largest camera step per frame in camera mode 0. startLevel sets 12 and 8; moveTo lowers them
     * to 8 and 4 for scripted moves.
     */
    private int maxStepX;
    private int maxStepY;
    /**
     * Height of the black bars that drawHud grows during subStates 3 and 4; moveTo resets it to 0.
     */
    private int fadeRows;
    private int shotDelay;
    private int shotDelay2;
    /**
     * Free-mode gravity, added to velY on every flying frame; the tutorial sets it to 0.
     */
    private int accel;
    private int jumpSpeed;
    private int walkSpeed;
    private int decel;
    private int powerRefill;
    private int powerDrain;
    /**
     * Screen state: 0 play, 1 message box, 2 end-of-scene summary, 3 text only (handled in draw).
     */
    private int state;
    /**
     * lives counts respawns after death, and deaths counts units destroyed through damageFlyer on
     * free levels. Both restart at 0 in reset and whenever gameMode 2 banks a scene.
     */
    private int lives, deaths;
    /**
     * centerX is the right edge of the camera and hero range, and centerY is the lowest hero y on
     * free levels. The tutorial sets centerX to viewWidth, which pins cameraX at 0 until step 9
     * restores half the clip width.
     */
    private int centerX, centerY;
    private int velX, velY;
    private int levelCounter, limitA, limitB, limitC, moveFlag;

    /**
     * Decorative sprites from trigger kind 0 that have sequences; drawBackground draws and
     * animates them. hudCount is their count.
     */
    private static Sprite[] slots = new Sprite[40];
    private int hudCount;

    // ── Generic trigger ──────────────────────────────────────
    private static Trigger[] enemies = new Trigger[32];
    private int enemyCount;

    // ── Frame table ──────────────────────────────────────────
    private static final byte[] frameTable = {
        0, 1, 14, 15, 2, 3, 14, 15, 4, 5, 14, 15, 6, 7, 16, 17,
        8, 9, 16, 17, 10, 11, 16, 17, 12, 13, 18, 19, 12, 13, 18, 19
    };

    // ── Bullets ──────────────────────────────────────────────
    private static int bulletCount;
    /**
     * Parallel arrays with one entry per emitter from trigger kinds 4 to 7. They hold the state (0
     * idle, 1 being destroyed, 3 beam off, 4 beam on), the remaining hit points, the frames left
     * in the current phase, the frameTable row, the sprite and the source trigger.
     */
    private static byte[] bulletState = new byte[30];
    private static int[] bulletHits = new int[30];
    private static int[] bulletTimers = new int[30];
    private static byte[] bulletFrames = new byte[30];
    private static Sprite[] bulletSprites = new Sprite[30];
    private static Trigger[] bulletUnits = new Trigger[30];

    /**
     * Beam segment sprites (type 25, sequences 0 to 2) shared by all emitters: hudLeft for
     * horizontal beams, hudRight for vertical and hudBottom for diagonal. spawnStretch creates
     * them once.
     */
    private Sprite hudLeft;
    private Sprite hudRight;
    private Sprite hudBottom;

    // ── Fixed triggers ───────────────────────────────────────
    private static final Trigger[] fixedUnits = new Trigger[8];
    private static int fixedCount;
    /**
     * Index into fixedUnits of the last checkpoint touched, or -1. placePlayer respawns the hero
     * there, and key 68 saves it.
     */
    private static int focusIndex = -1;
    /**
     * Sprite and trigger from kind 33. The trigger's rectIndex is the exit area, and its zoneId,
     * when not -1, is a zone that pulls the hero back.
     */
    private Sprite bossSprite;
    private Trigger bossUnit;

    // ── Hit effects ──────────────────────────────────────────
    private static final int[] effectX = new int[32];
    private static final int[] effectY = new int[32];
    private static final int[] effectStart = new int[32];
    private static final int[] effectEnd = new int[32];
    private static final Sprite[] effects = new Sprite[32];
    private int activeMask;

    // ── Ground ───────────────────────────────────────────────
    private static Trigger[] groundUnits = new Trigger[10];
    private int groundCount;

    // ── Flying ───────────────────────────────────────────────
    private static int flyingCount;
    private static Trigger[] flyingUnits = new Trigger[20];

    // ── Digit images ─────────────────────────────────────────
    private static int[] digitMetrics;

    /**
     * Holds bossUnit during the bossUnit2 fight so the exit cannot be reached; boss state 4 puts
     * it back.
     */
    private Trigger savedUnit;
    /**
     * bossUnit2 is the kind 52 subtype 64 body and targetUnit is subtype 65. leftUnit and
     * rightUnit are the first and second subtype 66 triggers met in spawnStretch.
     */
    private Trigger bossUnit2;
    private Trigger leftUnit;
    private Trigger rightUnit;
    private Trigger targetUnit;
    /**
     * bossState runs from 0 to 5 in updateFrame. bossTimer is the target's hit points (300) and
     * later the explosion count; bossWait is a frame countdown between boss actions.
     */
    private int bossState;
    private int bossTimer;
    private int bossWait;

    /**
     * The world does not wrap, so these are the identity and plain differences.
     */
    protected final int wrapX(int worldX) { return worldX; }
    protected final int relativeX(int worldX) { return worldX - cameraX; }
    protected final int wrapDistance(int ax, int bx) { return ax - bx; }

    /**
     * Handles raw key codes outside the input mask: 34 toggles invulnerability with a refill, 68
     * saves, 69 loads, 81 toggles the highlight and 86 clears the level. 84 and 85 do nothing.
     */
    public final void onKeyEvent(int keyCode) {
        switch (keyCode) {
            case 34:
                // Toggles Playfield.invulnerable and refills power and health. While it is set,
                // damage() returns at once.
                Playfield.invulnerable = !Playfield.invulnerable;
                // 655294464 is 9999 shifted left by 16, far above the 2002 that checkpoints refill
                // to.
                power = 655294464;
                maxPower = 655294464;
                health = 100;
                healthShownUntil = -1;
                break;
            case 68:
                // Six bytes: hero pixel x, pixel y and focusIndex as three shorts, written to
                // record "save" at index 0.
                byte[] saveData = new byte[6];
                Util.writeShort(saveData, 0, posX >> 16);
                Util.writeShort(saveData, 2, posY >> 16);
                Util.writeShort(saveData, 4, focusIndex);
                Util.writeRecord("save", saveData, 0);
                break;
            case 69:
                byte[] loadData = Util.readRecord("save", 0);
                if (loadData != null) {
                    // The shorts are read back in the order key 68 wrote them.
                    int savedX = Util.readShort(loadData, 0);
                    int savedY = Util.readShort(loadData, 2);
                    focusIndex = Util.readShort(loadData, 4);
                    // placePlayer runs first because it respawns at the saved checkpoint, resets
                    // the units and overwrites posX and posY. The loaded position is applied only
                    // after it.
                    placePlayer();
                    posX = savedX << 16;
                    posY = savedY << 16;
                    // placePlayer synced the path camera to the checkpoint; findPathNode syncs it
                    // again to the loaded x.
                    if (mode == 2) {
                        findPathNode();
                    }
                }
                break;
            case 81:
                highlighted = !highlighted;
                // hero.highlight is kept in step with the field; in path mode this switches
                // automatic fire on or off.
                hero.highlight = highlighted ? (byte) 1 : 0;
                break;
            case 84:
                break;
            case 85:
                break;
            case 86:
                // Ends the level at once, by the same route as reaching the exit.
                clearLevel();
                break;
        }
    }

    protected final boolean canPause() {
        // Pausing is allowed only during live play, not while a message or the summary is shown.
        return state == 0;
    }

    public final void reset() {
        // Run-wide counters are cleared before Playfield's own reset.
        GameScreen2.levelScore = 0;
        lives = 0;
        deaths = 0;
        super.reset();
    }

    /**
     * Builds the level for GameScreen2.savedSlot: map, tuning, hero, shared sprites and units.
     * advanceLevel calls it again for each following slot.
     */
    protected final void startLevel() {
        phase = 0;
        // The tutorial runs only when option 6 is 1 and the slot is 0 or equals
        // GameScreen2.version.
        if (GMIDlet.getOption(6) == 1
                && (GameScreen2.savedSlot == 0 || GameScreen2.savedSlot == GameScreen2.version)) {
            phase = 1;
            phaseTimer = 0;
        }
        Playfield.invulnerable = false;
        // Effect sprites are allocated on the first level only; spawnEffect retypes them later.
        if (effects[0] == null) {
            for (int i = 0; i < effects.length; i++) {
                effects[i] = new Sprite();
            }
        }
        GameScreen2.clearEffects();
        GameScreen2.keyMask = 0;
        // The top hudHeight pixels hold the HUD, and the world view is the rest of the screen.
        hudHeight = GMIDlet.images[16].getHeight();
        viewWidth = GameScreen3.screenWidth;
        viewHeight = GameScreen3.screenHeight - hudHeight;
        int idx = GameScreen2.savedSlot;
        // A zero pathX for the slot gives a free level (mode 1, camera on the hero). Any other
        // value gives a path level (mode 2) whose camera starts at node pathY and moves by the
        // absolute value of pathX in pixels per frame.
        mode = 1;
        cameraMode = 0;
        pathSpeed = GameScreen2.pathX[idx];
        absSpeed = Math.abs(pathSpeed);
        if (absSpeed != 0) {
            mode = 2;
            cameraMode = 1;
            targetOffset = 0;
            targetIndex = GameScreen2.pathY[idx];
        }
        // Restores the camera step limits that moveTo lowers.
        maxStepX = 12;
        maxStepY = 8;
        int mapIndex = GameScreen2.pathIds[idx];
        // The field is cleared before loading so that the old map can be collected during
        // TileMap.loadArea.
        tileMap = null;
        TileMap.clearUsage();
        tileMap = TileMap.loadArea(mapIndex);
        TileMap.updateImages();
        tileMap.setViewport(viewWidth, viewHeight, 2, 1);
        cameraX = 0;
        cameraY = 0;
        // The right edge for the camera and hero is half the clip width, and the clip height is
        // the lowest hero y.
        centerX = tileMap.clipWidth / 2;
        centerY = tileMap.clipHeight;
        levelSpeed = GameScreen2.pathW[idx];
        levelCounter = 10;
        reloadView(true);
        // The difficulty index selects the column of every tuning table: 0 for free levels, 1 for
        // path levels.
        GameScreen2.difficulty = mode == 1 ? 0 : 1;
        int diff = GameScreen2.difficulty;
        // These tables are in hundredths of a pixel per frame. A value of 150 gives (150 << 16) /
        // 100 = 98304, which is 1.5 in 16.16.
        accel = (GameScreen2.spriteFrame[diff] << 16) / 100;
        jumpSpeed = (GameScreen2.soundA[diff] << 16) / 100;
        walkSpeed = (GameScreen2.soundB[diff] << 16) / 100;
        decel = 39321;
        // The powerRefill and powerDrain tables are in tenths: 5 becomes 32768, which is 0.5.
        powerRefill = (GameScreen2.soundD[diff] << 16) / 10;
        powerDrain = (GameScreen2.soundE[diff] << 16) / 10;
        shotDelay = GameScreen2.soundF[diff];
        shotDelay2 = GameScreen2.soundC[diff];
        if (mode == 2) {
            // Path levels never drain power.
            powerDrain = 0;
        }
        limitA = 16383;
        limitB = 16383;
        limitC = 16383;
        subState = 1;
        braking = false;
        // The slot's start tile times tileSize gives pixels, and << 16 then gives fixed point,
        // since * binds tighter than <<. With pathDx 3 and tileSize 16 the hero starts at x 48.
        posX = GameScreen2.pathDx[GameScreen2.savedSlot] * tileMap.tileSize << 16;
        posY = GameScreen2.pathDy[GameScreen2.savedSlot] * tileMap.tileSize << 16;
        // Path levels use library sprite 9 for the hero, free levels sprite 28.
        hero = Sprite.library[9];
        if (mode == 1) hero = Sprite.library[28];
        hero.visible = true;
        hero.highlight = 0;
        hero.direction = 0;
        hero.flip = 0;
        hero.startSequence(1);
        health = 100;
        healthShownUntil = -1;
        // Power is prefilled here only when invulnerable; placePlayer below sets it to the
        // checkpoint ceiling in any case.
        maxPower = 655294464;
        if (Playfield.invulnerable) {
            power = 655294464;
        }
        archerSprite = Sprite.library[11];
        archerSprite.setAnimation(0);
        smallSprite = Sprite.library[19];
        smallSprite.setAnimation(0);
        largeSprite = Sprite.library[12];
        largeSprite.setAnimation(0);
        // A new Sprite of type 12 is used so that its animation 1 does not change library[12],
        // which largeSprite shows at animation 0.
        catapultSprite = new Sprite(12);
        catapultSprite.setAnimation(1);
        cannonSprite = Sprite.library[13];
        cannonSprite.setAnimation(0);
        // Checkpoints are forgotten here so that placePlayer uses the slot's start point and
        // spawnStretch collects the new map's checkpoints.
        focusIndex = -1;
        fixedCount = 0;
        // placePlayer places the hero and spawns the units, and updateCamera runs once so the view
        // starts on the hero before the first updateFrame.
        placePlayer();
        updateCamera();
        GameScreen2.pendingKey = 0;
        GameScreen2.lastKey = 0;
        state = 0;
        chooseMode();
        updateFrame();
    }

    /**
     * Advances the level one step in a fixed order: state gate, input, tutorial, hero,
     * checkpoints, ground units, emitters, kind 28 to 31 units, effects, flyers, troops and
     * enemies, camera and bosses. lastKey is cleared on every return, and pendingKey on every
     * return except the message and summary ones, so each press acts once.
     */
    protected final void updateFrame() {
        switch (state) {
            case 1:
                // While a message is shown, gameplay is frozen. Play resumes once handleKey
                // reports that the text has finished.
                if (!GameScreen2.handleKey(GameScreen2.lastKey)) {
                    state = 0;
                }
                GameScreen2.lastKey = 0;
                return;
            case 2:
                // The summary waits for a confirm key, then moves to the next slot or leaves.
                if (GameScreen2.isConfirmKey(GameScreen2.lastKey)) {
                    advanceLevel();
                }
                GameScreen2.lastKey = 0;
                return;
            default:
                break;
        }
        // Any other non-zero state keeps the world running with input discarded.
        if (state != 0) {
            GameScreen2.pendingKey = 0;
            GameScreen2.keyMask = 0;
        }
        // idleCount restarts whenever the set of held keys changes. Pressing up resets it to 0,
        // and after five more unchanged frames it is 5, which the tutorial accepts.
        idleCount++;
        if (GameScreen2.keyMask != prevKeyMask) {
            prevKeyMask = GameScreen2.keyMask;
            idleCount = 0;
        }

        // Direction bits of keyMask: 0x10 up, 0x20 down, 0x04 left, 0x08 right.
        int keyUp = (GameScreen2.keyMask & 0x10) != 0 ? 1 : 0;
        int keyDown = (GameScreen2.keyMask & 0x20) != 0 ? 1 : 0;
        int keyLeft = (GameScreen2.keyMask & 0x04) != 0 ? 1 : 0;
        int keyRight = (GameScreen2.keyMask & 0x08) != 0 ? 1 : 0;
        // Flying needs power, so fireKey is 0 once power is used up; tutorial step 8 forces it to
        // 1.
        int fireKey = power > 0 ? 1 : 0;
        switch (phase) {
            case 1:
                // Step 1 sets up the tutorial once live play starts: no damage, no gravity and no
                // fuel use. Every Playfield enemy and troop has its shot timer pushed to 32767 so
                // that none fires.
                if (state == 0) {
                    Playfield.invulnerable = true;
                    accel = 0;
                    powerDrain = 0;
                    for (int i = 0; i < super.enemyCount; i++) {
                        Playfield.enemies[i].shotTimer = 32767;
                    }
                    for (int i = 0; i < troopCount; i++) {
                        troops[i].shotTimer = 32767;
                    }
                    highlighted = false;
                    hero.highlight = 0;
                    // Path levels start by teaching up and down (mask 48). Free levels teach left
                    // and right (mask 12) with the camera pinned.
                    if (mode == 2) {
                        phase = 2;
                        phaseTimer = 48;
                        showMessage(20);
                    } else {
                        centerX = viewWidth;
                        phase = 7;
                        phaseTimer = 12;
                        showMessage(25);
                    }
                }
                break;
            case 2: {
                if (idleCount > 4) {
                    // Keys held for more than 4 frames clear their bits. With phaseTimer 48,
                    // holding up leaves 32, then holding down leaves 0 and step 3 begins.
                    phaseTimer &= ~GameScreen2.keyMask;
                }
                GameScreen2.pendingKey = 0;
                // Left and right are ignored during this step, so only the keys being taught move
                // the hero.
                keyRight = 0;
                keyLeft = 0;
                if (phaseTimer == 0) {
                    highlighted = true;
                    hero.highlight = 1;
                    phase = 3;
                }
                // The focus unit is kept from firing while the player practises.
                Trigger focusUnit = findFocusUnit();
                if (focusUnit != null) {
                    focusUnit.shotTimer = 32767;
                }
                break;
            }
            case 3: {
                // Step 3 runs with the hero highlighted, so path-mode auto fire is on. It lasts
                // until no focus unit remains, then moves on to teaching left and right.
                GameScreen2.pendingKey = 0;
                keyRight = 0;
                keyLeft = 0;
                Trigger fu2 = findFocusUnit();
                if (fu2 == null) {
                    phase = 4;
                    phaseTimer = 12;
                    showMessage(21);
                }
                break;
            }
            case 4: {
                if (idleCount > 4) {
                    phaseTimer &= ~GameScreen2.keyMask;
                }
                GameScreen2.pendingKey = 0;
                keyDown = 0;
                keyUp = 0;
                // Once both horizontal keys have been held, step 5 waits for the next focus unit
                // to be gone and then ends the tutorial.
                if (phaseTimer == 0) {
                    phase = 5;
                    phaseTimer = 12;
                    showMessage(22);
                }
                Trigger focusUnit2 = findFocusUnit();
                if (focusUnit2 != null) {
                    focusUnit2.shotTimer = 32767;
                }
                break;
            }
            case 5: {
                Trigger focusUnit3 = findFocusUnit();
                if (focusUnit3 == null) {
                    phase = 0;
                }
                break;
            }
            case 7:
                if (idleCount > 4) {
                    phaseTimer &= ~GameScreen2.keyMask;
                }
                GameScreen2.pendingKey = 0;
                keyDown = 0;
                keyUp = 0;
                if (phaseTimer == 0) {
                    phase = 8;
                    showMessage(26);
                    // 32702464 is 499 << 16, just under the HUD's 500 warning level. A drain of 1
                    // takes only 1/65536 of a unit per frame.
                    power = 32702464;
                    powerDrain = 1;
                }
                break;
            case 8:
                // Step 8 keeps the hero airborne with at least 1.0 power until power passes 1001
                // << 16. In this code only a checkpoint refill, placePlayer or key 34 can raise
                // power that high. The camera then follows the hero again over the full width.
                fireKey = 1;
                power = Math.max(65536, power);
                if (power > 65601536) {
                    phase = 9;
                    showMessage(27);
                    cameraMode = 0;
                    centerX = tileMap.clipWidth / 2;
                }
                break;
            case 9: {
                Trigger fu3 = findFocusUnit();
                if (fu3 == null) {
                    phase = 0;
                    // When the focus unit is gone, the tutorial ends with a scripted move to three
                    // hero heights above bossSprite.
                    int offY = 3 * hero.getHeight();
                    moveTo(bossSprite.offsetX, bossSprite.offsetY - offY);
                    showMessage(29);
                }
                break;
            }
        }
        // flip marks a hurt frame; it is cleared every frame and set again by damage.
        hero.flip = 0;
        // Leaving this block early skips movement, clamping, terrain and contact checks for the
        // frame.
        playerUpdate: {
            switch (subState) {
                case 0:
                    if (subTimer-- < 0) {
                        subState = 1;
                    }
                    break;
                case 1: {
                    // Out of power, the hero drops in subState 5 and returns to flying as soon as
                    // power is above 0 again.
                    if (fireKey == 0) {
                        braking = true;
                        subState = 5;
                        hero.setAnimation(9);
                        break;
                    }
                    // Velocity is rebuilt from the keys every frame, so apart from gravity or
                    // scroll the hero stops as soon as the keys are released.
                    velX = 0;
                    velY = 0;
                    // Each flying frame drains powerDrain from power and decel from maxPower. Both are
                    // floored at 0.
                    power = Math.max(0, power - powerDrain);
                    maxPower = Math.max(0, maxPower - decel);
                    if (keyUp != 0 && fireKey != 0) {
                        velY = -jumpSpeed;
                    }
                    // Down is checked after up, so holding both moves down.
                    if (keyDown != 0) {
                        velY = jumpSpeed;
                    }
                    // Right wins over left when both are held.
                    if (keyRight != 0) {
                        velX = walkSpeed;
                        // In free mode, pressing against the current facing starts turn animation
                        // 7; the animation block below flips direction halfway through it.
                        if (!braking && mode == 1) {
                            if (hero.direction != 0) {
                                braking = true;
                                hero.setAnimation(7);
                            } else {
                                hero.direction = 0;
                            }
                        }
                    } else if (keyLeft != 0) {
                        velX = -walkSpeed;
                        if (!braking && mode == 1) {
                            if (hero.direction == 0) {
                                braking = true;
                                hero.setAnimation(7);
                            } else {
                                hero.direction = 1;
                            }
                        }
                    }
                    // Path mode adds the camera's last scroll so the hero keeps pace with the
                    // view; free mode adds gravity instead.
                    if (mode == 2) {
                        velX += scrollDelta << 16;
                    } else {
                        velY += accel;
                    }
                    boolean myShot = false;
                    boolean enemyShot = false;
                    boolean isGoldShot = false;
                    int shotTile;
                    // In path mode, key 1 drops effect kind 1 every shotDelay2 frames, and
                    // heroShotType fires on its own while highlighted. In free mode, key 1 fires
                    // kind 4 when the hero is not turning.
                    if (mode == 2) {
                        myShot = GameScreen2.pendingKey == 1;
                        enemyShot = highlighted && !braking;
                        isGoldShot = true;
                        shotTile = heroShotType;
                    } else {
                        enemyShot = GameScreen2.pendingKey == 1 && !braking;
                        shotTile = 4;
                    }
                    // Cooldown by frame count: with shotDelay2 5 and a drop at frame 100, the next
                    // drop is allowed at frame 106.
                    if (myShot && GameScreen2.frameCount - lastMoveTick > shotDelay2) {
                        lastMoveTick = GameScreen2.frameCount;
                        // The drop starts at the hero's bottom edge, with the scroll delta as
                        // horizontal velocity and attackRate[1] as vertical velocity.
                        addEffect(1, 1, posX >> 16, (posY >> 16) + hero.getBottom(), scrollDelta, Playfield.attackRate[1]);
                        musicTrack = 9;
                    }
                    if (enemyShot && GameScreen2.frameCount - lastFireTick > shotDelay) {
                        lastFireTick = GameScreen2.frameCount;
                        int ox = posX >> 16;
                        int oy = posY >> 16;
                        // The muzzle position comes from the hero's attach points, and facing
                        // direction 1 negates the horizontal speed.
                        ox += Playfield.signedOffset(hero, 2, 0);
                        oy += Playfield.offsetOf(hero, 3, 0);
                        int speedIndex2 = Playfield.attackRate[shotTile];
                        // The last addEffect argument fills the vertical velocity slot, as in the
                        // flyer shot further down: 1 for path-mode shots, 0 otherwise.
                        int speed2 = isGoldShot ? 1 : 0;
                        if (hero.direction != 0) {
                            speedIndex2 = -speedIndex2;
                        }
                        addEffect(shotTile, 1, ox, oy, speedIndex2, speed2);
                    }
                    break;
                }
                case 2:
                    // Dying: once the death sequence ends, the hero is hidden and subTimer counts
                    // down. He then respawns with 600 points taken off the level score (not below
                    // 0) and lives incremented.
                    if (!hero.isActive()) {
                        hero.visible = false;
                        if (subTimer-- < 0) {
                            GameScreen2.levelScore = Math.max(0, GameScreen2.levelScore - 600);
                            lives++;
                            placePlayer();
                            break playerUpdate;
                        }
                    }
                    hero.update();
                    break playerUpdate;
                case 3:
                    // Scripted move: moveTo's velocity is kept for subTimer frames. The hero then
                    // falls at half jumpSpeed for one frame and at jumpSpeed from then on.
                    if (subTimer-- <= 0) {
                        subState = 4;
                        velX = 0;
                        velY = jumpSpeed / 2;
                    }
                    break;
                case 4:
                    velY = jumpSpeed;
                    break;
                case 5: {
                    // Powerless fall: facing follows which half of animation 9 is showing.
                    if (fireKey != 0) {
                        braking = false;
                        subState = 1;
                        break;
                    }
                    velY = jumpSpeed;
                    int frame = hero.getFrameIndex();
                    int half = hero.getFrameCount() / 2;
                    hero.direction = frame < half ? (byte) 0 : (byte) 1;
                    break;
                }
                // These subStates only animate; movement and collisions are skipped.
                case 6:
                    hero.update();
                    break playerUpdate;
                case 7:
                    hero.update();
                    if (!hero.isActive()) {
                        subState = 1;
                    }
                    break playerUpdate;
            }
            if (mode == 1) {
                // Free mode highlights the hero for 4 frames after each shot. During a turn,
                // direction flips at the middle frame and the turn ends when the sequence stops;
                // otherwise setAnim picks the idle or moving animation.
                int frameDiff = GameScreen2.frameCount - lastFireTick;
                hero.highlight = frameDiff < 4 ? (byte) 1 : 0;
                if (braking) {
                    if (hero.isActive()) {
                        int frame2 = hero.getFrameIndex();
                        if (frame2 == hero.getFrameCount() / 2) {
                            hero.direction ^= 1;
                        }
                    } else {
                        braking = false;
                        hero.startSequence(1);
                    }
                } else if (velX == 0) {
                    setAnim(hero, 1, 6);
                } else {
                    setAnim(hero, 2, 5);
                }
            } else {
                boolean isForward;
                boolean isBackward;
                // Forward and backward are judged against the scroll direction. With pathSpeed
                // above 0, right is forward and a negative velX is backward.
                if (pathSpeed > 0) {
                    isForward = keyRight != 0;
                    isBackward = velX < 0;
                } else {
                    isForward = keyLeft != 0;
                    isBackward = velX > 0;
                }
                if (velX != 0) {
                    if (isBackward) {
                        setAnim(hero, 8, 9);
                    } else if (isForward) {
                        setAnim(hero, 2, 5);
                    } else {
                        setAnim(hero, 1, 6);
                    }
                } else {
                    setAnim(hero, 1, 6);
                }
            }
            int tileSize = tileMap.tileSize;
            int halfTile = tileSize / 2;
            // Free mode keeps the hero inside the map up to centerX and between his top offset and
            // centerY. Path mode keeps him inside the current view, one tile from each side and
            // half a tile from the top and bottom.
            posX += velX;
            posY += velY;
            if (mode == 1) {
                posX = Util.clamp(posX, tileSize, (centerX - tileSize) << 16);
                posY = Util.clamp(posY, -hero.getTop() << 16, centerY << 16);
            } else {
                posX = Util.clamp(posX, (cameraX + tileSize) << 16, (cameraX + viewWidth - tileSize) << 16);
                posY = Util.clamp(posY, (cameraY + halfTile) << 16, (cameraY + viewHeight - halfTile) << 16);
            }
            hero.update();
            // The rectangle tested runs from x + getLeft, y + getTop to x + getRight - 1, y +
            // getBottom - 1, in pixels.
            int heroLeft = posX >> 16;
            int heroTop = posY >> 16;
            int heroRight = heroLeft + hero.getLeft();
            int heroBottom = heroTop + hero.getTop();
            int heroRightE = heroLeft + hero.getRight() - 1;
            int heroBottomE = heroTop + hero.getBottom() - 1;
            // Flag layout from findTileInRect as used here: the low 16 bits are a tile index,
            // 0x800000 caps y at that tile's row, 0xf0000 and 0x100000 mark harmful tiles, and any
            // bit of 0x1f0000 blocks movement.
            int colFlags = tileMap.findTileInRect(heroRight, heroBottom, heroRightE, heroBottomE, true);
            if (colFlags != 0) {
                if (subState == 3 || subState == 4) {
                    break playerUpdate;
                }
                // Any terrain contact without power is fatal.
                if (fireKey == 0) {
                    damage(100);
                } else {
                    int flags = colFlags;
                    if ((flags & 0x800000) != 0) {
                        // Example: tile index 250 with 20 columns is row 12, so with tileSize 16
                        // the hero's y is capped at 16 * 13 - 2 = 206.
                        int tileIndex = flags & 0xffff;
                        tileIndex /= tileMap.columns;
                        int pixelY = tileMap.tileSize * (tileIndex + 1) - 2;
                        posY = Math.min(posY, pixelY << 16);
                    }
                    if ((flags & 0xf0000) != 0) {
                        damage(5);
                    } else if ((flags & 0x100000) != 0) {
                        damage(5);
                    }
                }
                // Blocking tiles push the hero back by twice this frame's velocity and stop him.
                if ((colFlags & 0x1f0000) != 0) {
                    posX -= velX * 2;
                    posY -= velY * 2;
                    velX = 0;
                    velY = 0;
                }
            }
            // Contact checks run in priority order: enemy shots, Playfield units, ground units,
            // then troops and Playfield enemies (both can apply in one frame), then this class's
            // enemies, then beams.
            int hitUnit = findShotHit(hero, heroLeft, heroTop, 6);
            if (hitUnit != -1) {
                // Shot damage is looked up from the projectile's kind through rewards, and the
                // shot is removed with a spark effect.
                damage(Playfield.rewards[Playfield.effectActive[hitUnit]]);
                removeUnit(hitUnit);
            } else {
                int goldInfo = findUnitAt(hero, heroLeft, heroTop, mode == 1);
                if (goldInfo != -1) {
                    // Touching a unit costs the animEnd value of its type, quartered in path mode
                    // (40 becomes 10), and the unit takes the same damage.
                    int goldDamage = GameScreen2.animEnd[Playfield.units[goldInfo].index];
                    if (mode == 2) {
                        goldDamage /= 4;
                    }
                    damage(goldDamage);
                    damageFlyer(goldInfo, goldDamage);
                } else {
                    // Contact with a ground unit
                    int groundHit = -1;
                    for (int i = 0; i < groundCount; i++) {
                        if (Sprite.collides(hero, heroLeft, heroTop, groundUnits[i].spr, 0, 0)) {
                            groundHit = i;
                            break;
                        }
                    }
                    if (groundHit != -1) {
                        damage(GameScreen2.animEnd[groundUnits[groundHit].index]);
                    } else {
                        int wallUnit = findTroopAt(hero, heroLeft, heroTop);
                        if (wallUnit != -1) {
                            short wallDamage = GameScreen2.animEnd[troops[wallUnit].index];
                            damage(wallDamage);
                            damageTroop(wallUnit, wallDamage);
                        }
                        int flyingUnitIndex = findEnemyAt(hero, heroLeft, heroTop);
                        if (flyingUnitIndex != -1) {
                            short solidDamage = GameScreen2.animEnd[Playfield.enemies[flyingUnitIndex].index];
                            damage(solidDamage);
                            damageEnemy(flyingUnitIndex, solidDamage);
                        } else {
                            // Contact with an enemy that is not yet destroyed
                            int enemyHit = -1;
                            // Units in states 1 and 2 (removed or dying) do not hurt on contact.
                            for (int i = 0; i < enemyCount; i++) {
                                Trigger enemy = enemies[i];
                                if (enemy.state != 1 && enemy.state != 2
                                        && Sprite.collides(hero, heroLeft, heroTop, enemy.spr, 0, 0)) {
                                    enemyHit = i;
                                    break;
                                }
                            }
                            if (enemyHit != -1) {
                                short enemyDamage = GameScreen2.animEnd[enemies[enemyHit].index];
                                damage(enemyDamage);
                                damageTrigger(enemyHit, enemyDamage);
                            } else if (hitFlag) {
                                // beamDamage and hitFlag come from the previous drawBackground.
                                damage(beamDamage);
                            }
                        }
                    }
                }
            }
        }
        pruneUnits();

        // Checkpoints: the touch zone reaches a quarter of the rect's height below it, and while
        // touching, the hero cannot sink below the rect's bottom edge.
        for (int i = 0; i < fixedCount; i++) {
            Trigger trig = fixedUnits[i];
            Sprite spr = trig.spr;
            byte state = trig.state;
            spr.update();

            int hitIdx = 4 * trig.rectIndex;
            short hitLeft = tileMap.rects[hitIdx];
            short hitTop = tileMap.rects[hitIdx + 1];
            short hitW = tileMap.rects[hitIdx + 2];
            short hitH = tileMap.rects[hitIdx + 3];
            int marginH = hitH / 4;
            boolean touching = Sprite.overlapsRect(hero, posX >> 16, posY >> 16, hitLeft, hitTop, hitW, hitH + marginH);
            if (touching) {
                // + binds before <<, so this is (hitTop + hitH) << 16.
                int triggerTop = hitTop + hitH << 16;
                if (posY >= triggerTop) {
                    posY = triggerTop;
                    // Resting on a checkpoint refills power at the powerRefill rate, up to 2002
                    // (131203072 shifted right by 16).
                    power = Math.min(131203072, power + powerRefill);
                }
                // State 1 means already reached. Only the first touch records focusIndex and, on
                // path levels, spawns the units up to the next checkpoint.
                if (state != 1) {
                    trig.state = 1;
                    focusIndex = i;
                    spr.startSequence(1);
                    if (mode == 2) {
                        spawnStretch();
                    }
                }
            }
        }

        // Ground units wait in state 0 until isTriggered, then follow their path from pathStart by
        // max(1, animSpeed >> 16) pixels a step. When flash reports that the path is over, they
        // wait again.
        for (int i = 0; i < groundCount; i++) {
            Trigger trig = groundUnits[i];
            Sprite spr = trig.spr;
            byte state = trig.state;
            byte type = trig.index;
            spr.visible = true;
            switch (state) {
                case 0: {
                    boolean active = isTriggered(trig, spr, 0, 0);
                    if (active) {
                        trig.state = 1;
                        trig.pathIndex = trig.pathStart;
                        trig.pathOffset = 0;
                    }
                    // Waiting ground units skip their update and their shot test.
                    continue;
                }
                case 1: {
                    // After flash returns true, the next path node and point are read from
                    // targetIndex2, targetOffset2, pathPointX and pathPointY.
                    boolean inAnim = flash(tileMap, trig.pathIndex, trig.pathOffset);
                    if (inAnim) {
                        int anim = Math.max(1, GameScreen2.animSpeed[type] >> 16);
                        trig.pathIndex = targetIndex2;
                        trig.pathOffset = (short) (targetOffset2 + anim);
                        spr.offsetX = (short) pathPointX;
                        spr.offsetY = (short) pathPointY;
                    } else {
                        trig.state = 0;
                    }
                    break;
                }
            }
            spr.update();
            findShotHit(spr, 0, 0, 1);
        }

        // Emitters alternate between beam off (state 3, row +0, lasting animDy) and beam on (state
        // 4, row +1, lasting animDx). With a timer of 2 the switch happens on the third frame, as
        // the timer goes 2, 1, 0, -1.
        for (int i = 0; i < bulletCount; i++) {
            byte state = bulletState[i];
            byte type = bulletFrames[i];
            Sprite spr = bulletSprites[i];
            Trigger trig = bulletUnits[i];
            spr.visible = true;
            switch (state) {
                case 0:
                    continue;
                case 1:
                    spr.update();
                    // When the destruction animation ends, the emitter goes idle showing row +3
                    // and is skipped from then on.
                    if (!spr.isActive()) {
                        bulletState[i] = 0;
                        spr.startSequence(frameTable[type * 4 + 3]);
                    }
                    continue;
                case 3:
                    spr.update();
                    if (--bulletTimers[i] < 0) {
                        int timer = GameScreen2.animDx[trig.index];
                        bulletState[i] = 4;
                        bulletTimers[i] = timer;
                        spr.startSequence(frameTable[type * 4 + 1]);
                        // The switch-on sound plays only when the emitter is on screen.
                        if (isInView(spr, 0, 0)) {
                            musicTrack = 10;
                        }
                    }
                    break;
                case 4:
                    spr.update();
                    if (--bulletTimers[i] < 0) {
                        int timer = GameScreen2.animDy[trig.index];
                        bulletState[i] = 3;
                        bulletTimers[i] = timer;
                        spr.startSequence(frameTable[type * 4]);
                    }
                    break;
            }
            // Shots drain hit points. At 0 or below the emitter is destroyed; otherwise its sprite
            // is hidden for this frame as a hit flash.
            int hitUnit = findShotHit(spr, 0, 0, 1);
            if (hitUnit != -1) {
                int hitDamage = Playfield.rewards[Playfield.effectActive[hitUnit]];
                bulletHits[i] -= hitDamage;
                if (bulletHits[i] <= 0) {
                    bulletState[i] = 1;
                    spr.startSequence(frameTable[type * 4 + 2]);
                } else {
                    spr.visible = false;
                }
                removeUnit(hitUnit);
            }
        }

        // State 2 plays the death animation, and the unit is removed when it ends; state 1 is
        // kept. Any other state takes 100 from a hazard, and shot damage only from effects whose
        // flag is 1.
        for (int i = 0; i < enemyCount; i++) {
            boolean keep = true;
            Trigger trig = enemies[i];
            Sprite spr = trig.spr;
            byte state = trig.state;
            spr.visible = true;
            switch (state) {
                case 1:
                    keep = true;
                    break;
                case 2:
                    spr.update();
                    if (!spr.isActive()) {
                        trig.state = 1;
                        keep = false;
                    } else {
                        keep = true;
                    }
                    break;
                default:
                    if (isHit(spr, 0, 0)) {
                        damageTrigger(i, 100);
                    }
                    int result = findShotHit(spr, 0, 0, -1);
                    if (result != -1) {
                        if (Playfield.effectFlags[result] == 1) {
                            damageTrigger(i, Playfield.rewards[Playfield.effectActive[result]]);
                        }
                        removeUnit(result);
                    }
                    keep = true;
                    break;
            }
            if (!keep) {
                // Both the count and i are decremented, so the loop visits index i again.
                Util.removeAt(enemies, enemyCount--, i--);
            }
        }

        updateEffects2();
        updateAura();

        for (int i = 0; i < flyingCount; i++) {
            boolean keep2;
            Trigger trig = flyingUnits[i];
            Sprite spr = trig.spr;
            byte state = trig.state;
            byte type = trig.index;
            int targetX = trig.fixedX >> 16;
            int targetY = trig.fixedY >> 16;
            spr.visible = true;
            spr.flip = 0;
            // Move and attack ranges come from the type's animOffX and animOffY. Sprite type 49
            // makes a horizontal shooter (ai 0), 50 an upward shooter (ai 1), and any other type
            // aims at the hero (ai 2).
            int maxRange = GameScreen2.animOffX[type];
            int attackRange = GameScreen2.animOffY[type];
            int ai = 2;
            if (spr.type == 50) ai = 1;
            if (spr.type == 49) ai = 0;
            // Hero offset from the flyer in pixels. The squared distance avoids a square root for
            // the range tests: offsets 30 and 40 give 2500, which is inside a range of 60 (3600).
            int heroY = (posY >> 16) - targetY;
            int heroX = (posX >> 16) - targetX;
            int distSq = heroX * heroX + heroY * heroY;
            // A focus unit (flag 2) may always shoot. Otherwise ai 0 shoots only toward the side
            // it faces, and ai 1 only when the hero is above it.
            boolean allowShot = (trig.flags & 2) != 0;
            switch (ai) {
                case 0:
                    allowShot |= spr.direction == 0 ? heroX > 0 : heroX < 0;
                    break;
                case 1:
                    allowShot |= heroY < 0;
                    break;
                case 2:
                    allowShot = true;
                    break;
            }
            boolean inMoveRange = distSq < maxRange * maxRange;
            boolean inAtkRange = distSq < attackRange * attackRange;
            spr.update();
            flyerUpdate: {
                switch (state) {
                    // State 0 drops the flyer and state 1 waits for its death animation. State 2
                    // stays hidden until isTriggered, then goes to 4, or to 5 when it has a path.
                    // State 4 has no case and only shoots.
                    case 0:
                        keep2 = false;
                        break flyerUpdate;
                    case 1:
                        if (!spr.isActive()) {
                            trig.state = 0;
                            keep2 = false;
                            break flyerUpdate;
                        }
                        keep2 = true;
                        break flyerUpdate;
                    case 2: {
                        boolean atTarget = isTriggered(trig, spr, targetX, targetY);
                        if (atTarget) {
                            trig.state = 4;
                            // The first shot waits a third of the shot interval, varied by up to 30%.
                            trig.shotTimer = (short) Util.randomInt(GameScreen2.animDy[type] / 3, 30);
                            if (trig.pathStart != -1) {
                                trig.state = 5;
                                trig.pathIndex = trig.pathStart;
                                trig.pathOffset = 0;
                            }
                            spr.visible = false;
                        }
                        keep2 = true;
                        break flyerUpdate;
                    }
                    case 3:
                        // Both branches go to state 4. When in range or with a negative
                        // stepCounter, the flyer also restarts sequence 0 with animDx as
                        // moveTimer.
                        if (inMoveRange || trig.stepCounter < 0) {
                            trig.state = 4;
                            trig.moveTimer = GameScreen2.animDx[type];
                            spr.startSequence(0);
                        } else {
                            trig.state = 4;
                            trig.moveTimer = 10;
                        }
                        break;
                    case 5: {
                        short triggerIndex = trig.pathIndex;
                        boolean inAnim = flash(tileMap, triggerIndex, trig.pathOffset);
                        if (inAnim) {
                            // isAR is true when this step reached a new node, so node actions run
                            // once per node.
                            boolean isAR = triggerIndex != targetIndex2;
                            int anim = Math.max(2, GameScreen2.animSpeed[type] >> 16);
                            trig.pathIndex = targetIndex2;
                            trig.pathOffset = (short) (targetOffset2 + anim);
                            trig.fixedX = pathPointX << 16;
                            trig.fixedY = pathPointY << 16;
                            if (isAR) {
                                // The low 6 bits of shapeFlags hold the path node type. Type 4
                                // starts normal firing, type 5 stops it (16383 never expires in
                                // practice), and type 6 fires at double rate.
                                int triggerType = tileMap.shapeFlags[targetIndex2] & 0x3f;
                                if (triggerType == 4) {
                                    int waitTime = GameScreen2.animDy[trig.index];
                                    trig.shotTimer = 0;
                                    trig.speed = (short) waitTime;
                                } else if (triggerType == 5) {
                                    trig.shotTimer = 16383;
                                    trig.speed = 16383;
                                } else if (triggerType == 6) {
                                    int waitTime2 = GameScreen2.animDy[trig.index] / 2;
                                    trig.shotTimer = 0;
                                    trig.speed = (short) waitTime2;
                                }
                            }
                        } else if (trig.rectIndex >= 0) {
                            trig.state = 4;
                        } else {
                            trig.state = 0;
                        }
                        break;
                    }
                }
                boolean onScreen = isInView(spr, targetX, targetY);
                // The shot timer counts down only while the flyer is on screen, because && skips
                // the decrement otherwise.
                boolean canShoot = onScreen && --trig.shotTimer < 0;
                if (onScreen && allowShot && inAtkRange && canShoot) {
                    short proj = GameScreen2.animDz[type];
                    int projSpeed = Playfield.attackRate[proj];
                    int distance = Math.max(1, Util.isqrt(distSq));
                    int aimX = heroX + Util.randomRange(-2, 2);
                    int aimY = heroY + Util.randomRange(-2, 2);
                    // Aim is normalised to the projectile speed with a ±2 pixel jitter. Math.max
                    // keeps a hero on the flyer's own spot from dividing by zero.
                    int shotVx = projSpeed * aimX / distance;
                    int shotVy = projSpeed * aimY / distance;
                    int startX = targetX;
                    int startY = targetY;
                    // ai 0 fires level at full speed toward the hero's side, and ai 1 fires
                    // straight up, each from an attach offset. ai 2 keeps the aimed velocity and
                    // fires from attach points 0 and 1.
                    switch (ai) {
                        case 0:
                            startX += Playfield.signedOffset(spr, 2, 0);
                            shotVx = heroX > 0 ? projSpeed : -projSpeed;
                            shotVy = 0;
                            break;
                        case 1:
                            startY += Playfield.offsetOf(spr, 1, 0);
                            shotVx = 0;
                            shotVy = -projSpeed;
                            break;
                        case 2:
                            startX += spr.getAttachPoint(0);
                            startY += spr.getAttachPoint(1);
                            break;
                    }
                    // The projectile starts one velocity step away from the muzzle.
                    addEffect(proj, 2, startX + shotVx, startY + shotVy, shotVx, shotVy);
                    // The next shot comes after trig.speed frames, varied by up to 30%.
                    trig.shotTimer = (short) Util.randomInt(trig.speed, 30);
                    spr.setAnimation(1);
                }
                if (!spr.isActive()) {
                    spr.setAnimation(0);
                }
                // Hazard contact deals 100 damage. Otherwise a shot deals its kind's damage and is
                // removed first.
                if (isHit(spr, trig.fixedX >> 16, trig.fixedY >> 16)) {
                    hurtFlyer(i, 100);
                } else {
                    int shotResult = findShotHit(spr, trig.fixedX >> 16, trig.fixedY >> 16, 1);
                    if (shotResult != -1) {
                        int shotDamage = Playfield.rewards[Playfield.effectActive[shotResult]];
                        removeUnit(shotResult);
                        hurtFlyer(i, shotDamage);
                    }
                }
                keep2 = true;
            }
            if (!keep2) {
                Util.removeAt(flyingUnits, flyingCount--, i--);
            }
        }

        updateTroops();
        updateEnemies();
        // The camera moves after all movement, so the scrollDelta used by the next frame's
        // path-mode velocity is this frame's scroll.
        updateCamera();

        if (bossUnit != null) {
            Sprite bossSpr = bossSprite;
            Trigger trig = bossUnit;
            // A set zoneId is a trap. Touching it outside a scripted move sends the hero on a
            // scripted move to three hero heights above bossSprite.
            if (trig.zoneId != -1 && subState != 3 && subState != 4
                    && hitsTrap(trig.zoneId, hero, posX >> 16, posY >> 16)) {
                int offY = 3 * hero.getHeight();
                moveTo(bossSpr.offsetX, bossSpr.offsetY - offY);
            }
            boolean reachedExit;
            // Reaching the trigger's rect ends the level.
            reachedExit = containsPoint(trig.rectIndex, posX >> 16, posY >> 16);
            if (reachedExit) {
                clearLevel();
            }
        }

        if (bossUnit2 != null) {
            Sprite spr = bossUnit2.spr;
            switch (bossState) {
                case 0: {
                    // State 0: once the body is on screen, both parts spawn as flyers and the exit
                    // is set aside.
                    boolean rightClear = isInView(bossUnit2.spr, 0, 0);
                    if (rightClear) {
                        bossState = 1;
                        addFlyer(leftUnit);
                        addFlyer(rightUnit);
                        savedUnit = bossUnit;
                        bossUnit = null;
                    }
                    break;
                }
                case 1: {
                    // State 1: the body's highlight shows which part is gone (1 left, 2 right).
                    // When both are gone, both respawn with the type index pickIndex(49) gives,
                    // sprite type 67 and body highlight 3.
                    boolean leftGone = leftUnit.state == 0;
                    boolean rightGone = rightUnit.state == 0;
                    if (leftGone && rightGone) {
                        spr.highlight = 3;
                        bossState = 2;
                        int partType = Playfield.pickIndex(49);
                        leftUnit.index = (byte) partType;
                        rightUnit.index = (byte) partType;
                        addFlyer(leftUnit);
                        addFlyer(rightUnit);
                        leftUnit.spr.setType(67);
                        rightUnit.spr.setType(67);
                    } else if (leftGone) {
                        spr.highlight = 1;
                    } else if (rightGone) {
                        spr.highlight = 2;
                    }
                    break;
                }
                case 2: {
                    // State 2: when the second pair is gone, the body shows highlight 4 and the
                    // target becomes open to hits in state 3.
                    boolean leftGone = leftUnit.state == 0;
                    boolean rightGone = rightUnit.state == 0;
                    if (leftGone && rightGone) {
                        spr.highlight = 4;
                        bossState = 3;
                        bossWait = 10;
                    }
                    break;
                }
                case 3: {
                    Sprite targetSpr = targetUnit.spr;
                    targetSpr.flip = 0;
                    int hitUnit = findShotHit(targetSpr, 0, 0, 1);
                    // Each hit on the target scores 150 and takes its damage from bossTimer. Once
                    // bossTimer drops below 0, the explosion phase starts with bossTimer reset to
                    // 20.
                    if (hitUnit != -1) {
                        GameScreen2.levelScore += 150;
                        int dmg = Playfield.rewards[Playfield.effectActive[hitUnit]];
                        removeUnit(hitUnit);
                        bossTimer -= dmg;
                        targetSpr.flip = 1;
                        if (bossTimer < 0) {
                            bossState = 4;
                            bossTimer = 20;
                            bossWait = 10;
                            onHit(targetSpr.offsetX, targetSpr.offsetY);
                            highlighted = false;
                            hero.highlight = 0;
                            break;
                        }
                    }
                    // Touching a hazard here costs 100 and ends the frame, so the keys are cleared
                    // here because the normal end is skipped.
                    if (isHit(hero, posX >> 16, posY >> 16)) {
                        damage(100);
                        GameScreen2.pendingKey = 0;
                        GameScreen2.lastKey = 0;
                        return;
                    }
                    // While moveFlag is 0, the target spawns a boss effect each time bossWait runs
                    // out. Reset to 30, it fires every 32 frames, as the countdown goes from 30
                    // down to -1.
                    if (moveFlag == 0 && bossWait-- < 0) {
                        bossWait = 30;
                        int bx = targetSpr.offsetX - cameraX;
                        addBossEffect(targetSpr.offsetX, targetSpr.offsetY, 6, bx);
                    }
                    break;
                }
                case 4:
                    // Explosions go off at random points within 50 pixels of the target every 12
                    // frames. With bossTimer 20 there are 22 of them before the hero is moved onto
                    // the target and the exit returns.
                    if (bossWait-- < 0) {
                        bossWait = 10;
                        Sprite targetSpr2 = targetUnit.spr;
                        int randX = Util.randomRange(targetSpr2.offsetX - 50, targetSpr2.offsetX + 50);
                        int randY = Util.randomRange(targetSpr2.offsetY - 50, targetSpr2.offsetY + 50);
                        onHit(randX, randY);
                        if (bossTimer-- < 0) {
                            bossState = 5;
                            moveTo(targetSpr2.offsetX, targetSpr2.offsetY);
                            bossUnit = savedUnit;
                        }
                    }
                    break;
                case 5:
                    // State 5 freezes the boss logic; the hero only has to reach the restored
                    // exit.
                    GameScreen2.pendingKey = 0;
                    GameScreen2.lastKey = 0;
                    return;
            }
            // Touching the body costs 5 per frame.
            if (Sprite.collides(hero, posX >> 16, posY >> 16, spr, 0, 0)) {
                damage(5);
            }
        }

        GameScreen2.pendingKey = 0;
        GameScreen2.lastKey = 0;
    }

    /**
     * Picks a wanted camera position by cameraMode, clamps it to the map and records the actual x
     * movement in scrollDelta.
     */
    private void updateCamera() {
        int startX = cameraX;
        int startY = cameraY;
        switch (cameraMode) {
            case 0: {
                int targetX = posX >> 16;
                // Free-mode lead: facing right puts the hero a third of the way from the left
                // edge, facing left two thirds, and turning half. With viewWidth 240 and hero x
                // 500 facing right, the target is 420.
                if (braking) {
                    targetX = targetX - viewWidth / 2;
                } else if (hero.direction != 0) {
                    targetX = targetX - (viewWidth << 1) / 3;
                } else {
                    targetX = targetX - (viewWidth) / 3;
                }
                int targetY = (posY >> 16) - viewHeight / 2;
                int dx = targetX - startX;
                int dy = targetY - startY;
                // Small gaps close by at most maxStepX or maxStepY per frame; a gap of a full view
                // or more jumps at once.
                if (Math.abs(dx) < viewWidth) {
                    dx = Util.clamp(dx, -maxStepX, maxStepX);
                }
                if (Math.abs(dy) < viewHeight) {
                    dy = Util.clamp(dy, -maxStepY, maxStepY);
                }
                startX += dx;
                startY += dy;
                break;
            }
            case 1: {
                scrollDelta = 0;
                // Path mode moves absSpeed along the path and centres the view on the new path
                // point.
                targetOffset += absSpeed;
                boolean flashStart = flash(tileMap, targetIndex, targetOffset);
                if (flashStart) {
                    boolean isAR = targetIndex != targetIndex2;
                    targetIndex = targetIndex2;
                    targetOffset = targetOffset2;
                    startX = pathPointX - viewWidth / 2;
                    startY = pathPointY - viewHeight / 2;
                    if (isAR) {
                        int triggerType = tileMap.shapeFlags[targetIndex] & 0x3f;
                        int carSpeed = Math.abs(pathSpeed);
                        // Node types set the speed from the absolute value of pathSpeed, so
                        // effects do not compound. Type 1 slows by 30% (at least 1), type 2 speeds
                        // up by 50% (at least 1), and type 3 stops scrolling until no focus unit
                        // remains. With pathSpeed 3, type 1 gives 2 and type 2 gives 4.
                        if (triggerType == 1) {
                            absSpeed = carSpeed - Math.max(1, carSpeed * 30 / 100);
                        } else if (triggerType == 2) {
                            absSpeed = carSpeed + Math.max(1, carSpeed * 50 / 100);
                        } else if (triggerType == 3) {
                            cameraMode = 2;
                        }
                    }
                } else {
                    // At the end of the path, mode 4 has no case, so the camera stays where it is.
                    cameraMode = 4;
                }
                break;
            }
            case 2: {
                Trigger focusUnit = findFocusUnit();
                if (focusUnit == null) {
                    cameraMode = 1;
                }
                break;
            }
        }
        // scrollDelta briefly holds the old cameraX, then becomes the difference after clamping;
        // moving from 100 to 104 gives 4.
        scrollDelta = cameraX;
        cameraX = Util.clamp(startX, 0, centerX - viewWidth);
        cameraY = Util.clamp(startY, 0, tileMap.clipHeight - viewHeight);
        scrollDelta = cameraX - scrollDelta;
    }

    /**
     * Returns the first active unit (state not 0, 1 or 2) with flag 2, searching Playfield
     * enemies, then troops, then flyers; returns null when there is none. The tutorial and camera
     * mode 2 wait on this.
     */
    private Trigger findFocusUnit() {
        for (int i = 0; i < super.enemyCount; i++) {
            Trigger trig = Playfield.enemies[i];
            byte state = trig.state;
            if (state != 0 && state != 2 && state != 1) {
                boolean focus = (trig.flags & 2) != 0;
                if (focus) return trig;
            }
        }
        for (int i = 0; i < troopCount; i++) {
            Trigger trig = troops[i];
            byte state = trig.state;
            if (state != 0 && state != 2 && state != 1) {
                boolean focus = (trig.flags & 2) != 0;
                if (focus) return trig;
            }
        }
        for (int i = 0; i < flyingCount; i++) {
            Trigger trig = flyingUnits[i];
            byte state = trig.state;
            if (state != 0 && state != 2 && state != 1) {
                boolean focus = (trig.flags & 2) != 0;
                if (focus) return trig;
            }
        }
        return null;
    }

    /**
     * Starts a scripted move to a point. A point closer than 4 pixels goes straight to the fall
     * state; otherwise velocity is walkSpeed toward the point for len / walkSpeed frames. For
     * example, 100 pixels at walkSpeed 2.0 (131072) takes (100 << 16) / 131072 = 50 frames. The
     * camera then follows the hero with smaller steps.
     */
    private void moveTo(int targetX, int targetY) {
        fadeRows = 0;
        highlighted = false;
        hero.highlight = 0;
        int heroX = posX >> 16;
        int heroY = posY >> 16;
        int dx = targetX - heroX;
        int dy = targetY - heroY;
        int len = Util.distance(dx, dy);
        if (len < 4) {
            subState = 4;
            return;
        }
        int velX = walkSpeed * dx / len;
        int velY = walkSpeed * dy / len;
        int remaining = (len << 16) / walkSpeed;
        subState = 3;
        subTimer = remaining;
        this.velX = velX;
        this.velY = velY;
        if (mode == 2) {
            braking = true;
        }
        cameraMode = 0;
        maxStepX = 8;
        maxStepY = 4;
    }

    /**
     * Plays transition sequence interval before settling on animation animId. If neither is
     * current, the transition starts; once it has finished, animId is set. For example,
     * setAnim(hero, 2, 5) from idle starts 5, then 2.
     */
    private static void setAnim(Sprite spr, int animId, int interval) {
        int current = spr.getSequence();
        if (current != animId) {
            if (current != interval) {
                spr.startSequence(interval);
            } else if (!spr.isActive()) {
                spr.setAnimation(animId);
            }
        }
    }

    /**
     * Ignored while invulnerable or already dead. A hit flags a hurt frame and a 10-frame blink;
     * reaching 0 starts the death sequence, with subTimer 8 as the respawn wait.
     */
    private void damage(int dmg) {
        if (Playfield.invulnerable) return;
        if (health <= 0) return;
        hero.flip = 1;
        health = Util.clamp(health - dmg, 0, 100);
        healthShownUntil = GameScreen2.frameCount + 10;
        if (health <= 0) {
            hero.flip = 0;
            subState = 2;
            subTimer = 8;
            hero.startSequence(4);
            musicTrack = 7;
        }
    }

    /**
     * Respawns the hero at the centre of the last checkpoint's rect, or at the slot's start tile,
     * with full power (2002) and full health. It then clears and respawns the units for the
     * stretch. In path mode the hero faces the scroll direction and the path camera is re-synced.
     */
    private void placePlayer() {
        int x, y;
        if (focusIndex != -1) {
            Trigger focusUnit = fixedUnits[focusIndex];
            int hitIdx = 4 * focusUnit.rectIndex;
            short hitLeft = tileMap.rects[hitIdx];
            short hitTop = tileMap.rects[hitIdx + 1];
            short hitW = tileMap.rects[hitIdx + 2];
            short hitH = tileMap.rects[hitIdx + 3];
            x = hitLeft + hitW / 2;
            y = hitTop + hitH / 2;
        } else {
            x = GameScreen2.pathDx[GameScreen2.savedSlot] * tileMap.tileSize;
            y = GameScreen2.pathDy[GameScreen2.savedSlot] * tileMap.tileSize;
        }
        posX = x << 16;
        posY = y << 16;
        braking = false;
        subState = 1;
        subTimer = 0;
        power = 131203072;
        health = 100;
        healthShownUntil = -1;
        hero.visible = true;
        hero.startSequence(1);
        if (mode == 2) {
            highlighted = true;
            hero.highlight = 1;
            hero.direction = pathSpeed > 0 ? (byte) 0 : (byte) 1;
        }
        heroShotType = 4;
        activeMask = 0;
        Playfield.resetUnits();
        clearTriggers();
        spawnStretch();
        if (mode == 2) {
            findPathNode();
            cameraMode = 1;
        } else {
            cameraX = 0;
            cameraY = 0;
        }
    }

    /**
     * Finds the path node for the hero's x with findAncestor, falling back to the slot's start
     * node. It then measures the offset along the scroll direction and centres the camera on the
     * point flash returns.
     */
    private void findPathNode() {
        int heroX = posX >> 16;
        int savedPathY = GameScreen2.pathY[GameScreen2.savedSlot];
        targetIndex = Playfield.findAncestor(tileMap, heroX, savedPathY);
        if (targetIndex == -1) {
            targetIndex = savedPathY;
        }
        int savedPathX = GameScreen2.pathX[GameScreen2.savedSlot];
        if (savedPathX >= 0) {
            targetOffset = heroX - tileMap.pointA[targetIndex];
        } else {
            // On leftward paths the offset grows as x decreases.
            targetOffset = tileMap.pointA[targetIndex] - heroX;
        }
        absSpeed = Math.abs(GameScreen2.pathX[GameScreen2.savedSlot]);
        scrollDelta = 0;
        boolean flashStart = flash(tileMap, targetIndex, targetOffset);
        if (flashStart) {
            targetIndex = targetIndex2;
            targetOffset = targetOffset2;
            int newX = pathPointX - viewWidth / 2;
            int newY = pathPointY - viewHeight / 2;
            cameraX = Util.clamp(newX, 0, centerX - viewWidth);
            cameraY = Util.clamp(newY, 0, tileMap.clipHeight - viewHeight);
        }
    }

    /**
     * When a projectile expires on screen, effect 21 marks the spot. The screen y adds hudHeight
     * back because the view starts below the HUD.
     */
    protected final void onEffectExpired(int unit) {
        int x = Playfield.unitX[unit];
        int y = Playfield.unitY[unit];
        int hudH = hudHeight;
        Sprite spr = Playfield.effectSprites[unit];
        boolean visible = touchesWorld(spr, x - cameraX, y - (cameraY - hudH));
        if (visible) {
            spawnEffect(21, 0, x, y, -1);
        }
    }

    /**
     * Moves one projectile a step. Terrain hits remove it, and a projectile with effectFlags 1
     * meeting a 0x100000 tile, without 0x200000 or 0xf0000, clears that map tile. In path mode,
     * flag-1 projectiles leaving the view go through super.removeUnit, so no spark is spawned.
     */
    protected final void onEffectTick(int unit) {
        Sprite spr = Playfield.effectSprites[unit];
        int x = Playfield.unitX[unit];
        int y = Playfield.unitY[unit];
        int vx = Playfield.unitVx[unit];
        int vy = Playfield.unitVy[unit];
        int kind = Playfield.effectActive[unit];
        int type = Playfield.effectFlags[unit];
        // The sign of vx also selects the collision side passed to projectBounds.
        boolean angleDecay = vx > 0;
        int hitResult = projectBounds(spr, x, y, angleDecay);
        if ((hitResult & 0x1f0000) != 0) {
            int hitSprite = -1;
            int hitTrigger = hitResult & 0xffff;
            boolean wrapped = (hitResult & 0xf0000) != 0;
            boolean exploded = !wrapped && (hitResult & 0x100000) != 0;
            if (exploded) {
                hitSprite = Playfield.effectFlags[unit];
                removeUnit(unit);
                boolean triggerOnly = (hitResult & 0x200000) != 0;
                if (hitSprite == 1 && !triggerOnly) {
                    tileMap.tileIndices[hitTrigger] = 0;
                }
            } else {
                removeUnit(unit);
            }
        } else if (type == 1 && mode == 2 && !isInView(spr, x, y)) {
            super.removeUnit(unit);
        } else {
            x += vx;
            y += vy;
            Playfield.unitX[unit] = x;
            Playfield.unitY[unit] = y;
            spr.update();
            // Kind 8 re-aims at the hero every 8 frames and vanishes on hitting a shot or a
            // hazard; kind 10 re-aims every 4 frames at a locked target. The test (ticks & 7) == 7
            // passes on ticks 7, 15, 23 and so on.
            if (kind == 8) {
                int ticks = GameScreen2.frameCount - Playfield.effectStart[unit];
                if ((ticks & 7) == 7) {
                    steerUnit(unit);
                }
                int enemyHit = findShotHit(spr, x, y, 1);
                if (enemyHit != -1) {
                    removeUnit(unit);
                } else if (isHit(spr, x, y)) {
                    removeUnit(unit);
                }
            } else if (kind == 10) {
                int ticks = GameScreen2.frameCount - Playfield.effectStart[unit];
                if ((ticks & 3) == 3) {
                    steerUnit(unit);
                }
            }
        }
    }

    /**
     * Turns a projectile toward a target at its kind's speed. Kind 10 locks once onto the nearest
     * on-screen Playfield enemy or troop on the side it flies toward, measured from the hero's
     * position; other kinds aim at the hero.
     */
    private void steerUnit(int unit) {
        int x = Playfield.unitX[unit];
        int y = Playfield.unitY[unit];
        int kind = Playfield.effectActive[unit];
        int vx = Playfield.unitVx[unit];
        int vy = Playfield.unitVy[unit];
        int targetX = posX >> 16;
        int targetY = posY >> 16;
        if (kind == 10) {
            Trigger target = Playfield.effectTargets[unit];
            if (target == null) {
                // Lock onto the nearest visible unit ahead in the flight direction
                Trigger best = null;
                int bestDist = Integer.MAX_VALUE;
                int maskY = targetY;
                int maskX = targetX;
                // Only sign bits are compared: a target counts as ahead when tx minus the hero's x
                // has the same sign as vx, with 0 counted as positive.
                int mask = vx & 0x80000000;
                for (int i = 0; i < super.enemyCount; i++) {
                    Trigger trig = Playfield.enemies[i];
                    int tx = trig.fixedX >> 16;
                    int ty = trig.fixedY >> 16;
                    int diff = tx - maskX;
                    boolean sameDirection = (diff & 0x80000000) == mask;
                    if (sameDirection && isInView(trig.spr, tx, ty)) {
                        int dist = Util.distance(maskX, maskY, tx, ty);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = trig;
                        }
                    }
                }
                for (int i = 0; i < troopCount; i++) {
                    Trigger cTrig = troops[i];
                    int gx = cTrig.fixedX >> 16;
                    int gy = cTrig.fixedY >> 16;
                    int diff = gx - maskX;
                    boolean sameDirection = (diff & 0x80000000) == mask;
                    if (sameDirection && isInView(cTrig.spr, gx, gy)) {
                        int dist = Util.distance(maskX, maskY, gx, gy);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = cTrig;
                        }
                    }
                }
                target = best;
                if (best == null) return;
                Playfield.effectTargets[unit] = target;
            }
            targetX = target.fixedX >> 16;
            targetY = target.fixedY >> 16;
        }
        int dx = targetX - x;
        int dy = targetY - y;
        int dotProduct = vx * dx + vy * dy;
        // Steering is skipped once the target is behind (negative dot product), so it does not
        // reverse the projectile. The check on dist 0 avoids dividing by zero.
        if (dotProduct < 0) return;
        int distSq = dx * dx + dy * dy;
        int dist = Util.isqrt(distSq);
        if (dist == 0) return;
        int speed = Playfield.attackRate[kind];
        // Example: speed 5 and offset (6, 8) give dist 10 and a new velocity of (3, 4).
        int newVx = speed * dx / dist;
        int newVy = speed * dy / dist;
        Playfield.unitVx[unit] = newVx;
        Playfield.unitVy[unit] = newVy;
    }

    protected final boolean damageEnemy(int dx, int dy) {
        return super.damageEnemy(dx, dy);
    }

    /**
     * timer holds hit points. A surviving unit is hidden for a frame; a destroyed one enters state
     * 2, plays its last sequence and spawns a hit effect.
     */
    private boolean damageTrigger(int index, int damage) {
        Trigger trig = enemies[index];
        Sprite spr = trig.spr;
        trig.timer -= damage;
        if (trig.timer > 0) {
            spr.visible = false;
            return false;
        }
        trig.state = 2;
        spr.startSequence(spr.getSequenceCount() - 1);
        onHit(spr.offsetX, spr.offsetY);
        return true;
    }

    /**
     * Clears the level's units, then either shows a summary (state 2) when the scene ends or goes
     * straight to advanceLevel. With pathKind {0, 0, 1}, finishing slot 0 advances at once and
     * finishing slot 1 shows the summary.
     */
    private void clearLevel() {
        boolean saved = GameScreen.gameMode == 2;
        GameScreen2.clearEffects();
        activeMask = 0;
        Playfield.resetUnits();
        clearTriggers();

        int total = GameScreen2.pathIds.length - 1;
        boolean atEnd = GameScreen2.savedSlot == total;
        boolean changeScene = atEnd;
        // A scene changes when the next slot has a different pathKind value, or when this is
        // the last slot.
        if (!atEnd && GameScreen2.savedSlot >= 0 && GameScreen2.savedSlot < total) {
            changeScene = GameScreen2.pathKind[GameScreen2.savedSlot] != GameScreen2.pathKind[GameScreen2.savedSlot + 1];
        }

        if (changeScene) {
            GameScreen2.listCount = 0;
            saved = GameScreen.gameMode == 2;
            total = GameScreen2.pathIds.length - 1;
            // The summary list holds scene title, name, a blank row and the score. On the final
            // slot in gameMode 2, wrapped ending text is shown instead.
            if (!saved || GameScreen2.savedSlot != total) {
                int type2 = GameScreen2.pathKind[GameScreen2.savedSlot];
                GameScreen2.listLabels[GameScreen2.listCount] = GameScreen3.messages[52] + " " + (type2 + 1);
                GameScreen2.listValues[GameScreen2.listCount] = null;
                GameScreen2.listCount++;
                GameScreen2.listLabels[GameScreen2.listCount] = GameScreen.levelNames[type2 + 8];
                GameScreen2.listValues[GameScreen2.listCount] = null;
                GameScreen2.listCount++;
                GameScreen2.listLabels[GameScreen2.listCount] = null;
                GameScreen2.listValues[GameScreen2.listCount] = null;
                GameScreen2.listCount++;
                GameScreen2.listLabels[GameScreen2.listCount] = GameScreen3.messages[35];
                GameScreen2.listValues[GameScreen2.listCount] = String.valueOf(GameScreen2.levelScore);
                GameScreen2.listCount++;
            } else {
                String[] parts = TextList.wrapText(GameScreen.levelNames[2], (90 * GameScreen3.screenWidth) / 100, 1);
                for (int i = 0; i < parts.length; i++) {
                    GameScreen2.listLabels[GameScreen2.listCount] = parts[i];
                    GameScreen2.listValues[GameScreen2.listCount] = null;
                    GameScreen2.listCount++;
                }
                GameScreen2.listLabels[GameScreen2.listCount] = null;
                GameScreen2.listValues[GameScreen2.listCount] = null;
                GameScreen2.listCount++;
            }
            // gameMode 2 adds a row with the run total, including this level's score.
            if (saved) {
                GameScreen2.listLabels[GameScreen2.listCount] = GameScreen3.messages[39];
                GameScreen2.listValues[GameScreen2.listCount] = String.valueOf(GameScreen.score + GameScreen2.levelScore);
                GameScreen2.listCount++;
            }
            state = 2;
            if (saved) {
                // In gameMode 2 the level score is banked and the counters are reset.
                GameScreen.addScore(GameScreen2.savedSlot, GameScreen2.levelScore);
                GameScreen2.levelScore = 0;
                lives = 0;
                deaths = 0;
            }
        } else {
            advanceLevel();
        }
    }

    /**
     * Leaves the level screen in demo mode after slot 2, after the last slot, or at a scene change
     * outside gameMode 2; otherwise it starts the next slot.
     */
    private void advanceLevel() {
        boolean saved = GameScreen.gameMode == 2;
        if (GameScreen3.demoMode && GameScreen2.savedSlot >= 2) {
            GameScreen2.exit(1);
            return;
        }
        int total = GameScreen2.pathIds.length - 1;
        if (GameScreen2.savedSlot == total) {
            GameScreen2.exit(1);
            return;
        }
        // Outside gameMode 2, play ends at each scene boundary.
        boolean changeScene = GameScreen2.pathKind[Math.max(0, GameScreen2.savedSlot)] != GameScreen2.pathKind[GameScreen2.savedSlot + 1];
        if (changeScene && !saved) {
            GameScreen2.exit(1);
            return;
        }
        GameScreen2.savedSlot++;
        startLevel();
    }

    /**
     * Zeroes every unit count, drops the boss references and puts every map trigger back in state
     * 0. fixedCount and focusIndex are kept, so checkpoints survive a respawn.
     */
    private void clearTriggers() {
        groundCount = 0;
        bulletCount = 0;
        unitCount = 0;
        troopCount = 0;
        super.enemyCount = 0;
        hudCount = 0;
        enemyCount = 0;
        flyingCount = 0;
        bossUnit = null;
        bossSprite = null;
        bossUnit2 = null;
        targetUnit = null;
        leftUnit = null;
        rightUnit = null;
        bossState = 0;
        if (tileMap != null) {
            Trigger[] triggers = tileMap.triggers;
            if (triggers != null) {
                for (int i = 0; i < triggers.length; i++) {
                    Trigger trig = triggers[i];
                    trig.state = 0;
                }
            }
        }
    }

    /**
     * Spawns units from the map's triggers. Free levels take the whole map; path levels take only
     * triggers whose startX lies between the current start and the next checkpoint, each end
     * shifted half a screen along the scroll.
     */
    private void spawnStretch() {
        if (hudLeft == null) {
            hudLeft = new Sprite(25);
            hudLeft.startSequence(0);
            hudRight = new Sprite(25);
            hudRight.startSequence(1);
            hudBottom = new Sprite(25);
            hudBottom.startSequence(2);
        }

        Trigger[] triggers = tileMap.triggers;
        if (fixedCount == 0) {
            for (int i = 0; i < triggers.length; i++) {
                Trigger trig = triggers[i];
                byte kind = trig.kind;
                if (kind == 2) {
                    Trigger fix = trig;
                    Sprite spr = trig.createSprite();
                    fix.state = 0;
                    fix.spr = spr;
                    fixedUnits[fixedCount] = fix;
                    fixedCount++;
                }
            }
        }

        // Only spawn triggers between the current checkpoint and the next one
        int minX = 0;
        int maxX = Integer.MAX_VALUE;
        if (mode == 2) {
            // Example: scrolling right on a 240-pixel screen gives an offset of 120, so from a
            // checkpoint at startX 1000 to the next at 1800 the range is 1120 to 1920. Without a
            // next checkpoint the range runs to centerX, or to 0 when scrolling left.
            int spawnOffset = GameScreen3.screenWidth / 2;
            spawnOffset = pathSpeed > 0 ? spawnOffset : -spawnOffset;
            int startX = posX >> 16;
            if (focusIndex != -1) {
                Trigger focusUnit = fixedUnits[focusIndex];
                startX = focusUnit.startX + spawnOffset;
            }
            int countdown = pathSpeed < 0 ? 0 : centerX;
            int direction2 = pathSpeed;
            int origin = startX;
            int bestDist = Integer.MAX_VALUE;
            int candidate = -1;
            // The next checkpoint is the nearest one at or beyond origin in the scroll direction,
            // judged by sprite x, skipping the current one.
            for (int i = 0; i < fixedCount; i++) {
                int dx = 0;
                if (i != focusIndex) {
                    Trigger fTrig = fixedUnits[i];
                    Sprite fSpr = fTrig.spr;
                    int dist = fSpr.offsetX;
                    dx = direction2 > 0 ? dist - origin : origin - dist;
                    if (dx >= 0 && dx < bestDist) {
                        bestDist = dx;
                        candidate = i;
                    }
                }
            }
            int dir2 = candidate;
            if (candidate != -1) {
                countdown = fixedUnits[dir2].startX + spawnOffset;
            }
            minX = Math.min(startX, countdown);
            maxX = Math.max(startX, countdown);
        }

        for (int i = 0; i < triggers.length; i++) {
            Trigger trig = triggers[i];
            if (trig.startX < minX || trig.startX > maxX) continue;
            // Each trigger gets a type index from pickIndex by kind, and tables such as animStart
            // are indexed by it.
            trig.index = (byte) Playfield.pickIndex(trig.kind);
            byte kind = trig.kind;
            switch (kind) {
                case 0: {
                    Sprite spr = trig.createSprite();
                    // Kind 0 sprites without sequences are not kept.
                    if (spr.getSequenceCount() != 0) {
                        slots[hudCount] = spr;
                        hudCount++;
                    }
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7: {
                    Trigger hudTrig = trig;
                    // The emitter row is param / 2. Row 6 adds variant, giving 6 or 7, which the
                    // beam switch in drawBackground draws horizontally.
                    int frameIndex = trig.param / 2;
                    if (frameIndex == 6) {
                        frameIndex += hudTrig.variant;
                    }
                    Sprite spr = trig.createSprite();
                    bulletState[bulletCount] = 3;
                    bulletUnits[bulletCount] = hudTrig;
                    bulletSprites[bulletCount] = spr;
                    bulletFrames[bulletCount] = (byte) frameIndex;
                    // Hit points come from animStart, and the first off phase lasts the trigger's
                    // delay.
                    bulletHits[bulletCount] = GameScreen2.animStart[hudTrig.index];
                    bulletTimers[bulletCount] = hudTrig.delay;
                    spr.startSequence(frameTable[frameIndex * 4]);
                    bulletCount++;
                    break;
                }
                case 8:
                case 9:
                case 10:
                case 11:
                    // Only triggers in state 0 are added.
                    if (trig.state == 0) {
                        addUnit(trig);
                    }
                    break;
                case 12:
                case 13:
                case 14:
                    addTroop(trig);
                    break;
                case 33: {
                    Trigger bTrig = trig;
                    // Kind 33 supplies the exit rect and the trap zone.
                    bossUnit = bTrig;
                    bossSprite = bTrig.createSprite();
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 38:
                case 39:
                case 40:
                case 41:
                    if (trig.state == 0) {
                        addEnemy(trig);
                    }
                    break;
                case 28:
                case 29:
                case 30:
                case 31: {
                    Trigger eTrig = trig;
                    eTrig.state = 0;
                    eTrig.timer = GameScreen2.animStart[eTrig.index];
                    eTrig.spr = eTrig.createSprite();
                    enemies[enemyCount] = eTrig;
                    enemyCount++;
                    break;
                }
                case 42:
                case 43:
                case 44: {
                    Trigger gTrig = trig;
                    Sprite gSprite = trig.createSprite();
                    gTrig.state = 0;
                    gTrig.spr = gSprite;
                    groundUnits[groundCount] = gTrig;
                    groundCount++;
                    break;
                }
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                    addFlyer(trig);
                    break;
                case 52: {
                    Trigger bTrig2 = trig;
                    // Subtype 64 is the boss body and sets 300 target hit points, 65 is the
                    // target, and 66 are the two parts (first left, second right), each given type
                    // index pickIndex(48).
                    switch (bTrig2.subtype) {
                        case 64:
                            bossUnit2 = bTrig2;
                            bossUnit2.spr = bTrig2.createSprite();
                            bossUnit2.spr.highlight = 0;
                            bossTimer = 300;
                            break;
                        case 65:
                            targetUnit = bTrig2;
                            targetUnit.spr = bTrig2.createSprite();
                            break;
                        case 66:
                            bTrig2.index = (byte) Playfield.pickIndex(48);
                            if (leftUnit == null) {
                                leftUnit = bTrig2;
                            } else {
                                rightUnit = bTrig2;
                            }
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Hit effect: type 16, sequence 4, with sound 5.
     */
    protected final void onHit(int x, int y) {
        spawnEffect(16, 4, x, y, -1);
        musicTrack = 5;
    }

    /**
     * Places an effect in the lowest free bit of activeMask, and drops it when all 32 slots are
     * busy. For example, activeMask 0b0111 gives slot 3.
     */
    private void spawnEffect(int size, int frame, int x, int y, int interval) {
        if (activeMask == -1) return;
        // First free slot in the effect bit mask
        int sizeIndex = Util.bitIndex(Util.lowestBit(~activeMask));
        activeMask |= 1 << sizeIndex;
        effectX[sizeIndex] = x;
        effectY[sizeIndex] = y;
        effectStart[sizeIndex] = GameScreen2.frameCount;
        effectEnd[sizeIndex] = -1;
        Sprite effect = effects[sizeIndex];
        effect.setType(size);
        effect.startSequence(frame);
    }

    /**
     * New units get hit points from animStart and a horizontal speed of animSpeed in a random
     * direction.
     */
    protected final void onUnitAdded(int friendIndex) {
        Trigger friend = Playfield.units[friendIndex];
        byte baseIndex = Playfield.units[friendIndex].index;
        friend.timer = GameScreen2.animStart[baseIndex];
        friend.velX = Util.randomSign() * GameScreen2.animSpeed[baseIndex];
    }

    /**
     * Per-unit step for Playfield.units; it returns false only in state 0. State 1 waits for its
     * trigger, 2 follows a path, 3 walks and turns at solid tiles, and 5 plays out its death.
     * Units in states 2 and 3 then take hazard and shot damage.
     */
    protected final boolean updateUnit(int unit) {
        Trigger trig = Playfield.units[unit];
        byte state = trig.state;
        int hitX = trig.fixedX >> 16;
        int hitY = trig.fixedY >> 16;
        int posZ = trig.velX;
        Sprite spr = trig.spr;
        byte index = trig.index;
        spr.visible = true;
        switch (state) {
            case 0:
                return false;
            case 1: {
                boolean startX = isTriggered(trig, spr, hitX, hitY);
                if (startX) {
                    trig.state = 3;
                    if (trig.pathStart != -1) {
                        trig.state = 2;
                        trig.pathIndex = trig.pathStart;
                        trig.pathOffset = 0;
                    }
                    spr.visible = false;
                }
                return true;
            }
            case 2: {
                boolean inAnim = flash(tileMap, trig.pathIndex, trig.pathOffset);
                if (inAnim) {
                    int anim = Math.max(2, GameScreen2.animSpeed[index] >> 16);
                    trig.pathIndex = targetIndex2;
                    trig.pathOffset = (short) (targetOffset2 + anim);
                    trig.fixedX = pathPointX << 16;
                    trig.fixedY = pathPointY << 16;
                } else {
                    trig.state = 0;
                }
                break;
            }
            case 3:
                // Move horizontally and bounce off solid tiles
                hitX = trig.fixedX;
                posZ = trig.velX;
                hitX += posZ;
                posZ = hitX >> 16;
                hitY = trig.fixedY >> 16;
                posZ = tileMap.getTileAt(posZ, hitY);
                // Bounce: the velocity flips and the unit moves back by twice its speed. For
                // example, x 100 with velX 1 reaches 101 on a solid tile, then velX becomes -1 and
                // x becomes 99.
                if (posZ != 0) {
                    trig.velX = -trig.velX;
                    posZ = trig.velX;
                    hitX += posZ * 2;
                }
                trig.fixedX = hitX;
                break;
            case 5: {
                boolean isAnim = spr.isActive();
                if (!isAnim) {
                    trig.state = 0;
                }
                return true;
            }
        }
        int hitX2 = trig.fixedX >> 16;
        int hitY2 = trig.fixedY >> 16;
        boolean isHit = isHit(spr, hitX2, hitY2);
        if (isHit) {
            damageFlyer(unit, 100);
            return true;
        }
        int hitUnit = findShotHit(spr, hitX2, hitY2, 1);
        if (hitUnit != -1) {
            boolean damaged = damageFlyer(unit, Playfield.rewards[Playfield.effectActive[hitUnit]]);
            if (!damaged) {
                spr.visible = false;
            }
            removeUnit(hitUnit);
        }
        return true;
    }

    /**
     * After the base damage, free levels deal 100 damage to every live unit inside a box around
     * this one, three times its larger dimension in radius. They also spawn a hit effect and add
     * the type's animLoop to the score. A 10 by 14 sprite gives radius 42 and an 84 by 84 box.
     */
    protected final boolean damageFlyer(int unit, int damage) {
        boolean damaged = super.damageFlyer(unit, damage);
        if (!damaged) return false;
        if (mode == 2) return true;
        Trigger flyer = Playfield.units[unit];
        Sprite spr = flyer.spr;
        int hitW = spr.getRight() - spr.getLeft();
        int hitH = spr.getHeight();
        int radius = 3 * Math.max(hitW, hitH);
        int boxX = (flyer.fixedX >> 16) - radius;
        int boxY = (flyer.fixedY >> 16) - radius;
        int boxW = radius * 2;
        int boxH = radius * 2;
        // Chain destruction of units caught in the blast box
        for (int i = 0; i < unitCount; i++) {
            Trigger other = Playfield.units[i];
            byte state = other.state;
            if (state != 0
                    && state != 5
                    && state != 1) {
                int ox = other.fixedX >> 16;
                int oy = other.fixedY >> 16;
                boolean inside = Util.pointInRect(ox, oy, boxX, boxY, boxW, boxH);
                if (inside) {
                    damageFlyer(i, 100);
                }
            }
        }
        onHit(flyer.fixedX >> 16, flyer.fixedY >> 16);
        GameScreen2.levelScore += GameScreen2.animLoop[flyer.index];
        deaths++;
        return true;
    }

    /**
     * Adds a flyer hidden in state 2 until isTriggered reports that it has arrived.
     */
    private static void addFlyer(Trigger placeholder) {
        flyingUnits[flyingCount] = placeholder;
        placeholder.state = 2;
        placeholder.fixedX = placeholder.startX << 16;
        placeholder.fixedY = (placeholder.startY << 16);
        placeholder.velX = 0;
        placeholder.velY = 0;
        placeholder.moveTimer = 0;
        placeholder.shotTimer = 0;
        // The shot interval comes from animDy, varied by up to 30%; hit points come from
        // animStart.
        int flyerSpeed = GameScreen2.animDy[placeholder.index];
        flyerSpeed = Util.randomInt(flyerSpeed, 30);
        placeholder.speed = (short) flyerSpeed;
        placeholder.timer = GameScreen2.animStart[placeholder.index];
        Sprite spr = placeholder.createSprite();
        spr.offsetX = 0;
        spr.offsetY = 0;
        spr.visible = false;
        spr.highlight = 0;
        spr.setAnimation(0);
        placeholder.spr = spr;
        flyingCount++;
    }

    /**
     * Returns true when the flyer dies, which sets state 1, starts sequence 2 and spawns a hit
     * effect. A survivor flashes with flip if its sprite has more than one image, and is otherwise
     * hidden for a frame.
     */
    private boolean hurtFlyer(int index, int damage) {
        Trigger trig = flyingUnits[index];
        Sprite spr = trig.spr;
        trig.timer -= damage;
        if (trig.timer > 0) {
            boolean hurtFrame = spr.getMaxImageSpan() > 1;
            if (hurtFrame) {
                spr.flip = 1;
            } else {
                spr.visible = false;
            }
            return false;
        }
        trig.state = 1;
        spr.startSequence(2);
        onHit(trig.fixedX >> 16, trig.fixedY >> 16);
        return true;
    }

    /**
     * Draws units whose state is not skipState (-1 skips none). World x becomes screen x by
     * subtracting cameraX, and y by subtracting cameraY and adding hudHeight.
     */
    private void drawUnits(Trigger[] units, int count, int skipState) {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        int stride = cameraX;
        int radius = cameraY - hudHeight;
        for (int i = 0; i < count; i++) {
            byte state = units[i].state;
            if (state == skipState) continue;
            Trigger unit = units[i];
            int ux = unit.fixedX;
            int uy = unit.fixedY;
            Sprite uSpr = unit.spr;
            int rx = (ux >> 16) - stride;
            int ry = (uy >> 16) - radius;
            boolean onScreen = touchesWorld(uSpr, rx, ry);
            if (onScreen) {
                uSpr.draw(rx, ry);
            }
        }
    }

    /**
     * Direction follows the sign of vx. Type 13 picks one of 17 sequences: the angle from vy and
     * the absolute vx is cut to a byte, divided by 8, clamped to -8..8 and offset by 8.
     */
    protected final void drawEffect(int unit) {
        int hudH = cameraY - hudHeight;
        Sprite hSpr = Playfield.effectSprites[unit];
        int rx = Playfield.unitX[unit] - cameraX;
        int ry = Playfield.unitY[unit] - hudH;
        boolean onScreen = touchesWorld(hSpr, rx, ry);
        if (!onScreen) return;
        int vx = Playfield.unitVx[unit];
        int vy = Playfield.unitVy[unit];
        hSpr.direction = vx > 0 ? (byte) 0 : (byte) 1;
        if (hSpr.type == 13) {
            int absVx = Math.abs(vx);
            int combined = Util.angle(vy, absVx);
            int frame = Util.clamp((byte) combined / 8, -8, 8);
            hSpr.setAnimation(8 + frame);
        }
        hSpr.draw(rx, ry);
    }

    /**
     * Every removal through this override leaves a type 16, sequence 3 effect.
     */
    protected final void removeUnit(int unit) {
        int x = Playfield.unitX[unit];
        int y = Playfield.unitY[unit];
        spawnEffect(16, 3, x, y, -1);
        super.removeUnit(unit);
    }

    /**
     * Draws the HUD strip: the score in the centre, the power bar and label on its left and health
     * on its right. During scripted moves it also draws black bars that grow 2 pixels per call, up
     * to 25.
     */
    protected final void drawHud() {
        int sw = GameScreen3.screenWidth;
        int sh = GameScreen3.screenHeight;
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, sw, sh);

        if (digitMetrics == null) {
            Image digitSrc = GMIDlet.images[7];
            digitMetrics = Util.digitMetrics(GMIDlet.images[7], digitSrc.getWidth() / 11);
        }
        int hudCenter = sw / 2;

        Image digitPanel = GMIDlet.images[15];
        Image digitSrc = GMIDlet.images[7];
        int digitW = 9 * digitMetrics[1];
        // The digit width is rounded up to a multiple of 4, so 63 becomes 64.
        int scoreW = digitW + 3 & ~3;

        Image hudBg = GMIDlet.images[16];
        Util.drawTiled(0, 0, sw, hudHeight, hudBg);
        g.setClip(0, 0, sw, sh);

        Image powerLabel = GMIDlet.images[6];
        Image healthLabel = GMIDlet.images[5];

        int labelW = powerLabel.getWidth() / 2;
        int labelH = powerLabel.getHeight();
        int halfDigits = scoreW / 2;
        int powerX = hudCenter - halfDigits - labelW - 2;
        int panelW = powerX - 1 - 1;
        int panelH = labelH;
        // panelW is powerX - 2, so the power panel always starts at x 1 and ends just before its
        // label.
        int powerPanelX = powerX - 1 - panelW;
        GameScreen2.drawPanel(digitPanel, powerPanelX, 1, panelW, panelH);
        int powerFrame = labelW;
        // The power label blinks every 4th frame while power is under 500, and the bar uses a
        // different colour when power does not drain.
        boolean blinkNormal = (GameScreen2.frameCount & 3) == 0 && power >> 16 < 500;
        if (!blinkNormal) {
            powerFrame = 0;
            if (powerDrain == 0) {
                drawBar(g, powerPanelX + 3, 4, panelW - 6, panelH - 6, 8421504, power >> 16, 2002, 5263440, 10526880);
            } else {
                drawBar(g, powerPanelX + 3, 4, panelW - 6, panelH - 6, 10616832, power >> 16, 2002, 8519680, 16755118);
            }
        }
        Util.drawRegion(g, powerLabel, powerFrame, 0, labelW, labelH, powerX, 1, 20);

        int healthX = hudCenter + halfDigits;
        healthX += 2;
        int healthPanelX = healthX + labelW + 1;
        GameScreen2.drawPanel(digitPanel, healthPanelX, 1, panelW, panelH);
        int healthFrame = labelW;
        // The health label blinks while the hurt timer runs.
        blinkNormal = GameScreen2.frameCount < healthShownUntil && (GameScreen2.frameCount & 3) == 0;
        if (!blinkNormal) {
            healthFrame = 0;
            drawBar(g, healthPanelX + 3, 4, panelW - 6, panelH - 6, 2600199, health, 100, 2592007, 5111160);
        }
        Util.drawRegion(g, healthLabel, healthFrame, 0, labelW, labelH, healthX, 1, 20);

        for (int i = 0; i < 6; i++) {
            GameScreen2.scoreDigits[i] = '0';
        }

        int scoreX = sw / 2;
        int scoreY = 1 + labelH / 2;
        GameScreen2.drawPanel(digitPanel, scoreX - scoreW / 2, 1, scoreW, labelH);
        Util.formatNumber(GameScreen2.levelScore, 10, GameScreen2.scoreDigits, 6);
        Util.drawDigits(digitSrc, digitMetrics, 48, GameScreen2.scoreDigits, 6, scoreX, scoreY, 3, 1);

        // Black bars appear only while the hero is in a scripted move or the fall after it.
        if (subState != 3 && subState != 4) return;
        fadeRows = Math.min(fadeRows + 2, 25);
        g.setClip(0, 0, sw, sh);
        g.setColor(0);
        g.fillRect(0, 0, sw, fadeRows);
        g.fillRect(0, sh - fadeRows, sw, fadeRows);
    }

    /**
     * The fill width is value scaled to barW and capped at barW: health 50 of 100 on a 60-pixel
     * bar fills 30.
     */
    private static void drawBar(Graphics g, int barX, int barY, int barW, int barH, int fillColor, int value, int maxValue, int borderColor, int highlightColor) {
        int val = Math.min(barW, value * barW / maxValue);
        g.setClip(barX, 4, barW, barH);
        g.setColor(fillColor);
        g.fillRect(barX, 4, val, barH);
        g.setColor(borderColor);
        g.drawRect(barX, 4, val - 1, barH - 1);
        // The highlight line needs at least 2 pixels of fill.
        if (val <= 1) return;
        g.setColor(highlightColor);
        g.drawLine(barX + 1, 6, barX + val - 2, 6);
    }

    /**
     * Draws the world under the HUD from back to front: tiles, decorations, checkpoints, bosses,
     * emitters with their beams, units, flyers, troops, the hero, effects and tutorial arrows.
     * Decoration, boss, beam and effect animations advance here rather than in updateFrame.
     */
    protected final void drawBackground() {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        g.setColor(0);
        g.fillRect(0, hudHeight, viewWidth, viewHeight);
        // The tile map draws from y 0, so the graphics origin is moved down by hudHeight and back
        // again.
        g.translate(0, hudHeight);
        tileMap.draw(cameraX, cameraY);
        g.translate(0, -hudHeight);

        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        int slotCamX = cameraX;
        int slotCamY = cameraY - hudHeight;
        for (int i = 0; i < hudCount; i++) {
            Sprite slot = slots[i];
            // The offsets are negated camera positions because these sprites keep their own world
            // offsets.
            if (touchesWorld(slot, -slotCamX, -slotCamY)) {
                slot.draw(-slotCamX, -slotCamY);
            }
            slot.update();
        }
        drawUnits(fixedUnits, fixedCount, -1);

        if (bossSprite != null) {
            g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
            int camX = cameraX;
            int camY = cameraY - hudHeight;
            if (touchesWorld(bossSprite, -camX, -camY)) {
                bossSprite.draw(-camX, -camY);
            }
            bossSprite.update();
        }

        if (bossUnit2 != null) {
            g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
            Sprite spr1 = bossUnit2.spr;
            int camX = cameraX;
            int camY = cameraY - hudHeight;
            spr1.draw(-camX, -camY);
            spr1.update();

            Sprite spr2 = targetUnit.spr;
            // The target is drawn only while it can be hit.
            if (bossState == 3) {
                spr2.draw(-camX, -camY);
                spr2.update();
            }
        }

        Graphics g2 = GMIDlet.graphics;
        g2.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        // Beam hits are gathered here and applied by the next updateFrame.
        beamDamage = 0;
        hitFlag = false;
        for (int i = 0; i < bulletCount; i++) {
            byte stateCode = bulletState[i];
            int startDist = cameraX;
            int radius = cameraY - hudHeight;
            Trigger bullet = bulletUnits[i];
            Sprite cSpr = bulletSprites[i];
            boolean bulletOnScreen = touchesWorld(cSpr, -startDist, -radius);
            if (bulletOnScreen) {
                cSpr.draw(-startDist, -radius);
            }
            if (stateCode == 4) {
                int idx = 4 * bullet.rectIndex;
                short bx = tileMap.rects[idx];
                short by = tileMap.rects[idx + 1];
                short bw = tileMap.rects[idx + 2];
                short bh = tileMap.rects[idx + 3];
                // Beams are drawn and tested only when the emitter's rect meets the screen area at
                // the camera position.
                boolean bulletInView = Util.rectsIntersect(startDist, radius, GameScreen3.screenWidth, GameScreen3.screenHeight, bx, by, bw, bh);
                if (bulletInView) {
                    int px = posX >> 16;
                    int py = posY >> 16;
                    int edgeX = 0;
                    int edgeY = 0;
                    int stepX = 0;
                    int stepY = 0;
                    int steps = 0;
                    Sprite beam = null;
                    // Beam origin, step and length depend on the emitter orientation
                    switch (bulletFrames[i]) {
                        case 0:
                            beam = hudRight;
                            edgeX = bx + bw / 2;
                            edgeY = by + bh - beam.getBottom();
                            stepX = 0;
                            stepY = -10;
                            steps = bh / 10;
                            break;
                        case 1:
                            beam = hudBottom;
                            beam.direction = 1;
                            edgeX = bx + bw;
                            edgeY = by + bh;
                            stepX = -10;
                            stepY = -10;
                            steps = bh / 10;
                            break;
                        case 2:
                            beam = hudBottom;
                            beam.direction = 0;
                            edgeX = bx;
                            edgeY = by + bh;
                            stepX = 10;
                            stepY = -10;
                            steps = bh / 10;
                            break;
                        case 3:
                            beam = hudRight;
                            edgeX = bx + bw / 2;
                            edgeY = by - beam.getTop();
                            stepX = 0;
                            stepY = 10;
                            steps = bh / 10;
                            break;
                        case 4:
                            beam = hudBottom;
                            beam.direction = 0;
                            edgeX = bx + bw - beam.getAttachPoint(2);
                            edgeY = by - beam.getAttachPoint(1);
                            stepX = -10;
                            stepY = 10;
                            steps = bh / 10;
                            break;
                        case 5:
                            beam = hudBottom;
                            beam.direction = 1;
                            edgeX = bx + beam.getAttachPoint(2);
                            edgeY = by - beam.getAttachPoint(1);
                            stepX = 10;
                            stepY = 10;
                            steps = bh / 10;
                            break;
                        case 6:
                            beam = hudLeft;
                            beam.direction = 0;
                            edgeX = bx;
                            edgeY = by + bh / 2;
                            stepX = 10;
                            stepY = 0;
                            steps = bw / 10;
                            break;
                        case 7:
                            beam = hudLeft;
                            beam.direction = 1;
                            edgeX = bx + bw;
                            edgeY = by + bh / 2;
                            stepX = -10;
                            stepY = 0;
                            steps = bw / 10;
                            break;
                        default:
                            break;
                    }
                    boolean hit = false;
                    // Beams are drawn in 10-pixel steps, so a 45-pixel-tall rect gives 4 segments.
                    // Damage counts once per emitter per frame, however many segments touch the
                    // hero.
                    for (int step = 0; step < steps; step++) {
                        beam.draw(edgeX - startDist, edgeY - radius);
                        hit |= Sprite.collides(hero, px, py, beam, edgeX, edgeY);
                        edgeX += stepX;
                        edgeY += stepY;
                    }
                    if (hit) {
                        short dmg = GameScreen2.animEnd[bullet.index];
                        beamDamage += dmg;
                    }
                    hitFlag |= hit;
                }
            }
        }

        // Beam sprites animate once per frame, and only when emitters exist.
        if (bulletCount > 0) {
            hudLeft.update();
            hudRight.update();
            hudBottom.update();
        }

        drawUnits(enemies, enemyCount, 1);
        drawUnits(groundUnits, groundCount, -1);
        drawEffects();
        drawUnits();

        Graphics g3 = GMIDlet.graphics;
        g3.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        int rOffset2 = cameraX;
        int rOffset3 = cameraY - hudHeight;

        for (int i = 0; i < flyingCount; i++) {
            byte focused = flyingUnits[i].state;
            if (focused == 2) continue;
            Trigger flyer = flyingUnits[i];
            Sprite fSpr = flyer.spr;
            int fx = flyer.fixedX;
            int fy = flyer.fixedY;
            int rx = (fx >> 16) - rOffset2;
            int ry = (fy >> 16) - rOffset3;
            boolean fVisible = touchesWorld(fSpr, rx, ry);
            if (!fVisible) continue;
            fSpr.draw(rx, ry);
            // Focus flyers also get a centred health bar just below the HUD.
            boolean focused2 = (flyer.flags & 2) != 0;
            if (!focused2) continue;
            short hp = flyer.timer;
            short maxHp = GameScreen2.animStart[flyer.index];
            int barW = GameScreen3.screenWidth / 2;
            g3.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
            Util.drawBar(g3, (GameScreen3.screenWidth - barW) / 2, hudHeight + 3, barW, 6, 20480, 5111160, hp, maxHp);
        }

        drawTroops();
        drawAura();

        int animFrame = GameScreen2.frameCount;
        // The hero is skipped every 4th frame while the hurt timer runs.
        boolean heroBlink = animFrame < healthShownUntil && (animFrame & 3) == 0;
        if (!heroBlink) {
            GMIDlet.graphics.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
            int camX = cameraX;
            int hudH = cameraY - hudHeight;
            hero.draw((posX >> 16) - camX, (posY >> 16) - hudH);
        }

        Graphics g4 = GMIDlet.graphics;
        g4.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        int activeBitmap = activeMask;
        // Walks the set bits of activeMask and stops early once no higher bits remain.
        for (int i = 0; i < 32 && activeBitmap != 0; i++, activeBitmap >>>= 1) {
            if ((activeBitmap & 1) == 0) continue;
            Sprite eSpr = effects[i];
            int frameAge = GameScreen2.frameCount - effectStart[i];
            int maxFrame = effectEnd[i];
            boolean spriteEnded;
            // A fixed-length effect ends after effectEnd frames, any other when its sequence
            // stops; its bit is then cleared.
            if (maxFrame == -1) {
                spriteEnded = !eSpr.isActive();
            } else {
                spriteEnded = frameAge > maxFrame;
            }
            if (spriteEnded) {
                activeMask &= ~(1 << i);
            } else {
                int sx = cameraX;
                int sy = cameraY - hudHeight;
                int ex = effectX[i] - sx;
                int ey = effectY[i] - sy;
                boolean eVisible = touchesWorld(eSpr, ex, ey);
                if (eVisible) {
                    eSpr.draw(ex, ey);
                }
                eSpr.update();
            }
        }

        drawEnemies();
        // Tutorial arrows blink every 4 frames and show only when no text is on screen. There is
        // one arrow per key still needed in phaseTimer: 4 left, 8 right, 16 up, 32 down.
        if (phase != 0) {
            boolean blinkPhase = (GameScreen2.frameCount & 4) != 0;
            if (blinkPhase && GameScreen2.textState == -1) {
                int sw = GameScreen3.screenWidth;
                int sh = GameScreen3.screenHeight;
                Graphics g5 = GMIDlet.graphics;
                g5.setClip(0, 0, sw, sh);
                int camX = cameraX;
                int camY = cameraY - hudHeight;
                int hx = (posX >> 16) - camX;
                int hy = (posY >> 16) - camY;
                switch (phase) {
                    case 2:
                    case 4:
                    case 7:
                        if ((phaseTimer & 4) != 0) {
                            GameScreen2.drawArrow(hx + hero.getLeft() - 4, hy, 1, 10);
                        }
                        if ((phaseTimer & 8) != 0) {
                            GameScreen2.drawArrow(hx + hero.getRight() + 4, hy, 0, 6);
                        }
                        if ((phaseTimer & 16) != 0) {
                            GameScreen2.drawArrow(hx, hy + hero.getTop() - 4, 2, 33);
                        }
                        if ((phaseTimer & 32) != 0) {
                            GameScreen2.drawArrow(hx, hy + hero.getBottom() + 4, 3, 17);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Chooses the screen by state: a message box over the HUD, the summary list, text alone, or
     * the normal view.
     */
    protected final void draw() {
        int sw = GameScreen3.screenWidth;
        int sh = GameScreen3.screenHeight;
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, sw, sh);
        switch (state) {
            case 1:
                drawHud();
                GameScreen2.drawTextLines();
                Util.drawSoftKeys(GameScreen3.messages[32], GameScreen3.messages[53]);
                break;
            case 2:
                drawHud();
                GameScreen2.drawList();
                Util.drawSoftKeys(GameScreen3.messages[32], null);
                break;
            case 3:
                GameScreen2.drawTextLines();
                Util.drawSoftKeys(null, GameScreen3.messages[53]);
                break;
            default:
                drawHud();
                drawMessage();
                drawBackground();
                break;
        }
    }

    /**
     * Releases the map's background only when called with false; startLevel passes true.
     */
    protected final void reloadView(boolean gl) {
        if (!gl) {
            tileMap.bgImage = null;
            tileMap.release();
        }
    }
}
