/*
 * Shows a horizontal list of font previews, each the text "Abc" set in the typeface for one font
 * id from a string-array resource, with the selected item highlighted. The adapter owns the
 * selection as a position in that array. A tap looks up the font id from the position in the
 * item's tag, recomputes the selection, rebinds the old and new items, calls the optional
 * listener, and logs an analytics event carrying the font id. The picker passes its listener
 * straight to the adapter, which handles the clicks.
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.stickers.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.models.TextStyle;
import com.velvador.stickers.utils.AssetTypefaceManager;
import com.velvador.stickers.utils.IStickerAnalyticsTracker;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public class ListFontPicker extends FrameLayout {

    public FontListAdapter adapter;
    public interface OnFontChangedListener {
        void onFontChanged(String fontId);
    }
    public void setOnFontChangeListener(OnFontChangedListener fontChangedListener) {
        adapter.fontChangedListener = fontChangedListener;
    }

    public ListFontPicker(Context context, String selectedFontId) {
        super(context);
        FrameLayout.inflate(getContext(), R.layout.stckr_font_picker, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        RecyclerView recyclerView = findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new FontListAdapter(getContext(), selectedFontId);
        recyclerView.setAdapter(adapter);
        // Scrolls to the position selectFont found; if selectedFontId is not in the array,
        // selectedPosition keeps its default of 0.
        recyclerView.scrollToPosition(adapter.selectedPosition);
    }


    public static class FontListAdapter extends RecyclerView.Adapter {

        public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
            public static final int layoutRes = R.layout.stckr_popup_font_list_item;
            public TextView label;

            public ViewHolder(LayoutInflater inflater, ViewGroup container) {
                super(inflater.inflate(layoutRes, container, false));
                label = (TextView) itemView.findViewById(android.R.id.text1);
            }

            @Override
            public void recycle() {
                itemView.setOnClickListener(null);
            }
        }

        public final LayoutInflater inflater;
        public final String[] fontIds;
        public final Context context;
        public OnFontChangedListener fontChangedListener;

        public FontListAdapter(Context context, String selectedFontId) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.fontIds = context.getResources().getStringArray(R.array.stckr_ordered_font_ids);
            selectFont(selectedFontId);
        }
        /**
         * Index into fontIds of the highlighted font, written only by selectFont.
         */
        public int selectedPosition;

        /**
         * Scans the whole array with TextUtils.equals, which also treats two nulls as equal; the
         * last match wins because the loop doesn't stop, and an unmatched id leaves
         * selectedPosition unchanged.
         */
        public void selectFont(String selectedFont) {
            for (int i = 0; i < fontIds.length; i++) {
                String tag = UtilsCommon.TAG;
                if (TextUtils.equals(fontIds[i], selectedFont))
                    selectedPosition = i;
            }
        }

        @Override
        public int getItemCount() {
            return fontIds.length;
        }

        @Override
        public long getItemId(int i) {
            // Ids are just positions, matching the position stored in each item's tag.
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            return ViewHolder.layoutRes;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
            return new ViewHolder(inflater, parent);
        }

        @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {
            ViewHolder vh = (ViewHolder) h;
            String fontId = fontIds[i];
            // The typeface is applied first, then TextStyle.adoptFontToPreview receives the label
            // and the font id.
            Typeface tf = AssetTypefaceManager.getTypeface(context, fontIds[i]);
            vh.label.setTypeface(tf);
            TextStyle.adoptFontToPreview(vh.label, fontId);
            vh.label.setText("Abc");
            // The tag holds the position, which the click listener turns back into a font id.
            vh.itemView.setTag(i);
            // Only the item at selectedPosition gets the highlight background; all others get a
            // transparent one, which clears leftover highlight on reuse.
            vh.label.setBackgroundResource(i == selectedPosition ? R.drawable.stckr_edit_panel_bg_grid_item_selected : android.R.color.transparent);

            Utils.ToastInspector toastInspector = Utils.toastInspector;
            vh.itemView.setOnClickListener(clickListener);
        }

        @Override public void onViewRecycled(RecyclerView.ViewHolder h) {
            ViewHolder vh = (ViewHolder)h;
            super.onViewRecycled(vh);
            // Clears the background, tag and click listener so a reused holder starts empty.
            vh.label.setBackground(null);
            vh.itemView.setTag(null);
            vh.recycle();
        }

        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UtilsCommon.onClickImpl(view))
                    return;
                // The old position is saved before selectFont overwrites it, so both items can be
                // rebound; tapping the selected item makes both calls target the same position.
                int oldSelectedPosition = selectedPosition;
                int i = (int)view.getTag();
                String fontId = fontIds[i];
                selectFont(fontId);

                // Unmark the previously selected item.
                notifyItemChanged(oldSelectedPosition);
                // Mark the current item as selected.
                notifyItemChanged(i);

                if (fontChangedListener != null)
                    fontChangedListener.onFontChanged(fontId);

                // After the listener runs, an analytics event "click_text_font" is sent with the
                // font id under the key "id", through the tracker from AppHelpers.
                Context context = view.getContext();
                IStickerAnalyticsTracker tracker = AppHelpers.getStickerAnalyticsTracker(context);
                EventParams.Builder builder = EventParams.builder();
                builder.putString(
                        "id",
                        fontId);
                tracker.trackEvent(
                        context,
                        "click_text_font",
                        builder.getParams());
            }
        };
    }
}
