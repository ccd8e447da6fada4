package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Metas {
	/**
	 * Per-instance caches of the field setup derived from a goal configuration, so it is not
	 * rebuilt for every commitment processed.
	 */
	private static class CacheCampos {

		/**
		 * Chave: CODMETA.
		 * <br>Valor: Map com a representação do campo substituto vindo do campo titular.
		 * <br>Chave: Nome do campo substituto.
		 * <br>Valor: Classe CampoSubstituto
		 */
		private final Map<BigDecimal, Map<String, CampoSubstituto>> campoSubstitutoPorMeta = new HashMap<>();

		/**
		 * <br>Chave: CODMETA + tipMeta + isComercial.
		 * <br>Valor: Lista de campos significativos.
		 */
		private final Map<String, List<CampoSignificativo>> campoSignificativoPorMeta = new HashMap<>();

		private void putCamposSubstitutos(final BigDecimal codigoMeta, final Map<String, CampoSubstituto> camposSubstitutosPorCampo) {
			campoSubstitutoPorMeta.put(codigoMeta, camposSubstitutosPorCampo);
		}

		private Map<String, CampoSubstituto> getCamposSubstitutos(final BigDecimal codigoMeta) {
			return campoSubstitutoPorMeta.get(codigoMeta);
		}

		private void putCamposSignificativos(final DynamicVO cfgMetaVO, final String tipMeta, final boolean isComercial, final List<CampoSignificativo> camposSignificativos) {
			campoSignificativoPorMeta.put(buildKeyCampoSignificativo(cfgMetaVO, tipMeta, isComercial), camposSignificativos);
		}

		private List<CampoSignificativo> getCamposSignificativos(final DynamicVO cfgMetaVO, final String tipMeta, final boolean isComercial) {
			return campoSignificativoPorMeta.get(buildKeyCampoSignificativo(cfgMetaVO, tipMeta, isComercial));
		}

		private String buildKeyCampoSignificativo(final DynamicVO cfgMetaVO, final String tipMeta, final boolean isComercial) {
			// Plain concatenation with no separator: CODMETA 5, tipMeta "R", true gives "5Rtrue".
			// A null tipMeta becomes the text "null", as in "5nulltrue".
			return cfgMetaVO.asBigDecimal("CODMETA") + tipMeta + String.valueOf(isComercial);
		}
	}

	/**
	 * A field that splits the real values. sql is "tabela.nome" for the SELECT list, and posicao
	 * comes from the config column named nomeCfg, or 0 when it is empty.
	 */
	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(final DynamicVO cfgMetaVO, final String nomeCfg, final String tabela, final String nome) {
			super();
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		}
	}

	public static class CampoSubstituto {
		@SuppressWarnings("unused")
		private String nome;
		@SuppressWarnings("unused")
		private int grau;

		private CampoSubstituto(final String nome, final int grau) {
			super();
			this.nome = nome;
			this.grau = grau;
		}
	}

	/**
	 * Total order over commitment records: CODMETA, DTREF, CODNAT, CODPROJ, CODCENCUS, TIPO,
	 * VALOR, VALOR_ORIG. Empty numbers compare as zero and a null TIPO as "". DTREF is compared
	 * directly, so both records need it.
	 */
	private static class ComparadorCompromissos implements Comparator<DynamicVO> {
		@Override
		public int compare(final DynamicVO o1, final DynamicVO o2) {
			int compare = o1.asBigDecimalOrZero("CODMETA").compareTo(o2.asBigDecimalOrZero("CODMETA"));
			if (compare == 0) {
				compare = o1.asTimestamp("DTREF").compareTo(o2.asTimestamp("DTREF"));
				if (compare == 0) {
					compare = o1.asBigDecimalOrZero("CODNAT").compareTo(o2.asBigDecimalOrZero("CODNAT"));
					if (compare == 0) {
						compare = o1.asBigDecimalOrZero("CODPROJ").compareTo(o2.asBigDecimalOrZero("CODPROJ"));
						if (compare == 0) {
							compare = o1.asBigDecimalOrZero("CODCENCUS").compareTo(o2.asBigDecimalOrZero("CODCENCUS"));
							if (compare == 0) {
								compare = StringUtils.getNullAsEmpty(o1.asString("TIPO")).compareTo(StringUtils.getNullAsEmpty(o2.asString("TIPO")));
								if (compare == 0) {
									compare = o1.asBigDecimalOrZero("VALOR").compareTo(o2.asBigDecimalOrZero("VALOR"));
									if (compare == 0) {
										compare = o1.asBigDecimalOrZero("VALOR_ORIG").compareTo(o2.asBigDecimalOrZero("VALOR_ORIG"));
									}
								}
							}
						}
					}
				}
			}

			return compare;
		}
	}

	public static class StatusAprovacao {
		public String statusAprovacao;
		public String nomeLiberador;
		public BigDecimal codUsuLiberador;
	}

	/**
	 * Product and service indexes start at 1, so an unset index leaves the value unchanged when
	 * multiplied.
	 */
	private static class IndProdServ {
		public BigDecimal indProd = BigDecimal.ONE;
		public BigDecimal indServ = BigDecimal.ONE;

		public IndProdServ() {
		}
	}

	/**
	 * perc defaults to 100 and persistirCompromissos to true. Callers override them only when
	 * needed.
	 */
	private static class ParametrosCompromisso {
		public boolean isComercial;
		public NativeSql queReal;
		public DynamicVO cfgMetaVO;
		public List<CampoSignificativo> camposSignificativos;
		public BigDecimal seq;
		public BigDecimal codMeta;
		public BigDecimal perc;
		public IndProdServ indProdServ;
		public boolean persistirCompromissos = true;

		public ParametrosCompromisso() {
			perc = BigDecimalUtil.CEM_VALUE;
		}
	}

	private BigDecimal codNat;

	private BigDecimal codProj;

	private BigDecimal codCenCus = BigDecimal.ZERO;

	private EntityFacade dwfEntityFacade;

	private double valor;

	@SuppressWarnings("unused")
	private void incluirCompromissoFin(final DynamicVO cfgMetaVO, final BigDecimal nuFin, final BigDecimal codMeta, final BigDecimal codNat, final BigDecimal codCencus, final BigDecimal codProj, final BigDecimal seq, final BigDecimal perc) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			final List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(cfgMetaVO, null, false);

			StringBuffer sqlBuff = new StringBuffer("SELECT ");
			final StringBuffer whereBuff = new StringBuffer(" WHERE NUFIN = ?");

			// Campos significativos
			Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				final CampoSignificativo campo = ite.next();
				// Every field gets a trailing ", " so the period expression can follow directly.
				sqlBuff.append(campo.sql).append(", ");
			}

			String strData = null;
			final String tipoData = cfgMetaVO.asString("TIPODATA");
			// Any other TIPODATA, including null, falls back to FIN.DTNEG.
			if ("V".equals(tipoData)) {
				strData = "FIN.DTVENC";
			} else if ("L".equals(tipoData)) {
				strData = "FIN.DHMOV";
			} else if ("E".equals(tipoData)) {
				strData = "FIN.DTENTSAI";
			} else {
				strData = "FIN.DTNEG";
			}

			// Periodo
			final String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc.getDialect() == 0);
			sqlBuff.append(" ").append(strPeriodo);
			sqlBuff.append(" AS DATA");

			// Valor
			final StringBuffer buffVlrBruto = new StringBuffer();
			// Gross value reads TGFFIN and applies the tax adjustments below. Otherwise the net
			// VLRLIQUIDO comes from VGFFIN.
			if (cfgMetaVO.asBoolean("VALORBRUTO")) {
				buffVlrBruto.append(", SUM(FIN.VLRDESDOB / ");

				// Divisor de desdobramento
				buffVlrBruto.append("\t\tCASE WHEN FIN.NUNOTA > 0 ");
				buffVlrBruto.append("\t\tTHEN (SELECT (VLRNOTA / ");

				buffVlrBruto.append("             \t(VLRNOTA + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0)))");
				// When this parameter is on, retained INSS, IRF and ISS are added to the note
				// ratio.
				if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota")) {
					buffVlrBruto.append("             \t+ CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ");
				}
				buffVlrBruto.append("             \tFROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
				buffVlrBruto.append("\t\tELSE 1 END + ");

				// Subselect dos impostos dos financeiros
				buffVlrBruto.append("\t\tnullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0)) AS VALOR ");

				sqlBuff.append(buffVlrBruto);

				sqlBuff.append("\t\tFROM TGFFIN FIN ");
			} else {
				buffVlrBruto.append(", SUM(VLRLIQUIDO) AS VALOR");
				sqlBuff.append(buffVlrBruto);
				sqlBuff.append(" FROM VGFFIN FIN");
			}

			StringUtils.replaceString(" AS VALOR", "", buffVlrBruto, true);

			// Tabela de Parceiros
			if (cfgMetaVO.asInt("REGIAO") != 0 || cfgMetaVO.asInt("CIDADE") != 0 || cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0 || cfgMetaVO.asInt("PERFIL") != 0) {
				sqlBuff.append(" , TGFPAR PAR");
				whereBuff.append(" AND FIN.CODPARC = PAR.CODPARC");
			}

			// Tabela de Cidades
			if (cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSICID CID");
				whereBuff.append(" AND PAR.CODCID = CID.CODCID");
			}

			// Tabela de Unidades Federativas
			if (cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSIUFS UFS");
				whereBuff.append(" AND CID.UF = UFS.CODUF");
			}

			// Tabela de Vendedores
			if ((cfgMetaVO.asInt("CODGER") != 0) || ("L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)) {
				sqlBuff.append(" , TGFVEN");
				whereBuff.append(" AND FIN.CODVEND = TGFVEN.CODVEND ");
			}

			sqlBuff.append(whereBuff);

			// Agrupando por data
			sqlBuff.append(" GROUP BY ").append(strPeriodo).append(", ");

			// Agrupando pelos campos significativos
			ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				final CampoSignificativo campo = ite.next();
				sqlBuff.append(campo.nome);
				if (ite.hasNext()) {
					sqlBuff.append(", ");
				}
			}

			// With no significant fields the clause ends in ", ". The length is taken after
			// trimming, so index tamanho-1 is the comma and not the trailing space.
			if (sqlBuff != null) {
				int tamanho = sqlBuff.toString().trim().length();
				String valor = sqlBuff.substring(tamanho - 1, tamanho);
				if (",".equals(valor.trim())) {
					sqlBuff.deleteCharAt(tamanho - 1);
				}
			}

			final NativeSql queRealFin = new NativeSql(jdbc);

			queRealFin.appendSql(sqlBuff.toString());
			queRealFin.addParameter(nuFin);

			this.codProj = codProj;
			this.codNat = codNat;
			codCenCus = codCencus;

			final ParametrosCompromisso param = new ParametrosCompromisso();
			param.isComercial = false;
			param.queReal = queRealFin;
			param.cfgMetaVO = cfgMetaVO;
			param.camposSignificativos = camposSignificativos;
			param.seq = seq;
			param.codMeta = codMeta;
			param.perc = perc;

			processarCompromissos(param);

		} finally {
			// Runs even when building or processing the query fails.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Removes Transferencia rows except those with TIPO 'C' and 'M'. The key is matched against
	 * NUNOTA when tipo is "E", and against NUFIN otherwise.
	 */
	public static void deletarTransferencias(BigDecimal chave, String tipo) throws Exception {
		StringBuffer where = new StringBuffer("this.TIPO <> 'C' AND this.TIPO <> 'M'");
		if ("E".equals(tipo)) {
			where.append("AND this.NUNOTA = ?");
		} else {
			where.append("AND this.NUFIN = ?");
		}
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("Transferencia", where.toString(), chave));
	}

	/**
	 * Builds the SQL expression that maps a date to the start of its period, for period codes 0 to
	 * 10. An unknown code returns null.
	 */
	private String getPeriodo(final int periodo, final String campoData, final boolean isOrcl) {
		String resultado = null;

		if (isOrcl) {
			switch (periodo) {
				case 0: // Diario
					resultado = String.format("TRUNC(%s)", campoData);
					break;
				case 1: // Semanal
					// 'D' truncates to the first day of the week as set by the session territory.
					resultado = String.format("TRUNC(%s, 'D')", campoData);// Primeiro dia da semana
					break;
				case 2: // Decendial
					// Day 1-10 adds 0, 11-20 adds 10, 21-31 adds 20. Day 23: (23-1)/10 = 2, so
					// month start + 20 is the 21st.
					resultado = String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)", campoData, campoData);
					break;
				case 3: // Quinzenal
					// Day 16: (16-1)/15 = 1, so month start + 15 is the 16th. Day 15 stays on the
					// 1st.
					resultado = String.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)", campoData, campoData);
					break;
				case 4: // Mensal
					resultado = String.format("TRUNC(%s, 'MM')", campoData);
					break;
				case 5: // Bimestral
					// Month 6: (6-1)/2 = 2, times 2 = 4 months after January, which is May.
					resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)", campoData, campoData);
					break;
				case 6: // Trimestral
					resultado = String.format("TRUNC(%s, 'Q')", campoData);
					break;
				case 7: // Quadrimestral
					// Month 8: (8-1)/4 = 1, times 4 = 4 months after January, which is May.
					resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)", campoData, campoData);
					break;
				case 8: // Semestral
					resultado = String.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)", campoData, campoData);
					break;
				case 9: // Anual
					resultado = String.format("TRUNC(%s, 'YYYY')", campoData);
					break;
				case 10: // Total
					// Total groups by day, the same as Diario.
					resultado = String.format("TRUNC(%s)", campoData);
					break;
				default:
					break;
			}
		} else {
			switch (periodo) {
				case 0: // Diario
					// A datetime cast to float has the time as its fraction, so floor drops the
					// time of day.
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
					return resultado;
				case 1: // Semanal
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ", campoData, campoData);
				case 2: // Decendial
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end", campoData, campoData, campoData, campoData);
				case 3: // Quinzenal
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end", campoData, campoData, campoData);
				case 4: // Mensal
					resultado = String.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1", campoData, campoData);
				case 5: // Bimestral
					// dateadd counts months from base date 0. Month 5: floor(4/2)*2 = 4 months
					// into the year.
					resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)", campoData, campoData);
				case 6: // Trimestral
					resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)", campoData, campoData);
				case 7: // Quadrimestral
					resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)", campoData, campoData);
				case 8: // Semestral
					resultado = String.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)", campoData, campoData);
				case 9: // Anual
					resultado = String.format("dateadd(month,((year(%s)-1900)*12),0)", campoData);
					break;
				case 10: // Total
					break;
				default:
					return resultado;
			}
			// Os periodos de 1 a 10 terminam com a data truncada no dia
			resultado = String.format("cast(floor(CAST(%s AS float)) as datetime)", campoData);
		}
		return resultado;
	}
}
