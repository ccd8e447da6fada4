/*
 * Works out which actions a user may perform on a screen resource by reading hexadecimal access
 * bitmaps stored per user and per group and splitting them into three-bit domains: permission,
 * pass-on and group. Standard actions are sequences 1 to 8 starting at bit 0, and
 * resource-specific special actions loaded from the database start at bit 30.
 * getMGEResourceAuthorization reads the user's own bitmap and the bitmaps of the user's active
 * groups, retries with a legacy resource ID when both are absent, and feeds them through
 * getDominio to fill an MGEResourceAuthorization map keyed by action code. The generateBitMapMask
 * methods go the other way, turning action codes into a bit mask, and the config methods export a
 * resolved authorization as XML or JSON. The static maps filled at class load link standard codes
 * to sequences and to the core parameters that can switch a domain off.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.AgentDescriptor;
import br.com.meldaria.agent.PermissaoAgenteInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.flow.utils.TelaNativaFlowUtil;
import br.com.meldaria.modelcore.oem.model.OEMBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.config.builders.ResourceIDResolver;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/** Manager que gerencia e dá acesso ao padrão de acessos de funcionalidades da tela (hasAuthorization)
 * e recursos de tela (hasAuthorization internas), ou seja, permite verificar se o usuário possui ou não
 * acesso a uma determinada funcionalidade ou recurso de tela através do Bitmask (resource/acao). */
public class MGEAuthorizationManager implements Serializable  {
   /**
    * 585 is 2^0 + 2^3 + 2^6 + 2^9, the permission bit (offset 0) of standard sequences 1 to 4,
    * whose start bits (s - 1) * 3 are 0, 3, 6 and 9; hasAnyAccessByBitMap uses the same literal.
    */
   public static final int ACESSO_DE_CRUD_BITMASK = 585;
   public static final String SIGLA_INCLUIR = OEMBean.g("");
   /**
    * The numbers 1 to 8 are standard sequences. Sequence s occupies bits (s - 1) * 3 to (s - 1) *
    * 3 + 2, so INCLUIR uses bits 0 to 2 and FILTRO_AVANCADO (8) uses bits 21 to 23.
    */
   public static final int INCLUIR = 1;
   public static final String SIGLA_ALTERAR = AgentDescriptor.g("");
   public static final int ALTERAR = 2;
   public static final String SIGLA_EXCLUIR = OEMBean.g("");
   public static final int EXCLUIR = 3;
   public static final String SIGLA_CONSULTAR = AgentDescriptor.g("");
   public static final int CONSULTAR = 4;
   public static final String SIGLA_CONFIGURAR = OEMBean.g("");
   public static final int CONFIGURAR = 5;
   public static final String SIGLA_CONFIGURAR_NUMERACAO = AgentDescriptor.g("");
   public static final int CONFIGURAR_NUMERACAO = 6;
   public static final String SIGLA_DUPLICAR = OEMBean.g("");
   public static final int DUPLICAR = 7;
   public static final String SIGLA_FILTRO_AVANCADO = OEMBean.g("");
   public static final int FILTRO_AVANCADO = 8;
   public static final String SIGLA_CONFIGURAR_GRID = AgentDescriptor.g("");
   public static final String INCLUIR_LABEL = AgentDescriptor.g("");
   public static final String ALTERAR_LABEL = OEMBean.g("");
   public static final String EXCLUIR_LABEL = AgentDescriptor.g("");
   public static final String CONSULTAR_LABEL = OEMBean.g("");
   public static final String CONFIGURAR_LABEL = AgentDescriptor.g("");
   public static final String CONFIGURAR_NUMERACAO_LABEL = OEMBean.g("");
   public static final String DUPLICAR_LABEL = AgentDescriptor.g("");
   public static final String FILTRO_AVANCADO_LABEL = OEMBean.g("");
   /**
    * Every domain is three bits wide, one bit per offset below; getInicioDominioPadrao and
    * getInicioDominioEspecial multiply by this width as a literal 3.
    */
   public static final int TAMANHO_DOMINIO = 3;
   /**
    * Offsets inside a domain: bit 0 grants the action, bit 1 allows passing it on, and bit 2
    * defers to group bitmaps. getDominio reads them, in that order, into Dominio.permissao,
    * repassar and grupo.
    */
   public static final int OFFSET_PERMISSAO = 0;
   public static final int OFFSET_REPASSAR = 1;
   public static final int OFFSET_GRUPO = 2;
   /**
    * Ten standard domains of three bits fill bits 0 to 29, which is why getInicioDominioEspecial
    * starts special domains at bit 30.
    */
   public static final int QTD_DOMINIOS_PADRAO = 10;
   /**
    * Flags 34 combine Pattern.CASE_INSENSITIVE (2) and Pattern.DOTALL (32). In
    * getDominiosEspeciais, the start of the first match in a resource ID marks where the parent
    * resource ID ends.
    */
   private static final Pattern PADRAO_ITEM_ESPECIAL_P = Pattern.compile(AgentDescriptor.g(""), 34);
   /**
    * Maps a standard sequence to the name of a boolean core parameter. When that parameter is
    * false, getDominio grants the domain outright and hasAnyAuthorization ignores the code. The
    * static block registers only sequence 7 here.
    */
   private static final Map<Integer, String> PARAMETRO_DOMINIO_PADRAO = new HashMap();
   /**
    * Standard action code to sequence number 1 to 8; setBitsPadrao writes bits from it and
    * hasAnyAuthorization uses it to find the sequence of a stored code.
    */
   private static final Map<String, Integer> SEQUENCIA_POR_SIGLA = new HashMap();
   /**
    * Special action code to the name of a core parameter. When that parameter is false,
    * isAcessoEspecialParamDesligado returns true and getDominiosEspeciais grants the code without
    * reading any bitmap.
    */
   private static final Map<String, String> PARAMETROS_ACESSO_ESPECIAL = new HashMap();

    /** Gera a máscara de bit mapeada nos accessos
     * @param pResourceID resourceID Id do resource que gerará a máscara
     * @param pAutorizationFlags Collection Collection com os SIGLAS dos accessos
     * @return BigInteger Máscara do bitmap de acesso de acordo com a resource e os accessos.
     * @see #generateBitMapMask(int, String, Collection)
     */
   public static BigInteger generateBitMapMask(String pResourceID, Collection<String> pAutorizationFlags) throws Exception {
      // Offset 0 equals OFFSET_PERMISSAO, so this sets only the permission bit of each special
      // domain the database returns for the resource.
      return generateBitMapMask(0, pResourceID, pAutorizationFlags);
   }

