/*
 * Stand-in for Processing's FX2D renderer, not the real one: Processing 3.3.7's FX2D needs
 * JavaFX 8, which JDK 17 cannot run, so size(800, 600, FX2D) draws through Java2D instead.
 * It adds nothing to processing.awt.PGraphicsJava2D.
 */
package processing.javafx;

import processing.awt.PGraphicsJava2D;

/**
 * The real PGraphicsFX2D extends PGraphics and draws on a JavaFX canvas; this stub inherits all
 * drawing and pixel reads from Java2D.
 */
public class PGraphicsFX2D extends PGraphicsJava2D {
}
