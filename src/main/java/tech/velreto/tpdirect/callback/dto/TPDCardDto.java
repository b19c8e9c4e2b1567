/*
 * Wraps one last-four string, set once by the factory and read by the getter and toString.
 */
package tech.velreto.tpdirect.callback.dto;

import org.json.JSONException;

public class TPDCardDto {

    private String lastFour;

    private TPDCardDto(String lastFour) {
        this.lastFour = lastFour;
    }

    /**
     * The constructor is private, so every instance comes from here; the argument is stored
     * unchanged.
     */
    public static TPDCardDto getInstance(String lastFour) throws JSONException {
        return new TPDCardDto(lastFour);
    }

    public String getLastFour() {
        return lastFour;
    }

    @Override
    public String toString() {
        return "TPDCardDto{" +
                "lastFour='" + lastFour + '\'' +
                '}';
    }
}
