/*
 * Lifecycle-bound helper that an export activity uses to add the sticker pack
 * "pl_sticker_tab_pack" to the messaging app and to track whether the pack is whitelisted. On each
 * resume it either starts a background whitelist check or finishes the export activity. The check
 * stores its result in whiteListed and then calls updateCounter on the callback, which is cast to
 * WAExportActivity. On pause, any running check is cancelled. A nested dialog fragment explains a
 * failed add and offers store links for the enabled app packages.
 */
package com.velvador.photostudio.wastickers.provider;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.wastickers.activities.WAExportActivity;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;

public class WAStickersAddStickerPackClient implements LifecycleObserver {
    public static final String TAG = UtilsCommon.getTag(WAStickersAddStickerPackClient.class.getSimpleName());

    /**
     * Failure prompt. The neutral button opens a store page chosen by which app packages are
     * enabled, and does nothing when neither is.
     */
    public static final class StickerPackNotAddedMessageFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new MaterialAlertDialogBuilder(requireActivity(), R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(R.string.wa_add_pack_fail_prompt_update_whatsapp)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNeutralButton(R.string.wa_add_pack_fail_prompt_update_play_link, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (UtilsCommon.isFragmentDead(StickerPackNotAddedMessageFragment.this)) {
                                return;
                            }

                            final Context context = getActivity();
                            if (context != null) {
                                final PackageManager pm = context.getPackageManager();
                                boolean whatsAppEnabled = WAWhitelistCheck.isPackageEnabled(WAWhitelistCheck.whatsAppPackage, pm);
                                boolean consumerEnabled = WAWhitelistCheck.isPackageEnabled(WAWhitelistCheck.whatsAppBusinessPackage, pm);
                                // With both packages enabled it opens the developer page. With
                                // only one enabled it opens that package's details page.
                                if (whatsAppEnabled && consumerEnabled) {
                                    openPlayStoreLink("https://play.google.com/store/apps/developer?id=WhatsApp+Inc.");
                                } else if (whatsAppEnabled) {
                                    openPlayStoreLink(new StringBuilder().append("http://play.google.com/store/apps/details?id=").append(WAWhitelistCheck.whatsAppPackage).toString());
                                } else if (consumerEnabled) {
                                    openPlayStoreLink(new StringBuilder().append("http://play.google.com/store/apps/details?id=").append(WAWhitelistCheck.whatsAppBusinessPackage).toString());
                                }
                            }
                        }
                    })
                    .create();
        }

        public final void openPlayStoreLink(String link) {
            // The Intent is restricted to the com.android.vending package. If that app is missing,
            // startActivity throws ActivityNotFoundException and a long toast is shown instead.
            final Intent whatsappIntent = new Intent(Intent.ACTION_VIEW);
            whatsappIntent.setData(Uri.parse(link));
            whatsappIntent.setPackage("com.android.vending");
            try {
                startActivity(whatsappIntent);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(requireActivity(), R.string.wa_cannot_find_play_store, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The most recent whitelist check. A new one replaces it on every resume.
     */
    public WhiteListCheckAsyncTask whiteListTask;
    /**
     * Null until a check delivers a result, and set to null again when a check bails out early.
     * Otherwise it holds true or false.
     */
    public Boolean whiteListed;

    public final Context context;
    public final Callback callback;
    public FragmentActivity activity;

    /**
     * Registering as a lifecycle observer makes onPause and onResume run with the activity. The
     * callback is later cast to WAExportActivity, so it must be one.
     */
    public WAStickersAddStickerPackClient(FragmentActivity activity, Callback callback) {
        this.context = activity;
        this.callback = callback;
        activity.getLifecycle().addObserver(this);
        this.activity = activity;
    }

    /**
     * The Intent carries the pack id, the content provider's authority and the pack name, so the
     * receiving app can query the pack from this app's provider.
     */
    public final Intent createEnablePackIntent(String identifier, String stickerPackName) {
        Intent intent = new Intent();
        intent.setAction("com.whatsapp.intent.action.ENABLE_STICKER_PACK");
        intent.putExtra("sticker_pack_id", identifier);
        intent.putExtra("sticker_pack_authority", WAWhatsAppStickerContentProvider.authority);
        intent.putExtra("sticker_pack_name", stickerPackName);
        return intent;
    }

    /**
     * setPackage sends the request to one specific app. The reply arrives in the activity's
     * onActivityResult with request code 200. If the app cannot be found, a toast is shown
     * instead.
     */
    public final void addStickerPack(String identifier, String stickerPackName, String packageName) {
        Intent intent = createEnablePackIntent(identifier, stickerPackName);
        intent.setPackage(packageName);
        try {
            activity.startActivityForResult(intent, 200);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.wa_add_pack_fail_prompt_update_whatsapp, Toast.LENGTH_LONG).show();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        if (whiteListTask != null && !whiteListTask.isCancelled()) {
            // A cancelled AsyncTask does not call onPostExecute, so whiteListed and the counter
            // are left unchanged.
            whiteListTask.cancel(true);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // When WAWhitelistCheck.isWhitelisted reports false, no check is started and the export
        // activity is finished if it is still alive.
        if (WAWhitelistCheck.isWhitelisted(context.getPackageManager())) {
            whiteListTask = new WhiteListCheckAsyncTask(this);
            whiteListTask.execute();
        } else {
            WAExportActivity exportActivity = (WAExportActivity) callback;
            if (!UtilsCommon.isActivityDead(exportActivity)) {
                exportActivity.finish();
            }
        }
    }

    public static class WhiteListCheckAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference keeps the task from holding the client alive. Each step re-reads it and
         * stops if it was cleared.
         */
        private final WeakReference<WAStickersAddStickerPackClient> clientRef;

        private WhiteListCheckAsyncTask(WAStickersAddStickerPackClient stickerPackListActivity) {
            this.clientRef = new WeakReference<>(stickerPackListActivity);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            final WAStickersAddStickerPackClient client = clientRef.get();
            final Context context = client != null ? client.context : null;

            if (client == null || UtilsCommon.isActivityDead(client.activity)) {
                return null;
            }

            if (UtilsCommon.isContextDead(context)) {
                return null;
            }

            final PackageManager packageManager = context.getPackageManager();
            if (!WAWhitelistCheck.isWhitelisted(packageManager)) {
                return null;
            }

            try {
                boolean stickerPackWhitelistedInWhatsAppConsumer = false;
                boolean stickerPackWhitelistedInWhatsAppSmb = false;
                if (WAWhitelistCheck.isWhatsAppEnabled(packageManager) || WAWhitelistCheck.isWhatsAppBusinessEnabled(packageManager)) {
                    stickerPackWhitelistedInWhatsAppConsumer = WAWhitelistCheck.isIdentifierWhitelisted(context, "pl_sticker_tab_pack", WAWhitelistCheck.whatsAppPackage);
                    stickerPackWhitelistedInWhatsAppSmb = WAWhitelistCheck.isIdentifierWhitelisted(context, "pl_sticker_tab_pack", WAWhitelistCheck.whatsAppBusinessPackage);

                    // The pack counts as whitelisted only when both WhatsApp variants report it
                    return stickerPackWhitelistedInWhatsAppConsumer && stickerPackWhitelistedInWhatsAppSmb;
                }
            } catch (Exception e) {
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean whiteListResult) {
            WAStickersAddStickerPackClient client = clientRef.get();
            if (client == null || UtilsCommon.isActivityDead(client.activity)) {
                return;
            }

            client.whiteListed = whiteListResult;
            WAExportActivity exportActivity = (WAExportActivity) client.callback;
            exportActivity.updateCounter();
        }
    }

    public interface Callback {
    }

}
