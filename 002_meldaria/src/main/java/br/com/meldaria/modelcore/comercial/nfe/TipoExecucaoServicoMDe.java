/*
 * Defines three execution codes and a factory that picks the matching subclass for a code. The
 * base versions of the three getters return null.
 */
package br.com.meldaria.modelcore.comercial.nfe;

public class TipoExecucaoServicoMDe {
	public static final int DOWNLOAD = 1;
	public static final int CONSULTA = 2;
	public static final int CONSULTACTE = 3;
		
	public String getChaveProximaExecucao() {
		return null;
	}

	public String getAtributoIntervalo() {
		return null;
	}

	public String getAtributoHora() {
		return null;
	}

	/**
	 * Query modes for the execution: starting after the last NSU, by a given NSU, or downloading
	 * by key.
	 */
	public static class TipoConsultaMDe {
		public static final int CONS_A_PARTIR_ULT_NSU = 1;
		public static final int CONS_POR_NSU = 2;
		public static final int DOWNLOAD_CHAVE_NFE = 3;
	}

	public static TipoExecucaoServicoMDe getTipoExecucao(int tipo) {
		TipoExecucaoServicoMDe tes = null;
		switch (tipo) {
		case DOWNLOAD:
			tes = new DownlaodMDe();
			break;
		case CONSULTA:
			tes = new ConsultaMDe();
			break;
		case CONSULTACTE:
			tes = new ConsultaDFeCTe();
			break;
		// Any other code, including zero, falls back to the same type as DOWNLOAD.
		default:
			tes = new DownlaodMDe();
		}
		return tes;
	}
}
