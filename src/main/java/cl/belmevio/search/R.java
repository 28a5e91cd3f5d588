package cl.belmevio.search;

public final class R {
    private R() {}
}
