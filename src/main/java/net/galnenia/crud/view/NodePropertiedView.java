package net.galnenia.crud.view;

/**
 * A view whose properties, read for each node (or item), give the node its icon, link, events,
 * style and css class.
 */
public interface NodePropertiedView<T> extends Propertied<T> {
}
