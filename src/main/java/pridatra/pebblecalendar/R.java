package pridatra.pebblecalendar;

public final class R {
    public static final class array {
        public static final int action_list=0x7f080000;
        public static final int agenda_event_lines=0x7f08000a;
        public static final int agenda_title_lines=0x7f080009;
        public static final int allday_array=0x7f08000b;
        public static final int busy_array=0x7f08000c;
        public static final int color_array=0x7f080008;
        public static final int day_array=0x7f080004;
        public static final int day_array2=0x7f080005;
        public static final int default_window_array=0x7f080003;
        public static final int noyes_array=0x7f080002;
        public static final int weekno_array=0x7f080006;
        public static final int weekshow_array=0x7f080007;
        public static final int yesno_array=0x7f080001;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int transparent=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int row_horizontal_margin=0x7f060002;
        public static final int row_vertical_margin=0x7f060003;
    }
    public static final class drawable {
        public static final int allday=0x7f020000;
        public static final int busy=0x7f020001;
        public static final int calendar=0x7f020002;
        public static final int calendar_sm_note=0x7f020003;
        public static final int description=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int ic_notify_l=0x7f020006;
        public static final int ic_notify_s=0x7f020007;
        public static final int list_focused_holo=0x7f020008;
        public static final int list_longpressed_holo=0x7f020009;
        public static final int list_pressed_holo_dark=0x7f02000a;
        public static final int list_selector_background_transition_holo_dark=0x7f02000b;
        public static final int list_selector_disabled_holo_dark=0x7f02000c;
        public static final int list_selector_holo_dark=0x7f02000d;
        public static final int location=0x7f02000e;
        public static final int title=0x7f02000f;
    }
    public static final class id {
        public static final int CheckBox=0x7f070016;
        public static final int TableRow01=0x7f070013;
        public static final int TextView01=0x7f07001d;
        public static final int accountName=0x7f070015;
        public static final int appFrag=0x7f070002;
        public static final int appInstall=0x7f07000f;
        public static final int appInstalled=0x7f070011;
        public static final int appReinstall=0x7f070012;
        public static final int appsettings=0x7f07000b;
        public static final int buttonholder=0x7f07000a;
        public static final int calName=0x7f070014;
        public static final int connectWatch=0x7f070006;
        public static final int errorNoPebble=0x7f070003;
        public static final int errorNoWatch=0x7f070005;
        public static final int errorUpdate=0x7f070007;
        public static final int heading=0x7f070019;
        public static final int html=0x7f070018;
        public static final int install=0x7f07000c;
        public static final int installApp=0x7f070004;
        public static final int installAppVia=0x7f07000d;
        public static final int openStore=0x7f07000e;
        public static final int row=0x7f070017;
        public static final int scrollview=0x7f070009;
        public static final int selectCalendars=0x7f070000;
        public static final int spinner_icon=0x7f07001a;
        public static final int spinner_label=0x7f07001b;
        public static final int spinner_spiner=0x7f07001c;
        public static final int subhead=0x7f07001e;
        public static final int textView1=0x7f070001;
        public static final int text_icon=0x7f07001f;
        public static final int text_label=0x7f070020;
        public static final int update=0x7f070010;
        public static final int updateWatch=0x7f070008;
    }
    public static final class layout {
        public static final int actionbar_spinner=0x7f030000;
        public static final int activity_calendars=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int errors=0x7f030003;
        public static final int fragment_app=0x7f030004;
        public static final int main=0x7f030005;
        public static final int row_buttons=0x7f030006;
        public static final int row_calendars_activity=0x7f030007;
        public static final int row_clickable_html=0x7f030008;
        public static final int row_heading=0x7f030009;
        public static final int row_html=0x7f03000a;
        public static final int row_spinner=0x7f03000b;
        public static final int row_spinner_layout=0x7f03000c;
        public static final int row_subhead=0x7f03000d;
        public static final int row_text=0x7f03000e;
        public static final int row_title=0x7f03000f;
    }
    public static final class string {
        public static final int agenda_details=0x7f040029;
        public static final int agenda_event_lines_settings=0x7f040028;
        public static final int agenda_locationDescription=0x7f04002a;
        public static final int agenda_settings=0x7f040026;
        public static final int agenda_title_lines_settings=0x7f040027;
        public static final int agendaface=0x7f040004;
        public static final int app=0x7f040002;
        public static final int appInstalled=0x7f040005;
        public static final int appName=0x7f040001;
        public static final int appReinstall=0x7f04000b;
        public static final int app_name=0x7f040000;
        public static final int app_settings=0x7f040013;
        public static final int calendar_parts=0x7f04001a;
        public static final int calendar_settings=0x7f040016;
        public static final int calendar_style=0x7f040020;
        public static final int calendars_selected=0x7f04002d;
        public static final int cancel=0x7f04000f;
        public static final int connectWatch=0x7f040036;
        public static final int default_window=0x7f040014;
        public static final int errorNoPebble=0x7f040033;
        public static final int errorNoWatch=0x7f040035;
        public static final int errorUpdate=0x7f040037;
        public static final int event_settings=0x7f04002b;
        public static final int faq=0x7f040039;
        public static final int faq_installation_type=0x7f04003e;
        public static final int faq_installation_type_ans=0x7f04003f;
        public static final int faq_more=0x7f040044;
        public static final int faq_more_ans=0x7f040045;
        public static final int faq_translate=0x7f040046;
        public static final int faq_translate_ans=0x7f040047;
        public static final int faq_trunc=0x7f04003c;
        public static final int faq_trunc_ans=0x7f04003d;
        public static final int faq_update_how=0x7f040040;
        public static final int faq_update_how_ans=0x7f040041;
        public static final int faq_update_when=0x7f040042;
        public static final int faq_update_when_ans=0x7f040043;
        public static final int faq_use=0x7f04003a;
        public static final int faq_use_ans=0x7f04003b;
        public static final int installApp=0x7f040034;
        public static final int installAppVia=0x7f040006;
        public static final int install_via_direct=0x7f040008;
        public static final int install_via_store=0x7f040007;
        public static final int match_description=0x7f040032;
        public static final int match_location=0x7f040031;
        public static final int match_title=0x7f040030;
        public static final int needsUpdate=0x7f04000a;
        public static final int no=0x7f040012;
        public static final int ok=0x7f040010;
        public static final int select_allday=0x7f04002e;
        public static final int select_boldevents=0x7f040022;
        public static final int select_busy=0x7f04002f;
        public static final int select_calagenda=0x7f04001b;
        public static final int select_calagendainvert=0x7f040025;
        public static final int select_calendars=0x7f04002c;
        public static final int select_color=0x7f040021;
        public static final int select_day=0x7f040017;
        public static final int select_displaydate=0x7f04001d;
        public static final int select_displaydays=0x7f04001e;
        public static final int select_grid=0x7f040023;
        public static final int select_invert=0x7f040024;
        public static final int select_nextprev=0x7f04001f;
        public static final int select_time=0x7f04001c;
        public static final int select_weekno=0x7f040018;
        public static final int select_weekshow=0x7f040019;
        public static final int updateWatch=0x7f040038;
        public static final int update_notify=0x7f040009;
        public static final int upgrade_message=0x7f04000d;
        public static final int upgrade_message2=0x7f04000e;
        public static final int upgrade_title=0x7f04000c;
        public static final int watchface=0x7f040003;
        public static final int watchface_settings=0x7f040015;
        public static final int yes=0x7f040011;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090000;
        public static final int AppTheme=0x7f090001;
    }
}
