/*
 * Runs a full-screen forward-collision warning on the back camera. CameraX feeds a preview surface
 * and a latest-frame analysis stream on a single-thread executor. Each frame is rotated upright,
 * scaled to 300x300 RGB bytes and run through a TensorFlow Lite detector. Confident vehicle boxes
 * go to the VeDe overlay, and the tallest box inside a user-calibrated lane wedge triggers a
 * rate-limited spoken warning once its height reaches caoBao. Every twelfth frame, ML Kit text
 * recognition looks for speed-limit numbers, and a number is announced only after two matching
 * reads. The model must load before the camera is requested, and onDestroy stops the executor
 * before closing the interpreter.
 */
package com.eldaza.assist;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.tensorflow.lite.Interpreter;

public class AdasActivity extends AppCompatActivity {

    private static final String TAG = "EldaZaAdas";
    private static final int XIN_QUYEN = 4820;
    /**
     * Default alert height as a fraction of frame height. The Adas plugin also uses it as its
     * fallback when preferences hold no value.
     */
    static final float CAO_BAO = 0.45f;
    private static final float CHAC = 0.55f;             // chỉ tin ô tự tin >= 55% (bớt báo giả)
    private static final float GIUA_TRAI = 0.30f, GIUA_PHAI = 0.70f;
    /**
     * Minimum gap between spoken warnings. It is also how long the warning text stays before frame
     * status may overwrite it.
     */
    private static final long NGHI_BAO_MS = 6000;

    private PreviewView khungXem;
    private VeDe veDe;
    private TextView chuTrangThai;
    private ExecutorService may;
    private Interpreter mo;
    private String[] nhan;
    private TextToSpeech noi;
    /**
     * Time of the last warning in epoch milliseconds. Starting at 0 lets status text update from
     * the first frame.
     */
    private long baoLuc = 0;
    /**
     * Volatile because onDestroy sets it on the main thread and xetKhung reads it on the analysis
     * thread.
     */
    private volatile boolean dungRoi = false;

    // ------- Ngưỡng báo + hiệu chỉnh làn + biển tốc độ -------
    private float caoBao = CAO_BAO;
    /**
     * All three are fractions of the view size. The two lane lines run from these bottom x
     * positions to their midpoint on the horizon, and the same values drive both the box filter
     * and the drawing.
     */
    private float chanTroi = 0.45f, lanTrai = 0.28f, lanPhai = 0.72f; // mép trên (horizon) + đáy 2 vạch làn, theo cột x
    /**
     * Toggled by the calibration button. While it is true, the overlay consumes touches to move
     * the guides.
     */
    private boolean dangChinh = false;
    private int demKhung = 0;
    /**
     * Set on the analysis thread and cleared in ML Kit callbacks, so it is volatile. It keeps at
     * most one recognition in flight.
     */
    private volatile boolean dangDoc = false;
    /**
     * Only these values can be accepted as a speed sign. Any other OCR number is ignored.
     */
    private static final int[] TOC_HOP_LE = {20,30,40,50,60,70,80,100,120};
    private int bienDoc = 0;                 // số biển đã xác nhận gần nhất (để hiện/đọc)
    private long bienLuc = 0;                // lúc thấy biển gần nhất (đã xác nhận)
    /**
     * The candidate value and when it was first seen, used by xacNhanBien to require a second
     * matching read.
     */
    private int bienChoXac = 0; private long bienChoLuc = 0; // số đang chờ xác nhận lần 2
    private TextRecognizer docChu;

