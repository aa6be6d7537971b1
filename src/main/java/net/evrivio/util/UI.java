/*
 * Declares an empty class with no fields or methods.
 */
package net.evrivio.util;

public class UI
{
}
