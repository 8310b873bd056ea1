package jp.co.selrifen.applab.pingpong;

/** 
 * リソース情報クラス定義
 * @file R.java
 * @brief リソース情報クラス定義
 *
 */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int basic_blue1=0x7f050000;
        public static final int basic_blue2=0x7f050001;
        public static final int basic_blue3=0x7f050002;
        public static final int basic_orange1=0x7f050003;
        public static final int basic_orange2=0x7f050004;
        public static final int basic_white1=0x7f050005;
        public static final int basic_white2=0x7f050006;
    }
    public static final class drawable {
        public static final int bar_btn=0x7f020000;
        public static final int bar_btn_pressed=0x7f020001;
        public static final int bar_btn_stateful=0x7f020002;
        public static final int bg=0x7f020003;
        public static final int btn1p=0x7f020004;
        public static final int btn1p_ov=0x7f020005;
        public static final int btn2p=0x7f020006;
        public static final int btn2p_ov=0x7f020007;
        public static final int btn_bene=0x7f020008;
        public static final int ic_action_search=0x7f020009;
        public static final int ic_launcher=0x7f02000a;
        public static final int img_ball=0x7f02000b;
        public static final int keepsoundon=0x7f02000c;
        public static final int one_play=0x7f02000d;
        public static final int pencileblue=0x7f02000e;
        public static final int pencileblue_ov=0x7f02000f;
        public static final int pencilered=0x7f020010;
        public static final int pencilered_ov=0x7f020011;
        public static final int racket_pencil_blue=0x7f020012;
        public static final int racket_pencil_red=0x7f020013;
        public static final int racket_shakehands_blue=0x7f020014;
        public static final int racket_shakehands_red=0x7f020015;
        public static final int select_racket_pencile_blue=0x7f020016;
        public static final int select_racket_pencile_red=0x7f020017;
        public static final int select_racket_shake_blue=0x7f020018;
        public static final int select_racket_shake_red=0x7f020019;
        public static final int select_ttl=0x7f02001a;
        public static final int shakeblue=0x7f02001b;
        public static final int shakeblue_ov=0x7f02001c;
        public static final int shakered=0x7f02001d;
        public static final int shakered_ov=0x7f02001e;
        public static final int title_bar=0x7f02001f;
        public static final int two_play=0x7f020020;
    }
    public static final class id {
        public static final int backBtn=0x7f090012;
        public static final int button_scan=0x7f090004;
        public static final int discoverable=0x7f090014;
        public static final int insecure_connect_scan=0x7f090013;
        public static final int login_btn_close=0x7f090006;
        public static final int login_lay_title=0x7f090005;
        public static final int login_webview=0x7f090007;
        public static final int racketImage=0x7f090008;
        public static final int top_btn_login=0x7f090009;
        public static final int title_paired_devices = 0x7f090000;
        public static final int paired_devices = 0x7f090001;
        public static final int new_devices = 0x7f090003;
        public static final int pencil1p = 0x7f09000c;
        public static final int pencil2p = 0x7f09000d;
        public static final int shake1p = 0x7f09000e;
        public static final int shake2p = 0x7f09000f;
        public static final int title_new_devices = 0x7f090002;
        public static final int musicVolText = 0x7f090010;
        public static final int musicVolSeekBar = 0x7f090011;
        public static final int twoPlayBtn = 0x7f09000a;
        public static final int onePlayBtn = 0x7f09000b;
    }
    public static final class layout {
        public static final int device_list = 0x7f030000;
        public static final int device_name = 0x7f030001;
        public static final int login=0x7f030002;
        public static final int main=0x7f030003;
        public static final int menu=0x7f030004;
        public static final int rowdata = 0x7f030005;
        public static final int select = 0x7f030006;
        public static final int volume = 0x7f030007;
    }
    public static final class menu {
        public static final int option_menu=0x7f080000;
    }
    public static final class raw {
        public static final int bound1=0x7f040000;
        public static final int bound2=0x7f040001;
        public static final int bound3=0x7f040002;
        public static final int bound4=0x7f040003;
        public static final int bounds=0x7f040004;
        public static final int kansei=0x7f040005;
        public static final int pingpong0 = 0x7f040006;
        public static final int pingpong1=0x7f040007;
        public static final int pingpong2=0x7f040008;
        public static final int pingpong3=0x7f040009;
        public static final int shotheavy=0x7f04000a;
        public static final int shotlight=0x7f04000b;
        public static final int smash=0x7f04000c;
        public static final int smash_cut=0x7f04000d;
        public static final int whistle_l02=0x7f04000e;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int title_activity_main=0x7f060001;
        public static final int title_dialog=0x7f060002;
        public static final int send=0x7f060003;
        public static final int not_connected=0x7f060004;
        public static final int bt_not_enabled_leaving=0x7f060005;
        public static final int bt_discoverable=0x7f060006;
        public static final int bt_not_discoverable=0x7f060007;
        public static final int title_connecting=0x7f060008;
        public static final int title_connected_to=0x7f060009;
        public static final int title_not_connected=0x7f06000a;
        public static final int scanning=0x7f06000b;
        public static final int select_device=0x7f06000c;
        public static final int none_paired=0x7f06000d;
        public static final int none_found=0x7f06000e;
        public static final int title_paired_devices=0x7f06000f;
        public static final int title_other_devices=0x7f060010;
        public static final int button_scan=0x7f060011;
        public static final int secure_connect=0x7f060012;
        public static final int insecure_connect=0x7f060013;
        public static final int discoverable=0x7f060014;
        public static final int login_title=0x7f060015;
        public static final int login_btn_close=0x7f060016;
        public static final int login_web_url=0x7f060017;
        public static final int login_msg01=0x7f060018;
        public static final int login_err_msg01=0x7f060019;
        public static final int login_err_msg02=0x7f06001a;
        public static final int login_err_msg03=0x7f06001b;
    }
    public static final class style {
        public static final int AlertDialog=0x7f070001;
        public static final int MyTheme=0x7f070000;
    }
}
