package com.eldaza.assist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * MapsNav — đọc chỉ đường từ thông báo của Google Maps và cấu hình chuyển tiếp thông báo cho JS.
 *
 * Cần Quyền truy cập thông báo.
 */
@CapacitorPlugin(name = "MapsNav")
public class MapsNav extends Plugin {

    /**
     * Rebind is requested on every plugin load, because the listener may not be bound when the
     * bridge starts. The callback then forwards each navigation change to JS as a "nav" event.
     */
    @Override
    public void load() {
        MapsNavService.noiLai(getContext());   // xin hệ thống nối lại dịch vụ nghe thông báo
        // Báo JS ngay khi trạng thái chỉ đường đổi
        MapsNavService.khiDoi = () -> {
            // Failures are swallowed so a broken bridge never throws back into the listener
            // service that runs this callback.
            try { notifyListeners("nav", trangThaiJs()); } catch (Throwable e) {}
        };
    }

    /**
     * Clearing the static callback stops the service from holding or calling into this destroyed
     * plugin.
     */
    @Override
    protected void handleOnDestroy() { MapsNavService.khiDoi = null; }

    /** Đã cấp Quyền truy cập thông báo cho app chưa. */
    @PluginMethod
    public void coQuyen(PluginCall call) {
        // Có quyền mà service rớt → nhờ hệ thống kết nối lại
        if (daCho() && !MapsNavService.daNoi) MapsNavService.noiLai(getContext());
        // "co" and "dangChay" can differ: access may be granted while the service is not bound
        // yet.
        JSObject r = new JSObject();
        r.put("co", daCho());
        r.put("dangChay", MapsNavService.daNoi);   // dịch vụ đang nối với hệ thống không
        r.put("soDaGui", ChuyenTiep.soDaGui);
        r.put("loiCuoi", ChuyenTiep.loiCuoi);
        call.resolve(r);
    }

    /** Mở sẵn trang cấp Quyền truy cập thông báo. */
    @PluginMethod
    public void moCaiDat(PluginCall call) {
        try {
            Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Throwable e) { call.reject("không mở được trang cài đặt: " + e.getMessage()); }
    }

    /** Gửi lại ngay tất cả thông báo đang treo. */
    @PluginMethod
    public void guiLai(PluginCall call) {
        JSObject r = new JSObject();
        r.put("so", MapsNavService.guiLaiTatCa(getContext()));
        call.resolve(r);
    }

    /** Bật/tắt + đặt gói cần chuyển tiếp. */
    @PluginMethod
    public void datChuyenTiep(PluginCall call) {
        // A missing or null "bat" counts as off; a missing "goi" is passed as "".
        ChuyenTiep.dat(getContext(),
            Boolean.TRUE.equals(call.getBoolean("bat", false)),
            call.getString("goi", ""));
        call.resolve();
    }

    /**
     * Danh sách app có icon ở launcher — để chọn gói chuyển tiếp, kèm icon để nhận biết.
     */
    @PluginMethod
    public void dsApp(PluginCall call) {
        try {
            final android.content.pm.PackageManager pm = getContext().getPackageManager();
            Intent it = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            List<android.content.pm.ResolveInfo> ds = pm.queryIntentActivities(it, 0);
            // Apps are sorted by visible label, case-insensitively, before de-duplication. When a
            // package has several launcher activities, the one whose label sorts first is kept.
            java.util.Collections.sort(ds, new java.util.Comparator<android.content.pm.ResolveInfo>() {
                @Override
                public int compare(android.content.pm.ResolveInfo a, android.content.pm.ResolveInfo b) {
                    return a.loadLabel(pm).toString().compareToIgnoreCase(b.loadLabel(pm).toString());
                }
            });

            String tapNay = getContext().getPackageName();
            org.json.JSONArray a = new org.json.JSONArray();
            java.util.HashSet<String> daCo = new java.util.HashSet<>();   // bỏ trùng gói
            for (android.content.pm.ResolveInfo ri : ds) {
                // Each entry has its own catch, so one app whose label or icon fails to load is
                // skipped instead of failing the whole list.
                try {
                    String goi = ri.activityInfo.packageName;
                    // The app's own package is left out so it cannot be chosen as a forwarding
                    // target.
                    if (goi == null || goi.equals(tapNay)) continue;
                    if (!daCo.add(goi)) continue;
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("goi", goi);
                    o.put("ten", ri.loadLabel(pm).toString());
                    o.put("anh", anhBase64(ri.loadIcon(pm)));
                    a.put(o);
                } catch (Throwable bo) {}
            }
            JSObject r = new JSObject();
            r.put("ds", a);
            r.put("chon", ChuyenTiep.goiDaChon(getContext()));
            call.resolve(r);
        } catch (Throwable e) {
            call.reject(String.valueOf(e.getMessage()));
        }
    }

