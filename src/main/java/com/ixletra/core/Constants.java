package com.ixletra.core;

/**
 * OCR engine tables: the bill types the engine recognizes (a working directory express/&lt;name&gt;
 * is made for each) and the engine's directories for them.
 */
public class Constants {
    public static final String[] TYPE_NAME = {"sf"};
    public static final String[] TYPE_MAP = {"express/sf"};
}
