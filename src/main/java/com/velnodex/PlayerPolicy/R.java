package com.velnodex.playerpolicy;

public final class R {
    private R() {
        // Dummy
    }
}
