package com.eldaza.assist;

import android.app.Notification;
import android.content.ComponentName;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.regex.Pattern;

/**
 * MapsNavService — nhận diện thông báo chỉ đường từ Google Maps và chuyển tiếp thông báo.
 *
 * Không chạm bản đồ: chỉ đọc cự ly, hướng rẽ, phần còn lại và ảnh mũi tên từ thông báo của Maps.
 */
public class MapsNavService extends NotificationListenerService {

    private static final String TAG = "EldaZaMaps";
    private static final String MAPS = "com.google.android.apps.maps";

    // Tiêu đề có cự ly, vd "200 m", "1 km"
    private static final Pattern CU_LY = Pattern.compile("\\d+\\s*(m|km)\\b", Pattern.CASE_INSENSITIVE);

    /** true khi hệ thống đã nối dịch vụ — để app biết có đọc được thông báo không. */
    public static volatile boolean daNoi = false;

    /** Maps có đang dẫn đường không. */
    public static volatile boolean dangDan = false;
    /** Tiêu đề thông báo (cự ly đến chỗ rẽ). */
    public static volatile String cuLy = "";
    /** Ảnh mũi tên hướng rẽ, dạng data:image/png base64. */
    public static volatile String muiTen = "";
    /** Nội dung thông báo (hướng + tên đường kế). */
    public static volatile String re = "";
    /** Dòng phụ của thông báo (còn lại cả chuyến). */
    public static volatile String conLai = "";
    /** Lúc nhận chỉ đường gần nhất (ms). */
    public static volatile long lucNao = 0L;

    /** Gọi khi trạng thái chỉ đường đổi. */
    public static volatile Runnable khiDoi = null;

    /**
     * This is non-null only between connect and disconnect. Static callers copy it into a local
     * first, so a concurrent disconnect cannot null it mid-use.
     */
    private static volatile MapsNavService DANG_CHAY = null;

    /** Xin hệ thống nối lại dịch vụ nghe thông báo (requestRebind). */
    public static void noiLai(android.content.Context ctx) {
        try {
            requestRebind(new ComponentName(ctx, MapsNavService.class));
        } catch (Throwable e) { Log.w(TAG, "khong xin noi lai duoc: " + e.getMessage()); }
    }

    /** Danh sách thông báo đang treo (null nếu dịch vụ chưa nối). */
    public static StatusBarNotification[] dangTreo() {
        MapsNavService s = DANG_CHAY;
        if (s == null) return null;
        try { return s.getActiveNotifications(); } catch (Throwable e) { return null; }
    }

    /**
     * Chuyển tiếp lại ngay các thông báo đang treo.
     * Trả về số thông báo, {@code -1} nếu dịch vụ chưa nối hoặc không đọc được.
     */
    public static int guiLaiTatCa(android.content.Context ctx) {
        // -1 means not bound or the read failed; 0 means bound but the system returned no array.
        MapsNavService s = DANG_CHAY;
        if (s == null) return -1;

        final StatusBarNotification[] d;
        try { d = s.getActiveNotifications(); } catch (Throwable e) { return -1; }
        if (d == null) return 0;

        ChuyenTiep.quenDaGui();   // đẩy lại kể cả cái đã gửi
        for (StatusBarNotification x : d) ChuyenTiep.xuLy(ctx, x);
        return d.length;
    }

