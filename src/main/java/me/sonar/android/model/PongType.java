package me.sonar.android.model;

/**
 * How a stored location came about: explicit when the user searched from it, implicit when it was
 * picked up in the background. The name is stored as text and read back with valueOf.
 */
public enum PongType {
    explicit,
    implicit
}
