/*
 * Empty class with no fields or methods.
 */
package com.welmevia.wecucore.classes;

public class Settings {
}
