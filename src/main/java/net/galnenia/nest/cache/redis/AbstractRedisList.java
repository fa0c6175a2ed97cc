/*
 * Adapts a server-side list to the List and Deque contracts, turning each collection call into one
 * or two RedisList requests, with the subclass's encode and decode converting elements at the
 * boundary. Checked failures from the server or from conversion leave through wrap as unchecked
 * exceptions. A null reply means "no element": index reads turn it into IndexOutOfBoundsException,
 * polls and peeks return null, and the remove, get and element variants turn that null into
 * NoSuchElementException. Queue and stack calls delegate to the deque methods, so elements are
 * taken from index 0 and offered at the tail.
 */
package net.galnenia.nest.cache.redis;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import net.galnenia.commons.util.ExceptionUtils;

/**
 * List and Deque view of a RedisList: every call goes to the server, and elements are converted
 * to and from bytes by the subclass. Iterators work on a snapshot read in one request and do not
 * remove.
 */
abstract class AbstractRedisList<E> extends AbstractList<E> implements Deque<E> {

    protected final RedisList list;

    AbstractRedisList(RedisList list) {
        this.list = list;
    }

    protected abstract byte[] encode(Object value) throws Exception;

    protected abstract E decode(byte[] bytes) throws Exception;

    /**
     * The server's and the converters' checked exceptions leave as unchecked ones, as the
     * collection interfaces declare none.
     */
    private static RuntimeException wrap(Exception ex) {
        // The exception is returned rather than thrown so that callers can write "throw wrap(ex)"
        // and each catch block visibly ends; the IllegalStateException keeps the original as its
        // cause.
        ExceptionUtils.wrapException(ex);
        return new IllegalStateException(ex);
    }

    private E decodeOrNull(byte[] bytes) {
        try {
            // Null passes through without calling decode, so polling or peeking an empty list
            // gives null.
            return bytes == null ? null : decode(bytes);
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    private byte[] encodeValue(Object value) {
        try {
            return encode(value);
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    private List<E> snapshot() {
        try {
            // Under the Redis index rule, -1 is the last element, so 0 to -1 reads the whole list
            // in one request.
            byte[][] bytesArray = list.range(0, -1);
            List<E> elements = new ArrayList<>(bytesArray.length);
            for (byte[] bytes : bytesArray) {
                elements.add(decode(bytes));
            }
            return elements;
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public int size() {
        try {
            return list.len();
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public E get(int index) {
        // peekLast relies on index(-1) reaching the tail, so a negative index must be rejected
        // here; otherwise get(-1) would return the last element instead of failing.
        if (index < 0) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        try {
            byte[] bytes = list.index(index);
            // A null reply means the index is at or past the end, for example index 3 on a list of
            // three elements.
            if (bytes == null) {
                throw new IndexOutOfBoundsException(Integer.toString(index));
            }
            return decode(bytes);
        } catch (IndexOutOfBoundsException ex) {
            throw ex;
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public E set(int index, E element) {
        // Reading first both supplies the old element and throws on a bad index before anything is
        // written.
        E old = get(index);
        try {
            list.set(index, encode(element));
        } catch (Exception ex) {
            throw wrap(ex);
        }
        return old;
    }

    @Override
    public void add(int index, E element) {
        try {
            list.add(index, encode(element));
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public boolean add(E element) {
        addLast(element);
        return true;
    }

    @Override
    public E remove(int index) {
        // Same check as in get, since the server would count a negative index from the tail.
        if (index < 0) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        byte[] bytes;
        try {
            bytes = list.remAt(index);
        } catch (Exception ex) {
            throw wrap(ex);
        }
        if (bytes == null) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        // bytes is not null here, so this only decodes, with conversion failures wrapped.
        return decodeOrNull(bytes);
    }

    @Override
    public int indexOf(Object o) {
        try {
            // contains treats any negative result as absent.
            return list.lpos(encode(o));
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public int lastIndexOf(Object o) {
        try {
            return list.rpos(encode(o));
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public boolean contains(Object o) {
        return indexOf(o) >= 0;
    }

    @Override
    public boolean remove(Object o) {
        return removeFirstOccurrence(o);
    }

    @Override
    public void clear() {
        try {
            list.del();
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public Iterator<E> iterator() {
        // The unmodifiable wrapper makes Iterator.remove throw UnsupportedOperationException
        // rather than change a copy the server never sees.
        return Collections.unmodifiableList(snapshot()).iterator();
    }

    @Override
    public Iterator<E> descendingIterator() {
        List<E> elements = snapshot();
        // Reversing a fresh snapshot leaves the server list untouched.
        Collections.reverse(elements);
        return Collections.unmodifiableList(elements).iterator();
    }

    @Override
    public void addFirst(E e) {
        try {
            list.lpush(encode(e));
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public void addLast(E e) {
        try {
            list.rpush(encode(e));
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public boolean offerFirst(E e) {
        addFirst(e);
        return true;
    }

    @Override
    public boolean offerLast(E e) {
        addLast(e);
        return true;
    }

    @Override
    public E pollFirst() {
        try {
            return decodeOrNull(list.lpop());
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public E pollLast() {
        try {
            return decodeOrNull(list.rpop());
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public E peekFirst() {
        try {
            // Index 0 is the head; on an empty list the null reply becomes a null element.
            return decodeOrNull(list.index(0));
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public E peekLast() {
        try {
            return decodeOrNull(list.index(-1));
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    /**
     * Used by the throwing variants, which must signal an empty list instead of returning null.
     */
    private static <T> T present(T e) {
        if (e == null) {
            throw new NoSuchElementException();
        }
        return e;
    }

    @Override
    public E removeFirst() {
        return present(pollFirst());
    }

    @Override
    public E removeLast() {
        return present(pollLast());
    }

    @Override
    public E getFirst() {
        return present(peekFirst());
    }

    @Override
    public E getLast() {
        return present(peekLast());
    }

    @Override
    public boolean removeFirstOccurrence(Object o) {
        try {
            // A count of 1 removes at most the first match from the head; the result is true only
            // if one was removed.
            return list.rem(1, encodeValue(o)) > 0;
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    /**
     * A negative count makes LREM search from the tail.
     */
    @Override
    public boolean removeLastOccurrence(Object o) {
        try {
            return list.rem(-1, encodeValue(o)) > 0;
        } catch (Exception ex) {
            throw wrap(ex);
        }
    }

    @Override
    public boolean offer(E e) {
        return offerLast(e);
    }

    @Override
    public E remove() {
        return removeFirst();
    }

    @Override
    public E poll() {
        return pollFirst();
    }

    @Override
    public E element() {
        return getFirst();
    }

    @Override
    public E peek() {
        return peekFirst();
    }

    /**
     * push and pop both work at index 0, so the list behaves as a last-in, first-out stack.
     */
    @Override
    public void push(E e) {
        addFirst(e);
    }

    @Override
    public E pop() {
        return removeFirst();
    }
}
