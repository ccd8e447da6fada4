/*
 * Turns card (TEF) transactions reported by the CTFClient integration into TEF rows, installment
 * data, cash movements, printed receipts and per-NSU log files, and guards the Financeiro rows
 * created this way. A transaction usually enters through buildDadosRecebimento from an XML
 * element. gerarTEFPorDadosRecebimento then splits it into one DadosRecebimento per installment,
 * either by reading the merchant receipt through ExtratorDadosComprovante or by dividing the value
 * by the installment count, and gravarTGFTEF saves each piece. Confirmation later marks TEF rows
 * CONFIRMADO=S by NSU and can feed imprimirComprovante. Receipts travel as a JSON object of line
 * arrays and are stored on TEF as a char array. Title-type rows are cached in the JapeSession, and
 * the RECEBIMENTO_COM_CARTAO session flag decides whether card-originated Financeiro rows may be
 * changed or deleted.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoComprovanteTEF;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.ArquivoModeloUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Stateless static helper; all shared state lives in the JapeSession (the routine flag and the
 * title-type cache) and in the log folder on disk.
 */
public class RecebimentoComCartaoHelper {

	/**
	 * Operation codes compared with DadosRecebimento.getOperacaoAsInt and with the OPERACAOCTF
	 * column of TipoTitulo; the switches in buscaInfoComprovante, isDebito, isCredito and
	 * ExtratorDadosComprovante.extrair group them.
	 */
	private static final int DEBITO = 101;
	private static final int DEBITO_PREDATADO = 103;
	private static final int DEBITO_PARCELADO = 104;
	private static final int DEBITO_PARCELADO_PARCELA_VISTA = 105;
	private static final int DEBITO_VOUCHER = 106;
	private static final int CREDITO_A_VISTA = 112;
	private static final int CREDITO_PARCELADO_LOGISTA = 113;
	private static final int CREDITO_PARCELADO_ADMINISTRADORA = 114;
	
