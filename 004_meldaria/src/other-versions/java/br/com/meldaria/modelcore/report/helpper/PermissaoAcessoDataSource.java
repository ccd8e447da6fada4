/*
 * Feeds the main permission report one row per PermissaoAcesso. next advances to the next object,
 * and getFieldValue maps each report field name to the matching getter. The twenty action flags
 * come back as Integers 0 or 1. The names itensAcesso and dsItensAcessoBotao return the nested
 * JRDataSource objects used by the subreports. Each nested source is the same instance on every
 * request, and because it holds a single iterator, a report can consume it only once per row.
 */
package br.com.meldaria.modelcore.report.helpper;

import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class PermissaoAcessoDataSource implements JRDataSource {

    private Iterator<PermissaoAcesso> ite = null;
    private PermissaoAcesso permissao = null;

    public PermissaoAcessoDataSource(Collection<PermissaoAcesso> permissoes) {
        ite = permissoes.iterator();
    }

    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
        Object field = null;

        // permissao is null until next has returned true, so JasperReports must advance before
        // reading fields.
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
            field = permissao.getItensAcesso();
        } else if (jrField.getName().equals("dsItensAcessoBotao")) {
            field = permissao.getDsItensAcessoBotao();
        }

        // Field names not listed above fall through and return null.
        return field;
    }

    @Override
    public boolean next() throws JRException {
        // After the last object, permissao becomes null and next returns false, which ends the
        // report's iteration.
        permissao = (ite != null && ite.hasNext()) ? ite.next() : null;
        return permissao != null;
    }
}
