/*
 * Base editor fragment that shows a sticker collage and swaps edit panels in a bottom container
 * through the child fragment back stack. Sticker events from the collage view choose which panel
 * to show, and back-stack changes rebind the toolbar and refresh the add control. Menu actions add
 * a text sticker, open the sticker picker or toggle the action popup. One shared PlusEditor holds
 * the activity, collage view, popups and plus control, and onViewCreated fills it, so the
 * listeners rely on that having run. Picked images come back through onActivityResult into a
 * loader, and instance state carries the pending loader input, the editor mode, a recent undo
 * bundle and the open popup.
 */
package com.velvador.stickers.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.R;
import com.velvador.stickers.activity.SticksCollection;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.CroppedImageStickerDrawable;
import com.velvador.stickers.controls.ImageStickerDrawable;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.controls.TextStickerDrawable;
import com.velvador.stickers.controls.UndoPopup;
import com.velvador.stickers.editor.EditPanel;
import com.velvador.stickers.editor.EditorAction;
import com.velvador.stickers.editor.EmptyRootPanel;
import com.velvador.stickers.editor.PlusControl;
import com.velvador.stickers.editor.PlusEditor;
import com.velvador.stickers.editor.Popups;
import com.velvador.stickers.editor.RootPanel;
import com.velvador.stickers.editor.ShowActionsRunnable;
import com.velvador.stickers.editor.Sticker;
import com.velvador.stickers.editor.TextEditPanel;
import com.velvador.stickers.models.EditorMode;
import com.velvador.stickers.models.Retake;
import com.velvador.stickers.models.StickerState;
import com.velvador.stickers.models.TextStyle;
import com.velvador.stickers.utils.IAsyncImageLoader;
import com.velvador.stickers.utils.IStickerAnalyticsTracker;
import com.velvador.stickers.utils.SimpleAsyncImageLoader;
import com.velvador.stickers.utils.UriHelper;
import com.velvador.stickers.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Performs all the work required for building image from stickers.
 * Plus button behavior mainly;
 */
