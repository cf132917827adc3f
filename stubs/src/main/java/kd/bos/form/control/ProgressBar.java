// Stand-in for the host platform: a progress bar; while started, each tick of the view raises onProgress.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgresssListener;
import stubs.FormView;

public class ProgressBar extends Control {
    public ProgressBar(String key, FormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        view.addListener(key, FormView.PROGRESS, listener);
    }

    public void start() {
        view.set(key, FormView.RUNNING, true);
    }

    public void stop() {
        view.set(key, FormView.RUNNING, false);
    }

    public void setPercent(int percent) {
        view.set(key, FormView.PERCENT, percent);
    }
}
