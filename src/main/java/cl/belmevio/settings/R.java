package cl.belmevio.settings;

public final class R {
    private R() {}
}
