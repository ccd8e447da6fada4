package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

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
	private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final DateFormat yyyyMMddTHHmmssHifenFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	private boolean paramEscondeDetFatura;
	private String paramNATTITNAONOT;
	private int paramCODPAISBRASIL;
	private String paramUfsNaoAceitamTomadorContribuinteIsento;
	private Timestamp paramDtInicioUltimaNT;

	private NativeSql queTotIcms060TGFITE;
	private NativeSql queTitulosDaNota;
	private NativeSql queIcmsPartilha;
	private ResultSet rsetTGFCAB;
	private EntityFacade dwfFacade;

	/**
	 * Writes two decimals with a point and no grouping, for example 1234.5 becomes "1234.50" and
	 * 0.5 becomes "0.50".
	 */
	private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", GeradorXmlCTe.DS_POINT);

	private DynamicVO tipoOperacaoVO;
	private DynamicVO parceiroVO;
	private DynamicVO empresaVO;

	private void addIEST(Element emit) throws Exception {
		String iest = null;
		// rsetTGFCAB must already be positioned on the note being generated. Every method here
		// reads its current row.
		queTotIcms060TGFITE.setNamedParameter("NUNOTA", rsetTGFCAB.getBigDecimal("NUNOTA"));
		ResultSet rs = null;
		try {
			rs = queTotIcms060TGFITE.executeQuery();
			if( rs.next() ){
				// The destination UF comes from the CT-e end city and is looked up only when the
				// ICMS query returns a row for this note.
				DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsetTGFCAB.getBigDecimal("NUNOTA"), dwfFacade);
				int ufDestino = cidParcDestVO.asInt("UnidadeFederativa.CODUF");
				Collection<DynamicVO> inscricoesUF = dwfFacade
						.findByDynamicFinderAsVO(new FinderWrapper("InscricaoUnidadeFederativa", "this.CODUF = ? AND this.CODEMP = ?", new Object[] { ufDestino, empresaVO.asBigDecimalOrZero("CODEMP") }));
				// Only the first state registration found is used
				Iterator inscricoesIterator = inscricoesUF.iterator();
				if( inscricoesIterator.hasNext() ){
					DynamicVO inscricaoUF = (DynamicVO) inscricoesIterator.next();
					XMLUtils.addContentElement(emit, "IEST", inscricaoUF.asString("INSCRICAO"));
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		if( iest != null ){
			XMLUtils.addContentElement(emit, "IEST", iest);
		}
	}

	private void addEnderecoEmitente(Element emit) throws Exception {
		Element enderEmit = new Element("enderEmit");

		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));
		// trim removes the separating space when either the type or the street name is empty.
		XMLUtils.addContentElement(enderEmit, "xLgr", (tipo + " " + logradouro).trim());
		XMLUtils.addContentElement(enderEmit, "nro", StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));
		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if( !StringUtils.isEmpty(complemento) ){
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

		// All non-digits are removed, so "(11) 5555-0000" becomes "1155550000". fone is omitted
		// when no digits remain.
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if( !StringUtils.isEmpty(telefone) ){
			XMLUtils.addContentElement(enderEmit, "fone", telefone);
		}
		emit.addContent(enderEmit);
	}

	private void addDadosCobranca(Element infCte) throws Exception {
		// Obter os dados do título
		ResultSet rsetTitulosDaNota = null;
		try {
			this.queTitulosDaNota.setNamedParameter("CODEMP", this.empresaVO.asBigDecimal("CODEMP"));
			rsetTitulosDaNota = this.queTitulosDaNota.executeQuery();
			// With no titles for the note, the whole cobr group is omitted.
			if( rsetTitulosDaNota.next() ){
				// Montar as tags de cobrança

				//Grupo Cobr
				Element cobranca = new Element("cobr");

				//Grupo Fat
				Element fatura = new Element("fat");
				XMLUtils.addContentElement(fatura, "nFat", rsetTGFCAB.getString("NUMNOTA"));
				XMLUtils.addContentElement(fatura, "vOrig", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA")));

				double vDesc = 0;
				vDesc += rsetTGFCAB.getDouble("DESCTERMACORD");
				if( vDesc > 0D ){
					XMLUtils.addContentElement(fatura, "vDesc", dfValor2_en.format(vDesc));
				}
				// For example, VLRNOTA 100.00 and DESCTERMACORD 5.00 give vDesc 5.00 and vLiq
				// 95.00. With no discount, vLiq equals vOrig.
				XMLUtils.addContentElement(fatura, "vLiq", dfValor2_en.format(rsetTGFCAB.getDouble("VLRNOTA") - vDesc));
				cobranca.addContent(fatura);

				//Grupo Dup
				if( !paramEscondeDetFatura ){
					int parcela = 0;
					// A do-while is used because the next() above has already moved to the first
					// title. A plain while would skip that title. The parcel counter is
					// pre-incremented, so the first title gets parcel 1.
					do {
						Element duplicata = new Element("dup");
						XMLUtils.addContentElement(duplicata, "nDup", StringUtils.stringZero(Integer.valueOf(rsetTGFCAB.getInt("NUMNOTA")), 9).toString() + "-" + StringUtils.stringZero(Integer.valueOf(++parcela), 2));
						XMLUtils.addContentElement(duplicata, "dVenc", yyyyMMddHifenFormat.format(rsetTitulosDaNota.getTimestamp("DTVENC")));
						XMLUtils.addContentElement(duplicata, "vDup", dfValor2_en.format(rsetTitulosDaNota.getDouble("VLRDESDOB")));
						cobranca.addContent(duplicata);
					} while( rsetTitulosDaNota.next() );
				}
				infCte.addContent(cobranca);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetTitulosDaNota);
		}
	}

	/**
	 * Holds the ICMS figures for one calculation: value, base, reduced base, reduction percentage,
	 * rate, tax code, and whether origin and destination UF differ.
	 */
	private static class ImpostoICMS {
		public double valor;
		public double base;
		public double baseReduzida;
		public double percentualReducaoBase;
		public double aliquota;
		public int codTrib;
		public boolean isIcmsUfOrigDifUfDest;
	}

	/**
	 * Keeps the calendar day of dt and replaces its time of day with the current hour, minute and
	 * second for the emitter's UF. The zone key is "cte_" plus the UF sigla. For example, dt at
	 * 00:00 with a zone time of 14:05:09 gives that day at T14:05:09. The result carries no
	 * offset.
	 */
	private String buildDataHoraTimeZone(Timestamp dt) throws Exception {
		String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
		Timestamp hr = new Timestamp(NfeTimeZone.getInstance().getTimeByUf("cte_" + uf));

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
	 * Splits the comma-separated parameter and skips blank or non-numeric entries without error,
	 * so "1, 2,x" gives [1, 2]. The parameter must not be null.
	 */
	public List<BigDecimal> parseParamNATTITNAONOT() throws Exception {
		List<BigDecimal> result = new ArrayList();
		String[] nats = this.paramNATTITNAONOT.split(",");
		for( String nat : nats ) {
			try {
				result.add(new BigDecimal(nat.trim()));
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	private void addIcmsDifalPartilhado(Element imp) throws Exception {
		// Applies only when the operation type enables partitioned DIFAL and its CT-e service type
		// is 0. Only the first row of the partition query is used.
		if( "S".equals(this.tipoOperacaoVO.asString("CALCDIFALPART")) && this.tipoOperacaoVO.asInt("TIPSERVCTE") == 0 ){
			this.queIcmsPartilha.setNamedParameter("NUNOTA", this.rsetTGFCAB.getBigDecimal("NUNOTA"));
			ResultSet rsIcmsPartilha = null;
			try {
				rsIcmsPartilha = this.queIcmsPartilha.executeQuery();
				if( rsIcmsPartilha.next() ){
					// The partition percentage is written only while the last technical note is
					// not yet in force; a null start date means it already applies, and so does
					// one already past.
					boolean ultimaVersaoNT = (this.paramDtInicioUltimaNT == null) || (this.paramDtInicioUltimaNT.getTime() < System.currentTimeMillis());
					Element icmsUfFim = new Element("ICMSUFFim");
					// Real values are written when either the destination DIFAL or the FCP is
					// positive. Otherwise a zero-filled group is added only for an interstate
					// operation whose taker indicator is "9". In any other case no ICMSUFFim
					// element is added.
					if( (rsIcmsPartilha.getDouble("VLRDIFALDEST") > 0D) || (rsIcmsPartilha.getDouble("VLRFCP") > 0D) ){
						XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("BASE")));
						XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCFCP")));
						XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQINTDEST")));
						XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(rsIcmsPartilha.getDouble("ALIQUOTA")));
						if( !ultimaVersaoNT ){
							XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(rsIcmsPartilha.getDouble("PERCPARTDIFAL")));
						}
						XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRFCP")));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALDEST")));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(rsIcmsPartilha.getDouble("VLRDIFALREM")));
						imp.addContent(icmsUfFim);
					} else if( ehOperacaoInterEstadual() && "9".equals(getIndIEToma(this.parceiroVO)) ){
						XMLUtils.addContentElement(icmsUfFim, "vBCUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "pFCPUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "pICMSUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "pICMSInter", dfValor2_en.format(0L));
						if( !ultimaVersaoNT ){
							XMLUtils.addContentElement(icmsUfFim, "pICMSInterPart", dfValor2_en.format(0L));
						}
						XMLUtils.addContentElement(icmsUfFim, "vFCPUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFFim", dfValor2_en.format(0L));
						XMLUtils.addContentElement(icmsUfFim, "vICMSUFIni", dfValor2_en.format(0L));
						imp.addContent(icmsUfFim);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsIcmsPartilha);
			}
		}
	}

	public boolean ehParceiroEstrangeiro(DynamicVO vo) {
		// When the Brazil country code parameter is 0, no partner is treated as foreign.
		return (this.paramCODPAISBRASIL != 0) && (vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != this.paramCODPAISBRASIL);
	}

	private boolean ufPermiteTomadorContribuinteIsento(DynamicVO parceiroVO) {
		String sigla = parceiroVO.asString("Cidade.UnidadeFederativa.UF");
		// This is a plain substring search of the UF sigla in the parameter text. Any listing
		// format that contains the sigla blocks it. The parameter must not be null.
		return this.paramUfsNaoAceitamTomadorContribuinteIsento.indexOf(sigla) == -1;
	}

	/**
	 * A null or empty registration counts as exempt, as do "ISENTO" and "ISENTA" in any letter
	 * case.
	 */
	private boolean ehInscEstadualIsenta(String inscricao) {
		boolean ehInscEstadualIsenta = false;
		if( StringUtils.isNotEmpty(inscricao) ){
			if( ("ISENTO".equals(inscricao.toUpperCase())) || ("ISENTA".equals(inscricao.toUpperCase())) ){
				ehInscEstadualIsenta = true;
			}
		} else {
			ehInscEstadualIsenta = true;
		}
		return ehInscEstadualIsenta;
	}

	private boolean ehTomadorRemetente() throws SQLException {
		// Null codes compare as zero, so a header with neither code filled counts the taker as the
		// sender.
		return BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARCREMETENTE")).compareTo(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARC"))) == 0;
	}

	private boolean ehTomadorDestinatario() throws SQLException {
		// Null codes compare as zero, so a header with neither code filled counts the taker as the
		// recipient.
		return BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARCDEST")).compareTo(BigDecimalUtil.getValueOrZero(this.rsetTGFCAB.getBigDecimal("CODPARC"))) == 0;
	}

	private boolean ehCTeGlobal() throws SQLException {
		return "S".equals(this.rsetTGFCAB.getString("CTEGLOBAL"));
	}

	/**
	 * Builds the evGTV event from the note header, its company and partner, and the GTV record
	 * with the same NUNOTA.
	 */
	public Element gerarXmlGTV(BigDecimal nuNota, ChaveNFe chaveCTe) throws Exception {
		DynamicVO notaVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		DynamicVO empVO = notaVO.asDymamicVO("Empresa");
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		DynamicVO gtvVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("GuiaTransporteValores", new Object[] { nuNota });

		Element gtv = new Element("evGTV");
		XMLUtils.addContentElement(gtv, "descEvento", gtvVO.asString("DESCEVENTO"));

		Element infGtv = new Element("infGTV");
		gtv.addContent(infGtv);

		Collection infoGTV = gtvVO.asCollection("InformacoesGTV");

		for( Iterator iterator = infoGTV.iterator(); iterator.hasNext(); ) {
			DynamicVO infGtvVO = (DynamicVO) iterator.next();
			XMLUtils.addContentElement(infGtv, "nDoc", infGtvVO.asString("NUMINFGTV"));
			XMLUtils.addContentElement(infGtv, "id", infGtvVO.asString("IDINFGTV"));
			XMLUtils.addContentElement(infGtv, "serie", infGtvVO.asString("SERINFGTV"));
			XMLUtils.addContentElement(infGtv, "subserie", infGtvVO.asString("SUBSERINFGTV"));
			XMLUtils.addContentElement(infGtv, "dEmi", notaVO.asTimestamp("DTNEG"));
			XMLUtils.addContentElement(infGtv, "nDV", infGtvVO.asInt("DIGVERINFGTV"));
			XMLUtils.addContentElement(infGtv, "qCarga", infGtvVO.asBigDecimal("CARGAINFGTV"));
			Collection especiesGTV = infGtvVO.asCollection("EspeciesGTV");

			// A null species collection simply adds no infEspecie elements.
			if( especiesGTV != null ){
				for( Iterator iteratorEspec = especiesGTV.iterator(); iteratorEspec.hasNext(); ) {
					DynamicVO especGtvVO = (DynamicVO) iteratorEspec.next();
					Element infEspecie = new Element("infEspecie");
					infGtv.addContent(infEspecie);
					XMLUtils.addContentElement(infEspecie, "tpEspecie", especGtvVO.asInt("NUMINFGTV"));
					XMLUtils.addContentElement(infEspecie, "vEspecie", especGtvVO.asBigDecimalOrZero("NUMINFGTV"));
				}
			}

			Element rem = new Element("rem");
			infGtv.addContent(rem);
			XMLUtils.addContentElement(rem, "CNPJ", empVO.asString("CGC"));
			XMLUtils.addContentElement(rem, "CPF", empVO.asString("CGC"));
			XMLUtils.addContentElement(rem, "IE", empVO.asString("INSCESTAD"));
			XMLUtils.addContentElement(rem, "UF", empVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(rem, "xNome", empVO.asString("RAZAOSOCIAL"));

			Element dest = new Element("dest");
			infGtv.addContent(dest);
			XMLUtils.addContentElement(dest, "CNPJ", parcVO.asString("CGC"));
			XMLUtils.addContentElement(dest, "CPF", parcVO.asString("CGC"));
			XMLUtils.addContentElement(dest, "IE", parcVO.asString("INSCESTAD"));
			XMLUtils.addContentElement(dest, "UF", parcVO.asString("Cidade.UnidadeFederativa.UF"));
			XMLUtils.addContentElement(dest, "xNome", parcVO.asString("RAZAOSOCIAL"));

			DynamicVO veiculoVO = infGtvVO.asDymamicVO("Veiculo");
			// Plate and vehicle UF are written only when the row has a vehicle.
			if( veiculoVO != null ){
				XMLUtils.addContentElement(infGtv, "placa", veiculoVO.asString("PLACA"));
				XMLUtils.addContentElement(infGtv, "UF", veiculoVO.asString("Cidade.UnidadeFederativa.UF"));
			}

			XMLUtils.addContentElement(infGtv, "RNTRC", empVO.asString("RNTRC"));
		}
		return gtv;
	}

	/**
	 * Holds the average tax burden percentages, split into national, federal and municipal.
	 */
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

	/**
	 * Codes distinguishing pickup ("C") from delivery ("E").
	 */
	private interface TipoColetaEntrega {
		public static final String COLETA = "C";
		public static final String ENTREGA = "E";
	}
}
