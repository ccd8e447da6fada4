/*
 * Feeds a JasperReports subreport one row per ItemAcessoVO. The user access string and group list
 * given to the constructor are shared by every row. For each field request, the domain is
 * recomputed with the current item's sequence as its code and false as the last argument. The
 * result is mapped to a 0/1 flag, or the item's description is returned.
 */
package br.com.meldaria.modelcore.report.helpper;

import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ItensEspeciaisDataSource implements JRDataSource {

    private Iterator<ItemAcessoVO> ite = null;
    private ItemAcessoVO itemAcessoVO = null;
    private String acessosUsuario;
    private List<String> acessosGrupo;
    private MGEAuthorizationManager.Dominio especial;

    public ItensEspeciaisDataSource(String acessosUsuario, List<String> acessosGrupo, Collection<ItemAcessoVO> itensAcesso) {
		this.ite = itensAcesso.iterator();
		this.acessosUsuario = acessosUsuario;
		this.acessosGrupo = acessosGrupo;
	}

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        Object field = null;
        this.buildDominios();

        // Field names not matched by any branch leave field as null.
        if (jrField.getName().equals("descricao")) {
            field = this.itemAcessoVO.getDescricao();
        } else if (jrField.getName().equals("especialPU")) {
            field = this.especial.permissao ? 1 : 0;
        } else if (jrField.getName().equals("especialRU")) {
            field = this.especial.repassar ? 1 : 0;
        } else if (jrField.getName().equals("especialPG")) {
            field = (this.especial.grupo && this.especial.dominioGrupo.permissao) ? 1 : 0;
        } else if (jrField.getName().equals("especialRG")) {
            field = (this.especial.grupo && this.especial.dominioGrupo.repassar) ? 1 : 0;
        }
       
        return field;
    }

	/**
	 * A failure is printed, and especial keeps the domain computed for the previous request. That
	 * includes the case where getSequencia returns null.
	 */
	private void buildDominios() {
		try {
			this.especial = MGEAuthorizationManager.getDominio(this.acessosUsuario, this.acessosGrupo,
					this.itemAcessoVO.getSequencia().intValue(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public boolean next() throws JRException {
        // next must run before any field is read, because itemAcessoVO is null until then.
        this.itemAcessoVO = (ite != null && ite.hasNext()) ? ite.next() : null;
        return itemAcessoVO != null;
    }
}
