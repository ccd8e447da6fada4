/*
 * Imports stored tax-rule details (ICMS, PIS/COFINS and IPI) for one company and import timestamp
 * into the rule tables, then marks each detail row with STATUSIMP "P". The constructor reads the
 * parameters and resolves the company's state code; processar then runs the three tax flows in a
 * fixed order, each in its own transaction, and returns one StatusProcessamento per tax type. Each
 * flow loads its statements through prepararNativeSQL and loops over the detail rows. For each row
 * it skips rows already processed, backs up and updates an existing rule or inserts a new one, and
 * uses an in-memory key list so that repeated rows in one run insert only once. Queued batches are
 * flushed at the end. Separately, atualizarImpostosProduto copies a changed NCM or CEST from the
 * detail rows onto the product records.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.IntegracaoProduto;
import br.com.meldaria.modelcore.comercial.impostos.integracao.sql.IntegracaoTributoSQLLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

/**
 * Instances carry per-run state: the origin state code, the UF cache, the parameter values and the
 * backup timestamp. That timestamp is taken once when the instance is built, so every backup row
 * written by one instance carries the same value.
 */
public class IntegracaoImpostosService {

	/**
	 * Used only as the bracketed prefix of debug output, for example "[IntegracaoImpostosService]
	 * -> message".
	 */
	private static final String SERVICE_NAME = "IntegracaoImpostosService";

	/**
	 * Tipo de restrição por NCM.
	 */
	private static final String RESTRICAO_NCM = "H";

	/**
	 * Tipo de restrição por CFOP.
	 */
	private static final String RESTRICAO_CFOP = "U";

	/**
	 * Tipo de imposto ICMS = 1.
	 */
	private static final BigDecimal ICMS = BigDecimalUtil.valueOf(1);

	/**
	 * Tipo de imposto PIS E COFINS = 2.
	 */
	private static final BigDecimal PIS_COFINS = BigDecimalUtil.valueOf(2);

	/**
	 * Tipo de imposto IPI = 3.
	 */
	private static final BigDecimal IPI = BigDecimalUtil.valueOf(3);

	/**
	 * Preferências selecionadas pelo usuário.
	 */
	private final IntegracaoTributoPreferences preferences;

	/**
	 * Código da UF de origem, resolvida a partir da empresa selecionada.
	 */
	private BigDecimal codUFOrigem = null;

	/**
	 * Data e hora da operação que será aplicado nas tabelas de BackUp.
	 */
	private Timestamp dataHoraOperacao = TimeUtils.getNow();

	/********************
	 * Parâmetros
	 ********************/

	private boolean paramDebugMode = true;

	/**
	 * Group-name template for PIS/COFINS rules; buildNomeGrupoIFEVO replaces every "$NCM" in it
	 * with the row's NCM.
	 */
	private String paramNomeGrupoImpFed = null;

	/**
	 * Description template for new IPI rates; buildDescricaoIPI replaces every "$ALIQIPI" in it
	 * with the row's rate.
	 */
	private String paramDescricaoIPI = null;

	/********************
	 * Cache
	 ********************/

	/**
	 * Cache de UFs
	 */
	private HashMap<String, BigDecimal> cachedUFs = new HashMap<String, BigDecimal>();

	/**
	 * The parameters are loaded before the company lookup. Both steps throw a registered runtime
	 * error on failure, so an instance exists only when both succeeded. codUFOrigem must be set
	 * here, because every ICMS key builder calls toString on it.
	 */
	public IntegracaoImpostosService(IntegracaoTributoPreferences preferences) {
		this.preferences = preferences;
		inicializaParams();
		buscarInformacoesComplementares();
	}

	/**
	 * Método para buscar os parâmetros utilizados no serviço.
	 */
	private void inicializaParams() {
		// A failure reading any of the three parameters ends in the same registered error, so the
		// message does not say which parameter failed.
		try {
			this.paramDebugMode = MGECoreParameter.getParameterAsBoolean("mge.integracao.tribut.modo.debug");
			this.paramNomeGrupoImpFed = MGECoreParameter.getParameterAsString("mge.integracao.tribut.nome.grupo.imp.federal");
			this.paramDescricaoIPI = MGECoreParameter.getParameterAsString("mge.integracao.tribut.descricao.ipi");
		} catch (Exception e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E06886", new RuntimeException("Erro ao tentar buscar parâmetros de Integração Tributária!"));
		}
	}

	/**
	 * Método para buscar VOs e atributos importantes para a importação da
	 * integração tributária.
	 */
	private void buscarInformacoesComplementares() {
		try {
			// Buscar Unidade Federativa da empresa selecionada.
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			// The company is looked up by the code from the preferences. Its state code is then
			// read through the navigation path Cidade.UnidadeFederativa.CODUF.
			DynamicVO empVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("Empresa", this.preferences.getCodEmpresa());
			this.codUFOrigem = (BigDecimal) empVO.asBigDecimal("Cidade.UnidadeFederativa.CODUF");
		} catch (Exception e) {
			// Unlike the parameter error above, this one keeps the original exception as its
			// cause.
			throw SKError.registry(TSLevel.ERROR, "CORE_E06887", new RuntimeException("Erro ao tentar buscar informações complementares!", e));
		}
	}

	/**
	 * Método principal que efetua a integração tributária.
	 * 
	 * @return
	 */
	public HashMap<BigDecimal, StatusProcessamento> processar() {

		// Keyed by the tax-type constants 1, 2 and 3. All three keys are always present, because
		// each processar* method returns a status even when its tax was not requested.
		HashMap<BigDecimal, StatusProcessamento> status = new HashMap<BigDecimal, StatusProcessamento>();

		// ICMS, then PIS/COFINS, then IPI, each in its own transaction. A failure inside one
		// transaction is stored in that tax's status and does not stop the next tax. A failure
		// before the transaction opens (the detail lookup) is thrown out of processar, and then
		// the later taxes are not run.
		StatusProcessamento statusProcessamentoICMS = processarICMS();
		status.put(ICMS, statusProcessamentoICMS);

		StatusProcessamento statusProcessamentoFederal = processarPisCofins();
		status.put(PIS_COFINS, statusProcessamentoFederal);

		StatusProcessamento statusProcessamentoIPI = processarIPI();
		status.put(IPI, statusProcessamentoIPI);

		return status;

	}

