package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AtualizacaoRealizadoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Classe de negócio criada para o gerenciamento de Metas.
 */
public class Metas {
	private EntityFacade dwfEntityFacade;

	private BigDecimal codProj;
	private BigDecimal codNat;
	private BigDecimal codCenCus = BigDecimal.ZERO;

	private double valor;

	private BigDecimal vlrRealizado = BigDecimal.ZERO;
	private BigDecimal vlrRealizadoAno = BigDecimal.ZERO;

	/**
	 * Incluir o compromisso relacionado à meta (o financeiro).
	 * 
	 * @param cfgMetaVO       Objeto CFGMET.
	 * @param nuFin           Número Único do Financeiro.
	 * @param codMeta         Id da Meta.
	 * @param codNat          Natureza.
	 * @param codCencus       Centro de Custo.
	 * @param codProj         Projeto.
	 * @param seq             Sequencial.
	 * @param perc            Percentual.
	 * @throws Exception Caso ocorra algum erro durante a execução
	 */
	private void incluirCompromissoFin(DynamicVO cfgMetaVO, BigDecimal nuFin,
			BigDecimal codMeta, BigDecimal codNat, BigDecimal codCencus,
			BigDecimal codProj, BigDecimal seq, BigDecimal perc)
			throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			List<CampoSignificativo> camposSignificativos = carregarCamposSignificativos(
					cfgMetaVO, null, false);
			// Monta SQL que linka o documento com o financeiro
			StringBuffer sqlBuff = new StringBuffer("SELECT ");
			StringBuffer whereBuff = new StringBuffer(" WHERE NUFIN = ?");

			// Monta Campos significativos
			Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
			while (ite.hasNext()) {
				CampoSignificativo campo = ite.next();

				sqlBuff.append(campo.sql).append(", ");
			}

			// Monta Periodo
			String strData = null;

			String tipoData = cfgMetaVO.asString("TIPODATA");

			// TIPODATA picks the date that places each record in a period: V due date, L movement
			// date, E entry/exit date; any other value, null included, falls back to FIN.DTNEG.
			if ("V".equals(tipoData)) {
				strData = "FIN.DTVENC";
			} else if ("L".equals(tipoData)) {
				strData = "FIN.DHMOV";
			} else if ("E".equals(tipoData)) {
				strData = "FIN.DTENTSAI";
			} else {
				strData = "FIN.DTNEG";
			}

