/*
 * Mutable holder for backup data: favorite IDs, memos by key, rankings as key-to-ID-list maps, and
 * schedule and time settings. Setters store and getters return the same references, with no
 * copying or null checks. The ranking map has the shape RankingPrefsStore.saveRankingMap accepts.
 */
package jp.renronex.larappneo.data;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class Backup {
    private Set<String> mFavorite;
    private Map<String, String> mMemos;
    private Map<String, List<String>> mRanking;
    private AnimeSchedule mAnimeSchedule;
    private AnimeTime mAnimeTime;

    public AnimeSchedule getAnimeSchedule() {
        return mAnimeSchedule;
    }

    public AnimeTime getAnimeTime() {
        return mAnimeTime;
    }

    public Set<String> getFavorite() {
        return mFavorite;
    }

    public Map<String, String> getMemos() {
        return mMemos;
    }

    public Map<String, List<String>> getRanking() {
        return mRanking;
    }

    public void setAnimeSchedule(AnimeSchedule animeSchedule) {
        this.mAnimeSchedule = animeSchedule;
    }

    public void setAnimeTime(AnimeTime animeTime) {
        this.mAnimeTime = animeTime;
    }

    public void setFavorite(Set<String> fav) {
        this.mFavorite = fav;
    }

    public void setMemos(Map<String, String> memos) {
        this.mMemos = memos;
    }

    public void setRanking(Map<String, List<String>> ranking) {
        this.mRanking = ranking;
    }
}
