package cl.belmevio.coreui;

public final class R {
    private R() {}
}
