package br.com.meldaria.modelcore.helper.platformlabs.launcher;

/**
 * Redirect of a screen, read from the "redirects" of the screens configuration (JSON key "to"):
 * the resource id of the screen that opens instead of the original one.
 */
public class ScreenRedirect {
    private String to;

    public String getTo() {
        return to;
    }
}
