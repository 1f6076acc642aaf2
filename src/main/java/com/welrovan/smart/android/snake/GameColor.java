package com.welrovan.smart.android.snake;

/** The colours of the game's theme: its background and the apple. */
public class GameColor {
    /**
     * The background colour, kept as given.
     */
    public final int colorbgGame;
    public final int colorApple;

    /**
     * Both values are stored unchanged; nothing here checks them.
     */
    public GameColor(int colorbgGame, int colorApple) {
        this.colorbgGame = colorbgGame;
        this.colorApple = colorApple;
    }
}
