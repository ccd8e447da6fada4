/*
 * Decides which fields and which one-to-many tabs of the title-type form are hidden. It reads
 * boolean parameters through MGECoreParameter, the application profile and whether card receipts
 * are in use. Each call builds a new list, and a name is added only when its feature switch is
 * off, so an empty list hides nothing.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.ArrayList;
import java.util.Collection;

public class TipoTituloDynaformHelper extends DynaformHelperAdapter {
    public TipoTituloDynaformHelper() {
    }

    public Collection<String> getInvisibleFields() throws Exception {
        Collection<String> fields = new ArrayList();
        // Each parameter is cast to Boolean and unboxed, so it must be set: a null value makes
        // this method throw NullPointerException.
        if (!(Boolean) MGECoreParameter.getParameter("com.tem.custo.var.tit")) {
            fields.add("TGFTIT.PERCCUSVAR");
            fields.add("TGFTIT.VLRCUSVAR");
        }

        // Both conditions must hold. Outside the MeldariaW profile these two fields stay visible
        // even without the telecom parameter.
        if (!(Boolean) MGECoreParameter.getParameter("fin.empresa.telecom") && ApplicationProfileManager.getInstance().isMeldariaW()) {
            fields.add("TGFTIT.EXPGRS");
            fields.add("TGFTIT.EXPTES");
        }

        if (!(Boolean) MGECoreParameter.getParameter("fin.calcula.multa.juros.tipo.titulo")) {
            fields.add("TGFTIT.PERCJUROS");
            fields.add("TGFTIT.PERCMULTA");
            fields.add("TGFTIT.CODMOEDA");
            fields.add("TGFTIT.IMPBOLRENEG");
        }

  	   // The five card-receipt fields are hidden together, only when card receipts are not in use.
  	   if (!RecebimentoComCartaoHelper.usaRecebimentoComCartao()){
  		   fields.add("TGFTIT.OPERACAOCTF");
  		   fields.add("TGFTIT.TIPVENC");
  		   fields.add("TGFTIT.DIAVENC");
  		   fields.add("TGFTIT.QTDPARCELCTF");
  		   fields.add("TGFTIT.RECEBANTAPROV");
  	   }
        return fields;
    }

    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        Collection<String> abasOcultas = new ArrayList();
        // The same unboxing rule applies: the parameter must be set. When it is off, the
        // RestricaoTipoTitulo tab is hidden; otherwise the returned list is empty.
        boolean usaRestTrocaTitRec = (Boolean) MGECoreParameter.getParameter("fin.usa.restricao.troca.titulo.recebimento");
        if (!usaRestTrocaTitRec) {
            abasOcultas.add("RestricaoTipoTitulo");
        }
        return abasOcultas;
    }
}
