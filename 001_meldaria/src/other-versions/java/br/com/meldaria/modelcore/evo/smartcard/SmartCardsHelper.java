/*
 * Decides which dashboard cards a user sees, and grants or revokes card permissions for every
 * active user. A fixed catalog of static cards, built once in the static initializer, is combined
 * with dynamic cards read from gadget rows. getCards then filters that list for the logged-in user
 * by license, resource permission and per-user hide settings. authorizeCards walks the active
 * users and checks each static card's profile, process and restricted-access rules, then either
 * creates a permission plus a TSICFG marker row "EvoAccess:<resourceId>" or deletes the
 * permission. Because the marker is checked first and removal leaves it in place, later runs do
 * not grant a card again once it has been suggested. The filtroCentralCertificacao methods
 * separately append certification-center filter clauses to a caller's query.
 */
package br.com.meldaria.modelcore.evo.smartcard;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.evo.ProcessType;
import br.com.meldaria.modelcore.evo.ProfileType;
import br.com.meldaria.modelcore.evo.UserProfile;
import br.com.meldaria.modelcore.evo.UserProfileHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.FinderException;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
@SuppressWarnings({"serial"})
public class SmartCardsHelper {

    // Template for the TSICFG key that marks a card as already suggested to a user; "{0}" is
    // filled with plain String.replace, not MessageFormat.
    private static final String AUTHORIZED_ACCESS_KEY = "EvoAccess:{0}";

    // Filled once by the static block below and only read afterwards, through getStaticCards. Its
    // order is the order in which static cards are returned. Each entry can set license product
    // codes, profiles (any one is enough), required processes (all needed) and restricted-access
    // entries. A criterion left unset places no limit.
    private static final List<CardGadget> staticCards = new ArrayList<CardGadget>();

    //@formatter:off
	static {
		// Nivel de gestao de empresa
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.nivelDeGestao")
				.authorizedProfiles(new ProfileType[] {ProfileType.PROPRIETARIO, ProfileType.GESTOR})
				.build());

