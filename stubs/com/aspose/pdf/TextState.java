/*
 * Stand-in for Aspose.PDF's TextState (a commercial library that no registry serves): font size
 * in points and font style (0 regular, 1 bold).
 */
package com.aspose.pdf;

public class TextState {

    float fontSize = 12;
    int fontStyle;

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }
}
