package com.eldaza.assist;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * ChuyenTiep — chuyển thông báo của app đã chọn sang máy trong xe, mỗi thông báo một dòng JSON
 * qua BtGpsService.guiDong.
 *
 * Các loại dòng ("k" để phân biệt với dòng GPS):
 *
 *   {"k":"tb", "key", "pkg", "title", "text", "t":<lúc đăng, epoch ms>}   thông báo mới / đổi nội dung
 *   {"k":"go", "key"}                                                  thông báo đã gửi bị gỡ
 *
 * Máy trong xe gửi {"k":"guiLai"} để xin gửi lại cả danh sách.
 */
public class ChuyenTiep {

  private static final String TAG = "EldaZaChuyenTiep";
  private static final String KHO = "chuyenTiep";

  /** Số thông báo đã gửi được. */
  public static volatile int soDaGui = 0;
  /** Lỗi gửi gần nhất — rỗng khi không có. */
  public static volatile String loiCuoi = "";

  // key thông báo → "tiêu đề\nnội dung" đã gửi, để khỏi gửi trùng
  private static final Map<String, String> daGui = new HashMap<>();
  // Các gói đã thấy thông báo từ lúc app chạy
  private static final Set<String> daThay = new LinkedHashSet<>();

  private static SharedPreferences kho(Context c) {
    return c.getSharedPreferences(KHO, Context.MODE_PRIVATE);
  }

  public static void dat(Context c, boolean bat, String goi) {
    kho(c).edit().putBoolean("bat", bat).putString("goi", goi == null ? "" : goi).apply();
  }

  public static boolean dangBat(Context c) { return kho(c).getBoolean("bat", false); }

  public static String goiDaChon(Context c) { return kho(c).getString("goi", ""); }

  /** Mã máy này cho màn hình trong xe. */
  public static String mayId(Context c) {
    String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    return id == null ? "" : id;
  }

  public static synchronized JSONArray appDaThay() { return new JSONArray(daThay); }

  /** Một thông báo vừa đăng: gói đã chọn và nội dung mới thì gửi sang xe. */
  public static synchronized void xuLy(Context c, StatusBarNotification sbn) {
    if (sbn == null) return;
    String goi = sbn.getPackageName();
    daThay.add(goi);
    if (!dangBat(c) || !goi.equals(goiDaChon(c))) return;
    Notification n = sbn.getNotification();
    boolean co = n != null && n.extras != null;
    String tieu = co ? MapsNavService.chuoi(n, Notification.EXTRA_TITLE) : "";
    String noi = co ? MapsNavService.chuoi(n, Notification.EXTRA_TEXT) : "";
    String nd = tieu + "\n" + noi;
    if (nd.equals(daGui.get(sbn.getKey()))) return;   // gửi rồi, chưa đổi
    try {
      JSONObject j = new JSONObject().put("k", "tb").put("key", sbn.getKey()).put("pkg", goi)
          .put("title", tieu).put("text", noi).put("t", sbn.getPostTime());
      if (!BtGpsService.guiDong(j.toString())) { loiCuoi = "chưa có máy nào nối Bluetooth"; return; }
      daGui.put(sbn.getKey(), nd);
      soDaGui++;
      loiCuoi = "";
    } catch (Throwable e) {
      loiCuoi = String.valueOf(e.getMessage());
      Log.w(TAG, "khong gui duoc thong bao: " + e);
    }
  }

  /** Quên những gì đã gửi — lần gửi lại sau sẽ đẩy hết. */
  public static synchronized void quenDaGui() { daGui.clear(); }

  /** Thông báo đã gửi bị gỡ → báo xe gỡ theo. */
  public static synchronized void btGo(StatusBarNotification sbn) {
    if (sbn == null || daGui.remove(sbn.getKey()) == null) return;
    try { BtGpsService.guiDong(new JSONObject().put("k", "go").put("key", sbn.getKey()).toString()); }
    catch (Throwable e) { Log.w(TAG, "khong bao go duoc: " + e); }
  }

  /** Máy trong xe vừa nối: gửi mọi thông báo đang treo của app đã chọn. */
  public static void guiCaDanhSach(Context c) { MapsNavService.guiLaiTatCa(c); }

  /** Lệnh từ máy trong xe. */
  public static void lenhTu(Context c, JSONObject lenh) {
    if ("guiLai".equals(lenh.optString("k"))) guiCaDanhSach(c);
  }
}
