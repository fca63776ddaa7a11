package fr.fenvavio.ui.train.controller;

/**
 * How a command travels along the handler chain.
 */
public enum AnimationExecutionMode {
    /** The successor gets the command once the current handler has executed it */
    SERIAL
}
