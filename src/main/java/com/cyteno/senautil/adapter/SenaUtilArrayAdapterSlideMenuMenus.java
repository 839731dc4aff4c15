/*
 * Builds one slide menu row per SenaUtilSlideMenu entry. getView looks the entry's menuIndex up in
 * the shared SenaUtilData. A matched device menu gets an icon decoded from a file in the app's
 * files directory, with its name from MainActivity helpers. An unmatched entry falls back to a
 * fixed terms of use, privacy policy or profile row that uses bundled drawables. The row whose
 * position equals indexDown is drawn with the pressed background, pressed icon and highlighted
 * text. A "new" badge is then set from the URLs stored for the selected device.
 */
package com.cyteno.senautil.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyteno.senasnowsportsutil.R;
import com.cyteno.senautil.MainActivity;
import com.cyteno.senautil.data.SenaUtilData;
import com.cyteno.senautil.data.SenaUtilSlideMenu;

import java.util.ArrayList;

/**
 * Adapter for the slide menu rows. setData must run before the first getView, because getView
 * reads data without a null check.
 */
public class SenaUtilArrayAdapterSlideMenuMenus extends ArrayAdapter<SenaUtilSlideMenu> {

    /**
     * Caches the four child views of one inflated row and is stored as that row's tag, so recycled
     * rows skip the findViewById lookups.
     */
    class ViewHolder {

        public LinearLayout llMenu = null;
        public ImageView ivImage = null;
        public TextView tvName = null;
        public ImageView ivImageNew = null;
        
    }
	
	/**
	 * Refers to the holder of the row being bound and is overwritten on every getView call, so it
	 * has no meaning between calls.
	 */
	private ViewHolder viewHolder = null;
	private LayoutInflater inflater = null;
    private ArrayList<SenaUtilSlideMenu> arrayList = null;
    private SenaUtilData data = null;
    private MainActivity context = null;
    
    /**
     * Position of the row drawn as pressed. The value -1 matches no position, so no row is
     * highlighted. A change only shows on rows bound after it.
     */
    private int indexDown = -1;

    public SenaUtilArrayAdapterSlideMenuMenus(Context context, int resource, ArrayList<SenaUtilSlideMenu> arrayList) {
        super(context, resource, arrayList);
        
        this.arrayList = arrayList;
        this.inflater = LayoutInflater.from(context);
        // Throws ClassCastException unless the context is a MainActivity, because getView needs
        // its icon file name helpers.
        this.context = (MainActivity)context;
        
        indexDown = -1;
    }

    public void setIndexDown(int indexDown) {
        this.indexDown = indexDown;
    }

    public int getIndexDown() {
        return this.indexDown;
    }

    @Override
    public int getCount() {
        // The size comes from the arrayList field, so a list passed to setArrayList decides how
        // many rows the list view asks for.
        return arrayList.size();
    }

    @Override
    public SenaUtilSlideMenu getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A null convertView means a new row to inflate. Otherwise the row is recycled and still
        // carries the colors, icon and text of its last position, which is why every branch below
        // sets them again.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.row_slide_menu_menus, null);

