// Stand-in cho thư viện UVCAndroid (không registry nào phục vụ): chỉ những gì UsbCamActivity gọi.
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface ICameraHelper {

    interface StateCallback {
        void onAttach(UsbDevice device);
        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);
        void onCameraOpen(UsbDevice device);
        void onCameraClose(UsbDevice device);
        void onDeviceClose(UsbDevice device);
        void onDetach(UsbDevice device);
        void onCancel(UsbDevice device);
    }

    void setStateCallback(StateCallback callback);
    List<UsbDevice> getDeviceList();
    void selectDevice(UsbDevice device);
    void openCamera();
    void closeCamera();
    void startPreview();
    void addSurface(Object surface, boolean isRecordable);
    void removeSurface(Object surface);
    void release();
}
