/*
 * Runs a full-screen game canvas whose own thread first builds the renderer and game while drawing
 * a progress bar, then calls the game step about every 35 ms. Key events become flags in a shared
 * boolean array that the game reads, except while Game.menuState is 13, when digit and soft keys
 * drive multi-tap name entry for the high-score table. Painting switches from the loading screen
 * to the renderer once gameReady is set, and any nonzero quitting value ends the loop.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Set in the constructor to the canvas size rounded down to a multiple of 8.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Counts loading steps; drawLoading treats 10 as a full bar.
     */
    public static int loadProgress = 0;
    public static int quitting = 0;
    public static GarfieldMidlet midlet;
    private Game game;
    private static Thread loopThread;
    private TileRenderer renderer;
    public Image background;
    public boolean gameReady;
    public boolean strictDigits;
    public int tick;
    public static boolean debugEnabled;

    /**
     * Indices up to 14 hold game-action codes from getGameAction; 13, 14 and 15 are also given to
     * KEY_NUM0 and the -6 and -7 soft keys.
     */
    public boolean[] keys;
    private static int initStage = 2;

    public GameScreen(GarfieldMidlet midlet) {
        // Clearing the low three bits rounds down to a multiple of 8, so a 130-pixel height
        // becomes 128.
        screenHeight = getHeight() & ~7;
        screenWidth = getWidth() & ~7;
        GameScreen.midlet = midlet;
        loopThread = new Thread(this);
        keys = new boolean[16];
        tick = 0;
        try {
            background = Image.createImage("/ig.png");
        } catch (IOException ex) {
        }
        // Started last, after keys and background are set, because run and paint read them.
        loopThread.start();
    }

    protected void hideNotify() {
        midlet.paused = true;
    }

    protected void paint(Graphics g) {
        if (quitting == 1) {
            return;
        }
        System.gc();
        try {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            if (gameReady) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // Pixel data is drawn first, so the images from paintImages land on top of it.
                renderer.paintPixels(dg, 0, 0);
                renderer.paintImages(g);
            } else {
                drawLoading(g);
                Thread.sleep(5000);
            }
            Thread.sleep(100);
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Keys other than the special three are mapped with getGameAction, and only codes below 15 are
     * stored; any exception from the mapping is caught and printed.
     */
    private void setKeyState(int key, boolean pressed) {
        try {
            if (key == -6) {
                this.keys[14] = pressed;
                return;
            }
            if (key == -7) {
                this.keys[15] = pressed;
                return;
            }
            if (key == KEY_NUM0) {
                this.keys[13] = pressed;
                return;
            }
            int index = getGameAction(key);
            if (index < 15) {
                this.keys[index] = pressed;
            }
        } catch (Exception ex) {
            System.out.println("Erorr in SetPressed " + ex);
        }
    }

    protected void keyPressed(int key) {
        if (key == -10) {
            return;
        }
        if (gameReady) {
            // In menu state 13 the key goes only to name entry and never sets a flag in keys.
            if (Game.menuState == 13) {
                handleKey(key);
                return;
            }
            // Only digits 1 to 8 are filtered; 0 and 9 still reach setKeyState.
            if (!this.strictDigits && key > KEY_NUM0 && key < KEY_NUM9) {
                return;
            }
            if (this.strictDigits && Game.menuState == 18 && key > KEY_NUM0 && key < KEY_NUM9) {
                return;
            }
            setKeyState(key, true);
        }
    }

    /**
     * Key -6 stores the name and reloads the scores, -7 deletes, and 2 to 9 pick letters by
     * multi-tap; the name never grows past 3 characters.
     */
    public void handleKey(int key) {
        if (key == -6) {
            try {
                if (game.currentChar != ' ' && game.nameEntry.length() < 3) {
                    game.nameEntry = game.nameEntry + game.currentChar;
                }
                game.insertHighScore(game.nameEntry);
                game.loadHighScores();
                Game.menuState = 16;
                game.setSoftKeys(4);
                game.currentChar = ' ';
                game.releaseLevel();
                renderer.releaseImage(2);
                renderer.loadImage(2, "3");
            } catch (Exception ex) {
            }
        } else if (key == -7) {
            try {
                // With no pending letter, a name longer than one character loses its last
                // character; a shorter one is cleared.
                if (game.nameEntry.length() > 1 && game.currentChar == ' ') {
                    if (game.nameEntry.length() <= 3) {
                        game.nameEntry = game.nameEntry.substring(0, game.nameEntry.length() - 1);
                    }
                    game.charCycle = 0;
                } else if (game.currentChar != ' ') {
                    game.currentChar = ' ';
                    game.charCycle = 0;
                } else {
                    game.nameEntry = "";
                    game.currentChar = ' ';
                }
            } catch (Exception ex) {
            }
        } else if (key >= KEY_NUM2 && key <= KEY_NUM9) {
            if (game.nameEntry.length() >= 3) {
                return;
            }
            // Pressing a different digit restarts the cycle, so the pending letter starts at that
            // key's first character.
            if (game.lastKey != key) {
                game.lastKey = key;
                game.charCycle = 0;
            }
            if (!(key == KEY_NUM7 || key == KEY_NUM9)) {
                if (game.charCycle > 2) {
                    game.charCycle = 0;
                }
                if (key == KEY_NUM8) {
                    // Keys 8 and 9 are shifted one place because key 7 uses four characters: key 7
                    // reads 15 to 18, key 8 reads 19 to 21, key 9 reads 22 to 25.
                    game.currentChar = game.charSet.charAt((((key - KEY_NUM2) * 3) + game.charCycle) + 1);
                } else {
                    // Pressing 5 twice reads index 9, then 10, because charCycle advances after
                    // each read.
                    game.currentChar = game.charSet.charAt(((key - KEY_NUM2) * 3) + game.charCycle);
                }
            }
            if (key == KEY_NUM7 || key == KEY_NUM9) {
                if (game.charCycle > 3) {
                    game.charCycle = 0;
                }
                if (key == KEY_NUM9) {
                    game.currentChar = game.charSet.charAt((((key - KEY_NUM2) * 3) + game.charCycle) + 1);
                } else {
                    game.currentChar = game.charSet.charAt(((key - KEY_NUM2) * 3) + game.charCycle);
                }
            }
            game.charCycle++;
            game.lastKeyTime = System.currentTimeMillis();
        }
    }

    protected void keyReleased(int key) {
        // Releases are not filtered, so a flag is cleared even for keys keyPressed ignored.
        setKeyState(key, false);
    }

    public void run() {
        try {
            while (quitting == 0) {
                long now = System.currentTimeMillis();
                if (gameReady) {
                    game.run();
                } else if (initStage == 2) {
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                    // Repainting after each construction step lets the loading bar advance while
                    // the work runs on this thread.
                    loadProgress++;
                    repaint();
                    serviceRepaints();
                    renderer = new TileRenderer();
                    loadProgress++;
                    repaint();
                    serviceRepaints();
                    game = new Game(this, renderer);
                    loadProgress++;
                    repaint();
                    serviceRepaints();
                    game.load();
                    // Setting 10 fills the bar completely whatever steps came before.
                    loadProgress = 10;
                    game.score = 0;
                    game.lives = 99;
                    Game.menuIndex = 0;
                    gameReady = true;
                    // The loading image is dropped once the game is ready, so it can be collected.
                    background = null;
                    System.gc();
                    repaint();
                    serviceRepaints();
                }
                repaint();
                serviceRepaints();
                // Yields until 35 ms have passed since the iteration began, capping the loop near
                // 28 iterations per second.
                while (System.currentTimeMillis() - now < 35) {
                    Thread.yield();
                }
            }
        } catch (Exception e2) {
        }
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (background != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen.
            g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
        }
        g.setColor(16777215);
        g.drawRect(14, 128, 97, 10);
        g.setColor(16711680);
        // The bar width scales progress into 96 pixels, so progress 3 gives 28 pixels and progress
        // 10 gives 96.
        g.fillRect(15, 129, (loadProgress * 96) / 10, 9);
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
    }
}
