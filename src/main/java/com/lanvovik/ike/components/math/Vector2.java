package com.lanvovik.ike.components.math;

/**
 * Vector object which represents a vector in the cartesian plane.
 * Contains methods to perform operations on this vector
 */
public class Vector2 {
    public float x;
    public float y;


    /**
     * Constructs an empty Vector2 instance
     */
    public Vector2() {
        this.x = 0;
        this.y = 0;
    }


    /**
     * Constructs a vector with the provided starting x and y values
     * @param x the initial x value
     * @param y the initial y value
     */
    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }


    /**
     * Constructs a vector initialized with copies of x, y values
     * from the provided vector object. Copy constructor
     * @param copy the vector to copy
     */
    public Vector2(Vector2 copy) {
        this.set(copy.x, copy.y);
    }


    /**
     * Get the length / magnitude of the vector
     * @return the magnitude of the vector
     */
    public float length() {
        // A vector (3, 4) has length 5.
        return (float) Math.sqrt((x * x) + (y * y));
    }


    /**
     * Calculates the dot product between this vector and the provided vector
     * @param k the second operand of the dot product
     * @return the scalar result of the dot product operation
     */
    public float dot(Vector2 k) {
        return (this.x * k.x) + (this.y * k.y);
    }


    /**
     * Multiplies each x, y value by the factor
     * @param factor the factor to scale the vector by
     * @return the scaled vector
     */
    public Vector2 scale(float factor) {
        // Changes this vector in place and returns it for chaining, so every holder of the
        // instance sees the change; (1, 2) scaled by 3 becomes (3, 6).
        x *= factor;
        y *= factor;
        return this;
    }


    /**
     * Set the values of the vector
     * @param x the new x value of the vector
     * @param y the new y value of the vector
     * @return this vector
     */
    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }


    /**
     * Normalize this vector
     * @return the normalization of the vector
     */
    public Vector2 normalize() {
        float length = length();
        // A zero-length vector is left as it is instead of dividing by zero; (3, 4) becomes (0.6,
        // 0.8).
        if (length != 0) {
            x /= length;
            y /= length;
        }
        return this;
    }


    /**
     * Represent this vector as a string of the form:
     * "[x:y]"
     * @return the representation
     */
    @Override
    public String toString() {
        // A vector (1.5, -2) prints as [1.5:-2.0].
        return "[" + x + ":" + y + "]";
    }
}
