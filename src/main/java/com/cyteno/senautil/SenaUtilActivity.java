/*
 * Gates app start behind runtime permissions and a terms-of-use screen, then hands over to
 * MainActivity. On each resume before the first hand-off, checkPermission collects missing
 * permissions into a queue. getPermission then asks for them one at a time, and each result
 * callback either asks for the next or calls doPostCreate. doPostCreate reads the stored
 * acceptance from SharedPreferences and either starts MainActivity after a one-second delay or
 * shows the terms and privacy pages. On that screen Accept stores the acceptance and continues,
 * and Decline finishes the activity. The static checkPermissionCalled and MainActivity's static
 * terms fields are shared with later instances and with MainActivity.
 */
package com.cyteno.senautil;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyteno.senasnowsportsutil.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SenaUtilActivity extends Activity {
    ImageView ivIntro;
    ProgressBar progressBar;

    LinearLayout llTermsOfUse;

    WebView wvTermsOfUse;
    WebView wvPrivacyPolicy;

    CheckBox cbTermsOfUse;
    Button btAccept;
    Button btDecline;

    /**
     * Guards the page loading in redrawTermsOfUse so it runs once per doPostCreate; later calls
     * from the checkbox only refresh the Accept button.
     */
    boolean redrawTermsOfUseCalled;

    /**
     * Static, so it outlives this instance; once set, later onResume calls skip the permission
     * check and go straight to doPostCreate, unless this instance has asked for permissions.
     */
    private static boolean checkPermissionCalled;

    /**
     * Request code matched in onRequestPermissionsResult; SUBACTIVITY_WRITE_SETTINGS is matched in
     * onActivityResult instead.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
    private static final int SUBACTIVITY_WRITE_SETTINGS = 2;

    /**
     * Queue of permission names still to ask for, filled by checkPermission and consumed from the
     * front by getPermission.
     */
    private List<String> missingPermissions = new ArrayList<>();

    /**
     * Set by the first request; from then on the result callbacks, not onResume, lead on to the
     * next request or to doPostCreate.
     */
    private boolean permissionRequested;

    /**
     * Adds every permission that is not yet granted to missingPermissions.
     *
     * @return true if all checked permissions are granted
     */
    protected boolean checkPermission() {
        boolean ret = true;

        // Below API 23 nothing is checked, so the method returns true with the queue untouched and
        // onResume goes straight to doPostCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                missingPermissions.add("android.permission.INTERNET");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                missingPermissions.add("android.permission.ACCESS_FINE_LOCATION");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                missingPermissions.add("android.permission.ACCESS_COARSE_LOCATION");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                missingPermissions.add("android.permission.ACCESS_NETWORK_STATE");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH") != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                missingPermissions.add("android.permission.BLUETOOTH");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_ADMIN") != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                missingPermissions.add("android.permission.BLUETOOTH_ADMIN");
            }
            if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                ret = false;
                missingPermissions.add("android.permission.CAMERA");
            }
        }

        return ret;
    }

    /**
     * Requests the first missing permission and removes it from missingPermissions.
     */
    public void getPermission() {
        // Only one permission goes into each request. Callers check that the queue is non-empty
        // first, because get(0) on an empty list throws IndexOutOfBoundsException.
        String[] permission = new String[1];

        permission[0] = missingPermissions.get(0);
        missingPermissions.remove(0);
        permissionRequested = true;

        // WRITE_SETTINGS is not granted through the runtime dialog, so this opens the system
        // settings screen for this package and the chain continues in onActivityResult.
        if (permission[0].equals("android.permission.WRITE_SETTINGS")) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, SUBACTIVITY_WRITE_SETTINGS);
        } else {
            ActivityCompat.requestPermissions(SenaUtilActivity.this, permission, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    private void doPostCreateReally() {
        // The Handler binds to the calling thread's looper, the main thread here, so the Runnable
        // runs on the UI thread after 1000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intentMainPage = new Intent(SenaUtilActivity.this, MainActivity.class);

                startActivity(intentMainPage);

                finish();
            }
        }, 1000);

        // Set at once, before the delayed start fires, so any resume in that second goes straight
        // to doPostCreate instead of re-checking permissions.
        checkPermissionCalled = true;
    }

    private void doPostCreate() {
        // The preferences file is named by the app_name string; missing keys default to version 0
        // and not accepted, so with nothing stored the terms are shown.
        SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.app_name).toString(), Activity.MODE_PRIVATE);

        // 약관 화면 보여주기 여부를 결정한다
        MainActivity.termsAndConditionsVersion = sharedPreferences.getInt("KeyTermsAndConditionsVersion", 0);
        MainActivity.termsAndConditionsAccepted = sharedPreferences.getBoolean("KeyTermsAndConditionsAccepted", false);

        // Cleared so that redrawTermsOfUse reloads both pages on this pass.
        redrawTermsOfUseCalled = false;

        // The screen is skipped only when acceptance is stored with version exactly 1; for
        // example, a stored version of 0 with accepted true still shows it.
        if(MainActivity.termsAndConditionsAccepted && MainActivity.termsAndConditionsVersion == 1) {
            // 보여주지 않는다
            doPostCreateReally();
        } else {
        	// 보여준다
            // 약관 화면 실행
            redrawTermsOfUse();
        }
    }

    /**
     * Reports whether the asset can be opened: any exception from open gives false, and an opened
     * stream is closed in finally.
     */
    public boolean existInAssetsWith(String _fileNameWithExtension) {
        AssetManager assetManager = getResources().getAssets();
        InputStream is = null;
        boolean bRet = false;

        try {
            is = assetManager.open(_fileNameWithExtension);
            bRet = true;
        } catch (Exception ignored) {
        } finally {
            if(is != null)   try{is.close();} catch(Exception ignored) {}
        }

        return bRet;
    }

    /**
     * Called after Accept, so the intro image and progress bar stay visible during the delay
     * before MainActivity starts.
     */
    public void redrawIntro() {
        llTermsOfUse.setVisibility(View.GONE);
        ivIntro.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void redrawTermsOfUse() {
        ivIntro.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        // Skipped on checkbox clicks once loaded, so ticking the box does not reload the pages or
        // reset their scroll.
        if(!redrawTermsOfUseCalled) {
            String sLang = MainActivity.getLanguageString(SenaUtilActivity.this);

            // The language string is formatted into the resource pattern; if existInAssetsWith
            // finds no such asset, the plain default file is loaded instead, and the privacy page
            // below follows the same rule.
            String sResource = String.format(getResources().getString(R.string.terms_of_use_file_name_language), sLang);
            String sFileName;

            if(!existInAssetsWith(sResource)) {
                sFileName = getResources().getString(R.string.terms_of_use_file_name);
            } else {
                sFileName = sResource;
            }

            wvTermsOfUse.loadUrl("file:///android_asset/" + sFileName);

            sResource = String.format(getResources().getString(R.string.privacy_policy_file_name_language), sLang);

            if(!existInAssetsWith(sResource)) {
                sFileName = getResources().getString(R.string.privacy_policy_file_name);
            } else {
                sFileName = sResource;
            }

            wvPrivacyPolicy.loadUrl("file:///android_asset/" + sFileName);

            // Half a second after both loadUrl calls, both views are scrolled back to the top.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wvTermsOfUse.scrollTo(0, 0);
                    wvPrivacyPolicy.scrollTo(0, 0);
                }
            }, 500);

            redrawTermsOfUseCalled = true;
        }

        // Accept is enabled exactly when the checkbox is ticked; this runs on every call, so each
        // checkbox click re-syncs it.
        if ( cbTermsOfUse.isChecked() == true ) {
            btAccept.setEnabled(true);
        } else {
            btAccept.setEnabled(false);
        }

        llTermsOfUse.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView; Android throws if a window feature is
        // requested after content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_sena_util);

        ivIntro = (ImageView) findViewById(R.id.iv_intro);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar_intro);

        llTermsOfUse = (LinearLayout) findViewById(R.id.ll_intro_terms_of_use);

        wvTermsOfUse = (WebView) findViewById(R.id.wv_intro_terms_of_use);
        wvPrivacyPolicy = (WebView) findViewById(R.id.wv_intro_privacy_policy);

        cbTermsOfUse = (CheckBox) findViewById(R.id.cb_intro_terms_of_use);
        // Each click goes through redrawTermsOfUse, whose guard limits it to updating the Accept
        // button.
        cbTermsOfUse.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                redrawTermsOfUse();
            }
        });

        btAccept = (Button) findViewById(R.id.bt_intro_terms_of_use_accept);
        btAccept.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                // Stored in SharedPreferences too, so doPostCreate on a later run skips the terms.
                MainActivity.termsAndConditionsAccepted = true;
                MainActivity.termsAndConditionsVersion = 1;
                getSharedPreferences(getText(R.string.app_name).toString(), Activity.MODE_PRIVATE).edit()
                        .putInt("KeyTermsAndConditionsVersion", 1).putBoolean("KeyTermsAndConditionsAccepted", true).apply();

                // Switches back to the intro view while doPostCreateReally's one-second delay
                // runs.
                redrawIntro();
                doPostCreateReally();
            }
        });

        btDecline = (Button) findViewById(R.id.bt_intro_terms_of_use_decline);
        btDecline.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                // Declining finishes without saving anything, so the terms are shown again on the
                // next launch.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first pass, a failed check requests the first missing permission, and
        // doPostCreate waits for the result callbacks; the resumes after their dialogs do nothing.
        if(permissionRequested) {
            return;
        }
        // Once a previous pass reached doPostCreateReally, permissions are not re-checked and
        // doPostCreate runs directly.
        if(!checkPermissionCalled) {
            if (checkPermission() == false) {
                // checkPermission returning false means at least one name was added, so this size
                // check holds on this first pass.
                if (missingPermissions.size() > 0) {
                    getPermission();
                }
            } else {
                doPostCreate();
            }
        } else {
            doPostCreate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // grantResults is never read: whether the user granted or denied, the chain moves on to
        // the next queued permission or to doPostCreate.
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Runs once per returned name, which is one with the single-name requests from
                // getPermission; an empty permissions array runs no iteration, so neither branch
                // is taken.
                for (int i = permissions.length - 1; i >= 0; i--) {
                    if(missingPermissions.size() > 0) {
                        getPermission();
                    } else {
                        doPostCreate();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * resultCode and data are ignored; returning from the settings screen simply continues the
     * queue.
     */
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case SUBACTIVITY_WRITE_SETTINGS:
                if(missingPermissions.size() > 0) {
                    getPermission();
                } else {
                    doPostCreate();
                }
                break;
            default:
                break;
        }
    }
}
