package com.velvador.photostudio.utils.autocomplete;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Watches an EditText and, while its policy says so, shows the presenter's view in a popup
 * anchored to a view (the EditText by default), passing it the query typed so far.
 */
public class Autocomplete<T> implements TextWatcher {

    public static <T> Builder<T> on(@NonNull EditText source) {
        return new Builder<>(source);
    }

    public static class Builder<T> {
        private final EditText source;
        private View anchor;
        private Drawable background;
        private AutocompletePolicy policy;
        private AutocompletePresenter<T> presenter;
        private AutocompleteCallback<T> callback;

        private Builder(EditText source) {
            this.source = source;
        }

        public Builder<T> with(@Nullable Drawable background) {
            this.background = background;
            return this;
        }

        public Builder<T> with(@NonNull AutocompletePolicy policy) {
            this.policy = policy;
            return this;
        }

        public Builder<T> with(@Nullable View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder<T> with(@NonNull AutocompletePresenter<T> presenter) {
            this.presenter = presenter;
            return this;
        }

        public Builder<T> with(@Nullable AutocompleteCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        public Autocomplete<T> build() {
            if (presenter == null) throw new IllegalStateException("A presenter is needed");
            if (policy == null) policy = new CharPolicy('@', true);
            return new Autocomplete<>(this);
        }
    }

    public final EditText source;
    public final View anchor;
    public final AutocompletePolicy policy;
    public final AutocompletePresenter<T> presenter;
    @Nullable
    public final AutocompleteCallback<T> callback;
    public final PopupWindow popup;
    /** While true, text changes don't move the popup (the text is being changed from here). */
    public boolean block;

    private Autocomplete(Builder<T> builder) {
        source = builder.source;
        anchor = builder.anchor != null ? builder.anchor : builder.source;
        policy = builder.policy;
        presenter = builder.presenter;
        callback = builder.callback;
        popup = new PopupWindow(source.getContext());
        popup.setBackgroundDrawable(builder.background);
        popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setOnDismissListener(() -> {
            policy.onDismiss(source.getText());
            presenter.onViewHidden();
            if (callback != null) callback.onPopupVisibilityChanged(false);
        });
        // A chosen item goes to the callback; the popup closes when the callback changed the text.
        presenter.registerClickProvider(item -> {
            if (callback == null) return;
            final boolean wasBlocked = block;
            block = true;
            if (callback.onPopupItemClicked(source.getText(), item)) dismissPopup();
            block = wasBlocked;
        });
        source.addTextChangedListener(this);
    }

    public boolean isPopupShowing() {
        return popup.isShowing();
    }

    public void showPopup(@Nullable CharSequence query) {
        if (!isPopupShowing()) {
            popup.setContentView(presenter.getView());
            if (anchor.getWindowToken() == null) return;
            popup.showAsDropDown(anchor, 0, 0, Gravity.START);
            presenter.onViewShown();
            if (callback != null) callback.onPopupVisibilityChanged(true);
        }
        presenter.onQuery(query);
    }

    public void dismissPopup() {
        if (isPopupShowing()) popup.dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (block || !(s instanceof Spannable)) return;
        Spannable text = (Spannable) s;
        int cursor = Selection.getSelectionEnd(text);
        if (cursor < 0) cursor = start + count;
        if (isPopupShowing() && policy.shouldDismissPopup(text, cursor)) {
            dismissPopup();
        } else if (policy.shouldShowPopup(text, cursor)) {
            showPopup(policy.getQuery(text));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
