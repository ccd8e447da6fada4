package br.com.meldaria.modelcore.gateway.sincronizador.bmv;

/**
 * Process-wide holder of the banner flag, written by the job and read by exibeTarja. It is false
 * until the job first sets it.
 */
public class StatusComplianceRegistros {

	private boolean exibirTarja;
	private static StatusComplianceRegistros singleton;

	/**
	 * Created lazily on the first call.
	 */
	public static StatusComplianceRegistros getSingleton() {
		if (singleton == null) {
			singleton = new StatusComplianceRegistros();
		}

		return singleton;
	}

	/**
	 * Método get utilizado para verificar se a tarja deve ser mostrada ou não.
	 */
	public boolean isExibirTarja() {
		return this.exibirTarja;
	}

	/**
	 * Método set utilizado para definir se a tarja deve ou não ser mostrada.
	 */
	public void setExibirTarja(final boolean exibirTarja) {
		this.exibirTarja = exibirTarja;
	}
}
