package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.PrePersistEntityState;

/**
 * Classe que representa o contexto de execução de uma regra
 */
public class ContextoRegra {
	/**
	 * Event types set by BarramentoRegra before it calls each rule; a rule tests 2 for a removal.
	 */
	public static final int BEFORE_INSERT = 0;
	public static final int AFTER_INSERT = 1;
	public static final int BEFORE_DELETE = 2;
	public static final int AFTER_DELETE = 3;
	public static final int BEFORE_UPDATE = 4;
	public static final int AFTER_UPDATE = 5;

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
