package ch.nth.oknet;

public final class R {
    private R() {
    }
}
