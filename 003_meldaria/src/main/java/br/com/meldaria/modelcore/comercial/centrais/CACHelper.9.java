package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;

public class CACHelper {	
	/**
	 * Parses the SEFAZ dhCons text. The pattern has no zone, and parse(String) ignores trailing
	 * text, so any offset after the seconds is dropped and the time is read in the JVM's default
	 * zone.
	 */
	private DateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private static BigDecimal NAO_HABILITADO_SEFAZ = BigDecimal.ZERO;
	private static BigDecimal HABILITADO_SEFAZ = BigDecimal.ONE;
	private static int NAO_HABILITADO_SUFRAMA = 1;
	private static int HABILITADO_SUFRAMA = 2;
	private static int NAO_ENCONTRADO_SUFRAMA = 3;
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

 
	
	/**
	 * Opens its own session and always closes it. Prospects store cSit as text, partners as a
	 * number. SUFRAMA is only checked for non-prospects.
	 */
	public Element verificaSituacaoCadastroSefaz(BigDecimal codParc, BigDecimal codEmp, boolean ehProspect, boolean temSuframa) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			PersistentLocalEntity persistentParceiro = null;
			ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
			Element dados = new Element("dadosCadastro");
			String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
			persistentParceiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(parceiroEntityName, new Object[] { codParc });
			DynamicVO parceiroVO = (DynamicVO) persistentParceiro.getValueObject();
			try {
				Element xmlRetornoSefaz = helper.consultaSituacaoCadastroSefaz(codParc, codEmp, ehProspect);
				Element infCons = (Element) XMLUtils.SimpleXPath.selectSingleNode(xmlRetornoSefaz, ".//infCons");
				Element infCad = ComercialNFEUtils.getInfCadPesquisaSefaz(infCons);
				String cSit = null;

				cSit = infCad != null ? XMLUtils.SimpleXPath.getNodeText(infCad, ".//cSit") : null;

				if (infCad != null) {
					if(ehProspect) {
						parceiroVO.setProperty("SITCADSEFAZ", cSit);
					} else {
						// For a Parceiro, cSit must be numeric text or the BigDecimal constructor
						// throws.
						parceiroVO.setProperty("SITCADSEFAZ", new BigDecimal(cSit));
					}
					// The timestamp comes from the SEFAZ response (dhCons), not the local clock.
					parceiroVO.setProperty("DHCADSEFAZ", new Timestamp(yyyymmddThhmmss.parse(XMLUtils.SimpleXPath.getNodeText(infCons, ".//dhCons")).getTime()));
					persistentParceiro.setValueObject((EntityVO) parceiroVO);
					dados.setAttribute("situacao", cSit);
				} else {
					// Without infCad the caller still gets the last stored situation, plus the
					// SEFAZ motive and status.
					String sitCadSefaz = parceiroVO.getProperty("SITCADSEFAZ") != null ? String.valueOf(parceiroVO.getProperty("SITCADSEFAZ")) : null;
					dados.setAttribute("motivo", XMLUtils.SimpleXPath.getNodeText(infCons, ".//xMotivo"));
					dados.setAttribute("status", XMLUtils.SimpleXPath.getNodeText(infCons, ".//cStat"));
					XMLUtils.setAttibuteIfNotEmpty(dados, "situacao", sitCadSefaz);
				}
			} catch (ServicosNFeHelper2.EstadoSemConsultaSituacaoCadastralException e) {
				// States without this query return only the motive, with no situation attribute.
				dados.setAttribute("motivo", e.getMessage());
			}
			if (temSuframa && !ehProspect) {
				String sitCadSuframa = verificaSituacaoCadastroSuframa(codParc, codEmp);
				if (sitCadSuframa != null) {
					dados.setAttribute("sitSuframa", sitCadSuframa);
				}
			}
			return dados;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Valida TOPs de Cupom Fiscal.<p/>
	 * TOPs de Cupom Fiscal DEVEM atualizar financeiro (ATUALFIN), baixar estoque (ATUALEST) e
	 * ter o CFOP de Saída para a venda dentro do Estado.<p/>
	 * TOPs de Cupom Fiscal NÃO PODEM provisionar financeiro (TIPATUALFIN), reservar estoque (ATUALEST).<p/>
	 */
	public static void validarTopCupomFiscal(DynamicVO topVO) {

		// Rules apply only when CUPOMFISCAL is "S". Other TOPs pass unchecked.
		if ("S".equals(topVO.asString("CUPOMFISCAL"))) {
			int atualFin = topVO.asInt("ATUALFIN");
			int codCFOSaida = topVO.asInt("CODCFO_SAIDA");
			String tipAtualFin = topVO.asString("TIPATUALFIN");
			String atualEst = topVO.asString("ATUALEST");
			String adiarAtualEst = topVO.asString("ADIARATUALEST");
			String nfe = topVO.asString("NFE");
			String nfse = topVO.asString("NFSE");

			if (atualFin != 1) {
				throw new IllegalStateException("TOP de Cupom Fiscal deve atualizar financeiro como receita.");
			}

			if ("P".equals(tipAtualFin)) {
				throw new IllegalStateException("TOP de Cupom Fiscal NÃO pode provisionar financeiro.");
			}

			if (!"B".equals(atualEst)) {
				throw new IllegalStateException("TOP de Cupom Fiscal deve baixar estoque.");
			}

			if ("R".equals(atualEst)) {
				throw new IllegalStateException("TOP de Cupom Fiscal NÃO pode reservar estoque.");
			}

			if ("S".equals(adiarAtualEst)) {
				throw new IllegalStateException("TOP de Cupom Fiscal NÃO pode atualizar estoque a partir da confirmação.");
			}

			if (codCFOSaida == 0) {
				throw new IllegalStateException("TOP de Cupom Fiscal deve ter informado o CFOP de saída dentro do estado.");
			}

			// An empty NFE/NFSE value or "M" is accepted. Anything else is rejected.
			if (StringUtils.isNotEmpty(nfe) && (!nfe.equals("M"))) {
				throw new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para gerar NFe.");
			}

			if (StringUtils.isNotEmpty(nfse) && (!nfse.equals("M"))) {
				throw new IllegalStateException("TOP de Cupom Fiscal não pode estar configurada para gerar NFSe.");
			}
		}
	}

