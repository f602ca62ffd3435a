/*
 * Plain record for one row of the lar_image table. The constants give the table and column names,
 * and the fields hold an id, a cour id, a title, small, medium and large values, and a link.
 * LarAnime holds one instance through getImage and setImage. Values are stored and returned
 * without checks.
 */
package jp.renronex.larappneo.data;

public class LarImage {
    public static final String TABLE_NAME = "lar_image";
    public static final String ID = "_id";
    /**
     * Same column name as LarAnime.COURS_ID, and ID and TITLE also match their LarAnime
     * counterparts.
     */
    public static final String COURS_ID = "cours_id";
    public static final String TITLE = "title";
    public static final String SMALL = "small";
    public static final String MEDIUM = "medium";
    public static final String LARGE = "large";
    public static final String LINK = "link";

    private int id;
    private int coursId;
    private String title;
    private String small;
    private String medium;
    private String large;
    private String link;

    public int getCoursId() {
        return coursId;
    }

    public int getId() {
        return id;
    }

    public String getLarge() {
        return large;
    }

    public String getLink() {
        return link;
    }

    public String getMedium() {
        return medium;
    }

    public String getSmall() {
        return small;
    }

    public String getTitle() {
        return title;
    }

    public void setCoursId(int coursId) {
        this.coursId = coursId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLarge(String large) {
        this.large = large;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    public void setSmall(String small) {
        this.small = small;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
