package com.cyteno.senautil.data;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The bundled device data (menus, device setting categories and headset models) and the state of
 * the app: the connected headset, the saved devices, the URLs last opened and the intercom
 * setting being edited.
 */
public class SenaUtilData {

    /**
     * Its position in menus is what SenaDeviceMenu.menuIndex refers to.
     */
    public static class Menu {
        /**
         * 3 quick start guide, 4 user manual, 5 device settings.
         */
        public int type;
        public String shortName;
        public String iconFileName;
        public String iconPressedFileName;
    }

    public static class DeviceSettingCategory {
        public String name;
        public String iconFileName;
        public String iconPressedFileName;
    }

    public static class SenaDeviceMenu {
        public int menuIndex;
        public String basicURL;
    }

    public static class SenaDevice {
        /**
         * A connected headset's Bluetooth name starts with it.
         */
        public String name;
        public int groupable;
        public ArrayList<SenaDeviceMenu> deviceMenus = new ArrayList<>();
    }

    public ArrayList<Menu> menus = new ArrayList<>();
    public ArrayList<DeviceSettingCategory> deviceSettingCategories = new ArrayList<>();
    public ArrayList<SenaDevice> senaDevices = new ArrayList<>();

    /**
     * The model of the connected headset in senaDevices, -1 when none.
     */
    public int deviceIndexSelected = -1;

    /**
     * Per model, the URL last opened; null where none was.
     */
    public ArrayList<String> currentQuickStartGuideURLs = new ArrayList<>();
    /**
     * Same rule as the quick start guide URLs: one entry per model, in senaDevices order.
     */
    public ArrayList<String> currentManualURLs = new ArrayList<>();

    public SenaUtilBluetoothDevice bluetoothDevice = new SenaUtilBluetoothDevice();

    public ArrayList<SenaUtilBluetoothDeviceSaved> bluetoothDevicesSaved = new ArrayList<>();
    /**
     * Position in bluetoothDevicesSaved that rename, delete and add act on; it must point at a row
     * before they run.
     */
    public int deviceListDeviceIndexSelected = -1;
    /**
     * 0 test, 1 delete.
     */
    public int deviceListActiveSavedDeviceMode = 0;

    /**
     * The devices of the group being set up.
     */
    public ArrayList<SenaUtilBluetoothDeviceSaved> intercomSettingEditing = new ArrayList<>();

    /**
     * Reads the bundled data from its JSON text and the saved state from the preferences.
     */
    public void load(String json, SharedPreferences sharedPreferences) throws JSONException {
        // Lists are appended to, so load runs once on a fresh instance; a missing required key
        // throws JSONException.
        JSONObject root = new JSONObject(json);

        JSONArray array = root.getJSONArray("menus");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            Menu menu = new Menu();
            menu.type = object.getInt("type");
            menu.shortName = object.getString("shortName");
            menu.iconFileName = object.getString("icon");
            menu.iconPressedFileName = object.getString("iconPressed");
            menus.add(menu);
        }

