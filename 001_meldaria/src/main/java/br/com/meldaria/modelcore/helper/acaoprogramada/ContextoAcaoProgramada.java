/*
 * Declares four operations, each able to throw Exception: building a procedure stub string,
 * deriving a procedure name from a JDOM element, giving a Class to search, and mapping script
 * languages.
 */
package br.com.meldaria.modelcore.helper.acaoprogramada;

import br.com.meldaria.jape.EntityFacade;

import java.util.Map;

import org.jdom.Element;

public interface ContextoAcaoProgramada {
  public String getProcedureStub(EntityFacade dwfFacade, String procName, Element programClass) throws Exception;
  
  public Class<?> getInterfaceToSearch() throws Exception;
  
  public String getProcName(Element acaoElm, EntityFacade dwfFacade) throws Exception;
  
  public Map<String, String> getLinguagensToScript() throws Exception;
}
