/*
 * Holds one slide menu entry as two indexes. menuIndex selects a device menu, and categoryIndex
 * selects a setting category or one of the fixed rows named by the constants.
 */
package com.cyteno.senautil.data;

public class SenaUtilSlideMenu {

    public static final int SLIDE_MENU_INDEX_SPM          = -1;
    public static final int SLIDE_MENU_INDEX_TERMS_OF_USE = 0;
    public static final int SLIDE_MENU_INDEX_PRIVACY_POLICY  = 1;
    public static final int SLIDE_MENU_INDEX_PROFILE      = 2;

    public int menuIndex;
    public int categoryIndex;

    public SenaUtilSlideMenu() {
        initialize();
    }
    
    /**
     * Assigns both indexes directly without calling initialize.
     */
    public SenaUtilSlideMenu(int newMenuIndex, int newCategoryIndex) {
    	menuIndex = newMenuIndex;
    	categoryIndex = newCategoryIndex;
    }

    public void initialize() {
        // Defaults both indexes to -1.
        menuIndex = SenaUtilSlideMenu.SLIDE_MENU_INDEX_SPM;
        categoryIndex = -1;
    }

}
