package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Map;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {
    /**
     * Verifica se o ResultSet possui uma coluna com o rotulo informado.
     */
    private boolean findColum(ResultSet rset, String nomeColuna) throws Exception
    {
        int numColumns = rset.getMetaData().getColumnCount();
        for (int j = 0; j < numColumns; j++) {
            // JDBC columns are numbered from 1, hence j + 1. The label must match exactly, and a
            // result with no columns returns false.
            String coluna = rset.getMetaData().getColumnLabel(j + 1);
            if(coluna.equals(nomeColuna))
            	return true;
        }
        return false;
    }

    /**
     * Remove do SQL as flags '${campos.novos.selecao}', '${campos.ordem.selecao}',
     * '${campos.grupo}', '${campos.ordem}', '${campo.usoprod.mp}',
     * '${campo.usoprod.kit}' e '${itens.filtro.personalizado}'.
     *
     * @param sBuf - SQL do select
     * */

   private String clearPlaceHolders(StringBuffer sBuf){
       StringUtils.replaceString("${campos.novos.selecao}", "", sBuf, true);
       StringUtils.replaceString("${campos.ordem.selecao}", "", sBuf, true);
       StringUtils.replaceString("${campos.grupo}", "", sBuf, true);
       StringUtils.replaceString("${campos.ordem}", "", sBuf, true);
       StringUtils.replaceString("${campo.usoprod.mp}", "", sBuf, true);
       StringUtils.replaceString("${campo.usoprod.kit}", "", sBuf, true);
       StringUtils.replaceString("${itens.filtro.personalizado}", "", sBuf, true);

       // The result is read back from sBuf and the return values of replaceString are ignored. The
       // output therefore reflects only what replaceString writes into the buffer passed in.
       return sBuf.toString();
    }

    /**
     * Popula as variaveis da macro ITENS
     */
    private void variaveisItens(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            // This runs on tgfite before clearPlaceHolders, so anything it appends still passes
            // through the placeholder removal.
            appendFiltroPersonalizado(tgfite);

            String sqlTgfite = clearPlaceHolders(tgfite);

            ResultSet rset = sql.executeQuery(sqlTgfite);
            variaveisItem(rset, "ITENS", totalItem, aliquotaItem);
        } finally {
            // The session is closed even when the query or variaveisItem throws. The result set is
            // fully handed to variaveisItem before this runs.
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Popula as variaveis da macro SERVICOS
     *
     * @param totalItem - classe interna
     * @throws Exception
     */
    private void variaveisItemServico(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            ResultSet rset = sql.executeQuery(clearPlaceHolders(tgfser));
            variaveisItem(rset, "SERVICOS", totalItem, aliquotaItem);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Popula as variaveis da macro MP
     *
     * @param totalItem - classe interna
     * @throws Exception
     */
    private void variaveisItemMateriaPrima(TotalItem totalItem, Aliquota[] aliquotaItem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            ResultSet rset = sql.executeQuery(clearPlaceHolders(tgfmp));
            variaveisItem(rset, "MP", totalItem, aliquotaItem);
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Preenche o codigo e a descricao do local de origem do item (somente para TIPMOV 'T').
     */
    private void variaveisLocais(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {
        // "T".indexOf(TIPMOV) also matches an empty TIPMOV, because indexOf of "" is 0, so a blank
        // movement type takes the origin branch. A null TIPMOV throws NullPointerException before
        // any key is written.
        if ("T".indexOf(cabVO.asString("TIPMOV")) > -1) {
            campoItem.put("vldc01", StringUtils.padl(rsItem.getBigDecimal("CODLOCALORIG"), 3));
            // getInt returns 0 for SQL NULL, so a missing origin location gets a blank description
            // instead of a lookup.
            if (rsItem.getInt("CODLOCALORIG") == 0) {
                campoItem.put("vldd01", VAZIO_36);
            } else {
                DynamicVO localFinanceiroVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
                        "LocalFinanceiro", new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")) });
                campoItem.put("vldd01", StringUtils.padr(localFinanceiroVo.asString("DESCRLOCAL"), 36));
            }
        } else {
            // The non-transfer branch still writes both keys, so the template always finds vldc01
            // and vldd01.
            campoItem.put("vldc01", "000");
            campoItem.put("vldd01", VAZIO_36);
        }
    }

    /**
     * Preenche a classificacao fiscal do IPI (CFI + classe) com a mascara do NCM.
     *
     * @param campoItem
     * @param codFisIpi
     */
    private void variaveisNCM(Map<String, Object> campoItem, String codFisIpi) {
        // An empty code writes no CFI key at all. A null code fails at new StringBuffer, because
        // only "" returns early.
        if ("".equals(codFisIpi)) {
            return; // deixa vazio
        }
        StringBuffer bufNcm = new StringBuffer(codFisIpi);
        String classe = "";
        // Each letter A to F found in the code becomes a space, and the checks run in order, so
        // the last letter present sets the class. For example, "8471A" gives classe "A" and the
        // key "CFIA". With no letter the key is just "CFI".
        if (bufNcm.toString().indexOf("A") > -1) {
            StringUtils.replaceString("A", " ", bufNcm, true);
            classe = "A";
        }
        if (bufNcm.toString().indexOf("B") > -1) {
            StringUtils.replaceString("B", " ", bufNcm, true);
            classe = "B";
        }
        if (bufNcm.toString().indexOf("C") > -1) {
            StringUtils.replaceString("C", " ", bufNcm, true);
            classe = "C";
        }
        if (bufNcm.toString().indexOf("D") > -1) {
            StringUtils.replaceString("D", " ", bufNcm, true);
            classe = "D";
        }
        if (bufNcm.toString().indexOf("E") > -1) {
            StringUtils.replaceString("E", " ", bufNcm, true);
            classe = "E";
        }
        if (bufNcm.toString().indexOf("F") > -1) {
            StringUtils.replaceString("F", " ", bufNcm, true);
            classe = "F";
        }

        // The code can be all letters. For example, "B" becomes " ", which trims to empty, so
        // "CFIB" gets 15 blanks and the mask is not applied.
        if (bufNcm.toString().trim().equals("")) {
            campoItem.put(new StringBuilder("CFI").append(classe).toString(), VAZIO_15);
        } else {
            String classeIpi = MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"), bufNcm.toString().trim());
            campoItem.put(new StringBuilder("CFI").append(classe).toString(), classeIpi);
        }
    }

    /**
     * Busca a observação setada no parâmetro
     *
     * @param totalItem
     * @throws Exception
     */
    private void variaveisObsIsentoReducao(TotalItem totalItem) throws Exception {
        BigDecimal codObsIse = (BigDecimal) MGECoreParameter.getParameter("obs.padrao.isento.icms");
        BigDecimal codObsRed = (BigDecimal) MGECoreParameter.getParameter("obs.padrao.reducao.icms");
        // A null parameter or a note without exempt items clears obsis. Every call leaves each of
        // obsis and obsre either set or cleared.
        if (totalItem.temIse && codObsIse != null) {
            DynamicVO observacaoNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { codObsIse });
            addObservacao(observacaoNotaVO.asString("OBSERVACAO"), "obsis");
        } else {
            clearObservacao("obsis");
        }

        if (totalItem.temRed && codObsRed != null) {
            DynamicVO observacaoNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", new Object[] { codObsRed });
            addObservacao(observacaoNotaVO.asString("OBSERVACAO"), "obsre");
        } else {
            clearObservacao("obsre");
        }
    }

    private void variaveisObservArmazem() {
    }

    /**
     * Preenche as observacoes do cabecalho da nota
     *
     * @throws Exception
     */
    private void variaveisObservCabecalhoNota() throws Exception {
        // A header with code 0 clears obser even if a joined observation text is present.
        if (cabVO.asInt("CODOBSPADRAO") != 0 && cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO") != null) {
            addObservacao(cabVO.asString("ObservacaoNotasFiscais.OBSERVACAO"), "obser");
        } else {
            clearObservacao("obser");
        }

        if(cabVO.asString("OBSERVACAO") != null)
            addObservacao(cabVO.asString("OBSERVACAO"), "obsno");
        else
            clearObservacao("obsno");
    }

    /**
     * Preenche as observacoes dos itens da nota
     *
     * @throws Exception
     */
    private void variaveisObservItemNota() throws Exception {
        // verifica se existe pelo menos um observacao componente por nota
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);

            StringBuffer buf = new StringBuffer();
            buf.append(" SELECT DISTINCT ITE.CODOBSPADRAO, OBS.OBSERVACAO");
            buf.append(" FROM TGFITE ITE, TGFOBS OBS");
            buf.append(" WHERE ITE.CODOBSPADRAO=OBS.CODOBSPADRAO AND ITE.NUNOTA = :NUNOTA");
            sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
            // DISTINCT collapses repeated code and text pairs across items. There is no ORDER BY,
            // so the order in which texts are concatenated is up to the database.
            ResultSet rset = sql.executeQuery(buf);
            StringBuffer obsIte = new StringBuffer();
            while (rset.next()) {
                if (rset.getInt("CODOBSPADRAO") != 0 && rset.getString("OBSERVACAO") != null) {
                    // The texts are joined with no separator. For example, "ABC" and "DEF" give
                    // "ABCDEF". Rows with code 0 or null text are skipped.
                    obsIte.append(rset.getString("OBSERVACAO"));
                }
            }
            // When no item has an observation, obsit is cleared, so the key is always either set
            // or cleared.
            if (obsIte.length() > 0) {
                addObservacao(obsIte.toString(), "obsit");
            } else {
                clearObservacao("obsit");
            }
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Preenche as variaveis de observacao da nota
     *
     * @throws Exception
     */
    private void variaveisObservacoes() throws Exception {
        // obser, obsno
        variaveisObservCabecalhoNota();
        // obsit
        variaveisObservItemNota();
        //obsarm
        variaveisObservArmazem();
    }

    /**
     * Preenche as variaveis do parceiro destinatario
     *
     * @throws Exception
     */
    private void variaveisParcDestinatario() throws Exception {
        // destinatario
        if (cabVO.asInt("CODPARCDEST") == 0) {
            // The blank widths follow the filled values. 7 matches the "#######" code format, 18
            // is a CNPJ with punctuation, and 9 is a CEP written with a hyphen.
            env.putVariable("coddes", StringUtils.padr("", 7));
            env.putVariable("destin", VAZIO_40);
            env.putVariable("razdes", VAZIO_40);
            env.putVariable("cgcdes", StringUtils.padr("", 18));
            env.putVariable("insdes", VAZIO_16);
            env.putVariable("teldes", VAZIO_14);
            env.putVariable("enddes", VAZIO_20);
            env.putVariable("mundes", VAZIO_20);
            env.putVariable("estdest", VAZIO_02);
            env.putVariable("baides", VAZIO_20);
            env.putVariable("cepdes", StringUtils.padr("", 9));
            //dadosentrega
            env.putVariable("endedes", VAZIO_20);
            env.putVariable("munedes", VAZIO_20);
            env.putVariable("estedest", VAZIO_02);
            env.putVariable("baiedes", VAZIO_20);
            env.putVariable("cepedes", StringUtils.padr("", 9));

        } else {
            // The code is formatted as text with a seven-digit pattern, and the blank width of 7
            // above matches it.
            String codParcDest = new StringFormat().format(String.valueOf(cabVO.asInt("CODPARCDEST")), "#######");
            env.putVariable("coddes", codParcDest);
            env.putVariable("destin", StringUtils.padr(cabVO.asString("ParceiroDestino.NOMEPARC"), 40));
            env.putVariable("razdes", StringUtils.padr(cabVO.asString("ParceiroDestino.RAZAOSOCIAL"), 40));
            env.putVariable("cgcdes", StringUtils.formataCgcCpf(cabVO.asString("ParceiroDestino.CGC_CPF")));
            env.putVariable("insdes", StringUtils.padr(cabVO.asString("ParceiroDestino.IDENTINSCESTAD"), 16));
            env.putVariable("teldes", StringUtils.formataTelefone(cabVO.asString("ParceiroDestino.TELEFONE")));
            env.putVariable("enddes", formataEndereco(cabVO.asString("ParceiroDestino.Endereco.TIPO"), cabVO.asString("ParceiroDestino.Endereco.NOMEEND"),
                    cabVO.asString("ParceiroDestino.NUMEND"), cabVO.asString("ParceiroDestino.COMPLEMENTO")));
            env.putVariable("mundes", StringUtils.padr(cabVO.asString("ParceiroDestino.Cidade.NOMECID"), tamDescricaoCidade));
            env.putVariable("estdest", StringUtils.padr(cabVO.asString("ParceiroDestino.Cidade.UnidadeFederativa.UF"), 2));
            env.putVariable("baides", StringUtils.padr(cabVO.asString("ParceiroDestino.Bairro.NOMEBAI"), 20));
            env.putVariable("cepdes", StringUtils.formataCep(cabVO.asString("ParceiroDestino.CEP")));
            // dados entrega
            env.putVariable("endedes", formataEndereco(cabVO.asString("ParceiroDestino.ComplementoParc.Endereco.TIPO"),
                    cabVO.asString("ParceiroDestino.ComplementoParc.Endereco.NOMEEND"), cabVO.asString("ParceiroDestino.ComplementoParc.NUMENTREGA"),
                    cabVO.asString("ParceiroDestino.ComplementoParc.COMPLENTREGA")));
            env.putVariable("munedes", StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Cidade.NOMECID"), tamDescricaoCidade));
            env.putVariable("estedest", StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Cidade.UnidadeFederativa.UF"), 2));
            env.putVariable("baiedes", StringUtils.padr(cabVO.asString("ParceiroDestino.ComplementoParc.Bairro.NOMEBAI"), 20));
            env.putVariable("cepedes", StringUtils.formataCep(cabVO.asString("ParceiroDestino.ComplementoParc.CEPENTREGA")));
        }
    }

    /**
     * Preenche as variaveis dos parceiros e do contato da nota
     *
     * @throws Exception
     */
    private void variaveisParceiroContato() throws Exception {
        // transferencias: empresa de negociacao e parceiro com sufixo _t
        if ("T,Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
            // The "T,Q" test on the line above accepts T or Q, but also ",", "T,", ",Q", "T,Q" and
            // an empty TIPMOV, since it is a substring search. Only this branch fills the "_t"
            // suffix; the other branch writes "_r", "_d", "_c" and "_p".
            variaveisEmpresaDestino(cabVO.asInt("CODEMPNEGOC"), "");
            variaveisParceiro(cabVO.asDymamicVO("Parceiro"), "_t");
        } else {
            if (cabVO.asInt("CODPARCREMETENTE") != 0) {
                variaveisParceiro(cabVO.asDymamicVO("ParceiroRemetente"), "_r");
            } else {
                setVariaveisParceiroVazio("_r");
            }
            if (cabVO.asInt("CODPARCDEST") != 0) {
                variaveisParceiro(cabVO.asDymamicVO("ParceiroDestino"), "_d");
            } else {
                setVariaveisParceiroVazio("_d");
            }
            if (cabVO.asInt("CODPARCCONSIGNATARIO") != 0) {
                variaveisParceiro(cabVO.asDymamicVO("ParceiroConsignatario"), "_c");
            } else {
                setVariaveisParceiroVazio("_c");
            }
            if (cabVO.asInt("CODPARCREDESPACHO") != 0) {
                variaveisParceiro(cabVO.asDymamicVO("ParceiroRedespacho"), "_p");
            } else {
                setVariaveisParceiroVazio("_p");
            }
            variaveisParceiro(cabVO.asDymamicVO("Parceiro"), "");
        }

        if (cabVO.asInt("CODCONTATO") != 0) {
            variaveisContato();
        } else {
            variaveisContatoDefault();
        }

        // These read estemp and estcli after the partner and contact calls above. A missing value
        // becomes an empty string, so estori and estdes are never null.
        env.putVariable("estori", env.getVariableValue("estemp") == null ? "" : env.getVariableValue("estemp"));
        env.putVariable("estdes", env.getVariableValue("estcli") == null ? "" : env.getVariableValue("estcli"));
    }

    /**
     * Holds one rate's totals, all starting at zero, so a rate with no items adds nothing.
     */
    private static class Aliquota {
        BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;

        BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;

        BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;

        boolean temSubst = false;
    }

    /**
     * Totals start at zero. temIse and temRed decide whether variaveisObsIsentoReducao adds or
     * clears the exempt and reduction observations.
     */
    private class TotalItem {
        BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;

        BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;

        BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;

        BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;

        BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;

        BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;

        BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;

        BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;

        BigDecimal totser = BigDecimalUtil.ZERO_VALUE;

        boolean temIse = false;

        boolean temRed = false;
    }

    /**
     * 02 is an octal literal. It equals 2 only because the digit is below 8.
     */
    private static final String VAZIO_02 = StringUtils.padr("", 02);

    private static final String VAZIO_20 = StringUtils.padr("", 20);

    private static final String VAZIO_14 = StringUtils.padr("", 14);

    private static final String VAZIO_16 = StringUtils.padr("", 16);

    private static final String VAZIO_15 = StringUtils.padr("", 15);

    private static final String VAZIO_36 = StringUtils.padr("", 36);

    private static final String VAZIO_40 = StringUtils.padr("", 40);

    private DynamicVO cabVO;

    private EntityFacade dwfEntityFacade;

    private StringBuffer tgfser;

    private StringBuffer tgfite;

    private StringBuffer tgfmp;

    private int tamDescricaoCidade = 0;

    // Totalizadores para as VARIAVEIS DE GRUPO
    private BigDecimal gruQtdNeg;
    private BigDecimal gruQtdEnt;
    private BigDecimal gruVlrTot;
    private BigDecimal gruVlrTotMenosDesc;
    private BigDecimal gruVlrLiq;
    private BigDecimal gruVlrIPI;
    private BigDecimal gruQtdItensAgrup;

    //Estrutura com as variaveis de RODAPE DO GRUPO que já foram inseridas no sequenciador
    //As chaves são representadas por:
    //  <NUNOTA_do_item>_<SEQUENCIA_do_item>_BEFORE
    //  <NUNOTA_do_item>_<SEQUENCIA_do_item>_AFTER
    //
    //Onde:
    //  BEFORE -> Variaveis de grupo antes dada quebra;
    //  AFTER  -> Variaveis de grupo após a quebra.
    private Map<String, Object> infoRodapeGrupo;

    private String buildChaveItemGrupo(Map<String, Object> linhaItem, boolean after) {
        StringBuffer chaveItem = new StringBuffer();
        // The key is built from the row's nunota and sequencia, for example 1234, 5 and after=true
        // give "1234_5_AFTER". A missing entry turns into the text "null" through String.valueOf,
        // so it does not throw.
        chaveItem.append(String.valueOf(linhaItem.get("nunota")).trim()).append("_").append(String.valueOf(linhaItem.get("sequencia")).trim());

        if (after)
            chaveItem.append("_AFTER");
        else
            chaveItem.append("_BEFORE");

        return chaveItem.toString().trim();
    }

    private void addVariaveisRodapeGrupo(String chaveItem, Map<String, Object> linhaItem) {
        // The flag records that this key's footer totals were already placed. The value is always
        // TRUE, so only the presence of the key matters.
        infoRodapeGrupo.put(chaveItem.toString(), Boolean.TRUE);

        //Adiciona os totalizadores de itens atribuindo zero na após a atribuição
        linhaItem.put("gqtdneg", gruQtdNeg);
        linhaItem.put("gqtdent", gruQtdEnt);
        // gqtd takes the negotiated quantity, the same value as gqtdneg. It does not take
        // gruQtdEnt.
        linhaItem.put("gqtd", gruQtdNeg);
        linhaItem.put("gvlrtot", gruVlrTot);
        linhaItem.put("gvlrtotdesc", gruVlrTotMenosDesc);
        linhaItem.put("gvlrliq", gruVlrLiq);
        linhaItem.put("gvlripi", gruVlrIPI);
        linhaItem.put("gcontad", gruQtdItensAgrup);

        // The line already holds the old total objects, and BigDecimal is immutable, so resetting
        // the fields here does not change what was just copied. Swapping the two blocks would
        // publish zeros. Before the first reset the fields are null, because they have no
        // initializer.
        gruQtdNeg = BigDecimal.ZERO;
        gruQtdEnt = BigDecimal.ZERO;
        gruVlrTot = BigDecimal.ZERO;
        gruVlrTotMenosDesc = BigDecimal.ZERO;
        gruVlrLiq = BigDecimal.ZERO;
        gruVlrIPI = BigDecimal.ZERO;
        gruQtdItensAgrup = BigDecimal.ZERO;
    }
}
