/*
 * Declares a public class with no fields or methods of its own.
 */
package com.ralrero.lib.constant;

public class Data_print_spectralogo
{
}
