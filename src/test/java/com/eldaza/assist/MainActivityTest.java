/*
 * Starts MainActivity through Cau and checks that the five plugins are registered, that one bridge
 * call round-trips, and that the background service starts. A text share then arrives as a new
 * Intent: it is trimmed, delivered to the chiaSe listener, returned once by lay and empty
 * afterwards.
 */
package com.eldaza.assist;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void moApp_nap5Plugin_traLoiLopWeb_nhanChiaSe_moDichVuXe() throws Exception {
        Cau c = new Cau();
        for (String p : new String[]{"Adas", "ChiaSe", "MapsNav", "MoMaps", "TaiKhoan"})
            assertNotNull(p, c.act.getBridge().getPlugin(p));
        JSONObject r = c.goi("Adas", "layNguong", "{}");
        assertTrue(r.getBoolean("success"));
        // With nothing saved, layNguong answers 45.
        assertEquals(45, r.getJSONObject("data").getInt("nguong"));

        Intent dv = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BtGpsService.class.getName(), dv.getComponent().getClassName());

        c.goi("ChiaSe", "addListener", "{\"eventName\":\"chiaSe\"}");
        Intent gui = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, " https://maps.app.goo.gl/abc ");
        c.ctl.newIntent(gui);   // singleTask: Intent mới tới màn đang mở
        Cau.chay();
        // The spaces around EXTRA_TEXT are trimmed before the event reaches the page.
        assertEquals("https://maps.app.goo.gl/abc", c.traLoi().getJSONObject("data").getString("text"));
        assertEquals("https://maps.app.goo.gl/abc", c.goi("ChiaSe", "lay", "{}").getJSONObject("data").getString("text"));
        // A second lay returns an empty string, so the shared text is handed out only once.
        assertEquals("", c.goi("ChiaSe", "lay", "{}").getJSONObject("data").getString("text"));
    }
}
