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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	@Override public void afterInsert(ContextoRegra ctx) throws Exception { this.validacoes(true, ctx); }
	@Override public void afterUpdate(ContextoRegra ctx) throws Exception { this.validacoes(false, ctx); }

	private void validacoes(Boolean isInsert, ContextoRegra ctx) throws Exception {
		// With the parameter off, the rule returns before reading the request or touching the
		// database.
		if (!(Boolean) MGECoreParameter.getParameter("com.tem.extensao.garantia")) { return; }

		JdbcWrapper jdbcWrapper = null;
		try {
			Element notaElem = null;
			// JSON requests carry no XML body, so extensaoGarantia stays null and the normal plan
			// lookup runs.
			if (!ServiceContext.getCurrent().isJsonRequest()) {
				notaElem = ServiceContext.getCurrent().getRequestBody().getChild("nota");
			}
			Element extensaoGarantia = null;
			if (notaElem != null) { extensaoGarantia = notaElem.getChild("extensaoGarantia"); }

			// Valida se eh necessario conferir
			DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
			// Only orders whose TOP demands a guarantee go on; see usaGarantia.
			if (!this.usaGarantia(ctx)) { return; }

			// The client sends extensaoGarantia when saving the service item picked in the popup.
			// SEQORIG links it back to the product item, and no plan lookup is done.
			if (extensaoGarantia != null) {
				BigDecimal seqOrigem = XMLUtils.getContentAsBigDecimal(extensaoGarantia.getChild("SEQORIG"));
				this.realizarLigacaoTgfVar(iteVO, seqOrigem);
				return;
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			// Dados dos produtos
			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { iteVO.asBigDecimal("CODPROD") });
			// Products with no CODGAR get no guarantee service item.
			if (prodVO.asInt("CODGAR") == 0) { return; } // So faco algo caso o produto tenha garantia informada

			// Calculo o valor unitario liquido - valor que considero para a busca existencia de planos de garantia
			BigDecimal vlrUnit = BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("VLRUNIT"));
			BigDecimal vlrDesc = BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("VLRDESC"));
			BigDecimal qtdNeg = BigDecimalUtil.getValueOrZero(iteVO.asBigDecimal("QTDNEG"));
			// VLRDESC is the discount for the whole item, so it is spread over the quantity. For
			// example, VLRUNIT 100, VLRDESC 30 and QTDNEG 3 give 100 - 10 = 90. A zero QTDNEG
			// makes this division throw ArithmeticException.
			BigDecimal vlrUnitLiq = vlrUnit.subtract(vlrDesc.divide(qtdNeg, mathCtx));

			// Busco planos de garantia existentes para o item atual
			NativeSql nativeSQL = new NativeSql(jdbcWrapper);
			nativeSQL.loadSql(ExtensoesGarantia.class, "queGarantia.sql");
			nativeSQL.setNamedParameter("CODPROD", iteVO.asBigDecimal("CODPROD"));
			nativeSQL.setNamedParameter("VALOR", vlrUnitLiq);
			ResultSet rs = nativeSQL.executeQuery();

			// Caso nao exista nenhum plano para o produto
			if (!rs.next()) {
				// The currency format uses the JVM default locale. The error stops the item from
				// being saved.
				NumberFormat df = DecimalFormat.getCurrencyInstance();
				throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E00401", new Exception("Não foi encontrado plano de garantia para o produto " + iteVO.asBigDecimalOrZero("CODPROD")+ " com valor " + df.format(vlrUnitLiq)));
			}

			// Loop feito com o intuito de verificar se existe apenas 1 plano de garantia ou mais.
			Collection planos = new ArrayList();
			do {
				Map plano = new HashMap();
				plano.put("CODGAR", rs.getBigDecimal("CODGAR"));
				plano.put("PRECO", rs.getBigDecimal("PRECO"));
				plano.put("CODPLANO", rs.getBigDecimal("CODPLANO"));
				planos.add(plano);
			} while (rs.next());

			// Caso exista apenas um plano é aplicada a regra padrão
			if (planos.size() == 1) {
				Map plano = (Map) planos.iterator().next();
				this.incluirServicoGarantia(iteVO, (BigDecimal) plano.get("CODGAR"), (BigDecimal) plano.get("CODPLANO"), (BigDecimal) plano.get("PRECO"), isInsert);
				ClientEvent clientEventProduto = new ClientEvent("central.recarrega.grade.itens");
				clientEventProduto.putAttribute("NUNOTA", iteVO.asBigDecimal("NUNOTA"));
				clientEventProduto.putAttribute("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));
				ctx.getBarramentoRegra().getDadosBarramento().addClientEvent(clientEventProduto);


			} else if (planos.size() > 1) {
				// Avisa o client que eh necessario mostrar o dialog de escolha da garantia para o produto/servico
				ClientEvent clientEvent = new ClientEvent("central.mostra.popup.garantia");
				clientEvent.putAttribute("CODPROD", iteVO.asBigDecimal("CODPROD"));
				clientEvent.putAttribute("QTDNEG", iteVO.asBigDecimal("QTDNEG"));
				clientEvent.putAttribute("VLRUNITLIQ", vlrUnitLiq);
				// SEQORIG carries this product item's sequence, so the service item saved from the
				// popup comes back with it and gets linked.
				clientEvent.putAttribute("SEQORIG", iteVO.asBigDecimal("SEQUENCIA"));
				clientEvent.putAttribute("CODEMP", iteVO.asBigDecimal("CODEMP"));
				clientEvent.putAttribute("CODVEND", iteVO.asBigDecimal("CODVEND"));
				clientEvent.putAttribute("TRUNCAVLRTOT", (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot"));
				ctx.getBarramentoRegra().getDadosBarramento().addClientEvent(clientEvent);

				// Removo o item gerado, caso exista
				if (!isInsert) {
					DynamicVO tgfvarVO = this.getLigacaoTgfVar(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"));
					if (tgfvarVO != null) {
						BigDecimal seqServicoGarantia = tgfvarVO.asBigDecimal("SEQUENCIA");
						dwfEntityFacade.removeEntity("ItemNota", new Object[] { iteVO.asBigDecimal("NUNOTA"), seqServicoGarantia });
					}
				}
			}
		} finally { JdbcWrapper.closeSession(jdbcWrapper); }
	}

	// Metodo que inclui ou atualiza o servico de garantia no item atual
	private void incluirServicoGarantia(DynamicVO itemProdutoVO, BigDecimal codGar, BigDecimal codPlano, BigDecimal preco, Boolean isInsert) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal qtdNeg = itemProdutoVO.asBigDecimalOrZero("QTDNEG");
		BigDecimal vlrTotal = qtdNeg.multiply(preco, mathCtx);

		// considerar a preferencia de truncar o vlrtot
		if((Boolean)MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot")){
			// For example, 3 x 33.335 = 100.005 becomes 100.00 when truncated. The choice follows
			// the same parameter that is sent to the client in the popup event.
			vlrTotal=BigDecimalUtil.truncate(qtdNeg.multiply(preco), 2);
		} else {
			vlrTotal=BigDecimalUtil.getRounded(qtdNeg.multiply(preco), 2);
		}


		// Dados do servico
		DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codGar });

		// Unidade do servico
		String codVol = StringUtils.getEmptyAsNull(servicoVO.asString("CODVOL"));

		// Verifica se ja existe um item de servico ligado ao item do produto (Altera o mesmo caso exista)
		DynamicVO tgfvarVO = this.getLigacaoTgfVar(itemProdutoVO.asBigDecimal("NUNOTA"), itemProdutoVO.asBigDecimal("SEQUENCIA"));
		// The link row is keyed by the note and the product item's sequence. If it is missing, no
		// service item exists yet.
		if (tgfvarVO == null) {// Inclui um novo serviço

			// Crio o item de nota que representa o servico de garantia
			DynamicVO iteServicoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			iteServicoVO.setProperty("NUNOTA", itemProdutoVO.asBigDecimal("NUNOTA"));
			iteServicoVO.setProperty("CODEMP", itemProdutoVO.asBigDecimal("CODEMP"));
			iteServicoVO.setProperty("CODVEND", itemProdutoVO.asBigDecimal("CODVEND"));
			iteServicoVO.setProperty("PENDENTE", "N");
			iteServicoVO.setProperty("SEQUENCIA", null);

			iteServicoVO.setProperty("CODVOL", codVol);
			iteServicoVO.setProperty("CODPROD", codGar);
			iteServicoVO.setProperty("USOPROD", "S");
			iteServicoVO.setProperty("QTDNEG", qtdNeg);
			// CONTROLE holds the plan code as text.
			iteServicoVO.setProperty("CONTROLE", codPlano.toString());
			iteServicoVO.setProperty("VLRUNIT", preco);
			iteServicoVO.setProperty("VLRTOT", vlrTotal);

			// Inclusao do item
			PersistentLocalEntity iteServicoEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) iteServicoVO);
			// The entity is read back so the SEQUENCIA given on creation and the CabecalhoNota
			// relation are there for the stock update and the link.
			iteServicoVO = (DynamicVO) iteServicoEntity.getValueObject();
			// Atualiza o controle de estoque do item
			iteServicoVO.setProperty("PENDENTE", "N");
			ComercialUtils.atualizarAtualEstoque(iteServicoVO, iteServicoVO.asDymamicVO("CabecalhoNota"));
			// Salva o vo atualizado
			iteServicoEntity.setValueObject((EntityVO) iteServicoVO);

			// Realiza a relacionamento com o item do produto via compravendavariospedido
			this.realizarLigacaoTgfVar(iteServicoVO, itemProdutoVO.asBigDecimal("SEQUENCIA"));


		} else { // Altera o serviço atual

			// Item de nota do servico ja ligado ao item do produto
			PersistentLocalEntity iteServicoEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { itemProdutoVO.asBigDecimal("NUNOTA"), tgfvarVO.asBigDecimal("SEQUENCIA") });
			// Item nota do servico de garantia
			DynamicVO iteServicoVO = (DynamicVO) iteServicoEntity.getValueObject();
			iteServicoVO.setProperty("CODVOL", codVol);
			iteServicoVO.setProperty("CODPROD", codGar);
			iteServicoVO.setProperty("USOPROD", "S");
			iteServicoVO.setProperty("QTDNEG", qtdNeg);
			iteServicoVO.setProperty("CONTROLE", codPlano.toString());
			iteServicoVO.setProperty("VLRUNIT", preco);
			iteServicoVO.setProperty("VLRTOT", vlrTotal);
			// Atualiza o controle de estoque a partir da mudança no produto
			ComercialUtils.atualizarAtualEstoque(iteServicoVO, iteServicoVO.asDymamicVO("CabecalhoNota"));
			// Salva o vo atualizado
			iteServicoEntity.setValueObject((EntityVO) iteServicoVO);
		}
	}

	// Metodo que realiza a ligacao do produto com o servico de garantia
	private void realizarLigacaoTgfVar(DynamicVO iteVO, BigDecimal seqOrigem) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The link row stores the service item in NUNOTA/SEQUENCIA and the product item in
		// NUNOTAORIG/SEQUENCIAORIG. Both sit on the same note. A null NUNOTA is stored as zero.
		DynamicVO tgfvarVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");

		tgfvarVO.setProperty("NUNOTA", iteVO.asBigDecimalOrZero("NUNOTA"));
		tgfvarVO.setProperty("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));
		tgfvarVO.setProperty("NUNOTAORIG", iteVO.asBigDecimalOrZero("NUNOTA"));
		tgfvarVO.setProperty("SEQUENCIAORIG", seqOrigem);
		dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) tgfvarVO);
	}

	// Metodo que busca a ligacao do produto com o servico de garantia via o pedido e sequencia do produto
	private DynamicVO getLigacaoTgfVar(BigDecimal nuNota, BigDecimal seqOrigem) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Only links inside the same note whose origin is the given product sequence are matched.
		// If several exist, only the first is returned. Returns null when there are none.
		FinderWrapper finderTGFVAR = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? AND this.SEQUENCIAORIG = ? AND this.NUNOTAORIG = ?");
		finderTGFVAR.setFinderArguments(new Object[] { nuNota, seqOrigem, nuNota });
		Collection<PersistentLocalEntity> entitiesTGFVAR = dwfEntityFacade.findByDynamicFinder(finderTGFVAR);

		DynamicVO tgfvarVO = null;
		if (entitiesTGFVAR.iterator().hasNext()) {
			tgfvarVO = (DynamicVO) entitiesTGFVAR.iterator().next().getValueObject();
		}
		return tgfvarVO;
	}

	/**
	 * True only for an order (TIPMOV P) whose TOP has EXIGEGAR S and only while the guarantee
	 * parameter is on.
	 */
	private Boolean usaGarantia(ContextoRegra ctx) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO iteVO = ctx.getPrePersistEntityState().getNewVO();
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { iteVO.asBigDecimal("NUNOTA") });
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		boolean ehPedido = "P".equals(cabVO.asString("TIPMOV")); // Verifica se eh um pedido
		boolean exigeGar = "S".equals(topVO.asString("EXIGEGAR")); // A TOP utilizada para incluir o pedido exige o uso de garantia?
		boolean temExtGar = (Boolean) MGECoreParameter.getParameter("com.tem.extensao.garantia"); // Possui o parametro habilitado
		return (ehPedido && exigeGar && temExtGar);
	}
}
