/*
 * Guards seller records in three persistence events. Delete is blocked while commission,
 * partner-link, formula, product-group or service-schedule rows still reference the seller; these
 * lookups use a JDBC session opened on the facade and closed afterwards. Insert and partner
 * changes refuse a partner already tied to another seller unless a parameter allows it. When the
 * session carries a source seller code, an insert also copies that seller's group commissions and
 * zeroes two balance fields. Updates to seller 0 are refused.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.OperationNotSupportedException;

public class VendedorListener extends PersistenceEventAdapter {
	/**
	 * O evento beforeDelete do Vendedor verifica se o vendedor possui registros
	 * relacionados (comissões por grupo/perfil, parceiros vinculados, fórmulas de
	 * comissão/premiação, grupos de produtos ou agendamentos de serviço). Se possuir
	 * algum, é disparada uma mensagem pedindo que sejam removidos antes; caso
	 * contrário a exclusão do vendedor é permitida.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vendVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;
		try {
			// The wrapper comes from the facade rather than the event and is closed in the finally
			// block even when a check throws.
			jdbc = entityFacade.getJdbcWrapper();

			BigDecimal codVend = vendVO.asBigDecimal("CODVEND");
			// Checks run in this order and the first table holding a row for the seller aborts the
			// delete with its own message.
			validaExistenciaComissaoVendedorGrupo(codVend, jdbc);
			validaExistenciaRelacaoParceiros(codVend, jdbc);
			validaExistenciaFormulaComissaoPremiacao(codVend, jdbc);
			validaExistenciaRelacaoGrupoProduto(codVend, jdbc);
			validaExistenciaExecutanteAgendaServicos(codVend, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Runs the partner-uniqueness check first, then the optional copy of group commissions from
	 * another seller.
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();

		verificaSeParceiroEhOutroVendedor(vo.asBigDecimal("CODPARC"), vo.asBigDecimal("CODVEND"), event.getJdbcWrapper());

		// The session property holds a seller code as text and defaults to "0". For example, "15"
		// loads seller 15, while "0" or a missing property skips the copy.
		BigDecimal oldCodVend = BigDecimalUtil.valueOf((String) JapeSession.getProperty("vendedor.old.codvend", "0"));
		if (oldCodVend.intValue() > 0) {
			DynamicVO vendedorVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
					new Object[] { oldCodVend });
			// Uses the same collection object taken from the source seller, changed in place, as
			// the new seller's group commissions.
			Collection comissaoVOs = (Collection) vendedorVO.getProperty("ComissaoVendedorGrupo");
			Iterator ite = comissaoVOs.iterator();

			while (ite.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				// Clearing the key and CODVEND leaves each copied commission without the source
				// seller's identity before it is attached to the new record.
				itemVO.setPrimaryKey(null);
				itemVO.setProperty("CODVEND", null);
			}

			vo.setProperty("ComissaoVendedorGrupo", comissaoVOs);

			// Only runs when commissions were copied; a plain insert keeps the SALDODISP and
			// PROVACRESC values it was given.
			clearFieldsVO(vo);
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifing = event.getModifingFields();

		// Uses the stored old code, so any change to the seller whose code is 0 is refused,
		// including a change of the code itself.
		if (BigDecimal.ZERO.equals(modifing.getOldValue("CODVEND"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03750",
					new OperationNotSupportedException("Não é permitido fazer alterações no Vendedor 0."));
		}

		// The partner check runs only when CODPARC is among the modified fields.
		if (modifing.isModifing("CODPARC")) {
			DynamicVO vo = (DynamicVO) event.getVo();
			verificaSeParceiroEhOutroVendedor(vo.asBigDecimal("CODPARC"), vo.asBigDecimal("CODVEND"),
					event.getJdbcWrapper());
		}

	}

	/**
	 * Does nothing when the partner code is null or zero. Otherwise it checks for any other seller
	 * with the same partner, unless the parameter allows repeats.
	 */
	private void verificaSeParceiroEhOutroVendedor(BigDecimal codParc, BigDecimal codVend, JdbcWrapper jdbc)
			throws Exception {
		if (!BigDecimalUtil.getValueOrZero(codParc).equals(BigDecimalUtil.ZERO_VALUE)) {

			// The parameter value is cast straight to Boolean; true allows one partner to back
			// several sellers and skips the query.
			if (!(Boolean) MGECoreParameter.getParameter("mge.permite.repetir.parceiro.vendedor")) {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT 1 FROM TGFVEN");
				// Excluding the seller's own code lets a seller keep its current partner; any
				// other row returned means a conflict.
				sql.appendSql(" WHERE CODVEND <> ?");
				sql.appendSql(" AND CODPARC = ?");
				sql.addParameter(codVend);
				sql.addParameter(codParc);

				ResultSet rs = null;
				try {
					rs = sql.executeQuery();

					if (rs.next()) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E03751", new Exception("Parceiro já é outro vendedor"));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			}
		}

	}

	/**
	 * Blocks deletion while any commission or premium formula row references this seller.
	 */
	private void validaExistenciaFormulaComissaoPremiacao(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		try {
			NativeSql queTemFormulaComissaoPremiacao = new NativeSql(jdbc);
			queTemFormulaComissaoPremiacao.appendSql("SELECT 1 FROM TGFFCV WHERE CODVEND = :CODVEND");
			queTemFormulaComissaoPremiacao.setNamedParameter("CODVEND", codVend);
			rset = queTemFormulaComissaoPremiacao.executeQuery();
			if (rset.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03752",
						new Exception("Há fórmula(s) de comissão para premiação cadastrada(s). "
								+ "Remova-as antes de remover o vendedor."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Blocks deletion while group or profile commission rows reference this seller.
	 */
	private void validaExistenciaComissaoVendedorGrupo(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		try {
			NativeSql queTemComissaoVendedorGrupo = new NativeSql(jdbc);
			queTemComissaoVendedorGrupo.appendSql("SELECT 1 FROM TGFCVG WHERE CODVEND = :CODVEND");
			queTemComissaoVendedorGrupo.setNamedParameter("CODVEND", codVend);
			rset = queTemComissaoVendedorGrupo.executeQuery();
			if (rset.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03753",
						new Exception("Há comissões por grupo/perfil relacionadas a esse vendedor. "
								+ "Remova-as antes de remover o vendedor."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * The seller code is matched against the executor column of the service schedule, so a seller
	 * scheduled as executor cannot be deleted.
	 */
	private void validaExistenciaExecutanteAgendaServicos(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		try {
			NativeSql queTemRelacaoGrupoProduto = new NativeSql(jdbc);
			queTemRelacaoGrupoProduto.appendSql("SELECT 1 FROM TGFCAS WHERE CODEXEC = :CODVEND");
			queTemRelacaoGrupoProduto.setNamedParameter("CODVEND", codVend);
			rset = queTemRelacaoGrupoProduto.executeQuery();
			if (rset.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03754",
						new Exception("Há um agendamento de serviço para este vendedor."
								+ " Transfira-os para outro vendedor antes de remover."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Blocks deletion while partner-link rows reference this seller.
	 */
	private void validaExistenciaRelacaoParceiros(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		try {
			NativeSql queTemRelacaoParceiros = new NativeSql(jdbc);
			queTemRelacaoParceiros.appendSql("SELECT 1 FROM TGFRPV WHERE CODVEND = :CODVEND");
			queTemRelacaoParceiros.setNamedParameter("CODVEND", codVend);
			rset = queTemRelacaoParceiros.executeQuery();
			if (rset.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03755",
						new Exception("Há parceiros vinculados a esse vendedor." + " Remova-os antes de remover o vendedor."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Blocks deletion while product-group link rows reference this seller.
	 */
	private void validaExistenciaRelacaoGrupoProduto(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		try {
			NativeSql queTemRelacaoGrupoProduto = new NativeSql(jdbc);
			queTemRelacaoGrupoProduto.appendSql("SELECT 1 FROM TGFRGV WHERE CODVEND = :CODVEND");
			queTemRelacaoGrupoProduto.setNamedParameter("CODVEND", codVend);
			rset = queTemRelacaoGrupoProduto.executeQuery();
			if (rset.next()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03756", new Exception(
						"Há um ou mais grupos de produtos relacionados a esse vendedor." + " Remova-os antes de remover o vendedor."));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Resets the two balance fields to zero so a seller created from another one starts without
	 * carried-over values; a null record is ignored.
	 */
	private void clearFieldsVO(DynamicVO vendedorVO) throws Exception {
		if (vendedorVO != null) {
			vendedorVO.setProperty("SALDODISP", BigDecimal.ZERO);
			vendedorVO.setProperty("PROVACRESC", BigDecimal.ZERO);
		}
	}

}
