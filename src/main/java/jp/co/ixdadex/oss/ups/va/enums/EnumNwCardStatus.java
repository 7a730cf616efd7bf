package jp.co.ixdadex.oss.ups.va.enums;

import java.util.Arrays;

public enum EnumNwCardStatus {

    NORMAL("1"),

    UNKNOWN("2"),

    WARNING("3"),

    ABNORMAL("4");

    private String id;

    private EnumNwCardStatus(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * the value deriving the enum from the id belonging to the enum of before
     * @param id is The value of the id where we want to get the enum
     *
     * @return enum when the argument does not correspond to null
     */
    public static EnumNwCardStatus getById(String id) {
        // Returns null when no constant has the given id, including when id is null, since equals
        // is called on the constant's id.
        return Arrays.stream(values()).filter(data -> data.getId()
                .equals(id)).findFirst().orElse(null);
    }
}
