package com.e1c.mobile.recogn;

// Line in the form coefA * y + coefB * x + coefC = 0.
public final class LineEquation {
    public double coefA;
    public double coefB;
    public double coefC;
}
