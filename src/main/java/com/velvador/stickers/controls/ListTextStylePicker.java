/*
 * Shows a horizontal list of 41 text style previews, built from TextStyle.getTextStyleById for ids
 * 1 to 41, each drawn as "Abc" in a TextStylePreView. The selection is an index into the styles
 * array, held by the adapter. A tap reads the index from the item's tag, stores the style as the
 * default text style, rebinds the list to move the highlight, calls the optional listener, and
 * logs an analytics event with the style id. The layout is the one the font picker uses, and the
 * picker's click listener is passed to the adapter.
 */
package com.velvador.stickers.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.stickers.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.models.TextStyle;
import com.velvador.stickers.utils.IStickerAnalyticsTracker;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.view.TextStylePreView;

public class ListTextStylePicker extends FrameLayout {
    /**
     * Index i holds the style whose id is i + 1.
     */
    public final TextStyle[] styles;
    public final StyleListAdapter adapter;
    /**
     * Field initialisers run before the constructor body, so this listener exists when the
     * constructor hands it to the adapter.
     */
    public final OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (UtilsCommon.onClickImpl(v))
                return;

            if (adapter != null) {
                int id = (int)v.getTag();
                // Tags outside 0..styles.length-1 are ignored, so no default, listener call or
                // event happens for them.
                if (id >= 0 && styles.length > id) {
                    TextStyle newStyle = styles[id];
                    // textStyleId is TextStyle.getId plus one; setDefaultTextStyle receives getId
                    // unchanged while the event reports the incremented value, so getId = 4 stores
                    // 4 and logs "5".
                    int textStyleId = TextStyle.getId(newStyle) + 1;
                    // Save the selected style as default text style
                    TextStyle.setDefaultTextStyle(textStyleId-1);
                    adapter.selectedIndex = id;
                    // Rebinds every item so the previously highlighted one loses its background.
                    adapter.notifyDataSetChanged();
                    if(styleChangedListener != null)
                        styleChangedListener.onStyleChanged(newStyle);

                    // Analytics
                    Context context = v.getContext();
                    IStickerAnalyticsTracker tracker = AppHelpers.getStickerAnalyticsTracker(context);
                    EventParams.Builder builder = EventParams.builder();
                    builder.putString(
                            "id",
                            Integer.toString(textStyleId));
                    tracker.trackEvent(
                            context,
                            "click_text_style",
                            builder.getParams());
                }
            }
        }
    };

    public interface OnStyleChangedListener {
        void onStyleChanged(TextStyle style);
    }
    public OnStyleChangedListener styleChangedListener;
    public void setOnStyleChangedListener(OnStyleChangedListener styleChangedListener) {
        this.styleChangedListener = styleChangedListener;
    }


    public ListTextStylePicker(Context context, TextStyle style) {
        super(context);
        FrameLayout.inflate(getContext(), R.layout.stckr_font_picker, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        RecyclerView recyclerView = findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Ids 1..41 fill indices 0..40.
        styles = new TextStyle[41];
        for(int i = 0; i < styles.length; i++) {
            styles[i] = TextStyle.getTextStyleById(i+1);
        }
        // Matching uses TextStyle.equals and the first match wins; when nothing matches, index 0
        // is highlighted and scrolled to.
        int selectedIndex = 0;
        for(int i=0;i<styles.length;i++) {
            if(styles[i].equals(style)) {
                selectedIndex = i;
                break;
            }
        }
        adapter = new StyleListAdapter(getContext(), styles, selectedIndex, clickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(selectedIndex);
    }

    /**
     * Keeps references to the picker's styles array and click listener, so indices in item tags
     * refer to the same array the listener reads.
     */
    public static class StyleListAdapter extends RecyclerView.Adapter {

        public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
            public static final int layoutRes = R.layout.stckr_popup_text_style_list_item;
            public TextStylePreView preview;

            public ViewHolder(LayoutInflater inflater, ViewGroup container) {
                super(inflater.inflate(layoutRes, container, false));
                preview = (TextStylePreView) itemView.findViewById(android.R.id.text1);
            }

            @Override
            public void recycle() {
                itemView.setOnClickListener(null);
            }
        }

        public final LayoutInflater inflater;
        public final TextStyle[] styles;
        /**
         * Index of the highlighted item, set by the picker's click listener before it rebinds the
         * list.
         */
        public int selectedIndex;
        public final View.OnClickListener clickListener;

        public StyleListAdapter(Context context, TextStyle[] styles, int selectedIndex, View.OnClickListener clickListener) {
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.styles = styles;
            this.selectedIndex = selectedIndex;
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            return styles.length;
        }

        @Override
        public long getItemId(int i) {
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
            TextStyle style = styles[i];
            // Style and text are set before TextStyle.adoptFontToPreview receives the preview and
            // the style; the tag holds the position for the click listener.
            vh.preview.setTextStyle(style);
            vh.preview.setText("Abc");
            vh.itemView.setTag(i);
            // Every non-selected item gets a transparent background, which clears any highlight
            // left from the holder's previous item.
            vh.preview.setBackgroundResource(i != selectedIndex ? android.R.color.transparent : R.drawable.stckr_edit_panel_bg_grid_item_selected);
            TextStyle.adoptFontToPreview(vh.preview, style);

            Utils.ToastInspector toastInspector = Utils.toastInspector;
            vh.itemView.setOnClickListener(clickListener);
        }

        @Override public void onViewRecycled(RecyclerView.ViewHolder h) {
            ViewHolder vh = (ViewHolder)h;
            super.onViewRecycled(vh);
            // Clears the background, tag and click listener so a reused holder keeps nothing from
            // its previous item.
            vh.preview.setBackground(null);
            vh.itemView.setTag(null);
            vh.recycle();
        }
    }
}
