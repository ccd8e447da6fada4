package br.com.meldaria.modelcore.comercial;

/**
 * Implementa&ccedil;&atilde;o vazia de {@link Regra}: cada a&ccedil;&atilde;o n&atilde;o faz nada.
 * As regras estendem esta classe e sobrescrevem s&oacute; os eventos que lhes interessam.
 */
public abstract class RegraAdapter implements Regra {

	private static final long serialVersionUID = 1L;

	/**
	 * @see br.com.meldaria.modelcore.comercial.Regra#beforeInsert(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	public void beforeInsert(ContextoRegra contexto) throws Exception {
	}

	/**
	 * @see br.com.meldaria.modelcore.comercial.Regra#beforeUpdate(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	public void beforeUpdate(ContextoRegra contexto) throws Exception {
	}

	/**
	 * @see br.com.meldaria.modelcore.comercial.Regra#beforeDelete(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	public void beforeDelete(ContextoRegra contexto) throws Exception {
	}

	/**
	 * @see br.com.meldaria.modelcore.comercial.Regra#afterInsert(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	public void afterInsert(ContextoRegra contexto) throws Exception {
	}

	/**
	 * @see br.com.meldaria.modelcore.comercial.Regra#afterUpdate(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	public void afterUpdate(ContextoRegra contexto) throws Exception {
	}

	/**
	 * @see br.com.meldaria.modelcore.comercial.Regra#afterDelete(br.com.meldaria.modelcore.comercial.ContextoRegra)
	 */
	public void afterDelete(ContextoRegra contexto) throws Exception {
	}
}
