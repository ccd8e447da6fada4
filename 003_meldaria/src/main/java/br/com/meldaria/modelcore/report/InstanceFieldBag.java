/*
 * Serializable bag of instance fields plus a path of instance ids. addInstanceToPath grows the
 * path at its end, and attachToPath grows it at its front.
 */
package br.com.meldaria.modelcore.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class InstanceFieldBag implements Serializable {
	private List fields = new ArrayList();
	private List path = new ArrayList();

	public List getFields() {
		return fields;
	}

	public List getPath() {
		return path;
	}

	public void addField(InstanceField field) {
		fields.add(field);
	}

	public void addInstanceToPath(BigDecimal instanceID) {
		path.add(instanceID);
	}

	/**
	 * Inserting at index 0 keeps the given order: a path of [7] with [1, 2] attached becomes [1,
	 * 2, 7].
	 */
	public void attachToPath(List path) {
		this.path.addAll(0, path);
	}
}
