package net.sollalin.game;

public final class R {
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f050000;
        public static final int ga_reportUncaughtExceptions=0x7f050001;
    }
    public static final class drawable {
        public static final int anuluj_pobieranie=0x7f020000;
        public static final int anuluj_pobieranie_s=0x7f020001;
        public static final int b_anuluj_pobieranie=0x7f020002;
        public static final int exit2=0x7f020003;
        public static final int greenprogress=0x7f020004;
        public static final int icon=0x7f020006;
        public static final int loader=0x7f020007;
        public static final int loader_bg=0x7f020008;
        public static final int loader_splash=0x7f020009;
        public static final int sir_baner=0x7f02000a;
    }
    public static final class id {
        public static final int customText=0x7f060000;
        public static final int progress=0x7f060001;
        public static final int cancel=0x7f060003;
        public static final int imageView1=0x7f060004;
        public static final int progressBar=0x7f060005;
        public static final int percent=0x7f060006;
        public static final int title_text=0x7f060008;
        public static final int loading_indicator=0x7f060009;
        public static final int time_remaining=0x7f060002;
        public static final int screen=0x7f060007;
    }
    public static final class layout {
        public static final int downloader=0x7f030000;
        public static final int downloader_title=0x7f030002;
        public static final int downloader2=0x7f030001;
        public static final int sir3_baner_dialog=0x7f030003;
    }
    public static final class string {
        public static final int download_again=0x7f040002;
        public static final int download_activity_cancel=0x7f040004;
        public static final int download_activity_progress=0x7f040005;
        public static final int download_activity_time_remaining=0x7f040008;
        public static final int ga_trackingId=0x7f040000;
        public static final int success=0x7f040001;
        public static final int download_activity_title=0x7f040003;
        public static final int download_activity_downloading=0x7f040006;
        public static final int download_activity_verifying=0x7f040007;
        public static final int download_activity_time_remaining_unknown=0x7f040009;
        public static final int download_activity_time_remaining_minutes=0x7f04000a;
        public static final int download_activity_time_remaining_seconds=0x7f04000b;
        public static final int download_activity_time_remaining_hours=0x7f04000c;
        public static final int download_activity_time_remaining_days=0x7f04000d;
        public static final int download_activity_download_stopped=0x7f04000e;
        public static final int download_activity_no_space_left=0x7f04000f;
        public static final int download_activity_download=0x7f040010;
        public static final int download_activity_retry=0x7f040011;
        public static final int download_activity_quit=0x7f040012;
    }
}
