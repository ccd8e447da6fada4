/*
 * Validates login-banner records on insert and update: the file name in NOMEARQ must end in one of
 * the listed image or Flash extensions, and TEMPO must be at least 5. Each check returns an empty
 * string or a message starting with a newline. The messages are concatenated so that one exception
 * reports every problem at once.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

public class BannerLoginListener extends PersistenceEventAdapter{
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarCadastro(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarCadastro(vo);
	}
	
	private void validarCadastro(DynamicVO vo){
		String msgs = "";
		msgs += validarExtensaoArquivo(vo);
		msgs += validarTempo(vo);
		// For example, a bad extension together with TEMPO 3 yields both messages in one
		// IllegalArgumentException under CORE_E00889.
		if(StringUtils.isNotEmpty(msgs))
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00889", new IllegalArgumentException(msgs));
	}
	
	private String validarExtensaoArquivo(DynamicVO vo){
        String[] extensoesValidas = {".gif", ".jpg", ".jpeg", ".png", ".swf"};
        String url = vo.asString("NOMEARQ");
        boolean ehValida = false;
        
        // The extension runs from the last dot, is lowercased and compared exactly. So logo.PNG
        // yields .png and passes, backup.png.bak yields .bak and fails, and a name with no dot
        // gets the separate missing-file message.
        int inicioExt = url.lastIndexOf(".");
        if(inicioExt > -1){
            String extTela = url.substring(inicioExt).toLowerCase();
            for(String extValida : extensoesValidas){
                if(extValida.equals(extTela)){
                    ehValida = true;
                    break;
                }
            }

            if(!ehValida)
                return "\n*Arquivo não suportado. \n Extensões válidas: .gif, .jpg, .jpeg, .png e .swf.";
            
            return "";
            
        }else{
            return "\n*Favor informar no campo 'Arquivo' um arquivo válido. \n Extensões válidas: .gif, .jpg, .jpeg, .png e .swf.";
        }
    }
    
    private String validarTempo(DynamicVO vo){
        // A TEMPO of 4 adds the message, while 5 passes.
        if(vo.asInt("TEMPO") < 5){
            return "\n*O campo 'Tempo (em segundos)' deverá ser preenchido com valor maior ou igual a 5.";
        }
        
        return "";
    }
}
