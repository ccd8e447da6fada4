/*
 * Confirms one note (nuNota) through CACHelper and reports whether it ended up confirmed. set
 * stores the note number, an optional user to act as, and the execAndCommit flag. execute runs
 * confirmarNota, which wraps the work in that user's registration and an open JDBC session. It
 * then notifies the users who must approve pending releases and reloads the note to read its
 * status. The result map holds CONFIRMADA as S or N.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConfirmacaoNotaService extends AbstractPlatformService {
    private BigDecimal codUsuAuth;
	private BigDecimal nuNota;
	/**
	 * Facade obtained once in the constructor and used to reload the note header after
	 * confirmation.
	 */
	private EntityFacade dwfEntityFacade;
	private boolean execAndCommit = true;
	
    public ConfirmacaoNotaService() {
	    dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    }
    
    /**
     * Unsupported names and conversion failures both end as IllegalStateException CORE_E02378,
     * because the inner IllegalArgumentException is caught and wrapped too. A null execAndCommit
     * fails on unboxing and is wrapped the same way.
     */
    @Override
    public void set(String name, Object value) {
    	try {
    		if (name.equalsIgnoreCase("NUNOTA")) {
                nuNota = (value == null) ? null : new BigDecimal(value.toString());
            } else if (name.equalsIgnoreCase("CODUSUAUTHINFO")) {
    	    	codUsuAuth = (value == null) ? null : new BigDecimal(value.toString());
    	    } else if (name.equalsIgnoreCase("execAndCommit")) {
    	    	execAndCommit = (Boolean) value;
    	    } else {
	    	    throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E02379", new IllegalArgumentException("Argumento n\u00e3o suportado por este servi\u00e7o: " + name));
    	    }
    	} catch (Exception e) {
    		e.printStackTrace();
	    	throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E02378", new IllegalStateException(e));
    	}
    }

    
    @Override
    public Object execute() throws Exception {
        return confirmarNota();
    }

    private Map<String, Object> confirmarNota() throws Exception {
    	Map<String, Object> result = new HashMap<String, Object>();

    	JdbcWrapper jdbc = null;
    	try {
    		// registry and unregistry are paired: the finally block unregisters only when
    		// codUsuAuth was set here.
    		if (codUsuAuth!=null) {
	    		registry(codUsuAuth);
    		}

    		jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    		jdbc.openSession();	
    		
        	CACHelper cacHelper = new CACHelper();
        	BarramentoRegra regra = cacHelper.processarConfirmacao(nuNota, false, execAndCommit);
        	
    		// enviar notificação para usuários que precisam liberar 
    		Collection liberacoes = regra.getLiberacoesSolicitadas();
    		if (liberacoes!=null && !liberacoes.isEmpty()) {
	    		// Approval requests are grouped per approving user, so each user is notified once
	    		// with all of their items.
	    		HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores = montarLiberacoesPorUsuario(liberacoes);
	    		new LiberacaoAlcadaHelper();
	    		LiberacaoAlcadaHelper.enviarNotificacoes(liberadores, jdbc);
    		}
        
    		// verificar se a nota foi confirmada
    		DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
    		// STATUSNOTA L maps to S; any other status, including a note left unconfirmed by an
    		// approval block, maps to N.
    		result.put("CONFIRMADA", "L".equals(notaVO.asString("STATUSNOTA")) ? "S" : "N");
    	} finally {
    		if (codUsuAuth!=null) {
	    		unregistry();
    		}
    		// The session is closed in finally, after unregistering, even if confirmation threw.
    		JdbcWrapper.closeSession(jdbc);
    	}
		return result;
	}
    
	/**
	 * Builds a map from approver code to a list of TSILIB value objects, each looked up by the
	 * request's key, table, event and sequence. Requests with no approver are skipped, and the
	 * order within each list follows the input.
	 */
	private HashMap<BigDecimal, ArrayList<DynamicVO>> montarLiberacoesPorUsuario(Collection<LiberacaoSolicitada> libs) throws Exception {
		// consultar as liberações solicitadas
		HashMap<BigDecimal, ArrayList<DynamicVO>> liberacaoPorUsuario = new HashMap<BigDecimal, ArrayList<DynamicVO>>();
		
		for (LiberacaoSolicitada lib : libs) {
			BigDecimal codUsuLib = lib.getLiberador();
			if (codUsuLib==null) {
				continue;
			}

			PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper.buscaTSILIB(lib.getChave(), lib.getTabela(), lib.getEvento(), lib.getSequencia());
			
			ArrayList<DynamicVO> grupoLibs = liberacaoPorUsuario.get(codUsuLib);
			if (grupoLibs==null) {
				grupoLibs = new ArrayList<DynamicVO>();
				liberacaoPorUsuario.put(codUsuLib, grupoLibs);
			}
			
			grupoLibs.add((DynamicVO) liberacaoEntity.getValueObject());
		}
		
		return liberacaoPorUsuario;
	}

}
