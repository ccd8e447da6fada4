/*
 * Reacts to saves of system parameter rows: before each insert, update or delete of a row it
 * clears the parameter and data-dictionary caches and, if a cluster is configured, tells other
 * nodes to clear theirs. Inserts and updates also pass through verificarParametros, which
 * dispatches on the CHAVE column: it rejects values out of range for some keys, fixes others up,
 * and for others triggers side effects such as background tasks or broadcast messages. Updates
 * also forward password-related parameters to the account service, and inserts first truncate
 * DESCRICAO to its column size. Rows keyed MODREGCENTRAL also go through revogateAuthorization on
 * every operation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.cluster.ClusterFactory;
import br.com.meldaria.cluster.Event;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.AnonymizationOfDataImpl;
import br.com.meldaria.modelcore.evo.account.AccountCalls;
import br.com.meldaria.modelcore.evo.account.AccountConfigHelper;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.gateway.persistencelogs.helper.PersistenceLogsHelper;
import br.com.meldaria.modelcore.gateway.persistencelogs.setup.PersistenceLogsSetup;
import br.com.meldaria.modelcore.gateway.persistencelogs.setup.PersitenceLogsSetupFactory;
import br.com.meldaria.modelcore.helper.ControleAcessoMatrizHelper;
import br.com.meldaria.modelcore.helper.StamperHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryTask;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ProtecDataUtil;
import br.com.meldaria.modelcore.util.RepositorioArquivosAuthorization;
import br.com.meldaria.modelcore.util.TelemetryCacheManager;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.cranberry.project.ASDXFev;

public class ParametroSistemaListener extends PersistenceEventAdapter {
   @Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Caches are cleared before any validation runs, so they are dropped even when a later
		// check throws and cancels the insert.
		ParameterManagerFactory.getInstance().clearAllCaches();
		DataDictionaryCache.getSingleton().invalidateCache();
        DynamicVO paramVO = (DynamicVO) event.getVo();
        // Truncation runs before validation and the cluster event, so every later step sees the
        // shortened DESCRICAO.
        atualizarTamanhoDescricao(paramVO);
		verificarParametros(event, false);
		// The operation name travels with the cluster event so receivers can tell an insert from
		// an update or delete.
		sendClusterEvent(event, "insert");
		// Insert and update pass false as removeID; only beforeDelete passes true.
		if("MODREGCENTRAL".equals(paramVO.asString("CHAVE")))
			revogateAuthorization(event, false);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ParameterManagerFactory.getInstance().clearAllCaches();
		DataDictionaryCache.getSingleton().invalidateCache();
		// Unlike beforeInsert, update also forwards password parameters and does not truncate
		// DESCRICAO.
		verificarParametros(event, true);
		verificarParametrosSenha(event, true);
		sendClusterEvent(event, "update");
		DynamicVO paramVO = (DynamicVO) event.getVo();
		if("MODREGCENTRAL".equals(paramVO.asString("CHAVE")))
			revogateAuthorization(event, false);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		ParameterManagerFactory.getInstance().clearAllCaches();
		DataDictionaryCache.getSingleton().invalidateCache();
		// Deletes skip all value checks; only the caches, the cluster event and the MODREGCENTRAL
		// hook apply.
		sendClusterEvent(event, "delete");
		DynamicVO paramVO = (DynamicVO) event.getVo();
		if("MODREGCENTRAL".equals(paramVO.asString("CHAVE")))
			revogateAuthorization(event, true);
	}

    /**
     * Trunca automaticamente o valor do campo DESCRICAO para respeitar o limite máximo definido no dicionário de dados.
     * 
     */
    private void atualizarTamanhoDescricao(DynamicVO paramVO) throws Exception {
    	// The limit is read from entity metadata on each call. For example, a column size of 30
    	// and a 45-character description keep only the first 30 characters; a null description is
    	// left untouched.
    	int tamanhoDescricaoParametro = getTamanhoDescricaoParametro();
	        
	        String descricao = (String) paramVO.getProperty("DESCRICAO");
	        if (descricao != null && descricao.length() > tamanhoDescricaoParametro) {
	            paramVO.setProperty("DESCRICAO", descricao.substring(0, tamanhoDescricaoParametro));
	        }
    }
    
    /**
     * Reads the column size of DESCRICAO from the DAO field map of the ParametroSistema entity on
     * the DWF facade.
     */
    private int getTamanhoDescricaoParametro() throws Exception {
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	String fieldName = "DESCRICAO";
        // Obtém os metadados do campo "DESCRICAO" na entidade "ParametroSistema"
        Map fieldsByName = dwfEntityFacade.getDAOInstance("ParametroSistema").getSQLProvider().getAllFieldsByName();
        
        EntityPropertyDescriptor fieldDescriptor = (EntityPropertyDescriptor) fieldsByName.get(fieldName);
        // A missing field descriptor is registered as error CORE_E05211 and thrown, which aborts
        // the insert that asked for the size.
        if (fieldDescriptor == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05211", (new IllegalArgumentException("O campo '" + fieldName + "'" + "" + " n\u00ef\u00bf\u00bdo existe na entidade '" + "ParametroSistema" + "'.")));
        }

        // Obtém o tamanho do campo diretamente do atributo columnSize
        return fieldDescriptor.getColumnMetadata().getColumnSize();
    }

    /**
     * Only beforeUpdate calls this, and it only acts while the account feature parameter is true.
     */
    public void verificarParametrosSenha(PersistenceEvent event, boolean isUpdate) throws Exception {
        if ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account")) {
            DynamicVO paramVO = (DynamicVO) event.getVo();
            JsonObject accountsData = new JsonObject();
            String chave = paramVO.asString("CHAVE");
            // AccountHelper maps the parameter key to a field name; an empty name means the key is
            // not one it forwards, so nothing is sent.
            String name = AccountHelper.getParameterNameByKey(chave);

            if (!name.equals("")) {
                String sas = AccountHelper.getSasId();
                accountsData.addProperty("sas", sas);

                // The payload pairs the SAS id with the mapped name, holding the row's INTEIRO
                // value, and is passed to AccountCalls.SavePasswordParameter.
                accountsData.addProperty(name, paramVO.asInt("INTEIRO"));
                AccountCalls.SavePasswordParameter(accountsData);
            }
        }
    }

	/**
	 * Each key check is independent and checked in sequence; the first failing check throws and
	 * aborts the save, so checks further down do not run for that row.
	 */
	private void verificarParametros(PersistenceEvent event, boolean isUpdate) throws Exception {
		DynamicVO paramVO = (DynamicVO) event.getVo();
		ServiceContext ctx = ServiceContext.getCurrent();

		boolean isClientEventRegistered = false;
		// Any exception while checking the client event registration leaves the flag false, which
		// skips the access-matrix block.
		try {
			isClientEventRegistered = ControleAcessoMatrizHelper
					.isClientEventRegistered("br.com.meldaria.com.rotinas.analisegiro");
		} catch (Exception e) {
		}

		boolean isControlaAcessoMatriz = "CONTACESSMAT".equals(paramVO.asString("CHAVE"))
				&& "S".equals(paramVO.asString("LOGICO"));
		boolean isConcedeAcesso = ControleAcessoMatrizHelper.isConcedeAcesso();
		// The access-matrix block only runs when CONTACESSMAT is being set to "S" and the client
		// event is registered. Without the grant, the client event is queued and the save is
		// cancelled with CORE_E07107. With the grant, current user and group screen accesses are
		// copied to the matrix report codes.
		if (isClientEventRegistered && isControlaAcessoMatriz) {
			if (!isConcedeAcesso) {
				ctx.addClientEvent("br.com.meldaria.com.rotinas.analisegiro", null);
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E07107",
						(new ServiceCanceledException()));
			} else {
				List<ControleAcessoMatrizHelper.AcessoUsuarioGrupo> listUsuarioGrupo = ControleAcessoMatrizHelper
						.getAcessosUsuarioAndGrupoTela();
				List<BigDecimal> listCodRel = ControleAcessoMatrizHelper.getCodRelMatriz();
				ControleAcessoMatrizHelper.inserirAcessoUsuarioGrupo(listCodRel, listUsuarioGrupo);
			}
		}

		// For PROTDADOSAVANC the acting user is logged, and printValueParam resets the data
		// protection cache so the new value is read again.
		if ("PROTDADOSAVANC".equals(paramVO.asString("CHAVE"))) {
			AnonymizationOfDataImpl.User user = AnonymizationOfDataImpl.getUser();
	        ProtecDataUtil.getCurrentDate4Log();
	        System.out.println(" [LGPD] - CODIGO DO USUARIO: " + user.userCode + "\n");
	        System.out.println(" [LGPD] - NOME DO USUARIO: " + user.userName + "\n");
	        
	        String paramValue = "S".equals(paramVO.asString("LOGICO")) ? " LIGADO" : " DESLIGADO";
	        String valueParam = paramValue;
	        printValueParam(valueParam);
		}
		
		// Corrige path acesso externo Wge.
		if ("ENDACESSEXTWGE".equals(paramVO.asString("CHAVE")) && StringUtils.getEmptyAsNull(paramVO.asString("TEXTO")) != null && (!paramVO.asString("TEXTO").toLowerCase().endsWith("/mge"))) {
			// Appends "/mge" when TEXTO is non-empty and does not already end with it in any
			// letter case; e.g. "srv:8180" becomes "srv:8180/mge", while "srv:8180/MGE" is left as
			// is.
			paramVO.setProperty("TEXTO", paramVO.asString("TEXTO") + "/mge");
			// On update the VO was changed inside the listener, so the event's modifying fields
			// are flagged for re-evaluation to pick up the new TEXTO.
			if (isUpdate) {
				ModifingFields modifing = event.getModifingFields();
				modifing.setReavaliate(true);
			}
		}

		if ("TRATIMEOUT".equals(paramVO.asString("CHAVE"))) {
			int timeout = paramVO.asInt("INTEIRO");
			// Only positive values change the live session timeout; zero or negative values are
			// saved but leave it as it was.
			if (timeout > 0) {
				SessionManager.Timeout.getInstance().setSessionTimeout(timeout);
			}
		}

		if ("STATSYSFREQ".equals(paramVO.asString("CHAVE"))) {
			// Inclusive range 60000 to 300000 ms: 59999 is rejected, 60000 passes and is pushed to
			// the telemetry cache.
			if (paramVO.asInt("INTEIRO") < 60000 || paramVO.asInt("INTEIRO") > 300000) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05212",
						(new Exception("O valor " + (paramVO.asInt("INTEIRO")) + "" + " n\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd permitido para esse par\u00ef\u00bf\u00bdmetro. Por favor, informe um valor entre 60000ms e 300000ms.")));
			}
			resetCacheTelemetry("STATSYSFREQ", paramVO.asInt("INTEIRO"));
		}

		if ("STATSYSTIME".equals(paramVO.asString("CHAVE"))) {
			// Inclusive range 24 to 168 hours, then stored in the telemetry cache like
			// STATSYSFREQ.
			if (paramVO.asInt("INTEIRO") < 24 || paramVO.asInt("INTEIRO") > 168) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05212",
						(new Exception("O valor " + (paramVO.asInt("INTEIRO")) + "" + " n\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd permitido para esse par\u00ef\u00bf\u00bdmetro. Por favor, informe um valor entre 24hs e 168hs.")));
			}
			resetCacheTelemetry("STATSYSTIME", paramVO.asInt("INTEIRO"));
		}

		// Together with the next check, INATSESSTIMEOUT accepts 0 and 2 through 30; 1 fails with
		// CORE_E05212 and anything over 30 with CORE_E05582.
		if ("INATSESSTIMEOUT".equals(paramVO.asString("CHAVE")) && paramVO.asInt("INTEIRO") == 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05212",
					(new Exception("O valor 1 n\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd permitido para esse par\u00ef\u00bf\u00bdmetro. Por favor, informe 0 (zero) ou um valor maior que 1.")));
		}

		if ("INATSESSTIMEOUT".equals(paramVO.asString("CHAVE")) && paramVO.asInt("INTEIRO") > 30) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05582",
					(new Exception("O valor m\u00ef\u00bf\u00bdximo para esse par\u00ef\u00bf\u00bdmetro \u00ef\u00bf\u00bd 30. Por favor, informe 0 (zero) ou um valor menor ou igual a 30.")));
		}

		// Changing USACADSIMPLTOP refreshes the embedded IMPORTACAO_TOP scheduled job.
		if ("USACADSIMPLTOP".equals(paramVO.asString("CHAVE"))) {
			ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.IMPORTACAO_TOP.intValue()));
		}
		
        // The minimum is 180*1000 = 180000 ms; e.g. 120000 is rejected with a message showing
        // "120000ms (120s)".
        if ("REDBMONITOR".equals(paramVO.asString("CHAVE"))
                && (paramVO.asInt("INTEIRO") < (180*1000))) {

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05212",
                    (new Exception("O valor " + (paramVO.asInt("INTEIRO")) + "ms ("+(paramVO.asInt("INTEIRO")/1000)+"s) "+" n\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd permitido para esse par\u00ef\u00bf\u00bdmetro. "
                            + "Por favor, informe um valor acima ou igual a 180000ms (180s).")));
        }
        
        // Broadcasts a param.change message carrying the new LOGICO flag, with this class's simple
        // name as the last argument.
        if ("ENBLMONBD".equals(paramVO.asString("CHAVE"))) {
            Message message = new Message("param.change", "ENBLMONBD",
                    paramVO.asString("LOGICO"), ParametroSistemaListener.class.getSimpleName());
            MessageBroadcaster.getSingleton().sendMessage(message);
        }
        
        // Both branches test the same key, so QTDIASTELEMET accepts 7 through 90 inclusive; 6 or
        // 91 is rejected.
        if (((("QTDIASTELEMET".equals(paramVO.asString("CHAVE")) && (paramVO.asInt("INTEIRO") > 90))
                ||
                ("QTDIASTELEMET".equals(paramVO.asString("CHAVE")) && (paramVO.asInt("INTEIRO") < 7))))) {

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05582",
                    (new Exception("O valor m\u00ef\u00bf\u00bdximo para esse par\u00ef\u00bf\u00bdmetro \u00ef\u00bf\u00bd 90 e o m\u00ef\u00bf\u00bdnimo \u00ef\u00bf\u00bd 7.")));
        }

        // EXIGESKIDPNZ can only be switched on while the account feature parameter is already
        // enabled.
        if ("EXIGESKIDPNZ".equals(paramVO.asString("CHAVE")) && "S".equals(paramVO.asString("LOGICO"))) {
        	boolean habilitaaccount = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.habilitar.account");
        	
            if (!habilitaaccount) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05582",
                        (new Exception(
                                "Para o funcionamento do login com o Acme Conta e seleção de empresas é necessário primeiro que o parâmetro \"HABILITAACCOUNT\" seja ligado.")));
            }
        }
        
        if ("UTILORIGPRODPCC".equals(paramVO.asString("CHAVE")) && "S".equals(paramVO.asString("LOGICO"))) {
        	// Counts TGFFOP rows whose SIGLA is one of '1' to '8'; a null count is treated as
        	// zero, so only a positive count blocks turning UTILORIGPRODPCC on.
        	BigDecimal result = NativeSql.getBigDecimal("Count(1)", "TGFFOP", "SIGLA IN ('1','2','3','4','5','6','7','8')");
        	if(BigDecimalUtil.getValueOrZero(result).compareTo(BigDecimal.ZERO) > 0) {
        		throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06717",
    					(new PersistenceException("N\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd permitido ligar o par\u00ef\u00bf\u00bdmetro UTILORIGPRODPCC, quando existem siglas no cadastro de Finalidade de Opera\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo com valores de 0 a 8")));
        	}
        }
        
        // Turning HABILITAACCOUNT on runs the account user configuration inside the same save.
        if ("HABILITAACCOUNT".equals(paramVO.asString("CHAVE")) && "S".equals(paramVO.asString("LOGICO"))) {
            AccountConfigHelper.setupAccountUserConfig();
        }

        // The new base folder in TEXTO is checked by RepositorioArquivosAuthorization, whose error
        // propagates and stops the save.
        if ("FREPBASEFOLDER".equals(paramVO.asString("CHAVE"))) {
            RepositorioArquivosAuthorization.checkAuthorizationWithError(paramVO.asString("TEXTO"));
        }      
        
        // The comparison rejects values of 0 or less and of 180 or more, so 1 through 179 pass.
        if ("QTDIASCARLXCVR".equals(paramVO.asString("CHAVE"))) {
        	BigDecimal valor = BigDecimal.valueOf(paramVO.asInt("INTEIRO"));
        	if(BigDecimal.ZERO.compareTo(valor) >= 0 || BigDecimal.valueOf(180L).compareTo(valor) <= 0) {
        		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06718",
    					(new Exception("Quantidade de dias at\u00ef\u00bf\u00bd o carrinho ser exclu\u00ef\u00bf\u00bddo deve estar entre 0 e 180")));
        	}
        }
        
        if ("QTDIASCARABCVR".equals(paramVO.asString("CHAVE"))) {
        	BigDecimal valor = BigDecimal.valueOf(paramVO.asInt("INTEIRO"));
        	if(BigDecimal.ZERO.compareTo(valor) >= 0 || BigDecimal.valueOf(180L).compareTo(valor) <= 0) {
        		throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06719",
    					(new Exception("Quantidade de dias em que o carrinho fica com status \"aberto\" deve estar entre 0 e 180")));
        	}        	
        }

		// Any change to ATIVAMONCUS calls CustomizationTelemetryTask.modifyUseTelemetry, whatever
		// the new value.
		if ("ATIVAMONCUS".equals(paramVO.asString("CHAVE"))) {
			CustomizationTelemetryTask.modifyUseTelemetry();
		}
		
		 if ("LOGTABOPER".equals(paramVO.asString("CHAVE"))) {
	            // The task reads LOGICO from the captured VO when it runs, not when it is queued;
	            // its errors are only printed, so the save itself never fails here.
	            Runnable runTask = (() -> {
	                try {
	                    boolean statusLogtaboper = paramVO.asBoolean("LOGICO");

	                    PersistenceLogsHelper.reloadParameters(statusLogtaboper);
	                    PersistenceLogsHelper.updateWhitelistMemorySet();
	                    PersistenceLogsSetup persistenceLogsSetup = PersitenceLogsSetupFactory.build(statusLogtaboper);
	                    persistenceLogsSetup.doSetup();
	                } catch (Exception e) {
	                    System.err.println("Erro a construir instancia de 'PersistenceLogSetup'.");
	                    e.printStackTrace();
	                }
	            });

	            // Queued on the "PersistenceLogs" queue so reloading the logging parameters and
	            // running the logging setup happen outside this call.
	            AsyncAction.AsyncTask tarefa = new AsyncAction.AsyncTask("CreateOrDropTriggers_PersistenceLogs_LOGTABOPER", false, false);
	            tarefa.setTaskBody(runTask);
	            AsyncAction.addTask("PersistenceLogs", tarefa);
	        }
		 
		 
	        // LOGTABMAXAGE accepts 1 through 7 inclusive.
	        if ("LOGTABMAXAGE".equals(paramVO.asString("CHAVE")) && (paramVO.asInt("INTEIRO") < 1 || paramVO.asInt("INTEIRO") > 7)) {
	            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07770",
	                    (new Exception("O valor " + paramVO.asInt("INTEIRO") + " não é permitido para esse parâmetro. Por favor, informe um valor entre 1 e 7.")));
	        }
	        
	        // Any change to STAMPERENABLE calls StamperHelper.resetStamperParam.
	        if ("STAMPERENABLE".equals(paramVO.asString("CHAVE"))) {
	        	StamperHelper.resetStamperParam();
	        }
	        
	        if ("QTDIAMANCARVEN".equals(paramVO.asString("CHAVE")) && paramVO.asInt("INTEIRO") > 90) {
	        	throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07946", (new Exception("Para garantir um melhor desempenho, não é permitido informar um valor maior que 90. Por favor, insira um valor igual ou menor que 90 para continuar.")));
	        }
	        
	        if ("INITSASONLINE".equals(paramVO.asString("CHAVE"))) {
	        	final DynamicVO paramVO2 = paramVO;
				// SAS setup is not run inline: a Runnable is registered with
				// TXManagerUtil.addOnSucessListener, and when it runs it queues an async task on
				// the "parameter" queue. That task calls sasCommSetup with LOGICO and broadcasts
				// param.change for the key; failures at either level are only printed.
				TXManagerUtil.addOnSucessListener(new Runnable() {
					public void run() {
						try {
							final AsyncAction.AsyncTask t = new AsyncAction.AsyncTask("InitSASOnline", false, false);
							t.setTaskBody(new Runnable() {
								public void run() {
									try {
									    MGEUtils.sasCommSetup(paramVO2.asBoolean("LOGICO"));
									    MessageBroadcaster.getSingleton().sendMessage(new Message("param.change", paramVO2.asString("CHAVE"), null, null));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							
							AsyncAction.addTask("parameter", t);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	        }
	        
	        // TIPTITCREDCLI accepts 1 through 99999 inclusive.
	        if ("TIPTITCREDCLI".equals(paramVO.asString("CHAVE")) && (paramVO.asInt("INTEIRO") < 1 || paramVO.asInt("INTEIRO") > 99999)) {
	            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07906",
	                    (new Exception("O valor " + paramVO.asInt("INTEIRO") + " não é permitido para esse parâmetro. Por favor, informe um valor entre 1 e 99999.")));
	        }
	        
	        // Any change to HABCOLTELPRO calls Trace.MonitorEventInfo.reset.
	        if ("HABCOLTELPRO".equals(paramVO.asString("CHAVE"))) {
				Trace.MonitorEventInfo.reset();
		    }
	        
	        // Values below 30000 ms are rejected; this error is registered with a null code.
	        if ("TIMEOUTCONFCTF".equals(paramVO.asString("CHAVE")) && paramVO.asInt("INTEIRO") < 30000) {
				throw (Exception) SKError.registry(TSLevel.ERROR, null,
						(new Exception("O valor mínimo para esse parâmetro é 30000 (ms)," +
								" caso a comunicação ocorra antes, a rotina será liberada antes do valor informado.")));
			}
	        
	        if ("TEFRECTIMEOUT".equals(paramVO.asString("CHAVE")) 
	        		&& (paramVO.asInt("INTEIRO") == 0 || paramVO.asInt("INTEIRO") < 60)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, null,
						(new Exception("O valor para esse parâmetro é 0 (sem limite) ou " +
								"60 (s), caso a comunicação ocorra antes, a rotina será liberada antes do valor informado.")));
			}
	        
	        if ("MAXROWEXECQUERY".equals(paramVO.asString("CHAVE")) && (paramVO.asInt("INTEIRO") > 1000)) {
	        	throw new Exception("O valor " + paramVO.asInt("INTEIRO") + " no  permitido para esse parmetro. Por favor, informe um valor entre 01 e 1000.");
	        }
	}

    /**
     * Stores the value as a string under the parameter name in the telemetry cache manager, then
     * calls setTelemetryJson on the object that setHashMapValues returns.
     */
    private void resetCacheTelemetry(String paramName, Integer intervalValue) throws Exception {
        TelemetryCacheManager.getSingleton().setHashMapValues(paramName, String.valueOf(intervalValue)).setTelemetryJson();
    }
    
    /**
     * The cache reset sits between the log lines, so the second message is printed after the reset
     * has been requested.
     */
    private void printValueParam(String valueParam) {
        System.out.println(" [LGPD] - O PARAMETRO DE PRIVACIDADE FOI" + valueParam);
        ProtecDataUtil.resetCache();
        System.out.println(" [LGPD] - ESTAMOS ENVIANDO UM SINAL PARA QUE O PARAMETRO DE PROTECAO DE DADOS SEJA"
                + " BUSCADO NOVAMENTE NO BANCO ATRAVES DA CLASSE DE ANONIMIZACAO");
        System.out.println("------------------------------------------------------");
    }

	private void sendClusterEvent(PersistenceEvent evt, String operation) throws Exception {
		// Without a configured cluster nothing is sent; the local cache clearing in the callers
		// still happens.
		if (ClusterFactory.isClusterConfigured()) {
	
			// TEXTO, INTEIRO and LOGICO are sent as strings, or as null when the column is null,
			// along with the key and operation under the action cleanParamCache.
			Event.build().
			setAction("cleanParamCache").
			putParam("chave", ((DynamicVO) evt.getVo()).asString("CHAVE")).
			putParam("texto", ((DynamicVO) evt.getVo()).getProperty("TEXTO")!=null?((DynamicVO) evt.getVo()).getProperty("TEXTO").toString():null).
			putParam("inteiro", ((DynamicVO) evt.getVo()).getProperty("INTEIRO")!=null?((DynamicVO) evt.getVo()).getProperty("INTEIRO").toString():null).
			putParam("logico", ((DynamicVO) evt.getVo()).getProperty("LOGICO")!=null?((DynamicVO) evt.getVo()).getProperty("LOGICO").toString():null).
			putParam("operation", operation).
			post();
		}
	}
	
	/**
	 * Calls the rule-type ASDXFev instance's not method with the key MODREGCENTRAL and the
	 * removeID flag, which is true only from beforeDelete, then logs the call under "[CB-PAR]".
	 */
	private void revogateAuthorization(PersistenceEvent event, boolean removeID) throws Exception {
		ASDXFev auth = getASDXFev(event.getJdbcWrapper());
		String param = "MODREGCENTRAL";
		auth.not(param, removeID);
		ACHelper.log("[CB-PAR]", "update", param);
	}
	
	/**
	 * Builds the rule-type instance from the script domain of the event's JDBC wrapper.
	 */
	private ASDXFev getASDXFev(JdbcWrapper jdbc) {
		return ASDXFev.get(ASDXFev.TYPE.rule, jdbc.buildScriptDomain());
	}
}
