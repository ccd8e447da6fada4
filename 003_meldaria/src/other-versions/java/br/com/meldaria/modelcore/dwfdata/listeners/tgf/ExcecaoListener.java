/*
 * Validates and logs price table exceptions before they are saved. Insert checks the sale value,
 * rejects a row whose primary key already exists, logs the price, then applies the EConect rule.
 * Update runs the same steps without the duplicate check. Each check throws to stop the save, and
 * because logging comes before the EConect rule, a row that rule rejects is still logged.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.modelcore.util.SASUtil;

import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;

public class ExcecaoListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO excecaoVO = (DynamicVO) event.getVo();
		
		validarVlrVenda(excecaoVO);
		validarExcecaoJaExistente(excecaoVO, event.getTargetDAO());
		
		logVariacaoPreco(excecaoVO);
		
		validacoesIntegrarEConect(excecaoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO excecaoVO = (DynamicVO) event.getVo();		
		
		validarVlrVenda(excecaoVO);
		
		logVariacaoPreco(excecaoVO);
        
        validacoesIntegrarEConect(excecaoVO);
	}
	
	/**
	 * Follows the exception's NUTAB to its TabelaPreco, then that table's CODTAB to
	 * NomeTabelasPreco. When SASUtil.temOpcional accepts the code passed and that name has
	 * INTEGRAECONECT set, a percentage type "P" is refused.
	 */
	protected void validacoesIntegrarEConect(DynamicVO excecaoVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory
				.getDWFFacade();
		DynamicVO tabelaPrecoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TabelaPreco", new Object[] { excecaoVO.asBigDecimal("NUTAB") });
		DynamicVO nomeTabelasVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("NomeTabelasPreco", new Object[] { tabelaPrecoVO.asBigDecimal("CODTAB") });

        if (SASUtil.temOpcional("30676") && nomeTabelasVO.asBoolean("INTEGRAECONECT") && "P".equals(excecaoVO.asString("TIPO"))) {
			throw new Exception("Não é permitido utilizar tipo Percentual para \"Integrar com EConect\" habilitada.");
        }
	}	

	public void validarExcecaoJaExistente(DynamicVO excecaoVO,
			EntityDAO excecaoDAO) throws Exception {
		try {
			// Caso o campo CONTROLE esteja vazio, é preenchido com espaço antes
			// de buscar pela PK.
			if (StringUtils.isEmpty((Object) excecaoVO.getProperty("CONTROLE"))) {
				excecaoVO.setProperty("CONTROLE", " ");
			}
			
			// A found key means a row with the same key is already stored. The plain Exception
			// thrown then is not a PersistenceException, so the catch below does not absorb it.
			EntityPrimaryKey pk = excecaoDAO.findEntity(excecaoDAO
					.getPrimaryKeyFromValueObject(excecaoVO));
			if (pk != null) {
				StringBuffer msg = new StringBuffer(
						"Registro já existente na Tabela de Preços para esta Data de Vigor.\n");
				msg.append("Cód.Produto: ")
						.append(excecaoVO.asBigDecimal("CODPROD"))
						.append("\n");
				msg.append("Cód.Local: ").append(excecaoVO.asBigDecimal("CODLOCAL"))
						.append("\n");
				msg.append("Controle: ").append(excecaoVO.asString("CONTROLE"));
				throw new Exception(msg.toString());
			}
		} catch (PersistenceException e) {
			// A lookup that fails because no instance exists is the normal no-duplicate case and
			// is ignored; any other persistence failure is rethrown.
			if (!ExceptionIterator.isCausedBy(e,
					InstanceNotFoundException.class)) {
				throw e;
			}
		}
	}

	private void validarVlrVenda(DynamicVO excecaoVO) throws Exception {
		// Only fixed-value exceptions ("V") need a positive price: VLRVENDA 0 or -5 throws, 0.01
		// passes, and a "P" row with 0 is not checked here. The Produto lookup only supplies
		// DESCRPROD for the message.
		if ("V".equals(excecaoVO.asString("TIPO"))
				&& excecaoVO.asDouble("VLRVENDA") <= 0) {
			StringBuffer msg = new StringBuffer();
			
			DynamicVO produto = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", excecaoVO.asBigDecimal("CODPROD"));

			msg.append("O valor de venda do produto \""); //$NON-NLS-1$
			msg.append(excecaoVO.asBigDecimal("CODPROD"));
			msg.append(" - ");
			msg.append(produto.asString("DESCRPROD"));
			msg.append("\" deve ser maior que ZERO!"); //$NON-NLS-1$
			throw new IllegalStateException(msg.toString());
		}
	}
	
	/**
	 * A null CODPROD, NUTAB or VLRVENDA appears as 0 in the line, which is written under a fixed
	 * logger key.
	 */
	private void logVariacaoPreco(DynamicVO vo) throws Exception {
		StringBuffer log = new StringBuffer();
		log.append("Variação de preço: "); //$NON-NLS-1$
		log.append("CODPROD: ").append(vo.asBigDecimalOrZero("CODPROD")); //$NON-NLS-1$ //$NON-NLS-2$
		log.append(", CONTROLE: '").append(vo.asString("CONTROLE"))
				.append("'"); //$NON-NLS-1$ //$NON-NLS-2$
		log.append(", NUTAB: ").append(vo.asBigDecimalOrZero("NUTAB")); //$NON-NLS-1$ //$NON-NLS-2$
		log.append(", VLRVENDA: ").append(vo.asBigDecimalOrZero("VLRVENDA")); //$NON-NLS-1$ //$NON-NLS-2$
		ProcessLoggerHelper.log(
				"br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS",
				log.toString());
	}
}
