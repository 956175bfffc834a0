/*
 * Wraps a template found by search as feed content of type search_result. Its id comes from the
 * template, and the group title is kept as JSON text; a null template throws.
 */
package com.velvador.photostudio.models;

import com.velvador.stickers.utils.UtilsCommon;

public class SearchResultModel extends TypedContent {

	public static final String TAG = UtilsCommon.makeTag(SearchResultModel.class.getSimpleName());
	private static final String TYPE = "search_result";

	public final TemplateModel templateModel;
	public final String groupTitleJson;

	public SearchResultModel(TemplateModel templateModel, String groupTitleJson) {
		super(templateModel.id, TYPE);
		this.templateModel = templateModel;
		this.groupTitleJson = groupTitleJson;
	}

}
