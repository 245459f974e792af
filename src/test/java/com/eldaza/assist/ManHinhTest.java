/*
 * Opens the two screens the Adas plugin starts by calling the plugin over the bridge, then
 * building the Activity from the Intent it started. The USB camera test covers no device, a
 * permitted device and a revoked one. It then fires camera callbacks after stop. The ADAS test
 * runs without a model, calibrates by three touches, and reopens the screen to check the values it
 * saved.
 */
package com.eldaza.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.herohan.uvcapp.ICameraHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Hai màn mở từ plugin Adas: ADAS (AdasActivity) và camera USB (UsbCamActivity). */
@RunWith(RobolectricTestRunner.class)
public class ManHinhTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Gọi plugin như lớp web, rồi mở màn mà nó xin mở. */
    private static <T extends Activity> T mo(Cau c, String ham, Class<T> lop) throws Exception {
        c.goi("Adas", ham, "{}");
        T a = Robolectric.buildActivity(lop, shadowOf(c.act).getNextStartedActivity()).setup().get();
        // Runs queued looper work so that text set after setup is in place before it is read.
        Cau.chay();
        return a;
    }

    private static String chu(Activity a, String truong) {
        // Reads a private TextView field by name, so renaming the field breaks these tests.
        return ((TextView) ReflectionHelpers.getField(a, truong)).getText().toString();
    }

    @Test
    public void camUsb_khongCo_duocPhep_chuaPhep() throws Exception {
        Cau c = new Cau();
        assertEquals("Chưa thấy camera USB — cắm camera vào cổng USB rồi thử lại",
                chu(mo(c, "moCamUsb", UsbCamActivity.class), "chu"));

        UsbManager um = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The device has interfaces of classes 14 and 1; 14 marks video in Cau.usb, so the screen
        // finds it and shows its product name.
        UsbDevice cam = Cau.usb("Logi C270", 14, 1);
        shadowOf(um).addOrUpdateUsbDevice(cam, true);
        assertEquals("Camera USB: Logi C270", chu(mo(c, "moCamUsb", UsbCamActivity.class), "chu"));

        // After revoking permission the device is still listed, but the screen reports that it is
        // not allowed.
        shadowOf(um).revokePermission(cam, app.getPackageName());
        assertEquals("Chưa cho phép dùng camera này", chu(mo(c, "moCamUsb", UsbCamActivity.class), "chu"));

        // Gọi lại đến muộn, sau khi onStop đã thả cam: không được sập
        ActivityController<UsbCamActivity> k = Robolectric.buildActivity(UsbCamActivity.class).setup();
        // The state callback is taken from the helper held in cam before stop, so it can be
        // invoked after the helper is released.
        ICameraHelper.StateCallback muon = ReflectionHelpers.getField(ReflectionHelpers.getField(k.get(), "cam"), "cb");
        k.stop();
        // No assertion follows: the test passes as long as none of these late callbacks throws.
        muon.onAttach(cam);
        muon.onDeviceOpen(cam, true);
        muon.onCameraOpen(cam);
    }

    private static void cham(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // x and y are fractions of the view's size; only ACTION_DOWN is sent.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x * v.getWidth(), y * v.getHeight(), 0));
    }

    @Test
    public void adas_thieuMoHinh_hieuChinh_luuVaNapLai() throws Exception {
        // The ML Kit init provider is registered before the screen starts, as the app would have
        // it at launch.
        Robolectric.setupContentProvider(MlKitInitProvider.class, "com.eldaza.assist.mlkitinitprovider");
        Cau c = new Cau();
        AdasActivity a = mo(c, "mo", AdasActivity.class);
        // With no model loadable here, the status text starts with the load-failure message.
        assertTrue(chu(a, "chuTrangThai").startsWith("Không nạp được mô hình: "));

        TextView trangThai = ReflectionHelpers.getField(a, "chuTrangThai");
        // The calibrate button is taken as the second child of the status text's parent, so this
        // depends on layout order.
        TextView nut = (TextView) ((ViewGroup) trangThai.getParent()).getChildAt(1);
        assertEquals("Hiệu chỉnh", nut.getText().toString());
        // The first click enters calibration and relabels the button Xong; the second click saves.
        nut.performClick();
        assertEquals("Xong", nut.getText().toString());
        View ve = ReflectionHelpers.getField(a, "veDe");
        cham(ve, 0.5f, 0.05f);   // phần trên: chân trời, chặn ở 0.15
        cham(ve, 0.0f, 0.9f);    // phần dưới, gần vạch trái: chặn ở 0.02
        cham(ve, 0.5f, 0.9f);    // gần vạch phải hơn
        nut.performClick();
        assertEquals("Đã lưu hiệu chỉnh", trangThai.getText().toString());

        AdasActivity lai = mo(c, "mo", AdasActivity.class);
        // These values come from saved settings on a fresh screen: the 0.05 touch was clamped to
        // 0.15 and the 0.0 touch to 0.02, while 0.5 stays within 0.01.
        assertEquals(0.15f, (float) ReflectionHelpers.getField(lai, "chanTroi"), 1e-3);
        assertEquals(0.02f, (float) ReflectionHelpers.getField(lai, "lanTrai"), 1e-3);
        assertEquals(0.5f, (float) ReflectionHelpers.getField(lai, "lanPhai"), 1e-2);

        // Nhãn theo thứ tự lớp của mô hình: "???" ở 0, car ở 3
        BufferedReader r = new BufferedReader(new InputStreamReader(app.getAssets().open("adas-nhan.txt")));
        assertEquals("???", r.readLine());
        r.readLine(); r.readLine();
        assertEquals("car", r.readLine());
    }
}
