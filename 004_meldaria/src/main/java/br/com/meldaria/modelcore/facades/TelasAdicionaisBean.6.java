package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.AtributoCampoVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.OpcaoCampoVO;
import br.com.meldaria.modelcore.data.vo.TabelaVO;
import br.com.meldaria.modelcore.helper.TelasAdicionaisHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryCache;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class TelasAdicionaisBean implements SessionBean{
	private SessionContext context;
	
	/**
	 * Raised when two option lines reduce to the same stored value after truncation to the column
	 * size.
	 */
	public class AmbiguosOptionValueException extends PersistenceException {
        public AmbiguosOptionValueException()
        {
        }


        public AmbiguosOptionValueException(String msg)
        {
            super(msg);
        }


        public AmbiguosOptionValueException(Throwable e)
        {
            super(e);
        }


        public AmbiguosOptionValueException(String msg, Throwable e)
        {
            super(msg, e);
        }
    }
	public void saveDefaultValueAndSetNotNull(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		Element valorPadrao = ctx.getRequestBody().getChild("valorPadrao");
		BigDecimal nuCampo = XMLUtils.getRequiredAttributeAsBigDecimal(valorPadrao, "NUCAMPO");
		String nomeInstancia = XMLUtils.getRequiredAttributeAsString(valorPadrao, "NOMEINSTANCIA");
		String valueToSave = XMLUtils.getRequiredAttributeAsString(valorPadrao, "valor");
		try {
			hnd = JapeSession.open();
			
			JapeWrapper campoDAO = JapeFactory.dao("Campo");
			DynamicVO campoVO = campoDAO.findByPK(nuCampo);
			
			TelasAdicionaisHelper helper = new TelasAdicionaisHelper();
			// The default value is saved before the column is made NOT NULL. The "nullable"
			// attribute is set to N only after both steps return without error.
			helper.saveDefaultValues(campoVO, valueToSave);
			helper.makeFieldNotNull(nomeInstancia, campoVO);
			helper.createOrUpdateAtributoCampo(nuCampo, "nullable", "N");
		}catch (Exception e){
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Salva o campo de apresentacao de um campo de relacionamento.
	 *
	 * @param ctx
	 *            Elemento requestBody deve conter o elemento campoApresentacao.
	 *            <p>
	 *            Elemento campoApresentacao:
	 *            <br>
	 *            Obrigatorio :S
	 *            <br>
	 *            Atributos:
	 *            <br>
	 *            entidadeDestino: Nome da entidade de destino da Fk
	 *            <br>
	 *            nuCampoOrigem: Numero do campo de Fk do qual será criado o campo
	 *            de apresentacao.
	 *            <br>
	 *            nomeCampoApresentacao: Nome do campo de apresentacao referente ao
	 *            campo de relacionamento.
	 *            </p>
	 * @throws MGEModelException
	 */
	public void salvarCampoApresentacaoRelacionamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
            // Recupera os atributos da requisição
            Element requestElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "campoApresentacao");
            BigDecimal nuCampoOrigem = XMLUtils.getAttributeAsBigDecimal(requestElem, "nuCampoOrigem");
            String nomeCampoApresentacao = XMLUtils.getAttributeAsString(requestElem, "nomeCampoApresentacao");
            if ((nomeCampoApresentacao == null) || (nuCampoOrigem == null))
            {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03113", new IllegalStateException("Erro interno: Os atributos 'nomeCampoApresentacao' e 'nuCampoOrigem' são obrigatórios para o serviço 'salvarCampoApresentacaoRelacionamento'."));
            }
            // Procura o atributo se ele ja foi salvo
            PersistentLocalEntity persistentLocalEntity = null;
            AtributoCampoVO atributoApresentacao = null;
            // Verifica se o campo padrao foi selecionado.
            String entidadeDestino = XMLUtils.getAttributeAsString(requestElem, "entidadeDestino");
            boolean ehPadrao = false;
            // The selection counts as the default only when a destination entity is given and its
            // own presentation field has the same name. In that case no override attribute is
            // kept.
            if (entidadeDestino != null)
            {
                String presentationField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), entidadeDestino);
                if (presentationField != null)
                {
                    ehPadrao = presentationField.equals(nomeCampoApresentacao);
                }
            }
            try {
                // The attribute key is the pair (origin field number, "apresentacao").
                persistentLocalEntity = coreEntityFacade.findEntityByPrimaryKey("dd.AtributoCampo", new Object[] {nuCampoOrigem, "apresentacao"});
                atributoApresentacao = (AtributoCampoVO) persistentLocalEntity.getValueObject();
                // Se o atributo foi encontrado e o campo padrao foi selecionado novamente, excluimos o atributo apresentacao
                if (ehPadrao)
                {
                    // Picking the default again removes the stored override instead of saving a
                    // redundant one.
                    persistentLocalEntity.remove();
                }
                else
                {
                    atributoApresentacao.setValor(nomeCampoApresentacao);
                    persistentLocalEntity.setValueObject(atributoApresentacao);
                }
            } catch (ObjectNotFoundException e) {
                if(ehPadrao)
                {
                    // Nothing is stored yet and the default is wanted, so there is nothing to do.
                    return;
                }
                atributoApresentacao = (AtributoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(AtributoCampoVO.class);
                atributoApresentacao.setNome("apresentacao");
                atributoApresentacao.setValor(nomeCampoApresentacao);
                atributoApresentacao.setNumeroCampo(nuCampoOrigem);
                coreEntityFacade.createEntity("dd.AtributoCampo", atributoApresentacao);
            }
        } catch (Exception e) {
            // The transaction is marked for rollback so that a partial change to the attribute is
            // not committed.
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
	}
	
	/**
	 * Salva os atributos que marcam uma tabela como personalizada, ou seja,
     * alem do nome da tabela, a expressão de filtro e, opcionalmente, o campo
     * de apresentacao.
     * Quando o campo de apresentacao é atualizado, as instâncias raiz da
     * tabela são reiniciadas para que os novos atributos sejam propagados.
	 *
	 * @param ctx
	 *            Elemento requestBody deve conter o elemento tabela.
	 */
	public void saveAtributosTabelaPersonalizada(ServiceContext ctx) throws MGEModelException {
	    JapeSession.SessionHandle hnd = null;
		try {
		    hnd = JapeSession.open();
		    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		    
		    // salvando a expressao na instancia
		    Element tabelaElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "tabela");
		    Element expressaoElem = XMLUtils.getRequiredChild(tabelaElem, "expressao");
		    String nomeInstancia = XMLUtils.getRequiredAttributeAsString(tabelaElem, "instancia");
		    Collection instancia = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] {nomeInstancia}));
		    if (instancia.isEmpty())
		    {
		        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03114", new IllegalArgumentException("Erro interno: Não foi possível localizar a instância '" + nomeInstancia + "' ."));
		    }
		    // When several instances share the name, only the first one found is updated.
		    PersistentLocalEntity instanciaEntity = (PersistentLocalEntity) instancia.iterator().next();
		    InstanciaVO instanciaVO = (InstanciaVO)instanciaEntity.getValueObject();
		    if (expressaoElem != null)
		    {
		        instanciaVO.setExpressao(expressaoElem.getText());
		    }
		    instanciaEntity.setValueObject(instanciaVO);
		    
		    // salvando o campo de apresentação
		    Element campoApresElem = tabelaElem.getChild("campoApresentacao");
		    if (campoApresElem != null)
		    {
		        String nomeTab = XMLUtils.getRequiredAttributeAsString(tabelaElem, "nome");
		        BigDecimal nuCampo = XMLUtils.getRequiredAttributeAsBigDecimal(campoApresElem, "nuCampo");
		        
		        // recupera os campos da tabela e coloca N em todos campo de apresentacao, exceto no campo selecionado
		        PersistentLocalEntity tabelaEntity = coreEntityFacade.findEntityByPrimaryKey("dd.Tabela", new Object[]{nomeTab});
		        TabelaVO tabelaVO = (TabelaVO)tabelaEntity.getValueObject();
		        Iterator ite = tabelaVO.getCampos().iterator();
		        // Exactly the field whose number matches gets "S", and every other field gets "N".
		        // If nuCampo matches no field of the table, none is left marked.
		        while(ite.hasNext()){
		            CampoVO campoVO = (CampoVO)ite.next();
		            if (nuCampo.compareTo(campoVO.getNumero()) == 0)
		            {
		                campoVO.setApresentacao("S");
		            }
		            else
		            {
		                campoVO.setApresentacao("N");
		            }
		        }
		        tabelaEntity.setValueObject(tabelaVO);
		        // Após o commit, reinicia as instâncias raiz da tabela.
		        final String finalNomeTab = nomeTab;
                // The listener runs only after a successful commit, so the restart sees the
                // committed presentation flags. It opens its own session because it runs outside
                // this method's session.
                TXManagerUtil.addOnSucessListener(new Runnable() {
                    @Override
                    public void run() {
                        JapeSession.SessionHandle hnd = null;
                        try {
                            hnd = JapeSession.open();
                            EntityFacade ef = EntityFacadeFactory.getDWFFacade();
                            // Only root instances of the table (no parent instance) are restarted.
                            Iterator ite = ef.findByDynamicFinderAsVO(new FinderWrapper("Instancia", "this.NOMETAB = ? and this.NUINSTANCIAPAI IS NULL", new Object[] { finalNomeTab })).iterator();
                            while(ite.hasNext()) {
                                DynamicVO instancia = (DynamicVO)ite.next();
                                EntityFacadeFactory.getDWFFacade().restartEntity((String)instancia.getProperty("NOMEINSTANCIA"));
                            }
                        } catch (Exception e) {
                            // At this point the data is already committed. A failure only changes
                            // the response status and rethrows; it cannot undo the save.
                            ServiceContext servCtx = ServiceContext.getCurrent();
                            servCtx.setStatusMessage("Não foi possível salvar atributos da tabela personalizada");
                            servCtx.setStatus(0);
                            PersistenceError.throwMe(e);
                        } finally {
                            JapeSession.close(hnd);
                        }
                    }
                });
		    }
        } catch (Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
	}
	
	/**
	 * Salva a opção padrão de um campo.
	 * Apenas uma opção pode ser padrão; as demais são desmarcadas.
	 *
	 * @param ctx
	 *            Elemento requestBody deve ser construido da seguinte forma:
	 *            <a:requestBody xmlns:a="HTTP://LOCALHOST:8080">
	 *            		<campo nuCampo=$nuCampo$ opcaoPadrao=$opcaoPadrao$/>
	 *            	</a:requestBody$
	 *            Atributos:
	 *            <br>
	 *            nuCampo: Código do campo da opção padrão.
	 *            <br>
	 *            opcaoPadrao: Valor da opção padrão do campo.
	 *            <br>
	 *            <p>
	 * @throws MGEModelException
	 */
	public void setOpcaoPadrao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
			// Recupera o valor da opcao padrao e do campo
			Element campoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "campo");
			BigDecimal nuCampo =XMLUtils.getAttributeAsBigDecimal(campoElem, "nuCampo");
			String opcaoPadrao = XMLUtils.getAttributeAsString(campoElem, "opcaoPadrao");
			
			// Both attributes are required. Null values are rejected before any lookup.
			if(nuCampo == null || opcaoPadrao == null)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05794", new IllegalArgumentException("Erro interno: Informe todos os atributos do elemento 'campo'."));
					
			PersistentLocalEntity campoEntity = coreEntityFacade.findEntityByPrimaryKey("dd.Campo", new Object[]{nuCampo});
			CampoVO campoVO = (CampoVO)campoEntity.getValueObject();
			Iterator ite = campoVO.getOpcoes().iterator();
			while (ite.hasNext()) {
			    OpcaoCampoVO opcaoVO = (OpcaoCampoVO) ite.next();
			    // Only the option whose value equals opcaoPadrao is marked. All others are cleared
			    // to null, not "N". If no value matches, the field ends with no default option.
			    if (opcaoPadrao.equals(opcaoVO.getValor())) {
			        opcaoVO.setPadrao("S");
			    } else {
			        opcaoVO.setPadrao(null);
			    }
			}
			campoEntity.setValueObject(campoVO);
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Método para recuperar o FiltroFormulario da Instancia de origem para a Instancia de destino.
	 *
	 * @param ctx
	 *            Elemento requestBody deve ser construido da seguinte forma:
	 *            <a:requestBody xmlns:a="HTTP://LOCALHOST:8080">
             *   <param NUINSTORIG=$nuinstorig$ NUINSTDEST=$nuinstdest></param>
             *   </a:requestBody$
	 *            Atributos:
	 *            <br>
	 *            NUINSTORIG: Código da instancia de origem.
	 *            <br>
	 *            NUINSTDEST: Código da instancia de destino.
	 *         <p>
	 */

	public void buscarInstanciasByPk(ServiceContext ctx ) throws MGEModelException, Exception{
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			// Recupera os códigos das instâncias da requisição
		     Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			 BigDecimal nuInstOrig = XMLUtils.getAttributeAsBigDecimal(paramElem, "NUINSTORIG");
			 BigDecimal nuInstDest = XMLUtils.getAttributeAsBigDecimal(paramElem, "NUINSTDEST");
			 DynamicVO campoVOOrig = null;
			 DynamicVO campoVODest = null;
			 JapeWrapper campoDAO = JapeFactory.dao("Instancia");
				if (nuInstOrig != null && nuInstDest != null) {
				campoVOOrig = campoDAO.findByPK(nuInstOrig);
				campoVODest = campoDAO.findByPK(nuInstDest);
			}

			// Both instance codes are required here. Without them the lookups above are skipped
			// and these calls have no record to read.
			String nameInstOrig = campoVOOrig.asString("NOMEINSTANCIA");
			String nameInstDest = campoVODest.asString("NOMEINSTANCIA");
			String expression = "";
			if(!nameInstOrig.isEmpty() && nameInstOrig != null && !nameInstDest.isEmpty() && nameInstDest != null){
				JapeWrapper fltForm = JapeFactory.dao("FiltroFormulario");
				DynamicVO campoFltForm = fltForm.findByPK(nameInstOrig, nameInstDest);
				if(campoFltForm != null && campoFltForm.asString("EXPRESSAO") != null && !campoFltForm.asString("EXPRESSAO").isEmpty()) {
					expression = campoFltForm.asString("EXPRESSAO");
				}
			}
			Element responseElem = new Element("result");
			Element metadata = new Element("metadata");
			if(expression.contains("@form-filter")) {
				// This reverses the wrapping done in salvarLigacaoInstancias. Everything after the
				// first "[" is kept, minus the final character, so "@form-filter[A = 1]" becomes
				// "A = 1".
				expression = expression.substring(expression.indexOf("[") + 1, expression.length() - 1);
			}
			XMLUtils.addAttributeElement(metadata, "nameInstOrig",  nameInstOrig);
			XMLUtils.addAttributeElement(metadata, "nameInstDest",  nameInstDest);
			XMLUtils.addAttributeElement(metadata, "expression", expression);
			responseElem.addContent(metadata);
			ctx.getBodyElement().addContent(responseElem);
		}finally {
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Método para salvar o FiltroFormulario da Instancia de origem
	 * para a Instancia de destino.
	 *
	 * @param ctx
	 *            Elemento requestBody deve ser construido da seguinte forma:
	 *            <a:requestBody xmlns:a="HTTP://LOCALHOST:8080">
             *   <param NUINSTORIG=$nomeinstorig$ NUINSTDEST=$nomeinstdest$ EXPRESSAO=$expressao$></param>
             *   </a:requestBody$
	 *            Atributos:
	 *            <br>
	 *            NUINSTORIG: Nome da instancia de origem.
	 *            <br>
	 *            NUINSTDEST: Nome da instancia de destino.
	 *            <br>
	 *            EXPRESSAO: Expressão do filtro de formulário.
	 *         <p>
	 */
	public void salvarLigacaoInstancias(ServiceContext ctx) throws MGEModelException, Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// Recupera os atributos da requisição
			Element paramElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			String nomeInstOrig = XMLUtils.getAttributeAsString(paramElem, "NUINSTORIG");
			String nomeInstDest = XMLUtils.getAttributeAsString(paramElem, "NUINSTDEST");
			String expressao = XMLUtils.getAttributeAsString(paramElem, "EXPRESSAO");
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			PersistentLocalEntity entity =null;
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			Date data = Calendar.getInstance().getTime();

			Timestamp date = new Timestamp(data.getTime());
			// DHALTER keeps only the date, so two changes on the same day store the same value.
			date = TimeUtils.clearTime(date);
			String formatExpression = "@form-filter[%]";
			if(nomeInstOrig!=null && nomeInstDest!=null) {
				try {
					// The row is keyed by the pair (origin name, destination name). A
					// FinderException here means no link exists yet, so the catch creates one
					// instead of updating.
					entity = dwfEntityFacade.findEntityByPrimaryKey("FiltroFormulario", new Object[] {nomeInstOrig,nomeInstDest});
					DynamicVO vo = (DynamicVO)entity.getValueObject();
					if(expressao!= null && !expressao.isEmpty()) {
						// String.replace is literal, not a regex, so an expression containing "%"
						// or "$" is inserted unchanged. "x > 0" is stored as "@form-filter[x >
						// 0]". A null or empty expression is stored as it is, without the wrapper.
						expressao = formatExpression.replace("%", expressao);
					}
					vo.setProperty("EXPRESSAO", expressao);
					vo.setProperty("CODUSU", codUsuLogado);
					vo.setProperty("DHALTER", date);
					entity.setValueObject((EntityVO)vo);
				}catch(FinderException f) {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FiltroFormulario");// instanciando o modelo da entidade				
					vo.setProperty("NOMEINSTORIG", nomeInstOrig);
					vo.setProperty("NOMEINSTDEST", nomeInstDest);
					if(expressao!= null && !expressao.isEmpty()){
						expressao = formatExpression.replace("%", expressao);
					}
					vo.setProperty("EXPRESSAO", expressao);
					vo.setProperty("CODUSU", codUsuLogado);
					vo.setProperty("DHALTER", date);
					dwfEntityFacade.createEntity("FiltroFormulario", (EntityVO)vo);// salvando a entidade modelada
				}
			}else{
				ServiceContext servCtx = ServiceContext.getCurrent();
				servCtx.setStatusMessage("Não foi possível salvar o filtro de formulário.");
				servCtx.setStatus(0);
			}
				EntityFacade facade = EntityFacadeFactory.getDWFFacade();
				facade.restartEntity(nomeInstOrig);
			// The dictionary cache is cleared so later reads see the changed filter.
			DataDictionaryCache.getSingleton().invalidateCache();
		} catch (Exception e) {
			// Every failure, including a checked one, leaves as an IllegalStateException
			// registered under CORE_E03115.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03115",
					new IllegalStateException(e));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	/**
	 * Builds one column definition in the form "name type", with " NOT NULL" appended when notNull
	 * is true. The type comes from the dictionary mapping of type and presentationType.
	 */
	private String getAtomicFieldSQLScript(String fieldName, String presentationType, String type, boolean notNull) throws Exception {
		StringBuffer fieldScript = new StringBuffer();
        
		String fieldType= DataDictionaryUtils.getSGDBColulmnType(type, presentationType);					
		
		fieldScript.append(fieldName).append(" ").append(fieldType);
		if(notNull) {
			fieldScript.append(" NOT NULL");	
		}
		
		return fieldScript.toString();
	}
	
	public void verificaSeEhView(ServiceContext ctx) throws Exception{
		Element elementTable = XMLUtils.getRequiredChild(ctx.getRequestBody(), "table");
		String nomeTab = XMLUtils.getAttributeAsString(elementTable, "nometab");
		// The response carries an ehView attribute telling whether the named table is a view.
		boolean ehView = DataDictionaryUtils.tabelaEhView(nomeTab);
		Element table = new Element("table");
		XMLUtils.setAttibuteValue(table, "ehView", ehView);
		ctx.getBodyElement().addContent(table.detach());

	}
	
	public void getCategories(ServiceContext ctx) throws MGEModelException{
	    JdbcWrapper jdbc = null;
	    try {
	    	Element requestBody = ctx.getRequestBody();
			String tipoForm = XMLUtils.getContentChildAsString(requestBody, "tipoForm");

	        // Carrega a lista de categorias diferente de null
	        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        NativeSql sql = new NativeSql(jdbc);
	        sql.appendSql(" SELECT DISTINCT CATEGORIA ");
	        sql.appendSql(" FROM TDDINS ");
	        sql.appendSql(" WHERE CATEGORIA IS NOT NULL ");
	        // Only additional instances that do not extend another instance contribute categories.
	        sql.appendSql(" AND (ADICIONAL = 'S' AND NUINSTANCIAEXT IS NULL) ");
			// A null tipoForm does not mean "any type": it restricts the list to rows whose
			// TIPOFORM is null.
			if (tipoForm != null) {
				sql.appendSql(" AND TIPOFORM = :TIPOFORM");
				sql.setNamedParameter("TIPOFORM", tipoForm);
			} else {
				sql.appendSql(" AND TIPOFORM IS NULL ");
			}
	        
	        sql.appendSql(" ORDER BY CATEGORIA ");
	        
	        ResultSet rset = sql.executeQuery();
	        Element categoriesElement = new Element("categories");
	        while (rset.next()) {	           
	            // DISTINCT with ORDER BY yields each category once, sorted.
	            XMLUtils.addContentElement(categoriesElement, "category", rset.getString(1));
	        }
	        
	        ctx.getBodyElement().addContent(categoriesElement);
	    } catch (Exception e) {
	        MGEModelException.throwMe(e);
	    } finally {
	        JdbcWrapper.closeSession(jdbc);
	    }
	}
	
	private Collection getFieldOptions(Element fieldElem, String defautValue){
		Collection options = new ArrayList();
		if(fieldElem != null){
			Iterator ite = fieldElem.getChildren("option").iterator();
			while(ite.hasNext()){
				Element optionElement = (Element)ite.next();
				OpcaoCampoVO optionVO = (OpcaoCampoVO) ValueObjectManager.getSingleton().getValueObjectProxy(OpcaoCampoVO.class);
				optionVO.setValor(XMLUtils.getAttributeAsString(optionElement, "value"));
				optionVO.setOpcao(XMLUtils.getAttributeAsString(optionElement, "description"));
				// A null default marks every option "N". Otherwise only options whose value equals
				// it get "S".
				optionVO.setPadrao(defautValue != null && defautValue.equals(optionVO.getValor())?"S":"N");
				options.add(optionVO);
			}
		}
		return options;
	}
	
	private Collection<EntityVO> getOpcoesAsVOCollection(String tipoMGE, String opcoes, int tamanhoCampo, EntityFacade coreFacade) throws Exception{
		ArrayList<EntityVO> opcoesCol = new ArrayList<EntityVO>();
		// "C" always yields the fixed pair S/Sim and N/Não. "M" builds options from the text, and
		// any other type yields an empty collection.
		if("C".equals(tipoMGE)){
			OpcaoCampoVO opcaoVO = (OpcaoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.OpcaoCampo");
			opcaoVO.setValor("S");
			opcaoVO.setOpcao("Sim");
			opcoesCol.add(opcaoVO);
			opcaoVO = (OpcaoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.OpcaoCampo");
			opcaoVO.setValor("N");
			opcaoVO.setOpcao("Não");
			opcoesCol.add(opcaoVO);
		}else if("M".equals(tipoMGE)){
			if(opcoes != null){
				// Each line of the text becomes one option. trim also strips a trailing carriage
				// return, so CRLF input gives the same labels as LF input.
				String[] opcoesArray = opcoes.split("\n");
				Map valores = new HashMap();
				for(int i=0; i<opcoesArray.length; ++i){
					String label = opcoesArray[i].trim();
					OpcaoCampoVO opcaoVO = (OpcaoCampoVO) coreFacade.getDefaultValueObjectInstance("dd.OpcaoCampo");
					// The stored value is the label cut to the column size. tamanhoCampo must not
					// be negative, and a size of 0 yields an empty value for every line, so every
					// line is skipped.
					String valor = label.substring(0, Math.min(tamanhoCampo, label.length()));
					// The duplicate check runs on the truncated value, so labels that differ only
					// past tamanhoCampo collide. With tamanhoCampo 3, "Alto" and "Altissimo" both
					// give "Alt", and the whole import fails. Blank lines are skipped below and
					// never recorded, so they never count as duplicates.
					if(valores.containsKey(valor)){
						throw (AmbiguosOptionValueException) SKError.registry(TSLevel.ERROR, "CORE_E03116", new AmbiguosOptionValueException("Valores de opções ambíguos detectados. Não foi possível importar o campo"));
					}
					if(StringUtils.getEmptyAsNull(label) == null || StringUtils.getEmptyAsNull(valor) == null)
					{
						continue;
					}
					opcaoVO.setValor(valor);
					opcaoVO.setOpcao(label);
					opcoesCol.add(opcaoVO);
					valores.put(valor, null);
				}
			}
		}
		return opcoesCol;
	}


}
