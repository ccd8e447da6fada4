/*
 * Collects the events for one nuFin from pluggable providers and returns them in time order. When
 * the class loads, the static block builds the shared provider list from XML resources, and every
 * later call reuses that list unchanged. getEventos asks each provider in turn, merges the
 * results, then sorts them by date, then type, then the StatusEvento rank.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class EventosTitulo
{

    private static Collection<EventoTituloProvider> providers = null;

    static
    {
        // Lendo o arquivo
        // META-INF/evento-titulo-providers.xml
        if (providers == null)
        {
            providers = new ArrayList<EventosTitulo.EventoTituloProvider>();
            try
            {
                // Uses getResources, not getResource, so every copy of the file visible to Jape's
                // class loader (one per jar, say) adds its providers.
                ClassLoader cl = Jape.class.getClassLoader();
                Enumeration<URL> resources = cl.getResources("META-INF/evento-titulo-providers.xml");
                while (resources.hasMoreElements())
                {
                    SAXBuilder saxBuilder = new SAXBuilder();
                    URL url = resources.nextElement();
                    Document doc = saxBuilder.build(url.openStream());
                    Element providersElem = doc.getRootElement();
                    // Only direct provider children are read, and one without a class attribute is
                    // skipped. Each named class needs a public no-argument constructor and must
                    // implement EventoTituloProvider, or the loop in getEventos throws
                    // ClassCastException.
                    for (Element item : (List<Element>) providersElem.getChildren("provider"))
                    {
                        String className = XMLUtils.getAttributeAsString(item, "class");
                        if (className != null)
                        {
                            ((Collection) providers).add(Class.forName(className).newInstance());
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any read, parse or instantiation failure is wrapped, passed to SKError.registry
                // and rethrown. Escaping a static block, it leaves the class unusable for later
                // callers too.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04520", new IllegalStateException(e));
            }
        }
    }

    public interface EventoTitulo
    {
        public String getTipo();

        public Timestamp getDataEvento();

        public StatusEvento getStatus();

        public String getIconeEvento();

        public String getDescricaoEvento();

        public String getTexto();
    }

    public interface EventoTituloProvider
    {
        public abstract Collection<EventoTitulo> getEventos(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception;
    }

    public static Collection<EventoTitulo> getEventos(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception
    {
        List<EventoTitulo> eventos = new ArrayList<EventoTitulo>();
        for (EventoTituloProvider p : providers)
        {
            eventos.addAll(p.getEventos(dwfFacade, nuFin));
        }
        // Collections.sort is stable, so events equal on all three keys keep the order in which
        // providers returned them.
        Collections.sort(eventos, new Comparator<EventoTitulo>()
        {
            public int compare(EventoTitulo o1, EventoTitulo o2)
            {
                int result = o1.getDataEvento().compareTo(o2.getDataEvento());
                if (result == 0)
                {
                    result = o1.getTipo().compareTo(o2.getTipo());
                }
                if (result == 0)
                {
                    // On equal date and type, the status rank decides: SUCESSO 1, then FALHA 2,
                    // then PENDENTE 3.
                    result = o1.getStatus().getOrder().compareTo(o2.getStatus().getOrder());
                }
                return result;

            }

        });
        return eventos;
    }

    public enum StatusEvento
    {
        SUCESSO("S", 1), FALHA("F", 2), PENDENTE("P", 3);

        private String text;
        private int order;

        StatusEvento(String t, int o)
        {
            this.text = t;
            this.order = o;
        }

        public String getText()
        {
            return this.text;
        }

        public Integer getOrder()
        {
            return this.order;
        }

        /**
         * Matches the text exactly and case-sensitively; null or any other text gives null.
         */
        public static StatusEvento fromString(String t)
        {
            if (t != null)
            {
                for (StatusEvento se : StatusEvento.values())
                {
                    if (se.text.equals(t))
                    {
                        return se;
                    }
                }
            }
            return null;
        }
    }
}
