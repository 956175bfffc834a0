/*
 * Reads the app's content catalogue from a local SQLite database through DbImpl and turns rows
 * into model objects: templates, tabs, categories, links and combo documents. Query methods build
 * SQL text by hand and either return a cursor the caller must close, wrapped with a content URI so
 * observers of that URI are notified, or read and close it themselves. Reader methods walk a
 * cursor from its first row, build each row-layout index object once and reuse it for later rows
 * of the same kind. Combo documents are completed by collecting their template step ids and
 * loading those templates from the database, then from the REST client for high ids not found
 * locally. A single shared instance is created lazily with double-checked locking.
 */
package com.velvador.photostudio.db;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velvador.photostudio.activities.deeplink.DeepLinkType;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.loaders.FeedLoader;
import com.velvador.photostudio.models.CategoryModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.DocModel;
import com.velvador.photostudio.models.LinkModel;
import com.velvador.photostudio.models.SearchFilterInfo;
import com.velvador.photostudio.models.Tab;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.models.config.Sort;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

@SuppressWarnings("StringConcatenationMissingWhitespace")
public class DbHelper {

	public static final String tag = UtilsCommon.getTag(DbHelper.class.getSimpleName());
	/**
	 * Volatile so that a thread reading the field outside the lock in getInstance sees a fully
	 * constructed object.
	 */
	public static volatile DbHelper instance;
	/**
	 * Same column list as templateColumns with pricing appended at the end.
	 */
	public static final String[] extendedTemplateColumns = {"_id",
			"title", "api_type", "result_type",
			"max_photos", "face_detection",
			"is_new", "is_animated", "preview",
			"legacy_id", "aspects", "tutorial",
			"version", "iws", "processing_url",
			"original_url", "original_asp",
			"result_url", "result_asp",
			"result_video_url", "thumbnail_url",
			"thumbnail_asp", "flags",
			"pricing"};
	/**
	 * Column order here sets the select-list order in queryContents and queryTemplates, which join
	 * it with ", t." after a leading "t.", and the projection in findTemplate.
	 */
	public static final String[] templateColumns = {"_id",
			"title", "api_type", "result_type",
			"max_photos", "face_detection",
			"is_new", "is_animated", "preview",
			"legacy_id", "aspects", "tutorial",
			"version", "iws", "processing_url",
			"original_url", "original_asp",
			"result_url", "result_asp",
			"result_video_url", "thumbnail_url",
			"thumbnail_asp", "flags"};
	/**
	 * Notification URIs set on returned cursors so that a change reported on the matching URI
	 * reaches observers of those cursors.
	 */
	public static final Uri templateUri = Utils.buildContentUri("template");
	public static final Uri tabUri = Utils.buildContentUri("tab");
	public static final Uri categoryUri = Utils.buildContentUri("category");

    public final Context context;
    public final DbImpl dbImpl;
	    
    public DbHelper(Context context) {
        // The application context is kept because the instance lives in a static field for the
        // life of the process.
        this.context = context.getApplicationContext();
        this.dbImpl = DbImpl.getInstance(this.context);
    }

	/**
	 * Only the first successful call uses its context; later calls return the existing instance
	 * and ignore the argument.
	 */
	public static DbHelper getInstance(Context context) {
		DbHelper localInstance = DbHelper.instance;
		if (localInstance == null) {
			synchronized (DbHelper.class) {
				// Read again under the lock so that two threads that both saw null before locking
				// still create only one instance.
				localInstance = DbHelper.instance;
				if (localInstance == null) {
					DbHelper.instance = localInstance = new DbHelper(context);
				}
			}
		}
		return localInstance;
	}

