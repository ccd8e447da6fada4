package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.PrePersistEntityState;

/**
 * Classe que representa o contexto de execução de uma regra
 */
public class ContextoRegra {
	private BarramentoRegra barramentoRegra;
	private PrePersistEntityState prePersistEntityState;
	/**
	 * eventType stays 0 until setEventType is called, and cancelar starts false; only the
	 * constructor sets the bus and the pre-persist state.
	 */
	private int eventType;
	private boolean cancelar = false;
	
	public ContextoRegra(PrePersistEntityState prePersistEntityState, BarramentoRegra barramentoRegra) {
		this.prePersistEntityState = prePersistEntityState;
		this.barramentoRegra = barramentoRegra;
	}
	
	public BarramentoRegra getBarramentoRegra() {
		return barramentoRegra;
	}
	
	public int getEventType() {
		return eventType;
	}
	
	public PrePersistEntityState getPrePersistEntityState() {
		return prePersistEntityState;
	}
	
	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public boolean isCancelar() {
		return cancelar;
	}

	public void setCancelar(boolean cancelar) {
		this.cancelar = cancelar;
	}
	
}
