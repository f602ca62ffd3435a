/*
 * Stores anime rankings in the default SharedPreferences as JSON arrays of ID strings, using
 * Jackson. Per-cour rankings live under "ranking_key_" plus the name, and the overall ranking
 * under "ranking_key_ALL". The load methods return an empty list when the key is missing: the
 * default "" is empty content, and Jackson's readValue throws an IOException subclass for it,
 * which is caught. Writes go through apply, which updates the in-memory preferences at once and
 * writes to disk in the background.
 */
package app.anime;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.renronex.larappneo.data.LarAnime;
import util.AppLog;

/*
 * ランキングは ranking_key_<キー> に ID リストの JSON として保存する
 */

public class RankingPrefsStore {
    private Context context;

    public RankingPrefsStore(Context context) {
        this.context = context;
    }

    public List<String> loadAllRanking() {
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("ranking_key_ALL", "");
        ObjectMapper objectMapper = new ObjectMapper();
        List<String> allRankingList;
        try {
            // readValue with the raw List.class accepts any JSON array. Elements are strings only
            // because the save methods write strings.
            allRankingList = objectMapper.readValue(json, List.class);
        } catch (IOException e) {
            AppLog.log("ALLランキング情報がありませんでした。");
            allRankingList = new ArrayList<>();
        }
        return allRankingList;
    }

    public List<String> loadRanking(String coursName) {
        String json = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("ranking_key_" + coursName, "");
        ObjectMapper objectMapper = new ObjectMapper();
        List<String> rankingList;
        try {
            rankingList = objectMapper.readValue(json, List.class);
        } catch (IOException e) {
            AppLog.log(coursName + "のランキング情報がありませんでした。");
            rankingList = new ArrayList<>();
        }
        return rankingList;
    }

    public void saveAllRanking(List<String> sortedAllIdList) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String json = objectMapper.writeValueAsString(sortedAllIdList);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ranking_key_ALL", json);
            editor.apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores IDs as decimal strings in list order, so ids 42 and 7 are saved as ["42","7"]. The
     * key gets the same prefix loadRanking adds.
     */
    public void saveRanking(String key, List<LarAnime> sortedList) {
        List<String> sortedIdList = new ArrayList<>();
        for (LarAnime anime: sortedList) {
            sortedIdList.add(String.valueOf(anime.getId()));
        }
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            String json = objectMapper.writeValueAsString(sortedIdList);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ranking_key_" + key, json);
            editor.apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public void saveRankingMap(Map<String, List<String>> rankingMap) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // Keys are written exactly as given, with no "ranking_key_" prefix added. A map entry
            // is visible to loadRanking only if its key already includes the prefix, such as
            // "ranking_key_ALL".
            for (String key : rankingMap.keySet()) {
                List<String> idList = rankingMap.get(key);
                // Empty lists are skipped, so any value already stored under that key is left
                // unchanged.
                if (idList.size() != 0) {
                    String json = mapper.writeValueAsString(idList);
                    editor.putString(key, json);
                }
            }
            // A single apply stores every key from the map in one edit.
            editor.apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
