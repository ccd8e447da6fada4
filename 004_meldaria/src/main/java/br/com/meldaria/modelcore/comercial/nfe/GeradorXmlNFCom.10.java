package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ValorLiqItemNotaFiscal;
import br.com.meldaria.modelcore.comercial.nfcom.TipoEmissaoNFCom;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

    /**
     * Codes compared against finalidade. Only these three are given names here.
     */
    interface FinalidadeEmissao {
        int NORMAL = 0;
        int SUBSTITUICAO = 3;
        int AJUSTE = 4;
    }

	private String getCodigoVolumePorParceiro(String codigoVolume) throws Exception {
		String result = codigoVolume;

		ResultSet rsetCodigoVolume = null;

		// The cache key joins partner and volume code, so the same volume can map differently for
		// each partner.
		String key = rsetTGFCAB.getBigDecimal("CODPARC") + "-" + codigoVolume;

		// Only found partner codes are cached. A code with no partner mapping is queried again on
		// every call.
		if (cacheVolumesPorParceiro.containsKey(key))
			result = cacheVolumesPorParceiro.get(key);
		else {
			try {
				queTGFUNP.setNamedParameter("CODPARC", rsetTGFCAB.getBigDecimal("CODPARC"));
				queTGFUNP.setNamedParameter("CODVOL", codigoVolume);

				rsetCodigoVolume = queTGFUNP.executeQuery();

				if (rsetCodigoVolume.next() && StringUtils.isNotEmpty(rsetCodigoVolume.getString("CODVOLPARC"))) {
					result = rsetCodigoVolume.getString("CODVOLPARC");
					cacheVolumesPorParceiro.put(key, result);
				}
			} finally {
				JdbcUtils.closeResultSet(rsetCodigoVolume);
			}
		}

		return result;
	}

	/**
	 * Collects the net-item-value settings from the note, partner, TOP and company, and leaves the
	 * decision to ComercialUtils.
	 */
	private boolean temValorLiquidoItemNfe() throws Exception {
		ValorLiqItemNotaFiscal valorLiqItemNF = new ValorLiqItemNotaFiscal();

		valorLiqItemNF.setCodModDoc(this.tipoOperacaoVO.asInt("CODMODDOC"));
		valorLiqItemNF.setVlrLiqItemCab(this.rsetTGFCAB.getString("VLRLIQITEMNFE"));

		valorLiqItemNF.setVlrLiqItemNFeParceiro(parceiroVO.asString("VLRLIQITEMNFE"));
		valorLiqItemNF.setVlrLiqItemNFCeParceiro(parceiroVO.asString("VLRLIQITEMNFCE"));

		valorLiqItemNF.setVlrLiqItemTop(this.tipoOperacaoVO.asString("VLRLIQITEMNFE"));

		valorLiqItemNF.setVlrLiqItemNFeEmpresa(this.empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE"));
		valorLiqItemNF.setVlrLiqItemNFCeEmpresa(this.empresaVO.asString("EmpresaFinanceiro.VLRLIQITEMNFCE"));

		return ComercialUtils.temValorLiquidoItemNfe(valorLiqItemNF);
	}

	public boolean hasValorLiquidoItemNfe() {
		return temValorLiquidoItemNfe;
	}

	private boolean somaImpRetVlrNota() {
		// Sem lista de UFs configurada, mantenha comportamento original
		if (StringUtils.isEmpty(paramUFsSomamImpostosRetidosNota)) {
			return paramSomaImpRetVlrNota;
		}

		// Se a empresa não for encontrada, mantendo comportamento original
		if (empresaVO == null) {
			return paramSomaImpRetVlrNota;
		}

		// Se a lista de UFs está configurada, então verificar se a UF da empresa
		// está na lista, se não estiver então devemos sobrescrever a configuração
		// original do parâmetro SOMAIMPRETVLRNOTA
		if (paramUFsSomamImpostosRetidosNota.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1) {
			return false;
		}

		return paramSomaImpRetVlrNota;
	}

	private List<String> empresasComTermoResponsabilidadeCodProdDif() {
		List<String> cnpjs = new ArrayList<String>();

		cnpjs.add("20465785000347");
		cnpjs.add("83475913000272");

		return cnpjs;
	}

	private String getRazaoSocialEmpresa(DynamicVO empresaVO) throws Exception {
		String razaoSocial;

		// The full name is used only when USARAZAOSOCIAL is set, is not "R", and
		// RAZAOSOCIALCOMPLETA is not empty. Otherwise RAZAOSOCIAL is used.
		if (empresaVO.asString("USARAZAOSOCIAL") != null && !"R".equals(empresaVO.asString("USARAZAOSOCIAL"))
				&& StringUtils.getEmptyAsNull(empresaVO.asString("RAZAOSOCIALCOMPLETA")) != null) {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIALCOMPLETA"));
		} else {
			razaoSocial = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("RAZAOSOCIAL"));
		}

		return razaoSocial;
	}

	private double getValorItemNFe(BigDecimal codigoProduto, String descrProd, String codigoVolume, double vProd,
			double valorUnitario, double quantidade) throws Exception {
		double valorItem = valorUnitario;

		// This runs only when the parameter is on and the quantity is positive, which rules out
		// dividing by zero.
		if (paramDivideVlrTotQtdNeg && (quantidade > 0)) {
			boolean calculou = false;

			String strVlrUnit = dfValor10_en.format(valorUnitario);
			double vlrUnit = valorUnitario;
			int pos = strVlrUnit.indexOf(".") + 1;
			// pos is 0 only when the formatted value has no decimal point, and then the count
			// starts at zero decimals.
			int decimais = (pos == 0) ? 0 : strVlrUnit.length() - pos;

			double diferenca = Math.abs(BigDecimalUtil.getRoundedDouble(
					BigDecimalUtil.getRoundedDouble(vlrUnit * quantidade, 2) - vProd, 2));

			// O Valor Unitário não pode ter mais que 10 casas decimais
			if (decimais >= 10 && diferenca >= 0.01) {
				decimais = 9;
			}

			// Each pass adds one decimal place and recomputes the unit price until unit times
			// quantity, rounded to 2 places, is within 0.01 of vProd. For example, unit 3.33,
			// quantity 3 and vProd 10.00 give 9.99, a difference of 0.01, so the loop runs.
			while (decimais >= 0 && decimais < 10 && diferenca >= 0.01) {
				calculou = true;
				decimais++;
				vlrUnit = BigDecimalUtil.getRoundedDouble(calculaValorUnitario(codigoProduto, descrProd, codigoVolume,
						vProd, quantidade), decimais);

				diferenca = Math.abs(BigDecimalUtil
						.getRoundedDouble(BigDecimalUtil.getRoundedDouble(vlrUnit * quantidade, 2) - vProd, 2));
			}

			// When the loop ran, the price is recomputed at the final decimal count. Otherwise the
			// value passed in is returned unchanged.
			if (calculou) {
				valorItem = BigDecimalUtil.getRoundedDouble(
						calculaValorUnitario(codigoProduto, descrProd, codigoVolume, vProd, quantidade), decimais);
			}
		}

		return valorItem;
	}

	private void addFat(Element infNfe) throws Exception {
		// Adjustment emissions carry no gFat.
		if (FinalidadeEmissao.AJUSTE != finalidade) {

			Element fat = new Element("gFat");

			Collection finCollection = cabVO.asCollection("Financeiro");

			if (finCollection == null)
				return;

			Iterator it = finCollection.iterator();

			if (it == null || !it.hasNext())
				return;

			// Only the first financial entry is used.
			Object fin = it.next();

			if (fin == null)
				return;

			DynamicVO finVO = (DynamicVO) fin;

			Timestamp refatcon = finVO.asTimestamp("DTNEG");

			if (StringUtils.isEmpty(refatcon)) {
				requiredFieldException("Ref. Faturamento do Contrato");
			}

			Timestamp dtvenc = finVO.asTimestamp("DTVENC");

			if (StringUtils.isEmpty(dtvenc)) {
				requiredFieldException("Dt. Vencimento");
			}

			// The usage period covers the whole calendar month of DTNEG. A DTNEG in March gives
			// the first and last day of March, and CompetFat is its yyyyMM.
			Timestamp dtIniContrato = TimeUtils.getMonthStart(refatcon);
			Timestamp dtFinContrato = TimeUtils.getMonthEnd(refatcon);

			String linhaDigitavel = finVO.asString("LINHADIGITAVEL");

			if (StringUtils.isEmpty(linhaDigitavel)) {
				// In homologation a missing barcode line is replaced by a fixed placeholder
				// instead of failing.
				if (homologacao) {
					linhaDigitavel = "111111111111111111111111111111111111111111111111";
				} else {
					requiredFieldException("Linha digitável do código de barras");
				}
			}

			String refatconValue = yyyyMMFormat.format(new Date(refatcon.getTime()));
			String dtvencValue = yyyyMMddHifenFormat.format(new Date(dtvenc.getTime()));
			String dPerUsoIni = yyyyMMddHifenFormat.format(new Date(dtIniContrato.getTime()));
			String dPerUsoFim = yyyyMMddHifenFormat.format(new Date(dtFinContrato.getTime()));

			XMLUtils.addContentElement(fat, "CompetFat", refatconValue);
			XMLUtils.addContentElement(fat, "dVencFat", dtvencValue);
			XMLUtils.addContentElement(fat, "dPerUsoIni", dPerUsoIni);
			XMLUtils.addContentElement(fat, "dPerUsoFim", dPerUsoFim);
			XMLUtils.addContentElement(fat, "codBarras", linhaDigitavel);

			addPix(fat, finVO);

			infNfe.addContent(fat);
		}
	}

	// Autorizados para o download do XML
	@SuppressWarnings("rawtypes")
	private void addAutXML(Element infNfe) throws Exception {
		List<String> cgcList = new ArrayList<String>();
		int contador = 0;
		String cnpjDestinatario = StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).trim();

		// A opcao de parceiro autorizado ao acesso sobrepoe o envio de XML ao contador
		if (existeParceiroAutorizadoAoAcessoXMLNFe()) {
			contador = montarAutXMLDeParceiroAutorizado(infNfe, cnpjDestinatario, cgcList);
		} else {

			// Contador da empresa
			Element autXML = null;
			String tagCpfCnpj = "CPF";
			String valCpfCnpj = "";

			if (empresaVO.asBoolean("EmpresaFinanceiro.ENVRESPCONTNFE")) {
				if ((empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODPARCCTB").doubleValue() != 0)
						&& (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF")))) {
					valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF");
					if (!"F".equals(empresaVO.asString("EmpresaFinanceiro.Parceiro.TIPPESSOA"))) {
						tagCpfCnpj = "CNPJ";
					}
				} else if (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR"))) {
					valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR");
				}

				if (StringUtils.isNotEmpty(valCpfCnpj) && !cnpjDestinatario.equals(valCpfCnpj)
						&& !cgcList.contains(valCpfCnpj)) {
					autXML = new Element("autXML");
					XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);

					infNfe.addContent(autXML);

					contador++;
				}
			}

			try {

				JapeWrapper autorizadosDAO = JapeFactory.dao("AutorizacaoXmlNFe");
				JapeWrapper parceirosDAO = JapeFactory.dao("Parceiro");

				// Buscar autorizados da nota
				Collection<DynamicVO> autorizadosVOs = autorizadosDAO
						.find("NUNOTA = " + rsetTGFCAB.getBigDecimal("NUNOTA"));
				for (DynamicVO autorizacaoVO : autorizadosVOs) {

					// autXML entries for the whole note are capped at 10, and contador holds how
					// many have been added so far.
					if (contador >= 10) {
						break;
					}

					// The note's own partner is skipped. The recipient and duplicates are filtered
					// by CGC_CPF below.
					if (parceiroVO.asBigDecimal("CODPARC").compareTo(autorizacaoVO.asBigDecimal("CODPARC")) != 0) {

						DynamicVO parceiroAutorizadoVO = parceirosDAO
								.findOne("CODPARC = " + autorizacaoVO.asBigDecimal("CODPARC"));

						valCpfCnpj = parceiroAutorizadoVO.asString("CGC_CPF");
						tagCpfCnpj = "F".equals(parceiroAutorizadoVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";

						if (StringUtils.isNotEmpty(valCpfCnpj) && !cnpjDestinatario.equals(valCpfCnpj)
								&& !cgcList.contains(valCpfCnpj)) {
							autXML = new Element("autXML");
							XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);

							infNfe.addContent(autXML);

							contador++;
						}

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Autorizados cadastrados no parceiro
		if (contador < 10) {
			addAutorizadosXMLParceiro(10 - contador, infNfe, cgcList);
		}
	}

	private void addInformacoesAdicionaisTo(Element infNfe) throws Exception {
		// TAG - Informacoes adicionais
		Element infAdic = new Element("infAdic");

		// Observacao padrao
		String obsPadrao = getObservacaoPadrao(rsetTGFCAB.getInt("CODOBSPADRAO"));

		// infCpl
		String observacao = rsetTGFCAB.getString("OBSERVACAO");

		if (observacao != null) {
			observacao = ComercialNFEUtils.trocaCaracterPorEspaco(observacao);
		}

		// NF-e de estorno
		boolean isNfeEstorno = "S".equals(tipoOperacaoVO.asString("NFEESTORNO"));

		// infAdFisco
		StringBuffer infAdFisco = new StringBuffer();

		//verifica se a top esta cadastrada no parametro TOPSOBSFISCO
		boolean topNoParametro = false;
		JapeWrapper ParametroDAO = JapeFactory.dao("ParametroSistema");
		DynamicVO parametro = ParametroDAO.findByPK("TOPSOBSFISCO", 0);
		if (parametro != null) {
			// Any non-digit acts as a separator. For example, "10, 20;30" splits into "10", "",
			// "20" and "30", and each part is compared with CODTIPOPER as text.
			String[] listaTops = parametro.asString("TEXTO").split("[^0-9]");

			if (listaTops.length > 0 && Arrays.asList(listaTops)
					.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER").toString())) {
				topNoParametro = true;
			}
		}

		// When the TOP is listed, the observation goes to infAdFisco and the default observation
		// is left out.
		if (topNoParametro) {
			//ESSE BLOCO VAI ENTRAR APENAS QUANDO A TOP ESTIVER CONFIGURADA NO PARAMETRO TOPSOBSFISCO

			appendInfoAdicional(infAdFisco, observacao);

		} else {

			if (isNfeEstorno) {
				// Na nota de estorno a observacao vai para infAdFisco

				appendInfoAdicional(infAdFisco, ComercialNFEUtils.trocaCaracterPorEspaco(observacao));
			}

			if (!StringUtils.isEmpty(obsPadrao)) {
				appendInfoAdicional(infAdFisco, ComercialNFEUtils.trocaCaracterPorEspaco(obsPadrao));
			}
		}

		adicionaDadosFCPInterno(infAdFisco);

		if (infAdFisco.length() > 0) {
			XMLUtils.addContentElement(infAdic, "infAdFisco", infAdFisco.toString());
		}

		// infAdicional
		StringBuffer infAdicional = new StringBuffer();

		if (incluirPlacaComplementoItem) {
			DynamicVO transportadoraVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { getParceiroTransportadora() });

			VeiculoTransportador veiculoTransportador = veiculoTransportador();

			StringBuilder placaComplementoItem = new StringBuilder();
			placaComplementoItem.append(StringUtils.getNullAsEmpty(veiculoTransportador.placa)).append("/")
					.append(StringUtils.getNullAsEmpty(transportadoraVO.asString("RAZAOSOCIAL"))).append("/")
					.append(StringUtils.getNullAsEmpty(veiculoTransportador.siglaUf)).append("/")
					.append(StringUtils.getNullAsEmpty(transportadoraVO.asString("IDESTRANGEIRO"))).append("/")
					.append(StringUtils.getNullAsEmpty(transportadoraVO.asString("Cidade.NOMECID"))).append(". ");

			infAdicional.append(placaComplementoItem);
		}

		if (!isNfeEstorno && paramENVOBSNFE && !StringUtils.isEmpty(observacao)) {
			infAdicional.append(observacao.trim());
		}

		// Adiciona observação "Total aproximado de tributos da nota: R$<valorTotalTributos>"
		// Essa determinação valerá caso o modelo de dados adicionais estiver em branco
		String dadosAdicionaisModeloTXT = prepararModeloDadosAdicionais();

		String variavelTotalTributosNfe = "&tottributosnfe";
		boolean imprimirTotTributosNfeModeloAdicional = StringUtils.isNotEmpty(dadosAdicionaisModeloTXT)
				&& dadosAdicionaisModeloTXT.toLowerCase().contains(variavelTotalTributosNfe);
		// A model containing &tottributosnfe gets the tax-total text in place of the variable.
		// With no model, the text is added only when the items carry taxes.
		if (imprimirTotTributosNfeModeloAdicional
				|| (StringUtils.isEmpty(dadosAdicionaisModeloTXT) && totaisItens.somaValorTotalTributos > 0d)) {

			if (imprimirTotTributosNfeModeloAdicional) {
				StringBuffer buf = new StringBuffer(dadosAdicionaisModeloTXT);
				StringUtils.replaceString(variavelTotalTributosNfe, montaTextoCargaMediaTotalNota(), buf, true);
				dadosAdicionaisModeloTXT = buf.toString();
			} else if (isIncluirElemvTotTribCalculado) {
				appendInfoAdicional(infAdicional, montaTextoCargaMediaTotalNota());

			} else if (incluirInfAdVlrTotalTributosComplementoItem) {
				appendInfoAdicional(infAdicional,
						"Total aproximado de tributos da nota: " + "R$"
								+ dfValor2_en.format(totaisItens.somaValorTotalTributos));
			}

		}

		// Adiciona dados do difal
		if (totaisItens.temDifal) {
			appendInfoAdicional(infAdicional, montaTextoInfAdicionaisDifal());
		}

		// Adiciona dados do FCP interno em infCpl
		if (paramImprFcpInfCpl) {
			adicionaDadosFCPInterno(infAdicional);
		}

		// Adiciona informação de contato de entrega
		boolean temContatoEntrega = rsetTGFCAB.getInt("CODCONTATOENTREGA") != 0;
		if (temContatoEntrega) {
			appendInfoAdicional(infAdicional, montaTextoContatoEntrega());
		}

		// The model text is appended after all other parts, so it always comes last in infCpl.
		appendInfoAdicional(infAdicional, dadosAdicionaisModeloTXT);

		appendInfoAdicional(infAdicional, StringUtils.getEmptyAsNull(getMsgAdicionalFETHAB(rsetTGFCAB)));

		if (infAdicional.length() > 0) {
			String informacoesAdicionais = ComercialNFEUtils.trocaCaracterPorEspaco(infAdicional.toString());
			informacoesAdicionais = NFeUtils.removeCaracteresEspeciais(informacoesAdicionais);
			XMLUtils.addContentElement(infAdic, "infCpl", informacoesAdicionais);
		}

		// Se houve criação de nós em infAdic, então adiciona este elemento como filho
		// de infNfe.
		if (!infAdic.getChildren().isEmpty()) {
			infNfe.addContent(infAdic);
		}
	}

	private void addGRespTec(Element infNfe) {
		Element infRespTec = new Element("gRespTec");
		XMLUtils.addContentElement(infRespTec, "CNPJ", "26314062000161");
		XMLUtils.addContentElement(infRespTec, "xContato", "Maria Exemplo");
		XMLUtils.addContentElement(infRespTec, "email", "contato@empresa.example");
		XMLUtils.addContentElement(infRespTec, "fone", "1100000000");

		infNfe.addContent(infRespTec);
	}

	private void addSubTo(Element infNfcom) throws Exception {
		if (this.finalidade == FinalidadeEmissao.SUBSTITUICAO) {

			// Returns at once when gSub already exists, so a repeated call adds no second block.
			if (infNfcom.getChild("gSub") != null) {
				return;
			}

			BigDecimal nuNotaOrigem = cabVO.asBigDecimalOrZero("NUNOTASUB");
			DynamicVO notaOrigem = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					new Object[] { nuNotaOrigem });
			Integer codModDocOrigem = notaOrigem.asInt("TipoOperacao.CODMODDOC");

			Element sub = new Element("gSub");

			infNfcom.addContent(sub);

			// A model 62 origin is referenced by its key. Models 21 and 22 are referenced through
			// gNF, using data from the origin's normal emission in TGFNFTMESTRE.
			if (codModDocOrigem == 62) {
				XMLUtils.addContentElement(sub, "chNFCom", notaOrigem.asString("CHAVENFCOM"));
			} else if (Arrays.asList(21, 22).contains(codModDocOrigem)) {
				Element gnf = new Element("gNF");

				String cpfCnpj = StringUtils.getNullAsEmpty(notaOrigem.asString("Empresa.CGC")).trim();
				XMLUtils.addContentElement(gnf, "CNPJ", cpfCnpj);
				XMLUtils.addContentElement(gnf, "mod", codModDocOrigem);
				// The series is left-padded to 3 digits, for example "1" becomes "001".
				XMLUtils.addContentElement(gnf, "serie", StringUtils.padl(notaOrigem.asString("SERIENOTA"), 3, '0'));
				XMLUtils.addContentElement(gnf, "nNF", notaOrigem.asBigDecimal("NUMNOTA"));

				Timestamp dtRef = NativeSql.getTimestamp("DTREF", "TGFNFTMESTRE",
						"NUNOTA = ? AND FINALIDADE = ? AND CODEMP = ?",
						new Object[] { nuNotaOrigem, TipoEmissaoNFCom.NORMAL.getCodigo(),
								getCodigoEmpresaNotaGerada() });

				XMLUtils.addContentElement(gnf, "CompetEmis", StringUtils.formatTimestamp(dtRef, "yyyyMM"));

				String hashMd5 = NativeSql.getString("MD5LINHA", "TGFNFTMESTRE",
						"NUNOTA = ? AND FINALIDADE = ? AND CODEMP = ?",
						new Object[] { nuNotaOrigem, TipoEmissaoNFCom.NORMAL.getCodigo(),
								getCodigoEmpresaNotaGerada() });
				XMLUtils.addContentElement(gnf, "hash115", hashMd5);

				sub.addContent(gnf);
			}

			String motivoSubstituicao = NativeSql.getString("CODIGO", "TGFSUB", "NUNOTA = ?",
					cabVO.asBigDecimal("NUNOTA"));

			// motSub is added last, so it follows chNFCom or gNF inside gSub.
			XMLUtils.addContentElement(sub, "motSub", motivoSubstituicao);
		}
	}

	/**
	 * Always throws, so callers never go past a missing required field.
	 */
	private static void requiredFieldException(String fieldName) throws Exception {
        throw new Exception("Campo obrigatório não informado: {fieldName}".replace("{fieldName}", fieldName));
	}

}
