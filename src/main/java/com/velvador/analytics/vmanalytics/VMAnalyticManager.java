package com.velvador.analytics.vmanalytics;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class VMAnalyticManager {

    public static String defaultSource;

    @NonNull public final Map<String, IVMAnalyticProvider> providers = new HashMap<>();
    @NonNull public final HashMap<String, Object> commonParams = new HashMap<>();

    public static class EventDescription {
        @NonNull public final Map<String, Route> routes;

        /**
         * The name argument is not kept; only the routes by provider key are.
         */
        public EventDescription(@NonNull String name, @NonNull Map<String, Route> routes) {
            this.routes = routes;
        }
    }

    public static class Route {
        @NonNull public final List<Param> params;
        @NonNull public final String target;

        public Route(@NonNull List<Param> params, @NonNull String target) {
            this.params = params;
            this.target = target;
        }
    }

    public static class Provider {
        @NonNull public final List<Param> baseParams = new ArrayList<>();
        @NonNull public final List<Param> onStartParams = new ArrayList<>();
        @NonNull public final List<Param> onEndParams = new ArrayList<>();

        // The name is not kept.
        public Provider(String name) {}
    }

    public static class Param {
        @NonNull public final String key;
        @NonNull public final String value;

        public Param(@NonNull String key, @NonNull String value) {
            this.key = key;
            this.value = value;
        }

        /**
         * TextUtils.equals treats two nulls as equal, so this compares key and value without null
         * checks.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Param)) return false;
            Param param = (Param) obj;
            return TextUtils.equals(key, param.key) && TextUtils.equals(value, param.value);
        }

        @NonNull @Override public String toString() {
            return key + " = " + value;
        }
    }

    @NonNull public final HashMap<String, Route> routes = new HashMap<>();
    @NonNull public final HashMap<String, Route> aliases = new HashMap<>();

    @NonNull public final HashMap<String, Provider> providerConfigs = new HashMap<>();
    @NonNull public final HashMap<String, EventDescription> eventDescriptions = new HashMap<>();

    @NonNull public final IInitializeResolver resolver;

    public interface IInitializeResolver {
    }

    public VMAnalyticManager(@NonNull IInitializeResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Reads the event tree. "providers" maps a provider key to its "base", "onStart" and "onEnd"
     * params; "routes" names param groups that a param value "&name" pulls in; "events" maps an
     * event name to a route per provider key, each with a "target" (empty: the event's own name)
     * and "params". A params object maps each key to its value, in order. A malformed tree is
     * logged and whatever was read before the fault is kept.
     */
    public void parseJson(@NonNull String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject providersJson = root.optJSONObject("providers");
            if (providersJson != null) {
                for (Iterator<String> keys = providersJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    JSONObject providerJson = providersJson.getJSONObject(key);
                    Provider provider = new Provider(key);
                    readParams(providerJson.optJSONObject("base"), provider.baseParams);
                    readParams(providerJson.optJSONObject("onStart"), provider.onStartParams);
                    readParams(providerJson.optJSONObject("onEnd"), provider.onEndParams);
                    providerConfigs.put(key, provider);
                }
            }
            JSONObject routesJson = root.optJSONObject("routes");
            if (routesJson != null) {
                for (Iterator<String> keys = routesJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    List<Param> params = new ArrayList<>();
                    readParams(routesJson.getJSONObject(key), params);
                    routes.put(key, new Route(params, key));
                }
            }
            JSONObject eventsJson = root.optJSONObject("events");
            if (eventsJson != null) {
                for (Iterator<String> names = eventsJson.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONObject eventJson = eventsJson.getJSONObject(name);
                    Map<String, Route> eventRoutes = new HashMap<>();
                    for (Iterator<String> keys = eventJson.keys(); keys.hasNext(); ) {
                        String providerKey = keys.next();
                        JSONObject routeJson = eventJson.getJSONObject(providerKey);
                        List<Param> params = new ArrayList<>();
                        readParams(routeJson.optJSONObject("params"), params);
                        resolveAliases(params);
                        eventRoutes.put(providerKey, new Route(params, routeJson.optString("target")));
                    }
                    eventDescriptions.put(name, new EventDescription(name, eventRoutes));
                }
            }
        } catch (JSONException e) {
            Log.e("VMAnalyticManager", "error parsing param tree", e);
        }
    }

    private static void readParams(JSONObject json, @NonNull List<Param> out) throws JSONException {
        if (json == null) return;
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            out.add(new Param(key, json.getString(key)));
        }
    }

    /**
     * Replaces every parameter whose value is "&name" with the parameters of the route of that name.
     */
    public final void resolveAliases(@NonNull List<Param> eventParams) {

        // Changes the list in place, so it must be modifiable. Alias params are appended at the
        // end, not at the position of the removed entry.
        boolean changes;
        do {
            changes = false;
            for (Iterator<Param> i = eventParams.iterator(); i.hasNext(); ) {
                Param eventParam = i.next();
                // Null entries, empty values and values not starting with '&' are left as they
                // are.
                if (eventParam == null || TextUtils.isEmpty(eventParam.value) || eventParam.value.charAt(0) != '&') continue;
                i.remove();
                // A bare "&" or an unknown alias name is simply removed with nothing added.
                if (eventParam.value.length() >= 2) {
                    String aliasKey = eventParam.value.substring(1);
                    Route alias = routes.get(aliasKey);
                    if (alias != null && alias.params != null) {
                        eventParams.addAll(alias.params);
                    }
                }
                // The list has changed, so scan it again from the start.
                changes = true;
                break;
            }
        } while (changes);
    }

    @SuppressWarnings("SpellCheckingInspection")
    public void sendEvent(@NonNull String name, @NonNull EventParams params) {
        sendEvent(name, params, false);
    }

    /**
     * @param onStart passed on unchanged to every provider that receives the event.
     */
    public void sendEvent(@NonNull String name, @NonNull EventParams params, boolean onStart) {

        {
            StringBuilder builder = new StringBuilder(60 + params.values.size() * 20);
            builder.append("trying to send event ");
            builder.append(name);
            builder.append(" with given params: ");
            params.appendTo(builder);
            builder.toString();
        }

        // If an event name starting with "web_event_" has no entry of its own, it uses the
        // "web_event_" description. Any other unknown or empty name is logged and dropped.
        EventDescription eventDescription = eventDescriptions.get(name);
        if (eventDescription == null &&
            (TextUtils.isEmpty(name) || !name.startsWith("web_event_") || (eventDescription = eventDescriptions.get("web_event_")) == null)) {
            Log.e("VMAnalyticManager", "event " + name + " doesn't exist in config");
            return;
        }

        {
            // The resolver must be an AnalyticsWrapper, or this cast throws.
            AnalyticsWrapper analyticsWrapper = (AnalyticsWrapper) resolver;

            List<String> diff = null;
            AnalyticsDeviceInfo deviceInfo = AnalyticsDeviceInfo.getInstance(analyticsWrapper.appContext);
            // Common params are rebuilt only when AnalyticsDeviceInfo returns a different instance
            // from the cached one.
            if (analyticsWrapper.deviceInfo != deviceInfo) {

                analyticsWrapper.deviceInfo = deviceInfo;
                {

                    // Copies the old keys, so the key set is not changed while it is later edited
                    // through the map.
                    Set<String> keySet = analyticsWrapper.analyticManager.commonParams.keySet();
                    diff = new ArrayList<>(keySet.size());
                    diff.addAll(keySet);
                }
                Map<String, String> newParams = deviceInfo.buildParams(analyticsWrapper.appContext);

                for (Map.Entry<String, String> entry : newParams.entrySet()) {
                    String entryKey = entry.getKey();
                    analyticsWrapper.analyticManager.commonParams.put(entryKey, entry.getValue());
                    // Whatever remains in diff after this loop is an old key that the new device
                    // info no longer supplies.
                    diff.remove(entryKey);
                }
            }

            // Refreshed on every send, whether or not the device info changed.
            analyticsWrapper.analyticManager.commonParams.put("timestamp", System.currentTimeMillis());

            if (diff != null) {
                for (String diffKey : diff) {
                    // Stale keys are removed, but timestamp is always kept.
                    if ("timestamp".equals(diffKey)) continue;
                    analyticsWrapper.analyticManager.commonParams.remove(diffKey);
                }
            }
        }

        // A value "#name" takes the event parameter of that name, or else the common parameter.
        for (Map.Entry<String, IVMAnalyticProvider> pe : providers.entrySet()) {

            String providerKey = pe.getKey();

            // Providers with no route for this event get nothing.
            Route route = eventDescription.routes.get(providerKey);
            if (route == null) continue;

            // An empty route target means the event is sent under its own name.
            String target = TextUtils.isEmpty(route.target) ? name : route.target;
            List<Param> eventParams = new ArrayList<>();
            if (route.params != null) {
                for (Param routeParam : route.params) {
                    // Only values starting with '#' produce a parameter. Other route params are
                    // not sent.
                    if (routeParam.value.length() > 0 && routeParam.value.charAt(0) == '#') {
                        String eventParamName = routeParam.value.substring(1);
                        String paramValue = params.getValue(eventParamName);
                        // An event value takes priority over a common param. If neither exists,
                        // the param is left out instead of being sent empty.
                        if (paramValue == null) {
                            Object value = commonParams.get(eventParamName);
                            if (value == null) continue;
                            paramValue = value.toString();
                        }
                        eventParams.add(new Param(routeParam.key, paramValue));
                    }
                }
            }
            // The provider's onStart params go into the event's extraParams list, separately from
            // the route params.
            List<Param> startEventParams; {

                Provider provider = providerConfigs.get(providerKey);
                List<Param> providerParams = provider == null ? null : provider.onStartParams;
                startEventParams = new ArrayList<>();
                if (providerParams != null) {
                    for (Param providerParam : providerParams) {
                        if (providerParam.value.length() > 0 && providerParam.value.charAt(0) == '#') {
                            String paramName = providerParam.value.substring(1);
                            String value = params.getValue(paramName);
                            if (value == null) {
                                Object commonParam = commonParams.get(paramName);
                                if (commonParam == null) continue;
                                value = commonParam.toString();
                            }
                            startEventParams.add(new Param(providerParam.key, value));
                        }
                    }
                }
            }
            {
                // The provider's onEnd params are appended after the route params in the main
                // list, using the same '#' lookup.
                Provider provider = providerConfigs.get(providerKey);
                List<Param> providerParams = provider == null ? null : provider.onEndParams;
                if (providerParams != null) {
                    for (Param providerParam : providerParams) {
                        if (providerParam.value.length() > 0 && providerParam.value.charAt(0) == '#') {
                            String paramName = providerParam.value.substring(1);
                            String value = params.getValue(paramName);
                            if (value == null) {
                                Object commonParam = commonParams.get(paramName);
                                if (commonParam == null) continue;
                                value = commonParam.toString();
                            }
                            eventParams.add(new Param(providerParam.key, value));
                        }
                    }
                }
            }

            IVMAnalyticProvider provider = pe.getValue();
            // A new list is built for each provider, so one provider's params never leak into
            // another's.
            provider.logEvent(new IVMAnalyticProvider.VMEvent(target, eventParams, startEventParams), onStart);
        }
    }
}
