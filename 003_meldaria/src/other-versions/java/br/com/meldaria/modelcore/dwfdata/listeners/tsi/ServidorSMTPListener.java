/*
 * Keeps SMTP server rows consistent through ConfigEmailUtilDAO, which the second constructor lets
 * a caller supply. On insert and update, it rejects a REMETENTE used by a different CODSMTP and
 * sets PADRAO to N on the current default server when this row is marked as default. It also
 * Base64-encodes SENHA, but on update it does so only when SENHA is being modified, and then flags
 * the fields for reevaluation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.senders.ConfigEmailUtilDAO;

import com.meldaria.util.Base64Impl;

public class ServidorSMTPListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 7245699208272829710L;
	
	private static final String SENHA_FIELD = "SENHA";

	private static final String PADRAO_FIELD = "PADRAO";
	
	private static final String REMETENTE_FIELD = "REMETENTE";
	
	private static final String COD_SMTP_FIELD = "CODSMTP";
	
	private ConfigEmailUtilDAO dao;
	
	public ServidorSMTPListener() {
		dao = new ConfigEmailUtilDAO();
	}
	
	public ServidorSMTPListener(ConfigEmailUtilDAO configEmailUtilDAO) {
		dao = configEmailUtilDAO;
	}
	
	@Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		verificaSeExisteRemetenteIgual(vo);
		
		verificaSeExisteServidorPadrao(vo);
		
		criptografaSenha(vo);
			
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		verificaSeExisteRemetenteIgual(vo);
		
		verificaSeExisteServidorPadrao(vo);

		// Encoding only a modified SENHA keeps a stored value that was encoded at insert from
		// being encoded a second time.
		if (event.getModifingFields().isModifing(SENHA_FIELD)) {
			criptografaSenha(vo);
	        event.getModifingFields().setReavaliate(true);
	        }
	}
	
	private void criptografaSenha(DynamicVO vo) {
		if (vo.getProperty(SENHA_FIELD) != null) {
			String senha = vo.getProperty(SENHA_FIELD).toString();
			
			vo.setProperty(SENHA_FIELD, Base64Impl.encode(senha.getBytes()).trim());
		}
	}
	
	private void verificaSeExisteRemetenteIgual(DynamicVO vo) throws Exception {
		DynamicVO servidorSmtpByRemetente = dao.getServidorSmtpByRemetente(vo.asString(REMETENTE_FIELD));
		
		
		// A row with no CODSMTP yet conflicts with any match. A row that has one conflicts only
		// when the match has a different CODSMTP, so re-saving itself passes.
		if (servidorSmtpByRemetente != null && (vo.getProperty(COD_SMTP_FIELD) == null || servidorSmtpByRemetente.asLong(COD_SMTP_FIELD) != vo.asLong(COD_SMTP_FIELD))) {
			throw new MGEModelException(String.format("Remetente já cadastrado pk[%s]", servidorSmtpByRemetente.asLong(COD_SMTP_FIELD)));
		}
		
	}


	private void verificaSeExisteServidorPadrao(DynamicVO vo) throws Exception {
		if (vo.asBoolean(PADRAO_FIELD)) {
			DynamicVO defaultSmtp = dao.getDefaultSmtpAsVo();
			
			// Example: server 3 is the default and server 5 is saved with PADRAO set, so server 3
			// is updated to N before 5 is stored.
			if ( defaultSmtp != null && defaultSmtp.asLong(COD_SMTP_FIELD) != vo.asLong(COD_SMTP_FIELD)) {
				((FluidUpdateVO) dao.prepareToUpdate(defaultSmtp)
				.set(PADRAO_FIELD, "N"))
				.update();
			}
		}
	}
	
	

}
