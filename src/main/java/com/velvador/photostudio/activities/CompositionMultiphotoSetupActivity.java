/*
 * Shows a setup screen for a multi-photo composition and returns the chosen Fixed selection to the
 * caller. On first creation the ProcessingResultEvent comes from the launch intent. The screen
 * then depends on how many pending photos the event holds: two photos give three preset cards,
 * three photos give seven cards with six behind a "more" button, and more than three give a grid
 * of toggleable photos between a header and a confirming footer. Every choice ends in
 * finishWithFixed, which sets RESULT_OK with the Fixed in the result intent. The selection in
 * mFixed and the expand flag survive recreation as @State fields.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.LayoutAdapter;
import com.velvador.photostudio.adapters.groups.MixCreateFixedItemAdapter;
import com.velvador.photostudio.controls.recycler.FullSpanGridLayoutManager;
import com.velvador.photostudio.controls.recycler.FullSpanProportionalGridSpacingItemDecoration;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.NoneFixedDialogFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.Fixed;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;

/**
 * Lets the user choose which photos of a multi-photo composition stay fixed.
 */
public class CompositionMultiphotoSetupActivity extends ToolbarActivity {
    /**
     * Passed as the tag of the GroupRecyclerViewAdapter built for the more-than-three-photos grid.
     */
    public static final String TAG4 = UtilsCommon.getTag(CompositionMultiphotoSetupActivity.class.getSimpleName());

    /**
     * Read from the launch intent only on first creation; if it is null, or has no pending models,
     * the activity finishes at once.
     */
    @State public ProcessingResultEvent mProcessingResultEvent;
    /**
     * In the more-than-three path, this one instance is handed to MixCreateFixedItemAdapter and
     * toggled in place by taps. The footer and the confirm dialog both finish with its value at
     * the moment of the click.
     */
    @State public Fixed mFixed = Fixed.create(-1);
    /**
     * Set once the "more" button of the three-photo layout is tapped; after recreation it makes
     * onCreate re-run that expansion.
     */
    @State public boolean mMoreExpanded;

    //region Implementation of ToolbarActivity
    @Override
    public void updateTitle() {
        showIconButton(R.drawable.stckr_ic_close);
        setToolbarTitle(R.string.mixes_multi_title);
    }
    //endregion

    //region Internal methods
    public final Uri getPreviewUri(CropNRotateModel model) {
        // Prefers the cached URI and falls back to the source URI only when the cache URI is
        // empty.
        return UtilsCommon.isEmptyUri(model.uriPair.cache) ? model.uriPair.source.uri : model.uriPair.cache;
    }

    public final void loadThumbnail(Uri uri, ImageView imageView) {
        // Disk caching is off and no transform is applied, so the bitmap is decoded as stored; a
        // gray placeholder shows while it loads.
        Glide.with(this).asBitmap().load(uri).diskCacheStrategy(DiskCacheStrategy.NONE).dontTransform().placeholder(R.color.gray).into(imageView);
    }

    public void finishWithFixed(Fixed fixed) {
        // The caller reads the selection from the result intent under Fixed.EXTRA;
        // finishAfterTransition lets any exit transition play before the activity closes.
        Intent data = new Intent();
        data.putExtra(Fixed.EXTRA, fixed);
        setResult(RESULT_OK, data);
        finishAfterTransition();
    }
    //endregion

    //region Implementation of detail parts
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.get(this);

        // On recreation the intent is not read again, and the field keeps the value that saved
        // state puts back.
        if (savedInstanceState == null) {
            final Intent intent = getIntent();
            mProcessingResultEvent =
                intent.getParcelableExtra(ProcessingResultEvent.className);
        }

