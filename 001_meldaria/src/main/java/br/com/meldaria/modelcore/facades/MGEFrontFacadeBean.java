package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.CRUDRow;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.DWFDataSet;
import br.com.meldaria.modelcore.util.DWFVirtualDatasource;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.LoginConfiguration;
import br.com.meldaria.modelcore.util.LoginOption;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEModelModule;
import br.com.meldaria.modelcore.util.MGEModuleEJBProxy;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.SystemMenuBuilder;
import br.com.meldaria.modelcore.util.SystemMenuInfo;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.modelcore.util.ValidadorLogin;
import br.com.meldaria.modelcore.util.ValidadorSenha;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.MGEAcesso;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * A classe MGEFrontFacadeBean é uma classe bean do tipo SessionBean. Nos métodos que alteram dados,
 * em caso de erro a transação é marcada para rollback (setRollbackOnly) antes de relançar a exceção.
 *
 * @see MGEFrontFacade
 */

public abstract class MGEFrontFacadeBean implements SessionBean {
    private AuthenticationInfo authInfo;
    private EJBContext         ejbContext;
    private EntityFacade       coreEntityFacade;

    /**
     * Para referência(ao invés de utilizar sempre novo no method)
     */
    private transient InitialContext jndiContext;
    private                              Map                managedModules    = new HashMap();
    /**
     * Altera a senha do usuário com o codigo especificado.
     */
    public void alterarSenhaUsuario(BigDecimal codUsu, String senhaAtual,
                                    String novaSenha, boolean ehPrimeiroAcesso) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            UsuarioUtil.alterarSenhaUsuario(codUsu, senhaAtual, novaSenha);
            authInfo.setAlteraSenha(false);
		} catch (Throwable e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Usado para verificar a permissão do PC no caso de um usuário que obriga login apenas em
     * computadores de confiança.
     */
    public void registrarPC(String infoPC) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            final UsuarioVO usuVO = authInfo.getUsuVO();

            if (usuVO == null || !authInfo.isAcessoExigeLiberacao()) {
                // Sem usuário ou sem exigência de liberação no cadastro do usuário, o acesso é liberado.
                authInfo.setAcessoPCLiberado(true);
                return;
            }

            if (infoPC == null || infoPC.equals("null")) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01516",
                        new IllegalArgumentException("Informações sobre o computador utilizado estão inconsistentes."));
            }

            /* 2 - Obter o registro de uma liberação de acesso ao pc informado pelo usuário logado */
            /*     Nesta query podem aparecer mais de um registro: o cadastrado pelo usuário trazendo*/
            /*     o status Pendente e o cadastrado pelo adm marcando o ok */
            infoPC = new String(Base64Impl.decode(infoPC));
            final MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] textoMD5 = md.digest(infoPC.getBytes("ISO-8859-1"));
            infoPC = StringUtils.toHexString(textoMD5);
            authInfo.setInfoPC(infoPC);

            Collection<DynamicVO> pcsSolicitadosPeloUsuario = dwfEntityFacade.findByDynamicFinderAsVO(
                    new FinderWrapper("LiberacaoAcessoPC", "this.PCSOLIC = ? AND this.CODUSUSOLIC = ? AND "
                            + "(onlyDate(this.DTVALIDADE) >= ? OR this.DTVALIDADE IS NULL)",
                            new Object[]{infoPC, usuVO.getCODUSU(),
                                    new Timestamp(TimeUtils.clearTime(System.currentTimeMillis())),}));

            /* 3 - Obter o status das linhas do pc. a que for L tem acesso */
            for(DynamicVO itemLiberacao: pcsSolicitadosPeloUsuario) {
                String statusLiberacao = itemLiberacao.asString("STATUS");

                if (statusLiberacao.equalsIgnoreCase("P")) {
                    authInfo.setAcessoPCPendente(true);
                } else if (statusLiberacao.equalsIgnoreCase("L")) {
                    authInfo.setAcessoPCLiberado(true);
                    return;
                }
            }
        } catch (Throwable e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void alterarSenhaUsuario(BigDecimal codUsu, String senhaAtual,
                                    String novaSenha) throws MGEModelException {
        alterarSenhaUsuario(codUsu, senhaAtual, novaSenha, false);
    }

    /**
     * Altera a senha do usuário com do usuario logado.
     */
    public void alterarSenhaUsuarioLogado(String senhaAtual, String novaSenha)
            throws MGEModelException {
        alterarSenhaUsuario(authInfo.getUserID(), senhaAtual, novaSenha);
    }

    /**
     * Altera a senha do usuário com do usuario logado.
     */
    public void alterarSenhaUsuarioLogado(String senhaAtual, String novaSenha, boolean ehPrimeiroAcesso)
            throws MGEModelException {
        alterarSenhaUsuario(authInfo.getUserID(), senhaAtual, novaSenha, ehPrimeiroAcesso);
    }

    /**
     * Copia as configurações do usuário "codUsuOrigem" para os usuários da coleção "usuariosDestino" de acordo com o tipo
     * informado
     */
    public void copiarConfiguracoes(BigDecimal codUsuOrigem, Collection<BigDecimal> usuariosDestino, String tipoCopia)
            throws MGEModelException {
        try {
            UsuarioUtil.copiarConfiguracoes(codUsuOrigem, usuariosDestino, tipoCopia, null, null, null, null, null, null, null);
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        }
    }

    public void ejbCreate(String nomeUsuario, String senha, String hostName, String ip)
            throws CreateException, MGEModelException {
        ejbCreate(nomeUsuario, senha, hostName, ip, true);
    }

    /**
     * Método create que também é chamado pelo cliente usando o home para "Login".
     */
    public void ejbCreate(String nomeUsuario, String senha, String hostName, String ip, boolean validarSenha)
            throws CreateException, MGEModelException {
        ejbCreate(nomeUsuario, senha, hostName, ip, validarSenha, null);
    }

    /**
     * Método create que também é chamado pelo cliente usando o home para "Login".
     */
    public void ejbCreate(String nomeUsuario, String senha, String hostName, String ip, boolean validarSenha, String userAgent)
            throws CreateException, MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            jndiContext = new InitialContext();

            coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            hnd = JapeSession.open(nomeUsuario);

            // Usado nas verificacoes de SQL monitor e de DataSync do caixa.
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            /** PARÂMETROS DE ENTRADA PARA O VALIDADOR LOGIN **/
            ValidadorLogin.AcessoSistema acessoSistema = new ValidadorLogin.AcessoSistema();
            acessoSistema.setHostName(hostName);
            acessoSistema.setIp(ip);
            acessoSistema.setSenha(senha);
            acessoSistema.setNomeUsuario(nomeUsuario);
            acessoSistema.setUserAgent(userAgent);
            acessoSistema.setValidarSenha(validarSenha);

            /** Indica que o acesso é um login **/
            acessoSistema.setLogin(true);

            /** PROCESSA LOGIN **/
            AuthorizationHelper.LoginResult login = AuthorizationHelper.getUserAuthenticate(acessoSistema);

            UsuarioVO usuarioVO = login.getUsuarioVO();
            DynamicVO contatoVO = login.getContatoVO();


            StringBuffer authID = new StringBuffer();

            authID.append(System.currentTimeMillis())
                    .append(':')
                    .append(usuarioVO.getCODUSU())
                    .append(':')
                    .append(this.hashCode());

            authInfo = new AuthenticationInfo(usuarioVO.getNOMEUSU(), usuarioVO.getCODUSU(), usuarioVO.getCODGRUPO(),
                    new Integer(authID.toString().hashCode()));

            String locale = usuarioVO.getLOCALE();

            authInfo.setProperty("usuario.lsso", Boolean.toString(acessoSistema.isAutenticaLdap() && !validarSenha));
            authInfo.setProperty("usuario.ldap", Boolean.toString(acessoSistema.isAutenticaLdap()));
            authInfo.setCodigoAcesso(login.getCodigoAcesso());
            authInfo.setAcessoExigeLiberacao("S".equalsIgnoreCase(usuarioVO.getAPENASCOMPLIB()));
            authInfo.setIpRequest(ip);
            authInfo.setUsuVO(usuarioVO);
            authInfo.setCargaHoraria(usuarioVO.getCODCARGAACESSO());

            if (!I18nManager.localeSuportado(locale)) {
                locale = "pt_BR";
            }

            authInfo.setEmail(usuarioVO.getEMAIL());
            authInfo.setCpf(usuarioVO.getCPF());

            authInfo.setLocale(locale);

            if (contatoVO != null) {
                authInfo.setCodParc(contatoVO.asBigDecimal("CODPARC"));
                authInfo.setCodContato(contatoVO.asBigDecimal("CODCONTATO"));
                authInfo.setNomeContato(contatoVO.asString("NOMECONTATO"));
                authInfo.setNomeParceiro(contatoVO.asString("Parceiro.NOMEPARC"));
            }

            Timestamp dtUltimaSenha = usuarioVO.getDTULTIMASENHA();
            /* 1 - Se o campo estiver vazio, a senha nunca foi alterada e deve ser trocada */
            if (dtUltimaSenha == null) {
                authInfo.setAlteraSenha(true);
            }
            /* 2 - Determinar qual a data atual */
            else if (usuarioVO.getCODUSU().intValue() != 0 && !"S".equals(usuarioVO.getSENHANUNCAEXPIRA())) {
                BigDecimal tempoPrazoSenha = (BigDecimal) MGECoreParameter.getParameter("tmp.dias.expira.senha");
                Timestamp dtAgora = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
                /* 2.1 - Se a diferença for maior ou igual ao parâmetro de expiração -> ultrapassou*/
                if (tempoPrazoSenha.intValue() > 0 && TimeUtils.getDifference(dtUltimaSenha, dtAgora) >= tempoPrazoSenha.intValue()) {
                    authInfo.setAlteraSenha(true);
                }
                /* 2.1 - Caso contrário a senha atual ainda continua válida*/
                else {
                    authInfo.setAlteraSenha(false);
                }
            } else {
                // usuário 0 ou senha que nunca expira
                authInfo.setAlteraSenha(false);
            }

            if ("S".equals(usuarioVO.getCAIXA())) {
                boolean bloqMovContaPDV = ApplicationProfileManager.getInstance().isJivaW()
                        && MGECoreParameter.getParameterAsBoolean("mge.bloq.mov.conta.pdv")
                        && 	"S".equals(usuarioVO.getCAIXA())
                        && "S".equals(usuarioVO.getTEMECF())
                        && existsDataSync(jdbc);

                authInfo.setUserIsCaixa(true);
                authInfo.setCaixaAbertoSessaoAnterior(CaixaHelper.getVOCaixaAberto(usuarioVO.getCODUSU()) != null);
                authInfo.setBloqMovContaPDV(bloqMovContaPDV);
            } else {
                authInfo.setUserIsCaixa(false);
                authInfo.setCaixaAbertoSessaoAnterior(false);
                authInfo.setBloqMovContaPDV(false);
            }

            List adminUsers = ListBuilder.buildNumericListFromParameter(
                    (String) MGECoreParameter.getParameter("mge.administradores"));
            authInfo.setAdmin(adminUsers.contains(authInfo.getUserID()));
            Set<String> entidadesCertificadas = CentralCertificacaoUtils.getEntidadesCertificadas(usuarioVO.getCODUSU());
            if (entidadesCertificadas != null && !entidadesCertificadas.isEmpty()) {
                authInfo.setProperty("entidades.certificadas", entidadesCertificadas);
            }

            // Verifica o tempo que o usuário pode ficar sem finalizar uma sessão
            BigDecimal minutosFinalizaSession = usuarioVO.getMINUTOSFIN();

            if ("true".equalsIgnoreCase(System.getProperty("ignore.session.timeout"))) {
                minutosFinalizaSession = BigDecimal.valueOf(Integer.MAX_VALUE);
            }

            if (minutosFinalizaSession != null) {
                authInfo.setUserSessionTimeout(minutosFinalizaSession.intValue());
            }

            verificaMonitoramentoSql(authInfo, jdbc);
            ModelSessionManager.ModelSession modelSession = ModelSessionManager.getSingleton().getSession(
                    authInfo.getAuthenticationID());
            modelSession.putAttribute("CRUDRow", new CRUDRow());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private boolean existsDataSync(JdbcWrapper jdbc) throws MGEModelException {
        ResultSet rs = null;
        NativeSql sqlBuscaParam = null;
        try {
            sqlBuscaParam = new NativeSql(jdbc);
            rs = sqlBuscaParam.executeQuery("SELECT TEXTO FROM TSDPAR WHERE CHAVE = 'DATASYNCNOMENO'");
            if (rs.next()) {
                return !StringUtils.isEmpty(rs.getString("TEXTO"));
            }
            return false;
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            NativeSql.releaseResources(sqlBuscaParam);
        }
        return false;
    }

    private void verificaMonitoramentoSql(AuthenticationInfo auth, JdbcWrapper jdbc) throws Exception {
        NativeSql sqlBuscaUsuarioMonitorado = new NativeSql(jdbc);
        sqlBuscaUsuarioMonitorado.appendSql(" SELECT DTEXP ");
        sqlBuscaUsuarioMonitorado.appendSql("\tFROM TGFMNT ");
        sqlBuscaUsuarioMonitorado.appendSql(" WHERE ");
        sqlBuscaUsuarioMonitorado.appendSql(" \tCODUSU = :CODUSU AND");
        sqlBuscaUsuarioMonitorado.appendSql(" \t( DTEXP IS NULL OR DTEXP >= :DATA ) ");
        sqlBuscaUsuarioMonitorado.setNamedParameter("CODUSU", auth.getUserID());
        sqlBuscaUsuarioMonitorado.setNamedParameter("DATA", TimeUtils.clearTime(new Timestamp(System.currentTimeMillis())));
        ResultSet rs = sqlBuscaUsuarioMonitorado.executeQuery();
        auth.setSqlMonitorOn(rs.next());
        rs.close();
    }

    public void ejbRemove() throws EJBException, RemoteException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            Iterator ite = managedModules.entrySet().iterator();
            while (ite.hasNext()) {
                MGEModelModule obj = (MGEModelModule) ((Map.Entry) ite.next()).getValue();
                try {
                    obj.remove();
                } catch (Exception ignored) {
                    //não faz nada
                }
            }

            //Libera o dataset virtual para este usuário
            try {
                DWFVirtualDatasource.getSingleton().close(authInfo.getAuthenticationID().intValue());
            } catch (Exception ignored) {
                //não faz nada
            }

            //Libera o ModelSession do usuario
            try {
                ModelSessionManager.getSingleton().removeSession(authInfo.getAuthenticationID());
            } catch (Exception ignored) {
                //não faz nada
            }

            //Libera o DWFDataset virtual do usuário
            try {
                DWFDataSet.getSingleton().closeEntries(authInfo.getAuthenticationID());
            } catch (Exception ignored) {
                //não faz nada
            }

            //Libera o grupo de scripts BSH do usuário
            BSHScriptlet.getSharedInstance().cleanGroup(authInfo.getAuthenticationID());
        } catch (Exception e) {
            if (e instanceof EJBException) {
                throw (EJBException) e;
            } else {
                EJBException error = (EJBException) SKError.registry(TSLevel.ERROR, "CORE_E01517",
                        new EJBException(e.getMessage()));
                error.initCause(e);
                throw error;
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Obtem o objeto MGEAcesso com as informações de acesso do usuário para a opção
     * informada.
     */
    public MGEAcesso getAcessos(String idOpcao) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return MGEAuthorization.load(authInfo, idOpcao);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtém um mapa de MGEResourceAuthorization que contém todas as autorizações para um
     * ResourceID para um usuário específico. Isso permite que uma aplicação configure comportamentos dependendo
     * das autorizações que o usuário possui, como por exemplo:
     * - Habilitar ou desabilitar botões na interface do usuário para uma conexão específica
     * - Adicionar cláusulas a serem usadas para filtrar um conjunto de dados de acordo com as organizações
     * autorizadas
     *
     * @param userID ID do usuário a pesquisar as autorizações. Informe null para pesquisar as autorizações
     * para o usuário logado
     * @see MGEAuthorizationManager
     * @see MGEAuthorizationManager.MGEResourceAuthorization
     */
    public Map<String, MGEAuthorizationManager.MGEResourceAuthorization> getAllMGEResourceAuthorization(BigDecimal userID) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return MGEAuthorizationManager.getAllMGEResourceAuthorization(userID != null ? userID : getAuthenticationInfo().getUserID());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtém um mapa de MGEResourceAuthorization que contém todas as autorizações para um
     * ResourceID para o usuário logado. Isso permite que uma aplicação configure comportamentos
     * dependendo das autorizações que o usuário possui, como por exemplo:
     * - Habilitar ou desabilitar botões na interface do usuário para uma conexão específica
     * - Adicionar cláusulas a serem usadas para filtrar um conjunto de dados de acordo com as organizações
     * autorizadas
     *
     * @see MGEAuthorizationManager
     * @see MGEAuthorizationManager.MGEResourceAuthorization
     */
    public Map<String, MGEAuthorizationManager.MGEResourceAuthorization> getAllMGEResourceAuthorization() throws MGEModelException {
        return getAllMGEResourceAuthorization(null);
    }

    /**
     * Retorna o authenticationInfo para este usuário.
     */
    public AuthenticationInfo getAuthenticationInfo() throws MGEModelException {
        return authInfo;
    }

    /**
     * Dado o idConfig(completo) do acesso, obtem o valor na entidade ConfiguracaoRecurso.
     */
    public Element getConfigAsXML(String idConfig) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            jdbc.openSession();
            DynamicVO configVO = null;
            try {
                configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
                        new Object[]{idConfig, "T", authInfo.getUserID()});
			} catch (FinderException ignored) {
                // Tenta a configuração global (usuário 0)
                try {
                    configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso",
                            new Object[]{idConfig, "T", BigDecimal.ZERO});
				} catch (FinderException ignored2) {
                    // não possui configuração prévia
                }
            }
            if (configVO == null) {
                return null;
            }

            char[] configSourceInChar = (char[]) configVO.getProperty("CONFIG");
            if (configSourceInChar == null) {
                return null;
            }
            String configSource = StringUtils.getEmptyAsNull(
                    new String((char[]) configVO.getProperty("CONFIG")));
            if (configSource == null) {
                return null;
            }

            InputSource input = new InputSource(new StringReader(configSource));
            SAXBuilder sax = new SAXBuilder();
            // Não resolve entidades nem DTDs externos
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = sax.build(input);

            return (Element) document.getRootElement().clone();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return null;
    }

    /**
     * Obtém o Controle baseado no resourceID
     */
    public SystemMenuInfo.Controle getControleByResourceID(String resourceID)
            throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();

            jdbc.openSession();
            SystemMenuInfo.Controle controle = SystemMenuBuilder.getControleByResourceID(resourceID, authInfo.getUserID(), jdbc);
            if (controle != null) {
                String resourceIDAcessos = controle.getAtributo("resourceIDAcessos");
                if (resourceIDAcessos != null) {
                    resourceID = resourceIDAcessos;
                }
                MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = getMGEResourceAuthorization(resourceID);
                controle.setAcessivel(resourceAuth.hasAnyAuthorization());
            }
            return controle;
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return null;
    }


    /**
     * Obtem o EJB do DWFCrudFacade.
     */
    public javax.ejb.EJBObject getDWFCrudFacade() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return getModuleFacade(DWFCRUDFacadeHome.class);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtém o EJb do DWFFacade
     */
    public javax.ejb.EJBObject getDWFFacade() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return getModuleFacade(DWFFacadeHome.class);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtém o Ejb do DWFFilterFacade.
     */
    public javax.ejb.EJBObject getDWFFilterFacade() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return getModuleFacade(DWFFilterFacadeHome.class);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtem o tipo de banco de dados(DSDescriptor.getDialect()).
     */
    public int getDatabaseType() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect();
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return 0;
    }

    /**
     * Obtém o valor de um parâmetro do sistema.
     */
    public Object getMGEParameter(String name) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return MGECoreParameter.getParameter(name);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

  /** Verifica se usuario logado pode exportar relatorio em PDF*/
  public Boolean usuarioLogadoPodeExportarPDF() throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      BigDecimal userId = authInfo.getUserID();
      if (userId.intValue() == 0) {
        return true;
      }
      final DynamicVO userVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().
          findEntityByPrimaryKeyAsVO("Usuario", userId);
      return "S".equals(userVO.asString("PERMEXPREL"));
    }
    catch (Exception e) {
      MGEModelException.throwMe(e);
      return null;
    }
    finally {
      JapeSession.close(hnd);
    }
  }

  /** Verifica se usuario logado pode imprimir relatorio*/
  public Boolean usuarioLogadoPodeImprimirPDF() throws MGEModelException
  {
    JapeSession.SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      BigDecimal userId = authInfo.getUserID();
      if (userId.intValue() == 0) {
        return true;
      }
      final DynamicVO userVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().
          findEntityByPrimaryKeyAsVO("Usuario", userId);
      return "S".equals(userVO.asString("PERMIMPRIMEREL"));
    }
    catch (Exception e) {
      MGEModelException.throwMe(e);
      return null;
    }
    finally {
      JapeSession.close(hnd);
    }
  }

    /**
     * Obtém o valor de um parâmetro para o usuário logado
     */
    public Object getMGEParameterFromUserLog(String name) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return MGECoreParameter.getParameter(name, authInfo.getUserID().intValue());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtém um MGEResourceAuthorization que contém todas as autorizações para um
     * ResourceID para o usuário logado. Isso permite que uma aplicação configure comportamentos dependendo
     * das autorizações que o usuário possui, como por exemplo:
     * - Habilitar ou desabilitar botões na interface do usuário para uma conexão específica
     * - Adicionar cláusulas a serem usadas para filtrar um conjunto de dados de acordo com as organizações
     * autorizadas
     *
     * @param resourceID ID do recurso para o qual se deseja obter o MGEResourceAuthorization
     * @see MGEAuthorizationManager
     * @see MGEAuthorizationManager.MGEResourceAuthorization
     */
    public MGEAuthorizationManager.MGEResourceAuthorization getMGEResourceAuthorization(String resourceID) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, getAuthenticationInfo().getUserID());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }


    /**
     * Obtém um atributo associado à sessão do usuário informando a chave do atributo
     */
    public Object getModelSessionAttribute(String nome) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()).getAttribute(nome);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtém o facade do módulo cujo Home é informado, reaproveitando a instância já criada nesta sessão.
     */
    public javax.ejb.EJBObject getModuleFacade(Class facadeHome) throws MGEModelException {
        return getModuleFacade(facadeHome, false);
    }

    public javax.ejb.EJBObject getModuleFacade(Class facadeHome, boolean newInstance) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            MGEModelModule obj = (MGEModelModule) (newInstance ? null : managedModules.get(facadeHome.getName()));
            if (obj == null) {
                Method createMethod = facadeHome.getMethod("create", AuthenticationInfo.class);
                Field jndiNameField = facadeHome.getField("JNDI_NAME");
                MGEFrontFacade thisMge = (MGEFrontFacade) ((SessionContext) ejbContext).getEJBObject();

                //Busca o Home correspondente no JNDI
                EJBHome home = (EJBHome) lookupAtJndi((String) jndiNameField.get(null));

                //Obtém a classe da Remote Interface
                Class remoteInterface = home.getEJBMetaData().getRemoteInterfaceClass();

                //Cria a instancia da Remote
                MGEModelModule module = (MGEModelModule) createMethod.invoke(home, new Object[]{authInfo});

                //Encapsula a instancia em um proxy MGEModuleEJBProxy
                obj = (MGEModelModule) MGEModuleEJBProxy.build(remoteInterface, module, thisMge);

                if (!newInstance) {
                    managedModules.put(facadeHome.getName(), obj);
                }
            }
            return obj;
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtém um map contendo as regras de senha.
     */
    public Map<String, BigDecimal> getRegrasSenha() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            return ValidadorSenha.getRegrasSenha();
        } catch (Throwable e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Obtém os itens do menu inicial para um Login/Logon
     */
    public Collection getStartupMenuItens() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(true);
            jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
            jdbc.openSession();
            return SystemMenuBuilder.getStartupMenuItens(jdbc, authInfo.getUserID());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return null;
    }

    /**
     * Obtém o menu do sistema para o usuário logado.
     */
    public SystemMenuInfo getSystemMenuInfo() throws MGEModelException {
        return getSystemMenuInfo(null);
    }

    /**
     * Obtém o menu do sistema para um usuário específico. Se o usuário não for informado, será
     * usado o usuário logado
     *
     * @param userID id do usuário para o qual o menu será criado.
     */
    public SystemMenuInfo getSystemMenuInfo(BigDecimal userID) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
            jdbc.openSession();

            return SystemMenuBuilder.getSystemMenuInfo(jdbc, userID != null ? userID : authInfo.getUserID());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return null;
    }

    /**
     * Obtém o menu Lançador do sistema para o usuário logado.
     */
    public SystemMenuInfo getSystemMenuInfoLancador() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();

            return SystemMenuBuilder.getSystemMenuInfoLancador(jdbc, authInfo.getUserID());
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return null;
    }

    /**
     * Obtem o dynamic VO do usuario logado
     */
    public UsuarioVO getUsuarioLogado() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
                    new Object[]{getAuthenticationInfo().getUserID()});
            return (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Atualiza a atividade da sessão do usuário e faz ping nos módulos instanciados.
     */
    public void ping()
            throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();

            /* Usa a ativitade da model session para controlar o tempo de sessão do usuário */
            ModelSessionManager.getSingleton().getSession(this.authInfo.getAuthenticationID()).updateActivity();

            /* Efetua o ping em todos os módulos que foram instanciados */
            Iterator ite = this.managedModules.entrySet().iterator();
            Map.Entry entry;
            MGEModelModule module;
            while (ite.hasNext()) {
                entry = (Map.Entry) ite.next();
                module = (MGEModelModule) entry.getValue();
                try {
                    module.pingModule();
                }
                catch (Exception e) {
                    System.out.println("MGEFrontFacade: Erro ao pingar em módulo '" + entry.getKey() + "' [" + e.getMessage() + "]");
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Seta um atributo associado à sessão do usuário informando a chave do atributo
     */
    public void putModelSessionAttribute(String nome, Object valor) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()).putAttribute(nome, valor);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * Remove um atributo associado à sessão do usuário informando a chave do atributo
     */
    public void removeModelSessionAttribute(String nome) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()).removeAttribute(nome);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx)
            throws EJBException, RemoteException {
        this.ejbContext = ctx;
    }

    public void setDadosUltimoAcesso(String nomeUsuario, String senha) throws MGEModelException {
        AsyncAction.AsyncTask t = new AsyncAction.AsyncTask(String.format("Atualização do ultimo acesso de '%s'", nomeUsuario), true, true);
        t.setTaskBody(new Runnable() {
            @Override
            public void run() {
                try {
                    PersistentLocalEntity usuEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Usuario",
                            new Object[]{authInfo.getUserID()});
                    DynamicVO vo = (DynamicVO) usuEntity.getValueObject();
                    vo.setProperty("DTULTACESSO", new Timestamp(System.currentTimeMillis()));
                    LoginConfiguration loginConfig = LoginConfiguration.getConfiguration();
                    if (loginConfig != null) {
                        String optionLogin = loginConfig.getValueOptionLogin();
                        if (optionLogin.equalsIgnoreCase(Integer.toString(LoginOption.LOGIN_LDAP.value)) && !StringUtils.isEmpty(senha)) {
                            vo.setProperty("INTERNO", senha);
                        }
                    }
                    usuEntity.setValueObject((EntityVO) vo);
                } catch (Exception e) {
                    /* Registra o erro e relança como IllegalStateException */
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01518", new IllegalStateException(e));
                }
            }
        });

        try {
            AsyncAction.addTask(t);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Seta o ultimo acesso no Entity Usuario de forma assíncrona
     */
    public void setUltimoAcesso(String nomeUsuario) throws MGEModelException {
        setDadosUltimoAcesso(nomeUsuario, null);
    }

    /**
     * Verifica se a chave informada foi gravada no TSIPAR; se foi, significa que os dois sistemas
     * estão usando o mesmo banco de dados.
     */
    public void verificaChaveAcesso(BigDecimal codUsu, String chaveAcesso, BigDecimal check) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 FROM TSIPAR WHERE CHAVE = :CHAVE AND CODUSU = :CODUSU AND INTEIRO = :INTEIRO");
            sql.setNamedParameter("CHAVE", chaveAcesso);
            sql.setNamedParameter("CODUSU", codUsu);
            sql.setNamedParameter("INTEIRO", check);
            ResultSet rset = sql.executeQuery();
            if (!rset.next()) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01519", new MGEModelException("Checagem de login falhou.\n" +
                        "O SistemaW não está usando o mesmo banco de dados que o MGE/Mitra. " +
                        "Verifique o parâmetro URLSANKHYAW e as config. de BD de ambos os sistemas."));
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Monta o caminho do Controle informado.
     */
    public String writePathFromUniqueControle(SystemMenuInfo.Controle con) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();

            return SystemMenuBuilder.writePathFromUniqueControle(jdbc, con);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
        return null;
    }

    /**
     * Registra a data atual como sendo de LOGOUT na tabela de logs de acesso
     */
    public void registrarLogout()
            throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open(authInfo.getName());
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            /* Busca a entidade do registro de LogAcessos do acesso atual */
            PersistentLocalEntity logAcessoEntity = dwfEntityFacade.findEntityByPrimaryKey("LogAcessos",
                    authInfo.getCodigoAcesso());
            DynamicVO logAcessoVO = (DynamicVO) logAcessoEntity.getValueObject();

            String sessionId = StringUtils.getEmptyAsNull(logAcessoVO.asString("SESSIONID"));
            if (sessionId == null) {
                logAcessoVO.setProperty("LOGOUT", TimeUtils.getNow());
                logAcessoEntity.setValueObject((EntityVO) logAcessoVO);
            } else {
                // Faz logout em todos os acessos com a mesma sessionId
                Collection<PersistentLocalEntity> acessoEntities = dwfEntityFacade.findByDynamicFilter("LogAcessos",
                        "this.SESSIONID LIKE '" + sessionId.replace("'", "''") + "'");
                for(PersistentLocalEntity acessoEntity: acessoEntities) {
                    logAcessoVO = (DynamicVO) acessoEntity.getValueObject();
                    logAcessoVO.setProperty("LOGOUT", TimeUtils.getNow());
                    acessoEntity.setValueObject((EntityVO) logAcessoVO);
                }
            }
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Atualiza o IP do usuário logado na tabela de logs de acesso
     */
    public void atualizaIPLog() throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open(authInfo.getName());
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            /* Busca a entidade do registro de LogAcessos do acesso atual */
            PersistentLocalEntity logAcessoEntity = dwfEntityFacade.findEntityByPrimaryKey("LogAcessos",
                    authInfo.getCodigoAcesso());
            DynamicVO logAcessoVO = (DynamicVO) logAcessoEntity.getValueObject();

            //Registra a atualização do ip
            logAcessoVO.setProperty("IP", authInfo.getClientIP());
            logAcessoEntity.setValueObject((EntityVO) logAcessoVO);
        } catch (Exception e) {
            throwMGEModelExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    protected void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException {
        ejbContext.setRollbackOnly();
        MGEModelException.throwMe(e);
    }


    private Object lookupAtJndi(String name) throws Exception {
        if (jndiContext == null) {
            jndiContext = new InitialContext();
        }

        return jndiContext.lookup(name);
    }
}
