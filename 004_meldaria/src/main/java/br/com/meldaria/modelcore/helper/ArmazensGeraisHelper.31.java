package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import javax.ejb.SessionContext;
import org.jdom.Element;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

    /**
     * Creates an entry note from a storage contract: the header, one item, the ICMS calculation
     * and an optional confirmation. It then records a HistoricoTransPro row linking this note to
     * the outgoing note id. Any failure deletes the header already stored and is rethrown as a
     * registered error.
     */
    public static DynamicVO transpropNotaEntrada(JdbcWrapper jdbc, final EntityFacade dwfFacade, BigDecimal codLocal, BigDecimal numContratoEnt, BigDecimal codTipOperEnt, String serieEnt, String dtEmissaoEnt, BigDecimal id, BigDecimal qtdNeg, String refNfVend, BigDecimal refVrNf, String refNfDtEmissao, String obser, BigDecimal numCOntratoOrig, BigDecimal numNota, String chave, BigDecimal vlrUnitario, BigDecimal valorNota, String tipoTransferencia) throws ParseException, Exception {
        DynamicVO historicoVO = null;
        DynamicVO cabVO = null;
        try {
            // This falls back to the current instant when no date is given. The DTNEG, DTFATUR,
            // DTENTSAI and DTMOV fields below therefore always take this value.
            Timestamp dateEmissaoEnt = new Timestamp(System.currentTimeMillis());
            if (dtEmissaoEnt != null) {
                SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
                // Expects dd/MM/yyyy. A ParseException here happens before any header exists, so
                // the catch block has nothing to delete.
                dateEmissaoEnt = new Timestamp(formatador.parse(dtEmissaoEnt).getTime());
            }

            CentralItemNota centralItem = new CentralItemNota();
            CACHelper cacHelper = new CACHelper();
            ImpostosHelpper impHelper = new ImpostosHelpper();
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

            CentralItemNota.ParamsInicializacaoProduto paramsInitProd;
            Timestamp now = TimeUtils.getNow();

            DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{numContratoEnt});
            DynamicVO top = getTop(codTipOperEnt.intValue(), jdbc);

            cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
            cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));

            if (numNota != null && numNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                cabVO.setProperty("NUMNOTA", numNota);
            }

            if (StringUtils.isNotEmpty(chave)) {
                cabVO.setProperty("CHAVENFE", chave);
            }

            cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
            cabVO.setProperty("DTNEG", (dateEmissaoEnt != null) ? dateEmissaoEnt : now);
            cabVO.setProperty("DTFATUR", (dateEmissaoEnt != null) ? dateEmissaoEnt : now);
            cabVO.setProperty("DTENTSAI", (dateEmissaoEnt != null) ? dateEmissaoEnt : now);
            cabVO.setProperty("DTMOV", (dateEmissaoEnt != null) ? dateEmissaoEnt : now);
            cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
            cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
            cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
            cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
            cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
            cabVO.setProperty("CODUSU", authInfo.getUserID());
            cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
            cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
            cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
            cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
            cabVO.setProperty("VOLUME", "KILOS");
            cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
            cabVO.setProperty("SERIENOTA", serieEnt);
            cabVO.setProperty("OBSERVACAO", obser);
            // valorNota must not be null. VLRNOTA is set only when the value is positive.
            if (valorNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                cabVO.setProperty("VLRNOTA", valorNota);
            }

            // This stores the header, and later steps read NUNOTA from cabVO. From here on, a
            // failure leaves a header that the catch block removes.
            cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

            BigDecimal vlrUnit = BigDecimal.ZERO;

            // CALCULA VALOR DA VENDA UNITARIO, CASO SEJA COMPRA E VENDA JÁ CAPTURA DO CONTRATO
            if (tipoTransferencia.equals("C")) {
                // For type "C" the price comes from the contract as VALNEGSC / UNICONVSC in double
                // arithmetic, e.g. 120 / 60 = 2. It is not rounded. A zero UNICONVSC yields
                // Infinity, which BigDecimal.valueOf rejects, so the note is rolled back.
                vlrUnit = BigDecimal.valueOf(contratoVO.asBigDecimal("VALNEGSC").doubleValue() / contratoVO.asBigDecimal("UNICONVSC").doubleValue());
            } else {
                // vlrUnitario must not be null. A positive explicit price wins; otherwise the
                // contract-derived price is used, rounded to two places.
                if (vlrUnitario.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                    vlrUnit = vlrUnitario;
                } else {
                    vlrUnit = BigDecimalUtil.getRounded(getValorUinitario(numContratoEnt, dwfFacade), 2);
                }
            }

            DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{contratoVO.asBigDecimalOrZero("CODPROD")});

            paramsInitProd = new CentralItemNota.ParamsInicializacaoProduto();
            paramsInitProd.codProd = prodVO.asBigDecimal("CODPROD");
            paramsInitProd.nuNota = cabVO.asBigDecimal("NUNOTA");
            // The price is set explicitly on the item below, so a zero price from product
            // initialization must not block it.
            paramsInitProd.ignorarValidacaoPrecoZero = true;
            ComercialUtils.PrecoUnitarioInfo pui = centralItem.inicializaProduto(paramsInitProd);

            DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
            itemVO.setProperty("CODPROD", prodVO.asBigDecimal("CODPROD"));
            itemVO.setProperty("QTDNEG", qtdNeg);
            itemVO.setProperty("VLRUNIT", vlrUnit);
            // The total is rounded to two places, e.g. 1500 × 2.35 = 3525.00.
            itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2));
            itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
            itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
            itemVO.setProperty("USOPROD", pui.getUsoProd());
            itemVO.setProperty("CODVOL", pui.getCodVol());
            itemVO.setProperty("CONTROLE", pui.getControle());
            itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
            itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
            itemVO.setProperty("CODEXEC", BigDecimal.ZERO);
            itemVO.setProperty("CODLOCALORIG", codLocal);
            itemVO.setProperty("STATUSNOTA", "L");
            itemVO.setProperty("DTALTER", now);
            // This replaces the CONTROLE set from pui above with the one from sequence 1 of note
            // id. A single space is stored when id is null or zero, or when that value is empty.
            String controle = " ";
            if (!BigDecimalUtil.isNullOrZero(id)) {
                controle = NativeSql.getString("CONTROLE", "TGFITE", "NUNOTA = ? AND SEQUENCIA = 1", id);
            }
            itemVO.setProperty("CONTROLE", (StringUtils.isEmpty(controle) ? " " : controle));

            // Runs before the item is turned into an element, so its result is part of the
            // persisted row.
            ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);

            ValueObjectManager manager = ValueObjectManager.getSingleton();
            Element itemElem = manager.buildElementFromValueObject(itemVO, true, "row", null);

            PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");

            cacHelper.incluirAlterarItem(itemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(itemNotaState), false);

            // Taxes are loaded and calculated only after the item is stored in the note.
            impHelper.carregarNota(cabVO.asBigDecimal("NUNOTA"));
            impHelper.calculaICMS(true);

            String confirma = top.asString("NAOINCCONF");

            // Only "N" confirms the note here. Any other value, or null, leaves it unconfirmed.
            if ("N".equals(confirma)) {
                NotaRemessaHelper notrel = new NotaRemessaHelper();
                notrel.confirmaNotaRemessa(cabVO.asBigDecimal("NUNOTA"));
            }

            historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoTransPro");
            historicoVO.setProperty("NUMCONTDEST", numContratoEnt);
            historicoVO.setProperty("NUMCONTORIG", numCOntratoOrig);
            historicoVO.setProperty("NUNOTAENT", cabVO.asBigDecimal("NUNOTA"));
            historicoVO.setProperty("NUNOTASAI", id);
            historicoVO.setProperty("DHTRANS", now);
            historicoVO.setProperty("NUMNOTA", refNfVend);
            historicoVO.setProperty("VLRNOTA", refVrNf);
            // DHEMISSAO records the moment of the transfer, not dtEmissaoEnt.
            historicoVO.setProperty("DHEMISSAO", now);
            historicoVO.setProperty("CODUSU", authInfo.getUserID());

            // The history row is written last. If it fails, the note created above is deleted by
            // the catch block.
            dwfFacade.createEntity("HistoricoTransPro", (EntityVO) historicoVO);

            return historicoVO;
        } catch (Exception e) {
            CACHelper cacHelper = new CACHelper();
            // Removes the header already created when a later step fails
            if (cabVO != null) {
                // A zero NUNOTA means the header was never stored. The TGFCAB check avoids
                // deleting a note that no longer exists.
                BigDecimal nuNota = cabVO.asBigDecimalOrZero("NUNOTA");
                if (nuNota.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal notaCriada = NativeSql.getBigDecimal("1", "TGFCAB", "NUNOTA = ?", nuNota);

                    if (notaCriada != null) {
                        cacHelper.excluirNota(nuNota);
                    }
                }
            }
            // Only the message of the cause is kept in the registered error.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07334", new Exception(e.getMessage()));
        }
    }

    /**
     * Returns the lines of released notes with an undelivered quantity (QTDNEG − QTDENTREGUE > 0)
     * for the given contracts, newest DTMOV first. Any error rolls back the context.
     */
    public static JsonArray getSaidasSelect(SessionContext context, String tipo, Collection<BigDecimal> contratos) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray listTaskArray = new JsonArray();
        try {
            hnd = JapeSession.open();
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            jdbc = entity.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = null;
            ResultSet rset = null;
            try {
                sql = new NativeSql(jdbc);

                sql.appendSql(" SELECT ");
                sql.appendSql(" \tCAB.NUNOTA, ");
                sql.appendSql(" \tCAB.NUMNOTA, ");
                sql.appendSql(" \tCAB.CODEMP, ");
                sql.appendSql(" \t( SELECT E.NOMEFANTASIA FROM TSIEMP E WHERE E.CODEMP = CAB.CODEMP ) AS EMPRESA, ");
                sql.appendSql(" \tCAB.NUMCONTRATO,  ");
                sql.appendSql(" \tCAB.CODPARC,  ");
                sql.appendSql(" \t( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARC \t) AS NOMEPARC, ");
                sql.appendSql(" \tCAB.CODPARCDEST,  ");
                sql.appendSql(" \t( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARCDEST \t) AS NOMEPARCDEST, ");
                sql.appendSql(" \t(ITE.QTDNEG - ITE.QTDENTREGUE) AS DIFERENCA, ");
                sql.appendSql(" \t((ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT) AS TOTAL, ");
                sql.appendSql(" \tCAB.DTMOV, ");
                sql.appendSql(" \tITE.VLRUNIT, ");
                sql.appendSql(" \tITE.CODPROD , ITE.SEQUENCIA, ITE.CONTROLE");
                sql.appendSql(" FROM ");
                sql.appendSql(" \tTGFCAB CAB, ");
                sql.appendSql(" \tTGFITE ITE ");
                sql.appendSql(" WHERE ");
                sql.appendSql(" \tITE.NUNOTA = CAB.NUNOTA ");
                // For tipo "6" the note is matched by operation type, taken from a parameter.
                // Otherwise tipo is compared with TIPMOV. Both cases bind the same :TIPMOV name.
                if ("6".equals(tipo)) {
                    sql.appendSql(" \tAND CAB.CODTIPOPER = :TIPMOV ");
                } else {
                    sql.appendSql(" \tAND CAB.TIPMOV = :TIPMOV ");
                }
                sql.appendSql(" \tAND (ITE.QTDNEG - ITE.QTDENTREGUE) > 0 ");
                sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
                sql.appendSql(" \tAND CAB.NUMCONTRATO IN ( " + UsuarioUtil.buildJDBCParamListValues(contratos) + ")");
                sql.appendSql(" ORDER BY CAB.DTMOV DESC, CAB.NUNOTA ");
                if ("6".equals(tipo)) {
                    sql.setNamedParameter("TIPMOV", MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
                } else {
                    sql.setNamedParameter("TIPMOV", tipo);
                }
                rset = sql.executeQuery();
                if (rset != null) {
                    boolean isPedido = false;
                    BigDecimal quebraPed = BigDecimalUtil.ZERO_VALUE;
                    boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
                    // Breakage is subtracted only when the parameter is on, tipo is "2", and the
                    // first contract has TIPQUEBRA "T". Only the first contract is consulted, and
                    // an empty collection throws here.
                    if (tipOperQuebra && "2".equals(tipo)) {
                        DynamicVO contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{contratos.iterator().next()});
                        String tipIsensao = contratoVO.asString("TIPQUEBRA");
                        if (tipOperQuebra && "T".equals(tipIsensao)) {
                            isPedido = true;
                        }
                    }

                    SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
                    while (rset.next()) {
                        JsonObject listTask = new JsonObject();
                        // Reset for each row so the previous row's breakage is not carried over.
                        quebraPed = BigDecimalUtil.ZERO_VALUE;

                        if (isPedido) {
                            // Queried again for every row, always for the first contract.
                            JsonArray pedidos = getMovimentacaoPedidos((BigDecimal) contratos.iterator().next());
                            if (!pedidos.isJsonNull() && pedidos.size() > 0) {
                                for (int i = 0; i < pedidos.size(); i++) {
                                    JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();
                                    // Entries without SALDO or QUEBRA are ignored. If several
                                    // match the note, the last one wins.
                                    if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null && ultQuebra.get("NUNOTA").getAsBigDecimal().compareTo(rset.getBigDecimal("NUNOTA")) == 0) {
                                        quebraPed = ultQuebra.get("QUEBRA").getAsBigDecimal();
                                    }
                                }
                            }
                        }

                        listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
                        listTask.addProperty("NUMNOTA", rset.getBigDecimal("NUMNOTA"));
                        listTask.addProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
                        listTask.addProperty("EMPRESA", rset.getBigDecimal("CODEMP"));
                        listTask.addProperty("NOMEEMPRESA", rset.getString("EMPRESA"));
                        listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
                        listTask.addProperty("CODPARC", rset.getBigDecimal("CODPARC"));
                        listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
                        listTask.addProperty("CODPARCDEST", rset.getBigDecimal("CODPARCDEST"));
                        listTask.addProperty("NOMEPARCDEST", rset.getString("NOMEPARCDEST"));
                        // For example, DIFERENCA 1000 and QUEBRA 12 give QTD 988. TOTAL keeps the
                        // quantity before breakage times VLRUNIT.
                        listTask.addProperty("QTD", rset.getBigDecimal("DIFERENCA").subtract(quebraPed));
                        listTask.addProperty("TOTAL", rset.getBigDecimal("TOTAL"));
                        // Dates are sent as dd/MM/yyyy text.
                        listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                        listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
                        listTask.addProperty("VRUNITARIO", rset.getBigDecimal("VLRUNIT"));
                        listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));

                        listTaskArray.add(listTask);
                    }
                }
            } finally {
                NativeSql.releaseResources(sql);
                JdbcUtils.closeResultSet(rset);
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            // The JDBC session is closed before the Jape session it was opened under.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return listTaskArray;
    }

}
