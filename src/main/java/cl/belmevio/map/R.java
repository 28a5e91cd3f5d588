package cl.belmevio.map;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_bus_marker = 0x7f060018;
        public static int ic_stop_green = 0x7f060021;
        public static int ic_stop_green_glow = 0x7f060022;
        public static int ic_stop_red = 0x7f060023;
    }
}
