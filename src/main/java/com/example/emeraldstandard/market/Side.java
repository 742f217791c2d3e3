package com.example.emeraldstandard.market;

/**
 * The side of an order. Stored by name; a null side stands for both.
 */
public enum Side {
    BUY,
    SELL
}
