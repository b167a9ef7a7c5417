package com.elralio.idcard.android;

public final class R {
    private R() {
    }

    public static final class color {
        public static int colorAccent = 2131034159;
        public static int corner_color = 2131034173;
        public static int green = 2131034220;
        public static int laser_color = 2131034223;
        public static int pressed_red = 2131034880;
        public static int pressed_white = 2131034881;
        public static int red = 2131034891;
        public static int result_point_color = 2131034892;
        public static int result_view = 2131034893;
        public static int viewfinder_frame = 2131034908;
        public static int viewfinder_mask = 2131034909;
        public static int white = 2131034915;

        private color() {
        }
    }

    public static final class drawable {
        public static int abc_ic_menu_moreoverflow_mtrl_alpha = 2131165253;
        public static int auto = 2131165305;
        public static int bg_devicelist = 2131165308;
        public static int btn_back = 2131165309;
        public static int cancel_drawable = 2131165318;
        public static int capture_photo_button = 2131165319;
        public static int elralio = 2131165320;
        public static int flash_off = 2131165346;
        public static int flash_on = 2131165347;
        public static int ic_add_face = 2131165350;
        public static int ic_arrow_back_24 = 2131165351;
        public static int ic_cancel_selected = 2131165359;
        public static int ic_cancel_unselected = 2131165360;
        public static int ic_launcher = 2131165364;
        public static int ic_launcher_background = 2131165365;
        public static int ic_launcher_foreground = 2131165366;
        public static int ic_save_selected = 2131165374;
        public static int ic_save_unselected = 2131165375;
        public static int icon_camera = 2131165377;
        public static int icon_camera_snap_selected = 2131165378;
        public static int icon_camera_snap_unselected = 2131165379;
        public static int icon_toggle_flash = 2131165380;
        public static int kaikaika = 2131165382;
        public static int laile = 2131165383;
        public static int lecu = 2131165384;
        public static int mhk = 2131165406;
        public static int outline_button1 = 2131165458;
        public static int outline_button2 = 2131165459;
        public static int person_outline = 2131165460;
        public static int qdlm = 2131165461;
        public static int save_photo_drawable = 2131165462;
        public static int shiji = 2131165463;
        public static int tonglian = 2131165465;
        public static int xinlian = 2131165468;
        public static int yuanyang = 2131165469;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_dialog_scan_cancle = 2131230827;
        public static int button_scan = 2131230829;
        public static int listview_device = 2131230992;
        public static int new_devices = 2131231066;
        public static int paired_devices = 2131231097;
        public static int textView1 = 2131231210;
        public static int title_new_devices = 2131231223;
        public static int title_paired_devices = 2131231224;

        private id() {
        }
    }

    public static final class layout {
        public static int device_list = 2131427376;
        public static int device_name = 2131427377;
        public static int dialog_select_device = 2131427378;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int app_name_laile = 2131689501;
        public static int app_name_lecu = 2131689502;
        public static int app_name_qdlm = 2131689503;
        public static int app_name_yuanyang = 2131689504;
        public static int button_scan = 2131689515;
        public static int dialog_cancel = 2131689546;
        public static int dialog_title = 2131689547;
        public static int menu_devices = 2131689601;
        public static int menu_live = 2131689602;
        public static int menu_qrcode = 2131689603;
        public static int menu_reader = 2131689604;
        public static int menu_refresh = 2131689605;
        public static int menu_test = 2131689606;
        public static int none_found = 2131689670;
        public static int none_paired = 2131689671;
        public static int scanning = 2131689677;
        public static int select_device = 2131689682;
        public static int title_other_devices = 2131689686;
        public static int title_paired_devices = 2131689687;

        private string() {
        }
    }

    public static final class style {
        public static int AppDialog = 2131755019;
        public static int btn_style = 2131756137;
        public static int device_style = 2131756138;

        private style() {
        }
    }
}
