/*
 * Builds repeating inserts for a content feed and splices them into a list. getByCategory and
 * getByTab read stored options JSON for a group or tab, keep the links that pass their checks, and
 * wrap each one as a RepeatModel holding its interval and first slot. fillContentList then walks a
 * content list and inserts each AdModel or LinkModel after every item whose running index fits
 * that interval.
 */
package com.velvador.photostudio.models;

import android.content.Context;

import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RepeatModel {

	public static final String TAG = UtilsCommon.makeTag(RepeatModel.class.getSimpleName());

	public final TypedContent content;
	public final int position;
	public final int start;

	public RepeatModel(TypedContent content, int position, int start) {
		this.content = content;
		this.position = position;
		this.start = start;
	}

	/**
	 * Inserts in place and returns the same list; position is the index the first list item has in
	 * the whole feed. With start 2, interval 3 and position 0, the check first passes at position
	 * 1 and then at 4 and 7, so the insert lands after the 2nd, 5th and 8th original items. Items
	 * added through the iterator sit behind its cursor and are not visited again, and position
	 * grows only once per original item.
	 */
	public static List<TypedContent> fillContentList(List<TypedContent> contentList, ArrayList<RepeatModel> repeatModels, int position) {
		if (!UtilsCommon.isEmptyList(repeatModels) && !UtilsCommon.isEmptyList(contentList)) {
			final ListIterator<TypedContent> iterator = contentList.listIterator();
			while (iterator.hasNext()) {
				iterator.next();

				for (RepeatModel repeatModel : repeatModels) {
					if (repeatModel != null
							&& position >= repeatModel.start - 1
							&& (position + 1 - repeatModel.start) % repeatModel.position == 0) {
						if (repeatModel.content instanceof AdModel
								|| repeatModel.content instanceof LinkModel) {
							iterator.add(repeatModel.content);
						}
					}
				}

				position++;
			}
		}
		return contentList;
	}

	public static ArrayList<RepeatModel> getByCategory(Context context, DbHelper dbHelper, int groupId, String deepLink) {
		return getBy(context, dbHelper, false, groupId, deepLink);
	}

	public static ArrayList<RepeatModel> getByTab(Context context, DbHelper dbHelper, int tabId, String deepLink) {
		return getBy(context, dbHelper, true, tabId, deepLink);
	}

	/**
	 * Returns null instead of an empty list when nothing qualifies, when id is not positive, when
	 * dbHelper is null or when the JSON parses to null. A throw during parsing or rule checks is
	 * printed, and whatever was collected before it is returned.
	 */
	private static ArrayList<RepeatModel> getBy(Context context, DbHelper dbHelper, boolean fromTab, int id, String deepLink) {
		final ArrayList<RepeatModel> models = new ArrayList<>();

		if (id > 0 && dbHelper != null) {
			try {
				String extras = fromTab
						? dbHelper.getTabExtras(id)
						: dbHelper.getGroupExtras(id);
				Content.Screen.Options options = Helper.getConfigGson().fromJson(extras, Content.Screen.Options.class);
				if (options == null) return null;

				if (options.links != null && options.links.length > 0) {
					for (Content.Link link : options.links) {
						if (link.isShowInPro() && link.start >= 0 && link.position > 1) {
							LinkModel linkModel = new LinkModel(context, link);
							if (linkModel.matchRules(context)) {
								models.add(new RepeatModel(linkModel, link.position, link.start));
							}
						}
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}

		return UtilsCommon.isEmptyList(models) ? null : models;
	}

}
