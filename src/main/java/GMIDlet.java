/*
 * Runs the MIDlet lifecycle and holds static state shared by the game: the Display, the current
 * screen, image tables and option bytes. startApp builds and starts a GameScreen on the first
 * start only, pauseApp forwards to hideNotify, and destroyApp stops the game. readImageSet and
 * loadImage decode length-prefixed image blocks from a DataInputStream with Image.createImage and
 * rethrow any failure unchecked through sneakyThrow. setOption ties option 2 to sound playback.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public final class GMIDlet extends MIDlet {


    public static final byte[] keyCodes = new byte[15];
    public static GMIDlet instance = null;
    public static Graphics graphics = null;

    private static GameScreen3 currentScreen = null;
    public static Display display = null;
    public static Image[] images = null;
    public static byte[] imageFlags = null;
    public static Image[] imageSet = null;
    public static byte[] soundBytes = null;   
    protected static byte[] flags = { 0, 0, 0, 0, 0, 1, 0 };

    protected final void startApp() {
        instance = this;
        // Display is null only on the first start, so a resume after pauseApp keeps the existing
        // screen and its thread.
        if (display == null) {
            display = Display.getDisplay(this);
            currentScreen = new GameScreen();
            currentScreen.startThread();
        }      
    }

    protected final void pauseApp() {
        if (currentScreen != null) {
            currentScreen.hideNotify();
        }    
    }

    protected final void destroyApp(boolean unconditional) {   
        currentScreen.stopGame();    
    }

    public static void allocateImages(int count) {
        images = new Image[19];
        imageFlags = new byte[images.length];    
    }

    /**
     * Layout: a header byte, a short size, that many image bytes, then, when (header & 2) is set,
     * a short frame count and a patch list for each later frame. imageFlags[slot] gets the frame
     * count, plus 128 when (header & 4) is set: 3 frames with that bit give 131, which Sprite
     * reads back as 131 & 127 = 3. Slots that already hold an image are kept.
     */
    public static void readImageSet(DataInputStream dataInputStream, Image[] images, byte[] imageFlags, int slot, int frameMode) {
        try {

            short frameBits = 0;
            byte header = dataInputStream.readByte();
            short size = dataInputStream.readShort();

            boolean single = false;
            // bit 2 clear marks a single image with no frame count or patches; frameMode is forced to
            // 0 so it takes the single-image path
            if ((header & 2) == 0) {
                single = true;
                frameMode = 0;
            }
            if (size == 0) {
                return;
            }

            byte[] bytes = new byte[size];
            dataInputStream.readFully(bytes);

            short frameCount = 1;
            if (!single) {
                frameCount = dataInputStream.readShort();
            }

            // a negative frameMode decodes every frame into consecutive slots from slot on; otherwise
            // only the first frame is decoded and any patch data stays unread
            if (frameMode < 0) {
                int count = slot;
                byte[] tempBytes = new byte[size];
                for (int frame = 0; frame < frameCount; ++frame) {                
                    frameBits |= 1 << frame + 8;                
                    // Each frame starts from a fresh copy of the first frame's bytes, so patches
                    // do not carry over between frames.
                    System.arraycopy(bytes, 0, tempBytes, 0, bytes.length);
                    if (frame > 0) {
                        // each further frame is the first one with some bytes patched
                        int patchCount;
                        // A count byte of 0 means a short count follows. Each patch is a short
                        // offset into the image bytes and the byte to store there.
                        if ((patchCount = dataInputStream.readUnsignedByte()) == 0) {
                            patchCount = dataInputStream.readShort();
                        }
                        for (int patch = 0; patch < patchCount; ++patch) {
                            tempBytes[dataInputStream.readShort()] = dataInputStream.readByte();
                        }
                    }
                    // Patches are read even for a filled slot, so the stream stays aligned for the
                    // next frame.
                    if (images[count] == null) {
                        images[count] = Image.createImage(tempBytes, 0, tempBytes.length);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                        }
                    }
                    ++count;
                }
            } else {
                frameBits = 256;
                if (images[slot] == null) {
                    Image image = Image.createImage(bytes, 0, bytes.length);

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                    images[slot] = image;
                }
            }

            imageFlags[slot] = (byte) frameCount;
            imageFlags[slot] = (byte) (imageFlags[slot] | frameBits);
            if ((header & 4) != 0) {
                imageFlags[slot] = (byte) (imageFlags[slot] | 128);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads a header byte that is ignored, a short size and that many bytes. A size of zero or
     * less returns null. slot is not used.
     */
    public static Image loadImage(DataInputStream dataInputStream, int slot) {
        Image image = null;
        try {
            dataInputStream.readByte();
            short size;
            if ((size = dataInputStream.readShort()) > 0) {
                byte[] bytes;
                dataInputStream.readFully(bytes = new byte[size], 0, size);
                image = Image.createImage(bytes, 0, bytes.length);

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

            return image;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void setOption(int index, int value) {

        byte previous = flags[index];
        flags[index] = (byte) value;
        // Option 2 drives sound: 0 stops the current sound, and turning it on from 0 plays event 0
        // only while GameScreen3.activeView is null.
        if (index == 2) {
            if (value == 0) {
                SoundPlayer.stopCurrent();
            } else if (previous == 0 && GameScreen3.activeView == null) {
                SoundPlayer.playEvent(0);
            }
        }
    }

    public static final byte getOption(int i) {
        return flags[i];
    }
    
    // ends the MIDlet from inside the game
    public static void quitApp() {
        // notifyDestroyed does not call destroyApp, so the game is stopped first.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void playTone() {
        try {
			// MIDI note 69 (A4) plays for 500 ms at volume 100; any failure is ignored.
			Manager.playTone(69, 500, 100);
		} catch (Exception e){
		}
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
