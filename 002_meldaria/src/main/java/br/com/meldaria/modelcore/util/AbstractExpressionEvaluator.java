/*
 * Evaluates script expressions attached to the controls of one screen. evaluate loads the screen's
 * control tree and asks the subclass which controls to target and which property holds their
 * script. It then registers those scripts in a shared script domain and runs them in one batch
 * against the current row. setCurrentKey and setExecutionHook must be called before evaluate to
 * take effect, and beforeEval lets subclasses add script variables.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractExpressionEvaluator implements Serializable {

	private BigDecimal idTela;
	/**
	 * Key of the row the scripts run against; when null, the scripts get no current row.
	 */
	private EntityPrimaryKey currentKey;
	private EstruturaControle ec;
	/**
	 * Used to open the virtual datasource and to fetch the screen's dataset entry.
	 */
	private Integer authenticationID;
	/**
	 * Map returned by the subclass on the last evaluate call; null until evaluate has run.
	 */
	private Map evaluatedControls;
	private BSHScriptlet.ExecutionHook executionHook;

	public AbstractExpressionEvaluator(BigDecimal idTela, Integer authenticationID) {
		this.idTela = idTela;
		this.authenticationID = authenticationID;
	}

	public void setCurrentKey(EntityPrimaryKey currentKey) {
		this.currentKey = currentKey;
	}

	public Map getEvaluatedControls() {
		return evaluatedControls;
	}

	/**
	 * Returns the map produced by the script batch, or an empty map when no targeted control has a
	 * non-empty script.
	 */
	public Map evaluate() throws Exception {
		Map result = new HashMap();

		ControleTelaVO telaVO = (ControleTelaVO) EntityFacadeFactory.getCoreFacade()
				.findEntityByPrimaryKey("dd.ControleTela", new Object[] { idTela }).getValueObject();
		ec = new EstruturaControle(telaVO);

		this.evaluatedControls = getTargetControls(ec);

		if ((evaluatedControls != null) && (!evaluatedControls.isEmpty())) {
			// Each script is registered in the shared "ControlExpressionDomain" under its control
			// number; the batch below runs only scripts whose keys are in evaluatedControls.
			BSHScriptlet.Domain controlExpressionDomain = BSHScriptlet.getSharedInstance().getDomain("DWFShared",
					"ControlExpressionDomain");

			boolean workTodo = false;

			Iterator ite = evaluatedControls.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();

				ControleTelaVO conVO = (ControleTelaVO) entry.getValue();
				PropriedadeControleVO scriptPropertyVO = conVO.getPropriedades(getControlPropertyName());

				String script = scriptPropertyVO != null
						? StringUtils.getEmptyAsNull(scriptPropertyVO.getValor())
						: null;

				// Missing or empty property values are skipped, and the row lookup and batch
				// happen only if at least one script was added.
				if (script != null) {
					controlExpressionDomain.addNewScriptlet(conVO.getNumero(), script, 1);

					workTodo = true;
				}
			}

			if (workTodo) {
				EntityDAO dao = EntityFacadeFactory.getDWFFacade()
						.getDAOInstance(ControleUtils.getNomeEntidade(ec.getInstRootVO()));

				DynamicVO currentRow = null;
				if (currentKey != null) {
					// Screens with a "virtualDatasourceName" property read the row through a
					// handle opened for this authentication id; the others load it by primary key
					// from the root instance's entity.
					PropriedadeControleVO propDSVNameVO = telaVO.getPropriedades("virtualDatasourceName");
					if (propDSVNameVO != null) {
						DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = DWFVirtualDatasource.getSingleton().open(propDSVNameVO.getValor(),
								authenticationID.intValue());
						currentRow = DWFVirtualDatasource.getSingleton().getRow(hnd, currentKey);
					} else {
						currentRow = (DynamicVO) EntityFacadeFactory.getDWFFacade()
								.findEntityByPrimaryKey(dao.getEntity().getName(), currentKey)
								.getValueObject();
					}
				}

				BSHScriptlet.Domain.ExecutionEnvironment executionEnvironment = controlExpressionDomain.buildExecutionEnvironment();

				executionEnvironment.setDao(dao);
				executionEnvironment.setScriptletFilter(evaluatedControls);
				executionEnvironment.setVo(currentRow);

				// Scripts see the screen's dataset entry as "dataSetEntry"; beforeEval runs after
				// this so subclasses can add or replace locals.
				Map locals = new HashMap();
				locals.put("dataSetEntry",
						DWFDataSet.getSingleton().getEntry(this.authenticationID, this.idTela));

				beforeEval(locals, ec);

				result = executionEnvironment.executeBatch(locals, executionHook);
			}
		}

		return result;
	}

	/**
	 * Name of the control property whose value is the script to run.
	 */
	protected abstract String getControlPropertyName();

	/**
	 * Picks, from the screen's control tree, the controls to evaluate, keyed as the scriptlet
	 * filter expects.
	 */
	protected abstract Map getTargetControls(EstruturaControle est);

	/**
	 * No-op by default; runs just before the batch executes.
	 */
	protected void beforeEval(Map locals, EstruturaControle ec) {
	}

	public void setExecutionHook(BSHScriptlet.ExecutionHook executionHook) {
		this.executionHook = executionHook;
	}

}
