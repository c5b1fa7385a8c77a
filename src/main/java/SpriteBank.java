/**
 * Holds the frames ResourceLoader.loadFrames reads for one resource id.
 */
public class SpriteBank {

    public Sprite[] frames;

    public static SpriteBank load(int id) {
        SpriteBank bank = new SpriteBank();
        bank.frames = ResourceLoader.loadFrames(id);
        return bank;
    }
}
