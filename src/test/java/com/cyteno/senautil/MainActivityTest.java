/*
 * Robolectric tests drive MainActivity through a full start: terms accepted on the intro, one
 * shadow headset bonded, then a restart with a second headset. The saved list therefore holds two
 * devices. Each test then uses the list rows, slide menu, dialogs and socket, and several restart
 * to confirm what onPause stored in preferences. controller and activity are replaced on every
 * start.
 */
package com.cyteno.senautil;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyteno.senasnowsportsutil.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced by each start, so after restart it refers to the new activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Bonds the headset and starts the app from the launcher, the terms already accepted.
     */
    void start(String name, String address) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice(address);
        shadowOf(headset).setName(name);
        // The bonded set holds only this headset, so onCreate's matching selects its model.
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));

        SenaUtilActivity intro = StartApp.launch();
        // The intro is run one second forward on the main looper; the intent it then started is
        // used to build MainActivity.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // setup drives the activity through create, start and resume, so onCreate has already
        // started ThreadConnect.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(intro).getNextStartedActivity()).setup();
        activity = controller.get();
        // Waits for the connect thread, so the socket is set, or left null on failure, before any
        // assertion.
        activity.threadConnect.join();
    }

    /**
     * ALPINE10 (groupable) was saved on an earlier start; SLOPE5 is the headset connected now.
     */
    @Before
    public void setUp() throws Exception {
        SenaUtilActivity intro = StartApp.launch();
        // Terms are accepted on a first launch, before any headset start.
        intro.cbTermsOfUse.performClick();
        intro.btAccept.performClick();
        start("ALPINE10 Blue", "00:11:22:33:44:01");
        // The first start saves ALPINE10 and the restart appends SLOPE5, giving row 0 ALPINE10 and
        // row 1 SLOPE5.
        restart();
    }

    void restart() throws Exception {
        // pause writes preferences and destroy closes the socket, so the next start reads what
        // this one stored.
        controller.pause().stop().destroy();
        // The shadow hands every device one socket, closed now; a new start gets a new one
        ShadowBluetoothDevice.reset();
        start("SLOPE5 Red", "00:11:22:33:44:02");
    }

    View row(ListView listView, int position) {
        // Idling lets the list lay out its rows; getChildAt counts visible children, which match
        // positions only while the list is at the top.
        shadowOf(getMainLooper()).idle();
        return listView.getChildAt(position);
    }

    String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void mainScreenShowsTheConnectedHeadsetSaved() {
        assertEquals(5, activity.mode);
        // ThreadConnect has been joined, so the shadow socket is connected.
        assertTrue(activity.actionEnabled());
        assertEquals(2, activity.lvSavedDevices.getCount());

        View earlier = row(activity.lvSavedDevices, 0);
        View connected = row(activity.lvSavedDevices, 1);
        assertEquals("ALPINE10 Blue", text(earlier, R.id.bt_device_list_saved_devices_device_name));
        assertEquals("SLOPE5 Red", text(connected, R.id.bt_device_list_saved_devices_device_name));
        // dateFormat starts at 0, so today's save date shows as yyyy/MM/dd.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(new Date()), text(connected, R.id.tv_device_list_saved_devices_saved_date));
        assertEquals(View.VISIBLE, earlier.findViewById(R.id.iv_device_list_saved_devices_test).getVisibility());
        assertEquals(View.VISIBLE, earlier.findViewById(R.id.iv_device_list_saved_devices_add).getVisibility());
        // The connected headset's test and add icons are hidden, while the earlier device shows
        // both.
        assertEquals(View.INVISIBLE, connected.findViewById(R.id.iv_device_list_saved_devices_test).getVisibility());
        assertEquals(View.INVISIBLE, connected.findViewById(R.id.iv_device_list_saved_devices_add).getVisibility());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void slideMenuListsTheModelsMenusAndOpensTheGuide() {
        activity.findViewById(R.id.bt_main_menu).performClick();
        assertTrue(activity.isSlideMenuExpanded);
        assertEquals(View.VISIBLE, activity.lvSlideMenu.getVisibility());

        // SLOPE5's guide and manual rows come first, then one row per settings category from its
        // type-5 menu, then the three fixed rows.
        String[] names = {"Quick Start Guide", "User's Guide", "Audio", "Intercom", "Phone", "Terms of use", "Privacy policy", "Profile"};
        assertEquals(names.length, activity.lvSlideMenu.getCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], text(row(activity.lvSlideMenu, i), R.id.tv_slide_menu_menus_name));
        // onCreate copied the icon assets into the files folder.
        assertTrue(new File(activity.getFilesDir(), "ic_menu_guide.png").exists());
        // No guide URL is stored yet, so the new badge shows.
        assertEquals(View.VISIBLE, row(activity.lvSlideMenu, 0).findViewById(R.id.iv_slide_menu_menus_image_new).getVisibility());

        // Clicking stores the guide URL and opens it with ACTION_VIEW.
        activity.lvSlideMenu.performItemClick(row(activity.lvSlideMenu, 0), 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/slope5/quick_start_guide.pdf", intent.getDataString());

        View guide = row(activity.lvSlideMenu, 0);
        assertEquals(activity.getColor(R.color.background_slide_menu_list_view_pressed), ((ColorDrawable) guide.getBackground()).getColor());
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.iv_slide_menu_menus_image_new).getVisibility());
        // Only the guide's URL was stored, so the manual row keeps its badge.
        assertEquals(View.VISIBLE, row(activity.lvSlideMenu, 1).findViewById(R.id.iv_slide_menu_menus_image_new).getVisibility());

        activity.findViewById(R.id.bt_main_menu).performClick();
        assertFalse(activity.isSlideMenuExpanded);
        assertEquals(View.GONE, activity.lvSlideMenu.getVisibility());
    }

    @Test
    public void renameIsShownAndKept() throws Exception {
        row(activity.lvSavedDevices, 0).findViewById(R.id.bt_device_list_saved_devices_device_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the EditText built in openEditTextDialog.
        EditText editText = (EditText) shadowOf(dialog).getView();
        assertEquals("ALPINE10 Blue", editText.getText().toString());

        editText.setText("Team lead");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Team lead", text(row(activity.lvSavedDevices, 0), R.id.bt_device_list_saved_devices_device_name));

        // Surviving a restart shows the name went through onPause save and the next load.
        restart();
        assertEquals("Team lead", text(row(activity.lvSavedDevices, 0), R.id.bt_device_list_saved_devices_device_name));
    }

    @Test
    public void testIconSendsCommand12() throws Exception {
        row(activity.lvSavedDevices, 0).findViewById(R.id.iv_device_list_saved_devices_test).performClick();
        // The shadow socket's sink receives the bytes ThreadConnect.write sends.
        InputStream sink = shadowOf(activity.threadConnect.socket).getOutputStreamSink();
        // Exactly one byte was written, and its value is 12.
        assertEquals(1, sink.available());
        assertEquals(12, sink.read());
    }

    @Test
    public void deleteInDeleteModeIsKept() throws Exception {
        // The mode button flips the rows to delete mode, so the test icon shows the delete
        // drawable.
        activity.findViewById(R.id.bt_device_list_mode).performClick();
        ImageView delete = (ImageView) row(activity.lvSavedDevices, 0).findViewById(R.id.iv_device_list_saved_devices_test);
        assertEquals(R.drawable.selector_delete_button, shadowOf(delete.getDrawable()).getCreatedFromResId());
        delete.performClick();
        assertEquals(1, activity.lvSavedDevices.getCount());

        // After the restart, only SLOPE5 is bonded and it is already saved, so the deleted
        // ALPINE10 does not return.
        restart();
        assertEquals(1, activity.lvSavedDevices.getCount());
        assertEquals("SLOPE5 Red", text(row(activity.lvSavedDevices, 0), R.id.bt_device_list_saved_devices_device_name));
    }

    @Test
    public void addMovesToTheGroupAndBackReturns() {
        // The add icon puts ALPINE10 into the group being edited and opens page 6.
        row(activity.lvSavedDevices, 0).findViewById(R.id.iv_device_list_saved_devices_add).performClick();
        assertEquals(6, activity.mode);
        assertEquals(View.VISIBLE, activity.tvGroupSetting.getVisibility());
        assertEquals("ALPINE10 Blue\n", activity.tvGroupSetting.getText().toString());

        activity.onBackPressed();
        assertEquals(5, activity.mode);
        assertEquals(View.VISIBLE, activity.llDeviceList.getVisibility());
        // Once back on the list, the add icon is hidden for the device already in the group.
        assertEquals(View.INVISIBLE, row(activity.lvSavedDevices, 0).findViewById(R.id.iv_device_list_saved_devices_add).getVisibility());
    }

    @Test
    public void dateFormatRedrawsEveryRow() {
        row(activity.lvSavedDevices, 0).findViewById(R.id.tv_device_list_saved_devices_saved_date).performLongClick();
        // Item 1 of the date-format dialog selects MM/dd/yyyy.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        assertEquals(today, text(row(activity.lvSavedDevices, 0), R.id.tv_device_list_saved_devices_saved_date));
        assertEquals(today, text(row(activity.lvSavedDevices, 1), R.id.tv_device_list_saved_devices_saved_date));
    }

    @Test
    public void rowButtonsDoNothingWhileMenuOpenOffTheListOrUnconnected() {
        activity.findViewById(R.id.bt_main_menu).performClick();
        row(activity.lvSavedDevices, 0).findViewById(R.id.bt_device_list_saved_devices_device_name).performClick();
        // With the slide menu open, the name button opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.findViewById(R.id.bt_main_menu).performClick();

        activity.moveToGroupSettingPage(false);
        row(activity.lvSavedDevices, 0).findViewById(R.id.bt_device_list_saved_devices_device_name).performClick();
        // Off the device list page, the name button likewise opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity.onBackPressed();

        // Closing the socket makes actionEnabled false, so the row buttons stop acting.
        activity.threadConnect.close();
        row(activity.lvSavedDevices, 0).findViewById(R.id.bt_device_list_saved_devices_device_name).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
