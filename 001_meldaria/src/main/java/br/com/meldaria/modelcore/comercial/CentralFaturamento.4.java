package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {

    /**
     * Representa as informações sobre o faturamento que está sendo executado.
     */
    private ConfiguracaoFaturamento cfg;
    /**
     * VO que corresponde ao parceiro usado no faturamento por parceiro.
     */
    private DynamicVO cabFaturamentoParceiroVO;
    /**
     * VO da nota de origem.
     */
    private DynamicVO cabOrigemVO;
    private EntityFacade dwfEntityFacade;
    private JdbcWrapper jdbcWrapper;
    private boolean agrupaTipNegoc;
    private boolean faturaPeloEstWMS;
    private boolean paramAceitaProdRepetido;
    private boolean paramAgruparFatCompra;
    private boolean paramAgruparProdComum;
    private boolean paramAgruparSempre;
    private boolean paramOrdenaProdDescTotal;
    private boolean paramTemExtensaoGarantia;
    private boolean producaoOtica;
    private int paramOrdemItens;
    private int paramTopFechaLote;
    private boolean paramInibeValidacaoMP;
    private boolean faturarPelaConferencia;


    private NativeSql abreIte(Collection<BigDecimal> notas, String usoProd) throws Exception {
        if (notas == null || notas.size() == 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04636", new IllegalArgumentException("Nenhuma nota informada para faturamento."));
        }

        // The partner filter below reads CODPARC and CODTIPVENDA from this VO.
        if (cfg.isFaturarPorParceiro() && cabFaturamentoParceiroVO == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04637", new IllegalStateException("Erro interno: o faturamento por parceiro foi ativado mas nenhum cabeçalho de nota foi informado."));
        }

        // A single-note query is used when not billing by partner, or when billing one note with
        // no conference number. Transfer billing below always forces the multi-note form.
        boolean unica = !cfg.isFaturarPorParceiro() || (notas.size() == 1 && cfg.getNuConferencia() == null);

        if (cfg.isFaturarTransbordo()) {
            unica = false;
        }


        StringBuffer queSomaIte = new StringBuffer();
        Map<String, Object> paramsByName = new HashMap<String, Object>();

        // montando a query que vai buscar os itens que serão agrupados
        if (unica) {
            // Only the first note number is bound here. In this form any further notes in the
            // collection do not enter the SELECT.
            BigDecimal nuNota = notas.iterator().next();
            if ("1".equals(this.cfg.getTipMov())) {
                queSomaIte.append("SELECT TGFITE.* FROM TGFITE, TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND TGFITE.NUNOTA = :NUNOTA ");
            } else if (faturaPeloEstWMS) {
                queSomaIte.append("SELECT /*QTDWMS*/, TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
            } else if (faturarPelaConferencia) {
                queSomaIte.append("SELECT /*QTDESTCONF*/, TGFITE.* FROM TGFITE /*START_MAIN_WHERE*/ WHERE NUNOTA = :NUNOTA ");
            } else {
                queSomaIte.append("SELECT TGFITE.* FROM TGFITE WHERE NUNOTA = :NUNOTA ");
            }

            paramsByName.put("NUNOTA", nuNota);
        } else {
            queSomaIte.append("SELECT ");

            // Adiciona os produtos pai
            queSomaIte.append("  CASE WHEN TGFITE.USOPROD = 'D' THEN ( SELECT ");
            // Both branches build the same text key, product-location-control, for components
            // (USOPROD 'D') through TGFVAR. Other items get their own product code as text.
            // Dialect 0 takes the TO_CHAR and || form, the others CAST and +.
            if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
                queSomaIte.append(" TO_CHAR(PAI.CODPROD) || '-' || TO_CHAR(PAI.CODLOCALORIG) || '-' || PAI.CONTROLE");
            } else {
                queSomaIte.append(" CAST(PAI.CODPROD AS VARCHAR) + '-' + CAST(PAI.CODLOCALORIG AS VARCHAR) + '-' + PAI.CONTROLE ");
            }
            queSomaIte.append(" FROM TGFVAR VAR ");
            queSomaIte.append(", TGFITE PAI ");
            queSomaIte.append("WHERE VAR.NUNOTA = TGFITE.NUNOTA ");
            queSomaIte.append("AND VAR.SEQUENCIA = TGFITE.SEQUENCIA ");
            queSomaIte.append("AND VAR.NUNOTAORIG = TGFITE.NUNOTA ");
            queSomaIte.append("AND PAI.NUNOTA = VAR.NUNOTAORIG ");
            queSomaIte.append("AND PAI.SEQUENCIA = VAR.SEQUENCIAORIG ) ");
            queSomaIte.append(" ELSE  ");
            if (dwfEntityFacade.getJdbcWrapper().getDialect() == 0) {
                queSomaIte.append(" TO_CHAR(TGFITE.CODPROD) ");
            } else {
                queSomaIte.append(" CAST(TGFITE.CODPROD AS VARCHAR) ");
            }
            queSomaIte.append(" END AS PRODUTO_PAI ");

            queSomaIte.append(" , TGFITE.* ");

            if (this.cfg.getNuConferencia() != null) {
                queSomaIte.append(",(SELECT SUM(TGFCOI.QTD) FROM TGFCOI");
                queSomaIte.append(" WHERE TGFCOI.NUCONF = :TGFCOI_NUCONF");
                queSomaIte.append(" AND TGFCOI.NUNOTAORIG = TGFITE.NUNOTA");
                queSomaIte.append(" AND TGFCOI.SEQUENCIAORIG = TGFITE.SEQUENCIA)");
                queSomaIte.append(" AS QTDTGFCOI");
                queSomaIte.append(" FROM TGFITE WHERE ");
                paramsByName.put("TGFCOI_NUCONF", this.cfg.getNuConferencia());
            } else if ("1".equals(this.cfg.getTipMov())) {
                queSomaIte.append(" FROM TGFITE, TGFCAB WHERE TGFCAB.NUNOTA = TGFITE.NUNOTA AND ");
            } else if (faturaPeloEstWMS) {
                queSomaIte.append(", /*QTDWMS*/ FROM TGFITE WHERE ");
            } else if (faturarPelaConferencia) {
                queSomaIte.append(", /*QTDESTCONF*/ FROM TGFITE /*START_MAIN_WHERE*/ WHERE ");
            } else {
                queSomaIte.append(" FROM TGFITE WHERE ");
            }

            // adicionando as notas
            queSomaIte.append(" NUNOTA IN ( ");
            for (Iterator<BigDecimal> ite = notas.iterator(); ite.hasNext(); ) {
                BigDecimal nuNotaOrigem = ite.next();
                // Note numbers are written as literals. For notes 10 and 12 this yields "NUNOTA IN
                // ( 10,12 )".
                queSomaIte.append(nuNotaOrigem);
                if (ite.hasNext()) {
                    queSomaIte.append(",");
                }
            }
            queSomaIte.append(" ) ");
        }

        if ("O".equals(this.cfg.getTipMov()) || "P".equals(this.cfg.getTipMov()))
        {

            if (paramTemExtensaoGarantia)
                queSomaIte.append(" AND NOT EXISTS( SELECT 1 FROM TGFGAR WHERE CODGAR = TGFITE.CODPROD ) ");

            if (!producaoOtica) {
                queSomaIte.append(" AND PENDENTE = 'S' ");
            }
            if (paramInibeValidacaoMP) {
                queSomaIte.append(" AND USOPROD <> 'D' ");
            }
        } else if ("V".equals(this.cfg.getTipMov())) // ignora os itens do tipo D com QTDNEG=0
        {
            queSomaIte.append(" AND (USOPROD <> 'D' OR QTDNEG <> 0) ");
        }


        //  testa os itens do top de fechamento de lote
        if (cabOrigemVO.asInt("CODTIPOPER") == paramTopFechaLote) {
            queSomaIte.append(" AND (USOPROD <> 'M') ");
        }


        if (!faturaPeloEstWMS && !producaoOtica && !faturarPelaConferencia) {

            // ABS lets negative quantities count as pending. Example: QTDNEG -5, QTDENTREGUE 2,
            // QTDCONFERIDA 1 gives 5 - 2 - 1 = 2, so the item is kept.
            queSomaIte.append(" AND (ABS(QTDNEG) - ABS(QTDENTREGUE) - QTDCONFERIDA) > 0 ");
        }


        if (StringUtils.getEmptyAsNull(usoProd) != null) {
            queSomaIte.append(" AND (").append(usoProd).append(")");
        }

        if (!cfg.isFaturarMarcadoSolCompra()) {
            queSomaIte.append(" AND (TGFITE.SOLCOMPRA IS NULL OR TGFITE.SOLCOMPRA = 'N') ");
        }

        // fora da entrega com transbordo, filtra as notas pelo parceiro selecionado
        if (!cfg.isFaturarTransbordo() && !unica) {
            if (!agrupaTipNegoc) {
                queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
                // Partner and sale type are written as integer literals. Without agrupaTipNegoc
                // the sale type must also match.
                queSomaIte.append(" AND CAB.CODPARC = ").append(cabFaturamentoParceiroVO.asInt("CODPARC"));
                inserirFiltroPorContato(queSomaIte);
                queSomaIte.append(" AND CAB.CODTIPVENDA = ").append(cabFaturamentoParceiroVO.asInt("CODTIPVENDA")).append(" )");
            } else {
                queSomaIte.append(" AND EXISTS ( SELECT 1 FROM TGFCAB CAB WHERE CAB.NUNOTA = TGFITE.NUNOTA ");
                queSomaIte.append(" AND CAB.CODPARC = ").append(cabFaturamentoParceiroVO.asInt("CODPARC"));
                inserirFiltroPorContato(queSomaIte);
                queSomaIte.append(" )");
            }

            inserirFiltroEnderecoEntrega(queSomaIte);
        }


        // restringe às sequências informadas para cada nota nos itens a faturar
        if (cfg.getItensQtdFaturar() != null) {
            queSomaIte.append(" AND (");
            for (Iterator<BigDecimal> iteNota = notas.iterator(); iteNota.hasNext(); ) {
                BigDecimal nuNota = iteNota.next();

                Map<BigDecimal, BigDecimal> itens = cfg.getItensQtdFaturar().get(nuNota);
                queSomaIte.append(" (NUNOTA = ").append(nuNota).append(" AND SEQUENCIA IN( ");

                // Only the sequence keys are used here. The mapped quantities do not enter the
                // query.
                for (Iterator<Map.Entry<BigDecimal, BigDecimal>> ite = itens.entrySet().iterator(); ite.hasNext(); ) {
                    Map.Entry<BigDecimal, BigDecimal> entry = ite.next();
                    BigDecimal sequencia = entry.getKey();
                    queSomaIte.append(sequencia);

                    if (ite.hasNext())
                        queSomaIte.append(" , ");
                }
                queSomaIte.append(" ))");

                if (iteNota.hasNext())
                    queSomaIte.append(" OR ");
            }
            queSomaIte.append(" )");
        }

        // Marks the end of the filter block reused by the QTDESTCONF subquery. New filters must be
        // appended before this line to reach that subquery.
        queSomaIte.append("/*END_MAIN_WHERE*/");

        // These markers let the ORDER BY be moved out when the query is wrapped.
        queSomaIte.append("/*START_ORDER_BY*/");

        queSomaIte.append(" ORDER BY ");
        if ("1".equals(cfg.getTipMov()))
            queSomaIte.append(" TGFCAB.DTNEG, TGFCAB.NUNOTA, ");

        if (paramOrdenaProdDescTotal) {
            // Items whose net value (total minus discount minus VLRREPRED) is zero sort before the
            // others.
            queSomaIte.append(" CASE WHEN (VLRTOT - VLRDESC - VLRREPRED) = 0 THEN 0 ELSE 1 END, ");
        }

        // Grouping modes order by product, location and control, so items to be merged come out
        // adjacent.
        if ((!unica && !paramAceitaProdRepetido) || paramAgruparFatCompra || paramAgruparSempre || paramAgruparProdComum)
        {
            queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
        } else if (paramOrdemItens == 0) {
            queSomaIte.append(" SEQUENCIA ");
        } else {
            queSomaIte.append(" CODPROD, CODLOCALORIG, CONTROLE ");
        }

        if (!unica) {
            // Orders by the first select column, which in the multi-note form is PRODUTO_PAI, also
            // inside the outer X.* wrapper.
            queSomaIte.append(", 1");
        }

        queSomaIte.append("/*END_ORDER_BY*/");


        if (faturaPeloEstWMS) {
            // Fills the placeholder left in the SELECT with the quantity separated in WMS, taken
            // as 0 when there is none.
            StringUtils.replaceString("/*QTDWMS*/", "(SELECT nullValue(SUM(WITE.QTDWMS),0) FROM TGWITE WITE WHERE TGFITE.NUNOTA = WITE.NUNOTA AND TGFITE.SEQUENCIA = WITE.SEQNOTA) AS QTDSEPWMS", queSomaIte, true);
        } else if (faturarPelaConferencia) {
            StringBuffer qtdEstConf = new StringBuffer();
            qtdEstConf.append(" (SELECT SUM(nullValue(COI2.QTDCONFVOLPAD,0)) FROM TGFCOI2 COI2 ");
            qtdEstConf.append(" INNER JOIN TGFCON2 CON2 ON(CON2.NUCONF = COI2.NUCONF) ");
            qtdEstConf.append(" INNER JOIN TGFCAB CABCONF ON(CABCONF.NUCONFATUAL = CON2.NUCONF) ");
            qtdEstConf.append(" WHERE CABCONF.NUNOTA = TGFITE.NUNOTA AND ");
            qtdEstConf.append("  \t  COI2.CODPROD = TGFITE.CODPROD AND ");
            qtdEstConf.append(" \t  ( COI2.CONTROLE = TGFITE.CONTROLE ");
            qtdEstConf.append("         OR ( EXISTS (SELECT 1 FROM TGFPRO PRO WHERE PRO.CODPROD = TGFITE.CODPROD AND PRO.TIPCONTEST = 'L')");
            qtdEstConf.append("              AND (COI2.CONTROLE = TGFITE.CONTROLE OR TGFITE.CONTROLE = ' ')");
            qtdEstConf.append("              AND (NOT EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND nullValue(C.EXPLODIRLOTE,'N') = 'S')");
            qtdEstConf.append("                   OR EXISTS (SELECT 1 FROM TGFCCO C INNER JOIN TGFTOP T ON (C.NUCCO = T.NUCCO) WHERE T.CODTIPOPER = CABCONF.CODTIPOPER AND T.DHALTER = CABCONF.DHTIPOPER AND nullValue(C.IGNORACONTROLELOTE,'N') = 'S')");
            qtdEstConf.append("                  )");
            qtdEstConf.append("             )");
            qtdEstConf.append("       )");
            qtdEstConf.append(" )");

            qtdEstConf.append(" * ((TGFITE.QTDNEG - TGFITE.QTDCONFERIDA - TGFITE.QTDENTREGUE) ");
            // Spreads the conferred quantity over items of the same note, product and control in
            // proportion to their pending quantity. Example: 10 conferred, this item pending 4 of
            // 8 gives 10 * 4 / 8 = 5. A zero sum divides by 1 instead.
            qtdEstConf.append(" / (SELECT CASE WHEN SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) = 0 THEN 1 ELSE SUM(I.QTDNEG - I.QTDCONFERIDA - I.QTDENTREGUE) END FROM TGFITE I ");
            // The markers exist only if the faturarPelaConferencia branch built the SELECT. In the
            // multi-note form a non-null conference number takes the TGFCOI branch first, so the
            // markers are missing and this throws.
            if (queSomaIte.indexOf("/*START_MAIN_WHERE*/") == -1 || queSomaIte.indexOf("/*END_MAIN_WHERE*/") == -1) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04638", new Exception("Erro Interno: Não foi possível montar a consulta que faz o faturamento via Quantidade Conferida."));
            }
            // reaproveita o filtro principal da consulta na subconsulta de proporção
            qtdEstConf.append(queSomaIte.substring(queSomaIte.indexOf("/*START_MAIN_WHERE*/") + "/*START_MAIN_WHERE*/".length(), queSomaIte.indexOf("/*END_MAIN_WHERE*/")));
            qtdEstConf.append("  AND I.NUNOTA = TGFITE.NUNOTA ");

            if (cabOrigemVO != null) {
                // Reads the conference configuration through the operation type of the source
                // note. When it is "S", kit components are left out of the denominator.
                String ignoraComponentKit = cabOrigemVO.asDymamicVO("TipoOperacao").asDymamicVO("ConfiguracaoConferencia").asString("IGNORACOMPONENTKIT");
                if ("S".equals(ignoraComponentKit)) {
                    qtdEstConf.append(" AND I.USOPROD <> 'D' ");
                }
            }

            qtdEstConf.append("  AND I.CODPROD = TGFITE.CODPROD AND I.CONTROLE = TGFITE.CONTROLE ");
            qtdEstConf.append(" )) ");
            qtdEstConf.append(" AS QTDESTCONF ");


            StringUtils.replaceString("/*QTDESTCONF*/", qtdEstConf.toString(), queSomaIte, true);
        }

        // envolve a consulta para filtrar pela quantidade conferida, movendo o ORDER BY para fora
        if (faturarPelaConferencia && !faturaPeloEstWMS) {
            // Extracts the ORDER BY text first, then deletes it together with the start marker, so
            // it can be re-appended after the wrapping SELECT closes.
            String orderBy = queSomaIte.substring(queSomaIte.indexOf("/*START_ORDER_BY*/") + "/*START_ORDER_BY*/".length(), queSomaIte.indexOf("/*END_ORDER_BY*/"));
            queSomaIte.replace(queSomaIte.indexOf("/*START_ORDER_BY*/"), queSomaIte.indexOf("/*END_ORDER_BY*/"), "");
            queSomaIte.insert(0, "SELECT X.* FROM( ");
            // Keeps items with a positive conferred share. Items with no conference data are kept
            // when their remaining quantity (QTDNEG - QTDCONFERIDA - QTDENTREGUE) is positive.
            queSomaIte.append(") X WHERE X.QTDESTCONF > 0 OR (X.QTDESTCONF IS NULL AND (X.QTDNEG - X.QTDCONFERIDA - X.QTDENTREGUE) > 0) ");
            queSomaIte.append(orderBy);
        }


        NativeSql sql = new NativeSql(jdbcWrapper);
        // Named parameters are bound only after the final SQL text is set, because the text is
        // still rewritten up to this point.
        sql.setReuseStatements(true);
        sql.appendSql(queSomaIte.toString());

        for (Map.Entry<String, Object> parameter : paramsByName.entrySet())
            sql.setNamedParameter(parameter.getKey(), parameter.getValue());

        return sql;
    }

}
