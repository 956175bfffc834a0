/*
 * Shows the images of one ImageSource in a grid backed by a cursor loader with id 1008, so that
 * the hosting ImageSelector activity can pick and unpick them. Loader results flow through
 * onLoadFinished and onCursorLoaded into ImageAdapter and the empty view. A click toggles the
 * image in the selector and rebinds the grid. When the source reports that its stored selection
 * changed, a change notice on URI reaches every registered ContentObserver, including those of
 * other instances of this fragment. onCreateView must run before loadImages or focusToLastPosition
 * is called, since it sets source, imageAdapter, list and arguments.
 */
package com.velvador.stickers.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.stickers.R;
import com.velvador.stickers.adapters.RecycledView;
import com.velvador.stickers.data.ImageSource;
import com.velvador.stickers.data.ImageSource.ImageSourceProvider;
import com.velvador.stickers.data.RecentStickerImpl;
import com.velvador.stickers.data.StickerImpl;
import com.velvador.stickers.loaders.ImagesCursorLoader;
import com.velvador.stickers.models.CursorRecyclerViewAdapter;
import com.velvador.stickers.models.ImageSelector;
import com.velvador.stickers.models.Layout;
import com.velvador.stickers.utils.DisplayDimension;
import com.velvador.stickers.utils.RemoteResources;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public class ImageSourceFragment extends ToolbarFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public ImageSource source;
    public Bundle arguments;
    public RecyclerView list;
    public ContentObserver changeObserver;
    public View empty;
    public ImageAdapter imageAdapter;
    /**
     * Adapter position of the item under the most recent touch-down, written by the touch listener
     * set up in onCreateView; a click is honoured only when the clicked item's tag matches it.
     */
    public int selectedIndex = -1;
    public RecyclerView.OnScrollListener scrollListener;
    /**
     * Shared notification Uri: each instance registers an observer on it in onCreate, and the
     * click listener notifies it so that every registered grid redraws its checked frames.
     */
    public static final Uri URI = Utils.getStickerProviderUri("inner_image_selected");

    /**
     * Does nothing unless the fragment is resumed and valid and the activity is an ImageSelector.
     * Item tags carry the state that onBindViewHolder set: the capture marker, -1 while a preview
     * is still loading, or the adapter position once it is ready.
     */
    public final View.OnClickListener onItemClickListener = view -> {
        if (isResumed() && !UtilsCommon.isFragmentInvalid(this)) {
            Activity activity = getActivity();
            if (activity instanceof ImageSelector) {
                ImageSelector selector = (ImageSelector) activity;

                if (ImageSelector.IMAGE_CAPTURE_ACTION.equals(view.getTag())) {
                    // The camera tile is ignored once the selector reports it holds the maximum
                    // number of image stickers.
                    if (!selector.maxImageStickers()) {
                        selector.onCaptureImage();
                    }
                } else if (view.getTag() instanceof Integer) {
                    int position = (int) view.getTag();

                    // Only react when the clicked item is the one that received the touch-down
                    if (position != -1 && selectedIndex == position) {
                        Cursor cursor = (Cursor) imageAdapter.getItem(position);
                        Uri uri = source.getUri(cursor);
                        selector.toggleImageUri(uri);
                        // Rebinding every row redraws each frame through setItemSelected with the
                        // new checked state.
                        imageAdapter.notifyDataSetChanged();

                        // The change is broadcast only when updateSelection returns true, so the
                        // observers in onCreate refresh other grids only when there is a real
                        // change.
                        if (source.updateSelection(getContext(), uri, selector.isSelectedImage(uri))) {
                            activity.getContentResolver().notifyChange(URI, null);
                        }
                    }
                }
            }
        }
    };


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            // Detaches the old cursor so the adapter no longer reads it once the loader releases
            // it; any exception here is printed and swallowed.
            if (loader != null && (loader.getId() == 1008 || imageAdapter != null)) {
                // Remove reference to the previous Cursor
                imageAdapter.swapCursor(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onCursorLoaded(Cursor data) {
        try {
            if (empty != null) {
                // A null, closed or zero-row cursor all count as empty, and the source supplies
                // the text and icon shown for that case.
                boolean isEmpty = data == null || data.isClosed() || data.getCount() == 0;
                empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);

                if (isEmpty) {
                    ((TextView) empty.findViewById(android.R.id.text1)).setText(source.getEmptyText());
                    ((ImageView) empty.findViewById(android.R.id.icon)).setImageResource(source.getEmptyIcon());
                }
            }

            if (imageAdapter != null) {
                // The adapter is handed the cursor even when it is empty or null, so stale rows do
                // not stay on screen.
                imageAdapter.swapCursor(data);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void loadImages(boolean init) {
        // Merges the fragment arguments with the arguments field, with keys from the field
        // overriding, so that state restored in onCreateView reaches the loader.
        Bundle args = new Bundle(getArguments());
        args.putAll(arguments);

        if (init) {
            // initLoader reuses a loader that already exists, with its data, for example after the
            // view is recreated; restartLoader throws the old one away and queries again with the
            // new args.
            LoaderManager.getInstance(this).initLoader(1008, args, this);
        } else {
            LoaderManager.getInstance(this).restartLoader(1008, args, this);
        }
    }

    /** Scrolls to the last picture chosen from this source; false when it is not in this list. */
    public boolean focusToLastPosition() {
        final Activity activity = getActivity();
        if (!(activity instanceof ImageSelector) || imageAdapter == null || list == null || source == null) {
            return false;
        }
        final ArrayList<Uri> selected = ((ImageSelector) activity).getSelectedImages();
        if (UtilsCommon.isEmpty(selected)) return false;
        // The target is the last element of the selector's list; if several rows match, the scan
        // stops at the first one.
        final Uri last = selected.get(selected.size() - 1);
        for (int i = 0; i < imageAdapter.getItemCount(); i++) {
            final Cursor cursor = (Cursor) imageAdapter.getItem(i);
            if (cursor != null && last.equals(source.getUri(cursor))) {
                list.scrollToPosition(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The handler is bound to the main looper so onChange runs on the UI thread, where
        // notifyDataSetChanged may be called.
        changeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                if (imageAdapter != null) {
                    imageAdapter.notifyDataSetChanged();
                }
            }
        };

        // The false flag limits notices to URI itself and excludes its descendants; onDetach
        // unregisters this observer.
        getActivity().getContentResolver().registerContentObserver(URI, false, changeObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.stckr_fragment_image_source, container, false);

        arguments = getArguments();

        if (savedInstanceState != null) {
            // After a restore, the bundle written by onSaveInstanceState replaces the arguments,
            // so the extra keys survive for loadImages; the source index is still read from
            // getArguments.
            arguments = savedInstanceState;
        }

        final Activity activity = getActivity();
        // When the application does not implement ImageSourceProvider, the dummy provider from
        // ImageSource supplies the source.
        ImageSourceProvider provider = (activity.getApplication() instanceof ImageSourceProvider) ? (ImageSourceProvider) activity.getApplication() : ImageSource.IMAGE_SOURCE_PROVIDER_DUMMY;
        source = provider.get(getArguments().getInt("image_src_idx"));
        // The adapter starts with no cursor until the loader delivers one, and its Glide requests
        // follow this fragment's lifecycle.
        imageAdapter = new ImageAdapter(activity, null, source, com.bumptech.glide.Glide.with(this), onItemClickListener);
        empty = view.findViewById(R.id.empty_root);
        list = (RecyclerView) view.findViewById(android.R.id.list);
        list.setItemAnimator(new DefaultItemAnimator());

        // Calculate # of columns
        Resources resources = activity.getResources();
        boolean isTablet = resources.getBoolean(R.bool.stckr_is_tablet);
        boolean isStatusBar = (source instanceof StickerImpl || source instanceof RecentStickerImpl);
        int transposedWidth = resources.getBoolean(R.bool.landscape) ? DisplayDimension.DISPLAY_HEIGHT : DisplayDimension.DISPLAY_WIDTH;
        // The cell width is 88dp on phones and 136dp on tablets, or 120dp for sticker and
        // recent-sticker sources on tablets.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTablet ? (isStatusBar ? 120 : 136) : 88, resources.getDisplayMetrics());
        // Sticker and recent-sticker sources also lose the drawer width: the open width on tablets
        // and the mini width otherwise.
        transposedWidth = isStatusBar ? (transposedWidth - resources.getDimensionPixelOffset(isTablet ? R.dimen.stckr_two_pane_drawer_width_open : R.dimen.stckr_two_pane_drawer_width_mini)) : transposedWidth;
        // Example: on a phone with density 2.0, a gallery source gets 88dp = 176px; with a width
        // of 1080px, floor(1080 / 176) = 6 columns.
        int columns = (int) Math.floor(transposedWidth / width);

        // Setup layoutManager
        GridLayoutManager manager = new GridLayoutManager(activity, columns);
        list.setLayoutManager(manager);

        // Setup adapter
        list.setAdapter(imageAdapter);

        // Remember the adapter position under each touch-down
        list.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent motion) {
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motion) {
                // Only ACTION_DOWN is recorded, and false is returned so the touch still reaches
                // the item and its click listener fires.
                if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                    View item = view.findChildViewUnder(motion.getX(), motion.getY());
                    selectedIndex = view.getChildAdapterPosition(item);
                }

                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
            }
        });

        // A scroll listener set after onCreateView is never attached, so callers must assign it
        // first.
        if (scrollListener != null) {
            list.addOnScrollListener(scrollListener);
        }


        // On view recreation, initLoader gives back the loader that already exists rather than
        // querying again.
        loadImages(true);
        return view;
    }

    @Override
    public void onDetach() {
        if (changeObserver != null) {
            Activity activity = getActivity();

            // getActivity may already be null here, in which case the observer stays registered.
            if (activity != null) {
                activity.getContentResolver().unregisterContentObserver(changeObserver);
            }
        }

        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (arguments != null) {
            // Writes the arguments into the saved state, which onCreateView later reads back as
            // arguments.
            outState.putAll(arguments);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds the loader from the source chosen in onCreateView and the merged args from
        // loadImages.
        return new ImagesCursorLoader(getContext(), source, args);
    }

    /**
     * Holder for the single grid-cell layout; recycle removes the click listener so a recycled
     * cell cannot fire a click with stale data.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
        public static final int layoutRes = R.layout.stckr_grid_photo_item;
        public ImageView imageView;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(layoutRes, parent, false));

            imageView = (ImageView) itemView.findViewById(android.R.id.icon);
        }

        @Override
        public void recycle() {
            itemView.setOnClickListener(null);
        }
    }

    /**
     * Binds cursor rows to grid cells. Each cell's tag controls whether the fragment's click
     * listener acts on it.
     */
    public static class ImageAdapter extends CursorRecyclerViewAdapter {
        public final LayoutInflater inflater;
        public final RequestManager glideManager;
        public final int thumbSize;
        public final View.OnClickListener itemClickListener;
        public final ImageSource imageSource;

        public ImageAdapter(Context context, Cursor c, ImageSource imageSource, RequestManager glideManager, View.OnClickListener itemClickListener) {
            super(context, null);

            this.inflater = LayoutInflater.from(context);
            this.imageSource = imageSource;
            this.glideManager = glideManager;
            this.itemClickListener = itemClickListener;
            // Used as the Glide override size, and only for plain image URIs.
            thumbSize = context.getResources().getDimensionPixelSize(R.dimen.stckr_thumbnail_height);
        }

        /**
         * Swaps the frame foreground between the checked and unchecked selector; views that are
         * not a FrameLayout are left as they are.
         */
        public void setItemSelected(View view, boolean select) {
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                Context context = view.getContext();
                int frameId = select ? R.drawable.stckr_frame_photo_checked_selector : R.drawable.stckr_frame_photo_selector;

                frame.setForeground(ContextCompat.getDrawable(context, frameId));
            }
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single view type, and its layout resource id serves as the type value.
            return ViewHolder.layoutRes;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
            ViewHolder holder = (ViewHolder) viewHolder;
            View item = holder.itemView;
            ImageView view = holder.imageView;
            int position = cursor.getPosition();
            // Starting at -1 keeps the cell unclickable until a branch below sets a real tag;
            // pattern, color and null URIs keep -1, as does any cell when the context is not an
            // ImageSelector.
            item.setTag(-1);

            if (view != null && context instanceof ImageSelector) {
                Uri uri = imageSource.getUri(cursor);
                item.setBackgroundResource(0);
                // Clearing any earlier Glide request stops a recycled view from receiving an image
                // meant for its previous row.
                glideManager.clear(view);

                if (ImageSelector.IMAGE_CAPTURE_ACTION.equals(uri)) {
                    setItemSelected(item, false);
                    view.setScaleType(ImageView.ScaleType.CENTER);
                    view.setImageResource(R.drawable.stckr_ic_camera);
                    // The capture marker as the tag sends this tile's click to onCaptureImage
                    // rather than to toggleImageUri.
                    item.setTag(ImageSelector.IMAGE_CAPTURE_ACTION);
                } else {
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    setItemSelected(item, ((ImageSelector) context).isSelectedImage(uri));

                    if (UriHelper.isPatternUri(uri) || UriHelper.isColorUri(uri)) {
                        try {
                            // Pattern and color URIs are turned into a drawable at once, without
                            // Glide; a failure is printed and leaves the image as it was.
                            Drawable drawable = RemoteResources.loadDrawable(inflater.getContext(), uri, Layout.FACEBOOK);
                            view.setImageDrawable(drawable);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (UriHelper.isStickerUri(uri)) {
                        try {
                            glideManager.load(UriHelper.getPreviewUri(context, uri)).into(view);
                            // Sticker previews become clickable as soon as the request is made,
                            // before the image has loaded.
                            item.setTag(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (uri == null) {
                        view.setImageBitmap(null);
                    } else {
                        // Other URIs load at thumbnail size with a corrupted-image fallback and no
                        // fade, and the position tag is set only once the image is ready.
                        glideManager.load(uri).override(thumbSize).error(R.drawable.stckr_ic_image_corrupted).dontAnimate().listener(new RequestListener() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                // Returning true stops Glide from setting the error drawable on an
                                // invalid view; returning false lets it show, centered.
                                if (UtilsCommon.isViewInvalid(view)) {
                                    return true;
                                } else {
                                    view.setScaleType(ImageView.ScaleType.CENTER);
                                    return false;
                                }
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                // Returning true for an invalid item makes Glide skip setting the
                                // image, and the tag then stays at -1.
                                boolean disregardResource = UtilsCommon.isViewInvalid(item);

                                if (!disregardResource) {
                                    item.setTag(position);
                                }

                                return disregardResource;
                            }
                        }).into(view);
                    }
                }

                // Every cell bound in an ImageSelector context gets the shared listener; its tag
                // decides whether a click does anything.
                holder.itemView.setOnClickListener(itemClickListener);
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            ViewHolder holder = (ViewHolder) viewHolder;
            super.onViewRecycled(holder);

            glideManager.clear(holder.imageView);
            holder.imageView.setBackground(null);
            // A null tag is neither an Integer nor the capture marker, so a click on a recycled
            // cell is ignored until it is bound again.
            holder.itemView.setTag(null);
            holder.recycle();
        }
    }
}
