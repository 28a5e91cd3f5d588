package cl.belmevio.offline;

public final class R {
    private R() {}
}
