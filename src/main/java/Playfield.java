/*
 * Runs the live part of a side-scrolling level whose world wraps horizontally: three pools of
 * Trigger actors (units, troops and enemies), a fixed table of 32 short-lived effects such as
 * shots, and a growing aura ring. Actor positions are 16.16 fixed point, while the effect arrays
 * hold whole pixels. Draw code turns world coordinates into screen ones by subtracting cameraX
 * (with wrap) and cameraY - hudHeight. Each pool has an add method, a per-tick update that runs a
 * byte state machine and drops entries whose state sends them out, a find method for collision
 * queries and a draw method. Shots made by addEffect are matched later by findShotHit, and the
 * aura by isHit; a kill adds to levelScore and killCount and calls the onHit hook, and reset must
 * run before the first addEffect because it allocates the effect sprites.
 */
import javax.microedition.lcdui.Graphics;

public class Playfield extends GameScreen2
{
    static boolean loaded;
    // invulnerability toggle (debug key 34, tutorial)
    static boolean invulnerable;
    // Gameplay configuration
    protected int mode;
    protected int pathSpeed;
    /**
     * Track queued for onBeforeFrame to play; -1 means nothing is pending.
     */
    protected int musicTrack;
    /**
     * Starts false, since the expression 0 != 0 is false.
     */
    public static boolean soundOn = 0 != 0;
    /**
     * Screen rows above the world view; a world y is drawn at y - (cameraY - hudHeight), so the
     * view's top row sits just under the HUD.
     */
    protected int hudHeight;

    protected int viewWidth;
    protected int viewHeight;

    /**
     * Its rects array holds four shorts per zone (x, y, width, height), read at index 4 * zone.
     */
    protected TileMap tileMap;
    /**
     * World x of the view's left edge, in pixels; relativeX measures actors from here with wrap.
     */
    protected int cameraX;
    protected int cameraY;
    /**
     * World width in pixels; wrapX scales it by 65536 to wrap 16.16 values, and relativeX uses it
     * unscaled.
     */
    protected int mapWidth;
    protected int mapPixelWidth;
    /**
     * posX and posY are a 16.16 point that troops and enemies measure range and aim against, and
     * that non-mode-2 zone triggers test.
     */
    protected int posX;
    protected int posY;
    protected int scrollX;
    protected int scrollY;
    /**
     * Its bounding box is the probe box that seekTarget slides along an enemy's planned steps.
     */
    protected Sprite hero;
    /**
     * In mode 2, troop aim adds dist / range * rangeBonus to the horizontal offset before
     * normalising.
     */
    protected int rangeBonus;

    /**
     * Templates copied into an effect slot's sprite by addEffect, chosen by effect type.
     */
    protected Sprite archerSprite;
    protected Sprite smallSprite;
    protected Sprite largeSprite;
    protected Sprite catapultSprite;
    protected Sprite cannonSprite;

    /**
     * Starting value of a unit's timer, which is both its hit points and its respawn countdown.
     */
    protected int spawnInterval;
    protected int waveIndex;
    protected int killCount;

    /**
     * Shot speed in pixels per tick for each effect type 0 to 13; aim vectors are scaled to this
     * length.
     */
    public static final int[] attackRate = {
            0, 6, 3, 6, 10, 10, 10, 4, 4, 2, 5, 4, 10, 3
    };
    /**
     * Lifetime of each effect type in frames; updateEffects2 expires a slot once more than this
     * many frames have passed since effectStart.
     */
    private static int[] effectDurations = {
            0, 40, 50, 30, 10, 10, 10, 50, 50, 7, 80, 40, 10, 30
    };
    /**
     * Damage that a hit from each effect type subtracts from the timer of the unit, troop or enemy
     * it strikes.
     */
    public static final int[] rewards = {
            0, 30, 10, 10, 10,
            15, 20, 30, 30, 100,
            50, 50, 10, 30
    };
    protected static final int MAX_SLOTS = 32;
    /**
     * Effect type held in each slot; 0 marks the slot free, so type 0 is never a live effect.
     */
    protected static final int[] effectActive = new int[MAX_SLOTS];
    /**
     * Bit flags tested against findShotHit's mask; troop shots are stored with 2 and enemy shots
     * with 4.
     */
    protected static final int[] effectFlags = new int[MAX_SLOTS];
    /**
     * unitX and unitY are the effect's pixel position.
     */
    protected static final int[] unitX = new int[MAX_SLOTS];
    protected static final int[] unitY = new int[MAX_SLOTS];
    /**
     * unitVx and unitVy take addEffect's direction and frame arguments, which callers fill with
     * the shot velocity; drawEffect faces the sprite by the sign of unitVx.
     */
    protected static final int[] unitVx = new int[MAX_SLOTS];
    protected static final int[] unitVy = new int[MAX_SLOTS];
    protected static final int[] effectStart = new int[MAX_SLOTS];   // frameCount at creation
    /**
     * Allocated once in reset and reused; addEffect overwrites a slot's sprite with copyFrom
     * instead of creating a new one.
     */
    protected static final Sprite[] effectSprites = new Sprite[MAX_SLOTS];

    protected static final Trigger[] effectTargets = new Trigger[MAX_SLOTS];

    protected int unitCount;
    /**
     * Static, so every Playfield shares the same 50 entries; unitCount counts the live ones at the
     * front.
     */
    protected static Trigger[] units = new Trigger[50];
    /**
     * Base value for Util.randomInt when picking a unit's respawn delay after it dies.
     */
    protected int unitSpeed = 150;
    /**
     * Base value for Util.randomInt when picking a dead troop's moveTimer.
     */
    protected int attackSpeed = 150;

    protected int troopCount;
    /**
     * Up to 40 troops; addTroop ignores calls once all are in use.
     */
    protected Trigger[] troops = new Trigger[40];

    protected int enemyCount;
    protected static Trigger[] enemies = new Trigger[50];
    /**
     * Base value for Util.randomInt when picking a dead enemy's moveTimer.
     */
    protected int enemySpeed = 150;

    /**
     * flash returns its results in these four fields instead of through its return value: the
     * point reached, the edge index and the distance along that edge.
     */
    protected int pathPointX;
    protected int pathPointY;
    protected short targetIndex2;
    protected short targetOffset2;
    /**
     * Four ring colours, drawn from the inner ring outward, each ring one pixel wider than the one
     * before.
     */
    private static final int[] auraColors = {
            0x00A5FFAD, 0x0060D471, 0x000F7511, 0x00006f00
    };

    /**
     * Aura state: a radius of 0 means no aura, and while it is active the radius grows by auraGrow
     * each update, up to auraMax, around the world point auraCenterX and auraCenterY.
     */
    private int auraGrow;
    protected int auraRadius;
    private int auraMax;
    private int auraCenterX;
    private int auraCenterY;

    /**
     * After the base resume, queues the music for the current level so that the next onBeforeFrame
     * starts it.
     */
    @Override
    protected final void resume()
    {
        super.resume();
        chooseMode();
    }