    @Override
    protected void onCreate(Bundle g) {
        super.onCreate(g);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // nạp ngưỡng bảo vệ + hiệu chỉnh đã lưu (nếu có)
        android.content.SharedPreferences kho = getSharedPreferences("adas", MODE_PRIVATE);
        // Preferences are read only here, so a threshold changed through the Adas plugin takes
        // effect the next time this activity is created.
        caoBao = kho.getFloat("caoBao", CAO_BAO);
        chanTroi = kho.getFloat("chanTroi", 0.45f);
        lanTrai = kho.getFloat("lanTrai", 0.28f);
        lanPhai = kho.getFloat("lanPhai", 0.72f);

        FrameLayout goc = new FrameLayout(this);
        khungXem = new PreviewView(this);
        veDe = new VeDe(this);
        chuTrangThai = new TextView(this);
        chuTrangThai.setTextColor(Color.WHITE);
        chuTrangThai.setTextSize(16);
        chuTrangThai.setPadding(28, 28, 28, 28);
        chuTrangThai.setText("Đang mở camera…");

        goc.addView(khungXem, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        goc.addView(veDe, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // thanh trên: Quay lại + Hiệu chỉnh + trạng thái
        LinearLayout dau = new LinearLayout(this);
        dau.setOrientation(LinearLayout.HORIZONTAL);
        dau.setBackgroundColor(Color.argb(190, 12, 16, 22));
        dau.setPadding(24, 18, 24, 18);
        dau.setGravity(Gravity.CENTER_VERTICAL);

        Button ve = new Button(this);
        ve.setText("‹  Quay lại"); ve.setAllCaps(false);
        ve.setTextColor(Color.WHITE); ve.setBackgroundColor(Color.argb(70, 255, 255, 255));
        ve.setOnClickListener(v -> finish());
        dau.addView(ve, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button chinh = new Button(this);
        chinh.setText("Hiệu chỉnh"); chinh.setAllCaps(false);
        chinh.setTextColor(Color.WHITE); chinh.setBackgroundColor(Color.argb(70, 255, 255, 255));
        // Leaving calibration saves the three guide values. Entering it only changes the hint
        // text. Both paths push the current values to the overlay, so its lines brighten or dim.
        chinh.setOnClickListener(v -> {
            dangChinh = !dangChinh;
            chinh.setText(dangChinh ? "Xong" : "Hiệu chỉnh");
            if (!dangChinh) {
                getSharedPreferences("adas", MODE_PRIVATE).edit()
                        .putFloat("chanTroi", chanTroi).putFloat("lanTrai", lanTrai).putFloat("lanPhai", lanPhai).apply();
                chuTrangThai.setText("Đã lưu hiệu chỉnh");
            } else chuTrangThai.setText("Kéo đường chân trời và hai vạch làn cho khớp mặt đường");
            veDe.datChinh(dangChinh, chanTroi, lanTrai, lanPhai);
        });
        dau.addView(chinh, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        chuTrangThai.setPadding(28, 0, 0, 0);
        dau.addView(chuTrangThai, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // khi hiệu chỉnh: chạm phần trên dời chân trời, phần dưới dời vạch làn gần hơn
        veDe.setOnTouchListener((v, ev) -> {
            if (!dangChinh) return false;
            // Math.max(1, ...) avoids dividing by zero before the view has been laid out.
            float x = ev.getX() / Math.max(1, v.getWidth());
            float y = ev.getY() / Math.max(1, v.getHeight());
            if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN || ev.getAction() == android.view.MotionEvent.ACTION_MOVE) {
                // Touches above 62% of the height move the horizon, clamped to 0.15–0.75. Lower
                // touches move whichever lane line is nearer, and the two lines are kept at least
                // 0.08 apart. Example: with lanTrai .28 and lanPhai .72, a touch at x .40 is
                // nearer the left line (.12 vs .32), so lanTrai becomes min(.64, .40) = .40.
                if (y < 0.62f) chanTroi = Math.max(0.15f, Math.min(0.75f, y));
                else if (Math.abs(x - lanTrai) < Math.abs(x - lanPhai)) lanTrai = Math.max(0.02f, Math.min(lanPhai - 0.08f, x));
                else lanPhai = Math.min(0.98f, Math.max(lanTrai + 0.08f, x));
                veDe.datChinh(true, chanTroi, lanTrai, lanPhai);
            }
            // Returning true claims the gesture, so MOVE events keep arriving while calibrating.
            return true;
        });
        goc.addView(dau, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(goc);

        may = Executors.newSingleThreadExecutor();
        // Text-to-speech initialises asynchronously, and the language is set only if
        // initialisation succeeds.
        noi = new TextToSpeech(this, s -> {
            if (s == TextToSpeech.SUCCESS)
                noi.setLanguage(new Locale("vi", "VN"));
        });
        docChu = TextRecognition.getClient(new TextRecognizerOptions.Builder().build()); // đọc số biển

        // If the model fails to load, the method returns here, so permission is never requested
        // and the camera never opens.
        try {
            napMoHinh();
        } catch (Throwable e) {
            Log.e(TAG, "khong nap duoc mo hinh", e);
            chuTrangThai.setText("Không nạp được mô hình: " + e.getMessage());
            return;
        }

        // The camera opens now if permission is already granted; otherwise it opens from the
        // permission callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, XIN_QUYEN);
        } else moCamera();
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] perms,
                                           @NonNull int[] ketQua) {
        super.onRequestPermissionsResult(reqCode, perms, ketQua);
        // The result is matched by request code. A denial or an empty result array only shows a
        // message.
        if (reqCode == XIN_QUYEN && ketQua.length > 0
                && ketQua[0] == PackageManager.PERMISSION_GRANTED) moCamera();
        else chuTrangThai.setText("Chưa cho phép dùng camera");
    }

    private void napMoHinh() throws Exception {
        AssetFileDescriptor fd = getAssets().openFd("adas-xe.tflite");
        FileInputStream in = new FileInputStream(fd.getFileDescriptor());
        // Memory-maps just this asset's region of the package file, given by its start offset and
        // declared length. Closing the stream and descriptor afterwards is fine because a mapping
        // stays valid once established.
        MappedByteBuffer bb = in.getChannel().map(FileChannel.MapMode.READ_ONLY,
                fd.getStartOffset(), fd.getDeclaredLength());
        in.close();
        fd.close();
        Interpreter.Options o = new Interpreter.Options();
        o.setNumThreads(2);
        mo = new Interpreter(bb, o);

        List<String> ds = new ArrayList<>();
        InputStream ns = getAssets().open("adas-nhan.txt");
        BufferedReader r = new BufferedReader(new InputStreamReader(ns));
        String d;
        while ((d = r.readLine()) != null) ds.add(d.trim());
        r.close();
        nhan = ds.toArray(new String[0]);
    }

    private void moCamera() {
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding to the lifecycle happens on the UI
        // thread.
        f.addListener(() -> {
            try {
                ProcessCameraProvider nha = f.get();

                Preview xem = new Preview.Builder().build();
                xem.setSurfaceProvider(khungXem.getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames while the analyzer is busy. RGBA output lets
                // toBitmap produce an ARGB bitmap directly.
                ImageAnalysis pt = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .build();
                pt.setAnalyzer(may, this::xetKhung);

                // unbindAll before binding prevents use cases from being bound twice if this runs
                // again.
                nha.unbindAll();
                nha.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, xem, pt);
                runOnUiThread(() -> chuTrangThai.setText("ADAS đang chạy"));
            } catch (Throwable e) {
                Log.e(TAG, "khong mo duoc camera", e);
                runOnUiThread(() -> chuTrangThai.setText("Không mở được camera: " + e.getMessage()));
            }
        }, ContextCompat.getMainExecutor(this));
    }

    // Ảnh 300x300 -> bộ đệm byte theo đúng dáng mô hình (1,300,300,3)
    private ByteBuffer doiSangDauVao(Bitmap bm) {
        // Scaling ignores aspect ratio. This does not matter because the output coordinates are
        // normalised and are stretched back over the whole frame or view.
        Bitmap nho = Bitmap.createScaledBitmap(bm, 300, 300, true);
        // One byte per channel, 300*300*3 = 270,000 bytes. The alpha channel is dropped.
        ByteBuffer bb = ByteBuffer.allocateDirect(1 * 300 * 300 * 3);
        bb.order(ByteOrder.nativeOrder());
        int[] px = new int[300 * 300];
        nho.getPixels(px, 0, 300, 0, 0, 300, 300);
        for (int p : px) {
            bb.put((byte) ((p >> 16) & 0xFF));   // R
            bb.put((byte) ((p >> 8) & 0xFF));    // G
            bb.put((byte) (p & 0xFF));           // B
        }
        // Rewinding lets the interpreter read from position 0 after the writes.
        bb.rewind();
        return bb;
    }

    private void xetKhung(ImageProxy anh) {
        // Frames after shutdown or a failed load are still closed, so CameraX keeps delivering new
        // ones.
        if (dungRoi || mo == null) { anh.close(); return; }
        try {
            Bitmap bm = anh.toBitmap();
            int quay = anh.getImageInfo().getRotationDegrees();
            // Rotating upright makes the normalised box coordinates line up with the displayed
            // preview and with the guide fractions.
            if (quay != 0) {
                Matrix m = new Matrix();
                m.postRotate(quay);
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
            }

            Object[] dauVao = new Object[]{ doiSangDauVao(bm) };
            // The output map keys 0–3 must match the model's output tensor order: boxes, classes,
            // scores and count, for up to 10 detections.
            float[][][] hop = new float[1][10][4];
            float[][] loai = new float[1][10];
            float[][] diem = new float[1][10];
            float[] soLuong = new float[1];
            Map<Integer, Object> ketQua = new HashMap<>();
            ketQua.put(0, hop);
            ketQua.put(1, loai);
            ketQua.put(2, diem);
            ketQua.put(3, soLuong);

            mo.runForMultipleInputsOutputs(dauVao, ketQua);

            List<RectF> ve = new ArrayList<>();
            RectF gan = null;
            // The float count is truncated and capped at the 10 allocated slots.
            int n = Math.min(10, (int) soLuong[0]);
            for (int i = 0; i < n; i++) {
                if (diem[0][i] < CHAC) continue; // chỉ vẽ/báo ô tự tin cao -> bớt báo giả
                int k = (int) loai[0][i];
                // A class id outside the label range yields an empty name, which laXe rejects.
                String ten = (k >= 0 && k < nhan.length) ? nhan[k] : "";
                if (!laXe(ten)) continue;

                // mô hình trả theo (ymin,xmin,ymax,xmax), toạ độ chuẩn hoá 0..1
                RectF r = new RectF(hop[0][i][1], hop[0][i][0], hop[0][i][3], hop[0][i][2]);
                // Every confident vehicle is added for drawing before the horizon and lane checks,
                // so only the checks limit which boxes can trigger a warning.
                ve.add(r);
                if (r.bottom < chanTroi) continue; // đáy ô ở trên đường chân trời -> bỏ
                float giua = (r.left + r.right) / 2f;
                // chỉ tính xe nằm giữa 2 vạch làn vẽ tay (nội suy theo độ sâu)
                float t = Math.max(0, Math.min(1, (r.bottom - chanTroi) / Math.max(0.05f, (1f - chanTroi))));
                float tam = (lanTrai + lanPhai) / 2f;
                float tr = tam + (lanTrai - tam) * t;   // vạch trái: ở tâm nơi chân trời, ra mép khi xuống đáy
                float ph = tam + (lanPhai - tam) * t;   // vạch phải tương tự
                if (giua < tr || giua > ph) continue; // ngoài dải đường mình -> bỏ
                // Among the boxes that pass, the tallest one is treated as the nearest.
                if (gan == null || r.height() > gan.height()) gan = r; // ô cao nhất = gần nhất
            }

            final RectF ganF = gan;
            // Recognition runs on the rotated full-size bitmap, every twelfth frame and only when
            // no read is pending.
            if (++demKhung % 12 == 0 && !dangDoc && docChu != null) docBien(bm); // mỗi 12 khung đọc biển tốc độ một lần
            final int soThay = ve.size();
            final float doCao = (ganF == null) ? 0 : ganF.height();
            // Runs on the UI thread. For NGHI_BAO_MS after a warning, the status text is left
            // alone so "Bám quá gần!" stays visible.
            runOnUiThread(() -> {
                veDe.dat(ve, ganF);
                // Example: with caoBao 0.45, a nearest box of height 0.50 calls canhBao, which
                // does its own rate limiting.
                if (ganF != null && ganF.height() >= caoBao) canhBao();
                else if (System.currentTimeMillis() - baoLuc > NGHI_BAO_MS)
                    chuTrangThai.setText(String.format(Locale.US,
                            "ADAS · thấy %d xe · gần nhất %.0f%% (báo ở %.0f%%)%s",
                            soThay, doCao * 100, caoBao * 100,
                            (bienDoc > 0 ? "  ·  biển " + bienDoc : "")));
            });
        } catch (Throwable e) {
            // Any failure drops only this frame, and the finally block still releases the image.
            Log.w(TAG, "bo qua mot khung: " + e);
        } finally {
            anh.close();
        }
    }

    // Đọc biển tốc độ bằng ML Kit. Lọc: đúng TOC_HOP_LE + ở trên đường chân trời
    // + xác nhận 2 lần trùng trong 4s.
    private void docBien(Bitmap bm) {
        // dangDoc is set before the asynchronous call and cleared on success, on failure or on a
        // synchronous throw.
        dangDoc = true;
        try {
            InputImage im = InputImage.fromBitmap(bm, 0);
            final int cao = bm.getHeight();
            docChu.process(im).addOnSuccessListener(kq -> {
                int thay = 0;
                for (Text.TextBlock kh : kq.getTextBlocks()) {
                    for (Text.Line dg : kh.getLines()) {
                        // chỉ giữ chữ số của dòng; nhận khi còn 2-3 chữ số
                        String t = dg.getText().replaceAll("[^0-9]", "");
                        if (t.length() < 2 || t.length() > 3) continue;
                        Rect o = dg.getBoundingBox();
                        if (o == null) continue;
                        // chỉ nhận chữ ở trên đường chân trời
                        if (o.centerY() > cao * chanTroi) continue;
                        int v;
                        try { v = Integer.parseInt(t); } catch (Exception e) { continue; }
                        // When several lines match, the last valid value seen wins.
                        for (int h : TOC_HOP_LE) if (h == v) { thay = v; break; }
                    }
                }
                if (thay > 0) xacNhanBien(thay);
                dangDoc = false;
            }).addOnFailureListener(ex -> dangDoc = false);
        } catch (Throwable e) { dangDoc = false; }
    }

    // Chỉ chấp nhận khi cùng số đọc được 2 lần liên tiếp trong 4s, rồi đọc to.
    private void xacNhanBien(int v) {
        long nay = System.currentTimeMillis();
        // The first sighting only records a candidate. The same value within 4000 ms confirms it,
        // and a different value restarts the wait.
        if (bienChoXac == v && nay - bienChoLuc < 4000) {        // lần 2 xác nhận -> chấp nhận
            // Speech only fires when the confirmed value differs from the current one, so a sign
            // that stays in view is not announced again. QUEUE_ADD keeps it from cutting off
            // earlier speech.
            if (bienDoc != v) {
                bienDoc = v; bienLuc = nay;
                if (noi != null) noi.speak("Biển giới hạn " + v, TextToSpeech.QUEUE_ADD, null, "bien");
                Log.i(TAG, "doc duoc bien: " + v);
            }
        } else { bienChoXac = v; bienChoLuc = nay; }             // lần 1 -> chờ xác nhận
    }

    private boolean laXe(String t) {
        // Exact, case-sensitive comparison against the label text.
        return t.equals("car") || t.equals("truck") || t.equals("bus")
                || t.equals("motorcycle") || t.equals("bicycle");
    }

    private void canhBao() {
        long nay = System.currentTimeMillis();
        // Allows at most one warning per NGHI_BAO_MS. QUEUE_FLUSH drops any queued speech,
        // including a pending speed-sign announcement.
        if (nay - baoLuc < NGHI_BAO_MS) return;
        baoLuc = nay;
        chuTrangThai.setText("Bám quá gần!");
        if (noi != null) noi.speak("Bám quá gần, giữ khoảng cách.", TextToSpeech.QUEUE_FLUSH, null, "adas");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // dungRoi is set first so in-flight frames return early. The executor then gets up to 2 s
        // to finish a running analysis before the interpreter is closed.
        dungRoi = true;
        if (may != null) { may.shutdown(); try { may.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignore) {} }
        if (mo != null) { mo.close(); mo = null; }
        if (docChu != null) { try { docChu.close(); } catch (Throwable t) {} docChu = null; }
        if (noi != null) { noi.stop(); noi.shutdown(); }
    }

    // ---------- Vẽ ô nhận diện + đường làn ----------
    static class VeDe extends View {
        private final Paint thuong = new Paint(), bao = new Paint(), vach = new Paint();
        private List<RectF> hop = new ArrayList<>();
        private RectF gan = null;
        private boolean chinh = false;
        private float ct = 0.45f, lt = 0.28f, lp = 0.72f;

        VeDe(Context c) {
            super(c);
            thuong.setStyle(Paint.Style.STROKE); thuong.setStrokeWidth(4); thuong.setColor(Color.argb(150, 255, 255, 255));
            bao.setStyle(Paint.Style.STROKE); bao.setStrokeWidth(9); bao.setColor(Color.rgb(230, 60, 45));
            vach.setStyle(Paint.Style.STROKE); vach.setStrokeWidth(6); vach.setColor(Color.rgb(80, 200, 120));
        }

        void datChinh(boolean b, float chanTroi, float trai, float phai) { chinh = b; ct = chanTroi; lt = trai; lp = phai; invalidate(); }
        /**
         * Replaces the list reference rather than copying. xetKhung builds a fresh list each frame
         * and does not touch it after handing it over.
         */
        void dat(List<RectF> hopMoi, RectF ganMoi) { hop = hopMoi; gan = ganMoi; invalidate(); }

        @Override
        protected void onDraw(Canvas cv) {
            super.onDraw(cv);
            int w = getWidth(), h = getHeight();
            // đường làn (luôn vẽ mờ; sáng khi đang hiệu chỉnh): chân trời + 2 vạch hội tụ về tâm
            vach.setAlpha(chinh ? 255 : 90);
            float tam = (lt + lp) / 2f;
            cv.drawLine(0, ct * h, w, ct * h, vach);              // đường chân trời
            // Each line goes from the bottom x to the shared midpoint on the horizon, the same
            // wedge xetKhung interpolates, so a box passes when its centre lies inside the drawn
            // wedge at its bottom edge.
            cv.drawLine(lt * w, h, tam * w, ct * h, vach);        // vạch trái: đáy → tâm
            cv.drawLine(lp * w, h, tam * w, ct * h, vach);        // vạch phải
            for (RectF r : hop) {
                // RectF.equals compares coordinates, so another box with identical bounds would
                // also be drawn in red.
                boolean laGan = (gan != null && r.equals(gan));
                cv.drawRect(r.left * w, r.top * h, r.right * w, r.bottom * h, laGan ? bao : thuong);
            }
        }
    }
}
