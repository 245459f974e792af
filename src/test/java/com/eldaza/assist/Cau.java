package com.eldaza.assist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Trợ giúp chung của các test: mở MainActivity và gọi plugin như lớp web gọi qua cầu nối. */
class Cau {

    /** Robolectric không có ServiceWorkerController; cầu nối chỉ cần đặt được client. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient c) {}
            };
        }
    }

    final ActivityController<MainActivity> ctl;
    final MainActivity act;
    private final MessageHandler mh;
    private int so = 0;

    Cau(Intent i) {
        PackageInfo wv = new PackageInfo();
        wv.packageName = "com.google.android.webview";
        wv.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(wv);
        ctl = Robolectric.buildActivity(MainActivity.class, i);
        act = ctl.setup().get();
        WebView w = act.getBridge().getWebView();
        mh = (MessageHandler) Shadow.<ShadowWebView>extract(w).getJavascriptInterface("androidBridge");
    }

    Cau() { this(new Intent(Intent.ACTION_MAIN)); }

    /** Gọi plugin.hàm với options (JSON), trả về dữ liệu của câu trả lời lớp web nhận được. */
    JSONObject goi(String plugin, String ham, String opt) throws Exception {
        String id = String.valueOf(++so);
        mh.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\""
                + ham + "\",\"options\":" + opt + ",\"type\":\"message\"}");
        chay();
        return traLoi();
    }

    /** Câu trả lời (hoặc sự kiện) cuối cùng cầu nối gửi cho trang. */
    JSONObject traLoi() throws Exception {
        String js = shadowOf(act.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (js == null) return null;   // addListener chưa trả gì
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Thiết bị USB giả cho UsbManager của Robolectric, mỗi giao diện một lớp (14 = video). */
    static UsbDevice usb(String ten, int... lop) {
        UsbConfiguration cf = new UsbConfiguration(1, "c", 0, 0);
        UsbInterface[] gd = new UsbInterface[lop.length];
        for (int i = 0; i < lop.length; i++) gd[i] = new UsbInterface(i, 0, "i" + i, lop[i], 0, 0);
        cf.setInterfaces(gd);
        return new UsbDevice.Builder("/dev/bus/usb/001/" + ten.length(), 1133, 2081, 0, 0, 0, "hang", ten, "1",
                new UsbConfiguration[]{cf}, "so", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String goi) { return "so"; }
                });
    }

    /** Chạy hết việc đang chờ ở mọi looper (plugin chạy trên luồng "CapacitorPlugins"). */
    static void chay() {
        for (int k = 0; k < 2; k++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }
}
