package unnamed;

import com.ixtatec.ff42d.FF42D;

/**
 * The shared guard table: every guarded method compares its key with one entry and returns early
 * when they differ. The classes below are the other names the code reads the same table by.
 */
public class IntegrityCheck {
    public static final int[] constants = {37456, 58945, 40011, 14934, 7519, 40011, 13553, 9271, 16562,
            57249, 50460, 40011, 24465, 24465, 30667, 45974, 24465, 22366, 59159, 5417};
    public static final int[] keys = constants;
    public static final int[] checkValues = constants;
    private final FF42D midlet;

    public IntegrityCheck(FF42D midlet) {
        this.midlet = midlet;
    }

    /** Starts the game when the keys the classes hold agree with the table, else takes the failure path. */
    public void verify() {
        int[] held = {AnimatedSprite.KEY_A, AnimatedSprite.KEY_B, AnimatedSprite.KEY_C, AnimatedSprite.KEY_D,
                AnimatedSprite.KEY_E, AnimatedSprite.KEY_F, AnimatedSprite.KEY_G, AnimatedSprite.KEY_H,
                MainGameCanvas.checkToken8, MainGameCanvas.checkToken9, MainGameCanvas.checkToken10,
                MainGameCanvas.checkToken11, MainGameCanvas.checkToken12, MainGameCanvas.checkToken13,
                GameRoomTask.guardFlagL, GameRoomTask.guardFlagM, GameRoomTask.guardFlagN, GameRoomTask.guardFlagO,
                UnitAgent.guardA, UnitAgent.guardB};
        for (int i = 0; i < held.length; i++) {
            if (held[i] != constants[i]) {
                midlet.restart();
                return;
            }
        }
        midlet.resume();
    }
}

final class Guard {
    static final int[] codes = IntegrityCheck.constants, tokens = IntegrityCheck.constants;
}

final class GameConfig {
    static final int[] constants = IntegrityCheck.constants, checkKeys = IntegrityCheck.constants,
            checkValues = IntegrityCheck.constants;
}

final class GuardTable {
    static final int[] values = IntegrityCheck.constants;
}

final class IntegrityTable {
    static final int[] expected = IntegrityCheck.constants;
}

final class Keys {
    static final int[] constants = IntegrityCheck.constants;
}

final class Sharpcast {
    static final int[] constants = IntegrityCheck.constants;
}

final class GameData {
    static final int[] values = IntegrityCheck.constants;
}
