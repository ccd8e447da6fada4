/*
 * Serves the choice of which fields of the ItemNota and Produto entities, and of a fixed variable
 * list, are kept as item complements, and stores that choice per company. getComplementosItemNota
 * returns the available fields as table elements, built from entity metadata and the variable
 * list. It then adds a complemento element holding the company's stored choices that still match
 * those tables. saveComplementosItemNota replaces the stored choices with the ones in the request,
 * and getComplementosItemNotaMge returns a per-company user configuration value. Each public
 * service opens a JapeSession and closes it in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

public class ComplementoItensNotaSPBean implements SessionBean {
	
	/**
	 * Set by the container through setSessionContext, and used only by saveComplementosItemNota to
	 * roll back on failure.
	 */
	private SessionContext sessionContext;

	public void getComplementosItemNota(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element paramXml = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			// The three tables must be appended before the stored choices are processed, because
			// addComplementosSelecionadosXML looks the choices up among the table children of this
			// same response element.
			Element responseBody = ctx.getBodyElement();

			responseBody.addContent(buildComplementosXML("ItemNota", "TGFITE", "Itens da Nota"));
			responseBody.addContent(buildComplementosXML("Produto", "TGFPRO", "Produto"));
			responseBody.addContent(buildVariaveisXML());

			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(paramXml, "codEmpresa");

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			// The company code alone is the lookup key, and the stored choices live in the
			// COMPLITEMNOTA column of this record.
			DynamicVO empresaFinanceiroVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					new Object[] { codEmp });
			
			String complementosItens = empresaFinanceiroVO.asString("COMPLITEMNOTA");
			
			// With no stored choices the complemento element is left out entirely, so clients must
			// handle its absence.
			if (!StringUtils.isEmpty(complementosItens)) {
				addComplementosSelecionadosXML(responseBody, complementosItens);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private Element buildComplementosXML(String entityName, String tableName, String entityDescription) throws Exception {
		EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(entityName);
		// Only persistent fields are listed, keyed by field name, and each description comes from
		// that field's metadata.
		Map<String, EntityPropertyDescriptor> epd = dao.getSQLProvider().getPersistentFieldsByName();
		
		Element table = new Element("table");
		table.setAttribute("name", tableName);
		table.setAttribute("description", entityDescription);

		Collection<Element> fieldElement = new ArrayList<Element>();
		Element field;

		for (Map.Entry<String, EntityPropertyDescriptor> fieldData : epd.entrySet()) {
			field = new Element("field");
			field.setAttribute("fieldName", fieldData.getKey());
			field.setAttribute("description", fieldData.getValue().getField().getDescription());
			field.setAttribute("tableName", tableName);

			fieldElement.add(field);
		}
		
		// Fields are ordered by description rather than by name. The cast holds because the
		// collection was created as an ArrayList.
		Collections.sort((List<Element>) fieldElement, new Comparator<Element>() {
			@Override
			public int compare(Element el1, Element el2) {
				return XMLUtils.getAttributeAsString(el1, "description").
						compareTo(XMLUtils.getAttributeAsString(el2, "description"));
			}
		});

		table.addContent(fieldElement);

		return table;
	}

	private Element buildVariaveisXML() {
		// A TreeMap orders the variables by key, not by description, and String ordering puts
		// uppercase first. VLR_TOT_TRIB sorts before pFCP because 'V' is 0x56 and 'p' is 0x70.
		Map<String, String> variaveis = new TreeMap<>();

		variaveis.put("TOP_LAYOUTNF", "TOP_LAYOUTNF");
		variaveis.put("COMPOSICAO_TEXTIL", "Composição Têxtil");
		variaveis.put("SAFRA", "Safra");
		variaveis.put("SERIE", "Serie");
		variaveis.put("SIMBOLOGIA_TEXTIL", "Simbologia Têxtil");
		variaveis.put("Número do Pedido", "Número do Pedido");
		variaveis.put("Nro. Pedido de Venda", "Nro. Pedido Venda");
		variaveis.put("Nro. Pedido de Compra", "Nro. Pedido Compra");

		variaveis.put("DESCR_VOL_ALTERNATIVO_DANFE", "Descrição de unidade/qtd. para o DANFE");
		variaveis.put("VLR_TOT_TRIB", "Total dos Tributos");
		
		variaveis.put("vBCUFDest", "Base do DIFAL");
		variaveis.put("pICMSInter", "Alíq. Interestadual (DIFAL)");
		variaveis.put("pICMSUFDest", "Alíq. Interna Destino (DIFAL)");
		variaveis.put("pICMSInterPart", "Percentual de Partilha (DIFAL)");
		variaveis.put("vICMSUFDest", "Valor DIFAL Destino");
		variaveis.put("vICMSUFRemet", "Valor DIFAL Remetente");
		
		variaveis.put("vBCFCPUFDest", "Base FCP do DIFAL");
		variaveis.put("pFCPUFDest", "Percentual FCP do DIFAL");
		variaveis.put("vFCPUFDest", "Valor FCP do DIFAL");

		variaveis.put("vBCFCP", "Base FCP (ICMS)");
		variaveis.put("pFCP", "Percentual FCP (ICMS)");
		variaveis.put("vFCP", "Valor FCP (ICMS)");
		variaveis.put("vBCFCPST", "Base FCP (ST)");
		variaveis.put("pFCPST", "Percentual FCP (ST)");
		variaveis.put("vFCPST", "Valor FCP (ST)");

		Element table = new Element("table");
		// Chosen variables are stored and matched with tableName VARS, the same value set on each
		// field below.
		table.setAttribute("description", "Variáveis");
		table.setAttribute("name", "VARS");

		for (Map.Entry<String, String> variavel : variaveis.entrySet()) {
			Element field = new Element("field");
			field.setAttribute("fieldName", variavel.getKey());
			field.setAttribute("description", variavel.getValue());
			field.setAttribute("tableName", "VARS");

			table.addContent(field);
		}

		return table;
	}

	/*
	 * Monta tabela de complementos selecionados com seus respectivos dados
	 * */
	private void addComplementosSelecionadosXML(Element responseBody, String complementoItem) throws Exception {
		// The stored string must be well-formed XML. The root element's name is ignored, and only
		// its direct field children are read, each needing tableName and fieldName attributes.
		Document xmlComplementos = XMLUtils.buildDocumentFromString(complementoItem);
		
		Element complementos = xmlComplementos.getRootElement();
		Element complementosProcessados = new Element("complemento");
		
		List<Element> complementosSelecionados = complementos.getChildren("field");
		
		// Each stored choice is matched against the tables already in the response. A choice whose
		// table or field no longer exists produces nothing, and a choice stored twice is emitted
		// twice.
		for (Element complement : complementosSelecionados) {
			String complementTable = complement.getAttributeValue("tableName"); 
			String complementField = complement.getAttributeValue("fieldName"); 
			
			List<Element> tables = responseBody.getChildren("table");
			
			for (Element table : tables) {
				String tableName = table.getAttributeValue("name");
				if (complementTable.equals(tableName)) {
					List<Element> fields = table.getChildren("field");
					
					for (Element field : fields) {
						String fieldName = field.getAttributeValue("fieldName");
						if (complementField.equals(fieldName)) {
							Element processedComplement = new Element("field");
							processedComplement.setAttribute("fieldName", fieldName);
							processedComplement.setAttribute("tableName", tableName);
							// Descriptions come from the current metadata, not from the
							// fieldDescription saved with the choice, so a relabelled field shows
							// its new label.
							processedComplement.setAttribute("description", field.getAttributeValue("description"));
							processedComplement.setAttribute("entityDescription", table.getAttributeValue("description"));
							
							complementosProcessados.addContent(processedComplement);
						}						
					}
				}
			}
		}
		// Appended even when no choice matched, which leaves an empty complemento element.
		responseBody.addContent(complementosProcessados);
	}

	public void getComplementosItemNotaMge(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();

			Element paramXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			Element responseBody = ctx.getBodyElement();

			String codEmp = XMLUtils.getAttributeAsString(paramXML, "codEmpresa");
			// The configuration key joins a fixed prefix with the company code as passed through
			// StringUtils.stringZero with width 3.
			String form = "FINUPREF_CPIT_" + StringUtils.stringZero(codEmp, 3);
			String conf = null;

			Collection paramsVO = entity.findByDynamicFinderAsVO(new FinderWrapper("ConfiguracaoUsuario",
					"this.FORM LIKE ?", new Object[] { form }));
			// When no record has the keyed form, a record with the unsuffixed form and a CODUSU
			// equal to the company code is tried instead. In either query only the first result's
			// CONF is used.
			if (paramsVO.isEmpty()) {
				Collection paramChaveErrada = entity
						.findByDynamicFinderAsVO(new FinderWrapper("ConfiguracaoUsuario",
								"this.CODUSU = ? AND this.FORM LIKE 'FINUPREF_CPIT'", new Object[] { codEmp }));
				if (!paramChaveErrada.isEmpty()) {
					DynamicVO vo = (DynamicVO) paramChaveErrada.iterator().next();
					conf = vo.asString("CONF");
				}
			} else {
				DynamicVO vo = (DynamicVO) paramsVO.iterator().next();
				conf = vo.asString("CONF");
			}

			// The name attribute is the suffixed key even when the value came from the fallback
			// record. When no value is found, a bare param element is returned.
			responseBody.addContent(buildParamXML(conf, form));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	public void saveComplementosItemNota(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entity = EntityFacadeFactory.getDWFFacade();

			Element paramXML = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

			Element complementosItem = new Element("complementosItem");
			Element fieldValue = null;

			// The company code comes from the Empresa child of param, and it picks the
			// EmpresaFinanceiro record that receives the new choices.
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(paramXML.getChild("Empresa"), "codEmp");

			// Every child of param is scanned, the Empresa element included. Only children with a
			// non-empty tableName and fieldName become stored choices, and they are kept in
			// request order.
			Iterator<Element> ite = paramXML.getChildren().iterator();
			while (ite.hasNext()) {
				Element tableValues = ite.next();
				fieldValue = new Element("field");

				String tableName = tableValues.getAttributeValue("tableName");
				String nameField = tableValues.getAttributeValue("fieldName");
				String fieldDescription = tableValues.getAttributeValue("description");

				if (StringUtils.getEmptyAsNull(tableName) != null && StringUtils.getEmptyAsNull(nameField) != null) {
					fieldValue.setAttribute("tableName", tableName);
					fieldValue.setAttribute("fieldName", nameField);
					fieldValue.setAttribute("fieldDescription", fieldDescription);

					complementosItem.addContent(fieldValue);
				}
			}

			PersistentLocalEntity empresaFinanceiroEntity = entity.findEntityByPrimaryKey("EmpresaFinanceiro",
					new Object[] { codEmp });
			DynamicVO empresaVO = (DynamicVO) empresaFinanceiroEntity.getValueObject();
			// The whole COMPLITEMNOTA value is replaced, so any choice left out of the request is
			// removed. The root is named complementosItem, but the reading side looks only at its
			// field children.
			empresaVO.setProperty("COMPLITEMNOTA", XMLUtils.elementToString(complementosItem));
			empresaFinanceiroEntity.setValueObject((EntityVO) empresaVO);

		} catch (Exception e) {
			// Failures roll back the transaction through the session context that the container
			// set.
			SPBeanUtils.throwExceptionRollingBack(e, sessionContext);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.sessionContext = ctx;
	}

	// Monta o elemento param com valor e nome, quando houver valor
	private Element buildParamXML(Object paramObj, String name) throws Exception {
		// A missing value attribute tells the caller that no configuration value was found.
		Element param = new Element("param");
		if (paramObj != null) {
			param.setAttribute("value", paramObj.toString());
			param.setAttribute("name", name);
		}

		return param;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

}
