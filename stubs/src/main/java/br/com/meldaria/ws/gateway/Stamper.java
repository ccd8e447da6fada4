// Replacement for br.com.meldaria.ws.gateway.Stamper (outside platform code), written from its callers.
package br.com.meldaria.ws.gateway;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The application keys on whose behalf the current work runs (a stack: the innermost call is on top), and
 * the customization that runs it.
 */
public class Stamper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Deque<String> appkeys = new ArrayDeque<String>();
    private String idPersonalizacao;

    public Stamper() {
    }

    public Stamper(String appkey) {
        pushAppkey(appkey);
    }

    public synchronized void pushAppkey(String appkey) {
        if (appkey != null) {
            appkeys.push(appkey);
        }
    }

    public synchronized String popAppkey() {
        return appkeys.isEmpty() ? null : appkeys.pop();
    }

    public synchronized String getAppkey() {
        return appkeys.peek();
    }

    public synchronized Boolean hasAppkey() {
        return !appkeys.isEmpty();
    }

    /** The key on top of the stack (same as getAppkey). */
    public String getTopoPilha() {
        return getAppkey();
    }

    /** Whether a key is being stamped (same as hasAppkey). */
    public boolean usaCarimbador() {
        return hasAppkey();
    }

    public String getIdPersonalizacao() {
        return idPersonalizacao;
    }

    public void setIdPersonalizacao(String idPersonalizacao) {
        this.idPersonalizacao = idPersonalizacao;
    }

    @Override
    public synchronized String toString() {
        return "Stamper" + appkeys + (idPersonalizacao == null ? "" : " " + idPersonalizacao);
    }
}
