package com.soltefen.mobile.ui;

public class ElementTypes {

    /**
     * The kind of window a ViewElement stands for.
     */
    public enum Type {
        Unknown,
        Activity,
        FloatingWindow,
        Popup,
        Dialog
    }
}
