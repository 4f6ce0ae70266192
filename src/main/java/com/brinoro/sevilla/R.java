package com.brinoro.sevilla;

public final class R {
   private R() {
   }

   public static final class color {
      public static int colorSplashBackground = 2131099704;
      public static int ic_launcher_background = 2131099764;

      private color() {
      }
   }

   public static final class drawable {
      public static int ic_launcher_background = 2131230971;
      public static int ic_launcher_foreground = 2131230972;
      public static int ic_stat_notification = 2131230979;
      public static int new_splash = 2131230992;
      public static int splash = 2131231006;

      private drawable() {
      }
   }

   public static final class layout {
      public static int activity_main = 2131492893;

      private layout() {
      }
   }

   public static final class mipmap {
      public static int ic_launcher = 2131558400;
      public static int ic_launcher_background = 2131558401;
      public static int ic_launcher_foreground = 2131558402;
      public static int ic_launcher_round = 2131558403;

      private mipmap() {
      }
   }

   public static final class string {
      public static int app_name = 2131820573;
      public static int custom_url_scheme = 2131820608;
      public static int default_web_client_id = 2131820610;
      public static int firebase_database_url = 2131820626;
      public static int gcm_defaultSenderId = 2131820628;
      public static int google_api_key = 2131820630;
      public static int google_app_id = 2131820631;
      public static int google_crash_reporting_api_key = 2131820632;
      public static int google_storage_bucket = 2131820633;
      public static int package_name = 2131820677;
      public static int project_id = 2131820684;
      public static int title_activity_main = 2131820689;

      private string() {
      }
   }

   public static final class style {
      public static int AppTheme = 2131886087;
      public static int AppTheme_NoActionBar = 2131886089;
      public static int AppTheme_NoActionBarLaunch = 2131886090;

      private style() {
      }
   }

   public static final class xml {
      public static int config = 2132017152;
      public static int file_paths = 2132017153;
      public static int network_security_config = 2132017155;

      private xml() {
      }
   }
}