	/**
	 * Builds a new formatter on each call and formats the current time in UTC with millisecond
	 * precision, in the pattern year-month-day hour:minute:second.millis.
	 */
	public static String utcTimestamp() {
		final Date date = new Date();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));		
		return dateFormat.format(date);
	}

    /**
     * Only one condition is emitted, chosen in order: flag, then animated, then face. With prefix
     * "t." and flag 3 it gives "t.flags & (1 << 3) != 0"; with animated, "(t.is_animated == 1 OR
     * t.result_type BETWEEN 1 AND 2)"; otherwise "t.face_detection == 1" or "== 0". Pass an empty
     * prefix to get bare column names.
     */
    public static String buildFilterClause(String prefix, SearchFilterInfo searchFilterInfo) {
        final StringBuilder s = new StringBuilder();
        final Integer flag = searchFilterInfo.getFlag();
        final boolean isAnimated = searchFilterInfo.isAnimated();
        final boolean isFace = searchFilterInfo.isFace();
        if (flag != null)
            s.append(prefix).append("flags").append(" & (1 << ").append(flag).append(") != 0");
        else if (isAnimated)
            s.append('(').append(prefix).append("is_animated")
                    .append(" == 1")
                    .append(" OR ").append(prefix).append("result_type").append(
                            " BETWEEN 1 AND 2)"
                    );
        else
            s.append(prefix).append("face_detection").append(" == ")
                    .append(isFace ? '1' : '0');
        return s.toString();
    }

	/**
	 * Returns column 0 of the first row, or null for a null or empty cursor; the cursor is not
	 * closed here.
	 */
	public static String firstString(Cursor cursor) {
		return cursor != null && cursor.moveToFirst() ? cursor.getString(0) :
				null;
	}

	/**
	 * A closed or empty cursor gives an immutable empty list. The column index is built once and
	 * shared by every row. The cursor is left open past its last row, so the caller closes it.
	 */
	public static List<TemplateModel> readTemplates(final Context context, Cursor dbCursor) {
		if (dbCursor.isClosed() || !dbCursor.moveToFirst()) {
			return Collections.emptyList();
		}
		final int count = dbCursor.getCount();
		final List<TemplateModel> templateList = new ArrayList<>(count);
		ColumnIndex$Fx fxIndex = new ColumnIndex$Fx(dbCursor);
		do {
			TemplateModel template = new TemplateModel(context, dbCursor, fxIndex);
			templateList.add(template);
		} while (dbCursor.moveToNext());
		return templateList;
	}

	/**
	 * Dispatches each row on its _type column. Each index object is created at the first row of
	 * its kind and reused afterwards. fx and category rows are kept only when valid, link and
	 * sweet_link rows only when their extras give a link whose rules match, and combo rows always.
	 * Rows of any other type are skipped. The caller owns and closes the cursor.
	 */
	public static ArrayList<TypedContent> readTypedContent(final Context context, final Cursor cursor) {
        final int n = cursor.getColumnIndex("_type");
        final int count = cursor.getCount();
        final ArrayList<TypedContent> arrayList = new ArrayList<TypedContent>(count);
        final ArrayList<CompositionAPI.Doc> comboDocs = new ArrayList<CompositionAPI.Doc>();
        if (cursor.moveToFirst()) {
            ColumnIndex$Fx fxColumnIndex = null;
            ColumnIndex$Category columnIndex = null;
            ColumnIndex$Combo columnIndex2 = null;
            ColumnIndex$Link columnIndex3 = null;
            while (true) {
                final String string = cursor.getString(n);
                switch (string) {
                    case "fx": {
                        final ColumnIndex$Fx fxIndex;
                        if (fxColumnIndex == null) {
                            fxIndex = new ColumnIndex$Fx(cursor);
                        } else {
                            fxIndex = fxColumnIndex;
                        }
                        final TemplateModel templateModel = new TemplateModel(context, cursor, fxIndex);
                        if (templateModel.isValid())
                            arrayList.add(templateModel);
                        fxColumnIndex = fxIndex;
                        break;
                    }
                    case "combo": {
                        final ColumnIndex$Combo combo;
                        if (columnIndex2 == null) {
                            combo = new ColumnIndex$Combo(cursor);
                        } else {
                            combo = columnIndex2;
                        }
                        final DocModel doc = new DocModel(context, cursor, combo);
                        comboDocs.add(doc.doc);
                        arrayList.add(doc);
                        columnIndex2 = combo;
                        break;
                    }
                    case "category": {
                        final ColumnIndex$Category category;
                        if (columnIndex == null) {
                            category = new ColumnIndex$Category(cursor);
                        } else {
                            category = columnIndex;
                        }
                        final CategoryModel category2 = new CategoryModel(cursor, category);
                        if (category2.isValid())
                            arrayList.add(category2);
                        columnIndex = category;
                        break;
                    }
                    case "link":
                    case "sweet_link":
                        final ColumnIndex$Link link;
                        if (columnIndex3 == null) {
                            link = new ColumnIndex$Link(cursor);
                        } else {
                            link = columnIndex3;
                        }
                        final Content.Link linkFromExtras = LinkModel.getLinkFromExtras(cursor, link);
                        if (linkFromExtras != null) {
                            final LinkModel linkModel = new LinkModel(context, linkFromExtras);
                            if (linkModel.matchRules(context)) {
                                arrayList.add(linkModel);
                            }
                        }
                        columnIndex3 = link;
                        break;
                }
                // Stops after the last row; the loop is entered only when moveToFirst succeeded.
                if (!cursor.moveToNext()) {
                    break;
                }
            }
            // Combo documents are joined with their templates in one batch after all rows are
            // read, with a fresh map and require set to true.
            if (!UtilsCommon.isEmpty(comboDocs)) {
                FeedLoader.joinTemplateModels(context, new HashMap<Integer, TemplateModel>(), comboDocs, true);
            }
        }
        return arrayList;
    }

	/**
	 * Отличаем суб-категории от табов
	 */
	public Object loadDeepLinkContent(long id, DeepLinkType deepLinkType) {
		// A Category link reads the groups table and a Tab link reads the tabs table; any other
		// type returns null before the id is checked.
		boolean madeDeepLink = deepLinkType == DeepLinkType.Category;
		if (!madeDeepLink && deepLinkType != DeepLinkType.Tab) {
			return null;
		}
		// Ids of zero or below are rejected with IllegalArgumentException.
		if (id <= 0) {
			throw new IllegalArgumentException("content id:" + id);
		}
		SQLiteDatabase database = dbImpl.getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query(madeDeepLink ? "groups"
					: "tabs", null, "_id=" + id, null, null, null, null);
			if (!cursor.moveToFirst()) {
				return null;
			}
			if (madeDeepLink) {
				ColumnIndex$Category category = new ColumnIndex$Category(cursor);
				return new CategoryModel(cursor, category);
			} else {
				ColumnIndex$Tab tabIndex = new ColumnIndex$Tab(cursor);
				Tab tab = new Tab(context, cursor, tabIndex);
				// A tab that fails its rules check, made here with a null second argument, is
				// reported as not found.
				return tab.matchRules(context, null) ? tab : null;
			}
		} finally {
			// Models are built from the cursor before this runs, so closing it on every path
			// leaves the returned object usable.
			UtilsCommon.closeSilently(cursor);
		}
	}

	/**
	 * Gathers distinct template ids from the steps, cast from long to int, and loads them in one
	 * call to fetchTemplateModels. It then walks the steps in order and joins each found template
	 * at an index equal to the number joined so far. Example: steps template 5, text, template 7,
	 * with 7 missing and require false, join 5 at index 0 and leave one composition step. With
	 * require true the missing step throws instead.
	 */
	public void joinComboTemplates(final CompositionAPI.Doc doc, final boolean require) {
		if (!doc.hasSteps()) return;
		final HashSet<Integer> ids = new HashSet<Integer>();
		for (final CompositionAPI.Step step : doc.steps)
			if (step != null && step.type == CompositionAPI.Step.Type.template)
				ids.add((int) step.id);
		// This check runs before the empty-ids return, so with require true a blocked document
		// throws even when it has no template steps.
		if (require && BlockedUserSource.Companion.isDocBlocked(context, doc)) {
			throw new IllegalStateException("Blocked user " + doc.user.uid);
		}
		// Without template steps, the document's template models are left unchanged.
		if (ids.isEmpty()) {return;}
		final int[] idArray = new int[ids.size()];
		int i = 0;
		// Copies the set into an int array, the form queryTemplatesByIds accepts.
		for (final int id : ids) idArray[i++] = id;
		final HashMap<Integer, TemplateModel> map = new HashMap<Integer, TemplateModel>();
		fetchTemplateModels(idArray, map);
		final ArrayList<CompositionStep> array = new ArrayList<CompositionStep>();
		for (final CompositionAPI.Step step : doc.steps) {
			if (step == null || step.type != CompositionAPI.Step.Type.template) {
				continue;
			}
			if (map.containsKey((int)step.id)) {
				TemplateModel template = map.get((int)step.id);
				doc.joinTemplate(template, array.size());
				array.add(doc.getCompositionStep(step, template));
			} else {
				if (require) {
					throw new IllegalStateException("Step not found: " + step.id + " for combo " + doc.id);
				}
			}
		}
		// With require true, a result with no joined steps is an error; otherwise an empty list is
		// stored.
		if (require && UtilsCommon.isEmpty(array)) {
			throw new IllegalStateException("Empty templateModels");
		}
		doc.setTemplateModels(array);
	}

	/**
	 * Fills the caller's map, keyed by int id, first from the local templates table and then over
	 * the network. Mode 3 matches no case in queryTemplatesByIds, so no face or version condition
	 * is added. Ids of 100000 and above that are still missing are requested from communityEffect
	 * in one call. Any failure of that call is printed and swallowed, and the map keeps whatever
	 * was already added.
	 */
	public void fetchTemplateModels(final int[] ids, final Map<Integer, TemplateModel> map) {
		CursorWrapper dbCursor = queryTemplatesByIds(ids, null, 3);
		if (!dbCursor.isClosed() && dbCursor.moveToFirst()) {
			ColumnIndex$Fx columnIndex$Fx = new ColumnIndex$Fx(dbCursor);
			do {
				TypedContent result = new TemplateModel(context, dbCursor, columnIndex$Fx);
				map.put((int)result.id, (TemplateModel) result);
			} while (dbCursor.moveToNext());
		}
		UtilsCommon.closeSilently(dbCursor);
		final ArrayList<Integer> notFound = new ArrayList<Integer>();
		for (final int id : ids) {
			// Ids below 100000 are only looked up locally and never requested remotely.
			if (id < 100000) continue;
			if (map.containsKey(id)) continue;
			notFound.add(id);
		}
		if (!notFound.isEmpty()) {
			try {
				// For missing ids 100001 and 100005 the request argument is "100001,100005".
				String ids2 = TextUtils.join(",", notFound);
				List<Effect> list = RestClient.getClient(context).communityEffect(ids2).execute().body();
				for (Effect effect : list) {
					TemplateModel templateModel = new TemplateModel(context, effect);
					map.put((int)templateModel.id, (TemplateModel) templateModel);
					// The cast to Integer makes this remove by value; remove(int) would remove by
					// position.
					notFound.remove((Integer)effect.id);
				}
				if (!notFound.isEmpty()) {
					Log.w("joinTemplateModels", "Not found: " + notFound);
				}
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			}
		}
	}

	/**
	 * Returns the extras text of the group's first row, or null when no row matches; the cursor is
	 * always closed.
	 */
	public String getGroupExtras(final int groupId) throws SQLiteException {
		final SQLiteDatabase db = dbImpl.getReadableDatabase();
		final String where = "_id=".concat(String.valueOf(groupId));
		Cursor cursor = db.query("groups", new String[]{"extras"},
				where, null, null, null, null);
		cursor.setNotificationUri(context.getContentResolver(), categoryUri);
		try {
			return firstString(cursor);
		} finally {
			UtilsCommon.closeSilently(cursor);
		}
	}

	/***
	 * Find category for content or category itself
	 */
	public CategoryModel findCategory(long contentId, Integer categoryId) {
		// When categoryId is given, that group is read directly. Otherwise group_content is joined
		// to find a group that holds the content, and only the first matching row is used. The
		// g_-prefixed aliases match those selected in queryContents.
		SQLiteDatabase database = dbImpl.getReadableDatabase();
		StringBuilder sql = new StringBuilder("select g._id, g._id as g__id, g.title as g_title, g._order as g__order, g.type as g_type, g.new_count as g_new_count, g.preview as g_preview, g.legacy_id as g_legacy_id, g.extras as g_extras, g.preview_asp as g_preview_asp");
		sql.append(" from groups as g");
		if (categoryId != null) {
			sql.append(" where g._id=");
			sql.append(categoryId);
		} else {
			sql.append(" left join group_content on g._id=group_content.group_id");
			sql.append(" where group_content.content_id=");
			sql.append(contentId);
		}
		sql.append(';');
		Cursor cursor = database.rawQuery(sql.toString(), null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			ColumnIndex$Category columnIndex = new ColumnIndex$Category(cursor);
			return new CategoryModel(cursor, columnIndex);
		} finally {
			UtilsCommon.closeSilently(cursor);
		}
	}

	/**
	 * Fetch a category or tab child content
	 */
	public Cursor queryContents(boolean isGroup, int categoryOrTabId) throws SQLiteException {
		// For a tab with id 2 this gives "p.tab_id=2 and p.type IN ('fx','category','combo',
		// 'sweet_link')".
		String filter = "p." + (isGroup ? "group_id" : "tab_id") +
				'=' + categoryOrTabId + " and p." + "type"
				+ " IN (" + '\'' + "fx" + '\'' + ",'" + "category" + '\'' + ",'" + "combo" + '\'';
		filter += ", '" + "sweet_link" + '\'';
		filter += ')';
		SQLiteDatabase database = dbImpl.getReadableDatabase();
		final String table = isGroup ? "group_content" : "tab_content";
		// The join supplies "t." before every column but the first; the select clause below adds
		// that first "t.".
		String columns = TextUtils.join(", t.", templateColumns);
		StringBuilder sql = new StringBuilder();
		// content_id is exposed as virtual_id, and type as _type, the column readTypedContent
		// dispatches on.
		sql.append("select t.").append(columns).append(", p.")
				.append("content_id").append(" as ")
				.append("virtual_id").append(", p.")
				.append("type").append(" as ")
				.append("_type").append(", p.")
				.append("extras").append(" as ")
				.append("_extras");
		// group info
		sql.append(", g._id as g__id, g.title as g_title, g._order as g__order, g.type as g_type, g.new_count as g_new_count, g.preview as g_preview, g.legacy_id as g_legacy_id, g.extras as g_extras, g.preview_asp as g_preview_asp");
		// A left join keeps non-template rows in the result, with null template columns.
		sql.append(" from ").append(table).append(" as p")
				.append(" left join ").append("templates").append(" as t")
				.append(" on t").append('.').append("_id").append('=').append("p.")
				.append("content_id")
				.append(" and p.")
				.append("type")
				.append(" IN (" + '\'' + "fx" + '\'' + ",'" + "category" + '\'' + ",'" + "combo" + '\'');
		sql.append(", '" + "sweet_link" + '\'');
		sql.append(')');
		// Groups are joined only for category rows, which fill the g_ columns; other rows get
		// nulls there.
		sql.append(" left join ").append("groups").append(" as g on g").append('.').
				append("_id").append('=').append("p.").
				append("content_id").append(" and p.").
				append("type").append('=');
		sql.append('\'').append("category").append('\'');
		// Rows come back in the link table's _id order.
		sql.append(" where ").append(filter).append(" order by ");
		final String defaultSort = "p.".concat("_id");
		sql.append(defaultSort);
		sql.append(';');
		Cursor cursor = database.rawQuery(sql.toString(), null);
		// The tab URI is set even when isGroup is true; the returned cursor stays open and the
		// caller must close it.
		cursor.setNotificationUri(context.getContentResolver(), tabUri);
		return cursor;
	}

	/**
	 * Returns the extras column of every content row of the tab, wrapped for notification on
	 * tabUri; the caller closes it.
	 */
	public CompatCursor queryTabContent(final int tabId) throws SQLiteException {
    	final SQLiteDatabase db = dbImpl.getReadableDatabase();
    	final String where = "tab_id=".concat(String.valueOf(tabId));
    	Cursor cursor = db.query("tab_content", new String[]{"extras"},
    			where, null, null, null, null);
		return new CompatCursor(cursor, context.getContentResolver(), tabUri);
    }

	/**
	 * Picks a random free template from the content of tab 2, falling back to a random free template
	 */
	public TemplateModel randomFreeTemplate() throws SQLiteException {
		// Reads the content of tab 2 and makes up to 10 random picks, with replacement, looking
		// for a template that is not pro. Any exception, or no hit, falls back to the first entry
		// of randomFreeTemplates(1).
		Cursor cursor = queryContents(false, 2);
		try {
			List<TypedContent> list = readTypedContent(context, cursor);
			Random random = new Random();
			int track = 0;
			// track runs from 0 to 9, so there are at most 10 attempts, and none when the list is
			// empty.
			while (list.size() > 0 && track++ < 10) {
				TypedContent typedContent = list.get(random.nextInt(list.size()));
				if (typedContent instanceof TemplateModel && !((TemplateModel)typedContent).isPro) {
					return (TemplateModel) typedContent;
				}
			}
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		} finally {
			UtilsCommon.closeSilently(cursor);
		}
		return randomFreeTemplates(1).get(0);
	}

    public List<TemplateModel> randomFreeTemplates(int howMany) throws SQLiteException {
    	// Inner-joins group_content, so only templates linked to some group can be chosen. howMany
    	// of 0 yields an empty cursor and therefore an empty list.
    	final CompatCursor dbCursor = queryTemplates("pricing = 'free'", "RANDOM()", howMany, true);
		try {
			return readTemplates(context, dbCursor);
		} finally {
			UtilsCommon.closeSilently(dbCursor);
		}
    }

	/**
	 * The id is bound as a parameter. A missing row, or an empty or null sort text, gives null.
	 */
	public Sort getSort(boolean isGroup, int id) throws SQLiteException {
		SQLiteDatabase db = dbImpl.getReadableDatabase();
		Cursor cursor = db.query(isGroup ? "groups" : "tabs", new String[]{
					"sort"
				}, "_id=?", new String[]{Integer.toString(id)}, null, null, null);
		if (cursor == null) return null;
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			String sort = cursor.getString(0);
			return TextUtils.isEmpty(sort) ? null : Sort.create(sort);
		} finally {
			UtilsCommon.closeSilently(cursor);
		}
	}

	/**
	 * Returns the {@link Tab} row with the given id, excluding in-app promo tabs
	 */
	public CompatCursor queryTab(final int tabId) throws SQLiteException {
		final SQLiteDatabase database = dbImpl.getReadableDatabase();
		// The literal tested here is never empty, so the condition is always appended, e.g. "_id=7
		// AND promo_in_app!=1".
		final String where = "_id=".concat(String.valueOf(tabId)) + (!TextUtils.isEmpty("promo_in_app!=1")
				? " AND ".concat("promo_in_app!=1") : "");
		Cursor cursor = database.query("tabs", null,
				where, null, null, null, "_order");
		return new CompatCursor(cursor, context.getContentResolver(), tabUri);
	}

	/**
	 * Returns the extras of the tab's first content row, or null when the tab has no content; the
	 * cursor is closed here.
	 */
	public String getTabExtras(int tabId) throws SQLiteException {
    	CompatCursor dbCursor = queryTabContent(tabId);
		try {
			return firstString(dbCursor);
		} finally {
			UtilsCommon.closeSilently(dbCursor);
		}
    }

	public TemplateModel findTemplate(long templateId) {
		// Ids of zero or below are rejected before any query.
		if (templateId <= 0) {
			throw new IllegalArgumentException("template id:" + templateId);
		}
		SQLiteDatabase db = dbImpl.getReadableDatabase();
		Cursor cursor = null;
		try {
			String where = "_id".concat("=").concat(String.valueOf(templateId));
			cursor = db.query("templates", templateColumns,
					where, null, null, null, null);

			cursor.moveToFirst();
			// readTemplates moves to the first row itself; an empty result gives null.
			List<TemplateModel> list = readTemplates(context, cursor);
			return list.size() > 0 ? list.get(0) : null;
		} finally {
			UtilsCommon.closeSilently(cursor);
		}
	}

	/**
	 * Queries the templates table; a limit of 0 yields an empty cursor
	 */
	public CompatCursor queryTemplates(String filter, String sort, Integer limit, boolean joinGroup) {
    	// A limit of exactly 0 returns an empty cursor without opening the database; a null limit
    	// means no limit.
    	if (limit != null && limit == 0) {
    		return Utils.createCompatCursor(context.getContentResolver(), templateUri);
    	}
    	final SQLiteDatabase db = dbImpl.getReadableDatabase();
    	final String columns = "t.".concat(
    			TextUtils.join(", t.", templateColumns));
    	// The leading space lets the replace below also match a filter that starts with
    	// "templates.", e.g. "templates._id in (4,9)" becomes " t._id in (4,9)".
    	filter = " " + filter;

		Cursor cursor = null;
    	
    	filter = filter.replace(" templates.", " t.");
    	
    	final StringBuilder raw2 = new StringBuilder();
    	
    	raw2.append("select ");
    	raw2.append(columns);
    	
    	// TYPE
    	raw2.append(",'fx' as _type");
    	
    	raw2.append(" from ");
    	raw2.append("templates");
    	raw2.append(" as t");
    	
    	// This inner join keeps only templates that appear in group_content.
    	if (joinGroup)
    		raw2.append(" join group_content as g on g.content_id=t._id");
    	
		raw2.append(" where ");
		raw2.append(filter);
		if (sort != null)
			raw2.append(" order by ").append(sort);
		if (limit != null)
			raw2.append(" limit ").append(limit);
		raw2.append(';');
		cursor = db.rawQuery(raw2.toString(), null);
        // The caller owns the returned cursor and must close it.
        return new CompatCursor(cursor, context.getContentResolver(), templateUri);
    }
    
    public CompatCursor queryTemplatesByIds(
    		final int[] ids, Integer limit, int ifModes) {
    	// An empty id array or a zero limit gives the empty cursor from queryTemplates with limit
    	// 0.
    	if (UtilsCommon.isEmptyArray(ids) || (limit != null && limit == 0)) {
    		return queryTemplates("", null, 0, false);
    	}
    	final StringBuilder sb = new StringBuilder(50 + ids.length * 5);
    	sb.append("templates").append('.').append("_id").append(" in (");
    	for (final int i : ids) {
    		sb.append(i).append(',');
    	}
    	// Turns the trailing comma into the closing parenthesis, e.g. ids 4 and 9 give
    	// "templates._id in (4,9)".
    	sb.setCharAt(sb.length() - 1, ')');
    	// Mode 0 keeps only templates with face_detection 0. Mode 1 also admits versions above 3,
    	// and mode 2 versions 3 and below. Any other value adds no condition.
    	switch (ifModes) {
    	case 0:
    		sb.append(" AND ").append("templates").append('.').
    			append("face_detection").append("==0");
    		break;
    	case 1:
    		sb.append(" AND ( ").append("templates").append('.').
			append("face_detection").append("==0 OR ").
			append("templates").append('.').append("version").append(">3)");
    		break;
    	case 2:
    		sb.append(" AND ( ").append("templates").append('.').
			append("face_detection").append("==0 OR ").
			append("templates").append('.').append("version").append("<=3)");
    		break;
    	}
    	
    	return queryTemplates(sb.toString(), null, limit, false);
    }
}
