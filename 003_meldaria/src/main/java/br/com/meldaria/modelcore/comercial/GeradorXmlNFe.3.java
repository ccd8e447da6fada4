package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Map;

import org.jdom.Element;

public class GeradorXmlNFe {
	
	
	/**
	 * Fixed 2 and 4 decimal places with no grouping, e.g. 1.5 becomes "1.50" and "1.5000".
	 */
	private DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
	private DecimalFormat dfValor4_en = new DecimalFormat("#0.0000", DS_POINT);
	
	private EntityFacade dwfEntityFacade;
	private InformacoesTmpXmlNFe infTmpXmlNFe;
	
	private String paramTOPNFEINTEGR;
	private boolean paramHAUNI;
	private int paramCODPAISBRASIL;
	private int paramRAZDESTINADANFE;
	
	/**
	 * Keyed by CODPROD. A missing entry means the product has no alternate tributary unit, and the
	 * tributary fields then repeat the commercial ones.
	 */
	private Map<BigDecimal,DynamicVO> cacheUnidAlternTrib;
	
	private DynamicVO parceiroVO;
	
	
	
	/**
	 * Builds the "prod" element for one item. Commercial fields (uCom, qCom, vUnCom) always come
	 * from infTmpXmlNFe, while tributary fields (uTrib, qTrib, vUnTrib) may be converted to the
	 * alternate unit.
	 */
	private Element gerarDadosDoProduto(ResultSet rsTGFCAB, ResultSet rsTGFITE,
			DynamicVO produtoVO, DynamicVO empVO) throws Exception {
		
		double qtdeNeg = 0;
		double vlrUnit = 0;
		
		String extIpi   = "";
		
		Element prodEl = new Element("prod");
		boolean isServico = "S".equals(produtoVO.asString("USOPROD"));
		DynamicVO ipiVO = null;
		if (produtoVO.asBigDecimal("CODIPI") != null)
			ipiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{produtoVO.asBigDecimal("CODIPI")});
		
		
		DynamicVO unidAlttribVO = cacheUnidAlternTrib.get(rsTGFITE.getBigDecimal("CODPROD"));
		//Verificar unidade alternativa de tributacao
		String codVol;
		String ceanTrib;
		if (unidAlttribVO == null) {
			qtdeNeg = infTmpXmlNFe.qdteNeg;
			vlrUnit = infTmpXmlNFe.vlrUnit;
			codVol = infTmpXmlNFe.codVol;
			if (StringUtils.getNullAsEmpty(rsTGFITE.getString("GTINTRIBNFE")).equals(""))			
				ceanTrib = !paramHAUNI && (produtoVO.asInt("TIPGTINNFE") == 2) ? produtoVO.asString("REFERENCIA") : "";
			else
				ceanTrib = rsTGFITE.getString("GTINTRIBNFE");
			
		} else {
			// Converts only when the alternate unit differs from the commercial unit and its
			// factor is not 1. Example with "D" and QUANTIDADE 12: QTDNEG 24 gives qTrib 2.0000,
			// and VLRUNIT 1.50 gives vUnTrib 18.0000, so 24 x 1.50 = 2 x 18 = 36 and the item
			// total is kept.
			if (!unidAlttribVO.asString("CODVOL").equals(infTmpXmlNFe.codVol) && (unidAlttribVO.asDouble("QUANTIDADE")!=1)) {
				if ("D".equals(unidAlttribVO.asString("DIVIDEMULTIPLICA"))) {
					qtdeNeg = BigDecimalUtil.getRoundedDouble(rsTGFITE.getDouble("QTDNEG") / unidAlttribVO.asDouble("QUANTIDADE") , 4);
					vlrUnit = BigDecimalUtil.getRoundedDouble(rsTGFITE.getDouble("VLRUNIT") * unidAlttribVO.asDouble("QUANTIDADE") , 4);
				} else {
					qtdeNeg = BigDecimalUtil.getRoundedDouble(rsTGFITE.getDouble("QTDNEG") * unidAlttribVO.asDouble("QUANTIDADE") , 4);
					vlrUnit = BigDecimalUtil.getRoundedDouble(rsTGFITE.getDouble("VLRUNIT") / unidAlttribVO.asDouble("QUANTIDADE") , 4);
				}
			} else {
				qtdeNeg = infTmpXmlNFe.qdteNeg;
				vlrUnit = infTmpXmlNFe.vlrUnit;
			}
			// uTrib comes from the alternate unit even when no conversion happened. An empty code
			// becomes "".
			codVol = StringUtils.getEmptyAsNull(unidAlttribVO.asString("CODVOL")) == null ? "" : unidAlttribVO.asString("CODVOL"); 
			if (StringUtils.getNullAsEmpty(rsTGFITE.getString("GTINTRIBNFE")).equals(""))	
				ceanTrib = (unidAlttribVO.asInt("TIPGTINNFE") == 3 ) ? unidAlttribVO.asString("CODBARRA") : "";
			else
				ceanTrib = rsTGFITE.getString("GTINTRIBNFE");
		}

