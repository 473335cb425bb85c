// Stand-in for the kd.bos platform API: only what this project calls.
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * A quantity field as designed. Its column becomes a QtyEdit; its design-time settings (name,
 * scale, range, showing zero) change nothing the stand-in's client reads.
 */
public class QtyField {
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
    }

    public void setScale(int scale) {
    }
}