    /** @return Map<String, BigDecimal> siglas retornadas do banco e respectivas sequências */
    private static Map<String, BigDecimal> getValoresAcessoPorSigla(String pResourceID, Collection<String> pAutorizationFlags) throws Exception {
        Map<String, BigDecimal> siglas;
        EntityFacade ef = EntityFacadeFactory.getCoreFacade();
        siglas = new HashMap<>();
        Iterator<DynamicVO> iterator;
        // One dynamic finder runs with the resource ID and the whole code collection as arguments.
        // If two returned rows carry the same code, the later one overwrites the earlier in the
        // map.
        for (iterator = ef.findByDynamicFinderAsVO(new FinderWrapper(OEMBean.g(""), AgentDescriptor.g(""), new Object[]{pResourceID, pAutorizationFlags})).iterator(); iterator.hasNext();) {
            DynamicVO item = iterator.next();
            siglas.put(item.asString(OEMBean.g("")), item.asBigDecimal(AgentDescriptor.g("")));
        }

        return siglas;
    }

    /**
    * Verifica se um usuario possui acesso a uma determina sigla. A mesma sigla pode ser utilizada em mais de uma tela.
    * Isto é, o resourceid da tela deve ser passado para que seja possivel encontrar a sigla \ acao corretamente.
    * @param pResourceID resourceid relacionado a tela em questão.
    * @param pSigla sigla da ação em questão
    * @param pCodUsu codigo do usuario
    * @return booleano indicando se o usuario possui esta sigla \ acao naquela tela.
    */
   public boolean possuiAcesso(String pResourceID, String pSigla, BigDecimal pCodUsu) throws Exception {
      // Resolves the full authorization for the resource on every call, database reads included,
      // and then tests a single code.
      return getMGEResourceAuthorization(pResourceID, pCodUsu).hasAuthorization(pSigla);
   }

    /** Gera a máscara de bit mapeada nos acessos
     * @param pOffSet int OFFSET de acordo com o tipo de acesso (OFFSET_REPASSAR, OFFSET_PERMISSAO, OFFSET_GRUPO)
     * @param pAutorizationFlags Collection Collection com os SIGLAS dos accessos
     * @return BigInteger Máscara do bitmap de acesso de acordo com os accessos.
     * @see #generateBitMapMask(String, Collection)
     */
   public static BigInteger generateBitMapMaskAcessoPadrao(int pOffSet, Collection<String> pAutorizationFlags) {
      // Only codes known to SEQUENCIA_POR_SIGLA set bits. Special codes are ignored, because this
      // variant does not query the database.
      BigInteger mask = BigInteger.ZERO;
      mask = setBitsPadrao(pOffSet, pAutorizationFlags, mask);
      return mask;
   }

   public static Element getAuthorizationConfig(String pResourceID, BigDecimal pCodUsu) throws Exception {
      // Defaults pAutUtilies to true, so the XML is passed through MGEAuthorization.f and wrapped.
      return getAuthorizationConfig(pResourceID, pCodUsu, true);
   }

   /**
    * Returns the user's main group first, read from the user record and turned into zero when that
    * field is null. It then adds each additional group whose validity window contains the current
    * moment. The list is not deduplicated.
    */
   private static List<BigDecimal> getCodigosGrupos(BigDecimal pCodUsu) throws Exception {
      List<BigDecimal> grupos = new ArrayList();
      Timestamp agora = null;
      Timestamp dtInicio = null;
      Timestamp dtFim = null;
      BigDecimal codGrupo = BigDecimalUtil.getValueOrZero(((DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(OEMBean.g(""), new Object[]{pCodUsu})).asBigDecimal(AgentDescriptor.g("")));
      grupos.add(codGrupo);
      Collection<DynamicVO> gruposAdicionais = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper(OEMBean.g(""), AgentDescriptor.g(""), new Object[]{pCodUsu}));

      for (DynamicVO grupoAdicional : gruposAdicionais) {
         // The current time is formatted and parsed back with the same pattern, so any field the
         // pattern leaves out is reset before comparing with the window dates.
         SimpleDateFormat targetFormat = new SimpleDateFormat(OEMBean.g(""));
         agora = new Timestamp(targetFormat.parse(targetFormat.format(new Date())).getTime());
         dtInicio = grupoAdicional.asTimestamp(AgentDescriptor.g(""));
         dtFim = grupoAdicional.asTimestamp(OEMBean.g(""));
         // Both ends are inclusive: a group that starts or ends exactly now still counts. A null
         // end date means no expiry.
         if (!agora.before(dtInicio) && (dtFim == null || !agora.after(dtFim))) {
            grupos.add(grupoAdicional.asBigDecimal(AgentDescriptor.g("")));
         }
      }

      return grupos;
   }

   /**
    * Reads the user's own permission record, keyed by resource ID, user code and zero in the third
    * position. An empty access string is normalised to null.
    */
   private static String getBitMapAcesso(String pResourceID, BigDecimal pCodUsu) throws Exception {
      String retorno = null;

      try {
         EntityFacade ef = EntityFacadeFactory.getCoreFacade();
         retorno = StringUtils.getEmptyAsNull(((PermissaoVO) ef.findEntityByPrimaryKey(OEMBean.g(""), new Object[]{pResourceID, pCodUsu, BigDecimalUtil.ZERO_VALUE}).getValueObject()).getAcesso());
      } catch (FinderException e) {
         // usuário sem permissão cadastrada para o recurso
      }

      // Null covers both a missing record and an empty bitmap; semAcesso treats the two alike.
      return retorno;
   }

    /** Gera a máscara de bit mapeada nos acessos
     * @param pOffSet int OFFSET de acordo com o tipo de acesso (OFFSET_REPASSAR, OFFSET_PERMISSAO, OFFSET_GRUPO)
     * @param pResourceID resourceID Id do resource que gerará a máscara
     * @param pAutorizationFlags Collection Collection com os SIGLAS dos accessos
     * @return BigInteger Máscara do bitmap de acesso de acordo com a resource e os accessos.
     * @see #generateBitMapMask(String, Collection)
     */
   public static BigInteger generateBitMapMask(int pOffSet, String pResourceID, Collection<String> pAutorizationFlags) throws Exception {
        // Each special sequence s sets bit 30 + (s - 1) * 3 + pOffSet. For example, sequence 2
        // with OFFSET_GRUPO (2) sets bit 35. Codes the finder does not return for the resource set
        // nothing.
        BigInteger mask = BigInteger.ZERO;
        for (BigDecimal sequencia : getValoresAcessoPorSigla(pResourceID, pAutorizationFlags).values()) {
            mask = mask.setBit(getInicioDominioEspecial(sequencia.intValue()) + pOffSet);
        }
        return mask;
   }

