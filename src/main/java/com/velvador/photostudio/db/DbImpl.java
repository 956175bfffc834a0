/*
 * Manages the app's SQLite database as a process-wide singleton. It builds the schema from code
 * and from the db.sql asset, and it fills the config tables from a JSON Config, which comes either
 * from the bundled config.json or from a cached last_config.json. The constructor opens the
 * database and recovers from open failures by deleting a corrupt file or killing other processes
 * of the same user id, then retries. It then asks isNeedFillAssetsConfig whether the config must
 * be reloaded, and if so it runs onUpgrade by hand. Reads and writes share one writable connection
 * under the class lock, and loadSettings reads the settings blob that fillDb stores.
 */
package com.velvador.photostudio.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.models.CategoryModel;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.TemplateFlags;
import com.velvador.photostudio.models.config.Category;
import com.velvador.photostudio.models.config.Config;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.models.config.Rules;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.config.Tab;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.sync.Constants;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Both onCreate and onUpgrade end in runCreateScript followed by populateDb, so the config tables
 * are always rebuilt from the assets. The recent, face and history_models tables are only dropped
 * by onCreate, and by onUpgrade for versions below their thresholds.
 */
public final class DbImpl extends SQLiteOpenHelper {
	/**
	 * Also serves as the SharedPreferences file name that stores last_config_version_code, which
	 * isNeedFillAssetsConfig reads and fillDb writes.
	 */
	public static final String logTag = UtilsCommon.createLogTag(DbImpl.class.getSimpleName());
	
	private static final String DATABASE_NAME = "photolab.db";
	// NOTE: carefully update onUpgrade() when bumping database versions to make
	// sure user data is saved.
	private static final int DATABASE_VERSION = 116;
	
	/**
	 * Hands SQLiteOpenHelper a context that can add MODE_NO_LOCALIZED_COLLATORS when opening the
	 * database. If the platform open throws, it falls back to a direct open.
	 */
	public static final class NoLocalizedDatabaseContextWrapper extends ContextWrapper {
		
		public NoLocalizedDatabaseContextWrapper(Context base) {
			super(base);
		}
		
