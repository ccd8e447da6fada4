package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Metas {

    /**
     * One field that can be grouped in the goal query. The field is used only when its position in
     * the goal config is above zero. In that case the position also sets its place in the SELECT
     * and GROUP BY lists.
     */
    private static class CampoSignificativo {
        private String nome;
        private String nomeCfg;
        private String sql;
        private int posicao;

        public CampoSignificativo(DynamicVO cfgMetaVO, String nomeCfg, String tabela, String nome) {
            this.nome = nome;
            this.nomeCfg = nomeCfg;
            // The name may carry extra SQL, such as "CODEXEC AS CODVEND". That text is kept as is,
            // giving "ITE.CODEXEC AS CODVEND", and getQueReal strips the alias again for GROUP BY.
            this.sql = new StringBuffer(tabela).append(".").append(nome).toString();
            this.posicao = cfgMetaVO.asBigDecimalOrZero(nomeCfg).intValue();
        }
    }

    private BigDecimal codCenCus = BigDecimal.ZERO;
    private BigDecimal codEmp;
    private BigDecimal codNat;

    private BigDecimal codProj;

    private EntityFacade dwfEntityFacade;
    private final Metas.CacheCampos cacheCampos = new Metas.CacheCampos();
    private NativeSql sqlUpdDtRefCompromisso;
    private NativeSql sqlUpdValorCompromisso;

    /**
     * Reads one column of the first row whose key equals pkValue. It returns "" when no row
     * matches. Only the key is bound, so campo, tabela and campoPk must be plain identifiers. The
     * session is closed even when the query fails.
     */
    private String getDescricaoCadastro(String campo, String tabela, String campoPk, Object pkValue)
            throws Exception {
        String descr = "";
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        try {
            jdbc = this.dwfEntityFacade.getJdbcWrapper();
            NativeSql queDescr = new NativeSql(jdbc);
            queDescr.appendSql("SELECT ").appendSql(campo);
            queDescr.appendSql(" FROM ").appendSql(tabela);
            queDescr.appendSql(" WHERE ").appendSql(campoPk).appendSql(" = ?");
            queDescr.addParameter(pkValue);
            rs = queDescr.executeQuery();
            if (rs.next()) {
                descr = rs.getString(1);
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
        return descr;
    }

    private void updateDtRefCompromisso(BigDecimal codMeta, BigDecimal nuNota, Timestamp dtRef)
            throws Exception {
        // The statement is reused across calls, so old parameters are cleared first. The company,
        // nature, cost center and project filters come from instance fields, not from the
        // arguments.
        this.sqlUpdDtRefCompromisso.cleanParameters();
        this.sqlUpdDtRefCompromisso.setNamedParameter("CODMETA", codMeta);
        this.sqlUpdDtRefCompromisso.setNamedParameter("CODEMP", this.codEmp);
        this.sqlUpdDtRefCompromisso.setNamedParameter("CODNAT", this.codNat);
        this.sqlUpdDtRefCompromisso.setNamedParameter("CODCENCUS", this.codCenCus);
        this.sqlUpdDtRefCompromisso.setNamedParameter("CODPROJ", this.codProj);
        this.sqlUpdDtRefCompromisso.setNamedParameter("NUNOTA", nuNota);
        this.sqlUpdDtRefCompromisso.setNamedParameter("DTREF", dtRef);
        this.sqlUpdDtRefCompromisso.executeUpdate();
    }

    private void updateValorCompromisso(BigDecimal codMeta, BigDecimal nuNota, BigDecimal indice,
                                        String usoProd) throws Exception {
        // Same reuse rule as updateDtRefCompromisso. INDICE and USOPROD are the only inputs
        // specific to this update.
        this.sqlUpdValorCompromisso.cleanParameters();
        this.sqlUpdValorCompromisso.setNamedParameter("CODMETA", codMeta);
        this.sqlUpdValorCompromisso.setNamedParameter("CODEMP", this.codEmp);
        this.sqlUpdValorCompromisso.setNamedParameter("CODNAT", this.codNat);
        this.sqlUpdValorCompromisso.setNamedParameter("CODCENCUS", this.codCenCus);
        this.sqlUpdValorCompromisso.setNamedParameter("CODPROJ", this.codProj);
        this.sqlUpdValorCompromisso.setNamedParameter("NUNOTA", nuNota);
        this.sqlUpdValorCompromisso.setNamedParameter("INDICE", indice);
        this.sqlUpdValorCompromisso.setNamedParameter("USOPROD", usoProd);
        this.sqlUpdValorCompromisso.executeUpdate();
    }

    /**
     * Builds the per-note query that sums item values for each combination of the significant
     * fields and the period. The note is bound later through :NUNOTA. Table and column aliases are
     * written first and rewritten at the end.
     */
    private NativeSql getQueReal(DynamicVO cfgMetaVO, List<CampoSignificativo> camposSignificativos,
                                 int tipo, boolean isPendente, boolean possuiRateio, JdbcWrapper jdbc)
            throws Exception {

        NativeSql queReal = new NativeSql(jdbc);

        StringBuffer whereBuff = new StringBuffer();

        /* Monta as expressoes de GROUP BY dos campos significativos */
        String[] groupBySignificativos = new String[camposSignificativos.size()];
        for (int i = 0; i < camposSignificativos.size(); i++) {
            CampoSignificativo campo = camposSignificativos.get(i);
            // An alias is valid in SELECT but not in GROUP BY, so the bare expression is stored in
            // its place.
            if ("ITE.CODEXEC AS CODVEND".equals(campo.sql)) {
                groupBySignificativos[i] = "ITE.CODEXEC";
            } else if ("TGFVEN.CODGER, VEX.CODGER AS GEREXEC".equals(campo.sql)) {
                groupBySignificativos[i] = "TGFVEN.CODGER, VEX.CODGER";
            } else {
                groupBySignificativos[i] = campo.sql;
            }
        }

        /* Verifica se possui campo significativo substituto para a meta atual. */
        Map<String, CampoSubstituto> camposSubstitutos =
                carregaCamposSubstitutos(cfgMetaVO.asBigDecimal("CODMETA"));
        // Substitutes are keyed by config name (nomeCfg), not by column name, so the lookup map
        // uses the same key.
        Map camposSignificativosByNome =
                (Map) ReflectUtils.buildMapFromCollection(camposSignificativos,
                        new ReflectUtils.KeyBuilder() {
                            public Object build(Object item) {
                                return ((Metas.CampoSignificativo) item).nomeCfg;
                            }
                        });
        boolean substituiuRegiao = false;
        String campoSubsCodCenCus = null;
        String campoSubsProjeto = null;
        String campoSubsNatureza = null;
        for (String campoSubst : camposSubstitutos.keySet()) {
            if ((StringUtils.isNotEmpty(campoSubst)) &&
                    (camposSignificativosByNome.containsKey(campoSubst))) {
                CampoSignificativo campoSignificativo =
                        (CampoSignificativo) camposSignificativosByNome.get(campoSubst);
                CampoSubstituto campoSubstituto = camposSubstitutos.get(campoSubst);
                if (("CODCENCUS".equals(campoSignificativo.nome)) &&
                        (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null)) {
                    campoSubsCodCenCus = campoSubstituto.nome;
                }
                if (("CODPROJ".equals(campoSignificativo.nome)) &&
                        (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null)) {
                    campoSubsProjeto = campoSubstituto.nome;
                }
                if (("CODNAT".equals(campoSignificativo.nome)) &&
                        (StringUtils.getEmptyAsNull(campoSubstituto.nome) != null)) {
                    campoSubsNatureza = campoSubstituto.nome;
                }
                int posCampo = campoSignificativo.posicao;
                campoSignificativo.sql = (campoSubstituto.nome + " AS " + campoSignificativo.nome);
                // posicao is the 0-based list index assigned in carregarCamposSignificativos.
                // Because of that, it points at the matching GROUP BY slot.
                groupBySignificativos[posCampo] = campoSubstituto.nome;
                // A substitute that reads a region column needs TSIREG joined through PAR further
                // down.
                if (campoSignificativo.sql.indexOf("TSIREG.") > -1) {
                    substituiuRegiao = true;
                }
            }
        }

        StringBuffer buffGroupBy = new StringBuffer();
        StringBuffer buffOrderBy = new StringBuffer();

        // Type 0 groups by item sequence and usage. Type 1 groups by usage only. Any other value
        // groups by note.
        if (tipo == 0) {
            queReal.appendSql(
                    "SELECT ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");
            buffGroupBy.append(
                    " GROUP BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
            buffOrderBy.append(
                    " ORDER BY ITE.SEQUENCIA, CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
        } else if (tipo == 1) {
            queReal.appendSql("SELECT CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END AS USOPROD");
            buffGroupBy.append(" GROUP BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
            buffOrderBy.append(" ORDER BY CASE WHEN ITE.USOPROD = 'S' THEN 'S' ELSE 'N' END");
        } else {
            queReal.appendSql("SELECT ITE.NUNOTA");
            buffGroupBy.append(" GROUP BY ITE.NUNOTA");
            buffOrderBy.append(" ORDER BY ITE.NUNOTA");
        }

        // The order goes project, cost center, nature. It prefers the substitute expression when
        // one was configured.
        if (cfgMetaVO.asLong("PROJETO") != 0L) {
            if (StringUtils.getEmptyAsNull(campoSubsProjeto) != null) {
                buffOrderBy.append(", ");
                buffOrderBy.append(campoSubsProjeto);
            } else {
                buffOrderBy.append(", TGFCAB.CODPROJ");
            }
        }

        if (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) {
            if (StringUtils.getEmptyAsNull(campoSubsCodCenCus) != null) {
                buffOrderBy.append(", ");
                buffOrderBy.append(campoSubsCodCenCus);
            } else {
                buffOrderBy.append(", TGFCAB.CODCENCUS");
            }
        }

        if (cfgMetaVO.asLong("NATUREZA") != 0L) {
            if (StringUtils.getEmptyAsNull(campoSubsNatureza) != null) {
                buffOrderBy.append(", ");
                buffOrderBy.append(campoSubsNatureza);
            } else {
                buffOrderBy.append(", TGFCAB.CODNAT");
            }
        }

        for (Metas.CampoSignificativo campo : camposSignificativos) {
            queReal.appendSql(", ").appendSql(campo.sql);
        }

        String strData = null;
        // "L" means the movement date. Every other value, "10" included, means the negotiation
        // date.
        if ("L".equals(cfgMetaVO.asString("TIPODATA"))) {
            strData = "TGFCAB.DTMOV";
        } else {
            strData = "TGFCAB.DTNEG";
        }

        String strPeriodo = getPeriodo(cfgMetaVO.asInt("PERIODO"), strData, jdbc.getDialect() == 0);

        // For type "10" the date column is the :DATINI parameter, not a document date. The note is
        // also matched against the goal's operation types and the item filters of TGMCFGI, where 0
        // means any value.
        if ("10".equals(cfgMetaVO.asString("TIPODATA"))) {
            queReal.appendSql(", CAST(:DATINI AS DATETIME) as Data");
            whereBuff.append(" AND TGFCAB.CODTIPOPER = TME.CODTIPOPER");
            whereBuff.append(" AND MI.CODMETA = TME.CODMETA");
            whereBuff.append(" AND MI.CODEMP IN (0, FIN.CODEMP)");
            whereBuff.append(" AND MI.CODPARC IN (0, FIN.CODPARC)");
            whereBuff.append(
                    " AND (MI.CODCENCUS = 0 OR FIN.CODCENCUS BETWEEN MI.CODCENCUS AND MI.CODCENCUSFIM)");
            whereBuff.append(" AND MI.CODPROJ IN (0, FIN.CODPROJ)");
        } else {
            queReal.appendSql(", ").appendSql(strPeriodo).appendSql(" AS DATA");
        }

        // Apportionment only applies when the note has one and the goal splits by nature, cost
        // center or project. Each item value is then weighted by its share. For example, an item
        // of 200 at PERCRATEIO 25 adds 50.
        boolean isComRateio = possuiRateio &&
                ((cfgMetaVO.asLong("NATUREZA") != 0L) ||
                        (cfgMetaVO.asLong("CENTRORESULTADO") != 0L) ||
                        (cfgMetaVO.asLong("PROJETO") != 0L));

        if (isComRateio) {
            queReal.appendSql(
                    ", SUM((ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) * RAT.PERCRATEIO / 100) AS VALOR");
        } else {
            queReal.appendSql(
                    ", SUM(ITE.VLRTOT - ITE.VLRDESC - ITE.VLRREPRED + ITE.VLRSUBST + ITE.VLRIPI) AS VALOR");
        }

        queReal.appendSql(" FROM TGFCAB, TGFITE ITE");

        if ("10".equals(cfgMetaVO.asString("TIPODATA"))) {
            queReal.appendSql(", TGMTME TME ");
            queReal.appendSql(", TGMCFGI MI ");
        }

        // A region substitute needs both PAR and TSIREG. Otherwise PAR is joined only when a
        // partner-based field is configured.
        if (substituiuRegiao) {
            queReal.appendSql(", TGFPAR PAR ");
            queReal.appendSql(", TSIREG ");
            whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
            whereBuff.append(" AND PAR.CODREG = TSIREG.CODREG");
        } else if ((cfgMetaVO.asLong("REGIAO") != 0L) || (cfgMetaVO.asLong("CIDADE") != 0L) ||
                (cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0) ||
                (cfgMetaVO.asLong("PERFIL") != 0L)) {
            queReal.appendSql(", TGFPAR PAR");
            whereBuff.append(" AND TGFCAB.CODPARC = PAR.CODPARC");
        }

        // This relies on PAR being joined above, which the UF and PAIS checks in the earlier
        // branch ensure.
        if ((cfgMetaVO.asInt("UF") != 0) || (cfgMetaVO.asInt("PAIS") != 0)) {
            queReal.appendSql(", TSICID CID");
            whereBuff.append(" AND PAR.CODCID = CID.CODCID");
        }

        // This needs CID, which is joined whenever PAIS is set.
        if (cfgMetaVO.asInt("PAIS") != 0) {
            queReal.appendSql(", TSIUFS UFS");
            whereBuff.append(" AND CID.UF = UFS.CODUF");
        }

        // The check matches when TIPVLR is "L" or "M", or any substring of "L-M".
        if ((cfgMetaVO.asLong("CODGER") != 0L) ||
                ("L-M".indexOf(cfgMetaVO.asString("TIPVLR")) > -1)) {
            queReal.appendSql(", TGFVEN");
            // With both item seller and executant, TGFVEN is the seller and VEX is the executant.
            // This matches the "CODGER, VEX.CODGER AS GEREXEC" field.
            if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
                queReal.appendSql(", TGFVEN VEX");
                whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
                whereBuff.append(" AND ITE.CODEXEC = VEX.CODVEND");
            } else if (cfgMetaVO.asInt("VENDITEM") != 0) {
                whereBuff.append(" AND ITE.CODVEND = TGFVEN.CODVEND");
            } else if (cfgMetaVO.asInt("EXECUTANTE") != 0) {
                whereBuff.append(" AND ITE.CODEXEC = TGFVEN.CODVEND");
            } else {
                whereBuff.append(" AND TGFCAB.CODVEND = TGFVEN.CODVEND");
            }
        }

        if ((cfgMetaVO.asInt("GRUPO") != 0) || (cfgMetaVO.asInt("MARCA") != 0)) {
            queReal.appendSql(", TGFPRO PRO");
            whereBuff.append(" AND ITE.CODPROD = PRO.CODPROD");
        }

        if (isComRateio) {
            queReal.appendSql(", TGFRAT RAT");
        }

        queReal.appendSql(" WHERE TGFCAB.NUNOTA = :NUNOTA");
        queReal.appendSql(" AND TGFCAB.NUNOTA = ITE.NUNOTA");

        if ("N".equals(cfgMetaVO.asString("INCCOMP"))) {
            queReal.appendSql(" AND ITE.USOPROD <> 'D'");
        }

        if (isComRateio) {
            queReal.appendSql(" AND RAT.ORIGEM = 'E'");
            queReal.appendSql(" AND TGFCAB.NUNOTA = RAT.NUFIN");
        }

        if (isPendente) {
            queReal.appendSql(" AND ITE.PENDENTE = 'S'");
        }

        // Only items with a positive quantity and value that are not yet fully delivered are
        // counted.
        queReal.appendSql(" AND ITE.QTDNEG > 0");
        queReal.appendSql(" AND ITE.VLRTOT > 0");
        queReal.appendSql(" AND ITE.QTDNEG > ITE.QTDENTREGUE ");

        queReal.appendSql(whereBuff.toString());
        queReal.appendSql(buffGroupBy.toString());
        for (String campo : groupBySignificativos) {
            queReal.appendSql(", ").appendSql(campo);
        }
        // The period expression always closes both GROUP BY and ORDER BY.
        queReal.appendSql(", ").appendSql(strPeriodo);
        queReal.appendSql(buffOrderBy.toString());
        queReal.appendSql(", ").appendSql(strPeriodo);

        // FIN is never in the FROM list, so its references point to the note header. This must run
        // before the apportionment rewrite, so that FIN.CODNAT ends up as RAT.CODNAT.
        StringUtils.replaceString("FIN.", "TGFCAB.", queReal.getSqlBuf(), true);

        // With apportionment, nature, cost center and project come from each apportionment row,
        // not the header.
        if (isComRateio) {
            StringUtils.replaceString("TGFCAB.CODNAT", "RAT.CODNAT", queReal.getSqlBuf(), true);
            StringUtils.replaceString("TGFCAB.CODCENCUS", "RAT.CODCENCUS", queReal.getSqlBuf(),
                    true);
            StringUtils.replaceString("TGFCAB.CODPROJ", "RAT.CODPROJ", queReal.getSqlBuf(), true);
        }
        return queReal;
    }

    /**
     * Returns the active significant fields for the config, in their configured order, with
     * posicao renumbered from 0. Results are cached per config, goal type and flag, so later calls
     * return the same list.
     */
    public List<Metas.CampoSignificativo> carregarCamposSignificativos(DynamicVO cfgMetaVO,
                                                                       String tipMeta, boolean isComercial) {
        List<CampoSignificativo> camposSignificativos =
                this.cacheCampos.getCamposSignificativos(cfgMetaVO, tipMeta, isComercial);
        if (camposSignificativos != null) {
            return camposSignificativos;
        }
        camposSignificativos = new ArrayList<CampoSignificativo>();

        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "REGIAO", "PAR", "CODREG"));
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CIDADE", "PAR", "CODCID"));
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "UF", "CID", "UF"));
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PAIS", "UFS", "CODPAIS"));
        camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PERFIL", "PAR", "CODTIPPARC"));

        // The non-commercial list reads seller, partner and company through the FIN alias, which
        // getQueReal rewrites to TGFCAB.
        if (!isComercial) {
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "FIN", "CODVEND"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "FIN", "CODPARC"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
        } else {
            camposSignificativos
                    .add(new CampoSignificativo(cfgMetaVO, "CENTRORESULTADO", "TGFCAB", "CODCENCUS"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "NATUREZA", "FIN", "CODNAT"));
            camposSignificativos
                    .add(new CampoSignificativo(cfgMetaVO, "PROJETO", "TGFCAB", "CODPROJ"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDEDOR", "TGFCAB", "CODVEND"));
            camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "CODPARC", "TGFCAB", "CODPARC"));

            // Only goal type "C" adds item-level fields: product, group, brand, stock location and
            // item seller.
            if ("C".equals(tipMeta)) {
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "ITE", "CODEMP"));
                camposSignificativos
                        .add(new CampoSignificativo(cfgMetaVO, "CONTROLE", "ITE", "CONTROLE"));
                camposSignificativos
                        .add(new CampoSignificativo(cfgMetaVO, "LOCAL", "ITE", "CODLOCALORIG"));
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "PRODUTO", "ITE", "CODPROD"));
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "GRUPO", "PRO", "CODGRUPOPROD"));
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "MARCA", "PRO", "MARCA"));

                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "VENDITEM", "ITE", "CODVEND"));
                // With both item seller and executant set, the executant keeps its own column.
                // Otherwise it is aliased as CODVEND so it fills the seller column.
                if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
                    camposSignificativos
                            .add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE", "CODEXEC"));
                } else {
                    camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EXECUTANTE", "ITE",
                            "CODEXEC AS CODVEND"));
                }

                // When neither item seller nor executant is set, no manager field is added.
                if (cfgMetaVO.asInt("CODGER") != 0) {
                    if ((cfgMetaVO.asInt("VENDITEM") != 0) && (cfgMetaVO.asInt("EXECUTANTE") != 0)) {
                        camposSignificativos
                                .add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER, VEX.CODGER AS GEREXEC"));
                    } else if (cfgMetaVO.asInt("VENDITEM") != 0) {
                        camposSignificativos
                                .add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
                    } else if (cfgMetaVO.asInt("EXECUTANTE") != 0) {
                        camposSignificativos
                                .add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
                    }
                }
            } else {
                camposSignificativos
                        .add(new CampoSignificativo(cfgMetaVO, "CODGER", "TGFVEN", "CODGER"));
                camposSignificativos.add(new CampoSignificativo(cfgMetaVO, "EMPRESA", "FIN", "CODEMP"));
            }
        }

        // A position of zero or less means the field is off in this config.
        Iterator<CampoSignificativo> ite = camposSignificativos.iterator();
        while (ite.hasNext()) {
            CampoSignificativo c = ite.next();
            if (c.posicao <= 0) {
                ite.remove();
            }
        }

        Collections.sort(camposSignificativos, new Comparator<CampoSignificativo>() {
            @Override
            public int compare(Metas.CampoSignificativo o1, Metas.CampoSignificativo o2) {
                return o1.posicao - o2.posicao;
            }
        });
        // Positions from the config may have gaps, for example 2, 5, 9. They become 0, 1, 2 so
        // that getQueReal can use them as array indexes.
        for (int i = 0; i < camposSignificativos.size(); i++) {
            camposSignificativos.get(i).posicao = i;
        }

        this.cacheCampos.putCamposSignificativos(cfgMetaVO, tipMeta, isComercial,
                camposSignificativos);
        return camposSignificativos;
    }

    public static class CampoSubstituto {
        private String nome;
        private int grau;

        private CampoSubstituto(String nome, int grau) {
            this.nome = nome;
            this.grau = grau;
        }
    }
}
