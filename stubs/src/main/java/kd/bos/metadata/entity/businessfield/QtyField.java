// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * A quantity field as designed. Its column becomes a QtyEdit; of its design-time settings only
 * the range ("[0,]": 0 or more) reaches the stand-in's client.
 */
public class QtyField {
    private String dataScope;

    public String getDataScope() {
        return dataScope;
    }

    public void setId(String id) {
    }

    public void setKey(String key) {
    }

    public void setName(LocaleString name) {
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
    }

    public void setZeroShow(boolean zeroShow) {
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }

    public void setScale(int scale) {
    }
}
