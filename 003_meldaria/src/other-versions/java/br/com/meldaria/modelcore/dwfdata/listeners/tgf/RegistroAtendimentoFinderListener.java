/*
 * Restricts partner-related searches for the logged-in user. It first adds the
 * CentralCertificacaoUtils rule for CODPARC. It then loads the user's access flags and, when
 * clients or suppliers are hidden, appends conditions that exclude the corresponding partners to
 * the finder's where clause.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class RegistroAtendimentoFinderListener implements FinderListener {
	
	@Override
	public void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		
		if (codUsuarioLogado != null){
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Parceiro", "CODPARC");
		
			UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuarioLogado, EntityFacadeFactory.getDWFFacade());
			if ((!acessos.exibirCliente()) || (!acessos.exibirFornecedor())) {
				// The where clause is read after the CODPARC rule has been added, so that rule is
				// kept, and a null clause starts empty. AND is added only when text already
				// exists. For example, an empty clause with clients hidden becomes " (this.CLIENTE
				// <> 'S') ", and hiding suppliers as well appends " AND  (this.FORNECEDOR <> 'S')
				// ".
				StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
				if (!acessos.exibirCliente()) {
					if (sql.length() > 0) {
						sql.append(" AND ");
					}
					sql.append(" (this.CLIENTE <> 'S') ");
				}
				if (!acessos.exibirFornecedor()) {
					if (sql.length() > 0) {
						sql.append(" AND ");
					}
					sql.append(" (this.FORNECEDOR <> 'S') ");
				}
				finder.setWhere(sql.toString());
			}
		}
	}
}
