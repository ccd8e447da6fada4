/*
 * Builds the print request for a DANFE during document import. The result is a single JRXML print
 * entry that carries the report model configured under "modeloDanfe", the item-printing parameter
 * and the logo path, plus a job name taken from the imported record. A flag, true by default,
 * makes a missing model configuration raise a registered error.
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
	 * Starts as true, so buildInfoImpressaoDocumento fails with CORE_E01801 when no model is
	 * configured, unless a caller clears it first through setLauncherException.
	 */
	private boolean launcherException = true;

	public DanfeUtilsImportacao(EntityFacade dwfEntityFacade) throws Exception {
		super(dwfEntityFacade);
	}

	/**
	 * Retorna uma coleção de um único objeto como InfoImpressao,
	 * representando o Danfe da nota que não pode ser nula
	 */
	protected Collection<InfoImpressao> buildInfoImpressaoDocumento(JdbcWrapper jdbc) throws Exception {
		Collection<InfoImpressao> infoImpressaoNFe = new ArrayList<InfoImpressao>();

		InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();
		// The model id comes from the inherited getModeloDocumento under the key "modeloDanfe",
		// and the same value also becomes the description through toString.
		BigDecimal relatorioFormatado = getModeloDocumento(jdbc, "modeloDanfe");
		if (relatorioFormatado == null && launcherException)
			throw SKError.registry(TSLevel.ERROR,"CORE_E01801",new IllegalArgumentException("Não existe modelo de DANFE configurado na tela Configuração MD-e."));

		infoImpressao.setRelatorio(relatorioFormatado);
		infoImpressao.setDescricao(relatorioFormatado.toString());
		// The parameter value is passed to the report as IMPITENSNFE without checking it here.
		BigDecimal paramIMPITENSNFE = (BigDecimal) MGECoreParameter.getParameter("imprimir.itens.nota.nfe");
		infoImpressao.putReportParam("IMPITENSNFE", paramIMPITENSNFE);
		String arquivoLogoPath = ComercialNFEUtils.getPathLogotipoDanfe(impVO);
		infoImpressao.putReportParam("ARQUIVO_LOGO", arquivoLogoPath);
		// The job name prefers the access key: a record with CHAVEACESSO "ABC" gives "DANFE_ABC",
		// and one without it but with NUARQUIVO 15 gives "DANFE_15".
		infoImpressao.setJobName("DANFE_" + (impVO.asString("CHAVEACESSO") != null ? impVO.asString("CHAVEACESSO") : impVO.asBigDecimal("NUARQUIVO")));
		infoImpressaoNFe.add(infoImpressao);
		return infoImpressaoNFe;
	}

	public boolean isLauncherException() {
		return launcherException;
	}

	/**
	 * seta se lança exception caso não exista modelo de DANFE
	 */
	public void setLauncherException(boolean launcherException) {
		this.launcherException = launcherException;
	}

}
