/*
 * Static helpers for electronic invoice (NF-e) handling: yes/no tests over DynamicVO records for
 * notes, operation types (TOP) and companies, text clean-up and state-registration checks, series
 * checks, status-code mapping, and rebuilding the XML sent to the client. The only shared state is
 * versaoLayout, which the static initializer fills once at class load. After that it is only read,
 * by getVersaoTag. buildXmlEnvCli first tries to reuse the stored client XML. If that fails, it
 * assembles an nfeProc document from the note and protocol XML, takes missing version attributes
 * from getVersaoTag, and writes the result back to the ArquivoNFe entity. Other methods are
 * independent and need no call order.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoNotaHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintConfigurator;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.DanfeUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import meldaria.crypt.Base64;

/**
 * Holder of static members only; the private constructor below keeps it from being instantiated.
 */
public class NFeUtils {
    public final static String TRANSFERENCIA = "T";
    /**
     * TERCEIROS is the code compared against the TOP NFE flag in ehNFeDeTerceiro and against the
     * partner classification in getClassificacaoICMS.
     */
    public final static String TERCEIROS = "T";
    public final static String EMISSAO_PROPRIA = "E";
    /**
     * Matches runs of digits, including empty runs. extractCharsAccordingToPattern joins every
     * match, so "12.345-6" becomes "123456"; empty matches add nothing.
     */
    private static final Pattern numeros = Pattern.compile("\\d*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Keeps digits and the letters P and R in either case when used with
     * extractCharsAccordingToPattern; for example "P-12.34" becomes "P1234".
     */
    private static final Pattern caracterInscricao = Pattern.compile("([P|p|R|r]|\\d*)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Matches a single < or >; arrumarNome uses it to strip both signs from names whose code is
     * zero.
     */
    private static final Pattern angleBrackets = Pattern.compile("<|>");
    /**
     * Maps keys shaped "<NFe version code>:<tag>", such as "600:nfeProc", to the layout version
     * string for that tag. Keys are case-sensitive, so "retconsReciNFe" must be asked for exactly
     * as written.
     */
    private static Map<String, String> versaoLayout;
    /**
     * Value of finalidade that ehNFeDeEstorno treats as a reversal note, after DanfeUtils returns
     * it as text.
     */
    private static final int FINALDIADE_ESTORNO = 3;

    static {
        // The map must exist before montaMapVersoesTags writes into it, so this assignment has to
        // stay ahead of that call.
        versaoLayout = new HashMap<String, String>();
        montaMapVersoesTags();
    }

    /**
     * Each builder writes only keys with its own prefix (401, 502, 503, 600), so the order of
     * these calls does not change the map.
     */
    private static void montaMapVersoesTags() {
        montaMapVersoesTagsNFe401();
        montaMapVersoesTagsNFe502();
        montaMapVersoesTagsNFe503();
        montaMapVersoesTagsNFe600();
    }

    /**
     * Prefix 401: most tags map to "2.00", consSitNFe is the exception at "2.01", and the
     * DPEC-related tags map to "1.01".
     */
    private static void montaMapVersoesTagsNFe401() {
        String versao = "2.00";
        versaoLayout.put("401:NFe", versao);
        versaoLayout.put("401:enviNFe", versao);
        versaoLayout.put("401:retEnviNFe", versao);
        versaoLayout.put("401:procNFe", versao);
        versaoLayout.put("401:consReciNFe", versao);
        versaoLayout.put("401:retconsReciNFe", versao);
        versaoLayout.put("401:cancNFe", versao);
        versaoLayout.put("401:retCancNFe", versao);
        versaoLayout.put("401:procCancNFe", versao);
        versaoLayout.put("401:inutNFe", versao);
        versaoLayout.put("401:retInutNFe", versao);
        versaoLayout.put("401:procInutNFe", versao);
        versaoLayout.put("401:consSitNFe", "2.01");
        versaoLayout.put("401:retconsSitNFe", versao);
        versaoLayout.put("401:consStatServ", versao);
        versaoLayout.put("401:retConsStatServ", versao);
        versaoLayout.put("401:consCad", versao);
        versaoLayout.put("401:retConsCad", versao);
        versaoLayout.put("401:nfeProc", versao);
        versaoLayout.put("401:protNFe", versao);
        versao = "1.01";
        versaoLayout.put("401:leiauteDPEC", versao);
        versaoLayout.put("401:retDPEC", versao);
        versaoLayout.put("401:retConsDPEC", versao);
        versaoLayout.put("401:consDPEC", versao);
        versaoLayout.put("401:envDPEC", versao);
    }

    /**
     * Prefix 502: main tags map to "3.10", consCad/retConsCad to "2.00" and DPEC tags to "1.01".
     */
    private static void montaMapVersoesTagsNFe502() {
        String versao = "3.10";
        versaoLayout.put("502:NFe", versao);
        versaoLayout.put("502:enviNFe", versao);
        versaoLayout.put("502:retEnviNFe", versao);
        versaoLayout.put("502:procNFe", versao);
        versaoLayout.put("502:consReciNFe", versao);
        versaoLayout.put("502:retconsReciNFe", versao);
        versaoLayout.put("502:cancNFe", versao);
        versaoLayout.put("502:retCancNFe", versao);
        versaoLayout.put("502:procCancNFe", versao);
        versaoLayout.put("502:inutNFe", versao);
        versaoLayout.put("502:retInutNFe", versao);
        versaoLayout.put("502:procInutNFe", versao);
        versaoLayout.put("502:consSitNFe", versao);
        versaoLayout.put("502:retconsSitNFe", versao);
        versaoLayout.put("502:consStatServ", versao);
        versaoLayout.put("502:retConsStatServ", versao);
        versaoLayout.put("502:nfeProc", versao);
        versaoLayout.put("502:protNFe", versao);
        versao = "2.00";
        versaoLayout.put("502:consCad", versao);
        versaoLayout.put("502:retConsCad", versao);
        versao = "1.01";
        versaoLayout.put("502:leiauteDPEC", versao);
        versaoLayout.put("502:retDPEC", versao);
        versaoLayout.put("502:retConsDPEC", versao);
        versaoLayout.put("502:consDPEC", versao);
        versaoLayout.put("502:envDPEC", versao);
    }

    /**
     * Prefix 503 holds the same tags and versions as prefix 502.
     */
    private static void montaMapVersoesTagsNFe503() {
        String versao = "3.10";
        versaoLayout.put("503:NFe", versao);
        versaoLayout.put("503:enviNFe", versao);
        versaoLayout.put("503:retEnviNFe", versao);
        versaoLayout.put("503:procNFe", versao);
        versaoLayout.put("503:consReciNFe", versao);
        versaoLayout.put("503:retconsReciNFe", versao);
        versaoLayout.put("503:cancNFe", versao);
        versaoLayout.put("503:retCancNFe", versao);
        versaoLayout.put("503:procCancNFe", versao);
        versaoLayout.put("503:inutNFe", versao);
        versaoLayout.put("503:retInutNFe", versao);
        versaoLayout.put("503:procInutNFe", versao);
        versaoLayout.put("503:consSitNFe", versao);
        versaoLayout.put("503:retconsSitNFe", versao);
        versaoLayout.put("503:consStatServ", versao);
        versaoLayout.put("503:retConsStatServ", versao);
        versaoLayout.put("503:nfeProc", versao);
        versaoLayout.put("503:protNFe", versao);
        versao = "2.00";
        versaoLayout.put("503:consCad", versao);
        versaoLayout.put("503:retConsCad", versao);
        versao = "1.01";
        versaoLayout.put("503:leiauteDPEC", versao);
        versaoLayout.put("503:retDPEC", versao);
        versaoLayout.put("503:retConsDPEC", versao);
        versaoLayout.put("503:consDPEC", versao);
        versaoLayout.put("503:envDPEC", versao);
    }

    /**
     * Prefix 600: main tags map to "4.00", consCad/retConsCad to "2.00" and DPEC tags to "1.01".
     */
    private static void montaMapVersoesTagsNFe600() {
        String versao = "4.00";
        versaoLayout.put("600:NFe", versao);
        versaoLayout.put("600:enviNFe", versao);
        versaoLayout.put("600:retEnviNFe", versao);
        versaoLayout.put("600:procNFe", versao);
        versaoLayout.put("600:consReciNFe", versao);
        versaoLayout.put("600:retconsReciNFe", versao);
        versaoLayout.put("600:cancNFe", versao);
        versaoLayout.put("600:retCancNFe", versao);
        versaoLayout.put("600:procCancNFe", versao);
        versaoLayout.put("600:inutNFe", versao);
        versaoLayout.put("600:retInutNFe", versao);
        versaoLayout.put("600:procInutNFe", versao);
        versaoLayout.put("600:consSitNFe", versao);
        versaoLayout.put("600:retconsSitNFe", versao);
        versaoLayout.put("600:consStatServ", versao);
        versaoLayout.put("600:retConsStatServ", versao);
        versaoLayout.put("600:nfeProc", versao);
        versaoLayout.put("600:protNFe", versao);
        versao = "2.00";
        versaoLayout.put("600:consCad", versao);
        versaoLayout.put("600:retConsCad", versao);
        versao = "1.01";
        versaoLayout.put("600:leiauteDPEC", versao);
        versaoLayout.put("600:retDPEC", versao);
        versaoLayout.put("600:retConsDPEC", versao);
        versaoLayout.put("600:consDPEC", versao);
        versaoLayout.put("600:envDPEC", versao);
    }

    private NFeUtils() {
    }

    /**
     * Returns true only when all of these hold: the TOP's document model is 55, its NFEESTORNO
     * flag is "S", its TIPMOV is found by substring search in "D-E" (so "D" or "E"), and the
     * finalidade from DanfeUtils equals 3. Any other combination returns false.
     */
    public static boolean ehNFeDeEstorno(DynamicVO cabVO, DynamicVO topVO) throws Exception {
        boolean isNfe = (topVO.asInt("CODMODDOC") == 55);
        boolean isTopNfeEstorno = "S".equals(topVO.asString("NFEESTORNO"));
        if (isNfe && isTopNfeEstorno && "D-E".indexOf(topVO.asString("TIPMOV")) > -1) {
            // The version flag passed to DanfeUtils is true only when the company's financial
            // record has VERSAONFE 503.
            boolean ehVersaoNFe3 = cabVO.asInt("Empresa.EmpresaFinanceiro.VERSAONFE") == 503;
            String finalidade = DanfeUtils.finalidadeEmissaoNfe(topVO.asString("TIPMOV"), topVO.asString("NFE"), isTopNfeEstorno, ehVersaoNFe3);
            // An empty finalidade counts as not a reversal; a non-numeric one would make parseInt
            // throw out of this method.
            if (!StringUtils.isEmpty(finalidade) && Integer.parseInt(finalidade) == FINALDIADE_ESTORNO)
                return true;
        }

        return false;
    }
    /**
     * Decide se irá retorna a finalidade de devolução de acordo com a lista de cfop do parâmetro
     * de devolução e na versão 3.0.
     *
     * @param nunota
     * @param tipMov
     * @param tipNfe
     * @param ehNfeEstorno
     * @param ehVersaoNFe3
     * @param paramCfopDevolucao
     * @param jdbc
     * @return
     */
    public static String finalidadeEmissaoNFe(BigDecimal nunota, String tipMov, String tipNfe, boolean ehNfeEstorno, boolean ehVersaoNFe3, Collection paramCfopDevolucao, JdbcWrapper jdbc) {
        // Starts from the finalidade DanfeUtils computes. It replaces it with "4" only when all of
        // these hold: the CFOP list is non-empty, the value is not already "4", tipNfe is "N", the
        // note is not a reversal, ehVersaoNFe3 is true, and at least one item of the note uses a
        // listed CFOP. paramCfopDevolucao must not be null, because isEmpty is called on it
        // outside the try.
        String finalidade = DanfeUtils.finalidadeEmissaoNfe(tipMov, tipNfe, ehNfeEstorno, ehVersaoNFe3);
        // Só entra nas operacoes de saida (TipNfe=N) e versao da NFe = 3.0 e se nfe não é estorno
        if (!paramCfopDevolucao.isEmpty() && !"4".equals(finalidade) && "N".equals(tipNfe) && !ehNfeEstorno && ehVersaoNFe3) {
            ResultSet rset = null;
            NativeSql listCfops = null;
            try {
                listCfops = new NativeSql(jdbc);
                listCfops.appendSql(" SELECT DISTINCT ITE.NUNOTA");
                listCfops.appendSql(" FROM TGFITE ITE");
                listCfops.appendSql(" WHERE ITE.NUNOTA = :NUNOTA");
                listCfops.appendSql(" AND ITE.CODCFO IN (");
                listCfops.setNamedParameter("NUNOTA", nunota);
                // Each CFOP must be a BigDecimal and is written into the SQL text as its
                // toString(). Example: {5202, 6202} yields "AND ITE.CODCFO IN (5202,6202)". The
                // earlier isEmpty check guarantees the IN list is never empty.
                for (Iterator iterator = paramCfopDevolucao.iterator(); iterator.hasNext(); ) {
                    BigDecimal cfop = (BigDecimal) iterator.next();
                    listCfops.appendSql(cfop.toString());
                    if (iterator.hasNext()) {
                        listCfops.appendSql(",");
                    }
                }
                listCfops.appendSql(")");
                rset = listCfops.executeQuery();
                // One matching row is enough, because the query only tests whether any item of the
                // note carries a listed CFOP.
                if (rset.next())
                    finalidade = "4"; // devolução
            } catch (Exception e) {
                e.getStackTrace();
            } finally {
                NativeSql.releaseResources(listCfops);
                JdbcUtils.closeResultSet(rset);
            }
        }
        return finalidade;
    }


    public static String getMsgErroVersaoNfe() {
        return "A versão vigente da NFe suportada pela Receita é 2.0 . A empresa está configurada para a versão 1.0. Altere no cadastro da empresa o campo: Versão NFe para 401.";
    }

    /**
     * Maps the send-type letter to a numeric emission type: C→4, Z→2, E→6, F→7, G→9. These match
     * TipoEmissaoNFe's DPEC, DANFE_SEGURANCA, SVC, SVC_DPEC and CONTINGENCIA_OFF_NFCE. Null or any
     * other letter gives 0.
     */
    public static int getTipoDeEmissao(String tipoEnvio) {
        if ("C".equals(tipoEnvio))
            return 4;

        else if ("Z".equals(tipoEnvio))
            return 2;

        else if ("E".equals(tipoEnvio))
            return 6;

        else if ("F".equals(tipoEnvio))
            return 7;

        else if ("G".equals(tipoEnvio))
            return 9;

        return 0;
    }

    /**
     * Null or empty input gives ""; otherwise only the digits remain, for example "(11) 4000-12"
     * becomes "11400012".
     */
    public static String formataApenasNumeros(String texto) throws Exception {
        if (StringUtils.isEmpty(texto))
            return "";

        return extractCharsAccordingToPattern(texto, numeros);
    }

    /**
     * Este metodo decide se a extraction of chars é necessaria
     *
     * @param inscricaoEstadual
     * @param tipo
     * @return
     * @throws Exception
     */

    public static String formataInscricaoEstadual(String inscricaoEstadual, InscricaoEstadual tipo) throws Exception {
        // Text that contains "ISENTO" in any letter case skips extraction and is kept whole, so
        // "Isento" stays "Isento" and then passes the length check with 6 characters.
        if ((!StringUtils.isEmpty(inscricaoEstadual)) && (inscricaoEstadual.toUpperCase().indexOf("ISENTO") == -1)) {
            inscricaoEstadual = extractCharsAccordingToPattern(inscricaoEstadual, caracterInscricao);
        }

        // An empty value becomes "0" for EMITENTE and TRANSPORTADORA. For DESTINATARIO,
        // SUBSTITUICAO_TRIBUTARIA and DIFAL it stays "", because those types accept an empty
        // registration.
        if (StringUtils.isEmpty(inscricaoEstadual))
            if (tipo != InscricaoEstadual.DESTINATARIO && tipo != InscricaoEstadual.SUBSTITUICAO_TRIBUTARIA && tipo != InscricaoEstadual.DIFAL)
                inscricaoEstadual = "0";
            else
                inscricaoEstadual = "";

        // Validation runs on the final value, after extraction and defaulting, so its length rules
        // apply to what is returned.
        NFeUtils.validaInscricaoEstadual(inscricaoEstadual, tipo);

        return inscricaoEstadual;
    }

    /**
     * Checks only length. EMITENTE accepts 0 to 14 characters. The other four types reject exactly
     * 1 character or more than 14. Each failure is registered through SKError with its own
     * CORE_E0305x code and thrown.
     */
    private static void validaInscricaoEstadual(String inscricaoEstadual, InscricaoEstadual tipo) throws Exception {

        int inscEstadLen = inscricaoEstadual.length();

        switch (tipo) {
            case SUBSTITUICAO_TRIBUTARIA:
                if (inscEstadLen == 1 || inscEstadLen > 14)
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03052",
                            new Exception("Inscrição Estadual da Substituição Tributária está inválida, deve ser vazia ou possuir de 2 a 14 caracteres."));
                break;
            case EMITENTE:
                if (inscEstadLen > 14)
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03053",
                            new Exception("Inscrição Estadual do Emitente está inválida, deve ser vazia ou possuir de 1 a 14 caracteres."));
                break;
            case DESTINATARIO:
                if (inscEstadLen == 1 || inscEstadLen > 14)
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03054",
                            new Exception("Inscrição Estadual do Destinatário está inválida, deve ser vazia ou possuir de 2 a 14 caracteres."));
                break;
            case TRANSPORTADORA:
                if (inscEstadLen == 1 || inscEstadLen > 14)
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03055",
                            new Exception("Inscrição Estadual da Transportadora está inválida, deve ser vazia ou possuir de 2 a 14 caracteres."));
                break;
            case DIFAL:
                if (inscEstadLen == 1 || inscEstadLen > 14)
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03056",
                            new Exception("Inscrição Estadual para Difal está inválida, deve ser vazia ou possuir de 2 a 14 caracteres."));
                break;
            default:
                break;
        }
    }

    /**
     * O método extrai apenas os caracteres especificados no Pattern.
     *
     * @param texto
     * @param pattern
     * @return
     */
    public static String extractCharsAccordingToPattern(String texto, Pattern pattern) {

        // Appends every match of the pattern, in order, and drops the text between matches. With
        // numeros, "12.3a4" becomes "1234".
        Matcher regexMatcher = pattern.matcher(texto);
        StringBuilder extracted = new StringBuilder();
        while (regexMatcher.find()) {
            extracted.append(regexMatcher.group());
        }
        return extracted.toString();
    }

    public static boolean ehNFeDeOrigem(DynamicVO notaOrigemVO) {
        // Needs a non-null CHAVENFE, and then either an NFe flag on the note's TOP or a
        // third-party classification from ehNFeDeTerceiro.
        return notaOrigemVO.asString("CHAVENFE") != null && (NFeUtils.ehNFeNaTop(notaOrigemVO.asDymamicVO("TipoOperacao")) || NFeUtils.ehNFeDeTerceiro(notaOrigemVO));
    }

    public static boolean ehNFeNaEmpresa(DynamicVO empresaVO) {
        // Substring search in "1-2", so the company's NFE flag passes when it is "1" or "2".
        return empresaVO.asString("EmpresaFinanceiro.NFE") != null
                && "1-2".indexOf(empresaVO.asString("EmpresaFinanceiro.NFE")) > -1;
    }

    public static boolean ehNFeNaTop(DynamicVO topVO) {
        // The TOP counts as NFe when its NFE flag is one of N, C, A or D, found by substring
        // search in "N-C-A-D".
        return topVO.asString("NFE") != null && "N-C-A-D".indexOf(topVO.asString("NFE")) > -1;
    }

    public static boolean ehNFeDeTerceiro(DynamicVO notaOrigemVO) {
        BigDecimal modDoc = notaOrigemVO.asBigDecimal("CODMODDOCNOTA");
        String nfe = notaOrigemVO.asString("TipoOperacao.NFE");

        return NFeUtils.ehNFeDeTerceiro(nfe, modDoc);
    }

    /**
     * Requires the TOP NFE flag to equal TERCEIROS. A null document model counts as a match, just
     * like models 55, 57, 65 and 66.
     */
    public static boolean ehNFeDeTerceiro(String nfe, BigDecimal modDoc) {
        return TERCEIROS.equals(nfe)
                && (modDoc == null || modDoc.intValue() == 55 || modDoc.intValue() == 57 || modDoc.intValue() == 65 || modDoc.intValue() == 66);
    }

    public static boolean ehCupomFiscal(String serieNota, int codMaq) {
        // An empty series is turned into null first, so only the literal "CF" together with a
        // non-zero machine code counts.
        return "CF".equals(StringUtils.getEmptyAsNull(serieNota)) && codMaq != 0;
    }

    public static boolean ehCupomFiscal(DynamicVO notaOrigemVO) {
        // asInt is used for CODMAQ, and ehCupomFiscal then requires that value to be non-zero.
        return ehCupomFiscal(notaOrigemVO.asString("SERIENOTA"), notaOrigemVO.asInt("CODMAQ"));
    }

    public static String getClassificacaoICMS(DynamicVO notaVO) {
        String classificaoParceiro = notaVO.asString("Parceiro.CLASSIFICMS");
        String classificaoTop = notaVO.asString("TipoOperacao.CLASSIFICMS");
        return getClassificacaoICMS(classificaoParceiro, classificaoTop);
    }

    public static String getClassificacaoICMS(String classificaoParceiro, String classificaoTop) {
        // Uses the partner's classification unless the partner is "T" and the TOP's is not "A".
        // Examples: partner "T" with TOP "P" gives "P"; partner "T" with TOP "A" gives "T";
        // partner "P" always gives "P".
        return TERCEIROS.equals(classificaoParceiro) && ! "A".equals(classificaoTop) ? classificaoTop : classificaoParceiro;
    }

    /**
     * Null passes through as null. Otherwise the library clean-up runs first, then the fixed
     * replacements below, then accent replacement, and the result is trimmed.
     */
    public static String removeCaracteresEspeciais(String text) throws Exception {
        if (text == null) {
            return null;
        }

        text = StringUtils.removerCaracteresEspeciais(text);

        // Remover Caracteres especiais não necessarios para a codificação
        StringBuffer newText = new StringBuffer(text);
        StringUtils.replaceString("?", "", newText, true);
        StringUtils.replaceString("¹", "", newText, true);
        StringUtils.replaceString("²", "", newText, true);
        StringUtils.replaceString("³", "", newText, true);
        StringUtils.replaceString("£", "", newText, true);
        StringUtils.replaceString("¢", "", newText, true);
        StringUtils.replaceString("¬", "", newText, true);
        StringUtils.replaceString("§", "", newText, true);
        // Ordinal indicators and the degree sign become "." instead of being dropped, so "Nº"
        // becomes "N." if it reaches this step.
        StringUtils.replaceString("ª", ".", newText, true);
        StringUtils.replaceString("º", ".", newText, true);
        StringUtils.replaceString("°", ".", newText, true);
        StringUtils.replaceString("´", "", newText, true);
        StringUtils.replaceString("©", "", newText, true);
        StringUtils.replaceString("^", "", newText, true);
        StringUtils.replaceString("~", "", newText, true);
        StringUtils.replaceString("\u00a0", "", newText, true);

        // Characters listed in the parameter "com.manter.caracteres" are passed to the accent
        // replacement as ones to keep; a missing parameter means an empty list.
        String characterAccept = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("com.manter.caracteres"));
        StringUtils.replaceAccentuatedChars(newText, characterAccept);

        return newText.toString().trim();
    }

    /**
     * Remove os sinais < e > do nome quando o código é zero e, em seguida, os caracteres especiais.
     *
     * @param codigo
     * @param nome
     * @return
     * @throws Exception
     */
    public static String arrumarNome(int codigo, String nome) throws Exception {

        // A null name is treated as "". Only code 0 strips angle brackets, so "<Cliente>" becomes
        // "Cliente". For other codes the brackets reach removeCaracteresEspeciais unchanged.
        if (nome == null)
            nome = "";
        if (codigo == 0) {
            Matcher match = angleBrackets.matcher(nome);
            nome = match.replaceAll("");
        }

        return removeCaracteresEspeciais(nome);
    }

    /**
     * An explicit service city always wins. Otherwise: entry with ISS withheld gives the company
     * city; entry alone or ISS withheld alone gives the partner city; everything else gives the
     * company city. Example: entSai "S", issRetido "S" gives cidadeParc; entSai "S", issRetido "N"
     * gives cidadeEmp.
     */
    public static int getCidadeServico(int cidadeServ, int cidadeEmp, int cidadeParc, String entSai, String issRetido) {
        if (cidadeServ != 0)
            return cidadeServ;
        if ("E".equals(entSai) && "S".equals(issRetido))
            return cidadeEmp;
        else if ("E".equals(entSai) || "S".equals(issRetido))
            return cidadeParc;

        return cidadeEmp;

    }

    public static boolean ehEmpresaOptantePeloSimples(DynamicVO empresaVO) {
        // Both conditions are needed: the SIMPLES flag set and tax regime code 1.
        return empresaVO.asBoolean("SIMPLES") && empresaVO.asInt("CODREGTRIB") == 1;
    }

    /**
     * Model 62 always gets "1.00" without using the map. Otherwise the key is built from
     * ComercialUtils.getVersaoNFeEmpresa plus ":" plus the tag; if that call yields 600, the tag
     * "nfeProc" gives "4.00". An unknown tag or version throws CORE_E03057.
     */
    public static String getVersaoTag(String tag, int codModDoc, int versao) throws Exception {
        if (codModDoc == 62)
            return "1.00";

        String versaoTag = versaoLayout.get(ComercialUtils.getVersaoNFeEmpresa(codModDoc, versao) + ":" + tag);
        if (versaoTag == null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03057",
                    new Exception("Não foi possivel obter a versão da tag '" + tag + "' para a versao NFe '" + versao + "' e modelo de documento '" + codModDoc + "'."));

        return versaoTag;
    }

    /**
     * @param dwfEntityFacade
     * @param cabVo
     * @param contextVar      Interface para setar informações no ambiente de execução de macros
     * @return
     */
    public static
    String prepararModeloDadosAdicionais(EntityFacade dwfEntityFacade, DynamicVO cabVo, CallBackContextVar contextVar) throws Exception {
        // Returns null when the TOP has no additional-data model (CODMODDAD zero). Otherwise it
        // fills the model's text template for this note's NUNOTA. The caller's callback gets the
        // environment before printer configuration and before the template runs.
        String dadosAdicionais = null;
        BigDecimal modeloDadosAdicionais = cabVo.asBigDecimalOrZero("TipoOperacao.CODMODDAD");
        if (modeloDadosAdicionais.intValue() != 0) {
            DynamicVO modeloNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ModeloNotaFiscal", modeloDadosAdicionais);
            String pastaModelos = (String) MGECoreParameter.getParameter("os.diretorio.modelos");
            // Only the file name of CAMINHO is kept and resolved under the directory in
            // "os.diretorio.modelos"; for example "/antigo/modelo.txt" is read as modelo.txt in
            // that folder.
            File caminhoTxt = new File(modeloNotaVO.asString("CAMINHO"));

            InputStream in = null;

            try {
                in = new FileInputStream(new File(pastaModelos, caminhoTxt.getName()));
                TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);

                AmbienteImpressaoNotaHelper ambImp = AmbienteImpressaoNotaHelper.build(cabVo.asBigDecimal("NUNOTA"), txtProcessor.getPreparedTextPlain());
                EnvironmentProcessor enviroment = ambImp.getEnvironment();
                if (contextVar != null)
                    contextVar.addContextVar(enviroment);

                PrintConfigurator.configure(enviroment, modeloNotaVO.asString("TIPOIMPRESSORA"));
                // Macro listeners from the note helper must be attached before run so that
                // iterating macros inside the template see them.
                txtProcessor.addAllMacroIterateEventListener(ambImp.getMacroEventLisneters());
                TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
                dadosAdicionais = txtResult.getDocument();

            } finally {
                if (in != null)
                    in.close();
            }
        }
        return dadosAdicionais;
    }

    /**
     * @param params
     * @param notaVO
     * @return
     * @throws Exception
     */
    public static
    byte[] buildXmlEnvCli(Map<String, String> params, DynamicVO notaVO) throws Exception {
        // Passes a null model, so the TOP's model is used; the ArquivoNFe record comes from the
        // note's own reference.
        return buildXmlEnvCli(params, notaVO, null, notaVO.asDymamicVO("ArquivoNFe"));
    }

    /**
     * Constroi o envio CLI a partir do arquivo da NFe informado.
     *
     * @param params
     * @param notaVO
     * @param codigoModDoc
     * @param arquivoNFeVO
     * @return
     * @throws Exception
     */
    public static byte[] buildXmlEnvCli(Map<String, String> params, DynamicVO notaVO, Integer codigoModDoc, DynamicVO arquivoNFeVO) throws Exception {
        // Only the protocol clob may be missing. XML and XMLENVCLI are wrapped straight into new
        // String, so both must be present.
        String xmlProtautNot = null;
        char[] xmlProt = (char[]) arquivoNFeVO.asClob("XMLPROTAUTNOT");
        if (xmlProt != null)
            xmlProtautNot = new String(xmlProt);
        return buildXmlEnvCli(params, notaVO.asBigDecimal("NUNOTA"), notaVO.asInt("Empresa.EmpresaFinanceiro.VERSAONFE"), Integer.valueOf(notaVO.asInt("TipoOperacao.CODMODDOC")), codigoModDoc,
                new String((char[]) arquivoNFeVO.asClob("XML")), new String((char[]) arquivoNFeVO.asClob("XMLENVCLI")), xmlProtautNot);
    }

    /**
     * Picks the note's model when given, else the TOP's. It first tries the stored client XML; any
     * exception in that attempt, including a failed validation, switches to rebuilding nfeProc
     * from the note and protocol XML. params is changed in place: it always receives "tipo" and
     * "versao".
     */
    public static byte[] buildXmlEnvCli(Map<String, String> params, BigDecimal nuNota, int versaoNFe, Integer codigoModDocTop, Integer codigoModDocNota, String xmlNota, String xmlEnvCli, String xmlProt)
            throws Exception {
        int codModDoc = codigoModDocNota == null ? codigoModDocTop : codigoModDocNota;

        boolean aplicarValidacao = MGECoreParameter.getParameterAsBoolean("mge.comercial.nfe.validacao.download");
        params.put("tipo", ComercialUtils.getTipoDocumento(codModDoc));
        params.put("versao", ComercialUtils.getVersaoNFe(codModDoc, versaoNFe));
        String versaoXml = null;
        try {
            // Adds a UTF-8 XML declaration only when none is present, so stored XML without a
            // prolog still parses and is returned with one.
            if (xmlEnvCli.indexOf("<?xml version=") < 0)
                xmlEnvCli = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xmlEnvCli;

            // Gives the default namespace only to a bare "<NFe>" tag; a tag that already has
            // attributes is left as is.
            xmlEnvCli = xmlEnvCli.replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            Element infNFeElem = XMLUtils.SimpleXPath.selectSingleNode(XMLUtils.buildDocumentFromString(xmlEnvCli).detachRootElement(), ".//infNFe");
            versaoXml = XMLUtils.getAttributeAsString(infNFeElem, "versao");
            // The version written in infNFe overrides the company-derived "versao" in params; for
            // example infNFe versao="4.00" sets params "versao" to "4.00".
            if (!StringUtils.isEmpty(versaoXml))
                params.put("versao", versaoXml);

            // Validation runs only when the "mge.comercial.nfe.validacao.download" parameter is
            // on; it parses the text again rather than reusing the earlier document.
            if (aplicarValidacao)
                SanNFe.validatorVersion().validarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnvCli), params);

            return xmlEnvCli.getBytes("UTF-8");
        } catch (Exception e) {

            // If the note XML has no infNFe, versaoXml keeps whatever the first attempt read
            // before it failed, which may still be null.
            org.jdom.Element infNFeElem = XMLUtils.SimpleXPath.selectSingleNode(XMLUtils.buildDocumentFromString(xmlNota).detachRootElement(), ".//infNFe");
            if (infNFeElem != null)
                versaoXml = XMLUtils.getAttributeAsString(infNFeElem, "versao");

            org.jdom.Element root = new org.jdom.Element("nfeProc");
            // The nfeProc version comes from the XML when known; otherwise getVersaoTag looks it
            // up for this model and company version.
            if (!StringUtils.isEmpty(versaoXml))
                XMLUtils.setAttibuteValue(root, "versao", versaoXml);
            else
                XMLUtils.setAttibuteValue(root, "versao", getVersaoTag("nfeProc", codModDoc, versaoNFe));
            org.jdom.Element nfeElem = XMLUtils.buildDocumentFromString(xmlNota).detachRootElement();
            root.addContent(nfeElem);

            // Null or empty protocol text means the rebuilt document carries only the note.
            if (StringUtils.getEmptyAsNull(xmlProt) != null) {
                org.jdom.Element protNFe;
                // The protocol's root element is wrapped inside a new protNFe element in
                // Constants.NAMESPACE, which is added after the note.
                protNFe = new org.jdom.Element("protNFe", Constants.NAMESPACE);
                if (!StringUtils.isEmpty(versaoXml))
                    XMLUtils.setAttibuteValue(protNFe, "versao", versaoXml);
                else
                    XMLUtils.setAttibuteValue(protNFe, "versao", getVersaoTag("protNFe", codModDoc, versaoNFe));
                org.jdom.Element protElem = XMLUtils.buildDocumentFromString(xmlProt).detachRootElement();
                protNFe.addContent(protElem);
                root.addContent(protNFe);
            }

            // The namespace is applied across the whole assembled tree so that the elements copied
            // from the note and protocol share it.
            XMLUtils.setNamespaceRecursively(root, Constants.NAMESPACE);

            XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
            String xmlEnv = xmlOut.outputString(new org.jdom.Document(root));
            xmlEnv = xmlEnv.replaceAll("<NFe>", "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");

            // A validation failure or a failed save in this block does not stop the rebuilt XML
            // from being returned. A validation failure also skips the save, because both are in
            // the same try.
            JapeSession.SessionHandle hnd = null;
            try {
                if (aplicarValidacao)
                    SanNFe.validatorVersion().validarXmlEnvio(XMLUtils.buildDocumentFromString(xmlEnv), params);
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                hnd = JapeSession.open();
                // The ArquivoNFe record is looked up by the note number; only its XMLENVCLI
                // property is replaced.
                final PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
                final DynamicVO arquivoNFeVOAlt = (DynamicVO) arquivoNFeEntity.getValueObject();
                arquivoNFeVOAlt.setProperty("XMLENVCLI", xmlEnv.toCharArray());
                // Only the write back to the entity runs inside the transaction; building the XML
                // and the lookup happen before it.
                hnd.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVOAlt);
                    }
                });
            } catch (Exception ex) {
            } finally {
                JapeSession.close(hnd);
            }

            return xmlEnv.getBytes("UTF-8");
        }
    }

    public static interface DestinoOperacao {
        public final static String OPERACAO_INTERNA = "1";
        public final static String OPERACAO_INTERESTADUAL = "2";
        public final static String OPERACAO_COMERCIO_EXTERIOR = "3";
    }

    public static interface ClassificaoICMS {
        public final static String PRODUTOR_RURAL = "P";
    }

    /**
     * Package-private, so code outside this package cannot name a type to pass to
     * formataInscricaoEstadual.
     */
    enum InscricaoEstadual {
        SUBSTITUICAO_TRIBUTARIA, EMITENTE, DESTINATARIO, TRANSPORTADORA, DIFAL
    }

    /**
     * Status codes grouped as constants; getStatusServicoNFe reduces rejection ranges to REJEICAO.
     */
    public static abstract class StatusServicoNFe {

        public final static int USO_AUTORIZADO = 100;
        public final static int USO_AUTORIZADO_FORA_DO_PRAZO = 150;
        public final static int CANCELAMENTO_HOMOLOGADO = 101;
        public final static int INUTILIZACAO_HOMOLOGADA = 102;
        public final static int LOTE_RECEBIDO = 103;
        public final static int LOTE_PROCESSADO = 104;
        public final static int LOTE_EM_PROCESSAMENTO = 105;
        public final static int LOTE_NAO_LOCALIZADO = 106;
        public final static int SERVICO_EM_OPERACAO = 107;
        public final static int SERVICO_PARALIZADO_MOMENTANEAMENTE = 108;
        public final static int SERVICO_PARALIZADO_SEM_PREVISAO = 109;
        public final static int USO_DENEGADO_1 = 110;
        public final static int DPEC_RECEBIDO = 124;
        public final static int DPEC_LOCALIZADO = 125;
        public final static int DPEC_INEXISTENTE_1 = 126;
        public final static int DPEC_INEXISTENTE_2 = 127;
        public final static int CANCELAMENTO_JA_EXECUTADO = 218;
        public final static int USO_DENEGADO_2 = 301;
        public final static int USO_DENEGADO_3 = 302;
        public final static int USO_DENEGADO_4 = 303;
        public final static int USO_DENEGADO_5 = 307;
        public final static int REJEICAO = -1;
        public final static int LOTE_EVENTO_PROCESSADO = 128;
        public final static int EVENTO_REGISTRADO_E_VINCULADO = 135;
        public final static int EVENTO_CANCELAMENTO_HOMOLOGADO_FORA_PRAZO = 155;
        public final static int EVENTO_EPEC_BLOQUEADO = 142;
        public final static int EVENTO_EPEC_REGISTRADO = 136;
        public final static int SERVICO_EM_OPERACAO_POR_TEMPO_DETERMINADO = 113;

        public final static int CONSUMO_INDEVIDO = 656;
        public final static int STATUS_DESCONHECIDO = 999;
        public final static int REJEICAO_USO_JA_AUTORIZADO = 204;

        public static int getStatusServicoNFe(int cStat) {
            // Codes 201–299 and 304–998 become -1. Everything else, including 301, 302, 303 and
            // 999, is returned unchanged. For example 656 gives -1 and 100 gives 100.
            if (cStat >= 201 && cStat <= 299 || cStat >= 304 && cStat < 999) {
                return REJEICAO;
            } else {
                return cStat;
            }
        }

    }

    /**
     * @see NFeUtils#validaSerie(String serie, String cpfCnpj, int modeloDocumento)
     */
    @Deprecated
    public static String validaSerie(String serie) throws Exception {
        int serieInt;
        try {
            serie = StringUtils.getNullAsEmpty(serie).trim();
            serieInt = Integer.parseInt(serie);
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03058",
                    new Exception("Série NF-e inválida (" + serie + "). A série deve conter apenas números e o valor deve ser entre 0 e 999"));
        }
        return String.valueOf(serieInt);
    }

    /**
     * A trimmed cpfCnpj of exactly 11 characters marks an individual. Model 65 is refused for
     * individuals; otherwise they need a series from 920 to 969. Every other length, including a
     * punctuated 14-character number, uses 0 to 889.
     */
    public static String validaSerie(final String serie, final String cpfCnpj, final int modeloDocumento) throws Exception {
        String tipoEmpresa = "";
        int serieInt;
        int serieInicial = 0;
        int serieFinal = 0;
        final String msgDefault = "Para empresa do tipo \"%s\", a série \"%s\" do documento não é válida. Deve ser de %d a %d, não pode ter zeros a esquerda e não pode ter espaços em branco.";

        final String serieUsada = StringUtils.getNullAsEmpty(serie).trim();

        if (StringUtils.trim(cpfCnpj).length() == 11) {
            tipoEmpresa = "Pessoa Física";

            if (modeloDocumento == 65) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03059",
                        new Exception(String.format("Empresa do tipo \"%s\" não pode emitir NFC-e.", tipoEmpresa)));
            } else {
                serieInicial = 920;
                serieFinal = 969;
            }

        } else {
            tipoEmpresa = "Pessoa Jurídica";
            serieInicial = 0;
            serieFinal = 889;
        }

        serieInt = 0;
        try {
            // A non-numeric series and an out-of-range one both throw CORE_E03060 with the same
            // message. The value is returned through String.valueOf, so "05" comes back as "5".
            serieInt = Integer.parseInt(serieUsada);
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03060",
                    new Exception(String.format(msgDefault, tipoEmpresa, serieUsada, serieInicial, serieFinal)));
        }
        if (serieInt < serieInicial || serieInt > serieFinal)
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03060",
                    new Exception(String.format(msgDefault, tipoEmpresa, serieUsada, serieInicial, serieFinal)));

        return String.valueOf(serieInt);
    }

    /**
     * Retorna o código correspondente à bandeira do cartão informada.
     *
     * @param bandeira
     * @return Código da bandeira, ou "99" quando não reconhecida
     */
    public static String indiceBandeiraCartao(String bandeira) {
        if ("VISANET".equals(bandeira) || "CIELO".equals(bandeira))
            return "01";
        if ("REDECARD".equals(bandeira) || "MASTERCARD".equals(bandeira))
            return "02";
        if ("AMEX".equals(bandeira))
            return "03";
        if ("SOROCRED".equals(bandeira))
            return "04";
        if ("DINERSCLUB".equals(bandeira))
            return "05";
        if ("ELO".equals(bandeira))
            return "06";
        if ("HIPERCARD".equals(bandeira))
            return "07";
        if ("AURA".equals(bandeira))
            return "08";
        if ("CABAL".equals(bandeira))
            return "09";
        if ("ALELO".equals(bandeira))
            return "10";
        if ("BANESCARD".equals(bandeira))
            return "11";
        if ("CALCARD".equals(bandeira))
            return "12";
        if ("CREDZ".equals(bandeira))
            return "13";
        if ("DISCOVER".equals(bandeira))
            return "14";
        if ("GOODCARD".equals(bandeira))
            return "15";
        if ("GREENCARD".equals(bandeira))
            return "16";
        if ("HIPER".equals(bandeira))
            return "17";
        if ("JCB".equals(bandeira))
            return "18";
        if ("MAIS".equals(bandeira))
            return "19";
        if ("MAXVAN".equals(bandeira))
            return "20";
        if ("POLICARD".equals(bandeira))
            return "21";
        if ("REDECOMPRAS".equals(bandeira))
            return "22";
        if ("SODEXO".equals(bandeira))
            return "23";
        if ("VALECARD".equals(bandeira))
            return "24";
        if ("VEROCHEQUE".equals(bandeira))
            return "25";
        if ("VR".equals(bandeira))
            return "26";
        if ("TICKET".equals(bandeira))
            return "27";

        return "99";
    }

    /**
     * Numeric emission types; getTipoDeEmissao returns several of these values for send-type
     * letters.
     */
    public interface TipoEmissaoNFe {
        int SEFAZ = 1;
        int DANFE_SEGURANCA = 2;
        int SCAN = 3;
        int DPEC = 4;
        int SCAN_DPEC = 5;
        int CONTINGENCIA_OFF_NFCE = 9;
        int SVC = 6;
        int SVC_DPEC = 7;
    }

    /**
     * Implemented by callers of prepararModeloDadosAdicionais to add their own variables to the
     * environment before the template runs.
     */
    public interface CallBackContextVar {
        public void addContextVar(EnvironmentProcessor environment) throws Exception;
    }

    /**
     * @return os UF que utilizam EPEC para emitir NFCe
     * @throws Exception
     */
    public static Collection<String> getEmpresasUtilizamEpecNFCe() throws Exception {
        // Reads the parameter "ufs.aceitam.epec.nfce", splits it on commas and trims each entry.
        // The set collapses duplicates, so "SP, RJ,SP" gives {SP, RJ]; an empty or missing
        // parameter gives an empty set.
        Collection<String> ufsACEPEC = new HashSet<String>();
        String paramUFACEEPECNFCE = MGECoreParameter.getParameterAsString("ufs.aceitam.epec.nfce");

        if (StringUtils.isNotEmpty(paramUFACEEPECNFCE)) {
            String[] listaUFsAceitaEPEC = paramUFACEEPECNFCE.split(",");
            for (String ufAceitaEPEC : listaUFsAceitaEPEC) {
                ufsACEPEC.add(ufAceitaEPEC.trim());
            }
        }

        return ufsACEPEC;
    }

    /**
     * Recupera a data de início da nota técnica
     *
     * @param parametro
     * @param uf
     * @param dataPadrao
     * @return
     */
    public static Timestamp getDataInicioNotaTecnica(String parametro, String uf, Timestamp dataPadrao) {
        // Parâmetro no formato UF:data separados por vírgula
        String paramDatasPorEstado = null;

        try {
            paramDatasPorEstado = MGECoreParameter.getParameterAsString(parametro);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (StringUtils.isEmpty(paramDatasPorEstado))
            return dataPadrao;

        Map<String, Timestamp> datasPorEstado = new HashMap<>();

        String[] listaDatasPorEstado = paramDatasPorEstado.split(",");

        // An entry without ":" or with a date TimeUtils cannot parse is printed and skipped; the
        // other entries still load. States are stored upper-case.
        for (int i = 0; i < listaDatasPorEstado.length; i++) {
            try {
                String estadoData = StringUtils.trim(listaDatasPorEstado[i]);
                String[] cfg = estadoData.split(":");
                String estado = StringUtils.trim(cfg[0]);
                String dataStr = StringUtils.trim(cfg[1]);
                Timestamp data = new Timestamp(TimeUtils.toDate(dataStr));
                datasPorEstado.put(estado.toUpperCase(), data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The lookup upper-cases uf to match the stored keys and falls back to the "AN" entry when
        // the state has none.
        Timestamp dataInicio = datasPorEstado.get(uf.toUpperCase());
        if (dataInicio == null)
            dataInicio = datasPorEstado.get("AN");

        try {
            dataInicio = (Timestamp) MGECoreParameter.getParameter(parametro);
        } catch (Exception e) {
        }

        // When no date was found, dataPadrao is the result.
        if (dataInicio == null)
            dataInicio = dataPadrao;
        return dataInicio;
    }

    public static boolean ehDfe(DynamicVO notaOrigemVO) {
        BigDecimal modDoc = notaOrigemVO.asBigDecimal("CODMODDOCNOTA");

        return ehDfe(modDoc);
    }

    public static boolean ehDfe(BigDecimal modDoc) {
        // A null model counts as DF-e, just like models 55, 57, 65 and 67.
        return modDoc == null || modDoc.intValue() == 55 || modDoc.intValue() == 57 || modDoc.intValue() == 65 || modDoc.intValue() == 67;
    }

    /**
     * Serializes the element, computes a SHA-1 digest of the text in the platform default charset,
     * and returns its 20 bytes as 28 Base64 characters.
     */
    public static String gerarHashXml(Element xml) throws Exception {
        String xmlString = XMLUtils.elementToString(xml);
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(xmlString.getBytes());
        byte[] sha1 = md.digest();
        return Base64.encodeBytes(sha1);

    }

    public static boolean ehNFeDeEmissaoPropria(DynamicVO notaOrigemVO) {
        BigDecimal modDoc = notaOrigemVO.asBigDecimal("CODMODDOCNOTA");
        String nfe = notaOrigemVO.asString("TipoOperacao.NFE");

        return ehNFeDeEmissaoPropria(nfe, modDoc);
    }

    public static boolean ehNFeDeEmissaoPropria(String nfe, BigDecimal modDoc) {
        // Requires the TOP NFE flag "E". A null model also passes, like models 55, 57, 65 and 66.
        return EMISSAO_PROPRIA.equals(nfe) && ( modDoc == null || modDoc.intValue() == 55 || modDoc.intValue() == 57 || modDoc.intValue() == 65 || modDoc.intValue() == 66);
    }

    /**
     * Maps XML codes 50–55 to 0–5 and 99 to 49; any other value gives 100. compareTo ignores
     * scale, so 50.00 is treated as 50.
     */
    public static BigDecimal converteCSTxmlParaCSTsistema(BigDecimal cstXML) {
        BigDecimal cstSistema = new BigDecimal(100);

        if (cstXML.compareTo(new BigDecimal(50)) == 0)
            cstSistema = new BigDecimal(0);
        else if (cstXML.compareTo(new BigDecimal(51)) == 0)
            cstSistema = new BigDecimal(1);
        else if (cstXML.compareTo(new BigDecimal(52)) == 0)
            cstSistema = new BigDecimal(2);
        else if (cstXML.compareTo(new BigDecimal(53)) == 0)
            cstSistema = new BigDecimal(3);
        else if (cstXML.compareTo(new BigDecimal(54)) == 0)
            cstSistema = new BigDecimal(4);
        else if (cstXML.compareTo(new BigDecimal(55)) == 0)
            cstSistema = new BigDecimal(5);
        else if (cstXML.compareTo(new BigDecimal(99)) == 0)
            cstSistema = new BigDecimal(49);

        return cstSistema;
    }

}
