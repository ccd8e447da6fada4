/*
 * Applies bonus (bonificação) rules when note headers and items are inserted or updated, choosing
 * the work by entity name. Items get their bonus values recalculated through CentralItemNota when
 * VLRDESCBONIF changes. Headers whose TOP is a bonus TOP are checked against the partner's
 * DESCBONIF setting. When the partner allows it and the negotiation type's DESCPROM is "L", the
 * note's VLRNOTA must not exceed the promotional discount earned on the non-bonus origin orders it
 * is linked to through TGFVAR.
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

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class Bonificacao extends RegraAdapter {
	public Bonificacao() {
	}

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("CabecalhoNota".equals(entityName)) {
			validarBonificacao(ctx);
		} else if ("ItemNota".equals(entityName)) {
			calcularVlrUnitario(ctx);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("CabecalhoNota".equals(entityName)) {
			validarBonificacao(ctx);
		} else if ("ItemNota".equals(entityName)) {
			calcularVlrUnitario(ctx);
		}
	}

	/**
	 * On insert there is no old VO, so the old value counts as zero: a new item with VLRDESCBONIF
	 * 5.00 triggers a recalculation, while an update from 5.00 to 5.0 does not, because compareTo
	 * ignores scale.
	 */
	public void calcularVlrUnitario(ContextoRegra ctx) throws Exception {
		DynamicVO newItemVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldItemVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();

		BigDecimal newVlrDescBonif = newItemVO.asBigDecimalOrZero("VLRDESCBONIF");
		BigDecimal oldVlrDescBonif = oldItemVO != null ? oldItemVO.asBigDecimalOrZero("VLRDESCBONIF") : BigDecimal.ZERO;
		boolean vlrDescBonifWasModified = newVlrDescBonif.compareTo(oldVlrDescBonif) != 0;

		if (vlrDescBonifWasModified) {
			CentralItemNota cin = new CentralItemNota();

			cin.inicializaNota(newItemVO.asDymamicVO("CabecalhoNota"), newItemVO.asBigDecimal("CODPROD"));
			cin.calularBonificacao(newItemVO);
		}
	}

	/**
	 * Returns true when VLRNOTA is at most the total bonus earned, rounded to two places. Each
	 * item of each origin order adds its rate times VLRTOT over 100. The exception is thrown as
	 * soon as an origin order is already used by another bonus note. The JDBC session is closed on
	 * every exit.
	 */
	private boolean isBonificacaoValida(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		/* Verifica quanto esta valendo a nota */
		double totalBonificacao = 0;

		StringBuffer quePedido = new StringBuffer();
		// Lists the items of this note's origin orders (TGFVAR rows that point to another note)
		// that have the same TIPMOV and a non-bonus TOP; one row per distinct order, date, product
		// and total.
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

		StringBuffer quePedidoLigacoes = new StringBuffer();
		// Counts other bonus notes with the same TIPMOV already linked to the same origin order,
		// leaving out the note being validated.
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

		StringBuffer descontoWhere = new StringBuffer();
		// A discount applies on the origin order's DTNEG. It may be set for the product itself or
		// for its group with CODPROD 0. It may be set for the partner, for its group or for the
		// catch-all group, in each case with CODPARC 0.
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

			while (rsetQuePedido.next()) {
				/* Tem ligacoes */
				sqlQuePedLigacoes.addParameter(rsetQuePedido.getBigDecimal("NUNOTA"));
				sqlQuePedLigacoes.addParameter(cabVO.getProperty("TIPMOV"));
				sqlQuePedLigacoes.addParameter(cabVO.getProperty("NUNOTA"));

				ResultSet rsetQuePedLigacoes = sqlQuePedLigacoes.executeQuery(quePedidoLigacoes);

				BigDecimal numPedidos = BigDecimalUtil.ZERO_VALUE;

				if (rsetQuePedLigacoes.next()) {
					numPedidos = rsetQuePedLigacoes.getBigDecimal(1);
				}

				if (numPedidos.intValue() > 0) {
					throw new IllegalStateException("Origem da Bonificação já usada em outra bonificação.");
				}

				/* Montar os descontos */
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { rsetQuePedido.getBigDecimal("CODPROD") });

				DynamicVO complementoParcVO = null;

				// A partner with no ComplementoParc is accepted; its group parameter is then
				// passed as an empty string.
				try {
					complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { parceiroVO.getProperty("CODPARC") });
				} catch (FinderException e) {
				}

				Collection<?> descontos;

				descontos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Desconto", descontoWhere.toString(), new Object[] { rsetQuePedido.getTimestamp("DTNEG"), rsetQuePedido.getTimestamp("DTNEG"),
						produtoVO.getProperty("CODPROD"), produtoVO.getProperty("GRUPODESCPROD") == null ? "" : produtoVO.asString("GRUPODESCPROD"), cabVO.getProperty("CODPARC"),
						(complementoParcVO == null || complementoParcVO.getProperty("GRUPODESCPARC") == null) ? "" : complementoParcVO.getProperty("GRUPODESCPARC") }));

				double taxaPromo = (double) 0;

				if (!descontos.isEmpty()) {
					// Only the first discount returned is used when several match.
					DynamicVO desconto = (DynamicVO) descontos.iterator().next();

					double percDescBonif = ((Double) desconto.asDouble("PERCDESCBONIF")).doubleValue();

					taxaPromo = BigDecimalUtil.getRoundedDouble(percDescBonif, 2);
				}

				// The partner's DESCFIN is taken off only when a promotional rate exists, and the
				// result is floored at zero. Example: PERCDESCBONIF 10 and DESCFIN 3 give 7, so an
				// item with VLRTOT 200 adds 14.
				if (taxaPromo != 0) {
					taxaPromo -= parceiroVO.asDouble("DESCFIN");
				}

				if (taxaPromo < 0) {
					taxaPromo = 0;
				}

				totalBonificacao += (taxaPromo * (rsetQuePedido.getDouble("VLRTOT"))) / 100;

				NativeSql.releaseResources(sqlQuePedLigacoes);

				sqlQuePedLigacoes.cleanParameters();
			}

			// Example: a total of 14 accepts a VLRNOTA of 14.00 and rejects 14.01.
			return (((Double) cabVO.asDouble("VLRNOTA")).doubleValue() <= BigDecimalUtil.getRoundedDouble(totalBonificacao, 2));
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	private void validarBonificacao(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

		// Complement notes being confirmed skip the whole validation.
		if (confirmando && ehNotaComplemento) {
			return;
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// The new header VO is filled through the CabecalhoNota DAO before its TipoOperacao,
		// Parceiro and TipoNegociacao relations are read.
		dao.populateDeattachedValueObject(cabVO, null, true);

		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

		if (tipoOperacaoVO.asBoolean("BONIFICACAO")) {
			// DESCBONIF "P" or "J" on the partner blocks any note whose TOP is a bonus TOP.
			if ("P".equals(parceiroVO.asString("DESCBONIF")) || "J".equals(parceiroVO.asString("DESCBONIF"))) {
				throw new IllegalStateException("A TOP permite Desconto de Bonificação mas o cadastro de parceiro não permite.");
			} else {
				DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");

				// The limit query runs only when the partner's DESCBONIF reads as true and
				// DESCPROM is "L"; other combinations pass without it.
				if (parceiroVO.asBoolean("DESCBONIF") && "L".equals(tipoNegociacaoVO.asString("DESCPROM")) && !isBonificacaoValida(cabVO, dwfEntityFacade)) {
					throw new IllegalStateException("Bonificação superior ao limite permitido.");
				}
			}
		}
	}
}
