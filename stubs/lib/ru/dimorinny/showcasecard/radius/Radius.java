package ru.dimorinny.showcasecard.radius;

/**
 * Stand-in for the show-case-card Radius: the radius, in pixels, of the clear circle around the shown view.
 */
public class Radius {

    private final float radius;

    public Radius(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }
}
