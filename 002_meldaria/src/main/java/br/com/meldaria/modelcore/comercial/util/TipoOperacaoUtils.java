/*
 * Supports operation-type (TOP) rules with three pieces: a fixed, ordered catalog of movement-type
 * codes, lookup of the latest version of a TOP, and detection of goal/budget configurations a
 * newly included TOP may need to join. buscaMetasOrcamentoParaInclusaoTOP runs the configuration
 * query. Depending on the current user's authorization, it either returns the rows as an XML
 * element or calls addMsgInicializacao. That method builds an HTML notice from getCorpoMensagem
 * and getLinhaTabela and delivers it to users with access who have not switched such notices off.
 * Each delivery either extends that user's unread notice for the routine or creates a new one
 * through buildAvisoSistema. The SQL in addMsgInicializacao runs on the session opened by
 * buscaMetasOrcamentoParaInclusaoTOP.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.util.AuthorizationHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Classe utilizada como complemento para regras de negocios envolvendo o TipoOperacao
 */
public class TipoOperacaoUtils {

	/**
	 * The same resource id drives both the authorization check on the current user and the lookup
	 * of which users receive the notice.
	 */
	public static final String METAS_ORCAMENTO_RESOURCEID = "br.com.meldaria.cfg.config.estrutura.meta.orcamento";

	/**
	 * Tipos de movimentos
	 */
	private static Map<String, String> tipsMov = new LinkedHashMap<String, String>();

	static {
		// The map is filled once at class load, and LinkedHashMap keeps insertion order, so
		// callers see the codes in the order listed here.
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
	 * Retorna uma cópia da lista dos tipos de movimento registrados
	 */
	public static Map<String, String> getTiposMovimento() {
		// A fresh copy is returned, so a caller that changes its map never alters the shared
		// static catalog.
		return new LinkedHashMap<String, String>(tipsMov);
	}

	/**
	 * Método utilizado para buscar metas orçamentos a partir de TOPs que estão sendo incluídas numa Updatable TipoOperacao
	 * 
	 * @throws Exception
	 */
	public static Element buscaMetasOrcamentoParaInclusaoTOP(BigDecimal codTipOper, boolean podeNotificarUsuario) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		// Stays null until the first row passes the authorization check, so null is returned both
		// when no configuration matches and when the user lacks authorization.
		Element metasOrcamento = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("     CODMETA, TIPMETA, DESCRMETA");
			sql.appendSql(" FROM TGMCFG CFG ");
			sql.appendSql(" WHERE ");
			// Returns active, non-simplified configurations with PERIODO other than 10 that have
			// at least one TGMMET row; the NOT EXISTS condition drops every row as soon as TGMTME
			// holds any row for the given TOP.
			sql.appendSql(" 	CFG.ATIVO = 'S'  ");
			sql.appendSql(" 	AND CFG.PERIODO <> 10 ");
			sql.appendSql(" 	AND CFG.SIMPLIFICADA IS NULL ");
			sql.appendSql(" 	AND EXISTS (SELECT 1 FROM TGMMET MMET WHERE MMET.CODMETA = CFG.CODMETA) ");
			sql.appendSql(" 	AND NOT EXISTS (SELECT 1 FROM TGMTME TGMTME WHERE TGMTME.CODTIPOPER = :CODTIPOPER)");

			sql.setNamedParameter("CODTIPOPER", codTipOper);

			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				// Authorization is checked once, on the first row; with no rows there is neither a
				// check nor a notice.
				if (metasOrcamento == null) {
					// If the current user (code zero when there is no session) lacks the "I"
					// authorization on the resource, users who have it are notified with a one-row
					// table for this TOP instead.
					if (!MGEAuthorizationManager.getMGEResourceAuthorization(METAS_ORCAMENTO_RESOURCEID, getCodUsuarioLogado()).hasAuthorization("I")) {
						addMsgInicializacao("METAS_ORCAMENTO", METAS_ORCAMENTO_RESOURCEID, "Configurações de Metas/Orçamentos", getCorpoMensagem(), getLinhaTabela(codTipOper), jdbc);
						// metasOrcamento is still null here, so this early return yields null; the
						// finally block still releases the query and session.
						return metasOrcamento;
					}
					metasOrcamento = new Element("metasOrcamento");
				}
				Element metaOrcamento = new Element("metaOrcamento");
				XMLUtils.addCDATAContentElement(metaOrcamento, "CODMETA", rset.getBigDecimal("CODMETA"));
				XMLUtils.addCDATAContentElement(metaOrcamento, "TIPMETA", rset.getString("TIPMETA"));
				XMLUtils.addCDATAContentElement(metaOrcamento, "DESCRMETA", rset.getString("DESCRMETA"));
				// Each child carries the three query columns plus the fixed defaults COMPROMISSO
				// "N" and RECDESP 0.
				XMLUtils.addCDATAContentElement(metaOrcamento, "COMPROMISSO", "N");
				XMLUtils.addCDATAContentElement(metaOrcamento, "RECDESP", 0);
				metasOrcamento.addContent(metaOrcamento);
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}

