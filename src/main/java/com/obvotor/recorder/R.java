package com.obvotor.recorder;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static final int accent = 0x7f050019;

        public static final int background = 0x7f05001e;

        public static final int black = 0x7f050023;

        public static final int card_bg = 0x7f05002c;

        public static final int divider = 0x7f05005c;

        public static final int green_recording = 0x7f050061;

        public static final int grey_recording = 0x7f050062;

        public static final int primary = 0x7f050239;

        public static final int primary_dark = 0x7f05023a;

        public static final int recording_active = 0x7f050244;

        public static final int recording_pulse = 0x7f050245;

        public static final int red = 0x7f050246;

        public static final int red_light = 0x7f050247;

        public static final int surface = 0x7f05024e;

        public static final int text_hint = 0x7f050258;

        public static final int text_primary = 0x7f050259;

        public static final int text_secondary = 0x7f05025a;

        public static final int white = 0x7f05025d;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int bg_card = 0x7f070057;

        public static final int bg_primary_button = 0x7f070058;

        public static final int bg_record_button = 0x7f070059;

        public static final int bg_record_button_active = 0x7f07005a;

        public static final int bg_stop_button = 0x7f07005b;

        public static final int ic_delete = 0x7f07006a;

        public static final int ic_launcher_background = 0x7f07006c;

        public static final int ic_launcher_foreground = 0x7f07006d;

        public static final int ic_pause = 0x7f070075;

        public static final int ic_play = 0x7f070076;

        public static final int ic_record = 0x7f070077;

        public static final int ic_recording_pulse = 0x7f070078;

        public static final int ic_share = 0x7f070079;

        public static final int ic_stop = 0x7f07007a;

        public static final int rename = 0x7f0700a4;
    }

    public static final class id {

        private id() {
        }

        public static final int recordButton = 0x7f08014b;

        public static final int spectrumView = 0x7f08017c;

        public static final int statusText = 0x7f08018d;

        public static final int timerText = 0x7f0801b6;

        public static final int topTitle = 0x7f0801bd;

        public static final int updateChangelog = 0x7f0801cb;

        public static final int updateDownload = 0x7f0801cc;

        public static final int updateLater = 0x7f0801cd;

        public static final int updateTitle = 0x7f0801ce;

        public static final int updateVersion = 0x7f0801cf;
    }

    public static final class layout {

        private layout() {
        }

        public static final int activity_main = 0x7f0b001c;

        public static final int dialog_update = 0x7f0b002d;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static final int ic_launcher = 0x7f0c0000;

        public static final int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 0x7f0e001c;

        public static final int cancel = 0x7f0e0020;

        public static final int confirm = 0x7f0e0026;

        public static final int delete = 0x7f0e0027;

        public static final int delete_confirm = 0x7f0e0028;

        public static final int file_size = 0x7f0e002d;

        public static final int no_recordings = 0x7f0e0082;

        public static final int pause = 0x7f0e0088;

        public static final int permission_denied = 0x7f0e0089;

        public static final int play = 0x7f0e008a;

        public static final int record_error = 0x7f0e008b;

        public static final int record_pause = 0x7f0e008c;

        public static final int record_resume = 0x7f0e008d;

        public static final int record_start = 0x7f0e008e;

        public static final int record_stop = 0x7f0e008f;

        public static final int recording_time = 0x7f0e0090;

        public static final int recordings = 0x7f0e0091;

        public static final int rename = 0x7f0e0092;

        public static final int save = 0x7f0e0093;

        public static final int share = 0x7f0e0095;
    }

    public static final class style {

        private style() {
        }

        public static final int Theme_ObvoTorRecorder = 0x7f0f01f4;
    }

    public static final class xml {

        private xml() {
        }

        public static final int file_paths = 0x7f110000;
    }
}
