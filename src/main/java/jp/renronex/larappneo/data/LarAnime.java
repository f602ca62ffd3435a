/*
 * Plain record for one anime row. The constants name the lar_anime table and its columns. The
 * fields hold a row's values plus a cour name, a television time and a linked LarImage, none of
 * which has a column constant. Nothing is validated, and unset fields stay null or zero.
 */
package jp.renronex.larappneo.data;

public class LarAnime {
    public static final String TABLE_NAME = "lar_anime";
    public static final String ID = "_id";
    public static final String COURS_ID = "cours_id";
    public static final String TITLE = "title";
    public static final String OFFICIAL_WEB_TITLE = "official_web_title";
    public static final String OFFICIAL_WEB_URL = "official_web_url";
    public static final String WIKIPEDIA_TITLE = "wikipedia_title";
    public static final String WIKIPEDIA_URL = "wikipedia_url";

    /**
     * RankingImageExporter reads this from the first ranked entry to build the image title.
     */
    private String courName;
    private long televisionTime;
    /**
     * RankingPrefsStore.saveRanking turns this into a decimal string for the stored ID list, so
     * rankings refer to anime by this value.
     */
    private int id;
    private int coursId;
    private String title;
    private String officialWebTitle;
    private String officialWebUrl;
    private String wikipediaTitle;
    private String wikipediaUrl;
    /**
     * Held by reference; it is stored and returned as given, with no copying.
     */
    private LarImage image;

    public String getCourName() {
        return courName;
    }

    public int getCoursId() {
        return coursId;
    }

    public int getId() {
        return id;
    }

    public LarImage getImage() {
        return image;
    }

    public String getOfficialWebTitle() {
        return officialWebTitle;
    }

    public String getOfficialWebUrl() {
        return officialWebUrl;
    }

    public long getTelevisionTime() {
        return televisionTime;
    }

    public String getTitle() {
        return title;
    }

    public String getWikipediaTitle() {
        return wikipediaTitle;
    }

    public String getWikipediaUrl() {
        return wikipediaUrl;
    }

    public void setCourName(String courName) {
        this.courName = courName;
    }

    public void setCoursId(int coursId) {
        this.coursId = coursId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImage(LarImage image) {
        this.image = image;
    }

    public void setOfficialWebTitle(String officialWebTitle) {
        this.officialWebTitle = officialWebTitle;
    }

    public void setOfficialWebUrl(String officialWebUrl) {
        this.officialWebUrl = officialWebUrl;
    }

    public void setTelevisionTime(long televisionTime) {
        this.televisionTime = televisionTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWikipediaTitle(String wikipediaTitle) {
        this.wikipediaTitle = wikipediaTitle;
    }

    public void setWikipediaUrl(String wikipediaUrl) {
        this.wikipediaUrl = wikipediaUrl;
    }
}
