/*
 * Runs a job that keeps one automatic data-consolidation configuration row in line with the
 * default manager configuration. configurarAngedamento opens a low-priority session and a JDBC
 * session, then asks podemosAgendarConsolidacao whether the feature may be switched on, which may
 * save a parameter. agendarConsolidacaoGlobal then looks for the row flagged AUTOMATICO = 'S'. An
 * existing row gets a FluidUpdateVO holding only the columns that differ from the defaults, and a
 * missing one gets a FluidCreateVO with every column filled. The result is written in one
 * transaction, and only when there is something to write.
 */
package br.com.meldaria.modelcore.evo.consolidacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidVO;
import br.com.meldaria.modelcore.comercial.gerenteonline.GerenteOnLineConfig;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AgendamentoAutomaticoConsolidacaoDadosHelper {
	
	/**
	 * Shared zero that validateValueBigDecimal returns in place of null.
	 */
	public static final BigDecimal ZERO = BigDecimal.ZERO;
	
	/**
	 * Entry point: any exception is printed and swallowed, so callers never see a failure, and the
	 * finally block closes the JDBC session and the session handle on every path, including the
	 * early return when scheduling is not allowed.
	 */
	public static void configurarAngedamento() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null; 
		try {
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			
			jdbc = JapeFactory.getEntityFacade().getJdbcWrapper();
			jdbc.openSession();
			
			if (!podemosAgendarConsolidacao(hnd, jdbc)) {
				return;
			}
			
			// The defaults built with argument zero supply every value that is compared against,
			// or written to, the row, apart from the two percentage parameters.
			GerenteOnLineConfig defaultConfig = GerenteOnLineConfig.buildConfig(BigDecimal.ZERO);
			
			agendarConsolidacaoGlobal(defaultConfig, hnd);
		} catch (Exception e) {
			System.out.println("[AgendamentoAutomaticoConsolidacaoDadosHelper] Erro ao executar o job");
			e.printStackTrace();
			return;
		} finally{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns true only when the EVO automatic-consolidation parameter is on. If the general
	 * consolidation parameter is off, it is switched to 'S' in its own transaction, unless TGFCMV
	 * already has a row; in that case false is returned and nothing is saved. Example: EVO on,
	 * general off and TGFCMV empty saves 'S' and returns true; EVO on with general already on
	 * returns true without running the query.
	 */
	private static boolean podemosAgendarConsolidacao(JapeSession.SessionHandle hnd, JdbcWrapper jdbc) throws Exception {
		boolean consolidacaoAutomaticaEvoAtiva = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.habilitar.consolidacao.automatica.gol.evo");
		if (!consolidacaoAutomaticaEvoAtiva) return false;
		
		boolean consolidacaoAtiva = MGECoreParameter.getParameterAsBoolean("com.gol.usar.consolidacao.dados");
		
		if (!consolidacaoAtiva) {
			NativeSql query = new NativeSql(jdbc);
			// Only the existence of any row matters, so a constant is selected.
			ResultSet result = query.executeQuery("SELECT 1 FROM TGFCMV");
			if (result.next()) { // Quer dizer que o cliente ja teve consolidacao ativa, n devemos ativar
				return false;
			}
			
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					MGECoreParameter.saveParameter("com.gol.usar.consolidacao.dados", "S");
				}
			});
		}
		
		return true;
	}
	
	/**
	 * Null-aware inequality: both null gives false, and a null on just one side gives true, either
	 * because objA is null or because equals(null) is false; otherwise equals decides.
	 * BigDecimal.equals also compares scale, so 5.0 against 5.00 counts as different and triggers
	 * a set.
	 */
	private static boolean isDifferent(Object objA, Object objB) {
		if (objA == null && objB == null) return false;

		if (objA == null || !objA.equals(objB)) return true;
		
		return false;
	}
	
	/**
	 * The two percentages are cast to BigDecimal, so a parameter of another type throws
	 * ClassCastException, which configurarAngedamento catches and prints.
	 */
	private static void agendarConsolidacaoGlobal(GerenteOnLineConfig defaultConfig, JapeSession.SessionHandle hnd) throws Exception {
		JapeWrapper consolidacaoConfigDAO = JapeFactory.dao("ConsolidacaoConfig");
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		BigDecimal percCustoFix = (BigDecimal) MGECoreParameter.getParameter("com.custo.fixo");
		BigDecimal percComissao = (BigDecimal) MGECoreParameter.getParameter("com.per.comissao");
		
		// Only rows flagged AUTOMATICO = 'S' are looked up, ignoring the entity's own criteria;
		// when several match, the first one the iterator returns is the one updated.
		FinderWrapper finderWrpp = new FinderWrapper("ConsolidacaoConfig", "this.AUTOMATICO = 'S'");
		finderWrpp.setIgnoreEntityCriteria(true);
		// The finder runs twice, once for the emptiness test and once to take the first row.
		DynamicVO consolidacaoConfigVO = entityFacade.findByDynamicFinderAsVO(finderWrpp).isEmpty() ? null
				: (DynamicVO) entityFacade.findByDynamicFinderAsVO(finderWrpp).iterator().next();
		
		FluidVO<?> consolidacaoConfigOperator = null;
		
		final Object finalConsolidacaoOperator;
		
		if (consolidacaoConfigVO != null) {
			// The update branch returns null when no column differs, so the operator can be null
			// here.
			finalConsolidacaoOperator = prepareUpdateAgendamento(consolidacaoConfigVO, percCustoFix, percComissao, defaultConfig, consolidacaoConfigDAO);
		} else {
			// A newly created row gets zero as its user code.
			finalConsolidacaoOperator = prepareCreateAgendamento(percCustoFix, percComissao, BigDecimal.ZERO, defaultConfig, consolidacaoConfigDAO);
		}
		
		// Null means the stored row already matches the defaults, so no transaction is opened.
		if (finalConsolidacaoOperator != null) {
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					// The logged user is set to zero inside the transaction before writing; the
					// instanceof test sends an existing row to update and a new one to save.
					JapeSessionContext.putProperty("usuario_logado", BigDecimal.ZERO);
					if (finalConsolidacaoOperator instanceof FluidUpdateVO) {
						((FluidUpdateVO) finalConsolidacaoOperator).update();
					} else {
						((FluidCreateVO) finalConsolidacaoOperator).save();
					}
				}
			});
		}
	}

	/**
	 * Copies a default into the update only when isDifferent reports a change between the stored
	 * value, passed first, and the default, so a null default over a stored value writes null.
	 * Returns null when nothing changed, which lets the caller skip the transaction. Columns that
	 * are set only at creation, such as DESCRICAO, CODUSU, COMISSAOPOR or AUTOMATICO, are never
	 * touched here.
	 */
	private static FluidUpdateVO prepareUpdateAgendamento(DynamicVO consolidacaoConfigVO, BigDecimal percCustoFix,
			BigDecimal percComissao, GerenteOnLineConfig defaultConfig, JapeWrapper consolidacaoConfigDAO) {
		FluidUpdateVO consolidacaoConfigUpd = consolidacaoConfigDAO.prepareToUpdate(consolidacaoConfigVO);
		
		// IMPRETNOTA holds 'S' or 'N', so the boolean is mapped before the comparison.
		String consideraImpostoRetidoNota = (defaultConfig.isConsideraImpostoRetidoNota()) ? "S" : "N";
		BigDecimal tipoCusto = new BigDecimal(defaultConfig.getParamTipoCusto());
		boolean isModified = false;
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("TIPDTVEN"), defaultConfig.getParamTipoDataVenda())) {
			consolidacaoConfigUpd.set("TIPDTVEN", defaultConfig.getParamTipoDataVenda());
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("TIPDTCOM"), defaultConfig.getParamTipoDataCompra())) {
			consolidacaoConfigUpd.set("TIPDTCOM", defaultConfig.getParamTipoDataCompra());
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("TIPDTDEVVEN"), defaultConfig.getParamTipoDataDevVenda())) {
			consolidacaoConfigUpd.set("TIPDTDEVVEN", defaultConfig.getParamTipoDataDevVenda());
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("TIPDTDEVCOM"), defaultConfig.getParamTipoDataDevCompra())) {
			consolidacaoConfigUpd.set("TIPDTDEVCOM", defaultConfig.getParamTipoDataDevCompra());
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("TIPOCUSTO"), tipoCusto)) {
			consolidacaoConfigUpd.set("TIPOCUSTO", tipoCusto);
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("TIPDTGASTOFIX"), defaultConfig.getParamDataMargem())) {
			consolidacaoConfigUpd.set("TIPDTGASTOFIX", defaultConfig.getParamDataMargem());
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("FORMGASTOFIX"), defaultConfig.getParamTipoCustoFixo())) {
			consolidacaoConfigUpd.set("FORMGASTOFIX", defaultConfig.getParamTipoCustoFixo());
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("RATGASTOFIX"), defaultConfig.getParamRateio())) {
			consolidacaoConfigUpd.set("RATGASTOFIX", defaultConfig.getParamRateio());
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asString("IMPRETNOTA"), consideraImpostoRetidoNota)) {
			consolidacaoConfigUpd.set("IMPRETNOTA", consideraImpostoRetidoNota);
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("TEMCOMISSAO"), defaultConfig.getParamTemComissao())) {
			consolidacaoConfigUpd.set("TEMCOMISSAO", defaultConfig.getParamTemComissao());
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("PERCUSTOFIX"), percCustoFix)) {
			consolidacaoConfigUpd.set("PERCUSTOFIX", percCustoFix);
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asBigDecimal("PERCCOMISSAO"), percComissao)) {
			consolidacaoConfigUpd.set("PERCCOMISSAO", percComissao);
			isModified = true;
		}
		
		if (isDifferent(consolidacaoConfigVO.asString("HORAAGENDA1"), defaultConfig.getParamHoraAgenda1())) {
			consolidacaoConfigUpd.set("HORAAGENDA1", defaultConfig.getParamHoraAgenda1());
			isModified = true;
		}
		
		if (!isModified) {
			return null;
		}
		
		return consolidacaoConfigUpd;
	}

	/**
	 * Fills every column of a new row. The user code, cost type and both percentages fall back to
	 * zero when null, while the other defaults are written as given. Setting AUTOMATICO = 'S' lets
	 * the next run's finder find this row and take the update path instead of creating another.
	 */
	private static FluidCreateVO prepareCreateAgendamento(BigDecimal percCustoFix,
			BigDecimal percComissao, BigDecimal codUsu, GerenteOnLineConfig defaultConfig, JapeWrapper consolidacaoConfigDAO) {
		FluidCreateVO consolidacaoConfigCtd = consolidacaoConfigDAO.create();
		
		String consideraImpostoRetidoNota = (defaultConfig.isConsideraImpostoRetidoNota()) ? "S" : "N";
		BigDecimal tipoCusto = new BigDecimal(defaultConfig.getParamTipoCusto());
		
		consolidacaoConfigCtd.set("DESCRICAO", "Consolida\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo Autom\u00ef\u00bf\u00bdtica");
		consolidacaoConfigCtd.set("CODUSU", validateValueBigDecimal(codUsu));
		consolidacaoConfigCtd.set("AGRUPAPARC", "S");
		consolidacaoConfigCtd.set("AGRUPAVENDEDOR", "S");
		consolidacaoConfigCtd.set("TIPDTVEN", defaultConfig.getParamTipoDataVenda());
		consolidacaoConfigCtd.set("TIPDTCOM", defaultConfig.getParamTipoDataCompra());
		consolidacaoConfigCtd.set("TIPDTDEVVEN", defaultConfig.getParamTipoDataDevVenda());
		consolidacaoConfigCtd.set("TIPDTDEVCOM", defaultConfig.getParamTipoDataDevCompra());
		consolidacaoConfigCtd.set("TIPOCUSTO", validateValueBigDecimal(tipoCusto));
		consolidacaoConfigCtd.set("TIPDTGASTOFIX", defaultConfig.getParamDataMargem());
		consolidacaoConfigCtd.set("FORMGASTOFIX", defaultConfig.getParamTipoCustoFixo());
		consolidacaoConfigCtd.set("RATGASTOFIX", defaultConfig.getParamRateio());
		consolidacaoConfigCtd.set("IMPRETNOTA", consideraImpostoRetidoNota);
		consolidacaoConfigCtd.set("TEMCOMISSAO", defaultConfig.getParamTemComissao());
		// COMISSAOPOR receives the same default as TEMCOMISSAO.
		consolidacaoConfigCtd.set("COMISSAOPOR", defaultConfig.getParamTemComissao());
		consolidacaoConfigCtd.set("PERCUSTOFIX", validateValueBigDecimal(percCustoFix));
		consolidacaoConfigCtd.set("PERCCOMISSAO", validateValueBigDecimal(percComissao));
		consolidacaoConfigCtd.set("HORAAGENDA1", defaultConfig.getParamHoraAgenda1());
		// One month to consolidate, with the current time as the consolidation date.
		consolidacaoConfigCtd.set("QTDMESESCONSOLIDAR", new BigDecimal("1"));
		consolidacaoConfigCtd.set("DTCONS", TimeUtils.getNow());
		consolidacaoConfigCtd.set("AUTOMATICO", "S");
		
		return consolidacaoConfigCtd;
	}
	
	/**
	 * Returns ZERO for null and any other value unchanged.
	 */
	public static BigDecimal validateValueBigDecimal(BigDecimal value) {
		return (value != null) ? value : ZERO;
	}
	
}
