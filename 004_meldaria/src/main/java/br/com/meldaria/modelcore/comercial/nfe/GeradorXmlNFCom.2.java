package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

	/**
	 * Loads the TGFDIN tax rows of the note into tgfDinMemDS and rebuilds the resumoTGFDIN totals.
	 * Totals and the list are reset first, so calling this again for another note does not carry
	 * values over.
	 */
	private void carregaImpostosNota2(BigDecimal nUnico) throws Exception {
		ResultSet rset = null;
		try {
			queTGFDIN.setNamedParameter("NUNOTA", nUnico);
			queTGFDIN.setNamedParameter("CODOBSPADRAO", paramCodObsGarantido);
			rset = queTGFDIN.executeQuery();
			this.resumoTGFDIN.maxAliqSimplesNacional = 0;
			this.resumoTGFDIN.totalIcmsSimplesNacional = 0;
			this.resumoTGFDIN.temSimplesNacional = false;
			this.resumoTGFDIN.totalVlrRepRed = BigDecimal.ZERO;
			this.resumoTGFDIN.pisJaProporcionalizado = false;
			this.resumoTGFDIN.totalVlrDesonPisCofins = BigDecimal.ZERO;
			this.tgfDinMemDS.clear();

			mPrincipal = new HashMap<>();

			while (rset.next()) {
				ImpostoItem oImpostoItem = new ImpostoItem();
				int pSEQUENCIA = rset.getInt("SEQUENCIA");
				oImpostoItem.sequenciaItem = pSEQUENCIA;
				oImpostoItem.codigoImposto = rset.getInt("CODIMP");
				oImpostoItem.codIncidencia = rset.getInt("CODINC");
				oImpostoItem.aliquota = rset.getDouble("ALIQUOTA");
				oImpostoItem.base = rset.getDouble("BASE");
				oImpostoItem.pauta = rset.getDouble("PAUTA");
				oImpostoItem.valor = rset.getDouble("VALOR");
				oImpostoItem.baseReduzida = rset.getDouble("BASERED");
				oImpostoItem.COMIVA = rset.getString("COMIVA");
				oImpostoItem.CST = rset.getInt("CST");
				oImpostoItem.IVA = rset.getDouble("IVA");
				oImpostoItem.PERCVLR = rset.getString("PERCVLR");
				oImpostoItem.VLRREPRED = rset.getDouble("VLRREPRED");
				this.resumoTGFDIN.totalVlrRepRed = this.resumoTGFDIN.totalVlrRepRed
						.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRREPRED")));
				oImpostoItem.VLRREPREDSEMDESC = rset.getDouble("VLRREPREDSEMDESC");
				oImpostoItem.codLST = rset.getBigDecimal("CODLST");
				oImpostoItem.aliqIntDest = rset.getDouble("ALIQINTDEST");
				oImpostoItem.percPartDifal = rset.getDouble("PERCPARTDIFAL");
				oImpostoItem.vlrDifalDest = rset.getDouble("VLRDIFALDEST");
				oImpostoItem.vlrDifalRem = rset.getDouble("VLRDIFALREM");
				oImpostoItem.aliquotaDifal = rset.getDouble("ALIQUOTADIFAL");
				oImpostoItem.percFcp = rset.getDouble("PERCFCP");
				oImpostoItem.vlrFcp = rset.getDouble("VLRFCP");
				oImpostoItem.percRedBase = rset.getDouble("PERCREDBASE");
				oImpostoItem.baseDifal = rset.getDouble("BASEDIFAL");
				oImpostoItem.baseFcp = rset.getDouble("BASEFCP");

				oImpostoItem.baseFCPInterno = rset.getDouble("BASEFCPINT");
				oImpostoItem.percFCPInterno = rset.getDouble("PERCFCPINT");
				oImpostoItem.vlrFCPInterno = rset.getDouble("VLRFCPINT");
				oImpostoItem.vlrRepasseDifalFcp = rset.getDouble("VLRREPDIFALFCP");
				oImpostoItem.percRedBaseEfetivo = rset.getDouble("PERCREDBASEEFET");
				oImpostoItem.baseRedEfetivo = rset.getDouble("BASEREDEFET");
				oImpostoItem.aliquotaEfetivo = rset.getDouble("ALIQUOTAEFET");
				oImpostoItem.vlrEfetivo = rset.getDouble("VALOREFET");
				oImpostoItem.aliquotaDeson = rset.getDouble("ALIQUOTADESON");
				oImpostoItem.valorDeson = rset.getDouble("VALORDESON");
				oImpostoItem.percRedAdRemIcms = rset.getDouble("PERCALIQADREMICMS");
				oImpostoItem.motRedAdRem = rset.getInt("MOTREDADREM");

				oImpostoItem.vlrIcmsMonoDev = rset.getDouble("VLRICMSMONODEV");
				oImpostoItem.vlrIcmsMonoDif = rset.getDouble("VLRICMSMONODIF");

				// For tax codes 6 and 7, the row's own VALORDESON is added to the note total even
				// when the column is null, since null counts as zero.
				if (oImpostoItem.codigoImposto == 6 || oImpostoItem.codigoImposto == 7) {
					this.resumoTGFDIN.totalVlrDesonPisCofins = this.resumoTGFDIN.totalVlrDesonPisCofins
							.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALORDESON")));
					BigDecimal totalVlrDesonPIS = BigDecimal.ZERO;

					// This must run before the clone below, so that the principal copy already
					// carries the extra desonerated value. That value is summed from the TGFDIN
					// rows of the sequences linked in TGFVAR to this item, and is added both to
					// the total and to this row.
					if (this.tipoImpItensNota == 0) {
						totalVlrDesonPIS = BigDecimalUtil
								.getValueOrZero(NativeSql.getBigDecimal("SUM(VALORDESON)", "TGFDIN DIN", "SEQUENCIA IN " +
												"(SELECT SEQUENCIA FROM TGFVAR" +
												"\t\tWHERE SEQUENCIAORIG = ? AND " +
												"\tNUNOTA = NUNOTAORIG AND NUNOTA = DIN.NUNOTA) " +
												"AND NUNOTA = ? AND CODIMP = ?",
										new Object[] {
												oImpostoItem.sequenciaItem, nUnico,
												oImpostoItem.codigoImposto }));
						this.resumoTGFDIN.totalVlrDesonPisCofins = this.resumoTGFDIN.totalVlrDesonPisCofins
								.add(totalVlrDesonPIS);
						oImpostoItem.valorDeson += totalVlrDesonPIS.doubleValue();
					}

				}
				oImpostoItem.tipCalcFcpEspec = rset.getBigDecimal("TIPCALCFCPESPEC");
				// Acumula as incidências de um mesmo imposto do item num registro principal
				String key = oImpostoItem.sequenciaItem + ":" + oImpostoItem.codigoImposto;
				if (!mPrincipal.containsKey(key)) {
					ImpostoItem principal = (ImpostoItem) oImpostoItem.clone();
					principal.codIncidencia = -1;
					mPrincipal.put(key, principal);
					tgfDinMemDS.add(principal);
				} else {
					ImpostoItem principal = mPrincipal.get(key);
					principal.base = BigDecimalUtil.getRoundedDouble(principal.base + oImpostoItem.base, 2);
					principal.baseReduzida = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.baseReduzida + principal.baseReduzida, 2);
					principal.VLRREPRED = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.VLRREPRED + principal.VLRREPRED, 2);
					principal.VLRREPREDSEMDESC = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.VLRREPREDSEMDESC + principal.VLRREPREDSEMDESC, 2);
					principal.pauta = BigDecimalUtil.getRoundedDouble(oImpostoItem.pauta + principal.pauta, 2);
					principal.valor = BigDecimalUtil.getRoundedDouble(oImpostoItem.valor + principal.valor, 2);
					principal.vlrDifalDest = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrDifalDest + principal.vlrDifalDest, 2);
					principal.vlrDifalRem = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrDifalRem + principal.vlrDifalRem, 2);
					principal.vlrFcp = BigDecimalUtil.getRoundedDouble(oImpostoItem.vlrFcp + principal.vlrFcp, 2);
					principal.baseDifal = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.baseDifal + principal.baseDifal, 2);
					principal.baseFcp = BigDecimalUtil.getRoundedDouble(oImpostoItem.baseFcp + principal.baseFcp, 2);

					principal.baseFCPInterno = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.baseFCPInterno + principal.baseFCPInterno, 2);
					principal.vlrFCPInterno = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrFCPInterno + principal.vlrFCPInterno, 2);
					principal.vlrRepasseDifalFcp = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrRepasseDifalFcp + principal.vlrRepasseDifalFcp, 2);
					principal.baseRedEfetivo = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.baseRedEfetivo + principal.baseRedEfetivo, 2);
					principal.vlrEfetivo = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.vlrEfetivo + principal.vlrEfetivo, 2);
					principal.aliquotaDeson = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.aliquotaDeson + principal.aliquotaDeson, 2);
					principal.valorDeson = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.valorDeson + principal.valorDeson, 2);
				}

				// Simples Nacional figures come from the raw rows, not the principals. Every ICMS
				// row with CST above zero sets the flag, raises the max rate and adds its value to
				// the 2-decimal total.
				if (oImpostoItem.codigoImposto == 1 && oImpostoItem.CST > 0) {
					this.resumoTGFDIN.temSimplesNacional = true;
					if (oImpostoItem.aliquota > this.resumoTGFDIN.maxAliqSimplesNacional) {
						this.resumoTGFDIN.maxAliqSimplesNacional = oImpostoItem.aliquota;
					}
					this.resumoTGFDIN.totalIcmsSimplesNacional = BigDecimalUtil
							.getRoundedDouble(oImpostoItem.valor + this.resumoTGFDIN.totalIcmsSimplesNacional, 2);
				}
				tgfDinMemDS.add(oImpostoItem);
			}
			// Runs after the loop and queries the database directly, so it does not depend on the
			// rows loaded above.
			this.resumoTGFDIN.pisJaProporcionalizado = verificaPisJaProporcionalizado(nUnico);
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Returns true only when no header value differs from its PIS base. VLRDESTAQUE is compared
	 * with incidence 5, VLRJURO with incidence 7, and VLREMB with incidence 6, the last only when
	 * TIPIPIEMB is 'I'. If a note has no such TGFDIN rows, the SUM is NULL and the comparison is
	 * not true, so that case also returns true.
	 */
	private boolean verificaPisJaProporcionalizado(BigDecimal nunota) throws Exception {
		ResultSet rset = null;
		NativeSql sqlExistePisProporcionalizado = new NativeSql(jdbc);
		try {
			sqlExistePisProporcionalizado.appendSql("SELECT 1 FROM TGFCAB CAB WHERE NUNOTA = :NUNOTA AND ( ");
			sqlExistePisProporcionalizado
					.appendSql("CAB.VLRDESTAQUE <> (SELECT --${SUM_BASE} FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA "
							+ "AND DIN.CODIMP = 6 AND DIN.CODINC = 5) ");
			sqlExistePisProporcionalizado
					.appendSql("OR CAB.VLRJURO <> (SELECT --${SUM_BASE} FROM TGFDIN DIN WHERE DIN.NUNOTA = CAB.NUNOTA "
							+ "AND DIN.CODIMP = 6 AND DIN.CODINC = 7) ");
			sqlExistePisProporcionalizado
					.appendSql("OR (CAB.TIPIPIEMB = 'I' AND CAB.VLREMB <> (SELECT --${SUM_BASE} FROM TGFDIN DIN WHERE "
							+ "DIN.NUNOTA = CAB.NUNOTA AND DIN.CODIMP = 6 AND DIN.CODINC = 6))) ");
			// The placeholder sits behind a SQL comment marker and must be replaced in both
			// branches. With paramDecPisDespAcess = 2, a base sum of 10.004 is compared as 10.00.
			if (this.paramDecPisDespAcess > 0) {
				sqlExistePisProporcionalizado.replaceSQLComment("${SUM_BASE}",
						"ROUND(SUM(BASE), :PARAMDECPISDESPACESS)");
				sqlExistePisProporcionalizado.setNamedParameter("PARAMDECPISDESPACESS", this.paramDecPisDespAcess);
			} else {
				sqlExistePisProporcionalizado.replaceSQLComment("${SUM_BASE}", "SUM(BASE)");
			}
			sqlExistePisProporcionalizado.setNamedParameter("NUNOTA", nunota);
			rset = sqlExistePisProporcionalizado.executeQuery();
			return (!rset.next());
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sqlExistePisProporcionalizado);
		}
	}

	/**
	 * The set is always reset. It is filled only when tipoImpItensNota is 2; otherwise it stays
	 * empty.
	 */
	private void carregarIteProdutosAcabados(BigDecimal nuNota) throws Exception {
		this.cacheKit_PA = new HashSet<>();
		if (this.tipoImpItensNota == 2) {
			ResultSet rset = null;
			try {
				queTGFITE_PA.setNamedParameter("NUNOTA", nuNota);
				rset = queTGFITE_PA.executeQuery();
				while (rset.next()) {
					cacheKit_PA.add(rset.getInt(1));
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		}
	}

	/**
	 * Only records whether any TGFIDI and TGFIII rows exist for the note. Each result set is
	 * closed before the next query runs.
	 */
	private void prepararCurtoCircuitos(BigDecimal nuNota) throws Exception {
		ResultSet rsTGFIDI = null;
		ResultSet rsTGFIII = null;
		try {
			queTemTGFIDI.setNamedParameter("NUNOTA", nuNota);
			rsTGFIDI = queTemTGFIDI.executeQuery();
			this.totaisItens.temTGFIDI = rsTGFIDI.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIDI);
		}
		try {
			queTemTGFIII.setNamedParameter("NUNOTA", nuNota);
			rsTGFIII = queTemTGFIII.executeQuery();
			this.totaisItens.temTGFIII = rsTGFIII.next();
		} finally {
			JdbcUtils.closeResultSet(rsTGFIII);
		}
	}

	/**
	 * Without a web configuration, camposComplementoXml stays an empty list. If only the legacy
	 * TSICONF configuration exists, generation stops with an exception so that the item
	 * complements are not silently dropped.
	 */
	private void carregaComplementosItens() throws Exception {
		this.complementosItem = empresaVO.asString("EmpresaFinanceiro.COMPLITEMNOTA");
		this.camposComplementoXml = new ArrayList<>();
		if (!StringUtils.isEmpty(complementosItem)) {
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(new StringReader(complementosItem));
			Element complementos = doc.getRootElement();
			// Only direct "field" children of the root element are read.
			this.camposComplementoXml = complementos.getChildren("field");
		} else if (temComplementoMge()) {
			StringBuilder msg = new StringBuilder();
			msg.append("Existe configuração de informações complementares para os itens da nota para o MGE/Mitra.\n");
			msg.append("Cadastre a configuração para o Meldaria-W na tela de preferências da \n");
			msg.append(
					"empresa, no botão de Outras Opções 'Complemento para Itens da Nota (Web)'. Cód. Empresa: " + empresaVO.asBigDecimal("CODEMP"));
			throw new IllegalStateException(msg.toString());
		}
	}

	// Verifica se existe configuração de complemento dos itens gravada na TSICONF
	private boolean temComplementoMge() throws Exception, SQLException {
		ResultSet rset = null;
		try {
			NativeSql tsiconfSql = new NativeSql(jdbc);
			tsiconfSql.appendSql(
					"SELECT * FROM TSICONF WHERE (FORM LIKE :CHAVE AND CODUSU = 0) OR (FORM LIKE 'FINUPREF_CPIT' AND CODUSU = :CODUSU)");
			BigDecimal codemp = empresaVO.asBigDecimal("CODEMP");
			// The per-company key is built from the company code padded by stringZero to 3
			// positions.
			tsiconfSql.setNamedParameter("CHAVE", "FINUPREF_CPIT_" + StringUtils.stringZero(codemp, 3));
			tsiconfSql.setNamedParameter("CODUSU", codemp);
			rset = tsiconfSql.executeQuery();
			return rset.next();
		} finally {
			JdbcUtils.closeResultSet(rset);
		}
	}

	private void addInfNfCom(Element nfe, ChaveNFCom chaveNfCom) throws SQLException, Exception {
		Element infNfe = new Element("infNFCom");
		infNfe.setAttribute("versao", NFComUtils.getVersaoTag());
		// The Id attribute is the literal prefix "NFCom" followed by the access key.
		infNfe.setAttribute("Id", "NFCom" + chaveNfCom.getChave());

		// The children are added in this order, which is the order they appear in the generated
		// infNFCom.
		addIdeTo(infNfe, chaveNfCom);
		addEmitenteTo(infNfe);
		addDestinatarioTo(infNfe);
		addItensTo(infNfe);
		addTotalTo(infNfe);
		addFat(infNfe);
		addAutXML(infNfe);
		addInformacoesAdicionaisTo(infNfe);
		addGRespTec(infNfe);
		
		nfe.addContent(infNfe);
	}

	private void addPix(Element infNfe, DynamicVO finVO) {
		String pix = finVO.asString("EMVPIX");
		// gPIX is emitted only when the financial record has an EMV PIX payload.
		if(StringUtils.isNotEmpty(pix)) {
			Element pixE = new Element("gPIX");
			XMLUtils.addContentElement(pixE, "urlQRCodePIX", pix);
			infNfe.addContent(pixE);
		}
	}

	/**
	 * Adds at most one assinante element. A second call on the same infNFCom does nothing.
	 */
	private void addAssinanteTo(Element infNfe) throws Exception {
		if(infNfe.getChild("assinante") != null)
			return;
			
		Element assinante = new Element("assinante");
		Integer iCodAssinante;
		
		if(parceiroVO.asBoolean("UTILIZANUCADPARC")) {
			iCodAssinante = parceiroVO.asInt("CODIDENTCONS");
		} else {
			iCodAssinante = parceiroVO.asInt("CODPARC");
		}
		
		XMLUtils.addContentElement(assinante, "iCodAssinante", iCodAssinante);
		XMLUtils.addContentElement(assinante, "tpAssinante", parceiroVO.asInt("TIPCLIENTESERVCOM"));
		XMLUtils.addContentElement(assinante, "tpServUtil", iteAgrupada.getInt("TIPUTILCOM"));
		ResultSet contrato = null;
		try {
			NativeSql queContratoENroTerm = getQueryContrato();
			queContratoENroTerm.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimal("NUMCONTRATO"));
			contrato = queContratoENroTerm.executeQuery();
			BigDecimal numContrato = null;
			boolean jaTemTerminalPrincipal = false;

			// The query lists principal terminals first. Contract number and dates are written
			// once, from the first row.
			while (contrato.next()) {
				if (numContrato == null) {
					Timestamp dtContrato = contrato.getTimestamp("DTCONTRATO");
					Timestamp dtTermino = contrato.getTimestamp("DTTERMINO");
					
					numContrato = contrato.getBigDecimal("NUMCONTRATO");
					XMLUtils.addContentElement(assinante, "nContrato", numContrato);
					XMLUtils.addContentElement(assinante, "dContratoIni", yyyyMMddHifenFormat.format(dtContrato));
					if(Objects.nonNull(dtTermino)) {
						XMLUtils.addContentElement(assinante, "dContratoFim", yyyyMMddHifenFormat.format(dtTermino));
					}
				}

				// Terminals are written only when TIPUTILCOM is 1. Because of the LEFT JOIN, a
				// contract without terminals still returns one row with a null CODUFIBGE. getInt
				// turns that into 0, so it is rejected here.
				if (1 == iteAgrupada.getInt("TIPUTILCOM")) {
					String principal = contrato.getString("PRINCIPAL");
					Long numeroTerminal = contrato.getLong("NUMTERMTEL");
					Integer codUf = contrato.getInt("CODUFIBGE");
					if (codUf == 0) throw new Exception("O valor do campo 'Código da UF' do terminal informado não é válido. Verifique na tela Contratos, aba Números dos terminais telefônicos.");

					if (Objects.equals(principal, "S")) {
						// Since principals come first, a second principal is caught on the very
						// next row.
						if (jaTemTerminalPrincipal) throw new Exception("É permitido apenas um terminal principal. Verifique na tela Contratos, aba Números dos terminais telefônicos.");
						jaTemTerminalPrincipal = true;
						XMLUtils.addContentElement(assinante, "NroTermPrinc", numeroTerminal);
						XMLUtils.addContentElement(assinante, "cUFPrinc", codUf);
					} else {
						XMLUtils.addContentElement(assinante, "NroTermAdic", numeroTerminal);
						XMLUtils.addContentElement(assinante, "cUFAdic", codUf);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(contrato);
		}

		infNfe.addContent(assinante);
	}

	private NativeSql getQueryContrato() {
		NativeSql queContratoENroTerm;
		queContratoENroTerm = new NativeSql(jdbc);
		// nullValue maps a missing PRINCIPAL to 'N', so the descending order puts 'S' rows before
		// 'N' rows.
		queContratoENroTerm.appendSql(
				"SELECT CON.DTCONTRATO, CON.DTTERMINO, CON.NUMCONTRATO, NTE.CODUFIBGE, nullValue(NTE.PRINCIPAL, 'N') AS PRINCIPAL, NTE.NUMTERMTEL ");
		queContratoENroTerm.appendSql("FROM TCSCON CON ");
		queContratoENroTerm.appendSql("LEFT JOIN TCSNTE NTE ");
		queContratoENroTerm.appendSql("ON CON.NUMCONTRATO = NTE.NUMCONTRATO ");
		queContratoENroTerm.appendSql("WHERE CON.NUMCONTRATO = :NUMCONTRATO ");
		queContratoENroTerm.appendSql("ORDER BY nullValue(NTE.PRINCIPAL, 'N') DESC");
		return queContratoENroTerm;
	}
}
