/*
 * Builds a filtered query over RegistroModificacoes records from attributes of the request's
 * params element, then writes the matches, newest first, into the response as an "itens" element
 * with one "item" per record. A JDBC session and a JapeSession are opened before any work and
 * closed together in the finally block, whether the query succeeds or fails. Every exception,
 * including one raised while reading the request, is passed to MGEModelException.throwMe. Each
 * item also carries three values that RegistroModificacoesHelper derives from the record's
 * NOMECAT.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.RegistroModificacoesHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class RegistroModificacoesSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 4878790220651262742L;
	/**
	 * Read once when the class loads, so changing the system property later has no effect.
	 * Boolean.valueOf yields true only for "true" in any letter case, so any other value leaves
	 * debug output off.
	 */
	private static boolean debug = Boolean.valueOf(System.getProperty("core.audit.governanca.debug", "false"));

    public void getModificacoes(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        RegistroModificacoesHelper registroModificacoesHelper = new RegistroModificacoesHelper();

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            hnd = JapeSession.open();

            // Every filter value comes from attributes of this single params element of the
            // request body.
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

            // A null from any of these reads means that filter is left out of the WHERE clause
            // built below.
            String nomeCat = XMLUtils.getAttributeAsString(params, "NOMECAT");
            Timestamp dataInicio = XMLUtils.getAttributeAsTimestamp(params, "DHALTERINI");
            Timestamp dataFim = XMLUtils.getAttributeAsTimestamp(params, "DHALTERFIM");
            String chave = XMLUtils.getAttributeAsString(params, "CHAVE");
            String tipo = XMLUtils.getAttributeAsString(params, "TIPO");
            String codUsu = XMLUtils.getAttributeAsString(params, "CODUSU");
            String conteudo = XMLUtils.getAttributeAsString(params, "CONTEUDO");

            if (debug) {
                System.out.println(" ");
                System.out.println(" ----------------------------- [GOVERNANCA] ");
                System.out.println(" [GOVERNANCA] - TABELA: " + nomeCat);
                System.out.println(" [GOVERNANCA] - DATA DE INICIO: " + dataInicio);
                System.out.println(" [GOVERNANCA] - DATA DE FIM: " + dataFim);
                System.out.println(" [GOVERNANCA] - CHAVE: " + chave);
                System.out.println(" [GOVERNANCA] - TIPO: " + tipo);
                System.out.println(" [GOVERNANCA] - CODIGO DO USUARIO: " + codUsu);
                System.out.println(" [GOVERNANCA] - CONTEUDO: " + conteudo);
            }

            // where and paramsDB grow in lockstep: each clause adds exactly one ? and one
            // parameter, in the same order, so the positional binding in FinderWrapper lines up.
            Collection<Object> paramsDB = new ArrayList<Object>();
            StringBuffer where = new StringBuffer();

            if (nomeCat != null) {
            	where.append("(this.NOMECAT LIKE ?)");
                // The value is wrapped in % for a substring match, so NOMECAT "PROD" binds
                // "%PROD%".
                paramsDB.add("%" + nomeCat + "%");
            }
            if (chave != null) {
                // " AND " is added only when a clause already exists, so the first clause has no
                // leading connector. With only TIPO "A" and CODUSU "5", where is "(this.TIPO = ?)
                // AND (this.CODUSU = ?)" and paramsDB is ["A", "5"].
                if (where.length() > 0) {
                	where.append(" AND ");
                }
                
                where.append("(this.CHAVE LIKE ?)");
                paramsDB.add("%" + chave + "%");
            }
            if (tipo != null) {
	            if (where.length() > 0) {
	            	where.append(" AND ");
	            }
            	
                where.append("(this.TIPO = ?)");
                // TIPO and CODUSU are exact matches, and CODUSU is bound as the string read from
                // the request.
                paramsDB.add(tipo);
            }
            if (codUsu != null) {
            	if (where.length() > 0) {
	            	where.append(" AND ");
	            }
            	
                where.append("(this.CODUSU = ?)");
                paramsDB.add(codUsu);
            }
            if (dataInicio != null) {
	            if (where.length() > 0) {
	            	where.append(" AND ");
	            }
            	
                where.append("onlydate(this.DHALTER) >= onlydate(?)");
                // The column and the bound value both pass through onlydate before they are
                // compared, so the same conversion applies to each side.
                paramsDB.add(dataInicio);
            }
            if (dataFim != null) {
	        	if (where.length() > 0) {
	            	where.append(" AND ");
	            }
            	
                where.append("onlydate(this.DHALTER) <= onlydate(?)");
                paramsDB.add(dataFim);
            }
            if (conteudo != null) {
            	if (where.length() > 0) {
	            	where.append(" AND ");
	            }
                where.append("(this.CONTEUDO LIKE ?)");
                paramsDB.add("%" + conteudo + "%");
            }

            // With no filters set, the clause is the empty string and the parameter array is
            // empty.
            FinderWrapper finderWrapper = new FinderWrapper("RegistroModificacoes", where.toString(), paramsDB.toArray());
            finderWrapper.setOrderBy("this.DHALTER DESC");

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            Element itens = new Element("itens");
            Collection<DynamicVO> itensModificados = dwfEntityFacade.findByDynamicFinderAsVO(finderWrapper);

            for (DynamicVO itensModificado : itensModificados) {
            	Element item = new Element("item");
                item.setAttribute("NOMECAT",   itensModificado.asString("NOMECAT"));
                // toString is called directly on DHALTER and, below, on CODUSU. A null in either
                // column throws, which aborts the whole response through the catch block.
                item.setAttribute("DHALTER",   itensModificado.asTimestamp("DHALTER").toString());
                item.setAttribute("CHAVE",     itensModificado.asString("CHAVE"));
                item.setAttribute("TIPO",      itensModificado.asString("TIPO"));
                item.setAttribute("CODUSU",    itensModificado.asBigDecimal("CODUSU").toString());
                item.setAttribute("CONTEUDO",  itensModificado.asString("CONTEUDO"));
                // INSTANCIA, TABELA and USERNAME are all derived from NOMECAT by the same helper
                // instance, which is created once per call and reused for every row.
                item.setAttribute("INSTANCIA", registroModificacoesHelper.getInstanceName(itensModificado.asString("NOMECAT")));
                item.setAttribute("TABELA", registroModificacoesHelper.getTableName(itensModificado.asString("NOMECAT")));
                item.setAttribute("USERNAME", registroModificacoesHelper.getUserName(itensModificado.asString("NOMECAT")));
                itens.addContent(item);
            }

            // The list is attached only after the loop finishes, so a failure partway through adds
            // nothing to the body.
            ctx.getBodyElement().addContent(itens);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // This runs on both the success path and the failure path, closing the JDBC session
            // first and then the JapeSession.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
}
