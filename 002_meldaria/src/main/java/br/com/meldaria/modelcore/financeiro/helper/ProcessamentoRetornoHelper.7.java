package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ejb.FinderException;

public class ProcessamentoRetornoHelper {
    private Collection<LogEntry> logEntryList;
    private Map<String, String> mapDeCampos;
    private Map<BigDecimal,Map<String, BigDecimal>> mapDeCamposCartao;
    private EntityFacade dwfEntityFacade;
    private boolean possuiErro;

    private void conciliarTitulo(Ocorrencia ocorrencia) throws Exception
    {
        BigDecimal nuBco = null;
        if (ocorrencia.getNuBcoTitAgrupados() != null) {
            nuBco = ocorrencia.getNuBcoTitAgrupados();
        }
        else {
            try {
                // When the financial record is not found, NUBCO stays null, so nothing is
                // reconciled but the "BAIXA CONCILIADA" entry is still logged with an empty NUBCO.
                DynamicVO financeiroVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { ocorrencia.getNuFin() });
                nuBco = financeiroVO.asBigDecimal("NUBCO");
            }
            catch (FinderException ex) {}
        }
        try {
            // grouped titles share one NUBCO, which must be reconciled only once per session
            ArrayList<BigDecimal> nuBcosAgrupadosConciliados = (ArrayList<BigDecimal>)JapeSession.getProperty("nubco.titulos.agrupados.conciliados", new ArrayList<Object>());
            if (nuBco != null && !nuBcosAgrupadosConciliados.contains(nuBco)) {
                Collection<?> movimentosBancarios = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("MovimentoBancario", "this.CONCILIADO = 'N' AND NUBCO = ?", new Object[] { nuBco }));
                if (!movimentosBancarios.isEmpty()) {
                    // Only the first unreconciled movement for this NUBCO is marked, and the
                    // finder skips movements already marked.
                    PersistentLocalEntity persistentLocalMovimentoBancario = (PersistentLocalEntity)movimentosBancarios.iterator().next();
                    DynamicVO movimentoBancarioVO = (DynamicVO)persistentLocalMovimentoBancario.getValueObject();
                    movimentoBancarioVO.setProperty("CONCILIADO", "S");
                    movimentoBancarioVO.setProperty("DHCONCILIACAO", this.getDataCredito(ocorrencia));
                    persistentLocalMovimentoBancario.setValueObject((EntityVO)movimentoBancarioVO);
                    // Only grouped titles record their NUBCO, so a non-grouped title relies on the
                    // CONCILIADO = 'N' filter alone.
                    if (ocorrencia.getNuBcoTitAgrupados() != null) {
                        nuBcosAgrupadosConciliados.add(nuBco);
                        // Store the list back so that it persists when the session had none and
                        // the default list was returned.
                        JapeSession.putProperty("nubco.titulos.agrupados.conciliados", nuBcosAgrupadosConciliados);
                    }
                }
            }
        }
        catch (Exception e) {
            // %d rejects BigDecimal, hence intValue().
            final String msg = String.format("ERRO NA CONCILIA\u00c7\u00c3O: NUFIN=%d, %s", ocorrencia.getNuFin().intValue(), e.getMessage());
            this.logEntryList.add(new LogEntry(34).oco(ocorrencia).getCamposMap().msg(msg));
            this.possuiErro = true;
            this.verificarDeadLock(e);
            // Returning here skips the success log entry, so each occurrence logs exactly one of
            // the two outcomes.
            return;
        }
        final String msg = String.format("BAIXA CONCILIADA: NUBCO=%s", (nuBco == null) ? "" : nuBco.toString());
        this.logEntryList.add(new LogEntry(12).oco(ocorrencia).getCamposMap().msg(msg));
    }

    private BigDecimal getValueParamListaDeCampos(String param, String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception{
        BigDecimal result = null;
        try {
            // Per-NUFIN card values override the parsed field and are used as they are, without
            // division.
            Map<String, BigDecimal> mcartao = this.mapDeCamposCartao.get(ocorrencia.getNuFin());
            if (mcartao != null && mcartao.containsKey(param)) {
                result = mcartao.get(param);
            }
            else {
                // The raw field carries two implied decimals, so "12345" becomes 123.45.
                result = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(this.mapDeCampos.get(param)).divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
            }
        }
        catch (NumberFormatException nfe) {
            // An unparseable field is logged and counts as zero.
            this.gravaErroConversao(descricaoCampo, campo, ocorrencia);
            result = BigDecimal.ZERO;
        }
        return result;
    }

    /**
     * This never returns null, and unlike getValueParamListaDeCampos a conversion failure gives
     * zero without a log entry.
     */
    private BigDecimal getCamposMapBigDecimal(String campo, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;
        try {
            BigDecimal nufin = null;
            Map<String, BigDecimal> mcartao = null;
            if (ocorrencia != null) {
                nufin = ocorrencia.getNuFin();
            }
            // Without a NUFIN there is no card override to look up.
            if (nufin != null) {
                mcartao = this.mapDeCamposCartao.get(nufin);
                if (mcartao != null && mcartao.containsKey(campo)) {
                    result = BigDecimalUtil.getValueOrZero(mcartao.get(campo));
                }
                else {
                    result = BigDecimalUtil.getValueOrZero(this.getValueMapBigDecimalFloat(this.mapDeCampos, campo, ocorrencia));
                }
            }
            else {
                result = BigDecimalUtil.getValueOrZero(this.getValueMapBigDecimalFloat(this.mapDeCampos, campo, ocorrencia));
            }
        }
        catch (NumberFormatException nfe) {
            result = BigDecimal.ZERO;
        }
        return result;
    }

}
