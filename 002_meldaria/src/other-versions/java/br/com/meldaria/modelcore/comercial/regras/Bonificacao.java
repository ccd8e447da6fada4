/*
 * Validates bonus notes before a header is inserted or updated, and recalculates an item's bonus
 * when its bonus discount changes. For headers, validarBonificacao checks the operation type and
 * partner flags and may call isBonificacaoValida. That method sums the discount allowed on the
 * original sales orders linked through TGFVAR and compares the sum with the note value. Item
 * events go to calcularVlrUnitario, which delegates to CentralItemNota. Rejections are registered
 * with SKError and thrown as IllegalStateException.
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
	 * Insert and update share the same dispatch by entity name; any other entity passes through
	 * untouched.
	 */
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("CabecalhoNota".equals(entityName)) {
			validarBonificacao(ctx);
		} else if ("ItemNota".equals(entityName)) {
			calcularVlrUnitario(ctx);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		final String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("CabecalhoNota".equals(entityName)) {
			validarBonificacao(ctx);
		} else if ("ItemNota".equals(entityName)) {
			calcularVlrUnitario(ctx);
		}
	}


	/**
	 * Recalculates only when VLRDESCBONIF changed, with null read as zero. On insert there is no
	 * old VO, so any non-zero value counts as a change.
	 */
	public void calcularVlrUnitario(final ContextoRegra ctx) throws Exception {	
		
		DynamicVO newItemVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO oldItemVO = ctx.getPrePersistEntityState().getOldVO();

		BigDecimal newVlrDescBonif = newItemVO.asBigDecimalOrZero("VLRDESCBONIF"); 
		BigDecimal oldVlrDescBonif = oldItemVO != null ? oldItemVO.asBigDecimalOrZero("VLRDESCBONIF") : BigDecimal.ZERO;
		
		// compareTo ignores scale, so 5.0 and 5.00 count as unchanged.
		boolean vlrDescBonifWasModified = newVlrDescBonif.compareTo(oldVlrDescBonif) != 0;
	
		if(vlrDescBonifWasModified) {
			CentralItemNota cin = new CentralItemNota();

			// CentralItemNota is initialized with the header and product before the bonus is
			// calculated for the item.
			cin.inicializaNota(newItemVO.asDymamicVO("CabecalhoNota"), newItemVO.asBigDecimal("CODPROD"));
			cin.calularBonificacao(newItemVO);
		}
	}
	
	/**
	 * Verificar se a bonificação é válida. Critérios: deve ser originário de um
	 * pedido de venda, com desconto de bonificação que não tenha nota de venda
	 * gerada ainda.
	 */
	private boolean isBonificacaoValida(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {

		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		double totalBonificacao = 0d;
		JdbcWrapper jdbcWrapper = null;

		// Finds the original sales orders linked to this note in TGFVAR, meaning their TOP has
		// BONIFICACAO N and their TIPMOV matches, with each item's product, total and the order
		// date.
		StringBuffer quePedido = new StringBuffer();
		quePedido.append("SELECT DISTINCT PED.NUNOTA ");
		quePedido.append(", PED.DTNEG ");
		quePedido.append(", ITE.CODPROD ");
		quePedido.append(", ITE.VLRTOT ");
		quePedido.append("FROM TGFVAR VAR ");
		quePedido.append(", TGFCAB PED ");
		quePedido.append(", TGFITE ITE ");
		quePedido.append(", TGFTOP TPO ");
		quePedido.append("WHERE VAR.NUNOTA = ? "); // nropedido -> recebe o nro da nota gerada
		quePedido.append("AND VAR.NUNOTA <> VAR.NUNOTAORIG ");
		quePedido.append("AND VAR.NUNOTAORIG = PED.NUNOTA ");
		quePedido.append("AND PED.NUNOTA = ITE.NUNOTA ");
		quePedido.append("AND PED.CODTIPOPER = TPO.CODTIPOPER ");
		quePedido.append("AND PED.DHTIPOPER = TPO.DHALTER ");
		quePedido.append("AND TPO.BONIFICACAO = 'N' "); // pedido original de venda, sem origem na bonif
		quePedido.append("AND PED.TIPMOV = ? "); // original deve ser do mesmo tipo de movimento

		// Counts other bonus notes (TOP BONIFICACAO S, same TIPMOV) already linked to the same
		// original order, excluding this note; a count above zero means the origin was already
		// used.
		StringBuffer quePedidoLigacoes = new StringBuffer();
		quePedidoLigacoes.append("SELECT COUNT( DISTINCT VAR.NUNOTA ) ");
		quePedidoLigacoes.append("FROM TGFVAR VAR ");
		quePedidoLigacoes.append(", TGFCAB CAB ");
		quePedidoLigacoes.append(", TGFTOP TPO ");
		quePedidoLigacoes.append("WHERE VAR.NUNOTAORIG = ? "); // recebe o nunota do pedido de origem
		quePedidoLigacoes.append("AND VAR.NUNOTA <> VAR.NUNOTAORIG ");
		quePedidoLigacoes.append("AND VAR.NUNOTA = CAB.NUNOTA ");
		quePedidoLigacoes.append("AND CAB.TIPMOV = ? "); // mesmo tipo de movimento
		quePedidoLigacoes.append("AND CAB.CODTIPOPER = TPO.CODTIPOPER ");
		quePedidoLigacoes.append("AND CAB.DHTIPOPER = TPO.DHALTER ");
		quePedidoLigacoes.append("AND TPO.BONIFICACAO = 'S' "); // ligação com outra nota de bonificação
		quePedidoLigacoes.append("AND VAR.NUNOTA <> ? "); // nropedido -> recebe o nro da nota gerada
	
		// A discount rule must be valid on the order date and match the product directly or by
		// product group with CODPROD 0. It must also match the partner directly, by partner group
		// with CODPARC 0, or by the wildcard group with CODPARC 0.
		StringBuffer descontoWhere = new StringBuffer();
		descontoWhere.append("this.DTINICIAL <= ? ");
		descontoWhere.append("AND this.DTFINAL >= ? ");
		descontoWhere.append("AND (this.CODPROD = ? OR (this.GRUPODESCPROD = ? AND this.CODPROD = 0)) ");
		descontoWhere.append("AND ((this.CODPARC = ?) OR ");
		descontoWhere.append("     (this.GRUPODESCPARC = ? AND this.CODPARC = 0) OR ");
		descontoWhere.append("     (this.GRUPODESCPARC = '***************' AND this.CODPARC = 0)) ");

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			NativeSql sqlQuePedLigacoes = new NativeSql(jdbcWrapper);
			// Both statements share one JdbcWrapper, whose session is closed in the finally block.
			NativeSql sqlQuePedido = new NativeSql(jdbcWrapper);

			sqlQuePedido.addParameter(cabVO.getProperty("NUNOTA"));
			sqlQuePedido.addParameter(cabVO.getProperty("TIPMOV"));
			ResultSet rsetQuePedido = sqlQuePedido.executeQuery(quePedido);

			while (rsetQuePedido.next()) {
				// The count statement is reused on every row; its parameters are cleared at the
				// end of each pass, so each execution binds exactly three.
				sqlQuePedLigacoes.addParameter(rsetQuePedido.getBigDecimal("NUNOTA"));
				sqlQuePedLigacoes.addParameter(cabVO.getProperty("TIPMOV"));
				sqlQuePedLigacoes.addParameter(cabVO.getProperty("NUNOTA"));
				ResultSet rsetQuePedLigacoes = sqlQuePedLigacoes.executeQuery(quePedidoLigacoes);

				BigDecimal numPedidos = BigDecimalUtil.ZERO_VALUE;

				if (rsetQuePedLigacoes.next()) {
					numPedidos = rsetQuePedLigacoes.getBigDecimal(1);
				}

				// The first original order already used by another bonus aborts the whole
				// validation.
				if (numPedidos.intValue() > 0) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05422",
							new IllegalStateException("Origem da Bonificação já usada em outra bonificação."));
				}

				// achar o desconto ...
				DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
						new Object[] { rsetQuePedido.getBigDecimal("CODPROD") });

				DynamicVO complementoParcVO = null;

				// A partner without a complement record leaves complementoParcVO null, and the
				// partner-group parameter then falls back to an empty string.
				try {
					complementoParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc",
							new Object[] { parceiroVO.getProperty("CODPARC") });
				} catch (FinderException e) {
					// parceiro sem complemento: segue sem grupo de desconto
				}

				final FinderWrapper finderDesconto = new FinderWrapper("Desconto", descontoWhere.toString(),
						new Object[] { rsetQuePedido.getTimestamp("DTNEG"), // this.DTINICIAL <= ?
																			// and this.DTFINAL >= ?
								rsetQuePedido.getTimestamp("DTNEG"), produtoVO.getProperty("CODPROD"), // this.CODPROD =
																										// ? ou this
																										// .GRUPODESCPROD
																										// = ? and this
																										// .CODPROD = 0
								produtoVO.getProperty("GRUPODESCPROD") == null ? "" : produtoVO.asString("GRUPODESCPROD"),
								cabVO.getProperty("CODPARC"), // ((this.CODPARC = ?) ou
								((complementoParcVO != null) && (complementoParcVO.getProperty("GRUPODESCPARC") != null)
										? complementoParcVO.getProperty("GRUPODESCPARC")
										: "") // (this.GRUPODESCPARC = ? and
												// this.CODPARC = 0)
						});

				double taxaPromo = 0.0;
				Collection<?> descontos = dwfEntityFacade.findByDynamicFinderAsVO(finderDesconto);

				if (!descontos.isEmpty()) {
					// Only the first discount returned is used; the finder gives no explicit
					// ordering.
					DynamicVO desconto = (DynamicVO) descontos.iterator().next();
					double percDescBonif = desconto.asDouble("PERCDESCBONIF");
					taxaPromo = BigDecimalUtil.getRoundedDouble(percDescBonif, 2);
				}

				// The partner's financial discount is subtracted from the rate: PERCDESCBONIF 10
				// with DESCFIN 3 leaves 7. DESCFIN 12 gives -5, which is clamped to 0 below. A
				// zero rate skips the subtraction.
				if (taxaPromo != 0) {
					taxaPromo = taxaPromo - parceiroVO.asDouble("DESCFIN");
				}

				if (taxaPromo < 0) {
					taxaPromo = 0;
				}

				// The rate applies as a percentage of the item total: rate 7 on VLRTOT 200 adds
				// 14.
				totalBonificacao = totalBonificacao + ((taxaPromo * rsetQuePedido.getDouble("VLRTOT")) / 100d);
				// Releases this row's count result before the next order row.
				NativeSql.releaseResources(sqlQuePedLigacoes);
				sqlQuePedLigacoes.cleanParameters();
			}

			// Valid when the note value is at most the total rounded to two places: a total of
			// 14.004 rounds to 14.00, so VLRNOTA 14.00 passes and 14.01 fails. With no linked
			// orders the total is 0.
			return cabVO.asDouble("VLRNOTA") <= BigDecimalUtil.getRoundedDouble(totalBonificacao, 2);
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	private void validarBonificacao(ContextoRegra ctx) throws Exception {
		// While a complement note is being confirmed, the validation is skipped entirely.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

		if (confirmando && ehNotaComplemento) {
			return;
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// Populates the header VO before its TipoOperacao, Parceiro and TipoNegociacao references
		// are read.
		dao.populateDeattachedValueObject(cabVO, null, true);
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		if (tipoOperacaoVO.asBoolean("BONIFICACAO")) {
			// With a bonus TOP, partner DESCBONIF P or J is rejected outright. Only S combined
			// with DESCPROM L goes on to the value check, and every other combination passes.
			if ("P".equals(parceiroVO.asString("DESCBONIF")) || "J".equals(parceiroVO.asString("DESCBONIF"))) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05423", new IllegalStateException(
						"A TOP permite Desconto de Bonificação mas o cadastro de parceiro não permite."));
			} else {
				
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

}
