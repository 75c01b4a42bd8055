// Stand-in for a config bean category (com.ebay.kernel.bean.configuration.BeanConfigCategoryInfo): the id,
// alias, group and description under which the host's console lists a bean.
package com.ebay.kernel.bean.configuration;

public final class BeanConfigCategoryInfo {
    private final String id;
    private final String alias;
    private final String group;
    private final String description;

    private BeanConfigCategoryInfo(String id, String alias, String group, String description) {
        this.id = id;
        this.alias = alias;
        this.group = group;
        this.description = description;
    }

    public static BeanConfigCategoryInfo createBeanConfigCategoryInfo(String id, String alias, String group,
            boolean hidden, boolean persistent, String parentId, String description, boolean runtimeModifiable) {
        return new BeanConfigCategoryInfo(id, alias, group, description);
    }

    @Override
    public String toString() {
        return id + " (" + alias + ", " + group + "): " + description;
    }
}
