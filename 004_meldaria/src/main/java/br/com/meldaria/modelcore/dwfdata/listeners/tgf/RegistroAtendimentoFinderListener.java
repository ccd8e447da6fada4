/*
 * Narrows partner-related searches to what the logged-in user may see. Before a finder runs, it
 * applies the foreign-instance rule on the partner. Then, based on the user's registration access
 * flags, it appends filters that hide client or supplier partners. Without a logged-in user in the
 * session context, the finder is left as it is.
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
		if (codUsuarioLogado != null) {
			// Aplica a regra de instância estrangeira sobre o parceiro.
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Parceiro",
					"CODPARC");
			
			UsuarioUtil.AcessosCadastroUsuario acessos = UsuarioUtil.AcessosCadastroUsuario.loadAcessos(codUsuarioLogado,
					EntityFacadeFactory.getDWFFacade());
			if (!acessos.exibirCliente() || !acessos.exibirFornecedor()) {
                // Starts from the current where clause, with null treated as empty. For example, a
                // where of "X = 1" with clients hidden becomes "X = 1 AND NOT EXISTS (...
                // PAR.CLIENTE = 'S')".
                StringBuffer sql = new StringBuffer(StringUtils.getNullAsEmpty(finder.getWhere()));
                
				if (!acessos.exibirCliente()) {
					// AND is added only when text already exists, so an empty where gets no
					// leading operator. With both flags off, the two clauses are joined by AND.
					if (sql.length() > 0) {
						sql.append(" AND ");
					}
					sql.append(" NOT EXISTS (SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARC AND PAR.CLIENTE = 'S') ");
				}
				
				if (!acessos.exibirFornecedor()) {
					if (sql.length() > 0) {
						sql.append(" AND ");
					}
					sql.append(" NOT EXISTS (SELECT 1 FROM TGFPAR PAR WHERE PAR.CODPARC = this.CODPARC AND PAR.FORNECEDOR = 'S') ");
				}
 
                // Seta o resultado do SQL acima para ser usado dentro da query que o modelcore executará
                finder.setWhere(sql.toString());	
			}
		}
	}  
}
