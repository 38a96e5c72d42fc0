package com.mivonia.utils;

public final class R
{
    private R()
    {
        
    }

    public static final class drawable
    {
        public static int ic_foreground_service = 2131165338;
        
        private drawable()
        {
            
        }
    }

    public static final class string
    {
        public static int battery_info_connected = 2131689503;
        public static int battery_info_disconnected = 2131689504;
        public static int battery_info_okay = 2131689505;
        public static int battery_warn_10 = 2131689506;
        public static int battery_warn_2 = 2131689507;
        public static int battery_warn_5 = 2131689508;
        public static int battery_warn_low = 2131689509;
        public static int device_type_phone = 2131689532;
        public static int device_type_stick = 2131689533;
        public static int device_type_tablet = 2131689534;
        public static int device_type_tv = 2131689535;
        public static int not_available = 2131689647;
        public static int service_notification = 2131689661;
        public static int unable_to_start = 2131689666;
        
        private string()
        {
            
        }
    }

}
