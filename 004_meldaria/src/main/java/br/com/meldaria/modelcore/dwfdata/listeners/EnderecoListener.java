package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

import javax.naming.OperationNotSupportedException;

/**
 * <p>
 * Listener para a Entidade <b>Endereços.</b>
 */
public class EnderecoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = -5459320347198582952L;

	/**
	 * Valida se houve alteração nos campos que acarretam em atualização do NUVERSAO
	 * da tabela TGFPAR
	 * 
	 * @param event
	 * @param vo
	 * @throws Exception
	 */
	private void validaAtualizacaoNUVERSAO(PersistenceEvent event, DynamicVO vo) throws Exception {
		ModifingFields modFields = event.getModifingFields();
		// Only changes to name, type or postal description set the flag. Other edits leave
		// ATUNUVERSAO as it already was on the VO.
		if (modFields.isModifing("NOMEEND") || modFields.isModifing("TIPO") || modFields.isModifing("DESCRICAOCORREIO")) {
			vo.setProperty("ATUNUVERSAO", "S");
		}
	}
	
	/**
	 * Atualiza os parceiros com o endereço para acionar o NUVERSAO
	 * @param jdbc
	 * @param vo
	 * @throws Exception
	 */
	private void atualizaParceirosComEndereco(JdbcWrapper jdbc, DynamicVO vo) throws Exception{
		NativeSql queTGFPAR = new NativeSql(jdbc);
		try {
			StringBuilder query = new StringBuilder();
			// Marks every partner that uses this CODEND. It runs on the event's JDBC wrapper
			// before the address row is written.
			query.append("UPDATE TGFPAR SET ATUNUVERSAO = 'S' WHERE CODEND = :CODEND");
			queTGFPAR.appendSql(query.toString());
			queTGFPAR.setNamedParameter("CODEND", vo.getProperty("CODEND"));
			queTGFPAR.executeUpdate();
		} finally {
			// Released in finally so a failed update does not leave the statement open.
			NativeSql.releaseResources(queTGFPAR);
		}
	}

	/**
	 * Antes da atualização, verifica se é o endereço 0.
	 *
	 * @param event
	 * @throws Exception
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		// Address 0 is locked. Any update whose old CODEND is zero is refused before the checkout
		// logic runs, so no partner is flagged for it. BigDecimal.equals also compares scale, so 0
		// matches here but 0.00 does not.
		if (BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODEND")))
			throw (OperationNotSupportedException) SKError.registry(TSLevel.ERROR, "CORE_E00699", new OperationNotSupportedException("Não é permitido fazer alterações no Endereço 0."));

		JdbcWrapper jdbc = event.getJdbcWrapper();
		// Partner version flagging happens only when checkout is installed. Otherwise the address
		// update passes without touching TGFPAR.
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			DynamicVO vo = (DynamicVO) event.getVo();//obtem o VO do endereço que foi alterado
			// Valida se houve mudanças que justifiquem o acionamento do
			// NUVERSAO
			this.validaAtualizacaoNUVERSAO(event, vo);
			// This reads the flag from the VO, so a value of "S" already set before this listener
			// runs also triggers the partner update.
			if ("S".equals(vo.getProperty("ATUNUVERSAO"))) {
				this.atualizaParceirosComEndereco(jdbc, vo);
			}
		}
	}

	/**
	 * Antes da inserção, verifica se o nome e o tipo já foram cadastrados.
	 *
	 * @param event
	 * @throws Exception
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		// Valida se há duplicidades de endereços, com nome e tipo de
		// logradouro.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		Collection endereco = null;

		// When both name and type are present, a duplicate means the same name and the same type.
		// If either is missing, any address with the same name counts as a duplicate.
		if ((vo.asString("NOMEEND") != null) && (vo.asString("TIPO") != null)) {
			endereco = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Endereco", "this.NOMEEND = ? AND this.TIPO = ?", new Object[] { vo.asString("NOMEEND"), vo.asString("TIPO") }));
		} else {
			endereco = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Endereco", "this.NOMEEND = ?", new Object[] { vo.asString("NOMEEND") }));
		}

		// A single match is enough to reject the insert.
		if (!endereco.isEmpty())
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00700", new PersistenceException("Já existe um registro com o Nome: " + vo.asString("NOMEEND") + " e Tipo : " + vo.asString("TIPO")));
	}
}
