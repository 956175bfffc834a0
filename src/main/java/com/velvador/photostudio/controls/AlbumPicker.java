/*
 * Builds a popup list of media albums for a photo chooser fragment and reports the user's pick
 * through a Callback. The constructor inflates the list layout and connects its RecyclerView to an
 * album adapter. The adapter is fed by the view model's albums LiveData, and the whole list is
 * wrapped in a focusable PopupWindow. A tap on an album calls onGooglePhotosAlbumClick or
 * onAlbumSelected and then dismisses the popup. Any dismissal reaches the dismiss listener, which
 * reports onShowingChanged(false). getDisplayName turns an empty name or the all-photos sentinel
 * name into a localized label.
 */
package com.velvador.photostudio.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.PhotoChooserAlbumAdapter;
import com.velvador.photostudio.controls.recycler.ExtendedRecyclerView;
import com.velvador.photostudio.fragments.BaseDialogFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.livedata.MediaAlbumsLiveData;
import com.velvador.photostudio.models.AlbumData;
import com.velvador.photostudio.viewmodel.PhotoChooserViewModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class AlbumPicker {
    private static final String TAG = UtilsCommon.getTag(AlbumPicker.class.getSimpleName());

    public static final int DEFAULT_ID = 0;

    public final PhotoChooserPagerFragment fragment;
    public final RequestManager requestManager;
    public final ViewGroup anchorView;
    public PopupWindow popupWindow;
    public final Callback callback;
    /**
     * Its value is copied into the adapter's onLoadedRunnable once, during construction, so a
     * value assigned to this field later does not reach the adapter.
     */
    public Runnable pendingShowRunnable;
    public ExtendedRecyclerView recyclerView;
    public PhotoChooserAlbumAdapter adapter;

    public interface Callback {
        void onGooglePhotosAlbumClick();

        void onAlbumSelected(String albumName, int photosCount);

        void onShowingChanged(boolean visible);
    }

    public AlbumPicker(PhotoChooserPagerFragment fragment, ViewGroup container, Callback callback) {
        this.fragment = fragment;
        // The same RequestManager is handed to the album adapter, so the list's image loads are
        // bound to the fragment's context.
        this.requestManager = Glide.with(fragment.requireContext());

        this.anchorView = container;
        this.callback = callback;

        Context context = fragment.requireContext();
        // The container is passed only for layout params, and attachToRoot is false; the view is
        // shown later as the popup's content, not inside the container.
        View contentView = LayoutInflater.from(context).inflate(R.layout.photo_chooser_album_list, container, false);

        recyclerView = contentView.findViewById(android.R.id.list);
        // Key events are routed to the analytics back-key listener, tagged "album_picker", before
        // the input method sees them; the view argument is passed as null.
        recyclerView.setOnDispatchKeyEventPreImeListener(new View.OnKeyListener() {
            BaseDialogFragment.OnAnalyticsBackKeyListener keyListener =
                    new BaseDialogFragment.OnAnalyticsBackKeyListener(fragment, "album_picker");
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return keyListener.onKey(null, keyCode, event);
            }
        });

        View button = contentView.findViewById(android.R.id.button1);
        // The close button is optional, and a layout without button1 simply has none.
        if(button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // popupWindow is read when the click happens, and by then the constructor has
                    // assigned it; dismissing also reports onShowingChanged(false).
                    popupWindow.dismiss();
                }
            });
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        FragmentActivity activity = fragment.getActivity();
        // The recycled view pool is shared only when the host is a BaseActivity; otherwise the
        // list keeps its own pool.
        if(activity instanceof BaseActivity) {
            RecyclerView.RecycledViewPool recycledViewPool = ((BaseActivity)activity).getRecycledViewPool();
            recyclerView.setRecycledViewPool(recycledViewPool);
        }

        adapter = new PhotoChooserAlbumAdapter(context, fragment, requestManager, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                int position = holder.getAdapterPosition();
                // NO_POSITION means the holder no longer maps to adapter data, for example while
                // it is being removed, so the tap is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }

                AlbumData item = adapter.getItem(position);
                if(item == null) {
                    return;
                }

                if(item.isGooglePhotosAlbum) {
                    callback.onGooglePhotosAlbumClick();
                } else {
                    // the "all photos" album is passed on without a name
                    String albumName = "MAGIC_ALL_NAME".equals(item.albumName) ? null : item.albumName;
                    callback.onAlbumSelected(albumName, item.count);
                }

                // Dismissing also fires the dismiss listener, so the callback gets the selection
                // first and onShowingChanged(false) after it.
                popupWindow.dismiss();
            }
        });
        adapter.onLoadedRunnable = pendingShowRunnable;

        PhotoChooserViewModel vm = fragment.getPhotoChooserViewModel();
        // The LiveData is created lazily on the view model, so later pickers that use the same
        // view model reuse the existing instance.
        if (vm.albums == null) {
            vm.albums = new MediaAlbumsLiveData(vm.context);
        }

        // Observing with the fragment as lifecycle owner stops updates once the fragment is
        // destroyed; each emitted array replaces the list through the adapter's diff setter.
        vm.albums.observe(fragment, new Observer<AlbumData[]>() {
            @Override
            public void onChanged(AlbumData[] albums) {
                adapter.diffSetter.setData(albums);
            }
        });

        recyclerView.setAdapter(adapter);

        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        int h = ViewGroup.LayoutParams.WRAP_CONTENT;

        // The popup is focusable, matches the parent's width and wraps the list's height.
        popupWindow = new PopupWindow(contentView, w, h, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.expandable_animation);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                callback.onShowingChanged(false);
            }
        });
    }

    /**
     * Example: null, "" or the sentinel name yields the photo_chooser_all string, and "Camera" is
     * returned unchanged.
     */
    public static String getDisplayName(Context context, String albumName) {
        if(TextUtils.isEmpty(albumName) || "MAGIC_ALL_NAME".equals(albumName)) {
            return context.getString(R.string.photo_chooser_all);
        }

        return albumName;
    }
}
