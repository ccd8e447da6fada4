package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

/*
 * Builds the XML of a CT-e document: the infCte element and its optional sections
 * (authorized persons, technical responsible, complementary, substitution, cancellation
 * and normal CT-e information), plus the modal section builders.
 */
public class GeradorXmlCTe {

	/**
	 * One formatter per generator instance. SimpleDateFormat keeps state, so an instance should
	 * not format from several threads at once.
	 */
	protected final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final Timestamp DATA_NT_02_2018_CTE = TimeUtils.buildData(15, 9, 2018);

	private NativeSql queryNOTAORIG = null;
	
	protected NativeSql queryCTeORIG = null;
	
	private NativeSql queryNFeAnulacaoORIG = null;
	
	private NativeSql queTGFCABOrigem;
	
	protected ResultSet rsetTGFCAB;
	
	protected DynamicVO tipoOperacaoVO;

	protected DynamicVO empresaVO;
	
	protected EntityFacade dwfFacade;

	private JdbcWrapper jdbc;
	
	protected int versao;
	
	private boolean ehCTeOS;

	
	protected void addInfCTe(Element pCTe, ChaveNFe pChaveCTe) throws SQLException, Exception {
		Element vInfCte = new Element("infCte");
		vInfCte.setAttribute("versao", CTeUtils.getVersaoTag(versao));
		// Id is the access key prefixed with "CTe".
		vInfCte.setAttribute("Id", "CTe" + pChaveCTe.getChave());

		addIdeTo(vInfCte, pChaveCTe);
		addComplTo(vInfCte);
		addEmitenteTo(vInfCte);
		// The call order is the child order of infCte in the XML. Conventional CT-e puts rem
		// before exped and dest, prest last. CT-e OS puts toma and prest right after emit.
		if (!this.ehCTeOS) {
			addRemTo(vInfCte);
		}
		if (this.ehCTeOS) {
			addTomador(vInfCte);
			addPrestTo(vInfCte);
		}
		addExpedTo(vInfCte);
		addRecebTo(vInfCte);
		if (!this.ehCTeOS) {
			addDestTo(vInfCte);
			addPrestTo(vInfCte);
		}
		addImpTo(vInfCte);
		
		List<String> emissaoCte = Arrays.asList("N","E");
		String topCte = tipoOperacaoVO.asString("CTE");
		String tipoCTe = tipoOperacaoVO.asString("TIPOCTE");
		BigDecimal tipServCTe = tipoOperacaoVO.asBigDecimal("TIPSERVCTE");
		
		// Only TOPs with CTE "N" or "E" get a type-specific section. Other values skip it without
		// error.
		if(!StringUtils.isEmpty(topCte) && emissaoCte.contains(topCte)) {
			if(!StringUtils.isEmpty(tipoCTe) && !StringUtils.isEmpty(tipServCTe)) {
				// Substring test: tipoCTe "N" and "S" both take the normal branch, and "S" also
				// adds infCteSub inside addInfCTeNorm.
				if ("N-S".indexOf(tipoCTe) > -1){
					addInfCTeNorm(vInfCte, pChaveCTe.getChave(), tipoCTe, tipServCTe.intValue());
				} else if ("A".equals(tipoCTe)){
					addInfCteAnu(vInfCte);
				} else if ("C".equals(tipoCTe)){
					addInfCteComp(vInfCte);
				}
			} else {
				throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04242", new Exception("Para TOP de CT-e que não seja 'Convencional' \n"
						+ "devem ser informados na TOP os campos \n"
						+ "'Tipo de serviço CT-e' \n"
						+ "'Tipo de emissão CT-e'"));
			}
		}
		
		// autXML groups are counted in order ANTT, then accountant, then partner entries, never
		// more than 10 in total.
		int contador = addAutXmlCnpjANTT(vInfCte);
		
		contador = addAutXmlContador(vInfCte, contador);

		// Completa com os autorizados do parceiro até o total de 10 grupos autXML
		if (10 > contador) {
			addAutorizadosXMLParceiro(10 - contador, vInfCte);
		}

		gerarInfRespTec(vInfCte);

		pCTe.addContent(vInfCte);

	}


	protected int addAutXmlContador(Element pCTe, int contador) throws Exception {
		Element autXML = null;
		String tagCpfCnpj = "CPF";
		String valCpfCnpj = "";

		// Accountant source: with no CODPARCCTB and a partner CGC_CPF, that document is sent as
		// CNPJ unless TIPPESSOA is "F". Otherwise CPFCONTADOR is sent as CPF.
		if (empresaVO.asBoolean("EmpresaFinanceiro.ENVRESPCONTCTE")) {
			if (BigDecimalUtil.isNullOrZero(empresaVO.asBigDecimal("EmpresaFinanceiro.CODPARCCTB"))
			        && (StringUtils.isNotEmpty(empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF")))) {
				valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.Parceiro.CGC_CPF");
				if (!"F".equals(empresaVO.asString("EmpresaFinanceiro.Parceiro.TIPPESSOA"))) {
					tagCpfCnpj = "CNPJ";
				}
			} else if (!empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR").isEmpty()) {
				valCpfCnpj = empresaVO.asString("EmpresaFinanceiro.CPFCONTADOR");
			}
			if (StringUtils.isNotEmpty(valCpfCnpj)) {
				autXML = new Element("autXML");
				XMLUtils.addContentElement(autXML, tagCpfCnpj, valCpfCnpj);
				pCTe.addContent(autXML);
				contador++;
			}
		}
		return contador;
	}

	protected int addAutXmlCnpjANTT(Element pCTe) throws Exception {
		int contador = 0;
		String cnpjAntt = StringUtils
		        .getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.cte.mdfe.cnpjantt"));
		if (cnpjAntt != null) {
			Element cpnjAnttInfo = new Element("autXML");
			XMLUtils.addContentElement(cpnjAnttInfo, "CNPJ", cnpjAntt);
			pCTe.addContent(cpnjAnttInfo);
			contador++;
		}
		return contador;
	}

	protected void addAutorizadosXMLParceiro(int qtdLoop, Element pCTe) throws Exception {
		NativeSql queGetAutXmlParc = null;
		ResultSet rsGetAutXmlParc = null;
		try {
			// A fresh query per call, closed in the finally block even when building fails.
			queGetAutXmlParc = new NativeSql(jdbc, getClass(),"sql/GeradorXmlCte_queParceiroAutXmlCte.sql");
			queGetAutXmlParc.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
			rsGetAutXmlParc = queGetAutXmlParc.executeQuery();
			while (qtdLoop > 0 && rsGetAutXmlParc.next()) {
				String cpfCnpj = StringUtils.getNullAsEmpty(rsGetAutXmlParc.getString("CGC"));
				// CGC longer than 11 characters is treated as CNPJ. Example: an 11-digit value
				// goes as CPF, a 14-digit value as CNPJ.
				String tagCpfCnpj = (cpfCnpj.length() > 11) ? "CNPJ" : "CPF";
				Element autXML = new Element("autXML");
				XMLUtils.addContentElement(autXML, tagCpfCnpj, cpfCnpj);
				pCTe.addContent(autXML);
				qtdLoop--;
			}
		} finally {
			JdbcUtils.closeResultSet(rsGetAutXmlParc);
			NativeSql.releaseResources(queGetAutXmlParc);
		}
	}


	protected void gerarInfRespTec(Element pCTe) {

		// infRespTec is emitted only once the current time reaches the start date read for the
		// company UF. DATA_NT_02_2018_CTE is the fallback passed in.
		java.sql.Timestamp dataInicio = NFeUtils.getDataInicioNotaTecnica("mgecom.data.inicio.nota.tecnica.cte.02.2018", empresaVO.asString("Cidade.UnidadeFederativa.UF"), DATA_NT_02_2018_CTE);

        if (System.currentTimeMillis() >= dataInicio.getTime()) {
            final Element infRespTec = new Element("infRespTec");
            XMLUtils.addContentElement(infRespTec, "CNPJ", "00000000000000");
            XMLUtils.addContentElement(infRespTec, "xContato", "Responsavel Tecnico");
            XMLUtils.addContentElement(infRespTec, "email", "contato@empresa.example");
            XMLUtils.addContentElement(infRespTec, "fone", "0000000000");

            pCTe.addContent(infRespTec);
        }

    }
	
	private void addInfCteComp(Element pCTe) throws Exception {
		Element vInfCteComp = new Element("infCteComp");
		// queryNOTAORIG is shared and rebound on each call. Only the first origin row is used.
		// With no origin, an empty infCteComp is still added.
		queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsNotaOrigem = null;
		try {
			rsNotaOrigem = queryNOTAORIG.executeQuery();
			if (rsNotaOrigem.next()) {
				BigDecimal nuNotaOrig = rsNotaOrigem.getBigDecimal("NUNOTAORIG");
				queTGFCABOrigem.setNamedParameter("NUNOTA", nuNotaOrig);
				ResultSet rsCabOrigem = null;
				try {
					rsCabOrigem = queTGFCABOrigem.executeQuery();
					if (rsCabOrigem.next()) {
						// The key tag is named chCTe from version 3.00 on and "chave" before it.
						if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
							XMLUtils.addContentElement(vInfCteComp, "chCTe", rsCabOrigem.getString("CHAVECTE"));
						} else {
							XMLUtils.addContentElement(vInfCteComp, "chave", rsCabOrigem.getString("CHAVECTE"));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rsCabOrigem);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrigem);
		}
		pCTe.addContent(vInfCteComp);
	}

	protected void addInfCteSub(Element pCTe) throws Exception {
		boolean tomadorContribuinteICMS = true;
		String chaveCTeAnulacao = null;
		Element vInfCteSub = new Element("infCteSub");
		queryCTeORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsCTeOrigem = null;
		try {
			rsCTeOrigem = queryCTeORIG.executeQuery();
			if (rsCTeOrigem.next()) {
				BigDecimal nuNotaCTeSubstituido = rsCTeOrigem.getBigDecimal("NUNOTAORIG");
				DynamicVO cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
				        "CabecalhoNota", new Object[]{nuNotaCTeSubstituido});
				// A substituted CT-e of type annulment ("A") means the tomador is treated as not
				// an ICMS contributor, and its key is kept for refCteAnu.
				if ("A".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
					tomadorContribuinteICMS = false;
					chaveCTeAnulacao = cteSubstituidoVO.asString("CHAVECTE");
					// Procurar o CT-e substituido original (que foi o que gerou a anulacao).
					queryCTeORIG.setNamedParameter("NUNOTA", nuNotaCTeSubstituido);
					ResultSet rsCTeOrigemAnulacao = null;
					try {
						rsCTeOrigemAnulacao = queryCTeORIG.executeQuery();
						boolean temCTeNormalOuSubstituicao = false;
						while (rsCTeOrigemAnulacao.next()) {
							cteSubstituidoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
							        "CabecalhoNota",
							        new Object[]{rsCTeOrigemAnulacao.getBigDecimal("NUNOTAORIG")});
							if ("N".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))
							        || "S".equals(cteSubstituidoVO.asString("TipoOperacao.TIPOCTE"))) {
								temCTeNormalOuSubstituicao = true;
								break;
							}
						}
						if (!temCTeNormalOuSubstituicao) {
							throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04243", new Exception("Não foi possível encontrar um CT-e normal ou de substituição"
			                        + " vinculado ao CT-e de anulação que gerou a substituição."));
						}
					} finally {
						JdbcUtils.closeResultSet(rsCTeOrigemAnulacao);
					}
				}
				// Gerar o conteudo do CTe substituto.
				XMLUtils.addContentElement(vInfCteSub, "chCte",
				        cteSubstituidoVO.asString("CHAVECTE"));
				if (versao == 300) {
					if (!tomadorContribuinteICMS) {
						// refCteAnu só é gerada na versão 3.00 quando o tomador não é contribuinte do ICMS.
						XMLUtils.addContentElement(vInfCteSub, "refCteAnu", chaveCTeAnulacao);
					}
				}
				// tomaICMS or tomaNaoICMS is produced only below version 4.00.
				if (!CTeUtils.ehCTeVersao4OuSuperior(versao)) {
					if (tomadorContribuinteICMS) {
						// Cte origem emitido contra contribuinte ICMS.
						addTomaICMS(vInfCteSub, cteSubstituidoVO);
					} else {
						// CT-e origem emitido contra não contribuinte ICMS.
						addTomaNaoICMS(vInfCteSub, chaveCTeAnulacao);
					}
				}
				// indAlteraToma "1" is written only when the current partner differs from the
				// substituted CT-e's partner.
				if (rsetTGFCAB.getBigDecimal("CODPARC").compareTo(cteSubstituidoVO.asBigDecimalOrZero("CODPARC")) != 0) {
					XMLUtils.addContentElement(vInfCteSub, "indAlteraToma", "1");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsCTeOrigem);
		}
		pCTe.addContent(vInfCteSub);
	}

	private void addTomaICMS(Element infCteSub, DynamicVO cteSubstituidoVO) throws Exception {
		Element tomaICMS = new Element("tomaICMS");
		XMLUtils.addContentElement(tomaICMS, "refNFe", buscaNFeAnulacao(cteSubstituidoVO));
		infCteSub.addContent(tomaICMS);
	}

	/**
	 * Returns CHAVENFE of the first matching row, or null when the query finds nothing.
	 */
	private String buscaNFeAnulacao(DynamicVO cteSubstituidoVO) throws Exception {
		queryNFeAnulacaoORIG.setNamedParameter("CTE_SUBSTITUTO", rsetTGFCAB.getBigDecimal("NUNOTA"));
		queryNFeAnulacaoORIG.setNamedParameter("CTE_SUBSTITUIDO", cteSubstituidoVO.asBigDecimal("NUNOTA"));
		ResultSet rsetNFeAnulacao = null;
		try {
			rsetNFeAnulacao = queryNFeAnulacaoORIG.executeQuery();
			if (rsetNFeAnulacao.next()) {
				return rsetNFeAnulacao.getString("CHAVENFE");
			}else{
				return null;
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNFeAnulacao);
		}
	}

	private void addTomaNaoICMS(Element pInfCteSub, String pChaveCTeAnulacao) throws Exception {
		// O grupo tomaNaoICMS só é gerado em versões anteriores à 3.00
		if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			Element afmm = new Element("tomaNaoICMS");
			XMLUtils.addContentElement(afmm, "refCteAnu", pChaveCTeAnulacao);
			pInfCteSub.addContent(afmm);
		}
	}

	private void addInfCteAnu(Element pInfCte) throws Exception {
		Element vInfCteAnu = new Element("infCteAnu");
		// Same lookup as the complement section: only the first origin key is used, and the group
		// is added even when none is found.
		queryNOTAORIG.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsNotaOrigem = null;
		try {
			rsNotaOrigem = queryNOTAORIG.executeQuery();
			if (rsNotaOrigem.next()) {
				BigDecimal nuNotaOrig = rsNotaOrigem.getBigDecimal("NUNOTAORIG");
				queTGFCABOrigem.setNamedParameter("NUNOTA", nuNotaOrig);
				ResultSet rsCabOrigem = null;
				try {
					rsCabOrigem = queTGFCABOrigem.executeQuery();
					if (rsCabOrigem.next()) {
						XMLUtils.addContentElement(vInfCteAnu, "chCte",
						        rsCabOrigem.getString("CHAVECTE"));
					}
				} finally {
					JdbcUtils.closeResultSet(rsCabOrigem);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsNotaOrigem);
		}
		// DTDECLARA is mandatory only before 3.00. From 3.00 dEmi is written only when the date
		// exists.
		if ((rsetTGFCAB.getTimestamp("DTDECLARA") == null)
		        && !CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04244", new Exception("A data de declaração do CT-e de anulação não foi informada."));
		}
		if (rsetTGFCAB.getTimestamp("DTDECLARA") != null) {
			XMLUtils.addContentElement(vInfCteAnu, "dEmi",
			        yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTDECLARA")));
		}
		pInfCte.addContent(vInfCteAnu);
	}

	private void addInfCTeNorm(Element pInfCte, String pChaveCTe, String tipoCTe, int tipServCTe) throws Exception {
		Element vInfCTeNorm = new Element("infCTeNorm");
		addInfCarga(vInfCTeNorm);
		// infDoc não é gerada para tipServCTe 3 e 4
		boolean subcontratacao = tipServCTe == 3;
		boolean redeDespacho = tipServCTe == 4;
		if (!subcontratacao && !redeDespacho && !this.ehCTeOS) {
			addInfDoc(vInfCTeNorm, pChaveCTe);
		}
		if (!this.ehCTeOS) {
			addDocAnt(vInfCTeNorm);
		}
		if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			addSeg(vInfCTeNorm);
		}
		// infModal is left out for service 7 and for modal "2" combined with service 6.
		if (tipoOperacaoVO.asInt("TIPSERVCTE") != 7 && !("2".equals(tipoOperacaoVO.asString("TIPMODALCTE")) && tipoOperacaoVO.asInt("TIPSERVCTE") == 6)) {
			addInfModal(vInfCTeNorm);
		}
		addDadosCobranca(vInfCTeNorm);
		addInfGTVe(vInfCTeNorm);
		if ("S".equals(tipoCTe)) {
			addInfCteSub(vInfCTeNorm);
		}
		pInfCte.addContent(vInfCTeNorm);
		//A necessidade de gerar a tag infServVinc está presente a partir da versão 3 do CTe
		if (CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			addInfServVinc(vInfCTeNorm);
		}
	}

	protected void addInfModal(Element pInfCTeNorm) throws Exception {
		Element infModal = new Element("infModal");
		XMLUtils.addAttributeElement(infModal, "versaoModal", CTeUtils.getVersaoTag(versao));
		String tipModal = tipoOperacaoVO.asString("TIPMODALCTE");
		// Any modal other than "3" or "6", including an empty one, is built as road.
		if ("3".equals(tipModal)) {
			addAquav(infModal);
		} else if ("6".equals(tipModal)) {
			addMult(infModal);
		} else {
			addRodo(infModal);
		}
		pInfCTeNorm.addContent(infModal);
	}

	private void addRodo(Element pInfModal) throws Exception {
		String codModDoc = ComercialNFEUtils.getCodModDocGov(tipoOperacaoVO.asInt("CODMODDOC"));
		BigDecimal tipServ = tipoOperacaoVO.asBigDecimal("TIPSERVCTE");
		Element rodo = null;
		DynamicVO cidadeIniCTeVO = null;
		DynamicVO cidadeFimCTeVO = null;
        BigDecimal codUFIniCTe = BigDecimal.ZERO;
        BigDecimal codUFFimCTe = BigDecimal.ZERO;
		// Model 67 with service 6 produces rodoOS, with UFs taken from the start and end cities.
		// Every other case produces rodo carrying RNTRC.
		if ("67".equals(codModDoc) && tipServ.compareTo(BigDecimal.valueOf(6)) == 0) {
		    rodo = new Element("rodoOS");
			cidadeIniCTeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", rsetTGFCAB.getBigDecimal("CODCIDINICTE"));
            cidadeFimCTeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", rsetTGFCAB.getBigDecimal("CODCIDFIMCTE"));
		    codUFIniCTe = cidadeIniCTeVO.asBigDecimal("UF");
		    codUFFimCTe = cidadeFimCTeVO.asBigDecimal("UF");
		} else {
		    rodo = new Element("rodo");
		    XMLUtils.addContentElement(rodo, "RNTRC", empresaVO.asString("RNTRC"));
		}
		// RNTRC is required on the company for both rodo and rodoOS.
		if (StringUtils.isEmpty(empresaVO.asString("RNTRC"))) {
			throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04245", new Exception("O RNTRC (Registro Nacional dos Transportadores Rodoviários de Carga) deve ser informado para a empresa do CT-e."));
		}
		// Before 3.00 the road group needs dPrev, lota, optional CIOT and the vehicle subgroups.
		// From 3.00 only the charter data below applies.
		if (!CTeUtils.ehCTeVersao3OuSuperior(versao)) {
			if (rsetTGFCAB.getTimestamp("DTPREVENT") == null) {
				throw  (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04246", new Exception("A data prevista de entrega deve ser informada."));
			}
			if (rsetTGFCAB.getTimestamp("DTPREVENT") != null) {
				XMLUtils.addContentElement(rodo, "dPrev",
				        yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTPREVENT")));
			}
			XMLUtils.addContentElement(rodo, "lota",
			        "S".equals(rsetTGFCAB.getString("CTELOTACAO")) ? "1" : "0");
			if (!BigDecimalUtil.isEmpty(rsetTGFCAB.getBigDecimal("CIOT"))) {
				// CIOT is left-padded with zeros to 12 digits. Example: 12345 becomes
				// "000000012345".
				XMLUtils.addContentElement(rodo, "CIOT",
						StringUtils.padl(rsetTGFCAB.getBigDecimal("CIOT"), 12, '0'));
			}
			addValePedagio(rodo);
			addVeic(rodo);
			addLacres(rodo);
			addMoto(rodo);
		} else {
		    // A partir da versão 3.00, infFretamento é gerada apenas para o modelo 67 com serviço 6.
		    if ("67".equals(codModDoc) && tipServ.compareTo(BigDecimal.valueOf(6)) == 0 && codUFIniCTe != null
		            && codUFFimCTe != null) {
		        // Mesma UF de início e fim: NroRegEstadual. UFs diferentes: TAF.
		        if (codUFFimCTe.compareTo(codUFIniCTe) == 0) {
		            String nroRegEstadual = empresaVO.asString("NUREST");
		            if (nroRegEstadual != null) {
		                XMLUtils.addContentElement(rodo, "NroRegEstadual", nroRegEstadual);
		            }
		        } else {
		            String nrTaf = empresaVO.asString("NUMTAF");
		            if (nrTaf != null) {
		                XMLUtils.addContentElement(rodo, "TAF", nrTaf);
		            }
		        }
		        addInfFretamento(rodo);
		    }
		}
		pInfModal.addContent(rodo);
	}

	private void addInfFretamento(Element rodo) throws Exception {
		Element infFretamento = new Element("infFretamento");
		String tpFretamento = rsetTGFCAB.getString("TPFRETAMENTO");
		if (!StringUtils.isEmpty(tpFretamento)) {
			XMLUtils.addContentElement(infFretamento, "tpFretamento", tpFretamento);
		}
		Timestamp dhViagem = rsetTGFCAB.getTimestamp("DHVIAGEM");
		// dhViagem is sent only when tpFretamento is "1". The time zone suffix is looked up by
		// "cte_" plus the company UF.
		if (dhViagem != null && "1".equals(tpFretamento)) {
			String dhViagemFormatada = buildDhViagemTimeZone(dhViagem) + NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(infFretamento, "dhViagem", dhViagemFormatada);
		}
		rodo.addContent(infFretamento);
	}

}
