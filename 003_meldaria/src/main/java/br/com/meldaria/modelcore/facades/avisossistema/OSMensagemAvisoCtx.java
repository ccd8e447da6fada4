package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AutoLinkProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

/**
 * Esta classe cria avisos quando uma nova OS é enviada ao usuario logado no
 * sistema.
 * Caso o usuario não possua OS, enviar o aviso de ultima OS (independente da data).
 * Caso o usuario possua OS, enviar o aviso de todas as OS posteriores a data de chegada
 * da ultima OS do usuario.
 */
public class OSMensagemAvisoCtx implements IAvisoSistemaCtx {
	

	private static final String ID_AVISO_OS = "NOTIFICACAO_OS";

	
	/**
	 * Creates one personal warning for each Sub-OS message that arrived for the logged-in user.
	 * Messages the user sent to themselves are skipped.
	 */
	@Override
	public void executar(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			Timestamp dtUltimaMsgOs = null;
			hnd = JapeSession.open();
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			NativeSql queDtUltimaMsgOs = new NativeSql(jdbc);
			queDtUltimaMsgOs.loadSql(this.getClass(), "OSMensagemAvisoCtx_queDataUltimaMsgOs.sql");
			queDtUltimaMsgOs.setNamedParameter("CODUSU", codUsuLogado);
			// Only the first row is read. A null DHCRIACAO is treated the same as no row and falls
			// into the "last OS" query.
			ResultSet rs = queDtUltimaMsgOs.executeQuery();
			if(rs.next()) {
				dtUltimaMsgOs = rs.getTimestamp("DHCRIACAO");
			}
			
			ResultSet rsOsMsgAviso = null;
			// caso não haja mensagem OS enviada ao usuario, enviar ultima mensagem/OS recebida
			if(dtUltimaMsgOs == null ) {
				NativeSql queMsgAvisoUltimaOs = new NativeSql(jdbc);
				queMsgAvisoUltimaOs.loadSql(this.getClass(), "OSMensagemAvisoCtx_queUltimaOs.sql");
				queMsgAvisoUltimaOs.setNamedParameter("CODUSULOGADO", codUsuLogado);
				rsOsMsgAviso = queMsgAvisoUltimaOs.executeQuery();
			// caso existam OS para o usuario, enviar todos as OS posteriores a data de criação da ultima OS
			} else {
				NativeSql queMsgAvisoDtUltimaOs = new NativeSql(jdbc);
				queMsgAvisoDtUltimaOs.loadSql(this.getClass(), "OSMensagemAvisoCtx_queUltimaOsDtChegada.sql");
				queMsgAvisoDtUltimaOs.setNamedParameter("CODUSULOGADO", codUsuLogado);
				queMsgAvisoDtUltimaOs.setNamedParameter("DTCHEGADA_OS", dtUltimaMsgOs);
				rsOsMsgAviso = queMsgAvisoDtUltimaOs.executeQuery();
				
			}
			
			// gerar avisos do novas OS postadas
			while(rsOsMsgAviso.next()) {
				/* jamais enviar aviso para o mesmo usuário que enviou a mensagem */
				if (rsOsMsgAviso.getBigDecimal("CODUSUREM").compareTo(codUsuLogado)!=0) {
					// Truncation to 100 characters happens before escaping, so the escaped text
					// can be longer than 100 characters.
					String descricao = rsOsMsgAviso.getString("DESCRICAO");
					DynamicVO avisoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");

					StringBuffer bufTitulo = new StringBuffer();
					bufTitulo.append("Nova OS enviada por ");
					bufTitulo.append(rsOsMsgAviso.getString("REMETENTE"));
					avisoVO.setProperty("TITULO", bufTitulo.toString());
					StringBuffer bufDescricao = new StringBuffer();
					bufDescricao.append("Sub-OS ");
					bufDescricao.append(rsOsMsgAviso.getBigDecimal("NUMOS")).append("/").append(rsOsMsgAviso.getBigDecimal("NUMITEM")).append("<br/>");
					// Escaping happens before generateLinks, so text from the database cannot add
					// markup, while the generated links still remain. A null NOMEPARC is appended
					// by StringBuffer as the text "null".
					bufDescricao.append(escapeHtml(rsOsMsgAviso.getString("NOMEPARC"))).append("<br/><br/>");
					if(descricao != null) {
						bufDescricao.append(escapeHtml(descricao.substring(0, Math.min(descricao.length(), 100))));
					}
					descricao = AutoLinkProcessor.generateLinks(bufDescricao.toString());
					avisoVO.setProperty("DESCRICAO", descricao);
					avisoVO.setProperty("CODUSU", codUsuLogado);
					avisoVO.setProperty("CODUSUREMETENTE", rsOsMsgAviso.getBigDecimal("CODUSUREM"));
					avisoVO.setProperty("TIPO", "P");
					avisoVO.setProperty("IDENTIFICADOR", ID_AVISO_OS);
					avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.BAIXA.getValue());
					// Creation time in epoch milliseconds. The next run uses the latest DHCRIACAO
					// as its starting point, so each message produces a warning only once.
					avisoVO.setProperty("DHCRIACAO", System.currentTimeMillis());
					dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
				}
			}
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Escapes the five HTML-significant characters, e.g. "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;". Null input returns null.
	 */
	private static String escapeHtml(String texto) {
		if (texto == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(texto.length());
		for (int i = 0; i < texto.length(); i++) {
			char c = texto.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
