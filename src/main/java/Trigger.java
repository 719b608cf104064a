/**
 * A trigger read from an area file (TileMap.readTriggers) that also serves as the live unit it
 * spawns. Positions in fixedX, fixedY and velocities are 16.16 fixed point; startX, startY are
 * pixels. Rect and path indexes of -1 mean none.
 */
public final class Trigger {

    // read from the area file
    /** trigger type */
    byte kind;
    /** sprite created by createSprite */
    short spriteId;
    short startX;
    short startY;
    /** type-specific value; bit 0 is copied to variant */
    byte param;
    byte variant;
    byte subtype;
    /** flag 2: fires at any heading and shows a health bar */
    byte flags;
    /** rect in TileMap.rects: patrol area, beam area or exit */
    short rectIndex;
    /** rect that wakes the unit up, -1 for "on screen" */
    short zoneId;
    short delay;
    /** first path edge, -1 for none */
    short pathStart;

    // live state
    byte state;
    /** row in the GameScreen2 unit tables (Playfield.pickIndex of kind) */
    byte index;
    int fixedX;
    int fixedY;
    int velX;
    int velY;
    /** health, or a countdown while waiting */
    short timer;
    short moveTimer;
    short shotTimer;
    /** ticks between shots */
    short speed;
    short stepCounter;
    short pathIndex;
    short pathOffset;
    Sprite spr;

    /**
     * A new sprite of spriteId placed at the start position, running its first sequence if it
     * has one.
     */
    final Sprite createSprite() {
        Sprite sprite = new Sprite(spriteId);
        // startX and startY are pixels and go straight into the sprite offset; fixedX and fixedY
        // are not touched here.
        sprite.offsetX = startX;
        sprite.offsetY = startY;
        // A sprite with no sequences is returned without starting one.
        if (sprite.getSequenceCount() > 0) {
            sprite.startSequence(0);
        }
        return sprite;
    }
}
