/*
 * Attaches a warranty-service line to a sales item after it is inserted or updated, when the
 * extension parameter is on, the item's record has TIPMOV P and its TipoOperacao has EXIGEGAR S.
 * validacoes prices the item net of discount and queries the product's warranty plans for that
 * value. When one plan matches, incluirServicoGarantia adds or refreshes the service line; when
 * several match, the client is asked to show a choice popup. The service line and the product line
 * are tied by a CompraVendavariosPedido row that realizarLigacaoTgfVar writes and getLigacaoTgfVar
 * reads back. A request that already carries an extensaoGarantia element only gets that link row.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ClientEvent;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class ExtensoesGarantia extends RegraAdapter {
	
	/**
	 * Precision for the unit-price division and one product: 64 significant digits, half-up.
	 * Without a MathContext, BigDecimal.divide throws on a non-terminating quotient such as 10/3;
	 * with it, the net price keeps its fraction.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Both hooks share validacoes. The insert flag only matters when several plans match: on an
	 * update, the previously linked service line is then dropped.
	 */
	@Override
	public void afterInsert(final ContextoRegra ctx) throws Exception {
		validacoes(true, ctx);
	}

	@Override
	public void afterUpdate(final ContextoRegra ctx) throws Exception {
		validacoes(false, ctx);
	}

	private void validacoes(final Boolean isInsert, final ContextoRegra ctx) throws Exception {
		// Global switch. With it off, nothing below runs: no request parsing and no lookups.
		if (!(Boolean) MGECoreParameter.getParameter("com.tem.extensao.garantia")) {
			return;
		}

		JdbcWrapper jdbcWrapper = null;

		try {
			// The extensaoGarantia element is looked for under the request body's nota child.
			// Either may be absent; extensaoGarantia then stays null and the full pricing path
			// runs.
			final Element notaElem = ServiceContext.getCurrent().getRequestBody().getChild("nota");
			Element extensaoGarantia = null;
			
			if (notaElem != null) {
				extensaoGarantia = notaElem.getChild("extensaoGarantia");
			}

			final DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();

			if (!usaGarantia(ctx)) {
				return;
			}

			// APENAS CRIA OS LINKS
			if (extensaoGarantia != null) {
				// Only the link row is written here, with SEQORIG as the origin sequence. This is
				// the same attribute name the popup event below sends. No plan lookup is made and
				// no service line is created.
				final BigDecimal seqOrigem = XMLUtils.getContentAsBigDecimal(extensaoGarantia.getChild("SEQORIG"));
				realizarLigacaoTgfVar(iteVO, seqOrigem);

				return;
			}

			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			final DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
					"Produto", 
					new Object[] { iteVO.asBigDecimal("CODPROD") }
			);

			// A CODGAR of 0 means the product has no warranty plan, so the item is left alone.
			if (prodVO.asInt("CODGAR") == 0) {
				return;
			}

			final BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("VLRUNIT"));
			final BigDecimal vlrDesc = BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("VLRDESC"));
			final BigDecimal qtdNeg  = BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("QTDNEG"));
			// Net unit price is the unit price minus the per-unit share of the line discount. For
			// example, VLRUNIT 100, VLRDESC 30 and QTDNEG 3 give 100 - 30/3 = 90. A zero or
			// missing QTDNEG makes the division throw ArithmeticException.
			final BigDecimal vlrUnitLiq = vlrUnit.subtract(vlrDesc.divide(qtdNeg, mathCtx));

			//Busca os planos de garantia do produto para o valor unitário líquido
			final NativeSql nativeSQL = new NativeSql(jdbcWrapper);
			// The plan query is a SQL resource loaded relative to this class and bound by product
			// code and the net value.
			nativeSQL.loadSql(ExtensoesGarantia.class, "queGarantia.sql");
			nativeSQL.setNamedParameter("CODPROD", iteVO.asBigDecimal("CODPROD"));
			nativeSQL.setNamedParameter("VALOR", vlrUnitLiq);

			final ResultSet rs = nativeSQL.executeQuery();
			
			// When no plan matches, the save is aborted. The message shows the net value formatted
			// as currency in the JVM's default locale.
			if (!rs.next()) {
				final NumberFormat df = DecimalFormat.getCurrencyInstance();
				
				throw new Exception("N\u00e3o foi encontrado plano de garantia para o produto " + 
						iteVO.asBigDecimalOrZero("CODPROD") + 
						" com valor " + df.format(vlrUnitLiq));
			}

			final Collection planos = new ArrayList();

			// A do-while is used because rs.next() above has already moved to the first row. Each
			// row becomes a map holding CODGAR, PRECO and CODPLANO.
			do {
				final Map plano = new HashMap();
				plano.put("CODGAR",    rs.getBigDecimal("CODGAR"));
				plano.put("PRECO",     rs.getBigDecimal("PRECO"));
				plano.put("CODPLANO",  rs.getBigDecimal("CODPLANO"));
				planos.add(plano);
			} while (rs.next());
			
			// Exactly one plan is applied directly. The client is then told to reload the item
			// grid for this NUNOTA and SEQUENCIA.
			if (planos.size() == 1) {
				final Map plano = (Map) planos.iterator().next();
				incluirServicoGarantia(iteVO,
						(BigDecimal) plano.get("CODGAR"),
						(BigDecimal) plano.get("CODPLANO"),
						(BigDecimal) plano.get("PRECO"),
						isInsert
				);

				final ClientEvent clientEventProduto = new ClientEvent("central.recarrega.grade.itens");
				clientEventProduto.putAttribute("NUNOTA",    iteVO.asBigDecimal("NUNOTA"));
				clientEventProduto.putAttribute("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));

				ctx.getBarramentoRegra().getDadosBarramento().addClientEvent(clientEventProduto);
			} else if (planos.size() > 1) {
				// With several plans, nothing is written. The client receives the product,
				// quantity, net value, company and seller, with SEQORIG set to this item's
				// SEQUENCIA and the same truncation parameter that incluirServicoGarantia uses for
				// VLRTOT.
				final ClientEvent clientEvent = new ClientEvent("central.mostra.popup.garantia");
				clientEvent.putAttribute("CODPROD",    iteVO.asBigDecimal("CODPROD"));
				clientEvent.putAttribute("QTDNEG",     iteVO.asBigDecimal("QTDNEG"));
				clientEvent.putAttribute("VLRUNITLIQ", vlrUnitLiq);
				clientEvent.putAttribute("SEQORIG",    iteVO.asBigDecimal("SEQUENCIA"));
				clientEvent.putAttribute("CODEMP",     iteVO.asBigDecimal("CODEMP"));
				clientEvent.putAttribute("CODVEND",    iteVO.asBigDecimal("CODVEND"));

				clientEvent.putAttribute("TRUNCAVLRTOT", (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot"));
				
				ctx.getBarramentoRegra().getDadosBarramento().addClientEvent(clientEvent);

				// On update, the service line currently linked to this item is deleted, leaving
				// the item without a warranty line. An insert has no link to look for.
				if (!isInsert) {
					final DynamicVO ligacaoVO = getLigacaoTgfVar(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"));

					if (ligacaoVO != null) {
						final BigDecimal seqServicoGarantia = ligacaoVO.asBigDecimal("SEQUENCIA");

						dwfEntityFacade.removeEntity("ItemNota",
								new Object[] { iteVO.asBigDecimal("NUNOTA"), seqServicoGarantia }
						);
					}
				}
			}
		} finally {
			// Closes the wrapper opened for the plan query. On the early returns it is still null.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Writes the warranty service line for a product item. The first time, it creates the line
	 * together with a link row; on later saves, it rewrites the linked line in place.
	 */
	private void incluirServicoGarantia(final DynamicVO itemProdutoVO, final BigDecimal codGar, final BigDecimal codPlano, final BigDecimal preco, final Boolean isInsert) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		final BigDecimal qtdNeg = itemProdutoVO.asBigDecimalOrZero("QTDNEG");

		BigDecimal vlrTotal = qtdNeg.multiply(preco, mathCtx);

		// VLRTOT is QTDNEG × PRECO, cut to two decimals when the truncation parameter is on and
		// otherwise rounded to two. For example, 3 × 10.555 = 31.665 truncates to 31.66. Either
		// branch replaces the value computed just above.
		if ((Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot")) {
			vlrTotal = BigDecimalUtil.truncate(qtdNeg.multiply(preco), 2); 
		} else {
			vlrTotal = BigDecimalUtil.getRounded(qtdNeg.multiply(preco), 2);
		}

		final DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"Servico", new Object[] { codGar });

		// An empty CODVOL on the service becomes null.
		final String codVol = StringUtils.getEmptyAsNull(servicoVO.asString("CODVOL"));

		// The link row keyed by this note and the product's sequence shows whether a service line
		// already exists.
		final DynamicVO tgfvarVO = getLigacaoTgfVar(itemProdutoVO.asBigDecimal("NUNOTA"), itemProdutoVO.asBigDecimal("SEQUENCIA"));
		
		if (tgfvarVO == null) {
			DynamicVO iteServicoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");

			iteServicoVO.setProperty("NUNOTA",    itemProdutoVO.asBigDecimal("NUNOTA"));
			iteServicoVO.setProperty("CODEMP",    itemProdutoVO.asBigDecimal("CODEMP"));
			iteServicoVO.setProperty("CODVEND",   itemProdutoVO.asBigDecimal("CODVEND"));
			iteServicoVO.setProperty("PENDENTE",  "N");
			// SEQUENCIA is left null here. The sequence written into the link row is read from the
			// created entity's value object afterwards.
			iteServicoVO.setProperty("SEQUENCIA", null);
			iteServicoVO.setProperty("CODVOL",    codVol);
			iteServicoVO.setProperty("CODPROD",   codGar);
			iteServicoVO.setProperty("USOPROD",   "S");
			iteServicoVO.setProperty("QTDNEG",    qtdNeg);
			iteServicoVO.setProperty("CONTROLE",  codPlano.toString());
			iteServicoVO.setProperty("VLRUNIT",   preco);
			iteServicoVO.setProperty("VLRTOT",    vlrTotal);

			PersistentLocalEntity iteServicoEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) iteServicoVO);

			// The created entity's value object is read again, so PENDENTE, the stock update and
			// the link all use the persisted row, including its SEQUENCIA.
			iteServicoVO = (DynamicVO) iteServicoEntity.getValueObject();
			iteServicoVO.setProperty("PENDENTE", "N");

			// Stock is updated against the service line's CabecalhoNota, and the value object is
			// then written back to the entity.
			ComercialUtils.atualizarAtualEstoque(iteServicoVO, iteServicoVO.asDymamicVO("CabecalhoNota"));
			iteServicoEntity.setValueObject((EntityVO) iteServicoVO);

			// The link uses the service line's sequence as SEQUENCIA and the product item's
			// sequence as SEQUENCIAORIG.
			realizarLigacaoTgfVar(iteServicoVO, itemProdutoVO.asBigDecimal("SEQUENCIA"));
		} else {
			// The existing service line is located by the SEQUENCIA stored in the link row and
			// overwritten with the current plan, quantity and totals. NUNOTA, CODEMP and CODVEND
			// are left as they are.
			final PersistentLocalEntity iteServicoEntity = dwfEntityFacade.findEntityByPrimaryKey(
					"ItemNota", 
					new Object[] { itemProdutoVO.asBigDecimal("NUNOTA"), tgfvarVO.asBigDecimal("SEQUENCIA") }
			);

			final DynamicVO iteServicoVO = (DynamicVO) iteServicoEntity.getValueObject();
			iteServicoVO.setProperty("CODVOL",   codVol);
			iteServicoVO.setProperty("CODPROD",  codGar);
			iteServicoVO.setProperty("USOPROD",  "S");
			iteServicoVO.setProperty("QTDNEG",   qtdNeg);
			iteServicoVO.setProperty("CONTROLE", codPlano.toString());
			iteServicoVO.setProperty("VLRUNIT",  preco);
			iteServicoVO.setProperty("VLRTOT",   vlrTotal);

			ComercialUtils.atualizarAtualEstoque(iteServicoVO, iteServicoVO.asDymamicVO("CabecalhoNota"));
			iteServicoEntity.setValueObject((EntityVO) iteServicoVO);
		}
	}

	/**
	 * Creates a CompraVendavariosPedido row pointing from iteVO's line to seqOrigem within the
	 * same note. NUNOTA and NUNOTAORIG both take iteVO's NUNOTA, or zero if it is missing.
	 */
	private void realizarLigacaoTgfVar(final DynamicVO iteVO, final BigDecimal seqOrigem) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		final DynamicVO tgfvarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");

		tgfvarVO.setProperty("NUNOTA",       iteVO.asBigDecimalOrZero("NUNOTA"));
		tgfvarVO.setProperty("SEQUENCIA",    iteVO.asBigDecimal("SEQUENCIA"));
		tgfvarVO.setProperty("NUNOTAORIG",   iteVO.asBigDecimalOrZero("NUNOTA"));
		tgfvarVO.setProperty("SEQUENCIAORIG", seqOrigem);

		dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) tgfvarVO);
	}

	/**
	 * Finds the link row whose origin is line seqOrigem of note nuNota, with NUNOTAORIG matching
	 * the same note. It returns the first row found, or null if none exists. The row's SEQUENCIA
	 * is the service line's sequence.
	 */
	private DynamicVO getLigacaoTgfVar(final BigDecimal nuNota, final BigDecimal seqOrigem) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		final FinderWrapper finderTGFVAR = new FinderWrapper(
				"CompraVendavariosPedido",
				"this.NUNOTA = ? AND this.SEQUENCIAORIG = ? AND this.NUNOTAORIG = ?");

		finderTGFVAR.setFinderArguments(new Object[] { nuNota, seqOrigem, nuNota });

		final Collection<PersistentLocalEntity> entitiesTGFVAR = dwfEntityFacade.findByDynamicFinder(finderTGFVAR);

		DynamicVO tgfvarVO = null;

		if (entitiesTGFVAR.iterator().hasNext()) {
			tgfvarVO = (DynamicVO) (entitiesTGFVAR.iterator().next()).getValueObject();
		}

		return tgfvarVO;
	}

	/**
	 * True only when the record, loaded by the item's NUNOTA, has TIPMOV P, its TipoOperacao has
	 * EXIGEGAR S, and the extension parameter is on.
	 */
	private Boolean usaGarantia(final ContextoRegra ctx) throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO iteVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
				"CabecalhoNota", 
				new Object[] { iteVO.asBigDecimal("NUNOTA") });
		
		final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		final boolean ehPedido = "P".equals(cabVO.asString("TIPMOV"));
		final boolean exigeGar = "S".equals(topVO.asString("EXIGEGAR"));
		final boolean temExtGar =  (Boolean) MGECoreParameter.getParameter("com.tem.extensao.garantia");

		if (ehPedido && exigeGar && temExtGar) {
			return true;
		} else {
			return false;
		}
	}
}
