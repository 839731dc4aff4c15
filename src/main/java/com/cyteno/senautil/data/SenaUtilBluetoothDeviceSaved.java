package com.cyteno.senautil.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A headset on the saved devices list, with the name the user gave it (null when none), the date
 * it was saved and whether its model is groupable.
 */
public class SenaUtilBluetoothDeviceSaved extends SenaUtilBluetoothDevice {
    /**
     * The date formats 0, 1 and 2, in the order the date-format dialog lists them.
     */
    private static final String[] DATE_FORMATS = {"yyyy/MM/dd", "MM/dd/yyyy", "dd/MM/yyyy"};

    /**
     * Null when no name was given; an empty name displays the same way.
     */
    public String deviceNameGiven;
    public long savedDate;
    public int groupable;

    public int getGroupable() {
        return groupable;
    }

    public String getSavedDateString(int dateFormat) {
        // dateFormat must be 0, 1 or 2. Locale.US keeps the digits ASCII whatever the phone's
        // language.
        return new SimpleDateFormat(DATE_FORMATS[dateFormat], Locale.US).format(new Date(savedDate));
    }
}
