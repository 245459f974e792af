package com.eldaza.assist;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

/** Màn chính: cầu nối Capacitor cho lớp web, nạp 5 plugin và mở dịch vụ nối xe. */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle b) {
        registerPlugin(Adas.class);
        registerPlugin(ChiaSe.class);
        registerPlugin(MapsNav.class);
        registerPlugin(MoMaps.class);
        registerPlugin(TaiKhoan.class);
        super.onCreate(b);
        // Dịch vụ nền gửi GPS + thông báo sang máy trong xe
        ContextCompat.startForegroundService(this, new Intent(this, BtGpsService.class));
    }

    /** BridgeActivity gọi cả với Intent mở app, nên link chia sẻ lúc mở cũng tới ChiaSe. */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        ChiaSe.nhan(i);
    }
}