		// Fluxo de caixa
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.fluxoDeCaixa")
				.produtos(new String[] {"30601", "20459"})
				.authorizedProfiles(new ProfileType[] {ProfileType.PROPRIETARIO, ProfileType.GESTOR})
				.requiredProcesses(new ProcessType[] {ProcessType.PAGAMENTOS, ProcessType.RECEBIMENTOS,
						ProcessType.CAIXAS_E_BANCOS}
				).build());


		// Tarefas no maha
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.tarefasMaha")
				.authorizedProfiles(new ProfileType[] {ProfileType.OPERACIONAL}
				).build());


		// Pagamentos do dia
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.pagamentosDoDia")
				.produtos(new String[] {"30601", "20459"})
				.authorizedProfiles(new ProfileType[] {ProfileType.OPERACIONAL})
				.requiredProcesses(new ProcessType[] {ProcessType.PAGAMENTOS}
				).build());

		// Pagamentos em atraso
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.pagamentosEmAtraso")
				.produtos(new String[] {"30601", "20459"})
				.authorizedProfiles(new ProfileType[] {ProfileType.OPERACIONAL})
				.requiredProcesses(new ProcessType[] {ProcessType.PAGAMENTOS}
				).build());

		// Recebimentos do dia
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.recebimentosDoDia")
				.produtos(new String[] {"30601", "20459"})
				.authorizedProfiles(new ProfileType[] {ProfileType.OPERACIONAL})
				.requiredProcesses(new ProcessType[] {ProcessType.RECEBIMENTOS}
				).build());

		// Recebimentos em atraso
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.recebimentosEmAtraso")
				.produtos(new String[] {"30601", "20459"})
				.authorizedProfiles(new ProfileType[] {ProfileType.OPERACIONAL})
				.requiredProcesses(new ProcessType[] {ProcessType.RECEBIMENTOS}
				).build());

		// Saldo bancario
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.saldoBancario")
				.produtos(new String[] {"30601", "20459"})
				.authorizedProfiles(new ProfileType[] {ProfileType.OPERACIONAL})
				.requiredProcesses(new ProcessType[] {ProcessType.CAIXAS_E_BANCOS}
				).build());

		// Notas pendente de confirmacao
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.notasPendenteConfirmacao")
				.produtos(new String[] {"30602", "20459"})
				.authorizedProfiles(new ProfileType[] {ProfileType.OPERACIONAL})
				.requiredProcesses(new ProcessType[] {ProcessType.VENDAS}
				).build());

		// Pedidos pendente de faturamento
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.pedidosPendenteFaturamento")
				.produtos(new String[] {"30602", "20459"})
				.authorizedProfiles(new ProfileType[] {ProfileType.OPERACIONAL})
				.requiredProcesses(new ProcessType[] {ProcessType.VENDAS}
				).build());

		// Faturamento mensal
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.faturamentoMensal")
				.produtos(new String[] {"30602"})
				.restrictAccess(new String[] {"br.com.meldaria.comercial.analise.con.gerente.online:vendven"}
				).build());
		
		// Faturamento diario
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.faturamentoDiario")
				.produtos(new String[] {"30602"})
				.restrictAccess(new String[] {"br.com.meldaria.comercial.analise.con.gerente.online:vendven"}
				).build());

		// Lucratividade
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.lucratividade")
				.produtos(new String[] {"30602"})
				.restrictAccess(new String[] {"br.com.meldaria.comercial.analise.con.gerente.online:margcont"}
				).build());
		
		// Ponto de equilibrio
		staticCards.add(CardGadget.builder()
				.resouceId("br.com.meldaria.evo.cards.pontoDeEquilibrio")
				.produtos(new String[] {"30602"})
				.restrictAccess(new String[] {"br.com.meldaria.comercial.analise.con.gerente.online:margcont"}
				).build());

		// Novo widget
		staticCards.add(CardGadget.builder()
	            .resouceId("br.com.meldaria.evo.cards.novoWidget")
	            .produtos(new String[] {"30616"})
	            .authorizedProfiles(new ProfileType[] {ProfileType.PROPRIETARIO, ProfileType.GESTOR})
	            .build());
	}
    //@formatter:on

    private SmartCardsHelper() {
    }

    // Builds one rule each for company, result center, nature, partner and operation type for the
    // user, plus bank account when alias is "FIN". Each non-empty WHERE fragment is appended with
    // a leading " AND ", so the query must already have a WHERE clause. The same NativeSql is
    // changed in place and returned.
    public static NativeSql filtroCentralCertificacao(BigDecimal codUsu, NativeSql query, String alias) throws Exception {
        Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<CentralCertificacaoUtils.FiltroCentral>();

        CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Empresa", alias, "CODEMP");
        filtros.add(filtroEmpresa);

        CentralCertificacaoUtils.FiltroCentral filtroCentroResultado = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS");
        filtros.add(filtroCentroResultado);

        CentralCertificacaoUtils.FiltroCentral filtroNatureza = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Natureza", alias, "CODNAT");
        filtros.add(filtroNatureza);

        CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC");
        filtros.add(filtroParceiro);

        CentralCertificacaoUtils.FiltroCentral filtroTipoOperacao = CentralCertificacaoUtils.buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER");
        filtros.add(filtroTipoOperacao);

        // For any other alias no bank-account rule is built, so CODCTABCOINT is not filtered.
        if("FIN".equals(alias)){
            CentralCertificacaoUtils.FiltroCentral filtroConta = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Conta Bancária", alias, "CODCTABCOINT");
            filtros.add(filtroConta);
        }

        for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros) {
            // getEmptyAsNull treats an empty fragment as absent, so no bare " AND " is appended.
            if (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
                query.appendSql(" AND ").appendSql(filtroCentral.getWhere());
            }
            // Parameters are added independently of the WHERE check, in the same loop order as the
            // fragments.
            if (filtroCentral.getParametros() != null) {
                query.addParameter(filtroCentral.getParametros());
            }
        }
        return query;
    }

    // Bank variant: it builds only company, partner and bank-account rules, and adds the
    // bank-account rule for every alias. Fragments and parameters are appended the same way as in
    // filtroCentralCertificacao.
    public static NativeSql filtroCentralCertificacaoBanco(BigDecimal codUsu, NativeSql query, String alias) throws Exception {
        Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<CentralCertificacaoUtils.FiltroCentral>();

        CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Empresa", alias, "CODEMP");
        filtros.add(filtroEmpresa);

        CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC");
        filtros.add(filtroParceiro);

        CentralCertificacaoUtils.FiltroCentral filtroConta = CentralCertificacaoUtils.buildRegraCentral(codUsu, "Conta Bancária", alias, "CODCTABCOINT");
        filtros.add(filtroConta);

        for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros) {
            if (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
                query.appendSql(" AND ").appendSql(filtroCentral.getWhere());
            }
            if (filtroCentral.getParametros() != null) {
                query.addParameter(filtroCentral.getParametros());
            }
        }
        return query;
    }

    // Plain holder of four string settings; the setter for periodo is named setPeriodoDias.
    public class Config {
        private String banco;
        private String empresa;
        private String data;
        private String periodo;
		
		public String getBanco() {
			return banco;
		}
		
		public void setBanco(String banco) {
			this.banco = banco;
		}
		
		public String getEmpresa() {
			return empresa;
		}
		
		public void setEmpresa(String empresa) {
			this.empresa = empresa;
		}
		
		public String getData() {
			return data;
		}
		
		public void setData(String data) {
			this.data = data;
		}
		
		public String getPeriodo() {
			return periodo;
		}
		
		public void setPeriodoDias(String periodo) {
			this.periodo = periodo;
		}
    }

    // Sets the day of the current date to the month's largest day in the default time zone and
    // keeps the time of day. For example, any day in February of a leap year gives the 29th at the
    // current time.
    public static Date getLastDayOfMonth() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    // Batch pass over users: it opens a low-priority Jape session and a JDBC session, then lists
    // users other than 0 whose access-limit date is null or later than the database date. For each
    // user it loads the profile and authorizes or removes every static card. Errors inside
    // doAuthorizeCard are swallowed, but an exception from doRemoveAuthorizationCard ends the
    // whole run. The finally block releases the query, the JDBC session and the Jape session in
    // that order.
    public static void authorizeCards() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql query = null;

        try {
            hnd = JapeSession.open ();
            hnd.setPriorityLevel ( JapeSession.LOW_PRIORITY);

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            // Computed once before the user loop, so isJivaW is checked once per run; this local
            // hides the field of the same name.
            final List<CardGadget> staticCards = getStaticCards();
            
            query = new NativeSql(jdbc);
            query.setReuseStatements(true);
            // Excluding CODUSU 0 matches getCards, which shows no cards to user 0.
            query.appendSql("SELECT CODUSU FROM TSIUSU WHERE CODUSU != 0 AND (DTLIMACESSO IS NULL OR DTLIMACESSO > dbDate())");
            ResultSet result = query.executeQuery();
            while(result.next()) {
                BigDecimal codUsuario = result.getBigDecimal(1);
                UserProfile userProfile = UserProfileHelper.getProfile(codUsuario);

                for(CardGadget card: staticCards) {
                    // Each card is either authorized or removed for each user, so a user who no
                    // longer qualifies loses the permission.
                    if(canAuthorizeThisCard(card, userProfile, jdbc))
                        doAuthorizeCard(card, userProfile, hnd, jdbc);
                    else {
                        doRemoveAuthorizationCard(card, userProfile, hnd);
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    // Returns at once when the marker row exists, so a card is suggested at most once per user.
    // Otherwise it creates the permission and the marker together. Any exception is printed and
    // swallowed so that the batch goes on with the next card.
    private static void doAuthorizeCard(final CardGadget card, final UserProfile userProfile, JapeSession.SessionHandle hnd, JdbcWrapper jdbc) {
        // Se o acesso ja foi sugerido ao usuario antes, nao cria a permissao novamente.
        try {
            if (hasEverBeenSuggestedAccess(card.getResourceId(), userProfile, jdbc)) {
                return;
            }

            // Both inserts run in one transaction so the permission and its marker are committed
            // together or not at all.
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    createAccessAuthorization(card.getResourceId(), userProfile);
                    createHistoryAccessAuthorization(card.getResourceId(), userProfile);
                }
            });

        } catch (Exception e) {
            System.out.println("[SmartCardsHelper] Erro ao tentar autorizar cartão para usuário");
            e.printStackTrace();
        }
    }

    // Deletes the permission keyed by resource id, user and group 0 inside a transaction. A
    // FinderException, which the catch treats as there being no such permission, is ignored. Other
    // exceptions go up to authorizeCards. The TSICFG marker is not touched.
    private static void doRemoveAuthorizationCard(final CardGadget card, final UserProfile userProfile, JapeSession.SessionHandle hnd) throws Exception {

        try {
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade ();
                    coreFacade.removeEntity("dd.Permissao", new Object[]{ card.getResourceId(), userProfile.getCodUsuario(), BigDecimal.ZERO });
                }
            });
        } catch (FinderException ignored) {
        }
    }
    
    // Applies the three criteria in order and stops at the first failure; each one passes when its
    // list is null or empty. For example, faturamentoMensal sets no profiles or processes, so only
    // its restrictAccess entry decides.
    private static boolean canAuthorizeThisCard(CardGadget card, UserProfile userProfile, JdbcWrapper jdbc) throws Exception {
        if(!userHasAnyThisProfiles(userProfile, card.getAuthorizedProfiles()))
            return false;

        if(!userHasAllThisProcesses(userProfile, card.getRequiredProcesses()))
            return false;
        
        if(!userHasAuthorization(userProfile, card.getRestrictAccess()))
        	return false;

        return true;
    }

    // Each entry is "resourceId" or "resourceId:specialAccess", and every entry must pass. For
    // example, "br.com.meldaria.comercial.analise.con.gerente.online:vendven" requires the special
    // access "vendven" on resource "br.com.meldaria.comercial.analise.con.gerente.online", while an
    // entry with no colon is satisfied by any authorization on the resource. A null or empty list
    // places no restriction.
    private static boolean userHasAuthorization(UserProfile userProfile, List<String> restrictAccessList) throws Exception {
    	if(restrictAccessList == null || restrictAccessList.isEmpty()) 
    		return true;
    	
    	for(String restrictAccess: restrictAccessList) {
    		// Only the first two parts are used: "a:b:c" gives resource "a" and special access
    		// "b".
    		String[] argsRestrictAccess = restrictAccess.split(":");
    		String resourceID = argsRestrictAccess[0];
    		String specialAccess = null;
    		if(argsRestrictAccess.length > 1) {
    			specialAccess = argsRestrictAccess[1];
    		}
    		MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = 
    				MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, userProfile.getCodUsuario());
    		// A null authorization means the user has nothing on that resource, so the card fails
    		// at once.
    		if(resourceAuth == null) {
    			return false;
    		}
    		
    		if(specialAccess != null) {
    			if(!resourceAuth.hasAuthorization(specialAccess)) {
    				return false;
    			}
    		} else if(!resourceAuth.hasAnyAuthorization()){
    			return false;
    		}
    	}
    	return true;
	}

	// Passes as soon as any listed profile is among the user's. For example, nivelDeGestao lists
	// PROPRIETARIO and GESTOR, so a user with only GESTOR passes.
	private static boolean userHasAnyThisProfiles(UserProfile userProfile, List<ProfileType> authorizedProfiles) {
    	if(authorizedProfiles == null || authorizedProfiles.isEmpty())
    		return true;
    	
    	for(ProfileType authorizedProfile: authorizedProfiles) {
    		if(userProfile.getProfiles().contains(authorizedProfile)) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    // Example: fluxoDeCaixa requires PAGAMENTOS, RECEBIMENTOS and CAIXAS_E_BANCOS, so a user with
    // only the first two fails.
    private static boolean userHasAllThisProcesses(UserProfile userProfile, List<ProcessType> requiredProcesses) {
    	if(requiredProcesses == null || requiredProcesses.isEmpty())
    		return true;
    	
    	// usuario possui todos requiredProcesses, se nao ele nao deve ser sugerido o acesso.
    	if(!userProfile.getProcesses().containsAll(requiredProcesses))
    		return false;
		
    	return true;
    }
    
    // Returns true when at least one TSICFG row of TIPO 'T' exists for the user with key
    // "EvoAccess:<resourceId>". It uses the caller's JDBC session and releases only its own
    // statement.
    private static boolean hasEverBeenSuggestedAccess(String resourceId, UserProfile userProfile, JdbcWrapper jdbc) throws Exception {
        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);
            query.setReuseStatements(true);
            query.appendSql(" SELECT 1 ");
            query.appendSql(" FROM TSICFG ");
            query.appendSql(" WHERE TIPO = 'T' ");
            query.appendSql(" AND CHAVE = :RESOURCEID ");
            query.appendSql(" AND CODUSU = :CODUSU ");
            query.setNamedParameter("CODUSU", userProfile.getCodUsuario());
            query.setNamedParameter("RESOURCEID", AUTHORIZED_ACCESS_KEY.replace("{0}", resourceId));
            ResultSet result = query.executeQuery();
            if(!result.next()) {
                return false;
            }
            return true;
        } finally {
            NativeSql.releaseResources(query);
        }
    }

    
    // Looks up the permission by resource id, user and group 0, and takes a FinderException to
    // mean it is absent. Only then does it create one with acesso "40", so an existing permission
    // keeps its current access value.
    private static void createAccessAuthorization(String resourceId, UserProfile userProfile) throws Exception {
        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade ();

        boolean existsAccessAuthorization = false;
        try {
            coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { resourceId, userProfile.getCodUsuario(), BigDecimal.ZERO });
            existsAccessAuthorization = true;
        } catch (FinderException ignored) {}

        if (!existsAccessAuthorization) {
            PermissaoVO permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");

            permissaoVO.setCodUsu(userProfile.getCodUsuario());
            permissaoVO.setCodGrupo(BigDecimal.ZERO);
            permissaoVO.setIdAcesso(resourceId);
            permissaoVO.setAcesso("40");

            coreFacade.createEntity("dd.Permissao", permissaoVO);
        }
    }

    // Creates the marker that hasEverBeenSuggestedAccess reads, and does so only when the
    // primary-key lookup raises FinderException.
    private static void createHistoryAccessAuthorization(String resourceId, UserProfile userProfile) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade ();

        boolean existsHistoryAccessAuthorization = false;
        try {
            dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoRecurso", new Object[] { resourceId, "T", userProfile.getCodUsuario() });
            existsHistoryAccessAuthorization = true;
        } catch (FinderException ignored) {}

        if (!existsHistoryAccessAuthorization) {
            DynamicVO configVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ConfiguracaoRecurso");

            // The key must match the one hasEverBeenSuggestedAccess searches for, with TIPO 'T'.
            // For example, "br.com.meldaria.evo.cards.saldoBancario" gives
            // "EvoAccess:br.com.meldaria.evo.cards.saldoBancario".
            configVO.setProperty("CHAVE", AUTHORIZED_ACCESS_KEY.replace("{0}",resourceId));
            configVO.setProperty("CODUSU", userProfile.getCodUsuario());
            configVO.setProperty("TIPO", "T");
            // CONFIG is set as a char array holding "S".
            configVO.setProperty("CONFIG", "S".toCharArray());
            dwfEntityFacade.createEntity("ConfiguracaoRecurso", (EntityVO) configVO);
        }
    }

    // True when the SAS optional with code "30773" is enabled.
    public static boolean isEVOTrial() {
    	return SASUtil.temOpcional("30773");
    }

    // For each gadget permission id that the logged-in user holds, it parses the gadget number and
    // reads the active TSIGDG rows with EVOCARD set. Each row becomes a card with title,
    // description and size. One statement is reused with a new NUGDG value on each pass. Any
    // exception is printed and the cards gathered up to that point are returned. The method opens
    // its own JDBC session and closes it in finally.
    private static List<CardGadget> getDynamicCards() {
        JdbcWrapper jdbc = null;
        NativeSql query = null;

        final List<CardGadget> cards = new ArrayList<CardGadget>();

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            query = new NativeSql(jdbc);
            query.setReuseStatements(true);

            query.appendSql(" SELECT ");
            query.appendSql("    TITULO, DESCRICAO, EVOCARD ");
            query.appendSql(" FROM ");
            query.appendSql("    TSIGDG ");
            query.appendSql(" WHERE ");
            query.appendSql("    NUGDG = :NUGDG ");
            query.appendSql("    AND ATIVO = 'S' ");
            query.appendSql("    AND EVOCARD IS NOT NULL ");

            List<String> resourceIds = getResourceIdsFromGadgets(jdbc);

            for (String resourceId : resourceIds) {
                BigDecimal nugdg = getNugdgFromResourceId(resourceId);

                // Ids whose suffix is not a number are skipped, not treated as errors.
                if (nugdg == null) {
                    continue;
                }

                query.setNamedParameter("NUGDG", nugdg);

                ResultSet result = query.executeQuery();
                while(result.next()) {
                    // EVOCARD holds "width;height"; for example "col4;row2" gives width "col4" and
                    // height "row2".
                    String size = result.getString("EVOCARD");

                    cards.add(CardGadget.builder()
                            .resouceId(resourceId)
                            .nuDgd(nugdg.toString())
                            .titulo(result.getString("TITULO"))
                            .descricao(result.getString("DESCRICAO"))
                            .width(getWidthOfCard(size))
                            .height(getHeightOfCard(size))
                            .build());
                }
            }


        } catch (Exception e) {
            System.out.println("[SmartCardsHelper] Erro ao tentar processar os Gadgets em Cards ");
            e.printStackTrace();
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

        return cards;
    }

    // Keeps the order of staticCards and leaves out cards marked isOnlyMeldaria when the
    // installation is Jiva W.
    private static List<CardGadget> getStaticCards() {
        // Controla os cards adaptativo Meldaria W e Jiva W.

        final List<CardGadget> staticCardsList = new ArrayList<CardGadget> ();

        // Read on every call, so a change in the application profile is picked up without a
        // restart.
        boolean isJiva = ApplicationProfileManager.getInstance ().isJivaW();
        for (CardGadget card : staticCards) {

            // Nao deve inserir no card.
            if (isJiva && card.isOnlyMeldaria()) {
                continue;
            }

            staticCardsList.add(card);
        }

        return staticCardsList;
    }

    // Returns an empty list for user 0 and for sessions with a contact code. Other users get the
    // static cards, plus dynamic cards only when isMeldariaW. Then three filters run in turn:
    // license, permission and hidden setting. Each filter builds a new list from the previous
    // result, so a card is returned only if it passes all three.
    public static List<CardGadget> getCards() {
        List<CardGadget> cardsList = new ArrayList<CardGadget>();

        AuthenticationInfo auth = AuthenticationInfo.getCurrent();

        // A non-null contact code marks a B2B session.
        boolean isB2B = auth.getCodContato() != null;
        boolean isSUP = auth.getUserID().intValue() == 0;
        if (!isSUP && !isB2B) {

            cardsList.addAll(getStaticCards());

            // Apenas para instalacao Meldaria W
            if (ApplicationProfileManager.getInstance().isMeldariaW()) {
                cardsList.addAll(getDynamicCards());
            }

            cardsList = removeCardsWithoutLicense(cardsList);
            cardsList = removeCardsWithoutPermission(cardsList);
            cardsList = removeCardsWithHiddenCfg(cardsList);

        }
        return cardsList;
    }

    // A card is hidden when the user has a TSICFG row "<resourceId>.ativo" whose CONFIG does not
    // parse as true. For example, "br.com.meldaria.evo.cards.saldoBancario.ativo" with "false"
    // removes saldoBancario. If an exception occurs, the returned list is empty.
    private static List<CardGadget> removeCardsWithHiddenCfg(List<CardGadget> cardsList) {
        JdbcWrapper jdbc = null;
        NativeSql query = null;

        List<CardGadget> cardsAllowed = new ArrayList<CardGadget>();
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            query = new NativeSql(jdbc);

            query.appendSql(" SELECT CHAVE, CONFIG ");
            query.appendSql(" FROM TSICFG ");
            // In LIKE the dots are literal and '%' matches any text, so dynamic keys such as
            // "br.com.meldaria.evo.cards.gadget.15.ativo" also match and can hide gadget cards.
            query.appendSql(" WHERE CHAVE LIKE 'br.com.meldaria.evo.cards.%.ativo' ");
            query.appendSql(" AND CODUSU = :CODUSU ");

            query.setNamedParameter("CODUSU", codUsuLogado);

            ResultSet result = query.executeQuery();
            List<String> hiddenCards = new ArrayList<>();

            while(result.next()) {
                // Boolean.parseBoolean is true only for "true" in any letter case, so "S", "false"
                // or null all count as hidden.
                boolean ativo = Boolean.parseBoolean(result.getString(2));

                if (! ativo) {
                    // Removes every ".ativo" in the key, which leaves the card's resource id.
                    hiddenCards.add(result.getString(1).replace(".ativo", ""));
                }
            }

            // When nothing is hidden, the incoming list is returned unchanged rather than copied.
            if (hiddenCards.isEmpty()) {
                return cardsList;
            }

            for(CardGadget card: cardsList) {
                if(hiddenCards.contains(card.getResourceId()))
                    continue;

                cardsAllowed.add(card);
            }


        } catch(Exception e) {
            System.out.println("[SmartCardHelper] Erro ao processar os cards ");
            e.printStackTrace();
        } finally {
            NativeSql.releaseResources(query);
            JdbcWrapper.closeSession(jdbc);
        }

        return cardsAllowed;
    }

	// Keeps a card only when the logged-in user has some authorization on its resource id. If an
	// exception occurs, the cards accepted before it are returned and the rest are dropped.
	private static List<CardGadget> removeCardsWithoutPermission(List<CardGadget> cardsList) {
		List<CardGadget> cardsAllowed = new ArrayList<CardGadget>();
		BigDecimal usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		
		try {
			for(CardGadget card: cardsList) {
				MGEAuthorizationManager.MGEResourceAuthorization resourceAuth = 
						MGEAuthorizationManager.getMGEResourceAuthorization(card.getResourceId(), usuarioLogado);
				
	    		if(resourceAuth != null && resourceAuth.hasAnyAuthorization()) {
	    			cardsAllowed.add(card);
	    		}
			}
		} catch (Exception e) {
			System.out.println("[SmartCardHelper] Erro ao processar os cards ");
			e.printStackTrace();
		}
		
		return cardsAllowed;
	}

    // Filters only when MGEUtils.isSasPresent() is true; otherwise every card is kept.
    // isSasPresent is called again for each card.
    private static List<CardGadget> removeCardsWithoutLicense(List<CardGadget> cardsList) {

        List<CardGadget> cardsAllowed = new ArrayList<CardGadget>();

        for(CardGadget card: cardsList) {
            if(MGEUtils.isSasPresent() && !validateLicenseCards(card))
                continue;

            cardsAllowed.add(card);
        }

        return cardsAllowed;
    }

    // Strips the prefix and parses the rest as the gadget number. For example,
    // "br.com.meldaria.evo.cards.gadget.15" gives 15, and a non-numeric remainder gives null so the
    // caller skips it.
    private static BigDecimal getNugdgFromResourceId(String resourceId) {
        try {
            return new BigDecimal(resourceId.replace("br.com.meldaria.evo.cards.gadget.",""));
        } catch(NumberFormatException ex) {
            return null;
        }
    }

    // Defaults to "col2" when size is null. getDynamicCards selects only rows with EVOCARD not
    // null, so it does not reach this default.
    private static String getWidthOfCard(String size) {
        if(size != null)
            return size.split(";")[0];

        return "col2";
    }

    // Defaults to "row2" when size is null; otherwise it takes the part after the first ';'.
    private static String getHeightOfCard(String size) {
        if(size != null)
            return size.split(";")[1];

        return "row2";
    }

    // Uses the caller's JDBC session and closes only its statement. The pattern has no dot after
    // "gadget", so an id like "br.com.meldaria.evo.cards.gadgetX" is listed too, and
    // getNugdgFromResourceId then returns null for it.
    private static List<String> getResourceIdsFromGadgets(JdbcWrapper jdbc) throws Exception {
        List<String> resourceIds = new ArrayList<String>();
        NativeSql query = null;
        try {
            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

            query = new NativeSql(jdbc);

            query.appendSql(" SELECT IDACESSO ");
            query.appendSql(" FROM TDDPER ");
            query.appendSql(" WHERE IDACESSO LIKE 'br.com.meldaria.evo.cards.gadget%' ");
            query.appendSql(" AND CODUSU = :CODUSU");

            query.setNamedParameter("CODUSU", codUsuLogado);

            ResultSet result = query.executeQuery();

            while(result.next()) {
                String resourceId = result.getString("IDACESSO");
                resourceIds.add(resourceId);
            }
        } finally {
            NativeSql.releaseResources(query);
        }
        return resourceIds;
    }

    // A card with no product codes always passes. When SAS is controlled by procedures, only the
    // card's resource id decides and its product list is ignored. Otherwise any one licensed
    // product is enough: pagamentosDoDia, with "30601" and "20459", passes if either code is
    // licensed.
    public static boolean validateLicenseCards(CardGadget card) {

        List<String> produtos = card.getProdutosLicenca();

        if(produtos == null || produtos.isEmpty())
            return true;

        if (SASComm.isControlledByProcedures()) {
            if (ApplicationProfileManager.getInstance().isSasLicensedResource(card.getResourceId())) {
                return true;
            }

        } else {
            for(String produto: produtos) {
                if (ApplicationProfileManager.getInstance().isSasLicensedProduct(produto)) {
                    return true;
                }
            }
        }

        return false;
    }

	// Same result as ApplicationProfileManager.getInstance().isMeldariaW().
	private static boolean isMeldaria() {
		return ApplicationProfileManager.getInstance().isMeldariaW();
	}

}
