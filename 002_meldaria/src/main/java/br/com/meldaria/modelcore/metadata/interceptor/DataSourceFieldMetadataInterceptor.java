/*
 * Offers as options every DataSource bound under the JNDI root "java:/", searching nested contexts
 * as well. Each option uses the binding name as both its value and its label, and the name
 * DefaultDS is left out.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class DataSourceFieldMetadataInterceptor implements FieldMetadataInterceptor {
    @Override
    public void interceptMetadata(FieldMetadata field) throws Exception {
        InitialContext ic = new InitialContext();
        Context ctx = (Context)ic.lookup("java:/");
        Collection<String> dataSources = listContext(ctx);
        for (String ds : dataSources) {
            field.addOption(ds, ds);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Collection<String> listContext(Context ctx) throws NamingException {
        Collection<String> dataSources = new ArrayList<String>();
        NamingEnumeration<Binding> list = ctx.listBindings("");
        while (list.hasMore()) {
            Binding item = list.next();
            Object obj = item.getObject();
            
            if (obj instanceof DataSource || "javax.sql.DataSource".equals(item.getClassName())) {
                String name = item.getName();
                if (!"DefaultDS".equals(name)) {
                    dataSources.add(name);
                }
            } else if (obj instanceof Context) {
                dataSources.addAll(listContext((Context) obj));
            }
        }
        return dataSources;
    }
}
