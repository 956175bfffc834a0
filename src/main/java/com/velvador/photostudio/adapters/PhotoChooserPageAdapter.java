package com.velvador.photostudio.adapters;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velvador.photostudio.controls.AlbumPicker;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment.Type;
import com.velvador.photostudio.fragments.PhotoChooserWebFragment;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Pager for the photo chooser: albums at 0, faces at 1, then recent and web in positions 2 and 3.
 * With hasExtraTab the web tab is at 2 and recent at 3. Without it there are three pages and
 * recent is at 2.
 */
public class PhotoChooserPageAdapter extends FragmentStatePagerAdapter {

	static {
		UtilsCommon.getTag(PhotoChooserPageAdapter.class.getSimpleName());
	}


	public static final int ALBUMS_INDEX = 0;
	public final SparseArray<Fragment> fragments = new SparseArray<>();


	public final Context context;
	public final boolean hasExtraTab;
	public final TemplateModel template;
	public String albumName;
	public String iwsn;
	public String webSearchQuery;
	public boolean af;
	public boolean recentHidden;
	public boolean hidingRecent;
	public boolean updatingWebTab;

	public OnInstantiateListener listener;

	public PhotoChooserPageAdapter(Context con, FragmentManager fm, TemplateModel te
			, boolean t, Bundle savedInstanceState, String name, String search)
	{
		super(fm);
		this.context = con;
		this.hasExtraTab = t;
		// Only the album name is read back from saved state, under "album_name"; iwsn and webSearchQuery
		// always come from the constructor arguments.
		this.albumName = savedInstanceState != null
				? savedInstanceState.getString("album_name")
				: null;
		this.iwsn = name;
		this.webSearchQuery = search;
		this.template = te;
	}

	@Override public float getPageWidth(int position) {
		// recentHidden only matters at the recent position; every other page always gets 1.
		return position == getRecentPosition() && recentHidden ? 0f : 1f;
	}

	@Override public void destroyItem(@NonNull ViewGroup con, int position, @NonNull Object o) {
		// Dropping the entry keeps getFragment from returning a fragment for a page that has been
		// destroyed.
		fragments.remove(position);
		super.destroyItem(con, position, o);
	}

	@Override public int getCount() {
		// The count must match the positions handled in getItem and getPageTitle: 0 to 3 with the extra tab, 0 to 2
		// without.
		return hasExtraTab ? 4 : 3;
	}

	@Override
	public CharSequence getPageTitle(int position) {

		switch (position) {
			case ALBUMS_INDEX:
				return AlbumPicker.getDisplayName(context, albumName);

			case 1:
				return context.getString(R.string.photo_chooser_faces);
			default:
				if (position == 2 || position == 3) {
					if (position == getRecentPosition()) {
						return context.getString(R.string.photo_chooser_recent);
					} else {
						return Settings.getIwsTitle(context, iwsn);
					}
				}
		}

		return null;
	}

	/**
	 * The pager reuses a fragment it already holds for the position; either way the page is
	 * registered in fragments and reported to the listener.
	 */
	@NonNull
	@Override
	public Object instantiateItem(@NonNull ViewGroup con, int position) {
		final Fragment fragment = (Fragment) super.instantiateItem(con, position);
		fragments.put(position, fragment);
		if ( listener != null ) {
			listener.onInstantiate(position);
		}
		return fragment;
	}

	@NonNull
	@Override
	public Fragment getItem(int position) {
			ToolbarFragment frag = null;


			switch ( position ) {
				case ALBUMS_INDEX:
					frag = PhotoChooserImageFragment.newInstance(
							PhotoChooserImageFragment.Type.Album);
					PhotoChooserImageFragment pf = (PhotoChooserImageFragment) frag;
					String pfName = albumName;
					// The album page gets the current albumName under the same "album_name" key
					// the constructor reads.
					pf.getArguments().putString("album_name", pfName);
					break;
				case 1:
					frag = PhotoChooserImageFragment.newInstance(
							PhotoChooserImageFragment.Type.Face);
					break;
				default :
					if (position == 2 || position == 3) {
						if (position == getRecentPosition()) {
							frag = PhotoChooserImageFragment.newInstance(
								PhotoChooserImageFragment.Type.Recent);
						} else {
							PhotoChooserWebFragment webFragment = new PhotoChooserWebFragment();
							Bundle args = new Bundle();
							args.putParcelable(TemplateModel.EXTRA, template);
							args.putString("web_tab_iws", iwsn);
							args.putString("web_tab_search_query", webSearchQuery);
							webFragment.setArguments(args);
							frag = webFragment;
						}
					} else {
						break;
					}
			}


			// The pager then restores any saved state of this position and adds the fragment.
			return frag;
	}

	@Override
	public int getItemPosition(@NonNull Object o) {
		if ( o instanceof PhotoChooserWebFragment ) {
			// Setting updatingWebTab, af or hidingRecent makes that page report POSITION_NONE on the next data-set
			// change. Recent always stays unchanged, and any other object always reports
			// POSITION_NONE.
			return updatingWebTab ? POSITION_NONE : POSITION_UNCHANGED;
		} else if ( o instanceof PhotoChooserImageFragment ) {
			PhotoChooserImageFragment pf = (PhotoChooserImageFragment) o;
			Type type = pf.type;
			if (type == null) {
				// When the type field is unset, the type stored in the arguments under Type.EXTRA
				// is used.
				type = pf.getArguments().getParcelable(Type.EXTRA);
			}
			if ( type != null ) {
				switch (type) {
					case Album:
						return af ? POSITION_NONE : POSITION_UNCHANGED;
					case Face:
						return hidingRecent ? POSITION_NONE : POSITION_UNCHANGED;
					case Recent:
						return POSITION_UNCHANGED;
				}
			}
		}
		return POSITION_NONE;
	}

	public String getTabTag(int p) {
		// Tags follow the same layout as the titles. The web tab uses iwsn when it is non-empty,
		// otherwise "web", and positions past 3 get "".
		return p == ALBUMS_INDEX ? "albums"
				: p == 1 ? "faces"
				: p == 2 || p == 3 
						? p == getRecentPosition() 
								? "recent" : !TextUtils.isEmpty(iwsn) 
										? iwsn : "web" : "";
	}

	public int getRecentPosition() {
		return hasExtraTab ? 3 : 2;
	}

	public Fragment getFragment(int page) {
		return fragments.get(page);
	}

	public interface OnInstantiateListener {
		void onInstantiate(int position);
	}

}
