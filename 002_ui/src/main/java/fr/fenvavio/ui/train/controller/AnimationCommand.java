package fr.fenvavio.ui.train.controller;

import org.json.JSONObject;

/**
 * A command handled along a chain of {@link AnimationCommandHandler}s.
 */
public class AnimationCommand {

    /** True when the command is passed on to the successors */
    private final boolean propagate;

    private final AnimationExecutionMode executionMode;

    private final AnimationInstruction instruction;

    /** Message of the instruction, may be null */
    private final JSONObject data;

    public AnimationCommand(boolean propagate, AnimationExecutionMode executionMode, AnimationInstruction instruction, JSONObject data) {
        this.propagate = propagate;
        this.executionMode = executionMode;
        this.instruction = instruction;
        this.data = data;
    }

    public boolean isPropagate() {
        return propagate;
    }

    public AnimationExecutionMode getExecutionMode() {
        return executionMode;
    }

    public AnimationInstruction getInstruction() {
        return instruction;
    }

    public JSONObject getData() {
        return data;
    }
}