public abstract class AbsEditorFragment extends ToolbarFragment implements PlusEditor.PlusEditorProvider, PlusControl.FabIconProvider {
    /**
     * Set in onViewCreated from the inflated layout. Most listeners and methods use it with no
     * null check, so they must run after the view exists; only loadImage and saveCollageState
     * guard against null.
     */
    public CollageView collageView;
    /**
     * Sticker count recorded when add_text is tapped, before the placeholder text sticker is
     * added; syncTextMode compares the later count against it.
     */
    public int textAddStickerCount = 0;
    /**
     * Set on an add_text tap and cleared the next time syncTextMode runs in text mode, so a
     * discard is reported at most once per tap.
     */
    public boolean textAddPending = false;
    /**
     * To prevent panel reshow on back stack change
     */
    public boolean skipBackStackHandling = false;
    /** While set, no edit panel is shown, popped or changed by sticker events or back presses. */
    public boolean panelsLocked = false;
    /**
     * Attached to the collage view in onViewCreated. It turns sticker events into panel changes,
     * undo popups, analytics events and calls to the subclass hooks.
     */
    public StickersImageView.OnStickerStateChangeListener stickerStateChangeListener = new StickersImageView.OnStickerStateChangeListener() {
        @Override
        public boolean onInterceptTouch(MotionEvent event) {
            // Never consumes a touch, so the collage view always keeps its own touch handling.
            return false;
        }

        @Override
        public void onStickerDeleted(StickerDrawable sticker) {
            // The subclass hook runs before the sticker leaves the collage.
            if (sticker instanceof TextStickerDrawable) {
                onTextStickerDeleted();
            }
            collageView.removeSticker(sticker);
            // The state is set back to Visible before toBundle, so the undo popup receives the
            // bundle of a visible sticker.
            sticker.setState(StickerState.Visible);
            PlusEditor editor = plusEditor;
            editor.popups.showUndo(sticker.toBundle());
            editor.collageView.invalidate();
            if (sticker instanceof ImageStickerDrawable) {
                Uri uri = ((ImageStickerDrawable) sticker).stickerUri;
                // Only URIs that UriHelper accepts as sticker URIs are tracked, with their host
                // and last path segment as event parameters.
                if (UriHelper.isStickerUri(uri)) {
                    FragmentActivity activity = editor.activity;
                    IStickerAnalyticsTracker stickerAnalyticsTracker = AppHelpers.getStickerAnalyticsTracker(activity);
                    EventParams.Builder builder = EventParams.builder();
                    builder.putString("host", uri.getHost());
                    builder.putString("lastPathSegment", uri.getLastPathSegment());
                    stickerAnalyticsTracker.trackEvent(activity, "sticker_deleted", builder.getParams());
                }
            }
            if (sticker instanceof TextStickerDrawable) {
                PlusEditor.OnTextAddRemovedListener listener = editor.textListener;
                // The text listener is used as a ResultFragment; the event carries that fragment's
                // template legacy id and is sent only while the fragment still has a context.
                if (listener != null) {
                    ResultFragment resultFragment = (ResultFragment) listener;
                    Context context = resultFragment.getContext();
                    if (context != null) {
                        String processingLegacyId = resultFragment.template.getProcessingLegacyId();
                        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                        EventParams.Builder builder = EventParams.builder();
                        builder.putString("templateLegacyId", processingLegacyId);
                        manager.sendEvent("text_add_removed", builder.getParams(), false);
                    }
                }
            }
        }

        @Override
        public void onStickerFocused(StickerDrawable sticker, boolean tap) {
            // Any transform in progress is finished before the focus change takes effect.
            if (collageView.hasActiveTransform()) {
                collageView.finishTransform();
            }
            boolean text = sticker instanceof TextStickerDrawable;
            // A text focus that did not come from a tap ends text editing through the hook, and
            // this runs even while panels are locked.
            if (text && !tap) {
                onTextEditFinished();
            }
            if (panelsLocked) {
                return;
            }
            FragmentManager fm = getChildFragmentManager();
            if (fm == null) {
                return;
            }
            Fragment fragment = fm.findFragmentById(R.id.bottom_panel);

            // Plain image stickers (cropped ones excluded) need the Sticker panel and text
            // stickers need the TextEditPanel; either is shown after clearing the back stack, with
            // skipBackStackHandling set so the listener ignores that pop. If the right panel is
            // already up, the current EditPanel is only told about the new selection.
            if ((sticker instanceof ImageStickerDrawable && !(sticker instanceof CroppedImageStickerDrawable))
                    && !(fragment instanceof Sticker)) {
                skipBackStackHandling = true;
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showPanel(new Sticker());
            } else if (text && !(fragment instanceof TextEditPanel)) {
                skipBackStackHandling = true;
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showPanel(new TextEditPanel());
            } else if (fragment instanceof EditPanel) {
                EditPanel editPanel = (EditPanel) fragment;
                editPanel.onStickerSelected(sticker);
            }
            // Runs on every focus event that gets past the lock, including one that only updates
            // the current panel.
            scheduleControlUpdate();
            hidePopup();
        }

        @Override
        public void onStickerChanged(StickerDrawable sticker, boolean tap) {
            if (panelsLocked) {
                return;
            }
            if (sticker instanceof ImageStickerDrawable) {
                ImageStickerDrawable imageStickerDrawable = (ImageStickerDrawable) sticker;
                // The newly added flag lasts only until the first change event for that sticker.
                if (imageStickerDrawable.newlyAdded) {
                    imageStickerDrawable.newlyAdded = false;
                }
            }
            // Only changes that did not come from a tap report a new text length.
            if (sticker instanceof TextStickerDrawable && !tap) {
                onTextLengthChanged(((TextStickerDrawable) sticker).getText().length());
            }
        }

        @Override
        public void onFocusCleared() {
            if (panelsLocked) {
                return;
            }
            FragmentManager fm = getChildFragmentManager();
            if (fm == null) {
                return;
            }
            Fragment fragment = fm.findFragmentById(R.id.bottom_panel);
            // Losing focus returns to the root panel only from a sticker-specific panel; any other
            // panel stays in place.
            if (fragment instanceof Sticker || fragment instanceof TextEditPanel) {
                popToEmptyPanel();
            }
            scheduleControlUpdate();
        }

        @Override
        public void onTouchFinished() {
        }

        @Override
        public void onStickerClicked(StickerDrawable sticker) {
            if (panelsLocked) {
                return;
            }

            // A click on a text sticker starts editing only when a TextEditPanel is already shown;
            // clicks on other sticker types do nothing here.
            if (sticker instanceof TextStickerDrawable) {
                FragmentManager manager = getChildFragmentManager();
                Fragment fragment = manager.findFragmentById(R.id.bottom_panel);

                if (fragment instanceof TextEditPanel) {
                    TextEditPanel panel = (TextEditPanel) fragment;
                    panel.startEditing();
                }
            }
        }

        @Override
        public void onStickerTouched(StickerDrawable sticker) {
        }

        @Override
        public void onStickerReleased(StickerDrawable sticker) {

        }

        @Override
        public void onDoubleTap(MotionEvent event) {
            StickersImageView view = collageView;
            float x = event.getX();
            float y = event.getY();
            StickerDrawable sticker = null;
            // topmost selectable sticker under the tap
            if (view.stickerSelectionEnabled && !view.stickers.isEmpty()) {
                // The descending iterator starts at the end of the sticker list, so the first hit
                // stops the search. Cropped and unselectable stickers are skipped.
                Iterator<StickerDrawable> iterator = view.stickers.descendingIterator();
                while (iterator.hasNext()) {
                    StickerDrawable candidate = iterator.next();
                    if (!(candidate instanceof CroppedImageStickerDrawable) && candidate.isSelectable()) {
                        // hitTest gets the sticker frame, the tap point and the view's current
                        // draw matrix.
                        Matrix matrix = view.getDrawMatrix(false);
                        if (candidate.hitTest(candidate.frame, x, y, matrix)) {
                            sticker = candidate;
                            break;
                        }
                    }
                }
            }
            // A hit focuses the sticker. A miss zooms at the tap point, but only when double-tap
            // zoom is enabled.
            if (sticker != null) {
                collageView.focusSticker(sticker, false);
                collageView.invalidate();
            } else if (collageView.doubleTapZoomEnabled) {
                collageView.zoomAt(event);
            }
        }
    };
    /**
     * Added in onViewCreated and removed in onDestroyView.
     */
    public FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (UtilsCommon.isFinishing(AbsEditorFragment.this)) {
                return;
            }
            // The subclass hook runs for every change, including the ones that are skipped below.
            onEditorBackStackChanged();
            // The flag skips only the next change, because it is cleared here.
            if (skipBackStackHandling) {
                skipBackStackHandling = false;
                return;
            }
            FragmentManager fm = getChildFragmentManager();
            if (fm == null) {
                return;
            }

