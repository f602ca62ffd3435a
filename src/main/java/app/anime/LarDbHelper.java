/*
 * Keeps a local SQLite copy of anime, cours and image records. Callers write lists into three
 * tables inside transactions and read them back as LarAnime, LarCours and LarImage objects. Anime
 * reads join each row to its cours row to fill in the cours name and television time, while image
 * reads return maps keyed by image _id. Id-list lookups pass the ids through AdLoader.split with
 * MAX_PLACEHOLDERS, and each resulting chunk becomes one IN query whose ? list comes from
 * makePlaceholders. Each method that runs a query opens the helper's database and closes it in a
 * finally block, whereas the insert methods use the database handed to them and leave it open.
 */
package app.anime;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import jp.renronex.larappneo.data.AnimeSchedule;
import jp.renronex.larappneo.data.LarAnime;
import jp.renronex.larappneo.data.LarCours;
import jp.renronex.larappneo.data.LarImage;
import util.AdLoader;
import util.AppLog;

public class LarDbHelper extends SQLiteOpenHelper {
	private static final String TAG = LarDbHelper.class.getSimpleName();
	/**
	 * SQLiteOpenHelper compares this number with the one stored in the database file and calls
	 * onUpgrade when the stored one is lower, so raising it wipes and rebuilds every table on the
	 * next open.
	 */
	private static final int DATABASE_VERSION = 16;
	/**
	 * Matches SQLite's long-standing default limit on bound parameters per statement; a single IN
	 * list with more ? marks than the limit would fail to compile.
	 */
	private static final int MAX_PLACEHOLDERS = 999;
	private static final String DATABASE_NAME = "lar.db";
	private static final String ANIME_TABLE = "lar_anime";
	private static final String COURS_TABLE = "lar_cours";
	private static final String IMAGE_TABLE = "lar_image";
	private final Context context;

