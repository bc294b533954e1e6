package com.symbol.rxlogger.main;

public final class R {
    public static final class array {
        public static final int font_sizes=0x7f060000;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int bg3=0x7f020001;
        public static final int ic_action_storage=0x7f020002;
        public static final int ic_launcher=0x7f020003;
        public static final int ic_media_play=0x7f020004;
        public static final int ic_media_stop=0x7f020005;
        public static final int ic_menu_help=0x7f020006;
        public static final int ic_menu_preferences=0x7f020007;
        public static final int ic_symbol_launcher=0x7f020008;
        public static final int ic_symbol_notify=0x7f020009;
    }
    public static final class id {
        public static final int action_archived_data=0x7f090018;
        public static final int action_settings=0x7f090025;
        public static final int action_ui_settings=0x7f090028;
        public static final int action_viewlogs=0x7f090024;
        public static final int acton_about=0x7f090026;
        public static final int acton_ui_about=0x7f090027;
        public static final int backup_now_button=0x7f090007;
        public static final int cancel_button=0x7f09000d;
        public static final int csv_viewer_tablelayout=0x7f09000f;
        public static final int filefollower_frag_container=0x7f090004;
        public static final int filefollower_search=0x7f090019;
        public static final int filefollower_txt_size=0x7f09001a;
        public static final int follow_button=0x7f090003;
        public static final int highlight_string=0x7f090010;
        public static final int layout_filefollower_input=0x7f090001;
        public static final int logbrowser_frag_container=0x7f090011;
        public static final int logviewer_frag_container=0x7f090012;
        public static final int menu_filter_klogger=0x7f09001f;
        public static final int menu_filter_logcat=0x7f09001e;
        public static final int menu_filter_main=0x7f09001c;
        public static final int menu_filter_snapshot=0x7f09001d;
        public static final int menu_logcat_event=0x7f090021;
        public static final int menu_logcat_main=0x7f090020;
        public static final int menu_logcat_radio=0x7f090022;
        public static final int menu_logcat_singleselectgrp=0x7f09001b;
        public static final int menu_logcat_system=0x7f090023;
        public static final int nv_name=0x7f090013;
        public static final int nv_value=0x7f090014;
        public static final int path_edit=0x7f090002;
        public static final int save_button=0x7f09000c;
        public static final int settings_cancel_button=0x7f09000a;
        public static final int settings_listview=0x7f09000b;
        public static final int settings_save_button=0x7f090009;
        public static final int snapshot_plugin_mainfrag=0x7f090015;
        public static final int snapshot_section=0x7f090016;
        public static final int snapshot_section_vscroll=0x7f09000e;
        public static final int start_button=0x7f090005;
        public static final int stop_button=0x7f090006;
        public static final int textView1=0x7f090000;
        public static final int view_button=0x7f090008;
        public static final int webviewid=0x7f090017;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_file_follower=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int activity_settings=0x7f030003;
        public static final int buttons=0x7f030004;
        public static final int csv_viewer=0x7f030005;
        public static final int dialog_text_highlight=0x7f030006;
        public static final int logbrowser_activity=0x7f030007;
        public static final int logviewer_activity=0x7f030008;
        public static final int mainlog_plugin=0x7f030009;
        public static final int name_value_view=0x7f03000a;
        public static final int snapshot_plugin=0x7f03000b;
        public static final int snapshot_section=0x7f03000c;
        public static final int snapshots=0x7f03000d;
        public static final int webview=0x7f03000e;
    }
    public static final class menu {
        public static final int base_view_menu=0x7f080000;
        public static final int file_follower_options=0x7f080001;
        public static final int log_file_filter=0x7f080002;
        public static final int logcat=0x7f080003;
        public static final int main=0x7f080004;
        public static final int settings=0x7f080005;
        public static final int ui_root=0x7f080006;
        public static final int ui_settings_menu=0x7f080007;
    }
    public static final class string {
        public static final int about_button=0x7f050006;
        public static final int action_settings=0x7f050001;
        public static final int app_name=0x7f050000;
        public static final int archived_data=0x7f050026;
        public static final int backupnow_button=0x7f050007;
        public static final int backupnow_dialog_message_with_config=0x7f050011;
        public static final int backupnow_dialog_message_without_config=0x7f050012;
        public static final int backupnow_dialog_negative_text=0x7f050015;
        public static final int backupnow_dialog_positive_text=0x7f050014;
        public static final int backupnow_dialog_title=0x7f050013;
        public static final int cancel_button=0x7f05000d;
        public static final int config_change_message=0x7f05002c;
        public static final int file_follower=0x7f050027;
        public static final int file_not_accessable_warning=0x7f05002b;
        public static final int file_tail_highlight_clear=0x7f050018;
        public static final int file_tail_highlight_set=0x7f050017;
        public static final int follow_cmd_title=0x7f05002a;
        public static final int hello_world=0x7f050002;
        public static final int klogger_plugin=0x7f050024;
        public static final int logcat_buffer_event=0x7f05001a;
        public static final int logcat_buffer_main=0x7f050019;
        public static final int logcat_buffer_radio=0x7f05001b;
        public static final int logcat_buffer_system=0x7f05001c;
        public static final int logcat_plugin=0x7f050023;
        public static final int main_plugin=0x7f050021;
        public static final int menu_ui_settings=0x7f050020;
        public static final int notification_invalid_config=0x7f05000e;
        public static final int notification_message=0x7f050008;
        public static final int notification_state_running=0x7f050010;
        public static final int notification_state_stopped=0x7f05000f;
        public static final int notification_text=0x7f05000a;
        public static final int notification_title=0x7f050009;
        public static final int path_hint=0x7f050029;
        public static final int realtime_continue=0x7f05001e;
        public static final int realtime_pause=0x7f05001d;
        public static final int save_button=0x7f05000c;
        public static final int settings_button=0x7f050005;
        public static final int snapshot_no_data=0x7f05001f;
        public static final int snapshot_plugin=0x7f050022;
        public static final int start_button=0x7f050003;
        public static final int stop_button=0x7f050004;
        public static final int tcpdump_plugin=0x7f050025;
        public static final int title_activity_settings=0x7f05000b;
        public static final int viewing_title=0x7f050028;
        public static final int viewlogs=0x7f050016;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
