/*
 * Stand-in for the integration server: it does the server's part for one call of an adapter.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.server.license.LicenseService;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Creates an adapter, fills its configuration bean, checks its licence, calls one operation on an
 * input file and prints the result.
 */
public final class AdapterRunner {

    private AdapterRunner() {
    }

    /**
     * @param args adapter class name, operation name, properties file, input XML file
     * @throws Exception if the adapter can't be created or called
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: AdapterRunner <adapter class> <operation> <properties file> <input file>");
            System.exit(2);
        }
        Class<?> adapterClass = Class.forName(args[0]);
        BaseAdapter adapter = (BaseAdapter) adapterClass.getDeclaredConstructor().newInstance();

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[2]), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        configure(adapter.getConfigurationBean(), properties);

        RequiresLicense license = adapterClass.getAnnotation(RequiresLicense.class);
        if (license != null && !LicenseService.isLicensed(adapterClass)) {
            System.err.println("Licence check refused for " + adapterClass.getName() + "; reaction: "
                    + license.violationReaction());
        }

        X4Document input = X4DocumentFactory.createX4Document(Files.readString(Path.of(args[3])), null, "text/xml");
        try {
            X4Document output = (X4Document) findOperation(adapterClass, args[1]).invoke(adapter, input);
            System.out.println(output.getAsString());
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof AdapterExecutionException) {
                System.err.println(e.getCause().getMessage());
                System.exit(1);
            }
            throw e;
        }
    }

    /**
     * Sets each parameter field from the property named by its displayName, else from its
     * defaultValue; one with neither stays as it is.
     */
    private static void configure(Object bean, Properties properties) throws IllegalAccessException {
        for (Field field : bean.getClass().getDeclaredFields()) {
            AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
            if (parameter == null) {
                continue;
            }
            String value = properties.getProperty(parameter.displayName(), parameter.defaultValue());
            if (value.isEmpty()) {
                continue;
            }
            field.setAccessible(true);
            field.set(bean, parameter.dataType() == AdapterParameterDataType.BOOLEAN ? Boolean.parseBoolean(value) : value);
        }
    }

    private static Method findOperation(Class<?> adapterClass, String name) {
        for (Method method : adapterClass.getMethods()) {
            AdapterOperation operation = method.getAnnotation(AdapterOperation.class);
            if (operation != null && operation.name().equals(name)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No operation named \"" + name + "\" in " + adapterClass.getName());
    }
}
