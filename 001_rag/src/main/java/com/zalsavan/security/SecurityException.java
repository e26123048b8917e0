package com.zalsavan.security;

/** The framework denied access to a resource. Unrelated to {@link java.lang.SecurityException}. */
public class SecurityException extends RuntimeException {
}
