package fr.fenvavio.ui.train.controller;

/**
 * A link of a chain of responsibility for {@link AnimationCommand}s.
 */
public abstract class AnimationCommandHandler {

    private volatile AnimationCommandHandler successor;

    public void setSuccessor(AnimationCommandHandler successor) {
        this.successor = successor;
    }

    /**
     * Executes the command here, then hands it to the successor when it propagates.
     */
    public void handleCommand(AnimationCommand command) {
        switch (command.getExecutionMode()) {
        case SERIAL:
            // The successor gets the command only once it has been executed here
            executeCommand(command);
            AnimationCommandHandler next = successor;
            if (command.isPropagate() && next != null) {
                next.handleCommand(command);
            }
            break;
        }
    }

    /**
     * Executes the command in this handler.
     */
    protected abstract void executeCommand(AnimationCommand command);
}