        if (mProcessingResultEvent != null) {
            final ArrayList<CropNRotateModel> models = mProcessingResultEvent.getPendingModels();
            if (!UtilsCommon.isEmptyList(models)) {
                // Used only by the grid adapter in the more-than-three-photos branch.
                RequestManager manager = Glide.with(this);
                // Each layout variant is inflated into content_frame and attached right away, so
                // the findViewById calls below can reach its views.
                ViewGroup contentFrame = findViewById(R.id.content_frame);

                // Two photos: case1 shows photo 0 and maps to Fixed.create(0), case2 shows photo 1
                // and maps to Fixed.create(1), and case3 maps to Fixed.create(-1).
                if (models.size() == 2) {
                    getLayoutInflater().inflate(R.layout.fragment_two_photo_create, contentFrame, true);
                    final View case1 = findViewById(R.id.mix_create_case1), case2 = findViewById(R.id.mix_create_case2), case3 = findViewById(R.id.mix_create_case3);

                    loadThumbnail(getPreviewUri(models.get(0)), (ImageView) case1.findViewById(android.R.id.icon1));
                    loadThumbnail(getPreviewUri(models.get(1)), (ImageView) case2.findViewById(android.R.id.icon2));

                    ((TextView) case1.findViewById(android.R.id.text1)).setText(R.string.mixes_multi_case1);
                    ((TextView) case2.findViewById(android.R.id.text1)).setText(R.string.mixes_multi_case2);
                    ((TextView) case3.findViewById(android.R.id.text1)).setText(R.string.mixes_multi_case3);

                    View.OnClickListener caseClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignores taps that arrive once the activity is finishing, so a second
                            // tap during the exit transition cannot call finishWithFixed again.
                            if (UtilsCommon.isFinishingOrDestroyed(CompositionMultiphotoSetupActivity.this)) return;
                            Fixed fixed;

                            // Chosen by view id; any id other than case1 or case2 falls through to
                            // Fixed.create(-1).
                            if (v.getId() == R.id.mix_create_case1) {
                                fixed = Fixed.create(0);
                            } else if (v.getId() == R.id.mix_create_case2) {
                                fixed = Fixed.create(1);
                            } else {
                                fixed = Fixed.create(-1);
                            }

                            finishWithFixed(fixed);
                        }
                    };
                    case1.setOnClickListener(caseClickListener);
                    case2.setOnClickListener(caseClickListener);
                    case3.setOnClickListener(caseClickListener);
                } else if (models.size() == 3) {
                    // Three photos: case1 is always visible, and case2 to case7 become visible
                    // only after the "more" button expands the list.
                    getLayoutInflater().inflate(R.layout.fragment_three_photo_create, contentFrame, true);
                    final View case1 = findViewById(R.id.mix_create_case1), case2 = findViewById(R.id.mix_create_case2), case3 = findViewById(R.id.mix_create_case3), case4 = findViewById(R.id.mix_create_case4), case5 = findViewById(R.id.mix_create_case5),
                               case6 = findViewById(R.id.mix_create_case6), case7 = findViewById(R.id.mix_create_case7);
                    final View scrollableContainer = findViewById(R.id.scrollable_container), moreButton = findViewById(R.id.btnMore);

                    // View.findViewById returns the view itself when its own id matches, so this
                    // listener is set on moreButton.
                    moreButton.findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (UtilsCommon.isFinishingOrDestroyed(CompositionMultiphotoSetupActivity.this)) return;

                            // The layout-change animation runs only for a user tap; the replay
                            // from onCreate happens with the flag already true, so the expansion
                            // shows without animating.
                            if (!mMoreExpanded) {
                                UtilsCommon.animateLayoutChanges(scrollableContainer);
                            }

                            // Dropping the listener makes the expansion run at most once per
                            // layout.
                            v.setOnClickListener(null);
                            mMoreExpanded = true;
                            moreButton.setVisibility(View.GONE);
                            case2.setVisibility(View.VISIBLE);
                            case3.setVisibility(View.VISIBLE);
                            case4.setVisibility(View.VISIBLE);
                            case5.setVisibility(View.VISIBLE);
                            case6.setVisibility(View.VISIBLE);
                            case7.setVisibility(View.VISIBLE);
                            // Each card gets thumbnails of exactly the photo indices its tap
                            // fixes. For example, case4 loads photos 0 and 2 and maps to
                            // Fixed.create(0,2), and case6 loads photo 2 and maps to
                            // Fixed.create(2). Case7 maps to Fixed.create(-1) and gets no
                            // thumbnail.
                            loadThumbnail(getPreviewUri(models.get(0)), (ImageView) case2.findViewById(android.R.id.icon1));
                            loadThumbnail(getPreviewUri(models.get(0)), (ImageView) case3.findViewById(android.R.id.icon1));
                            loadThumbnail(getPreviewUri(models.get(1)), (ImageView) case3.findViewById(android.R.id.icon2));
                            loadThumbnail(getPreviewUri(models.get(0)), (ImageView) case4.findViewById(android.R.id.icon1));
                            loadThumbnail(getPreviewUri(models.get(2)), (ImageView) case4.findViewById(android.R.id.icon));
                            loadThumbnail(getPreviewUri(models.get(1)), (ImageView) case5.findViewById(android.R.id.icon2));
                            loadThumbnail(getPreviewUri(models.get(2)), (ImageView) case6.findViewById(android.R.id.icon));
                        }
                    });

                    // This must come after the listener is registered, because performClick does
                    // nothing without one; it restores the expanded state after recreation.
                    if (mMoreExpanded) {
                        moreButton.performClick();
                    }

                    // Case1 fixes photos 1 and 2, so it shows those two thumbnails.
                    loadThumbnail(getPreviewUri(models.get(1)), (ImageView) case1.findViewById(android.R.id.icon2));
                    loadThumbnail(getPreviewUri(models.get(2)), (ImageView) case1.findViewById(android.R.id.icon));

                    ((TextView) case1.findViewById(android.R.id.text1)).setText(R.string.mixes_triple_case1);
                    ((TextView) case2.findViewById(android.R.id.text1)).setText(R.string.mixes_triple_case2);
                    ((TextView) case3.findViewById(android.R.id.text1)).setText(R.string.mixes_triple_case3);
                    ((TextView) case4.findViewById(android.R.id.text1)).setText(R.string.mixes_triple_case4);
                    ((TextView) case5.findViewById(android.R.id.text1)).setText(R.string.mixes_triple_case5);
                    ((TextView) case6.findViewById(android.R.id.text1)).setText(R.string.mixes_triple_case6);
                    ((TextView) case7.findViewById(android.R.id.text1)).setText(R.string.mixes_triple_case7);

                    View.OnClickListener caseClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (UtilsCommon.isFinishingOrDestroyed(CompositionMultiphotoSetupActivity.this)) return;
                            Fixed fixed;

                            if (v.getId() == R.id.mix_create_case1) {
                                fixed = Fixed.create(1,2);
                            } else if (v.getId() == R.id.mix_create_case2) {
                                fixed = Fixed.create(0);
                            } else if (v.getId() == R.id.mix_create_case3) {
                                fixed = Fixed.create(0,1);
                            } else if (v.getId() == R.id.mix_create_case4) {
                                fixed = Fixed.create(0,2);
                            } else if (v.getId() == R.id.mix_create_case5) {
                                fixed = Fixed.create(1);
                            } else if (v.getId() == R.id.mix_create_case6) {
                                fixed = Fixed.create(2);
                            } else {
                                // Case7, and any id not matched above, falls through to
                                // Fixed.create(-1).
                                fixed = Fixed.create(-1);
                            }

                            finishWithFixed(fixed);
                        }
                    };
                    case1.setOnClickListener(caseClickListener);
                    case2.setOnClickListener(caseClickListener);
                    case3.setOnClickListener(caseClickListener);
                    case4.setOnClickListener(caseClickListener);
                    case5.setOnClickListener(caseClickListener);
                    case6.setOnClickListener(caseClickListener);
                    case7.setOnClickListener(caseClickListener);
                } else if (models.size() > 3) {
                    /**
                     * This {@link DialogInterface.OnClickListener} finishes
                     * with the current fixed data when the positive button is pressed.
                     */
                    final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (UtilsCommon.isFinishingOrDestroyed(CompositionMultiphotoSetupActivity.this)) return;

                            // Only the positive button finishes; any other button leaves the user
                            // on the grid with the selection unchanged.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                finishWithFixed(mFixed);
                            }
                        }
                    };

                    if (!UtilsCommon.isFinishingOrDestroyed(this)) {
                        // A NoneFixedDialogFragment still showing from before recreation is found
                        // by its tag and given the new listener. The listener is a plain field,
                        // not part of the fragment arguments, so it is not restored with the
                        // fragment.
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(NoneFixedDialogFragment.TAG);
                        if (fragment instanceof NoneFixedDialogFragment) {
                            ((NoneFixedDialogFragment) fragment).positiveClickListener = dialogListener;
                        }
                    }

                    getLayoutInflater().inflate(R.layout.fragment_more_photo_create, contentFrame, true);
                    RecyclerView recyclerView = findViewById(R.id.recycler_view);

                    //region Customization part of RecyclerView
                    final int columnNum = getResources().getInteger(R.integer.grid_col_num);
                    final int proportionalOffset = getResources().getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
                    // The column count comes from a resource, so it can differ between
                    // configurations.
                    FullSpanGridLayoutManager gridLayoutManager = new FullSpanGridLayoutManager(this, columnNum);
                    recyclerView.setLayoutManager(gridLayoutManager);
                    recyclerView.setRecycledViewPool(getRecycledViewPool());
                    recyclerView.addItemDecoration(new FullSpanProportionalGridSpacingItemDecoration(
                        columnNum,
                        proportionalOffset,
                        false,
                        proportionalOffset,
                        false,
                        1f));
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    //endregion

                    LayoutAdapter headerAdapter = new LayoutAdapter(this, R.layout.mix_create_more_header, null);
                    // The footer confirms the selection. If nothing is fixed, it asks through
                    // NoneFixedDialogFragment, whose positive button finishes with mFixed;
                    // otherwise it finishes directly with mFixed.
                    LayoutAdapter footerAdapter = new LayoutAdapter(this, R.layout.mix_create_more_footer, new OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder holder, View clickedView) {
                            if (UtilsCommon.isFinishingOrDestroyed(CompositionMultiphotoSetupActivity.this)) return;

                            if (mFixed.isNoneFixed()) {
                                FragmentActivity activity = CompositionMultiphotoSetupActivity.this;
                                if (!UtilsCommon.isFinishingOrDestroyed(activity)) {
                                    NoneFixedDialogFragment dialogFragment = new NoneFixedDialogFragment();
                                    dialogFragment.positiveClickListener = dialogListener;
                                    dialogFragment.setArguments(new Bundle());
                                    Utils.showDialogFragment(activity.getSupportFragmentManager(), dialogFragment, NoneFixedDialogFragment.TAG);
                                }
                            } else {
                                finishWithFixed(mFixed);
                            }
                        }
                    });
                    // The adapter receives the same mFixed object that this handler mutates, and a
                    // toggled row is redrawn through notifyItemChanged.
                    MixCreateFixedItemAdapter fixedAdapter = new MixCreateFixedItemAdapter(this, manager, mFixed, new OnItemClickListener() {
                        @Override
                        public void onItemClick(RecyclerView.ViewHolder holder, View clickedView) {
                            if (UtilsCommon.isFinishingOrDestroyed(CompositionMultiphotoSetupActivity.this)) return;

                            if (holder instanceof MixCreateFixedItemAdapter.ImageHolder) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter instanceof GroupRecyclerViewAdapter) {
                                    // This is the position in the combined adapter, not the photo
                                    // index. The header takes position 0, so with four photos they
                                    // sit at positions 1 to 4 and the footer at 5.
                                    // findPositionInfo maps a position back to the index inside
                                    // fixedAdapter.
                                    final int adapterPos = holder.getAdapterPosition();

                                    // NO_POSITION is returned while the holder has no settled
                                    // position, for example during removal, so the tap is dropped.
                                    if (adapterPos == RecyclerView.NO_POSITION) return;
                                    GroupRecyclerViewAdapter.PositionInfo posInfo = ((GroupRecyclerViewAdapter) adapter).findPositionInfo(adapterPos);

                                    if (posInfo != null && posInfo.localPosition != RecyclerView.NO_POSITION && posInfo.adapter instanceof MixCreateFixedItemAdapter) {
                                        int groupPos = posInfo.localPosition;

                                        if (posInfo.adapter.isSelectable(groupPos)) {
                                            // Toggles the photo, then undoes the change if every
                                            // photo would end up fixed. For example, with four
                                            // photos and 0, 1 and 2 fixed, tapping photo 3 shows
                                            // the toast and unfixes 3 again. The row is not
                                            // refreshed in that case because its state is
                                            // unchanged.
                                            boolean checked = !mFixed.isFixed(groupPos);
                                            mFixed.setFixed(groupPos, checked);

                                            if (mFixed.isFixedAll(models.size())) {
                                                Utils.showToast(CompositionMultiphotoSetupActivity.this,
                                                    R.string.post_process_sharing_button_remain_unchecked, ToastType.MESSAGE);

                                                mFixed.setFixed(groupPos, false);
                                            } else {
                                                adapter.notifyItemChanged(adapterPos);
                                                Context context = getApplicationContext();
                                                // Tracking info is attached only when groupPos is a
                                                // valid index into models; otherwise null is sent.
                                                String trackingInfo = Utils.isValidListIndex(models, groupPos) ? models.get(groupPos).uriPair.getLocalIdentifier(context) : null;
                                                AnalyticsEvent.share_photo_pinned(context, checked, groupPos, trackingInfo);
                                            }

                                            // Returning here skips the error toast below, which is
                                            // reached only when the tap cannot be mapped to a
                                            // selectable photo of fixedAdapter.
                                            return;
                                        }
                                    }

                                    Utils.showToast(CompositionMultiphotoSetupActivity.this, R.string.error_io_could_not_open_photo, ToastType.ERROR);
                                }
                            }
                        }
                    });
                    // The list order sets the layout: header, photos, footer.
                    ArrayList<GroupAdapter> groupAdapters = new ArrayList<>(3);
                    groupAdapters.add(headerAdapter);
                    groupAdapters.add(fixedAdapter);
                    groupAdapters.add(footerAdapter);
                    // The item count is taken before models replace the items, and refreshFrom
                    // receives that earlier count.
                    final int oldSize = fixedAdapter.getItemCount();
                    fixedAdapter.items = models;
                    fixedAdapter.refreshFrom(oldSize);
                    // The header at position 0 and the footer at models.size() + 1 take the full
                    // grid width; only the photo cells share a row.
                    gridLayoutManager.markFullSpan(0);
                    gridLayoutManager.markFullSpan(models.size() + 1);
                    GroupRecyclerViewAdapter groupAdapter = new GroupRecyclerViewAdapter(TAG4, groupAdapters);
                    recyclerView.setAdapter(groupAdapter);
                }
            } else {
                // A null event or an empty pending list closes the screen without calling
                // setResult.
                finish();
            }
        } else {
            finish();
        }
    }
    //endregion
}
