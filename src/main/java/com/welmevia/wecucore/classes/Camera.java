/*
 * Plain holder for a camera's mode, name and the Source that says how to reach it.
 */
package com.welmevia.wecucore.classes;

public class Camera {
    public String mode;
    public String name;
    public Source source;

    public Camera(String mode, String name, Source source) {
        this.mode = mode;
        this.name = name;
        this.source = source;
    }
}
