// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

/** The files the user uploaded: {"url": …?configKey=K&id=I, "name": …} each. */
public class AttachmentPanel extends Control {
    public void addUploadListener(UploadListener listener) {
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        return (List<Map<String, Object>>) state().computeIfAbsent("attachments", k -> new ArrayList<Map<String, Object>>());
    }
}
