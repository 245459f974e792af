/*
 * Tests the public calls of TripLogger and Updater against a plain Robolectric Activity. The
 * logger test writes one line of each kind between start and stop, then reads the file back as
 * JSON lines. The updater test serves bytes from a loopback HttpServer and sends https URLs to it
 * through a process-wide stream handler factory. It walks download results from a 404, to a
 * too-short file, to a non-APK file, to a good one, then checks the install and permission
 * Intents. The two static fields pass the status code and body from the test thread to the
 * server's handler.
 */
package com.eldaza.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** TripLogger và Updater: các lệnh công khai của chúng. */
@RunWith(RobolectricTestRunner.class)
public class GhiVaCapNhatTest {

    /**
     * A bare Activity is enough here; it supplies the external files directory, the package
     * manager and the record of started Intents.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tripLogger_ghiMoiLoaiDong() throws Exception {
        TripLogger g = new TripLogger(act);
        Location l = new Location("gps");
        l.setLatitude(10.5); l.setLongitude(106.25); l.setSpeed(3f);
        g.gps(l);                                  // chưa bắt đầu → không ghi
        assertTrue(g.start());
        // A second start while a trip is open returns false, so the file still holds a single
        // start line.
        assertFalse(g.start());
        g.gps(l);
        g.imu(new float[]{1.23456f, 0f, -9.8f}, null);
        g.nav("200 m", "Rẽ phải", "08:07");
        g.say("Rẽ phải", "checkpoint", l);
        File f = new File(act.getExternalFilesDir(TripLogger.DIR), g.getName());
        g.stop();
        // The path was taken while the trip was open; this say after stop must add nothing, which
        // the six-line count below proves.
        g.say("sau khi dừng", "x", null);

        List<String> d = Files.readAllLines(f.toPath());
        // The six lines are start, gps, imu, nav, say and end; the gps before start and the say
        // after stop were dropped.
        assertEquals(6, d.size());
        String[] k = {"start", "gps", "imu", "nav", "say", "end"};
        for (int i = 0; i < 6; i++) {
            JSONObject o = new JSONObject(d.get(i));
            assertEquals(k[i], o.getString("k"));
            // The start line is the only one skipped by the t check.
            if (i > 0) assertTrue(o.getLong("t") >= 0);
        }
        assertEquals(106.25, new JSONObject(d.get(1)).getDouble("lon"), 1e-9);
        // 1.23456 reads back as 1.235, so imu values are kept to three decimals.
        assertEquals(1.235, new JSONObject(d.get(2)).getDouble("ax"), 1e-9);
        assertEquals("200 m", new JSONObject(d.get(3)).getString("dist"));
        assertEquals(10.5, new JSONObject(d.get(4)).getDouble("lat"), 1e-9);
        JSONObject het = new JSONObject(d.get(5));
        // The end line carries per-kind counts: one gps (the pre-start call is not counted) and
        // one say.
        assertEquals(1, het.getInt("gps"));
        assertEquals(1, het.getInt("say"));
        assertEquals(1, g.savedCount());
    }

    /**
     * Volatile because the HttpServer handler reads them on its own thread while the test thread
     * changes them between downloads.
     */
    private static volatile int ma = 200;
    private static volatile byte[] than = new byte[0];

    /** Tải với máy chủ thử trên máy này; trả trạng thái cuối (Done/Failed). */
    private Updater.State tai() throws Exception {
        LinkedBlockingQueue<Updater.State> q = new LinkedBlockingQueue<>();
        // Each state from the callback is queued so the test thread can block on it.
        Updater.INSTANCE.download(act, s -> { q.add(s); return Unit.INSTANCE; });
        while (true) {
            // Progress states are skipped, so the first Done or Failed is returned; a 10 second
            // poll returns null instead of hanging.
            Updater.State s = q.poll(10, TimeUnit.SECONDS);
            if (!(s instanceof Updater.State.Progress)) return s;
        }
    }

    @Test
    public void updater_taiKiemTra_caiDat_quyen() throws Exception {
        HttpServer sv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sv.createContext("/", h -> {
            // A length of -1 tells HttpServer that non-200 replies have no body.
            h.sendResponseHeaders(ma, ma == 200 ? than.length : -1);
            try (OutputStream o = h.getResponseBody()) { o.write(ma == 200 ? than : new byte[0]); }
        });
        sv.start();
        int cong = sv.getAddress().getPort();
        // URL_APK giữ nguyên; https chỉ trong test được chuyển sang máy chủ thử ở 127.0.0.1
        URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                // The path of the requested URL is kept, but scheme, host and port are replaced so
                // the request reaches the loopback server; a URL stream handler factory can be set
                // only once per JVM.
                return new URL("http", "127.0.0.1", cong, u.getFile()).openConnection();
            }
        });
        try {
            ma = 404;
            assertEquals("Máy chủ trả về lỗi 404", ((Updater.State.Failed) tai()).getReason());
            ma = 200;
            than = "PK".getBytes();
            // The two bytes "PK" pass the status check but are rejected for size.
            assertTrue(((Updater.State.Failed) tai()).getReason().startsWith("Tệp tải về chỉ 2 byte"));
            than = new byte[300_000];
            // 300000 zero bytes are large enough but lack the PK start, so the APK check fails.
            assertEquals("Tệp tải về không phải APK hợp lệ.", ((Updater.State.Failed) tai()).getReason());
            than[0] = 'P'; than[1] = 'K';
            // With the first two bytes set to PK, the same 300000-byte body is accepted and the
            // saved file keeps its full length.
            File apk = ((Updater.State.Done) tai()).getFile();
            assertEquals(300_000, apk.length());

            Updater.INSTANCE.install(act, apk);
            Intent i = shadowOf(act).getNextStartedActivity();
            // The file is handed out through the app's fileprovider authority, with the APK MIME
            // type and read permission granted.
            assertEquals("content://com.eldaza.assist.fileprovider/update/navi.apk", i.getDataString());
            assertEquals("application/vnd.android.package-archive", i.getType());
            assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        } finally { sv.stop(0); }

        // canInstall follows the package manager's request-install flag: false by default, true
        // once set.
        assertFalse(Updater.INSTANCE.canInstall(act));
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(Updater.INSTANCE.canInstall(act));
        Updater.INSTANCE.openInstallPermission(act);
        Intent i = shadowOf(act).getNextStartedActivity();
        // openInstallPermission opens the unknown-sources settings screen for this package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:" + act.getPackageName(), i.getDataString());
    }
}
