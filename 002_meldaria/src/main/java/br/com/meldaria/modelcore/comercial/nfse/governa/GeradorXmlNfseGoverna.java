/*
 * Builds a Governa lot XML by filling a template in place rather than through the Abrasf layout.
 * preencheDadosRPS writes the registration, access key and test flag, the taker's data, aliquot,
 * dates and retention values from the services summary, the place of service and a validated ISS
 * collection form, then hands over to preencherItens. That method clones the template item once
 * per entry from getItensServico, which loads the note's service items, spreads the header
 * discount over them and corrects rounding on the largest item. Cancellation fills nothing, and
 * the inherited nature and special regime validations are switched off.
 */
package br.com.meldaria.modelcore.comercial.nfse.governa;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.ItemServico;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.enuns.TributacaoISS;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseGoverna extends GeradorXmlNfse {
	
	public GeradorXmlNfseGoverna(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeGovernaResourceLoarder.class;
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		Element tcLoteNFSe = xmlDoc.getRootElement();
		setElementText(tcLoteNFSe, ".//tsCodCadBic", cabVO.asString("Empresa.INSCMUN"));
		setElementText(tcLoteNFSe, ".//tsChvAcs", empresaFinanceiroVO.asString("CHAVEACESSONFSE"));
		// Environment type 1 is sent as "N"; any other value marks the lot as a test with "S".
		setElementText(tcLoteNFSe, ".//tsIndTst", this.getTipoAmbiente() == 1 ? "N" : "S");
		
		ResumoServicos resumoServicos = getResumoDeServicos();
		getDadosPrestador();
		Pessoa tomador = getDadosTomador();
		DynamicVO cidadePrestacaoVO = getCidadePrestacaoVO(resumoServicos);
				
		// The calendar only supplies the competence year and month from DTNEG; Calendar.MONTH is
		// zero-based, so March gives 2 and is sent as "3", without zero padding.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(cabVO.asTimestamp("DTNEG").getTime());

		Element tcInfNFSe = XMLUtils.SimpleXPath.selectSingleNode(tcLoteNFSe, ".//tcInfNFSe");
		setElementText(tcInfNFSe, ".//tsNumDocTmd", tomador.getCpfCnpj());
		setElementText(tcInfNFSe, ".//tsInsEstTmd", tomador.getInscricaoEstadual());
		setElementText(tcInfNFSe, ".//tsInsMunTmd", tomador.getInscricaoMunicipal());
		setElementText(tcInfNFSe, ".//tsNomTmd", tomador.getRazaoSocial());
		setElementText(tcInfNFSe, ".//tsDesEndTmd", tomador.getEndereco().getLogradouro());
		setElementText(tcInfNFSe, ".//tsNomBaiTmd", tomador.getEndereco().getBairro());
		setElementText(tcInfNFSe, ".//tsNomCidTmd", tomador.getEndereco().getNomeMunicipio());
		setElementText(tcInfNFSe, ".//tsCodEstTmd", tomador.getEndereco().getUf());
		setElementText(tcInfNFSe, ".//tsCEPTmd", tomador.getEndereco().getCep());
		setElementText(tcInfNFSe, ".//tsEmlTmd", tomador.getEmail());
		setElementText(tcInfNFSe, ".//tsTlfTmd", tomador.getTelefone());
				
		setElementText(tcInfNFSe, ".//tsCodAti", resumoServicos.getItemLista());
		// The value format uses pt_BR symbols, so an aliquot of 2.5 is sent as "2,50", as are all
		// amounts below.
		setElementText(tcInfNFSe, ".//tsPerAlq", this.getDecimalFormatValor().format(resumoServicos.getAliquotaISS()));
		setElementText(tcInfNFSe, ".//tsRegRec", getNaturezaOperacaoExigibilidade());
		
		setElementText(tcInfNFSe, ".//tsRegRec", getNaturezaOperacaoExigibilidade());
		setElementText(tcInfNFSe, ".//tsDatEms", getDateFormat().format(cabVO.asTimestamp("DTNEG")));
		setElementText(tcInfNFSe, ".//tsAnoCpt", Integer.toString(cal.get(Calendar.YEAR)));
		setElementText(tcInfNFSe, ".//tsMesCpt", Integer.toString(cal.get(Calendar.MONTH) + 1));
		
		setElementText(tcInfNFSe, ".//tsVlrRep", "0");
		setElementText(tcInfNFSe, ".//tsVlrDed", this.getDecimalFormatValor().format(resumoServicos.getDeducoesISS()));
		setElementText(tcInfNFSe, ".//tsVlrDsc", this.getDecimalFormatValor().format(resumoServicos.getTotalDescontoItens()));
		setElementText(tcInfNFSe, ".//tsVlrPIS", this.getDecimalFormatValor().format(resumoServicos.getValorPIS()));
		setElementText(tcInfNFSe, ".//tsVlrCOFINS", this.getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
		setElementText(tcInfNFSe, ".//tsVlrINSS", this.getDecimalFormatValor().format(resumoServicos.getValorINSS()));
		setElementText(tcInfNFSe, ".//tsVlrIR", this.getDecimalFormatValor().format(resumoServicos.getValorIRF()));
		setElementText(tcInfNFSe, ".//tsVlrCSLL", this.getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
		setElementText(tcInfNFSe, ".//tsVlrOtrRtn", this.getDecimalFormatValor().format(resumoServicos.getValorOutrasRetencoes()));
		// The description is passed only when other retentions are positive; otherwise null goes
		// to the tag.
		setElementText(tcInfNFSe, ".//tsDesOtrRtn", resumoServicos.getValorOutrasRetencoes() > 0 ? "Outras Retencoes" : null);
					
		setElementText(tcInfNFSe, ".//tsObs", getObservacaoCabecalhoNota());
		setElementText(tcInfNFSe, ".//tsObs", getObservacaoCabecalhoNota());
		setElementText(tcInfNFSe, ".//tsEstSvc", cidadePrestacaoVO.asString("UnidadeFederativa.UF"));
		setElementText(tcInfNFSe, ".//tsMunSvc", cidadePrestacaoVO.asString("NOMECID"));
		// getFormaRecolhimento throws on an empty or inconsistent setting, so no items are written
		// in that case.
		setElementText(tcInfNFSe, ".//tsFrmRec", this.getFormaRecolhimento(resumoServicos, cidadePrestacaoVO));

		this.preencherItens(tcInfNFSe, resumoServicos, cidadePrestacaoVO);
	}

	private void preencherItens(Element tcInfNFSe, ResumoServicos resumoServicos, DynamicVO cidadePrestacaoVO) throws Exception {
		Element baseElem = XMLUtils.SimpleXPath.selectSingleNode(tcInfNFSe, ".//tcItensNFSe");
		// The first tcItemNFSe in the template is detached and kept as the pattern for every item;
		// each clone gets its own sequence starting at 1, in the order the items come back.
		Element baseItemElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(baseElem, ".//tcItemNFSe").detach();
				
		Collection<ItemServico> itensServico = this.getItensServico(resumoServicos);
		XMLUtils.removeChildIgnoringNameSpace(baseElem, ".//tcItemNFSe");

		int sequencia = 1;
		for (ItemServico itenServico : itensServico) {
			Element curItemElem = (Element) baseItemElem.clone();
			
			setElementText(curItemElem, ".//tsSeqItem", String.valueOf(sequencia++));
			setElementText(curItemElem, ".//tsDesSvc", itenServico.getDescricao());
			// Quantity was already formatted with two pt_BR decimals in getItensServico.
			setElementText(curItemElem, ".//tsQdeSvc", itenServico.getQuantidade());
			// The unit value is stored as a dot-separated four-decimal string, so Double.valueOf
			// parses it before it is reformatted with two comma decimals, e.g. "12.3456" becomes
			// "12,35".
			setElementText(curItemElem, ".//tsVlrUnt", this.getDecimalFormatValor().format(Double.valueOf(itenServico.getValorUnitario())));

			baseElem.addContent(curItemElem);
		}
	}
	
	private String getFormaRecolhimento(ResumoServicos resumoServicos, DynamicVO cidadePrestacaoVO) throws Exception {
		// The code comes from the operation type and must match one of the FormaRecolhimento
		// constants; an empty value raises CORE_E01311 and an unknown or inconsistent one raises
		// CORE_E01312.
		String formaRecolhimento = cabVO.asString("TipoOperacao.FORMRECISS"); 
		if (StringUtils.isEmpty(formaRecolhimento)){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01311", new Exception("Para esta prefeitura, a Forma de Recolhimento de ISS deve ser informada. Verifique a configuração no Tipo de Operação."));
		}
		
		boolean formaRecolhimentoValida = false;
		// Normal collection needs positive ISS, taxed status and no retention; retained at source
		// needs positive ISS, taxed-retained status and retention.
		if (FormaRecolhimento.NORMAL.equals(formaRecolhimento)){
			formaRecolhimentoValida = resumoServicos.getValorISS() > 0 
					&& TributacaoISS.TRIBUTADO.getValue() == resumoServicos.getCodTribIss()
					&& !resumoServicos.isIssRetido();
		} else if (FormaRecolhimento.RETIDO_NA_FONTE.equals(formaRecolhimento)){
			formaRecolhimentoValida = resumoServicos.getValorISS() > 0 
					&& TributacaoISS.TRIBUTADO_RETIDO.getValue() == resumoServicos.getCodTribIss()
					&& resumoServicos.isIssRetido();
		} else if (FormaRecolhimento.SIMPLES_NACIONAL.equals(formaRecolhimento)){
			// Simples Nacional depends only on NFeUtils.ehEmpresaOptantePeloSimples for the
			// company, not on the summary values.
			formaRecolhimentoValida = NFeUtils.ehEmpresaOptantePeloSimples(empresaVO); 
		} else if (FormaRecolhimento.FIXO_ANUAL.equals(formaRecolhimento) || FormaRecolhimento.FIXO_MENSAL.equals(formaRecolhimento)){
			// An empty regime is turned into null, so neither G nor H matches and the fixed forms
			// are rejected.
			String regimeEspecialTributacao = StringUtils.getEmptyAsNull(empresaVO.asString("EmpresaFinanceiro.REGIMEESPTRIBISS"));
			formaRecolhimentoValida = RegimeEspecialTributacaoISS.TRIBUTAVEL_FIXO.equals(regimeEspecialTributacao) 
					|| RegimeEspecialTributacaoISS.TRIBUTAVEL_SN.equals(regimeEspecialTributacao);
		} else if (FormaRecolhimento.SEM_RECOLHIMENTO.equals(formaRecolhimento)){
			// No collection requires ISS exactly zero and a not-taxed or exempt status.
			formaRecolhimentoValida = resumoServicos.getValorISS() == 0 
					&& (TributacaoISS.NAO_TRIBUTADO.getValue() == resumoServicos.getCodTribIss()
					|| TributacaoISS.ISENTO.getValue() == resumoServicos.getCodTribIss());
		} else if (FormaRecolhimento.DEVIDO_OUTRO_MUNICIPIO.equals(formaRecolhimento)){
			// Due to another municipality requires positive ISS and a place of service other than
			// Araxá.
			formaRecolhimentoValida = resumoServicos.getValorISS() > 0 
					&& MunicipioIBGE.ARAXA.getValue() != cidadePrestacaoVO.asInt("CODMUNFIS");
		}

		if (!formaRecolhimentoValida){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01312", 
					new Exception("Forma de Recolhimento de ISS inválida. Verifique a documentação de emissão de NFS-e para esta prefeitura."));
		}
		
		// The validated code is returned unchanged and written to tsFrmRec.
		return formaRecolhimento;
	}

	/**
	 * Builds one ItemServico per note row with USOPROD 'S', positive sequence and positive total,
	 * and makes their net totals add up to the service value less item discounts less the header
	 * discount VLRDESCSERV.
	 */
	private Collection<ItemServico> getItensServico(ResumoServicos resumoServicos) throws Exception {
		DecimalFormat decFormat4casas = new DecimalFormat("0.0000",new DecimalFormatSymbols(new Locale("en", "US")));
	    DecimalFormat decFormat2Casas = new DecimalFormat("0.00",new DecimalFormatSymbols(new Locale("en", "US")));
		
	    ArrayList itensListaServico = new ArrayList();
		
		FinderWrapper finderItens = new FinderWrapper("ItemNota","this.NUNOTA = ? and this.USOPROD = 'S' and this.SEQUENCIA > 0 and this.VLRTOT > 0", new Object[] { cabVO.asBigDecimal("NUNOTA") });
		Collection itensVO = dwfEntityFacade.findByDynamicFinderAsVO(finderItens);
		
		// para checar a diferenca entre o total dos itens e o valor esperado
		BigDecimal descontoParaRatear = BigDecimal.ZERO;
		BigDecimal baseRateio = BigDecimalUtil.valueOf(resumoServicos.getValorServicos());
		
		descontoParaRatear = cabVO.asBigDecimalOrZero("VLRDESCSERV");
		// baseRateio is the net services value after item discounts and is the denominator for
		// each item's share of the header discount.
		baseRateio = baseRateio.subtract(BigDecimalUtil.valueOf(resumoServicos.getTotalDescontoItens()));
		
		BigDecimal somaLiqItens = BigDecimal.ZERO;
		ItemServico maiorValorItenServico = null;
		BigDecimal maiorValor = null;
		DynamicVO maiorValorVO = null;
		
		Iterator ite = itensVO.iterator();
		while (ite.hasNext()) {
			DynamicVO itemVO = (DynamicVO) ite.next();

			ItemServico curItemServico = new ItemServico();

			curItemServico.setDescricao(itemVO.asString("Produto.DESCRPROD").trim());
			curItemServico.setQuantidade(this.getDecimalFormatValor().format(itemVO.asDouble("QTDNEG")));

			BigDecimal valorTotalItem = itemVO.asBigDecimalOrZero("VLRTOT");
			valorTotalItem = valorTotalItem.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
			// rateio dos descontos aplicados no cabecalho
			if (descontoParaRatear.doubleValue() > 0) {
				// Example: base 200, an item of 100 net and a header discount of 10 give a share
				// of 0.5, so 5 is deducted and the item becomes 95.00.
				BigDecimal percRateio = valorTotalItem.divide(baseRateio, mathCtx);// calcula o percentual
				BigDecimal vlrDeduzir = descontoParaRatear.multiply(percRateio);
				valorTotalItem = BigDecimalUtil.getRounded(valorTotalItem.subtract(vlrDeduzir), 2);
			}
			
			// The total is rebuilt from the unit value rounded to two places, which can drift: 95
			// over quantity 3 gives 31.67, and 31.67 times 3 gives 95.01.
			BigDecimal vlrUnitario = BigDecimalUtil.getRounded(valorTotalItem.divide(itemVO.asBigDecimal("QTDNEG"), mathCtx), 2);   //divide o valor liquido do item pela quantidade para obter o valor unitario
			valorTotalItem = vlrUnitario.multiply(itemVO.asBigDecimal("QTDNEG"));		
			//valor unitario com 4 casas
			curItemServico.setValorUnitario(decFormat4casas.format(itemVO.asBigDecimalOrZero("VLRUNIT")));
			// o valor total do item deve ser o VLRTOT menos o desconto do item menos o eventual desconto rateado.
			//Isso leva em considerarcao que nao ha decimais no valor para quantidade e que a multiplicacao do valor unitario pela quantidade seja no maximo igual ao total liquido do item
			curItemServico.setValorTotal(decFormat2Casas.format(valorTotalItem));

			//guarda o item com o maior valor liquido para fazer o ajuste de baixa
			if ((maiorValorItenServico == null) || (maiorValor.doubleValue() < valorTotalItem.doubleValue())) {
				// Only a strictly larger total replaces the current holder, so among equal totals
				// the first item read is the one adjusted later.
				maiorValorItenServico = curItemServico;
				maiorValor = valorTotalItem;
				maiorValorVO = itemVO;
			}		
			
			// The sum uses the rebuilt totals, so it carries the rounding drift measured below.
			somaLiqItens = somaLiqItens.add(valorTotalItem);
			itensListaServico.add(curItemServico);
		}
	
		// necessario para validar se a soma dos itens esta correta
		BigDecimal totalLiqServicos = baseRateio.subtract(descontoParaRatear);
		
		//arredonda os valores para evitar diferenca de decimal
		somaLiqItens = BigDecimalUtil.getRounded(somaLiqItens, 2);
		// Continuing the example with a second item of 95.00 at quantity 1: the sum 190.01 against
		// an expected 200 minus 10, 190.00, gives dif 0.01.
		BigDecimal dif = somaLiqItens.subtract(totalLiqServicos);
		if (dif.doubleValue() != 0) {
			//ajusta o valor do item que tem o maior valor assim como arredonda, no XML nao sao mandados mais de 2 casas de decimais, se fizer diferenca nas 3 casa gera erro de validacao abortando o envio de xml
			maiorValor = maiorValor.add(dif.negate());
			// The largest item absorbs the difference: 95.01 minus 0.01 gives 95.00, and its unit
			// value is recomputed to four places, 31.6667, while the other items keep the VLRUNIT
			// read from the note.
			BigDecimal vlrUnitario = BigDecimalUtil.getRounded(maiorValor.divide(maiorValorVO.asBigDecimal("QTDNEG"), mathCtx), 4);   //divide o valor liquido do item pela quantidade para obter o valor unitario
			//atualiza os vlr unitario e total no item
			maiorValorItenServico.setValorUnitario(decFormat4casas.format(vlrUnitario));
			maiorValorItenServico.setValorTotal(decFormat2Casas.format(maiorValor));		
		}

		return itensListaServico;
	}

	@Override
	protected DateFormat getDateFormat() {
		// Dates are written as eight digits, year, month and day, with no separators.
		return new SimpleDateFormat("yyyyMMdd");
	}

	@Override
	protected DecimalFormat getDecimalFormatValor() {
		// A new pt_BR formatter is built on every call, giving a comma separator and always two
		// decimals.
		return new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
	}

	/**
	 * Cancellation leaves the document as it is; none of the arguments are used.
	 */
	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
	}

	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		// Paired with the false validation flag below; no accepted list is supplied.
		return null;
	}

	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {
		return false;
	}

	@Override
	protected boolean validaRegimeEspecialTributacao() {
		return false;
	}

	/**
	 * As with the nature pair above, special regime validation is off and no accepted list is
	 * given.
	 */
	@Override
	protected List<RegimeEspecial> getRegimeEspecialAceitos() {
		return null;
	}
	
	/**
	 * Two-digit codes compared with the operation type's FORMRECISS value; there is no code "02".
	 */
	private interface FormaRecolhimento{
		String NORMAL 				   = "00";
		String RETIDO_NA_FONTE 		   = "01";
		String SIMPLES_NACIONAL		   = "03";
		String FIXO_ANUAL 			   = "04";
		String SEM_RECOLHIMENTO 	   = "05";
		String DEVIDO_OUTRO_MUNICIPIO  = "06";
		String FIXO_MENSAL 			   = "07";
	}
	
	/**
	 * Letters compared with the company's REGIMEESPTRIBISS; only these two allow the fixed annual
	 * or monthly forms.
	 */
	private interface RegimeEspecialTributacaoISS{
		String TRIBUTAVEL_FIXO		= "G";
		String TRIBUTAVEL_SN		= "H";
	}
}
