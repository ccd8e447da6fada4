package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

/**
 * Builds pieces of the fiscal-document XML (EPEC event, dest indicators, autXML). Every builder
 * reads the instance fields (rsetTGFCAB, tipoOperacaoVO, parceiroVO, empresaVO, dwfFacade, jdbc),
 * so these must be set before any call.
 */
public class GeradorXmlCFe {
    /**
     * Two fixed decimals with DecimalFormat's default HALF_EVEN rounding, e.g. 1234.5 gives
     * "1234.50" and 0.125 gives "0.12".
     */
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);

	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private boolean paramUsaInfImpXmlNFeParaEpec;
	private String paramNATTITNAONOT;
	private ResultSet rsetTGFCAB;
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;
	private EntityFacade dwfFacade;
	private JdbcWrapper jdbc;
    private boolean ehVersaoNFe3 = false;
    private boolean ehNFCe = false;
    
    
    private static class DadosAdquirenteNFCe {
    	private String nome;
        private String tagCgc;
        private String cpfCnpj;

    }
	
	/**
	 * Monta o XML do pedido de autorização em modo de Contingência EPEC
	 */
	private Element gerarXmlEpec(BigDecimal numeroUnico, ChaveNFe chaveNFe, Empresa empresa,  DynamicVO empresaNegociacaoVO, Timestamp dhEmiss, ModeloDocumento modeloDocumento, String fusoEmissEpec, Element xmlNFe) throws Exception {
		BigDecimal seqEvento = BigDecimal.ONE;
		// SP NFC-e EPEC differs in three ways: cOrgao comes from the company's UF code, dest IE is
		// never written, and vNF/vICMS go directly under detEvento with no vST.
		boolean ehEpecNfceSP = modeloDocumento != null && modeloDocumento.codigo == 65 && "SP".equals(empresa.uf);
		Element eventoElem = new Element("evento");
		eventoElem.setAttribute("versao", "1.00");

		Element infEventoElem = new Element("infEvento");
		eventoElem.addContent(infEventoElem);

		String codEvento = "110140";
		StringBuilder idBuf = new StringBuilder();
		// Id is "ID" + event code + access key + sequence padded to two digits, so sequence 1 ends
		// the Id in "01". codEvento is reused for tpEvento, which keeps the two values matching.
		idBuf.append("ID").append(codEvento).append(chaveNFe.getChave()).append(StringUtils.stringZero(seqEvento, 2));
		infEventoElem.setAttribute("Id", idBuf.toString());

		if (ehEpecNfceSP) {
			XMLUtils.addContentElement(infEventoElem, "cOrgao", empresa.ufIbge);
		} else {
			XMLUtils.addContentElement(infEventoElem, "cOrgao", "91");
		}
		XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);

		// Only an 11-character document (after trim) is sent as CPF. Anything else, empty
		// included, goes as CNPJ, and the untrimmed value is written.
		if (StringUtils.getNullAsEmpty(empresa.cgc).trim().length() == 11) {
			XMLUtils.addContentElement(infEventoElem, "CPF", empresa.cgc);
		} else {
			XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);
		}

		XMLUtils.addContentElement(infEventoElem, "chNFe", chaveNFe.getChave());

		// Without dhEmiss the current time for the UF is used. fusoEmissEpec is taken only when
		// dhEmiss is also given, so a supplied offset is never paired with the generated time.
		Timestamp dhEvento = dhEmiss != null ? dhEmiss : new Timestamp(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
		String fusoEvento = (dhEmiss != null && fusoEmissEpec != null) ? fusoEmissEpec : NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);

		SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		// The offset is appended as is. The same string is reused for dhEmi, so dhEvento and dhEmi
		// are always equal.
		String data = formatDhEventoFormat.format(dhEvento) + fusoEvento;
		XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

		XMLUtils.addContentElement(infEventoElem, "tpEvento", codEvento);

		XMLUtils.addContentElement(infEventoElem, "nSeqEvento", "1");

		XMLUtils.addContentElement(infEventoElem, "verEvento", "1.00");

		Element detEventoElem = new Element("detEvento");
		detEventoElem.setAttribute("versao", "1.00");
		XMLUtils.addContentElement(detEventoElem, "descEvento", "EPEC");
		XMLUtils.addContentElement(detEventoElem, "cOrgaoAutor", empresa.ufIbge);
		XMLUtils.addContentElement(detEventoElem, "tpAutor", "1");

		// A null or empty parameter falls back to "1.0" before modificaStrVersao is applied.
		String versionId = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
		if(versionId == null) {
			versionId = "1.0";
		}
		
		versionId = ComercialNFEUtils.modificaStrVersao(versionId);
		XMLUtils.addContentElement(detEventoElem, "verAplic", versionId);
		
		XMLUtils.addContentElement(detEventoElem, "dhEmi", data);

		// "0" only when ATUALLIVFIS is "E". Any other value, null included, gives "1".
		XMLUtils.addContentElement(detEventoElem, "tpNF", "E".equals(tipoOperacaoVO.asString("ATUALLIVFIS")) ? "0" : "1");

		// Reloads the header by numeroUnico. The local empresaVO shadows the field, so IE comes
		// from the note's company, not from this.empresaVO.
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroUnico);
		DynamicVO empresaVO = (DynamicVO) cabVO.getProperty("Empresa");

		XMLUtils.addContentElement(detEventoElem, "IE", empresaVO.asString("INSCESTAD"));

		/* Elemento <dest> */
		Element det = new Element("dest");
		if (empresaNegociacaoVO != null) {			
			XMLUtils.addContentElement(det, "UF", empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF"));
			// The negotiation company's CGC is always tagged CNPJ.
			XMLUtils.addContentElement(det, "CNPJ", empresaNegociacaoVO.asString("CGC"));
			if (!ehEpecNfceSP && StringUtils.getEmptyAsNull(empresaNegociacaoVO.asString("INSCESTAD")) != null) {
				XMLUtils.addContentElement(det, "IE", empresaNegociacaoVO.asString("INSCESTAD"));
			}
		}else {
			XMLUtils.addContentElement(det, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));
			// The default NFC-e partner needs acquirer data. A missing tag or number stops the
			// build with CORE_E01583.
			if (ehParceiroPadraoNFCe()) {
			    DadosAdquirenteNFCe adquirente = getDadosAdquirenteNFCe();
	            if (adquirente == null || StringUtils.isEmpty(adquirente.tagCgc) || StringUtils.isEmpty(adquirente.cpfCnpj)) {
	            	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01583", new Exception("O CPF/CNPJ Adquirente não foi informado."));
	            }
				XMLUtils.addContentElement(det, adquirente.tagCgc, adquirente.cpfCnpj);
			} else {
				String tagCpfCnpj = "F".equals(parceiroVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
				// For a partner that is not Brazilian, the CPF/CNPJ tag is still added, but with a
				// null value.
				String cpfCnpf = ehParceiroBrasileiro(parceiroVO) ? parceiroVO.asString("CGC_CPF") : null;
				XMLUtils.addContentElement(det, tagCpfCnpj, cpfCnpf);
			}
			if (!ehEpecNfceSP) {
				String inscricaoEst = StringUtils.getEmptyAsNull(parceiroVO.asString("IDENTINSCESTAD"));
				// IE is left out when empty, when it is "ISENTO" in any case, or for a natural
				// person (TIPPESSOA "F") classified "C".
				if (inscricaoEst != null && !"ISENTO".equalsIgnoreCase(inscricaoEst)) {
                    boolean pessoaFisicaNaoContribuinte = "F".equals(parceiroVO.asString("TIPPESSOA")) && "C".equals(parceiroVO.asString("CLASSIFICMS"));
                    if (!pessoaFisicaNaoContribuinte) {
                    	XMLUtils.addContentElement(det, "IE", inscricaoEst);
                    }
				}
			}
		}
		detEventoElem.addContent(det);

		BigDecimal valorIcms = BigDecimal.ZERO;
		BigDecimal valorIcmsST = BigDecimal.ZERO;
		// Both paths reduce to the same header formula when the XML lacks the nodes. Nulls count
		// as zero, e.g. VLRICMS 100.00 and VLRREPREDTOT 15.00 give vICMS 85.00.
		if (paramUsaInfImpXmlNFeParaEpec) {
			valorIcms = getIcmsToXmlNFe(xmlNFe);
			valorIcmsST = getIcmsSTToXmlNFe(xmlNFe);
		} else {
			valorIcms = BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRICMS")).subtract(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRREPREDTOT")));
			valorIcmsST = BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRSUBST")).subtract(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRSTFCPINT")));
		}

		// VLRNOTA is not null-guarded here, unlike the tax columns.
		BigDecimal valorTotalNota = getValorTotalRetidosParaEpec().add(rsetTGFCAB.getBigDecimal("VLRNOTA"));
        if (ehEpecNfceSP) {
        	XMLUtils.addContentElement(detEventoElem, "vNF", dfValor2_en.format(valorTotalNota));
            XMLUtils.addContentElement(detEventoElem, "vICMS", dfValor2_en.format(valorIcms));
        } else {
        	XMLUtils.addContentElement(det, "vNF", dfValor2_en.format(valorTotalNota));
            XMLUtils.addContentElement(det, "vICMS", dfValor2_en.format(valorIcms));
            XMLUtils.addContentElement(det, "vST", dfValor2_en.format(valorIcmsST));
        }
		infEventoElem.addContent(detEventoElem);

		return eventoElem;
	}

	/**
	 * Any failure (missing infNFe/total/ICMSTot, missing text, unparseable number) falls back to
	 * the header values.
	 */
	private BigDecimal getIcmsToXmlNFe(Element xmlNFe) throws SQLException {
		try {
			Element infNFeElement = SimpleXPath.selectSingleNode(xmlNFe, ".//infNFe");
			Element totalElement = SimpleXPath.selectSingleNode(infNFeElement, ".//total");
			Element icmsTotElement = SimpleXPath.selectSingleNode(totalElement, ".//ICMSTot");
			return new BigDecimal(SimpleXPath.getNodeText(icmsTotElement, "vICMS"));
		} catch (Exception e) {
			return BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRICMS")).subtract(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRREPREDTOT")));
		}
	}
	
	private BigDecimal getIcmsSTToXmlNFe(Element xmlNFe) throws SQLException {
		try {
			Element infNFeElement = SimpleXPath.selectSingleNode(xmlNFe, ".//infNFe");
			Element totalElement = SimpleXPath.selectSingleNode(infNFeElement, ".//total");
			Element icmsTotElement = SimpleXPath.selectSingleNode(totalElement, ".//ICMSTot");
			return new BigDecimal(SimpleXPath.getNodeText(icmsTotElement, "vST"));
		} catch (Exception e) {
			return BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRSUBST")).subtract(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("VLRSTFCPINT")));
		}
	}
	
	/**
	 * select walks rows in insertion order. A null criteria accepts every row. It stops early once
	 * doOperation returns false, and getResult is always returned, even with no rows.
	 */
	private static class InMemoryDataSet<T> { //Simulador de base de dados em memória

		interface Criteria<T> { // Usado para criar um critério de selecao de dados
			boolean aceptRow(T row);
		}

		interface Operation<T> { // Usado para operar na base de dados
			/**
			 * @return false caso nao seja para continuar, ou seja, o resultado final ja foi alcancado.
			 */
			boolean doOperation(T row);
			Object getResult();
		}

		Collection<T> rows = new ArrayList<T>();

		public void add(T objt) {
			rows.add(objt);
		}

		public void clear() {
			rows.clear();
		}

		public Object select(Criteria<T> criteria, Operation<T> operation) {
			Iterator<T> ite = rows.iterator();
			while (ite.hasNext()) {
				T row = ite.next();
				if (criteria == null || criteria.aceptRow(row)) {
					if (!operation.doOperation(row)) {
						break;
					}
				}					
			}
			return operation.getResult();
		}
	}

	/**
	 * classe usada para proporcionalizar a redução da base do simples, mediante a base do pis e cofins
	 */
    private static class ResumoTGFDIN {
    	private double maxAliqSimplesNacional;
    	private double totalIcmsSimplesNacional;
    	private boolean temSimplesNacional;
    	private BigDecimal totalVlrRepRed;
    	private boolean pisJaProporcionalizado;
    	private BigDecimal totalVlrDesonPisCofins;
    }
	/**
	 * Classe para guardar os totais dos tributos do item.
	 */
	private static class TotaisItem {

		private double valorTotalTributos;

		private double valorTotalNacTrib;

		private double valorTotalFedNacionalTrib;

		private double valorTotalFedImportadoTrib;

		private double valorTotalEstTrib;

		private double valorTotalMunTrib;

		private double valorTotalImpTrib;

		private double percValorNacTrib;

		private double percValorFedNacionalTrib;

		private double percValorFedImportadoTrib;

		private double percValorEstTrib;

		private double percValorMunTrib;

		private double percValorImpTrib;

	}
	
	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		return buildDataHoraTimeZone(dt,null);
	}

	/**
	 * The date part comes from dt and the time of day from hr, plus the UF offset. For example, dt
	 * on any day with hr at 14:05:30 yields that day at 14:05:30.
	 */
	private String buildDataHoraTimeZone(Timestamp dt, Timestamp hora) throws Exception {
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
		Timestamp hr = null;

		if(hora == null){
			hr = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));
		}else{
			hr = NfeTimeZone.getInstance().applyTimeZoneTo(hora, uf);
			Timestamp horaAtual = new Timestamp(NfeTimeZone.getInstance().getTimeByUf(uf));

			// Keeps the later of the adjusted hora and the current UF time, so the emitted time is
			// never earlier than now.
			if(horaAtual.getTime() > hr.getTime()){
				hr = horaAtual;
			}
		}
		
		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());
		
		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));

		return yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis())) + NfeTimeZone.getInstance().getTimeZoneByUf(uf);
	}

	/**
	 * indIEDest is "9" for a foreign partner, NFC-e or classification "C". It is "2" when the IE
	 * is empty or contains "ISENTO", and "1" otherwise, with the IE written. Before version 3 the
	 * IE is written unconditionally.
	 */
	private void addIndicadorIEDestinatario(Element dest, boolean estrangeiro, String inscricaoEstadual) throws Exception {
	    if (ehVersaoNFe3) {
	        String indIEDest = "1";
	        if (estrangeiro || ehNFCe || "C".equals(ImpostosHelpper.getClassifICMSEmp(empresaVO.asBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO))) {
	            indIEDest = "9";
	        } else if (StringUtils.isEmpty(inscricaoEstadual) || inscricaoEstadual.toUpperCase().indexOf("ISENTO") > -1) {
                indIEDest = "2";
	        }
	        XMLUtils.addContentElement(dest, "indIEDest", indIEDest);
	        if ("1".equals(indIEDest)) {
                XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
	        } else if ("9".equals(indIEDest) && StringUtils.isNotEmpty(inscricaoEstadual) && inscricaoEstadual.toUpperCase().indexOf("ISENTO") == -1 && !estrangeiro && !ehNFCe) {
                XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
	        }
	    } else {
	        XMLUtils.addContentElement(dest, "IE", inscricaoEstadual);
	    }
	}

	/**
	 * The CFOP's first digit decides: 1/5 gives "1", 2/6 gives "2", 3/7 gives "3". For example
	 * 5102 gives "1" and 6108 gives "2". Values outside these ranges return null.
	 */
	private String getIndicadorDestinoOperacao(int cfop) throws Exception {
		if (((cfop >= 1000) && (cfop <= 1999)) || ((cfop >= 5000) && (cfop <= 5999))) {
			return "1";
		}

		if (((cfop >= 2000) && (cfop <= 2999)) || ((cfop >= 6000) && (cfop <= 6999))) {
			return "2";
		}

		if (((cfop >= 3000) && (cfop <= 3999)) || ((cfop >= 7000) && (cfop <= 7999))) {
			return "3";
		}

		return null;
	}

	/**
	 * The parameter must be non-null. Entries that fail to parse are dropped, e.g. "1, x,3" gives
	 * [1, 3].
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		String[] nats = this.paramNATTITNAONOT.split(",");
		for (String nat : nats) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception e) {
				// numero invalido, ignora...
			}
		}
		return result;
	}

	/**
	 * vide indicador consumidor final da documentação do XML da NFe
	 */
	private String getIndConsumidorFinal() throws Exception {
		// Empty for versions before 3. Otherwise "1" for NFC-e or classification "C" or "X", else
		// "0".
		String result = "";
        if (ehVersaoNFe3) {
            result = ehNFCe || Arrays.asList("C","X").contains(ImpostosHelpper.getClassifICMSEmp(empresaVO.asBigDecimal("CODEMP"), this.tipoOperacaoVO, this.parceiroVO)) ?
                     "1" : "0";
        }
		return result;
	}

    /**
     * Emits at most 10 autXML entries in total. The accountant comes first, then the per-note
     * authorizations, then the partner's own list fills the remaining slots. The recipient's own
     * document is skipped.
     */
    private void addAutXML(Element infNfe) throws Exception {
        List<String> cgcList = new ArrayList<>();
        int contador = 0;
        String cnpjDestinatario = StringUtils.getNullAsEmpty(parceiroVO.asString("CGC_CPF")).trim();
        if (existeParceiroAutorizadoAoAcessoXMLNFe()) {
            contador = montarAutXMLDeParceiroAutorizado(infNfe, cnpjDestinatario, cgcList);
        } else {
            Element autXML = null;
            String tagCpfCnpj = "CPF";
            String valCpfCnpj = "";
            if (empresaVO.asBoolean("EmpresaFinanceiro.ENVRESPCONTNFE")) {
                if (empresaVO.asBigDecimalOrZero("EmpresaFinanceiro.CODPARCCTB").doubleValue() != 0 && StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF"))) {
                    valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF");
                    if (!"F".equals(empresaVO.asString("EmpresaFinanceiro.Parceiro.TIPPESSOA"))) {
                        tagCpfCnpj = "CNPJ";
                    }
                } else if (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR"))) {
                    valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR");
                }
                if (StringUtils.isNotEmpty(valCpfCnpj) && !cnpjDestinatario.equals(valCpfCnpj) && !cgcList.contains(valCpfCnpj)) {
                    autXML = new Element("autXML");
                    XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
                    infNfe.addContent(autXML);
                    contador++;
                }
            }
            // A failure while reading per-note authorizations is printed and ignored. Entries
            // already added stay in infNfe.
            try {
                JapeWrapper autorizadosDAO = JapeFactory.dao("AutorizacaoXmlNFe");
                JapeWrapper parceirosDAO = JapeFactory.dao("Parceiro");
                Collection<DynamicVO> autorizadosVOs = autorizadosDAO.find("NUNOTA = " + rsetTGFCAB.getBigDecimal("NUNOTA"));
                for (DynamicVO autorizacaoVO : autorizadosVOs) {
                    if (contador >= 10) {
                        break;
                    }
                    // The note's own partner is never added as an authorized party.
                    if (parceiroVO.asBigDecimal("CODPARC").compareTo(autorizacaoVO.asBigDecimal("CODPARC")) != 0) {
                        DynamicVO parceiroAutorizadoVO = parceirosDAO.findOne("CODPARC = " + autorizacaoVO.asBigDecimal("CODPARC"));
                        valCpfCnpj = parceiroAutorizadoVO.asString("CGC_CPF");
                        tagCpfCnpj = "F".equals(parceiroAutorizadoVO.asString("TIPPESSOA")) ? "CPF" : "CNPJ";
                        if (StringUtils.isNotEmpty(valCpfCnpj) && !cnpjDestinatario.equals(valCpfCnpj) && !cgcList.contains(valCpfCnpj)) {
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
        if (contador < 10) {
            addAutorizadosXMLParceiro(10 - contador, infNfe, cgcList);
        }
    }

	private void addAutorizadosXMLParceiro(int qtdLoop, Element infNfe, List<String> cgcList) throws Exception {
		NativeSql queGetAutXmlParc = null;
		ResultSet rsGetAutXmlParc = null;
		try {
			queGetAutXmlParc = new NativeSql(jdbc, this.getClass(), "sql/GeradorXmlCFe_queParceiroAutXmlNFe.sql");
			queGetAutXmlParc.setNamedParameter("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
			rsGetAutXmlParc = queGetAutXmlParc.executeQuery();
			while (qtdLoop > 0 && rsGetAutXmlParc.next()) {
				String cpfCnpj = StringUtils.trim(rsGetAutXmlParc.getString("CGC"));
				// Any CGC longer than 11 characters is tagged CNPJ.
				String tagCpfCnpj = cpfCnpj.length() > 11 ? "CNPJ" : "CPF";

				if (!cgcList.contains(cpfCnpj)) {
					Element autXML = new Element("autXML");
					XMLUtils.addContentElement(autXML, tagCpfCnpj, cpfCnpj);
					infNfe.addContent(autXML);
					qtdLoop--;
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsGetAutXmlParc);
			NativeSql.releaseResources(queGetAutXmlParc);
		}
	}
}
