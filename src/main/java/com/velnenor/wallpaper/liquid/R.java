package com.velnenor.wallpaper.liquid;

public final class R {
    private R() {

    }

    public static final class bool {
        public static final int has_logo=0x7f010000;
        private bool() {

        }
    }

    public static final class drawable {
        public static final int black_preview=0x7f020000;
        public static final int blue_preview=0x7f020001;
        public static final int bordeaux_preview=0x7f020002;
        public static final int citrus_preview=0x7f020003;
        public static final int frosted_black_preview=0x7f020004;
        public static final int gold_preview=0x7f020005;
        public static final int gray_preview=0x7f020006;
        public static final int green_preview=0x7f020007;
        public static final int lavender_preview=0x7f020008;
        public static final int mint_preview=0x7f020009;
        public static final int navy_preview=0x7f02000a;
        public static final int orange_preview=0x7f02000b;
        public static final int pink_preview=0x7f02000c;
        public static final int preview=0x7f02000d;
        public static final int purple_preview=0x7f02000e;
        public static final int red_preview=0x7f02000f;
        public static final int silver_preview=0x7f020010;
        public static final int white_preview=0x7f020011;
        public static final int yellow_preview=0x7f020012;
        private drawable() {

        }
    }

    public static final class integer {
        public static final int logo_x=0x7f030000;
        public static final int logo_y=0x7f030001;
        private integer() {

        }
    }

    public static final class raw {
        public static final int logo_fs=0x7f040000;
        public static final int logo_vs=0x7f040001;
        public static final int video_fs=0x7f040002;
        public static final int video_vs=0x7f040003;
        private raw() {

        }
    }

    public static final class string {
        public static final int logo_fade_in_seconds=0x7f050000;
        public static final int logo_file=0x7f050001;
        public static final int logo_move_factor_1=0x7f050002;
        public static final int logo_move_factor_2=0x7f050003;
        public static final int somc_title=0x7f050004;
        public static final int somc_title_black=0x7f050005;
        public static final int somc_title_blue=0x7f050006;
        public static final int somc_title_bordeaux=0x7f050007;
        public static final int somc_title_copper=0x7f050008;
        public static final int somc_title_gold=0x7f050009;
        public static final int somc_title_gray=0x7f05000a;
        public static final int somc_title_green=0x7f05000b;
        public static final int somc_title_lavender=0x7f05000c;
        public static final int somc_title_lightblue=0x7f05000d;
        public static final int somc_title_mint=0x7f05000e;
        public static final int somc_title_navy=0x7f05000f;
        public static final int somc_title_orange=0x7f050010;
        public static final int somc_title_pink=0x7f050011;
        public static final int somc_title_purple=0x7f050012;
        public static final int somc_title_red=0x7f050013;
        public static final int somc_title_silver=0x7f050014;
        public static final int somc_title_white=0x7f050015;
        public static final int somc_title_yellow=0x7f050016;
        public static final int unlock_video=0x7f050017;
        private string() {

        }
    }

    public static final class xml {
        public static final int black_wallpaper=0x7f060000;
        public static final int blue_wallpaper=0x7f060001;
        public static final int bordeaux_wallpaper=0x7f060002;
        public static final int frosted_black_wallpaper=0x7f060003;
        public static final int gold_wallpaper=0x7f060004;
        public static final int gray_wallpaper=0x7f060005;
        public static final int green_wallpaper=0x7f060006;
        public static final int lavender_wallpaper=0x7f060007;
        public static final int mint_wallpaper=0x7f060008;
        public static final int navy_wallpaper=0x7f060009;
        public static final int orange_wallpaper=0x7f06000a;
        public static final int pink_wallpaper=0x7f06000b;
        public static final int purple_wallpaper=0x7f06000c;
        public static final int red_wallpaper=0x7f06000d;
        public static final int silver_wallpaper=0x7f06000e;
        public static final int wallpaper=0x7f06000f;
        public static final int white_wallpaper=0x7f060010;
        public static final int yellow_wallpaper=0x7f060011;
        private xml() {

        }
    }
}
