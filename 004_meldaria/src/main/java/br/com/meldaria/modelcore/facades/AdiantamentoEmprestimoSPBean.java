/*
 * Session bean whose service methods read XML request bodies, build or load financial title value
 * objects and answer in XML. Previews come from gerarAdiantamentoEmprestimo and parcelarDespesa,
 * which return rows that the client can send back to salvarParcelamento for saving.
 * buildFinanceiroElement writes the rows and buildTitulo reads them back, both driven by the same
 * three field-name arrays, so the XML format is shared in both directions. desfazerAdiantamento,
 * imprimirDespesaAdiantamento and calculaDiasUteis handle an existing advance or a date
 * calculation. Each public method opens a JapeSession and closes it in finally, and rethrows
 * failures through MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.AdiantamentoEmprestimoHelper;
import br.com.meldaria.modelcore.financeiro.util.AdiantamentoEmprestimoHelper.CobrancaJuros;
import br.com.meldaria.modelcore.financeiro.util.AdiantamentoEmprestimoHelper.DadosDespesa;
import br.com.meldaria.modelcore.financeiro.util.DadosParcelamento;
import br.com.meldaria.modelcore.financeiro.util.ParcelamentoEmprestimoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class AdiantamentoEmprestimoSPBean implements SessionBean {
	private static final long serialVersionUID = -4044635175261749970L;

	/**
	 * Prefix for the HTTP session attribute key; imprimirDespesaAdiantamento appends a
	 * UIDGenerator id so each printed file gets its own key.
	 */
	private static final String ATTR_IMPRESSAO_PREFIX = "br.com.meldaria.mgefin.model.services.AdiantamentoEmprestimoSPBean.impressaoAdiantamento";
	/**
	 * Container context stored by setSessionContext; the service methods' parameters are also
	 * named ctx, so the catch blocks use this.ctx to reach it for setRollbackOnly.
	 */
	private SessionContext ctx;
	
	/**
	 * These arrays are read by both buildFinanceiroElement (VO to XML) and buildTitulo (XML to
	 * VO), so a field added here is both written to and parsed from the rows.
	 */
	private static final String[] CAMPOS_BIGDECIMAL = {"CODEMP","CODPARC","CODCONTATO","TIMIMOVEL","CODTIPOPER","CODTIPTIT","CODNAT","VLRDESDOB","CODCENCUS","CODCTABCOINT","CODVEICULO","CODPROJ","RECDESP","VLRJUROEMBUT","VLRJURONEGOC","VLRMULTA","ORDEMCARGA","CODFUNC","CODBCO","NUMNOTA"};	
	private static final String[] CAMPOS_STRING = {"HISTORICO","PROVISAO","ORIGEM","DESDOBDUPL","TIPMARCCHEQ","TIPMULTA","TIPJURO","DESDOBRAMENTO"};	
	/**
	 * Written out with TimeUtils.formataDDMMYYYY and parsed back with TimeUtils.buildTimestamp, so
	 * the two must accept the same text form.
	 */
	private static final String[] CAMPOS_TIMESTAMP = {"DTNEG","DTVENC","DTVENCINIC","DTENTSAI"};
	/**
	 * Default for impressaoAutomatica when salvarParcelamento finds no numbering-control record.
	 */
	private static final String NAO = "N";
	/**
	 * Maps a default presentation path (relation.field) to the table name passed to
	 * getPresentationField. Being a HashMap, the order of presentation columns in the output is
	 * not fixed.
	 */
	private static Map<String, String> TABELA_CAMPOS_APRESENTACAO = new HashMap<>();
	static {
		TABELA_CAMPOS_APRESENTACAO.put("Empresa.NOMEFANTASIA","TSIEMP");
		TABELA_CAMPOS_APRESENTACAO.put("Parceiro.NOMEPARC","TGFPAR");
		TABELA_CAMPOS_APRESENTACAO.put("Contato.NOMECONTATO","TGFCTT");
		TABELA_CAMPOS_APRESENTACAO.put("TimImovel.IMVDESCRICAO","TIMIMV");
		TABELA_CAMPOS_APRESENTACAO.put("TipoOperacao.DESCROPER","TGFTOP");
		TABELA_CAMPOS_APRESENTACAO.put("Natureza.DESCRNAT","TGFNAT");
		TABELA_CAMPOS_APRESENTACAO.put("CentroResultado.DESCRCENCUS","TSICUS");
		TABELA_CAMPOS_APRESENTACAO.put("ContaBancaria.DESCRICAO","TSICTA");
		TABELA_CAMPOS_APRESENTACAO.put("Veiculo.MARCAMODELO","TGFVEI");
		TABELA_CAMPOS_APRESENTACAO.put("Projeto.IDENTIFICACAO","TCSPRJ");
		TABELA_CAMPOS_APRESENTACAO.put("Banco.NOMEBCO","TSIBCO");
		TABELA_CAMPOS_APRESENTACAO.put("Funcionario.NOMEFUNC","TFPFUN");
	}
	/**
	 * Builds the expense from params/despesa and the incoming titles derived from it, and returns
	 * them as a one-row despesa element and a receitas element.
	 */
	public void gerarAdiantamentoEmprestimo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = ctx.getRequestBody().getChild("params");
			DadosDespesa dadosDespesa = DadosDespesa.buildDadosDespesa(params.getChild("despesa"));
						
			// The receitas element is parsed here for the installment setup, including the
			// tipoJuros and tipoParcelamento checks, then read again below for the type codes.
			DadosParcelamento dadosParcelamento = buildDadosParcelamento(params.getChild("receitas"));
			
			Element receitasElem = params.getChild("receitas");
			BigDecimal codigoTipoTitulo = XMLUtils.getRequiredAttributeAsBigDecimal(receitasElem, "codigoTipoTitulo");
			BigDecimal codigoTipoOperacao = XMLUtils.getRequiredAttributeAsBigDecimal(receitasElem, "codigoTipoOperacao");
			// Optional, so the helper may receive a null partner code.
			BigDecimal codigoParceiro = XMLUtils.getAttributeAsBigDecimal(params.getChild("receitas"), "codigoParceiro");
			boolean comRepasseFornecedor = XMLUtils.getAttributeAsBoolean(params, "comRepasseFornecedor");			
			
			AdiantamentoEmprestimoHelper helper = new AdiantamentoEmprestimoHelper();
			DynamicVO despesaVO = helper.buildDespesaAdiantamento(dadosDespesa, comRepasseFornecedor);
			// CobrancaJuros.valueOf throws IllegalArgumentException for an unknown name; the catch
			// passes it to throwMe like any other failure.
			CobrancaJuros cobrancaJurosMulta = CobrancaJuros.valueOf(XMLUtils.getRequiredAttributeAsString(params.getChild("receitas"), "tipoJuros"));
			Collection<DynamicVO> receitas = helper.getReceitasAdiantamento(despesaVO, dadosParcelamento, codigoTipoOperacao, codigoTipoTitulo, codigoParceiro, cobrancaJurosMulta, comRepasseFornecedor);
			
			ctx.getBodyElement().addContent(buildFinanceiroElement("despesa", despesaVO));
			ctx.getBodyElement().addContent(buildFinanceiroElement("receitas", receitas));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Copies the installment attributes into a DadosParcelamento. tipoParcelamento 3 and
	 * APENAS_ATRASO are required together, checked in both directions: 1 with APENAS_ATRASO fails
	 * inside the switch, and 3 with EMBUTIDO sets the embedded flag first and then fails at the
	 * check after the switch.
	 */
	private DadosParcelamento buildDadosParcelamento(Element parcelamento) throws Exception {
		DadosParcelamento dadosParcelamento = new DadosParcelamento();
		
		// intValue drops any fractional part, so "2.7" becomes 2 installments.
		int qtdParcelas = XMLUtils.getRequiredAttributeAsBigDecimal(parcelamento, "numeroParcelas").intValue();
		dadosParcelamento.setQtdParcelas(qtdParcelas);
		
		double txJuros = XMLUtils.getRequiredAttributeAsBigDecimal(parcelamento, "taxaJuros").doubleValue();		
		dadosParcelamento.setTaxaJuros(txJuros);
		
		int tipoParcelamento = XMLUtils.getRequiredAttributeAsBigDecimal(parcelamento, "tipoParcelamento").intValue();
		dadosParcelamento.setTipoParcelamento(tipoParcelamento);
		
		CobrancaJuros cobrancaJurosMulta = CobrancaJuros.valueOf(XMLUtils.getRequiredAttributeAsString(parcelamento, "tipoJuros"));
		boolean incPrazoPrimeiraParcela = XMLUtils.getAttributeAsBoolean(parcelamento, "incPrazoPrimeiraParcela");
		dadosParcelamento.setIncPrazoPrimeiraParcela(incPrazoPrimeiraParcela);		
		
		// Each of the first three cases sets its own interest flag. APENAS_ATRASO sets none, and
		// enum values with no case leave every flag unset.
		switch (cobrancaJurosMulta) {
			case EMBUTIDO:
				dadosParcelamento.setJurosEmbutido(true);
				break;
			case MULTA:
				dadosParcelamento.setCobrarJurosComoMulta(true);
				break;
			case NEGOCIADO:
				dadosParcelamento.setJurosNegoc(true);
				break;
			case APENAS_ATRASO:
				if(tipoParcelamento != 3) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03765", new IllegalArgumentException("As opções 'Duplicação Fixa' e 'Calcular Juros apenas se atrasar' devem ser usadas juntas!"));
				}
				break;
		}
		if(tipoParcelamento == 3 && cobrancaJurosMulta != CobrancaJuros.APENAS_ATRASO) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03765", new IllegalArgumentException("As opções 'Duplicação Fixa' e 'Calcular Juros apenas se atrasar' devem ser usadas juntas!"));
		}
		int frequencia = XMLUtils.getRequiredAttributeAsBigDecimal(parcelamento, "frequencia").intValue();		
		dadosParcelamento.setTipoFrequencia(frequencia);
		
		// Optional; when absent the interval keeps whatever default DadosParcelamento has.
		BigDecimal diasFrequencia = XMLUtils.getAttributeAsBigDecimal(parcelamento, "numeroDias");		
		if (diasFrequencia != null) {
			dadosParcelamento.setIntervalo(diasFrequencia.intValue());
		}

		Timestamp dtVenc = XMLUtils.getRequiredAttributeAsTimestamp(parcelamento, "dataBase");
		dadosParcelamento.setDataBaseVencimento(dtVenc);
		
		BigDecimal valorEntrada = XMLUtils.getAttributeAsBigDecimal(parcelamento, "entrada");		
		// A down payment applies only when strictly positive; null, zero or negative leaves it
		// unset. The comparison is done in double.
		if (valorEntrada != null && valorEntrada.doubleValue() > BigDecimal.ZERO.doubleValue()){
			dadosParcelamento.setValorEntrada(valorEntrada.doubleValue());
		}
		
		dadosParcelamento.setParcelaNoHistorico(XMLUtils.getAttributeAsBoolean(parcelamento, "parcelaNoHistorico"));
		
		dadosParcelamento.setCodigoNatureza(XMLUtils.getAttributeAsBigDecimal(parcelamento, "codigoNatureza"));
		
		return dadosParcelamento;
	}

	/**
	 * Wraps one VO in a single-element list so the same serializer handles single and multiple
	 * titles.
	 */
	private Element buildFinanceiroElement(String nome, DynamicVO financeiroVO) throws Exception {
		Collection<DynamicVO> financeiro = new ArrayList<>();
		financeiro.add(financeiroVO);
		return buildFinanceiroElement(nome, financeiro);
	}

	/**
	 * Emits one ROW per VO, with BigDecimal fields, then String fields, then presentation fields,
	 * then dates, followed by a CamposApresentacao element after all rows. An empty collection
	 * yields only an empty CamposApresentacao.
	 */
	private Element buildFinanceiroElement(String nome, Collection<DynamicVO> financeiros) throws Exception {
		Element financeirosElement = new Element(nome);
		Element camposApresentacaoElement = new Element("CamposApresentacao");

		for (DynamicVO financeiroVO : financeiros) {
			Element rowEl = new Element("ROW");

			for (String fieldName : CAMPOS_BIGDECIMAL) {
				BigDecimal value = financeiroVO.asBigDecimal(fieldName);
				XMLUtils.addContentElement(rowEl, fieldName, value);

			}

			for (String fieldName : CAMPOS_STRING) {
				String value = financeiroVO.asString(fieldName);
				XMLUtils.addContentElement(rowEl, fieldName, value);
			}
			
			// Each map entry triggers a getPresentationField lookup, which opens its own sessions,
			// so each row costs 12 lookups. Apres names are appended per row, so 3 rows list each
			// of the 12 names 3 times.
			Iterator ite = TABELA_CAMPOS_APRESENTACAO.entrySet().iterator();
			while(ite.hasNext()){
				Entry entry = (Entry)ite.next();
				String defaultPresentationField = (String) entry.getKey();
				String value = null;
				String fieldName = null;
				String nomeCampoApresByParam = getPresentationField((String)entry.getValue());

				// A null lookup means no configured field, so the default path is read. Otherwise
				// only the field part is replaced: if the parameter for TGFNAT yields ABC, the
				// path read is Natureza.ABC.
				if (nomeCampoApresByParam == null) {
					value = financeiroVO.asString(defaultPresentationField);
					fieldName = defaultPresentationField;
				} else {
					// Por exemplo: VO.campo => Natureza.DESCRNAT 
					String relationName = defaultPresentationField.substring(0,defaultPresentationField.indexOf("."));
					String fieldPresentationName = relationName + "." + nomeCampoApresByParam;
					value = financeiroVO.asString(fieldPresentationName);
					fieldName = fieldPresentationName;
				}
				// Both the row child and the Apres entry use the underscore form, e.g.
				// Natureza.DESCRNAT becomes Natureza_DESCRNAT.
				fieldName = fieldName.replace('.', '_');
				XMLUtils.addContentElement(camposApresentacaoElement, "Apres", fieldName);
				XMLUtils.addContentElement(rowEl, fieldName, value);
			} 

			for (String fieldName : CAMPOS_TIMESTAMP) {
				String value = TimeUtils.formataDDMMYYYY(financeiroVO.asTimestamp(fieldName));
				XMLUtils.addContentElement(rowEl, fieldName, value);
			}
			financeirosElement.addContent(rowEl);
		}
		financeirosElement.addContent(camposApresentacaoElement);
		return financeirosElement;
	}
	
	/**
	 * Asks EntityLoadingUtils for the presentation field configured for tableName on a JDBC
	 * connection opened here. A null result makes the caller fall back to the default field.
	 */
	private String getPresentationField(String tableName) throws Exception {		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			return EntityLoadingUtils.getPresentatioFieldFromParam(jdbc.getConnection(), tableName);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order they
			// were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		// Reached only if throwMe returns without throwing.
		return null;
	}
	
	/**
	 * Builds one expense from params/parcela, splits it into installments using
	 * params/parcelamento, and returns the entry (if any) followed by the installments as XML
	 * rows.
	 */
	public void parcelarDespesa(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The same session flag is also set by salvarParcelamento and desfazerAdiantamento.
			JapeSession.putProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.TRUE);
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

			DadosParcelamento dadosParcelamento = buildDadosParcelamento(XMLUtils.getRequiredChild(params, "parcelamento"));
			Collection<DynamicVO> despesas = new ArrayList<>();
		
			DynamicVO despesaVO = buildTitulo(dwfFacade, XMLUtils.getRequiredChild(params, "parcela"));

			// The nature comes from the parcelamento element's codigoNatureza, not from the
			// parcela's CODNAT. Attaching the related VOs lets presentation paths such as
			// Natureza.DESCRNAT resolve when the rows are serialized.
			if (dadosParcelamento.getCodigoNatureza() != null) {
				DynamicVO naturezaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Natureza", dadosParcelamento.getCodigoNatureza());
				despesaVO.setProperty("Natureza", naturezaVO);
			}
			
			if (despesaVO.asBigDecimal("CODCENCUS") != null) {
				DynamicVO centroCustoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CentroResultado", despesaVO.asBigDecimal("CODCENCUS"));
				despesaVO.setProperty("CentroResultado", centroCustoVO);
			}
			
			if (despesaVO.asBigDecimal("CODPROJ") != null) {
				DynamicVO projetoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Projeto", despesaVO.asBigDecimal("CODPROJ"));
				despesaVO.setProperty("Projeto", projetoVO);
			}
			
			despesas.add(despesaVO);
			
			Collection<DynamicVO> parcelasDespesa = ParcelamentoEmprestimoHelper.parcelar(dadosParcelamento, despesas, false);
			List<DynamicVO> despesasVOs = new ArrayList<>();
			// The list is still empty here, so index 0 simply makes the entry the first row, ahead
			// of the installments.
			DynamicVO entradaVO = ParcelamentoEmprestimoHelper.preparaEntrada(dadosParcelamento, despesas);
			if (entradaVO != null) {
				despesasVOs.add(0, entradaVO);
			}

			despesasVOs.addAll(parcelasDespesa);

			ctx.getBodyElement().addContent(buildFinanceiroElement("despesas", despesasVOs));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Saves titles sent as parcela rows, in the same format buildFinanceiroElement produces. It
	 * returns the settlement number and whether printing is automatic.
	 */
	public void salvarParcelamento(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeSession.putProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.TRUE);
			// Set for the duration of the save and removed in finally, so the property does not
			// outlive this call.
			JapeSessionContext.putProperty("calcular.outros.impostos", "false");
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			AdiantamentoEmprestimoHelper helper = new AdiantamentoEmprestimoHelper();
			Element parcelas = ctx.getRequestBody().getChild("parcelas");

			Collection<DynamicVO> titulosParcelamento = buildTitulosParcelamento(parcelas, dwfFacade);
			
			AuthenticationInfo authentication = (AuthenticationInfo) ctx.getAutentication();
			BigDecimal numeroAcerto = helper.salvarParcelamento(titulosParcelamento, authentication.getUserID());
						
			// Read only after the save, so a missing impressao attribute fails after
			// helper.salvarParcelamento has run. The catch then marks the transaction
			// rollback-only.
			String nomeArquivo = XMLUtils.getRequiredAttributeAsString(parcelas, "impressao");
			DynamicVO controleNumeracaoVO = helper.getControleNumeracao(nomeArquivo, true);
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "numeroAcerto", numeroAcerto);
			String ehImpressaoAutomatica = NAO;
			if (controleNumeracaoVO != null) {
				ehImpressaoAutomatica = controleNumeracaoVO.asString("AUTOMATICO");
			}
			XMLUtils.addContentElement(ctx.getBodyElement(), "impressaoAutomatica", ehImpressaoAutomatica);
		} catch (Exception e) {
			// Marks the container transaction rollback-only so writes already made by the helper
			// are discarded before the error is rethrown.
			this.ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSessionContext.removeProperty("calcular.outros.impostos");
			JapeSession.close(hnd);
		}
	}

	/**
	 * One VO per parcela child, in document order; no children gives an empty collection.
	 */
	private Collection<DynamicVO> buildTitulosParcelamento(Element params, EntityFacade dwfFacade) throws Exception {
		Collection parcelas = params.getChildren("parcela");
		Collection<DynamicVO> parcelasVOs = new ArrayList<>();
		Iterator ite = parcelas.iterator();
		while (ite.hasNext()) {
			parcelasVOs.add(buildTitulo(dwfFacade, (Element)ite.next()));
		}
		return parcelasVOs;
	}
	
	/**
	 * Starts from a default Financeiro VO and then sets every field in the three arrays from the
	 * XML, so defaults survive only for fields outside those arrays.
	 */
	private DynamicVO buildTitulo(EntityFacade dwfFacade, Element parcelaEl) throws Exception {
		DynamicVO financeiroVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);

		for (String fieldName : CAMPOS_BIGDECIMAL) {
			BigDecimal value = XMLUtils.getContentChildAsBigDecimal(parcelaEl, fieldName);
			financeiroVO.setProperty(fieldName, value);
		}

		for (String fieldName : CAMPOS_STRING) {
			String value = XMLUtils.getContentChildAsString(parcelaEl, fieldName);
			financeiroVO.setProperty(fieldName, value);
		}
		
		for (String fieldName : CAMPOS_TIMESTAMP) {
			String timeStr = XMLUtils.getContentChildAsString(parcelaEl, fieldName);
			Timestamp value = TimeUtils.buildTimestamp(timeStr);
			financeiroVO.setProperty(fieldName, value);
		}
		return financeiroVO;
	}

	/**
	 * Reverses the advance identified by numeroAdiantamento via the helper. On any failure the
	 * transaction is marked rollback-only before rethrowing.
	 */
	public void desfazerAdiantamento(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeSession.putProperty("br.com.meldaria.com.AdiantamentoEmprestimo", Boolean.TRUE);
			AdiantamentoEmprestimoHelper helper = new AdiantamentoEmprestimoHelper();
			BigDecimal numeroAdiantamento = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody(), "numeroAdiantamento");
			helper.desfazerAdiantamento(numeroAdiantamento);
		} catch (Exception e) {
			this.ctx.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Renders the advance's titles as a report and stores the bytes in the HTTP session under a
	 * unique key. It returns that key with the printer from the numbering-control record and the
	 * user id, and the client fetches the file by that key.
	 */
	public void imprimirDespesaAdiantamento(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			Element impressao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "impressao");
			BigDecimal numeroAdiantamento = XMLUtils.getRequiredAttributeAsBigDecimal(impressao, "numeroDuplicata");
			String nomeArquivo = XMLUtils.getRequiredAttributeAsString(impressao, "nomeArquivo");
			
			AdiantamentoEmprestimoHelper helper = new AdiantamentoEmprestimoHelper();
			Collection<DynamicVO> titulosAdiantamento = helper.findTitulosAdiantamento(numeroAdiantamento);
			
			DynamicVO controleNumeracaoVO = helper.getControleNumeracao(nomeArquivo, false);
			// PDF mode depends on the control record's model having an NURFE. It is set before the
			// report is built, and isPdfReport is read afterwards to choose the PDF or plain-text
			// file type.
			helper.setPdfReport(controleNumeracaoVO.asBigDecimal("ModeloNotaFiscal.NURFE") != null);
			
			AuthenticationInfo authentication = (AuthenticationInfo) ctx.getAutentication();
			byte[] despesaAdiantamento = helper.buildImpressaoDespesaAdiantamento(titulosAdiantamento, controleNumeracaoVO, authentication.getUserID(), authentication.getName(), numeroAdiantamento);
						
			String chave = ATTR_IMPRESSAO_PREFIX + UIDGenerator.getNextID();
			HttpSession session = ctx.getHttpRequest().getSession();
			SessionFile file = null;
			if (helper.isPdfReport()) {
				file = SessionFile.createSessionFile("report", "application/pdf", despesaAdiantamento);				
			} else {
				file = SessionFile.createSessionFile("adiantamento.txt", "text/plain", despesaAdiantamento);
			}
			session.setAttribute(chave, file);

			Element impressaoElement = new Element("impressao");
			XMLUtils.setAttibuteValue(impressaoElement, "chave", chave);
			XMLUtils.setAttibuteValue(impressaoElement, "impressora", controleNumeracaoVO.asString("IMPNOTA"));
			XMLUtils.setAttibuteValue(impressaoElement, "codigoUsuario", authentication.getUserID());
			impressaoElement.setText(chave);
			
			ctx.getBodyElement().addContent(impressaoElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Adds the business-day count from parameter fin.adiantamento.dias.uteis to dataInicial, using
	 * the company's partner code (zero when null) for holidays, and returns the date formatted by
	 * formataDDMMYYYY.
	 */
	public void calculaDiasUteis(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			Element diasUteis = ctx.getRequestBody().getChild("diasUteis");
			BigDecimal codigoEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(diasUteis,	"codigoEmpresa");
			Timestamp dataInicial = XMLUtils.getRequiredAttributeAsTimestamp(diasUteis,	"dataInicial");
			// The parameter value is cast straight to BigDecimal.
			BigDecimal numeroDiasUteis = (BigDecimal) MGECoreParameter.getParameter("fin.adiantamento.dias.uteis");
			DynamicVO empresaVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codigoEmpresa);
			
			
			Timestamp dataResultado = FeriadoUtil.somaDiasUteis(dataInicial, numeroDiasUteis, empresaVO.asBigDecimalOrZero("CODPARC"));
			Element dataResultadoEl = new Element("dataResultado");
			dataResultadoEl.setText(TimeUtils.formataDDMMYYYY(dataResultado));			
			ctx.getBodyElement().addContent(dataResultadoEl);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The lifecycle callbacks do nothing; the only instance state is the container context.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		// sem implementacao
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		// sem implementacao
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		// sem implementacao		
	}

	/**
	 * Called by the container before any business method, which makes this.ctx available to the
	 * rollback paths.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;		
	}

}
