/*
 * Drives the online build of the game against a local Python game server through one ordered
 * sequence of tests that share a single game run. Class setup starts the server on a free port,
 * writes a copy of the online jad pointed at that port, starts the game and presses through the
 * splashes to the sound prompt. Each test then walks menus by command id and waits on screen ids,
 * leaving the game on a screen the next test starts from. The static log gathers every emulator
 * log message so the last test can find the lobby address the game handed on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;

/**
 * Jobs 13 and 14: the operator build (FF42D-online.jad, OPERATORCOMMUNITY SPR) against the stand-in
 * server stubs/gameserver.py on 127.0.0.1. The tests run in name order on one run of the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    /**
     * Started once for the class; f_serverDownShowsTheFailureScreens kills it early, so later
     * tests cannot reach it.
     */
    static Process server;
    /**
     * Filled by the appender registered in setup, one message per line, and searched by the lobby
     * test.
     */
    static final StringBuffer log = new StringBuffer();

    @BeforeClass
    public static void startServerAndGame() throws Exception {
        // Port 0 lets the server pick a free port; the two titles are what the recommended-games
        // test expects back, in this order, and error output is merged into the stream read below.
        server = new ProcessBuilder("python3", "stubs/gameserver.py", "--port", "0", "--title", "Road Kings",
                "--title", "Night Drift").redirectErrorStream(true).start();
        // Blocks until the server prints its first line and keeps what follows the last colon as
        // the port; a line ending ":40123" yields "40123".
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replaceAll(".*:", "");
        File jad = new File("target/online-test.jad");
        String text = new String(Files.readAllBytes(new File("src/main/jad/FF42D-online.jad").toPath()), "UTF-8");
        // Only the copy under target gets the new port; the source jad is left as it is.
        Files.write(jad.toPath(), text.replace("127.0.0.1:8642", "127.0.0.1:" + port).getBytes("UTF-8"));
        // Registered before the game starts, so log lines from the whole run are caught.
        Logger.addAppender(event -> log.append(event.getMessage()).append('\n'));
        GameRun.start(jad.getPath());
        GameRun.waitFor("the splash screens", 20000, () -> MainGameCanvas.gameState == 7);
        // FIRE skips splash screens until screen 1, the sound prompt; this loop has no time limit
        // of its own.
        while (!GameRun.onScreen(1)) {
            GameRun.press(GameRun.FIRE);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /**
     * Waits 800 ms after each key so consecutive presses count as separate characters; type('2',
     * '3') gives "AD" in the nickname field.
     */
    static void type(char... keys) {
        for (char key : keys) {
            GameRun.press(key);
            GameRun.pause(800);
        }
    }

    @Test
    public void a_unknownUserRegistersANickname() {
        // Starts on the sound prompt left by setup; a fresh server answers the lookup with screen
        // 46.
        GameRun.choose(511);
        GameRun.waitFor("the lookup's answer: not registered", 5000, () -> GameRun.onScreen(46));
        GameRun.open(45);
        // The server refuses an empty nickname, and the form comes back.
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the refusal", 5000, () -> GameRun.onScreen(53));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the form again", 3000, () -> GameRun.onScreen(45));
        type('2', '3');
        // UP moves input to the password field, so '4' and '5' land there as "45".
        GameRun.press(GameRun.UP);
        type('4', '5');
        assertEquals("AD", GameRoomTask.nicknameInput.toString());
        assertEquals("45", GameRoomTask.passwordInput.toString());
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("registration done", 5000, () -> GameRun.onScreen(61));
        assertEquals("AD", GameRoomTask.storedNickname);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
    }

    @Test
    public void b_lookupFindsTheRegisteredNickname() {
        GameRun.cheat(9473);
        // Clearing the stored nickname before command 555 means the name can only come back from
        // the server, which holds it since a_unknownUserRegistersANickname.
        GameRoomTask.storedNickname = null;
        MainGameCanvas.menuScreen.handleCommand(555);
        GameRun.waitFor("the lookup's answer: welcome back", 5000, () -> GameRun.onScreen(47));
        assertEquals("AD", GameRoomTask.storedNickname);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
    }

    @Test
    public void c_submittedScoreIsListed() {
        GameRun.cheat(7668);
        GameRun.open(43);
        GameRun.choose(557);
        GameRun.waitFor("score accepted", 5000, () -> GameRun.onScreen(57));
        // Screen 57 shows only after the submit, and the score sent is 1000.
        assertEquals(1000, GameRoomTask.savedScore);
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the main menu", 3000, () -> GameRun.onScreen(0));
        GameRun.open(43);
        GameRun.choose(559);
        GameRun.waitFor("the high scores", 5000, () -> GameRun.onScreen(44));
        // As the assertions read them: charWidth holds the entry count, lines the names, bodyPos
        // the scores and animDelay the player's rank, so the board holds just the score from this
        // run.
        assertEquals(1, GameRoomTask.scoreBoard.charWidth);
        assertEquals("AD", GameRoomTask.scoreBoard.lines[0]);
        assertEquals(1000, GameRoomTask.scoreBoard.bodyPos[0]);
        assertEquals("the player's rank", 1, GameRoomTask.scoreBoard.animDelay);
        GameRun.press(GameRun.SOFT_RIGHT);
        GameRun.waitFor("the game room", 3000, () -> GameRun.onScreen(43));
    }

    @Test
    public void d_rateTheGame() {
        GameRun.choose(564);
        GameRun.waitFor("the ratings", 3000, () -> GameRun.onScreen(55));
        GameRun.choose(554);
        GameRun.waitFor("the rating's thanks", 5000, () -> GameRun.onScreen(49));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the game room", 3000, () -> GameRun.onScreen(43));
    }

    @Test
    public void e_recommendedGames() {
        GameRun.choose(552);
        GameRun.waitFor("the recommended games", 5000, () -> GameRun.onScreen(59));
        // The titles come from the --title options in setup, in that order.
        assertEquals("[Road Kings, Night Drift]", GameRoomTask.recommendedGames.toString());
        String shown = java.util.Arrays.toString(MainGameCanvas.menuScreen.lines);
        // The menu text joins them with a comma and no space.
        assertTrue(shown, shown.contains("Road Kings,Night Drift"));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the game room", 3000, () -> GameRun.onScreen(43));
    }

    @Test
    public void f_serverDownShowsTheFailureScreens() throws Exception {
        server.destroy();
        // Waiting for the exit ensures the next request finds no server.
        server.waitFor();
        GameRun.choose(552);
        GameRun.waitFor("recommended games failed", 5000, () -> GameRun.onScreen(51));
        GameRun.press(GameRun.SOFT_LEFT);
        GameRun.waitFor("the game room", 3000, () -> GameRun.onScreen(43));
        GameRun.choose(557);
        GameRun.waitFor("submit failed", 5000, () -> GameRun.onScreen(62));
        GameRun.press(GameRun.SOFT_LEFT);
        // A failed submit keeps pendingSync set.
        assertTrue("the score is kept to send later", GameRoomTask.pendingSync);
    }

    @Test
    public void g_lobbyHandsItsUrlToThePlatformAndExits() {
        // The screen left after dismissing the submit failure may be the main menu or the game
        // room, so both are accepted.
        GameRun.waitFor("the menu", 3000, () -> GameRun.onScreen(0) || GameRun.onScreen(43));
        // The exit is seen when the bridge reports a different current MIDlet than this one.
        Object game = MIDletBridge.getCurrentMIDlet();
        if (GameRun.onScreen(0)) {
            GameRun.open(43);
        }
        GameRun.choose(560);
        GameRun.waitFor("the game to exit", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
        // The whole log is the failure message, so a miss shows what was logged instead.
        assertTrue(log.toString(), log.indexOf("/lobby?game=ff42d") >= 0);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
