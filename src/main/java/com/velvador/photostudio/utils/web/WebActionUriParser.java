package com.velvador.photostudio.utils.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photo.opeapi.retrofit.Mask;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.CompositionTagActivity;
import com.velvador.photostudio.activities.EditMaskActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.portrait.EditMaskActivityPortrait;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.EditableMask;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.toast.ToastType;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.EditMaskResultCallback;
import unnamed.StringUtils;

public final class WebActionUriParser {

    public static final String TAG = UtilsCommon.getTag(WebActionUriParser.class.getSimpleName());

    /**
     * Return true when the action is consumed, even if handling it then failed. Return false to
     * let the next processor try.
     */
    public interface ActionProcessor {
        boolean process(String host, Uri uri);
    }

    public interface ActionCallBack {
        void onError(Uri uri, String func, String errorMsg, Throwable throwable);
    }

    public static Uri toCallbackUri(String uriString) {
        if (!uriString.contains("callback://")) {
            return Uri.parse(uriString.replace("callback:", "callback://"));
        }
        return Uri.parse(uriString);
    }

    /**
     * The scheme comparison ignores case. URIs rejected by isNullUri give false.
     */
    public static boolean isCallbackUri(Uri uri) {
        return !UtilsCommon.isNullUri(uri) && "callback".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isCallbackString(String uriString) {
        return isCallbackUri(Utils.parseUriOrNull(uriString));
    }

    /**
     * Returns false for non-callback URIs and for URIs without an action. Otherwise it returns the
     * processor's result.
     */
    public static boolean dispatchUri(Uri uri, ActionProcessor actionProcessor) {
        if (!isCallbackUri(uri)) {
            return false;
        }
        uri.toString();
        uri = toCallbackUri(uri.toString());
        final String action = uri.getHost();
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        return actionProcessor.process(action, uri);
    }

    /**
     * Same as dispatchUri, but starts from the raw string, which is checked before it is
     * normalised.
     */
    public static boolean dispatchString(String uriString, ActionProcessor actionProcessor) {
        if (!isCallbackString(uriString)) {
            return false;
        }

        final Uri uri = toCallbackUri(uriString);

        final String action = uri.getHost();
        if (TextUtils.isEmpty(action)) {
            return false;
        }
        return actionProcessor.process(action, uri);
    }

    /**
     * Processors are asked in argument order, and the first one that returns true wins, so order
     * sets priority. Null entries are skipped.
     */
    public static class MultiActionProcessor implements ActionProcessor {

        public final ActionProcessor[] processors;

        public MultiActionProcessor(ActionProcessor... processors) {
            this.processors = processors;
        }

        @Override
        public boolean process(String action, Uri uri) {
            for (ActionProcessor processor : processors) {
                if (processor != null && processor.process(action, uri)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class OpenUrlEventProcessor implements ActionProcessor {

        public final Context context;
        public final ActionCallBack callback;

        public OpenUrlEventProcessor(Context context, ActionCallBack callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * getQueryParameter already decodes once, and URLDecoder decodes again, so a
         * double-encoded url comes out plain. A failed decode leaves url null and ends in the
         * "Invalid url" error. The event is logged before validation, so invalid requests are
         * counted too.
         */
        @Override
        public boolean process(String action, Uri uri) {
            if (!"openblank".equals(action)) {
                return false;
            }
            final String urlString = uri.getQueryParameter("url");
            String url = null;
            if (!TextUtils.isEmpty(urlString)) {
                try {
                    url = URLDecoder.decode(urlString, "utf-8");
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.reportException(e, null);
                }
            }

            final VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            final EventParams.Builder builder = EventParams.builder();
            builder.add("url", url);
            manager.logEvent("web_tab_openblank", builder.build(), false);

            if (TextUtils.isEmpty(url)) {
                callback.onError(uri, null, "Invalid url", null);
                return true;
            }
            try {
                final Uri opUri = Uri.parse(url);
                final Intent intent = new Intent(Intent.ACTION_VIEW, opUri);
                // Needed because the context may not be an Activity, and starting an activity from
                // such a context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Play Store links go to the store app when it can resolve them, and otherwise to
                // the default handler.
                if ("play.google.com".equals(opUri.getHost())) {
                    Utils.setPackageIfAvailable(context, intent, "com.android.vending");
                }
                // If starting the activity fails, for example because nothing handles the URI, the
                // exception is only printed and the action still counts as consumed.
                context.startActivity(intent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public static class NativeAnalyticsEventProcessor implements ActionProcessor {

        public final Context context;
        public final String source;

        public NativeAnalyticsEventProcessor(Context context, String source) {
            this.context = context;
            this.source = source;
        }

        /**
         * The event name is "web_event_" followed by the lowercased, sanitized source. An empty
         * event is logged and consumed, so no other processor sees it.
         */
        @Override
        public boolean process(String action, Uri uri) {
            if (!"nativeAnalyticsEvent".equals(action)) {
                return false;
            }
            final String event = uri.getQueryParameter("event");
            if (TextUtils.isEmpty(event)) {
                Log.e(TAG, "Empty event, uri: " + uri);
                return true;
            }
            String value1 = uri.getQueryParameter("value1");
            String value2 = uri.getQueryParameter("value2");
            final String value3 = uri.getQueryParameter("value3");
            final String value4 = uri.getQueryParameter("value4");
            final String value5 = uri.getQueryParameter("value5");
            final String value6 = uri.getQueryParameter("value6");

            final VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
            final String eventName = StringUtils.newBuilder("web_event_")
                    .append(AnalyticsEvent.sanitizeName(source.toLowerCase())).toString();
            final EventParams.Builder builder = StringUtils.buildParams("e_value", event, "value1", value1);
            builder.add("value2", value2);
            builder.add("value3", value3);
            builder.add("value4", value4);
            builder.add("value5", value5);
            builder.add("value6", value6);
            manager.logEvent(eventName, builder.build(), false);
            return true;
        }
    }

    public static class DollEventProcessor implements ActionProcessor {

        public final ToolbarFragment fragment;
        public final String source;

        public DollEventProcessor(ToolbarFragment fragment, String source) {
            this.fragment = fragment;
            this.source = source;
        }

        @Override
        public boolean process(String action, Uri uri) {
            // Unknown style keys return false, so a later processor may still handle "doll".
            if ("doll".equals(action) && !UtilsCommon.isUnavailable(fragment)) {
                final Context context = fragment.requireContext();

                final String key = uri.getQueryParameter("key");
                if (UtilsCommon.isNullOrEmpty(Settings.getDollStyles(context, key))) {
                    StringUtils.logJoined("DollStyles not found: ", key, TAG);
                    return false;
                }

                AnalyticsWrapper.getAnalyticManager(context)
                        .logEvent("upload_photo_button_tapped", EventParams.builder().build(), false);

                final Intent intent = NewPhotoChooserActivity.createIntent(
                        context,
                        DollActivity.createDollTemplate(key, source)
                );
                // Reuses an existing chooser in the task and clears the activities above it
                // instead of stacking another instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ToolbarActivity.withThemeExtra(fragment.getActivity(), intent);
                fragment.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    public static class CelebChallengeEventProcessor implements ActionProcessor {

        public final ToolbarFragment fragment;

        public CelebChallengeEventProcessor(ToolbarFragment fragment, String source) {
            this.fragment = fragment;
        }

        @Override
        public boolean process(String action, Uri uri) {
            // An empty tag is consumed rather than passed on, so no other processor handles it.
            if ("celebchallenge".equals(action) && !UtilsCommon.isUnavailable(fragment)) {
                final String tag = uri.getQueryParameter("tag");
                final String query = uri.getQueryParameter("query");
                if (TextUtils.isEmpty(tag)) {
                    Log.e(TAG, "Empty tag, uri: " + uri);
                    return true;
                }
                final Intent intent = CompositionTagActivity.createIntent(
                        fragment.getContext(),
                        tag,
                        true,
                        query,
                        null,
                        null,
                        null
                );
                ToolbarActivity.withThemeExtra(fragment.getActivity(), intent);
                fragment.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    /**
     * The launcher is registered in the constructor, and AndroidX requires registration before the
     * fragment is created. Build this processor while the fragment is being initialised, not from
     * a later callback.
     */
    public static abstract class EditMaskEventProcessor implements ActionProcessor {

        public final Fragment fragment;
        public final String eventName;
        public String callbackFunc;
        public ActivityResultLauncher<ArrayList<EditableMask>> maskLauncher;

        public EditMaskEventProcessor(
                Fragment fragment,
                String callbackFunc,
                String eventName
        ) {
            this.fragment = fragment;
            this.eventName = eventName;
            this.callbackFunc = callbackFunc;

            maskLauncher = fragment.registerForActivityResult(new ActivityResultContract<ArrayList<EditableMask>, ArrayList<EditableMask>>() {
                @NonNull
                @Override
                public Intent createIntent(@NonNull Context context, ArrayList<EditableMask> input) {
                    // Logs a load-masks event each time the editor is launched, before the intent
                    // is built.
                    AnalyticsEvent.dispatchLoadMasksEvent(fragment.requireContext(), eventName);

                    final Intent intent = new Intent(
                            fragment.requireContext(),
                            Utils.shouldHoldPortrait(fragment.requireContext()) ? EditMaskActivityPortrait.class : EditMaskActivity.class
                    );
                    final Bundle args = new Bundle();
                    args.putParcelableArrayList(EditableMask.EXTRA, input);
                    intent.putExtras(args);
                    return intent;
                }

                @Override
                public ArrayList<EditableMask> parseResult(int resultCode, @Nullable Intent intent) {
                    return intent != null
                            ? intent.getParcelableArrayListExtra(EditableMask.EXTRA)
                            : null;
                }
            }, new EditMaskResultCallback(this));
        }

        public abstract void onMasksResult(String maskResult);

        public abstract void runCallback(String func);

        @Override
        public boolean process(String action, Uri uri) {
            if ("editMask".equals(action) && !UtilsCommon.isUnavailable(fragment)) {
                callbackFunc = uri.getQueryParameter("func");
                if (TextUtils.isEmpty(callbackFunc)) {
                    Log.w(TAG, "missing callback func");
                    return false;
                }
                runCallback(callbackFunc);

                final ArrayList<EditableMask> masks = new ArrayList<>();

                // Query parameters look like name[index]=value; group them by index
                final SparseArrayCompat<HashMap<String, String>> masksMap = new SparseArrayCompat<>();
                for (UrlQuerySanitizer.ParameterValuePair pair : new UrlQuerySanitizer(uri.toString())
                        .getParameterList()) {
                    final String paramName = pair.mParameter;
                    if (TextUtils.isEmpty(paramName)) {
                        continue;
                    }
                    final int openIndex = paramName.indexOf("[");
                    if (openIndex == -1) {
                        continue;
                    }
                    final int closeIndex = paramName.indexOf("]");
                    if (closeIndex == -1) {
                        continue;
                    }
                    // Integer.MIN_VALUE marks an unparsable index, so a literal index with that
                    // value is skipped as well.
                    final int maskIndex = UtilsCommon.parseInt(paramName.substring(openIndex + 1, closeIndex), Integer.MIN_VALUE);
                    if (maskIndex == Integer.MIN_VALUE) {
                        continue;
                    }
                    HashMap<String, String> attrs = masksMap.get(maskIndex);
                    if (attrs == null) {
                        attrs = new HashMap<>();
                        masksMap.put(maskIndex, attrs);
                    }
                    attrs.put(paramName.substring(0, openIndex), pair.mValue);
                }

                // SparseArrayCompat keeps keys sorted, so masks are added in ascending index
                // order. Each Mask keeps its original index, even when gaps exist.
                for (int i = 0; i < masksMap.size(); i++) {
                    final int index = masksMap.keyAt(i);

                    final HashMap<String, String> maskAttrsMap = masksMap.get(index);
                    if (maskAttrsMap == null) {
                        continue;
                    }
                    final Uri srcUri = Utils.parseUriOrNull(maskAttrsMap.get("src"));
                    if (UtilsCommon.isNullUri(srcUri)) {
                        continue;
                    }

                    final String maskAttr = maskAttrsMap.get("mask");
                    if (TextUtils.isEmpty(maskAttr)) {
                        continue;
                    }

                    // The same source URI fills both slots of the pair.
                    final CropNRotateModel cropNRotateModel = new CropNRotateModel(new ImageUriPair(
                            srcUri, null,  srcUri, null));

                    final EditableMask editableMask = new EditableMask(
                            new Mask(index, "body", maskAttr),
                            cropNRotateModel
                    );
                    masks.add(editableMask);
                }

                // The editor is launched even when no mask survived parsing, in which case it
                // receives an empty list.
                maskLauncher.launch(masks, null);
                return true;
            }
            return false;
        }
    }

    public static abstract class SubscriptionAndPurchaseActionProcessor implements ActionProcessor {

        public abstract boolean purchaseSubscription(String id);

        public abstract boolean purchaseInApp(String id);

        public abstract boolean buyPro();

        public abstract boolean restore(String id);

        /**
         * Every listed action is consumed whatever the abstract method returns. "pro" and
         * "restore" pass the id even when it is null, while "inapp" requires a non-empty id.
         */
        @Override
        public boolean process(String action, Uri uri) {
            switch (action) {
                case "pro": {
                    purchaseSubscription(uri.getQueryParameter("id"));
                    return true;
                }
                case "inapp": {
                    final String id = uri.getQueryParameter("id");
                    if (TextUtils.isEmpty(id)) {
                        Log.e(TAG, "Empty id");
                        return true;
                    }
                    purchaseInApp(id);
                    return true;
                }
                case "buy_pro": {
                    buyPro();
                    return true;
                }
                case "restore": {
                    restore(uri.getQueryParameter("id"));
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Each action returns false when getBaseActivity() yields null, and true otherwise.
     */
    public static abstract class ActivitySubscriptionAndPurchaseActionProcessor extends SubscriptionAndPurchaseActionProcessor {

        public final String productId;
        public final String placement;

        public abstract BaseActivity getBaseActivity();

        public ActivitySubscriptionAndPurchaseActionProcessor(String productId, String placement) {
            this.productId = productId;
            this.placement = placement;
        }

        public String getProductId() {
            return productId;
        }

        /**
         * Shows a toast only when the in-app pro setting is already on. No purchase flow starts
         * here.
         */
        @Override
        public boolean purchaseSubscription(String id) {
            final BaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                return false;
            }
            if (Settings.isGoProInAppEnable(baseActivity)) {
                Utils.showToast(baseActivity, R.string.inapp_already_purchased, ToastType.TIP);
            }
            return true;
        }

        @Override
        public boolean purchaseInApp(String id) {
            final BaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                return false;
            }
            baseActivity.upgradeSubscription(id, getProductId(), placement);
            return true;
        }

        @Override
        public boolean buyPro() {
            final BaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                return false;
            }
            baseActivity.onBuyProClicked(placement);
            return true;
        }

        @Override
        public boolean restore(String id) {
            final BaseActivity baseActivity = getBaseActivity();
            if (baseActivity == null) {
                return false;
            }
            baseActivity.restorePurchases();
            return true;
        }
    }

    public static class FragmentSubscriptionAndPurchaseActionProcessor extends ActivitySubscriptionAndPurchaseActionProcessor {

        public final Fragment fragment;

        public FragmentSubscriptionAndPurchaseActionProcessor(Fragment fragment, String productId, String placement) {
            super(productId, placement);
            this.fragment = fragment;
        }

        /**
         * Returns null when the fragment is unavailable or its host activity is not a
         * BaseActivity.
         */
        @Override
        public BaseActivity getBaseActivity() {
            if (!UtilsCommon.isUnavailable(fragment)) {
                final FragmentActivity fragmentActivity = fragment.getActivity();
                if (fragmentActivity instanceof BaseActivity) {
                    return (BaseActivity) fragmentActivity;
                }
            }
            return null;
        }
    }

    public static class NeuroPortraitActionProcessor implements ActionProcessor {

        public final Context context;
        public final String entryPoint;

        public NeuroPortraitActionProcessor(Context context, String entryPoint) {
            this.context = context;
            this.entryPoint = entryPoint;
        }

        /**
         * Subclasses can return true here to block duplicate launches. Both launch paths check
         * this before building an intent.
         */
        public boolean isLaunching() {
            return false;
        }

        public void prepareLaunch() {

        }

        /**
         * Callers ignore the return value, so changes must be made to the given intent itself.
         */
        public Intent decorateIntent(Intent intent) {
            return intent;
        }

        @Override
        public boolean process(String action, Uri uri) {
            // When the context is unavailable or neuro portraits are not valid, every action
            // returns false, so "continue" also falls through to other processors.
            if (UtilsCommon.isContextUnavailable(context) || !Settings.isValidNeuroPortrait(context)) {
                return false;
            }
            switch (action) {
                case "neuro_portraits": {
                    // Consumed even when no intent could be built.
                    if (!isLaunching()) {
                        final Intent intent = NeuroPortraitHelper.builtPhotoChooserIntent(context, false);
                        if (intent != null) {
                            prepareLaunch();
                            decorateIntent(intent);
                            context.startActivity(intent);
                        }
                    }
                    return true;
                }
                case "continue": {
                    launchPhotoChooser();
                    return true;
                }
            }
            return false;
        }

        /**
         * Passes true only for the "ai-drawing__try-another" entry point. The "neuro_portraits"
         * action always passes false.
         */
        public void launchPhotoChooser() {
            if (!isLaunching()) {
                final Intent intent = NeuroPortraitHelper
                        .builtPhotoChooserIntent(context, "ai-drawing__try-another".equals(entryPoint));
                if (intent != null) {
                    prepareLaunch();
                    decorateIntent(intent);
                    context.startActivity(intent);
                }
            }
        }
    }
}
