/*
 * Builds the main screen from bundled JSON and stored preferences, picks the headset from the
 * phone's bonded Bluetooth devices, and connects to it on a background thread. onCreate first
 * loads SenaUtilData and copies the icon assets into the files folder. It then selects the first
 * bonded device whose name starts with a model name, adds it to the saved devices, starts
 * ThreadConnect, and fills the slide menu and the saved-device list. The one data object is shared
 * by both adapters and every listener, and onPause writes it back to preferences. actionEnabled
 * reports whether the background socket is connected, and mode switches between page 5 and page 6.
 */
package com.cyteno.senautil;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteno.senasnowsportsutil.R;
import com.cyteno.senautil.adapter.SenaUtilArrayAdapterDeviceListSavedDevices;
import com.cyteno.senautil.adapter.SenaUtilArrayAdapterSlideMenuMenus;
import com.cyteno.senautil.data.SenaUtilBluetoothDeviceSaved;
import com.cyteno.senautil.data.SenaUtilData;
import com.cyteno.senautil.data.SenaUtilSlideMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.UUID;

/**
 * Main screen: the slide menu and the device list page of saved headsets, connected to the
 * headset found among the phone's bonded Bluetooth devices.
 */
public class MainActivity extends Activity {
    public static int termsAndConditionsVersion;
    public static boolean termsAndConditionsAccepted;

    /**
     * The serial port profile, which the headset speaks over RFCOMM.
     */
    private static final UUID UUID_SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Starts false; each click on the menu button flips it and shows or hides lvSlideMenu to
     * match.
     */
    public boolean isSlideMenuExpanded;

    /**
     * The page shown: 5 the device list page, 6 the group setting page.
     */
    public int mode;

    /**
     * The date format of the saved dates, 0, 1 or 2; set by the date-format dialog.
     */
    public int dateFormat = 0;

    /**
     * Stays null when no bonded device matched a model, so onDestroy and actionEnabled check for
     * null first.
     */
    public ThreadConnect threadConnect;

    /**
     * Both adapters get this same object through setData, so any change made to it here is what
     * they draw after notifyDataSetChanged.
     */
    SenaUtilData data = new SenaUtilData();
    SharedPreferences sharedPreferences;

    /**
     * Rows in display order: the selected model's menus come first, with a type-5 menu spread into
     * one row per category, then three fixed rows.
     */
    ArrayList<SenaUtilSlideMenu> slideMenus = new ArrayList<>();
    SenaUtilArrayAdapterSlideMenuMenus adapterSlideMenu;
    SenaUtilArrayAdapterDeviceListSavedDevices adapterSavedDevices;

    ListView lvSlideMenu;
    ListView lvSavedDevices;
    LinearLayout llDeviceList;
    TextView tvGroupSetting;

