/*
 * Builds the print job for a DACTE as a single JRXML print entry, inside the `DFeImportacao`
 * import flow. The report model is looked up under the `modeloDacte` configuration key. The logo
 * path is taken from `impVO`, and the job name from the document's access key or file number.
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
     * When true, a missing DACTE model raises a registered error instead of continuing.
     */
    private boolean launcherException = true;

    public DacteImportacao(EntityFacade dwfEntityFacade)
            throws Exception {
        super(dwfEntityFacade);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Collection<InfoImpressao> buildInfoImpressaoDocumento(JdbcWrapper jdbc) throws Exception {
        Collection<InfoImpressao> infoImpressaoNFe = new ArrayList<InfoImpressao>();
        InfoImpressaoJRXML infoImpressao = this.buildJrxmlInfo();
        BigDecimal relatorioFormatado = getModeloDocumento(jdbc, "modeloDacte");

        // The error is registered through `SKError` with code `CORE_E01153` and thrown as
        // `IllegalArgumentException`.
        if (relatorioFormatado == null && launcherException) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                    "CORE_E01153", new IllegalArgumentException(
                            "Não existe modelo de DACTE configurado na tela Configuração MD-e."));
        }
        infoImpressao.setRelatorio(relatorioFormatado);
        infoImpressao.setDescricao(relatorioFormatado.toString());

        String arquivoLogoPath = ComercialNFEUtils.getPathLogotipoDanfe(impVO);
        infoImpressao.putReportParam("ARQUIVO_LOGO", arquivoLogoPath);

        // Uses the access key when present, otherwise `NUARQUIVO`; for example, a file number of
        // 57 with no key gives `DACTE_57`.
        infoImpressao.setJobName("DACTE_" + (impVO.asString("CHAVEACESSO") != null ? impVO.asString("CHAVEACESSO") : impVO.asBigDecimal("NUARQUIVO")));

        infoImpressaoNFe.add(infoImpressao);
        return infoImpressaoNFe;
    }

    public boolean isLauncherException() {
        return this.launcherException;
    }

    public void setLauncherException(boolean launcherException) {
        this.launcherException = launcherException;
    }
}
