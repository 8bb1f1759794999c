/*
 * Node of LinkedList's ring: an element plus next and prev links.
 */
package com.cyrarex.kaka.util;

public class LinkedNode<N> {
	public LinkedNode<N> next;
	public N node;
	public LinkedNode<N> prev;
}
