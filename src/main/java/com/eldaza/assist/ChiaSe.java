package com.eldaza.assist;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Cổng nhận link CHIA SẺ từ ứng dụng khác đẩy vào AT-Navi.
 */
@CapacitorPlugin(name = "ChiaSe")
public class ChiaSe extends Plugin {

  // Chữ chia sẻ đang chờ web lấy
  private static String cho = null;
  // Plugin đã nạp hay chưa — null khi chưa nạp
  private static ChiaSe dang = null;

  /** Nhận Intent ACTION_SEND, giữ chữ chia sẻ và báo cho web nếu plugin đã nạp. */
  public static void nhan(Intent i) {
    if (i == null) return;
    if (!Intent.ACTION_SEND.equals(i.getAction())) return;
    CharSequence t = i.getCharSequenceExtra(Intent.EXTRA_TEXT);
    // Không có chữ → bỏ
    if (t == null || t.length() == 0) return;
    cho = t.toString().trim();
    if (dang != null) dang.bao();
  }

  @Override
  public void load() { dang = this; }

  private void bao() {
    JSObject d = new JSObject();
    d.put("text", cho);
    notifyListeners("chiaSe", d);
  }

  /** Trả chữ đang chờ (rỗng nếu không có) rồi xóa — chỉ lấy được một lần. */
  @PluginMethod
  public void lay(PluginCall call) {
    JSObject r = new JSObject();
    r.put("text", cho == null ? "" : cho);
    cho = null;
    call.resolve(r);
  }
}
