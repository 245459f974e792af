/*
 * Drives the Bluetooth link to the in-car device end to end. BtGpsService listens on a server
 * socket and Robolectric's shadow socket plays the car, so the test reads the JSON lines the phone
 * writes and feeds commands back. Each test starts with fine location granted, Bluetooth on,
 * ChuyenTiep's sent map cleared and a connected MapsNavService. Teardown disconnects the listener,
 * destroys the service and closes the car's stream so the service's reader thread ends. The tests
 * cover the list sent on connect, GPS lines, the guiLai command, duplicates and removal, and the
 * Bluetooth-off error.
 */
package com.eldaza.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Đường Bluetooth sang xe: BtGpsService + ChuyenTiep, máy trong xe là socket của Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class XeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<BtGpsService> bt;
    private MapsNavService nghe;
    private BufferedReader xeDoc;
    private OutputStream xeGhi;
    private BluetoothSocket xe;

    @Before
    public void batDau() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The sent map is static and outlives each test, so it is cleared; otherwise a key sent in
        // one test would be skipped as a duplicate in the next.
        ChuyenTiep.quenDaGui();
        nghe = Robolectric.buildService(MapsNavService.class).create().get();
        nghe.onListenerConnected();
    }

    @After
    public void ketThuc() throws Exception {
        nghe.onListenerDisconnected();
        if (bt != null) bt.destroy();
        if (xeGhi != null) xeGhi.close();   // xe ngắt → luồng đọc của dịch vụ dừng
    }

    /** Mở dịch vụ như MainActivity mở, rồi cho một máy trong xe nối vào cổng UUID_GPS. */
    private void noiXe() throws Exception {
        // The server socket is opened on another thread, so its field is polled every 10 ms for up
        // to 5 seconds.
        bt = Robolectric.buildService(BtGpsService.class).create().startCommand(0, 1);
        BluetoothServerSocket cong = null;
        for (int i = 0; i < 500 && cong == null; i++) {
            Thread.sleep(10);
            cong = ReflectionHelpers.getField(bt.get(), "server");
        }
        // mEncrypt true means the listening socket was created as a secure one.
        assertTrue("cổng phải đòi ghép đôi", (boolean) ReflectionHelpers.getField(ReflectionHelpers.getField(cong, "mSocket"), "mEncrypt"));
        // deviceConnected hands the service an accepted socket, as if the car at this address had
        // connected.
        xe = shadowOf(cong).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // The sink holds what the phone writes to the car; the feeder carries what the car sends
        // back.
        xeDoc = new BufferedReader(new InputStreamReader(shadowOf(xe).getOutputStreamSink(), "UTF-8"));
        xeGhi = shadowOf(xe).getInputStreamFeeder();
        // Waits until the service flags a connected device, after which guiDong can succeed.
        for (int i = 0; i < 500 && !BtGpsService.coMayNoi; i++) Thread.sleep(10);
    }

    /** Dịch vụ đã đóng socket của xe chưa (chờ tối đa 5 giây). */
    private boolean daDong() throws Exception {
        // Polls the shadow socket's state every 10 ms, up to 500 times.
        for (int i = 0; i < 500 && !trangThai().equals("CLOSED"); i++) Thread.sleep(10);
        return trangThai().equals("CLOSED");
    }

    private String trangThai() {
        return ReflectionHelpers.getField(shadowOf(xe), "state").toString();
    }

    /** Dòng kế tiếp xe nhận được, null nếu 2 giây không có gì. */
    private JSONObject dong() throws Exception {
        // Loopers are idled between checks because location and listener work may be queued on
        // them; 200 rounds of 10 ms give the 2 seconds.
        for (int i = 0; i < 200 && !xeDoc.ready(); i++) { Cau.chay(); Thread.sleep(10); }
        return xeDoc.ready() ? new JSONObject(xeDoc.readLine()) : null;
    }

    private StatusBarNotification tb(String goi, String tieu, String noi) {
        return PluginTest.tb(goi, new Notification.Builder(app, "k").setContentTitle(tieu).setContentText(noi).build());
    }

    @Test
    public void xeNoi_nhanDanhSach_gps_vaLenhGuiLai() throws Exception {
        ChuyenTiep.dat(app, true, "vn.zalo");
        shadowOf(nghe).addActiveNotification(tb("vn.zalo", "Lan", "Chào"));
        noiXe();
        // The notification was active before the car connected, so the first line is the list sent
        // on connect.
        assertEquals("Chào", dong().getString("text"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(10.77); l.setLongitude(106.7); l.setAccuracy(5); l.setSpeed(12.5f);
        l.setBearing(90); l.setAltitude(8); l.setTime(123456);
        // Each location fix goes out as a line with lat, lon, spd, brg and the fix time as t.
        shadowOf(lm).simulateLocation(l);
        JSONObject g = dong();
        assertEquals(10.77, g.getDouble("lat"), 1e-9);
        assertEquals(106.7, g.getDouble("lon"), 1e-9);
        assertEquals(12.5, g.getDouble("spd"), 1e-6);
        assertEquals(90, g.getDouble("brg"), 1e-6);
        assertEquals(123456, g.getLong("t"));

        xeGhi.write("{\"k\":\"guiLai\"}\n".getBytes("UTF-8"));
        xeGhi.flush();
        // The same notification arrives again after guiLai, so the resend is not blocked by the
        // sent map.
        assertEquals("Lan", dong().getString("title"));
        xeGhi.close();                                    // xe ngắt → dịch vụ đóng socket
        assertTrue(daDong());
    }

    @Test
    public void chuyenTiep_goiDaChon_khongTrung_go_guiLai() throws Exception {
        Cau c = new Cau();
        c.goi("MapsNav", "datChuyenTiep", "{\"bat\":true,\"goi\":\"vn.zalo\"}");
        StatusBarNotification a = tb("vn.zalo", "Lan", "Chào");
        // Posted before any car connects: guiDong fails, loiCuoi holds the Bluetooth message and
        // the key is not recorded as sent.
        nghe.onNotificationPosted(a);
        JSONObject q = c.goi("MapsNav", "coQuyen", "{}").getJSONObject("data");
        assertEquals("chưa có máy nào nối Bluetooth", q.getString("loiCuoi"));
        // soDaGui is static and shared across tests, so the counts below are relative to this
        // value.
        int truoc = q.getInt("soDaGui");

        shadowOf(nghe).addActiveNotification(a);
        noiXe();                                                     // xe nối → nhận danh sách đang treo
        JSONObject d = dong();
        assertEquals("tb", d.getString("k"));
        assertEquals(a.getKey(), d.getString("key"));
        assertEquals("vn.zalo", d.getString("pkg"));
        assertEquals("Lan", d.getString("title"));
        nghe.onNotificationPosted(a);                               // trùng → không gửi
        nghe.onNotificationPosted(tb("vn.zalo", "Lan", "Chào lại"));  // đổi nội dung → gửi
        nghe.onNotificationPosted(tb("com.khac", "X", "Y"));          // gói khác → không gửi
        // Only the changed content produced a line; if the duplicate or the other package had sent
        // one, this read would have returned it first.
        assertEquals("Chào lại", dong().getString("text"));
        nghe.onNotificationRemoved(a);
        d = dong();
        // Removing a key that was sent produces a go line with that key.
        assertEquals("go", d.getString("k"));
        assertEquals(a.getKey(), d.getString("key"));

        // guiLai answers with how many notifications it pushed: the one active notification a.
        assertEquals(1, c.goi("MapsNav", "guiLai", "{}").getJSONObject("data").getInt("so"));
        assertEquals("Chào", dong().getString("text"));
        q = c.goi("MapsNav", "coQuyen", "{}").getJSONObject("data");
        // Three sends are counted: the list on connect, the changed content and the resend; the go
        // line does not count.
        assertEquals(truoc + 3, q.getInt("soDaGui"));
        assertEquals("", q.getString("loiCuoi"));
        // Nothing further is queued for the car.
        assertNull(dong());
        android.provider.Settings.Secure.putString(app.getContentResolver(), "android_id", "may123");
        // android_id is set first so that mayId returns it.
        JSONObject ct = c.goi("MapsNav", "layChuyenTiep", "{}").getJSONObject("data");
        assertTrue(ct.getBoolean("bat"));
        assertEquals("vn.zalo", ct.getString("goi"));
        String thay = ct.getJSONArray("app").toString();
        // The app list holds every package seen since start, including the one that is not chosen.
        assertTrue(thay.contains("\"vn.zalo\"") && thay.contains("\"com.khac\""));
        assertEquals("may123", ct.getString("mayId"));
        bt.destroy();                                     // dừng dịch vụ → đóng socket đang nối
        bt = null;
        assertTrue(daDong());
    }

    @Test
    public void bluetoothTat_baoLoi_khongGui() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bt = Robolectric.buildService(BtGpsService.class).create().startCommand(0, 1);
        // The service reports loiPhat from its own thread, so it is polled for up to 5 seconds.
        for (int i = 0; i < 500 && !"Bluetooth đang tắt".equals(BtGpsService.loiPhat); i++) Thread.sleep(10);
        assertEquals("Bluetooth đang tắt", BtGpsService.loiPhat);
        // With no car connected, guiDong returns false.
        assertFalse(BtGpsService.guiDong("{\"k\":\"thu\"}"));
        BtGpsService sv = bt.get();
        bt.destroy();
        bt = null;
        // khoaBt is the lock that the thread waiting for Bluetooth blocks on.
        Object khoa = ReflectionHelpers.getField(sv, "khoaBt");
        synchronized (khoa) { khoa.notifyAll(); }   // luồng đang chờ Bluetooth bật: cho nó dừng ngay
    }
}