	/**
	 * Finds 'LABEL: value' pairs anywhere in a receipt; the label is matched case-insensitively
	 * and the value may contain only digits and the / : , . - characters. extrairCampos stores
	 * each pair under the label with spaces turned into underscores, so 'NUMERO DE PARCELAS:  3'
	 * gives NUMERO_DE_PARCELAS = 3.
	 */
	private static final Pattern DADOS_PATTERN = Pattern
			.compile("(DATA|HORA|NSU BERGS|VALOR|NUMERO DE PARCELAS|AGENCIA|CONTA|DEBITO EM|CUPOM|MAC|NSU_CTF|LOJA|PDV)\\:\\s+([\\d/:,.-]+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	/**
	 * Matches the header line of an installment table: three words, each one of PARCELA, DEBITO or
	 * VALOR. extrairParcelas reads the installment lines that follow it.
	 */
	private static final Pattern PARCELAS_PATTERN = Pattern.compile("(PARCELA|DEBITO|VALOR)\\s+(PARCELA|DEBITO|VALOR)\\s+(PARCELA|DEBITO|VALOR)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Matches one installment line: a comma-decimal amount such as 33,33, then whitespace, then a
	 * d/m/y date that buildTimestamp reads as dd/MM/yyyy.
	 */
	private static final Pattern PARCELA_PATTERN = Pattern.compile("(\\d+\\,\\d+)\\s+(\\d{1,2}/+\\d{1,2}/+\\d{1,4}+)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Any single whitespace character, replaced by '_' when field names are built.
	 */
	private static final Pattern ESPACO_PATTERN = Pattern.compile("\\s", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
	/**
	 * Subfolder of the repository base folder where log writes one append-only text file per NSU.
	 */
	private static final String LOG_PATH = "auttar";
	
	/**
	 * JapeSession property key; when it is true, the two validations below let card-originated
	 * Financeiro rows be changed or deleted.
	 */
	public static final String RECEBIMENTO_COM_CARTAO = "br.com.meldaria.mgefin.rotina.recebimento.com.cartao";
	/**
	 * Constant written to the PROCESSO column of every TEF row that gravarTGFTEF creates.
	 */
	private static final String PROCESSO = "SANKHYAW";
	
	/**
	 * Blocks deleting a Financeiro row flagged RECEBCARTAO unless the session runs with the
	 * RECEBIMENTO_COM_CARTAO flag. Undoing a renegotiation of such a row is refused even with the
	 * flag set. Rows without RECEBCARTAO pass both checks.
	 */
	public static void validarExclusaoFinanceiro(DynamicVO finVO, boolean ehDesfazimentoRenegociacao) throws Exception {
		boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean(RECEBIMENTO_COM_CARTAO, false);
		if (!ehRecebimentoComCartao && finVO.asBoolean("RECEBCARTAO")) {
			throw new Exception("Não é permitido a exclusão de TEFs por essa rotina.");
		}
		
		if (ehDesfazimentoRenegociacao && finVO.asBoolean("RECEBCARTAO")) {
			throw new Exception("Não é permitido desfazer a renegociação de TEF's.");
		}
	}

	/**
	 * Rejects an edit only when all three hold: the session flag is off, RECEBCARTAO is set, and
	 * at least one of the listed fields is being modified. Fields outside the list stay editable
	 * on card-originated rows.
	 */
	public static void validarAlteracaoFinanceiro(DynamicVO finVO, ModifingFields modifingFields) throws Exception {
		boolean ehRecebimentoComCartao = JapeSession.getPropertyAsBoolean(RECEBIMENTO_COM_CARTAO, false);
		// Comma-separated column names checked in one call. The message below names these same
		// fields by their screen labels, so update both together when the list changes.
		boolean modificouCampoBloqueado = modifingFields.isModifingAny("CARTAODESC,VLRDESC,VLRMULTA,VLRJURO,DESPCART,VLRINSS,VLRISS,VLRIRF,VLRDESDOB,CODTIPOPER,CODTIPTIT,DTNEG,DTVENC,DTENTSAI,RECDESP,CODPARC,CODEMP,PROVISAO,CODMOEDA,VLRMOEDA");			
		if (!ehRecebimentoComCartao && finVO.asBoolean("RECEBCARTAO") && modificouCampoBloqueado) {
			StringBuffer msg = new StringBuffer();
			msg.append("Nos movimentos originados de recebimento com cartão não é possível alterar os campos:\n");
			msg.append("Taxa Administradora, Vlr Desconto, Vlr Multa, Vlr Juros, Despesas c/ Cartório, Vlr INSS, Vlr ISS, Vlr IRF,\n");
			msg.append("Valor do Desdobramento, TOP, Tipo de Título, Datas de Entrada e Saída, Data de Vencimento, Data de Negociação,\n");
			msg.append("Receita/Despesa, Parceiro, Empresa, Provisão, Cód. e Valor da Moeda.");
			throw new PersistenceException(msg.toString());
		}
		
	}
	
	/**
	 * Creates one TEF row for the Financeiro row nuFin from a DadosRecebimento, normally one
	 * installment produced by gerarTEFPorDadosRecebimento; a null tef is ignored. CONFIRMADO is S
	 * only when a confirmation response is already present; otherwise confirmarRecebimento sets it
	 * later.
	 */
	public static void gravarTGFTEF(EntityFacade dwfFacade, BigDecimal nuFin, DadosRecebimento tef) throws Exception {
		if (tef == null) {
			return;
		}
		DynamicVO tefVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("TEF");
		
		// The receipt JSON is stored as a char array. A null or empty receipt leaves COMPROVANTE
		// null, and buildComprovantesParaImpressaoPorTEF skips such rows when printing.
		char[] comprovante = null;
		String strComprovante = tef.getComprovantes();
		if (StringUtils.getEmptyAsNull(strComprovante) != null) {
			comprovante = new char[strComprovante.length()];
			strComprovante.getChars(0, strComprovante.length(), comprovante, 0);
		}
		
		boolean confirmouTranCartao = StringUtils.getEmptyAsNull(tef.getRetornoConfirmacao()) != null;
		
		tefVO.setProperty("NUFIN", nuFin);
		tefVO.setProperty("AUTORIZACAO", tef.getAutorizacao());
		tefVO.setProperty("VLRTRANSACAO", tef.getVlrTransacao());
		tefVO.setProperty("VLRTAXA", tef.getVlrTaxa());
		tefVO.setProperty("DTTRANSACAO", tef.getDtTransacao());
		tefVO.setProperty("NUMNSU", tef.getNumNsu());
		tefVO.setProperty("BANDEIRA", tef.getBandeira());
		// DESDOBRAMENTO is the installment number, 1 to n, assigned by
		// gerarTEFPorDadosRecebimento.
		tefVO.setProperty("DESDOBRAMENTO", tef.getDesdobramento());
		tefVO.setProperty("COMPROVANTE", comprovante);
		tefVO.setProperty("CODUSU", tef.getCodUsu());
		tefVO.setProperty("PROCESSO", PROCESSO);
		tefVO.setProperty("CONFIRMADO", confirmouTranCartao ? "S" : "N");
		
		dwfFacade.createEntity("TEF", (EntityVO) tefVO);
	}
	
	/**
	 * Records a cash movement for a Financeiro row only if a TEF row exists with the same NUFIN. A
	 * FinderException from the lookup is swallowed, so a row without TEF is skipped silently. The
	 * amount and NSU come from TEF, and the user comes from the current authentication.
	 */
	public static void gravarMovimentoCaixaRecebimentoCartao(DynamicVO finVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO tefVO = null;
		try { 
			tefVO =	(DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TEF", new Object[] { finVO.asBigDecimal("NUFIN") });
		} catch (FinderException fe){}

		if (tefVO != null) {
			CaixaHelper.CaixaParam cxParam = new CaixaHelper.CaixaParam();
			cxParam.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
			cxParam.setNroUnico(finVO.asBigDecimal("NUFIN"));
			cxParam.setRecDesp(finVO.asBigDecimal("RECDESP"));
			// Origin F with no bank account is the combination that
			// getMovimentoCaixaRecebimentoCartao searches for, so these values must stay aligned
			// with that query.
			cxParam.setNuBco(null);
			cxParam.setOrigem("F");
			cxParam.setValor(tefVO.asBigDecimal("VLRTRANSACAO"));
			cxParam.setNumNsu(tefVO.asString("NUMNSU"));
			CaixaHelper.gravarMovimentoCaixa(cxParam);
		}
	}
	
	/**
	 * Writes a reversing copy of a cash movement. Every column is cloned, RECDESP is negated (1
	 * becomes -1) and DTALTER is set one second after the original, so the reversal is stamped
	 * after the movement it cancels.
	 */
	public static void gravarMovimentoCaixaEstornoCartao(DynamicVO movCaixaVO) throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.setTime(movCaixaVO.asTimestamp("DTALTER"));
		cal.add(Calendar.SECOND, 1);
		Timestamp dtAlter = new Timestamp(cal.getTimeInMillis());
		DynamicVO newMovCaixaVO = movCaixaVO.buildClone();
		newMovCaixaVO.setProperty("RECDESP", movCaixaVO.asBigDecimal("RECDESP").negate());
		newMovCaixaVO.setProperty("DTALTER", dtAlter);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		dwfEntityFacade.createEntity("MovimentacaoCaixa", (EntityVO) newMovCaixaVO);
	}
	
	/**
	 * Looks up the cash movement written by gravarMovimentoCaixaRecebimentoCartao for a Financeiro
	 * number and NSU. Returns null when none exists; when several match, it returns the first one
	 * found, with no ordering applied.
	 */
	public static DynamicVO getMovimentoCaixaRecebimentoCartao(BigDecimal nroUnico, String numNsu) throws Exception {	
		Collection<DynamicVO> movsCaixa = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
				new FinderWrapper("MovimentacaoCaixa", "this.ORIGEM = 'F' AND NUBCO IS NULL AND this.NROUNICO = ? AND this.NUMNSU = ?", new Object[] { nroUnico, numNsu }));
		return movsCaixa.isEmpty() ? null : (DynamicVO) movsCaixa.iterator().next();
	}
	
	/**
	 * @return Map<String, DynamicVO> chave é o Nsu e valor é o VO do TEF
	 */
	public static Map<String, DynamicVO> confirmarRecebimento(EntityFacade dwfEntityFacade, Map<String, DadosRecebimento> recebimentos) throws Exception {
		// Returns null, not an empty map, for null or empty input. For each received NSU it logs
		// the confirmation exchange, then sets CONFIRMADO=S on every TEF row whose NUMNSU equals
		// the zero-padded NSU and writes that row back through its entity.
		if ((recebimentos == null) || (recebimentos.isEmpty())) {
			return null;
		}
		Map<String, DynamicVO> tefsVO = new HashMap<String, DynamicVO>();
		Iterator<Map.Entry<String, DadosRecebimento>> it = recebimentos.entrySet().iterator();
		while (it.hasNext()) {
	      Map.Entry<String, DadosRecebimento> entry = (Map.Entry<String, DadosRecebimento>) it.next();
			DadosRecebimento recebimento = entry.getValue();
			logRecebimento(recebimento, true);
			Collection<PersistentLocalEntity> tefsEntities = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("TEF", "this.NUMNSU = ?", new Object[] { recebimento.getNumNsuLeftPadZero() }));
			for (PersistentLocalEntity tefEntity : tefsEntities) {
				DynamicVO tefVO = (DynamicVO) tefEntity.getValueObject();
				// The rows of one NSU (one per installment) share a key, so the map keeps only the
				// last row found for that NSU, although every one of them is confirmed.
				tefsVO.put(tefVO.asString("NUMNSU"), tefVO);
				tefVO.setProperty("CONFIRMADO", "S");
				tefEntity.setValueObject((EntityVO) tefVO);
			}
		}
		return tefsVO;
	}
	
	/**
	 * Confirmation entry point for XML input: builds DadosRecebimento objects from the element
	 * list and confirms them, discarding the map of updated rows. An empty list does nothing.
	 */
	public static void confirmarRecebimento(EntityFacade dwfEntityFacade, List lista) throws Exception {
		Map<String, DadosRecebimento> recebimentos = buildDadosRecebimentoConfirmacao(lista);
		if ((recebimentos != null) && (!recebimentos.isEmpty())) {
			confirmarRecebimento(dwfEntityFacade, recebimentos);
		}
	}
	
	/**
	 * Reads NSUCTF and the confirmation request and response from each jdom Element; an item that
	 * is not an Element fails the cast. Two elements with the same NSU collapse into the later
	 * one.
	 */
	private static Map<String, DadosRecebimento> buildDadosRecebimentoConfirmacao(List lista) throws Exception {
		Map<String, DadosRecebimento> recebimentos = new HashMap<String, DadosRecebimento>();
		Iterator<Element> it = lista.iterator();
		while (it.hasNext()) {
			Element recebimentoElem = it.next();
			DadosRecebimento recebimento = new DadosRecebimento();
			recebimento.setNumNsu(XMLUtils.getContentChildAsString(recebimentoElem, "NSUCTF"));
			recebimento.setRequisicaoConfirmacao(XMLUtils.getContentChildAsString(recebimentoElem, "REQUISICAOCONFIRMACAO"));
			recebimento.setRetornoConfirmacao(XMLUtils.getContentChildAsString(recebimentoElem, "RETORNOCONFIRMACAO"));
			recebimentos.put(recebimento.getNumNsu(), recebimento);
		}
		return recebimentos;
	}
	
	/**
	 * Prints the receipts of all given TEF rows as one job. The company code comes from the
	 * Financeiro row of the first TEF in iteration order, so every receipt in the batch prints
	 * under that company. Null or empty input prints nothing.
	 */
	public static void imprimirComprovante(EntityFacade dwfEntityFacade, AuthenticationInfo authInfo, Collection<DynamicVO> tefsVO) throws Exception {
		if ((tefsVO == null) || (tefsVO.isEmpty())) {
			return;
		}
		Iterator<DynamicVO> it = tefsVO.iterator();
		DynamicVO tefVO = (DynamicVO) it.next();
		DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { tefVO.asBigDecimal("NUFIN") });
		String comprovantes = buildComprovantesParaImpressaoPorTEF(tefsVO);
		imprimirComprovante(authInfo, comprovantes, finVO.asBigDecimalOrZero("CODEMP"));
	}
	
	/**
	 * Map variant used with the result of confirmarRecebimento; a null map is passed on as null
	 * and prints nothing.
	 */
	public static void imprimirComprovante(EntityFacade dwfEntityFacade, AuthenticationInfo authInfo, Map<String, DynamicVO> tefsVO) throws Exception {
		imprimirComprovante(dwfEntityFacade, authInfo, tefsVO != null ? tefsVO.values() : null);
	}
	
	/**
	 * Sends plain text to the logical printer IMPRESSORATEF as one copy; getBytes uses the
	 * platform default charset. Null or empty text prints nothing.
	 */
	public static void imprimirComprovante(AuthenticationInfo authInfo, String comprovantes, BigDecimal codEmp) throws Exception {
		if (StringUtils.getEmptyAsNull(comprovantes) == null) {
			return;
		}
		byte[] conteudo = comprovantes.getBytes();
		String impressora = "IMPRESSORATEF";

		PrintManager printManager = PrintManager.getInstance();
		PrintInfo printInfo = new PrintInfo();
		printInfo.setCopies(1);
		printInfo.setDocument(conteudo);
		printInfo.setDocTaste(DocTaste.TEXT);
		printInfo.setDocType(DocType.OUTRO);
		printInfo.setLocalPrinterName(impressora);
		printInfo.setJobDescription("COMPROVANTE");
		printInfo.setUserId(authInfo.getUserID());
		printInfo.setUserName(authInfo.getName());
		printInfo.setCodEmp(codEmp);
		printManager.print(printInfo);
	}
	
	/**
	 * Picks one receipt to show on screen: the merchant copy first, then the reduced receipt, then
	 * the customer copy. Returns null when none of them has text.
	 */
	public static String buildComprovanteParaVisualizacao(String strComprovante) {
		Map<String, String> comprovantes = buildComprovantesPorTipo(strComprovante);
		String comprovante = (String) comprovantes.get("cupomEstabelecimento");
		if (StringUtils.getEmptyAsNull(comprovante) == null) {
			comprovante = (String) comprovantes.get("cupomReduzido");
		}
		if (StringUtils.getEmptyAsNull(comprovante) == null) {
			comprovante = (String) comprovantes.get("cupomCliente");
		}
		return comprovante;
	}
	
	/**
	 * Builds print text for receipts still held in memory, before any TEF row exists. With a
	 * template path in mgefin.modelo.para.impressao.comprovante.tef, each receipt is rendered
	 * through the template and the outputs are joined with no separator. Otherwise each receipt
	 * uses the default layout, trimmed, with five newlines between consecutive receipts.
	 */
	public static String buildComprovantesParaImpressaoPorRecebimento(Map<String, DadosRecebimento> recebimentos) throws Exception {
		StringBuffer comprovantes = new StringBuffer();
		String pathModelo = (String) MGECoreParameter.getParameter("mgefin.modelo.para.impressao.comprovante.tef");
		Iterator<Map.Entry<String, DadosRecebimento>> it = recebimentos.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DadosRecebimento> entry = (Map.Entry<String, DadosRecebimento>) it.next();
			DadosRecebimento recebimento = (DadosRecebimento) entry.getValue();
			if (StringUtils.getEmptyAsNull(pathModelo) != null) {
				comprovantes.append(buildComprovantesParaImpressaoPorModelo(pathModelo, recebimento.getComprovantes()));				
			} else {
				comprovantes.append(StringUtils.trim(buildComprovantesParaImpressaoPadrao(recebimento.getComprovantes())));
				// The separator is added even when this receipt produced no text, so an empty
				// receipt leaves a run of blank lines.
				if (it.hasNext()) {
					comprovantes.append("\n\n\n\n\n");
				}
			}
		}
		return comprovantes.toString();
	}

