package com.meltaria.mano.phone114.data;

import java.util.Objects;

/**
 * One si, gu or dong row: its key and name. toString gives the name, so it can be appended as
 * text and shown by a spinner.
 */
public class LocationVo {

    private int key;
    private String name;

    public LocationVo(int key, String name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Equal only when both key and name match. hashCode uses the same two fields, so equal rows
     * hash alike in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocationVo that = (LocationVo) o;
        return key == that.key && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, name);
    }
}
