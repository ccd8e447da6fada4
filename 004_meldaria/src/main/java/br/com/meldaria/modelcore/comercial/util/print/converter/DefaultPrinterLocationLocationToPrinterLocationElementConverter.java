package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.sps.print.DefaultPrinterLocation;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

/**
 * Classe DefaultPrinterLocationLocationToPrinterLocationElementConverter <br>
 * Converte objetos do tipo {@link DefaultPrinterLocation} em elementos XML {@code printerLocation}.
 */
public class DefaultPrinterLocationLocationToPrinterLocationElementConverter implements Converter<DefaultPrinterLocation, Element> {

    /**
     * Recebe o objeto do tipo {@link DefaultPrinterLocation} passado no parâmetro do método {@code source} e decora ele em um elemento {@code printerLocation}.
     */
    @Override
    public Element convert(DefaultPrinterLocation source) {
        // Any failure while reading the source or building children, including a null source, is
        // rethrown as ConversionException keeping the original cause and its message.
        try {
            Element printerLocationElement = new Element("printerLocation");

            // Children are appended in this fixed order under one printerLocation element, one
            // child per property.
            XMLUtils.addContentElement(printerLocationElement, "host", source.getHost());
            XMLUtils.addContentElement(printerLocationElement, "port", source.getPort());
            XMLUtils.addContentElement(printerLocationElement, "printerName", source.getPrinterName());
            XMLUtils.addContentElement(printerLocationElement, "printerUri", source.getPrinterUri());
            XMLUtils.addContentElement(printerLocationElement, "printServerUri", source.getPrintServerUri());
            XMLUtils.addContentElement(printerLocationElement, "requiresAuthorization", source.requiresAuthorization());
            return printerLocationElement;
        } catch (Exception e) {
            throw new ConversionException("Não foi possível converter a localização de impressora em um elemento devido ao seguinte erro: " + e.getMessage(), e);
        }
    }

}
