package fr.fenvavio.ui.train.controller;

/**
 * Instructions sent to the conductor train controllers.
 */
public enum AnimationInstruction {
    REMOVE_TRAIN,
    UPDATE_DATA,
    INIT_TRAIN,
    SIMPLE_TRAIN_UPDATE,
    START_TRAIN,
    STOP_TRAIN,
    RESET_CURSOR,
    ASRUNLOG_UPDATE,
    AIRSPEED_UPDATE
}
