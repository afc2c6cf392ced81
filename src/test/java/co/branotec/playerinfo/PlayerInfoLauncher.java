package co.branotec.playerinfo;

import android.app.Activity;
import android.app.Application;
import android.widget.Switch;
import android.widget.TextView;

import api.ApiServer;
import companion.CompanionApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** Starts the app against the stand-ins in stubs/ and prints its screen: README says how. */
@RunWith(RobolectricTestRunner.class)
public class PlayerInfoLauncher {

    @Test
    public void start() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("data", "stubs/players.json")))));
        Application app = RuntimeEnvironment.getApplication();
        // The server listens on the app's own api_hostname, so the app's requests reach it.
        ApiServer server = new ApiServer(data, app.getString(R.string.api_hostname));
        try {
            if (data.has("companion"))
                CompanionApp.install(app, data.getJSONObject("companion"), true);
            Activity activity = Host.start();
            print(activity);
            if (System.getProperty("save") != null) {
                ((TextView) activity.findViewById(R.id.txtDeviceName)).setText(System.getProperty("save"));
                activity.findViewById(R.id.btnSave).performClick();
                Host.await();
                System.out.println("After Save: " + Host.dialog());
                print(Host.start());
            }
        } finally {
            // Stopped in finally so the port is freed even when the run fails.
            server.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("Device ID: " + ((TextView) activity.findViewById(R.id.lblDeviceID)).getText()
                + "\nName: " + ((TextView) activity.findViewById(R.id.txtDeviceName)).getText()
                + "\nLast active: " + ((TextView) activity.findViewById(R.id.lblLastActive)).getText()
                + "\nRegular portrait: " + ((Switch) activity.findViewById(R.id.switchRegularPortrait)).isChecked()
                + "\nUpdate shown: " + activity.findViewById(R.id.btnUpdate).isShown()
                + "\nDialog: " + Host.dialog());
    }
}
