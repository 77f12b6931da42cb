/*
 * Holds an image width together with its unit, which is percent unless set otherwise.
 */
package at.letto.questionservice.service;

import at.letto.tools.enums.Breite;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BildAngaben {
    private Breite breite = Breite.Prozent;
    private double width = 100;

    public BildAngaben(double width, Breite breite) {
        this.width = width;
        this.breite = breite;
    }

    /**
     * Appends px for Pixel and % for any other unit; because width is a double, 50 with Pixel
     * gives 50.0px.
     */
    public String getBreitenAng() {
        return width + (breite==Breite.Pixel ? "px" : "%");
    }
}
