package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.sql.ResultSet;
import java.util.Collection;

/**
 * Classe responsável por tratar o evento de inserção, edição e exclusão da Alíquota do Pis, Cofins e CSSL.
 */
@SuppressWarnings("serial")
public class AliquotaPisCofinsCsslListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		//Obtém o DynamicVO (Value Object).
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		//Arredonda o valor.
		aliquotaVO.setProperty("ALIQ", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQ"), 4));
		//Arredonda o valor da alíquota p/o crédito.
		aliquotaVO.setProperty("ALIQCRED", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQCRED"), 4));
		//Executa as validações.
		validation(aliquotaVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		//Obtém o campo responsável por controlar os campos que são alterados.
		ModifingFields modField = event.getModifingFields();
		//Obtém o DynamicVO (Value Object).
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		//Verifica se será necessário reavaliar os relacionamentos.
		boolean reavaliar = false;

		//Executa as validações.
		validation(aliquotaVO);

		//Verifica se a Alíquota foi alterada.
		if (modField.isModifing("ALIQ")) {
			//Arredonda o valor.
			aliquotaVO.setProperty("ALIQ", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQ"), 4));
			reavaliar = true;
		}

		//Verifica se a Alíquota p/o crédito foi alterada.
		if (modField.isModifing("ALIQCRED")) {
			//Arredonda o valor.
			aliquotaVO.setProperty("ALIQCRED", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQCRED"), 4));
			reavaliar = true;
		}

		//Verifica se será necessário reavaliar os relacionamentos.
        if (reavaliar) {
			//Reavalia as classes de relacionamentos.
        	modField.setReavaliate(true);
        }
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaVO = (DynamicVO) event.getVo();
		String nomeImp = aliquotaVO.asString("NOMEIMP");
		
		NativeSql buscaQtdGrupoAliqSql = new NativeSql(event.getJdbcWrapper());
		buscaQtdGrupoAliqSql.appendSql(" SELECT COUNT(*) AS QTD ");
		buscaQtdGrupoAliqSql.appendSql("  FROM TGFIFE ");
		buscaQtdGrupoAliqSql.appendSql(" WHERE ");
		buscaQtdGrupoAliqSql.appendSql(" NOMEIMP = :NOMEIMP AND ");
		buscaQtdGrupoAliqSql.appendSql(" GRUPOIMP = :GRUPOIMP ");
		buscaQtdGrupoAliqSql.setNamedParameter("NOMEIMP", nomeImp);
		buscaQtdGrupoAliqSql.setNamedParameter("GRUPOIMP", aliquotaVO.asString("GRUPOIMP"));
		
		ResultSet rs = buscaQtdGrupoAliqSql.executeQuery();

		int qtdGrupoAliq = 0;
		if( rs.next() ) {
			qtdGrupoAliq = rs.getInt("QTD");
		}
		
		rs.close();

		if(qtdGrupoAliq <= 1) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			String filtroGrupoAliquota = null;
			if("CSSL".equals(nomeImp)) {
				filtroGrupoAliquota = "this.GRUPOCSSL = ?";
			} else if("PIS".equals(nomeImp)) {
				filtroGrupoAliquota = "this.GRUPOPIS = ?";
			} else if("COFINS".equals(nomeImp)) {
				filtroGrupoAliquota = "this.GRUPOCOFINS = ?";
			}
			
			if(filtroGrupoAliquota != null) {
				Collection produtoServico = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", filtroGrupoAliquota, new Object[]{aliquotaVO.asString("GRUPOIMP")}));
				
				if(!produtoServico.isEmpty()) {
					DynamicVO produtoVO = (DynamicVO) produtoServico.iterator().next();
					
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04387", new Exception(String.format("Não é possível excluir esta Alíquota, pois o Produto ou Serviço: \"%d - %s\" está vinculado a ela.", produtoVO.asLong("CODPROD"), produtoVO.asString("DESCRPROD"))));
				}
			}
		}
	}
	
	/**
	 * Método responsável por realizar validações previas.
	 * @param aliquotaVO Value Object da Alíquota.
	 * @throws PersistenceException
	 */
	private void validation(DynamicVO aliquotaVO) throws Exception {
		//Verifica se a string começa com espaço.
		if (aliquotaVO.asString("GRUPOIMP").startsWith(" ")) {
			//Exibe o erro p/o usuário.
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04388", new PersistenceException("O valor do campo \"Grupo\" não pode começar com espaço em branco."));
		}

		//Verifica se a alíquota é informada p/o crédito p/o tipo saída.
		if ("S".equals(aliquotaVO.asString("ENTSAI")) && (aliquotaVO.asBigDecimalOrZero("ALIQCRED").intValue() != 0)) {
			//Exibe o erro p/o usuário.
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04389", new PersistenceException("Alíq.p/Crédito só pode ser informada p/o tipo Entrada ou Ambos."));
		}

		//Verifica se a alíquota é em valor e foi informada a tabela.
		if ("V".equals(aliquotaVO.asString("PERCVLR")) && (aliquotaVO.asBigDecimalOrZero("CODTAB").intValue() != 0)) {
			//Exibe o erro p/o usuário.
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04390", new PersistenceException("Tabela não pode ser usada com alíquota em valor."));
		}

		//Verifica se a alíquota e em valor e se o código da situação tributária não é 3 e 99.
		if ("V".equals(aliquotaVO.asString("PERCVLR"))) {
			int cst = aliquotaVO.asBigDecimal("CST").intValue();

			if(cst != 3 && cst != 99) { 
				//Exibe o erro p/o usuário.
				throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E04391", new PersistenceException("Somente Cód.Sit.Tributária 3 e 99 podem usar Alíquota do tipo Valor."));
			}
		}
	}
}
