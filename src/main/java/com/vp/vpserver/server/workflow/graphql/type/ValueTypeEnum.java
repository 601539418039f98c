/*
 * Maps a Camunda variable value type to one of six enum constants by comparing the type's name
 * string, as in "integer" becoming INT.
 */
package com.vp.vpserver.server.workflow.graphql.type;

import org.camunda.bpm.engine.variable.type.ValueType;

/**
 * Represents the value types of variables, mapped from the Camunda value type names.
 */
public enum ValueTypeEnum {

    OBJECT,
    INT,
    STRING,
    BOOLEAN,
    LONG,
    DOUBLE,
    ;
    
    /**
     * Each name is tested in turn against a fixed lowercase literal; a name that matches none, for
     * example any Camunda type outside these six, returns null, so callers must handle a null
     * result.
     */
    public static ValueTypeEnum from(ValueType valueType) {
        if ("object".equals(valueType.getName())) {
            return OBJECT;
        }
        if ("integer".equals(valueType.getName())) {
            return INT;
        }
        if ("long".equals(valueType.getName())) {
            return LONG;
        }
        if ("double".equals(valueType.getName())) {
            return DOUBLE;
        }
        if ("string".equals(valueType.getName())) {
            return STRING;
        }
        if ("boolean".equals(valueType.getName())) {
            return BOOLEAN;
        }
        return null;
    }
    
}
