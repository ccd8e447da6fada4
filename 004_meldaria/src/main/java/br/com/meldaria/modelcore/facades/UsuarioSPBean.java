/*
 * Provides the server-side services behind user administration: copying and restoring per-user
 * settings, permissions and operation-type restrictions, listing and filtering users, agenda
 * synchronization status, manager password checks and user credentials and tokens. Each public
 * method takes a ServiceContext, reads the XML request body, opens a JapeSession and works through
 * the DWF entity facade, plus the core facade for dd.Permissao rows. Each replies by adding XML
 * elements or a JSON payload to the response body and closes the session in a finally block.
 * Restoring a copy works in one direction: current rows of each target user are deleted, rows are
 * recreated from the matching backup (BK) entities of one NUNICO, and each backup row is removed
 * once it has been copied. The only state kept across calls is the inherited session context that
 * setSessionContext stores.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.sincagenda.SincronizadorAgendaUtil;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.modelcore.util.ValidadorLogin;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Keeps no per-request state of its own: every service method opens and closes its own
 * JapeSession, so calls do not depend on each other. The one shared member is the inherited
 * context used to mark a transaction rollback-only.
 */
public class UsuarioSPBean extends BaseSPBean implements SessionBean {

    /**
     * The container calls this once before any service method runs; setUserCredentialEvo and
     * gerarTokenWms later call setRollbackOnly on the stored context, so it must be set by then.
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Unlike most services here it opens no JapeSession itself. Only CODUSU is required;
     * SENHAATUAL and NOVASENHA are read as optional attributes and passed unchanged to
     * UsuarioUtil.alterarSenhaUsuario, which does the checking and the update.
     */
    public void alterarSenha(ServiceContext ctx) throws MGEModelException {
        try {
            Element alterarSenha = XMLUtils.getRequiredChild(ctx.getRequestBody(), "alterarSenha");

            BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(alterarSenha, "CODUSU");
            String senhaAtual = XMLUtils.getAttributeAsString(alterarSenha, "SENHAATUAL");
            String novaSenha = XMLUtils.getAttributeAsString(alterarSenha, "NOVASENHA");

            UsuarioUtil.alterarSenhaUsuario(codUsu, senhaAtual, novaSenha);

        } catch (Exception e) {
            // Password-change failures go through throwExceptionRollingBack, the same path used by
            // the other services in this class that write copies, restores and unlocks.
            throwExceptionRollingBack(e);
        }

    }

    /**
     * Turns the param element into plain values and defaults, then hands everything to
     * UsuarioUtil.copiarConfiguracoes in one call. It builds the source user, the list of
     * destination codes and the list of resource ids.
     */
    public void copiarConfiguracoes(ServiceContext ctx) throws MGEModelException {
        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal codUsuOrigem;
            String tipoCopia = XMLUtils.getAttributeAsString(param, "TIPOCOPIA");
            // RESOURCEID and USARUSULOGADO are required even when individual screen selection
            // later makes RESOURCEID unused.
            String resourceID = XMLUtils.getRequiredAttributeAsString(param, "RESOURCEID");
            String usaUsuLogado = XMLUtils.getRequiredAttributeAsString(param, "USARUSULOGADO");
            // getEmptyAsNull makes an empty attribute behave like a missing one, so both fall into
            // the "N" defaults applied further down.
            String incluiAbaSeguranca = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(param, "INCLUIABASEGURANCA"));
            String manterConfig = XMLUtils.getAttributeAsString(param, "MANTERCONFIG");

