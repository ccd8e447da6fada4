/*
 * Validates login-banner rows on both insert and update: the file name in NOMEARQ must end in one
 * of five listed extensions, and TEMPO must be at least 5. Each check returns a message fragment
 * instead of throwing. validarCadastro joins the fragments and raises one IllegalArgumentException
 * that lists every problem at once.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;

public class BannerLoginListener extends PersistenceEventAdapter {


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

    private void validarCadastro(DynamicVO vo) {
	String msgs = "";
	msgs += validarExtensaoArquivo(vo);
	msgs += validarTempo(vo);
	if(StringUtils.isNotEmpty(msgs)) throw new IllegalArgumentException(msgs);
    }

    private String validarExtensaoArquivo(DynamicVO vo) {

	String extensoesValidas[] = { ".gif", ".jpg", ".jpeg", ".png", ".swf" };
	String url = vo.asString("NOMEARQ");
	boolean ehValida = false;
	// The extension starts at the last dot and is lower-cased, so "banner.PNG" passes as ".png"
	// while "foto.png.bak" fails as ".bak". A name with no dot gets the separate message asking
	// for a valid file.
	int inicioExt = url.lastIndexOf(".");

	if (inicioExt > -1) {

	    String extTela = url.substring(inicioExt).toLowerCase();
	    for (String extValida : extensoesValidas) {
		if (extValida.equals(extTela)) {
		    ehValida = true;
		    break;
		}
	    }

	    if (!ehValida)
		return "\n*Arquivo não suportado. \n Extensões válidas: .gif, .jpg, .jpeg, .png e .swf.";
	    else
		return "";

	} else
	    return "\n*Favor informar no campo 'Arquivo' um arquivo válido. \n Extensões válidas: .gif, .jpg, .jpeg, .png e .swf.";

    }

    private String validarTempo(DynamicVO vo) {

	// The bound is inclusive: 5 seconds passes and 4 fails.
	if (vo.asInt("TEMPO") < 5)
	    return "\n*O campo 'Tempo (em segundos)' deverá ser preenchido com valor maior ou igual a 5.";
	else
	    return "";

    }

}
