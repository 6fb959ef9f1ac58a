package middle.clicker.swatplan;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black=2131034145;
        public static int purple_200=2131034199;
        public static int purple_500=2131034200;
        public static int purple_700=2131034201;
        public static int teal_200=2131034214;
        public static int teal_700=2131034215;
        public static int white=2131034220;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background=2131165298;
        public static int ic_launcher_foreground=2131165299;
        public static int ic_notification=2131165300;
        public static int widget_background=2131165317;
    }
    public static final class id {
        private id() {}
        public static int widget_bar=2131230946;
        public static int widget_detail=2131230947;
        public static int widget_progress=2131230948;
        public static int widget_root=2131230949;
        public static int widget_title=2131230950;
    }
    public static final class layout {
        private layout() {}
        public static int progress_widget=2131427365;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=2131492864;
        public static int ic_launcher_round=2131492865;
    }
    public static final class string {
        private string() {}
        public static int app_name=2131558430;
        public static int widget_description=2131558546;
    }
    public static final class style {
        private style() {}
        public static int Theme_Swatplan=2131624206;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules=2131755008;
        public static int data_extraction_rules=2131755009;
        public static int file_paths=2131755010;
        public static int progress_widget_info=2131755011;
    }
}
