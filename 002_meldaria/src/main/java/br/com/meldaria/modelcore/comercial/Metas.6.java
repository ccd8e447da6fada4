package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class Metas {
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
	private Timestamp dtEntSai;

	// divisores por grau de cada máscara
	private final long[] divGrauGrupoProds = new long[50];
	private final long[] divGrauCRs = new long[50];
	private final long[] divGrauNats = new long[50];
	private final long[] divGrauProjs = new long[50];
	private final long[] divGrauPerfils = new long[50];
	private final long[] divGrauRegiaos = new long[50];

	private NativeSql sqlTGMSUB;
	private NativeSql sqlTGMCFG;
	private NativeSql sqlTGFMET;
	private final CacheCampos cacheCampos = new CacheCampos();

	private String strUsuarioBanco;
	private boolean temCeu;
	private boolean mascarasInicializadas;
	private NativeSql sqlUsuResp;
	private NativeSql sqlUsuRespLimitOrc;
	private NativeSql sqlUsuRespLimitOrcMensalEvento;
	private NativeSql sqlInd;
	private NativeSql sqlTGMTRAOrig;
	private NativeSql sqlUpdDtRefCompromisso;
	private NativeSql sqlUpdValorCompromisso;

	/**
	 * Maps a meta field to the column that substitutes it and to the mask grade used to truncate
	 * that column's code.
	 */
	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(String nome, int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	public static class StatusAprovacao {
		/**
		 * Situação da aprovação
		 */
		public String statusAprovacao;
		/**
		 * Liberador do registro
		 */
		public String nomeLiberador;
		/**
		 * Código do liberador do registro
		 */
		public BigDecimal codUsuLiberador;
	}

	public static boolean isValidarMetas(DynamicVO cabVO) throws Exception {
		DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");
		boolean temLiberacaoCascata = (Boolean) MGECoreParameter.getParameter("com.usar.liberacao.cascata");
		// "J-Q" is searched as a string, not as a range. TIPMOV "J" or "Q" matches, but "K"
		// through "P" do not.
		return ((temLiberacaoCascata || tipoOperacaoVO.asInt("ATUALFIN") == -1)
				|| ("J-Q".indexOf(cabVO.asString("TIPMOV")) > -1));
	}

	public static void validarStatusAprovacao(DynamicVO cabVO) throws Exception {
		StatusAprovacao statusAprov = getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");
		String nomeLib = statusAprov.nomeLiberador;

		if ("A".equals(statusAprov.statusAprovacao)) {
			AuthenticationInfo authUsuLogado = AuthenticationInfo.getCurrentOrNull();
			// An approved request can still be changed by user 0 or by the user who approved it.
			// When no user is authenticated, the change is always rejected.
			if ((authUsuLogado != null) && (BigDecimal.ZERO.equals(authUsuLogado.getUserID())
					|| authUsuLogado.getUserID().equals(statusAprov.codUsuLiberador))) {
				return;
			}
			throw (Exception) SKError
					.registry(TSLevel.ERROR, "CORE_E00976", new Exception(
							"Solicitação de Liberação de Orçamento foi aprovada, registro não pode ser alterado ou excluído."
									+ " Caso necessário solicite ao liberador " + nomeLib + " a exclusão."));
		}
	}

	public static void validarStatusAprovacaoItem(DynamicVO cabVO) throws Exception {
		StatusAprovacao statusAprov = getStatusAprovacao(cabVO.asBigDecimal("NUNOTA"), "E");
		boolean paramLiberaAlt = MGECoreParameter.getParameterAsBoolean("mgecom.lib.alt.camp.orc");

		// Item changes on an approved request are blocked for every user unless the
		// mgecom.lib.alt.camp.orc parameter allows them.
		if (("A".equals(statusAprov.statusAprovacao)) && !paramLiberaAlt) {
			AuthenticationInfo.getCurrentOrNull();
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00976",
					new Exception(
							"Solicitação de Liberação de Orçamento foi aprovada, nota não pode ser alterada. Caso necessário acione o liberador."));
		}
	}

	/**
	 * @param rsetTGMCFG               configuração da meta retornada do banco de dados
	 * @param campoSubstitutoPorCampo  campos substitutos para esta meta
	 * 
	 * @return Os parâmetros necessários para buscar a meta atrelada à operação
	 *  
	 * @throws SQLException
	 * @throws Exception
	 */
	private ParametrosTGFMET buildParametrosMeta(ResultSet rsetTGMCFG,
			Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws SQLException, Exception {
		int codGer = 0;
		int codCid = 0;
		int codUF = 0;
		int codPais = 0;
		int codTipParc = 0;
		int codRegParc = 0;
		// dtNeg is always dereferenced, even when TIPODATA picks another date, so it must not be
		// null. The date chosen for TIPODATA "V", "L" or "E" must not be null either.
		Timestamp datDtRef = new Timestamp(TimeUtils.clearTime(dtNeg.getTime()));

		// The financial check comes first so that PERIODO 10 with TIPMETA "F" reports CORE_E00978.
		// Any other PERIODO 10 reports CORE_E00977. Neither case ever builds parameters.
		if ((rsetTGMCFG.getInt("PERIODO") == 10) && "F".equals(rsetTGMCFG.getString("TIPMETA"))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00978", new Exception(
					"Sistema não preparado para utilizar tipo de meta Financeiro e Períodicidade Intervalo Único"));
		}

		if (rsetTGMCFG.getInt("PERIODO") == 10) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00977",
					new Exception("Sistema não preparado para utilizar Períodicidade Intervalo Único"));
		}

		if ("V".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtVenc.getTime()));
		} else if ("L".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtMov.getTime()));
		} else if ("E".equals(rsetTGMCFG.getString("TIPODATA"))) {
			datDtRef = new Timestamp(TimeUtils.clearTime(dtEntSai.getTime()));
		}

		if ((rsetTGMCFG.getInt("CODGER") != 0) && (codGer == 0)) {
			// The manager is looked up using the seller code as key, and only when the
			// configuration uses CODGER.
			DynamicVO gerenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gerente",
					new Object[] { codVend });
			codGer = gerenteVO.asInt("CODGER");
		}

		// The partner, city and federative unit are loaded only when the configuration uses a
		// region, city, UF, country or profile dimension.
		if (((rsetTGMCFG.getInt("REGIAO") != 0) || (rsetTGMCFG.getInt("CIDADE") != 0) || (rsetTGMCFG.getInt("UF") != 0)
				|| (rsetTGMCFG.getInt("PAIS") != 0) || (rsetTGMCFG.getInt("PERFIL") != 0)) && (codCid == 0)) {
			DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
					new Object[] { codParc });
			codCid = parceiroVO.asInt("CODCID");
			codTipParc = parceiroVO.asInt("CODTIPPARC");
			codRegParc = parceiroVO.asInt("CODREG");

			DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
			DynamicVO unidadeFererativaVO = cidadeVO.asDymamicVO("UnidadeFederativa");

			// A city with no federative unit stops the lookup with CORE_E00979 instead of leaving
			// UF and country at zero.
			if (unidadeFererativaVO == null)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00979",
						new IllegalStateException("Não há Unidade Federativa cadastrada para a cidade: " + codCid));

			codUF = unidadeFererativaVO.asInt("CODUF");
			codPais = unidadeFererativaVO.asInt("CODPAIS");
		}

		// A non-zero region on the operation takes precedence over the partner's region.
		if ((codReg != null) && (codReg.intValue() != 0)) {
			codRegParc = codReg.intValue();
		}

		for (String campo : campoSubstitutoPorCampo.keySet()) {
			CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
			String nomeCampoSubstituto = campoSubstituto.nome;
			int grau = campoSubstituto.grau;

			if ("PERFIL".equals(campo) && (nomeCampoSubstituto.indexOf("CODTIPPARC") != -1)) {
				// Only the PERFIL and REGIAO substitutes are truncated here. This runs after the
				// document region has replaced the partner region, so that value is truncated too.
				codTipParc = (int) ((codTipParc / divGrauPerfils[grau]) * divGrauPerfils[grau]);
			} else if ("REGIAO".equals(campo) && (nomeCampoSubstituto.indexOf("CODREG") != -1)) {
				codRegParc = (int) ((codRegParc / divGrauRegiaos[grau]) * divGrauRegiaos[grau]);
			}
		}
		
		ParametrosTGFMET parTGFMET = new ParametrosTGFMET();
		parTGFMET.parCodMeta = rsetTGMCFG.getBigDecimal("CODMETA");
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

	public Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta, ParametrosTGFMET parTGFMET)
			throws Exception {
		// Overwrites the instance fields with this operation's values, with null becoming zero,
		// before the grades truncate them. Callers read the truncated codes back from these
		// fields.
		codGrupoProd = BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoProd);
		codCenCus = BigDecimalUtil.getValueOrZero(parTGFMET.parCodCenCus);
		codNat = BigDecimalUtil.getValueOrZero(parTGFMET.parCodNat);
		codProj = BigDecimalUtil.getValueOrZero(parTGFMET.parCodProj);

		return carregaCamposSubstitutos(codigoMeta);
	}
	
	private Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta) throws Exception {
		Map<String, CampoSubstituto> campoSubstitutoPorCampo = cacheCampos.getCamposSubstitutos(codigoMeta);

		if (campoSubstitutoPorCampo == null) {
			ResultSet rsetTGMSUB = null;
			try {
				sqlTGMSUB.cleanParameters();
				sqlTGMSUB.setNamedParameter("CODMETA", codigoMeta);
				rsetTGMSUB = sqlTGMSUB.executeQuery();

				campoSubstitutoPorCampo = new HashMap<String, CampoSubstituto>();

				while (rsetTGMSUB.next()) {
					String nomeCampoSubstituto = rsetTGMSUB.getString("CAMPOSUBSTITUTO");

					if (nomeCampoSubstituto != null) {
						// GRAU indexes the 50-slot divisor arrays, so it must be 1 to 49. The
						// query already excludes 0.
						int grau = rsetTGMSUB.getInt("GRAU");
						CampoSubstituto campoSubstituto = new CampoSubstituto(nomeCampoSubstituto, grau);
						// Trimmed so the key matches literals such as "GRUPO". When two rows share
						// a CODCAMPO, the later row wins.
						String campo = rsetTGMSUB.getString("CODCAMPO").trim();
						campoSubstitutoPorCampo.put(campo, campoSubstituto);
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsetTGMSUB);
			}

			// The map is cached even when it is empty, so a later call for the same meta does not
			// query TGMSUB again.
			cacheCampos.putCamposSubstitutos(codigoMeta, campoSubstitutoPorCampo);
		}

		// Runs on every call, including cache hits, because it rewrites the instance fields for
		// the current operation rather than the cached map.
		aplicaGrausCamposSubstitutos(campoSubstitutoPorCampo);

		return campoSubstitutoPorCampo;
	}

	private void aplicaGrausCamposSubstitutos(Map<String, CampoSubstituto> campoSubstitutoPorCampo) {
		for (String campo : campoSubstitutoPorCampo.keySet()) {
			CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
			String nomeCampoSubstituto = campoSubstituto.nome;
			int grau = campoSubstituto.grau;

			if ("GRUPO".equals(campo) && (nomeCampoSubstituto.indexOf("CODGRUPOPROD") != -1)) {
				// Truncates the code down to the start of its mask grade by integer division and
				// multiplication: with a divisor of 100, 10257 becomes 10200. Applying it twice
				// with the same grade gives the same value. The arrays are all zero until
				// inicializaMascaras runs, and a zero divisor throws ArithmeticException.
				codGrupoProd = BigDecimal.valueOf((codGrupoProd.longValue() / divGrauGrupoProds[grau])
						* divGrauGrupoProds[grau]);
			} else if ("CENTRORESULTADO".equals(campo) && (nomeCampoSubstituto.indexOf("CODCENCUS") != -1)) {
				codCenCus = BigDecimal.valueOf((codCenCus.longValue() / divGrauCRs[grau]) * divGrauCRs[grau]);
			} else if ("NATUREZA".equals(campo) && (nomeCampoSubstituto.indexOf("CODNAT") != -1)) {
				codNat = BigDecimal.valueOf((codNat.longValue() / divGrauNats[grau]) * divGrauNats[grau]);
			} else if ("PROJETO".equals(campo) && (nomeCampoSubstituto.indexOf("CODPROJ") != -1)) {
				codProj = BigDecimal.valueOf((codProj.longValue() / divGrauProjs[grau]) * divGrauProjs[grau]);
			}
		}
	}

	public void inicializaQueries(JdbcWrapper jdbc) throws Exception {
		sqlTGMCFG = new NativeSql(jdbc);
		sqlTGMCFG.setReuseStatements(true);
		sqlTGMCFG.loadSql(getClass(), "Metas_queTGMCFG.sql");

		sqlTGFMET = new NativeSql(jdbc);
		sqlTGFMET.setReuseStatements(true);
		sqlTGFMET.loadSql(getClass(), "Metas_queTGFMET.sql");

		sqlTGMSUB = new NativeSql(jdbc);
		sqlTGMSUB.setReuseStatements(true);
		sqlTGMSUB.appendSql("SELECT CODCAMPO, CAMPOSUBSTITUTO, GRAU ");
		sqlTGMSUB.appendSql("FROM TGMSUB ");
		sqlTGMSUB.appendSql("WHERE CODMETA = :CODMETA ");
		// Rows with grade 0 or with no substitute column are never returned, so they apply no
		// truncation.
		sqlTGMSUB.appendSql("AND GRAU <> 0 ");
		sqlTGMSUB.appendSql("AND CAMPOSUBSTITUTO IS NOT NULL ");

		// Pego o nome do usuário do banco de dados quando o dialeto é 1
		if (jdbc.getDialect() == 1) {
			NativeSql sqlUserBD = new NativeSql(jdbc);
			sqlUserBD.appendSql("SELECT USER AS USUARIOBCO");

			ResultSet rsetUser = sqlUserBD.executeQuery();
			if (rsetUser.next()) {
				strUsuarioBanco = rsetUser.getString(1);
			}
		}

		sqlUsuResp = new NativeSql(jdbc);
		sqlUsuResp.loadSql(getClass(), "Metas_queUsuResp.sql");

		sqlUsuRespLimitOrc = new NativeSql(jdbc);
		sqlUsuRespLimitOrc.loadSql(getClass(), "Metas_queUsuRespLimOrc.sql");
		sqlUsuRespLimitOrc.setReuseStatements(true);

		sqlUsuRespLimitOrcMensalEvento = new NativeSql(jdbc);
		sqlUsuRespLimitOrcMensalEvento.loadSql(getClass(), "Metas_queUsuRespLimOrcMensalEvento.sql");
		sqlUsuRespLimitOrcMensalEvento.setReuseStatements(true);

		NativeSql sqlTemCEU = new NativeSql(jdbc);
		sqlTemCEU.appendSql("SELECT COUNT(CODCENCUS) AS QTD FROM TSICEU");
		ResultSet rs = sqlTemCEU.executeQuery();
		if (rs.next()) {
			if (rs.getInt(1) > 0) {
				temCeu = true;
				// Both markers are removed from the responsible-user query only when TSICEU has at
				// least one row, which enables the text enclosed between them.
				StringUtils.replaceString("/* alterado no fonte", "", sqlUsuResp.getSqlBuf());
				StringUtils.replaceString("alterado no fonte */", "", sqlUsuResp.getSqlBuf());
			}
		}
		rs.close();

		sqlInd = new NativeSql(jdbc, getClass(), "Metas_queInd.sql");
		sqlInd.setReuseStatements(true);

		sqlTGMTRAOrig = new NativeSql(jdbc, getClass(), "Metas_queTGMTRAOrig.sql");
		sqlTGMTRAOrig.setReuseStatements(true);

		sqlUpdDtRefCompromisso = new NativeSql(jdbc, getClass(), "Metas_updDtRefCompromisso.sql");
		sqlUpdDtRefCompromisso.setReuseStatements(true);

		sqlUpdValorCompromisso = new NativeSql(jdbc, getClass(), "Metas_updValorCompromisso.sql");
		sqlUpdValorCompromisso.setReuseStatements(true);
	}

	public void inicializaMascaras() throws Exception {
		// The divisors are computed once per instance. Later calls keep them even if the mask
		// parameters change.
		if (!mascarasInicializadas) {
			// Em vez de aplicar a máscara de forma convencional, calcula-se uma única vez
			// o divisor correspondente a cada grau da máscara, para truncar os códigos
			// (ex.: (CODGRUPOPROD / 100) * 100).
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

			mascarasInicializadas = true;
		}
	}

	public static boolean temNivAprov() throws Exception {
		// Missing parameters count as zero. The method is true when any of the three approval
		// levels is non-zero.
		return ((BigDecimalUtil
				.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.suplementacao.orcamento"))
						.intValue() != 0)
				|| (BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.antecipacao.orcamento"))
						.intValue() != 0)
				|| (BigDecimalUtil
						.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.transferencia.orcamento"))
						.intValue() != 0));
	}
}