    /** Obtém as autorizações do usuário para a tela informada pelo código.
     * @param pCodTela CODTELA da tela
     * @param pCodUsu código do usuário
     * @return MGEResourceAuthorization autorizações do usuário para o resource da tela.
     * @see #getMGEResourceAuthorization(String, BigDecimal)
     * @see #getMGEResourceAuthorization(String, BigDecimal, String)
     */
   public static MGEAuthorizationManager.MGEResourceAuthorization getMGEResourceAuthorization(BigDecimal pCodTela, BigDecimal pCodUsu) throws Exception {
      EntityFacade ef = EntityFacadeFactory.getCoreFacade();
      // Looks up the screen control record by CODTELA and reads one named property whose value is
      // the resource ID. A finder failure on the record is not caught here and propagates.
      ControleTelaVO controleTela = (ControleTelaVO) ef.findEntityByPrimaryKey(AgentDescriptor.g(""), new Object[]{pCodTela}).getValueObject();
      PropriedadeControleVO propriedade = controleTela.getPropriedades(OEMBean.g(""));
      if (propriedade == null) {
         // The screen code is appended to the message so the error identifies the screen. The
         // exception goes through SKError.registry at ERROR level, and what that returns is
         // thrown.
         throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, AgentDescriptor.g(""), new IllegalArgumentException(OEMBean.g("") + pCodTela));
      } else {
         String resourceID = propriedade.getValor();
         return getMGEResourceAuthorization(resourceID, pCodUsu);
      }
   }

    /** Gera a máscara de bit mapeada nos accessos
     * @param pOffSet int OFFSET de acordo com o tipo de acesso (OFFSET_REPASSAR, OFFSET_PERMISSAO, OFFSET_GRUPO)
     * @param pResourceID resourceID Id do resource que gerará a máscara
     * @param pAutorizationFlags Collection Collection com os SIGLAS dos accessos
     * @return BigInteger Máscara do bitmap de acesso de acordo com a resource e os accessos.
     * @see #generateBitMapMask(String, Collection)
     */
   public static BigInteger generateBitMapMaskEspecialEPadrao(int pOffSet, String pResourceID, Collection<String> pAutorizationFlags) throws Exception {
      // Special bits come from the database first and standard bits are ORed on afterwards. The
      // two sets never overlap, since standard sequences 1 to 8 end at bit 23 and special domains
      // start at bit 30.
      BigInteger mask = generateBitMapMask(pOffSet, pResourceID, pAutorizationFlags);
      mask = setBitsPadrao(pOffSet, pAutorizationFlags, mask);
      return mask;
   }

   /**
    * Builds the special domains of a resource, keyed by action code. Codes switched off by
    * parameter get permission without pass-on or group. The rest are read from the user and group
    * bitmaps as special domains starting at bit 30.
    */
   private static Map getDominiosEspeciais(String pResourceID, String pBitMap, List<String> pGrupos) throws Exception {
      Map permissoes = new HashMap();
      Collection<ItemAcessoVO> itensAcessos = getItensAcesso(pResourceID);
      String sigla;
      if (itensAcessos.size() > 0) {
         for (ItemAcessoVO itemAcesso : itensAcessos) {
            sigla = itemAcesso.getSigla();
            if (isAcessoEspecialParamDesligado(sigla)) {
               permissoes.put(sigla, new MGEAuthorizationManager.Dominio(true, false, false));
            } else {
               permissoes.put(sigla, getDominio(pBitMap, pGrupos, itemAcesso.getSequencia().intValue(), false));
            }
         }
      }

      // When the resource ID matches PADRAO_ITEM_ESPECIAL_P, the text before the match names a
      // parent resource. Its special items are added too, read from the same bitmaps. Codes the
      // resource already set keep their value because of the containsKey check.
      Matcher acessoMatcher = PADRAO_ITEM_ESPECIAL_P.matcher(pResourceID);
      if (acessoMatcher.find()) {
         String resourceID = pResourceID.substring(0, acessoMatcher.start());
         Collection<ItemAcessoVO> itemAcessoCol = getItensAcesso(resourceID);
         Iterator iterator = itemAcessoCol.iterator();

         while (iterator.hasNext()) {
            ItemAcessoVO itemAcesso = (ItemAcessoVO) iterator.next();
            sigla = itemAcesso.getSigla();
            if (!permissoes.containsKey(sigla)) {
               if (isAcessoEspecialParamDesligado(sigla)) {
                  permissoes.put(sigla, new MGEAuthorizationManager.Dominio(true, false, false));
               } else {
                  permissoes.put(sigla, getDominio(pBitMap, pGrupos, itemAcesso.getSequencia().intValue(), false));
               }
            }
         }
      }

      return permissoes;
   }

    /** Extrai os 3 bits do BitMap correspondente ao acesso (OFFSET) */
    public static MGEAuthorizationManager.Dominio getDominio(String pBitMap, List<String> pGrupos, int pSequencia, boolean pPadrao) throws Exception {
        boolean ehPadrao = pPadrao;
        // The no-argument constructor starts with grupo true. When the user bitmap is null, the
        // group branch below therefore still runs and the group bitmaps alone decide.
        MGEAuthorizationManager.Dominio dominio = new MGEAuthorizationManager.Dominio();
        dominio.padrao = ehPadrao;
        // Only standard domains can be switched off by parameter. When the mapped parameter is
        // false, the domain is granted without pass-on or group and no bitmap is read.
        if (PARAMETRO_DOMINIO_PADRAO.containsKey(pSequencia) && ehPadrao && !(Boolean) MGECoreParameter.getParameter(PARAMETRO_DOMINIO_PADRAO.get(pSequencia))) {
            dominio.permissao = true;
            dominio.repassar = false;
            dominio.grupo = false;
        } else {
            int iInicio = ehPadrao ? getInicioDominioPadrao(pSequencia) : getInicioDominioEspecial(pSequencia);
            if (pBitMap != null) {
                BigInteger bi = ehPadrao ? new BigInteger(pBitMap, 16) : new BigInteger(pBitMap, 16);
                dominio.permissao = bi.testBit(iInicio + 0);
                dominio.repassar = bi.testBit(iInicio + 1);
                dominio.grupo = bi.testBit(iInicio + 2);
            }

            // Whenever grupo is set, dominioGrupo is created here, so temPermissao can read it.
            // With no group bitmaps, its permission stays false.
            if (dominio.grupo) {
                dominio.dominioGrupo = new MGEAuthorizationManager.Dominio();
                if ((pGrupos != null) && (pGrupos.size() > 0)) {
                    Boolean possuiPermissaoGrupo = false;
                    Boolean possuiRepassarGrupo = false;
                    // Group bitmaps are ORed: one group with the bit set is enough, and a later
                    // group without it does not clear it. Null entries, which come from groups
                    // whose record has an empty bitmap, are skipped.
                    for (String bitMapGrupo : pGrupos) {
                        if (bitMapGrupo == null) continue;

                        BigInteger biGrupo = new BigInteger(bitMapGrupo, 16);
                        if (biGrupo.testBit(iInicio + 0)) possuiPermissaoGrupo = biGrupo.testBit(iInicio + 0);
                        if (biGrupo.testBit(iInicio + 1)) possuiRepassarGrupo = biGrupo.testBit(iInicio + 1);
                    }

                    dominio.dominioGrupo.permissao = possuiPermissaoGrupo;
                    dominio.dominioGrupo.repassar = possuiRepassarGrupo;
                }
            }
        }

        return dominio;
    }

   /**
    * Returns one authorization per resource row that the query yields, running it for the user
    * together with each group from getCodigosGrupos. pRestrito places the base query between
    * additional fragments instead of running it alone.
    */
   public static Map<String, MGEAuthorizationManager.MGEResourceAuthorization> getAllMGEResourceAuthorization(BigDecimal pCodUsu, boolean pRestrito) throws Exception {
      Map mapa = new HashMap();
      if (pCodUsu == null) {
         throw (Exception) SKError.registry(TSLevel.ERROR, AgentDescriptor.g(""), new Exception(OEMBean.g("")));
      } else {
         JdbcWrapper jdbc = null;

         try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session opened here is closed in the finally block, even when preparing or
            // executing a statement fails.
            jdbc.openSession();
            jdbc.setTranslateMacros(true);
            StringBuilder allQuery = new StringBuilder();
            allQuery.append(AgentDescriptor.g(""));
            allQuery.append(OEMBean.g(""));
            allQuery.append(AgentDescriptor.g(""));
            allQuery.append(OEMBean.g(""));
            allQuery.append(AgentDescriptor.g(""));
            allQuery.append(OEMBean.g(""));
            allQuery.append(AgentDescriptor.g(""));
            allQuery.append(OEMBean.g(""));
            allQuery.append(AgentDescriptor.g(""));
            allQuery.append(OEMBean.g(""));
            StringBuffer queryPermissao = new StringBuffer();
            if (pRestrito) {
               queryPermissao.append(AgentDescriptor.g(""));
               queryPermissao.append(allQuery);
               queryPermissao.append(OEMBean.g(""));
               queryPermissao.append(AgentDescriptor.g(""));
            } else {
               queryPermissao.append(allQuery);
            }

            List<BigDecimal> grupos = getCodigosGrupos(pCodUsu);
            Iterator iterator = grupos.iterator();

            while (iterator.hasNext()) {
               BigDecimal codGrupo = (BigDecimal) iterator.next();
               // A statement is prepared for each group and bound with user, group, user, group in
               // positions 1 to 4, so the assembled SQL must expect its parameters in that order.
               PreparedStatement permissaoStmt = jdbc.getPreparedStatement(queryPermissao.toString());
               permissaoStmt.setBigDecimal(1, pCodUsu);
               permissaoStmt.setBigDecimal(2, codGrupo);
               permissaoStmt.setBigDecimal(3, pCodUsu);
               permissaoStmt.setBigDecimal(4, codGrupo);
               ResultSet rsPermissao = permissaoStmt.executeQuery();

               while (rsPermissao.next()) {
                  String resourceID = rsPermissao.getString(OEMBean.g(""));
                  MGEAuthorizationManager.MGEResourceAuthorization mge = new MGEAuthorizationManager.MGEResourceAuthorization(resourceID);
                  // User code 0 gets isSup and no stored domains, so getAuthorizationGroups is
                  // empty for it while every hasAuthorization check is true.
                  if (pCodUsu.intValue() == 0) {
                     mge.isSup = true;
                  } else {
                     String bitMap = StringUtils.getEmptyAsNull(rsPermissao.getString(AgentDescriptor.g("")));
                     String bitMapGrupo = codGrupo == BigDecimal.ZERO ? null : StringUtils.getEmptyAsNull(rsPermissao.getString(OEMBean.g("")));
                     // A row with neither bitmap still produces an entry, but its itensAcesso
                     // stays empty, so every hasAuthorization check on it is false.
                     if (bitMap != null || bitMapGrupo != null) {
                        List<String> grupos_ = new ArrayList();
                        if (bitMapGrupo != null) {
                           grupos_.add(bitMapGrupo);
                        }

                        // Sequences 1 to 8 fill the standard domains. Special domains are added
                        // last with putAll, so a special code equal to a standard one replaces it.
                        mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMap, grupos_, 1, true));
                        mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMap, grupos_, 2, true));
                        mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMap, grupos_, 3, true));
                        mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMap, grupos_, 4, true));
                        mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMap, grupos_, 5, true));
                        mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMap, grupos_, 6, true));
                        mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMap, grupos_, 7, true));
                        mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMap, grupos_, 8, true));
                        mge.itensAcesso.putAll(getDominiosEspeciais(resourceID, bitMap, grupos_));
                     }
                  }

                  // Results are keyed by resource ID, so a resource returned for more than one
                  // group keeps the entry built on the last group processed.
                  mapa.put(resourceID, mge);
               }
            }

            return mapa;
         } finally {
            if (jdbc != null) {
               jdbc.closeSession();
            }

         }
      }
   }

    /**
     * Exports the resolved authorization as an XML element with an isSup attribute and one child
     * per stored code, each carrying its hasAuthorization result. With pAutUtilies, the serialised
     * XML goes through MGEAuthorization.f and becomes the content of a new wrapper element;
     * otherwise the plain element is returned.
     */
    public static Element getAuthorizationConfig(String pResourceID, BigDecimal pCodUsu, boolean pAutUtilies) throws Exception {
        Element e = new Element(AgentDescriptor.g(""));
        JapeSession.SessionHandle hnd = null;

        try {
            // A JapeSession stays open while the authorization is resolved and is closed in
            // finally. Failures are handed to MGEModelException.throwMe.
            hnd = JapeSession.open();
            MGEAuthorizationManager.MGEResourceAuthorization mge = getMGEResourceAuthorization(pResourceID, pCodUsu);
            Collection<String> autGroups = mge.getAuthorizationGroups();
            // For a user with isSup, no child elements follow, because that path of
            // getMGEResourceAuthorization stores no codes.
            e.setAttribute(OEMBean.g(""), mge.isSup ? AgentDescriptor.g("") : OEMBean.g(""));
            Iterator<String> i = autGroups.iterator();

            while (i.hasNext()) {
                String key = i.next();
                Element aut = new Element(AgentDescriptor.g(""));
                aut.setAttribute(OEMBean.g(""), key);
                aut.setAttribute(AgentDescriptor.g(""), String.valueOf(mge.hasAuthorization(key)));
                e.addContent(aut);
            }
        } catch (Exception ex) {
            MGEModelException.throwMe(ex);
        } finally {
            JapeSession.close(hnd);
        }

        if (pAutUtilies) {
            String authorizationXML = XMLUtils.elementToString(e);
            Element retElem;
            (retElem = new Element(OEMBean.g(""))).addContent(MGEAuthorization.f(authorizationXML));
            e = retElem;
        }

        return e;
    }

   /**
    * Validates both arguments and resolves a legacy resource ID when none is given. It then takes
    * one of three paths: isSup for user 0, flow screens filled by TelaNativaFlowUtil, or reading
    * the bitmaps.
    */
   public static MGEAuthorizationManager.MGEResourceAuthorization getMGEResourceAuthorization(String pResourceID, BigDecimal pCodUsu, String pLegacyResourceID) throws Exception {
      if (StringUtils.getEmptyAsNull(pResourceID) == null) {
         throw (Exception) SKError.registry(TSLevel.ERROR, AgentDescriptor.g(""), new Exception(OEMBean.g("")));
      } else if (pCodUsu == null) {
         throw (Exception) SKError.registry(TSLevel.ERROR, AgentDescriptor.g(""), new Exception(OEMBean.g("")));
      } else {
         JdbcWrapper jdbc = null;

         try {
            // A JDBC session is opened only for the legacy lookup and closed right after, before
            // the bitmaps are read.
            if (pLegacyResourceID == null) {
               EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
               jdbc = dwfFacade.getJdbcWrapper();
               jdbc.openSession();
               ResourceIDResolver resolver = ResourceIDResolver.getResolver(pResourceID);
               pLegacyResourceID = resolver.buildLegacyResourceID(jdbc);
            }
         } finally {
            if (jdbc != null) {
               jdbc.closeSession();
            }

         }

         MGEAuthorizationManager.MGEResourceAuthorization mge = new MGEAuthorizationManager.MGEResourceAuthorization(pResourceID);
         if (pCodUsu.intValue() == 0) {
            mge.isSup = true;
         } else if (TelaNativaFlowUtil.ehModoFlow(pResourceID)) {
            TelaNativaFlowUtil.fillAuthorization(mge);
         } else {
            String bitMap = getBitMapAcesso(pResourceID, pCodUsu);
            List<BigDecimal> codigosGrupos = getCodigosGrupos(pCodUsu);
            List<String> acessosGrupos = getAcessosGrupos(pResourceID, codigosGrupos);
            // sem acesso no resource atual, tenta o resource legado
            if (StringUtils.getEmptyAsNull(pLegacyResourceID) != null && semAcesso(bitMap, acessosGrupos)) {
               // Both the user bitmap and the group bitmaps are replaced with the legacy
               // resource's, with the group codes fetched again, so the legacy resource is used as
               // a whole rather than merged.
               bitMap = getBitMapAcesso(pLegacyResourceID, pCodUsu);
               acessosGrupos = getAcessosGrupos(pLegacyResourceID, getCodigosGrupos(pCodUsu));
            }

            // With no bitmap at all, even after the legacy retry, a single code is stored with
            // full rights. Any other code then checks false.
            if (semAcesso(bitMap, acessosGrupos)) {
               mge.itensAcesso.put(AgentDescriptor.g(""), new MGEAuthorizationManager.Dominio(true, true, true));
            } else {
               mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMap, acessosGrupos, 1, true));
               mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMap, acessosGrupos, 2, true));
               mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMap, acessosGrupos, 3, true));
               mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMap, acessosGrupos, 4, true));
               mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMap, acessosGrupos, 5, true));
               mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMap, acessosGrupos, 6, true));
               mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMap, acessosGrupos, 7, true));
               mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMap, acessosGrupos, 8, true));
               // This entry has to come after the eight standard puts. With the parameter on, it
               // copies hasAuthorization for another code, which reads itensAcesso as filled so
               // far; with the parameter off, it is granted fully.
               boolean liberado = true;
               boolean controlePorParametro = MGECoreParameter.getParameterAsBoolean(OEMBean.g(""));
               if (controlePorParametro) {
                  liberado = mge.hasAuthorization(AgentDescriptor.g(""));
               }

               mge.itensAcesso.put(OEMBean.g(""), new MGEAuthorizationManager.Dominio(liberado, liberado, liberado));
               // Special domains go in last and may overwrite any code already stored.
               mge.itensAcesso.putAll(getDominiosEspeciais(pResourceID, bitMap, acessosGrupos));
            }
         }

         return mge;
      }
   }

   /**
    * Special domain start bit: sequence 1 starts at bit 30, sequence 2 at 33, sequence 3 at 36.
    */
   private static int getInicioDominioEspecial(int pSequencia) {
      return 30 + (pSequencia - 1) * 3;
   }

   /**
    * Same data as getAuthorizationConfigAsJson, but the JSON text is passed through
    * MGEAuthorization.f and returned as the value of a single string property.
    */
   public static JsonObject getAuthorizationSfConfig(String pResourceID, BigDecimal pCodUsu) throws Exception {
      JsonObject json = getAuthorizationConfigAsJson(pResourceID, pCodUsu);
      JsonObject retJson = new JsonObject();
      String retorno = json.toString();
      retorno = MGEAuthorization.f(retorno);
      retJson.addProperty(AgentDescriptor.g(""), retorno);
      return retJson;
   }

   /**
    * Standard domain start bit: sequence 1 at bit 0, sequence 4 at bit 9, sequence 8 at bit 21.
    */
   public static int getInicioDominioPadrao(int pSequencia) {
      return (pSequencia - 1) * 3;
   }

   /**
    * A null or empty code collection returns an empty list without a query. Otherwise the finder
    * takes the resource ID and the code collection and sorts by one field. An MGEModelException is
    * registered and rethrown as a new MGEModelException, with the original as its cause.
    */
   public static Collection getItensAcessoPorSigla(String pResourceID, Collection<String> pSiglas) throws Exception {
      Collection itensAcessos = null;
      if (pSiglas != null && !pSiglas.isEmpty()) {
         try {
            EntityFacade ef = EntityFacadeFactory.getCoreFacade();
            FinderWrapper finder = new FinderWrapper(OEMBean.g(""), AgentDescriptor.g(""), new Object[]{pResourceID, pSiglas});
            finder.setOrderBy(OEMBean.g(""));
            itensAcessos = ef.findByDynamicFinderAsVO(finder);
         } catch (MGEModelException e) {
            MGEModelException mge = (MGEModelException) SKError.registry(TSLevel.ERROR, AgentDescriptor.g(""), new MGEModelException(e.getMessage()));
            mge.initCause(e);
            throw mge;
         }
      } else {
         itensAcessos = new ArrayList();
      }

      return itensAcessos;
   }

   public static MGEAuthorizationManager.MGEResourceAuthorization getMGEResourceAuthorization(String pResourceID, BigDecimal pCodUsu) throws Exception {
      // A null legacy ID makes the three-argument version derive one through ResourceIDResolver.
      return getMGEResourceAuthorization(pResourceID, pCodUsu, (String) null);
   }

   /**
    * Limits modules per user through a properties file in the directory named by a system
    * property. A null module name, a missing file, or no entry for the module all allow access.
    * Otherwise the entry is parsed as a numeric list, and the user code must be in it.
    */
   public static boolean hasAuthorizationModule(BigDecimal pCodUsu, String pNomeModulo) throws Exception {
      if (pNomeModulo != null) {
         File file = new File(System.getProperty(OEMBean.g("")), AgentDescriptor.g(""));
         if (!file.exists()) {
            return true;
         } else {
            Properties props = new Properties();
            props.load(new FileInputStream(file));
            pNomeModulo = StringUtils.getEmptyAsNull(props.getProperty(pNomeModulo));
            if (pNomeModulo == null) {
               return true;
            } else {
               return ListBuilder.buildNumericListFromParameter(pNomeModulo).contains(pCodUsu);
            }
         }
      } else {
         return true;
      }
   }

   /**
    * Builds the authorization of one group alone: only that group's record is read, and the
    * standard domains get an empty group list. A set group bit therefore never grants anything
    * through dominioGrupo. With no record, or an empty bitmap, the result has no codes and every
    * check is false.
    */
   public static MGEAuthorizationManager.MGEResourceAuthorization getMGEResourceGroupAuthorization(String pResourceID, BigDecimal pCodGrupo) throws Exception {
      if (StringUtils.getEmptyAsNull(pResourceID) == null) {
         throw (Exception) SKError.registry(TSLevel.ERROR, AgentDescriptor.g(""), new Exception(OEMBean.g("")));
      } else if (pCodGrupo == null) {
         throw (Exception) SKError.registry(TSLevel.ERROR, AgentDescriptor.g(""), new Exception(OEMBean.g("")));
      } else {
         MGEAuthorizationManager.MGEResourceAuthorization mge = new MGEAuthorizationManager.MGEResourceAuthorization(pResourceID);
         List<BigDecimal> grupos = new ArrayList();
         grupos.add(pCodGrupo);
         List<String> acessosDoGrupo = getAcessosGrupos(pResourceID, grupos);
         // getAcessosGrupos returns null when the group has no record and a null first element
         // when its bitmap is empty. Both cases return the authorization with nothing stored.
         if (StringUtils.getEmptyAsNull(acessosDoGrupo) != null && StringUtils.getEmptyAsNull((String) acessosDoGrupo.get(0)) != null) {
            String bitMapPermissoesGrupo = (String) acessosDoGrupo.get(0);
            mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMapPermissoesGrupo, new ArrayList(), 1, true));
            mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMapPermissoesGrupo, new ArrayList(), 2, true));
            mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMapPermissoesGrupo, new ArrayList(), 3, true));
            mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMapPermissoesGrupo, new ArrayList(), 4, true));
            mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMapPermissoesGrupo, new ArrayList(), 5, true));
            mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMapPermissoesGrupo, new ArrayList(), 6, true));
            mge.itensAcesso.put(AgentDescriptor.g(""), getDominio(bitMapPermissoesGrupo, new ArrayList(), 7, true));
            mge.itensAcesso.put(OEMBean.g(""), getDominio(bitMapPermissoesGrupo, new ArrayList(), 8, true));
            mge.itensAcesso.putAll(getDominiosEspeciais(pResourceID, bitMapPermissoesGrupo));
            return mge;
         } else {
            return mge;
         }
      }
   }

   /**
    * Variant without group bitmaps. A set group bit in a special domain then yields a dominioGrupo
    * without permission.
    */
   private static Map getDominiosEspeciais(String pResourceID, String pBitMap) throws Exception {
      return getDominiosEspeciais(pResourceID, pBitMap, (List) null);
   }

   /**
    * Reads each group's permission record, keyed by resource ID, zero in the user position and the
    * group code; groups without a record are skipped. Returns null rather than an empty list when
    * no group has a record, and keeps null entries for empty bitmaps, which getDominio skips.
    */
   private static List<String> getAcessosGrupos(String pResourceID, List<BigDecimal> pGrupos) throws Exception {
      List bitMapsGrupos = null;
      Iterator iterator = pGrupos.iterator();

      while (true) {
         while (iterator.hasNext()) {
            BigDecimal codgrupo = (BigDecimal) iterator.next();

            try {
               EntityFacade ef = EntityFacadeFactory.getCoreFacade();
               PermissaoVO permissaoVO = (PermissaoVO) ef.findEntityByPrimaryKey(AgentDescriptor.g(""), new Object[]{pResourceID, BigDecimalUtil.ZERO_VALUE, codgrupo}).getValueObject();
               if (bitMapsGrupos == null) {
                  bitMapsGrupos = new ArrayList();
               }

               bitMapsGrupos.add(StringUtils.getEmptyAsNull(permissaoVO.getAcesso()));
            } catch (FinderException e) {
               // grupo sem permissão cadastrada para o recurso
            }
         }

         return bitMapsGrupos;
      }
   }

   /**
    * No access means the user bitmap is null or empty and StringUtils.getEmptyAsNull also yields
    * null for the group list, as it does when getAcessosGrupos found no record.
    */
   private static boolean semAcesso(String bitMap, List<String> bitMapsGrupos) {
      return StringUtils.getEmptyAsNull(bitMap) == null && StringUtils.getEmptyAsNull(bitMapsGrupos) == null;
   }

   /**
    * Takes the text of the element's first content node, passes it through MGEAuthorization.u and
    * parses the result with DOCTYPE declarations disallowed, returning the root element. A parse
    * failure is only printed, leaving doc null when getRootElement is called.
    */
   public static Element uAuthorizationConfig(Element elemento) {
      String xmlOfuscado = (String) elemento.getContent(0).getValue();
      String xmlLimpo = MGEAuthorization.u(xmlOfuscado);
      StringReader reader = null;

      Document doc = null;
      try {
         reader = new StringReader(xmlLimpo);
         SAXBuilder builder = new SAXBuilder();
         builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
         doc = builder.build(reader);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return doc.getRootElement();
   }

   /**
    * Loads all access items of the resource, sorted by one field; getDominiosEspeciais reads each
    * item's code and sequence. Facade errors are wrapped and rethrown as in
    * getItensAcessoPorSigla.
    */
   public static Collection getItensAcesso(String pResourceID) throws Exception {
      Collection itensAcessos = null;

      try {
         EntityFacade ef = EntityFacadeFactory.getCoreFacade();
         FinderWrapper finder = new FinderWrapper(OEMBean.g(""), AgentDescriptor.g(""), new Object[]{pResourceID});
         finder.setOrderBy(OEMBean.g(""));
         itensAcessos = ef.findByDynamicFinderAsVO(finder);
         return itensAcessos;
      } catch (MGEModelException e) {
         MGEModelException mge = (MGEModelException) SKError.registry(TSLevel.ERROR, AgentDescriptor.g(""), new MGEModelException(e.getMessage()));
         mge.initCause(e);
         throw mge;
      }
   }

   /**
    * True only when the code has a registered parameter and that parameter is false; unregistered
    * codes are never reported as switched off.
    */
   public static boolean isAcessoEspecialParamDesligado(String pSigla) throws Exception {
      return PARAMETROS_ACESSO_ESPECIAL.containsKey(pSigla) && !(Boolean) MGECoreParameter.getParameter(PARAMETROS_ACESSO_ESPECIAL.get(pSigla));
   }

   /**
    * Walks the known standard codes rather than the input, so unknown codes are ignored. Example:
    * a code with sequence 2 and OFFSET_REPASSAR sets bit (2 - 1) * 3 + 1 = 4.
    */
   private static BigInteger setBitsPadrao(int pOffSet, Collection<String> pAutorizationFlags, BigInteger mask) {
      Iterator iterator = SEQUENCIA_POR_SIGLA.keySet().iterator();

      while (iterator.hasNext()) {
         String sigla = (String) iterator.next();
         if (pAutorizationFlags.contains(sigla)) {
            mask = mask.setBit(getInicioDominioPadrao((Integer) SEQUENCIA_POR_SIGLA.get(sigla)) + pOffSet);
         }
      }

      return mask;
   }

   /**
    * Runs the base query alone, because pRestrito is false.
    */
   public static Map<String, MGEAuthorizationManager.MGEResourceAuthorization> getAllMGEResourceAuthorization(BigDecimal pCodUsu) throws Exception {
      return getAllMGEResourceAuthorization(pCodUsu, false);
   }

   /**
    * The hex bitmap is ANDed with 585, the permission bits 0, 3, 6 and 9. "8" has bit 3 and
    * returns true; "2" has only bit 1, the pass-on bit of sequence 1, and returns false. The
    * bitmap must be a non-null hexadecimal string.
    */
   public static boolean hasAnyAccessByBitMap(String bitMap) {
      return new BigInteger(bitMap, 16).and(new BigInteger(String.valueOf(585))).longValue() > 0L;
   }

   /**
    * JSON counterpart of getAuthorizationConfig without the wrapping step: one isSup property plus
    * an array of objects, each pairing a stored code with its hasAuthorization result.
    */
   public static JsonObject getAuthorizationConfigAsJson(String pResourceID, BigDecimal pCodUsu) throws Exception {
      JsonObject js = new JsonObject();
      JapeSession.SessionHandle hnd = null;

      try {
         hnd = JapeSession.open();
         MGEAuthorizationManager.MGEResourceAuthorization mge = getMGEResourceAuthorization(pResourceID, pCodUsu);
         Collection<String> autGroups = mge.getAuthorizationGroups();
         js.addProperty(OEMBean.g(""), mge.isSup ? AgentDescriptor.g("") : OEMBean.g(""));
         JsonArray jsonAuth = new JsonArray();
         Iterator<String> iterator = autGroups.iterator();

         while (iterator.hasNext()) {
            String key = (String) iterator.next();
            JsonObject jsonGroup = new JsonObject();
            jsonGroup.addProperty(AgentDescriptor.g(""), key);
            jsonGroup.addProperty(OEMBean.g(""), mge.hasAuthorization(key));
            jsonAuth.add(jsonGroup);
         }

         js.add(AgentDescriptor.g(""), jsonAuth);
      } catch (Exception e) {
         MGEModelException.throwMe(e);
      } finally {
         JapeSession.close(hnd);
      }

      return js;
   }

   static {
      // Among the standard domains, only sequence 7 (the value of DUPLICAR) can be switched off by
      // parameter.
      PARAMETRO_DOMINIO_PADRAO.put(7, OEMBean.g(""));
      // These sequences must match the ones getMGEResourceAuthorization and
      // getAllMGEResourceAuthorization pass to getDominio, since setBitsPadrao writes bits at the
      // same positions getDominio reads.
      SEQUENCIA_POR_SIGLA.put(AgentDescriptor.g(""), 1);
      SEQUENCIA_POR_SIGLA.put(OEMBean.g(""), 2);
      SEQUENCIA_POR_SIGLA.put(AgentDescriptor.g(""), 3);
      SEQUENCIA_POR_SIGLA.put(OEMBean.g(""), 4);
      SEQUENCIA_POR_SIGLA.put(AgentDescriptor.g(""), 5);
      SEQUENCIA_POR_SIGLA.put(OEMBean.g(""), 6);
      SEQUENCIA_POR_SIGLA.put(AgentDescriptor.g(""), 7);
      SEQUENCIA_POR_SIGLA.put(OEMBean.g(""), 8);
      // Special codes a core parameter can switch off; if a key repeats, only its last parameter
      // name remains.
      PARAMETROS_ACESSO_ESPECIAL.put(AgentDescriptor.g(""), OEMBean.g(""));
      PARAMETROS_ACESSO_ESPECIAL.put(AgentDescriptor.g(""), OEMBean.g(""));
      PARAMETROS_ACESSO_ESPECIAL.put(AgentDescriptor.g(""), OEMBean.g(""));
      PARAMETROS_ACESSO_ESPECIAL.put(AgentDescriptor.g(""), OEMBean.g(""));
      PARAMETROS_ACESSO_ESPECIAL.put(AgentDescriptor.g(""), OEMBean.g(""));
      PARAMETROS_ACESSO_ESPECIAL.put(AgentDescriptor.g(""), OEMBean.g(""));
      PARAMETROS_ACESSO_ESPECIAL.put(AgentDescriptor.g(""), OEMBean.g(""));
      PARAMETROS_ACESSO_ESPECIAL.put(AgentDescriptor.g(""), OEMBean.g(""));
   }

   /**
    * One three-bit domain held as booleans. padrao tells the standard area from the special one,
    * and dominioGrupo holds the ORed group result when grupo is set.
    */
   public static class Dominio {
      public boolean permissao;
      public boolean repassar;
      public boolean grupo;
      public boolean padrao;
      public MGEAuthorizationManager.Dominio dominioGrupo = null;

      /**
       * Defaults to no permission but with grupo and padrao true, which lets getDominio fall back
       * to group bitmaps when the user has none.
       */
      public Dominio() {
         this(false, false, true, true);
      }

      /**
       * Leaves padrao false and dominioGrupo null. Each call in this class that passes grupo true
       * also passes permissao true, so temPermissao stops before reading the null dominioGrupo.
       */
      public Dominio(boolean pPermissao, boolean pRepassar, boolean pGrupo) {
         this.permissao = pPermissao;
         this.repassar = pRepassar;
         this.grupo = pGrupo;
      }

      public Dominio(boolean pPermissao, boolean pRepassar, boolean pGrupo, boolean pPadrao) {
         this(pPermissao, pRepassar, pGrupo);
         this.padrao = pPadrao;
      }
   }

   /**
    * Authorization of one user or group on one resource: isSup passes every check; otherwise
    * itensAcesso maps each action code to its Dominio.
    */
   public static class MGEResourceAuthorization {
      public String resourceID;
      public boolean isSup;
      public Map itensAcesso;

      /**
       * isSup gets a new full Dominio, and an unknown code gets an all-false one, so this never
       * returns null.
       */
      public MGEAuthorizationManager.Dominio getDominio(String pSigla) {
         if (this.isSup) {
            return new MGEAuthorizationManager.Dominio(true, true, true);
         } else {
             MGEAuthorizationManager.Dominio dominio = (MGEAuthorizationManager.Dominio) this.itensAcesso.get(pSigla);
            return dominio != null ? dominio : new MGEAuthorizationManager.Dominio(false, false, false);
         }
      }

      /**
       * True when any stored code grants permission. Standard codes switched off by parameter are
       * skipped, because getDominio stores them as granted without reading the bitmap. One code
       * named by PermissaoAgenteInfo.g never counts.
       */
      public boolean hasAnyAuthorization() throws Exception {
         if (this.isSup) {
            return true;
         } else {
            Iterator iterator = this.itensAcesso.entrySet().iterator();

            while (iterator.hasNext()) {
               Map.Entry entry = (Map.Entry) iterator.next();
               MGEAuthorizationManager.Dominio dominio = (MGEAuthorizationManager.Dominio) entry.getValue();
               String key = (String) entry.getKey();
               if (MGEAuthorizationManager.SEQUENCIA_POR_SIGLA.containsKey(key)) {
                  int sequencia = (Integer) MGEAuthorizationManager.SEQUENCIA_POR_SIGLA.get(key);
                  // domínio desligado por parâmetro não conta como acesso
                  if (MGEAuthorizationManager.PARAMETRO_DOMINIO_PADRAO.containsKey(sequencia) && !(Boolean) MGECoreParameter.getParameter((String) MGEAuthorizationManager.PARAMETRO_DOMINIO_PADRAO.get(sequencia))) {
                     continue;
                  }
               }

               if (this.temPermissao(dominio) && !PermissaoAgenteInfo.g("").equals(key)) {
                  return true;
               }
            }

            return false;
         }
      }

      /**
       * Returns every stored code, including those without permission, in HashMap iteration order,
       * which is unspecified.
       */
      public Collection getAuthorizationGroups() {
         Collection ret = new ArrayList();
         Iterator iterator = this.itensAcesso.entrySet().iterator();

         while (iterator.hasNext()) {
            String key = (String) ((Map.Entry) iterator.next()).getKey();
            ret.add(key);
         }

         return ret;
      }

      public MGEResourceAuthorization(String pResourceID) {
         this.resourceID = pResourceID;
         this.itensAcesso = new HashMap();
      }

      /**
       * Permission comes from the domain itself or, when grupo is set, from the group result.
       */
      private boolean temPermissao(MGEAuthorizationManager.Dominio dominio) {
         return dominio.permissao || dominio.grupo && dominio.dominioGrupo.permissao;
      }

      /**
       * Applies the same test as temPermissao, written inline. With isSup every stored code is
       * listed, and after the isSup path of getMGEResourceAuthorization that is none.
       */
      public List<String> getSiglasHasAuthorization() {
         List<String> siglas = new ArrayList();
         Iterator iterator = this.itensAcesso.entrySet().iterator();

         while (true) {
            Map.Entry entry;
            MGEAuthorizationManager.Dominio dominio;
            do {
               if (!iterator.hasNext()) {
                  return siglas;
               }

               entry = (Map.Entry) iterator.next();
               dominio = (MGEAuthorizationManager.Dominio) entry.getValue();
            } while (!this.isSup && !dominio.permissao && (!dominio.grupo || !dominio.dominioGrupo.permissao));

            siglas.add((String) entry.getKey());
         }
      }

      /**
       * Codes not stored are denied; with isSup any code is allowed, even one never stored.
       */
      public boolean hasAuthorization(String pSigla) {
         if (this.isSup) {
            return true;
         } else {
             MGEAuthorizationManager.Dominio dominio = (MGEAuthorizationManager.Dominio) this.itensAcesso.get(pSigla);
            return dominio != null ? dominio.permissao || dominio.grupo && dominio.dominioGrupo.permissao : false;
         }
      }
   }
}
