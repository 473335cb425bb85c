// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.entity;

import kd.bos.stub.Meta;

public class EntityMetadata {
    private final Meta.Form form;

    public EntityMetadata(Meta.Form form) {
        this.form = form;
    }

    public String getKey() {
        return form.key;
    }
}
