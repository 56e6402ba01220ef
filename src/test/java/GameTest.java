/*
 * Drives one player's session through the emulated game from the sound prompt and main menu,
 * through every level, the name entry and quitting. JUnit runs the tests in name order, and each
 * test starts where the last one left the game. Helpers press keys through Phone and poll the
 * game's static fields until it reaches the expected menu state or position. The last test quits
 * the game, so any test added after it finds the MIDlet closed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's run through the game, in order: the game's state is static. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void start() throws Exception {
        // Phone.start returns at once if the MIDlet is already running, so this class can share
        // the emulator with other test classes.
        Phone.start();
    }

    static int menu() throws Exception {
        return Phone.num("Game", "menuState");
    }

    static int[] player() throws Exception {
        return Phone.player();
    }

    /** Right or left in a sliding menu until the item is shown. */
    static void browseTo(int index) throws Exception {
        // Capped at eight presses so a menu that never reaches the index fails the assertion below
        // instead of looping forever.
        for (int step = 0; step < 8 && Phone.num("Game", "menuIndex") != index; step++) {
            // Picks the shorter way round a six-item ring: from 0 to 5, (5 - 0 + 6) % 6 is 5,
            // which is over 3, so one LEFT press wraps there; from 0 to 3 the result is 3, so
            // RIGHT is pressed.
            Phone.press((index - Phone.num("Game", "menuIndex") + 6) % 6 <= 3 ? Phone.RIGHT : Phone.LEFT);
            // Waits for slideDirection to read 99 before the index is checked again; an earlier
            // check would see the index mid-slide and press again.
            Phone.waitFor(() -> (Integer) Phone.get(Phone.game(), "slideDirection") == 99, 10);
        }
        assertEquals(index, Phone.num("Game", "menuIndex"));
    }

    /** Holds right until the check passes; closes messages with fire on the way, as a player does. */
    static void walkRightUntil(Phone.Check check) throws Exception {
        // Right stays held for the whole walk, and the caller sees it released on return.
        Phone.down(Phone.RIGHT);
        Phone.waitFor(() -> {
            // While a message is shown, right does not move the player (see b05), so fire closes
            // the message and right is pressed again to resume the walk.
            if ((Boolean) Phone.get(Phone.game(), "messageVisible")) {
                Phone.press(Phone.FIRE);
                Phone.down(Phone.RIGHT);
            }
            return check.ok();
        }, 60);
        Phone.up(Phone.RIGHT);
    }

    static void jumpAt(int x) throws Exception {
        walkRightUntil(() -> player()[0] >= x);
        // Right is still held when this returns, so the jump carries forward; a later
        // walkRightUntil releases it, or the caller must release it itself (see d01).
        Phone.down(Phone.RIGHT);
        Phone.press(Phone.UP);
    }

    /**
     * Reads the first three ints of record 1 in the savedata store; b03 shows the level first and
     * then the player's x at the checkpoint.
     */
    static int[] savedInts() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("savedata")));
        int[] values = new int[3];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    static boolean hasSave() {
        try {
            // Opening a store that does not exist throws in MIDP, so any exception here means no
            // save yet.
            return Phone.record("savedata") != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits for the tally to count up, then goes on with fire. */
    static void passTally() throws Exception {
        Phone.waitMenu(18);
        // Three seconds lets the count-up finish before fire moves on.
        Thread.sleep(3000);
        Phone.press(Phone.FIRE);
    }

    /** Goes on from the story with fire and waits for the next level to start. */
    static void passStory() throws Exception {
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        // Menu state 17 with the player back at x 32 is the state each level reaches once it is
        // playing.
        Phone.waitFor(() -> player() != null && player()[0] == 32 && menu() == 17, 60);
    }

    @Test
    public void a01_startShowsTheLoadingScreenThenTheSoundPrompt() throws Exception {
        // Phone.start has already waited for gameReady, so loadProgress has reached 10 by now.
        assertEquals(10, Phone.num("GameScreen", "loadProgress"));
        // Menu state 14 is the sound prompt, whose soft keys read Yes and No.
        Phone.waitMenu(14);
        assertEquals("Yes", Phone.get("Game", "leftSoftKey"));
        assertEquals("No", Phone.get("Game", "rightSoftKey"));
    }

    @Test
    public void a02_soundYesPlaysTheTuneAndIsSaved() throws Exception {
        Phone.press(Phone.LEFT_SOFT, 12);
        assertEquals(1, Phone.num("Game", "soundOn"));
        assertNotNull(Phone.get(Phone.game(), "sound"));
        // The settings record holds the unlocked level, the sound flag and the volume between its
        // marks, in the format y01 reads back: here level 0, sound on, volume 10.
        assertEquals("0~1!10@", new String(Phone.record("GAR")));
    }

    @Test
    public void a03_titleThenTheMainMenuBrowsedBothWays() throws Exception {
        Phone.press(Phone.FIRE, 0);
        // Leaving the title stops the tune and drops the sound object.
        assertNull(Phone.get(Phone.game(), "sound"));
        Phone.press(Phone.RIGHT);
        Phone.waitFor(() -> Phone.num("Game", "menuIndex") == 1, 10);
        browseTo(0);
        Phone.press(Phone.LEFT);
        // LEFT from item 0 wraps to the last of the six items.
        Phone.waitFor(() -> Phone.num("Game", "menuIndex") == 5, 10);
        browseTo(0);
    }

    @Test
    public void a04_instructionsScrollThenAboutAndBack() throws Exception {
        browseTo(1);
        Phone.press(Phone.FIRE, 7);
        // Section 5 holds the instructions and five lines show at a time, so the last scroll
        // offset is the line count minus five.
        int last = ((String[]) Phone.call(Phone.game(), "readMessages", 5)).length - 5;
        for (int offset = 0; offset <= last; offset++) {
            int shown = offset;
            Phone.waitFor(() -> Phone.num("Game", "scrollOffset") == shown, 10);
            // Down is held at every offset but the last; there, up is held to check that scrolling
            // back works.
            int key = offset < last ? Phone.DOWN : Phone.UP;
            Phone.down(key);
            // While the key is held, the renderer's queue must stay within 504 shorts in every
            // sampled frame.
            assertTrue(Phone.mostCommands() <= 504);
            Phone.up(key);
        }
        // After the final up key the view has moved back one line.
        Phone.waitFor(() -> Phone.num("Game", "scrollOffset") == last - 1, 10);
        Phone.press(Phone.RIGHT_SOFT, 0);
        browseTo(4);
        Phone.press(Phone.FIRE, 8);
        Phone.press(Phone.RIGHT_SOFT, 0);
    }

    @Test
    public void a05_highScoresShowTheSavedTable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String[] names = {"ANN", "BOB", "CAT", "DAN"};
        for (int rank = 0; rank < 4; rank++) {
            out.writeUTF(names[rank]);
            // Scores are written as shorts in descending order: 400, 300, 200, 100.
            out.writeShort(400 - rank * 100);
        }
        RecordStore store = RecordStore.openRecordStore("scores", true);
        // The game reads record 1 of this store, and this table must be the one it loads.
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        browseTo(2);
        Phone.press(Phone.FIRE, 11);
        assertArrayEquals(names, (String[]) Phone.get("Game", "highScoreNames"));
        assertArrayEquals(new short[] {400, 300, 200, 100}, (short[]) Phone.get("Game", "highScores"));
        Phone.press(Phone.RIGHT_SOFT, 0);
    }

    @Test
    public void a06_resetScoresOnlyAfterConfirming() throws Exception {
        browseTo(3);
        Phone.press(Phone.FIRE, 4);
        Phone.press(Phone.FIRE, 10);
        // The right soft key declines the reset, so the top score of 400 stays.
        Phone.press(Phone.RIGHT_SOFT, 4);
        assertEquals(400, ((short[]) Phone.get("Game", "highScores"))[0]);
        Phone.press(Phone.FIRE, 10);
        // The left soft key confirms: every name becomes XXX, and the record holds zero scores.
        Phone.press(Phone.LEFT_SOFT, 11);
        assertArrayEquals(new String[] {"XXX", "XXX", "XXX", "XXX"}, (String[]) Phone.get("Game", "highScoreNames"));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("scores")));
        assertEquals("XXX", in.readUTF());
        assertEquals(0, in.readShort());
        Phone.press(Phone.RIGHT_SOFT, 0);
    }

    @Test
    public void a07_exitAsksFirstAndNoStays() throws Exception {
        browseTo(5);
        Phone.press(Phone.FIRE, 9);
        // Declining the exit leaves quitting at 0 and the game running; z01 takes the other
        // answer.
        Phone.press(Phone.RIGHT_SOFT, 0);
        assertEquals(0, Phone.num("GameScreen", "quitting"));
    }

    @Test
    public void b01_newGameShowsTheIntroThenLevel0() throws Exception {
        browseTo(0);
        Phone.press(Phone.FIRE);
        // While the intro plays, menuIndex reads 3 and player is still null.
        Phone.waitFor(() -> Phone.num("Game", "menuIndex") == 3, 10);
        Thread.sleep(1000);
        assertNull(player());
        // The intro screens must also keep the renderer's queue within 504 shorts.
        assertTrue(Phone.mostCommands() <= 504);
        Phone.press(Phone.FIRE);
        // The level is running once the player stands at x 48 and skipLoad has gone back to 0.
        Phone.waitFor(() -> player() != null && player()[0] == 48 && Phone.num("Game", "skipLoad") == 0, 60);
        assertEquals(0, Phone.num("Game", "level"));
        // Player slot 4 starts at 3, and nothing has been saved before the first checkpoint.
        assertEquals(3, player()[4]);
        assertFalse(hasSave());
    }

    @Test
    public void b02_shootingStunsTheWalker() throws Exception {
        Thread.sleep(1000);
        Phone.press(Phone.FIRE);
        // Player slot 18 counts the enemies dealt with, and slot 9 of the walker's object row
        // turns to 1.
        Phone.waitFor(() -> player()[18] == 1, 10);
        assertEquals(1, ((int[][]) Phone.get("Game", "objects"))[3][9]);
    }

    @Test
    public void b03_theCheckpointSavesTheGame() throws Exception {
        walkRightUntil(GameTest::hasSave);
        int[] saved = savedInts();
        assertEquals(0, saved[0]);
        // The checkpoint records level 0, the player's x when it fired (between 140 and 180) and
        // 165 as the third value.
        assertTrue(saved[1] > 140 && saved[1] < 180);
        assertEquals(165, saved[2]);
    }

    @Test
    public void b04_thePitEndsTheGameAndContinueGoesBackToTheCheckpoint() throws Exception {
        int[] saved = savedInts();
        // Walking left from the checkpoint drops the player into the pit, which leads to menu
        // state 6 with a Yes soft key.
        Phone.down(Phone.LEFT);
        Phone.waitMenu(6);
        Phone.up(Phone.LEFT);
        assertEquals("Yes", Phone.get("Game", "leftSoftKey"));
        Phone.press(Phone.LEFT_SOFT);
        // Continuing puts the player back at the checkpoint x read from the save, with slot 4 at 3
        // again and the count in slot 18 still 1.
        Phone.waitFor(() -> menu() == 17 && player() != null && player()[0] == saved[1], 60);
        assertEquals(3, player()[4]);
        assertEquals(1, player()[18]);
    }

    @Test
    public void b05_aHintStopsThePlayerUntilFire() throws Exception {
        Phone.down(Phone.RIGHT);
        Phone.waitFor(() -> (Boolean) Phone.get(Phone.game(), "messageVisible"), 30);
        Phone.up(Phone.RIGHT);
        // The hint is message variant 1.
        assertEquals(1, Phone.num("Game", "messageVariant"));
        Thread.sleep(1000);
        int x = player()[0];
        Phone.press(Phone.RIGHT);
        // While the hint shows, a right press leaves the player's x unchanged.
        assertEquals(x, player()[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !(Boolean) Phone.get(Phone.game(), "messageVisible"), 10);
    }

    @Test
    public void b06_pickupsCountAndAmmoRefills() throws Exception {
        walkRightUntil(() -> player()[0] >= 240);
        int[] p = player();
        // By x 240, pickup slots 15 to 17 each read 1, and slot 7 has refilled to 9.
        assertEquals(1, p[15]);
        assertEquals(1, p[16]);
        assertEquals(1, p[17]);
        assertEquals(9, p[7]);
    }

    @Test
    public void b07_jumpOntoTheLedgeForBothTargets() throws Exception {
        jumpAt(255);
        walkRightUntil(() -> player()[0] >= 380);
        // On the ledge the player's y is 149, and slot 19 counts both targets.
        assertEquals(149, player()[1]);
        assertEquals(2, player()[19]);
    }

    @Test
    public void b08_stompTheWalkerBelowTheLedge() throws Exception {
        // Slot 18 reaches 2 once the walker below the ledge has been stomped.
        walkRightUntil(() -> player()[18] == 2);
        assertEquals(1, ((int[][]) Phone.get("Game", "objects"))[12][9]);
    }

    @Test
    public void b09_theExitEndsTheLevelWithTheTallyAndTheStory() throws Exception {
        walkRightUntil(() -> menu() == 18);
        // The level number has already moved on to 1 by the time the tally shows.
        assertEquals(1, Phone.num("Game", "level"));
        passTally();
        Phone.waitFor(() -> Phone.num("Game", "score") == 75, 10);
        passStory();
        assertEquals(75, player()[8]);
        // After the level, the settings record shows level 1 unlocked.
        assertEquals("1~1!10@", new String(Phone.record("GAR")));
    }

    @Test
    public void c01_pauseThenContinue() throws Exception {
        int x = player()[0];
        // The right soft key opens the pause menu (state 1) at item 0, which resumes the level
        // where it was.
        Phone.press(Phone.RIGHT_SOFT, 1);
        assertEquals(0, Phone.num("Game", "menuIndex"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> menu() == 17 && Phone.num("Game", "skipLoad") == 0, 20);
        assertEquals(1, Phone.num("Game", "level"));
        assertEquals(x, player()[0]);
    }

    @Test
    public void c02_theSwitchBringsItsPlatform() throws Exception {
        // Walking on until player slot 12 turns to 1 works the switch; the platform it brings is
        // then reached with a jump at x 50.
        walkRightUntil(() -> player()[12] == 1);
        jumpAt(50);
        walkRightUntil(() -> player()[0] >= 150);
        assertEquals(129, player()[1]);
        assertEquals(1, player()[19]);
    }

    @Test
    public void c03_jumpTheFireAndTheCrawlerToTheExit() throws Exception {
        jumpAt(250);
        jumpAt(410);
        walkRightUntil(() -> menu() == 18);
        // Both hazards are cleared without losing any of the 3 in slot 4.
        assertEquals(3, player()[4]);
        passTally();
        passStory();
        assertEquals(2, Phone.num("Game", "level"));
    }

    @Test
    public void c04_quitFromThePauseMenuAsksFirst() throws Exception {
        Phone.press(Phone.RIGHT_SOFT, 1);
        browseTo(1);
        // Item 1 asks first (state 5); the right soft key declines and returns to the pause menu,
        // and item 0 resumes play.
        Phone.press(Phone.FIRE, 5);
        Phone.press(Phone.RIGHT_SOFT, 1);
        browseTo(0);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> menu() == 17 && Phone.num("Game", "skipLoad") == 0, 20);
    }

    @Test
    public void d01_levels2And3ThenTheEndingAndTheNameEntry() throws Exception {
        walkRightUntil(() -> menu() == 18);
        passTally();
        passStory();
        assertEquals(3, Phone.num("Game", "level"));
        // Making the table 500, 100, 60, 10 means the final score of 100 ranks second.
        Phone.set("Game", "highScores", new short[] {500, 100, 60, 10});
        jumpAt(140);
        // The jump at x 140 finishes level 3; right stays held from jumpAt, so it is released once
        // the level counter reads 4.
        Phone.waitFor(() -> Phone.num("Game", "level") == 4, 60);
        Phone.up(Phone.RIGHT);
        // Waits out the ending before fire goes on to the screen whose left soft key reads Next.
        Thread.sleep(6000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.get("Game", "leftSoftKey").equals("Next"), 20);
        Thread.sleep(3000);
        Phone.press(Phone.FIRE, 13);
        assertEquals(1, Phone.num("Game", "newScoreRank"));
        // The new 100 goes in at rank 1 ahead of the old 100, which moves down with 60, and 10
        // falls off the table.
        assertArrayEquals(new short[] {500, 100, 100, 60}, (short[]) Phone.get("Game", "highScores"));
    }

    /**
     * Holds a key for only 60 ms, far shorter than press, so repeated taps of one key stay on one
     * letter.
     */
    static void tap(int key) throws Exception {
        Phone.down(key);
        Thread.sleep(60);
        Phone.up(key);
        Thread.sleep(60);
    }

    @Test
    public void d02_nameEntryMultiTapClearAndOk() throws Exception {
        Object game = Phone.game();
        tap('2');
        // Two taps on key 2 give its second letter, B.
        tap('2');
        assertEquals('B', Phone.get(game, "currentChar"));
        // A different key starts a new letter: 3 gives D.
        tap('3');
        assertEquals('D', Phone.get(game, "currentChar"));
        // The right soft key clears the pending letter to a space.
        tap(Phone.RIGHT_SOFT);
        assertEquals(' ', Phone.get(game, "currentChar"));
        tap('5');
        assertEquals('J', Phone.get(game, "currentChar"));
        // The pending J is committed to the name after a pause with no key.
        Phone.waitFor(() -> "J".equals(Phone.get(game, "nameEntry")), 10);
        tap('7');
        tap('7');
        tap('7');
        // Four taps on 7 cycle to S.
        tap('7');
        assertEquals('S', Phone.get(game, "currentChar"));
        tap(Phone.LEFT_SOFT);
        Phone.waitMenu(16);
        // OK stores the name at the new rank; rank 0 still reads XXX because d01 changed only the
        // scores after a06 reset the names.
        assertEquals("JS", ((String[]) Phone.get("Game", "highScoreNames"))[1]);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("scores")));
        assertEquals("XXX", in.readUTF());
        assertEquals(500, in.readShort());
        assertEquals("JS", in.readUTF());
        assertEquals(Phone.num("Game", "score"), in.readShort());
        Phone.press(Phone.FIRE, 0);
    }

    @Test
    public void e01_gameOverWithoutContinuingShowsTheScore() throws Exception {
        browseTo(0);
        Phone.press(Phone.FIRE);
        Thread.sleep(1500);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> player() != null && player()[0] == 48 && Phone.num("Game", "skipLoad") == 0, 60);
        Phone.down(Phone.LEFT);
        Phone.waitMenu(6);
        Phone.up(Phone.LEFT);
        // Declining to continue skips to the final screen, and the session's score leaves as 0.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> Phone.get("Game", "leftSoftKey").equals("Next"), 20);
        Thread.sleep(1500);
        Phone.press(Phone.FIRE, 0);
        assertEquals(0, Phone.num("Game", "score"));
    }

    @Test
    public void y01_theSettingsRecordIsReadBack() throws Exception {
        RecordStore store = RecordStore.openRecordStore("GAR", false);
        // Overwrites record 1 of the settings store; the game reads it back as unlocked level 3,
        // sound off and volume 7.
        byte[] data = "3~0!7@".getBytes();
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        Phone.call(Phone.game(), "loadSettings");
        assertEquals(3, Phone.num("Game", "unlockedLevel"));
        assertEquals(0, Phone.num("Game", "soundOn"));
        assertEquals(7, Phone.num("Game", "volume"));
    }

    @Test
    public void y02_eachMessagesSectionIsFoundThroughItsTable() throws Exception {
        // Line counts of sections 0 to 6; each section is read separately through readMessages.
        int[] counts = {6, 4, 4, 3, 8, 7, 6};
        for (int section = 0; section < counts.length; section++) {
            assertEquals(counts[section], ((String[]) Phone.call(Phone.game(), "readMessages", section)).length);
        }
        assertEquals("Arrows: move", ((String[]) Phone.call(Phone.game(), "readMessages", 5))[0]);
        assertEquals("The end.", ((String[]) Phone.call(Phone.game(), "readMessages", 4))[7]);
    }

    @Test
    public void z01_exitQuitsAfterYes() throws Exception {
        // Saying yes sets quitting to 1, so this test runs last in name order.
        browseTo(5);
        Phone.press(Phone.FIRE, 9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> Phone.num("GameScreen", "quitting") == 1, 10);
    }
}
