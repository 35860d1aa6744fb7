/*
 * Declares an empty final class that has no fields, constructors or methods.
 */
package com.calvarix.android;

public final class SpotAdapter$$ExternalSyntheticBackport0 {
}
