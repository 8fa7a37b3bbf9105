/*
 * Small list helpers that return new lists and leave their inputs unchanged.
 */
package com.b12n.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Lists {
	public static <I, O> List<O> map(Collection<I> collection, Func<? super I, ? extends O> func) {
		List<O> result = new ArrayList<>(collection.size());
		for (I item : collection) {
			result.add(func.call(item));
		}
		return result;
	}

	/**
	 * Keeps the items for which func returns true.
	 */
	public static <T> List<T> filter(Collection<T> collection, Func<? super T, Boolean> func) {
		List<T> result = new ArrayList<>();
		for (T item : collection) {
			if (func.call(item)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Concatenates the lists in order.
	 */
	@SafeVarargs
	public static <T> List<T> join(List<? extends T>... lists) {
		List<T> result = new ArrayList<>();
		for (List<? extends T> list : lists) {
			result.addAll(list);
		}
		return result;
	}

	/**
	 * Throws on an empty list.
	 */
	public static <T> T getLast(List<T> list) {
		return list.get(list.size() - 1);
	}

	public static boolean isNullOrEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	private Lists() {
	}
}
