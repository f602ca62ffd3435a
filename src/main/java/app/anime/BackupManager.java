/*
 * Writes a Backup object as one JSON text file named "backup" in the app's external files
 * directory, and reads that file back to spread its contents over the default shared preferences
 * and three store objects. saveBackup returns 2 when the directory cannot be created, 1 when the
 * favorite set is empty, 4 once written, and -1 on a serialization or I/O error. restoreBackup
 * applies the data in a fixed order: favorites and ranking lists go to preferences, then the
 * schedule, then the times (checked against the restored schedule), then memos.
 */
package app.anime;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.AnimeTime;
import jp.renronex.larappneo.data.Backup;

public class BackupManager {

    private Context context;
    private ScheduleStore scheduleStore;
    private TimeStore timeStore;
    private MemoStore memoStore;

    public BackupManager(Context context) {
        this.context = context;
        this.scheduleStore = new ScheduleStore(context);
        this.timeStore = new TimeStore(context);
        this.memoStore = new MemoStore(context);
    }

    public int saveBackup(Backup backup){
        File saveDir = new File(context.getExternalFilesDir(null).getPath() + "/");
        if (!saveDir.exists()) {
            // Directory failure is reported before any serialization is attempted.
            if(!saveDir.mkdirs()) return 2;
        }

        // An empty favorite set returns 1 without writing, so any earlier backup file stays as it
        // was.
        if(backup.getFavorite().size() == 0) return 1;

        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            // The default ObjectMapper prints compact JSON with no line breaks, which lets
            // restoreBackup read the whole file with one readLine call.
            String json = mapper.writeValueAsString(backup);
            // FileOutputStream replaces any existing backup file rather than appending to it.
            fos = new FileOutputStream(new File(saveDir.getPath() + "/backup"));
            writer = new BufferedWriter((new OutputStreamWriter(fos, "UTF-8")) );
            writer.write(json);

            // Flushing here pushes the buffered text into the stream before the finally block
            // closes it.
            writer.flush();
            return 4;
        } catch (JsonProcessingException je) {
            je.printStackTrace();
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            try{
                if(fos != null) fos.close();
                if(writer != null) writer.close();
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 if no backup file exists, 4 once it has been restored, and -1 when it cannot be
     * read or parsed.
     */
    public int restoreBackup(){
        File restoreFile = new File(context.getExternalFilesDir(null).getPath() + "/backup");
        if(!restoreFile.exists()) return 0;

        FileInputStream fis = null;
        BufferedReader reader = null;
        try{
            fis = new FileInputStream(restoreFile);
            reader = new BufferedReader((new InputStreamReader(fis, "UTF-8")) );
            String json = reader.readLine();

            ObjectMapper mapper = new ObjectMapper();
            // Parse errors from Jackson are IOException subclasses, so they reach the catch below
            // and give -1.
            Backup backup = mapper.readValue(json, Backup.class);

            //お気に入りデータ
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // The restored set replaces the whole stored favorite set under this key.
            editor.putStringSet("favorite_list_key", backup.getFavorite());
            Map<String, List<String>> rankingMap = backup.getRanking();
            for(String key : rankingMap.keySet()){
                List<String> ids = rankingMap.get(key);
                // Empty lists are skipped, so their keys keep whatever was stored before; with
                // {"a":[], "b":["1","2"]} only "b" is written, as the string ["1","2"].
                if(ids.size() == 0) continue;

                editor.putString(key, mapper.writeValueAsString(ids));
            }
            // apply() saves asynchronously, so the method does not wait for the disk write.
            editor.apply();

            //時間割データ
            AnimeSchedule animeSchedule = backup.getAnimeSchedule();
            scheduleStore.saveSchedule(animeSchedule);

            AnimeTime animeTime = backup.getAnimeTime();
            // Stale entries are checked against the schedule just restored, and this must run
            // before saveTime stores the times.
            timeStore.removeStaleTimes(animeTime, animeSchedule);
            timeStore.saveTime(animeTime);

            //memoデータ
            Map<String, String> memo = backup.getMemos();
            // A backup without memos leaves the stored memos untouched.
            if(memo != null) memoStore.saveMemos(memo);

            return 4;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            try{
                if(fis != null) fis.close();
                if(reader != null) reader.close();
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    }

}
