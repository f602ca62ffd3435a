/*
 * Plain record for one row of the lar_cours table, with constants for the table and column names
 * and fields holding an id, a name and a television time. Setters and getters store and return
 * values unchanged.
 */
package jp.renronex.larappneo.data;

public class LarCours {
    public static final String TABLE_NAME = "lar_cours";
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String TELEVISION_TIME = "television_time";

    private int id;
    private String name;
    private long televisionTime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getTelevisionTime() {
        return televisionTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTelevisionTime(long televisionTime) {
        this.televisionTime = televisionTime;
    }
}
