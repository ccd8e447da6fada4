package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.event.TransactionListener;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.financeiro.util.CalculoInssIrpf;
import br.com.meldaria.modelcore.log.LogIdUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

/**
 * Listener for note header persistence events, also registered as a transaction listener.
 */
public class CabecalhoNotaListener extends PersistenceEventAdapter implements TransactionListener {

    /**
     * Each constant pairs a table name with a processing rank; SANGRIA and SUPRIMENTO share rank
     * 3.
     */
    private enum ProcessOrder {
        TVENDA("TVENDA", 0), CANCELAMENTO_VENDA("CANCELAMENTO_VENDA", 1), TINUTILIZACAO("TINUTILIZACAO", 2),
        SANGRIA("SANGRIA", 3), SUPRIMENTO("SUPRIMENTO", 3), FECHAMENTO_CAIXA("FECHAMENTO_CAIXA", 4),
        RECARGACEL("RECARGACEL", 80), CANCELAMENTO_PIX("CANCELAMENTO_PIX", 81), TROCA("TROCA", 90), LITY("LITY", 91), CANCELALITY("CANCELALITY", 92),
        PADRAO("", 99);

        private final String tabela;
        private final Integer ordem;

        ProcessOrder(String tabela, Integer ordem) {
            this.tabela = tabela;
            this.ordem = ordem;
        }

        public String getTabela() {
            return tabela;
        }

        public Integer getOrdem() {
            return ordem;
        }

        /**
         * Resolves by table name for a String or by rank for an Integer; null, other types and
         * unmatched values all give PADRAO.
         */
        public static ProcessOrder toEnum(Object o) {
            if (o == null) {
                return PADRAO;
            }
            // Returns the first constant in declaration order that matches, so rank 3 resolves to
            // SANGRIA, never SUPRIMENTO.
            for (ProcessOrder po : ProcessOrder.values()) {
                if (o.getClass().equals(String.class)) {
                    if (po.getTabela().equals(o)) {
                        return po;
                    }
                } else if (o.getClass().equals(Integer.class) || o.getClass().equals(int.class)) {
                    if (po.getOrdem() == o) {
                        return po;
                    }
                }
            }
            return PADRAO;
        }
    }


