/*
 * Makes modification-log rows read-only: every update attempt is rejected with a
 * ConnectionException, while inserts and deletes are not overridden here.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;

public class RegistroModificacoesListener extends PersistenceEventAdapter {

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        RegistroModificacoesListener.ConnectionException error = null;
        Throwable e = new Throwable();
        error = new RegistroModificacoesListener.ConnectionException("Não é possível editar um registro de modificação");
        // The cause is a bare Throwable created here, so its stack trace points at this listener.
        error.initCause(e);
        throw error;
    }

    public static class ConnectionException extends IllegalStateException {
        private static final long serialVersionUID = -558462512233358119L;

        public ConnectionException(String s) {
            super(s);
        }
    }

}
