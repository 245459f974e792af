/*
 * Calls each plugin through the bridge the way the web layer does, then checks the replies and the
 * Intents they start. Robolectric's package manager, USB manager and notification listener stand
 * in for the device. caiApp installs a launchable app, loc builds a default-category filter, and
 * tb wraps a Notification as a StatusBarNotification. Replies are the bridge's JSON, with success
 * plus data or error.
 */
package com.eldaza.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Mỗi việc của các plugin, gọi qua cầu nối như lớp web gọi. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private static final String MAPS = "com.google.android.apps.maps";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Bridge replies carry the payload under data.
     */
    private static JSONObject data(JSONObject r) throws Exception { return r.getJSONObject("data"); }

    /** Cài một app có màn ở launcher (Robolectric đứng thay trình quản lý gói). */
    private void caiApp(String goi, String ten) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = goi;
        pi.applicationInfo = new android.content.pm.ApplicationInfo();
        pi.applicationInfo.packageName = goi;
        pi.applicationInfo.nonLocalizedLabel = ten;
        pm.installPackage(pi);
        ComponentName cn = new ComponentName(goi, goi + ".Chinh");
        // The activity with a MAIN/LAUNCHER filter makes the package launchable, which the maps
        // checks and the app list below depend on.
        pm.addActivityIfNotPresent(cn);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
    }

    @Test
    public void adas_nguong_coChay_camUsb_mo() throws Exception {
        Cau c = new Cau();
        // 95 is capped at 80, and 5 is raised to 20, so the threshold is kept between 20 and 80.
        assertEquals(80, data(c.goi("Adas", "datNguong", "{\"nguong\":95}")).getInt("nguong"));
        // The value is stored as a fraction: 80 becomes 0.80 under caoBao in the adas prefs.
        assertEquals(0.80f, app.getSharedPreferences("adas", 0).getFloat("caoBao", 0), 1e-6);
        assertEquals(20, data(c.goi("Adas", "datNguong", "{\"nguong\":5}")).getInt("nguong"));
        c.goi("Adas", "datNguong", "{\"nguong\":60}");
        assertEquals(60, data(c.goi("Adas", "layNguong", "{}")).getInt("nguong"));
        assertFalse(data(c.goi("Adas", "coChay", "{}")).getBoolean("co"));

        assertEquals(0, data(c.goi("Adas", "camUsb", "{}")).getInt("so"));
        UsbManager um = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // One device has two class-14 (video) interfaces and the other has none; the answer of 1
        // shows that devices, not interfaces, are counted and that non-video devices are skipped.
        shadowOf(um).addOrUpdateUsbDevice(Cau.usb("cam hai cong", 14, 1, 14), true);
        shadowOf(um).addOrUpdateUsbDevice(Cau.usb("ban phim", 3), true);
        assertEquals(1, data(c.goi("Adas", "camUsb", "{}")).getInt("so"));

        c.goi("Adas", "mo", "{}");
        assertEquals(AdasActivity.class.getName(), shadowOf(c.act).getNextStartedActivity().getComponent().getClassName());
        c.goi("Adas", "moCamUsb", "{}");
        assertEquals(UsbCamActivity.class.getName(), shadowOf(c.act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moMaps_coMaps_mo_moUrl() throws Exception {
        Cau c = new Cau();
        // Before the maps package is installed, coMaps and mo both report co false; moUrl with no
        // url fails with an error message.
        assertFalse(data(c.goi("MoMaps", "coMaps", "{}")).getBoolean("co"));
        assertFalse(data(c.goi("MoMaps", "mo", "{}")).getBoolean("co"));
        JSONObject r = c.goi("MoMaps", "moUrl", "{}");
        assertFalse(r.getBoolean("success"));
        assertEquals("thiếu url", r.getJSONObject("error").getString("message"));

        caiApp(MAPS, "Maps");
        assertTrue(data(c.goi("MoMaps", "coMaps", "{}")).getBoolean("co"));
        r = data(c.goi("MoMaps", "mo", "{}"));
        assertTrue(r.getBoolean("co"));
        // chia stays false while the activity is not in multi-window mode.
        assertFalse(r.getBoolean("chia"));
        assertEquals(MAPS, shadowOf(c.act).getNextStartedActivity().getComponent().getPackageName());

        // In multi-window mode moUrl reports chia true and launches the URL pinned to the maps
        // package, in a separate adjacent task.
        shadowOf(c.act).setInMultiWindowMode(true);
        r = data(c.goi("MoMaps", "moUrl", "{\"url\":\"geo:10.77,106.70\"}"));
        assertTrue(r.getBoolean("co") && r.getBoolean("chia"));
        Intent i = shadowOf(c.act).getNextStartedActivity();
        assertEquals("geo:10.77,106.70", i.getDataString());
        assertEquals(MAPS, i.getPackage());
        int co = Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // Masking lets other flags vary, while both of these bits must be set.
        assertEquals(co, i.getFlags() & co);
    }

    /**
     * CATEGORY_DEFAULT is added because implicit startActivity only resolves to filters that carry
     * it.
     */
    private static IntentFilter loc(String hanh) {
        IntentFilter f = new IntentFilter(hanh);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    @Test
    public void taiKhoan_themGoogle_theoThuTuLui() throws Exception {
        Cau c = new Cau();
        // checkActivities makes startActivity throw when nothing resolves, so themGoogle returns
        // an error while no settings app exists.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        JSONObject r = c.goi("TaiKhoan", "themGoogle", "{}");
        assertEquals("máy này không mở được màn Cài đặt", r.getJSONObject("error").getString("message"));

        caiApp("com.android.settings", "Cài đặt");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName cd = new ComponentName("com.android.settings", "com.android.settings.Chinh");
        // With only ACTION_SETTINGS resolvable, themGoogle falls back to the general settings
        // screen.
        pm.addIntentFilterForActivity(cd, loc(Settings.ACTION_SETTINGS));
        assertTrue(c.goi("TaiKhoan", "themGoogle", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(c.act).getNextStartedActivity().getAction());

        // Once ADD_ACCOUNT_SETTINGS also resolves it is chosen, with account_types limited to
        // com.google.
        pm.addIntentFilterForActivity(cd, loc(Settings.ACTION_ADD_ACCOUNT));
        c.goi("TaiKhoan", "themGoogle", "{}");
        Intent i = shadowOf(c.act).getNextStartedActivity();
        assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", i.getAction());
        assertArrayEquals(new String[]{"com.google"}, i.getStringArrayExtra("account_types"));
    }

    @Test
    public void mapsNav_coQuyen_moCaiDat_dsApp() throws Exception {
        Cau c = new Cau();
        // No listener access is granted here, so coQuyen is false and moCaiDat opens the
        // notification listener settings.
        assertFalse(data(c.goi("MapsNav", "coQuyen", "{}")).getBoolean("co"));
        c.goi("MapsNav", "moCaiDat", "{}");
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(c.act).getNextStartedActivity().getAction());

        caiApp("vn.zalo", "zalo");
        caiApp(MAPS, "Maps");
        caiApp("com.a.ban", "Bản đồ");
        // The saved forward choice is what dsApp reports as chon.
        c.goi("MapsNav", "datChuyenTiep", "{\"bat\":true,\"goi\":\"vn.zalo\"}");
        JSONObject r = data(c.goi("MapsNav", "dsApp", "{}"));
        JSONArray ds = r.getJSONArray("ds");
        StringBuilder goi = new StringBuilder();
        for (int i = 0; i < ds.length(); i++) {
            goi.append(ds.getJSONObject(i).getString("goi")).append(' ');
            assertTrue(ds.getJSONObject(i).getString("anh").startsWith("data:image/png;base64,"));
        }
        // The three launchable apps come back in this order, each with a base64 PNG icon.
        assertEquals("com.a.ban " + MAPS + " vn.zalo ", goi.toString());
        assertEquals("vn.zalo", r.getString("chon"));
    }

    @Test
    public void mapsNav_trangThai_vaSuKienNav() throws Exception {
        Cau c = new Cau();
        // The listener is added first so the nav event pushed by the service reaches the page.
        c.goi("MapsNav", "addListener", "{\"eventName\":\"nav\"}");
        MapsNavService sv = Robolectric.buildService(MapsNavService.class).create().get();
        Notification n = new Notification.Builder(app, "k").setContentTitle("200 m")
                .setContentText("Rẽ phải vào Nguyễn Huệ").setSubText("08:07 · 6 phút")
                .setLargeIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build();
        // A maps notification sets nav state: the title becomes cuLy, the text becomes re, the
        // subtext becomes conLai and the large icon becomes the muiTen image.
        sv.onNotificationPosted(tb(MAPS, n));
        Cau.chay();
        JSONObject su = data(c.traLoi());
        assertTrue(su.getBoolean("dan"));
        assertEquals("200 m", su.getString("cuLy"));
        JSONObject r = data(c.goi("MapsNav", "trangThai", "{}"));
        assertEquals("Rẽ phải vào Nguyễn Huệ", r.getString("re"));
        assertEquals("08:07 · 6 phút", r.getString("conLai"));
        assertTrue(r.getString("muiTen").startsWith("data:image/png;base64,"));
        // Kept so the test can show that lucNao survives the removal below.
        long luc = r.getLong("lucNao");

        // A notification from another package leaves nav state as it was.
        sv.onNotificationPosted(tb("vn.zalo", new Notification.Builder(app, "k").setContentTitle("Lan").build()));
        assertEquals("200 m", data(c.goi("MapsNav", "trangThai", "{}")).getString("cuLy"));
        // Removing the maps notification ends guidance and clears cuLy but keeps lucNao.
        sv.onNotificationRemoved(tb(MAPS, n));
        r = data(c.goi("MapsNav", "trangThai", "{}"));
        assertFalse(r.getBoolean("dan"));
        assertEquals("", r.getString("cuLy"));
        assertEquals(luc, r.getLong("lucNao"));
    }

    /**
     * Id 1 with a null tag gives one key per package, so a repost from the same package carries
     * the same key; XeTest relies on this for its duplicate and changed-content cases.
     */
    static StatusBarNotification tb(String goi, Notification n) {
        return new StatusBarNotification(goi, goi, 1, null, 1000, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }
}
