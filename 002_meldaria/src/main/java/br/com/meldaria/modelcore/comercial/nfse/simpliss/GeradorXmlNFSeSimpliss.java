/*
 * Builds the Simpliss variant of the ABRASF 1.00 NFS-e RPS XML by adjusting the inherited
 * generator: it maps the special tax regime code, drops the country code tag, and fills
 * observations, taker identification and service items. Each overridden fill method runs after, or
 * instead of, the base class's own filling of the same document. Service items are either one
 * summary line, when the operation type bills by nature, or one cloned element per note item.
 * Per-item values get any header discount spread across them, and rounding leftovers are pushed
 * onto the largest item.
 */
package br.com.meldaria.modelcore.comercial.nfse.simpliss;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ItemServico;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNFSeSimpliss extends GeradorXmlNfseAbrasf100 {
	/**
	 * US symbols keep the decimal separator a dot whatever the server locale is, so 1 is written
	 * as "1.0000" and 12.5 as "12.50".
	 */
	private DecimalFormat decFormat4casas = new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US")));
	private DecimalFormat decFormat2Casas = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en", "US")));
	
	public GeradorXmlNFSeSimpliss(DynamicVO cabVO) {
		super(cabVO);
	}
	
	@Override
	protected Class getClassResourceLoarder() {
		return NFSeSimplissResourceLoarder.class;
	}
	
	@Override
	protected String getRegimeEspecialTributacao() throws Exception {
		String result = StringUtils.getEmptyAsNull(cabVO.asString("Empresa.EmpresaFinanceiro.REGIMEESPTRIBISS"));
		if (result == null && permiteNaoInformarRegimeEspecial()) {
			return result;
		}
		
		// Converte os códigos cadastrados para os do provedor; códigos não aceitos geram erro.
		if ("T".equals(result)) {
			result = "7";
		} else if ("G".equals(result)) {
			result = "8";
		} else if ("C".equals(result)) {
			result = "9";
		} else if ("F".equals(result)) {
			result = "10";
		} else if ("K".equals(result)) {
			result = "11";
		} else if ("0".equals(result) || "7".equals(result) || "8".equals(result) || "9".equals(result) || "A".equals(result)
				|| "E".equals(result) || "H".equals(result) || "M".equals(result) || "N".equals(result)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03727", new Exception(
					"A prefeitura de " + cabVO.asString("Empresa.Cidade.NOMECID") + " não aceita o tipo de Regime Especial de Tributação cadastrado."));
		}
		return result;
	}
	
	@Override
	protected boolean temTagCodigoPais() {
		return false;
	}
	
	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		// The base fill has to run first so the RPS element and its OutrasInformacoes node exist
		// before they are edited here.
		super.preencheDadosRPS(jdbc, xmlDoc);
		
		Element rootElem = xmlDoc.getRootElement();
		Element rpsElem = getRpsElement(rootElem);
		
		String observacao = montaObservacao(cabVO);
		// An empty observation removes the tag rather than leaving it empty.
		if (StringUtils.getEmptyAsNull(observacao) != null) {
			setElementText(rpsElem, ".//OutrasInformacoes", observacao);
		} else {
			XMLUtils.removeChildIgnoringNameSpace(rpsElem, ".//OutrasInformacoes");
		}
	}
	
	@Override
	protected void preencherIdentificacaoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		Element identificacaoTomadorElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "IdentificacaoTomador");
		if ((tomador.getCpfCnpj() == null) && (tomador.getInscricaoMunicipal() == null)) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "IdentificacaoTomador");
		} else {
			preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), tomador.getCpfCnpj());
			String insEstTomador = StringUtils.getEmptyAsNull(tomadorVO.asString("IDENTINSCESTAD"));
			setElementText(tomadorElem, ".//IdentificacaoTomador/InscricaoEstadual", StringUtils.isEmpty(insEstTomador) ? "" : insEstTomador);
		}
	}
	
	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		// Items are generated only after the base class has written the summary service data they
		// sit under.
		super.preencherServico(rpsElem, resumoServicos);
		
		geraItensNotaProvedorSIMPLISS(cabVO, rpsElem, resumoServicos, "Servico", "ItensServico");
	}
	
	private void geraItensNotaProvedorSIMPLISS(DynamicVO cabVO, Element rpsElem, ResumoServicos resumoServicos, String parentElement, String itensServicoElement)
			throws Exception {
		
		Element parentElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//" + parentElement);
		
		Element baseItemElem = null;
		boolean consVlrLiq = "S".equals(cabVO.asString("Empresa.EmpresaFinanceiro.CONSVLRLIQNFSE"));
		// Billing by nature writes a single line into the existing item element: quantity 1.0000
		// and unit value equal to services minus unconditional discount, so 100 minus 5 gives
		// "95.00". The template stays in place.
		if ("S".equals(cabVO.asString("TipoOperacao.NFSEPORNAT"))) {
			baseItemElem = XMLUtils.SimpleXPath.selectSingleNode(parentElem, ".//" + itensServicoElement);
			
			BigDecimal valorItem = BigDecimalUtil.valueOf(resumoServicos.getValorServicos());
			valorItem = valorItem.subtract(BigDecimalUtil.valueOf(resumoServicos.getValorDescontoIncodicionado()));
			valorItem = BigDecimalUtil.getRounded(valorItem, 2);
			
			setElementText(baseItemElem, ".//Descricao", resumoServicos.getDescricao() + GeradorXmlNfse.montaObservacaoLeiTransparencia(cabVO, null));
			setElementText(baseItemElem, ".//Quantidade", decFormat4casas.format(1));
			setElementText(baseItemElem, ".//ValorUnitario", decFormat2Casas.format(valorItem));
			
			return;
		}
		
		// O elemento de item serve de modelo e é clonado para cada item de serviço.
		baseItemElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(parentElem, ".//" + itensServicoElement).detach();
		XMLUtils.removeChildIgnoringNameSpace(XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//" + parentElement), itensServicoElement);
		
		Collection<ItemServico> itensServico = getItensServico(cabVO, resumoServicos, consVlrLiq);
		boolean leiTransparencia = MGECoreParameter.getParameterAsBoolean("com.aplicar.lei.transparencia.nfse");
        for (ItemServico itenServico : itensServico) {
			Element curItemElem = (Element) baseItemElem.clone();
			
			if (leiTransparencia) {
	            // The item is looked up again by note number and sequence only to build its
	            // transparency text.
	            DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { cabVO.asBigDecimal("NUNOTA"), itenServico.getSequencia() });
	            itenServico.setDescricao(itenServico.getDescricao() + GeradorXmlNfse.montaObservacaoLeiTransparencia(null, itemVO));
			}
            
			setElementText(curItemElem, ".//Descricao",			itenServico.getDescricao());
			setElementText(curItemElem, ".//Quantidade",		itenServico.getQuantidade());
			setElementText(curItemElem, ".//ValorUnitario",		itenServico.getValorUnitario());
			
			parentElem.addContent(curItemElem);
		}
	}

	private String montaObservacao(DynamicVO cabVO) throws Exception {
		StringBuilder obs = new StringBuilder();

		// The standard observation comes first, then the note's own text, joined by a newline only
		// when both exist.
		if (cabVO.asInt("CODOBSPADRAO") > 0) {
			obs.append(StringUtils.getNullAsEmpty(cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO")));
		}

		if (cabVO.asString("OBSERVACAO") != null) {
			if (obs.length() > 0) {
				obs.append("\n");
			}
			obs.append(cabVO.asString("OBSERVACAO"));
		}

		String textoObs = obs.toString();
		textoObs = NFeUtils.removeCaracteresEspeciais(textoObs);
		// Special characters are stripped first, then the text is cut to 1500 characters, so the
		// limit applies to the cleaned text.
		textoObs = textoObs.substring(0, Math.min(1500, textoObs.length())).trim();

		return textoObs;
	}
	
	private Collection<ItemServico> getItensServico(DynamicVO cabVO, ResumoServicos resumoServicos, boolean considerarVlrLiq) throws Exception {
        // Only service items (USOPROD S) with positive sequence and positive total are read. The
        // first item with the highest adjusted total absorbs any rounding difference.
        ArrayList<ItemServico> itensListaServico = new ArrayList<ItemServico>();
        
		FinderWrapper finderItens = new FinderWrapper("ItemNota",
                "this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0", new Object[] { cabVO.asBigDecimal("NUNOTA")});
        Collection<DynamicVO> itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
        
        BigDecimal descontoParaRatear = BigDecimal.ZERO; 
        BigDecimal baseRateio = BigDecimalUtil.valueOf(resumoServicos.getValorServicos());
		if (considerarVlrLiq) {
        	// Header service discount is shared out only when net values are configured; otherwise
        	// nothing is prorated.
        	descontoParaRatear = cabVO.asBigDecimalOrZero("VLRDESCSERV");
        }
        
		// Utilizado na tratativa de diferenças de arrendondamentos. 
        BigDecimal somaLiqItens = BigDecimal.ZERO;
        ItemServico maiorValorItenServico = null;
        BigDecimal maiorValor = null;
        BigDecimal maiorValorQuantidade = null;
        
        for (Iterator<DynamicVO> ite = itensVO.iterator(); ite.hasNext();) {
			DynamicVO itemVO = (DynamicVO) ite.next();
			ItemServico curItemServico = new ItemServico();
			
			BigDecimal quantidade = itemVO.asBigDecimalOrZero("QTDNEG");
			itemVO.asBigDecimalOrZero("VLRUNIT");
			BigDecimal valorTotalItem = itemVO.asBigDecimalOrZero("VLRTOT");
			
			curItemServico.setSequencia(itemVO.asBigDecimal("SEQUENCIA").toString());
			curItemServico.setDescricao(itemVO.asString("Produto.DESCRPROD").trim());
			curItemServico.setQuantidade(decFormat4casas.format(itemVO.asDouble("QTDNEG")));

			if (considerarVlrLiq) {
				valorTotalItem = valorTotalItem.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
			}
			
			if (descontoParaRatear.doubleValue() > 0) {
				// Proration by share of the services total: with base 100, discount 10 and an item
				// of 60, the share is 0.6, so 6 is deducted and 54 remains.
				BigDecimal percRateio = valorTotalItem.divide(baseRateio, mathCtx);
				BigDecimal vlrDeduzir = descontoParaRatear.multiply(percRateio);
				valorTotalItem = valorTotalItem.subtract(vlrDeduzir);
				valorTotalItem = BigDecimalUtil.getRounded(valorTotalItem, 2);
			} 
			
			// The unit value is rounded to 2 places and the total rebuilt from it. An item of 45
			// with quantity 7 becomes 6.43 and 45.01, which is where the rounding drift comes
			// from.
			BigDecimal vlrUnitario = valorTotalItem.divide(quantidade, mathCtx);
			vlrUnitario = BigDecimalUtil.getRounded(vlrUnitario, 2);
			
			valorTotalItem = vlrUnitario.multiply(quantidade);
			
			curItemServico.setValorUnitario(decFormat2Casas.format(vlrUnitario));
			curItemServico.setValorTotal(decFormat2Casas.format(valorTotalItem));
			
			// The comparison is strict, so on equal totals the earlier item stays the one that
			// gets adjusted.
			if (maiorValorItenServico == null || maiorValor.doubleValue() < valorTotalItem.doubleValue()) {
				maiorValorItenServico = curItemServico;
				maiorValor = valorTotalItem;
				maiorValorQuantidade = quantidade;
			}
			
			somaLiqItens = somaLiqItens.add(valorTotalItem);
			
			itensListaServico.add(curItemServico);
		}

        BigDecimal totalLiqServicos = baseRateio.subtract(descontoParaRatear);
         
        // Tratathiva de Diferenças de arredondamentos.
        somaLiqItens = BigDecimalUtil.getRounded(somaLiqItens, 2);
        // Two items of 45.01 sum to 90.02 against an expected 90, giving a difference of 0.02. The
        // largest item drops to 44.99, and its unit value, 6.4271, is printed with two places as
        // 6.43.
        BigDecimal dif = somaLiqItens.subtract(totalLiqServicos);
        if (dif.doubleValue() != 0) {
        	maiorValor = maiorValor.add(dif.negate());
        	BigDecimal vlrUnitario = maiorValor.divide(maiorValorQuantidade, mathCtx);
        	vlrUnitario = BigDecimalUtil.getRounded(vlrUnitario, 4);
        	maiorValorItenServico.setValorUnitario(decFormat2Casas.format(vlrUnitario));
        	maiorValorItenServico.setValorTotal(decFormat2Casas.format(maiorValor));
        }
		
		return itensListaServico; 
	}
	
}