	/**
	 * Same rendering as buildComprovantesParaImpressaoPorRecebimento, but the receipt JSON is read
	 * from the COMPROVANTE char array of each TEF row. Rows without a stored receipt are skipped
	 * and add no separator.
	 */
	private static String buildComprovantesParaImpressaoPorTEF(Collection<DynamicVO> tefsVO) throws Exception {
		StringBuffer comprovantes = new StringBuffer();
		if (tefsVO != null) {
			String pathModelo = (String) MGECoreParameter.getParameter("mgefin.modelo.para.impressao.comprovante.tef");
			Iterator<DynamicVO> it = tefsVO.iterator();
			while (it.hasNext()) {
				DynamicVO tefVO = (DynamicVO) it.next();
				// gravarTGFTEF stores COMPROVANTE as a char array, so this cast matches how the
				// value was written.
				char[] bytes = (char[]) tefVO.getProperty("COMPROVANTE");
				if (bytes != null) {
					String strComprovante = new String(bytes);
					if (StringUtils.getEmptyAsNull(pathModelo) != null) {
						comprovantes.append(buildComprovantesParaImpressaoPorModelo(pathModelo, strComprovante));
					} else {
						strComprovante = buildComprovantesParaImpressaoPadrao(strComprovante);
						comprovantes.append(StringUtils.getNullAsEmpty(strComprovante));
						if (it.hasNext() && strComprovante != null) {
							comprovantes.append("\n\n\n\n\n");
						}
					}
				}
			}
		}
		return comprovantes.toString();
	}

	/**
	 * Default layout: the merchant copy, or the reduced receipt when there is none, followed by
	 * the customer copy. Five newlines separate them only when both exist. Returns an empty
	 * string, not null, when the JSON has none of the three receipts.
	 */
	private static String buildComprovantesParaImpressaoPadrao(String strComprovante) {
		Map<String, String> cupons = buildComprovantesPorTipo(strComprovante);
		String cupomEstabelecimento = (String) cupons.get("cupomEstabelecimento");
		String cupomCliente = (String) cupons.get("cupomCliente");
		if (StringUtils.getEmptyAsNull(cupomEstabelecimento) == null) {
			cupomEstabelecimento = (String) cupons.get("cupomReduzido");
		}
		StringBuffer comprovantes = new StringBuffer();
		if (StringUtils.getEmptyAsNull(cupomEstabelecimento) != null) {
			comprovantes.append(cupomEstabelecimento);
		}
		if ((comprovantes.length() > 0) && (StringUtils.getEmptyAsNull(cupomCliente) != null)) {
			comprovantes.append("\n\n\n\n\n");
			comprovantes.append(cupomCliente);
		} else if (StringUtils.getEmptyAsNull(cupomCliente) != null) {
			comprovantes.append(cupomCliente);
		}

		return comprovantes.toString();
	}

	/**
	 * Parses the stored receipt JSON and flattens each of the three known arrays into trimmed
	 * text. Keys whose text is empty are left out, so callers test for a missing key rather than
	 * an empty value. Null or empty input yields an empty map.
	 */
	private static Map<String, String> buildComprovantesPorTipo(String strComprovante) {
		Map<String, String> cupons = new HashMap<String, String>();
		if (StringUtils.getEmptyAsNull(strComprovante) == null) {
			return cupons;
		}
		JsonObject json = JsonUtils.convertStringToJsonObject(strComprovante);
		String cupomEstabelecimento = StringUtils.trim(buildComprovante(json, "cupomEstabelecimento"));
		String cupomCliente = StringUtils.trim(buildComprovante(json, "cupomCliente"));
		String cupomReduzido = StringUtils.trim(buildComprovante(json, "cupomReduzido"));

		if (StringUtils.getEmptyAsNull(cupomEstabelecimento) != null) {
			cupons.put("cupomEstabelecimento", cupomEstabelecimento);
		}
		if (StringUtils.getEmptyAsNull(cupomCliente) != null) {
			cupons.put("cupomCliente", cupomCliente);
		}
		if (StringUtils.getEmptyAsNull(cupomReduzido) != null) {
			cupons.put("cupomReduzido", cupomReduzido);
		}
		return cupons;
	}
	
