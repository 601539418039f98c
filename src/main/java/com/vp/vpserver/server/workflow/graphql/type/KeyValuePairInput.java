package com.vp.vpserver.server.workflow.graphql.type;

/**
 * Input form of KeyValuePair with the same three fields. It has only the default constructor, so
 * every field stays null until its setter is called.
 */
public class KeyValuePairInput {

    private String key = null;
    
    private String value = null;
    
    private ValueTypeEnum valueType = null;
    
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
