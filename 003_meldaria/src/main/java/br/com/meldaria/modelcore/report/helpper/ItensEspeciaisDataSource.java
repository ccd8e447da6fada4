/*
 * A JasperReports data source that walks a collection of ItemAcessoVO. For the current item it
 * exposes the description and four 0/1 flags, taken from the authorization domain of the item's
 * sequence number and computed from the user's and groups' access strings. next() moves the
 * cursor, and getFieldValue reads only from the current item.
 */
package br.com.meldaria.modelcore.report.helpper;

import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;

import java.util.Collections;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class ItensEspeciaisDataSource implements JRDataSource {
	/**
	 * The iterator is taken once in the constructor, so the source can be read only once.
	 */
	private Iterator<ItemAcessoVO> ite = null;

	private ItemAcessoVO itemAcessoVO = null;

	private String acessosUsuario = null;
	private List<String> acessosGrupo = null;

	/**
	 * Domain of the current item, recomputed on every getFieldValue call.
	 */
	private MGEAuthorizationManager.Dominio especial = null;

	public ItensEspeciaisDataSource(String acessosUsuario, String acessosGrupo, Collection<ItemAcessoVO> itensAcesso) {
		// Wraps the single group access string in a one-element list.
		this(acessosUsuario, Collections.singletonList(acessosGrupo), itensAcesso);
	}

	/**
	 * One access string per group of the user.
	 */
	public ItensEspeciaisDataSource(String acessosUsuario, List<String> acessosGrupo, Collection<ItemAcessoVO> itensAcesso) {
		// itensAcesso must be non-null, because iterator() is called on it here.
		this.ite = itensAcesso.iterator();
		this.acessosUsuario = acessosUsuario;
		this.acessosGrupo = acessosGrupo;
	}

	public Object getFieldValue(JRField jrField) throws JRException {
		Object field = null;

		// Repeats the domain lookup for the current item before each field is read; next() must
		// have returned true first so that itemAcessoVO is set.
		buildDominios();

		if (jrField.getName().equals("descricao")) {
			field = itemAcessoVO.getDescricao();
		} else if (jrField.getName().equals("especialPU")) {
			field = especial.permissao ? 1 : 0;
		} else if (jrField.getName().equals("especialRU")) {
			field = especial.repassar ? 1 : 0;
		} else if (jrField.getName().equals("especialPG")) {
			// The group flags are 0 whenever the domain has no group part; otherwise they come
			// from dominioGrupo.
			field = especial.grupo ? (especial.dominioGrupo.permissao ? 1 : 0) : 0;
		} else if (jrField.getName().equals("especialRG")) {
			field = especial.grupo ? (especial.dominioGrupo.repassar ? 1 : 0) : 0;
		}

		// Unknown field names yield null.
		return field;
	}

	private void buildDominios() {
		try {
			especial = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo,
					this.itemAcessoVO.getSequencia().intValue(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean next() throws JRException {
		// When the iterator is exhausted, the current item becomes null and false is returned.
		itemAcessoVO = ite != null && ite.hasNext() ? ite.next() : null;
		if (itemAcessoVO != null) {
			return true;
		} else {
			return false;
		}
	}

}
