package com.caltarex.mgmt.servlet;

import java.util.ArrayList;

/**
 * Cycles through the palette: with two colors, successive getColor calls give color1, color2,
 * color1, and so on.
 */
public class ColorSwitcher {
  private int rownb = 0;
  private ArrayList palette = null;

  public ColorSwitcher() {
    // empty palette constructor
    palette = new ArrayList();
  }

  public ColorSwitcher(String color1, String color2) {
    // with 2 colors by default
    palette = new ArrayList();
    palette.add(color1);
    palette.add(color2);
  }

  public void setColor(String color) {
    // add a color in palette
    palette.add(color);
  }

  public String getColor() {
    // get a color in palette
    String color = (String) palette.get(rownb % palette.size());
    rownb++;
    return color;
  }

  public void reset() {
    // reset colors counter
    rownb = 0;
  }

  public void cleanPalette() {
    // clean all colors in palette
    palette.clear();
  }

}
