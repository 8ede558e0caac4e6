package com.dorvatia.plugins.xbike;

public final class R
{
    public static final class attr
    {
    }

    public static final class dimen
    {
         public static int activity_horizontal_margin=0x7f040000;
         public static int activity_vertical_margin=0x7f040001;
    }

    public static final class drawable
    {
         public static int ic_launcher=0x7f020000;
    }

    public static final class id
    {
         public static int action_settings=0x7f080009;
         public static int button_scan=0x7f080000;
         public static int device_name=0x7f080008;
         public static int message_none_found=0x7f080006;
         public static int new_devices=0x7f080005;
         public static int paired_devices=0x7f080002;
         public static int progressBarScan=0x7f080007;
         public static int relative_layout_new_devices=0x7f080003;
         public static int title_new_devices=0x7f080004;
         public static int title_paired_devices=0x7f080001;
    }

    public static final class layout
    {
         public static int activity_main=0x7f030000;
         public static int device_list=0x7f030001;
         public static int device_name_block=0x7f030002;
    }

    public static final class menu
    {
         public static int main=0x7f070000;
    }

    public static final class string
    {
         public static int action_settings=0x7f050001;
         public static int app_name=0x7f050000;
         public static int button_scan=0x7f050009;
         public static int hello_world=0x7f050002;
         public static int none_found=0x7f050006;
         public static int none_paired=0x7f050005;
         public static int scanning=0x7f050003;
         public static int select_device=0x7f050004;
         public static int title_activity_adsport=0x7f05000a;
         public static int title_other_devices=0x7f050008;
         public static int title_paired_devices=0x7f050007;
    }

    public static final class style
    {
        public static int AppBaseTheme=0x7f060000;
        public static int AppTheme=0x7f060001;
    }

}
