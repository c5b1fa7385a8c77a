/*
 * Loads a recommended-games list from application properties read through
 * PurchaseCanvas.getProperty. It holds a "more games" description and link, plus numbered featured
 * entries that each have a name, description and link. The constructor resets the fields and loads
 * both parts at once. Callers then read entries by index below getGameCount, load a bundled icon
 * for each index, and pass links to the MIDlet's platformRequest.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class RecommendedGames {

    private final String moreGamesDescriptionKey = "\u66F4\u591A\u6E38\u620F_\u63CF\u8FF0";
    private final String moreGamesLinkKey = "\u66F4\u591A\u6E38\u620F_\u94FE\u63A5\u5730\u5740";
    private final String featuredNamePrefix = "\u7CBE\u5F69\u63A8\u8350_\u6E38\u620F\u540D_";
    private final String featuredDescriptionPrefix = "\u7CBE\u5F69\u63A8\u8350_\u6E38\u620F\u7B80\u4ECB_";
    private final String featuredLinkPrefix = "\u7CBE\u5F69\u63A8\u8350_\u94FE\u63A5\u5730\u5740_";
    private final String recPath = "/rec";
    private PurchaseCanvas props;
    private MIDlet midlet;
    private int count;
    private String[] gameNames;
    private String[] gameDescriptions;
    private String[] gameLinks;
    private String moreGamesDescription;
    private String moreGamesLink;
    public static String sharedValue = null;

    public RecommendedGames(PurchaseCanvas props, MIDlet midlet) {
        this.props = props;
        this.midlet = midlet;
        this.reset();
        this.loadMoreGamesInfo();
        this.loadFeaturedGames();
    }

    /**
     * Sets count to zero and all arrays to null so the load steps start from nothing.
     */
    public void reset() {
        this.count = 0;
        this.moreGamesDescription = null;
        this.moreGamesLink = null;
        this.gameNames = null;
        this.gameDescriptions = null;
        this.gameLinks = null;
    }

    private void loadMoreGamesInfo() {
        this.moreGamesDescription = PurchaseCanvas.getProperty(this.moreGamesDescriptionKey);
        this.moreGamesLink = PurchaseCanvas.getProperty(this.moreGamesLinkKey);
    }

    public String getMoreGamesDescription() {
        return this.moreGamesDescription;
    }

    /**
     * Any exception from platformRequest is swallowed, so a failed launch gives no feedback.
     */
    public void openMoreGames() {
        try {
            this.midlet.platformRequest(this.moreGamesLink);
        } catch (Exception ex) {
        }
    }

    /**
     * Keys are a prefix followed by 0, 1, 2 and so on. The scan ends at the first number whose
     * name, description or link lookup matches the "" check, so entries after a gap are never
     * read.
     */
    private void loadFeaturedGames() {
        String name = null;
        String description = null;
        String link = null;
        String[] items = null;
        while (true) {
            name = PurchaseCanvas.getProperty(this.featuredNamePrefix + this.count);
            if (name == "") {
                break;
            }
            description = PurchaseCanvas.getProperty(this.featuredDescriptionPrefix + this.count);
            if (description == "") {
                break;
            }
            link = PurchaseCanvas.getProperty(this.featuredLinkPrefix + this.count);
            if (link == "") {
                break;
            }
            // The three arrays always hold exactly count items. The first entry allocates them;
            // each later entry copies the count-1 old items into a new array and appends. For the
            // third game, two names are copied and the new name goes into slot 2.
            ++this.count;
            if (this.count == 1) {
                this.gameNames = new String[this.count];
                this.gameDescriptions = new String[this.count];
                this.gameLinks = new String[this.count];
                this.gameNames[0] = name;
                this.gameDescriptions[0] = description;
                this.gameLinks[0] = link;
            } else {
                items = new String[this.count];
                System.arraycopy(this.gameNames, 0, items, 0, this.count - 1);
                items[this.count - 1] = name;
                this.gameNames = items;
                items = null;

                items = new String[this.count];
                System.arraycopy(this.gameDescriptions, 0, items, 0, this.count - 1);
                items[this.count - 1] = description;
                this.gameDescriptions = items;
                items = null;

                items = new String[this.count];
                System.arraycopy(this.gameLinks, 0, items, 0, this.count - 1);
                items[this.count - 1] = link;
                this.gameLinks = items;
                items = null;
            }
        }
    }

    public int getGameCount() {
        return this.count;
    }

    /**
     * index must be below getGameCount; with no games the arrays are null.
     */
    public String getGameName(int index) {
        return this.gameNames[index];
    }

    public String getGameDescription(int index) {
        return this.gameDescriptions[index];
    }

    /**
     * Icons are resources named /rec followed by the index and .png, such as /rec2.png; a missing
     * or unreadable file gives null.
     */
    public Image getGameImage(int index) {
        Image img = null;
        try {
            img = Image.createImage(this.recPath + index + ".png");
        } catch (Exception ex) {
        }
        return img;
    }

    /**
     * A bad index or a platformRequest failure is swallowed, so the call simply does nothing.
     */
    public void openGameLink(int index) {
        try {
            this.midlet.platformRequest(this.gameLinks[index]);
        } catch (Exception ex) {
        }
    }

}
