package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;

import java.math.BigDecimal;

/**
 * Access control of action buttons (BotaoAcao). A button that controls access (CONTROLAACESSO "S")
 * runs only for a user granted it, in domain "C" directly or through the group, for at least one
 * kind of movement; the resources are those AccessControlUtil lists for the note screens (movement
 * resource + "." + IDBTNACAO). The administrator (user 0) is not restricted, as there.
 */
public class ActionButtonsHelper {

	private static final String[] RECURSOS_MOVIMENTOS = { "br.com.meldaria.com.caf.Devolucoes", "br.com.meldaria.com.caf.Notas",
			"br.com.meldaria.com.caf.Pedidos", "br.com.meldaria.com.cac.Devolucoes", "br.com.meldaria.com.cac.Notas", "br.com.meldaria.com.cac.Pedidos",
			"br.com.meldaria.com.cai.DevolucaoRequisicao", "br.com.meldaria.com.cai.PedidosRequisicao", "br.com.meldaria.com.cai.Requisicao",
			"br.com.meldaria.com.cai.Transferencia" };

	private ActionButtonsHelper() {
	}

	public static void validateAccessControl(DynamicVO botaoAcaoVO) throws Exception {
		if (botaoAcaoVO == null || !botaoAcaoVO.asBoolean("CONTROLAACESSO")) {
			return;
		}
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		BigDecimal codUsu = auth == null ? null : auth.getUserID();
		if (codUsu != null && BigDecimal.ZERO.compareTo(codUsu) == 0) {
			return;
		}
		BigDecimal idBtnAcao = botaoAcaoVO.asBigDecimal("IDBTNACAO");
		if (codUsu != null) {
			for (String recurso : RECURSOS_MOVIMENTOS) {
				MGEAuthorizationManager.MGEResourceAuthorization autorizacao = MGEAuthorizationManager.getMGEResourceAuthorization(recurso + "." + idBtnAcao, codUsu);
				MGEAuthorizationManager.Dominio dominio = autorizacao == null ? null : autorizacao.getDominio("C");
				if (dominio != null && (dominio.permissao || (dominio.dominioGrupo != null && dominio.dominioGrupo.permissao))) {
					return;
				}
			}
		}
		throw new Exception("Usuário sem acesso ao botão de ação \"" + botaoAcaoVO.asString("DESCRICAO") + "\".");
	}
}
