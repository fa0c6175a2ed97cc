/*
 * Holds one XSD schema: its target namespace, its attribute and element form defaults, and an
 * ordered list of top-level objects. addXsdObject creates the list on first use and gives each
 * added object this schema's namespace. getXsdObject finds objects by name and, optionally, by
 * kind. getName uses that lookup to pick a name that is still free before an object is added.
 */
package net.galnenia.nest.ws.xsd;

import java.util.ArrayList;
import java.util.List;

import net.galnenia.commons.util.StringUtils;
import net.galnenia.commons.util.xml.XmlUtils;

public class Schema {

    static {
        XmlUtils.setNamespacePrefix("http://www.w3.org/2001/XMLSchema", "xs");
        XmlUtils.setNamespacePrefix("http://www.w3.org/2001/XMLSchema-instance", "xsi");
    }

    private String targetNamespace;

    private XsdForm attributeFormDefault;

    private XsdForm elementFormDefault;

    /**
     * Stays null until the first add; the lookups treat null as an empty schema.
     */
    private List<XsdObject> objects;

    public Schema() {
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public XsdForm getAttributeFormDefault() {
        return attributeFormDefault;
    }

    public void setAttributeFormDefault(XsdForm attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    public XsdForm getElementFormDefault() {
        return elementFormDefault;
    }

    public void setElementFormDefault(XsdForm elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    public List<XsdObject> getObjects() {
        return objects;
    }

    public void setObjects(List<XsdObject> objects) {
        this.objects = objects;
    }

    public XsdObject getXsdObject(String name) {
        return getXsdObject(name, null);
    }


    /**
     * Does a linear scan and returns the first match in insertion order. A null type matches any
     * kind of object. A null name throws NullPointerException once the list has entries.
     */
    public <T extends XsdObject> T getXsdObject(String name, Class<T> type) {
        if (objects == null) return null;

        for (XsdObject object : objects) {
            if (name.equals(object.getName())) {
                if (type == null || type.isInstance(object)) {
                    return (T) object;
                }
            }
        }
        return null;
    }

    public void addXsdObject(XsdObject object) {
        if(objects==null){
           objects = new ArrayList<>(); 
        }

        if(object instanceof AbstractXsdObject && !StringUtils.isEmpty(targetNamespace)){
            //为方便处理 这里 添加targetNamespace属性
            ((AbstractXsdObject)object).setTargetNamespace(targetNamespace);
        }
        // Duplicates are not rejected here, so callers should get a free name from getName first.
        objects.add(object);
    }

    /**
     * 若在当前schema,基础名称下,无重Name节点则返回,
     * 若有重复,在基础名称后追加序号生成新名称.
     * @param baseName      xxxxType
     * @param type
     */
    public String getName(String baseName, Class<? extends XsdObject> type) {
        if (objects == null) {
            return baseName;
        }

        String name = baseName;
        int i = 1;

        // Only objects of the same kind count. For example, with "order" and "order1" already
        // taken, it tries order, then order1, then order2, and returns "order2".
        while (getXsdObject(name, type) != null) {
            name = baseName + i++;
        }
        return name;
    }

}
