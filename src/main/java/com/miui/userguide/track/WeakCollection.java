/*
 * Holds its elements through weak references registered on a shared queue. Most operations first
 * drain that queue, dropping cleared references from the list, and then act on the live ones.
 * Reads return snapshots of still-reachable elements, so iteration never yields a collected null
 * and is not affected by later changes. Nulls are not stored, and containsAll and retainAll throw
 * IllegalStateException.
 */
package com.miui.userguide.track;

import android.support.annotation.NonNull;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class WeakCollection<E> implements Collection<E> {

    private static class WeakElement<T> extends WeakReference<T> {

        WeakElement(T referent, ReferenceQueue<? super T> q) {
            super(referent, q);
        }

    }

    /**
     * purgeCleared removes entries from this LinkedList by identity, since WeakReference does not
     * override equals.
     */
    private final Collection<WeakElement<E>> elements = new LinkedList<>();
    private final ReferenceQueue<E> queue = new ReferenceQueue<>();
    private boolean paused;

    private void purgeCleared() {
        if (paused) {
            return;
        }
        // Each cleared reference is enqueued once, so this loop drops each dead entry once and
        // stops when the queue is empty.
        for (; ; ) {
            Reference<? extends E> reference = queue.poll();
            if (reference == null) {
                break;
            }
            elements.remove(reference);
        }
    }

    private boolean addElement(E e) {
        // A null element is rejected with false. Duplicates are allowed, each wrapped in its own
        // reference.
        return (e != null) && elements.add(new WeakElement<>(e, queue));
    }

    @NonNull
    private List<E> snapshot() {
        // Elements collected since the last purge are skipped. For example, three entries with one
        // collected give a list of two.
        WeakElement<E>[] array = elements.toArray(new WeakElement[elements.size()]);
        List<E> snapshot = new ArrayList<>(array.length);
        for (WeakElement<E> element : array) {
            E e = element.get();
            if (e != null) {
                snapshot.add(e);
            }
        }
        return snapshot;
    }

    @Override
    public boolean add(E e) {
        purgeCleared();
        return addElement(e);
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends E> c) {
        purgeCleared();
        for (E e : Objects.requireNonNull(c)) {
            addElement(e);
        }
        // Always returns true, even when c is empty or holds only nulls.
        return true;
    }

    @Override
    public void clear() {
        // The queue is not drained here; references enqueued later are simply not found when
        // purged.
        elements.clear();
    }

    @Override
    public boolean contains(Object o) {
        // Null is never stored, so it is never contained.
        if (o == null) {
            return false;
        }
        purgeCleared();
        for (WeakElement<E> element : elements) {
            if (Objects.equals(o, element.get())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> c) {
        throw new IllegalStateException("not supported.");
    }

    @Override
    public boolean isEmpty() {
        purgeCleared();
        return elements.isEmpty();
    }

    @NonNull
    @Override
    public Iterator<E> iterator() {
        purgeCleared();
        // The iterator walks a copy, so its remove changes only that copy, not this collection.
        return elements.isEmpty() ? Collections.emptyIterator() : snapshot().iterator();
    }

    @Override
    public boolean remove(Object o) {
        purgeCleared();
        WeakElement<E> found = null;
        for (WeakElement<E> element : elements) {
            // Only the first match is removed, so an element added twice needs two removes.
            if (Objects.equals(element.get(), o)) {
                found = element;
                break;
            }
        }
        return (found != null) && elements.remove(found);
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> c) {
        purgeCleared();
        for (Iterator<WeakElement<E>> iterator = elements.iterator(); iterator.hasNext(); ) {
            WeakElement<E> element = iterator.next();
            if (element != null) {
                E e = element.get();
                if (e != null && c.contains(e)) {
                    iterator.remove();
                }
            }
        }
        // Always returns true, whether or not anything was removed.
        return true;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> c) {
        throw new IllegalStateException("not supported.");
    }

    @Override
    public int size() {
        purgeCleared();
        // The count may include references already cleared but not yet enqueued, so it can exceed
        // what iteration returns.
        return elements.size();
    }

    @NonNull
    @Override
    public Object[] toArray() {
        purgeCleared();
        return snapshot().toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] a) {
        purgeCleared();
        // A null array falls back to a new Object array.
        return a == null ? (T[]) snapshot().toArray() : snapshot().toArray(a);
    }

}
