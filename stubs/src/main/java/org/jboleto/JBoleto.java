// Stand-in for org.jboleto.JBoleto (outside library; called members only).
package org.jboleto;

public class JBoleto {
}
