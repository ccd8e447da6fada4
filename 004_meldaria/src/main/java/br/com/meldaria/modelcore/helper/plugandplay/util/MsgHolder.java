/*
 * Captures messages sent through MsgHandler and keeps only the text of the latest one, dropping
 * its type and any throwable; getMessage returns null until a message arrives.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.skw.environment.upd.MsgHandler;

public class MsgHolder implements MsgHandler {
    String msg;

    @Override
    public void showMsg(final MsgType msgType, final String s) {
        this.msg = s;
    }

    @Override
    public void showMsg(final MsgType msgType, final String s, final Throwable throwable) {
        this.msg = s;
    }

    public String getMessage() {
        return this.msg;
    }
}
