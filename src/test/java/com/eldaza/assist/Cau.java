package com.eldaza.assist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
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
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Chạy hết việc đang chờ ở mọi looper (plugin chạy trên luồng "CapacitorPlugins"). */
    static void chay() {
        for (int k = 0; k < 2; k++) {
            for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        }
    }
}
