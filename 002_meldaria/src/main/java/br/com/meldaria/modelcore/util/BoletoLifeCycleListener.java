/*
 * Before a report is compiled, walks every report node's design and, in the footer bands of the
 * group named AGRUPAMENTO_BOLETA, sets barcode elements to evaluate immediately. Barbecue
 * component elements are switched through their evaluation time, and so are images whose
 * expression text calls BcImage.getBarcodeImage. The class also serves as a print-when resolver
 * that never hides anything.
 */
package br.com.meldaria.modelcore.util;

import net.sf.jasperreports.components.barbecue.StandardBarbecueComponent;
import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRSection;
import net.sf.jasperreports.engine.design.JRDesignComponentElement;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

@SuppressWarnings({"rawtypes", "unchecked"})
public class BoletoLifeCycleListener extends Report.LifeCycleAdapter implements JasperReportPrintWhenResolver {
	
	@Override
	public void beforeCompile(Report report) throws ReportException{
		// Each node has its own design, so every node in nodesByName gets the same treatment as
		// the root; a node with no group map, or without the named group, is left unchanged.
		for (Report.ReportNode node : report.nodesByName.values())	{
			if(node.design.getGroupsMap() != null)	{
				JRDesignGroup jrDesignGroup = (JRDesignGroup)node.design.getGroupsMap().get("AGRUPAMENTO_BOLETA");
				if (jrDesignGroup != null) {
					JRSection sec = jrDesignGroup.getGroupFooterSection();
					JRBand []jrBand = sec.getBands();
					
					for (int i = 0; i < jrBand.length; i++) {
						JRBand b = jrBand[i];
						JRElement[] jre = b.getElements();
						for (int j=0; j < jre.length; j++) {
							JRElement jrElem = jre[j];
							if (jrElem instanceof JRDesignComponentElement) {
								try {
									JRDesignComponentElement jrDesignComp = (JRDesignComponentElement) jrElem;
									// A component element holding anything other than a Barbecue
									// component makes this cast fail; the exception is printed and
									// the loop continues with the next element.
									StandardBarbecueComponent barbecue = (StandardBarbecueComponent)jrDesignComp.getComponent();
									if (barbecue != null) {
										barbecue.setEvaluationTimeValue(EvaluationTimeEnum.NOW);
									}
								}
								catch(ClassCastException c) {
									System.out.println("Usando um componente diferente do barbecue para o código de barras!");
									c.printStackTrace();
								}
							}
							else if (jrElem instanceof JRDesignImage) {
								JRDesignImage desingImage = (JRDesignImage) jrElem;
								JRExpression exp = desingImage.getExpression();
								// Images are matched only by a substring of their expression text,
								// so an image is switched whenever its expression mentions that
								// call, whatever else the expression contains.
								if (exp != null && exp.getText() != null && exp.getText().indexOf("BcImage.getBarcodeImage")>-1) {
									desingImage.setEvaluationTime(EvaluationTimeEnum.NOW);
								}
							}
						}
					}
				}
			}
		}
	}
	
	// Always allows printing and ignores the arguments.
	@Override
	public Boolean canPrint(Object[] args) {
		return true;
	}
}
