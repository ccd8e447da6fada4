package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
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

    /**
     * Divisors per level, indexed by GRAU (0..49), filled by inicializaMascaras(). Until then
     * every entry is 0, and the truncations below throw ArithmeticException. A GRAU of 50 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    private final long[] divGrauGrupoProds = new long[50];
    private final long[] divGrauCRs = new long[50];
    private final long[] divGrauNats = new long[50];
    private final long[] divGrauProjs = new long[50];
    private final long[] divGrauRegiaos = new long[50];
    private final long[] divGrauPerfils = new long[50];
    private final CacheCampos cacheCampos = new CacheCampos();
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
    private NativeSql sqlTGMSUB;
    private NativeSql sqlTGMCFG;
    private NativeSql sqlTGFMET;
    private boolean temCeu;
    private boolean mascarasInicializadas;
    private NativeSql sqlUsuResp;
    private String strUsuarioBanco;
    private NativeSql sqlInd;
    private NativeSql sqlTGMTRAOrig;
    private NativeSql sqlUpdDtRefCompromisso;
    private NativeSql sqlUpdValorCompromisso;

    /**
     * Mapeamento campo-campoSubstituto (tabela TGMSUB)
     */
    public static class CampoSubstituto {
        /**
         * Name of the substitute column and the level (GRAU) used to truncate the original code.
         */
        private String nome;
        private int grau;

        private CampoSubstituto(String nome, int grau) {
            this.nome = nome;
            this.grau = grau;
        }
    }

    private ParametrosTGFMET buildParametrosMeta(ResultSet rsetTGMCFG, Map<String, CampoSubstituto> campoSubstitutoPorCampo) throws SQLException, Exception {
        int codGer = 0;
        int codCid = 0;
        int codUF = 0;
        int codPais = 0;
        int codTipParc = 0;
        int codRegParc = 0;

        // Defaults to the negotiation date. Only TIPODATA V, L or E switch to due, movement or
        // entry/exit date. Any other value keeps dtNeg. The time part is cleared before the period
        // start is computed.
        Timestamp datDtRef = new Timestamp(TimeUtils.clearTime(dtNeg.getTime()));

        // The financial-plus-period-10 case is tested first so it reports its own error code. Any
        // other type with period 10 then fails on the next check.
        if (rsetTGMCFG.getInt("PERIODO") == 10 && "F".equals(rsetTGMCFG.getString("TIPMETA"))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00978", new Exception("Sistema n\u00e3o preparado para utilizar tipo de meta Financeiro e Per\u00edodicidade Intervalo \u00danico"));
        }
        if (rsetTGMCFG.getInt("PERIODO") == 10) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00977", new Exception("Sistema n\u00e3o preparado para utilizar Per\u00edodicidade Intervalo \u00danico"));
        }

        if ("V".equals(rsetTGMCFG.getString("TIPODATA"))) {
            datDtRef = new Timestamp(TimeUtils.clearTime(dtVenc.getTime()));
        } else if ("L".equals(rsetTGMCFG.getString("TIPODATA"))) {
            datDtRef = new Timestamp(TimeUtils.clearTime(dtMov.getTime()));
        } else if ("E".equals(rsetTGMCFG.getString("TIPODATA"))) {
            datDtRef = new Timestamp(TimeUtils.clearTime(dtEntSai.getTime()));
        }

        // codGer is always 0 here, so only the configuration decides whether the manager is looked
        // up from the seller.
        if (rsetTGMCFG.getInt("CODGER") != 0 && codGer == 0) {
            DynamicVO gerenteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Gerente", new Object[]{codVend});
            codGer = gerenteVO.asInt("CODGER");
        }

        if ((rsetTGMCFG.getInt("REGIAO") != 0) || (rsetTGMCFG.getInt("CIDADE") != 0) || (rsetTGMCFG.getInt("UF") != 0) || (rsetTGMCFG.getInt("PAIS") != 0) || (rsetTGMCFG.getInt("PERFIL") != 0)) {
            // codCid is always 0 at this point, so the partner lookup runs whenever any location
            // or profile dimension is configured.
            if (codCid == 0) {
                DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});

                codCid = parceiroVO.asInt("CODCID");
                codTipParc = parceiroVO.asInt("CODTIPPARC");
                codRegParc = parceiroVO.asInt("CODREG");

                DynamicVO cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", Integer.valueOf(codCid));
                DynamicVO unidadeFererativaVO = cidadeVO.asDymamicVO("UnidadeFederativa");

                // A city without a federative unit cannot supply UF and country, so the whole
                // calculation is aborted.
                if (unidadeFererativaVO == null) {
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00979", new IllegalStateException("N\u00e3o h\u00e1 Unidade Federativa cadastrada para a cidade: " + codCid));
                }

                codUF = unidadeFererativaVO.asInt("CODUF");
                codPais = unidadeFererativaVO.asInt("CODPAIS");

            }
        }

        // A nonzero region given with the movement replaces the partner's own region before level
        // truncation.
        if ((codReg != null) && (codReg.intValue() != 0)) {
            codRegParc = codReg.intValue();
        }

        // Only PERFIL and REGIAO are truncated here, on local values. GRUPO, CENTRORESULTADO,
        // NATUREZA and PROJETO are truncated on the fields in aplicaGrausCamposSubstitutos.
        for (String campo : campoSubstitutoPorCampo.keySet()) {
            CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
            String nomeCampoSubstituto = campoSubstituto.nome;
            int grau = campoSubstituto.grau;


            if (("PERFIL".equals(campo)) && (nomeCampoSubstituto.indexOf("CODTIPPARC") != -1)) {
                // Integer division then multiplication truncates the code to the prefix of the
                // configured level. With a divisor of 100, 12345 becomes 12300.
                codTipParc = (int) ((codTipParc / divGrauPerfils[grau]) * divGrauPerfils[grau]);
            } else if (("REGIAO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODREG") != -1)) {
                codRegParc = (int) ((codRegParc / divGrauRegiaos[grau]) * divGrauRegiaos[grau]);
            }

        }


        ParametrosTGFMET parTGFMET = new ParametrosTGFMET();

        parTGFMET.parCodMeta = rsetTGMCFG.getBigDecimal("CODMETA");
        // The reference date is moved to the start of the period given by PERIODO, so all
        // movements in one period map to the same meta row.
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
     * Recupera os campos substitutos da tabela TGMSUB para a meta especificada
     *
     * @return um Map com os campos substitutos indexados pelo nome do campo
     */
    public Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta, ParametrosTGFMET parTGFMET) throws Exception {
        // These fields must be set before the private overload runs, because
        // aplicaGrausCamposSubstitutos truncates them in place.
        codGrupoProd = BigDecimalUtil.getValueOrZero(parTGFMET.parCodGrupoProd);
        codCenCus = BigDecimalUtil.getValueOrZero(parTGFMET.parCodCenCus);
        codNat = BigDecimalUtil.getValueOrZero(parTGFMET.parCodNat);
        codProj = BigDecimalUtil.getValueOrZero(parTGFMET.parCodProj);

        return carregaCamposSubstitutos(codigoMeta);
    }

    /**
     * Recupera os campos substitutos da tabela TGMSUB para a meta especificada
     *
     * @return um Map com os campos substitutos indexados pelo nome do campo
     */
    private Map<String, CampoSubstituto> carregaCamposSubstitutos(BigDecimal codigoMeta) throws Exception {
        // A null result means the meta was never loaded. An empty map is cached too, so a meta
        // with no substitutes is queried only once.
        Map<String, CampoSubstituto> campoSubstitutoPorCampo = cacheCampos.getCamposSubstitutos(codigoMeta);
        if (campoSubstitutoPorCampo == null) {
            ResultSet rsetTGMSUB = null;
            try {
                // busco o cursor que contem os campos substitutos da meta especificada
                sqlTGMSUB.cleanParameters();
                sqlTGMSUB.setNamedParameter("CODMETA", codigoMeta);
                rsetTGMSUB = sqlTGMSUB.executeQuery();

                campoSubstitutoPorCampo = new HashMap<String, CampoSubstituto>();
                while (rsetTGMSUB.next()) {
                    String nomeCampoSubstituto = rsetTGMSUB.getString("CAMPOSUBSTITUTO");
                    // Rows without a substitute name are skipped, so nome is never null when read
                    // later.
                    if (nomeCampoSubstituto != null) {
                        int grau = rsetTGMSUB.getInt("GRAU");
                        CampoSubstituto campoSubstituto = new CampoSubstituto(nomeCampoSubstituto, grau);
                        // Trimmed because the keys are later compared with exact literals such as
                        // "GRUPO". Padding would make the entry never match. If CODCAMPO repeats,
                        // the last row wins.
                        String campo = rsetTGMSUB.getString("CODCAMPO").trim();
                        campoSubstitutoPorCampo.put(campo, campoSubstituto);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rsetTGMSUB);
            }
            // Stored only after the result set is closed. If the query fails, nothing is cached.
            cacheCampos.putCamposSubstitutos(codigoMeta, campoSubstitutoPorCampo);
        }

        // Applied on every call, including cache hits, because the cached map holds only names and
        // levels, not the truncated values.
        aplicaGrausCamposSubstitutos(campoSubstitutoPorCampo);

        return campoSubstitutoPorCampo;
    }

    /**
     * Aplica os graus encontrados nos campos substitutos
     */
    private void aplicaGrausCamposSubstitutos(Map<String, CampoSubstituto> campoSubstitutoPorCampo) {
        for (String campo : campoSubstitutoPorCampo.keySet()) {
            CampoSubstituto campoSubstituto = campoSubstitutoPorCampo.get(campo);
            String nomeCampoSubstituto = campoSubstituto.nome;
            int grau = campoSubstituto.grau;
            if (("GRUPO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODGRUPOPROD") != -1)) {
                // Same truncation as in buildParametrosMeta. This overwrites the instance field
                // itself, so each call truncates whatever value the field holds at that moment.
                codGrupoProd = BigDecimal.valueOf((codGrupoProd.longValue() / divGrauGrupoProds[grau]) * divGrauGrupoProds[grau]);
            } else if (("CENTRORESULTADO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODCENCUS") != -1)) {
                codCenCus = BigDecimal.valueOf((codCenCus.longValue() / divGrauCRs[grau]) * divGrauCRs[grau]);
            } else if (("NATUREZA".equals(campo)) && (nomeCampoSubstituto.indexOf("CODNAT") != -1)) {
                codNat = BigDecimal.valueOf((codNat.longValue() / divGrauNats[grau]) * divGrauNats[grau]);
            } else if (("PROJETO".equals(campo)) && (nomeCampoSubstituto.indexOf("CODPROJ") != -1)) {
                codProj = BigDecimal.valueOf((codProj.longValue() / divGrauProjs[grau]) * divGrauProjs[grau]);
            }
        }
    }

    /**
     * Inicializa as queries usadas pelas metas
     */
    public void inicializaQueries(JdbcWrapper jdbc) throws Exception {

        sqlTGMCFG = new NativeSql(jdbc);
        sqlTGMCFG.setReuseStatements(true);
        sqlTGMCFG.loadSql(getClass(), "Metas_queTGMCFG.sql");

        sqlTGFMET = new NativeSql(jdbc);
        sqlTGFMET.setReuseStatements(true);
        sqlTGFMET.loadSql(getClass(), "Metas_queTGFMET.sql");

        // sql com os campos substitutos da meta
        sqlTGMSUB = new NativeSql(jdbc);
        sqlTGMSUB.setReuseStatements(true);
        sqlTGMSUB.appendSql("SELECT CODCAMPO, CAMPOSUBSTITUTO, GRAU ");
        sqlTGMSUB.appendSql("FROM TGMSUB ");
        sqlTGMSUB.appendSql("WHERE CODMETA = :CODMETA ");
        // Rows with level 0 or no substitute are excluded here, so every map entry has a level
        // from 1 up.
        sqlTGMSUB.appendSql("AND GRAU <> 0 ");
        sqlTGMSUB.appendSql("AND CAMPOSUBSTITUTO IS NOT NULL ");

        // The database user is read only for this dialect. Otherwise strUsuarioBanco keeps its
        // previous value, which is null on a new instance.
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

        // Se existe CEU, ativa o trecho comentado do SQL de usuario responsavel
        NativeSql sqlTemCEU = new NativeSql(jdbc);
        sqlTemCEU.appendSql("SELECT COUNT(CODCENCUS) AS QTD FROM TSICEU");
        ResultSet rs = sqlTemCEU.executeQuery();
        if (rs.next() && rs.getInt(1) > 0) {
            temCeu = true;
            // Removing both markers in place uncomments the enclosed block of the responsible-user
            // SQL. This must happen here, before the statement is first executed.
            StringUtils.replaceString("/* alterado no fonte", "", sqlUsuResp.getSqlBuf());
            StringUtils.replaceString("alterado no fonte */", "", sqlUsuResp.getSqlBuf());
        }
        rs.close();

        sqlInd = new NativeSql(jdbc, this.getClass(), "Metas_queInd.sql");
        sqlInd.setReuseStatements(true);

        sqlTGMTRAOrig = new NativeSql(jdbc, this.getClass(), "Metas_queTGMTRAOrig.sql");
        sqlTGMTRAOrig.setReuseStatements(true);

        sqlUpdDtRefCompromisso = new NativeSql(jdbc, this.getClass(), "Metas_updDtRefCompromisso.sql");
        sqlUpdDtRefCompromisso.setReuseStatements(true);

        sqlUpdValorCompromisso = new NativeSql(jdbc, this.getClass(), "Metas_updValorCompromisso.sql");
        sqlUpdValorCompromisso.setReuseStatements(true);
    }

    /**
     * Lê os parâmetros que armazena as máscaras dos campos.
     *
     * @throws Exception Gerada por algum método nele contido.
     */
    public void inicializaMascaras() throws Exception {
        // Runs the parameter reads and divisor computation only once per instance. Later calls do
        // nothing, even if the parameters have changed.
        if (!mascarasInicializadas) {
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

    /**
     * Checa a partir de parâmetros se há alguma aprovação.
     *
     * @return <code>true</code> se houverem aprovações, <code>false</code> em caso contrário.
     * @throws Exception Gerada por algum método nele contido
     */
    public static boolean temNivAprov() throws Exception {
        // Any one of the three approval parameters being nonzero is enough. A missing (null)
        // parameter counts as zero.
        return BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.suplementacao.orcamento")).intValue() != 0 ||
                BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.antecipacao.orcamento")).intValue() != 0 ||
                BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.aprov.transferencia.orcamento")).intValue() != 0;
    }

}