		String ncm;
		// Keeps only the first 8 characters after padding. The CODFISIPI fallback below is used
		// only when the product has no NCM, and it is not trimmed.
		ncm = produtoVO.asString("NCM") != null ? StringUtils.padl(produtoVO.asString("NCM"), 8).substring(0, 8).trim() : "";
		if ((ipiVO != null)	&& (ncm.equals(""))) {
			ncm = ipiVO.asString("CODFISIPI") != null ? StringUtils.padl(ipiVO.asString("CODFISIPI"), 8).substring(0, 8) : "";
		}
		String codGenero = produtoVO.asBigDecimal("CODGENERO") == null ? "" : produtoVO.asBigDecimal("CODGENERO").toString();
		
		String cEAN = "";
		String cProd = "";
		// PRODUTONFE on the item wins. Otherwise, with paramHAUNI a non-empty REFERENCIA is used,
		// and CODPROD is the last resort.
		if (StringUtils.getNullAsEmpty(rsTGFITE.getString("PRODUTONFE")).equals("")) {
    		if (paramHAUNI) {
    			if (StringUtils.getNullAsEmpty(produtoVO.asString("REFERENCIA")).equals("")) {
    				cProd = produtoVO.asBigDecimalOrZero("CODPROD").toString();
    			} else {
    				cProd = produtoVO.asString("REFERENCIA");
    			}
    		} else {
    			cProd = produtoVO.asBigDecimalOrZero("CODPROD").toString();
    		}
		} else {
			cProd = rsTGFITE.getString("PRODUTONFE");
		}
		
		XMLUtils.addContentElement(prodEl, "cProd", cProd);		

		// GTINNFE on the item wins. REFERENCIA is used only when paramHAUNI is off and TIPGTINNFE
		// is 2; otherwise cEAN is "".
		if (StringUtils.getNullAsEmpty(rsTGFITE.getString("GTINNFE")).equals("")) {
			cEAN = !paramHAUNI && (produtoVO.asInt("TIPGTINNFE") == 2) ? produtoVO.asString("REFERENCIA") : "";
		} else {
			cEAN = rsTGFITE.getString("GTINNFE");
		}
		
		//Quando o parametro da empresa do liquido no item estiver indicado como 'S' enviamos como valor total do item
		//o valor total menos os descontos (VLRDESC e VLRREPRED), caso esse parâmetro
		//esteja como 'N' enviamos os valores totais sem desmenbrar os descontos.
		
		double dbovProd = 0;
		double dbovDesc = 0;
		// Example: VLRTOT 100, VLRDESC 10, VLRREPRED 5. With "S", vProd is 85.00 and no vDesc is
		// sent. Otherwise vProd is 100.00 and vDesc is 15.00.
		if(StringUtils.getNullAsEmpty(empVO.asString("EmpresaFinanceiro.VLRLIQITEMNFE")).equals("S")) {
			dbovProd = rsTGFITE.getDouble("VLRTOT") - rsTGFITE.getDouble("VLRDESC") - rsTGFITE.getDouble("VLRREPRED");
			dbovDesc = 0;
		} else {
			dbovProd = rsTGFITE.getDouble("VLRTOT");
			dbovDesc = rsTGFITE.getDouble("VLRDESC") + rsTGFITE.getDouble("VLRREPRED");
		}

		
		XMLUtils.addContentElement(prodEl, "cEAN", cEAN);
		XMLUtils.addContentElement(prodEl, "xProd", ComercialNFEUtils.trocaCaracterPorEspaco(produtoVO.asString("DESCRPROD")));
		// NCM, EXTIPI and genero are written only for items whose USOPROD is not "S".
		if (!isServico) {
			if (!"".equals(ncm)) {
				XMLUtils.addContentElement(prodEl, "NCM", ComercialNFEUtils.trocaCaracterPorEspaco(ncm));	
			}
			
			// EXTIPI is "00" when there is no IPI record or CODEXNCM is zero. Otherwise extIpi
			// stays empty and the tag is left out.
			if (ipiVO == null || ipiVO.asInt("CODEXNCM") == 0) {
				extIpi = "00";
			}
			if (!"".equals(extIpi)) {
				XMLUtils.addContentElement(prodEl, "EXTIPI", ComercialNFEUtils.trocaCaracterPorEspaco(extIpi));
			}		
			if (!"".equals(codGenero)) {
				XMLUtils.addContentElement(prodEl, "genero", ComercialNFEUtils.trocaCaracterPorEspaco(codGenero));
			}
			
		}
		XMLUtils.addContentElement(prodEl, "CFOP", StringUtils.stringZero(rsTGFITE.getInt("CODCFO"), 4));
		