	/**
	 * Método para processar a importação de ICMS.
	 * 
	 * @return
	 */
	private StatusProcessamento processarICMS() {

		// When the tax was not requested or has no rows, this status comes back with processou
		// false, zero counts, no error and an empty backup table name.
		StatusProcessamento status = new StatusProcessamento();

		printFromDebug("Iniciando processo de importação de ICMS!");

		// 1. Verificar se foi solicitado o processamento do imposto!
		if (!this.preferences.getTipoImpostos().contains(ICMS)) {
			printFromDebug("Não foi solicitado a importação de ICMS!");
			return status;
		}

		printFromDebug("Buscando dados de Integração da importação de ICMS!");

		// 2. Buscar VO de impostos
		DynamicVO impostoIntegracaoVO = buscarVOImpostoIntegracao(ICMS);

		printFromDebug("Buscando detalhes do dado de Integração da importação de ICMS!");

		// 3. Percorrer os items do VO
		Collection<DynamicVO> listaImpostoICMSVO = impostoIntegracaoVO.asCollection("DetalheImportacaoTributoICMS");

		// The count covers every detail row, including the ones later ignored as already
		// processed.
		status.setQtdRegistro(listaImpostoICMSVO.size());

		if (status.getQtdRegistro() == 0) {
			printFromDebug("Não há dados de tributos para processamento!");
			return status;
		}

		// 4. Prosseguir com a importação
		printFromDebug("Iniciando transação da importação de ICMS");

		// Kept outside the try so the finally block can close whatever was opened.
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			// Exceptions escaping the block are caught below and stored in the status instead of
			// being rethrown, and the catch message reports the data as reverted.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					// The wrapper and all the statements are declared before the try so the inner
					// finally can release them whether or not preparation succeeded.
					JdbcWrapper jdbcWrapper = null;

					NativeSql queGetSequenciaTGFICM = null;
					NativeSql queGetTGFICM = null;
					NativeSql queInsTGFICM = null;
					NativeSql queUpdTGFICM = null;
					NativeSql queUpdTGFDITBI = null;
					NativeSql queInsBackUpTGFICM = null;

					// ID ALIQ
					NativeSql queGetTGFICMIdAliq = null;

					try {

						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						// A zero timeout, which in JDBC terms means no limit, so long batches are
						// not cut off.
						jdbcWrapper.setQueryTimeout(0);

						printFromDebug("Iniciando processo de atualização de ICMS");

						// Set before any statement runs, so callers see the backup table name even
						// when the import then fails.
						status.setBackUpTableName("TGFICM_INT_TRIB");

						// Variável para armazenar a sequencia do
						// registro para uma determinada linha.
						// UFORI - UFDEST - TIPRESTRICAO - CODRESTRICAO -
						// TIPRESTRICAO2 - CODRESTRICAO2
						HashMap<String, BigDecimal> idAliqICMSCached = new HashMap<String, BigDecimal>();

						// Preparar e pre compilar SQL

						// queInsBackUpTGFICM
						queInsBackUpTGFICM = IntegracaoImpostosService.this.prepararNativeSQL("icms/queIntegracaoTribInsBackUp.sql", jdbcWrapper);

						// queGetSequenciaTGFICM
						queGetSequenciaTGFICM = IntegracaoImpostosService.this.prepararNativeSQL("icms/queIntegracaoTribGetSequencia.sql", jdbcWrapper);

						// queGetTGFICM
						queGetTGFICM = IntegracaoImpostosService.this.prepararNativeSQL("icms/queIntegracaoTribGet.sql", jdbcWrapper);

						// queInsTGFICM
						queInsTGFICM = IntegracaoImpostosService.this.prepararNativeSQL("icms/queIntegracaoTribIns.sql", jdbcWrapper);

						// queUpdTGFICM
						queUpdTGFICM = IntegracaoImpostosService.this.prepararNativeSQL("icms/queIntegracaoTribUpd.sql", jdbcWrapper);

						// queUpdTGFDITBI
						queUpdTGFDITBI = IntegracaoImpostosService.this.prepararNativeSQL("icms/queIntegracaoTribUpdTGFDITBI.sql", jdbcWrapper);

						// queGetTGFICMIdAliq
						queGetTGFICMIdAliq = IntegracaoImpostosService.this.prepararNativeSQL("icms/queIntegracaoTribGetIdAliq.sql", jdbcWrapper);

						printFromDebug("Querys inicializadas da importação de ICMS");

						// Keys already seen in this run, in the format of buildICMVOKey.
						// ArrayList.contains is a linear scan, so each row costs time proportional
						// to the number of distinct keys so far.
						List<String> dadosEmBatch = new ArrayList<String>();
						// 5. Percorrer os registros e inserir, atualizar ou
						// ignorar.
						for (DynamicVO impostoICMSVO : listaImpostoICMSVO) {

							// Built before the STATUSIMP check, so resolverUF runs even for rows
							// that will be skipped. An unknown state abbreviation therefore aborts
							// the whole ICMS transaction.
							String keyICMSVO = buildICMVOKey(impostoICMSVO);

							// 5.1 Verificar se foi processado, se foi
							// processado, significa que já foi importado, ou os
							// dados já existem.
							if ("P".equals(impostoICMSVO.asString("STATUSIMP"))) {
								printFromDebug("O Registro a seguir foi ignorado, pois já foi processado -> " + keyICMSVO);
								// Ignored rows are only counted: no backup, update or status
								// change is queued for them.
								status.addIgnorado();
								continue;
							}

							// 5.2 Verificar se já existe.
							printFromDebug("Verificando se já existe na TGFICM -> " + keyICMSVO);
							// Matches on origin state, destination state, NCM, CFOP, CARACTRIB and
							// FINALIDADE. The first match is taken, or null when none exists.
							DynamicVO icmVO = buscarICMVO(queGetTGFICM, impostoICMSVO);
							boolean existeICM = icmVO != null;

							// Verifica se há uma linha no next que já processou
							// o mesmo registro

							Boolean existeDadoEmBatch = false;
							Boolean updateTGFDITBIAfterInsert = false;
							BigDecimal idAliqAfterInsert = null;

							// Two rows with the same state, NCM, CFOP, CARACTRIB and FINALIDADE
							// give the same key, so the second is flagged. The flag only
							// suppresses the insert; when the rule already exists, the duplicate
							// is backed up and updated again.
							if (dadosEmBatch.contains(keyICMSVO))
								existeDadoEmBatch = true;
							else
								dadosEmBatch.add(keyICMSVO);

							printFromDebug(String.format("Linha %s existia na TGFICM", existeICM ? "já" : "não"));

							// 5.3 Se já existe, efetuar BackUp.
							if (existeICM) {
								printFromDebug("Efetuando BackUp do registro da TGFICM");
								// Each backup is identified by the run timestamp plus the existing
								// rule's full key, including its SEQUENCIA. NCM and CFOP come from
								// the detail row, but they equal the rule's own values because the
								// lookup matched on them.
								queInsBackUpTGFICM.setNamedParameter("DATAHORAOPER", IntegracaoImpostosService.this.dataHoraOperacao);
								queInsBackUpTGFICM.setNamedParameter("UFORIG", icmVO.getProperty("UFORIG"));
								queInsBackUpTGFICM.setNamedParameter("UFDEST", icmVO.getProperty("UFDEST"));
								queInsBackUpTGFICM.setNamedParameter("TIPRESTRICAO", RESTRICAO_NCM);
								queInsBackUpTGFICM.setNamedParameter("CODRESTRICAO", impostoICMSVO.asString("NCM"));
								queInsBackUpTGFICM.setNamedParameter("TIPRESTRICAO2", RESTRICAO_CFOP);
								queInsBackUpTGFICM.setNamedParameter("CODRESTRICAO2", impostoICMSVO.asBigDecimal("CFOP"));
								queInsBackUpTGFICM.setNamedParameter("SEQUENCIA", icmVO.asBigDecimal("SEQUENCIA"));
								queInsBackUpTGFICM.addBatch();
								printFromDebug("BackUp adicionado no Batch");
							}

							// 5.3.1 Se já existe, efetuar UPDATE.
							if (existeICM) {
								// Counted once per matching row, so duplicates of an existing rule
								// each add to the update count.
								status.addUpdate();
								printFromDebug("Preparando a atualização do registro");

								// These parameters locate the rule to change, using the state
								// codes and sequence read from the existing row rather than
								// recomputing them.
								queUpdTGFICM.setNamedParameter("UFORIG", icmVO.getProperty("UFORIG"));
								queUpdTGFICM.setNamedParameter("UFDEST", icmVO.getProperty("UFDEST"));
								queUpdTGFICM.setNamedParameter("TIPRESTRICAO", RESTRICAO_NCM);
								queUpdTGFICM.setNamedParameter("CODRESTRICAO", impostoICMSVO.asString("NCM"));
								queUpdTGFICM.setNamedParameter("TIPRESTRICAO2", RESTRICAO_CFOP);
								queUpdTGFICM.setNamedParameter("CODRESTRICAO2", impostoICMSVO.asBigDecimal("CFOP"));
								queUpdTGFICM.setNamedParameter("SEQUENCIA", icmVO.asBigDecimal("SEQUENCIA"));

								queUpdTGFICM.setNamedParameter("CODTRIB", impostoICMSVO.asBigDecimal("CST"));
								// The interstate rate wins when it is above zero, otherwise the
								// internal rate is used. For example, interstate 12 and internal
								// 18 give 12; interstate null or 0 gives 18, because
								// getValueOrZero treats null as zero.
								queUpdTGFICM.setNamedParameter("ALIQUOTA", BigDecimalUtil.getValueOrZero(impostoICMSVO.asBigDecimal("ALIQICMSINTERESTADUAL")).compareTo(
										BigDecimal.ZERO) > 0 ? impostoICMSVO.asBigDecimal("ALIQICMSINTERESTADUAL") : impostoICMSVO.asBigDecimal("ALIQICMSINTERNA"));
								queUpdTGFICM.setNamedParameter("REDBASE", impostoICMSVO.asBigDecimal("REDUCAOBCICMS"));
								queUpdTGFICM.setNamedParameter("ALIQSUBTRIB", impostoICMSVO.asBigDecimal("ALIQICMSST"));
								queUpdTGFICM.setNamedParameter("REDBASEST", impostoICMSVO.asBigDecimal("REDUCAOSTICMS"));
								queUpdTGFICM.setNamedParameter("CSOSN", impostoICMSVO.asBigDecimal("CSOSN"));
								// The adjusted MVA is used when it is above zero, otherwise IVA.
								// For example, MVA 0 and IVA 40 give 40; MVA 35 gives 35.
								queUpdTGFICM.setNamedParameter("MARGLUCRO",
										BigDecimalUtil.getValueOrZero(impostoICMSVO.asBigDecimal("MVAAJUSTADO")).compareTo(BigDecimal.ZERO) > 0 ? impostoICMSVO
												.asBigDecimal("MVAAJUSTADO") : impostoICMSVO.asBigDecimal("IVA"));
								queUpdTGFICM.setNamedParameter("PERCICMSFCPINT", impostoICMSVO.asBigDecimal("FCP"));

								queUpdTGFICM.setNamedParameter("CARACTRIB", impostoICMSVO.asString("CARACTRIB"));
								queUpdTGFICM.setNamedParameter("FINALIDADE", impostoICMSVO.asString("FINALIDADE"));

								// "A" only when the adjusted MVA is zero or null and IVA is
								// positive. For example, MVA null and IVA 40 give "A"; MVA 35
								// gives "N"; both zero give "N".
								queUpdTGFICM.setNamedParameter("CALCMVAAJUSTADO",
										BigDecimalUtil.getValueOrZero(impostoICMSVO.asBigDecimal("MVAAJUSTADO")).compareTo(BigDecimal.ZERO) <= 0
												&& BigDecimalUtil.getValueOrZero(impostoICMSVO.asBigDecimal("IVA")).compareTo(BigDecimal.ZERO) > 0 ? "A" : "N");

								// Queued. It reaches the database when the batch size of 2000 set
								// in prepararNativeSQL is reached, or at flushBatchTail.
								queUpdTGFICM.addBatch();
								printFromDebug("Atualização adicionada no Batch");
							}
							// 5.3.2 Se não existe, efetuar INSERT.
							else {

								// Verifica se outro processamento já fez o
								// insert
								if (!existeDadoEmBatch) {

									// Buscar ultima sequencia do NCM e CFOP.
									BigDecimal sequenciaAliqICMS = resolverSequenciaAliqICMS(queGetSequenciaTGFICM, impostoICMSVO, idAliqICMSCached);

									// Reached only for the first occurrence of a key that is not
									// yet in the table, so each new rule is counted and inserted
									// once. The sequence was taken from resolverSequenciaAliqICMS
									// just before.
									status.addInsert();
									printFromDebug("Preparando inserção do registro");

									// The insert path computes both states from the company and
									// from the row's abbreviation, while the update path reuses
									// the values stored in the existing rule.
									queInsTGFICM.setNamedParameter("UFORIG", IntegracaoImpostosService.this.codUFOrigem);
									queInsTGFICM.setNamedParameter("UFDEST", resolverUF(impostoICMSVO.asString("UF")));
									queInsTGFICM.setNamedParameter("TIPRESTRICAO", RESTRICAO_NCM);
									queInsTGFICM.setNamedParameter("CODRESTRICAO", impostoICMSVO.asString("NCM"));
									queInsTGFICM.setNamedParameter("TIPRESTRICAO2", RESTRICAO_CFOP);
									queInsTGFICM.setNamedParameter("CODRESTRICAO2", impostoICMSVO.asBigDecimal("CFOP"));
									queInsTGFICM.setNamedParameter("SEQUENCIA", sequenciaAliqICMS);
									// Inserts always send BASICMMOD 3; the update statement
									// receives no BASICMMOD parameter.
									queInsTGFICM.setNamedParameter("BASICMMOD", new BigDecimal(3)); // Padrão
																									// 3
									queInsTGFICM.setNamedParameter("CODTRIB", impostoICMSVO.asBigDecimal("CST"));
									// Same interstate-over-internal choice as in the update
									// branch.
									queInsTGFICM.setNamedParameter("ALIQUOTA", BigDecimalUtil.getValueOrZero(impostoICMSVO.asBigDecimal("ALIQICMSINTERESTADUAL"))
											.compareTo(BigDecimal.ZERO) > 0 ? impostoICMSVO.asBigDecimal("ALIQICMSINTERESTADUAL") : impostoICMSVO
											.asBigDecimal("ALIQICMSINTERNA"));
									queInsTGFICM.setNamedParameter("REDBASE", impostoICMSVO.asBigDecimal("REDUCAOBCICMS"));
									queInsTGFICM.setNamedParameter("ALIQSUBTRIB", impostoICMSVO.asBigDecimal("ALIQICMSST"));
									queInsTGFICM.setNamedParameter("REDBASEST", impostoICMSVO.asBigDecimal("REDUCAOSTICMS"));
									queInsTGFICM.setNamedParameter("CSOSN", impostoICMSVO.asBigDecimal("CSOSN"));
									queInsTGFICM.setNamedParameter("MARGLUCRO",
											BigDecimalUtil.getValueOrZero(impostoICMSVO.asBigDecimal("MVAAJUSTADO")).compareTo(BigDecimal.ZERO) > 0 ? impostoICMSVO
													.asBigDecimal("MVAAJUSTADO") : impostoICMSVO.asBigDecimal("IVA"));
									queInsTGFICM.setNamedParameter("PERCICMSFCPINT", impostoICMSVO.asBigDecimal("FCP"));

									queInsTGFICM.setNamedParameter("CARACTRIB", impostoICMSVO.asString("CARACTRIB"));
									queInsTGFICM.setNamedParameter("FINALIDADE", impostoICMSVO.asString("FINALIDADE"));

									queInsTGFICM.setNamedParameter("CALCMVAAJUSTADO",
											BigDecimalUtil.getValueOrZero(impostoICMSVO.asBigDecimal("MVAAJUSTADO")).compareTo(BigDecimal.ZERO) <= 0
													&& BigDecimalUtil.getValueOrZero(impostoICMSVO.asBigDecimal("IVA")).compareTo(BigDecimal.ZERO) > 0 ? "A" : "N");

									// Runs at once instead of being queued, so the new row can be
									// read back further down to get its IDALIQ.
									queInsTGFICM.executeUpdate();
									updateTGFDITBIAfterInsert = true;

									printFromDebug("Inserção adicionada no Batch");
								}
							}

							// Se inseriu ou atualizou, gerar o update da DI

							// 5.4 Preparar o Update
							if (existeICM) {
								// Reads the IDALIQ of the existing rule by its full key, including
								// SEQUENCIA, so the detail row can be linked to it.
								queGetTGFICMIdAliq.setNamedParameter("UFORIG", icmVO.getProperty("UFORIG"));
								queGetTGFICMIdAliq.setNamedParameter("UFDEST", icmVO.getProperty("UFDEST"));
								queGetTGFICMIdAliq.setNamedParameter("TIPRESTRICAO", RESTRICAO_NCM);
								queGetTGFICMIdAliq.setNamedParameter("CODRESTRICAO", impostoICMSVO.asString("NCM"));
								queGetTGFICMIdAliq.setNamedParameter("TIPRESTRICAO2", RESTRICAO_CFOP);
								queGetTGFICMIdAliq.setNamedParameter("CODRESTRICAO2", impostoICMSVO.asBigDecimal("CFOP"));
								queGetTGFICMIdAliq.setNamedParameter("SEQUENCIA", icmVO.asBigDecimal("SEQUENCIA"));

								// Marks the detail row processed and stores the rule's IDALIQ. The
								// row is identified by company, tax type, import time, CARACTRIB,
								// FINALIDADE, NCM, CFOP and UF.
								queUpdTGFDITBI.setNamedParameter("STATUSIMP", "P");
								queUpdTGFDITBI.setNamedParameter("CODEMP", impostoICMSVO.getProperty("CODEMP"));
								queUpdTGFDITBI.setNamedParameter("TIPOIMP", ICMS);
								queUpdTGFDITBI.setNamedParameter("DHIMPORT", impostoICMSVO.getProperty("DHIMPORT"));
								queUpdTGFDITBI.setNamedParameter("CARACTRIB", impostoICMSVO.getProperty("CARACTRIB"));
								queUpdTGFDITBI.setNamedParameter("FINALIDADE", impostoICMSVO.getProperty("FINALIDADE"));
								queUpdTGFDITBI.setNamedParameter("NCM", impostoICMSVO.getProperty("NCM"));
								queUpdTGFDITBI.setNamedParameter("CFOP", impostoICMSVO.getProperty("CFOP"));
								queUpdTGFDITBI.setNamedParameter("UF", impostoICMSVO.getProperty("UF"));
								// getTGFICMIdAliq runs immediately; it yields null when no rule
								// matches.
								queUpdTGFDITBI.setNamedParameter("IDALIQ", getTGFICMIdAliq(queGetTGFICMIdAliq));

								queUpdTGFDITBI.addBatch();
							}

							// Neither status update is queued for a row that duplicates a rule
							// inserted earlier in this run, because both flags are false for it.
							if (updateTGFDITBIAfterInsert) {

								// Reads back the rule just inserted to get the IDALIQ assigned to
								// it. The code reads the value without a null check, so it depends
								// on the insert above having produced a matching row.
								DynamicVO icmVOAfterInsert = buscarICMVO(queGetTGFICM, impostoICMSVO);

								idAliqAfterInsert = icmVOAfterInsert.asBigDecimal("IDALIQ");

								queUpdTGFDITBI.setNamedParameter("STATUSIMP", "P");
								queUpdTGFDITBI.setNamedParameter("CODEMP", impostoICMSVO.getProperty("CODEMP"));
								queUpdTGFDITBI.setNamedParameter("TIPOIMP", ICMS);
								queUpdTGFDITBI.setNamedParameter("DHIMPORT", impostoICMSVO.getProperty("DHIMPORT"));
								queUpdTGFDITBI.setNamedParameter("CARACTRIB", impostoICMSVO.getProperty("CARACTRIB"));
								queUpdTGFDITBI.setNamedParameter("FINALIDADE", impostoICMSVO.getProperty("FINALIDADE"));
								queUpdTGFDITBI.setNamedParameter("NCM", impostoICMSVO.getProperty("NCM"));
								queUpdTGFDITBI.setNamedParameter("CFOP", impostoICMSVO.getProperty("CFOP"));
								queUpdTGFDITBI.setNamedParameter("UF", impostoICMSVO.getProperty("UF"));
								queUpdTGFDITBI.setNamedParameter("IDALIQ", idAliqAfterInsert);

								queUpdTGFDITBI.addBatch();
							}

						}

						printFromDebug("Todas as alterações foram concluídas");

						printFromDebug("Descarregando Batch de Inserção no BackUp");
						// The backup batch is flushed before the update batch, so each backup
						// statement reaches the database before the update of the same key.
						queInsBackUpTGFICM.flushBatchTail();

						printFromDebug("Descarregando Batch de Atualização de registro");
						queUpdTGFICM.flushBatchTail();

						printFromDebug("Descarregando Batch de Inserção de registro");
						queInsTGFICM.flushBatchTail();

						printFromDebug("Descarregando Batch de Atualização do Status e ID Alíquota do registro");
						// Status updates go last, after every rule change has been sent.
						queUpdTGFDITBI.flushBatchTail();

						printFromDebug("Processo de importação do ICMS concluída com sucesso, comitando a transação!");

						// Set only after every flush succeeded. Any exception before this line
						// leaves processou false and goes to the catch below.
						status.setProcessou(true);

					} finally {
						// Runs on success and on failure alike, before control returns to the
						// transaction handler.
						NativeSql.releaseResources(queGetSequenciaTGFICM);
						NativeSql.releaseResources(queGetTGFICM);
						NativeSql.releaseResources(queInsTGFICM);
						NativeSql.releaseResources(queUpdTGFICM);
						NativeSql.releaseResources(queUpdTGFDITBI);
						NativeSql.releaseResources(queInsBackUpTGFICM);
						NativeSql.releaseResources(queGetTGFICMIdAliq);
						JdbcWrapper.closeSession(jdbcWrapper);
					}

				}
			});

		} catch (Exception e) {
			printFromDebug("Erro ao tentar efetuar importação do ICMS, todos os dados foram revertidos!");
			// The stack trace is printed only in debug mode; the exception is kept on the status
			// either way.
			printFromDebug(e);
			status.setError(e);
		} finally {
			// Closes the session opened for the transaction, including when execWithTX threw.
			JapeSession.close(hnd);
		}

		return status;

	}

	/**
	 * 
	 * Método para resolver o ID da Aliquota do ICMS
	 * 
	 * @param queGetTGFICMIdAliq
	 * @return
	 * @throws Exception
	 */
	private BigDecimal getTGFICMIdAliq(NativeSql queGetTGFICMIdAliq) throws Exception {
		// The caller must bind all parameters before calling. The result is the first row's IDALIQ
		// or null, and the result set is closed on every path.
		ResultSet rsTGFICMIdAliq = null;
		try {
			rsTGFICMIdAliq = queGetTGFICMIdAliq.executeQuery();

			if (!rsTGFICMIdAliq.next())
				return null;
			else
				return rsTGFICMIdAliq.getBigDecimal("IDALIQ");

		} finally {
			JdbcUtils.closeResultSet(rsTGFICMIdAliq);
		}
	}

	/**
	 * Método para gerar a chave que é utilizada no cache de Alíquota de ICM,
	 * essa chave é utilizada para identificar se a mesma já foi processada.
	 * 
	 * @param tribICMSVO
	 * @return String
	 */
	private String buildICMKey(DynamicVO tribICMSVO) {

		// Identifies a rule without its sequence, CARACTRIB or FINALIDADE, and is used as the
		// sequence-cache key. Example output:
		// "|UFORIG=10|UFDEST=20|TIPRESTRICAO=H|CODRESTRICAO=12345678|TIPRESTRICAO2=U|CODRESTRICAO2=5102|".
		// CFOP and the resolved state must be non-null, because toString is called on them.
		return String.format("|UFORIG=%s|UFDEST=%s|TIPRESTRICAO=%s|CODRESTRICAO=%s|TIPRESTRICAO2=%s|CODRESTRICAO2=%s|", this.codUFOrigem.toString(),
				resolverUF(tribICMSVO.asString("UF")).toString(), RESTRICAO_NCM, tribICMSVO.asString("NCM"), RESTRICAO_CFOP, tribICMSVO.asBigDecimal("CFOP").toString());
	}

	/**
	 * Identifies a detail row for de-duplication within a run. Unlike buildICMKey it includes
	 * CARACTRIB and FINALIDADE and leaves out the restriction types; null strings appear as "null"
	 * in the key.
	 */
	private String buildICMVOKey(DynamicVO tribICMSVO) {

		return String.format("|UFORIG=%s|UFDEST=%s|NCM=%s|CFOP=%s|CARACTRIB=%s|FINALIDADE=%s|", this.codUFOrigem.toString(),
				resolverUF(tribICMSVO.asString("UF")).toString(), tribICMSVO.asString("NCM"), tribICMSVO.asBigDecimal("CFOP").toString(),
				tribICMSVO.asString("CARACTRIB"), tribICMSVO.asString("FINALIDADE"));
	}

	/**
	 * Método para resolver o código de uma UF, esse método utiliza internamente
	 * um cache para otimizar.
	 * 
	 * @param siglaUF
	 * @return CodUF
	 */
	private BigDecimal resolverUF(String siglaUF) {

		// The cache lives for the whole instance, so a state is queried once per service object
		// and is shared by all flows.
		BigDecimal codUF = this.cachedUFs.get(siglaUF);

		// isNullOrZero means a code cached as zero is looked up again on every call.
		if (BigDecimalUtil.isNullOrZero(codUF)) {
			try {
				EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
				// Searches by abbreviation and keeps at most one result.
				FinderWrapper finderUF = new FinderWrapper("UnidadeFederativa", "this.UF = ?", new Object[] { siglaUF });
				finderUF.setMaxResults(1);
				Collection<DynamicVO> ufs = dwf.findByDynamicFinderAsVO(finderUF);
				// This throw is inside the try, so the catch below wraps it again; callers always
				// receive CORE_E06349 with the abbreviation in the message.
				if (ufs.isEmpty())
					throw SKError.registry(TSLevel.ERROR, "CORE_E06888", new Exception("Não foram encontradas UFs!"));

				codUF = ufs.iterator().next().asBigDecimal("CODUF");
				this.cachedUFs.put(siglaUF, codUF);

			} catch (Exception e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E06349", new RuntimeException("Erro ao tentar localizar UF: " + siglaUF, e));
			}
		}

		return codUF;

	}

	/**
	 * Método para buscar o VO da TGFICM referente a regra existente.
	 * 
	 * @param queGetDadosTGFICM
	 * @param tribICMSVO
	 * @return
	 * @throws Exception
	 */
	private DynamicVO buscarICMVO(NativeSql queGetDadosTGFICM, DynamicVO tribICMSVO) throws Exception {

		// Guards against being handed an unprepared statement.
		if (queGetDadosTGFICM == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E06889", new RuntimeException("Erro interno: A Query de Busca Dados TGFICM está nulo!"));

		// The origin is always the company's state, never the row's.
		queGetDadosTGFICM.setNamedParameter("UFORIG", this.codUFOrigem);
		queGetDadosTGFICM.setNamedParameter("UFDEST", resolverUF(tribICMSVO.asString("UF")));
		queGetDadosTGFICM.setNamedParameter("TIPRESTRICAO", RESTRICAO_NCM);
		queGetDadosTGFICM.setNamedParameter("CODRESTRICAO", tribICMSVO.asString("NCM"));
		queGetDadosTGFICM.setNamedParameter("TIPRESTRICAO2", RESTRICAO_CFOP);
		queGetDadosTGFICM.setNamedParameter("CODRESTRICAO2", tribICMSVO.asBigDecimal("CFOP"));
		queGetDadosTGFICM.setNamedParameter("CARACTRIB", tribICMSVO.asString("CARACTRIB"));
		queGetDadosTGFICM.setNamedParameter("FINALIDADE", tribICMSVO.asString("FINALIDADE"));
		

		// Rows are mapped onto AliquotaICMS value objects.
		Collection<DynamicVO> icmVO = queGetDadosTGFICM.asVOCollection("AliquotaICMS");

		// When several rules match, the first in query order is returned.
		return (icmVO != null && !icmVO.isEmpty()) ? icmVO.iterator().next() : null;
	}

	/**
	 * Busca a sequencia da Alíquota de ICMS.
	 * 
	 * @param queGetSequenciaICM
	 * @param tribICMSVO
	 * @return
	 * @throws Exception
	 */
	private BigDecimal resolverSequenciaAliqICMS(NativeSql queGetSequenciaICM, DynamicVO tribICMSVO, HashMap<String, BigDecimal> cachedSequencias) throws Exception {

		// Gerar key para controlar a sequencia (evitar no mesmo batch buscar o
		// mesmo registro).
		String keyTribIcms = buildICMKey(tribICMSVO);

		// The key leaves out CARACTRIB and FINALIDADE, so rows that differ only in those share one
		// counter. For example, two new rows with the same states, NCM and CFOP but different
		// FINALIDADE get sequences 0 and 1 when the table has none.
		printFromDebug("Resolvendo Sequencia da Alíquota de ICMS para a chave: " + keyTribIcms);

		// Verificar se existe a sequencia em cache.
		BigDecimal sequencia = cachedSequencias.get(keyTribIcms);

		// A cache miss queries the database once for this key; later rows with the same key
		// continue from the cached value.
		if (sequencia == null) {

			printFromDebug("A sequencia não estava cacheada, resolvendo através do comando SQL.");

			// Guards against being handed an unprepared statement.
			if (queGetSequenciaICM == null)
				throw SKError.registry(TSLevel.ERROR, "CORE_E06890", new RuntimeException("A Query queGetSequenciaICM está nula!"));

			ResultSet rsGetSequenciaICM = null;

			try {
				queGetSequenciaICM.setNamedParameter("UFORIG", this.codUFOrigem);
				queGetSequenciaICM.setNamedParameter("UFDEST", resolverUF(tribICMSVO.asString("UF")));
				queGetSequenciaICM.setNamedParameter("TIPRESTRICAO", RESTRICAO_NCM);
				queGetSequenciaICM.setNamedParameter("CODRESTRICAO", tribICMSVO.asString("NCM"));
				queGetSequenciaICM.setNamedParameter("TIPRESTRICAO2", RESTRICAO_CFOP);
				queGetSequenciaICM.setNamedParameter("CODRESTRICAO2", tribICMSVO.asBigDecimal("CFOP"));

				rsGetSequenciaICM = queGetSequenciaICM.executeQuery();
				// A returned row supplies the starting value; with none, -1 is used so the first
				// sequence becomes 0. For example, a stored value of 2 gives 3 now and 4 for the
				// next row with the same key.
				if (rsGetSequenciaICM.next()) {
					sequencia = rsGetSequenciaICM.getBigDecimal("SEQUENCIA");
				} else {
					sequencia = BigDecimal.ONE.negate(); // -1
				}
			} finally {
				JdbcUtils.closeResultSet(rsGetSequenciaICM);
			}

		}

		// Incrementar para o proximo registro a ser processado, e adicionar em
		// cache.
		sequencia = sequencia.add(BigDecimal.ONE);
		// The value just handed out is cached, so the next call for this key adds one to it.
		cachedSequencias.put(keyTribIcms, sequencia);

		printFromDebug("Sequencia obtida para o registro: " + sequencia.toString());

		return sequencia;
	}

	/**
	 * Método para processar a importação de PIS e COFINS.
	 * 
	 * @return
	 */
	private StatusProcessamento processarPisCofins() {

		// Same life cycle as the ICMS status: it stays at its defaults when the tax is not
		// requested or there are no rows.
		StatusProcessamento status = new StatusProcessamento();

		printFromDebug("Iniciando processo de importação de Pis e Cofins!");

		// 1. Verificar se foi solicitado o processamento do imposto!
		if (!this.preferences.getTipoImpostos().contains(PIS_COFINS)) {
			printFromDebug("Não foi solicitado a importação de Pis e Cofins!");
			return status;
		}

		printFromDebug("Buscando dados de Integração da importação de Pis e Cofins!");

		// 2. Buscar VO de impostos
		DynamicVO impostoIntegracaoVO = buscarVOImpostoIntegracao(PIS_COFINS);

		printFromDebug("Buscando detalhes do dado de Integração da importação de Pis e Cofins!");

		// 3. Percorrer os items do VO
		Collection<DynamicVO> listaImpostoIFEVO = impostoIntegracaoVO.asCollection("DetalheImportacaoTributoFed");

		// Counts detail rows, but insert and update counts below are per tax and direction, so
		// they can exceed this number.
		status.setQtdRegistro(listaImpostoIFEVO.size());

		if (status.getQtdRegistro() == 0) {
			printFromDebug("Não há dados de tributos para processamento!");
			return status;
		}

		// 4. Prosseguir com a importação
		printFromDebug("Iniciando transação da importação de Pis e Cofins");

		// Kept outside the try so the finally block can close whatever was opened.
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			// Exceptions escaping the block are caught below and stored in the status instead of
			// being rethrown.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					JdbcWrapper jdbcWrapper = null;

					NativeSql queGetTGFIFE = null;
					NativeSql queInsTGFIFE = null;
					NativeSql queUpdTGFIFE = null;
					NativeSql queUpdTGFDITBF = null;
					NativeSql queInsBackUpTGFIFE = null;
					NativeSql queUpdTGFPRO = null;

					try {

						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						jdbcWrapper.setQueryTimeout(0);

						printFromDebug("Iniciando processo de atualização de Pis e Cofins");

						// Set before any statement runs, so it is reported even when the import
						// fails.
						status.setBackUpTableName("TGFIFE_INT_TRIB");

						// Preparar e pre compilar SQL

						// queInsBackUpTGFIFE
						queInsBackUpTGFIFE = IntegracaoImpostosService.this.prepararNativeSQL("federal/queIntegracaoTribInsBackUp.sql", jdbcWrapper);

						// queGetTGFIFE
						queGetTGFIFE = IntegracaoImpostosService.this.prepararNativeSQL("federal/queIntegracaoTribGet.sql", jdbcWrapper);

						// queInsTGFIFE
						queInsTGFIFE = IntegracaoImpostosService.this.prepararNativeSQL("federal/queIntegracaoTribIns.sql", jdbcWrapper);

						// queUpdTGFIFE
						queUpdTGFIFE = IntegracaoImpostosService.this.prepararNativeSQL("federal/queIntegracaoTribUpd.sql", jdbcWrapper);

						// queUpdTGFDITBF
						queUpdTGFDITBF = IntegracaoImpostosService.this.prepararNativeSQL("federal/queIntegracaoTribUpdTGFDITBF.sql", jdbcWrapper);
						
						// queUpdTGFPRO
						queUpdTGFPRO = IntegracaoImpostosService.this.prepararNativeSQL("federal/queIntegracaoTribUpdTGFPRO.sql", jdbcWrapper);

						printFromDebug("Querys inicializadas da importação de Pis e Cofins");

						// Keys from buildIFEVOKey already handled in this run. Inserts are only
						// queued, so the lookup below may not yet see a rule queued for an earlier
						// row; this list keeps such a rule from being inserted twice.
						List<String> dadosEmBatch = new ArrayList<String>();

						// 5. Percorrer os registros e inserir, atualizar ou
						// ignorar.
						for (DynamicVO impostoIFEVO : listaImpostoIFEVO) {

							// Computed before the STATUSIMP check, so it runs for skipped rows
							// too.
							String nomeGrupoIFE = buildNomeGrupoIFEVO(impostoIFEVO);

							printFromDebug("Utilizando 'Nome do Grupo': " + nomeGrupoIFE + " (" + IntegracaoImpostosService.this.paramNomeGrupoImpFed + ")");

							// 5.1 Verificar se foi processado, se foi
							// processado, significa que já foi importado, ou os
							// dados já existem.
							if ("P".equals(impostoIFEVO.asString("STATUSIMP"))) {
								printFromDebug("O Registro a seguir foi ignorado, pois já foi processado -> " + nomeGrupoIFE);
								status.addIgnorado();
								continue;
							}

							// Gerar e processar o nome do imposto
							String[] impostos = new String[] { "PIS", "COFINS" };

							// Operações de entrada e saída
							String[] operacao = new String[] { "E", "S" };

							// Each detail row fans out to four rules: PIS/E, PIS/S, COFINS/E and
							// COFINS/S.
							for (String imposto : impostos) {
								for (String entSai : operacao) {

									// 5.2 Verificar se já existe.
									String keyIFEVO = buildIFEVOKey(imposto, nomeGrupoIFE, entSai, impostoIFEVO);

									printFromDebug("Verificando se já existe na TGFIFE -> " + keyIFEVO);
									// Finds the rule by tax name, group, company and direction.
									DynamicVO ifeVO = buscarIFEVO(imposto, nomeGrupoIFE, entSai, impostoIFEVO, queGetTGFIFE);
									boolean existeIFE = ifeVO != null;

									printFromDebug(String.format("Linha %s existia na TGFIFE", existeIFE ? "já" : "não"));

									// The key carries CODPARC and CODTIPOPER fixed at 0, so two
									// rows with the same NCM and company produce identical keys.
									// As with ICMS, the flag only affects the insert branch.
									boolean existeDadoEmBatch = false;
									if (!dadosEmBatch.contains(keyIFEVO))
										dadosEmBatch.add(keyIFEVO);
									else
										existeDadoEmBatch = true;

									// 5.3 Se já existe, efetuar BackUp.
									if (existeIFE) {
										printFromDebug("Efetuando BackUp do registro da TGFIFE");
										// Backups are identified by the run timestamp plus tax
										// name, group, company and direction.
										queInsBackUpTGFIFE.setNamedParameter("DHOPER", IntegracaoImpostosService.this.dataHoraOperacao);
										queInsBackUpTGFIFE.setNamedParameter("NOMEIMP", imposto);
										queInsBackUpTGFIFE.setNamedParameter("GRUPOIMP", nomeGrupoIFE);
										queInsBackUpTGFIFE.setNamedParameter("CODEMP", impostoIFEVO.asBigDecimal("CODEMP"));
										queInsBackUpTGFIFE.setNamedParameter("ENTSAI", entSai);
										queInsBackUpTGFIFE.addBatch();
										printFromDebug("BackUp adicionado no Batch");
									}

									// 5.3.1 Se já existe, efetuar UPDATE.
									if (existeIFE) {
										// Counted per tax and direction, so one detail row can add
										// up to four updates.
										status.addUpdate();
										printFromDebug("Preparando a atualização do registro");

										queUpdTGFIFE.setNamedParameter("NOMEIMP", imposto);
										queUpdTGFIFE.setNamedParameter("GRUPOIMP", nomeGrupoIFE);
										queUpdTGFIFE.setNamedParameter("CODEMP", impostoIFEVO.asBigDecimal("CODEMP"));
										queUpdTGFIFE.setNamedParameter("ENTSAI", entSai);

										// Entry rules take CSTENT and exit rules take CSTSAI.
										queUpdTGFIFE.setNamedParameter("CST", "E".equals(entSai) ? impostoIFEVO.asBigDecimal("CSTENT") : impostoIFEVO
												.asBigDecimal("CSTSAI"));
										// For example, ALIQPIS 1.65 and ALIQCOFINS 7.6 give 7.6
										// for both COFINS rules and 1.65 for both PIS rules.
										queUpdTGFIFE.setNamedParameter("ALIQ", "PIS".equals(imposto) ? impostoIFEVO.asBigDecimal("ALIQPIS") : impostoIFEVO.asBigDecimal("ALIQCOFINS"));

										queUpdTGFIFE.addBatch();
										printFromDebug("Atualização adicionada no Batch");
									}

									// 5.3.2 Se não existe, efetuar INSERT.
									else {

										// Only the first occurrence of a key is inserted. It is
										// queued rather than executed, since nothing generated by
										// the insert is read back here.
										if (!existeDadoEmBatch) {

											status.addInsert();
											printFromDebug("Preparando inserção do registro");

											queInsTGFIFE.setNamedParameter("NOMEIMP", imposto);
											queInsTGFIFE.setNamedParameter("GRUPOIMP", nomeGrupoIFE);
											queInsTGFIFE.setNamedParameter("CODEMP", impostoIFEVO.asBigDecimal("CODEMP"));
											queInsTGFIFE.setNamedParameter("ENTSAI", entSai);

											queInsTGFIFE.setNamedParameter("CST", "E".equals(entSai) ? impostoIFEVO.asBigDecimal("CSTENT") : impostoIFEVO
													.asBigDecimal("CSTSAI"));
											queInsTGFIFE.setNamedParameter("ALIQ", "PIS".equals(imposto) ? impostoIFEVO.asBigDecimal("ALIQPIS") : impostoIFEVO.asBigDecimal("ALIQCOFINS"));

											queInsTGFIFE.addBatch();
											printFromDebug("Inserção adicionada no Batch");
										}

									}

								}
							}

							//Atualizar o imposto de PIS e COFINS na TGFPRO
							
							queUpdTGFPRO.setNamedParameter("CODPROD", impostoIFEVO.getProperty("CODPROD"));
							// Both the PIS and the COFINS group of the product point to the same
							// group name.
							queUpdTGFPRO.setNamedParameter("GRUPOPIS", nomeGrupoIFE);
							queUpdTGFPRO.setNamedParameter("GRUPOCOFINS", nomeGrupoIFE);
							
							// Queued once per detail row, outside the tax and direction loops.
							queUpdTGFPRO.addBatch();
							
							// Processar o Status
							queUpdTGFDITBF.setNamedParameter("STATUSIMP", "P");
							// The status row is identified by company, tax type, import time and
							// NCM; no rule id is stored for this tax.
							queUpdTGFDITBF.setNamedParameter("CODEMP", impostoIFEVO.getProperty("CODEMP"));
							queUpdTGFDITBF.setNamedParameter("TIPOIMP", PIS_COFINS);
							queUpdTGFDITBF.setNamedParameter("DHIMPORT", impostoIFEVO.getProperty("DHIMPORT"));
							queUpdTGFDITBF.setNamedParameter("NCM", impostoIFEVO.getProperty("NCM"));

							queUpdTGFDITBF.addBatch();
						}

						printFromDebug("Todas as alterações foram concluídas");

						printFromDebug("Descarregando Batch de Inserção no BackUp");
						// Backups are flushed before updates, so each backup reaches the database
						// before the update of the same key.
						queInsBackUpTGFIFE.flushBatchTail();

						printFromDebug("Descarregando Batch de Atualização de registro");
						queUpdTGFIFE.flushBatchTail();

						printFromDebug("Descarregando Batch de Inserção de registro");
						queInsTGFIFE.flushBatchTail();

						printFromDebug("Descarregando Batch de Atualização do Status do registro");
						queUpdTGFDITBF.flushBatchTail();

						printFromDebug("Descarregando Batch de Atualização de registro (queUpdTGFPRO)");
						// Product updates are flushed after the rule inserts, so the groups they
						// reference have already been sent.
						queUpdTGFPRO.flushBatchTail();
						
						printFromDebug("Processo de importação do ICMS concluída com sucesso, comitando a transação!");

						// Set only after every flush succeeded.
						status.setProcessou(true);

					} finally {
						// Runs on success and on failure alike, before control returns to the
						// transaction handler.
						NativeSql.releaseResources(queGetTGFIFE);
						NativeSql.releaseResources(queInsTGFIFE);
						NativeSql.releaseResources(queUpdTGFIFE);
						NativeSql.releaseResources(queUpdTGFDITBF);
						NativeSql.releaseResources(queInsBackUpTGFIFE);
						NativeSql.releaseResources(queUpdTGFPRO);
						JdbcWrapper.closeSession(jdbcWrapper);
					}

				}
			});

		} catch (Exception e) {
			printFromDebug("Erro ao tentar efetuar importação do Pis e Cofins, todos os dados foram revertidos!");
			printFromDebug(e);
			// The error is stored and the method returns normally, so processar goes on to IPI.
			status.setError(e);
		} finally {
			JapeSession.close(hnd);
		}

		return status;

	}

	/**
	 * Método para resolver o nome do grupo referente ao registro.
	 * 
	 * @param tribIFEVO
	 * @return String com nome do grupo.
	 */
	private String buildNomeGrupoIFEVO(DynamicVO tribIFEVO) {
		// A missing parameter becomes an empty template, and the group name is then empty for
		// every row.
		String nomeGrupo = StringUtils.getNullAsEmpty(this.paramNomeGrupoImpFed);

		// replaceAll treats "\\$NCM" as a regex matching the literal text and replaces every
		// occurrence. For example, template "PC-$NCM" and NCM "22021000" give "PC-22021000". The
		// NCM is used as the replacement string, so it must be non-null.
		nomeGrupo = nomeGrupo.replaceAll("\\$NCM", tribIFEVO.asString("NCM"));

		return nomeGrupo;
	}

	/**
	 * Método para gerar a chave que é utilizada no cache de Alíquota de IFE,
	 * essa chave é utilizada para identificar se a mesma já foi processada.
	 * 
	 * @param tribIFEVO
	 * @return String
	 */
	private String buildIFEVOKey(String nomeImp, String nomeGrupo, String entSai, DynamicVO tribIFEVO) {
		// Example: PIS, group "PC-22021000", company 1 and direction S give
		// "|NOMEIMP:PIS|GRUPOIMP:PC-22021000|CODEMP:1|CODPARC:0|CODTIPOPER:0|ENTSAI:S|". CODEMP
		// must be non-null because toString is called on it.
		return String.format("|NOMEIMP:%s|GRUPOIMP:%s|CODEMP:%s|CODPARC:%s|CODTIPOPER:%s|ENTSAI:%s|", nomeImp, nomeGrupo,
				tribIFEVO.asBigDecimal("CODEMP").toString(), BigDecimal.ZERO.toString(), BigDecimal.ZERO.toString(), entSai);
	}

	/**
	 * Método para buscar o VO da TGFIFE referente a regra existente.
	 * 
	 * @param queGetDadosTGFIFE
	 * @param tribIFEVO
	 * @return
	 * @throws Exception
	 */
	private DynamicVO buscarIFEVO(String nomeImp, String nomeGrupo, String entSai, DynamicVO tribIFEVO, NativeSql queGetDadosTGFIFE) throws Exception {

		// Guards against being handed an unprepared statement.
		if (queGetDadosTGFIFE == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E06891", new RuntimeException("Erro interno: A Query de Busca Dados TGFIFE está nulo!"));

		queGetDadosTGFIFE.setNamedParameter("NOMEIMP", nomeImp);
		queGetDadosTGFIFE.setNamedParameter("GRUPOIMP", nomeGrupo);
		queGetDadosTGFIFE.setNamedParameter("CODEMP", tribIFEVO.asBigDecimal("CODEMP"));
		queGetDadosTGFIFE.setNamedParameter("ENTSAI", entSai);

		// Rows are mapped onto AliquotaPisCofinsCssl value objects; the first match is returned,
		// or null.
		Collection<DynamicVO> ifeVOs = queGetDadosTGFIFE.asVOCollection("AliquotaPisCofinsCssl");

		return (ifeVOs != null && !ifeVOs.isEmpty()) ? ifeVOs.iterator().next() : null;
	}

	/**
	 * Método para processar a importação de IPI.
	 * 
	 * @return
	 */
	private StatusProcessamento processarIPI() {

		// Same life cycle as the other statuses: it stays at its defaults when the tax is not
		// requested or there are no rows.
		StatusProcessamento status = new StatusProcessamento();

		printFromDebug("Iniciando processo de importação de IPI!");

		// 1. Verificar se foi solicitado o processamento do imposto!
		if (!this.preferences.getTipoImpostos().contains(IPI)) {
			printFromDebug("Não foi solicitado a importação de IPI!");
			return status;
		}

		printFromDebug("Buscando dados de Integração da importação de IPI!");

		// 2. Buscar VO de impostos
		DynamicVO impostoIntegracaoVO = buscarVOImpostoIntegracao(IPI);

		printFromDebug("Buscando detalhes do dado de Integração da importação de IPI!");

		// 3. Percorrer os items do VO
		Collection<DynamicVO> listaImpostoIPIVO = impostoIntegracaoVO.asCollection("DetalheImportacaoTributoIPI");

		// Counts every detail row, including ones later ignored.
		status.setQtdRegistro(listaImpostoIPIVO.size());

		if (status.getQtdRegistro() == 0) {
			printFromDebug("Não há dados de tributos para processamento!");
			return status;
		}

		// 4. Prosseguir com a importação
		printFromDebug("Iniciando transação da importação de IPI");

		// Kept outside the try so the finally block can close whatever was opened.
		JapeSession.SessionHandle hnd = null;

		try {

			hnd = JapeSession.open();

			// Exceptions escaping the block are caught below and stored in the status instead of
			// being rethrown.
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					JdbcWrapper jdbcWrapper = null;

					// Consulta se já possui a mesma regra de IPI existente.
					NativeSql queGetTGFIPI = null;
					// Consulta se já possui a mesma regra de IPI existente.
					// (TGFIPN)
					NativeSql queGetTGFIPN = null;
					// Insere uma nova regra na IPI.
					NativeSql queInsTGFIPI = null;
					// Insere uma nova regra na IPN.
					NativeSql queInsTGFIPN = null;
					// Atualiza uma regra na IPN.
					NativeSql queUpdTGFIPN = null;
					// Atualiza o status da importação da regra de IPI.
					NativeSql queUpdTGFDITBP = null;
					// Realiza o backup antes de atualizar o registro da TGFIPN.
					NativeSql queInsBackUpTGFIPN = null;
					// Atualiza o IPI na TGFPRO relacionado ao produto
					NativeSql queUpdIpiTGFPRO = null;

					try {

						EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

						jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						jdbcWrapper.setQueryTimeout(0);

						printFromDebug("Iniciando processo de atualização de IPI");

						// Set before any statement runs, so it is reported even when the import
						// fails.
						status.setBackUpTableName("TGFIPN_INT_TRIB");

						// Cache dos códigos de IPI por chave da alíquota
						HashMap<String, BigDecimal> aliqIPICache = new HashMap<String, BigDecimal>();

						// Read once per run from the current maximum and then advanced locally for
						// each new rate. For example, a maximum of 15 gives new codes 16, 17, and
						// so on. Codes handed out are never returned when a rate is found in the
						// cache.
						BigDecimal codIpi = getNextCodIpi(jdbcWrapper);

						// queGetTGFIPI
						queGetTGFIPI = IntegracaoImpostosService.this.prepararNativeSQL("ipi/queIntegracaoTribGet.sql", jdbcWrapper);

						// queInsTGFIPI
						queInsTGFIPI = IntegracaoImpostosService.this.prepararNativeSQL("ipi/queIntegracaoTribIns.sql", jdbcWrapper);

						// queGetTGFIPN
						queGetTGFIPN = IntegracaoImpostosService.this.prepararNativeSQL("ipi/queIntegracaoTribGetTGFIPN.sql", jdbcWrapper);

						// queInsTGFIPN
						queInsTGFIPN = IntegracaoImpostosService.this.prepararNativeSQL("ipi/queIntegracaoTribInsTGFIPN.sql", jdbcWrapper);

						// queUpdTGFIPN
						queUpdTGFIPN = IntegracaoImpostosService.this.prepararNativeSQL("ipi/queIntegracaoTribUpdTGFIPN.sql", jdbcWrapper);

						// queUpdTGFDITBP
						queUpdTGFDITBP = IntegracaoImpostosService.this.prepararNativeSQL("ipi/queIntegracaoTribUpdTGFDITBP.sql", jdbcWrapper);

						// queInsBackUpTGFIPN
						queInsBackUpTGFIPN = IntegracaoImpostosService.this.prepararNativeSQL("ipi/queIntegracaoTribInsBackUp.sql", jdbcWrapper);

						// queUpdIpiTGFPRO
						queUpdIpiTGFPRO = IntegracaoImpostosService.this.prepararNativeSQL("ipi/queIntegracaoTribUpdIpiTGFPRO.sql", jdbcWrapper);

						// Keys from buildIPIVOKey already handled in this run, the same key used
						// for the rate cache.
						List<String> dadosEmBatch = new ArrayList<String>();

						// 5. Percorrer os registros e inserir, atualizar ou
						// ignorar.
						for (DynamicVO impostoIPIVO : listaImpostoIPIVO) {

							// Printed before the skip check, so processed rows are logged here as
							// well.
							printFromDebug("Resolvendo Alíquota de IPI para o NCM: " + impostoIPIVO.asString("NCM"));

							// Criar a chave de verificacao "única"
							String keyIPIVO = buildIPIVOKey(impostoIPIVO);

							printFromDebug("Utilizando chave da Alíquota de IPI: " + keyIPIVO);

							// 5.1 Verificar se foi processado, se foi
							// processado, significa que já foi importado, ou os
							// dados já existem.
							if ("P".equals(impostoIPIVO.asString("STATUSIMP"))) {
								// Ignored rows queue nothing: no rate, NCM link, product or status
								// change.
								printFromDebug("O Registro a seguir foi ignorado, pois já foi processado -> " + keyIPIVO);
								status.addIgnorado();
								continue;
							}

							// 5.2 Resolve o código da alíquota de IPI.
							printFromDebug("Verificando se a alíquota já está no cache");
							// The cache maps a rate key to its code, so rates inserted earlier in
							// this run are found without querying, even though their inserts are
							// still queued.
							BigDecimal codAliqIPI = aliqIPICache.get(keyIPIVO);

							// Only the cache is consulted so far; a miss here can still be found
							// in the table just below.
							printFromDebug(String.format("Alíquota %s existia no cache", codAliqIPI != null ? "já" : "não"));

							// 5.3 Verifica se não encontrou e busca as
							// informações da Alíquota correspondente
							if (BigDecimalUtil.isNullOrZero(codAliqIPI)) {
								// Queries the table only when the cache has no usable code; a null
								// result leaves codAliqIPI empty and leads to an insert.
								DynamicVO ipiVO = buscarIPIVO(queGetTGFIPI, impostoIPIVO);
								// Busca o código retornado, senão mantém o
								// cache.
								codAliqIPI = (ipiVO != null) ? ipiVO.asBigDecimal("CODIPI") : codAliqIPI;
							}

							// 5.3.1 Verifica se não foi encontrado o código da
							// alíquota para a regra e insere com o cache
							if (BigDecimalUtil.isNullOrZero(codAliqIPI)) {
								// Counted once per new rate key; later rows with the same key hit
								// the cache and count as updates.
								status.addInsert();

								// Incrementa o código do IPI
								codIpi = codIpi.add(BigDecimal.ONE);

								printFromDebug("Não foi encontrado alíquota de IPI, inserindo com o código: " + codIpi);

								// The freshly advanced counter becomes this rate's code and is
								// cached below.
								codAliqIPI = codIpi;

								queInsTGFIPI.setNamedParameter("CODIPI", codAliqIPI);
								// The description comes from the parameter template with the rate
								// filled in.
								queInsTGFIPI.setNamedParameter("DESCRICAO", buildDescricaoIPI(impostoIPIVO));
								queInsTGFIPI.setNamedParameter("CSTIPIENT", impostoIPIVO.asBigDecimal("CSTENT"));
								queInsTGFIPI.setNamedParameter("CSTIPISAI", impostoIPIVO.asBigDecimal("CSTSAI"));
								queInsTGFIPI.setNamedParameter("PERCENTUAL", impostoIPIVO.asBigDecimal("ALIQIPI"));
								// The single CODENQ value is written as both the entry and the
								// exit code.
								queInsTGFIPI.setNamedParameter("CODENQIPIENT", impostoIPIVO.asString("CODENQ"));
								queInsTGFIPI.setNamedParameter("CODENQIPISAI", impostoIPIVO.asString("CODENQ"));

								queInsTGFIPI.addBatch();

								// Caching the new code makes later rows with the same key reuse it
								// instead of inserting a second rate.
								aliqIPICache.put(keyIPIVO, codAliqIPI);

							} else {
								printFromDebug("O Código de alíquota de IPI encontrada foi: " + codAliqIPI.toString());
								aliqIPICache.put(keyIPIVO, codAliqIPI);
								// Counted as an update whenever a code was found in the cache or
								// table, although no statement changes the rate itself.
								status.addUpdate();
							}

							// 5.4 Recupera os dados do IPI pelo NCM(TGFIPN)
							printFromDebug("Buscando a alíquota atual do NCM: " + impostoIPIVO.asString("NCM"));
							// Looks for an existing link between this NCM and the resolved rate
							// code.
							DynamicVO ipnVO = buscarIPNVO(queGetTGFIPN, impostoIPIVO, codAliqIPI);
							boolean existeTGFIPN = ipnVO != null;

							Boolean existeDadoEmBatch = false;

							// The seen-list is keyed by the rate key, not by NCM.
							if (dadosEmBatch.contains(keyIPIVO))
								existeDadoEmBatch = true;
							else
								dadosEmBatch.add(keyIPIVO);

							// 5.5 Verifica se existe alíquota de IPI para o NCM
							if (!existeTGFIPN && !existeDadoEmBatch) {
								// The link is queued only when it is not in the table and the rate
								// key was not seen before in this run.
								printFromDebug(String.format("Inserindo Alíquota de IPI do NCM %s com valor %s", impostoIPIVO.asString("NCM"), codAliqIPI));

								queInsTGFIPN.setNamedParameter("CODIPI", codAliqIPI);
								queInsTGFIPN.setNamedParameter("NCM", impostoIPIVO.asString("NCM"));

								queInsTGFIPN.addBatch();
							}

							//Atualizar o tipo de IPI na TGFPRO
							
							queUpdIpiTGFPRO.setNamedParameter("CODPROD", impostoIPIVO.getProperty("CODPROD"));
							// Points the product at the resolved rate and sets both purchase and
							// sale flags to "S".
							queUpdIpiTGFPRO.setNamedParameter("CODIPI", codAliqIPI);
							queUpdIpiTGFPRO.setNamedParameter("TEMIPICOMPRA", "S");
							queUpdIpiTGFPRO.setNamedParameter("TEMIPIVENDA", "S");
							
							// Queued once per processed row, whether the rate was new or existing.
							queUpdIpiTGFPRO.addBatch();
							
							// Processar o Status
							queUpdTGFDITBP.setNamedParameter("STATUSIMP", "P");
							// The status row is identified by company, tax type, import time and
							// NCM.
							queUpdTGFDITBP.setNamedParameter("CODEMP", impostoIPIVO.getProperty("CODEMP"));
							queUpdTGFDITBP.setNamedParameter("TIPOIMP", IPI);
							queUpdTGFDITBP.setNamedParameter("DHIMPORT", impostoIPIVO.getProperty("DHIMPORT"));
							queUpdTGFDITBP.setNamedParameter("NCM", impostoIPIVO.getProperty("NCM"));

							queUpdTGFDITBP.addBatch();
						}

						printFromDebug("Todas as alterações foram concluídas");

						printFromDebug("Descarregando Batch de Inserção no BackUp");
						// The rate inserts are flushed before the NCM links and the product
						// updates, so the codes those statements reference have already been sent.
						queInsBackUpTGFIPN.flushBatchTail();

						printFromDebug("Descarregando Batch de Inserção da TGFIPI");
						queInsTGFIPI.flushBatchTail();

						printFromDebug("Descarregando Batch de Atualização de registro");
						queUpdTGFIPN.flushBatchTail();

						printFromDebug("Descarregando Batch de Inserção de registro");
						queInsTGFIPN.flushBatchTail();

						printFromDebug("Descarregando Batch de Atualização do Status do registro");
						queUpdTGFDITBP.flushBatchTail();
						
						printFromDebug("Descarregando Batch de Atualização de registro (queUpdIpiTGFPRO)");
						queUpdIpiTGFPRO.flushBatchTail();
						
						printFromDebug("Processo de importação do IPI concluída com sucesso, comitando a transação!");

						// Set only after every flush succeeded.
						status.setProcessou(true);

					} finally {
						// Runs on success and on failure alike, before control returns to the
						// transaction handler.
						NativeSql.releaseResources(queGetTGFIPI);
						NativeSql.releaseResources(queGetTGFIPN);
						NativeSql.releaseResources(queInsTGFIPI);
						NativeSql.releaseResources(queInsTGFIPN);
						NativeSql.releaseResources(queUpdTGFIPN);
						NativeSql.releaseResources(queUpdTGFDITBP);
						NativeSql.releaseResources(queInsBackUpTGFIPN);
						NativeSql.releaseResources(queUpdIpiTGFPRO);
						JdbcWrapper.closeSession(jdbcWrapper);
					}

				}
			});

		} catch (Exception e) {
			printFromDebug("Erro ao tentar efetuar importação do Pis e Cofins, todos os dados foram revertidos!");
			printFromDebug(e);
			// The error is stored and the method returns normally to processar.
			status.setError(e);
		} finally {
			JapeSession.close(hnd);
		}

		return status;

	}

	/**
	 * Método para gerar a chave que é utilizada no cache de Alíquota de IPI,
	 * essa chave é utilizada para identificar se a mesma já foi processada.
	 * 
	 * @param tribIPIVO
	 * @return String
	 */
	private String buildIPIVOKey(DynamicVO tribIPIVO) {

		// Example: CSTENT 50, CSTSAI 0, rate 5 and CODENQ 999 give
		// "|CSTIPIENT=50|CSTIPISAI=0|PERCENTUAL=5|CODENQIPIENT=999|CODENQIPISAI=999|".
		// BigDecimal.toString keeps the scale, so 5 and 5.00 yield different keys. CSTENT, CSTSAI
		// and ALIQIPI must be non-null.
		return String.format("|CSTIPIENT=%s|CSTIPISAI=%s|PERCENTUAL=%s|CODENQIPIENT=%s|CODENQIPISAI=%s|", tribIPIVO.asBigDecimal("CSTENT").toString(),
				tribIPIVO.asBigDecimal("CSTSAI").toString(), tribIPIVO.asBigDecimal("ALIQIPI").toString(), tribIPIVO.asString("CODENQ"), tribIPIVO.asString("CODENQ"));
	}

	/**
	 * Método para buscar o VO da TGFIPI referente a regra existente.
	 * 
	 * @param queGetDadosTGFIPI
	 * @param tribIPIVO
	 * @return
	 * @throws Exception
	 */
	private DynamicVO buscarIPIVO(NativeSql queGetDadosTGFIPI, DynamicVO tribIPIVO) throws Exception {

		// Guards against being handed an unprepared statement.
		if (queGetDadosTGFIPI == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E06892", new RuntimeException("Erro interno: A Query de Busca Dados TGFIPI está nulo!"));

		queGetDadosTGFIPI.setNamedParameter("CSTIPIENT", tribIPIVO.asBigDecimal("CSTENT"));
		queGetDadosTGFIPI.setNamedParameter("CSTIPISAI", tribIPIVO.asBigDecimal("CSTSAI"));
		queGetDadosTGFIPI.setNamedParameter("PERCENTUAL", tribIPIVO.asBigDecimal("ALIQIPI"));
		queGetDadosTGFIPI.setNamedParameter("CODENQIPIENT", tribIPIVO.asString("CODENQ"));
		// The same CODENQ is matched against both enquadramento columns.
		queGetDadosTGFIPI.setNamedParameter("CODENQIPISAI", tribIPIVO.asString("CODENQ"));

		// Rows are mapped onto AliquotaIPI value objects; the first match is returned, or null.
		Collection<DynamicVO> ipiVO = queGetDadosTGFIPI.asVOCollection("AliquotaIPI");

		return (ipiVO != null && !ipiVO.isEmpty()) ? ipiVO.iterator().next() : null;
	}

	/**
	 * Método para gerar o código utilizado como sequencia, para próxima
	 * inserção de IPI.
	 * 
	 * @param jdbcWrapper
	 * @return
	 * @throws Exception
	 */
	private BigDecimal getNextCodIpi(JdbcWrapper jdbcWrapper) throws Exception {

		NativeSql queGetCodIPI = null;
		ResultSet rsCodIpi = null;
		try {
			// Runs on the caller's wrapper, so it reads within the same session as the import.
			queGetCodIPI = new NativeSql(jdbcWrapper);
			queGetCodIPI.appendSql(" SELECT MAX(CODIPI) AS CODIPI ");
			queGetCodIPI.appendSql(" FROM TGFIPI ");

			// The maximum is taken over the whole table, across all companies.
			rsCodIpi = queGetCodIPI.executeQuery();
			// MAX retorna nulo quando a tabela está vazia
			if (rsCodIpi.next())
				return BigDecimalUtil.getValueOrZero(rsCodIpi.getBigDecimal("CODIPI"));
			else
				return BigDecimal.ZERO;

		} finally {
			// The result set and statement are released on every path, including when the query
			// throws.
			JdbcUtils.closeResultSet(rsCodIpi);
			NativeSql.releaseResources(queGetCodIPI);
		}
	}

	/**
	 * Método para buscar o VO da TGFIPN referente a regra existente.
	 * 
	 * @param queGetDadosTGFIPN
	 * @param tribIPIVO
	 * @param codIpi
	 * @return
	 * @throws Exception
	 */
	private DynamicVO buscarIPNVO(NativeSql queGetDadosTGFIPN, DynamicVO tribIPIVO, BigDecimal codIpi) throws Exception {

		// Guards against being handed an unprepared statement.
		if (queGetDadosTGFIPN == null)
			throw SKError.registry(TSLevel.ERROR, "CORE_E06893", new RuntimeException("Erro interno: A Query de Busca Dados TGFIPN está nulo!"));

		// Matches on both NCM and rate code, so the same NCM linked to a different rate counts as
		// absent.
		queGetDadosTGFIPN.setNamedParameter("NCM", tribIPIVO.asString("NCM"));
		queGetDadosTGFIPN.setNamedParameter("CODIPI", codIpi);

		// Rows are mapped onto IpiNCM value objects; the first match is returned, or null.
		Collection<DynamicVO> ipnVO = queGetDadosTGFIPN.asVOCollection("IpiNCM");

		return (ipnVO != null && !ipnVO.isEmpty()) ? ipnVO.iterator().next() : null;
	}

	/**
	 * Método para resolver a descrição do IPI referente ao registro.
	 * 
	 * @param tribIPIVO
	 * @return String com a descrição do IPI.
	 */
	private String buildDescricaoIPI(DynamicVO tribIPIVO) {
		// A missing parameter gives an empty description.
		String descrIpi = StringUtils.getNullAsEmpty(this.paramDescricaoIPI);

		// For example, template "IPI $ALIQIPI%" and rate 5 give "IPI 5%". Every occurrence is
		// replaced, and the rate must be non-null.
		descrIpi = descrIpi.replaceAll("\\$ALIQIPI", tribIPIVO.asBigDecimal("ALIQIPI").toString());

		return descrIpi;
	}

	/**
	 * Loads the SQL text from a resource file located relative to IntegracaoTributoSQLLoader and
	 * binds it to the given wrapper.
	 */
	private NativeSql prepararNativeSQL(String queryFile, JdbcWrapper jdbc) throws Exception {

		// Preparar e pre compilar SQL
		NativeSql nativeSql = new NativeSql(jdbc, IntegracaoTributoSQLLoader.class, queryFile);
		// Lets the same statement run many times with new parameters, which the loops rely on.
		nativeSql.setReuseStatements(true);

		// The three existence lookups ending in "/queIntegracaoTribGet.sql" and the ICMS sequence
		// query get no batch size. Every other file, including the IDALIQ lookup and the product
		// queries, gets a batch size of 2000.
		if (!queryFile.endsWith("/queIntegracaoTribGet.sql") && !queryFile.equals("icms/queIntegracaoTribGetSequencia.sql"))
			nativeSql.setBatchUpdateSize(2000);

		return nativeSql;
	}

	/**
	 * Método para buscar o VO de impostos de integração solicitado.
	 * 
	 * @param tipoImposto
	 * @return
	 */
	private DynamicVO buscarVOImpostoIntegracao(BigDecimal tipoImposto) {
		try {
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			// The detail header is identified by company, tax type and import timestamp from the
			// preferences.
			Object[] pk = new Object[] { this.preferences.getCodEmpresa(), tipoImposto, this.preferences.getDataHoraImp() };
			DynamicVO impostoIntegracaoVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("DetalheImportacaoTributo", pk);
			return impostoIntegracaoVO;
		} catch (Exception e) {
			// Any lookup failure becomes a registered IllegalArgumentException with the cause
			// attached.
			throw SKError.registry(TSLevel.ERROR, "CORE_E06894", new IllegalArgumentException("Erro ao tentar buscar dados de tributação para o imposto!", e));
		}
	}

	/*
	 * 
	 * FUNÇÕES DE APOIO
	 * 
	 */

	private void printFromDebug(Throwable throwable) {
		// Does nothing unless the debug parameter is on; when it is, the message and stack trace
		// are printed.
		if (this.paramDebugMode) {
			printFromDebug(throwable.getMessage());
			throwable.printStackTrace();
		}
	}

	private void printFromDebug(String message) {
		// Debug messages go to standard output, never to the error stream.
		if (this.paramDebugMode)
			System.out.println(String.format("[%s] -> %s", SERVICE_NAME, message));
	}

	/**
	 * Inner, non-static class, so each instance belongs to a service instance. Its public fields
	 * start at false, empty, zero and null, which is also the state returned for taxes that were
	 * skipped.
	 */
	public class StatusProcessamento {
		public boolean processou = false;

		/**
		 * Stays empty when the flow returns before opening its transaction.
		 */
		public String backUpTableName = "";
		/**
		 * Total detail rows read; it can differ from inserts plus updates plus ignored, since
		 * PIS/COFINS counts per tax and direction and ICMS duplicates may count nothing.
		 */
		public Integer qtdRegistro = 0;
		public Integer qtdInsert = 0;
		public Integer qtdUpdate = 0;
		public Integer qtdIgnorado = 0;

		/**
		 * Non-null only when the transaction block threw; processou is then false.
		 */
		public Throwable error = null;

		/**
		 * @return the processou
		 */
		public boolean isProcessou() {
			return this.processou;
		}

		/**
		 * @param processou
		 *            the processou to set
		 */
		public void setProcessou(boolean processou) {
			this.processou = processou;
		}

		/**
		 * @return the backUpTableName
		 */
		public String getBackUpTableName() {
			return this.backUpTableName;
		}

		/**
		 * @param backUpTableName
		 *            the backUpTableName to set
		 */
		public void setBackUpTableName(String backUpTableName) {
			this.backUpTableName = backUpTableName;
		}

		/**
		 * @return the qtdRegistro
		 */
		public Integer getQtdRegistro() {
			return this.qtdRegistro;
		}

		/**
		 * @param qtdRegistro
		 *            the qtdRegistro to set
		 */
		public void setQtdRegistro(Integer qtdRegistro) {
			this.qtdRegistro = qtdRegistro;
		}

		/**
		 * @return the qtdInsert
		 */
		public Integer getQtdInsert() {
			return this.qtdInsert;
		}

		public void addInsert() {
			// Integer fields are unboxed, incremented and re-boxed on each call.
			this.qtdInsert++;
		}

		/**
		 * @return the qtdUpdate
		 */
		public Integer getQtdUpdate() {
			return this.qtdUpdate;
		}

		public void addUpdate() {
			this.qtdUpdate++;
		}

		/**
		 * @return the qtdIgnorado
		 */
		public Integer getQtdIgnorado() {
			return this.qtdIgnorado;
		}

		public void addIgnorado() {
			this.qtdIgnorado++;
		}

		/**
		 * @return the error
		 */
		public Throwable getError() {
			return this.error;
		}

		/**
		 * @param error
		 *            the error to set
		 */
		public void setError(Throwable error) {
			this.error = error;
		}
	}

	/**
	 * Reads the detail rows for one tax type, company and import time, and writes NCM and CEST
	 * onto each product where they differ. All three XML attributes are required.
	 */
	public void atualizarImpostosProduto(Element parametros) throws Exception {
		BigDecimal tipoImposto = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "tipoImposto"); // 1=ICMS,2=PISCOFINS,3=IPI
		BigDecimal codEmpresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codEmp");
		Timestamp dataHoraImp = XMLUtils.getRequiredAttributeAsTimestamp(parametros, "dhImport");

		// Any tax type other than 1 or 2 falls through to the IPI query.
		Collection<IntegracaoProduto> dadosProdutosPorTipoDeImposto = dadosProdutosPorTipoImposto(tipoImposto.intValue(), codEmpresa, dataHoraImp);
		if (CollectionUtils.isNotEmpty(dadosProdutosPorTipoDeImposto)) {
			for (IntegracaoProduto produto : dadosProdutosPorTipoDeImposto) {

				// A product without a row comes back as an empty object with null NCM and CEST.
				IntegracaoProduto produtoTGFPRO = buscarDadosProduto(produto.getCodProd());

				// Se o NCM da DITB for diferente do NCM atual e não for nulo, atualiza NCMTGFPRO
				Boolean atualizaNcm = !StringUtils.isEmpty(produto.getNcm()) && !produto.getNcm().equalsIgnoreCase(produtoTGFPRO.getNcm());
				// Se o CEST da DITB for diferente do CEST atual e não for nulo, atualiza CESTTGFPRO
				Boolean atualizaCest = !BigDecimalUtil.isEmpty(produto.getCodEspecSt()) && produto.getCodEspecSt().compareTo(BigDecimalUtil.getValueOrZero(produtoTGFPRO.getCodEspecSt())) != 0;

				// A differing, non-empty NCM from the detail replaces the product's value;
				// otherwise the current one is kept. For example, detail "22021000" against
				// product "22029000" gives "22021000". The comparison ignores case.
				String ncm = atualizaNcm ? produto.getNcm() : produtoTGFPRO.getNcm();
				// The product's CEST is treated as zero when null before comparing; when
				// unchanged, the current value, even null, is written back.
				BigDecimal cest = atualizaCest ? produto.getCodEspecSt() : produtoTGFPRO.getCodEspecSt();

				// Only products with at least one changed value are written; the other field is
				// sent with its current value.
				if (atualizaNcm || atualizaCest) {
					// Each product is updated in a separate session opened by atualizaProduto.
					atualizaProduto(produto, ncm, cest);
				}
			}
		} else {
			// An empty result is reported as an error rather than treated as nothing to do.
			throw SKError.registry(TSLevel.ERROR, "CORE_E06895", new Exception("Não foi possível encontrar o(s) produto(s)."));
		}
	}

	private Collection<IntegracaoProduto> dadosProdutosPorTipoImposto(int tipoImposto, BigDecimal codEmpresa, Timestamp dataHoraImp) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet sqlResult = null;

		Collection<IntegracaoProduto> retorno = new ArrayList<IntegracaoProduto>();
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			if (tipoImposto == 1)// ICMS
			{
				// The statement for the chosen tax type replaces the one created just above.
				sql = prepararNativeSQL("icms/buscarDadosTGFDITBI.sql", jdbc);
			} else if (tipoImposto == 2)// PISCOFINS
			{
				sql = prepararNativeSQL("federal/buscaDadosProdutoTGFDITBF.sql", jdbc);
			} else // IPI
			{
				sql = prepararNativeSQL("ipi/buscarDadosTGFDITBP.sql", jdbc);
			}
			// Every query receives the same three parameters: company, tax type and import time.
			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("TIPOIMP", tipoImposto);
			sql.setNamedParameter("DHIMPORT", dataHoraImp);

			sqlResult = sql.executeQuery();

			while (sqlResult.next()) {
				// Each row becomes a product with its code, NCM and CEST from the detail table.
				IntegracaoProduto produto = new IntegracaoProduto(sqlResult.getBigDecimal("CODPROD"), sqlResult.getString("NCM"), sqlResult.getBigDecimal("CODESPECST"));
				retorno.add(produto);
			}
		} finally {
			// The result set, statement and session are released on every path, including when a
			// query throws.
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return retorno;
	}

	private IntegracaoProduto buscarDadosProduto(BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet sqlResult = null;
		// Returned as is, with empty fields, when the product code has no row.
		IntegracaoProduto retorno = new IntegracaoProduto();

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);

			// Reads only the two columns that atualizarImpostosProduto compares.
			sql.appendSql("SELECT PRO.NCM, PRO.CODESPECST FROM TGFPRO PRO WHERE PRO.CODPROD = :CODPROD");

			sql.setNamedParameter("CODPROD", codProd);
			sqlResult = sql.executeQuery();
			if (sqlResult.next()) {
				retorno.setNcm(sqlResult.getString("NCM"));
				retorno.setCodEspecSt(sqlResult.getBigDecimal("CODESPECST"));
			}

		} catch (Exception e) {
			// Any failure is wrapped in a registered error before it is thrown.
			throw SKError.registry(TSLevel.ERROR, "CORE_E06896", new Exception(e));
		} finally {
			// The result set, statement and session are released on every path, including when the
			// query throws.
			JdbcUtils.closeResultSet(sqlResult);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}

		return retorno;
	}

	private void atualizaProduto(final IntegracaoProduto produto, final String ncm, final BigDecimal cest) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			// The session is opened here and closed in finally even when the block throws.
			hnd = JapeSession.open();

			// The product change is made inside execEnsuringTX.
			hnd.execEnsuringTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					// Loads the product entity by its code; the NCM and CEST on its value object
					// are then replaced.
					PersistentLocalEntity prodEntity = dwfFacade.findEntityByPrimaryKey("Produto", new Object[] { produto.getCodProd() });

					DynamicVO prodVO = ((DynamicVO) prodEntity.getValueObject());
					prodVO.setProperty("NCM", ncm);
					prodVO.setProperty("CODESPECST", cest);

					// The changed value object is written back through setValueObject, which is
					// where the new values are handed to the entity.
					prodEntity.setValueObject((EntityVO) prodVO);
				}
			});
		} finally {
			// Runs whether or not the update succeeded.
			JapeSession.close(hnd);
		}
	}

}
