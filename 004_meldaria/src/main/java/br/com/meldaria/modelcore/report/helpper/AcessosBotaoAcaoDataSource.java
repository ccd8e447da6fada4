/*
 * Feeds a JasperReports report one row per ItemAcessoBotao from the given collection. next copies
 * the current item's user access string, its single group string and its ItemAcessoVO into fields.
 * Each getFieldValue call then recomputes the domain from those fields through getDominio and
 * returns either the description or a 0/1 flag. JasperReports calls next before reading any field,
 * and this class relies on that: before the first next, itemAcessoVO and the access strings are
 * still unset.
 */
package br.com.meldaria.modelcore.report.helpper;

import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class AcessosBotaoAcaoDataSource implements JRDataSource {
    private Iterator<ItemAcessoBotao> iteBotao = null;
    private ItemAcessoVO itemAcessoVO = null;
    private ItemAcessoBotao itemAcessoBotao = null;
    private String acessosUsuario;
    private List<String> acessosGrupo;
    private MGEAuthorizationManager.Dominio especial;

    public AcessosBotaoAcaoDataSource(final Collection<ItemAcessoBotao> itensAcesso) {
        this.iteBotao = itensAcesso.iterator();
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        Object field = null;
        buildDominios();

        // Each flag comes back as an Integer 1 or 0, and any field name not listed here yields
        // null.
        switch (jrField.getName()) {
            case "descricao":
                return this.itemAcessoVO.getDescricao();
            case "especialPU":
                return this.especial.permissao ? 1 : 0;
            case "especialRU":
                return this.especial.repassar ? 1 : 0;
            case "especialPG":
                // Because && short-circuits, dominioGrupo is read only when grupo is true.
                return (this.especial.grupo && this.especial.dominioGrupo.permissao) ? 1 : 0;
            case "especialRG":
                return (this.especial.grupo && this.especial.dominioGrupo.repassar) ? 1 : 0;
            default:
                return null;
        }
       
    }

    /**
     * Runs on every field request, so getDominio is called once per field, not once per row. Code
     * 4 is the same code PermissaoAcesso passes for its consultar columns. If the call throws, the
     * exception is printed and especial keeps its earlier value.
     */
    private void buildDominios() {
        try {
			this.especial = MGEAuthorizationManager.getDominio(this.acessosUsuario, this.acessosGrupo, 4, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public boolean next() throws JRException {
        itemAcessoBotao = (iteBotao != null && iteBotao.hasNext()) ? iteBotao.next() : null;
        // At the end of the collection the other fields keep the last row's values, and only
        // itemAcessoBotao becomes null.
        if (itemAcessoBotao != null) {
            this.acessosUsuario = itemAcessoBotao.acessoUsuario;
            // Wraps the one group string in a list, because getDominio takes a List of group
            // accesses.
            this.acessosGrupo = Collections.singletonList(itemAcessoBotao.acessoGrupo);
            this.itemAcessoVO = itemAcessoBotao.itemAcessoVO;
        }
        return itemAcessoBotao != null;
    }
}
