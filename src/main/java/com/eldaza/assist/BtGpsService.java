/*
 * Runs a foreground service that keeps a Bluetooth RFCOMM server listening under UUID_GPS and
 * serves one peer at a time. It streams this phone's GPS fixes to that peer as newline-ended JSON
 * and passes each JSON line read back to ChuyenTiep.lenhTu. onStartCommand sets up the
 * notification, the location listener and the accept thread once. The accept thread and the
 * main-looper location callback share the volatile stream ra, which is set only while a peer is
 * connected. Static fields publish status, DANG_CHAY lets guiDong and coDuongSang reach the
 * running instance, and onDestroy clears them and closes the sockets.
 */
package com.eldaza.assist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/*
 * Dịch vụ nền: mở 1 cổng Bluetooth RFCOMM (máy trong xe phải ghép đôi),
 * gửi dòng JSON ra máy đang nối và nhận lệnh từ máy đó.
 */
public class BtGpsService extends Service {

  private static final String TAG = "EldaZaBtGps";
  private static final String KENH = "eldaza_btgps";
  // UUID riêng dự án — hai phía trùng là đủ
  public static final UUID UUID_GPS = UUID.fromString("a7e1c0de-0001-4a1e-9b2c-a71ac0de5e01");

  /**
   * Set on every start command and cleared in onDestroy; static callers copy it into a local
   * first, so a concurrent clear cannot turn it null halfway through the call.
   */
  private static volatile BtGpsService DANG_CHAY = null;
  public static volatile boolean dangPhat = false;
  public static volatile boolean coMayNoi = false;
  /** Lý do Bluetooth CHƯA chịu nổi — chuỗi ngắn. Rỗng = không có vướng. */
  public static volatile String loiPhat = "";
  public static volatile int soDiem = 0;
  public static volatile boolean coQuyenViTri = false;

  /**
   * Loop flag for the accept thread; the thread only rechecks it after accept, readLine or a wait
   * returns.
   */
  private volatile boolean chay = false;
  private LocationManager lm;
  private BluetoothServerSocket server;
  /**
   * Set by the accept thread right after a connection and reset to null in its finally block;
   * guiDong, coDuongSang and gui all test it for null before use.
   */
  private volatile OutputStream ra;
  private volatile BluetoothSocket ketNoi;

  /** Gửi 1 dòng ra máy đang nối. Trả về true nếu gửi được. */
  public static synchronized boolean guiDong(String json) {
    BtGpsService s = DANG_CHAY;
    if (s == null) return false;
    OutputStream o = s.ra;
    if (o == null) return false;
    try {
      o.write((json + "\n").getBytes("UTF-8"));
      o.flush();
      return true;
    } catch (Throwable e) {
      Log.w(TAG, "khong gui duoc dong: " + e);
      return false;
    }
  }

