package com.obdaren.nextgenclient;

/** Application resources
 */
public final class R {
  
  public static final class string {
    public static final int abc_action_bar_home_description=0x7f11031d;
    
    /** Content description for the action bar "up" affordance.
     */
    public static final int abc_action_bar_up_description=0x7f11031e;

    /** Content description for the action menu overflow button.
     */
    public static final int abc_action_menu_overflow_description=0x7f11031f;

    /** Text on a button in an action mode for confirming/accepting changes etc.
     */
    public static final int abc_action_mode_done=0x7f110320;

    /** Button to expand an expandable activity chooser view.
     */
    public static final int abc_activity_chooser_view_see_all=0x7f110321;

    /** Title for the dialog showing apps that can handle the given Intent.
     */
    public static final int abc_activitychooserview_choose_application=0x7f110322;
    public static final int abc_capital_off=0x7f110323;
    public static final int abc_capital_on=0x7f110324;
    public static final int abc_menu_alt_shortcut_label=0x7f110325;
    public static final int abc_menu_ctrl_shortcut_label=0x7f110326;
    public static final int abc_menu_delete_shortcut_label=0x7f110327;
    public static final int abc_menu_enter_shortcut_label=0x7f110328;
    public static final int abc_menu_function_shortcut_label=0x7f110329;
    public static final int abc_menu_meta_shortcut_label=0x7f11032a;
    public static final int abc_menu_shift_shortcut_label=0x7f11032b;
    public static final int abc_menu_space_shortcut_label=0x7f11032c;
    public static final int abc_menu_sym_shortcut_label=0x7f11032d;
    public static final int abc_prepend_shortcut_label=0x7f11032e;
    public static final int abc_search_hint=0x7f11032f;

    /** Content description for the SearchView's "Clear query" button.
     */
    public static final int abc_searchview_description_clear=0x7f110330;

    /** Content description for the SearchView's query field.
     */
    public static final int abc_searchview_description_query=0x7f110331;
    public static final int abc_searchview_description_search=0x7f110332;

    /** Content description for the SearchView's accept query (submit) button.
     */
    public static final int abc_searchview_description_submit=0x7f110333;

    /**
     * Content description for the SearchView's voice recognition button.
     */
    public static final int abc_searchview_description_voice=0x7f110334;
    public static final int abc_shareactionprovider_share_with=0x7f110335;
    public static final int abc_shareactionprovider_share_with_application=0x7f110336;
    public static final int abc_toolbar_collapse_description=0x7f110337;
    public static final int app_name=0x7f110352;
    public static final int authority_prod=0x7f11035d;
    public static final int authority_test=0x7f110360;
    
    public static final int endpoint_api=0x7f11045a;

    public static final int endpoint_details=0x7f1104ad;

    public static final int endpoint_devices=0x7f1104ae;

    public static final int endpoint_devices_parameter_sales_code=0x7f1104af;

    public static final int endpoint_features=0x7f1104c7;

    public static final int endpoint_features_parameter_test_instanceid=0x7f1104c8;

    public static final int endpoint_parameter_brand=0x7f1104f5;

    public static final int endpoint_parameter_country=0x7f1104f6;

    public static final int endpoint_parameter_country_value=0x7f1104f7;

    public static final int endpoint_parameter_deviceid=0x7f1104f8;

    public static final int endpoint_parameter_language=0x7f1104f9;

    public static final int endpoint_parameter_language_value=0x7f1104fa;

    public static final int endpoint_parameter_type=0x7f1104fb;

    public static final int endpoint_parameter_type_value=0x7f1104fc;

    public static final int endpoint_parameter_vehicle_name=0x7f1104fd;

    public static final int endpoint_parameter_vehicle_year=0x7f1104fe;

    public static final int endpoint_quickguides=0x7f1104ff;

    public static final int endpoint_quickguides_parameter_test_instance_systemid=0x7f110500;

    public static final int endpoint_screen_mirroring_features=0x7f110502;

    public static final int endpoint_screen_mirroring_features_systemId=0x7f110503;

    public static final int endpoint_software_details=0x7f110512;

    public static final int endpoint_systems=0x7f110515;

    public static final int endpoint_systems_all=0x7f110516;

    public static final int endpoint_vehicles=0x7f110537;

    public static final int enpoint_screen_mirroring_features_deviceId=0x7f110548;

    public static final int search_menu_title=0x7f1106a9;
    public static final int status_bar_notification_info_overflow=0x7f1106bd;
    public static final int url_scheme_prod=0x7f1106d8;
    public static final int url_scheme_test=0x7f1106d9;
    
  }

}
