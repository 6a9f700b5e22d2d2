/*
 * Runs a queue of steps one after another on the main looper, and each step gets a callback that
 * starts the next. add enqueues a step and starts the chain only when the view is idle. runNext
 * polls the queue and clears running once it is empty, so steps added later start the chain again.
 * Typing appends one character and reposts itself every 50 ms.
 */
package zoo.servicesvp.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Text view that plays queued steps in order: pauses, text typed one character at a time, and
 * runnables.
 */
public class TypewriterView extends AppCompatTextView {

    private static final long CHAR_DELAY = 50;
    private static final long DEFAULT_PAUSE = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Queue<Step> steps = new ArrayDeque<>();
    /**
     * True while a step is in progress. It keeps add from starting a second chain in parallel.
     */
    private boolean running = false;

    public TypewriterView(Context context) {
        super(context);
    }

    public TypewriterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypewriterView pause(long ms) {
        return add(next -> handler.postDelayed(next, ms));
    }

    public TypewriterView pause() {
        return pause(DEFAULT_PAUSE);
    }

    public TypewriterView type(CharSequence text) {
        return add(next -> typeFrom(text, 0, next));
    }

    public TypewriterView run(Runnable runnable) {
        return add(next -> {
            runnable.run();
            next.run();
        });
    }

    private void typeFrom(CharSequence text, int index, Runnable next) {
        if (index >= text.length()) {
            next.run();
            return;
        }
        // Appends rather than sets, so typed text adds to whatever the view already shows.
        append(text.subSequence(index, index + 1));
        // Example: typing hello appends at 0, 50, 100, 150 and 200 ms, and the next step runs at
        // about 250 ms.
        handler.postDelayed(() -> typeFrom(text, index + 1, next), CHAR_DELAY);
    }

    private TypewriterView add(Step step) {
        steps.add(step);
        // A step added from inside a running step is only queued, because running is still true at
        // that point.
        if (!running) runNext();
        return this;
    }

    private void runNext() {
        Step step = steps.poll();
        // An empty queue marks the view idle, so the next add starts at once.
        running = step != null;
        if (running) step.start(this::runNext);
    }

    private interface Step {
        void start(Runnable next);
    }
}