	public LarDbHelper(Context context) {
		// Passing a null factory uses the default cursor factory; the file itself is only opened
		// on the first getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Column order matters: insertAnimes uses positional VALUES (?,?,?,?,?,?,?), so bind index n
	 * fills the n-th column here, and adding or reordering columns requires changing those binds
	 * too.
	 */
	private static final String CREATE_TABLE_ANIME =
			"CREATE TABLE " + ANIME_TABLE + " ("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "cours_id INTEGER NOT NULL,"
      + "title TEXT NOT NULL,"
      + "official_web_title TEXT NOT NULL,"
			+ "official_web_url TEXT NOT NULL,"
      + "wikipedia_title TEXT NOT NULL,"
      + "wikipedia_url TEXT NOT NULL"
      + ");";

	/**
	 * Same positional rule for insertCours; television_time is stored as INTEGER, read back with
	 * getLong, and getAllCours sorts on it.
	 */
	private static final String CREATE_TABLE_COURS =
			"CREATE TABLE " + COURS_TABLE + " ("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "name TEXT NOT NULL,"
      + "television_time INTEGER NOT NULL"
      + ");";
      
	/**
	 * Image rows share their _id with the anime they belong to, as searchAnimesByTitle joins anime
	 * _id to image _id; insertImages depends on this column order.
	 */
	private static final String CREATE_TABLE_IMAGE =
			"CREATE TABLE " + IMAGE_TABLE + " ("
      + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
      + "cours_id INTEGER NOT NULL,"
      + "title TEXT NOT NULL,"
      + "link TEXT NOT NULL,"
      + "small TEXT NOT NULL,"
			+ "medium TEXT NOT NULL,"
      + "large TEXT NOT NULL"
      + ");";

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("onCreate LarDBOpenHelper");

		// Dropping first lets onUpgrade reuse this method, because CREATE TABLE would fail on a
		// name that already exists; lar_cours_anime is also removed, though nothing else here
		// creates or reads it.
		db.execSQL("DROP TABLE IF EXISTS " + ANIME_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + COURS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE);
		db.execSQL("DROP TABLE IF EXISTS lar_cours_anime");
		db.execSQL(CREATE_TABLE_ANIME);
		db.execSQL(CREATE_TABLE_COURS);
		db.execSQL(CREATE_TABLE_IMAGE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version increase discards all stored rows, so the data has to be inserted again
		// after an upgrade.
		onCreate(db);
	}

	/**
	 * Empties the rows but keeps the tables. The three DELETEs run outside a transaction, so an
	 * exception partway leaves earlier tables empty and later ones untouched; the handle is not
	 * closed here.
	 */
	public void clearAllTables() {
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL("DELETE FROM " + ANIME_TABLE);
		db.execSQL("DELETE FROM " + COURS_TABLE);
		db.execSQL("DELETE FROM " + IMAGE_TABLE);
	}

	/**
	 * Runs every insert in one transaction: setTransactionSuccessful is reached only after all
	 * rows succeed, so any exception (for example a duplicate _id raising a constraint error)
	 * makes endTransaction roll back the whole batch. The caller owns db and its closing.
	 */
	public void insertAnimes(SQLiteDatabase db, List<LarAnime> animes) {
		db.beginTransaction();
		try {
			// Compiled once and rebound for each row; every loop pass overwrites all seven
			// bindings, so nothing carries over from the previous anime.
			SQLiteStatement stmtInsert = db.compileStatement("INSERT INTO "
					+ ANIME_TABLE + " VALUES (?,?,?,?,?,?,?)");
			try {
				for (LarAnime anime : animes) {
					// _id is bound explicitly, so AUTOINCREMENT never picks ids here and stored
					// ids equal the ids on the objects.
					stmtInsert.bindLong(1, anime.getId());
					stmtInsert.bindLong(2, anime.getCoursId());
					stmtInsert.bindString(3, anime.getTitle());
					stmtInsert.bindString(4, anime.getOfficialWebTitle());
					stmtInsert.bindString(5, anime.getOfficialWebUrl());
					stmtInsert.bindString(6, anime.getWikipediaTitle());
					stmtInsert.bindString(7, anime.getWikipediaUrl());
					stmtInsert.executeInsert();
				}
			} finally {
				// Closed even when an insert throws, and before endTransaction runs in the outer
				// finally.
				stmtInsert.close();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same single-transaction pattern as insertAnimes, binding the three cours columns in
	 * CREATE_TABLE_COURS order.
	 */
	public void insertCours(SQLiteDatabase db, List<LarCours> courses) {
		db.beginTransaction();
		try {
			SQLiteStatement stmtInsert = db.compileStatement("INSERT INTO "
					+ COURS_TABLE + " VALUES (?,?,?)");

			try {
				for (LarCours cours : courses) {
					stmtInsert.bindLong(1, cours.getId());
					stmtInsert.bindString(2, cours.getName());
					stmtInsert.bindLong(3, cours.getTelevisionTime());
					stmtInsert.executeInsert();
				}
			} finally {
				stmtInsert.close();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Same single-transaction pattern, binding the seven image columns in CREATE_TABLE_IMAGE
	 * order, with _id supplied by the caller.
	 */
	public void insertImages(SQLiteDatabase db, List<LarImage> images) {
		db.beginTransaction();
		try {
			SQLiteStatement stmtInsert = db.compileStatement("INSERT INTO "
					+ IMAGE_TABLE + " VALUES (?,?,?,?,?,?,?)");

			try {
				for (LarImage image : images) {
					stmtInsert.bindLong(1, image.getId());
					stmtInsert.bindLong(2, image.getCoursId());
					stmtInsert.bindString(3, image.getTitle());
					stmtInsert.bindString(4, image.getLink());
					stmtInsert.bindString(5, image.getSmall());
					stmtInsert.bindString(6, image.getMedium());
					stmtInsert.bindString(7, image.getLarge());
					stmtInsert.executeInsert();
				}
			} finally {
				stmtInsert.close();
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns null when no anime has this id, or when its cours_id has no matching cours row,
	 * because the where clause joins the two tables. _id is the primary key, so the loop body runs
	 * at most once.
	 */
	public LarAnime loadAnimeById(String id) {
		SQLiteDatabase db = getReadableDatabase();
		LarAnime anime = null;
		try {
			String sql = "";
			sql += "select ";
			sql += ANIME_TABLE + "._id, ";
			sql += ANIME_TABLE + ".cours_id, ";
			sql += ANIME_TABLE + ".title, ";
			sql += ANIME_TABLE + ".official_web_title, ";
			sql += ANIME_TABLE + ".official_web_url, ";
			sql += ANIME_TABLE + ".wikipedia_title, ";
			sql += ANIME_TABLE + ".wikipedia_url, ";
			sql += COURS_TABLE + ".name, ";
			sql += COURS_TABLE + ".television_time";
			sql += " from ";
			sql += ANIME_TABLE + ", ";
			sql += COURS_TABLE;
			sql += " where ";
			sql += ANIME_TABLE + ".cours_id=" + COURS_TABLE + "._id";
			sql += " and ";
			sql += ANIME_TABLE + "._id=?;";

			// The id is bound as text; SQLite applies the INTEGER column's affinity to the
			// comparison, so "42" matches _id 42.
			Cursor cursor = db.rawQuery(sql,
					new String[] { id });

			while (cursor.moveToNext()) {
				// Result columns come back unqualified, so "_id" resolves to the anime's _id; the
				// cours _id is not selected, which keeps the name unambiguous.
				int animeId = cursor.getInt(cursor.getColumnIndex("_id"));
				int coursId = cursor.getInt(cursor.getColumnIndex("cours_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String officialWebTitle = cursor.getString(cursor.getColumnIndex("official_web_title"));
				String officialWebUrl = cursor.getString(cursor.getColumnIndex("official_web_url"));
				String wikipediaTitle = cursor.getString(cursor.getColumnIndex("wikipedia_title"));
				String wikipediaUrl = cursor.getString(cursor.getColumnIndex("wikipedia_url"));
				String courName = cursor.getString(cursor.getColumnIndex("name"));
				long televisionTime = cursor.getLong(cursor.getColumnIndex("television_time"));
				anime = new LarAnime();
				anime.setId(animeId);
				anime.setCoursId(coursId);
				anime.setTitle(title);
				anime.setOfficialWebTitle(officialWebTitle);
				anime.setOfficialWebUrl(officialWebUrl);
				anime.setWikipediaTitle(wikipediaTitle);
				anime.setWikipediaUrl(wikipediaUrl);
				anime.setCourName(courName);
				anime.setTelevisionTime(televisionTime);
			}
			cursor.close();
		} finally {
      db.close();
		}

		return anime;
	}

	/**
	 * The early return keeps makePlaceholders from ever seeing zero. Each chunk runs as its own
	 * query and its rows are appended in chunk order, with title sorting applied within each chunk
	 * only. Ids with no match are simply absent from the result.
	 */
	public List<LarAnime> loadAnimesByIds(List<String> ids) {
		List<LarAnime> animes = new LinkedList<LarAnime>();

		if (ids.size() == 0) {
			return animes;
		}

		for (List<String> subStrings : AdLoader.split(ids, MAX_PLACEHOLDERS)) {
			animes.addAll(queryAnimesByIds(subStrings));
		}

		return animes;
	}
	
	/**
	 * Substring match: the value "ab" is bound as "%ab%". SQLite LIKE ignores ASCII letter case by
	 * default, and any % or _ in value also acts as a wildcard. Results are sorted by title.
	 */
	public List<LarAnime> searchAnimesByTitle(String value) {
		SQLiteDatabase db = getReadableDatabase();
		List<LarAnime> animes = new LinkedList<LarAnime>();
		try {
			String sql = "";
			sql += "select ";
			sql += ANIME_TABLE + "._id, ";
			sql += ANIME_TABLE + ".cours_id, ";
			sql += ANIME_TABLE + ".title, ";
			sql += ANIME_TABLE + ".official_web_title, ";
			sql += ANIME_TABLE + ".official_web_url, ";
			sql += ANIME_TABLE + ".wikipedia_title, ";
			sql += ANIME_TABLE + ".wikipedia_url, ";
			// The alias is required because both tables have a title column; without it
			// getColumnIndex("title") could not tell them apart.
			sql += IMAGE_TABLE + ".title as imageTitle, ";
			sql += IMAGE_TABLE + ".link, ";
			sql += IMAGE_TABLE + ".small, ";
			sql += IMAGE_TABLE + ".medium, ";
			sql += IMAGE_TABLE + ".large";
			sql += " from " + ANIME_TABLE;
			// The left outer join keeps animes that have no image row; for them every image column
			// reads as null.
			sql += " left outer join " + IMAGE_TABLE;
			sql += " on " + ANIME_TABLE + "._id=" + IMAGE_TABLE + "._id";
			sql += " where ";
			sql += ANIME_TABLE + ".title like ?;";
      String[] params = new String[] {"%"+value+"%"};
			Cursor cursor = db.rawQuery(sql,params);

			while (cursor.moveToNext()) {
				// anime
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int coursId = cursor.getInt(cursor.getColumnIndex("cours_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String officialWebTitle = cursor.getString(cursor.getColumnIndex("official_web_title"));
				String officialWebUrl = cursor.getString(cursor.getColumnIndex("official_web_url"));
				String wikipediaTitle = cursor.getString(cursor.getColumnIndex("wikipedia_title"));
				String wikipediaUrl = cursor.getString(cursor.getColumnIndex("wikipedia_url"));

        LarAnime anime = new LarAnime();
				anime.setId(id);
				anime.setCoursId(coursId);
				anime.setTitle(title);
				anime.setOfficialWebTitle(officialWebTitle);
				anime.setOfficialWebUrl(officialWebUrl);
				anime.setWikipediaTitle(wikipediaTitle);
				anime.setWikipediaUrl(wikipediaUrl);

				// image
				String imageTitle = cursor.getString(cursor.getColumnIndex("imageTitle"));
				String link = cursor.getString(cursor.getColumnIndex("link"));
				String small = cursor.getString(cursor.getColumnIndex("small"));
				String medium = cursor.getString(cursor.getColumnIndex("medium"));
				String large = cursor.getString(cursor.getColumnIndex("large"));

				// An image object is always attached, even for an anime with no image row; in that
				// case only its id and coursId, copied from the anime, are set to non-null values.
				LarImage image = new LarImage();
				image.setId(id);
				image.setCoursId(coursId);
				image.setTitle(imageTitle);
				image.setLink(link);
				image.setSmall(small);
				image.setMedium(medium);
				image.setLarge(large);

				anime.setImage(image);

				animes.add(anime);
			}
			cursor.close();

			// String.compareTo orders by UTF-16 code units, so "Zeta" sorts before "alpha"; title
			// is NOT NULL, so no null reaches the comparison.
			Collections.sort(animes, new Comparator<LarAnime>() {
				@Override
				public int compare(LarAnime anime1, LarAnime anime2) {
					return anime1.getTitle().compareTo(anime2.getTitle());
				}
			});
		} finally {
			db.close();
		}

		return animes;
	}

	/**
	 * The inner join drops animes whose cours_id has no cours row; the remaining rows carry the
	 * cours name and television time and are sorted by title.
	 */
	public List<LarAnime> loadAnimesByCoursId(String coursId) {
		SQLiteDatabase db = getReadableDatabase();
		List<LarAnime> animes = new LinkedList<LarAnime>();

		try {
			String sql = "";
			sql += "select ";
			sql += ANIME_TABLE + "._id, ";
			sql += ANIME_TABLE + ".cours_id, ";
			sql += ANIME_TABLE + ".title, ";
			sql += ANIME_TABLE + ".official_web_title, ";
			sql += ANIME_TABLE + ".official_web_url, ";
			sql += ANIME_TABLE + ".wikipedia_title, ";
			sql += ANIME_TABLE + ".wikipedia_url, ";
			sql += COURS_TABLE + ".name, ";
			sql += COURS_TABLE + ".television_time";
			sql += " from ";
			sql += ANIME_TABLE;
			sql += " inner join ";
			sql += COURS_TABLE;
			sql += " on ";
			sql += ANIME_TABLE + ".cours_id=" + COURS_TABLE + "._id";
			sql += " where ";
			sql += ANIME_TABLE + ".cours_id=?;";
			
			// Only the SQL text is logged; the bound cours id does not appear in it.
			AppLog.debug("Cursor Log", sql);

			Cursor cursor = db.rawQuery(sql, new String[] { coursId });

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int animeCoursId = cursor.getInt(cursor.getColumnIndex("cours_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String officialWebTitle = cursor.getString(cursor.getColumnIndex("official_web_title"));
				String officialWebUrl = cursor.getString(cursor.getColumnIndex("official_web_url"));
				String wikipediaTitle = cursor.getString(cursor.getColumnIndex("wikipedia_title"));
				String wikipediaUrl = cursor.getString(cursor.getColumnIndex("wikipedia_url"));
				String courName = cursor.getString(cursor.getColumnIndex("name"));
				long televisionTime = cursor.getLong(cursor.getColumnIndex("television_time"));

        LarAnime anime = new LarAnime();
				anime.setId(id);
				anime.setCoursId(animeCoursId);
				anime.setTitle(title);
				anime.setOfficialWebTitle(officialWebTitle);
				anime.setOfficialWebUrl(officialWebUrl);
				anime.setWikipediaTitle(wikipediaTitle);
				anime.setWikipediaUrl(wikipediaUrl);
				anime.setCourName(courName);
				anime.setTelevisionTime(televisionTime);

				animes.add(anime);
			}
			cursor.close();

			Collections.sort(animes, new Comparator<LarAnime>() {
				@Override
				public int compare(LarAnime anime1, LarAnime anime2) {
					return anime1.getTitle().compareTo(anime2.getTitle());
				}
			});
		} finally {
			db.close();
		}

		return animes;
	}

	/**
	 * 与えられた ids をつかって anime を取得する
	 * 
	 * @return animes
	 */
	private List<LarAnime> queryAnimesByIds(List<String> ids) {
		List<LarAnime> animes = new LinkedList<LarAnime>();

		// Needed because makePlaceholders throws on a length below one.
		if (ids.size() == 0) {
			return animes;
		}

		SQLiteDatabase db = getReadableDatabase();

		try {
			String sql = "";
			sql += "select ";
			sql += ANIME_TABLE + "._id, ";
			sql += ANIME_TABLE + ".cours_id, ";
			sql += ANIME_TABLE + ".title, ";
			sql += ANIME_TABLE + ".official_web_title, ";
			sql += ANIME_TABLE + ".official_web_url, ";
			sql += ANIME_TABLE + ".wikipedia_title, ";
			sql += ANIME_TABLE + ".wikipedia_url, ";
			sql += COURS_TABLE + ".name, ";
			sql += COURS_TABLE + ".television_time";
			sql += " from ";
			sql += ANIME_TABLE + " inner join " + COURS_TABLE;
			sql += " on ";
      sql += ANIME_TABLE + ".cours_id=" + COURS_TABLE + "._id";
      sql += " where ";
			// One ? per id, bound positionally from the ids array; three ids give "in (?,?,?)". A
			// repeated id inside one chunk still matches its row only once.
			sql += ANIME_TABLE + "._id in (" + makePlaceholders(ids.size())+ ");";

			AppLog.debug("Cursor Log", sql);
			Cursor cursor = db.rawQuery(sql, ids.toArray(new String[ids.size()]));

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int coursId = cursor.getInt(cursor.getColumnIndex("cours_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String officialWebTitle = cursor.getString(cursor
						.getColumnIndex("official_web_title"));
				String officialWebUrl = cursor.getString(cursor
						.getColumnIndex("official_web_url"));
				String wikipediaTitle = cursor.getString(cursor
						.getColumnIndex("wikipedia_title"));
				String wikipediaUrl = cursor.getString(cursor
						.getColumnIndex("wikipedia_url"));
				String courName = cursor.getString(cursor.getColumnIndex("name"));
				long televisionTime = cursor.getLong(cursor.getColumnIndex("television_time"));

				LarAnime anime = new LarAnime();
				anime.setId(id);
				anime.setCoursId(coursId);
				anime.setTitle(title);
				anime.setOfficialWebTitle(officialWebTitle);
				anime.setOfficialWebUrl(officialWebUrl);
				anime.setWikipediaTitle(wikipediaTitle);
				anime.setWikipediaUrl(wikipediaUrl);
				anime.setCourName(courName);
				anime.setTelevisionTime(televisionTime);

				animes.add(anime);
			}
			cursor.close();

			Collections.sort(animes, new Comparator<LarAnime>() {
				@Override
				public int compare(LarAnime anime1, LarAnime anime2) {
					return anime1.getTitle().compareTo(anime2.getTitle());
				}
			});
		} finally {
			db.close();
		}

		return animes;
	}

	/**
	 * No order by clause, so the ids come back in whatever order SQLite scans the table; an empty
	 * table gives an empty list.
	 */
	public List<Integer> getAnimeIds() {
		SQLiteDatabase db = getReadableDatabase();
		List<Integer> ids = new LinkedList<Integer>();

		try {
			String sql = "";
			sql += "select ";
			sql += ANIME_TABLE + "._id";
			sql += " from ";
			sql += ANIME_TABLE;

			AppLog.debug("Cursor Log", sql);

			Cursor cursor = db.rawQuery(sql, new String[] {});

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				ids.add(id);
			}
			cursor.close();
		} finally {
			db.close();
		}

		return ids;
	}

	/**
	 * Produces one entry per schedule key, each filled by loadAnimesByIds; a key whose id list is
	 * empty maps to an empty list. Each chunk of each key opens and closes the database again.
	 */
	public HashMap<String, List<LarAnime>> getAnimesBySchedule(AnimeSchedule schedule) {
		HashMap<String, List<LarAnime>> animeSchedule = new HashMap<String, List<LarAnime>>();

		for (String key : schedule.getSchedule().keySet()) {
			List<LarAnime> animes = loadAnimesByIds(schedule.getSchedule().get(key));
			animeSchedule.put(key, animes);
		}

		return animeSchedule;
	}

	/**
	 * Returns every cours, newest television_time first, in an ArrayList.
	 */
	public List<LarCours> getAllCours() {
		List<LarCours> courses = new ArrayList<LarCours>();
		SQLiteDatabase db = getReadableDatabase();

		try {
			String sql = "";
			sql += "select ";
			sql += "_id,";
			sql += "name,";
			sql += "television_time";
			sql += " from ";
			sql += COURS_TABLE;
			sql += " order by ";
			sql += "television_time desc;";
			
			// Null selection arguments, since this statement has no ? to bind.
			Cursor cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				long televisionTime = cursor.getLong(cursor.getColumnIndex("television_time"));

				LarCours cours = new LarCours();
				cours.setId(id);
				cours.setName(name);
				cours.setTelevisionTime(televisionTime);

				courses.add(cours);
			}
			cursor.close();
		} finally {
			db.close();
		}

		return courses;
	}

	/**
	 * _id is the primary key, so the map holds at most one entry, keyed by the image id, and it is
	 * empty when nothing matches.
	 */
	public HashMap<Integer, LarImage> loadImageById(String id) {
		SQLiteDatabase db = getReadableDatabase();
		HashMap<Integer, LarImage> images = new HashMap<Integer, LarImage>();

		try {
			String sql = "";
			sql += "select ";
			sql += IMAGE_TABLE + "._id, ";
			sql += IMAGE_TABLE + ".cours_id, ";
			sql += IMAGE_TABLE + ".title, ";
			sql += IMAGE_TABLE + ".link, ";
			sql += IMAGE_TABLE + ".small, ";
			sql += IMAGE_TABLE + ".medium, ";
			sql += IMAGE_TABLE + ".large";
			sql += " from ";
			sql += IMAGE_TABLE;
			sql += " where ";
			sql += IMAGE_TABLE + "._id=?;";

			AppLog.debug("Cursor Log", sql);

			Cursor cursor = db.rawQuery(sql, new String[] {id});

			while (cursor.moveToNext()) {
				int imageId = cursor.getInt(cursor.getColumnIndex("_id"));
				int coursId = cursor.getInt(cursor.getColumnIndex("cours_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String link = cursor.getString(cursor.getColumnIndex("link"));
				String small = cursor.getString(cursor.getColumnIndex("small"));
				String medium = cursor.getString(cursor.getColumnIndex("medium"));
				String large = cursor.getString(cursor.getColumnIndex("large"));

				LarImage image = new LarImage();
				image.setId(imageId);
				image.setCoursId(coursId);
				image.setTitle(title);
				image.setLink(link);
				image.setSmall(small);
				image.setMedium(medium);
				image.setLarge(large);

				images.put(imageId, image);
			}
			cursor.close();
		} finally {
			db.close();
		}

		return images;
	}

	/**
	 * Same chunking as loadAnimesByIds; putAll merges the chunk maps, so an id found in more than
	 * one chunk keeps the last copy read.
	 */
	public HashMap<Integer, LarImage> loadImagesByIds(List<String> ids) {
		HashMap<Integer, LarImage> images = new HashMap<Integer, LarImage>();

		if (ids.size() == 0) {
			return images;
		}

		for (List<String> subStrings : AdLoader.split(ids, MAX_PLACEHOLDERS)) {
			images.putAll(queryImagesByIds(subStrings));
		}
    
		return images;
	}

	private HashMap<Integer, LarImage> queryImagesByIds(List<String> ids) {
		HashMap<Integer, LarImage> images = new HashMap<Integer, LarImage>();

		// Needed because makePlaceholders throws on a length below one.
		if (ids.size() == 0) {
			return images;
		}

		SQLiteDatabase db = getReadableDatabase();

		try {
			String sql = "";
			sql += "select ";
			sql += IMAGE_TABLE + "._id, ";
			sql += IMAGE_TABLE + ".cours_id, ";
			sql += IMAGE_TABLE + ".title, ";
			sql += IMAGE_TABLE + ".link, ";
			sql += IMAGE_TABLE + ".small, ";
			sql += IMAGE_TABLE + ".medium, ";
			sql += IMAGE_TABLE + ".large";
			sql += " from ";
			sql += IMAGE_TABLE;
			sql += " where ";
			// One ? per id, bound positionally from the ids array in the following rawQuery.
			sql += IMAGE_TABLE + "._id in (" + makePlaceholders(ids.size())+ ");";
			
			AppLog.debug("Cursor Log", sql);

			Cursor cursor = db.rawQuery(sql, ids.toArray(new String[ids.size()]));

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int coursId = cursor.getInt(cursor.getColumnIndex("cours_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String link = cursor.getString(cursor.getColumnIndex("link"));
				String small = cursor.getString(cursor.getColumnIndex("small"));
				String medium = cursor.getString(cursor.getColumnIndex("medium"));
				String large = cursor.getString(cursor.getColumnIndex("large"));

				LarImage image = new LarImage();
				image.setId(id);
				image.setCoursId(coursId);
				image.setTitle(title);
				image.setLink(link);
				image.setSmall(small);
				image.setMedium(medium);
				image.setLarge(large);

				images.put(id, image);
			}
			cursor.close();
		} finally {
			db.close();
		}

		return images;
	}

	/**
	 * Every image whose cours_id matches, keyed by image _id; an unknown cours id yields an empty
	 * map.
	 */
	public HashMap<Integer, LarImage> loadImagesByCoursId(String coursId) {
		SQLiteDatabase db = getReadableDatabase();
		HashMap<Integer, LarImage> images = new HashMap<Integer, LarImage>();

		try {
			String sql = "";
			sql += "select ";
			sql += IMAGE_TABLE + "._id, ";
			sql += IMAGE_TABLE + ".cours_id, ";
			sql += IMAGE_TABLE + ".title, ";
			sql += IMAGE_TABLE + ".link, ";
			sql += IMAGE_TABLE + ".small, ";
			sql += IMAGE_TABLE + ".medium, ";
			sql += IMAGE_TABLE + ".large";
			sql += " from ";
			sql += IMAGE_TABLE;
			sql += " where ";
			sql += IMAGE_TABLE + ".cours_id=?;";

			AppLog.debug("Cursor Log", sql);

			Cursor cursor = db.rawQuery(sql, new String[] { coursId });

			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				int imageCoursId = cursor.getInt(cursor.getColumnIndex("cours_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String link = cursor.getString(cursor.getColumnIndex("link"));
				String small = cursor.getString(cursor.getColumnIndex("small"));
				String medium = cursor.getString(cursor.getColumnIndex("medium"));
				String large = cursor.getString(cursor.getColumnIndex("large"));

				LarImage image = new LarImage();
				image.setId(id);
				image.setCoursId(imageCoursId);
				image.setTitle(title);
				image.setLink(link);
				image.setSmall(small);
				image.setMedium(medium);
				image.setLarge(large);

				images.put(id, image);
			}
			cursor.close();
		} finally {
			db.close();
		}

		return images;
	}

	/**
	 * Merges the images for every schedule key into one map, so an image listed under several keys
	 * is stored once under its id.
	 */
	public HashMap<Integer, LarImage> loadImagesBySchedule(AnimeSchedule schedule) {
		HashMap<Integer, LarImage> images = new HashMap<Integer, LarImage>();

		for (String key : schedule.getSchedule().keySet()) {
			images.putAll(loadImagesByIds(schedule.getSchedule().get(key)));
		}

		return images;
	}

	/**
	 * x個分のプレースホルダーを ,区切りの文字列にする
	 * 
	 * <pre>
	 *   makePlaceholders(1) =&gt; ?
	 *   makePlaceholders(2) =&gt; ?,?
	 *   makePlaceholders(3) =&gt; ?,?,?
	 * </pre>
	 */
	String makePlaceholders(int len) {
		// Zero or negative lengths are rejected, since "in ()" is not valid SQL.
		if (len < 1) {
			throw new RuntimeException("No placeholders");
		}

		// The capacity equals the final length: one "?" plus len-1 copies of ",?" gives 2*len-1
		// characters, so len 3 yields "?,?,?", which is 5 characters.
		StringBuilder sb = new StringBuilder(len * 2 - 1);
		sb.append("?");

		for (int i = 1; i < len; i++) {
			sb.append(",?");
		}

		return sb.toString();
	}
}
