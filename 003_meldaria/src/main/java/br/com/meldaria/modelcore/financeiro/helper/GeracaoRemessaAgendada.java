/*
 * Generates a bank remittance file for one schedule record and publishes it. executarAgendamento
 * builds a criteria expression over the "ViewFinanceiroEDI" entity from the record's flags,
 * title-filter JSON, relative date window and saved personalized filter. It passes the compiled
 * criteria with the layout and account settings to GeracaoRemessaHelper.gerarArquivoRemessa.
 * Afterwards it stamps the schedule's last generation time, records a history row with the
 * returned totals, and copies the generated file into a folder under the repository base folder.
 * The "?" placeholders in criteriaExp and the values in criteriaParams are built in step, so each
 * placeholder's value must be added in the same order it is appended.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;

import org.jdom.Element;

public class GeracaoRemessaAgendada {

	/**
	 * Prefix of the personalized-filter resource id; the schedule's CODIGO is appended to it, so
	 * each schedule has its own saved filter.
	 */
	private static final String RESOURCEID_FILTRO_VIEW_FINANCEIRO = "br.com.meldaria.mgefin.agendador.geracao.remessa.bancaria.filterViewFinanceiro";

	/**
	 * Runs one schedule end to end; any exception from filter building, generation, history
	 * creation or file copying propagates to the caller, and the steps after the failing one are
	 * not run.
	 */
	public void executarAgendamento(EntityFacade dwfFacade, JdbcWrapper jdbc, PersistentLocalEntity agendamentoEntity) throws Exception {
		DynamicVO agendamentoVO = (DynamicVO) agendamentoEntity.getValueObject();

		BigDecimal contaBancaria = agendamentoVO.asBigDecimal("CODCTABCOINT");

		StringBuffer criteriaExp = new StringBuffer();
		Collection criteriaParams = new ArrayList();

		criteriaExp.append(" this.DTVENC IS NOT NULL ");
		criteriaExp.append(" AND this.DHBAIXA IS NULL ");
		criteriaExp.append(" AND this.RECDESP <> 0 ");
		// Binds the schedule's account as the first parameter. When the subquery finds no
		// exclusive account, nullvalue falls back to this.CODEMP, so the company test matches the
		// title's own company.
		criteriaExp.append(" AND this.CODEMP = nullvalue((SELECT CTA.CODEMP FROM TSICTA CTA WHERE CTA.CODCTABCOINT = ? AND CTA.EXCLUSIVA = 'S'), this.CODEMP) ");
		criteriaParams.add(contaBancaria);

		// Provisional titles are kept only when both the global parameter and the schedule's
		// PERMPROVISAO flag allow them; either one being false excludes them.
		if (!MGECoreParameter.getParameterAsBoolean("mgefin.permite.provisao.geracao.remessa") || !agendamentoVO.asBoolean("PERMPROVISAO")) {
			criteriaExp.append(" AND this.PROVISAO = 'N' ");
		}

		if (agendamentoVO.asBoolean("TITNROREMVAZIO")) {
			criteriaExp.append(" AND this.NUMREMESSA IS NULL ");
		}

		if (agendamentoVO.asBoolean("TITNOSSONUMPRE")) {
			criteriaExp.append(" AND this.NOSSONUM IS NOT NULL ");
		}

		// Maps TIPORECDESP "R" to RECDESP 1, "D" to -1 and "A" to both; any other value adds
		// nothing beyond the RECDESP <> 0 test already appended.
		if ("R".equals(agendamentoVO.asString("TIPORECDESP"))) {
			criteriaExp.append(" AND this.RECDESP = 1 ");
		} else if ("D".equals(agendamentoVO.asString("TIPORECDESP"))) {
			criteriaExp.append(" AND this.RECDESP = -1 ");
		} else if ("A".equals(agendamentoVO.asString("TIPORECDESP"))) {
			criteriaExp.append(" AND this.RECDESP IN(-1,1) ");
		}

		// Filtro de Título
		adicionarFiltroTitulo(criteriaExp, agendamentoVO);

		// Filtro de Período
		adicionarFiltroPeriodo(criteriaExp, criteriaParams, agendamentoVO);

		// Filtro Personalizado
		adicionarFiltroPersonalizado(dwfFacade, criteriaExp, agendamentoVO);

		// The parameter array is positional: the account, then the start date, then the end date.
		EntityDAO.CompiledCriteria criteria = dwfFacade.getDAOInstance("ViewFinanceiroEDI").buildCompiledCriteria(criteriaExp.toString(), null, criteriaParams.toArray());

		GeracaoRemessaHelper.RemessaParam param = new GeracaoRemessaHelper.RemessaParam();
		param.setAgendadorRemessa(true);
		param.setCodUsuLogado(AuthenticationInfo.getCurrent().getUserID());
		param.setContaBancaria(contaBancaria);
		param.setCodLayout(agendamentoVO.asBigDecimal("CODIGOLAYOUT"));

		/*
		 * Quando USANOMELAY for 'S', o NOMEARQ do agendamento não é repassado (fica nulo).
		 */
		param.setNomeArquivoAgendador("S".equals(agendamentoVO.asString("USANOMELAY")) ? null : agendamentoVO.asString("NOMEARQ"));
		param.setAgruparPagamentos(agendamentoVO.asBoolean("AGRUPARTIT"));
		param.setGerarNossoNum(agendamentoVO.asBoolean("GERANOSSONUM"));
		param.setTipoTitulo(agendamentoVO.asBigDecimal("CODTIPTIT"));
		param.setGerarLinhaDigitavel(agendamentoVO.asBoolean("GERLINHADIG"));
		param.setRegistrarBancoConta(agendamentoVO.asBoolean("USABCOCONTA"));
		param.setCriteria(criteria);

		GeracaoRemessaHelper.RemessaResult remessa = GeracaoRemessaHelper.gerarArquivoRemessa(jdbc, param);

		// The timestamp is set on the value object and written back to the entity before the
		// history and file steps, so it is stored even if those later steps fail.
		agendamentoVO.setProperty("DHULTGERARQ", TimeUtils.getNow());
		agendamentoEntity.setValueObject((EntityVO) agendamentoVO);

		gravarHistoricoRemessa(dwfFacade, remessa, agendamentoVO.asBigDecimal("CODIGO"), remessa.getNomeArquivo());

		// An empty or missing DIRDESTINO falls back to the "remessaEDI" folder under the
		// repository base folder.
		String diretorioDestino = StringUtils.isEmpty(agendamentoVO.asString("DIRDESTINO")) ? "remessaEDI" : agendamentoVO.asString("DIRDESTINO");

		criarArquivoRemessa(diretorioDestino, remessa.getNomeArquivo(), remessa.getArquivoGerado());
	}

	/**
	 * Adiciona ao filtro o período (data de negociação ou de vencimento) relativo à data atual.
	 * 
	 * @param criteriaExp
	 * @param criteriaParams
	 * @param agendamentoVO
	 * @throws Exception
	 */
	private void adicionarFiltroPeriodo(StringBuffer criteriaExp, Collection criteriaParams, DynamicVO agendamentoVO) throws Exception {

		// The window applies to DTNEG unless TIPOPERIODO is "V", in which case it applies to
		// DTVENC.
		String periodo = "this.DTNEG";
		if ("V".equals(agendamentoVO.asString("TIPOPERIODO"))) {
			periodo = "this.DTVENC";
		}

		Timestamp dtBase = TimeUtils.getNow();

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dtBase.getTime());
		// Subtracts DIASPERINI days from now. For example, if now is the 10th, DIASPERINI 5 and
		// DIASPERFIM 10 give a range from the 5th to the 20th. Null fields count as zero, which
		// gives a range of just today.
		cal.add(Calendar.DAY_OF_MONTH, agendamentoVO.asBigDecimalOrZero("DIASPERINI").negate().intValue());
		Timestamp dtIni = new Timestamp(cal.getTimeInMillis());

		cal.setTimeInMillis(dtBase.getTime());
		cal.add(Calendar.DAY_OF_MONTH, agendamentoVO.asBigDecimalOrZero("DIASPERFIM").intValue());
		Timestamp dtFin = new Timestamp(cal.getTimeInMillis());

		// Both bounds go through onlydate, so the time of day is dropped and titles dated on the
		// end day itself are included.
		criteriaExp.append(" AND (").append(periodo).append(" >= onlydate(?)");
		criteriaExp.append(" AND ").append(periodo).append(" <= onlydate(?)) ");

		criteriaParams.add(dtIni);
		criteriaParams.add(dtFin);

	}

	/**
	 * @param criteriaExp
	 * @param agendamentoVO
	 * @throws Exception
	 */
	private void adicionarFiltroTitulo(StringBuffer criteriaExp, DynamicVO agendamentoVO) throws Exception {
		if (agendamentoVO.getProperty("FILTROTIT") != null) {
			// FILTROTIT is held as a char array, so it is cast and turned into a String before
			// JSON parsing.
			String filtros = new String(new String((char[]) agendamentoVO.getProperty("FILTROTIT")));
			if (StringUtils.getEmptyAsNull(filtros) != null) {
				// When the text does not parse to a JSON object, no title filter is added.
				JsonObject json = JsonUtils.convertStringToJsonObject(filtros);
				if (json != null) {
					// Each list is collected from the "data" field of the elements of the named
					// array. An empty list adds no condition, so that criterion is left
					// unrestricted.
					Collection<BigDecimal> empresaList = JsonUtils.getChildrenAsBigDecimalCollection(json.getAsJsonArray("EMPRESALIST"), "data");
					if (!empresaList.isEmpty()) {
						// The IN clause is built from the values themselves rather than "?"
						// placeholders, which is why this method takes no parameter collection.
						criteriaExp.append(" AND ").append(SQLUtils.buildINClauseByValues("this.CODEMP", empresaList));
					}

					Collection<BigDecimal> tipoTituloList = JsonUtils.getChildrenAsBigDecimalCollection(json.getAsJsonArray("TIPOTITULOLIST"), "data");
					if (!tipoTituloList.isEmpty()) {
						criteriaExp.append(" AND ").append(SQLUtils.buildINClauseByValues("this.CODTIPTIT", tipoTituloList));
					}

					Collection<BigDecimal> contaList = JsonUtils.getChildrenAsBigDecimalCollection(json.getAsJsonArray("CONTALIST"), "data");
					if (!contaList.isEmpty()) {
						criteriaExp.append(" AND ").append(SQLUtils.buildINClauseByValues("this.CODCTABCOINT", contaList));
					}
				}
			}
		}
	}

	/**
	 * @param dwfFacade
	 * @param criteriaExp
	 * @param agendamentoVO
	 * @throws Exception
	 */
	private void adicionarFiltroPersonalizado(EntityFacade dwfFacade, StringBuffer criteriaExp, DynamicVO agendamentoVO) throws Exception {
		// Looks up the filter saved for this schedule's resource id. When none is selected, the
		// result is null and the criteria are left unchanged.
		Element filtrosSelecionados = PersonalizedFilterUtil.getSelectedsFilter(dwfFacade, RESOURCEID_FILTRO_VIEW_FINANCEIRO + "." + agendamentoVO.asBigDecimal("CODIGO"),
				BigDecimal.ZERO);

		if (filtrosSelecionados != null) {
			Element parametersElement = filtrosSelecionados.getChild("parameters");
			Collection<?> parameters = ParameterUtils.processParameters(parametersElement);

			// The expression is appended with no bound values, so a filter that declares
			// parameters is rejected and the whole run aborts.
			if (!parameters.isEmpty()) {
				throw new Exception(
						"Erro ao processar filtro personalizado do Agendamento de Remessa Bancária. Não é permitido utilizar " + "parâmetros variáveis.");
			}

			Element expressionElement = filtrosSelecionados.getChild("expression");
			String expression = XMLUtils.getContentAsString(expressionElement);

			if (StringUtils.getEmptyAsNull(expression) != null) {
				// Somente colocamos parenteses sobre o expression.
				criteriaExp.append(" AND (").append(expression).append(")");
			}
		}
	}

	/**
	 * @param destino
	 * @param nome
	 * @param arquivo
	 * @throws Exception
	 */
	private void criarArquivoRemessa(String destino, String nome, File arquivo) throws Exception {
		try {
			// The destination is resolved relative to the repository base folder, and missing
			// folders are created along the way.
			File fileDestino = new File(SWRepositoryUtils.getBaseFolder(), destino);
			if (!fileDestino.exists()) {
				boolean criou = fileDestino.mkdirs();
				if (!criou) {
					throw new Exception("Não foi possível criar o repositório de destino no local especificado: " + fileDestino.getAbsolutePath());
				}
			}

			byte[] arquivoBytes = null;
			FileInputStream inputStream = null;
			try {
				// The buffer is sized from the generated file's length, and the whole content is
				// read into memory before anything is written.
				arquivoBytes = new byte[(int) arquivo.length()];
				inputStream = new FileInputStream(arquivo);
				inputStream.read(arquivoBytes);
			} catch (Exception ex) {
				Exception error = new Exception("Não foi possível ler o conteúdo do arquivo gerado.");
				error.initCause(ex);
				throw error;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception ex) {
					}
				}
			}

			File fileRemessa = null;
			BufferedOutputStream outputStream = null;
			try {
				fileRemessa = new File(fileDestino, nome);
				// Writes to destino/nome, replacing any existing file with that name.
				outputStream = new BufferedOutputStream(new FileOutputStream(fileRemessa));
				outputStream.write(arquivoBytes);
			} catch (Exception ex) {
				// Each stage wraps its failure with its own message and keeps the cause. The outer
				// catch then wraps it again, so callers see "Erro ao criar arquivo de remessa."
				// with the specific error nested inside.
				Exception error = new Exception("Não foi possível gravar o arquivo de remessa no local especificado: " + (fileRemessa != null ? fileRemessa.getAbsolutePath() : ""));
				error.initCause(ex);
				throw error;
			} finally {
				if (outputStream != null) {
					try {
						// Errors while closing are ignored, so a failure on close does not replace
						// an error already being thrown.
						outputStream.close();
					} catch (Exception ex) {
					}
				}
			}

		} catch (Exception ex) {
			Exception error = new Exception("Erro ao criar arquivo de remessa.");
			error.initCause(ex);
			throw error;
		}
	}

	/**
	 * @param dwfFacade
	 * @param remessa
	 * @param codRem
	 * @param nomeArquivo
	 * @throws Exception
	 */
	private void gravarHistoricoRemessa(EntityFacade dwfFacade, GeracaoRemessaHelper.RemessaResult remessa, BigDecimal codRem, String nomeArquivo) throws Exception {
		// Starts from the entity's default value object, so fields not set here keep their
		// defaults. The new row is tied to the schedule through CODREM and copies the helper's
		// generation date, remittance number, file size and title counts and totals.
		DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoRemessaBancaria");
		historicoVO.setProperty("CODREM", codRem);
		historicoVO.setProperty("DHGERACAO", remessa.getDataGeracao());
		historicoVO.setProperty("NOMEARQ", nomeArquivo);
		historicoVO.setProperty("NUMREMESSA", remessa.getNumeroRemessa());
		historicoVO.setProperty("QTDTITALT", remessa.getTotais().getQtdTitulosAlteracao());
		historicoVO.setProperty("QTDTITBX", remessa.getTotais().getQtdTitulosBaixa());
		historicoVO.setProperty("QTDTITENT", remessa.getTotais().getQtdTitulosEntrada());
		historicoVO.setProperty("QTDTITPROC", remessa.getTotais().getQtdTitulosProcessados());
		historicoVO.setProperty("TAMARQ", remessa.getTamanhoArquivo());
		historicoVO.setProperty("VLRTOTENT", remessa.getTotais().getVlrTotDesdobEntrada());
		historicoVO.setProperty("VLRTOTENTLIQ", remessa.getTotais().getVlrTotLiquidoEntrada());
		dwfFacade.createEntity("HistoricoRemessaBancaria", (EntityVO) historicoVO);
	}

}
