/*
 * Confirms allocation (rateio) rows sent as XML and returns vehicle data for the allocation
 * screen. confirmarRateio opens a Jape session and reads the "rateios" element. For a
 * contract-only request it first creates a CriterioRateio whose key becomes nuFin. It then calls
 * inserirRateio, which deletes the old rows for that key and origin and creates one row per child
 * element, rejecting repeated keys. Session properties are set around the save and the metas
 * validation. Any failure marks the container transaction rollback-only through the context from
 * setSessionContext, so that call must come first.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class CriteriosDeRateioSPBean implements SessionBean {
	
	/**
	 * Container-supplied context; confirmarRateio uses it to mark the transaction rollback-only,
	 * and it stays null until setSessionContext runs.
	 */
	private SessionContext context;
	
	/**
     * Confirma o rateio informado no XML para a origem passada, substituindo os registros de rateio existentes.
     * @param ctx
     * @throws MGEModelException
     */
    public void confirmarRateio(ServiceContext ctx) throws MGEModelException {
    	// Stays null if open fails; the finally block passes it to close on every path.
    	JapeSession.SessionHandle hnd = null;
    	
		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// A request without a "rateios" element fails here and goes through the rollback in
			// the catch block.
			Element rateios = XMLUtils.getRequiredChild(ctx.getRequestBody(), "rateios");
			
			// JDOM's getChild returns null when txProperties is absent, and that null is passed on
			// as is.
			CACHelper.setupTxProperties(rateios.getChild("txProperties"));
			
			String origem = XMLUtils.getRequiredAttributeAsString(rateios, "origem");
			// Optional; only the exact string "true" turns on the session flag set below.
			String isCriteria = XMLUtils.getAttributeAsString(rateios, "isCriteria");
			BigDecimal numContrato = XMLUtils.getAttributeAsBigDecimal(rateios, "numContrato");
			BigDecimal nuFin = (numContrato == null) ?
					XMLUtils.getRequiredAttributeAsBigDecimal(rateios, "nuFin") :
					XMLUtils.getAttributeAsBigDecimal(rateios, "nuFin");
			// Stays zero for origem "C", so rows of that origin with no CODPARC are stored with
			// zero.
			BigDecimal codParcOrigem = BigDecimal.ZERO;
			
			// Runs only when the request carried nuFin; a key created later from the contract is
			// not passed here.
			if (nuFin != null) {
				ComplianceRegistrosHelper.isMovBloq("FIN", nuFin);
			}
			// Every child element of rateios is treated as one allocation row. An empty list
			// removes all rows and sets RATEADO to "N".
			Collection<Element> rateiosList = rateios.getChildren();
			BigDecimal codSiteDaOrigem = BigDecimal.ZERO;
			
			// Conforme o valor da tag isCriteria, sinaliza na sessão que um critério de rateio está sendo confirmado
			JapeSession.putProperty("confirmando.criterio.rateio", ("true".equals(isCriteria)));
			
			// Contract-only request: the generated CODCRITERIO is used as nuFin for the rows.
			if (nuFin == null && numContrato != null) nuFin = criarCriterioRateioPorContrato(dwfFacade, numContrato);
			
			// Origin "C" writes rows without loading or updating any origin record.
			if("C".equals(origem)){
				inserirRateio(dwfFacade, rateiosList, nuFin, origem, codParcOrigem, codSiteDaOrigem);
			} else {
				PersistentLocalEntity origemEntity = null;
				
				// Only "F" (Financeiro) and "E" (CabecalhoNota) load an origin. With any other
				// value origemEntity stays null, and the getValueObject call fails into the
				// rollback path.
				if ("F".equals(origem)) {
					origemEntity = dwfFacade.findEntityByPrimaryKey("Financeiro", nuFin);
				} else if ("E".equals(origem)) {
					origemEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuFin);
				}
				
				DynamicVO origemVO = (DynamicVO) origemEntity.getValueObject();
				if ("E".equals(origem)) {
					codSiteDaOrigem = origemVO.asBigDecimalOrZero("CODSITE");
				}
				
				// Read before RATEADO is overwritten, so validarMetas below runs only for entries
				// that were already allocated before this call.
				boolean jaEstavaRateado = "S".equals(origemVO.getProperty("RATEADO"));
				if (!rateiosList.isEmpty())
					origemVO.setProperty("RATEADO", "S");
				else
					origemVO.setProperty("RATEADO", "N");
				
				// The origin's partner becomes the default for rows whose CODPARC is missing or
				// zero.
				codParcOrigem = origemVO.asBigDecimal("CODPARC");
				
				inserirRateio(dwfFacade, rateiosList, nuFin, origem, codParcOrigem, codSiteDaOrigem);
				
				if ("F".equals(origem) && jaEstavaRateado) {
					// Valida metas do financeiro quando altera critério de rateio
					FinanceiroUtils.validarMetas(origemVO, true);
				}
				
				// Together with the next two parameters, this decides whether a confirmed note's
				// metas are validated and whether the exception flag is raised.
				boolean altRatSemValMet = MGECoreParameter.getParameterAsBoolean("alterar.rateio.nota.confirmada.sem.validar.metas");
				boolean exigeLibNFConfirmada = MGECoreParameter.getParameterAsBoolean("mge.liberacao.metas.criterios.rateio");
				boolean libNFConfirmadaConfMeta = MGECoreParameter.getParameterAsBoolean("mge.nota.aprovada.liberacao.metas.criterios.rateio");
				
				// Nota confirmada com rateio: valida as metas da nota, usando a variavel
				// 'nota.confirmada.meta.acima.permitido.lanca.excessao' durante a validação.
				
				if ("E".equals(origem) && !rateiosList.isEmpty() && "L".equals(origemVO.asString("STATUSNOTA")) && !altRatSemValMet) {
					// Reached only for a note with STATUSNOTA "L", at least one row and the
					// skip-validation parameter off. The finally block resets the flag to "false"
					// even when validation throws.
					try {
						// The flag becomes "true" only when both liberation parameters are false.
						// If either is true, it is not set here.
						if (!exigeLibNFConfirmada && !libNFConfirmadaConfMeta)
							JapeSession.putProperty("nota.confirmada.meta.acima.permitido.lanca.excessao", "true");
						
						Metas metas = new Metas();
						metas.inicializaNota(origemVO);
						metas.validaMetasNota(origemVO);
						
						// Metas messages are only returned in the JSON response; they do not stop
						// the save.
						if(metas.getMensagens().size()>0){
							// Devolve na resposta as mensagens geradas pela validação de metas
							JsonObject msg = new JsonObject();
							msg.addProperty("msg", metas.getMensagens().toString());
							ctx.setJsonResponse(msg);
						}
					} finally {
						JapeSession.putProperty("nota.confirmada.meta.acima.permitido.lanca.excessao", "false");
					}					
				}
				
				// Stores the RATEADO value set above on the origin record.
				origemEntity.setValueObject((EntityVO) origemVO);
			}
			
			if (rateiosList.isEmpty() && numContrato != null) limparCriterioRateioPorContrato(dwfFacade, numContrato);
		} catch (Exception e) {
			// Undoes every delete and insert made above; throwMe then rethrows the error as
			// MGEModelException.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
    }

	/**
	 * Replaces every allocation row for the given nuFin and origin with the rows in rateiosList.
	 * Any repeated key aborts the whole request.
	 */
	private void inserirRateio(EntityFacade dwfFacade, Collection<Element> rateiosList, BigDecimal nuFin, String origem, BigDecimal codParcOrigem,
			BigDecimal codSiteDaOrigem) throws Exception {
		
		// true writes RateioVeiculo rows; false writes RateioRecDesp rows.
		Boolean rateioPorVeiculo = (Boolean) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo");	
		String entityName = rateioPorVeiculo ? "RateioVeiculo" : "RateioRecDesp";

		// Remove dados antigos e insere os novos
		dwfFacade.removeByCriteria(new FinderWrapper("RateioRecDesp", "NUFIN = ? AND ORIGEM = ?", new Object[]{ nuFin, origem }));

		// RateioRecDesp rows are always cleared above. RateioVeiculo rows are cleared only in
		// vehicle mode, so with the parameter off, existing vehicle rows are left in place.
		if(rateioPorVeiculo)
			dwfFacade.removeByCriteria(new FinderWrapper("RateioVeiculo", "NUFIN = ? AND ORIGEM = ?", new Object[]{ nuFin, origem }));
		
		// An empty list only clears the old rows.
		if (rateiosList.isEmpty()) return;

		// The entity key members feed the duplicate check below; with no DAO or key, that check is
		// skipped.
		EntityDAO localEntityDAO = DataDictionaryUtils.getDao(entityName, dwfFacade);
		EntityKey entityKey = localEntityDAO != null? localEntityDAO.getEntity().getEntityKey() : null;

		Collection keyMembers = entityKey != null? entityKey.getMembers() : null;
		// Used as a set of key strings already seen in this request; the values are always null.
		Map ids = new HashMap();

		for (Element rateio: rateiosList) {
			BigDecimal codNat = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "CODNAT"));
			BigDecimal codCenCus = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "CODCENCUS"));
			BigDecimal codProj = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "CODPROJ"));
			// A missing or zero CODPARC falls back to the origin's partner. Example: absent gives
			// codParcOrigem, while 45 stays 45; intValue truncates, so 0.5 also falls back.
			BigDecimal codParc = (BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "CODPARC")).intValue() == 0) 
					? codParcOrigem : BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "CODPARC"));
			BigDecimal codSite = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "CODSITE"));
			BigDecimal codVeiculo = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "CODVEICULO"));
			BigDecimal afericao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "AFERICAO"));
			String tipoAfericao = XMLUtils.getContentChildAsString(rateio, "TIPOAFERICAO");
			
			String id = "";

			if (keyMembers != null) {
				Iterator ite = keyMembers.iterator();

				while (ite.hasNext()) {
					EntityKeyMember ekm = (EntityKeyMember) ite.next();
					// Each key field's XML value is appended after a ":", with missing fields
					// adding an empty string. Example: members A and B with values 10 and absent
					// give ":10:".
					id = id + ":" + StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(rateio, ekm.getFieldName()));
				}

				// A repeated key builds a message with the nature, cost centre, project and site
				// descriptions, then throws registered error CORE_E04982.
				if (ids.containsKey(id)) {
					DynamicVO natVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Natureza", new Object[] { codNat });
					DynamicVO cenCusVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CentroResultado", new Object[] { codCenCus });
					DynamicVO prjVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Projeto", new Object[] { codProj });
					DynamicVO siteVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Site", new Object[] { codSite });
					StringBuffer msg = new StringBuffer();

					msg.append("Critério repetido, verifique:\n");
					msg.append("\nNatureza: ").append(natVO.getProperty("DESCRNAT"));
					msg.append("\nC.Resultado: ").append(cenCusVO.getProperty("DESCRCENCUS"));
					msg.append("\nProjeto: ").append(prjVO.getProperty("IDENTIFICACAO"));
					msg.append("\nSite: ").append(siteVO.getProperty("NOMESITE"));

					// The partner name is added only for a positive partner code.
					if (codParc.intValue() > 0) {
						DynamicVO parcVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
						msg.append("\nParceiro: ").append(parcVO.getProperty("NOMEPARC"));
					}

					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04982", new MGEModelException(msg.toString()));
				}

				// The key is recorded only after the check, so the first occurrence is accepted
				// and the second is rejected.
				ids.put(id, null);
			}

			DynamicVO novoRateio = (DynamicVO) dwfFacade.getDefaultValueObjectInstance(entityName);

			novoRateio.setProperty("NUFIN", nuFin);
			novoRateio.setProperty("ORIGEM", origem);
			// PERCRATEIO and DIGITADO are copied without defaulting, unlike the code fields, which
			// become zero when absent.
			novoRateio.setProperty("PERCRATEIO", XMLUtils.getContentChildAsBigDecimal(rateio, "PERCRATEIO"));
			novoRateio.setProperty("CODNAT", codNat);
			novoRateio.setProperty("CODCENCUS", codCenCus);
			novoRateio.setProperty("CODPROJ", codProj);
			novoRateio.setProperty("CODPARC", codParc);
			novoRateio.setProperty("DIGITADO", XMLUtils.getContentChildAsString(rateio, "DIGITADO"));
			novoRateio.setProperty("NUMCONTRATO", BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "NUMCONTRATO")));
			// Each row is stamped with the user of the current authentication.
			novoRateio.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			novoRateio.setProperty("CODCTACTB", BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(rateio, "CODCTACTB")));
			
			// Vehicle fields are written only for RateioVeiculo rows.
			if(entityName.equals("RateioVeiculo")) {
				novoRateio.setProperty("CODVEICULO", codVeiculo);				
				novoRateio.setProperty("TIPOAFERICAO", tipoAfericao);
				novoRateio.setProperty("AFERICAO", afericao);
			}

			// The data dictionary types are used to convert the extra fields below.
			Map<String, FieldMetadata> fields = DataDictionaryUtils.getFieldsMetadataByName(entityName);
			Iterator ite = rateio.getChildren().iterator();

			while (ite.hasNext()) {
				Element field = (Element) ite.next();
				Boolean isAdicional = XMLUtils.getAttributeAsBoolean(field, "isAdicional");
				// Only children flagged isAdicional are copied, by element name. Entity type 0 is
				// read as a timestamp, 2 as a decimal, and anything else as a string.
				if (isAdicional) {
					int FieldType = fields.get(field.getName()).getEntityType();
					switch(FieldType) {
						case 0:
							novoRateio.setProperty(field.getName(), XMLUtils.getContentAsTimeStamp(field));
							break;
						case 2:
							novoRateio.setProperty(field.getName(), XMLUtils.getContentAsBigDecimal(field));
							break;
						default:
							novoRateio.setProperty(field.getName(), XMLUtils.getContentAsString(field));
							break;
					}
				}
			}

			// For a note, a zero site falls back to the note's CODSITE. Example: row 0 with note
			// site 3 stores 3; other origins store the row value, zero included.
			if ("E".equals(origem)) {
				novoRateio.setProperty("CODSITE", (codSite.intValue() == 0) ? codSiteDaOrigem : codSite);
			} else {
				novoRateio.setProperty("CODSITE", codSite);
			}
			// One entity is created per XML row. Because old rows were deleted first, repeating
			// the same request yields the same set of rows.
			dwfFacade.createEntity(entityName, (EntityVO) novoRateio);
		}
	}
	
	/**
	 * Looks up a Veiculo by the codVeiculo attribute and appends a "result" element with its cost
	 * centre, measurement, measurement type and code. The tag "tipoAericao" is written as spelled.
	 */
	public void obterInfosVeiculo(ServiceContext ctx) throws MGEModelException {
	
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			
			//Cria o sessionContext	
			SPBeanUtils.setupContext(ctx);
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			
			BigDecimal codVeiculo = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codVeiculo");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// A FinderException from this lookup is caught below, so the response carries no
			// result element.
			DynamicVO veiculoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVeiculo });
			
			Element centroResultado = new Element("result");

			XMLUtils.addContentElement(centroResultado, "codCenCus", veiculoVO.asBigDecimal("CODCENCUS"));
			XMLUtils.addContentElement(centroResultado, "afericao", veiculoVO.asString("AFERICAO"));
			XMLUtils.addContentElement(centroResultado, "tipoAericao", veiculoVO.asString("TIPOAFERICAO"));
			XMLUtils.addContentElement(centroResultado, "codVeiculo", veiculoVO.asBigDecimal("CODVEICULO"));

			ctx.getBodyElement().addContent(centroResultado);
			
		} catch (FinderException e) {
			// Veículo não encontrado: nada é devolvido
		} catch (Exception e) {
			// Other errors are rethrown as MGEModelException; unlike confirmarRateio, nothing is
			// marked rollback-only here.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	
    /** (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbActivate()
     */
    public void ejbActivate() throws EJBException, RemoteException {
    	// Nao existe implementacao
    }

    /** (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbPassivate()
     */
    public void ejbPassivate() throws EJBException, RemoteException {
    	// Nao existe implementacao
    }

    /** (non-Javadoc)
     * @see javax.ejb.SessionBean#ejbRemove()
     */
    public void ejbRemove() throws EJBException, RemoteException {
    	// Nao existe implementacao
    }
	
    /** (non-Javadoc)
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
    	// Kept for the rollback call in confirmarRateio.
    	this.context = context;
    }
    
    /**
     * Cria um registro de CriterioRateio com uma descrição padronizada e atualiza o contrato, atribuindo esse critério de rateio para ele.
     * @param dwfFacade
     * @param numContrato
     * @return codigo do criterio de rateio gerado
     * @throws Exception
     */
    private BigDecimal criarCriterioRateioPorContrato(EntityFacade dwfFacade, BigDecimal numContrato) throws Exception {
    	// The description is built from the contract number. Example: 15 gives "Contrato 15".
    	DynamicVO criterioRateio = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CriterioRateio");
    	criterioRateio.setProperty("DESCRICAO", String.format("Contrato %s", numContrato));
    	criterioRateio.setProperty("NUMCONTRATO", numContrato);
    	dwfFacade.createEntity("CriterioRateio", (EntityVO)criterioRateio);
    	
    	// The key is read back from the same value object passed to createEntity and is returned
    	// as the nuFin for the rows.
    	BigDecimal codCriterio = criterioRateio.asBigDecimal("CODCRITERIO");
    	
    	// If the contract is not found, an exception propagates and confirmarRateio rolls back,
    	// including the criterion just created.
    	PersistentLocalEntity contratoEntity = dwfFacade.findEntityByPrimaryKey("Contrato", numContrato);
    	DynamicVO contrato = (DynamicVO)contratoEntity.getValueObject();
    	contrato.setProperty("CODCRITERIO", codCriterio);
    	contratoEntity.setValueObject((EntityVO)contrato);
    	
    	return codCriterio;
    }
    
    /**
     * Limpa o campo CODCRITERIO do contrato e apaga o registro de CriterioRateio associado a ele.
     * @param dwfFacade
     * @param numContrato
     * @throws Exception
     */
    private void limparCriterioRateioPorContrato(EntityFacade dwfFacade, BigDecimal numContrato) throws Exception {
    	PersistentLocalEntity contratoEntity = dwfFacade.findEntityByPrimaryKey("Contrato", numContrato);
    	DynamicVO contrato = (DynamicVO)contratoEntity.getValueObject();
    	BigDecimal codCriterio = contrato.asBigDecimal("CODCRITERIO");
    	// The contract is cleared before the criterion removal is attempted.
    	contrato.setProperty("CODCRITERIO", null);
    	contratoEntity.setValueObject((EntityVO)contrato);
    	
    	// A null key skips removal. Any failure from removeEntity is swallowed, so the contract
    	// stays cleared even when the criterion remains.
    	if (codCriterio != null) {
    		try {
    			dwfFacade.removeEntity("CriterioRateio", new Object[] { codCriterio });
    		} catch (Exception ignored) {
    			
    		}
    	}
    }
}
