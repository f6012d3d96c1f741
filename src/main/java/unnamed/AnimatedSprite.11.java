package unnamed;

public class AnimatedSprite {
    public int[] boundsData;
    public int[] frameData;
    public int[] offsetData;
    public int[] pathData;
    public boolean active;
    public int[] shapeData;
    public int[] direction;
    public int[] velNec;
    public int[] stateBuffer;
    public int attackedThisTurn;

    public AnimatedSprite() {
        this(false);
        active = true;
        shapeData = readPackedInts(9,
                "");
        // Fixed-point unit vector (1.0, 0)
        direction = new int[]{65536, 0};
        frameData = readPackedInts(9,
                "");
        offsetData = readPackedInts(9,
                "");
        boundsData = readPackedInts(9,
                "");
        pathData = readPackedInts(9,
                "");
        velNec = new int[12];
        stateBuffer = new int[12];
        attackedThisTurn = -1;
    }
}
