/*
 * Lists JNDI DataSources under "java:/" the same way as DataSourceFieldMetadataInterceptor, with
 * one difference. A name that DataSourceDescriptor treats as the default gets the stored value
 * "null" instead of its own name, while keeping its name as the label, so choosing it saves
 * "null".
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import java.util.ArrayList;
import java.util.Collection;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class NullableDataSourceFieldMetadataInterceptor implements FieldMetadataInterceptor {
    @Override
    public void interceptMetadata(FieldMetadata field) throws Exception {
        InitialContext ic = new InitialContext();
        Context ctx = (Context)ic.lookup("java:/");
        Collection<String> dataSources = listContext(ctx);
        for (String ds : dataSources) {
            // listContext already drops the literal name DefaultDS, so this branch fires only for
            // other names that isDefaultDs accepts.
            if (DataSourceDescriptor.isDefaultDs(ds)) {
                // The value is the four-letter string "null", not a Java null reference.
                field.addOption("null", ds);
            } else {
                field.addOption(ds, ds);
            }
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
