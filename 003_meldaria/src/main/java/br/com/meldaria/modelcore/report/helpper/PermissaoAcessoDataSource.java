/*
 * A JasperReports data source over a collection of PermissaoAcesso rows. next() advances an
 * iterator taken at construction, and getFieldValue maps the field name to the matching getter of
 * the current row. Besides user name, group name and resource, it exposes twenty 0/1 flags: PU,
 * RU, PG and RG for each of incluir, alterar, excluir, consultar and configurar. It also exposes
 * the row's nested itensAcesso data source, which feeds a subreport.
 */
package br.com.meldaria.modelcore.report.helpper;

import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class PermissaoAcessoDataSource implements JRDataSource {
	/**
	 * Single-pass cursor with no way to rewind.
	 */
	private Iterator<PermissaoAcesso> ite = null;

	/**
	 * The current row; null before the first next() and after the last.
	 */
	private PermissaoAcesso permissao = null;

	public PermissaoAcessoDataSource(Collection<PermissaoAcesso> permissoes) {
		// permissoes must be non-null, and its iterator is taken here, once.
		this.ite = permissoes.iterator();
	}

	/* (non-Javadoc)
	 * @see net.sf.jasperreports.engine.JRDataSource#getFieldValue(net.sf.jasperreports.engine.JRField)
	 */
	public Object getFieldValue(JRField jrField) throws JRException {
		// Field names are matched with case-sensitive equals.
		Object field = null;

		// Requires that next() has returned true, because permissao is dereferenced directly.
		if (jrField.getName().equals("nomeUsuario")) {
			field = permissao.getNomeUsuario();
		} else if (jrField.getName().equals("nomeGrupo")) {
			field = permissao.getNomeGrupo();
		} else if (jrField.getName().equals("recurso")) {
			field = permissao.getRecurso();
		} else if (jrField.getName().equals("incluirPU")) {
			field = permissao.getIncluirPU();
		} else if (jrField.getName().equals("incluirRU")) {
			field = permissao.getIncluirRU();
		} else if (jrField.getName().equals("incluirPG")) {
			field = permissao.getIncluirPG();
		} else if (jrField.getName().equals("incluirRG")) {
			field = permissao.getIncluirRG();
		} else if (jrField.getName().equals("alterarPU")) {
			field = permissao.getAlterarPU();
		} else if (jrField.getName().equals("alterarRU")) {
			field = permissao.getAlterarRU();
		} else if (jrField.getName().equals("alterarPG")) {
			field = permissao.getAlterarPG();
		} else if (jrField.getName().equals("alterarRG")) {
			field = permissao.getAlterarRG();
		} else if (jrField.getName().equals("excluirPU")) {
			field = permissao.getExcluirPU();
		} else if (jrField.getName().equals("excluirRU")) {
			field = permissao.getExcluirRU();
		} else if (jrField.getName().equals("excluirPG")) {
			field = permissao.getExcluirPG();
		} else if (jrField.getName().equals("excluirRG")) {
			field = permissao.getExcluirRG();
		} else if (jrField.getName().equals("consultarPU")) {
			field = permissao.getConsultarPU();
		} else if (jrField.getName().equals("consultarRU")) {
			field = permissao.getConsultarRU();
		} else if (jrField.getName().equals("consultarPG")) {
			field = permissao.getConsultarPG();
		} else if (jrField.getName().equals("consultarRG")) {
			field = permissao.getConsultarRG();
		} else if (jrField.getName().equals("configurarPU")) {
			field = permissao.getConfigurarPU();
		} else if (jrField.getName().equals("configurarRU")) {
			field = permissao.getConfigurarRU();
		} else if (jrField.getName().equals("configurarPG")) {
			field = permissao.getConfigurarPG();
		} else if (jrField.getName().equals("configurarRG")) {
			field = permissao.getConfigurarRG();
		} else if (jrField.getName().equals("itensAcesso")) {
			// Returns the row's own JRDataSource instance, which may be null, so the subreport
			// consumes that same object.
			field = permissao.getItensAcesso();
		}

		// Names not listed above yield null.
		return field;
	}

	/* (non-Javadoc)
	 * @see net.sf.jasperreports.engine.JRDataSource#next()
	 */
	public boolean next() throws JRException {
		// Returns false once the iterator is exhausted, leaving permissao null.
		permissao = ite != null && ite.hasNext() ? ite.next() : null;
		if (permissao != null) {
			return true;
		} else {
			return false;
		}
	}

}
