package cl.belmevio.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_logo = 0x7f060000;
        public static int ic_actualizar = 0x7f060016;
        public static int ic_app_logo = 0x7f060017;
        public static int ic_logo_ui = 0x7f06001f;
        public static int ic_mantenimiento = 0x7f060020;

        private drawable() {
        }
    }

    public static final class raw {
        public static int desvio = 0x7f0a0000;
        public static int empecemosrecorrido = 0x7f0a0001;
        public static int seaproximaparadero = 0x7f0a0002;
        public static int v300metrosaladerecha = 0x7f0a0003;
        public static int v300metrosalaizquierda = 0x7f0a0004;
        public static int virarderecha = 0x7f0a0005;
        public static int virarizquierda = 0x7f0a0006;

        private raw() {
        }
    }

    public static final class xml {
        public static int network_security_config = 0x7f0e0000;

        private xml() {
        }
    }
}