	/**
	 * Renders one receipt through the plain-text template at pathModelo. The coupon map from
	 * buildComprovantesPorTipo is the data given to AmbienteImpressaoComprovanteTEF, whose
	 * environment and macro listeners drive TextPlainProcessor. The listeners must be registered
	 * before run is called.
	 */
	private static String buildComprovantesParaImpressaoPorModelo(String pathModelo, String strComprovante) throws Exception {
		InputStream in = null;
		try {
			try {
				File arqMod = ArquivoModeloUtils.getFile(pathModelo);
				in = new FileInputStream(arqMod);
			} catch (Exception e) {
				// Any failure to locate or open the template is rethrown as
				// IllegalArgumentException naming the MODIMPCOMPTEF parameter, with the original
				// error kept as the cause.
				IllegalArgumentException error = new IllegalArgumentException("Não foi possível carregar o modelo para impressão de comprovantes TEF. "
						+ "Verifique o parâmetro MODIMPCOMPTEF.");
				error.initCause(e);
				throw error;
			}
			Map<String, Object> dadosComprovante = new HashMap<String, Object>();
			dadosComprovante.putAll(buildComprovantesPorTipo(strComprovante));
			TextPlainProcessor txtProcessor = TextPlainProcessor.newInstance(in);
			AmbienteImpressaoComprovanteTEF ambImp = AmbienteImpressaoComprovanteTEF.build(dadosComprovante);
			EnvironmentProcessor enviroment = ambImp.getEnvironment();
			Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = ambImp.getMacroEventLisneters();
			txtProcessor.addAllMacroIterateEventListener(macroEventListeners);
			TextPlainProcessor.TextPlainResult txtResult = txtProcessor.run(enviroment);
			return txtResult.getDocument();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}
	/**
	 * @param source
	 *            Resultado que vem do CTFClient
	 * @return {"cupomReduzido": [{"linha": "linha 1"},{"linha": "linha 2"}]}
	 */
	public static String buildComprovantes(String source) {
		// Reduces the full CTFClient result to a JSON object holding only those of the
		// cupomEstabelecimento, cupomCliente and cupomReduzido arrays that are present; all other
		// keys are dropped. Gson's getAsJsonArray casts, so one of these keys holding a non-array
		// value raises ClassCastException. Null or empty input returns null, which leaves
		// COMPROVANTE empty on the TEF row.
		if (StringUtils.getEmptyAsNull(source) == null) {
			return null;
		}
		JsonObject json = JsonUtils.convertStringToJsonObject(source);
		JsonArray cupomEstabelecimento = json.getAsJsonArray("cupomEstabelecimento");
		JsonArray cupomCliente = json.getAsJsonArray("cupomCliente");
		JsonArray cupomReduzido = json.getAsJsonArray("cupomReduzido");
		JsonObject cupons = new JsonObject();
		if (cupomEstabelecimento != null) {
			cupons.add("cupomEstabelecimento", cupomEstabelecimento);
		}
		if (cupomCliente != null) {
			cupons.add("cupomCliente", cupomCliente);
		}
		if (cupomReduzido != null) {
			cupons.add("cupomReduzido", cupomReduzido);
		}
		return cupons.toString();
	}

	/**
	 * Joins the 'linha' string of each object in the named array with newlines, so [{linha:
	 * A},{linha: B}] gives 'A\nB'. Non-object items and objects without 'linha' are skipped, but
	 * the newline after the previous line has already been added, which is why callers trim the
	 * result. A missing array or a null json gives an empty string.
	 */
	private static String buildComprovante(JsonObject json, String compName) {
		StringBuffer comprovante = new StringBuffer();
		if (json != null) {
			JsonArray cupomElem = json.getAsJsonArray(compName);
			if (cupomElem != null) {
				Iterator<JsonElement> it = cupomElem.iterator();
				while (it.hasNext()) {
					JsonElement linha = (JsonElement) it.next();
					if (linha.isJsonObject()) {
						JsonElement textoElem = linha.getAsJsonObject().get("linha");
						if (textoElem != null) {
							comprovante.append(textoElem.getAsString());
							if (it.hasNext()) {
								comprovante.append("\n");
							}
						}
					}
				}
			}
		}
		return comprovante.toString();
	}

	/**
	 * Single-transaction wrapper: puts the receipt into a map keyed by its NSU and splits it as
	 * the map variant does.
	 */
	public static Map<String, RecebimentoComCartaoHelper.DadosRecebimento> gerarTEFPorDadosRecebimento(EntityFacade dwfFacade, DadosRecebimento recebimento, DynamicVO finVO) throws Exception {
		Map<String, DadosRecebimento> recebimentos = new HashMap<String, RecebimentoComCartaoHelper.DadosRecebimento>();
		recebimentos.put(recebimento.getNumNsu(), recebimento);
		return gerarTEFPorDadosRecebimento(dwfFacade, recebimentos, finVO);
	}
	
	/**
	 * Splits each card transaction into one DadosRecebimento per installment, each with a value,
	 * an administrator fee, a due date and an installment number, keyed by NSU + '_' + that number
	 * (for example '123_2'). Operations whose receipt carries the schedule read it from the
	 * merchant receipt; other multi-installment sales divide the value evenly; single-installment
	 * sales produce one entry.
	 */
	public static Map<String, RecebimentoComCartaoHelper.DadosRecebimento> gerarTEFPorDadosRecebimento(EntityFacade dwfFacade, Map<String, DadosRecebimento> recebimentos, DynamicVO finVO) throws Exception {
		Map<String, DadosRecebimento> tefs = new HashMap<String, DadosRecebimento>();
		
		Iterator<Map.Entry<String, DadosRecebimento>> it = recebimentos.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DadosRecebimento> entry = it.next();
			DadosRecebimento recebimento = entry.getValue();
			
			// Pre-dated and installment debit operations take their amounts and dates from the
			// receipt text. That text must contain a merchant copy, otherwise the whole split
			// fails.
			if (buscaInfoComprovante(recebimento.getOperacaoAsInt())) {
				Map<String, String> comprovantes = buildComprovantesPorTipo(recebimento.getComprovantes());
				if (comprovantes.isEmpty() || comprovantes.get("cupomEstabelecimento") == null) {
					throw new Exception("Não foi possível extrair os dados do comprovante para gerar o(s) financeiro(s). Operação auttar "+ recebimento.getOperacao());
				}
				
				ExtratorDadosComprovante extrator = new ExtratorDadosComprovante(comprovantes.get("cupomEstabelecimento"), recebimento.getOperacaoAsInt());
				extrator.extrair();
				
				// Only the installment debit operations fill PARCELAS, already sorted by due date,
				// so the installment numbers follow due-date order.
				Collection<Parcela> parcelas = (Collection<Parcela>) extrator.get("PARCELAS");
				if ((parcelas != null) && (!parcelas.isEmpty())) {
					int i = 1;
					
					for (Parcela parcela : parcelas) {
						DadosRecebimento tef = recebimento.buildClone();
						tef.setVlrTransacao(parcela.getValor());
						tef.setVlrTaxa(calcularTaxaAdministradora(dwfFacade, tef.getCodTipTit(), parcela.getValor()));
						tef.setDtVencimento(parcela.getVencimento());
						tef.setDesdobramento(BigDecimal.valueOf(i++));
						tefs.put(tef.getNumNsu() + "_" + tef.getDesdobramento(), tef);
					}
				} else {
					// Without an installment table (pre-dated debit), the due date comes from the
					// receipt's DEBITO EM field; getTimestamp raises IllegalStateException when
					// that text cannot be parsed.
					Timestamp dtVencimento = extrator.getTimestamp("DEBITO_EM");
					
					DadosRecebimento tef = recebimento.buildClone();
					tef.setDesdobramento(BigDecimal.ONE);
					tef.setVlrTaxa(calcularTaxaAdministradora(dwfFacade, tef.getCodTipTit(), tef.getVlrTransacao()));
					if (dtVencimento != null) {
						tef.setDtVencimento(dtVencimento);
					} else {
						// With no date from the receipt, the due date is derived from the title
						// type, as it is for a plain sale.
						tef.setDtVencimento(calcularDtVencimento(dwfFacade, finVO.asBigDecimal("CODPARC"), tef.getCodTipTit(), recebimento.getDtTransacao()));
					}
					tefs.put(tef.getNumNsu() + "_" + tef.getDesdobramento(), tef);
				}
			} else if (recebimento.getQtdParcelas().intValue() > 1) {
				// Even split rounded to two decimal places, with the rounding remainder added to
				// the last installment. For example, 100.00 over 3 gives 33.33, 33.33 and 33.34,
				// because 100.00 minus three times 33.33 leaves 0.01.
				BigDecimal vlrTransacaoPorParcela = BigDecimalUtil.getRounded(recebimento.getVlrTransacao().divide(recebimento.getQtdParcelas(), BigDecimalUtil.MATH_CTX), 2);
				BigDecimal vlrDif = recebimento.getVlrTransacao();
				Timestamp dtBase = recebimento.getDtTransacao();
				
				for (int i = 1; i <= recebimento.getQtdParcelas().intValue(); i++) {
					vlrDif = vlrDif.subtract(vlrTransacaoPorParcela, BigDecimalUtil.MATH_CTX);
					DadosRecebimento tef = recebimento.buildClone();
					// Each due date is computed from the previous installment's due date, not from
					// the sale date, so the title type's rule spaces the installments one after
					// another.
					dtBase = calcularDtVencimento(dwfFacade, finVO.asBigDecimal("CODPARC"), tef.getCodTipTit(), dtBase);
					
					tef.setVlrTransacao(vlrTransacaoPorParcela);
					// The fee is computed on the even share before the remainder is added, so in
					// the example above the last installment's fee is based on 33.33, not 33.34.
					tef.setVlrTaxa(calcularTaxaAdministradora(dwfFacade, tef.getCodTipTit(), vlrTransacaoPorParcela));
					tef.setDesdobramento(BigDecimal.valueOf(i));
					tef.setDtVencimento(dtBase);
					if ((i == recebimento.getQtdParcelas().intValue()) && (vlrDif.doubleValue() != 0)) {
						tef.setVlrTransacao(BigDecimalUtil.getRounded(tef.getVlrTransacao().add(vlrDif, BigDecimalUtil.MATH_CTX), 2));
					}
					tefs.put(tef.getNumNsu() + "_" + tef.getDesdobramento(), tef);
				}
			} else {
				// One installment: the full value, installment number 1, and a due date from the
				// title type starting at the transaction date.
				DadosRecebimento tef = recebimento.buildClone();
				tef.setVlrTaxa(calcularTaxaAdministradora(dwfFacade, tef.getCodTipTit(), tef.getVlrTransacao()));
				tef.setDesdobramento(BigDecimal.ONE);
				tef.setDtVencimento(calcularDtVencimento(dwfFacade, finVO.asBigDecimal("CODPARC"), tef.getCodTipTit(), recebimento.getDtTransacao()));
				tefs.put(tef.getNumNsu() + "_" + tef.getDesdobramento(), tef);
			}
		}
		// Every branch above adds at least one entry, so this fires only for an empty input map.
		if (tefs.isEmpty()) {
			throw new Exception("Não foi possível gerar a(s) parcela(s) referente ao recebimento com cartão.");
		}
		return tefs;
	}
	
