/*
 * Serves screen metadata, per-user form state, additional-table rows and system parameters to
 * callers as an EJB session bean. Most public methods open a JapeSession and then work through an
 * EntityFacade from EntityFacadeFactory or through a helper such as FieldConfigManager. They close
 * the session in a finally block and rethrow failures through DataDictionaryException.throwMe or
 * MGEModelException.throwMe. ejbCreate must run first, because it stores the AuthenticationInfo
 * and core facade that most methods read; setSessionContext supplies the context whose rollback
 * flag the writing methods set on error. Methods that evaluate defaults or expressions call
 * setupContext first, which publishes the logged-in user, company, current times and managers into
 * JapeSessionContext.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.DataDictionaryException;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorization;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.data.vo.TelaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.AbstractExpressionEvaluator;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.ContextFieldState;
import br.com.meldaria.modelcore.util.ContextPropertyManager;
import br.com.meldaria.modelcore.util.ControleUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EstruturaControle;
import br.com.meldaria.modelcore.util.FieldConfig;
import br.com.meldaria.modelcore.util.FieldConfigManager;
import br.com.meldaria.modelcore.util.FormStateHistory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ModelSessionManager;
import br.com.meldaria.modelcore.util.ScriptHelpper;
import br.com.meldaria.modelcore.util.TabelaAdicionalTree;
import br.com.meldaria.modelcore.util.UserConfigXMLDocumentBuilder;
import br.com.meldaria.parameter.client.ParameterManager;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.parameter.xml.ParameterElement;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.MapIterator;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;

public abstract class DWFFacadeBean implements SessionBean {

	/**
	 * Set only by ejbCreate. The methods read it for the user ID (form state, user configuration,
	 * context setup) and for the authentication ID (expression evaluators, model session), and
	 * pass it whole to FieldConfigManager, ContextPropertyManager and MGEAuthorization.
	 */
	private AuthenticationInfo	authInfo;
	/**
	 * Set by setSessionContext and read only by throwDataDictionaryExceptionRollingBack, which
	 * marks the transaction for rollback.
	 */
	private EJBContext			ejbContext;
	/**
	 * Core data-dictionary facade, obtained once in ejbCreate. getTela and the three atualiza
	 * methods use it to look up dd.ControleTela; getOpcoesCampo fetches its own local copy
	 * instead.
	 */
	private EntityFacade		coreEntityFacade;

	/**
	 * Same as the two-argument overload with resolveRelations set to true.
	 */
	public Collection<FieldConfig> getConfiguracaoCampos(BigDecimal idTela) throws DataDictionaryException {
		return getConfiguracaoCampos(idTela, true);
	}

	/**
	 * Builds the configuration of the screen's fields through FieldConfigManager with the default
	 * field provider; resolveRelations is passed straight to the manager before the build.
	 */
	public Collection<FieldConfig> getConfiguracaoCampos(BigDecimal idTela, boolean resolveRelations) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			// The session is opened before any data access and closed in finally on both success
			// and failure; if open itself throws, hnd is still null when it reaches close.
			hnd = JapeSession.open();
			FieldConfigManager dfm = new FieldConfigManager(this.authInfo, idTela, new FieldConfigManager.DefaultFieldProvider());
			dfm.setResolveRelations(resolveRelations);
			return dfm.buildFieldsConfig();
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Merges three sources into one state per context-panel field, keyed by control number: the
	 * field configuration (its last value), the defaults from evaluateFields, and the enabled
	 * flags from evaluating enabledExpression on the context controls.
	 */
	public Map<BigDecimal, ContextFieldState> getContextoTela(BigDecimal idTela, EntityPrimaryKey currentKey) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			// Publishes user, company and time properties into the session context before defaults
			// and expressions are evaluated below.
			setupContext();
			Map<BigDecimal, ContextFieldState> result = new HashMap<BigDecimal, ContextFieldState>();
			FieldConfigManager dfm = new FieldConfigManager(this.authInfo, idTela, new FieldConfigManager.ContextPanelFieldProvider());
			// Relations are skipped; the loop below reads only each field's control number and
			// last value.
			dfm.setResolveRelations(false);
			Collection<FieldConfig> fields = dfm.buildFieldsConfig();
			Map<BigDecimal, ?> defaults = dfm.evaluateFields();
			// Anonymous evaluator that evaluates the enabledExpression property over the screen's
			// context controls, using the current record key set below.
			AbstractExpressionEvaluator evaluer = new AbstractExpressionEvaluator(idTela, this.authInfo.getAuthenticationID()) {

				@Override
				protected String getControlPropertyName() {
					return "enabledExpression";
				}

				@Override
				protected Map getTargetControls(EstruturaControle ec) {
					return ec.getContextControls();
				}
			};
			evaluer.setCurrentKey(currentKey);
			Map<BigDecimal, Boolean> enabledResult = evaluer.evaluate();
			for (Iterator<FieldConfig> ite = fields.iterator(); ite.hasNext();) {
				FieldConfig fcfg = ite.next();
				ContextFieldState fieldState = new ContextFieldState(fcfg.getNumeroControle());
				// The saved last value takes precedence. Example: a field with last value "A" and
				// default "B" yields "A"; with a null last value it yields "B", the default.
				Object lastValue = fcfg.getLastValue();
				if (lastValue == null) {
					lastValue = defaults.get(fcfg.getNumeroControle());
				}
				// Controls with no entry in the evaluator result count as enabled.
				if (enabledResult.containsKey(fcfg.getNumeroControle())) {
					fieldState.setEnabled(enabledResult.get(fcfg.getNumeroControle()));
				} else {
					fieldState.setEnabled(true);
				}
				fieldState.setLastValue(lastValue);
				result.put(fcfg.getNumeroControle(), fieldState);
			}
			return result;
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the rows of the project's additional table that no movement item of the same project
	 * and table references yet, by their ID_LINHA.
	 */
	public Collection<Object> getDadosTabelaAdiconal(BigDecimal codProj, String nomeTab) throws MGEModelException {
		Collection<Object> result = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			StringBuffer buf = new StringBuffer();
			buf.append("this.CODPROJ = ? ");
			buf.append("AND this.ID_LINHA NOT IN (SELECT ITA.ID_LINHA FROM TCSITA ITA, TCSMTA MTA ");
			buf.append("WHERE ITA.NUMOV = MTA.NUMOV AND MTA.CODPROJ = ? AND ITA.NOMETAB = ? )");
			// The entity name is "INS_" plus the table name. The three parameters fill the
			// placeholders in order: project for this.CODPROJ, project for MTA.CODPROJ, and the
			// table name for ITA.NOMETAB.
			result = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("INS_" + nomeTab, buf.toString(), new Object[] { codProj, codProj, nomeTab }));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Loads the state saved for this form under the logged-in user's ID, the counterpart of
	 * saveFormState.
	 */
	public Map getFormState(String formId) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			FormStateHistory fs = new FormStateHistory(this.authInfo.getUserID(), formId);
			return fs.getState();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the user's stored configuration document for the form, the counterpart of
	 * saveFormXMLDocument.
	 */
	public Document getFormXMLDocument(String formId) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			return UserConfigXMLDocumentBuilder.buildDocument(formId, this.authInfo.getUserID());
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Finds the movement items that belong to one row of one additional table in the given
	 * movement.
	 */
	public Collection<DynamicVO> getItensMovimentoTabAdicional(BigDecimal nuMovimento, String tableName, String idLinha) throws MGEModelException {
		Collection<DynamicVO> result = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("ItemMovTabelaAdicional", "this.NUMOV = ? and this.NOMETAB = ? and this.ID_LINHA = ?",
					new Object[] { nuMovimento, tableName, idLinha });
			result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return result;
	}

	public Object getMGEParameter(String parName) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			return MGECoreParameter.getParameter(parName);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {

			JapeSession.close(hnd);
		}
	}

	/**
	 * Per-user variant; codusu passes through BigDecimalUtil.getValueOrZero and is narrowed with
	 * intValue, so any fractional part is dropped.
	 */
	public Object getMGEParameter(String parName, BigDecimal codusu) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			return MGECoreParameter.getParameter(parName, BigDecimalUtil.getValueOrZero(codusu).intValue());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
			return null;
		} finally {

			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the mask text through getMGEParameter, which opens its own session. On null it retries
	 * through an MGECoreParameter instance, and if that is still null it raises a registered error
	 * naming the parameter. The text is then turned into an int array by
	 * BuilderHierarqUtil.buildMascara.
	 */
	public int[] getMascaraByParameter(String paramMask) throws MGEModelException {
		String mascara = (String) this.getMGEParameter(paramMask);
		if (mascara == null) {
			MGECoreParameter coreParameter = new MGECoreParameter();
			mascara = (String) coreParameter.getParameter(paramMask, 2, 0);
		}
		if (mascara == null)
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03882", new MGEModelException(I18nServerSideBundle.getString("msgMascaraParametro", DWFFacadeBean.class)
					+ "\"" + paramMask + "\"" + I18nServerSideBundle.getString("msgNaoDefinido", DWFFacadeBean.class)));
		return BuilderHierarqUtil.buildMascara(mascara);
	}

	/**
	 * For each additional table, only when the project has at least one INS_ row, loads the
	 * movement's items for that table. The CODSERV subquery keeps, for each row, only the items
	 * with the lowest service code; a row with items of CODSERV 3 and 7 contributes only the item
	 * with 3.
	 */
	public Collection<TabelaAdicionalTree> getMovimentoTabelasAdicionais(BigDecimal codProj, BigDecimal nuMov) throws MGEModelException {
		Collection<TabelaAdicionalTree> result = new ArrayList<TabelaAdicionalTree>();
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Collection<DynamicVO> tabelas = findTabelasAdicionais();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			for (Iterator<DynamicVO> ite = tabelas.iterator(); ite.hasNext();) {
				DynamicVO vo = ite.next();
				String tabName = (String) vo.getProperty("NOMETAB");
				// The screen control named "TEL_" plus the table name is looked up before the
				// emptiness check, and its number goes into the tree node.
				ControleTelaVO telaVO = ControleUtils.getControleTelaVO("TEL_" + tabName);
				if (!dwfEntityFacade.findByDynamicFinder(new FinderWrapper("INS_" + tabName, "this.CODPROJ = ?", codProj)).isEmpty()) {
					FinderWrapper finder = new FinderWrapper("ItemMovTabelaAdicional", "this.NUMOV = ? and this.NOMETAB = ? and this.CODSERV = "
							+ "(select min(ita2.codserv) from tcsita ita2 where ita2.numov = this.NUMOV and "
							+ "ita2.id_linha = this.ID_LINHA and ita2.nometab = this.NOMETAB)", new Object[] { nuMov, tabName });
					Collection<DynamicVO> dados = dwfEntityFacade.findByDynamicFinderAsVO(finder);
					String descrTab = (String) vo.getProperty("DESCRTAB");
					result.add(new TabelaAdicionalTree(tabName, telaVO.getNumero(), descrTab, dados));

				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Resolves instance name to table, then table and column to field, then field to its options,
	 * using only the first match at each step. An empty result at any step returns the empty list.
	 * Each option becomes a map with the keys "valor" and "opcao".
	 */
	public Collection<Map<String, Object>> getOpcoesCampo(String nomeInstancia, String nomeColuna) throws MGEModelException {
		SessionHandle hnd = null;
		Collection<Map<String, Object>> retorno = new ArrayList<Map<String, Object>>();
		try {
			hnd = JapeSession.open();
			Collection<?> c = new ArrayList();
			// A local variable that shadows the coreEntityFacade field.
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
			FinderWrapper finder = new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { nomeInstancia });
			c = (Collection<?>) coreEntityFacade.findByDynamicFinderAsVO(finder);
			if (c.isEmpty()) {
				return retorno;
			}
			InstanciaVO instVO = (InstanciaVO) c.iterator().next();
			finder = new FinderWrapper("dd.Campo", "this.nomeTabela = ? and this.nome = ?", new Object[] { instVO.getNomeTabela(), nomeColuna });
			c = (Collection<?>) coreEntityFacade.findByDynamicFinderAsVO(finder);
			if (c.isEmpty()) {
				return retorno;
			}
			CampoVO camVO = (CampoVO) c.iterator().next();
			finder = new FinderWrapper("dd.OpcaoCampo", "this.numeroCampo = ?", new Object[] { camVO.getNumero() });
			c = (Collection<?>) coreEntityFacade.findByDynamicFinderAsVO(finder);
			if (c.isEmpty()) {
				return retorno;
			}
			for (Iterator<?> ite = c.iterator(); ite.hasNext();) {
				Map<String, Object> map = new HashMap<String, Object>();
				OpcaoCampoVO opcaoVO = (OpcaoCampoVO) ite.next();
				map.put("valor", opcaoVO.getValor());
				map.put("opcao", opcaoVO.getOpcao());
				retorno.add(map);
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return retorno;

	}

	/**
	 * Returns the parameter descriptors of one module within the named parameter group.
	 */
	public Collection<ParameterElement> getParameterDescriptors(String groupName, String moduleName) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
			return manager.getParameterDescriptors(moduleName);
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads one context property of the screen through ContextPropertyManager, with the caller's
	 * authentication.
	 */
	public String getPropriedadeContexto(BigDecimal idTela, String nomeProp) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ContextPropertyManager cpm = new ContextPropertyManager(idTela, this.authInfo);
			return cpm.getProperty(nomeProp);
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * For a screen field control that has a presentation instance, finds the link whose origin
	 * field is the control's own field, and uses the link's destination field name as the key. It
	 * then loads the presentation instance's rows and returns them with that key name, under the
	 * keys "dados" and "nomeCampoChave". It returns null when there is no presentation instance or
	 * no matching link.
	 */
	public Map getResultInstApresentacao(ControleTelaVO conVO) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			CampoTelaVO campoTelaVO = (CampoTelaVO) conVO.getSubControle();
			InstanciaVO instApres = campoTelaVO.getInstanciaApresentacao();
			Map result = null;
			if (instApres != null) {
				CampoVO campoVOApres = campoTelaVO.getCampoApresentacao();
				// A presentation instance without a presentation field is rejected, with the
				// control number in the message.
				if (campoVOApres == null) {
					throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E03883",
							new DataDictionaryException("Campo de apresenta\u00E7\u00E3o n\u00E3o definido para o controle: " + conVO.getNumero()));
				}
				Collection<LigacaoCampoVO> ligacoes = ControleUtils.getLigacoes(campoTelaVO.getNumeroInstancia(), campoTelaVO.getNumeroInstanciaApresentacao());
				String nomeCampoChave = null;
				if (ligacoes != null) {
					for (Iterator<LigacaoCampoVO> ite = ligacoes.iterator(); ite.hasNext();) {
						LigacaoCampoVO ligacaoCampoVO = ite.next();
						CampoVO campoChave = ligacaoCampoVO.getCampoOrigem();
						// The first link whose origin matches wins; the break skips the rest.
						if (campoChave.getNumero().equals(campoTelaVO.getCampo().getNumero())) {
							nomeCampoChave = ligacaoCampoVO.getCampoDestino().getNome();
							break;
						}
					}
				}

				if (nomeCampoChave != null) {

					PropriedadeControleVO resultSetFilterProp = (PropriedadeControleVO) conVO.getPropriedades("resultsetFilter");
					// With no resultsetFilter property the finder gets an empty filter string;
					// rows are ordered by the presentation field.
					FinderWrapper finder = new FinderWrapper(instApres.getNome(), resultSetFilterProp != null ? resultSetFilterProp.getValor() : "");
					finder.setOrderBy("this." + campoVOApres.getNome());
					Collection<DynamicVO> dados = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
					result = new HashMap();
					result.put("nomeCampoChave", nomeCampoChave);
					result.put("dados", dados);
				}
			}
			return result;
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Loads one row of the additional table by its composite key, in the order project then line
	 * ID.
	 */
	public DynamicVO getRowTabelaAdicional(BigDecimal codProj, String idLinha, String tableName) throws MGEModelException {
		SessionHandle hnd = null;
		DynamicVO row = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			row = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("INS_" + tableName, new Object[] { codProj, idLinha });
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return row;
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ejbContext = ctx;

	}

	/**
	 * Unlike getMovimentoTabelasAdicionais, adds a node for every additional table, including
	 * tables with no rows for the project, in which case dados is whatever the finder returns for
	 * no matches.
	 */
	public Collection<TabelaAdicionalTree> getTabelasAdicionais(BigDecimal codProj) throws MGEModelException {
		Collection<TabelaAdicionalTree> result = new ArrayList<TabelaAdicionalTree>();
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Collection<DynamicVO> c = findTabelasAdicionais();

			for (Iterator<DynamicVO> ite = c.iterator(); ite.hasNext();) {
				DynamicVO vo = (DynamicVO) ite.next();
				String tabName = (String) vo.getProperty("NOMETAB");
				String descrTab = (String) vo.getProperty("DESCRTAB");
				Collection<DynamicVO> dados = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("INS_" + tabName, "this.CODPROJ = ?", codProj));
				ControleTelaVO telaVO = ControleUtils.getControleTelaVO("TEL_" + tabName);
				result.add(new TabelaAdicionalTree(tabName, telaVO.getNumero(), descrTab, dados));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return result;
	}

	/**
	 * Looks the screen control up directly by its primary key through the core facade.
	 */
	public ControleTelaVO getTela(BigDecimal numeroControle) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			PersistentLocalEntity tela = this.coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { numeroControle });
			return (ControleTelaVO) tela.getValueObject();
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Looks the screen control up by name and uses the first match. No match raises an
	 * IllegalArgumentException, which the method's own catch passes to
	 * DataDictionaryException.throwMe.
	 */
	public ControleTelaVO getTela(String nomeTela) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			FinderWrapper finder = new FinderWrapper("dd.ControleTela", null, "controleTela.nome = ?", new Object[] { nomeTela });
			Collection<?> c = this.coreEntityFacade.findByDynamicFinder(finder);
			if (c.isEmpty()) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03884", new IllegalArgumentException("Tela n\u00E3o encontrada: " + nomeTela));
			}
			PersistentLocalEntity tela = (PersistentLocalEntity) c.iterator().next();
			return (ControleTelaVO) tela.getValueObject();
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Evaluates the default values of the screen's fields after the session context has been set
	 * up.
	 */
	public Map getValoresPadraoCampos(BigDecimal idTela) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			FieldConfigManager dfm = new FieldConfigManager(this.authInfo, idTela, new FieldConfigManager.DefaultFieldProvider());
			return dfm.evaluateFields();
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Rejects a control that has no TelaVO sub-control. If the control has an idAcesso property,
	 * the caller's access to it is checked before one field configuration is saved. Any failure
	 * marks the transaction for rollback.
	 */
	public FieldConfig atualizaConfiguracaoCampo(BigDecimal idTela, FieldConfig fieldCfg) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ControleTelaVO controleVO = (ControleTelaVO) this.coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { idTela })
					.getValueObject();
			TelaVO telaVO = (TelaVO) controleVO.getSubControle();
			if (telaVO == null) {
				throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E03885",
						new DataDictionaryException("Controle " + idTela + " n\u00E3o est\u00E1 relacionado \u00E0 uma tela."));
			}
			PropriedadeControleVO propAcesso = controleVO.getPropriedades("idAcesso");
			if (propAcesso != null) {
				MGEAuthorization.checkAccess(this.authInfo, propAcesso.getValor(), 2);
			}
			FieldConfigManager dfm = new FieldConfigManager(this.authInfo, idTela, new FieldConfigManager.DefaultFieldProvider());
			return dfm.saveFieldConfig(fieldCfg);
		} catch (Exception e) {
			throwDataDictionaryExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
		return null;
	}

	/**
	 * Same checks as atualizaConfiguracaoCampo, then saves the whole collection through a single
	 * manager.
	 */
	public void atualizaConfiguracaoCampos(BigDecimal idTela, Collection<FieldConfig> campos) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ControleTelaVO controleVO = (ControleTelaVO) this.coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { idTela })
					.getValueObject();
			TelaVO telaVO = (TelaVO) controleVO.getSubControle();
			if (telaVO == null) {
				throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E03886",
						new DataDictionaryException("Controle " + idTela + " n\u00E3o est\u00E1 relacionado \u00E0 uma tela."));
			}
			PropriedadeControleVO propAcesso = controleVO.getPropriedades("idAcesso");
			if (propAcesso != null) {
				MGEAuthorization.checkAccess(this.authInfo, propAcesso.getValor(), 2);
			}
			FieldConfigManager dfm = new FieldConfigManager(this.authInfo, idTela, new FieldConfigManager.DefaultFieldProvider());
			dfm.saveFieldsConfig(campos);
		} catch (Exception e) {
			throwDataDictionaryExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores a new last value for a single context control. The custom provider returns only the
	 * requested control, so only that field's configuration is built and saved. Unlike the other
	 * two atualiza methods, this one checks no idAcesso property.
	 */
	public void atualizaValorContexto(final BigDecimal idTela, final BigDecimal numeroControle, String valor) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ControleTelaVO controleVO = (ControleTelaVO) this.coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { idTela })
					.getValueObject();
			TelaVO telaVO = (TelaVO) controleVO.getSubControle();
			if (telaVO == null) {
				throw (DataDictionaryException) SKError.registry(TSLevel.ERROR, "CORE_E03887",
						new DataDictionaryException("Controle " + idTela + " n\u00E3o est\u00E1 relacionado \u00E0 uma tela."));
			}
			FieldConfigManager.FieldProvider fProvider = new FieldConfigManager.FieldProvider() {

				public Map getControls(EstruturaControle ec) {
					// The control must be among the screen's context controls; otherwise an
					// IllegalArgumentException naming the control and screen is raised.
					ControleTelaVO conVO = (ControleTelaVO) ec.getContextControls().get(numeroControle);
					if (conVO == null) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03888",
								new IllegalArgumentException("Controle " + numeroControle + " n\u00E3o encontrado na tela " + idTela));
					}
					Map result = new HashMap();
					result.put(conVO.getNumero(), conVO);
					return result;
				}
			};
			FieldConfigManager dfm = new FieldConfigManager(this.authInfo, idTela, fProvider);
			dfm.setResolveRelations(false);
			Collection fields = dfm.buildFieldsConfig();
			// Takes the first built configuration; the provider supplied only the requested
			// control.
			FieldConfig fcfg = (FieldConfig) fields.iterator().next();
			fcfg.setLastValue(valor);
			dfm.saveFieldConfig(fcfg);
		} catch (Exception e) {
			throwDataDictionaryExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Evaluates enabledExpression over the screen's conditional controls, for the record
	 * identified by currentKey.
	 */
	public Map avaliaCamposCondicionais(final BigDecimal idTela, EntityPrimaryKey currentKey) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			AbstractExpressionEvaluator evaluer = new AbstractExpressionEvaluator(idTela, this.authInfo.getAuthenticationID()) {

				@Override
				protected String getControlPropertyName() {
					return "enabledExpression";
				}

				@Override
				protected Map getTargetControls(EstruturaControle ec) {
					return ec.getConditionalControls();
				}
			};
			evaluer.setCurrentKey(currentKey);
			return evaluer.evaluate();
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Evaluates dataBindExpression over the scripted databind controls. The four evaluator methods
	 * differ only in this property name and the control set they target.
	 */
	public Map<BigDecimal, String> avaliaExpressaoDataBind(final BigDecimal idTela, final EntityPrimaryKey currentKey) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			AbstractExpressionEvaluator evaluator = new AbstractExpressionEvaluator(idTela, this.authInfo.getAuthenticationID()) {

				@Override
				protected Map getTargetControls(EstruturaControle ec) {
					return ec.getScriptedDatabindControls();
				}

				@Override
				protected String getControlPropertyName() {
					return "dataBindExpression";
				}
			};
			evaluator.setCurrentKey(currentKey);
			return evaluator.evaluate();
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Evaluates visibleExpression over all of the screen's controls.
	 */
	public Map avaliaExpressaoVisibilidadeCampos(final BigDecimal idTela, EntityPrimaryKey currentKey) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			setupContext();
			AbstractExpressionEvaluator evaluer = new AbstractExpressionEvaluator(idTela, this.authInfo.getAuthenticationID()) {

				@Override
				protected String getControlPropertyName() {
					return "visibleExpression";
				}

				@Override
				protected Map getTargetControls(EstruturaControle ec) {
					return ec.getControles();
				}
			};
			evaluer.setCurrentKey(currentKey);
			return evaluer.evaluate();
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores the caller's authentication and fetches the core facade. A failure is registered and
	 * rethrown as a CreateException that keeps the original as its cause.
	 */
	public void ejbCreate(AuthenticationInfo authInfo) throws CreateException {
		try {
			this.authInfo = authInfo;
			this.coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		} catch (Exception e) {
			CreateException error = (CreateException) SKError.registry(TSLevel.ERROR, "CORE_E03889", new CreateException());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Runs the script held in the named property of the control. It returns null when the property
	 * is absent or StringUtils.getEmptyAsNull yields null for its value.
	 */
	public Object executarScriptControle(BigDecimal idControle, String nomePropriedade) throws DataDictionaryException {
		Object result = null;
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			ControleTelaVO conVO = ControleUtils.getControleTelaVO(idControle);
			PropriedadeControleVO propScriptVO = conVO.getPropriedades(nomePropriedade);
			if (propScriptVO != null) {
				String script = StringUtils.getEmptyAsNull(propScriptVO.getValor());
				if (script != null) {
					result = ScriptHelpper.executeScript(idControle, nomePropriedade, script);
				}
			}
		} catch (Exception e) {
			DataDictionaryException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return result;
	}

	public void pingModule() {/*the module is ok if the dwfFacade could be called.*/
	}

	/**
	 * Saves the form state under the logged-in user's ID; a failure marks the transaction for
	 * rollback.
	 */
	public void saveFormState(String formId, Map state) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			FormStateHistory fs = new FormStateHistory(this.authInfo.getUserID(), formId);
			fs.saveSate(state);
		} catch (Exception e) {
			throwDataDictionaryExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Clears the stored document before saving the new one, so the stored copy is replaced. A
	 * failure in either step marks the transaction for rollback.
	 */
	public void saveFormXMLDocument(String formId, Document doc) throws DataDictionaryException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			UserConfigXMLDocumentBuilder.clearFromStorage(formId, this.authInfo.getUserID());
			UserConfigXMLDocumentBuilder.saveDocument(doc, formId, this.authInfo.getUserID());
		} catch (Exception e) {
			throwDataDictionaryExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Writes the values as global parameters, using BigDecimalUtil.ZERO_VALUE as the user code.
	 */
	public void updateGlobalParameterValues(Map paramValues, String groupName) throws Exception {
		this.updateGlobalParameterValues(paramValues, groupName, BigDecimalUtil.ZERO_VALUE);
	}

	/**
	 * Each entry of paramValues is a parameter key mapped to its text value, converted by the type
	 * declared in the group's ParameterElement. The ParametroSistema row keyed by parameter key
	 * and user code is updated, or created if the finder fails. The manager lookup and key map are
	 * built before the session opens. clearCache runs only when no exception has escaped the block
	 * above.
	 */
	public void updateGlobalParameterValues(Map paramValues, String groupName, final BigDecimal codUsu) throws Exception {
		ParameterManager manager = ParameterManagerFactory.getInstance().getParameterManager(groupName);
		MapIterator iterator = new MapIterator(paramValues);
		// Indexes the group's parameter elements by the value of their getKey method, so each
		// incoming key finds its element.
		Map paramsByKey = ReflectUtils.buildMapFromCollection(manager.getParameters(), ParameterElement.class, "getKey");
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			iterator.iterate((key, value) -> {
				if (!(value instanceof String)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03890",
							new IllegalArgumentException("Erro interno: Valor de parametro n\u00E3o \u00E9 um String"));
				}
				PersistentLocalEntity param = null;
				// Empty text is turned into null through StringUtils.getEmptyAsNull before
				// conversion.
				String paramValue = StringUtils.getEmptyAsNull((String) value);
				ParameterElement paramElement = (ParameterElement) paramsByKey.get(key);
				
				String paramType = null;
				//Coloca no tipo correto a partir do xml
				try {
					switch (paramElement.getType()) {
						// Types 0 and 1 are stored as integers with the code "I"; when the value
						// is non-null it is converted to BigDecimal, and a bad number raises a
						// registered error.
						case 0 :
						case 1 :
							paramType = "I";
							try {
								if (paramValue != null) {
									value = BigDecimalUtil.valueOf(paramValue);
								}
							} catch (Exception e) {
								throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03893",
										new IllegalArgumentException("Valor num\u00E9rico com formato inv\u00E1lido:" + paramValue));
							}
							break;
						case 2 :
							paramType = "T";
							break;
						case 3 :
							paramType = "D";
							try {
								// Type 3 text must follow the day/month/four-digit-year pattern;
								// any parse failure is rethrown as a registered "invalid date"
								// error.
								value = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(paramValue).getTime());
							} catch (Exception e) {
								throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03892",
										new IllegalArgumentException("Data com formato inv\u00E1lido:" + paramValue));
							}
							break;
						case 4 :
							// "S" in either case gives true; any other text, including null, gives
							// false, because equalsIgnoreCase returns false for a null argument.
							value = new Boolean("S".equalsIgnoreCase(paramValue));
							paramType = "L";
							break;
	
						// Any other type leaves the value unconverted and the type code null.
						default :
							break;
					}
	
					ParametroSistemaVO vo = null;
					try {
						// Composite key: the parameter key first, then the user code.
						EntityPrimaryKey paramKey = new EntityPrimaryKey(new Object[]{key, codUsu});
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						param = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", paramKey);
						DynamicVO voDyn = (DynamicVO) param.getValueObject();
						vo = (ParametroSistemaVO) voDyn.wrapInterface(ParametroSistemaVO.class);
						
						// Writes the converted value into the column that matches the type, then
						// stores the value object back on the entity.
						setParameterValue(paramElement.getType(), vo, value);
						param.setValueObject(vo);
					} catch (FinderException ignored) {
						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
						vo = (ParametroSistemaVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema", ParametroSistemaVO.class);
						vo.setCHAVE((String) key);
						String description = paramElement.getDescription();
						// An empty or missing description falls back to the parameter's name.
						if (description == null || description.length() == 0) {
							description = paramElement.getName();
						}
						vo.setDESCRICAO(description);
						vo.setTIPO(paramType);
						vo.setCODUSU(codUsu);
						setParameterValue(paramElement.getType(), vo, value);
						// cria
						dwfEntityFacade.createEntity("ParametroSistema", vo);
					}
					return true;
				} catch (Exception e) {
					// Any failure in an entry is rewrapped as an IllegalArgumentException that
					// keeps the message and cause; the outer catch then marks the transaction for
					// rollback.
					IllegalArgumentException ie = (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03891", new IllegalArgumentException(e.getMessage()));
					ie.initCause(e);
					throw ie;
				}
			});
		} catch (Exception e) {
			throwDataDictionaryExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}

		manager.clearCache();
	}

	/**
	 * Mirrors the type codes in updateGlobalParameterValues, whose conversions make these casts
	 * hold. Type 4 is stored as "S" or "N"; other types write nothing.
	 */
	private void setParameterValue(int type, ParametroSistemaVO vo, Object value) {
		switch (type) {
			case 0 :
			case 1 :
				vo.setINTEIRO((BigDecimal) value);
				break;
			case 2 :
				vo.setTEXTO((String) value);
				break;
			case 3 :
				vo.setDATA((Timestamp) value);
				break;
			case 4 :
				boolean b = ((Boolean) value).booleanValue();
				vo.setLOGICO(b ? "S" : "N");
				break;

			default :
				break;
		}
	}

	/**
	 * Loads the logged-in user's row and wraps it as a UsuarioVO; setupContext needs it for the
	 * company code.
	 */
	private UsuarioVO getUsuarioVO() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { this.authInfo.getUserID() });
		return (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
	}

	/**
	 * Lists the Tabela rows flagged ADICIONAL = 'S', which drive both tree builders.
	 */
	private Collection<DynamicVO> findTabelasAdicionais() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		return (Collection<DynamicVO>) dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Tabela", "this.ADICIONAL = 'S'"));
	}

	/**
	 * Must run inside an open JapeSession, because it reads the user through the DWF facade. It
	 * stores the user ID, user company, current timestamp, today's date, user VO, model session
	 * and a new authorization manager as JapeSessionContext properties.
	 */
	private void setupContext() throws Exception {
		UsuarioVO usuVO = getUsuarioVO();
		JapeSessionContext.putProperty("usuario_logado", this.authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(this.authInfo.getAuthenticationID()));
		JapeSessionContext.putProperty("authorizationManager", new MGEAuthorizationManager());
	}

	/**
	 * Marks the transaction for rollback before rethrowing, so the flag is set even though the
	 * exception leaves the method. This needs setSessionContext to have run, or ejbContext is
	 * null.
	 */
	private void throwDataDictionaryExceptionRollingBack(Throwable e) throws DataDictionaryException {
		this.ejbContext.setRollbackOnly();
		DataDictionaryException.throwMe(e);
	}
}
