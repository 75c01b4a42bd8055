// Stand-in for the host's runtime config bean (com.ebay.kernel.bean.configuration.BaseConfigBean):
// changeProperty sets the bean's named field (a final field is left as it is) and then fires a
// PropertyChangeEvent named by the property name to the listeners. It is public because the host's console
// changes beans through it at run time.
package com.ebay.kernel.bean.configuration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseConfigBean {
    private final List<PropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
    private volatile BeanConfigCategoryInfo categoryInfo;

    protected static BeanPropertyInfo createBeanPropertyInfo(String fieldName, String propertyName, boolean runtimeModifiable) {
        return new BeanPropertyInfo(fieldName, propertyName, runtimeModifiable);
    }

    protected void init(BeanConfigCategoryInfo info, boolean persistent) {
        this.categoryInfo = info;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.add(listener);
    }

    public void changeProperty(BeanPropertyInfo info, Object oldValue, Object newValue) {
        try {
            Field field = findField(getClass(), info.getFieldName());
            if (!Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(this, newValue);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot set property " + info.getPropertyName(), e);
        }
        PropertyChangeEvent event = new PropertyChangeEvent(this, info.getPropertyName(), oldValue, newValue);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(event);
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
