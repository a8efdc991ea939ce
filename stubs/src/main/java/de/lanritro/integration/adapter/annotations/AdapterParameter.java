/*
 * Stand-in for the integration server's API, which can't be had: only what the SAML adapter uses.
 */
package de.lanritro.integration.adapter.annotations;

import de.lanritro.integration.adapter.core.AdapterParameterDataType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field of a configuration bean that the server fills.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AdapterParameter {

    /** @return the parameter's name */
    String displayName();

    /** @return the kind of value */
    AdapterParameterDataType dataType();

    /** @return what the parameter means */
    String description();

    /** @return whether the parameter may be left out */
    boolean optional();

    /** @return the value used when none is given; empty for none */
    String defaultValue() default "";
}
