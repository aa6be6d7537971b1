/*
 * Declares an empty utility class with no fields or methods.
 */
package com.teltevia.friend.utils;

public class FileUtils {
}