	/**
	 * True for the operations whose schedule and due dates are read from the receipt rather than
	 * computed.
	 */
	private static boolean buscaInfoComprovante(int operacao) {
		switch (operacao) {
			case DEBITO_PREDATADO :
			case DEBITO_PARCELADO :
			case DEBITO_PARCELADO_PARCELA_VISTA: {
				return true;
			}
			default: {
				return false;
			}
		}
	}
	
	/**
	 * Due date from the TipoTitulo row. With DIAVENC > 0 and TIPVENC F, the date moves to that day
	 * of the month, one month later for credit: from day 20 with DIAVENC 10, credit gives day 10
	 * of the next month. Debit gives day 10 of the same month, which falls before the base date,
	 * so the base date is kept. Other TIPVENC values add DIAVENC days. With DIAVENC 0, debit adds
	 * 1 day, credit adds 30, and other operations add nothing. The result then moves past weekends
	 * and holidays.
	 */
	private static Timestamp calcularDtVencimento(EntityFacade dwfFacade, BigDecimal codParc, BigDecimal codTipTit, Timestamp dtBase) throws Exception {		 
		DynamicVO tipTitVO = buscarTipoTitulo(dwfFacade, codTipTit);
		int diaVencimento = tipTitVO.asInt("DIAVENC");
		boolean diaFixo = "F".equals(tipTitVO.asString("TIPVENC"));
		// OPERACAOCTF must hold a number; Integer.valueOf throws NumberFormatException for a null
		// or non-numeric value, which aborts the split.
		int operacaoTEF = Integer.valueOf(tipTitVO.asString("OPERACAOCTF")).intValue();
		boolean ehDebito = isDebito(operacaoTEF);
		boolean ehCredito = isCredito(operacaoTEF);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(dtBase.getTime());
		if (diaVencimento > 0) {
		    if (diaFixo) {
				if (ehCredito) {
					c.add(Calendar.MONTH, 1);
				}
				setMaxMinDay(c, diaVencimento);
			} else {
				c.add(Calendar.DAY_OF_MONTH, diaVencimento);
			}
			Timestamp dtVenc = new Timestamp(c.getTimeInMillis());
			if (dtVenc.before(dtBase)) {
				c.setTimeInMillis(dtBase.getTime());
			}
		} else {
			if (ehDebito) {
				c.add(Calendar.DAY_OF_MONTH, 1);
			} else if (ehCredito) {
				c.add(Calendar.DAY_OF_MONTH, 30);
			} 
		}

		// Advances one day at a time until the date is neither a weekend nor a holiday for this
		// partner; a Saturday result lands on Monday unless that Monday is a holiday.
		while (!isDiaUtil(c, codParc)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}

		return new Timestamp(c.getTimeInMillis());
	}

	/**
	 * Debit group, used by calcularDtVencimento to choose the +1 day default and to skip the extra
	 * month for fixed due days.
	 */
	private static boolean isDebito(int operacao) {
		switch (operacao) {
			case DEBITO :
			case DEBITO_PREDATADO :
			case DEBITO_PARCELADO :
			case DEBITO_PARCELADO_PARCELA_VISTA :
			case DEBITO_VOUCHER : {
				return true;
			}
			default: {
				return false;
			}
		}
	}
	
	/**
	 * Credit group: +30 days by default, and one month ahead before a fixed due day is applied.
	 */
	private static boolean isCredito(int operacao) {
		switch (operacao) {
			case CREDITO_A_VISTA :
			case CREDITO_PARCELADO_LOGISTA :
			case CREDITO_PARCELADO_ADMINISTRADORA : {
				return true;
			}
			default: {
				return false;
			}
		}
	}
	
	/**
	 * Business-day test combining TimeUtils.isWeekend with FeriadoUtil.isFeriado; the partner code
	 * is passed on to the holiday lookup.
	 */
	private static boolean isDiaUtil(Calendar cal, BigDecimal codParc) throws Exception {
		Timestamp dtVencimento = new Timestamp(cal.getTimeInMillis());
		return !TimeUtils.isWeekend(cal.getTimeInMillis()) && !FeriadoUtil.isFeriado("N", dtVencimento, codParc, null);
	}
	
