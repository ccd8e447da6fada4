/*
 * Builds an XML list of active goal/budget configurations for an operation type code, or posts a
 * system notice to other users when the logged-in user may not insert into that configuration.
 * buscaMetasOrcamentoParaInclusaoTOP opens one JDBC session, queries the configurations and checks
 * authorization on the first row. Without that authorization it passes the same session to
 * addMsgInicializacao, with an HTML body from getCorpoMensagem and a table row from
 * getLinhaTabela. addMsgInicializacao drops users who chose to ignore further notices, then either
 * extends each remaining user's unread notice or creates a new one. The session is closed only in
 * the public method's finally block, after all this work is done.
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

import org.jdom.Element;

public class TipoOperacaoUtils {
	/**
	 * Resource ID used both for the logged-in user's insert check and to list the users who
	 * receive the notice.
	 */
	public static final String METAS_ORCAMENTO_RESOURCEID = "br.com.meldaria.cfg.config.estrutura.meta.orcamento";	

	/**
	 * Returns null when no configuration matches or when the user lacks "I" authorization;
	 * otherwise returns one metaOrcamento child per row.
	 */
	public static Element buscaMetasOrcamentoParaInclusaoTOP(BigDecimal codTipOper, boolean podeNotificarUsuario) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		Element metasOrcamento = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// This session is reused by addMsgInicializacao, so every notice query runs before the
			// finally block closes it.
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("     CODMETA, TIPMETA, DESCRMETA");
			sql.appendSql(" FROM TGMCFG CFG ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	CFG.ATIVO = 'S'  ");
			sql.appendSql(" 	AND CFG.PERIODO <> 10 ");
			sql.appendSql(" 	AND CFG.SIMPLIFICADA IS NULL ");
			sql.appendSql(" 	AND EXISTS (SELECT 1 FROM TGMMET MMET WHERE MMET.CODMETA = CFG.CODMETA) ");
			sql.appendSql(" 	AND NOT EXISTS (SELECT 1 FROM TGMTME TGMTME WHERE TGMTME.CODTIPOPER = :CODTIPOPER)");
			sql.setNamedParameter("CODTIPOPER", codTipOper);

			ResultSet rset = sql.executeQuery();
			while(rset.next()) {
				// Authorization is checked lazily on the first row only, so an empty result set
				// triggers neither the check nor a notice.
				if(metasOrcamento == null) {
					// getCodUsuarioLogado yields zero when there is no authenticated user.
					if (!MGEAuthorizationManager.getMGEResourceAuthorization(METAS_ORCAMENTO_RESOURCEID, getCodUsuarioLogado()).hasAuthorization("I")) {
						addMsgInicializacao("METAS_ORCAMENTO", METAS_ORCAMENTO_RESOURCEID, "Configurações de Metas/Orçamentos", getCorpoMensagem(), getLinhaTabela(codTipOper), jdbc);
						// Returns null here; the finally block still releases the statement and
						// closes the session.
						return metasOrcamento;
					}
					
					metasOrcamento = new Element("metasOrcamento");
				}
				
				Element metaOrcamento = new Element("metaOrcamento");
				XMLUtils.addCDATAContentElement(metaOrcamento, "CODMETA", rset.getBigDecimal("CODMETA"));
				XMLUtils.addCDATAContentElement(metaOrcamento, "TIPMETA", rset.getString("TIPMETA"));
				XMLUtils.addCDATAContentElement(metaOrcamento, "DESCRMETA", rset.getString("DESCRMETA"));
				// Every row gets the fixed defaults COMPROMISSO "N" and RECDESP 0.
				XMLUtils.addCDATAContentElement(metaOrcamento, "COMPROMISSO", "N");
				XMLUtils.addCDATAContentElement(metaOrcamento, "RECDESP", Integer.valueOf(0));
				
				metasOrcamento.addContent(metaOrcamento);
			}

		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}

		return metasOrcamento;
	}
	
	/**
	 * ${NOMEUSU} and ${LINHA} are filled per user by StringUtils.replaceVars. The closing </tbody>
	 * is the anchor where later rows are spliced into an existing unread notice.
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
	 * Produces one row such as "<tr><td>1100 - description</td><td>date</td></tr>" from the latest
	 * version of the operation type; getTopVO throws when the code is not found.
	 */
	private static String getLinhaTabela(BigDecimal codTipOper) throws Exception {
		DynamicVO top = getTopVO(codTipOper);
		StringBuffer buf = new StringBuffer();
		buf.append("<tr><td>").append(codTipOper).append(" - ").append(top.asString("DESCROPER")).append("</td>");
		buf.append("<td>").append(TimeUtils.formataDDMMYY(top.asTimestamp("DHALTER"))).append("</td></tr>");
		return buf.toString();
	}	
	
	/**
	 * Sends the notice to users with access to resourceID, skipping anyone who opted out for this
	 * rotina, and merges it into a user's unread notice when one exists.
	 */
	private static void addMsgInicializacao(String rotina, String resourceID, String titulo, String corpoMSG, String linha, JdbcWrapper jdbc) throws Exception {
		Collection<BigDecimal> listaUsuario = AuthorizationHelper.getUsuariosComAcesso(jdbc, resourceID);
		// No user with access means nothing to send.
		if(listaUsuario.isEmpty()) {
			return;
		}
		
		/*
		 *  Remove da lista os usuarios que optaram por ignorar novas mensagens.
		 */
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT DISTINCT CODUSU ");
			query.appendSql("   FROM TSINGG NGG INNER JOIN TSIAVI AVI ");
			query.appendSql("          ON AVI.NUAVISO = NGG.NUAVISO ");
			query.appendSql("  WHERE  ");
			query.appendSql("       NGG.ROTINA = :ROTINA  ");
			// The user codes are written into the SQL as quoted values in an IN clause rather than
			// bound as parameters.
			query.appendSql(" 	  AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("AVI.CODUSU", listaUsuario, 1000));
			query.appendSql("       AND AVI.TIPO = 'I' ");
			query.appendSql("       AND NGG.IGNORARPROXIMAS = 'S' ");

			query.setNamedParameter("ROTINA", rotina);		
			
			ResultSet res = query.executeQuery();
			while(res.next()) {
				// Mutates the collection returned by the helper; matching uses BigDecimal.equals,
				// which compares scale as well as value.
				listaUsuario.remove(res.getBigDecimal("CODUSU"));
			}
			res.close();			
		} finally {
			NativeSql.releaseResources(query);
		}

		// Stops when every user with access opted out.
		if(listaUsuario.isEmpty()) {
			return;
		}		
		
		
		NativeSql sql = null;
		// Stays null when no unread notice exists; if a user has several unread notices, the last
		// row read wins.
		HashMap<BigDecimal, BigDecimal> usuariosMSGNaoLida = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT AVI.CODUSU, AVI.NUAVISO ");
			sql.appendSql("   FROM TSINGG NGG INNER JOIN TSIAVI AVI ");
			sql.appendSql("          ON AVI.NUAVISO = NGG.NUAVISO ");
			sql.appendSql("  WHERE  ");
			sql.appendSql("       NGG.ROTINA = :ROTINA  ");
			sql.appendSql(" 	  AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("AVI.CODUSU", listaUsuario, 1000));
			sql.appendSql("       AND AVI.TIPO = 'I' ");
			// A notice counts as unread when it has no TSIRAV row.
			sql.appendSql("          AND NOT EXISTS (SELECT 1 ");
			sql.appendSql("                    FROM TSIRAV RAV ");
			sql.appendSql("                   WHERE RAV.NUAVISO = AVI.NUAVISO) ");
			sql.setNamedParameter("ROTINA", rotina);

			ResultSet rs = sql.executeQuery();
			while(rs.next()) {
				if(usuariosMSGNaoLida == null) {
					usuariosMSGNaoLida = new HashMap<BigDecimal, BigDecimal>();
				}

				usuariosMSGNaoLida.put(rs.getBigDecimal("CODUSU"), rs.getBigDecimal("NUAVISO"));
			}

			rs.close();
		} finally {
			NativeSql.releaseResources(sql);
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		for(BigDecimal codUsu:listaUsuario) {
			DynamicVO avisoSistemaVo = null;
			if(usuariosMSGNaoLida != null && usuariosMSGNaoLida.containsKey(codUsu)) {
				PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AvisoSistema", new Object[] {usuariosMSGNaoLida.get(codUsu)});
				avisoSistemaVo = (DynamicVO) entity.getValueObject();				
				// The new row is inserted before "</tbody>", so one notice accumulates rows for
				// several operation types. String.replace affects every occurrence, and the
				// template has exactly one. DHCRIACAO is refreshed to now.
				avisoSistemaVo.setProperty("DESCRICAO", avisoSistemaVo.asString("DESCRICAO").replace("</tbody>", linha + "</tbody>"));
				avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());				
				entity.setValueObject((EntityVO) avisoSistemaVo);
			} else {
				// No unread notice: build a fresh one from the template using the user's name.
				DynamicVO usuarioVo = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
				HashMap<String, String> vars = new HashMap<String, String>();
				vars.put("NOMEUSU", usuarioVo.asString("NOMEUSU"));
				vars.put("CODUSU", String.valueOf(codUsu));
				vars.put("LINHA", linha);

				avisoSistemaVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
				avisoSistemaVo.setProperty("CODUSU", codUsu);
				avisoSistemaVo.setProperty("TITULO", titulo);
				avisoSistemaVo.setProperty("IDENTIFICADOR", "METAS_ORCAMENTO");
				avisoSistemaVo.setProperty("TIPO", "I");
				avisoSistemaVo.setProperty("DESCRICAO", StringUtils.replaceVars(vars, corpoMSG));
				avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());
				
				dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistemaVo);

				DynamicVO notificacaogapsgestaoVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotificacaoGapsGestao");
				// NUAVISO is read back from the value object after createEntity, so the
				// notification record links to the notice just created.
				notificacaogapsgestaoVo.setProperty("NUAVISO", avisoSistemaVo.getProperty("NUAVISO"));
				notificacaogapsgestaoVo.setProperty("CODFILA", BigDecimal.ZERO);
				notificacaogapsgestaoVo.setProperty("ROTINA", rotina);
				dwfEntityFacade.createEntity("NotificacaoGapsGestao", (EntityVO)notificacaogapsgestaoVo);
			}
		}
	}
	
	/**
	 * Returns zero instead of null when no authentication info is bound.
	 */
	private static BigDecimal getCodUsuarioLogado() {
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			return authInfo.getUserID();
		}
		
		return BigDecimal.ZERO;
	}
	
	public static DynamicVO getTopVO(BigDecimal codTipOper) throws Exception {
		// Selects the TipoOperacao row whose DHALTER equals the greatest DHALTER for that code,
		// i.e. the latest version. If several rows tie, the first one returned is used. An empty
		// result raises CORE_E01089.
		FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)", new Object[]{codTipOper});
        Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);
		if (tops.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01089", new Exception("Erro interno: TOP de código " + codTipOper + " não encontrada."));
		} else {
			return (DynamicVO)tops.iterator().next();
		}
	}
}
