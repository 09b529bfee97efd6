package nl.valtalin.eventrentaltycoon.speeltest;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 2130968581;

        private string() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2130903040;
        public static int app_icon_round = 2130903041;
        public static int ic_launcher_background = 2130903042;
        public static int ic_launcher_foreground = 2130903043;

        private mipmap() {
        }
    }
}
