/*
 * Customizes a dynamic form according to the main entity name that setMainEntityName stores. For
 * NotasMDF it appends an extra entity node to the dataset XML. It hides two fields for every
 * entity. It builds a toolbar that allows navigation only for EventoMDF and disables just the copy
 * button for five other entities. setMainEntityName must be called first, because
 * visitDataSetElement dereferences entityName directly and getToolBarManager compares against it.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.DynaformToolBarManager;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

public class ViagemTransporteDynaformHelper extends DynaformHelperAdapter {

    private String entityName;

    @Override
    public void visitDataSetElement(Element dataSet) throws Exception {
        // Only NotasMDF gets the extra node: an entity with path CabecalhoNota.TipoOperacao
        // wrapping a field CODMODDOC, appended as the last child of dataSet.
        if (entityName.equals("NotasMDF")) {
            Element entity = new Element("entity").setAttribute("path", "CabecalhoNota.TipoOperacao");
            Element field = new Element("field").setAttribute("name", "CODMODDOC");

            entity.addContent(field);
            dataSet.addContent(entity);


        }
    }

    @Override
    public Collection<String> getInvisibleFields() throws Exception {
        // A new list is built on every call, and it is the same for every entity name.
        Collection<String> invisibleFields = new ArrayList<String>();

        invisibleFields.add("TGFVIAG.DHALTER");
        invisibleFields.add("TGFVIAG.CODUSU");

        return invisibleFields;
    }

    @Override
    public void setMainEntityName(String mainEntityName) {
        this.entityName = mainEntityName;
    }

    @Override
    public DynaformToolBarManager getToolBarManager() throws Exception {
        DynaformToolBarManager toolBar = new DynaformToolBarManager();

        // The literal is on the left, so a null entityName falls through instead of throwing.
        // EventoMDF keeps the navigator and its navigation buttons but turns off every button that
        // edits, refreshes or attaches.
        if ("EventoMDF".equals(entityName)) {
            toolBar.setUsePersonalizedFilter(false);
            toolBar.setUseGridConfigger(false);
            toolBar.setUseDBNavigator(true);
            toolBar.setUseGridPrinter(false);
            toolBar.setUseFormConfigger(false);

            toolBar.setUseDBNavNavigationButtons(true);
            toolBar.setUseDBNavAddButton(false);
            toolBar.setUseDBNavCopyButton(false);
            toolBar.setUseDBNavRemoveButton(false);
            toolBar.setUseDBNavRefreshButton(false);
            toolBar.setUseDBNavCancelButton(false);
            toolBar.setUseDBNavSaveButton(false);
            toolBar.setUseDBNavAttachmentButton(false);

            return toolBar;
        } else if ("Manifesto".equals(entityName) || "Viagem".equals(entityName) || "MotoristaMDF".equals(entityName) || "NotasMDF".equals(entityName) || "UFsPercurso".equals(entityName)) {
            toolBar.setUseDBNavCopyButton(false);
            return toolBar;
        }

        // Any other entity name, including null, gets null instead of a toolbar.
        return null;
    }
}
