/*
 * Shows and edits this device's player record, using registration data that a companion app with
 * package co.branotec keeps in its shared preferences. On every resume it reads that package's
 * preferences for the device ID, name, business and access token, and loads the business and token
 * into the MyApplication singleton. It then calls Player.getInfo to fill the name, last-active
 * time, portrait switch and update button from the server. The save button sends the trimmed name
 * and switch state through Player.saveInfo and shows the result in a dialog. When the companion
 * app is missing, unregistered or its token is rejected, the user is sent to that app or its store
 * listing.
 */
package co.branotec.playerinfo;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.branotec.playerinfo.application.MyApplication;
import co.branotec.playerinfo.model.Business;
import co.branotec.playerinfo.model.Player;
import co.branotec.playerinfo.model.ServerResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private TextView mLblDeviceID, mLblLastActive;
    private EditText mTxtDeviceName;
    private Button mBtnSave, mBtnUpdate;
    private Switch mSwitchRegularPortrait;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.mLblDeviceID           = findViewById(R.id.lblDeviceID);
        this.mLblLastActive         = findViewById(R.id.lblLastActive);
        this.mTxtDeviceName         = findViewById(R.id.txtDeviceName);
        this.mBtnSave               = findViewById(R.id.btnSave);
        this.mBtnUpdate             = findViewById(R.id.btnUpdate);
        this.mSwitchRegularPortrait = findViewById(R.id.switchRegularPortrait);

        // Stays hidden until a successful getInfo reports an app version older than the current
        // service version.
        this.mBtnUpdate.setVisibility(View.INVISIBLE);

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setTitle("Loading...");
        this.progressDialog.setCanceledOnTouchOutside(false);
        // Touch outside is disabled, so only a cancel such as the back key reaches this listener,
        // which hides the dialog and closes the activity.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                showProgress(false);
                finish();
            }
        });

        // Opens the companion package's store listing and finishes this activity, so the next
        // launch runs onResume and reads the preferences again.
        this.mBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=co.branotec"));
                startActivity(intent);
                finish();
            }
        });

        this.mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Whitespace-only input counts as blank. For example, "   " trims to "", so the
                // alert shows and no request is sent.
                if(mTxtDeviceName.getText().toString().trim().equals("")){
                    new AlertDialog.Builder(MainActivity.this)
                        .setMessage(R.string.player_name_cannot_be_blank)
                        .setPositiveButton("OK", null)
                        .show();
                    return;
                }

                // The device ID is taken from the label that onResume filled. The name is sent
                // trimmed, so " Lobby TV " is saved as "Lobby TV".
                Player.saveInfo(MainActivity.this, mLblDeviceID.getText().toString(), mTxtDeviceName.getText().toString().trim(), mSwitchRegularPortrait.isChecked(), new Player.OnSaveInfoResponseListener() {
                    @Override
                    public void onEvent(ServerResponse error) {
                        // A null ServerResponse is the success signal. Otherwise its detail text
                        // is shown under the failure title.
                        if (error == null){
                            new AlertDialog.Builder(MainActivity.this)
                                    .setMessage(R.string.save_info_success)
                                    .setPositiveButton("OK", null)
                                    .show();
                        }else{
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.cannot_save_player_info)
                                    .setMessage(error.getDetail())
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, not only on creation, so coming back from the companion app
        // after registering re-reads its preferences and refreshes the screen.
        try {
            // createPackageContext throws NameNotFoundException when the companion package is not
            // installed. That jumps to the catch block below and skips everything else here.
            Context context = createPackageContext("co.branotec", Context.CONTEXT_IGNORE_SECURITY);
            SharedPreferences prefs = context.getSharedPreferences("BRANOTEC_APP_PREFERENCES", Context.MODE_PRIVATE);
            // A missing key and an empty value both read as "" and are treated as not registered.
            // The dialog is not cancelable, so OK is the only way out.
            if (prefs.getString("device_id", "").equals("")){
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.branotec_player_registration_required)
                        .setMessage(R.string.please_back_to_branotec_app_to_register)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PackageManager manager = getPackageManager();
                                try {
                                    // getLaunchIntentForPackage returns null when the package has
                                    // no launchable activity. In that case the store listing opens
                                    // instead.
                                    Intent i = manager.getLaunchIntentForPackage("co.branotec");
                                    if (i == null) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=co.branotec"));
                                        startActivity(intent);
                                        finish();
                                        return;
                                    }
                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(i);
                                    finish();

                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();

            }else{
                mLblDeviceID.setText(prefs.getString("device_id", ""));
                // With no saved name, the field is prefilled with the device model. A later
                // successful getInfo replaces it with the server's name.
                if (!prefs.contains("device_name"))
                    mTxtDeviceName.setText(Build.MODEL);
                else
                    mTxtDeviceName.setText(prefs.getString("device_name", Build.MODEL));

                // The business must be loaded before getInfo, because setBusiness also sets the
                // API key and secret. If the JSON fails to parse, the exception skips the
                // setAccessToken line, so the token is not loaded either.
                if (prefs.contains("business")){
                    try {
                        MyApplication.getInstance().setBusiness(Business.convertToObject(new JSONObject(prefs.getString("business","{}"))));
                        MyApplication.getInstance().setAccessToken(prefs.getString("access_token",""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Server values overwrite the name read from preferences.
                Player.getInfo(this, mLblDeviceID.getText().toString(), true, new Player.OnPlayerInfoResponseListener() {
                    @Override
                    public void onEvent(Player player, ServerResponse error) {
                        if(error == null){
                            mTxtDeviceName.setText(player.getName());
                            mLblLastActive.setText(player.getLast_active());

                            // Any nonzero regular_portrait value, not just 1, turns the switch on.
                            if (player.getRegular_portrait() == 0)
                                mSwitchRegularPortrait.setChecked(false);
                            else
                                mSwitchRegularPortrait.setChecked(true);

                            // For example, app_version 3 with current_app_service_version 4 shows
                            // the update button. Equal or higher versions hide it again.
                            if (player.getApp_version() < player.getCurrent_app_service_version()){
                                mBtnUpdate.setVisibility(View.VISIBLE);
                            }else{
                                mBtnUpdate.setVisibility(View.INVISIBLE);
                            }
                        }else{
                            new AlertDialog.Builder(MainActivity.this)
                                    .setMessage(error.getDetail())
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Only the invalid-token code redirects to the
                                            // companion app. Any other error just closes the
                                            // dialog and leaves the screen as it is.
                                            if (MyApplication.ServiceErrorCode.INVALID_ACCESS_TOKEN.equals(error.getCode())){
                                                PackageManager manager = getPackageManager();
                                                try {
                                                    Intent i = manager.getLaunchIntentForPackage("co.branotec");
                                                    if (i == null) {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=co.branotec"));
                                                        startActivity(intent);
                                                        finish();
                                                        return;
                                                    }
                                                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                                                    startActivity(i);
                                                    finish();
                                                } catch (ActivityNotFoundException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Unlike the other redirects, this one does not finish the activity. Returning to it
            // runs onResume again, which shows this dialog again while the package is still
            // absent.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.branotec_app_required)
                    .setMessage(R.string.please_download_branotec_app)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=co.branotec"));
                            startActivity(intent);
                        }
                    })
                    .setCancelable(false)
                    .show();
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the shared progress dialog only when its current state differs, and does
     * nothing if it was never created. Any exception from show or dismiss is caught and logged,
     * not thrown.
     */
    public void showProgress(boolean isShow){
        if (this.progressDialog == null)
            return;

        try{
            if (isShow){
                if (!this.progressDialog.isShowing())
                    this.progressDialog.show();
            }else{
                if (this.progressDialog.isShowing()){
                    this.progressDialog.dismiss();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
