// Stand-in for a runtime config bean property (com.ebay.kernel.bean.configuration.BeanPropertyInfo): the
// bean's field name and the property name that change events carry.
package com.ebay.kernel.bean.configuration;

public final class BeanPropertyInfo {
    private final String fieldName;
    private final String propertyName;

    BeanPropertyInfo(String fieldName, String propertyName, boolean runtimeModifiable) {
        this.fieldName = fieldName;
        this.propertyName = propertyName;
    }

    String getFieldName() {
        return fieldName;
    }

    String getPropertyName() {
        return propertyName;
    }
}
