package tech.velreto.tpdirect.callback.dto;

import org.json.JSONObject;

/**
 * Card information the server returns with a prime: the card's bin code and last four digits. The
 * constructor is private, so instances come from valueOf.
 */
public class TPDCardInfoDto {

    private String binCode;

    private String lastFour;

    private TPDCardInfoDto(String binCode, String lastFour) {
        this.binCode = binCode;
        this.lastFour = lastFour;
    }

    /**
     * A null object gives null. A field the server left out reads as "".
     */
    public static TPDCardInfoDto valueOf(JSONObject cardInfoJO) {
        if (cardInfoJO == null) {
            return null;
        }
        return new TPDCardInfoDto(cardInfoJO.optString("bin_code"), cardInfoJO.optString("last_four"));
    }

    public String getBinCode() {
        return binCode;
    }

    public String getLastFour() {
        return lastFour;
    }

    @Override
    public String toString() {
        return "TPDCardInfoDto{" +
                "binCode='" + binCode + '\'' +
                ", lastFour='" + lastFour + '\'' +
                '}';
    }
}
