/*
 * Collects validation messages in two separate lists, errors and warnings. Callers fill them
 * through add, addError or addWarning and later inspect them through the has and get methods;
 * another instance's messages can be merged in, and clear empties both.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ValidationMessages implements Serializable {
	
    private Collection errors = new ArrayList();
    private Collection warnings = new ArrayList();

    /**
     * Appends the other instance's warnings and errors to this one's lists, keeping duplicates.
     */
    public void add(ValidationMessages messages) throws Exception {
    	warnings.addAll(messages.warnings);
    	errors.addAll(messages.errors);
    }

    /**
     * tipo must equal ERROR or WARNING; any other value raises error CORE_E05348 and stores
     * nothing.
     */
    public void add(int tipo, String message) throws Exception {
        if (tipo == ERROR) {
            errors.add(message);
        } else if (tipo == WARNING) {
            warnings.add(message);
        } else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05348",
					new IllegalArgumentException("Tipo de mensagem desconhecido: " + tipo));
        }
    }

    public void addError(String msg) throws Exception {
        add(ERROR, msg);
    }

    public void addWarning(String msg) throws Exception {
        add(WARNING, msg);
    }

    public void clear() {
        errors.clear();
        warnings.clear();
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object.
     */
    public Collection getErrors() {
        return errors;
    }

    public Collection getWarnings() {
        return warnings;
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    public boolean isEmpty() {
        return errors.isEmpty() && warnings.isEmpty();
    }

    public static int WARNING = 1;
    public static int ERROR   = 2;
}