    /**
     * Notifications already showing at bind time are not delivered to onNotificationPosted. They
     * are read once here for navigation only, and nothing is forwarded.
     */
    @Override
    public void onListenerConnected() {
        daNoi = true;
        DANG_CHAY = this;

        // Đọc chỉ đường đang treo ngay lúc nối, bỏ qua thông báo cũ hơn 2 phút.
        final int TUOI_MAX = 120 * 1000;
        StatusBarNotification[] dang = null;
        try { dang = getActiveNotifications(); }
        catch (Throwable e) { Log.w(TAG, "khong doc duoc thong bao dang treo: " + e.getMessage()); }

        // Age is now minus post time. A notification posted 150 s ago gives 150000 ms, which is
        // over 120000 ms, so it is skipped.
        long gio = System.currentTimeMillis();
        if (dang != null) for (StatusBarNotification s : dang) {
            if (s == null) continue;
            if (gio - s.getPostTime() > TUOI_MAX) {
                Log.i(TAG, "bo qua chi dan cu " + (gio - s.getPostTime()) / 1000 + "s"); continue;
            }
            docDan(s);
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Forwarding runs before the Maps filter, so notifications from every package reach
        // ChuyenTiep.
        ChuyenTiep.xuLy(getApplicationContext(), sbn);   // chuyển tiếp gói đã chọn
        docDan(sbn);
    }

    /** Đọc một thông báo xem có phải chỉ đường Maps không. */
    private void docDan(StatusBarNotification sbn) {
        if (sbn == null || !MAPS.equals(sbn.getPackageName())) return;

        Notification n = sbn.getNotification();
        if (n == null || n.extras == null) return;

        String tieu = chuoi(n, Notification.EXTRA_TITLE);
        String noi = chuoi(n, Notification.EXTRA_TEXT);
        String phu = chuoi(n, Notification.EXTRA_SUB_TEXT);

        // Chỉ đường: category navigation, hoặc dòng phụ có "·", hoặc tiêu đề có cự ly
        boolean laDan = Notification.CATEGORY_NAVIGATION.equals(n.category)
            || phu.contains("·") || CU_LY.matcher(tieu).find();
        // Any one of the three signals is enough. find() matches anywhere in the title, so "1.5
        // km" matches on "5 km", and "200m" matches too.
        if (!laDan) return;

        // All fields are written before bao(), so the listener reads the complete new set. lucNao
        // is the receive time, not the notification's post time.
        dangDan = true;
        cuLy = tieu;
        re = noi;
        conLai = phu;
        muiTen = anhMuiTen(n);
        lucNao = System.currentTimeMillis();
        bao();
    }

    /** Maps gỡ thông báo -> coi như hết chỉ đường. */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Removal is passed on for every package. Any Maps removal, even of a non-navigation
        // notification, clears the state.
        ChuyenTiep.btGo(sbn);
        if (sbn == null || !MAPS.equals(sbn.getPackageName())) return;
        xoa();
    }

    /** Dịch vụ rớt liên lạc — coi như không còn chỉ đường. */
    @Override
    public void onListenerDisconnected() {
        daNoi = false;
        DANG_CHAY = null;
        xoa();
    }

    /**
     * lucNao is left as is, so the last receive time survives a clear.
     */
    private void xoa() {
        dangDan = false;
        muiTen = "";
        conLai = "";
        re = "";
        cuLy = "";
        bao();
    }

    private void bao() {
        // khiDoi is read once into a local, so handleOnDestroy nulling it concurrently cannot
        // cause a null dereference.
        Runnable r = khiDoi;
        if (r != null) {
            try { r.run(); } catch (Throwable e) {}
        }
    }

    /**
     * Missing keys become "", so contains() and the matcher never receive null.
     */
    static String chuoi(Notification n, String khoa) {
        CharSequence c = n.extras.getCharSequence(khoa);
        return c == null ? "" : c.toString();
    }

    private String anhMuiTen(Notification n) {
        // The Icon from getLargeIcon is tried first, then the bitmap stored in the extras.
        try {
            android.graphics.drawable.Drawable d = null;
            if (n.getLargeIcon() != null) d = n.getLargeIcon().loadDrawable(getApplicationContext());
            if (d == null) {
                android.graphics.Bitmap b = n.extras
                    .getParcelable(Notification.EXTRA_LARGE_ICON);
                if (b != null) d = new android.graphics.drawable.BitmapDrawable(getResources(), b);
            }
            if (d == null) return "";

            // Non-bitmap drawables can report -1 here, and createBitmap rejects sizes below 1,
            // hence the floor of 1.
            int w = Math.max(1, d.getIntrinsicWidth());
            int h = Math.max(1, d.getIntrinsicHeight());
            android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(bm);
            d.setBounds(0, 0, w, h);
            d.draw(c);
            java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
            bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
            return "data:image/png;base64," + android.util.Base64.encodeToString(
                o.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (Throwable e) { Log.w(TAG, "khong lay duoc mui ten: " + e.getMessage()); return ""; }
    }
}
