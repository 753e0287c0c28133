/*
 * Draws shapes on a Graphics using angles in radians, counter-clockwise from the positive x axis.
 * Sine offsets are subtracted from y because screen y grows downward. End points are rounded to
 * whole pixels, and both arrow methods build on line.
 */
package com.dalvelio.image;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

/**
 * Series of helper functions for drawing on images.
 * 
 * Provides convenience methods for drawing geometrical objects
 * on instances of {@link java.awt.Graphics Graphics}.
 */
public class Draw {
    private Draw() {
    }

    public static void angle(Graphics g,
            Point center, double radius, double startAngle, double endAngle, int n) {

        int[] xPoints = new int[n];
        int[] yPoints = new int[n];

        // The n points include both ends, so the step divides by n - 1; from 0 to π/2 with n = 3
        // the points sit at 0, π/4 and π/2.
        double angleStep = (endAngle - startAngle) / (n - 1);

        for (int i = 0; i < n; ++i) {
            double angle = startAngle + i * angleStep;
            xPoints[i] = center.x + Math.round((float) (Math.cos(angle) * radius));
            yPoints[i] = center.y - Math.round((float) (Math.sin(angle) * radius));
        }
        g.drawPolyline(xPoints, yPoints, n);
    }

    public static void arrow(Graphics g, Point start, double length, double angle, double tipSize) {
        int endX = start.x + Math.round((float) (Math.cos(angle)*length));
        int endY = start.y - Math.round((float) (Math.sin(angle)*length));

        arrow(g, start, new Point(endX, endY), tipSize);
    }

    public static void arrow(Graphics g, Point start, Point end, double tipSize) {
        g.drawLine(start.x, start.y, end.x, end.y);

        // Taking start minus end in y flips the screen axis, so this angle follows the same
        // convention as line.
        double angle = Math.atan2(start.y - end.y, end.x - start.x);
        // tip lines are turned 144 degrees from the shaft direction
        double firstAngle = angle + 2.5132741228718345;
        double secondAngle = angle - 2.5132741228718345;

        line(g, end, tipSize, firstAngle);
        line(g, end, tipSize, secondAngle);
    }

    public static void line(Graphics g, Point start, double length, double angle) {
        int endX = start.x + Math.round((float) (Math.cos(angle)*length));
        int endY = start.y - Math.round((float) (Math.sin(angle)*length));
        g.drawLine(start.x, start.y, endX, endY);
    }

    public static void text(Graphics g, String text, Point start) {
        // drawChars places the first character's baseline at start.
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        g.drawChars(chars, 0, chars.length, start.x, start.y);
    }

    public static void crosshair(Graphics g, Point center, int r) {
        crosshair(g, center, r, 1);
    }

    public static void crosshair(Graphics g, Point center, int r, int thickness) {
        int x = center.x;
        int y = center.y;

        // The caller's stroke is saved and then restored, so thickness affects only the crosshair;
        // a plain Graphics draws with its own stroke and ignores thickness.
        Stroke strokeWas = null;
        if (g instanceof Graphics2D) {
            strokeWas = ((Graphics2D) g).getStroke();
            ((Graphics2D) g).setStroke(new BasicStroke(thickness));
        }
        // The circle has radius r, and each axis line reaches 2r (r<<1) on both sides of the
        // center.
        g.drawOval(x - r, y - r, r<<1, r<<1);
        g.drawLine(x - (r<<1), y, x + (r<<1), y);
        g.drawLine(x, y - (r<<1), x, y + (r<<1));
        if (g instanceof Graphics2D) {
            ((Graphics2D) g).setStroke(strokeWas);
        }
    }
    
}
