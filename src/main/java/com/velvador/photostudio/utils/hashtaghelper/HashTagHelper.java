/*
 * Styles the text of one TextView. After each change it removes every CharacterStyle span and
 * rebuilds them: it styles a leading owner name, colors '#' tags up to the next separator, and
 * colors '@' followed by the current mention name. Click spans go through per-kind span listeners
 * to the single OnClickListener, which receives either the tag text or the owner or mention user.
 * Call setOwner and setMentionUser before handle or before the next edit, because spans are only
 * rebuilt in handle and in the text watcher.
 */
package com.velvador.photostudio.utils.hashtaghelper;

import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public final class HashTagHelper {

    private static final String TAG = UtilsCommon.makeLogTag(HashTagHelper.class.getSimpleName());

    /**
     * Your chosen hashTag color
     */
    public int hashTagColor;

    /**
     * {@link OnClickListener} for handling hashTag and mention click actions
     */
    public OnClickListener clickListener;

    /**
     * The TextView/EditText
     */
    public TextView textView;

    /**
     * The click listener for span click action
     */
    public final ClickableForegroundColorSpan.OnSpanClickListener hashTagClickListener =
            new ClickableForegroundColorSpan.OnSpanClickListener() {
                @Override
                public void onSpanClick(String text) {
                    if (clickListener != null) {
                        clickListener.onTagClick(HashTagHelper.this, text);
                    }
                }
            };
    public int mentionColor;
    /**
     * Set only through setMentionUser. An '@' must be followed by exactly this string to be
     * colored.
     */
    public String mentionName;
    public CompositionAPI.User mentionUser;
    public ClickableForegroundColorSpan.OnSpanClickListener mentionClickListener =
            new ClickableForegroundColorSpan.OnSpanClickListener() {
                @Override
                public void onSpanClick(String text) {
                    if (clickListener != null && mentionUser != null) {
                        clickListener.onUserClick(HashTagHelper.this, mentionUser);
                    }
                }
            };
    public CompositionAPI.User ownerUser;
    public ClickableForegroundColorSpan.OnSpanClickListener ownerClickListener =
            new ClickableForegroundColorSpan.OnSpanClickListener() {
                @Override
                public void onSpanClick(String text) {

                    if (clickListener != null && ownerUser != null) {
                        clickListener.onUserClick(HashTagHelper.this, ownerUser);
                    }
                }
            };

    public String ownerName;
    /**
     * Number of leading characters styled as the owner name; 0 turns that styling off.
     */
    public int ownerNameLength;

    /**
     * The TextWatcher that will be watching for user's input
     */
    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence text, int i, int i2, int i3) {
            if (text.length() > 0) {
                // Spans go on the view's own buffer, which handle made spannable or editable, and
                // not on the watcher's argument.
                Spannable spannable = (Spannable) textView.getText();
                CharacterStyle spans[] = spannable.getSpans(0, text.length(), CharacterStyle.class);

                // Remove all spans applied to this spannable
                for (CharacterStyle span : spans) {
                    spannable.removeSpan(span);
                }

                highlightText(text);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Constructor of HashTagHelper
     *
     * @param hashTagColor  Color of HashTags
     * @param mentionColor  Color of Mentions
     * @param clickListener {@link OnClickListener}.
     *                      Pass NULL if you don't intent to click actions on HashTags and Mentions
     */
    public HashTagHelper(int hashTagColor, int mentionColor, OnClickListener clickListener) {
        this.hashTagColor = hashTagColor;
        this.mentionColor = mentionColor;
        this.clickListener = clickListener;
    }

    public static final List<Character> specialChars;

    static {
        specialChars = new ArrayList<>();
        // In the Java literal, \\- yields a backslash and a hyphen, so both of them end a tag.
        // Underscore and digits are absent, so they continue a tag.
        String sc = "!\"#$%&'()*+,\\-./:;<=>?@[]^{|}~";
        for (char c : sc.toCharArray()) {
            specialChars.add(c);
        }

    }

    public static boolean isSeparator(char c) {
        return Character.isWhitespace(c) || specialChars.contains(c);
    }

    /**
     * Returns the exclusive end of a tag that starts at startPos, skipping the character at
     * startPos. For example, "#cat dog" from 0 checks c, a and t, stops at the space and gives 4;
     * "#cat" gives its length, 4.
     */
    public static int findTagEnd(CharSequence s, int startPos) {
        int len = s.length();
        int endPos = -1;
        int i = startPos;
        while (++i < len) {
            char c = s.charAt(i);
            if (isSeparator(c)) {
                endPos = i;
                break;
            }
        }
        if (endPos == -1) {
            endPos = s.length();
        }
        return endPos;
    }

    /**
     * Only records the owner; the new styling appears on the next highlight pass.
     */
    public void setOwner(CompositionAPI.User user) {
        this.ownerUser = user;
        ownerNameLength = (user == null || user.getShortPrintName() == null)
                ? 0
                : user.getShortPrintName().length();

    }

    /**
     * This method handles the highlighting of the text inside the TextView
     *
     * @param text User input text
     */
    public void highlightText(CharSequence text) {
        int i = 0;
        // The first ownerNameLength characters are styled as given, without comparing them to the
        // name, and only when the text is longer than them.
        boolean nickName = ownerNameLength > 0 &&
                ownerNameLength < text.length();// если короткое имя пользователя не пустое
        if (nickName){
            Spannable spannable = (Spannable) textView.getText();
            spannable.setSpan(new android.text.style.TypefaceSpan("sans-serif-medium"), 0, ownerNameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (clickListener != null) {
                ClickableSpan span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ownerClickListener.onSpanClick("");
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {

                    }
                };
                spannable.setSpan(span, 0, ownerNameLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += nickName ? ownerNameLength : 0;
        }


        // A '#' in the final position is never examined. It could not start a tag anyway, because
        // a tag needs a character after the '#'.
        while (i < text.length() - 1) {
            char c = text.charAt(i);
            int startNdx = i;
            int endNdx;
            // Advancing before the checks means an ordinary character moves the scan by one, while
            // a tag moves it to the tag's end.
            i++;

            if (c == '#') {
                // A '#' followed by a separator is plain text. In "##cat" the first '#' is skipped
                // and "#cat" from index 1 is colored.
                if (text.length() > i && !isSeparator(text.charAt(i))) {
                    int ndx = findTagEnd(text, startNdx);
                    Spannable spannable = (Spannable) textView.getText();
                    CharacterStyle foregroundColor;
                    // Scanning resumes at the separator, which may itself start a tag: "#a#b"
                    // yields spans 0-2 and 2-4.
                    i = ndx;
                    endNdx = ndx;

                    if (clickListener != null) {
                        foregroundColor = new ClickableForegroundColorSpan(hashTagColor, hashTagClickListener);
                    } else {
                        foregroundColor = new ForegroundColorSpan(hashTagColor);
                    }
                    spannable.setSpan(foregroundColor, startNdx, endNdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else if (mentionName != null && c == '@' && text.length() > mentionName.length() + startNdx) {
                String tag = text.subSequence(startNdx + 1, startNdx + 1 + mentionName.length()).toString();

                // This is only a prefix match, with no separator required after the name. With the
                // name "anna", the text "@annabel" colors "@anna".
                if (mentionName.equals(tag)) {
                    Spannable spannable = (Spannable) textView.getText();
                    CharacterStyle foregroundColor;


                    endNdx = startNdx + mentionName.length() + 1;

                    if (clickListener != null) {
                        foregroundColor = new ClickableForegroundColorSpan(mentionColor, mentionClickListener);
                    } else {
                        foregroundColor = new ForegroundColorSpan(mentionColor);
                    }

                    spannable.setSpan(foregroundColor, startNdx, endNdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

            }
        }

    }

    /**
     * A null user clears mentionName, which turns off mention matching. Like setOwner, this does
     * not re-highlight the text.
     */
    public void setMentionUser(CompositionAPI.User user) {
        this.mentionUser = user;
        this.mentionName = user == null ? null : user.getShortPrintName();
    }


    /**
     * This methods begins the process of handling the TextView
     *
     * @param textView The TextView
     */
    public void handle(TextView textView) {
        // Each helper watches one TextView. A second call throws instead of attaching the same
        // watcher and fields to another view.
        if (this.textView != null) {
            throw new RuntimeException(
                    "TextView is not null. You need to create a unique HashTagHelper for every TextView");
        }
        boolean editText = textView instanceof EditText;
        this.textView = textView;
        this.textView.addTextChangedListener(textWatcher);
        // Re-setting the text with this buffer type makes getText return a Spannable, which the
        // casts in highlightText and the watcher depend on.
        this.textView.setText(this.textView.getText(), editText ? TextView.BufferType.EDITABLE : TextView.BufferType.SPANNABLE);
        if (clickListener != null) {
            this.textView.setMovementMethod(LinkMovementMethod.getInstance());
            // LinkMovementMethod makes ClickableSpans respond to taps. Highlight color 0 is
            // transparent, so a tapped span gets no colored background.
            this.textView.setHighlightColor(0);
        }
        // The watcher reacts only to later edits, so the existing text is styled here once.
        this.highlightText(this.textView.getText());

    }

    /**
     * The OnClickListener interface foe getting hashTag and mention click callbacks
     */
    public interface OnClickListener {
        /**
         * This method will get fired for hashTag click getting the clicked hashTag.
         *
         * @param tag Clicked hashTag.
         */
        void onTagClick(HashTagHelper hashTagHelper, String tag);

        /**
         * This method will get fired for handle click getting the clicked handle.
         *
         * @param user Clicked handle.
         */
        void onUserClick(HashTagHelper hashTagHelper, CompositionAPI.User user);
    }
}
