/*
 * Full-screen text editor for the text sticker that a TextEditPanel is editing. Each keystroke is
 * sanitized and copied into the panel's current TextStickerDrawable, which is redrawn at once, and
 * an edit that wraps past the configured line limit is rolled back. The toolbar comes from the
 * host activity when it implements ToolbarCreator, or from a local layout otherwise. Its height
 * follows the activity's own toolbar through a global layout listener that onDestroyView removes.
 * Back, IME back and cancel run commitText, which restores the text the dialog was opened with;
 * the apply item and the close button run applyEdit, which keeps the typed text. Both dismiss the
 * dialog.
 */
package com.velvador.stickers.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

import com.velvador.photostudio.fragments.BaseDialogFragment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.velvador.stickers.R;
import com.velvador.stickers.controls.StickerDrawable;
import com.velvador.stickers.controls.StickersImageView;
import com.velvador.stickers.controls.TextStickerDrawable;
import com.velvador.stickers.editor.TextEditPanel;
import com.velvador.stickers.utils.CustomBounceInterpolator;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.SafeToast;
import com.velvador.stickers.view.EditTextBackEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

public class EditTextDialogFragment extends BaseDialogFragment {
    public static final String TAG = EditTextDialogFragment.class.getSimpleName();
    /**
     * Returns null to accept the typed range unchanged, and returns the sanitized text only when
     * sanitizing changed its length; a change that keeps the length leaves the input as typed. For
     * example, pasting 5 characters from which sanitizeText drops one replaces them with the
     * remaining 4. The range is copied out with subSequence only when it is not the whole source.
     */
    public static final InputFilter sanitizeFilter = (source, start, end, dest, dstart, dend) -> {
        if (end - start > 0 && source != null) {
            int length = source.length();
            if (length > 0) {
                CharSequence changed = (start != 0 || end != length) ? source.subSequence(start,
                        end) : source;
                String str = UtilsCommon.sanitizeText(changed.toString());
                if (str.length() != (end - start)) {
                    return str;
                }
            }
        }
        return null;
    };
    /**
     * The emptiness check is exact, so text made only of spaces is applied rather than rejected.
     */
    public final View.OnClickListener closeClickListener = view -> {
        if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
            return;
        }