		// Uses the commercial values as they are, not the converted tributary values computed
		// above.
		XMLUtils.addContentElement(prodEl, "uCom", infTmpXmlNFe.codVol);
		XMLUtils.addContentElement(prodEl, "qCom", dfValor4_en.format(infTmpXmlNFe.qdteNeg));
		XMLUtils.addContentElement(prodEl, "vUnCom", dfValor4_en.format(infTmpXmlNFe.vlrUnit));	
		XMLUtils.addContentElement(prodEl, "vProd", dfValor2_en.format(dbovProd));
		
		XMLUtils.addContentElement(prodEl, "cEANTrib", ceanTrib);
		XMLUtils.addContentElement(prodEl, "uTrib", codVol);
		
		XMLUtils.addContentElement(prodEl, "qTrib", dfValor4_en.format(qtdeNeg));
		XMLUtils.addContentElement(prodEl, "vUnTrib", dfValor4_en.format(vlrUnit));
		
		double vFrete = 0;
		double vSeg = 0;
			
		if (vFrete > 0) {
			XMLUtils.addContentElement(prodEl, "vFrete", dfValor2_en.format(vFrete));
		}
		if (vSeg > 0) {
			XMLUtils.addContentElement(prodEl, "vSeg", dfValor2_en.format(vSeg));
		}
		// Written only when positive, so never with VLRLIQITEMNFE = "S", because the discount is
		// already inside vProd then.
		if (dbovDesc > 0) {
			XMLUtils.addContentElement(prodEl, "vDesc", dfValor2_en.format(dbovDesc));
		}
			
		
		
		//informacoes de importacao
		gerarInformacoesImportacao(rsTGFITE, prodEl);
		
		//informacoes de Veiculos Novos
		Element informacoesVeiculosNovosEl = gerarInformacoesVeiculosNovos(rsTGFCAB, produtoVO);
		if (informacoesVeiculosNovosEl != null) {
			prodEl.addContent(informacoesVeiculosNovosEl);
		}
		//informacoes de medicamentos
		Element InformacoesMedicamentoEl = gerarInformacoesMedicamento(rsTGFCAB, rsTGFITE, produtoVO);
		if (InformacoesMedicamentoEl != null) {
			prodEl.addContent(InformacoesMedicamentoEl);
		}
		
		//informacoes de combustivel
		Element informacoesCombustivelEl = gerarInformacoesCombustivel(rsTGFITE, produtoVO);
		if (informacoesCombustivelEl != null) {
			prodEl.addContent(informacoesCombustivelEl);
		}
		
