package com.vp.vpserver.server.workflow.graphql.type;

/**
 * Holds a variable as a string value plus a ValueTypeEnum saying which type that string stands
 * for. Any of the three fields may be null.
 */
public class KeyValuePair {
    
    private String key = null;
    
    private String value = null;

    private ValueTypeEnum valueType = null;
    
    /**
     * Leaves key, value and valueType all null.
     */
    public KeyValuePair() {    
    }
    
    public KeyValuePair(String key, String value, ValueTypeEnum valueType) {
        this.key = key;
        this.value = value;
        this.valueType = valueType;
    }
    
    /**
     * Get valueType
     *
     * @return valueType
     */
    public ValueTypeEnum getValueType() {
        return this.valueType;
    }

    /**
     * Set the valueType
     *
     * @param valueType
     */
    public void setValueType(ValueTypeEnum valueType) {
        this.valueType = valueType;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
   
}