	/**
	 * Returns null, with no query and no write, when the partner has no complement or an empty
	 * CODSUFRAMA. Otherwise it stores the situation and the current time on ComplementoParc.
	 */
	private String verificaSituacaoCadastroSuframa(BigDecimal codParc, BigDecimal codEmp) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity persistentParceiro = null;
		ServicosNFeHelper2 helper = ServicosNFeHelper2.build();
		String situacao = null;
		DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
		DynamicVO cplParcVO = parcVO.asDymamicVO("ComplementoParc");
		if (cplParcVO != null && cplParcVO.asString("CODSUFRAMA") != null && !cplParcVO.asString("CODSUFRAMA").isEmpty()) {
			DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
			situacao = String.valueOf(helper.consultaSituacaoCadastroSuframa(parcVO.asString("CGC_CPF"), cplParcVO.asString("CODSUFRAMA"), empresaVO.asString("CGC")));
			persistentParceiro = dwfEntityFacade.findEntityByPrimaryKey("ComplementoParc", new Object[] { codParc });
			DynamicVO complParcVO = (DynamicVO) persistentParceiro.getValueObject();
			complParcVO.setProperty("SITCADSUFRAMA", String.valueOf(situacao));
			complParcVO.setProperty("DHCADSUFRAMA", TimeUtils.getNow());
			persistentParceiro.setValueObject((EntityVO) complParcVO);
		}
		return situacao;
	}

	// Valida a situação do cadastro do parceiro na Sefaz e na Suframa.
	// Caso o parceiro não esteja habilitado uma exception será lançada.
	public void validaParceiroSefazSuframa(DynamicVO cabVO) throws Exception {

		// The gate below also matches TIPMOV "-" or an empty string, since indexOf("") is 0. A
		// null TIPMOV throws.
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

		// Se a Top valida situacao Sefaz?
		if ("P-V".indexOf(cabVO.asString("TIPMOV")) > -1 && "S".equals(topVO.asString("VALSITCADSEFAZ"))) {
			DynamicVO parcVO = cabVO.asDymamicVO("Parceiro");

			// Obtém parâmetro de quantidade de dias que a consulta SEFAZ é válida.
			int paramQtdDias = MGECoreParameter.getParameterAsInt("qtd.dias.realizar.nova.consulta.sefaz");
			Element dados = null;
			// Verifica a diferença em dias da data original de consulta do parceiro e da
			// data de negociação.
			int diferenca = 0;
			// With no stored query date, the difference stays 0, but the null test further down
			// still forces a new query.
			if (parcVO.asTimestamp("DHCADSEFAZ") != null) {
				diferenca = TimeUtils.getDifference(parcVO.asTimestamp("DHCADSEFAZ"), cabVO.asTimestamp("DTNEG"));
			}

			// Realiza consulta online ou utiliza valor armazenado no banco.
			if (diferenca > paramQtdDias || parcVO.asTimestamp("DHCADSEFAZ") == null) {
				// Fallback for when the online query fails: the stored situation, or "enabled" if
				// none is stored. A recent stored query (difference not above the parameter) skips
				// the SEFAZ check entirely. For example, with the parameter at 30, a difference of
				// 31 re-queries and 30 does not.
				BigDecimal sitDb = parcVO.asBigDecimal("SITCADSEFAZ");
				BigDecimal cSit = sitDb == null ? HABILITADO_SEFAZ : sitDb;
				try {
					// Tenta realizar uma consulta online
					dados = verificaSituacaoCadastroSefaz(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"), false, false);
					cSit = XMLUtils.getAttributeAsBigDecimal(dados, "situacao");
				} catch (Exception e) {
				} // Se não disponível, utiliza o valor armazenado

				// The stored value is BigDecimal and is matched with equals, which is
				// scale-sensitive. Only a plain 0 blocks. A failed online query is swallowed
				// above, so SEFAZ being unavailable never blocks by itself.
				if (NAO_HABILITADO_SEFAZ.equals(cSit)) {
					throw new Exception("O parceiro " + parcVO.asBigDecimal("CODPARC") + " - " + parcVO.asString("NOMEPARC") + " não está habilitado na SEFAZ.");
				}
			}

			// Only a null CODSUFRAMA skips this block. An empty code reaches
			// verificaSituacaoCadastroSuframa, which returns null, so the stored or default
			// situation is used.
			DynamicVO complParcVO = parcVO.asDymamicVO("ComplementoParc");
			// Valida cadastro na Suframa caso o parceiro tenha código SUFRAMA
			if (complParcVO != null && complParcVO.asString("CODSUFRAMA") != null) {
				// Certifica que o registro na SUFRAMA é válido
				int difDHSuframa = 0;
				if (complParcVO.asTimestamp("DHCADSUFRAMA") != null) {
					difDHSuframa = TimeUtils.getDifference(complParcVO.asTimestamp("DHCADSUFRAMA"), cabVO.asTimestamp("DTNEG"));
				}
				if (difDHSuframa > paramQtdDias || complParcVO.asTimestamp("DHCADSUFRAMA") == null) {
					String sitParc = complParcVO.asString("SITCADSUFRAMA");
					String sitSuframa = null;
					try {
						sitSuframa = verificaSituacaoCadastroSuframa(cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODEMP"));
					} catch (Exception e) {
					}
					// Utiliza o valor armazenado
					if (sitSuframa == null) {
						// An unknown situation with nothing stored counts as enabled (2), so only
						// a stored or returned 1 or 3 throws.
						sitSuframa = sitParc == null ? String.valueOf(CACHelper.HABILITADO_SUFRAMA) : sitParc;
					}
					// Verifica o resultado da pesquisa
					if (String.valueOf(CACHelper.NAO_ENCONTRADO_SUFRAMA).equals(sitSuframa)) {
						throw new Exception("Resultado da consulta na SUFRAMA: Parceiro não foi encontrado nos arquivos da SUFRAMA.");
					}
					if (String.valueOf(CACHelper.NAO_HABILITADO_SUFRAMA).equals(sitSuframa)) {
						throw new Exception("Resultado da consulta na SUFRAMA: Parceiro não habilitado na SUFRAMA.");
					}
				}
			}
		}

	}
	
	public void incluirAlterarKitComponentes(ServiceContext serviceCtx) throws Exception {
		JapeSession.open();		
		setupContext(serviceCtx);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Element paramsElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
		BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "nuNota");
		BigDecimal sequenciaItem = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "sequenciaItem");
		// The quantity to substitute is rounded to whole units before any arithmetic.
		BigDecimal qtdASubstituir = BigDecimalUtil.getRounded(XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "qtdASubstituir"), 0);

		DynamicVO itemKitVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequenciaItem });
		
		Element itens = new Element("itens");
		Element itemElem = new Element("item");
		EntityDAO dao = dwfEntityFacade.getDAOInstance("ItemNota");
		// Remaining kit quantity, e.g. QTDNEG 5 minus 2 gives 3. At exactly 0 the kit item is not
		// resent and is deleted later, after the components have been moved.
		BigDecimal qtdKitAtualizada = itemKitVO.asBigDecimal("QTDNEG").subtract(qtdASubstituir);		
		if(qtdKitAtualizada.compareTo(BigDecimal.ZERO) != 0) {
			itemKitVO.setProperty("QTDNEG", qtdKitAtualizada);
			// For example, 3 × VLRUNIT 10.00 gives VLRTOT 30.00, rounded to 2 decimals.
			itemKitVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(qtdKitAtualizada.multiply(itemKitVO.asBigDecimal("VLRUNIT")), 2));
			
			DynamicVO CabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemKitVO.asBigDecimal("NUNOTA"));
			recalculaValorDesconto(CabVO, itemKitVO, itemKitVO.asBigDecimal("VLRTOT"), "VLRDESC", 2);
			
			itemKitVO.setProperty("DTALTER", "");			
			itemElem = passarVOParaElement(itemKitVO, itemElem, dao);
			itens.addContent(itemElem);
		}

		Element newItemElem = new Element("item");
		XMLUtils.addContentElement(newItemElem, "NUNOTA", itemKitVO.asBigDecimal("NUNOTA"));
		XMLUtils.addContentElement(newItemElem, "CODEMP", itemKitVO.asBigDecimal("CODEMP"));
		// An empty SEQUENCIA makes the bus include a new item. Its sequence is read back from the
		// returned keys.
		XMLUtils.addContentElement(newItemElem, "SEQUENCIA", "");
		XMLUtils.addContentElement(newItemElem, "CODPROD", itemKitVO.asBigDecimal("Produto.CODPRODSUBKIT"));
		XMLUtils.addContentElement(newItemElem, "CODVOL",  getProdVolPadrao(itemKitVO.asBigDecimal("Produto.CODPRODSUBKIT")));
		XMLUtils.addContentElement(newItemElem, "QTDNEG", qtdASubstituir);
		XMLUtils.addContentElement(newItemElem, "VLRUNIT", itemKitVO.asBigDecimal("VLRUNIT"));
		
		BigDecimal vlrTot = BigDecimalUtil.getRounded(qtdASubstituir.multiply(itemKitVO.asBigDecimal("VLRUNIT")), 2);
		XMLUtils.addContentElement(newItemElem, "VLRTOT", vlrTot);		

		XMLUtils.addContentElement(newItemElem, "PERCDESC", itemKitVO.asBigDecimal("PERCDESC"));
		XMLUtils.addContentElement(newItemElem, "CODLOCALORIG", itemKitVO.asBigDecimal("CODLOCALORIG"));
		XMLUtils.addContentElement(newItemElem, "CONTROLE", itemKitVO.asString("CONTROLE"));
		XMLUtils.addContentElement(newItemElem, "CODVEND", itemKitVO.asBigDecimal("CODVEND"));
		
		// VLRDESC = VLRTOT × PERCDESC / 100, divided at 64 digits HALF_UP and then rounded to 2
		// decimals. For example, 20.00 × 10 / 100 = 2.00.
		BigDecimal vlrDesc = BigDecimalUtil.getRounded(vlrTot.multiply(itemKitVO.asBigDecimal("PERCDESC")).divide(BigDecimalUtil.CEM_VALUE,CACHelper.MATH_CTX), 2);
		
		XMLUtils.addContentElement(newItemElem, "VLRDESC", vlrDesc);
		
		XMLUtils.addContentElement(newItemElem, "USOPROD", itemKitVO.asString("USOPROD"));
		XMLUtils.addContentElement(newItemElem, "CUSTO", itemKitVO.asBigDecimal("CUSTO"));

		itens.addContent(newItemElem);

		BarramentoRegra.DadosBarramento barramento = incluirAlterarItem(nuNota, serviceCtx, itens, false);	
		Element  pksDosKits = retornaPksBarramento(barramento, dao);
		// Obtém a maior sequência entre as chaves incluídas		
		int seqKitPersonalizado = 0;
		// The highest SEQUENCIA among the keys returned by the bus is taken as the new kit item.
		// If no key is returned it stays 0, and the response body below is not set.
		for(Element fieldSeqPk : pksDosKits.getChildren("SEQUENCIA")) {
			// Throws NumberFormatException if a returned SEQUENCIA is not integer text.
			int fieldSeq = Integer.valueOf(fieldSeqPk.getText().toString());
			if(fieldSeq > seqKitPersonalizado) {
				seqKitPersonalizado = fieldSeq;
			}
		}
		Element itensComponentes = new Element("itens");
		// SEQPRODPAI ties the component lines below to the new kit item.
		XMLUtils.addAttributeElement(itensComponentes, "SEQPRODPAI", seqKitPersonalizado);
		// Components are found through their origin link to the original kit item, not the new
		// one.
		FinderWrapper finderVAR = new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ?", new Object[] { itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA") });
		Collection<DynamicVO> listRelacaoVar = dwfEntityFacade.findByDynamicFinderAsVO(finderVAR);
		Iterator<DynamicVO> iterator = listRelacaoVar.iterator();

		while (iterator.hasNext()) {
			DynamicVO relacaoVar = iterator.next();
			DynamicVO itemComponenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { relacaoVar.asBigDecimal("NUNOTA"), relacaoVar.asBigDecimal("SEQUENCIA") });
			// Components are sized for the substituted quantity only, e.g. QTDFORMULA 3 × 2 gives
			// 6.
			itemComponenteVO.setProperty("QTDNEG", itemComponenteVO.asBigDecimal("QTDFORMULA").multiply(qtdASubstituir));
			itemComponenteVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemComponenteVO.asBigDecimal("QTDNEG").multiply(itemComponenteVO.asBigDecimal("VLRUNIT")), 2));
			Element newElemComponente = new Element("item");


			newElemComponente = passarVOParaElement(itemComponenteVO, newElemComponente, dao);
			// Clearing SEQUENCIA makes each component a new line instead of an update of the
			// original one.
			XMLUtils.setText(newElemComponente.getChild("SEQUENCIA"), "");
			XMLUtils.setText(newElemComponente.getChild("DTALTER"), "");
			itensComponentes.addContent(newElemComponente);

			
		}

		// Must be set before the component call below so that call sees it.
		JapeSession.putProperty("br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao", "D");
		// faz o barramento dos componentes
		incluirAlterarItem(nuNota, serviceCtx, itensComponentes, true);
		// Deletion happens only after the components are included, and only when no kit quantity
		// remains.
		if(qtdKitAtualizada.compareTo(BigDecimal.ZERO) == 0) {			
			excluirKitIndependente(dwfEntityFacade, itemKitVO, serviceCtx);	
		}
		if(seqKitPersonalizado > 0) {
			Element result = new Element("chave");
			result.setAttribute("NUNOTA", nuNota.toString());
			result.setAttribute("SEQUENCIA", String.valueOf(seqKitPersonalizado));
			serviceCtx.getBodyElement().setContent(result);
		}
		
	}
	
	

	/**
	 * Reloads the kit item by key so the deletion works on the persisted entity.
	 */
	private void excluirKitIndependente(EntityFacade dwfEntityFacade , DynamicVO itemKitVO, ServiceContext serviceCtx) throws Exception {
		EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
		PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(itemDAO.getEntityName(), new Object[] { itemKitVO.asBigDecimal("NUNOTA"), itemKitVO.asBigDecimal("SEQUENCIA") });
		DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
		// Exclui o item do kit e recalcula valores
		excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, itemEntity, serviceCtx);

	}
}
