package com.eldaza.assist;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Mở màn Cài đặt để thêm tài khoản Google.
 */
@CapacitorPlugin(name = "TaiKhoan")
public class TaiKhoan extends Plugin {

    /**
     * Three intents are tried from most to least specific; the first that starts resolves the
     * call. The call rejects only if all three fail.
     */
    @PluginMethod
    public void themGoogle(PluginCall call) {
        // 1) Trang thêm tài khoản, lọc sẵn loại Google
        Intent loc = new Intent(Settings.ACTION_ADD_ACCOUNT)
            .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"})
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (moDuoc(loc)) { call.resolve(); return; }

        // 2) Không được thì mở trang thêm tài khoản chung
        Intent chung = new Intent(Settings.ACTION_ADD_ACCOUNT)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (moDuoc(chung)) { call.resolve(); return; }

        // 3) Cùng lắm mở Cài đặt gốc
        Intent caiDat = new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (moDuoc(caiDat)) { call.resolve(); return; }

        call.reject("máy này không mở được màn Cài đặt");
    }

    private boolean moDuoc(Intent i) {
        // startActivity throws when nothing handles the intent, and that is what moves themGoogle
        // on to the next fallback.
        try { getContext().startActivity(i); return true; } catch (Throwable e) { return false; }
    }
}
