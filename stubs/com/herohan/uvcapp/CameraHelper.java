// Stand-in cho thư viện UVCAndroid (không registry nào phục vụ). Thiết bị lấy thật từ UsbManager
// của hệ thống; mở máy ảnh chỉ đi qua các callback, không có khung hình nào được tạo ra.
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class CameraHelper implements ICameraHelper {

    private final Context ctx = ActivityThread.currentApplication();
    private final UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    private final Handler chinh = new Handler(Looper.getMainLooper());
    private final List<Object> matVe = new ArrayList<>();
    private StateCallback cb;
    private UsbDevice dangMo;

    private final BroadcastReceiver nghe = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            UsbDevice d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (d == null || !laCamera(d) || cb == null) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) cb.onAttach(d);
            else cb.onDetach(d);
        }
    };

    public CameraHelper() {
        IntentFilter f = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ctx.registerReceiver(nghe, f);
    }

    private static boolean laCamera(UsbDevice d) {
        for (int i = 0; i < d.getInterfaceCount(); i++)
            if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO) return true;
        return false;
    }

    @Override public void setStateCallback(StateCallback callback) { cb = callback; }

    @Override public List<UsbDevice> getDeviceList() {
        List<UsbDevice> ds = new ArrayList<>();
        for (UsbDevice d : usb.getDeviceList().values()) if (laCamera(d)) ds.add(d);
        return ds;
    }

    @Override public void selectDevice(UsbDevice d) {
        chinh.post(() -> {
            if (cb == null) return;
            // Without USB permission this stub reports onCancel at once, whereas the library asks
            // the user for permission before opening the device.
            if (!usb.hasPermission(d)) { cb.onCancel(d); return; }
            boolean lanDau = !d.equals(dangMo);
            dangMo = d;
            cb.onDeviceOpen(d, lanDau);
        });
    }

    /**
     * This stub only fires onCameraOpen, whereas the library actually opens the UVC camera before
     * reporting it.
     */
    @Override public void openCamera() {
        chinh.post(() -> { if (cb != null && dangMo != null) cb.onCameraOpen(dangMo); });
    }

    @Override public void closeCamera() {
        if (cb != null && dangMo != null) cb.onCameraClose(dangMo);
    }

    /**
     * The body is empty here, so no frames ever reach the added surfaces, unlike the library,
     * which starts streaming the camera to them.
     */
    @Override public void startPreview() {}

    @Override public void addSurface(Object surface, boolean isRecordable) {
        if (!matVe.contains(surface)) matVe.add(surface);
    }

    @Override public void removeSurface(Object surface) { matVe.remove(surface); }

    @Override public void release() {
        try { ctx.unregisterReceiver(nghe); } catch (IllegalArgumentException daGo) {}
        if (cb != null && dangMo != null) cb.onDeviceClose(dangMo);
        matVe.clear();
        dangMo = null;
        cb = null;
    }
}
