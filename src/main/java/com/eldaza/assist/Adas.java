/*
 * Bridges the web layer to native driver-assist screens as a Capacitor plugin. It reports whether
 * the detection model asset is bundled and counts plugged-in USB video devices. It reads and
 * writes the alert threshold in the "adas" preferences under "caoBao", the same entry AdasActivity
 * loads when it starts. It also launches UsbCamActivity or AdasActivity. Across the bridge the
 * threshold is a whole percent, and in storage it is a 0..1 float.
 */
package com.eldaza.assist;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Adas")
public class Adas extends Plugin {

    @PluginMethod
    public void coChay(PluginCall call) {
        JSObject r = new JSObject();
        boolean co = false;
        // Resolves "co" true only when openFd succeeds on the model asset. Any throwable gives
        // false, for example a missing asset or one that openFd cannot open.
        try { getContext().getAssets().openFd("adas-xe.tflite").close(); co = true; }
        catch (Throwable e) { co = false; }
        r.put("co", co);
        call.resolve(r);
    }

    // Đọc/đặt ngưỡng báo cao xe, lưu chung prefs với AdasActivity.
    @PluginMethod
    public void layNguong(PluginCall call) {
        float v = getContext().getSharedPreferences("adas", android.content.Context.MODE_PRIVATE)
                .getFloat("caoBao", AdasActivity.CAO_BAO);
        // Converts the stored fraction to a whole percent, so the default 0.45f goes out as
        // Math.round(45.0) = 45.
        JSObject r = new JSObject(); r.put("nguong", Math.round(v * 100)); call.resolve(r);
    }

    @PluginMethod
    public void datNguong(PluginCall call) {
        // A missing "nguong" falls back to 45. Out-of-range input is clamped, so 95 is stored as
        // 0.80f and 10 as 0.20f, and the clamped percent is echoed back.
        int p = call.getInt("nguong", 45);
        p = Math.max(20, Math.min(80, p)); // chặn 20–80%
        getContext().getSharedPreferences("adas", android.content.Context.MODE_PRIVATE)
                .edit().putFloat("caoBao", p / 100f).apply();
        JSObject r = new JSObject(); r.put("nguong", p); call.resolve(r);
    }

    // Lớp webcam USB (UVC = USB Video Class). Trả số webcam USB đang cắm.
    @PluginMethod
    public void camUsb(PluginCall call) {
        JSObject r = new JSObject();
        int so = 0;
        try {
            android.hardware.usb.UsbManager um = (android.hardware.usb.UsbManager)
                    getContext().getSystemService(android.content.Context.USB_SERVICE);
            // The break counts each device at most once, even when it exposes several video-class
            // interfaces. Any failure leaves the count at whatever had been reached.
            for (android.hardware.usb.UsbDevice d : um.getDeviceList().values()) {
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    if (d.getInterface(i).getInterfaceClass() == android.hardware.usb.UsbConstants.USB_CLASS_VIDEO) { so++; break; }
                }
            }
        } catch (Throwable e) { }
        r.put("so", so);
        call.resolve(r);
    }

    @PluginMethod
    public void moCamUsb(PluginCall call) {
        try {
            android.content.Intent i = new android.content.Intent(getContext(), com.eldaza.assist.UsbCamActivity.class);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            // The start is posted to the UI thread, and the call resolves without waiting for the
            // activity to appear.
            getActivity().runOnUiThread(() -> getActivity().startActivity(i));
            call.resolve();
        } catch (Throwable e) { call.reject(String.valueOf(e.getMessage())); }
    }

    @PluginMethod
    public void mo(PluginCall call) {
        try {
            android.content.Intent i = new android.content.Intent(getContext(), com.eldaza.assist.AdasActivity.class);
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().runOnUiThread(() -> getActivity().startActivity(i));
            call.resolve();
        } catch (Throwable e) { call.reject(String.valueOf(e.getMessage())); }
    }
}
