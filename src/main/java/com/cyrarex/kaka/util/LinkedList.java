/*
 * Circular doubly linked ring built from a List and used round-robin: getNext returns the element
 * at current and advances, wrapping from the last element back to the first. remove walks the
 * whole ring once and unlinks the first node whose element is identical (==) to the argument.
 * current is the only entry point; removing the sole node sets it to null, which isEmpty then
 * reports.
 */
package com.cyrarex.kaka.util;

import java.util.List;

/**
 * 安全移除当前节点的链表
 *
 * @param <N>
 */
public class LinkedList<N> {
    public LinkedNode<N> current;

    /**
     * initialNodes must hold at least one element. get(0) seeds a one-node ring linked to itself.
     */
    public LinkedList(List<N> initialNodes) {
        int iMax = initialNodes.size();
        LinkedNode<N> ln = new LinkedNode<N>();
        ln.node = initialNodes.get(0);
        ln.next = ln.prev = ln;
        current = ln;
        // Each element is inserted after current, so order is kept: [a, b, c] links a→b→c→a. After
        // the loop current is c, and one step forward returns it to a.
        for (int i=1;i<iMax;i++) {
            // insert to
            ln = new LinkedNode<N>();
            ln.node = initialNodes.get(i);
            LinkedNode<N> lnRef = current.next;
            current.next = ln;
            ln.prev = current;
            ln.next =lnRef;
            lnRef.prev = ln;
            current = ln;
        }
        // resume current to entry
        current = current.next;
    }

    public N getNext() {
        // fetch current node, move pointer down
        N ref = current.node;
        current = current.next;
        return ref;
    }

    public boolean remove(N n) {
        // move a probe to teh target
        boolean bRet = false;
        // The search starts at the node before current and stops after one full lap back to it.
        LinkedNode<N> tail = current.prev;
        LinkedNode<N> probe = tail;
        do  {
            if (probe.node == n) {
                bRet = true;
                // re-link the prev and next
                if (probe.prev == probe) {
                    // Unique node
                    current = null;
                } else {
                    // Only the neighbours are relinked; the removed node keeps its own next and
                    // prev.
                    probe.prev.next = probe.next;
                    probe.next.prev = probe.prev;
                }

                break;
            }
            probe = probe.next;
        } while (probe != tail);
        return bRet;
    }

    public boolean isSingle() {
        // True when exactly one node remains, since only then does a node link to itself.
        return (current!=null && current.next == current);
    }

    public boolean isEmpty() {
        return (current==null);
    }

    public void printNodes() {
    }
}
