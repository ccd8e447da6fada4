package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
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
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.jdom.Element;

public class GeradorXmlCTe {

	// Formatos de data e hora utilizados no xml
	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat HHmmssFormat = new SimpleDateFormat("HH:mm:ss");
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	// versao do sistema
	private String paramVersaoSistema;

	// Query utilizadas durante a geracao do xml
	private NativeSql queOBSITE;
	private NativeSql queCFOP;
	private NativeSql queContingenciaNota;
	private NativeSql queTGFNCE;
	private NativeSql queDocAnterior;

	// Cabecalho da nota
	private ResultSet rsetTGFCAB;

	// Dynamic VOs utilizados durante a geracao do xml
	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;

	private EntityFacade dwfFacade;

	private JdbcWrapper jdbc;

	// Definicao da versao do CTe
	private int versao;

	// Tipo de CTe
	private boolean ehCTeOS = false;

	/* ========================
	 * REMETENTE
	 * ======================== */
	private void addRemTo(Element infCte) throws Exception {
		BigDecimal codParcRem = BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARCREMETENTE"));

		// With no sender, rem is left out only for TIPSERVCTE 5. Every other service type stops
		// generation with CORE_E04268.
		if (codParcRem.intValue() == 0) {
			if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 5) {
				return;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04268",
						new Exception("O código do parceiro remetente não foi informado."));
			}
		}

		Element rem = new Element("rem");
		DynamicVO parcRemVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] {codParcRem});

		// A globalized CT-e whose payer is the recipient takes its sender data from the globalized
		// routine instead of the partner record.
		if (ehCTeGlobal() && ehTomadorDestinatario()) {
			this.addDadosCadastraisGlobalizado(rem, "enderReme");
		} else {
			addDadosCadastrais(rem, "enderReme", parcRemVO, NFeUtils.InscricaoEstadual.EMITENTE, true, false, getVlrToma() == 0);
		}

		infCte.addContent(rem);
	}

	/* ========================
	 * LOC COLETA e LOC ENTREGA
	 * ======================== */
	private void addLocColetaEntregaTo(Element pai, String tag, String tipo) throws Exception {
		Element locColeta = new Element(tag);
		
		queTGFNCE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));

		ResultSet rsTGFNCE = null;
		boolean temLocalColeta = false;
		try {

			rsTGFNCE = queTGFNCE.executeQuery();

			while (rsTGFNCE.next()) {
				// Only rows with TIPOTRANSP 0 and a TIPO equal to the requested one count. The
				// first such row fills the tag and the loop stops, so later matches are ignored.
				if ((rsTGFNCE.getInt("TIPOTRANSP") != 0) || (!tipo.equals(rsTGFNCE.getString("TIPO")))) {
					continue;
				}

				// The CPF or CNPJ choice follows TIPPESSOA: "J" gives CNPJ and anything else gives
				// CPF.
				DynamicVO parceiroVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", rsTGFNCE.getBigDecimal("CODPARC"));

				if ("J".equals(parceiroVO.asString("TIPPESSOA"))) {
					XMLUtils.addContentElement(locColeta, "CNPJ", parceiroVO.asString("CGC_CPF"));
				} else {
					XMLUtils.addContentElement(locColeta, "CPF", parceiroVO.asString("CGC_CPF"));
				}

				XMLUtils.addContentElement(locColeta, "xNome", parceiroVO.asString("RAZAOSOCIAL"));

				String tipoEndereco = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Endereco.TIPO"));

				String logradouro = NFeUtils.arrumarNome(parceiroVO.asInt("CODEND"), parceiroVO.asString("Endereco.NOMEEND"));

				// Trimming keeps an empty address type from leaving a leading space.
				XMLUtils.addContentElement(locColeta, "xLgr", (tipoEndereco + " " + logradouro).trim());
				XMLUtils.addContentElement(locColeta, "nro", StringUtils.getNullAsEmpty(parceiroVO.asString("NUMEND")));

				String complemento = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("COMPLEMENTO"));

				// xCpl is written only for a non-empty complement, with leading spaces removed.
				if (!StringUtils.isEmpty(complemento)) {
					complemento = StringUtils.ltrim(complemento);
					XMLUtils.addContentElement(locColeta, "xCpl", complemento);
				}

				String bairro = NFeUtils.arrumarNome(parceiroVO.asInt("CODBAI"), parceiroVO.asString("Bairro.NOMEBAI"));

				XMLUtils.addContentElement(locColeta, "xBairro", bairro);
				XMLUtils.addContentElement(locColeta, "cMun", parceiroVO.asInt("Cidade.CODMUNFIS"));
				
				String nomeCidade = NFeUtils.removeCaracteresEspeciais(parceiroVO.asString("Cidade.NOMECID"));
				
				XMLUtils.addContentElement(locColeta, "xMun", nomeCidade.trim());
				XMLUtils.addContentElement(locColeta, "UF", parceiroVO.asString("Cidade.UnidadeFederativa.UF"));

				temLocalColeta = true;
				
				break;
			}
		} finally {
			JdbcUtils.closeResultSet(rsTGFNCE);
		}

		// The tag is attached only when a row matched, so the XML never carries an empty location
		// element.
		if (temLocalColeta) {
			pai.addContent(locColeta);
		}
	}

	/* ========================
	 * COMPL
	 * ======================== */
	private void addComplTo(Element infCte) throws Exception {
		Element compl = new Element("compl");

		StringBuffer obs = new StringBuffer();

		ResultSet rsetObsIte = null;
		try {
			queOBSITE.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			rsetObsIte = queOBSITE.executeQuery();

			if (rsetObsIte.next()) {
				if (rsetObsIte.getInt("CODOBSPADRAO") > 0) {
					DynamicVO obsVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] {rsetObsIte.getBigDecimal("CODOBSPADRAO")});
					if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {
						obs.append(obsVO.asString("OBSERVACAO").trim()).append(" ");
					}
				}

				if (!StringUtils.isEmpty(rsetObsIte.getString("OBSERVACAO"))) {
					obs.append(rsetObsIte.getString("OBSERVACAO").trim()).append(" ");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetObsIte);
		}

		if (rsetTGFCAB.getInt("CODOBSPADRAO") > 0) {
			DynamicVO obsVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] {rsetTGFCAB.getBigDecimal("CODOBSPADRAO")});
			if (!StringUtils.isEmpty(obsVO.asString("OBSERVACAO"))) {
				obs.append(obsVO.asString("OBSERVACAO").trim()).append(" ");
			}
		}

		if (!StringUtils.isEmpty(this.rsetTGFCAB.getString("OBSERVACAO"))) {
			obs.append(this.rsetTGFCAB.getString("OBSERVACAO").trim()).append(" ");
		}

		// The text is built in a fixed order: standard note of the first item row, item note,
		// standard note of the header, then header note. Each part is trimmed and followed by one
		// space.
		if (!StringUtils.isEmpty(obs)) {
			String obsStr = NFeUtils.removeCaracteresEspeciais(obs.toString());
			// CRLF is replaced before LF so a Windows break becomes one space, not two. For
			// example, "a\r\nb" becomes "a b".
			obsStr = obsStr.replace("\r\n", " ");
			obsStr = obsStr.replace("\n", " ");

			XMLUtils.addContentElement(compl, "xObs", obsStr.trim());
		}

		addObsCont(compl);

		// compl is emitted only if it received xObs or at least one ObsCont.
		if (!compl.getChildren().isEmpty()) {
			infCte.addContent(compl);
		}
	}

	/**
	 * The query text comes from a parameter. When it is empty nothing is added. It must accept
	 * NUNOTA and return XCAMPO and XTEXTO, giving one ObsCont per row. Any failure is rethrown as
	 * CORE_E04269 with the original message appended.
	 */
	private void addObsCont(Element compl) throws Exception {
		String queInfoAdicional = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.cte.query.infoadicional.xmlnota"));
		try {
			if (queInfoAdicional != null) {
				NativeSql infoAdicionalQuery = new NativeSql(jdbc);
				infoAdicionalQuery.appendSql(queInfoAdicional);
				infoAdicionalQuery.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
				ResultSet rs = infoAdicionalQuery.executeQuery();

				while (rs.next()) {
					Element obsContEl = new Element("ObsCont");
					obsContEl.setAttribute("xCampo", rs.getString("XCAMPO"));
					XMLUtils.addContentElement(obsContEl, "xTexto", rs.getString("XTEXTO"));
					compl.addContent(obsContEl);
				}

				rs.close();
			}

		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04269",
					new Exception("Erro ao executar a query do parametro QUEINFADCXMLCTE.\n" + e.getMessage()));
		}
	}

	/* ====================
	 * IDE
	 * ==================== */
	private void addIdeTo(Element infCTe, ChaveNFe chaveCTe) throws Exception {
		Element ide = new Element("ide");

		XMLUtils.addContentElement(ide, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
		// cCT, tpEmis and cDV all come from the same key object, so these fields agree with the
		// access key.
		XMLUtils.addContentElement(ide, "cCT", chaveCTe.getNumeroAleatorio());

		this.addCFOP(ide);

		// forPag exists only before version 3. FORMPGTCTE takes precedence and CIF_FOB is the
		// fallback.
		if (!CTeUtils.ehCTeVersao3OuSuperior(this.versao)) {
			int formaPagamento = 1;

			if (StringUtils.isNotEmpty(rsetTGFCAB.getString("FORMPGTCTE"))) {
				formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("FORMPGTCTE"));
			} else {
				formaPagamento = CTeUtils.getFormaPagamento(rsetTGFCAB.getString("CIF_FOB"));
			}

			XMLUtils.addContentElement(ide, "forPag", formaPagamento);
		}

		XMLUtils.addContentElement(ide, "mod", ComercialNFEUtils.getCodModDocGov(tipoOperacaoVO.asInt("CODMODDOC")));
		XMLUtils.addContentElement(ide, "serie", CTeUtils.validaSerie(rsetTGFCAB.getString("SERIENOTA")));
		XMLUtils.addContentElement(ide, "nCT", chaveCTe.getNumeroNota());

		String dhEmi = null;
		if (CTeUtils.ehCTeVersao3OuSuperior(this.versao)) {
			// A stored DHEMISSEPEC wins over DTMOV. From version 3 a zone suffix is appended:
			// FUSOEMISSEPEC for the stored value, or the zone looked up by "cte_" plus the company
			// UF. Before version 3 no suffix is added.
			dhEmi = StringUtils.isEmpty(rsetTGFCAB.getString("DHEMISSEPEC")) ? (
					buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV")) + 
					NfeTimeZone.getInstance().getTimeZoneByUf("cte_" + empresaVO.asString("Cidade.UnidadeFederativa.UF"))
					) : 
					(
					yyyyMMddTHHmmssHifenFormat.format(rsetTGFCAB.getTimestamp("DHEMISSEPEC")) + rsetTGFCAB.getString("FUSOEMISSEPEC")
					);
		} else {
			dhEmi = StringUtils.isEmpty(rsetTGFCAB.getString("DHEMISSEPEC")) ? (buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTMOV"))) : (yyyyMMddTHHmmssHifenFormat.format(rsetTGFCAB.getTimestamp("DHEMISSEPEC")));
		}

		XMLUtils.addContentElement(ide, "dhEmi", dhEmi);

		String tipoDaCte = StringUtils.getEmptyAsNull(empresaVO.asString("EmpresaFinanceiro.TIPODACTE"));
		// tpImp is "1" when the company has no TIPODACTE and "2" for any value.
		XMLUtils.addContentElement(ide, "tpImp", tipoDaCte == null ? "1" : "2");
		
		int tipoEmissaoCTe = chaveCTe.getTipoEmissao();
		XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoCTe);
		XMLUtils.addContentElement(ide, "cDV", chaveCTe.getDigitoVerificador());

		// The note's own environment is used first; the company setting is the fallback.
		String tpAmb = StringUtils.getNullAsEmpty(this.rsetTGFCAB.getString("TPAMBCTE"));

		if (StringUtils.isEmpty(tpAmb)) {
			tpAmb = StringUtils.getNullAsEmpty(this.empresaVO.asString("EmpresaFinanceiro.TPAMBCTE"));
		}

		XMLUtils.addContentElement(ide, "tpAmb", tpAmb);
		XMLUtils.addContentElement(ide, "tpCTe", CTeUtils.geTipoCTe(this.tipoOperacaoVO.asString("TIPOCTE")));
		XMLUtils.addContentElement(ide, "procEmi", "0");
		XMLUtils.addContentElement(ide, "verProc", this.paramVersaoSistema);

		if (ehCTeGlobal()) {
			XMLUtils.addContentElement(ide, "indGlobalizado", "1");
		}

		if (!CTeUtils.ehCTeVersao3OuSuperior(this.versao)) {
			this.addCTeDeOrigem(ide);
		}

		DynamicVO cidEmpVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { empresaVO.asBigDecimal("CODCID") });
		XMLUtils.addContentElement(ide, "cMunEnv", cidEmpVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunEnv", cidEmpVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFEnv", cidEmpVO.asString("UnidadeFederativa.UF"));

		String tipModal = this.tipoOperacaoVO.asString("TIPMODALCTE");
		// Only TIPMODALCTE "3" maps to "03". Any other value, including null, is sent as "01".
		if ("3".equals(tipModal)) {
			XMLUtils.addContentElement(ide, "modal", "03");
		} else {
			XMLUtils.addContentElement(ide, "modal", "01");
		}

		XMLUtils.addContentElement(ide, "tpServ", this.tipoOperacaoVO.asInt("TIPSERVCTE"));

		// indIEToma goes right after tpServ for CT-e OS. Otherwise it is written after retira, and
		// only from version 3, so its position depends on the CT-e type.
		if (ehCTeOS) {
			this.addIndIEToma(ide);
		}

		DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(this.rsetTGFCAB.getBigDecimal("NUNOTA"), this.dwfFacade);
		XMLUtils.addContentElement(ide, "cMunIni", cidParcVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunIni", cidParcVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFIni", cidParcVO.asString("UnidadeFederativa.UF"));

		DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(this.rsetTGFCAB.getBigDecimal("NUNOTA"), this.dwfFacade);
		XMLUtils.addContentElement(ide, "cMunFim", cidParcDestVO.asBigDecimalOrZero("CODMUNFIS"));
		XMLUtils.addContentElement(ide, "xMunFim", cidParcDestVO.asString("NOMECID"));
		XMLUtils.addContentElement(ide, "UFFim", cidParcDestVO.asString("UnidadeFederativa.UF"));

		if (!ehCTeOS) {
			XMLUtils.addContentElement(ide, "retira", "1");
		}

		if (CTeUtils.ehCTeVersao3OuSuperior(this.versao) && !ehCTeOS) {
			this.addIndIEToma(ide);
		}

		if (!ehCTeOS) {
			this.addTomador(ide);
		}

		// In contingency type 5, dhCont is built from the note's DTMOV date and HRMOV time. Only
		// the first contingency row supplies the justification, and a fixed text is used when it
		// is empty after cleanup.
		if (chaveCTe.getTipoEmissao() == 5) {
			queContingenciaNota.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
			queContingenciaNota.setNamedParameter("TPEMISCTE", 5);
			ResultSet rsetContingencia = null;

			try {
				rsetContingencia = queContingenciaNota.executeQuery();
				Timestamp dataContingencia = null;
				String justificativa = null;

				if (rsetContingencia.next()) {
					dataContingencia = rsetContingencia.getTimestamp("DHABERTURA");
					if (dataContingencia == null) {
						dataContingencia = TimeUtils.getNow();
					}

					justificativa = rsetContingencia.getString("JUSTIFICATIVA");
				}

				String dhConti = yyyyMMddHifenFormat.format(rsetTGFCAB.getTimestamp("DTMOV")) + "T" + HHmmssFormat.format(TimeUtils.bigDecimal2Timestamp(rsetTGFCAB.getBigDecimal("HRMOV")));
				XMLUtils.addContentElement(ide, "dhCont", dhConti);

				String xJust = NFeUtils.removeCaracteresEspeciais(justificativa);

				if (StringUtils.isEmpty(xJust)) {
					xJust = "Contingencia em FSDA em decorrencia de problemas tecnicos.";
				}

				XMLUtils.addContentElement(ide, "xJust", xJust);
			} finally {
				JdbcUtils.closeResultSet(rsetContingencia);
			}
		}

		infCTe.addContent(ide);
	}

	private void addInfServVinc(Element infCTeNorm) throws Exception {
		// Linked services apply only to TIPSERVCTE 4, and only the first previous-document row is
		// used.
		if (this.tipoOperacaoVO.asInt("TIPSERVCTE") == 4) {
			ResultSet rsDocAnteior = null;

			try {
				queDocAnterior.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				rsDocAnteior = queDocAnterior.executeQuery();

				if (rsDocAnteior.next()) {
					Element infServVinc = new Element("infServVinc");
					infCTeNorm.addContent(infServVinc);

					Element infCTeMultimodal = new Element("infCTeMultimodal");
					infServVinc.addContent(infCTeMultimodal);

					XMLUtils.addContentElement(infCTeMultimodal, "chCTeMultimodal", rsDocAnteior.getString("CHAVEDANT"));
				}
			} finally {
				JdbcUtils.closeResultSet(rsDocAnteior);
			}
		}
	}

	private void addIndIEToma(Element ide) {
		Element indIEToma = new Element("indIEToma");

		indIEToma.setText(getIndIEToma(this.parceiroVO));

		ide.addContent(indIEToma);
	}

	/*
	 * INDICADOR IE DO TOMADOR
	 */
	private String getIndIEToma(DynamicVO parceiroVO) {
		// CLASSIFICMS "C" or a foreign partner gives "9" before the state registration is even
		// checked. An exempt registration gives "2" or "9" depending on whether the UF accepts
		// exempt payers. Everything else gives "1".
		if ("C".equals(parceiroVO.asString("CLASSIFICMS")) || (ehParceiroEstrangeiro(parceiroVO))) {
			// 9 - Não Contribuinte, que pode ou não possuir IE no cadastro de
			// Contribuinte do ICMS;
			return "9";
		} else if ((!"C".equals(parceiroVO.asString("CLASSIFICMS")))
				&& (ehInscEstadualIsenta(parceiroVO.asString("IDENTINSCESTAD"))) && (ufPermiteTomadorContribuinteIsento(parceiroVO))) {
			// 2 - Contribuinte isento de Inscrição no cadastro de Contribuintes
			// do ICMS;
			return "2";
		} else if ((!"C".equals(parceiroVO.asString("CLASSIFICMS")))
				&& (ehInscEstadualIsenta(parceiroVO.asString("IDENTINSCESTAD"))) && (!ufPermiteTomadorContribuinteIsento(parceiroVO))) {
			// 9 - Não Contribuinte, que pode ou não possuir IE no cadastro de
			// Contribuinte do ICMS;
			return "9";
		} else {
			// 1 - Contribuinte ICMS
			return "1";
		}
	}

	/*
	 * CFOP
	 */
	private void addCFOP(Element ide) throws Exception {
		int codCfop = getCodCfop();

		if (codCfop > 0) {
			BigDecimal cfop = BigDecimal.valueOf(codCfop);

			// The CFOP is left-padded to four digits, so 933 would become "0933". Zero, including
			// no row at all, raises CORE_E04270.
			XMLUtils.addContentElement(ide, "CFOP", StringUtils.stringZero(cfop, 4));

			DynamicVO cfopVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", new Object[] { cfop });

			XMLUtils.addContentElement(ide, "natOp", cfopVO.asString("DESCRCFO"));

		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04270", new Exception("A informação do CFOP é obrigatória."));
		}
	}

	private int getCodCfop() throws Exception {
		int codCfop = 0;

		this.queCFOP.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null;

		try {
			rset = this.queCFOP.executeQuery();

			if (rset.next()) {
				// The first column of the first row is used, and the result is 0 when the query
				// returns nothing.
				codCfop = rset.getInt(1);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
		return codCfop;
	}

	private boolean ehOperacaoInterEstadual() throws Exception {
		boolean ehOperacaoInterEstadual = false;

		// This runs the CFOP query again. For example, 6353 or 2101 is interstate and 5353 is not.
		int cfop = getCodCfop();

		// CFOPs 2xxx e 6xxx indicam operacao interestadual
		if (((cfop >= 6000) && (cfop < 7000)) || ((cfop >= 2000) && (cfop < 3000))) {
			ehOperacaoInterEstadual = true;
		}

		return ehOperacaoInterEstadual;
	}
}
