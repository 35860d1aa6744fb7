/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.calvarix.android;

public class GlobalApplication {
}
