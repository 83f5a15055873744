// Stand-in for DataWedge, the program on Zebra devices that the app drives by broadcast: it answers
// the API intents the app sends from the profiles it holds, and plays the scanner's part.
package com.symbol.datawedge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DataWedge extends BroadcastReceiver {

    private static final String API = "com.symbol.datawedge.api.";

    private static class Profile {
        boolean enabled;
        final Set<String> packages = new LinkedHashSet<>();
        final Map<String, Bundle> plugins = new LinkedHashMap<>();
    }

    private final String dataWedgeVersion;
    private final String barcodeScanningVersion;
    private final Map<String, Profile> profiles = new LinkedHashMap<>();

    public DataWedge(String dataWedgeVersion, String barcodeScanningVersion) {
        this.dataWedgeVersion = dataWedgeVersion;
        this.barcodeScanningVersion = barcodeScanningVersion;
    }

    /** Starts listening on the device, as DataWedge does. */
    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(API + "ACTION"));
    }

    /** A profile that DataWedge already holds, with the apps it is associated with. */
    public void addProfile(String name, String... packageNames) {
        Profile profile = new Profile();
        profile.enabled = true;
        for (String packageName : packageNames) {
            profile.packages.add(packageName);
        }
        profiles.put(name, profile);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent result = new Intent(API + "RESULT_ACTION");
        if (intent.hasExtra(API + "GET_VERSION_INFO")) {
            Bundle versions = new Bundle();
            versions.putString("DATAWEDGE", dataWedgeVersion);
            // Only these two keys are answered, where DataWedge's version answer holds more, such
            // as the decoder library and scanner firmware versions.
            versions.putString("BARCODE_SCANNING", barcodeScanningVersion);
            result.putExtra(API + "RESULT_GET_VERSION_INFO", versions);
            context.sendBroadcast(result);
            return;
        }
        if (intent.hasExtra(API + "GET_PROFILES_LIST")) {
            result.putExtra(API + "RESULT_GET_PROFILES_LIST", profiles.keySet().toArray(new String[0]));
            context.sendBroadcast(result);
            return;
        }
        String command;
        String failure;
        if (intent.hasExtra(API + "RENAME_PROFILE")) {
            command = API + "RENAME_PROFILE";
            failure = renameProfile(intent.getStringArrayExtra(command));
        } else if (intent.hasExtra(API + "SET_CONFIG")) {
            command = API + "SET_CONFIG";
            failure = setConfig(intent.getBundleExtra(command));
        } else {
            // Any other API command is dropped with no result, where DataWedge acts on many more,
            // such as SOFT_SCAN_TRIGGER.
            return;
        }
        if ("true".equals(intent.getStringExtra("SEND_RESULT"))) {
            result.putExtra("COMMAND", command);
            result.putExtra("COMMAND_IDENTIFIER", intent.getStringExtra("COMMAND_IDENTIFIER"));
            result.putExtra("RESULT", failure == null ? "SUCCESS" : "FAILURE");
            if (failure != null) {
                Bundle info = new Bundle();
                info.putString("RESULT_CODE", failure);
                result.putExtra("RESULT_INFO", info);
            }
            context.sendBroadcast(result);
        }
    }

    /** Returns the failure's result code, or null when renamed. */
    private String renameProfile(String[] names) {
        if (!profiles.containsKey(names[0])) {
            return "PROFILE_NOT_FOUND";
        }
        if (profiles.containsKey(names[1])) {
            return "PROFILE_ALREADY_EXISTS";
        }
        profiles.put(names[1], profiles.remove(names[0]));
        return null;
    }

    /** Returns the failure's result code, or null when configured. */
    private String setConfig(Bundle config) {
        String name = config.getString("PROFILE_NAME");
        Profile profile = profiles.get(name);
        if (profile == null) {
            // Any mode but CREATE_IF_NOT_EXIST updates a held profile in place, so DataWedge's
            // OVERWRITE mode, which resets the profile first, gets no reset in this stub.
            if (!"CREATE_IF_NOT_EXIST".equals(config.getString("CONFIG_MODE"))) {
                return "PROFILE_NOT_FOUND";
            }
            profile = new Profile();
            profiles.put(name, profile);
        }
        if (config.containsKey("PROFILE_ENABLED")) {
            profile.enabled = "true".equals(config.getString("PROFILE_ENABLED"));
        }
        Parcelable[] apps = config.getParcelableArray("APP_LIST");
        if (apps != null) {
            for (Parcelable app : apps) {
                String packageName = ((Bundle) app).getString("PACKAGE_NAME");
                for (Map.Entry<String, Profile> other : profiles.entrySet()) {
                    if (other.getValue() != profile && other.getValue().packages.contains(packageName)) {
                        return "APP_ALREADY_ASSOCIATED";
                    }
                }
            }
            for (Parcelable app : apps) {
                profile.packages.add(((Bundle) app).getString("PACKAGE_NAME"));
            }
        }
        Bundle plugin = config.getBundle("PLUGIN_CONFIG");
        if (plugin != null) {
            Bundle params = plugin.getBundle("PARAM_LIST");
            profile.plugins.put(plugin.getString("PLUGIN_NAME"), params == null ? new Bundle() : params);
        }
        return null;
    }

    // The scanner's part.

    /**
     * A scan, delivered by the enabled profile that holds the app, as its intent output says and
     * only while that output is enabled.
     */
    public void scan(Context context, String data, String labelType) {
        for (Profile profile : profiles.values()) {
            if (!profile.enabled || !profile.packages.contains(context.getPackageName())) {
                continue;
            }
            Bundle output = profile.plugins.get("INTENT");
            if (output == null || !"true".equals(output.getString("intent_output_enabled"))) {
                return;
            }
            // Always sent as a broadcast, whatever intent_delivery says, and with only these two
            // extras, where DataWedge can also start an activity and adds extras such as the
            // scan's source and raw decode data.
            Intent scan = new Intent(output.getString("intent_action"));
            scan.addCategory(output.getString("intent_category"));
            scan.putExtra("com.symbol.datawedge.data_string", data);
            scan.putExtra("com.symbol.datawedge.label_type", labelType);
            context.sendBroadcast(scan);
            return;
        }
    }
}
