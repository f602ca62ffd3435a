/*
 * Stores one free-text memo per anime ID in the default SharedPreferences, under the key prefix
 * plus the ID. loadMemo and saveMemo build that key from the ID. getAllMemos returns entries keyed
 * by the full preference key, and saveMemos writes keys as given, so that map can be written back
 * unchanged.
 */
package app.anime

import android.content.Context
import androidx.preference.PreferenceManager
import util.AppLog

/**
 * ユーザーの全期間のメモ ([memoKeyPrefix] + ID) の永続化。
 */
internal class MemoStore(private val context: Context) {

    private val memoKeyPrefix = "memo_"
    private var dbHelper = LarDbHelper(context)

    /** ユーザーの全期間のメモの一覧をローカルから読み込む。 */
    fun getAllMemos(): Map<String, String> {
        // Only IDs known to LarDbHelper are looked up, so memos stored under other IDs are left
        // out.
        val idList = dbHelper.animeIds
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val memoMap = LinkedHashMap<String, String>()

        for (id in idList) {
            val key = memoKeyPrefix + id
            // IDs with no stored memo are skipped rather than mapped to a blank value.
            sharedPref.getString(key, null)?.let { memo ->
                memoMap[key] = memo
            }
        }

        return memoMap
    }

    fun loadMemo(animeId: Int): String? {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        val memoKey = "$memoKeyPrefix$animeId"

        // The default keeps a missing memo from coming back as null.
        val memo = sharedPref.getString(memoKey, "")
        AppLog.log(this.javaClass.simpleName, "load $animeId anime memo : $memo")

        return memo
    }

    fun saveMemo(animeId: Int, memo: String) {
        AppLog.log(this.javaClass.simpleName, "save $animeId anime memo : $memo")

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPref.edit().apply {
            putString("$memoKeyPrefix$animeId", memo)
        }.apply()
    }

    fun saveMemos(memos: Map<String, String>) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        sharedPref.edit().apply {
            // Keys are stored as given, so each must already carry the prefix, e.g. "memo_12".
            for (memo in memos) {
                putString(memo.key, memo.value)
            }
        }.apply()
    }
}
