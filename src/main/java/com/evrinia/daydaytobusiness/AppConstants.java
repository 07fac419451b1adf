/*
 * Shared integer codes and string keys, grouped by value range. Values 0 to 13 are all distinct
 * across the state, ADD_, mode and RESULT_PICK groups. The nine REQUEST_ codes run from 9161 to
 * 9169, and REQUEST_CHOICE_PICTURE sits apart at 9000. The string constants act as key names.
 */
package com.evrinia.daydaytobusiness;

public class AppConstants {
    /**
     * The four state values 0 to 3 do not overlap with any other small code here.
     */
    public static final int MOVE_STATE = 1;
    public static final int SINGLE_STRETCH_STATE = 2;
    public static final int TOW_STRETCH_STATE = 3;
    public static final int NO_STATE = 0;

    /**
     * The ADD_ values skip 8, 9 and 10, which are taken by BATCH_MODE, SINGLE_IMG_MODE and
     * RESULT_PICK, so no two codes in 0 to 13 are equal.
     */
    public static final int ADD_STICKER = 4;
    public static final int ADD_ARROWS = 5;
    public static final int ADD_TAG = 6;
    public static final int ADD_SCRAWL = 7;
    public static final int ADD_TDC = 11;
    public static final int ADD_PASTER = 12;
    public static final int ADD_TEXT=13;

    public static final int SINGLE_IMG_MODE=9;
    public static final int BATCH_MODE=8;
    public static final int REQUEST_CHOICE_PICTURE=9000;
    public static final int RESULT_PICK=10;

    /**
     * Consecutive codes from 9161 to 9169, one for each kind of request.
     */
    public static final int REQUEST_EDIT_STICKER=9161;
    public static final int REQUEST_PICK=9162;
    public static final int REQUEST_CREATE_STICKER=9163;
    public static final int REQUEST_CHANGE_TEMPLATE=9164;
    public static final int REQUEST_CREATE_TWO_DIMENSION_CODE=9165;
    public static final int REQUEST_BATCH_MAKE=9166;
    public static final int REQUEST_CREATE_PASTER=9167;
    public static final int REQUEST_CREATE_TAG=9168;
    public static final int REQUEST_CREATE_TEXT=9169;

    public static final String FILE_PATH="file_path";

    public static final String PASTER_RESOURCE="paster_resource";
    public static final String TAG_RESOURCE="tag_resource";
    public static final String TEXT_RESOURCE="text_resource";
    public static final String MAKE_TYPE="make_type";
    public static final String IS_PASTER_INITED="isPasterInited";
    public static final String SelectPhoneList = "select_phoneItems";
    public static final String Material_id = "material_id";

    // 是否是第一次打开应用程序
    public static final String IS_FIRST_OPEN = "isFirstOpen";

}
