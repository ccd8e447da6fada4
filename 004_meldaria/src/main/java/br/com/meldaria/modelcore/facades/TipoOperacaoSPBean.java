/*
 * Publishes service methods that read and copy TOP (operation type) configuration and return the
 * results as XML elements or JSON on the ServiceContext body. Each public method opens a
 * JapeSession and/or a JDBC session, reads its parameters from the request's "criterio", "param"
 * or "params" child, queries through the DWF EntityFacade or NativeSql, and closes the sessions in
 * finally. Two static code-to-label maps give both the output order and the fallback texts for
 * translated descriptions. The copy methods create destination rows only where a primary-key
 * lookup fails, and hand errors to throwExceptionRollingBack. The read methods wrap errors with
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.ClobUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class TipoOperacaoSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Restriction type code to fallback label. Being a LinkedHashMap, it fixes the order of the
	 * rest elements in getRestricoesTop. Each label is used only when i18n has no text for the key
	 * "tipoRest" + code.
	 */
	private static Map<String, String> tipoRestricoes;
	static {
		tipoRestricoes = new LinkedHashMap<String, String>();
		tipoRestricoes.put("E", "Empresa");
		tipoRestricoes.put("G", "Grupo Prod.");
		tipoRestricoes.put("B", "Local");
		tipoRestricoes.put("A", "Parceiro");
		tipoRestricoes.put("L", "Perfil principal");	
		tipoRestricoes.put("P", "Produto");
		tipoRestricoes.put("R", "Região do Vendedor");
		tipoRestricoes.put("S", "Série");
		tipoRestricoes.put("T", "Tip.Neg.");
		tipoRestricoes.put("D", "TOP Destino");
		tipoRestricoes.put("U", "Usuário");
		tipoRestricoes.put("V", "Vendedor/Comprador");
		tipoRestricoes.put("I", "TOP para Baixa");
		tipoRestricoes.put("C", "Centro Resultado");
		tipoRestricoes.put("N", "Natureza");
	}

	/**
	 * Movement type code to fallback label for the tiposMov branch of montaArvore, looked up in
	 * i18n as "tipoMov" + code. Insertion order gives the order of the tipMov nodes.
	 */
	private static Map<String, String> tipsMov;
	static {
		tipsMov = new LinkedHashMap<String, String>();
		tipsMov.put("E", "Devolução de compra");
		tipsMov.put("L", "Devolução de requisição");
		tipsMov.put("D", "Devolução de venda");
		tipsMov.put("C", "Nota de compra");
		tipsMov.put("V", "Nota de venda");
		tipsMov.put("O", "Pedido de compra");
		tipsMov.put("J", "Pedido de requisição");
		tipsMov.put("P", "Pedido de venda");
		tipsMov.put("Q", "Requisição");
		tipsMov.put("T", "Transferência");
		tipsMov.put("G", "Pagamento");
		tipsMov.put("I", "Financeiro");
		tipsMov.put("B", "Movimento bancário");
		tipsMov.put("F", "Produção");
		tipsMov.put("R", "Recebimento");
		tipsMov.put("N", "Entradas");
		tipsMov.put("8", "Pedido de Armazenagem");
		tipsMov.put("1", "NF Depósito");
		tipsMov.put("2", "Pedido de Devolução");
		tipsMov.put("3", "Saídas");
		tipsMov.put("4", "Faturamento");
	}
	
	/**
	 * Builds a new, unattached element for every call. A JDOM Element can have only one parent, so
	 * montaArvore calls this once for each place the same TOP appears. DESCRICAO joins code and
	 * description, for example 1100 and "Venda" give "1100 - Venda".
	 */
	private Element criarElementoTop(final DynamicVO topVO) throws Exception {
		Element topElement = new Element("top");

		topElement.setAttribute("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER").toString());
		topElement.setAttribute("DESCRICAO", topVO.asBigDecimal("CODTIPOPER").toString() + " - " +topVO.asString("DESCROPER"));
		topElement.setAttribute("BASENUMERACAO", topVO.asString("BASENUMERACAO"));
		topElement.setAttribute("TIPONUMERACAO", topVO.asString("TIPONUMERACAO"));
		topElement.setAttribute("tipoItem", "TOP");
		
		return topElement;
	}

	/**
	 * Builds a "todasCategorias" tree with up to three branches, in this order: tiposMov, grupos
	 * and tops. One TOP can show up under its movement type, under its group, and in the flat tops
	 * list.
	 */
	public void montaArvore(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			Element criterio = ctx.getRequestBody().getChild("criterio");
			String tipMovsFiltro = null;
			// Stays true when no criterio is sent, so the default is to include TOP leaves.
			boolean retornaTops = true;

			if (criterio != null) {
				tipMovsFiltro = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(criterio, "tipMovs"));
				retornaTops = XMLUtils.getAttributeAsBoolean(criterio, "retornaTops");
			}
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();	
			I18nManager i18n = I18nManager.getInstance();

			// The TIPMOV exclusion list includes N, 1, 2, 3, 4 and 8, which are also keys of
			// tipsMov. Their tipMov nodes therefore never receive TOPs and are dropped by the
			// pruning step further on.
			FinderWrapper finderTipoOperacao = new FinderWrapper("TipoOperacao", "(this.TIPMOV NOT IN('M','K','N','1','2','3','4','8'))");
			finderTipoOperacao.setOrderBy("this.DESCROPER");
			// A limit of -1 is passed so that every matching TOP is returned rather than a capped
			// page.
			finderTipoOperacao.setMaxResults(-1);
			Collection<DynamicVO> topsVO = dwfEntityFacade.findByDynamicFinderAsVO(finderTipoOperacao);

			// Monta a árvore
			Element categorias = new Element("todasCategorias");
			categorias.setAttribute("DESCRICAO", i18n.getDescricao(jdbc, "descricaoTodas", "Todas"));
			categorias.setAttribute("TODAS", "true");

			// Monta o Elemento TOP
			Element tops = new Element("tops");
			tops.setAttribute("DESCRICAO", i18n.getDescricao(jdbc, "descricaoTOP", "TOP"));

			// Monta o Elemento TipMovs 
			Element tiposMovimento = new Element("tiposMov");
			tiposMovimento.setAttribute("DESCRICAO", i18n.getDescricao(jdbc, "descricaoTiposMov", "Tipos de Movimento"));
			Collection<Element> gruposElement = new ArrayList<Element>();	
			Map<String, Element> mapGruposUsados = new HashMap<String, Element>();

			Element tipMovElement = null;
			Map<String, Element> tipoMovElems = new LinkedHashMap<String, Element>();
			// Creates one node per movement type in map order, before any TOP is read, and indexes
			// it by code so TOPs can be attached in a single pass.
			for (Map.Entry<String, String> tipMov : tipsMov.entrySet()) {
				tipMovElement = new Element("tipMov");
				tipMovElement.setAttribute("DESCRICAO", i18n.getDescricao(jdbc, "tipoMov" + tipMov.getKey(), tipMov.getValue()));
				tipMovElement.setAttribute("TIPMOV", tipMov.getKey());
				tipMovElement.setAttribute("tipoItem", "TIPMOV");		
				tipoMovElems.put(tipMov.getKey(), tipMovElement);
				tiposMovimento.addContent(tipMovElement);
			}

			for (DynamicVO topVO : topsVO) {
				// The filter is a plain substring test, so "VC" keeps TOPs whose TIPMOV is V or C
				// and skips the rest.
				if (tipMovsFiltro != null && tipMovsFiltro.indexOf(topVO.asString("TIPMOV")) < 0) {
					continue;
				}

				if (retornaTops) {
					tops.addContent(criarElementoTop(topVO));
				}
				// An empty GRUPO counts as no group. Groups are created lazily and shared by code,
				// so TOPs with the same GRUPO land under a single Grupo node.
				String strGrupo = StringUtils.getEmptyAsNull(topVO.asString("GRUPO"));
				if (strGrupo != null) {
					Element grupo = null;

					if (mapGruposUsados.containsKey(strGrupo)) {
						grupo = mapGruposUsados.get(strGrupo);
					} else {
						grupo = new Element("Grupo");
						grupo.setAttribute("DESCRICAO", topVO.asString("GRUPO"));
						grupo.setAttribute("tipoItem", "GRUPO");		
						gruposElement.add(grupo);
						mapGruposUsados.put(strGrupo, grupo);
					}
					
					if (retornaTops) {
						grupo.addContent(criarElementoTop(topVO));
					}
				}
				
				if (retornaTops) {
					Element tipMovElem = tipoMovElems.get(topVO.asString("TIPMOV"));
					if (tipMovElem != null) {
						tipMovElem.addContent(criarElementoTop(topVO));
					}
				}
			}
			// Remove os tipmov que não possuem TOPs
				if (retornaTops) {
					  for (Iterator<Element> iteTipMov = tiposMovimento.getChildren().iterator(); iteTipMov.hasNext();) {
						  Element tipMov = (Element)iteTipMov.next();
						  Boolean possuiFilhos = false;
						  Iterator<Element> iteTipMovChild = tipMov.getChildren().iterator();
						  if (iteTipMovChild.hasNext()) {
							possuiFilhos = true;
						  }
						  if (!possuiFilhos) {
							  iteTipMov.remove();
						  }
					  }
				  }

			categorias.addContent(tiposMovimento);

			if (gruposElement.size() > 0) {
				// The cast holds because gruposElement was created as an ArrayList. Groups are
				// sorted by DESCRICAO with String.compareTo, which is case-sensitive.
				Collections.sort((List<Element>)gruposElement, new Comparator<Element>() {
					@Override
					public int compare(Element el1, Element el2) {
						return XMLUtils.getAttributeAsString(el1, "DESCRICAO").compareTo(XMLUtils.getAttributeAsString(el2, "DESCRICAO"));
					}
				});
				Element gruposElem = new Element("grupos");
				gruposElem.setAttribute("DESCRICAO", i18n.getDescricao(jdbc, "descricaoGrupo", "Grupo"));
				gruposElem.addContent(gruposElement);
				categorias.addContent(gruposElem);
			}

			// The flat tops branch is added only if it received children, which needs retornaTops
			// and at least one TOP that passed the filter.
			if (tops.getChildren().size() > 0) {
				categorias.addContent(tops);
			}

			ctx.getBodyElement().addContent(categorias);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Searches TOPs by code or description and returns them as a flat "tops" element. If criterio
	 * is present but its text is empty, the method returns without adding anything to the body.
	 */
	public void buscaTop(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element criterio = ctx.getRequestBody().getChild("criterio");
			// Starts as "" rather than null. Without criterio the null check is skipped, new
			// BigDecimal("") throws NumberFormatException, and the LIKE '%%' branch matches every
			// TOP whose description is not null.
			String text = "";

			if (criterio != null) {
				text = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(criterio, "text"));
				if (XMLUtils.getAttributeAsBoolean(criterio, "ignoreRestricao")) {
					// Sets the "finder.tela.TiposOperacao" session property before the finder
					// runs, and only when ignoreRestricao is true.
					JapeSessionContext.putProperty("finder.tela.TiposOperacao", "true");
				}
			}

			if (text == null) {
				return;
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			String where;
			// Numeric text is run through BigDecimal before being placed in the filter, so "007"
			// becomes "7" and is matched against both the code and the description. Any other text
			// takes the case-insensitive description match.
			try {
				where = "(this.CODTIPOPER = '" + new BigDecimal(text) + "'" + " or this.DESCROPER LIKE '%" + new BigDecimal(text) + "%'" + ")";
			} catch (NumberFormatException e) {
				// Aspas simples duplicadas para não quebrar o literal SQL
				where = "UPPER(this.DESCROPER) LIKE '%" + text.toUpperCase().replace("'", "''") + "%'";
			}

			FinderWrapper finderTipoOperacao = new FinderWrapper("TipoOperacao", where);
			finderTipoOperacao.setOrderBy("this.DESCROPER");
			finderTipoOperacao.setMaxResults(-1);
			Collection<DynamicVO> topsVO = dwfEntityFacade.findByDynamicFinderAsVO(finderTipoOperacao);

			Element tops = new Element("tops");
			tops.setAttribute("DESCRICAO", "TOP");

			for (DynamicVO topVO : topsVO) {
				tops.addContent(criarElementoTop(topVO));
			}

			ctx.getBodyElement().addContent(tops);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checks the accounting parameter rows of one TOP, grouping consecutive rows that share
	 * LANCAMENTO and validating each group of two or more through checaLancamentos. It returns no
	 * body content; a failed check surfaces as an exception.
	 */
	public void validaPartidaDobrada(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element criterioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(criterioElem, "codTipOper");

			FinderWrapper finderParametroContab = new FinderWrapper("ParametroContabilizacao", "this.CODTIPOPER = ?", codTipOper);
			// The ORDER BY keeps each LANCAMENTO's rows next to each other, which the grouping
			// loop relies on. Within a group, rows are ordered by SEQUENCIA then DC.
			finderParametroContab.setOrderBy("this.LANCAMENTO, this.SEQUENCIA, this.DC");
			Collection<DynamicVO> ctbVOs = dwfEntityFacade.findByDynamicFinderAsVO(finderParametroContab);
			if (ctbVOs.isEmpty()) {
				return;
			}
			Iterator iteCTB = ctbVOs.iterator();
			DynamicVO ctbVO = (DynamicVO) iteCTB.next();

			// On entry, ctbVO holds the first row of the current group.
			do {
				int lancamento = ctbVO.asInt("LANCAMENTO");

				Collection dcs = new ArrayList();
				Collection tipdts = new ArrayList();
				Collection formulas = new ArrayList();
				dcs.add(ctbVO.asString("DC"));
				tipdts.add(ctbVO.asString("TIPDT"));
				formulas.add(ctbVO.asString("FORMULA"));

				// A last row with no successor forms a one-row group, and single-row groups are
				// never checked anyway.
				if (!iteCTB.hasNext()) {
					break;
				}

				do {
					ctbVO = (DynamicVO) iteCTB.next();
					int outroLanc = ctbVO.asInt("LANCAMENTO");

					// A row with a different LANCAMENTO is left in ctbVO so that the next outer
					// pass starts its group from it.
					if (outroLanc != lancamento)
						break;
					dcs.add(ctbVO.asString("DC"));
					tipdts.add(ctbVO.asString("TIPDT"));
					formulas.add(ctbVO.asString("FORMULA"));
					// Nulling marks that the row was consumed. If the iterator then runs out, the
					// outer loop ends after this group is checked.
					ctbVO = null;
				} while (iteCTB.hasNext());

				if (dcs.size() > 1) {
					checaLancamentos(dcs, tipdts, formulas, lancamento);
				}
			} while (ctbVO != null);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs three checks on one group and throws a registered error on the first failure. Adjacent
	 * DC values must differ, so D,C,D passes and D,C,C fails. All TIPDT values must be equal, and
	 * all FORMULA values must be equal. Null values are compared as empty strings.
	 */
	private void checaLancamentos(Collection debitoOrCredito, Collection tipDts, Collection formulas, int lancamento) throws Exception {
		String tipoLancamento = null;

		Iterator ite = debitoOrCredito.iterator();
		while (ite.hasNext()) {
			String item = StringUtils.getNullAsEmpty((String) ite.next());

			if ((tipoLancamento != null) && (item.equals(tipoLancamento)))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04028", new Exception("Para o lançamento " + lancamento + " existem registros com sinais iguais (Débito/Crédito)."));
			tipoLancamento = item;
		}

		tipoLancamento = null;
		Iterator ite1 = tipDts.iterator();
		while (ite1.hasNext()) {
			String item = StringUtils.getNullAsEmpty((String) ite1.next());

			if ((tipoLancamento != null) && (!(item.equals(tipoLancamento))))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04029", new Exception("Para o lançamento " + lancamento + " existem registros com Tipo de Data diferentes."));
			tipoLancamento = item;
		}

		tipoLancamento = null;
		Iterator ite2 = formulas.iterator();
		while (ite2.hasNext()) {
			String item = StringUtils.getNullAsEmpty((String) ite2.next());

			if ((tipoLancamento != null) && (!(item.equals(tipoLancamento))))
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04030", new Exception("Para o lançamento " + lancamento + " existem registros com Fórmulas diferentes."));

			tipoLancamento = item;
		}
	}

	/**
	 * Returns one "rest" element for each entry of tipoRestricoes, marked S or N according to
	 * whether the queRestTop.sql query returned that code for the given TOP.
	 */
	public void getRestricoesTop(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element criterioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(criterioElem, "codTipOper");

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			I18nManager i18n = I18nManager.getInstance();
			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "queRestTop.sql");
			sql.setNamedParameter("CODTIPOPER", codTipOper);
			ResultSet rs = sql.executeQuery();

			// Only the keys are used; the map serves as a set of the codes found in the query's
			// first column.
			Map<String, Object> restricoesTop = new HashMap<String, Object>();
			while (rs.next()) {
				restricoesTop.put(rs.getString(1), null);
			}

			Element restsElem = new Element("rests");

			for (Map.Entry<String, String> entry : tipoRestricoes.entrySet()) {

				Element restElem = new Element("rest");
				XMLUtils.addAttributeElement(restElem, "tipo", entry.getKey());
				XMLUtils.addAttributeElement(restElem, "descricao", i18n.getDescricao(jdbc, "tipoRest" + entry.getKey(), entry.getValue()));

				// The user type "U" is also reported as restricted when code "O" was returned.
				if ("U".equals(entry.getKey())) {
					boolean temRestricao = restricoesTop.containsKey(entry.getKey());
					if (!temRestricao) {
						temRestricao = restricoesTop.containsKey("O");
					}
					XMLUtils.addAttributeElement(restElem, "temRestricao", temRestricao ? "S" : "N");
				} else {
					XMLUtils.addAttributeElement(restElem, "temRestricao", restricoesTop.containsKey(entry.getKey()) ? "S" : "N");
				}

				restsElem.addContent(restElem);
			}
			ctx.getBodyElement().addContent(restsElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Copies restriction rows of a source TOP to a destination TOP and reports counts as an "info"
	 * message. Rows whose key already exists at the destination are left untouched.
	 */
	public void copiarRestricoesTop(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			setupContext(ctx);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element criterioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codTipOperOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(criterioElem, "codTipOperOrigem");
			BigDecimal codTipOperDestino = XMLUtils.getRequiredAttributeAsBigDecimal(criterioElem, "codTipOperDestino");
			String tipRest = XMLUtils.getRequiredAttributeAsString(criterioElem, "tipRest");
			
			int countExecoesCopiadas = 0;
			int countRestricoesCopiadas = 0;
			
			BigDecimal numRest = NativeSql.getBigDecimal("COUNT(1)", "TGFREP", "CODTIPOPER = ?", new Object[] {codTipOperDestino});
			// Whether the destination already has rows in TGFREP decides both the scope of the
			// copy and whether copying is allowed.
			boolean temRest = numRest.intValue() > 0;
			
			// The third parameter is "*" only when the destination has no rows. In that case '*' =
			// '*' is true and every restriction type of the source is selected; otherwise only the
			// rows of tipRest are selected.
			FinderWrapper finderRestricaoTopOrigem = new FinderWrapper("RestricaoTop", "this.CODTIPOPER = ? AND (this.TIPREST = ? OR '*' = ? )", new Object[] {codTipOperOrigem, tipRest, temRest ? "." : "*"});
			Collection<DynamicVO> restricaoTopOrigemVOs = dwfEntityFacade.findByDynamicFinderAsVO(finderRestricaoTopOrigem);
			// Only the first source row's RESTRICAO is compared. "." stands in for the case where
			// the source has no rows.
			String restOrigem = restricaoTopOrigemVOs.size() > 0 ? ((DynamicVO)restricaoTopOrigemVOs.iterator().next()).asString("RESTRICAO") : ".";
			String restricao = null;
			if (temRest) {
				restricao = NativeSql.getString("RESTRICAO", "TGFREP", "CODTIPOPER = ? AND TIPREST = ?", new Object[] {codTipOperDestino, tipRest});
			}
			
			// Copying goes ahead when the destination has no rows, has none of this type, or has
			// the same RESTRICAO value as the source.
			if (!temRest || restricao == null || restricao.equals(restOrigem)) {			
				for (DynamicVO restricaoTopOrigemVO : restricaoTopOrigemVOs) {
					String tipRestOrigem = restricaoTopOrigemVO.asString("TIPREST");
					BigDecimal codColRestOrigem = restricaoTopOrigemVO.asBigDecimal("CODCOLREST");
					String serieOrigem = restricaoTopOrigemVO.asString("SERIE");
					String restricaoOrigem = restricaoTopOrigemVO.asString("RESTRICAO");
	
					try {
						// A FinderException here means the destination key (TOP, type, CODCOLREST,
						// SERIE) is free, and only then is a row created.
						dwfEntityFacade.findEntityByPrimaryKey("RestricaoTop", new Object[] { codTipOperDestino, tipRestOrigem, codColRestOrigem, serieOrigem });
					} catch (FinderException ignored) {
						DynamicVO restricaoTopDestinoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RestricaoTop");
						restricaoTopDestinoVO.setProperty("CODTIPOPER", codTipOperDestino);
						restricaoTopDestinoVO.setProperty("TIPREST", tipRestOrigem);
						restricaoTopDestinoVO.setProperty("CODCOLREST", codColRestOrigem);
						restricaoTopDestinoVO.setProperty("SERIE", serieOrigem);
						restricaoTopDestinoVO.setProperty("RESTRICAO", restricaoOrigem);
						dwfEntityFacade.createEntity("RestricaoTop", (EntityVO) restricaoTopDestinoVO);
						
						// Rows with RESTRICAO "N" are counted as exceptions; every other value is
						// counted as a restriction.
						if ("N".equals(restricaoOrigem)) {
							countExecoesCopiadas++;
						} else {
							countRestricoesCopiadas++;
						}
					}
				}
			}
			StringBuffer userMessage = new StringBuffer();
			// Source rows existed but none were created, either because copying was refused or
			// because every key already existed. The message names both sides, and any value other
			// than "S" is reported as "Exceção".
			if ((restricaoTopOrigemVOs.size() > 0) && (countExecoesCopiadas == 0 && countRestricoesCopiadas == 0) ) {
				String rtDestino = "S".equals(restricao) ? "Restricão" : "Exceção";
				String rtOrigem = "S".equals(restOrigem) ? "Restricão" : "Exceção";
				userMessage.append("A TOP destino é do tipo " + rtDestino + " e a TOP origem é do tipo " + rtOrigem + ", não foi possível fazer a cópia. ");
			} else if(countExecoesCopiadas == 0 && countRestricoesCopiadas == 0) {
				userMessage.append(" Não foram encontradas restrições\\exceções na TOP informada. ");
			} else {
				if (countExecoesCopiadas == 1) {
					userMessage.append(countExecoesCopiadas + " exceção copiadas");
				} else if (countExecoesCopiadas > 1) {
					userMessage.append(countExecoesCopiadas + " exceções copiadas");
				}
				
				if (countExecoesCopiadas > 0 && countRestricoesCopiadas > 0) {
					userMessage.append(" e ");
				}
				
				if (countRestricoesCopiadas == 1) {
					userMessage.append(countRestricoesCopiadas + " restrição copiadas");
				} else if (countRestricoesCopiadas > 1) {
					userMessage.append(countRestricoesCopiadas + " restrições copiadas");
				}
			}
			
			XMLUtils.addContentElement(ctx.getBodyElement(), "info", userMessage);
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Copies every accounting parameter row of the source TOP to the destination TOP, provided the
	 * two differ and the destination has no rows in TGFCTB yet, then reports the number of lines
	 * created.
	 */
	public void copiarContabilizacoes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		String strRestricoesCopiadas = "";

		try {
			hnd = JapeSession.open();
			setupContext(ctx);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			Element criterioElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
			BigDecimal codTipOperOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(criterioElem, "codTipOperOrigem");
			BigDecimal codTipOperDestino = XMLUtils.getRequiredAttributeAsBigDecimal(criterioElem, "codTipOperDestino");
			int restricoesCopiadas = 0;

			// The comparison uses doubleValue, so 5 and 5.0 count as the same TOP even though
			// BigDecimal.equals would treat them as different.
			if (codTipOperOrigem.doubleValue() == codTipOperDestino.doubleValue()) {
				XMLUtils.addContentElement(ctx.getBodyElement(), "info", "Não é possível copiar para uma TOP as configurações dela mesma");
				return;
			}

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(*) AS LINE FROM TGFCTB WHERE CODTIPOPER=:CODTIPOPER");
			sql.setNamedParameter("CODTIPOPER", codTipOperDestino);

			ResultSet rset = sql.executeQuery();

			// Any existing row for codTipOperDestino stops the copy before anything is written.
			if (rset.next() && rset.getInt("LINE") != 0) {
				XMLUtils.addContentElement(ctx.getBodyElement(), "info", "TOP de origem já possui contabilização.");
				return;
			}

			FinderWrapper finderContabilizacaoTopOrigem = new FinderWrapper("ParametroContabilizacao", "this.CODTIPOPER = ?", codTipOperOrigem);
			finderContabilizacaoTopOrigem.setMaxResults(-1);
			Collection<DynamicVO> contabilizacaoTopOrigemVOs = dwfEntityFacade.findByDynamicFinderAsVO(finderContabilizacaoTopOrigem);

			ValueObjectManager voManager = ValueObjectManager.getSingleton();
			for (DynamicVO contabilizacaoTopOrigemVO : contabilizacaoTopOrigemVOs) {
				DynamicVO contabilizacaoTopDestinoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroContabilizacao");
				// All fields are copied first, and CODTIPOPER is overwritten afterwards. Reversing
				// this order would carry the source TOP code into the new row.
				voManager.copyValueObject(contabilizacaoTopOrigemVO, contabilizacaoTopDestinoVO);
				try {
					// Existence is checked by destination TOP plus the source SEQUENCIA, so a
					// sequence number already taken is skipped and not counted.
					dwfEntityFacade.findEntityByPrimaryKey("ParametroContabilizacao", new Object[] { codTipOperDestino, contabilizacaoTopOrigemVO.asBigDecimal("SEQUENCIA") });
				} catch (FinderException ignored) {
					contabilizacaoTopDestinoVO.setProperty("CODTIPOPER", codTipOperDestino);
					// The primary key and references are cleared so that createEntity builds a new
					// row rather than reusing the source's identity.
					contabilizacaoTopDestinoVO.setPrimaryKey(null);
					contabilizacaoTopDestinoVO.clearReferences();
					dwfEntityFacade.createEntity("ParametroContabilizacao", (EntityVO) contabilizacaoTopDestinoVO);

					restricoesCopiadas++;
				}
			}

			if (restricoesCopiadas == 0) {
				strRestricoesCopiadas = "Nenhuma linha foi encontrada para realizar a cópia.";
			} else if (restricoesCopiadas == 1) {
				strRestricoesCopiadas = String.valueOf(restricoesCopiadas) + " linha copiada";
			} else if (restricoesCopiadas > 1) {
				strRestricoesCopiadas = String.valueOf(restricoesCopiadas) + " linhas copiadas";
			}

			XMLUtils.addContentElement(ctx.getBodyElement(), "info", strRestricoesCopiadas);

		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Passes the TOP code to TipoOperacaoUtils with the flag false, and adds the resulting element
	 * to the body only when one is returned.
	 */
	public void buscaMetasOrcamentoParaInclusaoTOP(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codTipOper = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codtipoper");

			Element result = TipoOperacaoUtils.buscaMetasOrcamentoParaInclusaoTOP(codTipOper,false);
			if (result != null) {
				ctx.getBodyElement().addContent(result);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the TGFMODTOP models as JSON keyed by TIPMOV, each key holding an array of parsed
	 * model objects. A "listaTipMov" array lists each type once, for example
	 * {"V":[...],"listaTipMov":[{"descricao":...,"tipMov":"V"}]}. With no matching rows the object
	 * is empty.
	 */
	public void carregarMetadadosModelo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			String tipMovSel = StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(paramsElem, "tipMov"));
			
			JsonObject modelosPorTipMov = new JsonObject();
			
			NativeSql sql = null;
			try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT MODELO, TIPMOV FROM TGFMODTOP");
				ResultSet rset = sql.executeQuery();
				ResultSetMetaData rsetMeta = rset.getMetaData();
				
				// This local map shadows the static tipsMov field, so the descriptions here come
				// from TipoOperacaoUtils and not from this class's map.
				Map<String,String> tipsMov = TipoOperacaoUtils.getTiposMovimento();
				
				while (rset.next()) {
					String modelo = null;
					// The column type is checked so that MODELO is read through the Clob when the
					// database stores it as CLOB, and as a plain string otherwise.
					switch (rsetMeta.getColumnType(1)) {
						case Types.CLOB:
							modelo = new String(ClobUtil.getClobToChar(rset.getClob(1)));
							break;
						default:
							modelo = rset.getString("MODELO");
					}
					
					String tipMov = rset.getString("TIPMOV");
					// Sem tipMov informado, retorna os modelos de todos os tipos
					if (tipMovSel != null && !tipMovSel.equals(tipMov)) {
						continue;
					}
					
					JsonArray modelos = (JsonArray)modelosPorTipMov.get(tipMov);
					// The first model of a type creates that type's array and, at the same moment,
					// its single listaTipMov entry, so each type is listed once in order of first
					// appearance.
					if (modelos == null) {
						modelos = new JsonArray();
						modelosPorTipMov.add(tipMov, modelos);
						
						JsonArray tipos = (JsonArray)modelosPorTipMov.get("listaTipMov");
						if (tipos == null) {
							tipos = new JsonArray();
							modelosPorTipMov.add("listaTipMov", tipos);
						}
						
						JsonObject tiposMov = new JsonObject();
						tiposMov.addProperty("descricao", tipsMov.get(tipMov));
						tiposMov.addProperty("tipMov", tipMov);
						tipos.add(tiposMov);
					}
					modelos.add(JsonUtils.convertStringToJsonObject(modelo));
				}
			} finally {
				// Frees the statement and result set even if parsing a model fails, before the
				// outer finally closes the JDBC session.
				NativeSql.releaseResources(sql);
			}
			ctx.setJsonResponse(modelosPorTipMov);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
}
