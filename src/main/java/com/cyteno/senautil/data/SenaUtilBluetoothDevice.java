package com.cyteno.senautil.data;

/**
 * A headset: its Bluetooth name and address. The address is empty while no headset is connected.
 */
public class SenaUtilBluetoothDevice {
    public String deviceName = "";
    /**
     * Empty rather than null, so address comparisons never meet null.
     */
    public String deviceBDAddress = "";
}