            viewHolder.llMenu = (LinearLayout) convertView.findViewById(R.id.ll_slide_menu_menus_menu);
            viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.iv_slide_menu_menus_image);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_slide_menu_menus_name);
            viewHolder.ivImageNew = (ImageView) convertView.findViewById(R.id.iv_slide_menu_menus_image_new);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SenaUtilSlideMenu slideMenu = getItem(position);
        int imageFileId;

        // A result of -1 means no data menu matches this entry's menuIndex. The entry is then
        // treated as a fixed row and chosen by categoryIndex.
        int index = data.getMenuIndexWithSenaDeviceMenuIndex(slideMenu.menuIndex);

        if (index != -1) {
            // Menu type 5 shows one of the device setting categories
            if (data.menus.get(index).type == 5) {
                Bitmap bitmap;

                // Pressed versus normal is decided only by position, so a row that scrolls to
                // another position loses the highlight.
                if (position == indexDown) {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.background_slide_menu_list_view_pressed));
                    // decodeFile returns null when the file is missing or cannot be decoded, and
                    // setImageBitmap(null) leaves the icon empty.
                    bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + context.getCategoryIconPressedFileNameFromDeviceSettingsCategoryIndex(index, slideMenu.categoryIndex));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_highlighted));
                } else {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                    bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + context.getCategoryIconFileNameFromDeviceSettingsCategoryIndex(index, slideMenu.categoryIndex));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_white));
                }

                viewHolder.ivImage.setImageBitmap(bitmap);
                // For type 5 entries categoryIndex indexes deviceSettingCategories directly, so it
                // must lie within that list.
                viewHolder.tvName.setText(data.deviceSettingCategories.get(slideMenu.categoryIndex).name);
            } else {
                Bitmap bitmap;

                if (position == indexDown) {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.background_slide_menu_list_view_pressed));
                    bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + context.getIconPressedFileNameOfMenuFromIndex(index));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_highlighted));
                } else {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                    bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + context.getIconFileNameOfMenuFromIndex(index));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_white));
                }

                viewHolder.ivImage.setImageBitmap(bitmap);
                // Non-category device menus are labelled with the menu's shortName instead of a
                // category name.
                viewHolder.tvName.setText(data.menus.get(index).shortName);
            }
        } else {
            // Fixed menus not tied to a device menu are picked by categoryIndex
            if (slideMenu.categoryIndex == SenaUtilSlideMenu.SLIDE_MENU_INDEX_TERMS_OF_USE) {
                // Fixed rows use drawable resources packaged with the app rather than downloaded
                // icon files.
                if (position == indexDown) {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.background_slide_menu_list_view_pressed));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_highlighted));
                    imageFileId = R.drawable.ic_terms_of_use_pressed;
                } else {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_white));
                    imageFileId = R.drawable.ic_terms_of_use;
                }

                viewHolder.ivImage.setImageDrawable(context.getResources().getDrawable(imageFileId));
                viewHolder.tvName.setText(context.getResources().getString(R.string.terms_of_use));
            } else if (slideMenu.categoryIndex == SenaUtilSlideMenu.SLIDE_MENU_INDEX_PRIVACY_POLICY) {
                if (position == indexDown) {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.background_slide_menu_list_view_pressed));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_highlighted));
                    imageFileId = R.drawable.ic_privacy_policy_pressed;
                } else {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_white));
                    imageFileId = R.drawable.ic_privacy_policy;
                }

                viewHolder.ivImage.setImageDrawable(context.getResources().getDrawable(imageFileId));
                viewHolder.tvName.setText(context.getResources().getString(R.string.privacy_policy));
            }

            // This is a separate if, not an else-if, but categoryIndex can equal at most one
            // constant, so at most one branch runs. For any other value, such as -1, no branch
            // runs and the row keeps its previous look.
            if (slideMenu.categoryIndex == SenaUtilSlideMenu.SLIDE_MENU_INDEX_PROFILE) {
                if (position == indexDown) {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.background_slide_menu_list_view_pressed));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_highlighted));
                    imageFileId = R.drawable.ic_profile_pressed;
                } else {
                    viewHolder.llMenu.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                    viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.text_white));
                    imageFileId = R.drawable.ic_profile;
                }

                viewHolder.ivImage.setImageDrawable(context.getResources().getDrawable(imageFileId));
                viewHolder.tvName.setText(context.getResources().getString(R.string.profile));
            }
        }

        // The badge is hidden on every bind so that a recycled row never keeps a badge from
        // another position.
        viewHolder.ivImageNew.setVisibility(View.INVISIBLE);

        // Mark quick start guide (type 3) and manual (type 4) menus as new when their URL changed
        if (index != -1) {
            // Range check on deviceIndexSelected before senaDevices.get. For example, with 2
            // devices only 0 and 1 pass, and the default -1 skips the badge.
            if (data.deviceIndexSelected > -1 && data.deviceIndexSelected < data.senaDevices.size()) {
                // Maps the data menu index back to the position of that menu inside the selected
                // device's deviceMenus, where -1 means the device has no such menu.
                int deviceMenuIndex = data.getSenaDeviceMenuIndexSelectedWithMenuIndex(index);
                if (deviceMenuIndex > -1 && deviceMenuIndex < data.senaDevices.get(data.deviceIndexSelected).deviceMenus.size()) {
                    if (data.menus.get(index).type == 3) {
                        // The badge shows when nothing has been stored yet (null) or when the
                        // stored URL differs from the device menu's current basicURL. The URL lists
                        // are indexed by device, so they must have an entry at
                        // deviceIndexSelected.
                        if (data.currentQuickStartGuideURLs.get(data.deviceIndexSelected) == null || !data.currentQuickStartGuideURLs.get(data.deviceIndexSelected).equals(data.senaDevices.get(data.deviceIndexSelected).deviceMenus.get(deviceMenuIndex).basicURL)) {
                            viewHolder.ivImageNew.setVisibility(View.VISIBLE);
                        }
                    } else if (data.menus.get(index).type == 4) {
                        // Same rule as for quick start guides, applied to the manual URL list.
                        if (data.currentManualURLs.get(data.deviceIndexSelected) == null || !data.currentManualURLs.get(data.deviceIndexSelected).equals(data.senaDevices.get(data.deviceIndexSelected).deviceMenus.get(deviceMenuIndex).basicURL)) {
                            viewHolder.ivImageNew.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        return convertView;
    }
    
    /**
     * Only the reference is kept, so later changes to the same SenaUtilData object appear on the
     * next redraw.
     */
    public void setData(SenaUtilData data) {
        this.data = data;
    }

    public SenaUtilData getData() {
        return this.data;
    }

    /**
     * Replaces only the list read by getCount and getItem. The ArrayAdapter superclass keeps the
     * list given to the constructor.
     */
    public void setArrayList(ArrayList<SenaUtilSlideMenu> arrayList) {
        this.arrayList = arrayList;
    }

    public ArrayList<SenaUtilSlideMenu> getArrayList() {
        return this.arrayList;
    }
    
    /**
     * Runs only when the garbage collector finalizes the adapter. It drops the held references
     * before the superclass finalizer.
     */
    @Override
    protected void finalize() throws Throwable {
        free();
    	
        super.finalize();
    }
    
    /**
     * Nulls every reference field, after which getView or getCount would throw
     * NullPointerException.
     */
    private void free() {
        viewHolder = null;
        inflater = null;
        arrayList = null;
        data = null;
        context = null;
    }

}
