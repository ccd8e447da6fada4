/*
 * Before a find on limit releases, the query is narrowed to the records the requesting user may
 * see. The first finder argument is read as the user code. A placeholder token is appended to the
 * where clause. For each of six entities (company, cost centre, nature, project, partner,
 * operation type), CentralCertificacaoUtils is asked for a filter. The token is then swapped for
 * the joined filters, and the filters' parameters are appended after the existing arguments.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class LiberacaoLimitesCrudListener extends CRUDServiceListenerAdapter {

	/**
	 * The token marks where the generated filters go; after the swap it is replaced by the
	 * filters, or by an empty string when none apply.
	 */
	private static String CHAVE_WHERE_CERTIFICACAO = "${WHERE_CENTRAL_CERTIFICACAO}";

	public LiberacaoLimitesCrudListener() {
	}

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		StringBuffer where = finder.getWhere() != null ? new StringBuffer(finder.getWhere()): new StringBuffer();
		Collection<Object> params = finder.getValues() != null ? new ArrayList<Object>(Arrays.asList(finder.getValues())) : new ArrayList<Object>();
		// The user code must be the first finder argument and must be a Double. An empty argument
		// list makes next() throw NoSuchElementException.
		Double codUsu = (Double) params.iterator().next();
		
		where.append(CHAVE_WHERE_CERTIFICACAO);
		
		Collection<CentralCertificacaoInfo> entidades = new ArrayList<CentralCertificacaoInfo>();
		entidades.add(new CentralCertificacaoInfo("EMPRESA", "this", "CODEMP"));
		entidades.add(new CentralCertificacaoInfo("CENTRO DE RESULTADO", "this", "CODCENCUS"));
		entidades.add(new CentralCertificacaoInfo("NATUREZA", "this", "CODNAT"));
		entidades.add(new CentralCertificacaoInfo("PROJETO", "this", "CODPROJ"));
		entidades.add(new CentralCertificacaoInfo("PARCEIRO", "this", "CODPARC"));
		entidades.add(new CentralCertificacaoInfo("TOP", "this", "CODTIPOPER"));

		adicionaCriterioCentralCertificacao(BigDecimal.valueOf(codUsu.doubleValue()), entidades, params, where);
		finder.setWhere(where.toString());
		finder.setFinderArguments(params.toArray());
	}

	/**
	 * Filter fragments are appended after any existing where text, so adding their parameters at
	 * the end of params keeps the placeholders and the values in the same order.
	 */
	private void adicionaCriterioCentralCertificacao(BigDecimal codUsu, Collection<CentralCertificacaoInfo> entidades, Collection params, StringBuffer query) throws Exception {
		StringBuffer whereCentral = new StringBuffer();
		for (CentralCertificacaoInfo infoEntidade : entidades) {
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsu, 
					infoEntidade.getNomeInstanciaEstrangeira(), infoEntidade.getAlias(), infoEntidade.getCampoFK());
			
			// An entity with no filter for this user adds neither text nor parameters.
			if(filtroCentral.getWhere() != null) {
				whereCentral.append(" AND ").append(filtroCentral.getWhere());
				params.addAll(filtroCentral.getParametros());
			}
		}

		StringUtils.replaceString(CHAVE_WHERE_CERTIFICACAO, whereCentral.length() > 0 ? whereCentral.toString() : "",query, false);
	}

	/**
	 * Holds, for one entity, the name passed to buildRegraCentral, the alias of the queried table
	 * and the foreign-key column that links it.
	 */
	private class CentralCertificacaoInfo {
		private String nomeInstanciaEstrangeira;
		private String alias;
		private String campoFK;
		
		public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
			this.nomeInstanciaEstrangeira = instanciaEstrangeira;
			this.alias = alias;
			this.campoFK = campoFK;
		}

		public String getNomeInstanciaEstrangeira() {
			return nomeInstanciaEstrangeira;
		}

		public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
			this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
		}

		public String getAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		public String getCampoFK() {
			return campoFK;
		}

		public void setCampoFK(String campoFK) {
			this.campoFK = campoFK;
		}
	}
}
