/*
 * Walks the dashboard and gadget elements of descriptor XML trees. Each iterator runs its XPath
 * once, when it is built, against the given root and then hands out the matched elements.
 * allGadgetsIterator chains the gadget iterators of several loaders into one sequence, in the
 * order the loaders are iterated.
 */
package br.com.meldaria.modelcore.dashboard;

import com.google.common.collect.Iterators;
import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import org.jdom.Element;

public class EmbeddedDashboardIterators {

	/**
	 * A leading "//" matches elements at any depth below the document, not only direct children.
	 */
	public static final String DASHBOARD_ABSOLUTE_XPATH = "//dashboard";
	public static final String GADGET_ABSOLUTE_XPATH = "//gadget";

	public static Iterator<Element> allGadgetsIterator(Collection<EmbeddedDashboardLoader> loaders) throws Exception {
		List<Iterator<Element>> iterators = new ArrayList<>();
		for (EmbeddedDashboardLoader embeddedDashboardLoader : loaders) {
			// Every loader's gadget descriptor is fetched eagerly, before any element is returned,
			// so an exception from any loader aborts the whole call.
			iterators.add(EmbeddedDashboardIterators.gadgetIterator(embeddedDashboardLoader.getEmbeddedGadgetsDescriptor()));
		}

		// An empty loader collection yields an empty iterator.
		return Iterators.concat(iterators.toArray(new Iterator[iterators.size()]));
	}

	public static Iterator<Element> dashboardIterator(Element rootElement) {
		return new EmbeddedElementBaseIterator(rootElement, DASHBOARD_ABSOLUTE_XPATH);
	}

	public static Iterator<Element> gadgetIterator(Element rootElement) {
		return new EmbeddedElementBaseIterator(rootElement, GADGET_ABSOLUTE_XPATH);
	}

	public static void forEachGadget(Element rootElement, Consumer<Element> gadgetConsumer) {
		for (Iterator<Element> it = gadgetIterator(rootElement); it.hasNext();) {
			gadgetConsumer.accept(it.next());
		}
	}

	public static void forEachDashboard(Element rootElement, Consumer<Element> dashboardConsumer) {
		for (Iterator<Element> it = dashboardIterator(rootElement); it.hasNext();) {
			dashboardConsumer.accept(it.next());
		}
	}

	/**
	 * Only hasNext and next are overridden, so remove falls back to Iterator's default, which
	 * throws UnsupportedOperationException.
	 */
	private static class EmbeddedElementBaseIterator implements Iterator<Element> {

		private final Iterator<Element> delegate;

		EmbeddedElementBaseIterator(Element rootElement, String xpathExp) {
			delegate = XMLUtils.SimpleXPath.selectNodes(rootElement, xpathExp).iterator();
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public Element next() {
			return delegate.next();
		}

	}
}
