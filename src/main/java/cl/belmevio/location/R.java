package cl.belmevio.location;

public final class R {
    private R() {}
}
