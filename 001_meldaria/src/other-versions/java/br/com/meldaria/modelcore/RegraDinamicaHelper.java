/*
 * Runs the dynamic business rules that the TGFRNG.sql query returns for a place (onde), a moment
 * (quando) and an operation type. Each failed rule becomes an approval request in the
 * LiberacaoLimite entity (TSILIB table). The constructor fixes the table, place, moment and
 * logged-in user, and setPk1/setPk2 must be called before executarRegrasDaTop, because the
 * procedure inputs and the request key both use them. For each rule, callProcedure returns a
 * ResultadoExecucao. Rules without an event only block the operation on failure; rules with an
 * event create, update or remove the request that carregaLiberacao finds, and getNextSeqCascata
 * numbers new requests. Requests still pending are collected for getSolicitacoesLiberacao.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

public class RegraDinamicaHelper {

	public static String PORTAIS="PORTAIS";

	public static String FINANCEIRO="FINANC";

	public static String CONFIRMACAO="CONFIRM";

	public static String SALVAR_CABECALHO="SAVECAB";

	public static String SALVAR_ITEM="SAVEITE";

	/**
	 * The only rule type this class executes; any other TIPOEXPRESSAO aborts executarRegrasDaTop.
	 */
	public static String STORED_PROCEDURE="STP";

	public static String SCRIPT="SCRIPT";

	/**
	 * Session property key, set to true in the JapeSession when executarRegrasDaTop starts.
	 */
	public static final String FROM_REGRA_DINAMICA_PROPERTY = "FROM_REGRA_DINAMICA_PROPERTY";


	/**
	 * Gets one LiberacaoSolicitada for each rule whose request stays pending, and keeps growing if
	 * executarRegrasDaTop runs again on the same instance.
	 */
	private Collection<LiberacaoSolicitada> solicitacoesLiberacao = new ArrayList<LiberacaoSolicitada>();

	private String onde;
	private String quando;
	/**
	 * Read once in the constructor and written as CODUSUSOLICIT on new requests.
	 */
	private BigDecimal usuarioLogado;
	/**
	 * pk1 is the first procedure input and the request's NUCHAVE; pk2 is an optional second input
	 * and the SEQUENCIA, with null stored as zero.
	 */
	private BigDecimal pk1;
	private BigDecimal pk2;
	private String nomeTabela;



	/**
	 * Construtor.<br>
	 *
	 * @param nomeTabela Nome da tabela principal, será utilizado ao registrar a solicitação de liberação (TABELA = nomeTabela)
	 * @param onde Onde a regra é executada
	 * @param quando Quando a regra é executada
	 */
	public RegraDinamicaHelper(String nomeTabela, String onde, String quando) {
		super();
		this.nomeTabela = nomeTabela;
		this.onde = onde;
		this.quando = quando;
		// Needs a current authentication when the helper is built, not when the rules run.
		this.usuarioLogado = AuthenticationInfo.getCurrent().getUserID();
	}

	/**
	 * Seta a PK1.
	 */
	public void setPk1(BigDecimal pk1) {
		this.pk1 = pk1;
	}

	/**
	 * Seta a PK2.
	 */
	public void setPk2(BigDecimal pk2) {
		this.pk2 = pk2;
	}

	public Collection<LiberacaoSolicitada> getSolicitacoesLiberacao(){
		// Returns the field itself, so callers see and share later additions.
		return solicitacoesLiberacao;
	}


	/**
	 * vlrSolicitado is written as VLRATUAL on every request this run creates or updates.
	 */
	public void executarRegrasDaTop(BigDecimal codTipOper, BigDecimal vlrSolicitado) throws Exception {

		JdbcWrapper jdbc = null;

		// Marca a sessão como execução de regra dinâmica
		JapeSession.putProperty(FROM_REGRA_DINAMICA_PROPERTY, true);

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The session opened here is closed in the finally block, even when a rule throws.
			jdbc.openSession();

			NativeSql querySeqCascata = new NativeSql(jdbc);
			querySeqCascata.appendSql(" SELECT ");
			querySeqCascata.appendSql("    MAX(SEQCASCATA), ");
			querySeqCascata.appendSql("    COUNT(1) ");
			querySeqCascata.appendSql(" FROM ");
			querySeqCascata.appendSql("    TSILIB ");
			querySeqCascata.appendSql(" WHERE ");
			querySeqCascata.appendSql("    NUCHAVE = :NUCHAVE AND ");
			querySeqCascata.appendSql("    TABELA = :TABELA AND ");
			querySeqCascata.appendSql("    EVENTO = :EVENTO AND ");
			querySeqCascata.appendSql("    SEQUENCIA = :SEQUENCIA AND ");
			querySeqCascata.appendSql("    NUCLL = 0 ");
			// Reused for each new request in the loop, with parameters rebound in
			// getNextSeqCascata; only rows with NUCLL = 0 are counted.
			querySeqCascata.setReuseStatements(true);

			NativeSql query = new NativeSql(jdbc);
			// SQL is loaded from the TGFRNG.sql resource beside this class and bound to ONDE,
			// QUANDO and CODTIPOPER.
			query.loadSql(this.getClass(), "TGFRNG.sql");

			query.setNamedParameter("ONDE", onde);
			query.setNamedParameter("QUANDO", quando);
			query.setNamedParameter("CODTIPOPER", codTipOper);

			ResultSet rs = query.executeQuery();
			while (rs.next()) {
				ResultadoExecucao resultado = null;

				String descricaoRegra = rs.getString("DESCRICAO");
				String tipo = rs.getString("TIPOEXPRESSAO");

				// A rule of another type stops the whole loop, even though earlier rows have
				// already been handled.
				if (!STORED_PROCEDURE.equals(tipo)) {
					throw SKError.registry(TSLevel.ERROR,"CORE_E01363",
							new IllegalStateException(String.format(
									"O tipo de regra dinâmica \"%s\" ainda não é suportado aqui. [Regra: %s]",
									tipo, descricaoRegra)));
				}

				BigDecimal evento = rs.getBigDecimal("EVENTO");

				try {
					resultado = callProcedure(jdbc.getConnection(), rs.getString("EXPRESSAO"));
				} catch(Exception e) {
					// The message names the rule by its first column and its description.
					throw SKError.registry(TSLevel.ERROR,"CORE_E01364",
							new Exception("Erro ao executar a Regra de negócio \""
									+ rs.getBigDecimal(1) + "-" + descricaoRegra + "\".\n"
									+ e.getMessage()));
				}

				// Rules without an event never touch TSILIB: a failure throws CORE_E01366 with the
				// procedure's message appended, and a success moves on to the next rule.
				if (evento == null) {
					if (!resultado.isSucesso()) {
						StringBuffer buf = new StringBuffer();
						buf.append("A regra \"").append(descricaoRegra).append("\" não permitiu a operação.");
						if (StringUtils.isNotEmpty(resultado.getMensagem())) {
							buf.append("\n\n").append(resultado.getMensagem());
						}
						throw SKError.registry(TSLevel.ERROR,"CORE_E01366",
								new IllegalStateException(buf.toString()));
					}

					continue;
				}

				// Se não for uma operação que não requer liberação (mais fácil
				// verificando o evento) efetua libera o que estiver liberado na
				// TSILIB e solicita liberação

				// Se existe um usuário já definido na procedure, mantem ele
				BigDecimal liberador = resultado.getCodUsuLib();
				// A non-zero approver from the procedure wins; for zero, the rule's CODUSULIB is
				// used, and a null there becomes zero.
				if (liberador.intValue() == 0) {
					liberador = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODUSULIB"));
				}

				BigDecimal nuRng = rs.getBigDecimal("NURNG");
				// Only the first record in carregaLiberacao's ordering is handled for this rule
				// and event.
				PersistentLocalEntity liberacaoEntity = carregaLiberacao(dwfEntityFacade, nuRng, evento);
				DynamicVO liberacaoAnteriorVO = null;
				if (liberacaoEntity != null) {
					liberacaoAnteriorVO = (DynamicVO) liberacaoEntity.getValueObject();
				}

				try {

					if (resultado.isSucesso()) { // TUDO OK PODE FAZER O QUE TÁ QUERENDO
						if (liberacaoAnteriorVO != null) {
							// Verifica se o Evento já foi liberado, para decidir se
							// deve apenas atualiza ou vai remover a solicitação
							boolean eventoJaLiberado = liberacaoAnteriorVO.getProperty("DHLIB") != null && !"S".equals(liberacaoAnteriorVO.getProperty("REPROVADO"));

							if (eventoJaLiberado) {
								// Já foi liberado: apenas atualiza o valor atual
								liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
								liberacaoEntity.setValueObject((EntityVO) liberacaoAnteriorVO);
							} else {
								// Pending or rejected requests are deleted once the rule passes.
								liberacaoEntity.remove();
								// Garante que não vai inserir um registro, visto que está usando a mesma VO removida
								liberacaoAnteriorVO = null;
							}
						}
					} else { // Regra não deixou liberar o evento... Solicitar liberação !!

						// An empty procedure message falls back to the rule description as the
						// observation.
						String msgObservacao = StringUtils.getEmptyAsNull(resultado.getMensagem());
						if (msgObservacao == null) {
							msgObservacao = descricaoRegra;
						}

						// Não cria solicitação quando a liberação por alçada deve ser ignorada
						if (LiberacaoAlcadaHelper.ignorarLiberacaoAlcada()) {
							// Skips both saving the request and adding it to
							// solicitacoesLiberacao.
							continue;
						} else {

							if (liberacaoAnteriorVO == null) {
								liberacaoAnteriorVO = (DynamicVO) dwfEntityFacade
										.getDefaultValueObjectInstance("LiberacaoLimite");

								liberacaoAnteriorVO.setProperty("NUCHAVE", pk1);
								liberacaoAnteriorVO.setProperty("TABELA", this.nomeTabela);
								liberacaoAnteriorVO.setProperty("EVENTO", evento);
								liberacaoAnteriorVO.setProperty("SEQUENCIA", BigDecimalUtil.getValueOrZero(pk2));
								liberacaoAnteriorVO.setProperty("CODUSUSOLICIT", usuarioLogado);
								liberacaoAnteriorVO.setProperty("NURNG", nuRng);

								// Example: existing requests with SEQCASCATA 0 and 1 give 2; no
								// requests give 0.
								liberacaoAnteriorVO.setProperty("SEQCASCATA", getNextSeqCascata(querySeqCascata, evento));
								liberacaoAnteriorVO.setProperty("DHSOLICIT", new Timestamp(System.currentTimeMillis()));
								// A new request has no DHLIB, so the check below always adds it as
								// pending.
								liberacaoAnteriorVO.setProperty("VLRLIMITE", BigDecimal.ZERO);
								liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
								liberacaoAnteriorVO.setProperty("CODUSULIB", liberador);
								liberacaoAnteriorVO.setProperty("OBSERVACAO", msgObservacao);

								liberacaoEntity = dwfEntityFacade.createEntity("LiberacaoLimite",
										(EntityVO) liberacaoAnteriorVO);
							} else {
								// Existe uma solicitação anterior: atualiza o valor atual
								if (liberacaoAnteriorVO.asBigDecimalOrZero("CODUSULIB").compareTo(BigDecimal.ZERO) == 0)
									liberacaoAnteriorVO.setProperty("CODUSULIB", liberador);

								// Para atualar o vlratual de um evento reprovado
								if (liberacaoAnteriorVO.asBoolean("REPROVADO")
										&& liberacaoAnteriorVO.asBigDecimal("VLRATUAL").compareTo(vlrSolicitado) != 0) {

									// Torna válido para que ele faça uma nova solicitação
									liberacaoAnteriorVO.setProperty("REPROVADO", "N");
									liberacaoAnteriorVO.setProperty("DHLIB", null);
									liberacaoAnteriorVO.setProperty("CODUSULIB", BigDecimal.ZERO);
								}

								liberacaoAnteriorVO.setProperty("VLRATUAL", vlrSolicitado);
								liberacaoAnteriorVO.setProperty("OBSERVACAO", msgObservacao);

								liberacaoEntity.setValueObject((EntityVO) liberacaoAnteriorVO);
							}
						}

						// Adiciona a solicitação de liberação quando ainda não está liberada
						if (liberacaoAnteriorVO != null) {
							// Released means DHLIB is set and the current value fits the released
							// amount, compared as doubles; example: released 100, now 120, so the
							// request is added again.
							boolean liberado = liberacaoAnteriorVO.getProperty("DHLIB") != null &&
									liberacaoAnteriorVO.asDouble("VLRATUAL")	<= liberacaoAnteriorVO.asDouble("VLRLIBERADO");

							 if (!liberado) {
								 // Wraps the dynamic VO in the typed interface that
								 // LiberacaoSolicitada.createFromVo expects.
								 LiberacaoLimiteVO voTipado = ValueObjectManager.getSingleton().wrapInterface(liberacaoAnteriorVO, LiberacaoLimiteVO.class);
								 this.solicitacoesLiberacao.add(LiberacaoSolicitada.createFromVo(voTipado));
							 }
						}
					}
				} catch (Exception e) {
					// The procedure result is printed to stdout before the error is rethrown as
					// CORE_E01365 with the rule description.
					if (resultado != null) {
						System.out.println("Resultado da procedure = " + resultado.toString());
						e.printStackTrace();
					}
					String message = String.format("Erro no mecanismo da regra dinâmica \"%s\". Mensagem Original: \"%s\"", descricaoRegra, e.getMessage());
					throw SKError.registry(TSLevel.ERROR,"CORE_E01365",
							new IllegalStateException(message));
				}

			}
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

	/**
	 * Rebinds the shared count query for this request key and returns MAX(SEQCASCATA)+1, or 0 when
	 * no rows match.
	 */
	private BigDecimal getNextSeqCascata(NativeSql query, BigDecimal evento) throws Exception {
		query.setNamedParameter("NUCHAVE", this.pk1);
		query.setNamedParameter("TABELA", this.nomeTabela);
		query.setNamedParameter("EVENTO", evento);
		query.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(this.pk2));

		ResultSet rsSeqCascata = query.executeQuery();
		int seq = 0;
		// COUNT tells "no rows" apart from "highest sequence is 0": with no rows the result is 0,
		// and with a single row at 0 it is 1.
		if (rsSeqCascata.next() && rsSeqCascata.getInt(2) > 0) {
			seq = rsSeqCascata.getInt(1);
			seq++;
		}

		return new BigDecimal(seq);
	}

	private PersistentLocalEntity carregaLiberacao(EntityFacade dwfEntityFacade, BigDecimal nuRng, BigDecimal evento)
			throws Exception {
		// Including NURNG gives each rule its own request for the same key, table, event and
		// sequence.
		Object[] args = { nuRng, pk1, this.nomeTabela, evento, BigDecimalUtil.getValueOrZero(pk2) };
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite",
				"this.NURNG = ? AND this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ",
				args);
		// Under descending order, rejected ("S") records come first, then the highest SEQCASCATA.
		finder.setOrderBy("this.REPROVADO DESC, this.SEQCASCATA DESC, this.VLRLIBERADO, this.VLRATUAL");

		Collection c = dwfEntityFacade.findByDynamicFinder(finder);

		PersistentLocalEntity liberacao = null;
		if (!c.isEmpty()) {
			liberacao = (PersistentLocalEntity) c.iterator().next();
		}

		// Returns null when no request exists yet.
		return liberacao;
	}

	/**
	 * Passes pk1, then pk2 only when it is set, so the procedure's input count depends on pk2; the
	 * three outputs are read back through ResultadoExecucao.buildFromCaller.
	 */
	private ResultadoExecucao callProcedure(Connection conn, String procedureName) throws Exception {
		ProcedureCaller p = new ProcedureCaller(procedureName);
		p.addInputParameter(this.pk1);

		if (this.pk2 != null) {
			p.addInputParameter(this.pk2);
		}

		p.addOutputParameter(Types.VARCHAR, "sucesso");
		p.addOutputParameter(Types.VARCHAR, "mensagem");
		p.addOutputParameter(Types.NUMERIC, "codUsuLib");

		// Runs on the rule loop's own connection, inside the same JDBC session.
		p.execute(conn);

		ResultadoExecucao result = ResultadoExecucao.buildFromCaller(p);

		return result;
	}
}
