package co.branotec.playerinfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.branotec.playerinfo.application.MyApplication;

import api.ApiServer;
import companion.CompanionApp;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The jobs of the app from its start, against the API server and companion app stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PlayerInfoTest {

    private static final String STORE = "https://play.google.com/store/apps/details?id=co.branotec";
    private static final String APP_REQUIRED = "Branotec app required: Please download the Branotec app.";

    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject data;
    private ApiServer server;

    @Before
    public void serve() throws Exception {
        // Written in org.json's lenient form, with unquoted names and single quotes: one business
        // (k, s, t) and one device D1. current_app_service_version 2 is the value the update test
        // lowers to 1 to hide Update.
        data = new JSONObject("{current_app_service_version:2,businesses:[{api_key:k,api_secret:s,access_token:t}],"
                + "devices:[{device_id:D1,name:Lobby,regular_portrait:1,last_active:'2026-12-01',app_version:1}]}");
        server = new ApiServer(data, app.getString(R.string.api_hostname));
    }

    @After
    public void stop() throws Exception {
        // Waiting first lets requests still in flight finish against this server rather than fail
        // after it stops.
        Host.await();
        server.stop();
    }

    /** Installs the companion app holding a registration with the business, token t and more. */
    private void register(String more, boolean launchable) throws Exception {
        // more is spliced in before the closing brace, so it must be empty or begin with a comma:
        // ",device_id:D1" gives {business:{...},access_token:t,device_id:D1}. The invalid-token
        // test relies on a repeated access_token in more replacing t.
        CompanionApp.install(app, new JSONObject("{business:{api_key:k,api_secret:s},access_token:t" + more + "}"), launchable);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity) {
        return ((Switch) activity.findViewById(R.id.switchRegularPortrait)).isChecked();
    }

    /** Presses the dialog's OK; returns what that starts (a package or the store page), or null. */
    private static String ok(Activity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // An explicit component means the companion app was launched, so its package is returned;
        // otherwise the started intent's data, which is the store page.
        return started == null ? null : started.getComponent() != null ? started.getComponent().getPackageName() : started.getDataString();
    }

    @Test
    public void launchShowsScreenWithUpdateHidden() throws Exception {
        Activity activity = Host.start();
        assertEquals(app.getString(R.string.api_hostname), MyApplication.getInstance().getAPIHostname());
        assertEquals(app.getString(R.string.app_version), MyApplication.getInstance().getAppVersion());
        for (int id : new int[] {R.id.lblDeviceID, R.id.txtDeviceName, R.id.lblLastActive, R.id.switchRegularPortrait, R.id.btnSave})
            assertTrue(activity.findViewById(id).isShown());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnUpdate).getVisibility());
    }

    @Test
    public void missingCompanionAsksForDownloadOnEveryResume() throws Exception {
        // launch does not wait for replies, and with no companion installed the dialog is already
        // up.
        ActivityController<? extends Activity> controller = Host.launch();
        assertEquals(APP_REQUIRED, Host.dialog());
        assertEquals(STORE, ok(controller.get()));
        // Unlike the registration dialogs, OK here opens the store but keeps the screen.
        assertFalse(controller.get().isFinishing());
        assertNull(Host.dialog());
        // Pausing and resuming shows the dialog again, so the check runs on each resume.
        controller.pause().resume();
        assertEquals(APP_REQUIRED, Host.dialog());
    }

    /** Starts the app without, then with, the companion's launch intent: the dialog, then OK leaving the screen. */
    private Activity okLeavesForStoreOrCompanion(String registration, String dialog) throws Exception {
        Activity activity = null;
        // Without a launch intent OK falls back to the store; the second round reinstalls the
        // companion with one, and OK then starts its package.
        for (boolean launchable : new boolean[] {false, true}) {
            register(registration, launchable);
            activity = Host.start();
            assertEquals(dialog, Host.dialog());
            assertEquals(launchable ? CompanionApp.PACKAGE : STORE, ok(activity));
            assertTrue(activity.isFinishing());
        }
        return activity;
    }

    @Test
    public void unregisteredDeviceSendsUserToCompanionOrStore() throws Exception {
        okLeavesForStoreOrCompanion("", "Branotec player registration required: Please go back to the Branotec app to register this device.");
    }

    @Test
    public void registeredDeviceShowsPlayerFromServer() throws Exception {
        register(",device_id:D1", true);
        Activity activity = Host.start();
        assertNull(Host.dialog());
        assertEquals("D1 Lobby 2026-12-01", text(activity, R.id.lblDeviceID) + " " + text(activity, R.id.txtDeviceName) + " " + text(activity, R.id.lblLastActive));
        assertTrue(checked(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpdate).getVisibility());
        MyApplication session = MyApplication.getInstance();
        // Key, secret and token come from the companion's stored registration, the name from the
        // server's reply.
        assertEquals("k s t Lobby", session.getAPIKey() + " " + session.getAPISecret() + " " + session.getAccessToken() + " " + session.getPlayer().getName());
    }

    @Test
    public void badBusinessJsonKeepsPreviousSession() throws Exception {
        register(",device_id:D1", true);
        Host.start();
        // The business entry becomes truncated JSON and the token changes; the check below expects
        // k s t, so the new token is ignored too when the business cannot be parsed.
        app.createPackageContext(CompanionApp.PACKAGE, 0).getSharedPreferences("BRANOTEC_APP_PREFERENCES", Context.MODE_PRIVATE)
                .edit().putString("business", "{api_key:").putString("access_token", "new").commit();
        Host.start();
        MyApplication session = MyApplication.getInstance();
        assertEquals("k s t", session.getAPIKey() + " " + session.getAPISecret() + " " + session.getAccessToken());
    }

    @Test
    public void invalidTokenShowsDetailAndSendsUserToCompanionOrStore() throws Exception {
        Activity activity = okLeavesForStoreOrCompanion(",device_id:D1,device_name:Desk,access_token:old", "Invalid access token.");
        assertEquals("Desk", text(activity, R.id.txtDeviceName));
    }

    @Test
    public void unknownDeviceStaysOnScreenAndCannotSave() throws Exception {
        register(",device_id:D9", true);
        Activity activity = Host.start();
        // With the device unknown to the server, the name field falls back to the device model.
        assertEquals(Build.MODEL, text(activity, R.id.txtDeviceName));
        assertEquals("Device has not yet registered.", Host.dialog());
        assertNull(ok(activity));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btnSave).performClick();
        Host.await();
        assertEquals("Cannot save player info: Device has not yet registered.", Host.dialog());
    }

    @Test
    public void unreachableServerEndsInDialog() throws Exception {
        // With the server stopped no HTTP response arrives, which gives ServerResponse's
        // unreachable detail.
        server.stop();
        register(",device_id:D1", true);
        Host.start();
        assertEquals("Cannot reach the server.", Host.dialog());
    }

    @Test
    public void saveRefusesBlankNameAndSendsTrimmedNameAndSwitch() throws Exception {
        register(",device_id:D1", true);
        Activity activity = Host.start();
        TextView name = activity.findViewById(R.id.txtDeviceName);
        name.setText("   ");
        activity.findViewById(R.id.btnSave).performClick();
        Host.await();
        assertEquals("Player name cannot be blank.", Host.dialog());
        name.setText("  Hall  ");
        ((Switch) activity.findViewById(R.id.switchRegularPortrait)).setChecked(false);
        activity.findViewById(R.id.btnSave).performClick();
        Host.await();
        assertEquals("Player info saved.", Host.dialog());
        // Starting again reads the player back from the server, showing that the name was sent
        // trimmed and the switch as off.
        activity = Host.start();
        assertEquals("Hall", text(activity, R.id.txtDeviceName));
        assertFalse(checked(activity));
    }

    @Test
    public void updateOpensStoreOnlyForNewerServiceVersion() throws Exception {
        register(",device_id:D1", true);
        Activity activity = Host.start();
        activity.findViewById(R.id.btnUpdate).performClick();
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        // The server reads this same data object on each request, so the next start sees version
        // 1.
        data.put("current_app_service_version", 1);
        assertEquals(View.INVISIBLE, Host.start().findViewById(R.id.btnUpdate).getVisibility());
    }

    @Test
    public void backWhileLoadingClosesScreen() throws Exception {
        register(",device_id:D1", true);
        synchronized (data) { // holds the server's reply back
            Activity activity = Host.launch().get();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            progress.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void applicationSharesQueueAndImageCacheAndCancelsRequests() {
        MyApplication application = MyApplication.getInstance();
        assertSame(application.getRequestQueue(), application.getRequestQueue());
        // The key matches Volley ImageLoader's cache key for width 0, height 0 and its default
        // CENTER_INSIDE scale type, so isCached finds the bitmap under the plain URL.
        application.getLruBitmapCache().putBitmap("#W0#H0#S" + ImageView.ScaleType.CENTER_INSIDE.ordinal() + "http://x/a.png",
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
        assertTrue(application.getImageLoader().isCached("http://x/a.png", 0, 0));
        Request<String> tagged = new StringRequest(application.getAPIHostname(), null, null);
        Request<String> untagged = new StringRequest(application.getAPIHostname(), null, null);
        application.addToRequestQueue(tagged, "tag");
        application.addToRequestQueue(untagged);
        // Cancelling by tag leaves the untagged request; cancelAllRequest then cancels it too.
        application.cancelPendingRequests("tag");
        assertTrue(tagged.isCanceled() && !untagged.isCanceled());
        application.cancelAllRequest();
        assertTrue(untagged.isCanceled());
    }
}
