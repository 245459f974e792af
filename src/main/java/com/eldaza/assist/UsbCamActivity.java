package com.eldaza.assist;

import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.herohan.uvcapp.CameraHelper;
import com.herohan.uvcapp.ICameraHelper;
import com.serenegiant.widget.AspectRatioSurfaceView;

import java.util.List;

/** Màn xem camera USB (UVC) toàn màn hình, thanh trên có nút quay lại và dòng trạng thái. */
public class UsbCamActivity extends AppCompatActivity {

    private static final String TAG = "EldaZaUsbCam";

    private AspectRatioSurfaceView khung;
    private ICameraHelper cam;
    private TextView chu;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        // This keeps the screen on while the camera view is visible.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Khung camera phủ kín màn hình
        android.widget.FrameLayout goc = new android.widget.FrameLayout(this);
        goc.setBackgroundColor(Color.BLACK);

        // gan() is called both from surfaceCreated and onCameraOpen because either can happen
        // first. It attaches only once both the camera and the surface exist.
        khung = new AspectRatioSurfaceView(this);
        goc.addView(khung, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT));

        // Thanh trên: nút quay lại + dòng trạng thái
        android.widget.LinearLayout dau = new android.widget.LinearLayout(this);
        // Alpha 190 of 255 makes the bar about 75% opaque over the camera image.
        dau.setBackgroundColor(android.graphics.Color.argb(190, 12, 16, 22));
        dau.setPadding(24, 18, 24, 18);
        dau.setGravity(android.view.Gravity.CENTER_VERTICAL);

        android.widget.Button ve = new android.widget.Button(this);
        ve.setText("‹  Quay lại");
        ve.setAllCaps(false);
        ve.setTextColor(Color.WHITE);
        ve.setBackgroundColor(android.graphics.Color.argb(70, 255, 255, 255));
        ve.setOnClickListener(v -> finish());
        dau.addView(ve, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        chu = new TextView(this);
        chu.setTextColor(Color.WHITE);
        chu.setTextSize(16);
        chu.setPadding(28, 0, 0, 0);
        chu.setText("Đang tìm camera USB…");
        dau.addView(chu, new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        goc.addView(dau, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));

        setContentView(goc);

        khung.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) { gan(); }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int c) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) {
                if (cam != null) cam.removeSurface(h.getSurface());   // gỡ mặt vẽ khỏi camera trước khi nó mất
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A fresh helper is created in onStart and released in onStop. Callbacks check cam for
        // null because onStop clears it.
        cam = new CameraHelper();
        cam.setStateCallback(new ICameraHelper.StateCallback() {
            @Override public void onAttach(UsbDevice d) {
                chu.setText("Thấy camera: " + ten(d));
                if (cam != null) cam.selectDevice(d);
            }
            @Override public void onDeviceOpen(UsbDevice d, boolean lanDau) {
                // The open chain is selectDevice, then onDeviceOpen with openCamera, then
                // onCameraOpen with startPreview and attaching the surface.
                if (cam != null) cam.openCamera();
            }
            @Override public void onCameraOpen(UsbDevice d) {
                if (cam != null) cam.startPreview();
                gan();
                runOnUiThread(() -> chu.setText("Camera USB: " + ten(d)));
            }
            @Override public void onCameraClose(UsbDevice d) {
                if (cam != null) cam.removeSurface(khung.getHolder().getSurface());
            }
            @Override public void onDeviceClose(UsbDevice d) {}
            @Override public void onDetach(UsbDevice d) {
                runOnUiThread(() -> chu.setText("Camera đã rút ra"));
            }
            @Override public void onCancel(UsbDevice d) {
                runOnUiThread(() -> chu.setText("Chưa cho phép dùng camera này"));
            }
        });
        demThietBi();
    }

    private void demThietBi() {
        try {
            List<UsbDevice> ds = cam.getDeviceList();
            if (ds == null || ds.isEmpty()) {
                chu.setText("Chưa thấy camera USB — cắm camera vào cổng USB rồi thử lại");
                return;
            }
            chu.setText("Thấy " + ds.size() + " camera, đang mở…");
            // When several cameras are present, only the first one in the list is opened.
            cam.selectDevice(ds.get(0));
        } catch (Throwable e) {
            Log.w(TAG, "khong liet ke duoc: " + e);
            chu.setText("Không đọc được danh sách USB: " + e.getMessage());
        }
    }

    /** Gắn mặt vẽ vào camera. */
    private void gan() {
        try {
            if (cam != null && khung.getHolder().getSurface() != null)
                cam.addSurface(khung.getHolder().getSurface(), false);
        } catch (Throwable ignore) {}
    }

    private String ten(UsbDevice d) {
        String t = null;
        try { t = d.getProductName(); } catch (Throwable e) {}
        // This is the fallback label when there is no product name, in decimal IDs. Vendor 1133
        // and product 2081 give "USB 1133:2081".
        return (t == null || t.isEmpty()) ? ("USB " + d.getVendorId() + ":" + d.getProductId()) : t;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (cam != null) {
            // The camera is closed before release, each in its own catch, so a failed close still
            // releases. Nulling cam makes late callbacks and surfaceDestroyed skip it.
            try { cam.closeCamera(); } catch (Throwable ignore) {}
            try { cam.release(); } catch (Throwable ignore) {}
            cam = null;
        }
    }
}
