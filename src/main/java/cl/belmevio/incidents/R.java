package cl.belmevio.incidents;

public final class R {
    private R() {}
}
