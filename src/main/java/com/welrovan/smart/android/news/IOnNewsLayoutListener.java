/*
 * Lets a news layout report search and game-switch clicks and query the theme, color, install
 * state and ad unit.
 */
package com.welrovan.smart.android.news;

import com.welrovan.smart.android.snake.GameColor;

public interface IOnNewsLayoutListener {
    void onSearchClicked();

    void onSearchSetting();

    boolean isDark();

    GameColor getColor();

    boolean isProInstalled();

    void onSwithToGameClicked();

    String adUnitId();
}
