/*
 * Injects bean names. A String member gets the current bean's own name, while String[],
 * Collection, List and Set members get every name that container.getBeanNames returns for the
 * bean's type; other member types get null.
 */
package net.galnenia.nest;

import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.galnenia.commons.util.BeanUtils;

public class BeanNameFactory implements ValueFactory {

    @Override
    public Object getValue(Type fieldType, BeanContainer container, Object bean, Type beanType, String beanName, Member member) throws Exception {
        Class c = BeanUtils.toClass(fieldType);
        if(c == String.class){
            return beanName;
        } else if(c == String[].class){
            List<String> beanNames = container.getBeanNames(BeanUtils.toClass(beanType));
            return beanNames.toArray(new String[beanNames.size()]);
        } else if(c == Collection.class || c == List.class){
            return container.getBeanNames(BeanUtils.toClass(beanType));
        }else if(c == Set.class){
            // Copied into a HashSet, so duplicate names collapse and the list order is lost.
            return new HashSet<>(container.getBeanNames(BeanUtils.toClass(beanType)));
        }
        return null;
    }

}