    /**
     * @return the language code of the device's locale, such as "en"
     */
    public static String getLanguageString(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The preferences file is named after the app_name string; load reads it here and save
        // writes it in onPause.
        sharedPreferences = getSharedPreferences(getText(R.string.app_name).toString(), Activity.MODE_PRIVATE);

        try {
            // The "\A" delimiter makes Scanner return the whole asset as one token; an empty asset
            // makes next() throw, which ends in the RuntimeException below.
            data.load(new Scanner(getAssets().open("sena_util_data.json")).useDelimiter("\\A").next(), sharedPreferences);

            // The slide menu decodes the icons from the files folder
            for (String fileName : getAssets().list("icons")) {
                File file = new File(getFilesDir(), fileName);
                // An existing copy is never overwritten, so a changed asset with an unchanged name
                // keeps the old file.
                if (!file.exists()) {
                    try (InputStream is = getAssets().open("icons/" + fileName); OutputStream os = new FileOutputStream(file)) {
                        byte[] buffer = new byte[1024];
                        // The loop ends when read returns -1 at the end of the asset.
                        for (int n; (n = is.read(buffer)) > 0; )
                            os.write(buffer, 0, n);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here (missing asset, malformed JSON) stops the activity rather than
            // running with partial data.
            throw new RuntimeException(e);
        }

        // The headset is the first bonded device whose name starts with a model's name
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            for (int i = 0; i < data.senaDevices.size(); i++) {
                // The -1 check makes the first match win; later devices and models are still
                // looped over but ignored. Example: with models [ALPINE10, SLOPE5] and bonded
                // "SLOPE5 Red", i=1 is chosen. Devices with a null name are skipped.
                if (data.deviceIndexSelected == -1 && device.getName() != null && device.getName().startsWith(data.senaDevices.get(i).name)) {
                    data.deviceIndexSelected = i;
                    data.bluetoothDevice.deviceName = device.getName();
                    data.bluetoothDevice.deviceBDAddress = device.getAddress();
                }
            }
        }

        // Without a match there is no saved entry, no connection thread, and the slide menu holds
        // only the three fixed rows.
        if (data.deviceIndexSelected > -1) {
            // An address already saved (compared ignoring case) is skipped, so a headset keeps the
            // date of its first save.
            data.saveBluetoothDevice(System.currentTimeMillis());

            // run reads data.bluetoothDevice.deviceBDAddress, so the thread must start after the
            // selection above.
            threadConnect = new ThreadConnect();
            threadConnect.start();

            // A menu of type 5 gives one row per device setting category
            ArrayList<SenaUtilData.SenaDeviceMenu> deviceMenus = data.senaDevices.get(data.deviceIndexSelected).deviceMenus;
            for (int i = 0; i < deviceMenus.size(); i++) {
                // menuIndex comes from the JSON and indexes data.menus; a value out of range
                // throws here.
                if (data.menus.get(deviceMenus.get(i).menuIndex).type == 5) {
                    for (int j = 0; j < data.deviceSettingCategories.size(); j++)
                        slideMenus.add(new SenaUtilSlideMenu(i, j));
                } else {
                    // Category -1 marks a plain menu row rather than a settings category.
                    slideMenus.add(new SenaUtilSlideMenu(i, -1));
                }
            }
        }

        // These three rows are added whether or not a headset was found.
        slideMenus.add(new SenaUtilSlideMenu(SenaUtilSlideMenu.SLIDE_MENU_INDEX_SPM, SenaUtilSlideMenu.SLIDE_MENU_INDEX_TERMS_OF_USE));
        slideMenus.add(new SenaUtilSlideMenu(SenaUtilSlideMenu.SLIDE_MENU_INDEX_SPM, SenaUtilSlideMenu.SLIDE_MENU_INDEX_PRIVACY_POLICY));
        slideMenus.add(new SenaUtilSlideMenu(SenaUtilSlideMenu.SLIDE_MENU_INDEX_SPM, SenaUtilSlideMenu.SLIDE_MENU_INDEX_PROFILE));

        adapterSlideMenu = new SenaUtilArrayAdapterSlideMenuMenus(this, R.layout.row_slide_menu_menus, slideMenus);
        adapterSlideMenu.setData(data);

        lvSlideMenu = (ListView) findViewById(R.id.lv_slide_menu);
        lvSlideMenu.setAdapter(adapterSlideMenu);
        lvSlideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SenaUtilSlideMenu slideMenu = slideMenus.get(position);
                // Returns -1 when no model is selected, so the click then only moves the
                // highlight.
                int index = data.getMenuIndexWithSenaDeviceMenuIndex(slideMenu.menuIndex);

                // Opening a quick start guide (type 3) or manual (type 4) stores its URL, which
                // clears the "new" badge
                if (index != -1 && (data.menus.get(index).type == 3 || data.menus.get(index).type == 4)) {
                    // Category rows belong to a type-5 menu, so only guide and manual rows reach
                    // this lookup.
                    String url = data.senaDevices.get(data.deviceIndexSelected).deviceMenus.get(slideMenu.menuIndex).basicURL;

                    // Both URL lists are indexed by model and are written to preferences by save
                    // in onPause.
                    if (data.menus.get(index).type == 3)
                        data.currentQuickStartGuideURLs.set(data.deviceIndexSelected, url);
                    else
                        data.currentManualURLs.set(data.deviceIndexSelected, url);

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }

                // Runs for every row, so the pressed highlight follows the last click whether or
                // not a URL was opened.
                adapterSlideMenu.setIndexDown(position);
                adapterSlideMenu.notifyDataSetChanged();
            }
        });

