/*
 * Holds integer codes for run types and query types, and a factory that picks the subclass for a
 * run type.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public class TipoExecucaoServicoMDe {
	public static final int DOWNLOAD = 1;
	public static final int CONSULTA = 2;

	public static class TipoConsultaMDe {
		public static final int CONS_A_PARTIR_ULT_NSU = 1;
		public static final int CONS_POR_NSU = 2;
		public static final int DOWNLOAD_CHAVE_NFE = 3;
	}

	/**
	 * Only CONSULTA yields ConsultaMDe; DOWNLOAD and any other value fall to the default, so the
	 * result is never null.
	 */
	public static TipoExecucaoServicoMDe getTipoExecucao(int tipo) {
		TipoExecucaoServicoMDe tes = null;
		switch (tipo) {
		case CONSULTA:
			tes = new ConsultaMDe();
			break;
		default:
			tes = new DownlaodMDe();
			break;
		}
		return tes;
	}

	public String getAtributoIntervalo() {
		return null;
	}

	public String getAtributoHora() {
		return null;
	}

	public String getChaveProximaExecucao() {
		return null;
	}
}
