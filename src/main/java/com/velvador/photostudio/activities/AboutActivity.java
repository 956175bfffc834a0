/*
 * Shows the about screen: a version line, links for feedback, privacy policy and more apps, follow
 * buttons, and a hidden multi-finger tap gesture that opens a dialog. The click, touch and menu
 * handlers defined here first check that the activity is not finishing or destroyed. External
 * intents are wrapped so a missing handler is only printed. The static sendFeedback builds the
 * support email, and a result for request code 8541 triggers a purchase restore.
 */
package com.velvador.photostudio.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.photostudio.fragments.EasterEggDialogFragment;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.AboutSendLogsClickListener;
import unnamed.PrivacyPolicyClickListener;

public class AboutActivity extends ToolbarActivity implements View.OnClickListener,
        Toolbar.OnMenuItemClickListener {

    public static final String logTag = UtilsCommon.makeLogTag(AboutActivity.class.getSimpleName());

    @Override
    public int getBaseLayoutRes() {
        return R.layout.about;
    }

    @Override
    public void updateTitle() {
        setToolbarTitle(R.string.about);
        showIconButton(R.drawable.ic_back);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView versionTextView = findViewById(R.id.version);
        // The version name and number are passed as format arguments to the about_version string.
        versionTextView.setText(getResources().getString(R.string.about_version,
                "3.12.29", 8051));

        // The content description carries the synced config version, so accessibility tools can
        // read it although it is not drawn on screen.
        versionTextView.setContentDescription("Config version: "
                + SyncConfigService.getConfigVersion(getApplicationContext()));

        findViewById(R.id.leave_feedback).setOnClickListener(new AboutSendLogsClickListener(this));

        View privacyView = findViewById(R.id.photolab_privacy_policy);
        // The privacy and more-apps views are null-checked, so a layout without them is tolerated.
        // The feedback and easter egg views are used without a check.
        if (privacyView != null) {
            privacyView.setOnClickListener(new PrivacyPolicyClickListener(this));
        }

        View more_apps_button = findViewById(R.id.more_apps);
        if (more_apps_button != null) {
            more_apps_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (UtilsCommon.isFinishingOrDestroyed(AboutActivity.this)) return;
                    try {
                        // The link is read from Settings at tap time. Any Throwable, such as
                        // having no app to handle the URI, is only printed.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.getMoreAppsLink(AboutActivity.this))));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        final View easterEgg = findViewById(R.id.easterEgg);
        easterEgg.setOnTouchListener(new View.OnTouchListener() {

            // This state lives in the listener instance. tapCount counts qualifying touches, and
            // lastTapTime holds the uptime of the last counted one.
            int tapCount = 0;
            long lastTapTime = 0;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (UtilsCommon.isFinishingOrDestroyed(AboutActivity.this)) return false;
                // Touches are ignored once state is saved, so no fragment transaction starts then.
                // Returning false lets the event pass on.
                if (isStateSaved()) return false;
                if (event != null) {
                    final int action = event.getAction();
                    // Masking drops the pointer index bits, so ACTION_POINTER_DOWN matches for any
                    // finger.
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            int pointerCount = event.getPointerCount();
                            // Only touches with two or more fingers down count. A lone ACTION_DOWN
                            // has a pointer count of 1 and is skipped.
                            if (pointerCount > 1) {
                                // A gap of more than 5 seconds since the last counted touch
                                // restarts the count before it is checked.
                                if (SystemClock.uptimeMillis() - lastTapTime > 5000) {
                                    tapCount = 0;
                                }

                                // Trace: nine counted touches, each within 5 s of the previous
                                // one, raise tapCount from 0 to 9. The tenth then reaches this
                                // branch and shows the dialog. tapCount stays at 9 here; only
                                // lastTapTime is cleared.
                                if (tapCount >= 9) {
                                    lastTapTime = 0;
                                    markLaunched();
                                    AnalyticsWrapper.getAnalyticManager(AboutActivity.this)
                                            .sendEvent("easter_egg_dialog_shown", EventParams.builder().getParams(), false);
                                    FragmentManager fragmentManager = getSupportFragmentManager();
                                    EasterEggDialogFragment dialogFragment = new EasterEggDialogFragment();
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    // The dialog is added without a container, using the
                                    // fragment's prefsName as its tag.
                                    fragmentTransaction.add(dialogFragment, EasterEggDialogFragment.prefsName);
                                    fragmentTransaction.commitAllowingStateLoss();
                                } else {
                                    tapCount++;
                                    lastTapTime = SystemClock.uptimeMillis();
                                }

                            }
                            break;
                    }
                }
                // Every touch that passes the guards returns true, so the view consumes them all.
                return true;
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return;
        int viewId = view.getId();
        switch (viewId) {
            // The three follow ids share one branch and open the same profile URL.
            case R.id.follow_facebook:
            case R.id.follow_instagram:
            case R.id.follow_twitter:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/talk_less.do_more/")));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code with this request code logs a restore event and restores purchases; data
        // is only logged.
        if (requestCode == 8541) {
            Log.i(logTag, "onActivityResult PROMO_REQUEST_CODE resultCode=" + resultCode + "; " + data);
            AnalyticsEvent.logPurchaseEvent(getApplicationContext(), "restore", "about_promo_code");
            restorePurchases();
        }
    }

    /**
     * Returns true once the email intent has started. If any step throws, it prints and reports
     * the error and returns false.
     */
    public static boolean sendFeedback(final Activity activity, Uri attachment) {
        try {
            AnalyticsWrapper.getAnalyticManager(activity).sendEvent("feedback_tapped", EventParams.builder().getParams(), false);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            // mailto: data combined with ACTION_SENDTO limits resolution to email apps. The
            // recipient goes in EXTRA_EMAIL.
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            String deviceId = Utils.getDeviceIdentifier(activity);
            String sig = AnalyticsUtils.getAppSignatureHash(activity);
            // The device id is wrapped according to the signature check: "[id]" when the app
            // signature hash is known, "(id)" otherwise. It then goes into the subject together
            // with the app name.
            if (AnalyticsUtils.isKnownHash(sig)) {
                deviceId = "[" + deviceId + "]";
            } else {
                deviceId = "(" + deviceId + ")";
            }

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject, activity.getString(R.string.app_name), deviceId));
            if (attachment != null) {
                // Read permission on the attachment URI is granted before it is attached as
                // EXTRA_STREAM, so the receiving app can open it.
                Utils.grantReadUriPermissions(activity, emailIntent, attachment);
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
            }
            // If no app can handle the intent, this throws, and the catch turns that into a false
            // return.
            activity.startActivity(emailIntent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.reportException(throwable, activity);
            return false;
        }
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return false;
        // Only the buy item is handled. It starts the pro purchase flow with source "navbarbut"
        // and reports the click as consumed.
        if (item != null && item.getItemId() == R.id.buy && !UtilsCommon.isFinishingOrDestroyed(this)) {
            onBuyProClicked("navbarbut");
            return true;
        }
        return false;
    }
}
