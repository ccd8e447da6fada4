/*
 * Runs a two-part record search through XML service calls on a facade and merges what both parts
 * return. resolveSearch creates a facade for the current authentication and passes it to search,
 * which first asks "Pesquisa.getEntityDescriptionValue" to describe the argument taken as a code,
 * then asks "Pesquisa.applySearch" for rows matching the argument. Each call builds its XML body
 * by string concatenation, can add the same literal criterion block, and receives its results
 * through a callback that stores them in a FinalWrapper. A failed call is logged and gives an
 * empty Optional, so one part can fail while the other still contributes.
 */
package br.com.meldaria.modelcore.search.services;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.facades.MGEFrontFacade;
import br.com.meldaria.modelcore.facades.MGEFrontFacadeHome;
import br.com.meldaria.modelcore.search.SearchCriteria;
import br.com.meldaria.modelcore.search.SearchCriteriaParam;
import br.com.meldaria.modelcore.search.SearchOptions;
import br.com.meldaria.modelcore.search.SearchResult;
import br.com.meldaria.modelcore.servicecaller.ServiceCaller;

import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.xpath.XPath;

/**
 * Implementação para busca de registros, respeitando a lógica do Finder
 *
 */
public class SearchService implements ISearchService {

    private final static Logger log = Logger.getLogger(SearchService.class);

    @Override
    public List<SearchResult> resolveSearch(String entityName, String argument, SearchCriteria searchCriteria,
                                            SearchOptions searchOptions) throws Exception {

        // AuthenticationInfo.getCurrent() must return a value here, because getMGEFrontFacade
        // reads its name and request IP without a null check.
        MGEFrontFacade facade = getMGEFrontFacade(AuthenticationInfo.getCurrent());

        return this.search(facade, entityName, argument, searchCriteria, searchOptions);
    }

    private List<SearchResult> search(MGEFrontFacade facade, String entityName, String argument, SearchCriteria searchCriteria,
                                      SearchOptions searchOptions) throws Exception {

        // A HashSet merges both lookups, so a result returned by both appears once, as far as
        // SearchResult's equals and hashCode treat them as equal; the list built from it has no
        // guaranteed order.
        Set<SearchResult> result = new HashSet<>();

        // The code lookup runs first. An empty Optional means that call failed and was already
        // logged, so it is skipped.
        Optional<List<SearchResult>> resultByPk = searchByPk(facade, entityName, argument, searchCriteria, searchOptions);
        if (resultByPk.isPresent()) {
            result.addAll(resultByPk.get());
        }

        Optional<List<SearchResult>> resultByArgument = searchByArgument(facade, entityName, argument, searchCriteria, searchOptions);
        if (resultByArgument.isPresent()) {
            result.addAll(resultByArgument.get());
        }

        return new ArrayList<>(result);
    }

    private Optional<List<SearchResult>> searchByArgument(MGEFrontFacade facade, String entityName, String argument,
                                                          SearchCriteria searchCriteria, SearchOptions searchOptions) throws Exception {

        final String serviceName = "Pesquisa.applySearch";

        try {
            StringBuffer body = new StringBuffer();
            StringBuffer localEntityAttr = new StringBuffer();

            // localEntityAttr starts with a quote that closes the previous attribute. With entity
            // "Ent" and root "Root", the tag reads nomeInstancia="Ent" nomeInstanciaLocal="Root"
            // once the next append adds its own closing quote.
            if (StringUtils.isNotEmpty(searchOptions.getRootEntity())) {
                localEntityAttr.append("\" nomeInstanciaLocal=\"")
                        .append(searchOptions.getRootEntity());
            }

            // The argument is escaped because it lands inside a quoted attribute; an unescaped a"b
            // would end the attribute early.
            body.append("<pesquisa nomeInstancia=\"")
                    .append(entityName)
                    .append(localEntityAttr)
                    .append("\" valorCriterio=\"")
                    .append(escapeXmlAttribute(argument));

            // Unlike the code lookup, this call passes the caller's showInactives choice.
            body.append("\" showInactives=\"")
                    .append(searchOptions.isShowInactives())
                    .append("\">");
            if (searchCriteria != null) {
                body.append("  <criterioLiteral>");
                // The expression is wrapped in CDATA, so characters such as < or & in it need no
                // escaping. Parameter values below are written as element text as they stand.
                body.append("    <expressao><![CDATA[")
                        .append(searchCriteria.getExpression())
                        .append("]]></expressao>");
                for (SearchCriteriaParam criteriaParam : searchCriteria.getParams()) {
                    body.append(" <parametro tipo=\"").append(criteriaParam.getDataType().toString()).append("\">")
                            .append(criteriaParam.getValue())
                            .append("</parametro>");
                }
                body.append("  </criterioLiteral>");
            }

            body.append("</pesquisa>");

            FinalWrapper<List<SearchResult>> finalWrapper = new FinalWrapper<>();

            ServiceCaller serviceCaller = new ServiceCaller(facade);

            serviceCaller.callAsXml(serviceName, "mge", body.toString(), new ServiceCaller.ServiceResult() {
                @Override
                public void onSuccess(String response) throws Exception {

                    Document responseDoc = XMLUtils.buildDocumentFromString(response);

                    // selectNodes returns a raw list, so its elements are copied into a typed
                    // list. The path is relative to the document and matches row elements under a
                    // root named responseBody.
                    List<Element> rows = new ArrayList<>(XPath.selectNodes(responseDoc, "responseBody/result/row"));

                    // Each row gives one SearchResult whose code and description are the text of
                    // the child elements named by codeFieldName and descriptionFieldName.
                    List<SearchResult> result = rows.stream()
                            .map(row -> new SearchResult(XMLUtils.getContentChildAsString(row, searchOptions.getCodeFieldName()),
                                    XMLUtils.getContentChildAsString(row, searchOptions.getDescriptionFieldName())))
                            .collect(Collectors.toList());

                    finalWrapper.setWrapperReference(result);
                }

                @Override
                public void onFailure(int status, String statusMessage) throws Exception {
                    // The failure message becomes an exception. If it reaches the surrounding try,
                    // the search is logged and reported as empty.
                    throw new Exception(statusMessage);
                }
            });

            // Optional.of throws NullPointerException when no list was stored in the wrapper. That
            // exception is caught below like any other, giving an empty result.
            return Optional.of(finalWrapper.getWrapperReference());
        } catch (Exception e) {
            log.error("[SearchService] - Erro ao efetuar consulta " + serviceName, e);
        }

        return Optional.empty();
    }

