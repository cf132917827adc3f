// Stand-in for the host platform: a tick of a started progress bar.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    private Integer progress;

    public ProgressEvent(Object source) {
        super(source);
    }

    public Integer getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
