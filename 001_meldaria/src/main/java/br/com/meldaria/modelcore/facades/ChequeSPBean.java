/*
 * Links bank accounts to a cheque model number, unlinks them, and builds a JasperReports JRXML
 * cheque template that it stores in the HTTP session. The two account methods read account codes
 * from the request XML and turn them into one ContaBancaria finder through
 * buildFinderFromCollection. They then rewrite NURFEMODCHEQG on each entity found and mark the
 * transaction rollback-only on any error. gerarTemplate calls buildChequeTemplate, which starts
 * from getDefaultChequeDesign's classpath JRXML with its fixed fields and adds one field per
 * cheque field definition. Each public business method opens a JapeSession and closes it in
 * finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.ChequeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import net.sf.jasperreports.engine.xml.JRXmlWriter;

import org.jdom.Element;

public class ChequeSPBean implements SessionBean {

	private static final long serialVersionUID = -477585383634622133L;

	/**
	 * These are template type codes matched against the request's tipo attribute. Any other value,
	 * null included, selects the plain cheque_template.
	 */
	private static final String FINANCEIRO_TEMPLATE = "F";

	private static final String MOV_BANCARIO_TEMPLATE = "M";

	/**
	 * The container sets this through setSessionContext. It is used only to mark the transaction
	 * rollback-only on failure.
	 */
	private SessionContext context;

	public void vincularContasModelo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			// The request shape here is params/listacontas/conta and params/modelo. JDOM's
			// getChild returns null for a missing element, so an absent params ends in a
			// NullPointerException, which the catch turns into a rollback.
			Element listaContas = ctx.getRequestBody().getChild("params").getChild("listacontas");
			List<Element> contasElementCol = listaContas.getChildren("conta");

			Element modelo = ctx.getRequestBody().getChild("params").getChild("modelo");
			BigDecimal codigoModelo = XMLUtils.getRequiredAttributeAsBigDecimal(modelo, "numero");

			FinderWrapper contasFinder = buildFinderFromCollection(contasElementCol);
			Collection<PersistentLocalEntity> contasEntityCol = dwfFacade.findByDynamicFinder(contasFinder);

			for (PersistentLocalEntity contaEntity : contasEntityCol) {
				DynamicVO contaVO = (DynamicVO) contaEntity.getValueObject();
				// Every matched account gets the same number from modelo/numero. The edited VO is
				// handed back through setValueObject.
				contaVO.setProperty("NURFEMODCHEQG", codigoModelo);
				contaEntity.setValueObject((EntityVO) contaVO);
			}
		} catch (Exception e) {
			// Rollback is marked before the error is passed on, so the container transaction
			// cannot commit account updates made earlier in the loop.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void desvincularContasModelo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Unlike vincularContasModelo, listacontas is read directly under the request body,
			// not under params, and with the required getter.
			Element listaContas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "listacontas");
			List<Element> contasElementCol = listaContas.getChildren("conta");

			FinderWrapper contaFinder = buildFinderFromCollection(contasElementCol);
			Collection<PersistentLocalEntity> contaEntityCol = dwfFacade.findByDynamicFinder(contaFinder);

			for (PersistentLocalEntity contaEntity : contaEntityCol) {
				DynamicVO contaVO = (DynamicVO) contaEntity.getValueObject();
				// Setting NURFEMODCHEQG to null clears the model link of each listed account.
				// Accounts not in the list are not touched.
				contaVO.setProperty("NURFEMODCHEQG", null);
				contaEntity.setValueObject((EntityVO) contaVO);
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void gerarTemplate(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			// tipo is read with the non-required getter. Any value other than F or M, including
			// null, falls to the plain template.
			String tipoTemplate = XMLUtils.getAttributeAsString(param, "tipo");
			byte[] chequeTemplate = buildChequeTemplate(tipoTemplate);
			// The UID suffix gives each call its own session attribute, so templates from earlier
			// calls in the same session are not overwritten.
			String chaveTemplate = "chequeTemplate_" + UIDGenerator.getNextID();
			HttpSession session = ctx.getHttpRequest().getSession();

			// This choice mirrors getDefaultChequeDesign with a .jrxml suffix, so the two must
			// change together. For example, tipo M gives copia_mov_bancario_cheque_template.jrxml.
			String nomeTemplate = "cheque_template.jrxml";
			if (FINANCEIRO_TEMPLATE.equals(tipoTemplate))
				nomeTemplate = "copia_financeiro_cheque_template.jrxml";
			else if (MOV_BANCARIO_TEMPLATE.equals(tipoTemplate))
				nomeTemplate = "copia_mov_bancario_cheque_template.jrxml";

			SessionFile file = SessionFile.createSessionFile(nomeTemplate, "text/jrxml", chequeTemplate);
			session.setAttribute(chaveTemplate, file);
			Element chaveTemplateElem = new Element("chaveTemplate");
			chaveTemplateElem.setText(chaveTemplate);
			// Only the session key goes back in the response body. The template bytes stay in the
			// HTTP session under that key.
			ctx.getBodyElement().addContent(chaveTemplateElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	private byte[] buildChequeTemplate(String tipoTemplate) throws Exception, JRException, IOException {
		Collection<DynamicVO> camposVOCol = ChequeUtils.getFieldsCheque();

		JasperDesign templateDesign = getDefaultChequeDesign(tipoTemplate);

		// The TreeMap keys fields by name, so they are added in alphabetical order, and a repeated
		// name keeps only the last definition.
		Map<String, JRDesignField> fieldMap = new TreeMap<String, JRDesignField>();
		for (DynamicVO campoVO : camposVOCol) {
			JRDesignField field = new JRDesignField();
			String name = ChequeUtils.buildChequeFieldName(campoVO);
			field.setName(name);
			String tipo = campoVO.asString("TIPCAMPO").trim();
			if ("I-F".indexOf(tipo) > -1) {
				field.setValueClassName("java.math.BigDecimal");
			} else if ("T-D-H".indexOf(tipo) > -1) {
				field.setValueClassName("java.sql.Timestamp");
			} else if ("S".indexOf(tipo) > -1) {
				field.setValueClassName("java.lang.String");
			} else {
				continue;
			}
			field.getPropertiesMap().setProperty("NOME_CAMPO", campoVO.asString("NOMECAMPO"));
			field.getPropertiesMap().setProperty("NOME_TABELA", campoVO.asString("NOMETAB"));
			fieldMap.put(name, field);
		}

		// JasperDesign.addField throws JRException for a name it already holds, including any of
		// the fixed names added by getDefaultChequeDesign.
		for (String fieldName : fieldMap.keySet()) {
			templateDesign.addField(fieldMap.get(fieldName));
		}
		// The report is written with UTF-8 declared and then encoded with the same charset, so the
		// bytes match the XML header.
		String jrxmlString = JRXmlWriter.writeReport(templateDesign, "UTF-8");
		return jrxmlString.getBytes("UTF-8");
	}

	private JasperDesign getDefaultChequeDesign(String tipo) throws JRException {
		String nomeTemplate = "cheque_template";
		if (FINANCEIRO_TEMPLATE.equals(tipo))
			nomeTemplate = "copia_financeiro_cheque_template";
		else if (MOV_BANCARIO_TEMPLATE.equals(tipo))
			nomeTemplate = "copia_mov_bancario_cheque_template";

		// The resource name is relative, so it is resolved in this class's package on the
		// classpath.
		JasperDesign templateDesign = JRXmlLoader.load(getClass().getResourceAsStream(nomeTemplate + ".jrxml"));
		templateDesign.setName(nomeTemplate);

		String[] nomesCampos = { "VALOR_TOTAL", "EXTENSOL1", "EXTENSOL2", "NOMINAL", "DATA_EXTENSO", "DATA_DIA",
				"DATA_MES", "DATA_ANO", "NUMERO_CHEQUE", "MOV_NUMTRANSF", "MOV_HISTORICO", "MOV_CODCTAORG",
				"MOV_DESCRCTAORG", "MOV_CODCTADEST", "MOV_DESCRCTADEST", "LISTA_NUFIN" };
		for (String nome : nomesCampos) {
			JRDesignField field = new JRDesignField();
			field.setName(nome);
			// This is also a substring test. VALOR_TOTAL, MOV_NUMTRANSF, MOV_CODCTAORG and
			// MOV_CODCTADEST occur in the string and become BigDecimal; NOMINAL does not, so it
			// becomes a String.
			if ("VALOR_TOTAL-MOV_NUMTRANSF-MOV_CODCTAORG-MOV_CODCTADEST".indexOf(nome) > -1)
				field.setValueClass(java.math.BigDecimal.class);
			else
				field.setValueClass(java.lang.String.class);

			templateDesign.addField(field);
		}

		return templateDesign;
	}

	private FinderWrapper buildFinderFromCollection(List<Element> contasElementCol) throws Exception {
		List<BigDecimal> numerosContas = new ArrayList<BigDecimal>();
		for (Element e : contasElementCol) {
			numerosContas.add(XMLUtils.getRequiredAttributeAsBigDecimal(e, "codigo"));
		}
		// The whole list is bound as argument 0 of the inCollection clause, so a single query
		// matches all listed accounts by CODCTABCOINT.
		FinderWrapper finder = new FinderWrapper("ContaBancaria", "ContaBancaria.CODCTABCOINT inCollection[0]");
		finder.setFinderArguments(new Object[] { numerosContas });
		return finder;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * The container calls this before any business method, so context is set by the time a catch
	 * block calls setRollbackOnly.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
