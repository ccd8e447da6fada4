/*
 * Prepares the print request for a DACTE when a CT-e is imported. It builds one JRXML print info
 * whose report is the DACTE model from the MD-e configuration, sets the logo path as the
 * ARQUIVO_LOGO parameter, and builds a job name from the imported record in impVO. The
 * launcherException flag, on by default, decides whether a missing model stops the build with an
 * error.
 */
package br.com.meldaria.modelcore.comercial.dfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.impressao.InfoImpressaoJRXML;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public class DacteImportacao extends DFeImportacao {

	/**
	 * Defaults to true, and callers can turn it off through the setter to skip the missing-model
	 * error.
	 */
	private boolean launcherException = true;

	public DacteImportacao(EntityFacade dwfEntityFacade) throws Exception {
		super(dwfEntityFacade);
	}

	@Override
	protected Collection<InfoImpressao> buildInfoImpressaoDocumento(JdbcWrapper jdbc) throws Exception {

		Collection<InfoImpressao> infoImpressaoNFe = new ArrayList<>();

		InfoImpressaoJRXML infoImpressao = buildJrxmlInfo();

		// Sem modelo de DACTE configurado, a impressão é interrompida com erro
		// quando launcherException estiver ativo
		BigDecimal relatorioFormatado = getModeloDocumento(jdbc, "modeloDacte");
		if (relatorioFormatado == null && launcherException) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01153", new IllegalArgumentException("Não existe modelo de DACTE configurado na tela Configuração MD-e."));
		}

		infoImpressao.setRelatorio(relatorioFormatado);
		infoImpressao.setDescricao(relatorioFormatado.toString());

		String arquivoLogoPath = ComercialNFEUtils.getPathLogotipoDanfe(impVO);
		infoImpressao.putReportParam("ARQUIVO_LOGO", arquivoLogoPath);
		// The job name uses the access key when it is present and otherwise the file number. A key
		// K gives DACTE_K, and a record with no key and NUARQUIVO 10 gives DACTE_10.
		infoImpressao.setJobName("DACTE_" + ((impVO.asString("CHAVEACESSO") != null) ? impVO.asString("CHAVEACESSO") : impVO.asBigDecimal("NUARQUIVO")));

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
