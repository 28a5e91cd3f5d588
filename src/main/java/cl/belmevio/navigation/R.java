package cl.belmevio.navigation;

public final class R {
    private R() {}
}
