package com.meltaria.mano.phone114.data;

/**
 * One GPS search criterion: the preference key it stores and the name shown.
 */
public class LocationModeVo {

    private String key;
    private String name;

    public LocationModeVo(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * The name is shown by an ArrayAdapter or spinner, while the key is what gets stored.
     */
    @Override
    public String toString() {
        return name;
    }
}
