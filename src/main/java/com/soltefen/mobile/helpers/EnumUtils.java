package com.soltefen.mobile.helpers;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The constant of the enum whose name equals the value, ignoring case and surrounding blanks;
     * null for a null value or an unknown name.
     */
    public static <E extends Enum<E>> E parse(Class<E> enumClass, String value) {
        if (enumClass == null || value == null) {
            return null;
        }
        String name = value.trim();
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(name)) {
                return constant;
            }
        }
        return null;
    }
}
