/*
 * Builds the DANFE print job for an imported document by overriding the base importer's hook. It
 * takes the configured DANFE report model, adds the print-items parameter and the logo path, and
 * names the job after the access key or, if there is none, the file number. The single job is
 * returned in a new list.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.dfe.DFeImportacao;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class DanfeUtilsImportacao extends DFeImportacao {
	/**
	 * Defaults to true, which makes a missing DANFE model raise E01801.
	 */
	private boolean launcherException = true;

	public DanfeUtilsImportacao(EntityFacade dwfEntityFacade) throws Exception {
		super(dwfEntityFacade);
	}

	@Override
	protected Collection<InfoImpressao> buildInfoImpressaoDocumento(JdbcWrapper jdbc) throws Exception {
		Collection<InfoImpressao> infoImpressaoNFe = new ArrayList<InfoImpressao>();
		InfoImpressaoJRXML infoImpressao = this.buildJrxmlInfo();
		BigDecimal relatorioFormatado = this.getModeloDocumento(jdbc, "modeloDanfe");
		// Throws when no model is configured and the flag is set, and the message points the user
		// to the MD-e configuration screen.
		if (relatorioFormatado == null && launcherException) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01801",
					new IllegalArgumentException("Não existe modelo de DANFE configurado na tela Configuração MD-e."));
		}
		infoImpressao.setRelatorio(relatorioFormatado);
		infoImpressao.setDescricao(relatorioFormatado.toString());

		// A global parameter passed unchanged to the report as IMPITENSNFE.
		BigDecimal paramIMPITENSNFE = (BigDecimal) (MGECoreParameter.getParameter("imprimir.itens.nota.nfe"));
		infoImpressao.putReportParam("IMPITENSNFE", paramIMPITENSNFE);

		String arquivoLogoPath = ComercialNFEUtils.getPathLogotipoDanfe(impVO);
		infoImpressao.putReportParam("ARQUIVO_LOGO", arquivoLogoPath);
		// impVO comes from the base class. With CHAVEACESSO null and NUARQUIVO 15, the job name is
		// "DANFE_15".
		infoImpressao.setJobName("DANFE_" + (impVO.asString("CHAVEACESSO") != null ? impVO.asString("CHAVEACESSO") : impVO.asBigDecimal("NUARQUIVO")));
		infoImpressaoNFe.add(infoImpressao);
		return infoImpressaoNFe;
	}

	public boolean isLauncherException() {
		return launcherException;
	}

	public void setLauncherException(boolean launcherException) {
		this.launcherException = launcherException;
	}
}
