package expo.modules.nexposbeep;

public final class R {
    private R() {}
}
