package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Goal (meta) rules. Instances hold per-document codes and prepared queries. Call
 * inicializaQueries and inicializaMascaras before building parameters or loading substitute
 * fields.
 */
public class Metas {

	/**
	 * A substitute-field rule from TGMSUB. grau indexes the divGrau* arrays, so it must stay
	 * within 0..4.
	 */
	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(String nome, int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	/**
	 * Both fields stay null when getStatusAprovacao finds no release request.
	 */
	public static class StatusAprovacao {
		public String statusAprovacao;
		public String nomeLiberador;
	}

	/**
	 * True when at least one active TGMCFG row has TIPOMSG L, A or S and TIPODATA other than B.
	 * Without a current session, nothing is cached and the query runs on every call.
	 */
	public static boolean temMetas() throws Exception {
		Boolean result = null;

		// Cacheia a verificação de metas durante o tempo da sessão, para não ter que
		// ficar verificando a cada nota.
		String cacheKey = Metas.class.toString() + ":temMetas.cache";
		if (JapeSession.hasCurrentSession()) {
			result = (Boolean) JapeSession.getProperty(cacheKey);
		}

		if (result == null) {
			JdbcWrapper jdbc = null;
			NativeSql sqlTemMetas = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				sqlTemMetas = new NativeSql(jdbc);
				sqlTemMetas.appendSql(" SELECT DISTINCT 1 ");
				sqlTemMetas.appendSql(" FROM TGMCFG CFG ");
				sqlTemMetas.appendSql(" WHERE CFG.ATIVO = 'S' ");
				sqlTemMetas.appendSql("   AND CFG.TIPOMSG IN ('L', 'A','S') ");
				sqlTemMetas.appendSql("   AND CFG.TIPODATA <> 'B' ");

				result = sqlTemMetas.executeQuery().next();
			} finally {
				NativeSql.releaseResources(sqlTemMetas);
				JdbcWrapper.closeSession(jdbc);
			}

			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, result);
			}
		}

		return result;

	}

	/**
	 * Only "E" filters by TRA.NUNOTA. Any other strTipo, including null, filters by TRA.NUFIN.
	 * Rows are sorted by STATUS descending, so the first row decides the result.
	 */
	public static StatusAprovacao getStatusAprovacao(BigDecimal nuChave, String strTipo) throws Exception {
		StatusAprovacao statusAprov = new StatusAprovacao();

		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			// Verifica se o registro possui solicitação de liberação aprovada ou pendente
			// em TGMTRA
			NativeSql sqlTemAprovReprov = new NativeSql(jdbc);

			sqlTemAprovReprov.appendSql(" SELECT TRA.STATUS, TRA.CODUSULIB, USU.NOMEUSU ");
			sqlTemAprovReprov.appendSql(" FROM TGMTRA TRA ");
			sqlTemAprovReprov.appendSql(" , TSIUSU USU");
			sqlTemAprovReprov.appendSql(" WHERE TRA.TIPO <> 'M' ");
			sqlTemAprovReprov.appendSql("   AND TRA.TIPO <> 'C' ");
			sqlTemAprovReprov.appendSql("   AND TRA.CODUSULIB = USU.CODUSU ");
			sqlTemAprovReprov.appendSql("   AND TRA.SINAL = 1");
			if ("E".equals(strTipo)) // Tipo de tabela, Estoque
				sqlTemAprovReprov.appendSql(" AND TRA.NUNOTA = :NU ");
			else
				sqlTemAprovReprov.appendSql(" AND TRA.NUFIN = :NU ");
			sqlTemAprovReprov.appendSql(" ORDER BY TRA.STATUS DESC ");

			sqlTemAprovReprov.setNamedParameter("NU", nuChave);
			ResultSet rs = sqlTemAprovReprov.executeQuery();

			if (rs.next()) {
				String status = rs.getString("STATUS");
				String liberador = rs.getString("NOMEUSU");

				// Mapping for the first row: null or blank becomes "S", "R" and "A" are kept, and
				// anything else becomes "P".
				if (StringUtils.getEmptyAsNull(status) == null)
					status = "S";
				else if ("R".equals(status)) {
					status = "R";
				} else if ("A".equals(status)) {
					status = "A";
				} else {
					status = "P";
					while ("P".equals(status) && rs.next()) {
						// Tem pendentes, então mantém P.
					}

					if (!"P".equals(status))
						status = "E";
				}

				statusAprov.nomeLiberador = liberador != null ? liberador.trim() : "<Sem Liberador>";
				statusAprov.statusAprovacao = status;
			}

			NativeSql.releaseResources(sqlTemAprovReprov);
			rs.close();

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return statusAprov;
	}


	public static boolean isValidarMetas(DynamicVO cabVO) throws Exception {
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

		boolean temLiberacaoCascata = (Boolean) MGECoreParameter.getParameter("com.usar.liberacao.cascata");

		// Returns false only if cascade release is off, ATUALFIN is not -1, and TIPMOV is found in
		// the literal "J-Q". That literal matches 'J', '-' or 'Q', not the letters between them.
		if (!temLiberacaoCascata && (tipoOperacaoVO.asInt("ATUALFIN") != -1) && ("J-Q".indexOf(cabVO.asString("TIPMOV")) <= -1)) {
			return false;
		}

		return true;
	}

	/**
	 * Apenas valida se a nota pode ser alterada.<br>
	 * @param cabVO cabeçalho da nota.
	 * @throws java.lang.Exception
	 */
	public static void validarStatusAprovacao(DynamicVO cabVO) throws Exception {
		// Only an approved request ("A") blocks changes. Pending, rejected, "S" or no request at
		// all lets the document be changed.
		StatusAprovacao statusAprov = getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E"); // Tipo de tabela, Estoque
		if ("A".equals(statusAprov.statusAprovacao)) {
			throw new Exception(
					"Solicitação de Liberação de Orçamento foi aprovada, nota não pode ser alterada.");
		}
	}

	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codEmp;
	private BigDecimal codGrupoProd;
	private BigDecimal codLocal;
	private BigDecimal codNat;
	private BigDecimal codParc;
	private BigDecimal codProd;
	private BigDecimal codProj;
	private BigDecimal codReg;
	private BigDecimal codVend;
	private BigDecimal codGrupoNat;
	private EntityFacade dwfEntityFacade;

	private String controle;
	private String marca;
	private Timestamp dtMov;
	private Timestamp dtNeg;
	private Timestamp dtVenc;

	/**
	 * Each array holds one divisor per degree, filled by inicializaMascaras. Until then every
	 * entry is 0, and the truncation divisions throw ArithmeticException.
	 */
	private final long[] divGrauGrupoProds = new long[5];
	private final long[] divGrauCRs = new long[5];
	private final long[] divGrauNats = new long[5];
	private final long[] divGrauProjs = new long[5];
	private final long[] divGrauPerfils = new long[5];
	private final long[] divGrauRegiaos = new long[5];

	private NativeSql sqlTGMSUB;
	private NativeSql sqlTGMCFG;
	private NativeSql sqlTGFMET;

	private final CacheCampos cacheCampos = new CacheCampos();
	private String strUsuarioBanco;
	private boolean temCeu;
	private NativeSql sqlUsuResp;
	private NativeSql sqlInd;
	private NativeSql sqlTGMTRAOrig;
	private NativeSql sqlUpdDtRefCompromisso;
	private NativeSql sqlUpdValorCompromisso;

	/**
	 * Requires dtNeg. dtVenc is also required when TIPODATA is V, dtMov when it is L, and codReg
	 * must be non-null. Customer, city and state lookups run only when the config uses region,
	 * city, UF, country or profile.
	 */
	private ParametrosTGFMET buildParametrosMeta(ResultSet rsetTGMCFG,
			Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws SQLException, Exception {
		int codGer = 0;
		int codCid = 0;
		int codUF = 0;
		int codPais = 0;
		int codTipParc = 0;
		int codRegParc = 0;

		// Data de referência sem hora, com precisão de dia
		Timestamp datDtRef = new Timestamp(TimeUtils.clearTime(dtNeg.getTime()));

		// PERIODO 10 is always rejected. This check only gives a more specific message when
		// TIPMETA is F.
		if ((rsetTGMCFG.getInt("PERIODO") == 10)
				&& "F".equals(rsetTGMCFG.getString("TIPMETA"))) {
			throw new Exception("Sistema não preparado para utilizar tipo de meta Financeiro e Períodicidade Intervalo Único");
		}

		if (rsetTGMCFG.getInt("PERIODO") == 10) {
			throw new Exception("Sistema não preparado para utilizar Períodicidade Intervalo Único");
		}

		// Data de referência conforme o tipo de data da meta
		if ("V".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtVenc.getTime()));
		} else if ("L".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtMov.getTime()));
		}

		if ((rsetTGMCFG.getInt("CODGER") != 0) && (codGer == 0)) {
			DynamicVO gerenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gerente",
					new Object[] { codVend });
			codGer = gerenteVO.asInt("CODGER");
		}

		if (((rsetTGMCFG.getInt("REGIAO") != 0) || (rsetTGMCFG.getInt("CIDADE") != 0)
				|| (rsetTGMCFG.getInt("UF") != 0) || (rsetTGMCFG.getInt("PAIS") != 0)
				|| (rsetTGMCFG.getInt("PERFIL") != 0)) && (codCid == 0)) {
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			codCid = parceiroVO.asInt("CODCID");
			codTipParc = parceiroVO.asInt("CODTIPPARC");
			codRegParc = parceiroVO.asInt("CODREG");

			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
					Integer.valueOf(codCid));
			DynamicVO unidadeFererativaVO = cidadeVO.asDymamicVO("UnidadeFederativa");
			// A city without a state would leave codUF and codPais undefined, so it stops here.
			if (unidadeFererativaVO == null) {
				throw new IllegalStateException(
						"Não há Unidade Federativa cadastrada para a cidade: " + codCid);
			}

			codUF = unidadeFererativaVO.asInt("CODUF");

			codPais = unidadeFererativaVO.asInt("CODPAIS");
		}

		// A região informada prevalece sobre a do parceiro
		if (codReg.intValue() != 0) {
			codRegParc = codReg.intValue();
		}

		for (String campo : campoSubstitutoPorCampo.keySet()) {
			CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
			String nomeCampoSubstituto = campoSubstituto.nome;
			int grau = campoSubstituto.grau;

			if (("PERFIL".equals(campo)) && (nomeCampoSubstituto.indexOf("CODTIPPARC") != -1)) {
				// Integer division drops the low-order digits, keeping the code's prefix at the
				// configured degree. Example: 10203 with divisor 100 gives 102 * 100 = 10200.
				codTipParc = (int) (codTipParc / divGrauPerfils[grau] * divGrauPerfils[grau]);
			} else {
				if (("REGIAO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODREG") != -1)) {
					codRegParc = (int) (codRegParc / divGrauRegiaos[grau] * divGrauRegiaos[grau]);
				}
			}
		}

		ParametrosTGFMET parTGFMET = new ParametrosTGFMET();
		parTGFMET.parCodMeta = rsetTGMCFG.getBigDecimal("CODMETA");
		// Moves the reference date to the start of its period, so all documents in the same period
		// hit the same TGFMET row.
		parTGFMET.parDtRef = TimeUtils.getInicioPeriodo(datDtRef, rsetTGMCFG.getInt("PERIODO"));
		parTGFMET.parCodEmp = valorOuZero(rsetTGMCFG.getInt("EMPRESA"), codEmp);
		parTGFMET.parCodCenCus = valorOuZero(rsetTGMCFG.getInt("CENTRORESULTADO"), codCenCus);
		parTGFMET.parCodNat = valorOuZero(rsetTGMCFG.getInt("NATUREZA"), codNat);
		parTGFMET.parCodProj = valorOuZero(rsetTGMCFG.getInt("PROJETO"), codProj);
		parTGFMET.parCodParc = valorOuZero(rsetTGMCFG.getInt("CODPARC"), codParc);
		parTGFMET.parCodReg = valorOuZero(rsetTGMCFG.getInt("REGIAO"), BigDecimal.valueOf(codRegParc));
		parTGFMET.parCodGer = valorOuZero(rsetTGMCFG.getInt("CODGER"), BigDecimal.valueOf(codGer));
		parTGFMET.parCodVend = valorOuZero(rsetTGMCFG.getInt("VENDEDOR"), codVend);
		parTGFMET.parCodCid = valorOuZero(rsetTGMCFG.getInt("CIDADE"), BigDecimal.valueOf(codCid));
		parTGFMET.parCodUf = valorOuZero(rsetTGMCFG.getInt("UF"), BigDecimal.valueOf(codUF));
		parTGFMET.parCodPais = valorOuZero(rsetTGMCFG.getInt("PAIS"), BigDecimal.valueOf(codPais));
		parTGFMET.parCodTipParc = valorOuZero(rsetTGMCFG.getInt("PERFIL"), BigDecimal.valueOf(codTipParc));
		parTGFMET.parCodProd = valorOuZero(rsetTGMCFG.getInt("PRODUTO"), codProd);
		parTGFMET.parCodGrupoProd = valorOuZero(rsetTGMCFG.getInt("GRUPO"), codGrupoProd);
		parTGFMET.parCodLocal = valorOuZero(rsetTGMCFG.getInt("LOCAL"), codLocal);
		parTGFMET.parMarca = valorOuBranco(rsetTGMCFG.getInt("MARCA"), marca);
		parTGFMET.parControle = valorOuBranco(rsetTGMCFG.getInt("CONTROLE"), controle);
		parTGFMET.parCodGrupoNat = valorOuZero(rsetTGMCFG.getInt("GRUPONAT"), codGrupoNat);
		return parTGFMET;
	}

	/**
	 * Results are cached per goal code, including an empty map, so TGMSUB is queried once per
	 * code. Truncation is applied on every call, whether the map came from the cache or not.
	 */
	public Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta) throws Exception {
		Map<String, CampoSubstituto> campoSubstitutoPorCampo = cacheCampos.getCamposSubstitutos(codigoMeta);

		if (campoSubstitutoPorCampo == null) {
			ResultSet rsetTGMSUB = null;
			try {
				sqlTGMSUB.cleanParameters();
				sqlTGMSUB.setNamedParameter("CODMETA", codigoMeta);
				rsetTGMSUB = sqlTGMSUB.executeQuery();

				campoSubstitutoPorCampo = new HashMap<>();
				while (rsetTGMSUB.next()) {
					String nomeCampoSubstituto = rsetTGMSUB.getString("CAMPOSUBSTITUTO");

					if (nomeCampoSubstituto != null) {
						int grau = rsetTGMSUB.getInt("GRAU");
						CampoSubstituto substituto = new CampoSubstituto(nomeCampoSubstituto, grau);
						// Trimmed because the key is compared to exact names such as "GRUPO". If a
						// code repeats, the later row replaces the earlier one.
						String campo = rsetTGMSUB.getString("CODCAMPO").trim();
						campoSubstitutoPorCampo.put(campo, substituto);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsetTGMSUB);
			}

			cacheCampos.putCamposSubstitutos(codigoMeta, campoSubstitutoPorCampo);
		}

		aplicaGrausCamposSubstitutos(campoSubstitutoPorCampo);

		return campoSubstitutoPorCampo;
	}

	/**
	 * Overwrites the instance fields, so later calls work on codes already truncated. Reapplying
	 * the same degree gives the same value. Example: 4512 with divisor 100 gives 4500, and 4500
	 * again gives 4500.
	 */
	private void aplicaGrausCamposSubstitutos(Map<String, CampoSubstituto> campoSubstitutoPorCampo) {
		for (String campo : campoSubstitutoPorCampo.keySet()) {
			CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
			String nomeCampoSubstituto = campoSubstituto.nome;
			int grau = campoSubstituto.grau;

			if (("GRUPO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODGRUPOPROD") != -1)) {
				codGrupoProd = BigDecimal.valueOf(codGrupoProd.longValue() / divGrauGrupoProds[grau] * divGrauGrupoProds[grau]);
			} else {
				if (("CENTRORESULTADO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODCENCUS") != -1)) {
					codCenCus = BigDecimal.valueOf(codCenCus.longValue() / divGrauCRs[grau] * divGrauCRs[grau]);
				} else {
					if (("NATUREZA".equals(campo)) && (nomeCampoSubstituto.indexOf("CODNAT") != -1)) {
						codNat = BigDecimal.valueOf(codNat.longValue() / divGrauNats[grau] * divGrauNats[grau]);
					} else {
						if (("PROJETO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODPROJ") != -1)) {
							codProj = BigDecimal.valueOf(codProj.longValue() / divGrauProjs[grau] * divGrauProjs[grau]);
						}
					}
				}
			}
		}
	}

	public void inicializaQueries(JdbcWrapper jdbc) throws Exception {
		final String TOKEN_COMENTARIO_QUERY_CAPTURAINFORMACAOCEU = "/* alterado no fonte";

		sqlTGMCFG = new NativeSql(jdbc);
		// sqlTGMSUB is parameterized and reused, so carregaCamposSubstitutos clears its parameters
		// before each execution.
		sqlTGMCFG.setReuseStatements(true); // Reutiliza o statement entre execuções
		sqlTGMCFG.loadSql(this.getClass(), "Metas_queTGMCFG.sql");

		sqlTGFMET = new NativeSql(jdbc);
		sqlTGFMET.setReuseStatements(true); // Reutiliza o statement entre execuções
		sqlTGFMET.loadSql(this.getClass(), "Metas_queTGFMET.sql");

		sqlTGMSUB = new NativeSql(jdbc);
		sqlTGMSUB.setReuseStatements(true); // Reutiliza o statement entre execuções
		sqlTGMSUB.appendSql("SELECT CODCAMPO, CAMPOSUBSTITUTO, GRAU ");
		sqlTGMSUB.appendSql("FROM TGMSUB ");
		sqlTGMSUB.appendSql("WHERE CODMETA = :CODMETA ");
		sqlTGMSUB.appendSql("AND GRAU <> 0 ");
		sqlTGMSUB.appendSql("AND CAMPOSUBSTITUTO IS NOT NULL ");

		// The database user is read only for dialect 1. For other dialects strUsuarioBanco stays
		// null.
		if (jdbc.getDialect() == 1) {
			NativeSql sqlUserBD = new NativeSql(jdbc);
			sqlUserBD.appendSql("SELECT USER AS USUARIOBCO");

			ResultSet rsetUser = sqlUserBD.executeQuery();
			if (rsetUser.next()) {
				strUsuarioBanco = rsetUser.getString(1);
			}
		}

		sqlUsuResp = new NativeSql(jdbc);
		sqlUsuResp.loadSql(this.getClass(), "Metas_queUsuResp.sql");

		NativeSql sqlTemCEU = new NativeSql(jdbc);
		// COUNT(CODCENCUS) ignores nulls, so rows without a cost center do not switch on the
		// TSICEU part of the query.
		sqlTemCEU.appendSql("SELECT COUNT(CODCENCUS) AS QTD FROM TSICEU");
		ResultSet rs = sqlTemCEU.executeQuery();
		if (rs.next()) {
			if (rs.getInt(1) > 0) {
				temCeu = true;

				// Descomenta o trecho da consulta de responsáveis que depende de TSICEU
				StringUtils.replaceString(TOKEN_COMENTARIO_QUERY_CAPTURAINFORMACAOCEU, "", sqlUsuResp.getSqlBuf());
				// Both markers must be removed. Stripping only the opening or only the closing one
				// would leave an unbalanced SQL comment.
				StringUtils.replaceString("alterado no fonte */", "", sqlUsuResp.getSqlBuf());
			}
		}
		rs.close();
		sqlInd = new NativeSql(jdbc, this.getClass(), "Metas_queInd.sql");
		sqlInd.setReuseStatements(true); // Reutiliza o statement entre execuções

		sqlTGMTRAOrig = new NativeSql(jdbc, this.getClass(), "Metas_queTGMTRAOrig.sql");
		sqlTGMTRAOrig.setReuseStatements(true); // Reutiliza o statement entre execuções

		sqlUpdDtRefCompromisso = new NativeSql(jdbc, this.getClass(), "Metas_updDtRefCompromisso.sql");
		sqlUpdDtRefCompromisso.setReuseStatements(true); // Reutiliza o statement entre execuções

		sqlUpdValorCompromisso = new NativeSql(jdbc, this.getClass(), "Metas_updValorCompromisso.sql");
		sqlUpdValorCompromisso.setReuseStatements(true); // Reutiliza o statement entre execuções
	}

	/**
	 * Must run before any degree truncation. Each mask parameter sets the five divisors of its
	 * dimension.
	 */
	public void inicializaMascaras() throws Exception {
		String mascaraGrupoProduto = (String) MGECoreParameter.getParameter("mge.mascara.grupoproduto");
		String mascaraCentroResultado = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
		String mascaraNatureza = (String) MGECoreParameter.getParameter("mge.mascara.natureza");
		String mascaraProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");
		String mascaraPerfil = (String) MGECoreParameter.getParameter("mge.mascara.perfil");
		String mascaraRegiao = (String) MGECoreParameter.getParameter("mge.mascara.regiao");

		ComercialUtils.divisoresGrau(mascaraGrupoProduto, divGrauGrupoProds);

		ComercialUtils.divisoresGrau(mascaraCentroResultado, divGrauCRs);

		ComercialUtils.divisoresGrau(mascaraNatureza, divGrauNats);

		ComercialUtils.divisoresGrau(mascaraProjeto, divGrauProjs);

		ComercialUtils.divisoresGrau(mascaraPerfil, divGrauPerfils);

		ComercialUtils.divisoresGrau(mascaraRegiao, divGrauRegiaos);
	}

	/**
	 * Null parameters count as zero, and intValue drops any fraction, so 0.5 is treated as not
	 * configured. True as soon as any of the three levels is non-zero.
	 */
	public static boolean temNivAprov() throws Exception {
		// Se nenhum nível de aprovação de orçamento está configurado, não há aprovação
		if ((BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.suplementacao.orcamento")).intValue() == 0)
				&& (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.antecipacao.orcamento")).intValue() == 0) 
				&& (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.transferencia.orcamento")).intValue() == 0)) {
			return false;
		}

		return true;
	}


}