	/**
	 * Sets the day of the month, clamped to that month's actual range: day 31 becomes 30 in a
	 * 30-day month and 28 in a 28-day February.
	 */
	private static void setMaxMinDay(Calendar c, int diaVencimento) {
		int maxDayOfMoth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int minDayOfMoth = c.getActualMinimum(Calendar.DAY_OF_MONTH);
		
		if (diaVencimento > maxDayOfMoth) {
			diaVencimento = maxDayOfMoth;
		}
		if (diaVencimento < minDayOfMoth) {
			diaVencimento = minDayOfMoth;
		}
		
		c.set(Calendar.DAY_OF_MONTH, diaVencimento);
	}
	
	/**
	 * Administrator fee = value × CARTAOTAXA / 100, rounded to two decimal places; 200.00 at a
	 * rate of 2.5 gives 5.00. A missing rate counts as zero and gives a zero fee.
	 */
	private static BigDecimal calcularTaxaAdministradora(EntityFacade dwfFacade, BigDecimal codTipTit, BigDecimal vlrTransacao) throws Exception {
		DynamicVO tipoTituloVO = buscarTipoTitulo(dwfFacade, codTipTit);
		BigDecimal taxa = tipoTituloVO.asBigDecimalOrZero("CARTAOTAXA");
		return BigDecimalUtil.getRounded(vlrTransacao.multiply(taxa).divide(new BigDecimal(100)), 2);
	}
	
	/**
	 * True when the title type's FASTBAIXA column is S; the row is read through the same session
	 * cache.
	 */
	public static boolean isBaixaAutomatica(EntityFacade dwfFacade, BigDecimal codTipTit) throws Exception {
		DynamicVO tipoTituloVO = buscarTipoTitulo(dwfFacade, codTipTit);
		return "S".equals(tipoTituloVO.asString("FASTBAIXA"));
	}
	
	/**
	 * Loads a TipoTitulo row once per JapeSession and code, then reuses it, so later changes to
	 * that row in the same session are not seen here. The cache key embeds the class name and the
	 * code to keep it apart from other session properties.
	 */
	private static DynamicVO buscarTipoTitulo(EntityFacade dwfFacade, BigDecimal codTipTit) throws Exception {
		String cacheKey = RecebimentoComCartaoHelper.class.getName() + ":buscarTipoTitulo_cache@" + codTipTit;
		DynamicVO tipTitVO = (DynamicVO) JapeSession.getProperty(cacheKey);
		if (tipTitVO == null) {
			tipTitVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoTitulo", new Object[] { codTipTit });
			JapeSession.putProperty(cacheKey, tipTitVO);
		}
		return tipTitVO;
	}	
	
	/**
	 * Logs a cancellation or an undo to the NSU's log file. An undo logs only the solicitation
	 * request and response; a cancellation also logs the confirmation exchange.
	 */
	public static void logCancelamento(DadosRecebimento recebimento) throws Exception{
		StringBuffer buf = new StringBuffer();
		if (recebimento.isDesfazimento()) {
			buf.append("----------- Solicitação do desfazimento -----------").append("\n");
		} else {
			buf.append("----------- Solicitação do cancelamento -----------").append("\n");
		}
		buf.append("Request: ");
		buf.append(StringUtils.getNullAsEmpty(recebimento.getRequisicaoSolicitacao())).append("\n");
		buf.append("Response: ");
		buf.append(StringUtils.getNullAsEmpty(recebimento.getRetornoSolicitacao())).append("\n");
		if (!recebimento.isDesfazimento()) {
			buf.append("----------- Confirmação do cancelamento -----------").append("\n");
			buf.append("Request: ");
			buf.append(StringUtils.getNullAsEmpty(recebimento.getRequisicaoConfirmacao())).append("\n");
			buf.append("Response: ");
			buf.append(StringUtils.getNullAsEmpty(recebimento.getRetornoConfirmacao())).append("\n");
		}
		
		// Log files are named by the NSU without leading zeros, so 000123 and 123 share one file.
		log(recebimento.getNumNsuNotLeftPadZero(), buf.toString());
	}
	
	/**
	 * Logs either the confirmation exchange (confirmando true, as confirmarRecebimento calls it)
	 * or the initial solicitation exchange.
	 */
	public static void logRecebimento(DadosRecebimento recebimento, boolean confirmando) throws Exception {
		StringBuffer buf = new StringBuffer();
		if (confirmando) {
			buf.append("----------- Confirmação da transação -----------").append("\n");
			buf.append("Request: ");
			buf.append(StringUtils.getNullAsEmpty(recebimento.getRequisicaoConfirmacao())).append("\n");
			buf.append("Response: ");
			buf.append(StringUtils.getNullAsEmpty(recebimento.getRetornoConfirmacao())).append("\n");
		} else {
			buf.append("----------- Solicitação da transação -----------").append("\n");
			buf.append("Request: ");
			buf.append(StringUtils.getNullAsEmpty(recebimento.getRequisicaoSolicitacao())).append("\n");
			buf.append("Response: ");
			buf.append(StringUtils.getNullAsEmpty(recebimento.getRetornoSolicitacao())).append("\n");
		}
		
		log(recebimento.getNumNsuNotLeftPadZero(), buf.toString());
	}
	