		/**
		 * Delegates to the four-argument overload with a null error handler, so both entry points
		 * share the flag handling and the fallback.
		 */
		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
			return openOrCreateDatabase(name, mode, factory, null);
		}
		
		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
			try {
				// The flag is added only when UtilsCommon reports it is needed; the fallback below
				// always sets NO_LOCALIZED_COLLATORS.
				if (UtilsCommon.needNoLocalizedCollators()) {
					mode |= Context.MODE_NO_LOCALIZED_COLLATORS;
				}
				return super.openOrCreateDatabase(name, mode, factory, errorHandler);
			} catch (Throwable e) {
				// The failure is reported before the retry. The direct open resolves its path from
				// DATABASE_NAME, creates the file if it is absent, and carries write-ahead logging
				// over only when the caller's mode had MODE_ENABLE_WRITE_AHEAD_LOGGING set.
				e.printStackTrace();
				AnalyticsUtils.reportException(e, null);
				
				// Open the database file directly when the context fails to
				return SQLiteDatabase.openDatabase(
					getDatabasePath(DATABASE_NAME).getPath(),
					null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS
					| SQLiteDatabase.OPEN_READWRITE
					| SQLiteDatabase.CREATE_IF_NECESSARY
					| ((mode & Context.MODE_ENABLE_WRITE_AHEAD_LOGGING) != 0 ? SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING : 0),
					errorHandler
				);
			}
		}
	}
	
	
	/**
	 * Set once by getInstance under the DbImpl.class lock. Being volatile lets the unlocked first
	 * read in getInstance see a fully constructed object.
	 */
	public static volatile DbImpl instance;
	/**
	 * A wrapped application context, so holding it does not keep an Activity alive. Asset, file
	 * and preference access in this class goes through it.
	 */
	public final Context context;
	
	public DbImpl(Context context) {
		// The superclass gets its own wrapper instance; this.context is a second wrapper around
		// the same application context.
		super(new NoLocalizedDatabaseContextWrapper(context.getApplicationContext()), DATABASE_NAME, null, DATABASE_VERSION);
		this.context = new NoLocalizedDatabaseContextWrapper(context.getApplicationContext());
		
		try {
			// Forces the open, and so onCreate, onUpgrade or onDowngrade, to run now rather than
			// on first use.
			getWritableDatabase();
		} catch (SQLiteDatabaseCorruptException error) {
			// Recovery for a corrupt file: delete it and open once more so that onCreate builds a
			// fresh database. If the file cannot be deleted, the original exception is rethrown.
			// This catch clause comes before the generic one, so its rethrow is not caught by it.
			Log.i(logTag, "Database is corrupted, trying to delete db file.", error);
			
			boolean deleted = false;
			
			try {
				File db = this.context.getDatabasePath(getDatabaseName());
				
				if (db != null && db.isFile()) {
					
					try {
						// If delete throws, other processes are killed and the delete is tried
						// once more. A second throw lands in the outer catch, leaving deleted
						// false.
						deleted = db.delete();
					} catch (Throwable t) {
						killZombieProcesses();
						deleted = db.delete();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
				AnalyticsUtils.reportException(t, this.context);
			}
			
			if (deleted) {
				getWritableDatabase();
			} else {
				throw error;
			}
		} catch (Throwable error) {
			// Any other open failure is treated as a lock held by another process. Those processes
			// are killed and the open is retried once. A second failure propagates out of the
			// constructor.
			Log.i(logTag, "Database is locked, trying to kill any zombie processes.", error);
			
			killZombieProcesses();
			
			getWritableDatabase();
		}
		
		try {
			// The config reload runs inside one transaction. Passing DATABASE_VERSION as both
			// versions makes every oldVersion threshold in onUpgrade false. For example, 116 is
			// not below 116, so only the config tables are dropped, recreated and refilled. Errors
			// here are only logged, so construction still succeeds.
			if (isNeedFillAssetsConfig()) {
				Log.i(logTag, "Do manually onUpgrade");
				
				SQLiteDatabase db = getWritableDatabase();
				db.beginTransaction();
				
				try {
					onUpgrade(db, DATABASE_VERSION, DATABASE_VERSION);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (Throwable t) {
			Log.e(logTag, "Manually onUpgrade: failed", t);
		}
	}
	
	/**
	 * Uses double-checked locking. The constructor runs while the class lock is held, and
	 * getWritableDatabase takes that same lock again, which works because Java monitors are
	 * reentrant.
	 */
	public static DbImpl getInstance(Context context) {
		DbImpl localVar = instance;
		if (localVar == null) {
			synchronized (DbImpl.class) {
				localVar = instance;
				if (localVar == null)
					localVar = instance = new DbImpl(context);
			}
		}
		return localVar;
	}
	
	// Readable access also goes through the shared writable database
	@Override
	public SQLiteDatabase getReadableDatabase() {
		// Returns the same writable connection. Because of this, any code that asks for readable
		// access can also write, and all opens are serialized on DbImpl.class.
		synchronized (DbImpl.class) {
			return super.getWritableDatabase();
		}
	}
	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (DbImpl.class) {
			return super.getWritableDatabase();
		}
	}
	
	
	/**
	 * Column positions of PID and USER in the ps header. Both are -1 until the first successful
	 * header parse, then cached for later calls.
	 */
	public static int pidColumn = -1, userColumn = -1;
	/**
	 * Runs ps and kills every listed process whose user maps to this app's uid, skipping this
	 * process and the ps process itself. Any exception, including a null header line when ps
	 * prints nothing, ends the scan and is only logged.
	 */
	public static void killZombieProcesses() {
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			String line;

			is = Runtime.getRuntime().exec("ps").getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr, 2048);

			line = br.readLine();// header line with the column names
			// The header is read every time to skip it, but it is tokenized only while either
			// index is still unset.
			if (pidColumn == -1 || userColumn == -1) {
				{
					StringTokenizer st = new StringTokenizer(line);
					for (int i = 0; st.hasMoreTokens(); i++) {
						String token = st.nextToken();

						if ("PID".equalsIgnoreCase(token)) {
							pidColumn = i;
						} else if ("USER".equalsIgnoreCase(token)) {
							userColumn = i;
						}
					}
				}
			}

			final int myPid = android.os.Process.myPid();
			final int myUid = android.os.Process.myUid();
			
			while ((line = br.readLine()) != null) {
				// Rows are split on runs of whitespace. Rows too short to hold both cached columns
				// are skipped.
				String[] tokens = line.split("\\s+");
				if (tokens.length <= pidColumn) {
					continue;
				}
				if (tokens.length <= userColumn) {
					continue;
				}
				if (android.os.Process.getUidForName(tokens[userColumn]) != myUid) {
					continue;
				}
				// The last column is assumed to hold the command name, so the ps child that
				// produced this listing is left alone.
				if ("ps".equalsIgnoreCase(tokens[tokens.length - 1])) {
					continue;
				}
				int pid = Integer.parseInt(tokens[pidColumn]);
				if (pid != myPid) {
					android.os.Process.killProcess(pid);
				}
			}
		} catch (Throwable t) {
			Log.i(logTag, "Finding zombie processes throws", t);
		} finally {
			UtilsCommon.closeSilently(br);
			UtilsCommon.closeSilently(isr);
			UtilsCommon.closeSilently(is);
		}
	}
	
	
	// PUBLIC
	
	public static Settings loadSettings(final Context context, final boolean restoreDefault) {
		ParcelFileDescriptor parcelFileDescriptor = null;
		ParcelFileDescriptor.AutoCloseInputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		SQLiteStatement stmt = null;
		try {
			SQLiteDatabase db = DbImpl.getInstance(context.getApplicationContext()).getReadableDatabase();
			stmt = db.compileStatement("SELECT data FROM blobs WHERE _id='settings'");
			// Streams the blob through a file descriptor instead of loading it with a query
			// cursor. The finally block closes the reader chain, the descriptor and the statement
			// even when the return above succeeds.
			parcelFileDescriptor = stmt.simpleQueryForBlobFileDescriptor();
			is = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			return Helper.getConfigGson().fromJson(br, Settings.class);
		} catch (Throwable t) {
			if (!restoreDefault) {
				throw new RuntimeException(t);
			}
			Log.e(logTag, "Restore default config", t);
		} finally {
			UtilsCommon.closeSilently(br);
			UtilsCommon.closeSilently(isr);
			UtilsCommon.closeSilently(is);
			UtilsCommon.closeDescriptorSilently(parcelFileDescriptor);
			UtilsCommon.closeSilently(stmt);
		}
		
		try {
			// Refilling here runs fillDb inside its own transaction on the shared connection.
			DbImpl dbImpl = DbImpl.getInstance(context);
			dbImpl.populateDb(dbImpl.getReadableDatabase());
		} catch (Throwable t1) {
			throw new RuntimeException(t1);
		}
		return loadSettings(context, false);
	}
	
	
	/**
	 * Drops every table this class knows, including user data such as recent and history_models,
	 * and recreates the four non-config tables. onDowngrade and the failure path of onUpgrade also
	 * reach it.
	 */
	@Override public void onCreate(SQLiteDatabase db) {
		// Recreate all tables and fill them from assets
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "templates"));
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "groups"));
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent"));
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "face"));
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "group_content"));
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tabs"));
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tab_content"));
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "blobs"));
		db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "history_models"));
		
		db.execSQL("CREATE TABLE recent (_id TEXT PRIMARY KEY,uri TEXT,file TEXT,date TIMESTAMP,is_hidden BOOLEAN DEFAULT 0,email_notifications BOOLEAN DEFAULT 1,upload_date TIMESTAMP,original_width INTEGER,original_height INTEGER,upload_width INTEGER,upload_height INTEGER,iws TEXT,celebrity TEXT)");
		db.execSQL("CREATE TABLE face (_id integer PRIMARY KEY,uri TEXT,face_detection BOOLEAN DEFAULT 0,type INTEGER DEFAULT 0,datetaken LARGEINT,date_modified LARGEINT)");
		db.execSQL("CREATE TABLE blobs (_id TEXT PRIMARY KEY,data BLOB)");
		db.execSQL("CREATE TABLE history_models (_id integer PRIMARY KEY,date TIMESTAMP,is_hidden BOOLEAN DEFAULT 0,type INTEGER DEFAULT 0,new_count INTEGER DEFAULT 0,data TEXT)");
		
		try {
			// The config tables that fillDb writes to are not created in this method, so they must
			// exist after runCreateScript runs the db.sql asset. Any failure is wrapped so that
			// SQLiteOpenHelper aborts the open.
			runCreateScript(db);
			
			populateDb(db);
		} catch (Throwable t) {
			throw new RuntimeException("onCreate", t);
		}
	}
	
	
	/**
	 * Loads config.json from the assets, writes it into the tables, and then records its rules
	 * version in the remote_config preferences. Errors are reported and rethrown to the caller.
	 */
	public final void populateDb(final SQLiteDatabase db) throws Throwable {
		try {
			final Config config = readAssetsConfig();
			fillDb(db, config);
			
			Rules rules = config.rules;
			String version = rules.version;
			if (!TextUtils.isEmpty(version)) {
				// Keep only the part after the separator, prefixed with '_'
				int index = version.indexOf(Constants.SEPARATOR.charValue());
				if (index != -1) {
					index++;
					if (index < version.length()) {
						version = version.substring(index);
					}
				}
				version = "_" + version;
			}
			rules.version = version;
			
			{
				String configVersion = config.rules != null ? config.rules.version : null;
				SharedPreferences preferences = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE);
				// A null version is stored as "_". Resetting lastCheckedMillis to 0 marks the
				// remote config as not checked since this fill.
				preferences.edit().putString("config_version", configVersion != null ? configVersion : "_").apply();
				SyncConfigService.lastCheckedMillis = 0L;
			}
		} catch (Throwable t) {
			try {
				AnalyticsUtils.reportException(t, context);
				Log.e(logTag, "runCreateScript", t);
			} catch (Throwable ignored) {
			}
			throw t;
		}
	}
	
	/**
	 * Parses the bundled config.json with the shared config Gson. Exceptions propagate after the
	 * streams are closed.
	 */
	public final Config readAssetsConfig() throws Throwable {
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			is = context.getAssets().open("config.json");
			isr = new InputStreamReader(is);
			return Helper.getConfigGson().fromJson(isr, Config.class);
		} finally {
			UtilsCommon.closeSilently(isr);
			UtilsCommon.closeSilently(is);
		}
	}
	
	/**
	 * Returns whether the bundled config must be loaded. It returns false when the stored code
	 * already equals 8051, and also when a newer-or-equal cached last_config.json exists. In that
	 * second case this method has already written the cached config into the tables as a side
	 * effect. A failed preference read leaves needUpdateConfig false, so this method returns
	 * false.
	 */
	public final boolean isNeedFillAssetsConfig() {
		final Context context = this.context;
		
		boolean needUpdateConfig = false;
		try {
			SharedPreferences preferences = context.getSharedPreferences(logTag, Context.MODE_PRIVATE);
			
			final String LAST_CONFIG_VERSION_CODE = "last_config_version_code";
			
			int lastConfigVersionCode = preferences.getInt(LAST_CONFIG_VERSION_CODE, -1);
			
			Log.i(
				logTag,
				"Check last config VERSION_CODE: last=" + lastConfigVersionCode + "; current=8051"
			);
			
			// A missing key reads as -1, so a fresh install always proceeds to the cache check.
			if (8051 != lastConfigVersionCode) {
				needUpdateConfig = true;
			}
		} catch (Throwable t) {
			Log.e(logTag, "Check last config VERSION_CODE failed", t);
		}
		
		if (!needUpdateConfig) {
			return false;
		}
		
		boolean fill = true;
		
		try {
			File last = new File(UtilsCommon.getConfigDir(context), "last_config.json");
			if (last.isFile()) {
				Log.i(logTag, "Last cached config file found " + last);
				
				Config lastConfig;
				{
					BufferedReader br = null;
					try {
						br = new BufferedReader(new FileReader(last));
						lastConfig = Helper.getConfigGson().fromJson(br, Config.class);
					} finally {
						UtilsCommon.closeSilently(br);
					}
				}
				
				// The cached config is preferred only when both generate datetimes are non-empty,
				// of equal length, and the cached one sorts no earlier by string comparison. For
				// example, "120" against "119" keeps the cache, while "99" against "100" fails the
				// length test and loads the assets.
				String lastGenerateDatetime = lastConfig.settings.configGenerateDatetime;
				
				if (TextUtils.isEmpty(lastGenerateDatetime)) {
					Log.i(logTag, "Current config generate_datetime is empty");
				} else {
					Log.i(logTag, "Last config generate_datetime " + lastGenerateDatetime);
					
					Log.i(logTag, "Get AssetsConfig generate_datetime");
					String assetsGenerateDatetime = readAssetsConfig().settings.configGenerateDatetime;
					
					Log.i(logTag,
						"Check isNeedFillAssetsConfig: current=" + lastGenerateDatetime
						+ "; assets=" + assetsGenerateDatetime
					);
					
					if (!TextUtils.isEmpty(assetsGenerateDatetime)
						&& lastGenerateDatetime.length() == assetsGenerateDatetime.length()
						&& lastGenerateDatetime.compareTo(assetsGenerateDatetime) >= 0) {
						Log.i(logTag, "fillDb with last cached config file");
						
						// fillDb also stores the 8051 code, so the next launch returns false at
						// the version check.
						fillDb(getWritableDatabase(), lastConfig);
						
						fill = false;
						
						Log.i(logTag, "Abort FillAssetsConfig");
					}
					
				}
			}
		} catch (Throwable t) {
			// Any failure, including a cache parse error, leaves fill true, so the caller loads
			// the bundled config instead.
			t.printStackTrace();
			AnalyticsUtils.reportException(t, context);
		}
		
		return fill;
	}
	
	
	/**
	 * Replaces the content of the config tables and the blobs row with the given config, all in
	 * one transaction. When this runs inside an outer transaction, as in the constructor, the
	 * outer transaction decides the commit. The order matters: effects are inserted first so that
	 * categories can count their new effects.
	 */
	public void fillDb(SQLiteDatabase db, Config config) {
		db.beginTransaction();
		
		try {
			db.delete("templates", null, null);
			db.delete("groups", null, null);
			db.delete("group_content", null, null);
			db.delete("tabs", null, null);
			db.delete("tab_content", null, null);
			db.delete("blobs", null, null);

			Settings.prepare(context, config);

			// Maps combo documents by their id, narrowed to int, so that content entries of type
			// Combo can be resolved below.
			SparseArray<CompositionAPI.Doc> docs;
			{
				ArrayList<CompositionAPI.Doc> combos = config.combos;
				if (UtilsCommon.isEmpty(combos)) {
					docs = new SparseArray<>();
				} else {
					docs = new SparseArray<>(combos.size());
					for (CompositionAPI.Doc combo : combos) {
						docs.put((int) combo.id, combo);
					}
				}
			}
			
			ArrayList<Integer> newFxs = new ArrayList<>();
			
			{
				ArrayList<Effect> list = config.effects;
				// Both ContentValues objects are reused for every row. clear() must run before
				// each row so that optional columns such as preview or thumbnail_url do not carry
				// over from the previous row.
				ContentValues values = new ContentValues(23);
				ContentValues content = new ContentValues(4);
				
				if (!UtilsCommon.isEmpty(list)) {
					final int[] supportedApiTypes = ProcessingModel.ApiType.getSupportedApiTypesArray();
					
					for (Effect effect : list) {
						// Effects whose apiType is not in the supported list get no templates row,
						// so content that points at them finds no template.
						if (!Utils.containsInt(supportedApiTypes, effect.apiType)) {
							continue;
						}

						values.clear();
						values.put("_id", effect.id);
						values.put("title", effect.title.getJson());
						values.put("keywords", (effect.title.getRawLowercaseString()));
						values.put("max_photos", effect.mphotos);
						values.put("face_detection", effect.faceDetection);
						values.put("is_new", effect.isNew);
						values.put("is_animated", effect.animated);
						values.put("pricing", effect.type);
						values.put("aspects", effect.getAspect());
						values.put("legacy_id", effect.legacyId);
						values.put("api_type", effect.apiType);
						values.put("result_type", effect.resultType);
						values.put("version", effect.version);
						values.put("iws", effect.getIws());
						values.put("processing_url", effect.processingUrl);
						values.put("tutorial", effect.tutorial);

						if (effect.preview != null) {
							values.put("preview", (effect.preview));
						}
						if (effect.isResultAndOriginalPreview()) {
							values.put("original_url", (effect.original.url));
							values.put("original_asp", effect.original.getAspect());
							values.put("result_url", (effect.result.url));
							values.put("result_asp", effect.result.getAspect());
							if (effect.result.urlVideo != null) {
								values.put("result_video_url", effect.result.urlVideo);
							}
						}
						if (effect.hasThumbnail()) {
							values.put("thumbnail_url", (effect.thumbnail.url));
							values.put("thumbnail_asp", effect.thumbnail.getAspect());
						}

						values.put("flags", new TemplateFlags(effect).toIntBites());

						values.put("order_number", 0);

						// CONFLICT_REPLACE means a duplicate effect id keeps the later entry in
						// the list.
						db.insertWithOnConflict("templates", null, values, SQLiteDatabase.CONFLICT_REPLACE);

						if (effect.isNew) {
							newFxs.add(effect.id);
						}
					}
				}
				
				ArrayList<Category> categories = config.categories;
				
				if (!UtilsCommon.isEmpty(categories)) {
					// group_order is incremented before any skip. A category dropped because of a
					// bad screen therefore leaves a gap in _order.
					int group_order = 0;
					
					// If the categories share one preview aspect, it is written to every group.
					Float commonAspect = Category.getCommonAspect(categories);
					
					for (Category category : categories) {
						values.clear();
						values.put("_id", category.id);
						values.put("title", category.title.getJson());
						values.put("_order", group_order++);
						values.put("type", category.type);
						values.put("legacy_id", category.legacyId);
						values.put("preview", category.getPreview());

						if (commonAspect != null) {
							values.put("preview_asp", commonAspect);
						}
						int newCount = 0;
						{
							ArrayList<Content> contentList = category.content;
							boolean isScreen = false;

							// A category whose only content is a Screen becomes a screen group,
							// with the screen's extras on the group row. If checkScreen throws,
							// the continue skips the whole category, so no groups row is written
							// for it.
							if (contentList.size() == 1) {
								Content theFirst = contentList.get(0);
								if (theFirst != null && theFirst instanceof Content.Screen) {
									Content.Screen screen = (Content.Screen) theFirst;
									try {
										CategoryModel.checkScreen(context, screen);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
										continue;
									}
									values.put("extras", screen.getExtras());
									isScreen = true;
								}
							}
							
							// A screen category has no content rows
							for (int i = 0; !isScreen && i < contentList.size(); i++) {
								Content content1 = contentList.get(i);
								if (content1 instanceof Content.Unknown) {
									Log.w(logTag, "fillDb: Unknown Categories content: " + content1.type);
									continue;
								}
								if (content1 instanceof Content.Combo) {
									// A combo whose document id is missing from config.combos is
									// skipped. Otherwise the document is attached to the content
									// before its extras are read.
									CompositionAPI.Doc doc = docs.get(content1.id);
									if (doc == null) {
										Log.w(logTag, "fillDb: Unknown Doc id: " + content1.id);
										continue;
									}
									((Content.Combo) content1).data = doc;
								}
								
								content.clear();
								content.put("group_id", category.id);
								content.put("content_id", content1.id);
								content.put("type", content1.getType());
								
								String extras = content1.getExtras();
								if (extras != null) {
									content.put("extras", extras);
								}

								db.insertWithOnConflict("group_content", null, content, SQLiteDatabase.CONFLICT_REPLACE);
								
								// new_count counts only Fx entries whose ids were flagged isNew
								// among the effects inserted above.
								if (content1 instanceof Content.Fx && newFxs.contains(content1.id)) {
									newCount++;
								}
							}
						}
						{
							String theme = category.getThemeJson();
							if (theme != null) {
								values.put("theme", theme);
							}
						}
						if (category.sort != null) values.put("sort", category.sort.getSortJson());

						values.put("new_count", newCount);

						db.insertWithOnConflict("groups", null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
			}
			
			{
				// Without settings, the blobs table stays empty after the delete above, and
				// loadSettings will fail to read it.
				if (config.settings != null) {
					ContentValues value = new ContentValues(2);
					value.clear();
					value.put("_id", "settings");
					value.put("data", Helper.getConfigGson().toJson(config.settings));
					db.insertWithOnConflict("blobs", null, value, SQLiteDatabase.CONFLICT_REPLACE);
				}
			}
			
			ArrayList<Tab> tabs = config.tabs;
			
			if (!UtilsCommon.isEmpty(tabs)) {
				int order = 0;
				ContentValues value = new ContentValues(6);
				ContentValues content = new ContentValues(5);
				
				for (Tab tab : tabs) {
					
					ArrayList<Content> contentList = tab.content;
					int tabType;
					boolean needIAP;
					
					// A tab whose type cannot be determined is skipped without consuming an order
					// slot, so tab _order values stay contiguous.
					try {
						tabType = com.velvador.photostudio.models.Tab.findTabType(context, contentList, tab.id, config);
						// Type 10 assumes the first content is a Screen and asks it whether it has
						// an in-app option; the result goes to promo_in_app.
						needIAP = tabType == 10
							&& ((Content.Screen) contentList.get(0)).hasInappOption();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						continue;
					}

					value.clear();
					value.put("_id", tab.id);
					value.put("title", tab.title.getJson());
					// legacy_id gets a fixed placeholder when the tab has none.
					value.put("legacy_id", tab.legacyId != null ? tab.legacyId : "stub!");
					value.put("_order", order++);
					value.put("type", tabType);
					value.put("icon", tab.icon);
					value.put("side_icon", tab.sideIcon);
					value.put("promo_in_app", needIAP ? 1 : 0);
					value.put("unique_key", tab.uniqueKey);

					{
						String theme = tab.getThemeJson();
						if (theme != null) {
							value.put("theme", theme);
						}
					}
					{
						String showAs = tab.getShowAsJson();
						if (showAs != null) {
							value.put("show_as", showAs);
						}
					}
					{
						String rules = tab.getRulesJson();
						if (rules != null) {
							value.put("rules", rules);
						}
					}

					if (tab.sort != null) value.put("sort", tab.sort.getSortJson());

					db.insertWithOnConflict("tabs", null, value, SQLiteDatabase.CONFLICT_REPLACE);

					for (int i = 0; i < contentList.size(); i++) {
						Content content1 = contentList.get(i);
						if (content1 instanceof Content.Unknown) {
							Log.w(logTag, "fillDb: Unknown Tab content: " + content1.type);
							continue;
						}
						if (content1 instanceof Content.Combo) {
							CompositionAPI.Doc doc = docs.get(content1.id);
							if (doc == null) {
								Log.w(logTag, "fillDb: Unknown Doc id: " + content1.id);
								continue;
							}
							((Content.Combo) content1).data = doc;
						}
						
						content.clear();
						content.put("tab_id", tab.id);
						content.put("content_id", content1.id);
						content.put("type", content1.getType());
						
						String extras = content1.getExtras();
						if (extras != null) {
							content.put("extras", extras);
						}
						
						db.insertWithOnConflict("tab_content", null, content, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
			}
			
			// Publishes the settings in memory only after every insert has been issued; the commit
			// itself happens in endTransaction.
			Settings.set(config.settings);
			
			db.setTransactionSuccessful();
			
			// Remember the app version that filled the db
			try {
				SharedPreferences preferences = context.getSharedPreferences(logTag, Context.MODE_PRIVATE);
				// commit() writes the preference synchronously. A failure to save it is reported
				// but does not undo the database fill.
				preferences.edit().putInt("last_config_version_code", 8051).commit();
				Log.i(logTag, "Set last fill db VERSION_CODE=8051");
			} catch (Throwable t) {
				try {
					AnalyticsUtils.reportException(t, context);
					Log.e(logTag, "storeVersionCode", t);
				} catch (Throwable ignored) {
				}
			}
		} finally {
			db.endTransaction();
		}
	}
	
	
	/**
	 * A downgrade drops and rebuilds everything, including the recent and history tables.
	 */
	@Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop old tables and call onCreate
		onCreate(db);
	}
	
	/**
	 * Upgrades the user tables step by step according to oldVersion, then always rebuilds the
	 * config tables from the assets. If any step throws, it falls back to onCreate, which drops
	 * all tables.
	 */
	@Override public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		boolean isUpgraded;
		
		Log.i(logTag, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		
		try {
			// Below version 58, recent is recreated empty. Between 58 and 109, only the missing
			// columns are added.
			if (oldVersion < 58) {
				db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "recent"));
				db.execSQL("CREATE TABLE recent (_id TEXT PRIMARY KEY,uri TEXT,file TEXT,date TIMESTAMP,is_hidden BOOLEAN DEFAULT 0,email_notifications BOOLEAN DEFAULT 1,upload_date TIMESTAMP,original_width INTEGER,original_height INTEGER,upload_width INTEGER,upload_height INTEGER,iws TEXT,celebrity TEXT)");
			} else if (110 > oldVersion) {
				// An older version also lacks every column added after it
				if (109 > oldVersion) {
					// The nested thresholds add columns cumulatively. For example, oldVersion 93
					// fails 90 > 93, so it gets iws, celebrity, email_notifications and
					// processing_url, but not upload_width or upload_height.
					if (108 > oldVersion) {
						if (94 > oldVersion) {
							if (90 > oldVersion) {
								if (80 > oldVersion) {
									if (61 > oldVersion) {
										db.execSQL("ALTER TABLE recent ADD COLUMN upload_date TIMESTAMP");
									}
									db.execSQL("ALTER TABLE recent ADD COLUMN original_width INTEGER");
									db.execSQL("ALTER TABLE recent ADD COLUMN original_height INTEGER");
								}
								db.execSQL("ALTER TABLE recent ADD COLUMN upload_width INTEGER");
								db.execSQL("ALTER TABLE recent ADD COLUMN upload_height INTEGER");
							}
							db.execSQL("ALTER TABLE recent ADD COLUMN iws TEXT");
						}
						db.execSQL("ALTER TABLE recent ADD COLUMN celebrity TEXT");
					}
					db.execSQL("ALTER TABLE recent ADD COLUMN email_notifications BOOLEAN DEFAULT 1");
				}
				db.execSQL("ALTER TABLE recent ADD COLUMN processing_url TEXT");
			}
			
			if (77 > oldVersion) {
				db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "fb_test"));
			}
			if (79 > oldVersion) {
				db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "face"));

				db.execSQL("CREATE TABLE face (_id integer PRIMARY KEY,uri TEXT,face_detection BOOLEAN DEFAULT 0,type INTEGER DEFAULT 0,datetaken LARGEINT,date_modified LARGEINT)");
			}
			if (111 > oldVersion) {
				// The blobs table is created without IF NOT EXISTS. Any stray settings.json file
				// left in the files directory is deleted, and a failure to delete it is only
				// reported.
				db.execSQL("CREATE TABLE blobs (_id TEXT PRIMARY KEY,data BLOB)");
				try {
					File oldSettings = new File(context.getFilesDir(), "settings.json");
					if (oldSettings.exists()) {
						oldSettings.delete();
					}
				} catch (Throwable t) {
					t.printStackTrace();
					AnalyticsUtils.reportException(t, context);
				}
			}
			if (116 > oldVersion) {
				db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "history_models"));

				db.execSQL("CREATE TABLE history_models (_id integer PRIMARY KEY,date TIMESTAMP,is_hidden BOOLEAN DEFAULT 0,type INTEGER DEFAULT 0,new_count INTEGER DEFAULT 0,data TEXT)");
			}
			
			// Recreate the config tables from assets
			db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "templates"));
			db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "groups"));
			db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "group_content"));
			db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tabs"));
			db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "tab_content"));
			
			// The blobs table is not dropped here; fillDb deletes its rows before writing the new
			// settings row.
			runCreateScript(db);
			
			populateDb(db);

			// no errors
			isUpgraded = true;
		} catch (Throwable t) {
			isUpgraded = false;
			
			try {
				AnalyticsUtils.reportException(t, context);
				
				t.printStackTrace();
			} catch (Throwable ignored) {
			}
		}
		
		// Failure here wipes the user tables too, because onCreate drops all of them.
		if (!isUpgraded) {
			// Drop old tables and call onCreate
			onCreate(db);
		}
	}
	
	/**
	 * Runs the statements of the db.sql asset one at a time. An I/O failure is reported and
	 * rethrown, while a failing statement is reported and skipped so that the script continues.
	 */
	public final void runCreateScript(SQLiteDatabase db) throws Throwable {
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		try {
			is = context.getAssets().open("db.sql");
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			
			StringBuilder sql = new StringBuilder(1000);
			String line;
			
			// Statements end with ';', the rest of the file runs as the last one
			while (true) {
				line = br.readLine();
				if (line != null) {
					// Empty lines and lines that start with "--" are not added to the buffer. A
					// comment line that ends with ';' still ends the current statement. For
					// example, "CREATE TABLE t (" followed by "a TEXT);" runs as one two-line
					// statement.
					if (!TextUtils.isEmpty(line)
						&& !line.startsWith("--")) {
						sql.append(line).append("\n");
					}
					
					if (!line.endsWith(";")) {
						continue;
					}
				}
				
				// At end of file, line is null and the text collected so far runs as a final
				// statement before the loop ends.
				if (sql.length() > 0) {
					try {
						String statement = sql.toString();

						if (!TextUtils.isEmpty(statement)) {
							db.execSQL(statement);
						}
					} catch (Throwable t) {
						AnalyticsUtils.reportException(t, context);
						
						Log.e(logTag, line, t);
					}
				}
				
				// The buffer is reset after each statement, so one failed statement does not
				// corrupt the next.
				sql.setLength(0);
				
				if (line == null) {
					break;
				}
			}
		} catch (Throwable t) {
			try {
				AnalyticsUtils.reportException(t, context);
				
				Log.e(logTag, "runCreateScript", t);
			} catch (Throwable ignored) {
			}
			throw t;
		} finally {
			UtilsCommon.closeSilently(br);
			UtilsCommon.closeSilently(isr);
			UtilsCommon.closeSilently(is);
		}
	}
}
