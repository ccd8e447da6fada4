/*
 * Runs the per-control scripts of one screen. evaluate loads the screen's ControleTela and builds
 * its EstruturaControle. It then asks the subclass which controls to evaluate and which property
 * holds their script. Each nonblank script is registered in the shared "ControlExpressionDomain",
 * and all of them run as one batch against the current row. setCurrentKey and setExecutionHook
 * take effect only if called before evaluate. beforeEval lets subclasses add locals to the batch.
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

public abstract class AbstractExpressionEvaluator implements Serializable
{
   private BigDecimal idTela;
   private EntityPrimaryKey currentKey;
   private EstruturaControle ec;
   private Integer authenticationID;
   /**
    * Holds the controls selected by the most recent evaluate call; it is null before the first
    * call.
    */
   private Map evaluatedControls;
   private BSHScriptlet.ExecutionHook executionHook;

   public AbstractExpressionEvaluator(BigDecimal idTela, Integer authenticationID)
   {
      super();
      this.idTela = idTela;
      this.authenticationID = authenticationID;
   }

   public void setCurrentKey(EntityPrimaryKey currentKey)
   {
      this.currentKey = currentKey;
   }

   public Map getEvaluatedControls()
   {
      return evaluatedControls;
   }

   /**
    * Returns an empty map when the subclass selects no controls or none of them has a nonblank
    * script in the property named by getControlPropertyName. Otherwise it returns the batch
    * result.
    */
   public Map evaluate() throws Exception
   {
      Map result = new HashMap();
      ControleTelaVO telaVO = (ControleTelaVO) EntityFacadeFactory.getCoreFacade().
              findEntityByPrimaryKey("dd.ControleTela", new Object[]{idTela}).getValueObject();
      ec = new EstruturaControle(telaVO);
      evaluatedControls = getTargetControls(ec);
      if((evaluatedControls != null) && (!evaluatedControls.isEmpty())) {
         BSHScriptlet.Domain controlExpressionDomain = BSHScriptlet.getSharedInstance().getDomain("DWFShared", "ControlExpressionDomain");
         boolean workTodo = false;
         Iterator ite = evaluatedControls.entrySet().iterator();
         while(ite.hasNext()) {
            ControleTelaVO conVO = (ControleTelaVO) ((Map.Entry) ite.next()).getValue();
            PropriedadeControleVO scriptPropertyVO = conVO.getPropriedades(getControlPropertyName());
            String script = scriptPropertyVO != null ? StringUtils.getEmptyAsNull(scriptPropertyVO.getValor()) : null;
            if(script != null) {
               // Scripts are keyed by control number, and the scriptlet filter set below limits
               // the batch to the controls selected here.
               controlExpressionDomain.addNewScriptlet(conVO.getNumero(), script, 1);
               workTodo = true;
            }
         }//while(ite.hasNext())
         if(workTodo) {
            EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(ControleUtils.getNomeEntidade(ec.getInstRootVO()));
            DynamicVO currentRow = null;
            // With no current key the scripts run against a null row. With a key, the row comes
            // from the screen's virtual datasource when virtualDatasourceName is set, and
            // otherwise from the entity of the root instance.
            if(currentKey != null) {
               PropriedadeControleVO propDSVNameVO = telaVO.getPropriedades("virtualDatasourceName");
               if(propDSVNameVO != null) {
                  DWFVirtualDatasource.DWFVirtualDatasourceHandle hnd = DWFVirtualDatasource.getSingleton().open(propDSVNameVO.getValor(), authenticationID.intValue());
                  currentRow = DWFVirtualDatasource.getSingleton().getRow(hnd, currentKey);
               }//if(propDSVNameVO != null)
               else
                  currentRow = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey(dao.getEntity().getName(), currentKey).getValueObject();
            }//if(currentKey != null)
            BSHScriptlet.Domain.ExecutionEnvironment executionEnvironment = controlExpressionDomain.buildExecutionEnvironment();
            executionEnvironment.setDao(dao);
            executionEnvironment.setScriptletFilter(evaluatedControls);
            executionEnvironment.setVo(currentRow);
            Map locals = new HashMap();
            locals.put("dataSetEntry", DWFDataSet.getSingleton().getEntry(authenticationID, idTela));
            // Subclasses can add locals here; dataSetEntry is already present and the batch has
            // not run yet.
            beforeEval(locals, ec);
            result = executionEnvironment.executeBatch(locals, executionHook);
         }//if(workTodo)
      }//if((evaluatedControls != null) && (!evaluatedControls.isEmpty()))
      return result;
   }

   protected abstract String getControlPropertyName();

   protected abstract Map getTargetControls(EstruturaControle ec);

   protected void beforeEval(Map locals, EstruturaControle ec)
   {
   }

   public void setExecutionHook(BSHScriptlet.ExecutionHook executionHook)
   {
      this.executionHook = executionHook;
   }
}
