package com.velvador.photostudio.utils;

import android.content.Context;
import android.os.SystemClock;

import com.velvador.photostudio.models.AdModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.config.Sort;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class reorders items inside of the list so the elements with IDs specified outside of list
 * will be placed on the specified positions
 */
public class Sorter {
	public static final String TAG = UtilsCommon.makeLogTag(Sorter.class.getSimpleName());

	/**
	 * New templates go first unless the source is "recommended". Then ids from posIds and topIds
	 * are pinned to slots, while ads keep their indexes.
	 */
	public static void sort(final Context context,
							final List<TypedContent> content,
							final Sort sortConfig,
							final String source) {
		if (!"recommended".equals(source)) {
			moveNewTemplatesFirst(context, content);
		}
		if (sortConfig == null) return;

		if (UtilsCommon.isEmpty(content)) return;

		List<Long> topIds = sortConfig.getTopIds(context);
		TreeMap<Integer, Long> posIds = sortConfig.getPosIds(context);
		if (UtilsCommon.isEmpty(topIds) && posIds == null) return;

		long now = SystemClock.uptimeMillis();
		// 1 - fill the map { content.id -> index in original content }, adsIndexes
		Map<Long, Integer> idToIdxMap = new HashMap<>(content.size());
		// Ads are left out of the id map. If an id repeats, its last index wins.
		Set<Integer> adsIndexes = new HashSet<>(content.size() / 4);
		for (int i = 0; i < content.size(); i++) {
			TypedContent item = content.get(i);
			if (item instanceof AdModel) {
				adsIndexes.add(i);
			} else {
				idToIdxMap.put(item.id, i);
			}
		}

		// 2 - combine all sources of indexes in one
		Map<Integer, Integer> idxToIdxMap = new HashMap<>((topIds != null ? topIds.size() : 0) + (posIds != null ? posIds.size() : 0));
		if (posIds != null) {
			for (Integer pos : posIds.keySet()) {
				Integer destId = idToIdxMap.get(posIds.get(pos));
				if (destId != null) {
					// A position already taken by an ad or an earlier pin shifts to the next free
					// index; if no free index is left, the id is not pinned. For example, pos 3
					// held by an ad becomes 4.
					for (; (adsIndexes.contains(pos) || idxToIdxMap.containsKey(pos)) && pos < content.size(); pos++) ;
					if (pos < content.size()) idxToIdxMap.put(pos, destId);
				}
			}
		}
		if (!UtilsCommon.isEmpty(topIds)) {
			int lastPosId = 0;
			for (Long id : topIds) {
				Integer posId = idToIdxMap.get(id);
				// Ids already pinned through posIds are skipped. The others fill free slots from 0
				// in topIds order.
				if (posId != null && !idxToIdxMap.containsValue(posId)) {
					for (; adsIndexes.contains(lastPosId) || idxToIdxMap.containsKey(lastPosId); lastPosId++) ;
					idxToIdxMap.put(lastPosId, posId);
					lastPosId++;
				}
			}
		}

		// 3 - build the reordered list
		List<TypedContent> sorted = new ArrayList<>(content.size());
		Queue<TypedContent> topQueue = new ArrayDeque<>();
		Queue<TypedContent> regularQueue = new ArrayDeque<>();
		ListIterator<TypedContent> it = content.listIterator();
		// Each slot queues its pinned item and the next unpinned source item. Pinned items are
		// placed first, and ads stay at their original indexes.
		for (int sortedIdx; sorted.size() < content.size(); ) {
			sortedIdx = sorted.size();
			Integer contentIdx = idxToIdxMap.get(sortedIdx);
			TypedContent tContent = contentIdx != null ? content.get(contentIdx) : null;
			if (tContent != null) {
				topQueue.add(tContent);
			}
			// Ads keep their original positions
			TypedContent placedContent = content.get(sortedIdx);
			if (placedContent instanceof AdModel) {
				sorted.add(placedContent);
				continue;
			}
			// Add current regular item to queue
			if (it.hasNext()) {
				int sourceIdx = it.nextIndex();
				TypedContent curContent = it.next();
				if (!(curContent instanceof AdModel)) {
					boolean isAmongTopItems = idxToIdxMap.containsValue(sourceIdx);
					if (curContent != tContent && !isAmongTopItems) regularQueue.add(curContent);
				}
			}
			// Add item from queues
			if (!UtilsCommon.isEmpty(topQueue)) {
				sorted.add(topQueue.poll());
			} else if (!UtilsCommon.isEmpty(regularQueue)) {
				sorted.add(regularQueue.poll());
			}
		}
		// Both lists have the same size, so every slot of content is overwritten in place.
		Collections.copy(content, sorted);

		now = SystemClock.uptimeMillis() - now;
	}

	/**
	 * Moves each new TemplateModel to just after the previous new one, stepping over ads. Rotation
	 * keeps the relative order of the items it shifts.
	 */
	public static void moveNewTemplatesFirst(Context context, List<? extends TypedContent> content) {
		long now = SystemClock.uptimeMillis();
		int lastNonNewIdx = 0;
		for (int i = 0; i < content.size(); i++) {
			TypedContent item = content.get(i);
			if (item instanceof TemplateModel && ((TemplateModel) item).isNew) {
				long id = item.id;
				// Skip item if not needed to move it
				if (i == lastNonNewIdx) {
					lastNonNewIdx++;
					continue;
				}

				// Ads are never chosen as the target slot. If only ads remain, the method stops.
				while (content.get(lastNonNewIdx) instanceof AdModel) {
					lastNonNewIdx++;
					if (!Utils.isValidListIndex(content, lastNonNewIdx)) return;
				}
				lastNonNewIdx++;

				if (i != lastNonNewIdx - 1 && Utils.isValidListIndex(content, i) && Utils.isValidListIndex(content, lastNonNewIdx - 1)) {
					if (lastNonNewIdx - 1 < i) {
						// Rotating by 1 moves item i into the target slot and shifts the range
						// right by one. For example, [A, B, N] with target 0 becomes [N, A, B].
						Collections.rotate(content.subList(lastNonNewIdx - 1, i + 1), 1);
					} else {
						Collections.rotate(content.subList(i, lastNonNewIdx), -1);
					}
				}
			}
		}
		now = SystemClock.uptimeMillis() - now;
	}
}
