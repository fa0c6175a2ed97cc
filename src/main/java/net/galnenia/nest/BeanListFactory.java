/*
 * Supplies the value for a member that collects every bean of an element type. List and Collection
 * members get container.getBeanList, and Map and SortedMap members get container.getBeans filled
 * into a new map. Arrays get that bean list copied into an array of the element class. Any other
 * member type yields null.
 */
package net.galnenia.nest;

import java.lang.reflect.Array;
import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import net.galnenia.commons.util.BeanUtils;
import net.galnenia.commons.util.ListMap;

/**
 * 注入某类型的所有bean，支持List、Collection、Map、SortedMap以及数组
 */
public class BeanListFactory implements ValueFactory {

    @Override
    public Object getValue(Type fieldType, BeanContainer container, Object bean, Type beanType, String beanName,Member member) throws Exception {
        Class c = BeanUtils.toClass(fieldType);
        if(c == List.class || c == Collection.class){
            return container.getBeanList(BeanUtils.toClass(BeanUtils.getCollectionElementType(fieldType)));
        }else if(c == Map.class || c == SortedMap.class){
            Map<String,Object> map;
            // A plain Map gets a ListMap and a SortedMap gets a TreeMap, so in the latter the
            // String keys come out sorted.
            if(c == Map.class)
                map = new ListMap();
            else
                map = new TreeMap<>();
            return container.getBeans(BeanUtils.toClass(BeanUtils.getMapValueType(fieldType)),map);
        }else if(c.isArray()){
            Class beanClass = BeanUtils.toClass(BeanUtils.getArrayElementType(fieldType));

            List beanList = container.getBeanList(beanClass);
            // Creating the array from the element class makes toArray return, for example, a
            // Service[] rather than an Object[] of the same size as the list.
            Object[] array = (Object[])Array.newInstance(beanClass, beanList.size());

            return beanList.toArray(array);
        }
        return null;
    }

}
