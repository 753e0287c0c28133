/*
 * Draws in white on a 60×60 black image with Draw's helpers and checks single pixels. Angles are
 * measured with y pointing up, so an angle of π/2 goes toward smaller row numbers.
 */
package com.dalvelio.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class DrawTest {

    final BufferedImage bi = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
    final Graphics2D g = bi.createGraphics();

    { g.setColor(Color.WHITE); }

    boolean set(int x, int y) {
        // Masks off the alpha byte that getRGB adds, so any pixel that is not black counts as
        // drawn.
        return (bi.getRGB(x, y) & 0xFFFFFF) != 0;
    }

    @Test
    void linesAndAnglesUseUpwardY() {
        Draw.line(g, new Point(10, 10), 10, 0);
        assertTrue(set(20, 10));
        Draw.line(g, new Point(10, 30), 5, Math.PI / 2);
        // π/2 points up: the line from (10, 30) ends at row 25, and row 35 below it stays dark.
        assertTrue(set(10, 25));
        assertFalse(set(10, 35));
        Draw.angle(g, new Point(40, 40), 10, 0, Math.PI, 3);
        // The arc from angle 0 to π with radius 10 around (40, 40) reaches the right, top and left
        // points, but not the bottom one.
        assertTrue(set(50, 40) && set(40, 30) && set(30, 40));
        assertFalse(set(40, 50));
    }

    @Test
    void arrowCrosshairAndText() {
        Draw.arrow(g, new Point(5, 50), new Point(25, 50), 4);
        assertTrue(set(15, 50));
        assertTrue(set(22, 48) && set(22, 52), "tips turned 144 degrees from the shaft");
        Draw.arrow(g, new Point(50, 50), 10, Math.PI / 2, 3);
        assertTrue(set(50, 40));

        Draw.crosshair(g, new Point(30, 15), 5, 1);
        // With these arguments the arms reach 10 pixels from the centre, and (35, 15) on an arm is
        // lit as well.
        assertTrue(set(20, 15) && set(40, 15) && set(30, 5) && set(30, 25) && set(35, 15));
        // crosshair must set the pen width back to 1 after drawing.
        assertEquals(1f, ((java.awt.BasicStroke) g.getStroke()).getLineWidth(), "stroke restored");

        BufferedImage t = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
        Graphics2D tg = t.createGraphics();
        tg.setColor(Color.WHITE);
        Draw.text(tg, "Hi", new Point(2, 15));
        boolean any = false;
        // Looks only for any lit pixel in the left 30 columns, since glyph shapes depend on the
        // font.
        for (int x = 0; x < 30; x++) for (int y = 0; y < 20; y++) any |= (t.getRGB(x, y) & 0xFFFFFF) != 0;
        assertTrue(any);
    }
}
