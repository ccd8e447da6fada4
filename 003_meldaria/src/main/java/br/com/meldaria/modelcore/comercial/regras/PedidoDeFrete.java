/*
 * Enforces the freight-order rule on notes before insert and update. validarExigePedidoDeFrete
 * loads the header with its operation type. When the TOP demands a freight order, the freight is
 * FOB or unset and the freight value type is 'N', it needs three things: NUNOTAPEDFRET must point
 * to a usable order (temPedidoFrete), VLRFRETE must be nonzero, and on insert VLRFRETE must fit
 * that order's open balance (getValorSaldoPedidoFrete). Both queries take their service-product
 * list from getServicosFrete. When the TOP conditions don't hold, any NUNOTAPEDFRET is refused.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PedidoDeFrete extends RegraAdapter {

    @Override
    public void beforeInsert(ContextoRegra ctx) throws Exception {
        // true: the balance check runs only when the note is first inserted.
        this.validarExigePedidoDeFrete(ctx, true);
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // false: updates skip the balance check but keep the other freight-order checks.
        this.validarExigePedidoDeFrete(ctx, false);
    }

    /**
     * Builds the comma list of service product codes for the IN clauses of both queries, from the
     * parameter com.servico.ped.frete.
     */
    private String getServicosFrete() throws Exception {
        String servicosFreteStr = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.servico.ped.frete"));
        if (servicosFreteStr != null) {
            StringBuffer buff = new StringBuffer(servicosFreteStr);
            // Entries may be split by line breaks or '-'; CRLF is replaced before LF so a Windows
            // line break becomes one separator, not two. Example: "10\r\n20-30" becomes "10-20-30"
            // and then "10,20,30".
            StringUtils.replaceString("\r\n", "-", buff, true);
            StringUtils.replaceString("\n", "-", buff, true);
            String[] servicos = buff.toString().split("-");
            buff = new StringBuffer();

            for (int i = 0; i < servicos.length; ++i) {
                buff.append(servicos[i]);
                if (i < servicos.length - 1) {
                    buff.append(',');
                }
            }

            servicosFreteStr = buff.toString();
            return servicosFreteStr;
        } else {
            // No parameter set: "0" keeps the IN clause valid SQL.
            servicosFreteStr = "0";
            return servicosFreteStr;
        }
    }

    /**
     * Open value of the freight order: (QTDNEG - QTDENTREGUE) * VLRUNIT of a pending
     * freight-service item, e.g. 10 ordered and 4 delivered at 50.00 gives 300.0.
     */
    private double getValorSaldoPedidoFrete(BigDecimal nuNota) throws Exception {
        StringBuffer queValorPedFrete = new StringBuffer();
        queValorPedFrete.append("SELECT ");
        queValorPedFrete.append("(ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT AS VLRSALDOPEDFRETE ");
        queValorPedFrete.append("FROM TGFITE ITE ");
        queValorPedFrete.append("WHERE ITE.NUNOTA = ? ");
        queValorPedFrete.append("AND ITE.PENDENTE = 'S' ");
        queValorPedFrete.append("AND ITE.CODPROD IN ({servicosFrete}) ");
        // The service list is pasted into the SQL text, while NUNOTA is bound as a parameter.
        StringUtils.replaceString("{servicosFrete}", this.getServicosFrete(), queValorPedFrete, false);
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.addParameter(nuNota);
            ResultSet rset = sql.executeQuery(queValorPedFrete);
            // Only the first returned row is read. With no row the method falls through to 0.0, so
            // any positive VLRFRETE then exceeds the balance in the caller.
            if (rset.next()) {
                double valorSaldo = rset.getDouble("VLRSALDOPEDFRETE");
                return valorSaldo;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return 0.0D;
    }

    /**
     * True when nuNota is a confirmed ('L'), still pending order with TIPMOV 'O' that meets four
     * more conditions. Its operation type version (matched on DHTIPOPER = DHALTER) has PEDFRETE
     * 'S', its partner row exists, it was negotiated within the validity window, and it has a
     * pending freight-service item.
     */
    private boolean temPedidoFrete(BigDecimal nuNota) throws Exception {
        StringBuffer quePesqPedFrete = new StringBuffer();
        quePesqPedFrete.append("SELECT CAB.DTNEG ");
        quePesqPedFrete.append("  ,CAB.NUNOTA ");
        quePesqPedFrete.append("FROM ");
        quePesqPedFrete.append("  TGFCAB CAB ");
        quePesqPedFrete.append(", TGFTOP TPO ");
        quePesqPedFrete.append(", TGFPAR PAR ");
        quePesqPedFrete.append("WHERE CAB.NUNOTA = ? ");
        quePesqPedFrete.append("AND CAB.DTNEG >= ? ");
        quePesqPedFrete.append("AND CAB.TIPMOV = 'O' ");
        quePesqPedFrete.append("AND CAB.PENDENTE = 'S' ");
        quePesqPedFrete.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
        quePesqPedFrete.append("AND CAB.DHTIPOPER = TPO.DHALTER ");
        quePesqPedFrete.append("AND CAB.STATUSNOTA = 'L' ");
        quePesqPedFrete.append("AND TPO.PEDFRETE = 'S' ");
        quePesqPedFrete.append("AND PAR.CODPARC = CAB.CODPARC ");
        quePesqPedFrete.append("AND EXISTS (SELECT ITE.NUNOTA FROM TGFITE ITE ");
        quePesqPedFrete.append("            WHERE ITE.NUNOTA = CAB.NUNOTA ");
        quePesqPedFrete.append("            AND ITE.PENDENTE = 'S' ");
        quePesqPedFrete.append("            AND ITE.CODPROD IN ({servicosFrete})) ");
        // Validity window in days; an unset parameter counts as 0, making the cutoff
        // TimeUtils.getToday() itself.
        int diasPedFret = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.dias.validade.ped.frete")).intValue();
        StringUtils.replaceString("{servicosFrete}", this.getServicosFrete(), quePesqPedFrete, false);
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(TimeUtils.getToday());
        // Field 5 is Calendar.DATE: with 30 days the cutoff becomes today minus 30 days.
        cal.add(5, -1 * diasPedFret);
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.addParameter(nuNota);
            sql.addParameter(new Timestamp(cal.getTimeInMillis()));
            ResultSet rset = sql.executeQuery(quePesqPedFrete);
            // A row with a nonzero NUNOTA confirms the order.
            if (rset.next() && rset.getDouble("NUNOTA") != 0.0D) {
                boolean encontrado = true;
                return encontrado;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return false;
    }

    private void validarExigePedidoDeFrete(ContextoRegra ctx, boolean validarValor) throws Exception {
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
        // A complement note being confirmed skips every freight-order check.
        if (confirmando && ehNotaComplemento) {
            return;
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
        // Fills the detached header so its related TipoOperacao can be read next.
        dao.populateDeattachedValueObject(cabVO, null, true);

        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

        // TOP requires a freight order, CIF_FOB is empty or FOB per ComercialUtils, and TIPFRETE
        // is 'N'.
        if (tipoOperacaoVO.asBoolean("EXIGEPEDFRET") && (StringUtils.isEmpty(cabVO.getProperty("CIF_FOB")) || ComercialUtils.isFreteFOB(cabVO.asString("CIF_FOB"))) && "N".equals(cabVO.getProperty("TIPFRETE"))) {
            // Checks run in order and the first failure throws: missing order number, unusable
            // order, zero freight value, then, on insert, a value above the balance.
            if (cabVO.asInt("NUNOTAPEDFRET") == 0) {
                throw new IllegalStateException("A TOP exige informar o 'Nro Único Ped.Frete'.");
            }
            if (!this.temPedidoFrete(cabVO.asBigDecimal("NUNOTAPEDFRET"))) {
                throw new IllegalStateException("Nro Único Ped.Frete informado não pode ser utilizado.");
            }
            if (cabVO.asDouble("VLRFRETE") == 0.0D) {
                throw new IllegalStateException("A TOP exige informar o 'Nro Único Ped.Frete' e o 'Valor do Frete' tem que ser informado.");
            }
            if (validarValor && cabVO.asDouble("VLRFRETE") > this.getValorSaldoPedidoFrete(cabVO.asBigDecimal("NUNOTAPEDFRET"))) {
                throw new IllegalStateException("'Nro Único Ped.Frete' informado não possui saldo para o valor de frete dessa nota.");
            }
        } else if (cabVO.getProperty("NUNOTAPEDFRET") != null) {
            throw new IllegalStateException("Para informar o 'Nro Único Ped.Frete', a TOP deve ter o campo 'Exige Pedido de Frete p/Frete Extra Nota?' marcado,\no 'Tipo do Valor do Frete' da nota tem que ser Extra nota.\ne o 'Frete' da nota tem que ser FOB.");
        }
    }
}
