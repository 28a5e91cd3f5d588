package cl.belmevio.routing;

public final class R {
    private R() {}
}
