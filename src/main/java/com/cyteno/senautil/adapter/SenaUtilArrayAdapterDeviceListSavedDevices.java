/*
 * Binds each saved Bluetooth device to a list row with a name button, a saved-date label, a
 * test-or-delete icon and an add icon, inside MainActivity. getView picks icon images and
 * visibility from the shared SenaUtilData: its saved-device mode, the connected device and the
 * intercom setting being edited. One click listener serves every button and reads the row position
 * from the view's tag. One long-click listener serves the date labels. Both ignore input unless
 * MainActivity allows actions, has its slide menu closed and is in mode 5, then dispatch by view
 * id. setData must be called before any row is drawn, since getView and the listeners dereference
 * data.
 */
package com.cyteno.senautil.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyteno.senasnowsportsutil.R;
import com.cyteno.senautil.MainActivity;
import com.cyteno.senautil.data.SenaUtilBluetoothDeviceSaved;
import com.cyteno.senautil.data.SenaUtilData;

import java.util.ArrayList;

public class SenaUtilArrayAdapterDeviceListSavedDevices extends ArrayAdapter<SenaUtilBluetoothDeviceSaved> {
    /**
     * Scratch holder reused across getView calls; it only refers to the row being bound at the
     * moment.
     */
    private ViewHolder viewHolder = null;

    private LayoutInflater inflater = null;

    private ArrayList<SenaUtilBluetoothDeviceSaved> arrayList = null;

    private SenaUtilData data = null;
    /**
     * Gives both listeners access to MainActivity's mode, dateFormat, dialogs and connection
     * thread.
     */
    private MainActivity context = null;

