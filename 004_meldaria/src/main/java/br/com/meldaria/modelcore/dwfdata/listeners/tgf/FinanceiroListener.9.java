package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FinanceiroHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class FinanceiroListener extends PersistenceEventAdapter {

    /**
     * Undoes the cheque devolution whose receita is the title being deleted. It resets and removes
     * the despesa, restores the original title, then removes the bank movement or the linked
     * receita.
     */
    private void cancelarDevolucaoCheque(DynamicVO financeiroVO) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        // Deletion of a title that originates from a cheque devolution passes only when the
        // session property is exactly "S".
        if (FinanceiroHelper.validarExclusaoDevolucaoCheque(financeiroVO.asBigDecimal("NUFIN"))&&
				! "S".equals((String) JapeSession.getRequiredProperty("Financeiro.podeExcluir.DevCheque"))
        ) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02432", new MGEModelException("Este lançamento tem origem em devolução de cheque e não pode ser excluído por esta opção!"));
        }
        FinderWrapper finderTGFMDC = new FinderWrapper("DevolucaoCheque", "this.NUFINREC = ?",
                financeiroVO.asBigDecimal("NUFIN"));

        Collection<DynamicVO> devolucoesCheques = entityFacade.findByDynamicFinderAsVO(finderTGFMDC);

        if (!devolucoesCheques.isEmpty()) {
            Iterator<DynamicVO> it = devolucoesCheques.iterator();
            DynamicVO devolucaoChequeVO = it.next();

            // The devolution rows are removed only after the first one was read. Its NUFINDESP,
            // NUFINORIG and CODTIPTIT drive every later step, so other rows for the same NUFINREC
            // are dropped without being processed.
            entityFacade.removeByCriteria(finderTGFMDC);

            // The bank movement is picked up only while it is not reconciled. A reconciled or
            // absent movement leaves nuBco at zero, and the method then stops before touching it.
            FinderWrapper finderPesqTGFMBC = new FinderWrapper("Financeiro",
                    "this.NUFIN = ? and MovimentoBancario->CONCILIADO = ?",
                    new Object[] { devolucaoChequeVO.asBigDecimal("NUFINDESP"), "N" });

            Collection<DynamicVO> financeiros = entityFacade.findByDynamicFinderAsVO(finderPesqTGFMBC);

            BigDecimal nuBco = null;

            if (financeiros.isEmpty()) {
                nuBco = BigDecimal.ZERO;
            } else {
                nuBco = ((DynamicVO) financeiros.iterator().next()).asBigDecimal("NUBCO");
            }

            PersistentLocalEntity finDespEntity = entityFacade.findEntityByPrimaryKey("Financeiro",
                    devolucaoChequeVO.asBigDecimal("NUFINDESP"));

            // Settlement fields are cleared and saved on the despesa before the same key is
            // removed by deleteFinanceiro.
            DynamicVO finDespVO = (DynamicVO) finDespEntity.getValueObject();
            finDespVO.setProperty("NUBCO", null);
            finDespVO.setProperty("DHBAIXA", null);
            finDespVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
            finDespVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
            finDespVO.setProperty("DHTIPOPERBAIXA", TimeUtils.buildTimestamp("01/01/1998"));
            finDespEntity.setValueObject((EntityVO) finDespVO);

            deleteFinanceiro(devolucaoChequeVO.asBigDecimal("NUFINDESP"));

            PersistentLocalEntity finOrigEntity = entityFacade.findEntityByPrimaryKey("Financeiro",
                    devolucaoChequeVO.asBigDecimal("NUFINORIG"));

            DynamicVO finOrigVO = (DynamicVO) finOrigEntity.getValueObject();
            // The original title loses its NUDEV link and gets back the CODTIPTIT stored in the
            // devolution row.
            finOrigVO.setProperty("NUDEV", null);
            finOrigVO.setProperty("CODTIPTIT", devolucaoChequeVO.asBigDecimal("CODTIPTIT"));
            finOrigEntity.setValueObject((EntityVO) finOrigVO);

            if (nuBco.intValue() == 0) {
                return;
            }

            // A nonzero title still pointing at the same NUBCO means the movement is shared by
            // another devolution. In that case only that devolution's receita is deleted and the
            // movement is kept. A null or zero result deletes the movement itself.
            BigDecimal nufinBaixadoMesmoNUBCO = NativeSql.getBigDecimal("NUFIN", "TGFFIN", "NUBCO = ?",
                    nuBco);

            if (BigDecimalUtil.getValueOrZero(nufinBaixadoMesmoNUBCO).intValue() > 0) {

                finderTGFMDC = new FinderWrapper("DevolucaoCheque", "this.NUFINDESP = ?",
                        nufinBaixadoMesmoNUBCO);

                Collection<DynamicVO> devolucoesChequesMultipla = entityFacade
                        .findByDynamicFinderAsVO(finderTGFMDC);

                if (!devolucoesChequesMultipla.isEmpty()) {
                    Iterator<DynamicVO> itM = devolucoesChequesMultipla.iterator();
                    DynamicVO devolucaoChequeVOMultipla = itM.next();

                    deleteFinanceiro(devolucaoChequeVOMultipla.asBigDecimal("NUFINREC"));
                }
            } else {
                deleteMovimentoBancario(nuBco);
            }
        }
    }

    /**
     * A missing title is not an error, so deleting an already removed key does nothing.
     */
    private void deleteFinanceiro(BigDecimal nuFin) throws Exception {
        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity finEntity = entityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
            finEntity.remove();
        } catch (FinderException e) {
            // registro inexistente: nada a remover
        }
    }

    private void deleteMovimentoBancario(BigDecimal nuBco) throws Exception {
        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity mbcEntity = entityFacade.findEntityByPrimaryKey("MovimentoBancario", new Object[] { nuBco });
            mbcEntity.remove();
        } catch (FinderException e) {
            // registro inexistente: nada a remover
        }
    }

    /**
     * Defaults to true when the property is absent. Any value other than "true", case-insensitive,
     * gives false.
     */
    private boolean devoCalcularOutrosImpostos() {
        return Boolean.valueOf((String) JapeSessionContext.getProperty("calcular.outros.impostos", "true"));
    }



    private void excluirBPOs(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT NUFINREC, NUFINDESP, NUFINORIG, NUCND");
            sql.appendSql(" FROM TGFFRP");
            sql.appendSql(" WHERE NUFINREC = :NUFIN");
            sql.appendSql(" OR NUFINDESP = :NUFIN");
            sql.appendSql(" OR NUFINORIG = :NUFIN");
            sql.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));

            ResultSet rset = sql.executeQuery();

            Map finToRemove = new HashMap();

            Collection repasseToRemove = new ArrayList();

            while (rset.next()) {
                // The HashMap acts as a set, so a title listed in several rows is removed once.
                // For example, two rows with NUFINREC 10 give one removal of title 10.
                finToRemove.put(rset.getBigDecimal("NUFINREC"), null);
                finToRemove.put(rset.getBigDecimal("NUFINDESP"), null);
                // The array order NUFINORIG, NUFINREC, NUFINDESP, NUCND must match the Repasse
                // primary key used below.
                repasseToRemove.add(new Object[] { rset.getBigDecimal("NUFINORIG"), rset.getBigDecimal("NUFINREC"),
                        rset.getBigDecimal("NUFINDESP"), rset.getBigDecimal("NUCND") });
            }

            EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

            // Repasses go first, before the titles they reference are removed.
            for (Iterator ite = repasseToRemove.iterator(); ite.hasNext();) {
                try {
                    PersistentLocalEntity repasseEntity = dwfEntity.findEntityByPrimaryKey("Repasse", (Object[]) ite.next());
                    repasseEntity.remove();
                } catch (FinderException e) {
                    // repasse inexistente: nada a remover
                }
            }

            for (Iterator ite = finToRemove.keySet().iterator(); ite.hasNext();) {
                BigDecimal nuFin = (BigDecimal) ite.next();
                // Zero marks an empty role in the row and is skipped.
                if (nuFin.intValue() != 0) {
                    PersistentLocalEntity finEntity = dwfEntity.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
                    finEntity.remove();
                }
            }
        } finally {
            // Runs even when a removal throws, so the statement is always released.
            NativeSql.releaseResources(sql);
        }
    }

    private void excluirRateioParceiro(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        Collection rateiosParceiro = entityFacade.findByDynamicFinder(
                new FinderWrapper("RateiosParceiro", "this.NUFIN = ?",
                        new Object[] { financeiroVO.asBigDecimal("NUFIN") }));

        if (!rateiosParceiro.isEmpty()) {
            // Receita titles (RECDESP 1) of a partner rateio are rejected here. Any other RECDESP
            // goes on to the checks below.
            if (financeiroVO.asBigDecimal("RECDESP").intValue() == 1) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02434", new MGEModelException("Este laçamento pertence a um Rateio de Valor por Parceiros."
						+ "Não pode ser excluído nesta tela!"));
            }

            DynamicVO rateioParceiro = (DynamicVO) rateiosParceiro.iterator().next();

            // A single settled receita anywhere in the rateio blocks the whole deletion.
            if (temTitulosBaixados(rateioParceiro.asBigDecimal("NURATEIO"), jdbc)) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02433", new MGEModelException("Existe lançamento (rateio por parceiros) já baixado."
						+ "Não pode ser excluído!"));
            }

            // Removes every receita of the rateio, not just the title being deleted.
            FinderWrapper delFinRateio = new FinderWrapper("Financeiro",
                    "this.NUFIN IN(SELECT NUFIN FROM TGFRAP WHERE NURATEIO = ? AND RECDESP = 1)",
                    new Object[] { rateioParceiro.asBigDecimal("NURATEIO") });

            entityFacade.removeByCriteria(delFinRateio);

        }
    }

    private AuthenticationInfo getAuthenticationInfo() throws Exception {
        return ((AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo"));
    }

    private Timestamp getDHAlterTipoOperacao(BigDecimal codTop, Timestamp dataContexto, JdbcWrapper jdbc)
            throws Exception {

        // A null date means the version in force now.
        if (dataContexto == null) {
            dataContexto = TimeUtils.getNow();
        }

        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql(" SELECT TP.DHALTER FROM TGFTOP TP WHERE TP.CODTIPOPER = :CODTIPOPER AND");
        sql.appendSql("  TP.DHALTER = ");
        sql.appendSql("  ( ");
        sql.appendSql("    SELECT MAX(TP2.DHALTER) ");
        sql.appendSql("    \tFROM TGFTOP TP2 ");
        sql.appendSql("    \tWHERE ");
        sql.appendSql("      \t   TP2.CODTIPOPER = :CODTIPOPER AND");
        // Compares by day only. With versions altered on days 1 and 15 and a context date of day
        // 10, the day 1 version is returned. The result is null when no version exists on or
        // before that day.
        sql.appendSql("      \t   onlydate(TP2.DHALTER) <= onlydate(:DT)");
        sql.appendSql("   )");

        sql.setNamedParameter("CODTIPOPER", codTop);
        sql.setNamedParameter("DT", dataContexto);

        ResultSet rset = sql.executeQuery();

        if (rset.next()) {
            return rset.getTimestamp(1);
        }
        return null;
    }

    private boolean isTituloDuplicado() {
        // True whenever the session carries an old NUFIN, whatever its value.
        return JapeSession.getProperty("Financeiro.old.NUFIN") != null;
    }

    /**
     * True if any receita in the rateio already has DHBAIXA set.
     */
    private boolean temTitulosBaixados(BigDecimal nuRateio, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;

        try {
            NativeSql titulosBaixadosSql = new NativeSql(jdbc);
            titulosBaixadosSql.appendSql(" SELECT");
            titulosBaixadosSql.appendSql(" \tFIN.NUFIN");
            titulosBaixadosSql.appendSql(" FROM");
            titulosBaixadosSql.appendSql(" \tTGFFIN FIN,");
            titulosBaixadosSql.appendSql(" \tTGFRAP RAP");
            titulosBaixadosSql.appendSql(" WHERE FIN.RECDESP = 1");
            titulosBaixadosSql.appendSql(" \tAND FIN.DHBAIXA IS NOT NULL");
            titulosBaixadosSql.appendSql(" \tAND FIN.NUFIN = RAP.NUFIN");
            titulosBaixadosSql.appendSql(" \tAND RAP.NURATEIO = :NURATEIO");
            titulosBaixadosSql.setNamedParameter("NURATEIO",nuRateio);
            rset = titulosBaixadosSql.executeQuery();

            return rset.next();
        } finally {
            if (rset != null) {
                rset.close();
            }
        }
    }

    /**
     * True only when the title's bank movement has CONCILIADO 'S'.
     */
    private boolean temTitulosConciliados(BigDecimal nufinDesp, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;

        try {
            NativeSql conciliadosSql = new NativeSql(jdbc);
            conciliadosSql.appendSql(" SELECT FIN.NUBCO");
            conciliadosSql.appendSql(" FROM TGFFIN FIN,");
            conciliadosSql.appendSql(" \tTGFMBC MBC");
            conciliadosSql.appendSql(" WHERE FIN.NUFIN = :NUFIN");
            conciliadosSql.appendSql(" \tAND MBC.NUBCO = FIN.NUBCO");
            conciliadosSql.appendSql(" \tAND MBC.CONCILIADO = 'S'");
            conciliadosSql.setNamedParameter("NUFIN", nufinDesp);

            rset = conciliadosSql.executeQuery();

            return rset.next();
        } finally {
            if (rset != null) {
                rset.close();
            }
        }
    }

    private void validarCancelamentoDevolucaoCheque(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception,
            Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        Collection chequesDevolvidos = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                "DevolucaoCheque", "this.NUFINREC = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") }));

        // Every devolution of the title is checked, and the first blocked one throws.
        for (Iterator ite = chequesDevolvidos.iterator(); ite.hasNext();) {
            DynamicVO chequeDevolvido = (DynamicVO) ite.next();

            BigDecimal nufinDesp = chequeDevolvido.asBigDecimal("NUFINDESP");

            if (temTitulosConciliados(nufinDesp, jdbc)) {
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02435", new MGEModelException("Título de despesa gerado pela devolução de cheque já está conciliado."
						+ "Não pode ser excluído!"));
            }

            // Only commissions with NUNOTAORIG = 0 are counted, on both the despesa and the
            // receita.
            Collection comissoesDesp = entityFacade.findByDynamicFinder(new FinderWrapper("ValorComissaoVendedor",
                    "this.NUFINORIG = ? AND this.NUNOTAORIG = 0", new Object[] { nufinDesp }));

            if (!comissoesDesp.isEmpty())
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02436", new MGEModelException("Título de despesa gerado pela devolução de cheque possui lançamento de comissão."
						+ "Não pode ser excluído!"));

            Collection comissoesRec = entityFacade.findByDynamicFinder(new FinderWrapper("ValorComissaoVendedor",
                    "this.NUFINORIG = ? AND this.NUNOTAORIG = 0", new Object[] { chequeDevolvido
                    .asBigDecimal("NUFINREC") }));

            if (!comissoesRec.isEmpty())
				throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02437", new MGEModelException("Título de receita gerado pela devolução de cheque possui lançamento de comissão."
						+ "Não pode ser excluído!"));
        }
    }

    private Collection<BigDecimal> validarExclusaoBPO(DynamicVO financeiroVO) throws Exception {
		Collection<BigDecimal> bpos = FinanceiroHelper.getBPOsExclusao(financeiroVO
				.asBigDecimal("NUFIN"));
		// Throws only when there is at least one BPO and the session property is not exactly "S".
		// Otherwise the list is returned for the caller.
		if(bpos.size() > 0 && ! "S".equals((String)JapeSession.getRequiredProperty("Financeiro.podeExcluir.BPO"))) {
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E02438", new MGEModelException("Este lançamento foi criado pelo \"Rateio para BPO\" e não "
					+ "pode ser excluído!"));
		}
		return bpos;
    }
}