		return metasOrcamento;
	}

	/**
	 * ${NOMEUSU} and ${LINHA} are filled by buildAvisoSistema. The closing </tbody> is the marker
	 * addMsgInicializacao uses to insert later rows into an existing notice. String.replace
	 * inserts before every occurrence, so the template holds it only once.
	 */
	private static String getCorpoMensagem() throws Exception {
		StringBuffer buf = new StringBuffer();
		buf.append("<p style=\"font-size: 13px\">Olá ${NOMEUSU}, Foram incluídas TOPs recentemente e pode ");
		buf.append("ser necessário cadastrá-las nas metas/orçamentos em exercício. Segue a lista de TOPS:</p>");
		buf.append("<table class=\"metas-orcamentos\" cellspacing=\"0\">");
		buf.append("<thead><tr><th>TOP</th><th>Data da inclusão</th></tr></thead>");
		buf.append("<tbody>");
		buf.append("${LINHA}");
		buf.append("</tbody></table>");

		return buf.toString();
	}

	/**
	 * Monta a linha da tabela da mensagem com o código, a descrição e a data de alteração da TOP
	 * 
	 * @throws Exception
	 */
	private static String getLinhaTabela(BigDecimal codTipOper) throws Exception {
		// getTopVO throws when the code has no TOP, so no row or notice is built for an unknown
		// code.
		DynamicVO top = getTopVO(codTipOper);
		StringBuffer buf = new StringBuffer();
		buf.append("<tr><td>").append(codTipOper).append(" - ").append(top.asString("DESCROPER")).append("</td>");
		// The date shown is DHALTER of the latest TOP version, formatted by
		// TimeUtils.formataDDMMYY.
		buf.append("<td>").append(TimeUtils.formataDDMMYY(top.asTimestamp("DHALTER"))).append("</td></tr>");
		return buf.toString();
	}

	/**
	 * Monta as mensagens de aviso do sistema
	 * 
	 * @throws Exception
	 */
	private static void addMsgInicializacao(String rotina, String resourceID, String titulo, String corpoMSG, String linha, JdbcWrapper jdbc) throws Exception {

		// If nobody has access to the resource the method does nothing.
		Collection<BigDecimal> listaUsuario = AuthorizationHelper.getUsuariosComAcesso(jdbc, resourceID);

		if (!listaUsuario.isEmpty()) {
			// Removendo os usuários que já desligaram o aviso
			NativeSql query = null;
			// Removal works on the collection returned by getUsuariosComAcesso, so that collection
			// must support remove, and matching uses BigDecimal.equals on the CODUSU values read
			// back.
			try {
				query = new NativeSql(jdbc);
				query.appendSql(" SELECT DISTINCT CODUSU ");
				query.appendSql("   FROM TSINGG NGG INNER JOIN TSIAVI AVI ");
				query.appendSql("          ON AVI.NUAVISO = NGG.NUAVISO ");
				query.appendSql("  WHERE  ");
				query.appendSql("       NGG.ROTINA = :ROTINA  ");
				query.appendSql(" 	  AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("AVI.CODUSU", listaUsuario, 1000));
				query.appendSql("       AND AVI.TIPO = 'I' ");
				query.appendSql("       AND NGG.IGNORARPROXIMAS = 'S' ");
				query.setNamedParameter("ROTINA", rotina);
				ResultSet res = query.executeQuery();
				while (res.next()) {
					listaUsuario.remove(res.getBigDecimal("CODUSU"));
				}
				res.close();
			} finally {
				NativeSql.releaseResources(query);
			}

			// Verificar a mensagem de inicialização não foi lida
			HashMap<BigDecimal, BigDecimal> usuariosMSGNaoLida = null;
			// If the opt-out step removed everyone, the unread-notice query is skipped and the map
			// stays null, and the delivery loop below has nobody to visit.
			if (!listaUsuario.isEmpty()) {
				NativeSql sql = null;
				try {
					sql = new NativeSql(jdbc);
					sql.appendSql(" SELECT AVI.CODUSU, AVI.NUAVISO ");
					sql.appendSql("   FROM TSINGG NGG INNER JOIN TSIAVI AVI ");
					sql.appendSql("          ON AVI.NUAVISO = NGG.NUAVISO ");
					sql.appendSql("  WHERE  ");
					sql.appendSql("       NGG.ROTINA = :ROTINA  ");
					sql.appendSql(" 	  AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("AVI.CODUSU", listaUsuario, 1000));
					sql.appendSql("       AND AVI.TIPO = 'I' ");
					// A notice counts as unread when no TSIRAV row references it.
					sql.appendSql("          AND NOT EXISTS (SELECT 1 ");
					sql.appendSql("                    FROM TSIRAV RAV ");
					sql.appendSql("                   WHERE RAV.NUAVISO = AVI.NUAVISO) ");
					sql.setNamedParameter("ROTINA", rotina);

					ResultSet rs = sql.executeQuery();
					while (rs.next()) {
						if (usuariosMSGNaoLida == null) {
							usuariosMSGNaoLida = new HashMap<BigDecimal, BigDecimal>();
						}
						// When a user has several unread notices for the routine, later rows
						// overwrite earlier ones in the map, so only the last one read receives
						// the new row.
						usuariosMSGNaoLida.put(rs.getBigDecimal("CODUSU"), rs.getBigDecimal("NUAVISO"));
					}
					rs.close();
				} finally {
					NativeSql.releaseResources(sql);
				}
			}

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			for (BigDecimal codUsu : listaUsuario) {
				DynamicVO avisoSistemaVo = null;
				// Users with an unread notice get the row appended to it; everyone else gets a
				// brand new notice.
				if (usuariosMSGNaoLida != null && usuariosMSGNaoLida.containsKey(codUsu)) {
					PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AvisoSistema", new Object[] { usuariosMSGNaoLida.get(codUsu) });
					avisoSistemaVo = (DynamicVO) entity.getValueObject();
					String linhaDescricao = avisoSistemaVo.asString("DESCRICAO");
					// Example: a 1850-character description plus an 80-character row gives 1930,
					// over 1900, so a new notice is created and the old one is left as it was;
					// with an 1800-character description (1880) the row is appended.
					if ((linhaDescricao.length() + linha.length()) > 1900) {
						avisoSistemaVo = buildAvisoSistema(codUsu, linha, rotina, titulo, corpoMSG, dwfEntityFacade);
						continue;
					}
					// The row goes just before </tbody>, the notice's creation time is reset to
					// now, and setValueObject writes both changes back to the entity.
					avisoSistemaVo.setProperty("DESCRICAO", avisoSistemaVo.asString("DESCRICAO").replace("</tbody>", linha + "</tbody>"));
					avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());
					entity.setValueObject((EntityVO) avisoSistemaVo);
					continue;
				}

				avisoSistemaVo = buildAvisoSistema(codUsu, linha, rotina, titulo, corpoMSG, dwfEntityFacade);
			}
		}
	}

	private static DynamicVO buildAvisoSistema(BigDecimal codUsu, String linha, String rotina, String titulo, String corpoMSG, EntityFacade dwfEntityFacade) throws Exception {
		// The user's name fills ${NOMEUSU} in the template. The notice is always created with type
		// "I" and IDENTIFICADOR "METAS_ORCAMENTO", whatever rotina is passed.
		DynamicVO usuarioVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		HashMap<String, String> vars = new HashMap<String, String>();
		vars.put("NOMEUSU", usuarioVo.asString("NOMEUSU"));
		vars.put("CODUSU", String.valueOf(codUsu));
		vars.put("LINHA", linha);
		DynamicVO avisoSistemaVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
		avisoSistemaVo.setProperty("CODUSU", codUsu);
		avisoSistemaVo.setProperty("TITULO", titulo);
		avisoSistemaVo.setProperty("IDENTIFICADOR", "METAS_ORCAMENTO");
		avisoSistemaVo.setProperty("TIPO", "I");
		avisoSistemaVo.setProperty("DESCRICAO", StringUtils.replaceVars(vars, corpoMSG));
		avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());
		dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistemaVo);
		// NUAVISO is read from the notice VO only after createEntity, so the linking record takes
		// whatever key the creation left on it, together with CODFILA zero and the routine name.
		DynamicVO notificacaogapsgestaoVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotificacaoGapsGestao");
		notificacaogapsgestaoVo.setProperty("NUAVISO", avisoSistemaVo.getProperty("NUAVISO"));
		notificacaogapsgestaoVo.setProperty("CODFILA", BigDecimal.ZERO);
		notificacaogapsgestaoVo.setProperty("ROTINA", rotina);
		dwfEntityFacade.createEntity("NotificacaoGapsGestao", (EntityVO) notificacaogapsgestaoVo);
		return avisoSistemaVo;
	}

	/**
	 * Recupera o código do usuário da sessão atual, ou zero quando não há sessão
	 */
	private static BigDecimal getCodUsuarioLogado() {
		// Returning zero rather than null lets the authorization lookup in
		// buscaMetasOrcamentoParaInclusaoTOP run even without a session.
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			return authInfo.getUserID();
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Retorna o TipoOperacao a qual se refere o código
	 * 
	 * @throws Exception
	 */
	public static DynamicVO getTopVO(BigDecimal codTipOper) throws Exception {
		// The subquery keeps only the row whose DHALTER is the maximum for that code, i.e. the
		// most recent version of the TOP.
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)",
				new Object[] { codTipOper });
		Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);

		if (tops.isEmpty()) {
			// Tratando o erro caso o sistema não encontre a TOP
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01089", new Exception("Erro interno: TOP de código " + codTipOper + " não encontrada."));
		}

		// If several versions share the same latest DHALTER, the first one the finder returns is
		// used.
		return (DynamicVO) tops.iterator().next();
	}
}
