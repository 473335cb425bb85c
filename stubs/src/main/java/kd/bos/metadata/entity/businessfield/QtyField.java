// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

/** A quantity field as designed. */
public class QtyField {
    private String id;
    private String key;
    private LocaleString name;
    private EntityMetadata entityMetadata;
    private boolean zeroShow;
    private String dataScope;
    private int scale;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
