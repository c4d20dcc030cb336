package com.jallavan.pdf;

/** A mutable point in page space. */
public interface Point {

    float xpos();

    float ypos();

    void set(float xpos, float ypos);

    void setxpos(float xpos);

    void setypos(float ypos);

}
