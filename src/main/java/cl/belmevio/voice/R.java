package cl.belmevio.voice;

public final class R {
    private R() {}
}
