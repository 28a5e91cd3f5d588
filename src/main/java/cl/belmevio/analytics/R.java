package cl.belmevio.analytics;

public final class R {
    private R() {
    }
}