			// Dialeto 0 corresponde ao Oracle
			String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData,
					jdbc.getDialect() == 0);

			// The period expression goes into the select list as DATA and is repeated verbatim in
			// GROUP BY, so both must come from the same strPeriodo.
			sqlBuff.append(" ").append(strPeriodo);

			sqlBuff.append(" AS DATA");

			StringBuffer buffVlrBruto = new StringBuffer();
			// With VALORBRUTO set, the value is computed from TGFFIN. Otherwise VLRLIQUIDO is read
			// from the VGFFIN view. Either way the alias FIN is kept, because the later joins
			// refer to FIN.
			if (cfgMetaVO.asBoolean("VALORBRUTO")) {
				buffVlrBruto.append(", (FIN.VLRDESDOB / ");
				buffVlrBruto.append(
						"\t\tCASE WHEN FIN.NUNOTA > 0 ");
				buffVlrBruto.append(
						"\t\tTHEN (SELECT (VLRNOTA / ");
				buffVlrBruto.append(
						"             \t(VLRNOTA + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0)))");
				// Only when this parameter is on are the retained INSS, IRF and ISS amounts of the
				// note added to the ratio.
				if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota"))
					buffVlrBruto.append(
							"             \t+ CASE WHEN IRFRETIDO = 'S' THEN VLRINSS ELSE 0 END + VLRIRF + CASE WHEN ISSRETIDO = 'S' THEN VLRISS ELSE 0 END ");
				buffVlrBruto.append(
						"             \tFROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
				buffVlrBruto.append(
						"\t\tELSE 1 END + ) ");
				buffVlrBruto.append(
						"\t\tisNull((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0)) AS VALOR ");
				// Adiciona o Valor Bruto no SQL
				sqlBuff.append(buffVlrBruto);
				// Continua SQL
				sqlBuff.append(
						"\t\tFROM TGFFIN FIN ");
			} else {
				// pega o VLRLIQUIDO como valor realizado
				buffVlrBruto.append(", VLRLIQUIDO AS VALOR");

				// Adiciona o Valor Bruto no SQL
				sqlBuff.append(buffVlrBruto);

				// Continua SQL
				sqlBuff.append(" FROM VGFFIN FIN");
			}
			// Retira o " AS VALOR" para que possa ser utilizado no group by
			StringUtils.replaceString(" AS VALOR", "", buffVlrBruto, true);

			// Verifica se possue região, cidade, uf, país ou perfil para fazer
			// o join com parceiro
			if (cfgMetaVO.asInt("REGIAO") != 0
					|| cfgMetaVO.asInt("CIDADE") != 0
					|| cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0
					|| cfgMetaVO.asInt("PERFIL") != 0) {
				sqlBuff.append(" , TGFPAR PAR");
				whereBuff.append(" AND FIN.CODPARC = PAR.CODPARC");
			}
			// Verifica se possue uf ou país para fazer o inner join com uf e
			// país
			if (cfgMetaVO.asInt("UF") != 0 || cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSICID CID");
				whereBuff.append(" AND PAR.CODCID = CID.CODCID");
			}
			// Verifica se possue país para fazer o inner join com país
			if (cfgMetaVO.asInt("PAIS") != 0) {
				sqlBuff.append(" , TSIUFS UFS");
				whereBuff.append(" AND CID.UF = UFS.CODUF");
			}

			// Verifica se possue o gerente cadastrado no cabeçalo da CFGMET
			// ou o tipo de valor L/M para fazer o inner join com vendedor.

			if (cfgMetaVO.asInt("CODGER") != 0 || "L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1) {
				sqlBuff.append(" , TGFVEN");
				whereBuff.append(" AND FIN.CODVEND = TGFVEN.CODVEND ");
			}

			sqlBuff.append(whereBuff);

			// Significant fields are grouped by their bare name, while the select list uses the
			// table-qualified sql form.
			sqlBuff.append(" GROUP BY ").append(strPeriodo).append(", ");

			Iterator<CampoSignificativo> ite1 = camposSignificativos
					.iterator();
			while (ite1.hasNext()) {
				CampoSignificativo campo = ite1.next();

				sqlBuff.append(campo.nome);
				if (ite1.hasNext())
					sqlBuff.append(", ");
			}

			// Verificar se a vírgula existe no campo de pesquisa e, se a vírgula tiver sido informada, removê-la
			if(sqlBuff != null) {
				int tamanho = sqlBuff.toString().trim().length();
				String valor = sqlBuff.substring(tamanho - 1, tamanho);
				if (",".equals(valor.trim())) {
					sqlBuff.deleteCharAt(tamanho - 1);
				}
			}
			// buffVlrBruto starts with ", ", so the value expression always closes the GROUP BY
			// list.
			sqlBuff.append(buffVlrBruto);
			NativeSql queRealFin = new NativeSql(jdbc);
			queRealFin.appendSql(sqlBuff.toString());

			// NUFIN is the only positional parameter in the statement.
			queRealFin.addParameter(nuFin);

			this.codProj = codProj;
			this.codNat = codNat;
			this.codCenCus = codCencus;

			ParametrosCompromisso param = new ParametrosCompromisso();
			param.isComercial = false;
			param.queReal = queRealFin;
			param.cfgMetaVO = cfgMetaVO;
			param.camposSignificativos = camposSignificativos;
			param.seq = seq;
			param.codMeta = codMeta;
			param.perc = perc;

			processarCompromissos(param);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Exclui as transferências da nota.
	 * 
	 * @param chave        Número Único da nota ou do financeiro.
	 * @param tipo         Tipo
	 * @throws Exception Caso ocorra algum erro durante a execução
	 */
	public static void deletarTransferencias(BigDecimal chave, String tipo)
			throws Exception {

		StringBuffer where = new StringBuffer(
				"this.TIPO <> 'C' AND this.TIPO <> 'M'");

		// A tipo of "E" deletes by note number. Any other value, null included, deletes by
		// financial number. Records of TIPO C and M are never removed here.
		if ("E".equals(tipo)) {
			where.append("AND this.NUNOTA = ?");
		} else {
			where.append("AND this.NUFIN = ?");
		}

		EntityFacadeFactory.getDWFFacade().removeByCriteria(
				new FinderWrapper("Transferencia", where.toString(), chave));
	}

	/**
	 * Obtem o agrupamento do campo data baseado no período.
	 * 
	 * @param periodo     Período de atualização.
	 * @param campoData   Campo de data a ser agrupado.
	 * @param isOrcl      Controla se o banco é oracle ou não
	 * @return String associada ao agrupamento
	 */
	private String getPeriodo(int periodo, String campoData, boolean isOrcl) {
		String resultado = null;

		// Returns null for any period code not listed. Codes 0 and 10 both truncate to the day.
		if (isOrcl) {
			switch (periodo) {
			case 10: // diário
				resultado = String.format("TRUNC(%s)", campoData);
				break;
			case 0: // diário
				resultado = String.format("TRUNC(%s)", campoData);
				break;
			// Day 15 gives TRUNC(14/10) = 1, so the first of the month plus 10, which is day 11.
			// Day 25 gives 2, which falls to the DECODE default of 20, so day 21.
			case 2: // dezena
				resultado = String
						.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/10),0,0,1,10,20)",
								campoData, campoData);
				break;
			// Day 16 gives TRUNC(15/15) = 1, so the first of the month plus 15, which is day 16.
			// Days 1 to 15 map to day 1.
			case 3: // quinzena
				resultado = String
						.format("TRUNC(%s, 'MM') + DECODE(TRUNC((TO_CHAR(%s,'DD')-1)/15),0,0,15)",
								campoData, campoData);
				break;
			case 4: // mensal
				resultado = String.format("TRUNC(%s, 'MM')", campoData);
				break;
			// Month 5 gives TRUNC(4/2)*2 = 4 months added to January 1, so May 1. The quadrimester
			// and semester cases follow the same pattern with 4 and 6.
			case 5: // por bimestres
				resultado = String
						.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 2) * 2)",
								campoData, campoData);
				break;
			case 6: // trimestral
				resultado = String.format("TRUNC(%s, 'Q')", campoData);
				break;
			case 7: // quadrimestral
				resultado = String
						.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 4) * 4)",
								campoData, campoData);
				break;
			case 8: // por semestres
				resultado = String
						.format("ADD_MONTHS(TRUNC(%s, 'YYYY'), TRUNC((TO_CHAR(%s, 'MM')-1) / 6) * 6)",
								campoData, campoData);
				break;
			case 1: // semanal
				resultado = String.format("TRUNC(%s, 'D')", campoData);
				break;
			case 9: // anual
				resultado = String.format("TRUNC(%s, 'YYYY')", campoData);
				break;
			default:
			}
		} else {
			// Casting to float and flooring drops the time of day in SQL Server.
			switch (periodo) {
			case 10: // Diário
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime)",
								campoData);
				break;
			case 0: // Diário
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime)",
								campoData);
				break;
			case 2: // Dezena
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 10 then 1 when day(%s) <= 20 then 11 else 21 end",
								campoData, campoData, campoData, campoData);
				break;
			case 3: // Quinzena
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + case when day(%s) <= 15 then 1 else 16 end",
								campoData, campoData, campoData);
				break;
			// Day 17 gives date - 17 + 1, so the first of the month.
			case 4: // Mensal
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime) - day(%s) + 1",
								campoData, campoData);
				break;
			// dateadd(month, n, 0) counts months from SQL Server's base date of 0. Adding
			// (year-1900)*12 rebuilds the year, and the floor term picks the first month of the
			// block. For example, month 8 in trimestral gives floor(7/3)*3 = 6, so month 7.
			case 5: // Por bimestres
				resultado = String
						.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 2) * 2 ),0)",
								campoData, campoData);
				break;
			case 6: // Trimestral
				resultado = String
						.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 3) * 3 ),0)",
								campoData, campoData);
				break;
			case 7: // Quadrimestral
				resultado = String
						.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 4) * 4 ),0)",
								campoData, campoData);
				break;
			case 8: // Por semestres
				resultado = String
						.format("dateadd(month,((year(%s)-1900)*12)+( floor((month(%s)-1) / 6) * 6 ),0)",
								campoData, campoData);
				break;
			// DatePart(dw, ...) depends on the session's DATEFIRST setting, so the start day of
			// the week follows that setting.
			case 1: // Semanal
				resultado = String
						.format("cast(floor(CAST(%s AS float)) as datetime) - DatePart(dw,%s) + 2 ",
								campoData, campoData);
				break;
			case 9: // Anual
				resultado = String.format(
						"dateadd(month,((year(%s)-1900)*12),0)", campoData);
				break;
			default:
			}
		}

		return resultado;
	}

	/**
	 * sql is "tabela.nome" for the select list and nome is used for GROUP BY. posicao comes from
	 * the configuration column nomeCfg and is zero when that column is empty.
	 */
	private static class CampoSignificativo {
		private String nome;
		private String nomeCfg;
		private String sql;
		private int posicao;

		public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg,
				String tabela, String nome) {
			this.nome = nome;
			this.nomeCfg = nomeCfg;
			this.sql = new StringBuffer(tabela).append(".").append(nome)
					.toString();
			this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
		}
	}

	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(String nome, int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	private static class CacheCampos {
		/*
		 * Usa o código da meta para referenciar os campos substitutos.
		 */
		private final Map<BigDecimal, Map<String, CampoSubstituto>> campoSubstitutoPorMeta = new HashMap<BigDecimal, Map<String, CampoSubstituto>>();
		/*
		 * Usa o código da meta, o tipo da meta e a origem (comercial ou não)
		 * para referenciar os campos significativos.
		 */
		private final Map<String, List<CampoSignificativo>> campoSignificativoPorMeta = new HashMap<String, List<CampoSignificativo>>();

		private void putCamposSubstitutos(BigDecimal codigoMeta,
				Map<String, CampoSubstituto> camposSubstitutosPorCampo) {
			this.campoSubstitutoPorMeta.put(codigoMeta,
					camposSubstitutosPorCampo);
		}

		private Map<String, CampoSubstituto> getCamposSubstitutos(
				BigDecimal codigoMeta) {
			return this.campoSubstitutoPorMeta.get(codigoMeta);
		}

		private void putCamposSignificativos(DynamicVO cfgMetaVO,
				String tipMeta, boolean isComercial,
				List<CampoSignificativo> camposSignificativos) {
			this.campoSignificativoPorMeta.put(buildKeyCampoSignificativo(
					cfgMetaVO, tipMeta, isComercial), camposSignificativos);
		}

		private List<CampoSignificativo> getCamposSignificativos(
				DynamicVO cfgMetaVO, String tipMeta, boolean isComercial) {
			return this.campoSignificativoPorMeta
					.get(buildKeyCampoSignificativo(cfgMetaVO, tipMeta,
							isComercial));
		}

		/**
		 * The key is the plain concatenation of CODMETA, tipMeta and the flag. For example, 12,
		 * "F" and false give "12Ffalse".
		 */
		private String buildKeyCampoSignificativo(DynamicVO cfgMetaVO,
				String tipMeta, boolean isComercial) {
			return cfgMetaVO.asBigDecimal("CODMETA") + tipMeta
					+ String.valueOf(isComercial);
		}
	}

	public static class StatusAprovacao {
		public String statusAprovacao;
		public String nomeLiberador;
		public BigDecimal codUsuLiberador;
	}

	/**
	 * Both indices default to one until replaced.
	 */
	private static class IndProdServ {
		public BigDecimal indProd = BigDecimal.ONE;
		public BigDecimal indServ = BigDecimal.ONE;

		public IndProdServ() {

		}
	}

	/**
	 * perc starts at BigDecimalUtil.CEM_VALUE and persistirCompromissos starts true. indProdServ
	 * stays null unless assigned.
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

	private static class ComparadorCompromissos implements
			Comparator<DynamicVO> {
		/**
		 * The order is CODMETA, DTREF, CODNAT, CODCENCUS, TIPO (null taken as empty), VALOR,
		 * VALOR_ORIG. Value differences are truncated to int, so VALOR 10.4 and 10.9 compare equal
		 * at that step.
		 */
		@Override
		public int compare(DynamicVO o1, DynamicVO o2) {
			int compare = o1.asBigDecimalOrZero("CODMETA").intValue()
					- o2.asBigDecimalOrZero("CODMETA").intValue();

			if (compare == 0) {
				compare = TimeUtils.getDifference(o1.asTimestamp("DTREF"),
						o2.asTimestamp("DTREF"), false);

				if (compare == 0) {
					compare = new BigDecimal(o1.asBigDecimalOrZero("CODNAT")
							.longValue()
							- o2.asBigDecimalOrZero("CODNAT").longValue())
							.intValue();
					if (compare == 0) {
						compare = new BigDecimal(o1.asBigDecimalOrZero(
								"CODCENCUS").longValue()
								- o2.asBigDecimalOrZero("CODCENCUS")
										.longValue()).intValue();
						if (compare == 0) {
							compare = StringUtils.getNullAsEmpty(
									o1.asString("TIPO")).compareTo(
									StringUtils.getNullAsEmpty(o2
											.asString("TIPO")));
							if (compare == 0) {
								compare = new BigDecimal(o1.asBigDecimalOrZero(
										"VALOR").doubleValue()
										- o2.asBigDecimalOrZero("VALOR")
												.doubleValue()).intValue();
								if (compare == 0) {
									compare = new BigDecimal(
											o1.asBigDecimalOrZero("VALOR_ORIG")
													.doubleValue()
													- o2.asBigDecimalOrZero(
															"VALOR_ORIG")
															.doubleValue())
											.intValue();
								}
							}
						}
					}
				}
			}

			return compare;
		}
	}

	/**
	 * Classe interna que representa valores armazenados em parâmetros.
	 * <p/>
	 * <p>
	 * O método <code>getParameters</code> retornar uma <code>Collection</code>
	 * que pode ser utilizada diretamente na consulta. O método
	 * <code>setParametersByName</code> aplica os seus parâmetros em uma
	 * <code>NativeSql</code>.
	 * </p>
	 */
	public static class ParametrosTGFMET {
		public BigDecimal parCodCenCus;
		public BigDecimal parCodCid;
		public BigDecimal parCodEmp;
		public BigDecimal parCodGer;
		public BigDecimal parCodGrupoProd;
		public BigDecimal parCodLocal;
		public BigDecimal parCodMeta;
		public BigDecimal parCodNat;
		public BigDecimal parCodGrupoNat;
		public BigDecimal parCodPais;
		public BigDecimal parCodParc;
		public BigDecimal parCodProd;
		public BigDecimal parCodProj;
		public BigDecimal parCodReg;
		public BigDecimal parCodTipParc;
		public BigDecimal parCodUf;
		public BigDecimal parCodVend;
		public String parControle;
		public String parMarca;
		public Timestamp parDtRef;

		/**
		 * Cria uma coleção de parâmetros pronta para uso, em ordem fixa.
		 *
		 * @return Coleção de parâmetros
		 */
		public Collection<Object> getParameters() {
			Collection<Object> params = new ArrayList<Object>();

			params.add(parCodMeta);
			params.add(parDtRef);
			params.add(parCodEmp);
			params.add(parCodGer);
			params.add(parCodVend);
			params.add(parCodProd);
			params.add(parCodGrupoProd);
			params.add(parCodLocal);
			params.add(parCodCenCus);
			params.add(parCodNat);
			params.add(parCodReg);
			params.add(parMarca);
			params.add(parCodProj);
			params.add(parControle);
			params.add(parCodParc);
			params.add(parCodCid);
			params.add(parCodUf);
			params.add(parCodPais);
			params.add(parCodTipParc);
			params.add(parCodGrupoNat);

			return params;
		}

		/**
		 * Aplica os parâmetros definidos neste objeto à uma query, como
		 * parâmetros nomeados.
		 *
		 * @param sql Instrução sql que receberá os parâmetros
		 */
		public void setParametersByName(NativeSql sql) {
			sql.setNamedParameter("CODMETA", parCodMeta);
			sql.setNamedParameter("DTREF", parDtRef);
			sql.setNamedParameter("CODEMP", parCodEmp);
			sql.setNamedParameter("CODGER", parCodGer);
			sql.setNamedParameter("CODVEND", parCodVend);
			sql.setNamedParameter("CODPROD", parCodProd);
			sql.setNamedParameter("CODGRUPOPROD", parCodGrupoProd);
			sql.setNamedParameter("CODLOCAL", parCodLocal);
			sql.setNamedParameter("CODCENCUS", parCodCenCus);
			sql.setNamedParameter("CODNAT", parCodNat);
			sql.setNamedParameter("CODREG", parCodReg);
			sql.setNamedParameter("MARCA", parMarca);
			sql.setNamedParameter("CODPROJ", parCodProj);
			sql.setNamedParameter("CONTROLE", parControle);
			sql.setNamedParameter("CODPARC", parCodParc);
			sql.setNamedParameter("CODCID", parCodCid);
			sql.setNamedParameter("CODUF", parCodUf);
			sql.setNamedParameter("CODPAIS", parCodPais);
			sql.setNamedParameter("CODTIPPARC", parCodTipParc);
		}
	}

	/**
	 * Retorna o valor realizado.
	 *
	 * @return vlrRealizado retorna BigDecimal.
	 */
	public BigDecimal getVlrRealizado() {
		return vlrRealizado;
	}

	/**
	 * Método seter do valor realizado.
	 *
	 * @param vlrRealizado vlrRealizado para configurar.
	 */
	public void setVlrRealizado(BigDecimal vlrRealizado) {
		this.vlrRealizado = vlrRealizado;
	}

	/**
	 * Método getter do valor realizado no ano.
	 *
	 * @return vlrRealizadoAno retorna BigDecimal.
	 */
	public BigDecimal getVlrRealizadoAno() {
		return vlrRealizadoAno;
	}

	/**
	 * Define o valor realizado no ano.
	 *
	 * @param vlrRealizadoAno vlrRealizadoAno a ser configurado.
	 */
	public void setVlrRealizadoAno(BigDecimal vlrRealizadoAno) {
		this.vlrRealizadoAno = vlrRealizadoAno;
	}

	/**
	 * Atualizar a meta passando apenas o código da meta.
	 *
	 * @param codMeta         Código da meta.
	 * @return            registros alterados.
	 * @throws Exception Caso ocorra algum erro durante a execução
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta) throws Exception {
		return atualizarRealizadoMetas(codMeta, false);
	}

	/**
	 * Atualiza valor realizado.
	 *
	 * @param codMeta         Código da meta.
	 * @param limparMetas     Atualizar a meta zerando os valores.
	 * @return            registros alterados.
	 * @throws Exception Caso ocorra algum erro durante a execução
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta, boolean limparMetas) throws Exception {

		AtualizacaoRealizadoHelper helper = new AtualizacaoRealizadoHelper();
		
		// An empty codMeta widens the range to codes 0 through 9999.
		if(!BigDecimalUtil.isEmpty(codMeta)) {
			helper.setCodigoMetaInicial(codMeta);
			helper.setCodigoMetaFinal(codMeta);
		}
		else {
			helper.setCodigoMetaInicial(BigDecimal.ZERO);
			helper.setCodigoMetaFinal(BigDecimal.valueOf(9999));
		}
		
		helper.setValidaPeriodo(true);
		// The update runs from the meta's initial period, as computed by the helper for now, up to
		// now.
		helper.setDataInicial(helper.buscarPeriodoInicialMeta(TimeUtils.getNow()));
		helper.setDataFinal(TimeUtils.getNow());
		
		// Clearing runs before the recalculation, so the values are zeroed and then rebuilt in the
		// same call.
		if (limparMetas) {
			helper.limparMetas();
		}
		
		return helper.atualizaRealizadoMetas();
	}

}
