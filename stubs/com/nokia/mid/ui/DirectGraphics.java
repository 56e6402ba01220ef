// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves:
// draws 4-4-4 RGB pixels (format 444) through MIDP's Graphics.drawRGB, kept to the Graphics clip.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Ignores transparency, manipulation and format and always reads opaque 4-4-4 RGB, whereas
     * Nokia's API applies the given flips, rotations and pixel format.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format) {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (right <= left || bottom <= top) {
            return;
        }
        int w = right - left;
        int[] rgb = new int[w * (bottom - top)];
        for (int row = top; row < bottom; row++) {
            int src = offset + (row - y) * scanlength + (left - x);
            int dst = (row - top) * w;
            for (int col = 0; col < w; col++) {
                int p = pixels[src + col];
                rgb[dst + col] = 0xff000000 | ((p >> 8) & 0xf) * 0x110000 | ((p >> 4) & 0xf) * 0x1100 | (p & 0xf) * 0x11;
            }
        }
        g.drawRGB(rgb, 0, w, left, top, w, bottom - top, false);
    }
}