	/**
	 * Appends content to <nsu>.txt in the log folder, after first deleting any file there older
	 * than the configured number of retention days. Exceptions, including a rejected NSU, are
	 * caught and printed to standard output together with the content, so they do not reach the
	 * caller.
	 */
	private static void log(String numNsu, String content) throws Exception {
		FileWriter writer = null;
		try {
			int diasParaLogTransacaoCTFClient = MGECoreParameter.getParameterAsInt("mgefin.dias.para.armazerar.log.transacao.ctfclient");
			File logFolder = new File(SWRepositoryUtils.getBaseFolder(), LOG_PATH);
			if (logFolder.exists()) {
				Calendar cal = Calendar.getInstance();
				// Cutoff is now minus the retention days: with 30, each write removes files last
				// modified more than 30 days ago.
				cal.add(Calendar.DAY_OF_MONTH, BigDecimal.valueOf(diasParaLogTransacaoCTFClient).negate().intValue());
				for (File f : logFolder.listFiles()) {
					if (f.lastModified() < cal.getTime().getTime()) {
						f.delete();
					}
				}
			} else {
				logFolder.mkdirs();
			}
			
			StringBuffer fileName = new StringBuffer();
			fileName.append(numNsu).append(".txt");
			
			File logFile = new File(logFolder, fileName.toString());
			// Resolves the canonical path and refuses any name whose parent is not the log folder
			// itself, such as an NSU containing path separators or '..'.
			File parentFolder = logFile.getCanonicalFile().getParentFile();
			if (parentFolder == null || !parentFolder.equals(logFolder.getCanonicalFile())) {
				throw new IllegalArgumentException("NSU inválido para o nome do arquivo de log: " + numNsu);
			}
			
			// Opened in append mode, so the solicitation, confirmation and cancellation entries
			// for one NSU build up in the same file.
			writer  = new FileWriter(logFile, true);
			writer.append(content);
		} catch (Exception e) {
			System.out.println("[RecebimentoComCartaoHelper] Erro ao gravar log da transação (CTFClient). Veja o erro: ");
			e.printStackTrace();
			System.out.println("Log: " + content);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					//Ignore!
				}
			}
		}
	}
	
	/**
	 * Builds a DadosRecebimento from one transaction element of the CTFClient response. NSUCTF is
	 * stored as received, and buildComprovantes reduces the receipt taken from RETORNO. The
	 * Financeiro number, installment number, fee and due date are left unset here;
	 * gerarTEFPorDadosRecebimento fills them per installment.
	 */
	public static DadosRecebimento buildDadosRecebimento(Element elem, BigDecimal userID) throws Exception {
        String dtTransacao = XMLUtils.getContentChildAsString(elem, "DTTRANSACAO");
        String vlrTransacao = XMLUtils.getContentChildAsString(elem, "VLRTRANSACAO");
        String qtdParcelas = XMLUtils.getContentChildAsString(elem, "QTDPARCELAS");
        String codTipTit = XMLUtils.getContentChildAsString(elem, "CODTIPTIT");
        String retorno = XMLUtils.getContentChildAsString(elem, "RETORNO");
        
        DadosRecebimento recebimento = new DadosRecebimento();
        recebimento.setOperacao(XMLUtils.getContentChildAsString(elem, "OPERACAO"));
        recebimento.setAutorizacao(XMLUtils.getContentChildAsString(elem, "CODAPROVACAO"));
        recebimento.setBandeira(XMLUtils.getContentChildAsString(elem, "BANDEIRA"));
        recebimento.setDtTransacao(TimeUtils.buildTimestamp(dtTransacao));
        recebimento.setNumNsu(XMLUtils.getContentChildAsString(elem, "NSUCTF"));
        recebimento.setRede(XMLUtils.getContentChildAsString(elem, "REDEADQUITENTE"));
        recebimento.setVlrTransacao(BigDecimalUtil.valueOf(vlrTransacao));
        // QTDPARCELAS drives the even-split branch of gerarTEFPorDadosRecebimento when the
        // operation's schedule is not read from the receipt.
        recebimento.setQtdParcelas(BigDecimalUtil.valueOf(qtdParcelas));
        recebimento.setCodTipTit(BigDecimalUtil.valueOf(codTipTit));
        recebimento.setRequisicaoSolicitacao(XMLUtils.getContentChildAsString(elem, "REQUISICAO"));
        recebimento.setRetornoSolicitacao(retorno);
        recebimento.setRequisicaoConfirmacao(XMLUtils.getContentChildAsString(elem, "REQUISICAOCONFIRMACAO"));
        recebimento.setRetornoConfirmacao(XMLUtils.getContentChildAsString(elem, "RETORNOCONFIRMACAO"));
        recebimento.setComprovantes(RecebimentoComCartaoHelper.buildComprovantes(retorno));
        recebimento.setCodUsu(userID);
        
        return recebimento;
	}
	
	/**
	 * Mutable carrier for one card transaction or, after splitting, one installment of it,
	 * together with the raw request and response texts used for logging.
	 */
	public static class DadosRecebimento {

		private BigDecimal nuFin;
		private BigDecimal nuReneg;
		private BigDecimal nuAcerto;
		private BigDecimal codUsu;
		private BigDecimal codTipTit;
		private BigDecimal desdobramento;
		private String operacao;
		private BigDecimal qtdParcelas;
		private String numNsu;
		private BigDecimal vlrTransacao;
		private BigDecimal vlrTaxa;
		private Timestamp dtTransacao;
		private Timestamp dtVencimento;
		private String autorizacao;
		private String rede;
		private String bandeira;
		private String comprovantes;
		private String requisicaoSolicitacao;
		private String retornoSolicitacao;
		private String requisicaoConfirmacao;
		private String retornoConfirmacao;		
		private boolean desfazimento;
		
		public DadosRecebimento() {
			super();
		}

		/**
		 * Field-by-field copy. The Timestamp fields are shared with the source rather than copied;
		 * the other fields hold immutable types.
		 */
		public DadosRecebimento buildClone() {
			DadosRecebimento clone = new DadosRecebimento();
			clone.nuFin = nuFin;
			clone.nuReneg = nuReneg;
			clone.nuAcerto = nuAcerto;
			clone.codUsu = codUsu;
			clone.codTipTit = codTipTit;
			clone.desdobramento = desdobramento;
			clone.operacao = operacao;
			clone.qtdParcelas = qtdParcelas;
			clone.numNsu = numNsu;
			clone.vlrTransacao = vlrTransacao;
			clone.vlrTaxa = vlrTaxa;
			clone.dtTransacao = dtTransacao;
			clone.dtVencimento = dtVencimento;
			clone.autorizacao = autorizacao;
			clone.rede = rede;
			clone.bandeira = bandeira;
			clone.comprovantes = comprovantes;
			clone.requisicaoSolicitacao = requisicaoSolicitacao;
			clone.retornoSolicitacao = retornoSolicitacao;
			clone.requisicaoConfirmacao = requisicaoConfirmacao;
			clone.retornoConfirmacao = retornoConfirmacao;
			clone.desfazimento = desfazimento;
			return clone;
		}
		
		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public BigDecimal getNuReneg() {
			return nuReneg;
		}

		public void setNuReneg(BigDecimal nuReneg) {
			this.nuReneg = nuReneg;
		}

		public BigDecimal getNuAcerto() {
			return nuAcerto;
		}

		public void setNuAcerto(BigDecimal nuAcerto) {
			this.nuAcerto = nuAcerto;
		}

		public BigDecimal getCodUsu() {
			return codUsu;
		}

		public void setCodUsu(BigDecimal codUsu) {
			this.codUsu = codUsu;
		}
		
		public BigDecimal getCodTipTit() {
			return codTipTit;
		}

		public void setCodTipTit(BigDecimal codTipTit) {
			this.codTipTit = codTipTit;
		}

		public BigDecimal getDesdobramento() {
			return desdobramento;
		}

		public void setDesdobramento(BigDecimal desdobramento) {
			this.desdobramento = desdobramento;
		}

		/**
		 * Operation code as an int: 0 when operacao is null, empty or not numeric. 0 matches no
		 * operation constant, so gerarTEFPorDadosRecebimento computes its installments instead of
		 * reading the receipt.
		 */
		public int getOperacaoAsInt() {
			try {
				return Integer.parseInt(StringUtils.getEmptyAsNull(operacao));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		
		public String getOperacao() {
			return operacao;
		}

		public void setOperacao(String operacao) {
			this.operacao = operacao;
		}

		public BigDecimal getQtdParcelas() {
			return qtdParcelas;
		}

		public void setQtdParcelas(BigDecimal qtdParcelas) {
			this.qtdParcelas = qtdParcelas;
		}
		
		/**
		 * NSU passed through StringUtils.padl with width 15 and '0'; this is the form compared
		 * with TEF.NUMNSU in confirmarRecebimento.
		 */
		public String getNumNsuLeftPadZero() {
			return numNsu != null ? StringUtils.padl(numNsu, 15, '0') : null;
		}
		
		//Remove os zeros à esquerda do NSU.
		public String getNumNsuNotLeftPadZero() {
			// replaceFirst with '0*' strips the leading run of zeros, so '000123' gives '123'.
			return numNsu != null  ? numNsu.replaceFirst("0*", "") : null;
		}
		
		public String getNumNsu() {
			return numNsu;
		}

		public void setNumNsu(String numNsu) {
			this.numNsu = numNsu;
		}

		public BigDecimal getVlrTransacao() {
			return vlrTransacao;
		}

		public void setVlrTransacao(BigDecimal vlrTransacao) {
			this.vlrTransacao = vlrTransacao;
		}

		public BigDecimal getVlrTaxa() {
			return vlrTaxa;
		}

		public void setVlrTaxa(BigDecimal vlrTaxa) {
			this.vlrTaxa = vlrTaxa;
		}

		public Timestamp getDtTransacao() {
			return dtTransacao;
		}

		public void setDtTransacao(Timestamp dtTransacao) {
			this.dtTransacao = dtTransacao;
		}

		public Timestamp getDtVencimento() {
			return dtVencimento;
		}

		public void setDtVencimento(Timestamp dtVencimento) {
			this.dtVencimento = dtVencimento;
		}

		public String getAutorizacao() {
			return autorizacao;
		}

		public void setAutorizacao(String autorizacao) {
			this.autorizacao = autorizacao;
		}

		public String getRede() {
			return rede;
		}

		public void setRede(String rede) {
			this.rede = rede;
		}

		public String getBandeira() {
			return bandeira;
		}

		public void setBandeira(String bandeira) {
			this.bandeira = bandeira;
		}

		public String getComprovantes() {
			return comprovantes;
		}

		public void setComprovantes(String comprovantes) {
			this.comprovantes = comprovantes;
		}

		public String getRequisicaoSolicitacao() {
			return requisicaoSolicitacao;
		}

		public void setRequisicaoSolicitacao(String requisicaoSolicitacao) {
			this.requisicaoSolicitacao = requisicaoSolicitacao;
		}

		public String getRetornoSolicitacao() {
			return retornoSolicitacao;
		}

		public void setRetornoSolicitacao(String retornoSolicitacao) {
			this.retornoSolicitacao = retornoSolicitacao;
		}

		public String getRequisicaoConfirmacao() {
			return requisicaoConfirmacao;
		}

		public void setRequisicaoConfirmacao(String requisicaoConfirmacao) {
			this.requisicaoConfirmacao = requisicaoConfirmacao;
		}

		public String getRetornoConfirmacao() {
			return retornoConfirmacao;
		}

		public void setRetornoConfirmacao(String retornoConfirmacao) {
			this.retornoConfirmacao = retornoConfirmacao;
		}

		public boolean isDesfazimento() {
			return desfazimento;
		}

		public void setDesfazimento(boolean desfazimento) {
			this.desfazimento = desfazimento;
		}
	}
	
	/**
	 * Parses the merchant receipt text into named fields and, for installment debit operations, a
	 * sorted list of installments. Call extrair before reading any value; the getters only read
	 * the map that extrair fills.
	 */
	public static class ExtratorDadosComprovante {
		
		/**
		 * Per-instance formatter for the dd/MM/yyyy dates in installment lines and in the DEBITO
		 * EM field; SimpleDateFormat holds parsing state, so each extractor has its own.
		 */
		private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		private Map<String, Object> dadosComprovante;
		private String comprovante;
		private int operacao;
		
		public ExtratorDadosComprovante(String comprovante, int operacao) {
			super();
			this.comprovante = comprovante;
			this.operacao = operacao;
			this.dadosComprovante = new HashMap<String, Object>();
		}
		
		public Object get(String nomeCampo) {
			return dadosComprovante.get(nomeCampo);
		}
		
		public String getString(String nomeCampo) {
			return (String) get(nomeCampo);
		}
		
		/**
		 * Number parsed by buildBigDecimal; null when the field was not found.
		 */
		public BigDecimal getBigDecimal(String nomeCampo) {
			String value = getString(nomeCampo);
			return buildBigDecimal(value);
		}
		
		public BigDecimal getBigDecimalOrZero(String nomeCampo) {
			return BigDecimalUtil.getValueOrZero(getBigDecimal(nomeCampo));
		}
		
		/**
		 * A missing field gives 0; for example, a receipt without NUMERO DE PARCELAS yields 0, and
		 * extrairParcelas then reads no installments.
		 */
		public int getInt(String nomeCampo) {
			return BigDecimalUtil.getValueOrZero(getBigDecimal(nomeCampo)).intValue();
		}
		
		/**
		 * Parses dd/MM/yyyy; a parsing failure is rethrown unchecked as IllegalStateException with
		 * the cause attached.
		 */
		public Timestamp getTimestamp(String nomeCampo) {
			try {
				return buildTimestamp(getString(nomeCampo));
			} catch (Exception ex) {
				IllegalStateException error = new IllegalStateException();
				error.initCause(ex);
				throw error;
			}
		}
		
		/**
		 * Iterates over a snapshot of the extracted fields, so the map itself cannot be changed
		 * through the iterator.
		 */
		public Iterator<Map.Entry<String, Object>> iterator() {
			Map<String, Object> clone = new HashMap<String, Object>(dadosComprovante);
			return clone.entrySet().iterator();
		}
		
		/**
		 * Clears earlier results and extracts again. The six non-installment operations read only
		 * labelled fields; the two installment debit operations also read the installment table;
		 * any other code, including 0, throws.
		 */
		public void extrair() throws Exception {
			dadosComprovante.clear();
			
			switch (operacao) {
				case DEBITO :
				case DEBITO_PREDATADO :
				case DEBITO_VOUCHER :
				case CREDITO_A_VISTA :
				case CREDITO_PARCELADO_LOGISTA :
				case CREDITO_PARCELADO_ADMINISTRADORA :{
					extrairCampos();
					break;
				}
				case DEBITO_PARCELADO :
				case DEBITO_PARCELADO_PARCELA_VISTA :{
					extrairCampos();
					extrairParcelas();
					break;
				}
				default: {	
					throw new Exception("Tipo de operação não implementada.");
				}
			}
			
		}
		
		/**
		 * Scans the whole receipt for label/value pairs; a label that appears more than once keeps
		 * its last value.
		 */
		private void extrairCampos() {
			Matcher mComp = DADOS_PATTERN.matcher(comprovante);
			while (mComp.find()) {
				String nomeCampo = StringUtils.getNullAsEmpty((String) mComp.group(1));
				String valorCampo = StringUtils.getEmptyAsNull((String) mComp.group(2));
				
				Matcher mEspacoBranco = ESPACO_PATTERN.matcher(nomeCampo);
				nomeCampo = mEspacoBranco.replaceAll("_");
				dadosComprovante.put(nomeCampo, valorCampo);
			}
		}
		
		/**
		 * After each table header line, reads up to NUMERO_DE_PARCELAS following lines as
		 * installments. A following line that does not match still uses up one of those slots, so
		 * a blank line inside the table shortens it. When the count is missing (0), nothing is
		 * read.
		 */
		private void extrairParcelas() throws Exception {
			Collection<Parcela> parcelas = new ArrayList<Parcela>();
			int numParcelas = getInt("NUMERO_DE_PARCELAS");
			Collection<String> linhas = Arrays.asList(comprovante.split("\n"));
			Iterator<String> it = linhas.iterator();
			
			while (it.hasNext()) {
				String linha = (String) it.next();
				Matcher m = PARCELAS_PATTERN.matcher(linha);
				if (m.find()) {
					int i = 0;
					while ((i++ < numParcelas) && (it.hasNext())) {
						String parcela = (String) it.next();
						m = PARCELA_PATTERN.matcher(parcela);
						if (m.find()) {
							String valor = (String) StringUtils.getNullAsEmpty(m.group(1));
							String vencimento = (String) StringUtils.getEmptyAsNull(m.group(2));
							// An amount such as '1.234,56' is parsed by buildBigDecimal; the date
							// text is dd/MM/yyyy, and a bad date aborts extraction with
							// ParseException.
							parcelas.add(new Parcela(buildBigDecimal(valor), buildTimestamp(vencimento)));
						}
					}
				}
			}
			// Sorted by due date in ascending order, so the installment numbers assigned later
			// follow the schedule even if the receipt lists the lines out of order.
			Collections.sort((List<Parcela>)parcelas, new Comparator<Parcela>() {
	    			@Override
	    			public int compare(final Parcela parcela1, final Parcela parcela2) {
	    				return parcela1.getVencimento().compareTo(parcela2.getVencimento());
	    			}
	    	}); 
			dadosComprovante.put("PARCELAS", parcelas);
		}
		
		private Timestamp buildTimestamp(String text) throws Exception {
			return new Timestamp(sdf.parse(text).getTime());
		}
		
		/**
		 * First tries BigDecimalUtil.valueOf on the text as it is. If that throws
		 * NumberFormatException, it treats '.' as the thousands separator and ',' as the decimal
		 * separator, so '1.234,56' becomes '1234.56'. Null gives null.
		 */
		private BigDecimal buildBigDecimal(String value) {
			BigDecimal newValue = null;
			if (value != null) {
				try {
					newValue = BigDecimalUtil.valueOf(value);	
				} catch (NumberFormatException e) {
					newValue = BigDecimalUtil.valueOf(value.replace(".", "").replace(",", "."));
				}
			}
			return newValue;
		}
	}
	
	/**
	 * Immutable pair of an installment amount and its due date, read from the receipt.
	 */
	static class Parcela {

		private BigDecimal valor;
		private Timestamp vencimento;

		public Parcela(BigDecimal valor, Timestamp vencimento) {
			super();
			this.valor = valor;
			this.vencimento = vencimento;
		}
		
		public BigDecimal getValor() {
			return valor;
		}
		
		public Timestamp getVencimento() {
			return vencimento;
		}
	}
	
}
