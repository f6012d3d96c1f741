/*
 * Runs the game's online features (nickname lookup, high-score fetch, recommended games,
 * registration, score submission and rating) on background threads, and handles multi-tap keypad
 * entry for the nickname and password. Each start method switches the menu to screen 52, then
 * starts a new GameRoomTask whose task number picks the branch of run. Every request goes through
 * openConnection, then openRequestStream, which writes a fixed header before the caller adds its
 * command and arguments, then openResponseStream, then closeQuietly. init must run first, because
 * the request helpers read app properties through midlet.
 */
package unnamed;

import com.ixtatec.ff42d.FF42D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Each instance holds only its task number. All other state is static and shared between worker
 * threads and the UI code.
 */
public final class GameRoomTask extends Thread {

    /**
     * Every method compares one of these fields with an IntegrityTable.expected entry (L with 14,
     * M with 15, N with 16, O with 17). On a mismatch it returns at once and does nothing. These
     * fields are public and not final, so changing one turns off every method that checks it.
     */
    public static int guardFlagL = 30667;
    public static int guardFlagM = 45974;
    public static int guardFlagN = 24465;
    public static int guardFlagO = 22366;

    /**
     * 1 looks up the nickname, 2 fetches high scores, 3 fetches recommended games, 4 registers a
     * user, 5 submits the score and 6 rates the game.
     */
    private int taskType;
    /**
     * Written into every request header after the game id. initOperator sets it through init from
     * MainGameCanvas.language.
     */
    public static String userKey = "";
    /**
     * Set back to null after a successful load and after every save attempt, so the next call
     * opens the store again.
     */
    private static RecordStore recordStore;
    /**
     * Holds the most recently started task. Each start method overwrites it.
     */
    private static Thread workerThread;
    /**
     * Set by startRateGame, sent by task 6, and then compared with the server's reply to decide
     * success.
     */
    private static int ratingValue;
    public static MIDlet midlet;
    /**
     * 0 when no known operator is configured, 1 for SPR, 2 for IPC, 3 for CNG. Value 2 shrinks the
     * rating scale and drops the password from registration. Value 1 picks screen 62 instead of 58
     * when a score fails to send.
     */
    public static int operatorType;
    public static boolean promptScoreSubmit;
    public static boolean hasStoredNickname;
    public static String storedNickname;
    /**
     * The capacity of 10 matches the 10-character limit that key handling enforces on both
     * buffers.
     */
    public static StringBuffer passwordInput = new StringBuffer(10);
    public static StringBuffer nicknameInput = new StringBuffer(10);
    public static boolean editingNickname = true;
    public static int cursorBlink = -1;
    /**
     * Set to the current frame time plus 666 ms after each multi-tap press on the nickname buffer.
     */
    public static int keyTimeout;
    /**
     * -1 means no multi-tap cycle is in progress, so the next press lands on index 0 of the key's
     * table.
     */
    public static int keyCycleIndex = -1;
    /**
     * Lets handleKeyPress tell a repeat press of the same key from a switch to a different key.
     */
    public static int lastKeyPressed = -1;
    /**
     * When true, the next multi-tap press appends a character. When false, it overwrites the last
     * one.
     */
    public static boolean startNewCycle = true;
    /**
     * Each table is stepped through one entry per press. The last entry is always the key's digit,
     * which is the only character password entry uses.
     */
    private static final char[] key0Chars = {'_', '0'};
    private static final char[] key2Chars = {'A', 'B', 'C', 'a', 'b', 'c', '2'};
    private static final char[] key3Chars = {'D', 'E', 'F', 'd', 'e', 'f', '3'};
    private static final char[] key4Chars = {'G', 'H', 'I', 'g', 'h', 'i', '4'};
    private static final char[] key5Chars = {'J', 'K', 'L', 'j', 'k', 'l', '5'};
    private static final char[] key6Chars = {'M', 'N', 'O', 'm', 'n', 'o', '6'};
    private static final char[] key7Chars = {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'};
    private static final char[] key8Chars = {'T', 'U', 'V', 't', 'u', 'v', '8'};
    private static final char[] key9Chars = {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'};
    public static AnimatedSprite scoreBoard;
    public static int scoreToSubmit;
    /**
     * True while localScore still has to reach the server. Tasks 2, 3 and 6 first retry it through
     * confirmLocalScore.
     */
    public static boolean pendingSync;
    public static int savedScore;
    public static int localScore;
    public static int scoreCount = 0;
    public static boolean hasOperatorProperty = false;
    /**
     * Text height plus 3 pixels.
     */
    public static int scoreRowHeight = 3 + MainGameCanvas.charHeight;
    /**
     * Integer arithmetic, so a 320-pixel screen gives 640 / 3 = 213.
     */
    public static int scoreListHeight = MainGameCanvas.screenHeight * 2 / 3;
    /**
     * Replaced by task 3 on each successful fetch, with one string per entry read from the reply.
     */
    public static Vector recommendedGames;
    public static StringBuffer scoreMessage;
    public static StringBuffer registerMessage;

    /**
     * Starts task 3 on a new thread after showing screen 52.
     */
    public static void startRecommendGames() {
        if (guardFlagN != IntegrityTable.expected[16]) return;
        MainGameCanvas.menuScreen.changeScreen(52);
        workerThread = new GameRoomTask(3);
        workerThread.start();
    }

    /**
     * Inverts the chosen rating against the scale maximum. With the 10 scale, rating 3 sends 7 and
     * rating 0 sends 10. For operatorType 2 the scale is 5, so rating 3 sends 2.
     */
    public static void startRateGame(int rating) {
        if (guardFlagM != IntegrityTable.expected[15]) return;
        int maxRating = (operatorType == 2) ? 5 : 10;
        ratingValue = maxRating - rating;
        MainGameCanvas.menuScreen.changeScreen(52);
        workerThread = new GameRoomTask(6);
        workerThread.start();
    }

    /**
     * Runs on the worker thread. Only the branch equal to taskType does work, and results reach
     * the UI only through changeScreen.
     */
    public final void run() {
        if (guardFlagN != IntegrityTable.expected[16]) return;

        // Asks the server for the user's nickname property. Any failure, including the
        // NullPointerException from a null response stream, is swallowed and leaves responseCode
        // at 0.
        if (taskType == 1) {
            DataInputStream dis = null;
            HttpConnection httpConn = null;
            DataOutputStream dos = null;
            int responseCode = 0;
            StringBuffer responseBuf = new StringBuffer();
            try {
                httpConn = openConnection();
                dos = openRequestStream(httpConn, 1);
                dos.writeUTF("LookupUserProp");
                dos.writeUTF("nickname");
                dis = openResponseStream(httpConn);
                responseCode = dis.readInt();
                responseBuf.append(dis.readUTF());
            } catch (Exception e) {
            } finally {
                closeQuietly(dis, dos, httpConn);
            }
            // A positive code stores and saves the returned nickname. A failed request looks like
            // code 0 and so leads to screen 60. A negative code other than -40 changes no screen.
            if (responseCode > 0) {
                hasStoredNickname = true;
                storedNickname = responseBuf.toString();
                saveStoredNickname();
                MainGameCanvas.menuScreen.changeScreen(47);
            } else if (responseCode == 0) {
                MainGameCanvas.menuScreen.changeScreen(60);
            } else if (responseCode == -40) {
                MainGameCanvas.menuScreen.changeScreen(46);
            }
        }

        // A pending local score must reach the server first. If it can't, confirmLocalScore has
        // already shown the failure screen and this task stops.
        if (taskType == 2) {
            boolean proceed = true;
            if (pendingSync) {
                proceed = confirmLocalScore();
            }
            if (proceed) {
                boolean failed = false;
                try {
                    DataInputStream dis = null;
                    HttpConnection httpConn = null;
                    DataOutputStream dos = null;
                    try {
                        httpConn = openConnection();
                        dos = openRequestStream(httpConn, 1);
                        dos.writeUTF("getHighScore");
                        dos.writeInt(0);
                        dos.writeInt(10);
                        dos.writeUTF("");
                        dis = openResponseStream(httpConn);
                        // A negative result code means there is no table to read, so the stream is
                        // closed and left null.
                        if (dis.readInt() < 0) {
                            dis.close();
                            dis = null;
                        }
                    } catch (Exception e) {
                        closeQuietly(dis, dos, httpConn);
                        dis = null;
                        dos = null;
                        httpConn = null;
                    } finally {
                        // the response stream stays open for the score board to read
                        closeQuietly(null, dos, null);
                    }
                    // dis is null here when the server returned a negative code or the request
                    // threw, so readTable receives null in those cases. The stream is closed by
                    // readTable's side. The connection is closed after it: closing it first
                    // closes the open stream as well.
                    try {
                        // Any exception here or above reaches the outer catch and picks screen 51.
                        // Otherwise scoreCount takes readTable's return and screen 44 is shown.
                        scoreCount = scoreBoard.readTable(dis);
                    } finally {
                        closeQuietly(null, null, httpConn);
                    }
                } catch (Exception e) {
                    failed = true;
                } finally {
                    MainGameCanvas.menuScreen.changeScreen(failed ? 51 : 44);
                }
            }
        }

        // Reads a positive result code, then a list size, then that many UTF strings into a fresh
        // recommendedGames.
        if (taskType == 3) {
            boolean proceed = true;
            if (pendingSync) {
                proceed = confirmLocalScore();
            }
            if (proceed) {
                DataInputStream dis = null;
                HttpConnection httpConn = null;
                DataOutputStream dos = null;
                int count = 0;
                try {
                    try {
                        httpConn = openConnection();
                        dos = openRequestStream(httpConn, 1);
                        dos.writeUTF("M7RecommendGame");
                        dis = openResponseStream(httpConn);
                        int result = dis.readInt();
                        if (result > 0) {
                            count = result;
                            int listSize = dis.readInt();
                            // A negative size is treated as a broken reply. The IOException
                            // reaches the outer catch, which resets count to 0 even though it
                            // already held the result.
                            if (listSize < 0) {
                                throw new IOException();
                            }
                            recommendedGames = new Vector();
                            for (int i = 0; i < listSize; i++) {
                                recommendedGames.addElement(dis.readUTF());
                            }
                        }
                    } finally {
                        closeQuietly(dis, dos, httpConn);
                    }
                } catch (Exception e) {
                    count = 0;
                } finally {
                    // Screen 59 only when the server gave a positive result and the whole list was
                    // read. A result of zero or less, or any error, gives screen 51.
                    if (count > 0) {
                        MainGameCanvas.menuScreen.changeScreen(59);
                    } else {
                        MainGameCanvas.menuScreen.changeScreen(51);
                    }
                }
            }
        }

        // Sends REGISTERUSER with the nickname and, unless operatorType is 2, the password. It
        // then reads a result code and a message into registerMessage.
        if (taskType == 4) {
            // For operatorType 2 only the nickname is sent, without the password.
            String password = (operatorType == 2) ? null : passwordInput.toString();
            DataInputStream dis = null;
            DataOutputStream dos = null;
            registerMessage = new StringBuffer();
            String nickname = nicknameInput.toString();
            int responseCode = 0;
            HttpConnection httpConn = null;
            try {
                httpConn = openConnection();
                dos = openRequestStream(httpConn, 1);
                dos.writeUTF("REGISTERUSER");
                dos.writeUTF(nickname);
                if (password != null) {
                    dos.writeUTF(password);
                }
                dis = openResponseStream(httpConn);
                responseCode = dis.readInt();
                registerMessage.append(dis.readUTF());
            } catch (Exception e) {
            } finally {
                closeQuietly(dis, dos, httpConn);
            }
            // Cleared first, so a failed registration leaves no stored nickname flagged in memory.
            hasStoredNickname = false;
            int status;
            // A positive code saves the nickname and shows screen 61. Code 0, which is also what a
            // failed request leaves, shows 54. A negative code shows 53.
            if (responseCode > 0) {
                hasStoredNickname = true;
                storedNickname = nicknameInput.toString();
                saveStoredNickname();
                status = 61;
            } else {
                status = (responseCode == 0) ? 54 : 53;
            }
            MainGameCanvas.menuScreen.changeScreen(status);
        }

        // Runs the synchronized score submission on this worker thread.
        if (taskType == 5) {
            submitScore();
        }

        if (taskType == 6) {
            boolean proceed = true;
            if (pendingSync) {
                proceed = confirmLocalScore();
            }
            if (proceed) {
                // Starts at -1 and is changed only by a successful read. Success is judged by the
                // server echoing ratingValue back, which gives screen 49, and anything else gives
                // 51.
                int responseCode = -1;
                DataInputStream dis = null;
                HttpConnection httpConn = null;
                DataOutputStream dos = null;
                try {
                    httpConn = openConnection();
                    dos = openRequestStream(httpConn, 1);
                    dos.writeUTF("RATEGAME");
                    dos.writeInt(ratingValue);
                    dis = openResponseStream(httpConn);
                    responseCode = dis.readInt();
                } catch (Exception e) {
                } finally {
                    closeQuietly(dis, dos, httpConn);
                }
                int status = (responseCode == ratingValue) ? 49 : 51;
                MainGameCanvas.menuScreen.changeScreen(status);
            }
        }
    }

    /**
     * Starts task 2 on a new thread after showing screen 52.
     */
    public static void startHighScoreFetch() {
        if (guardFlagM != IntegrityTable.expected[15]) return;
        MainGameCanvas.menuScreen.changeScreen(52);
        workerThread = new GameRoomTask(2);
        workerThread.start();
    }

    /**
     * Sends addHighScore with the score followed by two empty strings. The name and userId
     * arguments are not written. Returns the server's result code, or -1 on any failure. The reply
     * message is read only when message is non-null. Callers count any result of 0 or more as
     * success.
     */
    public static int addHighScore(int score, String name, String userId, StringBuffer message) {
        if (guardFlagN != IntegrityTable.expected[16]) return 0;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        int result = -1;
        HttpConnection httpConn = null;
        try {
            httpConn = openConnection();
            dos = openRequestStream(httpConn, 1);
            dos.writeUTF("addHighScore");
            dos.writeInt(score);
            dos.writeUTF("");
            dos.writeUTF("");
            dis = openResponseStream(httpConn);
            result = dis.readInt();
            if (message != null) {
                message.append(dis.readUTF());
            }
        } catch (Exception e) {
        } finally {
            closeQuietly(dis, dos, httpConn);
        }
        return result;
    }

    /**
     * Private, so tasks are created only through the static start methods and loadStoredNickname.
     */
    private GameRoomTask(int taskType) {
        this.taskType = taskType;
    }

    /**
     * Returns null for any HTTP status other than 200, including when getResponseCode throws,
     * which counts as 0. Callers reading a null stream get a NullPointerException, which their own
     * catch blocks absorb.
     */
    public static DataInputStream openResponseStream(HttpConnection conn) throws IOException {
        if (guardFlagM != IntegrityTable.expected[15]) return null;
        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            responseCode = 0;
        }
        if (responseCode == 200) {
            DataInputStream dis = conn.openDataInputStream();
            // Skips a reply header of a long, an int, a UTF string and an int. The next read
            // returns the command's own result.
            dis.readLong();
            dis.readInt();
            dis.readUTF();
            dis.readInt();
            return dis;
        }
        return null;
    }

    /**
     * Sets operatorType and promptScoreSubmit from the OPERATORCOMMUNITY property. A missing or
     * unrecognised value leaves operatorType 0, and init is then skipped, so midlet stays unset.
     */
    public static void initOperator(FF42D mainMidlet) {
        if (guardFlagO != IntegrityTable.expected[17]) return;
        // Created before the property check, so the score board exists even when no operator is
        // configured.
        scoreBoard = new AnimatedSprite(false, false, false, false, false, false, false, false, false, false, false);
        String operatorName = mainMidlet.getAppProperty("OPERATORCOMMUNITY");
        if (operatorName != null) {
            hasOperatorProperty = true;
            // These are separate ifs, but the three names differ, so at most one of them matches.
            if (operatorName.equals("SPR")) {
                operatorType = 1;
                promptScoreSubmit = false;
            }
            if (operatorName.equals("CNG")) {
                operatorType = 3;
                promptScoreSubmit = true;
            }
            if (operatorName.equals("IPC")) {
                operatorType = 2;
                promptScoreSubmit = true;
            }
        }
        if (operatorType != 0) {
            // Passes the language string, which init stores as userKey for the request header.
            init(MainGameCanvas.platform, MainGameCanvas.language);
        }
    }

    /**
     * Closes the output stream, then the input stream, then the connection. Null arguments are
     * skipped and IOExceptions ignored, so callers can close only part of a set, as task 2 does.
     */
    public static void closeQuietly(DataInputStream is, DataOutputStream os, HttpConnection conn) {
        if (guardFlagL != IntegrityTable.expected[14]) return;
        if (os != null) {
            try {
                os.close();
            } catch (IOException e) {
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Tries record 1 of the existing GAMEROOM store. Opening with create set to false throws when
     * the store is absent, and that case, like any other read error, falls through to a server
     * lookup with task 1. Success shows screen 47 at once.
     */
    public static void loadStoredNickname() {
        if (guardFlagN != IntegrityTable.expected[16]) return;
        DataInputStream dis = null;
        hasStoredNickname = false;
        boolean loaded = false;
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("GAMEROOM", false);
            }
            if (recordStore != null) {
                byte[] data = recordStore.getRecord(1);
                try {
                    dis = new DataInputStream(new ByteArrayInputStream(data));
                    storedNickname = dis.readUTF();
                } finally {
                    dis.close();
                }
                loaded = true;

                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception e) {
            loaded = false;
        }
        if (!loaded) {
            MainGameCanvas.menuScreen.changeScreen(52);
            workerThread = new GameRoomTask(1);
            workerThread.start();
        } else {
            hasStoredNickname = true;
            MainGameCanvas.menuScreen.changeScreen(47);
        }
    }

    /**
     * Writes the nickname as one UTF string to record 1. If the store has no records it is added
     * instead, which makes it record 1 of a new store under the record store rules. Every error is
     * swallowed.
     */
    private static void saveStoredNickname() {
        if (guardFlagO != IntegrityTable.expected[17]) return;
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("GAMEROOM", true);
            }
            if (recordStore != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeUTF(storedNickname);
                dos.flush();
                byte[] data = baos.toByteArray();
                dos.close();
                if (recordStore.getNumRecords() != 0) {
                    recordStore.setRecord(1, data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        recordStore = null;
    }

    /**
     * Configures a POST request and writes the common header that every command follows. Request
     * properties must be set before openOutputStream, because HttpConnection leaves its setup
     * state once the output stream is opened.
     */
    public static DataOutputStream openRequestStream(HttpConnection conn, int category) throws IOException {
        if (guardFlagM != IntegrityTable.expected[15]) return null;
        conn.setRequestMethod("POST");
        String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
        if (contentType != null) {
            contentType = contentType.trim();
            if ("NONE".equals(contentType)) {
                contentType = null;
            }
        } else {
            contentType = "*/*";
        }
        if (contentType != null) {
            conn.setRequestProperty("content-type", contentType);
        }
        conn.setRequestProperty("accept", "*/*");
        DataOutputStream dos = new DataOutputStream(conn.openOutputStream());
        String userIdKey;
        // UNITYUSERTAG, when present, names the app property that holds the user id. Otherwise
        // UNITYUSERID is used.
        if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            userIdKey = midlet.getAppProperty("UNITYUSERTAG").trim();
        } else {
            userIdKey = "UNITYUSERID";
        }
        dos.writeInt(90001);
        // A missing user id or device id property makes trim or parseInt throw here. parseInt
        // throws NumberFormatException rather than IOException, so callers must catch Exception,
        // as they do.
        dos.writeUTF(midlet.getAppProperty(userIdKey).trim());
        dos.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));
        // A missing or unparseable UNITYGAMEID is sent as -1 instead of failing the request.
        int gameId = -1;
        try {
            String gameIdStr = midlet.getAppProperty("UNITYGAMEID");
            if (gameIdStr != null) {
                gameId = Integer.parseInt(gameIdStr.trim());
            }
        } catch (Exception e) {
        }
        dos.writeInt(gameId);
        dos.writeUTF(userKey);
        dos.writeInt(0);
        // The category is written last. Every caller here passes 1.
        dos.writeInt(category);
        return dos;
    }

    /**
     * Multi-tap entry for one keypad key. For passwordInput only the final table entry, the digit,
     * is appended, and the cycle index is reset, so that buffer never cycles. For other buffers
     * the first press appends chars[keyCycleIndex]. Later presses of the same key overwrite that
     * character instead of appending. Example: pressing key 2 three times gives A, then B, then C.
     * The index wraps to 0 after the table's last entry. Buffers stop growing at 10 characters.
     */
    private static void cycleKeyChar(char[] chars, StringBuffer buffer) {
        if (guardFlagL != IntegrityTable.expected[14]) return;
        // Advances before wrapping. With key7Chars (9 entries), index 8 is '7', and the next press
        // gives index 0, 'P'.
        keyCycleIndex++;
        if (keyCycleIndex >= chars.length) {
            keyCycleIndex = 0;
        }
        if (buffer == passwordInput) {
            if (passwordInput.length() < 10) {
                passwordInput.append(chars[chars.length - 1]);
            }
            keyCycleIndex = -1;
        } else {
            if (startNewCycle) {
                if (buffer.length() < 10) {
                    buffer.append(chars[keyCycleIndex]);
                }
            } else {
                buffer.setCharAt(nicknameInput.length() - 1, chars[keyCycleIndex]);
            }
            // The password branch never reaches this point, so only non-password entry arms the
            // timeout and ends the new-cycle state.
            keyTimeout = MainGameCanvas.getFrameTimeMs() + 666;
            startNewCycle = false;
        }
    }

    /**
     * Synchronized on the class, so two submissions can't overlap. On success the score becomes
     * savedScore, pendingSync clears, the game is saved and screen 57 is shown. On failure
     * pendingSync is left as it was.
     */
    private static synchronized void submitScore() {
        if (guardFlagL != IntegrityTable.expected[14]) return;
        scoreMessage = new StringBuffer();
        scoreToSubmit = MainGameCanvas.getTotalScore();
        if (addHighScore(scoreToSubmit, null, null, scoreMessage) >= 0) {
            savedScore = scoreToSubmit;
            pendingSync = false;
            MainGameCanvas.instance.saveGame();
            MainGameCanvas.menuScreen.changeScreen(57);
        } else {
            MainGameCanvas.menuScreen.changeScreen(operatorType == 1 ? 62 : 58);
        }
    }

    /**
     * Sends localScore without a message. On failure it marks the score pending, sets
     * screenAfterScorePrompt to 0, shows the failure screen and returns false, so the calling task
     * is skipped. On success it records and saves the score and lets the caller continue.
     */
    private static boolean confirmLocalScore() {
        if (guardFlagL != IntegrityTable.expected[14]) return false;
        scoreMessage = null;
        if (addHighScore(localScore, null, null, null) < 0) {
            MainGameCanvas.screenAfterScorePrompt = 0;
            pendingSync = true;
            MainGameCanvas.menuScreen.changeScreen(operatorType == 1 ? 62 : 58);
            return false;
        }
        savedScore = localScore;
        pendingSync = false;
        MainGameCanvas.instance.saveGame();
        return true;
    }

    /**
     * Acts only when lastKeyInput differs from noKey, so a held key is handled once. The down key
     * deletes the last character and starts a new cycle.
     */
    public static void handleKeyPress(StringBuffer input) {
        if (guardFlagL != IntegrityTable.expected[14]) return;
        int keyCode = MainGameCanvas.lastKeyInput;
        if (keyCode != MainGameCanvas.noKey) {
            // Deleting a character also ends any cycle, so the next letter press appends rather
            // than overwriting.
            if (keyCode == MainGameCanvas.gameKeyDown) {
                if (input.length() > 0) {
                    input.setLength(input.length() - 1);
                    startNewCycle = true;
                }
            } else if (keyCode == MainGameCanvas.key0) {
                // Switching to a different key mid-cycle resets the cycle, so pressing 2 then 3
                // gives "AD" rather than turning A into D.
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key0) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key0Chars, input);
                lastKeyPressed = MainGameCanvas.key0;
            } else if (keyCode == MainGameCanvas.key1) {
                // && binds tighter than ||, so '1' is appended only to one of the two known
                // buffers, and only while it has room. keyCycleIndex is not reset here, but
                // startNewCycle makes the next letter append.
                if (input == passwordInput && passwordInput.length() < 10 || input == nicknameInput && nicknameInput.length() < 10) {
                    input.append('1');
                }
                lastKeyPressed = MainGameCanvas.key1;
                startNewCycle = true;
            } else if (keyCode == MainGameCanvas.key2) {
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key2) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key2Chars, input);
                lastKeyPressed = MainGameCanvas.key2;
            } else if (keyCode == MainGameCanvas.key3) {
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key3) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key3Chars, input);
                lastKeyPressed = MainGameCanvas.key3;
            } else if (keyCode == MainGameCanvas.key4) {
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key4) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key4Chars, input);
                lastKeyPressed = MainGameCanvas.key4;
            } else if (keyCode == MainGameCanvas.key5) {
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key5) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key5Chars, input);
                lastKeyPressed = MainGameCanvas.key5;
            } else if (keyCode == MainGameCanvas.key6) {
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key6) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key6Chars, input);
                lastKeyPressed = MainGameCanvas.key6;
            } else if (keyCode == MainGameCanvas.key7) {
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key7) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key7Chars, input);
                lastKeyPressed = MainGameCanvas.key7;
            } else if (keyCode == MainGameCanvas.key8) {
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key8) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key8Chars, input);
                lastKeyPressed = MainGameCanvas.key8;
            } else if (keyCode == MainGameCanvas.key9) {
                if (keyCycleIndex != -1 && lastKeyPressed != MainGameCanvas.key9) {
                    startNewCycle = true;
                    keyCycleIndex = -1;
                }
                cycleKeyChar(key9Chars, input);
                lastKeyPressed = MainGameCanvas.key9;
            }
        }
    }

    /**
     * Starts task 4 on a new thread after showing screen 52.
     */
    public static void startRegisterUser() {
        if (guardFlagO != IntegrityTable.expected[17]) return;
        MainGameCanvas.menuScreen.changeScreen(52);
        workerThread = new GameRoomTask(4);
        workerThread.start();
    }

    /**
     * Must run before any request. openConnection and openRequestStream read every property
     * through midlet.
     */
    public static void init(MIDlet app, String key) {
        if (guardFlagL != IntegrityTable.expected[14]) return;
        midlet = app;
        userKey = key;
    }

    public static HttpConnection openConnection() throws IOException {
        if (guardFlagO != IntegrityTable.expected[17]) return null;
        // The trimmed UNITYENTRYPOINT property is the URL for every request. A missing property or
        // an unset midlet throws a NullPointerException here.
        return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
    }

    public static void openGameLobby() {
        if (guardFlagM != IntegrityTable.expected[15]) return;
        StringBuffer url = new StringBuffer();
        // Joins two platform properties into one URL. StringBuffer.append writes "null" for a
        // missing one.
        url.append(MainGameCanvas.platform.getAppProperty("PCS-Game-Lobby-URI"));
        url.append(MainGameCanvas.platform.getAppProperty("PCS-Game-Main"));
        MainGameCanvas.platform.openUrl(url.toString());
    }

    /**
     * Starts task 5 on a new thread after showing screen 52.
     */
    public static void startScoreSubmit() {
        if (guardFlagO != IntegrityTable.expected[17]) return;
        MainGameCanvas.menuScreen.changeScreen(52);
        workerThread = new GameRoomTask(5);
        workerThread.start();
    }

    /**
     * Removes the whole GAMEROOM store, so the next loadStoredNickname asks the server again. Any
     * Throwable is swallowed, including the one thrown when the store does not exist.
     */
    public static void deleteStoredRecord() {
        if (guardFlagL != IntegrityTable.expected[14]) return;
        try {
            RecordStore.deleteRecordStore("GAMEROOM");
        } catch (Throwable e) {
        }
    }
}
