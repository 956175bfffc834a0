/*
 * Shows the login screen and records where the user came from. Extras from the Intent are copied
 * into saved-state fields once. The title is chosen from the migration flag, and those fields are
 * passed to a CompositionLoginFragment. A back listener logs a skip event, marking whether Up or
 * Back was used. The nested From enum is parcelled by ordinal so it can travel in Intents and
 * Bundles.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvador.photostudio.activities.portrait.CompositionLoginActivityPortrait;
import com.velvador.photostudio.fragments.CompositionLoginFragment;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

public class CompositionLoginActivity extends ToolbarActivity {
    private static final String TAG = UtilsCommon.getTag(CompositionLoginActivity.class.getSimpleName());

    @State
    public From mFrom;
    @State
    public boolean mFromMenu;
    @State
    public long mExtraId;
    @State
    public boolean mIsMigrateIgToFb;

    /**
     * The plain login variant: the same as the migration variant with the migration flag off.
     */
    public static Intent createLoginIntent(Context context, From from, long extraId, boolean fromMenu) {
        return createLoginIntentWithMigration(context, from, extraId, fromMenu, false);
    }

    public static Intent createLoginIntentWithMigration(Context context, From from, long extraId, boolean fromMenu, boolean isMigrateIgToFb) {
        Intent intent = new Intent(context,
                Utils.shouldHoldPortrait(context)
                        ? CompositionLoginActivityPortrait.class
                        : CompositionLoginActivity.class);
        // From is both an enum, and so Serializable, and Parcelable. The cast selects the
        // Parcelable overload of putExtra, which matches getParcelableExtra in onCreate.
        intent.putExtra(From.EXTRA, (Parcelable) from);
        intent.putExtra("from_menu", fromMenu);
        intent.putExtra(Intent.EXTRA_UID, extraId);
        intent.putExtra("migrate_ig", isMigrateIgToFb);
        // CLEAR_TOP makes an existing instance of this activity in the task come to the front,
        // with the activities above it cleared, instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public int getContentContainerLayoutRes() {
        return R.layout.login_activity_content_container;
    }

    @Override
    public void updateTitle() {
        showIconButton(R.drawable.stckr_ic_close);

        String title;
        // The migration flag swaps the normal log-in title, built with the app name, for the
        // migration dialog title.
        if (mIsMigrateIgToFb) {
            title = getString(R.string.migrate_ig_to_fb_dialog1_title);
        } else {
            title = Utils.getStringWithAppName(getResources(), com.velvador.photostudiopro.R.string.mixes_log_in);
        }

        setToolbarTitle(title, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.get(this);

        // Extras are copied only on first creation, and the "shown" event is logged only then. A
        // missing id defaults to -1.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mFrom = intent.getParcelableExtra(From.EXTRA);
            mFromMenu = intent.getBooleanExtra("from_menu", false);
            mExtraId = intent.getLongExtra(Intent.EXTRA_UID, -1);
            mIsMigrateIgToFb = intent.getBooleanExtra("migrate_ig", false);
            AnalyticsEvent.logCompositionLoginShown(getApplicationContext(), mFrom, AnalyticsEvent.LoginScreenOwner.PhotoLab);
        }

        // Called here, after the fields are set, so the title reflects mIsMigrateIgToFb.
        updateTitle();

        FragmentManager manager = getSupportFragmentManager();
        // The login fragment is added only when absent, so after recreation the restored fragment
        // is kept.
        if (manager.findFragmentByTag(CompositionLoginFragment.TAG) == null) {
            CompositionLoginFragment fragment = CompositionLoginFragment.newInstance(mFrom, mExtraId, mFromMenu, mIsMigrateIgToFb);
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(R.id.content_frame, fragment, CompositionLoginFragment.TAG);
            transaction.commit();
        }

        // It logs the skip with Up or Back, depending on isUp, and always returns false.
        backPressedListener = new OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean isUp) {
                AnalyticsEvent.logCompositionLoginSkip(CompositionLoginActivity.this, mFrom, isUp ? AnalyticsEvent.MethodOfReturn.Up : AnalyticsEvent.MethodOfReturn.Back, AnalyticsEvent.LoginScreenOwner.PhotoLab);
                return false;
            }
        };
    }


    /**
     * Each constant carries a string value. Only the ordinal is written to a Parcel, so reordering
     * or inserting constants changes which constant an already written Parcel decodes to.
     */
    public enum From implements Parcelable {
        Default("default"), Create("create"), Like("like"), ProfileTab("profile_tab"),
        Comment("comment"), Bookmark("collection"), Follow("follow"), Migrate("migrate");

        public static final String EXTRA = From.class.getName();
        /**
         * Both createFromParcel variants read one int and index values(). An int outside 0 to 7
         * throws an ArrayIndexOutOfBoundsException.
         */
        public static final ClassLoaderCreator<From> CREATOR = new ClassLoaderCreator<From>() {
            @Override
            public From createFromParcel(Parcel in, ClassLoader loader) {
                return From.values()[in.readInt()];
            }

            @Override
            public From createFromParcel(Parcel in) {
                return From.values()[in.readInt()];
            }

            @Override
            public From[] newArray(int size) {
                return new From[size];
            }
        };
        /**
         * The string given to each constant, for example "collection" for Bookmark. It is not
         * written to the Parcel.
         */
        public String value;

        private From(String value) {
            this.value = value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }
}
