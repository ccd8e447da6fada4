// Replacement for com.meldaria.util.TopologicalSorter: orders a graph and finds a cycle (Kahn's algorithm).
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopologicalSorter {

	/** A node of the graph, with its outgoing edges. */
	public static class Node {
		public final String name;

		public final List<Edge> edges = new ArrayList<Edge>();

		public Node() {
			this("");
		}

		public Node(String name) {
			this.name = name;
		}

		/** Adds an edge from this node to the other; returns this. */
		public Node addEdge(Node to) {
			edges.add(new Edge(this, to));
			return this;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** An edge between two nodes. */
	public static class Edge {
		public final Node from;

		public final Node to;

		public Edge(Node from, Node to) {
			this.from = from;
			this.to = to;
		}
	}

	private Edge detectedCycleSource;

	/** The nodes so that each comes before the nodes its edges point to; on a cycle, the nodes ordered so far. */
	public List<Node> doTopologicalSort(Collection<Node> nodes) {
		detectedCycleSource = null;
		Map<Node, Integer> inDegree = new IdentityHashMap<Node, Integer>();
		for (Node n : nodes) {
			inDegree.putIfAbsent(n, Integer.valueOf(0));
			for (Edge e : n.edges) {
				inDegree.merge(e.to, Integer.valueOf(1), (a, b) -> Integer.valueOf(a.intValue() + b.intValue()));
			}
		}
		List<Node> ready = new ArrayList<Node>();
		for (Map.Entry<Node, Integer> e : inDegree.entrySet()) {
			if (e.getValue().intValue() == 0) {
				ready.add(e.getKey());
			}
		}
		List<Node> sorted = new ArrayList<Node>();
		Set<Edge> removed = new HashSet<Edge>();
		while (!ready.isEmpty()) {
			Node n = ready.remove(0);
			sorted.add(n);
			for (Edge e : n.edges) {
				removed.add(e);
				int d = inDegree.get(e.to).intValue() - 1;
				inDegree.put(e.to, Integer.valueOf(d));
				if (d == 0) {
					ready.add(e.to);
				}
			}
		}
		if (sorted.size() < inDegree.size()) {
			for (Node n : inDegree.keySet()) {
				for (Edge e : n.edges) {
					if (!removed.contains(e)) {
						detectedCycleSource = e;
						return sorted;
					}
				}
			}
		}
		return sorted;
	}

	/** An edge of a cycle found by the last sort, or null. */
	public Edge getDetectedCycleSource() {
		return detectedCycleSource;
	}
}
