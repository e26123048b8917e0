/*
 * Takes only a message; no constructor accepts a cause.
 */
package com.zalsavan.intelligence.rag;

/** Unchecked tree-navigation failure. */
public final class TreeNavigatorException extends RuntimeException {
  public TreeNavigatorException(String message) { super(message); }
}
