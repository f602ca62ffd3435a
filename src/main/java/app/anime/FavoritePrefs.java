/*
 * Reads and replaces the set of favorite ids kept under "favorite_list_key" in default shared
 * preferences, the same key that BackupManager restores.
 */
package app.anime;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class FavoritePrefs {

    private Context context;

    public FavoritePrefs(Context context) {
        this.context = context;
    }

    public Set<String> getFavoriteIds(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored set is copied because Android forbids changing the instance returned by
        // getStringSet; with no saved value, an empty set comes back.
        return new HashSet<>(prefs.getStringSet("favorite_list_key", new HashSet<String>()));
    }

    public void saveFavoriteIds(Set<String> favoriteSet){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The given set replaces the stored one, and apply() writes it asynchronously.
        editor.putStringSet("favorite_list_key", favoriteSet);
        editor.apply();
    }

}