        Button btMenu = (Button) findViewById(R.id.bt_main_menu);
        btMenu.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                isSlideMenuExpanded = !isSlideMenuExpanded;
                lvSlideMenu.setVisibility(isSlideMenuExpanded ? View.VISIBLE : View.GONE);
            }
        });

        // The adapter wraps the same list object as data.bluetoothDevicesSaved, so adds and
        // deletes in data appear after notifyDataSetChanged.
        adapterSavedDevices = new SenaUtilArrayAdapterDeviceListSavedDevices(this, R.layout.row_device_list_saved_devices, data.bluetoothDevicesSaved);
        adapterSavedDevices.setData(data);

        lvSavedDevices = (ListView) findViewById(R.id.lv_device_list_saved_devices);
        lvSavedDevices.setAdapter(adapterSavedDevices);

        // Switches the rows' test icons (mode 0) and delete icons (mode 1)
        Button btMode = (Button) findViewById(R.id.bt_device_list_mode);
        btMode.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                // 1 - x toggles between the two values: 0 becomes 1, and 1 becomes 0.
                data.deviceListActiveSavedDeviceMode = 1 - data.deviceListActiveSavedDeviceMode;
                adapterSavedDevices.notifyDataSetChanged();
            }
        });

        llDeviceList = (LinearLayout) findViewById(R.id.ll_device_list);
        tvGroupSetting = (TextView) findViewById(R.id.tv_group_setting);

        // Must come after llDeviceList and tvGroupSetting are looked up, because it sets their
        // visibility.
        moveToDeviceListPage();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause keeps renames, deletes and opened URLs even if the process is
        // later killed without onDestroy.
        data.save(sharedPreferences);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a socket that has finished connecting is closed here.
        if (threadConnect != null)
            threadConnect.close();
    }

    @Override
    public void onBackPressed() {
        // From the group page, Back returns to the device list instead of leaving the activity.
        if (mode == 6)
            moveToDeviceListPage();
        else
            super.onBackPressed();
    }

    /**
     * The row buttons work only while the headset is connected.
     */
    public boolean actionEnabled() {
        // False before the thread connects, after a failed connect, and after close.
        return threadConnect != null && threadConnect.socket != null && threadConnect.socket.isConnected();
    }

    public void moveToDeviceListPage() {
        mode = 5;

        // Rows are redrawn because group or mode state may have changed while the other page was
        // shown.
        adapterSavedDevices.notifyDataSetChanged();
        tvGroupSetting.setVisibility(View.GONE);
        llDeviceList.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the group setting page: the names of the devices in the intercom setting being edited.
     */
    public void moveToGroupSettingPage(boolean animated) {
        mode = 6;

        String names = "";
        // Each name is followed by a newline: one device gives "ALPINE10 Blue\n", and an empty
        // group gives "".
        for (SenaUtilBluetoothDeviceSaved device : data.intercomSettingEditing)
            names += data.getBluetoothDeviceName(device) + "\n";

        tvGroupSetting.setText(names);
        llDeviceList.setVisibility(View.GONE);
        tvGroupSetting.setVisibility(View.VISIBLE);
    }

    /**
     * Dialog 4 renames the saved device at data.deviceListDeviceIndexSelected.
     */
    public void openEditTextDialog(final int dialogId, String title, String message, int iconId, String positiveButton,
                                   String negativeButton, String text, String hint, String neutralButton) {
        final EditText editText = new EditText(this);
        editText.setText(text);
        editText.setHint(hint);

        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(iconId).setView(editText)
                .setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Other dialog ids close without effect; for id 4,
                        // deviceListDeviceIndexSelected must point at a saved device when the
                        // dialog is confirmed.
                        if (dialogId == 4) {
                            // An empty entry is stored as "", and getBluetoothDeviceName then
                            // falls back to the Bluetooth name.
                            data.bluetoothDevicesSaved.get(data.deviceListDeviceIndexSelected).deviceNameGiven = editText.getText().toString();
                            adapterSavedDevices.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(negativeButton, null)
                .setNeutralButton(neutralButton, null)
                .show();
    }

    public String getIconFileNameOfMenuFromIndex(int index) {
        return data.menus.get(index).iconFileName;
    }

    public String getIconPressedFileNameOfMenuFromIndex(int index) {
        return data.menus.get(index).iconPressedFileName;
    }

    public String getCategoryIconFileNameFromDeviceSettingsCategoryIndex(int index, int categoryIndex) {
        return data.deviceSettingCategories.get(categoryIndex).iconFileName;
    }

    public String getCategoryIconPressedFileNameFromDeviceSettingsCategoryIndex(int index, int categoryIndex) {
        return data.deviceSettingCategories.get(categoryIndex).iconPressedFileName;
    }

    /**
     * Opens an RFCOMM socket to the headset and connects, off the main thread; write sends a
     * command to it.
     */
    public class ThreadConnect extends Thread {
        /**
         * Set on the background thread and read on the main thread by actionEnabled, write and
         * close; volatile makes the assignment visible across threads.
         */
        volatile BluetoothSocket socket;

        public void run() {
            try {
                BluetoothSocket bluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(data.bluetoothDevice.deviceBDAddress)
                        .createRfcommSocketToServiceRecord(UUID_SERIAL_PORT);
                bluetoothSocket.connect();
                // Assigned only after connect returns, so the main thread never sees a socket that
                // is still connecting.
                socket = bluetoothSocket;
            } catch (IOException ignored) {
                // Stays unconnected, so actionEnabled keeps the row buttons off
            }
        }

        /**
         * OutputStream.write(int) sends the low 8 bits as one byte; 12 goes out as the single byte
         * 0x0C. socket is null until connected, so callers check actionEnabled first.
         */
        public void write(int command) {
            try {
                socket.getOutputStream().write(command);
            } catch (IOException ignored) {
            }
        }

        public void close() {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
