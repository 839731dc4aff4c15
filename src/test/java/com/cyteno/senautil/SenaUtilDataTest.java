/*
 * Exercises the lookups of SenaUtilData and the date formatting of SenaUtilBluetoothDeviceSaved on
 * in-memory objects. A small JSON catalogue is loaded together with SharedPreferences taken from
 * the Robolectric application.
 */
package com.cyteno.senautil;

import static org.junit.Assert.assertEquals;

import com.cyteno.senautil.data.SenaUtilBluetoothDeviceSaved;
import com.cyteno.senautil.data.SenaUtilData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class SenaUtilDataTest {
    /**
     * A fresh instance is created for each test, so the saved-device list and the selections start
     * empty in every test.
     */
    SenaUtilData data = new SenaUtilData();

    /**
     * Sets only the name and the Bluetooth address; every other field keeps its default.
     */
    SenaUtilBluetoothDeviceSaved device(String name, String address) {
        SenaUtilBluetoothDeviceSaved device = new SenaUtilBluetoothDeviceSaved();
        device.deviceName = name;
        device.deviceBDAddress = address;
        return device;
    }

    @Test
    public void menuIndexLookups() throws Exception {
        // Device A lists menu 2 at position 0 and menu 0 at position 1; the empty menus and
        // categories are enough for these lookups.
        data.load("{menus: [], deviceSettingCategories: [], senaDevices: [{name: 'A', groupable: 1, deviceMenus: [{menuIndex: 2}, {menuIndex: 0}]}]}",
                RuntimeEnvironment.getApplication().getSharedPreferences("test", 0));
        // Until deviceIndexSelected is set to 0, both directions return -1.
        assertEquals(-1, data.getMenuIndexWithSenaDeviceMenuIndex(0));
        assertEquals(-1, data.getSenaDeviceMenuIndexSelectedWithMenuIndex(2));

        data.deviceIndexSelected = 0;
        assertEquals(2, data.getMenuIndexWithSenaDeviceMenuIndex(0));
        assertEquals(0, data.getMenuIndexWithSenaDeviceMenuIndex(1));
        // Positions past the end, or negative ones, give -1.
        assertEquals(-1, data.getMenuIndexWithSenaDeviceMenuIndex(2));
        assertEquals(-1, data.getMenuIndexWithSenaDeviceMenuIndex(-1));
        // The reverse lookup turns menu 2 into position 0; menu 1 is not listed for A, so it gives
        // -1.
        assertEquals(0, data.getSenaDeviceMenuIndexSelectedWithMenuIndex(2));
        assertEquals(-1, data.getSenaDeviceMenuIndexSelectedWithMenuIndex(1));
    }

    @Test
    public void nameGivenElseBluetoothName() {
        SenaUtilBluetoothDeviceSaved device = device("ALPINE10 Blue", "00:11:22:33:44:01");
        assertEquals("ALPINE10 Blue", data.getBluetoothDeviceName(device));
        // An empty given name falls back to the Bluetooth name, just as an unset one does.
        device.deviceNameGiven = "";
        assertEquals("ALPINE10 Blue", data.getBluetoothDeviceName(device));
        device.deviceNameGiven = "Team lead";
        assertEquals("Team lead", data.getBluetoothDeviceName(device));
    }

    @Test
    public void savedDateFormats() {
        SenaUtilBluetoothDeviceSaved device = device("ALPINE10 Blue", "00:11:22:33:44:01");
        // GregorianCalendar months count from zero, so 6 is July. Codes 0, 1 and 2 give
        // year/month/day, month/day/year and day/month/year.
        device.savedDate = new GregorianCalendar(1998, 6, 13).getTimeInMillis();
        assertEquals("1998/07/13", device.getSavedDateString(0));
        assertEquals("07/13/1998", device.getSavedDateString(1));
        assertEquals("13/07/1998", device.getSavedDateString(2));
    }

    @Test
    public void intercomLookupIgnoresCase() {
        data.bluetoothDevicesSaved.add(device("ALPINE10 Blue", "00:11:22:33:AA:01"));
        data.deviceListDeviceIndexSelected = 0;
        // Fills the intercom editing list from the device-list entry that
        // deviceListDeviceIndexSelected selects.
        data.setIntercomSettingEditingFromDeviceList();
        // Addresses match ignoring case, so "aa" finds the saved "AA" at index 0, while a
        // different last byte gives -1.
        assertEquals(0, data.getIndexOfIntercomSettingEditingWithBluetoothDevice(device("x", "00:11:22:33:aa:01")));
        assertEquals(-1, data.getIndexOfIntercomSettingEditingWithBluetoothDevice(device("x", "00:11:22:33:aa:02")));
    }
}
