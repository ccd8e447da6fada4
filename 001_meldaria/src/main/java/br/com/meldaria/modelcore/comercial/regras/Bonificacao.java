/*
 * Runs before a note header or note item is inserted or updated, and dispatches on the entity
 * name. For a header it checks a bonus note against the bonus allowance earned by the orders it
 * came from. For an item it recalculates the bonus values when the item's bonus discount changed.
 * The allowance check runs two native queries and a discount lookup on one JDBC wrapper from the
 * DWF facade, and closes that wrapper's session when it finishes.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class Bonificacao extends RegraAdapter {

	/**
	 * Chama a regra ao inserir um item.
	 *
	 * @param contexto - Contexto.
	 */
	@Override
	public void beforeInsert(ContextoRegra contexto) throws Exception {
		String entityName = contexto.getPrePersistEntityState().getDao().getEntityName();

		// Only CabecalhoNota and ItemNota are handled; any other entity passes through unchanged.
		if ("CabecalhoNota".equals(entityName)) {
			validarBonificacao(contexto);
		} else if ("ItemNota".equals(entityName)) {
			calcularVlrUnitario(contexto);
		}
	}

	/**
	 * Chama a regra ao atualizar um item.
	 *
	 * @param contexto - Contexto.
	 */
	@Override
	public void beforeUpdate(ContextoRegra contexto) throws Exception {
		String entityName = contexto.getPrePersistEntityState().getDao().getEntityName();

		if ("CabecalhoNota".equals(entityName)) {
			validarBonificacao(contexto);
		} else if ("ItemNota".equals(entityName)) {
			calcularVlrUnitario(contexto);
		}
	}

	/**
	 * Calcula o valor unitário para os itens com vlr desc bonif
	 * 
	 * @param contexro
	 * @throws Exception
	 */
	public void calcularVlrUnitario(ContextoRegra contexro) throws Exception {
		DynamicVO newItemVO = contexro.getPrePersistEntityState().getNewVO();
		DynamicVO oldItemVO = contexro.getPrePersistEntityState().getOldVO();

		BigDecimal newVlrDescBonif = newItemVO.asBigDecimalOrZero("VLRDESCBONIF");
		// On insert there is no old VO, so the old value counts as zero. For example, a new item
		// with VLRDESCBONIF 10 compares 10 with 0 and is recalculated.
		BigDecimal oldVlrDescBonif = oldItemVO != null ? oldItemVO.asBigDecimalOrZero("VLRDESCBONIF") : BigDecimal.ZERO;

		boolean vlrDescBonifWasModified = newVlrDescBonif.compareTo(oldVlrDescBonif) != 0;

		if (vlrDescBonifWasModified) {
			CentralItemNota cin = new CentralItemNota();
			// The helper is initialised with the item's header and product before
			// calularBonificacao runs on the item being saved.
			cin.inicializaNota(newItemVO.asDymamicVO("CabecalhoNota"), newItemVO.asBigDecimal("CODPROD"));
			cin.calularBonificacao(newItemVO);
		}

	}

	/**
	 * Sums the allowance that each originating order line earns and returns true when the note's
	 * VLRNOTA does not exceed that sum rounded to two places. For each line, the first matching
	 * discount's PERCDESCBONIF, rounded to two places, is reduced by the partner's DESCFIN and
	 * floored at zero. It then adds rate × VLRTOT / 100. Example: PERCDESCBONIF 5, DESCFIN 2 and
	 * VLRTOT 1000 add 30. VLRNOTA 30 passes and 30.01 fails. A note with no origin rows gets an
	 * allowance of 0.
	 */
	private boolean isBonificacaoValida(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		double totalBonificacao = 0.;

		// Sql que busca o(s) pedido(s) que originou a nota (bonificação)
		StringBuffer quePedido = new StringBuffer();
		quePedido.append("SELECT DISTINCT PED.NUNOTA ");
		quePedido.append(", PED.DTNEG ");
		quePedido.append(", ITE.CODPROD ");
		quePedido.append(", ITE.VLRTOT ");
		quePedido.append("FROM TGFVAR VAR ");
		quePedido.append(", TGFCAB PED ");
		quePedido.append(", TGFITE ITE ");
		quePedido.append(", TGFTOP TPO ");
		quePedido.append("WHERE VAR.NUNOTA = ? ");
		quePedido.append("AND VAR.NUNOTA <> VAR.NUNOTAORIG ");
		quePedido.append("AND VAR.NUNOTAORIG = PED.NUNOTA ");
		quePedido.append("AND PED.NUNOTA = ITE.NUNOTA ");
		quePedido.append("AND PED.CODTIPOPER = TPO.CODTIPOPER ");
		quePedido.append("AND PED.DHTIPOPER = TPO.DHALTER ");
		quePedido.append("AND TPO.BONIFICACAO = 'N' ");
		quePedido.append("AND PED.TIPMOV = ? ");

		// Sql que verifica se o pedido que originou a bonificação já não possui
		// bonificação associada a ele.
		StringBuffer quePedidoLigacoes = new StringBuffer();
		quePedidoLigacoes.append("SELECT COUNT( DISTINCT VAR.NUNOTA ) ");
		quePedidoLigacoes.append("FROM TGFVAR VAR ");
		quePedidoLigacoes.append(", TGFCAB CAB ");
		quePedidoLigacoes.append(", TGFTOP TPO ");
		quePedidoLigacoes.append("WHERE VAR.NUNOTAORIG = ? ");
		quePedidoLigacoes.append("AND VAR.NUNOTA <> VAR.NUNOTAORIG ");
		quePedidoLigacoes.append("AND VAR.NUNOTA = CAB.NUNOTA ");
		quePedidoLigacoes.append("AND CAB.TIPMOV = ? ");
		quePedidoLigacoes.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
		quePedidoLigacoes.append("AND CAB.DHTIPOPER = TPO.DHALTER ");
		quePedidoLigacoes.append("AND TPO.BONIFICACAO = 'S' ");
		quePedidoLigacoes.append("AND VAR.NUNOTA <> ? ");

		// Filtro dos descontos vigentes para o produto e o parceiro
		StringBuffer descontoWhere = new StringBuffer();
		descontoWhere.append("this.DTINICIAL <= ? ");
		descontoWhere.append("AND this.DTFINAL >= ? ");
		descontoWhere.append("AND (this.CODPROD = ? OR (this.GRUPODESCPROD = ? AND this.CODPROD = 0)) ");
		descontoWhere.append("AND ((this.CODPARC = ?) OR ");
		descontoWhere.append("     (this.GRUPODESCPARC = ? AND this.CODPARC = 0) OR ");
		descontoWhere.append("     (this.GRUPODESCPARC = '***************' AND this.CODPARC = 0)) ");

		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			NativeSql sqlQuePedLigacoes = new NativeSql(jdbcWrapper);
			NativeSql sqlQuePedido = new NativeSql(jdbcWrapper);

			sqlQuePedido.addParameter(cabVO.getProperty("NUNOTA"));
			sqlQuePedido.addParameter(cabVO.getProperty("TIPMOV"));
			ResultSet rsetQuePedido = sqlQuePedido.executeQuery(quePedido);

			// Each row is one product line of an order linked to this note through TGFVAR. The
			// order must have the note's TIPMOV and a TOP that is not a bonus TOP.
			while (rsetQuePedido.next()) {
				sqlQuePedLigacoes.addParameter(rsetQuePedido.getBigDecimal("NUNOTA"));
				sqlQuePedLigacoes.addParameter(cabVO.getProperty("TIPMOV"));
				sqlQuePedLigacoes.addParameter(cabVO.getProperty("NUNOTA"));

				ResultSet rsetQuePedLigacoes = sqlQuePedLigacoes.executeQuery(quePedidoLigacoes);

				BigDecimal numPedidos = BigDecimalUtil.ZERO_VALUE;
				if (rsetQuePedLigacoes.next()) {
					numPedidos = rsetQuePedLigacoes.getBigDecimal(1);
				}

				// Rejects the note if any other note (the current one is excluded) of the same
				// TIPMOV, with a bonus TOP, already links to the same origin order.
				if (numPedidos.intValue() > 0) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05422",
							new IllegalStateException("Origem da Bonificação já usada em outra bonificação."));
				}

				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { rsetQuePedido.getBigDecimal("CODPROD") });

				DynamicVO complementoParcVO = null;
				// A partner without a ComplementoParc record is allowed. The partner-group filter
				// then receives an empty string.
				try {
					complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
							new Object[] { parceiroVO.getProperty("CODPARC") });
				} catch (FinderException ignored) {
				}

				// The discount must be valid on the order's negotiation date. It may match by
				// exact product, or by product group with CODPROD 0. It may match by exact
				// partner, by partner group with CODPARC 0, or by the fixed group literal. Missing
				// groups are passed as empty strings.
				Collection<?> descontos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Desconto",
						descontoWhere.toString(),
						new Object[] { rsetQuePedido.getTimestamp("DTNEG"), rsetQuePedido.getTimestamp("DTNEG"),
								produtoVO.getProperty("CODPROD"),
								produtoVO.getProperty("GRUPODESCPROD") == null ? "" : produtoVO.asString("GRUPODESCPROD"),
								cabVO.getProperty("CODPARC"),
								(complementoParcVO != null && complementoParcVO.getProperty("GRUPODESCPARC") != null
										? complementoParcVO.getProperty("GRUPODESCPARC")
										: "") }));

				double taxaPromo = 0.;
				if (!descontos.isEmpty()) {
					// Only the first row the finder returns is used.
					DynamicVO desconto = (DynamicVO) descontos.iterator().next();
					double percDescBonif = desconto.asDouble("PERCDESCBONIF");
					taxaPromo = BigDecimalUtil.getRoundedDouble(percDescBonif, 2);
				}
				// A zero rate stays zero, so DESCFIN is subtracted only when a discount applies.
				if (taxaPromo != 0.) {
					taxaPromo = taxaPromo - parceiroVO.asDouble("DESCFIN");
				}
				if (taxaPromo < 0) {
					taxaPromo = 0.;
				}

				totalBonificacao += (taxaPromo * rsetQuePedido.getDouble("VLRTOT")) / 100;

				// Releases this row's query resources and clears its three bound parameters, so
				// that the next row binds only its own values on the reused NativeSql.
				NativeSql.releaseResources(sqlQuePedLigacoes);
				sqlQuePedLigacoes.cleanParameters();
			}

			return (cabVO.asDouble("VLRNOTA") <= BigDecimalUtil.getRoundedDouble(totalBonificacao, 2));

		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Throws for a bonus TOP when the partner's DESCBONIF is P or J. When DESCBONIF is S and the
	 * negotiation's DESCPROM is L, it throws if the note exceeds the allowance. Other combinations
	 * pass.
	 */
	private void validarBonificacao(ContextoRegra ctx) throws Exception {
		// Se o usuário estiver confirmando a nota atual e for uma complemento, não faz
		// sentido validar a bonificação
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		// Both flags must be set to skip; confirming an ordinary note is still validated.
		if (confirmando && ehNotaComplemento) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Populates the detached header VO before the TipoOperacao, Parceiro and TipoNegociacao
		// relations are read from it.
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		// Validar Bonificação se a TOP permitir.
		if (tipoOperacaoVO.asBoolean("BONIFICACAO")) {
			// Se Parceiro não permite Descontar Bonificação
			if ("P".equals(parceiroVO.asString("DESCBONIF")) || ("J".equals(parceiroVO.asString("DESCBONIF")))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05423",
						new IllegalStateException("A TOP permite Desconto de Bonificação mas o cadastro de parceiro não permite."));
			}

			DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");

			if ("S".equals(parceiroVO.asString("DESCBONIF")) && "L".equals(tipoNegociacaoVO.asString("DESCPROM"))) {
				if (!isBonificacaoValida(cabVO, dwfEntityFacade)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05424",
							new IllegalStateException("Bonificação superior ao limite permitido."));
				}
			}
		}
	}
}
