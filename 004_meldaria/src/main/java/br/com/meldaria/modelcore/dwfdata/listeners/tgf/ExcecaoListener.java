/*
 * Validates price-exception rows, which the SQL below reads from TGFEXC joined to TGFTAB, before
 * they are inserted or updated. Each check throws an SKError-registered exception that propagates
 * out of the hook. On insert the order is: sale value check, then a duplicate check by product,
 * local, control and effective date (only when the session flag is set), then a primary-key
 * duplicate check, then a price-variation log line, then the EConect rule. On update only the sale
 * value check, the log and the EConect rule run. The key check fills a blank CONTROLE with a
 * space, so the log that follows on insert prints ' '.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;

public class ExcecaoListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO excecaoVO = (DynamicVO) event.getVo();

        // Validar se o valor de venda é maior que zero.
        validarVlrVenda(excecaoVO);

        // Valida se a exceção das tebelas de produto/local não existe para a data de
        // vigor da tabela
        // ( no caso de ser atualização de preço de venda pela tela de atualização).

        boolean ehAtuPrecVend = JapeSession.getPropertyAsBoolean("origem.atualiza.preco.venda", false);
        if (ehAtuPrecVend)
			validarExcecaoControleEstoqueJaExistente(excecaoVO);

		// The event's target DAO is the one that builds and looks up the primary key of this same
		// entity.
		validarExcecaoJaExistente(excecaoVO, event.getTargetDAO());

		logVariacaoPreco(excecaoVO);

        validacoesIntegrarEConect(excecaoVO);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO excecaoVO = (DynamicVO) event.getVo();

        // Validar se o valor de venda é maior que zero.
        validarVlrVenda(excecaoVO);
        logVariacaoPreco(excecaoVO);
        validacoesIntegrarEConect(excecaoVO);
    }

    /**
     * Looks up the price table by the row's NUTAB, then the table name by that table's CODTAB. It
     * rejects type "P" only when optional "30676" is active and the name row has INTEGRAECONECT
     * true. Both lookups run even when the optional is off.
     */
    protected void validacoesIntegrarEConect(DynamicVO excecaoVO) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO tabelaPrecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", new Object[] {excecaoVO.asBigDecimal("NUTAB")});
        DynamicVO nomeTabelasVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("NomeTabelasPreco", new Object[] {tabelaPrecoVO.asBigDecimal("CODTAB")});

        if (SASUtil.temOpcional("30676")) {
            if (nomeTabelasVO.asBoolean("INTEGRAECONECT") && "P".equals(excecaoVO.asString("TIPO"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E01697", new Exception("Não é permitido utilizar tipo Percentual para \"Integrar com EConect\" habilitada."));
            }
        }
    }

    /**
     * Verifica se a exceção da tabela de produto/local existe para a data de vigor.
     * caso exista lança uma exceção informando que existe uma exceção com esses filtros para a data de vigor da tabela.
     */
    public void validarExcecaoControleEstoqueJaExistente(DynamicVO excecaoVO) throws Exception {

        JdbcWrapper jdbc = null;
        // Set by the loop below: one matching row is enough to reject the insert.
        Boolean temRegistro = false;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql("SELECT TGFTAB.NUTAB, TGFTAB.DTVIGOR, ");
	    sql.appendSql("       TGFEXC.CODPROD, TGFEXC.CODLOCAL, ");
	    sql.appendSql("       TGFEXC.CONTROLE ");
            sql.appendSql("FROM TGFTAB ");
            sql.appendSql("INNER JOIN TGFEXC ");
            sql.appendSql("  ON (TGFTAB.NUTAB = TGFEXC.NUTAB) ");
            sql.appendSql("WHERE TGFEXC.CODPROD  = ?");
            sql.appendSql("  AND TGFEXC.CODLOCAL = ?");
            sql.appendSql("  AND TGFEXC.CONTROLE = ?");
            sql.appendSql("  AND TGFTAB.DTVIGOR  = ?");
            sql.addParameter(excecaoVO.asBigDecimal("CODPROD"));
            sql.addParameter(excecaoVO.asBigDecimal("CODLOCAL"));
            sql.addParameter(excecaoVO.asString("CONTROLE"));

	    // The effective date comes from the attached TabelaPreco VO when there is one. Otherwise
	    // it is read from TGFTAB by NUTAB, so the match uses the date of the table this row points
	    // to.
	    if (excecaoVO.asDymamicVO("TabelaPreco") != null) {
		sql.addParameter(excecaoVO.asTimestamp("TabelaPreco.DTVIGOR"));
	    } else {
		sql.addParameter(NativeSql.getTimestamp("DTVIGOR", "TGFTAB", "NUTAB = ?", excecaoVO.asBigDecimal("NUTAB")));
	    }

	    ResultSet rset = sql.executeQuery();

              // Every matching row sets the flag, so one row or several give the same result. For
              // example, two earlier tables with the same DTVIGOR both matching still produce a
              // single error.
              while (rset.next()) {
			temRegistro = true;
	      }

	    if (temRegistro) {
                    StringBuffer msg = new StringBuffer("Registro já existente na Tabela de Preços para esta Data de Vigor.\n");
                msg.append("Cód.Produto: ").append(excecaoVO.asBigDecimal("CODPROD")).append("\n");
                msg.append("Cód.Local: ").append(excecaoVO.asBigDecimal("CODLOCAL")).append("\n");
                msg.append("Controle: ").append(excecaoVO.asString("CONTROLE"));

                throw SKError.registry(TSLevel.ERROR, "CORE_E01698", new Exception(msg.toString()));
            }

        } catch (PersistenceException e) {
            // A failure caused by InstanceNotFoundException counts as "no duplicate" and lets the
            // insert go on. Any other persistence failure is rethrown.
            if (!ExceptionIterator.isCausedBy(e, InstanceNotFoundException.class)) {
                throw e;
            }
        } finally {
            // Closes the session opened at the start on both success and exception paths,
            // including when the duplicate error is thrown.
            jdbc.closeSession();
        }
    }

    public void validarExcecaoJaExistente(DynamicVO excecaoVO, EntityDAO excecaoDAO) throws Exception {
        try {
            // A null or empty CONTROLE is set to a single space before the key is built, so the
            // key lookup, and the stored row, use " " rather than a blank value.
            if (StringUtils.isEmpty(excecaoVO.getProperty("CONTROLE"))) {
                excecaoVO.setProperty("CONTROLE", " ");
            }
            // The key is built from the incoming VO's own values. A non-null result means a row
            // with the same key already exists.
            EntityPrimaryKey pk = excecaoDAO.findEntity(excecaoDAO.getPrimaryKeyFromValueObject(excecaoVO));
            if (pk != null) {
                StringBuffer msg = new StringBuffer("Registro já existente na Tabela de Preços para esta Data de Vigor.\n");
                msg.append("Cód.Produto: ").append(excecaoVO.asBigDecimal("CODPROD")).append("\n");
                msg.append("Cód.Local: ").append(excecaoVO.asBigDecimal("CODLOCAL")).append("\n");
                msg.append("Controle: ").append(excecaoVO.asString("CONTROLE"));

                throw SKError.registry(TSLevel.ERROR, "CORE_E01698", new Exception(msg.toString()));
            }
        } catch (PersistenceException e) {
            if (!ExceptionIterator.isCausedBy(e, InstanceNotFoundException.class)) {
                throw e;
            }
        }
    }

    /**
     * Exige valor de venda maior que zero quando o tipo da exceção é "V".
     */
    private void validarVlrVenda(DynamicVO excecaoVO) throws Exception {
        // The value check applies only to type "V". For example, TIPO "V" with VLRVENDA 0 fails,
        // and TIPO "P" with VLRVENDA 0 passes. The product is loaded only to put its description
        // in the message.
        if ("V".equals(excecaoVO.asString("TIPO")) && (excecaoVO.asDouble("VLRVENDA") <= 0)) {
            StringBuffer msg = new StringBuffer();
            DynamicVO produto = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", excecaoVO.asBigDecimal("CODPROD"));
            msg.append("O valor de venda do produto \"");
            msg.append(excecaoVO.asBigDecimal("CODPROD")).append(" - ");
            msg.append(produto.asString("DESCRPROD"));
            msg.append("\" deve ser maior que ZERO!");
            throw SKError.registry(TSLevel.ERROR, "CORE_E01699", new IllegalStateException(msg.toString()));
        }
    }

    /**
     * Writes one line per insert or update through ProcessLoggerHelper. asBigDecimalOrZero prints
     * 0 for a missing CODPROD, NUTAB or VLRVENDA, while a missing CONTROLE prints as null between
     * the quotes.
     */
    private void logVariacaoPreco(DynamicVO vo) throws Exception {
		StringBuffer log = new StringBuffer();
		log.append("Variação de preço: CODPROD: ").append(vo.asBigDecimalOrZero("CODPROD"));
		log.append(", CONTROLE: '").append(vo.asString("CONTROLE")).append("'");
		log.append(", NUTAB: ").append(vo.asBigDecimalOrZero("NUTAB"));
		log.append(", VLRVENDA: ").append(vo.asBigDecimalOrZero("VLRVENDA"));
		ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", log.toString());
    }
}
