/*
 * Builds an SQL condition and positional parameters from the filterExpression scripts of a
 * screen's filter controls. Inherited evaluation runs scripts for the controls chosen by
 * getTargetControls, with locals supplied by beforeEval and the execution hook. build then
 * rewrites each returned fragment: field markers become instance.field paths, value markers become
 * '?' with values recorded in order, and fragments are joined with AND.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.bsh.BSHScriptlet;
import br.com.meldaria.modelcore.data.vo.CampoTelaVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Uma instancia desta classe representa um avaliador de expressoes de filtro de consulta
 * (propriedade <code>filterExpression</code> dos controles).
 * Ela tera utilidade quando for necessario executar uma consulta baseada nessas expressoes.
 * O avaliador atua sobre a expressao propriamente dita, substituindo o marcador '<code>{nome.campo}</code>'
 * por '<code>instancia.campo</code>' (no caso dos campos) e localizando os marcadores '<code>{valor.campo}</code>'
 * e '<code>par{nome}</code>' (no caso de parametros).<br/><br/>
 * Esses marcadores de valor serao substituidos por um coringa '<code>?</code>' para compor uma <i>prepared statement</i>.
 */
public class StaticCriteriaBuilder extends AbstractExpressionEvaluator {

	/**
	 * Exposed to scripts as the params local; par{name} markers read their values back from it.
	 */
	private Map fragmentParameters;
	/**
	 * Maps each control key to the user's value; it also decides which controls take part.
	 */
	private Map values;

	public StaticCriteriaBuilder(BigDecimal idTela, Integer sessionID,Map values){
		super(idTela,sessionID);
		this.values = values;
		fragmentParameters = new HashMap();
	}

	public StaticCriteriaDescriptor build() throws Exception{
		
		StaticCriteriaDescriptor result = null;

		// Before each script runs, puts that control's value into valorCampo, looked up by the
		// script id.
		final BSHScriptlet.ExecutionHook hook = new BSHScriptlet.ExecutionHook(){
			public void beforeExecute(Map locals, Object id) {
				Object value = values.get(id);
				locals.put("valorCampo",value);
			}};
		setExecutionHook(hook);
		
		Map scriptResults = evaluate();	
		Map controls = getEvaluatedControls();

		// A TreeMap keyed by Integer keeps parameters in the order of their '?' placeholders
		// across all fragments.
		Map params = new TreeMap();
		int paramIndex=0;
		Pattern regexField = Pattern.compile("\\{nome\\.campo\\}",Pattern.DOTALL);
		Pattern regexParam = Pattern.compile("\\{valor\\.campo\\}|par\\{.*?\\}",Pattern.DOTALL);
		StringBuffer expressionBuf = new StringBuffer();
		if (!scriptResults.isEmpty()){
			Iterator ite = scriptResults.entrySet().iterator();
			while (ite.hasNext()){
				Map.Entry entry = (Map.Entry)ite.next();
				String sqlFragment = (String)entry.getValue();
				if (sqlFragment!=null){
					ControleTelaVO conVO=  (ControleTelaVO)controls.get(entry.getKey());
					Matcher m = null;
					// Only CP controls with both a field and an instance get {nome.campo}
					// replaced, for example by X.Y for instance X and field Y.
					if ("CP".equals(conVO.getTipo())) {
						CampoTelaVO camTelVO = (CampoTelaVO)conVO.getSubControle();
						if (camTelVO!=null){
							CampoVO camVO = camTelVO.getCampo();
							if (camVO!=null){
								InstanciaVO instVO = camTelVO.getInstancia();
								String fieldPath = instVO.getNome()+"."+camVO.getNome();
								m = regexField.matcher(sqlFragment);
								sqlFragment = m.replaceAll(fieldPath);
							}
						}
					}
					// For "a = {valor.campo} or b = par{k}", index n gets the control's value, n+1
					// gets params k, and the fragment becomes "a = ? or b = ?".
					m = regexParam.matcher(sqlFragment);
					Object fieldValue = values.get(entry.getKey());
					while (m.find()) {
						String group = m.group();
						Object paramValue = fieldValue;
						if (group.startsWith("par{")) {
							// The reluctant .*? stops the name at the first '}'; substring(4)
							// skips "par{".
							int parNameEnd = group.indexOf('}');
							paramValue = fragmentParameters.get(group.substring(4,parNameEnd));
						}
						params.put(new Integer(paramIndex++), paramValue);
					}
					sqlFragment = m.replaceAll("?");
					// Null fragments are skipped, so the result may be an empty expression. build
					// returns null only when evaluation yields no results.
					if (expressionBuf.length()>0)
						expressionBuf.append(" AND ");
					expressionBuf.append("(")
					.append(sqlFragment)
					.append(")");
				}
			}
			result = new StaticCriteriaDescriptor();
			result.expression = expressionBuf.toString();
			result.params = params;
		}		

		return result;
	}

	@Override
	protected String getControlPropertyName(){
		return "filterExpression";
	}

	@Override
	protected Map getTargetControls(EstruturaControle ec){
		Map baseControls = new HashMap(ec.getFilterControls());
		Iterator ite = baseControls.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry)ite.next();
			if (values.get(entry.getKey())==null) {
				ControleTelaVO conVO = (ControleTelaVO) entry.getValue();
				PropriedadeControleVO propRequiredVO = conVO.getPropriedades("required");
				if (propRequiredVO!=null && Boolean.valueOf(propRequiredVO.getValor())) {
					throw new IllegalArgumentException("O campo '"+conVO.getDescricao()+"' deve ser informado.");
				}else
					ite.remove();
			}
		}
		return baseControls;		
	}
	
	@Override
	protected void beforeEval(Map locals,EstruturaControle ec) {
		Map controls = ec.getFilterControls();
		Iterator ite = values.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry)ite.next();
			ControleTelaVO conVO = (ControleTelaVO)controls.get(entry.getKey());

			locals.put("controle_"+entry.getKey(), entry.getValue());
			if (conVO.getNome()!=null) {
				String nome = conVO.getNome();
				String identifier = "controle_"+(nome.indexOf('.')>0 ? nome.substring(nome.lastIndexOf('.')+1) : nome);
				locals.put(identifier, entry.getValue());
			}
		}
		locals.put("params", fragmentParameters);		
	}
	
	
	/**
	 * Result holder whose fields build sets directly.
	 */
	public static class StaticCriteriaDescriptor {
		Map params;
		String expression;

		public String getExpression() {
			return expression;
		}

		public Map getParameters() {
			return params;
		}

	}
}
