package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;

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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class GeradorXmlCTe {

	/**
	 * SimpleDateFormat is not thread-safe, and these formatters are per instance, so one generator
	 * must not be used by concurrent threads.
	 */
	protected final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	protected final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Always two decimals, at least one integer digit and no grouping, e.g. 1234.5 gives "1234.50"
	 * and 0.5 gives "0.50"; the separator comes from DS_POINT.
	 */
	protected static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCTe.DS_POINT);
	
	private boolean paramEscondeDetFatura;
	private String paramNATTITNAONOT;
	private int paramCODPAISBRASIL;
	private String paramUfsNaoAceitamTomadorContribuinteIsento;
	/**
	 * When null, or once this instant has passed, pICMSInterPart is left out of ICMSUFFim.
	 */
	private Timestamp paramDtInicioUltimaNT;
	
	private NativeSql queTGFIGTVE;
	private NativeSql queTGFCGTVE;
	private NativeSql queTitulosDaNota;
	private NativeSql queIcmsPartilha;
	
	/**
	 * Every method that reads this assumes it is already positioned on the document header row;
	 * none of them calls next() on it.
	 */
	protected ResultSet rsetTGFCAB;
	
	protected DynamicVO tipoOperacaoVO;
	protected DynamicVO parceiroVO;
	protected DynamicVO empresaVO;
	
	protected EntityFacade dwfFacade;
	protected int versao;

	private void addEnderecoEmitente(Element emit) throws Exception {
		Element enderEmit = new Element("enderEmit");

		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));
		// Type and street name are joined and trimmed together, so an empty type leaves no leading
		// space.
		XMLUtils.addContentElement(enderEmit, "xLgr", (tipo + " " + logradouro).trim());
		XMLUtils.addContentElement(enderEmit, "nro", StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		// xCpl is written only when the cleaned complement is non-empty, and only its leading
		// blanks are removed.
		if(!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderEmit, "xCpl", complemento);
		}

		String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"), empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderEmit, "xBairro", bairro);

		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
		XMLUtils.addContentElement(enderEmit, "cMun", cidadeVO.asInt("CODMUNFIS"));

		String nomeCidade = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("NOMECID"));
		XMLUtils.addContentElement(enderEmit, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderEmit, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));
		XMLUtils.addContentElement(enderEmit, "UF", cidadeVO.asString("UnidadeFederativa.UF"));

		// Telefone apenas com dígitos; omitido quando vazio.
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(enderEmit, "fone", telefone);
		}

		emit.addContent(enderEmit);
	}

	/**
	 * The cobr block exists only when the titles query returns at least one row; with no titles
	 * nothing is added to infCte.
	 */
	protected void addDadosCobranca(Element infCte) throws Exception {
		// Dados da cobrança.
		ResultSet rsetTitulosDaNota = null;
		try {
			queTitulosDaNota.setNamedParameter("CODEMP", empresaVO.asBigDecimal("CODEMP"));
			rsetTitulosDaNota = queTitulosDaNota.executeQuery();
			if (rsetTitulosDaNota.next()) {
				Element cobranca = new Element("cobr");
				Element fatura = new Element("fat");
				// Número da fatura.
				XMLUtils.addContentElement(fatura, "nFat", rsetTGFCAB.getString("NUMNOTA"));
				// Valor original da fatura.
				XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));
				// Only DESCTERMACORD counts as discount; vDesc is written only when positive, and
				// vLiq is VLRNOTA minus it, e.g. 100.00 - 5.00 = 95.00.
				double vDesc = 0.0;
				// Informação do desconto da fatura.
				vDesc += rsetTGFCAB.getDouble("DESCTERMACORD");	
				if (vDesc > 0)
					XMLUtils.addContentElement(fatura, "vDesc", dfValor2_en.format(vDesc));
				// Valor líquido da fatura.
				XMLUtils.addContentElement(fatura, "vLiq", 
						dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA") - vDesc));
				cobranca.addContent(fatura);
				// With the detail hidden only fat is written, and rows after the first are never
				// read.
				if (!paramEscondeDetFatura) {
					int parcela = 0;
					// A do-while is needed because the if above already moved to the first title;
					// a plain while would drop it.
					do {
						Element duplicata = new Element("dup");
						// Número de identificação do título.
						// Campo é composto por 9 posições do NUMNOTA da nota e 2 posições do número da parcela.
						// Exemplo: nota nro. 205, primeira parcela --> 000000205-01.
						XMLUtils.addContentElement(duplicata, "nDup", 
								(new StringBuilder().append(StringUtils.stringZero(rsetTGFCAB.getInt("NUMNOTA"), 9)).append("-")
										.append(StringUtils.stringZero(++parcela, 2)).toString()));
						XMLUtils.addContentElement(duplicata, "dVenc", yyyyMMddHifenFormat.
								format(rsetTitulosDaNota.getTimestamp("DTVENC")));
						XMLUtils.addContentElement(duplicata, "vDup", 
								dfValor2_en.format(rsetTitulosDaNota.getDouble("VLRDESDOB")));
						cobranca.addContent(duplicata);
					} while(rsetTitulosDaNota.next());
				}
				infCte.addContent(cobranca);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTitulosDaNota);
		}
	}
	
	private void addInfGTVe(Element infCte) throws Exception {
		// One infGTVe is written per row, in query order, and each gets its components from a
		// separate query keyed by the same NUNOTA and that row's CHAVECTE.
		queTGFIGTVE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rset = null, rsetComp = null;
		try {
			rset = queTGFIGTVE.executeQuery(); 
			while (rset.next()) {
				Element infGTVe = new Element("infGTVe");
				XMLUtils.addContentElement(infGTVe, "chCTe", rset.getString("CHAVECTE"));
				queTGFCGTVE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
				queTGFCGTVE.setNamedParameter("CHAVECTE", rset.getString("CHAVECTE"));
				rsetComp = queTGFCGTVE.executeQuery();
				while (rsetComp.next()) {
					Element comp = new Element("Comp");
					XMLUtils.addContentElement(comp, "tpComp", rsetComp.getInt("TIPOCOMP"));
					XMLUtils.addContentElement(comp, "vComp", dfValor2_en.format(rsetComp.getBigDecimal("VCOMP")));
					// Only component type 6 carries the xComp text.
					if (6 == rsetComp.getInt("TIPOCOMP"))
						XMLUtils.addContentElement(comp, "xComp", rsetComp.getString("XCOMP"));
					infGTVe.addContent(comp);
				}
				infCte.addContent(infGTVe);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetComp);
			JdbcUtils.closeResultSet(rset);
		}
	}

	/**
	 * Mutable holder for one set of ICMS figures; callers read and write the fields directly.
	 */
	private static class ImpostoICMS {
		public double valor;
		public double base;
		public double baseReduzida;
		public double percentualReducaoBase;
		public double aliquota;
		public int codTrib;
		public boolean isIcmsUfOrigDifUfDest;
		public String codBenefNaUF;
		public double vlrRepRed;
		public double vlrRepRedSemDesc;
	}
	
	/**
	 * Keeps the calendar day of dt but takes hour, minute and second from the current time for the
	 * company's UF (key "cte_" + UF). For example, dt at 00:00 with that clock at 14:05:09 gives
	 * that day at 14:05:09. The fields are read in the JVM default zone, and the output has no
	 * offset suffix.
	 */
	protected String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		// Aplica a hora atual do fuso da UF da empresa sobre a data informada.
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
		Timestamp hr = new Timestamp(
				NfeTimeZone.getInstance().getTimeByUf("cte_" 
						+ uf));
		Calendar calHr = new GregorianCalendar();
		calHr.setTimeInMillis(hr.getTime());
		Calendar calDt = new GregorianCalendar();
		calDt.setTimeInMillis(TimeUtils.clearTime(dt.getTime()));
		calDt.set(Calendar.HOUR_OF_DAY, calHr.get(Calendar.HOUR_OF_DAY));
		calDt.set(Calendar.MINUTE, calHr.get(Calendar.MINUTE));
		calDt.set(Calendar.SECOND, calHr.get(Calendar.SECOND));
		return yyyyMMddTHHmmssHifenFormat.format(new Timestamp(calDt.getTimeInMillis()));
	}
	
	/**
	 * Entries are comma-separated and trimmed, and any that fail to parse, blanks included, are
	 * dropped, e.g. "1, 2,x,3" gives [1, 2, 3]. Duplicates are kept.
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		List<BigDecimal> result = new ArrayList<BigDecimal>();
		String[] nats = paramNATTITNAONOT.split(",");
		for (String nat : nats) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception e) {
				// Valores não numéricos são ignorados.
			}
		}
		return result;
	}

	private void addIcmsDifalPartilhado(Element imp) throws Exception {
		// Applies only when the operation type enables CALCDIFALPART and TIPSERVCTE is 0. Only the
		// first row of the partition query is used.
		if (!"S".equals(tipoOperacaoVO.asString("CALCDIFALPART")) || tipoOperacaoVO.asInt("TIPSERVCTE") != 0)
			return;
		queIcmsPartilha.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rsIcmsPartilha = null;
		try {
			rsIcmsPartilha = queIcmsPartilha.executeQuery();
			if (rsIcmsPartilha.next()) {
				boolean ultimaVersaoNT = (paramDtInicioUltimaNT == null) || (paramDtInicioUltimaNT.getTime() < System.currentTimeMillis());
				Element icmsUfFim = new Element("ICMSUFFim");
				if (rsIcmsPartilha.getDouble("VLRDIFALDEST") > 0 || rsIcmsPartilha.getDouble("VLRFCP") > 0) {
					XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("BASE")));
					XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCFCP")));
					XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQINTDEST")));
					XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQUOTA")));
					if (!ultimaVersaoNT) 
						XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCPARTDIFAL")));
					XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRFCP")));
					XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALDEST")));
					XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALREM")));
					imp.addContent(icmsUfFim);
				} else if (ehOperacaoInterEstadual() && "9".equals(getIndIEToma(parceiroVO))) {
					XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(0));
					if (!ultimaVersaoNT)
						XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(0));
					XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(0));
					imp.addContent(icmsUfFim);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsIcmsPartilha);
		}			
	}
	
	public boolean ehParceiroEstrangeiro(DynamicVO vo) {
		// A country parameter of 0 turns the check off, so no partner counts as foreign.
		return paramCODPAISBRASIL != 0 && vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != paramCODPAISBRASIL;
	}
	
	private boolean ufPermiteTomadorContribuinteIsento(DynamicVO parceiroVO) {
		String sigla = parceiroVO.asString("Cidade.UnidadeFederativa.UF");
		// This is a plain text search over the whole parameter: any occurrence of the UF text
		// counts as listed, whatever separators are used.
		return paramUfsNaoAceitamTomadorContribuinteIsento.indexOf(sigla) == -1;
	}
	
	/**
	 * Null or empty counts as exempt, as do "ISENTO" and "ISENTA" in any case; surrounding spaces
	 * are not trimmed, so " ISENTO" is not exempt.
	 */
	private boolean ehInscEstadualIsenta(String inscricao) {
		boolean ehInscEstadualIsenta = false;
		if(StringUtils.isNotEmpty(inscricao)) {
			if("ISENTO".equals(inscricao.toUpperCase()) || "ISENTA".equals(inscricao.toUpperCase())) {
				ehInscEstadualIsenta = true;
			}
		} else {
			ehInscEstadualIsenta = true;
		}
		
		return ehInscEstadualIsenta;	
	}
	
	private boolean ehTomadorRemetente() throws SQLException {
		// A missing code counts as zero, so a missing remetente and a missing CODPARC compare
		// equal.
		return BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARCREMETENTE")).
				compareTo(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARC"))) == 0;
	}

	private boolean ehTomadorDestinatario() throws SQLException {
		return BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARCDEST")).
				compareTo(BigDecimalUtil.getValueOrZero(rsetTGFCAB.getBigDecimal("CODPARC"))) == 0;
	}
	
	private boolean ehCTeGlobal() throws SQLException {
		return "S".equals(rsetTGFCAB.getString("CTEGLOBAL"));
	}


	/**
	 * Both entities are loaded by the same nuNota key. A single infGTV element receives the fields
	 * of every InformacoesGTV entry in turn.
	 */
	public Element gerarXmlGTV(BigDecimal nuNota, ChaveNFe chaveCTe) throws Exception {
		DynamicVO notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO empVO = notaVO.asDymamicVO("Empresa");
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		DynamicVO gtvVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GuiaTransporteValores", new Object[] { nuNota });
		Element gtv = new Element("evGTV");
		XMLUtils.addContentElement(gtv, "descEvento", gtvVO.asString("DESCEVENTO"));
		
		Element infGtv = new Element("infGTV");
		gtv.addContent(infGtv);
		Collection infoGTV = gtvVO.asCollection("InformacoesGTV");
		for(Iterator iterator = infoGTV.iterator(); iterator.hasNext();){
			DynamicVO infGtvVO = (DynamicVO)iterator.next();
			XMLUtils.addContentElement(infGtv,"nDoc" , infGtvVO.asString("NUMINFGTV"));
			XMLUtils.addContentElement(infGtv,"id" , infGtvVO.asString("IDINFGTV"));
			XMLUtils.addContentElement(infGtv,"serie" , infGtvVO.asString("SERINFGTV"));
			XMLUtils.addContentElement(infGtv,"subserie" , infGtvVO.asString("SUBSERINFGTV"));
			XMLUtils.addContentElement(infGtv,"dEmi" , notaVO.asTimestamp("DTNEG"));
			XMLUtils.addContentElement(infGtv,"nDV" , infGtvVO.asInt("DIGVERINFGTV"));
			XMLUtils.addContentElement(infGtv,"qCarga" , infGtvVO.asBigDecimal("CARGAINFGTV"));
			infGtvVO.asCollection("EspeciesGTV");
			for(Iterator iteratorEspec = infoGTV.iterator(); iteratorEspec.hasNext();){
				DynamicVO especGtvVO = (DynamicVO)iteratorEspec.next();
				Element infEspecie = new Element("infEspecie");
				infGtv.addContent(infEspecie);
				XMLUtils.addContentElement(infEspecie, "tpEspecie", especGtvVO.asInt("NUMINFGTV"));
				XMLUtils.addContentElement(infEspecie, "vEspecie", especGtvVO.asBigDecimalOrZero("NUMINFGTV"));
			}
			
			Element rem = new Element("rem");
			infGtv.addContent(rem);
			XMLUtils.addContentElement(rem,"CNPJ" , empVO.asString("CGC"));
			XMLUtils.addContentElement(rem,"CPF" , empVO.asString("CGC"));
			XMLUtils.addContentElement(rem,"IE" , empVO.asString("INSCESTAD"));
			XMLUtils.addContentElement(rem,"UF" , empVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(rem,"xNome" , empVO.asString("RAZAOSOCIAL"));
			
			Element dest = new Element("dest");
			infGtv.addContent(dest);
			XMLUtils.addContentElement(dest,"CNPJ" , parcVO.asString("CGC"));
			XMLUtils.addContentElement(dest,"CPF" , parcVO.asString("CGC"));
			XMLUtils.addContentElement(dest,"IE" , parcVO.asString("INSCESTAD"));
			XMLUtils.addContentElement(dest,"UF" , parcVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(dest,"xNome" , parcVO.asString("RAZAOSOCIAL"));

			DynamicVO veiculoVO = infGtvVO.asDymamicVO("Veiculo");
			// Plate and UF are written only when the entry has a vehicle.
			if(veiculoVO != null) {
				XMLUtils.addContentElement(infGtv,"placa" , veiculoVO.asString("PLACA"));
				XMLUtils.addContentElement(infGtv,"UF" , veiculoVO.asString("Cidade.UnidadeFederativa.UF"));
			}
			XMLUtils.addContentElement(infGtv,"RNTRC" , empVO.asString("RNTRC"));
		}
		return gtv;
	}
	
	protected String getEmailValido(String email) {
		String emailPrincipal = email;
		if (!StringUtils.isEmpty(emailPrincipal) && (emailPrincipal.length() > 60)) {
			emailPrincipal = emailPrincipal.replace(",", ";");
			int indexPv = emailPrincipal.indexOf(";");
			if (indexPv > -1) {
				emailPrincipal = emailPrincipal.substring(0, indexPv);
			}
			if (emailPrincipal.length() > 60) {
				emailPrincipal = emailPrincipal.substring(0, 60);
			}
			emailPrincipal = emailPrincipal.trim();
		}
		return StringUtils.trim(emailPrincipal);
	}

	protected String getCodUFIBGE(String empresaUF) {
		// Order matters: SP on version 4 or later returns before the SVC lookup, and "35" is also
		// the fallback.
		if (CTeUtils.ehCTeVersao4OuSuperior(versao) && "SP".equals(empresaUF)) {
			return "35";
		} else if (SvcCTePorUf.buscaSvcPorUf(empresaUF) == 7) {
			return "43";
		} else {
			return "35";
		}
	}
	
	class PercCargaMediaTrib {
		private double perCargaMediaTribNacional;
		private double perCargaMediaTribFederal;
		private double perCargaMediaTribMunicipal;
		
		public double getPerCargaMediaTribNacional() {
			return perCargaMediaTribNacional;
		}
		public void setPerCargaMediaTribNacional(double perCargaMediaTribNacional) {
			this.perCargaMediaTribNacional = perCargaMediaTribNacional;
		}
		public double getPerCargaMediaTribFederal() {
			return perCargaMediaTribFederal;
		}
		public void setPerCargaMediaTribFederal(double perCargaMediaTribFederal) {
			this.perCargaMediaTribFederal = perCargaMediaTribFederal;
		}
		public double getPerCargaMediaTribMunicipal() {
			return perCargaMediaTribMunicipal;
		}
		public void setPerCargaMediaTribMunicipal(double perCargaMediaTribMunicipal) {
			this.perCargaMediaTribMunicipal = perCargaMediaTribMunicipal;
		}
	}
	
	class TotTributacao {
		private double vlrTotTrib;
		private StringBuilder stbInfAdFisco;
		public double getVlrTotTrib() {
			return vlrTotTrib;
		}
		public void setVlrTotTrib(double vlrTotTrib) {
			this.vlrTotTrib = vlrTotTrib;
		}
		/**
		 * Returns the same builder, so appends through it change this object's content.
		 */
		public StringBuilder getStbInfAdFisco() {
			return stbInfAdFisco;
		}
		public void setStbInfAdFisco(StringBuilder stbInfAdFisco) {
			this.stbInfAdFisco = stbInfAdFisco;
		}
	}
	
	/**
	 * One-letter codes that distinguish pickup from delivery.
	 */
	private static interface TipoColetaEntrega {
		String COLETA = "C";
		String ENTREGA = "E";
	}
	
}
