/*
 * Injects a constant from the container's ConstantContainer bean, converted to the member's class
 * by its typed get.
 */
package net.galnenia.nest;

import java.lang.reflect.Member;
import java.lang.reflect.Type;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.StringUtils;

/**
 * 从常量容器中获取值进行注入，未指定常量名时使用"类名.属性名"
 */
public class ConstantValueFactory implements ValueFactory {
    private String value;

    public ConstantValueFactory(String value) {
        this.value = value;
    }
    public ConstantValueFactory() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public Object getValue(Type fieldType, BeanContainer beanContainer, Object bean, Type beanType, String beanName, Member member) throws Exception {
        ConstantContainer constantContainer = (ConstantContainer) beanContainer.get(ConstantContainer.class);
        // When the container has no ConstantContainer bean, the result is null.
        if(constantContainer == null)
            return null;

        String value = this.value;
        // With no explicit key, the key is the bean class name plus the member's property name:
        // property timeout on class a.b.Pool gives "a.b.Pool.timeout". If no property name is
        // found, the result is null.
        if(StringUtils.isEmpty(value)){
            value = BeanUtils.getPropertyName(member);
            if(value != null) value = BeanUtils.toClass(beanType).getName()+"."+value;
        }

        return value == null ? null : constantContainer.get(value, BeanUtils.toClass(fieldType));
    }
}
