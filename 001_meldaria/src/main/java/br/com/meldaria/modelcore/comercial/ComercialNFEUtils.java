/*
 * Static helpers for electronic invoice (NF-e) work. They clean strings and reformat dates for
 * XML, map series and document-model codes, and pick a layout version for each service. They also
 * check invoice records through the entity facade, build the XML body of a service response, and
 * append follow-up notes to a note's history. The only shared state is read-only: two static
 * lookup maps and two parallel character arrays, all filled at class load. montaResultado is the
 * one call chain: it appends the response's children in a fixed order through the private add*
 * methods.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.ejb.FinderException;

import org.jdom.Element;

public class ComercialNFEUtils {

  /**
   * Internal model code to government code. getCodModDocGov uses the mapped text when a key is
   * present; otherwise it uses the number itself. In both cases the value is passed through
   * StringUtils.stringZero with width 2.
   */
  private static Map<Integer, String> relacaoCoModDocSnkGov = new HashMap<Integer, String>();

  static {
    // correspondencia codigos dos modelos de documento no meldaria com governo
    relacaoCoModDocSnkGov.put(0, "");
    relacaoCoModDocSnkGov.put(901, "1B");
    relacaoCoModDocSnkGov.put(902, "8B");
  }

  /**
   * Parallel to caracterSemAcento: the entry at index j here is replaced by the entry at index j
   * there. Both arrays hold 26 entries, and they must keep the same length and order.
   */
  private static String[] caracterAcetuado = { "á", "é", "í", "ó", "ú",
      "â", "ê", "ô", "à", "ü", "ã", "õ", "ç", "Á", "É",
      "Í", "Ó", "Ú", "Â", "Ê", "Ô", "À", "Ü", "Ã", "Õ", "Ç"
  };

  private static String[] caracterSemAcento = { "a", "e", "i", "o", "u",
      "a", "e", "o", "a", "u", "a", "o", "c", "A", "E",
      "I", "O", "U", "A", "E", "O", "A", "U", "A", "O", "C"
  };

  /**
   * Only &lt; and &gt; are turned back into < and >, so "&lt;NFe&gt;" becomes "<NFe>". Neither
   * pattern holds a regex metacharacter, so replaceAll acts as a plain replace here.
   */
  public static String ajustaCaracteres(String s) {
    String snew = s.replaceAll("&lt;", "<");
    return snew.replaceAll("&gt;", ">");
  }

  /**
   * Expects the form yyyy-MM-ddTHH:mm:ss. It takes the year from characters 0-3, the month from
   * 5-6, the day from 8-9 and the time from 11-18, ignoring the separators at 4, 7 and 10. An
   * empty string or a trimmed length other than 19 gives null.
   */
  public static String formatoddmmmaaaahhmm(String dataRet) {
    if ("".equals(dataRet)) {
      return null;
    }
    if (dataRet.trim().length() != 19) {
      //erro tamanho diferente
      return null;
    }
    String ano = dataRet.substring(0, 4);
    String mes = dataRet.substring(5, 7);
    String dia = dataRet.substring(8, 10);
    String horaMinSeg = dataRet.substring(11, 19);
    return dia + "/" + mes + "/" + ano + " " + horaMinSeg;
  }

  /**
   * Same rearrangement with no length check. Text longer than 19 characters, such as one ending in
   * a time-zone offset, keeps only its first 19. Text shorter than 19 makes substring throw
   * StringIndexOutOfBoundsException.
   */
  public static String formatoddmmmaaaahhmmEpec(String dataRet) {
    if ("".equals(dataRet)) {
      return null;
    }

    String ano = dataRet.substring(0, 4);
    String mes = dataRet.substring(5, 7);
    String dia = dataRet.substring(8, 10);
    String horaMinSeg = dataRet.substring(11, 19);
    return dia + "/" + mes + "/" + ano + " " + horaMinSeg;
  }

  /**
   * Gerar numeros aleatorio - nao vai ter zero a esquerda - tem 09 digitos
   */

  public static BigDecimal gerarNumeroAleatorio() {
    // nextInt() % 1000000000 lies in -999999999..999999999, and Math.abs brings it to
    // 0..999999999. The loop redraws until the decimal form has exactly nine digits, which means
    // 100000000..999999999. Starting from 0 (one digit) forces at least one draw.
    Random rand = new Random();
    int randnum;

    randnum = 0;
    while (Integer.toString(randnum).length() != 9) {
      randnum = Math.abs(rand.nextInt() % 1000000000);
    }
    return BigDecimalUtil.valueOf(randnum);
  }

  public static String getCodModDocGov(int codModDocSnk) {
    String codModDocGov = relacaoCoModDocSnkGov.get(codModDocSnk);
    if (codModDocGov == null) {
      codModDocGov = StringUtils.stringZero(codModDocSnk, 2);
    } else {
      codModDocGov = StringUtils.stringZero(codModDocGov, 2);
    }
    return codModDocGov;
  }
  /**
   * Obtém a série SCAN correspondente à série da nota, a partir do parâmetro series.nfe.scan
   * (linhas no formato serie=serieScan).
   * @param serieNota
   */
  public static String getSerieScan(String serieNota) throws Exception {
    // The parameter text is split into lines of the form serie=serieScan, and each line becomes a
    // map entry from series to SCAN series. For example, the line "1=900" makes getSerieScan("1")
    // return "900".
    String paramSerie = (String) MGECoreParameter.getParameter("series.nfe.scan");
    Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);

    Map<String, String> flisSERIENFESCAN = new HashMap<String, String>();
    String serieScan = "";

    for (String entry : mapSeriesScan) {
      String s[] = entry.split("=");
      flisSERIENFESCAN.put(s[0], s[1]);
    }


    // An empty parameter leaves the result as "". A non-empty map without the requested series
    // returns whatever get gives, which is null.
    if (!flisSERIENFESCAN.isEmpty()) {
      serieScan = flisSERIENFESCAN.get(serieNota);
    }

    return serieScan;

  }

  /*
    * Obtém a série original da SEFAZ a partir de uma série SCAN (900 a 999),
    * usando o mapeamento inverso do parâmetro series.nfe.scan.
    * */
  public static String getSerieSefaz(String serienota) throws Exception {
    // Only a series in 900..999 is translated back through the inverted map; any other valid
    // series is returned unchanged. With the line "1=900", getSerieSefaz("900") gives "1".
    String paramSerie = (String) MGECoreParameter.getParameter("series.nfe.scan");
    Collection<String> mapSeriesScan = StringUtils.getLines(paramSerie);

    String serieSefaz = serienota;


    // Called with an empty prefix. A series that is not in canonical integer form throws
    // CORE_E03527 before the parameter map is used.
    int serieNota = getSerieValidada(serienota, "");

    //verifica se a serie esta entre 900 e 999
    boolean ehSerieOrigSCAN = serieNota >= 900 && serieNota <= 999;

    if (ehSerieOrigSCAN) {

      Map<String, String> flisSERIENFESCAN = new HashMap<String, String>();

      for (String entry : mapSeriesScan) {
        String s[] = entry.split("=");
        // Inverted map, SCAN series to original series. If two lines share the same SCAN series,
        // the later line wins.
        flisSERIENFESCAN.put(s[1], s[0]);
      }


      if (!flisSERIENFESCAN.isEmpty()) {
        serieSefaz = flisSERIENFESCAN.get(serienota);
      }

    }


    if ("".equals(serieSefaz)) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03526", new Exception("Erro interno: serie vazia!"));
    }

    return serieSefaz;

  }

  /**
   * Converte a série para inteiro, exigindo que seja numérica, sem zero a esquerda e sem espaços.
   * 
   * @param serie
   * @param msg prefixo da mensagem de erro
   * @return série como inteiro
   * @throws Exception quando a série é inválida
   */

  public static int getSerieValidada(String serie, String msg) throws Exception {
    // The parse-and-compare round trip rejects anything whose integer form differs from the input.
    // "001" parses to 1, "1" differs from "001", so it throws. "A" fails to parse and throws from
    // the catch block. Both errors use the same code and message.
    String strMsg = msg + "Série de Nota NFe deve ser de 0 a 999, não pode ter zero a esquerda e não pode ter espaço em branco.";
    int result;
    try {
      result = Integer.valueOf(serie);
    } catch (Exception e) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03527", new Exception(strMsg));
    }

    if (!String.valueOf(result).equals(serie)) {
      throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03527", new Exception(strMsg));
    }
    return result;
  }

  /**
   * Ler o parametro: tam.assinatura.digital.nfe retorna 3000 se não estiver preenchido
   * 
   * @throws Exception
   */
  public static int getTamAssinaturaNFE() throws Exception {
    // The parameter is cast to BigDecimal. A value of zero or less falls back to 3000.
    int paramTAMASSINATNFE = ((BigDecimal) MGECoreParameter.getParameter("tam.assinatura.digital.nfe")).intValue();
    if (paramTAMASSINATNFE <= 0) {
      paramTAMASSINATNFE = 3000;
    }
    return paramTAMASSINATNFE;
  }

  /**
   * Retorna a versão do layout utilizado de acordo com o tipo de operação.
   * 
   * @param codEmp
   *          código da empresa para decidir qual versão do layout usar
   * @param versaoServico
   *          Versão do serviço para cada arquivo, utilize estas keys ("NFe","enviNFe","retEnviNFe","procNFe","consReciNFe","retconsReciNFe","cancNFe",
   *          "retCancNFe","procCancNFe" "inutNFe","retInutNFe","procInutNFe","consSitNFe","retconsSitNFe","consStatServ"
   *          ,"retConsStatServ","consCad","retConsCad","cadEmiDFe"," atuCadEmiDFe")
   * @return Versão do layout dos arquivos.
   */
  public static String getVersaoLayout(int codEmp, String versaoServico) throws Exception {
    // The company row is loaded by primary key, and VERSAONFE is read through its
    // EmpresaFinanceiro relation. With 204 or more, NFe, enviNFe, retEnviNFe and procNFe get 1.12
    // while consReciNFe and retconsReciNFe get 1.11. Below 204, all six get 1.10. For example,
    // "consReciNFe" gives "1.11" at 204 and "1.10" at 200.
    DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[] {
        BigDecimalUtil.valueOf(codEmp)
    });

    Map<String, String> versaoLayout = new HashMap<String, String>();
    String versao = "";

    if (empVO.asInt("EmpresaFinanceiro.VERSAONFE") >= 204) {
      versao = "1.12";
      versaoLayout.put("NFe", versao);
      versaoLayout.put("enviNFe", versao);
      versaoLayout.put("retEnviNFe", versao);
      versaoLayout.put("procNFe", versao);

      versao = "1.11";
      versaoLayout.put("consReciNFe", versao);
      versaoLayout.put("retconsReciNFe", versao);
    } else {
      versao = "1.10";
      versaoLayout.put("NFe", versao);
      versaoLayout.put("enviNFe", versao);
      versaoLayout.put("retEnviNFe", versao);
      versaoLayout.put("procNFe", versao);
      versaoLayout.put("consReciNFe", versao);
      versaoLayout.put("retconsReciNFe", versao);

    }

    // Each put reads versao as it stands at that moment, so every reassignment must stay ahead of
    // its group. The keys from here on do not depend on the company. A key not placed in the map
    // returns null.
    versao = "1.07";
    versaoLayout.put("cancNFe", versao);
    versaoLayout.put("retCancNFe", versao);
    versaoLayout.put("procCancNFe", versao);

    versaoLayout.put("inutNFe", versao);
    versaoLayout.put("retInutNFe", versao);
    versaoLayout.put("procInutNFe", versao);

    versaoLayout.put("consSitNFe", versao);
    versaoLayout.put("retconsSitNFe", versao);
    versaoLayout.put("consStatServ", versao);

    versaoLayout.put("retConsStatServ", versao);

    versao = "1.01";
    versaoLayout.put("consCad", versao);
    versaoLayout.put("retConsCad", versao);
    versaoLayout.put("cadEmiDFe", versao);
    versaoLayout.put("atuCadEmiDFe", versao);
    versaoLayout.put("retAtuCadEmiDFe", versao);

    versao = "1.01";
    versaoLayout.put("consDPEC", versao);
    versaoLayout.put("envDPEC", versao);

    return versaoLayout.get(versaoServico);
  }

  /**
   * getSerieValidada("001", ...) throws on the first call, so the later prints are never reached.
   */
  public static void main(String[] args) throws Exception {
    System.out.println(getSerieValidada("001", "teste"));
    System.out.println(getSerieValidada("900", "teste2"));
    System.out.println(getSerieValidada("A", "teste3"));
    System.out.println(getSerieValidada("A01", "teste3"));
  }

  /**
   * Retorna a String sem espaços, com "(" trocado por "-", sem ")" e limitada a 20 caracteres
   * 
   * @param str
   */

  public static String modificaStrVersao(String str) {
    // Steps: trim, remove every space, turn "(" into "-", drop ")", then cut to 20 characters. For
    // example, "Versao 2.0 (b5)" becomes "Versao2.0-b5", which is 12 characters and left uncut.
    String result = str.trim();
    StringBuffer bufStr = new StringBuffer(result);
    StringUtils.replaceString(" ", "", bufStr, true);
    StringUtils.replaceString("(", "-", bufStr, true);
    StringUtils.replaceString(")", "", bufStr, true);
    /* O tamanho da versão é limitado a 20 caracteres */
    if (bufStr.toString().length() > 20) {
      result = bufStr.toString().substring(0, 20);
    } else {
      result = bufStr.toString();
    }
    return result;
  }

  /**
   * Substitui a tag sem namespace pela tag com namespace
   * 
   * @param s
   *          - string a ser modificada
   * @param tagSemNameSpace
   * @param tagNameSpace
   */
  public static String preencheNameSpace(String s, String tagSemNameSpace, String tagNameSpace) {
    // replaceAll reads the first argument as a regex and the second as a replacement string, where
    // $ and \ have special meaning.
    return s.replaceAll(tagSemNameSpace, tagNameSpace);
  }

  /**
   * Retirar quebra linha e enter.
   * 
   * @param s
   *          nota xml
   * @return nota xml ajustada
   */
  public static String retiraQuebraLinha(String s) {
    // Both LF and CR are removed, with no space put in their place. CRLF and lone LF endings both
    // disappear, and text on adjacent lines runs together.
    StringBuffer buf = new StringBuffer(s);
    StringUtils.replaceString("\n", "", buf, true);
    StringUtils.replaceString("\r", "", buf, true);
    return buf.toString();
  }

  public static boolean temPermissaoNFE() throws Exception {

    // Looks up TSIPER for group '0', user 0 and a fixed permission code. The result is true as
    // soon as one row exists; the TIPOACESSO value is never read.
    ResultSet rsPermissao = null;
    JdbcWrapper jdbcWrapper = null;
    try {
      jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      StringBuffer sqlBuf = new StringBuffer();
      sqlBuf.append("SELECT TIPOACESSO ");
      sqlBuf.append("FROM TSIPER ");
      sqlBuf.append("WHERE CODGRUPO = '0' ");
      sqlBuf.append("AND PERMISSAO = :PERMISSAO ");
      sqlBuf.append("AND CODUSU = 0 ");
      NativeSql quePermissao = new NativeSql(jdbcWrapper);
      quePermissao.appendSql(sqlBuf.toString());
      quePermissao.setNamedParameter("PERMISSAO", 464440);

      rsPermissao = quePermissao.executeQuery();

      if (!rsPermissao.next()) {
        return false;
      }
      return true;
    } finally {

      // Runs on every path, including the early returns and any exception: the ResultSet is closed
      // first, then the JDBC session.
      if (rsPermissao != null) {
        rsPermissao.close();
      }
      JdbcWrapper.closeSession(jdbcWrapper);

    }
  }

  /**
   * Troca os caracteres acentuados pelos equivalentes sem acento.
   * 
   * @param str
   */
  public static String trocaCaracterAcentuado(String str) {
    // Each accented character is replaced across the whole buffer, one pair at a time in array
    // order.
    StringBuffer buf = new StringBuffer(str);

    for (int j = 0; j < caracterAcetuado.length; j++) {
      StringUtils.replaceString(caracterAcetuado[j], caracterSemAcento[j], buf, true);
    }
    return buf.toString();
  }

  /**
   * Retira todos os caracter especiais
   * 
   * @param str
   */
  public static String trocaCaracterPorEspaco(String str) {
    return trocaCaracterPorEspaco(str, false);
  }
  
  /**
   * Retira todos os caracter especiais
   * @param str
   * @param keepLineFeed Indica se mantem os caracteres \r\n .
   */
  public static String trocaCaracterPorEspaco(String str, boolean keepLineFeed) {

    // Order: trim, strip accents, StringUtils.removerCaracteresEspeciais, then the explicit
    // replacements, then line feeds, then double spaces. Accents go first, so their plain letters
    // reach removerCaracteresEspeciais.
    if (str == null) {
      return null;
    }
    String result = str.trim();

    result = trocaCaracterAcentuado(result);

    StringBuffer bufStr = new StringBuffer();

    // If removerCaracteresEspeciais throws, the trace is printed and the buffer stays empty. The
    // method then returns "" rather than the input.
    try {
      bufStr.append(StringUtils.removerCaracteresEspeciais(result));
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The XML-significant characters &, > and < are removed outright rather than swapped for
    // spaces.
    StringUtils.replaceString("&", "", bufStr, true);
    StringUtils.replaceString(">", "", bufStr, true);
    StringUtils.replaceString("<", "", bufStr, true);
    StringUtils.replaceString("¹", " ", bufStr, true);
    StringUtils.replaceString("²", " ", bufStr, true);
    StringUtils.replaceString("³", " ", bufStr, true);
    StringUtils.replaceString("£", " ", bufStr, true);
    StringUtils.replaceString("¢", " ", bufStr, true);
    StringUtils.replaceString("¬", " ", bufStr, true);
    StringUtils.replaceString("§", " ", bufStr, true);
    //Troca o item masculino e feminino
    StringUtils.replaceString("ª", ".", bufStr, true);
    StringUtils.replaceString("º", ".", bufStr, true);
    StringUtils.replaceString("°", ".", bufStr, true);
    StringUtils.replaceString("¨", "", bufStr, true);
    StringUtils.replaceString("¿", "", bufStr, true);
    StringUtils.replaceString("#$1E", " ", bufStr, true);
    StringUtils.replaceString("´", " ", bufStr, true);
    StringUtils.replaceString("'", " ", bufStr, true);
    //Removendo quebra de linha.
    if (!keepLineFeed) {
    	StringUtils.replaceString("\n", " ", bufStr, true);
    	StringUtils.replaceString("\r", " ", bufStr, true);
    }
    
    StringUtils.replaceString("  ", " ", bufStr, true);

    result = bufStr.toString();
    return result;

  }

  /**
   * Verifica se a nota existe, é NF-e e possui itens cadastrados.
   * 
   * @param nuNota
   *          - Número da nota
   * @return retorna verdadeiro para NF-e com itens, caso contrário retorna falso
   * @throws Exception
   */
  public static boolean validarNotaNFe(int nuNota) throws Exception {
    // Any exception while finding the header, including a missing note, gives false instead of
    // propagating. Then the note must pass ComercialUtils.ehNFE and have at least one ItemNota
    // row. An exception from the item finder does propagate.
    PersistentLocalEntity cabNotaEntity = null;
    DynamicVO cabVO = null;
    try {
      cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] {
          BigDecimalUtil.valueOf(nuNota)
      });
      cabVO = (DynamicVO) cabNotaEntity.getValueObject();
    } catch (Exception e) {
      return false;
    }

    if (cabVO == null) {
      return false;
    }

    if (!ComercialUtils.ehNFE(cabVO)) {
      return false;
    }
    FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {
        BigDecimal.valueOf(nuNota)
    });
    Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
    if (itens.isEmpty()) {
      return false;
    }

    return true;
  }

  /**
   * Same three checks as validarNotaNFe, except the header must pass ComercialUtils.ehCTE instead
   * of ehNFE.
   */
  public static boolean validarNotaCTe(int nuNota) throws Exception {
    PersistentLocalEntity cabNotaEntity = null;
    DynamicVO cabVO = null;
    try {
      cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] {
          BigDecimalUtil.valueOf(nuNota)
      });
      cabVO = (DynamicVO) cabNotaEntity.getValueObject();
    } catch (Exception e) {
      return false;
    }

    if (cabVO == null) {
      return false;
    }

    if (!ComercialUtils.ehCTE(cabVO)) {
      return false;
    }
    FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {
        BigDecimal.valueOf(nuNota)
    });
    Collection<?> itens = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
    if (itens.isEmpty()) {
      return false;
    }

    return true;
  }

  public static boolean verificarNFeCancelada(int nuNota) throws Exception {
    PersistentLocalEntity canNotaEntity = null;
    DynamicVO canNotaVO = null;
    // Returns true only when a NotaCancelada row exists for the note, its CHAVENFE is not empty,
    // and the company's EmpresaFinanceiro.NFE flag is present and not "0". When several rows
    // match, only the first one from the iterator is checked.
    Collection<?> canceladasEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
      new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] {
          BigDecimalUtil.valueOf(nuNota)
      }));

    if ((canceladasEntity == null) || (canceladasEntity.isEmpty())) {
      return false;
    }
    canNotaEntity = (PersistentLocalEntity) canceladasEntity.iterator().next();
    canNotaVO = (DynamicVO) canNotaEntity.getValueObject();

    if ((canNotaVO.asString("CHAVENFE") == null) || ("".equals(canNotaVO.asString("CHAVENFE")))) {
      return false;
    }

    if ((canNotaVO.asString("CabecalhoNota.Empresa.EmpresaFinanceiro.NFE") == null)
        || ("0".equals(canNotaVO.asString("CabecalhoNota.Empresa.EmpresaFinanceiro.NFE")))) {
      return false;
    }
    return true;
  }

  public static void montaResultado(ServiceContext serviceCtx, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe) throws Exception {
    montaResultado(serviceCtx, relatorioServicosNfe, null);
  }

  /**
   * Children are appended to the body in this order: usuarios, avisos, liberacoes, servicos,
   * impressoes. Only usuarios is always added; the others appear only when they have content.
   */
  public static void montaResultado(ServiceContext serviceCtx, ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe,
      BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {
    Element response = serviceCtx.getBodyElement();

    setUsuarioLogado(response);
    addMensagensNFe(relatorioServicosNfe, response);
    addLiberacoes(dadosBarramento, response);
    addRetornoServicos(relatorioServicosNfe, response);
    addImpressoes(relatorioServicosNfe, dadosBarramento, response);
  }

  private static void addImpressoes(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, BarramentoRegra.DadosBarramento dadosBarramento,
      Element response) {
    // addAll writes the barramento prints into the collection the report returns, so that
    // collection itself grows.
    Collection<ImpressaoSolicitada> impressoesSolicitadas = relatorioServicosNfe.getImpressoesSolicitadas();
    if (dadosBarramento != null) {
      impressoesSolicitadas.addAll(dadosBarramento.getImpressoesSolicitadas());
    }
    if (!impressoesSolicitadas.isEmpty()) {
      Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
      // If the body already holds an element with the same name, the new children are merged into
      // it instead of adding a second element. Each child is cloned, and the parentless copy is
      // added, so the list being iterated is never changed.
      if (response.getChild(impressoes.getName()) == null) {
        response.addContent(impressoes);
      } else {//Merge
        Element impressoesResponse = response.getChild(impressoes.getName());
        Iterator<Element> ite = impressoes.getChildren().iterator();
        while (ite.hasNext()) {
          Element elem = (Element) ite.next().clone();
          impressoesResponse.addContent(elem.detach());
        }
      }
    }
  }

  private static void addRetornoServicos(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, Element response) {
    // Each ResultadoServico becomes one servico element, in the map's key iteration order. A
    // description of "Resultado" puts only the value, as titulo. Any other description gives
    // titulo = description and valor = value.
    Map<Integer, Collection<ServicosNFeHelper.ResultadoServico>> retornoServicos = relatorioServicosNfe.getResultadoServico();
    if (!retornoServicos.isEmpty()) {
      Element servicosEl = new Element("servicos");
      for (Integer chaveServico : retornoServicos.keySet()) {
        Collection<ServicosNFeHelper.ResultadoServico> resultados = retornoServicos.get(chaveServico);

        for (ServicosNFeHelper.ResultadoServico resultadoServico : resultados) {
          Element servicoEl = new Element("servico");
          if (resultadoServico.getDescricao().equals("Resultado")) {
            servicoEl.setAttribute("titulo", resultadoServico.getValor());
          } else {
            servicoEl.setAttribute("titulo", resultadoServico.getDescricao());
            servicoEl.setAttribute("valor", resultadoServico.getValor());
          }
          servicosEl.addContent(servicoEl);
        }
      }

      response.addContent(servicosEl);
    }
  }

  private static void addLiberacoes(BarramentoRegra.DadosBarramento dadosBarramento, Element response) throws Exception {
    // Nothing is added when dadosBarramento is null or has no pending approvals.
    if ((dadosBarramento != null) && (!dadosBarramento.getLiberacoesSolicitadas().isEmpty())) {
      response.addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(dadosBarramento.getLiberacoesSolicitadas()));
    }
  }

  private static void addMensagensNFe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe, Element response) {
    // One aviso element per note, with the note number as the nunota attribute and the message as
    // its text.
    Map<BigDecimal, String> avisos = relatorioServicosNfe.getAvisos();
    if (!avisos.isEmpty()) {
      Element avisosElem = new Element("avisos");

      for (BigDecimal numeroNota : avisos.keySet()) {
        String mensagem = avisos.get(numeroNota);
        Element msgElem = new Element("aviso");
        XMLUtils.setAttibuteValue(msgElem, "nunota", numeroNota);
        XMLUtils.setText(msgElem, mensagem);
        avisosElem.addContent(msgElem);
      }

      response.addContent(avisosElem);
    }
  }

  private static void setUsuarioLogado(Element response) throws PersistenceException {
    Element usuariosElem = new Element("usuarios");
    Element usuarioElement = new Element("usuario");
    XMLUtils.setAttibuteValue(usuarioElement, "codUsuLogado", JapeSessionContext.getRequiredProperty("usuario_logado"));
    usuariosElem.addContent(usuarioElement);
    response.addContent(usuariosElem);
  }

  public static boolean isGerenteEstoque(BigDecimal usuario) throws Exception {
    // User 0 is accepted without any lookup. For anyone else, the result is true when CONTACESSO
    // contains "E" anywhere; a null or empty value gives false.
    if (usuario.intValue() == 0) {
      return true;
    }
    DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] {
        usuario
    });
    String contaAcesso = usuVO.asString("CONTACESSO");
    contaAcesso = StringUtils.getEmptyAsNull(contaAcesso) == null ? "" : contaAcesso;
    return contaAcesso.indexOf("E") != -1;
  }

  /**
   * Status letter to description. getDescricaoStatusNFe returns "" for any letter not listed.
   */
  private static final Map<String, String> DESCRICAO_STATUS_NFE = new HashMap<String, String>();

  static {
    DESCRICAO_STATUS_NFE.put("A", "Aprovada");
    DESCRICAO_STATUS_NFE.put("D", "Denegada");
    DESCRICAO_STATUS_NFE.put("E", "Aguardando autorização");
    DESCRICAO_STATUS_NFE.put("I", "Enviada");
    DESCRICAO_STATUS_NFE.put("L", "Lote rejeitado");
    DESCRICAO_STATUS_NFE.put("N", "Não enviada");
    DESCRICAO_STATUS_NFE.put("P", "Pendente de retorno");
    DESCRICAO_STATUS_NFE.put("R", "Aguardando correção");
    DESCRICAO_STATUS_NFE.put("V", "Com erro de validação");
    DESCRICAO_STATUS_NFE.put("S", "Enviada EPEC");
  }

  public static String getDescricaoStatusNFe(String status) {
    String statusRet = (String) DESCRICAO_STATUS_NFE.get(status);
    if (statusRet == null) {
      statusRet = "";
    }
    return statusRet;
  }

  /**
   * Obter o caminho completo do logotipo do DANFE da empresa
   */
  public static String getPathLogotipoDanfe(DynamicVO notaVO) {
    String arquivoLogoPath = null;
    // Null when LOGODANFE is empty, and also when resolving the file or its canonical path throws,
    // since that exception is swallowed.
    if (!StringUtils.isEmpty(notaVO.asString("Empresa.EmpresaFinanceiro.LOGODANFE"))) {
      try {
        File arquivoLogoMeldariaW = ArquivoModeloUtils.getFile(notaVO.asString("Empresa.EmpresaFinanceiro.LOGODANFE"));
        arquivoLogoPath = arquivoLogoMeldariaW.getCanonicalPath();
      } catch (Exception ex) {
      }
    }
    return arquivoLogoPath;
  }

  public static Element getInfCadPesquisaSefaz(Element infCons) {
    List<Element> listInfCad = new ArrayList<Element>();
    String cSit = null;
    Element inf = null;
    Element infCad = null;
    // Returns the first infCad whose cSit is not "0"; a missing cSit (null) also counts as not
    // "0". If every entry has cSit "0", the last one is returned. If there are no infCad children,
    // the result is null.
    listInfCad = infCons.getChildren("infCad", Constants.NAMESPACE);
    if (listInfCad.size() > 0) {
      //Vai retornar a primeira encontrada ativa, ou a ultima se nenhuma estiver ativa
      for (Iterator i = listInfCad.iterator(); i.hasNext();) {
        inf = (Element) i.next();
        cSit = XMLUtils.SimpleXPath.getNodeText(inf, ".//cSit");
        infCad = inf;
        if (!"0".equals(cSit)) {
          return infCad;
        }
      }
    }
    return infCad;
  }

  public static List<Element> getListInfCadPesquisaSefaz(Element infCons) {
    List<Element> listInfCad = new ArrayList<Element>();
    String cSit = null;
    Element inf = null;
    // Only entries with a cSit are kept. An entry with cSit "0" is kept only when the parameter is
    // true. The parameter is read again for every element, and a failure to read it counts as
    // false.
    for (Iterator i = infCons.getChildren("infCad", Constants.NAMESPACE).iterator(); i.hasNext();) {
      inf = (Element) i.next();
      cSit = XMLUtils.SimpleXPath.getNodeText(inf, ".//cSit");
      boolean permiteInativos = false;
      try {
        permiteInativos = MGECoreParameter.getParameterAsBoolean("mgecom.permite.importar.cadastro.inativo.sefaz");
      } catch (Exception e) {
      }
      if (cSit != null && (!"0".equals(cSit) || permiteInativos)) {
        listInfCad.add(inf);
      }
    }
    return listInfCad;
  }

  /**
   * Verifica se a nota pode ser cancelada com protocolo a partir da quantidade de horas da negociação.
   * @param qtdHorasNeg Quantidade de horas entre a solicitação de emissão e o momento do cancelamento.
   * @param prazoRegCancelamento Prazo máximo para cancelar a nota
   * @param prazoTolCancelamento Prazo de tolerância para ,mesmo depois do prazo para cancelamento, cancelar uma nota
   * @param temDenunciaEspontanea Indica se existe denúncia espontânea
   * @return True se a quantidade de horas ultrapassa os dois prazos e existe denúncia espontânea, caso contrário, false.
   * @throws Exception
   */

  public static boolean ehPossivelCancelarComProtocolo(BigDecimal qtdHorasNeg, BigDecimal prazoRegCancelamento, BigDecimal prazoTolCancelamento, boolean temDenunciaEspontanea)
      throws Exception {
    // All three conditions must hold, and the comparisons are strict, done on double values. With
    // regulatory 24, tolerance 26 and a voluntary disclosure present, 30 hours gives true, but 26
    // hours gives false.
    return (qtdHorasNeg.doubleValue() > prazoRegCancelamento.doubleValue()) && (qtdHorasNeg.doubleValue() > prazoTolCancelamento.doubleValue())
        && temDenunciaEspontanea;
  }

  /**
   * Salvar acompanhamento de nota, em transação autônoma.
   * @param nuNota Número da nota
   * @param ocorrencia Ocorrência que deve ser salva
   * @throws Exception
   */
  public static void salvarAcompanhamentoNota(final BigDecimal nuNota, final String ocorrencia) throws Exception {
    // The row key is note, sequence 0, today and the time as HHmmss read as a number, so "093015"
    // becomes 93015. Calls within the same second therefore hit the same row. Only FinderException
    // leads to creating a new row; other lookup errors propagate.
    final DateFormat hhmmss = new SimpleDateFormat("HHmmss");
    final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
      public Object run() throws Exception {
        PersistentLocalEntity actEntity = null;
        DynamicVO actVO = null;
        Timestamp hoje = new Timestamp(TimeUtils.getToday());
        BigDecimal hora = BigDecimalUtil.valueOf(hhmmss.format(new Date()));
        try {
          actEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoNota", new Object[] {
              nuNota,
              BigDecimal.ZERO,
              hoje,
              hora
          });
          actVO = (DynamicVO) actEntity.getValueObject();
        } catch (FinderException e) {
          actVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
          actVO.setProperty("NUNOTA", nuNota);
          actVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
          actVO.setProperty("DHOCOR", hoje);
          actVO.setProperty("HRACT", hora);
        }
        StringBuffer msg = new StringBuffer();
        msg.append(ocorrencia);

        // The existing text goes first, then a dashed separator line, then the new ocorrencia, so
        // the notes accumulate in call order.
        if (actVO.asString("OCORRENCIAS") != null) {
          msg.insert(0, actVO.asString("OCORRENCIAS") + "\n" + "---------------" + "\n");
        }
        actVO.setProperty("OCORRENCIAS", msg.toString());

        // A null entity means the lookup failed, so a new row is created; otherwise the loaded
        // entity is updated in place. Both happen inside the autonomous transaction opened above.
        if (actEntity == null) {
          dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) actVO);
        } else {
          actEntity.setValueObject((EntityVO) actVO);
        }
        return null;
      }
    });
  }
}
