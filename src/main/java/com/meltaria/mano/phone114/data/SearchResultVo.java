/*
 * Holds one search result: name, address, phone, x/y coordinates, homepage and category. Equality
 * and hashing cover every field. toString gives a multi-line summary that ends in a search URL,
 * which getFixedHomepage builds from a shortened address plus the name. Coordinates can be set as
 * numbers or parsed from text; text that fails to parse leaves the old coordinate unchanged.
 */
package com.meltaria.mano.phone114.data;

import android.net.Uri;

import java.io.Serializable;
import java.util.Objects;

public class SearchResultVo implements Serializable {

    private String name ="";
    private String phone="";
    private String address="";
    private double x;
    private double y;
    private String homepage = "";
    /**
     * Selects how getFixedHomepage shortens the address. Neither constructor sets it, so it starts
     * false.
     */
    private boolean useLatLon;

    private String category;

    public SearchResultVo() {
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    /**
     * A null homepage becomes the empty string, and a null or empty cat3 gets a fixed placeholder
     * category, so these two fields are never null after this constructor.
     */
    public SearchResultVo(String name, String address, String phone, double x, double y, String homepage, String cat3) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.x = x;
        this.y = y;
        this.homepage = homepage;
        if(homepage == null) {
            this.homepage = "";
        }

        if(cat3 == null || cat3.length() == 0) {
            this.category = "없음";
        } else {
            this.category = cat3;
        }
    }

    @Override
    public String toString() {
        // The last line is the generated search URL, not the stored homepage field.
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(name).append("]\n")
                .append(address).append("\n")
                .append(phone).append("\n")
                .append(getFixedHomepage())
        ;
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SearchResultVo that = (SearchResultVo) o;
        // These are the same fields that hashCode hashes, which keeps the two consistent. Category
        // may be null and is compared null-safely; the other strings are compared with equals.
        return Double.compare(that.x, x) == 0 &&
                Double.compare(that.y, y) == 0 &&
                useLatLon == that.useLatLon &&
                name.equals(that.name) &&
                phone.equals(that.phone) &&
                address.equals(that.address) &&
                homepage.equals(that.homepage) &&
                Objects.equals(category, that.category);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, phone, address, homepage, x, y, useLatLon, category);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setX(String x) {
        try {
            // Any parse failure, including null or non-numeric text, is caught and leaves the
            // previous x in place.
            this.x = Double.parseDouble(x);
        } catch (Throwable e) {

        }

    }

    public void setY(String y) {
        // As in setX(String), a failed parse keeps the existing y.
        try {
            this.y = Double.parseDouble(y);
        } catch (Throwable e) { }
    }

    public boolean isUseLatLon() {
        return useLatLon;
    }

    public void setUseLatLon(boolean useLatLon) {
        this.useLatLon = useLatLon;
    }

    public String getFixedHomepage() {
        String add = getAddress();
        String name = getName();

        // Example: address "A B C D" keeps "A B" when useLatLon is true and "A B C" when it is
        // false. A three-word address is kept whole when false, because that branch needs more
        // than three parts.
        String[] addArr = add.split(" ");
        if(useLatLon) {
            if(addArr.length >= 3) {
                add = addArr[0] + " " +addArr[1];
            }
        } else {
            if(addArr.length > 3) {
                add = addArr[0] + " " +addArr[1]+ " " +addArr[2];
            }

        }

        // The shortened address and the name form the query, which is appended to the base URL as
        // is, with no encoding step, before Uri.parse.
        String query = add + " " + name;

        String url = "https://search.naver.com/search.naver?query=";

        url += query;

        Uri u = Uri.parse(url);
        return u.toString();
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
