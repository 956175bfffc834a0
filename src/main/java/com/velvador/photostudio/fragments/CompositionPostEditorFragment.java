/*
 * Hosts the text box where a user writes a post description with hashtag suggestions, then passes
 * the trimmed text to the host activity. onViewCreated wires everything to the one EditText: a
 * '#'-triggered autocomplete popup, a save button, a remaining-characters counter, IME actions, a
 * back-press guard and a keyboard-visibility listener. Edit mode, set by the "is_edit" argument,
 * compares the current text with the EXTRA_TEXT argument to decide whether Save is enabled and
 * whether leaving needs confirmation. The autocomplete and keyboard registration are fields so
 * that onDestroyView and the static triggerAutocomplete can reach them after setup.
 */
package com.velvador.photostudio.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.HashTagPresenter;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.TrimFilter;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.autocomplete.Autocomplete;
import com.velvador.photostudio.utils.autocomplete.AutocompleteCallback;
import com.velvador.photostudio.utils.autocomplete.CharPolicy;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;
import net.yslibrary.android.keyboardvisibilityevent.Unregistrar;

public class CompositionPostEditorFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(CompositionPostEditorFragment.class.getSimpleName());

    public EditText editText;
    public Autocomplete autocomplete;
    /**
     * Kept so onDestroyView can detach the keyboard listener registered in onViewCreated; it stays
     * null if the view was never created.
     */
    public Unregistrar keyboardUnregistrar;
    public HashTagHelper hashTagHelper;

    /**
     * The 1000-character cap must match the 1000 used by the counter in onTextChanged, or the
     * number shown would not reach zero at the real limit.
     */
    public final InputFilter[] inputFilters = new InputFilter[] {
            new InputFilter.LengthFilter(1000),
            new TrimFilter()
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_composition_post_editor, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both cleanups guard against null because onDestroyView can run without onViewCreated
        // having assigned these fields.
        if (keyboardUnregistrar != null) {
            keyboardUnregistrar.unregister();
        }

        // The popup is dismissed here so it does not stay attached after the fragment's view is
        // gone.
        if (autocomplete != null && autocomplete.isPopupShowing()) {
            autocomplete.dismissPopup();
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ToolbarActivity activity = (ToolbarActivity) getActivity();

        editText = view.findViewById(android.R.id.edit);

        String text = null;
        if (getArguments() != null) {
            text = getArguments().getString(Intent.EXTRA_TEXT, null);
        }
        // Missing arguments mean new-post mode, where any non-empty text counts as unsaved and the
        // save button stays enabled.
        final boolean isEdit = getArguments() != null && getArguments().getBoolean("is_edit");

        // Only the text box is hidden; the rest of the setup below still runs on the hidden view.
        if (!Settings.isShowTagsOnShare(activity)) {
            editText.setVisibility(View.GONE);
        }

        // The argument text is applied only on first creation, so after recreation the EditText
        // keeps the text it restored itself.
        if (savedInstanceState == null && !TextUtils.isEmpty(text)) {
            editText.setText(text);
        }

        HashTagPresenter presenter = new HashTagPresenter(getContext());
        // Choosing a suggestion is delegated to HashTagPresenter.insertTag, and its boolean result
        // is returned to the autocomplete unchanged.
        AutocompleteCallback<CompositionAPI.Tag> callback = new AutocompleteCallback<CompositionAPI.Tag>() {
            @Override
            public boolean onPopupItemClicked(Editable editable, CompositionAPI.Tag item) {
                return HashTagPresenter.insertTag(editText, editable, item);
            }
        };
        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.hashtag_popup_bg);
        // The popup is anchored to the fragment's root view, triggered by '#', and filled by the
        // presenter.
        autocomplete = Autocomplete.<CompositionAPI.Tag>on(editText)
                .with(drawable)
                .with(new CharPolicy('#', false))
                .with(view)
                .with(presenter)
                .with(callback)
                .build();

        final Button saveButton = view.findViewById(android.R.id.button1);
        if (isEdit) {
            saveButton.setText(R.string.mixes_comments_save);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }

                // Hosts that do not implement DescriptionEditor get no callback, so Save does
                // nothing there.
                if (activity instanceof DescriptionEditor) {
                    //noinspection ConstantConditions
                    String description = editText.getText().toString().trim();
                    ((DescriptionEditor) activity).onDescriptionSubmitted(view, description);
                }
            }
        });

        final String textFinal = text;
        final TextView leftCharsCounter = view.findViewById(R.id.left_chars_counter);
        editText.setFilters(inputFilters);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString().trim();
                if (isEdit) {
                    // In edit mode Save is enabled only when the trimmed text differs from the
                    // original; for example, clearing and retyping the same words disables it
                    // again.
                    saveButton.setEnabled(!isSameText(text, textFinal));
                }
                // The count uses trimmed length, so surrounding spaces are not counted; the
                // counter appears only once fewer than 500 characters remain, e.g. 620 typed
                // characters show 380.
                int leftChars = 1000 - text.length();
                if (leftChars < 500) {
                    leftCharsCounter.setVisibility(View.VISIBLE);
                    leftCharsCounter.setText(Integer.toString(leftChars));
                } else {
                    leftCharsCounter.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Done, Go, Next, Search and Send all act as the save button, and returning true
                // consumes the action; any other action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT ||
                        actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_SEND) {
                    saveButton.performClick();
                    result = true;
                }
                return result;
            }
        });

        editText.setOnClickListener(new View.OnClickListener() {
            // Per listener instance, so the analytics event fires at most once per created view,
            // not once per tap.
            private boolean descriptionTracked;

            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }
                if (!descriptionTracked) {
                    descriptionTracked = true;
                    AnalyticsWrapper.getAnalyticManager(getContext()).sendEvent("add_description_tapped",
                            EventParams.builder().getParams(), false);
                }
            }
        });
        hashTagHelper = AppHelpers.createHashTagHelper(editText, null);
        hashTagHelper.handle(editText);

        // Returning true consumes the back press; returning false lets the activity continue its
        // normal back handling.
        activity.setBackPressedListener(new BaseActivity.OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean toolbarBackButtonPressed) {
                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return false;
                }

                // A hardware back only closes an open popup; the toolbar back button also closes
                // it but then goes on to the unsaved-text check.
                if (autocomplete != null && autocomplete.isPopupShowing()) {
                    autocomplete.dismissPopup();
                    if (!toolbarBackButtonPressed) {
                        return true;
                    }
                }

                //noinspection ConstantConditions
                String text = editText.getText().toString().trim();
                // Edit mode counts as dirty when the text differs from the original; new-post mode
                // counts any non-blank text, and either case shows a leave-confirmation dialog
                // instead of leaving.
                boolean isDirty = isEdit ? !isSameText(text, textFinal) : text.length() > 0;
                if (isDirty) {
                    LeaveDialogFragment.show(activity, true, toolbarBackButtonPressed);
                    return true;
                }

                return false;
            }
        });

        // Closing the keyboard hides the popup, and reopening it re-runs the suggestion check, so
        // the popup follows keyboard visibility.
        keyboardUnregistrar = Utils.registerKeyboardListener(activity,
                new KeyboardVisibilityEventListener() {
                    @Override
                    public void onVisibilityChanged(boolean isOpen) {
                        if (!UtilsCommon.isDead(CompositionPostEditorFragment.this) && autocomplete != null) {
                            if (!isOpen && autocomplete.isPopupShowing()) {
                                autocomplete.dismissPopup();
                            } else if (isOpen && !autocomplete.isPopupShowing()) {
                                triggerAutocomplete(CompositionPostEditorFragment.this);
                            }
                        }
                    }
                });

        /*
         * Re-check hashtag suggestions when an accessibility event reports a text selection change.
         */
        editText.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                super.sendAccessibilityEvent(host, eventType);

                if (UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                    return;
                }

                // The check is posted to the view's queue so it runs after the current
                // accessibility dispatch finishes rather than inside it.
                if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                                triggerAutocomplete(CompositionPostEditorFragment.this);
                            }
                        }
                    });
                }
            }
        });

        /*
         * Show the keyboard when the screen is opened for editing
         */
        if (savedInstanceState == null && isEdit) {
            // The 500 ms delay and the liveness check run before focusing, so the keyboard is not
            // requested for a fragment already gone; this happens only on first creation in edit
            // mode.
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!UtilsCommon.isDead(CompositionPostEditorFragment.this)) {
                        Utils.focusAndShowKeyboard(getActivity(), editText);
                    }
                }
            }, 500);
        }
    }

    /**
     * Recomputes suggestions at the caret without a real edit, used when the keyboard opens or the
     * selection moves.
     */
    public static void triggerAutocomplete(CompositionPostEditorFragment fragment) {
        if (fragment.autocomplete != null) {
            int selectionStart = fragment.editText.getSelectionStart();
            // Runs only for a collapsed caret (no range selected), a valid position (-1 means
            // none) and no popup already open; it passes the caret position and a zero count to
            // the autocomplete's text-change handler.
            if (selectionStart == fragment.editText.getSelectionEnd() && selectionStart != -1 && !fragment.autocomplete.isPopupShowing()) {
                fragment.autocomplete.onTextChanged(fragment.editText.getText(), selectionStart, selectionStart, 0);
            }
        }
    }

    /**
     * Null and empty are treated as equal, so isSameText("", null) is true, while "a" and "a "
     * differ.
     */
    public static boolean isSameText(String first, String second) {
        return TextUtils.equals(first, second) || (TextUtils.isEmpty(first) && TextUtils.isEmpty(second));
    }

    /**
     * Implemented by host activities that want the trimmed description when Save is pressed or an
     * IME action triggers it.
     */
    public interface DescriptionEditor {
        void onDescriptionSubmitted(View view, String description);
    }

}