        array = root.getJSONArray("deviceSettingCategories");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            DeviceSettingCategory category = new DeviceSettingCategory();
            category.name = object.getString("name");
            category.iconFileName = object.getString("icon");
            category.iconPressedFileName = object.getString("iconPressed");
            deviceSettingCategories.add(category);
        }

        array = root.getJSONArray("senaDevices");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            SenaDevice senaDevice = new SenaDevice();
            senaDevice.name = object.getString("name");
            senaDevice.groupable = object.getInt("groupable");
            JSONArray deviceMenus = object.getJSONArray("deviceMenus");
            for (int j = 0; j < deviceMenus.length(); j++) {
                SenaDeviceMenu deviceMenu = new SenaDeviceMenu();
                deviceMenu.menuIndex = deviceMenus.getJSONObject(j).getInt("menuIndex");
                // optString gives "" for a model menu without a URL.
                deviceMenu.basicURL = deviceMenus.getJSONObject(j).optString("basicURL");
                senaDevice.deviceMenus.add(deviceMenu);
            }
            senaDevices.add(senaDevice);

            // Stored URLs are keyed by model position, so reordering senaDevices in the asset
            // attaches them to other models.
            currentQuickStartGuideURLs.add(sharedPreferences.getString("KeyQuickStartGuideURL" + i, null));
            currentManualURLs.add(sharedPreferences.getString("KeyManualURL" + i, null));
        }

        // "[]" when nothing was saved yet.
        array = new JSONArray(sharedPreferences.getString("KeyBluetoothDevicesSaved", "[]"));
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            SenaUtilBluetoothDeviceSaved device = new SenaUtilBluetoothDeviceSaved();
            device.deviceName = object.getString("name");
            device.deviceBDAddress = object.getString("address");
            // save omits the key for a null name, so it loads back as null.
            device.deviceNameGiven = object.optString("nameGiven", null);
            device.savedDate = object.getLong("savedDate");
            device.groupable = object.getInt("groupable");
            bluetoothDevicesSaved.add(device);
        }
    }

    /**
     * Stores the saved devices and the URLs last opened in the preferences.
     */
    public void save(SharedPreferences sharedPreferences) {
        JSONArray array = new JSONArray();

        try {
            for (SenaUtilBluetoothDeviceSaved device : bluetoothDevicesSaved) {
                // put with a null value removes the key, which is how a null nameGiven is stored.
                array.put(new JSONObject().put("name", device.deviceName).put("address", device.deviceBDAddress)
                        .put("nameGiven", device.deviceNameGiven).put("savedDate", device.savedDate).put("groupable", device.groupable));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        SharedPreferences.Editor editor = sharedPreferences.edit().putString("KeyBluetoothDevicesSaved", array.toString());
        // A null URL removes its key, so it loads back as null. Both lists need one entry per
        // model, as load gives.
        for (int i = 0; i < senaDevices.size(); i++) {
            editor.putString("KeyQuickStartGuideURL" + i, currentQuickStartGuideURLs.get(i));
            editor.putString("KeyManualURL" + i, currentManualURLs.get(i));
        }
        // apply updates memory now and the file later.
        editor.apply();
    }

    /**
     * @return the index in menus of deviceMenus[senaDeviceMenuIndex] of the selected model; -1 when
     * no model is selected or the index is not one of its menus
     */
    public int getMenuIndexWithSenaDeviceMenuIndex(int senaDeviceMenuIndex) {
        // Out-of-range indexes give -1 rather than throwing.
        if (deviceIndexSelected == -1 || senaDeviceMenuIndex < 0 || senaDeviceMenuIndex >= senaDevices.get(deviceIndexSelected).deviceMenus.size())
            return -1;

        return senaDevices.get(deviceIndexSelected).deviceMenus.get(senaDeviceMenuIndex).menuIndex;
    }

    /**
     * @return the index in the selected model's deviceMenus of the menu at menuIndex in menus, else -1
     */
    public int getSenaDeviceMenuIndexSelectedWithMenuIndex(int menuIndex) {
        if (deviceIndexSelected == -1)
            return -1;

        ArrayList<SenaDeviceMenu> deviceMenus = senaDevices.get(deviceIndexSelected).deviceMenus;
        for (int i = 0; i < deviceMenus.size(); i++) {
            if (deviceMenus.get(i).menuIndex == menuIndex)
                return i;
        }

        return -1;
    }

    /**
     * @return the name the user gave the device, else its Bluetooth name
     */
    public String getBluetoothDeviceName(SenaUtilBluetoothDeviceSaved device) {
        // An empty given name falls back as well.
        if (device.deviceNameGiven == null || device.deviceNameGiven.isEmpty())
            return device.deviceName;

        return device.deviceNameGiven;
    }

    /**
     * Adds the connected headset to the saved devices, with the given date, unless it is there.
     */
    public void saveBluetoothDevice(long savedDate) {
        // Matched by address ignoring case, so "00:11:22:33:44:0a" finds "00:11:22:33:44:0A"; an
        // existing entry keeps its date and given name.
        if (getIndexWithBDAddress(bluetoothDevicesSaved, bluetoothDevice.deviceBDAddress) > -1)
            return;

        SenaUtilBluetoothDeviceSaved device = new SenaUtilBluetoothDeviceSaved();
        device.deviceName = bluetoothDevice.deviceName;
        device.deviceBDAddress = bluetoothDevice.deviceBDAddress;
        device.savedDate = savedDate;
        // Needs deviceIndexSelected set, as onCreate ensures before calling.
        device.groupable = senaDevices.get(deviceIndexSelected).groupable;
        // Appended, so the most recently saved headset is the last row.
        bluetoothDevicesSaved.add(device);
    }

    public void deleteSavedDevice() {
        // Removes by position; -1 throws IndexOutOfBoundsException.
        bluetoothDevicesSaved.remove(deviceListDeviceIndexSelected);
    }

    public void setIntercomSettingEditingFromDeviceList() {
        // Adds the saved entry itself, so a rename shows on the group page too.
        intercomSettingEditing.add(bluetoothDevicesSaved.get(deviceListDeviceIndexSelected));
    }

    public int getIndexOfIntercomSettingEditingWithBluetoothDevice(SenaUtilBluetoothDevice device) {
        return getIndexWithBDAddress(intercomSettingEditing, device.deviceBDAddress);
    }

    /**
     * Matches the address ignoring case.
     */
    private static int getIndexWithBDAddress(ArrayList<SenaUtilBluetoothDeviceSaved> devices, String deviceBDAddress) {
        // First match wins.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).deviceBDAddress.equalsIgnoreCase(deviceBDAddress))
                return i;
        }

        return -1;
    }
}
