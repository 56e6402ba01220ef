/*
 * Checks the tile renderer's sprite drawing pixel by pixel without running the game. Each paint
 * builds a fresh renderer over an empty 32x32 map, queues one sprite, paints the frame into an
 * image and reads its pixels back. The tests cover flips, clipping at the buffer's edges, colours
 * taken from the upper palette indexes, and a full command queue refusing a further image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DirectUtils;

/** The renderer's sprites: flips and clipping at the buffer's edges, read back from what it paints. */
public class RendererTest {
    static final int BLACK = 0xff000000, RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    @BeforeClass
    public static void device() throws Exception {
        Phone.start();
    }

    /** Paints one 3x2 sprite (red green blue / blue blue clear) over a black 32x32 map and returns the screen. */
    static int[] paint(int x, int y, int flip) {
        // With a 12-bit palette, 0xf00, 0x0f0 and 0x00f paint red, green and blue.
        return paint(x, y, flip, new byte[] {1, 3, 2, 0, 0, 1, 2, 3, 3, 3, 0}, new short[] {0, 0xf00, 0x0f0, 0x00f});
    }

    static int[] paint(int x, int y, int flip, byte[] sprite, short[] palette) {
        TileRenderer r = new TileRenderer();
        r.acquire(2, 2);
        r.map = new short[16];
        r.mapWidth = 4;
        r.mapPixelWidth = 32;
        r.mapPixelHeight = 32;
        r.tileIndex = new byte[0];
        r.tileData = new byte[64];
        // Palette slot 0 is left black for the map, so the sprite's colours come from slot 1.
        r.palettes = new short[][] {{0}, palette};
        r.sprites = new byte[][] {sprite};
        r.moveTo(0, 0);
        r.beginFrame();
        r.drawSprite(x, y, 0, 1, flip);
        Image image = Image.createImage(32, 32);
        r.paintPixels(DirectUtils.getDirectGraphics(image.getGraphics()), 0, 0);
        int[] rgb = new int[32 * 32];
        image.getRGB(rgb, 0, 32, 0, 0, 32, 32);
        return rgb;
    }

    static void assertRow(int[] rgb, int x, int y, int... colours) {
        for (int i = 0; i < colours.length; i++) {
            // The alpha bits are forced on, so a pixel is compared on its colour alone.
            assertEquals("pixel " + (x + i) + "," + y, colours[i], rgb[x + i + y * 32] | 0xff000000);
        }
    }

    @Test
    public void spritesDrawAsStoredMirroredAndTurned() {
        int[] plain = paint(4, 4, 0);
        assertRow(plain, 3, 4, BLACK, RED, GREEN, BLUE, BLACK);
        assertRow(plain, 3, 5, BLACK, BLUE, BLUE, BLACK);
        // Mirroring puts the sprite to the left of x: blue, green and red end at x 3 instead of
        // starting at 4.
        int[] mirrored = paint(4, 4, 4);
        assertRow(mirrored, 1, 4, BLUE, GREEN, RED, BLACK);
        assertRow(mirrored, 1, 5, BLACK, BLUE, BLUE, BLACK);
        // Flipping vertically draws the rows above y, at 2 and 3, in reverse order.
        int[] upsideDown = paint(4, 4, 2);
        assertRow(upsideDown, 1, 2, BLACK, BLUE, BLUE);
        assertRow(upsideDown, 1, 3, BLUE, GREEN, RED);
        // Turning draws the 3x2 sprite as 2 wide and 3 tall, from x 2 and y 4.
        int[] turned = paint(4, 4, 1);
        assertRow(turned, 2, 4, BLUE, RED);
        assertRow(turned, 2, 5, BLUE, GREEN);
        assertRow(turned, 2, 6, BLACK, BLUE);
    }

    @Test
    public void spritesAreClippedAtTheBufferEdgesWithoutWrapping() {
        int[] left = paint(-1, 4, 0);
        // At x -1 the red column is cut off, and nothing wraps round to the right edge at 29 to
        // 31.
        assertRow(left, 0, 4, GREEN, BLUE, BLACK);
        assertRow(left, 29, 4, BLACK, BLACK, BLACK);
        int[] bottom = paint(8, 31, 0);
        assertRow(bottom, 8, 31, RED, GREEN, BLUE);
        // At y 31 only the first row fits, and the second row does not reappear on row 0.
        assertRow(bottom, 8, 0, BLACK, BLACK, BLACK);
    }

    @Test
    public void colourIndexesFrom128UpDrawFromTheUpperPalette() {
        short[] palette = new short[256];
        palette[200] = 0xf00;
        // The byte 200 is -56 as a signed Java byte, yet the colour still comes from palette entry
        // 200.
        assertRow(paint(4, 4, 0, new byte[] {1, 1, 1, 0, 0, (byte) 200}, palette), 3, 4, BLACK, RED, BLACK);
    }

    @Test
    public void aFullQueueTakesNoMoreImages() {
        TileRenderer r = new TileRenderer();
        r.acquire(2, 2);
        r.beginFrame();
        for (int i = 0; i < 85; i++) {
            r.addChar(0, 0, 'A', 0, 0);
        }
        r.drawImage(10, 10, 0, 0, 20);
        // 85 characters at 6 shorts each fill 510 shorts, and the image that follows adds nothing.
        assertEquals(510, TileRenderer.commandCount);
    }
}
