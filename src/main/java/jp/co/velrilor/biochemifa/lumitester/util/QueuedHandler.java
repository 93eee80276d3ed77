package jp.co.velrilor.biochemifa.lumitester.util;

import android.os.Handler;
import android.os.Message;

import java.util.Vector;

/**
 * Handler that, while paused, either holds messages for later or drops them, as decided by the
 * subclass.
 */
public abstract class QueuedHandler extends Handler {

    final Vector<Message> pending = new Vector<>();
    private boolean paused;

    public final void flushQueue() {
        // Cleared first so re-sent messages reach processMessage instead of being queued again.
        paused = false;
        while (pending.size() > 0) {
            final Message msg = pending.elementAt(0);
            pending.removeElementAt(0);

            // re-handle the message as if we hadn't seen it before
            sendMessage(msg);
        }
    }
    // decide whether a message received while paused is kept for later
    protected abstract boolean shouldQueue(Message msg);

    public final void pause() {
        paused = true;
    }

    // Process a message
    protected abstract void processMessage(Message msg);

    @Override
    public final void handleMessage(Message message) {
        // if we are paused and the derived class wants to queue the message, do it
        if (paused) {
            if (shouldQueue(message)) {
                final Message newmsg = new Message();
                // The incoming Message is recycled by the looper after handling, so a copy is kept
                // instead of the original.
                newmsg.copyFrom(message);
                pending.add(newmsg);
            }
            else {
                return;
            }
        }
        else {
            // not paused, so process the message
            processMessage(message);
        }

    }
}
