// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** The design-time description of a control. */
public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
