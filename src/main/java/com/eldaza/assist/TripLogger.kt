package com.eldaza.assist

import android.content.Context
import android.location.Location
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * TripLogger — ghi một chuyến đi ra file JSON-Lines.
 *
 * Mỗi dòng là MỘT JSON độc lập.
 *
 * Các loại dòng:
 *
 *   {"k":"start", "wall":<epoch ms>, "app":"AT-Navi 0.2"}
 *   {"k":"gps", "t":<ms từ lúc bắt đầu>, "lat", "lon", "spd", "brg", "acc"}
 *   {"k":"imu", "t":<ms>, "ax", "ay", "az", "gx", "gy", "gz"}
 *   {"k":"nav", "t":<ms>, "dist":"200 m", "man":"Rẽ phải", "eta":"08:07 • 6 phút"}
 *   {"k":"say", "t":<ms>, "text":"Rẽ phải vào Nguyễn Huệ còn 200 mét", "why":"checkpoint+confirm"}
 *
 *   {"k":"end", "t":<ms>, "gps":<số điểm GPS đã ghi>, "say":<số câu đã đọc>}
 *
 * "t" là mili-giây từ lúc BẮT ĐẦU ghi (không phải giờ trên đồng hồ).
 *
 * File nằm ở app-data-external (thư mục DIR); nếu không có thì ở filesDir.
 */
class TripLogger(private val ctx: Context) {

    companion object {
        private const val TAG = "EldaZaTrip"
        const val DIR = "trips"
    }

    private var file: File? = null
    @Volatile var active = false; private set
    private var startedAt = 0L

    @Volatile var gpsCount = 0; private set
    @Volatile var sayCount = 0; private set

    val name get() = file?.name ?: ""

    fun start(): Boolean {
        if (active) return false
        val dir = ctx.getExternalFilesDir(DIR) ?: ctx.filesDir
        dir.mkdirs()
        val stamp = SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US).format(Date())
        val f = File(dir, "$stamp.jsonl")
        startedAt = System.currentTimeMillis()
        gpsCount = 0; sayCount = 0
        file = f
        active = true
        write(JSONObject().put("k", "start").put("wall", startedAt).put("app", "AT-Navi 0.2"))
        Log.d(TAG, "bat dau ghi: ${f.name}")
        return true
    }

    fun stop() {
        if (!active) return
        write(JSONObject().put("k", "end").put("t", elapsed())
            .put("gps", gpsCount).put("say", sayCount))
        Log.d(TAG, "dong file: ${file?.name}  (${gpsCount} diem GPS, ${sayCount} cau doc)")
        active = false
        file = null
    }

    fun gps(loc: Location) {
        if (!active) return
        write(JSONObject()
            .put("k", "gps").put("t", elapsed())
            .put("lat", loc.latitude).put("lon", loc.longitude)
            .put("spd", if (loc.hasSpeed()) loc.speed else 0.0f)
            .put("brg", if (loc.hasBearing()) loc.bearing else -1.0f)
            .put("acc", loc.accuracy))
        gpsCount++
    }

    /**
     * Đặc trưng cảm biến: a = gia tốc, g = con quay; mỗi mảng lấy 3 trục đầu.
     */
    fun imu(a: FloatArray?, g: FloatArray?) {
        if (!active) return
        val o = JSONObject().put("k", "imu").put("t", elapsed())
        a?.let { o.put("ax", r3(it[0])).put("ay", r3(it[1])).put("az", r3(it[2])) }
        g?.let { o.put("gx", r3(it[0])).put("gy", r3(it[1])).put("gz", r3(it[2])) }
        write(o)
        imuCount++
    }

    /** Làm tròn 3 chữ số thập phân. */
    private fun r3(v: Float) = Math.round(v * 1000).toDouble() / 1000.0
    @Volatile var imuCount = 0; private set

    fun nav(distance: String, maneuver: String, eta: String) {
        if (!active) return
        write(JSONObject()
            .put("k", "nav").put("t", elapsed())
            .put("dist", distance).put("man", maneuver).put("eta", eta))
    }

    /** Một dòng cho mỗi câu đọc. */
    fun say(text: String, reason: String, loc: Location?) {
        if (!active) return
        val o = JSONObject()
            .put("k", "say").put("t", elapsed())
            .put("text", text).put("why", reason)
        loc?.let { o.put("lat", it.latitude).put("lon", it.longitude)
                 .put("spd", if (it.hasSpeed()) it.speed else 0.0f) }
        write(o)
        sayCount++
    }

    private fun elapsed() = System.currentTimeMillis() - startedAt

    private fun write(o: JSONObject) {
        try {
            file?.appendText(o.toString() + "\n")
        } catch (e: Exception) {
            Log.e(TAG, "khong ghi duoc", e)
        }
    }

    /** Số chuyến đã ghi (file .jsonl trong thư mục DIR, hoặc filesDir như start()). */
    fun savedCount(): Int =
        (ctx.getExternalFilesDir(DIR) ?: ctx.filesDir).listFiles { f -> f.name.endsWith(".jsonl") }?.size ?: 0
}