    /**
     * Clears any pending track and the level score, allocates the shared effect sprites if slot 0
     * is still null, then lets the subclass build the level.
     */
    @Override
    public void reset()
    {
        super.reset();
        musicTrack = -1;
        levelScore = 0;

        // The arrays are static, so only the first reset of any instance allocates the sprites.
        if (effectSprites[0] == null) {
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i] = new Sprite();
            }
        }

        startLevel();
    }

    /**
     * Hands control to the reloadView hook with false once the base end handling has run.
     */
    @Override
    public final void onEnd()
    {
        super.onEnd();
        reloadView(false);
    }

    /**
     * Only records the choice in musicTrack; nothing plays until onBeforeFrame.
     */
    protected final void chooseMode() {
        musicTrack = -1;

        // With no level (-1), track 1 is chosen. Otherwise mode 2 picks track 3 and any other
        // mode track 2.
        if (savedSlot == -1) {
            musicTrack = 1;
        } else {
            if (mode == 2) {
                musicTrack = 3;
            } else {
                musicTrack = 2;
            }
        }
    }

    /**
     * The onPaused hook runs before the base frame count on every counted frame.
     */
    @Override
    public final void countFrame()
    {
        onPaused();
        super.countFrame();
    }

    @Override
    public final void onBeforeFrame()
    {
        // Clearing musicTrack after playing makes each queued track start once, not on every
        // frame.
        if (musicTrack != -1) {
            SoundPlayer.playEvent(musicTrack);
            musicTrack = -1;
        }
    }

    protected void startLevel()
    {
    }

    protected void reloadView(boolean b)
    {
    }

    protected void onPaused()
    {
    }

    /**
     * Wraps a 16.16 x into 0 up to just under mapWidth << 16. Adding one map width first keeps a
     * value slightly below zero non-negative before the %. For example, with mapWidth 256, x =
     * -65536 (-1 px) gives 16711680, which is 255 px. Values more than one map width below zero
     * come out negative.
     */
    protected int wrapX(int x)
    {
        return (x + (this.mapWidth << 16)) % (this.mapWidth << 16);
    }

    /**
     * Pixel distance from the camera's left edge to x, going right around the wrap. For example,
     * with mapWidth 256 and cameraX 250, x = 5 gives -245 + 256 = 11.
     */
    protected int relativeX(int x)
    {
        int dx;
        if ((dx = x - this.cameraX) < 0) {
            dx += this.mapWidth;
        }
        return dx;
    }

    protected int wrapDistance(int a, int b)
    {
        return Util.wrapDelta(this.mapWidth, a, b);
    }

    /**
     * Takes world coordinates and converts them to view coordinates before the screen test;
     * touchesWorld does the same test on coordinates that are already converted.
     */
    protected final boolean isInView(Sprite sprite, int x, int y)
    {
        return sprite.collidesWith(x - this.cameraX, y - (this.cameraY - this.hudHeight), 0, this.hudHeight, GameScreen3.screenWidth, GameScreen3.screenHeight);
    }

    protected final boolean touchesWorld(Sprite sprite, int x, int y)
    {
        // Takes coordinates already relative to the view, unlike isInView.
        return sprite.collidesWith(x, y, 0, this.hudHeight, GameScreen3.screenWidth, GameScreen3.screenHeight);
    }

    /**
     * Reads attach point 2 and negates it when the sprite faces direction 1, so the offset mirrors
     * with the facing.
     */
    public static int signedOffset(Sprite sprite, int col, int row)
    {
        int value = sprite.getAttachPoint(2);
        if (sprite.direction == 0) {
            return value;
        }
        return -value;
    }

    public static int offsetOf(Sprite sprite, int offset, int d) {
        return sprite.getAttachPoint(offset);
    }

    /**
     * Moves the sprite's box to (x, y) and passes it to the tile map's findTileInRect, forwarding
     * the flag.
     */
    protected final int projectBounds(Sprite sprite, int x, int y, boolean b)
    {
        int left = sprite.getLeft();
        int top = sprite.getTop();
        int right = sprite.getRight();
        int bottom = sprite.getBottom();
        return this.tileMap.findTileInRect(x + left, y + top, x + right, y + bottom, b);
    }

    /**
     * Tests the sprite at (x, y) against zone n's rectangle from tileMap.rects.
     */
    protected final boolean hitsTrap(int n, Sprite sprite, int x, int y)
    {
        int rect = n * 4;
        short[] rects;
        return Sprite.overlapsRect(sprite, x, y, (rects = this.tileMap.rects)[rect], rects[rect + 1], rects[rect + 2], rects[rect + 3]);
    }

    /**
     * Tests whether the point (a, b) lies in zone n's rectangle.
     */
    protected final boolean containsPoint(int n, int a, int b)
    {
        int j = n * 4;
        short[] rects = this.tileMap.rects;
        return Util.pointInRect(a, b, rects[j], rects[j + 1], rects[j + 2], rects[j + 3]);
    }

    protected void onHit(int a, int b)
    {
    }

    /**
     * Linear search of animIds; gives the first position that holds lvlId, or -1 when none does.
     */
    protected static int pickIndex(int lvlId)
    {
        for (int i = 0; i < animIds.length; i++) {
            if (animIds[i] == lvlId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An actor with zoneId -1 triggers once its sprite reaches the screen. Any other zone triggers
     * when its rectangle holds the view centre in mode 2, or the posX/posY point otherwise.
     */
    protected final boolean isTriggered(Trigger mob, Sprite sprite, int x, int y)
    {
        boolean hit;
        if (mob.zoneId == -1) {
            hit = touchesWorld(sprite, x - this.cameraX, y - (cameraY - this.hudHeight));
        } else {
            short[] rects = this.tileMap.rects;
            int rect = 4 * mob.zoneId;
            short rx = rects[rect];
            short ry = rects[rect + 1];
            short rw = rects[rect + 2];
            short rh = rects[rect + 3];
            if (mode == 2) {
                hit = Util.pointInRect(this.cameraX + viewWidth / 2, cameraY + viewHeight / 2, rx, ry, rw, rh);
            } else {
                hit = Util.pointInRect(this.posX >> 16, this.posY >> 16, rx, ry, rw, rh);
            }
        }
        return hit;
    }

    /**
     * Frees all effect slots at once; the sprites and other slot data stay, and addEffect
     * overwrites them on reuse.
     */
    protected static void resetUnits()
    {
        for (int i = 0; i < MAX_SLOTS; i++) {
            effectActive[i] = 0;
        }
    }

    /**
     * Takes the lowest free effect slot, fills it and returns its index, or returns -1 when all 32
     * are busy, in which case the effect is dropped. The frame argument also picks the small
     * template (1 or less) or the large one for types 4, 5, 6 and 12.
     */
    protected final int addEffect(int type, int flags, int x2, int y2, int direction, int frame)
    {
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (effectActive[i] == 0) {
                effectActive[i] = type;
                effectFlags[i] = flags;
                unitX[i] = x2;
                unitY[i] = y2;
                unitVx[i] = direction;
                unitVy[i] = frame;
                effectStart[i] = GameScreen2.frameCount;
                effectTargets[i] = null;

                int anim = 0;
                Sprite sprite = effectSprites[i];
                // Types without a case, such as 9, keep whatever sprite the slot held before.
                switch (type) {
                    case 1:
                        sprite.copyFrom(archerSprite);
                        break;
                    case 2:
                    case 3:
                        sprite.copyFrom(cannonSprite);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 12:
                        if (frame <= 1) {
                            sprite.copyFrom(smallSprite);
                        } else {
                            sprite.copyFrom(largeSprite);
                        }
                        anim = type - 4;
                        break;
                    case 7:
                    case 8:
                    case 10:
                    case 13:
                        sprite.copyFrom(catapultSprite);
                        break;
                    case 11:
                        sprite.setType(53);
                        break;
                }
                sprite.startSequence(Math.min(anim, sprite.getSequenceCount() - 1));
                return i;
            }
        }
        return -1;
    }

    /**
     * Frees effect slot n (it takes an effect index, not a unit index), for example after the shot
     * has hit something.
     */
    protected void removeUnit(int n)
    {
        effectActive[n] = 0;
    }

    /**
     * Returns the first active effect whose flags share a bit with mask and whose sprite overlaps
     * the given sprite, or -1. The probe sits at x offset 0, and each effect is placed at
     * wrapDistance(ex, x) so that the test works across the map seam.
     */
    protected final int findShotHit(Sprite sprite, int x, int y, int mask)
    {
        for (int i = 0; i < MAX_SLOTS; i++) {
            if (effectActive[i] != 0 &&
                   (effectFlags[i] & mask) != 0) {

                int ex = unitX[i];
                int ey = unitY[i];
                    if (Sprite.collides(sprite, 0, y, effectSprites[i], wrapDistance(ex, x), ey)) {
                        return i;
                    }
            }
        }
        return -1;
    }

    /**
     * For example, a type 9 effect (duration 7) created on frame 100 ticks on frames 100 to 107
     * and expires on frame 108. onEffectExpired runs before the slot is cleared, so the hook can
     * still read the slot.
     */
    protected final void updateEffects2()
    {
        for (int i = 0; i < MAX_SLOTS; i++)
        {
            int type;
            if ((type = effectActive[i]) == 0) {
                continue;
            }
            int elapsed = GameScreen2.frameCount - effectStart[i];
            if (elapsed > effectDurations[type]) {
                onEffectExpired(i);
                effectActive[i] = 0;
            } else {
                onEffectTick(i);
            }
        }
    }

    protected void onEffectExpired(int n)
    {
    }

    protected void onEffectTick(int n)
    {
    }

    /**
     * Resets the clip to the full screen first, because drawAura leaves a narrower clip behind.
     */
    protected final void drawEffects()
    {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        for (int i = 0; i < MAX_SLOTS; i++)
        {
            if (effectActive[i] != 0) {
                drawEffect(i);
            }
        }
    }

    /**
     * Effects off screen are neither drawn nor animated, because update is only called after a
     * successful draw.
     */
    protected void drawEffect(int n)
    {
        int offsetY = this.cameraY - this.hudHeight;
        int x = relativeX(unitX[n]);
        int y = unitY[n] - offsetY;
        Sprite sprite = effectSprites[n];
        if (!this.touchesWorld(sprite, x, y)) {
            return;
        }
        // A positive x velocity faces direction 0; zero or negative faces direction 1.
        sprite.direction = ((unitVx[n] > 0) ? (byte)0 : (byte)1);
        sprite.draw(x, y);
        sprite.update();
    }

    /**
     * Spawns a unit in state 1, where it waits until it first appears on screen, moving 2 px per
     * tick (131072 in 16.16) with spawnInterval hit points. When all 50 slots are full the call is
     * ignored. onUnitAdded receives the new index before unitCount grows.
     */
    protected final void addUnit(Trigger unit)
    {
        if (this.unitCount == 50) {
            return;
        }
        unit.state = 1;
        unit.fixedX = unit.startX << 16;
        unit.fixedY = unit.startY << 16;
        unit.velX = 131072;
        unit.timer = (short) spawnInterval;

        Sprite sprite = unit.createSprite();
        sprite.offsetX = 0;
        sprite.offsetY = 0;
        sprite.direction = 0;
        sprite.startSequence(0);
        unit.spr = sprite;
        units[unitCount] = unit;

        onUnitAdded(unitCount);
        unitCount++;
    }

    protected void onUnitAdded(int n)
    {
    }

    /**
     * Subtracts damage from the unit's timer and returns true only on the killing hit, which
     * starts death sequence 1 in state 5. For example, with 30 hit points, one type-1 shot (30
     * damage) leaves 0 and kills.
     */
    protected boolean damageFlyer(int n, int amount)
    {
        Trigger unit = units[n];
        unit.timer -= amount;
        if (unit.timer > 0) {
            return false;
        }
        unit.state = 5;
        unit.spr.startSequence(1);
        return true;
    }

    /**
     * A unit whose updateUnit returns false is removed. i is stepped back so that slot i is
     * checked again after the removal, and unitCount shrinks by one.
     */
    protected final void pruneUnits()
    {
        for (int i = 0; i < unitCount; i++) {
            if (! updateUnit(i)) {
                Util.removeAt(units, unitCount--, i--);
            }
        }
    }

    /**
     * Returns false only from state 0, so a unit in state 0 runs one countdown step and is then
     * removed by pruneUnits. State 1 waits to be on screen, 3 walks and takes hits, and 5 waits
     * for the death animation.
     */
    protected boolean updateUnit(int i)
    {
        Trigger unit;
        byte state = (unit = units[i]).state;
        int fixedX = unit.fixedX;
        int fixedY = unit.fixedY;
        int velX = unit.velX;
        Sprite sprite = unit.spr;
        switch (state) {
            case 0:
                if (--unit.timer < 0) {
                    unit.state = 1;
                    unit.timer = (short) spawnInterval;
                }
                return false;
            case 1:
                if (touchesWorld(sprite, relativeX(fixedX >> 16), (fixedY >> 16) - (cameraY - this.hudHeight))) {
                    unit.state = 3;
                }
                break;
            case 3:
                // If the next position is on a non-zero tile, the velocity reverses and the step
                // is undone. For example, at 10 px moving +2 px into a blocked tile at 12 px, the
                // unit stays at 10 px with velocity -2 px.
                int nextX = wrapX(fixedX + velX);
                int blocked = this.tileMap.getTileAt(nextX >> 16, fixedY >> 16);
                if (blocked != 0) {
                    unit.velX = -velX;
                    nextX = wrapX(nextX - velX);
                }
                unit.fixedX = nextX;
                int hit;
                // A hit from a matching effect scores a flat 50, deals that effect type's damage
                // and frees the shot.
                if ((hit = findShotHit(sprite, unit.fixedX >> 16, unit.fixedY >> 16, 0x1)) != -1) {
                    levelScore += 50;
                    damageFlyer(i, rewards[effectActive[hit]]);
                    removeUnit(hit);
                }
                break;
            case 5:
                if (!sprite.isActive()) {
                    unit.state = 0;
                    unit.timer = (short) Util.randomInt(this.unitSpeed, 30);
                }
                break;
        }
        return true;
    }

    /**
     * Finds the first unit in state 3 or 5 that overlaps the sprite at (x, y), or returns -1.
     * Units in state 0 or 1 are never matched, and units in state 5 are only matched when b is
     * true.
     */
    protected final int findUnitAt(Sprite sprite, int x, int y, boolean b)
    {
        for (int i = 0; i < this.unitCount; i++) {
            Trigger unit;
            byte state;
            if ((state = (unit = units[i]).state) != 0) {
                if (state != 1) {
                    if (!b && state == 5) {
                        continue;
                    }
                    int ux = unit.fixedX >> 16;
                    int uy = unit.fixedY >> 16;
                    int dx = wrapDistance(ux, x);
                    if (Sprite.collides(sprite, 0, y, unit.spr, dx, uy)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Draws only units past state 1, that is, units that have appeared; an animation advances only
     * while its sprite is on screen.
     */
    protected final void drawUnits()
    {
        Graphics g = GMIDlet.graphics;
        int offsetY = cameraY - this.hudHeight;
        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        for (int i = 0; i < unitCount; i++) {
            Trigger unit;
            byte state;
            if ((state = (unit = units[i]).state) != 0) {
                if (state != 1) {
                    int fixedX = unit.fixedX;
                    int fixedY = unit.fixedY;
                    Sprite sprite = unit.spr;
                    int x = relativeX(fixedX >> 16);
                    int y = (fixedY >> 16) - offsetY;
                    if (touchesWorld(sprite, x, y)) {
                        sprite.draw(x, y);
                        sprite.update();
                    }
                }
            }
        }
    }

    /**
     * Adds a troop that waits in state 2 until it is on screen, with animStart[index] hit points.
     * State 3 is set first and then overwritten by state 2. When all 40 slots are full the call is
     * ignored.
     */
    protected final void addTroop(Trigger troop)
    {
        if (troopCount == 40) {
            return;
        }
        troops[troopCount] = troop;

        Sprite sprite = troop.createSprite();
        sprite.offsetX = 0;
        sprite.offsetY = 0;
        troop.spr = sprite;

        troop.state = 3;
        troop.fixedX = (troop.startX << 16);
        troop.fixedY = (troop.startY << 16);
        troop.moveTimer = 0;
        troop.velX = 0;
        troop.timer = 0;

        troops[troopCount].state = 2;
        troops[troopCount].spr.startSequence(0);
        troops[troopCount].moveTimer = 0;
        troops[troopCount].timer = GameScreen2.animStart[troop.index];

        troopCount++;
    }

    /**
     * Runs each troop's state machine for one tick. States 0 to 2 are the dead, dying and waiting
     * states; states 3 to 8 patrol, turn, fire and take hits. An entry is removed when its state
     * leaves visible false, which happens only in state 0.
     */
    protected final void updateTroops()
    {
        for (int i = 0; i < troopCount; i++) {
            Trigger unit;
            byte state = (unit = troops[i]).state;
            byte kind = unit.index;
            int x = unit.fixedX >> 16;
            int y = unit.fixedY >> 16;
            Sprite sprite = unit.spr;
            sprite.visible = true;
            short[] rects = this.tileMap.rects;
            int rect = 4 * unit.rectIndex;

            int left;
            int right = rects[rect] + rects[rect + 2];
            // Per kind, animSpeed is the 16.16 walking speed, animOffX the attack radius and
            // animOffY the sight radius; the radii are compared against the squared distance to
            // posX/posY.
            int speed = animSpeed[kind];
            int offX = animOffX[kind];
            int offY = animOffY[kind];
            // A troop can only turn to attack when sequence 2, the turn animation, has more than
            // one frame.
            boolean canAttack = sprite.getSequenceFrameCount(2) > 1;
            int dy = (this.posY >> 16) - y;
            int dx;
            int distSq = (dx = ((this.posX >> 16) - x)) * dx + dy * dy;
            // Direction 0 faces +x, so facingTarget means the target lies in front of the troop.
            boolean facingTarget = (sprite.direction == 0) ? (dx > 0) : (dx < 0);
            boolean inAttackRange = distSq < offX * offX;
            boolean withinSight = distSq < offY * offY;

            boolean visible;
            int stepX = dx;
            int stepY = dy;
            sprite.update();
            // states 0 to 2 skip the hit checks below
            update: {
                switch (state) {
                    // State 0 marks the troop for removal at the end of this pass.
                    case 0:
                        if (--unit.moveTimer < 0) {
                            unit.state = 3;
                        }
                        visible = false;
                        break update;
                    case 1:
                        if (!sprite.isActive()) {
                            unit.state = 0;
                        }
                        visible = true;
                        break update;
                    case 2:
                        if (touchesWorld(sprite, x - this.cameraX, y - (cameraY - this.hudHeight))) {
                            unit.state = 3;
                            unit.velX = 0;
                            unit.spr.startSequence(0);
                            sprite.visible = false;
                        }
                        visible = true;
                        break update;
                    case 3:
                        visible = true;
                        // A target in attack range but behind the troop starts turn state 6. This
                        // break leaves only the switch, so the hit checks below still run.
                        if (inAttackRange && canAttack && !facingTarget) {
                            unit.state = 6;
                            unit.velX = 0;
                            unit.moveTimer = 0;
                            sprite.startSequence(2);
                            break;
                        }
                        if (!inAttackRange) {
                            // Picks a new walk toward the zone midpoint, with the offset clamped
                            // to half the zone width, and sets moveTimer to the ticks the walk
                            // takes. For example, a clamped offset of 30 px at a speed of 65536 (1
                            // px) gives (30 << 16) / 65536 = 30 ticks.
                            if (--unit.moveTimer < 0) {
                                int oldVel = unit.velX;
                                int half = (right - (left = rects[rect])) / 2;
                                int mid = Util.midpoint(left, right);
                                int newVel = (dx = Util.clamp(mid - x, -half, half)) > 0 ? speed : -speed;
                                unit.velX = newVel;
                                unit.moveTimer = (short) ((Math.abs(dx) << 16) / speed);
                                sprite.startSequence(5);
                                // A reversal of the velocity's sign bit plays sequence 5 and then
                                // turns (state 7); otherwise the troop goes to state 8, which
                                // starts walking when sequence 5 ends.
                                if (canAttack && (newVel & 0x80000000) != (oldVel & 0x80000000)) {
                                    unit.state = 7;
                                } else {
                                    unit.state = 8;
                                }
                                break;
                            }
                        }
                        // Fires only when the target is within sight and the troop is on screen.
                        // The aim is scaled to the kind's shot speed; for example, an offset of
                        // (30, 40) gives dist 50, and with speed 10 the shot velocity is (6, 8).
                        if (withinSight & touchesWorld(sprite, x - this.cameraX, y - (cameraY - this.hudHeight))) {
                            short rangeIdx = animDz[kind];
                            int range = attackRate[rangeIdx];
                            int dist = Util.isqrt(distSq);

                            if (mode == 2) {
                                dist = Util.isqrt((stepX += dist / range * rangeBonus) * stepX + stepY * stepY);
                            }

                            // dist is raised to at least 1 so that a target on the troop's own
                            // pixel does not divide by zero.
                            int ax = range * stepX / (dist = Math.max(1, dist));
                            int ay = range * stepY / dist;
                            // y moves up to the sprite's top here, so the shot and the
                            // line-of-sight trace start from that height, not from the troop's
                            // feet.
                            int blocked = this.tileMap.traceLine(x, y += sprite.getTop(), x + stepX, y + stepY);
                            if (blocked == 0) {
                                addEffect(rangeIdx, 2, x + ax, y + ay, ax, ay);
                                sprite.startSequence(6);
                            }
                            if (!canAttack) {
                                // After the clamp, highlight stays in 0..6, with 3 for a level
                                // shot.
                                sprite.highlight = (byte)(3 + Util.clamp((byte)Util.angle(stepY, Math.abs(stepX)) / 20, -3, 3));
                            }
                            // Only an unblocked shot starts the reload state 5, with animDy[kind]
                            // ticks of cooldown counted in unit.speed.
                            if (blocked == 0) {
                                unit.state = 5;
                                unit.speed = animDy[kind];

                            }
                        }
                        break;
                    case 4:
                        // Walks by velX until the target is in range or moveTimer runs out; it
                        // then fires a short reload (a quarter of animDy) if facing the target, or
                        // goes back to patrol state 3.
                        if (!inAttackRange && --unit.moveTimer >= 0) {
                            unit.fixedX += unit.velX;
                            visible = true;
                            break;
                        }
                        if (facingTarget) {
                            sprite.startSequence(3);
                            unit.state = 5;
                            unit.speed = (short) (animDy[kind] / 4);
                            unit.moveTimer = animDx[kind];
                            visible = true;
                            break;
                        }
                        unit.state = 3;
                        unit.moveTimer = animDx[kind];
                        visible = true;
                        break;
                    case 5:
                        // The reload counts down only after the current animation has finished.
                        if (!sprite.isActive() && --unit.speed < 0) {
                            unit.state = 3;
                        }
                        visible = true;
                        break;
                    case 6:
                        // The turn ends when its animation stops, or at once if the kind cannot
                        // turn; walking sequence 1 then resumes in state 4.
                        if (!sprite.isActive() || !canAttack) {
                            sprite.startSequence(1);
                            unit.state = 4;
                            visible = true;
                            break;
                        }
                        // The facing flips exactly at the middle frame of the turn animation.
                        if (sprite.getFrameIndex() == sprite.getFrameCount() / 2) {
                            sprite.direction ^= 1;
                        }
                        visible = true;
                        break;
                    case 7:
                        if (!sprite.isActive()) {
                            sprite.startSequence(2);
                            unit.state = 6;
                        }
                        visible = true;
                        break;
                    case 8:
                        if (!sprite.isActive()) {
                            sprite.startSequence(1);
                            unit.state = 4;
                        }
                        visible = true;
                        break;
                    default:
                        visible = true;
                        break;
                }

                // The aura deals 100 damage. Otherwise, a matching shot deals its type's damage
                // and is freed.
                int ex = unit.fixedX >> 16;
                int ey = unit.fixedY >> 16;
                if (isHit(sprite, ex, ey)) {
                    damageTroop(i, 100);
                } else {
                    int hit;
                    if ((hit = findShotHit(sprite, ex, ey, 0x1)) != -1) {
                        damageTroop(i, rewards[effectActive[hit]]);
                        removeUnit(hit);
                    }
                }
            }
            if (!visible) {
                Util.removeAt(troops, troopCount--, i--);
            }
        }
    }

    /**
     * Finds the first troop past states 0 and 1 that overlaps the sprite at (x, y), or returns -1.
     */
    protected final int findTroopAt(Sprite sprite, int x, int y)
    {
        for (int i = 0; i < this.troopCount; i++) {
            Trigger unit;
            byte state;
            if ((state = (unit = troops[i]).state) != 0) {
                if (state != 1) {
                    int ux = unit.fixedX >> 16;
                    int uy = unit.fixedY >> 16;
                    int dx = wrapDistance(ux, x);
                    if (Sprite.collides(sprite, 0, y, unit.spr, dx, uy)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Skips troops still waiting in state 2. It does not call update, because updateTroops already
     * advances every troop's animation.
     */
    protected final void drawTroops()
    {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        int offsetY = cameraY - this.hudHeight;
        for (int i = 0; i < troopCount; i++) {
            Trigger unit;
            byte state;
            if ((state = (unit = troops[i]).state) != 0) {
                if (state != 2) {
                    int ux = unit.fixedX >> 16;
                    int uy = unit.fixedY >> 16;
                    int sx = relativeX(ux);
                    int sy = uy - offsetY;
                    Sprite sprite = unit.spr;
                    if (touchesWorld(sprite, sx, sy)) {
                        sprite.draw(sx, sy);
                    }
                }
            }
        }
    }

    /**
     * Subtracts damage from the troop's hit points and returns true only on the kill. A surviving
     * troop has sprite.visible cleared, and updateTroops sets it back to true at the start of the
     * next tick.
     */
    protected final boolean damageTroop(int i, int damage)
    {
        Trigger unit;
        Sprite sprite = (unit = troops[i]).spr;
        unit.timer -= damage;
        if (unit.timer > 0) {
            sprite.visible = false;
            return false;
        }
        // moveTimer is set to a random delay based on attackSpeed.
        unit.state = 1;
        unit.moveTimer = (short)Util.randomInt(this.attackSpeed, 30);
        sprite.startSequence(7);
        onHit(unit.fixedX >> 16, unit.fixedY >> 16);
        // A kill adds animLoop[kind] to levelScore and counts toward killCount. State 1 then plays
        // death sequence 7 until it ends.
        levelScore += animLoop[unit.index];
        killCount++;
        return true;
    }

    /**
     * Adds an enemy that waits in state 2 with animStart[index] hit points and a random reload
     * delay based on animDy[index] kept in speed. When all 50 slots are full the call is ignored.
     */
    protected final void addEnemy(Trigger enemy)
    {
        if (enemyCount == 50) {
            return;
        }
        int i = enemyCount;
        enemies[i] = enemy;
        enemies[i].state = 0;
        enemies[i].fixedX = enemy.startX << 16;
        enemies[i].fixedY = enemy.startY << 16;
        enemies[i].velX = 0;
        enemies[i].velY = 0;
        enemies[i].stepCounter = 0;
        enemies[i].moveTimer = 0;
        enemies[i].shotTimer = 0;
        enemies[i].speed = 0;
        enemies[i].timer = 0;

        Sprite sprite = enemy.createSprite();
        sprite.offsetX = 0;
        sprite.offsetY = 0;
        sprite.highlight = 0;
        sprite.setAnimation(0);
        enemy.spr = sprite;

        i = enemyCount;
        Trigger e;
        (e = enemies[i]).state = 2;
        Sprite s2;
        (s2 = e.spr).highlight = 0;
        s2.startSequence(0);
        e.timer = animStart[e.index];
        e.speed = (short) Util.randomInt(animDy[e.index], 30);
        enemyCount++;
    }

    /**
     * Same pattern as damageTroop, but the death plays sequence 3 and the random delay is based on
     * enemySpeed.
     */
    protected boolean damageEnemy(int i, int damage)
    {
        Trigger enemy;
        Sprite sprite;
        sprite = (enemy = enemies[i]).spr;
        enemy.timer -= damage;
        if (enemy.timer > 0) {
            sprite.visible = false;
            return false;
        }
        killCount++;
        levelScore += animLoop[enemy.index];
        enemy.state = 1;
        enemy.moveTimer = (short) Util.randomInt(this.enemySpeed, 30);
        sprite.startSequence(3);
        onHit(enemy.fixedX >> 16, enemy.fixedY >> 16);
        return true;
    }

    /**
     * Runs each enemy's state machine for one tick. State 2 waits for its trigger, 3 and 6 step, 4
     * patrols, 5 chases, 7 and 8 turn and 9 follows a path. It then moves any planned steps, fires
     * when reloaded and takes hits. An enemy is removed only from state 0.
     */
    protected final void updateEnemies()
    {
        for (int index = 0; index < this.enemyCount; index++) {
            Trigger enemy;
            Sprite sprite = (enemy = enemies[index]).spr;
            byte state = enemy.state;
            byte kind = enemy.index;
            int x = enemy.fixedX >> 16;
            int y = enemy.fixedY >> 16;
            sprite.visible = true;
            int offX = animOffX[kind];
            int offY = animOffY[kind];
            short[] rects = this.tileMap.rects;
            // Enemies with rectIndex -1 read rect 0 here.
            int rectBase = Math.max(0, 4 * enemy.rectIndex);
            boolean visible;
            int dy = (this.posY >> 16) - y;
            int dx;
            int distSq = (dx = ((this.posX >> 16) - x)) * dx + dy * dy;
            // Flag bit 2 marks a boss. It counts as always facing its target, so it never turns
            // before attacking, and drawEnemies shows its health bar.
            boolean auraClose = (enemy.flags & 2) != 0;
            boolean facingTarget = auraClose || ((sprite.direction == 0) ? (dx > 0) : (dx < 0));
            boolean inAttackRange = distSq < offX * offX;
            boolean withinSight = distSq < offY * offY;
            sprite.update();
            // states 0 to 2 skip movement, shooting and hit checks below
            update: {
                switch (state) {
                    case 0:
                        visible = false;
                        break update;
                    case 1:
                        if (!sprite.isActive()) {
                            enemy.state = 0;
                        }
                        visible = true;
                        break update;
                    case 2:
                        // When seen, the enemy starts patrolling with a random first reload. With
                        // a pathStart it follows that path from distance 0 instead.
                        if (isTriggered(enemy, sprite, x, y)) {
                            enemy.state = 4;
                            enemy.shotTimer = (short) Util.randomInt(animDy[kind] / 3, 30);
                            if (enemy.pathStart != -1) {
                                enemy.state = 9;
                                enemy.pathIndex = enemy.pathStart;
                                enemy.pathOffset = 0;
                            }
                            sprite.visible = false;
                        }
                        visible = true;
                        break update;
                    case 3:
                        // While out of range, the enemy keeps stepping until stepCounter drops
                        // below zero.
                        if (!inAttackRange && enemy.stepCounter >= 0) {
                            visible = true;
                            break;
                        }
                        if (facingTarget) {
                            enemy.state = 4;
                            enemy.moveTimer = animDx[kind];
                            sprite.startSequence(0);
                            visible = true;
                            break;
                        }
                        enemy.state = 7;
                        enemy.moveTimer = 0;
                        sprite.startSequence(2);
                        visible = true;
                        break;
                    case 4:
                        if (inAttackRange) {
                            if (!facingTarget) {
                                enemy.state = 7;
                                enemy.moveTimer = 0;
                                sprite.startSequence(2);
                                visible = true;
                                break;
                            }
                            enemy.state = 5;
                            visible = true;
                            break;
                        } else if (--enemy.moveTimer < 0) {
                            short[] rec = rects;
                            int i = rectBase;
                            short left = rec[i];
                            short top = rec[i + 1];
                            short right = rec[i + 2];
                            short bottom = rec[i + 3];
                            if (seekTarget(index, Util.midpoint(left, left + right), Util.midpoint(top, top + bottom), 2, 10)) {
                                int facingLeft = enemy.velX < 0 ? 1 : 0;
                                if (sprite.direction != facingLeft) {
                                    enemy.state = 7;
                                    sprite.startSequence(2);
                                    visible = true;
                                    break;
                                }
                                enemy.state = 3;
                                sprite.startSequence(1);
                                visible = true;
                                break;
                            }

                        }
                        visible = true;
                        break;
                    case 5:
                        if (!inAttackRange) {
                            enemy.state = 4;
                            enemy.moveTimer = animDx[kind];
                            enemy.stepCounter = 0;
                            visible = true;
                            break;
                        }
                        // In range, the enemy plans up to 4 steps straight at the target. If the
                        // path is blocked or the target is closer than 8 px, it waits 10 ticks in
                        // patrol state 4.
                        if (seekTarget(index, this.posX >> 16, this.posY >> 16, 3, 5)) {
                            int facingLeft = enemy.velX < 0 ? 1 : 0;
                            if (sprite.direction != facingLeft) {
                                enemy.state = 7;
                                sprite.startSequence(2);
                                visible = true;
                                break;
                            }
                            enemy.state = 6;
                            sprite.startSequence(1);
                            visible = true;
                            break;
                        }
                        enemy.state = 4;
                        enemy.moveTimer = 10;
                        enemy.stepCounter = 0;
                        visible = true;
                        break;
                    case 6:
                        if (--enemy.moveTimer < 0) {
                            enemy.state = 5;
                        }
                        visible = true;
                        break;
                    case 7:
                    case 8:
                        if (sprite.getFrameIndex() == sprite.getFrameCount() / 2) {
                            sprite.direction ^= 1;
                        }
                        if (! sprite.isActive()) {
                            Trigger self = enemy;
                            // State 8 came from a path corner and goes back to path following.
                            // State 7 goes to 6 when the target is in range and to 3 otherwise.
                            if (state == 8) {
                                self.state = 9;
                            } else {
                                self.state = (byte)((inAttackRange) ? 6 : 3);
                            }
                            self.spr.startSequence(1);
                        }
                        visible = true;
                        break;
                    case 9:
                        short targetPath = enemy.pathIndex;
                        // Advances at least 2 pixels a tick along the path and snaps the enemy
                        // onto the point flash produced. The low 6 bits of the new edge's
                        // shape flags then choose a turn (7) or a reload setting (4, 5, 6).
                        if (flash(this.tileMap, targetPath, enemy.pathOffset)) {
                            boolean pathChanged = targetPath != this.targetIndex2;
                            int iterSpeed = Math.max(2, GameScreen2.animSpeed[kind] >> 16);
                            enemy.pathIndex = this.targetIndex2;
                            enemy.pathOffset = (short) (this.targetOffset2 + iterSpeed);
                            enemy.fixedX = this.pathPointX << 16;
                            enemy.fixedY = this.pathPointY << 16;
                            if (pathChanged) {
                               changePath:{
                                   short edgeIndex = this.targetIndex2;
                                   int shape = this.tileMap.shapeFlags[edgeIndex] & 0x3F;
                                   if (shape == 7) {
                                       enemy.state = 8;
                                       sprite.startSequence(2);
                                       visible = true;
                                       break changePath;
                                   }

                                   if (shape == 4) {
                                       enemy.shotTimer = 0;
                                       enemy.speed = animDy[enemy.index];
                                   } else if (shape == 5) {
                                       short value = 16383;
                                       enemy.shotTimer = value;
                                       enemy.speed = value;
                                   } else if (shape == 6) {
                                       enemy.shotTimer = 0;
                                       enemy.speed = (short)(animDy[enemy.index] / 2);
                                   }
                               }
                            }
                            visible = true;
                            break;
                        } else if (enemy.rectIndex >= 0) {
                            enemy.state = 4;
                        } else {
                            enemy.state = 0;
                        }
                        visible = true;
                        break;
                    default:
                        visible = true;
                        break;
                }

                // Moves planned steps while stepCounter (tested before its decrement) is positive,
                // clamped to the zone in 16.16. For example, a zone at x 100 with width 50 keeps x
                // within 100 to 149 px.
                if (enemy.stepCounter-- > 0) {
                    short[] rec = rects;
                    int i = rectBase;
                    short left = rec[i];
                    short top = rec[i + 1];
                    short right = rec[i + 2];
                    short bottom = rec[i + 3];
                    enemy.fixedX = Util.clamp(enemy.fixedX + enemy.velX, left << 16, left + right - 1 << 16);
                    enemy.fixedY = Util.clamp(enemy.fixedY + enemy.velY, top << 16, top + bottom - 1 << 16);
                }

                boolean onScreen;
                // Because of the &&, shotTimer counts down only while the enemy is on screen.
                boolean timerExpired = (onScreen = isInView(sprite, x, y)) && --enemy.shotTimer < 0;
                if (onScreen && facingTarget && withinSight && timerExpired) {
                    int rangeIdx = animDz[kind];
                    int speed = attackRate[rangeIdx];
                    int vx;
                    int vy;
                    // Type 12 is lobbed: vx is the x offset clamped to the shot speed, and vy is a
                    // fifth of its size. For example, a speed of 10 and dx = -40 give vx -10 and
                    // vy 2.
                    if (rangeIdx == 12) {
                        vx = Util.clamp(dx, -speed, speed);
                        vy = Math.abs(vx) / 5;
                    } else {
                        int dist = Math.max(1, Util.isqrt(distSq));
                        vx = speed * dx / dist;
                        vy = speed * dy / dist;
                    }

                    // The shot starts at attach points 2 and 3 (point 2 mirrored with the facing).
                    // The line of sight is traced from the enemy's own position to the target.
                    int fromX = x + signedOffset(sprite, 2, 0);
                    int fromY = y + offsetOf(sprite, 3, 0);
                    int blocked = this.tileMap.traceLine(x, y, x + dx, y + dy);
                    if (blocked == 0) {
                        addEffect(rangeIdx, 4, fromX, fromY, vx, vy);
                    }
                    // The reload is rolled again even when the trace blocked the shot.
                    enemy.shotTimer = (short) Util.randomInt(enemy.speed, 30);
                }

                int ex = enemy.fixedX >> 16;
                int ey = enemy.fixedY >> 16;
                if (isHit(sprite, ex, ey)) {
                    damageEnemy(index, 100);
                } else {
                    int hit;
                    if ((hit = findShotHit(sprite, ex, ey, 0x1)) != -1) {
                        damageEnemy(index, rewards[effectActive[hit]]);
                        removeUnit(hit);
                    }
                }
            }
            if (!visible) {
                Util.removeAt(enemies, this.enemyCount--, index--);
            }
        }
    }

    /**
     * Plans a straight walk of maxSteps - 1 ticks toward the target. It fails when the target is
     * closer than 8 px, or when any probe of the hero's box lands on a tile with bits in 0xff0000
     * or leaves the enemy's zone. Success writes velX, velY and stepCounter. For example, with
     * maxSteps 10, steps 1 to 9 are checked, stepCounter becomes 9, and updateEnemies then moves
     * for 9 ticks.
     */
    private boolean seekTarget(int index, int targetX, int targetY, int minSteps, int maxSteps)
    {
        Trigger enemy = enemies[index];
        int ex = enemy.fixedX >> 16;
        int ey = enemy.fixedY >> 16;
        int speed = GameScreen2.animSpeed[enemy.index];
        short[] rects = this.tileMap.rects;
        int rectBase = 4 * enemy.rectIndex;

        short left = rects[rectBase];
        short top = rects[rectBase + 1];
        short width = rects[rectBase + 2];
        short height = rects[rectBase + 3];

        int dx = targetX - ex;
        int dy = targetY - ey;
        int dist;
        if ((dist = Util.distance(dx, dy)) < 8) {
            return false;
        }

        // The step is the 16.16 speed times the unit direction, and sx and sy shift it back to
        // pixels.
        int stepX = speed * dx / dist;
        int stepY = speed * dy / dist;

        int pLeft = hero.getLeft();
        int pTop = hero.getTop();
        int pRight = hero.getRight() - 1;
        int pBottom = hero.getBottom() - 1;
        int step = 1;
        boolean forward = stepX > 0;

        for (; step < maxSteps; step++) {
            int sx = ex + (step * stepX >> 16);
            int sy = ey + (step * stepY >> 16);
            if ((this.tileMap.findTileInRect(sx + pLeft, sy + pTop, sx + pRight, sy + pBottom, forward) & 0xff0000) != 0) {
                return false;
            }
            if (! Util.pointInRect(sx, sy, left, top, width, height)) {
                return false;
            }
        }
        if (step < minSteps) {
            return false;
        }
        enemy.velX = stepX;
        enemy.velY = stepY;
        enemy.stepCounter = (short) (step - 1);
        return true;
    }

    /**
     * Finds the first enemy past states 0 and 1 that overlaps the sprite at (x, y), or returns -1.
     */
    protected final int findEnemyAt(Sprite sprite, int x, int y)
    {
        for (int i = 0; i < enemyCount; i++) {
            Trigger unit;
            byte state;
            if ((state = (unit = enemies[i]).state) != 0) {
                if (state != 1) {
                    int ux = unit.fixedX >> 16;
                    int uy = unit.fixedY >> 16;
                    int dx = wrapDistance(ux, x);
                    if (Sprite.collides(sprite, 0, y, unit.spr, dx, uy)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Skips enemies still waiting in state 2. It does not call update, because updateEnemies
     * advances the animations.
     */
    protected final void drawEnemies()
    {
        Graphics g = GMIDlet.graphics;
        g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
        int offsetY = cameraY - this.hudHeight;
        for (int i = 0; i < enemyCount; i++) {
            Trigger unit;
            byte state;
            if ((state = (unit = enemies[i]).state) != 0) {
                if (state != 2) {
                    int x = (unit.fixedX >> 16);
                    int y = (unit.fixedY >> 16);
                    Sprite sprite = unit.spr;
                    int sx = relativeX(x);
                    int sy = y - offsetY;
                    if (touchesWorld(sprite, sx, sy)) {
                        sprite.draw(sx, sy);
                        if ((unit.flags & 2) != 0) {
                            // health bar centred under the HUD
                            short health = unit.timer;
                            short maxHealth = animStart[unit.index];
                            int barWidth = GameScreen3.screenWidth / 2;
                            g.setClip(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
                            Util.drawBar(g, (GameScreen3.screenWidth - barWidth) / 2, this.hudHeight + 3, barWidth, 6, 552968, 5111160, health, maxHealth);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the chain of edges, where each edge's successor is shapeData[shapeStart[edge]]. It
     * returns the first edge for which targetEdge lies between its own pointA and its successor's
     * pointA, inclusive. It gives -1 when it reaches a successor whose shapeLength is 0 without a
     * match.
     */
    public static int findAncestor(TileMap graph, int targetEdge, int startEdge)
    {
        int current = startEdge;
        while (true) {
            short firstPoint = graph.shapeData[graph.shapeStart[current]];
            short start = graph.pointA[firstPoint];
            short curStart = graph.pointA[current];
            int min = Math.min(start, curStart);
            int max = Math.max(start, curStart);

            if (targetEdge >= min) {
                if (targetEdge <= max) {
                    return current;
                }
            }

            if (graph.shapeLength[firstPoint] == 0) {
                break;
            } else {
                current = firstPoint;
            }
        }
        return -1;
    }

    /**
     * Moves moveDist along the path of points (pointA, pointB) from startPoint. Whole segments are
     * subtracted until the remainder fits in one. For example, from a segment of length 50 a
     * distance of 70 goes on to the next segment with 20 left. The call returns false when the
     * distance runs past a successor whose shapeLength is 0.
     */
    protected final boolean flash(TileMap graph, int startPoint, int moveDist)
    {
        int startLength = moveDist;
        int current = startPoint;

        short a;
        short b;
        short nStart;
        short nEnd;
        int totalLen;

        while (true) {
            short firstPoint = graph.shapeData[graph.shapeStart[current]];
            a = graph.pointA[current];
            b = graph.pointB[current];
            nStart = graph.pointA[firstPoint];
            nEnd = graph.pointB[firstPoint];
            int dx = nStart - a;
            int dy = nEnd - b;

            totalLen = Util.isqrt(dx * dx + dy * dy);
            if (startLength <= totalLen) {
                break;
            }
            if (graph.shapeLength[firstPoint] == 0) {
                return false;
            } else {
                current = firstPoint;
                startLength -= totalLen;
            }
        }
        // Each axis goes to Util.interpolate with the remaining distance and the segment length.
        int newX = Util.interpolate(a, nStart, startLength, totalLen);
        int newY = Util.interpolate(b, nEnd, startLength, totalLen);

        // Results go back through pathPointX, pathPointY, targetIndex2 and targetOffset2. Callers read
        // them right after a true return, before any other call overwrites them.
        this.pathPointX = newX;
        this.pathPointY = newY;
        this.targetIndex2 = (short)current;
        this.targetOffset2 = (short)startLength;
        return true;
    }

    /**
     * Starts the aura at (startX, startY) with a radius of 24 growing 6 per update, up to
     * endLength; startLength is not read.
     */
    protected final void addBossEffect(int startX, int startY, int startLength, int endLength)
    {
        this.auraGrow = 6;
        this.auraRadius = 24;
        this.auraMax = endLength;
        this.auraCenterX = startX;
        this.auraCenterY = startY;
    }

    /**
     * The actor's position plus its sprite offset must lie strictly inside the ring. For example,
     * with radius 30, a squared distance of 899 hits and 900 does not.
     */
    protected final boolean isHit(Sprite sprite, int x, int y)
    {
        if (this.auraRadius == 0) {
            return false;
        }
        int px = x + sprite.offsetX;
        int py = y + sprite.offsetY;
        int radiusSq = this.auraRadius * this.auraRadius;
        if (Util.distanceSquared(auraCenterX, auraCenterY, px, py) < radiusSq) {
            return true;
        }
        return false;
    }

    /**
     * Grows the ring and switches it off (radius 0) once it passes auraMax, or once all four
     * corners of the view lie within the ring. For example, with auraMax 100, a radius of 96 grows
     * to 102 and the aura ends.
     */
    protected final void updateAura()
    {
        if (this.auraRadius == 0) {
            return;
        }
        this.auraRadius += this.auraGrow;
        if (this.auraRadius <= this.auraMax) {
            int cx = this.auraCenterX;
            int cy = this.auraCenterY;
            int left = this.cameraX;
            int top = this.cameraY - this.hudHeight;
            int r2 = this.auraRadius * this.auraRadius;
            // keep growing while any view corner is still outside the ring
            if (Util.distanceSquared(cx, cy, left, top) > r2 ? true
                    : Util.distanceSquared(cx, cy, left + this.viewWidth, top) > r2 ? true
                    : Util.distanceSquared(cx, cy, left, top + this.viewHeight) > r2 ? true
                    : Util.distanceSquared(cx, cy, left + this.viewWidth, top + this.viewHeight) > r2) {
                return;
            }
        }
        this.auraRadius = 0;
    }

    /**
     * Clips to the world view below the HUD and draws the four colours as circles, each one pixel
     * larger on every side than the last, around the centre converted to view coordinates.
     */
    protected final void drawAura()
    {
        if (this.auraRadius == 0) {
            return;
        }
        Graphics g = GMIDlet.graphics;
        g.setClip(0, this.hudHeight, this.viewWidth, this.viewHeight);
        int cx = this.auraCenterX - this.cameraX;
        int cy = this.auraCenterY - (this.cameraY - this.hudHeight);
        int left = cx - this.auraRadius;
        int top = cy - this.auraRadius;
        int w = 2 * this.auraRadius;
        int h = 2 * this.auraRadius;
        for (int i = 0; i < auraColors.length; i++) {
            g.setColor(auraColors[i]);
            g.drawArc(left, top, w, h, 0, 360);
            left--;
            top--;
            w += 2;
            h += 2;
        }
    }
}
