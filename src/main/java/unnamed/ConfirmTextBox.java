/*
 * Shows an editable text box with OK and back commands and blocks the caller until one is chosen.
 * showAndWait pushes the box onto the display and waits on lock, while commandAction, run when a
 * command is chosen, records whether it was OK, pops the box and wakes the waiter. isConfirmed is
 * meant to be read after showAndWait returns, and the text is read through the TextBox methods.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ConfirmTextBox extends TextBox implements CommandListener {

    private static final Command okCommand = new Command("确定", Command.SCREEN, 1);
    private static final Command backCommand = new Command("返回", Command.BACK, 1);
    /**
     * True only after the OK command; the back command leaves it false.
     */
    private boolean confirmed;
    private boolean answered;
    /**
     * Guards answered: commandAction sets it and notifies under this lock, and showAndWait waits
     * on it.
     */
    private Object lock;

    public ConfirmTextBox(String text, String initText, int maxSize, int constraints) {
        super(text, initText, maxSize, constraints);
        confirmed = false;
        lock = new Object();
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == okCommand) {
            this.confirmed = true;
        }
        // The box is popped before the waiter is woken, so it is already off the display when
        // showAndWait returns.
        GameMidlet.display.pop(this);
        synchronized (lock) {
            answered = true;
            lock.notify();
        }
    }

    // public members
    public final boolean isConfirmed() {
        return confirmed;
    }

    public final void showAndWait() {
        // Cleared so that an OK or an answer from an earlier showing does not carry over.
        confirmed = false;
        answered = false;
        GameMidlet.display.push(this);
        synchronized (lock) {
            try {
                // A command that came before this thread got here has already set answered.
                while (!answered) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, so isConfirmed then reports whatever had been
                // set, false if no command arrived.
                e.printStackTrace();
            }
        }
    }
}