  /** Có máy nào đang nối không. */
  public static boolean coDuongSang() {
    BtGpsService s = DANG_CHAY;
    return s != null && s.ra != null;
  }

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DANG_CHAY = this;
    // Repeated start commands only refresh DANG_CHAY; chay keeps the notification, listener and
    // accept thread from being started twice.
    if (chay) return START_STICKY;
    chay = true;
    dangPhat = true;
    loiPhat = "";
    soDiem = 0;
    batThongBao();
    batViTri();
    moCong();
    return START_STICKY;
  }

  private void batThongBao() {
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel c = new NotificationChannel(KENH, "Nối với xe", NotificationManager.IMPORTANCE_LOW);
      c.setShowBadge(false);
      nm.createNotificationChannel(c);
    }
    Notification n = new NotificationCompat.Builder(this, KENH)
        .setContentTitle("AT-Navi đang nối với xe")
        .setContentText("Chuyển thông báo và link chia sẻ sang màn hình trong xe")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
    // From API 29 the three-argument form declares the connected-device type; both paths use the
    // same notification id 4711.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(4711, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    } else {
      startForeground(4711, n);
    }
  }

  // Hễ Bluetooth vừa bật lên là chạy NGAY vòng mở cổng, khỏi chờ hết 15 giây
  private final Object khoaBt = new Object();
  private BroadcastReceiver ngheBt;

  private void batNgheBt() {
    if (ngheBt != null) return;
    ngheBt = new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        // The -1 default means an intent without the state extra is ignored; only STATE_ON wakes
        // the waiting thread.
        int tt = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        if (tt == BluetoothAdapter.STATE_ON) {
          Log.i(TAG, "Bluetooth vua bat — mo cong ngay");
          // Wakes the accept thread out of its 15 s wait on khoaBt so it tries to listen at once.
          synchronized (khoaBt) { khoaBt.notifyAll(); }
        }
      }
    };
    try { registerReceiver(ngheBt, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)); }
    catch (Throwable e) { Log.w(TAG, "khong dang ky duoc bo nghe bt: " + e); }
  }

  // ─── Mở cổng Bluetooth thường, chờ máy khác nối vào ───────
  private void moCong() {
    batNgheBt();
    // One background thread owns the server socket: it accepts a connection, serves it until it
    // ends, pauses 1 s and listens again, until chay is false.
    new Thread(() -> {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      // Without an adapter the thread ends and no listening is ever attempted.
      if (adapter == null) {
        Log.w(TAG, "may khong co Bluetooth");
        return;
      }
      while (chay) {
        if (!adapter.isEnabled()) {
          loiPhat = "Bluetooth đang tắt";
          coMayNoi = false;
          // Chờ tối đa 15 giây — bộ nghe Bluetooth đánh thức sớm khi vừa bật
          synchronized (khoaBt) {
            // wait releases khoaBt while sleeping; a notify sent before the wait begins is not
            // remembered, so the timeout caps the delay at 15 s.
            try { khoaBt.wait(15000); } catch (InterruptedException ignore) {}
          }
          continue;
        }
        loiPhat = "";
        try {
          server = adapter.listenUsingRfcommWithServiceRecord("AT-Navi GPS", UUID_GPS);
          // accept blocks until a peer connects; ketNoi is stored at once so onDestroy can close
          // it.
          BluetoothSocket s = ketNoi = server.accept();
          // The listening socket is closed after one accept, so another peer cannot connect until
          // this session ends and the loop listens again.
          try { server.close(); } catch (Exception ignore) {}
          ra = s.getOutputStream();
          coMayNoi = true;
          Log.i(TAG, "may tinh bang da noi vao");
          // A failure in this call is only logged and does not drop the new link.
          try { ChuyenTiep.guiCaDanhSach(getApplicationContext()); }
          catch (Throwable e) { Log.w(TAG, "khong gui duoc danh sach: " + e); }
          BufferedReader doc = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
          String dong;
          while (chay && (dong = doc.readLine()) != null) {
            // Lines shorter than 5 characters, such as an empty line, are skipped; a malformed
            // longer line is only logged.
            if (dong.length() < 5) continue;
            try { ChuyenTiep.lenhTu(getApplicationContext(), new JSONObject(dong)); }
            catch (Throwable e) { Log.w(TAG, "lenh hong: " + e); }
          }
        } catch (SecurityException e) {
          loiPhat = "thiếu quyền Bluetooth";
          Log.w(TAG, "khong mo duoc cong, thieu quyen: " + e);
          // With permission missing, the next try comes after 20 s plus the 1 s pause below.
          try { Thread.sleep(20000); } catch (InterruptedException ignore) {}
        } catch (Throwable e) {
          // String.valueOf turns a null message into the text "null" rather than leaving loiPhat
          // null.
          loiPhat = String.valueOf(e.getMessage());
          Log.w(TAG, "duong dut: " + e);
        } finally {
          // Runs on every outcome, so ra and coMayNoi never report a link that is gone.
          coMayNoi = false;
          ra = null;
          try { if (ketNoi != null) ketNoi.close(); } catch (Exception ignore) {}
          ketNoi = null;
        }
        // The 1 s pause keeps a listen that fails at once from spinning the thread.
        try { Thread.sleep(1000); } catch (InterruptedException ignore) {}
      }
    }).start();
  }

  // ─── GPS máy này → máy đang nối ───────────────────────────────────────
  private final LocationListener nghe = new LocationListener() {
    @Override public void onLocationChanged(Location l) { gui(l); }
    @Override public void onStatusChanged(String p, int s, Bundle e) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}
  };

  private void batViTri() {
    // Only fine location is checked; when it is missing, loiPhat says so, but the accept thread
    // clears loiPhat once Bluetooth is on.
    coQuyenViTri = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    if (!coQuyenViTri) {
      loiPhat = "thiếu quyền vị trí";
      Log.w(TAG, "chua co quyen vi tri");
      return;
    }
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    try {
      // Requests GPS fixes at most every 1000 ms with no minimum distance, delivered on the main
      // looper, so gui runs on the main thread.
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, nghe, Looper.getMainLooper());
    } catch (Throwable e) {
      Log.w(TAG, "khong xin duoc GPS: " + e);
    }
  }

  /**
   * Does nothing while no peer is connected. A fix without speed, bearing or accuracy sends -1 for
   * each, and a fix without altitude sends 0; t is the fix time in ms since the epoch.
   */
  private void gui(Location l) {
    OutputStream o = ra;
    if (o == null || l == null) return;
    try {
      JSONObject j = new JSONObject();
      j.put("lat", l.getLatitude());
      j.put("lon", l.getLongitude());
      j.put("acc", l.hasAccuracy() ? l.getAccuracy() : -1);
      j.put("spd", l.hasSpeed() ? l.getSpeed() : -1);
      j.put("brg", l.hasBearing() ? l.getBearing() : -1);
      j.put("alt", l.hasAltitude() ? l.getAltitude() : 0);
      j.put("t", l.getTime());
      o.write((j.toString() + "\n").getBytes("UTF-8"));
      o.flush();
    } catch (Throwable e) {
      Log.w(TAG, "khong gui duoc: " + e);
    }
  }

  @Override
  public void onDestroy() {
    try { if (ngheBt != null) unregisterReceiver(ngheBt); } catch (Throwable ignore) {}
    ngheBt = null;
    DANG_CHAY = null;
    // The flags are cleared before the sockets are closed, so the accept thread, woken by the
    // close, sees chay false and exits instead of listening again.
    chay = false;
    dangPhat = false;
    coMayNoi = false;
    try { if (lm != null) lm.removeUpdates(nghe); } catch (Throwable ignore) {}
    // Closing server and ketNoi makes a blocked accept or readLine throw, which returns the accept
    // thread to its loop check.
    try { if (server != null) server.close(); } catch (Throwable ignore) {}
    try { if (ketNoi != null) ketNoi.close(); } catch (Throwable ignore) {}
    super.onDestroy();
  }
}
