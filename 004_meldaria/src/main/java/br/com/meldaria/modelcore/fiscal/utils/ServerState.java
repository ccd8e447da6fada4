package br.com.meldaria.modelcore.fiscal.utils;

/**
 * Estado do servi&ccedil;o fiscal. Quem espera o servi&ccedil;o ficar pronto sincroniza neste objeto e
 * espera (wait) at&eacute; o estado ser READY; quem muda o estado avisa (notifyAll) no mesmo objeto.
 */
public class ServerState {
	private State state;

	public static enum State {
		READY,
		PROCESSING
	}

	public ServerState(State state) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public void setState(State newState) {
		this.state = newState;
	}

	public String toString() {
		return state.toString();
	}
}
