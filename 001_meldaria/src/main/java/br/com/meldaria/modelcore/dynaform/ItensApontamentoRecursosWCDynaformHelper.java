package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

/**
 * Classe que desabilita botões da barra de ferramentas do formulário de itens de
 * apontamento de recursos.
 * 
 */
public class ItensApontamentoRecursosWCDynaformHelper extends DynaformHelperAdapter
{
	
    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception
    {
    	// A new manager is built on each call; only these six options are switched off, and every
    	// other toolbar option keeps the manager's default.
    	DynaformToolBarManager toolbar = new br.com.meldaria.modelcore.util.DynaformToolBarManager();
    	toolbar.setUseDBNavAttachmentButton( false );
    	toolbar.setUseGridPrinter( false );
    	toolbar.setUsePersonalizedFilter( false );
    	toolbar.setUseGridConfigger( false );
    	toolbar.setUseFormConfigger( false );
    	toolbar.setUseDBNavCopyButton( false );
    	
        return toolbar;
    }
}
