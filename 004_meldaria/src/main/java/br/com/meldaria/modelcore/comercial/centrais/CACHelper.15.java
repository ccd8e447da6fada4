package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class CACHelper {

	private static BigDecimal NAO_HABILITADO_SEFAZ = BigDecimal.ZERO;
	private static BigDecimal HABILITADO_SEFAZ = BigDecimal.ONE;
	/**
	 * SUFRAMA codes are compared as strings because SITCADSUFRAMA and the lookup result are
	 * strings.
	 */
	private static int NAO_HABILITADO_SUFRAMA = 1;
	private static int HABILITADO_SUFRAMA = 2;
	private static int NAO_ENCONTRADO_SUFRAMA = 3;
	/**
	 * Sixty-four digits with HALF_UP keeps divisions like x / 100 or new / old from throwing on
	 * non-terminating results.
	 */
	private final static MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	public void validaParceiroSefazSuframa(DynamicVO cabVO) throws Exception {
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		// The check applies to movement types found in "P-V" when the operation type has
		// VALSITCADSEFAZ = "S".
		if (("P-V".indexOf(cabVO.asString("TIPMOV")) > -1) && ("S".equals(topVO.asString("VALSITCADSEFAZ")))) {
			DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");
			int paramQtdDias = MGECoreParameter.getParameterAsInt("qtd.dias.realizar.nova.consulta.sefaz");
			// Verificando o status do parceiro na SEFAZ
			Element dados = null;
			int diferenca = 0;
			if (parcVO.asTimestamp("DHCADSEFAZ") != null) {
				diferenca = TimeUtils.getDifference(new Timestamp(TimeUtils.getToday()), TimeUtils.clearTime(parcVO.asTimestamp("DHCADSEFAZ")), false);
			}
			BigDecimal sitDb = (BigDecimal) parcVO.asBigDecimal("SITCADSEFAZ");
			// A partner never consulted counts as enabled, so only an explicit 0 from the stored
			// value or a fresh lookup blocks the note.
			BigDecimal cSit = sitDb == null ? HABILITADO_SEFAZ : sitDb;
			
			// A new lookup runs when the stored one is at least paramQtdDias old or was never
			// made.
			if ((diferenca >= paramQtdDias) || (parcVO.asTimestamp("DHCADSEFAZ") == null)) {
				// Lookup failures are swallowed, so an unavailable service keeps the stored (or
				// default) situation instead of blocking the note.
				try {
					dados = verificaSituacaoCadastroSefaz(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"), false, false);
					cSit = XMLUtils.getAttributeAsBigDecimal(dados, "situacao");
				} catch (Exception ignored) {
				}
			}

			if (NAO_HABILITADO_SEFAZ.equals(cSit)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E04217", new Exception("O parceiro " + parcVO.asBigDecimal("CODPARC") + " - " + parcVO.asString("NOMEPARC") + " não está habilitado na SEFAZ."));
			}

			DynamicVO complParcVO = null;
			try {
				complParcVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ComplementoParc", parcVO.asBigDecimal("CODPARC"));
			} catch (Exception ignored) {
			}
			// With no complement or no CODSUFRAMA, the SUFRAMA check is skipped entirely.
			if (complParcVO != null && complParcVO.asString("CODSUFRAMA") != null) {
				// Verificando o status do parceiro na SUFRAMA
				int difDHSuframa = 0;
				if (complParcVO.asTimestamp("DHCADSUFRAMA") != null) {
					difDHSuframa = TimeUtils.getDifference(new Timestamp(TimeUtils.getToday()), TimeUtils.clearTime(complParcVO.asTimestamp("DHCADSUFRAMA")), false);
				}
				// When the last lookup is within the interval, sitSuframa stays null and neither
				// SUFRAMA error below is raised. The stored SITCADSUFRAMA is only used as a
				// fallback after a lookup attempt.
				String sitParc = complParcVO.asString("SITCADSUFRAMA");
				String sitSuframa = null;
				if ((difDHSuframa >= paramQtdDias) || (complParcVO.asTimestamp("DHCADSUFRAMA") == null)) {
					try {
						sitSuframa = verificaSituacaoCadastroSuframa(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"));
					} catch (Exception ignored) {
					}
					// With no lookup result, the stored SUFRAMA situation is used, or "2"
					// (enabled) when none is stored.
					if (sitSuframa == null) {
						sitSuframa = sitParc == null ? String.valueOf(HABILITADO_SUFRAMA) : sitParc;
					}
				}

				if (String.valueOf(NAO_ENCONTRADO_SUFRAMA).equals(sitSuframa)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04218", new Exception("Resultado da consulta na SUFRAMA: Parceiro não foi encontrado nos arquivos da SUFRAMA."));
				}

				if (String.valueOf(NAO_HABILITADO_SUFRAMA).equals(sitSuframa)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E04219", new Exception("Resultado da consulta na SUFRAMA: Parceiro não habilitado na SUFRAMA."));
				}

			}
		}
	}

	/**
	 * Substitutes qtdASubstituir units of a kit item by its CODPRODSUBKIT product. It reduces or
	 * deletes the original, relaunches its components under the new item, and answers with the new
	 * item's key.
	 */
	public void incluirAlterarKitComponentes(ServiceContext serviceCtx) throws Exception {
		JapeSession.open();
		setupContext(serviceCtx);
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
		BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuNota");
		BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "sequenciaItem");
		// Rounded to zero decimals, so only whole kit units are substituted.
		BigDecimal qtdASubstituir = BigDecimalUtil.getRounded(XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "qtdASubstituir"), 0);

		DynamicVO itemKitVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {nuNota, sequenciaItem});

		Element itens = new Element("itens");
		Element itemElem = new Element("item");
		EntityDAO dao = dwfEntityFacade.getDAOInstance("ItemNota");

		// 1. Mantendo a qtd atual em nota, por isso incluindo a instância do Elemento de Qtd do kit
		BigDecimal qtdKitAtualizada = itemKitVO.asBigDecimal("QTDNEG").subtract(qtdASubstituir);

		// TRATAMENTO PARA NÃO DENEGRIR O KIT DE ORIGEM CASO A QUANTIDADE ORIGINAL SEJA IGUAL A QUANTIDADE A SUBSTITUIR
		if (qtdKitAtualizada.compareTo(BigDecimal.ZERO) != 0) {
			// Example: QTDNEG 5 minus 2 to substitute leaves 3, and VLRTOT becomes 3 × VLRUNIT
			// rounded to 2 decimals.
			itemKitVO.setProperty("QTDNEG", qtdKitAtualizada);
			itemKitVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(qtdKitAtualizada.multiply(itemKitVO.asBigDecimal("VLRUNIT")), 2));
			// 1.1 Se houver desconto, recalculando com base na qtd e vlrtot
			DynamicVO CabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemKitVO.asBigDecimal("NUNOTA"));
			CACHelper.recalculaValorDesconto(CabVO, itemKitVO, itemKitVO.asBigDecimal("VLRTOT"), "VLRDESC", 2);
			itemKitVO.setProperty("DTALTER", "");
			itemElem = CACHelper.passarVOParaElement(itemKitVO, itemElem, dao);
			itens.addContent(itemElem);
		}

		// 2. Incluindo a instância do Elemento de Qtd a substituir
		Element newItemElem = new Element("item");

		XMLUtils.addContentElement(newItemElem, "NUNOTA", (BigDecimal) itemKitVO.asBigDecimal("NUNOTA"));
		XMLUtils.addContentElement(newItemElem, "CODEMP", (BigDecimal) itemKitVO.asBigDecimal("CODEMP"));
		// Blank here because the new item's sequence is only known after incluirAlterarItem and is
		// read back from the bus keys.
		XMLUtils.addContentElement(newItemElem, "SEQUENCIA", "");
		XMLUtils.addContentElement(newItemElem, "CODPROD", (BigDecimal) itemKitVO.asBigDecimal("Produto.CODPRODSUBKIT"));
		// getProdVolPadrao returns "0" when the product is not found.
		XMLUtils.addContentElement(newItemElem, "CODVOL", getProdVolPadrao(itemKitVO.asBigDecimal("Produto.CODPRODSUBKIT")));
		XMLUtils.addContentElement(newItemElem, "QTDNEG", (BigDecimal) qtdASubstituir);
		XMLUtils.addContentElement(newItemElem, "VLRUNIT", (BigDecimal) itemKitVO.asBigDecimal("VLRUNIT"));
		BigDecimal vlrTot = BigDecimalUtil.getRounded(qtdASubstituir.multiply(itemKitVO.asBigDecimal("VLRUNIT")), 2);
		XMLUtils.addContentElement(newItemElem, "VLRTOT", (BigDecimal) vlrTot);
		XMLUtils.addContentElement(newItemElem, "PERCDESC", (BigDecimal) itemKitVO.asBigDecimal("PERCDESC"));
		XMLUtils.addContentElement(newItemElem, "CODLOCALORIG", (BigDecimal) itemKitVO.asBigDecimal("CODLOCALORIG"));
		XMLUtils.addContentElement(newItemElem, "CONTROLE", (String) itemKitVO.asString("CONTROLE"));
		XMLUtils.addContentElement(newItemElem, "CODVEND", (BigDecimal) itemKitVO.asBigDecimal("CODVEND"));
		// Example: VLRTOT 200.00 with PERCDESC 10 gives 200.00 × 10 / 100 = 20.00. MATH_CTX keeps
		// the division from failing on non-terminating quotients.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded(vlrTot.multiply(itemKitVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE, MATH_CTX), 2);
		XMLUtils.addContentElement(newItemElem, "VLRDESC", vlrDesc);
		XMLUtils.addContentElement(newItemElem, "USOPROD", itemKitVO.asString("USOPROD"));
		XMLUtils.addContentElement(newItemElem, "CUSTO", (BigDecimal) itemKitVO.asBigDecimal("CUSTO"));

		itens.addContent(newItemElem);

		BarramentoRegra.DadosBarramento barramento = this.incluirAlterarItem(nuNota, serviceCtx, itens, false);

		/*
		 * Através dos dados do barramento obtemos as chaves dos itens incluídos/alterados
		 */
		Element pksDosKits = CACHelper.retornaPksBarramento(barramento, dao);
		/* Encontrando na lista de pksEnvolvidas a maior sequencia, que é a do item substituto lançado agora.
		 */
		int seqKitPersonalizado = 0;
		// The largest SEQUENCIA among the bus keys is taken as the substitute item. If the bus
		// returns no keys, it stays 0 and no key is written to the response.
		for (Element fieldSeqPk : pksDosKits.getChildren("SEQUENCIA")) {
			int fieldSeq = Integer.valueOf(fieldSeqPk.getText().toString());
			if (fieldSeq > seqKitPersonalizado) {
				seqKitPersonalizado = fieldSeq;
			}

		}

		// A sequencia do item inserido vai no atributo SEQPRODPAI para identificar o pai dos componentes
		Element itensComponentes = new Element("itens");
		XMLUtils.addAttributeElement(itensComponentes, "SEQPRODPAI", seqKitPersonalizado);

		FinderWrapper finderVAR = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ?", new Object[] {itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA")});
		Collection<DynamicVO> listRelacaoVar = dwfEntityFacade.findByDynamicFinderAsVO(finderVAR);
		DynamicVO relacaoVar;
		Iterator iterator = listRelacaoVar.iterator();
		while (iterator.hasNext()) {
			relacaoVar = (DynamicVO) iterator.next();
			DynamicVO itemComponenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] {relacaoVar.asBigDecimal("NUNOTA"), relacaoVar.asBigDecimal("SEQUENCIA")});
			// Each component's quantity is QTDFORMULA times the substituted kit units. For
			// example, 4 × 2 = 8.
			itemComponenteVO.setProperty("QTDNEG", itemComponenteVO.asBigDecimal("QTDFORMULA").multiply(qtdASubstituir));
			itemComponenteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("QTDNEG").multiply(itemComponenteVO.asBigDecimal("VLRUNIT")), 2));
			Element newElemComponente = new Element("item");
			newElemComponente = passarVOParaElement(itemComponenteVO, newElemComponente, dao);
			// SEQUENCIA and DTALTER are cleared so the copies go in as lines under SEQPRODPAI
			// rather than addressing the original component rows.
			XMLUtils.setText(newElemComponente.getChild("SEQUENCIA"), "");
			XMLUtils.setText(newElemComponente.getChild("DTALTER"), "");
			itensComponentes.addContent(newElemComponente);
		}

		// Mandando os itens para serem incluídos onde o sequenciaPai é o item criado na nota (Substituto)

		/* Mantém o USOPROD dos componentes na substituição do kit
		 */
		JapeSession.putProperty("br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao", "D");

		// Lançando os componentes
		this.incluirAlterarItem(nuNota, serviceCtx, itensComponentes, true);

		// The original kit is deleted only after the components are added. Its VAR relations were
		// read above, and the substitute and its components must already exist.
		if (qtdKitAtualizada.compareTo(BigDecimal.ZERO) == 0) {
			this.excluirKitIndependente(dwfEntityFacade, itemKitVO, serviceCtx);
		}

		// Retorna na resposta a chave (nu e seq) do item do kit inserido
		if (seqKitPersonalizado > 0) {
			Element result = new Element("chave");
			result.setAttribute("NUNOTA", nuNota.toString());
			result.setAttribute("SEQUENCIA", String.valueOf(seqKitPersonalizado));
			serviceCtx.getBodyElement().setContent(result);
		}
	}

	/**
	 * Reloads the item as a persistent entity, since excluirItemNota needs both the entity and its
	 * value object.
	 */
	private void excluirKitIndependente(EntityFacade dwfEntityFacade, DynamicVO itemKitVO, ServiceContext serviceCtx) throws Exception {
		EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
		PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(itemDAO.getEntityName(), new Object[] {itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA")});
		DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
		this.excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, itemEntity, serviceCtx);
	}

	/**
	 * The result set and the JDBC session are closed in finally, even when the query fails.
	 */
	private String getProdVolPadrao(BigDecimal codProd) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		ResultSet rsCodVolPadrao = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queCodVolPadrao = new NativeSql(jdbc);

			queCodVolPadrao.appendSql("SELECT CODVOL FROM TGFPRO WHERE CODPROD = ?");
			queCodVolPadrao.addParameter(codProd);
			rsCodVolPadrao = queCodVolPadrao.executeQuery();
			String codVol = "0";
			if (rsCodVolPadrao.next()) {
				codVol = rsCodVolPadrao.getString("CODVOL");
			}
			return codVol;
		} finally {
			JdbcUtils.closeResultSet(rsCodVolPadrao);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Flattens every bus key into one <pk> element, with one child per PK field in descriptor
	 * order. For ItemNota, two keys give NUNOTA, SEQUENCIA, NUNOTA, SEQUENCIA.
	 */
	public static Element retornaPksBarramento(BarramentoRegra.DadosBarramento dadosBarramento, EntityDAO dao) {
		Element pkElem = new Element("pk");

		EntityPropertyDescriptor[] fds = dao.getSQLProvider().getPkObjectUID().getFieldDescriptors();
		Collection<EntityPrimaryKey> pksEnvolvidas = dadosBarramento.getPksEnvolvidas();
		int qtdCamposPk = pksEnvolvidas.size() * fds.length;

		for (Iterator<EntityPrimaryKey> ite = pksEnvolvidas.iterator(); ite.hasNext();) {
			EntityPrimaryKey key = ite.next();
			for (int i = 0; i < fds.length; i++) {

				Element pkField = new Element(fds[i].getField().getName());
				pkField.addContent(key.getValues()[i].toString());
				pkElem.addContent(pkField);

			}

		}

		return pkElem;
	}

	/**
	 * Adds one child per persistent field, named after the field, in the map's key order.
	 */
	public static Element passarVOParaElement(DynamicVO entidadeVO, Element element, EntityDAO dao) throws Exception {

		Map campos = dao.getSQLProvider().getPersistentFieldsByName();

		for (Object campo : campos.keySet()) {
			XMLUtils.addContentElement(element, campo.toString(), entidadeVO.getProperty(campo.toString()));
		}

		return element;
	}

	/**
	 * Sums VLRTOTMOE minus VLRDESCMOE per note, with nulls counted as 0. servicoMoeda covers
	 * USOPROD 'S'. produtoMoeda excludes 'S' and 'D'.
	 */
	public static void cancularProdutoServicoMoeda(JdbcWrapper jdbc, Element totaisElem, BigDecimal nuNota) throws Exception {

		// Cálculo para Serviço Moeda
		StringBuffer queTotais = new StringBuffer();
		queTotais.append(" SELECT");
		queTotais.append("\tSUM(nullValue(ITE.VLRTOTMOE, 0) - nullValue(ITE.VLRDESCMOE, 0))");
		queTotais.append(" FROM ");
		queTotais.append("\tTGFITE ITE");
		queTotais.append(" WHERE");
		queTotais.append("\tITE.NUNOTA = :NUNOTA");

		NativeSql queTotalServicoMoeda = new NativeSql(jdbc);
		queTotalServicoMoeda.appendSql(queTotais.toString());
		// Conditions are appended after the shared base WHERE, so each query narrows the same item
		// set.
		queTotalServicoMoeda.appendSql(" AND ITE.USOPROD = 'S' ");
		queTotalServicoMoeda.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsQueTotServ = queTotalServicoMoeda.executeQuery();

		if (rsQueTotServ.next()) {
			XMLUtils.addAttributeElement(totaisElem, "servicoMoeda", (BigDecimal) rsQueTotServ.getBigDecimal(1));
		}

		// Cálculo para Produto Moeda
		NativeSql queTotalProdutoMoeda = new NativeSql(jdbc);
		queTotalProdutoMoeda.appendSql(queTotais.toString());
		queTotalProdutoMoeda.appendSql(" AND ITE.USOPROD NOT IN('S','D') ");
		// 'M' items count only when no TGFVAR row in this note has them as origin.
		queTotalProdutoMoeda.appendSql(" AND (ITE.USOPROD <> 'M' ");
		queTotalProdutoMoeda.appendSql(" OR ITE.USOPROD = 'M' AND NOT EXISTS( SELECT 1 FROM ");
		queTotalProdutoMoeda.appendSql(" TGFVAR VAR ");
		queTotalProdutoMoeda.appendSql(" WHERE VAR.NUNOTA = :NUNOTA ");
		queTotalProdutoMoeda.appendSql(" AND VAR.NUNOTAORIG = :NUNOTA ");
		queTotalProdutoMoeda.appendSql(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA ))");
		// Items with negative SEQUENCIA are left out of the product total.
		queTotalProdutoMoeda.appendSql(" AND ITE.SEQUENCIA >= 0 ");
		queTotalProdutoMoeda.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsQueTotOutroProd = queTotalProdutoMoeda.executeQuery();
		if (rsQueTotOutroProd.next()) {
			XMLUtils.addAttributeElement(totaisElem, "produtoMoeda", (BigDecimal) rsQueTotOutroProd.getBigDecimal(1));
		}
	}

	/**
	 * Scales the currency field by the change in reais. For example, with old 100, new 150 and
	 * currency 20, the field becomes 150 / 100 × 20 = 30, rounded to dec.
	 */
	public static void calculaNovoValorMoeda(DynamicVO itemVO, String nomeCampo, BigDecimal valorNovoEmReais, BigDecimal valorAntigoEmReais, BigDecimal valorEmMoeda, CACHelper.DecimaisGerais decimais) {

		if (decimais == null) {
			try {
				decimais = CACHelper.DecimaisGerais.build(itemVO.asDymamicVO("CabecalhoNota"), itemVO);
			} catch (Exception e) {
				// If the header decimals cannot be built, 9 decimals are used for both discount
				// and unit values.
				decimais = new CACHelper.DecimaisGerais();
				decimais.decimaisVlrDesconto = 9;
				decimais.decimaisVlrUnitario = 9;
			}
		}

		if (valorNovoEmReais.compareTo(valorAntigoEmReais) != 0) {
			// Any field whose name contains "DESC" uses the discount decimals.
			int dec = (nomeCampo.indexOf("DESC") > -1) ? decimais.decimaisVlrDesconto : decimais.decimaisVlrUnitario;
			// A zero old value is divided as 1, so the proportional formula never divides by zero.
			valorAntigoEmReais = valorAntigoEmReais.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : valorAntigoEmReais;
			boolean ehAlteracaoParceiro = JapeSession.getPropertyAsBoolean("e.alteracao.parceiro", false);
			if ((BigDecimalUtil.getValueOrZero(valorEmMoeda).compareTo(BigDecimal.ZERO) != 0) && (!ehAlteracaoParceiro || !nomeCampo.equals("VLRUNITMOE"))) {
				// On a partner change, VLRTOTMOE is rebuilt as QTDNEG × VLRUNITMOE when both are
				// nonzero, instead of being scaled.
				if (ehAlteracaoParceiro && nomeCampo.equals("VLRTOTMOE") && ((itemVO.asDouble("VLRUNITMOE") != 0) && (itemVO.asDouble("QTDNEG") != 0))) {
					itemVO.setProperty(nomeCampo, BigDecimalUtil.getRounded(itemVO.asBigDecimal("QTDNEG").multiply(itemVO.asBigDecimal("VLRUNITMOE"), MATH_CTX), dec));
				} else {
					itemVO.setProperty(nomeCampo, BigDecimalUtil.getRounded(((valorNovoEmReais.divide(valorAntigoEmReais, MATH_CTX)).multiply(valorEmMoeda, MATH_CTX)), dec));
				}
			} else {
				// When there is no currency value, or a partner change touches VLRUNITMOE, the
				// reais value is converted by the header rate instead. For example, 150 / 5 = 30.
				// A rate of 0 or less leaves the field unchanged.
				BigDecimal vlrMoedaCab = itemVO.asBigDecimalOrZero("CabecalhoNota.VLRMOEDA");
				if (vlrMoedaCab.compareTo(BigDecimal.ZERO) > 0) {
					itemVO.setProperty(nomeCampo, BigDecimalUtil.getRounded((valorNovoEmReais.divide(vlrMoedaCab, MATH_CTX)), dec));
				}
			}

		}
	}

}
