package com.galtevik.scan;

/**
 * A decoded symbol, identified by the handle of the ZBar scanner that produced it. ZBar's native
 * library (libzbarjni) is not in the tree and nothing here produces symbol lists, so a symbol has
 * no successor: next() returns 0, the end mark SymbolIterator expects.
 */
public class Symbol {
    private final long peer;

    Symbol(long peer) {
        this.peer = peer;
    }

    long next() {
        return 0;
    }
}
