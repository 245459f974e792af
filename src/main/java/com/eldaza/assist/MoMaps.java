package com.eldaza.assist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Mở Google Maps; khi đang chia màn hình thì mở ở nửa bên cạnh.
 */
@CapacitorPlugin(name = "MoMaps")
public class MoMaps extends Plugin {

    private static final String MAPS = "com.google.android.apps.maps";

    /** Maps có được cài không. */
    @PluginMethod
    public void coMaps(PluginCall call) {
        JSObject r = new JSObject();
        // This is true only when the package manager returns a launch intent for Maps.
        r.put("co", getContext().getPackageManager().getLaunchIntentForPackage(MAPS) != null);
        call.resolve(r);
    }

    /** Mở một URL bằng Google Maps. */
    @PluginMethod
    public void moUrl(PluginCall call) {
        Activity act = getActivity();
        if (act == null) { call.reject("chưa có activity"); return; }

        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) { call.reject("thiếu url"); return; }

        boolean chia = act.isInMultiWindowMode();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The intent is pinned to Maps. If Maps cannot handle the URL, the call resolves with
        // co=false instead of rejecting.
        i.setPackage(MAPS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // LAUNCH_ADJACENT only applies in multi-window mode. MULTIPLE_TASK together with NEW_TASK
        // lets Maps open in a new task beside this one even if it is already running.
        if (chia) i.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            act.startActivity(i);
        } catch (Exception e) {
            JSObject r = new JSObject(); r.put("co", false); r.put("chia", chia);
            call.resolve(r); return;
        }

        JSObject r = new JSObject();
        r.put("co", true); r.put("chia", chia);
        call.resolve(r);
    }

    /** Mở Google Maps. */
    @PluginMethod
    public void mo(PluginCall call) {
        Activity act = getActivity();
        if (act == null) { call.reject("chưa có activity"); return; }

        // Đang chia màn hình thì mở Maps ở nửa bên cạnh
        boolean chia = act.isInMultiWindowMode();
        Intent i = act.getPackageManager().getLaunchIntentForPackage(MAPS);
        // A missing Maps resolves with co=false, but a failed start rejects, unlike moUrl.
        if (i == null) { JSObject r = new JSObject(); r.put("co", false); r.put("chia", chia); call.resolve(r); return; }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (chia) i.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            act.startActivity(i);
            JSObject r = new JSObject(); r.put("co", true); r.put("chia", chia);
            call.resolve(r);
        } catch (Throwable e) { call.reject("không mở được Maps: " + e.getMessage()); }
    }
}