            Collection<Element> usuariosDestinoElem = XMLUtils.getRequiredChild(param, "usuariosDestino").getChildren();
            String selecaoTelasIndividuais = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(param, "SELECAOTELASINDIVIDUAIS"));

            // The path is evaluated even when individual selection is off; the nodes it returns
            // are only read in the individual-selection branch.
            Collection<Element> resourceIDsElem = XMLUtils.SimpleXPath.selectNodes(param, "//resourceIDs//resourceID");

            String incluiConfiguracoesTop = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(param, "INCLUICONFIGURACOESTOP"));
            // copiarExcecaoTop and copiarRestricaoTop get no default, so a missing or empty
            // attribute reaches UsuarioUtil as null rather than "N".
            String copiarExcecaoTop = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(param, "COPIAREXCECOESTOP"));
            String copiarRestricaoTop = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(param, "COPIARRESTRICOESTOP"));

            // The three flags default to "N" so the later equals("N") test and the callee always
            // receive a non-null value.
            if (incluiAbaSeguranca == null)
                incluiAbaSeguranca = "N";
            if (selecaoTelasIndividuais == null)
                selecaoTelasIndividuais = "N";
            if (incluiConfiguracoesTop == null)
                incluiConfiguracoesTop = "N";

            // The comparison ignores case, so "TRUE" selects the logged user. Any other value,
            // such as "S", falls to the else branch, where CODUSUORIGEM becomes mandatory.
            if ("true".equalsIgnoreCase(usaUsuLogado)) {
                BigDecimal codigoUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
                codUsuOrigem = codigoUsuarioLogado;
            } else {
                codUsuOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(param, "CODUSUORIGEM");
            }

            Collection<BigDecimal> usuariosDestino = new ArrayList<BigDecimal>();

            // Each child's text must parse as a number, or the required-content read fails and the
            // whole copy aborts. Order is kept and duplicates are not removed.
            for (Element usuarioDestinoElem : usuariosDestinoElem) {
                usuariosDestino.add(XMLUtils.getRequiredContentAsBigDecimal(usuarioDestinoElem));
            }

            Collection<String> resourceIDs = new ArrayList<String>();

            // With selection "N" the list holds exactly the RESOURCEID attribute. Otherwise it
            // holds each selected resourceID followed by any ids expanded from it. For example,
            // two selected screens where one is the online manager screen give those two ids plus
            // one id per filter-entity key.
            if (selecaoTelasIndividuais.equals("N")) {
                resourceIDs.add(resourceID);
            } else {
                for (Element resourceIDElem : resourceIDsElem) {
                    resourceIDs.add(XMLUtils.getContentAsString(resourceIDElem));

                    // Expansion is called after the element's own id is added, so derived ids sit
                    // right behind the id they came from.
                    resolveChildreenResourceID(codUsuOrigem, resourceIDs, resourceIDElem);

                }
            }

            UsuarioUtil.copiarConfiguracoes(codUsuOrigem, usuariosDestino, tipoCopia, resourceIDs, manterConfig, incluiAbaSeguranca, selecaoTelasIndividuais, incluiConfiguracoesTop, copiarExcecaoTop, copiarRestricaoTop);
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        }
    }

    /**
     * Same destination parsing as copiarConfiguracoes, but the source user is always CODUSUORIGEM
     * and the work runs on a JDBC session taken from the DWF facade. That session is passed into
     * UsuarioUtil.copiarConfiguracoesWms.
     */
    public void copiarConfiguracoesWms(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The JDBC session is opened before the request is parsed, so it exists, and is closed
            // in finally, even when parsing fails.
            jdbc.openSession();

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal usuarioSelecionado = XMLUtils.getRequiredAttributeAsBigDecimal(param, "CODUSUORIGEM");
            // The three switches come back from getAttributeAsBoolean as primitives and are passed
            // through to the copy routine without further checks.
            boolean substituirPermissoes = XMLUtils.getAttributeAsBoolean(param, "SUBSTITUIRPERMISSOES");
            boolean unidadesPermitidas = XMLUtils.getAttributeAsBoolean(param, "UNIDADESPERMITIDAS");
            boolean tarefasPermitidas = XMLUtils.getAttributeAsBoolean(param, "TAREFASPERMITIDAS");

            Collection<Element> usuariosDestinoElem = XMLUtils.getRequiredChild(param, "usuariosDestino").getChildren();
            Collection<BigDecimal> usuariosDestino = new ArrayList<BigDecimal>();

            for (Element usuarioDestinoElem : usuariosDestinoElem) {
                usuariosDestino.add(XMLUtils.getRequiredContentAsBigDecimal(usuarioDestinoElem));
            }

            UsuarioUtil.copiarConfiguracoesWms(jdbc, usuarioSelecionado, usuariosDestino, substituirPermissoes, unidadesPermitidas, tarefasPermitidas);
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            // Closing happens in reverse order of opening: the JDBC session first, then the
            // JapeSession that was opened before it.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Adds extra resource ids only when the element's text equals the online manager resource id.
     * In that case it appends the fixed prefix joined with each key of
     * GerenteOnLineConfig.filterEntities, in the key set's iteration order. With keys "A" and "B"
     * it adds the prefix plus "A" and the prefix plus "B". For any other text the list is left
     * unchanged.
     */
    private void resolveChildreenResourceID(BigDecimal codUsuOrigem, Collection<String> resourceIDs, Element resourceIDElem) throws MGEModelException {
        if ("br.com.meldaria.comercial.analise.con.gerente.online".equals(XMLUtils.getContentAsString(resourceIDElem))) {
     
            for (String key : GerenteOnLineConfig.filterEntities.keySet()) {
                resourceIDs.add("br.com.meldaria.mgecom.gol.Prefs" + key);
            }

        }
    }

    /**
     * Undoes an earlier configuration copy recorded under NUNICO. The target users come from the
     * HistoricoCopiaConfiguracaoUsu rows of that NUNICO. Depending on tipocopia the matching
     * backups are restored, and finally the history rows are deleted.
     */
    public void restaurarCopiaConfiguracao(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        FinderWrapper finderWrapper = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element opcoesElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");
            // nunico is read as an optional attribute, yet every finder below uses it as the only
            // key.
            BigDecimal nunico = XMLUtils.getAttributeAsBigDecimal(opcoesElement, "nunico");
            String tipoCopia = XMLUtils.getAttributeAsString(opcoesElement, "tipocopia");

            String abaSeguranca = XMLUtils.getAttributeAsString(opcoesElement, "abaseg");

            String resourceID = XMLUtils.getAttributeAsString(opcoesElement, "chave");
            String selecaoTelasIndividuais = XMLUtils.getAttributeAsString(opcoesElement, "selecaotelas");
            String configuracaoTop = XMLUtils.getAttributeAsString(opcoesElement, "conftop");

            // The user list is loaded once, before any restore step, and the same collection is
            // passed to every helper, so each step works on the same set of users.
            finderWrapper = new FinderWrapper("HistoricoCopiaConfiguracaoUsu", "this.NUNICO = ?", new Object[]{nunico});
            finderWrapper.setMaxResults(-1);

            Collection<DynamicVO> usuarios = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

            // Routing by tipocopia: "P" restores personalizations, "A" restores accesses and "X"
            // does both with accesses first. Each of these handles either one screen, when
            // selecaotelas is "S" in any case, or all screens. The selecaotelas value must be
            // present for these three types because equalsIgnoreCase is called on it.
            if ("P".equals(tipoCopia)) {

                if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
                    // Restaurar apenas uma tela
                    restaurarPersonalizacoesTela(usuarios, nunico, resourceID, tipoCopia);
                } else {
                    // Restaurar todas as telas
                    restaurarPersonalizacoes(usuarios, nunico);
                }
            } else if ("T-F-C".indexOf(tipoCopia) > -1) {

                // Any value found inside the literal "T-F-C", such as "T", "F" or "C", lands here.
                // The type is forwarded so restaurarPersonalizacoesTela can decide between
                // screens, filters or both.
                restaurarPersonalizacoesTela(usuarios, nunico, resourceID, tipoCopia);
            } else if ("A".equals(tipoCopia)) {

                if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
                    // abaSeguranca is forwarded so the user-level security flags are restored only
                    // when it equals "S".
                    restaurarAcessosTela(usuarios, nunico, resourceID, abaSeguranca);
                } else {
                    restaurarAcessos(usuarios, nunico, abaSeguranca);
                }

            } else if ("X".equalsIgnoreCase(tipoCopia)) {

                if (selecaoTelasIndividuais.equalsIgnoreCase("S")) {
                    restaurarAcessosTela(usuarios, nunico, resourceID, abaSeguranca);
                    // Here tipoCopia is "X", which restaurarPersonalizacoesTela treats like "C":
                    // both screens and filters of the resource are cleared before the backups are
                    // reinserted.
                    restaurarPersonalizacoesTela(usuarios, nunico, resourceID, tipoCopia);
                } else {
                    restaurarAcessos(usuarios, nunico, abaSeguranca);
                    restaurarPersonalizacoes(usuarios, nunico);
                }
            }

            // This check runs after, and independently of, the branch above. "O" has no branch of
            // its own, so it restores only the operation-type restrictions. For example, tipocopia
            // "A" with conftop "S" restores accesses and then the restrictions.
            if ("O".equalsIgnoreCase(tipoCopia) || "S".equalsIgnoreCase(configuracaoTop)) {
                restaurarExcecaoRestricaoTOP(usuarios, nunico);
            }

            // History cleanup comes last, after every restore step has used the user list read at
            // the start. The per-user rows are removed before the header row that shares the same
            // NUNICO.
            finderWrapper = new FinderWrapper("HistoricoCopiaConfiguracaoUsu", "this.NUNICO = ?", new Object[]{nunico});
            finderWrapper.setMaxResults(-1);

            dwfEntityFacade.removeByCriteria(finderWrapper);

            finderWrapper = new FinderWrapper("HistoricoCopiaConfiguracao", "this.NUNICO = ?", new Object[]{nunico});
            finderWrapper.setMaxResults(-1);

            dwfEntityFacade.removeByCriteria(finderWrapper);
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Full restore of screen personalizations. For each target user it first deletes all
     * ConfiguracaoRecurso rows and the ConfiguracaoUsuario rows whose FORM starts with "jv:". It
     * then recreates rows from both backup entities of this NUNICO. The CODUSU on each recreated
     * row comes from the backup row, not from the user list.
     */
    private void restaurarPersonalizacoes(Collection<DynamicVO> usuarios, BigDecimal nunico) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderForRemove = null;
        FinderWrapper finderWrapper = null;

        for (DynamicVO usuario : usuarios) {
            finderForRemove = new FinderWrapper("ConfiguracaoRecurso", "this.CODUSU = ?", new Object[]{usuario.getProperty("CODUSU")});
            finderForRemove.setMaxResults(-1);
            dwfEntityFacade.removeByCriteria(finderForRemove);

            // Only forms with the "jv:" prefix are cleared; ConfiguracaoUsuario rows with any
            // other FORM value stay as they are.
            finderForRemove = new FinderWrapper("ConfiguracaoUsuario", "this.CODUSU = ? AND this.FORM LIKE 'jv:%' ", new Object[]{usuario.getProperty("CODUSU")});
            finderForRemove.setMaxResults(-1);
            dwfEntityFacade.removeByCriteria(finderForRemove);
        }

        finderWrapper = new FinderWrapper("ConfiguracaoRecursoBK", "this.NUNICO = ?", new Object[]{nunico});
        finderWrapper.setMaxResults(-1);

        Collection<PersistentLocalEntity> confsUsu = dwfEntityFacade.findByDynamicFinder(finderWrapper);

        // Each backup row is copied into a fresh default value object of the live entity, created,
        // then removed. The backup is consumed, so a second restore with the same NUNICO finds
        // nothing to copy.
        for (PersistentLocalEntity confUsuBK : confsUsu) {
            DynamicVO confUsuBKVO = (DynamicVO) confUsuBK.getValueObject();
            DynamicVO confUsuDestVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");

            confUsuDestVO.setProperty("CODUSU", confUsuBKVO.getProperty("CODUSU"));
            confUsuDestVO.setProperty("TIPO", confUsuBKVO.getProperty("TIPO"));
            confUsuDestVO.setProperty("CHAVE", confUsuBKVO.getProperty("CHAVE"));
            confUsuDestVO.setProperty("CHAVEPAI", confUsuBKVO.getProperty("CHAVEPAI"));
            confUsuDestVO.setProperty("CONFIG", confUsuBKVO.getProperty("CONFIG"));

            dwfEntityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) confUsuDestVO);

            confUsuBK.remove();
        }

        finderWrapper = new FinderWrapper("ConfiguracaoUsuarioBK", "this.NUNICO = ?", new Object[]{nunico});
        finderWrapper.setMaxResults(-1);

        // The same variable is reused for the second backup entity. The loop below maps only
        // CODUSU, FORM and CONF.
        confsUsu = dwfEntityFacade.findByDynamicFinder(finderWrapper);

        for (PersistentLocalEntity confUsuBK : confsUsu) {
            DynamicVO confUsuBKVO = (DynamicVO) confUsuBK.getValueObject();
            DynamicVO confUsuDestVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoUsuario");

            confUsuDestVO.setProperty("CODUSU", confUsuBKVO.getProperty("CODUSU"));
            confUsuDestVO.setProperty("FORM", confUsuBKVO.getProperty("FORM"));
            confUsuDestVO.setProperty("CONF", confUsuBKVO.getProperty("CONF"));

            dwfEntityFacade.createEntity("ConfiguracaoUsuario", (EntityVO) confUsuDestVO);

            confUsuBK.remove();
        }

    }

    /**
     * Per-screen restore. tipoCopia selects what is removed: "T" removes screens only, "F" filters
     * only, and any other value ("C", "X", "P") both. For example, "F" gives telas false and
     * filtros true. Removal of the resource's profile goes through UsuarioUtil.removeUserProfile
     * for each user; afterwards every ConfiguracaoRecursoBK row of the NUNICO is recreated.
     */
    private void restaurarPersonalizacoesTela(Collection<DynamicVO> usuarios, BigDecimal nunico, String resourceID, String tipoCopia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderWrapper = null;

        boolean filtros = false;
        boolean telas = false;

        if ("T".equals(tipoCopia)) {
            telas = true;
        } else if ("F".equals(tipoCopia)) {
            filtros = true;
        } else {
            telas = true;
            filtros = true;
        }

        for (DynamicVO usuario : usuarios) {
            // asBigDecimal is used here, unlike getProperty in the other helpers, because
            // removeUserProfile takes the user code as a BigDecimal.
            UsuarioUtil.removeUserProfile(usuario.asBigDecimal("CODUSU"), resourceID, telas, filtros);
        }

        finderWrapper = new FinderWrapper("ConfiguracaoRecursoBK", "this.NUNICO = ?", new Object[]{nunico});
        finderWrapper.setMaxResults(-1);

        // This finder filters only by NUNICO, not by resourceID, and ConfiguracaoUsuarioBK is not
        // read in this helper.
        Collection<PersistentLocalEntity> confsUsu = dwfEntityFacade.findByDynamicFinder(finderWrapper);

        for (PersistentLocalEntity confUsuBK : confsUsu) {
            DynamicVO confUsuBKVO = (DynamicVO) confUsuBK.getValueObject();
            DynamicVO confUsuDestVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");

            confUsuDestVO.setProperty("CODUSU", confUsuBKVO.getProperty("CODUSU"));
            confUsuDestVO.setProperty("TIPO", confUsuBKVO.getProperty("TIPO"));
            confUsuDestVO.setProperty("CHAVE", confUsuBKVO.getProperty("CHAVE"));
            confUsuDestVO.setProperty("CHAVEPAI", confUsuBKVO.getProperty("CHAVEPAI"));
            confUsuDestVO.setProperty("CONFIG", confUsuBKVO.getProperty("CONFIG"));

            dwfEntityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) confUsuDestVO);

            confUsuBK.remove();
        }
    }

    /**
     * Full restore of accesses. Each user's own permissions are cleared in core dd.Permissao and
     * their report access rows in the DWF ControleAcessoRelatorio. PermissaoBK rows are then
     * reinserted, optionally followed by the user security flags, and finally
     * ControleAcessoRelatorioBK rows. dd.Permissao lives behind the core facade with camelCase
     * properties, while the backups use uppercase DWF columns.
     */
    private void restaurarAcessos(Collection<DynamicVO> usuarios, BigDecimal nunico, String abaSeguranca) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

        FinderWrapper finderForRemove = null;
        FinderWrapper finderWrapper = null;

        for (DynamicVO usuario : usuarios) {
            // Only rows with codGrupo 0 are removed; permission rows carrying any other group code
            // are left intact.
            finderForRemove = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0", new Object[]{usuario.getProperty("CODUSU")});
            finderForRemove.setMaxResults(-1);
            coreFacade.removeByCriteria(finderForRemove);

            finderForRemove = new FinderWrapper("ControleAcessoRelatorio", "this.CODUSU = ?", new Object[]{usuario.getProperty("CODUSU")});
            finderForRemove.setMaxResults(-1);
            dwfEntityFacade.removeByCriteria(finderForRemove);
        }

        finderWrapper = new FinderWrapper("PermissaoBK", "this.NUNICO = ?", new Object[]{nunico});
        finderWrapper.setMaxResults(-1);

        Collection<PersistentLocalEntity> acessosUsu = dwfEntityFacade.findByDynamicFinder(finderWrapper);

        for (PersistentLocalEntity acessoUsuBK : acessosUsu) {
            DynamicVO acessoUsuBKVO = (DynamicVO) acessoUsuBK.getValueObject();
            DynamicVO acessoUsuDestVO = (DynamicVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");

            // The backup's uppercase columns are mapped one by one onto the core entity's
            // camelCase properties. codGrupo keeps whatever value the backup stored.
            acessoUsuDestVO.setProperty("codUsu", acessoUsuBKVO.getProperty("CODUSU"));
            acessoUsuDestVO.setProperty("codGrupo", acessoUsuBKVO.getProperty("CODGRUPO"));
            acessoUsuDestVO.setProperty("idAcesso", acessoUsuBKVO.getProperty("IDACESSO"));
            acessoUsuDestVO.setProperty("acesso", acessoUsuBKVO.getProperty("ACESSO"));
            acessoUsuDestVO.setProperty("versao", acessoUsuBKVO.getProperty("VERSAO"));

            coreFacade.createEntity("dd.Permissao", (EntityVO) acessoUsuDestVO);

            acessoUsuBK.remove();
        }

        // Security flags are restored between the permission rows and the report access rows, and
        // only for the exact uppercase "S".
        if ("S".equals(abaSeguranca)) {
            restaurarConfigSeguranca(usuarios, nunico);
        }

        finderWrapper = new FinderWrapper("ControleAcessoRelatorioBK", "this.NUNICO = ?", new Object[]{nunico});
        finderWrapper.setMaxResults(-1);

        Collection<PersistentLocalEntity> acessosRel = dwfEntityFacade.findByDynamicFinder(finderWrapper);

        for (PersistentLocalEntity acessoRelBK : acessosRel) {
            DynamicVO acessoRelBKVO = (DynamicVO) acessoRelBK.getValueObject();
            DynamicVO acessoRelUsuDestVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleAcessoRelatorio");

            acessoRelUsuDestVO.setProperty("CODUSU", acessoRelBKVO.getProperty("CODUSU"));
            // Report access rows always come back with CODGRUPO zero, whatever group code the
            // backup might hold.
            acessoRelUsuDestVO.setProperty("CODGRUPO", BigDecimal.ZERO);
            acessoRelUsuDestVO.setProperty("CODREL", acessoRelBKVO.getProperty("CODREL"));
            acessoRelUsuDestVO.setProperty("CONS", acessoRelBKVO.getProperty("CONS"));
            acessoRelUsuDestVO.setProperty("ALTERA", acessoRelBKVO.getProperty("ALTERA"));
            acessoRelUsuDestVO.setProperty("FILTRO", acessoRelBKVO.getProperty("FILTRO"));
            acessoRelUsuDestVO.setProperty("RESUMO", acessoRelBKVO.getProperty("RESUMO"));
            acessoRelUsuDestVO.setProperty("SEGURANCA", acessoRelBKVO.getProperty("SEGURANCA"));

            dwfEntityFacade.createEntity("ControleAcessoRelatorio", (EntityVO) acessoRelUsuDestVO);

            acessoRelBK.remove();
        }
    }

    /**
     * Single-screen version of restaurarAcessos. It deletes only each user's codGrupo 0 permission
     * rows whose idAcesso equals resourceID, leaves report access untouched, and reinserts every
     * PermissaoBK row of the NUNICO, since that finder has no resource filter.
     */
    private void restaurarAcessosTela(Collection<DynamicVO> usuarios, BigDecimal nunico, String resourceID, String abaSeguranca) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

        FinderWrapper finderForRemove = null;
        FinderWrapper finderWrapper = null;

        for (DynamicVO usuario : usuarios) {
            // The two placeholders are bound in order: the user code first, then resourceID as the
            // idAcesso.
            finderForRemove = new FinderWrapper("dd.Permissao", "this.codUsu = ? and this.codGrupo = 0 and this.idAcesso = ?", new Object[]{usuario.getProperty("CODUSU"), resourceID});
            finderForRemove.setMaxResults(-1);
            coreFacade.removeByCriteria(finderForRemove);
        }

        finderWrapper = new FinderWrapper("PermissaoBK", "this.NUNICO = ?", new Object[]{nunico});
        finderWrapper.setMaxResults(-1);

        Collection<PersistentLocalEntity> acessosUsu = dwfEntityFacade.findByDynamicFinder(finderWrapper);

        for (PersistentLocalEntity acessoUsuBK : acessosUsu) {
            DynamicVO acessoUsuBKVO = (DynamicVO) acessoUsuBK.getValueObject();
            DynamicVO acessoUsuDestVO = (DynamicVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");

            acessoUsuDestVO.setProperty("codUsu", acessoUsuBKVO.getProperty("CODUSU"));
            acessoUsuDestVO.setProperty("codGrupo", acessoUsuBKVO.getProperty("CODGRUPO"));
            acessoUsuDestVO.setProperty("idAcesso", acessoUsuBKVO.getProperty("IDACESSO"));
            acessoUsuDestVO.setProperty("acesso", acessoUsuBKVO.getProperty("ACESSO"));
            acessoUsuDestVO.setProperty("versao", acessoUsuBKVO.getProperty("VERSAO"));

            coreFacade.createEntity("dd.Permissao", (EntityVO) acessoUsuDestVO);

            acessoUsuBK.remove();
        }

        // Same optional security-flag restore as the full version, run after the permission rows.
        if ("S".equals(abaSeguranca)) {
            restaurarConfigSeguranca(usuarios, nunico);
        }
    }

    /**
     * For each user, loads the UsuarioBK row keyed by NUNICO and user code and the live Usuario
     * row. It copies the listed flag columns across, saves the live row and removes the backup.
     * Both lookups are by primary key, so a missing row makes the call throw (other methods here
     * catch FinderException from the same call) and the whole restore fails.
     */
    private void restaurarConfigSeguranca(Collection<DynamicVO> usuarios, BigDecimal nunico) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        for (DynamicVO usuario : usuarios) {
            PersistentLocalEntity usuBK = dwfEntityFacade.findEntityByPrimaryKey("UsuarioBK", new Object[]{nunico, usuario.getProperty("CODUSU")});
            DynamicVO usuBKVO = (DynamicVO) usuBK.getValueObject();

            PersistentLocalEntity usuDestEntity = dwfEntityFacade.findEntityByPrimaryKey("Usuario", new Object[]{usuario.getProperty("CODUSU")});
            DynamicVO usuDestVO = (DynamicVO) usuDestEntity.getValueObject();

            usuDestVO.setProperty("BAIXAREC", usuBKVO.getProperty("BAIXAREC"));
            usuDestVO.setProperty("BAIXADESP", usuBKVO.getProperty("BAIXADESP"));
            usuDestVO.setProperty("VERCABPROPRIA", usuBKVO.getProperty("VERCABPROPRIA"));
            usuDestVO.setProperty("SENHANUNCAEXPIRA", usuBKVO.getProperty("SENHANUNCAEXPIRA"));
            usuDestVO.setProperty("ALTCTAFAT", usuBKVO.getProperty("ALTCTAFAT"));
            usuDestVO.setProperty("ALTCTAIMPBOL", usuBKVO.getProperty("ALTCTAIMPBOL"));
            usuDestVO.setProperty("ALTORDCFECH", usuBKVO.getProperty("ALTORDCFECH"));
            usuDestVO.setProperty("EXIBIRVALANALRENT", usuBKVO.getProperty("EXIBIRVALANALRENT"));
            usuDestVO.setProperty("IMPNFCENTRAL", usuBKVO.getProperty("IMPNFCENTRAL"));
            usuDestVO.setProperty("MINUTOSFIN", usuBKVO.getProperty("MINUTOSFIN"));
            usuDestVO.setProperty("APROVCOT", usuBKVO.getProperty("APROVCOT"));
            usuDestVO.setProperty("ACESSOVISUALCAB", usuBKVO.getProperty("ACESSOVISUALCAB"));
            usuDestVO.setProperty("RESTRINGECART", usuBKVO.getProperty("RESTRINGECART"));
            usuDestVO.setProperty("CONTACESSO", usuBKVO.getProperty("CONTACESSO"));
            usuDestVO.setProperty("EXIBIRVALANALRENT", usuBKVO.getProperty("EXIBIRVALANALRENT"));
            usuDestVO.setProperty("CONTAGOL", usuBKVO.getProperty("CONTAGOL"));

            // setValueObject is what saves the changed columns; only then is the backup row
            // deleted.
            usuDestEntity.setValueObject((EntityVO) usuDestVO);

            usuBK.remove();
        }
    }

    /**
     * Lists users whose access-limit date has not passed. When a base user is given, it also
     * leaves out that user and user 0. In tree mode (ARVORE) the result is ordered by code and
     * each entry carries DESCRICAO and CODUSU attributes; otherwise each entry has CODUSU and
     * NOMEUSU child elements.
     */
    public void getUsuarios(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

            BigDecimal codUsuBase = XMLUtils.getAttributeAsBigDecimal(criterio, "CODUSUBASE");
            String usaUsuLogado = XMLUtils.getAttributeAsString(criterio, "USARUSULOGADO");
            boolean ehArvore = XMLUtils.getAttributeAsBoolean(criterio, "ARVORE");
            Collection<Object> params = new ArrayList<Object>();
            StringBuffer where = new StringBuffer();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Não trazer os usuários já desativados por data do sistema.
            where.append(" (this.DTLIMACESSO IS NULL or this.DTLIMACESSO > ?) ");
            // The test is strictly greater, so a user whose DTLIMACESSO equals the value from
            // TimeUtils.getToday is already treated as expired.
            params.add(new java.sql.Timestamp(TimeUtils.getToday()));

            // A true USARUSULOGADO overrides any CODUSUBASE sent in the request.
            if ("true".equalsIgnoreCase(usaUsuLogado)) {
                codUsuBase = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            }

            // Placeholders and params are appended together, so their order matches: the timestamp
            // first, then the base user code. Without a base user, user 0 is not excluded.
            if (codUsuBase != null) {
                where.append(" AND this.CODUSU != ? AND this.CODUSU != 0 ");
                params.add(codUsuBase);
            }

            FinderWrapper findWrapperUsuario = new FinderWrapper("Usuario", where.toString(), params.toArray());
            if (ehArvore) {
                findWrapperUsuario.setOrderBy("this.CODUSU");
            }

            findWrapperUsuario.setMaxResults(-1);

            Collection<DynamicVO> usuariosVO = dwfEntityFacade.findByDynamicFinderAsVO(findWrapperUsuario);

            Element usuarios = new Element("usuarios");

            for (DynamicVO usuarioVO : usuariosVO) {
                Element usuario = new Element("usuario");
                if (ehArvore) {
                    // Example: code 12 with NOMEUSU "ANA" gives DESCRICAO "12 - ANA"; a null name
                    // gives "12 - ", and a null code prints as 0.
                    usuario.setAttribute("DESCRICAO", usuarioVO.asBigDecimalOrZero("CODUSU") + " - " + StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSU")));
                    usuario.setAttribute("CODUSU", usuarioVO.asBigDecimalOrZero("CODUSU").toString());
                } else {
                    XMLUtils.addContentElement(usuario, "CODUSU", usuarioVO.getProperty("CODUSU"));
                    XMLUtils.addContentElement(usuario, "NOMEUSU", usuarioVO.getProperty("NOMEUSU"));
                }

                usuarios.addContent(usuario);
            }

            ctx.getBodyElement().addContent(usuarios);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Quick search by the text attribute. A missing criterio or empty text returns early with
     * nothing added to the body. Numeric text matches the user code or names containing that
     * number; any other text matches names containing it. Only users whose access-limit date is
     * still ahead are returned, ordered by code.
     */
    public void getUsuariosByFilter(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = ctx.getRequestBody().getChild("criterio");
            String text = null;

            if (criterio != null) {
                text = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(criterio, "text"));
            }

            if (text == null) {
                return;
            }

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            String where;
            String nomeUsuLike = null;

            // new BigDecimal decides the branch. The parsed value is placed into the query text,
            // so "007" becomes 7 and yields CODUSU = '7' or NOMEUSU containing 7. Text such as
            // "ana" throws NumberFormatException and is bound as the parameter "%ana%" instead.
            try {
                // Procura se o texto informado é número, e conprocura pelo código do usuário
                where = "(this.CODUSU = '" + new BigDecimal(text) + "'" + " or this.NOMEUSU LIKE '%" + new BigDecimal(text) + "%')";

            } catch (NumberFormatException e) {
                // Procura se o texto informado é letra e procura pelo nome do usuário
                where = "this.NOMEUSU LIKE ?";
                // nomeUsuLike stays null on the numeric path; that null later decides how many
                // parameters are bound.
                nomeUsuLike = "%" + text + "%";
            }

            where += " AND (this.DTLIMACESSO IS NULL or this.DTLIMACESSO > ?) ";

            Timestamp hoje = new java.sql.Timestamp(TimeUtils.getToday());
            // The access-limit placeholder is always the last one. The parameter arrays are
            // therefore {today} for numeric text and {"%text%", today} for names.
            Object[] finderParams = nomeUsuLike == null ? new Object[]{hoje} : new Object[]{nomeUsuLike, hoje};

            FinderWrapper finderUsuario = new FinderWrapper("Usuario", where, finderParams);
            finderUsuario.setOrderBy("this.CODUSU");
            finderUsuario.setMaxResults(-1);

            Collection<DynamicVO> usuariosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderUsuario);
            Element usuarios = new Element("usuarios");
            // Unlike getUsuarios, the root carries its own DESCRICAO, and entry descriptions use
            // "-" without spaces, e.g. "12-ANA".
            usuarios.setAttribute("DESCRICAO", "Usuários");

            for (DynamicVO usuarioVO : usuariosVO) {
                Element usuario = new Element("usuario");
                usuario.setAttribute("DESCRICAO", usuarioVO.asBigDecimalOrZero("CODUSU") + "-" + StringUtils.getNullAsEmpty(usuarioVO.asString("NOMEUSU")));
                usuario.setAttribute("CODUSU", usuarioVO.asBigDecimalOrZero("CODUSU").toString());

                usuarios.addContent(usuario);
            }

            ctx.getBodyElement().addContent(usuarios);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Runs an agenda synchronization for the logged user and reports the outcome in an info
     * element. A failed run is tolerated only for accounts with service "M". The session timeout
     * is turned off for the call, and the account row is read by primary key, so a user without a
     * ContaSincAgenda row fails before any sync.
     */
    public void sincronizarAgenda(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            hnd.setCanTimeout(false);

            BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

            PersistentLocalEntity contaSincEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ContaSincAgenda", new Object[]{codUsu});

            Element info = new Element("info");

            try {
                // The JapeSession handle is passed in so the synchronizer works inside the session
                // opened here.
                SincronizadorAgendaUtil.sincronizarAgenda(contaSincEntity, true, hnd);
            } catch (Exception e) {
                // The account is read again after the failure, rather than reusing
                // contaSincEntity, to get current SINCAGENDA and SINCSTATUS values.
                DynamicVO contaSincVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaSincAgenda", new Object[]{codUsu});

                // A falha só é tolerada para contas sincronizadas pelo serviço "M"; nesse caso o status é devolvido

                if (!"M".equals(contaSincVO.asString("SINCAGENDA"))) {
                    // For any service other than "M" the original exception is rethrown and then
                    // wrapped by MGEModelException.throwMe in the outer catch.
                    throw e;
                } else {
                    String sincStatus = contaSincVO.asString("SINCSTATUS");
                    // For an "M" account, a status other than "S" is copied into the reply; an "S"
                    // status adds nothing at this point.
                    if (!"S".equalsIgnoreCase(sincStatus))
                    info.setAttribute("SINCSTATUS", sincStatus);
                }
            }

            // This check runs whether or not the sync call threw. A stale synchronization always
            // ends the call with error CORE_E05549.
            if (!SincronizadorAgendaUtil.sincronizacaoEmDia(codUsu)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05549", new IllegalStateException("Não estamos conseguindo sincronizar sua agenda. Certifique-se de que os dados de sua credencial, está correto ou se o servidor onde se encontra o Gestor-W possui acesso a internet."));
            }

            // A third read picks up the last-sync timestamp and status as they stand after the
            // run.
            DynamicVO contaSincVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaSincAgenda", new Object[]{codUsu});

            Timestamp dhUltimaSinc = contaSincVO.asTimestamp("DHULTSINCAGENDA");

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // ULTIMASINC is written for every non-"M" account and for "M" accounts with status
            // "S", in dd/MM/yyyy HH:mm:ss form. Any other "M" account gets SINCSTATUS "N".
            if (!"M".equals(contaSincVO.asString("SINCAGENDA")) || "S".equalsIgnoreCase(contaSincVO.asString("SINCSTATUS"))) {
                info.setAttribute("ULTIMASINC", sdf.format(dhUltimaSinc));
            } else {
            	info.setAttribute("SINCSTATUS", "N");
            }

            ctx.getBodyElement().addContent(info);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Like getUsuarios, but with an optional CODGROUP filter. It does not exclude user 0, applies
     * no ordering and always returns CODUSU and NOMEUSU child elements.
     */
    public void getUsuariosPorGrupo(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");

            BigDecimal codgroup = XMLUtils.getAttributeAsBigDecimal(criterio, "CODGROUP");
            BigDecimal codUsuBase = XMLUtils.getAttributeAsBigDecimal(criterio, "CODUSUBASE");
            String usaUsuLogado = XMLUtils.getAttributeAsString(criterio, "USARUSULOGADO");
            Collection<Object> params = new ArrayList<Object>();
            StringBuffer where = new StringBuffer();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Não trazer os usuários já desativados por data do sistema.
            where.append(" (this.DTLIMACESSO IS NULL or this.DTLIMACESSO > ?) ");
            params.add(new java.sql.Timestamp(TimeUtils.getToday()));

            // Placeholders and params are appended in step, giving the order today, group code
            // (when given), base user (when given).
            if (codgroup != null) {
                where.append(" AND this.CODGRUPO = ? ");
                params.add(codgroup);
            }

            if ("true".equalsIgnoreCase(usaUsuLogado)) {
                codUsuBase = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            }

            if (codUsuBase != null) {
                where.append(" AND this.CODUSU != ? ");
                params.add(codUsuBase);
            }

            FinderWrapper findWrapperUsuario = new FinderWrapper("Usuario", where.toString(), params.toArray());
            findWrapperUsuario.setMaxResults(-1);

            Collection<DynamicVO> usuariosVO = dwfEntityFacade.findByDynamicFinderAsVO(findWrapperUsuario);

            Element usuarios = new Element("usuarios");

            for (DynamicVO usuarioVO : usuariosVO) {
                Element usuario = new Element("usuario");

                XMLUtils.addContentElement(usuario, "CODUSU", usuarioVO.getProperty("CODUSU"));
                XMLUtils.addContentElement(usuario, "NOMEUSU", usuarioVO.getProperty("NOMEUSU"));

                usuarios.addContent(usuario);
            }

            ctx.getBodyElement().addContent(usuarios);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Writes the logged user's code and group as attributes straight from the authentication info;
     * no entity is read even though a session is opened.
     */
    public void getInformacoesUsuarioLogado(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            AuthenticationInfo info = (AuthenticationInfo) ctx.getAutentication();

            Element usuarioElem = new Element("usuario");

            XMLUtils.setAttibuteValue(usuarioElem, "codusu", info.getUserID());
            XMLUtils.setAttibuteValue(usuarioElem, "codgrupo", info.getGroupID());

            ctx.getBodyElement().addContent(usuarioElem);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Checks another user's credentials, for example when a manager must approve a step.
     * AuthorizationHelper authenticates the user and password, then the manager types of that user
     * are looked up. Success adds nothing to the body; failure of either step raises an error.
     */
    public void validarSenhaGerente(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String usuario = XMLUtils.getRequiredAttributeAsString(params, "usuario");
            String senha = XMLUtils.getRequiredAttributeAsString(params, "senha");

            String gerenteCaixa = XMLUtils.getAttributeAsString(params, "gerenteCaixa");
            String gerenteEstoque = XMLUtils.getAttributeAsString(params, "gerenteEstoque");

            // gerenteCaixa and gerenteEstoque default to "N" when missing or empty, which turns
            // off their checks.
            if (StringUtils.getEmptyAsNull(gerenteCaixa) == null) {
                gerenteCaixa = "N";
            }

            if (StringUtils.getEmptyAsNull(gerenteEstoque) == null) {
                gerenteEstoque = "N";
            }

            UsuarioVO usuarioVO = AuthorizationHelper.getUserAuthenticate(usuario, senha);

            String tiposDeGerente = UsuarioUtil.getTiposDeGerente(usuarioVO.getCODUSU());

            // The flags are compared case-sensitively with "S". Stock approval needs an "E" in the
            // types string and cashier approval a "Y". For example, gerenteEstoque "S" with types
            // "Y" throws CORE_E05550, and with both flags "N" only authentication can fail.
            if (((gerenteEstoque.equals("S") && tiposDeGerente.indexOf("E") < 0)) || (gerenteCaixa.equals("S") && tiposDeGerente.indexOf("Y") < 0)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E05550", new Exception("Usuário não autorizado!"));
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Removes login blocks for one user via ValidadorLogin.desbloquearUsuario. It replies with
     * acesso true and the user's name. The user is loaded first, so an unknown codUsu fails before
     * any unblock.
     */
    public void removeBloqueiosAcesso(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            Element usuario = XMLUtils.getRequiredChild(ctx.getRequestBody(), "usuario");
            BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(usuario, "codUsu");

            PersistentLocalEntity usuarioEntity = dwfFacade.findEntityByPrimaryKey("Usuario", new Object[]{codUsu});

            DynamicVO usuarioVO = (DynamicVO) usuarioEntity.getValueObject();

            // The code passed on is taken from the loaded row, which matches the requested one
            // once the primary-key lookup has succeeded.
            ValidadorLogin.desbloquearUsuario(usuarioVO.asBigDecimal("CODUSU"));

            Element elementUsuario = new Element("usuario");
            XMLUtils.setAttibuteValue(elementUsuario, "acesso", true);
            XMLUtils.setAttibuteValue(elementUsuario, "nome", usuarioVO.asString("NOMEUSU"));
            ctx.getBodyElement().addContent(elementUsuario);

        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Tells whether a business partner is flagged as a user. The reply is a usuario element
     * holding the partner's USUARIO column, or "N" when no Parceiro row has that code.
     */
    public void parceiroEstaMarcadoComoUsuario(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(element, "codParc");

            try {
                DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro", codParc);

                XMLUtils.addContentElement(ctx.getBodyElement(), "usuario", vo.asString("USUARIO"));

            } catch (FinderException ignore) {
                // A missing partner is answered, not reported as an error; any other exception
                // still reaches the outer catch.
                XMLUtils.addContentElement(ctx.getBodyElement(), "usuario", "N");
            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Copies the source user's release limits that have CODGRU 0 to the destination user. A limit
     * is created only when the destination has no row with key (destination, 0, EVENTO); existing
     * destination limits are kept unchanged. For example, with source events 1 and 2 and a
     * destination that already has 2, only event 1 is created.
     */
    public void copiarLimiteDeLiberacao(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();

            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codUsuOrig = XMLUtils.getAttributeAsBigDecimal(element, "codUsuOrigem");
            BigDecimal codUsuDest = XMLUtils.getAttributeAsBigDecimal(element, "codUsuDestino");

            Collection liberacoes = entity.findByDynamicFinder(new FinderWrapper("LimiteLiberacao", "this.CODUSU = ? AND this.CODGRU = 0", codUsuOrig));

            for (Iterator iterator = liberacoes.iterator(); iterator.hasNext();) {
                PersistentLocalEntity percLiberacoes = (PersistentLocalEntity) iterator.next();
                DynamicVO voLiberacoes = (DynamicVO) percLiberacoes.getValueObject();
                // The source row's value object is reused as the template for the new row, with
                // CODUSU switched to the destination before the existence check and the create.
                voLiberacoes.setProperty("CODUSU", codUsuDest);

                try {
                    entity.findEntityByPrimaryKey("LimiteLiberacao", new Object[]{codUsuDest, BigDecimalUtil.valueOf(0L), voLiberacoes.asBigDecimal("EVENTO")});

                } catch (FinderException e) {
                    entity.createEntity("LimiteLiberacao", (EntityVO) voLiberacoes);
                }
            }

        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Adds the logged user's PERMEXPREL column value as plain text content of the response body.
     */
    public void usuarioLogadoPodeExportarPDF(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            BigDecimal userId = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            DynamicVO userVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", userId);

            ctx.getBodyElement().addContent(userVO.asString("PERMEXPREL"));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Restores operation-type restrictions of kind "U" (per user). It deletes live RestricaoTop
     * rows whose CODCOLREST is one of the target users, then recreates every "U" row of
     * RestricaoTopBK for the NUNICO and deletes each backup after copying.
     */
    private void restaurarExcecaoRestricaoTOP(Collection<DynamicVO> usuarios, BigDecimal nunico) throws Exception {
        EntityFacadeFactory entityFacadeFactory = new EntityFacadeFactory();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderForRemove = null;
        FinderWrapper finderWrapper = null;

        for (DynamicVO usuario : usuarios) {
            // CODCOLREST carries the user code for "U" restrictions, which is why the user's
            // CODUSU is bound to it.
            finderForRemove = new FinderWrapper("RestricaoTop", "this.TIPREST = 'U' AND this.CODCOLREST = ?", new Object[]{usuario.getProperty("CODUSU")});
            finderForRemove.setMaxResults(-1);
            dwfEntityFacade.removeByCriteria(finderForRemove);
        }

        finderWrapper = new FinderWrapper("RestricaoTopBK", "this.TIPREST = 'U' AND this.NUNICO = ?", new Object[]{nunico});
        finderWrapper.setMaxResults(-1);

        Collection<PersistentLocalEntity> restricoesUsuList = dwfEntityFacade.findByDynamicFinder(finderWrapper);

        for (PersistentLocalEntity restricoesUsuBK : restricoesUsuList) {
            DynamicVO restricoesUsuBKVO = (DynamicVO) restricoesUsuBK.getValueObject();
            DynamicVO restricoesUsuDestVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RestricaoTop");

            restricoesUsuDestVO.setProperty("CODTIPOPER", restricoesUsuBKVO.getProperty("CODTIPOPER"));
            restricoesUsuDestVO.setProperty("TIPREST", restricoesUsuBKVO.getProperty("TIPREST"));
            restricoesUsuDestVO.setProperty("CODCOLREST", restricoesUsuBKVO.getProperty("CODCOLREST"));
            restricoesUsuDestVO.setProperty("SERIE", restricoesUsuBKVO.getProperty("SERIE"));
            restricoesUsuDestVO.setProperty("RESTRICAO", restricoesUsuBKVO.getProperty("RESTRICAO"));

            dwfEntityFacade.createEntity("RestricaoTop", (EntityVO) restricoesUsuDestVO);

            restricoesUsuBK.remove();
        }
    }

    /**
     * Copies user-to-user relationships from usuarioOrigem to usuarioDestino in both directions,
     * since the origin may sit on either side of a row. Unless manterRelacionamentos is "S", all
     * of the destination's existing relationships on either side are deleted first. Rows that
     * already exist or that would relate a user to itself are not created.
     */
    public void copiarRelacionamentosUsuario(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element relacionamentoElement = ctx.getRequestBody().getChild("params");
            
            BigDecimal usuarioOrigem = XMLUtils.getAttributeAsBigDecimal(relacionamentoElement, "usuarioOrigem");
            BigDecimal usuarioDestino = XMLUtils.getAttributeAsBigDecimal(relacionamentoElement, "usuarioDestino");
            // Only the exact value "S" keeps the destination's relationships; any other value, or
            // a missing attribute, removes them.
            boolean manterRelacionamentos = "S".equals(XMLUtils.getAttributeAsString(relacionamentoElement, "manterRelacionamentos"));
            
            String where = "(this.CODUSU = ? OR this.CODUSUREL = ?)";
            FinderWrapper finderWrapperRemove;
            
            if (!manterRelacionamentos) {
                finderWrapperRemove = new FinderWrapper("RelacionamentoUsuario", where, new Object[]{usuarioDestino, usuarioDestino});
                dwfEntityFacade.removeByCriteria(finderWrapperRemove);
            }
            
            // Both placeholders take the origin code, so rows where the origin is the user and
            // rows where it is the related user are both returned.
            FinderWrapper finderWrapper = new FinderWrapper("RelacionamentoUsuario", where, new Object[]{usuarioOrigem, usuarioOrigem});
            Collection<DynamicVO> relacionamentosUsuOrigem = (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);
            DynamicVO novoRelacionamentoVO;
            
            for(DynamicVO relacionamentoVO : relacionamentosUsuOrigem) {
                BigDecimal codUsu = relacionamentoVO.asBigDecimal("CODUSU");
                BigDecimal codUsuRel = relacionamentoVO.asBigDecimal("CODUSUREL");
                String tipo = relacionamentoVO.asString("TIPO");
                
                // Only one side is swapped. Example with origin 5 and destination 9: (5, T, 7)
                // becomes (9, T, 7), and (7, T, 5) becomes (7, T, 9). A row (5, T, 5) changes only
                // CODUSU and becomes (9, T, 5).
                if (codUsu.compareTo(usuarioOrigem) == 0) {
                    codUsu = usuarioDestino;
                } else if (codUsuRel.compareTo(usuarioOrigem) == 0) {
                    codUsuRel = usuarioDestino;
                }

                try {
                    // A successful lookup means the relationship (CODUSU, TIPO, CODUSUREL) already
                    // exists and nothing is written; FinderException is the signal to create it.
                    dwfEntityFacade.findEntityByPrimaryKey("RelacionamentoUsuario", new Object[]{codUsu, tipo, codUsuRel});
                } catch (FinderException e) {
                    // Skips self-relationships, e.g. origin row (5, T, 9) copied to destination 9
                    // would give (9, T, 9).
                    if (codUsu.compareTo(codUsuRel) != 0) {
                        novoRelacionamentoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RelacionamentoUsuario");
                        novoRelacionamentoVO.setProperty("CODUSU", codUsu);
                        novoRelacionamentoVO.setProperty("CODUSUREL", codUsuRel);
                        novoRelacionamentoVO.setProperty("TIPO", tipo);
                        dwfEntityFacade.createEntity("RelacionamentoUsuario", (EntityVO) novoRelacionamentoVO);
                    }
                }
            }
        } catch (Exception e) {
            throwExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Reports the state of the logged user's agenda synchronization without running one. A missing
     * account row is tolerated and answered with an error message. The service code comes from the
     * servico parameter, or from the account's SINCAGENDA when that parameter is empty. A service
     * other than "G" or "M" yields an empty msg element.
     */
    public void getUltModificacaoAgenda(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();
            
            DynamicVO contaSincVO = null;
            String servicoSincronizacao = null;
            boolean validarUltimaSincronizacao = false;
            
            BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
            
            Element paramElem = ctx.getRequestBody().getChild("param");
            
            if (paramElem != null) {
                servicoSincronizacao = XMLUtils.getAttributeAsString(paramElem, "servico");
                // validarUltimaSinc only matters for service "G"; without a param element it stays
                // false.
                validarUltimaSincronizacao = XMLUtils.getAttributeAsBoolean(paramElem, "validarUltimaSinc");
            }
            
            try {
                contaSincVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaSincAgenda", new Object[]{codUsu});
            } catch (FinderException ignore) {}
            
            // A servico sent in the request takes precedence over the stored SINCAGENDA, but the
            // account row must still exist for any status to be reported.
            if (StringUtils.isEmpty(servicoSincronizacao) && contaSincVO != null) {
                servicoSincronizacao = contaSincVO.asString("SINCAGENDA");
            }
            
            Element msg = new Element("msg");
            
            if (contaSincVO == null) {
                msg.addContent("Serviço de sincronização desconhecido!");
                msg.setAttribute("erro", "true");
            } else if ("G".equals(servicoSincronizacao)) {
                // The up-to-date check runs only when requested; otherwise "G" always reports
                // success.
                if (validarUltimaSincronizacao && !SincronizadorAgendaUtil.sincronizacaoEmDia(codUsu)) {
                    msg.addContent("Não estamos conseguindo sincronizar sua agenda. Certifique-se de que os dados de suas credenciais, estão corretos ou se o servidor onde se encontra o Gestor-W possui acesso a internet.");
                    msg.setAttribute("warning", "true");
                } else {
                    msg.addContent("Conexão realizada com sucesso!");
                    Timestamp dhUltimaSinc = contaSincVO.asTimestamp("DHULTSINCAGENDA");
                    
                    // The last-sync time is optional here; when DHULTSINCAGENDA is null the
                    // success message goes out without ULTIMASINC.
                    if (dhUltimaSinc != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        msg.setAttribute("ULTIMASINC", sdf.format(dhUltimaSinc));
                    }
                }
            } else if ("M".equals(servicoSincronizacao)) {
                String sincStatus = contaSincVO.asString("SINCSTATUS");

                // For "M" the stored SINCSTATUS decides: "S" (any case) reports the last sync
                // time, any other non-null status is passed back as is, and a null status asks the
                // user to synchronize again.
                if ("S".equalsIgnoreCase(sincStatus)) {
                    Timestamp dhUltimaSinc = contaSincVO.asTimestamp("DHULTSINCAGENDA");
                    if (dhUltimaSinc != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        msg.setAttribute("ULTIMASINC", sdf.format(dhUltimaSinc));
                    }
                } else if (sincStatus != null) {
                    msg.setAttribute("SINCSTATUS", sincStatus);
                } else {
                    msg.addContent("Não há registro da sua última sincronização com a agenda do office. Sincronize novamente!");
                    msg.setAttribute("warning", "true");
                }
            }

            ctx.getBodyElement().addContent(msg);
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            } finally {
                JapeSession.close(hnd);
            }
        }

    /**
     * Returns the logged user's EMAIL and CPF as a JSON object inside a CDATA json element, with
     * nulls turned into empty strings, e.g. {"email":"","cpf":""} when both are unset. The facade
     * is obtained before the session is opened.
     */
    public void getUserCredentialEvo(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            hnd = JapeSession.open();

            AuthenticationInfo info = (AuthenticationInfo) ctx.getAutentication();
            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{info.getUserID()});

            String email = StringUtils.getNullAsEmpty(usuarioVO.asString("EMAIL"));
            String cpf = StringUtils.getNullAsEmpty(usuarioVO.asString("CPF"));

            JsonObject jsonCredential = new JsonObject();
            jsonCredential.addProperty("email", email);
            jsonCredential.addProperty("cpf", cpf);

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonCredential);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Updates the logged user's email and CPF in the Usuario row and in the authentication info,
     * marks the credential screen as no longer shown through the SHOWCREDEVO parameter, and stores
     * the updated info in the HTTP session. On failure the transaction is marked rollback-only
     * before the error is rethrown.
     */
    public void setUserCredentialEvo(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            AuthenticationInfo info = (AuthenticationInfo) ctx.getAutentication();
            PersistentLocalEntity usuDestEntity = dwfEntityFacade.findEntityByPrimaryKey("Usuario", new Object[]{info.getUserID()});

            DynamicVO usuDestVO = (DynamicVO) usuDestEntity.getValueObject();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            String email = XMLUtils.getAttributeAsString(params, "email");
            String cpf = XMLUtils.getAttributeAsString(params, "cpf");

            // An attribute that comes back null leaves both the column and the session info
            // unchanged, so a request can update just one of the two fields.
            if (email != null) {
                usuDestVO.setProperty("EMAIL", email);
                info.setEmail(email);
            }
            
            if (cpf != null) {
                usuDestVO.setProperty("CPF", cpf);
                info.setCpf(cpf);
            }

            
            
            // The session property is set before setValueObject so it is already in place while
            // the Usuario update is written.
            JapeSession.putProperty("login.unico.credencial.evo", Boolean.TRUE);
            usuDestEntity.setValueObject((EntityVO) usuDestVO);

            // Stored per user as a logical ("L") parameter keyed by SHOWCREDEVO and the user code,
            // with value "N".
            saveParameters("SHOWCREDEVO", "Mostrar tela de credenciais do Om?", "N", info.getUserID(), "L");
            
            ctx.getHttpRequest().getSession().setAttribute("usuarioLogado", info);//Persistência de dados da sessão do usuário enquanto a mesma estiver ativa
            
        } catch (Exception e) {
        	context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Lists the CPF of every user that has a non-blank CPF and an access limit that is null or
     * after TimeUtils.getNow. The result is returned as the JSON response {"ids": [...]}. It uses
     * native SQL on TSIUSU instead of the entity finders used elsewhere.
     */
    public void getUniversidadeIds(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT USU.CPF ");
            sql.appendSql(" FROM TSIUSU USU ");
            sql.appendSql(" WHERE ");
            // Under SQL rules a null CPF makes length(trim(...)) null, so the comparison is not
            // true and the row is dropped along with blank ones.
            sql.appendSql(" 	length(trim(USU.CPF)) > 0 AND ");
            sql.appendSql(" 	(USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO > :NOW) ");

            // This uses the current instant, not the start-of-day value from TimeUtils.getToday
            // used by the user list services.
            sql.setNamedParameter("NOW", TimeUtils.getNow());

            ResultSet rs = sql.executeQuery();

            List<String> cpfList = new ArrayList<>();

            while (rs.next()) {
                cpfList.add(rs.getString(1));
            }

            Gson gson = new Gson();

            // The TypeToken fixes the element type so Gson emits a JSON array of strings under
            // "ids".
            JsonElement jsonUniIdsArray = gson.toJsonTree(cpfList, new TypeToken<List<String>>() {}.getType());

            JsonObject jsonUni = new JsonObject();
            jsonUni.add("ids", jsonUniIdsArray);

            ctx.setJsonResponse(jsonUni);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Same shape as getUniversidadeIds, but it returns ACCOUNTID values of active users that have
     * both an account id and an account token. The token itself is never selected.
     */
    public void getUniversidadeAccountIds(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();

            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT USU.ACCOUNTID ");
            sql.appendSql(" FROM TSIUSU USU ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" 	USU.ACCOUNTID IS NOT NULL AND ACCOUNTTOKEN IS NOT NULL AND ");
            sql.appendSql(" 	(USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO > :NOW) ");

            sql.setNamedParameter("NOW", TimeUtils.getNow());

            ResultSet rs = sql.executeQuery();

            List<String> accountIdList = new ArrayList<>();

            while (rs.next()) {
                accountIdList.add(rs.getString(1));
            }

            Gson gson = new Gson();
            JsonElement jsonUniIdsArray = gson.toJsonTree(accountIdList, new TypeToken<List<String>>() {
            }.getType());

            JsonObject jsonUni = new JsonObject();
            jsonUni.add("ids", jsonUniIdsArray);

            ctx.setJsonResponse(jsonUni);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns, as a JSON array inside a CDATA json element, the names of the four fixed profile
     * columns that hold "S" for the logged user, in the listed order. For example, GESTOR "S",
     * OPERACIONAL "S" and the others null or "N" give ["GESTOR","OPERACIONAL"].
     */
    public void getPerfis(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            hnd = JapeSession.open();

            AuthenticationInfo info = (AuthenticationInfo) ctx.getAutentication();
            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{info.getUserID()});
            String[] perfisPadrao = {"GESTOR", "IMPLANTADOR", "OPERACIONAL", "PROPRIETARIO"};
            ArrayList<String> perfis = new ArrayList<>();

            for (String perfil : perfisPadrao) {
                // The profile name doubles as the column name; a null column becomes empty and so
                // is never counted.
                String hasPerfil = StringUtils.getNullAsEmpty(usuarioVO.asString(perfil));
                if ("S".equals(hasPerfil)) {
                    perfis.add(perfil);
                }
            }

            XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(perfis));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Creates or replaces the token of a user. The token is the user code followed by the current
     * time formatted as ddMMyyHHmm. With no UsuarioToken row one is created; otherwise the first
     * row found is updated. On failure the transaction is marked rollback-only.
     */
    public void gerarTokenWms(ServiceContext ctx) throws MGEModelException {
        SessionHandle hnd = null;
        
        try {
            hnd = JapeSession.open();
            
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(params, "codUsu");
            Collection<PersistentLocalEntity> tokens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("UsuarioToken", "this.CODUSU = ?", new Object[]{codUsu}));
            SimpleDateFormat ddMMyyHHmm = new SimpleDateFormat("ddMMyyHHmm");
            
            // User 0 gets no prefix, so its token is just the ten time digits, while user 15 gets
            // "15" plus those ten digits. Two calls within the same minute produce the same token.
            String usuario = codUsu.intValue() == 0 ? "" : codUsu.toString();
            String novoToken = usuario + ddMMyyHHmm.format(TimeUtils.getNow());
            
            if (tokens.size() == 0){
                DynamicVO usuarioTokenVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("UsuarioToken");
                usuarioTokenVO.setProperty("CODUSU", codUsu);
                usuarioTokenVO.setProperty("TOKEN", novoToken);
                dwfEntityFacade.createEntity("UsuarioToken", (EntityVO) usuarioTokenVO);
            }else{
                PersistentLocalEntity persistent = tokens.iterator().next();
                DynamicVO usuarioTokenVO = (DynamicVO) persistent.getValueObject();
                usuarioTokenVO.setProperty("TOKEN", novoToken);
                persistent.setValueObject((EntityVO) usuarioTokenVO);
            }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Upserts a per-user system parameter keyed by chave and codUsu. An existing row gets only its
     * value changed, keeping its description and type. A missing row, signalled by
     * FinderException, is created with key, description, type and value.
     */
    private void saveParameters(String chave, String description, String value, BigDecimal codUsu, String type) throws Exception {
        ParametroSistemaVO vo = null;
        PersistentLocalEntity param = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    
        try {
        	EntityPrimaryKey paramKey = new EntityPrimaryKey(new Object[] { chave, codUsu });
	        param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", paramKey);
	    	DynamicVO voDyn = (DynamicVO) param.getValueObject();
	        // The dynamic value object is wrapped in the typed ParametroSistemaVO interface so
	        // setValueParamByType can use the typed setters.
	        vo = (ParametroSistemaVO) voDyn.wrapInterface(ParametroSistemaVO.class);
	        setValueParamByType(vo, type, value);
	        param.setValueObject(vo);
        } catch (FinderException ignored) {	
        	vo = (ParametroSistemaVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema",ParametroSistemaVO.class);
        	vo.setCHAVE(chave);
        	vo.setDESCRICAO(description);
        	vo.setTIPO(type);
        	vo.setCODUSU(codUsu);
        	setValueParamByType(vo, type, value);
	    	dwfEntityFacade.createEntity("ParametroSistema", vo);	
        }
    }
    
	/**
	 * Writes value into the column matching the type letter: "L" LOGICO and "T" TEXTO as text, "I"
	 * and "C" INTEGER, "F" NUMDEC, and "D" DATA parsed as dd/MM/yyyy HH:mm:ss. An unknown letter
	 * writes nothing.
	 */
	private void setValueParamByType(ParametroSistemaVO vo, String type, String value) throws Exception {
		// An empty value is turned into null first, so "" with type "I" stores a null INTEIRO
		// instead of failing to parse.
		value = StringUtils.getEmptyAsNull(value);
		if ("L".equals(type))
			vo.setLOGICO(value);
		else if ("I".equals(type))
			vo.setINTEIRO(value == null ? null : BigDecimalUtil.valueOf(value));
		else if ("D".equals(type))
			vo.setDATA(value == null ? null : new Timestamp(TimeUtils.toDate(value, "dd/MM/yyyy HH:mm:ss")));
		else if ("T".equals(type))
			vo.setTEXTO(value);
		else if ("F".equals(type))
			vo.setNUMDEC(value == null ? null : BigDecimalUtil.valueOf(value));
		else if ("C".equals(type))
			vo.setINTEIRO(value == null ? null : BigDecimalUtil.valueOf(value));
	}
}
