/*
 * Single-value enum, so any comparison or switch on it can only ever see STREAM.
 */
package com.lanrivel;

/**
 * The screens' player type. Only streaming exists.
 */
public enum PlayerType {
    STREAM
}