            // The keyboard is hidden on every change that is handled.
            UtilsCommon.hideSoftKeyboard(collageView);

            Fragment fragment = fm.findFragmentById(R.id.bottom_panel);
            // Returning to the root panel drops sticker focus.
            if (fragment instanceof EmptyRootPanel) {
                collageView.clearFocusedSticker();
                collageView.invalidate();
            }

            EditPanel.bindToolbar(getEditorToolbar(), fragment);

            // Text mode sync, the icon refresh and popup hiding run only when no sticker is left
            // focused.
            if (collageView.getFocusedSticker() == null) {
                syncTextMode();
                scheduleControlUpdate();
                hidePopup();
            }
        }
    };
    /**
     * Posted by scheduleControlUpdate and skipped once the fragment is finishing.
     */
    public Runnable plusControlUpdater = new Runnable() {
        @Override
        public void run() {
            if (UtilsCommon.isFinishing(AbsEditorFragment.this)) {
                return;
            }
            if (plusEditor.plusControl != null) {
                plusEditor.plusControl.refreshIcon();
            }
        }
    };

    /**
     * Created in the constructor and shared by every listener here; onViewCreated sets its
     * activity, collage view, popups, plus control and click listener.
     */
    public final PlusEditor plusEditor;

    @Override
    public PlusEditor getPlusEditor() {
        return plusEditor;
    }

    /**
     * Hides the action popup only if it is currently visible.
     */
    public void hidePopup() {
        if (plusEditor.popups.areActionsVisible()) {
            plusEditor.popups.hideActions();
        }
    }

    /**
     * No-op hooks for subclasses: text length changes not caused by taps, a discarded text add,
     * the end of text editing and the deletion of a text sticker.
     */
    public void onTextLengthChanged(int length) {

    }

    public void onTextAddDiscarded() {

    }

    public void onTextEditFinished() {
    }

    public void onTextStickerDeleted() {
    }

    /**
     * Bound to this fragment's Glide request manager and installed on the collage view in
     * onViewCreated.
     */
    public IAsyncImageLoader createImageLoader() {
        return new AsyncImageLoader(Glide.with(this));
    }

    /**
     * Used for both the plus control and the popup actions.
     */
    public View.OnClickListener actionClickListener = new View.OnClickListener() {
        // Uptime of the last click recorded for the debounce; it starts at zero.
        public long lastClickMillis;

        @Override
        public void onClick(View view) {
            if (UtilsCommon.isFinishing(AbsEditorFragment.this)) {
                return;
            }
            // Clicks within 500 ms of the last recorded click are dropped. Clicks on the add
            // control are never recorded, so that control can be tapped repeatedly. For example,
            // an add_sticker click at 1000 ms blocks every click until 1500 ms.
            if (SystemClock.uptimeMillis() - lastClickMillis < 500) {
                return;
            }
            int id = view.getId();
            // When the popups report a single add action, every click is routed to that action's
            // id instead of the view's id.
            EditorAction action = plusEditor.popups.getSingleAddAction();
            onMenuOptionSelected(action != null ? action.id : id);
            if (id != R.id.add) {
                lastClickMillis = SystemClock.uptimeMillis();
            }
        }
    };

    public AbsEditorFragment() {
        this.plusEditor = new PlusEditor();
    }

    /**
     * The root panel does not count as an edit panel, and neither does an empty container.
     */
    public boolean isEditPanelShown() {
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) return false;
        Fragment fragment = fm.findFragmentById(R.id.bottom_panel);
        return fragment instanceof EditPanel && !(fragment instanceof EmptyRootPanel);
    }

    /**
     * Handles the add, add_text and add_sticker ids; any other id is ignored.
     */
    public void onMenuOptionSelected(int id) {
        if (id == R.id.add) {
            // Needs the fragment view; brings the add button back to full opacity over 100 ms.
            getView().findViewById(id).animate().alpha(1).setDuration(100).start();
            StickerDrawable stickerDrawable = collageView.getFocusedSticker();
            // While the focused text sticker still shows the default add_text string, the add
            // control does nothing.
            if (stickerDrawable instanceof TextStickerDrawable) {
                if (getString(R.string.add_text).equals(((TextStickerDrawable) stickerDrawable).getText())) {
                    return;
                }
            }
            // With an edit panel up, add acts as apply and returns to the root panel; otherwise it
            // toggles the action popup.
            if (isEditPanelShown()) {
                popToEmptyPanel();
            } else {
                Popups popups = plusEditor.popups;
                if (popups.areActionsVisible()) {
                    popups.hideActions();
                } else {
                    popups.showActions(false);
                }
            }
        } else if (id == R.id.add_text) {
            // The count is taken before the placeholder is added; see syncTextMode.
            textAddStickerCount = plusEditor.collageView.getStickersCount();
            textAddPending = true;
            PlusEditor editor = plusEditor;
            CollageView editorCollageView = editor.collageView;
            if (editorCollageView != null) {
                Activity activity = editor.activity;
                TextStickerDrawable textSticker = new TextStickerDrawable(activity,
                        activity.getString(R.string.add_text), TextStyle.getDefaultTextStyle());
                editorCollageView.centerSticker(textSticker);
                editorCollageView.addSticker(textSticker, false);
                editorCollageView.focusSticker(textSticker, false);
                editorCollageView.invalidate();
                EditorMode.Mode mode = EditorMode.Mode.TEXT;
                // Mode and flags are written only when they are not already TEXT with zero flags.
                if (mode != editor.editorMode.getMode() || !editor.editorMode.flagsEquals(0)) {
                    editor.editorMode.setMode(mode);
                    editor.editorMode.setFlags(0);
                }
            }
        } else if (id == R.id.add_sticker) {
            PlusEditor editor = plusEditor;
            CollageView editorCollageView = editor.collageView;
            boolean limitReached;
            // The limit leaves out a watermark sticker, and a missing collage view counts as under
            // the limit. For example, 5 image stickers with one watermark and a maximum of 5 gives
            // 4 < 5, so the picker opens; 6 with a watermark gives 5 < 5, so the toast shows.
            if (editorCollageView == null
                    || editorCollageView.getImageStickersCount() - (editorCollageView.getWatermarkSticker() != null ? 1 : 0) < Utils.getMaxStickers(editor.activity)) {
                limitReached = false;
            } else {
                limitReached = true;
                Utils.showToast(editor.activity, R.string.error_max_stickers_reached, ToastType.MESSAGE);
            }
            if (!limitReached) {
                Intent intent = new Intent(editor.activity, SticksCollection.class);
                CollageView occupiedView = editor.collageView;
                // The picker receives the full image sticker count, with any watermark included.
                intent.putExtra("EXTRA_OCCUPIED_COUNT", occupiedView != null ? occupiedView.getImageStickersCount() : 0);
                // The request code packs the result, target and action flags with a bitwise OR;
                // onActivityResult decodes each one from it.
                startActivityForResult(intent,
                        Retake.ResultType.STICKER.getFlag() | Retake.TargetType.STICKER.getFlag()
                                | Retake.ActionType.ADD_NEW.getFlag());
                // Any pending undo is dropped and its popup is dismissed once the picker opens.
                UndoPopup undoPopup = editor.popups.undoPopup;
                if (undoPopup != null) {
                    undoPopup.undoable = null;
                    undoPopup.dismiss();
                }
            }
        }
    }

    public void onImageLoadFailed(Uri imageUri, StickerDrawable sticker, Exception e) {
    }

    public void onImageLoaded(Uri imageUri, StickerDrawable sticker) {
    }

    public abstract EditPanel.EditorToolbar getEditorToolbar();

    /**
     * Subclasses may supply another root; onResume and popToEmptyPanel show whatever this returns.
     */
    public EmptyRootPanel getRootPanel() {
        return new EmptyRootPanel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PlusEditor editor = plusEditor;
        Bundle undoState = null;
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_REPLACE_BUNDLE")) {
            FragmentActivity activity = editor.activity;
            LoaderManager manager;
            if (activity == null) {
                manager = null;
            } else {
                manager = LoaderManager.getInstance(activity);
            }
            if (manager != null) {
                editor.pendingChanges = savedInstanceState.getBundle("EXTRA_REPLACE_BUNDLE");
                manager.initLoader(1004, editor.pendingChanges, editor);
            }
        }
        Popups popups = editor.popups;
        if (popups != null) {
            FragmentActivity activity = editor.activity;
            if (savedInstanceState != null && savedInstanceState.containsKey("UndoSavedState")) {
                undoState = savedInstanceState.getBundle("UndoSavedState");
            }
            if (undoState != null) {
                popups.showUndo(undoState);
            }
            if (savedInstanceState != null && savedInstanceState.getBoolean("EXTRA_ADD_POPUP")) {
                popups.parentView.postDelayed(new ShowActionsRunnable(popups, activity), 200L);
            } else {
                ImageButton plusButton = popups.plusControl;
                if (plusButton != null) {
                    plusButton.setImageLevel(10000);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PlusEditor editor = plusEditor;
        // Any result other than RESULT_OK (-1) is only logged.
        if (resultCode != -1) {
            Log.w("EditorFragment", "onActivityResult request:" + requestCode + " result:" + resultCode);
        } else {
            // Decodes the three flags that onMenuOptionSelected packed into the request code.
            Retake.ResultType resultType = Retake.ResultType.fromFlag(requestCode);
            Retake.TargetType targetType = Retake.TargetType.fromFlag(requestCode);
            Retake.ActionType actionType = Retake.ActionType.fromFlag(requestCode);
            // Only a result type with ordinal 2 that also carries an EXTRA_STREAM list is loaded.
            if (resultType.ordinal() == 2 && data.hasExtra("android.intent.extra.STREAM")) {
                ArrayList<Parcelable> uris = data.getParcelableArrayListExtra("android.intent.extra.STREAM");
                FragmentActivity activity = editor.activity;
                LoaderManager manager;
                if (activity == null) {
                    manager = null;
                } else {
                    manager = LoaderManager.getInstance(activity);
                }
                if (manager != null) {
                    // A new pendingChanges bundle replaces any earlier one, and restartLoader
                    // drops a load already running under id 1004, so only the latest pick is
                    // loaded. This same bundle is what onSaveInstanceState keeps.
                    editor.pendingChanges = new Bundle();
                    editor.pendingChanges.putParcelableArrayList("load_uri", uris);
                    editor.pendingChanges.putInt("EXTRA_ACTION_TYPE", actionType.getInt());
                    editor.pendingChanges.putInt("EXTRA_TARGET_TYPE", targetType.getInt());
                    manager.restartLoader(1004, editor.pendingChanges, editor);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stckr_fragment_abs_editor, container, false);
    }

    @Override
    public void onDestroy() {
        // The undo popup is dismissed so it does not outlive the fragment.
        super.onDestroy();
        Popups popups = plusEditor.popups;
        if (popups != null) {
            UndoPopup undoPopup = popups.undoPopup;
            if (undoPopup != null) {
                undoPopup.dismiss();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Removes the back-stack listener added in onViewCreated before the view goes away.
        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            fm.removeOnBackStackChangedListener(backStackChangedListener);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // With an empty container the root panel is shown; otherwise only the toolbar is rebound
        // to the panel already there.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.bottom_panel);
        if (fragment == null) {
            showPanel(getRootPanel());
        } else {
            EditPanel.bindToolbar(getEditorToolbar(), fragment);
        }
        plusEditor.plusControl.refreshIcon();
        PlusEditor editor = plusEditor;
        ImageButton plusControl = editor.plusControl;
        // A plus control left partly faded is animated back in.
        if (plusControl != null && plusControl.getAlpha() < 1f) {
            editor.animatePlusButton(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        PlusEditor editor = plusEditor;
        outState.putParcelable("EXTRA_EDITOR_MODE", editor.editorMode.clone());
        // Pending loader input is kept so onActivityCreated can issue the load again.
        Bundle replaceBundle = editor.pendingChanges;
        if (replaceBundle != null) {
            outState.putBundle("EXTRA_REPLACE_BUNDLE", replaceBundle);
        }
        Popups popups = editor.popups;
        if (popups != null) {
            UndoPopup undoPopup = popups.undoPopup;
            if (undoPopup != null) {
                // The undo bundle is kept only within 4000 ms of the popup's timestamp: a popup
                // shown 3 s earlier is saved, and one shown 5 s earlier is not.
                UndoPopup.Undoable undoable = undoPopup.undoable;
                // the undo state is kept only while the undo popup is still fresh
                if (undoable != null && undoable.bundle != null
                        && System.currentTimeMillis() - undoPopup.timestamp < 4000L) {
                    outState.putBundle("UndoSavedState", undoPopup.undoable.bundle);
                }
            }
            // The popup counts as open only when it is visible and not already being dismissed.
            if (popups.areActionsVisible() && !popups.dismissing) {
                outState.putBoolean("EXTRA_ADD_POPUP", true);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        collageView = view.findViewById(R.id.collageView);
        collageView.setActiveCornerEnable(true);
        collageView.setStickersEditable(true);
        collageView.setSupportZoom(false);
        collageView.setClipImageBounds(false);
        collageView.setImageLoader(createImageLoader());
        // Loads image only once on create
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                loadImage((Uri) args.getParcelable("EXTRA_IMAGE_URI"), args.getBundle("EXTRA_COLLAGE"));
            }
        }
        // From here on the shared editor is wired up. The sticker listener, the back-stack
        // listener and the plus control all depend on these fields.
        PlusEditor editor = plusEditor;
        FragmentActivity activity = getActivity();
        editor.activity = activity;
        editor.clickListener = actionClickListener;
        editor.collageView = collageView;
        editor.popups = new Popups(activity, view, actionClickListener);
        editor.plusControl = view.findViewById(R.id.add);
        // The plus control shares the debounced click listener with the popups.
        editor.plusControl.setOnClickListener(editor.clickListener);
        if (savedInstanceState == null) {
            // The entry animation runs only on a fresh creation, not after a state restore.
            editor.animatePlusButton(true);
        }
        PlusControl plusControl = plusEditor.plusControl;
        if (plusControl != null) {
            // This fragment chooses the control's icon through provideIcon.
            plusControl.setIconResProvider(this);
        }

        FragmentManager fm = getChildFragmentManager();
        if (fm != null) {
            fm.addOnBackStackChangedListener(backStackChangedListener);
        }

        // The sticker listener is attached through post, so it takes effect only after the current
        // pass of the view's message queue.
        collageView.post(new Runnable() {
            @Override
            public void run() {
                collageView.setOnStickerStateChangeListener(stickerStateChangeListener);
            }
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Clears the whole back stack and shows the root panel; it does nothing while panels are
     * locked.
     */
    public void popToEmptyPanel() {
        if (panelsLocked) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showPanel(getRootPanel());
    }

    /**
     * The URI and state are written into the arguments first, so if the view does not exist yet,
     * onViewCreated loads them on its first creation. With a saved state, the URI is stored under
     * image_uri and the view restores from that state; otherwise the view is reset to the plain
     * image.
     */
    public void loadImage(Uri uri, Bundle savedCollageState) {
        Bundle args = getArguments();
        if (args != null) {
            args.putParcelable("EXTRA_IMAGE_URI", uri);
            args.putBundle("EXTRA_COLLAGE", savedCollageState);
        }

        if (collageView == null) {
            return;
        }

        if (savedCollageState != null) {
            if (uri != null) {
                savedCollageState.putParcelable("image_uri", uri);
            }
            collageView.restoreState(savedCollageState);
        } else {
            collageView.reset();
            collageView.setImageUri(uri);
        }

        collageView.invalidate();
    }

    public void scheduleControlUpdate() {
        // Runs the control refresh 50 ms later on the collage view; each call posts the runnable
        // again.
        collageView.postDelayed(plusControlUpdater, 50);
    }

    /**
     * Subclass hook called on every back-stack change before the skip flag is checked.
     */
    public void onEditorBackStackChanged() {
    }

    /**
     * Runs when a panel change leaves no sticker focused. In text mode, a sticker count equal to
     * the one taken when add_text was tapped means the placeholder sticker is gone again, so the
     * text add counts as discarded. For example, 3 stickers before the tap, 4 with the
     * placeholder, and 3 again here. The pending flag is cleared either way, so this fires at most
     * once per tap.
     */
    public void syncTextMode() {
        // Nothing happens outside text mode, so the pending flag stays set until text mode is
        // active.
        if (plusEditor.editorMode.getMode() == EditorMode.Mode.TEXT) {
            if (plusEditor.collageView.getStickersCount() == textAddStickerCount && textAddPending) {
                onTextAddDiscarded();
            }
            textAddPending = false;
        }
    }

    /**
     * With an edit panel shown, the icon is done with the apply hint; otherwise it is the single
     * add action's icon, or the default add icon when there is no such action.
     */
    @Override
    public void provideIcon(PlusControl.ResSetter setter) {
        if (isEditPanelShown()) {
            setter.setIcon(R.drawable.stckr_ic_done, R.string.editor_hint_apply);
        } else {
            EditorAction action = plusEditor.popups.getSingleAddAction();
            if (action != null) {
                setter.setIcon(action.iconRes, action.titleRes);
            } else {
                setter.setIcon(R.drawable.stckr_ic_add_rotate, R.string.add);
            }
        }
    }

    /**
     * Does nothing while panels are locked. A shown EditPanel with a savedChanges bundle first
     * restores the collage view from it, and then the back stack is popped. With an empty stack
     * the activity handles the back press.
     */
    public void handleBackPress() {
        if (panelsLocked) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }
        Fragment fragment = fm.findFragmentById(R.id.bottom_panel);
        if (fragment instanceof EditPanel) {
            EditPanel panel = (EditPanel) fragment;
            Bundle changes = panel.savedChanges;
            if (changes != null) {
                StickersImageView view = panel.getCollageView();
                if (view != null) {
                    view.restoreState(changes);
                }
            }
        }

        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        } else {
            ComponentActivity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * Focus is cleared before saving; returns null when the view does not exist yet.
     */
    public Bundle saveCollageState() {
        if (collageView == null) {
            return null;
        }
        Bundle state = new Bundle();
        collageView.clearFocusedSticker();
        collageView.saveState(state);
        return state;
    }

    /**
     * A non-empty back stack is always cleared first. For a RootPanel that pop is the whole
     * change, and the toolbar is not rebound here. Any other panel replaces the container content
     * under the tag EditPanel, uses the faster exit animation when something was popped, and joins
     * the transaction through addToTransaction.
     */
    public void showPanel(EditPanel fragment) {
        if (panelsLocked) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm == null) {
            return;
        }

        EditPanel.EditorToolbar toolbar = getEditorToolbar();
        int count = fm.getBackStackEntryCount();
        boolean swipe = count > 0;
        if (count > 0 && fragment instanceof RootPanel) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            if (swipe) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                // Runs the pop immediately, so the new transaction is built on an empty back
                // stack.
                fm.executePendingTransactions();
            }

            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.stckr_edit_panel_pop_enter, swipe ?
                            R.anim.stckr_edit_panel_exit_fast : R.anim.stckr_edit_panel_exit,
                    R.anim.stckr_edit_panel_enter, R.anim.stckr_edit_panel_pop_exit);

            fragmentTransaction.replace(R.id.bottom_panel, fragment, "EditPanel");
            fragment.addToTransaction(fragmentTransaction).commit();
            EditPanel.bindToolbar(toolbar, fragment);
        }
    }


    /**
     * Loader with a fixed scale factor and view scale of 1 and an offset of 200. Its load
     * callbacks reach onImageLoaded and onImageLoadFailed only while the fragment is not
     * finishing.
     */
    public class AsyncImageLoader extends SimpleAsyncImageLoader {

        public AsyncImageLoader(RequestManager fragment) {
            super(fragment);
        }

        @Override
        public float getScaleFactor() {
            return 1f;
        }

        @Override
        public float getViewScale() {
            return 1f;
        }

        @Override
        public CollageView getCollageView() {
            return collageView;
        }

        @Override
        public Context getContext2() {
            return getContext();
        }

        @Override
        public int getOffset() {
            return 200;
        }

        @Override
        public void onLoadFailed(Uri uri, StickerDrawable spot, Exception e) {
            if (UtilsCommon.isFinishing(AbsEditorFragment.this)) {
                return;
            }
            onImageLoadFailed(uri, spot, e);
        }

        @Override
        public void onLoadSucceeded(Uri uri, StickerDrawable spot) {
            if (UtilsCommon.isFinishing(AbsEditorFragment.this)) {
                return;
            }
            onImageLoaded(uri, spot);
        }
    }
}
