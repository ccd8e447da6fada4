package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WmsHelper {

    /**
     * Division needs a bounded precision, or a non-terminating quotient such as 1/3 throws
     * ArithmeticException. Results are then rounded to 4 places.
     */
    private final static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * This holds one alternative unit of a product: its code, its conversion factor and the
     * divide/multiply flag, where "D" selects the operation.
     */
    public static class UnidadeAlternativaInfo {
        String codVol;
        BigDecimal qtd;
        String divideMultiplica;

        public String getCodVol() {
            return this.codVol;
        }

        public String getDivideMultiplica() {
            return this.divideMultiplica;
        }

        public BigDecimal getQtd() {
            return this.qtd;
        }

        public void setCodVol(String codVol) {
            this.codVol = codVol;
        }

        public void setDivideMultiplica(String divideMultiplica) {
            this.divideMultiplica = divideMultiplica;
        }

        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }
    }

    /**
     * qtdUnPadrao is in the product's standard unit. historico is true only when a history record
     * supplied the factor.
     */
    public static class UNPadrao {
        public BigDecimal qtdUnPadrao;
        public boolean historico;
    }

    /**
     * This converts quantidade from codVolAtual to codVolNovo through the product's standard unit
     * CODVOL. Equal codes return the quantity unchanged without any lookup. An unknown unit or a
     * product with no alternative units throws IllegalArgumentException.
     */
    public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produto, BigDecimal quantidade, String codVolAtual, String codVolNovo, Map<String, UnidadeAlternativaInfo> uas) throws Exception {
        if (codVolAtual.equals(codVolNovo)) {
            return quantidade;
        } else {
            EntityFacade dwfEntityFacade = (CacheCenter.getInstance() == null) ? 
                    EntityFacadeFactory.getDWFFacade() : CacheCenter.getInstance().getEntityFacade();
            JdbcWrapper jdbc = null;
            try {
                BigDecimal codProd = produto.getCODPROD();
                UnidadeAlternativaInfo ui;
                
                CacheCenter cp = CacheCenter.getInstance();
                // A map passed in by the caller wins over the cache, and the cache wins over the
                // table. The jdbc session is opened only when reading TGFVOA.
                if ((uas == null) && (cp != null)) {
                    uas = cp.getUnidadesProduto(codProd);
                }

                if (uas == null) {
                    uas = new HashMap<>();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    NativeSql sql = new NativeSql(jdbc);
                    sql.appendSql("SELECT VOA.CODVOL,VOA.QUANTIDADE,VOA.DIVIDEMULTIPLICA FROM TGFVOA VOA WHERE VOA.CODPROD = :CODPROD");
                    sql.setNamedParameter("CODPROD", codProd);
                    ResultSet rset = sql.executeQuery();
                    while (rset.next()) {
                        ui = new UnidadeAlternativaInfo();
                        ui.setDivideMultiplica(rset.getString("DIVIDEMULTIPLICA"));
                        ui.setQtd(rset.getBigDecimal("QUANTIDADE"));
                        ui.setCodVol(rset.getString("CODVOL"));
                        // Rows are keyed by CODVOL, so a repeated CODVOL keeps the last row read.
                        // An empty result is cached as well, and then fails below.
                        uas.put(ui.getCodVol(), ui);
                    }
                    JdbcUtils.closeResultSet(rset);
                    if (cp != null) {
                        cp.putUnidadesProduto(codProd, uas);
                    }
                }

                if (uas.isEmpty()) {
                    throw new IllegalArgumentException(new StringBuilder("Não foi possível converter o volume para o produto ").append(produto.getCODPROD()).append(" de ").append(codVolAtual).append(" para ").append(codVolNovo).toString());
                }

                UnidadeAlternativaInfo uiConvert = null;
                if (codVolNovo.equals(produto.getCODVOL())) {
                    uiConvert = uas.get(codVolAtual);
                } else if (codVolAtual.equals(produto.getCODVOL())) {
                    uiConvert = uas.get(codVolNovo);
                } else {
                    // Neither unit is the product's standard unit, so this converts to the
                    // standard unit first, passing the loaded map so nothing is queried again. For
                    // example, 3 CX (factor 12, not "D") to PCT (factor 6, not "D") goes 3 × 12 =
                    // 36, then 36 / 6 = 6 PCT. Each step rounds to 4 places, so a two-step result
                    // is rounded twice.
                    quantidade = converteQuantidadePorUnidadeVolume(produto, quantidade, codVolAtual, produto.getCODVOL(), uas);
                    codVolAtual = produto.getCODVOL();
                    uiConvert = uas.get(codVolNovo);
                }

                if (uiConvert == null) {
                    throw new IllegalArgumentException(new StringBuilder("Não foi possível converter o volume para o produto ").append(produto.getCODPROD()).append(" de ").append(codVolAtual).append(" para ").append(codVolNovo).toString());
                }

                // Factors are stored relative to the standard unit. Going from standard to the
                // alternative unit, "D" multiplies and anything else divides; for example, 24 with
                // factor 12 and no "D" gives 2.
                if (uiConvert.getCodVol().equals(codVolNovo)) {
                    // A zero or null QUANTIDADE makes the arithmetic throw, and that is reported
                    // as an IllegalArgumentException about the alternative unit.
                    try {
                        if ("D".equals(uiConvert.getDivideMultiplica())) {
                            return BigDecimalUtil.getRounded(quantidade.multiply(uiConvert.getQtd()), 4);
                        } else {
                            return BigDecimalUtil.getRounded(quantidade.divide(uiConvert.getQtd(), mathCtx), 4);
                        }
                    } catch (Exception e) {
                        throw new IllegalArgumentException(new StringBuilder("Não foi possível encontrar o volume alternativo ").append(codVolAtual).append(" para o produto ").append(produto.getCODPROD()).toString());
                    }
                } else if (uiConvert.getCodVol().equals(codVolAtual)) {
                    try {
                        if ("D".equals(uiConvert.getDivideMultiplica())) {
                            return BigDecimalUtil.getRounded(quantidade.divide(uiConvert.getQtd(), mathCtx), 4);
                        } else {
                            return BigDecimalUtil.getRounded(quantidade.multiply(uiConvert.getQtd()), 4);
                        }
                    } catch (Exception e) {
                        throw new IllegalArgumentException(new StringBuilder("Não foi possível encontrar o volume alternativo ").append(codVolNovo).append(" para o produto ").append(produto.getCODPROD()).toString());
                    }
                } else {
                    throw new IllegalArgumentException(new StringBuilder("Não foi possível converter o volume ").append(codVolAtual).append(" para o volume ").append(codVolNovo).append(" para o produto ").append(produto.getCODPROD()).toString());
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * This converts a barcode quantity to the standard unit. It prefers the unit recorded in
     * history for this product and barcode, and historico tells the caller which source was used.
     */
    public static UNPadrao converteUNCodBarrasParaUNPadrao(ProdutoVO prodVO, String codVol, String codBarras, BigDecimal qtdUn) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> historicosUnAlt = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("HistoricoUnidadeAlternativa", "this.CODPROD = ? AND this.CODBARRA = ?", new Object[]{prodVO.asBigDecimal("CODPROD"), codBarras}));
        UNPadrao result = new UNPadrao();
        if (historicosUnAlt.isEmpty()) {
            result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, codVol, prodVO.asString("CODVOL"));
        } else {
            // Only the first history record is used. Its unit replaces codVol, and its factor
            // replaces the current TGFVOA one.
            DynamicVO histVO = (DynamicVO) ((PersistentLocalEntity) historicosUnAlt.iterator().next()).getValueObject();
            UnidadeAlternativaInfo uai = new UnidadeAlternativaInfo();
            uai.setCodVol(histVO.asString("CODVOL"));
            uai.setDivideMultiplica(histVO.asString("VolumeAlternativo.DIVIDEMULTIPLICA"));
            // A missing QUANTIDADE becomes zero, which makes a "D" conversion fail in the
            // division.
            uai.setQtd(histVO.asBigDecimalOrZero("QUANTIDADE"));
            Map<String, UnidadeAlternativaInfo> uais = new HashMap<>();
            uais.put(histVO.asString("CODVOL"), uai);
            result.qtdUnPadrao = converteQuantidadePorUnidadeVolume(prodVO, qtdUn, histVO.asString("CODVOL"), prodVO.asString("CODVOL"), uais);
            result.historico = true;
        }
        return result;
    }

    /**
     * This points the separation's items that are headed for the undefined checkout address at the
     * U.M.A. address. It also moves their pending entries and any collector records.
     */
    public static void vinculaItensTarefaUMA(DynamicVO endUmaVO, BigDecimal nuSeparacao, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
        BigDecimal nuTarefa = BigDecimal.ZERO;
        BigDecimal codEmp = BigDecimal.ZERO;
        ResultSet rset = null;
        NativeSql queSep = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            queSep = new NativeSql(jdbc);
            queSep.appendSql("SELECT NUTAREFA, CODEMPOC FROM TGWSEP WHERE NUSEPARACAO = :NUSEPARACAO");
            queSep.setNamedParameter("NUSEPARACAO", nuSeparacao);
            rset = queSep.executeQuery();
            // A separation that does not exist aborts before anything is changed.
            if (rset.next()) {
                nuTarefa = rset.getBigDecimal("NUTAREFA");
                codEmp = rset.getBigDecimal("CODEMPOC");
            } else {
                throw new Exception(new StringBuilder("Erro interno: não foi possível encontrar a separação ").append(nuSeparacao).toString());
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queSep);
        }

        int endCheckoutIndefinido = WmsHelper.getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade).intValue();
        // Zero means no undefined checkout address is set for the company, so there is nothing to
        // relink.
        if (endCheckoutIndefinido == 0) {
            return;
        }

        // Only items that are neither C nor F, and that are headed for the undefined checkout
        // address, are moved to the U.M.A.
        FinderWrapper finderTarefasVincularUMA = new FinderWrapper("ItemTarefa", "this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO NOT IN ('C','F')");
        finderTarefasVincularUMA.setFinderArguments(new Object[]{nuTarefa, BigDecimal.valueOf(endCheckoutIndefinido)});
        Collection<?> tarefasVincularUMA = dwfEntityFacade.findByDynamicFinder(finderTarefasVincularUMA);

        // In this branch the items are completed, so only the destination changes and pending
        // entries are left untouched.
        if (tarefasVincularUMA.isEmpty()) {
            // Se todos os itens da tarefa pai estão concluídos, então procura as filhas para vinculá-las
            StringBuffer whereTarefasFilhas = new StringBuffer();
            whereTarefasFilhas.append(" this.NUTAREFA = ? AND this.CODENDDESTINO = ? AND this.SITUACAO = 'C' ");
            whereTarefasFilhas.append(" AND EXISTS (SELECT 1 FROM TGWSVAR SVAR, TGWSEP SEP ");
            whereTarefasFilhas.append("              WHERE SEP.NUSEPARACAO = ? AND SVAR.NUSEPFILHA = SEP.NUSEPARACAO  ");
            whereTarefasFilhas.append("              AND SEP.NUTAREFA = this.NUTAREFA) ");

            FinderWrapper finderTarefasFilhasVincularUMA = new FinderWrapper("ItemTarefa", whereTarefasFilhas.toString());
            finderTarefasFilhasVincularUMA.setFinderArguments(new Object[]{nuTarefa, BigDecimal.valueOf(endCheckoutIndefinido), nuSeparacao});

            Collection<?> tarefasFilhasVincularUMA = dwfEntityFacade.findByDynamicFinder(finderTarefasFilhasVincularUMA);

            // Vincula para cada uma das tarefas filhas o U.M.A. correspondente
            PersistentLocalEntity ittFilhaEntity;
            DynamicVO ittFilhaVO;
            Iterator<?> ite = tarefasFilhasVincularUMA.iterator();
            while (ite.hasNext()) {
                ittFilhaEntity = (PersistentLocalEntity) ite.next();
                ittFilhaVO = (DynamicVO) ittFilhaEntity.getValueObject();
                ittFilhaVO.setProperty("CODENDDESTINO", endUmaVO.asBigDecimal("CODEND"));
                ittFilhaEntity.setValueObject((EntityVO) ittFilhaVO);
            }
            return;
        }

        WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());

        // Define a especificação para busca dos registros de "TarefaExecucaoColetor" que correspondem a tarefa alvo e
        // que podem ou não existir (podem existir apenas se uma tarefa já foi iniciada no coletor). Em caso positivo,
        // deve-se atualizar também os registros do Coletor, para que a listagem destes já mostre os novos dados consoli-
        // dados durante este processo.
        FinderWrapper finderTGWTEC = new FinderWrapper("TarefaExecucaoColetor", "this.NUTAREFA = ? and this.SEQUENCIATAREFA = ?");

        // Vincula para cada uma das tarefas o U.M.A. correspondente e atualiza também a (possível) tarefa de coletor
        PersistentLocalEntity ittEntity;
        DynamicVO ittVO;
        Collection<?> tarefasExecucaoColetor;
        Iterator<?> ite = tarefasVincularUMA.iterator();
        while (ite.hasNext()) {
            ittEntity = (PersistentLocalEntity) ite.next();
            ittVO = (DynamicVO) ittEntity.getValueObject();

            // Pending entries must leave the old destination before CODENDDESTINO changes, because
            // montaPorEndDestino reads the address from ittVO. Swapping this with the update below
            // would move the quantity to the wrong address.
            helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST").negate(), null);

            ittVO.setProperty("CODENDDESTINO", endUmaVO.asBigDecimal("CODEND"));
            ittEntity.setValueObject((EntityVO) ittVO);

            // The same QTDDEST is now booked as pending at the U.M.A. address, so the net change
            // across both calls is a transfer, not a new quantity.
            helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST"), null);

            // Deve-se atualizar o valor do "ENDDESTINO" e "DESCRENDDESTINO" para "ENDEREÇO" do U.M.A. no registro do
            // "TarefaExecucaoColetor"
            finderTGWTEC.setFinderArguments(new Object[]{ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA")});
            // Collector records exist only if the task was started on a collector, so this may be
            // empty.
            tarefasExecucaoColetor = dwfEntityFacade.findByDynamicFinder(finderTGWTEC);
            PersistentLocalEntity tecEntity;
            DynamicVO tecVO;
            Iterator<?> ite2 = tarefasExecucaoColetor.iterator();
            while (ite2.hasNext()) {
                tecEntity = (PersistentLocalEntity) ite2.next();
                tecVO = (DynamicVO) tecEntity.getValueObject();
                tecVO.setProperty("ENDDESTINO", endUmaVO.asString("ENDERECO"));
                tecVO.setProperty("DESCRENDDESTINO", endUmaVO.asString("DESCREND"));
                tecEntity.setValueObject((EntityVO) tecVO);
            }
        }
    }

    /**
     * This reverses vinculaItensTarefaUMA, sending the U.M.A.'s items back to the company's
     * undefined checkout address after checking the user and task state.
     */
    public static void desfazVinculoItemTarefaUMA(BigDecimal codUsu, DynamicVO endUmaVO, BigDecimal nuSeparacao, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
        BigDecimal nuTarefa = null;
        BigDecimal codEmp = null;
        ResultSet rset = null;
        NativeSql queValidaRemocaoUMA = null;
        NativeSql quePermiteUsuarioRemoverUMA = null;

        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            quePermiteUsuarioRemoverUMA = new NativeSql(jdbc);
            quePermiteUsuarioRemoverUMA.appendSql(" SELECT 1 ");
            quePermiteUsuarioRemoverUMA.appendSql("   FROM TGWEAX EAX ");
            quePermiteUsuarioRemoverUMA.appendSql("  WHERE EAX.NUSEPARACAO = :NUSEPARACAO ");
            quePermiteUsuarioRemoverUMA.appendSql("    AND EAX.CODENDCHECKOUT = :CODEND ");
            quePermiteUsuarioRemoverUMA.appendSql("    AND EAX.CODUSU = :CODUSU ");
            quePermiteUsuarioRemoverUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
            quePermiteUsuarioRemoverUMA.setNamedParameter("CODEND", endUmaVO.asBigDecimal("CODEND"));
            quePermiteUsuarioRemoverUMA.setNamedParameter("CODUSU", codUsu);
            rset = quePermiteUsuarioRemoverUMA.executeQuery();

            // Only the user recorded in TGWEAX for this separation and checkout address may remove
            // the U.M.A.
            if (!rset.next()) {
                DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", codUsu);
                throw new Exception(new StringBuilder("O U.M.A. ").append(endUmaVO.asString("ENDERECO")).append(" só pode ser removido pelo usuário ").append(usuVO.asString("NOMEUSU")).append(".").toString());
            }

            JdbcUtils.closeResultSet(rset);

            queValidaRemocaoUMA = new NativeSql(jdbc);
            queValidaRemocaoUMA.loadSql(WmsHelper.class, "queValidaRemocaoUMA.sql");
            queValidaRemocaoUMA.setNamedParameter("NUSEPARACAO", nuSeparacao);
            queValidaRemocaoUMA.setNamedParameter("CODUMA", endUmaVO.asBigDecimal("CODEND"));
            rset = queValidaRemocaoUMA.executeQuery();

            // No row from this query means the U.M.A. is used in finished tasks, so removal is
            // refused.
            if (!rset.next()) {
                String msgErro = new StringBuilder("O U.M.A. ").append(endUmaVO.asString("ENDERECO")).append(" não pode ser removido pois é utilizado em tarefas já finalizadas.").toString();
                throw new Exception(msgErro);
            }

            nuTarefa = rset.getBigDecimal("NUTAREFA");
            codEmp = rset.getBigDecimal("CODEMPOC");
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queValidaRemocaoUMA);
            NativeSql.releaseResources(quePermiteUsuarioRemoverUMA);
        }

        // This selects open items, plus completed items of child tasks linked to this separation
        // through TGWSVAR.
        StringBuffer whereUMA = new StringBuffer();
        whereUMA.append(" this.NUTAREFA = ? AND this.CODENDDESTINO = ? ");
        whereUMA.append(" \t\t AND (this.SITUACAO NOT IN ('C','F') ");
        whereUMA.append(" \t\t     OR this.SITUACAO = 'C' ");
        whereUMA.append(" \t\t     AND EXISTS (SELECT 1 FROM TGWSVAR SVAR, TGWSEP SEP ");
        whereUMA.append(" \t\t                  WHERE SEP.NUSEPARACAO = ? AND SVAR.NUSEPFILHA = SEP.NUSEPARACAO ");
        whereUMA.append(" \t\t                    AND SEP.NUTAREFA = this.NUTAREFA) ) ");

        FinderWrapper finderItensTarefa = new FinderWrapper("ItemTarefa", whereUMA.toString());
        finderItensTarefa.setFinderArguments(new Object[]{nuTarefa, endUmaVO.asBigDecimal("CODEND"), nuSeparacao});
        Collection<?> itensTarefaUMA = dwfEntityFacade.findByDynamicFinder(finderItensTarefa);

        if (itensTarefaUMA.isEmpty()) {
            return;
        }

        WmsHelper helper = new WmsHelper(AuthenticationInfo.getCurrent().getUserID());
        BigDecimal codEndCheckoutIndefinido = null;
        DynamicVO endIndefVO = null;
        PersistentLocalEntity ittEntity;
        DynamicVO ittVO;
        PersistentLocalEntity tecEntity;
        DynamicVO tecVO;
        FinderWrapper finderTGWTEC = new FinderWrapper("TarefaExecucaoColetor", "this.NUTAREFA = ? and this.SEQUENCIATAREFA = ?");
        Iterator ite = itensTarefaUMA.iterator();
        while (ite.hasNext()) {
            ittEntity = (PersistentLocalEntity) ite.next();
            ittVO = (DynamicVO) ittEntity.getValueObject();

            // Completed items carry no pending entry, so only the others are moved between
            // addresses.
            if (!"C".equals(ittVO.asString("SITUACAO"))) {
                helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST").negate(), null);
            }

            // The undefined checkout address and its record are looked up once, and only when at
            // least one item needs moving.
            if (codEndCheckoutIndefinido == null) {
                codEndCheckoutIndefinido = WmsHelper.getEnderecoCheckoutIndefinido(codEmp, dwfEntityFacade);
                endIndefVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", new Object[]{codEndCheckoutIndefinido});
            }

            ittVO.setProperty("CODENDDESTINO", codEndCheckoutIndefinido);
            ittEntity.setValueObject((EntityVO) ittVO);

            if (!"C".equals(ittVO.asString("SITUACAO"))) {
                helper.atualizaEntradasPendentes(EstoqueEnderecoPK.montaPorEndDestino(ittVO), ittVO.asBigDecimalOrZero("QTDDEST"), null);
            }

            finderTGWTEC.setFinderArguments(new Object[]{ittVO.asBigDecimal("NUTAREFA"), ittVO.asBigDecimal("SEQUENCIA")});
            Collection<?> tarefasExecucaoColetor = dwfEntityFacade.findByDynamicFinder(finderTGWTEC);
            Iterator<?> ite2 = tarefasExecucaoColetor.iterator();
            while (ite2.hasNext()) {
                tecEntity = (PersistentLocalEntity) ite2.next();
                tecVO = (DynamicVO) tecEntity.getValueObject();
                tecVO.setProperty("ENDDESTINO", endIndefVO.asString("ENDERECO"));
                tecVO.setProperty("DESCRENDDESTINO", endIndefVO.asString("DESCREND"));
                tecEntity.setValueObject((EntityVO) tecVO);
            }
        }
    }

    /**
     * A null validity date never blocks shipping. A date at or before today counts as expired.
     */
    public static boolean dentroLimiteExpedicao(Timestamp dtVal, DynamicVO produtoVO) throws Exception {
        if (dtVal == null) return true;
        // Verifica se já venceu
        long today = TimeUtils.getToday();
        if (dtVal.getTime() <= today) {
            return false;
        }
        // Verifica limite
        if (produtoVO.asInt("DIASEXPEDICAO") != 0) {
            Timestamp diaLimiteDtVal = new Timestamp(TimeUtils.add(dtVal.getTime(), -produtoVO.asInt("DIASEXPEDICAO"), 5));
            if (today > diaLimiteDtVal.getTime()) {
                return false;
            }
        }
        return true;
    }

    /**
     * This returns true as soon as the query yields one row. The jdbc wrapper belongs to the
     * caller and stays open.
     */
    public static boolean existemItensEnviarWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        NativeSql queItensEnviarWMS = new NativeSql(jdbc);
        queItensEnviarWMS.loadSql(WmsHelper.class, "queItensEnviarWMS.sql");
        queItensEnviarWMS.setNamedParameter("NUNOTA", nuNota);
        ResultSet rset = queItensEnviarWMS.executeQuery();

        boolean temItensAEnviar = false;
        if (rset.next()) {
            temItensAEnviar = true;
        }
        rset.close();
        return temItensAEnviar;
    }
}
