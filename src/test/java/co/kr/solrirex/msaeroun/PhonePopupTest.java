package co.kr.solrirex.msaeroun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import personinfo.PersonInfoService;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS talks to the stand-in's HTTPS
public class PhonePopupTest {
    private static HttpsServer service;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager tm = app.getSystemService(TelephonyManager.class);

    @BeforeClass
    public static void startService() throws Exception {
        service = PersonInfoService.start(0, Path.of("stubs/persons.tsv"));
        HttpsURLConnection.setDefaultSSLSocketFactory(service.getHttpsConfigurator().getSSLContext().getSocketFactory());
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    @After
    public void hangUp() {
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    private void settings(String useUrl, String useAgentMaster) throws Exception {
        JSONObject s = new JSONObject().put("USE_URL", useUrl).put("USE_AGENT", "true").put("USE_AGENT_PRIVATE", "true")
                .put("USE_AGENT_MASTER", useAgentMaster).put("AGENT_POS", "TOP").put("USER_ETC1", "writer7").put("USER_ETC2", "true");
        try (FileOutputStream out = new FileOutputStream(app.getFileStreamPath("v6database.db"))) {
            out.write(s.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String serviceUrl() {
        return "127.0.0.1:" + service.getAddress().getPort();
    }

    private List<View> popups() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    /** Starts the app as Android does, then rings; returns the popup's view, or null when none opened. */
    private View ring(String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        assertTrue(popups().size() <= 1);
        return popups().isEmpty() ? null : popups().get(0);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static View lookedUp(View popup) throws InterruptedException {
        await(() -> popup.findViewById(R.id.prgBar).getVisibility() == View.GONE);
        return popup;
    }

    private static String text(View popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void ringingOpensPopupThatCloseRemoves() throws Exception {
        settings("127.0.0.1:1", "true");
        View popup = ring("010-1234-5678");
        assertNotNull(popup);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.prgBar).getVisibility());
        assertEquals("010-1234-5678", text(popup, R.id.txtPreInfo));
        popup.findViewById(R.id.btnClosePhonePopup).performClick();
        assertTrue(popups().isEmpty());
    }

    @Test
    public void noPopupWithoutSettingsOrWithAFlagOff() throws Exception {
        assertNull(ring("010-1234-5678"));
        hangUp();
        settings(serviceUrl(), "false");
        assertNull(ring("010-1234-5678"));
    }

    @Test
    public void knownCallerIsShownWithSaveVisit() throws Exception {
        settings(serviceUrl(), "true");
        View popup = lookedUp(ring("01012345678"));
        assertEquals("김민수", text(popup, R.id.txtInfo1));
        assertEquals("청년부", text(popup, R.id.txtInfo2));
        assertEquals("지난주 심방 요청", text(popup, R.id.txtInfo3));
        assertEquals("01012345678", text(popup, R.id.txtPhoneNumber));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.btnSaveVisit).getVisibility());
    }

    @Test
    public void knownCallerPhotoIsScaledTo80() throws Exception {
        settings(serviceUrl(), "true");
        ImageView photo = lookedUp(ring("010-2222-3333")).findViewById(R.id.imagePerson);
        await(() -> photo.getDrawable() != null);
        assertEquals(80, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals(80, ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void unknownCallerHasNoSaveVisitNorPhoto() throws Exception {
        settings(serviceUrl(), "true");
        View popup = lookedUp(ring("010-9999-0000"));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.lineViewInfo).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.btnSaveVisit).getVisibility());
        assertNull(((ImageView) popup.findViewById(R.id.imagePerson)).getDrawable());
    }

    @Test
    public void saveVisitOpensVisitPage() throws Exception {
        settings(serviceUrl(), "true");
        lookedUp(ring("02-555-0101")).findViewById(R.id.btnSaveVisit).performClick();
        assertTrue(popups().isEmpty());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(v6Saeroun.class.getName(), started.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started.getFlags() & flags);
        assertEquals("VisitWrite", started.getStringExtra("actMode"));

        v6Saeroun page = Robolectric.buildActivity(v6Saeroun.class, started).setup().get();
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://" + serviceUrl() + "/VisitWrite.aspx?targetID=3&writerID=writer7", shadowOf(web).getLastLoadedUrl());
    }
}
