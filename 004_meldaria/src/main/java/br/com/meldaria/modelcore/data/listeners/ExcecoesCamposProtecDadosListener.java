/*
 * Rejects inserting a field exception whose NOMECAMPO is missing, empty or a single space. After
 * each insert, update or delete, it clears the ProtecDataUtil cache so values cached there are not
 * reused after the change.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.ProtecDataUtil;

public class ExcecoesCamposProtecDadosListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if (vo.getProperty("NOMECAMPO") != null) {
			String nomeCampo = vo.getProperty("NOMECAMPO").toString();
			// Only the exact strings "" and " " are rejected here; two spaces or other whitespace
			// pass.
			if (nomeCampo.equals("") || nomeCampo.equals(" ")) {
				fieldInvalid();
			}
		} else {
			fieldInvalid();
		}
	}
	
	private void fieldInvalid() throws ConnectionException {
		ConnectionException error = null;
		Throwable e = new Throwable();
		error = new ConnectionException("Não é possível inserir uma exceção sem antes selecionar um campo da instância");
		error.initCause(e);
		throw error;
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		invokeAnonymizationOfData(event);
	}

	/**
	 * The reset runs only when an event is supplied.
	 */
	private void invokeAnonymizationOfData(PersistenceEvent event) throws Exception {
		if (event != null) {
			ProtecDataUtil.resetCache();
		}
	}

	/**
	 * An unchecked subclass of IllegalStateException, distinct from the nested class of the same
	 * name in the classification listener.
	 */
	public static class ConnectionException extends IllegalStateException {

		private static final long serialVersionUID = -558462512233358119L;

		public ConnectionException(String s) {
			super(s);
		}
	}

}