        int viewId = view.getId();
        if (viewId == android.R.id.closeButton) {
            if (EditTextDialogFragment.this.editText != null
                    && EditTextDialogFragment.this.editText.getText().toString().isEmpty()) {
                // An empty field cannot be applied: the close button instead shakes it with a 500
                // ms bounce that slides it left by 30% of its own width.
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                        0,
                        Animation.RELATIVE_TO_SELF,
                        -0.3f,
                        Animation.RELATIVE_TO_SELF,
                        0,
                        Animation.RELATIVE_TO_SELF,
                        0);
                translateAnimation.setDuration(500);
                translateAnimation.setInterpolator(new CustomBounceInterpolator());
                EditTextDialogFragment.this.editText.startAnimation(translateAnimation);
            } else {
                applyEdit(EditTextDialogFragment.this);
            }
        }
    };
    public OnEditListener editListener;
    public EditTextBackEvent editText;
    public Toolbar toolbar;
    /**
     * Limits the long-text hint to one showing per editor; it is saved as "mToastShowed" so the
     * limit survives recreation.
     */
    public boolean toastShown = false;
    /**
     * Both are kept so onDestroyView can unregister the layout listener from the same observer
     * owner it was added to.
     */
    private View layoutToolView;
    private ViewTreeObserver.OnGlobalLayoutListener toolbarLayoutListener;

    /**
     * Static and taking the fragment explicitly, so it can be shared by the close button and the
     * apply menu item. The dialog is dismissed even when there is no listener or the panel is
     * dead.
     */
    public static void applyEdit(EditTextDialogFragment fragment) {
        if (fragment.editListener != null) {
            final Bundle arguments = fragment.getArguments();
            // editListener must be a TextEditPanel.EditListener, or this cast throws.
            TextEditPanel.EditListener panelListener = (TextEditPanel.EditListener) fragment.editListener;
            TextEditPanel panel = panelListener.panel;
            if (!UtilsCommon.isFragmentDead(panel)) {
                TextEditPanel.finishEditing(panel);
                StickersImageView imageView;
                if (panel.getTextSticker() != null
                        && panel.getString(R.string.add_text).equals(panel.getTextSticker().getText())
                        && (imageView = panel.getCollageView()) != null) {
                    // the text was never changed from the placeholder, so the sticker is dropped
                    StickerDrawable currentSticker = imageView.currentSticker;
                    if (currentSticker != null) {
                        imageView.removeSticker(currentSticker);
                    }
                } else if (arguments != null && TextUtils.isEmpty(arguments.getString(Intent.EXTRA_TEXT))) {
                    if (panel.rootView != null) {
                        panel.pendingState = panel.saveState();
                        panel.rootView.postDelayed(new TextEditPanel.RestoreStateRunnable(panelListener), 300L);
                    }
                }
            }
        }
        fragment.dismissAllowingStateLoss();
    }

    /**
     * Undoes the live edits by putting back the text and rectangle from the arguments. Arguments
     * are read without a null check, so they must be set whenever editListener is.
     */
    public final void commitText() {
        if (editListener != null) {
            final Bundle arguments = getArguments();
            TextEditPanel panel = ((TextEditPanel.EditListener) editListener).panel;
            if (!UtilsCommon.isFragmentDead(panel)) {
                TextEditPanel.finishEditing(panel);
                String text = arguments.getString(Intent.EXTRA_TEXT);
                RectF rect = (RectF) arguments.getParcelable("rectangle");
                TextStickerDrawable sticker = panel.getTextSticker();
                // With no original text, the sticker being edited is removed from the collage view
                // instead of being restored.
                if (TextUtils.isEmpty(text)) {
                    if (panel.getCollageView() != null && sticker != null) {
                        StickersImageView imageView = panel.getCollageView();
                        StickerDrawable currentSticker = imageView.currentSticker;
                        if (currentSticker != null) {
                            imageView.removeSticker(currentSticker);
                        }
                        panel.getCollageView().invalidate();
                    }
                } else if (sticker != null) {
                    sticker.setText(text, panel.getString(R.string.add_text));
                    sticker.setTextRect(rect);
                    if (panel.getCollageView() != null) {
                        panel.getCollageView().invalidate();
                    }
                }
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel is treated like back, so the typed text is discarded in favour of the original.
        commitText();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.Theme_Stckr_TextEditor);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only logs a back-key release and returns false, so the dialog's default back handling
        // still runs and reaches onCancel.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {
            if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
                return false;
            }
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                AnalyticsEvent.logBackButton(getContext(), false, TAG);
            }
            return false;
        });

        final Window window = dialog.getWindow();
        if (window != null) {
            // Makes the status bar area transparent for this dialog's window.
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.stckr_dialog_content_edit_text, container, false);

        View.OnClickListener backClickListener = v -> {
            if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
                return;
            }
            AnalyticsEvent.logBackButton(v.getContext(), true, TAG);
            commitText();
        };

        Pair<View, Toolbar> toolbarInfo;
        // A ToolbarCreator host returns both the view to insert and the Toolbar inside it;
        // otherwise a toolbar is inflated here with the same icon, title and back handler.
        if (activity instanceof ToolbarCreator) {
            final int icon = R.drawable.stckr_ic_back;
            final int titleId = R.string.edit_panel_text;
            toolbarInfo = ((ToolbarCreator) activity).createToolbar(root, icon, backClickListener, titleId);
        } else {
            final int icon = R.drawable.stckr_ic_back;
            final int titleId = R.string.edit_panel_text;

            // Inflate toolbar
            final View toolbarParent = LayoutInflater.from(root.getContext()).inflate(R.layout.stckr_toolbar, root, false);
            final Toolbar toolbar = toolbarParent.findViewById(R.id.toolbar);
            toolbar.setNavigationIcon(icon);
            toolbar.setNavigationOnClickListener(backClickListener);
            toolbar.setTitle(titleId);
            toolbarInfo = new Pair<>(toolbarParent, toolbar);
        }

        // Index 0 places the toolbar above the editor content in the root.
        root.addView(toolbarInfo.first, 0);

        toolbar = toolbarInfo.second;
        toolbar.inflateMenu(R.menu.stckr_text);
        if (activity instanceof ToolbarCreator) {
            ((ToolbarCreator) activity).setupMenu(toolbar.getMenu());
        }

        // Only button_apply is handled; false is returned for every item.
        toolbar.setOnMenuItemClickListener(item -> {
            if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
                return false;
            }
            if (item != null) {
                int id = item.getItemId();
                if (id == R.id.button_apply) {
                    applyEdit(EditTextDialogFragment.this);
                }
            }
            return false;
        });

        // Looks up the activity's own toolbar so this dialog's toolbar can match its height.
        final View toolView = activity.findViewById(R.id.toolbar);
        if (toolView != null) {
            ViewTreeObserver observer = toolView.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                toolbarLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    public int lastHeight = -1;

                    @Override
                    public void onGlobalLayout() {
                        if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
                            return;
                        }
                        int height = toolView.getHeight();
                        // lastHeight skips passes where the height is unchanged, so layout params
                        // are set only when the size actually changes, not on every layout pass. A
                        // zero height from an unmeasured toolbar is ignored.
                        if (height > 0 && (lastHeight != height)) {
                            lastHeight = height;
                            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
                            layoutParams.height = height;
                            toolbar.setLayoutParams(layoutParams);
                            toolbar.setMinimumHeight(height);
                        }
                    }
                };
                layoutToolView = toolView;
                observer.addOnGlobalLayoutListener(toolbarLayoutListener);
            }
        }

        editText = root.findViewById(android.R.id.text1);

        MaterialShapeDrawable drawable = MaterialShapeDrawable.createWithElevationOverlay(activity,
                UtilsCommon.dpToPx(3));
        editText.setBackground(drawable);
        // setFilters replaces the whole filter array, so sanitizeFilter is the only input filter
        // on the field.
        editText.setFilters(new InputFilter[]{sanitizeFilter});
        editText.setOnEditTextImeBackListener(new EditTextBackEvent.EditTextImeBackListener() {
            @Override
            public void onImeBack() {
                if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
                    return;
                }
                AnalyticsEvent.logBackButton(root.getContext(), false, TAG);
                commitText();
            }
        });

        // Defaults to false on a fresh start.
        toastShown = savedInstanceState != null && savedInstanceState.getBoolean("mToastShowed");

        final Bundle arguments = getArguments();
        final String initialText;

        // Saved state wins over the arguments so recreation keeps what the user typed rather than
        // the original text.
        if (savedInstanceState != null) {
            initialText = savedInstanceState.getString(Intent.EXTRA_TEXT);
        } else {
            if (arguments == null) {
                initialText = null;
            } else {
                initialText = arguments.getString(Intent.EXTRA_TEXT);
            }
        }

        final int initialTextLen;
        // Counts code points of the trimmed text, so whitespace-only text counts as zero: the
        // field stays empty and the apply item starts hidden.
        if (!TextUtils.isEmpty(initialText)) {
            String trimmed = initialText.trim();
            int textLength = trimmed.length();
            if (textLength > 0) {
                initialTextLen = trimmed.codePointCount(0, textLength);
            } else {
                initialTextLen = 0;
            }
        } else {
            initialTextLen = 0;
        }

        final boolean visible = initialTextLen > 0;

        if (visible) {
            editText.setText(initialText);
            editText.setSelection(initialTextLen);
        }

        Menu menu = toolbar.getMenu();
        MenuItem applyMenu = menu.findItem(R.id.button_apply);
        applyMenu.setVisible(visible);

        final int maxLines = getResources().getInteger(R.integer.stckr_text_sticker_max_lines);

        editText.addTextChangedListener(new TextWatcher() {
            // Snapshot taken before each change, used by afterTextChanged to roll back an edit
            // that adds too many lines.
            public String previousText;
            public int previousSelection = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (s != null) {
                    if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
                        return;
                    }
                    previousText = s.toString();
                    previousSelection = start;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
                        return;
                    }
                    String charSequence = s.toString();

                    Menu menu = toolbar.getMenu();
                    if (menu != null) {
                        MenuItem applyMenu = menu.findItem(R.id.button_apply);
                        if (applyMenu != null) {
                            // Apply is shown only while the text has a non-whitespace character,
                            // and toggled only when its visibility actually changes.
                            final boolean applyVisible = charSequence != null && charSequence.trim().length() > 0;
                            if (applyMenu.isVisible() != applyVisible) {
                                applyMenu.setVisible(applyVisible);
                            }
                        }
                    }

                    if (editListener != null) {
                        TextEditPanel panel = ((TextEditPanel.EditListener) editListener).panel;
                        if (!UtilsCommon.isFragmentDead(panel)) {
                            TextStickerDrawable sticker = panel.getTextSticker();
                            if (sticker != null) {
                                // Live preview: the sticker receives every intermediate text,
                                // which is why commitText has to restore the original on back.
                                sticker.setText(charSequence, panel.getString(R.string.add_text));
                                if (panel.getCollageView() != null) {
                                    panel.getCollageView().invalidate();
                                }
                            }
                        }
                        // The hint appears once, when a single line (no newline) passes 20 code
                        // points; it is shown 80 dp below the top, centred, for the long duration.
                        // It sits inside the listener check, so it never shows without an
                        // editListener.
                        if (!toastShown && charSequence != null && charSequence.codePointCount(0,
                                charSequence.length()) > 20 && !charSequence.contains("\n")) {
                            toastShown = true;
                            final Context context = getContext();
                            LayoutInflater li = LayoutInflater.from(context);
                            View inflate = li.inflate(R.layout.stckr_enter_notification, null, false);
                            final int offsetY = UtilsCommon.dpToPx(80);
                            SafeToast toast = SafeToast.make(context, inflate);
                            toast.toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offsetY);
                            toast.toast.setDuration(Toast.LENGTH_LONG);
                            toast.toast.show();
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (UtilsCommon.isFragmentDead(EditTextDialogFragment.this)) {
                    return;
                }
                // Detaching during the rollback keeps setText from re-entering this watcher. For
                // example, with a limit of 3, an edit that wraps to 4 lines restores the earlier
                // text and puts the cursor where the change began.
                editText.removeTextChangedListener(this);
                int lineCount = editText.getLineCount();
                if (lineCount > maxLines) {
                    if (previousText != null) {
                        editText.setText(previousText);
                        editText.setSelection(previousSelection);
                    }
                }
                editText.addTextChangedListener(this);
            }
        });

        final View button = root.findViewById(android.R.id.closeButton);
        button.setOnClickListener(closeClickListener);
        return root;
    }

    @Override
    public void onDestroyView() {
        // The observer is fetched again because the one used at registration may no longer be
        // alive.
        if (layoutToolView != null && toolbarLayoutListener != null) {
            ViewTreeObserver observer = layoutToolView.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(toolbarLayoutListener);
            }
        }
        layoutToolView = null;
        toolbarLayoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved before the view exists; toastShown is saved only together with the
        // text.
        if (editText != null) {
            outState.putString(Intent.EXTRA_TEXT, editText.getText().toString());

            outState.putBoolean("mToastShowed", toastShown);
        }
    }

    /**
     * Has no methods; the fragment casts it to TextEditPanel.EditListener to reach the panel.
     */
    public interface OnEditListener {
    }

    /**
     * Lets the host build the toolbar: createToolbar returns the view to insert into the editor
     * root and the Toolbar in it, and setupMenu is then called with that toolbar's inflated menu.
     */
    public interface ToolbarCreator {
        Pair<View, Toolbar> createToolbar(ViewGroup container,
                                          int backIcon,
                                          View.OnClickListener backClickListener,
                                          int titleId);

        void setupMenu(Menu menu);
    }
}