    private View.OnLongClickListener buttonLongClickListener = new View.OnLongClickListener() {
        public boolean onLongClick(View view) {
            // Returning true consumes the long press even when it is ignored, so no other
            // long-click handling runs.
            if (context.actionEnabled() == false)
                return true;

            if (context.isSlideMenuExpanded == true)
                return true;

            // only on the device list page
            if (context.mode != 5)
                return true;

            // Only the saved-date label gets this listener in getView; any other id returns false
            // and leaves the event unconsumed.
            switch (view.getId()) {
                case R.id.tv_device_list_saved_devices_saved_date:
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.dialog_title_date_format));
                    alertBuilder.setCancelable(false);
                    alertBuilder.setNegativeButton(context.getResources().getString(R.string.dialog_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    alertBuilder.setItems(new CharSequence[]{"yyyy/mm/dd (Ex. 1998/07/13 on July 13, 1998)",
                                    "mm/dd/yyyy (Ex. 07/13/1998 on July 13, 1998)",
                                    "dd/mm/yyyy (Ex. 13/07/1998 on July 13, 1998)"},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The chosen item index, 0 to 2, becomes context.dateFormat;
                                    // picking the second line, for example, stores 1, and
                                    // notifyDataSetChanged redraws every date through
                                    // getSavedDateString with it.
                                    context.dateFormat = id;

                                    notifyDataSetChanged();
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = alertBuilder.create();

                    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    alert.show();
                    break;
                default:
                    return false;
            }

            return true;
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int nPosition;

            if (context.actionEnabled() == false)
                return;

            if (context.isSlideMenuExpanded == true)
                return;

            // only on the device list page
            if (context.mode != 5)
                return;

            // Tags hold the row position set in getView; the range check rejects any position
            // outside the current list, for example after a deletion shrinks it.
            nPosition = Integer.parseInt(view.getTag().toString());
            if (nPosition <= -1 || nPosition >= arrayList.size())
                return;

            // Stored before dispatching, for all three buttons, as the selected row in the shared
            // data.
            data.deviceListDeviceIndexSelected = nPosition;

            switch (view.getId()) {
                case R.id.bt_device_list_saved_devices_device_name:
                    // edit the device name
                    context.openEditTextDialog(4, null, context.getResources().getString(R.string.enter_device_name),
                            0, context.getResources().getString(R.string.dialog_ok), context.getResources().getString(R.string.dialog_cancel),
                            data.getBluetoothDeviceName(arrayList.get(nPosition)),
                            context.getResources().getString(R.string.device_name_without_name), null);
                    break;
                case R.id.iv_device_list_saved_devices_test:
                    // do test
                    if (data.deviceListActiveSavedDeviceMode == 0)
                        context.threadConnect.write(12);
                        // delete
                    else if (data.deviceListActiveSavedDeviceMode == 1)
                        data.deleteSavedDevice();

                    // Redraws the rows after the test command or the deletion.
                    notifyDataSetChanged();
                    break;
                case R.id.iv_device_list_saved_devices_add:
                    // set parameters and move to group setting page
                    data.setIntercomSettingEditingFromDeviceList();
                    context.moveToGroupSettingPage(false);
                    break;
            }
        }
    };

    public SenaUtilArrayAdapterDeviceListSavedDevices(Context context, int textViewResourceId,
                                                      ArrayList<SenaUtilBluetoothDeviceSaved> object) {
        super(context, textViewResourceId, object);

        // getCount and getItem read this field rather than the superclass storage, so a list set
        // through setArrayList is what later getView calls bind.
        arrayList = object;
        inflater = LayoutInflater.from(context);

        // The Context is cast to MainActivity, so building this adapter with any other Context
        // throws ClassCastException.
        this.context = (MainActivity) context;
    }

    public int getCount() {
        return arrayList.size();
    }

    public SenaUtilBluetoothDeviceSaved getItem(int position) {
        return arrayList.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is supplied; its child views are cached
        // in a ViewHolder stored as the row's tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.row_device_list_saved_devices, null);

            viewHolder.btDeviceName = (Button) convertView.findViewById(R.id.bt_device_list_saved_devices_device_name);

            viewHolder.tvSavedDate = (TextView) convertView.findViewById(R.id.tv_device_list_saved_devices_saved_date);

            viewHolder.ivTest = (ImageView) convertView.findViewById(R.id.iv_device_list_saved_devices_test);

            viewHolder.ivAdd = (ImageView) convertView.findViewById(R.id.iv_device_list_saved_devices_add);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Mode 0 shows the test icon and any other mode the delete icon, matching the click
        // handling where mode 1 deletes.
        if (data.deviceListActiveSavedDeviceMode == 0)
            viewHolder.ivTest.setImageDrawable(context.getResources().getDrawable(R.drawable.selector_test_button));
        else
            viewHolder.ivTest.setImageDrawable(context.getResources().getDrawable(R.drawable.selector_delete_button));

        // data.bluetoothDevice and each item's deviceBDAddress must be non-null, since the address
        // comparison below dereferences both.
        viewHolder.btDeviceName.setText(data.getBluetoothDeviceName(getItem(position)));

        // The connected headset's row (data.bluetoothDevice, matched by address ignoring case) gets
        // neither test nor add.
        if (getItem(position).deviceBDAddress.equalsIgnoreCase(data.bluetoothDevice.deviceBDAddress) == true) {
            // hide test button
            viewHolder.ivTest.setVisibility(View.INVISIBLE);
            // hide add button
            viewHolder.ivAdd.setVisibility(View.INVISIBLE);
        } else {
            // In test mode the test icon is hidden for devices whose getGroupable() is 0; in any
            // other mode it always shows.
            if (data.deviceListActiveSavedDeviceMode == 0) {
                if (getItem(position).getGroupable() == 0)
                    viewHolder.ivTest.setVisibility(View.INVISIBLE);
                else
                    viewHolder.ivTest.setVisibility(View.VISIBLE);
            } else
                viewHolder.ivTest.setVisibility(View.VISIBLE);

            // Add is hidden for devices already in the intercom setting being edited.
            if (data.getIndexOfIntercomSettingEditingWithBluetoothDevice(getItem(position)) > -1)
                // hide add button
                viewHolder.ivAdd.setVisibility(View.INVISIBLE);
            else
                viewHolder.ivAdd.setVisibility(View.VISIBLE);
        }

        // The date text follows context.dateFormat, which the long-press dialog sets.
        viewHolder.tvSavedDate.setText(getItem(position).getSavedDateString(context.dateFormat));

        // Tags and listeners are reset on every bind because a recycled row may now show a
        // different position.
        viewHolder.btDeviceName.setTag(position);
        viewHolder.btDeviceName.setOnClickListener(buttonClickListener);
        // Buttons inside a list row are made non-focusable so the row itself can still receive
        // list item clicks.
        viewHolder.btDeviceName.setFocusable(false);

        viewHolder.ivTest.setTag(position);
        viewHolder.ivTest.setOnClickListener(buttonClickListener);
        viewHolder.ivTest.setFocusable(false);

        viewHolder.ivAdd.setTag(position);
        viewHolder.ivAdd.setOnClickListener(buttonClickListener);
        viewHolder.ivAdd.setFocusable(false);

        // Only the date label gets the long-click listener, which opens the date format picker.
        viewHolder.tvSavedDate.setTag(position);
        viewHolder.tvSavedDate.setOnLongClickListener(buttonLongClickListener);

        viewHolder.btDeviceName.setFocusable(false);

        return convertView;
    }

    public void setData(SenaUtilData data) {
        this.data = data;
    }

    public SenaUtilData getData() {
        return data;
    }

    public void setArrayList(ArrayList<SenaUtilBluetoothDeviceSaved> arrayList) {
        this.arrayList = arrayList;
    }

    public ArrayList<SenaUtilBluetoothDeviceSaved> getArrayList() {
        return arrayList;
    }

    /**
     * Drops the references when the adapter is garbage-collected.
     */
    protected void finalize() throws Throwable {
        free();

        super.finalize();
    }

    /**
     * After free, getView and both listeners would hit null fields; it is only called from
     * finalize.
     */
    private void free() {
        viewHolder = null;

        inflater = null;

        arrayList = null;

        data = null;
        context = null;
    }

    /**
     * Per-row cache of child views, kept as the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        public Button btDeviceName = null;

        public TextView tvSavedDate = null;

        public ImageView ivTest = null;
        public ImageView ivAdd = null;
    }
}