		return prodEl;
	}
	
	
	/**
	 * Builds "dest". A transfer with no partner and a negotiating company describes that company.
	 * Every other case describes parceiroVO, with the identification possibly replaced by the
	 * emitting company.
	 */
	private Element gerarDest(ResultSet rsTGFCAB, DynamicVO empVO) throws Exception {
		
		Element destEl = new Element("dest");
		Element enderDestEl = new Element("enderDest");
		
		if ("T".equals(rsTGFCAB.getString("TIPMOV")) && 
			(rsTGFCAB.getInt("CODPARC") == 0) &&
			(rsTGFCAB.getInt("CODEMPNEGOC") != 0) ) {
			
			DynamicVO empVONegoc = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{rsTGFCAB.getBigDecimal("CODEMPNEGOC")});
			
			String nomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(empVONegoc.asString("Cidade.NOMECID"));
			String nomeBai = ComercialNFEUtils.trocaCaracterPorEspaco(empVONegoc.asString("Bairro.NOMEBAI"));
			String nomeEnd = empVONegoc.asString("Endereco.TIPO")+" "+ComercialNFEUtils.trocaCaracterPorEspaco(empVONegoc.asString("Endereco.NOMEEND"));
			
			String telefone = StringUtils.getEmptyAsNull(empVONegoc.asString("TELEFONE")) == null ? "" : empVONegoc.asString("TELEFONE");
			telefone = prepararTelefone(telefone);
			
			String nome = prepararRazaoSocial(paramRAZDESTINADANFE, empVONegoc.asString("RAZAOSOCIAL"), empVONegoc.asString("NOMEFANTASIA"));
			// Names are capped at 60 characters before character replacement, e.g. a 75-character
			// name keeps its first 60.
			nome = ComercialNFEUtils.trocaCaracterPorEspaco( (nome.length() >= 60 ? nome.substring(0, 60) : nome) );
			String IE = StringUtils.getEmptyAsNull(empVONegoc.asString("INSCESTAD")) == null ? "" : empVONegoc.asString("INSCESTAD");
			IE = nroPuroIE(IE, "DEST"); 
			String cpl = StringUtils.getEmptyAsNull(empVONegoc.asString("COMPLEMENTO")) == null ? "" : empVONegoc.asString("COMPLEMENTO");
			cpl = ComercialNFEUtils.trocaCaracterPorEspaco(cpl);
			
			XMLUtils.addContentElement(destEl, "CNPJ", empVONegoc.asString("CGC"));
			XMLUtils.addContentElement(destEl, "xNome", nome.trim());
			
			XMLUtils.addContentElement(enderDestEl, "xLgr", nomeEnd.trim());
			XMLUtils.addContentElement(enderDestEl, "nro", StringUtils.getEmptyAsNull(empVONegoc.asString("NUMEND")) == null ? "" : empVONegoc.asString("NUMEND"));
			if (!"".equals(cpl))
				XMLUtils.addContentElement(enderDestEl, "xCpl", cpl);
			XMLUtils.addContentElement(enderDestEl, "xBairro", nomeBai);
			XMLUtils.addContentElement(enderDestEl, "cMun", empVONegoc.asInt("Cidade.CODMUNFIS"));
			XMLUtils.addContentElement(enderDestEl, "xMun", nomeCid);
			XMLUtils.addContentElement(enderDestEl, "UF", empVONegoc.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(enderDestEl, "CEP", nroPuro(empVONegoc.asString("CEP")));
			XMLUtils.addContentElement(enderDestEl, "cPais", StringUtils.stringZero(empVONegoc.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4));
			XMLUtils.addContentElement(enderDestEl, "xPais", ComercialNFEUtils.trocaCaracterPorEspaco(empVONegoc.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")));
			if (!"".equals(telefone))
				XMLUtils.addContentElement(enderDestEl, "fone", telefone);

			destEl.addContent(enderDestEl);
			
			
			XMLUtils.addContentElement(destEl, "IE", IE);
			String isUF = "";
			if (!"".equals(isUF.trim()))
				XMLUtils.addContentElement(destEl, "ISUF", isUF);
			
		} else {
		
			String lblCNPJ;
			String CNPJ;
			// When paramCODPAISBRASIL is nonzero and the partner's country differs from it,
			// CPF/CNPJ is sent empty. A zero parameter turns this check off.
			if ("F".equals(parceiroVO.asString("TIPPESSOA"))) {
				lblCNPJ = "CPF";
				if ((paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != paramCODPAISBRASIL)) {
					CNPJ = "";
				} else {
					CNPJ = parceiroVO.asString("CGC_CPF");
				}
			} else {
				lblCNPJ = "CNPJ";
				if ((paramCODPAISBRASIL != 0) && (parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAIS") != paramCODPAISBRASIL)) {
					CNPJ = "";
				} else {
					CNPJ = parceiroVO.asString("CGC_CPF");
				}
			}
			
			
			String nomeCid = ComercialNFEUtils.trocaCaracterPorEspaco(parceiroVO.asString("Cidade.NOMECID"));
			String nomeBai = ComercialNFEUtils.trocaCaracterPorEspaco(parceiroVO.asString("Bairro.NOMEBAI"));
			String nomeEnd = parceiroVO.asString("Endereco.TIPO")+" "+ComercialNFEUtils.trocaCaracterPorEspaco(parceiroVO.asString("Endereco.NOMEEND"));
			
			String telefone = prepararTelefone(parceiroVO.asString("TELEFONE"));
			
			String nome = prepararRazaoSocial(paramRAZDESTINADANFE, parceiroVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
			nome = ComercialNFEUtils.trocaCaracterPorEspaco( (nome.length() >= 60 ? nome.substring(0, 60) : nome) );
			String IE = parceiroVO.asString("IDENTINSCESTAD");
			IE = nroPuroIE(IE, "DEST"); 
			// The IE is reduced to digits before prepararIdentInscEstad sees it.
			IE = prepararIdentInscEstad("DEST", IE, rsTGFCAB.getBigDecimal("NUNOTA"), parceiroVO);
			String cpl = parceiroVO.asString("COMPLEMENTO") == null ? "" : parceiroVO.asString("COMPLEMENTO");
			cpl = ComercialNFEUtils.trocaCaracterPorEspaco(cpl);
			String cep = nroPuro(parceiroVO.asString("CEP"));
					
			
			// paramTOPNFEINTEGR is matched as a comma-delimited list, and the code is wrapped in
			// commas so "12" does not match "112". The first and last entries match only if the
			// list itself starts and ends with a comma. On a match, CNPJ, IE and name switch to
			// the emitting company, but the address stays the partner's.
			if ((paramTOPNFEINTEGR.indexOf(","+rsTGFCAB.getString("CODTIPOPER")+",")>-1)) {
				lblCNPJ = "CNPJ";
				CNPJ = empVO.asString("CGC");
				IE = nroPuroIE(empVO.asString("INSCESTAD"), "DEST"); 
				// The partner's NOMEPARC is still passed as the alternative name here.
				nome = prepararRazaoSocial(paramRAZDESTINADANFE, empVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
				nome = ComercialNFEUtils.trocaCaracterPorEspaco( (nome.length() >= 60 ? nome.substring(0, 60) : nome) );
			}
			
			
			XMLUtils.addContentElement(destEl, lblCNPJ, CNPJ);		
			XMLUtils.addContentElement(destEl, "xNome", nome.trim());		
			
			XMLUtils.addContentElement(enderDestEl, "xLgr", nomeEnd.trim());
			XMLUtils.addContentElement(enderDestEl, "nro", StringUtils.getEmptyAsNull(parceiroVO.asString("NUMEND")) == null ? "" : parceiroVO.asString("NUMEND"));
			if (!"".equals(cpl))
				XMLUtils.addContentElement(enderDestEl, "xCpl", cpl);
			XMLUtils.addContentElement(enderDestEl, "xBairro", nomeBai);
			XMLUtils.addContentElement(enderDestEl, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
			XMLUtils.addContentElement(enderDestEl, "xMun", nomeCid);	
			XMLUtils.addContentElement(enderDestEl, "UF", StringUtils.getEmptyAsNull(parceiroVO.asString("Cidade.UnidadeFederativa.UF")) == null ? "" : parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			// For a partner, CEP is left out when empty. The company branch above always writes
			// it.
			if (!"".equals(cep))
				XMLUtils.addContentElement(enderDestEl, "CEP", cep);
			XMLUtils.addContentElement(enderDestEl, "cPais",  StringUtils.stringZero(parceiroVO.asInt("Cidade.UnidadeFederativa.Pais.CODPAISFIS"), 4));
			XMLUtils.addContentElement(enderDestEl, "xPais", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getEmptyAsNull(parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")) == null ? "" : parceiroVO.asString("Cidade.UnidadeFederativa.Pais.DESCRICAO")));
			if (!"".equals(telefone))
				XMLUtils.addContentElement(enderDestEl, "fone", telefone);
			
			destEl.addContent(enderDestEl);
			
			XMLUtils.addContentElement(destEl, "IE", IE);
			
			// ISUF is written only when the partner has a ComplementoParc with a non-blank
			// CODSUFRAMA.
			DynamicVO cplParcVO = parceiroVO.asDymamicVO("ComplementoParc");
			if (cplParcVO!=null) {
				String isUF = cplParcVO.asString("CODSUFRAMA");
				if ((isUF != null) && (!"".equals(isUF.trim()))) {
					XMLUtils.addContentElement(destEl, "ISUF", isUF);
				}
			}
		}
		return destEl;
	}
	
	
	
}
