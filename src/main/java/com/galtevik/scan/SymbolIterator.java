package com.galtevik.scan;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An <code>Iterator</code> implementation with no <code>remove</code>
 * operation.
 */
public class SymbolIterator implements Iterator<Symbol> {

    /**
     * Null means the iteration is finished.
     */
    private Symbol current;

    /**
     * Class constructor. Creates a new instace of a Symbol iterator with
     * an initial current <code>Symbol</code> object.
     *
     * @param current initializing current <code>Symbol</code> object
     */
    SymbolIterator(Symbol current) {
        // A null start gives an empty iterator.
        this.current = current;
    }

    /**
     * Returns <code>true</code> if there are more symbols in the iterator.
     * This returns <code>true</code> until past the end of the iterator.
     */
    @Override
    public boolean hasNext() {
        return (current != null);
    }

    /**
     * Returns the next symbol in the iterator. When the last symbol is
     * returned, the next call to this method will result in a
     * <code>NoSuchElementException</code> being thrown.
     *
     * @throws java.util.NoSuchElementException thrown when there are no more
     * symbols in the iterator
     */
    @Override
    public Symbol next() {
        if (current == null) {
            throw new NoSuchElementException(
                    "access past end of SymbolIterator");
        }

        Symbol s = current;
        // Symbol.next() yields a handle, and 0 marks the end of the list.
        long sym = current.next();
        if (sym != 0) {
            // Each remaining handle is wrapped in a fresh Symbol.
            current = new Symbol(sym);
        } else {
            current = null;
        }
        // The symbol captured before advancing is returned, so the first call yields the starting
        // symbol.
        return s;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("SymbolIterator is immutable");
    }
}