    private Optional<List<SearchResult>> searchByPk(MGEFrontFacade facade, String entityName, String argument, SearchCriteria searchCriteria, SearchOptions searchOptions) throws Exception {

        final String serviceName = "Pesquisa.getEntityDescriptionValue";
        // Every % is removed so the code lookup gets a plain value: "12%" becomes "12". This line
        // is outside the try, so a null argument throws to the caller.
        final String searchTerm = argument.replaceAll("%", "");

        try {
            StringBuffer body = new StringBuffer();
            StringBuffer localEntityAttr = new StringBuffer();

            if (StringUtils.isNotEmpty(searchOptions.getRootEntity())) {
                localEntityAttr.append("\" nomeLocal=\"")
                        .append(searchOptions.getRootEntity());
            }

            // Here showFinderError is fixed at true and showInactives at false, whatever
            // searchOptions holds.
            body.append("<instancia nome=\"")
                    .append(entityName)
                    .append(localEntityAttr)
                    .append("\" showFinderError=\"true\" showInactives=\"false\">");
            // The stripped term is matched against the field named by codeFieldName.
            body.append("   <criterio valor=\"")
                    .append(escapeXmlAttribute(searchTerm))
                    .append("\" nome=\"")
                    .append(searchOptions.getCodeFieldName())
                    .append("\"/>");
            if (searchCriteria != null) {
                body.append("  <criterioLiteral>");
                body.append("    <expressao><![CDATA[")
                        .append(searchCriteria.getExpression())
                        .append("]]></expressao>");
                for (SearchCriteriaParam criteriaParam : searchCriteria.getParams()) {
                    body.append(" <parametro tipo=\"").append(criteriaParam.getDataType().toString()).append("\">")
                            .append(criteriaParam.getValue())
                            .append("</parametro>");
                }
                body.append("  </criterioLiteral>");
            }

            body.append("</instancia>");

            FinalWrapper<List<SearchResult>> finalWrapper = new FinalWrapper<>();

            ServiceCaller serviceCaller = new ServiceCaller(facade);

            serviceCaller.callAsXml(serviceName, "mge", body.toString(), new ServiceCaller.ServiceResult() {
                @Override
                public void onSuccess(String response) throws Exception {

                    Element serviceResponse = XMLUtils.buildDocumentFromString(response).getRootElement();
                    // The single result pairs the stripped search term, as code, with the text of
                    // the response's root element, as description.
                    finalWrapper.setWrapperReference(Arrays.asList(new SearchResult(searchTerm, serviceResponse.getText())));
                }

                @Override
                public void onFailure(int status, String statusMessage) throws Exception {
                    throw new Exception(statusMessage);
                }
            });

            return Optional.of(finalWrapper.getWrapperReference());
        } catch (Exception e) {
            log.error("[SearchService] - Erro ao efetuar consulta " + serviceName, e);
        }

        return Optional.empty();
    }

    /**
     * Escapa um valor para uso seguro dentro de um atributo XML
     */
    private static String escapeXmlAttribute(String value) {
        // A null value stays null, which StringBuffer then appends as the text "null".
        if (value == null) {
            return null;
        }
        // "&" must be replaced first, otherwise the entities produced by later replacements would
        // be escaped again ("<" would become "&amp;lt;").
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private MGEFrontFacade getMGEFrontFacade(AuthenticationInfo auth) throws Exception {
        // The facade home is looked up under this fixed name and cast. create then opens a session
        // for the current user and request IP, labelled with this class's name.
        MGEFrontFacadeHome home = (MGEFrontFacadeHome) ServiceLocator.getHome("mge/modelcore/ejb/session/MGEFrontFacade", MGEFrontFacadeHome.class);
        MGEFrontFacade frontFacade = home.create(auth.getName(), "", "SearchService", auth.getIpRequest(), false, "Chamada SearchService");
        // makeCurrent is called on the facade's own authentication info before the facade is
        // returned for the search calls.
        frontFacade.getAuthenticationInfo().makeCurrent();
        return frontFacade;
    }

}
