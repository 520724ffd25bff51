/*
 * Receives a place search's outcome: its rows or the stopping exception.
 */
package com.meltaria.mano.phone114.data;

import java.util.List;

public interface FavoriteListener {
    void onSuccess(List<SearchResultVo> result);

    void onFail(Exception e);
}