    /**
     * Reads only the first TFXLCK row for the note. With no row this gives ZERO, but a row whose
     * CODPDV is SQL NULL gives null.
     */
    public static BigDecimal getCodPdv(JdbcWrapper jdbc, BigDecimal nunota) throws Exception {
        NativeSql queTFXLCK = null;
        ResultSet rset = null;
        try {
            queTFXLCK = new NativeSql(jdbc);
            queTFXLCK.appendSql("SELECT CODPDV FROM TFXLCK WHERE NUNOTA = :NUNOTA");
            queTFXLCK.setNamedParameter("NUNOTA", nunota);
            rset = queTFXLCK.executeQuery();
            if (rset.next()) {
                return rset.getBigDecimal(1);
            }
            return BigDecimal.ZERO;
        } catch (Exception e) {
            throw e;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queTFXLCK);
        }
    }

    private void gravarAlteracoesNotaEmLog(PersistenceEvent event, DynamicVO cabVO, String type) throws Exception {
        int codModDoc = cabVO.asInt("TipoOperacao.CODMODDOC");

        // Logs only when the parameter is on and the operation's document model is 55 or 65.
        if (   MGECoreParameter.getParameterAsBoolean("mge.logar.alteracoes.em.xml.nota.chave.nfe")
            && (codModDoc == 55 || codModDoc == 65)
        ) {
            ModifingFields modFields = event.getModifingFields();
            // Skips the log unless the number, status, emission type or key of the note is
            // changing.
            if (modFields.isModifingAny("NUMNOTA,STATUSNFE,TPEMISNFE,CHAVENFE")) {
                // Log key is NUNOTA:NUMNOTA:CHAVENFE:type, e.g. 100:2500:null:BEFORE when the key
                // is still empty.
                String chave = cabVO.asBigDecimal("NUNOTA")+":"+(cabVO.asBigDecimal("NUMNOTA")+":"+cabVO.asString("CHAVENFE")+":")+(type);

                // The full call stack is stored so the log shows which path triggered the change.
                StackTraceElement ste[] = Thread.currentThread().getStackTrace();
                StringBuffer buf = new StringBuffer();
                for (int i = 0; i < ste.length; i++) {
                    String s = ste[i].toString();
                    buf.append(s).append("\n");
                }

                String oldvalues = "";
                // Old values exist only on the before-event; other types log the XML and stack
                // alone.
                if ("BEFORE".equals(type)) {
                    DynamicVO oldNotaVO = (DynamicVO) event.getOldVO();
                    oldvalues =" [OLD.NUMNOTA] : " + oldNotaVO.asBigDecimalOrZero("NUMNOTA") +" [NEW.NUMNOTA] : "+  cabVO.asBigDecimalOrZero("NUMNOTA")+"\n"
                        +" [OLD.STATUSNFE] : " + StringUtils.getEmptyAsNull(oldNotaVO.asString("STATUSNFE")) +" [NEW.STATUSNFE] : "+  StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE"))+"\n"
                        +" [OLD.TPEMISNFE] : " + oldNotaVO.asInt("TPEMISNFE") +" [NEW.TPEMISNFE] : "+  cabVO.asInt("TPEMISNFE")+"\n"
                        +" [OLD.CHAVENFE] : " + StringUtils.getEmptyAsNull(oldNotaVO.asString("CHAVENFE")) +" [NEW.CHAVENFE] : "+  StringUtils.getEmptyAsNull(cabVO.asString("CHAVENFE"))+"\n";
                }

                String log = oldvalues
                    + " [XML] : " + NativeSql.getString("XML", "TGFNFE", "NUNOTA = " + cabVO.asBigDecimal("NUNOTA")) + "\n"
                    + " [Stack] : " + buf.toString();

                LogIdUtils.addLog(chave, log);
            }
        }
    }

    private void desvincularCabecalhoNotaApuracaoDivergenciaICMSST(DynamicVO cabVO) throws Exception{
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        // A missing record means nothing is linked, so FinderException is ignored.
        try {
            dwf.removeEntity("ApuracaoDivergenciaICMSST", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        } catch (FinderException e) {
            //Nada a se fazer
        }
    }

    private void desvincularPedidoDeFreteCTe(DynamicVO cabVO) throws Exception{
        // Placeholder order is NUNOTA, CODTIPOPER, DHTIPOPER, document model; the count and the
        // removal bind the same arguments in this order.
        String whereSqlCondition = " this.NUNOTA = ? AND this.SEQUENCIA = 0 AND this.SEQUENCIAORIG = 0 AND EXISTS ( SELECT 1 FROM TGFTOP TPO WHERE TPO.CODTIPOPER = ? AND TPO.DHALTER = ? " +
                "AND TPO.CODMODDOC = ? ) ";

        // Counts first and removes only when at least one matching row exists.
        if (NativeSql.getBigDecimal("COUNT(1)", "TGFVAR this",
                whereSqlCondition,
                new Object[]{
                        cabVO.asBigDecimal("NUNOTA"),
                        cabVO.asBigDecimal("CODTIPOPER"),
                        cabVO.asTimestamp("DHTIPOPER"),
                        BigDecimal.valueOf(ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rodo_Eletronico.getValue())
                }).compareTo(BigDecimal.ZERO) > 0){
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            try {
                FinderWrapper finderForRemove = new FinderWrapper("CompraVendavariosPedido", whereSqlCondition);
                finderForRemove.setFinderArguments(new Object[]{
                        cabVO.asBigDecimal("NUNOTA"),
                        cabVO.asBigDecimal("CODTIPOPER"),
                        cabVO.asTimestamp("DHTIPOPER"),
                        BigDecimal.valueOf(ComercialUtils.ModeloDocumentoEnum.Conhecimento_Transp_Rodo_Eletronico.getValue())
                });
                dwf.removeByCriteria(finderForRemove);
            } catch (FinderException e) {
            }
        }
    }

    private void desvincularAgendamentoServico(BigDecimal nuNota, EntityFacade dwfEntityFacade) throws Exception {
        // Each appointment billed by this note is reset to status 4, not billed, and unlinked. An
        // empty result changes nothing.
        Collection<PersistentLocalEntity> persistentAgendamentos = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoAgenda",
                "this.NUNOTAFATURA = ? ", new Object[]{nuNota}));

        for (PersistentLocalEntity persistentAgendamento : persistentAgendamentos){
            DynamicVO agendaVO = (DynamicVO) persistentAgendamento.getValueObject();

            agendaVO.setProperty("NUNOTAFATURA", null);
            agendaVO.setProperty("STATUS", "4");
            agendaVO.setProperty("FATURADO", "N");
            persistentAgendamento.setValueObject((EntityVO) agendaVO);

        }
    }

    private boolean ehNFSe(DynamicVO cabVO){
        // Substring test: an empty status or "-" also counts as a match, while null is excluded
        // explicitly.
        return cabVO.asString("STATUSNFSE") != null && "E-I-A".indexOf(cabVO.asString("STATUSNFSE")) > -1;
    }

    private boolean ehPedido(DynamicVO cabVO){
        // TIPMOV must be non-null; indexOf(null) throws NullPointerException.
        return "P-O".indexOf(cabVO.asString("TIPMOV")) > -1;
    }

    private boolean ehNota(DynamicVO cabVO){
        return "C-V".indexOf(cabVO.asString("TIPMOV")) > -1;
    }

    private boolean ehDevolucao(DynamicVO cabVO){
        return "D-E".indexOf(cabVO.asString("TIPMOV")) > -1;
    }

    private boolean ehNFe(DynamicVO cabVO){
        return cabVO.asString("STATUSNFE") != null && "E-I-A-S".indexOf(cabVO.asString("STATUSNFE")) > -1;
    }

    public static void main(String[] args) {
        // Prints 0, showing that an empty string matches every substring test above.
        System.out.println("E-I-A-S".indexOf(""));
    }

    private void calculaAcumulativoINSS(DynamicVO cabVO) throws Exception{
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Reloads the header by primary key instead of using the event's VO, then undoes
        // accumulated INSS on each financial record of the note.
        CalculoInssIrpf calculoInssIrpf = new CalculoInssIrpf((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{cabVO.asBigDecimal("NUNOTA")}));
        FinderWrapper finderNunota = new FinderWrapper("Financeiro", "this.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")});
        Collection<PersistentLocalEntity> financeiros = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderNunota);
        for (Iterator iterator = financeiros.iterator(); iterator.hasNext(); ) {
            PersistentLocalEntity financeiroEntity = (PersistentLocalEntity) iterator.next();
            DynamicVO financeiroVO = (DynamicVO) financeiroEntity.getValueObject();
            calculoInssIrpf.desacumulaINSS(financeiroVO);
        }
    }
}
