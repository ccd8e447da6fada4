/*
 * Writes each product's NCM status, taken from a query result, onto its Produto entity. execute
 * opens a JapeSession and a JDBC session and loads queNCM.sql. When the bean carries product
 * codes, it narrows the query to them. For each row it calls gravaStatusNCM inside its own ensured
 * transaction, reporting progress through the current background process. The result set, query
 * resources and both sessions are released in nested finally blocks.
 */
package br.com.meldaria.modelcore.ncm;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class NcmProcess {

	private NcmBean bean;

	public NcmProcess(NcmBean bean) {
		this.bean = bean;
	}

	public void execute() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// The session is already open at this point, so the outer finally still closes it when
			// there is no bean.
			if (bean == null) {
				log("Não foram identificados produtos para validação do NCM.");
				return;
			}
			log("Início do processamento");
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql queNCM = null;
			ResultSet rs = null;
			try {
				boolean temProdutos = CollectionUtils.isNotEmpty(bean.getProdutos());

				queNCM = new NativeSql(jdbc);
				queNCM.loadSql(NcmProcess.class, "queNCM.sql");
				// The placeholder comment in the SQL becomes an AND condition built by
				// SQLUtils.buildINClauseByValues on PRO.CODPROD. With no codes, the placeholder is
				// removed, so every product the query returns is processed.
				if (temProdutos) {
					StringUtils.replaceString("/*${PRODUTOS}*/",
							" AND " + SQLUtils.buildINClauseByValues("PRO.CODPROD", bean.getProdutos()),
							queNCM.getSqlBuf(), true);
				} else {
					StringUtils.replaceString("/*${PRODUTOS}*/", "", queNCM.getSqlBuf(), true);
				}
				rs = queNCM.executeQuery();
				while (rs.next()) {
					final String ncmValido = rs.getString("VALIDO");
					// CODPROD is read as a string and converted, so a non-numeric value throws
					// NumberFormatException and ends the loop.
					final BigDecimal codProd = new BigDecimal(rs.getString("CODPROD"));
					final String descrProd = rs.getString("DESCRPROD");
					// Each product is updated in its own transaction block; any failure inside it
					// is rethrown as a registered CORE_E06758 error wrapping
					// CanceledTransactionException.
					hnd.execEnsuringTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							try {
								log(String.format("Processamento o produto %s - %s", codProd, descrProd));
								gravaStatusNCM(ncmValido, codProd);
							} catch (Exception ex) {
								throw SKError.registry(TSLevel.ERROR, "CORE_E06758",
										new JapeSession.CanceledTransactionException());
							}
						}
					});

				}

			} finally {
				JdbcUtils.closeResultSet(rs);
				NativeSql.releaseResources(queNCM);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sets the session property br.com.meldaria.ignorar.validacao.ncm to true around the update of
	 * Produto.STATUSNCM. The finally block resets it to false even when the lookup or save throws,
	 * so the flag does not stay set for later work in the same session.
	 */
	private void gravaStatusNCM(String statusNCMProd, BigDecimal codProdSelecionado) throws Exception {
		try {
			JapeSession.putProperty("br.com.meldaria.ignorar.validacao.ncm", true);
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistentLocalEntity = dwfFacade.findEntityByPrimaryKey("Produto",
					codProdSelecionado);
			DynamicVO dynamicVO = (DynamicVO) persistentLocalEntity.getValueObject();
			dynamicVO.setProperty("STATUSNCM", statusNCMProd);
			persistentLocalEntity.setValueObject((EntityVO) dynamicVO);
		} finally {
			JapeSession.putProperty("br.com.meldaria.ignorar.validacao.ncm", false);
		}
	}

	/**
	 * Only overwrites the current process's result message, so each call replaces the previous
	 * one; it does nothing when no background process is current.
	 */
	private void log(String mensage) {
		if (BackgroundProcess.getInstance().getCurrent() != null) {
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensage);
		}
	}
}
