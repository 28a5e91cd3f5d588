package cl.belmevio.traffic;

public final class R {
    private R() {}
}
