/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.example.pdfreader;

public final class SSMLProcessor$$ExternalSyntheticBackport0 {}