    /** Icon app -> data:image/png 48px. Lỗi -> "". */
    private static String anhBase64(android.graphics.drawable.Drawable d) {
        if (d == null) return "";
        int n = 48;
        try {
            android.graphics.Bitmap bm;
            // Bitmap icons are scaled straight to 48x48. Any other drawable is drawn onto a 48x48
            // ARGB canvas instead. Any failure returns "".
            if (d instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) d).getBitmap() != null) {
                bm = android.graphics.Bitmap.createScaledBitmap(
                    ((android.graphics.drawable.BitmapDrawable) d).getBitmap(), n, n, true);
            } else {
                bm = android.graphics.Bitmap.createBitmap(n, n,
                    android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas cv = new android.graphics.Canvas(bm);
                d.setBounds(0, 0, n, n);
                d.draw(cv);
            }
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect.
            bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
            return "data:image/png;base64," + android.util.Base64.encodeToString(
                o.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (Throwable e) { return ""; }
    }

    /** Trạng thái cấu hình chuyển tiếp (gói đã chọn, có bật không). */
    @PluginMethod
    public void layChuyenTiep(PluginCall call) {
        JSObject r = new JSObject();
        r.put("bat", ChuyenTiep.dangBat(getContext()));
        r.put("goi", ChuyenTiep.goiDaChon(getContext()));
        r.put("app", ChuyenTiep.appDaThay());
        r.put("mayId", ChuyenTiep.mayId(getContext()));
        call.resolve(r);
    }

    /** Trạng thái chỉ đường lúc này. */
    @PluginMethod
    public void trangThai(PluginCall call) {
        // Có quyền mà chưa thấy chỉ đường -> nhờ hệ thống nối lại dịch vụ
        if (daCho() && !MapsNavService.dangDan) MapsNavService.noiLai(getContext());

        call.resolve(trangThaiJs());
    }

    /**
     * The trangThai reply and the "nav" event both use this same object shape.
     */
    private JSObject trangThaiJs() {
        JSObject r = new JSObject();
        r.put("quyen", daCho());
        r.put("gan", MapsNavService.daNoi);
        r.put("dan", MapsNavService.dangDan);
        r.put("cuLy", MapsNavService.cuLy);
        r.put("re", MapsNavService.re);
        r.put("conLai", MapsNavService.conLai);
        r.put("muiTen", MapsNavService.muiTen);
        r.put("lucNao", MapsNavService.lucNao);
        return r;
    }

    /**
     * Sources are tried in order and the first true wins. Each sits in its own catch, so a source
     * that throws on a given Android version falls through to the next one.
     */
    private boolean daCho() {
        // Service đang nối thì chắc chắn đã có quyền; không thì hỏi lần lượt các nguồn của hệ thống.
        if (MapsNavService.daNoi) return true;
        try {
            // isNotificationListenerAccessGranted exists only from API 27. On older devices the
            // call throws and the catch moves on.
            android.app.NotificationManager nm =
                (android.app.NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null
                    && nm.isNotificationListenerAccessGranted(
                        new ComponentName(getContext(), MapsNavService.class))) return true;
        } catch (Throwable e) {}
        try {
            if (NotificationManagerCompat.getEnabledListenerPackages(getContext())
                    .contains(getContext().getPackageName())) return true;
        } catch (Throwable e) {}
        try {
            String ds = Settings.Secure.getString(getContext().getContentResolver(),
                "enabled_notification_listeners");
            // This is a plain substring test of the package name against the raw setting value.
            if (!TextUtils.isEmpty(ds) && ds.contains(getContext().getPackageName())) return true;
        } catch (Throwable e) {}
        return false;
    }
}
